/*
 * Main activity of a personal finance app. It drives start-up, menus, back handling and shut-down
 * for the data stores and the screens built on them. start() reads the preference store and checks
 * that saved indices exist, then settles the home currency. It then sends launch to quick start, a
 * shortcut form, a fingerprint, biometric or password check, or completeStart, which refreshes
 * today's balances and standing orders before the account view is shown. The activity keeps one
 * reference to each view or form, and the record stores those views hold, so it can close them,
 * rebuild them or return to them. lastUsedScreen and lastUsedView are the shared codes that decide
 * where menu, key and back events go. Index rebuilds, and backup or deletion on exit, run on a
 * worker thread chosen by runMode, which posts progress lines to the main thread through handler.
 */
package org.telbenor.jabplite4;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.dropbox.core.android.Auth;
import com.dropbox.core.json.JsonReadException;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.files.FileMetadata;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Implements Runnable so that runThread can pass this activity to a new Thread, and run() then
 * does the work that runMode selects.
 */
public class JabpLite extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback, Runnable
{
    String version = "JabpLite version 4.82";
    /**
     * Set from the dialog in getAlphaVantageKey and then saved through a new PreferenceStore. An
     * empty value makes that dialog show a hint instead of the current key.
     */
    String alphaVantageKey = "";
    /**
     * Cleared, then set to "[s]" or "[g]" by the background thread started in onResume, when the
     * remote files it checks exist with a size above zero; otherwise both stay empty.
     */
    String syncStatus = "";
    String gpayStatus = "";
    String password = "";

    /**
     * All seven tables are replaced with empty ones by initializeHashtables. During an index
     * rebuild, transactionHt gets one empty inner table, keyed by account name, for each account
     * that is added to the new account index.
     */
    Hashtable accountHt;
    Hashtable categoryHt;
    Hashtable investmentHt;
    Hashtable currencyHt;
    Hashtable standingOrderHt;
    Hashtable regularHt;
    Hashtable transactionHt;

    /**
     * These store objects are opened and closed many times; ps in particular is often replaced
     * with a new instance just to save or reload preferences. sync is only created in start() when
     * syncMode is on, and every use of it in this class checks syncMode first.
     */
    PreferenceStore ps;
    IndexStore ixs;
    SyncStore sync;

    /**
     * Written by newTransaction and parseVoiceInput. Spoken input that names no account falls back
     * to this account, or to the account at index 0 while it is still empty.
     */
    String lastAccount = "";
    String lastQuickStartAccount = "";
    String homeCurrency = "Home currency";
    String lastFindString = "";
    int lastFindType = 0;
    int lastFindFromAmount = 0;
    int lastFindToAmount = 0;
    Vector lastFindSelectedCategories;
    Vector lastFindSelectedAccounts;
    boolean lastFindIncludeReconciled = true;
    boolean lastFindIncludeTransfers = true;
    Date lastFindFromDate;
    Date lastFindToDate;
    Hashtable<Integer, LongIntId> findHt;
    int totalFound = 0;
    int dateFormat = 0;
    int lineSpacing = 0;
    int accountColumnsPortrait = 0;
    int accountColumnsLandscape = 0;
    int widthAdjustment = 5;
    int heightAdjustment = 0;
    int fontAdjustment = 0;
    /**
     * Taken from the index store in start(), just before that store is closed.
     */
    int indexSize = 0;
    /**
     * Read by run() on the worker thread: 0 rebuilds the indices with recreateIndices(false), 1
     * runs finishAndQuit2, and any other value makes the thread do nothing. start() sets 0 before
     * a rebuild and finishAndQuit sets 1.
     */
    int runMode = 1;
    /**
     * Counts exit attempts made while busyWithProcess is set. The attempts while it is 0 to 3 show
     * toasts numbered 1 to 4 and return; the fifth attempt finds 4, which is above 3, and goes on
     * to close even though a process is still marked busy.
     */
    int numberOfBusyCloseAttempts = 0;
    /**
     * This group holds the state of description matching. newTransaction and the back handling for
     * screens 34, 36, 37 and 38 reset it; parseVoiceInput sets matchedString to the upper-cased
     * spoken description.
     */
    int storeMatchedPosition = 0;
    String matchedString = "";
    String showMatchedCategories = "";

    /**
     * Colours are packed ARGB ints, with the top byte FF so that each one is fully opaque.
     */
    int colorHeading = 0xFF80FF80; // pale green
    int colorCursor = 0xFF8080FF; // pale blue
    int colorBackground = 0xFFFFFFFF; // white
    int colorFont = 0xFF000000; // black
    int colorMessage = 0xFFFF8080; // pale red
    int colorNegative = 0xFFFF0000; // bright red
    int holdingDecimalPlaces = 0;
    int priceDecimalPlaces = 2;
    /**
     * Caps how many transactions of each account parseVoiceInput scans for a matching description.
     * With 1000 and an account of 5000 transactions, only index positions 0 to 999 are tried.
     */
    int matchDescriptionNumber = 1000;

    boolean adjustDaylightSavings = false;
    boolean createFormsInBackground = false;
    boolean passwordMode = false;
    boolean numericEntry = true;
    boolean start = true; // skips the first onResume after creation
    /**
     * True while completeStart runs, until finishCompleteStart clears it; finishAndQuit also sets
     * it and nothing here clears it again after that.
     */
    boolean end = false;
    boolean quickStart = false;
    boolean hideAmountsInQuickStart = false;
    boolean deleteAllData = false;
    boolean showFullCanvas = false;
    boolean changedKeys = false;
    boolean runningTotal = true;
    boolean isAndroid = true;
    boolean isEuropeanNumberFormat = false;
    boolean isGroupingUsed = true;
    boolean syncMode = false;
    boolean autoSync = false;
    boolean showBalanceType = false;
    boolean passwordWhenBackground = false;
    boolean startupComplete = false;
    boolean oldStyleChoice = false;
    boolean preferCategoryInTransactionView = false;
    boolean showMenuAccountView = true;
    boolean showMenuTransactionView = true;
    boolean useCanvasMenu = false;
    boolean autoBackupOnExit = false;
    boolean saveStateOnPause = true;
    boolean saveStateOnHome = false;
    /**
     * Set while the index rebuild and the exit sequence run. While it is set, onPause skips
     * saveState, onResume returns early, finishAndQuit asks the user to wait, and back on the
     * progress screen only shows the progress form again.
     */
    boolean busyWithProcess = false;
    boolean normalSortOrder = true;
    boolean useBackupEncryption = false;
    boolean usePhoneKeypadForNumbers = false;
    boolean longTapEqualsOneSecond = true;
    boolean copyToDropbox = false;
    boolean uploadJabpLiteSyncToDropbox = false;
    /**
     * When true, the next onResume clears it and returns before the first-resume check, the
     * new-day check and the return to the last screen.
     */
    boolean isUsingActivityForResult = false;
    boolean isUsingSingleLine = true;
    String dropboxDirectory = "";
    String previousPassword = "";
    /**
     * Milliseconds for a long tap; start() lowers it to 500 when longTapEqualsOneSecond is off.
     */
    int longTapDelay = 1000;
    Date lastUsedDate;
    /**
     * Whole days from Utilities.longToDays for the date held in todayDate. checkForNewDay compares
     * the current day count with this value to spot a change of day.
     */
    long todayDays;
    /**
     * lastUsedView and lastUsedScreen are numeric codes that goToLastUsedView, goToLastUsedScreen,
     * onOptionsItemSelected, onBackPressed and the key handlers switch on to pick a screen.
     */
    int lastUsedView = 0;

    int lastUsedScreen = 0;
    boolean showActionBar = true;
    boolean allowInputExpressions = false;
    boolean matchDescriptionAnywhere = false;
    boolean hideInactiveAccounts = false;
    boolean showInactiveAccountsWithAsterisk = false;
    int fontHeight = 30; // updated with current font height to fit fonts and fonts sizes
    int fontSize = 0;
    boolean useAlertMenu = true;
    boolean showMessageIfAPHelperNotRunning = false;
    boolean allowPendingTransactionsFromOtherDevices = false;
    boolean hasServiceRunningMessageBeenShown = false;
    boolean askBeforeProcessingStandingOrders = true;
    boolean useFingerprintCheck = false;
    boolean useBiometricCheck = false; //androidx biometric
    boolean enableShortcuts = false;
    boolean useDesktopMode = false;
    boolean useOnlineBanks = false;
    boolean reconcileGooglePayTransactions = false;
    boolean reconcileOnlineBankTransactions = false;

    /**
     * Bound to the main looper in start(), so that show and showDoneButton can change the progress
     * form from the worker thread.
     */
    Handler handler;
    Transaction savedTransaction;
    Account a;
    Calendar cal;
    Date genericDate;
    Date todayDate;

    StandingOrderStore sos;
    ImportExportForm ief;
    PasswordForm passwordForm;
    BiometricCheckForm biometricCheckForm;
    FingerprintCheckForm fingerprintCheckForm;

    TransactionForm trf;
    SplitForm sf;
    GraphDetails gd;
    Vector<Transaction> pendingTransactions;
    PendingTransactionForm ptf;
    ShowProgressForm spf;
    GenericShowForm gsf;
    QuickStartForm qsf;
    GraphForm gf;
    GraphView gv;
    Transaction lastCreatedTransaction;

    AccountForm af;
    CategoryForm cf;
    CurrencyForm ccyf;
    InvestmentForm invf;
    StandingOrderForm sof;
    PreferenceForm pf;
    AccountView av;
    FindView fv;
    TransactionView tv;
    CategoryView cv;
    InvestmentView iv;
    StandingOrderView sov;
    CurrencyView ccyv;
    TopExpensesView tev;
    NetWorthView nwv;
    FutureBalanceView fbv;
    AccountBalancesByMonthForm abbmf;
    /**
     * Replaced by every call to runThread, so it refers to the most recently started worker.
     */
    Thread thread;

    /**
     * bypassEdgeToEdge runs right after the framework's onCreate and before start() sets any
     * content view, so the insets listener is already on the content frame. start() runs only
     * while start is still true.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        bypassEdgeToEdge();
        if (start) start();
    }

    /**
     * Start-up sequence: it secures the window, reads preferences, sets dates and tables, and
     * checks the indices, either handing off to the rebuild thread or continuing. It then settles
     * the home currency and chooses the first screen. The order matters, because the
     * preference-driven calls such as setActionBar, setGlobalFontHeight and the launch checks come
     * after ps.getPreferences().
     */
    void start()
    {

        // shortcutDesktopMode clears this flag again for desktop mode.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); // prevents screenshots
        getWindow().setNavigationBarColor(Color.BLACK);
        // Created before anything that might call show(), since the rebuild thread posts its
        // progress lines through this handler.
        handler = new Handler(Looper.getMainLooper());
        ps = new PreferenceStore(this, true);
        ps.getPreferences();

        setActionBar();
        setGlobalFontHeight();

        // genericDate and todayDate are taken from the same instant, and todayDays is derived from
        // it so that checkForNewDay can tell when the date has moved on.
        cal = Calendar.getInstance();
        cal.setTime(new Date());
        genericDate = cal.getTime();
        todayDate = cal.getTime();
        lastUsedDate = new Date();
        todayDays = Utilities.longToDays(todayDate.getTime());

        if (longTapEqualsOneSecond == false) longTapDelay = 500; // default is 1000 else use 500

        initializeHashtables();

        //check data integrity after the Preference Store is initialised
        ixs = new IndexStore(this, true);
        // Recovery runs when preferences exist but the index store is empty or getIndices() fails.
        // A fresh install has no preferences and skips this even with no indices, while an
        // existing install whose store reports 0 indices takes the rebuild path.
        if ((ps.getNumPreferences() > 0) && ((ixs.getNumIndices()==0) || (ixs.getIndices()==false))) {
            // not a new install and unable to get indices, clean up before creating spf
            ixs.closeIndexStore();
            // Both stores are closed before the worker thread starts, so that recreateIndices can
            // open the data stores again itself.
            ps.closePreferenceStore();
            ActionBar ab = getSupportActionBar();
            ab.hide();
            spf = new ShowProgressForm(this, 0); // type 0 is recreate indices
            setContentView(spf);
            // The progress form must be the content view before runThread, since recreateIndices
            // writes each line through show() into spf.
            spf.showProgress.append("JabpLite didn't close properly - checking data"+"\n");
            // runMode 0 sends run() to recreateIndices(false), which rebuilds everything without
            // recalculating balances.
            runMode = 0;
            runThread();
            return; // the thread then calls recreateIndices
        }
        // from here on assume running in normal mode
        ps.closePreferenceStore();

        // After its size is read, the index store is closed and selfDestruct is called on it;
        // saveState and finishAndQuit later call selfDestruct again and write fresh indices. The
        // start-up check above treats an empty index store together with existing preferences as
        // an unclean close.
        indexSize = ixs.getSize();
        ixs.closeIndexStore();
        ixs.selfDestruct();

        // Makes sure at least one currency exists. An empty store gets a currency with code "Home
        // currency", which also becomes homeCurrency, and the local count is raised to match.
        CurrencyStore cs = new CurrencyStore(this, true);
        int numCurrencies = cs.getNumCurrencies();
        if (numCurrencies == 0) {
            Currency c = new Currency();
            c.code = "Home currency";
            cs.saveNewCurrency(c);
            homeCurrency = c.code;
            numCurrencies++;
        }
        // When homeCurrency is null, the first currency in index order whose rate is 100000 is
        // taken; when none has that rate it stays null at this point.
        if (homeCurrency == null) {
            for (int i = 0; i < numCurrencies; i++) {
                Currency c = cs.getCurrencyFromIndex(i);
                if (c.rate == 100000) {
                    homeCurrency = c.code;
                    break;
                }
            }
        }

        // if the home currency is not found use the last currency with rate 100000, else the first
        int currencyIndex = 0;
        // Example: with currencies [A rate 100000, B rate 90000, C rate 100000] and homeCurrency
        // "X", the loop never breaks, currencyIndex ends at 2 and C becomes the home currency. If
        // no rate is 100000, index 0 is used.
        boolean homeCurrencyFound = false;
        for (int i = 0; i < numCurrencies; i++) {
            Currency c = cs.getCurrencyFromIndex(i);
            if (c.code.equals(homeCurrency)) {
                homeCurrencyFound = true;
                break;
            }
            if (c.rate == 100000) currencyIndex = i;
        }
        if (homeCurrencyFound == false) {
            Currency homeCurrencyObject = cs.getCurrencyFromIndex(currencyIndex);
            homeCurrency = homeCurrencyObject.code;
        }

        cs.closeCurrencyStore();
        // Opened only in sync mode; newTransaction and the key dialog write sync records through
        // it only when syncMode is on.
        if (syncMode) sync = new SyncStore(this, false);

        // A launch without an action counts as a normal launcher start. Any action not containing
        // "MAIN" is treated as a shortcut request below.
        String action = getIntent().getAction();
        if (action == null) action = Intent.ACTION_MAIN;
        // The toast about disabled shortcuts appears only on API 25 and later, the level at which
        // launcher app shortcuts exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            if (action.contains("MAIN") == false) {
                if (enableShortcuts == false) {
                    Toast.makeText(this, "Shortcuts are disabled, change in Preferences", Toast.LENGTH_LONG).show();
                }
            }
        }

        // The order of the branches decides precedence. Quick start wins over shortcuts, and both
        // the quick start and the shortcut branches open their forms without the fingerprint,
        // biometric or password checks of the final branch; only DesktopMode still asks for a
        // password.
        if (quickStart) {
            // if enabled launches to QuickStart screen instead of to AccountView
            quickStart();
            checkIfAPHelperServiceRunning();
        } else if ((enableShortcuts) && (action.contains("MAIN") == false)) {
            // if enabled will bypass QuickStart screen
            if (action.equals("DesktopMode")) {
                shortcutDesktopMode();
            }
            if (action.equals("NewTransaction")) {
                shortcutNewTransaction();
            }
            if (action.equals("NewTransRegular")) {
                shortcutNewTransactionRegular();
            }
            if (action.equals("NewSplit")) {
                shortcutNewSplit();
            }

            checkIfAPHelperServiceRunning();
        } else {
            // Fingerprint (API 23 and up) takes precedence over androidx biometrics, which takes
            // precedence over the password. When canAuthenticate() reports anything other than
            // success, the biometric choice falls back to the password form or straight to
            // completeStart.
            if ((useFingerprintCheck) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
                checkFingerprint();
            } else if (useBiometricCheck) {
                BiometricManager biometricManager = BiometricManager.from(this);
                switch (biometricManager.canAuthenticate()) {
                    case BiometricManager.BIOMETRIC_SUCCESS:
                        checkBiometrics();
                        break;
                    default:
                        if (passwordMode == true) {
                            checkPassword();
                        } else {
                            completeStart();
                        }
                        break;
                }
            } else if (passwordMode == true) {
                checkPassword();
            } else {
                completeStart();
            }
        }
    }

    /**
     * Resets all seven lookup tables to new empty instances; called at start-up and at the
     * beginning of each index rebuild.
     */
    void initializeHashtables()
    {
        accountHt = new Hashtable();
        categoryHt = new Hashtable();
        investmentHt = new Hashtable();
        currencyHt = new Hashtable();
        standingOrderHt = new Hashtable();
        regularHt = new Hashtable();
        transactionHt = new Hashtable();
    }

    void quickStart()
    {
        // called when JabpLite is started with quick start enabled
        ActionBar ab = getSupportActionBar();
        // qsf is kept in a field so that goToLastUsedScreen, goToLastUsedView and back handling
        // can show the same quick start form again for code 28.
        ab.hide();
        qsf = new QuickStartForm(this);
        setContentView(qsf);
    }

    /**
     * qsf is built here but not shown. Back handling for screens 29, 31, 34, 36, 37 and 38 returns
     * to qsf when lastUsedView is 28.
     */
    void shortcutNewTransaction()
    {
        ActionBar ab = getSupportActionBar();
        ab.hide();
        qsf = new QuickStartForm(this);
        Transaction tn = new Transaction();
        trf = new TransactionForm(this, tn, true, "New");
        setContentView(trf);
    }

    void shortcutNewTransactionRegular()
    {
        ActionBar ab = getSupportActionBar();
        ab.hide();
        qsf = new QuickStartForm(this);
        // The regulars are counted with a temporary store that is closed again at once. With none,
        // a toast explains why and the quick start form is shown in place of the regulars list.
        RegularStore rs = new RegularStore(this, true);
        int numRegulars = rs.getNumRegulars();
        rs.closeRegularStore();
        if (numRegulars == 0) {
            Toast.makeText(this, "No Regulars set up", Toast.LENGTH_LONG).show();
            setContentView(qsf);
            return;
        }
        RegularList rgl = new RegularList(this, true);
        setContentView(rgl);
    }

    void shortcutNewSplit()
    {
        ActionBar ab = getSupportActionBar();
        ab.hide();
        qsf = new QuickStartForm(this);
        Transaction tn = new Transaction();
        // A split transaction starts with an empty SplitStore, which the transaction form then
        // fills.
        tn.splitFlag = true;
        tn.ss = new SplitStore();
        trf = new TransactionForm(this, tn, true, "New");
        setContentView(trf);
    }

    /**
     * Desktop mode lifts the FLAG_SECURE set in start(), and onResume skips the background re-lock
     * while useDesktopMode is true.
     */
    void shortcutDesktopMode()
    {
        useDesktopMode = true;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        if (passwordMode == true) {
            checkPassword();
        } else {
            completeStart();
        }
    }

    /**
     * Refreshes the dates and, on a new day, the stored today balances. If av exists, its open
     * account store is reused and left open; otherwise a temporary store is opened and closed
     * here. Example: todayDays 100 with a current day count of 101 updates the balances and stores
     * 101.
     */
    void checkForNewDay()
    {
        Calendar calendar = Calendar.getInstance();
        genericDate = calendar.getTime();
        todayDate = calendar.getTime();
        if (Utilities.longToDays(todayDate.getTime()) > todayDays) {
            todayDays = Utilities.longToDays(todayDate.getTime());
            AccountStore as;
            if (av == null) {
                as = new AccountStore(this, true);
            } else {
                as = av.as;
            }
            as.updateTodayBalances();
            if (av == null) as.closeAccountStore();
            Toast.makeText(this, "Updated balances for new day", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Second half of start-up after any authentication. It refreshes today's balances, then finds
     * out whether standing orders are due and either asks the user or processes them before
     * finishCompleteStart. end stays true until finishCompleteStart clears it.
     */
    void completeStart()
    {
        end = true;
        setActionBar();

        // now update all balances to be today's balances
        AccountStore as;
        if (av == null) {
            as = new AccountStore(this, true);
        } else {
            as = av.as;
        }
        as.updateTodayBalances();
        if (av == null) as.closeAccountStore();

        // The standing order store is borrowed from sov when that view exists, and opened here
        // otherwise; finishCompleteStart closes it only in the second case.
        sos = null;
        if (sov == null) {
            sos = new StandingOrderStore(this, true);
        } else {
            sos = sov.sos;
        }
        // True when checkStandingOrders finds orders to process for the current time. When none
        // are due, the ask and process steps are skipped.
        boolean sosToBeProcessed = sos.checkStandingOrders(todayDate.getTime());
        if (sosToBeProcessed == true) {
            // On the ask path, sos stays open for the form shown by askStandingOrders, and
            // finishCompleteStart is left to a later step; back on screen 11 calls it directly.
            if (askBeforeProcessingStandingOrders == true) {
                askStandingOrders();
            } else {
                processStandingOrders();
                finishCompleteStart();
            }
        } else {
            finishCompleteStart();
        }
    }

    /**
     * Uses the field sos, so it must run while that store is open, that is, between completeStart
     * and finishCompleteStart. A count of 0 shows no toast, 1 uses the singular wording and larger
     * counts the plural.
     */
    void processStandingOrders()
    {
        int numproc = sos.processStandingOrders(todayDate.getTime());
        if (numproc != 0) {
            if (numproc == 1) {
                Toast.makeText(this, "1 standing order processed", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, numproc + " standing orders processed", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Closes the standing order store only when it was opened by completeStart (sov still null),
     * then shows the account view. The first time through, pending transactions from other sources
     * are checked first, and the view is not set when checkPendingTransactions returns true.
     */
    void finishCompleteStart()
    {
        if (sov == null) {
            sos.closeStandingOrderStore();
            sos = null;
        }

        end = false;
        // After the first start, as when a password is re-entered, the existing account view is
        // redrawn with invalidate before it is shown.
        if (startupComplete) {
            if (av == null) {
                av = new AccountView(this);
            }
            av.invalidate();
            setContentView(av);
        } else {
            if (checkPendingTransactions() == false) {
                if (av == null) {
                    av = new AccountView(this);
                }
                setContentView(av);
            }
        }
        startupComplete = true;

        checkIfAPHelperServiceRunning();
    }

    /**
     * Shows the "not running" toast at most once per run. The flag is set only when the service is
     * missing, so while the service is found the check repeats on later calls.
     */
    void checkIfAPHelperServiceRunning()
    {
        if (showMessageIfAPHelperNotRunning) {
            if (hasServiceRunningMessageBeenShown == false) {

                ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                boolean isRunning = false;
                // Since API 26, getRunningServices reports only the caller's own services, which
                // covers this search because the listener class is in this app's package.
                for (ActivityManager.RunningServiceInfo runningServiceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {
                    if (runningServiceInfo.service.getClassName().equals("org.telbenor.jabplite4.APNotificationListener")) {
                        isRunning = true;
                        break;
                    }
                }
                if (!isRunning) {
                    Toast.makeText(this, "GPHelper service is not running", Toast.LENGTH_LONG).show();
                    hasServiceRunningMessageBeenShown = true;
                }
            }
        }
    }

    /**
     * Builds a new import/export form and asks whether Wear, payment notification or online bank
     * transactions are pending. If any are, the open views are closed and
     * processPendingTransactions' result is returned; false tells finishCompleteStart to show the
     * account view itself.
     */
    boolean checkPendingTransactions()
    {
        ief = new ImportExportForm(this, false);
        if (ief.checkWear() || ief.checkAndroidPay() || ief.checkOnlineBanks()) {
            ief.closeAllOpenViews();
            boolean isImportExportForm = ief.processPendingTransactions();
            return isImportExportForm;
        }
        return false;
    }

    void askStandingOrders()
    {
        // only called if askBeforeProcessingStandingOrders (and sosToBeProcessed)
        setContentView(new AskStandingOrderForm(this));
    }


    /**
     * A new Thread is made on every call, so each call runs run() once more on its own thread with
     * the runMode in force when run() reads it.
     */
    void runThread()
    {
        thread = new Thread(this);
        thread.start();
    }

    // this method is called on a separate thread
    public void run()
    {
        // Runs on the worker thread, so anything it changes on screen has to go through handler,
        // as show and showDoneButton do.
        if (runMode == 0) {
            recreateIndices(false);
        } else if (runMode == 1) {
            finishAndQuit2();
        }
    }

    /**
     * Warns when the record count on disk differs from the count in the index. Example: code
     * "Accounts" with 120 on disk and 118 in the index shows the warning; equal counts show
     * nothing.
     */
    void dataIntegrityCheck(String code, int dsNum, int dsIndex)
    {
        if (dsNum != dsIndex) {
            Toast.makeText(this, "Integrity check warning for " + code + "\nNumber on disk: " + dsNum + "\nNumber in index: " + dsIndex + "\nPlease run Recreate Balances function to fix", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Rebuilds the stores one after another, so that the currency check is done before accounts
     * get blank currencies and accounts and categories exist for later stages to extend. For each
     * store, activeRecords is reset and the records are read from the start, with blank names and
     * links repaired. Records that lookUpIndex does not find are written to a temporary file and
     * indexed. Then deletedSpace is zeroed, the header is written, and the store is closed and its
     * files switched. With doWithChecks, account and category balances are reset to their opening
     * values and rebuilt by replaying every transaction.
     */
    void recreateIndices(boolean doWithChecks)
    {

        busyWithProcess = true;

        // The open views' stores are closed so that their files can be rewritten. Every view
        // except av is dropped; av is kept because its totals are updated during a checked
        // rebuild.
        if (av != null) {
            av.as.closeAccountStore();
        }
        if (cv != null) {
            cv.cs.closeCategoryStore();
            cv = null;
        }
        if (ccyv != null) {
            ccyv.ccys.closeCurrencyStore();
            ccyv = null;
        }
        if (sov != null) {
            sov.sos.closeStandingOrderStore();
            sov = null;
        }
        if (iv != null) {
            iv.is.closeInvestmentStore();
            iv = null;
        }
        if (tv != null) {
            tv.ts.closeTransactionStore();
            tv.rs.closeRegularStore();
            tv = null;
        }

        initializeHashtables();
        show("Recreating currencies...");
        CurrencyStore cs = new CurrencyStore(this, true);
        // activeRecords starts from zero and is counted up again as each record is written to the
        // temporary file.
        cs.rs.activeRecords = 0;
        cs.setToStart();
        String firstCurrencyCode = "";
        String currentCurrencyCode = homeCurrency;
        boolean currentCurrencyCodeFound = false;
        while (true) {
            Currency c = cs.readNextCurrency();
            if (c == null) break;
            // Overwritten on every currency whose rate is 100000, so the fallback is the last such
            // currency in read order, not the first.
            if (c.rate == 100000) firstCurrencyCode = c.code; //default currency if current currency not found
            // The current home currency only counts as found when its record also has rate 100000.
            // Example: home "EUR" with rate 90000 is not found and is replaced by the fallback.
            if (c.code.equals(currentCurrencyCode)) {
                if (c.rate == 100000) currentCurrencyCodeFound = true;
            }
            if (c.code.equals("")) {
                c.code = "(Edit)";
                show("Blank code found: set to (Edit)");
            }
            // Only records for which lookUpIndex returns a negative value are written and indexed;
            // any other record is left out of the rebuilt store.
            if (cs.lookUpIndex(c) < 0) {
                byte[] b = cs.toByteArray(c);
                c.id = cs.rs.writeRecordToTemporary(b);
                ++cs.rs.activeRecords;
                cs.addIndex(c);
            }
        }
        // The preferences are saved again because homeCurrency changed here; it may now be empty,
        // which the next check reports.
        if (currentCurrencyCodeFound == false) {
            homeCurrency = firstCurrencyCode;
            ps = new PreferenceStore(this, true);
            ps.savePreferences();
            ps.closePreferenceStore();
        }
        if (homeCurrency.equals("")) {
            show("Warning: home currency is not set");
        }
        // The temporary file holds only live records, so deletedSpace is zero before the header is
        // written. switchFiles comes after the close so that the rebuilt file takes the old one's
        // place.
        cs.rs.deletedSpace = 0;
        cs.rs.putHeader();
        cs.closeCurrencyStore();
        cs.rs.switchFiles();
        // Reopened and kept open until the end of the rebuild, because the investment stage may
        // add currencies that are missing.
        cs.openCurrencyStore(true);

        show("Recreating accounts...");
        // Zeroing the view totals here needs av to be non-null whenever doWithChecks is true.
        if (doWithChecks == true) {
            av.totalCurrent = 0;
            av.totalReconciled = 0;
            av.totalToday = 0;
        }
        AccountStore as = new AccountStore(this, true);
        as.rs.activeRecords = 0;
        as.setToStart();
        while (true) {
            Account a = as.readNextAccount();
            if (a == null) break;
            if (a.name.equals("")) {
                a.name = "(Edit)";
                show("Blank name found: set to (Edit)");
            }
            // An account with no currency is given the home currency settled above.
            if (a.currency.equals("")) a.currency = homeCurrency;
            if (doWithChecks == true) {
                // The balances restart from the opening value and are added to the view totals.
                // Example: open 500 sets today, reconciled and current to 500 and raises each
                // total by 500; the transaction replay below then adjusts them.
                a.today = a.open;
                a.reconciled = a.open;
                a.current = a.open;
                updateAccountTotal2(a);
            }
            if (as.lookUpIndex(a) < 0) {
                byte[] b = as.toByteArray(a);
                a.id = as.rs.writeRecordToTemporary(b);
                ++as.rs.activeRecords;
                as.addIndex(a);
                transactionHt.put(a.name, new Hashtable());
            }
        }
        // The account store is reopened after the switch and kept open, so that later stages can
        // create accounts named by standing orders, regulars and transactions.
        as.rs.deletedSpace = 0;
        as.rs.putHeader();
        as.closeAccountStore();
        as.rs.switchFiles();

        as.openAccountStore(true);

        show("Recreating categories...");
        Category catObject;
        CategoryStore cats = new CategoryStore(this, true);
        cats.rs.activeRecords = 0;
        cats.setToStart();
        while (true) {
            catObject = cats.readNextCategory();
            if (catObject == null) break;
            if (catObject.name.equals("")) {
                catObject.name = "(Edit)";
                show("Blank name found: set to (Edit)");
            }
            // In a checked rebuild, a category's current balance restarts from its opening value
            // before the transactions are replayed.
            if (doWithChecks == true) catObject.current = catObject.open;
            if (cats.lookUpIndex(catObject) < 0) {
                byte[] b = cats.toByteArray(catObject);
                catObject.id = cats.rs.writeRecordToTemporary(b);
                ++cats.rs.activeRecords;
                cats.addIndex(catObject);
            }
        }
        cats.rs.deletedSpace = 0;
        cats.rs.putHeader();
        cats.closeCategoryStore();
        cats.rs.switchFiles();
        cats.openCategoryStore(true);

        show("Recreating standing orders...");
        StandingOrder sto;
        StandingOrderStore sos = new StandingOrderStore(this, true);
        sos.rs.activeRecords = 0;
        sos.setToStart();
        while (true) {
            sto = sos.readNextStandingOrder();
            if (sto == null) break;
            if (sto.description.equals("")) {
                sto.description = "(Edit)";
                show("Blank description found: set to (Edit)");
            }
            if (sto.account.equals("")) {
                sto.account = "(Edit)";
            }
            // An account named by a standing order but not present is created empty, so that the
            // order keeps a valid account.
            if (as.doesAccountNameExist(sto.account) == false) {
                Account a = new Account();
                a.name = sto.account;
                a.id = as.saveNewAccount(a);
                show("Recreated account: " + a.name);
            }
            if (sto.transferFlag) {
                // A transfer with no target, or with itself as the target, becomes an ordinary
                // entry in category "Transfer", and the account check after it is then skipped.
                if (sto.transferAccount.equals("") || sto.transferAccount.equals(sto.account)) {
                    show("Missing transfer a/c - convert to category Transfer");
                    sto.transferFlag = false;
                    sto.category = "Transfer";
                    if (cats.doesCategoryNameExist(sto.category) == false) {
                        Category cat = new Category();
                        cat.name = sto.category;
                        cat.id = cats.saveNewCategory(cat);
                        show("Recreated category: " + cat.name);
                    }
                } else if (as.doesAccountNameExist(sto.transferAccount) == false) {
                    Account a = new Account();
                    a.name = sto.transferAccount;
                    a.id = as.saveNewAccount(a);
                    show("Recreated account: " + a.name);
                }
            }
            // A non-transfer standing order with a blank category is put in "None", which is then
            // created below if it is missing.
            if (sto.category.equals("") && (sto.transferFlag == false)) sto.category = "None";
            if (cats.doesCategoryNameExist(sto.category) == false) {
                Category cat = new Category();
                cat.name = sto.category;
                cat.id = cats.saveNewCategory(cat);
                show("Recreated category: " + cat.name);
            }
            if (sos.lookUpIndex(sto) < 0) {
                byte[] b = sos.toByteArray(sto);
                sto.id = sos.rs.writeRecordToTemporary(b);
                ++sos.rs.activeRecords;
                sos.addIndex(sto);
            }
        }
        sos.rs.deletedSpace = 0;
        sos.rs.putHeader();
        // The standing order store is not reopened: no later stage reads or adds standing orders.
        sos.closeStandingOrderStore();
        sos.rs.switchFiles();

        show("Recreating regulars...");
        Regular reg;
        RegularStore rs = new RegularStore(this, true);
        rs.rs.activeRecords = 0;
        rs.setToStart();
        while (true) {
            reg = rs.readNextRegular();
            if (reg == null) break;
            if (reg.description.equals("")) {
                reg.description = "(Edit)";
                show("Blank description found: set to (Edit)");
            }
            // A regular transfer with a blank target becomes a non-transfer in category "None";
            // unlike standing orders and transactions, a transfer to its own account is not
            // converted here.
            if (reg.transferFlag) {
                if (reg.transferAccount.equals("")) {
                    reg.transferFlag = false;
                    reg.category = "None";
                    if (cats.doesCategoryNameExist(reg.category) == false) {
                        Category cat = new Category();
                        cat.name = reg.category;
                        cat.id = cats.saveNewCategory(cat);
                        show("Recreated category: " + cat.name);
                    }
                } else if (as.doesAccountNameExist(reg.transferAccount) == false) {
                    Account a = new Account();
                    a.name = reg.transferAccount;
                    a.id = as.saveNewAccount(a);
                    show("Recreated account: " + a.name);
                }
            } else {
                if (reg.category.equals("")) {
                    reg.category = "None";
                    show("Blank category found: set to None");
                }
                if (cats.doesCategoryNameExist(reg.category) == false) {
                    Category cat = new Category();
                    cat.name = reg.category;
                    cat.id = cats.saveNewCategory(cat);
                    show("Recreated category: " + cat.name);
                }
            }
            if (rs.lookUpIndex(reg) < 0) {
                byte[] b = rs.toByteArray(reg);
                reg.id = rs.rs.writeRecordToTemporary(b);
                ++rs.rs.activeRecords;
                rs.addIndex(reg);
            }
        }
        rs.rs.deletedSpace = 0;
        rs.rs.putHeader();
        rs.closeRegularStore();
        rs.rs.switchFiles();

        show("Recreating investments...");
        Investment inv;
        InvestmentStore is = new InvestmentStore(this, true);
        is.rs.activeRecords = 0;
        is.setToStart();
        while (true) {
            inv = is.readNextInvestment();
            if (inv == null) break;
            // A blank investment name becomes "(Edit)" without a progress message, and a blank
            // currency becomes the home currency.
            if (inv.name.equals("")) inv.name = "(Edit)";
            if (inv.currency.equals("")) inv.currency = homeCurrency;
            // A currency named by an investment but missing is created with rate 200000, and the
            // message asks the user to check that rate.
            if (cs.doesCurrencyNameExist(inv.currency) == false) {
                Currency c = new Currency();
                c.code = inv.currency;
                c.rate = 200000;
                c.id = cs.saveNewCurrency(c);
                show("Recreated currency (check rate): " + c.code);
            }
            if (is.lookUpIndex(inv) < 0) {
                byte[] b = is.toByteArray(inv);
                inv.id = is.rs.writeRecordToTemporary(b);
                ++is.rs.activeRecords;
                is.addIndex(inv);
            }
        }
        is.rs.deletedSpace = 0;
        is.rs.putHeader();
        is.closeInvestmentStore();
        is.rs.switchFiles();

        show("Recreating transactions...");
        Transaction tr;
        // Reads transaction records in file order whatever their account; tempAccount then picks
        // which account's index each record is added to.
        TransactionStore ts = new TransactionStore(this, new Account(), true);
        ts.rs.activeRecords = 0;
        ts.setToStart();
        int numTransactionsFound = 0;
        Account tempAccount = new Account(); // to avoid creating new object for every transaction
        while (true) {
            tr = ts.readNextTransaction();
            if (tr == null) break;
            ++numTransactionsFound;
            if (tr.account.equals("")) {
                tr.account = "(Edit)";
                show("Blank account found: set to (Edit)");
            }
            if (as.doesAccountNameExist(tr.account) == false) {
                Account a = new Account();
                a.name = tr.account;
                a.id = as.saveNewAccount(a);
                show("Recreated account: " + a.name);
            }
            // As with standing orders, a transfer with no target or with its own account as target
            // becomes an entry in category "Transfer"; any other missing target account is
            // created.
            if (tr.transferFlag) {
                if (tr.transferAccount.equals("") || tr.transferAccount.equals(tr.account)) {
                    show("Missing transfer a/c - convert to category Transfer");
                    tr.transferFlag = false;
                    tr.category = "Transfer";
                    if (cats.doesCategoryNameExist(tr.category) == false) {
                        Category cat = new Category();
                        cat.name = tr.category;
                        cat.id = cats.saveNewCategory(cat);
                        show("Recreated category: " + cat.name);
                    }
                } else {
                    if (as.doesAccountNameExist(tr.transferAccount) == false) {
                        Account a = new Account();
                        a.name = tr.transferAccount;
                        a.id = as.saveNewAccount(a);
                        show("Recreated account: " + a.name);
                    }
                }
            } else if (tr.splitFlag) {
                for (int i = 0; i < tr.ss.size(); i++) {
                    Split sp = tr.ss.getSplit(i);
                    if (sp.category.equals("")) {
                        sp.category = "None";
                        show("Blank category found: set to None");
                        tr.ss.setSplit(sp, i);
                    }
                    if (cats.doesCategoryNameExist(sp.category) == false) {
                        Category cat = new Category();
                        cat.name = sp.category;
                        cat.id = cats.saveNewCategory(cat);
                        show("Recreated category: " + cat.name);
                    }
                }
            } else {
                if (tr.category.equals("")) {
                    tr.category = "None";
                    show("Blank category found: set to None");
                }
                if (cats.doesCategoryNameExist(tr.category) == false) {
                    Category cat = new Category();
                    cat.name = tr.category;
                    cat.id = cats.saveNewCategory(cat);
                    show("Recreated category: " + cat.name);
                }
            }
            // Only the name is set, which is what the index calls below use, so one Account object
            // serves for every transaction.
            tempAccount.name = tr.account;
            // The replay removes the account's old contribution from the view totals, applies the
            // transaction, then adds the new contribution. Example: current 500 and a transaction
            // of -20 take 500 off the totals and add back 480. Categories are updated for
            // non-transfers, with each split counted separately.
            if (doWithChecks == true) {
                Account a = as.getAccountFromName(tr.account);
                updateAccountTotal1(a);
                a.updateBalance(tr, null, todayDays);
                updateAccountTotal2(a);
                as.saveExistingAccount(a);
                if (tr.transferFlag == false) {
                    if (tr.splitFlag) {
                        for (int i = 0; i < tr.ss.size(); i++) {
                            Split sp = tr.ss.getSplit(i);
                            Category cat = cats.getCategoryFromName(sp.category);
                            cat.updateBalance(sp, null);
                            cats.saveExistingCategory(cat);
                        }
                    } else {
                        Category cat = cats.getCategoryFromName(tr.category);
                        cat.updateBalance(tr, null);
                        cats.saveExistingCategory(cat);
                    }
                }
            }
            // getIndex loads this account's index before addIndex, and setIndex stores it back
            // afterwards. The three calls must stay in this order because ts holds one account's
            // index at a time.
            ts.getIndex(tempAccount);
            byte[] b = ts.toByteArray(tr);
            tr.id = ts.rs.writeRecordToTemporary(b);
            ++ts.rs.activeRecords;
            ts.addIndex(tr);
            ts.setIndex(tempAccount);
            // Integer division makes this true only for multiples of 1000: for 2000,
            // 2000/1000*1000 equals 2000 and a line is shown; for 2001 it gives 2000 and no line
            // is shown.
            if ((numTransactionsFound > 0) && (numTransactionsFound == (numTransactionsFound / 1000) * 1000))
                show(numTransactionsFound + " transactions");
        }
        ts.rs.deletedSpace = 0;
        ts.rs.putHeader();
        ts.closeTransactionStore();
        ts.rs.switchFiles();

        // Closes the three stores kept open across stages for adding missing accounts, categories
        // and currencies.
        cats.closeCategoryStore();
        as.closeAccountStore();
        cs.closeCurrencyStore();

        // A checked rebuild only needs the account view redrawn. A start-up rebuild replaces the
        // index store file with freshly saved indices, so that the next launch passes the index
        // check in start().
        if (doWithChecks == true) {
            av.resetDisplay();
        } else {
            ixs.selfDestruct();
            ixs = new IndexStore(this, true);
            ixs.saveIndices();
            ixs.closeIndexStore();
        }
        // busyWithProcess is cleared only after the Done button is posted, so back on the progress
        // screen keeps the form until this point.
        show("Success: press Done to continue");
        showDoneButton();
        busyWithProcess = false;
    }

    /**
     * Paired with updateAccountTotal2 around a balance change: subtracting the account's old
     * balances and then adding its new ones leaves the view totals matching the accounts. Both do
     * nothing when there is no account view.
     */
    void updateAccountTotal1(Account a)
    {
        // called during rti
        if (av == null) return;
        av.totalCurrent -= a.current;
        av.totalToday -= a.today;
        av.totalReconciled -= a.reconciled;
    }

    void updateAccountTotal2(Account a)
    {
        // called during rti
        if (av == null) return;
        av.totalCurrent += a.current;
        av.totalToday += a.today;
        av.totalReconciled += a.reconciled;
    }

    /**
     * Saves a transaction and updates the balances it touches. It returns 0 and saves nothing when
     * the description or account is blank; otherwise it returns the id from saveNewTransaction.
     * The account balance and, for non-transfers, the category or split categories are updated and
     * saved; categories that cannot be found are skipped. Every store is opened and closed within
     * the call.
     */
    int newTransaction(Transaction transaction)
    {
        savedTransaction = transaction;
        if (savedTransaction.description.equals("")) return 0;
        if (savedTransaction.account.equals("")) return 0;
        lastAccount = savedTransaction.account;
        AccountStore as = new AccountStore(this, true);
        a = as.getAccountFromName(savedTransaction.account);
        TransactionStore ts = new TransactionStore(this, a, true);
        savedTransaction.id = ts.saveNewTransaction(savedTransaction);
        // In sync mode, the same serialized bytes are also written as a sync record of type 7.
        if (syncMode) sync.saveSyncRecord(ts.toByteArray(savedTransaction), 7);
        ts.closeTransactionStore();
        a.updateBalance(savedTransaction, null, todayDays);
        as.saveExistingAccount(a);
        as.closeAccountStore();
        if (savedTransaction.transferFlag == false) {
            CategoryStore cs = new CategoryStore(this, true);
            if (savedTransaction.splitFlag) {
                for (int i = 0; i < savedTransaction.ss.size(); i++) {
                    Split sp = savedTransaction.ss.getSplit(i);
                    Category cat = cs.getCategoryFromName(sp.category);
                    if (cat != null) {
                        cat.updateBalance(sp, null);
                        cs.saveExistingCategory(cat);
                    }
                }
            } else {
                Category cat = cs.getCategoryFromName(savedTransaction.category);
                if (cat != null) {
                    cat.updateBalance(savedTransaction, null);
                    cs.saveExistingCategory(cat);
                }
            }
            cs.closeCategoryStore();
        }
        // The description matching state is reset so that the next entry starts a new match.
        storeMatchedPosition = 0;
        matchedString = "";
        return savedTransaction.id;
    }

    /**
     * Builds an unsaved transaction from spoken words. Example: "Coffee 3 50 ref" with no account
     * word uses lastAccount, description "Coffee", then amount "3". Because "50" is a whole number
     * from 0 to 99, it is appended as cents to give "350", which is parsed again, and "ref"
     * becomes the reference. This assumes holdingToNumber reads "3" as positive. A matching
     * earlier description, searched in this account and optionally in others, supplies the full
     * description, category, transfer, reference and sign.
     */
    Transaction parseVoiceInput(String s, boolean checkDescriptions)
    {
        // spoken input: [account] description amount [cents] [reference]
        Transaction t = new Transaction();
        t.longDate = todayDate.getTime();
        // Splits on single spaces into at most ten pieces. Nine words are split off, and the tenth
        // piece keeps the rest, spaces included; slots after num stay null.
        String[] ss = new String[10];
        String str = s;
        int p;
        int num = 0;
        while (true) {
            p = str.indexOf(" ");
            if ((p < 0) || (num >= 9)) break; // the last element takes the rest of the input
            ss[num] = str.substring(0, p);
            str = str.substring(p + 1);
            ++num;
        }
        ss[num] = str;

        String temp;
        AccountStore as;
        if (av == null) {
            as = new AccountStore(this, true);
        } else {
            as = av.as;
        }
        // Tries the first word, then the first two words, as an account name. p ends as the number
        // of words used for the account: 0, 1 or 2.
        temp = as.checkAccountNameFromString(ss[0]);
        if (temp.equals("")) {
            temp = as.checkAccountNameFromString(ss[0] + " " + ss[1]);
            if (temp.equals("")) {
                if (lastAccount.equals("")) {
                    a = as.getAccountFromIndex(0);
                } else {
                    a = as.getAccountFromName(lastAccount);
                }
                p = 0;
            } else {
                a = as.getAccountFromName(temp);
                p = 2;
            }
        } else {
            a = as.getAccountFromName(temp);
            p = 1;
        }
        t.account = a.name; //account now set
        // A transaction in a "Cash" account starts as reconciled.
        if (a.type.equals("Cash")) t.reconciled = true;
        lastAccount = a.name;
        String description = ss[p];
        String amountString;
        while (true) {
            // With no positive amount left in the words, t is returned with the description not
            // yet copied into it, and a temporary account store is closed first.
            if (p + 1 > num) {
                if (av == null) as.closeAccountStore();
                return t;
            }
            amountString = ss[p + 1];
            t.amount = Utilities.holdingToNumber(amountString, 0);
            if (t.amount > 0) break;
            // Words that do not parse as a positive amount become part of the description.
            // Example: "Coffee shop 3" gives the description "Coffee shop".
            description += (" " + amountString); // description continues
            ++p;
        }
        t.description = description;
        // Matching is a case-insensitive prefix test over the first matchDescriptionNumber
        // transactions in the account's index order. Example: "COF" matches "Coffee beans".
        matchedString = description.toUpperCase();
        boolean foundFlag = false;
        TransactionStore ts = new TransactionStore(this, a, true);
        int numTransactions = Math.min(ts.getNumTransactions(), matchDescriptionNumber);
        Transaction tryt = new Transaction();
        for (int i = 0; i < numTransactions; i++) {
            tryt = ts.getTransactionFromIndex(i);
            if (matchedString.length() <= tryt.description.length()) {
                if (tryt.description.toUpperCase().substring(0, matchedString.length()).equals(matchedString)) {
                    foundFlag = true;
                    break;
                }
            }
        }
        // Other accounts are searched only when nothing matched, checkDescriptions is true and
        // temp is empty (no account word was spoken). ts.getIndex switches the store to each other
        // account's index in turn, and lastAccount is skipped.
        if ((foundFlag == false) && (checkDescriptions == true) && (temp.equals(""))) {
            int totalAccounts = as.getNumAccounts();
            if (totalAccounts > 1) {
                for (int i = 0; i < totalAccounts; i++) {
                    a = as.getAccountFromIndex(i);
                    if (a.name.equals(lastAccount) == false) {
                        ts.getIndex(a);
                        numTransactions = Math.min(ts.getNumTransactions(), matchDescriptionNumber);
                        for (int j = 0; j < numTransactions; j++) {
                            tryt = ts.getTransactionFromIndex(j);
                            if (matchedString.length() <= tryt.description.length()) {
                                if (tryt.description.toUpperCase().substring(0, matchedString.length()).equals(matchedString)) {
                                    foundFlag = true;
                                    t.account = a.name;
                                    lastAccount = a.name;
                                    break;
                                }
                            }
                        }
                        if (foundFlag == true) break;
                    }
                }
            }
        }
        // The store is only read here, so it is closed without saving its index.
        ts.closeTransactionStoreWithoutSavingIndex();
        if (av == null) as.closeAccountStore();
        boolean amountIsNegative = false;
        // A match takes over the earlier description, reference, category ("None" for splits) and
        // transfer details. If the earlier amount was negative, the spoken amount is made
        // negative; for example, a match of -12.00 turns a spoken 5 into a negative amount.
        if (foundFlag == true) {
            t.description = tryt.description;
            t.reference = tryt.reference;
            t.category = tryt.category;
            if (tryt.splitFlag) t.category = "None";
            t.transferFlag = tryt.transferFlag;
            t.transferAccount = tryt.transferAccount;
            if (a.type.equals("Cash")) {
                t.reconciled = true;
            } else {
                t.reconciled = false;
            }
            if (tryt.amount < 0) amountIsNegative = true;
            if ((amountIsNegative == true) && (t.amount > 0)) {
                t.amount = -t.amount;
            }
        }
        // position is the word after the amount. A whole number from 0 to 99 there is read as
        // cents; anything else starts the reference.
        int position = p + 2;
        if (position > num) return t;
        temp = ss[position];
        // Stays -1 when the word is not an integer. Values of 100 and above are not cents either,
        // so "150" becomes the reference.
        int cents = -1;
        try {
            cents = Integer.valueOf(temp);
        } catch (NumberFormatException e) {
            // cents will still be -1
        }
        if ((cents >= 0) && (cents < 100)) {
            String tempAmount = amountString;
            // Cents below 10 are zero-padded to two digits: amount "3" with cents 7 becomes "307",
            // not "37".
            if (cents < 10) {
                tempAmount += ("0" + cents);
            } else {
                tempAmount += cents;
            }
            t.amount = Utilities.holdingToNumber(tempAmount, 0);
            if ((amountIsNegative == true) && (t.amount > 0)) {
                t.amount = -t.amount;
            }
            position = p + 3;
            if (position > num) return t;
            t.reference = ss[position];
        } else {
            t.reference = temp;
        }
        // Every later word is appended to the reference with single spaces.
        if (++position > num) return t;
        while (position <= num) {
            t.reference += (" " + ss[position]);
            ++position;
        }
        return t;
    }

    /**
     * The open transaction view's index is stored back first, then the preferences are saved and
     * the index store is replaced with freshly saved indices. start() uses that index store to
     * tell a clean close from an unclean one.
     */
    void saveState()
    {
        // called from onPause
        if (tv != null) tv.ts.setIndex(tv.a);
        ps = new PreferenceStore(this, true);
        ps.savePreferences();
        ps.closePreferenceStore();
        ixs.selfDestruct();
        ixs = new IndexStore(this, true);
        ixs.saveIndices();
        ixs.closeIndexStore();
    }

    /**
     * Closes every open view and store, saves preferences and indices, then hands the optional
     * backup and any data deletion to the worker thread with runMode 1. The busy flag is set
     * first, so the process cannot be started again and onPause and onResume leave the data alone.
     */
    void finishAndQuit()
    {
        if (busyWithProcess) {
            if (numberOfBusyCloseAttempts <= 3) {
                Toast.makeText(this, "Busy - please wait (" + (++numberOfBusyCloseAttempts) + ")", Toast.LENGTH_LONG).show();
                return;
            }
        }
        busyWithProcess = true; //nobody else after me!
        end = true;

        ps = new PreferenceStore(this, true);
        ps.savePreferences();
        ps.closePreferenceStore();
        if (av != null) {
            av.as.closeAccountStore();
            av.setVisibility(View.GONE);
            av = null;
        }
        if (cv != null) {
            cv.cs.closeCategoryStore();
            cv.setVisibility(View.GONE);
            cv = null;
        }
        if (iv != null) {
            iv.is.closeInvestmentStore();
            iv.setVisibility(View.GONE);
            iv = null;
        }
        if (sov != null) {
            sov.sos.closeStandingOrderStore();
            sov.setVisibility(View.GONE);
            sov = null;
        }
        if (tv != null) {
            tv.rs.closeRegularStore();
            tv.ts.closeTransactionStore();
            tv.setVisibility(View.GONE);
            tv = null;
        }

        if (ccyv != null) {
            ccyv.ccys.closeCurrencyStore();
            ccyv.setVisibility(View.GONE);
            ccyv = null;
        }
        if (fv != null) {
            fv.setVisibility(View.GONE);
            fv = null;
        }
        ixs.selfDestruct();
        ixs = new IndexStore(this, true);
        ixs.saveIndices();
        ixs.closeIndexStore();
        if (syncMode) sync.closeSyncStore();
        // The progress form is shown only under the same condition that finishAndQuit2 uses to
        // decide on a backup.
        if (autoBackupOnExit && startupComplete) {
            spf = new ShowProgressForm(this, 1); // type 1 is backup data
            setContentView(spf);
        }
        runMode = 1;
        runThread();
    }

    /**
     * Runs on the worker thread after finishAndQuit has closed everything. It backs up first, so
     * that a backup is taken before any deletion, then deletes every named record store when
     * deleteAllData is set, and finishes the activity.
     */
    void finishAndQuit2()
    {
        if (autoBackupOnExit && startupComplete) {
            ief = new ImportExportForm(this, false);
            ief.backupData(true);
            ief = null;
        }
        if (deleteAllData) {
            RecordStore.deleteRecordStore(this, "Accounts");
            RecordStore.deleteRecordStore(this, "Categories");
            RecordStore.deleteRecordStore(this, "StandingOrders");
            RecordStore.deleteRecordStore(this, "Investments");
            RecordStore.deleteRecordStore(this, "Currencies");
            RecordStore.deleteRecordStore(this, "Regulars");
            RecordStore.deleteRecordStore(this, "Transactions");
            RecordStore.deleteRecordStore(this, "JabpSync");
            RecordStore.deleteRecordStore(this, "Preferences");
            RecordStore.deleteRecordStore(this, "Indices");
            RecordStore.deleteRecordStore(this, "Directory");
        }
        finish();
    }

    /**
     * checkFingerprint, checkBiometrics and checkPassword each hide the action bar and put up a
     * new check form. passwordIsCorrect is then called to restore the bar and continue.
     */
    void checkFingerprint()
    {
        ActionBar ab = getSupportActionBar();
        ab.hide();
        fingerprintCheckForm = new FingerprintCheckForm(this);
        setContentView(fingerprintCheckForm);
    }

    void checkBiometrics()
    {
        ActionBar ab = getSupportActionBar();
        ab.hide();
        biometricCheckForm = new BiometricCheckForm(this);
        setContentView(biometricCheckForm);
    }

    void checkPassword()
    {
        ActionBar ab = getSupportActionBar();
        ab.hide();
        passwordForm = new PasswordForm(this, "Check");
        setContentView(passwordForm);
    }

    /**
     * On a re-lock after start-up, the last screen is restored; the first time through, start-up
     * goes on with completeStart.
     */
    void passwordIsCorrect()
    {
        if (showActionBar) {
            ActionBar ab = getSupportActionBar();
            ab.show();
        }
        if (startupComplete) {
            goToLastUsedScreen();
        } else {
            completeStart();
        }
    }

    /**
     * Example: fontSize 0 becomes 20, and with a scaledDensity of 2.0 fontHeight is 40;
     * lineSpacing is set to 40/5 = 8 only while it is still 0, so later font changes keep the
     * earlier spacing.
     */
    void setGlobalFontHeight()
    {
        if (fontSize <= 0) fontSize = 20;
        float scaleFactor = getResources().getDisplayMetrics().scaledDensity;
        fontHeight = (int) (scaleFactor * fontSize);
        if (lineSpacing == 0) lineSpacing = fontHeight / 5;
    }

    /**
     * Form codes show the kept form object again; code 40 builds a new fingerprint form, and any
     * other code falls through to goToLastUsedView.
     */
    void goToLastUsedScreen()
    {
        switch (lastUsedScreen) {
            case 10:
                setContentView(af);
                break;
            case 12:
                setContentView(cf);
                break;
            case 13:
                setContentView(ccyf);
                break;
            case 20:
                setContentView(gsf);
                break;
            case 22:
                setContentView(invf);
                break;
            case 25:
                setContentView(passwordForm);
                break;
            case 26:
                setContentView(pf);
                break;
            case 28:
                setContentView(qsf);
                break;
            case 33:
                setContentView(spf);
                break;
            case 34:
                setContentView(sf);
                break;
            case 35:
                setContentView(sof);
                break;
            case 36:
                setContentView(trf);
                break;
            case 39:
                setContentView(ptf);
                break;
            case 40:
                setContentView(fingerprintCheckForm = new FingerprintCheckForm(this));
                break;
            default:
                goToLastUsedView();
        }
    }

    /**
     * View codes 0 to 6 show the matching view with its menus closed. Views 2 to 5 are created if
     * missing, while codes 1 and 6 fall back to the account view when their view does not exist.
     * Code 7 remembers the current password in previousPassword and restarts the import/export
     * form, and code 28 shows quick start.
     */
    void goToLastUsedView()
    {
        switch (lastUsedView) {
            case 0:
                if (av == null) av = new AccountView(this);
                av.showSwitchViewsMenu = false;
                av.showExtraOptionsMenu = false;
                av.showCanvasMenu = false;
                setContentView(av);
                break;
            case 1:
                if (tv == null) {
                    if (av == null) av = new AccountView(this);
                    setContentView(av);
                } else {
                    tv.showSwitchViewsMenu = false;
                    tv.showCanvasMenu = false;
                    setContentView(tv);
                }
                break;
            case 2:
                if (cv == null) cv = new CategoryView(this);
                cv.showSwitchViewsMenu = false;
                cv.showCanvasMenu = false;
                setContentView(cv);
                break;
            case 3:
                if (iv == null) iv = new InvestmentView(this);
                iv.showSwitchViewsMenu = false;
                iv.showCanvasMenu = false;
                setContentView(iv);
                break;
            case 4:
                if (sov == null) sov = new StandingOrderView(this);
                sov.showSwitchViewsMenu = false;
                sov.showCanvasMenu = false;
                setContentView(sov);
                break;
            case 5:
                if (ccyv == null) ccyv = new CurrencyView(this);
                ccyv.showSwitchViewsMenu = false;
                ccyv.showCanvasMenu = false;
                setContentView(ccyv);
                break;
            case 6:
                if (fv == null) {
                    if (av == null) av = new AccountView(this);
                    setContentView(av);
                } else {
                    fv.showCanvasMenu = false;
                    setContentView(fv);
                }
                break;
            case 7:
                previousPassword = password;
                setContentView(ief);
                ief.start();
                break;
            case 28:
                setContentView(qsf);
                break;
            default:
                if (av == null) av = new AccountView(this);
                setContentView(av);
        }
    }

    /**
     * Posts the line to the main thread, because it is called from the worker thread and views
     * must be changed on the UI thread. spf must already be the progress form when the posted code
     * runs.
     */
    void show(final String str)
    {
        handler.post(new Runnable()
        {
            public void run()
            {
                spf.showProgress.append(str + "\n");
                spf.scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    /**
     * Posted to the main thread for the same reason as show, once the worker has finished its
     * steps.
     */
    void showDoneButton()
    {
        handler.post(new Runnable()
        {
            public void run()
            {
                spf.doneButton.setVisibility(View.VISIBLE);
            }
        });
    }

    public void setActionBar()
    {
        if (showActionBar) {
            ActionBar ab = getSupportActionBar();
            ab.show();
        } else {
            ActionBar ab = getSupportActionBar();
            ab.hide();
        }
    }

    // older OAuth method using an access token
    private void initAndLoadData(String accessToken)
    {
        // The client factory must be set up first, because the image client is built from the
        // factory's client.
        DropboxClientFactory.init(accessToken);
        DropboxPicassoClient.init(getApplicationContext(), DropboxClientFactory.getClient());
    }

    // newer OAuth method using DbxCredential
    private void initAndLoadData(DbxCredential credential)
    {

        DropboxClientFactory.init(credential);
        DropboxPicassoClient.init(getApplicationContext(), DropboxClientFactory.getClient());
    }

    //true when using the newer DbxCredential implementation:
    static boolean USE_SLT = true;

    /**
     * Checks only whether the stored key exists: "credential" when USE_SLT is true, "access-token"
     * otherwise. The stored value itself is not read or checked.
     */
    protected boolean hasDropboxToken()
    {
        SharedPreferences prefs = getSharedPreferences("dropbox-sample", Context.MODE_PRIVATE);

        //newer implementation
        if (USE_SLT){
            String credential = prefs.getString("credential", null);
            if(credential != null){
                return true;
            }else{
                return false;
            }
            //old implementation
        }else{
            String accessToken = prefs.getString("access-token", null);
            if (accessToken == null) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * USE_SLT selects the PKCE flow with extra scopes; otherwise the older token flow is used and
     * additionalScopes is ignored.
     */
    public static void startOAuth2Authentication(Context context, String appKey, List<String> additionalScopes)
    {
        if (USE_SLT) {
            Auth.startOAuth2PKCE(context, appKey, DbxRequestConfigFactory.getRequestConfig(), additionalScopes);
        } else {
            Auth.startOAuth2Authentication(context, appKey);
        }
    }

    //Alpha Vantage
    void getAlphaVantageKey()
    {
        // An existing key is shown for editing, otherwise a hint. The neutral Cancel button closes
        // the dialog without changing anything.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Paste Alpha Vantage key here");
        builder.setMessage("\nYou need a free key from Alpha Vantage to use this feature\n"
                + "\nVisit https://www.alphavantage.co/#about to get the key then paste it below");
        final EditText et = new EditText(this);
        if (alphaVantageKey.equals("")) {
            et.setHint("Paste key here");
        } else {
            et.setText(alphaVantageKey);
        }
        builder.setView(et);
        builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int arg1)
            {
            }
        });
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int arg1)
            {
                // The trimmed key is saved through a local PreferenceStore and, in sync mode, the
                // preference bytes are sent as a sync record of type 9.
                alphaVantageKey = et.getText().toString().trim();
                PreferenceStore ps = new PreferenceStore(JabpLite.this, true);
                ps.savePreferences();
                if (syncMode) sync.saveSyncRecord(ps.toByteArray(), 9);
                ps.closePreferenceStore();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
        // The button colours are changed after show(), because the dialog's buttons can only be
        // fetched once it is shown; this happens only in night mode.
        if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
            alert.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(0xFF00FF00);
            alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(0xFF00FF00);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Colours menu items 3 to 8 blue and the last item red, so the menu must hold at least nine
     * items for these indexes to exist.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        for (int i = 3; i < 9; i++) {
            MenuItem item = menu.getItem(i);
            String s = item.getTitle().toString();
            Spannable spannable = new SpannableString(s);
            spannable.setSpan(new ForegroundColorSpan(Color.BLUE), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            item.setTitle(spannable);
        }
        MenuItem item = menu.getItem(menu.size() - 1);
        String s = item.getTitle().toString();
        Spannable spannable = new SpannableString(s);
        spannable.setSpan(new ForegroundColorSpan(Color.RED), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        item.setTitle(spannable);
        return true;
    }

    /**
     * Commands are chosen by item title. Before dispatch, canvas menus of views 0 to 6 are closed
     * when useCanvasMenu is set, the open account's index is stored back, and the account view is
     * reset after the import/export screen. Titles not tested here are passed to the account
     * view's commandAction.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        String str = item.getTitle().toString();
        if (useCanvasMenu) {
            switch (lastUsedScreen) {
                case 0:
                    av.showExtraOptionsMenu = false;
                    av.showSwitchViewsMenu = false;
                    av.showCanvasMenu = false;
                    break;
                case 1:
                    tv.showSwitchViewsMenu = false;
                    tv.showRegularsMenu = false;
                    tv.showCanvasMenu = false;
                    break;
                case 2:
                    cv.showSwitchViewsMenu = false;
                    cv.showCanvasMenu = false;
                    break;
                case 3:
                    iv.showSwitchViewsMenu = false;
                    iv.showCanvasMenu = false;
                    break;
                case 4:
                    sov.showSwitchViewsMenu = false;
                    sov.showCanvasMenu = false;
                    break;
                case 5:
                    ccyv.showSwitchViewsMenu = false;
                    ccyv.showCanvasMenu = false;
                    break;
                case 6:
                    fv.showCanvasMenu = false;
                    break;
            }
        }
        // Keyed on lastUsedView, not lastUsedScreen, so the transaction index is stored back even
        // while a form is open over the transaction view.
        if (lastUsedView == 1) tv.ts.setIndex(tv.a);
        if (lastUsedView == 7) {
            if (av == null) {
                av = new AccountView(this);
            }
            av.resetDisplay();
        }
        if (str.equals("Exit")) {
            finishAndQuit();
        } else if (str.equals("Home")) {
            if (lastUsedScreen == 0) {
                Toast.makeText(this, "Already in home screen", Toast.LENGTH_LONG).show();
            }
            if (av == null) {
                av = new AccountView(this);
            }
            setContentView(av);
        } else if (str.equals("Find")) {
            // Find is passed on to the category view on screen 2, refused on any screen code above
            // 6, and opens a new FindForm otherwise.
            if (lastUsedScreen == 2) {
                cv.commandAction("Find");
            } else if (lastUsedScreen > 6) {
                Toast.makeText(this, "Find command is not valid here", Toast.LENGTH_LONG).show();
            } else {
                setContentView(new FindForm(this));
            }
        } else if (str.equals("New")) {
            switch (lastUsedScreen) {
                case 0:
                    av.commandAction("New");
                    break;
                case 1:
                    tv.commandAction("New");
                    break;
                case 2:
                    cv.commandAction("New");
                    break;
                case 3:
                    iv.commandAction("New");
                    break;
                case 4:
                    sov.commandAction("New");
                    break;
                case 5:
                    ccyv.commandAction("New");
                    break;
                default:
                    Toast.makeText(this, "New command is not valid here", Toast.LENGTH_LONG).show();
                    break;
            }
        } else if (str.equals("Accounts")) {
            if (lastUsedScreen == 0) Toast.makeText(this, "Already in Account View", Toast.LENGTH_LONG).show();
            if (av == null) {
                av = new AccountView(this);
            }
            setContentView(av);
        } else if (str.equals("Transactions")) {
            if (lastUsedScreen == 1) Toast.makeText(this, "Already in Transaction View", Toast.LENGTH_LONG).show();
            if (tv == null) {
                Toast.makeText(this, "Select an account first", Toast.LENGTH_LONG).show();
            } else {
                setContentView(tv);
            }
        } else if (str.equals("Categories")) {
            if (lastUsedScreen == 2) Toast.makeText(this, "Already in Category View", Toast.LENGTH_LONG).show();
            if (cv == null) {
                cv = new CategoryView(this);
            }
            setContentView(cv);
        } else if (str.equals("Investments")) {
            if (lastUsedScreen == 3) Toast.makeText(this, "Already in Investment View", Toast.LENGTH_LONG).show();
            if (iv == null) iv = new InvestmentView(this);
            setContentView(iv);
        } else if (str.equals("Standing Orders")) {
            if (lastUsedScreen == 4)
                Toast.makeText(this, "Already in Standing Order View", Toast.LENGTH_LONG).show();
            if (sov == null) sov = new StandingOrderView(this);
            setContentView(sov);
        } else if (str.equals("Currencies")) {
            if (lastUsedScreen == 5) Toast.makeText(this, "Already in Currency View", Toast.LENGTH_LONG).show();
            if (ccyv == null) ccyv = new CurrencyView(this);
            setContentView(ccyv);
        } else {
            if (av == null) {
                av = new AccountView(this);
            }
            av.commandAction(str);
        }
        return true;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
    }

    /**
     * The fingerprint wait is cancelled when the activity pauses. Saving is skipped while a
     * process is busy, so that it does not interfere with a rebuild or exit that is still writing.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        if (fingerprintCheckForm != null) {
            if (fingerprintCheckForm.helper != null) {
                fingerprintCheckForm.helper.cancellationSignal.cancel();
            }
        }
        if (saveStateOnPause && busyWithProcess == false) saveState();
    }

    /**
     * When Dropbox copying is on, credentials are restored and the remote files are checked in the
     * background. The returns then come in a fixed order: after an activity result, while busy,
     * and on the first resume after creation. Only after those does it check for a new day and
     * either re-lock or go back to the last screen.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        if (copyToDropbox) {
            String accessToken;
            SharedPreferences prefs = getSharedPreferences("dropbox-sample", Context.MODE_PRIVATE);

            //newer implementation
            if (USE_SLT) {
                // Right after the sign-in flow, the credential from Auth is serialized and stored;
                // later resumes read it back with DbxCredential.Reader, and unreadable JSON is
                // turned into an IllegalStateException.
                String credential = prefs.getString("credential", null);
                if (credential == null) {
                    DbxCredential credentials = Auth.getDbxCredential();
                    if (credentials != null) {
                        String storedCredentials = credentials.toString();
                        prefs.edit().putString("credential", storedCredentials).apply();
                        initAndLoadData(credentials);
                    }
                } else {
                    //Record existing and available
                    try {
                        initAndLoadData(DbxCredential.Reader.readFully(credential));
                    } catch (JsonReadException e) {
                        throw new IllegalStateException("Credential data corrupted: " + e.getMessage());
                    }
                }
            //old implementation:
            } else {
                accessToken = prefs.getString("access-token", null);
                if (accessToken == null) {
                    String apitoken = Auth.getOAuth2Token();
                    if (apitoken != null) {
                        prefs.edit().putString("access-token", apitoken).apply();
                        initAndLoadData(apitoken);
                    }
                } else {
                    initAndLoadData(accessToken);
                }
            }
            // The user id is written only when Auth reports one that differs from the stored
            // value.
            String uid = Auth.getUid();
            String storedUid = prefs.getString("user-id", null);
            if (uid != null && !uid.equals(storedUid)) {
                prefs.edit().putString("user-id", uid).apply();
            }

            // check if gpay or jabp sync files exist (if so set [s] or [g])
            Thread t = new Thread()
            {
                // Runs on its own thread because it makes network calls. Any exception, such as a
                // missing file, leaves the status empty because both are cleared first.
                public void run()
                {
                    syncStatus = "";
                    gpayStatus = "";
                    try {
                        FileMetadata metadata = (FileMetadata) DropboxClientFactory.getClient().files().getMetadata("/Jabp.sync");
                        if (metadata.getSize() > 0) syncStatus = "[s]";
                    } catch (Exception e) {
                    }
                    try {
                        FileMetadata metadata = (FileMetadata) DropboxClientFactory.getClient().files().getMetadata("/gpaydb.sync");
                        if (metadata.getSize() > 0) gpayStatus = "[g]";
                    } catch (Exception e) {
                    }
                }
            };
            t.start();
        }
        if (isUsingActivityForResult) {
            isUsingActivityForResult = false;
            return;
        }
        if (busyWithProcess) return;

        if (start) {
            start = false;
            return;
        }
        // With saveStateOnPause, the indices saved in onPause are discarded again on resume, so an
        // index store is left in place only by the next pause or exit.
        if (saveStateOnPause) ixs.selfDestruct();
        checkForNewDay(); // runs regardless of saveStateOnPause
        // Re-locking needs start-up to be complete, a password mode, the background option and no
        // desktop mode. Biometrics are also limited to API 23 and later here, and otherwise the
        // password form is used.
        if ((startupComplete) && (passwordMode) && (passwordWhenBackground) && (useDesktopMode == false)) {
            if ((useFingerprintCheck) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
                checkFingerprint();
            } else if ((useBiometricCheck) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) { // androidx biometric
                checkBiometrics();
            } else {
                checkPassword();
            }
        } else {
            goToLastUsedScreen();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * For each screen code, an open canvas menu is closed and the view redrawn first; otherwise
     * back moves up a level. Screens 0, 25, 28, 40 and 44 quit the app. Screens 14 and 26 reload
     * the saved preferences so that edits are discarded, and unknown codes go back to the last
     * view.
     */
    @Override
    public void onBackPressed()
    {
        switch (lastUsedScreen) {
            case 0:
                if (av.showCanvasMenu) {
                    av.showSwitchViewsMenu = false;
                    av.showExtraOptionsMenu = false;
                    av.showCanvasMenu = false;
                    av.setupCanvasMenu();
                    setContentView(av);
                } else {
                    finishAndQuit();
                }
                break;
            case 1:
                if (tv.showCanvasMenu) {
                    tv.showSwitchViewsMenu = false;
                    tv.showRegularsMenu = false;
                    tv.showCanvasMenu = false;
                    tv.setupCanvasMenu();
                    setContentView(tv);
                } else {
                    tv.ts.setIndex(tv.a);
                    setContentView(av);
                }
                break;
            case 2:
                if (cv.showCanvasMenu) {
                    cv.showSwitchViewsMenu = false;
                    cv.showCanvasMenu = false;
                    cv.setupCanvasMenu();
                    setContentView(cv);
                } else {
                    setContentView(av);
                }
                break;
            case 3:
                if (iv.showCanvasMenu) {
                    iv.showSwitchViewsMenu = false;
                    iv.showCanvasMenu = false;
                    iv.setupCanvasMenu();
                    setContentView(iv);
                } else {
                    setContentView(av);
                }
                break;
            case 4:
                if (sov.showCanvasMenu) {
                    sov.showSwitchViewsMenu = false;
                    sov.showCanvasMenu = false;
                    sov.setupCanvasMenu();
                    setContentView(sov);
                } else {
                    setContentView(av);
                }
                break;
            case 5:
                if (ccyv.showCanvasMenu) {
                    ccyv.showSwitchViewsMenu = false;
                    ccyv.showCanvasMenu = false;
                    ccyv.setupCanvasMenu();
                    setContentView(ccyv);
                } else {
                    setContentView(av);
                }
                break;
            case 6:
                if (fv.showCanvasMenu) {
                    fv.showCanvasMenu = false;
                    fv.setupCanvasMenu();
                    setContentView(fv);
                } else if (fv.fromCategoryView) {
                    cv.showSwitchViewsMenu = false;
                    cv.showCanvasMenu = false;
                    setContentView(cv);
                } else {
                    av.showSwitchViewsMenu = false;
                    av.showExtraOptionsMenu = false;
                    av.showCanvasMenu = false;
                    setContentView(av);
                }
                break;
            case 7:
                if (av == null) {
                    av = new AccountView(this);
                }
                av.resetDisplay();
                setContentView(av);
                break;
            case 8:
                if (tev.showCanvasMenu) {
                    tev.showCanvasMenu = false;
                    setContentView(tev);
                } else {
                    setContentView(cv);
                }
                break;
            case 9:
                if (nwv.showCanvasMenu) {
                    nwv.showCanvasMenu = false;
                    setContentView(nwv);
                } else {
                    setContentView(av);
                }
                break;
            case 11:
                finishCompleteStart();
                break;
            case 14:
                // Reading the saved preferences again undoes changes made on the form, which is
                // why the toast says "Cancelled".
                ps = new PreferenceStore(this, true);
                ps.getPreferences();
                ps.closePreferenceStore();
                Toast.makeText(this, "Cancelled", Toast.LENGTH_LONG).show();
                av.showSwitchViewsMenu = false;
                av.showExtraOptionsMenu = false;
                av.showCanvasMenu = false;
                setContentView(av);
                break;
            case 15:
                Toast.makeText(this, "Cancelled", Toast.LENGTH_LONG).show();
                if (av == null) av = new AccountView(this);
                av.resetDisplay();
                setContentView(av);
                break;
            case 19:
                if (fbv.showCanvasMenu) {
                    fbv.showCanvasMenu = false;
                    setContentView(fbv);
                } else {
                    setContentView(av);
                }
                break;
            case 25:
                finishAndQuit();
                break;
            case 26:
                ps = new PreferenceStore(this, true);
                ps.getPreferences();
                ps.closePreferenceStore();
                Toast.makeText(this, "Cancelled", Toast.LENGTH_LONG).show();
                setContentView(av);
                break;
            case 28:
                finishAndQuit();
                break;
            case 29:
            case 31:
                Toast.makeText(this, "Cancelled", Toast.LENGTH_LONG).show();
                if (lastUsedView == 28) {
                    setContentView(qsf);
                } else {
                    setContentView(tv);
                }
                break;
            case 32:
                Toast.makeText(this, "Cancelled", Toast.LENGTH_LONG).show();
                ief.getRoot();
                ief.start();
                setContentView(ief);
                break;
            // While a process is still running, back keeps the progress form on screen; after it,
            // back goes where the form's Done button goes.
            case 33:
                if (busyWithProcess) {
                    setContentView(spf);
                    return;
                }
                spf.doneButton.performClick();
                break;
            case 34:
            case 36:
            case 37:
                showMatchedCategories = "";
                storeMatchedPosition = 0;
                matchedString = "";
                Toast.makeText(this, "Cancelled", Toast.LENGTH_LONG).show();
                if (lastUsedView == 28) {
                    setContentView(qsf);
                } else {
                    setContentView(tv);
                }
                break;
            case 38:
                showMatchedCategories = "";
                storeMatchedPosition = 0;
                matchedString = "";
                Toast.makeText(this, "Cancelled", Toast.LENGTH_LONG).show();
                setContentView(qsf);
                break;
            case 39:
                if (lastUsedView == 28) {
                    setContentView(qsf);
                } else {
                    if (av == null) av = new AccountView(this);
                    setContentView(av);
                }
                break;
            case 40:
                finishAndQuit();
                break;
            case 43:
                if (gv.showCanvasMenu) {
                    gv.showCanvasMenu = false;
                    gv.setupCanvasMenu();
                    setContentView(gv);
                } else {
                    setContentView(av);
                }
                break;
            case 44:
                finishAndQuit();
                break;
            default:
                Toast.makeText(this, "Cancelled", Toast.LENGTH_LONG).show();
                goToLastUsedView();
        }
    }

    /**
     * Key presses on view screens 0 to 6 go to that view and are reported as handled. Other
     * screens use the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (lastUsedScreen) {
            case 0:
                av.onKeyDown(keyCode, event);
                return true;
            case 1:
                tv.onKeyDown(keyCode, event);
                return true;
            case 2:
                cv.onKeyDown(keyCode, event);
                return true;
            case 3:
                iv.onKeyDown(keyCode, event);
                return true;
            case 4:
                sov.onKeyDown(keyCode, event);
                return true;
            case 5:
                ccyv.onKeyDown(keyCode, event);
                return true;
            case 6:
                fv.onKeyDown(keyCode, event);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Back is always routed to onBackPressed on key release. MENU returns false so the
        // framework handles it, and the remaining keys are forwarded like key presses.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                return false;
        }
        switch (lastUsedScreen) {
            case 0:
                av.onKeyUp(keyCode, event);
                return true;
            case 1:
                tv.onKeyUp(keyCode, event);
                return true;
            case 2:
                cv.onKeyUp(keyCode, event);
                return true;
            case 3:
                iv.onKeyUp(keyCode, event);
                return true;
            case 4:
                sov.onKeyUp(keyCode, event);
                return true;
            case 5:
                ccyv.onKeyUp(keyCode, event);
                return true;
            case 6:
                fv.onKeyUp(keyCode, event);
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Handles only successful results. Code 81 copies the backup file to a chosen location and 82
     * copies a chosen file into the backup folder, using "JabpLite.dat#" when backup encryption is
     * on and "JabpLite.dat" otherwise. Other codes carry an amount for a field; for example, 1234
     * is shown as "12.34" for the currency rates (92, 93) and formatted by
     * Utilities.numberToString for codes 94 to 99.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            String fileName = "JabpLite.dat#";
            if (requestCode == 81) {
                // copy the backup file into a custom folder
                if (data == null) {
                    Toast.makeText(JabpLite.this, "Error: failed to get intent", 1).show();
                    return;
                }
                Uri customFile = data.getData();
                OutputStream out = null;
                try {
                    out = getContentResolver().openOutputStream(customFile);
                } catch (FileNotFoundException e) {
                    Toast.makeText(JabpLite.this, "Error: file not found", 1).show();
                    return;
                }
                if (useBackupEncryption == false) fileName = "JabpLite.dat";
                File targetLocation = new File(ief.root + ief.directory + fileName);
                boolean success = ief.copyFileToOutputStream(targetLocation, out);
                if (success) {
                    Toast.makeText(JabpLite.this, "Copied data to custom folder", 1).show();
                } else {
                    Toast.makeText(JabpLite.this, "Error while copying data to custom folder", 1).show();
                }
                return;
            }
            if (requestCode == 82) {
                // copy a file from a custom folder into the backup folder
                if (data == null) {
                    Toast.makeText(JabpLite.this, "Error: failed to get intent", 1).show();
                    return;
                }
                Uri uri = data.getData();
                InputStream is = null;
                try {
                    is = getContentResolver().openInputStream(uri);
                } catch (FileNotFoundException e) {
                    Toast.makeText(JabpLite.this, "Error: file not found", 1).show();
                    return;
                }
                if (useBackupEncryption == false) fileName = "JabpLite.dat";
                File targetLocation = new File(ief.root + ief.directory + fileName);
                // An existing backup file is deleted before the copy, so that the new file starts
                // empty.
                if (targetLocation.exists()) {
                    targetLocation.delete();
                }
                boolean success = ief.copyInputStreamToFile(is, targetLocation);
                if (success) {
                    Toast.makeText(JabpLite.this, "Copied data to backup folder", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(JabpLite.this, "Error while copying backup file", Toast.LENGTH_LONG).show();
                }
                return;
            }
            // For any other request the result Uri holds a decimal number, which is scaled by 100
            // and rounded. For example "12.34" becomes 1234. Fields show it without a sign.
            int newAmount = (int) Math.round(Double.parseDouble(data.getData().toString()) * 100);
            switch (requestCode) {
                case 92:
                    ccyf.homeCurrencyEntry.setText("" + Math.abs(newAmount) / 100.0);
                    break;
                case 93:
                    ccyf.thisCurrencyEntry.setText("" + Math.abs(newAmount) / 100.0);
                    break;
                case 94:
                    cf.openBalanceEntry.setText(Utilities.numberToString(Math.abs(newAmount), numericEntry, isEuropeanNumberFormat, false));
                    break;
                case 95:
                    invf.valueEntry.setText(Utilities.numberToString(Math.abs(newAmount), false, isEuropeanNumberFormat, false));
                    break;
                case 96:
                    invf.priceEntry.setText(Utilities.numberToString(Math.abs(newAmount), false, isEuropeanNumberFormat, false));
                    break;
                case 97:
                    af.openBalanceEntry.setText(Utilities.numberToString(Math.abs(newAmount), numericEntry, isEuropeanNumberFormat, false));
                    break;
                case 98:
                    sof.amountEntry.setText(Utilities.numberToString(Math.abs(newAmount), numericEntry, isEuropeanNumberFormat, false));
                    break;
                case 99:
                    trf.amountEntry.setText(Utilities.numberToString(Math.abs(newAmount), numericEntry, isEuropeanNumberFormat, false));
                    break;
                default:
                    return;
            }
        } else {
            Toast.makeText(this, "Unexpected error while starting activity", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * From API 35 the window is laid out edge to edge, so content is padded by the system bar and
     * cutout insets. Coloured views are added to the decor root over the top inset and, when the
     * bottom inset is under 100 pixels, the bottom inset. Returning CONSUMED stops the insets from
     * reaching child views.
     */
    private void bypassEdgeToEdge()
    {
        if(Build.VERSION.SDK_INT >= 35){
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

            View mainView = findViewById(android.R.id.content);
            ViewCompat.setOnApplyWindowInsetsListener(mainView, (v, insets) -> {
                Insets systemBars = insets.getInsets(
                        WindowInsetsCompat.Type.systemBars()
                                | WindowInsetsCompat.Type.displayCutout()
                );

                //------
                // additive code to create/recreate the top/bottom status bars

                // create, size, and position top status bar
                View sb_top = new View(getApplicationContext());
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        systemBars.top);
                params.gravity = Gravity.TOP;
                sb_top.setLayoutParams(params);

                // set up a color for the top status bar to be displayed
                sb_top.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));

                // get parent view and add the status bar to it
                ViewGroup parent = (ViewGroup) getWindow().getDecorView().getRootView();
                // Added at index 0, so the coloured bar is drawn before the root's other children.
                parent.addView(sb_top, 0);

                // bottom status bar
                if(systemBars.bottom < 100)
                {
                    // create, size, and position bottom status bar
                    View sb_bottom = new View(getApplicationContext());
                    params = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            systemBars.bottom);
                    params.gravity = Gravity.BOTTOM;
                    sb_bottom.setLayoutParams(params);

                    // set up a color for the bottom status bar to be displayed
                    sb_bottom.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));

                    // get parent view and add the status bar to it
                    parent = (ViewGroup) getWindow().getDecorView().getRootView();
                    // Without index, the bottom bar is appended as the root's last child, so it is
                    // drawn after the others.
                    parent.addView(sb_bottom);
                }
                //------

                v.setPadding(
                        systemBars.left,
                        systemBars.top,
                        systemBars.right,
                        systemBars.bottom
                );
                return WindowInsetsCompat.CONSUMED;
            });
        }
    }
}
