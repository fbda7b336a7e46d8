/*
 * List adapter for a timeline of forum topics with two row layouts: a text-only row, and a row
 * with a photo thumbnail and a picture count. getItemViewType picks the layout from the first
 * image's content type, and getView inflates and binds the row to match. The date is shown only on
 * rows flagged as first. The list can be swapped at runtime with setTopics.
 */
package app.ui;

import android.app.Service;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltazo.acebell.R;
import com.raltazo.acebell.bean.TopicListBean;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import app.codec.LanguageUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import java.util.List;

public class TopicListAdapter extends BaseAdapter {

    private List<TopicListBean> topics;
    private Context context;
    private LayoutInflater inflater;
    private final DisplayMetrics metrics;

    /**
     * A quarter of the screen width, e.g. 270px on a 1080px-wide screen, used as the square
     * thumbnail size.
     */
    private int imageSize;

    public TopicListAdapter(Context context, List<TopicListBean> topics) {
        this.topics = topics;
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        metrics = context.getResources().getDisplayMetrics();
        imageSize = metrics.widthPixels / 4;
    }

    /**
     * Replaces the list and redraws; the caller's list itself is kept.
     */
    public void setTopics(List<TopicListBean> topics) {
        this.topics = topics;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.topics.size();
    }

    @Override
    public Object getItem(int position) {
        return this.topics.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Type 1 uses the photo layout, types 0 and -1 the text-only one. Type -1 is the adapter's "ignore" type, and rows of that
     * type are never recycled.
     */
    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // Traced cases: no images gives 0; a first image with content type "1" gives 1; a first
        // image of any other type, or an empty list, gives -1.
        if (topics != null && topics.size() > 0) {
            if (topics.get(position).getImgs().size() > 0) {
                String s = topics.get(position).getImgs().get(0).getContentType();
                if ("1".equals(s)) {
                    return 1;
                }
            } else {
                return 0;
            }
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int itemViewType = getItemViewType(position);
        ViewHolder viewHolder = null;
        TopicListBean item = topics.get(position);
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // Types 0 and -1 both get the text layout, whose holder has no image or photo-count
            // views; only type 1 touches those views.
            if (itemViewType != 1) {
                convertView = inflater.inflate(R.layout.item_only_text, null);
                viewHolder.content = (TextView) convertView.findViewById(R.id.tv_content);
                viewHolder.day = (TextView) convertView.findViewById(R.id.tv_day);
                viewHolder.month = (TextView) convertView.findViewById(R.id.tv_month);
                convertView.setTag(viewHolder);
            } else if (itemViewType == 1) {
                convertView = inflater.inflate(R.layout.item_only_text_and_photo, null);
                viewHolder.content = (TextView) convertView.findViewById(R.id.tv_content);
                viewHolder.day = (TextView) convertView.findViewById(R.id.tv_day);
                viewHolder.month = (TextView) convertView.findViewById(R.id.tv_month);
                viewHolder.image = (ImageView) convertView.findViewById(R.id.iv_image);
                viewHolder.photoNumber = (TextView) convertView.findViewById(R.id.tv_photo_number);
                convertView.setTag(viewHolder);
            }
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        int day = LanguageUtil.getDayOfMonth(item.getCreatetm());
        int month = LanguageUtil.getMonth(item.getCreatetm());
        viewHolder.content.setText(item.getTopiccontent());
        viewHolder.day.setText(String.valueOf(day));
        // The month number is shown with the 月 suffix.
        viewHolder.month.setText(month + "月");
        // Rows flagged by isFirst show the date. The others hide it with INVISIBLE, which keeps
        // its space so the content stays aligned.
        if (item.isFirst()) {
            viewHolder.day.setVisibility(View.VISIBLE);
            viewHolder.month.setVisibility(View.VISIBLE);
        } else {
            viewHolder.day.setVisibility(View.INVISIBLE);
            viewHolder.month.setVisibility(View.INVISIBLE);
        }
        viewHolder.content.setText(item.getTopiccontent());
        List<TopicListBean.Images> imagesList = item.getImgs();
        if (itemViewType == 1) {
            // The label reads 共N张, where N is the number of images.
            viewHolder.photoNumber.setText("共" + imagesList.size() + "张");
            // Type 1 already implies at least one image. Only the first image is loaded, from a
            // fixed host plus its relative URL.
            if (imagesList.size() > 0) {
                Glide.with(context).asBitmap().load("http://forum.community.example/" + imagesList.get(0).getImgUrl()).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).override(imageSize, imageSize).placeholder(R.drawable.lift_circle_eight_photo).into(new BitmapImageViewTarget(viewHolder.image));
            }
        }
        return convertView;
    }

    class ViewHolder {
        TextView content;
        TextView day;
        TextView month;
        ImageView image;
        TextView photoNumber;
    }
}
