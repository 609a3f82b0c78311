/*
 * Runs DatabaseManager against Robolectric's SQLite. The test adds two devices, updates the first
 * by row id, renames the second and changes its method by UID, then reads both back in insertion
 * order. It then removes the first. rows flattens each row to "uid nickname view_pwd notification
 * ssid method snapshotLength".
 */
package com.db;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {
	@Test
	public void addsUpdatesRemovesAndReadsBack() {
		DatabaseManager manager = new DatabaseManager(RuntimeEnvironment.getApplication());
		long hall = manager.addDevice("Hall", "UID1", "", "", "admin", "p1", 3, 0, "AP1", new byte[] {7}, 1);
		manager.addDevice("Yard", "UID2", "", "", "admin", "p2", 3, 0, "AP2", null, 3);
		// Notification changes from 3 to 1, the password from p1 to p9 and the method from 1 to 2.
		// The one-byte snapshot stays, because updates do not touch it.
		manager.updateDeviceInfoByDBID(hall, "UID1", "Hallway", "", "", "admin", "p9", 1, 0, "AP9", 2);
		manager.updateDeviceNameByUID("UID2", "Garden");
		manager.updateDeviceConnectMethodByUID("UID2", 1);

		// Yard's method changes from 3 to 1 and its name to Garden. Its snapshot was stored as
		// null, so it counts as length 0.
		assertEquals(Arrays.asList("UID1 Hallway p9 1 AP9 2 1", "UID2 Garden p2 3 AP2 1 0"), rows(manager));
		// Removing by UID leaves only the second row.
		manager.removeDeviceByUID("UID1");
		assertEquals(Arrays.asList("UID2 Garden p2 3 AP2 1 0"), rows(manager));
	}

	private static List<String> rows(DatabaseManager manager) {
		List<String> rows = new ArrayList<String>();
		Cursor c = manager.getAllDevices();
		while (c.moveToNext()) {
			byte[] snapshot = c.getBlob(c.getColumnIndexOrThrow("snapshot"));
			rows.add(c.getString(c.getColumnIndexOrThrow("dev_uid")) + " " + c.getString(c.getColumnIndexOrThrow("dev_nickname"))
					+ " " + c.getString(c.getColumnIndexOrThrow("view_pwd")) + " " + c.getInt(c.getColumnIndexOrThrow("event_notification"))
					+ " " + c.getString(c.getColumnIndexOrThrow("wifi_ssid")) + " " + c.getInt(c.getColumnIndexOrThrow("connect_method"))
					+ " " + (snapshot == null ? 0 : snapshot.length));
		}
		c.close();
		return rows;
	}
}
