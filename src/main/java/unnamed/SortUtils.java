package unnamed;

/**
 * Sort order terms.
 */
public class SortUtils {
	/**
	 * "X DESC" gives "X"; "X" and "X ASC" give "X DESC".
	 */
	public static String reverseSortOrder(String order) {
		if (order.endsWith(" DESC"))
			return order.substring(0, order.length() - " DESC".length());
		if (order.endsWith(" ASC"))
			order = order.substring(0, order.length() - " ASC".length());
		return order + " DESC";
	}
}
