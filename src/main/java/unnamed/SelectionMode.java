/*
 * The three selection modes: none, exactly one, or all.
 */
package unnamed;

public enum SelectionMode {
	NONE, ONE, ALL
}
