/*
 * Binds cursor rows into list items with a check box and an optional check icon, and animates the
 * switch into and out of selection mode. newViewHolder inflates each holder and records its check
 * box width. bindViewHolder reads the base adapter's selectionMode, selectedIds and lastChangeTime
 * to decide whether the check box should appear or go away, and whether to animate that change.
 * With simpleAnimations the check box width is resized by ResizeAnimation; otherwise the row's
 * views slide sideways together in an AnimatorSet.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public abstract class AnimatedCursorAdapter extends BaseItemAdapter<AnimatedCursorAdapter.ViewHolder> {
    /**
     * Picks the animation style for the whole adapter: true resizes the check box width, false
     * slides the row's views horizontally. Only the three-argument constructor sets it.
     */
    protected boolean simpleAnimations = false;

    public static class ViewHolder extends BaseItemAdapter.ItemViewHolder implements Positioned {
        private int position;
        /**
         * Read once in newViewHolder; bindViewHolder uses it as the base of the slide distance and
         * as the resize target.
         */
        protected int checkBoxWidth;

        protected final ImageView checkIcon;
        protected final TextView titleView;
        protected final ImageView artwork;

        public ViewHolder(View itemView) {
            super(itemView);
            checkIcon = (ImageView) itemView.findViewById(R.id.check_icon);
            titleView = (TextView) itemView.findViewById(R.id.name_view);
            artwork = (ImageView) itemView.findViewById(R.id.artwork);

            // Tints are applied once when the holder is created, so binds never reapply them.
            final Resources resources = itemView.getContext().getResources();
            ButtonTinter.tint(checkIcon, resources.getColor(R.color.button_tint_default));
            ButtonTinter.tint(artwork, resources.getColor(R.color.button_tint_gray));
        }

        @Override
        public int getStoredPosition() {
            return position;
        }

        @Override
        public void setStoredPosition(int position) {
            this.position = position;
        }
    }

    /**
     * Animates a view's layout width from startWidth to endWidth by rewriting its layout params on
     * every frame.
     */
    static class ResizeAnimation extends Animation {
        private View view = null;
        private int endWidth = 0;
        private int startWidth = 0;

        public ResizeAnimation(final View view, final int startWidth, final int endWidth) {
            this.view = view;
            this.endWidth = endWidth;
            this.startWidth = startWidth;
        }

        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            // Linear in the interpolated time: going from 0 to 48 at time 0.5 gives 0 + (int)(48 *
            // 0.5) = 24. The cast truncates toward zero, so intermediate widths round toward
            // startWidth.
            final int newWidth = startWidth + (int)((endWidth - startWidth) * interpolatedTime);
            ViewUtils.setLayoutWidth(view, newWidth);
            // A new width only shows after a layout pass, so one is requested on every frame.
            view.requestLayout();
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }

    public AnimatedCursorAdapter(final Context context, final BaseItemAdapter.ItemListener itemListener) {
        super(context, itemListener);
    }

    public AnimatedCursorAdapter(final Context context, final BaseItemAdapter.ItemListener itemListener, final boolean simpleAnimations) {
        super(context, itemListener);
        this.simpleAnimations = simpleAnimations;
    }

    /**
     * Inflates the item layout without attaching it, because the RecyclerView attaches it. Then
     * applies the simple-mode layout changes, records the check box width and sets up click
     * handling through setupClickListeners.
     */
    public AnimatedCursorAdapter.ViewHolder newViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater =
            LayoutInflater.from(parent.getContext());
        final View itemView = inflater.inflate(R.layout.recycler_list_item_with_check_icon, parent, false);
        final AnimatedCursorAdapter.ViewHolder vh = new AnimatedCursorAdapter.ViewHolder(itemView);
        if (simpleAnimations) {
            // In simple mode the check box's right margin is moved into its right padding and its
            // width is set to zero. The box therefore starts collapsed, ResizeAnimation can grow
            // it, and the gap stays part of the box.
            vh.checkBox.setPadding(0, 0, ViewUtils.getRightMargin(vh.checkBox), 0);
            ViewUtils.setRightMargin(vh.checkBox, 0);
            ViewUtils.setLayoutWidth(vh.checkBox, 0);
            // The thumbnail is made visible only in simple mode; slide mode leaves its visibility
            // as the layout sets it.
            vh.thumbnail.setVisibility(View.VISIBLE);
        }
        // Read after the simple-mode adjustments above, so it records the width as those
        // adjustments leave it.
        vh.checkBoxWidth = ViewUtils.getLayoutWidth(vh.checkBox);
        setupClickListeners(vh, itemView);
        return vh;
    }

    @Override
    public void bindViewHolder(final AnimatedCursorAdapter.ViewHolder h, final Cursor cursor) {
        super.bindViewHolder(h, cursor);

        final boolean checkIconVisible = isCheckIconVisible();
        // A bind animates only if it comes within 250 ms of lastChangeTime. Later rebinds, for
        // example after scrolling, apply the end state directly.
        final boolean animate = (System.currentTimeMillis() - lastChangeTime < 250);
        // Slide distance is the check box width plus the row's left padding, for example 48 + 16 =
        // 64 px. It grows by the check icon width when that icon shows, for example 48 + 16 + 24 =
        // 88.
        int slideXBy = h.checkBoxWidth + h.itemView.getPaddingLeft();

        ArrayList<View> slideViews = null;
        // The list of views to slide is built only when a slide may run, and only the slide
        // branches below read it. It stays null in simple mode and when there is no animation.
        if (animate && !simpleAnimations) {
            slideViews = new ArrayList<View>();
            slideViews.add(h.container);
            // Hidden artwork and title are left out so they are not moved.
            if (h.artwork.getVisibility() == View.VISIBLE) {
                slideViews.add(h.artwork);
            }
            if (h.titleView.getVisibility() == View.VISIBLE) {
                slideViews.add(h.titleView);
            }
            slideViews.add(h.checkBox);
            if (checkIconVisible) {
                slideXBy += ViewUtils.getLayoutWidth(h.checkIcon);
                slideViews.add(h.checkIcon);
            }
        }

        // The check state is refreshed on every bind. The show step and its animation run only
        // while the box is still GONE, so boxes that are already visible are not animated again.
        if (selectionMode) {
            h.iconView.setVisibility(View.GONE);
            h.checkBox.setChecked(selectedIds.contains(h.getItemId()));
            if (h.checkBox.getVisibility() == View.GONE) {
                h.checkBox.setVisibility(View.VISIBLE);
                if (checkIconVisible) {
                    h.checkIcon.setVisibility(View.VISIBLE);
                }

                if (animate) {
                    if (checkIconVisible) {
                        h.checkIcon.setAlpha(0.0f);
                        h.checkIcon.animate().alpha(1.0f).setDuration(150);
                    }

                    if (simpleAnimations) {
                        final ResizeAnimation resize = new ResizeAnimation(h.checkBox, 0, h.checkBoxWidth);
                        resize.setDuration(150);
                        resize.setInterpolator(new DecelerateInterpolator());
                        h.checkBox.startAnimation(resize);
                    } else {
                        final ArrayList<Animator> animations = new ArrayList<>();
                        for (View view : slideViews) {
                            // Each view starts shifted left by slideXBy and moves back to its
                            // laid-out place, so the row appears to push in from the left as the
                            // check box comes into view.
                            animations.add(ObjectAnimator.ofFloat(view, "translationX", -slideXBy, 0));
                        }

                        // Playing the animators together keeps every view moving in step, with one
                        // duration and one interpolator.
                        final AnimatorSet set = new AnimatorSet();
                        set.playTogether(animations);
                        set.setDuration(150);
                        set.setInterpolator(new DecelerateInterpolator());
                        set.start();
                    }
                } else {
                    // Without animation the icon's alpha is set back to 1, undoing any earlier
                    // fade. In simple mode the collapsed box is set straight to its full width.
                    if (checkIconVisible) {
                        h.checkIcon.setAlpha(1.0f);
                    }

                    if (simpleAnimations) {
                        ViewUtils.setLayoutWidth(h.checkBox, h.checkBoxWidth);
                    }
                }
            }
        } else {
            // Leaving selection mode: the icon view returns unless long clicks are disabled, and
            // only a visible check box has to be hidden.
            h.iconView.setVisibility(longClickDisabled ? View.GONE : View.VISIBLE);
            if (h.checkBox.getVisibility() == View.VISIBLE) {
                // Without animation the check views are hidden and unchecked at once, and the
                // early return skips the fade and slide code below.
                if (!animate) {
                    h.checkIcon.setVisibility(View.GONE);
                    h.checkBox.setVisibility(View.GONE);
                    h.checkBox.setChecked(false);
                    return;
                }

                // The icon becomes GONE only when the fade ends, so it stays visible while it
                // fades.
                if (checkIconVisible) {
                    final Animation fadeOut;
                    fadeOut = new AlphaAnimation(1.0f, 0.0f);
                    fadeOut.setDuration(150);
                    fadeOut.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            h.checkIcon.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });

                    h.checkIcon.startAnimation(fadeOut);
                }

                // Simple mode shrinks the box to zero width, then hides and unchecks it when the
                // shrink ends.
                if (simpleAnimations) {
                    final ResizeAnimation resize = new ResizeAnimation(h.checkBox, h.checkBoxWidth, 0);
                    resize.setDuration(150);
                    resize.setInterpolator(new DecelerateInterpolator());
                    resize.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            h.checkBox.setVisibility(View.GONE);
                            h.checkBox.setChecked(false);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    h.checkBox.startAnimation(resize);
                } else {
                    final ArrayList<Animator> animations = new ArrayList<>();
                    for(View view : slideViews) {
                        // The reverse slide: each view moves from 0 to -slideXBy.
                        animations.add(ObjectAnimator.ofFloat(view, "translationX", 0, -slideXBy));
                    }

                    final AnimatorSet set = new AnimatorSet();
                    set.playTogether(animations);
                    set.setDuration(150);
                    set.setInterpolator(new DecelerateInterpolator());
                    set.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // ObjectAnimator leaves the views at -slideXBy, so every view that can
                            // have slid is reset to translationX 0 after hiding. Without this, a
                            // recycled holder would show shifted content.
                            h.checkIcon.setVisibility(View.GONE);
                            h.checkBox.setVisibility(View.GONE);

                            h.artwork.setTranslationX(0);
                            h.titleView.setTranslationX(0);
                            h.checkIcon.setTranslationX(0);

                            h.container.setTranslationX(0);
                            h.checkBox.setTranslationX(0);
                            h.checkBox.setChecked(false);
                        }
                    });
                    set.start();
                }
            }
        }
    }

    /**
     * The default is false, so no check icon is shown or added to the slide distance; subclasses
     * return true to include it.
     */
    protected boolean isCheckIconVisible() {
        return false;
    }

    @Override
    public AnimatedCursorAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Creation is routed through newViewHolder, so subclasses can change it there.
        return newViewHolder(parent, viewType);
    }
}
