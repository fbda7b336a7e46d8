// Stand-in for PromptDialog of PromptLibrary (me.leefeng.promptlibrary, me.leefeng:promptlibrary),
// which Maven Central does not serve. Only the members the app calls, written from the callers: a
// dialog at the bottom of the screen with a title line and one row per PromptButton; the first button
// passed (the callers' "cancel") sits apart at the bottom. A click closes the dialog and then calls the
// button's listener.
package me.leefeng.promptlibrary;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PromptDialog {

    /** Look of the sheet: corner radius and cell padding in dp, title colour and size in sp. */
    public static class Builder {
        float round = 8;
        float sheetCellPad = 12;
        int textColor = Color.DKGRAY;
        float textSize = 16;

        public Builder round(float round) {
            this.round = round;
            return this;
        }

        public Builder sheetCellPad(float sheetCellPad) {
            this.sheetCellPad = sheetCellPad;
            return this;
        }

        public Builder textColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        public Builder textSize(float textSize) {
            this.textSize = textSize;
            return this;
        }
    }

    private final Activity activity;
    private final Builder builder = new Builder();
    private Dialog dialog;

    public PromptDialog(Activity activity) {
        this.activity = activity;
    }

    /** The builder whose settings the next sheet shown by this dialog uses. */
    public Builder getDefaultBuilder() {
        return builder;
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    /**
     * Shows title over the buttons. buttons[0] is drawn last, apart from the others; cancelable lets
     * a touch outside or the back key close the sheet without a listener call.
     */
    public void showAlertSheet(String title, boolean cancelable, PromptButton... buttons) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        dismiss();
        final Dialog sheet = new Dialog(activity);
        sheet.requestWindowFeature(Window.FEATURE_NO_TITLE);
        sheet.setCancelable(cancelable);
        sheet.setCanceledOnTouchOutside(cancelable);

        int pad = dp(builder.sheetCellPad);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        LinearLayout group = new LinearLayout(activity);
        group.setOrientation(LinearLayout.VERTICAL);
        group.setBackground(roundedWhite());
        if (title != null && title.length() > 0) {
            TextView titleView = new TextView(activity);
            titleView.setText(title);
            titleView.setGravity(Gravity.CENTER);
            titleView.setTextColor(builder.textColor);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, builder.textSize);
            titleView.setPadding(pad, pad, pad, pad);
            group.addView(titleView, matchWrap());
        }
        for (int i = 1; i < buttons.length; i++) {
            group.addView(divider(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            group.addView(buttonView(sheet, buttons[i], pad), matchWrap());
        }
        root.addView(group, matchWrap());

        if (buttons.length > 0) {
            LinearLayout.LayoutParams lp = matchWrap();
            lp.topMargin = pad;
            View first = buttonView(sheet, buttons[0], pad);
            first.setBackground(roundedWhite());
            root.addView(first, lp);
        }

        sheet.setContentView(root);
        Window window = sheet.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        dialog = sheet;
        sheet.show();
    }

    /** A warning text over its buttons (cancel first, then the confirming one), in the middle of the screen. */
    public void showWarnAlert(String text, PromptButton... buttons) {
        showAlertSheet(text, true, buttons);
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setGravity(Gravity.CENTER);
        }
    }

    private View buttonView(final Dialog sheet, final PromptButton button, int pad) {
        TextView view = new TextView(activity);
        view.setText(button.getText());
        view.setTextColor(button.getTextColor());
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, builder.textSize);
        view.setGravity(Gravity.CENTER);
        view.setPadding(pad, pad, pad, pad);
        view.setClickable(true);
        android.graphics.drawable.StateListDrawable pressed = new android.graphics.drawable.StateListDrawable();
        pressed.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(button.getFocusBacColor()));
        view.setBackground(pressed);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sheet.dismiss();
                if (dialog == sheet) {
                    dialog = null;
                }
                if (button.getListener() != null) {
                    button.getListener().onClick(button);
                }
            }
        });
        return view;
    }

    private View divider() {
        View line = new View(activity);
        line.setBackgroundColor(0xFFDDDDDD);
        return line;
    }

    private GradientDrawable roundedWhite() {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(dp(builder.round));
        return bg;
    }

    private static LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private int dp(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, activity.getResources().getDisplayMetrics());
    }
}
