package com.qualcomm.qce.allplay.clicksdk;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.AllPlayDeviceDialog;
import unnamed.AllPlayManager;
import unnamed.ResourceIds;

/**
 * Stand-in for the AllPlay click SDK's speaker button. While on screen it is one of
 * getAllPlayButtonViews(), and the controller shows it only while there are zones; it shows
 * whether a zone plays (a(connected)) and a busy animation (d() to start, e() to stop), called
 * from any thread and drawn on the button's own. A tap opens the speaker chooser.
 */
public class AllPlayButtonView extends ImageButton implements View.OnClickListener {
    private static final List<AllPlayButtonView> buttons = new CopyOnWriteArrayList<AllPlayButtonView>();
    private boolean connected;

    public AllPlayButtonView(Context context) {
        this(context, null);
    }

    public AllPlayButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        b();
        setOnClickListener(this);
    }

    public static List<AllPlayButtonView> getAllPlayButtonViews() {
        return buttons;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        buttons.add(this);
        a(AllPlayManager.getInstance().hasActiveZone());
        AllPlayManager.getInstance().registerButton(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        buttons.remove(this);
        super.onDetachedFromWindow();
    }

    public void onClick(View view) {
        AllPlayDeviceDialog.getInstance(getContext()).showDeferred();
    }

    /** Shows whether a zone is the output. */
    public void a(final boolean connected) {
        post(() -> {
            this.connected = connected;
            if (connected) {
                a();
            } else {
                b();
            }
        });
    }

    /** Starts the busy animation. */
    public void d() {
        post(() -> {
            c();
            Drawable background = getBackground();
            if (background instanceof AnimationDrawable) {
                ((AnimationDrawable) background).start();
            }
        });
    }

    /** Stops the busy animation. */
    public void e() {
        post(() -> {
            Drawable background = getBackground();
            if (background instanceof AnimationDrawable) {
                ((AnimationDrawable) background).stop();
            }
            setBackground(null);
            a(connected);
        });
    }

    /** Shows the connected image. */
    protected void a() {
        setImageResource(ResourceIds.Drawable.btn_allplay_checked);
    }

    /** Shows the image with no zone playing. */
    protected void b() {
        setImageResource(ResourceIds.Drawable.btn_allplay_normal_gray);
    }

    /** Sets the animated background. */
    protected void c() {
        setBackgroundResource(ResourceIds.Drawable.allplay_button_anim);
    }
}
