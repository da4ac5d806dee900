/*
 * Forwards every uncaught exception to whichever default handler was installed when this handler
 * was constructed.
 */
package com.talverix.b7core;

public class CrashHandler implements Thread.UncaughtExceptionHandler{

	private Thread.UncaughtExceptionHandler defaultHandler;

	public CrashHandler(){
		this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
        this.defaultHandler.uncaughtException(thread,ex);
	}

}
