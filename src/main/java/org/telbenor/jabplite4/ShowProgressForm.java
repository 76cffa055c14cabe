/*
 * Builds a message screen inside the JabpLite activity that created it, with a scrolling text area
 * and a done button that starts hidden. A click on the done button swaps the activity's content to
 * another screen chosen by returnType. Orientation changes hide or restore the action bar.
 */
package org.telbenor.jabplite4;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/* Message screen with a done button that returns to the screen selected by returnType */
public class ShowProgressForm extends LinearLayout {

	JabpLite parent;
	ScrollView scrollView;
	TextView showProgress;
	Button doneButton;

	public ShowProgressForm(Context context, final int returnType) {
		super(context);
		// The context must be the JabpLite activity, or this cast throws ClassCastException. The
		// click handler and the orientation methods all work through parent.
		parent = (JabpLite) context;

		View.inflate(context, R.layout.showprogressformlayout, this);
		// Checked here because onConfigurationChanged only reports later changes, not the
		// orientation the view is created in.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) setLandscapeMode();

		parent.lastUsedScreen = 33;

		scrollView = findViewById(R.id.scrollView);
		TextView showHeaderText = findViewById(R.id.showHeaderText);
		showHeaderText.setText("JabpLite4 messages");

		showProgress = findViewById(R.id.showProgress);

		doneButton = findViewById(R.id.doneButton);
		doneButton.setVisibility(INVISIBLE);

	    doneButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

			    // A returnType value with no case here leaves the button doing nothing.
			    switch (returnType) {
			    case 4:
			    	parent.setContentView(parent.qsf); break;
			    case 0:	parent.start(); break;
			    case 1:
			    	// For returnType 1, a finished Google Pay sync from parent.ief first gets a
			    	// chance to handle pending transactions. If checkPendingTransactions returns
			    	// true, the account view is not shown.
			    	if ((parent.ief != null) && (parent.ief.isGooglePaySyncFinished)) {
			    		if (parent.checkPendingTransactions()) return;
			    		Toast.makeText(parent, "No pending transactions to process", 2000).show();
			    	}
			    	if (parent.av == null) parent.av = new AccountView(parent);
					parent.av.resetDisplay();
			    	parent.setContentView(parent.av); break;
			    case 2: parent.setContentView(parent.ief); parent.ief.start(); break;
				case 3:
					parent.setContentView(parent.cv); break;
			    }
			}
		});
	}

	public void setLandscapeMode() {
       if (parent.useDesktopMode) return;
	   parent.getSupportActionBar().hide();
	}

	public void setPortraitMode() {
	   parent.setActionBar();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) setLandscapeMode();
	    else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) setPortraitMode();
	}
}
