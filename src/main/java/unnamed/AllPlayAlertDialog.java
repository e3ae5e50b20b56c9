/*
 * Builds an alert dialog from an inflated custom layout. The constructor fills the title and
 * message text views from its arguments, wires the layout's OK button to cancel the dialog, and
 * installs the layout with setView.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

class AllPlayAlertDialog extends AlertDialog
{
    public AllPlayAlertDialog(final Context context, final String title, final String message) {
        super(context);
        // The null parent is fine because the view is not attached here; setView below hands it to
        // the dialog.
        final View layout = LayoutInflater.from(context).inflate(ResourceIds.Layout.all_play_interruptible_dialog, null);
        ((TextView)layout.findViewById(ResourceIds.Id.alert_dialog_title)).setText(title);
        ((TextView)layout.findViewById(ResourceIds.Id.alert_dialog_message)).setText(message);
        ((Button)layout.findViewById(ResourceIds.Id.alert_dialog_ok_button)).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                Log.d("AllPlayAlertDialog", "onClick");
                // The id check limits the handler to the OK button. Calling cancel rather than
                // dismiss also fires any cancel listener set on the dialog.
                if (view.getId() == ResourceIds.Id.alert_dialog_ok_button) {
                    AllPlayAlertDialog.this.cancel();
                }
            }
        });
        this.setView(layout);
    }
}
