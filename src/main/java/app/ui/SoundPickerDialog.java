/*
 * Dialog for picking one of four ringtones from a list: each tone plays when tapped, and the final
 * choice is reported through onSoundSelected, which subclasses implement. show() builds the dialog
 * and finds the list view before calling setupSoundList, which fills that view, so this order must
 * hold. The sounds list, selectedIndex and the single MediaPlayer are shared by the list's click
 * handler, the two buttons and dismiss(). Every path that ends the dialog stops and releases the
 * player.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.raltazo.acebell.R;

import app.codec.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class SoundPickerDialog {

    /**
     * Each entry holds the raw resource id under "sound", its resource entry name under
     * "soundName", and "1" or "0" under "select" to mark the chosen row for the adapter.
     */
    private List<Map<String, Object>> sounds = new ArrayList<>();
    private Dialog dialog;
    /**
     * Index into both sounds and AppUtils.soundResIds. The two orders match, so the index maps
     * back to a resource id. Defaults to the first tone.
     */
    private int selectedIndex = 0;
    private MediaPlayer player = null;
    private ListView listView;
    private ServiceDetailAdapter adapter;

    /**
     * Also run by the dismiss listener, so every way of closing the dialog passes through here and
     * frees the player.
     */
    public void dismiss() {
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
        }
        dialog.dismiss();
    }

    /**
     * Entries are appended to the field, so calling this twice on one instance doubles the rows.
     */
    public void setupSoundList(final Context context, String defaultSound) {
        //设置铃声列表
        final Map<String, Object> m0 = new HashMap<>();
        m0.put("sound", AppUtils.soundResIds[0]);
        m0.put("soundName", context.getResources().getResourceEntryName(AppUtils.soundResIds[0]));
        m0.put("select", "0");
        sounds.add(m0);
        final Map<String, Object> m1 = new HashMap<>();
        m1.put("sound", AppUtils.soundResIds[1]);
        m1.put("soundName", context.getResources().getResourceEntryName(AppUtils.soundResIds[1]));
        m1.put("select", "0");
        sounds.add(m1);
        final Map<String, Object> m2 = new HashMap<>();
        m2.put("sound", AppUtils.soundResIds[2]);
        m2.put("soundName", context.getResources().getResourceEntryName(AppUtils.soundResIds[2]));
        m2.put("select", "0");
        sounds.add(m2);
        final Map<String, Object> m3 = new HashMap<>();
        m3.put("sound", AppUtils.soundResIds[3]);
        m3.put("soundName", context.getResources().getResourceEntryName(AppUtils.soundResIds[3]));
        m3.put("select", "0");
        sounds.add(m3);
        // The default is matched against resource entry names. If none matches, no row is marked
        // and selectedIndex keeps its value.
        if (defaultSound != null) {
            for (Map<String, Object> m : sounds) {
                if (defaultSound.equals(m.get("soundName"))) {
                    m.put("select", "1");
                    selectedIndex = sounds.indexOf(m);
                } else {
                    m.put("select", "0");
                }
            }
        }
        adapter = new ServiceDetailAdapter(context, sounds);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                int sound = 0;
                for (int i = 0; i < sounds.size(); i++) {
                    // arg2 is the tapped position. Only that row is marked "1" and all others are
                    // reset to "0", so one row at most is selected.
                    if (i == arg2) {
                        selectedIndex = arg2;
                        sounds.get(i).put("select", "1");
                        sound = Integer.parseInt(sounds.get(i).get("sound")
                                .toString());
                    } else {
                        sounds.get(i).put("select", "0");
                    }
                }
                // 播放选择的铃声
                if (sound > 0) {
                    if (player != null) {
                        if (player.isPlaying()) {
                            player.stop();
                        }
                        player.release();
                        player = null;
                    }
                    player = MediaPlayer.create(context, sound);
                    try {
                        player.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Redraws the list so the adapter shows the new selection mark.
                adapter.notifyDataSetChanged();
            }
        });
    }

    public void show(final Context context, String sound) {
        dialog = new Dialog(context, R.style.ThemeDialogCustom1);
        dialog.setContentView(R.layout.dialog_sound_mesg);
        listView = (ListView) dialog.findViewById(R.id.lv_sound);
        setupSoundList(context, sound);
        final View left = dialog.findViewById(R.id.tv_left);
        final View right = dialog.findViewById(R.id.tv_right);
        left.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The buttons only stop a player that is playing. A finished or idle player is
                // released afterwards by dismiss(), through the dismiss listener.
                if (player != null && player.isPlaying()) {
                    player.stop();
                    player.release();
                    player = null;
                }
                dialog.dismiss();
            }
        });
        right.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player != null && player.isPlaying()) {
                    player.stop();
                    player.release();
                    player = null;
                }
                // Reports the selected tone's entry name and index; the left button closes without
                // reporting anything.
                onSoundSelected(context.getResources().getResourceEntryName(AppUtils.soundResIds[selectedIndex]), selectedIndex);
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dismiss();
            }
        });
        dialog.show();
    }

    public abstract void onSoundSelected(String sound, int id);
}
