package com.drateto.netalarm.server;

import static org.junit.Assert.*;

import com.drateto.netalarm.common.Req;

import org.junit.Test;

//--- alarmd_service as its main starts it, without the native wrapper

public class ServiceTest {
	
	@Test
	public void serviceAnswersTheList () throws Exception {
		AlarmdTest.freshRoot (null);
		alarmd_service.main (new String[0]);
		
		assertEquals (0, ((Req.AlarmsVector) AlarmdTest.firstList ("admin")).size ());
	}
}
