/*
 * Wraps a value that may be null and runs a MaybeAction on it only when it is there.
 */
package unnamed;

/**
 * A value that may be absent.
 */
public class Maybe<T> {
    private final T value;

    private Maybe(T value) {
        this.value = value;
    }

    public static <T> Maybe<T> empty() {
        return new Maybe<>(null);
    }

    public static <T> Maybe<T> of(T value) {
        // of(null) behaves exactly like empty(): ifPresent then does nothing.
        return new Maybe<>(value);
    }

    public void ifPresent(MaybeAction<T> action) {
        if (value != null) {
            action.apply(value);
        }
    }
}
