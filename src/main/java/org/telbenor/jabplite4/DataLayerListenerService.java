/*
 * Receives Wearable data-layer items on the path /data, reads payment notification text from them
 * and appends one encrypted record per payment to googlepay.sync in the app's external files
 * directory. onDataChanged takes title, text and post time from each changed item, then parses
 * account, amount and last card digits out of the text. It skips the item when the account or the
 * amount is empty. The amount parser also stores the currency symbol in currencySymbol, so it must
 * run before toByteArray reads that field.
 */
package org.telbenor.jabplite4;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.WearableListenerService;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class DataLayerListenerService extends WearableListenerService {

   private static final String
         DATA_ITEM_RECEIVED_PATH = "/data-item-received";

   Context context;
   /**
    * Set as a side effect of parseAndroidPayTextForAmount; empty when no amount is found.
    */
   String currencySymbol;

   @Override
   public void onCreate() {
      super.onCreate();
      context = getApplicationContext();
   }

   @Override
   public void onDataChanged(DataEventBuffer dataEvents) {
      for (DataEvent event : dataEvents) {
         if (event.getDataItem().getUri().getPath().equals("/data")) {
            if (event.getType() == DataEvent.TYPE_CHANGED) {
               DataMapItem dataMapItem = DataMapItem.fromDataItem(event.getDataItem());
               DataMap dataMap = dataMapItem.getDataMap();
               String title = dataMap.getString("title");
               String text = dataMap.getString("text");
               long postTime = dataMap.getLong("postTime");
               String account = parseAndroidPayTextForAccount(text);
               if (account.equals("")) {
                   continue;
               }
               String amount = parseAndroidPayTextForAmount(text);
               if (amount.equals("")) {
                   continue;
               }
               byte[] ba = toByteArray(postTime,parseAndroidPayTextForCardNumber(text),account,capitaliseText(title),currencySymbol,amount,4);
               appendFile(ba);
            }
         }
      }
   }
   /**
    * Returns the amount in the first word of text as a digit string in hundredths, and stores the
    * characters before the first digit as currencySymbol. For "$1,234 with" the word is "$1,234"
    * and the symbol "$"; three digits follow the separator, so it is whole, giving "1234" plus
    * "00", which is "123400". "£12.50" gives "1250" and "€7" gives "700".
    */
   String parseAndroidPayTextForAmount(String text) {
      int ix = text.indexOf(" ");
      if (ix < 0) {
         ix = text.length();
      }
      int pos = ix;
      for (int n = 0; n < ix; n++) {
         if (Character.isDigit(text.charAt(n))) {
            pos = n;
            break;
         }
      }
      // no digit in the first word: no amount
      if (pos >= ix) {
         currencySymbol = "";
         return "";
      }
      String currency;
      if (pos == 0) {
         currency = "";
      } else {
         currency = text.substring(0,pos);
      }
      text = text.substring(pos,ix);
      currencySymbol = currency;
      if (text.contains(".") || text.contains(",")) {
         // three digits after the last separator make it a thousands separator: a whole amount
         boolean whole = text.length() - Math.max(text.lastIndexOf("."), text.lastIndexOf(",")) == 4;
         text = eliminateThousandSeparator(text, ",");
         text = eliminateThousandSeparator(text, ".");
         if (whole) text = text + "00";

      } else {
          text = text + "00";
      }
      return text;
   }

   /**
    * Removes every occurrence of separator, so "1,234" becomes "1234".
    */
   String eliminateThousandSeparator(String text, String separator) {
      int ix;
      while ((ix = text.indexOf(separator)) >= 0) {
         text = text.substring(0,ix) + text.substring(ix+1);
      }
      return text;
   }

   /**
    * Returns the word after the first "with ", so "Paid with Visa card" gives "Visa". Returns
    * empty when "with " is absent, and the rest of the text when no space follows it.
    */
   String parseAndroidPayTextForAccount(String text) {
      int ix = text.indexOf("with ");
      if (ix < 0) {
         return "";
      }
      text = text.substring(ix+5);
      ix = text.indexOf(" ");
      if (ix < 0) {
         return text;
      }
      return text.substring(0,ix);
   }

   /**
    * only return last four digits of card number, not the whole 16.
    */
   String parseAndroidPayTextForCardNumber(String text) {
      int ix = text.length();
      if (ix < 4) {
         return "";
      }
      ix -= 4;
      try {
      // The last four characters are returned only if they parse as an int, so "ending 1234" gives
      // "1234"; shorter text or text ending in letters gives empty.
      Integer.parseInt(text.substring(ix,ix+4));
      } catch (NumberFormatException nfe) {
         return "";
      }
      return text.substring(ix,ix+4);
   }

   /**
    * Appends a four-byte length followed by the buffer, which Encrypt.encrypt transforms in place
    * without changing its size, so the length written first still matches. Any exception returns
    * false.
    */
   boolean appendFile(byte[] buffer) {
      java.io.File f = new java.io.File(getExternalFilesDir(null), "googlepay.sync");
      try {
         DataOutputStream ds = new DataOutputStream(new FileOutputStream(
               f, true));
         ds.writeInt(buffer.length);
         Encrypt.encrypt(buffer);
         ds.write(buffer, 0, buffer.length);
         ds.close();
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Writes one payment as a long timestamp, five UTF strings and an int type, in that order; a
    * reader must read the same order.
    */
   byte[]toByteArray(long ts,String cardNo,String account, String refDetails, String currency, String amount, int type) {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      try {
         dos.writeLong(ts);
         dos.writeUTF(cardNo);
         dos.writeUTF(account);
         dos.writeUTF(refDetails);
         dos.writeUTF(currency);
         dos.writeUTF(amount);
         dos.writeInt(type);
         dos.close();
      } catch (IOException ez) { }
      return baos.toByteArray();
   }

   /**
    * Splits on runs of dots and whitespace, then upper-cases each word's first letter and
    * lower-cases the rest, so "COFFEE.SHOP ltd" becomes "Coffee Shop Ltd".
    */
   String capitaliseText(String s) {
      if (s.equals("")) {
         return s;
      }
      String[] words = s.split("[.\\s]+");
      for (int i = 0; i < words.length; i++) {
         words[i] = words[i].substring(0, 1).toUpperCase() + words[i].substring(1).toLowerCase();
      }
      return TextUtils.join(" ", words);
   }
}
