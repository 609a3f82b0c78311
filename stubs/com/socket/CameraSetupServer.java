/*
 * Stand-in for the camera's own setup server, which SocketClient reaches on the camera's Wi-Fi at
 * port 1000. A run or test starts it on 127.0.0.1 and points HintView at it with the system
 * property seeing.setup_ip. Commands without arguments arrive as their bare names, S_CAM and
 * S_TMZONE as 256-byte frames (fields at 0, 128, 160, 192 and 224, in UTF-8). G_IMAGE answers a
 * 4-byte little-endian length and a small generated image, every other command an acknowledgement
 * of over 200 bytes. S_CAM gives the simulated camera of its UID the password it carries.
 */
package com.socket;

import com.tutk.IOTC.SimulatedCamera;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class CameraSetupServer {
	private static final String[] FRAMED = {"S_CAM", "S_TMZONE"};
	private static final String[] BARE = {"G_IMAGE", "G_WIFI", "G_MODE", "S_REBOOT"};
	private static final int FRAME = 256;

	/** what each command carried last, by name: the name, then the fields at 128, 160, 192, 224 */
	public final Map<String, String[]> received = new ConcurrentHashMap<String, String[]>();
	private final ServerSocket mServer;

	public CameraSetupServer(int port) throws IOException {
		mServer = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread(this::serve, "CameraSetupServer");
		thread.setDaemon(true);
		thread.start();
	}

	public void stop() throws IOException {
		mServer.close();
	}

	private void serve() {
		while (!mServer.isClosed()) {
			try (Socket socket = mServer.accept()) {
				Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1);
				StringBuilder buffer = new StringBuilder();
				char[] chunk = new char[FRAME];
				int n;
				while ((n = in.read(chunk)) != -1) {
					buffer.append(chunk, 0, n);
					String command;
					while ((command = take(buffer)) != null)
						answer(command, socket.getOutputStream());
				}
			} catch (IOException e) {
				// the client went away, or stop() closed the server
			}
		}
	}

	/** the whole command at the head of buffer, taken out of it; null while it is still partial */
	private static String take(StringBuilder buffer) {
		while (buffer.length() > 0) {
			String head = buffer.toString();
			for (String name : FRAMED) {
				if (head.startsWith(name)) {
					if (head.length() < FRAME)
						return null;
					buffer.delete(0, FRAME);
					return head.substring(0, FRAME);
				}
			}
			for (String name : BARE) {
				if (head.startsWith(name)) {
					buffer.delete(0, name.length());
					return name;
				}
			}
			for (String name : FRAMED)
				if (name.startsWith(head))
					return null;
			for (String name : BARE)
				if (name.startsWith(head))
					return null;
			buffer.deleteCharAt(0);
		}
		return null;
	}

	private void answer(String command, OutputStream out) throws IOException {
		String[] fields = {field(command, 0, 128), field(command, 128, 160), field(command, 160, 192), field(command, 192, 224), field(command, 224, 256)};
		received.put(fields[0], fields);
		if ("G_IMAGE".equals(fields[0])) {
			byte[] image = snapshot();
			int length = image.length;
			out.write(new byte[] {(byte) length, (byte) (length >>> 8), (byte) (length >>> 16), (byte) (length >>> 24)});
			out.write(image);
		} else {
			if ("S_CAM".equals(fields[0])) {
				SimulatedCamera camera = SimulatedCamera.find(fields[3]);
				if (camera != null)
					camera.setPassword(fields[4]);
			}
			byte[] ack = new byte[FRAME];
			byte[] text = ("OK " + fields[0]).getBytes(StandardCharsets.US_ASCII);
			System.arraycopy(text, 0, ack, 0, text.length);
			out.write(ack);
		}
		out.flush();
	}

	/** the text of a field, up to its first '\0'; empty past the end of a bare command */
	private static String field(String command, int start, int end) {
		if (start >= command.length())
			return "";
		String field = command.substring(start, Math.min(end, command.length()));
		int zero = field.indexOf('\0');
		return new String((zero < 0 ? field : field.substring(0, zero)).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
	}

	/** what the camera's lens sees: a small grey gradient, as a PNG */
	private static byte[] snapshot() throws IOException {
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 48; y++)
			for (int x = 0; x < 64; x++)
				image.setRGB(x, y, 0x010101 * (64 + x + y));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}
}
