package com.ixtero.Seeing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.database.Cursor;
import android.net.wifi.WifiManager;
import android.widget.Spinner;
import android.widget.ViewFlipper;

import com.db.DatabaseManager;
import com.db.element.MyCamera;
import com.socket.CameraSetupServer;
import com.utils.Tools;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AddCamActivityTest {
	/**
	 * A one-slot array: Phone.open writes the request into it, and returnResult reads it back.
	 */
	private final ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];

	@Test
	public void addsByHandOverTheInternet() throws Exception {
		CamListActivity list = Phone.openList();
		AddCamActivity add = Phone.fill(list, request, "Hall", "Seeing-AP", "SEEINGCAM0000000001A", "888888");
		add.findViewById(R.id.RB_Internet).performClick();
		Phone.next(add);
		Phone.returnResult(list, request[0], add);

		// Choosing the Internet method stores connect method 1.
		assertEquals(Arrays.asList("SEEINGCAM0000000001A Hall 1"), Phone.stored());
		assertEquals(1, list.getListView().getCount());
		MyCamera camera = CamListActivity.CameraList.get(0);
		assertTrue(camera.isChannelConnected(0));
	}

	@Test
	public void setsTheCameraUpOnTheHomeWiFi() throws Exception {
		System.setProperty("seeing.setup_ip", "127.0.0.1");
		CameraSetupServer server = new CameraSetupServer(1000);
		try {
			CamListActivity list = Phone.openList();
			AddCamActivity add = homeWiFiStep(list);
			Phone.next(add);
			Phone.returnResult(list, request[0], add);
		} finally {
			// Stopped in finally so that a failed step does not leave the server running for the
			// next test.
			server.stop();
		}

		// The fields arrive in order: command, home SSID, home password, UID, camera password.
		assertArrayEquals(new String[] {"S_CAM", "HomeNet", "home-pw", "SEEINGCAM0000000004D", "setup-pw"}, server.received.get("S_CAM"));
		assertEquals(Arrays.asList("SEEINGCAM0000000004D Door 1"), Phone.stored());
		Cursor cursor = new DatabaseManager(Phone.context()).getAllDevices();
		cursor.moveToFirst();
		// The setup path stores a snapshot, unlike Phone.store, which stores null.
		assertNotNull(cursor.getBlob(cursor.getColumnIndexOrThrow("snapshot")));
		cursor.close();
		// A true flag is saved under the UID in the "seeing" preferences.
		assertTrue(Phone.context().getSharedPreferences("seeing", 0).getBoolean("SEEINGCAM0000000004D", false));
		assertTrue(CamListActivity.CameraList.get(0).isChannelConnected(0));
	}

	@Test
	public void theSetupWaitsForWiFiToComeOn() throws Exception {
		System.setProperty("seeing.setup_ip", "127.0.0.1");
		CameraSetupServer server = new CameraSetupServer(1000);
		try {
			CamListActivity list = Phone.openList();
			AddCamActivity add = homeWiFiStep(list);
			// Wi-Fi is turned off only after the home network was chosen from the scan.
			slowWiFi();
			Phone.next(add);
			ViewFlipper steps = (ViewFlipper) add.findViewById(R.id.VF_Step);
			// The wizard reaches child 3 while Wi-Fi is still off. The Wi-Fi state cannot be
			// changed by the app, so the test turns it on itself to let the wizard finish.
			Phone.waitFor(() -> steps.getDisplayedChild() == 3);
			shadowOf(Phone.wifi()).setWifiState(WifiManager.WIFI_STATE_ENABLED);
			Phone.returnResult(list, request[0], add);
		} finally {
			server.stop();
		}
		assertEquals(Arrays.asList("SEEINGCAM0000000004D Door 1"), Phone.stored());
	}

	/** the setup method's steps up to the home Wi-Fi, chosen from a scan and its password typed in */
	private AddCamActivity homeWiFiStep(CamListActivity list) {
		Phone.scan("HomeNet", "[WPA2-PSK-CCMP][ESS]", "Seeing-AP", "[ESS]");
		AddCamActivity add = Phone.fill(list, request, "Door", "Seeing-AP", "SEEINGCAM0000000004D", "setup-pw");
		add.findViewById(R.id.RB_Setting).performClick();
		Phone.next(add);
		Phone.typeIn(add, R.id.ET_APPassword, "home-pw");
		return add;
	}

	/** Wi-Fi is off, and the app's turning it on takes longer than the wizard waits */
	private static void slowWiFi() {
		shadowOf(Phone.wifi()).setWifiState(WifiManager.WIFI_STATE_DISABLED);
		shadowOf(Phone.wifi()).setWifiModifiable(false);
	}

	@Test
	public void wiFiSlowToComeOnLetsTheWizardGoOn() throws Exception {
		// Wi-Fi is off and the scan finds nothing before the list opens.
		slowWiFi();
		Phone.scan();
		CamListActivity list = Phone.openList();
		AddCamActivity add = Phone.fill(list, request, "Yard", "Seeing-AP", "SEEINGCAM0000000003C", "admin1");
		add.findViewById(R.id.RB_Intranet).performClick();
		Phone.next(add);
		assertTrue(Tools.pDialog.isShowing());
		// After 6 seconds of looper time the progress dialog is gone and Tools.pDialog is null, so
		// the wizard continues without Wi-Fi.
		shadowMainLooper().idleFor(Duration.ofSeconds(6));
		assertNull(Tools.pDialog);

		add.findViewById(R.id.RB_Setting).performClick();
		Phone.next(add);
		shadowMainLooper().idleFor(Duration.ofSeconds(6));
		assertNull(Tools.pDialog);
		Spinner networks = (Spinner) add.findViewById(R.id.S_AP);
		// With nothing found, the network spinner ends with a ScanAgain entry.
		assertEquals(add.getString(R.string.ScanAgain), networks.getItemAtPosition(networks.getCount() - 1));
	}

	@Test
	public void addsOverTheCamerasOwnWiFi() throws Exception {
		Phone.scan("Seeing-AP", "[WPA2-PSK-CCMP][ESS]");
		CamListActivity list = Phone.openList();
		AddCamActivity add = Phone.fill(list, request, "Yard", "Seeing-AP", "SEEINGCAM0000000003C", "admin1");
		add.findViewById(R.id.RB_Intranet).performClick();
		Phone.next(add);
		Phone.returnResult(list, request[0], add);

		// The wizard added a configuration for the camera's SSID, quoted as WifiConfiguration
		// stores it.
		assertEquals("\"Seeing-AP\"", Phone.wifi().getConfiguredNetworks().get(0).SSID);
		assertEquals(Arrays.asList("SEEINGCAM0000000003C Yard 3"), Phone.stored());
	}

	@Test
	public void checksTheFirstStep() throws Exception {
		// Four cameras are stored first so that, once every field is filled, a new UID is refused
		// with Full.
		for (String uid : new String[] {"SEEINGCAM0000000001A", "SEEINGCAM0000000002B", "SEEINGCAM0000000003C", "SEEINGCAM0000000004D"})
			Phone.store(uid, "Cam", "x", 1);
		CamListActivity list = Phone.openList();
		// Each empty field is reported in turn, as Fill followed by the field's label: name, then
		// SSID, then UID, then password.
		AddCamActivity add = Phone.fill(list, request, "", "", "", "");
		String fill = add.getString(R.string.Fill);
		assertEquals(fill + add.getString(R.string.CamName), Phone.latestAlert());
		Phone.typeIn(add, R.id.ET_CamName, "Gate");
		Phone.next(add);
		assertEquals(fill + add.getString(R.string.CamSSID), Phone.latestAlert());
		Phone.typeIn(add, R.id.ET_CamSSID, "Seeing-AP");
		Phone.next(add);
		assertEquals(fill + add.getString(R.string.IOTCID), Phone.latestAlert());
		Phone.typeIn(add, R.id.ET_IOTCID, "SEEINGCAM0000000009Z");
		Phone.next(add);
		assertEquals(fill + add.getString(R.string.IOTCPassword), Phone.latestAlert());
		Phone.typeIn(add, R.id.ET_IOTCPassword, "pw");
		Phone.next(add);
		assertEquals(add.getString(R.string.Full), Phone.latestAlert());

		// four cameras listed: a UID among them may still go on
		Phone.typeIn(add, R.id.ET_IOTCID, "seeingcam0000000002b");
		Phone.next(add);
		assertEquals(add.getString(R.string.SetupOptions), AddCamActivity.TV_Title.getText().toString());
	}

	@Test
	public void aWrongPasswordGoesBackToTheFirstStep() throws Exception {
		CamListActivity list = Phone.openList();
		AddCamActivity add = Phone.fill(list, request, "Hall", "Seeing-AP", "SEEINGCAM0000000001A", "wrong");
		add.findViewById(R.id.RB_Internet).performClick();
		Phone.next(add);
		String wrong = add.getString(R.string.connstus_wrong_password);
		// The wrong password is reported only after the connection attempt, so the looper is run
		// until that alert appears.
		Phone.waitFor(() -> wrong.equals(Phone.latestAlert()));
		Phone.pressOk();

		ViewFlipper steps = (ViewFlipper) add.findViewById(R.id.VF_Step);
		// Confirming the alert returns to step 0, and nothing is stored.
		assertEquals(0, steps.getDisplayedChild());
		assertEquals(add.getString(R.string.CamInfo), AddCamActivity.TV_Title.getText().toString());
		assertTrue(Phone.stored().isEmpty());
	}

	@Test
	public void aSharedCameraInTheListIsRefused() throws Exception {
		Phone.store("SEEINGCAM0000000001A", "Hall", "888888", 1);
		// The shared JSON names a UID that is already stored. The list's onCreate opens the wizard
		// with it straight away.
		CamListActivity.sharelink = "{\"is_shared\":1,\"cam_ssid\":\"\",\"iotc_id\":\"SEEINGCAM0000000001A\",\"iotc_pswd\":\"888888\"}";
		CamListActivity list = Phone.openList();
		AddCamActivity add = Phone.open(list, AddCamActivity.class, request);

		assertEquals(add.getString(R.string.Exist), Phone.latestAlert());
		Phone.pressOk();
		// Pressing OK on Exist finishes the wizard, and the one stored row is left as it was.
		assertTrue(add.isFinishing());
		assertEquals(1, Phone.stored().size());
	}
}
