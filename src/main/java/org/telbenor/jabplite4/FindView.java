/*
 * Displays the results of a find as a scrollable list drawn directly on a Canvas: a header row
 * with the match count (or a message) and a running total, one row per result, and a footer with
 * the overall total. Results come from parent.findHt, which maps a list index to a LongIntId that
 * names a transaction and, for a split, which split matched. startPos (first visible index) and
 * currentPos (cursor row within the page) together pick the selected result, and most cursor moves
 * pass the old and new absolute index to adjustRunningTotal so rt follows the cursor. Touch, mouse
 * wheel and key input move the cursor or page, and a row tap or long press opens a canvas overlay,
 * an alert dialog or a contextual action bar, each of which ends in commandAction. The commands
 * return to the previous view, open the transaction view at the selected entry, show its details
 * or start a new find.
 */
package org.telbenor.jabplite4;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.ActionMode;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Vector;

public class FindView extends View {

	JabpLite parent;
	TransactionStore ts;
	Paint paint;	
	Vector selectedCategories;
	int width, height;
	int fontWidth, fontHeight;
	int lineHeight;
	/**
	 * startPos is the absolute index of the top visible row and currentPos the cursor row within
	 * the page, so startPos+currentPos is the selected result; currentY is the cursor row's top
	 * pixel, always lineHeight + currentPos*lineHeight.
	 */
	int startPos, currentPos, previousPos, numItems, currentY; 
	int numberWidth, dateWidth, reconciledWidth, minDescriptionWidth, descriptionWidth, referenceWidth, categoryWidth, accountWidth, numItemsPage, spacing;
	int descriptionPosition, categoryPosition, referencePosition, amountPosition, accountPosition;
	Calendar calendar;
	int currentX;
	int lastDragX, lastDragY;
	int oldX, oldY, oldId;
	/**
	 * Running total shown in the header for the cursor row; it starts at parent.totalFound and is
	 * then adjusted by adjustRunningTotal or reset directly by the jump-to-top and jump-to-bottom
	 * actions.
	 */
	int rt;
	int currencyRate;
	int menuWidthPos, menuHeightPos, menuWidth, menuHeight;
	int numMenuItems, currentMenuPos, startMenuPos;
	FindForm ff;
	/**
	 * selected is refreshed to the cursor row at the end of every showPage and is what "Show" and
	 * "Go To Entry" act on; adjustRunningTotal also uses it as scratch, so it is only reliable
	 * after a redraw.
	 */
	Transaction selected, spareTransaction, oldT;
	TransactionForm tf3;
	/**
	 * Holds the press time from pointerPressed, then pointerReleased replaces it with how long the
	 * pointer was held.
	 */
	long timePointerOnScreen;
	
	boolean paintHeaderOnly = false;
	String categoryString = "";
	String msg = "";
	boolean fromCategoryView = false;
	String oldName = "";
	
	/**
	 * drawUp and drawDown clear this for moves inside the page, but onDraw repaints every part and
	 * sets it back to true on each pass.
	 */
	boolean paintWholeScreen = true;
	boolean dragScreen = false;
	boolean pointerExecute;
	boolean showCanvasMenu = false;
	boolean alwaysDisplayMenu = false;
	
	Vector canvasMenu;
	ActionMode mActionMode;
	
	public FindView(Context context, String category, boolean fromCategoryView, Vector categories){
		super(context);
		parent = (JabpLite) context;		
		this.fromCategoryView = fromCategoryView;
		this.categoryString = category;
		if(categories != null){
			this.selectedCategories = categories;
		}
		calendar = Calendar.getInstance();		
		// At construction the view may not be laid out yet, so these sizes are only a starting
		// point; onDraw compares them with the real size and recomputes the layout when they
		// differ.
		width = this.getWidth();
		height = this.getHeight() - parent.heightAdjustment ;
		setPositions();
		
		// Borrows the open transaction view's store when there is one, otherwise opens its own;
		// commandAction closes the store only in the second case, so it never closes a store it
		// does not own.
		if(parent.tv == null){
			ts = new TransactionStore(parent, new Account(), true);	
		}else{
			ts = parent.tv.ts;
		}
		numItems = parent.findHt.size();
		rt = parent.totalFound;
		setPositionsBasedOnSortOrder();
		setupCanvasMenu();
	}	
	
	public void run(){
		processFind();
	}
	
	/**
	 * With normal sort order the cursor starts on the first result; otherwise it starts on the
	 * last result at the bottom of the last page, using the account view's page size. For example
	 * 30 results and a page of 12 give startPos 18, currentPos 11, currentY 12*lineHeight.
	 */
	void setPositionsBasedOnSortOrder(){
		currentX = 0;
		if(ts.normalSortOrder){ 
			startPos = 0;
			currentPos = 0;
			currentY = lineHeight;
		}else{ 			
			startPos = Math.max(numItems - parent.av.numItemsPage, 0);
			currentPos = numItems - startPos - 1;
			currentY = lineHeight + currentPos*lineHeight;
		}
	}
	
	void adjustPositionsIfNecessary(){
		// Keeps the selected index while pulling the cursor back onto a page that has shrunk: with
		// numItemsPage going from 12 to 8 and currentPos 10, startPos grows by 3 and currentPos
		// becomes 7.
		if(currentPos > numItemsPage-1){ // take care of a screen resize by the user
			startPos += currentPos - numItemsPage + 1 ;
			currentPos = numItemsPage - 1 ;
			currentY = lineHeight + currentPos*lineHeight;
		}
	}

	protected void onDraw(Canvas canvas) {
		parent.setActionBar();
		parent.lastUsedScreen = 6;
		parent.lastUsedView   = 6;
		// The usable height excludes parent.heightAdjustment, so a change in either dimension
		// triggers a column and page recalculation before drawing.
		if(width != getWidth() || height != getHeight() - parent.heightAdjustment ){ 
			width = getWidth();
			height = getHeight() - parent.heightAdjustment;
			setPositions();
			adjustPositionsIfNecessary();	
			paintWholeScreen = true;
		}	
		showHeader(canvas);
		showPage(canvas);
		showFooter(canvas);	
		if(parent.useCanvasMenu && showCanvasMenu) displayCanvasMenu(canvas);	
		paintWholeScreen = true;
	}
	
	// ================================================================ 
	//       		Page layout
	// ================================================================  
	void showPage(Canvas canvas){ 	
		paint.setColor(parent.colorBackground);
		// Clears from under the header to the bottom; the footer drawn afterwards covers the last
		// row band.
		canvas.drawRect(0, lineHeight, width, height, paint);		
		paint.setColor(parent.colorFont);
		
		if(numItems == 0){ 
			canvas.drawText("No find results to display", parent.widthAdjustment, 2*lineHeight, paint);
			return;
		}
		
		for(int i=0; i<numItemsPage; i++){	
			// Stops on the last page when fewer results than rows remain.
			if((startPos + i) > (numItems-1)) break;
			if(i == currentPos){
				paint.setColor(parent.colorCursor);
				canvas.drawRect(0, lineHeight + i*lineHeight, width, lineHeight + i*lineHeight + lineHeight, paint); 
				paint.setColor(parent.colorFont);				
			}			
			selected = getTransactionFromIndex(startPos + i);
			buildLine(canvas, selected, lineHeight + i*lineHeight);
		}
		selected = getTransactionFromIndex(startPos + currentPos); 		
	}
	
	/**
	 * Looks up the find entry for a list index and loads its transaction; for a split transaction
	 * whose split number is in range, the matched split's amount and category are copied onto the
	 * returned transaction so the row shows the split that matched, and an out-of-range split
	 * number returns the transaction as loaded.
	 */
	Transaction getTransactionFromIndex(int index){
		LongIntId k = parent.findHt.get(new Integer(index));
		int id = k.id;
		Transaction selected = ts.getTransaction(id);
		if(selected.splitFlag == false) return selected;
		int numberSplits = selected.ss.size();
		if(k.splitNumber < 0 || k.splitNumber >= numberSplits) return selected;
		if(k.splitNumber >= numberSplits) return selected;	 // same check really
		Split splt = selected.ss.getSplit(k.splitNumber);
		selected.amount = splt.amount;
		selected.category = splt.category;
		return selected;
	}

	// ================================================================ 
	//       		Header
	// ================================================================ 
	void showHeader(Canvas canvas){ 		
		// Text baseline for the header band: the row bottom raised by the line spacing and the
		// font descent, plus the user font adjustment; showFooter and buildLine use the same
		// formula for their rows.
		int heightAdjustment = lineHeight - parent.lineSpacing - (int) paint.descent() + parent.fontAdjustment;	
		// A non-empty msg from show() replaces the match count and running total with the message
		// on a message-colored band.
		if(msg.equals("")){
			paint.setColor(parent.colorHeading);
			canvas.drawRect(0, 0, width, lineHeight, paint); 
			paint.setColor(parent.colorFont);			
			canvas.drawText(numItems + " matches" , parent.widthAdjustment, heightAdjustment, paint);  
			if(rt < 0) paint.setColor(parent.colorNegative);
			else      paint.setColor(parent.colorFont);
			String str = Utilities.numberToString(rt, false, parent.isEuropeanNumberFormat, parent.isGroupingUsed);
			// Right-aligns the amount so its last character ends at amountPosition + numberWidth,
			// lining it up with the row amounts below.
			canvas.drawText(str, amountPosition + numberWidth - (int)paint.measureText(str), heightAdjustment, paint);
		}else{
			paint.setColor(parent.colorMessage);
			canvas.drawRect(0, 0, width, lineHeight, paint); 
			paint.setColor(parent.colorFont);
			canvas.drawText(msg, parent.widthAdjustment, heightAdjustment, paint);
		}
	}
	
	// ================================================================ 
	//       		Footer
	// ================================================================ 
	void showFooter(Canvas canvas){ 
		int heightAdjustment = height - parent.lineSpacing - (int) paint.descent() + parent.fontAdjustment;	
		paint.setColor(parent.colorHeading);
		canvas.drawRect(0, height - lineHeight, width, height, paint); 
		
		paint.setColor(parent.colorFont);	
		canvas.drawText("Total" , parent.widthAdjustment, heightAdjustment, paint);
		if(parent.totalFound < 0)  paint.setColor(parent.colorNegative);
		
		// The footer always shows the overall total, unlike the header, which follows the cursor.
		String str = Utilities.numberToString(parent.totalFound, false, parent.isEuropeanNumberFormat, parent.isGroupingUsed);	 
		canvas.drawText(str, amountPosition + numberWidth - (int)paint.measureText(str), heightAdjustment, paint);
	}
	
	/****************************************************************
	 *   Scroll Screen Up
	 ****************************************************************/
	void drawUp(){ 
		// Moves the cursor up one result; when it is already on the top row the list scrolls back
		// one and the cursor row stays put. For example startPos 5, currentPos 0 becomes startPos
		// 4, currentPos 0, and the selection moves from index 5 to 4.
		if((startPos+currentPos) > 0){
			int oldStartPos = startPos + currentPos; 
			oldY = currentY;
			currentY = currentY - lineHeight;
			previousPos = currentPos;
			currentPos  = currentPos - 1;
			if(currentY < lineHeight){
				currentY = lineHeight;
				startPos = startPos - 1;
				if(startPos < 0) startPos = 0;
				currentPos = previousPos;
			}else{ 
				paintWholeScreen = false;
			}
			int newStartPos = startPos + currentPos; 
			adjustRunningTotal(oldStartPos, newStartPos);
			invalidate();
		}
	}
	
	/****************************************************************
	 *   Scroll Screen Down
	 ****************************************************************/
	void drawDown(){ 
		// Moves the cursor down one result until the next row would reach the footer, then scrolls
		// instead. With height 14*lineHeight the page holds 12 rows; stepping from row 11 would
		// give currentY 13*lineHeight, and 15 > 14, so startPos grows and the cursor stays on row
		// 11.
		if((startPos+currentPos) < (numItems-1)){
			int oldStartPos = startPos + currentPos; 
			oldY = currentY;
			currentY = currentY + lineHeight;
			previousPos = currentPos; 
			currentPos  = currentPos + 1;
			if(currentY + 2*lineHeight > height){ 		
				currentY = currentY - lineHeight;
				startPos = startPos + 1;
				currentPos = previousPos;
				if(startPos > (numItems-1)){
					startPos = numItems - 1 - currentPos;
				}
			}else{
				paintWholeScreen = false;
			}			
			int newStartPos = startPos + currentPos; 
			adjustRunningTotal(oldStartPos, newStartPos);
			invalidate();
		}
	}
	
	// ================================================================ 
	//       	Fill out the strings for the current line
	// ================================================================
	
	String setPageDate(long lng){		
		// Shifts the stored time forward one hour before reading day and month; day and month are
		// zero-padded to two digits. Formats 0 and 1 give day/month and month/day, formats 2 and 3
		// add the last two digits of the year, and any other format value yields an empty string.
		parent.genericDate.setTime(lng + 60*60*1000);
		parent.cal.setTime(parent.genericDate);
		String d = parent.cal.get(Calendar.DATE) + "";
		if(d.length() < 2) d = "0" + d;
		String m = (parent.cal.get(Calendar.MONTH) + 1) + "";
		if(m.length() < 2) m = "0" + m;
		if(parent.dateFormat == 0) return d + "/" + m;
		if(parent.dateFormat == 1) return m + "/" + d;
		// Takes characters 2 to 4 of the year, which assumes a four-digit year.
		String y = (parent.cal.get(Calendar.YEAR) + "").substring(2, 4);
		if(parent.dateFormat == 2) return d + "/" + m + "/" + y;
		if(parent.dateFormat == 3) return m + "/" + d + "/" + y;
		return "";
	}
	
	String setReconciled(boolean reconciled){ 
		if(reconciled == true) return "r"; 
		return "";
	}
	
	/**
	 * y is the top of this row.
	 */
	void buildLine(Canvas canvas, Transaction selected, int y){
		// y is the row top, so adding lineHeight gives the same baseline formula the header uses.
		int heightAdjustment = y + lineHeight - parent.lineSpacing - (int)paint.descent() + parent.fontAdjustment;
		
		String date = setPageDate(selected.longDate);
		canvas.drawText(date, parent.widthAdjustment, heightAdjustment, paint);
		
		// description is essential
		int tempDescriptionWidth = descriptionWidth;
		// When the reference column is shown but this row has no reference, the description may
		// spill into that column and its spacing.
		if(referenceWidth > 0 && selected.reference.equals("")){
			tempDescriptionWidth = tempDescriptionWidth + referenceWidth + spacing;
		}
		int m = selected.description.length();
		// Drops one character at a time from the end until the measured width fits the column; if
		// not even one character fits, or the text is empty, nothing is drawn. The reference,
		// category and account columns below use the same loop.
		for(int i=0; i<m; i++){
			int r = (int)paint.measureText(selected.description.substring(0, m-i));
			if( r <= tempDescriptionWidth){ 
				canvas.drawText( selected.description.substring(0, m-i), descriptionPosition, heightAdjustment, paint);
				break;
			}
		}
		
		if(referenceWidth > 0){
			m = selected.reference.length();
			for(int i=0; i<m; i++){
				int r = (int)paint.measureText(selected.reference.substring(0, m-i));
				if( r <= referenceWidth){ 
					canvas.drawText( selected.reference.substring(0, m-i), referencePosition, heightAdjustment, paint);
					break;
				}
			}
		}		
		if(categoryWidth > 0){	
			String category = selected.category;
			if(selected.transferFlag) category = "[Transfer]";
			// A split label wins over a transfer label because it is assigned last.
			if(selected.splitFlag) category = "[Split]";			
			m = category.length();
			for(int i=0; i<m; i++){
				int r = (int)paint.measureText(category.substring(0, m-i));
				if( r <= categoryWidth){ 
					canvas.drawText( category.substring(0, m-i), categoryPosition, heightAdjustment, paint);
					break;
				}
			}
		}		
		if(accountWidth > 0){	
			m = selected.account.length();
			for(int i=0; i<m; i++){
				int r = (int)paint.measureText(selected.account.substring(0, m-i));
				if( r <= accountWidth){ 
					canvas.drawText( selected.account.substring(0, m-i), accountPosition, heightAdjustment, paint);
					break;
				}
			}
		}
		
		String str = Utilities.numberToString(selected.amount, false, parent.isEuropeanNumberFormat, parent.isGroupingUsed);	
		if(selected.amount < 0) paint.setColor(parent.colorNegative);
		// Negative amounts are drawn in the negative color, which is reset afterwards so the
		// reconciled mark uses the normal font color.
		canvas.drawText(str, amountPosition + numberWidth - (int)paint.measureText(str), heightAdjustment, paint);
		paint.setColor(parent.colorFont);
		
		// The reconciled mark "r" sits at the right edge, inside the width adjustment margin.
		canvas.drawText(setReconciled(selected.reconciled), width-reconciledWidth-parent.widthAdjustment, heightAdjustment, paint);
	}	
	
	// ================================================================ 
	//       	Calculate the Positions for the Page Columns
	// ================================================================		
	void setPositions(){		
		fontHeight = parent.fontHeight;
		// Rebuilt on each layout pass so the text size follows the current parent.fontHeight.
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(parent.colorFont);
		paint.setTextSize(fontHeight); 
		// Writes a default line spacing of a fifth of the font height back to the parent when none
		// is set.
		if(parent.lineSpacing == 0) parent.lineSpacing = fontHeight/5;
		lineHeight = fontHeight + 2 * parent.lineSpacing;
		
		if(parent.isGroupingUsed){
			numberWidth   = (int) paint.measureText("999,999.99");
		}else{
			numberWidth   = (int) paint.measureText("999999.99"); 
		}
		dateWidth = (int) paint.measureText("99/99");
		if (parent.dateFormat > 1) dateWidth = (int) paint.measureText("99/99/99");
		reconciledWidth = (int) paint.measureText("r");
		minDescriptionWidth = (int) paint.measureText("Long Description");
		
		// Two row heights are reserved for the header and the footer.
		numItemsPage = height/lineHeight-2; 
		spacing = (int) paint.measureText("  ");
	   	// Reference, category and account each get a third of what is left after the minimum
	   	// description and the fixed columns, but never less than the width of "Reference". For
	   	// example width 1000, margins 10, minimum description 150, number 90, date 50, reconciled
	   	// 10 and spacing 10 give (1000-150-20-90-50-10-60)/3 = 206 each.
	   	referenceWidth = (width-minDescriptionWidth-2*parent.widthAdjustment-numberWidth-dateWidth-reconciledWidth-6*spacing)/3;
		referenceWidth = Math.max(referenceWidth, (int) paint.measureText("Reference"));
		accountWidth = referenceWidth;
		categoryWidth = referenceWidth;
	   		
	   	// Continuing the example, 1000-20-90-50-10-3*206-60 = 152, which is at least 150, so every
	   	// column is kept.
	   	descriptionWidth = (width-2*parent.widthAdjustment-numberWidth-dateWidth-reconciledWidth-referenceWidth-categoryWidth-accountWidth-6*spacing);
	   	// When the description is still narrower than its minimum, optional columns are dropped
	   	// one by one and their width plus spacing goes to the description: reference first if
	   	// category is preferred, category first otherwise, and account last.
	   	if(parent.preferCategoryInTransactionView){
	   		if(descriptionWidth < minDescriptionWidth){ descriptionWidth += referenceWidth + spacing; referenceWidth=0;}
	   		if(descriptionWidth < minDescriptionWidth){ descriptionWidth += categoryWidth + spacing; categoryWidth=0;}
	   	}else{
	   		if(descriptionWidth < minDescriptionWidth){ descriptionWidth += categoryWidth + spacing; categoryWidth=0;}
	   		if(descriptionWidth < minDescriptionWidth){ descriptionWidth += referenceWidth + spacing; referenceWidth=0;}
	   	}
	   	if(descriptionWidth < minDescriptionWidth){ descriptionWidth += accountWidth + spacing; accountWidth=0;}
	   		   	
	   	descriptionPosition = parent.widthAdjustment + dateWidth + spacing;		
	   	// Each column starts after the previous one, and a spacing gap is added only when the
	   	// previous optional column is shown, so a dropped column takes up no room.
	   	referencePosition   = descriptionPosition+descriptionWidth+spacing;
	   	categoryPosition    = referencePosition+referenceWidth;
	   	if(referenceWidth > 0) categoryPosition += spacing;
	   	accountPosition     = categoryPosition+categoryWidth;	
	   	if(categoryWidth > 0) accountPosition += spacing;
	   	if(accountWidth > 0) amountPosition = accountPosition+accountWidth + spacing; else amountPosition = accountPosition;
	}
	
	// ================================================================ 
	//       		adjust the running total
	// ================================================================
	void adjustRunningTotal(int oldStartPos, int newStartPos){ 
		// rt is the running total at the cursor row: in normal order it is the sum of that row and
		// every later row (the top row shows totalFound), and in reverse order the sum of that row
		// and every earlier row (the bottom row shows totalFound). Moving the cursor therefore
		// adds or removes only the rows passed over.
		if(parent.runningTotal == false) return;
		if(oldStartPos == newStartPos) return;	
		if(oldStartPos < 0 || newStartPos < 0) return;
		int sum = 0;
		// Normal order: moving down from index 2 to 4 subtracts the amounts of rows 2 and 3, so
		// with rt 100 and amounts 30 and -10, rt becomes 80; moving up adds the rows passed back
		// over.
		if(ts.normalSortOrder){ 
			if(oldStartPos < newStartPos){ 
				for(int i=oldStartPos; i<newStartPos; i++){  
					selected = getTransactionFromIndex(i);
					sum = sum - selected.amount;
				}
			}else{ 
				for(int i=newStartPos; i<oldStartPos; i++){  
					selected = getTransactionFromIndex(i);
					sum = sum + selected.amount;
				}
			}
		}else{ //reverse sort order
			if(oldStartPos < newStartPos){ 
				for(int i=oldStartPos; i<newStartPos; i++){  
					selected = getTransactionFromIndex(i+1);
					sum = sum + selected.amount;
				}
			}else{ 
				for(int i=newStartPos; i<oldStartPos; i++){  
					selected = getTransactionFromIndex(i+1);
					sum = sum - selected.amount;
				}
			}
		}
		rt = rt + sum;
		invalidate();
	}
	

	/**
	 * Runs the find form's search, then on the UI thread replaces the current view with a fresh
	 * FindView so its counts and totals are read from the updated parent.findHt and
	 * parent.totalFound.
	 */
	void processFind(){	
		msg = "";
		ff.execute();
		
		parent.runOnUiThread(new Runnable() {
			public void run() { 
				parent.fv = new FindView(parent, categoryString, false, selectedCategories);
				parent.setContentView(parent.fv);					
			}
		});
	}
	
	// ================================================================       	
	//       		For special messages
	// ================================================================
	void show(String msg, boolean paintHeaderOnly){
		// paintHeaderOnly is stored for callers; onDraw repaints the whole view either way.
		this.paintHeaderOnly = paintHeaderOnly;
		this.msg = msg;
		invalidate();
	}

	// ================================================================
	//       	Handle screen clicks
	// ================================================================
	protected void pointerPressed(int x, int y) {
		lastDragX = x;
		lastDragY = y;
		pointerExecute = false;
		alwaysDisplayMenu = false;
		timePointerOnScreen = System.currentTimeMillis();
		// While the canvas menu is open, a press only moves the menu highlight to the touched
		// entry; pointerReleased decides whether to run it.
		if(showCanvasMenu){
			currentMenuPos = (y - menuHeightPos)/lineHeight; 
			invalidate();
			return;
		}
		// A tap on the header pages up; if already on the first page it moves the cursor to the
		// first row. For example startPos 25 with 12 rows per page becomes 13, keeping the cursor
		// row.
		if(y < lineHeight){ //scroll up
			if(numItems == 0) return;
			int oldStartPos = startPos + currentPos;
			if(startPos == 0){
				currentPos = 0;
				currentY = lineHeight;
			}else{
				startPos = startPos - numItemsPage;
				if(startPos < 0) startPos = 0;
			}
			int newStartPos = startPos + currentPos;
			adjustRunningTotal(oldStartPos, newStartPos);
			invalidate();
		}else if(y > height - lineHeight){ //scroll down
			if(numItems == 0) return;
			int oldStartPos = startPos + currentPos;
			startPos = startPos + numItemsPage;
			if(startPos + currentPos > numItems - 1){
				currentPos = Math.min(numItems, numItemsPage) - 1;
				startPos = numItems - 1 - currentPos ;
				currentY = lineHeight + currentPos*lineHeight;
			}
			int newStartPos = startPos + currentPos;
			adjustRunningTotal(oldStartPos, newStartPos);
			invalidate();
		}else{ //normal click
			pointerExecute = true;
			// A tap on a row selects it; a tap below the last result sets alwaysDisplayMenu so the
			// release opens the menu without moving the cursor.
			int temp = (y - lineHeight)/lineHeight;
			if(startPos+temp < numItems && temp < numItemsPage){ 
				previousPos = currentPos; 
				adjustRunningTotal(previousPos + startPos, temp + startPos);
				currentPos = temp; 
				currentY = lineHeight + currentPos*lineHeight;
				paintWholeScreen = true;
				invalidate();
			}else{
				alwaysDisplayMenu = true;
			}
		}
		
	}
	
	
	protected void pointerReleased(int x, int y) { 
		// A horizontal swipe of more than 250 pixels from the press point goes Home, before any
		// other release handling.
		if(Math.abs(lastDragX - x) > 250){ // home on a slide out
			commandAction("Home");
			return;
		}
		// A release that ends a drag only clears the drag flag, so scrolling never opens the menu.
		if(dragScreen == true){
			dragScreen = false;
			return;
		}
		// Any release closes the canvas menu; the entry under the pointer runs only when the
		// release falls inside the menu box.
		if(showCanvasMenu){
			showCanvasMenu = false;
			invalidate();
			if(x >= menuWidthPos && x <= menuWidthPos + menuWidth){
				if(y >= menuHeightPos && y < menuHeightPos + menuHeight){ // menu was hit
					int temp = (y - menuHeightPos)/lineHeight; 
					processMenuCommand(startMenuPos + temp);
					invalidate();
				}
			}
			return;
		}		
		timePointerOnScreen = System.currentTimeMillis() - timePointerOnScreen;
		// A long press on the header or footer jumps to the first or last result and resets rt
		// directly from the sort order instead of summing every row passed over.
		if(timePointerOnScreen > parent.longTapDelay){ // check for jump to top or bottom
			if(y < lineHeight){
				if(numItems == 0) return;
				startPos = 0;
				currentPos = 0; 
				currentY = lineHeight;
				if(parent.normalSortOrder) rt = parent.totalFound;
				else{
					selected = getTransactionFromIndex(0);
					rt = selected.amount;
				}
				invalidate();
				return;
			}else if(y > height - lineHeight){ 	
				if(numItems == 0) return;
				currentPos = Math.min(numItems, numItemsPage) - 1;
				startPos = numItems - 1 - currentPos ;
				currentY = lineHeight + currentPos*lineHeight;
				if(parent.normalSortOrder){
					selected = getTransactionFromIndex(numItems - 1);
					rt = selected.amount;
				}
				else rt = parent.totalFound;	
				invalidate();
				return;
			}
		}
		// A long press, a tap below the results, or a short tap on a row opens whichever menu
		// style the parent has enabled; short taps on the header or footer leave pointerExecute
		// false and open nothing.
		if(alwaysDisplayMenu || timePointerOnScreen > parent.longTapDelay){
			if(parent.useCanvasMenu){
				showCanvasMenu = true;
				invalidate();
			}else if(parent.useAlertMenu){
				showMenuDialog();	
			}else{
				mActionMode = parent.startActionMode(mActionModeCallback);
			}
		}else{ 
			if(pointerExecute == false) return;
			if(parent.useCanvasMenu){
				showCanvasMenu = true;
				invalidate();
			}else if(parent.useAlertMenu){
				showMenuDialog();	
			}else{
				mActionMode = parent.startActionMode(mActionModeCallback);
			}
		}
	}
	
	protected void pointerDragged(int x, int y) { 
		int oldStartPos = startPos + currentPos;
		// Counts whole rows moved; lastDragY only advances once a full row is reached, so small
		// moves build up across events.
		int difference = (y - lastDragY)/lineHeight;
		if(difference == 0) return;		
		// Dragging down lowers startPos and raises currentPos by the same amount, so the content
		// follows the finger while the selection stays on the same result unless a limit clamps
		// it. For example startPos 10, currentPos 3 dragged down 2 rows gives 8 and 5, still index
		// 13.
		if(difference > 0){ 
			if(showCanvasMenu){
				startMenuPos = startMenuPos - difference;
				if(startMenuPos < 0) startMenuPos = 0;		
				currentMenuPos = currentMenuPos + difference; 
				if(currentMenuPos > Math.min(numMenuItems, numItemsPage)-1) currentMenuPos = Math.min(numMenuItems, numItemsPage)-1;
			}else{
				startPos = startPos - difference;
				if(startPos < 0) startPos = 0;		
				currentPos = currentPos + difference; 
				if(currentPos > Math.min(numItems, numItemsPage)-1) currentPos = Math.min(numItems, numItemsPage)-1;
				currentY = currentPos*lineHeight + lineHeight;
			}
		}
		if(difference < 0){ 
			if(showCanvasMenu){
				startMenuPos = startMenuPos - difference;
				// The menu list cannot start so late that fewer than a page of entries would
				// remain.
				if(startMenuPos + numItemsPage > numMenuItems-1 ) startMenuPos = numMenuItems - numItemsPage;		
				if(startMenuPos < 0) startMenuPos = 0;		
				currentMenuPos = currentMenuPos + difference; 
				if(currentMenuPos < 0) currentMenuPos = 0;
			}else{
				startPos = startPos - difference;
				// When dragging up would pass the last result, the last page is pinned first and
				// the cursor then moves up by the dragged rows.
				if(startPos + currentPos > numItems-1){
					currentPos = Math.min(numItems, numItemsPage) - 1;
					startPos = numItems - 1 - currentPos; 
					currentY = lineHeight + currentPos*lineHeight;
				}	
				currentPos = currentPos + difference; 
				if(currentPos < 0) currentPos = 0;
				currentY = currentPos*lineHeight + lineHeight;
			}
		}
		lastDragY = y;
		int newStartPos = startPos + currentPos;
		adjustRunningTotal(oldStartPos, newStartPos);		
		invalidate();
		// Marks the gesture as a drag so pointerReleased skips tap handling.
		dragScreen = true;
	}	
	
	
	public boolean onGenericMotionEvent(MotionEvent event) { // mouse scroll wheel
		if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
	        switch (event.getAction()) {
	            case MotionEvent.ACTION_SCROLL: {
	                // A negative vertical scroll value (wheel turned toward the user) moves down
	                // one result; any other value moves up.
	                if(event.getAxisValue(MotionEvent.AXIS_VSCROLL) < 0.0f) drawDown();
	                else drawUp();
	                return true;
	            }
	        }
	    }
	    return super.onGenericMotionEvent(event);
	}
	
	@Override 
	public boolean onTouchEvent(MotionEvent event) {
		// Each down, move and up event is passed to the pointer handlers as integer pixel
		// coordinates; other actions are left unhandled.
		int eX = (int)event.getX();
	    int eY = (int)event.getY();
	    switch (event.getAction()) {
	    	case MotionEvent.ACTION_DOWN:
	    	    pointerPressed(eX, eY);
	    	    break;
	    	case MotionEvent.ACTION_UP:
	    		pointerReleased(eX, eY); 
	    		break;
	    	case MotionEvent.ACTION_MOVE:
	    		pointerDragged(eX, eY);
	    	    break;
	    	default:
	    		return false;
		}
	    invalidate();
	    return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent ke) {
		switch(keyCode) { 
	        case KeyEvent.KEYCODE_DPAD_UP:
	        	drawUp();
	        	invalidate();
	        	return true;
	        case KeyEvent.KEYCODE_DPAD_DOWN:
	        	drawDown();
	        	invalidate();
	        	return true;
	        // Page down and right arrow behave like a footer tap, and page up and left arrow like
	        // a header tap.
	        case KeyEvent.KEYCODE_PAGE_DOWN:
	        case KeyEvent.KEYCODE_DPAD_RIGHT:
	    		int oldStartPos = startPos + currentPos;
	    		startPos = startPos + numItemsPage;
				if(startPos + currentPos > numItems - 1){
					currentPos = Math.min(numItems, numItemsPage) - 1;
					startPos = numItems - 1 - currentPos ;
					currentY = lineHeight + currentPos*lineHeight;
				}
				int newStartPos = startPos + currentPos;
				adjustRunningTotal(oldStartPos, newStartPos);
	        	invalidate();
	        	return true;
	        case KeyEvent.KEYCODE_PAGE_UP:
	        case KeyEvent.KEYCODE_DPAD_LEFT: 
				oldStartPos = startPos + currentPos;
				if(startPos == 0){
					currentPos = 0;
					currentY = lineHeight;
				}else{
					startPos = startPos - numItemsPage;
					if(startPos < 0) startPos = 0;
				}
				newStartPos = startPos + currentPos;
				adjustRunningTotal(oldStartPos, newStartPos);
	        	invalidate();
	        	return true;
		}		
		return false;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent ke) {		
		switch(keyCode) { 
			// Home and End keys behave like a long press on the header and footer; the letter keys
			// are shortcuts for menu commands.
			case KeyEvent.KEYCODE_ESCAPE: // escape key
				parent.onBackPressed();
				break;
			case KeyEvent.KEYCODE_MOVE_HOME:	// home key
				if(numItems == 0) break;
				startPos = 0;
				currentPos = 0;
				currentY = lineHeight;	
				if(parent.normalSortOrder){
					rt = parent.totalFound;
				}else{ 
					selected = getTransactionFromIndex(0);
					rt = selected.amount;
				}
				break; 
			case KeyEvent.KEYCODE_MOVE_END:	// End key	
				if(numItems == 0) break;
				currentPos = Math.min(numItems, numItemsPage) - 1;
				startPos = numItems - 1 - currentPos ;
				currentY = lineHeight + currentPos*lineHeight;	
				if(parent.normalSortOrder){
					selected = getTransactionFromIndex(numItems - 1);
					rt = selected.amount;
				}else{ 
					rt = parent.totalFound;
				}
				break; 
			case KeyEvent.KEYCODE_S:
				commandAction("Show");
				break;
			case KeyEvent.KEYCODE_V: 
				commandAction("Switch Views"); 
				break;
			case KeyEvent.KEYCODE_G:
				commandAction("Go To Entry");
				break;
			default: 
				return false;
		}
		invalidate();	
		return true;
	}
	
	// ================================================================
	//       	Canvas Menu
	// ================================================================ 
	void setupCanvasMenu(){
 		// The order here matters: processMenuCommand looks up an index in this vector, the action
 		// bar passes fixed indexes 0 to 3, and the alert dialog passes the position of the tapped
 		// item.
 		startMenuPos = 0;
 		canvasMenu = new Vector(5);
 		canvasMenu.addElement("Show");
 		canvasMenu.addElement("Go To Entry");
 		canvasMenu.addElement("New Find");
 		canvasMenu.addElement("Home");
 		canvasMenu.addElement("Exit");
 	} 
 
 	void displayCanvasMenu(Canvas canvas){  
 		numMenuItems = canvasMenu.size(); 	
 		// The box is sized to the "Go To Entry" label plus a small margin, and centered
 		// horizontally.
 		menuWidth = (int)paint.measureText("Go To Entry") + 10; 
 		menuWidthPos = (width - menuWidth)/2;
 		if(menuWidthPos < 0) menuWidthPos = 0;
 		// Centered vertically between header and footer, but never placed over the header.
 		menuHeightPos = (height - 2*lineHeight - numMenuItems*lineHeight)/2;
 		if(menuHeightPos < lineHeight) menuHeightPos = lineHeight;
 		menuHeight = Math.min(height - 2*lineHeight, numMenuItems*lineHeight); 
 		paint.setColor(parent.colorMessage);
 		canvas.drawRect(menuWidthPos, menuHeightPos, menuWidth + menuWidthPos, menuHeight + menuHeightPos, paint);
 		paint.setColor(parent.colorFont);
 		
 		for(int i=0; i<numItemsPage; i++){	
 			if(startMenuPos + i > numMenuItems-1 ) break;		
 			int heightAdjustment = lineHeight + i*lineHeight + menuHeightPos - parent.lineSpacing - (int) paint.descent() + parent.fontAdjustment;
 			// currentMenuPos is relative to the first visible entry, startMenuPos.
 			if(i == currentMenuPos){
 				paint.setColor(parent.colorCursor);
 				canvas.drawRect(menuWidthPos, lineHeight*i+menuHeightPos, menuWidth + menuWidthPos, lineHeight + lineHeight*i+menuHeightPos, paint); 
 				paint.setColor(parent.colorFont); 				
 			}	
 			String temp = (String)canvasMenu.elementAt(startMenuPos+i);
 			canvas.drawText(temp, menuWidthPos + 3, heightAdjustment, paint); 			
 		} 		
 	}
 	
 	void processMenuCommand(int index){
 		invalidate();
 		commandAction((String)canvasMenu.elementAt(index));
 	}
	
	public void commandAction(String s) { 
		// Exit, Home and Go To Entry all drop the find results and close the transaction store
		// only when this view opened it.
		if(s.equals("Exit") ){
			parent.findHt = null;
			if(parent.tv == null) ts.closeTransactionStore();
			parent.finishAndQuit();
		}else if(s.equals("Home")){ 
			// With the canvas menu still open, Home only closes the menu; pointerReleased closes
			// the menu before running a tapped entry, so Home picked from the menu still goes
			// home.
			if(parent.useCanvasMenu && showCanvasMenu){
				showCanvasMenu = false; 
				invalidate();
				return;
			}
			parent.findHt = null;
			if(parent.tv == null) ts.closeTransactionStore();
			// Returns to the category view when the find was started from there, otherwise to the
			// account view, saving state first if that option is set.
			if(fromCategoryView){
				parent.cv.paintWholeScreen = true;
				parent.cv.paintHeaderOnly = false;
				parent.setContentView(parent.cv);
			}else{ 
				parent.av.paintWholeScreen = true;
				parent.av.paintHeaderOnly = false;
				if(parent.saveStateOnHome) parent.saveState();
				parent.setContentView(parent.av);
			}
		}else if(s.equals("Go To Entry") ){ 
			if(numItems == 0){
				Toast.makeText(parent, "No entry to go to", 2000).show();
				return;
			}
			parent.findHt = null;
			if(parent.tv == null) ts.closeTransactionStore();
			// The account is found by the selected transaction's account name; any existing
			// transaction view has its stores closed before a new one is built and positioned on
			// the selected transaction.
			Account a = parent.av.as.getAccountFromName(selected.account);
			if(parent.tv != null) { 
				parent.tv.ts.closeTransactionStore(); 
				parent.tv.rs.closeRegularStore();  
			}
			parent.tv = new TransactionView(parent, a);
			parent.tv.invalidate();
			parent.tv.goToTransaction(selected);
			parent.setContentView(parent.tv);
		}
		if(s.equals("Show") ){ 
			if(numItems == 0){
				Toast.makeText(parent, "Nothing to show", 2000).show();
				return;
			}
			// The 6 passed to the show form matches the screen number this view records in onDraw.
			parent.gsf = new GenericShowForm(parent, selected, 6);
			parent.setContentView(parent.gsf);	
		}else if(s.equals("New Find")){ 
			parent.setContentView(new FindForm(parent));
		}
	}
	
	/**********************************************************************
	  Dialog menu for this View
	 **********************************************************************/
	public void showMenuDialog(){
		AlertDialog.Builder builder  = new AlertDialog.Builder(parent);
		builder.setItems(R.array.findviewmenuarray, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) { 
		        processMenuCommand(which);
		    }
		});
		builder.create();
		AlertDialog a = builder.create();
		a.show();		
		Paint p = new Paint();
		// The dialog width is sized to the "Go To Entry" label at 16 scaled pixels plus a margin
		// of 90 scaled pixels, keeping the dialog's own height.
		float textSize = 16*this.getResources().getDisplayMetrics().scaledDensity;
		p.setTextSize(textSize);
		int width = (int)(p.measureText("Go To Entry") + 90*this.getResources().getDisplayMetrics().scaledDensity);
		a.getWindow().setLayout(width, a.getWindow().getAttributes().height);
    } 
	
	// ================================================================
	//       	Contextual Action Bar Menu
	// ================================================================ 
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback(){

		// Maps each action bar item to its position in canvasMenu; any other item just closes the
		// action mode.
		public boolean onActionItemClicked(ActionMode mode, MenuItem item){
			int id = item.getItemId();
			if(id == R.id.showFind){
				processMenuCommand(0);
				mode.finish(); 
				return true;
			}else if(id == R.id.goToEntryFind){
				processMenuCommand(1);
				mode.finish();
				return true;
			}else if(id == R.id.newFind){ 
				processMenuCommand(2);
				mode.finish();
				return true;
			}else if(id == R.id.homeFind){ 
				processMenuCommand(3);
				mode.finish();
				return true;
			}else{
				mode.finish();
				return true;
			}
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.menu_findview, menu);
			// Show, New Find and Go To Entry are always shown as action buttons; other items
			// follow the menu resource's own settings.
			menu.findItem(R.id.showFind).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.findItem(R.id.newFind).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.findItem(R.id.goToEntryFind).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clears the stored action mode so a later long press starts a new one.
			mActionMode = null;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}
	};
}
