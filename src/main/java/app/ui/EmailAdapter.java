/*
 * Lists email messages in a RecyclerView, each row showing sender, time and content.
 * onCreateViewHolder inflates a row and gives the current EmailClickListener to a new holder. The
 * holder registers itself as the row's click handler and forwards each click with the row's
 * position.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.raltazo.acebell.R;
import com.raltazo.acebell.activity.EmailActivity;

import java.util.List;

public class EmailAdapter extends RecyclerView.Adapter<EmailAdapter.EmailViewHolder> {
    private Context context;
    List<EmailActivity.EmailMessage> items;
    public EmailAdapter(Context context, List<EmailActivity.EmailMessage> items){
        this.context = context;
        this.items = items;
    }

    public interface EmailClickListener{
        void onItemClick(View view, int position);
    }

    public class EmailViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        public TextView tvName;
        public TextView tvDate;
        public TextView tvContent;

        private EmailClickListener listener;
        /**
         * The listener is captured when the holder is created. setListener must therefore be
         * called before rows are created; holders built earlier keep whatever listener existed
         * then, possibly null.
         */
        public EmailViewHolder(View v, EmailClickListener listener, boolean flag){
            super(v);
            if(flag) {
                tvName = (TextView) v.findViewById(R.id.tv_name);
                tvDate = (TextView) v.findViewById(R.id.tv_date);
                tvContent = (TextView) v.findViewById(R.id.tv_content);

                this.listener = listener;
                v.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View view) {
            // With no listener the click does nothing.
            if(listener != null){
                listener.onItemClick(view, getPosition());
            }
        }
    }

    @Override
    public void onBindViewHolder(EmailViewHolder holder, int position) {
        EmailActivity.EmailMessage mes = items.get(position);
        holder.tvName.setText(mes.sender);
        holder.tvDate.setText(mes.time);
        holder.tvContent.setText(mes.content);
    }

    @Override
    public EmailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against parent with attachToRoot false applies the RecyclerView's layout
        // parameters without adding the view; RecyclerView attaches it later.
        View v = LayoutInflater.from(context).inflate(R.layout.item_life_email, parent, false);
        EmailViewHolder evh = new EmailViewHolder(v, listener, true);
        return evh;
    }

    EmailClickListener listener;
    public void setListener(EmailAdapter.EmailClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
