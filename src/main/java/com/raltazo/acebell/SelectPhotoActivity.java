/*
 * Shows a grid of PNG photos found in each host device's image directory and lets the user pick
 * several of them. The adapter reports each pick through onSelected and onUnselected, which keep
 * the static selectedPhotos list, the static selectedCount and the done label in step. The options
 * menu switches the grid between these app photos and the localPhotos list that AlbumLoader hands
 * to AlbumCallback. Done returns RESULT_OK with no data, so callers read the selection from the
 * public static lists, which outlive any one instance of this screen.
 */
package com.raltazo.acebell;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.raltazo.acebell.bean.AlbumBean;
import com.raltazo.acebell.bean.HostDevBean;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.codec.AlbumLoader;
import app.codec.AppUtils;
import app.recode.HostFragment;
import app.ui.AlbumAdapter4;
import app.util.ProtocolMessages;

public class SelectPhotoActivity extends AppCompatActivity implements
		AlbumAdapter4.AlbumListener, View.OnClickListener {
	private String albumPath;// 专辑路径
	private AlbumAdapter4 photoAdapter;// 照片专辑适配器
	private GridView gridView;// 显示照片专辑的GridView
	/**
	 * Static, so it keeps its contents between launches; onCreate empties it before rescanning so
	 * photos are not listed twice.
	 */
	public static List<AlbumBean> appPhotos = new ArrayList<AlbumBean>();
	/**
	 * Stays null until the first onCreate, which replaces it with a fresh list each time.
	 */
	public static List<AlbumBean> selectedPhotos;
	public static List<AlbumBean> localPhotos = new ArrayList<AlbumBean>();
	/**
	 * The preview button also sets 0 before opening the preview, and onDestroy puts it back to 2.
	 */
	public static int photoSource = 2;// 1标识本地照片，2标识应用照片
	/**
	 * Static so that onResume can repaint the done label after the user returns from the preview
	 * screen.
	 */
	public static int selectedCount = 0;// 已选照片数量
	private TextView doneView;
	private TextView previewView;//预览

	private void initViews() {
		// 标题栏
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		TextView titleView = (TextView) findViewById(R.id.tv_title);
		titleView.setText(R.string.album_phtot);
		toolbar.setTitle("");
		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(R.mipmap.ibtn_back_title);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		gridView = (GridView) findViewById(R.id.gv_image);
		doneView = (TextView) findViewById(R.id.tv_done);
		previewView = (TextView)findViewById(R.id.tv_perview);
		previewView.setOnClickListener(this);
		doneView.setOnClickListener(this);
	}

	// 点击照片时打开大图预览
	@Override
	public void onPreview(int postion, AlbumBean album) {
		// Passes the tapped adapter position as "gv_postion" with type 1; photoSource is left as
		// it is.
		Intent intent = new Intent(SelectPhotoActivity.this,
				BigImageActivity.class);
		intent.putExtra("gv_postion", postion);
		intent.putExtra("type", 1);
		startActivity(intent);
	}

	/**
	 * The adapter supplies the new count; for example, a count of 3 with maxSelectablePhotos of 9
	 * gives the label "(3/9)  " followed by the done text.
	 */
	@Override
	public void onUnselected(int selectedCount, AlbumBean album) {
		// 取消选中照片
		doneView.setText("(" + selectedCount + "/"
				+ AppUtils.maxSelectablePhotos + ")  "
				+ getString(R.string.done));
		SelectPhotoActivity.selectedCount = selectedCount;
		// Removal goes through AlbumBean equality and drops only the first matching entry.
		selectedPhotos.remove(album);
		if (selectedCount != 0) {
			doneView.setTextColor(getResources().getColor(R.color.color_red_theme_us));
		}
	}

	@Override
	public void onSelected(int selectedCount, AlbumBean album) {
		// A count of 0 is ignored, so nothing is added to selectedPhotos in that case.
		if (selectedCount != 0) {// 选中了照片
			doneView.setText("(" + selectedCount + "/"
					+ AppUtils.maxSelectablePhotos + ")  "
					+ getString(R.string.done));
			SelectPhotoActivity.selectedCount = selectedCount;
			doneView.setTextColor(getResources().getColor(R.color.color_red_theme_us));
			selectedPhotos.add(album);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_done://确定
			// No result Intent is attached; the chosen photos are handed over through the static
			// selectedPhotos list.
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.tv_perview://预览
			if(selectedPhotos.size() > 0){
				// The preview opens at position 0, so it starts on the first selected photo, with
				// request code 1.
				SelectPhotoActivity.photoSource = 0;
				Intent intent = new Intent(SelectPhotoActivity.this,BigImageActivity.class);
				intent.putExtra("gv_postion", 0);
				intent.putExtra("type", 1);
				startActivityForResult(intent, 1);
			}else{
				ProtocolMessages.showToast(this, getString(R.string.album_no_select_photo));
			}
			break;
		}
	}

	/* --------------------------------------数据处理------------------------------------- */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_photo);
		initViews();
		if(appPhotos.size()>0){
			appPhotos.clear();
		}
		// Each host device has its own image directory, and the photos from every directory
		// collect in the one appPhotos list.
		for(HostDevBean bean:HostFragment.hostDevices){
			albumPath = AppUtils.getImageDirPath(this,bean.did);
			loadPhotosFromDir(albumPath);
		}
		// Empties the list object from the previous launch before a new one is assigned below.
		if(selectedPhotos!=null){
			selectedPhotos.clear();
		}
		if(appPhotos.size() <= 0){
			ProtocolMessages.showToast(this, getString(R.string.select_photo_no_photo));
		}
		SelectPhotoActivity.selectedPhotos = new ArrayList<AlbumBean>();
		photoAdapter = new AlbumAdapter4(this, appPhotos);
		photoAdapter.setListener(this);
		gridView.setAdapter(photoAdapter);
		// The loaded local albums land in localPhotos through AlbumCallback; the grid itself shows
		// only appPhotos until the menu toggle is used.
		AlbumLoader.loadAlbums(this, new Bundle(), new AlbumCallback());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_life_circle_photo, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_photo) {
			// Each switch builds a new adapter over the other list and renames the menu item after
			// the source now shown.
			if (photoSource == 2) {
				photoAdapter = new AlbumAdapter4(this, localPhotos);
				photoAdapter.setListener(this);
				gridView.setAdapter(photoAdapter);
				item.setTitle(R.string.select_photo_local_photo);
				photoSource = 1;
			} else if (photoSource == 1) {
				photoAdapter = new AlbumAdapter4(this, appPhotos);
				photoAdapter.setListener(this);
				gridView.setAdapter(photoAdapter);
				item.setTitle(R.string.select_photo_app_photo);
				photoSource = 2;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws the grid after the user comes back from the preview, where selection flags may
		// have changed.
		photoAdapter.notifyDataSetChanged();
		if (SelectPhotoActivity.selectedCount>0) {// 选中了照片
			doneView.setText("(" + SelectPhotoActivity.selectedCount + "/"
					+ AppUtils.maxSelectablePhotos + ")  "
					+ getString(R.string.done));
			doneView.setTextColor(getResources().getColor(R.color.color_red_theme_us));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Resetting to 2 makes the next launch start on the app photos.
		SelectPhotoActivity.photoSource = 2;
	}

	// 从应用目录下加载照片
	public void loadPhotosFromDir(String path) {
		// listFiles returns null for a missing or unreadable directory, and that case adds
		// nothing.
		File file = new File(path);
		String name;
		File files[] = file.listFiles();
		if (files == null)
			return;
		for (int i = 0; i < files.length; i++) {
			// Keeps only regular files whose extension, in lower case, is ".png".
			if (files[i].isFile()
					&& files[i].getPath().lastIndexOf(".") > 0
					&& files[i].getPath().substring(
							files[i].getPath().lastIndexOf("."))
							.toLowerCase().equals(".png")) {
				// Takes the text between the first underscore and ".png"; "abc_12345.png" gives
				// "12345", and with no underscore indexOf gives -1, so "12345.png" gives "12345".
				name = files[i].getName().substring(
						files[i].getName().indexOf("_") + 1,
						files[i].getName().indexOf(".png"));
				AlbumBean album = new AlbumBean();
				album.setName(files[i].getName());
				album.setPath(files[i].getPath());
				try {
					// A file whose middle part is not a whole number is skipped and never added to
					// appPhotos.
					album.setTime(Long.valueOf(name));
				} catch (NumberFormatException e) {
					continue;
				}
				// The video screen writes back the same value 2 when it clears a selection.
				album.setIsCheckOrVisi(2);
				appPhotos.add(album);
			}
		}
	}

	// 实现专辑加载回调
	class AlbumCallback implements AlbumLoader.AlbumLoadCallback {
		/**
		 * Replaces the static reference with the loader's list; adapters built earlier keep
		 * pointing at the old list.
		 */
		@Override
		public void onAlbumsLoaded(List<AlbumBean> albums) {
			if(localPhotos.size() > 0){
				localPhotos.clear();
			}
			localPhotos = albums;
		}
	}
}
