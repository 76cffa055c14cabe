package org.telbenor.jabplite4;

//
// Generic class to store a name and an integer id linking to a record in the accounts or investments table
//
public class NameId {

	/**
	 * The name is the sort key of the index.
	 */
	String name;
	int id; // id is the id of the item in the recordStore rather than the table index
	NameId(String name, int id) {
		this.name = name;
		this.id = id;
	}
}
