package com.drateto.netalarm.server;

import org.tanukisoftware.wrapper.WrapperListener;
import org.tanukisoftware.wrapper.WrapperManager;

public class alarmd_service extends alarmd
                              implements WrapperListener {
	
	//--- prototype : public Integer WrapperListener.start (String[] args)
	
	public Integer start (String[] args) {
		start ();
		return null;
	}
	
	//--- prototype : public int WrapperListener.stop (int code)
	
	public int stop (int exitCode) {
		super.stop ();
		return exitCode;
	}
	
	//--- prototype : public void WrapperListener.controlEvent (int code)
	
	public void controlEvent (int code) {
		if ((!WrapperManager.isControlledByNativeWrapper ()) && 
			(code == WrapperManager.WRAPPER_CTRL_C_EVENT
			 || code == WrapperManager.WRAPPER_CTRL_CLOSE_EVENT
			 || code == WrapperManager.WRAPPER_CTRL_SHUTDOWN_EVENT))
		{
			WrapperManager.stop (0);
		}
	}
	
	//--- точка входа: запуск под управлением WrapperManager
	
	public static void main (String[] args) {
		WrapperManager.start (new alarmd_service (), args);
	}
}
