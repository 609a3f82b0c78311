package com.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

public class Tools {
	public static ProgressDialog pDialog; //Used for the progress dialog on the other UI
	
	/**
	 * Open progress dialog
	 * @param context
	 * @param resId String id
	 */
	public static ProgressDialog showProgressDialog(Context context, int resId) {
		return showProgressDialog(context, context.getString(resId));
	}

	/**
	 * Open progress dialog
	 * @param context
	 * @param mes message
	 */
	public static ProgressDialog showProgressDialog(Context context, String mes) {

		// Only one progress dialog is tracked. An earlier one is dismissed first so it doesn't
		// stay on screen with nothing referencing it.
		Tools.closeProgressDialog();

		// Title "" and the message always gets "..." appended. The dialog is indeterminate and can
		// be cancelled, and cancelling it lets go of it.
		pDialog = ProgressDialog.show(context, "", mes + "...", true, true, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (pDialog == dialog)
					pDialog = null;
			}
		});

		return pDialog;
	}
	
	/**
	 * Close progress dialog
	 */
	public static void closeProgressDialog() {
		// Safe to call repeatedly, since after the first call pDialog is null.
		if(pDialog != null) {
			pDialog.dismiss();
			pDialog = null;
		}
	}
	
	/**
	 * Open toast
	 * @param context
	 * @param mes message
	 */
	public static void showToast(Context context, String mes) {
		Toast.makeText(context, mes, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Check internet status
	 * 
	 */
	public static boolean haveInternet(Context context)  {
		boolean result = false;
		ConnectivityManager conn_manager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        if(conn_manager != null) {
			NetworkInfo []network_info = null;

            network_info = conn_manager.getAllNetworkInfo();

			if (network_info != null) {
				for (NetworkInfo networkInfo : network_info) {
					// True as soon as any network of any type reports CONNECTED. This does not
					// show that the internet can be reached.
					if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
						result = true;
						break;
					}
				}
			}
		}
		
		return result;
	}

	private static final String[] AddressList = {
			"m1.iotcplatform.com",
			"m2.iotcplatform.com",
			"m3.iotcplatform.com",
			"m4.iotcplatform.com",
			"m5.iotcplatform.com"};

    public static boolean checkInternet()
    {
        boolean result = false;
        int pingHost_flag = 0;
        try
        {
            for(String address : AddressList) {
                // Each host gets its own 11 attempts
                for(pingHost_flag = 0; !result && pingHost_flag <= 10; pingHost_flag++) {
                    if(Network.pingHost(address) == 0) {
                        result = true;
                        break;
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any exception while pinging counts as no internet, even if an earlier host answered.
            result = false;
        }
        return result;
    }

}
