/*
 * Builds and shows a one-button message dialog through a lazily created shared instance. The
 * dialog shown most recently is kept in a field so that a later dismiss() call can close it. The
 * button only runs the caller's listener, so closing the dialog is up to that listener.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.raltazo.acebell.R;

public class AlertDialogHelper {

    /**
     * Created on the first getInstance() call and reused on every later call.
     */
    private static AlertDialogHelper instance;
    private Dialog dialog;

    public static AlertDialogHelper getInstance() {
        if (instance == null) {
            instance = new AlertDialogHelper();
        }
        return instance;
    }

    /**
     * dialog is null until showSingleButtonDialog has run, so this must only be called after a
     * show.
     */
    public void dismiss() {
        dialog.dismiss();
    }

    public void showSingleButtonDialog(Context context, String title, String mesg, String single, View.OnClickListener onSingle) {
        dialog = new Dialog(context, R.style.ThemeDialogCustom1);
        dialog.setContentView(R.layout.dialog_mesg_single_button);
        TextView t1 = (TextView) dialog.findViewById(R.id.tv_title);
        TextView tm = (TextView) dialog.findViewById(R.id.tv_mesg);
        TextView ll = (TextView) dialog.findViewById(R.id.tv_ok);
        t1.setText(title);
        tm.setText(mesg);
        ll.setText(single);
        ll.setOnClickListener(onSingle);
        // With both flags off, neither the back key nor a touch outside the dialog closes it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }
}
