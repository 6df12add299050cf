package com.allalin.gd14rec.scripting;

public abstract class ResultRunnable implements Runnable {
	private Object result;
	private boolean ready;

	
	public final void run() {
		try {
			result = doRun();
		} catch (Throwable e) {
			// Release waiters even when doRun fails, then rethrow
			synchronized (this) {
				ready = true;
				notifyAll();
			}
			throw e;
		}
		synchronized (this) {
			ready = true;
			notifyAll();
		}
	}
	
	/**
	 * Blocks until run finishes, even by failing; if doRun threw, the result stays null. An
	 * interrupt ends the wait with null and stays set on the thread.
	 */
	public Object waitFor() {
		try {
			synchronized (this) {
				while (!ready)
					wait();
			}
		} catch (Throwable t) {
			t.printStackTrace();
			Thread.currentThread().interrupt();
		}
		return result;
	}
	
	public abstract Object doRun();
}
