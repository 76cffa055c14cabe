/*
 * Draws one of three money graphs on a custom View: a bar chart of the largest categories as
 * percentages of a total, a step line of projected balances from today to an end date, or a step
 * line of one account's balance over a date range. Construction copies the data prepared by the
 * parent's graph form into fields through setVariables. Each onDraw then recomputes sizes in
 * setPositions and dispatches on graphType. Both line graphs first call setScales, which draws the
 * axes and sets the margins, scale bounds and plotting extents that calculateHeight and every x
 * position depend on. Touch release opens a canvas menu, an alert list or an action bar, depending
 * on parent settings. Each of these turns a row position into a label through processMenuCommand,
 * and commandAction acts on that label.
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

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;


/**
 * A single View that holds both the copied graph data and all layout and menu state, so draw,
 * touch and menu code read and write the same fields.
 */
public class GraphView extends View
{
    /**
     * The owning activity, cast from the constructor's context. Graph data, colours, fonts, menu
     * settings and the other screens are all read from it.
     */
    JabpLite parent;
    /**
     * Home sets this to -1, and onDraw then matches no branch and draws no graph.
     */
    int graphType; // -1=None; 0=CategTopBlock; 1=FutureLine; 2=AccountLine
    /**
     * Copied from the graph form. The category chart draws at most ten bars from it, while the
     * account graph uses its own local count of transactions.
     */
    int numberOfItems;
    /**
     * Base for every category percentage and for the bar height factor.
     */
    int total;
    /**
     * Top money value of the vertical axis, set by setScales and read by calculateHeight and the
     * zero line.
     */
    int maxScale;
    /**
     * Bottom money value of the vertical axis, derived in setScales from maxScale minus four axis
     * steps.
     */
    int minScale;
    /**
     * Running number of days from the left edge to the current step in the line graphs, turned
     * into an x position by multiplying it by the plot width and dividing by numberOfDays.
     */
    int count;
    /**
     * Days spanned by the x axis. Every x position and setScales' dayWidth divide by it.
     */
    int numberOfDays;
    /**
     * Refreshed from getWidth on each setPositions, so it is 0 until the view has been laid out.
     */
    int width;
    int height;
    /**
     * Category objects for the bar chart. Element 0 alone sizes the percent axis, so the code
     * relies on it being the largest.
     */
    Vector v;
    int currentX;
    int currentY;
    /**
     * Right edge of the plotting area. The bar chart and setScales each compute it differently
     * before use.
     */
    int availableWidth;
    /**
     * Bottom of the plotting area. Set by the bar chart or by setScales and read by
     * calculateHeight.
     */
    int availableHeight;
    /**
     * Space kept left of the line plot for the money labels, set in setScales as 35 times the
     * scaled density.
     */
    int leftMargin;
    int rightMargin;
    int bottomMargin;

    long timePointerOnScreen;
    /**
     * X position of the last press. Release compares against it to detect a sideways swipe.
     */
    int  lastDragX;

    // Canvas Menu
    int numberWidth;
    /**
     * Menu labels in a fixed order: Home, new graph of the same type, New Other Graph, the type's
     * details entry, Exit. Row positions from every menu path index into it.
     */
    Vector canvasMenu;
    /**
     * Toggled by pointerReleased. While true, onDraw paints the menu over the graph and the next
     * release is taken as a menu choice.
     */
    boolean showCanvasMenu= false;
    boolean showingPopupMenu= false;
    boolean calculateCanvasMenuPosition= true;
    /**
     * Menu geometry is computed when the menu is drawn and reused by pointerReleased for hit
     * testing, so a tap is tested against the last drawn position.
     */
    int menuHeight;
    int menuWidth;
    int lineHeight;
    int menuHeightPos;
    int menuWidthPos;
    /**
     * Recreated by every setPositions. Draw methods change its colour freely, so each one sets a
     * colour before drawing.
     */
    Paint paint;
    /**
     * Menu rows that fit on screen: height divided by lineHeight, minus two. For example, 1000 /
     * 56 = 17, giving 15 rows.
     */
    int numItemsPage;
    /**
     * First visible menu row. setupCanvasMenu resets it to 0.
     */
    int startMenuPos;
    int currentMenuPos;
    int numMenuItems;
    int fontHeight;
    /**
     * Text size in scaled pixels, turned into fontHeight in the constructor.
     */
    int fontSize;
    /**
     * Largest and smallest balance, copied from the graph form. They drive setScales and the Min
     * and Max lines of the balance dialogs.
     */
    int maxSize;
    int minSize;
    int finishingBalance;
    /**
     * One letter per bar, joining each bar to its legend row. Ten letters match the ten-bar cap
     * and the ten colours.
     */
    String letters;
    /**
     * X position where the legend rows start. It is pushed right of any bar tall enough to reach
     * the legend.
     */
    int textStart;
    Date fromDate;
    Date toDate;
    Date minDate;
    Date maxDate;
    boolean isExpenses;

    /**
     * Balance carried into fromDate. Only drawAccountLineGraph computes it, so the Account
     * Balances dialog shows the value from the last draw.
     */
    int openingBalance;

    /* ------------ Constructors and Init Methods ------------- */
    public GraphView(Context context)
    {
        // The context must be the parent activity, because it is cast directly.
        super(context);
        parent= (JabpLite) context;
        parent.lastUsedScreen= 43;
        fontSize= 14;
        // Converts 14 sp to pixels. At a scaled density of 2.0 this gives 28 px.
        fontHeight= (int) (fontSize * getResources().getDisplayMetrics().scaledDensity);
        // At construction the view is not laid out yet, so width and height come out 0 here.
        // onDraw recomputes them before any use.
        setPositions();
        // graphType still holds its default of 0 here, so this builds the category menu.
        // setVariables rebuilds it once the real type has been copied.
        setupCanvasMenu();
        setVariables();
    }

    /**
     * Copies the prepared graph data from parent.gf, so that form must have finished preparing
     * before this view is built. Later changes to the form's fields are not seen.
     */
    void setVariables()
    {
        a = parent.gf.a;
        numberOfItems = parent.gf.numberOfItems;
        v = parent.gf.v;
        total = parent.gf.total;
        graphType = parent.gf.graphType;
        vdate = parent.gf.vdate;
        vamount = parent.gf.vamount;
        fromDate = parent.gf.fromDate;
        toDate = parent.gf.toDate;
        maxDate = parent.gf.maxDate;
        minDate = parent.gf.minDate;
        maxSize = parent.gf.maxSize;
        minSize = parent.gf.minSize;
        finishingBalance = parent.gf.finishingBalance;
        isExpenses = parent.gf.isExpenses;
        // Rebuilds the menu for the graphType just copied.
        setupCanvasMenu();
    }


    /* ------------ Graphics Methods ------------- */
    Vector vdate;
    Vector vamount;
    Account a;

    /**
     * Opens the account's transaction store, walks its transactions oldest first, and draws one
     * step per day that has entries in the date range. The step runs horizontally at the old
     * balance, then jumps vertically to the new one. It also sets openingBalance for the balance
     * dialog and closes the store when done.
     */
    void drawAccountLineGraph(Canvas g)
    {

        // Any store still held by the parent's transaction view is closed and dropped before a new
        // store is opened.
        if  (parent.tv != null)
        {
            parent.tv.ts.closeTransactionStore();
            parent.tv = null;
        }

        TransactionStore ts=  new TransactionStore(parent, this.a, true);
        // Counts the store's entries. This local hides the field of the same name. The store is
        // read at both ends, so it must hold at least one transaction.
        int numberOfItems= ts.ht.size();
        int counter=  0;

        int startPosition;
        int endPosition;

        int i= numberOfItems - 1;
        int pos;
        // With normalSortOrder the oldest transaction sits at the last index, so the oldest and
        // newest indices swap with the sort order.
        if  (ts.normalSortOrder)
        {
            startPosition= i;
            endPosition= 0;
        }
        else
        {
            startPosition= 0;
            endPosition= i;
        }

        // The left edge is the later of the first transaction and fromDate.
        Date startDate=  new Date(ts.getTransactionFromIndex(startPosition).longDate);
        if  (fromDate.after(startDate))
            startDate= fromDate;

        // The right edge is the earlier of the last transaction and toDate.
        Date endDate=  new Date(ts.getTransactionFromIndex(endPosition).longDate);
        if  (toDate.before(endDate))
            endDate= toDate;

        // numberOfDays is the divisor for every x position here and in setScales, so the cut range
        // must cover at least one day, as GraphForm.getAccountGraph checks before showing it.
        numberOfDays=  calculateDayDifference(startDate, endDate);
        // Draws the axes for the clipped range and sets the margins and scale used by every point
        // below. It must run before calculateHeight.
        setScales(g, startDate, endDate);

        if  (graphType == -1)
            return;

        int pendingAmount=  0;
        int lx=  leftMargin;
        int ly=  0;

        this.paint.setColor(Utilities.androidStringToColor("0,0,255"));
        // The line starts at the account's opening balance on the left edge.
        ly=  calculateHeight(a.open);
        count= 0;
        int y=  0;
        // Starting lastDate at the left edge lets the first day change add that day's offset from
        // the edge to count.
        long lastDate=  startDate.getTime();
        y=  a.open;
        this.openingBalance=  a.open;

        for  (i = 0; i < numberOfItems; ++i)
        {
            // Maps the loop index to oldest-first order for either sort order, matching
            // startPosition.
            pos=  (!ts.normalSortOrder ? i : ((numberOfItems - 1) - i));

            Transaction t=  ts.getTransactionFromIndex(pos);
            // Transactions before fromDate are not drawn. They are summed into pendingAmount, so the
            // first step on the graph starts from the balance carried into the range.
            if  (Utilities.longToDays(t.longDate) < Utilities.longToDays(fromDate.getTime()))
            {
                pendingAmount +=  t.amount;
                openingBalance +=  t.amount;
            }
            else  if  (Utilities.longToDays(t.longDate) <= Utilities.longToDays(toDate.getTime()))
            {
                // Amounts on the same day are summed into pendingAmount. A step is drawn only when the
                // day changes: a horizontal run at the old level, then a vertical jump to the new
                // balance.
                if  (Utilities.longToDays(t.longDate) != Utilities.longToDays(lastDate))
                {
                    // Example: opening 1000, then +100 and +50 on the first day and -30 two days
                    // later. The first two are summed into pendingAmount as 150. At the day change
                    // y becomes 1150, a vertical jump is drawn at leftMargin from 1000 to 1150,
                    // and count becomes 2. The last step is drawn after the loop.
                    y +=  pendingAmount;
                    // Integer x position. With leftMargin 70, availableWidth 695, rightMargin 10,
                    // 30 days and count 15, it is 70 + 15 * 615 / 30 = 377. Multiplying before
                    // dividing keeps the precision.
                    int nx=  leftMargin + (count * (availableWidth - leftMargin - rightMargin) / numberOfDays);
                    int iy=  calculateHeight(y);
                    g.drawLine(lx, ly, nx, ly, this.paint); // hor. top
                        g.drawLine(nx, ly, nx, iy, this.paint); // vert.
                        lx= nx;
                    ly= iy;

                    // The new day's first amount starts the next pending sum.
                    pendingAmount= t.amount;
                    // lastDate starts at the left edge's day, so the first day in range is
                    // drawn as many days right of leftMargin as it falls after that edge.
                    counter=  calculateDayDifference(lastDate, t.longDate);
                    count +=  counter;
                    lastDate=  t.longDate;
                }
                else
                    pendingAmount +=  t.amount;
            }
        }

        //  last segment
        ts.closeTransactionStore();
        // After the loop, the amounts for the last day are still held in pendingAmount. They are added
        // here to draw the final step.
        int nx=  leftMargin + (count * (availableWidth - leftMargin - rightMargin) / numberOfDays);
        int iy=  calculateHeight(y + pendingAmount);
        g.drawLine(lx, ly, nx, ly, this.paint); // hor. bottom
            g.drawLine(nx, ly, nx, iy, this.paint); // vert.
            // Extends the final balance horizontally toward the right edge.
            g.drawLine(nx, iy, leftMargin + availableWidth - bottomMargin, iy, this.paint);
        // Writes the account name right-aligned at the top, with its baseline one font height
        // down.
        g.drawText(a.name, availableWidth - (int) this.paint.measureText(a.name), fontHeight, this.paint);
    }

    /**
     * Draws projected balances from today to toDate as steps. It starts at the account's current
     * balance and sums the dated amounts in vdate and vamount by day, the same way the account
     * graph does.
     */
    void drawFutureLineGraph(Canvas g)
    {
        Date current_date=  new Date();
        // Overwrites the fromDate field with now, so the scale, the ticks and any later use of
        // fromDate start today.
        this.fromDate= current_date;

        // Days from today to toDate. This is the divisor for every x position, so toDate must fall
        // on a later day.
        numberOfDays=  calculateDayDifference(fromDate, toDate);
        setScales(g, fromDate, toDate);

        if  (graphType == -1)
            return;

        int pendingAmount=  0;
        int amount=  0;
        int lx=  leftMargin;
        int ly=  0;
        this.paint.setColor(Utilities.androidStringToColor("0,0,255"));
        // The line starts at today's balance.
        ly=  calculateHeight(a.today);
        count= 0;
        // As in the account graph, the start date is the left edge's day, so the first dated
        // amount is drawn as many days right of leftMargin as it falls after today.
        Date lastDate=  fromDate;
        int y=  a.today;

        for  (int i = 0; i < this.vdate.size(); ++i)
        {
            Date date= (Date) vdate.elementAt(i);
            amount=  ((Integer) vamount.elementAt(i)).intValue();
            if  (Utilities.longToDays(date.getTime()) != Utilities.longToDays(lastDate.getTime()))
            {
                y +=  pendingAmount;
                int nx=  leftMargin + (count * (availableWidth - leftMargin - rightMargin) / numberOfDays);
                int iy=  calculateHeight(y);
                g.drawLine(lx, ly, nx, ly, this.paint); // hor.
                    g.drawLine(nx, ly, nx, iy, this.paint); // vert.
                    lx= nx;
                ly= iy;

                // Whole days between the previous entry date and this one, added to count to place
                // the next step.
                int counter=  calculateDayDifference(lastDate, date);
                count +=  counter;
                lastDate=  date;
                pendingAmount= amount;
            }
            else
                pendingAmount +=  amount;
        }
        //  last segment
        int nx=  leftMargin + (count * (availableWidth - leftMargin - rightMargin) / numberOfDays);
        int iy=  calculateHeight(y + pendingAmount);
        g.drawLine(lx, ly, nx, ly, this.paint); // hor.
            g.drawLine(nx, ly, nx, iy, this.paint); // vert.
        g.drawText(a.name, availableWidth - (int) this.paint.measureText(a.name), fontHeight, this.paint);
    }


    /**
     * Draws up to ten coloured bars for the first categories in v, each labelled with its rounded
     * percent of total and a letter. It then draws a legend of letter, name and amount, and a
     * percent scale down the left side.
     */
    void drawCategoryBlockGraph(Canvas g)
    {
        // Offsets are whole multiples of the truncated density, so 2.625 acts as 2 here.
        float scaledDensity= getResources().getDisplayMetrics().scaledDensity;
        int i= 0;
        int rectHeight= 0;
        this.textStart= 0;
        this.letters= "ABCDEFGHIJ";
        int color= Utilities.androidStringToColor("0,0,0");
        String label=  new String("");
        this.paint.setColor(Utilities.androidStringToColor("0,0,255"));
        // Capped at ten to match the ten letters and the ten switch colours.
        int numberOfBars=  Math.min(10, this.numberOfItems);

        this.availableHeight= height - ((int) scaledDensity * 25);

        this.availableWidth= this.width - ((int) scaledDensity * 20);
        // find maximum percent and calculate maximum percent to be drawn vertically

        int maxPercent=  ((int) (((Category) this.v.elementAt(0)).current * 100.0 / this.total) / 20) + 1;
        maxPercent *=  20;
        maxPercent=  Math.min(maxPercent, 100);
        double amount;
        // Pixels per amount unit, chosen so that maxPercent of the total fills availableHeight.
        // With a height of 500, a total of 10000 and 60 percent, the factor is 500 / 6000, so a
        // bar of 4300 is 358 px tall.
        double factor=  this.availableHeight / ((this.total / 100.0) * maxPercent);
        // Equal slots across the width. Each bar leaves 5 times the density as a gap and the whole
        // row is shifted right by 20 times the density for the scale labels.
        int barWidth=  this.availableWidth / numberOfBars;

        for  (i = 0; i < numberOfBars; ++i)
        {
            amount= ((Category) this.v.elementAt(i)).current;
            rectHeight= (int) (factor * amount);

            // A fixed colour for each of the ten bar positions.
            switch  (i)
            {
                case 0 :
                    color= Utilities.androidStringToColor("255,0,0");
                    break;
                case 1 :
                    color= Utilities.androidStringToColor("0,255,0");
                    break;
                case 2 :
                    color= Utilities.androidStringToColor("0,0,255");
                    break;
                case 3 :
                    color= Utilities.androidStringToColor("0,255,255");
                    break;
                case 4 :
                    color= Utilities.androidStringToColor("255,0,255");
                    break;
                case 5 :
                    color= Utilities.androidStringToColor("128,0,0");
                    break;
                case 6 :
                    color= Utilities.androidStringToColor("128,0,128");
                    break;
                case 7 :
                    color= Utilities.androidStringToColor("0,128,0");
                    break;
                case 8 :
                    color= Utilities.androidStringToColor("0,0,128");
                    break;
                case 9 :
                    color= Utilities.androidStringToColor("0,128,128");
                    break;
            }
            this.paint.setColor(color);

            g.drawRect(i * barWidth+(int)scaledDensity*20, this.availableHeight - rectHeight + (int)scaledDensity*5, i * barWidth + barWidth - (int)scaledDensity*5 + (int)scaledDensity*20, this.availableHeight + 5 + (int)scaledDensity, this.paint);

            // Rounds half up. For example, 4350 of 10000 gives 43.5 + 0.5, which becomes 44.
            label= String.valueOf((int) (100.0 * amount / total + 0.5));
            g.drawText(label, i * barWidth + ((barWidth - (int)scaledDensity*5)/2) - (int)scaledDensity*5+(int)scaledDensity*20, this.availableHeight - rectHeight - (int)scaledDensity*2, this.paint);
            // The bar's letter goes near the bottom of the view, below the bar.
            g.drawText(this.letters.substring(i, i + 1), i * barWidth + ((barWidth - (int)scaledDensity*5)/2) - (int)scaledDensity*3+(int)scaledDensity*20, this.height - (int)scaledDensity*5, this.paint);

            // A bar that reaches the legend rows (fontHeight times numberOfBars from the top, plus
            // a margin) pushes the legend right of that bar. Later tall bars push it further, so
            // the rightmost one wins.
            if  (rectHeight > this.availableHeight - this.fontHeight * numberOfBars - (int)scaledDensity*25)
                this.textStart= (int)scaledDensity*30 + i * barWidth + barWidth;
        }

        this.paint.setColor(Utilities.androidStringToColor("0,0,255"));
        int max=  0;

        // Measures the widest legend row so the legend can be right-aligned.
        for  (i = 0; i < numberOfBars; ++i)
        {
            label=  this.letters.substring(i, i + 1) + ". " + ((Category) this.v.elementAt(i)).name;
            label +=  "  " + Utilities.numberToString(((Category) this.v.elementAt(i)).current, false, parent.isEuropeanNumberFormat, parent.isGroupingUsed);
            max=  Math.max(max, (int) this.paint.measureText(label));
        }
        // Right-aligns the legend when it fits right of every tall bar. Otherwise it starts just
        // past the rightmost tall bar.
        if  (this.availableWidth - max > this.textStart)
            this.textStart=  this.availableWidth - max;
        for  (i = 0; i < numberOfBars; ++i)
        {
            label=  this.letters.substring(i, i + 1) + ". " + ((Category) this.v.elementAt(i)).name;
            label +=  "  " + Utilities.numberToString(Math.abs(((Category) this.v.elementAt(i)).current), false, parent.isEuropeanNumberFormat, parent.isGroupingUsed);
            // Legend rows are spaced one font height apart from the top.
            g.drawText(label, this.textStart, this.fontHeight * (i + 1), this.paint);
        }

        // draw percentage scale

        g.drawText(String.valueOf(maxPercent), 0, (int)scaledDensity*20, this.paint);
        g.drawText(String.valueOf(maxPercent * 3 / 4), 0, (int)scaledDensity*20 + ((this.availableHeight - (int)scaledDensity*20) * 1 / 4), this.paint);
        g.drawText(String.valueOf(maxPercent * 2 / 4), 0, (int)scaledDensity*20 + ((this.availableHeight - (int)scaledDensity*20) * 2 / 4), this.paint);
        g.drawText(String.valueOf(maxPercent * 1 / 4), 0, (int)scaledDensity*20 + ((this.availableHeight - (int)scaledDensity*20) * 3 / 4), this.paint);
        g.drawText("%", 0, (int)scaledDensity*20 + (this.availableHeight - (int)scaledDensity*20), this.paint);

    }

    /**
     * Maps an amount linearly to a y pixel. minScale lands at availableHeight - bottomMargin/2 and
     * maxScale at bottomMargin/2. For example, with availableHeight 600, bottomMargin 80, a scale
     * of 0 to 2000 and an amount of 500, the result is 560 - 520 * 500 / 2000 = 430. setScales
     * must run first.
     */
    int calculateHeight(int current)
    {
        int min=  this.minScale;

        return (int) (this.availableHeight - (this.bottomMargin/2) - ((double)(this.availableHeight - this.bottomMargin) * (current - min) / (this.maxScale - min)));
    }

    /**
     * Sets the margins and plotting extents, picks a rounded money scale covering minSize to
     * maxSize, and draws the five money labels and the date ticks and labels from fromDate to
     * toDate. Once the ticks pass toDate it draws the grid, the zero line and the axes. It reads
     * numberOfDays, so the caller sets that first.
     */
    void setScales(Canvas g, Date fromDate, Date toDate)
    {
        float scaledDensity= getResources().getDisplayMetrics().scaledDensity;
        this.bottomMargin= (int) (40f * scaledDensity);
        this.leftMargin= (int) (35f * scaledDensity);
        this.rightMargin= (int) (5f * scaledDensity);
        this.availableHeight= this.height - this.bottomMargin;

        // Graphs longer than a year reserve an extra text row for the year labels drawn in the
        // monthly branch.
        if  (this.numberOfDays > 365)
            this.availableHeight= this.availableHeight - this.fontHeight - (int)scaledDensity*3;

        this.availableWidth= this.width - 25;
        this.maxScale= 0;
        this.minScale= 0;
        // Rounds the range up to the next multiple of a step sized to its decade. The checks run
        // in order, so for the largest ranges a later match replaces an earlier one. For example,
        // a range of 230000 falls in the 100000 to 1000000 bracket and gives (230000 / 200000 + 1)
        // * 200000 = 400000.
        int scale_difference=  this.maxSize - this.minSize;
        if  (scale_difference <= 100)
            this.maxScale=  ((scale_difference / 20) + 1) * 20;
        if  (scale_difference > 100  &&  scale_difference <= 1000)
            this.maxScale=  ((scale_difference / 200) + 1) * 200;
        if  (scale_difference > 1000  &&  scale_difference <= 10000)
            this.maxScale=  ((scale_difference / 2000) + 1) * 2000;
        if  (scale_difference > 10000  &&  scale_difference <= 100000)
            this.maxScale=  ((scale_difference / 20000) + 1) * 20000;
        if  (scale_difference > 100000  &&  scale_difference <= 1000000)
            this.maxScale=  ((scale_difference / 200000) + 1) * 200000;
        if  (scale_difference > 1000000)
            this.maxScale=  ((scale_difference / 2000000) + 1) * 2000000;
        if  (scale_difference > 10000000  &&  scale_difference <= 100000000)
            this.maxScale=  ((scale_difference / 20000000) + 1) * 20000000;
        if  (scale_difference > 100000000)
            this.maxScale=  ((scale_difference / 200000000) + 1) * 200000000;

        // One quarter of the span is the step between axis labels.
        int difference=  this.maxScale / 4;
        // The two loops slide maxScale by quarters to the first step at or above maxSize. For
        // example, with maxSize 1050 and a minSize of 1000, the range 50 gives 60 and a step of
        // 15. maxScale climbs to 1065, so minScale is 1005.
        while  (this.maxScale > this.maxSize)
          this.maxScale -=  difference;
        while  (this.maxScale < this.maxSize)
          this.maxScale +=  difference;
        this.minScale=  this.maxScale - (4 * difference);
        // When the bottom label sits above the smallest value, two steps are added at each end and
        // the step is doubled. In the example above this gives 975 to 1095 with a step of 30.
        if  (this.minScale > this.minSize)
        {
            this.minScale -=  difference * 2;
            this.maxScale +=  difference * 2;
            difference=  (this.maxScale - this.minScale) / 4;
        }
        String label=  new String("");
        // Labels show the value divided by 100. A value ending in five zeros is shown in thousands
        // with K instead, so 400000 becomes 4K and 1095 becomes 10.
        if  (String.valueOf(this.maxScale).endsWith("00000"))
          label=  String.valueOf(this.maxScale / 100000) + "K";
        else
          label=  String.valueOf(this.maxScale / 100);
        // The five labels sit at quarter intervals from bottomMargin/2 down to availableHeight -
        // bottomMargin/2, matching where calculateHeight puts maxScale and minScale.
        g.drawText(label, 0, this.bottomMargin / 2, this.paint);
        if  (String.valueOf(this.maxScale - difference).endsWith("00000"))
          label=  String.valueOf((this.maxScale - difference) / 100000) + "K";
        else
          label=  String.valueOf((this.maxScale - difference) / 100);
        g.drawText(label, 0, (this.availableHeight - this.bottomMargin) * 1 / 4 + this.bottomMargin / 2, this.paint);
        if  (String.valueOf(this.maxScale - (difference * 2)).endsWith("00000"))
          label=  String.valueOf((this.maxScale - (difference * 2)) / 100000) + "K";
        else
          label=  String.valueOf((this.maxScale - (difference * 2)) / 100);
        g.drawText(label, 0, (this.availableHeight - this.bottomMargin) * 2 / 4 + this.bottomMargin / 2, this.paint);
        if  (String.valueOf(this.maxScale - (difference * 3)).endsWith("00000"))
          label=  String.valueOf((this.maxScale - (difference * 3)) / 100000) + "K";
        else
          label=  String.valueOf((this.maxScale - (difference * 3)) / 100);
        g.drawText(label, 0, (this.availableHeight - this.bottomMargin) * 3 / 4 + this.bottomMargin / 2, this.paint);
        if  (String.valueOf(this.maxScale - (difference * 4)).endsWith("00000"))
          label=  String.valueOf((this.maxScale - (difference * 4)) / 100000) + "K";
        else
          label=  String.valueOf((this.maxScale - (difference * 4)) / 100);
        g.drawText(label, 0, (this.availableHeight - this.bottomMargin) * 4 / 4 + this.bottomMargin / 2, this.paint);

        // Pixels per day. More than 5 gives weekly ticks; otherwise ticks fall on the first of
        // each month. For example, 615 / 30 = 20 gives weekly ticks, and 615 / 400 = 1 gives
        // monthly ones.
        int dayWidth=  (this.availableWidth - this.leftMargin - this.rightMargin) / (this.numberOfDays);
        Calendar cal= Calendar.getInstance();
        cal.setTime(fromDate);
        Date tickDate=  fromDate;
        SimpleDateFormat smdf_month= new SimpleDateFormat("MMM");
        SimpleDateFormat smdf_day= new SimpleDateFormat("dd");
        SimpleDateFormat smdf_year= new SimpleDateFormat("yyyy");
        String previous_month=  "";
        String day= "";
        int nx=  -1;
        int x_old=  -1;
        boolean loop=  true;

        while  (loop)
        {
            // Same x formula as the graph lines, so ticks line up with the steps.
            nx=  this.leftMargin + (this.calculateDayDifference(fromDate, tickDate) * (this.availableWidth - this.leftMargin - this.rightMargin) / this.numberOfDays);
            if  (nx <= this.availableWidth - this.rightMargin)
                g.drawLine(nx, this.availableHeight - (this.bottomMargin / 2), nx, this.availableHeight - (this.bottomMargin / 2) + (int)scaledDensity*6, this.paint);
            // Labels and minor ticks are added only when this tick is more than 20 times the
            // density past the last labelled one, which keeps labels from overlapping.
            if  (nx - x_old > (int)scaledDensity*20)
            {
                // lines
                if  (x_old > -1  &&  nx - x_old > (int)scaledDensity*30)
                {
                    if  (dayWidth > 5)
                    {
                        int x_temp=  nx - (((nx - x_old) * 6) / 7);
                        if  (x_temp <= this.availableWidth - 5) g.drawLine(x_temp, this.availableHeight - (this.bottomMargin / 2), x_temp, this.availableHeight - (this.bottomMargin / 2) + (int)scaledDensity*3, this.paint);
                        x_temp=  nx - (((nx - x_old) * 5) / 7);
                        if  (x_temp <= this.availableWidth - 5) g.drawLine(x_temp, this.availableHeight - (this.bottomMargin / 2), x_temp, this.availableHeight - (this.bottomMargin / 2) + (int)scaledDensity*3, this.paint);
                        x_temp=  nx - (((nx - x_old) * 4) / 7);
                        if  (x_temp <= this.availableWidth - 5) g.drawLine(x_temp, this.availableHeight - (this.bottomMargin / 2), x_temp, this.availableHeight - (this.bottomMargin / 2) + (int)scaledDensity*3, this.paint);
                        x_temp=  nx - (((nx - x_old) * 3) / 7);
                        if  (x_temp <= this.availableWidth - 5) g.drawLine(x_temp, this.availableHeight - (this.bottomMargin / 2), x_temp, this.availableHeight - (this.bottomMargin / 2) + (int)scaledDensity*3, this.paint);
                        x_temp=  nx - (((nx - x_old) * 2) / 7);
                        if  (x_temp <= this.availableWidth - 5) g.drawLine(x_temp, this.availableHeight - (this.bottomMargin / 2), x_temp, this.availableHeight - (this.bottomMargin / 2) + (int)scaledDensity*3, this.paint);
                        x_temp=  nx - (((nx - x_old) * 1) / 7);
                        if  (x_temp <= this.availableWidth - 5) g.drawLine(x_temp, this.availableHeight - (this.bottomMargin / 2), x_temp, this.availableHeight - (this.bottomMargin / 2) + (int)scaledDensity*3, this.paint);
                    }
                    else
                    {
                        int x_temp=  nx - (((nx - x_old) * 3) / 4);
                        if  (x_temp <= this.availableWidth - 5) g.drawLine(x_temp, this.availableHeight - (this.bottomMargin / 2), x_temp, this.availableHeight - (this.bottomMargin / 2) + (int)scaledDensity*3, this.paint);
                        x_temp=  nx - (((nx - x_old) * 2) / 4);
                        if  (x_temp <= this.availableWidth - 5) g.drawLine(x_temp, this.availableHeight - (this.bottomMargin / 2), x_temp, this.availableHeight - (this.bottomMargin / 2) + (int)scaledDensity*3, this.paint);
                        x_temp=  nx - (((nx - x_old) * 1) / 4);
                        if  (x_temp <= this.availableWidth - 5) g.drawLine(x_temp, this.availableHeight - (this.bottomMargin / 2), x_temp, this.availableHeight - (this.bottomMargin / 2) + (int)scaledDensity*3, this.paint);
                    }
                }
                // Month abbreviation and day of month for the tick date, in the default locale.
                label= smdf_month.format(tickDate);
                day= smdf_day.format(tickDate);

                // Wide days show the day number under the tick, with the month name on the row
                // below only when the month changes.
                if  (dayWidth > (int)scaledDensity*5)
                {
                    if  (label.length() > 1)
                    {
                        if  (nx - (int)scaledDensity*6 <= this.availableWidth - this.rightMargin)
                            g.drawText(day, nx - (int)scaledDensity*6, this.availableHeight, this.paint);
                    }
                    else
                    {
                        if  (nx - (int)scaledDensity*3 <= this.availableWidth - this.rightMargin)
                            g.drawText(day, nx - (int)scaledDensity*3, this.availableHeight, this.paint);
                    }
                    if  (!label.equals(previous_month))
                    {
                        if  (nx - (int)scaledDensity*10 <= this.availableWidth - this.rightMargin)
                            g.drawText(label, nx - (int)scaledDensity*10, this.availableHeight + this.fontHeight, this.paint);
                    }
                }
                else
                {
                    // Narrow days write the month vertically, one letter per row, which takes the
                    // first three characters of the month text.
                    if  (nx - (int)scaledDensity*3 <= this.availableWidth - this.rightMargin)
                        g.drawText(label.substring(0, 1), nx - (int)scaledDensity*3, this.availableHeight, this.paint);
                    if  (nx - (int)scaledDensity*3 <= this.availableWidth - this.rightMargin)
                        g.drawText(label.substring(1, 2), nx - (int)scaledDensity*3, this.availableHeight + this.fontHeight, this.paint);
                    if  (nx - (int)scaledDensity*3 <= this.availableWidth - this.rightMargin)
                        g.drawText(label.substring(2, 3), nx - (int)scaledDensity*3, this.availableHeight + (this.fontHeight * 2), this.paint);
                }
                previous_month=  label;
                x_old=  nx;
            }
            // The loop ends on the first tick past toDate. The grid is drawn then: yellow quarter
            // lines, a red zero line when the scale spans zero, and black axes drawn last.
            if  (tickDate.after(toDate))
            {
                this.paint.setColor(Utilities.androidStringToColor("255,255,0"));
                g.drawLine(this.leftMargin, this.bottomMargin / 2, this.availableWidth - this.rightMargin, this.bottomMargin / 2, this.paint);
                g.drawLine(this.leftMargin, this.bottomMargin / 2 + ((this.availableHeight - (this.bottomMargin)) * 1 / 4), this.availableWidth - this.rightMargin, this.bottomMargin / 2 + ((this.availableHeight - (this.bottomMargin)) * 1 / 4), this.paint);
                g.drawLine(this.leftMargin, this.bottomMargin / 2 + ((this.availableHeight - (this.bottomMargin)) * 2 / 4), this.availableWidth - this.rightMargin, this.bottomMargin / 2 + ((this.availableHeight - (this.bottomMargin)) * 2 / 4), this.paint);
                g.drawLine(this.leftMargin, this.bottomMargin / 2 + ((this.availableHeight - (this.bottomMargin)) * 3 / 4), this.availableWidth - this.rightMargin, this.bottomMargin / 2 + ((this.availableHeight - (this.bottomMargin)) * 3 / 4), this.paint);
                if  (this.minScale < 0  &&  this.maxScale > 0)
                {
                    this.paint.setColor(Utilities.androidStringToColor("255,0,0"));
                    // Same mapping as calculateHeight applied to zero.
                    int negativeY= (int) (this.availableHeight - this.bottomMargin / 2 - ((double) (this.availableHeight - this.bottomMargin) * (0 - this.minScale) / (this.maxScale - this.minScale)));
                    g.drawLine(this.leftMargin, negativeY, this.availableWidth - this.rightMargin, negativeY, this.paint);

                }
                this.paint.setColor(Utilities.androidStringToColor("0,0,0"));
                g.drawLine(this.leftMargin, this.bottomMargin / 2, this.leftMargin, this.availableHeight - this.bottomMargin / 2, this.paint);
                g.drawLine(this.leftMargin, this.availableHeight - this.bottomMargin / 2, this.availableWidth - this.rightMargin, this.availableHeight - this.bottomMargin / 2, this.paint);
                loop= false;
            }
            else
            {
                cal.setTime(tickDate);
                // The next tick is a week on in weekly mode, or the first of the next month in
                // monthly mode. The first tick is always fromDate itself.
                if  (dayWidth > 5)
                    cal.add(Calendar.DAY_OF_MONTH, 7);
                else
                {
                    // On January ticks of graphs longer than a year, the year is written in the
                    // reserved row. It is cut to two digits when a year's width is under 35 times
                    // the density.
                    if  (cal.get(Calendar.MONTH) == Calendar.JANUARY  &&  this.numberOfDays > 365)
                    {
                        label= smdf_year.format(tickDate);
                        if  (((this.availableWidth - this.leftMargin - this.rightMargin) * 365 / this.numberOfDays) < (int)scaledDensity*35)
                                  label=  label.substring(2);
                        g.drawText(label, nx - (int)scaledDensity*3, this.availableHeight + (this.fontHeight * 3) + (int)scaledDensity*5, this.paint);
                    }
                    cal.set(Calendar.DATE, 1);
                    cal.add(Calendar.MONTH, 1);
                }
                tickDate=  cal.getTime();
            }
        }
    }

    /**
     * Whole-day difference between two dates. It returns 0 when from falls on day zero.
     */
    int calculateDayDifference(Date from, Date to)
    {
        // Converts each date to a whole-day number, so the time of day is ignored. Days 19000 to
        // 19030 give 30, and an earlier to gives a negative count.
        long temp_from=  Utilities.longToDays(from.getTime());
        if  (temp_from == 0)
                  return 0;
        long temp_to=  Utilities.longToDays(to.getTime());
        int difference=  (int) (temp_to - temp_from);

        return difference;

    }

    /**
     * Same as the Date version but takes millisecond values, as stored in transaction dates.
     */
    int calculateDayDifference(long from, long to)
    {
        long temp_from=  Utilities.longToDays(from);
        if  (temp_from == 0)
            return 0;
        long temp_to=  Utilities.longToDays(to);
        int result=  (int) (temp_to - temp_from);
        return result;

    }

    /**
     * Sets the position variables so the screen can be redrawn.
     */
    void setPositions()
    {
        // Both are 0 before the view has been laid out.
        width = getWidth();
        height = getHeight();

        // When unset, the parent's line spacing becomes one fifth of its font height. It is stored
        // on the parent, so other screens share it.
        if  (parent.lineSpacing == 0)
            parent.lineSpacing = parent.fontHeight / 5;
        // For example, a font height of 40 and spacing of 8 give 56.
        lineHeight=  parent.fontHeight+(parent.lineSpacing*2);
        numItemsPage =  (height / lineHeight) - 2;

        // A fresh Paint each time discards colour changes left by the previous draw.
        this.paint= new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paint.setColor(parent.colorFont);
        this.paint.setTextSize(fontHeight);
    }

    /**
     * Draws the selected graph and, if shown, the canvas menu.
     */
    @Override
    public void onDraw(Canvas g)
    {
        // Sizes and paint are refreshed first, because the draw methods read width, height and
        // paint.
        setPositions();
        if  (graphType == 0) drawCategoryBlockGraph(g);
        if  (graphType == 1) drawFutureLineGraph(g);
        if  (graphType == 2) drawAccountLineGraph(g);

        // The menu is painted after the graph so it sits on top. Rebuilding it each frame resets
        // startMenuPos and currentMenuPos to 0.
        if  (parent.useCanvasMenu && showCanvasMenu)
        {
            setupCanvasMenu();
            displayCanvasMenu(g);
        }

    }


    /* ------------Canvas Menu  ------------- */

    void setupCanvasMenu()
    {
        startMenuPos= 0;
        currentMenuPos= 0;

        if  (this.graphType == 0)
        {
            canvasMenu= new Vector(5);
            canvasMenu.addElement("Home");
            canvasMenu.addElement("New Category Graph");
            canvasMenu.addElement("New Other Graph");
            canvasMenu.addElement("Details");
            canvasMenu.addElement("Exit");
            menuWidth= (int) parent.av.paint.measureText("New Category Graph") + 10;
        }
        if  (this.graphType == 1)
        {
            canvasMenu= new Vector(5);
            canvasMenu.addElement("Home");
            canvasMenu.addElement("New Future Balance Graph");
            canvasMenu.addElement("New Other Graph");
            canvasMenu.addElement("Future Balances");
            canvasMenu.addElement("Exit");
            menuWidth= (int) parent.av.paint.measureText("New Future Balance Graph") + 10;
        }
        if  (this.graphType == 2)
        {
            canvasMenu= new Vector(5);
            canvasMenu.addElement("Home");
            canvasMenu.addElement("New Account Graph");
            canvasMenu.addElement("New Other Graph");
            canvasMenu.addElement("Account Balances");
            canvasMenu.addElement("Exit");
            menuWidth= (int) parent.av.paint.measureText("New Account Graph") + 10;
        }
    }

    /**
     * Centres a filled box horizontally, clamped to the left edge. It is centred vertically in the
     * height less two rows, no higher than one row from the top. Rows are then drawn from
     * startMenuPos, as many as fit on a page.
     */
    void displayCanvasMenu(Canvas g)
    {
        numMenuItems= canvasMenu.size();

        menuWidthPos = (width - menuWidth)/2;
        if (menuWidthPos < 0)
            menuWidthPos = 0;
        // For example, with a height of 1000, lineHeight 56 and 5 items: (1000 - 112 - 280) / 2 =
        // 304.
        menuHeightPos =  (height - (lineHeight  * 2) - (numMenuItems * lineHeight))/2;
        if (menuHeightPos  <lineHeight)
            menuHeightPos  = lineHeight ;
        menuHeight = Math.min(height  - (lineHeight  * 2), numMenuItems * lineHeight);
        paint.setColor(parent.colorMessage);
        g.drawRect(menuWidthPos, menuHeightPos, menuWidth + menuWidthPos, menuHeight + menuHeightPos, paint);
        paint.setColor(parent.colorFont);
        // Rows use the parent's font height. The view's own size is restored afterwards for the
        // graph labels.
        paint.setTextSize(parent.fontHeight);

        for (int i=  0; i < numItemsPage; ++i)
        {
            if (startMenuPos+i <=  numMenuItems -1)
                g.drawText((String) canvasMenu.elementAt(startMenuPos+i),    menuWidthPos + 3,  (i+1)*lineHeight + menuHeightPos  - parent.lineSpacing - (int)    paint.descent()+parent.fontAdjustment,  paint);
        }

        paint.setTextSize(fontHeight);

    }

    /**
     * Turns a row position into a label and acts on it. A position past the last entry throws from
     * Vector.elementAt.
     */
    void processMenuCommand(int numberPressed)
    {
        numberPressed= numberPressed+startMenuPos;
        String tempMenu= (String) canvasMenu.elementAt(numberPressed);
        commandAction(tempMenu);
    }

    /**
     * Acts on an exact label string. The new-graph entries build a fresh GraphForm, start it, run
     * the matching prepare step, show it and return. The balance entries build a four-line dialog,
     * with each amount shown as a magnitude marked CR when at least zero or DR when negative.
     */
    void commandAction(String command)
    {

        showingPopupMenu= false;
        if  (command.equals("Home"))
        {
            // Switches to the parent's home view. A graphType of -1 makes any later draw of this
            // view paint no graph.
            parent.setContentView(parent.av);
            graphType= -1;
        }

        if  (command.equals("New Category Graph"))
        {
            graphType= 0;
            parent.gf= new GraphForm(parent);
            parent.gf.start();
            parent.gf.prepareGetTopCategories();
            parent.setContentView(parent.gf);
            return;
        }

        if  (command.equals("New Future Balance Graph"))
        {
            graphType= 1;
            parent.gf= new GraphForm(parent);
            parent.gf.start();
            parent.gf.prepareFutureGraph();
            parent.setContentView(parent.gf);
            return;
        }

        if  (command.equals("New Account Graph"))
        {
            graphType= 2;
            parent.gf= new GraphForm(parent);
            parent.gf.start();
            parent.gf.prepareAccountGraph();
            parent.setContentView(parent.gf);
            return;
        }

        // Opens the graph form without preparing a graph type, leaving the choice to it.
        if  (command.equals("New Other Graph"))
        {
            parent.gf= new GraphForm(parent);
            parent.gf.start();
            parent.setContentView(parent.gf);
            return;
        }
        if  (command.equals("Details"))
        {
            parent.gd= new GraphDetails(parent);
            parent.gd.showGraphDetails();
            parent.setContentView(parent.gd);
            return;
        }

        if  (command.equals("Future Balances"))
        {
            SimpleDateFormat sdf= null;
            // dateFormat values 0 and 2 give day-first dates, and 1 and 3 give month-first dates.
            if  (parent.dateFormat == 0 || parent.dateFormat == 2)
                sdf= new SimpleDateFormat("dd/MM/yy");
            if  (parent.dateFormat == 1 || parent.dateFormat == 3)
                sdf= new SimpleDateFormat("MM/dd/yy");

            String startLine=  "Today's bal:  ";
            int temp_balance=  Math.abs(this.a.today);
            startLine +=  Utilities.numberToString(temp_balance, false, parent.isEuropeanNumberFormat, parent.isGroupingUsed);
            if  (this.a.today >= 0)
                startLine +=  " CR";
            else
                startLine +=  " DR";
            // finishingBalance, minSize and maxSize come from the graph form, so they match the
            // last prepared graph.
            String endLine=  "Bal @ " + sdf.format(this.toDate) + ":  ";
            temp_balance=  Math.abs(this.finishingBalance);
            endLine +=  Utilities.numberToString(temp_balance, false, parent.isEuropeanNumberFormat, parent.isGroupingUsed);
            if  (this.finishingBalance >= 0)
                endLine +=  " CR";
            else
                endLine +=  " DR";
            String minLine=  "Min @ " + sdf.format(this.minDate) + ":  ";
            temp_balance=  Math.abs(this.minSize);
            minLine +=  Utilities.numberToString(temp_balance, false, parent.isEuropeanNumberFormat, parent.isGroupingUsed);
            if  (this.minSize >= 0)
                minLine +=  " CR";
            else
                minLine +=  " DR";
            String maxLine=  "Max @ " + sdf.format(this.maxDate) + ":  ";
            temp_balance=  Math.abs(this.maxSize);
            maxLine +=  Utilities.numberToString(temp_balance, false, parent.isEuropeanNumberFormat, parent.isGroupingUsed);
            if  (this.maxSize >= 0)
                maxLine +=  " CR";
            else
                maxLine +=  " DR";
            AlertDialog.Builder builder= new AlertDialog.Builder(parent);
            builder.setTitle("Future Balances");
            builder.setMessage(startLine + "\n" + endLine + "\n" + minLine + "\n" + maxLine);
            builder.setPositiveButton("OK", new AlertDialog.OnClickListener()
                    {
                    //OK button
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                    });
            builder.setCancelable(true);
            AlertDialog temp= builder.create();
            temp.show();
            invalidate();
        }

        if  (command.equals("Account Balances"))
        {

            SimpleDateFormat sdf= null;
            if  (parent.dateFormat == 0 || parent.dateFormat == 2)
                sdf= new SimpleDateFormat("dd/MM/yy");

            if  (parent.dateFormat == 1 || parent.dateFormat == 3)
                sdf= new SimpleDateFormat("MM/dd/yy");
            // Takes the date of the entry stored under the highest key in the parent's transaction
            // table for this account. That date decides how the first line is worded.
            Hashtable accountTable=  (Hashtable) parent.transactionHt.get(this.a.name);
            Date lastEntryDate=  new Date((((LongId) accountTable.get(new Integer(accountTable.size()-1))).lo));
            String startLine=  "";
            // When fromDate is past that last entry, the first line names fromDate; otherwise it
            // reads Opening bal.
            if  (fromDate.after(lastEntryDate))
            {
                startLine=  "Bal @ " + sdf.format(fromDate) + ":  ";
            }
            else
            {
                startLine=  "Opening bal:  ";
            }
            startLine +=  Utilities.numberToString(Math.abs(this.openingBalance), false, parent.isEuropeanNumberFormat, parent.isGroupingUsed);
            if  (this.openingBalance >= 0)
                startLine +=  " CR";
            else
                startLine +=  " DR";
            String endLine=  "Bal @ " + sdf.format(this.toDate) + ":  ";
            int temp_balance=  Math.abs(this.finishingBalance);
            endLine +=  Utilities.numberToString(temp_balance, false, parent.isEuropeanNumberFormat, parent.isGroupingUsed);
            if  (this.finishingBalance >= 0)
                endLine +=  " CR";
            else
                endLine +=  " DR";
            String minLine=  "Min @ " + sdf.format(this.minDate) + ":  ";
            temp_balance=  Math.abs(this.minSize);
            minLine +=  Utilities.numberToString(temp_balance, false, parent.isEuropeanNumberFormat, parent.isGroupingUsed);
            if  (this.minSize >= 0)
                minLine +=  " CR";
            else
                minLine +=  " DR";
            String maxLine=  "Max @ " + sdf.format(this.maxDate) + ":  ";
            temp_balance=  Math.abs(this.maxSize);
            maxLine +=  Utilities.numberToString(temp_balance, false, parent.isEuropeanNumberFormat, parent.isGroupingUsed);
            if  (this.maxSize >= 0)
                maxLine +=  " CR";
            else
                maxLine +=  " DR";
            AlertDialog.Builder builder= new AlertDialog.Builder(parent);
            builder.setTitle("Account Balances");
            builder.setMessage(startLine + "\n" + endLine + "\n" + minLine + "\n" + maxLine);
            builder.setPositiveButton("OK", new AlertDialog.OnClickListener()
                    {
                    //OK button
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                    });
            builder.setCancelable(true);
            AlertDialog temp= builder.create();
            temp.show();
            invalidate();
        }
        // Closes the app through the parent.
        if  (command.equals("Exit"))
            parent.finishAndQuit();
        return;
    }


    /**
     * Records where and when a press began. When the menu is shown it also works out which row is
     * under the finger.
     */
    protected void pointerPressed(int x, int y)
    {

        lastDragX =  x;
        timePointerOnScreen= System.currentTimeMillis();

        if  (showCanvasMenu)
        {
            currentMenuPos= (y-menuHeightPos)/lineHeight;
            invalidate();
        }
    }

    protected void pointerReleased(int x, int y)
    {

        // A sideways movement of more than 250 px between press and release returns to the home
        // view, whatever the menu state.
        if  (Math.abs(lastDragX - x) > 250)
        {
            parent.setContentView(parent.av);
            return;
        }


        // for closing the canvas menu
        if  (showCanvasMenu)
        {
            showCanvasMenu= false;
            if (x >= menuWidthPos  &&  x  <=  menuWidthPos+menuWidth)
            {
                if  (y >=  menuHeightPos  &&  y <  menuHeightPos + menuHeight)
                {
                    int numberPressed= (y-menuHeightPos)/lineHeight;

                    processMenuCommand(numberPressed+startMenuPos);
                    invalidate();
                    return;
                }
                invalidate();
                return;
            }
            invalidate();
            return;
        }

        // With the menu hidden, a release opens whichever menu style the parent is set to use:
        // canvas menu, alert list, or action bar.
        if  (parent.useCanvasMenu)
        {
            showCanvasMenu= true;
            invalidate();
        }
        else
        {
            if  (parent.useAlertMenu)
                showMenuDialog();
            else
            {
                mActionMode = parent.startActionMode(mActionModeCallback);
            }
        }
    }


    /**
     * Held while the action bar is shown, and cleared when it is destroyed.
     */
    ActionMode mActionMode;
    /**
     * Inflates the menu resource for the graphType, with Home and Exit always shown as actions.
     * Each item is mapped to its row in canvasMenu's fixed order before calling
     * processMenuCommand.
     */
    private ActionMode.Callback mActionModeCallback=  new ActionMode.Callback()
            {
            public boolean onCreateActionMode(ActionMode mode, Menu menu)
            {
                MenuInflater inflater= mode.getMenuInflater();
                if  (graphType == 0)
                    inflater.inflate(R.menu.menu_graphviewcategory, menu);
                if  (graphType == 1)
                    inflater.inflate(R.menu.menu_graphviewfuturebalance, menu);
                if  (graphType == 2)
                    inflater.inflate(R.menu.menu_graphviewaccount, menu);
                // Both ids are looked up without a null check, so each menu resource must contain
                // them.
                MenuItem tempMenuItem = menu.findItem(R.id.homeGraphView);
                tempMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                tempMenuItem = menu.findItem(R.id.exitGraphView);
                tempMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                return true;
            }

            public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem)
            {
                int itemId= menuItem.getItemId();

                if  (itemId == R.id.homeGraphView)
                {
                    processMenuCommand(0);
                    mode.finish();  // Action picked, so close the CAB
                    return true;
                }


                if  (itemId == R.id.newCategoryGraph)
                {
                    processMenuCommand(1);
                    mode.finish();  // Action picked, so close the CAB
                    return true;
                }

                if  (itemId == R.id.newFutureBalanceGraph)
                {
                    processMenuCommand(1);
                    mode.finish();  // Action picked, so close the CAB
                    return true;
                }

                if  (itemId == R.id.newAccountGraph)
                {
                    processMenuCommand(1);
                    mode.finish();  // Action picked, so close the CAB
                    return true;
                }

                if  (itemId == R.id.newOtherGraph)
                {
                    processMenuCommand(2);
                    mode.finish();  // Action picked, so close the CAB
                    return true;
                }

                if  (itemId == R.id.detailsGraphView)
                {
                    processMenuCommand(3);
                    mode.finish();  // Action picked, so close the CAB
                    return true;
                }

                if  (itemId == R.id.futureBalances)
                {
                    processMenuCommand(3);
                    mode.finish();  // Action picked, so close the CAB
                    return true;
                }

                if  (itemId == R.id.accountBalances)
                {
                    processMenuCommand(3);
                    mode.finish();  // Action picked, so close the CAB
                    return true;
                }

                if  (itemId == R.id.exitGraphView)
                {
                    processMenuCommand(4);
                    mode.finish();  // Action picked, so close the CAB
                    return true;
                }

                // Any other item still closes the action bar.
                mode.finish();  // Action picked, so close the CAB
                return true;
            }

            public boolean onPrepareActionMode(ActionMode mode, Menu menu)
            {
                // Returning false tells the framework the menu was not changed.
                return false;   // Return false if nothing is done
            }

            public void onDestroyActionMode(ActionMode mode)
            {
                mActionMode = null;
            }
            };


    /**
     * Presses and releases go to the pointer handlers. Moves are accepted but ignored, and any
     * other action is left unhandled by returning false.
     */
    @Override
    public boolean onTouchEvent(android.view.MotionEvent event)
    {
	   int x=   (int)event.getX();
	   int y=   (int)event.getY();

        switch(event.getAction())
        {

            case  (MotionEvent.ACTION_DOWN):
            {
                pointerPressed(x,  y);
                break;
            }

            case  (MotionEvent.ACTION_MOVE):
            {
                break;
            }

            case  (MotionEvent.ACTION_UP):
            {
                pointerReleased(x,  y);
                break;
            }
			default:
			  return false;
        }
        // Every handled event triggers a redraw.
        invalidate();
        return  true;
    }

    /**
     * Shows the graphType's string-array menu as a list. Each tapped index goes straight to
     * processMenuCommand, so the array order must match canvasMenu.
     */
    public void showMenuDialog()
    {
        AlertDialog.Builder builder;
        AlertDialog tempAlert;
        Paint tempPaint;
        int newWidth;

        if  (this.graphType == 0)
        {
            builder= new AlertDialog.Builder(parent);
            builder.setItems(R.array.graphviewmenuarraycategory, new DialogInterface.OnClickListener()
            {
                    public void onClick(DialogInterface dialog,
                            int which)
                    {
                        processMenuCommand(which);
                    }
            });
            builder.create();
            tempAlert= builder.create();
            tempAlert.show();
            // The dialog width is the longest label at 16 sp plus 90 times the density. For
            // example, a label measuring 300 px at density 2 gives 480 px. The height is kept from
            // the shown window.
            tempPaint=  new Paint();
            tempPaint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
            newWidth=  (int) (tempPaint.measureText("New Category Graph") + (90 * getResources().getDisplayMetrics().scaledDensity));
            tempAlert.getWindow().setLayout(newWidth, tempAlert.getWindow().getAttributes().height);
        }
        
        if  (this.graphType == 1)
        {
            builder= new AlertDialog.Builder(parent);
            builder.setItems(R.array.graphviewmenuarrayfuturebalance, new DialogInterface.OnClickListener()
                    {
                public void onClick(DialogInterface dialog,
                            int which)
                    {
                        processMenuCommand(which);
                    }
                   });
            builder.create();
            tempAlert= builder.create();
            tempAlert.show();
            tempPaint=  new Paint();
            tempPaint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
            newWidth=  (int) (tempPaint.measureText("New Future Balance Graph") + (90 * getResources().getDisplayMetrics().scaledDensity));
            tempAlert.getWindow().setLayout(newWidth, tempAlert.getWindow().getAttributes().height);
        }

        if  (this.graphType == 2)
        {
            builder= new AlertDialog.Builder(parent);
            builder.setItems(R.array.graphviewmenuarrayaccount, new DialogInterface.OnClickListener()
                    {
                    public void onClick(DialogInterface dialog,
                            int which)
                    {
                        processMenuCommand(which);
                    }
                    });
            builder.create();
            tempAlert= builder.create();
            tempAlert.show();
            tempPaint=  new Paint();
            tempPaint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
            newWidth=  (int) (tempPaint.measureText("New Account Graph") + (90 * getResources().getDisplayMetrics().scaledDensity));
            tempAlert.getWindow().setLayout(newWidth, tempAlert.getWindow().getAttributes().height);
        }
    }


}
