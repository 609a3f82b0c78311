/*
 * Tests the launch screen. It shows the version, starts the camera list after two seconds and
 * finishes. Links whose path is a UID and a password joined by an underscore resolve to it. A path
 * without that pair opens the list with no sharelink. A full pair leads through the list into the
 * wizard with the UID and password filled in and locked.
 */
package com.ixtero.Seeing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class IndexActivityTest {
	@Test
	public void theSplashShowsTheVersionThenOpensTheList() {
		Intent launcher = Phone.context().getPackageManager().getLaunchIntentForPackage("com.ixtero.Seeing");
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class, launcher).setup().get();
		assertEquals("1.0", ((TextView) index.findViewById(R.id.TV_Ver)).getText().toString());

		// Nothing has started at 1900 ms, and the list has started by 2000 ms.
		shadowMainLooper().idleFor(Duration.ofMillis(1900));
		assertNull(shadowOf(index).peekNextStartedActivity());
		shadowMainLooper().idleFor(Duration.ofMillis(100));
		assertEquals(CamListActivity.class.getName(), shadowOf(index).getNextStartedActivity().getComponent().getClassName());
		assertTrue(index.isFinishing());
	}

	@Test
	public void aLinkWithoutIdAndPasswordOpensTheList() {
		// An empty path and a UID without "_password" both just open the list.
		for (String url : new String[] {"http://com.ixtero.Seeing/", "http://com.ixtero.Seeing/SEEINGCAM0000000002B"}) {
			IndexActivity index = Robolectric.buildActivity(IndexActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
			shadowMainLooper().idleFor(Duration.ofSeconds(2));
			assertEquals(CamListActivity.class.getName(), shadowOf(index).getNextStartedActivity().getComponent().getClassName());
			// The url is the assertion message, so a failure names its case.
			assertNull(url, CamListActivity.sharelink);
		}
	}

	@Test
	public void aSharedLinkAddsTheCamera() throws Exception {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://com.ixtero.Seeing/SEEINGCAM0000000002B_123456"));
		// The manifest routes this link to IndexActivity.
		assertEquals(IndexActivity.class.getName(), Phone.context().getPackageManager().resolveActivity(link, 0).activityInfo.name);
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class, link).setup().get();
		shadowMainLooper().idleFor(Duration.ofSeconds(2));
		// The list is built from the intent that IndexActivity started. Its onCreate consumes
		// sharelink and opens the wizard.
		CamListActivity list = Robolectric.buildActivity(CamListActivity.class, shadowOf(index).getNextStartedActivity()).setup().get();
		ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
		AddCamActivity add = Phone.open(list, AddCamActivity.class, request);

		EditText id = (EditText) add.findViewById(R.id.ET_IOTCID);
		EditText password = (EditText) add.findViewById(R.id.ET_IOTCPassword);
		assertEquals("SEEINGCAM0000000002B", id.getText().toString());
		assertEquals("123456", password.getText().toString());
		assertFalse(id.isEnabled() || password.isEnabled());
		// the shared step went on by itself and asks for the one field it lacks
		assertEquals(add.getString(R.string.Fill) + add.getString(R.string.CamName), Phone.latestAlert());

		Phone.typeIn(add, R.id.ET_CamName, "Porch");
		Phone.next(add);
		// Once the name is given, Next finishes the wizard, and the camera is stored with method
		// 1.
		Phone.returnResult(list, request[0], add);
		assertEquals(Arrays.asList("SEEINGCAM0000000002B Porch 1"), Phone.stored());
		assertTrue(CamListActivity.CameraList.get(0).isChannelConnected(0));
	}
}
