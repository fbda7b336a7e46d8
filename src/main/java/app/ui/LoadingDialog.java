package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.raltazo.acebell.R;

/**
 * A plain loading dialog: a spinner with a message. It stays until dismissed (or, when
 * cancelable, until Back is pressed).
 */
public class LoadingDialog extends Dialog {
    private final String message;
    private final boolean cancelable;

    public LoadingDialog(Context context, String message, boolean cancelable) {
        super(context, R.style.LodingDialog);
        this.message = message;
        this.cancelable = cancelable;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.progressdialog_mesg);
        getWindow().setGravity(Gravity.CENTER);
        setCancelable(cancelable);
        setCanceledOnTouchOutside(false);
        TextView mesgText = (TextView) findViewById(R.id.tv_loading_mesg);
        TextView timeView = (TextView) findViewById(R.id.tv_loading_time);
        // the shared layout also holds a countdown text, unused here
        if (timeView != null) {
            timeView.setVisibility(View.GONE);
        }
        if (message != null && !"".equals(message)) {
            mesgText.setVisibility(View.VISIBLE);
            mesgText.setText(message);
        } else {
            mesgText.setVisibility(View.INVISIBLE);
        }
    }
}
