/*
 * Tests the list screen with cameras written straight to the database through Phone.store. One
 * test opens Settings on the second row, deletes it and returns the result. It then checks the
 * database, the rows, both static lists and the removed camera's session. The other adds an
 * already stored UID again and checks that the row is renamed and the existing MyCamera
 * reconnected, with no second camera made.
 */
package com.ixtero.Seeing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.db.element.MyCamera;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CamListActivityTest {
	private final ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];

	/**
	 * Flattens one adapter map to "name uid".
	 */
	private static String row(ListView list, int pos) {
		Map<?, ?> row = (Map<?, ?>) list.getItemAtPosition(pos);
		return row.get("name") + " " + row.get("uid");
	}

	@Test
	public void listsConnectsAndDeletesThroughTheSettings() throws Exception {
		Phone.store("SEEINGCAM0000000001A", "Hall", "888888", 1);
		Phone.store("SEEINGCAM0000000003C", "Yard", "admin1", 3);
		CamListActivity list = Phone.openList();
		ListView rows = list.getListView();
		assertEquals(2, rows.getCount());
		// Rows follow insertion order, so Yard, stored second, is at index 1.
		assertEquals("Yard SEEINGCAM0000000003C", row(rows, 1));
		MyCamera yard = CamListActivity.CameraList.get(1);
		assertTrue(CamListActivity.CameraList.get(0).isChannelConnected(0) && yard.isChannelConnected(0));

		shadowOf(rows).performItemClick(1);
		// Item 0 of the row's dialog is Settings.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		SettingsActivity settings = Phone.open(list, SettingsActivity.class, request);
		ListView terms = settings.getListView();
		terms.performItemClick(terms.getAdapter().getView(SettingsActivity.INDEX_DELETE, null, terms), SettingsActivity.INDEX_DELETE, 0);
		// The delete asks for confirmation before settings finishes.
		Phone.pressOk();
		Phone.returnResult(list, request[0], settings);

		assertEquals(Arrays.asList("SEEINGCAM0000000001A Hall 1"), Phone.stored());
		assertEquals(1, rows.getCount());
		// The product is 1 only when each list holds exactly one entry. Sizes of 1 and 2 would
		// give 2.
		assertEquals(1, CamListActivity.DeviceList.size() * CamListActivity.CameraList.size());
		assertFalse(yard.isSessionConnected());
	}

	@Test
	public void aCameraAddedAgainIsUpdatedAndReconnected() throws Exception {
		Phone.store("SEEINGCAM0000000001A", "Hall", "888888", 3);
		CamListActivity list = Phone.openList();
		MyCamera hall = CamListActivity.CameraList.get(0);
		// Disconnected here so that a connected channel afterwards can only come from the
		// reconnect in onActivityResult.
		hall.disconnect();

		AddCamActivity add = Phone.fill(list, request, "Hallway", "Seeing-AP", "SEEINGCAM0000000001A", "888888");
		add.findViewById(R.id.RB_Internet).performClick();
		Phone.next(add);
		Phone.returnResult(list, request[0], add);

		// Still one row. The name is now Hallway and the method has changed from 3 to 1.
		assertEquals(Arrays.asList("SEEINGCAM0000000001A Hallway 1"), Phone.stored());
		assertEquals(1, list.getListView().getCount());
		assertEquals("Hallway SEEINGCAM0000000001A", row(list.getListView(), 0));
		assertTrue(hall.isChannelConnected(0));
	}
}
