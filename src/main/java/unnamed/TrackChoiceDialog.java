/*
 * Builds an AlertDialog with an "all" box, a "none" box, a box for each child of each group, and a
 * range box when any group allows several children. Each click on these views updates allChecked
 * and the current ChoiceSelection, and updateCheckStates then redraws every box from that state. A
 * selection lives in one group only; clicking a child of another group, or of a group without
 * multiples, starts a new single selection. The range box switches a multi-child selection between
 * MultiSelectionMode and the fallback mode passed in at construction. OK reports the all-state,
 * then either the selection or onCancelled.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.Arrays;

public final class TrackChoiceDialog implements DialogInterface.OnClickListener, View.OnClickListener {

  /**
   * Stateless shared instances; listeners tell the kinds apart by type.
   */
  private static final SelectionMode SINGLE_SELECTION_TYPE = new SingleSelectionMode();
  private static final SelectionMode MULTI_SELECTION_TYPE = new MultiSelectionMode();

  private final ChoiceListener callback;
  /**
   * Used for selections of several children while the range box is unchecked.
   */
  private final SelectionMode fallbackMode;
  /**
   * The dialog can be reused: showSelectionDialog overwrites this and the other state for each
   * request.
   */
  private int requestId;

  private SelectionSource selectionSource;
  /**
   * One entry per group: true when the group allows several children and has more than one.
   */
  private boolean[] enabledItems;
  private boolean allChecked;
  private ChoiceSelection selection;
  private CheckedTextView allCheckbox;
  private CheckedTextView noneCheckbox;
  private CheckedTextView rangeCheckbox;
  private CheckedTextView[][] optionViews;

  public TrackChoiceDialog(ChoiceListener callback, SelectionMode fallbackMode) {
    this.callback = callback;
    this.fallbackMode = fallbackMode;
  }

  /**
   * Shows the choice for one request: "all", "none", then the children of each group of source,
   * and the range box when a group allows several children.
   */
  public void showSelectionDialog(Context context, CharSequence title, int requestId,
      SelectionSource source, boolean allChecked, ChoiceSelection selection) {
    // The state is stored before buildView, which reads the source and then draws the checks from
    // allChecked and selection.
    this.requestId = requestId;
    this.selectionSource = source;
    this.allChecked = allChecked;
    this.selection = selection;
    // Cancel has no listener, so dismissing reports nothing to the callback.
    new AlertDialog.Builder(context)
        .setTitle(title)
        .setView(buildView(context))
        .setPositiveButton(android.R.string.ok, this)
        .setNegativeButton(android.R.string.cancel, null)
        .show();
  }

  private View buildView(Context context) {
    LayoutInflater inflater = LayoutInflater.from(context);
    LinearLayout root = new LinearLayout(context);
    root.setOrientation(LinearLayout.VERTICAL);
    allCheckbox = addCheckbox(inflater, root, false, context.getText(R.string.track_choice_all));
    noneCheckbox = addCheckbox(inflater, root, false, context.getText(R.string.track_choice_none));
    CharSequence[][] labels = selectionSource.labels;
    enabledItems = new boolean[labels.length];
    optionViews = new CheckedTextView[labels.length][];
    boolean anyEnabled = false;
    for (int i = 0; i < labels.length; i++) {
      // A group with a single child never gets multi-choice, even when the source allows it.
      enabledItems[i] = selectionSource.multiple[i] && labels[i].length > 1;
      anyEnabled |= enabledItems[i];
      optionViews[i] = new CheckedTextView[labels[i].length];
      for (int j = 0; j < labels[i].length; j++) {
        // Enabled groups use the multiple-choice layout; the other groups, "all" and "none" use
        // single-choice.
        optionViews[i][j] = addCheckbox(inflater, root, enabledItems[i], labels[i][j]);
        // The group and child index pair is read back in onClick.
        optionViews[i][j].setTag(Pair.create(i, j));
      }
    }
    // Null when no group allows several children; updateCheckStates and the click handlers allow
    // for that.
    rangeCheckbox = anyEnabled
        ? addCheckbox(inflater, root, true, context.getText(R.string.track_choice_range)) : null;
    updateCheckStates();
    ScrollView scrollView = new ScrollView(context);
    scrollView.addView(root);
    return scrollView;
  }

  private CheckedTextView addCheckbox(LayoutInflater inflater, ViewGroup root, boolean multiple,
      CharSequence text) {
    CheckedTextView view = (CheckedTextView) inflater.inflate(multiple
        ? android.R.layout.simple_list_item_multiple_choice
        : android.R.layout.simple_list_item_single_choice, root, false);
    view.setText(text);
    view.setFocusable(true);
    view.setOnClickListener(this);
    root.addView(view);
    return view;
  }

  private void updateCheckStates() {
    allCheckbox.setChecked(allChecked);
    // "None" is checked only when neither "all" nor any child is selected.
    noneCheckbox.setChecked(!allChecked && selection == null);

    for (int i = 0; i < optionViews.length; i++) {
      for (int j = 0; j < optionViews[i].length; j++) {
        // Only children of the selected group can be checked.
        optionViews[i][j].setChecked(selection != null && selection.groupIndex == i && selection.contains(j));
      }
    }

    if (rangeCheckbox != null) {
      // The range box is enabled only while more than one child is selected; when disabled, its
      // check is left as it was.
      boolean visible = !allChecked && selection != null && selection.selectedCount > 1;
      rangeCheckbox.setEnabled(visible);
      rangeCheckbox.setFocusable(visible);
      if (visible) {
        rangeCheckbox.setChecked(!allChecked && selection.mode instanceof MultiSelectionMode);
      }
    }
  }

  /**
   * One index is always single; several become multi when asked, otherwise the fallback mode.
   */
  private void setSelection(int groupIdx, int[] indices, boolean multiple) {
    SelectionMode mode;
    if (indices.length == 1) {
      mode = SINGLE_SELECTION_TYPE;
    } else if (multiple) {
      mode = MULTI_SELECTION_TYPE;
    } else {
      mode = fallbackMode;
    }
    selection = new ChoiceSelection(mode, groupIdx, indices);
  }

  /**
   * Returns a longer copy and leaves the selection's array unchanged, e.g. [2, 5] plus 7 gives [2,
   * 5, 7].
   */
  private static int[] appendIndex(ChoiceSelection selection, int i) {
    int[] indices = selection.childIndices;
    indices = Arrays.copyOf(indices, indices.length + 1);
    indices[indices.length - 1] = i;
    return indices;
  }

  /**
   * Called only for a checked child, and a child is checked only when the selection contains it,
   * so i is present; e.g. [2, 5, 7] without 5 gives [2, 7].
   */
  private static int[] removeIndex(ChoiceSelection selection, int i) {
    int[] indices = new int[selection.selectedCount - 1];
    for (int j = 0, k = 0; j < indices.length + 1; j++) {
      int index = selection.childIndices[j];
      if (index != i) {
        indices[k++] = index;
      }
    }
    return indices;
  }

  ///////////////////////////////////////////////////////////////////////////////////////////////
  // DialogInterface.OnClickListener
  ///////////////////////////////////////////////////////////////////////////////////////////////

  @Override
  public void onClick(DialogInterface dialog, int i) {
    // The all-state is reported first. Without a selection onCancelled follows, even when "all" is
    // checked.
    callback.onCheckedStateChanged(requestId, allChecked);
    if (selection != null) {
      callback.onSelectionMade(requestId, selectionSource, selection);
    } else {
      callback.onCancelled(requestId);
    }
  }

  ///////////////////////////////////////////////////////////////////////////////////////////////
  // View.OnClickListener
  ///////////////////////////////////////////////////////////////////////////////////////////////

  @Override
  public void onClick(View v) {
    if (v == allCheckbox) {
      allChecked = true;
      selection = null;
    } else if (v == noneCheckbox) {
      allChecked = false;
      selection = null;
    } else if (v == rangeCheckbox) {
      // The view's check state has not yet flipped, so its negation is the mode wanted. The box is
      // enabled only while more than one child is selected, so a selection exists.
      setSelection(selection.groupIndex, selection.childIndices, !rangeCheckbox.isChecked());
    } else {
      // Any child click clears "all".
      allChecked = false;
      @SuppressWarnings("unchecked") Pair<Integer, Integer> indexPair = (Pair<Integer, Integer>) v.getTag();
      int groupIndex = indexPair.first;
      int childIndex = indexPair.second;

      // In a group without multiples, clicking the child already chosen leaves it chosen.
      if (!enabledItems[groupIndex] || selection == null || selection.groupIndex != groupIndex) {
        // single choice
        selection = new ChoiceSelection(SINGLE_SELECTION_TYPE, groupIndex, new int[]{childIndex});
      } else {
        // it's already selected?
        if (((CheckedTextView) v).isChecked()) {
          if (selection.selectedCount == 1) {
            // deselecting the last item selects "all" instead
            selection = null;
            allChecked = true;
          } else {
            // remove this index from selection
            setSelection(groupIndex, removeIndex(selection, childIndex), rangeCheckbox.isChecked());
          }
        } else {
          // add this index to the selection
          setSelection(groupIndex, appendIndex(selection, childIndex), rangeCheckbox.isChecked());
        }
      }
    }
    // Every box is redrawn from the updated state.
    updateCheckStates();
  }

  /** Kind of a selection; the listener tells single, multi and its own fallback apart. */
  public interface SelectionMode {
  }

  public static final class SingleSelectionMode implements SelectionMode {
  }

  public static final class MultiSelectionMode implements SelectionMode {
  }

  /** The groups to choose from: each child's label, and whether a group allows several. */
  public static final class SelectionSource {
    /**
     * Parallel to multiple: multiple[i] applies to labels[i], so the two must be the same length.
     */
    public final CharSequence[][] labels;
    public final boolean[] multiple;

    public SelectionSource(CharSequence[][] labels, boolean[] multiple) {
      this.labels = labels;
      this.multiple = multiple;
    }
  }

  /** The children chosen within one group, in click order. */
  public static final class ChoiceSelection {
    public final SelectionMode mode;
    public final int groupIndex;
    public final int[] childIndices;
    /**
     * Cached length of childIndices.
     */
    public final int selectedCount;

    public ChoiceSelection(SelectionMode mode, int groupIndex, int[] childIndices) {
      this.mode = mode;
      this.groupIndex = groupIndex;
      this.childIndices = childIndices;
      this.selectedCount = childIndices.length;
    }

    /**
     * A linear scan over the chosen indexes.
     */
    public boolean contains(int childIndex) {
      for (int index : childIndices) {
        if (index == childIndex) {
          return true;
        }
      }
      return false;
    }
  }

  /**
   * On OK, onCheckedStateChanged always comes first, then exactly one of onSelectionMade or
   * onCancelled.
   */
  public interface ChoiceListener {
    void onCheckedStateChanged(int requestId, boolean allChecked);

    void onSelectionMade(int requestId, SelectionSource source, ChoiceSelection selection);

    void onCancelled(int requestId);
  }
}
