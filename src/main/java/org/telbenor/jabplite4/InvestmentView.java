/*
 * Draws a scrollable table of investments with holding, optional price and value columns and a
 * totals footer, and turns taps, drags, wheel and key presses into cursor moves or commands. Rows
 * come from an InvestmentStore by index: startPos is the index of the top visible row and
 * currentPos the cursor's row on the page, so the selected record is at startPos + currentPos, and
 * currentY is that row in pixels. Every menu style (canvas overlay, alert dialog, action bar) and
 * the letter keys feed commandAction, which opens forms that later call newInvestment,
 * editInvestment, priceInvestment or deleteInvestment. Those callbacks adjust totalValue by
 * differences, and Edit and Manual Price need oldInv cloned by commandAction first. Internet
 * prices are fetched on a background thread through the AlphaVantage client and written back on
 * the UI thread.
 */
package org.telbenor.jabplite4;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.ActionMode;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.crazzyghost.alphavantage.AlphaVantage;
import com.crazzyghost.alphavantage.AlphaVantageException;
import com.crazzyghost.alphavantage.Config;
import com.crazzyghost.alphavantage.Fetcher;
import com.crazzyghost.alphavantage.timeseries.TimeSeries;
import com.crazzyghost.alphavantage.timeseries.response.QuoteResponse;

import java.util.Vector;

public class InvestmentView extends View implements Runnable {
	/**
	 * Owning activity; it supplies colours, font metrics, number-format settings, menu style flags
	 * and the other views this one switches to.
	 */
	JabpLite parent;
	Paint	paint;
	/**
	 * Record under the cursor; showPage, setTotals and newInvestment reassign it, and the Edit,
	 * Price, Delete and Show commands act on it.
	 */
	Investment inv;
	/**
	 * Record passed in by the latest form callback or price request; run() copies it into a local
	 * before the quote is fetched.
	 */
	Investment targetInv;
	/**
	 * Copy of the record taken by commandAction before Edit or Manual Price opens its form, so the
	 * callbacks can subtract its old value from totalValue and, for edits, delete its stored
	 * version.
	 */
	Investment oldInv;
	InvestmentStore is;
	/**
	 * height is the view height minus the activity's heightAdjustment; numItems is the store's
	 * record count, kept in step by the add and delete callbacks.
	 */
	int width, height, numItems;
	/**
	 * startPos is the store index of the top visible row, currentPos the 0-based cursor row on the
	 * page, and currentY the top pixel of that row, lineHeight * (currentPos + 1).
	 */
	int currentX, currentY, currentPos, startPos;
	int oldX, oldY, oldId;
	/**
	 * Symbol cut from a description between '<' and '>' and read by run().
	 */
	String ticker = "";
	boolean paintWholeScreen = true;
	boolean priceFlag = false;
	/**
	 * Set by pointerDragged so the release that ends a drag is not also treated as a tap.
	 */
	boolean dragScreen = false;
	/**
	 * showCanvasMenu says whether the overlay is drawn and takes touches; showSwitchViewsMenu says
	 * canvasMenu currently holds the view list rather than the commands.
	 */
	boolean showCanvasMenu = false;
	boolean showSwitchViewsMenu = false;
	/**
	 * Set when a press lands in the list area below the last row, so its release opens the menu
	 * without needing a long press.
	 */
	boolean alwaysDisplayMenu = false;
	int fontWidth;
	int fontHeight;
	/**
	 * Row height: fontHeight plus lineSpacing above and below, recomputed by setPositions on every
	 * draw.
	 */
	int lineHeight;
	/**
	 * Rows that fit between the header and footer bands.
	 */
	int numItemsPage;
	int lastDragX, lastDragY;
	/**
	 * startMenuPos is the first menu entry shown when the overlay is scrolled; currentMenuPos is
	 * the highlighted row within the box.
	 */
	int startMenuPos, currentMenuPos;
	int numMenuItems;
	int menuWidth, menuHeight, menuWidthPos, menuHeightPos;
	/**
	 * Column widths in pixels, all derived by setPositions from text measurements.
	 */
	int investmentWidth, minInvestmentWidth, holdingWidth, priceWidth, numberWidth;
	int investmentDisplayType;		// 0 = with price column, 1 = without price column
	int holdingsPosition, pricePosition, valuePosition;
	/**
	 * Smallest and largest amount seen among the record values and the total, both starting from
	 * 0; setPositions sizes numberWidth from them so the widest amount fits.
	 */
	int minInvestmentAmount, maxInvestmentAmount;
	/**
	 * totalValue is the sum of calcValue over all records, shown in the footer; spacing is the
	 * measured width of two spaces used as the gap between columns.
	 */
	int spacing, totalValue;
	int previousPos;		// hold previous cursor position, used by drawUp & drawDown
	boolean reducedHeading;
	int fs;
	/**
	 * Holds the press time after pointerPressed; pointerReleased turns it into the press duration
	 * and compares it with longTapDelay.
	 */
	long timePointerOnScreen;
	/**
	 * True only when a press landed between header and footer, so a plain release there opens the
	 * menu.
	 */
	boolean pointerExecute;
	ActionMode mActionMode;	// for context menu
	/**
	 * Client configuration last passed to AlphaVantage; run() compares its key with the current
	 * one to decide whether to rebuild it.
	 */
	Config cfg;
	/**
	 * Entries of the overlay menu; setupCanvasMenu and setupSwitchViewsMenu replace it and reset
	 * its scroll and highlight.
	 */
	Vector canvasMenu;

	/**
	 * Loads the store and works out totals before setPositions, because the value column width
	 * depends on minInvestmentAmount and maxInvestmentAmount.
	 */
	public InvestmentView(Context context) {
	    super(context);
	    parent = (JabpLite)context;
	    // Before layout the view reports a size of 0, so onDraw picks up the real width and height
	    // on its first pass.
	    width = this.getWidth();
	    height = this.getHeight() - parent.heightAdjustment;
	    is = new InvestmentStore(parent, false);
	    parent.dataIntegrityCheck("Investments", is.getNumInvestments(), parent.investmentHt.size());
		numItems = is.getNumInvestments();
	    setTotals();
	    setPositions();
	    currentX = 0;
	    currentY = lineHeight;
	    currentPos = 0;
	    startPos = 0;
		// setupCanvasMenu measures text with paint, so it has to run after setPositions, which
		// creates paint.
		this.setupCanvasMenu();
	}
			
	/**
	 * Redraws every part each time: layout is recomputed first so a size or font change shows in
	 * the same pass, then the header, rows and footer, with the overlay menu last so it sits on
	 * top.
	 */
	protected void onDraw(Canvas canvas) {
		parent.setActionBar();
		parent.lastUsedScreen = 3;
		parent.lastUsedView = 3;
		// Size changes are picked up here because this is where the laid-out dimensions are known.
		if(width != this.getWidth()  || height != this.getHeight() - parent.heightAdjustment) {
			width = this.getWidth();
			height = this.getHeight() - parent.heightAdjustment;
			paintWholeScreen = true;
		}
		setPositions();
		showHeader(canvas);
		showPage(canvas);
		showFooter(canvas);
		if(parent.useCanvasMenu && showCanvasMenu)
			displayCanvasMenu(canvas);
		paintWholeScreen = true;
	}

	/**
	 * Draws up to numItemsPage records starting at startPos, highlighting row currentPos, and
	 * leaves inv on the cursor's record so the commands act on it.
	 */
	void showPage(Canvas canvas) {
		// clearing the page is a twostep process. Clear with background color first then set rectangle to current line
		paint.setColor(parent.colorBackground);
		// Clears from the bottom of the header to the bottom of the view; showFooter runs
		// afterwards and paints over the last band.
		canvas.drawRect(0, lineHeight, width, height, paint);
		paint.setColor(parent.colorFont);
		if(numItems == 0) {
			// With no records a prompt is drawn in the first row; a tap there has no row to
			// select, so pointerPressed sets alwaysDisplayMenu and the release opens the menu that
			// holds New.
			canvas.drawText("Tap here to add investment", parent.widthAdjustment, lineHeight*2, paint);
			return;
		}
		for(int i = 0; i < numItemsPage; i ++) {
			// Stops at the last record when the final page is only partly filled.
			if(startPos + i > (numItems - 1))
				break;
			if(i == currentPos) {
				paint.setColor(parent.colorCursor);
				// The cursor band covers row i from lineHeight * (i + 1) to lineHeight * (i + 2),
				// the first row sitting just under the header.
				canvas.drawRect(0, lineHeight * i + lineHeight, width, lineHeight * i + 2*lineHeight, paint);
				paint.setColor(parent.colorFont);
			}
			inv = is.getInvestmentFromIndex(startPos + i);
			buildLine(canvas, inv, lineHeight * i + lineHeight);
		}
		inv = is.getInvestmentFromIndex(startPos + currentPos);
	}
	
	void showHeader(Canvas canvas) {
		// Baseline sits lineSpacing plus the font descent above the bottom of the header band,
		// moved by the activity's fontAdjustment.
		int baseline = lineHeight - parent.lineSpacing - (int)paint.descent() + parent.fontAdjustment;
		String nameHeading, heading;
		if(reducedHeading) {
			nameHeading = "Invest";
			heading = "Hold";
		} else {
			nameHeading = "Investments";
			heading = "Holding";
		}
		paint.setColor(parent.colorHeading);
		canvas.drawRect(0, 0, width, lineHeight, paint);
		paint.setColor(parent.colorFont);
		canvas.drawText(nameHeading, parent.widthAdjustment, baseline, paint);
		// Headings are right-aligned to each column's right edge by subtracting their measured
		// width, matching the numbers drawn by buildLine.
		canvas.drawText(heading, holdingsPosition + holdingWidth - (int)paint.measureText(heading), baseline, paint);
		if(investmentDisplayType == 0) {
			heading = "Price";
			canvas.drawText(heading, pricePosition + priceWidth - (int)paint.measureText(heading), baseline, paint);
		} 
		heading = "Value";
		canvas.drawText(heading, valuePosition + numberWidth - (int)paint.measureText(heading), baseline, paint);
	}

	void showFooter(Canvas canvas) {
		// Same baseline rule as the header, measured up from the bottom of the usable height.
		int baseline = height - parent.lineSpacing - (int)paint.descent() + parent.fontAdjustment;
		String s;
		paint.setColor(parent.colorHeading);
		canvas.drawRect(0, height - lineHeight, width, height, paint);
		paint.setColor(parent.colorFont);
		canvas.drawText("Totals", parent.widthAdjustment, baseline, paint);
		s = Utilities.numberToString(totalValue, false, parent.isEuropeanNumberFormat, parent.isGroupingUsed);
		canvas.drawText(s, valuePosition + numberWidth - (int)paint.measureText(s), baseline, paint);
	}
	
	/**
	 * Moves the cursor one row up; on the top row it scrolls instead, keeping currentPos 0 and
	 * currentY at lineHeight. Example: startPos 5, currentPos 0 gives currentY below lineHeight,
	 * so startPos becomes 4 and currentPos goes back to 0.
	 */
	void drawUp() {
		// cursor all the way up, if any
		if(startPos + currentPos <= 0)
			return; 
		oldY = currentY;
		currentY -= lineHeight;
		previousPos = currentPos;
		currentPos --;
		if(currentY < lineHeight) {
			currentY = lineHeight;
			startPos --;
			if(startPos < 0)
				startPos = 0;
			currentPos = previousPos;  // cursor stays on the top line while the page scrolls
		} else {
			paintWholeScreen = false;
		}
		invalidate();
	}
	
	/**
	 * Moves the cursor down one row, scrolling when the next row would reach the footer. Example:
	 * height 600, lineHeight 50, currentPos 9 at currentY 500: currentY 550 plus 100 exceeds 600,
	 * so currentY returns to 500, startPos grows by one and currentPos stays 9.
	 */
	void drawDown() {
		// cursor all the way down, if any
		if(startPos + currentPos >= numItems - 1)
			return;
		oldY = currentY;
		currentY += lineHeight;
		previousPos = currentPos;
		currentPos ++;
		if(currentY + 2 * lineHeight > height) {
			currentY -= lineHeight;
			startPos ++;
			currentPos = previousPos;  // cursor stays on the bottom line while the page scrolls
			// Keeps startPos from passing the last index, placing the cursor row on the last
			// record.
			if(startPos > numItems - 1) {
				startPos = numItems - 1 - currentPos;
			}
		} else {
			paintWholeScreen = false;
		}
		invalidate();
	}

	/**
	 * Draws one row whose top is y: the clipped name, then holding, optional price and value, each
	 * right-aligned in its column.
	 */
	void buildLine(Canvas canvas, Investment inv, int y) {
		String s;
		int baseline = y + this.lineHeight - parent.lineSpacing - (int)paint.descent() + parent.fontAdjustment;
		int nsize = inv.name.length();
		// Drops characters from the end of the name until what remains measures within
		// investmentWidth; an empty name, or one whose first character alone is too wide, draws
		// nothing.
		for(int i = 0; i < nsize; i ++) {
			if((int)paint.measureText(inv.name.substring(0, nsize - i)) <= investmentWidth) {
				canvas.drawText(inv.name.substring(0, nsize - i), parent.widthAdjustment, baseline, paint);
				break;
			}
		}
		s = Utilities.holdingToString(inv.holding, parent.isEuropeanNumberFormat, parent.isGroupingUsed, parent.holdingDecimalPlaces);
		canvas.drawText(s, holdingsPosition + holdingWidth - (int)paint.measureText(s), baseline, paint);
		if(investmentDisplayType == 0) {
			s = Utilities.numberToString(inv.price, false, parent.isEuropeanNumberFormat, parent.isGroupingUsed, parent.priceDecimalPlaces);
			canvas.drawText(s, pricePosition + priceWidth - (int)paint.measureText(s), baseline, paint);
		}	
		s = Utilities.numberToString(inv.calcValue(inv), false, parent.isEuropeanNumberFormat, parent.isGroupingUsed);
		canvas.drawText(s, valuePosition + numberWidth - (int)paint.measureText(s), baseline, paint);
	}

	/**
	 * Recreates paint from the current font settings and recomputes every column edge; onDraw
	 * calls it on each pass, so font or size changes need no other trigger.
	 */
	void setPositions() {
		fontHeight = parent.fontHeight;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// building positions
		paint.setColor(parent.colorFont);
		paint.setTextSize(fontHeight);
		// A lineSpacing of 0 is replaced by a fifth of the font height and written back to the
		// activity.
		if(parent.lineSpacing == 0)
			parent.lineSpacing = fontHeight / 5;
		lineHeight = fontHeight + 2 * parent.lineSpacing;
		// Picks a sample string one digit wider for each tenfold step in the range. Example: max
		// 1,500,000 passes the 99999999 and 9999999 tests but fails 999999, so the "99,999.99"
		// sample is measured, or "99999.99" without grouping.
		if(minInvestmentAmount >= -9999999 && maxInvestmentAmount <= 99999999) {
			if(minInvestmentAmount >= -999999 && maxInvestmentAmount <= 9999999) {
				if(minInvestmentAmount >= -99999 && maxInvestmentAmount <= 999999) {
					if(parent.isGroupingUsed)
						numberWidth = (int)paint.measureText("9,999.99");
					else
						numberWidth = (int)paint.measureText("9999.99");			
				} else {
					if(parent.isGroupingUsed)
						numberWidth = (int)paint.measureText("99,999.99");
					else
						numberWidth = (int)paint.measureText("99999.99");
				}
			} else {
				if(parent.isGroupingUsed)
					numberWidth = (int)paint.measureText("999,999.99");
				else
					numberWidth = (int)paint.measureText("999999.99");
			}
		} else {
			if(parent.isGroupingUsed)
				numberWidth = (int)paint.measureText("9,999,999.99");
			else
				numberWidth = (int)paint.measureText("9999999.99");
		}
		// Holding column is the value width less the decimal tail.
		holdingWidth = numberWidth - (int)paint.measureText(".99");
		priceWidth = (int)paint.measureText("999.99");
		// Example: height 600 and lineHeight 50 give 12 - 2 = 10 rows.
		numItemsPage = (height / lineHeight) - 2;		// leave for header and footer
		spacing = (int)paint.measureText("  ");
		reducedHeading = false;
		minInvestmentWidth = (int)paint.measureText("Description");
		investmentDisplayType = 0;
		// The name column gets what is left after both margins, the three numeric columns and
		// three gaps.
		investmentWidth =  width - 2 * parent.widthAdjustment - holdingWidth - priceWidth - numberWidth - 3 * spacing;
		// If less than the width of "Description" remains, the price column is dropped and its
		// width plus one gap go to the names.
		if(investmentWidth < minInvestmentWidth) {
			investmentDisplayType = 1;
			investmentWidth += priceWidth + spacing;
		}
		holdingsPosition = parent.widthAdjustment + investmentWidth + spacing;
		if(investmentDisplayType == 0) {
			pricePosition = holdingsPosition + holdingWidth + spacing;
			valuePosition = pricePosition + priceWidth + spacing;
		} else {
			valuePosition = holdingsPosition + holdingWidth + spacing;
		}			
		// check if headings for investments and holdings fit we need a space between them as well
		// and there is no ..... to show that heading is truncated
		if((int)paint.measureText("Investments") + parent.widthAdjustment + spacing > (holdingsPosition + holdingWidth - (int)paint.measureText("Holding")))
			reducedHeading = true;
	}
	
	/**
	 * Called with a record from the New form: saves it, keeps the id the store returns, and adds
	 * its value to the total instead of re-reading the list.
	 */
	void newInvestment(Investment targetInv) {
		this.targetInv = targetInv;
		targetInv.id = is.saveNewInvestment(targetInv);
		if(parent.syncMode) {
			parent.sync.saveSyncRecord(is.toByteArray(this.targetInv), 4);
		}
		if(inv == null)				// first record added
			inv = this.targetInv;
		numItems ++;
		totalValue += this.targetInv.calcValue(this.targetInv);
		// checkMinMax only widens the range, so the value column grows on the next setPositions
		// when amounts grow.
		checkMinMax(this.targetInv);
		invalidate();
	}

	/**
	 * Replaces rather than updates: the old version (oldInv, cloned by the Edit command) and the
	 * index entry at the cursor are deleted, then the edited record is saved as new, so numItems
	 * is unchanged. oldInv has to be set, so this follows only the Edit command.
	 */
	void editInvestment(Investment targetInv) {
		this.targetInv = targetInv;
		is.deleteInvestment(this.oldInv);
		is.deleteIndex(startPos + currentPos);
		this.targetInv.id = is.saveNewInvestment(this.targetInv);
		if(parent.syncMode) {
			parent.sync.saveSyncRecord(is.toByteArray(this.oldInv), -4);		// delete	
			parent.sync.saveSyncRecord(is.toByteArray(this.targetInv), 4);
		}
		// Example: old value 1,000, new value 1,250, so the total rises by 250.
		totalValue += this.targetInv.calcValue(this.targetInv) - oldInv.calcValue(oldInv);
		checkMinMax(this.targetInv);
		invalidate();
	}
	
	/**
	 * Saves the repriced record in place and applies the change in value against oldInv, which the
	 * Manual Price command cloned.
	 */
	void priceInvestment(Investment targetInv) {
		this.targetInv = targetInv;
		is.saveExistingInvestment(this.targetInv);
		if(parent.syncMode) {
			parent.sync.saveSyncRecord(is.toByteArray(this.targetInv), 11);
		}
		totalValue += this.targetInv.calcValue(this.targetInv) - this.oldInv.calcValue(this.oldInv);
		checkMinMax(this.targetInv);
		invalidate();
	}
	
	/**
	 * Takes the ticker between the first '<' and the first '>' of the description and starts run()
	 * on a new thread. Example: "Shares <ABC>" gives start 7, end 11 and ticker "ABC"; "<>" passes
	 * both checks and gives an empty ticker.
	 */
	void updateInternetPrice(Investment targetInv) {
		this.targetInv = targetInv;
		int start = targetInv.description.indexOf("<");
		int end = this.targetInv.description.indexOf(">");
		if(start < 0 || end < 0) {
			Toast.makeText(parent, "Ticker delimiters (<>) not found", Toast.LENGTH_LONG).show();
			return;
		}
		if(start > end) {
			Toast.makeText(parent, "Check ticker delimiters (<>)", Toast.LENGTH_LONG).show();
			return;
		}
		ticker = this.targetInv.description.substring(start + 1, end);
		new Thread(this).start();
	}
	
	public void run() {
		// The API is set up on the first run, and again whenever the stored key has changed.
		if(cfg == null || !cfg.getKey().equals(parent.alphaVantageKey)) {
			cfg = Config.builder()
					.key(parent.alphaVantageKey)
					.timeOut(10)
					.build();
			// Installs the new configuration on the shared api object, so the request built below
			// uses the current key.
			AlphaVantage.api().init(cfg);
		}
	    // The quote request runs on the thread started by updateInternetPrice, so ticker and targetInv
	    // must be set before start(); they are copied here, so a later request or edit cannot change
	    // the record this one prices.
	    final Investment targetInv = this.targetInv;
	    final String ticker = this.ticker;
	    // Builds a global quote request for the copied ticker; nothing is sent until fetch() after
	    // the callbacks are attached.
	    TimeSeries.GlobalQuoteRequestProxy fetcher = (TimeSeries.GlobalQuoteRequestProxy) AlphaVantage
	            .api()
	            .timeSeries()
	            .quote()
	            .forSymbol(ticker);
	    fetcher
	    	        .onSuccess(new Fetcher.SuccessCallback<QuoteResponse>() {
	    	            @Override
	    	            public void onSuccess(final QuoteResponse response) {
	    	              // The record, the store and the total change on the UI thread, as edits do.
	    	              parent.runOnUiThread(new Runnable() {
	    	               public void run() {
	    	                double price = response.getPrice();
	    	        		// Copy taken before the change so the total can be adjusted by the
	    	        		// difference below.
	    	        		Investment oldInv = new Investment(parent);
	    	        		oldInv.clone(targetInv);
	    	                // Quotes for records in gbp are divided by 100 before storing.
	    	                // Example: 250 becomes 2.5.
	    	                if(targetInv.currency.equalsIgnoreCase("gbp"))
	    	                	price /= 100;
	    	                int oldPrice = targetInv.price;
	    	                // The double goes through its string form into the integer price kept
	    	                // by the record, using priceDecimalPlaces; the previous price is
	    	                // passed to the conversion as well.
	    	                targetInv.price = Utilities.stringToDecimal("" + price, oldPrice, false, false, parent.priceDecimalPlaces);
	    	        		// Marks when this price was set.
	    	        		targetInv.priceLongDate = System.currentTimeMillis(); 		
	    	                is.saveExistingInvestment(targetInv);	
	    	                if(parent.syncMode) {
	    	                	parent.sync.saveSyncRecord(is.toByteArray(targetInv), 11);
	    	                }
	    	                // Only the change in value is applied to the running total instead of
	    	                // adding up every holding again; totalValue must already include the
	    	                // old value of targetInv.
	    	                totalValue += targetInv.calcValue(targetInv) - oldInv.calcValue(oldInv);
	    	                checkMinMax(targetInv);
	    	                Toast.makeText(parent, "Updated price for " + ticker + " from the internet", Toast.LENGTH_LONG).show();
	    	                invalidate();
	    	               }
	    	              });
	    	            }
	    	        })
	    	        .onFailure(new Fetcher.FailureCallback() {
	    	            @Override
	    	            public void onFailure(AlphaVantageException e) {
	    	            	Toast.makeText(parent, "Error getting price: " + e.toString(), Toast.LENGTH_LONG).show();
	    	            }
	    	        })
	    	        .fetch();
	}
	
	/**
	 * Called from the Delete form: removes the record and its index entry at the cursor, subtracts
	 * its value, then keeps the cursor on a valid row.
	 */
	void deleteInvestment(Investment targetInv) {
		this.targetInv = targetInv;
		is.deleteInvestment(this.targetInv);
		if(parent.syncMode) {
			parent.sync.saveSyncRecord(is.toByteArray(this.targetInv), -4);	// delete version
		}
		is.deleteIndex(startPos + currentPos);
		totalValue -= this.targetInv.calcValue(this.targetInv);
		numItems --;
		// With no records left nothing moves, and showPage draws the empty-list prompt.
		if(numItems > 0) {
			// If the cursor now points past the end it moves up a row, or, when already on the
			// page's top row, the page scrolls back one. Example: 5 records, startPos 0,
			// currentPos 4; afterwards numItems is 4 and 0 + 4 > 3, so currentPos becomes 3.
			if(startPos + currentPos > numItems - 1) {
				if(currentPos > 0) {
					currentY -= lineHeight;
					currentPos --;
				} else {
					startPos --;
				}
			}
		}
		invalidate();
	}

	/**
	 * Widens the range to include this record's value and the current total; only setTotals resets
	 * it.
	 */
	void checkMinMax(Investment inv) {
		minInvestmentAmount = Math.min(minInvestmentAmount, inv.calcValue(inv));
		maxInvestmentAmount = Math.max(maxInvestmentAmount, inv.calcValue(inv));
		minInvestmentAmount = Math.min(minInvestmentAmount, totalValue);
		maxInvestmentAmount = Math.max(maxInvestmentAmount, totalValue);
	}
	
	/**
	 * Recomputes the total and range from every stored record; min and max start at 0, so the
	 * range always includes zero. Example: values 300 and -50 give total 250, min -50, max 300.
	 * Leaves inv on the first record.
	 */
	void setTotals() {
		totalValue = 0;
		minInvestmentAmount = 0;
		maxInvestmentAmount = 0;
		if(numItems <= 0)
			return;
		int i;
		for(i = 0; i < numItems; i ++) {
			inv = is.getInvestmentFromIndex(i);
			int value = inv.calcValue(inv);
			totalValue += value;
			minInvestmentAmount = Math.min(minInvestmentAmount, value);
			maxInvestmentAmount = Math.max(maxInvestmentAmount, value);
		}
		minInvestmentAmount = Math.min(minInvestmentAmount, totalValue);
		maxInvestmentAmount = Math.max(maxInvestmentAmount, totalValue);
		inv = is.getInvestmentFromIndex(0);
	}

	/**
	 * Fills the overlay with the command labels that commandAction matches by text; the box width
	 * is the measured "Investment Settings" plus 10 pixels.
	 */
	void setupCanvasMenu() {
		startMenuPos = 0;
		currentMenuPos = 0;
		canvasMenu = new Vector(11);
		canvasMenu.addElement("Home");
		canvasMenu.addElement("Manual Price");
		canvasMenu.addElement("Internet Price");
		canvasMenu.addElement("New");
		canvasMenu.addElement("Edit");
		canvasMenu.addElement("Delete");
		canvasMenu.addElement("Show");
		canvasMenu.addElement("Switch Views");
		canvasMenu.addElement("Investment Settings");
		canvasMenu.addElement("Get API Key");
		canvasMenu.addElement("Exit");
		menuWidth = (int)paint.measureText("Investment Settings") + 10;
	}

	/**
	 * View labels in the order processSwitchViewsMenu expects, 0 to 5; width comes from "Standing
	 * Orders" plus 10 pixels.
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
		menuWidth = (int)paint.measureText("Standing Orders") + 10;
	}

	/**
	 * Centres the menu box horizontally and between header and footer, keeps it under the header,
	 * and caps its height to that space. Example: height 600, lineHeight 50, 11 items: (500 - 550)
	 * / 2 = -25 is clamped to 50, and the height is min(500, 550) = 500.
	 */
	void displayCanvasMenu(Canvas canvas) {
		numMenuItems = canvasMenu.size();
		menuWidthPos =  (width - menuWidth) / 2;
		if(menuWidthPos < 0)
			menuWidthPos = 0;
		menuHeightPos = ((height - 2 * lineHeight) - numMenuItems * lineHeight) / 2;
		if(menuHeightPos < lineHeight)
			menuHeightPos = lineHeight;
		menuHeight = Math.min(height - 2 * lineHeight, numMenuItems * lineHeight);		
		paint.setColor(parent.colorMessage);
		canvas.drawRect(menuWidthPos, menuHeightPos , menuWidth + menuWidthPos , menuHeight + menuHeightPos, paint);
		paint.setColor(parent.colorFont);
		// Shows at most numItemsPage entries, the list's own page size, starting from
		// startMenuPos.
		for(int i = 0; i < numItemsPage; i ++) {
			if(startMenuPos + i > (numMenuItems - 1))
				break;
			// Text baseline for menu row i, placed like list rows but offset from the top of the
			// box.
			int y = lineHeight * i + lineHeight + menuHeightPos - parent.lineSpacing - (int)paint.descent() + parent.fontAdjustment;
			if(i == currentMenuPos) {
				paint.setColor(parent.colorCursor);
				canvas.drawRect(menuWidthPos, lineHeight * i + menuHeightPos , menuWidth + menuWidthPos , lineHeight + lineHeight * i + menuHeightPos, paint);
				paint.setColor(parent.colorFont);
			}
			canvas.drawText((String)canvasMenu.elementAt(startMenuPos + i), menuWidthPos + 3, y, paint);
		}
	}
	
	/**
	 * Looks up the label at the given position and dispatches it; the alert dialog calls this with
	 * positions in investmentviewmenuarray, which therefore has to follow the order set by
	 * setupCanvasMenu.
	 */
	void processMenuCommand(int cmdId) {
		invalidate();
		commandAction((String)canvasMenu.elementAt(cmdId));
	}

	/**
	 * Restores the command menu first, then maps positions 0 to 5 to view labels; any other
	 * position does nothing.
	 */
	void processSwitchViewsMenu(int cmdId) {
		setupCanvasMenu();
		switch(cmdId) { 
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

	/**
	 * Records where and when the press began, then: with the overlay open it highlights the row
	 * under the finger; on the header it goes to the top or pages up; on the footer it pages down;
	 * in the list it moves the cursor to the tapped row.
	 */
	protected void pointerPressed(int x, int y) {
		int pos;
		lastDragX = x;
		lastDragY = y;
		pointerExecute = false;
		alwaysDisplayMenu = false;
		timePointerOnScreen = System.currentTimeMillis();
		if(showCanvasMenu) {
			// The row can be negative or past the last entry; displayCanvasMenu then highlights
			// nothing.
			pos =(y - menuHeightPos) / lineHeight;
			currentMenuPos = pos;
			invalidate();
			return;
		}
		if(y < lineHeight) {
			if(numItems == 0)
				return;
			// On the first page a header tap puts the cursor on the first row; otherwise the page
			// moves up by a whole page and currentPos is kept.
			if(startPos == 0) {
				currentPos = 0;
				currentY = lineHeight;
			} else {
				startPos -= numItemsPage;
				if(startPos < 0)
					startPos = 0;
			}
			invalidate();
		} else if(y > height - lineHeight) {
			if(numItems == 0)
				return;
			// Example: 25 records, 10 per page, startPos 10, currentPos 7: startPos 20 plus 7
			// passes 24, so currentPos becomes 9 and startPos 15, showing the last ten with the
			// cursor on the last.
			startPos += numItemsPage;
			if(startPos + currentPos > numItems - 1) {
				// need to decrement currentPos up until for number of items still to show
				pos = Math.min(numItems, numItemsPage) - 1;
				currentPos = pos;
				startPos = numItems - 1 - currentPos;
				currentY = lineHeight + currentPos * lineHeight;
			}
			invalidate();
		} else {
			pointerExecute = true;
			// plot on line only if part of list
			pos =(y - lineHeight) / lineHeight;
			// Beyond the last record or past the page there is no row to select.
			if(startPos + pos >= numItems || pos >= numItemsPage) {
				// tapped below the list: show the menu on release
				alwaysDisplayMenu = true;	
				return;
			}
			previousPos = currentPos;
			currentPos = pos;
			currentY = currentPos * lineHeight + lineHeight;
			paintWholeScreen = true;	// need to paint change from drag screen
			invalidate();
		}
	}

	/**
	 * Resolves a release in order: a long horizontal swipe, the end of a drag, a choice in the
	 * overlay, a long press on header or footer, then a tap that opens the menu.
	 */
	protected void pointerReleased(int x, int y) {
        // More than 250 pixels of horizontal travel since the press opens the view switcher,
        // whatever else was in progress.
        if (Math.abs(lastDragX - x) > 250) {
    		commandAction("Switch Views");
    		dragScreen = false;
    		return;
        }
        if ( dragScreen) {
        	dragScreen = false;
            return;
        }
		if(showCanvasMenu) {
			showCanvasMenu = false;
			invalidate();
			// Releasing outside the box closes it and restores the command list in case the view
			// list was showing.
			if(x < menuWidthPos || x > menuWidthPos + menuWidth) {
				setupCanvasMenu();
				showSwitchViewsMenu = false;
				return;
			}
			if(y < menuHeightPos || y >= menuHeightPos + menuHeight) {
				setupCanvasMenu();
				showSwitchViewsMenu = false;
				return;
			}
			// Entry under the release point plus the scroll offset. Example: menuHeightPos 50,
			// lineHeight 50, y 180, startMenuPos 2 gives 2 + 2 = 4.
			int item = startMenuPos + (y - menuHeightPos) / lineHeight;
			if(showSwitchViewsMenu) {
				showSwitchViewsMenu = false;
				processSwitchViewsMenu(item);
			} else {
				processMenuCommand(item);
			}
			return;
		}
        // From here timePointerOnScreen holds the press duration in milliseconds.
        timePointerOnScreen = System.currentTimeMillis() - timePointerOnScreen;
        // A long press on the header jumps to the first record and on the footer to the last page,
        // with the cursor on the last record.
        if(timePointerOnScreen > parent.longTapDelay) {
        	// did user hold on header or footer line?
			if(y < lineHeight) {
				startPos = currentPos = 0;
				currentY = lineHeight;
				invalidate();
				return;
			} else if(y > height - lineHeight && numItems > 0) {
				currentPos = Math.min(numItems, numItemsPage) - 1;
				startPos = numItems - 1 - currentPos;
				currentY = lineHeight + currentPos * lineHeight;
				invalidate();
				return;
			}
        }
        // A long press elsewhere, or a tap below the rows, opens whichever menu style the activity
        // is set to.
        if(alwaysDisplayMenu || timePointerOnScreen > parent.longTapDelay) {
        	// activate context menu	
    		if(parent.useCanvasMenu) {
    			showCanvasMenu = true;
    			invalidate();
    		} else if(parent.useAlertMenu) {
    				showMenuDialog();
    		} else
    			mActionMode = parent.startActionMode(mActionModeCallback);
    		return;
        }
        // Header and footer presses end here; a plain tap on a row opens the menu.
        if(!pointerExecute) 
        	return;
		if(parent.useCanvasMenu) {
			showCanvasMenu = true;
			invalidate();
		} else if(parent.useAlertMenu) {
			showMenuDialog();
		} else
			mActionMode = parent.startActionMode(mActionModeCallback); 
	}
	
	/**
	 * Scrolls in whole rows: the vertical distance since the last handled point is divided by
	 * lineHeight, and lastDragY advances only after a row has moved, so slow drags add up.
	 * Example: lineHeight 50 and 120 pixels downward give 2 rows.
	 */
	protected void pointerDragged(int x, int y) {
		int lineMult;
	    int dy = y - lastDragY;
	    lineMult = (dy) / lineHeight;
	    if(lineMult == 0)
	    	return;
	    // Dragging down moves startPos back and the cursor down by the same count, so the cursor
	    // stays on the same record while earlier ones come into view, until a limit is hit.
	    if(lineMult > 0) {
	    	if(showCanvasMenu) {
	    		startMenuPos -= lineMult;
	    		if(startMenuPos < 0)
	    			startMenuPos  = 0;
	    		currentMenuPos += lineMult;
	    		if(currentMenuPos > Math.min(numMenuItems, numItemsPage) - 1) {
	    			currentMenuPos = Math.min(numMenuItems, numItemsPage) - 1;
	    		}
	    	} else {
	    		startPos -= lineMult;
	    		if(startPos < 0)
	    			startPos = 0;
	    		currentPos += lineMult;
	    		if(currentPos > Math.min(numItems, numItemsPage) - 1) {
	    			currentPos = Math.min(numItems, numItemsPage) - 1;
	    		}
	    		currentY = currentPos * lineHeight + lineHeight;
	    	}
	    }
	    if(lineMult < 0) {
	    	if(showCanvasMenu) {
	    		startMenuPos -= lineMult;
	    		// The menu stops where a full page ends on its last entry, and is then held at 0
	    		// when it is shorter than a page.
	    		if(startMenuPos + numItemsPage > numMenuItems - 1) {
	    			startMenuPos = numMenuItems - numItemsPage;
	    		}
	    		if(startMenuPos < 0)
	    			startMenuPos = 0;
				currentMenuPos += lineMult;	    		
	    		if(currentMenuPos < 0)
	    			currentMenuPos = 0;
	    	} else {
		    	// catch where we are coming down from higher up and only a few items at this level
	    		startPos -= lineMult;
		    	// Dragging up moves startPos forward; if that passes the last record the page
		    	// snaps to the last full page before the cursor is moved up.
		    	if(startPos + currentPos > numItems - 1) {
		    		currentPos = Math.min(numItems, numItemsPage) - 1;
		    		startPos = numItems - 1 - currentPos;
		    		currentY = lineHeight + currentPos * lineHeight;
		    	}
		    	currentPos += lineMult;
		    	if(currentPos < 0)
		    		currentPos = 0;
	    		currentY = currentPos * lineHeight + lineHeight;
	    	}
	    }
	    lastDragY = y;	// prepare for next line in this drag 
	    invalidate();
	    dragScreen = true;
	}

	
	/*
	 * Rotating mouse wheel
	 */
	public boolean onGenericMotionEvent(MotionEvent event) {
	    // Wheel movement from pointer devices: a negative vertical axis value moves down one row,
	    // any other value up one.
	    if (0 != (event.getSource() & InputDevice.SOURCE_CLASS_POINTER)) {
	        switch (event.getAction()) {
	            // process the scroll wheel movement...
	            case MotionEvent.ACTION_SCROLL:
	            	if(event.getAxisValue(MotionEvent.AXIS_VSCROLL) < 0.0f)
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
	    boolean consumed = false;
	    // Only down, up and move reach the pointer handlers; other actions such as cancel are
	    // reported as not handled.
	    switch (event.getAction()) {
	      case MotionEvent.ACTION_DOWN:
	    		pointerPressed(x, y);
	    		consumed = true;
	        break;
	      case MotionEvent.ACTION_UP:
	  		pointerReleased(x, y);
	      	consumed = true;
	        break;
	      case MotionEvent.ACTION_MOVE:
	    	  pointerDragged(x, y);
	    	  consumed = true;
	        break;
	      default:
	        return false;
	    }
	    invalidate();
	    return consumed;
	  }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Arrow keys move one row; left and page up, right and page down move a page with the same
		// rules as header and footer taps.
		switch(keyCode) { 
		  	case KeyEvent.KEYCODE_DPAD_UP:
	    		drawUp();
	    		invalidate();
	    		return true; 
		  	case KeyEvent.KEYCODE_DPAD_DOWN:
				drawDown();
				invalidate();
				return true; 
		  	case KeyEvent.KEYCODE_DPAD_LEFT:
	    	case KeyEvent.KEYCODE_PAGE_UP: 
	    		if(startPos == 0) {
	    			startPos = currentPos = 0;
	    			currentY = lineHeight;
	    		} else {
	    			startPos -= numItemsPage;
	    			if(startPos < 0)
	    				startPos = 0;
	    		}
	    		invalidate();
	    		return true; 
	     	case KeyEvent.KEYCODE_DPAD_RIGHT:
	    	case KeyEvent.KEYCODE_PAGE_DOWN:    		
	    		startPos += numItemsPage;
	    		if(startPos + currentPos > numItems - 1) {
	    			// need to decrement currentPos up until for number of items still to show
	    			currentPos = Math.min(numItems, numItemsPage) - 1;
	    			startPos = numItems - 1 - currentPos;
	    			currentY = lineHeight + currentPos * lineHeight;
	    		}
	    		invalidate();
				return true; 
	    	default:					
	    		return false;
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Letter shortcuts go through commandAction with the same labels as the menus; End and
		// Home jump to the last page or the first record.
		switch(keyCode) { 
			case KeyEvent.KEYCODE_D: 
	    		commandAction("Delete");
	    		invalidate();
	    		return true; 
			case KeyEvent.KEYCODE_P: 
	    		commandAction("Manual Price");
	    		invalidate();
	    		return true; 
			case KeyEvent.KEYCODE_E: 
	    		commandAction("Edit");
	    		invalidate();
	    		return true; 
			case KeyEvent.KEYCODE_N: 
	    		commandAction("New");
	    		invalidate();
	    		return true; 
			case KeyEvent.KEYCODE_S: 
	    		commandAction("Show");
	    		invalidate();
	    		return true; 
	      	case KeyEvent.KEYCODE_H: 
	      		commandAction("Home");
	      		invalidate();
	    		return true; 
	     	case KeyEvent.KEYCODE_MOVE_END:    		
	    		// With no records End does nothing, since the formula below would put currentPos
	    		// at -1.
	    		if(numItems == 0)
	    			return true;
	    		currentPos = Math.min(numItems, numItemsPage) - 1;
	    		startPos = numItems - 1 - currentPos;
	    		currentY = lineHeight + currentPos * lineHeight;
	    		invalidate();
				return true; 
	     	case KeyEvent.KEYCODE_MOVE_HOME:    
	    		startPos = currentPos = 0;
	    		currentY = lineHeight;
	    		invalidate();
	    		return true; 
	      	case KeyEvent.KEYCODE_ESCAPE: 
	    		this.parent.onBackPressed();
	      		invalidate();
	    		return true; 
			case KeyEvent.KEYCODE_K: 
				parent.gsf = new GenericShowForm(parent, null, 9);
				parent.setContentView(parent.gsf);
				invalidate();
				return true; 
			case KeyEvent.KEYCODE_V: 
	    		commandAction("Switch Views");
	    		invalidate();
	    		return true; 
	    	default:					
	    		return false;
		}	
	}

	
	// Defines the CAB menu on items displayed
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
	    // Inflates the investment action menu and pins four actions to the bar; Show is pinned
	    // only when the view is wider than tall.
	    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
	        MenuInflater inflater = mode.getMenuInflater();
	        inflater.inflate(R.menu.menu_investmentview, menu);
	   		menu.findItem(R.id.newInvestment).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    		menu.findItem(R.id.editInvestment).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    		menu.findItem(R.id.priceInvestment).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    		menu.findItem(R.id.switchViewsInvestment).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    		if(width > height)
    			menu.findItem(R.id.showInvestment).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        return true;
	   	}

	 	// Called when a menu action is clicked
	    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
	    	// The item's title is used as the command, so titles in menu_investmentview must match
	    	// the labels commandAction tests, such as "Switch" or "Switch Views".
	    	String action = item.getTitle().toString();
	    	commandAction(action);
	         mode.finish(); // Action picked, so close the CAB
	        return true;
	    }

	    // Called when the user exits the action mode
	    public void onDestroyActionMode(ActionMode mode) {
	        mActionMode = null;
	    }

		// Returning false reports that the menu was not changed.
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
	        return false;
		}
	};
	

	/**
	 * Single dispatcher for all menu styles and shortcuts, matching exact label text; an unknown
	 * label does nothing. Commands on a record use inv, the record under the cursor, and show a
	 * toast instead when the list is empty.
	 */
	public void commandAction(String s)	{
		if(parent.saveStateOnHome)
			parent.ixs.selfDestruct();
		if(s.equals("Exit")) {
			// Exit while the overlay is still flagged open only closes it; otherwise the app
			// quits.
			if(parent.useCanvasMenu && showCanvasMenu) {
				showCanvasMenu = false;
				invalidate();
				return;
			}
			parent.finishAndQuit();
		} else if (s.equals("Home")) {
			if(parent.av == null)
				parent.av = new AccountView(parent);
			parent.setContentView(parent.av); 
		} else if (s.equals("New")) {
			parent.invf = new InvestmentForm(parent, new Investment(parent), "New");
			parent.setContentView(parent.invf); 
		} else if (s.equals("Edit")) {
			if(numItems == 0) {
				Toast.makeText(parent,"Nothing to edit", Toast.LENGTH_LONG).show();
				return;
			}
			// Snapshot before the form changes inv; editInvestment needs it to delete the old
			// version and adjust the total.
			oldInv = new Investment(parent);
			oldInv.clone(inv);
			parent.invf = new InvestmentForm(parent, inv, "Edit");
			parent.setContentView(parent.invf); 
		} else if (s.equals("Manual Price")) {
			if(numItems == 0) {
				Toast.makeText(parent,"Nothing to edit", Toast.LENGTH_LONG).show();
				return;
			}
			// Snapshot for priceInvestment, which adjusts the total by the price change.
			oldInv = new Investment(parent);
			oldInv.clone(inv);
			parent.invf = new InvestmentForm(parent, inv, "Price");
			parent.setContentView(parent.invf); 
		} else if (s.equals("Internet Price")) {
			if(numItems == 0) {
				Toast.makeText(parent,"Nothing to edit", Toast.LENGTH_LONG).show();
				return;
			}
			// With no key stored the user is asked for one and nothing is fetched this time.
			if(parent.alphaVantageKey.equals("")) {
				parent.getAlphaVantageKey();
				return;
			}
			updateInternetPrice(inv);
		} else if (s.equals("Delete")) {
			if(numItems == 0) {
				Toast.makeText(parent,"Nothing to delete", Toast.LENGTH_LONG).show();
				return;
			}
			parent.invf = new InvestmentForm(parent, inv, "Delete");
			parent.setContentView(parent.invf); 
		} else if (s.equals("Show")) {
			if(numItems == 0) {
				Toast.makeText(parent,"Nothing to show", Toast.LENGTH_LONG).show();
				return;
			}
			parent.gsf = new GenericShowForm(parent, inv, 4);
			parent.setContentView(parent.gsf); 
		} else if (s.equals("Switch Views") || s.equals("Switch")) {
			// In canvas mode the overlay is reopened with the view list; otherwise an alert dialog
			// lists the views.
			if(parent.useCanvasMenu) {
				showCanvasMenu = true;
				showSwitchViewsMenu = true;
				setupSwitchViewsMenu();
				invalidate();
			} else {
    			showSwitchViewsDialog();
			}
		} else if (s.equals("Investment Settings")) {
			parent.setContentView(new InvestmentSettingsForm(parent));
			invalidate();
		} else if (s.equals("Get API Key")) {
			parent.getAlphaVantageKey();
		} else if (s.equals("Accounts") ||  s.equals("Home")) {
			if(parent.av == null)
				parent.av = new AccountView(parent);
			parent.setContentView(parent.av); 
		} else if (s.equals("Transactions")) {
			// The transactions view is not created here; without it only a toast is shown.
			if(parent.tv == null)
				Toast.makeText(parent, "No account selected", Toast.LENGTH_LONG).show();
			else
				parent.setContentView(parent.tv);
		} else if (s.equals("Categories")) {
			if(parent.cv == null)
				parent.cv = new CategoryView(parent);
			parent.setContentView(parent.cv); 
		} else if (s.equals("Standing Orders")) {
			if(parent.sov == null)
				parent.sov = new StandingOrderView(parent);
			parent.setContentView(parent.sov);
		} else if (s.equals("Investments")) {
			Toast.makeText(parent, "Already in Investments View", Toast.LENGTH_LONG).show();	
		} else if (s.equals("Currencies")) {
			if(parent.ccyv == null)
				parent.ccyv = new CurrencyView(parent);
			parent.setContentView(parent.ccyv); 
		}
	}
	
	
    /**
     * Lists switchviewsarray and hands the chosen position to processSwitchViewsMenu. After show()
     * the width is set from "Standing Orders" measured at 16 scaled pixels plus 90 scaled pixels,
     * keeping the window's height attribute.
     */
    public void showSwitchViewsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(parent);
		builder.setItems(R.array.switchviewsarray, new DialogInterface.OnClickListener() {
		   public void onClick(DialogInterface dialog, int which) {
			   processSwitchViewsMenu(which);
		   }
		});
		AlertDialog alert = builder.create();
		alert.show();  
		Paint paint = new Paint();
		paint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
		int dialogWidth = (int)(paint.measureText("Standing Orders") + 90 * getResources().getDisplayMetrics().scaledDensity);
		alert.getWindow().setLayout(dialogWidth, alert.getWindow().getAttributes().height);
    }

    /**
     * Positions chosen here index canvasMenu through processMenuCommand. The width is "Investment
     * Settings" measured at 20 scaled pixels in the dialog typeface plus 100 pixels, applied after
     * show() with the height left as it is.
     */
    public void showMenuDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(parent);
		builder.setItems(R.array.investmentviewmenuarray, new DialogInterface.OnClickListener() {
		   public void onClick(DialogInterface dialog, int which) {
			   processMenuCommand(which);
		   }
		});
		builder.create();
		AlertDialog alert = builder.create();
		alert.show();  
		Paint paint = new Paint();
		paint.setTypeface(Typeface.create("dialog", Typeface.NORMAL));
		paint.setTextSize(20 * getResources().getDisplayMetrics().scaledDensity);
		int textWidth = (int)paint.measureText("Investment Settings");
		alert.getWindow().setLayout(textWidth + 100, alert.getWindow().getAttributes().height);
    }

}
