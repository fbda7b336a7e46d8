/*
 * Builds one of two help dialogs over a list of maps rendered by HelpAdapter: a plain one anchored
 * to the top of the screen, and an animated one that adds a ripple effect, a looping scan line and
 * a background image. Each call creates a fresh Dialog and overwrites the dialog field, which the
 * close button's listener reads when tapped, so it dismisses whichever dialog was built last.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.raltazo.acebell.R;
import com.raltazo.acebell.touchView.RippleBackground;

import java.util.List;
import java.util.Map;

public class HelpDialog  {
    private Dialog dialog;
    private Context context;

    public void showHelpDialog(Context context, List<Map<String, Object>> listItems) {
        this.context = context;
        dialog = new Dialog(context, R.style.ThemeDialogCustom1);
        dialog.setContentView(R.layout.dialoglist_help_mesg);

        ImageButton ibtn_help_delete = (ImageButton) dialog.findViewById(R.id.ibtn_help_delete);
        ListView lv_help = (ListView) dialog.findViewById(R.id.lv_help);

        ibtn_help_delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        HelpAdapter adapter = new HelpAdapter(context, listItems);
        lv_help.setAdapter(adapter);

        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lParams = dialogWindow.getAttributes();
        // Places the plain dialog at the top of the window; the animated variant keeps the
        // placement given by its style.
        dialogWindow.setGravity(Gravity.TOP);
        dialog.onWindowAttributesChanged(lParams);

        dialog.show();
    }

    // 帮助的第二种方式
    public void showHelpAnimDialog(Context context, List<Map<String, Object>> listItems, int index) {

        this.context = context;
        dialog = new Dialog(context, R.style.ThemeDialogCustom1);
        dialog.setContentView(R.layout.dialoglist_help1_mesg);

        ImageButton ibtn_help_delete = (ImageButton) dialog.findViewById(R.id.ibtn_help_delete);
        ImageView iv_help_bg = (ImageView) dialog.findViewById(R.id.iv_help_bg);

        // The layout must hold a RippleBackground under the id content, or the cast or the following
        // call fails.
        RippleBackground rippleBackground = (RippleBackground) dialog.findViewById(R.id.content);
        rippleBackground.startRippleAnimation();

        ImageView scanLine = (ImageView) dialog.findViewById(R.id.iv_scan_line);
        // Moves the scan line straight down, from its start to 0.9 of the parent's height, with no
        // horizontal shift; for a 500 px parent that is 450 px per pass.
        TranslateAnimation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.9f);

        animation.setDuration(3500); // 设置动画持续时间
        // Runs forever, jumping back to the top after each pass instead of reversing.
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.RESTART);
        scanLine.startAnimation(animation);

        iv_help_bg.setImageResource(R.drawable.animation_help);

        ListView lv_help = (ListView) dialog.findViewById(R.id.lv_help);
        HelpAdapter adapter = new HelpAdapter(context, listItems);
        lv_help.setAdapter(adapter);

        ibtn_help_delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

}
