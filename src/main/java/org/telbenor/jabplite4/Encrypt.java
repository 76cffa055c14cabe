package org.telbenor.jabplite4;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * All methods share this static cipher state. Each operation must finish before another one
 * starts, or their keystreams would mix.
 */
public class Encrypt {

   static int[] state;
   static int x;
   static int y;
   static int temp;
   static final String SEED = "jCry";

   /**
    * encrypt / decrypt - translate array according to a fixed key string.
    * Note same method either encrypts or decrypts, as it is symmetric.
    *
    * @param b      the bytes in array to encrypt / decrypt
    * @return the decrypted / encrypted bytes
    */
   static byte[] encrypt(byte[] b) {
      // The state is reset with the same fixed key on every call, so applying this twice restores
      // the original bytes. The array is changed in place.
      initialise();
      setKey("Jabp4");
      int n = b.length;
      for (int k = 0; k < n; k++) {
         b[k] = (byte) RC4(b[k]);
      }
      return b;
   }

   /**
    * Use encryption method.
    * Encrypts the main datafile, storing it as JabpLite.dat# and deleting the original.
    * @param directory directory holding the datafile
    * @param name prefix of the datafile name
    * @param password password to drive the encryption
    * @return boolean true if successful, else false.
    */
   static boolean encrypt(String directory,String name,String password) {
      if (password.equals("")) {
         return false;
      }
      try {
         File f1 = new File(directory + name + "JabpLite.dat");
         File f2 = new File(directory + name + "JabpLite.tmp");
         if (f2.exists()) {
            f2.delete();
         }
         DataInputStream dis = new DataInputStream(new FileInputStream(f1));
         DataOutputStream dos = new DataOutputStream(new FileOutputStream(f2));
         initialise();
         setKey(password);
         // The encrypted seed lets decrypt detect a wrong password before any data is written.
         byte[] ba = SEED.getBytes();
         for (int n = 0; n < ba.length; n++) {
            ba[n] = (byte) RC4(ba[n]);
         }
         dos.write(ba);
         // The file length is cast to int, and the whole file is held in memory.
         int lg = (int) f1.length(); // no of bytes in file
         ba = new byte[lg];
         dis.read(ba, 0, lg); // read entire file into array
         for (int n = 0; n < lg; n++) {
            ba[n] = (byte) RC4(ba[n]);
         }
         dos.write(ba);
         dis.close();
         dos.close();
         f2.renameTo(new File(directory + name + "JabpLite.dat#"));
         f1.delete();
      } catch (Exception e) {
         System.out.println("Encrypt error " + e.toString());
         return false;
      }
      return true;
   }

   /**
    * use decryption method
    * @param directory directory holding the encrypted datafile
    * @param name prefix of the datafile name
    * @param password password to drive the decryption
    * @return boolean true if successful, else false.
    */
   static boolean decrypt(String directory,String name,String password) {
      if (password.equals("")) {
         return false;
      }
      try {
         File f1 = new File(directory + name + "JabpLite.dat#");
         File f2 = new File(directory + name + "JabpLite.tmp");
         if (f2.exists()) {
            f2.delete();
         }
         DataInputStream dis = new DataInputStream(new FileInputStream(f1));
         DataOutputStream dos = new DataOutputStream(new FileOutputStream(f2));
         initialise();
         setKey(password);
         // The first four bytes must decrypt to SEED. If they don't, it returns false without
         // renaming anything.
         byte[] ba = new byte[4];
         for (int n = 0; n < 4; n++) {
            ba[n] = (byte) RC4(dis.readByte());
         }
         String s = new String(ba);
         if (!s.equals(SEED)) {
            dis.close();
            dos.close();
            return false;
         }
         // The body length is the file length minus the 4-byte seed header.
         int lg = (int) f1.length() - 4; // no of bytes in file
         ba = new byte[lg];
         dis.read(ba, 0, lg); // read entire file into array
         for (int n = 0; n < lg; n++) {
            ba[n] = (byte) RC4(ba[n]);
         }
         dos.write(ba);
         dis.close();
         dos.close();
         // The encrypted .dat# file is kept. Only the decrypted copy is renamed to .dat.
         f2.renameTo(new File(directory + name + "JabpLite.dat"));
      } catch (Exception e) {
         System.out.println("Decrypt error " + e.toString());
         return false;
      }
      return true;
   }

   /**
    * Sets state to 0..255 and then permutes it, cycling through the key bytes. The key must be
    * non-empty, because chars[0] is read on the first pass. The file methods reject empty
    * passwords before calling this.
    */
   static void setKey(String Key) {
      byte[] chars = Key.getBytes();
      int i = 0, j = 0;
      int idx = 0;

      for (int k = 0; k < 256; k++) {
         state[k] = k;
      }

      for (i = j = 0; i < 256; i++) {
         j = (j + (chars[idx] & 0xff) + state[i]) % 256;
         temp = state[i];
         state[i] = state[j];
         state[j] = temp;

         idx++;
         idx %= Key.length();
      }
   }

   /**
    * Every call swaps state entries and advances y. Output therefore depends on every byte
    * processed since setKey, so decrypt must process bytes in exactly the order encrypt did.
    */
   static byte RC4(byte b) {
      int i, j, k;
      int cipher;

      x %= 256;
      i = x;
      y = (y + state[i]) % 256;
      j = y;

      temp = state[i];
      state[i] = state[j];
      state[j] = temp;

      k = (state[i] + state[j]) % 256;
      temp = k;
      cipher = ((int) b ^ state[k]);
      return (byte) cipher;
   }

   /**
    * Must run before setKey, which fills this new array.
    */
   static void initialise() {
      x = 0;
      y = 0;
      state = new int[256];
   }
}
