package com.qualcomm.qce.allplay.clicksdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * Stand-in for the AllPlay click SDK's volume bar: a SeekBar whose touch can be switched off
 * (a(false)) while another bar moves the volume.
 */
public class AllPlayVolumeSeekBar extends SeekBar {
    /** Told when the volume bars hold still for a moving one. */
    public interface a {
        void setVolumeSuspended(boolean suspended);
    }

    private boolean touchEnabled = true;

    public AllPlayVolumeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets whether touch moves the bar. */
    public void a(boolean touchEnabled) {
        this.touchEnabled = touchEnabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return touchEnabled && super.onTouchEvent(event);
    }
}
