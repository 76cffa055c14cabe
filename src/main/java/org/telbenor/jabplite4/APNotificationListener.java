/*
 * Listens for posted notifications from a set of payment and banking app packages and turns each
 * matching one into a transaction record, which is appended to a sync file in the app's external
 * files directory. onNotificationPosted picks a branch by package name. Each branch runs its
 * source's parse methods for payee, optional reference and amount, then builds a record and hands
 * it to appendFile. Every amount parser goes through parseAndroidPayTextForAmount, which sets the
 * shared currencySymbol field as a side effect, and most also set the shared isDebit field, so the
 * amount parse must run before the record is built. Bank records go to onlinebanks.sync only while
 * useOnlineBanks reads true, wallet records go to googlepay.sync, and ready-made byte arrays from
 * one package go to wear.sync.
 */
package org.telbenor.jabplite4;

import android.content.Context;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class APNotificationListener extends NotificationListenerService {
    Context context;
    /**
     * Holds whatever the most recent amount parse left, and the record builder reads it straight
     * after; several source parsers overwrite it after calling parseAndroidPayTextForAmount.
     */
    String currencySymbol;
    /**
     * Set by the amount parsers and read by the payee parse and record builders. It persists
     * across notifications, so a branch that does not set it records the value left by the
     * previous notification.
     */
    boolean isDebit = true;
    /**
     * Post "when" value of the last message recorded from the messaging-app branch; a repost
     * carrying the same value is skipped so one message is not appended twice.
     */
    long lastTimeReceived = 0;


    @Override
    public void onCreate() {

        super.onCreate();
        context = getApplicationContext();

    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
    }

    @Override
    public void onListenerConnected() {
    }

    @Override
    public void onListenerDisconnected() {
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // getCharSequence with a default gives an empty string when the key is absent, so the
        // parsers below are given non-null text.
        Bundle extras = sbn.getNotification().extras;
        String title = extras.getCharSequence("android.title", "").toString();
        String text = extras.getCharSequence("android.text", "").toString();

        // Any notification mentioning "declined" in its title or text is dropped before dispatch,
        // whatever package posted it.
        if (title.toLowerCase().contains("declined") || text.toLowerCase().contains("declined"))
            return;

        // Each bank branch checks useOnlineBanks first, which reopens and reads the preferences
        // file on every notification.
        if (sbn.getPackageName().equals("com.google.android.apps.messaging")) {
            if (!useOnlineBanks()) return;

            // Only messages whose title equals this sender name, ignoring case, are parsed from
            // the messaging app; all others fall through without a record.
            if(title.equalsIgnoreCase("JohnLewisCC")) {
                long when = sbn.getNotification().when;
                if (when == lastTimeReceived) return;

                // Must come before the record is built, because it also sets currencySymbol from
                // the text that follows the amount.
                String amount = parseJohnLewisTextForAmount(text);
                if (amount.equals("")) return;
                // Every message accepted from this sender is recorded as a debit.
                isDebit = true;

                String payee = parseJohnLewisTextForPayee(text).trim();
                payee = capitaliseText(payee);
                if (payee.equals("")) return;

                byte[] block = toByteArrayOnlineBanks(sbn.getPostTime(), "JohnLewisCC",
                        payee,"",currencySymbol,amount,isDebit);

                appendFile(block,"onlinebanks.sync");
                // Set only after the record has been passed to appendFile, so a message that
                // failed to parse is not marked as seen.
                lastTimeReceived = when;
            }
        } else if (sbn.getPackageName().equals("com.mns.mnsuk.android")) {
            if (!useOnlineBanks()) return;

            String amount = parseMarksAndSpencerCardTextForAmount(text);
            if (amount.equals("")) return;
            // isDebit changes only when the title says money out or in; with neither phrase the
            // previous value is kept.
            if(title.contains("Money Out"))isDebit=true;
            if(title.contains("Money In"))isDebit=false;

            String payee = parseMarksAndSpencerCardTextForPayee(text).trim();
            payee=capitaliseText(payee);
            if (payee.equals("")) return;

            byte[] block = toByteArrayOnlineBanks(sbn.getPostTime(), "M&S",
                    payee,"",currencySymbol,amount,isDebit);

            appendFile(block,"onlinebanks.sync");
        } else if (sbn.getPackageName().equals("com.grppl.android.shell.CMBlloydsTSB73")) {
            if (!useOnlineBanks()) return;

            // Sets isDebit, which the payee parse below reads to choose between its debit and
            // credit patterns, so this call has to stay first.
            String amount = parseLloydsTextForAmount(text);
            if (amount.equals("")) return;

            String payee = parseLloydsTextForPayee(text).trim();
            payee=capitaliseText(payee);
            if (payee.equals("")) return;

            String reference = parseLloydsTextForReference(text).trim();

            byte[] block = toByteArrayOnlineBanks(sbn.getPostTime(), "Lloyds",
                    payee,reference,currencySymbol,amount,isDebit);

            appendFile(block,"onlinebanks.sync");
        } else if (sbn.getPackageName().equals("com.starlingbank.android")) {
            if (!useOnlineBanks()) return;

            // The payee is parsed before the amount here; the payee parser for this source does
            // not read isDebit, so the order does not affect the result.
            String payee = parseStarlingTextForPayee(text).trim();
            payee=capitaliseText(payee);
            if (payee.equals("")) return;

            String reference = parseStarlingTextForReference(text).trim();

            String amount = parseStarlingTextForAmount(text);
            if (amount.equals("")) return;

            byte[] block = toByteArrayOnlineBanks(sbn.getPostTime(), "Starling",
                    payee,reference,currencySymbol,amount,isDebit);

            appendFile(block,"onlinebanks.sync");
        } else if (sbn.getPackageName().equals("com.revolut.revolut")) {
            if (!useOnlineBanks()) return;

            // With empty text, the amount line is recovered from the expanded layout: the big
            // content view is inflated and the first view whose text contains "Paid" is read.
            if (text.equals("")) {
                RemoteViews expandedView = sbn.getNotification().bigContentView;
                if (expandedView == null) {
                    return;
                }

                // apply inflates the remote layout inside this process with no parent view.
                View inflatedView = expandedView.apply(getApplicationContext(), null);

                ArrayList<View> views = new ArrayList<View>();
                inflatedView.findViewsWithText(views, "Paid", View.FIND_VIEWS_WITH_TEXT);
                if (views.isEmpty()) {
                    return;
                }
                try {
                    // A matching view that is not a TextView makes the cast throw, and the
                    // notification is then dropped.
                    TextView textView = (TextView) views.get(0);
                    text = textView.getText().toString();
                } catch (Exception e) {
                    return;
                }
            }

            // Checked again because the text may have just been replaced by the text read from the
            // layout.
            if (text.toLowerCase().contains("declined")) return;

            String payee = parseRevolutTextForPayee(text).trim();
            payee=capitaliseText(payee);
            if (payee.equals("")) {
                return;
            }
            String reference = parseRevolutTextForReference(text).trim();

            String amount = parseRevolutTextForAmount(text);
            if (amount.equals("")) {
                return;
            }
            byte[] block = toByteArrayOnlineBanks(sbn.getPostTime(), "Revolut",
                    payee,reference,currencySymbol,amount,isDebit);

            appendFile(block,"onlinebanks.sync");
        } else if (sbn.getPackageName().equals("co.uk.getmondo")) {
            if (!useOnlineBanks()) return;

            // This source is parsed from the title, using the text instead when the title is
            // empty.
            if (title.equals("")) title = text;

            String payee = parseMonzoTextForPayee(title).trim();
            payee=capitaliseText(payee);
            if (payee.equals("")) return;

            String reference = parseMonzoTextForReference(title).trim();

            String amount = parseMonzoTextForAmount(title);
            if (amount.equals("")) return;

            byte[] block = toByteArrayOnlineBanks(sbn.getPostTime(), "Monzo",
                    payee,reference,currencySymbol,amount,isDebit);

            appendFile(block,"onlinebanks.sync");
        } else if (sbn.getPackageName().equals("com.paypal.android.p2pmobile")) {
            if (!useOnlineBanks()) return;

            String payee = parsePayPalTitleForPayee(title).trim();
            payee=capitaliseText(payee);
            if (payee.equals("")) return;

            String amount = parsePayPalTextForAmount(text);
            if (amount.equals("")) return;

            // The amount comes back prefixed with one delimiter character that tells the kind of
            // transaction; it is moved into the account name, so "=1250" gives the source name
            // plus "=" and amount "1250".
            String type = "PayPal"+amount.substring(0,1);
            amount = amount.substring(1);
            // A text with no digits yields only the delimiter, which passes the earlier empty
            // check but leaves nothing here.
            if (amount.equals("")) return;

            byte[] block = toByteArrayOnlineBanks(sbn.getPostTime(), type,
                    payee,"",currencySymbol,amount,isDebit);

            appendFile(block,"onlinebanks.sync");
        } else if (sbn.getPackageName().equals("com.google.android.apps.walletnfcrel")) {
            // Google Pay wallet app notification
            String account = parseAndroidPayTextForAccount(text);
            // The account is the word after the first "with "; without it the notification is not
            // recorded.
            if (account.equals("")) return;

            String amount = parseAndroidPayTextForAmount(text);
            if (amount.equals("")) return;

            // Empty unless the last four characters of the text parse as an integer.
            String cardNumber = parseAndroidPayTextForCardNumber(text);
            String store = capitaliseText(title);
            // The final argument is passed through as a fixed transaction state of 2, written as
            // an int.
            byte[] block = toByteArrayGooglePay(sbn.getPostTime(),cardNumber,account,store,currencySymbol,amount,2);

            appendFile(block,"googlepay.sync");
        } else {
            // For other packages, the substituted app name extra decides whether the notification
            // is treated as a wallet payment.
            String substName = extras.getCharSequence("android.substName", "").toString();
            if (substName.contains("Pay") || substName.contains("Wallet")) {
                // Android Pay notification shown under a substituted app name
                String account = parseAndroidPayTextForAccount(text);
                if (account.equals("")) return;

                String amount = parseAndroidPayTextForAmount(text);
                if (amount.equals("")) return;

                String cardNumber = parseAndroidPayTextForCardNumber(text);
                String store = capitaliseText(title);
                byte[] block = toByteArrayGooglePay(sbn.getPostTime(),cardNumber,account,store,currencySymbol,amount,2);

                appendFile(block,"googlepay.sync");
            } else {

                if (sbn.getPackageName().equals("org.telbenor.myspending")) {
                    // This package supplies a prebuilt record under "Transaction", appended
                    // unchanged; when the array is missing, appendFile fails on its length and
                    // returns false.
                    byte[] byteArray = extras.getByteArray("Transaction");
                    appendFile(byteArray, "wear.sync");
                }
            }
        }
    }

    /**
     * Accepts only three sentence openings, and the amount starts after the first " of ".
     */
    String parseJohnLewisTextForAmount(String text) {
        String result = "";
        if(text.startsWith("A transaction of ")||text.startsWith("A purchase of ")
        ||text.startsWith("An overseas purchase of ")) {
            int start = text.indexOf(" of ") + 4;
            text = text.substring(start);
            int end = text.indexOf(".");
            if (end < 0) return result;
            result = parseAndroidPayTextForAmount(text);
            // The currency code is taken as the three characters starting four places after the
            // first dot, i.e. after two decimals and a space: "A purchase of 12.50 GBP at ..."
            // gives amount "1250" and code "GBP", replacing the symbol set by the amount parse.
            currencySymbol = text.substring(end+4,end+7);
        }
        return result;
    }

    /**
     * The payee lies between the second " at " and the next " in ": "... 12.50 GBP at 10:15 at
     * ACME LTD in LONDON" gives "ACME LTD"; a missing marker gives "".
     */
    String parseJohnLewisTextForPayee(String text) {
        String result = "";
        int start = text.indexOf(" at ");
        if (start<0) return result;
        start+=4;

        text=text.substring(start);
        start = text.indexOf(" at ");
        if (start<0) return result;
        start+=4;
        text=text.substring(start);

        int end = text.indexOf(" in ");
        if (end<0) return result;

        result = text.substring(0,end);
        return result;
    }

    String parseMarksAndSpencerCardTextForAmount(String text) {
        return parseAndroidPayTextForAmount(text);
    }

    /**
     * The payee is the field between the first and second "|". A space, two characters and a space
     * just before the second bar are dropped, so "Acme GB |" gives "Acme"; otherwise one character
     * before the bar is dropped, so "Acme |" gives "Acme".
     */
    String parseMarksAndSpencerCardTextForPayee(String text) {
        String result="";
        int index =text.indexOf("|");

        if(index<0) return result;
        text = text.substring(index+1);

        index=text.indexOf("|");
        if(index<0) return result;

        if(index>=4 && text.substring(index-4,index-3).equals(" ") && text.substring(index-1,index).equals(" ")) {
            result=text.substring(0,index-4);
        }
        else {
            // Math.max keeps the end at zero when the second bar directly follows the first,
            // giving an empty payee.
            result=text.substring(0,Math.max(index-1,0));
        }
        return result;
    }

    /**
     * Tries four phrasings in order and sets isDebit from the first found; for cash the amount
     * starts after the first "£", or at the start of the text when there is none.
     */
    String parseLloydsTextForAmount(String text) {
        String result = "";
        int index = text.indexOf("You spent ");
        if (index >= 0) {
            isDebit=true;
            text = text.substring(index+10);
            result= parseAndroidPayTextForAmount(text);
        } else {
            index = text.indexOf("ATM cash");
            if (index >= 0) {
                isDebit=true;
                text= text.substring(text.indexOf("£")+1);
                result= parseAndroidPayTextForAmount(text);
            } else {
                index = text.indexOf("You sent a payment of ");
                if (index >= 0) {
                    isDebit=true;
                    text= text.substring(index+22);
                    result= parseAndroidPayTextForAmount(text);
                } else {
                    index = text.indexOf("You received a payment of ");
                    if (index >= 0) {
                        isDebit=false;
                        text= text.substring(index+26);
                        result= parseAndroidPayTextForAmount(text);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Debits take everything after the first " at ", or else the text between " to " and " from "
     * when " to " comes first; credits take the text between " from " and " into ", so "You
     * received a payment of £20.00 from ACME into ..." gives "ACME".
     */
    String parseLloydsTextForPayee(String text) {
        String result = "";

        if (text.contains("ATM cash")) {
            result = "Cash";
        }
        else {
            if (isDebit) {
                int end = text.indexOf(" at ");
                if (end >= 0) {
                    result = text.substring(end + 4);
                }
                else {
                    end = text.indexOf(" from ");
                    if (end < 0) return result;
                    int start = text.indexOf(" to ");
                    if (start >= 0 && start < end) result = text.substring(start + 4, end);
                }
            } else {
                int start = text.indexOf(" into ");
                if (start < 0) return result;
                int end = text.indexOf(" from ");
                if (end >= 0 && end < start) result = text.substring(end + 6, start);
            }
        }
        return result;
    }

    String parseLloydsTextForReference(String text) {
        String result = "";

        return result;
    }

    /**
     * The opening phrase is stripped by its length and the next word parsed, with isDebit set per
     * phrase: "You received £5 from Sam" gives symbol "£", amount "500" and a credit.
     */
    String parseStarlingTextForAmount(String text) {
        String result = "";
        if (text.startsWith("You spent ")) {
            isDebit = true;
            text = text.substring(10);
            return parseAndroidPayTextForAmount(text);
        } else if (text.startsWith("You sent ")) {
            isDebit = true;
            text = text.substring(9);
            return parseAndroidPayTextForAmount(text);
        } else if (text.startsWith("You paid ")) {
            isDebit = true;
            text = text.substring(9);
            return parseAndroidPayTextForAmount(text);
        } else if (text.startsWith("You received ")) {
            isDebit = false;
            text = text.substring(13);
            return parseAndroidPayTextForAmount(text);
        } else if (text.startsWith("You earned ")) {
            isDebit = false;
            text = text.substring(11);
            return parseAndroidPayTextForAmount(text);
        } else if (text.startsWith("You withdrew ")) {
            isDebit = true;
            text = text.substring(13);
            return parseAndroidPayTextForAmount(text);
        }
        return result;
    }

    String parseStarlingTextForPayee(String text) {
        String result = "";
        if(text.startsWith("You earned "))return "Interest";
        if(text.startsWith("You withdrew") && text.contains("Cash Machine"))return "Cash";
        // Outside the fixed interest and cash cases, the payee starts after the first " at ", else
        // " to ", else " from ", and ends before the first "(" or at the end when there is no "("
        // or it comes earlier: "You paid £3.20 to Cafe (lunch)" gives "Cafe ".
        int endOfPayee = text.indexOf("(");
        if(endOfPayee<0)endOfPayee=text.length();
        int startOfPayee = text.indexOf(" at ");
        if(startOfPayee<0) {
            startOfPayee = text.indexOf(" to ");
            if(startOfPayee<0) {
                startOfPayee = text.indexOf(" from ");
                if(startOfPayee<0) {
                    return result;
                }
                else if(endOfPayee<startOfPayee) endOfPayee=text.length();
                result = text.substring(startOfPayee+6,endOfPayee);
            }
            else {
                if(endOfPayee<startOfPayee) endOfPayee=text.length();
                result = text.substring(startOfPayee+4,endOfPayee);}
        }
        else {
            if(endOfPayee<startOfPayee) endOfPayee=text.length();
            result = text.substring(startOfPayee+4,endOfPayee);
        }
        return result;
    }

    /**
     * The reference is the text between the first "(" and the first ")", so "(lunch)" gives
     * "lunch".
     */
    String parseStarlingTextForReference(String text) {
        String result = "";
        int start = text.indexOf("(");
        int end = text.indexOf(")");
        if(start>=0&&end>=0)result = text.substring(start+1,end);
        return result;
    }

    /**
     * "paid " is searched anywhere and ignoring case, so "Paid £4.99 at Corner Shop" is a debit of
     * "499"; the two credit phrasings follow.
     */
    String parseRevolutTextForAmount(String text) {
        String result = "";
        int index = text.toLowerCase().indexOf("paid ");
        if (index >= 0) {
            isDebit = true;
            text = text.substring(index+5);
            return parseAndroidPayTextForAmount(text);
        } else if (text.startsWith("You've just received ")) {
            isDebit = false;
            text = text.substring(21);
            return parseAndroidPayTextForAmount(text);
        } else {
            index = text.indexOf(" has sent you ");
            if (index >= 0) {
                isDebit = false;
                text = text.substring(index + 14);
                return parseAndroidPayTextForAmount(text);
            }
        }
        return result;
    }

    /**
     * After " at ", the payee ends at the first ". ", a newline or the end. After " from ", it
     * ends at the last space, which drops the trailing word, or at the end when only one word
     * follows. For " has sent you ", it is the text between the first space and that phrase.
     */
    String parseRevolutTextForPayee(String text) {
        String result = "";
        // "Paid £4.99 at Corner Shop. Tap to view" gives "Corner Shop".
        int index = text.indexOf(" at ");
        if (index >= 0) {
            int end = text.indexOf(". ");
            if (end < 0) end = text.indexOf("\n");
            if (end < 0) end = text.length();
            result = text.substring(index + 4, end);
        } else {
            index = text.indexOf(" from ");
            if (index >= 0) {
                int end = text.lastIndexOf(" ");
                if (end < index + 6) end = text.length();
                result = text.substring(index + 6, end);
            } else {
                index = text.indexOf(" has sent you ");
                if (index >= 0) {
                    int start = text.indexOf(" ");
                    if (start < 0) return result;
                    result = text.substring(start + 1, index);
                }
            }
        }
        return result;
    }

    String parseRevolutTextForReference(String text) {
        String result = "";
        int start = text.indexOf("(");
        int end = text.indexOf(")");
        if(start>=0&&end>=0)result = text.substring(start+1,end);
        return result;
    }

    /**
     * The amount is the second word of the text, and " from " anywhere marks a credit: "Spent
     * £4.50 at Cafe" gives "450" and a debit.
     */
    String parseMonzoTextForAmount(String text) {
        String result = "";
        int index = text.indexOf(" ");
        if (index >= 0) {
            if(text.contains(" from ")) isDebit=false;
            else isDebit=true;
            text = text.substring(index+1);
            return parseAndroidPayTextForAmount(text);
        }
        return result;
    }

    /**
     * The payee ends before the first ":", which introduces a reference, and starts after " sent
     * to ", else " from ", else " at "; with none of these it is "".
     */
    String parseMonzoTextForPayee(String text) {
        String result = "";
        int end = text.indexOf(":");
        if(end<0) end=text.length();

        int index = text.indexOf(" sent to ");
        if (index >= 0) {
            result=text.substring(index+9,end);
            return result;
        }

        index = text.indexOf(" from ");
        if (index >= 0) {
            result=text.substring(index+6,end);
            return result;
        }

        index = text.indexOf(" at ");
        if (index >= 0) {
            return text.substring(index+4,end);
        }

        return result;
    }

    /**
     * The reference is everything after the first ":"; without a colon it is the text inside the
     * first parentheses, if ")" follows "(".
     */
    String parseMonzoTextForReference(String text) {
        String result = "";
        int end = text.indexOf(":");
        if (end < 0) {
            int start = text.indexOf("(");
            end = text.indexOf(")");
            if (start >= 0 && end > start) result = text.substring(start + 1, end);
        } else {
            result = text.substring(end + 1);
        }
        return result;
    }

    /**
     * The payee is everything after the first " to ", else " at ", else " from ".
     */
    String parsePayPalTitleForPayee(String text) {
        String result = "";
        int index = text.indexOf(" to ");
        if (index >= 0) {
            result = text.substring(index + 4);
            return result;
        }
        index = text.indexOf(" at ");
        if (index >= 0) {
            result = text.substring(index + 4);
            return result;
        }
        index = text.indexOf(" from ");
        if (index >= 0) {
            result = text.substring(index + 6);
            return result;
        }
        return result;
    }

    String parsePayPalTextForAmount(String text) {
        String result = "";
        String delimiter = "";
        int index = -1;
        // Each recognised opening sets isDebit, the offset past the phrase and a one-character
        // delimiter that is put in front of the result; an unrecognised opening returns "".
        if (text.startsWith("You paid ")) {
            isDebit = true;
            index = 9;
            delimiter = "=";
        }
        if (text.startsWith("Your ")) {
            isDebit = true;
            index = 5;
            delimiter = "=";
        }
        if (text.startsWith("You've placed an order for ")) {
            isDebit = true;
            index = 27;
            delimiter = "=";
        }
        if (text.startsWith("You've sent ")) {
            isDebit = true;
            index = 12;
            delimiter = ">";
        }
        if (text.startsWith("You authorised a payment of ")) {
            isDebit = true;
            index = 28;
            delimiter = ">";
        }
        if (text.startsWith("You received ")) {
            isDebit = false;
            index = 13;
            delimiter = "<";
        }
        if (index < 0) return result;
        // Non-breaking spaces become plain spaces so the amount word ends at them.
        text = text.substring(index).replace('\u00A0', ' ');
        index = text.indexOf(" ");
        if (index < 0) return result;
        result = text.substring(0, index);
        result = parseAndroidPayTextForAmount(result);
        // Only when the amount word had no leading symbol are the three characters after it taken
        // as the currency: "You paid 12.00 EUR to ..." gives "=1200" and "EUR".
        if(currencySymbol.equals(""))currencySymbol=text.substring(index+1,index+4);
        result = delimiter+result;
        return result;
    }

    /**
     * The amount is taken from the first word. Leading non-digits become currencySymbol and
     * separators are removed. "£1,234.56" gives symbol "£" and "123456". A whole number gets "00"
     * appended, so "£12" gives "1200" and "£1,200" gives "120000"; a word with no digit gives "".
     * Every caller relies on the side effect on currencySymbol.
     */
    String parseAndroidPayTextForAmount(String text) {
        // Only the first space-delimited word is examined.
        int endIndex = text.indexOf(" ");
        if (endIndex < 0) endIndex = text.length();

        int i = 0;
        for (; i < endIndex; i++) {
            if (Character.isDigit(text.charAt(i))) {
                break;
            }
        }
        // no digit found: no amount
        if (i >= endIndex) {
            currencySymbol = "";
            return "";
        }

        if (i == 0) {
            currencySymbol = "";
        } else {
            currencySymbol = text.substring(0, i);
        }

        text = text.substring(i, endIndex);
        if (text.contains(".")||text.contains(",")) {
            // three digits after the last separator make it a thousands separator: a whole amount
            boolean whole = text.length() - Math.max(text.lastIndexOf("."), text.lastIndexOf(",")) == 4;
            // Both separator kinds are removed whichever one was the decimal mark, so "1.234,56"
            // and "1,234.56" both give "123456", and "3,50" gives "350".
            text = eliminateThousandSeparator(text,",");
            text = eliminateThousandSeparator(text,".");
            if (whole) text = text + "00";
        }
        else text = text + "00";

        return text;
    }

    /**
     * Returns the word after the first "with ", or the rest of the text when no space follows;
     * "... with Card 1234" gives "Card".
     */
    String parseAndroidPayTextForAccount(String text) {
        int index = text.indexOf("with ");
        if (index < 0) return "";
        text = text.substring(index + 5);
        index = text.indexOf(" ");
        if (index < 0) return text;
        return text.substring(0, index);
    }

    String parseAndroidPayTextForCardNumber(String text) {
        if (text.length() < 4) return "";
        int index = text.length() - 4;
        try {
            Integer.parseInt(text.substring(index, index + 4));
        } catch (NumberFormatException e) {
            return "";
        }
        return text.substring(index, index + 4);
    }

    /**
     * Removes every occurrence, rescanning from the start after each removal: "1,234,567" gives
     * "1234567".
     */
    String eliminateThousandSeparator(String text, String separator) {
        for (int location = text.indexOf(separator); location >= 0; location = text.indexOf(separator)) {
            text = text.substring(0, location) + text.substring(location + 1);
        }
        return text;
    }

    /**
     * Each record is an int length followed by that many bytes, opened in append mode, so a reader
     * walks the file record by record. The length is written before the block is passed to
     * Encrypt.encrypt, and the same array is written after that call. Any exception returns false.
     */
    boolean appendFile(byte[] block, String fileName) {
        File dir = getExternalFilesDir(null);
        File file = new File(dir, fileName);
        try {
            DataOutputStream dos = new DataOutputStream(new FileOutputStream(file, true));
            dos.writeInt(block.length);
            Encrypt.encrypt(block);
            dos.write(block, 0, block.length);
            dos.close();
            return true;
        } catch (Exception ee) {
            return false;
        }
    }

    /**
     * The write order defines a googlepay.sync record: post time as a long, five modified-UTF
     * strings, then the state int; a reader has to use the same order. writeUTF throws for a
     * string over 65535 encoded bytes, and the catch then returns only what was written before it.
     */
    byte[] toByteArrayGooglePay(long postTime, String cardNumber, String account, String store,
                                String currency, String amount, int transState) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try {
            dos.writeLong(postTime);
            dos.writeUTF(cardNumber);
            dos.writeUTF(account);
            dos.writeUTF(store);
            dos.writeUTF(currency);
            dos.writeUTF(amount);
            dos.writeInt(transState);
            dos.close();
        } catch (IOException e) {
        }
        return baos.toByteArray();
    }

    /**
     * Same layout as the wallet record but with an account name first and the debit flag as a
     * final boolean; this order defines an onlinebanks.sync record.
     */
    byte[] toByteArrayOnlineBanks(long postTime, String account, String payedTo, String reference,
                                  String currency, String amount, boolean isDebit) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try {
            dos.writeLong(postTime);
            dos.writeUTF(account);
            dos.writeUTF(payedTo);
            dos.writeUTF(reference);
            dos.writeUTF(currency);
            dos.writeUTF(amount);
            dos.writeBoolean(isDebit);
            dos.close();
        } catch (IOException e) {
        }
        return baos.toByteArray();
    }

    /**
     * Reads the first record of "Datafile" in the private "Preferences" directory: a header
     * boolean, an int length, then that many bytes holding a UTF label followed by the flag
     * returned. Opening in "rw" mode creates an absent file, and the first read then hits end of
     * file, so a missing file gives false.
     */
    boolean useOnlineBanks()
    {
        File dir = getApplicationContext().getDir("Preferences", 0);
        String prefsPath = dir.toString();

        RandomAccessFile prefsFileIn;
        try {
            prefsFileIn = new RandomAccessFile(prefsPath + "/Datafile", "rw");
            boolean isRecordHeader = prefsFileIn.readBoolean();
            int rSize = prefsFileIn.readInt();
            byte[] block = new byte[rSize];
            prefsFileIn.read(block);

            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(block));
            String labelName = dis.readUTF();
            boolean useOnlineBanks = dis.readBoolean();
            dis.close();
            prefsFileIn.close();
            return useOnlineBanks;
        }catch (IOException e){}
        return false;
    }

    /**
     * Splits on runs of dots and whitespace, upper-cases the first character of each piece and
     * lower-cases the rest, rejoining with single spaces: "ACME LTD. LONDON" gives "Acme Ltd
     * London".
     */
    String capitaliseText(String in) {
        if(in.equals(""))return in;
        String[] splitText = in.split("[.\\s]+");
        for (int i = 0; i < splitText.length; ++i) {
            splitText[i] = splitText[i].substring(0,1).toUpperCase() + splitText[i].substring(1).toLowerCase();
        }
        return TextUtils.join(" ", splitText);
    }
}
