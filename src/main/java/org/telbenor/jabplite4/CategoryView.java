/*
 * Shows the categories as a scrolling list, each row holding a name column and one or two
 * right-aligned amount columns, with a heading line above and a totals line below. Touches, drags,
 * mouse-wheel scrolls and keys move a cursor whose absolute index is always startPos+currentPos,
 * and they open a menu (drawn on the canvas, an alert dialog, or an action mode) whose choices all
 * go through commandAction. Edits and deletes change CategoryStore at once, then run() on a
 * separate thread rewrites standing orders, regulars and transactions to the new name; Find and
 * Filter also run on that thread. Work on that thread reaches the screen only through handler
 * posts to the main looper. Edit and Delete clone the cursor category into oldC before the form
 * opens, because editCategory and the rename job rely on that copy.
 */
package org.telbenor.jabplite4;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.ActionMode;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Implements Runnable so that runThread can start the long store rewrites and searches on a new
 * thread, with runMode choosing the job.
 */
public class CategoryView extends View implements Runnable {
	/**
	 * min/max amounts bound every current balance and the grand total, and they always include
	 * zero; setPositions uses them to choose how wide the number columns are.
	 */
	int startPos, runMode, maxCategoryAmount, minCategoryAmount;
	/**
	 * Set by processFilter2 once filterVector has been built; showPage then draws filter amounts
	 * taken from it, by category index.
	 */
	boolean filterFlag = false;
	JabpLite parent;
	String msg = "";
	Thread thread;
	Vector filterVector, canvasMenu;
	/**
	 * c is the category under the cursor and is refreshed by showPage; oldC is the copy taken
	 * before an edit or delete; targetC is the category being saved, deleted or searched for.
	 */
	Category c, oldC, targetC;
	CategoryStore cs;
	int oldY;
	/**
	 * Left x of the right-hand and middle amount columns; each number is right-aligned by drawing
	 * it at position+numberWidth-textWidth.
	 */
	int currentPosition, openPosition;
	int spacing, categoryWidth, numberWidth;
	int numItems, totalOpen, totalCurrent, filterTotal;
	/**
	 * currentPos is the cursor row on the page, counted from 0, and currentY is its top pixel,
	 * (currentPos+1)*lineHeight, because the heading fills the first line.
	 */
	int currentX, currentY, currentPos;
	int previousPos, lastDragX, lastDragY;
	/**
	 * Holds the press time while the pointer is down, then the press duration once pointerReleased
	 * has subtracted it.
	 */
	long timePointerOnScreen;
	boolean pointerExecute;
	
	int numItemsPage, lineHeight, fontHeight;
	Paint paint;
	Handler handler;
	int width, height;
	boolean showSwitchViewsMenu = false;	// true if popup menu launched by main menu command "Switch Views"
	boolean alwaysDisplayMenu = false;		// true if pointer has been pressed past the last item
	int numMenuItems;						// number of items in displayed canvas menu
	int startMenuPos, currentMenuPos;
	int menuHeight, menuWidth;
	int menuWidthPos, menuHeightPos;
	/**
	 * onDraw resets both flags after every frame; show() sets paintHeaderOnly so that only the
	 * heading, carrying a progress message, is redrawn.
	 */
	boolean paintWholeScreen = true;
	boolean paintHeaderOnly = false;
	Date filterFromDate, filterToDate;
	/**
	 * 1 when the Filter command opened the filter form, 2 for Top Expenses; processFilter and
	 * processFilter2 return early on 1 instead of opening TopExpensesView.
	 */
	int cameFrom;
	boolean showCanvasMenu = false;
	boolean dragScreen = false;
	boolean showThreeColumns = false;			// show filter amounts and current balances together
	
	ActionMode mActionMode;
	
	/**
	 * Used only when neither the canvas menu nor the alert menu is chosen; pointerReleased starts
	 * it through parent.startActionMode.
	 */
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
	    
		// Called when the action mode is created; startActionMode() was called
	    @Override
	    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
	        // Inflate a menu resource providing context menu items
	        MenuInflater inflater = mode.getMenuInflater();
	        inflater.inflate(R.menu.menu_categoryview, menu);
            menu.findItem(R.id.newCategory).setShowAsAction(
                      MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.findItem(R.id.findCategory).setShowAsAction(
                      MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.findItem(R.id.switchViewsCategory).setShowAsAction(
                      MenuItem.SHOW_AS_ACTION_ALWAYS);
            // In landscape there is room, so Filter and Show also stay on the bar.
            if (width > height) {
               menu.findItem(R.id.filterCategory).setShowAsAction(
                      MenuItem.SHOW_AS_ACTION_ALWAYS);
               menu.findItem(R.id.showCategory).setShowAsAction(
                      MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

	        return true;
	    }

	    // Called each time the action mode is shown. Always called after onCreateActionMode, but
	    // may be called multiple times if the mode is invalidated.
	    @Override
	    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
	        return false; // Return false if nothing is done
	    }

	    // Called when the user selects a contextual menu item
	    @Override
	    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
	    	// The item title itself is the command, so the titles in the menu resource have to
	    	// match the strings that commandAction tests.
	    	String cmd = item.getTitle().toString();
	    	commandAction(cmd);
	        mode.finish(); // Action picked, so close the action bar
	        return true;
	    }

	    // Called when the user exits the action mode
	    @Override
	    public void onDestroyActionMode(ActionMode mode) {
	        // Cleared so that the next long press can start a fresh action mode.
	        mActionMode = null;
	    }
	};
	
	public CategoryView(Context context) {
		super(context);
		parent = (JabpLite) context;
		handler = new Handler(Looper.getMainLooper());
		// A view that has not been laid out yet reports zero here; onDraw spots the difference and
		// takes the real size.
		width = getWidth();
		height = getHeight();
		filterFromDate = parent.todayDate;
		filterToDate = parent.todayDate;
		cs = new CategoryStore(parent, false);
		// Compares the store's count with the size of the parent's category table.
		parent.dataIntegrityCheck("Categories", cs.getNumCategories(), parent.categoryHt.size());
		// An empty store is seeded through setUpCategories before any count or total is read.
		if (cs.getNumCategories() == 0)
			cs.setUpCategories();
		numItems = cs.getNumCategories();
		// setTotals must run before setPositions, because the number width depends on the min/max
		// amounts it computes.
		setTotals();
		setPositions();                             // defined below
		currentX = 0;
		currentY = lineHeight;
		currentPos = 0;
		startPos = 0;
		// setupCanvasMenu measures text with paint, which setPositions creates, so this call has
		// to follow it.
		setupCanvasMenu();							// defined below
		runMode = 0;
	}

	protected void onDraw(Canvas g) {
		parent.setActionBar();
		parent.lastUsedScreen = 2;
		parent.lastUsedView = 2;
		// The usable height leaves out parent.heightAdjustment; any change in size forces a full
		// repaint.
		if (width != getWidth() || height != getHeight()-parent.heightAdjustment) {
			width = getWidth();
			height = getHeight()-parent.heightAdjustment;
			paintWholeScreen = true;
		}
		// Rebuilds paint and every column position on each frame, so changes to font, spacing or
		// grouping take effect at once.
		setPositions();
		showHeader(g);								// defined below
		if (!paintHeaderOnly) {
			showPage(g);							// defined below
			showFooter(g);							// defined below
		}	
		// The canvas menu is drawn last so that it sits on top of the list.
		if (parent.useCanvasMenu)
			if (showCanvasMenu)
				displayCanvasMenu(g);				// defined below
		// Reset so that the next frame again paints the page and footer unless something asks
		// otherwise.
		paintWholeScreen = true;
		paintHeaderOnly = false;
	}

	void showPage(Canvas g) {
		int i;

		paint.setColor(parent.colorBackground);
		g.drawRect(0, lineHeight, width, height, paint);
		paint.setColor(parent.colorFont);
		
		// An empty list shows only a hint on the first row; the tap below it lands past the last
		// item, which opens the menu where New can be chosen.
		if (numItems == 0) {
		   g.drawText("Tap here to add category", parent.widthAdjustment, lineHeight*2, paint);
		   return;
		} else
		   for (i = 0; i < numItemsPage && startPos+i <= numItems-1; i++) {
			if (i == currentPos) {
				paint.setColor(parent.colorCursor);
				g.drawRect(0,(i+1)*lineHeight, width,(i+1)*lineHeight+lineHeight,paint);
				paint.setColor(parent.colorFont);
			}
			c = cs.getCategoryFromIndex(startPos+i);
			// open is zeroed for display, so the middle column shows a filter amount only in
			// three-column mode; in two-column filter mode the filter amount replaces the current
			// balance.
			c.open = 0;
			if (filterFlag) {
				int filterAmount = (Integer) filterVector.elementAt(startPos+i);
				if (showThreeColumns)
				   c.open = filterAmount;
				else
				   c.current = filterAmount;
			}
			buildLine(g, c, (i+1)*lineHeight);			// defined below
		}
		// Leaves c on the category under the cursor, which Edit, Delete, Show and Find act on.
		c = cs.getCategoryFromIndex(startPos+currentPos);
	}

	void showHeader(Canvas g) {
		int descent = (int) paint.descent();
		// Baseline of the first line: for example fontHeight 20 with lineSpacing 4 gives
		// lineHeight 28, and a descent of 5 with no font adjustment puts the text at y 19.
		int y = lineHeight - parent.lineSpacing - descent + parent.fontAdjustment;
		String title, currentHeading;
		
		// A non-empty msg replaces the heading with a message bar in colorMessage.
		if (msg.equals("")) {
			paint.setColor(parent.colorHeading);
			g.drawRect(0, 0, width, lineHeight, paint);
			paint.setColor(parent.colorFont);
			title = filterFlag ? "Categories[*]" : "Categories";
			g.drawText(title, parent.widthAdjustment, y, paint);
			// Filtering with only two columns puts the filter amounts under the right-hand column,
			// so that column is headed Filter instead of Current.
			if (filterFlag && !showThreeColumns)
			   currentHeading = "Filter";
			else
			   currentHeading = "Current";
			if (filterFlag && showThreeColumns)
		       g.drawText("Filter", openPosition+numberWidth-(int)paint.measureText("Filter"), y, paint);
			   
			g.drawText(currentHeading, currentPosition+numberWidth-(int)paint.measureText(currentHeading), y, paint);
		} else {
			paint.setColor(parent.colorMessage);
			g.drawRect(0, 0, width, lineHeight, paint);
			paint.setColor(parent.colorFont);
			g.drawText(msg, parent.widthAdjustment, y, paint);
		}
	}

	void showFooter(Canvas g) {
		int descent = (int) paint.descent();
		// Same baseline sum as the heading, measured from the bottom of the usable height.
		int y = height - parent.lineSpacing - descent + parent.fontAdjustment;
		String openText, currentText;

		paint.setColor(parent.colorHeading);
		g.drawRect(0, height-lineHeight, width, height, paint);
		paint.setColor(parent.colorFont);
		g.drawText("Totals", parent.widthAdjustment, y, paint);
		boolean openNegative = false, currentNegative = false;
		// Three cases: filter with three columns shows filter total and current total; filter with
		// two columns shows only the filter total; no filter shows the open and current totals.
		if (filterFlag) {
			if (showThreeColumns) {
				openNegative = filterTotal < 0;
			    openText = Utilities.numberToString(filterTotal, false,
			    		parent.isEuropeanNumberFormat, parent.isGroupingUsed);
			    currentNegative = totalCurrent < 0;
			    currentText = Utilities.numberToString(totalCurrent, false,
			    		parent.isEuropeanNumberFormat, parent.isGroupingUsed);
			} else {
				openNegative = filterTotal < 0;
			    openText = Utilities.numberToString(filterTotal, false,
			    		parent.isEuropeanNumberFormat, parent.isGroupingUsed);
			    currentNegative = filterTotal < 0;
			    currentText = Utilities.numberToString(filterTotal, false,
			    		parent.isEuropeanNumberFormat, parent.isGroupingUsed);
			}
		} else {
			openNegative = totalOpen < 0;
		    openText = Utilities.numberToString(totalOpen, false, 
		    		parent.isEuropeanNumberFormat, parent.isGroupingUsed);
		    currentNegative = totalCurrent < 0;
		    currentText = Utilities.numberToString(totalCurrent, false,
		    		parent.isEuropeanNumberFormat, parent.isGroupingUsed);
		}
		// The middle column is drawn only in three-column mode, so openText is computed but not
		// shown otherwise.
		if (showThreeColumns) {
			if (openNegative)
			   paint.setColor(parent.colorNegative);
			else
				paint.setColor(parent.colorFont);
			g.drawText(openText, openPosition+numberWidth-(int)paint.measureText(openText), y, paint);
		}
		if (currentNegative)
		   paint.setColor(parent.colorNegative);
		else
			paint.setColor(parent.colorFont);
		g.drawText(currentText, currentPosition+numberWidth-(int)paint.measureText(currentText), y, paint);
	}

	void drawUp() {
		// Does nothing on the first category. On the top row of a page the list scrolls instead:
		// startPos 5, currentPos 0 becomes startPos 4 with the cursor still on row 0.
		if (startPos+currentPos > 0) {
			oldY = currentY;
			currentY-=lineHeight;
			previousPos = currentPos;
			currentPos--;
			if (currentY < lineHeight) {
				currentY = lineHeight;
				startPos--;
				if (startPos < 0)
				   startPos = 0;
				currentPos = previousPos;
			} else
				paintWholeScreen = false;
			invalidate();
		}
	}

	void drawDown() {
		// Does nothing on the last category.
		if (startPos+currentPos < numItems-1) {
			oldY = currentY;
			currentY+=lineHeight;
			previousPos = currentPos;
			currentPos++;
			// Scrolls once the next row would overlap the footer, keeping the cursor on the same
			// row and moving startPos on by one.
			if (currentY+lineHeight*2 > height) {
				currentY-=lineHeight;
				startPos++;
				currentPos = previousPos;
				if (startPos > numItems-1)
					startPos = numItems-1-currentPos;
			} else
				paintWholeScreen = false;
			invalidate();
		}	
	}

	void buildLine(Canvas g, Category cat, int y) {
		int i, len;
		String s;
		int descent = (int) paint.descent();
		// Turns the row's top y into its text baseline, using the same sum as the heading.
		y+=lineHeight-parent.lineSpacing-descent+parent.fontAdjustment;
		int length = cat.name.length();
		paint.setColor(parent.colorFont);
		// Tries ever shorter prefixes of the name until one fits categoryWidth; "Groceries" is
		// tried at 9, 8, 7... characters, and if not even one character fits nothing is drawn.
		for (i = 0; i < length; i++) {
			len = length-i;		
			if ((int)paint.measureText(cat.name.substring(0,len)) <= categoryWidth) {
				g.drawText(cat.name.substring(0,len), parent.widthAdjustment, y, paint);
				break;
			}
		}
		if (showThreeColumns) {
			if (cat.open < 0)
			   paint.setColor(parent.colorNegative);
			else
				paint.setColor(parent.colorFont);
		    s = Utilities.numberToString(cat.open, false, 
		    		parent.isEuropeanNumberFormat, parent.isGroupingUsed);
		    g.drawText(s, openPosition+numberWidth-(int)paint.measureText(s), y, paint);
		}
		if (cat.current < 0)
		   paint.setColor(parent.colorNegative);
		else
			paint.setColor(parent.colorFont);
	    s = Utilities.numberToString(cat.current, false,
	    		parent.isEuropeanNumberFormat, parent.isGroupingUsed);
		g.drawText(s, currentPosition+numberWidth-(int)paint.measureText(s), y, paint);
	}

	void setPositions() {
		fontHeight = parent.fontHeight;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(parent.colorFont);
		paint.setTextSize(fontHeight);
		// A lineSpacing of zero is replaced by a fifth of the font height and written back to
		// parent, so every later call sees the new value.
		if (parent.lineSpacing == 0)
		   parent.lineSpacing	= fontHeight/5;	// default to a fifth of the font height
		
		// Each line holds the font with lineSpacing above and below.
		lineHeight = fontHeight+parent.lineSpacing*2;	// setup line height
		// The wider the range of amounts, the longer the sample string measured. With min 0 and
		// max 5000000, the first two tests fail and the third passes, so "99,999.99" (or
		// "99999.99" without grouping) sets the width.
		if (minCategoryAmount < -9999999 || maxCategoryAmount > 99999999) {		// set number field width
			if (parent.isGroupingUsed)
			   numberWidth = (int)paint.measureText("9,999,999.99");
			else
		       numberWidth = (int)paint.measureText("9999999.99");
		} else if (minCategoryAmount < -999999 || maxCategoryAmount > 9999999) {
			if (parent.isGroupingUsed)
			   numberWidth = (int)paint.measureText("999,999.99");
			else
		       numberWidth = (int)paint.measureText("999999.99");
		} else if (minCategoryAmount < -99999 || maxCategoryAmount > 999999) {
			if (parent.isGroupingUsed)
			   numberWidth = (int)paint.measureText("99,999.99");
			else
			   numberWidth = (int)paint.measureText("99999.99");
		} else {
			if (parent.isGroupingUsed)
			   numberWidth = (int)paint.measureText("9,999.99");
			else
			   numberWidth = (int)paint.measureText("9999.99");
		}
		// Two lines go to the heading and footer; a height of 560 with lineHeight 28 leaves 18
		// rows.
		numItemsPage = (height/lineHeight)-2;		// re-calculate numItemsPage
		spacing = (int)paint.measureText("  ");		// setup category name field width
		// Room left for names once one number column, both side margins and a two-space gap are
		// taken.
		categoryWidth = width-numberWidth-parent.widthAdjustment*2-spacing;
		// Three columns are used only when filtering and the name would still be wider than a
		// third of the screen. Width 1080, numberWidth 200, margin 10 and spacing 20 give 840,
		// then 620 > 360, so openPosition is 650 and currentPosition 870, ending at 1070.
		if (filterFlag && categoryWidth-numberWidth-spacing > width/3) {
			categoryWidth = categoryWidth-numberWidth-spacing;
			openPosition = categoryWidth+parent.widthAdjustment+spacing;
			currentPosition = openPosition+numberWidth+spacing;
			showThreeColumns = true;
		} else {
			// Two-column mode caps the names at two thirds of the width.
			categoryWidth = Math.min(categoryWidth, width*2/3);
			currentPosition = categoryWidth+parent.widthAdjustment+spacing;
			showThreeColumns = false;
		}
	}

	void newCategory(Category cat) {
		targetC = cat;
		// The store assigns the id, which must be set before the sync record is written.
		targetC.id = cs.saveNewCategory(targetC);
		if (parent.syncMode)
		   parent.sync.saveSyncRecord(cs.toByteArray(targetC), 2);
		// Covers the first category added to an empty list, when showPage has not yet set c.
		if (c == null)
		   c = targetC;
		if (filterFlag)									// a new category has nothing in the filter dates
		   filterVector.insertElementAt(0, cs.lookUpIndex(targetC));
		numItems++;
		totalCurrent+=targetC.current;
		// May widen the number column for the new balance or total.
		checkMinMax(targetC);
		invalidate();
	}

	void editCategory(Category cat) {
		targetC = cat;
		// Needs oldC from the Edit command, and the cursor still on the edited row, because the
		// index entry at startPos+currentPos is the one deleted.
		cs.deleteCategory(oldC);
		cs.deleteIndex(startPos+currentPos);
		// The old form goes to sync with the negative code and the new form with the positive one,
		// the same pairing used by all the rename passes below.
		if (parent.syncMode)
		   parent.sync.saveSyncRecord(cs.toByteArray(oldC), -2);
		targetC.id = cs.saveNewCategory(targetC);
		if (parent.syncMode)
		   parent.sync.saveSyncRecord(cs.toByteArray(targetC), 2);
		// Only the difference is added, because the old balance was already part of the total.
		totalCurrent+=(targetC.current-oldC.current);
		checkMinMax(targetC);
		// A renamed category has to be replaced in every stored record, so the rewrite runs on the
		// worker thread behind a progress form; otherwise the list is shown again straight away.
		if (!targetC.name.equals(oldC.name)) {
			parent.spf = new ShowProgressForm(parent, 3);
			parent.setContentView(parent.spf);
			runMode = 1;
			runThread();
		} else {
			msg = "";
			parent.setContentView(this);
			invalidate();
		}
	}

	void deleteCategory(Category cat) {
		targetC = cat;
		cs.deleteCategory(targetC);
		cs.deleteIndex(startPos+currentPos);
		// Taken off here and added back in deleteCategoryName when "None" absorbs this balance, so
		// the total comes out unchanged.
		totalCurrent-=targetC.current;
		numItems--;
		if (numItems > 0) {
			// Pulls the cursor back if it now points past the end: with 5 items down to 4 and the
			// cursor on row 4 of a page starting at 0, it moves to row 3; on row 0 the page
			// scrolls back by one instead.
			if (startPos+currentPos > numItems-1) {
				if (currentPos > 0) { 
					currentY-=lineHeight;
					currentPos--;
				} else
					startPos--;
			}
		}
		parent.spf = new ShowProgressForm(parent, 3);
		parent.setContentView(parent.spf);
		// Job 6 moves the balance to "None" and renames every reference on the worker thread.
		runMode = 6;
		runThread();
	}

	void checkMinMax(Category tempCategory) {
		// Only ever widens the range; setTotals is what recomputes it from scratch.
		minCategoryAmount = Math.min(minCategoryAmount, tempCategory.current);
	    maxCategoryAmount = Math.max(maxCategoryAmount, tempCategory.current);
	    minCategoryAmount = Math.min(minCategoryAmount, totalCurrent);
	    maxCategoryAmount = Math.max(maxCategoryAmount, totalCurrent);
	}

	void setTotals() {
		// Starting from zero keeps zero inside the min/max range, and an empty list returns with
		// everything at zero.
		totalOpen = totalCurrent = minCategoryAmount = maxCategoryAmount = 0;
		if (numItems <= 0)
			return;
		for (int i = 0; i < numItems; i++) {
			c = cs.getCategoryFromIndex(i);
			totalOpen+=c.open;
			totalCurrent+=c.current;
			minCategoryAmount = Math.min(minCategoryAmount, c.current);
		    maxCategoryAmount = Math.max(maxCategoryAmount, c.current);
		}
	    minCategoryAmount = Math.min(minCategoryAmount, totalCurrent);
	    maxCategoryAmount = Math.max(maxCategoryAmount, totalCurrent);
	    // Leaves c on the first category, the cursor position the constructor sets up.
	    c = cs.getCategoryFromIndex(0);
	}

	void deleteCategoryName() {
		// Needs targetC from deleteCategory; its balance is merged into the category named "None",
		// whose old and new forms are both written to sync.
		Category tempCategory = cs.getCategoryFromName("None");
		if (parent.syncMode)
		   parent.sync.saveSyncRecord(cs.toByteArray(tempCategory), -2);
		tempCategory.current+=targetC.current;
		cs.saveExistingCategory(tempCategory);
		if (parent.syncMode)
		   parent.sync.saveSyncRecord(cs.toByteArray(tempCategory), 2);
		totalCurrent+=targetC.current;
		// References are switched to "None" in every store before the sync record for the deleted
		// category is written.
		updateCategoryName(targetC.name, "None", false); 
		if (parent.syncMode)
		   parent.sync.saveSyncRecord(cs.toByteArray(targetC), -2);
	}

	void updateCategoryName(String oldName, String newName, boolean showProgressForm) {
		Regular tempRg, rg;
		StandingOrder so;
		Transaction tempTa, ta;
		Account tempAa;
		String s;
		int counter;
		boolean haveSplits;
		// The sync store is reopened with true for the whole rewrite and with false again at the
		// end.
		if (parent.syncMode) {
			parent.sync.closeSyncStore();
			parent.sync = new SyncStore(parent, true);
		}
		// Each of the three passes follows the same pattern: close the store the parent holds,
		// clear its cached table, read every record, rename any match, write every record to a
		// temporary file and index it, then write the header, close and call switchFiles.
		parent.show("Checking database\nUpdating standing orders");
		if (parent.sov != null) {
			parent.sov.sos.closeStandingOrderStore();
			parent.sov = null;
		}
		parent.standingOrderHt = new Hashtable<Integer, LongId>();
		StandingOrderStore sos = new StandingOrderStore(parent, true);
		// activeRecords is counted again from zero, because every record, changed or not, is
		// written again.
		sos.rs.activeRecords = 0;
		counter = 0;
		sos.setToStart();
		while (true) {
			so = sos.readNextStandingOrder();
			if (so == null)
				break;
			if (so.category.equals(oldName)) {
				if (parent.syncMode)
				   parent.sync.saveSyncRecord(sos.toByteArray(so), -6);
				so.category = newName;
				if (parent.syncMode)
				   parent.sync.saveSyncRecord(sos.toByteArray(so), 6);
				parent.cv.cs.getCategoryFromName(newName);		// update category store
				counter++;
			}
			byte[] sor = sos.toByteArray(so);
			so.id = sos.rs.writeRecordToTemporary(sor);
			sos.rs.activeRecords++;
			sos.addIndex(so);
		}
		// The rewritten file has no deleted records, so deletedSpace restarts at zero; the header
		// is written before closing, and switchFiles runs only after the close.
		sos.rs.deletedSpace = 0;
		sos.rs.putHeader();
		sos.closeStandingOrderStore();
		sos.rs.switchFiles();
		parent.show(counter+" standing orders were updated\nUpdating regulars");
		if (parent.tv != null)
			parent.tv.rs.closeRegularStore();
		parent.regularHt = new Hashtable<Integer, NameId>();
		RegularStore rs = new RegularStore(parent, true);
		rs.rs.activeRecords = 0;
		counter = 0;
		tempRg = new Regular();
		rs.setToStart();
		while (true) {
			rg = rs.readNextRegular();
			if (rg == null)
				break;
			// Splits are changed in place on rg, so tempRg keeps the earlier form for the negative
			// sync record.
			tempRg = tempRg.clone(rg);
			haveSplits = false;
			// A split record counts once however many of its splits matched; a record without
			// splits is tested on its single category.
			if (rg.splitFlag) {
				for (int i = 0; i < rg.ss.size(); i++) {
					Split split = rg.ss.getSplit(i);
					if (split.category.equals(oldName)) {
						split.category = newName;
						rg.ss.setSplit(split, i);
						haveSplits = true;
					}
				}
				if (haveSplits) {
					if (parent.syncMode)
					   parent.sync.saveSyncRecord(rs.toByteArray(tempRg), -5);
					if (parent.syncMode)
					   parent.sync.saveSyncRecord(rs.toByteArray(rg), 5);
					parent.cv.cs.getCategoryFromName(newName);		// update category store
					counter++;
				}
			} else if (rg.category.equals(oldName)) {
				if (parent.syncMode)
				   parent.sync.saveSyncRecord(rs.toByteArray(rg), -5);
				rg.category = newName;
				if (parent.syncMode)
				   parent.sync.saveSyncRecord(rs.toByteArray(rg), 5);
				parent.cv.cs.getCategoryFromName(newName);		// update category store
				counter++;
			}
			byte[] rgr = rs.toByteArray(rg);
			rg.id = rs.rs.writeRecordToTemporary(rgr);
			rs.rs.activeRecords++;
			rs.addIndex(rg);
		}
		rs.rs.deletedSpace = 0;
		rs.rs.putHeader();
		rs.closeRegularStore();
		rs.rs.switchFiles();
		parent.show(counter+" regulars were updated\nUpdating transactions");
		if (parent.tv != null) {
			parent.tv.ts.closeTransactionStore();
			parent.tv = null;
		}
		parent.transactionHt = new Hashtable<String, Hashtable> ();
		Account a = new Account();
		TransactionStore ts = new TransactionStore(parent, a, true);
		ts.rs.activeRecords = 0;
		counter = 0;
		tempTa = new Transaction();
		tempAa = new Account();
		ts.setToStart();
		int count = 0;
		while (true) {
			ta = ts.readNextTransaction();
			if (ta == null)
				break;
			tempTa = tempTa.clone(ta);
			haveSplits = false;
			if (ta.splitFlag) {
				for (int i = 0; i < ta.ss.size(); i++) {
					Split split = ta.ss.getSplit(i);
					if (split.category.equals(oldName)) {
						split.category = newName;
						ta.ss.setSplit(split, i);
						haveSplits = true;
					}
				}
				if (haveSplits) {
					if (parent.syncMode)
					   parent.sync.saveSyncRecord(ts.toByteArray(tempTa), -8);
					if (parent.syncMode)
					   parent.sync.saveSyncRecord(ts.toByteArray(ta), 8);
					parent.cv.cs.getCategoryFromName(newName);		// update category store
					counter++;
				}
			} else if (ta.category.equals(oldName)) {
				if (parent.syncMode)
				   parent.sync.saveSyncRecord(ts.toByteArray(ta), -8);
				ta.category = newName;
				if (parent.syncMode)
				   parent.sync.saveSyncRecord(ts.toByteArray(ta), 8);
				parent.cv.cs.getCategoryFromName(newName);		// update category store
				counter++;
			}
			tempAa.name = ta.account;
			// The transaction's own account name is passed to getIndex before addIndex and to
			// setIndex after it, bracketing the indexing of each record.
			ts.getIndex(tempAa);
			byte[] tra = ts.toByteArray(ta);
			ta.id = ts.rs.writeRecordToTemporary(tra);
			ts.rs.activeRecords++;
			ts.addIndex(ta);
			ts.setIndex(tempAa);
			count++;
			// Integer division makes this true only on exact multiples of 1000: 2500/1000*1000 is
			// 2000, so 2500 reports nothing.
			if (count/1000*1000 == count) {
				s = count+" transactions read";
				parent.show(s);
			}
		}
		ts.rs.deletedSpace = 0;
		ts.rs.putHeader();
		ts.closeTransactionStore();
		ts.rs.switchFiles();
		parent.show(counter+" transactions were updated\nFinished");
		if (filterFlag) {								// the filter amounts follow the renamed or deleted category
			cameFrom = 1;
			// cameFrom 1 makes processFilter2 rebuild the amounts without opening TopExpensesView.
			processFilter2();
		}
		if (parent.syncMode) {
			parent.sync.closeSyncStore();
			parent.sync = new SyncStore(parent, false);
		}
		parent.showDoneButton();
	}

	void setupCanvasMenu() {
		startMenuPos = 0;
		currentMenuPos = 0;
		canvasMenu = new Vector(10);
		canvasMenu.addElement("Home");
		canvasMenu.addElement("New");
		canvasMenu.addElement("Edit");
		canvasMenu.addElement("Delete");
		canvasMenu.addElement("Show");
		canvasMenu.addElement("Switch Views");
		canvasMenu.addElement("Find");
		canvasMenu.addElement("Filter");
		canvasMenu.addElement("Top Expenses");
		canvasMenu.addElement("Exit");
		// Element 8, "Top Expenses", is measured as the longest entry, with 10 pixels of padding.
		// processMenuCommand and showMenuDialog both select from this vector by position, so the
		// order here is significant.
		menuWidth = (int)paint.measureText((String) canvasMenu.elementAt(8));
		menuWidth+=10;
	}

	/**
	 * Replaces the main menu; processSwitchViewsMenu maps positions 0 to 5 onto this order and
	 * restores the main menu first.
	 */
	void setupSwitchViewsMenu() {
		startMenuPos = 0;
		currentMenuPos = 0;
		canvasMenu = new Vector(6);
		canvasMenu.addElement("Accounts");
		canvasMenu.addElement("Transactions");
		canvasMenu.addElement("Categories");
		canvasMenu.addElement("Standing Orders");
		canvasMenu.addElement("Investments");
		canvasMenu.addElement("Currencies");
		menuWidth = (int)paint.measureText((String) canvasMenu.elementAt(3));
		menuWidth+=10;
	}

	void displayCanvasMenu(Canvas g) {
		int i;
		numMenuItems = canvasMenu.size();
		// Centred across the width, clamped to the left edge on narrow screens.
		menuWidthPos = (width-menuWidth)/2;
		if (menuWidthPos < 0)
		   menuWidthPos = 0;
		// Centred vertically but never above the first line: height 560, lineHeight 28 and 10
		// items give (560-56-280)/2 = 112.
		menuHeightPos = (height-lineHeight*2-numMenuItems*lineHeight)/2;
		if (menuHeightPos < lineHeight)
		   menuHeightPos = lineHeight;

		// Capped so that a long menu never runs past the space left after two lines.
		menuHeight = Math.min(height-lineHeight*2, numMenuItems*lineHeight);
		paint.setColor(parent.colorMessage);
		g.drawRect(menuWidthPos, menuHeightPos, menuWidthPos+menuWidth, menuHeightPos+menuHeight, paint);
		paint.setColor(parent.colorFont);
		
		for (i = 0; i < numItemsPage && startMenuPos+i <= numMenuItems-1; i++) {
			
			int descent = (int) paint.descent();
			int y = menuHeightPos+(i+1)*lineHeight-parent.lineSpacing-descent+parent.fontAdjustment;
			
			// currentMenuPos is a row within the visible window, not an absolute index, so it is
			// compared with i.
			if (i == currentMenuPos) {
				paint.setColor(parent.colorCursor);
				g.drawRect(menuWidthPos,i*lineHeight+menuHeightPos, menuWidthPos+menuWidth,i*lineHeight+lineHeight+menuHeightPos,paint);
				paint.setColor(parent.colorFont);
			}
			g.drawText((String) canvasMenu.elementAt(startMenuPos+i), menuWidthPos+3, y, paint);
		}
	}

	void processMenuCommand(int position) {
		// Repaints first, so the hidden menu disappears even when the command switches views.
		invalidate();
		commandAction((String) canvasMenu.elementAt(position));
	}

	void processSwitchViewsMenu(int position) {
		// Restores the main menu list, since canvasMenu still holds the switch-views entries.
		setupCanvasMenu();
		switch (position) {
		case 0:
			commandAction("Accounts");
			break;
		case 1:
			commandAction("Transactions");
			break;
		case 2:
			commandAction("Categories");
			break;
		case 3:
			commandAction("Standing Orders");
			break;
		case 4:
			commandAction("Investments");
			break;
		case 5:
			commandAction("Currencies");
			break;
		}
	}

	void runThread() {
		// A new thread for each job, so runMode and the fields that job reads must be set before
		// this call.
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * runMode chooses the background job. Jobs 1 and 6 need oldC and targetC to be set first.
	 */
	public void run() {	
		if (runMode == 1)
		    updateCategoryName(oldC.name, targetC.name, true);
		if (runMode == 2)
		    processFind(targetC.name, filterFlag,
				Utilities.longToDays(filterFromDate.getTime()),
				Utilities.longToDays(filterToDate.getTime()));
		if (runMode == 3)
			processFilter2();
		if (runMode == 6)
			deleteCategoryName();
	}

	void processFilter() {
		// With no filter set, Top Expenses opens unfiltered, while the Filter command just
		// returns.
		if (!filterFlag) {											// now show top expenses
           if (cameFrom == 1)										// opened from Filter, not Top Expenses
        	   return;
           parent.tev = new TopExpensesView(parent, false, null);
           parent.setContentView(parent.tev);
           return;
        }
        // A set filter rebuilds its amounts on the worker thread.
        runMode = 3;
        runThread();
	}

     void processFilter2() {
     	// Cleared while the vector is rebuilt, so frames drawn meanwhile show plain balances
     	// instead of reading a half-built filterVector.
     	filterFlag = false;
    	show("Processing, please wait...", true);
    	// The transaction view's store is closed before another TransactionStore is opened on the
    	// same data.
    	if (parent.tv != null) {
    		parent.tv.ts.closeTransactionStore();
    		parent.tv = null;
    	}
    	Account a = new Account();
     	TransactionStore ts = new TransactionStore(parent, a, true);
     	// showPage reads this vector by category index, so it holds one Integer per category.
     	filterVector = ts.buildCategoriesFromDates(filterFromDate, filterToDate, null, true);
     	ts.closeTransactionStore();
     	filterTotal = 0;
     	int size = filterVector.size();
     	for (int i = 0; i < size; i++) 
     		filterTotal+=(Integer) filterVector.elementAt(i);
     	filterFlag = true;
     	paintHeaderOnly = false;
     	// show posts the cleared message to the main thread, because this can run on the worker
     	// thread from run or from updateCategoryName.
     	show("", false);
     	if (cameFrom == 1)										// opened from Filter, not Top Expenses
         	   return;
		parent.tev = new TopExpensesView(parent, true, filterVector);
		// Views can only be set on the main thread, hence the post.
		handler.post(new Runnable() {
			public void run() {
				parent.setContentView(parent.tev);
			}
		});
     }

	/**
	 * The parameters shadow the fields of the same names, and the dates here are day numbers.
	 */
	void processFind(String name, boolean filterFlag, long filterFromDate,
			long filterToDate) {
		Transaction ta;
		parent.busyWithProcess = true;
		parent.totalFound = 0;
		parent.findHt = new Hashtable<Integer, LongIntId>();
	
		if (parent.tv != null) {
			parent.tv.ts.closeTransactionStore();
			parent.tv = null;
		}
		Account a = new Account();
		String s;
		TransactionStore ts = new TransactionStore(parent, a, true);
		// A local counter of transactions read, separate from the field that counts categories.
		int numItems = 0;
		ts.setToStart();
		while (true) {
			ta = ts.readNextTransaction();
			if (ta == null)
				break;
			numItems++;
			if (numItems == numItems/1000*1000) {
				s = numItems+" transactions read...";
				show(s, true);
			}
			if (filterFlag) {
				long recDate = Utilities.longToDays(ta.longDate);
				 // Keeps only transactions whose day lies within the range, both ends included.
				 if (recDate < filterFromDate || recDate > filterToDate)
	                	 continue;
			}
			// Every matching split adds its own entry with its split number; a transaction without
			// splits adds one entry marked -1.
			if (ta.splitFlag) {
				for (int i = 0; i < ta.ss.size(); i++) {
					Split split = ta.ss.getSplit(i);
					if (split.category.equals(name))
						addFindIndex(ta, split.amount, i);
				}
			} else if (ta.category.equals(name))
				addFindIndex(ta, ta.amount, -1);
		}
		ts.closeTransactionStore();
		parent.busyWithProcess = false;
		show("", true);
		// Uses the name searched for, taken from targetC when Find was chosen, whatever the cursor is on now.
		parent.fv = new FindView(parent, name, true, null);
		handler.post(new Runnable() {
			public void run() {
				parent.setContentView(parent.fv);
			}
		});
	}

	void addFindIndex(Transaction tempTa, int amount, int splitNo) {
		int insertPos = 0;
		int numItems = parent.findHt.size();
		long recDate = Utilities.longToDays(tempTa.longDate);
		if (parent.normalSortOrder) {
			// With normalSortOrder set the list runs newest first, and a new entry goes before any
			// of equal date: days [30,20,10] with 20 added give position 1.
			while (insertPos < numItems) {
				if (recDate >= Utilities.longToDays(parent.findHt.get(new Integer(
						insertPos)).lo))
					break;
				insertPos++;
			}
		} else {
			// In the other order the list runs oldest first; the scan goes from the end and
			// inserts after the last entry dated on or before the new one.
			for (int i = numItems-1; i >= 0; i--) {
				if (recDate < Utilities.longToDays(parent.findHt.get(new Integer(
						i)).lo))
					continue;
				insertPos = i+1;
				break;
			}
		}
		// findHt is keyed 0..n-1 like a list, so entries are moved up one key, starting from the
		// top, to free the slot.
		if (insertPos < numItems) {
			for (int i = numItems-1; i >= insertPos; i--) {
				LongIntId lii = parent.findHt.get(new Integer(i));
				parent.findHt.put(new Integer(i+1), lii);
			}
		}
		LongIntId lii = new LongIntId(tempTa.longDate, splitNo, tempTa.id);
		parent.findHt.put(new Integer(insertPos), lii);
		// Adds the matched amount, or the split's amount, to the running total.
		parent.totalFound+=amount;
	}

	protected void pointerPressed(int x, int y) {
		lastDragX = x;
		lastDragY = y;
		pointerExecute = false;
		alwaysDisplayMenu = false;
		timePointerOnScreen = System.currentTimeMillis();
		// With the menu open, a press only moves the highlight to the row under the pointer; the
		// choice is made on release.
		if (showCanvasMenu) {
			currentMenuPos = (y-menuHeightPos)/lineHeight;
			invalidate();
			return;
		}
		// A tap on the heading pages up, or moves the cursor to the first row when already on the
		// first page.
		if (y < lineHeight) {						// pointer pressed at top of screen
			if (numItems == 0)
			   return;							// no lines
			if (startPos == 0) {					// at top of file
				currentPos = 0;
				currentY = lineHeight;
			} else {								// not at top of file
			    startPos-=numItemsPage;
			    if (startPos < 0)
			       startPos = 0;
			}
			invalidate();
			return;
		} else if (y > height-lineHeight) {			// pointer pressed at bottom of screen
			if (numItems == 0)
			   return;
			// A tap on the footer pages down. With 25 items, 18 rows, startPos 0 and currentPos
			// 10, 28 > 24, so the cursor goes to row 17 and startPos to 7, showing the last page.
			startPos+=numItemsPage;
			if (startPos+currentPos > numItems-1) {	// past end
				currentPos = Math.min(numItems, numItemsPage)-1;
				startPos = numItems-1-currentPos;
				currentY = currentPos*lineHeight+lineHeight;
			}
			invalidate();
			return;
		}
		pointerExecute = true;
		// Page row under the pointer, with the heading line subtracted.
		int pos = (y-lineHeight)/lineHeight;
		// A tap below the last category, or below the page's last row, opens the menu on release, without moving the cursor.
		if (startPos+pos >= numItems || pos >= numItemsPage) {
			alwaysDisplayMenu = true;
			return;
		}
		previousPos = currentPos;
		currentPos = pos;
		currentY = (currentPos+1)*lineHeight;
		paintWholeScreen = true;
		invalidate();		
	}

	protected void pointerReleased(int x, int y) {	
		// A sideways swipe of more than 250 pixels from the press point opens Switch Views,
		// whatever else is on screen.
		if (Math.abs(lastDragX-x) > 250) {
			commandAction("Switch Views");
			dragScreen = false;
			return;
		}
		// The end of a drag only finishes the scroll and selects nothing.
		if (dragScreen) {
			dragScreen = false;
			return;
		}
		// Releasing outside the menu cancels it and restores the main list; inside, the row plus
		// the menu's scroll offset picks the entry.
		if (showCanvasMenu) {                                               // pointer released when menu displayed
			showCanvasMenu = false;
			invalidate();
			if (x < menuWidthPos || x > menuWidthPos+menuWidth ||           // cancel menu if outside
				y < menuHeightPos || y >= menuHeightPos+menuHeight) {
				setupCanvasMenu();
				showSwitchViewsMenu = false;
				return;
			}
			int position = (y-menuHeightPos)/lineHeight+startMenuPos;  // position selected
			if (showSwitchViewsMenu) {
			   showSwitchViewsMenu = false;
			   processSwitchViewsMenu(position);
			} else
			   processMenuCommand(position);
			return;
		}
		// From here on the field holds how long the pointer stayed down.
		timePointerOnScreen = System.currentTimeMillis()-timePointerOnScreen;
		// A long press on the heading jumps to the top, and on the footer to the last page.
		if (timePointerOnScreen > parent.longTapDelay) {	// long tap, go to top or bottom
			if (y < lineHeight) {							// go to top
				startPos = 0;
				currentPos = 0;
				currentY = lineHeight;
				invalidate();
				return;
			} else if (y > height-lineHeight) {				// go to bottom
				currentPos = Math.min(numItems, numItemsPage)-1;
				startPos = numItems-1-currentPos;
				currentY = currentPos*lineHeight+lineHeight;
				invalidate();
				return;
			}
		}
		// A long press anywhere else, or a tap below the list, opens whichever kind of menu parent
		// selects.
		if (alwaysDisplayMenu || timePointerOnScreen > parent.longTapDelay) {	// display menu
			if (parent.useCanvasMenu) {
				showCanvasMenu = true;
		   		invalidate();
			} else if (parent.useAlertMenu) {
			    showMenuDialog();									// defined below
			} else
				mActionMode = parent.startActionMode(mActionModeCallback);
			return;
		}
		// Presses on the heading or footer left pointerExecute false, so their short taps stop
		// here; a short tap on a row opens the menu.
		if (!pointerExecute)
			return;
		if (parent.useCanvasMenu) {
		   showCanvasMenu = true;
		   invalidate();
		   return;
		} else if (parent.useAlertMenu) {
			showMenuDialog();								// defined below
			return;
		} else
		   mActionMode = parent.startActionMode(mActionModeCallback);
	}
	
	protected void pointerDragged(int x, int y)	{
		// Only whole rows count; lastDragY jumps to y, so with lineHeight 28 a 60 pixel drag
		// scrolls 2 rows and drops the other 4 pixels.
		int moves = (y-lastDragY)/lineHeight;
		if (moves == 0)
		   return;
		if (moves > 0) {													// scrolling up
		   if (showCanvasMenu) {
			  startMenuPos-=moves;
			  if (startMenuPos < 0) 
			     startMenuPos = 0;
			  currentMenuPos+=moves;
			  if (currentMenuPos > Math.min(numMenuItems, numItemsPage)-1) 
			     currentMenuPos = Math.min(numMenuItems, numItemsPage)-1;
		   } else {
		      // The page and the cursor row move in opposite directions, so startPos+currentPos
		      // stays the same unless a clamp applies: startPos 5, row 2, moves 3 gives startPos
		      // 2, row 5.
		      startPos-=moves;
		      if (startPos < 0) 
		         startPos = 0;
		      currentPos+=moves;
		      if (currentPos > Math.min(numItems, numItemsPage)-1) 
		         currentPos = Math.min(numItems, numItemsPage)-1;
		      currentY = currentPos*lineHeight+lineHeight;
		   }
		}	
		if (moves < 0) {                                               // scrolling down
		     if (showCanvasMenu) {
		    	 startMenuPos-=moves;
			     if (startMenuPos+numItemsPage > numMenuItems-1) 
			        startMenuPos = numMenuItems-numItemsPage;
			     if (startMenuPos < 0) 
			        startMenuPos = 0;
			     currentMenuPos+=moves;
			     if (currentMenuPos < 0)
			    	 currentMenuPos = 0;
		     } else {
		        // Scrolling past the end snaps to the last page before the cursor row is adjusted.
		        startPos-=moves;
		        if (startPos+currentPos > numItems-1) {
			       currentPos = Math.min(numItems, numItemsPage)-1;
			       startPos = numItems-1-currentPos;
			       currentY = currentPos*lineHeight+lineHeight;
		        }
		        currentPos+=moves;
		        if (currentPos < 0)
		    	   currentPos = 0;
		        currentY = currentPos*lineHeight+lineHeight;
		     }
		}
	    lastDragY = y;
		invalidate();
		// Marks the gesture as a drag so that pointerReleased ignores it.
		dragScreen = true;
	}

   @Override
	public boolean onGenericMotionEvent(MotionEvent event) {
       if ((event.getSource() & 
               InputDevice.SOURCE_CLASS_POINTER) != 0) {
               switch (event.getAction()) {
               case MotionEvent.ACTION_SCROLL:
                       // A wheel turned down gives a negative vertical axis value and moves the
                       // cursor down.
                       if (event.getAxisValue(MotionEvent.AXIS_VSCROLL) < 0.0f)
                               drawDown();
                       else
                               drawUp();
                       return true;
               }
       }
       return super.onGenericMotionEvent(event);	
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
	        switch (event.getAction()) {
	        case MotionEvent.ACTION_DOWN:
	               pointerPressed(x, y);
	               break;
	        case MotionEvent.ACTION_UP:
	               pointerReleased(x, y);
	               break;
	        case MotionEvent.ACTION_MOVE:
	               pointerDragged(x, y);
	               break;
	        // Other actions are not consumed, and no repaint is requested for them.
	        default:
	               return false;
	        }
	        invalidate();
	        return true;
	}	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			drawUp();
			invalidate();
			return true;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			drawDown();
			invalidate();
			return true;
		// Left and Page Up act like a tap on the heading; right and Page Down like a tap on the
		// footer.
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_PAGE_UP:
			if (startPos == 0) {					// at top of file
				currentPos = 0;
				currentY = lineHeight;
			} else {								// not at top of file
				startPos-=numItemsPage;
				if (startPos < 0)
				   startPos = 0;
			}
			invalidate();
			return true;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_PAGE_DOWN:
			startPos+=numItemsPage;
			if (startPos+currentPos > numItems-1) {	// past end
				currentPos = Math.min(numItems, numItemsPage)-1;
				startPos = numItems-1-currentPos;
				currentY = currentPos*lineHeight+lineHeight;
			}
			invalidate();
			return true;
		 default:
			return false;
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_ESCAPE:
			parent.onBackPressed();
			break;
		case KeyEvent.KEYCODE_N:
			commandAction("New");
			break;
		case KeyEvent.KEYCODE_E:
			commandAction("Edit");
			break;
		case KeyEvent.KEYCODE_D:
			commandAction("Delete");
			break;
		case KeyEvent.KEYCODE_S:
			commandAction("Show");
			break;
		// K opens a GenericShowForm without a category.
		case KeyEvent.KEYCODE_K:
			parent.gsf = new GenericShowForm(parent,
					null, 9);
			parent.setContentView(parent.gsf);
			break;
		case KeyEvent.KEYCODE_F:
			commandAction("Find");
			break;
		case KeyEvent.KEYCODE_V:
			commandAction("Switch Views");
			break;
		case KeyEvent.KEYCODE_MOVE_HOME:					// top of list
			startPos = 0;
			currentPos = 0;
			currentY = lineHeight;
			break;
		// Puts the cursor on the last item, filling the page above it when there are enough items.
		case KeyEvent.KEYCODE_MOVE_END:						// bottom of list
			currentPos = Math.min(numItems, numItemsPage)-1;
			startPos = numItems-1-currentPos;
			currentY = currentPos*lineHeight+lineHeight;
			break;
		case KeyEvent.KEYCODE_T:
			commandAction("Top Expenses");
			break;
		case KeyEvent.KEYCODE_H:
			commandAction("Home");
			break;
		default:
			return false;
		}
		invalidate();
		return true;
	}

	void show(String s, boolean isDrawHeaderOnly) {
		// paintHeaderOnly is set on the calling thread at once, while msg is changed on the main
		// thread with the repaint, so this may be called from the worker thread.
		paintHeaderOnly = isDrawHeaderOnly;
		handler.post(new Runnable() {
			public void run() {
				msg = s;
				invalidate();
			}
		});
	}
	
	public void commandAction(String command) {
		// When saveStateOnHome is set, every command first calls selfDestruct on parent.ixs.
		if (parent.saveStateOnHome)
	       parent.ixs.selfDestruct();
		if (command.equals("Exit")) {
			// Exit only hides the canvas menu while it is still open; choosing Exit from that menu
			// hides it first in pointerReleased, so the app quits.
			if (parent.useCanvasMenu) {
				if (showCanvasMenu) {
					showCanvasMenu = false;
					invalidate();
					return;
				}
			}
			parent.finishAndQuit();
		} else if (command.equals("Home")) {
			if (parent.av == null)
		       parent.av = new AccountView(parent);
			parent.setContentView(parent.av);
		} else if (command.equals("New")) {
			parent.cf = new CategoryForm(parent,
					new Category(), false, "New");
			parent.setContentView(parent.cf);
		} else if (command.equals("Edit")) {
			if (numItems == 0) {
				Toast.makeText(parent, "Nothing to edit", 2000).show();
				return;
			}
			// oldC is the pre-edit copy that editCategory needs, while the form changes c itself.
			oldC = new Category();
			oldC.clone(c);
			parent.cf = new CategoryForm(parent,
					c, false, "Edit");
			parent.setContentView(parent.cf);
		} else if (command.equals("Delete")) {
			if (numItems == 0) {
				Toast.makeText(parent, "Nothing to delete", 2000).show();
				return;
			}
			oldC = new Category();
			oldC.clone(c);
			parent.cf = new CategoryForm(parent,
					c, false, "Delete");
			parent.setContentView(parent.cf);
		} else if (command.equals("Show")) {
			if (numItems == 0) {
				Toast.makeText(parent, "Nothing to show", 2000).show();
				return;
			}
			parent.gsf = new GenericShowForm(parent,
					c, 1);
			parent.setContentView(parent.gsf);
		} else if (command.equals("Find")) {
			// Only the name is copied, so the search is not affected by later moves of the cursor.
			targetC = new Category();
			targetC.name = c.name;
			runMode = 2;
			runThread();
		} else if (command.equals("Filter")) {
        	// The same filter form serves both Filter and Top Expenses; cameFrom tells
        	// processFilter and processFilter2 which one was chosen.
        	cameFrom = 1;
        	parent.setContentView(new FilterForm(parent));
        } else if (command.equals("Switch Views") || command.equals("Switch")) {
        	if (parent.useCanvasMenu) {
        		showCanvasMenu = true;
        		showSwitchViewsMenu = true;
        		setupSwitchViewsMenu();
        		invalidate();
        	} else
        		showSwitchViewsDialog();
        } else if (command.equals("Top Expenses")) {
        	cameFrom = 2;
        	parent.setContentView(new FilterForm(parent));
        } else if (command.equals("Accounts") || command.equals("Home")) {
        	if (parent.av == null)
               parent.av = new AccountView(parent);
        	parent.setContentView(parent.av);               
        } else if (command.equals("Transactions")) {
        	// Transactions can only be shown when an account's transaction view already exists.
        	if (parent.tv == null)                      	
        		Toast.makeText(parent, "No account selected", 2000).show();
        	else
       	        parent.setContentView(parent.tv);
        } else if (command.equals("Categories")) {
          	Toast.makeText(parent, "Already in Categories View", 2000).show();	
        } else if (command.equals("Standing Orders")) {
        	if (parent.sov == null)
             	parent.sov = new StandingOrderView(parent);
        	parent.setContentView(parent.sov);
        } else if (command.equals("Investments")) {
        	if (parent.iv == null)
             	parent.iv = new InvestmentView(parent);
            parent.setContentView(parent.iv);
        } else if (command.equals("Currencies")) {
        	if (parent.ccyv == null)
             	parent.ccyv = new CurrencyView(parent);
            parent.setContentView(parent.ccyv);
        }
	}
	
	public void showSwitchViewsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(parent);
		// The chosen row index goes to processSwitchViewsMenu, so the resource array must follow
		// its order of positions 0 to 5.
		builder.setItems(R.array.switchviewsarray, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		        processSwitchViewsMenu(which);
		    }
		});
		AlertDialog dialog = builder.create();
		dialog.show();

		// resize dialog width to fit the longest item
	    Paint paint = new Paint();
	    // The width fits "Standing Orders" at 16 scaled pixels plus a 90 scaled-pixel margin, and
	    // the height is kept from the window's current attributes.
	    paint.setTextSize(16*getResources().getDisplayMetrics().scaledDensity);
	    int dialogWidth = (int)(paint.measureText("Standing Orders")+90*getResources().getDisplayMetrics().scaledDensity);
	    dialog.getWindow().setLayout(dialogWidth, dialog.getWindow().getAttributes().height);
	}
	
	public void showMenuDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(parent);
		// processMenuCommand looks the index up in canvasMenu, so the order of this resource array
		// has to match setupCanvasMenu.
		builder.setItems(R.array.categoryviewmenuarray, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		        processMenuCommand(which);
		    }
		});
		builder.create();
		AlertDialog dialog = builder.create();
		dialog.show();

		// resize dialog width to fit the longest item
	    Paint paint = new Paint();
	    // The width fits "Top Expenses", the longest entry, plus the same margin as the
	    // switch-views dialog.
	    paint.setTextSize(16*getResources().getDisplayMetrics().scaledDensity);
	    int dialogWidth = (int)(paint.measureText("Top Expenses")+90*getResources().getDisplayMetrics().scaledDensity);
	    dialog.getWindow().setLayout(dialogWidth, dialog.getWindow().getAttributes().height);
	}
	
}
