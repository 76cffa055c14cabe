/*
 * Shows a full-screen password form that either checks a typed password or, in "Confirm" mode,
 * lets the user change the password and security options. The constructor inflates one of two
 * layouts according to the action string and wires up the listeners. A single button dispatches on
 * its own label: "Check" unlocks through the parent, "Verify" swaps in a new "Confirm" form, and
 * "Confirm" stores the choices and returns to the parent's main view. Wrong entries are counted
 * per form instance. Orientation changes reorder the header, button and divider.
 */
package org.telbenor.jabplite4;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

public class PasswordForm extends LinearLayout {

  EditText passwordEntry, passwordEntryAgain;
  Button button;
  JabpLite parent;

  View divider;

  TextView showHeaderText;
  /**
   * Wrong-entry counter for this form instance only; a form created by "Verify" starts again at
   * zero.
   */
  int numberOfAttempts;

  String password, action;
  TextView passwordHeader, passwordHeader2;

  TextView checkPasswordText;
  RadioGroup checkPasswordRadioGroup;

    Switch changePasswordSwitch;
    Switch fingerprintCheckSwitch;
    Switch biometricCheckSwitch;

  /**
   * Tracks the change-password switch; "Confirm" reads the two entry fields only while this is
   * true.
   */
  boolean changePasswordNow=false;
  ScrollView scrollView;
  LinearLayout formLayout,innerLayout;

  public PasswordForm(Context context, String action){
    //Form for password checking or confirming

    super(context);

    // The context must be the JabpLite activity, because the form reads and writes its fields
    // directly.
    parent=(JabpLite) context;
      this.action=action;

    parent.getSupportActionBar().hide();

    // Only "Confirm" gets the confirm layout. Every other action uses the check layout, where
    // scrollView, innerLayout and the second entry are never looked up and stay null.
    if (action.equals("Confirm")){
      inflate(context, R.layout.passwordformconfirmlayout,this);
      formLayout=(LinearLayout) findViewById(R.id.passwordFormConfirmLayout);
      scrollView=(ScrollView) findViewById(R.id.passwordFormConfirmScrollView);
      innerLayout=(LinearLayout) findViewById(R.id.passwordFormInnerLayout);
    } else {
      inflate(context,R.layout.passwordformchecklayout,this);
      formLayout=(LinearLayout) findViewById(R.id.passwordFormCheckLayout);
    }

    button = (Button) findViewById(R.id.button);

    divider=findViewById(R.id.divider);

    showHeaderText=(TextView) findViewById(R.id.showHeaderText);

    showHeaderText.setText("Password form");

    // In portrait the divider is removed outright, so it only appears in landscape.
    if (getResources().getConfiguration().orientation== Configuration.ORIENTATION_LANDSCAPE) {
        setLandscapeMode();
    } else {
      formLayout.removeView(divider);
    }

    // Kept so that a successful "Check" can put back the screen marker that was in force before
    // the form replaced it.
    final int previousLastUsedScreen=parent.lastUsedScreen;
    parent.lastUsedScreen=25;

    passwordHeader=(TextView) findViewById(R.id.passwordHeader);
    passwordEntry=(EditText) findViewById(R.id.passwordEntry);

    passwordEntry.requestFocus();

    InputMethodManager imm = (InputMethodManager) parent.getSystemService(Context.INPUT_METHOD_SERVICE);
    // Forces the keyboard up for the focused entry; resize mode is added only for "Confirm", whose
    // longer form sits in a scroll view.
    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);

    parent.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
        | (action.equals("Confirm") ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE : 0));

    if (action.equals("Confirm")) {
      passwordHeader2=(TextView) findViewById(R.id.passwordHeader2);
      passwordEntryAgain = (EditText) findViewById(R.id.passwordEntryAgain);

      // The password views start detached and the switch re-adds them at indices 1 to 4, after
      // whatever occupies index 0 of innerLayout.
      innerLayout.removeView(passwordHeader);
      innerLayout.removeView(passwordEntry);
      innerLayout.removeView(passwordHeader2);
      innerLayout.removeView(passwordEntryAgain);

      changePasswordSwitch =(Switch)findViewById(R.id.changePassword);
      changePasswordSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
            if (isChecked){
              changePasswordNow=true;
              innerLayout.addView(passwordHeader, 1);
              innerLayout.addView(passwordEntry, 2);
              innerLayout.addView(passwordHeader2, 3);
              innerLayout.addView(passwordEntryAgain, 4);
            } else {
              changePasswordNow=false;
              innerLayout.removeView(passwordHeader);
              innerLayout.removeView(passwordEntry);
              innerLayout.removeView(passwordHeader2);
              innerLayout.removeView(passwordEntryAgain);
            }
        }
      });

      checkPasswordText=(TextView) findViewById(R.id.checkPasswordText);

      checkPasswordRadioGroup=(RadioGroup)findViewById(R.id.checkPasswordRadioGroup);
      // The radio group opens showing the parent's current setting; changing it writes straight
      // back to the parent.
      if (parent.passwordWhenBackground){
        checkPasswordRadioGroup.check(R.id.wheneverInFocus);
      } else {
        checkPasswordRadioGroup.check(R.id.atStartOnly);
      }
      checkPasswordRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
        public void onCheckedChanged(RadioGroup group, int checkedId){
          if (checkedId==R.id.wheneverInFocus) parent.passwordWhenBackground=true;
          if (checkedId==R.id.atStartOnly) parent.passwordWhenBackground=false;
        }
      });

      // These switches are built in code only on API 23 and above. The fingerprint and biometric
      // switches exclude each other: checking one clears the other flag and unchecks the other
      // switch, whose own listener then runs with false.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
        fingerprintCheckSwitch=new Switch(parent);
        innerLayout.addView(fingerprintCheckSwitch);
        fingerprintCheckSwitch.setChecked(parent.useFingerprintCheck);
        fingerprintCheckSwitch.setText("Use fingerprint check (where available)");
        fingerprintCheckSwitch.setPadding(0,0,0,50);

        fingerprintCheckSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
            if (isChecked){
              parent.useFingerprintCheck=true;
              parent.useBiometricCheck=false;
              biometricCheckSwitch.setChecked(false);
            } else {
              parent.useFingerprintCheck=false;
            }
          }
        });
      }

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
        biometricCheckSwitch=new Switch(parent);
        innerLayout.addView(biometricCheckSwitch);
        biometricCheckSwitch.setChecked(parent.useBiometricCheck);
        biometricCheckSwitch.setText("Use biometric check (where available)");
        biometricCheckSwitch.setPadding(0,0,0,50);

        biometricCheckSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
            if (isChecked){
              parent.useBiometricCheck=true;
              parent.useFingerprintCheck=false;
              fingerprintCheckSwitch.setChecked(false);
            } else {
              parent.useBiometricCheck=false;
            }
          }
        });
      }
    }

    numberOfAttempts=0;

    // The label equals the action, and the click handler tests the label, so the action string
    // alone picks the behaviour. A label matching none of the three branches only hides the
    // keyboard.
    button.setText(action);

    button.setOnClickListener(new View.OnClickListener (){

      public void onClick(View v){

        InputMethodManager imm = (InputMethodManager) parent.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(),0);

        // Three wrong entries end the app. The first wrong entry gives a count of 1 and shows "2
        // attempts remaining", the second shows 1, and the third calls finishAndQuit.
        if (button.getText().toString().equals("Check")){
          password=passwordEntry.getText().toString();
          if (password.equals(parent.password)){
            parent.lastUsedScreen=previousLastUsedScreen;
            parent.passwordIsCorrect();
          } else {
            numberOfAttempts+=1;
            if (numberOfAttempts<3){
              Toast.makeText(parent,"Incorrect password\n\n"+(3-numberOfAttempts)+" attempts remaining",Toast.LENGTH_LONG).show();
            } else {
              parent.finishAndQuit();
            }
          }
        }
        // On success the whole content is replaced by a fresh "Confirm" form, and this form's
        // attempt count goes with it.
        if (button.getText().toString().equals("Verify")){
          password=passwordEntry.getText().toString();
          if (password.equals(parent.password)){
            parent.setContentView(new PasswordForm(parent,"Confirm"));
          } else {
            numberOfAttempts+=1;
            if (numberOfAttempts<3){
              Toast.makeText(parent,"Incorrect password\n\n"+(3-numberOfAttempts)+" attempts remaining",Toast.LENGTH_LONG).show();
            } else {
              parent.finishAndQuit();
            }
          }
        }
        if (button.getText().toString().equals("Confirm")){
          // If the switch is off, the code goes straight to saving, and only the radio and switch
          // settings change.
          if (changePasswordNow){
            String pw1=passwordEntry.getText().toString();
            String pw2=passwordEntryAgain.getText().toString();
            if(pw1.equals(pw2)){
              parent.password=pw1;
              // Two matching empty entries clear the password and turn passwordMode off; any other
              // matching pair sets it and turns passwordMode on.
              if (pw1.equals("")){
                Toast.makeText(parent,"Password cleared",Toast.LENGTH_LONG).show();
                parent.passwordMode=false;
              } else {
                Toast.makeText(parent,"Password set",Toast.LENGTH_LONG).show();
                parent.passwordMode=true;
              }
            } else {
              Toast.makeText(parent,"Passwords do not match",Toast.LENGTH_LONG).show();
              // On a mismatch the method returns before saving, so the form stays up for another
              // try.
              return;
            }
          }
          //save preferences and exit
          PreferenceStore p=new PreferenceStore(parent,true);
          // Preferences are saved on every "Confirm". In sync mode their byte form is also passed
          // to saveSyncRecord with 9, before the store is closed and the main view shown.
          p.savePreferences();
          if (parent.syncMode) {
            parent.sync.saveSyncRecord(p.toByteArray(),9);
          }
          p.closePreferenceStore();
          parent.setContentView(parent.av);
        }
      }
    });
  }

    /**
     * Landscape drops the header and puts the button first with the divider under it; nothing
     * changes in desktop mode. Removing a view that is not attached does nothing, so the divider
     * dropped in portrait is simply added back here.
     */
    public void setLandscapeMode(){
        if (parent.useDesktopMode) return;
    formLayout.removeView(showHeaderText);
      
    formLayout.removeView(divider);
    formLayout.removeView(button);
      
    formLayout.addView(button,0);
    formLayout.addView(divider,1);
  }

    /**
     * Puts the header back on top and the button last, leaving the divider out; unlike landscape,
     * this runs even in desktop mode.
     */
    public void setPortraitMode(){
    formLayout.removeView(divider);
    formLayout.removeView(button);
    formLayout.removeView(showHeaderText);
      
    formLayout.addView(showHeaderText,0);
    formLayout.addView(button);
  }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Orientations other than landscape and portrait leave the layout as it is.
        if (newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE){
            setLandscapeMode();
        } else if (newConfig.orientation==Configuration.ORIENTATION_PORTRAIT) {
            setPortraitMode();
        }
    }
}
