/*
 * Holds an account's text fields and four integer balances; updateBalance shifts those balances by
 * one added and one removed transaction, and clone copies every field from another account into
 * this one.
 */
package org.telbenor.jabplite4;

public class Account {
    
    String      name = "";
    String      description = "";
    String      currency = "";
    String      type = "";
    int         open = 0;
    int         current = 0;
    int         today = 0;
    int         reconciled = 0;
    int         id = 0;
    
    /**
     * Either transaction may be null; xplus adds to current, to today only when its day number is
     * at or before todayDays, and to reconciled only when marked reconciled, while xminus
     * subtracts under the same tests, and this is returned for chaining.
     */
    Account updateBalance(Transaction xplus, Transaction xminus, long todayDays)
    {
        if(xplus != null) {
            this.current += xplus.amount;
            if(Utilities.longToDays(xplus.longDate) <= todayDays)
                this.today += xplus.amount;
            if(xplus.reconciled)
                this.reconciled += xplus.amount;
        }
        if(xminus != null) {
            this.current -= xminus.amount;
            if(Utilities.longToDays(xminus.longDate) <= todayDays)
                this.today -= xminus.amount;
            if(xminus.reconciled)
                this.reconciled -= xminus.amount;
        }
        return this;
    }
    
    /**
     * Overwrites this object rather than creating a new one, then returns this.
     */
    Account clone(Account work)
    {
        this.name = work.name;
        this.description = work.description;
        this.currency = work.currency;
        this.type = work.type;
        this.open = work.open;
        this.current = work.current;
        this.today = work.today;
        this.reconciled = work.reconciled;
        this.id = work.id;
        
        return this;
    }
    
}
