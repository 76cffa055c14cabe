/*
 * Sorts ranges of Vectors in place with recursive quicksort. Each method partitions the inclusive
 * range low..high around the middle element's key and then recurses on both sides. Callers
 * normally pass 0 and size()-1, and a null or fewer-than-two-element vector returns at once. The
 * methods differ only in element type and key: category name or current, date, upper-cased string,
 * NameId name or LongId lo. calcDate turns a Date into a number whose order follows calendar
 * order.
 */
package org.telbenor.jabplite4;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class Sort {
	Sort () {
		
	}

	static void sortCategoryByName (Vector<Category> categories, int low, int high, boolean ascending) {
		if ((categories == null) || ( categories.size()<2 ) )   {
		   return;
		}
  
		// The pivot is the key at the middle index; for example, low 0 and high 4 pick index 2.
		// Copying the key out keeps it fixed while elements move.
		String middle = categories.elementAt((low + high) / 2).name;

		int i =  low;
		int j = high;
		do {
			// With ascending true, i passes names greater than the pivot and j passes smaller
			// ones, so greater names collect at the low end; false does the reverse. Both scans
			// stop on an element equal to the pivot, and the i < high and j > low tests keep them
			// inside the range.
			if (ascending) {
				while ((i < high) && (middle.compareTo(categories.elementAt(i).name) < 0))  i++;
				while ((j > low) && (middle.compareTo(categories.elementAt(j).name) > 0)) j--;
			} else {
				while ((i < high) && (middle.compareTo(categories.elementAt(i).name) > 0))  i++; // pick element to switch to end of the 'high' list
				while ((j > low) && (middle.compareTo(categories.elementAt(j).name) < 0)) j--; // pick to switch to 'low' list
			}

			// Swapping the pair that stopped both scans puts each element on its proper side.
			if (i < j) {
				Category category = categories.elementAt(i);
				categories.setElementAt(categories.elementAt(j), i );
				categories.setElementAt(category, j);
			} 

			// Stepping past the swapped pair, or past i == j when both scans stopped on the same
			// element, lets the loop end once the indexes cross.
			if (i <= j) {
				i++;
				j--;
			}

		} while (i <= j);
  
		// After the loop j < i, and any elements between them equal the pivot and are already
		// placed, so only low..j and i..high need further sorting.
		if (low < j) sortCategoryByName(categories, low, j, ascending);
		if (i  < high) sortCategoryByName(categories, i,  high, ascending);
	}

	static void sortCategoryBySize (Vector<Category> categories, int low, int high, boolean ascending) {
		if ((categories == null) || ( categories.size()<2 ) )   {
		   return;
		}
  
		Category middle = categories.elementAt((low + high) / 2);

		int i =  low;
		int j = high;
		do {
			// As in sortCategoryByName, ascending true gathers larger current values at the low
			// end.
			if (ascending) {
				while ((i < high) && (middle.current < categories.elementAt(i).current))  i++;
				while ((j > low) && (middle.current > categories.elementAt(j).current)) j--;
			} else {
				while ((i < high) && (middle.current > categories.elementAt(i).current))  i++; // pick element to switch to end of the 'high' list
				while ((j > low) && (middle.current < categories.elementAt(j).current)) j--; // pick to switch to 'low' list
			}
			if (i < j) {
				Category category = categories.elementAt(i);
				categories.setElementAt(categories.elementAt(j), i );
				categories.setElementAt(category, j);
			} 

			if (i <= j) {
				i++;
				j--;
			}

		} while (i <= j);
  
		if (low < j) sortCategoryBySize(categories, low, j, ascending);
		if (i  < high) sortCategoryBySize(categories, i,  high, ascending);
	}

	/**
	 * dates and amounts are parallel, and every swap moves both. So amounts must have at least
	 * high + 1 entries, and each amount stays with its date.
	 */
	static void sortDateAmount (Vector<Date> dates, Vector<Integer> amounts, int low, int high, boolean ascending) {
		if ((dates == null) || ( dates.size()<2 ) )   {
		   return;
		}
  
		Date middle = dates.elementAt((low + high) / 2);

		int i =  low;
		int j = high;
		do {
			// Here ascending true moves earlier dates to the low end, using after and before.
			if (ascending) {
				while ((i < high) && (middle.after(dates.elementAt(i))))  i++;
				while ((j > low) && (middle.before(dates.elementAt(j)))) j--;
			} else {
				while ((i < high) && (middle.before(dates.elementAt(i))))  i++; // pick element to switch to end of the 'high' list
				while ((j > low) && (middle.after(dates.elementAt(j)))) j--; // pick to switch to 'low' list
			}
			if (i < j) {
			    Date dl = dates.elementAt(i);
			    Date dh = dates.elementAt(j);
			    // Entries with equal dates are not exchanged, so their amounts stay where they
			    // are.
			    if ((dl.after(dh)) || (dl.before(dh))) { // don't switch identical dates!
					dates.setElementAt(dh, i);
					dates.setElementAt(dl, j);

					Integer aux = amounts.elementAt(i);
					amounts.setElementAt(amounts.elementAt(j), i );
					amounts.setElementAt(aux, j);
			    }
			} 

			if (i <= j) {
				i++;
				j--;
			}

		} while (i <= j);
  
		if (low < j) sortDateAmount(dates, amounts, low, j, ascending);
		if (i  < high) sortDateAmount(dates, amounts, i,  high, ascending);
	}

	static void sortStringIgnoreCase (Vector<String> toBeSorted, int low, int high) {
		if ((toBeSorted == null) || (toBeSorted.size()<2)) return;
  
		// Keys are upper-cased copies used only for comparing. The original strings are what get
		// swapped, so case is kept in the ascending output.
		String middle = toBeSorted.elementAt((low + high) / 2).toUpperCase();

		int i =  low;
		int j = high;
		do {
			while ((i < high) && (middle.compareTo(toBeSorted.elementAt(i).toUpperCase()) > 0))  i++;
			while ((j > low) && (middle.compareTo(toBeSorted.elementAt(j).toUpperCase()) < 0)) j--;
 
			if (i < j) {
				String string = toBeSorted.elementAt(i);
				toBeSorted.setElementAt(toBeSorted.elementAt(j), i );
				toBeSorted.setElementAt(string, j);
			} 

			if (i <= j) {
				i++;
				j--;
			}

		} while (i <= j);
  
		if (low < j) sortStringIgnoreCase(toBeSorted, low, j);
		if (i  < high) sortStringIgnoreCase(toBeSorted, i,  high);
	}

	static void sortNameId (Vector<NameId> toBeSorted, int low, int high) {
		if ((toBeSorted == null) || (toBeSorted.size()<2)) return;
  
		// Names are compared with case-sensitive String.compareTo, so for example "Z" sorts before
		// "a".
		NameId middle = toBeSorted.elementAt((low + high) / 2);

		int i =  low;
		int j = high;
		do {
			while ((i < high) && (middle.name.compareTo(toBeSorted.elementAt(i).name) > 0))  i++;
			while ((j > low) && (middle.name.compareTo(toBeSorted.elementAt(j).name) < 0)) j--;
 
			if (i < j) {
				NameId nameId = toBeSorted.elementAt(i);
				toBeSorted.setElementAt(toBeSorted.elementAt(j), i );
				toBeSorted.setElementAt(nameId, j);
			} 

			if (i <= j) {
				i++;
				j--;
			}

		} while (i <= j);
  
		if (low < j) sortNameId(toBeSorted, low, j);
		if (i  < high) sortNameId(toBeSorted, i,  high);
	}

	static void sortLongId (Vector<LongId> toBeSorted, int low, int high, boolean ascending) {
		if ((toBeSorted == null) || (toBeSorted.size()<2)) return;
  
		LongId middle = toBeSorted.elementAt((low + high) / 2);

		int i =  low;
		int j = high;
		do {
			// Same layout as the category sorts: ascending true gathers larger lo values at the
			// low end.
			if (ascending) {
				while ((i < high) && (middle.lo < toBeSorted.elementAt(i).lo))  i++;
				while ((j > low) && (middle.lo > toBeSorted.elementAt(j).lo)) j--;
			} else {
				while ((i < high) && (middle.lo > toBeSorted.elementAt(i).lo))  i++;
				while ((j > low) && (middle.lo < toBeSorted.elementAt(j).lo)) j--;
			}

			if (i < j) {
				LongId longId = toBeSorted.elementAt(i);
				toBeSorted.setElementAt(toBeSorted.elementAt(j), i );
				toBeSorted.setElementAt(longId, j);
			} 

			if (i <= j) {
				i++;
				j--;
			}

		} while (i <= j);
  
		if (low < j) sortLongId(toBeSorted, low, j, ascending);
		if (i  < high) sortLongId(toBeSorted, i,  high, ascending);
	}

	static void sortCategory (Vector<Category> toBeSorted, int low, int high, boolean ascending) {
		if ((toBeSorted == null) || (toBeSorted.size()<2)) return;
  
		Category middle = toBeSorted.elementAt((low + high) / 2);

		int i =  low;
		int j = high;
		do {
			if (ascending) {
				while ((i < high) && (middle.current < toBeSorted.elementAt(i).current))  i++;
				while ((j > low) && (middle.current > toBeSorted.elementAt(j).current)) j--;
			} else {
				while ((i < high) && (middle.current > toBeSorted.elementAt(i).current))  i++;
				while ((j > low) && (middle.current < toBeSorted.elementAt(j).current)) j--;
			}

			if (i < j) {
				Category category = toBeSorted.elementAt(i);
				toBeSorted.setElementAt(toBeSorted.elementAt(j), i );
				toBeSorted.setElementAt(category, j);
			} 

			if (i <= j) {
				i++;
				j--;
			}

		} while (i <= j);
  
		if (low < j) sortCategory(toBeSorted, low, j, ascending);
		if (i  < high) sortCategory(toBeSorted, i,  high, ascending);
	}

    static long calcDate (Date date) {
    	long d = 0;

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

   		// Packs the date into one number. 385 per year and 32 per month exceed any real span
   		// (11*32+31 = 383), so later dates give larger values. For 15 March 2000 (MONTH is
   		// 0-based, so 2): 30*385 + 2*32 + 15 = 11629. Fields come from the default time zone, and
   		// the sum is int arithmetic widened to long.
   		d = (calendar.get(Calendar.YEAR)-1970)*385 + calendar.get(Calendar.MONTH)*32 + calendar.get(Calendar.DAY_OF_MONTH);
    	return d;
    }

}
