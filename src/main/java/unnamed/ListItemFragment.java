/*
 * Marker subclass: onViewCreated always gives a ListItemFragment a linear list.
 */
package unnamed;

public abstract class ListItemFragment extends BaseItemFragment
{

}
