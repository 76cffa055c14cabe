/*
 * Builds the settings screen and keeps it tied live to the fields of the JabpLite activity that
 * hosts it. The constructor inflates the layout and sets each radio group and spinner from the
 * activity's current values. It then attaches a listener that writes every later change straight
 * back into those same fields, so the activity holds the edited state while the form is open. OK
 * persists that state through a PreferenceStore, re-sorts every account's transactions if the sort
 * order changed, refreshes the open views and returns to the account view. Cancel reloads the
 * stored preferences instead, and the two orientation methods move the button bar between the top
 * and the bottom of the form.
 */
package org.telbenor.jabplite4;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * A LinearLayout that fills itself from the inflated preference layout; it is shown by passing it
 * to the activity's setContentView and leaves by hiding itself and swapping the account view back
 * in.
 */
public class PreferenceForm extends LinearLayout {

	/**
	 * The hosting activity: the source of every initial value, the target of every listener write,
	 * and the object whose content view this form replaces.
	 */
	JabpLite parent;
	
		/**
		 * Container whose child order the orientation methods rearrange; buttonLayout and divider
		 * must be direct children of it for removeView and addView to move them.
		 */
		LinearLayout formLayout;
		LinearLayout buttonLayout;
		View divider;
		
		Button cancelButton;
		Button okButton;
		
		/**
		 * Value of parent.normalSortOrder when the form was opened; OK compares against it to
		 * decide whether the per-account transaction order must be rebuilt.
		 */
		boolean previousSortOrder;
		
		/**
		 * Kept as a field because its text is read only when OK is pressed, not through a listener
		 * like the other controls.
		 */
		EditText matchDescription;
		
		Button customColoursButton;
		
		/**
		 * The context must be the JabpLite activity, because it is cast to that type and used as
		 * parent throughout; any other context fails the cast at once.
		 */
		public PreferenceForm(Context context) {
			super(context);

			parent = (JabpLite)context;
  			
		    LayoutInflater inflater = (LayoutInflater) parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    inflater.inflate(R.layout.preferenceformlayout, this);
		       		       			
			// These three lookups must come before the landscape check below, since
			// setLandscapeMode removes and re-adds exactly these views.
			formLayout = (LinearLayout)this.findViewById(R.id.preferenceFormLayout);
			buttonLayout = (LinearLayout)this.findViewById(R.id.preferenceFormButtonLayout);				
			divider = this.findViewById(R.id.divider);
			
	        // Only landscape is handled at build time; in portrait the inflated order, with
	        // buttons after the divider, is already the portrait arrangement.
	        if (getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE) {
	            setLandscapeMode();
	        }
	        
			parent.lastUsedScreen = 26;
			// ADJUST_RESIZE makes the window shrink when the soft keyboard opens, so the lower
			// part of this long form, including the match description field, can still be scrolled
			// into view.
			parent.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			
			TextView tv = null;
			tv = (TextView)this.findViewById(R.id.showHeaderText);
			tv.setText("Preferences");  
			
			// Captured before any listener is attached, so it is the order in effect on entry even
			// if the user flips the sort radio several times.
			previousSortOrder = parent.normalSortOrder;
  				    
			RadioGroup sabGroup = (RadioGroup)this.findViewById(R.id.showActionBarRadioGroup);
			if (parent.showActionBar) {
				sabGroup.check(R.id.showActionBarYes);
			}
			else {
				sabGroup.check(R.id.showActionBarNo);
			}
			// Only the flag changes here; the action bar itself is shown or hidden when OK is
			// pressed.
			sabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup arg0, int arg1) {
					if (arg1==R.id.showActionBarYes) parent.showActionBar=true;
					if (arg1==R.id.showActionBarNo) parent.showActionBar=false;					
				}				
			}
			);
			
			// Three radio buttons map onto two booleans: canvas menus win when both flags are set,
			// alert menus are shown only when canvas is off, and both off selects the plain
			// option.
			RadioGroup showMenusAsCanvasGroup = (RadioGroup)this.findViewById(R.id.useCanvasMenusRadioGroup);
			if (parent.useCanvasMenu) {
				showMenusAsCanvasGroup.check(R.id.useCanvasMenusYes);
			}
			else {
				if (parent.useAlertMenu) {
					showMenusAsCanvasGroup.check(R.id.useAlertMenusYes);
				} 
				else {
					showMenusAsCanvasGroup.check(R.id.useCanvasMenusNo);
				}
			}
			// Each choice writes both flags, so at most one of useCanvasMenu and useAlertMenu is
			// true after any change made here.
			showMenusAsCanvasGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup arg0, int arg1) {
					if (arg1==R.id.useCanvasMenusYes) {
						parent.useCanvasMenu=true;
						parent.useAlertMenu=false;
					}
					if (arg1==R.id.useCanvasMenusNo) {
						parent.useCanvasMenu=false;
						parent.useAlertMenu=false;
					}
					if (arg1==R.id.useAlertMenusYes) {
						parent.useCanvasMenu=false;
						parent.useAlertMenu=true;
					}
				}				
			}
			);
			
			// Order matters: entries 0 to 5 line up with getColor(0) to getColor(5), and index 6,
			// Custom, has no fixed colour.
			List<String> colours = new ArrayList<String>();
			colours.add("Green");
			colours.add("Blue");
			colours.add("Light red");
			colours.add("White");
			colours.add("Black");
			colours.add("Dark red");
			colours.add("Custom");
			
			// This one adapter is shared by the heading, cursor and background spinners; the later
			// spinners get their own adapters over the same list.
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,R.layout.simple_dropdown_item_1line_18sp,colours);
	        Spinner headingSpinner = (Spinner) findViewById(R.id.headingColourSpinner);
	        headingSpinner.setAdapter(adapter);
	        // Custom is selected first as the fallback, so a stored colour that equals none of the
	        // six fixed ones leaves the spinner on Custom.
	        headingSpinner.setSelection(6);
	        
	        // Checks the six fixed colours against the stored heading colour; for example, if
	        // colorHeading equals getColor(3), selection moves to White and the listener writes
	        // that same value back.
	        for (int x=0;x<6;x++) {
	        	if (parent.colorHeading==getColor(x)) {
	        		headingSpinner.setSelection(x);
	        	}
	        }
	        
	        headingSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					// Choosing Custom (index 6) writes nothing, so the stored colour stays as it
					// is, including one set earlier through the custom colours form.
					if (arg2<6) parent.colorHeading = getColor(arg2);
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
					
				}
	        	
	        }
	        );
	        
			// Same pattern as the heading spinner: default to Custom, then move to whichever fixed
			// colour matches parent.colorCursor.
			Spinner cursorSpinner = (Spinner) findViewById(R.id.cursorColourSpinner);
	        cursorSpinner.setAdapter(adapter);
	        cursorSpinner.setSelection(6);
	        
	        for (int x=0;x<6;x++) {
	        	if (parent.colorCursor==getColor(x)) {
	        		cursorSpinner.setSelection(x);
	        	}
	        }
	        
	        cursorSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					if (arg2<6) parent.colorCursor = getColor(arg2);					
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
					
				}
	        	
	        }
	        );
	        
			// Same fallback-then-match scheme applied to parent.colorBackground.
			Spinner backgroundSpinner = (Spinner) findViewById(R.id.backgroundColourSpinner);
	        backgroundSpinner.setAdapter(adapter);
	        backgroundSpinner.setSelection(6);
	        
	        for (int x=0;x<6;x++) {
	        	if (parent.colorBackground==getColor(x)) {
	        		backgroundSpinner.setSelection(x);
	        	}
	        }
	        
	        backgroundSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					if (arg2<6) parent.colorBackground = getColor(arg2);					
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
					
				}
	        	
	        }
	        );
	        
			// The font colour spinner gets its own adapter, built over the same colour list.
			Spinner fontColourSpinner = (Spinner) findViewById(R.id.fontColourSpinner);
	        adapter = new ArrayAdapter<String>(context,R.layout.simple_dropdown_item_1line_18sp,colours);
	        fontColourSpinner.setAdapter(adapter);
	        fontColourSpinner.setSelection(6);
	        
	        for (int x=0;x<6;x++) {
	        	if (parent.colorFont==getColor(x)) {
	        		fontColourSpinner.setSelection(x);
	        	}
	        }
	        
	        fontColourSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					if (arg2<6) parent.colorFont = getColor(arg2);					
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
					
				}
	        	
	        }
	        );
		
			Spinner messageSpinner = (Spinner) findViewById(R.id.messageColourSpinner);
			// The adapter is built with parent rather than context; both refer to the same object,
			// since parent is context cast to JabpLite.
			adapter = new ArrayAdapter<String>(parent,R.layout.simple_dropdown_item_1line_18sp,colours);
			messageSpinner.setAdapter(adapter);
			messageSpinner.setSelection(6);

			for (int x=0;x<6;x++) {
				if (parent.colorMessage==getColor(x)) {
					messageSpinner.setSelection(x);
				}
			}

			messageSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> adapterView,
						View arg1, int arg2, long arg3) {
					if (arg2<6) parent.colorMessage = getColor(arg2);					
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {

				}

			}
					);

			// Negative amounts follow the same scheme; a Custom selection keeps the current
			// colorNegative.
			Spinner negSpinner = (Spinner) findViewById(R.id.negativeColourSpinner);
			adapter = new ArrayAdapter<String>(parent,R.layout.simple_dropdown_item_1line_18sp,colours);
			negSpinner.setAdapter(adapter);
			negSpinner.setSelection(6);

			for (int x=0;x<6;x++) {
				if (parent.colorNegative==getColor(x)) {
					negSpinner.setSelection(x);
				}
			}

			negSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> adapterView,
						View arg1, int arg2, long arg3) {
					if (arg2<6) parent.colorNegative = getColor(arg2);					
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {

				}

			}
					);

			// Offers sizes 6 through 40: the 35 entries are x+6 for x from 0 to 34, so an entry's
			// index is always the size minus 6.
			Spinner fontSpinner = (Spinner)findViewById(R.id.fontSizeSpinner);
			List<String> sizeValues = new ArrayList<String>();
	        
			for (int x=0;x<35;x++) {
				sizeValues.add(""+(x+6));
			}

			ArrayAdapter<String> sizeAdapter = new ArrayAdapter<String>(context,R.layout.simple_dropdown_item_1line_18sp,sizeValues);
	        fontSpinner.setAdapter(sizeAdapter);
	        // For example, fontSize 12 selects index 6, the entry "12"; a stored size outside
	        // 6..40 has no matching entry.
	        fontSpinner.setSelection(parent.fontSize-6);
	        
	        fontSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> adapterView,
						View arg1, int arg2, long arg3) {
					// The reverse mapping, index plus 6, followed by an immediate recalculation of
					// the global font height so that it follows the new size.
					parent.fontSize = arg2+6;	
					parent.setGlobalFontHeight();
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
					
				}
	        	
	        }
	        );
	        
			// Line spacing values run 0 to 34, and each entry's index equals its value, so the
			// stored number is used directly as the selection.
			Spinner lineSpinner = (Spinner)findViewById(R.id.lineSpacingSpinner);
			List<String> lineSpaces = new ArrayList<String>();
		        
			for (int x=0;x<35;x++) {
				lineSpaces.add(""+(x));
			}
	
			ArrayAdapter<String> lineAdapter = new ArrayAdapter<String>(context,R.layout.simple_dropdown_item_1line_18sp,lineSpaces);
			lineSpinner.setAdapter(lineAdapter);
			lineSpinner.setSelection(parent.lineSpacing);
			
			lineSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
	
					@Override
					public void onItemSelected(AdapterView<?> adapterView,
							View arg1, int arg2, long arg3) {
						parent.lineSpacing = arg2;						
					}
	
					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
						
					}
		        	
		       }
		    );
			
			// Width adjustment offers 0 to 19 with index equal to value, the same one-to-one
			// mapping as line spacing.
			Spinner widthSpinner = (Spinner)findViewById(R.id.widthAdjustmentSpinner);
			List<String> widthFactors = new ArrayList<String>();
		        
			for (int x=0;x<20;x++) {
				widthFactors.add(""+(x));
			}
	
			ArrayAdapter<String> widthAdapter = new ArrayAdapter<String>(context,R.layout.simple_dropdown_item_1line_18sp,widthFactors);
			widthSpinner.setAdapter(widthAdapter);
			widthSpinner.setSelection(parent.widthAdjustment);
			
			widthSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
	
					@Override
					public void onItemSelected(AdapterView<?> adapterView,
							View arg1, int arg2, long arg3) {
						parent.widthAdjustment = arg2;						
					}
	
					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
						
					}
		        	
		       }
		    );

	        RadioGroup ltIcons = (RadioGroup)this.findViewById(R.id.longTapDelayRadioGroup);
	        
	        // The boolean chooses the radio button, while the delay in milliseconds is changed
	        // only by the listener below.
	        if (parent.longTapEqualsOneSecond) {
	        	ltIcons.check(R.id.longTapOneSecond);
	        }
	        else {
	        	ltIcons.check(R.id.longTapHalfSecond);
	        }
	        
	        ltIcons.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup arg0, int arg1) {
					// Both the flag and the delay are written together, 1000 ms for one second and
					// 500 ms for half a second, so they stay consistent after a change.
					if (arg1==R.id.longTapOneSecond) {
						parent.longTapEqualsOneSecond=true;
						parent.longTapDelay=1000;
					}
					if (arg1==R.id.longTapHalfSecond) {
						parent.longTapEqualsOneSecond=false;
						parent.longTapDelay=500;
					}
				}
				
				}); 

	        RadioGroup nIcons = (RadioGroup)this.findViewById(R.id.numericEntryRadioGroup);
	        
	        // Three of the four flag combinations map to a button; numericEntry and
	        // allowInputExpressions both true matches none, and the group then starts with nothing
	        // checked.
	        if (parent.numericEntry && parent.allowInputExpressions==false) {
	        	nIcons.check(R.id.numericEntryCents);
	        }
	        if (parent.numericEntry==false && parent.allowInputExpressions==false) {
	        	nIcons.check(R.id.numericEntryDecimals);
	        }
	        if (parent.numericEntry==false && parent.allowInputExpressions==true) {
	        	nIcons.check(R.id.numericEntryExpressions);
	        }
	        
	        // Every choice writes both flags, so from here on the both-true combination cannot
	        // arise.
	        nIcons.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup arg0, int arg1) {
					if (arg1==R.id.numericEntryCents) {
						parent.numericEntry=true;
						parent.allowInputExpressions=false;
					}
					if (arg1==R.id.numericEntryDecimals) {
						parent.numericEntry=false;
						parent.allowInputExpressions=false;
					}
					if (arg1==R.id.numericEntryExpressions) {
						parent.numericEntry=false;
						parent.allowInputExpressions=true;
					}
				}				
				}); 

			// Whether number entry uses the phone keypad is set straight from the boolean and
			// written back on change.
			RadioGroup pkIcons = (RadioGroup)this.findViewById(R.id.usePhoneKeypadRadioGroup);
			if (parent.usePhoneKeypadForNumbers) {
				pkIcons.check(R.id.phoneKeypadYes);
			}
			else {
				pkIcons.check(R.id.phoneKeypadNo);
			}

			pkIcons.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup arg0, int arg1) {
					if (arg1==R.id.phoneKeypadYes) {
						parent.usePhoneKeypadForNumbers=true;
					}
					if (arg1==R.id.phoneKeypadNo) {
						parent.usePhoneKeypadForNumbers=false;
					}
				}				
				}); 

			// European number format is a plain yes or no stored in isEuropeanNumberFormat.
			RadioGroup fIcons = (RadioGroup)this.findViewById(R.id.europeanNumberFormatRadioGroup);
			if (parent.isEuropeanNumberFormat) {
				fIcons.check(R.id.europeanNumberFormatYes);
			}
			else {
				fIcons.check(R.id.europeanNumberFormatNo);
			}

			fIcons.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup arg0, int arg1) {
					if (arg1==R.id.europeanNumberFormatYes) {
						parent.isEuropeanNumberFormat=true;
					}
					if (arg1==R.id.europeanNumberFormatNo) {
						parent.isEuropeanNumberFormat=false;
					}
				}				
				}); 
			
			// Thousands grouping is another yes or no flag, isGroupingUsed, changed the moment the
			// button changes.
			RadioGroup gIcons = (RadioGroup)this.findViewById(R.id.groupThousandsRadioGroup);
			if (parent.isGroupingUsed) {
				gIcons.check(R.id.groupThousandsYes);
			}
			else {
				gIcons.check(R.id.groupThousandsNo);
			}

			gIcons.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup arg0, int arg1) {
					if (arg1==R.id.groupThousandsYes) {
						parent.isGroupingUsed=true;
					}
					if (arg1==R.id.groupThousandsNo) {
						parent.isGroupingUsed=false;
					}
				}				
				}); 
			
        	// The four formats are stored as their index, 0 for dd/mm through 3 for mm/dd/yy, so
        	// this list's order must match whatever reads dateFormat.
        	Spinner dateSpinner = (Spinner)findViewById(R.id.dateFormatSpinner);
	        List<String> dateValues = new ArrayList<String>();
	        
	        dateValues.add("dd/mm");
	        dateValues.add("mm/dd");
	        dateValues.add("dd/mm/yy");
	        dateValues.add("mm/dd/yy");
	        
	        ArrayAdapter<String> dateAdapter = new ArrayAdapter<String>(context,R.layout.simple_dropdown_item_1line_18sp,dateValues);
	        dateSpinner.setAdapter(dateAdapter);
	        dateSpinner.setSelection(parent.dateFormat);
	        
	        dateSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					parent.dateFormat = arg2;					
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
					
				}
	        	
	        }
	        );
	        
			// Auto backup on exit and backup encryption, below, are independent yes or no flags
			// handled the same way.
			RadioGroup abIcons = (RadioGroup)this.findViewById(R.id.autoBackupOnExitRadioGroup);
			if (parent.autoBackupOnExit) {
				abIcons.check(R.id.autoBackupOnExitYes);
			}
			else {
				abIcons.check(R.id.autoBackupOnExitNo);
			}

			abIcons.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup arg0, int arg1) {
					if (arg1==R.id.autoBackupOnExitYes) {
						parent.autoBackupOnExit=true;
					}
					if (arg1==R.id.autoBackupOnExitNo) {
						parent.autoBackupOnExit=false;
					}
				}				
				}); 

			RadioGroup bIcons = (RadioGroup)this.findViewById(R.id.encryptBackupFileRadioGroup);
			if (parent.useBackupEncryption) {
				bIcons.check(R.id.encryptBackupFileYes);
			}
			else {
				bIcons.check(R.id.encryptBackupFileNo);
			}

			bIcons.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup arg0, int arg1) {
					if (arg1==R.id.encryptBackupFileYes) {
						parent.useBackupEncryption=true;
					}
					if (arg1==R.id.encryptBackupFileNo) {
						parent.useBackupEncryption=false;
					}
				}				
				}); 

			// Quick start and hiding amounts in quick start are separate flags; neither listener
			// checks the other.
			RadioGroup qsIcons = (RadioGroup)this.findViewById(R.id.useQuickStartRadioGroup);
			if (parent.quickStart) {
				qsIcons.check(R.id.useQuickStartYes);
			}
			else {
				qsIcons.check(R.id.useQuickStartNo);
			}

			qsIcons.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup arg0, int arg1) {
					if (arg1==R.id.useQuickStartYes) {
						parent.quickStart=true;
					}
					if (arg1==R.id.useQuickStartNo) {
						parent.quickStart=false;
					}
				}				
				}); 

			RadioGroup qsaIcons = (RadioGroup)this.findViewById(R.id.hideAmountsInQuickStartRadioGroup);
			if (parent.hideAmountsInQuickStart) {
				qsaIcons.check(R.id.hideAmountsInQuickStartYes);
			}
			else {
				qsaIcons.check(R.id.hideAmountsInQuickStartNo);
			}

			qsaIcons.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup arg0, int arg1) {
					if (arg1==R.id.hideAmountsInQuickStartYes) {
						parent.hideAmountsInQuickStart=true;
					}
					if (arg1==R.id.hideAmountsInQuickStartNo) {
						parent.hideAmountsInQuickStart=false;
					}
				}				
				}); 

			RadioGroup esIcons = (RadioGroup)this.findViewById(R.id.enableShortcutsRadioGroup);
			if (parent.enableShortcuts) {
				esIcons.check(R.id.enableShortcutsYes);
			}
			else {
				esIcons.check(R.id.enableShortcutsNo);
			}

			esIcons.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup arg0, int arg1) {
					if (arg1==R.id.enableShortcutsYes) {
						parent.enableShortcuts=true;
					}
					if (arg1==R.id.enableShortcutsNo) {
						parent.enableShortcuts=false;
					}
				}				
				}); 

			// The number is shown as text and parsed back only when OK is pressed, so typing here
			// does not change parent until then.
			matchDescription = (EditText)this.findViewById(R.id.matchDescription);
			matchDescription.setText(parent.matchDescriptionNumber+"");

			RadioGroup mdIcons = (RadioGroup)this.findViewById(R.id.matchDescriptionAnywhereRadioGroup);
			if (parent.matchDescriptionAnywhere) {
				mdIcons.check(R.id.matchAnywhereInText);
			}
			else {
				mdIcons.check(R.id.matchStartOfText);
			}

			mdIcons.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup arg0, int arg1) {
					if (arg1==R.id.matchAnywhereInText) {
						parent.matchDescriptionAnywhere=true;
					}
					if (arg1==R.id.matchStartOfText) {
						parent.matchDescriptionAnywhere=false;
					}
				}				
			}
			); 

			RadioGroup sIcons = (RadioGroup)this.findViewById(R.id.singleLineFieldsRadioGroup);
			if (parent.isUsingSingleLine) {
				sIcons.check(R.id.singleLineFields);
			}
			else {
				sIcons.check(R.id.multiLineFields);
			}

			sIcons.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup arg0, int arg1) {
					if (arg1==R.id.singleLineFields) {
						parent.isUsingSingleLine=true;
					}
					if (arg1==R.id.multiLineFields) {
						parent.isUsingSingleLine=false;
					}
				}				
			}
			); 
			
			// Index 0 is Auto and index n from 1 to 4 means n+1 columns; the index itself is what
			// gets stored.
			List<String> vnames = new ArrayList<String>();
			vnames.add("Auto");
			vnames.add("2 columns");
			vnames.add("3 columns");
			vnames.add("4 columns");
			vnames.add("5 columns");

			Spinner vs = (Spinner)this.findViewById(R.id.accountViewPortraitSpinner);
			vs.setAdapter(new ArrayAdapter<String>(context,R.layout.simple_dropdown_item_1line_18sp,vnames) );
			// The stored column setting is used directly as the index, so it must lie between 0
			// and 4.
			vs.setSelection(parent.accountColumnsPortrait);

			vs.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					// For example, picking "3 columns" stores 2; the clamp keeps the stored value
					// no higher than 4, the last index in the list.
					parent.accountColumnsPortrait = arg2;
					if (parent.accountColumnsPortrait>4) parent.accountColumnsPortrait = 4;
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {

				}

			}
					);

			// The same list drives the landscape column spinner, with the index stored unchanged.
			vs = (Spinner)this.findViewById(R.id.accountViewLandscapeSpinner);
			vs.setAdapter(new ArrayAdapter<String>(context,R.layout.simple_dropdown_item_1line_18sp,vnames) );
			vs.setSelection(parent.accountColumnsLandscape);

			vs.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					parent.accountColumnsLandscape = arg2;
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {

				}

			}
					);

			RadioGroup inactiveIcons = (RadioGroup)this.findViewById(R.id.showInactiveAccountsWithAsteriskRadioGroup);
			if (parent.showInactiveAccountsWithAsterisk) {
				inactiveIcons.check(R.id.showInactiveAccountsWithAsteriskYes);
			}
			else {
				inactiveIcons.check(R.id.showInactiveAccountsWithAsteriskNo);
			}

			inactiveIcons.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup arg0, int arg1) {
					if (arg1==R.id.showInactiveAccountsWithAsteriskYes) {
						parent.showInactiveAccountsWithAsterisk=true;
					}
					if (arg1==R.id.showInactiveAccountsWithAsteriskNo) {
						parent.showInactiveAccountsWithAsterisk=false;
					}
				}				
			});

			// True means most recent at top; OK compares this flag with previousSortOrder to
			// decide whether to re-sort.
			RadioGroup sortOrderIcons = (RadioGroup)this.findViewById(R.id.transactionSortOrderRadioGroup);
			if (parent.normalSortOrder) {
				sortOrderIcons.check(R.id.mostRecentAtTop);
			}
			else {
				sortOrderIcons.check(R.id.mostRecentAtBottom);
			}

			sortOrderIcons.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup arg0, int arg1) {
					if (arg1==R.id.mostRecentAtTop) {
						parent.normalSortOrder=true;
					}
					if (arg1==R.id.mostRecentAtBottom) {
						parent.normalSortOrder=false;
					}
				}				
			});

			// showBalanceType true selects the current balance and false selects today's balance.
			RadioGroup balanceIcons = (RadioGroup)this.findViewById(R.id.preferredBalanceRadioGroup);
			if (parent.showBalanceType) {
				balanceIcons.check(R.id.preferCurrent);
			}
			else {
				balanceIcons.check(R.id.preferToday);
			}

			balanceIcons.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup arg0, int arg1) {
					if (arg1==R.id.preferCurrent) {
						parent.showBalanceType=true;
					}
					if (arg1==R.id.preferToday) {
						parent.showBalanceType=false;
					}
				}				
			});

			// Chooses which column the transaction view shows: true for category, false for
			// reference.
			RadioGroup columnIcons = (RadioGroup)this.findViewById(R.id.preferredColumnInTransactionViewRadioGroup);
			if (parent.preferCategoryInTransactionView) {
				columnIcons.check(R.id.preferredColumnIsCategory);
			}
			else {
				columnIcons.check(R.id.preferredColumnIsReference);
			}

			columnIcons.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup arg0, int arg1) {
					if (arg1==R.id.preferredColumnIsCategory) {
						parent.preferCategoryInTransactionView=true;
					}
					if (arg1==R.id.preferredColumnIsReference) {
						parent.preferCategoryInTransactionView=false;
					}
				}				
			});

			RadioGroup standingOrderIcons = (RadioGroup)this.findViewById(R.id.askBeforeProcessingStandingOrdersRadioGroup);
			if (parent.askBeforeProcessingStandingOrders) {
				standingOrderIcons.check(R.id.askBeforeProcessingStandingOrdersTrue);
			}
			else {
				standingOrderIcons.check(R.id.askBeforeProcessingStandingOrdersFalse);
			}

			standingOrderIcons.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup arg0, int arg1) {
					if (arg1==R.id.askBeforeProcessingStandingOrdersTrue) {
						parent.askBeforeProcessingStandingOrders=true;
					}
					if (arg1==R.id.askBeforeProcessingStandingOrdersFalse) {
						parent.askBeforeProcessingStandingOrders=false;
					}
				}				
			});
			
	        // Only two states get a button: sync off, or sync and auto sync both on; syncMode true
	        // with autoSync false leaves the group unchecked.
	        RadioGroup syncModeGroup = (RadioGroup)this.findViewById(R.id.syncModeRadioGroup);
	        
	        if (parent.syncMode==false) {
	        	syncModeGroup.check(R.id.syncModeOff);
	        }
	        if (parent.syncMode==true && parent.autoSync==true) {
	        	syncModeGroup.check(R.id.syncModeOn);
	        }
	        syncModeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
	
				@Override
				public void onCheckedChanged(RadioGroup arg0, int arg1) {
					// Turning sync off acts at once, not when OK is pressed: both flags are
					// cleared, and any open sync store is closed, deleted and dropped from parent.
					if (arg1==R.id.syncModeOff) {
						parent.syncMode=parent.autoSync=false;
						if (parent.sync!=null) {
							parent.sync.closeSyncStore();
							parent.sync.deleteSyncStore();
							parent.sync=null;
						}
					}
					// Turning sync on sets both flags, closes any store already open and opens a
					// fresh SyncStore, so parent.sync is non-null from here on, which OK needs
					// when it saves a sync record.
					if (arg1==R.id.syncModeOn) {
						parent.syncMode=parent.autoSync=true;
						if (parent.sync!=null) parent.sync.closeSyncStore();
						parent.sync = new SyncStore(parent, false);
					}
				}				
				}); 

			RadioGroup dbIcons = (RadioGroup)this.findViewById(R.id.copyToDropboxRadioGroup);
			if (parent.copyToDropbox) {
				dbIcons.check(R.id.copyToDropboxYes);
			}
			else {
				dbIcons.check(R.id.copyToDropboxNo);
			}

			dbIcons.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup arg0, int arg1) {
					if (arg1==R.id.copyToDropboxYes) {
						parent.copyToDropbox=true;
					}
					if (arg1==R.id.copyToDropboxNo) {
						parent.copyToDropbox=false;
					}
				}				
				}); 
			
			// Upload of the sync file is gated on the platform level and on the two settings
			// above, checked in the listener at the moment the change is made.
			RadioGroup ujsIcons = (RadioGroup)this.findViewById(R.id.uploadJabpLiteSyncRadioGroup);
			if (parent.uploadJabpLiteSyncToDropbox) {
				ujsIcons.check(R.id.uploadJabpLiteSyncYes);
			}
			else {
				ujsIcons.check(R.id.uploadJabpLiteSyncNo);
			}

			ujsIcons.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup arg0, int arg1) {

					// This check runs before the button is even looked at, so below API level 26
					// any change is turned back to No with a message.
					if (Build.VERSION.SDK_INT<26) {
						Toast.makeText(parent, "Not available on this device", 2000).show();
						parent.uploadJabpLiteSyncToDropbox=false;
						// Calling check from inside the listener fires it again with the No id;
						// that second pass takes this same branch, and checking an already checked
						// button makes no further callback, so the recursion stops.
						ujsIcons.check(R.id.uploadJabpLiteSyncNo);
						return;						
					}

					// Sync mode and copy to Dropbox are read from parent as they stand now, so
					// both must already be switched on earlier in this form, or be on from before,
					// for Yes to stick.
					if (arg1==R.id.uploadJabpLiteSyncYes) {
						if (parent.syncMode==false) {
							Toast.makeText(parent, "Sync mode must be enabled", 2000).show();
							ujsIcons.check(R.id.uploadJabpLiteSyncNo);
							return;
						}
						if (parent.copyToDropbox==false) {
							Toast.makeText(parent, "Copy to Dropbox must be enabled", 2000).show();
							ujsIcons.check(R.id.uploadJabpLiteSyncNo);
							return;
						}
						// Yes turns on the flag and schedules the daily background job; choosing
						// No, below, cancels that job, so the flag and the schedule change
						// together.
						parent.uploadJabpLiteSyncToDropbox=true;
						BackgroundSyncWorker.scheduleDailyWork(parent);
					}
					if (arg1==R.id.uploadJabpLiteSyncNo) {
						parent.uploadJabpLiteSyncToDropbox=false;
						BackgroundSyncWorker.cancelDailyWork(parent);
					}
				}				
				});

			// The thirteen views gathered here make up the Android Pay and online bank sections,
			// which are either all removed or all wired up, depending on the platform release.
			TextView androidPayTitleTextView = (TextView)this.findViewById(R.id.androidPayTitle);
			TextView androidPayTextView = (TextView)this.findViewById(R.id.androidPayText);
			TextView androidPayWarningMessageTextView = (TextView)this.findViewById(R.id.androidPayWarningMessage);
			RadioGroup androidPayRadioGroup = (RadioGroup)this.findViewById(R.id.showMessageIfAPHelperNotRunning);
			TextView reconcileGooglePayTransactionsTextView = (TextView)this.findViewById(R.id.reconcileGooglePayTransactionsText);
			RadioGroup reconcileGooglePayTransactionsRadioGroup = (RadioGroup)this.findViewById(R.id.reconcileGooglePayTransactionsRadioGroup);
			TextView allowPendingTransactionsFromOtherDevicesTextView = (TextView)this.findViewById(R.id.allowPendingTransactionsText);
			RadioGroup allowPendingTransactionsFromOtherDevicesRadioGroup = (RadioGroup)this.findViewById(R.id.allowPendingTransactionsFromOtherDevicesRadioGroup);
			TextView onlineBanksTitleTextView = (TextView)this.findViewById(R.id.onlineBanksTitle);
			TextView useOnlineBanksTextView = (TextView)this.findViewById(R.id.useOnlineBanksText);
			RadioGroup useOnlineBanksRadioGroup = (RadioGroup)this.findViewById(R.id.useOnlineBanksRadioGroup);
			TextView reconcileOnlineBankTransactionsTextView = (TextView)this.findViewById(R.id.reconcileOnlineBankTransactionsText);
			RadioGroup reconcileOnlineBankTransactionsRadioGroup = (RadioGroup)this.findViewById(R.id.reconcileOnlineBankTransactionsRadioGroup);

			// An exact match on the release string "4.3"; each view is removed through its own
			// parent, because the views need not share one container.
			if (Build.VERSION.RELEASE.equals("4.3")) {
				// When these views are removed their listeners are never attached, so the matching
				// parent fields stay exactly as they were loaded.
				ViewGroup v = (ViewGroup)androidPayTitleTextView.getParent();
				v.removeView(androidPayTitleTextView);
				v = (ViewGroup)androidPayTextView.getParent();
				v.removeView(androidPayTextView);
				v = (ViewGroup)androidPayWarningMessageTextView.getParent();
				v.removeView(androidPayWarningMessageTextView);
				v = (ViewGroup)androidPayRadioGroup.getParent();
				v.removeView(androidPayRadioGroup);
				v = (ViewGroup)reconcileGooglePayTransactionsTextView.getParent();
				v.removeView(reconcileGooglePayTransactionsTextView);
				v = (ViewGroup)reconcileGooglePayTransactionsRadioGroup.getParent();
				v.removeView(reconcileGooglePayTransactionsRadioGroup);
				v = (ViewGroup)allowPendingTransactionsFromOtherDevicesTextView.getParent();
				v.removeView(allowPendingTransactionsFromOtherDevicesTextView);
				v = (ViewGroup)allowPendingTransactionsFromOtherDevicesRadioGroup.getParent();
				v.removeView(allowPendingTransactionsFromOtherDevicesRadioGroup);
				v = (ViewGroup)onlineBanksTitleTextView.getParent();
				v.removeView(onlineBanksTitleTextView);
				v = (ViewGroup)useOnlineBanksTextView.getParent();
				v.removeView(useOnlineBanksTextView);
				v = (ViewGroup)useOnlineBanksRadioGroup.getParent();
				v.removeView(useOnlineBanksRadioGroup);
				v = (ViewGroup)reconcileOnlineBankTransactionsTextView.getParent();
				v.removeView(reconcileOnlineBankTransactionsTextView);
				v = (ViewGroup)reconcileOnlineBankTransactionsRadioGroup.getParent();
				v.removeView(reconcileOnlineBankTransactionsRadioGroup);
			}
			else {

				// Tapping the explanatory text opens the system notification listener settings,
				// using an action string built in place rather than a named constant.
				androidPayTextView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) {
						Intent i = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
						parent.startActivity(i);
					}

				});

				// The remaining five groups follow the same load-then-listen scheme, each bound to
				// one boolean in parent.
				if (parent.showMessageIfAPHelperNotRunning) {
					androidPayRadioGroup.check(R.id.showServiceRunningMessageYes);
				} else {
					androidPayRadioGroup.check(R.id.showServiceRunningMessageNo);
				}

				androidPayRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup arg0, int arg1) {
						if (arg1 == R.id.showServiceRunningMessageYes) {
							parent.showMessageIfAPHelperNotRunning = true;
						}
						if (arg1 == R.id.showServiceRunningMessageNo) {
							parent.showMessageIfAPHelperNotRunning = false;
						}
					}
				});

				if (parent.reconcileGooglePayTransactions) {
					reconcileGooglePayTransactionsRadioGroup.check(R.id.reconcileGooglePayTransactionsYes);
				} else {
					reconcileGooglePayTransactionsRadioGroup.check(R.id.reconcileGooglePayTransactionsNo);
				}

				reconcileGooglePayTransactionsRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup arg0, int arg1) {
						if (arg1 == R.id.reconcileGooglePayTransactionsYes) {
							parent.reconcileGooglePayTransactions = true;
						}
						if (arg1 == R.id.reconcileGooglePayTransactionsNo) {
							parent.reconcileGooglePayTransactions = false;
						}
					}
				});

				if (parent.allowPendingTransactionsFromOtherDevices) {
					allowPendingTransactionsFromOtherDevicesRadioGroup.check(R.id.allowPendingYes);
				} else {
					allowPendingTransactionsFromOtherDevicesRadioGroup.check(R.id.allowPendingNo);
				}

				allowPendingTransactionsFromOtherDevicesRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup arg0, int arg1) {
						if (arg1 == R.id.allowPendingYes) {
							parent.allowPendingTransactionsFromOtherDevices = true;
						}
						if (arg1 == R.id.allowPendingNo) {
							parent.allowPendingTransactionsFromOtherDevices = false;
						}
					}
				});

				if (parent.useOnlineBanks) {
					useOnlineBanksRadioGroup.check(R.id.useOnlineBanksYes);
				} else {
					useOnlineBanksRadioGroup.check(R.id.useOnlineBanksNo);
				}

				useOnlineBanksRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup arg0, int arg1) {
						if (arg1 == R.id.useOnlineBanksYes) {
							parent.useOnlineBanks = true;
						}
						if (arg1 == R.id.useOnlineBanksNo) {
							parent.useOnlineBanks = false;
						}
					}
				});

				if (parent.reconcileOnlineBankTransactions) {
					reconcileOnlineBankTransactionsRadioGroup.check(R.id.reconcileOnlineBankTransactionsYes);
				} else {
					reconcileOnlineBankTransactionsRadioGroup.check(R.id.reconcileOnlineBankTransactionsNo);
				}

				reconcileOnlineBankTransactionsRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup arg0, int arg1) {
						if (arg1 == R.id.reconcileOnlineBankTransactionsYes) {
							parent.reconcileOnlineBankTransactions = true;
						}
						if (arg1 == R.id.reconcileOnlineBankTransactionsNo) {
							parent.reconcileOnlineBankTransactions = false;
						}
					}
				});
			}

			// Cancel never saves; every listener has already written into parent, and here a fresh
			// PreferenceStore is asked for getPreferences before it is closed.
			cancelButton = (Button)findViewById(R.id.cancelButton);
	        cancelButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// The keyboard is hidden first, while this view still has a window token to
					// pass.
					InputMethodManager imm = (InputMethodManager)parent.getSystemService(Service.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getWindowToken(),0);
  					PreferenceStore ps = new PreferenceStore(parent,true);
  					ps.getPreferences();
  					ps.closePreferenceStore();
  					Toast.makeText(parent,"Cancelled",1000).show();
  					// The form hides itself and the activity switches back to its account view.
  					setVisibility(View.GONE);
  					
  					// Side effects that already happened, such as sync store changes or a
  					// scheduled upload job, are not reversed by this path.
  					parent.setContentView(parent.av);				
				}	        	
	        }
	        );
			
	        // OK applies what the listeners stored, saves it, rebuilds the transaction order if
	        // needed and refreshes the open views.
	        okButton = (Button)findViewById(R.id.okButton);
	        okButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					InputMethodManager imm = (InputMethodManager)parent.getSystemService(Service.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getWindowToken(),0);
					
					// The action bar flag is acted on only here, which is why its radio listener
					// just stores the value.
					if (parent.showActionBar) {
  						parent.getSupportActionBar().show();
  					}
  					else {
  						parent.getSupportActionBar().hide();
  					}					
					
					// The match description text is turned into a number at this point, the only
					// place where this field reaches parent.
					parent.matchDescriptionNumber = Utilities.stringToNumber(matchDescription.getText().toString(),0,true,false);
					
  					PreferenceStore ps = new PreferenceStore(parent,true);
  					ps.savePreferences(); 
  					
  					// When sync mode is on this calls parent.sync directly, which relies on the
  					// sync listener having created the store.
  					if (parent.syncMode) {
  						parent.sync.saveSyncRecord(ps.toByteArray(),9);
   					}
  					ps.closePreferenceStore();

  					// A change of sort order first drops any open transaction view, closing its
  					// two stores, so that it is built again later over the re-sorted data.
  					if (previousSortOrder != parent.normalSortOrder) {
  						if (parent.tv!=null) {
  							parent.tv.ts.closeTransactionStore();
  							parent.tv.rs.closeRegularStore();
  							parent.tv = null;
  						}

  						// Loops over every account in the account view and rewrites that account's
  						// transaction table in place.
  						for (int x=0;x<parent.av.numItems;x++) {
							Account acc = null;
							acc = parent.av.as.getAccountFromIndex(x);
							
							// Each table maps Integer positions 0 to size-1 onto LongId entries;
							// the copy loop reads exactly those keys, so the keys must run without
							// gaps.
							Hashtable ht = (Hashtable)parent.transactionHt.get(acc.name);
							int len = ht.size();
							Vector sortVector = new Vector(len);						
							// Copies the entries into a Vector in position order, so they can be
							// sorted as one list.
							for (int trnum=0;trnum<len;trnum++) {
								LongId li = (LongId)ht.get(new Integer(trnum));
								sortVector.addElement(li);
							}
							
							// Sorts the whole range in the direction given by normalSortOrder; for
							// an account with no transactions the range passed is 0 to -1.
							Sort.sortLongId(sortVector, 0, len-1, parent.normalSortOrder);
							
							// Writes the sorted entries back under the same keys 0 to len-1, so
							// position n now holds the n-th entry in the new order.
							for (int trnum=0;trnum<len;trnum++) {
								ht.put(new Integer(trnum),sortVector.elementAt(trnum));
							}
							
							parent.transactionHt.put(acc.name,ht);
  						}
  						
  					}
  					
  					// Font and layout settings may have changed, so the font height is
  					// recalculated before each view that exists redoes its positions.
  					parent.setGlobalFontHeight();
  					parent.av.resetDisplay();
  					if (parent.cv!=null) parent.cv.setPositions();
  					if (parent.ccyv!=null) parent.ccyv.setPositions();
  					if (parent.tv!=null) parent.tv.setPositions();
  					if (parent.sov!=null) parent.sov.setPositions();
  					if (parent.iv!=null) parent.iv.setPositions();

  					
  					Toast.makeText(parent,"Preferences saved",2000).show();
  					
					setVisibility(View.GONE);
					parent.setContentView(parent.av);
  					    			
  					
				}
	        }
	        );
	        
	        customColoursButton = (Button)findViewById(R.id.customColoursButton);
	        customColoursButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					setVisibility(View.GONE);
					parent.setContentView(new CustomColoursForm(parent));
				}	        	
	        }
	        );

        	
		}

		/**
		 * Moves the buttons and divider to the top of the form and hides the action bar; in
		 * desktop mode the layout is left as it is.
		 */
		public void setLandscapeMode() {
			if (parent.useDesktopMode) return;
			
  			parent.getSupportActionBar().hide();
			// Both views are removed before being added again, because Android does not let a view
			// be added while it already has a parent.
			formLayout.removeView(divider);
			formLayout.removeView(buttonLayout);
			// After the re-adds, index 0 holds the buttons and index 1 the divider, putting them
			// above the form's other content.
			formLayout.addView(buttonLayout,0);
			formLayout.addView(divider,1);
			
		}
			
		/**
		 * Restores the action bar through the activity and puts the divider and then the buttons
		 * back at the end of the form.
		 */
		public void setPortraitMode() {
			parent.setActionBar();
			formLayout.removeView(buttonLayout);
			formLayout.removeView(divider);
			formLayout.addView(divider);
			formLayout.addView(buttonLayout);			
		}
		
	    /**
	     * Needed because the form rearranges itself on rotation; orientations other than landscape
	     * or portrait leave the layout alone.
	     */
	    @Override
	    public void onConfigurationChanged(Configuration newConfig) {
	        super.onConfigurationChanged(newConfig);
	        
	        if (newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE) {
	        	setLandscapeMode();
	        }
	        else {
	        	if (newConfig.orientation==Configuration.ORIENTATION_PORTRAIT) {
	        		setPortraitMode();
	        	}
	        }
	    }
	    
	    /**
	     * Maps an index from the colour list to an ARGB int, index x matching the x-th named
	     * colour; any index outside 0 to 5, Custom included, returns 0.
	     */
	    int getColor(int x) {
	    	if (x==0) return 0xff80ff80;
	    	if (x==1) return 0xff8080ff;
	    	if (x==2) return 0xffff8080;
	    	if (x==3) return 0xffffffff;
	    	if (x==4) return 0xff000000;
	    	if (x==5) return 0xffff0000;
	    	
	    	return 0;
	    }

}
