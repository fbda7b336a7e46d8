/*
 * Shows user accounts in a RecyclerView, each row with the username and a login-account line. Row
 * taps are reported by position to a UserItemListener. The listener must be set before binding,
 * since it is read only in onBindViewHolder.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.raltazo.acebell.R;
import com.raltazo.acebell.bean.UserInfo;

import java.util.List;

public class UserAdapter extends RecyclerView.Adapter<UserAdapter.UserViewHolder> {

    private Context context;
    private LayoutInflater inflater;
    private List<UserInfo> users;

    private UserItemListener listener;

    public UserAdapter(Context context, List<UserInfo> users) {
        this.users = users;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public void onBindViewHolder(UserViewHolder holder, final int position) {
        final UserInfo user = users.get(position);
        holder.cityText.setText(user.getUsername());
        // A non-empty phone takes precedence over email. With no phone and a null email the
        // account text is not set, so a recycled row keeps the previous user's line.
        if (user.getPhone() != null && user.getPhone().length() > 0) {
            holder.accountText.setText(context.getString(R.string.login_account) + ":" + user.getPhone());
        } else if (user.getEmail() != null) {
            holder.accountText.setText(context.getString(R.string.login_account) + ":" + user.getEmail());
        }
        if (listener != null) {
            // The position is captured at bind time, so the reported index is the one the row had
            // when it was last bound.
            holder.contentRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemAction(position);
                }
            });
        }
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Rows reuse the city item layout, with the username placed in its city text view.
        View view = inflater.inflate(R.layout.item_city, parent, false);
        UserViewHolder viewHolder = new UserViewHolder(view);
        return viewHolder;
    }

    public void setListener(UserItemListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    class UserViewHolder extends RecyclerView.ViewHolder {

        ImageView avatar;
        TextView cityText, accountText;
        RelativeLayout contentRow;

        public UserViewHolder(View itemView) {
            super(itemView);
            avatar = (ImageView) itemView.findViewById(R.id.ivAvatar);
            cityText = (TextView) itemView.findViewById(R.id.tvCity);
            accountText = (TextView) itemView.findViewById(R.id.tv_acc);
            // The content row id comes from the com.zjun.widget library's resources, not this
            // app's.
            contentRow = (RelativeLayout) itemView.findViewById(com.zjun.widget.R.id.content);
        }
    }

    public interface UserItemListener {
        void onItemAction(int index);
    }
}
