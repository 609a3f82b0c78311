/*
 * Checks Network.pingHost and TaskThread.closeThread with real hosts and threads.
 */
package com.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UtilsTest {
	@Test
	public void pingHostAnswersZeroOnlyForAHostThatAnswers() throws Exception {
		assertEquals(0, Network.pingHost("127.0.0.1"));
		// The .invalid domain never resolves, so this must fail.
		assertNotEquals(0, Network.pingHost("no-such-host.invalid"));
	}

	@Test
	public void closeThreadWaitsForTheThreadThenInterruptsIt() throws Exception {
		// Ends by itself once closeThread sets mCallStop, so it must stop without being
		// interrupted.
		TaskThread polite = new TaskThread(Thread.NORM_PRIORITY) {
			public void run() {
				while (!mCallStop)
					Thread.onSpinWait();
				mStopedSure = true;
			}
		};
		polite.start();
		TaskThread.closeThread(polite);
		polite.join(100);
		assertFalse(polite.isAlive() || polite.isInterrupted());

		TaskThread stubborn = new TaskThread(Thread.NORM_PRIORITY) {
			public void run() {
				try {
					Thread.sleep(60000);
				} catch (InterruptedException e) {
					mStopedSure = true;
				}
			}
		};
		stubborn.start();
		long start = System.currentTimeMillis();
		TaskThread.closeThread(stubborn);
		stubborn.join(1000);
		// At least 900 ms elapsed shows closeThread waited before interrupting the sleep.
		assertTrue(System.currentTimeMillis() - start >= 900 && stubborn.mStopedSure);

		// a thread never started is not waited for
		start = System.currentTimeMillis();
		TaskThread.closeThread(new TaskThread(Thread.NORM_PRIORITY));
		assertTrue(System.currentTimeMillis() - start < 100);
	}
}
