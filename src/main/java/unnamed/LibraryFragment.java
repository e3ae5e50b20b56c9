package unnamed;

/**
 * Marks song lists shown without artwork.
 */
public interface LibraryFragment {
}
