package com.ericsson;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HashTest
{
	@Test
	public void passwordHashIsLowerCaseHexMd5()
	{
		assertEquals( "6384e2b2184bcbf58eccf10ca7a6563c", new Hash().generateHash( "alice", 1 ) );
	}
}
