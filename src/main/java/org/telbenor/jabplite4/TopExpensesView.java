/*
 * Draws a scrolling-free list of categories with their current amounts, framed by a heading band
 * and a footer band that shows the sum of the positive amounts. onDraw recomputes layout through
 * setPositions when the size changes, then draws header, page, footer and, optionally, an
 * on-canvas menu on top. showPage takes categories from the parent's category view store or from a
 * store it opens and closes itself, can replace each amount from a filter vector by index, sorts
 * them, and emits one row per buildLine call, which advances currentY. A touch release either
 * closes the view on a wide horizontal swipe or opens one of three menu styles chosen by parent
 * flags, and all of them end in commandAction.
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

import java.util.Vector;

public class TopExpensesView extends View {

	// ---------------------------------------------------------------
	
	JabpLite parent;
	/**
	 * Rebuilt by setPositions and shared by every draw method, which set its color before each
	 * shape or text.
	 */
	Paint paint;
	int width;
	/**
	 * Height excludes parent.heightAdjustment; onDraw compares both values with the live size to
	 * detect a resize.
	 */
	int height;
	
	int currentX;
	/**
	 * Top of the next row: reset to lineHeight by showPage and advanced by buildLine.
	 */
	int currentY;
	
	int fs;
	int lineHeight;
     
    int fontWidth;
    int fontHeight;
    
    /**
     * Rows that fit between header and footer, e.g. height 560 with lineHeight 28 gives 20 - 2 =
     * 18.
     */
    int numItemsPage;
    
    /**
     * Recomputed inside showPage and read by showFooter, so the page must be drawn before the
     * footer.
     */
    int totalExpenses;
    
    /**
     * Width of the text "999999.99"; amounts and the "Amount" heading are right-aligned to
     * amountPosition + numberWidth.
     */
    int numberWidth;
    int nameWidth;
    int amountPosition;
    boolean filterFlag;
    /**
     * Holds Integer amounts by category index; stored only when filterFlag is set.
     */
    Vector filterVector;
    
    boolean showCanvasMenu = false;
    
    /**
     * Item order here is the index order used by processMenuCommand for both canvas and dialog
     * menus.
     */
    Vector canvasMenu;
    int currentMenuPos;
    int numMenuItems;
    int startMenuPos;
    int menuWidth;
    int menuHeight;
    /**
     * Computed when the menu is drawn and reused by the touch handlers for hit tests, so taps are
     * matched against the last drawn menu.
     */
    int menuWidthPos;
    int menuHeightPos;
    
    long timePointerOnScreen;
    /**
     * X position at press time, compared on release to detect a swipe.
     */
    int lastDragX;    
    
	// ---------------------------------------------------------------
	// ActionBar specific fields
	
    ActionMode mActionMode;
    /**
     * Item titles are passed to commandAction, so the menu resource titles must read "Close" and
     * "Exit" to have any effect.
     */
    private ActionMode.Callback mActionModeCallback =
	        new ActionMode.Callback() {
	            @Override
	            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
	            	MenuInflater  inflater = mode.getMenuInflater();
	                inflater.inflate(R.menu.menu_topexpensesview, menu);    
	                MenuItem item = menu.findItem(R.id.closeTopExpenses);
	                // Both items are forced to show as action buttons rather than in an overflow.
	                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	                item = menu.findItem(R.id.exitTopExpenses);
	                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	                return true;
            }
		
			@Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				String menuCommand = item.getTitle().toString();
				commandAction(menuCommand);
                mode.finish(); // Action picked, so close the CAB
                return true;		
			}
            
            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Clears the reference once the action mode ends.
                mActionMode = null;
            }

			@Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return false;
			}
        };
        
	// ---------------------------------------------------------------
	
	public TopExpensesView(Context context, boolean filterFlag, Vector v) {
		super(context);
		parent = (JabpLite) context;
		this.filterFlag = filterFlag;
		if(filterFlag) this.filterVector = v;
		// Before layout a new view reports zero size, so these values are corrected by the resize
		// check in onDraw.
		width = getWidth();
		height = getHeight() - parent.heightAdjustment;
		setPositions();
		setupCanvasMenu();
		currentX = 0; 
		// Rows start just below the heading band.
		currentY = lineHeight;
	}
	
	// ---------------------------------------------------------------

	@Override
    protected void onDraw(Canvas g) {
		parent.setActionBar();
		parent.lastUsedScreen = 8;
		// recompute layout positions when the view size has changed
		if(width != getWidth() || height != getHeight() - parent.heightAdjustment) {
			width = getWidth();
			height = getHeight() - parent.heightAdjustment;	
			setPositions();
		}     
		// Order matters: showPage sets totalExpenses, which showFooter prints.
		showHeader(g);
		showPage(g);
		showFooter(g);
		// Drawn last so the menu overlays the page.
		if(parent.useCanvasMenu && showCanvasMenu) displayCanvasMenu(g);
	}
	
	// ---------------------------------------------------------------

    void showPage(Canvas g) {
    	// Restarts rows below the header on every redraw.
    	currentY = lineHeight;
    	paint.setColor(parent.colorBackground); // background
  	  
        g.drawRect(0, lineHeight, width, height, paint);
    	paint.setColor(parent.colorFont); // text
    	
    	Vector<Category> categories = new Vector();
    	
    	CategoryStore cs;
    	int i;
        // Borrows the open store of an existing category view; otherwise opens one here, which is
        // closed again after reading.
        if(parent.cv == null) {
        	cs = new CategoryStore(parent, true);
        } else
        	cs = parent.cv.cs;
       	int vsize = cs.getNumCategories();
       	totalExpenses = 0;
       	for(i = 0; i < vsize ;++i) {
       		Category tempCat = cs.getCategoryFromIndex(i);
       		// With a filter, the i-th vector element replaces the category's current amount, so
       		// the vector must have at least as many elements as there are categories.
       		if(filterFlag) tempCat.current = (Integer) filterVector.elementAt(i);
       		categories.addElement(tempCat);
       		// Only positive amounts count, e.g. 50, -20 and 30 give a total of 80.
       		if(tempCat.current > 0)
       			totalExpenses += tempCat.current;  	
       	}
       	if(parent.cv == null)
        	cs.closeCategoryStore();
       	
       	// An empty store sorts the range 0 to -1.
       	Sort.sortCategory(categories,0,vsize-1, true);
       	// Negative rows are skipped but still use up one of the numItemsPage slots; the height
       	// guard stops before the footer row, e.g. height 600, lineHeight 30 allows rows while
       	// currentY is at most 540.
       	int numl = Math.min(vsize, numItemsPage);
       	for(i = 0; i < numl; ++i) {
       		Category tempCat = categories.elementAt(i);
       		if(tempCat.current >= 0 && (currentY+lineHeight <= height - lineHeight)) {
	    		buildLine(g, tempCat.name, tempCat.current);
       		}
      	}  	 
    }

    // ---------------------------------------------------------------

    void showHeader(Canvas g) {
		// Baseline sits at the bottom of the band, less spacing and the font descent, plus the
		// parent's font adjustment.
		int fontBaseOffset = lineHeight - parent.lineSpacing - (int)paint.descent() + parent.fontAdjustment;
		paint.setColor(parent.colorHeading); // header color
		g.drawRect(0, 0, width, lineHeight, paint);
		paint.setColor(parent.colorFont); // text
		// The "[*]" marks a filtered listing.
		String heading = filterFlag ? "Top Expenses[*]" : "Top Expenses";
		g.drawText(heading, parent.widthAdjustment, fontBaseOffset, paint);
		g.drawText("Amount", amountPosition+numberWidth-(int)paint.measureText("Amount"),
								fontBaseOffset, paint);
	}
	
    // ---------------------------------------------------------------
    
    void showFooter(Canvas g) {
		// Same baseline rule as the header, applied to the footer band ending at height.
		int fontBaseOffset = height - parent.lineSpacing - (int)paint.descent() + parent.fontAdjustment;
		paint.setColor(parent.colorHeading); // header color
		g.drawRect(0, height - lineHeight, width, height, paint);
		paint.setColor(parent.colorFont);
		g.drawText("Total Expenses", parent.widthAdjustment, fontBaseOffset, paint);
		if(totalExpenses < 0) paint.setColor(parent.colorNegative); // negative value color
		String tempBalance = Utilities.numberToString(totalExpenses,false, parent.isEuropeanNumberFormat, parent.isGroupingUsed);
		g.drawText(tempBalance, 
				amountPosition+numberWidth-(int)paint.measureText(tempBalance),
				fontBaseOffset, paint);
	}
	
    // ---------------------------------------------------------------

    void buildLine(Canvas g, String name, int bal) {

		// Baseline for the row that starts at currentY.
		int fontBaseOffset = currentY + lineHeight - parent.lineSpacing - (int)paint.descent() + parent.fontAdjustment;
		paint.setColor(parent.colorFont); // text

		// truncate the name until it fits into the name column
		int numch = name.length();
		// Drops one character from the end per pass until the text fits; an empty name, or one
		// whose first character alone is too wide, draws nothing.
		for(int i=0; i < numch; ++i) {
			if((int)paint.measureText(name.substring(0, numch-i)) <= nameWidth) {
				g.drawText(name.substring(0, numch-i), parent.widthAdjustment, fontBaseOffset, paint);
				break;
			}
		}

		// The negative color is undone at the start of the next buildLine call.
		if(bal < 0) paint.setColor(parent.colorNegative);  // negative value color
		String temp = Utilities.numberToString(bal,false, parent.isEuropeanNumberFormat, parent.isGroupingUsed);

		g.drawText(temp, amountPosition+numberWidth-(int)paint.measureText(temp),
										fontBaseOffset, paint);

		currentY += lineHeight;
	}
	
	// ---------------------------------------------------------------
	
    void setPositions() {

		fontHeight = parent.fontHeight;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG); // enable text antialiasing
 	  	paint.setColor(parent.colorFont); // text
 	  	paint.setTextSize(fontHeight);

		// make line spacing to 1/5 of font height if default value is set
		if(parent.lineSpacing == 0) parent.lineSpacing = fontHeight / 5;
		lineHeight = fontHeight + 2*parent.lineSpacing;
		// Subtracts the header and footer rows; a very small height can make this zero or
		// negative, and then no rows are drawn.
		numItemsPage = height / lineHeight - 2;
				
		numberWidth = (int)paint.measureText("999999.99");
		// The name column gets what is left after the number column, both side margins and a
		// 10-pixel gap; amounts start after that column, margin and gap.
		nameWidth = width -numberWidth - 2*parent.widthAdjustment - 10;
		amountPosition = nameWidth + parent.widthAdjustment + 10;
	}
	
	// ---------------------------------------------------------------
	// ---------------------------------------------------------------
	// ---------------------------------------------------------------

	// touch specific methods
	
	// ---------------------------------------------------------------

	protected void showNotify() {
		this.invalidate();
	}
	
	// ---------------------------------------------------------------
	
	protected void pointerPressed(int x, int y)	{	
		lastDragX = x;
		timePointerOnScreen = System.currentTimeMillis();
		if (showCanvasMenu) {
			// Row under the finger, used only to highlight; a row outside the menu matches no
			// drawn item.
			currentMenuPos = (y-menuHeightPos)/lineHeight;
			invalidate();
		}
	}	
	
	// ---------------------------------------------------------------
	
	protected void pointerReleased(int x, int y) {	
		// a long horizontal swipe closes the view
		if(Math.abs(lastDragX - x) > 250) {
			// A horizontal move of more than 250 pixels closes the view even when the canvas menu
			// is open.
			commandAction("Close");
			return;
		}
    	if (showCanvasMenu) {
    		showCanvasMenu = false;
    		// The row index is offset by startMenuPos to get the menu item.
    		if(x >= menuWidthPos && x <= (menuWidthPos+menuWidth)
    				&& y >= menuHeightPos && y < (menuHeightPos+menuHeight)) {
    			processMenuCommand((y-menuHeightPos)/lineHeight + startMenuPos);
    			invalidate();
    			return;
    		}
    		// A tap outside the menu only hides it.
    		invalidate();
    		return;
    	} else if(parent.useCanvasMenu) {
    		showCanvasMenu = true;
    		invalidate();
    	} else if(parent.useAlertMenu) {
    	   	showMenuDialog();
    	} else {
    		mActionMode = parent.startActionMode (mActionModeCallback);
       	}
	}
    
    // ---------------------------------------------------------------
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int)event.getX();
        int y= (int)event.getY();
 	    
    	switch(event.getAction()) {
    	case MotionEvent.ACTION_DOWN: // pointerPressed 
    		pointerPressed(x, y);
    		break;
        case MotionEvent.ACTION_UP: // pointerReleased
           	pointerReleased(x, y);
        	break;
        // Moves are consumed without action; other actions return false so they are not consumed.
        case MotionEvent.ACTION_MOVE: // pointerDragged
        	break;
        default: // any other action is not handled
        	return false;
        }
    	// Every handled event triggers a redraw.
    	invalidate();
    	return true;
    }

	// ---------------------------------------------------------------
    
    void setupCanvasMenu() {
    	startMenuPos = 0;
      	canvasMenu = new Vector(2);
    	canvasMenu.addElement("Close");
    	canvasMenu.addElement("Exit");
    }

     // ---------------------------------------------------------------

     void displayCanvasMenu(Canvas g) {
    	 
     	numMenuItems = canvasMenu.size();
     	// Menu width is the width of "Close" plus 10 pixels, centered and clamped to the left
     	// edge.
     	menuWidth = (int)paint.measureText("Close") + 10;
     	menuWidthPos = (width-menuWidth)/2;
     	if(menuWidthPos < 0)
     		menuWidthPos = 0;
      	// Centers the menu between header and footer, never above the header; its height is capped
      	// at the space between them.
      	menuHeightPos = (height-2*lineHeight-numMenuItems*lineHeight)/2;
      	if(menuHeightPos < lineHeight)
      		menuHeightPos = lineHeight;
      	menuHeight = Math.min(height-2*lineHeight,numMenuItems*lineHeight);
 	  	paint.setColor(parent.colorMessage);
 	  	g.drawRect(menuWidthPos, menuHeightPos, 
 	  			menuWidthPos+menuWidth, menuHeightPos+menuHeight, paint);
 	  	paint.setColor(parent.colorFont);
     		
 	  	// Runs at most numItemsPage times and stops after the last menu item.
 	  	for(int i = 0; i < numItemsPage; ++i) {
 	  		if((startMenuPos + i) <= (numMenuItems-1)) {
 	  			int fontBaseOffset = (i+1)*lineHeight +  menuHeightPos
 	  										- parent.lineSpacing - (int)paint.descent() + parent.fontAdjustment;
    
 	  			if(i == currentMenuPos) {
    				paint.setColor(parent.colorCursor);
    	// draw filled rectangle for the current menu item
 	  				g.drawRect(menuWidthPos, lineHeight*i + menuHeightPos, 
 	 	  											menuWidthPos+menuWidth, lineHeight+lineHeight*i+menuHeightPos, paint);
 	  	// restore original color for fonts
 	  				paint.setColor(parent.colorFont); 	  				
 	  			}
 	  			
 	  			g.drawText((String)canvasMenu.elementAt(startMenuPos+i), 
 	  								menuWidthPos+3, fontBaseOffset, paint);
 	  		} else
 	  			break;
 	  	}
     }
    
     // ---------------------------------------------------------------

     void processMenuCommand(int pos) {
    	 invalidate();
    	 // Vector.elementAt throws ArrayIndexOutOfBoundsException if pos is outside the menu.
    	 String temp = (String)canvasMenu.elementAt(pos);
    	 commandAction(temp);
     }
    
 	// ---------------------------------------------------------------
	// menu command handling
 	// ---------------------------------------------------------------
	
  	public void commandAction(String menucommand) {

		// process menu
		if(menucommand.equals("Exit")) {
        	parent.finishAndQuit();
		}
    	else if(menucommand.equals("Close")) {
    		// Reuses the existing category view or creates one, then makes it the content view.
    		if(parent.cv == null)
    			parent.cv = new CategoryView(parent);
        	parent.setContentView(parent.cv); // return to category view
   		}
  	}

  	// ------------------------------------------------------------------

  	public void showMenuDialog() {

  		AlertDialog.Builder builder = new AlertDialog.Builder(parent);
  		// The dialog index goes straight into canvasMenu, so the resource array must list items in
  		// the same order.
  		builder.setItems(R.array.topexpensesviewmenuarray, new DialogInterface.OnClickListener() {
  		    public void onClick(DialogInterface dialog, int which) {
  		    // The 'which' argument contains the index position
  		    // of the selected item
  		    	processMenuCommand(which);
  		    }
  		});    	
    	builder.create();
    	
    	AlertDialog dialog = builder.create();
    	dialog.show();
    	
        // need to make the dialog box width a bit bigger on Android
        Paint p = new Paint();
        // Text is sized at 16 scaled pixels; the dialog width becomes the width of "Close" plus 90
        // scaled pixels, keeping the window's height.
        p.setTextSize(16*getResources().getDisplayMetrics().scaledDensity);
        int width = (int)(p.measureText("Close") + 90*getResources().getDisplayMetrics().scaledDensity);
        dialog.getWindow().setLayout(width,dialog.getWindow().getAttributes().height);
  	}

}
