package com.utils;

import java.io.IOException;

public class Network {
	/**
	 * Sends one ping to host and waits up to 1 s for the answer.
	 * @return 0 when the host answered, ping's other exit codes when it did not
	 */
	public static int pingHost(String host) throws IOException, InterruptedException {
		// -c 1 sends one packet, and -w 1 ends ping after 1 s. waitFor blocks the calling thread
		// until ping exits.
		Process process = Runtime.getRuntime().exec(new String[] {"ping", "-c", "1", "-w", "1", host});
		return process.waitFor();
	}
}
