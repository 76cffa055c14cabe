package org.telbenor.jabplite4;

/**
 * A category with opening and running balances in integer units.
 */
public class Category {
	String name;
	String description;
	int open; // opening balance
	int current;
	int id;
	
	public Category() {
		name = "";
		description = "";
		open = 0;
		current = 0;
		id = 0;
	}
	
	/// copies all fields from the given category
	
	Category clone(Category category) {
		name = category.name;
		description = category.description;
		open = category.open;
		current = category.current;
		id = category.id;
		return this;
	}

	/// takes off the removed transaction's amount and adds the new one's
	Category updateBalance(Transaction deletedTransaction, Transaction insertedTransaction) {
		// Either argument may be null, so the same call handles add, delete and edit.
		if(deletedTransaction != null) current -= deletedTransaction.amount;
		if(insertedTransaction != null) current += insertedTransaction.amount;
		return this;
	}

	Category updateBalance(Split deletedSplit, Split insertedSplit) {
		if(deletedSplit != null) current -= deletedSplit.amount;
		if(insertedSplit != null) current += insertedSplit.amount;
		return this;
	}


}
