/*
 * Feeds a RecyclerView with one row per Friends entry, inflated from the item_city layout. Each
 * row shows only getFriendNickName in the cityText view; the avatar view is looked up but not
 * filled here.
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

public class FriendListAdapter extends RecyclerView.Adapter<FriendListAdapter.ViewHolder> {
    private List<Friends> friends;
    private Context context;
    private LayoutInflater inflater;

    public FriendListAdapter(Context context, List<Friends> friends) {
        this.friends = friends;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Friends f = friends.get(position);
        holder.cityText.setText(f.getFriendNickName());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.item_city, parent, false);
        ViewHolder holder = new ViewHolder(v);
        return holder;
    }

    @Override
    public int getItemCount() {
        return friends.size();
    }


    /**
     * Row views are looked up once when RecyclerView creates the holder.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView avatar;
        TextView cityText;

        public ViewHolder(View itemView) {
            super(itemView);
            avatar = (ImageView) itemView.findViewById(R.id.ivAvatar);
            cityText = (TextView) itemView.findViewById(R.id.tvCity);
        }
    }

    /**
     * Swaps the list without notifying, so the caller must trigger a notify call for the
     * RecyclerView to show the change.
     */
    public void setFriends(List<Friends> friends) {
        this.friends = friends;
    }
}
