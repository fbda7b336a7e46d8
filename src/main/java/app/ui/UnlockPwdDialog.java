/*
 * Shows a PIN dialog of four separate text boxes whose focus moves forward when a box gets text
 * and back when one is emptied, and getPin joins the four boxes into one string. The OK button
 * only runs the caller's listener, so closing after a confirm is left to dismissDialog; the close
 * icon dismisses and, on devices with a navigation bar, resets the activity's status bar through
 * StatusBarUtil. All box and button fields are set only by showUnlockDialog, so the other methods
 * must run after it.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import app.codec.AppUtils;
import com.raltazo.acebell.R;
import com.jaeger.library.StatusBarUtil;

public class UnlockPwdDialog {
    private Dialog dialog;
    private EditText et_pwd1;

    public void dismissDialog() {
        dialog.dismiss();
    }


    private EditText et_pwd2;

    private EditText et_pwd3;
    private EditText et_pwd4 = null;


    private Button btn_pwd_ok;
    private ImageView iv_close_pwd_dailog;

    /**
     * Concatenates the boxes in order 1 to 4, e.g. "1", "2", "3", "4" gives "1234"; empty boxes
     * add nothing, so a partly filled dialog returns a shorter string.
     */
    public String getPin() {

        return et_pwd1.getText().toString() + et_pwd2.getText().toString()
                + et_pwd3.getText().toString() + et_pwd4.getText().toString();
    }

    public void showUnlockDialog(Context context, View.OnClickListener clicklistener) {

        dialog = new Dialog(context, R.style.ThemeDialogCustom1);
        dialog.setContentView(R.layout.dialog_input_unlock_pwd);
        et_pwd1 = (EditText) dialog.findViewById(R.id.et_input_pwd1);
        et_pwd2 = (EditText) dialog.findViewById(R.id.et_input_pwd2);
        et_pwd3 = (EditText) dialog.findViewById(R.id.et_input_pwd3);
        et_pwd4 = (EditText) dialog.findViewById(R.id.et_input_pwd4);
        btn_pwd_ok = (Button) dialog.findViewById(R.id.btn_ok);
        iv_close_pwd_dailog = (ImageView) dialog.findViewById(R.id.iv_close_dialog);
        // Box 1 only moves focus forward; there is no box before it to fall back to.
        et_pwd1.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every change, so any non-empty text here, typed or pasted, sends focus
                // to box 2.
                if (et_pwd1.getText().length() > 0) {
                    et_pwd2.requestFocus();
                    et_pwd2.findFocus();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        et_pwd2.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Middle boxes move both ways: emptying box 2 returns to box 1, and any text in it
                // moves on to box 3. Typing 1, 2, 3, 4 thus walks focus from box 1 to box 4.
                if (et_pwd2.getText().length() == 0) {
                    et_pwd1.requestFocus();

                    et_pwd1.findFocus();
                } else {
                    et_pwd3.requestFocus();
                    et_pwd3.findFocus();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        et_pwd3.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same rule one step later: empty goes back to box 2, non-empty on to box 4.
                if (et_pwd3.getText().length() == 0) {
                    et_pwd2.requestFocus();

                    et_pwd2.findFocus();
                } else {
                    et_pwd4.requestFocus();
                    et_pwd4.findFocus();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        et_pwd4.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Box 4 is last, so text in it keeps focus there; only clearing it steps back to
                // box 3.
                if (et_pwd4.getText().length() == 0) {
                    et_pwd3.requestFocus();

                    et_pwd3.findFocus();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The OK click belongs to the caller; nothing here checks that all four boxes are filled.
        btn_pwd_ok.setOnClickListener(clicklistener);
        iv_close_pwd_dailog.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dismissDialog();
                // context must be an Activity on this path, or the casts throw ClassCastException.
                // The window is made not focusable around the StatusBarUtil.setTranslucentForImageView call, and the flag
                // is cleared right after.
                if (AppUtils.hasNavigationBar(context)) {
                    ((Activity) context).getWindow().setFlags(
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    // Alpha 0 requests a fully transparent status bar, and null means no view is
                    // offset below it.
                    StatusBarUtil.setTranslucentForImageView(((Activity) context), 0,
                            null);
                    ((Activity) context).getWindow().clearFlags(
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                }
            }
        });
        dialog.show();
    }
}
