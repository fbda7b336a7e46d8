/*
 * Shows one image per ServiDetailImaBean, loading each through Glide from a fixed base address
 * plus the bean's image path. setItems swaps the list and redraws, and rows are recycled through a
 * ViewHolder in the view tag.
 */
package app.ui;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import app.codec.ViewUtils;
import com.raltazo.acebell.R;
import com.raltazo.acebell.bean.ServiDetailImaBean;

import java.util.List;

public class ImageAdapter extends BaseAdapter {
	public Context         context;
	public List<ServiDetailImaBean> items;
	private DisplayMetrics    displayMetrics;



	public ImageAdapter(Context context, List<ServiDetailImaBean> items) {
		super();
		this.items = items;
		this.context = context;
		this.displayMetrics= context.getResources().getDisplayMetrics();
	}
	public void setItems(List<ServiDetailImaBean> items){
		this.items=items;
		notifyDataSetChanged();
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View view;
		if (convertView == null) {
			holder = new ViewHolder();
			view = View.inflate(context, R.layout.adapter_simple_image, null);
			holder.imageView = (ImageView) ViewUtils.findView(view, R.id.iv);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();

		}
		// Screen size comes from the metrics captured at construction and is passed to override,
		// so every image is decoded at full-screen size (for example 1080 by 1920 pixels) whatever
		// the view's size. The placeholder shows until loading ends, and both source and result
		// are disk-cached.
		final int w=displayMetrics.widthPixels;
		final int h=displayMetrics.heightPixels;
		Glide.with(context)
				.asBitmap()
				.load("http://media.example/"+items.get(position).getImgPath())
				.diskCacheStrategy(DiskCacheStrategy.ALL)
				.override(w,h)
				.placeholder(R.mipmap.banner_default)
				.into(holder.imageView);

		return view;
	}

	 class ViewHolder {
		ImageView imageView;
	}
}
