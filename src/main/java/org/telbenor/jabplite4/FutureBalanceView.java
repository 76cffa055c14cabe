/*
 * Draws a one-screen projection of the balance at a chosen date, for one account or all accounts:
 * today's balance, future transactions, future standing orders, and their total in the footer.
 * onDraw lays out a header, three body lines and the footer using metrics from setPositions, and
 * recomputes those metrics when the view size changes. A touch release opens one of three menu
 * styles chosen by flags on the parent: a menu drawn on the canvas, an alert list, or an action
 * mode. Each of these menus ends in processMenuCommand, which turns an index into a canvasMenu
 * label and dispatches it through commandAction. showMaxAndMinBalances rebuilds the stores for one
 * account, merges their dated amounts, sorts them and walks them day by day to find the extreme
 * balances, which it shows in a dialog.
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
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class FutureBalanceView  extends View{
	
	/**
	 * Set while the contextual action bar is open and cleared by the callback's
	 * onDestroyActionMode.
	 */
	ActionMode mActionMode;

	JabpLite parent;

	int width;
	int height;

	int fontHeight;

	Paint paint;

	/**
	 * numberWidth is the pixel width reserved for the amount column, and amountPosition is its
	 * left edge, so every amount is drawn right-aligned to end at amountPosition + numberWidth.
	 */
	int numberWidth;
	int nameWidth;
	int amountPosition;

	/**
	 * Written by showPage and read by showFooter, so showPage must run before showFooter within
	 * each draw.
	 */
	int totalAmount;
	boolean showResults = false;

	boolean showCanvasMenu = false;

	/**
	 * Row of the highlighted canvas-menu item, counted from startMenuPos and set on press from the
	 * touch y.
	 */
	int currentMenuPos;
	int startMenuPos;
	int numMenuItems;
	/**
	 * The menu geometry fields are recomputed each time displayCanvasMenu draws, and
	 * pointerReleased reuses them to hit-test the release point.
	 */
	int menuWidth;
	int menuWidthPos;
	int menuHeight;
	int menuHeightPos;
	Vector canvasMenu;

	/**
	 * Running y offset of the next body row; showPage resets it to lineHeight at each draw.
	 */
	int currentX; 
	int currentY;

	int lineHeight;
	/**
	 * Number of rows between header and footer; it also caps the canvas menu's drawing loop.
	 */
	int numItemsPage;

	int fontWidth;
	int fs;

	boolean useAllAccounts = false;
	/**
	 * Index into the account store; it is only read when useAllAccounts is false.
	 */
	int selectedAccountPosition;

	long longToDate = 0;

	long timePointerOnScreen;
	/**
	 * x of the last press; a horizontal move of more than 250 pixels between press and release is
	 * treated as a swipe to Home.
	 */
	int lastDragX;
	
	/**
	 * Each action item maps to the canvasMenu index of the same command (0 Home, 1 Show, 2 New, 3
	 * Exit), so this mapping and the order in setupCanvasMenu must stay in step. Every item, known
	 * or not, finishes the mode.
	 */
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback(){

	    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
	        MenuInflater inflater = mode.getMenuInflater();
	        inflater.inflate(R.menu.menu_futurebalanceview, menu);
	        menu.findItem(R.id.homeFutureBalance).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);    
	        menu.findItem(R.id.showFutureBalance).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);    
	        menu.findItem(R.id.newFutureBalance).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);    
	        menu.findItem(R.id.exitFutureBalance).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);    
	        return true;
	    }

	    public void onDestroyActionMode(ActionMode mode) {
	        mActionMode = null;
	    }

	    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
	        return false;
	    }

	    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
	    	int id = item.getItemId();
	    	if(id == R.id.homeFutureBalance)
			{
				processMenuCommand(0);
			    mode.finish(); 
			    return true;
			}
	    	else if(id == R.id.showFutureBalance)
			{
				processMenuCommand(1);
			    mode.finish(); 
			    return true;
			}
	    	else if(id == R.id.newFutureBalance)
			{
				processMenuCommand(2);
			    mode.finish(); 
			    return true;
			}
	    	else if(id == R.id.exitFutureBalance)
			{
				processMenuCommand(3);
			    mode.finish(); 
			    return true;
			}
	    	else 
			{
			    mode.finish(); 
			    return true;
			}
	    }
	};

	/**
	 * The context is cast to JabpLite, so this view can only be created from that activity.
	 * getWidth and getHeight are still 0 before layout, so the first metrics are provisional, and
	 * onDraw recomputes them once the real size differs. setPositions must run before currentY is
	 * set because it computes lineHeight.
	 */
	public FutureBalanceView(Context caller,  boolean isAll, int accountPosition, long toTime) {
		super(caller);
		
		parent = (JabpLite) caller;
		useAllAccounts = isAll;
		selectedAccountPosition = accountPosition;
		longToDate = toTime;

		width = this.getWidth();
		height = this.getHeight() - parent.heightAdjustment;

		setPositions();
		setupCanvasMenu();
		
        currentX = 0;
        currentY = lineHeight;
     }
	
    protected void onDraw(Canvas canvas) {
	
		parent.setActionBar();
		parent.lastUsedScreen = 19;

		//width and height usually values on startup - figure out if anything changed
		if(width != this.getWidth() || height != this.getHeight() - parent.heightAdjustment){
			width = this.getWidth();
			height = this.getHeight() - parent.heightAdjustment;
			setPositions();
		}
		
		// showPage must precede showFooter because it computes totalAmount; the canvas menu is
		// drawn last so it overlays the page.
		showHeader(canvas);
		showPage(canvas);
		showFooter(canvas);
		
		if(parent.useCanvasMenu && showCanvasMenu) displayCanvasMenu(canvas);
	}
	
	/**
	 * Today's balance is summed over all accounts, or taken from the selected index alone.
	 * whichAccount stays "All accounts" when all are chosen and is passed as the account label to
	 * both store queries.
	 */
	void showPage(Canvas canvas){

		currentY = lineHeight;
		
		//Blank background
		paint.setColor(parent.colorBackground);
		canvas.drawRect(0, lineHeight, width, height, paint);

		paint.setColor(parent.colorFont);

		AccountStore as = parent.av.as;
		int numAccounts = as.getNumAccounts();

		TransactionStore ts;
		StandingOrderStore sos;

		Account tvAccount = null;

		int currentBalance = 0;
		int futureTransactions = 0;
		int futureSOs = 0;

		String whichAccount = "All accounts";

		for (int i = 0; i < numAccounts; i++)
		{
			Account a = as.getAccountFromIndex(i);
			if(useAllAccounts) currentBalance = currentBalance + a.today;
			else {
				if(selectedAccountPosition == i) {
					currentBalance = currentBalance + a.today;
					whichAccount = a.name;
				}

			}
		}

		// An open transaction view's store is reused if there is one; otherwise a temporary store
		// is opened here and closed right after the query.
		if(parent.tv == null) {
			ts = new TransactionStore(parent, new Account(), true);
		} else {
			ts = parent.tv.ts;
			tvAccount = ts.a;
		}

		futureTransactions = ts.futureTransactions(longToDate, whichAccount);

		if(parent.tv == null) { 
			ts.closeTransactionStore();
		} else {
			// The reused store was queried for the future total, so getIndex is called again with
			// the account it held beforehand.
			ts.getIndex(tvAccount);
		}



		// Standing orders follow the same pattern: reuse the open view's store, or open one and
		// close it after the query.
		if(parent.sov == null) {
			sos = new StandingOrderStore(parent, true);
		} else {
			sos = parent.sov.sos;
		}

		futureSOs = sos.futureStandingOrders(longToDate, whichAccount);


		if(parent.sov == null) sos.closeStandingOrderStore();
		
		
    	
		totalAmount = currentBalance + futureTransactions + futureSOs;
		buildLine(canvas, "Today's Balance", currentBalance);
		buildLine(canvas, "Future Transactions", futureTransactions);
		buildLine(canvas, "Future S. Orders", futureSOs);
		
	}
	
	void showHeader(Canvas canvas){

		//Write header
		int yPos = lineHeight - parent.lineSpacing - (int) paint.descent() + parent.fontAdjustment;

		paint.setColor(parent.colorHeading);
		canvas.drawRect(0, 0, width, lineHeight, paint);

		paint.setColor(parent.colorFont);

		String whichAccount = "All accounts";
		if(!useAllAccounts) {
			Account a = parent.av.as.getAccountFromIndex(selectedAccountPosition);
			whichAccount = a.name;
		}

		canvas.drawText(whichAccount, parent.widthAdjustment, yPos, paint);

		// "Amount" is right-aligned to the same edge as the numbers below it.
		canvas.drawText("Amount", amountPosition + numberWidth - (int) paint.measureText("Amount"), yPos, paint);

	}
	
	void showFooter(Canvas canvas){

		int yPos = height - parent.lineSpacing - (int) paint.descent() + parent.fontAdjustment;

		//Write totals
		paint.setColor(parent.colorHeading);
		canvas.drawRect(0, height - lineHeight, width,  height, paint);

		paint.setColor(parent.colorFont);

		// With system font scaling above 1.0 the shorter label is used so the date still fits
		// beside the total.
		if(getResources().getConfiguration().fontScale > 1.0f){
			canvas.drawText("Bal @ " + setDate(new Date(longToDate)), parent.widthAdjustment, yPos, paint);
		}
		else {
			canvas.drawText("Balance on " + setDate(new Date(longToDate)), parent.widthAdjustment, yPos, paint);
		}

		if(totalAmount < 0) paint.setColor(parent.colorNegative);

		String numberString = Utilities.numberToString(totalAmount, false, parent.isEuropeanNumberFormat, parent.isGroupingUsed);
		canvas.drawText(numberString, amountPosition + numberWidth - (int) paint.measureText(numberString), yPos, paint);

	}
	
	/**
	 * Each call advances one blank row, draws in the row below it, then moves past it. With
	 * lineHeight 30, the first line occupies y 60 to 90 and leaves currentY at 90, so the next
	 * line lands at 120 to 150, with one empty row between lines.
	 */
	void buildLine(Canvas canvas, String name, int amount){

		currentY = currentY + lineHeight;
		
		int yPos = currentY + lineHeight - parent.lineSpacing - (int) paint.descent() + parent.fontAdjustment;

		paint.setColor(parent.colorFont);
		canvas.drawText(name, parent.widthAdjustment, yPos, paint);
		if(amount < 0) paint.setColor(parent.colorNegative);
		String numberString = Utilities.numberToString(amount, false, parent.isEuropeanNumberFormat, parent.isGroupingUsed);
		canvas.drawText(numberString, amountPosition + numberWidth - (int) paint.measureText(numberString), yPos, paint);

		currentY = currentY + lineHeight;

	}
	
	/**
	 * A new Paint is built on each call, so a change in the parent's font size takes effect on the
	 * next resize. With fontHeight 20, lineSpacing defaults to 4 and lineHeight to 28, and a
	 * height of 560 gives 560/28-2 = 18 body rows.
	 */
	void setPositions(){
		fontHeight = parent.fontHeight;

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(parent.colorFont);
		paint.setTextSize(fontHeight);

		if(parent.lineSpacing == 0){
			// This writes back to the parent, so the default spacing is shared with any other
			// screen that reads parent.lineSpacing.
			parent.lineSpacing = fontHeight/5;
		}

		lineHeight = fontHeight + 2*parent.lineSpacing;
		numItemsPage = height/lineHeight-2;

		if(parent.isGroupingUsed) numberWidth = (int) paint.measureText("999,999.99");
		else numberWidth = (int) paint.measureText("999999.99");

		// Width minus the amount column, the margin on both sides and a 10 px gap. With width 480,
		// numberWidth 90 and widthAdjustment 5, nameWidth is 370 and amountPosition is 385, so
		// amounts end at 475, one margin from the right edge.
		nameWidth = (width - numberWidth - 2*parent.widthAdjustment-10);
		amountPosition = nameWidth + parent.widthAdjustment + 10;
	}
	
	/**
	 * Day and month are zero-padded to two digits, and the year keeps only the last two digits of
	 * its four-digit form. Formats 0 and 1 leave out the year, and any dateFormat outside 0 to 3
	 * yields an empty string; for the 5th of March, format 2 gives "05/03/" followed by the year
	 * digits.
	 */
	String setDate(Date input){

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(input);


		String d = "" + calendar.get(Calendar.DAY_OF_MONTH);
		if(d.length() < 2) d = "0" + d;

		String m = "" + (calendar.get(Calendar.MONTH) + 1);
		if(m.length() < 2) m = "0" + m;

		String y = ("" + calendar.get(Calendar.YEAR)).substring(2,4);

		if(parent.dateFormat == 0){
			d = d + "/"  + m;
		}
		else if(parent.dateFormat == 1){
			d = m + "/"  + d;
		}
		else if(parent.dateFormat == 2){
			d = d + "/"  + m + "/" + y;
		}
		else if(parent.dateFormat == 3){
			d = m + "/"  + d + "/" + y;
		}
		else {
			d = "";
		}

		return d;
	}
	
	void showMaxAndMinBalances(){

		// Extremes are only computed for a single account.
		if(useAllAccounts) {
			Toast.makeText(parent, "Only available for single account", 2000).show();
			return;
		}

		Account a = parent.av.as.getAccountFromIndex(selectedAccountPosition);

		Date currentDate = new Date();
		Date endDate = new Date(longToDate);

		Date minBalanceDate;
		Date maxBalanceDate;

		Vector allPredictions = new Vector();
		Vector allAmounts = new Vector();

		// Today and the end date are seeded with zero amounts so the walk always has entries at
		// both ends of the range.
		allPredictions.addElement(currentDate);
		allAmounts.addElement(new Integer(0));
		allPredictions.addElement(endDate);
		allAmounts.addElement(new Integer(0));

		//Want the store to be forced, so need to check its forced
		if(parent.tv != null)	{
			parent.tv.ts.closeTransactionStore();
			parent.tv = null; //Force rebuild
		}

		TransactionStore ts = new TransactionStore(parent, a, true);

		ts.getIndex(a);

		Transaction t;

		int transactionStoreSize = ts.ht.size();
		int j;

		for ( int i = 0; i< transactionStoreSize; i++)
		{
			// j sets the walk's direction from the store's sort flag. The walk stops at the first
			// transaction dated today or earlier, so it collects only later-dated entries up to
			// endDate.
			if(ts.normalSortOrder)	j = i;
			else j = transactionStoreSize-1-i;

			t = ts.getTransactionFromIndex(j);

			if(Utilities.longToDays(t.longDate) <= Utilities.longToDays(currentDate.getTime()))	break;  /*terminate loop*/

			if(Utilities.longToDays(t.longDate) >= Utilities.longToDays(currentDate.getTime()) && Utilities.longToDays(t.longDate) <= Utilities.longToDays(endDate.getTime())){
				allPredictions.addElement(new Date(t.longDate));
				allAmounts.addElement(new Integer(t.amount));
			}
		}

		ts.closeTransactionStore();

		if(parent.sov != null)	{
			parent.sov.sos.closeStandingOrderStore();
			parent.sov = null; //Force rebuild
		}

		StandingOrderStore st = new StandingOrderStore(parent, true);

		long toDays = Utilities.longToDays(endDate.getTime());

		st.setToStart();
		while(true) {	
			StandingOrder s = st.readNextStandingOrder();
			if(s == null) break;
			// Each matching order is expanded into every processing date up to the end date,
			// advanced with nextProcessingDate, and it stops early once a date passes the order's
			// own end date. This changes longProcessingDate on the object that was read.
			if(s.account.equals(a.name))	{
				while(Utilities.longToDays(s.longProcessingDate) <= toDays){

					allPredictions.addElement(new Date(s.longProcessingDate));
					allAmounts.addElement(new Integer(s.amount));

					s.longProcessingDate = st.nextProcessingDate(s);

					if(Utilities.longToDays(s.longProcessingDate) > Utilities.longToDays(s.longEndDate)) break;

				}
			}

		}

		st.closeStandingOrderStore();


		int count = allPredictions.size();
		if(count < 2) {
			Toast.makeText(parent, "Too few future entries", 2000).show();
			return;
		}

		String startLine;
		String endLine;

		// The dates and amounts are sorted together so each amount stays paired with its date.
		Sort.sortDateAmount(allPredictions, allAmounts, 0, count-1, true);

		int maxBalance = a.today;
		int minBalance = a.today;

		minBalanceDate = currentDate;
		maxBalanceDate = currentDate;
		int currentDatesAmount;
		currentDatesAmount = 0;

		int currentBalance = a.today; 
		Date previousBalanceDate = new Date(0);

		Date newDate;

		// Amounts are grouped per day, and a day's total is applied only when the next day begins,
		// then compared against the extremes. For date-sorted entries with today's balance 100 and
		// entries (today 0, day2 -150, day2 +20, end 0), the balance goes 100, 100, then -30 when
		// the end date starts, giving min -30 on day2 and max 100 today. Because
		// previousBalanceDate starts at time 0, the first entry always opens a new day.
		for (int i=0; i<count; i++) {
			newDate = (Date) allPredictions.elementAt(i);
			Integer thisAmount = (Integer) allAmounts.elementAt(i);

			if(Utilities.longToDays(newDate.getTime()) == Utilities.longToDays(previousBalanceDate.getTime())) {
				currentDatesAmount = currentDatesAmount + thisAmount;
			} 
			else {
				currentBalance = currentBalance + currentDatesAmount;

				if (currentBalance > maxBalance) {
					maxBalance = currentBalance;
					maxBalanceDate = previousBalanceDate;
				}
				if (currentBalance < minBalance) {
					minBalance = currentBalance;
					minBalanceDate = previousBalanceDate;
				}

				currentDatesAmount = thisAmount;
				previousBalanceDate = newDate;
			}
		}

		// The last day's total has not been applied inside the loop, so it is added here and
		// checked once more.
		currentBalance = currentBalance + currentDatesAmount;

		if (currentBalance > maxBalance) {
			maxBalance = currentBalance;
			maxBalanceDate = previousBalanceDate;
		}
		if (currentBalance < minBalance) {
			minBalance = currentBalance;
			minBalanceDate = previousBalanceDate;
		}

		// Unlike setDate, both patterns here include the year.
		SimpleDateFormat sdf = null;
		if(parent.dateFormat == 0 || parent.dateFormat == 2) sdf = new SimpleDateFormat("dd/MM/yy");
		if(parent.dateFormat == 1 || parent.dateFormat == 3) sdf = new SimpleDateFormat("MM/dd/yy");

		// Amounts are shown as magnitudes, with CR for zero or positive values and DR for negative
		// ones.
		startLine = Utilities.numberToString(Math.abs(a.today), false, parent.isEuropeanNumberFormat, parent.isGroupingUsed);
		if(a.today >= 0) startLine = "Today's balance:  " + startLine + " CR";
		else startLine = "Today's balance:  " + startLine + " DR";

		endLine = Utilities.numberToString(Math.abs(currentBalance), false, parent.isEuropeanNumberFormat, parent.isGroupingUsed);
		if(currentBalance >= 0) endLine = "Bal @ " + sdf.format(endDate) + ":  " + endLine + " CR";
		else endLine = "Bal @ " + sdf.format(endDate) + ":  " + endLine + " DR";

		String minLine = Utilities.numberToString(Math.abs(minBalance), false, parent.isEuropeanNumberFormat, parent.isGroupingUsed);
		if(minBalance >= 0) minLine = "Min @ " + sdf.format(minBalanceDate) + ":  " + minLine + " CR";
		else minLine = "Min @ " + sdf.format(minBalanceDate) + ":  " + minLine + " DR";

		String maxLine = Utilities.numberToString(Math.abs(maxBalance), false, parent.isEuropeanNumberFormat, parent.isGroupingUsed);
		if(maxBalance >= 0) maxLine = "Max @ " + sdf.format(maxBalanceDate) + ":  " + maxLine + " CR";
		else maxLine = "Max @ " + sdf.format(maxBalanceDate) + ":  " + maxLine + " DR";
		
		
		AlertDialog.Builder builder = new AlertDialog.Builder(parent);
        
        builder.setTitle("Max & Min Balances");

        builder.setMessage(startLine + "\n" + endLine + "\n" + minLine + "\n" + maxLine);
        
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	;
            }
        });
        builder.setCancelable(true);
        
        AlertDialog alert = builder.create();
        alert.show();
		
		this.invalidate();

	}
	
	protected void pointerPressed(int x, int y) {

		lastDragX = x;
		timePointerOnScreen = System.currentTimeMillis();

		if(showCanvasMenu) {
			// Turns the touch y into a menu row for the highlight; with menuHeightPos 100 and
			// lineHeight 30, y 165 gives row (165-100)/30 = 2.
			currentMenuPos = (y - menuHeightPos) / lineHeight;
			this.invalidate();
		}

	}

	protected void pointerReleased(int x, int y) {

		// The swipe test comes first, so a swipe goes Home even with the menu open; commandAction
		// then just closes an open canvas menu.
		if(Math.abs(lastDragX-x) > 250) {
			commandAction("Home");
			return;
		}

		if(showCanvasMenu) {

			showCanvasMenu = false;

			// A release outside the menu closes it without running a command.
			if(x < menuWidthPos || x> (menuWidthPos + menuWidth) || y < menuHeightPos || y> (menuHeightPos + menuHeight)) {
				this.invalidate();
				return;
			}

			int selectedItem = (y - menuHeightPos) / lineHeight + startMenuPos;
			processMenuCommand(selectedItem);

			this.invalidate();
			return;
		}

		// When no menu is open, the canvas menu is preferred, then the alert list, and otherwise
		// the action mode.
		if(parent.useCanvasMenu) {
			showCanvasMenu =true;
			this.invalidate();
			return;
		}

		if(parent.useAlertMenu) {
			showMenuDialog();
			return;
		}
		
		mActionMode = parent.startActionMode(mActionModeCallback);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event){
		int x = (int) event.getX();
        int y = (int) event.getY();

        // Only down, move and up are consumed; any other action returns false, and each handled
        // event requests a redraw.
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
                pointerPressed(x, y);
                break;
        case MotionEvent.ACTION_MOVE:
                break;
        case MotionEvent.ACTION_UP:
                pointerReleased(x, y);
                break;
        default:
                return false;
        }
        this.invalidate();
		return true;
	}

	/**
	 * The labels double as command strings for commandAction, and their positions are the indices
	 * used by the action mode callback and by showMenuDialog.
	 */
	void setupCanvasMenu() {

		startMenuPos = 0;

		canvasMenu = new Vector(4);
		canvasMenu.addElement("Home");
		canvasMenu.addElement("Show Max & Min Balances");
		canvasMenu.addElement("New Future Balance");
		canvasMenu.addElement("Exit");

	}
	
	void displayCanvasMenu(Canvas canvas) {

		external: {

			numMenuItems = canvasMenu.size();

			// The menu is sized to its longest label plus 10 px and centred, kept at or below the
			// header. With height 600, lineHeight 30 and four items, menuHeightPos is
			// (600-60-120)/2 = 210.
			menuWidth = (int) paint.measureText("Show Max & Min Balances") + 10;
			menuWidthPos = (width - menuWidth) / 2;
			if(menuWidthPos < 0) menuWidthPos = 0;

			menuHeightPos = (height -2*lineHeight - numMenuItems*lineHeight) / 2;
			if(menuHeightPos < lineHeight) menuHeightPos = lineHeight;

			menuHeight = Math.min(height -2*lineHeight, numMenuItems*lineHeight);

			paint.setColor(parent.colorMessage);
			canvas.drawRect(menuWidthPos, menuHeightPos, menuWidthPos+menuWidth, menuHeightPos + menuHeight, paint);

			paint.setColor(parent.colorFont);

			for (int i=0; i < numItemsPage; i++) {
				if(startMenuPos+i > numMenuItems-1) break external;
				int yPos = i * lineHeight + menuHeightPos + lineHeight - parent.lineSpacing - (int) paint.descent() + parent.fontAdjustment;

				if(i == currentMenuPos) {
					paint.setColor(parent.colorCursor);
					canvas.drawRect(menuWidthPos, lineHeight*i + menuHeightPos, menuWidthPos + menuWidth, lineHeight + lineHeight*i + menuHeightPos, paint);
					paint.setColor(parent.colorFont);
				}

				canvas.drawText((String) canvasMenu.elementAt(startMenuPos+i), menuWidthPos+3, yPos, paint);

			}
		}

	}
	
	/**
	 * index must lie within canvasMenu (0 to 3); any other value makes Vector.elementAt throw.
	 */
	void processMenuCommand(int index) {

		this.invalidate();

		String commandString;
		commandString = (String) canvasMenu.elementAt(index);

		commandAction(commandString);

	}
	
	/**
	 * Both the full labels and the short forms "Show" and "New" are accepted; an unrecognised
	 * string does nothing.
	 */
	public void commandAction(String commandString)	{

		if (commandString.equals("Exit")){
			parent.finishAndQuit();
			return;
		}
		if(commandString.equals("Home")){

			// With the canvas menu open, Home only closes it and stays on this screen.
			if(parent.useCanvasMenu) {
				if(showCanvasMenu) {
					showCanvasMenu = false;
					this.invalidate();
					return;
				}
			}
			// The account view is created on demand, and state is saved before switching only if
			// the parent asks for it.
			if(parent.av == null) parent.av = new AccountView(parent); 
			if(parent.saveStateOnHome) parent.saveState();
			parent.setContentView(parent.av);
			return;
		}

		if(commandString.equals("Show Max & Min Balances") || commandString.equals("Show")){
			showMaxAndMinBalances();
			return;
		}

		if(commandString.equals("New Future Balance") || commandString.equals("New")) {
			parent.setContentView(new FutureBalanceForm(parent));
			return;
		}
	}
	
	public void showMenuDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(parent);

		// The item position is passed straight to processMenuCommand, so the entries in this array
		// must follow the order of canvasMenu.
		builder.setItems(R.array.futurebalanceviewmenuarray, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				processMenuCommand(item);
			}
		});

		builder.create();

		AlertDialog alert = builder.create();
		alert.show();

		// Widens the dialog to fit the longest label at 16 scaled pixels plus 90 scaled pixels of
		// padding, and keeps the window's current height.
		Paint textpaint = new Paint();
		textpaint.setTextSize(16*getResources().getDisplayMetrics().scaledDensity);
		int width = (int)(90*getResources().getDisplayMetrics().scaledDensity + textpaint.measureText("Show Max & Min Balances"));
		alert.getWindow().setLayout(width, alert.getWindow().getAttributes().height);


	}

}
