/*
 * Pairs a streamed input message with an error message; both fields start null and are
 * package-visible.
 */
package com.ericsson.research.warp.spi.resources;

import com.ericsson.research.warp.api.InputStreamMessage;
import com.ericsson.research.warp.api.Message;

class StreamedReply
{
    InputStreamMessage  stream = null;
    Message             error  = null;
}
