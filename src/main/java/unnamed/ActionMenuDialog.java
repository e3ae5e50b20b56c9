/*
 * Builder calls write the menu id, item ids, icon, title and extras into the arguments Bundle, so
 * they survive the fragment being recreated; create must come first, since it makes that Bundle.
 * onCreateDialog inflates the menu into a detached Menu, keeps the added items and shows their
 * titles. A tap passes the MenuItem at that index to the host activity.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.PopupMenu;

import java.util.ArrayList;

/**
 * A menu resource shown as a list dialog with an icon and a title: the items added with
 * addMenuItem, in the menu's order. The chosen item goes to the activity, an ActionMenuListener,
 * together with this dialog, whose menu id and arguments tell the menus apart.
 */
public class ActionMenuDialog extends AppCompatDialogFragment {

	public interface ActionMenuListener {
		boolean handleMenuItemClick(ActionMenuDialog dialog, MenuItem item);
	}

	public static ActionMenuDialog create(int menuId) {
		ActionMenuDialog dialog = new ActionMenuDialog();
		Bundle args = new Bundle();
		args.putInt("menuId", menuId);
		// addMenuItem adds to this list in place, so the list must exist before any item is added.
		args.putIntegerArrayList("itemIds", new ArrayList<Integer>());
		dialog.setArguments(args);
		return dialog;
	}

	public ActionMenuDialog setIcon(int iconId) {
		getArguments().putInt("iconId", iconId);
		return this;
	}

	public ActionMenuDialog setTitle(String title) {
		getArguments().putString("title", title);
		return this;
	}

	public ActionMenuDialog withArguments(Bundle menuArguments) {
		getArguments().putBundle("menuArguments", menuArguments);
		return this;
	}

	public ActionMenuDialog addMenuItem(int itemId) {
		getArguments().getIntegerArrayList("itemIds").add(itemId);
		return this;
	}

	public int getMenuId() {
		return getArguments().getInt("menuId");
	}

	public Bundle getMenuArguments() {
		return getArguments().getBundle("menuArguments");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The PopupMenu only supplies an empty Menu to inflate into; it is never shown.
		Menu menu = new PopupMenu(getActivity(), null).getMenu();
		getActivity().getMenuInflater().inflate(getMenuId(), menu);
		ArrayList<Integer> itemIds = getArguments().getIntegerArrayList("itemIds");
		final ArrayList<MenuItem> items = new ArrayList<>();
		ArrayList<CharSequence> titles = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			// An id added twice still gives one entry, and an id the menu lacks is skipped.
			if (itemIds.contains(menu.getItem(i).getItemId())) {
				items.add(menu.getItem(i));
				titles.add(menu.getItem(i).getTitle());
			}
		}
		return new AlertDialog.Builder(getActivity())
				.setIcon(getArguments().getInt("iconId"))
				.setTitle(getArguments().getString("title"))
				.setItems(titles.toArray(new CharSequence[titles.size()]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The host activity must implement ActionMenuListener or this cast throws;
						// which indexes items because titles and items were filled in the same
						// loop.
						ActionMenuListener listener = (ActionMenuListener) getActivity();
						if (listener != null)
							listener.handleMenuItemClick(ActionMenuDialog.this, items.get(which));
					}
				}).create();
	}
}
