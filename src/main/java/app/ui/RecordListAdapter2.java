/*
 * Binds recording entries to list rows with type, time and download or playback controls. Each
 * entry is a map holding a ProtocolMessages.StatusRecord under sRecordFile plus statue, index,
 * totalSize and currentSize values. The row's controls are chosen from statue together with the
 * static RecodeListFragment.downloadingIndex. Statue 0 to 3 on the row at that index show the
 * download, in-progress and progress bar states, statue 4 on any row shows play and delete
 * buttons, and everything else falls back to a plain download button. Button and row taps go out
 * through OnRecordActionListener with the position and values read from the map.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.raltazo.acebell.R;

import app.codec.LanguageUtil;
import app.recode.RecodeListFragment;
import app.util.ProtocolMessages;

import java.util.List;
import java.util.Map;

public class RecordListAdapter2 extends BaseAdapter {
    private OnRecordActionListener listener;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Each map needs sRecordFile as a StatusRecord and statue as an Integer. The index entry is
     * read through toString and parsed, and totalSize and currentSize are read as Integer in the
     * progress states.
     */
    private List<Map<String, Object>> records;

    public RecordListAdapter2(Context context, List<Map<String, Object>> list) {
        this.context = context;
        records = list;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public interface OnRecordActionListener {
        /**
         * In this adapter's calls, path is always the literal recode and time carries the map's
         * parsed index value.
         */
        void onPlayClick(int index, String path, int time);

        void onDownloadClick(int index);

        void onDownloadingClick(ProtocolMessages.StatusRecord record, int currentIndex);

        void onDeleteClick(int index, int time);

        /**
         * Receives record.channel converted to milliseconds, together with the position.
         */
        void onRecordClick(long record, int currentIndex);
    }

    /**
     * Replaces one entry in place; index must lie within the list or List.set throws.
     */
    public void updateRecord(int index, Map<String, Object> file) {
        records.set(index, file);
        notifyDataSetChanged();
    }

    public void replaceRecords(List<Map<String, Object>> list) {
        records = list;
        notifyDataSetChanged();
    }

    public void setPlayListener(OnRecordActionListener listener) {
        this.listener = listener;
    }


    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_recode_list, null);
            holder = new ViewHolder();
            holder.timeText = (TextView) convertView.findViewById(R.id.tv_recode_time);
            holder.typeText = (TextView) convertView.findViewById(R.id.tv_type);
            holder.playButton = (ImageButton) convertView.findViewById(R.id.ibtn_recode_play);
            holder.statusButton = (ImageButton) convertView.findViewById(R.id.recode_statue);
            holder.typeIcon = (ImageButton) convertView.findViewById(R.id.ibtn_image_type);
            holder.deleteButton = (ImageButton) convertView.findViewById(R.id.recode_delete);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressbar1);
            convertView.setTag(holder);
        } else holder = (ViewHolder) convertView.getTag();
        // Rows are filled only when the list has entries; otherwise the view is returned
        // unchanged.
        if (records.size() > 0) {
            // A null value goes to the placeholder branch at the end, while a value of another
            // type throws ClassCastException here.
            final ProtocolMessages.StatusRecord record = (ProtocolMessages.StatusRecord) records.get(position).get("sRecordFile");
            if (record != null) {
                // Mode 0 is shown as the alarm type; every other mode is shown as the plan type.
                if (record.mode == 0) {
                    holder.typeText.setText(R.string.recode_alarm);
                    holder.typeIcon.setImageResource(R.mipmap.recode_list_alarm_bg);
                } else {
                    holder.typeText.setText(R.string.recode_plan);
                    holder.typeIcon.setImageResource(R.mipmap.recode_list_plan_bg);
                }
                // channel is taken as seconds, and the long literal makes the product a long. For
                // example, a channel of 60 becomes 60000 ms.
                final long time = record.channel * 1000L;
                // A zero result shows a fixed error text instead of a formatted time.
                if (time != 0) {
                    holder.timeText.setText(LanguageUtil.formatTime(time, false));
                } else holder.timeText.setText("time error");
                // Unboxing cast, so statue must be present and an Integer or this throws.
                int statue = (int) records.get(position).get("statue");
                // States 0 to 3 apply only to the row at downloadingIndex. At any other position
                // they fall through to the final branch and show the plain download button.
                if (statue == 0 && RecodeListFragment.downloadingIndex == position) {
                    holder.deleteButton.setVisibility(View.GONE);
                    holder.statusButton.setImageResource(R.mipmap.recode_list_download_bg);
                    holder.statusButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onDownloadClick(position);
                        }
                    });
                } else if (statue == 1 && RecodeListFragment.downloadingIndex == position) {
                    // State 1 only hides delete and removes the button's click action, leaving its
                    // image and the progress bar as they were.
                    holder.deleteButton.setVisibility(View.GONE);
                    holder.statusButton.setOnClickListener(null);
                } else if (statue == 2 && RecodeListFragment.downloadingIndex == position) {
                    // State 2 starts the progress bar: its maximum becomes totalSize, progress
                    // resets to 0, and the bar takes the hidden status button's place.
                    holder.deleteButton.setVisibility(View.GONE);
                    holder.statusButton.setAnimation(null);
                    holder.statusButton.setImageResource(R.mipmap.recode_list_download_bg);
                    holder.statusButton.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.VISIBLE);
                    int totalSize = (int) records.get(position).get("totalSize");
                    holder.progressBar.setMax(totalSize);
                    holder.progressBar.setProgress(0);
                } else if (statue == 3 && RecodeListFragment.downloadingIndex == position) {
                    // State 3 moves the bar to currentSize against the maximum set in state 2, and
                    // tapping the bar reports the StatusRecord and position.
                    holder.deleteButton.setVisibility(View.GONE);
                    holder.statusButton.setAnimation(null);
                    holder.statusButton.setImageResource(R.mipmap.recode_list_download_bg);
                    holder.statusButton.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.VISIBLE);
                    int currentSize = (int) records.get(position).get("currentSize");
                    holder.progressBar.setProgress(currentSize);

                    holder.progressBar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onDownloadingClick(record, position);
                        }
                    });

                } else if (statue == 4 && RecodeListFragment.downloadingIndex == position) {
                    // This branch binds the same play and delete buttons as state 4 on other rows;
                    // the other branch also clears the status button's animation.
                    holder.deleteButton.setVisibility(View.VISIBLE);
                    holder.progressBar.setVisibility(View.GONE);
                    holder.statusButton.setVisibility(View.VISIBLE);
                    holder.statusButton.setImageResource(R.drawable.btn_recode_play);

                    holder.statusButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                // The map's index entry is parsed from its string form and sent as
                                // the time argument.
                                listener.onPlayClick(position, "recode", Integer.parseInt(records.get(position).get("index").toString()));
                            } else {
                                ProtocolMessages.showToast(context, "iPlayRecodeListener is null");
                            }
                        }
                    });
                    holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onDeleteClick(position, Integer.parseInt(records.get(position).get("index").toString()));
                            } else {
                                ProtocolMessages.showToast(context, "iPlayRecodeListener is null");
                            }
                        }
                    });
                } else if (statue == 4) {
                    // State 4 on a row other than downloadingIndex still shows the finished
                    // playback controls.
                    holder.deleteButton.setVisibility(View.VISIBLE);
                    holder.statusButton.setAnimation(null);
                    holder.progressBar.setVisibility(View.GONE);
                    holder.statusButton.setVisibility(View.VISIBLE);
                    holder.statusButton.setImageResource(R.drawable.btn_recode_play);

                    holder.statusButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onPlayClick(position, "recode", Integer.parseInt(records.get(position).get("index").toString()));
                            } else {
                                ProtocolMessages.showToast(context, "iPlayRecodeListener is null");
                            }
                        }
                    });
                    holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onDeleteClick(position, Integer.parseInt(records.get(position).get("index").toString()));
                            } else {
                                ProtocolMessages.showToast(context, "iPlayRecodeListener is null");
                            }
                        }
                    });
                } else {
                    // Resets the row to its idle download look, undoing visibilities a recycled
                    // row may carry from a progress or playback state.
                    holder.deleteButton.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.GONE);
                    holder.statusButton.setVisibility(View.VISIBLE);
                    holder.statusButton.setImageResource(R.mipmap.recode_list_download_bg);
                    holder.statusButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onDownloadClick(position);
                        }
                    });
                    holder.statusButton.setAnimation(null);
                }

                // A row tap sends the millisecond time computed above and the position.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onRecordClick(time, position);
                        } else {
                            ProtocolMessages.showToast(context, "iPlayRecodeListener is null");
                        }
                    }
                });
            } else {
                // A null StatusRecord shows the alarm type and an unknown time; the row keeps
                // whatever click actions the recycled view already had.
                holder.typeText.setText(R.string.recode_alarm);
                holder.typeIcon.setBackgroundResource(R.mipmap.recode_list_alarm_bg);
                holder.timeText.setText("unkown");
                holder.statusButton.setImageResource(R.mipmap.recode_list_download_bg);
            }
        }
        return convertView;
    }

    /**
     * Child views of one row, cached in the row's tag.
     */
    private class ViewHolder {
        TextView timeText, typeText;
        ImageButton playButton, statusButton, typeIcon, deleteButton;
        ProgressBar progressBar;
    }
}
