/*
 * Shell sort of arrays and Vectors, ordered by a Compare's less method; the Enumeration form
 * copies into a Vector first.
 */
package vti.util;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class performs a sort.
 */
public class Sort {

/**
 * Gaps run downward and end at 1. That last pass is a plain insertion sort, so the result is fully
 * sorted; gaps not below n do nothing because the loop starts at inc.
 */
static final int []incs
 = {1391376, 463792, 198768, 86961, 33936,
    13776, 4592, 1968, 861, 336,
    112, 48, 21, 7, 3, 1};




private Sort()
{
}



public static void
sort(Object []a, Compare cc)
{
	int n = a.length;

	for (int s = 0; s < incs.length; ++s) {
		int inc = incs[s];

		for (int i = inc; i < n ; ++i) {
			Object t = a[i];
			int j = i;

			while (true) {
				// Shifting stops once t is not less than the element one gap back, so only
				// strictly greater elements move.
				if (j < inc || !cc.less(t, a[j-inc]))
				break;

				a[j] = a[j-inc];
				j -= inc;
			}
			a[j] = t;
		}
	}
}




public static void sort(Vector a, Compare cc) {

	int n = a.size();

	for (int s = 0; s < incs.length; ++s) {
		int inc = incs[s];

		for (int i = inc; i < n; ++i) {
			Object t = a.elementAt(i);
			int j = i;

			while (true) {
				if (j < inc || !cc.less(t, a.elementAt(j-inc)))
				break;

				a.setElementAt(a.elementAt(j-inc), j);
				j -= inc;
			}
			a.setElementAt(t, j);
		}
	}
}


/**
Sort an enumeration.
It gets pumped into a Vector, then sorted in situ.
*/

public static Enumeration
sort(Enumeration e, Compare cc)
{
	Vector res = new Vector();

	while (e.hasMoreElements())
		res.addElement(e.nextElement());

	sort(res, cc);
	// Returns the elements of the new sorted Vector; the input enumeration is left exhausted.
	return res.elements();
}

} // end class Sort
