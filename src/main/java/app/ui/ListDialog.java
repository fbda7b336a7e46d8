/*
 * Shows a dialog with a title, a list that SoundSelectAdapter renders from string maps, and left
 * and right buttons. show creates the dialog and the adapter, and later calls to updateItems pass
 * new items to that adapter; before show, updateItems does nothing. Row taps and both buttons are
 * reported to the ListDialogListener. That listener may be set at any time, since each callback
 * reads the field when it fires.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.raltazo.acebell.R;

import java.util.List;
import java.util.Map;

public class ListDialog {
    private Dialog dialog;

    private ListView listView;
    private TextView titleView;
    private SoundSelectAdapter adapter;
    private List<Map<String, String>> items;
    private ListDialogListener listener;

    public interface ListDialogListener{
        void onItemClick(int position);
        void onLeftClick();
        void onRightClick();
    }

    public void updateItems(List<Map<String, String>> strs){
        if(adapter != null){
            adapter.setItems(strs);
        }
    }

    public void setListener(ListDialogListener listener) {
        this.listener = listener;
    }

    public void show(Context context, List<Map<String, String>> strs, String title){
        dialog = new Dialog(context, R.style.ThemeDialogCustom1);
        dialog.setContentView(R.layout.dialog_comm_list_mesg);

        listView = (ListView) dialog.findViewById(R.id.lv_list);
        titleView = (TextView) dialog.findViewById(R.id.tv_title);

        titleView.setText(title);
        items = strs;

        adapter = new SoundSelectAdapter(context, items);
        listView.setAdapter(adapter);

        // Row taps do not dismiss the dialog.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(listener != null){
                    listener.onItemClick(position);
                }
            }
        });

        TextView left = dialog.findViewById(R.id.tv_left);
        TextView right = dialog.findViewById(R.id.tv_right);

        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons dismiss the dialog first and only then notify the listener, so any
                // dialog the listener opens appears after this one has closed.
                dialog.dismiss();
                if(listener != null){
                    listener.onLeftClick();
                }
            }
        });

        right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if(listener != null){
                    listener.onRightClick();
                }
            }
        });


        dialog.show();

    }
}
