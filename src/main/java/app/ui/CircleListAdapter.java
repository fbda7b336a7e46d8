/*
 * Shows a single CircleListBean as the only row of a ListView; getCount is 0 when there is no
 * bean. getView rebuilds the row's picture strip and reply rows from scratch on every call, so a
 * recycled row never keeps old children. Every click handler closes over the bean and image list
 * of that bind. A click reaches the listener only if one is set at the moment of the click.
 * updateData replaces the bean and asks the list to redraw.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.raltazo.acebell.R;
import com.raltazo.acebell.bean.CircleListBean;

import java.util.List;

import app.codec.AppUtils;

/**
 * The picture-details list: one row with the post (author, text, time, its pictures, likes) and its
 * replies drawn by ReplyAdapter under it. What the user does on the row goes to the
 * CircleActionListener: a like, a share, a comment on the post (type 0) or on a reply (type 1, with
 * the reply's position), deleting one's own post, a picture, the author's avatar.
 */
public class CircleListAdapter extends BaseAdapter {

    public interface CircleActionListener {
        void onCommentAction(int pos, CircleListBean circleItem, int type);

        void onDelete(CircleListBean bean);

        void onPhotoClick(int pos, CircleListBean bean, List<CircleListBean.Images> imageList, String imageUuid);

        void onZanClick(CircleListBean circleItem);

        void hideSoftKey(View editText);

        void onAvatarClick(CircleListBean circleItem);

        void onShareClick(CircleListBean circleItem);
    }

    private final Context context;
    /**
     * The one post shown; null means the list is empty.
     */
    private CircleListBean bean;
    /**
     * The post's pictures are fixed at construction; updateData does not replace them.
     */
    private final List<CircleListBean.Images> images;
    private CircleActionListener listener;

    public CircleListAdapter(Context context, CircleListBean bean, List<CircleListBean.Images> images) {
        this.context = context;
        this.bean = bean;
        this.images = images;
    }

    public void setCircleActionListener(CircleActionListener listener) {
        this.listener = listener;
    }

    /** Shows bean (after a reply was sent) again. */
    public void updateData(CircleListBean bean) {
        this.bean = bean;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return bean == null ? 0 : 1;
    }

    @Override
    public Object getItem(int position) {
        // Every position maps to the same bean, since only position 0 exists.
        return bean;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; every text, picture and reply is set again below.
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_circle_detail, parent, false);
        final CircleListBean item = bean;
        ((TextView) row.findViewById(R.id.tv_name)).setText(item.getCreatePersonName());
        ((TextView) row.findViewById(R.id.tv_content)).setText(item.getTopicContent());
        ((TextView) row.findViewById(R.id.tv_date)).setText(item.getCreateTm());
        ((TextView) row.findViewById(R.id.tv_zan_number)).setText(String.valueOf(item.getZanCnt()));

        LinearLayout imageRow = row.findViewById(R.id.ll_images);
        // Removes the pictures that an earlier bind added to a recycled row.
        imageRow.removeAllViews();
        if (images != null) {
            for (int i = 0; i < images.size(); i++) {
                // index is captured so that each picture reports its own position in images, along
                // with that image's id.
                final int index = i;
                ImageView image = new ImageView(context);
                // Each image's stored path is appended to a fixed server base, and the placeholder
                // shows until the load finishes.
                Glide.with(context).load("http://community.example/" + images.get(i).getImgUrl())
                        .placeholder(R.drawable.lift_circle_eight_photo).into(image);
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onPhotoClick(index, item, images, images.get(index).getId());
                        }
                    }
                });
                // Each picture is a square a quarter of the screen width, for example 270x270 on a
                // screen 1080 pixels wide.
                int size = context.getResources().getDisplayMetrics().widthPixels / 4;
                imageRow.addView(image, new LinearLayout.LayoutParams(size, size));
            }
        }

        LinearLayout replyRows = row.findViewById(R.id.ll_replys);
        replyRows.removeAllViews();
        // ReplyAdapter is used only to produce views, which are added straight to the LinearLayout
        // so that all replies show inside the one row.
        ReplyAdapter replyAdapter = new ReplyAdapter(context, item.getReplys());
        for (int i = 0; i < replyAdapter.getCount(); i++) {
            final int index = i;
            View replyRow = replyAdapter.getView(i, null, replyRows);
            // Tapping a reply reports type 1 with that reply's index.
            replyRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onCommentAction(index, item, 1);
                    }
                }
            });
            replyRows.addView(replyRow);
        }

        View deleteView = row.findViewById(R.id.tv_delete);
        // Delete shows only when the post's creator, turned into a string, equals AppUtils.userId.
        deleteView.setVisibility(String.valueOf(item.getCreatePerson()).equals(AppUtils.userId) ? View.VISIBLE : View.GONE);
        // One listener serves all six views and tells them apart by view id.
        View.OnClickListener actions = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null) {
                    return;
                }
                int id = v.getId();
                if (id == R.id.tv_zan) {
                    listener.onZanClick(item);
                } else if (id == R.id.tv_share) {
                    listener.onShareClick(item);
                } else if (id == R.id.tv_comment) {
                    // A comment on the post itself reports position 0 and type 0.
                    listener.onCommentAction(0, item, 0);
                } else if (id == R.id.tv_delete) {
                    listener.onDelete(item);
                } else if (id == R.id.iv_personIma) {
                    listener.onAvatarClick(item);
                } else {
                    // Of the views wired below, only tv_content reaches this branch, so tapping
                    // the post text asks to hide the keyboard.
                    listener.hideSoftKey(v);
                }
            }
        };
        row.findViewById(R.id.tv_zan).setOnClickListener(actions);
        row.findViewById(R.id.tv_share).setOnClickListener(actions);
        row.findViewById(R.id.tv_comment).setOnClickListener(actions);
        deleteView.setOnClickListener(actions);
        row.findViewById(R.id.iv_personIma).setOnClickListener(actions);
        row.findViewById(R.id.tv_content).setOnClickListener(actions);
        return row;
    }
}
