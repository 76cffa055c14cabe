/*
 * Menu screen that lists regulars by description in a spinner and hands the chosen one to a show
 * form or to RegularForm2 for new, edit or delete. Each handler gets its RegularStore the same
 * way. It borrows the store held by parent.tv when that is set and leaves it open; otherwise it
 * opens its own store and closes it after reading. The spinner position is used directly as the
 * store index, which holds because the list is filled in index order from 0.
 */
package org.telbenor.jabplite4;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class RegularForm extends LinearLayout
{
	JabpLite parent;
	Spinner regularSpinner;
	Button showButton;
	Button newButton;
	Button editButton;
	Button deleteButton;
	Button cancelButton;
	int selectedRegular = 0;
	List<String> regularList;
	
	public RegularForm(Context context)
	{
		super(context);
		// The context must be the JabpLite activity; the cast throws ClassCastException for any
		// other Context.
		parent = (JabpLite) context;
        
        // first set the layout
        inflate(context, R.layout.regularformlayout, this);
        
        // Orientation is checked once here for the starting screen; later rotations arrive through
        // onConfigurationChanged.
        if (this.getResources().getConfiguration().orientation ==  Configuration.ORIENTATION_LANDSCAPE) setLandscapeMode();
        parent.lastUsedScreen = 29;
        
		// ADJUST_RESIZE shrinks the window above the soft keyboard instead of letting the keyboard
		// cover it.
		parent.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		// make title header
		final TextView headertv = (TextView) findViewById(R.id.showHeaderText);
		headertv.setText("Regulars menu");
		
		regularSpinner = (Spinner) findViewById(R.id.regularSpinner);  
    	regularList = new ArrayList<String>();
		RegularStore rs;
		// parent.tv owns its store, so the store is closed below only when this constructor opened
		// it.
		if (parent.tv == null) rs = new RegularStore(parent, true);
		else rs = parent.tv.rs;
		int numRegulars = rs.getNumRegulars();
		if (numRegulars > 0)
		{
			for (int i=0; i<numRegulars; i++)
			{
				Regular r = rs.getRegularFromIndex(i);
				regularList.add(r.description);
			}
		}
    	
		ArrayAdapter<String> adapter;
		
		adapter = new ArrayAdapter<String> (context, R.layout.simple_dropdown_item_1line_18sp, regularList);
		regularSpinner.setAdapter(adapter);
		if (parent.tv == null) rs.closeRegularStore();
		
		regularSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> adapterView, View itemView, int position, long rowId) 
			{
				// Stays 0 until the user picks an item, so Show, Edit and Delete act on index 0 by
				// default.
				selectedRegular = position;
			}

			public void onNothingSelected(AdapterView<?> adapterView) 
			{
				
			}		
		});
	
		cancelButton = (Button) findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
				Toast.makeText(parent, "Cancelled", Toast.LENGTH_SHORT).show();
				setVisibility(GONE);
				// Returns to parent.tv when it exists, otherwise to parent.av.
				if (parent.tv == null) parent.setContentView(parent.av);
				else parent.setContentView(parent.tv);
			}
		});
		
		showButton = (Button) findViewById(R.id.showButton);
		showButton.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
				RegularStore rs;
				if (parent.tv == null) rs = new RegularStore(parent, true);
				else rs = parent.tv.rs;
				Regular reg = rs.getRegularFromIndex(selectedRegular);
				if (parent.tv == null) rs.closeRegularStore();
				setVisibility(GONE);
				parent.setContentView(new GenericShowForm(parent, reg, 8));
			}
		});
		
		newButton = (Button) findViewById(R.id.newButton);
		newButton.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
				setVisibility(GONE);
				parent.setContentView(new RegularForm2(parent, new Regular(), "New"));
			}
		});
		
		editButton = (Button) findViewById(R.id.editButton);
		editButton.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
		    	RegularStore rs;
		    	if (parent.tv == null) rs = new RegularStore(parent, true);
		    	else rs = parent.tv.rs;
		    	Regular r = rs.getRegularFromIndex(selectedRegular);
		    	
		    	if (parent.tv == null) rs.closeRegularStore();
			
				setVisibility(GONE);
				// Edit and Delete load the Regular the same way and differ only in the mode string
				// RegularForm2 receives.
				parent.setContentView(new RegularForm2(parent, r, "Edit"));
			}
		});
		
		deleteButton = (Button) findViewById(R.id.deleteButton);
		deleteButton.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
		    	RegularStore rs;
		    	if (parent.tv == null) rs = new RegularStore(parent, true);
		    	else rs = parent.tv.rs;
		    	Regular r = rs.getRegularFromIndex(selectedRegular);
		    	
		    	if (parent.tv == null) rs.closeRegularStore();
			
				setVisibility(GONE);
				parent.setContentView(new RegularForm2(parent, r, "Delete"));
			}
		});
	}
	
	public void setLandscapeMode()
	{
		// In desktop mode the action bar stays visible in landscape.
		if (parent.useDesktopMode) return;
		
		parent.getSupportActionBar().hide();
		
		return;
	}
	
	public void setPortraitMode() 
	{
		parent.setActionBar();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Only landscape and portrait change the action bar; any other orientation value leaves it
		// as it is.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) setLandscapeMode();
		else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) setPortraitMode();
	}
}
