/*
 * Lists FriendsDto entries in RecyclerView rows from item_city. The nickname of the nested friend
 * goes into the view held as cityText. An account line shows the user's phone, or otherwise the
 * email, after the login_account label. The avatar is always a fixed drawable. The adapter sets no
 * click handling, and the list is read straight from the field on every bind.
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
import com.raltazo.acebell.dto.FriendsDto;

import java.util.List;

public class FriendDtoAdapter extends RecyclerView.Adapter<FriendDtoAdapter.FriendDtoViewHolder> {

    protected LayoutInflater inflater;
    protected Context context;
    protected List<FriendsDto> friends;

    public FriendDtoAdapter(Context context, List<FriendsDto> data) {
        this.context = context;
        this.friends = data;
        inflater = LayoutInflater.from(context);
    }

    public void onBindViewHolder(final FriendDtoViewHolder holder, int position) {

        FriendsDto friend = friends.get(position);
        holder.cityText.setText(friend.getFriend().getFriendNickName());
        // The phone wins when it is non-null and non-empty. The email is used when the phone is
        // missing or empty and the email is non-null. When neither applies, accountText is not set
        // and keeps whatever the view held. getFriend() must not be null.
        if (friend.getFriend().getUser() != null && friend.getFriend().getUser().getPhone() != null && friend.getFriend().getUser().getPhone().length() > 0) {
            holder.accountText.setText(context.getString(R.string.login_account) + ":" + friend.getFriend().getUser().getPhone());
        } else if (friend.getFriend().getUser() != null && friend.getFriend().getUser().getEmail() != null) {
            holder.accountText.setText(context.getString(R.string.login_account) + ":" + friend.getFriend().getUser().getEmail());
        }
        holder.avatar.setImageResource(R.drawable.friend);

    }


    @Override
    public FriendDtoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FriendDtoViewHolder(inflater.inflate(R.layout.item_city, parent, false));
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows instead of failing.
        return friends != null ? friends.size() : 0;
    }

    /**
     * Swaps the list reference and returns this for chaining. Nothing here notifies RecyclerView,
     * so the caller must do it.
     */
    public FriendDtoAdapter setFriends(List<FriendsDto> friends) {
        this.friends = friends;
        return this;
    }


    public class FriendDtoViewHolder extends RecyclerView.ViewHolder {
        View contentView;
        TextView accountText;
        TextView cityText;
        ImageView avatar;

        public FriendDtoViewHolder(View itemView) {
            super(itemView);
            accountText = (TextView) itemView.findViewById(R.id.tv_acc);
            cityText = (TextView) itemView.findViewById(R.id.tvCity);
            avatar = itemView.findViewById(R.id.ivAvatar);
            contentView = itemView.findViewById(R.id.content);
        }
    }

}
