/*
 * Shows push phone numbers in a RecyclerView, each row with the number, a push-state label, and
 * edit and delete buttons. Taps on the state label, edit and delete are forwarded to a
 * PushPhoneListener. State changes and removals are applied in place to the held list and
 * announced per position, so only the affected row rebinds or animates. The listener is read at
 * bind time, so it must be set before rows are bound for their buttons to respond.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.raltazo.acebell.R;
import com.raltazo.acebell.dto.UserPushPhone;

import java.util.List;

public class PushPhoneAdapter extends RecyclerView.Adapter<PushPhoneAdapter.PushPhoneViewHolder> {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Held by reference and changed in place by updatePhoneState, removePhone and the state
     * toggle; getItemCount expects it to be non-null.
     */
    private List<UserPushPhone> phones;

    private PushPhoneListener listener;

    public PushPhoneAdapter(Context context, List<UserPushPhone> phones) {
        this.context = context;
        this.phones = phones;
        inflater = LayoutInflater.from(context);
    }

    public void setPhones(List<UserPushPhone> phones) {
        this.phones = phones;
        notifyDataSetChanged();
    }

    /**
     * Changes only the first phone with the given id and rebinds just its row; an unknown id, or a
     * null or empty list, does nothing.
     */
    public void updatePhoneState(int phoneId, int state) {
        if (phones != null && phones.size() > 0) {
            for (int i = 0; i < phones.size(); i++) {
                UserPushPhone phone = phones.get(i);
                if (phone.getId() == phoneId) {
                    phone.setState(state);
                    notifyItemChanged(i);
                    break;
                }
            }
        }
    }

    /**
     * The matching position is announced as removed inside the loop, and the bean is taken out of
     * the list after the loop, by object rather than by index.
     */
    public void removePhone(int id) {
        if (phones != null && phones.size() > 0) {
            UserPushPhone removePhone = null;
            for (int i = 0; i < phones.size(); i++) {
                UserPushPhone phone = phones.get(i);
                if (phone.getId() == id) {
                    removePhone = phone;
                    notifyItemRemoved(i);
                    break;
                }
            }
            if (removePhone != null) {
                phones.remove(removePhone);
            }

        }
    }

    @Override
    public void onBindViewHolder(PushPhoneViewHolder holder, int position) {
        final UserPushPhone phone = phones.get(position);
        if (phone != null) {
            holder.phoneText.setText(phone.getPushPhone() == null ? "" : phone.getPushPhone());
            // State 0 shows one label and every other value shows the other.
            if (phone.getState() == 0) {
                holder.stateText.setText("关闭推送");
            } else {
                holder.stateText.setText("开启推送");
            }
            if (listener != null) {
                holder.stateText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Toggle: 0 becomes 1 and any other value becomes 0, so a state of 2 turns
                        // into 0. The bean is updated at once but the row is not rebound here, so
                        // the label changes only after a later updatePhoneState or rebind.
                        int state = 0;
                        if(phone.getState() == 0){
                            state = 1;
                            phone.setState(1);
                        }else{
                            phone.setState(0);
                        }
                        listener.onPhoneStateChange(phone.getId(),state);
                    }
                });

                holder.editText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Passes the id together with the bean's current number, which may be
                        // null.
                        listener.onEditPhone(phone.getId(), phone.getPushPhone());
                    }
                });

                holder.deleteText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onDeletePhone(phone.getId());
                    }
                });
            }
        }
    }

    @Override
    public PushPhoneViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_push_phone, parent, false);
        PushPhoneViewHolder viewHolder = new PushPhoneViewHolder(view);
        return viewHolder;
    }

    public void setListener(PushPhoneListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // Throws if the list is null, unlike the two update methods, which check for it.
        return phones.size();
    }

    public class PushPhoneViewHolder extends RecyclerView.ViewHolder {

        private TextView phoneText,
                deleteText,
                editText,
                stateText;

        public PushPhoneViewHolder(View itemView) {
            super(itemView);
            phoneText = (TextView) itemView.findViewById(R.id.tv_phone);
            deleteText = (TextView) itemView.findViewById(R.id.tv_delete_phone);
            editText = (TextView) itemView.findViewById(R.id.tv_edit_phone);
            stateText = (TextView) itemView.findViewById(R.id.tv_state);
        }
    }

    public interface PushPhoneListener {
        void onEditPhone(int id, String phone);

        void onDeletePhone(int id);

        void onPhoneStateChange(int id, int state);
    }
}
