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

import com.crazzyghost.alphavantage.AlphaVantage;
import com.crazzyghost.alphavantage.AlphaVantageException;
import com.crazzyghost.alphavantage.Config;
import com.crazzyghost.alphavantage.Fetcher;
import com.crazzyghost.alphavantage.exchangerate.ExchangeRateResponse;

import java.util.Hashtable;
import java.util.Vector;

/**
*
* View of all the currencies defined for this Java Account Book Plus instance.
*
*/
public class CurrencyView extends View implements Runnable
{
JabpLite parent;

// Android stuff
Paint paint;
int lineHeight;
int fontHeight;
int fontWidth;
int width,height;
int spacing;

// Data
CurrencyStore ccys;
Currency ccy;
Currency targetCcy;
Currency oldCcy;
int oldId;
String homeCode="";
String foreignCode="";
double apiRate=0;
Config cfg;

// Counters and markers
int numItemsPage,numItems;
int currentX,currentY,currentPos,startPos;
int previousPos;
int fs;

// Currency printing
int currencyWidth,numberWidth;
int ratePosition;

// Context menu strings
Vector canvasMenu;
int menuWidth,menuHeight;
int menuWidthPos,menuHeightPos;
int currentMenuPos,startMenuPos; // Used to draw canvas menu
int numMenuItems;

String msg="";
// Threads
Thread thread;
int runMode;

boolean paintWholeScreen=true;
boolean dragScreen=false; // Set if screen being dragged
int lastDragX,lastDragY;
int oldX,oldY;
boolean showCanvasMenu=false; // Set if canvas menu to be displayed
boolean showSwitchViewsMenu=false; // Set if Switch menu to be displayed
long timePointerOnScreen; // Time that screen touched
boolean pointerExecute;
boolean alwaysDisplayMenu=false; // Set if pointer in footer

// Context menu
ActionMode mActionMode;

public CurrencyView(Context context)
{
  super(context);
  parent=(JabpLite) context;
  width=getWidth();
  height=getHeight()-parent.heightAdjustment;

  // Build the currency store
  ccys=new CurrencyStore(parent,false);
  // The number of stored currencies is checked against the count held in parent.currencyHt.
  parent.dataIntegrityCheck("Currencies", ccys.getNumCurrencies(), parent.currencyHt.size());
  numItems=ccys.getNumCurrencies();
  setPositions();

  // Set up arrow key positions
  currentX=0; currentY=lineHeight;
  currentPos=0; startPos=0;

  setupCanvasMenu();

  runMode=0; // Currencies

}

@Override
protected  void onDraw(Canvas c)
{
  parent.setActionBar();
  parent.lastUsedScreen=5;
  parent.lastUsedView=5;
  // A size change forces a full repaint. The size must be updated before setPositions recomputes
  // the layout from it.
  if (width!= getWidth() || height!= (getHeight()-parent.heightAdjustment))
  {
    width=getWidth();
    height=getHeight()-parent.heightAdjustment;
    paintWholeScreen=true;// The screen size must be set before the position is set
  }
  setPositions();

  // Paint heading bar
  showHeader(c);

  // Show the page to be displayed on the screen
  showPage(c);
  showFooter(c);

  // Display menu on screen
  if(parent.useCanvasMenu && showCanvasMenu) displayCanvasMenu(c);

  // The flag is reset after the canvas menu is drawn, so a partial repaint requested by drawUp or
  // drawDown lasts for only one frame.
  paintWholeScreen=true; // Set after canvas menu display
}


// Show the page to be displayed on the screen
void showPage(Canvas c)
{
  paint.setColor(parent.colorBackground);
  c.drawRect(0, lineHeight, width, height, paint);
  paint.setColor(parent.colorFont);

  if (numItems==0) c.drawText("Tap here to add currency",parent.widthAdjustment,lineHeight*2,paint);
  else
  {
    // Add number of lines to the display
    for (int i=0; i<numItemsPage& startPos+i<=numItems-1; i++) // For the number of records in a page or to the end of the store
    {
      if (i==currentPos)
      {
        paint.setColor(parent.colorCursor);
        c.drawRect(0,lineHeight+(i*lineHeight),width, lineHeight+(i*lineHeight)+(lineHeight), paint);
        paint.setColor(parent.colorFont);
      }
      ccy=ccys.getCurrencyFromIndex(startPos+i);
      buildLine(c,ccy,lineHeight+i*lineHeight);
    } // for
    // ccy is left pointing at the item under the cursor, which Edit, Delete and Show act on.
    ccy=ccys.getCurrencyFromIndex(startPos+currentPos);
  } // else

} // ShowPage()

// Show header
void showHeader(Canvas c)
{
  int y=lineHeight-parent.lineSpacing-(int)paint.descent()+parent.fontAdjustment;

  paint.setColor(parent.colorHeading);
  c.drawRect(0, 0, width, lineHeight, paint);
  paint.setColor(parent.colorFont);

  if (msg.equals("")) // When no error being displayed, display headings
  {
    c.drawText("Currencies",parent.widthAdjustment,y,paint);
    c.drawText("Rate",ratePosition+numberWidth-(int)paint.measureText("Rate"),y,paint);
  }
  else // error message to be displayed
    c.drawText(msg,parent.widthAdjustment,y,paint);

} // header()

// Show the footer
void showFooter(Canvas c)
{
  paint.setColor(parent.colorHeading);
  c.drawRect(0, height-lineHeight, width, height, paint);
  paint.setColor(parent.colorFont);

} // footer()


void drawUp() // Used by cursor keys and screen buttons
{
  if (startPos+currentPos>0) // If there are accounts before this one
  {
    oldY=currentY;
    currentY-=lineHeight;

    previousPos=currentPos;
    currentPos--;

    // Moving above the first visible line scrolls the list instead, keeping the cursor on the top
    // row.
    if (currentY<lineHeight)
    {
      currentY=lineHeight;
      startPos--; // Move display up one position
      if (startPos<0) startPos=0;
      currentPos=previousPos;
    } else paintWholeScreen=false;
    invalidate();
  }
} // drawUp()

void drawDown() // Used by cursor keys and screen buttons
{
  if (startPos+currentPos<numItems-1) // If there are records after this one
  {
    oldY=currentY;
    currentY+=lineHeight;

    previousPos=currentPos;
    currentPos++;

    // Scrolling starts when the next line would run into the footer bar.
    if (currentY+lineHeight*2>height) // Need to scroll screen
    {
      currentY-=lineHeight;
      startPos++;

      currentPos=previousPos;
      // The start position is clamped so the page never begins past the last item.
      if (startPos>numItems-1)
      {
        startPos--;
        startPos=numItems-1-currentPos;
      }
    } else paintWholeScreen=false; // Don't need whole screen redraw
    invalidate();
  }

} // drawDown

// Build a line
void buildLine(Canvas c,Currency ccy,int pos)
{
  int y;

  y=pos;
  y+=lineHeight-parent.lineSpacing-(int)paint.descent()+parent.fontAdjustment;
  String currency=ccy.code;
  if (currency.equals(parent.homeCurrency))
  {
    // The home currency is marked with " (*)".
    currency+=" (*)";
  }
  int l=currency.length();
  // The label is shortened one character at a time until it fits the code column.
  for (int i=0; i<l; i++)
  {
    int len=l-i;
    if ((int)paint.measureText(currency.substring(0, len))<=currencyWidth)
    {
      c.drawText(currency.substring(0, len), parent.widthAdjustment, y, paint);
      break;
    }
  }
  // Draw FX rate
  String rate=Utilities.rateToString(ccy.rate, false, parent.isEuropeanNumberFormat);
  // Rates are right-aligned to the end of the number column.
  c.drawText(rate, ratePosition+numberWidth-(int)paint.measureText(rate), y, paint);

} // bulidLine()

// Set lines/page etc.
void setPositions()
{
  fontHeight=parent.fontHeight;
  paint=new Paint(Paint.ANTI_ALIAS_FLAG);
  paint.setColor(parent.colorFont);
  paint.setTextSize(fontHeight);

  if (parent.lineSpacing==0) parent.lineSpacing=fontHeight/5;
  lineHeight=fontHeight+(parent.lineSpacing*2);

  // Set column widths
  if (parent.isGroupingUsed) numberWidth=(int)paint.measureText("999,999.99");
  else numberWidth=(int)paint.measureText("999999.99");
  // Two lines are kept back for the header and footer bars.
  numItemsPage=height/lineHeight-2; // For headings and footings
  spacing=(int)paint.measureText("  ");
  // The code column gets whatever is left after the right-aligned rate column, the margins and two
  // spaces.
  currencyWidth=width-numberWidth-(parent.widthAdjustment*2)-spacing;

  // Limit Currency width to only 66% of screen
  currencyWidth=Math.min(currencyWidth, (width*2/3));

  ratePosition=currencyWidth+parent.widthAdjustment;

} // setPositions()

// Add a new currency
int newCurrency(Currency ccy)
{
  targetCcy=ccy;
  // Store currency in record store
  targetCcy.id=ccys.saveNewCurrency(targetCcy);
  if (parent.syncMode) parent.sync.saveSyncRecord(ccys.toByteArray(targetCcy), 3);

  // The first currency added becomes the current one, since no earlier draw has set ccy.
  if (this.ccy==null) this.ccy=targetCcy; // Use for first record to be added

  numItems++;
  invalidate();
  return targetCcy.id;
}

  // Edit a currency
void editCurrency(Currency ccy)
{
  targetCcy=ccy;

  // If code or description have changed, delete existing and create a new one
  if (!targetCcy.code.equals(oldCcy.code) || !targetCcy.description.equals(oldCcy.description))
  {
    ccys.deleteCurrency(oldCcy);
    // The index is removed at the cursor position, so the cursor must still point at the currency
    // being edited.
    ccys.deleteIndex(startPos+currentPos); // Remove old name from storage
    targetCcy.id=ccys.saveNewCurrency(targetCcy);
    if (parent.syncMode)
    {
      parent.sync.saveSyncRecord(ccys.toByteArray(oldCcy), -3);
      parent.sync.saveSyncRecord(ccys.toByteArray(targetCcy), 3);
    }
  }
  else
  {
    // When only other fields change, the record is updated in place and sent as an update (12).
    ccys.saveExistingCurrency(targetCcy); // No change to code or description
    if (parent.syncMode) parent.sync.saveSyncRecord(ccys.toByteArray(targetCcy), 12);
  }

  // Currency code has changed
  if (!targetCcy.code.equals(oldCcy.code))
  {
    // If the renamed currency was the home currency, the preference is rewritten so the new code
    // persists.
    if (oldCcy.code.equals(parent.homeCurrency)) // Home currency has changed
    {
      // Save home currency details
      parent.homeCurrency=targetCcy.code;
      PreferenceStore ps=new PreferenceStore(parent, true);
      ps.savePreferences();
      ps.closePreferenceStore();
    }
    // Accounts and investments store the currency code, so they must be renamed to the new code.
    updateCurrencyName(); // Update the account and investment records
   }
  else msg="";

  // If currency rate has changed, correct the balances in all accounts denominated in this currency
  if (targetCcy.rate!=oldCcy.rate)
  {
    updateCurrencyTransactions();
  }
  else msg="";

  // Draw edited currency
  invalidate();

} // editCurrency()

// Delete a currency
void deleteCurrency(Currency ccy)
{
  targetCcy=ccy;
  ccys.deleteCurrency(targetCcy);

  if (parent.syncMode) parent.sync.saveSyncRecord(ccys.toByteArray(targetCcy), -3);

  // The index removed is the one under the cursor, which is expected to be the deleted currency.
  ccys.deleteIndex(startPos+currentPos);
  numItems--;

  // Reset positions
  if (numItems>0 && startPos+currentPos>numItems-1)
  {
    if (currentPos>0)
    {
      currentY-=lineHeight;
      currentPos--;
      // Last record deleted, move cursor up one line
    }
    else // Scroll display up one line
    {
      startPos--;
    }
  }

  invalidate();

} // delete()

// Retrieve current rate from internet
void updateInternetRate(Currency ccy)
{
  // The home currency is the base of every rate, so it is never fetched.
  if (ccy.code.equals(parent.homeCurrency))
  {
    Toast.makeText(parent, "No need to update home currency",Toast.LENGTH_LONG).show();
    return;
  }
  getHomeCurrencyCode();
  if (homeCode.equals(""))
  {
    Toast.makeText(parent, "Code not found for home currency",Toast.LENGTH_LONG).show();
    return;
  }
  targetCcy=ccy;
  foreignCode=getCurrencyCodeFromDescription(targetCcy);
  if (foreignCode.equals(""))
  {
    Toast.makeText(parent, "Code not found for this currency",Toast.LENGTH_LONG).show();
    return;
  }
  // The fetch runs off the UI thread. run() dispatches on runMode 3, and results arrive in the
  // callbacks below.
  runMode=3; // To get currency rate and update accounts
  Thread t = new Thread(this);
  t.start(); // Fetch the rate in the background
  return; // Continue in thread

} // updateInternetRate()

// Get code for foreign currency from structure of currency description which should include currency code contained in <>
String getCurrencyCodeFromDescription(Currency ccy) // Expects three letter code enclosed in <>
{
  String code="";
  int start=ccy.description.indexOf("<");
  int end=ccy.description.indexOf(">");
  // If either bracket is missing, or they are in the wrong order, the result is an empty string.
  if (start<0 || end<0) return code;
  if (start>end) return code;
  // The code is taken between the first "<" and the first ">" and upper-cased. For example, "US
  // Dollar <usd>" gives "USD". Anything not exactly three letters long gives an empty string.
  code=ccy.description.substring(start+1, end).toUpperCase();
  if (code.length()!=3) return "";
   return code;
}

// Get code for home currency
void getHomeCurrencyCode() // Expects three letter code enclosed in <>
{
  // homeCode keeps its previous value if no currency matches the home currency code.
  for (int i=0; i<numItems; i++)
  {
    Currency ccy=ccys.getCurrencyFromIndex(i);
    if (ccy.code.equals(parent.homeCurrency))
    {
      homeCode=getCurrencyCodeFromDescription(ccy);
      break;
    }
  }
} // getHomeCurrencyCode()

// Get the currency rates from alpha vantage internet site
void processRatesFromInternet()
{
    // The library is configured the first time a fetch is made, and again whenever the stored key
    // has changed, using that key and a 10 second timeout.
    if (cfg==null || !cfg.getKey().equals(parent.alphaVantageKey))
    {
        cfg = Config.builder()
                .key(parent.alphaVantageKey)
                .timeOut(10)
                .build();
        AlphaVantage.api().init(cfg);
    }

    // Cleared so that a failed request leaves no earlier rate behind.
    apiRate=0.0;
    AlphaVantage.api().exchangeRate()
    .fromCurrency(homeCode)
    .toCurrency(foreignCode)
    .onSuccess(new Fetcher.SuccessCallback<ExchangeRateResponse>() {
    @Override
    public void onSuccess(final ExchangeRateResponse response) {
     // The record, the stores and the totals change on the UI thread, as edits do.
     parent.runOnUiThread(new Runnable() {
     public void run() {
      // Set old rate equal to current rate
      oldCcy=new Currency();
      oldCcy.clone(targetCcy);
      apiRate=response.getExchangeRate();
      // oldRate keeps the rate being replaced on the record itself.
      targetCcy.oldRate=targetCcy.rate;
      // Rates are held as fixed point with five decimal places. 1.23456 is stored as 123456, and
      // any further digits are truncated by the cast.
      targetCcy.rate=(int) (apiRate*100000);
      ccys.saveExistingCurrency(targetCcy);
      // Accounts are adjusted only after the new rate has been saved, so both stores agree.
      updateCurrencyTransactions();
      if (parent.syncMode) parent.sync.saveSyncRecord(ccys.toByteArray(targetCcy), 12);
      Toast.makeText(parent, "Updated fx rate for "+foreignCode+" from the internet",Toast.LENGTH_LONG).show();
      invalidate();
     }
     });
    }

    }).onFailure(new Fetcher.FailureCallback() {
        @Override
        public void onFailure(AlphaVantageException error) {
            Toast.makeText(parent, "Error getting fx rate: "+error.toString(),Toast.LENGTH_LONG).show();
        }
    })
    .fetch();


} // processRateFromInternet()

// Update currency code for accounts and investments
void updateCurrencyName()
{
  int updateCountAccounts=0;
  int updateCountInvestments=0;

  AccountStore as=parent.av.as;
  as.setToStart();

  while (true) // For each account, if currency name has been changed, alter the account
  {
    Account a=as.readNextAccount();
    if (a!=null);
    else break;
    if (a.currency.equals(oldCcy.code))
    {
      updateCountAccounts++;
      a.currency=targetCcy.code; // Set account currency to new currency code
      as.deleteAccount(a);
      as.deleteIndex(a);
      // Deleting and re-saving an account moves the store's file position. The position is saved
      // here and restored after the save so the sequential scan continues where it left off.
      int currentFilePosition=as.rs.getCurrentFilePosition(); // Save current position
      // The account's transaction table is carried over under its name, or an empty one is made,
      // so the re-saved account still has an entry in transactionHt.
      Hashtable ht=(Hashtable) parent.transactionHt.get(a.name);
      if (ht==null) ht=new Hashtable();
      a.id=as.saveNewAccount(a);
      parent.transactionHt.put(a.name, ht);
      as.rs.seek(currentFilePosition);
    }
  } // while

  // If the investment view has been instantiated, close the investment store to allow updating
  if (parent.iv!=null)
  {
    parent.iv.is.closeInvestmentStore();
    parent.iv=null;
  }

  // Recreate the investment store
  InvestmentStore is=new InvestmentStore(parent,true);

  int currentFilePosition;
  Investment inv;

  is.setToStart();
  while (true)
  {
    inv=is.readNextInvestment();
    if (inv!=null);
    else break;
    if (inv.currency.equals(oldCcy.code))
    {
      updateCountInvestments++;
      inv.currency=targetCcy.code; // Set investment currency to new currency code
      is.deleteInvestment(inv);
      is.deleteIndex(inv);
      // The same file position save and restore applies as for accounts, so no investment is
      // skipped or read twice.
      currentFilePosition=is.rs.getCurrentFilePosition(); // Save current position
      inv.id=is.saveNewInvestment(inv);
      is.rs.seek(currentFilePosition);
    }
  } // while
  is.closeInvestmentStore();

  msg="";
  invalidate();

  if (updateCountAccounts>0|| updateCountInvestments>0) Toast.makeText(parent, updateCountAccounts+" accounts and "+updateCountInvestments+ " investments updated",Toast.LENGTH_LONG).show();

} // updateCurrencyName()

// Update currency transactions for accounts
void updateCurrencyTransactions()
{
  Category cat;
  // Set while balances are being rewritten and cleared at the end, so the transaction view does
  // not draw part-way through.
  parent.busyWithProcess=true; // Prevent transaction view drawing

  AccountStore as=parent.av.as;
  // Ensure that the current category view, if it exists, is closed
  if (parent.cv!=null)
  {
    parent.cv.cs.closeCategoryStore();
    parent.cv=null;
  }
  // Create category store
  CategoryStore cs=new CategoryStore(parent,true);

  // Ensure that the current transaction view, if it exists, is closed
  if (parent.tv!=null)
  {
    parent.tv.ts.closeTransactionStore();
    parent.tv.rs.closeRegularStore();
    parent.tv=null;
  }

  Transaction t=null;
  TransactionStore ts;
  ts=new TransactionStore(parent,new Account(),true);

  Account a;

  for (int i=0; i<as.ht.size(); i++)
  {
    a=as.getAccountFromIndex(i);
    if (a.currency.equals(targetCcy.code))
    {
      // Get FX category for adjustments
      cat=cs.getCategoryFromName("FX Adjustment");

      // Create transaction to adjust balance
      ts.getIndex(a);
      t=new Transaction();
      t.longDate=parent.todayDate.getTime();
      t.account=a.name;
      t.description="FX Adjustment";
      // Calculate new balance by scaling old balance by ratio of original currency rate to new rate
      t.amount=(int) (((long) a.current*oldCcy.rate)/(long) targetCcy.rate);
      // Only the difference is posted, as a transaction, so the account history shows the FX
      // change rather than the balance being overwritten.
      t.amount=t.amount-a.current;
      // A zero adjustment writes no transaction and leaves the account and category untouched.
      if (t.amount==0) continue;
      t.category=cat.name;
      t.reconciled=true;
      t.id=ts.saveNewTransaction(t);
      if (parent.syncMode) parent.sync.saveSyncRecord(ts.toByteArray(t), 7);
      ts.setIndex(a);

      // Add to the number of items in the transaction view if it is current account
      if (parent.tv!=null&&parent.tv.a.name.equals(a.name)) parent.tv.numItems++;

      // Update account view totals
      parent.av.totalCurrent-=a.current;
      parent.av.totalToday-=a.today;
      parent.av.totalReconciled-=a.reconciled;

      a.updateBalance(t, null,parent.todayDays);

      parent.av.totalCurrent+=a.current;
      parent.av.totalToday+=a.today;
      parent.av.totalReconciled+=a.reconciled;

      as.saveExistingAccount(a);

      // Need to read the category record again to update category total if category view instantiated
      cat=cs.getCategoryFromName(cat.name);
      // Update Categories view
      if (parent.cv!=null) parent.cv.totalCurrent-=cat.current;

      // Adjust the balance
      cat.updateBalance(t,null);

      if(parent.cv!=null) parent.cv.totalCurrent+=cat.current;
      cs.saveExistingCategory(cat);
    } // if
  } // for

  ts.closeTransactionStore();
  cs.closeCategoryStore();
  parent.busyWithProcess=false; // Allow transaction view at right moment

} // updateCurrencyTransactions()

void runThread()
{
  thread = new Thread(this);
  thread.start();
}
@Override
public void run()
{
    if (runMode==1) updateCurrencyName();
    if (runMode==2) updateCurrencyTransactions();
    if (runMode==3) processRatesFromInternet();
} // run()

// Things to do for various touch screen events
        protected void pointerPressed(int x,int y) // Remember where touch first started and initialise some variables
        {
          lastDragX=x;
          lastDragY=y;
          pointerExecute=false;
                  alwaysDisplayMenu=false;
          timePointerOnScreen=System.currentTimeMillis();

            if (showCanvasMenu) // Only interested if the menu has been touched
            {
                // While the menu is open, a press only moves the menu highlight.
                currentMenuPos=(y-menuHeightPos)/lineHeight;
              invalidate();
              return;
            }

          // Touched on heading, scroll up one page
          if (y<lineHeight)
          {
            if (numItems==0) return; // No records to process
            // If currently at top of the page, set the current line and record to the top
            if (startPos==0)
            {
              currentPos=0;
              currentY=lineHeight;
            }
            else
            {
              startPos-=numItemsPage;
              if (startPos<0) startPos=0;
            }
            invalidate();
            return;
          }

          // Touched on footer, scroll down one page
          if (y>height-lineHeight)
          {
            if (numItems==0) return; // No records to process
            startPos+=numItemsPage;
            if (startPos+currentPos>numItems-1)
            {
              // Paging past the end puts the cursor on the last item, with as full a last page as
              // possible. For example, with 12 items and 10 per page, startPos is 2 and currentPos
              // is 9.
              currentPos=Math.min(numItems,numItemsPage)-1;
              startPos=numItems-1-currentPos;
              currentY=(lineHeight)+(currentPos*lineHeight);
            }
            invalidate();
            return;
          }

          // Don't want the pointer released routine to execute either if there is a long tap or if touched in footer region
          pointerExecute=true;
          int pos=(y-lineHeight)/lineHeight; // Get relative line where pointer first pressed
          // A tap below the last item, or below the page's last row, selects nothing, but the release still shows the menu.
          if (startPos+pos>=numItems || pos>=numItemsPage) {alwaysDisplayMenu=true; return;} // Do not allow selection of blank lines
          previousPos=currentPos;
          currentPos=pos;
          currentY=(currentPos+1)*lineHeight;
          paintWholeScreen=true;
          invalidate();
        } // pointerPressed()

        protected void pointerReleased(int x,int y) // Only interested if the pointer position has moved more than a certain threshold
        {
          // A horizontal swipe of more than 250 pixels opens the Switch Views menu.
          if (Math.abs(lastDragX-x)>250)
          {
            commandAction("Switch Views");
            dragScreen=false;
            return;
          }

          // A release at the end of a drag does not open the menu.
          if (dragScreen) // Don't want to do anything if the user has scrolled, but wants to stop at the same line
          {
            dragScreen=false; return;
          }

          if (showCanvasMenu) // Only interested if the menu has been touched
          {
            showCanvasMenu=false;
            invalidate();
            // A tap outside the menu closes it and restores the main menu items.
            if (x<menuWidthPos || x>menuWidthPos+menuWidth || y<menuHeightPos || y>=menuHeightPos+menuHeight) // Touched outside menu
            {
                setupCanvasMenu();
                showSwitchViewsMenu=false;
                return;
            }
            int pos=startMenuPos+((y-menuHeightPos)/lineHeight);

            if (showSwitchViewsMenu)
            {
                    showSwitchViewsMenu=false;
              processSwitchViewsMenu(pos); // Touched on switch views menu line
            }
            else
                processMenuCommand(pos); // Touched on menu line, process the command

            return;
          } // showCanvasMenu

          // After this line, timePointerOnScreen holds how long the press lasted rather than when
          // it started.
          timePointerOnScreen=System.currentTimeMillis()-timePointerOnScreen;

          // Long tap on summary or function key means that the top or bottom region of the screen has been touched
          if (timePointerOnScreen>parent.longTapDelay)
          {
            // Touched on heading
            if (y<lineHeight)
            {
              startPos=0;
              currentPos=0;
              currentY=lineHeight;
              invalidate();
              return;
            }
            // Touched on footer
            else if (y>height-lineHeight)
            {
              currentPos=Math.min(numItems,numItemsPage)-1;
              startPos=numItems-1-currentPos;
              currentY=(lineHeight)+(currentPos*lineHeight);
              invalidate();
              return;
            }

          } // timePointerOnScreen

          // Pop up menu if touched in footer area or if long tapped on screen
      if(alwaysDisplayMenu || timePointerOnScreen>parent.longTapDelay)
      {
                if (parent.useCanvasMenu) {showCanvasMenu=true; invalidate();}
                else if(parent.useAlertMenu) showMenuDialog();
                else mActionMode = parent.startActionMode(mActionModeCallback);
                return;
            }
            if (!pointerExecute) return; // Not interested if in header or footer of screen

          // If simple touch, execute routine on that line
          if(parent.useCanvasMenu) {showCanvasMenu=true; invalidate();}
                else if(parent.useAlertMenu) showMenuDialog();
                else mActionMode = parent.startActionMode(mActionModeCallback);

        } // pointerReleased()

  // Scroll the display if currency list is dragged by one line
  protected void pointerDragged(int x,int y)
  {
    // Drag distance is converted to whole lines. Movement of less than one line is ignored until
    // it adds up, because lastDragY is updated only when at least one line is moved.
    int moves=(y-lastDragY)/lineHeight; // Number of lines to move
    if (moves==0) return; // No lines moved

    if (moves>0)
    {
      if (showCanvasMenu)
      {
              startMenuPos-=moves;
              if (startMenuPos<0) startMenuPos=0;
        currentMenuPos+=moves;
              if (currentMenuPos>(Math.min(numMenuItems,numItemsPage)-1))currentMenuPos=Math.min(numMenuItems,numItemsPage)-1;
      }
      else
      {
        startPos-=moves;
              if (startPos<0) startPos=0;
        currentPos+=moves;
                  if (currentPos>(Math.min(numItems,numItemsPage)-1))currentPos=Math.min(numItems,numItemsPage)-1;
                  currentY=(currentPos*lineHeight)+(lineHeight);
      } //else

    } // if

    if (moves<0)
    {
      if (showCanvasMenu)
      {
              startMenuPos-=moves;
              // The menu's start position is kept so that a page of items still fills the menu.
              if (startMenuPos+numItemsPage>numMenuItems-1) startMenuPos=numMenuItems-numItemsPage;
              if (startMenuPos<0) startMenuPos=0;
        currentMenuPos+=moves;
              if (currentMenuPos<0)currentMenuPos=0;
      }
      else
      {
        startPos-=moves;
              if (startPos+currentPos>numItems-1)
              {
                currentPos=Math.min(numItems,numItemsPage)-1;
                startPos=numItems-1-currentPos;
                currentY=(lineHeight)+(currentPos*lineHeight);
              }
        currentPos+=moves;
              if (currentPos<0) currentPos=0;
        currentY=(currentPos*lineHeight)+(lineHeight);
      } // else

    } // if

    lastDragY=y;
          invalidate();
          dragScreen=true;
        } // pointerDragged()

    @Override
    public boolean onGenericMotionEvent(MotionEvent event)
    {
      // Only pointer devices are handled here. A mouse wheel moves the cursor one line per event.
      if (0 != (event.getSource() & InputDevice.SOURCE_CLASS_POINTER))
      {
        switch (event.getAction())
        {
            //Received for mouse scroll wheel events.
          case MotionEvent.ACTION_SCROLL:
            //Got the event, handle it accordingly
            if (event.getAxisValue(MotionEvent.AXIS_VSCROLL) < 0.0f)
            {
              drawDown();
            }
            else
            {
              drawUp();
            }
            return true;
          default:
            return super.onGenericMotionEvent(event);
        }
      }
      // Not a pointer event
      return super.onGenericMotionEvent(event);
    }

@Override
	public boolean onTouchEvent(MotionEvent event)
	{
	  //Get the x and y coordinates of the touch from the event
	    int x = (int) event.getX();
	    int y = (int) event.getY();

        switch (event.getAction()) // Check the type of event
        {
                case MotionEvent.ACTION_DOWN:
                pointerPressed(x,y);
                break;

                case MotionEvent.ACTION_MOVE:
                pointerDragged(x,y);
                break;

                case MotionEvent.ACTION_UP:
                pointerReleased(x,y);
                break;

                default:
                return false;
        } // switch

        invalidate();
        return true;
    } // onTouchEvent()

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    switch (keyCode)
    {
      case KeyEvent.KEYCODE_DPAD_LEFT:
      case KeyEvent.KEYCODE_PAGE_UP:
        if (startPos==0)
        {
          currentPos=0;
          currentY=lineHeight;
        }
        else
        {
          startPos-=numItemsPage;
          if (startPos<0) startPos=0;
        }
        invalidate();
        return true;

      case KeyEvent.KEYCODE_DPAD_UP:
        drawUp();
        invalidate();
        return true;

      case KeyEvent.KEYCODE_DPAD_DOWN:
        drawDown();
        invalidate();
        return true;

      case KeyEvent.KEYCODE_DPAD_RIGHT:
      case KeyEvent.KEYCODE_PAGE_DOWN:
        startPos+=numItemsPage; // Move to next page
        if (startPos+currentPos>numItems-1) // If past end of view, set first position in the final page
        {
          currentPos=Math.min(numItems,numItemsPage)-1;
          startPos=numItems-1-currentPos;
          currentY=(lineHeight)+(currentPos*lineHeight);
        }

        invalidate();
        return true;

      default:
        break;
    }

      return false;
    }

  // Handle function keys
    @Override
        public boolean onKeyUp(int keyCode,KeyEvent event)
        {
            switch (keyCode)
            {
                case	KeyEvent.KEYCODE_ESCAPE: // Exit
                parent.onBackPressed();
                break;

        case KeyEvent.KEYCODE_H: // Home
        commandAction("Home");
        break;

            case KeyEvent.KEYCODE_N: // New
                commandAction("New");
                break;  // New

            case KeyEvent.KEYCODE_E: // Edit
            commandAction("Edit");
            break;

            case KeyEvent.KEYCODE_D: // Delete
            commandAction("Delete");
            break;

        case KeyEvent.KEYCODE_S: // Show
        commandAction("Show");
        break;

        case KeyEvent.KEYCODE_K:
        parent.gsf=new GenericShowForm(parent, null, 9);
        parent.setContentView(parent.gsf);
        break;

        case KeyEvent.KEYCODE_V: // Switch views
        commandAction("Switch Views");
        break;

              case KeyEvent.KEYCODE_MOVE_HOME:
            {
                 startPos=0;
                currentPos=0;
                currentY=lineHeight;
            }
            break;

              case KeyEvent.KEYCODE_MOVE_END:
            {
                currentPos=Math.min(numItems,numItemsPage)-1;
                startPos=numItems-1-currentPos;
                currentY=(lineHeight)+(currentPos*lineHeight);
            }
            break;

        default:
            return false;
            } // switch()
      invalidate();
        return true; // Has processed at least one function key

        } // onKeyUp()

    void setupCanvasMenu()
    {
        startMenuPos=0;
        currentMenuPos=0;
        canvasMenu=new Vector(9);
    canvasMenu.addElement("Home");
    canvasMenu.addElement("New");
    canvasMenu.addElement("Edit");
    canvasMenu.addElement("Delete");
    canvasMenu.addElement("Internet Rate");
        canvasMenu.addElement("Show");
    canvasMenu.addElement("Get API Key");
        canvasMenu.addElement("Switch Views");
        canvasMenu.addElement("Exit");
        // The menu width is sized to a fixed label rather than the longest item shown.
        menuWidth=(int)paint.measureText("Update All Rates")+10;
    }

    void setupSwitchViewsMenu()
    {
        startMenuPos=0;
        currentMenuPos=0;
        canvasMenu=new Vector(6);
        canvasMenu.addElement("Accounts");
        canvasMenu.addElement("Transactions");
        canvasMenu.addElement("Categories");
        canvasMenu.addElement("Standing Orders");
        canvasMenu.addElement("Investments");
        canvasMenu.addElement("Currencies");
    menuWidth=(int)paint.measureText("Standing Orders")+10;
    }

    void displayCanvasMenu(Canvas c)
    {
        numMenuItems=canvasMenu.size(); // Number of items in menu
        // Draw dialog box
        menuWidthPos=(width-menuWidth)/2;
    if (menuWidthPos<0) menuWidthPos=0;
      // Allow room for header and footer
        menuHeightPos=(height-lineHeight*2-(numMenuItems*lineHeight))/2;
        if (menuHeightPos<lineHeight) menuHeightPos=lineHeight;
    menuHeight=Math.min(height-lineHeight*2,(numMenuItems*lineHeight));
        paint.setColor(parent.colorMessage);
    c.drawRect(menuWidthPos,menuHeightPos,menuWidthPos+menuWidth,menuHeightPos+menuHeight, paint);
        paint.setColor(parent.colorFont);

    for (int i=0; i<numItemsPage& startMenuPos+i<=numMenuItems-1; i++) // For the number of records in a page or to the end of the store
    {
            int y=lineHeight*(i+1)+menuHeightPos-parent.lineSpacing-(int)paint.descent()+parent.fontAdjustment;
      if (i==currentMenuPos) // Highlight the current line
      {
              paint.setColor(parent.colorCursor);
        c.drawRect(menuWidthPos,(lineHeight*i)+menuHeightPos,menuWidthPos+menuWidth,(lineHeight*i)+ lineHeight+menuHeightPos, paint);
        paint.setColor(parent.colorFont);
              }
        c.drawText((String) canvasMenu.elementAt(i+startMenuPos),menuWidthPos+3,y,paint);
      } // for

    }

    void processMenuCommand(int pos)
    {
        invalidate();
        commandAction((String) canvasMenu.elementAt(pos));
    }

    void processSwitchViewsMenu(int pos)
    {
      setupCanvasMenu();
    // Process commands based on menu position
          switch (pos)
          {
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

          } //switch

    }

  // Function key actions
  public void commandAction (String command)
  {
    // With state saving enabled, the saved state is discarded before any command runs.
    if (parent.saveStateOnHome) parent.ixs.selfDestruct();

    if (command.equals("Exit")) // Exit
    {
      // Exit from the canvas menu closes only the menu, not the app.
      if(parent.useCanvasMenu && showCanvasMenu)
        { // Just remove the canvas menu
          showCanvasMenu=false;
          invalidate();
          return;
        }
      parent.finishAndQuit();
      return;
    }

    if (command.equals("Home"))
    {
      if (parent.av==null) parent.av=new AccountView(parent);
      parent.setContentView(parent.av);
      return;
    }

    if (command.equals("New")) // New currency
    {
      parent.ccyf=new CurrencyForm(parent,new Currency(),"New");
      parent.setContentView(parent.ccyf);
    }

    if (command.equals("Edit")) // Edit currency
    {
      if (numItems==0)
      {
        Toast.makeText(parent, "Nothing to edit",Toast.LENGTH_LONG).show();
        return;
      }
      oldCcy=new Currency();
      // The copy taken before the form opens is what editCurrency compares against to detect
      // changes.
      oldCcy.clone(ccy); // Used for comparison when processing any changes made, if an update rate request is not made
      // Bring up currency form
      parent.ccyf=new CurrencyForm(parent,ccy,"Edit");
      parent.setContentView(parent.ccyf);
    }

    if (command.equals("Delete"))
    {
      if (numItems==0)
      {
        Toast.makeText(parent, "Nothing to delete",Toast.LENGTH_LONG).show();
        return;
      }
      parent.ccyf=new CurrencyForm(parent,ccy,"Delete");
      parent.setContentView(parent.ccyf);
    }

    if (command.equals("Internet Rate")) // Get the latest currency rate from the internet
    {
      if (numItems==0)
      {
        Toast.makeText(parent, "Nothing to edit",Toast.LENGTH_LONG).show();
        return;
      }
      // Without an API key, the user is asked for one first and no rate is fetched.
      if (parent.alphaVantageKey.equals("")) parent.getAlphaVantageKey();
      else updateInternetRate(ccy);
      return;
    }

    if (command.equals("Show"))
    {
      if (numItems==0)
      {
        Toast.makeText(parent, "Nothing to show",Toast.LENGTH_LONG).show();
        return;
      }
      parent.gsf=new GenericShowForm(parent, ccy, 5); // Show currency
      parent.setContentView(parent.gsf);
      return;
    }

        if (command.equals("Get API Key"))
        {
          parent.getAlphaVantageKey();
          return;
        }

    if (command.equals("Switch Views") || command.equals("Switch")) // Bring up alternative windows
    {
          if (parent.useCanvasMenu)
          {
          showCanvasMenu=true;
          showSwitchViewsMenu=true;
          setupSwitchViewsMenu();
          invalidate();
      }
          else showSwitchViewsDialog();
    }

    // "Home" returns earlier, so this branch is reached through "Accounts".
    if (command.equals("Accounts") || command.equals("Home")) // Just show accounts view
    {
      if (parent.av==null) parent.av=new AccountView(parent);
      parent.setContentView(parent.av);
    }

    if (command.equals("Transactions"))
    {
      if (parent.tv==null)
      {
        Toast.makeText(parent, "No account selected",Toast.LENGTH_LONG).show();
      }
      else parent.setContentView(parent.tv);

      return;
    }

    if (command.equals("Categories"))
    {
      if (parent.cv==null)
      {
        parent.cv=new CategoryView(parent);
      }

      parent.setContentView(parent.cv);
      return;
    }

    if (command.equals("Standing Orders"))
    {
      if (parent.sov==null)
      {
        parent.sov=new StandingOrderView(parent);
      }

      parent.setContentView(parent.sov);
      return;
    }

    if (command.equals("Investments"))
    {
      if (parent.iv==null)
      {
        parent.iv=new InvestmentView(parent);
      }
      parent.setContentView(parent.iv);
      return;
    }

    if (command.equals("Currencies"))
    {
      Toast.makeText(parent,"Already in Currencies View",Toast.LENGTH_LONG).show();
      return;
    }

  } // commandAction()

  // Display popup dialog for function/menu selection - could show multiple options, paused at alert command statement
  public void showSwitchViewsDialog()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(parent);
    builder.setItems(R.array.switchviewsarray, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int pos)
      {
        processSwitchViewsMenu(pos);
      }
    });
    AlertDialog dialog=builder.create();
    dialog.show();
    Paint paint=new Paint();
    paint.setTextSize(getResources().getDisplayMetrics().scaledDensity*16);

    int dialogWidth=(int)(paint.measureText("Standing Orders")+(90*getResources().getDisplayMetrics().scaledDensity));
    dialog.getWindow().setLayout(dialogWidth,dialog.getWindow().getAttributes().height);

  } // showSwitchViewsDialog()

  // Display popup dialog for menu selection - could show multiple options, paused at alert command statement
  public void showMenuDialog()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(parent);
    builder.setItems(R.array.currencyviewmenuarray, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int pos)
      {
        processMenuCommand(pos);
      }
    });
    builder.create();
    AlertDialog dialog=builder.create();
    dialog.show();
    Paint paint=new Paint();
    paint.setTextSize(getResources().getDisplayMetrics().scaledDensity*16);

    int dialogWidth=(int)(paint.measureText("Switch Views")+(90*getResources().getDisplayMetrics().scaledDensity));
    dialog.getWindow().setLayout(dialogWidth,dialog.getWindow().getAttributes().height);

  } // showMenuDialog()

// Context menu
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback()
    {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();

            inflater.inflate(R.menu.menu_currencyview, menu);
              menu.findItem(R.id.newCurrency).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
              menu.findItem(R.id.editCurrency).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
              menu.findItem(R.id.switchViewsCurrency).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
              // In landscape, there is room to keep Show on the action bar as well.
              if(width>height) menu.findItem(R.id.showCurrency).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item)
        {
            String itemText=item.getTitle().toString();
            // The item title is passed straight to commandAction, so titles must match its command
            // strings.
            commandAction(itemText);

            mode.finish();
            return true;

        } // onActionItemClicked()

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            // Returning false reports that the menu was not changed.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode)
        {
            mActionMode = null;
        }
    }; // Context Menu

} // CurrencyView ()
