/*
 * Holds one regular entry's description, amount, reference, category, transfer account and
 * optional splits, and fills it from another Regular or from a Transaction. clone overwrites this
 * object with r's fields and returns this. createFromTransaction leaves this object untouched and
 * returns a new Regular.
 */
package org.telbenor.jabplite4;

public class Regular
{
    String description;
    int amount;
    String reference;
    String category;
    int id;
    boolean transferFlag;
    String transferAccount;
    boolean splitFlag;
    SplitStore ss;    
    
    public Regular()
    {
        description = "";
        amount = 0;
        reference = "";
        category = "";
        id = 0;
        transferFlag = false;
        transferAccount = "";
        splitFlag = false;
        ss = null;
    }
    
    Regular clone(Regular r)
    {
    	description = r.description;
    	amount = r.amount;
    	reference = r.reference;
    	category = r.category;
    	id = r.id;
    	transferFlag = r.transferFlag;
    	transferAccount = r.transferAccount;
    	
    	splitFlag = r.splitFlag;
    	// When r is a split, a new SplitStore receives each split of r.ss in order; otherwise ss
    	// is set to null.
    	if (r.splitFlag)
    	{
    		ss = new SplitStore();
    		Split split = new Split();
    		for (int i=0; i<r.ss.size(); i++)
    		{
    			split = r.ss.getSplit(i);
    			ss.addSplit(split);
    		}
    	}
    	else ss = null;
    	
    	return this;
	}

	Regular createFromTransaction(Transaction trans)
	{
		Regular r = new Regular();
		r.description = trans.description;
		r.amount = trans.amount;
		r.reference = trans.reference;
		r.transferFlag = trans.transferFlag;
		
		// Transfer takes precedence: a transfer keeps splitFlag false and category empty, category
		// is copied only for a plain transaction, and id stays 0.
		if (trans.transferFlag)
		{
			r.transferAccount = trans.transferAccount;
		}
		else
		{
			r.splitFlag = trans.splitFlag;
			if (trans.splitFlag)
			{
				r.ss = new SplitStore();
				for (int i=0; i<trans.ss.size(); i++)
				{
					Split s = new Split();
					s = trans.ss.getSplit(i);
					r.ss.addSplit(s);
				}

			}
			else
			{
				r.category = trans.category;
			}
		}
		
		
		return r;
	}
}
