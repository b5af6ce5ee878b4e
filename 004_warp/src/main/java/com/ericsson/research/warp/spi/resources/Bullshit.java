package com.ericsson.research.warp.spi.resources;

import com.ericsson.research.warp.api.InputStreamMessage;
import com.ericsson.research.warp.api.Message;

class Bullshit
{
    InputStreamMessage  rv     = null;
    Message             error  = null;
}
