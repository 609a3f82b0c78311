/*
 * Checks WiFiTools against Robolectric's Wi-Fi manager. connect must build the right configuration
 * for WPA, WEP and open networks and must not keep an older entry of the same SSID beside the new
 * one; check must accept only the SSID the phone is connected to.
 */
package com.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WiFiToolsTest {
	private final WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);

	/** joins the network and returns the configuration the app gave it */
	private WifiConfiguration connect(String ssid, String capabilities, String password) {
		// A scan result with a fixed BSSID, signal -50 and 2412 MHz; saved configurations hold the
		// SSID in double quotes, which the lookup matches.
		assertTrue(WiFiTools.connect(wifi, ShadowScanResult.newInstance(ssid, "02:00:00:00:00:01", capabilities, -50, 2412), password));
		for (WifiConfiguration config : wifi.getConfiguredNetworks())
			if (config.SSID.equals("\"" + ssid + "\""))
				return config;
		throw new AssertionError(ssid);
	}

	@Test
	public void connectConfiguresEachKindOfSecurity() {
		WifiConfiguration old = new WifiConfiguration();
		old.SSID = "\"Home\"";
		// A pre-existing Home entry; the count of one below shows it was not kept beside the new
		// one.
		wifi.addNetwork(old);
		WifiConfiguration wpa = connect("Home", "[WPA2-PSK-CCMP][ESS]", "secret");
		assertEquals("\"secret\"", wpa.preSharedKey);
		assertTrue(wpa.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
		List<WifiConfiguration> configured = wifi.getConfiguredNetworks();
		assertEquals(1, configured.size());

		// Ten hex digits stay bare as a WEP key, while 26 characters that are not all hex and a
		// 5-character key are quoted as text. The second Shop lookup finds the new key only
		// because the earlier Shop entry was not kept ahead of it.
		assertEquals("0123456789", connect("Shop", "[WEP]", "0123456789").wepKeys[0]);
		assertEquals("\"0123456789abcdefghijklmnop\"", connect("Shop", "[WEP]", "0123456789abcdefghijklmnop").wepKeys[0]);
		assertEquals("\"abcde\"", connect("Cafe", "[WEP]", "abcde").wepKeys[0]);

		WifiConfiguration open = connect("Park", "[ESS]", "");
		assertTrue(open.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
		// An open network uses KeyMgmt.NONE and no pre-shared key.
		assertNull(open.preSharedKey);
	}

	@Test
	public void checkRefusesAnotherNetworkWhenTheTimeRunsOut() {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("Shop");
		// The phone appears connected over Wi-Fi to Shop.
		shadowOf(wifi).setConnectionInfo(info);
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(WiFiTools.check(RuntimeEnvironment.getApplication(), wifi, "Shop"));
		// An SSID other than the connected one must be refused.
		assertFalse(WiFiTools.check(RuntimeEnvironment.getApplication(), wifi, "Home"));
	}
}
