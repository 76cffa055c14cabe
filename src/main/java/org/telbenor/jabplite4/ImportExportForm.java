/*
 * Runs the import/export menu and every long transfer behind it. It backs up and restores all
 * record stores through a length-prefixed binary file, imports QIF and OFX, and exports QIF, CSV
 * and income/expense reports. It also exchanges records through Jabp.sync and JabpLite.sync, and
 * turns wear.sync, onlinebanks.sync and googlepay.sync into pending transactions. The click
 * handler in start sets runMode and calls runThread, and run dispatches on that mode on a
 * background thread. Dropbox download and upload callbacks chain the next step, either by setting
 * runMode again or by calling the finishing code. Progress text and the done button are posted
 * through the parent's handler by show and showDoneButton. The transfers share the dataInput,
 * dataOutput, textReader, currentFile and eofflag fields, so they must not overlap.
 */
package org.telbenor.jabplite4;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dropbox.core.v2.files.FileMetadata;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class ImportExportForm extends LinearLayout implements Runnable
{
 /**
  * The owning activity, cast from the constructor's context. Stores, password, preferences, the
  * handler and the pending-transaction list are all read and written through it.
  */
 JabpLite parent;
 /**
  * Only opened inside getRoot and saveDirectory for the single "Directory" record, and set back to
  * null straight after.
  */
 RecordStore recordStore;
 /**
  * Target of sendRecord, sendNumber and sendText on Android. Each export method opens it on its
  * own file and closes it at the end.
  */
 DataOutputStream dataOutput;
 OutputStreamWriter textWriter;
 /**
  * Shared input for the backup restore, Jabp.sync and the three pending-source files. The open
  * methods replace it and the delete methods close it, so each source must be opened, read and
  * deleted before the next one is opened.
  */
 DataInputStream dataInput;
 /**
  * textReader is the character source that receiveText reads during QIF and OFX import.
  */
 InputStreamReader textReader,textReader2,textReader3;
 OutputStream outputStream;
 InputStream inputStream;
 List <String> optionsList;
 ListView optionsListView;
 /**
  * Holds the clicked menu position in start. processExport2 reuses it as the index of the selected
  * account in its account list.
  */
 int selectedOption;
 IndexStore indexStore;
 SetDirectoryForm setDirectoryForm;
 String label;
 Thread thread;
 Calendar cal;
 /**
  * Placeholder until getRoot runs. Every file path in this class is built as root+directory+name.
  */
 String root="sdcard/";
 String internalRoot="sdcard/";
 String directory="Android/data/org.telbenor.jabplite4/files/";
 /**
  * currentFile is reassigned by almost every transfer. The wear, pay and online-bank files are set
  * by their check methods and then used by the matching open and delete methods, so the check must
  * come first.
  */
 File currentFile,secondaryFile,wearFile,androidPayFile,onlineBanksFile;
 /**
  * 0 means comma-separated, and any other value means tab-delimited, in addString and
  * writeStartLine. Both export methods set it to exportType minus 2.
  */
 int exportFileType;
 long selectedToDate,selectedFromDate;
 /**
  * Line buffer: writeStartLine resets it, addString appends to it, and the caller then hands it to
  * exportLine.
  */
 String textLine="";
 /**
  * Read by importData. When true, the backup's whole preference record replaces the current one;
  * otherwise only its password is taken.
  */
 boolean overwritePreferences=false;
 /**
  * Set by receiveNumber and receiveText when input runs out. Every read loop tests it right after
  * a read, and each transfer resets it before reading.
  */
 boolean eofflag=false;
 boolean exportKeys=false;
 boolean isGroupingUsed=false;
 boolean syncMode=false;
 /**
  * Chooses one of the date layouts 0 to 6 in setQIFDate and importQIF. It is saved with the
  * directory record.
  */
 int qifDateFormat=0;
 /**
  * Per-source counters for the pending-transaction run. The Edit counters count records left with
  * category "None" for manual editing; the Success counters count records that were categorised.
  */
 int wearSuccess=0;
 int wearEdit=0;
 int androidPaySuccess=0;
 int androidPayEdit=0;
 int onlineBanksSuccess=0;
 int onlineBanksEdit=0;
 /**
  * Totals reported by syncWithDropbox. syncData2 resets the first three; syncWithDropbox also
  * resets syncToCheckManually before each run.
  */
 int syncImport=0;
 int syncExport=0;
 int syncDuplicates=0;
 int syncToCheckManually=0;
 /**
  * lastExportedFromDate, lastExportedAccount and exportOpeningBalance are persisted by toByteArray
  * and restored by fromByteArray.
  */
 long lastExportedFromDate=0;
 String lastExportedAccount="";
 /**
  * When true, QIF and CSV exports write an opening-balance entry, and QIF import lets an "Opening
  * Balance" record replace account.open.
  */
 boolean exportOpeningBalance=false;
 boolean includeTransfers=false;
 boolean separateSplits=false;
 /**
  * When false, setQIFDate puts an apostrophe before the year. importQIF accepts that apostrophe as
  * the second date separator.
  */
 boolean useSlashForYear=true;
 /**
  * Chooses UTF-8 for QIF/OFX reading and for text export. When false, the platform default charset
  * is used.
  */
 boolean useUTF8=false;
 /**
  * Milliseconds added to every transaction, standing-order and investment-price date on restore,
  * and to added transactions during sync.
  */
 long hoursOffset=0;
 /**
  * Chooses the work run does: 2 runs processExport2, 3 exportData, 4 importData and 10
  * syncWithDropbox. Any other value does nothing.
  */
 int runMode;
 boolean isBackup=false;
 /**
  * Dropbox progress flags. A sync starts only after both sync files have been downloaded, and it
  * finishes only after both have been uploaded.
  */
 boolean isJabpSyncDownloaded=false;
 boolean isJabpLiteSyncDownloaded=false;
 boolean isJabpSyncUploaded=false;
 boolean isJabpLiteSyncUploaded=false;
 boolean isGooglePaySyncDownloaded=false;
 boolean isGooglePaySyncFinished=false;
 /**
  * 0 selects QIF, or OFX on import; other values pick the CSV/tab variants through exportFileType.
  */
 int exportType=0;
 boolean isTransactionReport=true;
 boolean useAllAccounts=true;
 Account account;
 String selectedAccount="";
 /**
  * genericDate is reused for each formatted date during export, so no Date is created per
  * transaction.
  */
 Date genericDate,todayDate;
 /**
  * Day number of the moment the form was built. Imports pass it to updateBalance as "today".
  */
 long todayDays;


 //constructor
 public ImportExportForm (Context context,boolean xml)
  {
   super (context);
   // start and the handlers below call JabpLite members through this cast, so the context must be
   // a JabpLite.
   parent=(JabpLite)context;

   // Inflation is optional, so an instance can be built without the layout. start still looks up
   // R.id views, so it needs xml=true.
   if(xml)
   {
    inflate(context,R.layout.importexportformlayout,this);
   }

   cal = Calendar.getInstance();
   genericDate=cal.getTime();
   todayDate=cal.getTime();
   // todayDays is worked out once. A form kept across midnight keeps using the earlier day.
   todayDays=Utilities.longToDays(todayDate.getTime());

   // Loads root, directory and the export settings before any path is built.
   getRoot();

   // Marks the current password as already confirmed, so the first start call on a new form does
   // not ask for it again.
   parent.previousPassword=parent.password;
  }


 //to start import/export form
 void start()
  {
	parent.lastUsedScreen=7;
	parent.lastUsedView=7;

   //check password
   if(parent.password.equals("")==false&&parent.previousPassword.equals(parent.password)==false)
   {
    // A non-empty password that has changed since previousPassword was last synced sends the user
    // to the password check. The menu is not built on that call.
    parent.checkPassword();
    return;
   }

   //close open views
   closeAllOpenViews();

   //Android GUI - import/export list
   parent.setContentView(this);

   // Hides the action bar if the form opens in landscape. onConfigurationChanged handles later
   // rotations.
   if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
   {
    setLandscapeMode();
   }

   TextView showHeaderText=findViewById(R.id.showHeaderText);
   showHeaderText.setText("Import / export menu");
   optionsListView=findViewById(R.id.optionsListView);
   optionsList=new ArrayList<String>();
   // These list positions must match the case labels in the click handler below. The last entry,
   // "Login to Dropbox", exists only when Dropbox copying is on and no token is stored, and it
   // maps to case 8.
   optionsList.add("Home");
   optionsList.add("Import/Export QIF/OFX/CSV");
   optionsList.add("Import data - keep Preferences");
   optionsList.add("Import data - overwrite Preferences");
   optionsList.add("Export data");
   optionsList.add("Copy data to custom folder");
   optionsList.add("Copy data from custom folder");
   optionsList.add("Set directory");

   if(parent.copyToDropbox&&parent.hasDropboxToken()==false)
   {
    optionsList.add("Login to Dropbox");
   }

   ArrayAdapter adapter = new ArrayAdapter<String>(parent,R.layout.importexportlistlayout,optionsList);
   optionsListView.setAdapter(adapter);

   optionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
   {
    public void onItemClick(AdapterView<?> adapterView, View view,int position, long id)
    {
     // Stored in the field rather than a local, so later code sees the last clicked position.
     selectedOption=position;

     switch(selectedOption)
     {
      case 0:
      setVisibility(View.GONE);

      // Home rebuilds the account view if closeAllOpenViews or an earlier step cleared it, then
      // shows it.
      if(ImportExportForm.this.parent.av==null)
      {
       ImportExportForm.this.parent.av=new AccountView(ImportExportForm.this.parent);
      }

      ImportExportForm.this.parent.av.resetDisplay();
      ImportExportForm.this.parent.setContentView(ImportExportForm.this.parent.av);
      break;

      case 1:
       parent.setContentView(new ExportQifOptionsForm(parent));
       break;

      case 2:
       // Both restore options refuse to start without a Dropbox token when copying to Dropbox is
       // on, because the backup would be downloaded first.
       if(parent.copyToDropbox&&parent.hasDropboxToken()==false)
       {
        Toast.makeText(parent,"You must login to Dropbox first",Toast.LENGTH_LONG).show();
        return;
       }

       // overwritePreferences is the only difference between cases 2 and 3.
       overwritePreferences=false;
       parent.spf=new ShowProgressForm(parent,2);
       parent.setContentView(parent.spf);

       // With Dropbox, the restore starts in the download callback, which sets runMode 4 whether
       // or not the download worked. A failed download therefore restores the previous local file.
       // The "#" name is fetched when backup encryption is on.
       if(parent.copyToDropbox)
       {
        if(parent.useBackupEncryption==true)
        {
         dropboxDownloadFile("JabpLite.dat#");
        }
        else
        {
         dropboxDownloadFile("JabpLite.dat");
        }
       }

       else
       {
        // Without Dropbox, the local backup is imported at once on a background thread.
        runMode=4;
        runThread();
       }

       break;

      case 3:
       if(parent.copyToDropbox&&parent.hasDropboxToken()==false)
       {
        Toast.makeText(parent,"You must login to Dropbox first",Toast.LENGTH_LONG).show();
        return;
       }

       overwritePreferences=true;
       parent.spf=new ShowProgressForm(parent,2);
       parent.setContentView(parent.spf);

       if(parent.copyToDropbox)
       {
        if(parent.useBackupEncryption==true)
        {
         dropboxDownloadFile("JabpLite.dat#");
        }
        else
        {
         dropboxDownloadFile("JabpLite.dat");
        }
       }

       else
       {
        runMode=4;
        runThread();
       }

       break;

      case 4:
      if(parent.copyToDropbox&&parent.hasDropboxToken()==false)
      {
       Toast.makeText(parent,"You must login to Dropbox first",Toast.LENGTH_LONG).show();
       return;
      }

      // Export needs no download first. exportData uploads the finished backup itself when Dropbox
      // copying is on.
      parent.spf=new ShowProgressForm(parent,2);
      parent.setContentView(parent.spf);
      runMode=3;
      runThread();
      break;

      case 5:
      // The flag is raised before launching the system document picker and cleared again if no
      // activity can take the intent.
      parent.isUsingActivityForResult=true;
      Intent intent1=new Intent(Intent.ACTION_CREATE_DOCUMENT);
      intent1.addCategory(Intent.CATEGORY_OPENABLE);
      intent1.setType("*/*");

      // The suggested file name follows the encryption setting. For case 6 the user picks any
      // file.
      if(parent.useBackupEncryption==true)
      {
       intent1.putExtra(Intent.EXTRA_TITLE,"JabpLite.dat#");
      }

      else
      {
       intent1.putExtra(Intent.EXTRA_TITLE,"JabpLite.dat");
      }

      try
      {
       // Request code 81 is for creating a document; case 6 uses 82 for opening one, so the two
       // results can be told apart.
       parent.startActivityForResult(intent1,81);
      }

      catch(ActivityNotFoundException ex)
      {
       Toast.makeText(parent,"File manager not found",Toast.LENGTH_LONG).show();
       parent.isUsingActivityForResult=false;
      }

      break;

      case 6:
      parent.isUsingActivityForResult=true;
      Intent intent2=new Intent(Intent.ACTION_OPEN_DOCUMENT);
      intent2.addCategory(Intent.CATEGORY_OPENABLE);
      intent2.setType("*/*");

      try
      {
       parent.startActivityForResult(intent2,82);
      }

      catch(ActivityNotFoundException ex)
      {
       Toast.makeText(parent,"File manager not found",Toast.LENGTH_LONG).show();
       parent.isUsingActivityForResult=false;
      }

      break;

      case 7:
      // The directory form takes over the screen; this form is not told when it closes.
      setDirectoryForm=new SetDirectoryForm(parent);
      parent.setContentView(setDirectoryForm);
      break;

      case 8:
      // Asks for read access to account info and read/write access to file contents. The token it
      // yields is what hasDropboxToken later checks.
      JabpLite.startOAuth2Authentication(parent,parent.getString(R.string.app_key),Arrays.asList("account_info.read", "files.content.read", "files.content.write"));
      break;
     }
    }
   });

  }//end start


    //backup data without the import/export menu
    //using showProgressForm and done button so user knows something is happening
     void backupData(boolean runAsAThread)
     {
      // isBackup and exportKeys are set before the export. closeAllOpenViews releases the open
      // stores so exportData can open its own.
      isBackup=true;
      exportKeys=false;
      closeAllOpenViews();
      getRoot();
      // Runs on the calling thread, not through runThread. Passing runAsAThread on means true
      // skips the Dropbox upload inside exportData.
      exportData(runAsAThread);
      // Saves root, directory and the export settings after the backup, so the same folder is used
      // next time.
      saveDirectory();
      showDoneButton();
      return;
     }


  //runs the selected process on a new thread
  void runThread()
  {
   // A new thread is made per call. run reads runMode when the thread starts, so runMode must be
   // set before this call.
   thread = new Thread (this);
	thread.start();
  }


  //runThread calls this method when the thread is run
  public void run()
  {
   //don't accept input while processing
	parent.busyWithProcess=true;

   // The mode checks are separate ifs rather than else-ifs. runMode holds one value, so at most
   // one branch runs; busyWithProcess stays true until it returns.
   if(runMode==2)
   {
    processExport2();
   }

   if(runMode==3)
   {
    exportData(false);
   }

	if(runMode==4)
   {
    importData();
   }

   if(runMode==10)
   {
	syncWithDropbox();
   }

	//accept input again
	parent.busyWithProcess=false;
  }


  /**
   * Has an empty body. start calls parent.checkPassword instead.
   */
  void checkPassword()
  {
  }


  /**
   * For each of av, cv, ccyv, sov, iv and tv that is non-null, calls the close methods shown and
   * clears the field. Later code that finds these fields null opens its own store instances.
   */
  void closeAllOpenViews()
  {
   if(parent.av!=null)
   {
    parent.av.as.closeAccountStore();
    parent.av=null;
   }

   if(parent.cv!=null)
   {
    parent.cv.cs.closeCategoryStore();
    parent.cv=null;
   }

   if(parent.ccyv!=null)
   {
    parent.ccyv.ccys.closeCurrencyStore();
    parent.ccyv=null;
   }

   if(parent.sov!=null)
   {
    parent.sov.sos.closeStandingOrderStore();
	parent.sov=null;
   }

   if(parent.iv!=null)
   {
    parent.iv.is.closeInvestmentStore();
    parent.iv=null;
   }

   if(parent.tv!=null)
   {
    parent.tv.ts.closeTransactionStore();
    parent.tv.rs.closeRegularStore();
    parent.tv=null;
   }

  }


 void syncWithDropbox()
 {
  // Resets all four counters, since syncData2 does not reset syncToCheckManually.
  syncToCheckManually=0;
  syncDuplicates=0;
  syncExport=0;
  syncImport=0;

  // Creates empty sync files if none exist, so syncData2 and the two uploads at the end always
  // find a file.
  createEmptySyncFilesIfNeeded();

  // syncData2 runs when Jabp.sync has content or the local sync store holds records to send.
  // usingSyncFiles=true leaves the sync store in place for the upload callback to clear.
  if(checkJabp())
  {
   syncData2(false,true);
  }

  else
  {
   if(parent.sync!=null&&parent.sync.getNumSyncRecords()>0)
   {
    syncData2(false,true);
   }
  }

  String synchronise="";

  // Builds the summary line by line. For example, 3 imported, 2 exported and 1 duplicate gives
  // "Sync: imported 3, exported 2" followed by "Sync: 1 duplicate ignored".
  if(syncImport>0||syncExport>0)
  {
   synchronise="Sync: imported "+syncImport+", exported "+syncExport;
  }

  if(syncDuplicates==1)
  {
   synchronise=synchronise+"\nSync: 1 duplicate ignored";
  }

  if(syncDuplicates>1)
  {
   synchronise=synchronise+"\nSync: "+syncDuplicates+" duplicates ignored";
  }

  if(syncToCheckManually==1)
  {
   synchronise=synchronise+"\nSync: 1 pending manual check";
  }

  if(syncToCheckManually>1)
  {
   synchronise=synchronise+"\nSync: "+syncToCheckManually+" pending manual check";
  }

  if(synchronise.equals(""))
  {
   synchronise="There is nothing to synchronise";
  }

  show(synchronise);

  // If nothing changed, the run ends here. Otherwise both files are uploaded, and the upload
  // callbacks end the run once both have gone up.
  if(syncImport<=0&&syncExport<=0&&syncDuplicates<=0&&syncToCheckManually<=0)
  {
   showDoneButton();
  }

  else//upload Jabp.sync and JabpLite.sync to Dropbox
  {
   dropboxUploadFile(new File(root+directory+"Jabp.sync"));
   dropboxUploadFile(new File(root+directory+"JabpLite.sync"));
  }

 }//endSyncWithDropbox


 void syncGooglePayWithDropbox()
 {
  // Before gpaydb.sync has been downloaded, this only checks locally. A false result returns to
  // the account view with a message; a true result returns without further action here.
  if(isGooglePaySyncDownloaded==false)
  {
   if(parent.checkPendingTransactions()==false)
   {
    Toast.makeText(parent,"No pending transactions to process",Toast.LENGTH_LONG).show();
    parent.setContentView(parent.av);
    return;
   }

   return;
  }

  // gpaydb.sync is the downloaded copy that other devices add to.
  File file=new File(parent.getExternalFilesDir(null),"gpaydb.sync");

  if(file.length()>0L)
  {
   show("Found pending transaction(s) from another device");

   androidPayFile=new File(parent.getExternalFilesDir(null),"googlepay.sync");
   // Appends its contents to the local googlepay.sync queue, then truncates it and uploads the
   // empty file, so the same records are not fetched again.
   copyFileUsingStream(file,androidPayFile,true);//appending

   writeEmptyFile(file);

   //upload the emptied file
   dropboxUploadFile(file);
  }

  else
  {
   // An empty download ends the run. onUploadComplete also ends the run after the upload above.
   isGooglePaySyncFinished=true;
   show("No pending transactions from another device");
   showDoneButton();
  }

 }


 //return true if there is data to process
 boolean processPendingTransactions()
 {
  //wear
  wearEdit=0;
  wearSuccess=0;

  // Each source is checked, read into the pending list and then deleted, one after another,
  // because all three share the dataInput field.
  if(checkWear())
  {
   syncWear();
   deleteWear();
  }

  onlineBanksEdit=0;
  onlineBanksSuccess=0;

  if(checkOnlineBanks())
  {
   syncOnlineBanks();
   deleteOnlineBanks();
  }

  androidPayEdit=0;
  androidPaySuccess=0;

  // checkAndroidPay first moves any records from gpaydb.sync into googlepay.sync, so both feed
  // this one step.
  if(checkAndroidPay())
  {
   syncAndroidPay();
   deleteAndroidPay();
  }

  boolean returnValue=false;

  // The pending form is shown if the list exists, even if this call added nothing but earlier
  // steps did. It calls setContentView, so it must run on the UI thread.
  if(parent.pendingTransactions!=null)
  {
   parent.ptf=new PendingTransactionForm(parent);
   parent.setContentView(parent.ptf);

   returnValue=true;
  }

  return returnValue;
 }


 boolean checkJabp()
 {
  // Jabp.sync counts as waiting only in sync mode and only when the file exists with a length
  // above zero.
  if(parent.syncMode==false)
  {
   return false;
  }

  // Reloads root and directory so the path reflects the saved settings.
  getRoot();
  currentFile=new File(root+directory+"Jabp.sync");

  if(currentFile.exists()==false)
  {
   return false;
  }

  if(currentFile.length()>0L)
  {
   return true;
  }

  return false;
 }


 boolean checkAndroidPay()
 {
  androidPayFile=new File(parent.getExternalFilesDir(null),"googlepay.sync");
  File file=new File(parent.getExternalFilesDir(null),"gpaydb.sync");

  // Appending rather than overwriting keeps any records already queued in googlepay.sync. The
  // source is then emptied so its records are copied only once.
  if(file.exists()&&file.length()>0L)
  {
   copyFileUsingStream(file,androidPayFile,true);//appending
   writeEmptyFile(file);
  }

  if(androidPayFile.exists()==false)
  {
   return false;
  }

  if(androidPayFile.length()>0L)
  {
   return true;
  }

  return false;
 }


 /**
  * Opens androidPayFile, which checkAndroidPay must have set. On failure it returns false and
  * leaves dataInput as it was.
  */
 boolean openAndroidPay()
 {
  try
  {
   dataInput=new DataInputStream(new FileInputStream(androidPayFile));
  }

  catch(Exception ex)
  {
   System.out.println(ex.toString());
   return false;
  }

  return true;
 }


 void deleteAndroidPay()
 {
  if(androidPayFile.exists()==false)
  {
   return;
  }

  try
  {
   // Closes the shared stream before deleting, so the file is not deleted while a stream to it is
   // still open.
   dataInput.close();
   androidPayFile.delete();
  }

  catch(Exception ex)
  {
   System.out.println(ex.toString());
   return;
  }

 }


 byte[] getNextAndroidPayRecord()
 {
  int len;
  byte [] b=null;

  try
  {
   // Each record is a 4-byte length followed by that many bytes. Any IOException, including the
   // normal end of file, returns null and ends the caller's loop.
   len=dataInput.readInt();
   b=new byte[len];
   dataInput.read(b,0,len);
   // Works on the array in place; the return value is not used.
   Encrypt.encrypt(b);
  }

  catch(IOException ioe)
  {
   return null;
  }

  return b;
 }


 void syncAndroidPay()
 {
  //close open views
  closeAllOpenViews();
  // closeAllOpenViews leaves av, ccyv and tv null, so syncAndroidPay2 opens and later closes its
  // own stores.
  syncAndroidPay2();
 }


 /**
  * Turns each googlepay.sync record into a Transaction. It finds the account, borrows category and
  * transfer details from a recent transaction with a matching description, and converts a foreign
  * amount. The result goes to the pending list rather than the transaction store.
  */
 void syncAndroidPay2()
 {
  if(!openAndroidPay())
  {
   Toast.makeText(parent,"Could not open googlepay.sync",Toast.LENGTH_LONG).show();
   return;
  }

  // Reuses the account view's store when one is open, and in that case does not close it at the
  // end.
  AccountStore accountStore1;

  if(parent.av==null)
  {
   accountStore1=new AccountStore(parent,true);
  }

  else
  {
   accountStore1=parent.av.as;
  }

  // The transaction view's stores are closed first, so the store opened next is the only one in
  // use.
  if(parent.tv!=null)
  {
   parent.tv.ts.closeTransactionStore();
   parent.tv.rs.closeRegularStore();
   parent.tv=null;
  }

  // Built for an empty Account. getIndex switches it to each record's matched account inside the
  // loop.
  TransactionStore transactionStore1=new TransactionStore(parent,new Account(),true);
  CurrencyStore currencyStore1;

  if(parent.ccyv==null)
  {
   currencyStore1=new CurrencyStore(parent,true);
  }

  else
  {
   currencyStore1=parent.ccyv.ccys;
  }

  //load record and decrypt
  while(true)
  {
   byte b[]=getNextAndroidPayRecord();

   if(b==null)
   {
    break;
   }

   long date;
   String accountNumber,accountName,description,currency;
   String holding;//number to string conversion is in utilities
   int source;

   try
   {
    // Record layout: long date, then UTF strings for account number, account name, description,
    // currency and amount text, then an int source. A short or corrupt record ends the whole loop.
    DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(b));
    date=dataInput.readLong();
    accountNumber=dataInput.readUTF();
    accountName=dataInput.readUTF();
    description=dataInput.readUTF();
    currency=dataInput.readUTF();
    holding=dataInput.readUTF();
    source=dataInput.readInt();
    dataInput.close();
   }

   catch(IOException ioe)
   {
    break;
   }

   Transaction transaction=new Transaction();

   //fill in transaction details
   accountName=accountName.toLowerCase();
   String aname;
   aname="";

   // The first account that matches wins. With no account number, the lower-cased name or
   // description must contain the given name; otherwise the description must contain the number
   // exactly. An empty account name is contained in every string, so it matches the first account.
   int naccounts=accountStore1.getNumAccounts();
   Account account1=null;

   //account number or account name
   for(int w=0;w<naccounts;w++)
   {
    account1=accountStore1.getAccountFromIndex(w);

    if(accountNumber.equals(""))
    {
     if(account1.name.toLowerCase().contains(accountName)||account1.description.toLowerCase().contains(accountName))
     {
      aname=account1.name;
      break;
     }
    }

    else
    {
     if(account1.description.contains(accountNumber))
     {
      aname=account1.name;
      break;
     }
    }
   }

   //don't store transaction if there's no valid account found
   if(aname.equals(""))
   {
    // Records with no matching account are dropped and never reach the pending list.
    continue;
   }

   // account1 still holds the account the loop broke on, and the description search below uses its
   // index.
   transaction.account=aname;
   parent.lastAccount=aname;
   // The parsed amount is stored negated.
   transaction.amount=-Utilities.holdingToNumber(holding,0);
   transaction.description=description;
   transaction.source=source;

   //see if description matches a recent transaction
   parent.matchedString=description.toUpperCase();
   // matchedString is set to the upper-cased description. The index is then loaded for the matched
   // account, so only that account's history is searched.
   transactionStore1.getIndex(account1);
   int numberOfTransactions=transactionStore1.getNumTransactions();
   // Looks at no more than matchDescriptionNumber transactions, or fewer if the account has fewer.
   int numberOfRecentTransactions=Math.min(numberOfTransactions,parent.matchDescriptionNumber);
   Transaction matchedTransaction=new Transaction();
   boolean found=false;

   for(int k=0;k<numberOfRecentTransactions;k++)
   {
    // The index expression visits the same end of the list first for either sort order, so k=0 is
    // always the same end.
    Transaction transaction2=transactionStore1.getTransactionFromIndex(transactionStore1.normalSortOrder?k:numberOfTransactions-1-k);

    //match if the recent description starts with this description
    if(parent.matchedString.length()<=transaction2.description.length())
    {
     // A recent description shorter than the new one cannot start with it, so it is skipped
     // without the startsWith call.
     if(transaction2.description.toUpperCase().startsWith(parent.matchedString))
     {
      found=true;
      matchedTransaction=transaction2;
      break;
     }
    }
   }

   if(found)
   {
    // The reference and category are taken from the match. A split or transfer match gives
    // category "None", because neither maps to one category.
    transaction.reference=matchedTransaction.reference;
    transaction.category=matchedTransaction.category;

    if(matchedTransaction.splitFlag==true)
    {
     transaction.category="None";
    }

    if(matchedTransaction.transferFlag==true)
    {
     transaction.category="None";
    }

    transaction.transferFlag=matchedTransaction.transferFlag;
    transaction.transferAccount=matchedTransaction.transferAccount;
   }

   // The reconcile preference marks every imported pay record as reconciled.
   if(parent.reconcileGooglePayTransactions==true)
   {
    transaction.reconciled=true;
   }

   transaction.longDate=date;

   //currency - values are foreign currency
   if(currency.equals("")==false)
   {
    // The first currency whose code matches, ignoring case, or whose lower-cased description
    // contains the text is used.
    currency=currency.toLowerCase();

    for(int i=0;i<currencyStore1.getNumCurrencies();i++)
    {
     Currency currency1=currencyStore1.getCurrencyFromIndex(i);

     if(currency1.code.equalsIgnoreCase(currency)||currency1.description.toLowerCase().contains(currency))
     {
      // A home-currency match ends the search and leaves the amount and reference untouched.
      if(currency1.code.equals(parent.homeCurrency))
      {
       break;
      }

      // The reference is replaced by the currency code, a space and the absolute foreign amount.
      // The amount itself is then converted to home currency at that currency's rate.
      transaction.reference=currency1.code+" "+Utilities.numberToString(Math.abs(transaction.amount),false,parent.isEuropeanNumberFormat,parent.isGroupingUsed);
      transaction.amount=Utilities.foreignToHome(transaction.amount,currency1.rate);
      break;
     }
    }
   }

   // A record with no borrowed category is queued as "None" for the user to edit. The shared match
   // fields are cleared for the next record.
   if(transaction.category.equals(""))
   {
    transaction.category="None";
    addPendingTransactionAndCheckForDuplicate(transaction);
    parent.showMatchedCategories="";
    parent.storeMatchedPosition=0;
    parent.matchedString="";
    androidPayEdit++;
   }

   else
   {
    //check for duplicate - negate source if matched
    int status=checkForMatchedTransaction(transaction,transactionStore1);

    // A match in the store, full or partial, negates the source.
    // addPendingTransactionAndCheckForDuplicate only negates positive sources, so it stays
    // negative.
    if(status>0)
    {
     transaction.source=-transaction.source;
    }

    addPendingTransactionAndCheckForDuplicate(transaction);

    //save pair of transactions if it's a transfer
    if(transaction.transferFlag)
    {
     // A transfer gets a mirror entry on the other account with the opposite sign, the same date
     // and reference, and the accounts swapped.
     Transaction transaction2=new Transaction();
     transaction2.description=transaction.description;
     transaction2.amount=-transaction.amount;
     transaction2.reference=transaction.reference;
     transaction2.longDate=transaction.longDate;
     transaction2.account=transaction.transferAccount;
     transaction2.transferAccount=transaction.account;
     transaction2.transferFlag=true;
     transaction2.source=transaction.source;

     // getAccountFromName must find transferAccount here, because account.type is read at once.
     Account account = accountStore1.getAccountFromName(transaction2.account);

     if(account.type.equals("Cash"))
     {
      transaction2.reconciled=true;
     }

     addPendingTransactionAndCheckForDuplicate(transaction2);
    }

    parent.showMatchedCategories="";
    parent.storeMatchedPosition=0;
    parent.matchedString="";
    androidPaySuccess++;
   }

  }//end record loop

  // Only stores opened by this method are closed. The transaction store's index is not saved,
  // because nothing was written to it.
  if(parent.ccyv==null)
  {
   currencyStore1.closeCurrencyStore();
  }

  transactionStore1.closeTransactionStoreWithoutSavingIndex();

  if(parent.av==null)
  {
   accountStore1.closeAccountStore();
  }

 }//end syncAndroidPay2


 //same process as Android Pay
 boolean checkOnlineBanks()
 {
  // Unlike checkAndroidPay, there is no second download file to merge here.
  onlineBanksFile=new File(parent.getExternalFilesDir(null),"onlinebanks.sync");

  if(onlineBanksFile.exists()==false)
  {
   return false;
  }

  if(onlineBanksFile.length()>0L)
  {
   return true;
  }

  return false;
 }


 /**
  * Opens onlineBanksFile into the shared dataInput. checkOnlineBanks must have set the file first.
  */
 boolean openOnlineBanks()
 {
  try
  {
   dataInput=new DataInputStream(new FileInputStream(onlineBanksFile));
  }

  catch(Exception ex)
  {
   System.out.println(ex.toString());
   return false;
  }

  return true;
 }


 /**
  * Closes the shared stream and then deletes the file, so the same records are not read again next
  * run.
  */
 void deleteOnlineBanks()
 {
  if(onlineBanksFile.exists()==false)
  {
   return;
  }

  try
  {
   dataInput.close();
   onlineBanksFile.delete();
  }

  catch(Exception ex)
  {
   System.out.println(ex.toString());
   return;
  }

 }


 /**
  * Same length-prefixed layout and end-of-file handling as getNextAndroidPayRecord.
  */
 byte[] getNextOnlineBanksRecord()
 {
  int len;
  byte [] b=null;

  try
  {
   len=dataInput.readInt();
   b=new byte[len];
   dataInput.read(b,0,len);
   Encrypt.encrypt(b);
  }

  catch(IOException ioe)
  {
   return null;
  }

  return b;
 }


 void syncOnlineBanks()
 {
  //close open views
  closeAllOpenViews();
  syncOnlineBanks2();
 }


 /**
  * Follows syncAndroidPay2, with these differences. Accounts match on name or description only.
  * The record's own reference is kept. The source is fixed at 5 and becomes -1 on a store match.
  * Transfers lose their category, and mirror entries are counted as successes too.
  */
 void syncOnlineBanks2()
 {
  if(!openOnlineBanks())
  {
   Toast.makeText(parent,"Could not open onlinebanks.sync",Toast.LENGTH_LONG).show();
   return;
  }

  AccountStore accountStore1;

  if(parent.av==null)
  {
   accountStore1=new AccountStore(parent,true);
  }

  else
  {
   accountStore1=parent.av.as;
  }

  if(parent.tv!=null)
  {
   parent.tv.ts.closeTransactionStore();
   parent.tv.rs.closeRegularStore();
   parent.tv=null;
  }

  TransactionStore transactionStore1=new TransactionStore(parent,new Account(),true);
  CurrencyStore currencyStore1;

  if(parent.ccyv==null)
  {
   currencyStore1=new CurrencyStore(parent,true);
  }

  else
  {
   currencyStore1=parent.ccyv.ccys;
  }

  //load record and decrypt
  while(true)
  {
   byte b[]=getNextOnlineBanksRecord();

   if(b==null)
   {
    break;
   }

   long date;
   String accountName,description,currency,reference,holding;
   boolean moneyIn;

   try
   {
    // Record layout: long date, UTF account name, description, reference, currency and amount
    // text, then a boolean for money in.
    DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(b));
    date=dataInput.readLong();
    accountName=dataInput.readUTF();
    description=dataInput.readUTF();
    reference=dataInput.readUTF();
    currency=dataInput.readUTF();
    holding=dataInput.readUTF();
    moneyIn=dataInput.readBoolean();
    dataInput.close();
   }

   catch(IOException ioe)
   {
    break;
   }

   Transaction transaction=new Transaction();

   //fill in transaction details
   accountName=accountName.toLowerCase();
   String aname="";

   int naccounts=accountStore1.getNumAccounts();
   Account account1=null;

   //match account name or description
   for(int w=0;w<naccounts;w++)
   {
    account1=accountStore1.getAccountFromIndex(w);

    if(account1.name.toLowerCase().contains(accountName)||account1.description.toLowerCase().contains(accountName))
    {
     aname=account1.name;
     break;
    }
   }

   //don't store transaction if there's no valid account found
   if(aname.equals(""))
   {
    continue;
   }

   transaction.account=aname;
   parent.lastAccount=aname;

   transaction.amount=Utilities.holdingToNumber(holding,0);

   // Money in flips the sign. A positive amount text therefore ends up negative for money in and
   // positive for money out.
   if(moneyIn)
   {
    transaction.amount=-transaction.amount;
   }

   transaction.description=description;
   transaction.reference=reference;
   transaction.source=5;

   //see if description matches a recent transaction
   parent.matchedString=description.toUpperCase();
   transactionStore1.getIndex(account1);
   int numberOfTransactions=transactionStore1.getNumTransactions();
   int numberOfRecentTransactions=Math.min(numberOfTransactions,parent.matchDescriptionNumber);
   Transaction matchedTransaction=new Transaction();
   boolean found=false;

   for(int k=0;k<numberOfRecentTransactions;k++)
   {
    Transaction transaction2=transactionStore1.getTransactionFromIndex(transactionStore1.normalSortOrder?k:numberOfTransactions-1-k);

    //match if the recent description starts with this description
    if(parent.matchedString.length()<=transaction2.description.length())
    {
     if(transaction2.description.toUpperCase().startsWith(parent.matchedString))
     {
      found=true;
      matchedTransaction=transaction2;
      break;
     }
    }
   }

   if(found)
   {
    // A reference from the bank is kept; the matched transaction's reference is used only when the
    // bank gave none.
    if(reference.equals(""))
    {
     transaction.reference=matchedTransaction.reference;
    }

    transaction.category=matchedTransaction.category;

    if(matchedTransaction.splitFlag==true)
    {
     transaction.category="None";
    }

    if(matchedTransaction.transferFlag==true)
    {
     transaction.category="None";
    }

    transaction.transferFlag=matchedTransaction.transferFlag;
    transaction.transferAccount=matchedTransaction.transferAccount;
   }

   if(parent.reconcileOnlineBankTransactions==true)
   {
    transaction.reconciled=true;
   }

   transaction.longDate=date;

   //currency - values are foreign currency
   if(currency.equals("")==false)
   {
    currency=currency.toLowerCase();

    for(int i=0;i<currencyStore1.getNumCurrencies();i++)
    {
     Currency currency1=currencyStore1.getCurrencyFromIndex(i);

     if(currency1.code.equalsIgnoreCase(currency)||currency1.description.toLowerCase().contains(currency))
     {
      if(currency1.code.equals(parent.homeCurrency))
      {
       break;
      }

      transaction.reference=currency1.code+" "+Utilities.numberToString(Math.abs(transaction.amount),false,parent.isEuropeanNumberFormat,parent.isGroupingUsed);
      transaction.amount=Utilities.foreignToHome(transaction.amount,currency1.rate);
      break;
     }
    }
   }

   if(transaction.category.equals(""))
   {
    transaction.category="None";
    addPendingTransactionAndCheckForDuplicate(transaction);
    parent.showMatchedCategories="";
    parent.storeMatchedPosition=0;
    parent.matchedString="";
    onlineBanksEdit++;
   }

   else
   {
    int status=checkForMatchedTransaction(transaction,transactionStore1);

    if(status>0)
    {
     // A matched record gets source -1 rather than its negated value, so every online-bank entry
     // flagged this way reads -1.
     transaction.source=-1;
    }

    // A transfer keeps its accounts but drops the borrowed category before it is queued.
    if(transaction.transferFlag)
    {
     transaction.category="";
    }

    addPendingTransactionAndCheckForDuplicate(transaction);

    //save pair of transactions if it's a transfer
    if(transaction.transferFlag)
    {
     Transaction transaction2=new Transaction();
     transaction2.description=transaction.description;
     transaction2.amount=-transaction.amount;
     transaction2.reference=transaction.reference;
     transaction2.longDate=transaction.longDate;
     transaction2.account=transaction.transferAccount;
     transaction2.transferAccount=transaction.account;
     transaction2.transferFlag=true;
     transaction2.source=transaction.source;

     Account account=accountStore1.getAccountFromName(transaction2.account);

     if(account.type.equals("Cash"))
     {
      transaction2.reconciled=true;
     }

     // The mirror entry is reconciled if its account is Cash or if the online-bank reconcile
     // preference is on.
     if(parent.reconcileOnlineBankTransactions==true)
     {
      transaction2.reconciled=true;
     }

     addPendingTransactionAndCheckForDuplicate(transaction2);
     // The mirror is counted here as well as in the increment below, so one transfer adds two to
     // onlineBanksSuccess.
     onlineBanksSuccess++;
    }

    parent.showMatchedCategories="";
    parent.storeMatchedPosition=0;
    parent.matchedString="";
    onlineBanksSuccess++;
   }

  }//end record loop

  if(parent.ccyv==null)
  {
   currencyStore1.closeCurrencyStore();
  }

  transactionStore1.closeTransactionStoreWithoutSavingIndex();

  if(parent.av==null)
  {
   accountStore1.closeAccountStore();
  }

 }//end syncOnlineBanks2


 /**
  * Sets wearFile for openWear and deleteWear. Returns true only for an existing file with a length
  * above zero.
  */
 boolean checkWear()
 {
  wearFile=new File(parent.getExternalFilesDir(null),"wear.sync");

  if(wearFile.exists()==false)
  {
   return false;
  }

  if(wearFile.length()>0L)
  {
   return true;
  }

  return false;
 }


 boolean openWear()
 {
  try
  {
   dataInput=new DataInputStream(new FileInputStream(wearFile));
  }

  catch(Exception ex)
  {
   System.out.println(ex.toString());
   return false;
  }

  return true;
 }


 void deleteWear()
 {
  if(wearFile.exists()==false)
  {
   return;
  }

  try
  {
   dataInput.close();
   wearFile.delete();
  }

  catch(Exception ex)
  {
   System.out.println(ex.toString());
   return;
  }

 }


 /**
  * Reads one length-prefixed, encrypted UTF-8 string. A zero or negative length, a read error or
  * the end of file gives "", which ends syncWear2's loop.
  */
 String getNextWearString()
 {
  int len;
  byte [] b;
  String s="";

  try
  {
   len=dataInput.readInt();

   if(len<=0)
   {
    return s;
   }

   b=new byte[len];
   dataInput.read(b,0,len);
   Encrypt.encrypt(b);

   try
   {
    // A bad encoding leaves s as "", which also ends the caller's loop.
    s=new String(b,"UTF8");
   }

   catch(UnsupportedEncodingException uee)
   {
   }

  }

  catch(IOException ioe)
  {
  }

  return(s);
 }


 void syncWear()
 {
  //close open views
  closeAllOpenViews();
  syncWear2();
 }


 /**
  * Each wear entry is "YYYY-MM-DD", one separator character, then spoken text. parseVoiceInput
  * builds the transaction from the text, and the date part replaces its date.
  */
 void syncWear2()
 {
  if(!openWear())
  {
   Toast.makeText(parent,"Could not open wear.sync",Toast.LENGTH_LONG).show();
   return;
  }

  //load record and decrypt
  while(true)
  {
   String s=getNextWearString();

   if(s.equals(""))
   {
    break;
   }

   //create transaction
   String day=s.substring(0,0+10);
   // The text starts at index 11, after the 10-character date and one separator character.
   String desc=s.substring(11);

   Transaction transaction=new Transaction();

   // The new Transaction built above is replaced straight away by the parsed one.
   transaction=parent.parseVoiceInput(desc,true);

   //replace date in transaction
   cal = Calendar.getInstance();
   // The year, month and day are taken at fixed offsets. Calendar months count from zero, hence
   // the minus one. The time of day stays at the moment getInstance was called.
   cal.set(Calendar.YEAR,Utilities.holdingToNumber(day.substring(0,4),0));
   cal.set(Calendar.MONTH,Utilities.holdingToNumber(day.substring(5,7),0)-1);
   cal.set(Calendar.DAY_OF_MONTH,Utilities.holdingToNumber(day.substring(8,10),0));
   parent.genericDate=cal.getTime();
   transaction.longDate=parent.genericDate.getTime();

   transaction.source=6;

   //if category is empty, set uncategorised, negate amount and leave for editing
   if(transaction.category.equals("")&&transaction.transferFlag==false)
   {
    transaction.category="None";
    transaction.amount=-transaction.amount;
    addPendingTransactionAndCheckForDuplicate(transaction);
    parent.showMatchedCategories="";
    parent.storeMatchedPosition=0;
    parent.matchedString="";
    wearEdit++;
    continue;
   }

   // Categorised entries and transfers are queued as parsed, with no sign change.
   addPendingTransactionAndCheckForDuplicate(transaction);

   //save pair of transactions if it's a transfer
   if(transaction.transferFlag)
   {
    Transaction transaction2=new Transaction();
    transaction2.description=transaction.description;
    transaction2.amount=-transaction.amount;
    transaction2.reference=transaction.reference;
    transaction2.longDate=transaction.longDate;
    transaction2.account=transaction.transferAccount;
    transaction2.transferAccount=transaction.account;
    transaction2.transferFlag=true;
    transaction2.source=transaction.source;

    //mark as reconciled if it's a cash account
    AccountStore accountStore1=new AccountStore(parent,true);
    // A new account store is opened and closed for every transfer mirror, just to test whether the
    // other account is Cash.
    Account account=accountStore1.getAccountFromName(transaction2.account);

    if(account.type.equals("Cash"))
    {
     transaction2.reconciled=true;
    }

    accountStore1.closeAccountStore();
    addPendingTransactionAndCheckForDuplicate(transaction2);
   }

   parent.showMatchedCategories="";
   parent.storeMatchedPosition=0;
   parent.matchedString="";
   wearSuccess++;
  }
 }//end syncWear2


 /**
  * Always appends the transaction. If an earlier pending entry has the same account, the exact
  * same amount and the same day, a positive source is first negated to flag it.
  */
 void addPendingTransactionAndCheckForDuplicate(Transaction transaction)
 {

  if(parent.pendingTransactions==null)
  {
   parent.pendingTransactions=new Vector<>();
  }

  int n=parent.pendingTransactions.size();

  // The first entry has nothing to compare with and is added as is.
  if(n==0)
  {
   parent.pendingTransactions.addElement(transaction);
   return;
  }

  //negate the source if a pending transaction has the same account, amount and day
  for(int i=0;i<n;i++)
  {
   Transaction transaction1=parent.pendingTransactions.elementAt(i);

   // For example, two pending entries on the same account for -500 on the same day flag the
   // second, so a source of 5 becomes -5. A source that is already negative stays as it is.
   if(transaction1.account.equals(transaction.account)&&transaction1.amount==transaction.amount&&Utilities.longToDays(transaction1.longDate)==Utilities.longToDays(transaction.longDate))
   {
    if(transaction.source>0)
    {
     transaction.source=-transaction.source;
    }

    // Setting i to n stops the loop after the first match.
    i=n;//force break
   }
  }

  parent.pendingTransactions.addElement(transaction);
 }


 /**
  * Copies the whole stream into file in 8192-byte chunks, overwriting the file. It closes both
  * streams, so the caller must not reuse inputStream.
  */
 boolean copyInputStreamToFile(InputStream inputStream,File file)
 {
  try
  {
   OutputStream outputStream=new FileOutputStream(file);
   byte[] buf=new byte[8192];
   int len;

   // read returns -1 at the end of the stream. The loop also stops on a zero-length read.
   while((len=inputStream.read(buf))>0)
   {
    outputStream.write(buf, 0, len);
   }

   inputStream.close();
   outputStream.close();
  }

  catch(IOException e)
  {
   System.out.println("Error " + e.toString());
   return false;
  }

   return true;
  }


 /**
  * Copies file into outputStream and closes the stream, so ownership of the caller's stream passes
  * to this method. It returns false on any IOException.
  */
 boolean copyFileToOutputStream(File file,OutputStream outputStream)
 {
  try
  {
   InputStream inputStream=new FileInputStream(file);
   byte[] buf=new byte[8192];
   int len;

   while((len=inputStream.read(buf))>0)
   {
    outputStream.write(buf,0,len);
   }

   inputStream.close();
   outputStream.close();
  }

  catch(IOException e)
  {
   System.out.println("Error "+e.toString());
   return false;
  }

  return true;
 }


 /**
  * Overwrites file2 with a copy of file1.
  */
 boolean copyFileUsingStream(File file1,File file2)
 {
  return copyFileUsingStream(file1,file2,false);
 }


 //if append==true the destination file is appended rather than overwritten
 boolean copyFileUsingStream(File file1,File file2,boolean append)
 {
  try
  {
   InputStream is=new FileInputStream(file1);
   // FileOutputStream's append flag decides whether file2 is extended or truncated first.
   OutputStream os=new FileOutputStream(file2,append);
   byte[] buf=new byte[1024];
   int len;

   while((len=is.read(buf))>0)
   {
    os.write(buf, 0, len);
   }

   is.close();
   os.close();
  }

  catch(IOException e)
  {
   System.out.println("Error "+e.toString()+" copying "+file1.toString()+" to "+file2.toString());
   return false;
  }

  return true;
 }


 /**
  * Writes l as 8 big-endian bytes, replacing any existing content. Errors are silently ignored.
  */
 void writeSingleLongFile(File file,long l)
 {
  DataOutputStream dataOutput;

  try
  {
   dataOutput=new DataOutputStream(new FileOutputStream (file));
   dataOutput.writeLong(l);
   dataOutput.close();
  }

  catch(IOException ioe)
  {
  }

 }


 /**
  * Opening and closing a FileOutputStream creates the file or truncates it to zero bytes. Returns
  * whether that worked.
  */
 boolean writeEmptyFile(File file)
 {
  boolean success=false;

  try
  {
   FileOutputStream fileOutputStream=new FileOutputStream(file);
   fileOutputStream.close();
   success=true;
  }

  catch(IOException e)
  {
   System.out.println("Error writing empty file: "+e.toString());
  }

  return success;
 }


 /**
  * Quiet mode skips all progress messages and the finishing steps that depend on them.
  */
 void syncData2(boolean quiet)
 {
  syncData2(quiet,false);
 }


 /**
  * Applies each Jabp.sync record to the local stores, then truncates Jabp.sync. It then appends
  * every local sync-store record to JabpLite.sync, re-encrypted, so the other side can apply them.
  * When usingSyncFiles is false, the local sync store is cleared here; otherwise the upload
  * callback clears it after JabpLite.sync has been sent.
  */
 void syncData2(boolean quiet,boolean usingSyncFiles)
 {
  // A progress line is shown every 20 records.
  int smallIncrement=20;

  //close open views
  closeAllOpenViews();

  // The parent's sync store is closed first and reopened as a new SyncStore before its records are
  // read.
  if(parent.sync!=null)
  {
   parent.sync.closeSyncStore();
  }

  getRoot();

  //sync step 1 - read from Jabp.sync
  try
  {
   currentFile=new File(root+directory+"Jabp.sync");

   // A missing Jabp.sync only skips the read phase. Local changes are still written to
   // JabpLite.sync.
   if(currentFile.exists())
   {
    dataInput=new DataInputStream(new FileInputStream(currentFile));
    eofflag=false;
   }

   else
   {
    eofflag=true;
   }

  }

  catch (IOException ioe)
  {
   Toast.makeText(parent,"Error opening Jabp.sync",Toast.LENGTH_LONG).show();
   return;
  }

  catch(SecurityException se)
  {
   Toast.makeText(parent,"Security error opening Jabp.sync",Toast.LENGTH_LONG).show();
   return;
  }

  //open record stores
  AccountStore accountStore1=new AccountStore(parent,true);
  CategoryStore categoryStore2=new CategoryStore(parent,true);
  CurrencyStore currencyStore1=new CurrencyStore(parent,true);
  InvestmentStore investmentStore1=new InvestmentStore(parent,true);
  RegularStore regularStore1=new RegularStore(parent,true);
  TransactionStore transactionStore1=new TransactionStore(parent,new Account(),true);
  StandingOrderStore standingOrderStore1=new StandingOrderStore(parent,true);
  PreferenceStore preferenceStore1=new PreferenceStore(parent,true);

  //read first record
  if(!quiet)
  {
   show("Reading Jabp.sync");
  }

  // Reset here for each run. syncWithDropbox relies on these values after the call.
  syncImport=0;
  syncExport=0;
  syncDuplicates=0;

  while(true)
  {
   // eofflag may already be true from the open step, or it is set by receiveNumber at the end of
   // the file.
   if(eofflag)
   {
    break;
   }

   //read from Jabp.sync
   int type=receiveNumber();

   // Each entry is an int type followed by a length-prefixed record. The end of the file can only
   // fall cleanly between entries.
   if(eofflag)
   {
    break;
   }

   //decrypt
   byte r[]=receiveRecord();
   // Every record passes through Encrypt.encrypt before it is parsed. The same call is applied in
   // the write phase below.
   r=Encrypt.encrypt(r);

   //write to local record store; a negative type means the record was deleted
   int rectype=type;
   boolean isAdded=true;

   // A negative type means the record was deleted, so -7 deletes a transaction and 7 adds one.
   if(type<0)
   {
    rectype=-rectype;
    isAdded=false;
   }

   // Types: 1 account, 2 category, 3 currency, 4 investment, 5 regular, 6 standing order, 7 and 8
   // transactions, 9 preferences, 10 reconcile flag, 11 investment price, 12 exchange rate.
   if(rectype==1)
   {
    // Accounts and investments that name an unknown currency are saved in the home currency, so
    // every record refers to a currency that exists.
    Account account=accountStore1.fromByteArray(r);
    Currency currency=new Currency();
    currency.code=account.currency;

    //set to home currency if currency does not exist
    if(currencyStore1.lookUpIndex(currency)<0)
    {
     account.currency=parent.homeCurrency;
    }

    if(isAdded==true)
    {
     accountStore1.saveNewAccount(account);
    }

    else
    {
     // Deletes are matched by name, not by record id, because ids differ between the two sides.
     account=accountStore1.getAccountFromName(account.name);
     accountStore1.deleteAccount(account);
     int recordNumber1=accountStore1.lookUpIndex(account);
     accountStore1.deleteIndex(recordNumber1);
    }

   }

   if(rectype==2)
   {
    Category category=categoryStore2.fromByteArray(r);

    if(isAdded==true)
    {
     categoryStore2.saveNewCategory(category);
    }

    else
    {
     category=categoryStore2.getCategoryFromName(category.name);
     categoryStore2.deleteCategory(category);
     int recordNumber1=categoryStore2.lookUpIndex(category);
     categoryStore2.deleteIndex(recordNumber1);
    }

   }

   if(rectype==3)
   {
    Currency currency=currencyStore1.fromByteArray(r);

    if(isAdded==true)
    {
     currencyStore1.saveNewCurrency(currency);
    }

    else
    {
     currency=currencyStore1.getCurrencyFromName(currency.code);
     currencyStore1.deleteCurrency(currency);
     int recordNumber1=currencyStore1.lookUpIndex(currency);
     currencyStore1.deleteIndex(recordNumber1);
    }

   }

   // The old rate is kept in oldRate before the new rate is copied onto the existing currency. No
   // other field of the incoming record is used.
   if(rectype==12)//updateExchangeRate
   {
    Currency currency=currencyStore1.fromByteArray(r);
    Currency currency2=currencyStore1.getCurrencyFromName(currency.code);
    currency2.oldRate=currency2.rate;
    currency2.rate=currency.rate;
    currencyStore1.saveExistingCurrency(currency2);
   }

   if(rectype==4)
   {
    Investment investment=investmentStore1.fromByteArray(r);
    Currency currency=new Currency();
    currency.code=investment.currency;

    //set to home currency if currency does not exist
    if(currencyStore1.lookUpIndex(currency)<0)
    {
     investment.currency=parent.homeCurrency;
    }

    if(isAdded==true)
    {
     investmentStore1.saveNewInvestment(investment);
    }

    else
    {
     investment=investmentStore1.getInvestmentFromName(investment.name);
     investmentStore1.deleteInvestment(investment);
     int recordNumber1=investmentStore1.lookUpIndex(investment);
     investmentStore1.deleteIndex(recordNumber1);
    }

   }

   // Only the price and its date are copied onto the existing investment.
   if(rectype==11)//updateInvestmentPrice
   {
    Investment investment=investmentStore1.fromByteArray(r);
    Investment investment2=investmentStore1.getInvestmentFromName(investment.name);
    investment2.price=investment.price;
    investment2.priceLongDate=investment.priceLongDate;
    investmentStore1.saveExistingInvestment(investment2);
   }

   if(rectype==5)
   {
    Regular regular=regularStore1.fromByteArray(r);

    if(isAdded==true)
    {
     regularStore1.saveNewRegular(regular);
    }

    else
    {
     regular=regularStore1.getRegularFromName(regular.description);
     regularStore1.deleteRegular(regular);
     int recordNumber1=regularStore1.lookUpIndex(regular);
     regularStore1.deleteIndex(recordNumber1);
    }

   }

   if(rectype==6)
   {
    StandingOrder standingOrder=standingOrderStore1.fromByteArray(r);

    if(isAdded==true)
    {
     standingOrderStore1.saveNewStandingOrder(standingOrder);
    }

    else
    {
     standingOrder=standingOrderStore1.getStandingOrderFromName(standingOrder.description);

     // A standing order deleted on the other side but never seen here is skipped rather than
     // failing.
     if(standingOrder!=null)
     {
      standingOrderStore1.deleteStandingOrder(standingOrder);
      standingOrderStore1.deleteIndex(standingOrder);
     }
    }

   }

   // Both transaction types are saved and deleted. Only type 7 runs the duplicate check and
   // updates account and category balances.
   if(rectype==7||rectype==8)
   {
    //transaction
    Transaction transaction=transactionStore1.fromByteArray(r);
    Account account=new Account();
    account.name=transaction.account;
    // Loads the index of the transaction's own account, so the match check and any save work on
    // that account.
    transactionStore1.getIndex (account);

    //sync step 3 - if added then check for matching transaction
    if(isAdded==true&&rectype==7)
    {
     // For example, the same day and amount with a different description gives 1. The record is
     // queued with source -1 for a manual decision instead of being saved.
     int isDuplicate=checkForMatchedTransaction(transaction,transactionStore1);

     if(isDuplicate>0)
     {
      //full match - ignore
      if(isDuplicate==2)
      {
       syncDuplicates++;
      }

      //same date and amount only - add to pending transactions for a manual check
      if(isDuplicate==1)
      {
       transaction.source=-1;
       addPendingTransactionAndCheckForDuplicate(transaction);
       syncToCheckManually++;
      }

      // Skips the save and also skips syncImport++ below, so such records count only as duplicates
      // or manual checks.
      continue;
     }


    }


    //sync step 4 - if delete then delete transaction; if add then add transaction
    if(isAdded==true)
    {
     // hoursOffset is added only after the duplicate check, which compared the unshifted date.
     transaction.longDate=transaction.longDate+hoursOffset;
     transaction.id=transactionStore1.saveNewTransaction(transaction);

     // Saves the index just updated by saveNewTransaction.
     transactionStore1.setIndex(account);

     if(rectype==7)//balances only updated for record type 7
     {
      //get associated account and category and update balances as this transaction is added
      Account account2=accountStore1.getAccountFromName(account.name);
      // updateBalance(new, null) adds the transaction's effect. Split transactions update each
      // split's category; transfers update no category.
      account2.updateBalance(transaction,null,parent.todayDays);
      accountStore1.saveExistingAccount(account2);

      if(transaction.transferFlag==false)
      {
       if(transaction.splitFlag==false)
       {
        Category category=categoryStore2.getCategoryFromName(transaction.category);
        category.updateBalance(transaction,null);
        categoryStore2.saveExistingCategory(category);
       }

       else
       {
        for(int w=0;w<transaction.ss.size();w++)
        {
         Split split=transaction.ss.getSplit(w);
         Category category=categoryStore2.getCategoryFromName(split.category);
         category.updateBalance(split,null);
         categoryStore2.saveExistingCategory(category);
        }

       }

      }

     }

    }

    else
    {
     //sync step 5 - try to find a match in the transactionStore and if necessary update balances, then delete transaction
     Transaction transaction2=getMatchedTransaction(transaction,transactionStore1);

     // The transaction to delete must match on day, amount, description, category (or both being
     // transfers) and reference. With no such match the delete is ignored.
     if(transaction2!=null)
     {
      if(rectype==7)//balances only updated for record type 7
      {
       if(transaction2.splitFlag==true)
       {
        for(int w=0;w<transaction2.ss.size();w++)
        {
         Split split=transaction2.ss.getSplit(w);
         Category category=categoryStore2.getCategoryFromName(split.category);
         category.updateBalance(null,split);
         categoryStore2.saveExistingCategory(category);
        }

       }

       else
       {
        if(transaction2.transferFlag==false)
        {
         Category category=categoryStore2.getCategoryFromName(transaction2.category);
         category.updateBalance(null,transaction2);
         categoryStore2.saveExistingCategory(category);
        }

       }

      }

      // The record and its index entry are removed before the index is saved. The account balance
      // is then reversed with updateBalance(null, old).
      transactionStore1.deleteTransaction(transaction2);

      transactionStore1.deleteIndex(transaction2);

      transactionStore1.setIndex(account);

      if(rectype==7)//balances only updated for record type 7
      {
       Account account2=accountStore1.getAccountFromName(account.name);
       account2.updateBalance(null,transaction2,parent.todayDays);
       accountStore1.saveExistingAccount(account2);
      }

     }

    }

   }//end rectype 7 and 8


   //try to find a match in the transactionStore and if necessary update reconcile flag
   if(rectype==10)
   {
    // Type 10 finds the stored twin of the incoming transaction and copies only its reconciled
    // flag across.
    Transaction transaction=transactionStore1.fromByteArray(r);
    Account account=new Account();
    account.name=transaction.account;
    transactionStore1.getIndex (account);
    Transaction transaction2=getMatchedTransaction(transaction,transactionStore1);

    if(transaction2!=null)
    {
     //update account balance for reconciliation
     Account account2=accountStore1.getAccountFromName(account.name);
     // Adds the incoming version and removes the stored one from the account, so the balance
     // reflects the change in reconciled state.
     account2.updateBalance(transaction,null,parent.todayDays);
     account2.updateBalance(null,transaction2,parent.todayDays);
     accountStore1.saveExistingAccount(account2);

     transaction2.reconciled=transaction.reconciled;
     transactionStore1.saveExistingTransaction(transaction2);
    }

   }//end rectype==10

   // The preference record is handed to the preference store, which is closed at the end of the
   // method.
   if(rectype==9)//preferences
   {
    preferenceStore1.fromByteArray(r);
   }

   // Every record that reaches this point is counted, including types none of the branches above
   // handle.
   syncImport++;

   if(!quiet)
   {
    // Integer division makes this true only for multiples of smallIncrement, for example 20, 40,
    // 60.
    if((syncImport/smallIncrement)*smallIncrement==syncImport)
    {
     show(syncImport+" records read");
    }
   }

  }

  //close Jabp.sync
  try
  {
   // Only closes the stream when the file existed, which is exactly when it was opened above.
   if(currentFile.exists())
   {
    dataInput.close();
   }

  }

  catch(IOException ioe)
  {
   Toast.makeText(parent,"Error closing Jabp.sync",Toast.LENGTH_LONG).show();
   return;
  }

  //empty Jabp.sync
  writeEmptyFile(currentFile);

  //sync step 2 - write to JabpLite.sync
  if(!quiet)
  {
   show("Writing JabpLite.sync");
  }

  try
  {
   // JabpLite.sync is appended to when it already has content, so changes not yet fetched by the
   // other side are kept.
   currentFile=new File(root+directory+"JabpLite.sync");

   if(currentFile.length()>0L)
   {
    dataOutput=new DataOutputStream (new FileOutputStream (currentFile,true));
   }

   else
   {
    dataOutput=new DataOutputStream (new FileOutputStream (currentFile));
   }

  }

  catch(IOException ioe)
  {
   Toast.makeText(parent,"Error opening JabpLite.sync",Toast.LENGTH_LONG).show();
   return;
  }

  catch(SecurityException se)
  {
   Toast.makeText(parent,"Security error opening JabpLite.sync",Toast.LENGTH_LONG).show();
   return;
  }

  // A fresh sync store is opened to read back every local change record.
  parent.sync=new SyncStore(parent,true);

  while(true)
  {
   // Each stored record holds an int type, an int length and the payload. The payload is run
   // through Encrypt.encrypt and written in the same type/length/bytes layout the read phase
   // expects.
   byte [] b=parent.sync.readNextSyncRecord();

   if(b==null)
   {
    break;
   }

   //decrypt and copy
   try
   {
    ByteArrayInputStream bain=new ByteArrayInputStream(b);
    DataInputStream dain=new DataInputStream(bain);
    int t=dain.readInt();//type
    int len=dain.readInt();
    byte [] b2=new byte [len];
    dain.read(b2,0,len);
    dain.close();
    bain.close();
    Encrypt.encrypt(b2);

    //setup for sync file
    dataOutput.writeInt(t);
    dataOutput.writeInt(len);
    dataOutput.write(b2,0,len);
   }

   catch (IOException ioe)
   {
    Toast.makeText(parent,"Error writing JabpLite.sync",Toast.LENGTH_LONG).show();
    return;
   }

   syncExport++;

   if(!quiet)
   {
    if((syncExport/smallIncrement)*smallIncrement==syncExport)
    {
     show(syncExport+" records written");
    }

   }

  }//end JabpLite.sync loop

  try
  {
   dataOutput.close();
  }

  catch(IOException ioe)
  {
   Toast.makeText(parent,"Error closing JabpLite.sync",Toast.LENGTH_LONG).show();
   return;
  }

  // All stores opened above are closed here, and the transaction store saves its index on close.
  parent.sync.closeSyncStore();
  accountStore1.closeAccountStore();
  categoryStore2.closeCategoryStore();
  currencyStore1.closeCurrencyStore();
  investmentStore1.closeInvestmentStore();
  regularStore1.closeRegularStore();
  standingOrderStore1.closeStandingOrderStore();
  transactionStore1.closeTransactionStore();
  preferenceStore1.closePreferenceStore();

  //called with usingSyncFiles==true by syncWithDropbox
  if(usingSyncFiles==false)
  {
   // In local mode the changes have just been written out, so the sync store is emptied now. In
   // Dropbox mode this waits until the upload succeeds.
   parent.sync.deleteSyncStore();
   parent.sync=new SyncStore(parent,false);

   if(!quiet)
   {
    show("Finished");

    // Entries put aside for a manual check go on to the pending form, as after a Dropbox sync.
    if(parent.pendingTransactions!=null)
    {
     // Posted to the handler because this method may run on the background thread, while
     // processPendingTransactions changes the content view.
     parent.handler.post(new Runnable(){public void run(){processPendingTransactions();}});
    }

    else
    {
     showDoneButton();
    }
   }

  }

 }//end syncData2


 //see if transaction matches a transaction in the transactionStore
 //if same date,amount, description, category and reference, return 2, i.e. totally matched
 //if only same date and amount, return 1, i.e. partial match
 int checkForMatchedTransaction(Transaction transaction,TransactionStore transactionStore1)
 {
  //same account, and starting from latest transaction
  int numberOfTransactions=transactionStore1.ht.size();
  // status stays 0 when nothing on that day matches the amount, 1 for a same-day same-amount entry
  // that differs elsewhere, and 2 on a full match.
  int status=0;

  // Walks the account's transactions from one end; the index expression maps k the same way for
  // either sort order.
  for(int k=0;k<numberOfTransactions;k++)
  {
   Transaction transaction2=transactionStore1.getTransactionFromIndex(transactionStore1.normalSortOrder?k:numberOfTransactions-1-k);

   //stop at older dates
   if(Utilities.longToDays(transaction2.longDate)<Utilities.longToDays(transaction.longDate))
   {
    // The loop ends at the first transaction dated earlier than the new one.
    break;
   }

   //same date in new transaction
   if(Utilities.longToDays(transaction2.longDate)==Utilities.longToDays(transaction.longDate))
   {
    if(transaction2.amount==transaction.amount)
    {
     // A full match needs equal description and reference, and either equal categories or both
     // being transfers. A full match returns at once, even if an earlier entry already set status
     // to 1.
     if
     (
      transaction2.description.equals(transaction.description)&&
      (transaction2.category.equals(transaction.category)||transaction2.transferFlag&&transaction.transferFlag)&&
      transaction2.reference.equals(transaction.reference)
     )
     {
      return 2;
     }

     else
     {
      status=1;
     }
    }

   }

  }

  return status;
 }


 /**
  * Uses the same walk and full-match rule as checkForMatchedTransaction, but returns the stored
  * transaction. Returns null when no full match exists.
  */
 Transaction getMatchedTransaction(Transaction transaction,TransactionStore transactionStore1)
 {
  //same account, and starting from latest transaction
  int numberOfTransactions=transactionStore1.ht.size();

  for(int k=0;k<numberOfTransactions;k++)
  {
   Transaction transaction2=transactionStore1.getTransactionFromIndex(transactionStore1.normalSortOrder?k:numberOfTransactions-1-k);

   //stop at older dates
   if(Utilities.longToDays(transaction2.longDate)<Utilities.longToDays(transaction.longDate))
   {
    break;
   }

   //same date in new transaction
   if(Utilities.longToDays(transaction2.longDate)==Utilities.longToDays(transaction.longDate))
   {
    //same details other than date
    if(transaction2.amount==transaction.amount&&transaction2.description.equals(transaction.description)&&(transaction2.category.equals(transaction.category)||transaction2.transferFlag&&transaction.transferFlag)&&transaction2.reference.equals(transaction.reference))
    {
     return transaction2;
    }

   }

  }

  return null;
 }


 /**
  * Reads root+directory+accountName+".qif" into that account. It saves each transaction, updates
  * account and category balances, and writes the mirror side of each transfer to the other
  * account.
  */
 void importQIF(String accountName)
 {
  if(accountName.equals(""))
  {
   return;
  }

  // The date layout is copied once, so changing qifDateFormat during the import has no effect on
  // it.
  int qifType=qifDateFormat;

  eofflag=false;

  show("Importing "+accountName);

  try
  {
   //open QIF file
   currentFile=new File(root+directory+accountName+".qif");

   if(!currentFile.exists())
   {
    show("QIF file does not exist");
    showDoneButton();
    return;
   }

   FileInputStream fileInput=new FileInputStream(currentFile);

   try
   {
    if(useUTF8==true)
    {
     textReader=new InputStreamReader(fileInput,"UTF8");
    }

    else
    {
     textReader=new InputStreamReader(fileInput);
    }

   }

   catch(UnsupportedEncodingException uee)
   {
    System.out.println("UTF8 not supported");
    textReader=new InputStreamReader(fileInput);
   }

  }

  catch (IOException ioe)
  {
   show ("Error in importQIF: " + ioe.toString());
   showDoneButton();
   return;
  }

  //open record stores
  AccountStore accountStore1=new AccountStore(parent,true);
  // getAccountFromName must find accountName, because account.currency and account.name are read
  // right away.
  Account account=accountStore1.getAccountFromName(accountName);
  CategoryStore categoryStore2=new CategoryStore(parent,true);
  TransactionStore transactionStore1=new TransactionStore(parent,account,true);
  CurrencyStore currencyStore1=new CurrencyStore(parent,true);
  Currency currency=currencyStore1.getCurrencyFromName(account.currency);
  // The account's currency is read once and the currency store closed. currency.rate is used later
  // for every conversion.
  currencyStore1.closeCurrencyStore();

  //loop to skip blank lines before header
  String textLine;

  // Leading blank lines are skipped. Reaching the end of the file here ends the import with no
  // records read.
  while(true)
  {
   textLine=receiveText();

   if(eofflag)
   {
    return;
   }

   if(textLine.length()>0)
   {
    break;
   }

  }

  //cope with header in other languages by looking for the "!"
  if(textLine.indexOf("!")>=0)
  {
   // Any header containing "!" is accepted, whatever its type text; a file without one is not
   // imported.
   ;//process QIF data
  }

  else
  {
   return;
  }

  int transactionNumber=0;

  //loop
  while(true)
  {
   // Every record starts from a new Transaction bound to this account, with no split in progress.
   Transaction transaction=new Transaction();
   transaction.account=account.name;
   Split split=new Split();
   boolean categoryFlag=false;
   boolean dollarFlag=false;

   while(true)
   {
    textLine=receiveText();

    if(eofflag)
    {
     break;
    }

    if(textLine.length()==0)
    {
     continue;
    }

    // The first character is the QIF field code and the rest is its value. Blank lines are skipped
    // above, so substring(0,1) always has a character.
    String key=textLine.substring(0,1);
    String value=textLine.substring(1,textLine.length());

    if (key.equals("^"))
    {
     break;
    }

    if(key.equals("P"))
    {
     transaction.description=value;
    }

    if(key.equals("M"))
    {
     transaction.reference=value;
    }

    if(key.equals("T"))
    {
     // T is the total amount, parsed with the European-format setting.
     transaction.amount=Utilities.stringToNumber(value,0,false,parent.isEuropeanNumberFormat);
    }

    if(key.equals("L"))
    {
     if (value.startsWith("["))//transfer
     {
      int valueLength=value.length();
      // "[Name]" in an L line is a transfer to the account inside the brackets.
      Account account2=accountStore1.getAccountFromName(value.substring(1,valueLength-1));
      transaction.transferAccount=account2.name;
      transaction.transferFlag=true;
     }

     else
     {
      Category category=categoryStore2.getCategoryFromName(value);
      transaction.category=category.name;
     }

    }

    if(key.equals("D"))
    {
     //normalise the date to a two digit day and month, then set the calendar according to the format
     int firstSeparator,secondSeparator;
     String firstPart,secondPart;
     // Spaces in dates become zeros and dots become slashes. For example, "d.mm.yy" is read the
     // same as "d/mm/yy".
     value=value.replace(' ','0');
     value=value.replace('.','/');

     // Layouts 0 to 5 have separators. Layout 6 is ISO, read at fixed offsets below.
     if(qifType<6)
     {
      firstSeparator=value.indexOf("/");
      // An apostrophe before the year is preferred, so a "'" layout still parses; otherwise the
      // last "/" is used. lastIndexOf never reports position 0.
      secondSeparator=lastIndexOf(value,"'");

      if(secondSeparator==-1)
      {
       secondSeparator=lastIndexOf(value,"/");
      }

      // Missing or identical separator positions mean there is no day, month and year to split, so
      // the import stops.
      if((firstSeparator==-1)||(secondSeparator==-1)||(firstSeparator==secondSeparator))
      {
       show("Bad date in import file: " +value);
       showDoneButton();
       return;
      }

      firstPart=value.substring(0,firstSeparator);

      // A single-character first part is padded. For example, "d/mm/yy" becomes "0d/mm/yy", so the
      // fixed offsets below line up.
      if(firstSeparator==1)
      {
       firstPart="0"+value.substring(0,firstSeparator);
      }

      secondPart=value.substring(firstSeparator+1,secondSeparator);

      // A single-character second part gets the same padding.
      if(secondSeparator-firstSeparator==2)
      {
       secondPart="0"+value.substring(firstSeparator+1,secondSeparator);
      }
     }

     else
     {
      firstPart="";
      secondPart="";
      secondSeparator=0;
     }

     // Layouts 0 to 3 keep two year digits and 4 to 5 keep four, so value always ends up as
     // "xx/xx/yy" or "xx/xx/yyyy".
     if(qifType<4)
     {
      value=firstPart+"/"+secondPart+"/"+value.substring(secondSeparator+1,secondSeparator+3);
     }

     if((qifType>3)&&(qifType<6))
     {
      value=firstPart+"/"+secondPart+"/"+value.substring(secondSeparator+1,secondSeparator+5);
     }

     // Layouts 0 and 2 are day-first; 1 and 3 are month-first. Two-digit years are read with "20"
     // in front.
     if((qifType==0)||(qifType==2))
     {
      cal.set(Calendar.DAY_OF_MONTH,getInt(value.substring(0,2)));
      cal.set(Calendar.MONTH,getInt(value.substring(3,5))-1);
      cal.set(Calendar.YEAR,getInt("20"+value.substring(6,8)));
     }

     if((qifType==1)||(qifType==3))
     {
      cal.set(Calendar.MONTH,getInt(value.substring(0,2))-1);
      cal.set(Calendar.DAY_OF_MONTH,getInt(value.substring(3,5)));
      cal.set(Calendar.YEAR,getInt("20"+value.substring(6,8)));
     }

     if(qifType==4)
     {
      cal.set(Calendar.DAY_OF_MONTH,getInt(value.substring(0,2)));
      cal.set(Calendar.MONTH,getInt(value.substring(3,5))-1);
      cal.set(Calendar.YEAR,getInt(value.substring(6,10)));
     }

     if(qifType==5)
     {
      cal.set(Calendar.MONTH,getInt(value.substring(0,2))-1);
      cal.set(Calendar.DAY_OF_MONTH,getInt(value.substring(3,5)));
      cal.set(Calendar.YEAR,getInt(value.substring(6,10)));
     }

     //iso format
     if(qifType==6)
     {
      cal.set(Calendar.YEAR,getInt(value.substring(0,4)));
      cal.set(Calendar.MONTH,getInt(value.substring(5,7))-1);
      cal.set(Calendar.DAY_OF_MONTH,getInt(value.substring(8,10)));
     }

     // cal is the shared Calendar. Only the year, month and day are set, so the time of day is
     // whatever cal last held.
     transaction.longDate=cal.getTime().getTime();
    }

    if(key.equals("C"))
    {
     // Any non-empty cleared-status value marks the transaction reconciled.
     if(value.equals("")==false)
     {
      transaction.reconciled=true;
     }

    }

    if(key.equals("S"))
    {
     categoryFlag=true;
     String categoryName;

     if(value.startsWith("["))//split transfer
     {
      int valueLength=value.length();
      // The lookup result for a split transfer is not used. The split is filed under the
      // "SplitTransfer" category.
      accountStore1.getAccountFromName(value.substring(1,valueLength-1));
      Category category=categoryStore2.getCategoryFromName("SplitTransfer");
      categoryName=category.name;
     }

     else
     {
      Category category=categoryStore2.getCategoryFromName(value);
      categoryName=category.name;
     }

     split.category=categoryName;
    }

    if(key.equals("$"))
    {
     split.amount=Utilities.stringToNumber(value,0,false,parent.isEuropeanNumberFormat);
     dollarFlag=true;
    }

    // A split is complete once its S and $ lines have both been seen, in any order; E is optional.
    if((categoryFlag==true)&&(dollarFlag==true))
    {
     // A split is added when both its S and $ lines have arrived. Both flags are then cleared and
     // a fresh Split is started.
     transaction.splitFlag=true;

     if(transaction.ss==null)
     {
      transaction.ss=new SplitStore();
     }

     transaction.ss.addSplit(split);
     categoryFlag=false;
     dollarFlag=false;
     split=new Split();//to reset
    }

   }

   //write transaction
   if(eofflag)
   {
    // A file that ends without a closing "^" drops the record in progress.
    break;
   }

   //if foreign currency then add info to old reference
   if(account.currency.equals(parent.homeCurrency)==true);
   else
   {
    // For a foreign-currency account, the original amount goes into the reference as "CODE
    // amount", in front of any existing reference with a "|" between. exportQIF reads it back from
    // there.
    if(transaction.reference.equals(""))
    {
     transaction.reference=account.currency+" "+Utilities.numberToString(Math.abs(transaction.amount),false,parent.isEuropeanNumberFormat,isGroupingUsed);
    }

    else
    {
     transaction.reference=account.currency+" "+Utilities.numberToString(Math.abs(transaction.amount),false,parent.isEuropeanNumberFormat,isGroupingUsed)+"|"+transaction.reference;
    }

    //convert to home currency value, and each split too if it is split
    transaction.amount=Utilities.foreignToHome(transaction.amount,currency.rate);

    // Each split amount is converted too.
    if(transaction.splitFlag)
    {
     int ssSize=transaction.ss.size();

     for(int w=0;w<ssSize;w++)
     {
      Split split2=transaction.ss.getSplit(w);
      split2.amount=Utilities.foreignToHome(split2.amount,currency.rate);
      transaction.ss.setSplit(split2,w);
     }

    }

   }

   //opening balance transactions set account.open instead of being imported
   if(transaction.description.toLowerCase().startsWith("opening balance"))
   {
    // An "opening balance" record is never imported as a transaction. When exportOpeningBalance is
    // on, it replaces account.open instead.
    if(exportOpeningBalance)//overwrite existing opening balance
    {
     // The totals move by the difference. For example, open 100 and current 500 with an imported
     // opening of 150 gives current 550 and open 150.
     account.current=account.current+transaction.amount-account.open;
     account.today=account.today+transaction.amount-account.open;
     account.reconciled=account.reconciled+transaction.amount-account.open;
     account.open=transaction.amount;
     accountStore1.saveExistingAccount(account);
    }

    continue;
   }

   // Plain transactions with no category get "None". The single & still evaluates both sides,
   // which gives the same result for booleans.
   if(transaction.category.equals("")&&transaction.transferFlag==false&transaction.splitFlag==false)
   {
    Category category=categoryStore2.getCategoryFromName("None");
    transaction.category=category.name;
   }

   //increment category balances
   if(transaction.splitFlag)
   {
    // Each split's category balance is increased here.
    for(int w=0;w<transaction.ss.size();w++)
    {
     Split split2=transaction.ss.getSplit(w);
     Category category=categoryStore2.getCategoryFromName(split2.category);
     category.updateBalance(split2,null);
     categoryStore2.saveExistingCategory(category);
    }

   }

   // A transfer with no payee gets "Name (transfer)" as its description.
   if(transaction.transferFlag&&transaction.description.equals(""))
   {
    transaction.description=transaction.transferAccount+ " (transfer)";
   }

   //don't import duplicate transfers
   //ignore transfers optionally too
   if(transactionStore1.isDuplicateTransfer(transaction)||(transaction.transferFlag&&!includeTransfers))
   {
    // Skips transfers already present, and every transfer when includeTransfers is off.
    continue;
   }

   //save transaction
   transaction.id=transactionStore1.saveNewTransaction(transaction);

   //report number of transactions
   transactionNumber++;

   // True only for multiples of 100, so progress shows at 100, 200, and so on.
   if(transactionNumber==transactionNumber/100*100)
   {
    show(transactionNumber+" transactions");
   }

   //add transaction to account
   account.updateBalance(transaction,null,todayDays);
   // Saved after every transaction, so the stored balance keeps up with the store.
   accountStore1.saveExistingAccount(account);

   //increment category balance
   if(transaction.splitFlag||transaction.transferFlag);
   else
   {
    Category category=categoryStore2.getCategoryFromName(transaction.category);
    category.updateBalance(transaction,null);
    categoryStore2.saveExistingCategory(category);
   }

   if(transaction.transferFlag)
   {
    //edit duplicate copy of transaction
    Transaction transaction2=new Transaction();
    // The mirror copies the transaction, flips the sign and swaps the two accounts.
    transaction2=transaction2.clone(transaction);
    transaction2.amount=-transaction.amount;
    transaction2.transferAccount=account.name;
    transaction2.transferFlag=true;
    transaction2.account=transaction.transferAccount;

    if(transaction2.description.equals(""))
    {
     transaction2.description=transaction2.transferAccount+ " (transfer)";
    }

    //get other account and save new transaction as duplicate
    Account account2=accountStore1.getAccountFromName(transaction2.account);
    // The current index is saved, the other account's index loaded, the mirror saved, and then the
    // two swap back. Each account's index is always saved before the switch.
    transactionStore1.setIndex(account);
    transactionStore1.getIndex(account2);
    transaction2.id=transactionStore1.saveNewTransaction(transaction2);
    transactionStore1.setIndex(account2);
    transactionStore1.getIndex(account);

    //update balance of the other account
    account2.updateBalance(transaction2,null,todayDays);
    accountStore1.saveExistingAccount(account2);
   }

  }//end of loop for transactions

  //close stores
  transactionStore1.closeTransactionStore();
  // Reached only at the end of the file. The transaction store is closed first, which saves the
  // last index.
  categoryStore2.closeCategoryStore();
  accountStore1.closeAccountStore();
  show("Finished importing file");
 }


 /**
  * Tries accountName+".ofx", then ".ofc". For each STMTTRN block it reads NAME, MEMO, TRNAMT and
  * DTPOSTED into a reconciled transaction, then saves it and updates account and category
  * balances. Splits, transfers and opening balances are not handled.
  */
 void importOFX(String accountName)
 {
  if(accountName.equals(""))
  {
   return;
  }

  eofflag=false;
  show("Importing "+accountName);

  try
  {
   //open OFX/OFC file
   currentFile=new File(root+directory+accountName+".ofx");

   if(!currentFile.exists())
   {
    currentFile=new File(root+directory+accountName+".ofc");
   }

   if(!currentFile.exists())
   {
    show("OFX/OFC file does not exist");
    showDoneButton();
    return;
   }

   FileInputStream fileInput=new FileInputStream(currentFile);

   try
   {
    if(useUTF8==true)
    {
     textReader=new InputStreamReader(fileInput,"UTF8");
    }

    else
    {
     textReader=new InputStreamReader(fileInput);
    }

   }

   catch(UnsupportedEncodingException uee)
   {
    System.out.println("UTF8 not supported");
    textReader=new InputStreamReader(fileInput);
   }

  }

  catch (IOException ioe)
  {
   show ("Error in importOFX: " + ioe.toString());
   showDoneButton();
   return;
  }

  //open record stores
  AccountStore accountStore1=new AccountStore(parent,true);
  Account account=accountStore1.getAccountFromName(accountName);
  CategoryStore categoryStore2=new CategoryStore(parent,true);
  TransactionStore transactionStore1=new TransactionStore(parent,account,true);
  CurrencyStore currencyStore1=new CurrencyStore(parent,true);
  Currency currency=currencyStore1.getCurrencyFromName(account.currency);
  currencyStore1.closeCurrencyStore();
  String textLine;

  //OFX parser
  int transactionNumber=0;

  while(true)
  {
   textLine=receiveText();

   if(eofflag)
   {
    break;
   }

   // Everything outside a STMTTRN block, including headers, is skipped.
   if(textLine.length()==0)
   {
    continue;
   }

   //start of transaction data
   if(textLine.indexOf("<STMTTRN>")<0)
   {
    continue;
   }

   //process transaction data
   Transaction transaction=new Transaction();
   // Every imported transaction is marked reconciled.
   transaction.reconciled=true;
   transaction.account=account.name;

   while(true)
   {
    textLine=receiveText();

    if(eofflag)
    {
     break;
    }

    if(textLine.length()==0)
    {
     continue;
    }

    //end of transaction data
    if(textLine.indexOf("</STMTTRN>")>=0)
    {
     break;
    }

    //description
    if(textLine.indexOf("<NAME>")>=0)
    {
     int p1=textLine.indexOf("<NAME>");
     int p2=textLine.indexOf("</NAME>");

     // The closing tag is optional, since SGML-style OFX leaves it out. Without it, the value runs
     // to the end of the line.
     if(p2<0)
     {
      p2=textLine.length();
     }

     // p1+6 skips the six characters of "<NAME>", and "<MEMO>" below has the same length.
     transaction.description=textLine.substring(p1+6,p2);
    }

    //reference
    if(textLine.indexOf("<MEMO>")>=0)
    {
     int p1=textLine.indexOf("<MEMO>");
     int p2=textLine.indexOf("</MEMO>");

     if(p2<0)
     {
      p2=textLine.length();
     }

     transaction.reference=textLine.substring(p1+6,p2);
    }

    //amount
    if(textLine.indexOf("<TRNAMT>")>=0)
    {
     int p1=textLine.indexOf("<TRNAMT>");
     int p2=textLine.indexOf("</TRNAMT>");

     if(p2<0)
     {
      p2=textLine.length();
     }

     // p1+8 skips the eight characters of "<TRNAMT>".
     transaction.amount=Utilities.stringToNumber(textLine.substring(p1+8,p2),0,false,parent.isEuropeanNumberFormat);
    }

    //date
    if(textLine.indexOf("<DTPOSTED>")>=0)
    {
     int p1=textLine.indexOf("<DTPOSTED>");
     // The first eight characters after the tag are read as YYYYMMDD; any time part is ignored.
     // cal keeps its previous time of day.
     String d=textLine.substring(p1+10,p1+18);
     cal.set(Calendar.YEAR,getInt(d.substring(0,4)));
     cal.set(Calendar.MONTH,getInt(d.substring(4,6))-1);
     cal.set(Calendar.DAY_OF_MONTH,getInt(d.substring(6,8)));
     transaction.longDate=cal.getTime().getTime();
    }

   }

   // A block still open at the end of the file is dropped.
   if(eofflag)
   {
    break;
   }

   //write transaction
   //if foreign currency then add info to old reference
   if(account.currency.equals(parent.homeCurrency)==true);
   else
   {
    if(transaction.reference.equals(""))
    {
     transaction.reference=account.currency+" "+Utilities.numberToString(Math.abs(transaction.amount),false,parent.isEuropeanNumberFormat,isGroupingUsed);
    }

    else
    {
     transaction.reference=account.currency+" "+Utilities.numberToString(Math.abs(transaction.amount),false,parent.isEuropeanNumberFormat,isGroupingUsed)+"|"+transaction.reference;
    }

    //convert to home currency value
    transaction.amount=Utilities.foreignToHome(transaction.amount,currency.rate);
   }

   // Transactions here never have transfer or split flags set, so every one without a category
   // gets "None".
   if(transaction.category.equals("")&&transaction.transferFlag==false&transaction.splitFlag==false)
   {
    Category category=categoryStore2.getCategoryFromName("None");
    transaction.category=category.name;
   }

   //save transaction
   transaction.id=transactionStore1.saveNewTransaction(transaction);

   //report number of transactions
   transactionNumber++;

   if(transactionNumber==transactionNumber/100*100)
   {
    show(transactionNumber+" transactions");
   }

   //add transaction to account
   account.updateBalance(transaction,null,todayDays);
   accountStore1.saveExistingAccount(account);

   //increment category balance
   if(transaction.splitFlag||transaction.transferFlag);
   else
   {
    Category category=categoryStore2.getCategoryFromName(transaction.category);
    category.updateBalance(transaction,null);
    categoryStore2.saveExistingCategory(category);
   }

  }//end of loop for transactions

  //close stores and streams
  transactionStore1.closeTransactionStore();
  categoryStore2.closeCategoryStore();
  accountStore1.closeAccountStore();
  show("Finished importing file");
 }


 /**
  * Writes account's transactions between fromDate and toDate, by calendar day, to
  * root+directory+account.name+".qif". Output starts with an account-type header and an optional
  * opening balance. Foreign-currency amounts are taken from the reference text that importQIF or
  * the pending sync writes.
  */
 void exportQIF(Account account,Date fromDate,Date toDate)
 {
  //create file
  show("Exporting "+account.name);

  try
  {
   // Any existing file of the same name is deleted first, so each export replaces it.
   currentFile=new File(root+directory+account.name+".qif");

   if(currentFile.exists())
   {
    currentFile.delete();
   }

   dataOutput=new DataOutputStream(new FileOutputStream(currentFile));
  }

  catch (IOException ioe)
  {
   show ("Error in exportQIF: " + ioe.toString());
   showDoneButton();
   return;
  }

  //open transaction store
  TransactionStore transactionStore1=new TransactionStore(parent,account,true);
  int numberOfTransactions=transactionStore1.getNumTransactions();

  //foreign currency
  CurrencyStore currencyStore1=new CurrencyStore(parent,true);
  Currency currency=currencyStore1.getCurrencyFromName(account.currency);
  currencyStore1.closeCurrencyStore();

  //QIF account type
  String typeString=account.type;

  // Credit Card, Asset and Liability map to QIF type names. Other account types are written
  // unchanged.
  if(account.type.equals("Credit Card"))
  {
   typeString="CCard";
  }

  if(account.type.equals("Asset"))
  {
   typeString="Oth A";
  }

  if(account.type.equals("Liability"))
  {
   typeString="Oth L";
  }

  exportLine("!Type:"+typeString);
  Transaction openingTransaction=new Transaction();

  if(exportOpeningBalance)
  {
   // The opening entry takes the date of the transaction at the far end of the list from the one
   // the duplicate checks visit first, or today when the account is empty.
   if(numberOfTransactions>0)
   {
    if(transactionStore1.normalSortOrder==true)
    {
     openingTransaction=transactionStore1.getTransactionFromIndex(numberOfTransactions-1);
    }

    else
    {
     openingTransaction=transactionStore1.getTransactionFromIndex(0);
    }

   }

   else
   {
    openingTransaction.longDate=todayDate.getTime();
   }

   //write transaction data
   genericDate.setTime(openingTransaction.longDate);
   exportLine("D"+setQIFDate(genericDate,qifDateFormat));
   exportLine("POpening Balance");

   //foreign currency - write text line
   if(account.currency.equals(parent.homeCurrency)==true);
   else
   {
    // Changes account.open only in memory, to write it in the account's currency. Nothing here
    // saves the account.
    account.open=Utilities.homeToForeign(account.open,currency.rate);
   }

   exportLine("T"+Utilities.numberToString(account.open,false,parent.isEuropeanNumberFormat,false));
   exportLine("Cx");
   exportLine("^");
  }

  //loop
  long fromDays,toDays;
  Transaction transaction;
  int transactionNumber=0;

  //progress interval
  int smallIncrement;

  // A progress line appears every 500 transactions on Android and every 100 otherwise.
  if(parent.isAndroid==true)
  {
   smallIncrement=500;
  }

  else
  {
   smallIncrement=100;
  }

  fromDays=Utilities.longToDays(fromDate.getTime());
  toDays=Utilities.longToDays(toDate.getTime());

  // k counts down, so with the index mapping the file is written in the reverse of the order the
  // duplicate checks walk.
  for(int k=numberOfTransactions-1;k>=0;k--)
  {
   transaction=transactionStore1.getTransactionFromIndex(transactionStore1.normalSortOrder?k:numberOfTransactions-1-k);
   long transactionDays=Utilities.longToDays(transaction.longDate);

   // Both ends are inclusive, compared as whole days.
   if((transactionDays<fromDays)||(transactionDays>toDays))
   {
    continue;
   }

   //optionally ignore transfers
   if(transaction.transferFlag&&!includeTransfers)
   {
    continue;
   }

   //write transaction data
   genericDate.setTime(transaction.longDate);
   exportLine("D"+setQIFDate(genericDate,qifDateFormat));
   exportLine("P"+transaction.description);

   //foreign currency - write text line
   if(account.currency.equals(parent.homeCurrency)==true)
   {
    exportLine("T"+Utilities.numberToString(transaction.amount,false,parent.isEuropeanNumberFormat,false));
   }

   else
   {
    // For a foreign account, the T line is rebuilt from the "CODE amount|reference" text in the
    // reference. A transaction whose reference does not start with the code gets no T line.
    if(transaction.reference.startsWith(account.currency))
    {
     // With no "|", the whole remainder is the amount and the reference becomes empty. Otherwise
     // the text after "|" becomes the reference again.
     int separatorIndex=transaction.reference.indexOf("|");
     String prefix;
     String amountString;

     // The stored reference holds the absolute amount, so the sign comes from the home amount. For
     // example, a home amount of -800 with "USD 10.00" writes "T-10.00".
     if(transaction.amount<0)
     {
      prefix="T-";
     }

     else
     {
      prefix="T";
     }

     if(separatorIndex<0)
     {
      amountString=transaction.reference.substring(account.currency.length());
      transaction.reference="";
     }

     else
     {
      amountString=transaction.reference.substring(account.currency.length(),separatorIndex);
      transaction.reference=transaction.reference.substring(separatorIndex+1);
     }

     //remove the space after the currency code
     if(amountString.startsWith(" "))
     {
      amountString=amountString.substring(1);
     }

     exportLine(prefix+amountString);
    }

   }

   if(!transaction.reference.equals(""))
   {
    exportLine("M"+transaction.reference);
   }

   if(transaction.transferFlag)
   {
    exportLine("L["+transaction.transferAccount+"]");
   }

   else
   {
    if(transaction.splitFlag)
    {
     // Each split writes S, an E memo taken from the reference, and a $ amount converted from home
     // to the account currency at currency.rate.
     for(int w=0;w<transaction.ss.size();w++)
     {
      Split split=transaction.ss.getSplit(w);
      exportLine("S"+split.category);
      exportLine("E"+transaction.reference);

      //foreign currency - write text line $
      split.amount=Utilities.homeToForeign(split.amount,currency.rate);
      exportLine("$"+Utilities.numberToString(split.amount,false,parent.isEuropeanNumberFormat,false));
     }

    }

    else
    {
     exportLine("L"+transaction.category);
    }

   }

   // "Cx" marks reconciled transactions, which is what importQIF's C handling reads back.
   if(transaction.reconciled)
   {
    exportLine("Cx");
   }

   exportLine("^");
   transactionNumber++;

   if((transactionNumber/smallIncrement)*smallIncrement==transactionNumber)
   {
    show(transactionNumber+" transactions");
   }

  }//end transaction loop

  transactionStore1.closeTransactionStore();

  //close stream
  try
  {
   dataOutput.close();
  }

  catch(IOException ioe)
  {
   show("Error in exportQIF: " + ioe.toString());
   showDoneButton();
   return;
  }

  show("Finished exporting file");
 }


 /**
  * Builds a CSV or tab file of income and expense totals per category between the two dates. It
  * writes overall totals, then each income category and each expense category with its share of
  * the total. Negative category totals count as income and zero or positive ones as expense.
  */
 void exportIncomeExpenseReport(Account account,Date fromDate,Date toDate,int selectedDateFormat,int exportType,boolean useAllAccounts)
 {
  // exportType 1 or 2 gives file type 0, which is CSV; exportType 3 gives 1, which is tab.
  // Anything below 2 is clamped to CSV.
  exportFileType=exportType-2;

  if(exportFileType<0)
  {
   exportFileType=0;
  }

  //stores
  CategoryStore categoryStore2=new CategoryStore(parent,true);
  TransactionStore transactionStore1=new TransactionStore(parent,new Account(),true);

  //create file
  try
  {
   show("Building Report");
   String fileName="";

   // The file is "Export" for all accounts, otherwise the account's name, with .csv or .tab added.
   if(useAllAccounts)
   {
    fileName="Export";
   }

   else
   {
    fileName=account.name;
   }

   if(exportFileType==0)
   {
    fileName=fileName+".csv";
   }

   if(exportFileType==1)
   {
    fileName=fileName+".tab";
   }

   currentFile=new File(root+directory+fileName);

   if(currentFile.exists())
   {
    currentFile.delete();
   }

   dataOutput=new DataOutputStream(new FileOutputStream(currentFile));
  }

  catch (IOException ioe)
  {
   show ("Error in exportIncomeExpenseReport: " + ioe.toString());
   showDoneButton();
   return;
  }

  //category totals for the dates
  Vector categoryTotals=transactionStore1.buildCategoriesFromDates(fromDate,toDate,account,useAllAccounts);

  //header lines
  writeStartLine();
  // addString(text,false) ends the field, so this header line has a single column.
  addString("JabpLite Income and Expense Report",false);
  exportLine(textLine);
  exportLine("");
  writeStartLine();
  addString("From Date: "+setQIFDate(fromDate,selectedDateFormat),false);
  exportLine(textLine);
  writeStartLine();
  addString("To Date: "+setQIFDate(toDate,selectedDateFormat),false);
  exportLine(textLine);
  exportLine("");

  //Loop to get Total Income
  int categoriesSize=categoryTotals.size();
  int amount;
  int totalIncome=0;

  for(int w=0;w<categoriesSize;w++)
  {
   // categoryTotals is read at the same positions as getCategoryFromIndex below, so its order must
   // match the category store's.
   amount=(Integer)categoryTotals.elementAt(w);

   if(amount<0)//-ve
   {
    totalIncome=totalIncome+amount;
   }
  }

  //store total Income for display in breakdown
  writeStartLine();
  addString("Total Income",true);
  // For example, income totals of -2500 and -7500 give totalIncome -10000, displayed as 10000.
  totalIncome=-totalIncome;//change from -ve to +ve for display
  addString(Utilities.numberToString(totalIncome,false,parent.isEuropeanNumberFormat,true),false);
  exportLine(textLine);

  //Loop to get Total Expense
  int totalExpense=0;

  for(int w=0;w<categoriesSize;w++)
  {
   amount=(Integer)categoryTotals.elementAt(w);

   if(amount>=0)//+ve
   {
    totalExpense=totalExpense+amount;
   }
  }

  //Total Expense
  writeStartLine();
  addString("Total Expense",true);
  addString(Utilities.numberToString(totalExpense,false,parent.isEuropeanNumberFormat,true),false);
  exportLine(textLine);
  writeStartLine();
  addString("Income less Expense",true);
  // Income less expense, for example 10000 - 6000 = 4000.
  int incomelessExpense=totalIncome-totalExpense;
  addString(Utilities.numberToString(incomelessExpense,false,parent.isEuropeanNumberFormat,true),false);
  exportLine(textLine);
  exportLine("");

  //Income Breakdown
  writeStartLine();
  addString("Income Category Name",true);
  addString("Amount",true);
  addString("Percent",false);
  exportLine(textLine);
  exportLine("");

  for(int w=0;w<categoriesSize;w++)
  {
   amount=(Integer)categoryTotals.elementAt(w);

   if(amount<0)//-ve is income
   {
    writeStartLine();
    addString(categoryStore2.getCategoryFromIndex(w).name,true);
    addString(Utilities.numberToString(-amount,false,parent.isEuropeanNumberFormat,true),true);

    // An income of zero leaves the percent column empty rather than dividing by zero.
    if(totalIncome==0)
    {
     addString("",false);
    }

    else
    {
     // temp is negative and amount is negative, so the quotient is positive.
     int temp=-totalIncome;

     //scale down to avoid overflow
     while(Math.abs(amount)>2100000)
     {
      // Dividing both by 10 until |amount| is at most 2100000 keeps amount*1000 within int range,
      // since 2100000*1000 stays below 2147483647.
      amount=amount/10;
      temp=temp/10;
     }

     // For example, (-2500*1000)/(-10000) = 250, in tenths of a percent, formatted with one
     // decimal place.
     addString(Utilities.decimalToString((amount*1000)/(temp),false,parent.isEuropeanNumberFormat,false,1),false);
    }

    exportLine(textLine);
   }
  }

  //Total Income again
  writeStartLine();
  addString("Total Income",true);
  addString(Utilities.numberToString(totalIncome,false,parent.isEuropeanNumberFormat,true),false);
  exportLine(textLine);
  exportLine("");

  //Expense Breakdown
  writeStartLine();
  addString("Expense Category Name",true);
  addString("Amount",true);
  addString("Percent",false);
  exportLine(textLine);
  exportLine("");

  for(int w=0;w<categoriesSize;w++)
  {
   amount=(Integer)categoryTotals.elementAt(w);

   if(amount>=0)//+ve is expense
   {
    writeStartLine();
    addString(categoryStore2.getCategoryFromIndex(w).name,true);
    addString(Utilities.numberToString(amount,false,parent.isEuropeanNumberFormat,true),true);

    if(totalExpense==0)
    {
     addString("",false);
    }

    else
    {
     int temp=totalExpense;

     //scale down to avoid overflow
     while(Math.abs(amount)>2100000)
     {
      amount=amount/10;
      temp=temp/10;
     }

     // For example, an expense of 1500 out of 6000 gives 1500*1000/6000 = 250.
     addString(Utilities.decimalToString((amount*1000)/(temp),false,parent.isEuropeanNumberFormat,false,1),false);
    }

    exportLine(textLine);
   }
  }

  //Total Expense again
  writeStartLine();
  addString("Total Expense",true);
  addString(Utilities.numberToString(totalExpense,false,parent.isEuropeanNumberFormat,true),false);
  exportLine(textLine);
  categoryStore2.closeCategoryStore();
  transactionStore1.closeTransactionStore();

  try
  {
   dataOutput.close();
  }

  catch(IOException ioe)
  {
   show("Error in exportIncomeExpenseReport: " + ioe.toString());
   showDoneButton();
   return;
  }

  show("Finished report");
 }


 /**
  * Writes transactions between the two dates as CSV or tab text. Columns are date, description,
  * reference, category, amount, running total, reconciled and account. It covers either every
  * account in store order, or only the given account.
  */
 void exportCSV(Account account,Date fromDate,Date toDate,int exportType,boolean useAllAccounts)
 {
  // Unlike the report, this value is not clamped: exportType 1 gives -1, which addString treats as
  // tab-delimited and which adds no file extension.
  exportFileType=exportType-2;

  try
  {
   String fileName;

   if(useAllAccounts)
   {
    show("Exporting all accounts");
    fileName="Export";
   }

   else
   {
    show("Exporting "+account.name);
    fileName=account.name;
   }

   if(exportFileType==0)
   {
    fileName=fileName+".csv";
   }

   if(exportFileType==1)
   {
    fileName=fileName+".tab";
   }

   currentFile=new File(root+directory+fileName);

   if(currentFile.exists())
   {
    currentFile.delete();
   }

   dataOutput=new DataOutputStream(new FileOutputStream(currentFile));
  }

  catch (IOException ioe)
  {
   show ("Error in exportCSV: " + ioe.toString());
   showDoneButton();
   return;
  }

  //open account store
  AccountStore accountStore1=new AccountStore(parent,true);
  // The running total starts at zero, or at the opening balance(s) when one is exported. It then
  // adds each written amount.
  int runningTotal=0;
  //heading line
  writeStartLine();
  addString("Date",true);
  addString("Description",true);
  addString("Reference",true);
  addString("Category",true);
  addString("Amount",true);
  addString("Running Total",true);
  addString("Reconciled",true);
  addString("Account",false);
  exportLine(textLine);

  if(exportOpeningBalance)
  {
   if(useAllAccounts)
   {
    // For all accounts, the opening line sums every account's open balance.
    int n=accountStore1.getNumAccounts();

    for(int w=0;w<n;w++)
    {
     account=accountStore1.getAccountFromIndex(w);
     runningTotal=runningTotal+account.open;
    }

   }

   else
   {
    runningTotal=account.open;
   }

   //write opening balance line
   writeStartLine();
   addString("",true);
   addString("Opening Balance",true);
   addString("",true);
   addString("",true);
   addString(Utilities.numberToString(runningTotal,false,parent.isEuropeanNumberFormat,false),true);
   addString(Utilities.numberToString(runningTotal,false,parent.isEuropeanNumberFormat,false),true);
   addString("Yes",true);

   if(useAllAccounts)
   {
    addString("All Accounts",false);
   }

   else
   {
    addString(account.name,false);
   }

   exportLine(textLine);
  }

  //loop
  long fromDays=Utilities.longToDays(fromDate.getTime());
  long toDays=Utilities.longToDays(toDate.getTime());
  int smallIncrement;

  if(parent.isAndroid==true)
  {
   smallIncrement=500;
  }

  else
  {
   smallIncrement=100;
  }

  int transactionNumber=0;
  int n=accountStore1.getNumAccounts();

  // The account loop runs once for a single account, because the break below leaves after the
  // first pass with the passed account.
  for(int k=0;k<n;k++)
  {
   if(useAllAccounts)
   {
    account=accountStore1.getAccountFromIndex(k);
   }

   //open transaction store
   TransactionStore transactionStore1=new TransactionStore(parent,account,true);
   int numberOfTransactions=transactionStore1.getNumTransactions();
   Transaction transaction;

   // Counts down, in the same order as exportQIF.
   for(int w=numberOfTransactions-1;w>=0;w--)
   {
    transaction=transactionStore1.getTransactionFromIndex(transactionStore1.normalSortOrder?w:numberOfTransactions-1-w);
    long transactionDays=Utilities.longToDays(transaction.longDate);

    if((transactionDays<fromDays)||(transactionDays>toDays))
    {
     continue;
    }

    //optionally ignore transfers
    if(transaction.transferFlag&&!includeTransfers)
    {
     continue;
    }

    //write transaction data
    if(separateSplits&&transaction.splitFlag)
    {
     //write one line for each split
     for(int r=0;r<transaction.ss.size();r++)
     {
      // With separateSplits, each split is its own row with its own category and amount. The
      // running total moves by each split amount.
      Split split=transaction.ss.getSplit(r);

      writeStartLine();
      genericDate.setTime(transaction.longDate);
      addString(setQIFDate(genericDate,qifDateFormat),true);
      addString(transaction.description,true);
      addString(transaction.reference,true);
      addString(split.category,true);
      addString(Utilities.numberToString(split.amount,false,parent.isEuropeanNumberFormat,false),true);
      runningTotal=runningTotal+split.amount;
      addString(Utilities.numberToString(runningTotal,false,parent.isEuropeanNumberFormat,false),true);

      if(transaction.reconciled)
      {
       addString("Yes",true);
      }

      else
      {
       addString("No",true);
      }

      addString(account.name,false);
      exportLine(textLine);
     }

    }

    else
    {
     //one line for each transaction
     writeStartLine();
     genericDate.setTime(transaction.longDate);
     addString(setQIFDate(genericDate,qifDateFormat),true);
     addString(transaction.description,true);
     addString(transaction.reference,true);

     // Transfers show "[Account]" and splits "(Split)" in the category column.
     if(transaction.transferFlag)
     {
      addString("["+transaction.transferAccount+"]",true);
     }

     else
     {
      if(transaction.splitFlag)
      {
       addString("(Split)",true);
      }

      else
      {
       addString(transaction.category,true);
      }

     }

     addString(Utilities.numberToString(transaction.amount,false,parent.isEuropeanNumberFormat,false),true);
     runningTotal=runningTotal+transaction.amount;
     addString(Utilities.numberToString(runningTotal,false,parent.isEuropeanNumberFormat,false),true);

     if(transaction.reconciled)
     {
      addString("Yes",true);
     }

     else
     {
      addString("No",true);
     }

     addString(account.name,false);
     exportLine(textLine);
    }

    transactionNumber++;

    if(transactionNumber==transactionNumber/smallIncrement*smallIncrement)
    {
     show(transactionNumber+" transactions");
    }

   }//end transaction for loop

   transactionStore1.closeTransactionStore();

   if(useAllAccounts==false)
   {
    break;//exit account for loop
   }

  }//end account for loop

  accountStore1.closeAccountStore();

  //close stream
  try
  {
   // On Android the file stream is closed. Other platforms close outputStream instead.
   if(parent.isAndroid)
   {
    dataOutput.close();
   }

   else
   {
    outputStream.close();
   }

  }

  catch(IOException ioe)
  {
   show("Error in exportCSV: " + ioe.toString());
   showDoneButton();
   return;
  }

  show("Finished exporting file");
 }


 /**
  * Appends one field to textLine. In CSV mode, a field with printLineFlag true is followed by ","
  * in quotes, and the last field is followed by a closing quote. In tab mode, a tab follows every
  * field but the last.
  */
 void addString(String string,boolean printLineFlag)
 {
  textLine=textLine+string;

  // For example, writeStartLine then addString("a",true) and addString("b",false) give "a","b"
  // with every quote in place. Values are not escaped, so a quote inside a field is written as is.
  if(exportFileType==0)//comma separated
  {
   if(printLineFlag)
   {
    textLine=textLine+"\",\"";
   }

   else
   {
    textLine=textLine+"\"";
   }

  }

  else//tab delimited
  {
   if(printLineFlag)
   {
    textLine=textLine+"\t";
   }

  }

 }


 /**
  * Must be called before the first addString of each line. It clears textLine, and in CSV mode
  * opens the first field's quote.
  */
 void writeStartLine()
 {
  textLine="";

  if(exportFileType==0)//comma separated
  {
   textLine=textLine+"\"";
  }

 }


 /**
  * Returns the start of the last occurrence of test in s, or -1. Start positions are checked from
  * s.length()-test.length() down to 1.
  */
 int lastIndexOf(String s,String test)
 {
  //find index of last element, i.e. search backwards
  int index=-1;

  for(int w=s.length()-test.length();w>0;w--)
  {
   if(s.substring(w,w+test.length()).equals(test))
   {
    index=w;
    break;//found
   }

  }

  return index;
 }


 /**
  * Integer.valueOf throws NumberFormatException on text that is not a number, which the date
  * parsers do not catch.
  */
 int getInt(String s)
 {
  return Integer.valueOf(s);
 }


 /**
  * Each line goes through sendText, which adds CRLF.
  */
 void exportLine(String line)
 {
  sendText(line);
 }


 /**
  * Loads the settings saved by saveDirectory. When no record exists yet, it falls back to external
  * storage defaults.
  */
 void getRoot()
 {
  recordStore=new RecordStore(parent,"Directory",true);
  int nrec=recordStore.getNumRecords();

  // First run: the external storage root, the app files folder and default export settings.
  if(nrec==0)
  {
   root=Environment.getExternalStorageDirectory().toString()+"/";
   internalRoot=Environment.getExternalStorageDirectory().toString()+"/";
   directory="Android/data/org.telbenor.jabplite4/files/";
   qifDateFormat=0;
   useUTF8=false;
   lastExportedFromDate=0;
   lastExportedAccount="";
   exportOpeningBalance=false;
  }

  else
  {
   // Record 0 holds every setting, in the order fromByteArray reads them.
   byte[] b=recordStore.getRecord(0);
   fromByteArray(b);
   // The stored placeholder "sdcard/" is replaced by the real external storage path.
   if(root.equals("sdcard/"))
   {
    root=Environment.getExternalStorageDirectory().toString()+"/";
   }

   //Android API29 processing
   if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q)
   {
    // From Android 10 (API 29) the directory is always the app's own files folder, whatever was
    // saved.
    directory="Android/data/org.telbenor.jabplite4/files/";
   }

  }

  recordStore.closeRecordStore();
  recordStore=null;
 }


 /**
  * Reads the fields in exactly the order toByteArray writes them. A short record stops at the
  * first missing field and keeps the earlier values.
  */
 void fromByteArray(byte [] b)
 {
  try
  {
   DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(b));
   root=dataInput.readUTF();
   directory=dataInput.readUTF();
   qifDateFormat=dataInput.readInt();
   useUTF8=dataInput.readBoolean();
   lastExportedFromDate=dataInput.readLong();
   lastExportedAccount=dataInput.readUTF();
   exportOpeningBalance=dataInput.readBoolean();
   dataInput.close();
  }

  catch(IOException ioe)
  {
   System.err.println(ioe+" dir3");
  }

 }


 /**
  * The field order here is the stored format; fromByteArray must be changed with it.
  */
 byte[] toByteArray()
 {
  ByteArrayOutputStream baos = new ByteArrayOutputStream();
  DataOutputStream dataOutput = new DataOutputStream(baos);

  try
  {
   dataOutput.writeUTF(root);
   dataOutput.writeUTF(directory);
   dataOutput.writeInt(qifDateFormat);
   dataOutput.writeBoolean(useUTF8);
   dataOutput.writeLong(lastExportedFromDate);
   dataOutput.writeUTF(lastExportedAccount);
   dataOutput.writeBoolean(exportOpeningBalance);

   dataOutput.close();
  }

  catch(IOException ioe)
  {
  }

  return baos.toByteArray();
 }


 /**
  * Stores toByteArray as record 0, replacing it if it exists, so the store never holds more than
  * one settings record.
  */
 void saveDirectory()
 {
  recordStore=new RecordStore(parent,"Directory",true);

  byte[] b=toByteArray();
  int nrec=recordStore.getNumRecords();

  if(nrec>0)
  {
   recordStore.setRecord(0,b,0,b.length);
  }

  else
  {
   recordStore.addRecord(b,0,b.length);
  }

  recordStore.closeRecordStore();
  recordStore=null;
 }


 /**
  * Formats date for QIF/CSV output. Layouts 0 and 2 put the day first with a two-digit year, 1 and
  * 3 the month first; 4 and 5 are the four-digit forms of 0 and 1, and 6 is ISO. Formats 2 and 3
  * use dots.
  */
 String setQIFDate(Date date,int qifDateFormat)
 {
  String separator;

  // Dots apply only to layouts 2 and 3; 4 and 5 use slashes.
  if((qifDateFormat==2)||(qifDateFormat==3))
  {
   separator=".";
  }

  else
  {
   separator="/";//qifDateFormat==0||qifDateFormat==1||qifDateFormat==4||qifDateFormat==5
  }

  //separator before the year
  String yearSeparator=separator;

  // An apostrophe before the year is the alternative that importQIF also accepts.
  if(useSlashForYear==false)
  {
   yearSeparator="'";
  }

  String day;
  cal.setTime(date);
  day=""+cal.get(Calendar.DAY_OF_MONTH);

  if(day.length()<2)
  {
   day="0"+day;
  }

  String month;
  month=""+(cal.get(Calendar.MONTH)+1);

  if(month.length()<2)
  {
   month="0"+month;
  }

  String year;
  year=""+cal.get(Calendar.YEAR);
  // The last two digits of the year come from substring(2,4), which assumes a four-digit year.
  year=year.substring(2,4);

  // Layouts 4, 5 and 6 use the full year.
  if(qifDateFormat>3)//four digit year
  {
   year=""+cal.get(Calendar.YEAR);
  }

  if(qifDateFormat==6)//iso date
  {
   return year+"-"+month+"-"+day;
  }

  // For example, day 5 and month 7 with a two-digit year and slashes give "05/07/yy" in layout 0
  // and "07/05/yy" in layout 1.
  if(qifDateFormat==0||qifDateFormat==2||qifDateFormat==4)//european date
  {
   return day+separator+month+yearSeparator+year;
  }

  return month+separator+day+yearSeparator+year;
 }


 /**
  * Replaces every record store with the contents of JabpLite.dat. The file holds a count then
  * records for accounts, categories, currencies, standing orders, regulars, investments and
  * transactions, then one preference record, in the order exportData writes them. An encrypted
  * JabpLite.dat# is decrypted first when a password is set.
  */
 void importData()
 {
  // The restored password will not trigger the check in start straight away.
  parent.previousPassword=parent.password;

  try
  {
   currentFile=new File(root+directory+"JabpLite.dat");
   secondaryFile=new File(root+directory+"JabpLite.dat#");

   // When the encrypted file exists and a password is set, decryption must succeed or the import
   // stops. After it, the code still reads the plain JabpLite.dat.
   if(secondaryFile.exists())
   {
    show("Encrypted backup file JabpLite.dat# found");

    if(parent.password.equals(""))
    {
     show("Password not set, can't decrypt file");
     show("Looking for unencrypted file JabpLite.dat");
    }

    else
    {
     show("Decrypting backup file");

     // A wrong password stops the import before any data is deleted.
     if(Encrypt.decrypt(root,directory,parent.password)==false)
     {
      show("\nDecryption failed\nImport file password does not match current password");
      showDoneButton();
      return;
     }

     show("Decryption successful");
    }

   }

   else
   {
    show("JabpLite.dat# does not exist in this directory");
    show("Looking for unencrypted file JabpLite.dat");
   }

   // With no plain file, nothing has been deleted yet, so the current data survives.
   if(currentFile.exists()==false)
   {
    show("JabpLite.dat does not exist in this directory");
    showDoneButton();
    return;
   }

   dataInput=new DataInputStream(new FileInputStream(currentFile));
  }

  catch(IOException ioe)
  {
   show("Error in importData: " + ioe.toString());
   showDoneButton();
   return;
  }

  //new Hashtable trees required
  parent.accountHt=new Hashtable<>();
  parent.categoryHt=new Hashtable<>();
  parent.currencyHt=new Hashtable<>();
  parent.standingOrderHt=new Hashtable<>();
  parent.regularHt=new Hashtable<>();
  parent.investmentHt=new Hashtable<>();
  parent.transactionHt=new Hashtable<>();
  show("Deleting previous data");

  //close Jabp sync store
  if(parent.syncMode==true)
  {
   // The sync store is closed before its "JabpSync" store is deleted. A restored data set starts
   // with no pending sync records.
   parent.sync.closeSyncStore();
  }

  // Preferences are not deleted here; they are read and overwritten or merged below.
  RecordStore.deleteRecordStore(parent,"Accounts");
  RecordStore.deleteRecordStore(parent,"Categories");
  RecordStore.deleteRecordStore(parent,"StandingOrders");
  RecordStore.deleteRecordStore(parent,"Investments");
  RecordStore.deleteRecordStore(parent,"Currencies");
  RecordStore.deleteRecordStore(parent,"Regulars");
  RecordStore.deleteRecordStore(parent,"Transactions");
  RecordStore.deleteRecordStore(parent,"JabpSync");
  show("Started importing data");
  //create and open new record stores
  AccountStore accountStore=new AccountStore(parent,true);
  CategoryStore categoryStore=new CategoryStore(parent,true);
  CurrencyStore currencyStore=new CurrencyStore(parent,true);
  StandingOrderStore standingOrderStore=new StandingOrderStore(parent,true);
  RegularStore regularStore=new RegularStore(parent,true);
  InvestmentStore investmentStore=new InvestmentStore(parent,true);
  TransactionStore transactionStore=new TransactionStore(parent,new Account(),true);
  show("Loading Accounts");
  // receiveNumber returns -1 at end of file, so a truncated file loads zero of each remaining
  // kind.
  int n=receiveNumber();

  for(int w=0;w<n;w++)
  {
   byte []b=receiveRecord();
   Account account=accountStore.fromByteArray(b);
   accountStore.saveNewAccount(account);
  }

  show("Loading Categories");
  n=receiveNumber();

  for(int w=0;w<n;w++)
  {
   byte []b=receiveRecord();
   Category category=categoryStore.fromByteArray(b);
   categoryStore.saveNewCategory(category);
  }

  show("Loading Currencies");
  n=receiveNumber();

  for(int w=0;w<n;w++)
  {
   byte []b=receiveRecord();
   Currency currency=currencyStore.fromByteArray(b);
   currencyStore.saveNewCurrency(currency);
  }

  show("Loading Standing Orders");
  n=receiveNumber();

  for(int w=0;w<n;w++)
  {
   byte []b=receiveRecord();
   StandingOrder standingOrder=standingOrderStore.fromByteArray(b);

   //add hours offset
   standingOrder.longProcessingDate=standingOrder.longProcessingDate+hoursOffset;
   // Standing-order processing, start and end dates are all shifted by hoursOffset.
   standingOrder.longStartDate=standingOrder.longStartDate+hoursOffset;
   standingOrder.longEndDate=standingOrder.longEndDate+hoursOffset;
   standingOrderStore.saveNewStandingOrder(standingOrder);
  }

  show("Loading Regulars");
  n=receiveNumber();

  for(int w=0;w<n;w++)
  {
   byte []b=receiveRecord();
   Regular regular=regularStore.fromByteArray(b);
   regularStore.saveNewRegular(regular);
  }

  show("Loading Investments");
  n=receiveNumber();

  for(int w=0;w<n;w++)
  {
   byte []b=receiveRecord();
   Investment investment=investmentStore.fromByteArray(b);
   // Only the investment's price date is shifted.
   investment.priceLongDate=investment.priceLongDate+hoursOffset;
   investmentStore.saveNewInvestment(investment);
  }

  show("Loading Transactions");
  n=receiveNumber();

  int transactionCount=0;
  Transaction transaction;
  Account account=new Account();

  // setIndex saves the index of the account just finished, then getIndex loads the next one.
  // exportData writes transactions grouped by account, so each account is switched to once.
  for(int w=0;w<n;w++)
  {
   byte []b=receiveRecord();
   transaction=transactionStore.fromByteArray(b);

   //include hours offset
   transaction.longDate=transaction.longDate+hoursOffset;

   //set and get index of new record store only when it's a different account
   if(!account.name.equals(transaction.account))
   {
    transactionStore.setIndex(account);
    account.name=transaction.account;
    transactionStore.getIndex(account);
   }

   // The returned id is ignored; the index kept by the store records the new transaction.
   transactionStore.saveNewTransaction(transaction);
   transactionCount++;

   if(transactionCount==(transactionCount/1000)*1000)
   {
    show(transactionCount+" transactions");
   }
  }

  //save index for the last account
  transactionStore.setIndex(account);

  //set sort order
  boolean sortOrder=parent.normalSortOrder;
  // Both settings are saved before the preference record can change them. The encryption flag is
  // put back afterwards, and the sort flag is compared below.
  boolean encryption=parent.useBackupEncryption;
  show("Loading Preferences");
  PreferenceStore preferenceStore=new PreferenceStore(parent,true);
  preferenceStore.getPreferences();
  // The preference record is read whether or not it is used, and it is always the last record.
  byte []b=receiveRecord();//read always

  if(overwritePreferences==true)
  {
   preferenceStore.fromByteArray(b);
   show("Current Preferences overwritten");
  }

  else
  {
   //import password only
   preferenceStore.getPasswordOnly(b);
   // Everything but the password stays as it was.
   show("Current Preferences maintained");
  }

  preferenceStore.savePreferences();
  preferenceStore.closePreferenceStore();

  //don't overwrite encryption setting
  parent.useBackupEncryption=encryption;

  //font height may have to change
  parent.setGlobalFontHeight();

  // The sync store closed above is reopened, now empty.
  if(parent.syncMode==true)
  {
   parent.sync=new SyncStore(parent,false);
  }

  //check whether or not sort order has changed, and if so then re-sort every index
  if(sortOrder!=parent.normalSortOrder)
  {
   // A restored sort order that differs from before means each account's transaction index must be
   // re-sorted.
   n=accountStore.ht.size();

   for(int w=0;w<n;w++)
   {
    account=accountStore.getAccountFromIndex(w);
    // Each index is a table keyed by position 0 to size-1. Its entries are copied into a vector,
    // sorted with Sort.sortLongId in the new order, and written back to the same keys.
    Hashtable<Integer,LongId> oldIndexHt=(Hashtable<Integer,LongId>)parent.transactionHt.get(account.name);
    int indexSize=oldIndexHt.size();
    Vector<LongId> index = new Vector<LongId>(indexSize);

    for(int x=0;x<indexSize;x++)
    {
     LongId li=oldIndexHt.get(new Integer(x));
     index.addElement(li);
    }

    Sort.sortLongId(index,0,indexSize-1,parent.normalSortOrder);

    for(int x=0;x<indexSize;x++)
    {
     oldIndexHt.put(new Integer(x),index.elementAt(x));
    }

    parent.transactionHt.put(account.name,oldIndexHt);
   }

  }

  //close streams and record stores
  try
  {
   dataInput.close();

   //remove the decrypted file when backups are encrypted
   if(parent.useBackupEncryption&&parent.password.equals("")==false&&currentFile!=null)
   {
    // Deletes the plain JabpLite.dat left by decryption when backups are encrypted and a password
    // is set, so only the encrypted copy stays on disk.
    if(currentFile.exists())
    {
     currentFile.delete();
    }
   }

  }

  catch(IOException ioe)
  {
   show("Error in importData: " + ioe.toString());
   showDoneButton();
   return;
  }

  // Stores are closed after the streams. The transaction store saves its index on close.
  transactionStore.closeTransactionStore();
  investmentStore.closeInvestmentStore();
  regularStore.closeRegularStore();
  standingOrderStore.closeStandingOrderStore();
  currencyStore.closeCurrencyStore();
  categoryStore.closeCategoryStore();
  accountStore.closeAccountStore();
  show("Finished importing data");
  showDoneButton();
 }


 //runAsAThread==true skips the Dropbox upload
 void exportData(boolean runAsAThread)
 {
  // Below the fixed free-space threshold a warning is shown, but the export still runs.
  if(new File(root+directory).getUsableSpace()<10245760L)
  {
   show("Warning: available space < 10MB");
  }

  show("Started exporting data");

  try
  {
   // Writing goes to JabpLite.tmp first, so a failed export never replaces JabpLite.dat.
   currentFile=new File(root+directory+"JabpLite.tmp");

   if(currentFile.exists())
   {
    currentFile.delete();
   }

   dataOutput=new DataOutputStream(new FileOutputStream(currentFile));
  }

  catch(IOException ioe)
  {
   show("Error 1 in exportData: " + ioe.toString());
   showDoneButton();
   return;
  }

  //open accountStore and loop
  show("Saving Accounts");
  AccountStore accountStore=new AccountStore(parent,true);
  int n=accountStore.getNumAccounts();
  // Each section is a count followed by that many length-prefixed records, in the order importData
  // reads them.
  sendNumber(n);//number of accounts

  boolean success=true;

  for(int w=0;w<n;w++)
  {
   Account account=accountStore.getAccountFromIndex(w);
   byte [] b=accountStore.toByteArray(account);
   // success stays false from the first failed record write onward.
   success&=sendRecord(b);
  }

  //open categoryStore and loop
  show("Saving Categories");
  CategoryStore categoryStore=new CategoryStore(parent,true);
  n=categoryStore.getNumCategories();
  sendNumber(n);//number of categories

  for(int w=0;w<n;w++)
  {
   Category category=categoryStore.getCategoryFromIndex(w);
   byte [] b=categoryStore.toByteArray(category);
   success&=sendRecord(b);
  }

  // Each store is closed after its section. The account store stays open because the transaction
  // section loops over its accounts.
  categoryStore.closeCategoryStore();
  //open currencyStore and loop
  show("Saving Currencies");
  CurrencyStore currencyStore=new CurrencyStore(parent,true);
  n=currencyStore.getNumCurrencies();
  sendNumber(n);//number of currencies

  for(int w=0;w<n;w++)
  {
   Currency currency=currencyStore.getCurrencyFromIndex(w);
   byte [] b=currencyStore.toByteArray(currency);
   success&=sendRecord(b);
  }

  currencyStore.closeCurrencyStore();
  //open standingOrderStore and loop
  show("Saving Standing Orders");
  StandingOrderStore standingOrderStore=new StandingOrderStore(parent,true);
  n=standingOrderStore.getNumStandingOrders();
  sendNumber(n);//number of standing orders

  for(int w=0;w<n;w++)
  {
   StandingOrder standingOrder=standingOrderStore.getStandingOrderFromIndex(w);
   byte [] b=standingOrderStore.toByteArray(standingOrder);
   success&=sendRecord(b);
  }

  standingOrderStore.closeStandingOrderStore();
  //open regularStore and loop
  show("Saving Regulars");
  RegularStore regularStore=new RegularStore(parent,true);
  n=regularStore.getNumRegulars();
  sendNumber(n);//number of regulars

  for(int w=0;w<n;w++)
  {
   Regular regular=regularStore.getRegularFromIndex(w);
   byte [] b=regularStore.toByteArray(regular);
   success&=sendRecord(b);
  }

  regularStore.closeRegularStore();
  //open investmentStore and loop
  show("Saving Investments");
  InvestmentStore investmentStore=new InvestmentStore(parent,true);
  n=investmentStore.getNumInvestments();
  sendNumber(n);//number of investments

  for(int w=0;w<n;w++)
  {
   Investment investment=investmentStore.getInvestmentFromIndex(w);
   byte [] b=investmentStore.toByteArray(investment);
   success&=sendRecord(b);
  }

  investmentStore.closeInvestmentStore();
  //open transactionStore for each account and loop
  show("Saving Transactions");
  TransactionStore transactionStore=new TransactionStore(parent,new Account(),true);
  // The total is written first, and importData reads exactly that many transaction records. It
  // must equal the sum of the per-account counts below.
  n=transactionStore.getNumAllTransactions();
  sendNumber(n);//total number of transactions
  int numAccounts=accountStore.getNumAccounts();
  int transactionCount=0;
  Account account;

  for(int y=0;y<numAccounts;y++)
  {
   account=accountStore.getAccountFromIndex(y);
   transactionStore.getIndex(account);
   int numTransactions=transactionStore.getNumTransactions();

   for(int w=0;w<numTransactions;w++)
   {
    // Index positions are read directly, so each account's transactions are written in index
    // order.
    Transaction transaction=transactionStore.getTransactionFromIndex(w);
    byte [] b=transactionStore.toByteArray(transaction);
    success&=sendRecord(b);
    transactionCount++;
    if(transactionCount==(transactionCount/1000)*1000)
    {
     show(transactionCount+" transactions");
    }
   }

  }

  transactionStore.closeTransactionStore();
  accountStore.closeAccountStore();
  show("Saving Preferences");


  //open preferenceStore
  PreferenceStore preferenceStore=new PreferenceStore(parent,true);
  // The preference record is written last and has no count in front, matching importData's single
  // receiveRecord.
  byte [] b=preferenceStore.toByteArray();
  success&=sendRecord(b);
  preferenceStore.closePreferenceStore();

  // success stays false once any record write has failed.
  if(success==false)
  {
   // The temporary file is left in place and the old backups are not touched.
   show("There were errors exporting the data");
   show("Incomplete data will be in JabpLite.tmp");
   runMode=0;
   showDoneButton();
   return;
  }

  //close stream
  try
  {
   dataOutput.close();
   //keep older backups: .dat becomes _old.dat and _old.dat becomes _older.dat, then .tmp becomes .dat
   secondaryFile=new File(root+directory+"JabpLite_older.dat");

   // Backups rotate: _older.dat is deleted, _old.dat becomes _older.dat, any _old.dat still there
   // is deleted, .dat becomes _old.dat, and the new .tmp becomes .dat.
   if(secondaryFile.exists())
   {
    secondaryFile.delete();
   }

   secondaryFile=new File(root+directory+"JabpLite_old.dat");

   if(secondaryFile.exists())
   {
    secondaryFile.renameTo(new File(root+directory+"JabpLite_older.dat"));
   }

   secondaryFile=new File(root+directory+"JabpLite_old.dat");

   if(secondaryFile.exists())
   {
    secondaryFile.delete();
   }

   secondaryFile=new File(root+directory+"JabpLite.dat");

   if(secondaryFile.exists())
   {
    secondaryFile.renameTo(new File(root+directory+"JabpLite_old.dat"));
   }

   currentFile.renameTo(new File(root+directory+"JabpLite.dat"));

   //turn off encryption when no password set
   if(parent.password.equals(""))
   {
    // With no password, encryption is switched off, so an unreadable encrypted backup is never
    // made.
    parent.useBackupEncryption=false;
   }

   // The encrypted files rotate the same way before the new encrypted copy is made.
   if(parent.useBackupEncryption)
   {
    secondaryFile=new File(root+directory+"JabpLite_older.dat#");

    if(secondaryFile.exists())
    {
     secondaryFile.delete();
    }

    secondaryFile=new File(root+directory+"JabpLite_old.dat#");

    if(secondaryFile.exists())
    {
     secondaryFile.renameTo(new File(root+directory+"JabpLite_older.dat#"));
    }

    secondaryFile=new File(root+directory+"JabpLite_old.dat#");

    if(secondaryFile.exists())
    {
     secondaryFile.delete();
    }

    secondaryFile=new File(root+directory+"JabpLite.dat#");

    if(secondaryFile.exists())
    {
     secondaryFile.renameTo(new File(root+directory+"JabpLite_old.dat#"));
    }

    //encrypt backup
    show("Encrypting backup file");

    if(Encrypt.encrypt(root,directory,parent.password)==false)
    {
     show("Encryption failed");
     showDoneButton();
     return;
    }

    show("Encryption successful");
   }

   // Only the menu-driven export uploads. backupData's runAsAThread=true skips it.
   if(runAsAThread==false)
   {
    if(parent.copyToDropbox&&parent.hasDropboxToken()==false)
    {
     show("Didn't upload to Dropbox: login required");
    }

    if(parent.copyToDropbox&&parent.hasDropboxToken())
    {
     // With encryption on, the "#" file is uploaded; otherwise JabpLite.dat is uploaded, but only
     // if it exists.
     secondaryFile=new File(root+directory+"JabpLite.dat#");

     if(parent.useBackupEncryption)
     {
      dropboxUploadFile(secondaryFile);
     }

     else
     {
      secondaryFile=new File(root+directory+"JabpLite.dat");

      if(secondaryFile.exists())
      {
       dropboxUploadFile(secondaryFile);
      }

     }

    }

   }

  }

  catch(IOException ioe)
  {
   show("Error in exportData: " + ioe.toString());
   showDoneButton();
   return;
  }

  //with Dropbox the upload callback reports completion
  if(parent.copyToDropbox==false)
  {
   // With Dropbox copying on, the "Finished" message and done button are left to the upload
   // callback.
   show("Finished exporting data");
   runMode=0;
   showDoneButton();
  }

 }


 /**
  * Shows the progress form before starting the thread, since show posts to it.
  */
 void processExport()
 {
  parent.spf=new ShowProgressForm(parent,2);
  parent.setContentView(parent.spf);
  runMode=2;
  runThread();
 }


 /**
  * Carries out the import or export set up in the options form. The choice depends on
  * useAllAccounts, isTransactionReport, exportType and label.
  */
 void processExport2()
 {
  // The income/expense report has no QIF form, so exportType 0 becomes 1.
  if(exportType==0&&isTransactionReport==false)
  {
   exportType=1;//QIF not available for income/expense report
  }

  Vector accountList = null;
  lastExportedFromDate=selectedFromDate;

  //get account list and index of selected account
  AccountStore accountStore1=new AccountStore(parent,true);
  int naccounts=accountStore1.getNumAccounts();
  accountList=new Vector(naccounts);

  // The list keeps store order, and selectedOption becomes the index of the account named
  // selectedAccount.
  for(int w=0;w<naccounts;w++)
  {
   account=accountStore1.getAccountFromIndex(w);
   accountList.addElement(account);

   if(account.name.equals(selectedAccount))
   {
    selectedOption=w;
   }

  }

  accountStore1.closeAccountStore();

  if(useAllAccounts)
  {
   //Report
   if(isTransactionReport)
   {
    //export QIF - one file for every account
    if(exportType==0)
    {
     // An all-accounts QIF export writes one .qif file per account.
     for(int w=0;w<naccounts;w++)
     {
      account=(Account)accountList.elementAt(w);
      exportQIF(account,new Date(selectedFromDate),new Date(selectedToDate));
     }

    }

    else //csv exportType is 1 or 2
    {
     // All accounts go into a single file, Export.csv or Export.tab.
     exportCSV(new Account(),new Date(selectedFromDate),new Date(selectedToDate),exportType,true);
    }

   }

   else
   {
    exportIncomeExpenseReport(null,new Date(selectedFromDate),new Date(selectedToDate),qifDateFormat,exportType,true);
   }

  }

  else
  {
   account=(Account)accountList.elementAt(selectedOption);
   lastExportedAccount=account.name;

   // label chooses between export and import for a single account. With all accounts selected,
   // only export runs.
   if(label.equals("Export"))
   {
    //Report - export
    if(isTransactionReport)
    {
     //export QIF
     if(exportType==0)
     {
      exportQIF(account,new Date(selectedFromDate),new Date(selectedToDate));
     }

     else //csv exportType is 1 or 2
     {
      exportCSV(account,new Date(selectedFromDate),new Date(selectedToDate),exportType,false);
     }

    }

    else
    {
     exportIncomeExpenseReport(account,new Date(selectedFromDate),new Date(selectedToDate),qifDateFormat,exportType,false);
    }

   }

   if(label.equals("Import"))
   {
    // exportType 0 imports QIF and any other value imports OFX/OFC.
    if(exportType==0)
    {
     importQIF(account.name);
    }

    else
    {
     importOFX(account.name);
    }

   }

  }

  // The done button is posted after whichever branch ran, including the error paths that already
  // posted it.
  showDoneButton();
  return;
 }


 //Android methods
 private boolean sendRecord(byte [] b)
	{
	 // Writes a 4-byte length and then the bytes, which is the layout receiveRecord reads back.
	 boolean success;

	 try
	 {
	  dataOutput.writeInt(b.length);
	  dataOutput.write(b,0,b.length);
	  success=true;
	 }

	 catch(IOException ioException)
	 {
	  success=false;
	 }

	 return(success);
 }


 private boolean sendText(String text)
	{
	 boolean success;
	 // Every line ends in CRLF. receiveText drops the CR when reading back.
	 text=text+"\r\n";

	 try
	 {
	  // Android writes encoded bytes to dataOutput; other platforms write through textWriter.
	  if(parent.isAndroid==true)
	  {
	   byte []b;

	   // UTF-8 when useUTF8 is set, otherwise the platform default charset.
	   if(useUTF8==true)
	   {
		try
		{
		 b=text.getBytes("UTF8");
		}

		catch(UnsupportedEncodingException uee)
		{
		 b=text.getBytes();
		}

	   }

	   else
	   {
		b=text.getBytes();
	   }

	   dataOutput.write(b);
	  }

	  else
	  {
	   textWriter.write(text);
	  }

	  success=true;
	 }

	 catch(IOException ioException)
	 {
	  success=false;
	 }

	 return success;
 }


 /**
  * A 4-byte count or type, read back by receiveNumber.
  */
 private boolean sendNumber(int number)
	{
	 boolean success;

	 try
	 {
	  dataOutput.writeInt(number);
	  success=true;
	 }

	 catch(IOException ioException)
	 {
	  success=false;
	 }

	 return success;
 }


 /**
  * Reads one line, character by character, from textReader. A CR is dropped, and an LF or the end
  * of input ends the line. At the end, eofflag is set and any partial last line is still returned.
  */
 String receiveText()
	{
	 String s=new String();
	 int ibyte=0;
	 char c;

	 while(true)
	 {
	  try
	  {
	   ibyte=textReader.read();//read character
	  }

	  catch(IOException ie)
	  {
	   System.out.println(ie);
	  }

	  // A read of -1 means end of stream.
	  if(ibyte<0)
	  {
	   eofflag=true;
	   break;
	  }

	  c=(char)ibyte;

	  if(c=='\r')
	  {
	   continue;
	  }

	  if(c=='\n')
	  {
	   break;
	  }

	  s=s+c;
	 }

	 return s;
 }


 /**
  * Reads a length with receiveNumber and then that many bytes. At the end of the file the length
  * is -1 and null is returned.
  */
 byte [] receiveRecord()
	{
	 int recordLength=receiveNumber();

	 if(recordLength<0)
	 {
	  return null;
	 }

	 byte []b=new byte[recordLength];//create record

	 try
	 {
	  // A single read call fills the array.
	  dataInput.read(b,0,b.length);
	 }

	 catch (IOException ioe)
	 {
	  System.out.println(ioe);
	 }

	 return b;
 }


 /**
  * Returns -1 and sets eofflag when the 4-byte int cannot be read, which is how every binary
  * reader here detects the end of the file.
  */
 int receiveNumber()
	{
	 int number=-1;

	 try
	 {
	  number=dataInput.readInt();
	 }

	 catch(IOException ioe)
	 {
	  eofflag=true;
	 }

	 return(number);
 }


 //Dropbox download

  public void dropboxDownloadFile(final String fileName)
  {
   // Renames the local copy to fileName+".tmp" before downloading. On error it is renamed back; on
   // success it is deleted.
   final File file=new File(root+directory+fileName);
   final File temp=new File(root+directory+fileName+".tmp");

   if(temp.exists())
   {
    temp.delete();
   }

   file.renameTo(temp);
   show("Downloading "+fileName+" from Dropbox");
   // The callback chooses the next step by fileName. JabpLite.dat and JabpLite.dat# start the
   // restore, the sync files start the sync once both are in, and gpaydb.sync resumes
   // syncGooglePayWithDropbox.
   new DropboxDownloadFileTask(parent, DropboxClientFactory.getClient(), new DropboxDownloadFileTask.Callback()
   {
   @Override
   public void onDownloadComplete(File result)
   {
    // A null result shows no success message, but the steps below still run.
    if(result!=null)
    {
     show("Download of " + fileName + " successful");
    }

    temp.delete();

    // "JabpLite.dat#" contains "JabpLite.dat", so both backup names start the restore with runMode
    // 4.
    if(fileName.contains("JabpLite.dat"))
    {
     runMode=4;
     runThread();
    }

    // "JabpLite.sync" does not contain "Jabp.sync", so the two sync checks never both fire. The
    // sync thread starts only when the second of the two files arrives.
    if(fileName.contains("JabpLite.sync"))
    {
     isJabpLiteSyncDownloaded=true;

     if(isJabpLiteSyncDownloaded==true&&isJabpSyncDownloaded==true)
     {
      runMode=10;
      runThread();
     }

    }

    if(fileName.contains("Jabp.sync"))
    {
     isJabpSyncDownloaded=true;

     if(isJabpLiteSyncDownloaded==true&&isJabpSyncDownloaded==true)
     {
      runMode=10;
      runThread();
     }

    }

    // Sets the downloaded flag before calling, so syncGooglePayWithDropbox takes its merge branch.
    if(fileName.contains("gpaydb.sync"))
    {
     isGooglePaySyncDownloaded=true;
     syncGooglePayWithDropbox();
    }

   }

   @Override
   public void onError(Exception e)
   {
    // The error is classified by text inside e.toString().
    if(e.toString().contains("NetworkIOException"))
    {
     show("Download error: no network");
    }

    else
    {
     if(e.toString().contains("not_found"))
     {
      show("Download error: file doesn't exist");

      // With no Jabp.sync on Dropbox, the phone's own changes still sync once JabpLite.sync is in.
      if(fileName.contains("Jabp.sync"))
      {
       isJabpSyncDownloaded=true;
      }
     }

     else
     {
      show("Download error: " + e.toString());
     }

    }

    //restore the previous local file
    if(file.exists())
    {
     // A partial download is removed, and the earlier local file is restored if one existed.
     file.delete();
    }

    temp.renameTo(file);

    // A failed backup download still runs the restore, on the restored local file.
    if(fileName.contains("JabpLite.dat"))
    {
     runMode=4;
     runThread();
    }

    else
    {
     // A failed JabpLite.sync download starts the sync at once, using the local file.
     if(fileName.contains("JabpLite.sync"))
     {
      runMode=10;
      runThread();
     }

     else
     {
      // For example, if Jabp.sync is not found after JabpLite.sync has arrived, both flags are now
      // true and the sync starts here. If it fails first, the sync waits for JabpLite.sync; any
      // other Jabp.sync error shows the done button.
      if(fileName.contains("gpaydb.sync"))
      {
       isGooglePaySyncFinished=true;
       showDoneButton();
      }

      // Jabp.sync not found: the sync starts once JabpLite.sync is in; any other error stops here.
      if(fileName.contains("Jabp.sync"))
      {
       if(isJabpSyncDownloaded==false)
       {
        showDoneButton();
       }

       else if(isJabpLiteSyncDownloaded==true)
       {
        runMode=10;
        runThread();
       }

      }

     }

    }

   }
  }).execute("/"+fileName);
 }


 //Dropbox Upload
  public void dropboxUploadFile(final File file)
  {
   // Uploads file under its own name. The callback finishes the export, the sync or the pay sync,
   // depending on the name.
   final String fileName=file.getName();
   show("Uploading "+fileName+" to Dropbox");
   new DropboxUploadFileTask(parent, DropboxClientFactory.getClient(), new DropboxUploadFileTask.Callback()
   {
   @Override
   public void onUploadComplete(FileMetadata result)
   {
    show("Upload of "+fileName+" successful");

    // The backup upload, plain or "#", ends the export.
    if(fileName.contains("JabpLite.dat"))
    {
     show("Finished exporting data");
     showDoneButton();
    }

    else
    {
     if(fileName.contains("JabpLite.sync"))
     {
      // The local change records are now on Dropbox, so the sync store is emptied and recreated.
      parent.sync.deleteSyncStore();
      parent.sync=new SyncStore(parent,false);
      isJabpLiteSyncUploaded=true;

      // The run ends only when both sync files are up. Pending manual checks are then handed to
      // the pending form.
      if(isJabpLiteSyncUploaded==true&&isJabpSyncUploaded==true)
      {
       runMode=0;
       show("Finished");

       if(parent.pendingTransactions!=null)
       {
        processPendingTransactions();
       }

       else
       {
        showDoneButton();
       }

      }

     }

     else
     {
      if(fileName.contains("Jabp.sync"))
      {
       isJabpSyncUploaded=true;
       // syncStatus is cleared once Jabp.sync is up.
       parent.syncStatus="";

       if(isJabpLiteSyncUploaded==true&&isJabpSyncUploaded==true)
       {
        runMode=0;
        show("Finished");

        if(parent.pendingTransactions!=null)
        {
         processPendingTransactions();
        }

        else
        {
         showDoneButton();
        }

       }

      }

      else
      {
       // gpayStatus is cleared once gpaydb.sync is up.
       if(fileName.contains("gpaydb.sync"))
       {
        isGooglePaySyncFinished=true;
        parent.gpayStatus="";
        show("Finished");
        showDoneButton();
       }

      }

     }

    }

   }//end onUploadComplete

  @Override
  public void onError(Exception e)
  {
   if(e.toString().contains("NetworkIOException"))
   {
    show("Upload error: no network");
   }

   else
   {
    if(e.toString().contains("not_found"))
    {
     show("Upload error: file doesn't exist");
    }

    else
    {
     show("Upload error: " + e.toString());
    }

   }

   // On a failed backup upload the local export still counts as finished.
   if(fileName.contains("JabpLite.dat"))
   {
    show("Finished exporting data");
   }

   else
   {
    if(fileName.contains("gpaydb.sync"))
    {
     isGooglePaySyncFinished=true;
     show("Finished");
    }

    else
    {
     //recreate sync store
     parent.sync=new SyncStore(parent,false);
     // On a failed sync-file upload, parent.sync has been replaced by a new SyncStore.
     show("Finished");
    }

   }

   // Every upload error ends the run and shows the done button.
   runMode=0;
   showDoneButton();
   return;
  }

 }).execute(file);

 }


 /**
  * Makes sure both sync files exist, leaving existing ones untouched.
  */
 void createEmptySyncFilesIfNeeded()
 {
  File file=new File(root+directory+"Jabp.sync");

  if(file.exists()==false)
  {
   writeEmptyFile(file);
  }

  file=new File(root+directory+"JabpLite.sync");

  if(file.exists()==false)
  {
   writeEmptyFile(file);
  }

 }


 //Android progress screen
 void show(final String s)
 {
	// Posted to the handler, so background threads can report progress; the text goes to the
	// progress form.
	parent.handler.post
	(
	 new Runnable()
	 {
	  public void run()
	  {
	   // Scrolls to the bottom after each line, so the newest message stays in view.
	   parent.spf.showProgress.append (s+"\n");
	   parent.spf.scrollView.fullScroll(View.FOCUS_DOWN);
	  }
	 }
	);

 }


 void showDoneButton()
 {
  // Also posted to the handler, so it can be called from the worker thread or from the callbacks.
  parent.handler.post
  (
  new Runnable()
 	{
    public void run()
    {
    parent.spf.doneButton.setVisibility(View.VISIBLE);
    }
   }
  );
 }


 public void setLandscapeMode()
  {
   // In desktop mode the action bar is left visible in landscape.
   if(parent.useDesktopMode==true)
   {
    return;
   }

   parent.getSupportActionBar().hide();
  }


 /**
  * Portrait restores the action bar through the activity's setActionBar.
  */
 public void setPortraitMode()
  {
   parent.setActionBar();
  }


 @Override
 public void onConfigurationChanged(Configuration newConfig)
  {
   // Only landscape and portrait are handled; other orientation values change nothing.
   super.onConfigurationChanged(newConfig);

   if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
   {
    setLandscapeMode();
   }

   else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
   {
    setPortraitMode();
   }

  }


}//end class
