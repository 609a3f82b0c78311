/*
 * Drives SettingsActivity the way a user reaches it, from a stored camera in CamListActivity, and
 * checks what its rows show. The helpers share one flow: open stores a camera and opens its
 * settings, tap and ok work a row's dialog, and answer feeds the screen a camera reply as raw
 * bytes built by the two-argument answer. SimulatedCamera.find looks a camera up by UID across
 * tests, so a test that changes one, such as its password, puts it back in a finally block.
 */
package com.ixtero.Seeing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.db.element.MyCamera;
import com.socket.CameraSetupServer;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.SimulatedCamera;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	/**
	 * One-slot holder for the request by which the list starts the settings screen for a result.
	 * open passes it to Phone.open, and the first test hands request[0] back through
	 * Phone.returnResult.
	 */
	private final ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
	private CamListActivity list;

	/** the settings of the one stored camera, opened from the list as the user does */
	private SettingsActivity open(String uid, String name, String password, int method) {
		Phone.store(uid, name, password, method);
		list = Phone.openList();
		shadowOf(list.getListView()).performItemClick(0);
		// Item 0 of the row's menu opens the settings; ShareActivityTest uses item 1 for sharing.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		SettingsActivity settings = Phone.open(list, SettingsActivity.class, request);
		// Runs the main-thread work the screen posted while starting, so it has happened before
		// any row is read.
		shadowMainLooper().idle();
		return settings;
	}

	private static String value(SettingsActivity settings, int index) {
		// Each row is a Map whose "value" entry is the text shown; String.valueOf turns a missing
		// entry into the text "null" instead of throwing.
		return String.valueOf(((Map<?, ?>) settings.getListView().getAdapter().getItem(index)).get("value"));
	}

	/** taps a row; the dialog it opens, if any */
	private static AlertDialog tap(SettingsActivity settings, int index) {
		ListView rows = settings.getListView();
		rows.performItemClick(rows.getAdapter().getView(index, null, rows), index, index);
		// If the row opens no dialog, this returns whatever dialog was shown last.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void ok(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idles the main looper so what the click posted, such as a row update, has run before the
		// caller asserts.
		shadowMainLooper().idle();
	}

	/** what the camera would send the screen */
	private static void answer(SettingsActivity settings, int type, byte[] data) {
		// The reply arrives as if from the first listed camera on channel 0, and idling applies
		// the row changes it posts.
		settings.receiveIOCtrlData(CamListActivity.CameraList.get(0), 0, type, data);
		shadowMainLooper().idle();
	}

	/**
	 * A zero-filled reply of size bytes with at4 written little-endian at offset 4; answer(36, 8),
	 * for example, gives 0,0,0,0,36,0,0,0.
	 */
	private static byte[] answer(int at4, int size) {
		byte[] data = new byte[size];
		System.arraycopy(Packet.intToByteArray_Little(at4), 0, data, 4, 4);
		return data;
	}

	@Test
	public void fillsTheRowsFromTheCameraChangesOneAndRenames() throws Exception {
		SettingsActivity settings = open("SEEINGCAM0000000001A", "Hall", "888888", 1);
		assertEquals(Arrays.asList("Hall", "Internet", "HomeNet", "Medium", "Normal", "Indoor", "Off", "Off", "Sound and vibration"),
				Arrays.asList(value(settings, SettingsActivity.INDEX_NAME), value(settings, SettingsActivity.INDEX_CONNECTION),
						value(settings, SettingsActivity.INDEX_WIFI), value(settings, SettingsActivity.INDEX_DPI),
						value(settings, SettingsActivity.INDEX_TURN), value(settings, SettingsActivity.INDEX_ENVIRONMENT),
						value(settings, SettingsActivity.INDEX_REC), value(settings, SettingsActivity.INDEX_MOVE),
						value(settings, SettingsActivity.INDEX_ALERT)));

		// Checking item 0 of this row's list and confirming must set the row to Maximum.
		AlertDialog dialog = tap(settings, SettingsActivity.INDEX_DPI);
		((ListView) dialog.findViewById(R.id.list)).setItemChecked(0, true);
		ok(dialog);
		assertEquals("Maximum", value(settings, SettingsActivity.INDEX_DPI));

		dialog = tap(settings, SettingsActivity.INDEX_NAME);
		((EditText) dialog.findViewById(R.id.ET_Name)).setText("Hallway");
		ok(dialog);
		// Renaming rewrites the stored entry, which Phone.stored gives as UID, name and method.
		assertEquals(Arrays.asList("SEEINGCAM0000000001A Hallway 1"), Phone.stored());

		MyCamera camera = CamListActivity.CameraList.get(0);
		// Disconnecting first lets the assertion below tell that leaving the screen connected the
		// camera again.
		camera.disconnect();
		settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Delivers the settings screen's result to the list, whose first row must then carry the
		// new name.
		Phone.returnResult(list, request[0], settings);
		assertEquals("Hallway", ((Map<?, ?>) list.getListView().getItemAtPosition(0)).get("name"));
		// a change the camera confirmed makes the screen reconnect on leaving
		assertTrue(camera.isChannelConnected(0));
	}

	@Test
	public void readsTheCamerasAnswers() {
		SettingsActivity settings = open("SEEINGCAM0000000001A", "Hall", "888888", 1);
		// Paired by index: the value sent at offset 4 of an 8-byte motion reply and the
		// sensitivity the row must show. The cut points are 1, 36, 66 and 96, and -1 must show
		// Maximum.
		String[] sensitivity = {"Off", "Low", "Low", "Medium", "Medium", "High", "High", "Maximum", "Maximum"};
		int[] sent = {0, 1, 35, 36, 65, 66, 95, 96, -1};
		for (int i = 0; i < sent.length; i++) {
			answer(settings, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETMOTIONDETECT_RESP, answer(sent[i], 8));
			assertEquals("sensitivity " + sent[i], sensitivity[i], value(settings, SettingsActivity.INDEX_MOVE));
		}

		byte[] schedule = answer(SettingsActivity.AVIOTC_RECORDTYPE_SCHEDULE, 12);
		// Bytes 8 to 11 of a schedule reply are start hour, start minute, end hour and end minute,
		// so 8, 30, 18, 0 must read 08:30-18:00.
		System.arraycopy(new byte[] {8, 30, 18, 0}, 0, schedule, 8, 4);
		answer(settings, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETRECORD_RESP, schedule);
		assertEquals("Schedule 08:30-18:00", value(settings, SettingsActivity.INDEX_REC));

		// Modes 1, 2 and 3 in byte 4 must all show Flipped.
		for (int mode = 1; mode <= 3; mode++) {
			answer(settings, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_VIDEOMODE_RESP, new byte[] {0, 0, 0, 0, (byte) mode});
			assertEquals("Flipped", value(settings, SettingsActivity.INDEX_TURN));
		}

		// Only the last of these three stream replies decides the row: 6 in byte 4 leaves it at
		// Minimum.
		answer(settings, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSTREAMCTRL_RESP, new byte[] {0, 0, 0, 0, 5});
		answer(settings, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSTREAMCTRL_RESP, new byte[] {0, 0, 0, 0, 0});
		answer(settings, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSTREAMCTRL_RESP, new byte[] {0, 0, 0, 0, 6});
		assertEquals("Minimum", value(settings, SettingsActivity.INDEX_DPI));

		// Of the three network lines in this reply, the dialog must offer two and the row must
		// show Shop.
		answer(settings, SettingsActivity.DXG_RECEIVE_WIFI, "Home,90\n?????\nShop,30\n1".getBytes());
		assertEquals("Shop", value(settings, SettingsActivity.INDEX_WIFI));
		assertEquals(2, ((ListView) tap(settings, SettingsActivity.INDEX_WIFI).findViewById(R.id.list)).getCount());
		// After this reply, which ends in 0, the network dialog must list nothing.
		answer(settings, SettingsActivity.DXG_RECEIVE_WIFI, "Home,90\nShop\n0".getBytes());
		assertEquals(0, ((ListView) tap(settings, SettingsActivity.INDEX_WIFI).findViewById(R.id.list)).getCount());
	}

	@Test
	public void theRowsOpenWhenTheCameraConnectsLater() throws Exception {
		// With a wrong stored password the camera does not connect, so the DPI row's view carries
		// the tag false.
		SettingsActivity settings = open("SEEINGCAM0000000001A", "Hall", "wrong", 1);
		ListView rows = settings.getListView();
		assertEquals(false, rows.getAdapter().getView(SettingsActivity.INDEX_DPI, null, rows).getTag());
		// Keeps anything the background thread throws, so it fails the test on the main thread
		// instead of being lost.
		Throwable[] thrown = new Throwable[1];
		Thread camera = new Thread(() -> {
			try {
				CamListActivity.CameraList.get(0).start(0, "admin", "888888");
			} catch (Throwable t) {
				thrown[0] = t;
			}
		});
		camera.start();
		camera.join();
		// Runs what the connection posted to the main looper; only then does the row's tag turn
		// true.
		shadowMainLooper().idle();
		assertEquals(null, thrown[0]);
		assertEquals(true, rows.getAdapter().getView(SettingsActivity.INDEX_DPI, null, rows).getTag());
	}

	@Test
	public void theCameraAsksForItsCardToBeFormatted() {
		// This camera asks for its card to be formatted as soon as the screen opens, and
		// confirming must show the success toast.
		SettingsActivity settings = open("SEEINGCAM0000000002B", "Porch", "123456", 1);
		assertEquals(settings.getString(R.string.txtFormatSDCardDesc), Phone.latestAlert());
		Phone.pressOk();
		assertEquals(settings.getString(R.string.tips_format_sdcard_success), ShadowToast.getTextOfLatestToast());

		ListView info = (ListView) tap(settings, SettingsActivity.INDEX_INFO).findViewById(R.id.list);
		assertEquals(Arrays.asList("IPC-200", "1.3.1.0", "Seeing", "7560 MB", "7560 MB"), Arrays.asList(
				((Map<?, ?>) info.getItemAtPosition(0)).get("value"), ((Map<?, ?>) info.getItemAtPosition(1)).get("value"),
				((Map<?, ?>) info.getItemAtPosition(2)).get("value"), ((Map<?, ?>) info.getItemAtPosition(3)).get("value"),
				((Map<?, ?>) info.getItemAtPosition(4)).get("value")));
	}

	@Test
	public void thePasswordDialogRefusesThenChanges() {
		String uid = "SEEINGCAM0000000002B";
		// Sets the per-UID flag in the "seeing" preferences before opening, the same flag the last
		// test expects the Internet setup to leave set.
		Phone.context().getSharedPreferences("seeing", 0).edit().putBoolean(uid, true).commit();
		SettingsActivity settings = open(uid, "Porch", "123456", 1);
		AlertDialog dialog = tap(settings, SettingsActivity.INDEX_PASSWORD);
		// Each entry is old password, new, confirmation and the expected toast; every one must
		// leave the dialog open.
		String[][] refused = {
				{"", "n1", "n1", settings.getString(R.string.Fill) + settings.getString(R.string.txtOldPassword)},
				{"bad", "n1", "n1", settings.getString(R.string.tips_old_password_is_wrong)},
				{"123456", "n1", "n2", settings.getString(R.string.tips_new_passwords_do_not_match)}};
		for (String[] entry : refused) {
			((EditText) dialog.findViewById(R.id.ET_Old)).setText(entry[0]);
			((EditText) dialog.findViewById(R.id.ET_New)).setText(entry[1]);
			((EditText) dialog.findViewById(R.id.ET_Confirm)).setText(entry[2]);
			ok(dialog);
			assertEquals(entry[3], ShadowToast.getTextOfLatestToast());
			assertTrue(dialog.isShowing());
		}
		try {
			((EditText) dialog.findViewById(R.id.ET_Confirm)).setText("n1");
			// Old 123456 and new n1 are still in their fields from the last refused entry, so with
			// this confirmation all three agree.
			ok(dialog);
			assertFalse(dialog.isShowing());
			assertEquals(settings.getString(R.string.tips_modify_security_code_ok), ShadowToast.getTextOfLatestToast());

			// A separate client logging in with n1 proves the camera itself took the new password.
			MyCamera probe = new MyCamera("", uid, "admin", "n1", null);
			probe.connect(uid);
			probe.start(0, "admin", "n1");
			assertTrue(probe.isChannelConnected(0));
		} finally {
			// Puts the password back for the other tests that log in to this camera with 123456.
			SimulatedCamera.find(uid).setPassword("123456");
		}
	}

	@Test
	public void anIntranetCameraIsSetUpAgainForTheInternet() throws Exception {
		String uid = "SEEINGCAM0000000003C";
		System.setProperty("seeing.setup_ip", "127.0.0.1");
		CameraSetupServer server = new CameraSetupServer(1000);
		try {
			Phone.scan("HomeNet", "[WPA2-PSK-CCMP][ESS]", "Seeing-AP", "[ESS]");
			// Stored with method 3; after the switch the stored entry must read method 1.
			SettingsActivity settings = open(uid, "Yard", "admin1", 3);
			AlertDialog dialog = tap(settings, SettingsActivity.INDEX_CONNECTION);
			dialog.findViewById(R.id.RB_Internet).performClick();
			ok(dialog);
			// Choosing Internet starts AddCamActivity for a result, captured here so it can be
			// returned to the settings screen.
			ShadowActivity.IntentForResult[] setup = new ShadowActivity.IntentForResult[1];
			AddCamActivity add = Phone.open(settings, AddCamActivity.class, setup);
			Phone.typeIn(add, R.id.ET_APPassword, "home-pw");
			Phone.next(add);
			Phone.returnResult(settings, setup[0], add);

			assertEquals("Internet", value(settings, SettingsActivity.INDEX_CONNECTION));
			assertEquals(Arrays.asList(uid + " Yard 1"), Phone.stored());
			assertTrue(Phone.context().getSharedPreferences("seeing", 0).getBoolean(uid, false));
		} finally {
			// Closing the server frees port 1000 even when an assertion fails.
			server.stop();
		}
	}
}
