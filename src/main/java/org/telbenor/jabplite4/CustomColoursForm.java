/*
 * Shows an editable form of six custom colours, each with a text field and a preview swatch, tied
 * to colour fields on the JabpLite activity that hosts it. The constructor inflates the layout,
 * fills each field from the host's current colour and wires three buttons. Test parses the text
 * into the host and repaints the swatches. OK does the same and then saves through
 * PreferenceStore. Cancel leaves without copying the fields. Rotation reorders the button bar and
 * divider inside formLayout.
 */
package org.telbenor.jabplite4;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CustomColoursForm extends LinearLayout {

   /**
    * The hosting activity; the constructor casts the passed Context to JabpLite, so building the
    * form from any other Context throws ClassCastException.
    */
   JabpLite parent;
   /**
    * Each colour pairs an EditText holding its text form, made by Utilities.androidColorToString,
    * with a TextView whose background previews that colour.
    */
   EditText headingColour;
   TextView headingColourShow;
   EditText cursorColour;
   TextView cursorColourShow;
   EditText backgroundColour;
   TextView backgroundColourShow;
   EditText fontColour;
   TextView fontColourShow;
   EditText messageColour;
   TextView messageColourShow;
   EditText negativeColour;
   TextView negativeColourShow;
   Button testButton;
   Button okButton;
   Button cancelButton;
   /**
    * Its child order changes on rotation, so buttonLayout and divider must be its direct children
    * for removeView and addView to move them.
    */
   LinearLayout formLayout;
   LinearLayout buttonLayout;
   View divider;

   // Constructor
   public CustomColoursForm(Context context) {
      super(context);
      parent = (JabpLite) context;
      View.inflate(context, R.layout.customcoloursformlayout, this);
      formLayout = (LinearLayout) this.findViewById(R.id.customColoursFormLayout);
      buttonLayout = this.findViewById(R.id.customColoursFormButtonLayout);
      divider = this.findViewById(R.id.divider);
      // Get current orientation of device
      int orientation = this.getResources().getConfiguration().orientation;
      // The inflated layout is already in portrait order, so only landscape needs adjusting when
      // the form is created.
      if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
         this.setLandscapeMode();
      }

      // Records this form as the last screen shown in the host activity.
      parent.lastUsedScreen = 14;
      // Resizing the window when the keypad opens keeps the lower fields and the buttons reachable
      // above it.
      parent.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
      ((TextView) findViewById(R.id.showHeaderText)).setText("Custom colours");
      headingColour = (EditText) findViewById(R.id.headingColour);
      // Each field gets the current colour as text and its swatch gets the same colour, so field
      // and preview agree when the form opens.
      headingColour.setText(Utilities.androidColorToString(parent.colorHeading));
      headingColourShow = (TextView) findViewById(R.id.headingColourShow);
      headingColourShow.setBackgroundColor(parent.colorHeading);
      cursorColour = (EditText) findViewById(R.id.cursorColour);
      cursorColour.setText(Utilities.androidColorToString(parent.colorCursor));
      cursorColourShow = (TextView) findViewById(R.id.cursorColourShow);
      cursorColourShow.setBackgroundColor(parent.colorCursor);
      backgroundColour = (EditText) findViewById(R.id.backgroundColour);
      backgroundColour.setText(Utilities.androidColorToString(parent.colorBackground));
      backgroundColourShow = (TextView) findViewById(R.id.backgroundColourShow);
      backgroundColourShow.setBackgroundColor(parent.colorBackground);
      fontColour = (EditText) findViewById(R.id.fontColour);
      fontColour.setText(Utilities.androidColorToString(parent.colorFont));
      fontColourShow = (TextView) findViewById(R.id.fontColourShow);
      fontColourShow.setBackgroundColor(parent.colorFont);
      messageColour = (EditText) findViewById(R.id.messageColour);
      messageColour.setText(Utilities.androidColorToString(parent.colorMessage));
      messageColourShow = (TextView) findViewById(R.id.messageColourShow);
      messageColourShow.setBackgroundColor(parent.colorMessage);
      negativeColour = (EditText) findViewById(R.id.negativeColour);
      negativeColour.setText(Utilities.androidColorToString(parent.colorNegative));
      negativeColourShow = (TextView) findViewById(R.id.negativeColourShow);
      negativeColourShow.setBackgroundColor(parent.colorNegative);
      // Cancel button on form
      cancelButton = (Button) findViewById(R.id.cancelButton);
      cancelButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // Hide screen keypad
            InputMethodManager imm = (InputMethodManager) parent.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the keypad through this view's window token before the form is removed.
            imm.hideSoftInputFromWindow(CustomColoursForm.this.getWindowToken(), 0);
            // Cancel copies nothing from the fields; it opens the preference store, calls
            // getPreferences and closes it, so colours that Test put into the host are not saved
            // here.
            PreferenceStore prefs = new PreferenceStore(parent,true);
            prefs.getPreferences();
            prefs.closePreferenceStore();
            Toast.makeText(parent,"Cancelled", Toast.LENGTH_SHORT).show();
            // Hides the form and puts the host's main view av back as content, the same exit that
            // OK uses.
            CustomColoursForm.this.setVisibility(View.GONE);
            parent.setContentView(parent.av);
         }
      });
      // Ok button on form
      okButton = (Button) findViewById(R.id.okButton);
      okButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // Hide screen keypad
            InputMethodManager imm = (InputMethodManager) parent.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(CustomColoursForm.this.getWindowToken(), 0);
            // Each field is trimmed and parsed with Utilities.androidStringToColor straight into
            // the host's field; all six are set before the PreferenceStore is created and saved.
            parent.colorHeading = Utilities.androidStringToColor(headingColour.getText().toString().trim());
            parent.colorCursor = Utilities.androidStringToColor(cursorColour.getText().toString().trim());
            parent.colorBackground = Utilities.androidStringToColor(backgroundColour.getText().toString().trim());
            parent.colorFont = Utilities.androidStringToColor(fontColour.getText().toString().trim());
            parent.colorMessage = Utilities.androidStringToColor(messageColour.getText().toString().trim());
            parent.colorNegative = Utilities.androidStringToColor(negativeColour.getText().toString().trim());
            PreferenceStore ps = new PreferenceStore(parent, true);
            ps.savePreferences();
            // In sync mode the store's bytes from ps.toByteArray are also passed to the sync
            // record with type 9, before the store is closed.
            if (parent.syncMode) {
               parent.sync.saveSyncRecord(ps.toByteArray(), 9);
            }
            ps.closePreferenceStore();
            Toast.makeText(parent, "Custom colours updated", Toast.LENGTH_LONG).show();
            CustomColoursForm.this.setVisibility(View.GONE);
            parent.setContentView(parent.av);
         }
      });
      // Test button on form
      testButton = (Button) findViewById(R.id.testButton);
      testButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // Parses and applies the colours to the host exactly as OK does but saves nothing; the
            // swatches are then repainted from the host's values so an entry can be checked before
            // OK.
            parent.colorHeading = Utilities.androidStringToColor(headingColour.getText().toString().trim());
            parent.colorCursor = Utilities.androidStringToColor(cursorColour.getText().toString().trim());
            parent.colorBackground = Utilities.androidStringToColor(backgroundColour.getText().toString().trim());
            parent.colorFont = Utilities.androidStringToColor(fontColour.getText().toString().trim());
            parent.colorMessage = Utilities.androidStringToColor(messageColour.getText().toString().trim());
            parent.colorNegative = Utilities.androidStringToColor(negativeColour.getText().toString().trim());
            headingColourShow.setBackgroundColor(parent.colorHeading);
            cursorColourShow.setBackgroundColor(parent.colorCursor);
            backgroundColourShow.setBackgroundColor(parent.colorBackground);
            fontColourShow.setBackgroundColor(parent.colorFont);
            messageColourShow.setBackgroundColor(parent.colorMessage);
            negativeColourShow.setBackgroundColor(parent.colorNegative);
         }
      });
   }

   /**
    * Hides the action bar and moves the button bar to the top of formLayout with the divider under
    * it; in desktop mode it returns at once and changes nothing.
    */
   public void setLandscapeMode() {
      if (parent.useDesktopMode) {
         return;
      }
      parent.getSupportActionBar().hide();
      // A view that still has a parent cannot be added again, so both are removed first; inserting
      // at indexes 0 and 1 then puts the buttons first and the divider second.
      formLayout.removeView(divider);
      formLayout.removeView(buttonLayout);
      formLayout.addView(buttonLayout,0);
      formLayout.addView(divider,1);
   }

   /**
    * Restores the action bar and appends the divider, then the button bar, to the end of
    * formLayout; unlike setLandscapeMode it has no desktop-mode check.
    */
   public void setPortraitMode() {
      parent.setActionBar();
      formLayout.removeView(buttonLayout);
      formLayout.removeView(divider);
      formLayout.addView(divider);
      formLayout.addView(buttonLayout);
   }

   /**
    * Re-applies the layout for the new orientation; any other orientation value, such as
    * undefined, leaves the layout as it is.
    */
   @Override
   public void onConfigurationChanged(Configuration configuration) {
      super.onConfigurationChanged(configuration);
      if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
         this.setLandscapeMode();
      } else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
         this.setPortraitMode();
      }
   }

}
