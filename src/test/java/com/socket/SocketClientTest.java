/*
 * Tests SocketClient against a plain ServerSocket on loopback acting as the camera: the layout of
 * the 256-byte frames it sends, the time-zone field it fills, the length-prefixed images it reads
 * and a setup that gets no answer.
 */
package com.socket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocketClientTest {
	private static ServerSocket camera() throws Exception {
		// Port 0 takes any free port, and backlog 1 queues the client's connection before accept
		// is called.
		return new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
	}

	@Test
	public void sendsFramesAndTheTimeZone() throws Exception {
		try (ServerSocket camera = camera()) {
			SocketClient client = new SocketClient("127.0.0.1", camera.getLocalPort(), null);
			client.reconnect();
			try (Socket peer = camera.accept()) {
				// a WPA password may be longer than its 32-byte slot: that frame is not sent
				assertFalse(client.send("S_CAM", "Home", "p".repeat(33), "UID1", "secret"));
				assertTrue(client.send("S_CAM", "Café", "pw", "UID1", "secret"));
				// The refused frame was never written, since the next 256 bytes read are this one.
				// Fields sit at 0, 128, 160, 192 and 224 in UTF-8 with zero padding; Café takes
				// five bytes.
				byte[] expected = new byte[256];
				System.arraycopy("S_CAM".getBytes("UTF-8"), 0, expected, 0, 5);
				System.arraycopy("Café".getBytes("UTF-8"), 0, expected, 128, 5);
				System.arraycopy("pw".getBytes("UTF-8"), 0, expected, 160, 2);
				System.arraycopy("UID1".getBytes("UTF-8"), 0, expected, 192, 4);
				System.arraycopy("secret".getBytes("UTF-8"), 0, expected, 224, 6);
				assertArrayEquals(expected, peer.getInputStream().readNBytes(256));
			}
			client.close();

			TimeZone zone = TimeZone.getDefault();
			try {
				TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
				// Whole hours with the sign kept: +05:30 gives +5 and -03:30 gives -3, the half
				// hour dropped.
				assertEquals("+5", client.send_fill(3, 0)[0]);
				TimeZone.setDefault(TimeZone.getTimeZone("GMT-03:30"));
				assertEquals("-3", client.send_fill(3, 0)[0]);
			} finally {
				TimeZone.setDefault(zone);
			}
		}
	}

	@Test
	public void getbitmapRefusesAnImageOverTheLimit() throws Exception {
		try (ServerSocket camera = camera()) {
			SocketClient client = new SocketClient("127.0.0.1", camera.getLocalPort(), null);
			client.reconnect();
			try (Socket peer = camera.accept()) {
				// A 4-byte little-endian length of 3, then three bytes of image.
				peer.getOutputStream().write(new byte[] {3, 0, 0, 0, 7, 8, 9});
				assertArrayEquals(new byte[] {7, 8, 9}, client.getbitmap());
				// 1600001, little-endian
				peer.getOutputStream().write(new byte[] {0x01, 0x6A, 0x18, 0x00});
				assertNull(client.getbitmap());
			}
			client.close();
		}
	}

	@Test
	public void aCameraThatNeverAnswersFailsTheSetup() throws Exception {
		try (ServerSocket camera = camera()) {
			// The server never accepts or replies, so start must return false.
			assertFalse(new SocketClient("127.0.0.1", camera.getLocalPort(), null).start());
		}
	}
}
