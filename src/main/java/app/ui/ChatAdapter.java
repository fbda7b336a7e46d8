/*
 * Shows chat messages in a RecyclerView using two row layouts. getItemViewType returns 0 for
 * messages whose direction is "receive" and 1 for all others, and onCreateViewHolder inflates the
 * received or sent layout to match. onBindViewHolder fills the timestamp and content the same way
 * for either layout. setMessages replaces the whole list and redraws every row.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.raltazo.acebell.R;
import com.raltazo.acebell.activity.LifeEmailChatActivity;

import java.util.List;

public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ChatViewHolder> {

    private Context context;
    private LayoutInflater inflater;
    List<LifeEmailChatActivity.ChatMessage> messages;


    public void setMessages(List<LifeEmailChatActivity.ChatMessage> messages) {
        this.messages = messages;
        notifyDataSetChanged();
    }

    public ChatAdapter(Context context, List<LifeEmailChatActivity.ChatMessage> messages){
        this.context = context;
        this.messages = messages;
        inflater = LayoutInflater.from(context);
    }

    public class ChatViewHolder extends RecyclerView.ViewHolder{
        public TextView tvTimestamp;
        public TextView tvContent;
        public RelativeLayout layout;

        /**
         * Views are looked up only when flag is true; this adapter always passes true, so the text
         * fields are set for both layouts.
         */
        public ChatViewHolder(View v, boolean flag){
            super(v);
            if(flag){
                tvTimestamp = v.findViewById(R.id.timestamp);
                tvContent = v.findViewById(R.id.tv_chatcontent);
                layout = v.findViewById(R.id.relativeLayout);
            }
        }
    }

    @Override
    public void onBindViewHolder(ChatViewHolder holder, int position) {
        LifeEmailChatActivity.ChatMessage msg = messages.get(position);
        holder.tvTimestamp.setText(msg.time);
        holder.tvContent.setText(msg.content);
    }

    @Override
    public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ChatViewHolder holder;
        if (viewType == 0) {
            View v = inflater.inflate(R.layout.row_received_message, null);
            holder = new ChatViewHolder(v, true);
        } else {
            View v = inflater.inflate(R.layout.row_sent_message, null);
            holder = new ChatViewHolder(v, true);
        }
        return holder;
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Any direction other than exactly "receive", including null, is laid out as a sent
        // message.
        return "receive".equals(messages.get(position).direction) ? 0 : 1;
    }
}
