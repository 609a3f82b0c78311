package com.socket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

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
		return new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
	}

	@Test
	public void sendsFramesAndTheTimeZone() throws Exception {
		try (ServerSocket camera = camera()) {
			SocketClient client = new SocketClient("127.0.0.1", camera.getLocalPort(), null);
			client.reconnect();
			try (Socket peer = camera.accept()) {
				client.send("S_CAM", "Home", "pw", "UID1", "secret");
				char[] expected = new char[256];
				"S_CAM".getChars(0, 5, expected, 0);
				"Home".getChars(0, 4, expected, 128);
				"pw".getChars(0, 2, expected, 160);
				"UID1".getChars(0, 4, expected, 192);
				"secret".getChars(0, 6, expected, 224);
				assertEquals(new String(expected), new String(peer.getInputStream().readNBytes(256), "US-ASCII"));
			}
			client.close();

			TimeZone zone = TimeZone.getDefault();
			try {
				TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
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
			assertFalse(new SocketClient("127.0.0.1", camera.getLocalPort(), null).start());
		}
	}
}
