/*
 * Immutable pair of inclusive start and end list positions.
 */
package unnamed;

/**
 * A range of list positions, both ends included.
 */
public class RowHolder {
	public final int start;
	public final int end;

	public RowHolder(int start, int end) {
		this.start = start;
		this.end = end;
	}
}
