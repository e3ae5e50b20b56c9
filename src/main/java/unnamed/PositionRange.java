package unnamed;

/**
 * A range of list positions, both ends included.
 */
public class PositionRange {
	public final int start;
	public final int end;

	public PositionRange(int start, int end) {
		this.start = start;
		this.end = end;
	}
}
