/*
 * Holds a currency's code, description, rates and id, with a field-by-field copy.
 */
package org.telbenor.jabplite4;

public class Currency{
	
	String code="";
	String description="";
	
	int rate=100000;
	int oldRate=100000;
	int id=0;
	
	Currency clone(Currency c){
		code=c.code;
		description=c.description;
		rate=c.rate;
		oldRate=c.oldRate;
		id=c.id;
		return this;
	}
}
