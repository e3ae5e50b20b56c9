/*
 * Models one attachment point of a ConstraintWidget: its side type, the anchor it links to, and
 * the margin, gone margin, strength and priority of that link. canConnectTo decides which pairs
 * fit, and connect stores a link only when that check passes or the caller forces it.
 * getMarginValue picks the margin in effect from the visibility of both owners. toString walks
 * target links until it meets an anchor it has already printed.
 */
package unnamed;

import android.support.constraint.solver.Cache;
import android.support.constraint.solver.SolverVariable;
import android.support.constraint.solver.widgets.Barrier;
import android.support.constraint.solver.widgets.ConstraintWidget;
import android.view.View;

import java.util.HashSet;

public class ConstraintAnchor {
    public static enum AnchorType {
        NONE, LEFT, TOP, RIGHT, BOTTOM, BASELINE, CENTER, CENTER_X, CENTER_Y
    }

    public static enum Strength {
        NONE, STRONG, WEAK
    }

    public static enum ResolutionLevel {
        RELAXED, STRICT
    }

    final ConstraintWidget owner;

    final AnchorType type;

    /**
     * The linked anchor, or null when unconnected; isConnected tests only this field.
     */
    ConstraintAnchor target;

    public int margin = 0;

    /**
     * -1 means no gone margin is set; getMarginValue uses this value only when it is 0 or more and
     * the target's owner is GONE.
     */
    int goneMargin = -1;

    /**
     * Created by the first resolve call and reset on later ones, so the same SolverVariable object
     * stays attached to the anchor.
     */
    SolverVariable resolutionNode;

    int searchLimit = Integer.MAX_VALUE;

    private int priority = 0;

    private Strength strength = Strength.NONE;

    private ResolutionLevel resolutionLevel = ResolutionLevel.RELAXED;


    public ConstraintAnchor(ConstraintWidget owner, AnchorType type) {
        this.owner = owner;
        this.type = type;
    }

    /**
     * Adds each visited anchor to loop and prints "<-" instead of recursing when one comes up
     * again, which bounds the output on cyclic links. toString does not add its own anchor to the
     * set, so a cycle A→B→A prints A, B and A again before "<-".
     */
    private String describeChain(HashSet<ConstraintAnchor> loop) {
        if (loop.add(this)) {
            StringBuilder sb = new StringBuilder();
            sb.append(owner.getDebugName());
            sb.append(":");
            sb.append(type.toString());
            return (target != null ? sb.append(" connected to "+target.describeChain(loop)).toString() : sb.toString());
        } else {
            return "<-";
        }
    }

    public SolverVariable getResolutionNode() {
        return resolutionNode;
    }

    public void resolve(Cache resolutionContext) {
       if (resolutionNode == null) {
           resolutionNode = new SolverVariable(SolverVariable.Type.UNRESTRICTED, null);
       } else {
           resolutionNode.reset();
       }
    }

    public void setResolutionLevel(ResolutionLevel resolution_mode) {
        this.resolutionLevel = resolution_mode;
    }

    /**
     * Same-type pairs are accepted except CENTER to CENTER, and BASELINE to BASELINE needs a
     * baseline on both owners; a null anchor never fits.
     */
    public boolean canConnectTo(ConstraintAnchor anchor) {
        if(anchor == null)
            return false;
        AnchorType type = anchor.getType();
        AnchorType myType = this.type;
        if(type == myType){
            if(myType == AnchorType.CENTER) {
                return false;
            }
            else if(myType == AnchorType.BASELINE) {
                if(anchor.getOwner().hasBaseline() && this.getOwner().hasBaseline())
                    return true;
                return false;
            } else{
                return true;
            }
        }


        // For mixed types: CENTER accepts anything except BASELINE and the two axis centers. Sides
        // pair only within their own axis, and a barrier also accepts its matching axis center.
        // For example, LEFT may reach CENTER_X only on a Barrier.
        switch (this.type) {
            case CENTER:
                return (type != AnchorType.BASELINE)
                        && (type != AnchorType.CENTER_X) && (type != AnchorType.CENTER_Y);

            case LEFT:
            case RIGHT:
                boolean series = type == AnchorType.LEFT || type == AnchorType.RIGHT;
                if(anchor.getOwner() instanceof Barrier) {
                    return series || type == AnchorType.CENTER_X;
                }
                return series;
            case TOP:
            case BOTTOM:
                series = type == AnchorType.TOP || type == AnchorType.BOTTOM;
                if(anchor.getOwner() instanceof Barrier) {
                    return series || type == AnchorType.CENTER_Y;
                }
                return series;
            case BASELINE:
            case CENTER_X:
            case CENTER_Y:
            case NONE:
                return false;
        }
        // Every constant has a case above, so this throw is reached only for an enum value without
        // one; Java needs a statement here because the switch has no default.
        throw new AssertionError(this.type.name());
    }

    /**
     * A null target clears the link (margin 0, gone margin -1, strength NONE, priority 2) and
     * reports success. Otherwise the link is stored only when forceConnect is set or canConnectTo
     * accepts it. A margin of 0 or below is stored as 0, so -8 becomes 0, while goneMargin is kept
     * as given. A rejected pair returns false and changes nothing.
     */
    public boolean connect(ConstraintAnchor toAnchor,
                           int margin, int goneMargin,
                           Strength strength, int priority,
                           boolean forceConnect) {
        if (toAnchor == null) {
            this.target = null;
            this.margin = 0;
            this.goneMargin = -1;
            this.strength = Strength.NONE;
            this.priority = 2;
            return true;
        }
        if (forceConnect || canConnectTo(toAnchor)) {
            this.target = toAnchor;
            if (margin > 0) {
                this.margin = margin;
            } else {
                this.margin = 0;
            }
            this.goneMargin = goneMargin;
            this.strength = strength;
            this.priority = priority;
            return true;
        }
        return false;
    }

    /**
     * Checked connection with no gone margin (-1); this form never bypasses canConnectTo.
     */
    public boolean connect(ConstraintAnchor target, int margin, Strength strength, int priority) {
        return connect(target, margin, -1, strength, priority, false);
    }

    public ConstraintWidget getOwner() {
        return owner;
    }

    public AnchorType getType() {
        return type;
    }

    /**
     * A GONE owner adds no margin. With margin 16 and goneMargin 4, a GONE target yields 4 and a
     * visible one 16; with goneMargin -1 the result is 16 either way.
     */
    public int getMarginValue() {
        if (owner.getVisibility() == View.GONE) {
            return 0;
        }
        if (goneMargin > -1 && target != null && target.owner.getVisibility() == View.GONE) {
            return goneMargin;
        }
        return margin;
    }

    public Strength getStrength() {
        return strength;
    }

    public ConstraintAnchor getTarget() {
        return target;
    }

    public ResolutionLevel getResolutionLevel() {
        return resolutionLevel;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * Clears the link as connect(null, ...) does, but sets strength STRONG and priority 0, and
     * also returns the resolution level to RELAXED.
     */
    public void reset() {
        target = null;
        margin = 0;
        goneMargin = -1;
        strength = Strength.STRONG;
        priority = 0;
        resolutionLevel = ResolutionLevel.RELAXED;
    }

    public boolean isConnected() {
        if (target != null) {
            return true;
        }
        return false;
    }

    public String toString() {
        HashSet<ConstraintAnchor> loop = new HashSet<ConstraintAnchor>();
        StringBuilder sb = new StringBuilder();
        sb.append(owner.getDebugName());
        sb.append(":");
        sb.append(type.toString());
        return (target != null ? sb.append(" connected to "+target.describeChain(loop)).toString() : sb.toString());
    }
}
