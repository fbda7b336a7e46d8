/*
 * Shows one custom-layout toast at a time. show builds and displays a toast only when none is
 * held. The held toast is released either by cancel or when its view detaches from the window at
 * the end of its display. A call to show while a toast is still held is ignored, text included.
 */
package app.ui;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.raltazo.acebell.R;

public class ToastHelper {
    private Toast toast = null;
    private ToastHelper instance = null;

    public void cancel(){
        if(toast != null){
            Log.i("aaaa","canceltoast");
            toast.cancel();
            toast = null;
        }
    }



    public void show(Context context, ViewGroup vdp, String content){
        if(toast == null){
            // vdp only supplies layout params; the inflated layout is not attached to it and
            // becomes the toast's view.
            View myLayout = LayoutInflater.from(context).inflate(R.layout.toast_mesg, vdp, false);
            TextView tv = (TextView) myLayout.findViewById(R.id.tv_toast_mesg);

            tv.setText(content);
            toast = new Toast(context);
            toast.setView(myLayout);

            myLayout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    System.out.println("------onViewAttachedToWindow");
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    System.out.println("------onViewDetachedFromWindow");
                    // Clearing the reference here lets the next show create a new toast once this
                    // one has left the screen.
                    toast = null;
                }
            });

            toast.setDuration(Toast.LENGTH_SHORT);
            toast.show();
        }
    }

}
