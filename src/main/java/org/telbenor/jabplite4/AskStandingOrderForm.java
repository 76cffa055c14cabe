/*
 * Start-up prompt that lets the user either defer or process pending standing orders; both buttons
 * end by calling finishCompleteStart, so start-up continues either way. It records screen 11 as
 * the last used screen. It hides the action bar in landscape and restores it through setActionBar
 * on a change back to portrait.
 */
package org.telbenor.jabplite4;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class AskStandingOrderForm extends LinearLayout {

    JabpLite parent;
    Button deferButton;
    Button processButton;

    public AskStandingOrderForm(Context context) {
        super(context);
        parent = (JabpLite)context;
        inflate(context, R.layout.askstandingorderformlayout, this);
        Configuration configuration = getResources().getConfiguration();
        // The starting orientation is checked here because onConfigurationChanged only runs on
        // later changes.
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setLandscapeMode();
        }
        parent.lastUsedScreen = 11;
        deferButton = findViewById(R.id.deferButton);
        deferButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deferring only hides this form before start-up continues; no standing order is
                // processed.
                setVisibility(GONE);
                parent.finishCompleteStart();
            }
        });
        processButton = findViewById(R.id.processButton);
        processButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                parent.processStandingOrders();
                parent.finishCompleteStart();
            }
        });
    }

    public void setLandscapeMode() {
        parent.getSupportActionBar().hide();
    }

    public void setPortraitMode() {
        parent.setActionBar();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setLandscapeMode();
        } else if(configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setPortraitMode();
        }
    }

}
