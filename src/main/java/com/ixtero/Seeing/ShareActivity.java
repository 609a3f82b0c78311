/*
 * Builds a share screen for one camera from the id and pswd extras: a JSON object with is_shared,
 * an empty cam_ssid, the ID and the password is encoded as a QR code, shown, and saved as
 * ID_qrcode.png under Snapshot on external storage, keeping its file URI for sharing. The Snap
 * button saves a picture of LL_View as ID.png. The other button sends an HTML message holding a
 * link built from the package name, ID and password, with the QR file attached.
 */
package com.ixtero.Seeing;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.zxing.client.android.encode.QRCodeEncoder;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

public class ShareActivity extends SherlockActivity implements View.OnClickListener {
	private DisplayMetrics mDisplayMetrics;
	private Uri mQRcodeUri;
	private String iotc_id,pswd;	
	private LinearLayout LL_View;
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_share);
		super.onCreate(savedInstanceState);
		ImageView IV_QRcode = (ImageView) findViewById(R.id.IV_QRcode);
		TextView TV_IOTCID = (TextView) findViewById(R.id.TV_IOTCID);
		TextView TV_IOTCPassword = (TextView) findViewById(R.id.TV_IOTCPassword);
		Bitmap bitmap, bmp;		
		mDisplayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);	 
		
		JSONObject obj;
		try {
			Intent it = getIntent();
			TV_IOTCID.setText(it.getStringExtra("id"));
			TV_IOTCPassword.setText(it.getStringExtra("pswd"));			
			iotc_id = it.getStringExtra("id");
			pswd = it.getStringExtra("pswd");
			obj = new JSONObject();
			obj.put("is_shared", 1);
			obj.put("cam_ssid", "");
			obj.put("iotc_id", iotc_id);
			obj.put("iotc_pswd", pswd);	
			// The QR code is sized to half the screen width in pixels; on a 1080-pixel-wide
			// display it is 540 pixels.
			bitmap = QRCodeEncoder.encodeAsBitmap(obj.toString(),(mDisplayMetrics.widthPixels / 2));			
			// A separate mutable copy is written to the file and then recycled, so the bitmap
			// shown in IV_QRcode stays usable.
			bmp = bitmap.copy(Bitmap.Config.ARGB_8888, true);
			
			IV_QRcode.setImageBitmap(bitmap);
			// save image
			String filename = iotc_id +"_qrcode.png";			
			File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Snapshot/");
			dir.mkdirs();
			File img = new File(dir, filename);
			FileOutputStream out;
			out = new FileOutputStream(img);
			try {
				bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.flush();
			} finally {
				out.close();
			}
			bmp.recycle(); 
			mQRcodeUri = Uri.fromFile(img);

		} catch (Exception e) {
			e.printStackTrace();
		}		

		// Set up after the try, so the buttons still work when building or saving the QR code
		// failed; in that case mQRcodeUri stays null and the share carries no image.
		LL_View = (LinearLayout) findViewById(R.id.LL_View);

		findViewById(R.id.IB_Snap).setOnClickListener(this);
		findViewById(R.id.IB_Share).setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		try {
			if (v.getId() == R.id.IB_Snap) {
                // With the drawing cache enabled, getDrawingCache returns a bitmap of the current
                // layout; the cache is disabled again after saving. The name ID.png keeps this
                // file apart from the ID_qrcode.png written in onCreate.
                LL_View.setDrawingCacheEnabled(true);
                Bitmap bmp = LL_View.getDrawingCache();
                // save image
    			String filename = iotc_id +".png";
                File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Snapshot/");
                dir.mkdirs();
                File img = new File(dir, filename);
                FileOutputStream out;
                out = new FileOutputStream(img);
                try {
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush(); 
                } finally {
                    out.close();
                }
                bmp.recycle();                    
                LL_View.setDrawingCacheEnabled(false);
                Toast.makeText(this, getString(R.string.SaveShareImg, filename), Toast.LENGTH_LONG).show();
			} else {
				Intent it = new Intent(Intent.ACTION_SEND);
				it.setType("text/html");
				it.putExtra(Intent.EXTRA_SUBJECT, "Seeing " + getString(R.string.Camera_Share));
				
				// The link is the package name, a path separator, then ID_password, and it is
				// inserted twice into the message format.
				String link = getPackageName() + File.separator + iotc_id +"_"+pswd;				
				
				String body = "<p>" + getString(R.string.share_mail_content, link,link) + "</p>";					
								
    			String engbody ="<p>" + getString(R.string.share_mail_content_eng, link,link) + "</p>";    			
    			// The English copy is appended under a dashed line only when it differs from the
    			// localized text, so a device already showing English sends it once.
    			if(!body.equals(engbody))
    				body+="-----------------------------" + engbody;					
				
				it.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
				it.putExtra(Intent.EXTRA_STREAM, mQRcodeUri);
				startActivity(Intent.createChooser(it, getString(R.string.Camera_Share)));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
