/*
 * Shows a filter screen that edits filterFlag, filterFromDate and filterToDate on parent.cv. The
 * date pickers start from the stored dates, or from today when those are null. OK writes all three
 * values back, shows parent.cv again and then calls processFilter. Cancel only shows parent.cv
 * again, so nothing changed on this form is kept.
 */
package org.telbenor.jabplite4;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

public class FilterForm extends LinearLayout {
    JabpLite parent;
    DatePicker fromDatePicker;
    DatePicker toDatePicker;
    Button cancelButton;
    Button okButton;
    Calendar calendar;

    public FilterForm(Context context)
        {
            super(context);
            this.parent = (JabpLite)context;

            inflate(context, R.layout.filterformlayout, this);

            parent.lastUsedScreen = 16;

            parent.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            TextView showHeaderText = findViewById(R.id.showHeaderText);
            showHeaderText.setText("Filter options");

            // The radio group has no listener: its state is read only when OK is pressed. Toggling
            // it and then pressing Cancel leaves filterFlag unchanged.
            RadioGroup setFilterRadioGroup = (RadioGroup)findViewById(R.id.setFilterRadioGroup);
            if (parent.cv.filterFlag)
                setFilterRadioGroup.check(R.id.setFilterOn);
            else
                setFilterRadioGroup.check(R.id.setFilterOff);

            calendar = Calendar.getInstance();
            // Ensure filterFromDate and filterToDate have useful values
            if (parent.cv.filterFromDate == null)
                parent.cv.filterFromDate = new Date();
            if (parent.cv.filterToDate == null)
                parent.cv.filterToDate = new Date();

            // The same calendar is reused for both dates. After this setup it holds filterToDate,
            // and that includes its time-of-day.
            calendar.setTime(parent.cv.filterFromDate);
            fromDatePicker = (DatePicker)findViewById(R.id.fromDatePicker);
            fromDatePicker.updateDate(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

            calendar.setTime(parent.cv.filterToDate);
            toDatePicker = (DatePicker)findViewById(R.id.toDatePicker);
            toDatePicker.updateDate(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

            cancelButton = (Button)findViewById(R.id.cancelButton);
            cancelButton.setOnClickListener(
                new OnClickListener() {
                    public void onClick(View v) {
                        Toast.makeText(parent, "Cancelled",Toast.LENGTH_SHORT).show();
                        setVisibility(View.GONE);
                        parent.setContentView(parent.cv);
                    }
                });
            okButton = (Button)findViewById(R.id.okButton);
            okButton.setOnClickListener(
                new OnClickListener() {
                    public void onClick(View v) {
                        // set replaces only year, month and day, so both new dates keep the
                        // time-of-day left in the calendar. The first time OK is pressed, that is
                        // filterToDate's time. For example, if it was 18:00, the new from date is
                        // also at 18:00.
                        calendar.set(fromDatePicker.getYear(), fromDatePicker.getMonth(), fromDatePicker.getDayOfMonth());
                        parent.cv.filterFromDate = calendar.getTime();
                        calendar.set(toDatePicker.getYear(), toDatePicker.getMonth(), toDatePicker.getDayOfMonth());
                        parent.cv.filterToDate = calendar.getTime();
                        // The flag is on only when the On button is the checked one. Any other
                        // result, including no checked button (-1), turns it off.
                        parent.cv.filterFlag = setFilterRadioGroup.getCheckedRadioButtonId() == R.id.setFilterOn;
                        setVisibility(View.GONE);
                        // parent.cv is made the content view before processFilter runs, so the
                        // filtering works on the view already on screen.
                        parent.setContentView(parent.cv);
                        parent.cv.processFilter();
                    }
                });

        }
}
