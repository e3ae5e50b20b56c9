/*
 * Declares an abstract list fragment type that adds no members to BaseItemFragment.
 */
package unnamed;

public abstract class BaseListFragment extends BaseItemFragment {

}
