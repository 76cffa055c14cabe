package org.telbenor.jabplite4;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * The calculator that the amount fields start for a result. The user keys a calculation such as
 * 12.5*4-0.25, where * and / go before + and -. OK returns its value as the data Uri, always with
 * a dot as decimal point ("49.75"), as JabpLite.onActivityResult reads it; Cancel or Back returns
 * nothing. The extra isEuropeanNumberFormat makes the decimal key and the display use a comma.
 */
public class CalculatorUtility extends AppCompatActivity {

	/**
	 * Only membership in this string is tested; the order of the characters does not matter.
	 */
	static final String OPERATORS = "+-*/";

	// The calculation as keyed and shown, with the display's decimal separator
	String expression = "";
	char separator = '.';
	// After = or an error the next digit starts a new calculation, while an operator goes on
	// from the result.
	boolean showingResult = false;
	TextView display;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calculatorutilitylayout);
		if (getIntent().getBooleanExtra("isEuropeanNumberFormat", false)) separator = ',';
		((Button)findViewById(R.id.calculatorKeyDecimal)).setText("" + separator);
		display = (TextView)findViewById(R.id.calculatorDisplay);

		findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String result = calculate();
				if (result == null) return;
				setResult(RESULT_OK, new Intent().setData(Uri.parse(result)));
				finish();
			}
		});
	}

	// Called by every key of the layout, which tells them apart by their captions.
	public void onKey(View v) {
		// The decimal key's caption is set to separator in onCreate, so its first character
		// matches separator below.
		char key = ((Button)v).getText().charAt(0);
		if (key == '=') {
			calculate();
			return;
		}
		if (key == 'C') {
			expression = "";
		} else if (OPERATORS.indexOf(key) >= 0) {
			// An operator replaces one just keyed; only - can start a calculation.
			if (!expression.isEmpty() && OPERATORS.indexOf(expression.charAt(expression.length() - 1)) >= 0)
				expression = expression.substring(0, expression.length() - 1);
			// After = or an error the expression holds the result, so an operator continues the
			// calculation from it.
			if (!expression.isEmpty() || key == '-') expression += key;
		} else {
			if (showingResult) expression = "";
			if (key == separator) {
				// start ends as the index just after the last operator, which is where the number
				// being keyed begins.
				int start = 0;
				for (int i = 0; i < OPERATORS.length(); i++)
					start = Math.max(start, expression.lastIndexOf(OPERATORS.charAt(i)) + 1);
				// A number has one separator at most, and a leading one gets a 0 before it.
				if (expression.indexOf(separator, start) >= 0) return;
				// A leading separator becomes "0." (or "0," with a comma separator).
				if (start == expression.length()) expression += '0';
			}
			expression += key;
		}
		showingResult = false;
		display.setText(expression.isEmpty() ? "0" : expression);
	}

	/**
	 * Works out the expression, shows the result and returns it with a dot as decimal point,
	 * rounded to 8 decimals. A trailing operator is ignored. A division by zero shows Error and
	 * returns null.
	 */
	String calculate() {
		String s = expression.replace(separator, '.');
		if (!s.isEmpty() && OPERATORS.indexOf(s.charAt(s.length() - 1)) >= 0) s = s.substring(0, s.length() - 1);
		// product holds the current run of * and / terms, and sum holds the finished + and -
		// terms. For 12.5*4-0.25: at * product=12.5; at - product=50 and sum=50; at the end
		// sum=50-0.25=49.75.
		double sum = 0, product = 0;
		char addOperator = '+', multiplyOperator = ' ';
		int start = 0;
		for (int i = 0; i <= s.length(); i++) {
			// A '+' past the end acts as a sentinel that adds the last term to the sum.
			char c = (i < s.length()) ? s.charAt(i) : '+';
			if (OPERATORS.indexOf(c) < 0) continue;
			// An empty number counts as 0, so a leading "-5" works out as 0-5.
			double number = (i == start) ? 0 : Double.parseDouble(s.substring(start, i));
			product = (multiplyOperator == '*') ? product * number : (multiplyOperator == '/') ? product / number : number;
			if (c == '*' || c == '/') {
				multiplyOperator = c;
			} else {
				sum += (addOperator == '-') ? -product : product;
				addOperator = c;
				multiplyOperator = ' ';
			}
			start = i + 1;
		}
		showingResult = true;
		// Dividing by zero gives Infinity, or NaN for 0/0, in double arithmetic.
		if (Double.isNaN(sum) || Double.isInfinite(sum)) {
			expression = "";
			display.setText("Error");
			return null;
		}
		// new BigDecimal(sum) is the exact binary value. Rounding to 8 decimals drops binary
		// noise, so 0.1+0.2 gives "0.3". toPlainString keeps 100 from showing as "1E+2".
		String result = new BigDecimal(sum).setScale(8, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
		expression = result.replace('.', separator);
		display.setText(expression);
		return result;
	}
}
