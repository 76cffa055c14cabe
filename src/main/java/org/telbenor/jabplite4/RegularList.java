/*
 * Shows the stored regular transactions as a tappable list and turns a tapped one into a prefilled
 * new transaction. The constructor opens a RegularStore and reads each description, in index
 * order, into the list adapter. A tap copies the chosen regular into a fresh Transaction dated
 * today on the last used account, then replaces the screen with a TransactionForm. From the quick
 * start form the action bar is hidden, the menu button is removed and amounts may be left blank;
 * otherwise the menu button opens the regular editing form.
 */
package org.telbenor.jabplite4;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class RegularList extends LinearLayout {
	/**
	 * The owning activity; the constructor casts the context to it, so this view works only inside
	 * that activity.
	 */
	JabpLite parent;
	/**
	 * Decides whether the action bar is shown, whether the menu button stays and whether amounts
	 * are copied.
	 */
	boolean fromQuickStartForm;
	ListView regularListView;
	List<String> regularList;
	RegularStore rs;
	/**
	 * Scratch reference shared by the loading loop and the item click handler.
	 */
	Regular r;
	Button menuButton;
	
	public RegularList(Context context, boolean quickStartFlag) {
		super(context);
		this.parent = (JabpLite) context;
		this.fromQuickStartForm = quickStartFlag;
		View.inflate(context, R.layout.regularlistlayout, this);
        
        if (fromQuickStartForm) 
        	parent.getSupportActionBar().hide();

        Configuration config = getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
        	setLandscapeMode();

        
        // Records this screen's number on the activity as the last one shown.
        parent.lastUsedScreen = 31;

        regularListView = (ListView) findViewById(R.id.regularListView);
        
		regularList = new ArrayList<String>();
		rs = new RegularStore(parent, true);

    	int numRegulars = rs.getNumRegulars();
      	// With no regulars the store is closed and the constructor returns before the adapter and
      	// listeners are set, so the list stays empty.
      	if(numRegulars == 0) {
      		Toast.makeText(parent, "No Regulars set up", Toast.LENGTH_LONG).show();
      		rs.closeRegularStore();
      		return;
      	}

      	// List row i matches index slot i in the store, which is what lets the click handler fetch
      	// a regular by its position.
      	for(int i = 0; i < numRegulars; i++) {
    		r = rs.getRegularFromIndex(i);
    		regularList.add(r.description);
      	}
      	
      	
      	// The button is taken out of its layout here, and the listener setup further down is
      	// skipped by the same flag.
      	if (fromQuickStartForm) {
      		menuButton = (Button) findViewById(R.id.menuButton);
      		((ViewManager)menuButton.getParent()).removeView(menuButton);
        }

        
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(parent, R.layout.simple_list_item_activated_1_18sp, regularList);
        regularListView.setAdapter(adapter);
		regularListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> adapterView, final View view, int position, long id) {
          	// The store is closed once the chosen regular has been read, because this screen is
          	// left right after.
          	r = rs.getRegularFromIndex(position);
        	rs.closeRegularStore();
			Transaction t = new Transaction();
	      	t.account = RegularList.this.parent.lastAccount;
	      	t.longDate = RegularList.this.parent.todayDate.getTime();
	      	t.description = r.description;
	      	// The amount is copied unless this is quick start with the activity's hide-amounts
	      	// setting on; otherwise it keeps the Transaction default.
	      	if (!fromQuickStartForm  ||  !RegularList.this.parent.hideAmountsInQuickStart)
	      		t.amount = r.amount;
	      	t.reference = r.reference;
	      	t.category = r.category;
	      	t.transferFlag = r.transferFlag;
	      	t.transferAccount = r.transferAccount;
	      	t.splitFlag = r.splitFlag;
	      	// Split regulars get a new SplitStore that receives each of the regular's splits in
	      	// order.
	      	if (t.splitFlag) {
	      		t.ss = new SplitStore();
		      	for(int i = 0; i < r.ss.size(); i++) {
		      		Split s = r.ss.getSplit(i);
		      		t.ss.addSplit(s);
		      	}
	      	}
			
			RegularList.this.parent.trf = new TransactionForm(RegularList.this.parent, t, fromQuickStartForm, "New");
			RegularList.this.parent.setContentView(RegularList.this.parent.trf);
      	}});

		menuButton = (Button) findViewById(R.id.menuButton);
        if (!fromQuickStartForm) 
		menuButton.setOnClickListener(new OnClickListener() {
		public void onClick(View view) {
			// Acts only while the button's label reads "Menu".
			if(menuButton.getText().equals("Menu")) {
			setVisibility(GONE);
			rs.closeRegularStore();
        	RegularForm rf = new RegularForm(RegularList.this.parent);
        	RegularList.this.parent.setContentView(rf);
			}
		}});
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
	 * Portrait restores the action bar, except from quick start, where it stays hidden.
	 */
	public void setPortraitMode(){
		if (!fromQuickStartForm)
			parent.setActionBar();
	}
	
	/**
	 * Reapplies the action bar rule whenever the orientation changes while this view is shown.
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
