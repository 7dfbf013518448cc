package com.ixrorex.utils.profiler;

public class ThreadUtils {

	/**
	 * Sleeps 1 to 10 ms at random; an interrupt ends the sleep early and stays set on the thread.
	 */
	public static void randomSleep() {
		try {
			Thread.sleep(1 + (long) (Math.random() * 10));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
