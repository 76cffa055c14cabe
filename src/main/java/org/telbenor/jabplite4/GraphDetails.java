/*
 * Shows, as text, the categories that parent.gf gathered for the category graph. The text is a
 * header of Expenses or Income, the date range, each category with its bar letter, absolute amount
 * and rounded share of gf.total, and the total at the end. showGraphDetails reads gf.v,
 * gf.numberOfItems and gf.total, so GraphForm.getTopCategories must have filled them first. Done
 * hides this view and shows parent.gv again, and rotation hides or restores the action bar.
 */
package org.telbenor.jabplite4;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;

/**
 * Lists every category behind the category graph prepared in parent.gf, with the letters of the
 * graph's bars, and goes back to the graph on Done.
 */
public class GraphDetails extends LinearLayout {

	JabpLite parent;
	Button doneButton;

	public GraphDetails(Context context) {
		super(context);
		parent = (JabpLite) context;
		inflate(context, R.layout.graphdetailslayout, this);
		// A view built while the device is in landscape hides the action bar at once, as a later
		// rotation would.
		if (this.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)
			setLandscapeMode();
		doneButton = (Button) findViewById(R.id.doneButton);
		doneButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				setVisibility(View.GONE);
				parent.setContentView(parent.gv);
			}
		});
	}

	/**
	 * Text is added to showText with append. gf.total is above zero after getTopCategories
	 * succeeds, because it keeps only positive amounts, so the percentage never divides by zero in
	 * that case.
	 */
	void showGraphDetails() {
		GraphForm gf = parent.gf;
		TextView headerView = (TextView)findViewById(R.id.showHeaderText);
		TextView showView = (TextView)findViewById(R.id.showText);
		headerView.setText(gf.isExpenses ? "Expenses" : "Income");
		// Same date formats as GraphView's balance dialogs.
		SimpleDateFormat sdf = new SimpleDateFormat(parent.dateFormat == 1 || parent.dateFormat == 3 ? "MM/dd/yy" : "dd/MM/yy");
		showView.append(sdf.format(gf.fromDate) + " to " + sdf.format(gf.toDate) + "\n");
		// The first ten carry the letters of the graph's bars; the percentage is rounded as there.
		String letters = "ABCDEFGHIJ";
		for (int i = 0; i < gf.numberOfItems; i++) {
			Category c = (Category) gf.v.elementAt(i);
			// Items after the tenth get two spaces in place of a letter so the names still line
			// up: i = 2 gives "C." and i = 10 gives "  ".
			String letter = i < letters.length() ? letters.substring(i, i + 1) + "." : "  ";
			// Worked percentage: a current of 250 out of a total of 1000 gives (int)(25.0 + 0.5) =
			// 25, and 255 gives (int)(25.5 + 0.5) = 26.
			showView.append("\n" + letter + " " + c.name + "\n   "
					+ Utilities.numberToString(Math.abs(c.current), false, parent.isEuropeanNumberFormat, parent.isGroupingUsed)
					+ "  " + (int) (100.0 * c.current / gf.total + 0.5) + "%");
		}
		showView.append("\n\nTotal: " + Utilities.numberToString(gf.total, false, parent.isEuropeanNumberFormat, parent.isGroupingUsed));
	}

	public void setLandscapeMode() {
		// In desktop mode the action bar stays visible in landscape as well.
		if (parent.useDesktopMode) return;
		parent.getSupportActionBar().hide();
	}

	public void setPortraitMode() {
		parent.setActionBar();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE) {
			setLandscapeMode();
		} else if (newConfig.orientation==Configuration.ORIENTATION_PORTRAIT) {
			setPortraitMode();
		}
	}
}
