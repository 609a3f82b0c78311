/*
 * Part of the camera SDK stand-in: the simulated cameras behind Camera. cameras.txt beside this
 * file lists the cameras it serves. Each keeps its settings, per UID, while the process lives, and
 * answers each IO control request from them: a GET returns the current value, a SET changes it.
 */
package com.tutk.IOTC;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SimulatedCamera {
	static final String ACCOUNT = "admin";
	/** the app's own requests for the camera's Wi-Fi list and for a switch of network */
	static final int ASK_WIFI = 5007;
	static final int RECEIVE_WIFI = 5008;
	static final int SET_REBOOT = 5009;

	private static final Map<String, SimulatedCamera> CAMERAS = load();

	private String password;
	private final String model, vendor;
	private final int version;
	private int totalSize, freeSize;
	private boolean asksFormat;
	private byte quality = 3, videoMode = 0, environment = 1;
	private int recordType = 0, sensitivity = 0;
	private final byte[] schedule = new byte[4];
	private final List<String> networks = new ArrayList<String>();
	private int currentNetwork = 0;

	/** UID password model vendor version sd-total-MB sd-free-MB asks-format, then networks as name,strength */
	private SimulatedCamera(String[] f) {
		password = f[1];
		model = f[2];
		vendor = f[3];
		int v = 0;
		for (String part : f[4].split("\\."))
			v = v << 8 | Integer.parseInt(part);
		version = v;
		totalSize = Integer.parseInt(f[5]);
		freeSize = Integer.parseInt(f[6]);
		asksFormat = "1".equals(f[7]);
		for (int i = 8; i < f.length; i++)
			networks.add(f[i]);
	}

	private static Map<String, SimulatedCamera> load() {
		Map<String, SimulatedCamera> cameras = new HashMap<String, SimulatedCamera>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(SimulatedCamera.class.getResourceAsStream("cameras.txt"), "UTF-8"))) {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.length() > 0 && !line.startsWith("#")) {
					String[] f = line.split("\\s+");
					cameras.put(f[0].toUpperCase(Locale.US), new SimulatedCamera(f));
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return cameras;
	}

	/** the camera of a UID, in any case, or null for a UID that no camera has */
	public static SimulatedCamera find(String uid) {
		return uid == null ? null : CAMERAS.get(uid.toUpperCase(Locale.US));
	}

	/** what the camera's setup command (S_CAM) does to it */
	public synchronized void setPassword(String password) {
		this.password = password;
	}

	synchronized boolean checkLogin(String account, String password) {
		return ACCOUNT.equals(account) && this.password.equals(password);
	}

	synchronized void request(Camera camera, int channel, int type, byte[] data) {
		byte[] answer = null;
		int answerType = type + 1;
		switch (type) {
		case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSTREAMCTRL_REQ:
			answer = byteAnswer(channel, quality);
			break;
		case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETSTREAMCTRL_REQ:
			quality = data[4];
			break;
		case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_VIDEOMODE_REQ:
			answer = byteAnswer(channel, videoMode);
			break;
		case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_VIDEOMODE_REQ:
			videoMode = data[4];
			break;
		case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_ENVIRONMENT_REQ:
			answer = byteAnswer(channel, environment);
			break;
		case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_ENVIRONMENT_REQ:
			environment = data[4];
			break;
		case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETRECORD_REQ:
			answer = AVIOCTRLDEFs.body(channel, 12, recordType);
			System.arraycopy(schedule, 0, answer, 8, 4);
			break;
		case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETRECORD_REQ:
			recordType = Packet.byteArrayToInt_Little(data, 4);
			System.arraycopy(data, 8, schedule, 0, 4);
			break;
		case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETMOTIONDETECT_REQ:
			answer = AVIOCTRLDEFs.body(channel, 8, sensitivity);
			break;
		case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETMOTIONDETECT_REQ:
			sensitivity = Packet.byteArrayToInt_Little(data, 4);
			break;
		case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ:
			// model 0..15, vendor 16..31, then ints: version 32, total 40, free 44, format asked 48
			answer = new byte[52];
			System.arraycopy(model.getBytes(), 0, answer, 0, Math.min(model.length(), 15));
			System.arraycopy(vendor.getBytes(), 0, answer, 16, Math.min(vendor.length(), 15));
			System.arraycopy(Packet.intToByteArray_Little(version), 0, answer, 32, 4);
			System.arraycopy(Packet.intToByteArray_Little(totalSize), 0, answer, 40, 4);
			System.arraycopy(Packet.intToByteArray_Little(freeSize), 0, answer, 44, 4);
			System.arraycopy(Packet.intToByteArray_Little(asksFormat ? 1 : 0), 0, answer, 48, 4);
			break;
		case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_PASSWORD_REQ:
			// result in byte 0: 0 when the old password was right and the new one is set
			answer = new byte[4];
			if (password.equals(text(data, 0, 32)))
				password = text(data, 32, 32);
			else
				answer[0] = 1;
			break;
		case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_FORMATEXTSTORAGE_REQ:
			// result in byte 4: a camera with no card fails
			answer = AVIOCTRLDEFs.body(Packet.byteArrayToInt_Little(data, 0), 8);
			if (totalSize > 0) {
				freeSize = totalSize;
				asksFormat = false;
			} else {
				answer[4] = 1;
			}
			break;
		case SET_REBOOT:
			// the camera moves to the chosen network, then answers as ASK_WIFI does
			currentNetwork = data[4];
		case ASK_WIFI:
			// one "name,strength" line a network, then the index of the current one
			StringBuilder list = new StringBuilder();
			for (String network : networks)
				list.append(network).append('\n');
			answer = list.append(currentNetwork).toString().getBytes();
			answerType = RECEIVE_WIFI;
			break;
		default:
			break;
		}
		if (answer != null)
			camera.receiveIOCtrl(channel, answerType, answer);
	}

	private static byte[] byteAnswer(int channel, byte value) {
		byte[] answer = AVIOCTRLDEFs.body(channel, 8);
		answer[4] = value;
		return answer;
	}

	private static String text(byte[] data, int offset, int length) {
		int end = offset;
		while (end < offset + length && data[end] != 0)
			end++;
		return new String(data, offset, end - offset);
	}
}
