/*
 * Lists Friends entries in RecyclerView rows from item_city: the nickname, an account line from
 * the user's phone or otherwise email, and a fixed avatar. The first row always hides the account
 * line. An optional OnItemClickListener, registered with setOnItemClickListener, receives the row
 * position when a row's content view is tapped. setFriends swaps the data without notifying, so
 * callers refresh the adapter themselves.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.raltazo.acebell.R;
import com.raltazo.acebell.dto.Friends;

import java.util.List;

public class FriendsAdapter extends RecyclerView.Adapter<FriendsAdapter.FriendViewHolder> {

    protected LayoutInflater inflater;
    private OnItemClickListener listener;
    protected Context context;
    protected List<Friends> friends;

    public FriendsAdapter(Context context, List<Friends> data) {
        this.context = context;
        this.friends = data;
        inflater = LayoutInflater.from(context);
    }

    public void onBindViewHolder(final FriendViewHolder holder, final int position) {

        Friends friend = friends.get(position);

        holder.cityText.setText(friend.getFriendNickName());
        // Position 0 always gets accountText GONE. Every later row is made VISIBLE again, which
        // matters because holders are recycled between positions.
        if (position > 0) {
            // Phone first when non-null and non-empty, then email when non-null. When neither
            // applies, the previous text in the view stays.
            if (friend.getUser() != null && friend.getUser().getPhone() != null && friend.getUser().getPhone().length() > 0) {
                holder.accountText.setText(context.getString(R.string.login_account) + ":" + friend.getUser().getPhone());
            } else if (friend.getUser() != null && friend.getUser().getEmail() != null) {
                holder.accountText.setText(context.getString(R.string.login_account) + ":" + friend.getUser().getEmail());
            }
            holder.accountText.setVisibility(View.VISIBLE);
        }else{
            holder.accountText.setVisibility(View.GONE);
        }

        holder.avatar.setImageResource(R.drawable.friend);

        // The listener is read at bind time, so rows bound before setOnItemClickListener is called
        // get no click handler until they are bound again.
        if (listener != null) {
            holder.contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reports the position captured when this row was bound.
                    listener.onItemClick(position);
                }
            });
        }
    }


    @Override
    public FriendViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FriendViewHolder(inflater.inflate(R.layout.item_city, parent, false));
    }

    @Override
    public int getItemCount() {
        return friends != null ? friends.size() : 0;
    }

    /**
     * Replaces the list reference and returns this for chaining. Call notifyDataSetChanged
     * afterwards.
     */
    public FriendsAdapter setFriends(List<Friends> friends) {
        this.friends = friends;
        return this;
    }


    public class FriendViewHolder extends RecyclerView.ViewHolder {
        View contentView;
        TextView accountText;
        TextView cityText;
        ImageView avatar;

        public FriendViewHolder(View itemView) {
            super(itemView);
            cityText = (TextView) itemView.findViewById(R.id.tvCity);
            accountText = (TextView) itemView.findViewById(R.id.tv_acc);
            avatar = itemView.findViewById(R.id.ivAvatar);
            contentView = itemView.findViewById(R.id.content);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {

        void onItemClick(int position);
    }

}
