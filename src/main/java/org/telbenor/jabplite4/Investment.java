package org.telbenor.jabplite4;

public class Investment {

	JabpLite parent;

	/**
	 * Fields in the order InvestmentStore writes them; id is the record id and is not stored.
	 * holding is scaled by 10^holdingDecimalPlaces, price by 10^priceDecimalPlaces.
	 */
	String name = "";
	String description = "";
	String currency;
	int holding = 0;
	int price = 0;
	long priceLongDate = 0;
	int id = 0;

	/**
	 * The currency starts as the home currency, since a record is written with writeUTF, which
	 * cannot take null.
	 */
	public Investment(JabpLite parent) {
		this.parent = parent;
		currency = parent.homeCurrency;
	}

	/**
	 * Copies every field from inv into this object and returns this.
	 */
	Investment clone(Investment inv) {
		name = inv.name;
		description = inv.description;
		currency = inv.currency;
		holding = inv.holding;
		price = inv.price;
		priceLongDate = inv.priceLongDate;
		// id is copied too, so the copy refers to the same record.
		id = inv.id;
		return this;
	}

	/**
	 * Value in hundredths of the investment's own currency: holding * price with the decimal
	 * places read now, since InvestmentSettingsForm changes them before recalculating.
	 */
	int calcValue2(Investment inv) {
		// The long product avoids int overflow before the division. Example: with 2 holding and 3
		// price decimal places, holding 150 (1.50) times price 2000 (2.000) is 300000, and
		// dividing by 10^3 gives 300, that is 3.00.
		return (int)((long)inv.holding * inv.price / Utilities.pow(10, parent.holdingDecimalPlaces + parent.priceDecimalPlaces - 2));
	}

	/**
	 * Value in hundredths of the home currency, converted with the rate of the investment's
	 * currency; a currency not in the store keeps the default rate of 100000, which is home.
	 */
	int calcValue(Investment inv) {
		CurrencyStore ccys;
		if (inv.currency.equals(parent.homeCurrency)) return calcValue2(inv);
		// parent.ccyv's open store is borrowed if there is one. A store opened here is closed
		// again below.
		if (parent.ccyv == null) ccys = new CurrencyStore(parent, true);
		else ccys = parent.ccyv.ccys;
		Currency ccy = new Currency();
		ccy.code = inv.currency;
		int ix = ccys.lookUpIndex(ccy);
		if (ix >= 0) ccy = ccys.getCurrencyFromIndex(ix);
		if (parent.ccyv == null) ccys.closeCurrencyStore();
		return Utilities.foreignToHome(calcValue2(inv), ccy.rate);
	}
}
