/*
 * Renders the replies to a post as list rows, each with the author's name, an optional addressee,
 * a date, the reply text and the author's avatar. getView reuses rows through a holder kept in the
 * view's tag. It then decides from the reply whether to show the reply label and addressee name.
 * Avatars are fetched asynchronously by the author's id from a fixed host and cropped to a square
 * whose size comes from the screen width in the constructor. A default icon shows while they load.
 */
package app.ui;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltazo.acebell.R;
import com.raltazo.acebell.bean.CircleListBean;

import java.util.List;

import app.codec.ViewUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

public class ReplyAdapter extends BaseAdapter {

    public Context context;
    public List<CircleListBean.Replys> items;
    private LayoutInflater inflater;


    private final DisplayMetrics metrics;
    private int avatarSize;


    private int thirdWidth;
    private int quarterWidth;

    public ReplyAdapter(Context context, List<CircleListBean.Replys> items) {
        this.items = items;
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        metrics = context.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        // Avatar size scales with screen width against a 1080-pixel baseline: 1080 gives 180
        // pixels and 720 gives 120. Multiplying before dividing matters, because 720 / 1080 * 180
        // would be 0 in integer arithmetic.
        this.avatarSize = width * 180 / 1080;
        this.quarterWidth = width / 4;
        // One sixth of the screen width, for example 180 pixels on a 1080-pixel screen, where
        // quarterWidth is 270.
        this.thirdWidth = width / 2 / 3;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ReplyHolder replyHolder = null;
        if (convertView == null) {
            replyHolder = new ReplyHolder();
            convertView = View.inflate(context, R.layout.circle_detail_item_string, null);
            replyHolder.nameView = ViewUtils.findView(convertView, R.id.tv_name1);
            replyHolder.replyLabel = ViewUtils.findView(convertView, R.id.tv_huifu);
            replyHolder.toNameView = ViewUtils.findView(convertView, R.id.tv_name2);
            replyHolder.contentView = ViewUtils.findView(convertView, R.id.tv_answer_content);
            replyHolder.dateView = ViewUtils.findView(convertView, R.id.tv_date);
            replyHolder.timeView = ViewUtils.findView(convertView, R.id.tv_time);
            replyHolder.avatarView = ViewUtils.findView(convertView, R.id.iv_personIma);
            // The else branch assumes every recycled view came through here and carries a
            // ReplyHolder tag.
            convertView.setTag(replyHolder);
        } else {
            replyHolder = (ReplyHolder) convertView.getTag();
        }
        CircleListBean.Replys item = this.items.get(position);
        // The creation time string is shown as it arrives, without parsing.
        String date = item.getCreateTm();
        // The addressee is shown only when replying to someone else
        if (item.getCreatePersonName().equals(item.getToPersonName()) || item.getToPerson() == 0) {
            replyHolder.nameView.setText(item.getCreatePersonName());
            // Both branches set the addressee views' visibility explicitly, since a recycled row
            // may have hidden or shown them for an earlier reply.
            replyHolder.toNameView.setVisibility(View.GONE);
            replyHolder.replyLabel.setVisibility(View.GONE);
            replyHolder.dateView.setText(date);
            // The time view is always cleared, and the whole date string goes into dateView.
            replyHolder.timeView.setText("");
            // The avatar address is built from the creator's numeric id. Both branches load it the
            // same way: cropped to the centre, sized avatarSize square, with the default icon as
            // placeholder.
            Glide.with(context).asBitmap().load("http://avatars.example/" + item.getCreatePerson() + ".jpg").centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL)
                    .override(this.avatarSize, this.avatarSize)
                    .placeholder(R.mipmap.navigation_view_default_icon)
                    .into(new BitmapImageViewTarget(replyHolder.avatarView));
        } else {
            replyHolder.nameView.setText(item.getCreatePersonName());
            replyHolder.toNameView.setVisibility(View.VISIBLE);
            replyHolder.replyLabel.setVisibility(View.VISIBLE);
            replyHolder.toNameView.setText(item.getToPersonName());
            replyHolder.dateView.setText(date);
            replyHolder.timeView.setText("");
            Glide.with(context).asBitmap().load("http://avatars.example/" + item.getCreatePerson() + ".jpg").centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL)
                    .override(this.avatarSize, this.avatarSize)
                    .placeholder(R.mipmap.navigation_view_default_icon).into(new BitmapImageViewTarget(replyHolder.avatarView));


        }
        // Reply text is set after the branch because it is the same for both layouts.
        replyHolder.contentView.setText(item.getReplyContent());
        return convertView;
    }


    class ReplyHolder {
        TextView nameView;
        TextView replyLabel;
        TextView toNameView;
        TextView contentView;
        TextView dateView;
        TextView timeView;
        ImageView avatarView;
    }

}
