package com.ixtero.Seeing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Pair;
import android.widget.EditText;

import com.db.DatabaseManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The phone's part in the tests: its Wi-Fi (Robolectric's shadows), the host's starting of
 * activities and handing back of results, and a user who waits while the app works.
 */
final class Phone {
	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	static WifiManager wifi() {
		return (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
	}

	/** the networks that a scan finds, as SSID and capabilities pairs */
	static void scan(String... ssidAndCapabilities) {
		List<ScanResult> results = new ArrayList<ScanResult>();
		// The BSSID ends in the index, which stays a valid address only up to five pairs. An odd
		// number of arguments throws.
		for (int i = 0; i < ssidAndCapabilities.length; i += 2)
			results.add(ShadowScanResult.newInstance(ssidAndCapabilities[i], "02:00:00:00:00:0" + i, ssidAndCapabilities[i + 1], -50, 2412));
		shadowOf(wifi()).setScanResults(results);
	}

	/** the phone joins the network that the app enabled last */
	static void joinEnabledNetwork() {
		Pair<Integer, Boolean> last = shadowOf(wifi()).getLastEnabledNetwork();
		// Without an enabled network, or with an unknown one, the phone stays as it is.
		WifiConfiguration config = last == null ? null : shadowOf(wifi()).getWifiConfiguration(last.first);
		if (config == null)
			return;
		WifiInfo info = ShadowWifiInfo.newInstance();
		// The configured SSID is quoted, so the quotes are stripped for the connection info.
		shadowOf(info).setSSID(config.SSID.replace("\"", ""));
		shadowOf(wifi()).setConnectionInfo(info);
		ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Connectivity also reports Wi-Fi as connected, so the app sees the join in both places.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** lets the main looper and its clock run, and the phone join networks, until done holds */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// A 60 s wall-clock limit, so a step that never completes fails the test instead of
		// hanging it.
		long end = System.currentTimeMillis() + 60000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			joinEnabledNetwork();
			// Advances the looper clock by 100 ms; the short real sleep lets background threads
			// run.
			shadowMainLooper().idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}

	/** creates the activity that from started last for a result, as the system would */
	static <T extends Activity> T open(Activity from, Class<T> type, ShadowActivity.IntentForResult[] request) {
		// Takes the next activity that from started for a result, and fails if it is not of the
		// expected type.
		request[0] = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(type.getName(), request[0].intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, request[0].intent).setup().get();
	}

	/** waits for finished to finish, then hands its result to from, which started it with request */
	static void returnResult(Activity from, ShadowActivity.IntentForResult request, Activity finished) throws InterruptedException {
		waitFor(finished::isFinishing);
		// The result goes back with the original request intent, so from sees the request code it
		// used.
		shadowOf(from).receiveResult(request.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	static CamListActivity openList() {
		return Robolectric.buildActivity(CamListActivity.class).setup().get();
	}

	/** opens the wizard from the list's Add button and fills its first step */
	static AddCamActivity fill(CamListActivity list, ShadowActivity.IntentForResult[] request, String name, String ssid, String uid, String password) {
		list.findViewById(R.id.B_Add).performClick();
		AddCamActivity add = open(list, AddCamActivity.class, request);
		typeIn(add, R.id.ET_CamName, name);
		typeIn(add, R.id.ET_CamSSID, ssid);
		typeIn(add, R.id.ET_IOTCID, uid);
		typeIn(add, R.id.ET_IOTCPassword, password);
		// Next is pressed, so the first step's checks have already run when this returns.
		next(add);
		return add;
	}

	static void typeIn(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static void next(Activity addCam) {
		addCam.findViewById(R.id.B_Next).performClick();
		// Runs the work that the click posted to the main looper.
		shadowMainLooper().idle();
	}

	static void pressOk() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowMainLooper().idle();
	}

	static String latestAlert() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no dialog has been shown.
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	/** the stored devices, one "uid nickname method" line each */
	static List<String> stored() {
		DatabaseManager manager = new DatabaseManager(context());
		Cursor cursor = manager.getAllDevices();
		List<String> rows = new ArrayList<String>();
		while (cursor.moveToNext())
			rows.add(cursor.getString(cursor.getColumnIndexOrThrow("dev_uid")) + " " + cursor.getString(cursor.getColumnIndexOrThrow("dev_nickname"))
					+ " " + cursor.getInt(cursor.getColumnIndexOrThrow("connect_method")));
		cursor.close();
		manager.close();
		return rows;
	}

	/** a camera stored as the wizard stores one, on the camera Wi-Fi Seeing-AP */
	static long store(String uid, String name, String password, int method) {
		// Event notification 3, channel 0 and no snapshot.
		return new DatabaseManager(context()).addDevice(name, uid, "", "", "admin", password, 3, 0, "Seeing-AP", null, method);
	}
}
