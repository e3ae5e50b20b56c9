package unnamed;

import android.content.DialogInterface;
import android.util.Pair;
import android.view.View;
import android.widget.CheckedTextView;

import java.util.Arrays;

/**
 * Dialog listener for choosing all, none, or a set of children within a single group.
 */
public final class TrackChoiceDialog implements DialogInterface.OnClickListener, View.OnClickListener {

  private static final SelectionMode SINGLE_SELECTION_TYPE = new SingleSelectionMode();
  private static final SelectionMode MULTI_SELECTION_TYPE = new MultiSelectionMode();

  private final ChoiceListener callback;
  private final SelectionMode fallbackMode;
  private int requestId;

  private SelectionSource selectionSource;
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

  private void updateCheckStates() {
    allCheckbox.setChecked(allChecked);
    noneCheckbox.setChecked(!allChecked && selection == null);

    for (int i = 0; i < optionViews.length; i++) {
      for (int j = 0; j < optionViews[i].length; j++) {
        // A child is only checked when it belongs to the selected group.
        optionViews[i][j].setChecked(selection != null && selection.groupIndex == i && selection.contains(j));
      }
    }

    if (rangeCheckbox != null) {
      // Range is enabled only for more than one selected child; its checked state is left alone
      // while it is disabled.
      boolean visible = !allChecked && selection != null && selection.selectedCount > 1;
      rangeCheckbox.setEnabled(visible);
      rangeCheckbox.setFocusable(visible);
      if (visible) {
        rangeCheckbox.setChecked(!allChecked && selection.mode instanceof MultiSelectionMode);
      }
    }
  }

  private void setSelection(int groupIdx, int[] indices, boolean multiple) {
    SelectionMode mode;
    // A single index is always single mode; otherwise the multiple flag picks multi mode or the
    // fallback.
    if (indices.length == 1) {
      mode = SINGLE_SELECTION_TYPE;
    } else if (multiple) {
      mode = MULTI_SELECTION_TYPE;
    } else {
      mode = fallbackMode;
    }
    selection = new ChoiceSelection(mode, groupIdx, indices);
  }

  private static int[] appendIndex(ChoiceSelection selection, int i) {
    int[] indices = selection.childIndices;
    // A new array is built so the existing selection is left unchanged; clicks append in click
    // order.
    indices = Arrays.copyOf(indices, indices.length + 1);
    indices[indices.length - 1] = i;
    return indices;
  }

  private static int[] removeIndex(ChoiceSelection selection, int i) {
    // i must occur exactly once in childIndices or the copy overflows, e.g. [2,5,7] without 5
    // gives [2,7].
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
    // The "all" state is always reported first. No selection, including "all", is reported as
    // cancelled.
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
      // A CheckedTextView does not toggle itself, so negating its current state gives the
      // requested mode. The box is only enabled when a selection exists.
      setSelection(selection.groupIndex, selection.childIndices, !rangeCheckbox.isChecked());
    } else {
      allChecked = false;
      @SuppressWarnings("unchecked") Pair<Integer, Integer> indexPair = (Pair<Integer, Integer>) v.getTag();
      int groupIndex = indexPair.first;
      int childIndex = indexPair.second;

      // A click in another group, or in a group without multi-choice, starts a new single
      // selection.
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
    updateCheckStates();
  }
}
