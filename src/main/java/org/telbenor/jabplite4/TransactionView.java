/*
 * Draws one account's transactions as a paged list on a Canvas and runs every command on them.
 * Each row is read from the TransactionStore index by position. The selection is startPos, the
 * index of the first row on the page, plus currentPos, the row within the page. Every cursor move
 * passes its old and new index to adjustRunningTotal. Touch, mouse wheel, keys, the canvas menu,
 * the dialog menus and the contextual action bar all funnel into commandAction. That method either
 * opens another view or form, or changes the selected transaction through newTransaction,
 * editTransaction, deleteTransaction, moveTransaction or reconcileTransaction. Each of those
 * writes the record and index first, then sync records, the account balance, the category totals
 * and, for a transfer, the other leg.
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
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import java.util.Calendar;
import java.util.Vector;

/**
 * The transactions of one account, drawn on a Canvas. ts holds that account's index, newest first
 * in normal sort order, and rt is the account balance after the transaction under the cursor, at
 * index startPos + currentPos. Every change to a transaction goes through this view, which keeps
 * the account, its categories, a transfer's other leg and the sync records in step.
 */
public class TransactionView extends View {

	JabpLite parent;
	/**
	 * Holds the open record store and, in its ht, the index of this account; changeOtherLeg and
	 * moveTransaction switch it to another account and back.
	 */
	TransactionStore ts;
	/**
	 * Opened in the constructor and closed again in openAccount; no other method here reads it.
	 */
	RegularStore rs;
	Account a;
	/**
	 * t is the transaction under the cursor; oldT is the copy taken before Edit or a date key
	 * changes t, which editTransaction needs to undo the old values.
	 */
	Transaction t, oldT;
	Paint paint;
	int width, height;
	int fontHeight;
	int lineHeight;
	/**
	 * currentY is the top pixel of the cursor row, always lineHeight + currentPos*lineHeight,
	 * because row zero of the screen is the header.
	 */
	int startPos, currentPos, previousPos, numItems, currentY;
	int numberWidth, dateWidth, reconciledWidth, minDescriptionWidth, descriptionWidth, referenceWidth, categoryWidth, numItemsPage, spacing;
	int descriptionPosition, categoryPosition, referencePosition, amountPosition;
	int lastDragX, lastDragY;
	/**
	 * Holds the account balance after the selected transaction, shown in the header.
	 */
	int rt;
	int menuWidthPos, menuHeightPos, menuWidth, menuHeight;
	int numMenuItems, currentMenuPos, startMenuPos;
	/**
	 * Holds the press time until pointerReleased turns it into the length of the press.
	 */
	long timePointerOnScreen;

	/**
	 * Set by a drag so that the following release is not taken as a tap.
	 */
	boolean dragScreen = false;
	boolean pointerExecute;
	/**
	 * Set when a tap lands below the last row, which opens the menu on release.
	 */
	boolean alwaysDisplayMenu = false;
	boolean showCanvasMenu = false;
	boolean showSwitchViewsMenu = false;
	boolean showRegularsMenu = false;

	Vector canvasMenu;
	ActionMode mActionMode;

	/**
	 * The view has no size yet, so the first page is placed with parent.av.numItemsPage, as FindView
	 * does: the newest transaction is selected, on the top row in normal order and on the last row
	 * of the last page otherwise.
	 */
	public TransactionView(Context context, Account a) {
		super(context);
		parent = (JabpLite) context;
		this.a = a;
		// RegularList and TransactionForm take lastAccount as the account of a new entry.
		parent.lastAccount = a.name;
		// Before layout getWidth and getHeight return 0; onDraw notices the real size and calls
		// setPositions again.
		width = getWidth();
		height = getHeight() - parent.heightAdjustment;
		setPositions();
		ts = new TransactionStore(parent, a, false);
		rs = new RegularStore(parent, false);
		numItems = ts.getNumTransactions();
		// The account's current balance is the balance after the newest transaction, which is the
		// row selected below.
		rt = a.current;
		if(ts.normalSortOrder){
			startPos = 0;
			currentPos = 0;
		}else{
			// Worked case: 30 transactions with 12 rows a page give startPos 18 and currentPos 11,
			// the newest row at the bottom.
			startPos = Math.max(numItems - parent.av.numItemsPage, 0);
			currentPos = numItems - startPos - 1;
		}
		currentY = lineHeight + currentPos*lineHeight;
		setupCanvasMenu();
	}

	void adjustPositionsIfNecessary(){
		// Worked case: the page shrinks from 12 rows to 8 with currentPos 10, so startPos grows by
		// 3 and currentPos becomes 7; the same index stays selected, so rt needs no change.
		if(currentPos > numItemsPage-1){ // take care of a screen resize by the user
			startPos += currentPos - numItemsPage + 1 ;
			currentPos = numItemsPage - 1 ;
			currentY = lineHeight + currentPos*lineHeight;
		}
	}

	protected void onDraw(Canvas canvas) {
		// Runs on every draw, so the action bar and the last used view code are set again whenever
		// this view is shown.
		parent.setActionBar();
		parent.lastUsedScreen = 1;
		parent.lastUsedView   = 1;
		// Set while another view rewrites the transactions, so no half-written page is read.
		if(parent.busyWithProcess) return;
		// The first draw after layout, and every resize, recomputes the columns and the page size.
		if(width != getWidth() || height != getHeight() - parent.heightAdjustment ){
			width = getWidth();
			height = getHeight() - parent.heightAdjustment;
			setPositions();
			adjustPositionsIfNecessary();
		}
		showHeader(canvas);
		showPage(canvas);
		showFooter(canvas);
		if(parent.useCanvasMenu && showCanvasMenu) displayCanvasMenu(canvas);
	}

	// ================================================================
	//       		Page layout
	// ================================================================
	void showPage(Canvas canvas){
		paint.setColor(parent.colorBackground);
		canvas.drawRect(0, lineHeight, width, height, paint);
		paint.setColor(parent.colorFont);
		// With no rows, a tap on the page falls below the last row and opens the menu on release.
		if(numItems == 0){
			canvas.drawText("Tap here to add transaction", parent.widthAdjustment, 2*lineHeight, paint);
			return;
		}
		for(int i=0; i<numItemsPage; i++){
			// A short last page stops at the last index instead of reading past the index.
			if((startPos + i) > (numItems-1)) break;
			if(i == currentPos){
				paint.setColor(parent.colorCursor);
				canvas.drawRect(0, lineHeight + i*lineHeight, width, lineHeight + i*lineHeight + lineHeight, paint);
				paint.setColor(parent.colorFont);
			}
			buildLine(canvas, ts.getTransactionFromIndex(startPos + i), lineHeight + i*lineHeight);
		}
		// The commands act on t, so it is left on the cursor row.
		t = ts.getTransactionFromIndex(startPos + currentPos);
	}

	void showHeader(Canvas canvas){
		// The baseline sits in the bottom of the header row: the row's height less the line
		// spacing and the font descent, moved by the user's font adjustment.
		int heightAdjustment = lineHeight - parent.lineSpacing - (int) paint.descent() + parent.fontAdjustment;
		paint.setColor(parent.colorHeading);
		canvas.drawRect(0, 0, width, lineHeight, paint);
		paint.setColor(parent.colorFont);
		// The account name is clipped so it ends a spacing short of the balance column.
		drawFitted(canvas, a.name, parent.widthAdjustment, amountPosition - spacing - parent.widthAdjustment, heightAdjustment);
		if(rt < 0) paint.setColor(parent.colorNegative);
		String str = Utilities.numberToString(rt, false, parent.isEuropeanNumberFormat, parent.isGroupingUsed);
		// Right-aligns the figure: its x is the end of the amount column less the text width.
		canvas.drawText(str, amountPosition + numberWidth - (int)paint.measureText(str), heightAdjustment, paint);
		paint.setColor(parent.colorFont);
	}

	void showFooter(Canvas canvas){
		int heightAdjustment = height - parent.lineSpacing - (int) paint.descent() + parent.fontAdjustment;
		paint.setColor(parent.colorHeading);
		canvas.drawRect(0, height - lineHeight, width, height, paint);
		paint.setColor(parent.colorFont);
		// Shows the account's today and reconciled figures, which do not follow the cursor.
		canvas.drawText("Today " + Utilities.numberToString(a.today, false, parent.isEuropeanNumberFormat, parent.isGroupingUsed)
				+ "   Rec " + Utilities.numberToString(a.reconciled, false, parent.isEuropeanNumberFormat, parent.isGroupingUsed),
				parent.widthAdjustment, heightAdjustment, paint);
	}

	/****************************************************************
	 *   Scroll Screen Up
	 ****************************************************************/
	void drawUp(){
		// At index 0 the call does nothing, so rt is never moved past the first row.
		if((startPos+currentPos) > 0){
			int oldStartPos = startPos + currentPos;
			currentY = currentY - lineHeight;
			previousPos = currentPos;
			currentPos  = currentPos - 1;
			// Moving above the first row scrolls the page instead. For example, startPos 5 and
			// currentPos 0 become startPos 4 with currentPos still 0.
			if(currentY < lineHeight){
				currentY = lineHeight;
				startPos = startPos - 1;
				if(startPos < 0) startPos = 0;
				currentPos = previousPos;
			}
			adjustRunningTotal(oldStartPos, startPos + currentPos);
			invalidate();
		}
	}

	/****************************************************************
	 *   Scroll Screen Down
	 ****************************************************************/
	void drawDown(){
		// At the last index the call does nothing.
		if((startPos+currentPos) < (numItems-1)){
			int oldStartPos = startPos + currentPos;
			currentY = currentY + lineHeight;
			previousPos = currentPos;
			currentPos  = currentPos + 1;
			// The cursor row plus the footer row must fit within the height. With lineHeight 40
			// and height 560, row 11 has currentY 480, and 480 + 80 is not over 560, so it fits;
			// row 12 would not, so the page scrolls by one row.
			if(currentY + 2*lineHeight > height){
				currentY = currentY - lineHeight;
				startPos = startPos + 1;
				currentPos = previousPos;
				if(startPos > (numItems-1)){
					startPos = numItems - 1 - currentPos;
				}
			}
			adjustRunningTotal(oldStartPos, startPos + currentPos);
			invalidate();
		}
	}

	// ================================================================
	//       	Fill out the strings for the current line
	// ================================================================
	String setPageDate(long lng){
		// With adjustDaylightSavings set, one hour is added before the day is read, which can move
		// a time just before midnight onto the next day.
		if(parent.adjustDaylightSavings) parent.genericDate.setTime(lng + 60*60*1000);
		else parent.genericDate.setTime(lng);
		parent.cal.setTime(parent.genericDate);
		String d = parent.cal.get(Calendar.DATE) + "";
		if(d.length() < 2) d = "0" + d;
		String m = (parent.cal.get(Calendar.MONTH) + 1) + "";
		if(m.length() < 2) m = "0" + m;
		if(parent.dateFormat == 0) return d + "/" + m;
		if(parent.dateFormat == 1) return m + "/" + d;
		// Takes the last two digits of a four-digit year, for example 2024 gives 24.
		String y = (parent.cal.get(Calendar.YEAR) + "").substring(2, 4);
		if(parent.dateFormat == 2) return d + "/" + m + "/" + y;
		if(parent.dateFormat == 3) return m + "/" + d + "/" + y;
		// A dateFormat other than 0 to 3 draws no date.
		return "";
	}

	/**
	 * Draws the longest prefix of s that fits in columnWidth; nothing when not one character fits.
	 */
	void drawFitted(Canvas canvas, String s, int x, int columnWidth, int y){
		// Tries the whole string, then drops one character at a time from the end. For a
		// ten-character string in a column that holds six, the seventh measurement draws the
		// six-character prefix.
		int m = s.length();
		for(int i=0; i<m; i++){
			if((int)paint.measureText(s.substring(0, m-i)) <= columnWidth){
				canvas.drawText(s.substring(0, m-i), x, y, paint);
				break;
			}
		}
	}

	/**
	 * y is the top of this row.
	 */
	void buildLine(Canvas canvas, Transaction selected, int y){
		int heightAdjustment = y + lineHeight - parent.lineSpacing - (int)paint.descent() + parent.fontAdjustment;
		canvas.drawText(setPageDate(selected.longDate), parent.widthAdjustment, heightAdjustment, paint);
		int tempDescriptionWidth = descriptionWidth;
		// An empty reference lets the description run into the reference column.
		if(referenceWidth > 0 && selected.reference.equals("")){
			tempDescriptionWidth = tempDescriptionWidth + referenceWidth + spacing;
		}
		drawFitted(canvas, selected.description, descriptionPosition, tempDescriptionWidth, heightAdjustment);
		if(referenceWidth > 0) drawFitted(canvas, selected.reference, referencePosition, referenceWidth, heightAdjustment);
		if(categoryWidth > 0){
			String category = selected.category;
			if(selected.transferFlag) category = "[" + selected.transferAccount + "]";
			// Checked last, so a split shows as [Split] even when it also carries a transfer
			// account.
			if(selected.splitFlag) category = "[Split]";
			drawFitted(canvas, category, categoryPosition, categoryWidth, heightAdjustment);
		}
		String str = Utilities.numberToString(selected.amount, false, parent.isEuropeanNumberFormat, parent.isGroupingUsed);
		if(selected.amount < 0) paint.setColor(parent.colorNegative);
		canvas.drawText(str, amountPosition + numberWidth - (int)paint.measureText(str), heightAdjustment, paint);
		paint.setColor(parent.colorFont);
		// The reconciled mark is drawn at the right edge, after the amount column.
		if(selected.reconciled) canvas.drawText("r", width-reconciledWidth-parent.widthAdjustment, heightAdjustment, paint);
	}

	// ================================================================
	//       	Calculate the Positions for the Page Columns
	// ================================================================
	void setPositions(){
		fontHeight = parent.fontHeight;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(parent.colorFont);
		paint.setTextSize(fontHeight);
		// The default spacing is written to parent, so every view that reads parent.lineSpacing
		// shares it.
		if(parent.lineSpacing == 0) parent.lineSpacing = fontHeight/5;
		lineHeight = fontHeight + 2 * parent.lineSpacing;

		if(parent.isGroupingUsed){
			// The amount column is as wide as a six-digit figure with two decimals, with or
			// without the grouping comma.
			numberWidth   = (int) paint.measureText("999,999.99");
		}else{
			numberWidth   = (int) paint.measureText("999999.99");
		}
		dateWidth = (int) paint.measureText("99/99");
		if (parent.dateFormat > 1) dateWidth = (int) paint.measureText("99/99/99");
		reconciledWidth = (int) paint.measureText("r");
		minDescriptionWidth = (int) paint.measureText("Long Description");

		// The header and footer each take a row. For example, height 560 with lineHeight 40 gives
		// 14 - 2 = 12 rows.
		numItemsPage = height/lineHeight-2;
		spacing = (int) paint.measureText("  ");
		// The space left after the fixed columns and the minimum description is shared by
		// reference and category, each at least as wide as the word "Reference".
		referenceWidth = (width-minDescriptionWidth-2*parent.widthAdjustment-numberWidth-dateWidth-reconciledWidth-5*spacing)/2;
		referenceWidth = Math.max(referenceWidth, (int) paint.measureText("Reference"));
		categoryWidth = referenceWidth;

		descriptionWidth = (width-2*parent.widthAdjustment-numberWidth-dateWidth-reconciledWidth-referenceWidth-categoryWidth-5*spacing);
		// The preference decides which of reference and category is dropped first.
		if(parent.preferCategoryInTransactionView){
			if(descriptionWidth < minDescriptionWidth){ descriptionWidth += referenceWidth + spacing; referenceWidth=0;}
			if(descriptionWidth < minDescriptionWidth){ descriptionWidth += categoryWidth + spacing; categoryWidth=0;}
		}else{
			if(descriptionWidth < minDescriptionWidth){ descriptionWidth += categoryWidth + spacing; categoryWidth=0;}
			if(descriptionWidth < minDescriptionWidth){ descriptionWidth += referenceWidth + spacing; referenceWidth=0;}
		}

		// Columns run date, description, reference, category, amount; a spacing is added after
		// reference and category only when they have width.
		descriptionPosition = parent.widthAdjustment + dateWidth + spacing;
		referencePosition   = descriptionPosition+descriptionWidth+spacing;
		categoryPosition    = referencePosition+referenceWidth;
		if(referenceWidth > 0) categoryPosition += spacing;
		amountPosition      = categoryPosition+categoryWidth;
		if(categoryWidth > 0) amountPosition += spacing;
	}

	// ================================================================
	//       		adjust the running total
	// ================================================================
	void adjustRunningTotal(int oldStartPos, int newStartPos){
		// With running totals off, rt keeps the value set in the constructor or by
		// setRunningTotal, which is the current balance.
		if(parent.runningTotal == false) return;
		if(oldStartPos == newStartPos) return;
		// Guards against index -1, which setRunningTotal passes in reverse order when numItems is
		// 0.
		if(oldStartPos < 0 || newStartPos < 0) return;
		int sum = 0;
		// In normal order index 0 is the newest. Moving from index 0 to index 1 takes off the
		// amount at index 0, so a balance of 100 after a 20 payment shows 80 on the older row.
		if(ts.normalSortOrder){
			if(oldStartPos < newStartPos){
				for(int i=oldStartPos; i<newStartPos; i++) sum = sum - ts.getTransactionFromIndex(i).amount;
			}else{
				for(int i=newStartPos; i<oldStartPos; i++) sum = sum + ts.getTransactionFromIndex(i).amount;
			}
		}else{ //reverse sort order
			// In reverse order the newest row is last, so moving forward to newer rows adds the
			// amounts at indexes old+1 through new. Moving back subtracts the same amounts.
			if(oldStartPos < newStartPos){
				for(int i=oldStartPos; i<newStartPos; i++) sum = sum + ts.getTransactionFromIndex(i+1).amount;
			}else{
				for(int i=newStartPos; i<oldStartPos; i++) sum = sum - ts.getTransactionFromIndex(i+1).amount;
			}
		}
		rt = rt + sum;
		invalidate();
	}

	/**
	 * rt counted again from the account's current balance, which is the balance after the newest
	 * transaction.
	 */
	void setRunningTotal(){
		rt = a.current;
		// Starts from the newest index, where rt equals a.current, and walks to the selection. In
		// reverse order with 10 rows, that is index 9.
		adjustRunningTotal(ts.normalSortOrder ? 0 : numItems - 1, startPos + currentPos);
	}

	/**
	 * Puts the cursor on index i, keeping the page when i is on it. Before the first layout the
	 * page size is taken from parent.av.
	 */
	void goToIndex(int i){
		int page = numItemsPage > 0 ? numItemsPage : parent.av.numItemsPage;
		// Worked case: 30 rows, a page of 12, startPos 0 and i 25, so startPos becomes min(25, 18)
		// = 18 and currentPos 7; with fewer rows than a page, startPos is 0.
		if(i < startPos || i > startPos + page - 1) startPos = Math.max(0, Math.min(i, numItems - page));
		currentPos = i - startPos;
		currentY = lineHeight + currentPos*lineHeight;
		setRunningTotal();
	}

	void goToTransaction(Transaction sel){
		int i = ts.lookUpIndex(sel);
		if(i >= 0) goToIndex(i);
	}

	/**
	 * Used by GetDateForm: selects the oldest transaction on or after that day, or the newest when
	 * all are older.
	 */
	void goToDate(long longDate){
		if(numItems == 0) return;
		long day = Utilities.longToDays(longDate);
		int newest = ts.normalSortOrder ? 0 : numItems - 1;
		// The walk starts at the oldest index and steps toward the newest while the entry's day is
		// before the target day. The index's stored dates are read, so no record is loaded.
		int step = ts.normalSortOrder ? -1 : 1;
		int i = numItems - 1 - newest;
		while(i != newest && Utilities.longToDays(((LongId) ts.ht.get(new Integer(i))).lo) < day) i += step;
		goToIndex(i);
		invalidate();
	}

	// ================================================================
	//       	Changes to transactions
	// ================================================================

	/**
	 * Applies plus and takes off minus (either may be null) on acc, with the account view's
	 * totals, and saves it.
	 */
	void updateAccount(Account acc, Transaction plus, Transaction minus){
		// The two parent calls bracket updateBalance, so the first sees the account before the
		// change and the second after it.
		parent.updateAccountTotal1(acc);
		acc.updateBalance(plus, minus, parent.todayDays);
		parent.updateAccountTotal2(acc);
		// Saved through the account view's store, so parent.av must exist before any change here.
		parent.av.as.saveExistingAccount(acc);
	}

	/**
	 * The account is read again from the store, since an edit in the account view can give it a
	 * new record id, and a is then brought up to date.
	 */
	void updateThisAccount(Transaction plus, Transaction minus){
		Account acc = parent.av.as.getAccountFromName(a.name);
		updateAccount(acc, plus, minus);
		a.clone(acc);
	}

	/**
	 * Applies plus to its categories and takes minus off (either may be null), split by split for
	 * a split; transfers have no category. Category totals hold minus the sum of the amounts.
	 */
	void updateCategories(Transaction plus, Transaction minus){
		CategoryStore cs;
		if(parent.cv == null) cs = new CategoryStore(parent, true);
		else cs = parent.cv.cs;
		// Both passes share the one store, opened only when the category view is closed and then
		// closed at the end.
		updateCategories(cs, minus, false);
		updateCategories(cs, plus, true);
		if(parent.cv == null) cs.closeCategoryStore();
	}

	void updateCategories(CategoryStore cs, Transaction x, boolean add){
		if(x == null || x.transferFlag) return;
		SplitStore parts = x.ss;
		// A plain transaction is wrapped as a one-part SplitStore, so plain and split transactions
		// share the loop below.
		if(!x.splitFlag){
			parts = new SplitStore();
			Split sp = new Split();
			sp.category = x.category;
			sp.amount = x.amount;
			parts.addSplit(sp);
		}
		for(int i=0; i<parts.size(); i++){
			Split sp = parts.getSplit(i);
			Category cat = cs.getCategoryFromName(sp.category);
			// The category view's total loses the category's old figure here and gains its new one
			// after the update, so it changes by the difference only.
			if(parent.cv != null) parent.cv.totalCurrent -= cat.current;
			if(add) cat.updateBalance(sp, null);
			else cat.updateBalance(null, sp);
			if(parent.cv != null){
				parent.cv.totalCurrent += cat.current;
				parent.cv.checkMinMax(cat);
			}
			// Each part is saved at once, so a split with two parts in one category updates and
			// saves that category twice.
			cs.saveExistingCategory(cat);
		}
	}

	/**
	 * The other leg of transfer x is in x.transferAccount, on the same day with the opposite
	 * amount and the same description and reference. It is replaced by a copy that follows newX
	 * (deleted when newX is null) and that account's balance is changed to match; its own
	 * reconciled flag is kept. The index is left on this view's account.
	 */
	void changeOtherLeg(Transaction x, Transaction newX, boolean sync){
		// x carries the old values, which the other leg still holds, so editTransaction passes
		// oldT here.
		Account other = parent.av.as.getAccountFromName(x.transferAccount);
		// getIndex replaces ts.ht, so this account's index must be stored first or its latest
		// changes would be lost.
		ts.setIndex(a);
		ts.getIndex(other);
		Transaction leg = null;
		for(int i=0; i<ts.getNumTransactions(); i++){
			Transaction y = ts.getTransactionFromIndex(i);
			// The first match wins; if two identical legs exist on that day, only the first in
			// index order is changed.
			if(y.transferFlag && y.transferAccount.equals(x.account) && y.amount == -x.amount
					&& Utilities.longToDays(y.longDate) == Utilities.longToDays(x.longDate)
					&& y.description.equals(x.description) && y.reference.equals(x.reference)){
				leg = y;
				break;
			}
		}
		if(leg != null){
			ts.deleteTransaction(leg);
			ts.deleteIndex(leg);
			if(sync && parent.syncMode) parent.sync.saveSyncRecord(ts.toByteArray(leg), -7);
			Transaction newLeg = null;
			if(newX != null){
				// The copy keeps the leg's own account, reconciled flag and other fields; only the
				// shared values are taken from newX.
				newLeg = new Transaction().clone(leg);
				newLeg.description = newX.description;
				newLeg.amount = -newX.amount;
				newLeg.longDate = newX.longDate;
				newLeg.reference = newX.reference;
				newLeg.transferAccount = newX.account;
				// ts.ht is the other account's index at this point, so the new leg is indexed
				// there.
				newLeg.id = ts.saveNewTransaction(newLeg);
				if(sync && parent.syncMode) parent.sync.saveSyncRecord(ts.toByteArray(newLeg), 7);
			}
			updateAccount(other, newLeg, leg);
		}
		// The other account's index is stored, then this account's index is loaded back for the
		// rest of the view.
		ts.setIndex(other);
		ts.getIndex(a);
	}

	/**
	 * Only this account's side: TransferForm writes the other leg of a new transfer itself.
	 */
	void newTransaction(Transaction tr){
		// The record and its index entry come first, since goToTransaction below looks the id up
		// in the index.
		tr.id = ts.saveNewTransaction(tr);
		if(parent.syncMode) parent.sync.saveSyncRecord(ts.toByteArray(tr), 7);
		updateThisAccount(tr, null);
		updateCategories(tr, null);
		// numItems must be raised before goToTransaction, because goToIndex clamps the page with
		// it.
		numItems++;
		goToTransaction(tr);
		invalidate();
	}

	/**
	 * tr replaces oldT, the copy taken before the form or the date keys changed it. The record is
	 * written again, because its length may change. dateOnly (the + and - keys) leaves the
	 * categories alone, since only the date moved.
	 */
	void editTransaction(Transaction tr, boolean dateOnly){
		// The old record is removed and a new one is added, so tr gets a new id and may take a new
		// index position when its date changed.
		ts.deleteTransaction(oldT);
		ts.deleteIndex(oldT);
		tr.id = ts.saveNewTransaction(tr);
		if(parent.syncMode){
			parent.sync.saveSyncRecord(ts.toByteArray(oldT), -7);
			parent.sync.saveSyncRecord(ts.toByteArray(tr), 7);
		}
		updateThisAccount(tr, oldT);
		if(!dateOnly) updateCategories(tr, oldT);
		// Only this transaction's transfer flag is checked; the other leg is found through oldT's
		// values.
		if(tr.transferFlag) changeOtherLeg(oldT, tr, true);
		goToTransaction(tr);
		invalidate();
	}

	void deleteTransaction(Transaction tr){
		deleteTransaction(tr, true);
	}

	/**
	 * sync is false for TransactionForm's "Delete (no sync)", which writes no sync record.
	 */
	void deleteTransaction(Transaction tr, boolean sync){
		ts.deleteTransaction(tr);
		ts.deleteIndex(tr);
		// The record bytes are still in tr after the store deletes it, so the sync record can
		// still be built.
		if(sync && parent.syncMode) parent.sync.saveSyncRecord(ts.toByteArray(tr), -7);
		updateThisAccount(null, tr);
		updateCategories(null, tr);
		// Passing null deletes the other leg without a replacement, and sync applies to that leg
		// as well.
		if(tr.transferFlag) changeOtherLeg(tr, null, sync);
		removeRow();
	}

	/**
	 * Called by MoveForm, which refuses this account and the transfer account. Categories stay
	 * as they are.
	 */
	void moveTransaction(Transaction tr, String accountName){
		// The copy keeps the old account name and id, which the delete, the balance change and the
		// other leg lookup all need.
		Transaction old = new Transaction().clone(tr);
		ts.deleteTransaction(old);
		ts.deleteIndex(old);
		updateThisAccount(null, old);
		tr.account = accountName;
		Account to = parent.av.as.getAccountFromName(accountName);
		ts.setIndex(a);
		// Switches the index to the target account, so the new record is indexed there and not in
		// this view.
		ts.getIndex(to);
		tr.id = ts.saveNewTransaction(tr);
		ts.setIndex(to);
		ts.getIndex(a);
		// The target account gains the amount; this account lost it through updateThisAccount
		// above.
		updateAccount(to, tr, null);
		if(parent.syncMode){
			parent.sync.saveSyncRecord(ts.toByteArray(old), -7);
			parent.sync.saveSyncRecord(ts.toByteArray(tr), 7);
		}
		// The other leg's transfer account becomes tr.account, so it points at the new account.
		if(tr.transferFlag) changeOtherLeg(old, tr, true);
		removeRow();
	}

	/**
	 * After a row has gone, the cursor moves back a row if it was on the last one, as
	 * AccountView.deleteAccount does.
	 */
	void removeRow(){
		numItems--;
		if(numItems > 0){
			// Worked case: with 10 rows and the cursor on index 9, a delete leaves 9 rows, so
			// currentPos drops by one; with the cursor on the top row of its page, startPos drops
			// instead.
			if((startPos + currentPos) > numItems - 1){
				if(currentPos > 0){
					currentY -= lineHeight;
					currentPos--;
				}else{
					startPos--;
				}
			}
		}
		// The selected index now holds a different transaction, so rt is counted again from the
		// current balance.
		setRunningTotal();
		invalidate();
	}

	/**
	 * Only the flag changes, so the record keeps its length and is written in place. Sync record
	 * type 10 carries the new flag.
	 */
	void reconcileTransaction(Transaction tr){
		Transaction old = new Transaction().clone(tr);
		tr.reconciled = !tr.reconciled;
		ts.saveExistingTransaction(tr);
		if(parent.syncMode) parent.sync.saveSyncRecord(ts.toByteArray(tr), 10);
		// The copy with the old flag is taken off and tr added, so the account's reconciled figure
		// follows the flag.
		updateThisAccount(tr, old);
		invalidate();
	}

	/**
	 * Keys 1 to 9 open the transactions of the nth account listed in the account view.
	 */
	void openAccount(int n){
		// n is zero-based, so key 1 opens the first listed account.
		if(n > parent.av.numItems - 1){
			Toast.makeText(parent, "Too few accounts", Toast.LENGTH_LONG).show();
			return;
		}
		Account acc = parent.av.as.getAccountFromIndex2(n);
		// closeTransactionStore stores this account's index before the new view opens its own
		// store.
		ts.closeTransactionStore();
		rs.closeRegularStore();
		parent.tv = new TransactionView(parent, acc);
		parent.setContentView(parent.tv);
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
		if(showCanvasMenu){
			// The row under the finger inside the menu is highlighted; the choice is made on
			// release.
			currentMenuPos = (y - menuHeightPos)/lineHeight;
			invalidate();
			return;
		}
		// A tap on the header pages up; on the first page it moves the cursor to the top row
		// instead.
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
			adjustRunningTotal(oldStartPos, startPos + currentPos);
			invalidate();
		}else if(y > height - lineHeight){ //scroll down
			if(numItems == 0) return;
			int oldStartPos = startPos + currentPos;
			startPos = startPos + numItemsPage;
			// Paging past the end puts the last transaction on the bottom row. For example, 30
			// rows with a page of 12 give currentPos 11 and startPos 18.
			if(startPos + currentPos > numItems - 1){
				currentPos = Math.min(numItems, numItemsPage) - 1;
				startPos = numItems - 1 - currentPos ;
				currentY = lineHeight + currentPos*lineHeight;
			}
			adjustRunningTotal(oldStartPos, startPos + currentPos);
			invalidate();
		}else{ //normal click
			pointerExecute = true;
			// Turns the y position into a page row, subtracting the header row first.
			int temp = (y - lineHeight)/lineHeight;
			if(startPos+temp < numItems){
				previousPos = currentPos;
				adjustRunningTotal(previousPos + startPos, temp + startPos);
				currentPos = temp;
				currentY = lineHeight + currentPos*lineHeight;
				invalidate();
			}else{
				alwaysDisplayMenu = true;
			}
		}
	}

	void openMenu(){
		if(parent.useCanvasMenu){
			showCanvasMenu = true;
			invalidate();
		}else if(parent.useAlertMenu){
			showMenuDialog();
		}else{
			mActionMode = parent.startActionMode(mActionModeCallback);
		}
	}

	protected void pointerReleased(int x, int y) {
		// A horizontal swipe over 250 pixels opens the switch views choice, whatever the vertical
		// position.
		if(Math.abs(lastDragX - x) > 250){
			commandAction("Switch Views");
			dragScreen = false;
			return;
		}
		if(dragScreen){
			dragScreen = false;
			return;
		}
		if(showCanvasMenu){
			showCanvasMenu = false;
			invalidate();
			if(x >= menuWidthPos && x <= menuWidthPos + menuWidth && y >= menuHeightPos && y <= menuHeightPos + menuHeight){
				// startMenuPos is added because the menu may have been scrolled by dragging.
				int i = (y - menuHeightPos)/lineHeight + startMenuPos;
				if(showSwitchViewsMenu){
					showSwitchViewsMenu = false;
					processSwitchViewsMenu(i);
				}else if(showRegularsMenu){
					showRegularsMenu = false;
					processRegularsMenu(i);
				}else{
					processMenuCommand(i);
				}
			}else{
				// Releasing outside the menu closes it and restores the main entries, in case a
				// sub menu was showing.
				setupCanvasMenu();
				showSwitchViewsMenu = false;
				showRegularsMenu = false;
			}
			return;
		}
		timePointerOnScreen = System.currentTimeMillis() - timePointerOnScreen;
		// A long press on the header or footer jumps to the first or last row.
		if(timePointerOnScreen > parent.longTapDelay && numItems > 0){
			if(y < lineHeight){
				startPos = 0;
				currentPos = 0;
				currentY = lineHeight;
				setRunningTotal();
				invalidate();
				return;
			}else if(y > height - lineHeight){
				currentPos = Math.min(numItems, numItemsPage) - 1;
				startPos = numItems - 1 - currentPos ;
				currentY = lineHeight + currentPos*lineHeight;
				setRunningTotal();
				invalidate();
				return;
			}
		}
		if(alwaysDisplayMenu){
			openMenu();
			return;
		}
		// Only a tap on a row goes on to open the menu or edit.
		if(!pointerExecute) return;
		// showMenuTransactionView chooses which of a short and a long tap opens the menu; the other
		// edits the transaction.
		if((parent.showMenuTransactionView && timePointerOnScreen <= parent.longTapDelay) || (!parent.showMenuTransactionView && timePointerOnScreen > parent.longTapDelay)){
			openMenu();
			return;
		}
		commandAction("Edit");
	}

	protected void pointerDragged(int x, int y) {
		int oldStartPos = startPos + currentPos;
		// Movement is counted in whole rows; a move of less than a row returns early without
		// updating lastDragY, so small moves add up.
		int difference = (y - lastDragY)/lineHeight;
		if(difference == 0) return;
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
				if(startMenuPos + numItemsPage > numMenuItems-1 ) startMenuPos = numMenuItems - numItemsPage;
				if(startMenuPos < 0) startMenuPos = 0;
				currentMenuPos = currentMenuPos + difference;
				if(currentMenuPos < 0) currentMenuPos = 0;
			}else{
				startPos = startPos - difference;
				// Dragging up past the end puts the last transaction on the bottom row before the
				// cursor is moved.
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
		if(!showCanvasMenu) adjustRunningTotal(oldStartPos, startPos + currentPos);
		invalidate();
		// Marks the gesture as a drag, so the release does not act as a tap.
		dragScreen = true;
	}

	public boolean onGenericMotionEvent(MotionEvent event) { // mouse scroll wheel
		if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_SCROLL: {
					// A negative vertical scroll value moves the cursor down one row, and any
					// other value moves it up.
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
				// Other actions, such as cancel, are not consumed.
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
			// Paging down behaves as a tap on the footer.
			case KeyEvent.KEYCODE_PAGE_DOWN:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				int oldStartPos = startPos + currentPos;
				startPos = startPos + numItemsPage;
				if(startPos + currentPos > numItems - 1){
					currentPos = Math.min(numItems, numItemsPage) - 1;
					startPos = numItems - 1 - currentPos ;
					currentY = lineHeight + currentPos*lineHeight;
				}
				adjustRunningTotal(oldStartPos, startPos + currentPos);
				invalidate();
				return true;
			case KeyEvent.KEYCODE_PAGE_UP:
			// Paging up behaves as a tap on the header.
			case KeyEvent.KEYCODE_DPAD_LEFT:
				oldStartPos = startPos + currentPos;
				if(startPos == 0){
					currentPos = 0;
					currentY = lineHeight;
				}else{
					startPos = startPos - numItemsPage;
					if(startPos < 0) startPos = 0;
				}
				adjustRunningTotal(oldStartPos, startPos + currentPos);
				invalidate();
				return true;
		}
		return false;
	}

	/**
	 * The shortcuts are those GenericShowForm lists for this view (type 9).
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent ke) {
		switch(keyCode) {
			case KeyEvent.KEYCODE_ESCAPE:
				parent.onBackPressed();
				break;
			case KeyEvent.KEYCODE_MOVE_HOME:
				startPos = 0;
				currentPos = 0;
				currentY = lineHeight;
				setRunningTotal();
				break;
			case KeyEvent.KEYCODE_MOVE_END:
				// Without this guard, an empty list would give currentPos -1.
				if(numItems == 0) break;
				currentPos = Math.min(numItems, numItemsPage) - 1;
				startPos = numItems - 1 - currentPos ;
				currentY = lineHeight + currentPos*lineHeight;
				setRunningTotal();
				break;
			case KeyEvent.KEYCODE_H: commandAction("Home"); break;
			case KeyEvent.KEYCODE_N: commandAction("New"); break;
			case KeyEvent.KEYCODE_E: commandAction("Edit"); break;
			case KeyEvent.KEYCODE_D: commandAction("Delete"); break;
			case KeyEvent.KEYCODE_S: commandAction("Show"); break;
			case KeyEvent.KEYCODE_V: commandAction("Switch Views"); break;
			case KeyEvent.KEYCODE_G: commandAction("Go To Date"); break;
			case KeyEvent.KEYCODE_L: commandAction("Select Regular"); break;
			case KeyEvent.KEYCODE_C: commandAction("Copy"); break;
			case KeyEvent.KEYCODE_M: commandAction("Move"); break;
			case KeyEvent.KEYCODE_R: commandAction("Reconcile"); break;
			case KeyEvent.KEYCODE_PLUS:
			case KeyEvent.KEYCODE_NUMPAD_ADD:
				commandAction("Increment Date");
				break;
			case KeyEvent.KEYCODE_MINUS:
			case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:
				commandAction("Decrement Date");
				break;
			case KeyEvent.KEYCODE_K:
				parent.gsf = new GenericShowForm(parent, null, 9);
				parent.setContentView(parent.gsf);
				break;
			case KeyEvent.KEYCODE_1: case KeyEvent.KEYCODE_2: case KeyEvent.KEYCODE_3: case KeyEvent.KEYCODE_4:
			case KeyEvent.KEYCODE_5: case KeyEvent.KEYCODE_6: case KeyEvent.KEYCODE_7: case KeyEvent.KEYCODE_8:
			case KeyEvent.KEYCODE_9:
				// The key codes for 1 to 9 are consecutive, so KEYCODE_1 maps to 0 and KEYCODE_9
				// to 8.
				openAccount(keyCode - KeyEvent.KEYCODE_1);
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
	/**
	 * The order here must match R.array.transactionviewmenuarray, because the dialog passes its
	 * row to processMenuCommand, which reads canvasMenu.
	 */
	void setupCanvasMenu(){
		startMenuPos = 0;
		currentMenuPos = 0;
		canvasMenu = new Vector(15);
		canvasMenu.addElement("Home");
		canvasMenu.addElement("New");
		canvasMenu.addElement("Edit");
		canvasMenu.addElement("Delete");
		canvasMenu.addElement("Show");
		canvasMenu.addElement("Copy");
		canvasMenu.addElement("Move");
		canvasMenu.addElement("Reconcile");
		canvasMenu.addElement("Regulars");
		canvasMenu.addElement("Create Standing Order");
		canvasMenu.addElement("Go To Date");
		canvasMenu.addElement("Switch Views");
		canvasMenu.addElement("Find");
		canvasMenu.addElement("Toggle Default Action");
		canvasMenu.addElement("Exit");
		// The menu is as wide as its longest entry plus a margin.
		menuWidth = (int) paint.measureText("Create Standing Order") + 10;
	}

	void setupSwitchViewsMenu(){
		startMenuPos = 0;
		currentMenuPos = 0;
		canvasMenu = new Vector(6);
		canvasMenu.addElement("Accounts");
		canvasMenu.addElement("Transactions");
		canvasMenu.addElement("Categories");
		canvasMenu.addElement("Standing Orders");
		canvasMenu.addElement("Investments");
		canvasMenu.addElement("Currencies");
		menuWidth = (int) paint.measureText("Standing Orders") + 10;
	}

	/**
	 * The order here must match R.array.regularsmenuarray.
	 */
	void setupRegularsMenu(){
		startMenuPos = 0;
		currentMenuPos = 0;
		canvasMenu = new Vector(2);
		canvasMenu.addElement("Select Regular");
		canvasMenu.addElement("Create Regular");
		menuWidth = (int) paint.measureText("Select Regular") + 10;
	}

	void displayCanvasMenu(Canvas canvas){
		numMenuItems = canvasMenu.size();
		menuWidthPos = (width - menuWidth)/2;
		if(menuWidthPos < 0) menuWidthPos = 0;
		// Centres the menu between the header and footer, but never above the first page row.
		menuHeightPos = (height - 2*lineHeight - numMenuItems*lineHeight)/2;
		if(menuHeightPos < lineHeight) menuHeightPos = lineHeight;
		// A menu taller than the page area is cut to it and shows at most numItemsPage entries,
		// scrolled by startMenuPos.
		menuHeight = Math.min(height - 2*lineHeight, numMenuItems*lineHeight);
		paint.setColor(parent.colorMessage);
		canvas.drawRect(menuWidthPos, menuHeightPos, menuWidth + menuWidthPos, menuHeight + menuHeightPos, paint);
		paint.setColor(parent.colorFont);
		for(int i=0; i<numItemsPage; i++){
			if(startMenuPos + i > numMenuItems-1 ) break;
			int heightAdjustment = lineHeight + i*lineHeight + menuHeightPos - parent.lineSpacing - (int) paint.descent() + parent.fontAdjustment;
			if(i == currentMenuPos){
				paint.setColor(parent.colorCursor);
				canvas.drawRect(menuWidthPos, lineHeight*i+menuHeightPos, menuWidth + menuWidthPos, lineHeight + lineHeight*i+menuHeightPos, paint);
				paint.setColor(parent.colorFont);
			}
			canvas.drawText((String)canvasMenu.elementAt(startMenuPos+i), menuWidthPos + 3, heightAdjustment, paint);
		}
	}

	void processMenuCommand(int x){
		invalidate();
		commandAction((String)canvasMenu.elementAt(x));
	}

	void processSwitchViewsMenu(int x){
		// The main menu is restored first, so the canvas menu opens at its top next time.
		setupCanvasMenu();
		switch(x){
			case 0: commandAction("Accounts"); break;
			case 1: commandAction("Transactions"); break;
			case 2: commandAction("Categories"); break;
			case 3: commandAction("Standing Orders"); break;
			case 4: commandAction("Investments"); break;
			case 5: commandAction("Currencies"); break;
		}
	}

	void processRegularsMenu(int x){
		// The command is read before setupCanvasMenu replaces the vector x indexes.
		String cmd = (String)canvasMenu.elementAt(x);
		setupCanvasMenu();
		commandAction(cmd);
	}

	/**
	 * Commands from the menus, the action bar (by title) and the keys.
	 */
	public void commandAction(String label) {
		// Transactions are about to change, so a saved index file no longer holds.
		if(parent.saveStateOnHome) parent.ixs.selfDestruct();
		// With the canvas menu open, Exit only closes the menu and the app keeps running.
		if(label.equals("Exit")){
			if(parent.useCanvasMenu && showCanvasMenu){
				showCanvasMenu = false;
				invalidate();
				return;
			}
			parent.finishAndQuit();
			return;
		}
		if(label.equals("Home") || label.equals("Accounts")){
			// Stores this account's index in parent.transactionHt before leaving, so the account
			// view works with the latest one.
			ts.setIndex(a);
			parent.setContentView(parent.av);
			return;
		}
		if(label.equals("New")){
			Transaction tr = new Transaction();
			tr.account = a.name;
			// The new transaction belongs to this view's account; the form sets the other fields.
			parent.trf = new TransactionForm(parent, tr, false, "New");
			parent.setContentView(parent.trf);
			return;
		}
		if(label.equals("Go To Date")){
			parent.setContentView(new GetDateForm(parent, 0));
			return;
		}
		if(label.equals("Regulars")){
			setupRegularsMenu();
			if(parent.useCanvasMenu){
				showCanvasMenu = true;
				showRegularsMenu = true;
				invalidate();
			}else{
				showRegularsDialog();
			}
			return;
		}
		if(label.equals("Select Regular")){
			parent.lastAccount = a.name;
			parent.setContentView(new RegularList(parent, false));
			return;
		}
		if(label.equals("Switch Views") || label.equals("Switch")){
			if(parent.useCanvasMenu){
				showCanvasMenu = true;
				showSwitchViewsMenu = true;
				setupSwitchViewsMenu();
				invalidate();
			}else{
				showSwitchViewsDialog();
			}
			return;
		}
		if(label.equals("Find")){
			parent.setContentView(new FindForm(parent));
			return;
		}
		if(label.equals("Toggle Default Action")){
			parent.showMenuTransactionView = !parent.showMenuTransactionView;
			if(parent.showMenuTransactionView) Toast.makeText(parent, "Default action: show menu\nLong tap action: edit transaction", Toast.LENGTH_LONG).show();
			else Toast.makeText(parent, "Default action: edit transaction\nLong tap action: show menu", Toast.LENGTH_LONG).show();
			return;
		}
		if(label.equals("Transactions")){
			Toast.makeText(parent, "Already in Transactions View", Toast.LENGTH_LONG).show();
			return;
		}
		if(label.equals("Categories")){
			if(parent.cv == null) parent.cv = new CategoryView(parent);
			parent.setContentView(parent.cv);
			return;
		}
		if(label.equals("Standing Orders")){
			if(parent.sov == null) parent.sov = new StandingOrderView(parent);
			parent.setContentView(parent.sov);
			return;
		}
		if(label.equals("Investments")){
			if(parent.iv == null) parent.iv = new InvestmentView(parent);
			parent.setContentView(parent.iv);
			return;
		}
		if(label.equals("Currencies")){
			if(parent.ccyv == null) parent.ccyv = new CurrencyView(parent);
			parent.setContentView(parent.ccyv);
			return;
		}

		// The remaining commands act on the transaction under the cursor, read here so that they
		// do not depend on a page having been drawn.
		if(numItems == 0){
			Toast.makeText(parent, "No transaction selected", Toast.LENGTH_LONG).show();
			return;
		}
		t = ts.getTransactionFromIndex(startPos + currentPos);
		if(label.equals("Edit")){
			// The form changes t directly, so the old values must be copied before it opens.
			oldT = new Transaction().clone(t);
			parent.trf = new TransactionForm(parent, t, false, "Edit");
			parent.setContentView(parent.trf);
		}else if(label.equals("Delete")){
			parent.trf = new TransactionForm(parent, t, false, "Delete");
			parent.setContentView(parent.trf);
		}else if(label.equals("Show")){
			parent.gsf = new GenericShowForm(parent, t, 2);
			parent.setContentView(parent.gsf);
		}else if(label.equals("Copy")){
			Transaction tr = new Transaction().clone(t);
			// The copy starts with id 0 and unreconciled; every other field comes from t.
			tr.id = 0;
			tr.reconciled = false;
			parent.trf = new TransactionForm(parent, tr, false, "Copy");
			parent.setContentView(parent.trf);
		}else if(label.equals("Move")){
			parent.setContentView(new MoveForm(parent, t));
		}else if(label.equals("Reconcile")){
			reconcileTransaction(t);
		}else if(label.equals("Increment Date") || label.equals("Decrement Date")){
			oldT = new Transaction().clone(t);
			// 86400000 ms is one day (24 × 60 × 60 × 1000), so the key moves the date a day
			// forward or back.
			t.longDate += (label.equals("Increment Date") ? 1 : -1) * 86400000L;
			editTransaction(t, true);
		}else if(label.equals("Create Regular")){
			parent.setContentView(new RegularForm2(parent, new Regular().createFromTransaction(t), "New"));
		}else if(label.equals("Create Standing Order")){
			parent.sof = new StandingOrderForm(parent, new StandingOrder().createFromTransaction(t), "New");
			parent.setContentView(parent.sof);
		}
	}

	/**********************************************************************
	  Dialog menus for this View
	 **********************************************************************/
	void showDialog(int items, String widest, DialogInterface.OnClickListener listener){
		AlertDialog.Builder builder = new AlertDialog.Builder(parent);
		builder.setItems(items, listener);
		AlertDialog dialog = builder.create();
		dialog.show();
		Paint p = new Paint();
		// The width is the widest label at 16 scaled pixels plus a 90-scaled-pixel margin, set
		// after show so the dialog's own layout does not replace it.
		p.setTextSize(16*getResources().getDisplayMetrics().scaledDensity);
		int dialogWidth = (int)(p.measureText(widest) + 90*getResources().getDisplayMetrics().scaledDensity);
		dialog.getWindow().setLayout(dialogWidth, dialog.getWindow().getAttributes().height);
	}

	public void showMenuDialog(){
		showDialog(R.array.transactionviewmenuarray, "Create Standing Order", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				processMenuCommand(which);
			}
		});
	}

	public void showSwitchViewsDialog(){
		showDialog(R.array.switchviewsarray, "Standing Orders", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				processSwitchViewsMenu(which);
			}
		});
	}

	public void showRegularsDialog(){
		showDialog(R.array.regularsmenuarray, "Select Regular", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				processRegularsMenu(which);
			}
		});
	}

	// ================================================================
	//       	Contextual Action Bar Menu
	// ================================================================
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback(){

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.menu_transactionview, menu);
			menu.findItem(R.id.newTransaction).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.findItem(R.id.editTransaction).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.findItem(R.id.switchViewsTransaction).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			// When the view is wider than tall there is room for Show on the bar as well.
			if(width > height) menu.findItem(R.id.showTransaction).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// The menu never changes after creation, so nothing needs updating here.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// Titles are the command names.
			commandAction(item.getTitle().toString());
			// The action bar closes after each command.
			mode.finish();
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			mActionMode = null;
		}
	};
}
