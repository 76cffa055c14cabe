/*
 * Lets the user pick the directory used by the activity's ief form, under either primary external
 * storage or a removable card root. The constructor works out a starting path from ief.root plus
 * ief.directory, falls back to the app's own files folder and looks for a writable card root. It
 * then wires the radio group, the list and the buttons. Each move changes currentPath and then
 * calls displayFileList, which rebuilds the subdirectory rows below a leading "(Parent)" row.
 * Directory names are relative to ief.root and end in a slash. OK saves the choice to ief, and
 * Cancel returns to ief without saving.
 */
package org.telbenor.jabplite4;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class SetDirectoryForm extends LinearLayout {
	JabpLite parent;
	RadioGroup selectRootRadioGroup;
	ListView directoryListView;
	List<String> directoryList;
	Button cancelButton, traverseButton, okButton;
	/**
	 * Relative directory name used to pre-check its row and returned as the OK result.
	 */
	String selectedDirectory = "";
	/**
	 * Absolute path whose subdirectories are listed.
	 */
	String currentPath = "";
	/**
	 * Root of a removable card; it ends with a slash once the constructor has finished.
	 */
	String externalSdCardRoot = "";
	
	public SetDirectoryForm(Context context) {
		super(context);
		this.parent = (JabpLite) context;
		View.inflate(context, R.layout.setdirectoryformlayout, this);
        
        
        Configuration config = getResources().getConfiguration();
        
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) 
			setLandscapeMode();


        parent.lastUsedScreen = 32;
        
		cancelButton = findViewById(R.id.cancelButton);
		traverseButton = findViewById(R.id.traverseButton);
		// From Android 10 on, browsing is turned off by hiding the traverse button.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			traverseButton.setVisibility(View.INVISIBLE);
		
		okButton = findViewById(R.id.okButton);
		
		TextView headerText = findViewById(R.id.showHeaderText);
		headerText.setText("Choose directory");
		
		directoryListView = findViewById(R.id.directoryListView);

		
		currentPath = parent.ief.root + parent.ief.directory;
		File f = new File(currentPath);
		// When the saved location is gone, the root falls back to primary external storage, cut
		// back before any "Android/data" part, and the directory falls back to the app's files
		// folder.
		if (!f.exists()) {
			parent.ief.root = Environment.getExternalStorageDirectory().toString() + "/";
			int index = parent.ief.root.indexOf("Android/data");
			if (index >= 0)
				parent.ief.root = parent.ief.root.substring(0, index);
			if (!parent.ief.root.endsWith("/"))
				parent.ief.root += "/";
			parent.ief.directory = "Android/data/org.telbenor.jabplite4/files";
			currentPath = parent.ief.root + parent.ief.directory;
		}
		
		// With a directory set, the listing starts at its parent, so that directory appears as a
		// row.
		if (!parent.ief.directory.equals(""))
			goToParent();
		
		// Matched against the list rows so the current choice shows as checked.
		selectedDirectory = parent.ief.directory;
		
		displayFileList();
		
		
        // Card roots are tried in turn: "sdcard1/", then "storage/extSdCard/", then the last
        // app-specific external files directory, cut back before "Android/data".
        externalSdCardRoot = "sdcard1/";
		
        f = new File(externalSdCardRoot);
        if (!f.exists()  ||  !f.canWrite()) {
			externalSdCardRoot = "storage/extSdCard/";
	        f = new File(externalSdCardRoot);
        }
        
        if (!f.exists()  ||  !f.canWrite()) {
        	File[] allRoots = ContextCompat.getExternalFilesDirs(parent, null);
        	// More than one entry is needed because the first entry is primary storage; an entry
        	// can be null when its volume is unavailable.
        	if (allRoots != null  &&  allRoots.length > 1) {
        		if (allRoots[allRoots.length-1] != null) {
        			f = allRoots[allRoots.length-1];
        			externalSdCardRoot = f.toString();
        			int index = externalSdCardRoot.indexOf("Android/data");
        			if (index >= 0)
        				externalSdCardRoot = externalSdCardRoot.substring(0, index);
        		}
        	}
        }
		
		if (!externalSdCardRoot.endsWith("/"))
			externalSdCardRoot += "/";

        selectRootRadioGroup = findViewById(R.id.selectRootRadioGroup);
        
		// The root selector is shown only when a writable card root was found, and the checked
		// button reflects whether ief.root is primary storage.
		if (f.exists()  &&  f.canWrite()) {
	        if (parent.ief.root.equals(Environment.getExternalStorageDirectory().toString() + "/")) {
	        	selectRootRadioGroup.check(R.id.sdcard0);
	        	if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) 
	        		traverseButton.setVisibility(View.INVISIBLE);
	        } else {
	        	selectRootRadioGroup.check(R.id.sdcard1);
	    		traverseButton.setVisibility(View.INVISIBLE);
	        }
	        
	        selectRootRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// Below Android 10, choosing primary storage restarts browsing at its root;
					// from Android 10 on it lists the app's folder with files/ pre-checked.
					if (checkedId == R.id.sdcard0) {
						parent.ief.root = Environment.getExternalStorageDirectory().toString() + "/";
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
							selectedDirectory = "";
							currentPath = parent.ief.root;
							traverseButton.setVisibility(View.VISIBLE);
						}
						else {
	        				selectedDirectory = "Android/data/org.telbenor.jabplite4/files/";
	        				currentPath = parent.ief.root + "Android/data/org.telbenor.jabplite4/";
	        				traverseButton.setVisibility(View.INVISIBLE);
						}
					}
					
					// A card root always lists the app's folder, with files/ pre-checked and
					// browsing off.
					if (checkedId == R.id.sdcard1) {
						parent.ief.root = externalSdCardRoot;
						selectedDirectory = "Android/data/org.telbenor.jabplite4/files/";
						currentPath = externalSdCardRoot + "Android/data/org.telbenor.jabplite4/";
						traverseButton.setVisibility(View.INVISIBLE);
					}
						
					displayFileList();
				}});
		}
		else 
			selectRootRadioGroup.setVisibility(View.INVISIBLE);
		
			
		cancelButton.setOnClickListener(new OnClickListener() { 
		public void onClick(View view) { 
			Toast.makeText(parent, "Cancelled", Toast.LENGTH_SHORT).show();
			setVisibility(View.GONE);
			// Cancel does not change ief.directory; it calls ief.getRoot and restarts ief before
			// showing it.
			parent.ief.getRoot();
			parent.ief.start();
	        parent.setContentView(parent.ief);
		}});
 
		
		okButton.setOnClickListener(new OnClickListener() { 
		public void onClick(View view) { 
			// -1 means no row is checked, and row 0 is "(Parent)", which cannot be chosen.
			if (directoryListView.getCheckedItemPosition() < 0) {
				Toast.makeText(parent, "No directory selected", Toast.LENGTH_LONG).show();
				return;
			}
			if (directoryListView.getCheckedItemPosition() == 0) {
				Toast.makeText(parent, "Cannot select parent directory", Toast.LENGTH_LONG).show();
				return;
			}
			
			selectedDirectory = (String)directoryListView.getItemAtPosition(directoryListView.getCheckedItemPosition());
			
				// From Android 10 on, or on a card root, the picked row is overridden with the
				// app's files folder.
				if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
					selectedDirectory = "Android/data/org.telbenor.jabplite4/files/";

				if (!parent.ief.root.equals(Environment.getExternalStorageDirectory().toString() + "/"))
					selectedDirectory = "Android/data/org.telbenor.jabplite4/files/";

			// The directory is saved and sync files are created if needed before ief is restarted
			// and shown.
			parent.ief.directory = selectedDirectory;
			setVisibility(View.GONE);
			parent.ief.saveDirectory();
			parent.ief.createEmptySyncFilesIfNeeded();
			parent.ief.start();
	        parent.setContentView(parent.ief);
		}});
		
		
		traverseButton.setOnClickListener(new OnClickListener() { 
		public void onClick(View view) { 
			if (directoryListView.getCheckedItemPosition() < 0) {
				Toast.makeText(parent, "No directory selected", Toast.LENGTH_LONG).show();
				return;
			}
			
			selectedDirectory = (String)directoryListView.getItemAtPosition(directoryListView.getCheckedItemPosition());
			
			// The checked "(Parent)" row goes up one level; any other row descends into that
			// directory.
			if (selectedDirectory.equals("(Parent)"))
				goToParent();
			else
				currentPath = parent.ief.root + selectedDirectory;
			
			displayFileList();
		}});
		
	}
	
	
	
	void displayFileList() {
        // This warning appears on every rebuild in the fixed-directory cases.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q  ||  !parent.ief.root.equals(Environment.getExternalStorageDirectory().toString() + "/")) {
        	Toast.makeText(parent, "Directory cannot be changed\n\nThis directory will be erased if program is uninstalled", Toast.LENGTH_LONG).show();
        }
		
		Vector<String> directoryNames = new Vector<String>();
		File f = new File(currentPath);
		File[] files = f.listFiles();
		
		// listFiles gives null when the path cannot be listed; on null or an empty result the
		// previous rows stay in place.
		if (files == null) {
			Toast.makeText(parent, "Could not list directory", Toast.LENGTH_LONG).show();
			return;
		}
		if (files.length == 0) {
			Toast.makeText(parent, "No directories found", Toast.LENGTH_LONG).show();
			return;
		}

		
		// Only directories are kept, with the root prefix cut off and a slash added; e.g. root
		// "/storage/emulated/0/" and "/storage/emulated/0/Download" give "Download/".
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) 
				directoryNames.addElement(files[i].toString().substring(parent.ief.root.length()) + "/");
		}
	    int n = directoryNames.size();
	    Sort.sortStringIgnoreCase(directoryNames, 0, n - 1);
	    

	        // "(Parent)" always sits at row 0, so directory i is at row i + 1.
	        directoryList = new ArrayList<String>();
		    directoryList.add("(Parent)");
			for(int i = 0; i < n; i++)
				directoryList.add(directoryNames.elementAt(i));
		
	    

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(parent, android.R.layout.simple_list_item_activated_1, directoryList);
		directoryListView.setAdapter(adapter);
		directoryListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The list is sized to show every row at once.
        expandListViewHeight(directoryListView);


		// Checks the row equal to selectedDirectory, offset by one for the parent row.
		for (int i = 0; i < n; i++) {
			if (selectedDirectory.equals(directoryNames.elementAt(i)))
				directoryListView.setItemChecked(i + 1, true);
	    }
	}


	/**
	 * E.g. with currentPath "/root/a/b/", the trimmed copy is "/root/a/b", selectedDirectory
	 * becomes "b/" and currentPath becomes "/root/a/".
	 */
	void goToParent() {
		// The comparison is exact, so the climb stops only when currentPath equals the root string
		// character for character.
		if (currentPath.equals(parent.ief.root)) {
			Toast.makeText(parent, "Already at root directory", Toast.LENGTH_LONG).show();
			return;
		}
	
        String tempCurrentPath = currentPath.substring(0, currentPath.length() - 1);
        int lastNameStart = tempCurrentPath.lastIndexOf("/") + 1;
        selectedDirectory = currentPath.substring(lastNameStart);
        currentPath = tempCurrentPath.substring(0, lastNameStart);
	}

	
    /**
     * Sets the height to the list's unconstrained measured height times the row count, plus
     * dividers; e.g. 3 rows measuring 48 px with a 1 px divider give 48*3 + 1*2 = 146 px.
     */
    public static void expandListViewHeight(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        listView.measure(0, 0);
        params.height = (listView.getMeasuredHeight() * listAdapter.getCount()) + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }
	
	
	
	/**
	 * Landscape hides the action bar unless the activity is in desktop mode.
	 */
	public void setLandscapeMode(){
		if (parent.useDesktopMode)
			return;
		parent.getSupportActionBar().hide();
	}
	
	
	/**
	 * Portrait always restores the action bar here.
	 */
	public void setPortraitMode(){
		parent.setActionBar();
	}
	
	/**
	 * Reapplies the action bar rule whenever the orientation changes while this form is shown.
	 */
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        	setLandscapeMode();
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
        	setPortraitMode();
    }

}
