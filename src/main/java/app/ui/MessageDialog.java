/*
 * Shows two kinds of custom-themed dialog: a two-button confirm box and a full-screen guide
 * overlay with a close image. Each show call replaces the dialog field with a new dialog, and
 * dismiss() closes whichever was shown last. Neither dialog can be cancelled by the user, so the
 * click listeners passed in have to call dismiss().
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltazo.acebell.R;

public class MessageDialog {

    private MessageDialog instance = null;
    private Dialog dialog;

    /**
     * Requires a prior show call; before that, dialog is null.
     */
    public void dismiss() {
        dialog.dismiss();
    }

    public void showConfirmDialog(Context context, String title, String message,
                                  String left, String right,
                                  View.OnClickListener onLeftClick, View.OnClickListener onRightClick) {
        dialog = new Dialog(context, R.style.ThemeDialogCustom1);
        dialog.setContentView(R.layout.dialog_mesg);
        TextView tvTitle = (TextView) dialog.findViewById(R.id.tv_title);
        TextView tvMesg = (TextView) dialog.findViewById(R.id.tv_mesg);
        TextView left_button = (TextView) dialog.findViewById(R.id.tv_left);
        TextView right_button = (TextView) dialog.findViewById(R.id.tv_right);
        tvTitle.setText(title);
        tvMesg.setText(message);
        left_button.setText(left);
        right_button.setText(right);
        left_button.setOnClickListener(onLeftClick);
        right_button.setOnClickListener(onRightClick);
        // Not cancelable, so the back key and outside touches are ignored; only the two buttons'
        // listeners can end the dialog.
        dialog.setCancelable(false);
        dialog.show();
    }

    //展示引导界面
    public void showGuideDialog(Context context, View zhuanjian, int layoutId, View.OnClickListener onImageClick) {
        dialog = new Dialog(context, R.style.ThemeDialogCustom1);
        dialog.setContentView(R.layout.dialog_guide);
        RelativeLayout timeruler_layout = (RelativeLayout) dialog.findViewById(R.id.rl_guide_timeruler);
        ImageView close_image = (ImageView) dialog.findViewById(R.id.iv_timeruler_close);
        timeruler_layout.setVisibility(View.VISIBLE);
        close_image.setOnClickListener(onImageClick);
        // When an anchor view is given, the close image gets top padding so that its top sits
        // 105dp above the anchor's vertical centre.
        if (zhuanjian != null) {
            Resources resources = context.getResources();
            DisplayMetrics dm = resources.getDisplayMetrics();
            int px = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 105, dm);
            // getBottom() minus half the height is the anchor's centre in its parent's
            // coordinates. For example, bottom 600px, height 200px and density 2 (so px is 210)
            // give 600 - 100 - 210 = 290px of padding.
            int top = zhuanjian.getBottom() - zhuanjian.getHeight()/2 - px;
            close_image.setPadding(0, top, 0, 0);
        }
        dialog.setCancelable(false);
        dialog.show();
        Window window = dialog.getWindow();
        // Clearing the decor padding and setting both dimensions to MATCH_PARENT makes the overlay
        // fill the whole window edge to edge.
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
    }
}
