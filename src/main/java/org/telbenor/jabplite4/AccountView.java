/*
 * Draws a scrolling table of accounts with up to four amount columns (open, current, today,
 * reconciled), a title header and a totals footer, and turns touches, wheel scrolls and keys into
 * cursor moves or named commands. Rows come from an AccountStore whose ht2 index lists the shown
 * accounts in order. startPos (first row on the page) and currentPos (cursor row within the page)
 * together pick the selected account at index startPos + currentPos. Every command, from the
 * canvas menu, a dialog, the action bar or a key, goes through commandAction, which mostly opens
 * other screens on the parent activity. Long jobs (rename, delete, sync, backup, rebuilding
 * indices) set runMode and run on a worker thread; rename and delete rewrite the standing order
 * and transaction stores through temporary files. setPositions must run before any drawing or
 * measuring, because it creates the Paint and the column layout used everywhere else.
 */
package org.telbenor.jabplite4;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.view.ActionMode;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Runnable lets this object serve as the worker thread body; run reads runMode, which callers set
 * just before runThread, to choose the job.
 */
public class AccountView extends View implements Runnable
{	
	/**
	 * The owning activity, cast from the constructor's context; it holds colours, font metrics,
	 * preferences and the other views and stores that this view reads and replaces.
	 */
	JabpLite parent;
	/**
	 * Set while the contextual action bar from mActionModeCallback is open, and cleared when it
	 * closes.
	 */
	ActionMode mActionMode;

	/**
	 * Account records; its ht2 index holds the listed rows in order, and list row r is read with
	 * getAccountFromIndex2(r).
	 */
	AccountStore as;
	/**
	 * a is the selected account, refreshed by each page paint and by taps; targetA is the account
	 * being added, edited or deleted; oldA is a copy of a taken before editing, so the old record
	 * and name can still be found afterwards.
	 */
	Account a,targetA,oldA;
	/**
	 * When not empty, the header band shows this text in colorMessage instead of the column
	 * titles.
	 */
	String msg = "";
	/**
	 * The *Position fields are the left x edges of the amount columns; each amount is right
	 * aligned by drawing it at position + numberWidth - textWidth. numItems is the listed count
	 * and numItemsPage the number of rows between header and footer.
	 */
	int width, height, numItems, spacing, numberWidth, lineHeight, numItemsPage, accountWidth, openPosition, currentPosition, todayPosition, reconciledPosition;
	/**
	 * accountDisplayType picks how many amount columns fit: 0 shows all four, 1 drops Open, 2
	 * keeps one balance and Rec, 3 keeps one balance only. minAccountAmount and maxAccountAmount
	 * bound the current balances and their total, and decide numberWidth.
	 */
	int accountDisplayType,minAccountWidth,maxAccountAmount,minAccountAmount,fontHeight;
	/**
	 * Column totals shown in the footer; setTotals recomputes them from the listed accounts, while
	 * newAccount and deleteAccount adjust them in place.
	 */
	int totalOpen, totalCurrent, totalToday, totalReconciled;

	/**
	 * These two flags record which submenu canvasMenu currently holds, so pointerReleased sends
	 * the chosen row to the right handler.
	 */
	boolean showExtraOptionsMenu = false;
	boolean showSwitchViewsMenu = false;
	/**
	 * pointerExecute is set when a press lands on a list row, and alwaysDisplayMenu when it lands
	 * below the last row; pointerReleased reads both.
	 */
	boolean pointerExecute, alwaysDisplayMenu;
	boolean paintWholeScreen = true; 
	/**
	 * Set by show so that the next onDraw paints only the header band; onDraw clears it again
	 * after that one draw.
	 */
	boolean paintHeaderOnly = false;

	/**
	 * Job selector for run: 1 rename, 2 sync, 3 backup, 5 recreate indices, 6 delete; it must be
	 * set before runThread.
	 */
	int runMode;
	Thread thread;
	/**
	 * Pointer position at the last press; lastDragY also advances each time a drag crosses whole
	 * rows.
	 */
	int lastDragX, lastDragY;

	/**
	 * currentY is the top pixel of the cursor row and is kept equal to lineHeight + currentPos *
	 * lineHeight; previousPos remembers the cursor row before a move.
	 */
	int currentX, currentY, oldX, oldY, previousPos;
	/**
	 * startPos is the list index of the first row on the page and currentPos the cursor row within
	 * the page, so the selected account is at index startPos + currentPos.
	 */
	int currentPos, startPos;

	/**
	 * Labels of the menu drawn on the canvas; the main, Switch Views and Extra Options setups each
	 * replace it, and the menu handlers look labels up by row.
	 */
	Vector canvasMenu;
	boolean showCanvasMenu = false;
	/**
	 * startMenuPos is the first label shown and currentMenuPos the highlighted row;
	 * displayCanvasMenu works out the menu rectangle, and pointerReleased reuses it for hit tests.
	 */
	int numMenuItems,startMenuPos,currentMenuPos,menuWidth,menuHeight,menuWidthPos,menuHeightPos;               
	/**
	 * Set by a drag of at least one row, so the release that follows is not also taken as a tap.
	 */
	boolean dragScreen = false;
	/**
	 * Holds the press time; pointerReleased then turns it into the press duration to tell short
	 * taps from long ones.
	 */
	long timePointerOnScreen;
	/**
	 * Recreated by setPositions at the current font size; every draw and measurement in this class
	 * uses it.
	 */
	Paint paint;

	public AccountView(Context context)
	{
		super(context);
		parent = (JabpLite)context;
		// Before layout these return zero; onDraw notices the real size on its first call and
		// stores it.
		width = getWidth();
		height = getHeight();
		as= new AccountStore(parent,false);  

		// Passes the store's record count and the size of the parent's account table to the
		// parent's integrity check; an empty store is then filled by setUpAccounts.
		parent.dataIntegrityCheck("Accounts",as.getNumAccounts(),parent.accountHt.size());
		if (as.getNumAccounts() == 0)
			as.setUpAccounts();

		// The order matters: the index must exist before numItems is read, setTotals reads through
		// that index and fills the amount range, setPositions uses the range to size the columns,
		// and setupCanvasMenu measures text with the Paint that setPositions creates.
		buildIndexExcludingInactiveAccounts();
		numItems = as.ht2.size();

		setTotals();
		setPositions();

		// The cursor starts on the first list row, one lineHeight below the header.
		currentX = 0;
		currentY = lineHeight;

		currentPos = 0;
		startPos = 0;

		setupCanvasMenu();
		runMode = 0;

		checkIfRecordsToSync();
	}
	/**
	 * Prompts only when the parent's syncStatus is "[s]"; Import runs the same path as the Sync to
	 * Jabp command, and Defer just closes the dialog.
	 */
	void checkIfRecordsToSync()
	{
		if (parent.syncStatus.equals("[s]"))
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(parent);
			alert.setTitle("There are records to sync");
			alert.setMessage("Changes from Jabp are ready to import");
			alert.setNeutralButton("Defer", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				//nothing
			}
			});
			alert.setPositiveButton("Import", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				commandAction("Sync to Jabp");
			}
			});
			AlertDialog alertDialog = alert.create();
			alertDialog.show();

			// The buttons are recoloured after show(), once the dialog has created them; in night
			// mode both are set to green.
			int nightModeFlags = getResources().getConfiguration().uiMode &
			Configuration.UI_MODE_NIGHT_MASK;
			if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES)
			{
				alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(Color.GREEN);
				alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.GREEN);
			}
		}
	}
	/**
	 * Each draw marks this view as the last used screen in the parent, then paints header, page
	 * and footer from scratch.
	 */
	protected void onDraw(Canvas canvas)
	{
		parent.setActionBar();
		parent.lastUsedScreen = 0;
		parent.lastUsedView = 0;

		// The usable height excludes the parent's heightAdjustment; a changed size is picked up
		// here, including the zero size stored by the constructor.
		if (width != getWidth() || height != (getHeight() - parent.heightAdjustment))
		{
			width = getWidth();
			height = (getHeight() - parent.heightAdjustment);
			paintWholeScreen = true;
		}

		// Runs on every draw so that a change of size, font or column preference shows at once;
		// this also replaces the Paint.
		setPositions();  //width,height

		showHeader(canvas);
		if (!paintHeaderOnly)
		{
			showPage(canvas);
			showFooter(canvas);
		}
		// The canvas menu is drawn last so it covers the list.
		if (parent.useCanvasMenu && showCanvasMenu)
			displayCanvasMenu(canvas);
		// Both flags are reset so a header-only draw requested by show applies to one draw only.
		paintWholeScreen = true;
		paintHeaderOnly = false;
	}
	/**
	 * Clears the area below the header, then paints up to numItemsPage rows starting at startPos,
	 * with the cursor row highlighted.
	 */
	void showPage(Canvas canvas)
	{
		paint.setColor(parent.colorBackground);
		canvas.drawRect(0,lineHeight,width,height,paint);
		paint.setColor(parent.colorFont);
		// With no listed accounts a hint takes the first row; a tap there lands below the last
		// account, so the menu opens on release.
		if (numItems == 0)
		{
			canvas.drawText("Tap here to add account",parent.widthAdjustment,(2*lineHeight),paint);
		}
		else
		{
			// Stops at the page size or the end of the list, whichever comes first; for example
			// with 10 accounts, startPos 6 and 8 rows per page, rows 0 to 3 are drawn.
			for (int i = 0; ((i < numItemsPage) && ((startPos + i) <= (numItems-1))); i++)
			{
				// The highlight is filled before the text so the text stays on top of it.
				if (i == currentPos)
				{
					paint.setColor(parent.colorCursor);
					canvas.drawRect(0,(i * lineHeight) + lineHeight,width,(i * lineHeight) + (2*lineHeight),paint);
					paint.setColor(parent.colorFont);
				} 
				a = as.getAccountFromIndex2(startPos + i);
				buildLine(canvas, a, (i * lineHeight) + lineHeight);
			}
			// Leaves a on the selected account; Edit, Delete and Show act on this value.
			a = as.getAccountFromIndex2(startPos + currentPos);
		}
	}
	void showHeader(Canvas canvas)	
	{
		// Named x but used as the text baseline y in the header band: lineHeight minus lineSpacing
		// minus the font descent, shifted by fontAdjustment. With lineHeight 56, lineSpacing 8 and
		// descent 10 the baseline is at 38.
		int x = lineHeight - parent.lineSpacing - (int)paint.descent() + parent.fontAdjustment;
		if (msg.equals(""))
		{
			paint.setColor(parent.colorHeading);
			canvas.drawRect(0,0,width,lineHeight,paint);
			paint.setColor(parent.colorFont);

			String name; 
			int l = (int)paint.measureText("Accounts");
			// The short title is used when the full one is wider than the name column.
			if (l > accountWidth)
				name = "Accts";
			else
				name = "Accounts";

			canvas.drawText(name,parent.widthAdjustment,x,paint);
			// Column titles follow the same display type rules as buildLine and showFooter and are
			// right aligned over each column.
			if (accountDisplayType == 0)
				canvas.drawText("Open",(openPosition + numberWidth - (int)paint.measureText("Open")),x,paint);
			if (accountDisplayType <= 1)
			{
				canvas.drawText("Current",(currentPosition + numberWidth - (int)paint.measureText("Current")),x,paint);
				canvas.drawText("Today",(todayPosition + numberWidth - (int)paint.measureText("Today")),x,paint);
				l = (int)paint.measureText("Reconciled");
				// Shortened to Rec when the full word is wider than a number column.
				if (l > numberWidth)
					name = "Rec";
				else
					name = "Reconciled";
				canvas.drawText(name,reconciledPosition + numberWidth - (int)paint.measureText(name),x,paint);
			}
			else
			{
				// In types 2 and 3 the single balance column is Current when showBalanceType is
				// set and Today otherwise.
				if (parent.showBalanceType)
					canvas.drawText("Current",(currentPosition + numberWidth - (int)paint.measureText("Current")),x,paint);
				else
					canvas.drawText("Today",(todayPosition + numberWidth - (int)paint.measureText("Today")),x,paint);

				if (accountDisplayType < 3)
					canvas.drawText("Rec",(reconciledPosition + numberWidth - (int)paint.measureText("Rec")),x,paint);
			}
		}
		else
		{
			// A message replaces the titles, drawn on a colorMessage band.
			paint.setColor(parent.colorMessage);
			canvas.drawRect(0,0,width,lineHeight,paint);
			paint.setColor(parent.colorFont);
			canvas.drawText(msg,parent.widthAdjustment,x,paint);
		}
	}	
	void showFooter(Canvas canvas)
	{
		// Baseline of the footer row, the last lineHeight band above height, worked out as in
		// showHeader.
		int y = height - parent.lineSpacing - (int)paint.descent() + parent.fontAdjustment;
		paint.setColor(parent.colorHeading);
		canvas.drawRect(0,height - lineHeight,width,height,paint);
		paint.setColor(parent.colorFont);
		// The footer label also carries the parent's syncStatus and gpayStatus strings.
		canvas.drawText("Totals  " + parent.syncStatus+ " " + parent.gpayStatus,parent.widthAdjustment,y,paint);

		// Each total is drawn in colorNegative when below zero and right aligned in its column,
		// with the same column choice as buildLine.
		if (accountDisplayType == 0)
		{
			if (totalOpen < 0)
				paint.setColor(parent.colorNegative);
			else
				paint.setColor(parent.colorFont);
			String s = Utilities.numberToString(totalOpen,false,parent.isEuropeanNumberFormat,parent.isGroupingUsed);
			canvas.drawText(s,openPosition + numberWidth - (int)paint.measureText(s),y,paint);
		}
		if (accountDisplayType <= 1)
		{
			if (totalCurrent < 0)
				paint.setColor(parent.colorNegative);
			else
				paint.setColor(parent.colorFont);
			String s = Utilities.numberToString(totalCurrent,false,parent.isEuropeanNumberFormat,parent.isGroupingUsed);
			canvas.drawText(s,currentPosition + numberWidth - (int)paint.measureText(s),y,paint);

			if (totalToday < 0)
				paint.setColor(parent.colorNegative);
			else
				paint.setColor(parent.colorFont);
			s = Utilities.numberToString(totalToday,false,parent.isEuropeanNumberFormat,parent.isGroupingUsed);
			canvas.drawText(s,todayPosition + numberWidth - (int)paint.measureText(s),y,paint);
		}
		else
		{
			if (parent.showBalanceType)
			{
				if (totalCurrent < 0)
					paint.setColor(parent.colorNegative);
				else
					paint.setColor(parent.colorFont);
				String s = Utilities.numberToString(totalCurrent,false,parent.isEuropeanNumberFormat,parent.isGroupingUsed);
				canvas.drawText(s,currentPosition + numberWidth - (int)paint.measureText(s),y,paint);
			}
			else
			{
				if (totalToday < 0)
					paint.setColor(parent.colorNegative);
				else
					paint.setColor(parent.colorFont);
				String s = Utilities.numberToString(totalToday,false,parent.isEuropeanNumberFormat,parent.isGroupingUsed);
				canvas.drawText(s,todayPosition + numberWidth - (int)paint.measureText(s),y,paint);
			}
		}
		if (accountDisplayType < 3)
		{
			if (totalReconciled < 0)
				paint.setColor(parent.colorNegative);
			else
				paint.setColor(parent.colorFont);
			String s = Utilities.numberToString(totalReconciled,false,parent.isEuropeanNumberFormat,parent.isGroupingUsed);
			canvas.drawText(s,reconciledPosition + numberWidth - (int)paint.measureText(s),y,paint);
		}
	}
	/**
	 * Moves the cursor up one row; on the top row it scrolls the list back by one instead and
	 * keeps the cursor there. Nothing happens at the first account.
	 */
	void drawUp()
	{
		if ((startPos + currentPos) > 0)
		{
			oldY = currentY;

			currentY = currentY - lineHeight;  
			previousPos = currentPos;
			currentPos--;
			// The cursor would leave the page: for example startPos 5 and currentPos 0 give
			// currentY 0, so currentY returns to lineHeight, startPos becomes 4 and currentPos
			// goes back to 0.
			if (currentY < lineHeight)
			{
				currentY = lineHeight;
				startPos--;
				if (startPos < 0)
					startPos = 0;
				currentPos = previousPos;
			}
			else
			{
				paintWholeScreen = false;
			}
			invalidate();
		}
	}
	/**
	 * Moves the cursor down one row, or scrolls forward by one when the next row would overlap the
	 * footer. Nothing happens at the last account.
	 */
	void drawDown()
	{
		if ((startPos + currentPos) < numItems-1)
		{
			oldY = currentY;

			currentY = currentY + lineHeight;  
			previousPos = currentPos;
			currentPos++;
			// With height 560 and lineHeight 56 there are 8 page rows; moving from row 6 (currentY
			// 392) to 448 gives 448 + 112 = 560, which fits, but moving on to 504 gives 616 > 560,
			// so the list scrolls and the cursor stays on row 7.
			if ((currentY + lineHeight*2) > height)
			{
				currentY = currentY - lineHeight;
				startPos++;
				currentPos = previousPos;
				// Clamp for a startPos that has run past the last index.
				if (startPos > numItems-1)
					startPos = numItems-1-currentPos;
			}
			else
			{
				paintWholeScreen = false;
			}
			invalidate();
		}
	}
	/**
	 * Draws one account row whose band starts at pos_Y: the name cut to accountWidth, then the
	 * same amount columns as the header.
	 */
	void buildLine(Canvas canvas, Account currentAccount, int pos_Y)
	{
		int y = pos_Y + lineHeight - parent.lineSpacing - (int)paint.descent() + parent.fontAdjustment;
		String s = currentAccount.name;

		// Inactive accounts get an asterisk prefix only when that preference is on; the prefix
		// counts toward the width limit.
		if ((parent.showInactiveAccountsWithAsterisk) && (currentAccount.type.equals("Inactive")))
			s = "* " + s;

		paint.setColor(parent.colorFont);
		int l = s.length();
		// Tries the whole name, then drops one trailing character at a time until the text fits
		// accountWidth; if not even one character fits, no name is drawn, and an empty name draws
		// nothing.
		for (int k = 0; k < l; k++)
		{
			if ((int)paint.measureText(s.substring(0,l-k)) <= accountWidth)
			{
				canvas.drawText(s.substring(0,l-k),parent.widthAdjustment,y,paint);
				break;
			}
		}
		// Each amount is coloured by its sign and right aligned: drawn at its column position plus
		// numberWidth minus its own width.
		if (accountDisplayType == 0)
		{
			if (currentAccount.open < 0)
				paint.setColor(parent.colorNegative);
			else
				paint.setColor(parent.colorFont);
			s = Utilities.numberToString(currentAccount.open,false,parent.isEuropeanNumberFormat,parent.isGroupingUsed);
			canvas.drawText(s,openPosition + numberWidth - (int)paint.measureText(s),y,paint);
		}
		if (accountDisplayType <= 1)
		{
			if (currentAccount.current < 0)	
				paint.setColor(parent.colorNegative);
			else
				paint.setColor(parent.colorFont);

			s = Utilities.numberToString(currentAccount.current,false,parent.isEuropeanNumberFormat,parent.isGroupingUsed);
			canvas.drawText(s,currentPosition + numberWidth - (int)paint.measureText(s),y,paint);

			if (currentAccount.today < 0)
				paint.setColor(parent.colorNegative);
			else
				paint.setColor(parent.colorFont);
			s = Utilities.numberToString(currentAccount.today,false,parent.isEuropeanNumberFormat,parent.isGroupingUsed);
			canvas.drawText(s,todayPosition + numberWidth - (int)paint.measureText(s),y,paint);
		}
		else
		{
			if (parent.showBalanceType)
			{
				if (currentAccount.current < 0)
					paint.setColor(parent.colorNegative);
				else
					paint.setColor(parent.colorFont);

				s = Utilities.numberToString(currentAccount.current,false,parent.isEuropeanNumberFormat,parent.isGroupingUsed);
				canvas.drawText(s,currentPosition + numberWidth - (int)paint.measureText(s),y,paint);
			}
			else
			{
				if (currentAccount.today < 0)
					paint.setColor(parent.colorNegative);
				else
					paint.setColor(parent.colorFont);
				s = Utilities.numberToString(currentAccount.today,false,parent.isEuropeanNumberFormat,parent.isGroupingUsed);
				canvas.drawText(s,todayPosition + numberWidth - (int)paint.measureText(s),y,paint);
			}				
		}
		if (accountDisplayType < 3)
		{
			if (currentAccount.reconciled < 0)   
				paint.setColor(parent.colorNegative);
			else
				paint.setColor(parent.colorFont);

			s = Utilities.numberToString(currentAccount.reconciled,false,parent.isEuropeanNumberFormat,parent.isGroupingUsed);
			canvas.drawText(s,reconciledPosition + numberWidth - (int)paint.measureText(s),y,paint);
		}
	}
	/**
	 * Recomputes font metrics, number column width, rows per page, display type and column
	 * positions from the current size and preferences; the constructor, onDraw and resetDisplay
	 * all call it.
	 */
	void setPositions()
	{
		fontHeight = parent.fontHeight;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(parent.colorFont);
		paint.setTextSize(fontHeight);	

		// A zero line spacing is replaced by a fifth of the font height and written back to the
		// parent, so later calls keep it. With fontHeight 40 the spacing becomes 8 and lineHeight
		// 56.
		if (parent.lineSpacing == 0)
			parent.lineSpacing = fontHeight/5;
		lineHeight = fontHeight + (parent.lineSpacing * 2);

		// numberWidth is the width of a sample number picked by the amount range, with or without
		// grouping commas. For example a max of 5000000 and a min of 0 fail the first two tests
		// and pass the third (5000000 > 999999), so 99,999.99 or 99999.99 is measured.
		if ((minAccountAmount < -9999999) || (maxAccountAmount > 99999999))
		{
			if (parent.isGroupingUsed)
				numberWidth = (int)paint.measureText("9,999,999.99");
			else
				numberWidth = (int)paint.measureText("9999999.99");
		}
		else if ((minAccountAmount < -999999) || (maxAccountAmount > 9999999))
		{
			if (parent.isGroupingUsed)
				numberWidth = (int)paint.measureText("999,999.99");
			else
				numberWidth = (int)paint.measureText("999999.99");
		}
		else if ((minAccountAmount < -99999) || (maxAccountAmount > 999999))
		{
			if (parent.isGroupingUsed)
				numberWidth = (int)paint.measureText("99,999.99");
			else
				numberWidth = (int)paint.measureText("99999.99");
		}
		else
		{
			if (parent.isGroupingUsed)
				numberWidth = (int)paint.measureText("9,999.99");
			else
				numberWidth = (int)paint.measureText("9999.99");
		}
		// Two rows are reserved for header and footer: height 560 and lineHeight 56 give 10 - 2 =
		// 8 list rows.
		numItemsPage = (height / lineHeight) - 2;
		spacing = (int)paint.measureText("  ");
		// In automatic layout the name column must be at least this wide; portrait with a user
		// column count uses the shorter Accts width instead.
		minAccountWidth = (int)paint.measureText("My Accounts");

		// A user column count maps to display type 4 - count, and the name column gets whatever
		// width remains after that many number columns, their spacing and both margins.
		if ((parent.accountColumnsPortrait > 0) && (getHeight() > getWidth()))  //portrait
		{
			minAccountWidth = (int)paint.measureText("Accts");  //override basic layout rules 
			accountDisplayType = 4 - parent.accountColumnsPortrait;
			accountWidth = width - (parent.widthAdjustment * 2) - (numberWidth * parent.accountColumnsPortrait) - (spacing * parent.accountColumnsPortrait);
		}
		else
			if ((parent.accountColumnsLandscape > 0) && (getWidth() > getHeight()))  //landscape
			{
				accountDisplayType = 4 - parent.accountColumnsLandscape;
				accountWidth = width - (parent.widthAdjustment * 2) - (numberWidth * parent.accountColumnsLandscape) - (spacing * parent.accountColumnsLandscape);
			}
			else
			{
				// Automatic layout starts with all four columns and drops one at a time while the
				// name column is narrower than minAccountWidth, each drop giving numberWidth +
				// spacing back to the name. With width 720, margins 10, numberWidth 150, spacing
				// 20 and My Accounts measuring 250: 720 - 20 - 680 = 20 is too small, 190 is still
				// too small, 360 fits, so type 2.
				accountDisplayType = 0;
				accountWidth = width - (parent.widthAdjustment * 2) - (numberWidth * 4) - (spacing * 4);          
				if (accountWidth < minAccountWidth)
				{
					accountDisplayType = 1;
					accountWidth = accountWidth + numberWidth + spacing;
				}
				if (accountWidth < minAccountWidth)
				{
					accountDisplayType = 2;
					accountWidth = accountWidth + numberWidth + spacing;
				}
				if (accountWidth < minAccountWidth)
				{
					accountDisplayType = 3;
					accountWidth = accountWidth + numberWidth + spacing;
				}
			}      
			// Columns are laid out left to right after the name column, each numberWidth + spacing
			// apart. In types 2 and 3 only the balance column that showBalanceType selects gets a
			// position, matching the one the draw methods use.
			if (accountDisplayType == 0)
			{
				openPosition = accountWidth + parent.widthAdjustment + spacing;
				currentPosition = openPosition + numberWidth + spacing;
				todayPosition = currentPosition + numberWidth + spacing;
				reconciledPosition = todayPosition + numberWidth + spacing;
			}
			else
				if (accountDisplayType == 1)
				{
					currentPosition = accountWidth + parent.widthAdjustment + spacing;
					todayPosition = currentPosition + numberWidth + spacing;
					reconciledPosition = todayPosition + numberWidth + spacing;
				}
				else
					if (parent.showBalanceType)  //accounttype 2,3,or 4 & show current column
					{
						currentPosition = accountWidth + parent.widthAdjustment + spacing;
						reconciledPosition = currentPosition + numberWidth + spacing;
					}
					else //accounttype 2,3,or 4 & show today column
					{
						todayPosition = accountWidth + parent.widthAdjustment + spacing;
						reconciledPosition = todayPosition + numberWidth + spacing;
					}
	}

	/**
	 * Saves a new account, queues it for sync, adds it to the totals and widens the amount range,
	 * then adds a row unless it is an inactive account that is being hidden.
	 */
	void newAccount(Account a)
	{
		targetA = a;

		//create new account
		a.id = as.saveNewAccount(a);
		if (parent.syncMode)
			parent.sync.saveSyncRecord(as.toByteArray(targetA),1);

		totalOpen = totalOpen + a.open;
		totalCurrent = totalCurrent + a.current;
		totalToday = totalToday + a.today;
		totalReconciled = totalReconciled + a.reconciled;
		checkMinMax(targetA);
		// a is still null when no account was listed at start-up, so the first account added
		// becomes the selection.
		if (this.a == null)
			this.a = targetA;
		// A hidden inactive account is saved and totalled but gets no row, so numItems stays the
		// same.
		if ((targetA.type.equals("Inactive")) && (parent.hideInactiveAccounts))
		{
			invalidate();
			return;
		}
		else
		{
			// When nothing is hidden, ht2 is the same table as ht, so the separate index only
			// needs adding to while inactive accounts are hidden.
			if (parent.hideInactiveAccounts)
				as.addIndex2(targetA);
		}
		numItems++;	
		invalidate();
	}

	/**
	 * Replaces oldA with the edited account. The old record is deleted and the new one saved with
	 * a new id, in that order, and sync gets a delete record (-1) before the add (1).
	 */
	void editAccount(Account a)
	{
		targetA = a;
		//delete old account
		as.deleteAccount(oldA);
		// While hiding, the listed row number does not match ht, so the index entry is found by
		// account; otherwise the selected row number is used.
		if (parent.hideInactiveAccounts) 
			as.deleteIndex(oldA);
		else
			as.deleteIndex(startPos + currentPos);
		if (parent.syncMode)
			parent.sync.saveSyncRecord(as.toByteArray(oldA),-1);

		// The transaction table kept under the old name moves to the new name, or an empty one is
		// used if none exists. Putting before removing keeps the table when the name is unchanged.
		Hashtable ht = (Hashtable)parent.transactionHt.get(oldA.name);
		if (ht == null)
			ht = new Hashtable(); 
		//create new account
		targetA.id = as.saveNewAccount(targetA);
		parent.transactionHt.put(targetA.name,ht);
		if (!(targetA.name.equals(oldA.name)))
			parent.transactionHt.remove(oldA.name);
		if (parent.syncMode)
			parent.sync.saveSyncRecord(as.toByteArray(targetA),1);

		// Rebuilds the index and totals and puts the cursor on the first row.
		resetDisplay();  //rebuild index and reset all pointers

		// A rename has to rewrite every standing order and transaction that names the account, so
		// it runs on the worker behind a progress form (runMode 1); otherwise this view is shown
		// again at once.
		if (!(targetA.name.equals(oldA.name)))
		{
			parent.spf= new ShowProgressForm(parent,1);
			parent.setContentView(parent.spf);
			runMode = 1;
			runThread();
		}
		else
		{
			parent.setContentView(this);
			invalidate();
		}			
	}

	/**
	 * Deletes the account record and its index entry, drops its transaction table and takes it out
	 * of the totals. It then keeps the cursor on a valid row and starts the worker that removes
	 * its standing orders and transactions (runMode 6).
	 */
	void deleteAccount(Account a)
	{
		targetA = a;
		as.deleteAccount(targetA);
		if (parent.hideInactiveAccounts)
			as.deleteIndex(targetA); 
		else
			as.deleteIndex(startPos + currentPos);

		parent.transactionHt.remove(targetA.name);
		totalOpen = totalOpen - targetA.open;
		totalCurrent = totalCurrent - targetA.current;
		totalToday = totalToday - targetA.today;
		totalReconciled = totalReconciled - targetA.reconciled;

		numItems--;
		if (numItems > 0)
		{
			// If the selection is now past the end, the cursor moves up one row, or the page
			// scrolls back one when the cursor is on the top row. For example with 5 accounts,
			// startPos 0 and currentPos 4, numItems drops to 4 and 0 + 4 > 3, so currentPos
			// becomes 3.
			if ((startPos + currentPos) > numItems - 1)
			{
				if (currentPos > 0)
				{
					currentY = currentY - lineHeight;
					currentPos--;
				}
				else
					startPos--;
			}
		}
		parent.spf= new ShowProgressForm(parent,1);  
		parent.setContentView(parent.spf);		
		runMode = 6;
		runThread();		
	}
	/**
	 * Only widens the range to take in this account's current balance and the running total; it
	 * never narrows, so columns stay wide until setTotals recomputes them.
	 */
	void checkMinMax(Account a)
	{
		minAccountAmount = Math.min(minAccountAmount,a.current);
		maxAccountAmount = Math.max(maxAccountAmount,a.current);
		minAccountAmount = Math.min(minAccountAmount,totalCurrent);
		maxAccountAmount = Math.max(maxAccountAmount,totalCurrent);
	}
	/**
	 * Sums the four totals over the listed accounts and finds the range of current balances and
	 * their total. Both ends start at zero, so the range always includes zero: current balances
	 * 500 and -200 give totalCurrent 300, min -200 and max 500.
	 */
	void setTotals()
	{
		totalOpen = 0;
		totalCurrent = 0;
		totalToday = 0;
		totalReconciled = 0;
		minAccountAmount = 0;
		maxAccountAmount = 0;
		// Reads through the listed index, so hidden inactive accounts are left out of the totals;
		// a is left on the last account read.
		if (numItems <= 0)
			return;
		for (int i = 0; i < numItems; i++)
		{
			a = as.getAccountFromIndex2(i);
			totalOpen = totalOpen + a.open;
			totalCurrent = totalCurrent + a.current;
			totalToday = totalToday + a.today;
			totalReconciled = totalReconciled + a.reconciled; 
			minAccountAmount = Math.min(minAccountAmount,a.current);
			maxAccountAmount = Math.max(maxAccountAmount,a.current);
		}   
		minAccountAmount = Math.min(minAccountAmount,totalCurrent);
		maxAccountAmount = Math.max(maxAccountAmount,totalCurrent);
	}       
	/**
	 * Worker body for a delete. Standing orders and transactions are copied to temporary files
	 * without the ones that belong to targetA, and transfers from other accounts into targetA
	 * become plain entries under a [Deleted:name] category, with progress text shown along the
	 * way.
	 */
	void deleteAccountName()
	{
		// The sync store is reopened with true for the length of the job and with false at the
		// end.
		if (parent.syncMode)
		{
			parent.sync.closeSyncStore();
			parent.sync = new SyncStore(parent,true);
		}

		String s = "Checking database\nUpdating standing orders";
		parent.show(s);
		// The standing order view's store is closed and the view dropped, since its file is about
		// to be replaced.
		if (parent.sov != null)
		{
			parent.sov.sos.closeStandingOrderStore();
			parent.sov = null; 
		}

		int numStandingOrders = 0;
		parent.standingOrderHt = new Hashtable(); 
		StandingOrderStore sos = new StandingOrderStore(parent,true);
		// The active count restarts at zero because it is rebuilt from the records written to the
		// temporary file.
		sos.rs.activeRecords = 0;
		sos.setToStart();
		while (true)
		{
			StandingOrder so = sos.readNextStandingOrder();
			if (so == null)
				break;

			boolean goodRecord = true;
			// A standing order on the deleted account is left out of the new file and, in sync
			// mode, queued with -6.
			if (so.account.equals(targetA.name))
			{
				if (parent.syncMode)
				{
					byte[] buf = sos.toByteArray(so);
					parent.sync.saveSyncRecord(buf,-6);
				}
				numStandingOrders++;
				goodRecord = false;
			}
			if (so.transferFlag)
				if (so.transferAccount.equals(targetA.name))
				{
					if (parent.syncMode)
					{
						byte[] buf = sos.toByteArray(so);
						parent.sync.saveSyncRecord(buf,-6);
					}
					numStandingOrders++;
					goodRecord = false;
				}
				// A standing order that involves the account in both fields is skipped once but
				// counted twice in numStandingOrders.
				if (goodRecord)
				{
					// Kept records are written to the temporary file and indexed under their new
					// ids.
					byte[] record = sos.toByteArray(so);
					so.id = sos.rs.writeRecordToTemporary(record);
					sos.rs.activeRecords++;
					sos.addIndex(so);
				}
		}
		// The rewritten file has no gaps, so deleted space is zero; the header is written with the
		// new counts before the store is closed and the temporary file switched in.
		sos.rs.deletedSpace = 0;
		sos.rs.putHeader();
		sos.closeStandingOrderStore();
		sos.rs.switchFiles(); 

		//TransactionStore stuff

		s = numStandingOrders + " standing orders were deleted\nUpdating transactions";
		parent.show(s);
		// Category and transaction views are closed and dropped because their stores are reopened
		// or replaced below.
		if (parent.cv != null)
		{
			parent.cv.cs.closeCategoryStore();
			parent.cv = null;
		}
		CategoryStore cs = new CategoryStore(parent, true);
		if (parent.tv != null)
		{
			parent.tv.ts.closeTransactionStore();
			parent.tv = null;
		}
		// The transaction table is rebuilt with an empty table for each remaining account;
		// targetA's record was already deleted from the store, so it gets none.
		parent.transactionHt = new Hashtable(); 
		as.setToStart();
		while (true)
		{
			Account a = as.readNextAccount();
			if (a != null)
				parent.transactionHt.put(a.name, new Hashtable());
			else
				break;
		}
		Transaction t;
		Category category, deletedAccountCategory;
		Split ss;
		TransactionStore ts = new TransactionStore(parent,new Account(),true);
		ts.rs.activeRecords = 0;
		ts.setToStart();
		Account a = new Account();
		int count = 0;
		int numTransactions = 0;
		int numTransfers = 0;
		while (true)
		{
			t = ts.readNextTransaction();
			if (t == null)
				break;
			// Transactions of the deleted account are left out of the new file; all others are
			// rewritten.
			boolean nonAccountRecord = true;
			if (t.account.equals(targetA.name)) 
			{
				nonAccountRecord = false;
				// For a non-transfer, the category balance is updated with null as the first
				// argument of updateBalance, once per split for split entries, and saved back
				// under the same index. Transfers in the deleted account touch no category here.
				if (!t.transferFlag)
				{
					if (t.splitFlag)
					{
						for (int k = 0; k < t.ss.size(); k++)
						{
							ss = t.ss.getSplit(k);
							category = cs.getCategoryFromName(ss.category);
							updateCategoryTotal1(category);
							category.updateBalance(null,ss);
							updateCategoryTotal2(category);
							cs.saveExistingCategory(category); //index stays the same
						}
					}
					else
					{
						category = cs.getCategoryFromName(t.category);
						updateCategoryTotal1(category);
						category.updateBalance(null,t);
						updateCategoryTotal2(category);
						cs.saveExistingCategory(category); //index stays the same
					}
				}
				if (parent.syncMode)
				{
					byte[] buf = ts.toByteArray(t);
					parent.sync.saveSyncRecord(buf,-7);
				}
				numTransactions++;
			}   
			// A transfer in another account that points to the deleted account is queued as old
			// (-7), turned into a plain entry under the [Deleted:name] category, that category is
			// updated, and the entry is queued as new (7).
			if (t.transferFlag)
				if (t.transferAccount.equals(targetA.name)) 
				{
					if (parent.syncMode)
					{
						byte[] buf = ts.toByteArray(t);
						parent.sync.saveSyncRecord(buf,-7);
					}
					t.transferFlag = false;
					t.transferAccount = "";
					deletedAccountCategory = cs.getCategoryFromName("[Deleted:" + targetA.name + "]");
					t.category = deletedAccountCategory.name;
					updateCategoryTotal1(deletedAccountCategory);
					deletedAccountCategory.updateBalance(t,null);
					updateCategoryTotal2(deletedAccountCategory); 
					cs.saveExistingCategory(deletedAccountCategory); //index stays the same
					if (parent.syncMode)
					{
						byte[] buf = ts.toByteArray(t);
						parent.sync.saveSyncRecord(buf,7);
					}
					numTransfers++;
				}
				if (nonAccountRecord)
				{
					// getIndex and setIndex bracket addIndex with a named after t.account, so the
					// new entry lands in that account's index.
					a.name = t.account;
					ts.getIndex(a);
					byte[] record = ts.toByteArray(t);
					t.id = ts.rs.writeRecordToTemporary(record);
					ts.rs.activeRecords++;
					ts.addIndex(t);
					ts.setIndex(a);       
				}
				count++;
				// Integer division makes this true only for multiples of 1000: 2500 / 1000 * 1000
				// is 2000, while 3000 / 1000 * 1000 is 3000, so progress shows every thousand
				// records.
				if (count / 1000 * 1000 == count)
				{
					s = count + " transactions read";
					parent.show(s);
				}   
		}
		ts.rs.deletedSpace = 0;
		ts.rs.putHeader();
		ts.closeTransactionStore();
		ts.rs.switchFiles(); 
		cs.closeCategoryStore();
		// The account itself is queued for sync deletion last, after its standing orders and
		// transactions.
		if (parent.syncMode)
		{		
			byte[] buf = as.toByteArray(targetA);
			parent.sync.saveSyncRecord(buf,-1);
		}
		s = numTransactions + " transactions were deleted\n" + numTransfers + " transfers in other accounts were updated\nFinished";  
		parent.show(s);
		if (parent.syncMode)
		{
			parent.sync.closeSyncStore();
			parent.sync = new SyncStore(parent,false);
		}
		parent.showDoneButton();
	}
	/**
	 * Called before a category changes: takes its old balance out of the category view's running
	 * total, when that view exists.
	 */
	void updateCategoryTotal1(Category c)
	{
		if (parent.cv != null)
			parent.cv.totalCurrent = parent.cv.totalCurrent - c.current;
	}
	/**
	 * Called after the change: adds the new balance back and widens that view's amount range, so
	 * the view's total follows the change.
	 */
	void updateCategoryTotal2(Category c)
	{
		if (parent.cv != null)
		{	
			parent.cv.totalCurrent = parent.cv.totalCurrent + c.current;
			parent.cv.checkMinMax(c);
		}
	}
	/**
	 * Runs on the worker thread after a rename. Every standing order and transaction is copied to
	 * a temporary file, and references to oldA's name are replaced with targetA's name. The sync
	 * records use -6/6 for standing orders and -8/8 for transactions, with the old form sent
	 * before the new one.
	 */
	void updateAccountName() //from EditAccount
	{
		// The sync store is reopened with true for the job and with false at the end, as in
		// deleteAccountName.
		if (parent.syncMode)
		{
			parent.sync.closeSyncStore();
			parent.sync = new SyncStore(parent,true);
		}

		String s = "Checking database\nUpdating standing orders";
		parent.show(s);
		// The standing order view's store is closed and the view dropped, since its file is about
		// to be replaced.
		if (parent.sov != null)
		{
			parent.sov.sos.closeStandingOrderStore();
			parent.sov = null; 
		}

		int numStandingOrders = 0, numTransactions=0;
		parent.standingOrderHt = new Hashtable(); 
		StandingOrderStore sos = new StandingOrderStore(parent,true);
		sos.rs.activeRecords = 0;
		sos.setToStart();
		while (true)
		{
			StandingOrder so = sos.readNextStandingOrder();
			if (so == null)
				break;

			// A standing order can match in both fields; each match is queued and counted, so such
			// an order adds two to numStandingOrders.
			if (so.account.equals(oldA.name))
			{
				if (parent.syncMode)
				{
					byte[] buf = sos.toByteArray(so);
					parent.sync.saveSyncRecord(buf,-6);
				}
				so.account = targetA.name;
				if (parent.syncMode)
				{
					byte[] buf = sos.toByteArray(so);
					parent.sync.saveSyncRecord(buf,6);
				}
				numStandingOrders++;
			}
			if (so.transferFlag)
				if (so.transferAccount.equals(oldA.name))
				{
					if (parent.syncMode)
					{
						byte[] buf = sos.toByteArray(so);
						parent.sync.saveSyncRecord(buf,-6);
					}
					so.transferAccount = targetA.name;
					if (parent.syncMode)
					{
						byte[] buf = sos.toByteArray(so);
						parent.sync.saveSyncRecord(buf,6);
					}
					numStandingOrders++;
				}
				// Unlike a delete, every record is kept and rewritten, whether it matched or not.
				byte[] record = sos.toByteArray(so);
				so.id = sos.rs.writeRecordToTemporary(record);
				sos.rs.activeRecords++;
				sos.addIndex(so);
		}
		sos.rs.deletedSpace = 0;
		sos.rs.putHeader();
		sos.closeStandingOrderStore();
		sos.rs.switchFiles();

		//TransactionStore stuff
		s = numStandingOrders + " standing orders were updated\nUpdating transactions";
		parent.show(s);
		// The transaction view holds a store on the file being replaced, so it is closed and
		// dropped first.
		if (parent.tv != null)
		{
			parent.tv.ts.closeTransactionStore();
			parent.tv = null;
		}
		parent.transactionHt = new Hashtable(); 

		Transaction t;
		TransactionStore ts = new TransactionStore(parent,new Account(),true);
		ts.rs.activeRecords = 0;
		ts.setToStart();
		Account a = new Account();
		int count = 0;
		while (true)
		{
			t = ts.readNextTransaction();
			if (t == null)
				break;
			// A transaction can name the old account in both fields and is then counted twice.
			if (t.account.equals(oldA.name)) 
			{
				if (parent.syncMode)
				{
					byte[] buf = ts.toByteArray(t);
					parent.sync.saveSyncRecord(buf,-8);
				}
				t.account = targetA.name;
				if (parent.syncMode)
				{
					byte[] buf = ts.toByteArray(t);
					parent.sync.saveSyncRecord(buf,8);
				}
				numTransactions++;
			}   
			if (t.transferFlag)
				if (t.transferAccount.equals(oldA.name)) 
				{
					if (parent.syncMode)
					{
						byte[] buf = ts.toByteArray(t);
						parent.sync.saveSyncRecord(buf,-8);
					}
					t.transferAccount = targetA.name;
					if (parent.syncMode)
					{
						byte[] buf = ts.toByteArray(t);
						parent.sync.saveSyncRecord(buf,8);
					}
					numTransactions++;
				}

				// Each transaction is indexed under its possibly renamed account, with getIndex
				// and setIndex bracketing addIndex as in deleteAccountName.
				a.name = t.account;
				ts.getIndex(a);
				byte[] record = ts.toByteArray(t);
				t.id = ts.rs.writeRecordToTemporary(record);
				ts.rs.activeRecords++;
				ts.addIndex(t);
				ts.setIndex(a);       
				count++;
				if (count / 1000 * 1000 == count)
				{
					s = count + " transactions read";
					parent.show(s);
				}   
		}
		// The header is written with fresh counts before the close and file switch, as for
		// standing orders.
		ts.rs.deletedSpace = 0;
		ts.rs.putHeader();
		ts.closeTransactionStore();
		ts.rs.switchFiles();
		s = numTransactions + " transactions were updated\nFinished";
		parent.show(s);
		if (parent.syncMode)
		{
			parent.sync.closeSyncStore();
			parent.sync = new SyncStore(parent,false);
		}
		parent.showDoneButton();
	}
	/**
	 * Builds the main menu. showMenuDialog's choices are looked up here by index, so this order
	 * must match the accountviewmenuarray resource that the dialog lists.
	 */
	void setupCanvasMenu()
	{
		startMenuPos = 0;
		currentMenuPos = 0;

		canvasMenu = new Vector(13);
		canvasMenu.addElement("Entries");
		canvasMenu.addElement("New");
		canvasMenu.addElement("Edit");
		canvasMenu.addElement("Delete");
		canvasMenu.addElement("Show");
		canvasMenu.addElement("Switch Views");
		canvasMenu.addElement("Extra Options");
		canvasMenu.addElement("Find");
		canvasMenu.addElement("Balances By Month");
		canvasMenu.addElement("Toggle Default Action");
		canvasMenu.addElement("Toggle Inactive Accounts");
		canvasMenu.addElement("About");
		canvasMenu.addElement("Exit"); 

		// Width of the longest label plus 10 pixels of padding; it needs the Paint from
		// setPositions.
		menuWidth = (int)paint.measureText("Toggle Inactive Accounts") + 10;
	}
	/**
	 * Builds the Switch Views submenu; processSwitchViewsMenu maps rows by fixed index, so this
	 * order must match its switch.
	 */
	void setupSwitchViewsMenu()
	{
		startMenuPos = 0;
		currentMenuPos = 0;
		canvasMenu = new Vector(6);

		canvasMenu.addElement("Accounts");
		canvasMenu.addElement("Transactions");
		canvasMenu.addElement("Categories");
		canvasMenu.addElement("Standing Orders");
		canvasMenu.addElement("Investments");

		canvasMenu.addElement("Currencies");

		menuWidth = (int)paint.measureText("Standing Orders") + 10;
	}
	/**
	 * Builds the Extra Options submenu; processExtraOptionsMenu reads the label by row from this
	 * list, for both the canvas menu and the dialog.
	 */
	void setupExtraOptionsMenu()
	{
		startMenuPos = 0;
		currentMenuPos = 0;
		canvasMenu = new Vector(13);

		canvasMenu.addElement("Preferences");
		canvasMenu.addElement("Password");
		canvasMenu.addElement("Sync to Jabp");
		canvasMenu.addElement("Pending GPay");
		canvasMenu.addElement("Backup Data");
		canvasMenu.addElement("Import/Export");

		canvasMenu.addElement("Net Worth");
		canvasMenu.addElement("Future Balance");
		canvasMenu.addElement("Graphs");
		canvasMenu.addElement("Purge");
		canvasMenu.addElement("Recreate Balances");
		canvasMenu.addElement("Information");
		canvasMenu.addElement("User Guide");

		menuWidth = (int)paint.measureText("Recreate Balances") + 10;
	}
	/**
	 * Centres the menu between header and footer and draws up to numItemsPage labels from
	 * startMenuPos, highlighting currentMenuPos. With height 560, lineHeight 56 and 13 items, the
	 * top works out to (560 - 112 - 728) / 2 = -140 and is clamped to 56, and the height is
	 * min(448, 728) = 448.
	 */
	void displayCanvasMenu(Canvas canvas)
	{
		int numGivenMenuItems = canvasMenu.size();
		numMenuItems = numGivenMenuItems;
		menuWidthPos = (width-menuWidth)/2 ;
		if (menuWidthPos < 0)
			menuWidthPos = 0;
		menuHeightPos = (height-lineHeight*2-numGivenMenuItems*lineHeight)/2;
		if (menuHeightPos < lineHeight)
			menuHeightPos = lineHeight;

		menuHeight = Math.min(height-lineHeight*2,numGivenMenuItems*lineHeight); 

		paint.setColor(parent.colorMessage); 
		canvas.drawRect(menuWidthPos,menuHeightPos,menuWidth+menuWidthPos,menuHeight+menuHeightPos,paint);
		paint.setColor(parent.colorFont);

		for (int i = 0; ((i < numItemsPage) && ((startMenuPos + i) <= (numMenuItems-1))); i++)
		{
			// Rows are measured from the menu's top edge, so the baseline of row i is i + 1 lines
			// below menuHeightPos, less spacing and descent.
			int y = i*lineHeight+lineHeight+menuHeightPos-parent.lineSpacing-(int)paint.descent()+parent.fontAdjustment;
			if (i == currentMenuPos)
			{
				paint.setColor(parent.colorCursor);
				canvas.drawRect(menuWidthPos,i*lineHeight+menuHeightPos,menuWidth+menuWidthPos,i*lineHeight+(lineHeight)+menuHeightPos,paint);
				paint.setColor(parent.colorFont);
			} 
			canvas.drawText((String)canvasMenu.elementAt(startMenuPos+i),menuWidthPos + 3,y,paint);
		}
	}
	/**
	 * Runs the main menu label at row f.
	 */
	void processMenuCommand(int f)
	{
		invalidate();
		String cmd = (String)canvasMenu.elementAt(f);
		commandAction(cmd);
	}
	/**
	 * Restores the main menu first, then maps the row to a view command.
	 */
	void processSwitchViewsMenu(int f)
	{
		setupCanvasMenu();
		switch (f)
		{
			case 0: commandAction("Accounts"); break;
			case 1: commandAction("Transactions"); break;
			case 2: commandAction("Categories"); break;
			case 3: commandAction("Standing Orders"); break;
			case 4: commandAction("Investments"); break;
			case 5: commandAction("Currencies"); break;   
		}     
	}
	void processExtraOptionsMenu(int f)
	{
		// The label is read before setupCanvasMenu replaces the list, so it still comes from the
		// Extra Options menu.
		String cmd = (String)canvasMenu.elementAt(f);
		setupCanvasMenu();
		commandAction(cmd);
	}
	/**
	 * When nothing is hidden, ht2 is the same Hashtable object as ht, so both change together.
	 * Otherwise a new table is filled by offering every stored account to addIndex2, and the field
	 * a is left null when the read ends.
	 */
	void buildIndexExcludingInactiveAccounts()
	{
		if (!parent.hideInactiveAccounts)
			as.ht2 = as.ht;
		else
		{
			as.ht2 = new Hashtable();
			as.setToStart();
			while (true)
			{
				a = as.readNextAccount();
				if (a == null)
					break;
				as.addIndex2(a);
			}
		}
	}
	/**
	 * Reopens the account store and rebuilds everything derived from it (index, count, totals,
	 * layout and main menu), then puts the cursor on the first row.
	 */
	void resetDisplay() 
	{
		if (as != null)
			as.closeAccountStore();
		as= new AccountStore(parent,false);

		buildIndexExcludingInactiveAccounts();

		numItems = as.ht2.size();

		setTotals(); 
		setPositions(); 

		setupCanvasMenu();

		currentX = 0;
		currentY = lineHeight;  

		currentPos = 0;
		startPos = 0;

		invalidate();
	}	
	/**
	 * The text is set and the view invalidated on the UI thread through the parent's handler,
	 * while paintHeaderOnly is set at once, so when state is true the next draw paints only the
	 * header.
	 */
	void show(String msg, boolean state)
	{	
		final String s= msg;
		paintHeaderOnly = state;
		parent.handler.post(new Runnable()
			{
				public void run() 
				{
					AccountView.this.msg = s;
					invalidate();
				}
			});
	}
	/**
	 * Starts a new thread each time; runMode must already be set.
	 */
	void runThread()
	{
		thread = new Thread(this);
		thread.start();
	}
	/**
	 * Worker entry point that runs the job named by runMode; each job reports through the parent's
	 * progress form.
	 */
	public void run()
	{
		if (runMode == 1)
			updateAccountName();
		if (runMode == 2)
		{
			parent.ief = new ImportExportForm(parent,false);
			parent.ief.syncData2(false);
		}
		if (runMode == 3)
		{
			parent.ief = new ImportExportForm(parent,false);
			parent.ief.backupData(false);
		}
		if (runMode == 5)
			parent.recreateIndices(true);
		if (runMode == 6)
			deleteAccountName();

	}
	/**
	 * Records the press position and time and clears the tap flags, then acts by zone: over an
	 * open canvas menu it only highlights a row, on the header it pages up, on the footer it pages
	 * down, and on the list it moves the cursor to the row touched.
	 */
	void pointerPressed(int x, int y)
	{
		int n;
		lastDragX = x;
		lastDragY = y;
		pointerExecute = false;
		alwaysDisplayMenu = false;
		timePointerOnScreen = System.currentTimeMillis();

		if (showCanvasMenu)
		{
			// Highlight only; the command runs on release.
			currentMenuPos = (y-menuHeightPos)/lineHeight;
			invalidate();
			return;
		}
		if (y < lineHeight)
		{
			if (numItems == 0)
				return;
			// On the first page a header tap puts the cursor on the first row; otherwise it moves
			// back a page, stopping at index 0.
			if (startPos == 0) 
			{
				currentPos = 0;
				currentY = lineHeight;
			}
			else
			{
				startPos = startPos - numItemsPage;
				if (startPos < 0)
					startPos = 0;
			}
			invalidate();
		}
		else
			if (y > (height - lineHeight))
			{
				if (numItems == 0)
					return;
				// Moves forward a page; past the end the cursor goes to the last account on a full
				// last page. For example with 20 accounts, 8 rows, startPos 8 and currentPos 5,
				// startPos becomes 16 and 21 > 19, so currentPos is 7, startPos 12 and currentY 7
				// * 56 + 56 = 448.
				startPos = startPos + numItemsPage;
				if ((startPos + currentPos) > (numItems-1))
				{
					n = (numItems < numItemsPage) ? numItems-1 : numItemsPage-1;
					currentPos = n;
					startPos = numItems-1-currentPos;
					currentY = n * lineHeight + lineHeight;
				}
				invalidate();
			}
			else
			{
				pointerExecute = true;
				// Row under the finger; with lineHeight 56 a press at y 200 gives (200 - 56) / 56
				// = 2.
				n = (y - lineHeight) / lineHeight;
				// A tap below the last account, or below the page's last row, opens the menu on release, without selecting a row.
				if ((startPos + n) >= numItems || n >= numItemsPage)
				{
					alwaysDisplayMenu = true;
					return;
				}
				// The cursor moves on press; whether the row opens its entries or the menu is
				// decided on release.
				previousPos = currentPos;
				currentY = lineHeight + n * lineHeight;
				currentPos = n;
				paintWholeScreen = true; 
				invalidate();
			}
	}
	/**
	 * Decides what a press and release amount to, checked in this order: a wide horizontal swipe,
	 * the end of a drag, a choice in an open canvas menu, a long tap on header or footer, a tap
	 * below the list, then a tap on a row, which opens either the menu or the account's entries.
	 */
	void pointerReleased(int x, int y)
	{
		// A horizontal movement of more than 250 pixels between press and release opens Switch
		// Views.
		if (Math.abs(lastDragX - x) > 250)
		{
			commandAction("Switch Views");
			dragScreen = false;
			return;
		}
		if (dragScreen)
		{
			dragScreen = false;
			return;
		}   
		if (showCanvasMenu)
		{
			showCanvasMenu = false;
			invalidate();
			int m = 0;
			// A release inside the menu rectangle picks the row under it, offset by startMenuPos;
			// outside it the main menu is restored and both submenu flags cleared.
			if ((x >= menuWidthPos) && (x <= menuWidthPos+menuWidth) && (y >= menuHeightPos) && (y < menuHeight+menuHeightPos))
			{
				m = ((y - menuHeightPos) / lineHeight) + startMenuPos;
				if (showExtraOptionsMenu)  //part of extra options menu
				{
					showExtraOptionsMenu = false;
					processExtraOptionsMenu(m);
				}
				else
				{
					if (showSwitchViewsMenu)  //part of switchviews menu
					{
						showSwitchViewsMenu = false;
						processSwitchViewsMenu(m);
					}
					else
						processMenuCommand(m);
				}
			}
			else
			{
				setupCanvasMenu();
				showExtraOptionsMenu = false;
				showSwitchViewsMenu = false;
			}
			return;
		}
		// From here on the field holds the press duration in milliseconds.
		timePointerOnScreen = System.currentTimeMillis() - timePointerOnScreen;
		// A long tap on the header jumps to the first account, and on the footer to the last one,
		// shown on a full last page.
		if (timePointerOnScreen > parent.longTapDelay)
		{
			int n;
			if (y < lineHeight)
			{
				startPos=0;
				currentPos = 0;
				currentY = lineHeight;
				invalidate();
				return;
			}
			else
				if (y > (height - lineHeight) && numItems > 0)
				{
					n = (numItems < numItemsPage) ? numItems-1 : numItemsPage-1;
					currentPos = n;
					startPos = numItems-1-currentPos;
					currentY = n * lineHeight + lineHeight;
					invalidate();
					return;
				}
		} 

		if (alwaysDisplayMenu)
		{
			// The menu style follows the parent's preferences: the canvas menu, an alert dialog,
			// or the contextual action bar.
			if (parent.useCanvasMenu)
			{
				showCanvasMenu = true;
				invalidate();
			}
			else
				if (parent.useAlertMenu)
					showMenuDialog();
				else
					mActionMode = parent.startActionMode(mActionModeCallback);
			return;
		}
		if (!pointerExecute)
			return;
		// showMenuAccountView swaps the roles of the two tap lengths: when set, a short tap opens
		// the menu and a long tap the entries; when clear, the other way round.
		if ((parent.showMenuAccountView && (timePointerOnScreen <= parent.longTapDelay)) || (!parent.showMenuAccountView && (timePointerOnScreen > parent.longTapDelay)))
		{
			if (parent.useCanvasMenu)
			{
				showCanvasMenu = true;
				invalidate();
			}
			else
				if (parent.useAlertMenu)
					showMenuDialog();
				else
					mActionMode = parent.startActionMode(mActionModeCallback);
			return;
		}
		a = as.getAccountFromIndex2(startPos + currentPos);
		// The previous transaction view's stores are closed before a new view is made for the
		// selected account.
		if (parent.tv != null)
		{
			parent.tv.ts.closeTransactionStore();
			parent.tv.rs.closeRegularStore();
		}     
		parent.tv = new TransactionView(parent, a);
		parent.setContentView(parent.tv);
	}
	void pointerDragged(int x, int y)
	{
		// Scrolls by whole rows as the finger moves vertically; lastDragY only advances when at
		// least one row is crossed, so small moves add up. Integer division truncates toward zero:
		// 120 pixels down with lineHeight 56 gives n = 2, and 120 up gives -2.
		int n = (y-lastDragY)/lineHeight;
		if (n == 0)
			return;
		// Dragging down shows earlier accounts: startPos goes back by n, stopping at 0, and the
		// cursor moves down n rows, capped at the last row on the page or the last account.
		if (n > 0)
		{
			if (showCanvasMenu)
			{
				startMenuPos = startMenuPos - n;
				if (startMenuPos < 0)
					startMenuPos = 0;
				currentMenuPos = currentMenuPos+n;
				if (currentMenuPos > Math.min(numMenuItems,numItemsPage)-1)
					currentMenuPos = Math.min(numMenuItems,numItemsPage)-1;
			}
			else
			{
				startPos = startPos - n;
				if (startPos < 0)
					startPos = 0;
				currentPos = currentPos+n;
				if (currentPos > Math.min(numItems,numItemsPage)-1)
					currentPos = Math.min(numItems,numItemsPage)-1;
				currentY = currentPos * lineHeight + lineHeight;  //n must be > 0
			}

		}
		// Dragging up shows later accounts: startPos goes forward by -n, and if that passes the
		// end it snaps to a full last page with the cursor on the last account; the cursor then
		// moves up -n rows, stopping at row 0.
		if (n < 0)
		{
			if (showCanvasMenu)
			{
				// For the menu the start is capped so the last page is full, then floored at 0 for
				// a menu shorter than a page.
				startMenuPos = startMenuPos - n;
				if ((startMenuPos + numItemsPage) > (numMenuItems-1))
					startMenuPos = numMenuItems-numItemsPage;
				if (startMenuPos < 0)
					startMenuPos = 0;
				currentMenuPos = currentMenuPos+n;
				if (currentMenuPos < 0)
					currentMenuPos = 0;
			}
			else
			{
				startPos = startPos - n;
				if ((startPos + currentPos) > (numItems-1))
				{
					int last = (numItems < numItemsPage) ? numItems-1 : numItemsPage-1;
					currentPos = last;
					startPos = numItems-1-currentPos;
					currentY = last * lineHeight + lineHeight;
				}
				currentPos = currentPos+n;
				if (currentPos < 0)
					currentPos = 0;
				currentY = currentPos * lineHeight + lineHeight;  //n must be < 0
			}
		}
		lastDragY = y;
		invalidate();
		// Marks the gesture as a drag so pointerReleased ignores it.
		dragScreen = true;
	}
	/**
	 * A mouse wheel or other pointer scroll moves the cursor one row per event; a negative
	 * vertical axis value moves down.
	 */
	public boolean onGenericMotionEvent(MotionEvent event)
	{
		if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0)
		{
			switch (event.getAction())
			{
			case MotionEvent.ACTION_SCROLL:
				if (event.getAxisValue(MotionEvent.AXIS_VSCROLL) < 0.0f)
					drawDown();
				else
					drawUp();
				return true;
			}
		}
		return super.onGenericMotionEvent(event);
	}
	/**
	 * Returning true for a press keeps the move and release events coming; other actions, such as
	 * cancel, return false.
	 */
	public boolean onTouchEvent(MotionEvent event)
	{
		int x = (int)event.getX();
		int y = (int)event.getY();

		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			pointerPressed(x,y);
			break;
		case MotionEvent.ACTION_UP:
			pointerReleased(x,y);
			break;
		case MotionEvent.ACTION_MOVE:
			pointerDragged(x,y); 
			break;
		default:
			return false;
		}
		invalidate();
		return true;
	}
	/**
	 * Arrow and page keys mirror the touch zones: left and page up act like a header tap, right
	 * and page down like a footer tap, and up and down move one row.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_DPAD_LEFT:   //left 
		case KeyEvent.KEYCODE_PAGE_UP:
			if (startPos == 0)
			{
				currentPos = 0;
				currentY = lineHeight;
			}
			else
			{
				startPos = startPos - numItemsPage;
				if (startPos < 0)
					startPos = 0;
			}
			invalidate();
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:   //right
		case KeyEvent.KEYCODE_PAGE_DOWN:
			startPos = startPos + numItemsPage;
			if ((startPos + currentPos) > (numItems-1))
			{
				int n = (numItems < numItemsPage) ? numItems-1 : numItemsPage-1;
				currentPos = n;
				startPos = numItems-1-currentPos;
				currentY = n * lineHeight + lineHeight;
			}
			invalidate();
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			drawDown();
			invalidate();
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			drawUp();
			invalidate();
			break;
		default:
			return false;
		}	 
		return true;
	}
	/**
	 * Letter keys run menu commands on release, digits 1 to 9 open the entries of that listed
	 * account, Home and End jump to the first and last accounts, and Escape acts as Back.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) 
	{
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_SPACE:
			commandAction("Entries");
			break;
		case KeyEvent.KEYCODE_N:
			commandAction("New");
			break;
		case KeyEvent.KEYCODE_D:
			commandAction("Delete");
			break;
		case KeyEvent.KEYCODE_E:
			commandAction("Edit");
			break;
		case KeyEvent.KEYCODE_F:
			commandAction("Find");
			break;
		case KeyEvent.KEYCODE_S:
			commandAction("Show");
			break;
		case KeyEvent.KEYCODE_V:  
			commandAction("Switch Views");
			break;
		case KeyEvent.KEYCODE_T:  
			commandAction("Entries");
			break;
		case KeyEvent.KEYCODE_K:   
			parent.gsf = new GenericShowForm(parent,null,9);
			parent.setContentView(parent.gsf);
			break;
		case KeyEvent.KEYCODE_1: case KeyEvent.KEYCODE_2: case KeyEvent.KEYCODE_3: case KeyEvent.KEYCODE_4: 
		case KeyEvent.KEYCODE_5: case KeyEvent.KEYCODE_6: case KeyEvent.KEYCODE_7: case KeyEvent.KEYCODE_8: 
		case KeyEvent.KEYCODE_9:
			// Starts from the top and steps down acc rows, so key 3 gives acc 2, two drawDown
			// calls, and opens the third listed account.
			startPos = 0;
			currentPos = 0;
			currentY = lineHeight; 
			int acc = keyCode - KeyEvent.KEYCODE_1;
			// This checks against the listed count, which leaves out hidden inactive accounts.
			if (acc > (numItems - 1))
			{
				Toast.makeText(parent,"Too few accounts",2000).show();
				break;
			}
			if (acc > 0)
			{
				for (int i = 0; i < acc; i++)
					drawDown();
			}
			invalidate();
			commandAction("Entries");
			break;
		case KeyEvent.KEYCODE_MOVE_HOME: 
			startPos = 0;
			currentPos = 0;
			currentY = lineHeight;
			break;
		case KeyEvent.KEYCODE_MOVE_END:
			// End puts the cursor on the last account on a full last page, as a long footer tap
			// does.
			if (numItems == 0)
				break;
			int n = (numItems < numItemsPage) ? numItems-1 : numItemsPage-1;
			currentPos = n;
			startPos = numItems-1-currentPos;
			currentY = n * lineHeight + lineHeight;
			break;
		case KeyEvent.KEYCODE_ESCAPE:
			parent.onBackPressed();
			break;   
		default:
			return false;
		}
		invalidate();
		return true;
	}
	/**
	 * Dispatcher for every menu, dialog, action bar and key command, matched by label; most
	 * branches open another screen on the parent or start a worker job.
	 */
	public void commandAction(String cmd)
	{
		// When saveStateOnHome is set, the parent's ixs.selfDestruct runs before any command.
		if (parent.saveStateOnHome)
			parent.ixs.selfDestruct();
		if (cmd.equals("Exit"))
		{
			// Exit first closes an open canvas menu; only with no canvas menu open does it quit.
			if (parent.useCanvasMenu && showCanvasMenu)
			{
				showCanvasMenu = false;
				invalidate();
				return;
			}
			else
			{
				parent.finishAndQuit();
				return;
			}
		}
		else
			if (cmd.equals("Entries"))
			{
				// Opens the selected account, closing the previous transaction view's stores
				// first, as a tap on a row does.
				a = as.getAccountFromIndex2(startPos + currentPos);
				if (parent.tv != null)
				{
					parent.tv.ts.closeTransactionStore();
					parent.tv.rs.closeRegularStore();
				}
				parent.tv = new TransactionView(parent, a);
				parent.setContentView(parent.tv);
			}
			else
				if (cmd.equals("New"))
				{
					parent.af = new AccountForm(parent,new Account(),"New");
					parent.setContentView(parent.af);
				}
				else
					if (cmd.equals("Edit"))
					{
						if (numItems == 0)
						{
							Toast.makeText(parent,"Nothing to edit",2000).show(); 
							return;
						}
						// A copy is kept before the form edits a, so editAccount can delete the
						// old record and find the old name.
						oldA = new Account();
						oldA.clone(a);
						parent.af = new AccountForm(parent,a,"Edit");
						parent.setContentView(parent.af);  
					}
					else
						if (cmd.equals("Delete"))
						{
							if (numItems == 0)
							{
								Toast.makeText(parent,"Nothing to delete",2000).show();   
								return;
							}
							parent.af = new AccountForm(parent,a,"Delete");
							parent.setContentView(parent.af);
						}
						else
							if (cmd.equals("Show"))
							{
								if (numItems == 0)
								{
									Toast.makeText(parent,"Nothing to show",2000).show();   
									return;
								}
								parent.gsf = new GenericShowForm(parent,a,0);
								parent.setContentView(parent.gsf);
							}
							else
								if (cmd.equals("Find"))
								{
									parent.setContentView(new FindForm(parent));		
								}
								else
									if (cmd.equals("Balances By Month"))
									{
										parent.abbmf = new AccountBalancesByMonthForm(parent);
										parent.setContentView(parent.abbmf);
									}
									else
										if (cmd.equals("Switch Views") || cmd.equals("Switch"))
										{
											// The canvas menu switches to the Switch Views
											// submenu; any other menu style gets the Switch Views
											// dialog.
											if (parent.useCanvasMenu)
											{
												showCanvasMenu = true;
												showSwitchViewsMenu = true;
												setupSwitchViewsMenu(); //replaces menu contents
												invalidate();
												return;
											}
											else
												showSwitchViewsDialog();

										}
										else         
											if (cmd.equals("Extra Options"))
											{
												// The submenu is built before the style check
												// because the dialog path reads its labels from
												// canvasMenu too; with neither canvas nor alert
												// menus, nothing is shown.
												setupExtraOptionsMenu();
												if (parent.useCanvasMenu)
												{
													showCanvasMenu = true;
													showExtraOptionsMenu = true;
													invalidate();
													return;
												}
												else
													if (parent.useAlertMenu)
														showExtraOptionsDialog();
											}
											else
												if (cmd.equals("About"))
												{
													Toast.makeText(parent,parent.version + "\n(c) Jane Sample & Sample Soft, 2004-2025\nwww.samplesoft.example\nsupport@samplesoft.example",2000).show();
													return;
												}
												else
													if (cmd.equals("User Guide"))
													{
														Intent i = new Intent(Intent.ACTION_VIEW);
														i.setData(Uri.parse("https://docs.example/document/user-guide"));
														parent.startActivity(i);
														return;
													}
													else
														if (cmd.equals("Toggle Default Action"))
														{
															// Flips which tap length opens the menu; see
															// pointerReleased.
															if (parent.showMenuAccountView)
															{
																parent.showMenuAccountView = false;
																Toast.makeText(parent,"Default action: show account entries\nLong tap action: show menu",2000).show(); 
															}
															else
															{
																parent.showMenuAccountView = true;
																Toast.makeText(parent,"Default action: show menu\nLong tap action: show account entries",2000).show(); 
																return;
															}
														}
														// The chain restarts here with a plain if; Toggle
														// Default Action matches none of the labels below,
														// so nothing more runs for it.
														if (cmd.equals("Toggle Inactive Accounts")) 
														{
															// Flips the hiding preference and rebuilds the list
															// from the store, which puts the cursor back on the
															// first row.
															if (parent.hideInactiveAccounts)
															{
																parent.hideInactiveAccounts = false;
																resetDisplay(); //rebuild index and reset all pointers
																Toast.makeText(parent,"Showing inactive accounts",2000).show();
															}
															else
															{        
																parent.hideInactiveAccounts = true;
																resetDisplay(); //rebuild index and reset all pointers
																Toast.makeText(parent,"Hiding inactive accounts",2000).show();
															}
															return;
														}
														else
															if (cmd.equals("Accounts") || cmd.equals("Home"))
																Toast.makeText(parent,"Already in Accounts View",2000).show();
															else
																if (cmd.equals("Transactions"))
																{
																	// Transactions only shows an existing transaction
																	// view; one is created only by opening an account.
																	if (parent.tv == null)
																		Toast.makeText(parent,"No account selected",2000).show();
																	else
																		parent.setContentView(parent.tv);
																}
																else
																	if (cmd.equals("Categories"))
																	{
																		// These views are created on first use and reused
																		// afterwards.
																		if (parent.cv == null)
																			parent.cv = new CategoryView(parent);
																		parent.setContentView(parent.cv);
																	}
																	else
																		if (cmd.equals("Standing Orders"))
																		{
																			if (parent.sov == null)
																				parent.sov = new StandingOrderView(parent);
																			parent.setContentView(parent.sov);
																		}
																		else
																			if (cmd.equals("Investments"))
																			{
																				if (parent.iv == null)
																					parent.iv = new InvestmentView(parent);
																				parent.setContentView(parent.iv);
																			}
																			else
																				if (cmd.equals("Currencies"))
																				{
																					if (parent.ccyv == null)
																						parent.ccyv = new CurrencyView(parent);
																					parent.setContentView(parent.ccyv);
																				}
																				else
																					if (cmd.equals("Preferences"))
																					{
																						msg = "";
																						parent.pf = new PreferenceForm(parent);
																						parent.setContentView(parent.pf);
																					}
																					else
																						if (cmd.equals("Password"))
																						{
																							msg = "";
																							// An empty password starts the form in Confirm mode,
																							// otherwise in Verify mode.
																							if (parent.password.equals(""))
																								parent.passwordForm = new PasswordForm(parent,"Confirm"); 
																							else
																								parent.passwordForm = new PasswordForm(parent,"Verify"); 
																							parent.setContentView(parent.passwordForm); 
																						}
																						else
																							if (cmd.equals("Sync to Jabp"))
																							{
																								// When copying to Dropbox a login is needed, and the
																								// sync starts by downloading both sync files with
																								// all four completion flags cleared first; otherwise
																								// the sync runs on the worker (runMode 2).
																								if (parent.copyToDropbox && !parent.hasDropboxToken())
																								{
																									Toast.makeText(parent,"You must login to Dropbox first",2000).show();		
																									return;
																								}
																								msg = "";
																								parent.spf= new ShowProgressForm(parent,1);
																								parent.setContentView(parent.spf);
																								if (parent.copyToDropbox)
																								{
																									if (parent.ief == null)
																										parent.ief = new ImportExportForm(parent,false);
																									parent.ief.isJabpSyncDownloaded = parent.ief.isJabpSyncUploaded = parent.ief.isJabpLiteSyncDownloaded = parent.ief.isJabpLiteSyncUploaded = false;
																									parent.ief.dropboxDownloadFile("Jabp.sync");
																									parent.ief.dropboxDownloadFile("JabpLite.sync");
																								}
																								else
																								{
																									runMode = 2;
																									runThread();
																								}
																							}
																							else
																								if (cmd.equals("Pending GPay"))
																								{
																									// Without pending transactions from other devices,
																									// or without Dropbox, they are checked locally and
																									// the user is told if there are none; with both, the
																									// directory and login are checked and gpaydb.sync is
																									// downloaded after clearing its two flags.
																									if (!parent.allowPendingTransactionsFromOtherDevices)
																									{
																										if (!parent.checkPendingTransactions())
																										{
																											Toast.makeText(parent,"No pending transactions to process",2000).show();
																											parent.setContentView(parent.av);		
																										}
																									}
																									else	
																									{
																										if (parent.copyToDropbox)
																										{
																											if (parent.ief == null)
																												parent.ief = new ImportExportForm(parent,false);
																											if (!parent.ief.directory.contains("jabplite4"))
																											{
																												Toast.makeText(parent,"To use this option, set directory to\nAndroid/data/org.telbenor.jabplite4/files",2000).show();
																												return;
																											}
																											if (!parent.hasDropboxToken())
																											{
																												Toast.makeText(parent,"You must login to Dropbox first",2000).show();		
																												return;
																											}
																											parent.spf= new ShowProgressForm(parent,1);
																											parent.setContentView(parent.spf);
																											parent.ief.isGooglePaySyncFinished = false;
																											parent.ief.isGooglePaySyncDownloaded = false;
																											parent.ief.dropboxDownloadFile("gpaydb.sync");
																										}
																										else
																										{					
																											if (!parent.checkPendingTransactions())
																											{
																												Toast.makeText(parent,"No pending transactions to process",2000).show();
																												parent.setContentView(parent.av);		
																											}

																										}
																									}
																								}
																								else
																									if (cmd.equals("Backup Data"))
																									{
																										// Backup needs a Dropbox login when copying there,
																										// then runs on the worker (runMode 3).
																										if (parent.copyToDropbox && !parent.hasDropboxToken())
																										{
																											Toast.makeText(parent,"You must login to Dropbox first",2000).show();		
																											return;
																										}						
																										msg = "";
																										parent.spf= new ShowProgressForm(parent,1);
																										parent.setContentView(parent.spf);
																										runMode = 3;
																										runThread();
																									}
																									else
																										if (cmd.equals("Import/Export"))
																										{
																											msg = "";
																											parent.ief = new ImportExportForm(parent,true);
																											parent.ief.start();  
																										}
																										else
																											if (cmd.equals("Net Worth"))
																											{
																												msg = "";
																												parent.nwv = new NetWorthView(parent);
																												parent.setContentView(parent.nwv); 
																											}
																											else 
																												if (cmd.equals("Future Balance"))
																												{
																													msg = "";
																													parent.setContentView(new FutureBalanceForm(parent));
																												}
																												else 
																													if (cmd.equals("Graphs"))
																													{
																														// The form is shown before start is called on it.
																														parent.gf = new GraphForm(parent);
																														parent.setContentView(parent.gf); 
																														parent.gf.start();
																													}
																													else
																														if (cmd.equals("Purge"))
																														{
																															parent.setContentView(new PurgeForm(parent));
																														}
																														else
																															if (cmd.equals("Recreate Balances"))
																															{
																																// Rebuilds the balances on the worker (runMode 5)
																																// behind a progress form.
																																msg = "";
																																parent.spf= new ShowProgressForm(parent,1); 
																																parent.setContentView(parent.spf);
																																runMode = 5;
																																runThread();
																															}
																															else
																																if (cmd.equals("Information"))
																																{
																																	msg = "";
																																	parent.gsf = new GenericShowForm(parent,null,7);
																																	parent.setContentView(parent.gsf);
																																}
	}
	/**
	 * Shows the Switch Views choices as a list dialog; a choice goes to processSwitchViewsMenu by
	 * index.
	 */
	public void showSwitchViewsDialog()
	{
	AlertDialog.Builder builder = new AlertDialog.Builder(parent);    
	builder
	.setItems(R.array.switchviewsarray,new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dialog, int item)
		{
			processSwitchViewsMenu(item);
		}
	});    
	AlertDialog alertDialog = builder.create();
	alertDialog.show();
	// The dialog is widened after show to the width of the longest label at 16 scaled pixels plus
	// 90 scaled pixels of padding.
	Paint p = new Paint();
    p.setTextSize(getResources().getDisplayMetrics().scaledDensity * 16);
	int dialogWidth = (int)(p.measureText("Standing Orders") + (getResources().getDisplayMetrics().scaledDensity * 90));	
	alertDialog.getWindow().setLayout(dialogWidth,alertDialog.getWindow().getAttributes().height);
	}
	/**
	 * List dialog for the main menu; processMenuCommand looks the chosen index up in canvasMenu,
	 * so canvasMenu must hold the main menu at that time.
	 */
	public void showMenuDialog()
	{
	AlertDialog.Builder builder = new AlertDialog.Builder(parent);    
	builder
	.setItems(R.array.accountviewmenuarray,new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dialog, int item)
		{
			processMenuCommand(item);
		}
	});    
	builder.create();
	AlertDialog dialog = builder.create();
	dialog.show();
	Paint p = new Paint();
    p.setTextSize(getResources().getDisplayMetrics().scaledDensity * 16);
	int dialogWidth = (int)(p.measureText("Toggle Inactive Accounts") + (getResources().getDisplayMetrics().scaledDensity * 90));	
	dialog.getWindow().setLayout(dialogWidth,dialog.getWindow().getAttributes().height);
	}
	public void showExtraOptionsDialog()
	{
	// List dialog for Extra Options; the chosen index is looked up in canvasMenu, which
	// commandAction filled with the Extra Options labels just before.
	AlertDialog.Builder builder = new AlertDialog.Builder(parent);    
	builder
	.setItems(R.array.extraoptionsmenuarray,new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dialog, int item)
		{
			processExtraOptionsMenu(item);
		}
	});    
	builder.create();
	AlertDialog dialog = builder.create();
	dialog.show();
	Paint p = new Paint();
    p.setTextSize(getResources().getDisplayMetrics().scaledDensity * 16);
	int dialogWidth = (int)(p.measureText("Recreate Balances") + (getResources().getDisplayMetrics().scaledDensity * 90));	
	dialog.getWindow().setLayout(dialogWidth,dialog.getWindow().getAttributes().height);
	}
	/**
	 * Contextual action bar, used when neither canvas nor alert menus are chosen.
	 */
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback()
	{
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu)
	{
		mode.getMenuInflater().inflate(R.menu.menu_accountview, menu);
		// Entries, New, Find and Switch Views are always shown as actions; Show joins them when
		// the view is wider than it is tall.
		menu.findItem(R.id.entriesAccount).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.findItem(R.id.newAccount).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.findItem(R.id.findAccount).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.findItem(R.id.switchViewsAccount).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		if (width > height)
			menu.findItem(R.id.showAccount).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item)
	{
		String command;

		// The item title is used as the command, so the menu titles must match the labels that
		// commandAction checks.
		command = item.getTitle().toString();
		commandAction(command);
		mode.finish();
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu)
	{
		// Nothing changes between showings, so no update is reported.
		return false;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode)
	{
		// Clears the reference once the bar closes.
		mActionMode = null;
	}
	};  //actionmode callback
}  //class end
