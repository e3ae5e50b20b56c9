/*
 * Action-bar variant of the AllPlay button view that keeps the base view's behaviour and only
 * supplies its own drawables: an animated background, a checked image and a normal gray image,
 * each set by one of three protected methods.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;

import com.qualcomm.qce.allplay.clicksdk.AllPlayButtonView;

public class AllPlayActionBarButton extends AllPlayButtonView
{
    public AllPlayActionBarButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
    
    public AllPlayActionBarButton(final Context context) {
        super(context);
    }
    
    // Sets the animated background.
    protected void c() {
        this.setBackgroundResource(ResourceIds.Drawable.allplay_actionbar_button_anim);
    }
    
    // Shows the checked image.
    protected void a() {
        this.setImageResource(ResourceIds.Drawable.btn_allplay_actionbar_checked);
    }
    
    // Shows the normal image.
    protected void b() {
        this.setImageResource(ResourceIds.Drawable.btn_allplay_actionbar_normal_gray);
    }
}
