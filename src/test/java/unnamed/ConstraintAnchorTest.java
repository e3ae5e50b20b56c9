/*
 * Checks ConstraintAnchor: which anchor pairs may be connected, what connect stores or refuses,
 * how the margin depends on the GONE visibility of either owner, and how toString describes a
 * chain of targets.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.constraint.solver.widgets.Barrier;
import android.support.constraint.solver.widgets.ConstraintWidget;
import android.view.View;

import org.junit.Test;

import unnamed.ConstraintAnchor.AnchorType;
import unnamed.ConstraintAnchor.Strength;

public class ConstraintAnchorTest {

    /**
     * Fresh widgets for each test, since JUnit builds a new instance per test method, so
     * visibility and baseline changes do not carry over.
     */
    private final ConstraintWidget a = new ConstraintWidget();
    private final ConstraintWidget b = new ConstraintWidget();

    private static ConstraintAnchor anchor(ConstraintWidget owner, AnchorType type) {
        return new ConstraintAnchor(owner, type);
    }

    @Test
    public void connectionRules() {
        // Sides on the same axis connect whether opposite or alike; a side never meets a side of
        // the other axis.
        assertTrue(anchor(a, AnchorType.LEFT).canConnectTo(anchor(b, AnchorType.RIGHT)));
        assertTrue(anchor(a, AnchorType.TOP).canConnectTo(anchor(b, AnchorType.TOP)));
        assertFalse(anchor(a, AnchorType.LEFT).canConnectTo(anchor(b, AnchorType.TOP)));
        // CENTER joins only a side, not another CENTER or an axis center; an axis center such as
        // CENTER_Y doesn't take a side either, and a null target is refused.
        assertFalse(anchor(a, AnchorType.CENTER).canConnectTo(anchor(b, AnchorType.CENTER)));
        assertTrue(anchor(a, AnchorType.CENTER).canConnectTo(anchor(b, AnchorType.BOTTOM)));
        assertFalse(anchor(a, AnchorType.CENTER).canConnectTo(anchor(b, AnchorType.CENTER_X)));
        assertFalse(anchor(a, AnchorType.CENTER_Y).canConnectTo(anchor(b, AnchorType.TOP)));
        assertFalse(anchor(a, AnchorType.LEFT).canConnectTo(null));
        // a side reaches an axis center only on a barrier
        assertFalse(anchor(a, AnchorType.LEFT).canConnectTo(anchor(b, AnchorType.CENTER_X)));
        Barrier barrier = new Barrier();
        // On a barrier a side reaches the axis center of its own axis only: LEFT with CENTER_X,
        // BOTTOM with CENTER_Y.
        assertTrue(anchor(a, AnchorType.LEFT).canConnectTo(anchor(barrier, AnchorType.CENTER_X)));
        assertTrue(anchor(a, AnchorType.BOTTOM).canConnectTo(anchor(barrier, AnchorType.CENTER_Y)));
        assertFalse(anchor(a, AnchorType.BOTTOM).canConnectTo(anchor(barrier, AnchorType.CENTER_X)));
        // baselines need a baseline on both owners
        ConstraintAnchor baseline = anchor(a, AnchorType.BASELINE);
        // With only a's baseline distance set the link is refused; setting b's as well allows it.
        a.setBaselineDistance(10);
        assertFalse(baseline.canConnectTo(anchor(b, AnchorType.BASELINE)));
        b.setBaselineDistance(12);
        assertTrue(baseline.canConnectTo(anchor(b, AnchorType.BASELINE)));
    }

    @Test
    public void connectStoresOrRefusesAndNullDisconnects() {
        ConstraintAnchor left = anchor(a, AnchorType.LEFT);
        ConstraintAnchor top = anchor(b, AnchorType.TOP);
        // The four-argument connect refuses LEFT to TOP and leaves the anchor unconnected.
        assertFalse(left.connect(top, 5, Strength.STRONG, 1));
        assertFalse(left.isConnected());
        // The six-argument form with a final true stores even this pair; its -5 margin reads back
        // as 0.
        assertTrue(left.connect(top, -5, 3, Strength.WEAK, 1, true));
        assertSame(top, left.getTarget());
        assertEquals(0, left.getMarginValue());
        assertEquals(Strength.WEAK, left.getStrength());

        // Connecting to null succeeds and clears the link; strength becomes NONE and priority 2,
        // whatever priority was passed.
        assertTrue(left.connect(null, 0, Strength.STRONG, 0));
        assertNull(left.getTarget());
        assertEquals(Strength.NONE, left.getStrength());
        assertEquals(2, left.getPriority());
    }

    @Test
    public void goneOwnersChangeTheMargin() {
        ConstraintAnchor left = anchor(a, AnchorType.LEFT);
        ConstraintAnchor right = anchor(b, AnchorType.RIGHT);
        // Margin 16, with a gone margin of 8 that is used while the target's owner is GONE.
        left.connect(right, 16, 8, Strength.STRONG, 0, false);
        assertEquals(16, left.getMarginValue());
        b.setVisibility(View.GONE);
        assertEquals(8, left.getMarginValue());
        // Reconnecting with the four-argument form drops the gone margin, so 16 holds even though
        // b is still GONE; once the anchor's own owner is GONE the margin is 0.
        left.connect(right, 16, Strength.STRONG, 0);
        assertEquals(16, left.getMarginValue());
        a.setVisibility(View.GONE);
        assertEquals(0, left.getMarginValue());
    }

    @Test
    public void describesACycleOnce() {
        a.setDebugName("a");
        b.setDebugName("b");
        ConstraintAnchor left = anchor(a, AnchorType.LEFT);
        ConstraintAnchor right = anchor(b, AnchorType.RIGHT);
        left.connect(right, 0, Strength.STRONG, 0);
        right.connect(left, 0, Strength.STRONG, 0);
        // Following targets from a, the walk stops on reaching an anchor it has already printed
        // and ends with "<-", so a two-anchor cycle prints once.
        assertEquals("a:LEFT connected to b:RIGHT connected to a:LEFT connected to <-",
                left.toString());
    }
}
