package org.telbenor.jabplite4;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;

import java.util.Timer;
import java.util.TimerTask;

public class Toast {

	JabpLite parent;
	Context context;
	/**
	 * message and duration are static, so every Toast shares them; show() takes them when it is
	 * called, so a later makeText does not change a toast already shown.
	 */
	static String message;
	static int duration;

	public static final int LENGTH_SHORT = 1000;
	public static final int LENGTH_LONG = 2000;

	public Toast(Context context) {
		this.context = context;
		parent = (JabpLite)this.context;
	}

	public void show() {
		final String message = Toast.message;
		final int duration = Toast.duration;
		// The platform toast takes its own length codes rather than milliseconds.
		final int length = duration >= LENGTH_LONG ? android.widget.Toast.LENGTH_LONG : android.widget.Toast.LENGTH_SHORT;
		parent.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// On Android S and later, long or multi-line text is shown in a dialog that closes
				// itself after duration ms; other text goes to the platform toast.
				if (message.contains("\n")  ||  message.length() > 50) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
						final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
						dialogBuilder.setMessage(message);
						dialogBuilder.setCancelable(true);
						final AlertDialog msgDialog = dialogBuilder.create();
						msgDialog.show();
						final Timer t = new Timer();
						t.schedule(new TimerTask() {
							public void run() {
								// This runs on the Timer thread, not the UI thread.
								msgDialog.dismiss();
								t.cancel();
							}
						}, duration);

					} else {

						android.widget.Toast.makeText(context, message, length).show();

					}
				} else {

					android.widget.Toast.makeText(context, message, length).show();

				}
			}
		});
	}

	public static Toast makeText(Context context, String message, int length) {

		Toast toast = new Toast(context);

		toast.message = message;
		toast.duration = length;

		return toast;

	}

}
