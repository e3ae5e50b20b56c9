/*
 * Helpers for ContentResolver queries: flipping a sort term's direction and collecting one long
 * column from a query.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Sort order terms.
 */
public class SortUtils {
	/**
	 * "X DESC" gives "X"; "X" and "X ASC" give "X DESC".
	 */
	public static String reverseSortOrder(String order) {
		// Only the trailing term changes, and suffixes match in upper case only: "a, b DESC" gives
		// "a, b".
		if (order.endsWith(" DESC"))
			return order.substring(0, order.length() - " DESC".length());
		if (order.endsWith(" ASC"))
			order = order.substring(0, order.length() - " ASC".length());
		return order + " DESC";
	}

	/**
	 * The values of a long column (ids) in the rows of a query, in its order; null when the
	 * provider gives no cursor.
	 */
	public static ArrayList<Long> query(Context context, Uri uri, String column, String selection, String[] selectionArgs, String sortOrder) {
		// An empty result gives an empty list, not null; each value is read as a long from the
		// only projected column.
		Cursor c = context.getContentResolver().query(uri, new String[] { column }, selection, selectionArgs, sortOrder);
		if (c == null)
			return null;
		ArrayList<Long> values = new ArrayList<>();
		while (c.moveToNext())
			values.add(c.getLong(0));
		c.close();
		return values;
	}
}
