/*
 * Keeps categories as records in a RecordStore named "Categories" and keeps an index of them in
 * the hashtable it shares with the parent. The index maps Integer positions 0 to n-1 to NameId
 * entries held in ascending name order. Each record holds name, description, open and current. The
 * id is not stored in the record; it comes from the record id or file position. Name lookups scan
 * the index by position. saveNewCategory writes the record and then inserts its index entry, while
 * deleteCategory touches only the record and deleteIndex shifts the index separately.
 */
package org.telbenor.jabplite4;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public class CategoryStore {

	RecordStore rs;
	JabpLite parent;
	Hashtable ht;

	public CategoryStore(Context context, boolean lazyWrites){
		parent=(JabpLite)context;
		ht=parent.categoryHt;
		openCategoryStore(lazyWrites);
	}

	void openCategoryStore(boolean lazyWrites){
		rs=new RecordStore(parent,"Categories",lazyWrites);
	}

	void closeCategoryStore(){
		if(rs==null)return;
		rs.closeRecordStore();
	}

	int getNumCategories(){
		if(rs==null)return 0;
		return rs.getNumRecords();
	}

	/**
	 * Field order must match fromByteArray; writeUTF stores each string with a length prefix, and
	 * the id is left out.
	 */
	byte[] toByteArray(Category c){
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try{
			dos.writeUTF(c.name);
			dos.writeUTF(c.description);
			dos.writeInt(c.open);
			dos.writeInt(c.current);
			dos.close();
		}
		catch (IOException e) {}
		byte[]record = baos.toByteArray();
		return record;
	}

	/**
	 * Reads fields in write order; if the bytes run short, the fields read so far are kept and the
	 * rest stay at their defaults.
	 */
	Category fromByteArray(byte []record){
		Category c=new Category();
		try{
			DataInputStream dis = new DataInputStream( new ByteArrayInputStream(record));
			c.name=dis.readUTF();
			c.description=dis.readUTF();
			c.open=dis.readInt();
			c.current=dis.readInt();
			dis.close();
		}
		catch (IOException e) { System.err.println(e + " cs4a"); }
		return c;
	}

	Category getCategory(int id){
		Category c=new Category();
		c=(fromByteArray(rs.getRecord(id)));
		c.id=id;
		return c;
	}

	void setToStart(){
		rs.setToStart();
	}

	Category readNextCategory(){
		Category c=new Category();
		int j;
		byte[]b=rs.readRecord();
		if(b==null){
			return null;
		}

		// Record id is the file offset of the record's header
		j=rs.getCurrentFilePosition()-b.length-5;

		// fromByteArray leaves id unset, so it is filled in from the computed offset afterwards.
		c=fromByteArray(b);
		c.id=j;
		return c;
	}

	Category getCategoryFromIndex(int aIndex){
		Category c=new Category();
		NameId ni=(NameId)(ht.get(new Integer(aIndex)));
		c=getCategory(ni.id);
		return c;
	}

	Category getCategoryFromName(String aName){
		Category c;
		NameId ni;

		int size=getNumCategories();
		for(int i=0;i<size;i++){
			ni=(NameId)(ht.get(new Integer(i)));
			if(ni.name.equals(aName)){
				c=getCategory(((NameId)(ht.get(new Integer(i)))).id);
				return c;
			}
		}
		// Not found create new
		c=new Category();
		c.name=aName;
		c.id=saveNewCategory(c);
		if(parent.cv!=null)parent.cv.numItems++;
		return c;		
	}

	boolean doesCategoryNameExist(String s){
		NameId ni;
		int size=getNumCategories();
		for(int i=0;i<size;i++){
			ni=(NameId)(ht.get(new Integer(i)));
			if(ni.name.equals(s)){
				return true;
			}
		}
		return false;
	}

	void deleteCategory(Category c){
		if(rs==null)return;
		rs.deleteRecord(c.id);
	}

	int saveNewCategory(Category c){
		int newRecordID;
		if(rs==null)return 0;

		// The id must be set before addIndex, which copies it into the NameId entry.
		newRecordID=rs.getNextRecordID();
		c.id=newRecordID;

		byte[]b=toByteArray(c);
		rs.addRecord(b,0,b.length);

		addIndex(c);

		return c.id;
	}

	void saveExistingCategory(Category c){
		if(rs==null)return;

		byte[]b=toByteArray(c);
		rs.setRecord(c.id,b,0,b.length);
	}

	int lookUpId(Category c){
		int size;
		NameId ni;
		// Reset first so that 0 is returned when no name matches.
		c.id=0;
		size=ht.size();
		for(int i=0;i<size;i++){
			ni=(NameId)(ht.get(new Integer(i)));
			if(ni.name.equals(c.name)){
				c.id=((NameId)(ht.get(new Integer(i)))).id;
				break;
			}
		}
		return c.id;
	}

	int lookUpIndex(Category c){
		int size=ht.size();
		for(int i=0;i<size;i++){
			if((((NameId)(ht.get(new Integer(i)))).name.equals(c.name))) {
				return i;
			}
		}
		return -1;
	}

	int lookUpIndex(String s){
		int size=ht.size();
		for(int i=0;i<size;i++){
			if((((NameId)(ht.get(new Integer(i)))).name.equals(s))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * For example, with size 4 and aIndex 1, entries 2 and 3 move to keys 1 and 2, and key 3 is
	 * removed.
	 */
	void deleteIndex(int aIndex){
		// Shift following entries down one place
		int size=ht.size();
		for(int i=aIndex;i<size-1;i++){
			ht.put(new Integer(i),ht.get(new Integer(i+1)));
		}
		ht.remove(new Integer(size-1));
	}

	void deleteAllIndices(){
		// Clear hashtable
		int size=ht.size();
		for(int i=0;i<size;i++){
			ht.remove(new Integer(i));
		}
	}

	/**
	 * Finds the first entry that String.compareTo ranks after the new name, so equal names go
	 * after existing ones. For example, inserting "Gifts" into [Bills, Food, Travel] gives i=2,
	 * moves Travel to key 3, and puts Gifts at 2.
	 */
	void addIndex(Category c){
		int size=ht.size();
		NameId ni;

		int i=0;
		for(;i<size;i++){
			ni=(NameId)(ht.get(new Integer(i)));
			if(c.name.compareTo(ni.name)<0){
				break;
			}
		}

		if(i<size){
			// Insert using new index
			for(int j=size-1;j>=i;j--){
				ni=(NameId)(ht.get(new Integer(j)));
				ht.put(new Integer(j+1),ni);
			}
		}

		// Either add to end or insert
		NameId ni2=new NameId(c.name,c.id);
		ht.put(new Integer(i),ni2);
	}

	/**
	 * One object is reused, but each call serializes the current name and creates a new NameId, so
	 * every record keeps its own name.
	 */
	void setUpCategories(){
		Category c=new Category();

		c.name="Bills";
		saveNewCategory(c);

		c.name="Car Expenses";
		saveNewCategory(c);

		c.name="Entertainment";
		saveNewCategory(c);

		c.name="Food";
		saveNewCategory(c);

		c.name="Gifts";
		saveNewCategory(c);

		c.name="Holiday Expenses";
		saveNewCategory(c);

		c.name="Household";
		saveNewCategory(c);

		c.name="Insurance";
		saveNewCategory(c);

		c.name="Mortgage";
		saveNewCategory(c);

		c.name="Salary";
		saveNewCategory(c);

		c.name="Travel";
		saveNewCategory(c);

	}

	int getSize(){
		return rs.getSize();
	}
}
