/*
 * Stand-in for the camera SDK's IO control definitions (com.tutk.IOTC.AVIOCTRLDEFs): the request
 * and response types that the app names, and the builders of the request bodies it sends. A body
 * starts with the channel as a little-endian int; the value follows at byte 4.
 */
package com.tutk.IOTC;

/**
 * The builders return fresh zero-filled arrays, so any byte that no argument sets stays zero. The
 * set-request builders write their value as a four-byte little-endian int at byte 4, so a negative
 * byte argument fills bytes 5 to 7 with 0xFF. The password builder copies at most 31 bytes of each
 * string, so bytes 31 and 63 always stay zero.
 */
public class AVIOCTRLDEFs {
	public static final int IOTYPE_USER_IPCAM_GETSTREAMCTRL_REQ = 0x0101;
	public static final int IOTYPE_USER_IPCAM_GETSTREAMCTRL_RESP = 0x0102;
	public static final int IOTYPE_USER_IPCAM_SETSTREAMCTRL_REQ = 0x0103;
	public static final int IOTYPE_USER_IPCAM_GET_VIDEOMODE_REQ = 0x0111;
	public static final int IOTYPE_USER_IPCAM_GET_VIDEOMODE_RESP = 0x0112;
	public static final int IOTYPE_USER_IPCAM_SET_VIDEOMODE_REQ = 0x0113;
	public static final int IOTYPE_USER_IPCAM_GET_ENVIRONMENT_REQ = 0x0121;
	public static final int IOTYPE_USER_IPCAM_GET_ENVIRONMENT_RESP = 0x0122;
	public static final int IOTYPE_USER_IPCAM_SET_ENVIRONMENT_REQ = 0x0123;
	public static final int IOTYPE_USER_IPCAM_GETRECORD_REQ = 0x0131;
	public static final int IOTYPE_USER_IPCAM_GETRECORD_RESP = 0x0132;
	public static final int IOTYPE_USER_IPCAM_SETRECORD_REQ = 0x0133;
	public static final int IOTYPE_USER_IPCAM_GETMOTIONDETECT_REQ = 0x0141;
	public static final int IOTYPE_USER_IPCAM_GETMOTIONDETECT_RESP = 0x0142;
	public static final int IOTYPE_USER_IPCAM_SETMOTIONDETECT_REQ = 0x0143;
	public static final int IOTYPE_USER_IPCAM_DEVINFO_REQ = 0x0151;
	public static final int IOTYPE_USER_IPCAM_DEVINFO_RESP = 0x0152;
	public static final int IOTYPE_USER_IPCAM_SET_PASSWORD_REQ = 0x0161;
	public static final int IOTYPE_USER_IPCAM_SET_PASSWORD_RESP = 0x0162;
	public static final int IOTYPE_USER_IPCAM_FORMATEXTSTORAGE_REQ = 0x0171;
	public static final int IOTYPE_USER_IPCAM_FORMATEXTSTORAGE_RESP = 0x0172;
	public static final int IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_REQ = 0x0181;
	public static final int IOTYPE_USER_IPCAM_GET_AUDIOOUTFORMAT_REQ = 0x0191;

	/** channel at 0, then the value as a byte (size 8) or as an int (size 8 and up) at 4 */
	static byte[] body(int channel, int size) {
		byte[] result = new byte[size];
		System.arraycopy(Packet.intToByteArray_Little(channel), 0, result, 0, 4);
		return result;
	}

	static byte[] body(int channel, int size, int value) {
		byte[] result = body(channel, size);
		System.arraycopy(Packet.intToByteArray_Little(value), 0, result, 4, 4);
		return result;
	}

	public static class SMsgAVIoctrlGetStreamCtrlReq {
		public static byte[] parseContent(int channel) {
			return body(channel, 8);
		}
	}

	public static class SMsgAVIoctrlSetStreamCtrlReq {
		public static byte[] parseContent(int channel, byte quality) {
			return body(channel, 8, quality);
		}
	}

	public static class SMsgAVIoctrlGetVideoModeReq {
		public static byte[] parseContent(int channel) {
			return body(channel, 8);
		}
	}

	public static class SMsgAVIoctrlSetVideoModeReq {
		public static byte[] parseContent(int channel, byte mode) {
			return body(channel, 8, mode);
		}
	}

	public static class SMsgAVIoctrlGetEnvironmentReq {
		public static byte[] parseContent(int channel) {
			return body(channel, 8);
		}
	}

	public static class SMsgAVIoctrlSetEnvironmentReq {
		public static byte[] parseContent(int channel, byte mode) {
			return body(channel, 8, mode);
		}
	}

	public static class SMsgAVIoctrlGetRecordReq {
		public static byte[] parseContent(int channel) {
			return body(channel, 8);
		}
	}

	/** record type as an int at 4; a schedule's start hour, minute, end hour, minute in 8..11 */
	public static class SMsgAVIoctrlSetRecordReq {
		public static byte[] parseContent(int channel, int recordType) {
			return body(channel, 12, recordType);
		}

		public static byte[] parseContent(int channel, int recordType, byte startHour, byte startMin, byte endHour, byte endMin) {
			byte[] result = body(channel, 12, recordType);
			result[8] = startHour;
			result[9] = startMin;
			result[10] = endHour;
			result[11] = endMin;
			return result;
		}
	}

	public static class SMsgAVIoctrlGetMotionDetectReq {
		public static byte[] parseContent(int channel) {
			return body(channel, 8);
		}
	}

	public static class SMsgAVIoctrlSetMotionDetectReq {
		public static byte[] parseContent(int channel, int sensitivity) {
			return body(channel, 8, sensitivity);
		}
	}

	public static class SMsgAVIoctrlDeviceInfoReq {
		public static byte[] parseContent() {
			return new byte[4];
		}
	}

	/** the old password in bytes 0..31, the new one in 32..63 */
	public static class SMsgAVIoctrlSetPasswdReq {
		public static byte[] parseContent(String oldPassword, String newPassword) {
			byte[] result = new byte[64];
			byte[] oldBytes = oldPassword.getBytes();
			byte[] newBytes = newPassword.getBytes();
			System.arraycopy(oldBytes, 0, result, 0, Math.min(oldBytes.length, 31));
			System.arraycopy(newBytes, 0, result, 32, Math.min(newBytes.length, 31));
			return result;
		}
	}

	/** the storage index as an int at 0 */
	public static class SMsgAVIoctrlFormatExtStorageReq {
		public static byte[] parseContent(int storage) {
			return body(storage, 8);
		}
	}

	public static class SMsgAVIoctrlGetSupportStreamReq {
		public static byte[] parseContent() {
			return new byte[4];
		}
	}

	public static class SMsgAVIoctrlGetAudioOutFormatReq {
		public static byte[] parseContent() {
			return new byte[8];
		}
	}
}
