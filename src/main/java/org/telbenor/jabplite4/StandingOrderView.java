/*
 * Draws a scrolling list of standing orders, one line each, on an Android view, with a heading
 * bar, a footer bar and a highlighted cursor row, and turns touch, mouse-wheel and key input into
 * cursor moves, paging and menu commands. The list position is shared state: startPos is the first
 * visible item, currentPos the cursor's row on the page, and currentY that row's pixel top, and
 * showPage leaves the item at startPos+currentPos in so for Edit, Delete and Show to pass to other
 * screens. setPositions must run before any drawing or menu setup because it creates paint and
 * computes the column layout. Menus of every style (canvas, alert dialog, action bar) and key
 * shortcuts all end in commandAction, which dispatches on the label text.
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
import java.util.Hashtable;
import java.util.Vector;

public class StandingOrderView extends View implements Runnable {
	/**
	 * Hosting activity, cast from the constructor's context; supplies colors, font metrics, date
	 * settings and the other views.
	 */
	JabpLite parent;
	/*
	 * basic screen layout
	 */
	int lineHeight;
	/**
	 * View height less parent.heightAdjustment; all vertical layout uses this value rather than
	 * the raw view height.
	 */
	int height;
	int width;
	/*
	 * top of screen first page
	 */
	int fontHeight;
	int fontWidth;
	/**
	 * Rows that fit between header and footer, computed in setPositions as height / lineHeight -
	 * 2.
	 */
	int numItemsPage;
	/**
	 * Set from canvasMenu's size each time the canvas menu is drawn; pointerDragged clamps menu
	 * scrolling with it.
	 */
	int numMenuItems;
	/*
	 * text on top line
	 */
	int dateWidth, descriptionPosition, accountWidth, accountPosition,
			amountPosition, categoryPosition, categoryWidth, numberWidth;
	/**
	 * Column widths in pixels from setPositions; a category or account width of 0 means that
	 * column is hidden.
	 */
	int descriptionWidth, minDescriptionWidth, spacing;
	/*
	 * other text
	 */
	String msg = "";
	String oldName = "";
	/*
	 * current pointer position in stored vectors of data
	 */
	int currentPos, currentX, currentY, startPos, numItems, previousPos, oldY,
			oldX, oldId, startMenuPos, currentMenuPos;
	/**
	 * lastDragX is set only on press and compared on release to detect a sideways swipe; lastDragY
	 * moves on after each whole-row drag step.
	 */
	int lastDragX, lastDragY;
	Paint paint;
	boolean paintWholeScreen = true;
	/**
	 * Set once a drag has moved at least one row, so the following release is swallowed instead of
	 * opening a menu.
	 */
	boolean dragScreen = false;
	int currencyRate;
	/**
	 * Labels of whichever canvas menu is current: the main menu or the switch-views submenu;
	 * release indexes into it by row.
	 */
	Vector canvasMenu;
	int menuHeight, menuHeightPos, menuWidth, menuWidthPos;
	boolean showCanvasMenu = false;
	boolean showSwitchViewsMenu = false;
	/**
	 * Holds the press time in milliseconds until pointerReleased replaces it with the time held,
	 * which is compared with parent.longTapDelay.
	 */
	long timePointerOnScreen;
	/**
	 * True only when the press landed on an item row, not on the header or footer.
	 */
	boolean pointerExecute = false;
	boolean alwaysDisplayMenu = false;
	/*
	 * object stores
	 */
	TransferForm trf;
	StandingOrderStore sos;
	/**
	 * so is the cursor item, reassigned on every showPage; oldSO is a copy taken before an edit;
	 * targetSO is the record being saved or deleted.
	 */
	StandingOrder so, oldSO, targetSO;
	/*
	 * utilities
	 */
	int fs;
	/*
	 * thread control
	 */
	Thread thread;
	int runMode;
	/*
	 * toggle dates
	 */
	boolean showEndDates = false;
	/*
	 * action bar
	 */
	ActionMode mActionMode;

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public StandingOrderView(Context context) {

		super(context);
		parent = (JabpLite) context;
		/*
		 * set up
		 */
		width = getWidth();
		// Before layout the view size can be zero; onDraw re-reads both dimensions on every draw.
		height = getHeight() - parent.heightAdjustment;
		// Must precede setupCanvasMenu, which measures its label with the paint created here.
		setPositions();
		/*
		 * open standing orders
		 */
		sos = new StandingOrderStore(parent, false);
		// Passes the store's record count and parent.standingOrderHt's size to the parent's check
		// under this screen's label.
		parent.dataIntegrityCheck("Standing Orders", sos.getNumStandingOrders(),
				parent.standingOrderHt.size());
		// Points sos.ht2, the index showPage reads from, at the table for the current date mode.
		buildIndexBasedOnToggle();
		numItems = sos.getNumStandingOrders();
		/*
		 * start page
		 */
		currentX = 0;
		// Cursor starts on the first row under the header, row 0 at y = lineHeight.
		currentY = lineHeight;
		currentPos = 0;
		startPos = 0;
		setupCanvasMenu();
		/*
		 * run mode
		 */
		runMode = 0;
	}

	/**
	 * Records this as the last used screen, then recomputes layout on every frame, so changes to
	 * the parent's font, date format or grouping setting show on the next draw; the canvas menu is
	 * drawn last so it lies over the list.
	 */
	protected void onDraw(Canvas g) {
		parent.setActionBar();
		parent.lastUsedScreen = 4;
		parent.lastUsedView = 4;
		/*
		 * get dimensions of screen and set adjustments
		 */
		if (width != getWidth() || height != (getHeight() - parent.heightAdjustment)) {
			width = getWidth();
			height = getHeight() - parent.heightAdjustment;
			/*
			 * set flag to repaint whole screen
			 */
			paintWholeScreen = true;
		}
		setPositions();
		showHeader(g);
		showPage(g);
		showFooter(g);
		if (parent.useCanvasMenu && showCanvasMenu) {
			displayCanvasMenu(g);
		}
		// Whatever drawUp or drawDown set, the next frame starts out as a full repaint again.
		paintWholeScreen = true;
	}

	/**
	 * 
	 * @param g
	 */
	void showPage(Canvas g) {
		// Clears from the header's bottom to height; the footer is painted over the last row after
		// this.
		paint.setColor(parent.colorBackground);
		g.drawRect(0, lineHeight, width, height, paint);
		paint.setColor(parent.colorFont);
		/*
		 * no standing orders
		 */
		if (numItems == 0) {
			// With an empty list any tap on an item row sets alwaysDisplayMenu and opens the menu,
			// from which New can be chosen.
			g.drawText("Tap here to add standing order", parent.widthAdjustment, lineHeight * 2, paint);
			return;
		}
		/*
		 * draw remaining items on page
		 */
		for (int i = 0; i < numItemsPage; i++) {
			// Stops when the list ends before the page does; with 5 items and startPos 3 only rows
			// 0 and 1 are drawn.
			if (startPos + i > (numItems - 1)) {
				break;
			}
			// The highlight is drawn before the row text so the text stays on top of it.
			if (i == currentPos) {
				paint.setColor(parent.colorCursor);
				g.drawRect(0, lineHeight + i * lineHeight, width, lineHeight + i * lineHeight + lineHeight, paint);
				paint.setColor(parent.colorFont);
			}
			so = sos.getStandingOrderFromIndex2(startPos + i);
			buildLine(g, so, i * lineHeight + lineHeight);
		}
		// Leaves the cursor item in so for the commands that act on it.
		so = sos.getStandingOrderFromIndex2(startPos + currentPos);
	}

	/**
	 * 
	 * @param g
	 */
	void showHeader(Canvas g) {
		// Text baseline: lineSpacing above the row's bottom, raised by the font descent, plus
		// parent.fontAdjustment; buildLine uses the same formula.
		int y = lineHeight - parent.lineSpacing - (int) paint.descent() + parent.fontAdjustment;
		paint.setColor(parent.colorHeading);
		g.drawRect(0, 0, width, lineHeight, paint);
		paint.setColor(parent.colorFont);
		// A message passed in through show replaces the title until show is called again.
		if (msg.equals("")) {
			g.drawText("Standing Orders", parent.widthAdjustment, y, paint);
		} else {
			g.drawText(msg, parent.widthAdjustment, y, paint);
		}
	}

	/**
	 * 
	 * @param g
	 */
	void showFooter(Canvas g) {
		paint.setColor(parent.colorHeading);
		g.drawRect(0, height - lineHeight, width, height, paint);
		paint.setColor(parent.colorFont);
	}

	/**
	 * Moves the cursor one item up; at row 0 the page scrolls back one item instead, e.g. startPos
	 * 4, currentPos 0 gives currentY 0, reset to lineHeight, startPos 3 and cursor still on row 0.
	 */
	void drawUp() {
		// Does nothing when the first item is already selected.
		if (startPos + currentPos > 0) {
			oldY = currentY;
			currentY -= lineHeight;
			previousPos = currentPos;
			currentPos -= 1;
			if (currentY < lineHeight) {
				currentY = lineHeight;
				startPos -= 1;
				if (startPos < 0) {
					startPos = 0;
				}
				currentPos = previousPos;
			} else {
				paintWholeScreen = false;
			}
			invalidate();
		}
	}

	/**
	 * Scrolls when the moved row would reach the footer; with height 500 and lineHeight 50, row 6
	 * (y 350) moves to row 7 since 400 + 100 is not over 500, but from row 7 the check 450 + 100 >
	 * 500 scrolls the page and keeps the cursor on row 7.
	 */
	void drawDown() {
		if (startPos + currentPos < (numItems - 1)) {
			oldY = currentY;
			currentY += lineHeight;
			previousPos = currentPos;
			currentPos += 1;
			if ((currentY + 2 * lineHeight) > height) {
				currentY -= lineHeight;
				startPos += 1;
				currentPos = previousPos;
				if (startPos > (numItems - 1)) {
					startPos = numItems - 1 - currentPos;
				}
			} else {
				paintWholeScreen = false;
			}
			invalidate();
		}
	}

	/**
	 * @param g
	 * @param so
	 * @param y
	 */
	void buildLine(Canvas g, StandingOrder so, int y) {
		// Converts the row's top into a text baseline, the same formula as the header.
		y = y + lineHeight - parent.lineSpacing - (int) paint.descent() + parent.fontAdjustment;
		paint.setColor(parent.colorFont);
		/*
		 * date
		 */
		if (showEndDates) {
			// The date column shows either the end date or the next processing date, following the
			// Toggle Dates setting.
			g.drawText(setPageDate(so.longEndDate), parent.widthAdjustment, y, paint);			
		} else {
			g.drawText(setPageDate(so.longProcessingDate), parent.widthAdjustment, y, paint);
		}
		/*
		 * description
		 */
		int length = so.description.length();
		for (int i = 0; i < length; i++) {
			if ((int) paint.measureText(so.description.substring(0, length - i)) <= descriptionWidth) {
				g.drawText(so.description.substring(0, length - i), descriptionPosition, y, paint);
				break;
			}
		}
		/*
		 * category
		 */
		if (categoryWidth > 0) {
			// For a transfer the other account, in square brackets, replaces the category text.
			String category = so.category;
			if (so.transferFlag == true) {
				category = "[" + so.transferAccount + "]";
			}
			length = category.length();
			for (int i = 0; i < length; i++) {
				if ((int) paint.measureText(category.substring(0, length - i)) <= categoryWidth) {
					g.drawText(category.substring(0, length - i), categoryPosition, y, paint);
					break;
				}
			}
		}
		/*
		 * account
		 */
		if (accountWidth > 0) {
			// Same truncate-to-fit loop, skipped while the account column is hidden.
			length = so.account.length();
			for (int i = 0; i < length; i++) {
				if ((int) paint.measureText(so.account.substring(0, length - i)) <= accountWidth) {
					g.drawText(so.account.substring(0, length - i), accountPosition, y, paint);
					break;
				}
			}
		}
		/*
		 * number
		 */
		if (so.amount < 0) {
			// Negative amounts use colorNegative; the next row resets the color at the start of
			// buildLine.
			paint.setColor(parent.colorNegative);
		}
		String t = Utilities.numberToString(so.amount, false, parent.isEuropeanNumberFormat,
				parent.isGroupingUsed);
		// Right-aligns the amount so its right edge sits at amountPosition + numberWidth; wider
		// text extends to the left.
		g.drawText(t, amountPosition + numberWidth - (int) paint.measureText(t), y, paint);

	}

	/**
	 * setPageDate - called by buildLine
	 * 
	 * @param l
	 *            the number representing a date
	 * @return
	 */
	String setPageDate(long l) {
		// Formats a millisecond time as a short date, adding one hour first when
		// parent.adjustDaylightSavings is set; it overwrites the parent's shared genericDate and
		// cal.
		String day, month, year;
		if (parent.adjustDaylightSavings) {
			parent.genericDate.setTime(l + 3600000l);
		} else {
			parent.genericDate.setTime(l);
		}
		parent.cal.setTime(parent.genericDate); // set calendar to
												// this transaction date
		day = "" + parent.cal.get(Calendar.DATE);
		if (day.length() < 2) {
			day = "0" + day;
		}
		// Calendar.MONTH counts from 0, hence the + 1.
		month = "" + (parent.cal.get(Calendar.MONTH) + 1);
		if (month.length() < 2) {
			month = "0" + month;
		}
		// Formats 0 and 1 give day/month and month/day, 2 and 3 add a two-digit year; any other
		// value yields an empty string.
		if (parent.dateFormat == 0) {
			return day + "/" + month;
		} else if (parent.dateFormat == 1) {
			return month + "/" + day;
		} else {
			year = "" + parent.cal.get(Calendar.YEAR);
			// Keeps characters 2 and 3, so a four-digit year gives its last two digits.
			year = year.substring(2, 4);
			if (parent.dateFormat == 2) {
				return day + "/" + month + "/" + year;
			} else if (parent.dateFormat == 3) {
				return month + "/" + day + "/" + year;
			}
		}
		return "";
	}
	
	/**
	 * while drawing, determine screen positions for everything
	 */
	void setPositions() {
		/*
		 * set font depending on phone specs
		 */
		fontHeight = parent.fontHeight;
		// A new Paint is made on each call, so any color set on the old one is dropped.
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(parent.colorFont);
		paint.setTextSize(fontHeight);
		// A zero line spacing defaults to a fifth of the font height and is written back to the
		// parent.
		if (parent.lineSpacing == 0) {
			parent.lineSpacing = fontHeight / 5;
		}
		// Row height is font plus spacing above and below; fontHeight 30 gives lineSpacing 6 and
		// lineHeight 42.
		lineHeight = fontHeight + 2 * parent.lineSpacing;
		// Column widths are measured from sample strings, a longer sample for the date formats
		// that include a year.
		dateWidth = (int) paint.measureText("99/99");
		if (parent.dateFormat > 1) {
			dateWidth = (int) paint.measureText("99/99/99");
		}
		if (parent.isGroupingUsed) {
			numberWidth = (int) paint.measureText("99,999.99");
		} else {
			numberWidth = (int) paint.measureText("99999.99");
		}
		minDescriptionWidth = (int) paint.measureText("Long Description");
		// Rows less header and footer; height 500 with lineHeight 42 gives 11 - 2 = 9.
		numItemsPage = height / lineHeight - 2;
		/*
		 * set positions on top line
		 */
		spacing = (int) paint.measureText("  ");
		// Width left after margins, date, amount, the minimum description and four gaps is split
		// evenly between category and account.
		accountWidth = categoryWidth = (width - minDescriptionWidth - 2 * parent.widthAdjustment - numberWidth
				- dateWidth - 4 * spacing) / 2;
		// Neither column is made narrower than the text "Accounts".
		if (categoryWidth < (int) paint.measureText("Accounts")) {
			categoryWidth = (int) paint.measureText("Accounts");
			accountWidth = categoryWidth;
		}
		// Description takes all remaining width, which can fall below its minimum after the floor
		// above.
		descriptionWidth = (width - 2 * parent.widthAdjustment - dateWidth - numberWidth - categoryWidth - accountWidth - 4 * spacing);
		// If description is still too narrow, the category column is dropped first and then the
		// account column, each giving its width plus a gap to the description.
		if (descriptionWidth < minDescriptionWidth) {
			descriptionWidth += categoryWidth + spacing;
			categoryWidth = 0;
		}
		if (descriptionWidth < minDescriptionWidth) {
			descriptionWidth += accountWidth + spacing;
			accountWidth = 0;
		}
		/*
		 * x positions
		 */
		descriptionPosition = parent.widthAdjustment + dateWidth + spacing;
		categoryPosition = descriptionPosition + descriptionWidth + spacing;
		if (categoryWidth > 0) {
			accountPosition = categoryPosition + categoryWidth + spacing;
		} else {
			accountPosition = categoryPosition;
		}
		if (accountWidth > 0) {
			amountPosition = accountPosition + accountWidth + spacing;
		} else {
			amountPosition = accountPosition;
		}
	}

	/**
	 * keep a copy of the current standing order and return it
	 */
	StandingOrder showStandingOrder() {		
		// Snapshots the current item before handing it out, so a later editStandingOrder can
		// remove the pre-edit record.
		oldSO = new StandingOrder();
		oldSO.clone(so);
	return so;
	}

	/**
	 * Save new standing order
	 */
	int newStandingOrder(StandingOrder p) {
		// The store's returned id is written into the saved object, which is also the value
		// returned.
		targetSO = p;
		targetSO.id = sos.saveNewStandingOrder(targetSO);
		// In sync mode each change is logged with 6 for a save and -6 for a removal.
		if (parent.syncMode == true) {
			parent.sync.saveSyncRecord(sos.toByteArray(targetSO), 6);
		}
		// Gives the commands a current item when the list had none.
		if (so == null) {
			so = targetSO;
		}
		// In end-date mode ht2 is a separate table, so the new item is added to it here; otherwise
		// ht2 is the same table as ht.
		if (showEndDates) {
			sos.addIndex2(targetSO);
		}
		// The count is incremented here rather than re-read from the store.
		numItems++;
		invalidate();
		return targetSO.id;
	}

	/**
	 * Save new edits
	 * 
	 * @param p
	 */
	void editStandingOrder(StandingOrder p) {
		// Replaces a record by removing the pre-edit copy in oldSO and saving p as a new one with
		// a fresh id; oldSO must already hold that copy.
		targetSO = p;
		/*
		 * delete old one from file and list
		 */
		sos.deleteStandingOrder(oldSO);
		// In end-date mode the index entry is removed by object, otherwise by position, so the
		// cursor must still be on the edited item.
		if (showEndDates) {
			sos.deleteIndex(oldSO);
		} else {
			sos.deleteIndex(startPos + currentPos);
		}
		/*
		 * save and add new one
		 */
		targetSO.id = sos.saveNewStandingOrder(targetSO);
		if (parent.syncMode == true) {
			parent.sync.saveSyncRecord(sos.toByteArray(oldSO), -6);
			parent.sync.saveSyncRecord(sos.toByteArray(targetSO), 6);
		}
		if (showEndDates) {
			// The end-date index is rebuilt from the store after the save.
			buildIndexBasedOnToggle();
		}
		oldY = currentY;
		// numItems is unchanged because one record was removed and one added.
		invalidate();
	}

	/**
	 * Delete existing standing order
	 * 
	 * @param p
	 */
	void deleteStandingOrder(StandingOrder p) {
		// Index removal follows the same by-object or by-position rule as editing.
		targetSO = p;
		sos.deleteStandingOrder(targetSO);
		if (parent.syncMode == true) {
			parent.sync.saveSyncRecord(sos.toByteArray(targetSO), -6);
		}
		if (showEndDates) {
			sos.deleteIndex(targetSO);
		} else {
			sos.deleteIndex(startPos + currentPos);
		}
		if (showEndDates) {
			buildIndexBasedOnToggle();
		}
		numItems--;
		/*
		 * if this is last item on screen
		 */
		if (numItems > 0) {
			if ((startPos + currentPos) > numItems - 1) {
				if (currentPos > 0) {
					currentY -= lineHeight;
					currentPos -= 1;
				} else {
					startPos -= 1;
				}
			}
		}
		invalidate();
	}

	/**
	 * process all standing orders
	 */
	void processNow(long longDate) {
		// Runs the store's processing for the given date and reports the count with singular or
		// plural wording; 2000 is passed as the toast duration.
		int numProcessed = 0;
		numProcessed = sos.processStandingOrders(longDate);
		if (numProcessed == 0) {
			Toast.makeText(parent, "No standing orders processed", 2000).show();
		} else if (numProcessed == 1) {
			Toast.makeText(parent, "1 standing order processed", 2000).show();
		} else {
			Toast.makeText(parent, numProcessed + " standing orders processed", 2000).show();
		}
		numItems = sos.getNumStandingOrders();
		buildIndexBasedOnToggle();
		// Ended orders are removed, so the selection is pulled back onto the last one left.
		if (startPos + currentPos > numItems - 1) {
			// With 3 items and 9 rows per page this gives currentPos 2, startPos 0 and currentY
			// three rows down; an empty list gives 0 and 0.
			currentPos = Math.max(Math.min(numItems, numItemsPage) - 1, 0);
			startPos = Math.max(numItems - 1 - currentPos, 0);
			currentY = lineHeight + currentPos * lineHeight;
		}
	}

	/**
	 * 
	 */
	void buildIndexBasedOnToggle() {
		// Default mode shares the store's main table; end-date mode builds a fresh table by
		// reading every record from the start of the store, which leaves so null until the next
		// showPage.
		if (!showEndDates) {
			sos.ht2 = sos.ht;
			return;
		} else {
			sos.ht2 = new Hashtable<>();
			sos.setToStart();
			so = sos.readNextStandingOrder();
			while (so != null) {								
				sos.addIndex2(so);
				so = sos.readNextStandingOrder();
			}
			return;
		}
	}

	// Canvas specific Menu commands
	protected void pointerPressed(int x, int y) {
		// Each press resets the tap flags and records the time, used by pointerReleased.
		lastDragX = x;
		lastDragY = y;
		pointerExecute = false;
		alwaysDisplayMenu = false;
		timePointerOnScreen = System.currentTimeMillis();		
		if (showCanvasMenu == true) {
			// While a menu is open the press only highlights the row under the finger; the release
			// picks the command.
			currentMenuPos = (y - menuHeightPos) / lineHeight;
			invalidate();
			return;
		}
		/*
		 * header
		 */
		if (y < lineHeight) {
			if (numItems == 0) {
				return;
			}
			// A header tap on the first page puts the cursor on row 0; otherwise it pages back
			// numItemsPage items, keeping the cursor's row.
			if (startPos == 0) {				
				currentPos = 0;				
				currentY = lineHeight;
			} else {
				startPos = startPos - numItemsPage;
				if (startPos < 0) {
					startPos = 0;
				}
			}
			invalidate();
			return;
		}			
		if (y > (height - lineHeight)) {
			if (numItems == 0) {
				return;
			}
			// A footer tap pages forward; past the end it selects the last item, placed as far
			// down the page as the list allows.
			startPos = startPos + numItemsPage;
			if ((startPos + currentPos) > (numItems - 1)) {
				currentPos = Math.min(numItems, numItemsPage) - 1;
				startPos = numItems - 1 - currentPos;
				currentY = lineHeight + currentPos * lineHeight;
			}
			invalidate();
			return;
		}
		/*
		 * not header or footer, must be an item line
		 */
		pointerExecute = true;
		// Row from y; with lineHeight 42, y 130 gives (130 - 42) / 42 = 2.
		int i = (y - lineHeight) / lineHeight;
		if (startPos + i >= numItems || i >= numItemsPage) {
			// A tap below the last item, or below the page's last row, opens the menu on release
			// without moving the cursor.
			alwaysDisplayMenu = true;
			return;
		}
		previousPos = currentPos;
		currentPos = i;
		currentY = lineHeight + currentPos * lineHeight;
		paintWholeScreen = true;
		invalidate();
	}

	protected void pointerReleased(int x, int y) {
		// A sideways move of more than 250 pixels between press and release opens the view
		// switcher.
		if (Math.abs(lastDragX - x) > 250) {
			commandAction("Switch Views");
			dragScreen = false;
			return;
		}
		if (dragScreen) {
			dragScreen = false;
			return;
		}
		// Any release closes an open menu; inside its bounds the row plus startMenuPos picks an
		// entry, outside it the main menu is restored.
		if (showCanvasMenu == true) {
			showCanvasMenu = false;
			invalidate();
			if (x >= menuWidthPos && x <= (menuWidthPos + menuWidth) && y >= menuHeightPos
					&& y < (menuHeightPos + menuHeight)) {
				int i = (y - menuHeightPos) / lineHeight + startMenuPos;
				if (showSwitchViewsMenu) {
					showSwitchViewsMenu = false;
					processSwitchViewsMenu(i);
				} else {
					processMenuCommand(i);
				}
				return;
			} else {
				setupCanvasMenu();
				showSwitchViewsMenu = false;
				return;
			}
		}
		// Converts the stored press time into how long the pointer was held.
		timePointerOnScreen = System.currentTimeMillis() - timePointerOnScreen;
		// A long press on the header or footer jumps to the very start or end of the list instead
		// of opening a menu.
		if (timePointerOnScreen > parent.longTapDelay) {
			/*
			 * header - page up
			 */
			if (y < lineHeight) {
				startPos = 0;
				currentPos = 0;
				currentY = lineHeight;
				invalidate();
				return;
			}
			/*
			 * footer - page down
			 */
			if (y > (height - lineHeight) && numItems > 0) {
				currentPos = Math.min(numItems, numItemsPage) - 1;
				startPos = numItems - 1 - currentPos;
				currentY = lineHeight + currentPos * lineHeight;
				invalidate();
				return;
			}
		}
		/*
		 * menu for long tap or clicked on blank line
		 */
		if (alwaysDisplayMenu || (timePointerOnScreen > parent.longTapDelay)) {
			if (parent.useCanvasMenu) {
				showCanvasMenu = true;
				invalidate();
			} else if (parent.useAlertMenu) {
				showMenuDialog();
			} else {
				mActionMode = parent.startActionMode(mActionModeCallback);
			}
			return;
		}		
		// A short header or footer tap was already handled on press.
		if (!pointerExecute) {
			return;
		}
		/*
		 * show menu
		 */
		if (parent.useCanvasMenu) {
			showCanvasMenu = true;
			invalidate();
		} else if (parent.useAlertMenu) {
			showMenuDialog();
		} else {
			mActionMode = parent.startActionMode(mActionModeCallback);
		}	
	}

	protected void pointerDragged(int x, int y) {
		// Drags count in whole rows; smaller moves do nothing and lastDragY stays put, so they add
		// up.
		int i = (y - lastDragY) / lineHeight;
		if (i == 0) {
			return;
		}
		if (i > 0) {
			/*
			 * dragged up, don't allow start position to go negative
			 */
			if (showCanvasMenu) {
				/*
				 * canvas menu
				 */
				startMenuPos -= i;
				if (startMenuPos < 0) {
					startMenuPos = 0;
				}
				currentMenuPos += i;
				if (currentMenuPos > (Math.min(numMenuItems, numItemsPage) - 1)) {
					currentMenuPos = (Math.min(numMenuItems, numItemsPage) - 1);
				}
			} else {
				// The list moves back i items while the cursor moves down i rows, so the same item
				// stays selected until startPos hits 0; e.g. startPos 5, currentPos 1 becomes
				// startPos 3, currentPos 3.
				startPos -= i;
				if (startPos < 0) {
					startPos = 0;
				}
				currentPos += i;
				if (currentPos > (Math.min(numItems, numItemsPage) - 1)) {
					currentPos = Math.min(numItems, numItemsPage) - 1;
				}
				currentY = lineHeight + currentPos * lineHeight;
			}
		}
		if (i < 0) {
			/*
			 * dragged down, don't allow start position to go beyond end
			 */
			if (showCanvasMenu) {
				startMenuPos -= i;
				// Menu scrolling is capped so a full page of entries stays visible, then floored
				// at 0 for short menus.
				if ((startMenuPos + numItemsPage) > (numMenuItems - 1)) {
					startMenuPos = numMenuItems - numItemsPage;
				}
				if (startMenuPos < 0) {
					startMenuPos = 0;
				}
				currentMenuPos += i;
				if (currentMenuPos < 0) {
					currentMenuPos = 0;
				}
			} else {
				// The list moves forward; if that passes the end, the last item is selected before
				// the cursor moves up.
				startPos -= i;
				if ((startPos + currentPos) > (numItems - 1)) {
					currentPos = Math.min(numItems, numItemsPage) - 1;
					startPos = numItems - 1 - currentPos;
					currentY = lineHeight + currentPos * lineHeight;
				}
				currentPos += i;
				if (currentPos < 0) {
					currentPos = 0;
				}
				currentY = lineHeight + currentPos * lineHeight;
			}
		}
		lastDragY = y;
		invalidate();
		// Marks the gesture as a drag so the release does nothing.
		dragScreen = true;
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		if (((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0)){
			switch (event.getAction()) {
				case MotionEvent.ACTION_SCROLL:
					final float scroll = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
					// A negative vertical scroll moves the cursor down, a positive one up.
					if (scroll < 0) {
						drawDown();
					} else {
						drawUp();
					}
					return true;
			}
		}
		return super.onGenericMotionEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		// Only down, up and move are handled; other actions return false, unconsumed.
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
            case KeyEvent.KEYCODE_DPAD_LEFT:
            // Same paging as a header tap.
            case KeyEvent.KEYCODE_PAGE_UP:
                if (startPos == 0) {
                    currentPos = 0;
                    currentY = lineHeight;
                } else {
                    startPos = startPos - numItemsPage;
                    if (startPos < 0) {
                        startPos = 0;
                    }
                }
                invalidate();
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            // Same paging as a footer tap.
            case KeyEvent.KEYCODE_PAGE_DOWN:
                startPos = startPos + numItemsPage;
                if ((startPos + currentPos) > (numItems - 1)) {
                    currentPos = Math.min(numItems, numItemsPage) - 1;
                    startPos = numItems - 1 - currentPos;
                    currentY = lineHeight + currentPos * lineHeight;
                }
                invalidate();
                return true;
        }
        return false;
    }

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Home, End, Escape and letter shortcuts act on key release; other keys return false.
		switch (keyCode) {
		/*
		 * paging
		 */
            case KeyEvent.KEYCODE_MOVE_HOME:
                startPos = 0;
                currentPos = 0;
                currentY = lineHeight;
    			break;
			case KeyEvent.KEYCODE_MOVE_END:
				// With no items the End calculation would give currentPos -1.
				if (numItems == 0) {
					break;
				}
				currentPos = Math.min(numItems, numItemsPage) - 1;
				startPos = numItems - 1 - currentPos;
				currentY = lineHeight + currentPos * lineHeight;
				break;
    		case KeyEvent.KEYCODE_ESCAPE:
    			parent.onBackPressed();
    			break;
			/*
			 * commands
			 */
    		case KeyEvent.KEYCODE_S:
                commandAction("Show");
                break;
			case KeyEvent.KEYCODE_D:
				commandAction("Delete");
				break;
			case KeyEvent.KEYCODE_N:
				commandAction("New");
				break;
			case KeyEvent.KEYCODE_H:
				commandAction("Home");
				break;
			case KeyEvent.KEYCODE_E:
				commandAction("Edit");
				break;
			case KeyEvent.KEYCODE_V:
				commandAction("Switch Views");
				break;
			case KeyEvent.KEYCODE_P:
				commandAction("Process Now");
				break;
			case KeyEvent.KEYCODE_K:
				parent.gsf = new GenericShowForm(parent, null, 9);
                parent.setContentView(parent.gsf);
				break;
			default:				
				return false;
		}
		invalidate();
		return true;
	}

	/**
	 * menu for pointer device
	 */
	void setupCanvasMenu() {
		// Resets menu scroll and highlight; labels must equal commandAction's strings, and
		// menuWidth is the width of "Toggle Dates" plus 10 pixels.
		startMenuPos = 0;
		currentMenuPos = 0;
		canvasMenu = new Vector(9);
		canvasMenu.addElement("Home");
		canvasMenu.addElement("New");
		canvasMenu.addElement("Edit");
		canvasMenu.addElement("Delete");
		canvasMenu.addElement("Show");
		canvasMenu.addElement("Process Now");
		canvasMenu.addElement("Switch Views");
		canvasMenu.addElement("Toggle Dates");
		canvasMenu.addElement("Exit");
		menuWidth = (int) paint.measureText("Toggle Dates") + 10;
	}

	/**
	 * Display submenu with views to switch too
	 */
	void setupSwitchViewsMenu() {
		// Entry order must match processSwitchViewsMenu's cases 0 to 5.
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

	void displayCanvasMenu(Canvas g) {
		// Centers the menu in the area between header and footer, keeping it below the header and
		// capping its height; height 500, lineHeight 42 and 9 entries give (500 - 84 - 378) / 2 =
		// 19, raised to 42, and height 378.
		numMenuItems = canvasMenu.size();
		menuWidthPos = (width - menuWidth) / 2;
		if (menuWidthPos < 0) {
			menuWidthPos = 0;
		}
		menuHeightPos = (height - 2 * lineHeight - numMenuItems * lineHeight) / 2;
		if (menuHeightPos < lineHeight) {
			menuHeightPos = lineHeight;
		}
		menuHeight = Math.min(height - 2 * lineHeight, numMenuItems * lineHeight);

		paint.setColor(parent.colorMessage);
		g.drawRect(menuWidthPos, menuHeightPos, menuWidthPos + menuWidth, menuHeightPos + menuHeight, paint);
		paint.setColor(parent.colorFont);
		/*
		 * line
		 */
		for (int i = 0; i < numItemsPage; i++) {
			if (startMenuPos + i > (numMenuItems - 1)) {
				break;
			}
			int py = lineHeight + menuHeightPos + i * lineHeight - parent.lineSpacing - (int) paint.descent()
					+ parent.fontAdjustment;
			// currentMenuPos is a row on the menu's page, not an index into canvasMenu.
			if (i == currentMenuPos) {
				paint.setColor(parent.colorCursor);
				g.drawRect(menuWidthPos, menuHeightPos + i * lineHeight, menuWidthPos + menuWidth,
						menuHeightPos + lineHeight + i * lineHeight, paint);
				paint.setColor(parent.colorFont);
			}
			g.drawText((String) canvasMenu.elementAt(startMenuPos + i), menuWidthPos + 3, py, paint);
		}
	}

	/**
	 * Menu set up for pointer device and call action to process command
	 * 
	 * @param i
	 */
	void processMenuCommand(int i) {
		// The alert dialog's index is also looked up in canvasMenu, so its items map correctly
		// only when listed in setupCanvasMenu's order.
		invalidate();		
		commandAction((String) canvasMenu.elementAt(i));
		return;
	}

	void processSwitchViewsMenu(int i) {
		// Restores the main menu before the chosen view switch is dispatched.
		setupCanvasMenu(); // set back to main menu
		switch (i) {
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
		}
		return;
	}

	/**
	 * pass message from another screen to this one
	 * 
	 * @param p
	 */
	void show(String p) {
		// The message stays in the header until show is called again.
		msg = p;
		invalidate();
	}

	/**
	 * Create and run the thread
	 */
	void runThread() {
		new Thread(this).start();
	}

	/**
	 * Thread body, does nothing
	 */
	public void run() {
	}

	/**
	 * Dispatches on exact label text from menus, key shortcuts and action bar item titles; a label
	 * that matches nothing does nothing.
	 */
	public void commandAction(String label) {
		if (label.equals("Exit")) {
			parent.finishAndQuit();
			return;
		}		
		if (label.equals("Home")) {
			if (parent.av == null) {
				parent.av = new AccountView(parent);
			}
			parent.setContentView(parent.av);
			return;
		}	
		if (label.equals("New")) {
            parent.sof = new StandingOrderForm(parent, new StandingOrder(), "New");
            parent.setContentView(parent.sof);
			return;
		}		
		if (label.equals("Edit")) {
			// Edit, Delete and Show need a current item in so, which exists only when the list is
			// not empty.
			if (numItems == 0) {
				Toast.makeText(parent, "Nothing to edit", 2000).show();
				return;
			}
			// The copy is taken before the form gets so, so editStandingOrder can remove the
			// pre-edit record.
			oldSO = new StandingOrder();
			oldSO.clone(so);
            parent.sof = new StandingOrderForm(parent, so, "Edit");
            parent.setContentView(parent.sof);
			return;
		}
		if (label.equals("Delete")) {
			if (numItems == 0) {
				Toast.makeText(parent, "Nothing to delete", 2000).show();
				return;
			}
            parent.sof = new StandingOrderForm(parent, so, "Delete");
            parent.setContentView(parent.sof);
			return;
		}
		if (label.equals("Show")) {
			if (numItems == 0) {
				Toast.makeText(parent, "Nothing to show", 2000).show();
				return;
			}
            parent.gsf = new GenericShowForm(parent, so, 3);
            parent.setContentView(parent.gsf);
			return;
		}
		if (label.equals("Process Now")) {
			if (numItems == 0) {
				Toast.makeText(parent, "No Standing Orders set up", 2000).show();
				return;
			}
            parent.setContentView(new GetDateForm(parent, 1));
			return;
		}
		// This branch has no return; the later comparisons do not match these labels, so nothing
		// else runs.
		if (label.equals("Switch Views") || label.equals("Switch")) {
			if (parent.useCanvasMenu) {
				showCanvasMenu = true;
				showSwitchViewsMenu = true;
				setupSwitchViewsMenu();
				invalidate();
			} else {
				showSwitchViewsDialog();
			}				
		}
		if (label.equals("Toggle Dates")) {
			showEndDates = !showEndDates;
			// Rebuilds ht2 for the new mode before the redraw reads it.
			buildIndexBasedOnToggle();
			invalidate();
			if (showEndDates) {
				Toast.makeText(parent, "Showing end dates", 2000).show();
			} else {
				Toast.makeText(parent, "Showing next processing dates", 2000).show();
			}
			return;
		}
		if (label.equals("Accounts") || label.equals("Home")) {
			if (parent.av == null) {
				parent.av = new AccountView(parent);
			}
            parent.setContentView(parent.av);
			return;
		}
		// Transactions can only be shown once a transaction view exists.
		if (label.equals("Transactions")) {
			if (parent.tv == null) {
				Toast.makeText(parent, "No account selected", 2000).show();
			} else {
                parent.setContentView(parent.tv);
			}
			return;
		}
		if (label.equals("Categories")) {
			if (parent.cv == null) {
				parent.cv = new CategoryView(parent);
			}	
            parent.setContentView(parent.cv);
			return;
		}
		if (label.equals("Standing Orders")) {
			Toast.makeText(parent, "Already in Standing Orders View", 2000).show();
			return;
		}
		if (label.equals("Investments")) {
			if (parent.iv == null) {
				parent.iv = new InvestmentView(parent);
			}
            parent.setContentView(parent.iv);
			return;
		}
		if (label.equals("Currencies")) {
			if (parent.ccyv == null) {
				parent.ccyv = new CurrencyView(parent);
			}	
            parent.setContentView(parent.ccyv);
			return;
		}
	}

	/**
	 * Item titles are passed to commandAction as labels, so the menu resource's titles must match
	 * its strings; the Show item stays on the bar only when width exceeds height.
	 */
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

		// Called when the action mode is created; startActionMode() was called
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Inflate a menu resource providing context menu items
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.menu_standingorderview, menu);
			menu.findItem(R.id.newStandingOrder).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.findItem(R.id.editStandingOrder).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.findItem(R.id.switchViewsStandingOrder).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if (width > height) {
				menu.findItem(R.id.showStandingOrder).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false; // Return false if nothing is done
		}

		// Called when the user selects a contextual menu item
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			String label = item.getTitle().toString();
			commandAction(label);
			// Closes the action bar after each command.
			mode.finish(); // Action picked, so close the CAB
			return true;
		}

		// Called when the user exits the action mode
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			mActionMode = null;
		}
	};

	public void showSwitchViewsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(parent);
		builder.setItems(R.array.switchviewsarray, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				processSwitchViewsMenu(which);
				return;
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
		/*
		 * Narrow the dialog to fit the menu text
		 */
		Paint paint = new Paint();
		// Sizes the dialog as the width of "Standing Orders" at 16 scaled pixels plus 90 scaled
		// pixels; with scaledDensity 2 the text is measured at 32 pixels.
		paint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
		int dialogWidth = (int) (paint.measureText("Standing Orders") + 90 * getResources().getDisplayMetrics().scaledDensity);
		alert.getWindow().setLayout(dialogWidth, alert.getWindow().getAttributes().height);

	}

	public void showMenuDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(parent);
		// Menu choices go through processMenuCommand, and the dialog is sized the same way, from
		// the width of "Toggle Dates".
		builder.setItems(R.array.standingorderviewmenuarray, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				processMenuCommand(which);
				return;
			}
		});

		builder.create();
		AlertDialog alert = builder.create();
		alert.show();
		/*
		 * Narrow the dialog to fit the menu text
		 */
		Paint paint = new Paint();
		paint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
		int dialogWidth = (int) (paint.measureText("Toggle Dates") + 90 * getResources().getDisplayMetrics().scaledDensity);
		alert.getWindow().setLayout(dialogWidth, alert.getWindow().getAttributes().height);	
	}
}
