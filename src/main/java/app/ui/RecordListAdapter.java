/*
 * Lists device events for one camera, each row showing time, source device, an event-type label
 * and icon. Each row also has controls that depend on the event's download status. A
 * RecordPlayListener receives play, download, delete and time-based play requests by list
 * position. Each request passes through ClickGuard.isClickAllowed, and a tap does nothing when
 * that check refuses. The header and download-button flags are read at bind time and their setters
 * do not notify the list, so it must be redrawn after changing them.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltazo.acebell.R;
import com.tutk.IOTC.AVIOCTRLDEFs;

import java.util.ArrayList;

import app.codec.ClickGuard;
import app.codec.LanguageUtil;
import app.util.ProtocolMessages;

public class RecordListAdapter extends BaseAdapter {
    private Context context;
    /**
     * Held by reference; each event is read by position at bind, and its download fields decide
     * the row's controls.
     */
    private ArrayList<AVIOCTRLDEFs.SAvEvent2> events;
    private LayoutInflater inflater;
    private RecordPlayListener playListener;
    /**
     * Both flags default to false, and changing them does not notify the list.
     */
    private boolean showHeader = false, showDownloadButton = false;
    private String label = "";
    private int labelIndex = 0;
    private String cameraUid;

    public RecordListAdapter(Context context, ArrayList<AVIOCTRLDEFs.SAvEvent2> events, String cameraUid) {
        this.context = context;
        this.events = events;
        this.cameraUid = cameraUid;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setLabel(String label, int labelIndex) {
        this.label = label;
        this.labelIndex = labelIndex;
    }

    public void setShowHeader(boolean showHeader) {
        this.showHeader = showHeader;
    }

    public void setShowDownloadButton(boolean showDownloadButton) {
        this.showDownloadButton = showDownloadButton;
    }

    public void setPlayListener(RecordPlayListener playListener) {
        this.playListener = playListener;
    }

    @Override
    public int getCount() {
        return events.size();
    }


    @Override
    public Object getItem(int position) {
        return events.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        RecordViewHolder holder = null;
        if (convertView == null) {
            // A new row is inflated without a parent and its views are cached in a holder tag.
            // Recycled rows reuse that holder, so each visibility and listener below is set again
            // on every bind.
            convertView = inflater.inflate(R.layout.item_recode_list1, null);
            holder = new RecordViewHolder();
            holder.timeText = (TextView) convertView.findViewById(R.id.tv_recode_time);
            holder.typeText = (TextView) convertView.findViewById(R.id.tv_type);
            holder.icon = (ImageView) convertView.findViewById(R.id.ibtn_image_type);

            holder.stateButton = (ImageButton) convertView.findViewById(R.id.recode_state);
            holder.deleteButton = (ImageButton) convertView.findViewById(R.id.recode_delete);

            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressbar1);
            holder.processRow = (RelativeLayout) convertView.findViewById(R.id.rl_process);
            holder.processText = (TextView) convertView.findViewById(R.id.tv_process);

            holder.fromText = (TextView) convertView.findViewById(R.id.tv_from);
            holder.notifyText = (TextView) convertView.findViewById(R.id.tv_notify);
            holder.pushLineText = (TextView) convertView.findViewById(R.id.tv_pushline);
            holder.lineText = (TextView) convertView.findViewById(R.id.tv_line);

            convertView.setTag(holder);
        } else {
            holder = (RecordViewHolder) convertView.getTag();
        }

        // Status, download state and file sizes are read from this same event object, so changes
        // to it appear only after the row is rebound.
        AVIOCTRLDEFs.SAvEvent2 event = events.get(position);
        byte[] utctime = event.utctime;
        byte eventType = event.event;
        // The event's UTC bytes are parsed into a time object that is formatted here for display.
        // It is kept final so the row click can send it back as bytes.
        final AVIOCTRLDEFs.STimeDay day = new AVIOCTRLDEFs.STimeDay(utctime);
        long millis = day.getTimeInMillis();

        holder.timeText.setText(LanguageUtil.formatTime(millis, false));

        holder.fromText.setText(context.getString(R.string.event_from) + " "+event.devname);

        //first item: show header
        if (showHeader && position == 0) {
            holder.notifyText.setVisibility(View.VISIBLE);
            holder.pushLineText.setVisibility(View.VISIBLE);
            holder.lineText.setVisibility(View.GONE);
        } else {
            holder.notifyText.setVisibility(View.GONE);
            holder.pushLineText.setVisibility(View.GONE);
            holder.lineText.setVisibility(View.VISIBLE);
        }


        // Types 0 to 6 each set a label and icon, except 5. For 5 or any other value, both stay
        // cleared.
        holder.typeText.setText("");
        holder.icon.setImageDrawable(null);
        if (eventType == 0) {
            holder.typeText.setText(context.getString(R.string.event_calling));
            holder.icon.setImageResource(R.mipmap.event_calling);
        } else if (eventType == 1) {
            holder.typeText.setText(context.getString(R.string.event_pir_alarm));
            holder.icon.setImageResource(R.mipmap.event_motion);
        } else if (eventType == 2) {
            holder.typeText.setText(context.getString(R.string.event_message));
            holder.icon.setImageResource(R.mipmap.event_message);
        } else if (eventType == 3) {
            holder.typeText.setText(context.getString(R.string.event_unlock));
            holder.icon.setImageResource(R.mipmap.event_unlock);
        } else if (eventType == 4) {
            holder.typeText.setText(context.getString(R.string.event_unload_alarm));
            holder.icon.setImageResource(R.mipmap.event_unload);
        } else if (eventType == 5) {
            //not show
        } else if (eventType == 6) {
            holder.typeText.setText(context.getString(R.string.event_monitor));
            holder.icon.setImageResource(R.mipmap.event_live);
        }

        // Every download_status branch below sets the state button's visibility again, so this
        // value is overridden by the end of the bind.
        if (event.status == 1) {
            holder.stateButton.setVisibility(View.VISIBLE);
        } else {
            holder.stateButton.setVisibility(View.GONE);
        }

        int download_status = event.download_status;
        // Status 1 shows the progress row instead of the delete and state buttons, and tapping the
        // progress row asks for plain playback.
        if (download_status == 1) {
            holder.deleteButton.setVisibility(View.GONE);
            holder.stateButton.setVisibility(View.GONE);
            holder.processRow.setVisibility(View.VISIBLE);

            // The bar's maximum is the total file size and its progress is the downloaded amount,
            // so no scaling is needed. With a total of 0 the bar stays at 0 and the text reads 0%,
            // which also avoids dividing by zero.
            holder.progressBar.setMax(event.event_file_all_size);
            holder.progressBar.setProgress(0);

            if (event.event_file_all_size == 0) {
                holder.processText.setText("0%");
            } else {
                // The percentage is truncated, not rounded, by cutting its decimal text at the
                // dot: 1 of 3 gives about 33.33, shown as 33%.
                String value = String.valueOf(((double) event.event_file_download_size / (double) event.event_file_all_size) * 100);

                String values = value.substring(0, value.indexOf("."));
                holder.processText.setText(values + "%");

                holder.progressBar.setProgress(event.event_file_download_size);
            }

            if (playListener != null) {
                // The guard is checked at tap time, and a refused tap returns without calling the
                // listener.
                holder.processRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //播放前，先判断限制
                        if (!ClickGuard.isClickAllowed())
                            return;

                        playListener.onPlayRecord(position);
                    }
                });
            }

        } else if (download_status == 4) {
            // Status 4 fills the bar and shows delete plus a play-styled state button, whose tap
            // asks for playback tagged with the source string recode.
            holder.progressBar.setProgress(event.event_file_all_size);
            holder.deleteButton.setVisibility(View.VISIBLE);

            holder.processRow.setVisibility(View.GONE);
            holder.stateButton.setVisibility(View.VISIBLE);
            holder.stateButton.setImageResource(R.mipmap.recode_list_play_no_select_bg);
            if (playListener != null) {
                holder.stateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //播放前，先判断限制
                        if (!ClickGuard.isClickAllowed())
                            return;

                        playListener.onPlayRecordWithSource(position, "recode");
                    }
                });
            }

        } else {
            // Any other status shows the download-styled state button only when showDownloadButton
            // is on, and its tap asks for a download.
            holder.deleteButton.setVisibility(View.GONE);
            holder.stateButton.setImageResource(R.mipmap.recode_list_download_bg);
            if (showDownloadButton) {
                holder.stateButton.setVisibility(View.VISIBLE);
            } else {
                holder.stateButton.setVisibility(View.GONE);
            }
            holder.processRow.setVisibility(View.GONE);
            if (playListener != null) {
                holder.stateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        //播放前，先判断限制
                        if (!ClickGuard.isClickAllowed()) return;

                        playListener.onDownloadRecord(position);
                    }
                });
            }
        }

        // Delete and whole-row taps are wired only when a listener exists; the row tap sends the
        // parsed event time as bytes, along with the position.
        if (playListener != null) {
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //删除前，先判断限制
                    if (!ClickGuard.isClickAllowed())
                        return;
                    playListener.onDeleteRecord(position);
                }
            });


            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //播放前，先判断限制
                    if (!ClickGuard.isClickAllowed())
                        return;
                    playListener.onPlayRecordTime(day.toByteArray(),position);
                }
            });

        } else {
            // With no listener, none of the handlers above are attached, and this message goes to
            // ProtocolMessages.showToast.
            ProtocolMessages.showToast(context,"iPlayRecodeListener is null");
        }


        return convertView;
    }

    /**
     * Caches each row's views once per inflated layout.
     */
    private class RecordViewHolder {
        TextView timeText;
        TextView typeText;

        ImageView icon;

        ImageButton stateButton;
        ImageButton deleteButton;

        ProgressBar progressBar;
        RelativeLayout processRow;
        TextView processText;
        private TextView fromText;
        private TextView notifyText;
        private TextView pushLineText;
        private TextView lineText;
    }

    /**
     * Every callback receives the adapter position of the tapped row, which indexes the events
     * list.
     */
    public interface RecordPlayListener {
        void onPlayRecord(int pos);

        void onDeleteRecord(int pos);

        void onPlayRecordWithSource(int pos, String source);

        void onDownloadRecord(int pos);

        void onPlayRecordTime(byte[] timeArray, int pos);
    }
}
