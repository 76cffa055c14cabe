/*
 * Builds a full-screen launcher list of eight actions and, when one is tapped, runs the matching
 * action against the JabpLite activity passed in as the context. The constructor hides the action
 * bar, inflates the layout, fills the list and installs a single click listener. That listener's
 * switch maps the tapped position to an action. Most actions swap the activity's content view for
 * another form, sometimes storing that form in a parent field first, and the first entry leads
 * into the normal app start through a lock check.
 */
package org.telbenor.jabplite4;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.biometric.BiometricManager;

import java.util.ArrayList;
import java.util.List;

public class QuickStartForm extends LinearLayout
{
	Button okButton;
	Button cancelButton;
	Button exitButton;
	int selectedOption;
	ListView optionsListView;
	List<String> optionsList;
	JabpLite parent;
	
	public QuickStartForm(final Context context)
	{
		super(context);
		// The context must be the JabpLite activity; any other Context makes this cast throw
		// ClassCastException.
		parent = (JabpLite) context;
		parent.getSupportActionBar().hide();
		inflate(context, R.layout.quickstartformlayout, this);
		parent.lastUsedScreen = 28;
		parent.lastUsedView = 28;
		
		final TextView headertv = (TextView) findViewById(R.id.showHeaderText);
		headertv.setText("Quick Start menu");
		
		optionsListView = (ListView) findViewById(R.id.optionsListView);
		// The order of these entries is the contract with the switch below: position 0 is "Main
		// Program" through position 7 "Exit", so inserting or reordering an entry means
		// renumbering the cases too.
		optionsList = new ArrayList<String>();
		optionsList.add("Main Program");
		optionsList.add("New Transaction");
		optionsList.add("New Trans (Regular)");
		optionsList.add("New Split");
		optionsList.add("Pending Transactions");
		optionsList.add("Match Transaction by Voice");
		optionsList.add("Show last Transaction");
		optionsList.add("Exit");
		ArrayAdapter<String> optionsAdapter = new ArrayAdapter<String> (parent, R.layout.quickstartlistlayout, optionsList);
		optionsListView.setAdapter(optionsAdapter);
		optionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long rowId)
			{
				selectedOption = position;
				
				switch(selectedOption)
				{
				// Lock checks are tried in a fixed order. Fingerprint comes first when enabled on
				// API 23 or later, then biometrics when enabled and BiometricManager reports it
				// can authenticate, then the password. Desktop mode skips the first two, and with
				// no check enabled completeStart runs directly.
				case 0:
				{
					// GO TO MAIN PROGRAM
					if ((parent.useFingerprintCheck) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (!parent.useDesktopMode  ))
					{
						parent.checkFingerprint();
					}
					else if ((parent.useBiometricCheck) && (BiometricManager.from(parent).canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS)  && (!parent.useDesktopMode  ))
					{
						parent.checkBiometrics();
					}
					else if (parent.passwordMode) 
					{
						parent.checkPassword();  
					}
					else
					{
						parent.completeStart();
					}
					break;
				}
				case 1:
				{
					// NEW TRANSACTION
			    	Transaction newTransaction = new Transaction();
			    	parent.trf = new TransactionForm(parent, newTransaction, true, "New");
			    	parent.setContentView(parent.trf);
					break;
				}
				case 2:
				{
					// NEW TRANSACTION FROM A REGULAR
			    	RegularStore rs = new RegularStore(parent, true);
			    	// The store is opened only to count regulars and is closed again before
			    	// RegularList is built; with zero regulars a toast is shown and this screen
			    	// stays.
			    	int numRegulars = rs.getNumRegulars();
			    	rs.closeRegularStore();
			    	
			    	if (numRegulars == 0) Toast.makeText(parent, "No Regulars set up", Toast.LENGTH_LONG).show();
			    	else 
			    	{
			    		RegularList rl = new RegularList(parent, true);
			    		parent.setContentView(rl);
			    	}
					break;
				}
				case 3:
				{
					// NEW SPLIT
					Transaction newTransaction = new Transaction();
			    	// A split transaction needs both the flag and an empty SplitStore before
			    	// TransactionForm receives it.
			    	newTransaction.splitFlag = true;
			    	newTransaction.ss = new SplitStore();
			    	
			    	parent.trf = new TransactionForm(parent, newTransaction, true, "New");
			    	parent.setContentView(parent.trf);
					break;
				}
				case 4:
				{
					// PENDING TRANSACTIONS
					parent.sos = new StandingOrderStore(parent, true);
					// checkStandingOrders is given today's time; if it reports orders due they are
					// processed first, and the store is closed whether or not any were due.
					boolean standingOrdersDue = parent.sos.checkStandingOrders(parent.todayDate.getTime());
					if (standingOrdersDue)
					{
						parent.processStandingOrders();				
					}
					parent.sos.closeStandingOrderStore();		
					parent.ief = new ImportExportForm(parent, false);
					// All three pending sources are queried before anything is processed;
					// processPendingTransactions runs only when at least one reports something,
					// and a false result from it gives the same toast.
					boolean wearPending = parent.ief.checkWear();
					boolean androidPayPending = parent.ief.checkAndroidPay();
					boolean onlineBanksPending = parent.ief.checkOnlineBanks();
					if ((!wearPending) && (!androidPayPending) && (!onlineBanksPending))
					{
						Toast.makeText(parent, "There are no pending transactions", Toast.LENGTH_LONG).show();
						return;
					}
					else 
					{
						boolean pendingToProcess = parent.ief.processPendingTransactions();  
						if (!pendingToProcess)
						{
							Toast.makeText(parent, "There are no pending transactions", Toast.LENGTH_LONG).show();
							return;
						}			
					}
					break;
				}
				case 5:
				{
					// VOICE MATCH
					VoiceMatchForm vmf = new VoiceMatchForm(parent);
					parent.setContentView(vmf);
					break;
				}
				case 6:
				{
					// LAST TRANSACTION
					if (parent.lastCreatedTransaction == null)
					{
						Toast.makeText(parent, "No previous transaction created", Toast.LENGTH_LONG).show();
						return;
					}
					parent.gsf = new GenericShowForm(parent, parent.lastCreatedTransaction, 2);
					parent.setContentView(parent.gsf);
					break;
				}
				case 7:
				{
					// EXIT
					setVisibility(GONE);
					parent.finishAndQuit();	
					break;
				}
				default:
				{
					break;
				}
				}
			}
		});
	}
}
