/*
 * Draws a net-worth summary screen: a heading row, then one row per account category (or, when
 * toggled, one row per currency), then a totals footer. It uses colours, fonts and data stores
 * held by the JabpLite activity. onDraw sums every account balance and investment value again on
 * each paint, and the page methods write totalAmount before showFooter prints it. A tap opens a
 * menu, drawn on the canvas, shown as an alert dialog or started as an action mode depending on
 * the parent's flags, and every path ends in commandAction. A horizontal swipe of more than 250
 * pixels returns to the account view.
 */
package org.telbenor.jabplite4;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class NetWorthView extends View {

	/**
	 * Rebuilt by setPositions, so its text size follows parent.fontHeight after a resize.
	 */
	Paint paint;
	JabpLite parent;
	int height, width;
	int startMenuPos;
	int amountPosition;
	int nameWidth;
	int numberWidth;
	int fs;
	int fontWidth, fontHeight;
	int lineHeight;
	int menuWidth, menuHeight, menuWidthPos, menuHeightPos, numMenuItems, currentMenuPos;
	int numItemsPage;
	/**
	 * Written by showPage or showPageByCurrency and read by showFooter, so the page must be drawn
	 * before the footer.
	 */
	int totalAmount;
	int currentX, currentY;
	long timePointerOnScreen;
	/**
	 * X of the last ACTION_DOWN, compared at release to detect a swipe.
	 */
	int lastDragX;
	ActionMode mActionMode;
	
	/**
	 * When true, buildLine leaves a blank row above each entry.
	 */
	boolean skipLine = false;
	boolean showCanvasMenu;
	boolean showByCurrency;
	/**
	 * Item labels by position; the alert dialog's item index is also looked up here, so
	 * networthviewmenuarray entries map onto this list by position.
	 */
	Vector canvasMenu;

	public NetWorthView (Context c) {
		super(c);
		parent = (JabpLite)c;
		showCanvasMenu = false;
		showByCurrency = false;
		// Before layout getWidth and getHeight return 0, so onDraw's size check recomputes the
		// positions on the first real paint.
		height = this.getHeight() - parent.heightAdjustment;		
		width  = this.getWidth();

		setPositions();		
		setupCanvasMenu();
		
		currentX = 0;
		// Rows start just below the heading row.
		currentY = lineHeight;
	}

	@Override
	protected void onDraw(Canvas g) {
		parent.setActionBar();
		parent.lastUsedScreen = 9;
		
		//Adjust screen for resize
		if ((width != this.getWidth()) || (height != (this.getHeight() - parent.heightAdjustment))) {
			height = this.getHeight()-parent.heightAdjustment;			
			width = this.getWidth();
						
			setPositions();
		}
		
		// Header, page, then footer, so the footer sees this paint's total; the canvas menu comes
		// last so it lies on top.
		showHeader(g);

		if (showByCurrency)
			showPageByCurrency(g);
		else
			showPage(g);

		showFooter(g);
		
		if (parent.useCanvasMenu) {
			if (showCanvasMenu) {
				displayCanvasMenu(g); 
			}
		}
	}

	void showPage(Canvas g) {

		currentY = lineHeight;
		paint.setColor(parent.colorBackground);
		g.drawRect(0, lineHeight,width,height,paint);
		paint.setColor(parent.colorFont);

		AccountStore as = parent.av.as;
		// Totals for any account type outside the five fixed ones, keyed by type name; Hashtable
		// enumeration order is unspecified, so these rows can appear in any order.
		Hashtable<String, Integer> others = new Hashtable<String, Integer>();
		int tempAmount;
		int sumBanks = 0, sumCC = 0, sumCash = 0, sumAssets = 0, sumLiabilities = 0, sumInvestments = 0, sumOthers = 0;
		String type;
		int numAccounts = as.getNumAccounts();

		for (int i=0; i < numAccounts; i++) {
			Account a = as.getAccountFromIndex(i);
			type = a.type;

			if (type.equals("Bank")) {
				sumBanks += a.today;
			}
			else if (type.equals("Credit Card")) {
				sumCC += a.today;
			}
			else if (type.equals("Cash")) {
				sumCash += a.today;
			}
			else if (type.equals("Asset")) {
				sumAssets += a.today;
			}
			else if (type.equals("Liability")) {
				sumLiabilities += a.today;
			}
			else {
				if (others.containsKey(a.type)) {
					tempAmount = (others.get(a.type)).intValue();
				}
				else tempAmount = 0;
				tempAmount += a.today;
				others.put(a.type, new Integer(tempAmount));
				sumOthers += a.today;
			}
		}

		InvestmentStore is;
		// With no investment view open, a temporary store is opened here and closed below;
		// otherwise the view's own store is reused and left open.
		if (parent.iv == null) is = new InvestmentStore(parent, true);
		else is = parent.iv.is;
		int numInvestments = is.getNumInvestments();
		for (int i=0; i < numInvestments; i++) {
			Investment inv = is.getInvestmentFromIndex(i);
			sumInvestments += inv.calcValue(inv);
		}
		if (parent.iv == null) is.closeInvestmentStore();

		// Each category is added as stored, with no sign change.
		totalAmount = sumBanks + sumCC + sumCash + sumAssets + sumLiabilities + sumOthers + sumInvestments;

		// When at least 15 lines fit (for example 420 / 28 = 15), each row gets a blank line
		// before it; a smaller view draws the rows without.
		skipLine = (height / lineHeight) >= 15;
			
		// The five fixed rows are always drawn, even at zero; extra types follow, then
		// investments.
		buildLine(g, "Banks",       sumBanks);
		buildLine(g, "Credit Cards",sumCC);
		buildLine(g, "Cash",        sumCash);
		buildLine(g, "Assets", sumAssets);
		buildLine(g, "Liabilities", sumLiabilities);

		for (Enumeration otherEnum = others.keys(); otherEnum.hasMoreElements() ;) {
		     String otherType = (String)otherEnum.nextElement();
		     int otherAmount = (others.get(otherType)).intValue();
		     buildLine(g, otherType, otherAmount);
		}

		buildLine(g, "Investments", sumInvestments);
	}

	/**
	 * For each currency, sums the balances of accounts and the values of investments whose
	 * currency code matches it.
	 */
	void showPageByCurrency (Canvas g) {
		int accountTotal, accountAmount=0;
		currentY = lineHeight;

		paint.setColor(parent.colorBackground);
		g.drawRect(0, lineHeight,width,height,paint);
		paint.setColor(parent.colorFont);

		skipLine = (height / lineHeight) >= 15;
		totalAmount = 0;

		AccountStore as = parent.av.as;
		int numAccounts = as.getNumAccounts();

		InvestmentStore is;
		if (parent.iv == null) is = new InvestmentStore(parent, true);
		else is = parent.iv.is;
		int numInvestments = is.getNumInvestments();

		int sumInvestments;

		CurrencyStore ccys;
		if (parent.ccyv == null) ccys = new CurrencyStore(parent, true);
		else ccys = parent.ccyv.ccys;
		int numCurrencies = ccys.getNumCurrencies();

		// A currency row is drawn only when its sum is positive, but every sum, negative or zero,
		// still goes into totalAmount; for example sums of 500 and -200 draw one row and total
		// 300.
		for (int c=0; c < numCurrencies; c++) {
			Currency cc = ccys.getCurrencyFromIndex(c);
			accountTotal = 0;

			for (int a=0; a < numAccounts; a++) {
				Account ac = as.getAccountFromIndex(a);
				if (ac.currency.equals(cc.code)) {
					accountTotal += ac.today;
				}
			}

			sumInvestments = 0;
			for (int i=0; i < numInvestments; i++) {
				Investment inv = is.getInvestmentFromIndex(i);
				if (inv.currency.equals(cc.code)) {
					sumInvestments += inv.calcValue(inv);
				}
			}
			accountAmount = accountTotal + sumInvestments;

			String buildString = cc.code;

			if (!cc.code.equals(parent.homeCurrency)) {
				// For a non-home currency the label also carries the sum converted by
				// Utilities.homeToForeign at that currency's rate.
				buildString += "  (" +  Utilities.numberToString(Utilities.homeToForeign(accountAmount, cc.rate), false, parent.isEuropeanNumberFormat, parent.isGroupingUsed) + ")";
			}
			if (accountAmount > 0) {
				buildLine(g, buildString, accountAmount);
			}
			totalAmount += accountAmount;
		}
		// Closes only the stores opened by this method.
		if (parent.iv == null) is.closeInvestmentStore();
		if (parent.ccyv == null) ccys.closeCurrencyStore();
	}

	void showHeader(Canvas g){
		String lineString;
						    
		// Baseline sits inside the row: the row bottom less the spacing and the font descent, plus
		// the parent's adjustment.
		int ty = lineHeight - parent.lineSpacing - (int)paint.descent() + parent.fontAdjustment;

		paint.setColor(parent.colorHeading);
		g.drawRect(0, 0,width,lineHeight, paint);

		paint.setColor(parent.colorFont);
					    
		lineString = "Net Worth";			
		g.drawText(lineString, parent.widthAdjustment, ty, paint);

		lineString = "Amount";			
		// Right-aligns the text to the end of the amount column.
		g.drawText(lineString,amountPosition+numberWidth-(int)paint.measureText(lineString),ty, paint);
	}

	void showFooter(Canvas g){

		String lineString;
		int ty;

		// The footer takes the last row of the usable height.
		ty = height - parent.lineSpacing - (int)paint.descent() + parent.fontAdjustment;

		paint.setColor(parent.colorHeading);
		g.drawRect(0, height- lineHeight,width,height,paint);
		paint.setColor(parent.colorFont);

		lineString = "Totals";
		g.drawText(lineString,parent.widthAdjustment,ty,paint);
	    
		// The negative colour stays set after this; buildLine and showHeader set the font colour
		// again before drawing.
		if (totalAmount < 0) paint.setColor(parent.colorNegative);
		lineString = Utilities.numberToString(totalAmount,false ,parent.isEuropeanNumberFormat, parent.isGroupingUsed);
		g.drawText(lineString,amountPosition + numberWidth - (int)paint.measureText(lineString),ty, paint);
	}

	/**
	 * Each call advances currentY by one row, or by two when skipLine is set; with lineHeight 28
	 * and skipLine on, the first row drawn from currentY 28 lands at 56–84.
	 */
	void buildLine(Canvas g, String name, int amount){
		if (skipLine) currentY += lineHeight;
		int accountBaseline = currentY + lineHeight - parent.lineSpacing - (int)paint.descent() + parent.fontAdjustment;
		paint.setColor(parent.colorFont);
		g.drawText(name, parent.widthAdjustment, accountBaseline, paint);

		if (amount < 0) paint.setColor(parent.colorNegative);

		String stringAmount = Utilities.numberToString(amount,false, parent.isEuropeanNumberFormat, parent.isGroupingUsed);
		g.drawText(stringAmount,amountPosition + numberWidth  - (int)paint.measureText(stringAmount),accountBaseline, paint);

		currentY += lineHeight;
	}

	void setPositions(){
		fontHeight = parent.fontHeight;
		
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(parent.colorFont);
		paint.setTextSize(fontHeight);
		
		// Written back to the parent, so other screens use the same default spacing.
		if (parent.lineSpacing == 0) parent.lineSpacing = fontHeight / 5;
		// For example fontHeight 20 gives spacing 4 and lineHeight 28.
		lineHeight = fontHeight + (parent.lineSpacing * 2);  // top and bottom
		
		// Leaves out the header and footer rows.
		numItemsPage = (height / lineHeight) - 2;  		    // calc max page lines
		  
		if (parent.isGroupingUsed) {
			// A fixed sample sets the amount column width, so all amounts right-align to one edge.
			numberWidth = (int)paint.measureText("999,999.99");
		}
		else {
			numberWidth = (int)paint.measureText("999999.99");
		}
				
		// Name column gets the rest, less both side margins and a 10-pixel gap.
		nameWidth = width - numberWidth - (parent.widthAdjustment * 2) - 10;

		amountPosition = nameWidth + parent.widthAdjustment + 10; 		
	}
	
	protected void pointerPressed(int x, int y){
		lastDragX = x;
		
		timePointerOnScreen = System.currentTimeMillis();
		
		if (showCanvasMenu) {
			// Row under the finger, used only to highlight a menu item while the menu is shown.
			currentMenuPos = (y - menuHeightPos) / lineHeight;
			invalidate();
		}
	}
	
	protected void pointerReleased(int x, int y){

		// A release more than 250 pixels from the press counts as a swipe back to the account
		// view.
		if (Math.abs(lastDragX - x) > 250) {
			parent.setContentView(parent.av);
			return;
		}
		
		// Any release while the menu is shown closes it; only a release inside the menu box also
		// runs the row's command.
		if (showCanvasMenu) {
			showCanvasMenu = false;
			
			//check if command selected
				
			if ((x >= menuWidthPos) && ((x <= menuWidthPos + menuWidth))){
				if ((y >= menuHeightPos) && (y < menuHeightPos + menuHeight)){
					processMenuCommand(((y - menuHeightPos)/lineHeight) + startMenuPos);
					invalidate();
					return;
				}
			}

			invalidate();
			return;
		}		
		else {
			if (parent.useCanvasMenu) {
				showCanvasMenu = true;
				invalidate();
			}
			else if (parent.useAlertMenu) {
				showMenuDialog();
			}
			else {
				mActionMode = parent.startActionMode(mActionModeCallback);
			}
		}
	}
	
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int x = (int)event.getX();
        final int y = (int)event.getY();
        
        // Move events are consumed with no work; other actions return false and do not repaint.
        switch (event.getAction()) {	            
            case MotionEvent.ACTION_DOWN:
                pointerPressed(x,y);
                break;	                
            case MotionEvent.ACTION_MOVE:
                break;	                
            case MotionEvent.ACTION_UP:
                pointerReleased(x,y);
                break;
            default:
            	return false;
            }
        
        invalidate();
        return true;
	}

	void setupCanvasMenu() {
		startMenuPos = 0;
		canvasMenu = new Vector(3);
		canvasMenu.addElement("Home");
		canvasMenu.addElement("Toggle Display");
		canvasMenu.addElement("Exit");
	}
	
	void displayCanvasMenu(Canvas g) {
		numMenuItems = canvasMenu.size();
		// Sized to the widest label plus padding, and centred horizontally.
		menuWidth = (int)paint.measureText("Toggle Display") + 10;
		menuWidthPos = ((width - menuWidth) / 2);  			// temp calc
		if (menuWidthPos < 0 ) menuWidthPos = 0;
		
		// Centred between header and footer, never above the header; with height 420, lineHeight
		// 28 and 3 items this gives (420-56-84)/2 = 140.
		menuHeightPos = ((height - (2 * lineHeight) - (numMenuItems * lineHeight)) / 2);
		if (menuHeightPos < lineHeight) menuHeightPos = lineHeight;
		
		// Never taller than the area between header and footer.
		menuHeight = Math.min( height - (2 * lineHeight), numMenuItems * lineHeight);

		paint.setColor(parent.colorMessage);
		
		g.drawRect(menuWidthPos,menuHeightPos,menuWidthPos+menuWidth, menuHeightPos+menuHeight, paint);
		paint.setColor(parent.colorFont);
		
		// Draws at most one page of items, starting at startMenuPos.
		for (int i=0;(i < numItemsPage) && ((startMenuPos + i) <= (numMenuItems - 1)) ;i++) {

			int menuY = menuHeightPos + lineHeight + (i * lineHeight) - parent.lineSpacing - (int)paint.descent()  + parent.fontAdjustment;

			if (i == currentMenuPos) {
				paint.setColor(parent.colorCursor);
				g.drawRect(menuWidthPos,menuHeightPos + (i*lineHeight),menuWidthPos + menuWidth, menuHeightPos + lineHeight + (i*lineHeight), paint);
				paint.setColor(parent.colorFont);
			}
			g.drawText((String)canvasMenu.elementAt(startMenuPos + i),menuWidthPos + 3, menuY, paint);
		}	
	}

	/**
	 * The index is a position in canvasMenu.
	 */
	void processMenuCommand(int index) {
		invalidate();
		commandAction((String)canvasMenu.elementAt(index));
	}
	
	/**
	 * Commands are matched by label, and the action mode passes the item title, so titles must
	 * equal these strings; an unmatched label does nothing.
	 */
	public void commandAction(String item){
		
		if (item.equals("Exit")) {
			parent.finishAndQuit();
			return;
		}
		
		if (item.equals("Toggle Display")) {
			if (showByCurrency) {
				showByCurrency = false;
			}
			else showByCurrency = true;
			invalidate();
			return;
		}
	    
		if (item.equals("Home")) {		
			// With the canvas menu open, Home only closes it.
			if ((parent.useCanvasMenu) && (showCanvasMenu)) {
				showCanvasMenu = false;
				invalidate();
				return;
			}
			
			// The account view is created on first use.
			if (parent.av == null) {
				parent.av = new AccountView(parent);
			}
			parent.setContentView(parent.av);
			return;	
		}
	}

    public void showMenuDialog (){
  	  AlertDialog.Builder builder = new AlertDialog.Builder(parent);

  	  builder.setItems(R.array.networthviewmenuarray, new DialogInterface.OnClickListener() {
  	      public void onClick(DialogInterface dialog, int which) {
  	    	  processMenuCommand(which); 
  	      }
  	  });

  	  builder.create();
  	  AlertDialog alert = builder.create();

  	  alert.show();

  	  // Dialog width comes from the width of "Home" at 16 scaled pixels plus 90 scaled pixels; the
  	  // height is kept.
  	  Paint p = new Paint();
  	  p.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);		
  	  float textSize = p.measureText("Home");

  	  int neededWidth = (int)(textSize + (90 * getResources().getDisplayMetrics().scaledDensity) );
  	  alert.getWindow().setLayout(neededWidth, alert.getWindow().getAttributes().height);
    }
    
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.menu_networthview, menu);

			// set as action
			MenuItem homeItem = menu.findItem(R.id.homeNetWorth);
			homeItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			MenuItem toggleItem = menu.findItem(R.id.toggleNetWorth);
			toggleItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			
			MenuItem exitMenuItem = menu.findItem(R.id.exitNetWorth);
			exitMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			return true;
		}

		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false means the menu was not changed.
			return false;
		}

		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			String itemName = item.getTitle().toString();
			commandAction(itemName);
			// Ends the action mode after each command, so each mode runs one command.
			mode.finish();
			return true;
		}

		public void onDestroyActionMode(ActionMode mode) {
			mActionMode = null;
		}
	};	
}
