/*
 * Builds a password-change dialog with old, new and confirm fields. Each field has an eye icon
 * that switches its text between plain and masked. The dialog and fields exist only after show();
 * before that the getters return empty strings and dismiss() would hit a null dialog. The two
 * button listeners are attached as given, and nothing here closes the dialog on a tap, so callers
 * read the getters and call dismiss() themselves. Focus goes to the old-password field, and the
 * keyboard is requested shortly after showing.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltazo.acebell.R;

import app.util.ProtocolMessages;

import java.util.Timer;
import java.util.TimerTask;

public class ChangePwdDialog {

	private Dialog dialog;
	private EditText oldPwdEdit = null;
	private EditText newPwdEdit = null;
	private EditText confirmPwdEdit = null;
	private boolean isOldVisible = false;
	private boolean isNewVisible = false;
	private boolean isConfirmVisible = false;
	/**
	 * Needs a prior show(), because dialog is null until then.
	 */
	public void dismiss() {
		dialog.dismiss();
	}

	public String getNewPassword() {
		return newPwdEdit != null ? newPwdEdit.getText().toString() : "";
	}
	public String getConfirmPassword() {
		return confirmPwdEdit != null ? confirmPwdEdit.getText().toString() : "";
	}
	public String getOldPassword() {
		return oldPwdEdit != null ? oldPwdEdit.getText().toString() : "";
	}

	public void show(final Context context, View.OnClickListener leftClick,
			View.OnClickListener rightClick) {
		// Each call builds a new Dialog and rebinds all three fields, so the getters read from the
		// most recent show.
		dialog = new Dialog(context, R.style.ThemeDialogCustom1);
		dialog.setContentView(R.layout.dialog_chang_pw_mesg);
		oldPwdEdit= (EditText) dialog.findViewById(R.id.et_old_mesg);
		newPwdEdit = (EditText) dialog.findViewById(R.id.et_new_mesg);
		confirmPwdEdit = (EditText) dialog.findViewById(R.id.et_new_mesg2);
		TextView leftView = (TextView) dialog.findViewById(R.id.tv_left);
		TextView rightView = (TextView) dialog.findViewById(R.id.tv_right);

		/*显示密码*/
		final ImageView ivHideOld = (ImageView) dialog.findViewById(R.id.iv_hidepwd_old);
		// All three flags start true here, so the first tap on a non-empty field takes the else
		// branch. That branch masks the text with PasswordTransformationMethod and shows the
		// show-password icon, and the next tap reveals the text again.
		isOldVisible = true;
		isNewVisible = true;
		isConfirmVisible = true;
		ivHideOld.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the icon on an empty field does not toggle. It passes the login_pwd_empt
				// string to ProtocolMessages.showToast instead.
				if(oldPwdEdit.getText().length()>0) {
					if (!isOldVisible) {
						isOldVisible = true;
						ivHideOld.setImageDrawable(context.getResources().getDrawable(R.mipmap.add_hidepwd_icon));
						oldPwdEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					} else {
						isOldVisible = false;
						ivHideOld.setImageDrawable(context.getResources().getDrawable(R.mipmap.add_showpwd_icon));
						oldPwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
					}
				}else {
					ProtocolMessages.showToast(context, context.getString(R.string.login_pwd_empt));
				}
			}
		});


		final ImageView ivHidenew = (ImageView) dialog.findViewById(R.id.iv_hidepwd_new);
		// Same toggle as the old-password icon, driven by isNewVisible and newPwdEdit.
		ivHidenew.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(newPwdEdit.getText().length()>0) {
					if (!isNewVisible) {
						isNewVisible = true;
						ivHidenew.setImageDrawable(context.getResources().getDrawable(R.mipmap.add_hidepwd_icon));
						newPwdEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					} else {
						isNewVisible = false;
						ivHidenew.setImageDrawable(context.getResources().getDrawable(R.mipmap.add_showpwd_icon));
						newPwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
					}
				}else {
					ProtocolMessages.showToast(context, context.getString(R.string.login_pwd_empt));
				}
			}
		});

		final ImageView ivHideConfirm = (ImageView) dialog.findViewById(R.id.iv_hidepwd_confirm);
		// Same toggle for the confirm field, driven by isConfirmVisible.
		ivHideConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(confirmPwdEdit.getText().length()>0) {
					if (!isConfirmVisible) {
						isConfirmVisible = true;
						ivHideConfirm.setImageDrawable(context.getResources().getDrawable(R.mipmap.add_hidepwd_icon));
						confirmPwdEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					} else {
						isConfirmVisible = false;
						ivHideConfirm.setImageDrawable(context.getResources().getDrawable(R.mipmap.add_showpwd_icon));
						confirmPwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
					}
				}else {
					ProtocolMessages.showToast(context, context.getString(R.string.login_pwd_empt));
				}
			}
		});

		leftView.setOnClickListener(leftClick);
		rightView.setOnClickListener(rightClick);

		//为确保弹出瞬间获得焦点可输入并且弹出键盘
		oldPwdEdit.setFocusable(true);
		oldPwdEdit.setFocusableInTouchMode(true);
		oldPwdEdit.requestFocus();
		//延迟弹出软键盘
		(new Timer()).schedule(new TimerTask() {
			public void run() {
				InputMethodManager inputManager =(InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(oldPwdEdit,InputMethodManager.SHOW_FORCED);  //弹出输入框
			}
		}, 200);

		dialog.show();
	}

}
