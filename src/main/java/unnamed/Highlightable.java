/*
 * Lets whoever shows a list mark and unmark one of its rows.
 */
package unnamed;

/**
 * A list row that can be marked, e.g. as the item now playing.
 */
public interface Highlightable {
    void highlight();

    void clearHighlight();
}
