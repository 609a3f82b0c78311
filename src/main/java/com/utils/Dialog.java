package com.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.lang.reflect.Field;

public class Dialog {
	/**
	 * Information
	 * @param context
	 * @param title
	 * @param mes
	 */
	public static final void showInfoDialog(Context context, int title, int mes) {
		showDialog(context, android.R.drawable.ic_dialog_info, title, mes, null);
	}
	
	/**
	 * Information
	 * @param context
	 * @param title
	 * @param mes
	 */
	public static final void showInfoDialog(Context context, int title, int mes, DialogInterface.OnClickListener okListener) {
		showDialog(context, android.R.drawable.ic_dialog_info, title, mes, okListener);
	}
	
	/**
	 * Alert information with OK button
	 * @param context
	 * @param mes
	 */
	public static final void showAlertDialog(Context context, String mes) {
		// A null listener still adds the OK button. Pressing it just closes the dialog.
		showDialog(context, android.R.drawable.ic_dialog_alert, context.getString(android.R.string.dialog_alert_title), mes, null);
	}
	
	/**
	 * Alert information with OK & Cancel buttons
	 * @param context
	 * @param mes
	 * @param okListener
	 * @param cancelListener
	 */
	public static final void showAlertDialog(Context context, String mes, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
		showDialog(context, android.R.drawable.ic_dialog_alert, context.getString(android.R.string.dialog_alert_title), mes, okListener, cancelListener);
	}
	
	/**
	 * Alert information
	 * @param context
	 * @param mes
	 */
	public static final void showAlertDialog(Context context, int mes) {
		// A title given as a resource id, so this goes through the int overload, not the String
		// one.
		showDialog(context, android.R.drawable.ic_dialog_alert, android.R.string.dialog_alert_title, mes, null);
	}
	
	/**
	 * Alert information
	 * @param context
	 * @param title
	 */
	public static final void showAlertDialog(Context context, int title, int mes) {
		showDialog(context, android.R.drawable.ic_dialog_alert, title, mes, null);
	}
	
	/**
	 * Alert information
	 * @param context
	 * @param title
	 */
	public static final void showAlertDialog(Context context, int title, int mes, DialogInterface.OnClickListener okListener) {
		showDialog(context, android.R.drawable.ic_dialog_alert, title, mes, okListener);
	}
	
	/**
	 * Show dialog
	 * @param context
	 * @param icon
	 * @param title
	 * @param mes
	 * @param okListener
	 */
	public static final void showDialog(Context context, int icon, int title, int mes, DialogInterface.OnClickListener okListener) {
		new AlertDialog.Builder(context)
	   		.setIcon(icon)
	   		.setTitle(title)
	   		.setMessage(mes)
	   		.setPositiveButton(android.R.string.ok, okListener)
	   		.show();
	}
	
	/**
	 * Show dialog
	 * @param context
	 * @param icon
	 * @param title
	 * @param mes
	 * @param okListener
	 */
	public static final void showDialog(Context context, int icon, String title, String mes, DialogInterface.OnClickListener okListener) {
		new AlertDialog.Builder(context)
	   		.setIcon(icon)
	   		.setTitle(title)
	   		.setMessage(mes)
	   		.setPositiveButton(android.R.string.ok, okListener)
	   		.show();
	}
	
	/**
	 * Show dialog
	 * @param context
	 * @param icon
	 * @param title
	 * @param mes
	 * @param okListener
	 * @param cancelListener
	 */
	public static final void showDialog(Context context, int icon, String title, String mes, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
		new AlertDialog.Builder(context)
	   		.setIcon(icon)
	   		.setTitle(title)
	   		.setMessage(mes)
	   		.setPositiveButton(android.R.string.ok, okListener)
	   		.setNegativeButton(android.R.string.cancel, cancelListener)
	   		.show();
	}
	
	/**
	 * Send back the check result
	 * @param result true:close dialog false:stay dialog open
	 */
	public static final void check(DialogInterface dialog, boolean result) {
		// Apply this to the same dialog before every dismiss. A dialog left at keepOpen can't be
		// closed by dismiss.
		if(result)
			setClose(dialog);
		else
			keepOpen(dialog);
	}
	
	/**
	 * Prevent dialog from close
	 */
	public static final void keepOpen(DialogInterface dialog) {
		try {
			// Reads mShowing from the superclass of the runtime class, so the dialog must be a
			// direct subclass of the class that declares that field. Otherwise the lookup throws,
			// the exception is only printed and nothing changes.
			Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
			field.setAccessible(true);
			
			// Clearing mShowing makes the dialog look already hidden, so the dismiss that follows
			// a button click does not close it. Call this from inside the button listener.
			field.set(dialog, false);
		}
		catch(Exception e) {e.printStackTrace();}
	}
	
	/**
	 * Allow dialog to close
	 */
	public static final void setClose(DialogInterface dialog) {
		try {
			Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
			field.setAccessible(true);
			
			// Restores mShowing so the next dismiss closes the dialog. Call this before dismissing
			// a dialog that keepOpen held open.
			field.set(dialog, true);
		}
		catch(Exception e) {e.printStackTrace();}
	}
}
