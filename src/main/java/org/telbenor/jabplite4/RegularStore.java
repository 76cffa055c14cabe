/*
 * Persists regular transactions as records in a "Regulars" RecordStore and keeps a
 * position-to-name index in a Hashtable shared with the activity. Each record is a
 * DataOutputStream encoding written by toByteArray and read back by fromByteArray in the same
 * field order. The transfer account and the splits are present only when their flags are set. The
 * index maps consecutive Integer keys 0..n-1 to NameId entries in ascending description order, and
 * addIndex, deleteIndex and updateIndex shift entries to keep those keys gapless. The constructor
 * opens the record store and closeRegularStore closes it.
 */
package org.telbenor.jabplite4;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public class RegularStore {
   JabpLite parent;
   RecordStore rs;
   /**
    * The activity's own table, so index changes made here are seen by every RegularStore built on
    * the same activity.
    */
   Hashtable ht;
   
   public RegularStore(Context context, boolean lazyWrites) {
      parent = (JabpLite) context;
	  ht = parent.regularHt;
      openRegularStore(lazyWrites);
   }
   
   void openRegularStore(boolean lazyWrites) {
	  rs = new RecordStore(parent, "Regulars", lazyWrites);
   }

   void closeRegularStore() {
      if(rs != null)
         rs.closeRecordStore();
   }

   int getNumRegulars() {
      return rs.getNumRecords();
   }

   /**
    * Field order must match fromByteArray exactly; e.g. a regular with no transfer and two splits
    * writes description, amount, reference, category, false, true, 2, then amount and category for
    * each split.
    */
   byte[] toByteArray(Regular r) {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      try {
         dos.writeUTF(r.description);
         dos.writeInt(r.amount);
         dos.writeUTF(r.reference);
         dos.writeUTF(r.category);
         dos.writeBoolean(r.transferFlag);
         if(r.transferFlag)
            dos.writeUTF(r.transferAccount);  // note that if transferAccount is empty it still gets written
         dos.writeBoolean(r.splitFlag);
         if(r.splitFlag) {
            dos.writeInt(r.ss.size());
            for(int i = 0; i < r.ss.size(); i++) {
               Split s = r.ss.getSplit(i);
               dos.writeInt(s.amount);
               dos.writeUTF(s.category);
            }
         }
         dos.close();
      } catch (IOException e) { }
      return baos.toByteArray();
   }

   /**
    * On a read failure the error is printed and the partly filled Regular is returned.
    */
   Regular fromByteArray(byte[] b) {
      Regular r = new Regular();
      try {
         DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b));
         r.description = dis.readUTF();
         r.amount = dis.readInt();
         r.reference = dis.readUTF();
         r.category = dis.readUTF();
         r.transferFlag = dis.readBoolean();
         if(r.transferFlag)
            r.transferAccount = dis.readUTF();
         r.splitFlag = dis.readBoolean();
         if(r.splitFlag) {
         	r.ss = new SplitStore();
            int sSize = dis.readInt();
            for(int i = 0; i < sSize; i++) {
               Split s = new Split();
               s.amount = dis.readInt();
               s.category = dis.readUTF();
               r.ss.addSplit(s);
            }
         }
         dis.close();
      } catch (IOException e) {
      	System.err.println(e + " rs4a");
      }
      return r;
   }

   Regular getRegular(int id) {
      Regular r = new Regular();
      // The record id is set on the Regular here because it is not part of the encoded bytes.
      r = fromByteArray(rs.getRecord(id));
	  r.id = id;
      return r;
   }

   void setToStart() {
   	rs.setToStart();
   }

   /**
    * Reads records in sequence after setToStart and returns null at the end; e.g. with 40 data
    * bytes and the position now at 145, the id is 145 - 40 - 5 = 100.
    */
   Regular readNextRegular() {
   	Regular r = new Regular();
      byte[] b = rs.readRecord();
      if(b == null)
         return null;
      // record start: step back over the data and its 5 bytes of per-record overhead
      int id = rs.getCurrentFilePosition() - b.length - 5;
      r = fromByteArray(b);
      r.id = id;
      return r;
  }

   /**
    * Position n must be a key in the index, because a missing key yields null before the id is
    * read.
    */
   Regular getRegularFromIndex(int n) {
   	return getRegular(((NameId)ht.get(new Integer(n))).id);
   }

   //  finds name in index, which is sorted.
   //  if cannot find, makes up a Regular, saves and returns it.
   Regular getRegularFromName(String name) {
   	// The search scans every position in turn and compares names exactly.
   	int numRegulars = getNumRegulars();
	for(int i = 0; i < numRegulars; i++)
		if(((NameId)ht.get(new Integer(i))).name.equals(name))
			return getRegular(((NameId)ht.get(new Integer(i))).id);

	// else
	Regular r = new Regular();
	// An unknown name gets a new record that holds only the description and is also added to the
	// index.
	r.description = name;
	r.id = saveNewRegular(r);
	return r;
   }
	
   /**
    * Removes only the record; the index entry is left for the caller to handle.
    */
   void deleteRegular(Regular r) {
      rs.deleteRecord(r.id);
   }

   /**
    * Takes the next record id before appending the encoded bytes, then inserts the name into the
    * sorted index with that id.
    */
   int saveNewRegular(Regular r) {
      int id = rs.getNextRecordID();
      r.id = id;
      byte[] b = toByteArray(r);
      rs.addRecord(b, 0, b.length);
	  addIndex(r);
      return id;
   }

   /**
    * Like saveNewRegular, but leaves the index alone for callers that update it themselves.
    */
   int saveNewRegularWithoutIndex(Regular r) {
      int id = rs.getNextRecordID();
      r.id = id;
      byte[] b = toByteArray(r);
      rs.addRecord(b, 0, b.length);
      return id;
   }

   void saveExistingRegular(Regular r) {
      byte[] b = toByteArray(r);
      rs.setRecord(r.id, b, 0, b.length);
   }

   /**
    * With redoRecord the record is deleted and appended again, which gives the regular a new id;
    * otherwise it is overwritten in place. With indexChanged the entry moves from oldIndex to its
    * new sorted slot; otherwise slot oldIndex is rewritten, which also picks up any new id.
    */
   void saveExistingRegular(Regular r, boolean redoRecord, boolean indexChanged, int oldIndex) {
      if(redoRecord) {
         deleteRegular(r);
         saveNewRegularWithoutIndex(r);
      }
      else
         saveExistingRegular(r);
      if(indexChanged) {
         deleteIndex(oldIndex);
         addIndex(r);
      }
      else
         updateIndex(oldIndex, r);
   }

   /**
    * Sets r.id to the id of the first index entry whose name equals the description, or to -1 when
    * none matches, and returns that value.
    */
   int lookUpId(Regular r) {
      r.id = -1;
      int size = ht.size();
      for(int i = 0; i < size; i++) {
      	if(((NameId)ht.get(new Integer(i))).name.equals(r.description)) {
            r.id = ((NameId)ht.get(new Integer(i))).id;
            break;
		}
	   }
	   return r.id;
   }

   /**
    * Returns the first position whose name equals the description, or -1.
    */
   int lookUpIndex(Regular r) {
      int index = -1;
      int size = ht.size();
      for(int i = 0; i < size; i++) {
        	if(((NameId)ht.get(new Integer(i))).name.equals(r.description)) {
            index = i;
            break;
		}
	   }
	   return index;
   }

   void deleteIndex(Regular r) {
   	int i = lookUpIndex(r);
	deleteIndex(i);
   }

   /**
    * Shifts each entry after n down one slot, then drops the last key; e.g. with size 4 and n = 1,
    * slot 1 takes 2, slot 2 takes 3, and key 3 is removed.
    */
   void deleteIndex(int n) {
   	int lim = ht.size() - 1;
	while(n < lim) {
		NameId next = (NameId)ht.get(new Integer(n + 1));
		ht.put(new Integer(n), next);
		n++;
	   }
	ht.remove(new Integer(lim));
   }

   /**
    * Finds the first name that sorts after the description under case-sensitive compareTo, moves
    * it and every later entry up one slot working from the end, then inserts. E.g. with A, C, D
    * and new B: i = 1, D goes to 3, C to 2, and B lands at 1; an equal name goes after the
    * existing one.
    */
   void addIndex(Regular r) {
   	int i;
	int lim = ht.size();
	NameId ni;
	for(i = 0; i < lim; i++) {
		ni = (NameId)ht.get(new Integer(i));
		if(r.description.compareTo(ni.name) < 0)
			break;
	   }
	if(i < lim)
		 for(int j = lim - 1; j >= i; j--) {
			ni = (NameId)ht.get(new Integer(j));
			ht.put(new Integer(j+1), ni);
		}
	ni = new NameId(r.description, r.id);
	ht.put(new Integer(i), ni);
   }

   /**
    * Replaces slot n in place without re-sorting, so the description must still sort in that
    * position.
    */
   void updateIndex(int n, Regular r) {
      NameId ni = new NameId(r.description, r.id);
      ht.put(new Integer(n), ni);
   }

   int getSize() {
      return rs.getSize();
   }

}
