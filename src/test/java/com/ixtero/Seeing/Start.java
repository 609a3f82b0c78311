/*
 * Follows the chain of screens the app opens by itself after launch and prints what each shows,
 * asserting nothing.
 */
package com.ixtero.Seeing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app in Robolectric as a phone would: IndexActivity from the launcher intent (or,
 * with -Dlink=..., from that VIEW intent), the splash let pass, then each activity that one
 * starts created in turn, printing what it shows. Run: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		String link = System.getProperty("link", "");
		Intent intent = link.isEmpty()
				? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				: new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		Activity activity = Robolectric.buildActivity(IndexActivity.class, intent).setup().get();
		System.out.println("IndexActivity: version " + ((TextView) activity.findViewById(R.id.TV_Ver)).getText());
		// Two seconds of main-looper time let the splash hand over to its next screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		// Only the newest activity's first started intent is followed; the loop ends when a screen
		// starts nothing.
		while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
			// Throws if the started component is not an Activity subclass.
			Class<? extends Activity> next = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			activity = Robolectric.buildActivity(next, intent).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println(next.getSimpleName() + ": " + activity.getTitle());
			if (activity instanceof CamListActivity) {
				ListView list = ((CamListActivity) activity).getListView();
				System.out.println("  cameras listed: " + list.getCount());
				for (int i = 0; i < list.getCount(); i++) {
					Map<?, ?> row = (Map<?, ?>) list.getItemAtPosition(i);
					System.out.println("  " + row.get("name") + "  " + row.get("uid"));
				}
			} else if (activity instanceof AddCamActivity) {
				TextView id = (TextView) activity.findViewById(R.id.ET_IOTCID);
				// TV_Title is static on AddCamActivity; the ID field is reported as locked when it
				// is disabled.
				System.out.println("  " + AddCamActivity.TV_Title.getText() + ": camera ID " + id.getText() + (id.isEnabled() ? "" : " (locked)"));
			}
			// The latest dialog may belong to an earlier screen, so it is printed only while still
			// showing.
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog.isShowing())
				System.out.println("  dialog: " + shadowOf(dialog).getMessage());
		}
	}
}
