/*
 * Shows a list dialog of devices anchored to the top of the screen, remembers the row the user
 * last tapped, and hands that index to the subclass's onConfirmSelection when the right-hand
 * button is pressed. The highlight itself lives in DeviceListAdapter's static selectedPosition,
 * which the tap handler sets and both buttons clear.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.raltazo.acebell.R;

import java.util.List;
import java.util.Map;

public abstract class ChooseCameraDialog {
    private Dialog dialog;
    private Context context;
    /**
     * Index of the last tapped row, -1 until a tap, so confirming with no tap passes -1. It is not
     * reset when showChooseDialog runs again on the same instance.
     */
    private int selectId = -1;

    /**
     * dialog is set only by showChooseDialog, so call that first.
     */
    public void dismissDialog() {
        dialog.dismiss();
    }

    public void showChooseDialog(Context context, List<Map<String, String>> listItems) {
        this.context = context;
        dialog = new Dialog(context, R.style.ThemeDialogCustom1);
        dialog.setContentView(R.layout.dialog_sound_mesg);
        ListView lv_help = (ListView) dialog.findViewById(R.id.lv_sound);
        TextView tv_title = (TextView) dialog.findViewById(R.id.tv_title);
        tv_title.setText("\u9009\u62e9\u6444\u50cf\u5934");
        final DeviceListAdapter adapter = new DeviceListAdapter(context, listItems);

        lv_help.setAdapter(adapter);
        lv_help.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ChooseCameraDialog.this.selectId = position;
                adapter.setSelectedPosition(position);
                adapter.notifyDataSetChanged();
            }
        });


        TextView tv_sound_cancel = (TextView) dialog.findViewById(R.id.tv_left);
        TextView tv_sound_ok = (TextView) dialog.findViewById(R.id.tv_right);

        tv_sound_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Cleared after closing because selectedPosition is static and would otherwise
                // highlight the same row in the next list built.
                adapter.setSelectedPosition(-1);
            }
        });

        tv_sound_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onConfirmSelection(selectId);
                // Confirming leaves the dialog open and selectId unchanged; only the highlight is
                // cleared.
                adapter.setSelectedPosition(-1);
            }
        });

        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lParams = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.TOP);
        dialog.onWindowAttributesChanged(lParams);

        dialog.show();
    }

    public abstract void onConfirmSelection(int position);

}
