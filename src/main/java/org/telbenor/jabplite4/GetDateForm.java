/*
 * Shows a date picker and passes the picked day, as milliseconds, to parent.sov.processNow when
 * type is 1 or to parent.tv.goToDate otherwise. Type 1 starts the picker at today and any other
 * type starts it at parent.lastUsedDate. Cancel and OK both hide this form and put back parent.sov
 * or parent.tv, whichever matches the type, as the content view.
 */
package org.telbenor.jabplite4;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

/**
 * Asks for one date. Type 1 processes the standing orders due up to that date in parent.sov;
 * type 0 moves parent.tv to that date.
 */
public class GetDateForm extends LinearLayout {
    JabpLite parent;
    DatePicker datePicker;
    Button cancelButton;
    Button okButton;
    Calendar calendar;
    int type;

    public GetDateForm(Context context, int type)
        {
            super(context);
            this.parent = (JabpLite)context;
            this.type = type;

            inflate(context, R.layout.getdateformlayout, this);

            parent.lastUsedScreen = 21;

            // Resize mode makes the window shrink when the soft keyboard opens, instead of letting
            // the keyboard cover the buttons.
            parent.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            TextView showHeaderText = findViewById(R.id.showHeaderText);
            // getInstance starts at the current moment, and type 1 keeps that moment.
            calendar = Calendar.getInstance();
            if (type == 1) {
                showHeaderText.setText("Process standing orders up to");
            } else {
                showHeaderText.setText("Go to date");
                calendar.setTime(parent.lastUsedDate);
            }

            datePicker = (DatePicker)findViewById(R.id.datePicker);
            // DatePicker months count from zero, as Calendar.MONTH does, so the three fields pass
            // through unchanged.
            datePicker.updateDate(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

            cancelButton = (Button)findViewById(R.id.cancelButton);
            cancelButton.setOnClickListener(
                new OnClickListener() {
                    public void onClick(View v) {
                        // Cancel only switches views: nothing is processed and the picked date is
                        // dropped.
                        Toast.makeText(parent, "Cancelled",Toast.LENGTH_SHORT).show();
                        setVisibility(View.GONE);
                        if (GetDateForm.this.type == 1)
                            parent.setContentView(parent.sov);
                        else
                            parent.setContentView(parent.tv);
                    }
                });
            okButton = (Button)findViewById(R.id.okButton);
            okButton.setOnClickListener(
                new OnClickListener() {
                    public void onClick(View v) {
                        // Only year, month and day are replaced, so the time of day already in
                        // calendar (now, or the time of lastUsedDate) goes into the millisecond
                        // value passed on.
                        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                        setVisibility(View.GONE);
                        if (GetDateForm.this.type == 1) {
                            // The matching view becomes the content view first, and processNow or
                            // goToDate is then called on that same object.
                            parent.setContentView(parent.sov);
                            parent.sov.processNow(calendar.getTime().getTime());
                        } else {
                            parent.setContentView(parent.tv);
                            parent.tv.goToDate(calendar.getTime().getTime());
                        }
                    }
                });

        }
}
