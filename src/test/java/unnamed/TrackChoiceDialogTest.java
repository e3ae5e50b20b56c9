/*
 * Drives the track choice dialog through its checkbox views and records what its listener hears.
 * Before each test the dialog is shown with request id 7 and two groups. Every CheckedTextView in
 * its window is then collected in layout order. Tests click boxes by index, press OK and flush the
 * main looper so the callbacks land before the asserts. events holds the callbacks as text in
 * order, and made holds the last selection.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import unnamed.TrackChoiceDialog.ChoiceSelection;
import unnamed.TrackChoiceDialog.MultiSelectionMode;
import unnamed.TrackChoiceDialog.SelectionMode;
import unnamed.TrackChoiceDialog.SingleSelectionMode;

@RunWith(RobolectricTestRunner.class)
public class TrackChoiceDialogTest {

    /**
     * An anonymous mode with no overrides, so a test can tell by identity when the dialog hands
     * back the fallback it was given.
     */
    private static final SelectionMode FALLBACK = new SelectionMode() {
    };

    private final List<String> events = new ArrayList<>();
    private ChoiceSelection made;
    private AlertDialog dialog;
    // all, none, group 0 (three children, several allowed), group 1 (one child), range
    private final List<CheckedTextView> boxes = new ArrayList<>();

    @Before
    public void show() {
        TrackChoiceDialog.ChoiceListener listener = new TrackChoiceDialog.ChoiceListener() {
            public void onCheckedStateChanged(int requestId, boolean allChecked) {
                events.add(requestId + " all=" + allChecked);
            }

            public void onSelectionMade(int requestId, TrackChoiceDialog.SelectionSource source,
                    ChoiceSelection selection) {
                made = selection;
                events.add(requestId + " made");
            }

            public void onCancelled(int requestId) {
                events.add(requestId + " cancelled");
            }
        };
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The AppCompat theme lets the support AlertDialog inflate. Request id 7 comes back in
        // every callback.
        new TrackChoiceDialog(listener, FALLBACK).showSelectionDialog(
                new ContextThemeWrapper(activity, R.style.Theme_AppCompat_Light), "Tracks", 7,
                new TrackChoiceDialog.SelectionSource(
                        new CharSequence[][] {{"a", "b", "c"}, {"d"}}, new boolean[] {true, true}),
                false, null);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Depth-first walk, so the boxes arrive in on-screen order: all, none, a, b, c, d, range.
        collect(dialog.getWindow().getDecorView());
        assertEquals(7, boxes.size());
    }

    private void collect(View view) {
        // Keeps a CheckedTextView and descends into any other group; views of other kinds are
        // passed over.
        if (view instanceof CheckedTextView) {
            boxes.add((CheckedTextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private void click(int... indices) {
        for (int i : indices) {
            boxes.get(i).performClick();
        }
    }

    private void ok() {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the posted click work, so the listener has fired before
        // anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void singleChoiceFollowsTheLastGroupClicked() {
        assertTrue(boxes.get(1).isChecked());
        // Clicking a (group 0) and then d (group 1) leaves only d checked: a click in another
        // group drops the earlier group's checks. With one child checked, the range box stays
        // disabled.
        click(2, 5);
        assertFalse(boxes.get(2).isChecked());
        assertTrue(boxes.get(5).isChecked());
        assertFalse(boxes.get(6).isEnabled());
        ok();
        // Over two clicks the state callback fires once, with all=false, before the selection.
        assertEquals("[7 all=false, 7 made]", events.toString());
        assertTrue(made.mode instanceof SingleSelectionMode);
        assertEquals(1, made.groupIndex);
        assertArrayEquals(new int[] {0}, made.childIndices);
    }

    @Test
    public void severalChildrenTakeTheFallbackOrTheRangeMode() {
        // Clicking c and then a within group 0 gives two children, which enables the range box but
        // leaves it unchecked.
        click(4, 2);
        assertTrue(boxes.get(6).isEnabled());
        assertFalse(boxes.get(6).isChecked());
        click(6);
        assertTrue(boxes.get(6).isChecked());
        // Adding b makes three children. childIndices keep click order, so c, a, b becomes {2, 0,
        // 1}.
        click(3);
        ok();
        assertTrue(made.mode instanceof MultiSelectionMode);
        assertArrayEquals(new int[] {2, 0, 1}, made.childIndices);

        // Unchecking range and a leaves c and b. Without range the dialog hands back the fallback
        // mode, still in click order {2, 1}.
        click(6, 2);
        ok();
        assertEquals(FALLBACK, made.mode);
        assertArrayEquals(new int[] {2, 1}, made.childIndices);
    }

    @Test
    public void removingTheLastChildChecksAll() {
        // Checking and then unchecking a and b leaves group 0 empty, so all becomes checked.
        click(2, 3, 3, 2);
        assertTrue(boxes.get(0).isChecked());
        ok();
        // With all checked, OK reports a cancel rather than a selection.
        assertEquals("[7 all=true, 7 cancelled]", events.toString());
        // Clicking none moves off all, which arrives as the third event.
        click(1);
        ok();
        assertEquals("7 all=false", events.get(2));
    }
}
