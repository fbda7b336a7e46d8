/*
 * Builds three variants of a single-field input dialog and keeps the current field and eye icon in
 * fields, so getInputText and togglePasswordVisibility can read them after a show call. Each show
 * call creates a new Dialog and replaces the shared references, so dismissDialog and the getters
 * only reach the dialog shown last. The two buttons run the caller's listeners, and nothing here
 * closes the dialog except dismissDialog.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.text.InputFilter;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.ProtocolMessages;
import com.raltazo.acebell.R;

public class PasswordInputDialog {
    private Dialog dialog;
    private EditText et_input_name = null;
    /**
     * Starts true and is set to false only by showInputDialogWithIcon and by
     * togglePasswordVisibility; the other two show methods leave it as it was.
     */
    private boolean passwordHide = true;

    /**
     * dialog is only set by the show methods, so calling this before any of them fails.
     */
    public void dismissDialog() {
        dialog.dismiss();
    }

    /**
     * Returns an empty string before any show call; afterwards it reads whichever field the last
     * dialog set.
     */
    public String getInputText() {
        if (et_input_name != null) {
            return et_input_name.getText().toString();
        }
        return "";
    }

    /**
     * Leaves the eye icon with the layout's own visibility and no click handler, and sets no input
     * type or length limit.
     */
    public void showInputDialog(Context context, String mTitle, String mLeft,
                                String mRight, View.OnClickListener leftCb,
                                View.OnClickListener rightCb) {
        dialog = new Dialog(context, R.style.ThemeDialogCustom1);
        dialog.setContentView(R.layout.dialog_input_something_mesg);
        TextView tv_title = (TextView) dialog.findViewById(R.id.tv_title);
        TextView tv_left = (TextView) dialog.findViewById(R.id.tv_left);
        TextView tv_right = (TextView) dialog.findViewById(R.id.tv_right);
        et_input_name = (EditText) dialog.findViewById(R.id.et_input_mesg);
        iv_pwd_show = (ImageView) dialog.findViewById(R.id.iv_hidepwd);

        tv_title.setText(mTitle);
        tv_left.setText(mLeft);
        tv_right.setText(mRight);

        tv_left.setOnClickListener(leftCb);
        tv_right.setOnClickListener(rightCb);

        dialog.show();
    }

    /**
     * Needs showInputDialog or showInputDialogWithIcon to have run first, because iv_pwd_show is
     * only set there. With empty text it only passes the login_pwd_empt string to
     * ProtocolMessages.showToast and leaves passwordHide unchanged.
     */
    public void togglePasswordVisibility(Context context) {
        // The flag flips on each call: true becomes false with masked text and add_showpwd_icon,
        // false becomes true with plain text and add_hidepwd_icon.
        if (et_input_name.getText().length() > 0)
            if (!passwordHide) {
                passwordHide = true;
                iv_pwd_show.setImageDrawable(context.getResources().getDrawable(R.mipmap.add_hidepwd_icon));
                et_input_name.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                passwordHide = false;
                iv_pwd_show.setImageDrawable(context.getResources().getDrawable(R.mipmap.add_showpwd_icon));
                et_input_name.setTransformationMethod(PasswordTransformationMethod.getInstance());

            }
        else {
            ProtocolMessages.showToast(context, context.getString(R.string.login_pwd_empt));
        }
    }

    public void showInputNameDialog(Context context, String mTitle, String mLeft,
                                    String mRight, View.OnClickListener leftCb,
                                    View.OnClickListener rightCb, int inputType, int lenght) {
        dialog = new Dialog(context, R.style.ThemeDialogCustom1);
        dialog.setContentView(R.layout.dialog_input_name_mesg);
        TextView tv_title = (TextView) dialog.findViewById(R.id.tv_title);
        TextView tv_left = (TextView) dialog.findViewById(R.id.tv_left);
        TextView tv_right = (TextView) dialog.findViewById(R.id.tv_right);
        et_input_name = (EditText) dialog.findViewById(R.id.et_input_mesg);

        // The caller supplies the input type; the length filter replaces any filters from the
        // layout, so lenght caps the character count, e.g. 16 stops typing after 16.
        et_input_name.setInputType(inputType);
        et_input_name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(lenght)});

        iv_pwd_show = (ImageView) dialog.findViewById(R.id.iv_hidepwd);
        // The name variant hides the eye icon fully, taking no space, yet still stores it in
        // iv_pwd_show.
        iv_pwd_show.setVisibility(View.GONE);
        tv_title.setText(mTitle);
        tv_left.setText(mLeft);
        tv_right.setText(mRight);

        tv_left.setOnClickListener(leftCb);
        tv_right.setOnClickListener(rightCb);

        dialog.show();
    }

    /**
     * Set by every show method and read by togglePasswordVisibility.
     */
    private ImageView iv_pwd_show = null;

    public void showInputDialogWithIcon(Context context, String mTitle, String mLeft,
                                        String mRight, View.OnClickListener leftCb,
                                        View.OnClickListener rightCb, View.OnClickListener onClickListener) {
        dialog = new Dialog(context, R.style.ThemeDialogCustom1);
        dialog.setContentView(R.layout.dialog_input_something_mesg);
        TextView tv_title = (TextView) dialog.findViewById(R.id.tv_title);
        TextView tv_left = (TextView) dialog.findViewById(R.id.tv_left);
        TextView tv_right = (TextView) dialog.findViewById(R.id.tv_right);
        et_input_name = (EditText) dialog.findViewById(R.id.et_input_mesg);
        iv_pwd_show = (ImageView) dialog.findViewById(R.id.iv_hidepwd);
        iv_pwd_show.setVisibility(View.VISIBLE);
        // Starts this variant at false, so its first toggle switches to plain text.
        passwordHide = false;

        tv_title.setText(mTitle);
        tv_left.setText(mLeft);
        tv_right.setText(mRight);

        tv_left.setOnClickListener(leftCb);
        tv_right.setOnClickListener(rightCb);

        // The icon's click goes to the caller's listener; nothing here links it to
        // togglePasswordVisibility.
        iv_pwd_show.setOnClickListener(onClickListener);
        dialog.show();
    }

}
