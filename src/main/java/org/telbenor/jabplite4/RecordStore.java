/*
 * Stores variable-length byte records in an app-private directory made of three random-access
 * files: Datafile holds the records, Header holds two counters, and Temporary receives copies
 * written by writeRecordToTemporary. Each record is a one-byte valid flag, a four-byte length and
 * the payload, and its id is the byte offset of its flag in Datafile. addRecord and deleteRecord
 * update the header counts and write them out at once, and deleteRecord only clears the flag.
 * Sequential reads start with setToStart and skip records whose flag is false, and switchFiles
 * replaces Datafile with Temporary.
 */
package org.telbenor.jabplite4;

import android.content.Context;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class RecordStore  
{
    /**
     * All three files are opened together in the constructor; if an open fails the constructor
     * returns before reading the header, so both counters keep their default of zero.
     */
    RandomAccessFile dataFile;
    RandomAccessFile headerFile;
    RandomAccessFile tempFile;
    String name;
    String directory;
    Context parent;
    /**
     * Count of records with a true flag as maintained by addRecord and deleteRecord; setRecord
     * does not change it.
     */
    int activeRecords;
	/**
	 * Bytes taken by cleared records, counting each one's five header bytes (one flag byte and a
	 * four-byte length) as well as its payload.
	 */
	int deletedSpace;
	
	public RecordStore(Context parent, String filename, boolean lazyWrites)
	{
		name = filename;
		this.parent = parent;
		// getDir returns a private directory named after the store, creating it if needed, so each
		// store name gets its own Datafile, Header and Temporary.
		File vfr = parent.getDir(filename, Context.MODE_PRIVATE);
		directory = vfr.toString();

		if (dataFile != null) closeRecordStore();
		
		String permissions = "rwd";
		// "rwd" writes content updates through to storage on each write; lazyWrites uses plain
		// "rw".
		if (lazyWrites) permissions = "rw";		
		
        try 
        {
			dataFile = new RandomAccessFile(directory+"/Datafile", permissions);
			headerFile = new RandomAccessFile(directory+"/Header", permissions);
			tempFile = new RandomAccessFile(directory+"/Temporary", permissions);
        } 
        catch (IOException e) 
		{
			System.out.println("Could not open files for "+name+"\nError: "+e.toString());
			return;
		}
        
        // Loads the counters; a newly created, empty Header hits EOF and both counters start at
        // zero.
        getHeader();
	}

	public void closeRecordStore()
	{
		// Only dataFile is checked; the three files are opened together in the constructor.
		if (dataFile == null) return;
		
		try
		{
			dataFile.close();
			headerFile.close();
			tempFile.close();
		}
		catch (IOException e)
		{
			System.out.println("Could not close files for "+name+"\nError: "+e.toString());
			return;
		}
	}

	public void deleteRecordStore()
	{
		File deleteFile = new File(directory+"/Datafile");
		File deleteHeaderFile = new File(directory+"/Header");
		File deleteTemporaryFile = new File(directory+"/Temporary");	
		
		deleteFile.delete();
		deleteHeaderFile.delete();
		deleteTemporaryFile.delete();	
	}

	public void getHeader()
	{
		try
		{
			headerFile.seek(0);
			// Header layout is two big-endian ints at offset 0, activeRecords then deletedSpace,
			// matching putHeader.
			activeRecords = headerFile.readInt();
			deletedSpace = headerFile.readInt();
		}
		catch (EOFException e)
		{
			activeRecords = 0;
			deletedSpace = 0;
			return;
		}
		catch (IOException e)
		{
			System.out.println("Could not get header for "+name+"\nError: "+e.toString());
			activeRecords = 0;
			deletedSpace = 0;
			return;
		}
		
		return;
	}

	public void putHeader()
	{
		try 
		{
			headerFile.seek(0);
			headerFile.writeInt(activeRecords);
			headerFile.writeInt(deletedSpace);
		} 
		catch (IOException e) 
		{
			System.out.println("Could not put header for "+name+"\nError: "+e.toString());
		}
	}

	public int getNextRecordID()
	{
		// get the next record id
		try
		{
			// The file length is where addRecord will place the next record's flag, so it equals
			// the id that record will get; positions are cast to int, so offsets must stay below
			// 2^31.
			return (int)dataFile.length();
		}
		catch (IOException e)
		{
			System.out.println("Could not get next record ID for "+name+"\nError: "+e.toString());
			return -1;
		}
	}

	public void setToStart()
	{
		// go to start of enumeration
		try
		{
			dataFile.seek(0);
		}
		catch (IOException e)
		{
			System.out.println("Could not seek to 0for"+name+"\nError: "+e.toString());
		}
		return;
	}

	public void seek(int n)
	{
		// go to the given file position
		try
		{
			dataFile.seek(n);
		}
		catch (IOException e)
		{
			System.out.println("Could not seek to "+n+"for"+name+"\nError: "+e.toString());
		}
		return;
	}

	public int getCurrentFilePosition()
	{
		// get current file pointer
		try
		{
			return (int)dataFile.getFilePointer();
		}
		catch (IOException e)
		{
			System.out.println("Could not get file position for"+name+"\nError: "+e.toString());
		}
		return -1;
	}
	
	public byte [] readRecord()
	{
		// get the next valid record
		try 
		{
			while (true)
			{
				// Reads flag, length and payload for each record from the current position and
				// returns the first payload whose flag is true, discarding cleared ones; end of
				// file returns null, which ends an enumeration begun with setToStart.
				boolean isValid = dataFile.readBoolean();
				byte [] record = new byte[dataFile.readInt()];
				dataFile.read(record);
				if (isValid) return record;
			}
		}
		catch (EOFException eof)
		{
			return null;
		}
		catch (IOException e) 
		{
			System.out.println("Could not read record for"+name+"\nError: "+e.toString());
		}
		return null;
	}
	
	public int writeRecordToTemporary(byte [] record)
	{
		// append a copy of the record to the temporary file
		int offset = -1;
		try 
		{
			// The returned offset is the record's position in Temporary, which becomes its id once
			// switchFiles makes Temporary the Datafile.
			offset = (int)tempFile.length();
			tempFile.seek(tempFile.length());
			tempFile.writeBoolean(true);					
			tempFile.writeInt(record.length);
			tempFile.write(record);
		} 
		catch (IOException e)
		{
			System.out.println("Could not write temp record for"+name+"\nError: "+e.toString());
			return -1;
		}
		return offset;
	}

	/**
	 * Replaces Datafile with Temporary; both handles are closed first and dataFile still refers to the
	 * closed file afterwards.
	 */
	public void switchFiles()
	{
		// overwrite the current reference file with this new file
		try
		{
			dataFile.close();
			tempFile.close();
		}
		catch (IOException e) 
		{
		}
		
		File deleteFile = new File(directory+"/Datafile");
		File switchTempFile = new File(directory+"/Temporary");		
		// The old Datafile is deleted first so renameTo can take its name; the header is not
		// rewritten here, so its counts stay as they were.
		deleteFile.delete();
		switchTempFile.renameTo(deleteFile);  
	}

	public byte [] getRecord(int id)
	{
		// get the record at the given position
		try
		{
			if (id < 0)
			{
				System.out.println("Could not get record "+id+" for"+name);
				return null;
			}
			
			// id must be a flag offset returned by addRecord, or by writeRecordToTemporary after
			// switchFiles; a cleared record returns null.
			dataFile.seek(id);
			boolean isValid = dataFile.readBoolean();
			if (!isValid)
			{
				System.out.println("Unexpected boolean false for"+name);
				return null;
			}
			byte [] v = new byte [dataFile.readInt()];
			dataFile.read(v);
			return v;
		}
		catch (IOException e)
		{
			System.out.println("Could not get record "+id+" for"+name+"\nError: "+e.toString());
		}
		return null;
	}

	public int addRecord(byte [] data, int start, int end)
	{
		// append a new record
		try
		{
			// Example: in an empty Datafile a 10-byte record goes at id 0 and fills bytes 0 to 14
			// (1 flag + 4 length + 10 data), so the next addRecord returns id 15.
			int nextId = (int)dataFile.length();
			dataFile.seek(dataFile.length());
			dataFile.writeBoolean(true);
			dataFile.writeInt(end-start);
			dataFile.write(data, start, end-start);
			++activeRecords;
			putHeader();
			return nextId;
		}
		catch (IOException e)
		{
			System.out.println("Could not add record for"+name+"\nError: "+e.toString());
		}
		return -1;
	}

	public void setRecord(int id, byte [] data, int start, int end)
	{
		// overwrite the record with given id
		try 
		{
			if (id < 0)
			{
				System.out.println("Method rs.setRecord(), negative id = "+id);
				return;  
			}
			
			// Overwrites in place without reading the old length, so following offsets stay
			// aligned only when end-start equals the stored record's length.
			dataFile.seek(id);
			dataFile.writeBoolean(true);
			dataFile.writeInt(end-start);
			dataFile.write(data, start, end-start);
			return;
		}
		catch (IOException e)
		{
			System.out.println("Could not set record for"+name+"\nError: "+e.toString());
		}
	}
	
	public void deleteRecord(int id)
	{
		// delete the transction at the selected record and update the header
		try
		{
			if (id < 0)
			{
				System.out.println("Could not delete record "+id+" for"+name);
				return;
			}
			
			dataFile.seek(id);
			// The flag is cleared first because writeBoolean moves the pointer onto the length
			// field, which is read next; clearing a 10-byte record adds 15 to deletedSpace.
			dataFile.writeBoolean(false);
			int len = dataFile.readInt();
			dataFile.skipBytes(len);
			deletedSpace += (len + 5);
			--activeRecords;
			putHeader();
			return;
		}
		catch (IOException e)
		{
			System.out.println("Could not delete record for"+name+"\nError: "+e.toString());
		}
	}

	public int getNumRecords()
	{
		return activeRecords;
	}
	
	public void deleteRecordStore(String folderName)
	{
		File vfr = parent.getDir(folderName, Context.MODE_PRIVATE);
		String item = vfr.toString();

		File folder = new File(item);  
		File[] filesToDelete = folder.listFiles(); 
		int length = filesToDelete.length;
		// An empty directory returns at once; otherwise every file in the named folder is deleted,
		// not just the three store files.
		if (length == 0) return;

		for (int i = 0; i < length; i++) 
        {
            filesToDelete[i].delete();
        }
	}
	
	public static void deleteRecordStore(JabpLite myParent, String folderName)
	{
		File vfr = myParent.getDir(folderName, Context.MODE_PRIVATE);
		String item = vfr.toString();

		File folder = new File(item);  
		File[] filesToDelete = folder.listFiles(); 
		int length = filesToDelete.length;
		if (length == 0) return;

		for (int i = 0; i < length; i++) 
        {
            filesToDelete[i].delete();
        }
	}
	
	public int getSize()
	{
		// Sums the byte lengths of every file in this store's directory, so Header and Temporary
		// are counted along with Datafile.
		File folder = new File(directory);  
		File[] files = folder.listFiles(); 
		int length = files.length;
		if (length == 0) return 0;

		int size = 0;
		for (int i = 0; i < length; i++) 
        {
            size += (int)(files[i].length());
        }
		return size;
	}
}
