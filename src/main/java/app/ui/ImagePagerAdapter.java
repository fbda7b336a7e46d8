/*
 * Pages through remote images in a ViewPager, backed by either a topic image list or a circle
 * image list chosen by the constructor. The two-argument constructor leaves mode at -1, and the
 * three-argument one stores the caller's mode. In both getCount and instantiateItem, only mode 0
 * reads the circle list and every other value reads the topic list. Each page inflates an image
 * layout, loads its image through the supplied Glide RequestManager, and serves as its own key
 * object, which isViewFromObject compares by identity.
 */
package app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.raltazo.acebell.R;
import com.raltazo.acebell.bean.CircleListBean;
import com.raltazo.acebell.bean.TopicListBean;

import java.util.ArrayList;
import java.util.List;

public class ImagePagerAdapter extends PagerAdapter {

    private List<TopicListBean.Images> topicImages = new ArrayList<>();
    private List<CircleListBean.Images> circleImages = new ArrayList<>();
    private RequestManager imageLoader;
    private int mode = -1;

    public ImagePagerAdapter(RequestManager imageLoader2,
                             List<TopicListBean.Images> topicImages2) {
        this.topicImages = topicImages2;
        imageLoader = imageLoader2;

    }

    public ImagePagerAdapter(RequestManager imageLoader2,
                             List<CircleListBean.Images> topicImages2, int mode) {

        this.circleImages = topicImages2;
        imageLoader = imageLoader2;
        this.mode = mode;

    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes the pager drop and rebuild every page on
        // notifyDataSetChanged instead of keeping existing ones.
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
        // Clears any Glide load or resource tied to the removed page view.
        Glide.with(view).clear(view);
    }

    @Override
    public int getCount() {
        if (mode == 0) {
            return circleImages.size();
        } else {
            return topicImages.size();
        }
    }

    @Override
    public Object instantiateItem(ViewGroup view, int position) {
        View imageLayout = LayoutInflater.from(view.getContext()).inflate(
                R.layout.topic_picker_picker_item_pager, view, false);

        ImageView imageView = (ImageView) imageLayout.findViewById(R.id.iv_pager);

        // With mode 0 this indexes circleImages and otherwise topicImages, matching the list that
        // getCount measured.
        String imageUrl = mode == 0 ? circleImages.get(position).getImgUrl()
                : topicImages.get(position).getImgUrl();

        imageLoader
                // String类型路径
                .load("http://community.example/" + imageUrl)
                .thumbnail(0.1f)
                // 禁用内存缓存
                .skipMemoryCache(true)
                // 缓存处理
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                // Target对应的View大小
                .override(400, 400)
                // 加载loading
                .placeholder(R.mipmap.banner_default)
                // 加载失败loading
                .error(R.mipmap.banner_default)
                // 加载到对应view
                .into(imageView);
        // The page has to be added to the container here and the same view returned, because
        // isViewFromObject matches pages by reference.
        view.addView(imageLayout);
        return imageLayout;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
