/*
 * The callback that Maybe.ifPresent runs with its value, never with null.
 */
package unnamed;

public interface MaybeAction<T> {
    void apply(T value);
}
