/*
 * Feeds a RecyclerView with friend request rows. Each row shows the user name and the phone
 * number, or the email when the phone is null or empty, plus an add button styled by whether the
 * entry is already added. Button taps are reported by position through OnFriendAddListener. The
 * click action is attached during binding only when a listener is present, so the listener has to
 * be set before rows bind.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.raltazo.acebell.R;
import com.raltazo.acebell.dto.Friends;

import java.util.List;

public class FriendApplyAdapter extends RecyclerView.Adapter<FriendApplyAdapter.FriendViewHolder> {
    private List<Friends> friends;
    private OnFriendAddListener listener;
    private Context context;
    private LayoutInflater inflater;

    public FriendApplyAdapter(Context context, List<Friends> friends) {
        this.friends = friends;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public FriendViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with false applies the parent's layout params without attaching the
        // view, which RecyclerView does itself.
        View v = inflater.inflate(R.layout.item_friend_apply, parent, false);
        FriendViewHolder holder = new FriendViewHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(FriendViewHolder holder, final int position) {
        Friends f = friends.get(position);
        // Entries without a user leave the holder's views as they were from the previous bind.
        if (f.getUser() != null) {
            holder.nickName.setText(f.getUser().getUsername());
            holder.accountText.setText((f.getUser().getPhone() != null && f.getUser().getPhone().length() > 0) ? f.getUser().getPhone() : f.getUser().getEmail());
            // Label, background and text color all follow isAdded. An added entry gets the added
            // label, background and color; any other entry gets the add label on the default
            // background with white text.
            holder.addButton.setText(f.isAdded() ? context.getString(R.string.user_center_friend_added) : context.getString(R.string.add));
            if (f.isAdded()) {
                holder.addButton.setBackground(context.getResources().getDrawable(R.drawable.add_friend_btn_added_bg));
                holder.addButton.setTextColor(context.getResources().getColor(R.color.added_friend_text_color));
            } else {
                holder.addButton.setBackground(context.getResources().getDrawable(R.drawable.add_friend_btn_bg));
                holder.addButton.setTextColor(context.getResources().getColor(R.color.white));
            }
            if (listener != null) {
                holder.addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is captured when the row is bound, so the listener receives
                        // the index as it was at that bind.
                        listener.onAddFriendClick(position);
                    }
                });
            }
        }

    }

    @Override
    public int getItemCount() {
        return friends.size();
    }

    class FriendViewHolder extends RecyclerView.ViewHolder {
        ImageView photo;
        TextView nickName, accountTitle, accountText;
        Button addButton;

        public FriendViewHolder(View itemView) {
            super(itemView);
            photo = itemView.findViewById(R.id.iv_photo);
            nickName = itemView.findViewById(R.id.tv_nick_name);
            accountTitle = itemView.findViewById(R.id.tv_account_title);
            addButton = itemView.findViewById(R.id.btn_add);
            accountText = itemView.findViewById(R.id.tv_account_content);
        }
    }

    public interface OnFriendAddListener {
        void onAddFriendClick(int index);
    }

    public void setListener(OnFriendAddListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the list without notifying the RecyclerView, so the caller must call a notify
     * method afterwards for rows to change.
     */
    public void setFriends(List<Friends> friends) {
        this.friends = friends;
    }
}
