/*
 * Checks the share screen opened from a camera's menu in the list. Its QR code, decoded back with
 * ZXing, must carry the camera's ID, password and a shared flag of 1, and the screen must save
 * that code and a snapshot as PNG files and hand a mail intent the camera's link and the code's
 * file.
 */
package com.ixtero.Seeing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
	@Test
	public void sharesTheCameraAsQRCodeSnapshotAndMail() throws Exception {
		String uid = "SEEINGCAM0000000001A";
		Phone.store(uid, "Hall", "888888", 1);
		CamListActivity list = Phone.openList();
		shadowOf(list.getListView()).performItemClick(0);
		// Item 1 of the row's menu starts ShareActivity; that intent is then built into a live
		// activity.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();

		Bitmap qr = ((BitmapDrawable) ((ImageView) share.findViewById(R.id.IV_QRcode)).getDrawable()).getBitmap();
		int[] pixels = new int[qr.getWidth() * qr.getHeight()];
		qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		// Reads the bitmap's ARGB pixels into a luminance source, binarizes them and decodes the
		// QR text, which must parse as JSON.
		String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
		JSONObject json = new JSONObject(text);
		assertEquals(uid + " 888888 1", json.getString("iotc_id") + " " + json.getString("iotc_pswd") + " " + json.getInt("is_shared"));
		File dir = new File(Environment.getExternalStorageDirectory(), "Snapshot");
		File png = new File(dir, uid + "_qrcode.png");
		// Opening the screen must already have written the code to Snapshot under external storage
		// as the UID followed by _qrcode.png.
		assertTrue(png.length() > 0);

		share.findViewById(R.id.IB_Snap).performClick();
		assertTrue(new File(dir, uid + ".png").length() > 0);
		assertEquals(share.getString(R.string.SaveShareImg, uid + ".png"), ShadowToast.getTextOfLatestToast());

		share.findViewById(R.id.IB_Share).performClick();
		// The started intent carries the mail intent in EXTRA_INTENT, as a chooser does; its text
		// must hold a link of UID and password, and its attachment must be the QR file.
		Intent mail = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("http://com.ixtero.Seeing/" + uid + "_888888"));
		assertEquals(Uri.fromFile(png), mail.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
