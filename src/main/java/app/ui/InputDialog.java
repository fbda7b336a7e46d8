/*
 * Shows a modal dialog with a title, a text field and two labelled buttons whose clicks go
 * straight to listeners supplied by the caller. show builds a new Dialog on each call and keeps it
 * and its text field for dismiss and getInputText. show must therefore run before dismiss, and
 * before show, getInputText returns an empty string.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.raltazo.acebell.R;

public class InputDialog {
    private Dialog dialog;

    private EditText input = null;

    private int inputType = 2;


    public void dismiss(){
        dialog.dismiss();
    }

    public int getInputType() {
        return inputType;
    }

    public String getInputText(){
        if(input != null){
            return input.getText().toString();
        }
        return "";
    }

    public void show(Context context, String title, String left, String right, View.OnClickListener leftListener, View.OnClickListener rightListener){
        dialog = new Dialog(context, R.style.ThemeDialogCustom1);
        dialog.setContentView(R.layout.dialog_device_share_mesg);

        TextView titleView = (TextView) dialog.findViewById(R.id.tv_title);
        TextView leftView = (TextView) dialog.findViewById(R.id.tv_left);
        TextView rightView = (TextView) dialog.findViewById(R.id.tv_right);

        input = (EditText) dialog.findViewById(R.id.et_input_mesg);

        titleView.setText(title);
        leftView.setText(left);
        rightView.setText(right);

        leftView.setOnClickListener(leftListener);
        rightView.setOnClickListener(rightListener);

        // Touches outside the dialog do not close it.
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();

    }
}
