/*
 * Binds a list of AlbumBean recordings to rows that each show a name, an optional formatted date,
 * a bitmap preview, a play button and a checkbox. getView reuses row views through a holder kept
 * in the view's tag, then rebinds every widget from the bean at that index. The play button opens
 * VideoPalyActivity with the row index. The checkbox writes its state back into the bean and
 * reports each check to the AlbumCheckListener given by setListener.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.codec.LanguageUtil;

import com.raltazo.acebell.R;
import com.raltazo.acebell.VideoPalyActivity;
import com.raltazo.acebell.bean.AlbumBean;

import java.util.Date;
import java.util.List;

public class AlbumVideoAdapter extends BaseAdapter {
	private List<AlbumBean> albums;
	private Context context;
	private AlbumCheckListener listener;
	/**
	 * Read on every getView; only the value 1 gets special handling, which hides the date.
	 */
	private int mode = 0;
	public AlbumVideoAdapter(Context context, List<AlbumBean> filenames){
		this.context = context;
		this.albums = filenames;
	}
	
	/**
	 * Called with the row index and bean when a checkbox becomes checked; unchecking is not
	 * reported here.
	 */
	public interface AlbumCheckListener{
		void onItemChecked(int pos, AlbumBean obj);
	}
	
	public void setListener(AlbumCheckListener listener) {
		this.listener = listener;
	}
	
	public void setDisplayMode(int mode) {
		this.mode = mode;
	}
	
	@Override
	public int getCount() {
		return albums.size();
	}

	@Override
	public Object getItem(int arg0) {
		return albums.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}
	
	class AlbumViewHolder{
		TextView tvCamName; // 摄像机名称
		TextView tvCamTime; // 摄像机录像时间
		ImageView ivIcon;  // 摄像机截图
		CheckBox cbSelectAll; // 添加复选框
		ImageButton ibtnPlay;// 播放键
	}

	@Override
	public View getView(final int index, View convertView, ViewGroup arg2) {
		View contentView = null;
		AlbumViewHolder holder;
		if (convertView == null) {
			holder = new AlbumViewHolder();
			contentView = View.inflate(context, R.layout.item_album_video, null);
			holder.tvCamName = (TextView) contentView.findViewById(R.id.tv_cam_name);
			holder.tvCamTime = (TextView) contentView.findViewById(R.id.tv_cam_time);
			holder.ivIcon = (ImageView) contentView.findViewById(R.id.iv_icon);
			holder.ibtnPlay = (ImageButton) contentView.findViewById(R.id.ibtn_play);
			holder.cbSelectAll = (CheckBox) contentView.findViewById(R.id.cb_select_all);
			contentView.setTag(holder);
		}else{
			contentView = convertView;
			holder = (AlbumViewHolder) contentView.getTag();
		}
		final AlbumBean bean = albums.get(index);
		holder.tvCamName.setText(bean.getName());
		if (mode == 1) { // 模式1不显示日期
			holder.tvCamTime.setVisibility(View.GONE);
		}else{
			holder.tvCamTime.setText(LanguageUtil.formatDate(new Date(bean.getTime())));
		}		
		holder.ivIcon.setImageBitmap(bean.getBitmap());
		// The click listener captures index, so the started activity receives the position this
		// row was last bound to.
		holder.ibtnPlay.setOnClickListener(new View.OnClickListener() {// 设置按钮监听事件

			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, VideoPalyActivity.class);
				i.putExtra("postion",index);
				i.putExtra("way", "life_circle");
				context.startActivity(i);	
			}});
		
		
		// 复选框是否选中
		holder.cbSelectAll.setVisibility(View.VISIBLE);
		// Detaching the old listener first stops the setChecked calls below from firing the
		// callback left on a recycled view by its previous row.
		holder.cbSelectAll.setOnCheckedChangeListener(null);
		// A flag of 1 shows the box checked; any other value, including the 2 written on uncheck,
		// shows it unchecked.
		if (bean.getIsCheckOrVisi() == 1) {
			holder.cbSelectAll.setChecked(true);
		}else{
			holder.cbSelectAll.setChecked(false);
		}
		holder.cbSelectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					bean.setIsCheckOrVisi(1);
					// setListener must have been called before a box is checked, because the
					// listener is called without a null check.
					listener.onItemChecked(index, bean);
				}else{
					bean.setIsCheckOrVisi(2);
				}
				
				// Redraws the list so that every bound row reflects the bean's new flag.
				notifyDataSetChanged();
			}
		});
		
		return contentView;
	}
}
