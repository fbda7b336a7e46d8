/*
 * Lets the user pick a single video, either from the MP4 recordings in each host device's video
 * directory or from MP4 entries in the device's media store. onCreate clears the shared static
 * lists, shows a loading dialog and starts a background thread that scans the directories first
 * and then queries the media store. After each directory scan, scanVideoDir posts a message; the
 * handler sorts localVideos newest first on the main thread, dismisses the dialog and installs the
 * adapter. The selection is held as a position in selectedVideoPos, and videoSource says which
 * list that position indexes; done returns both values as extras.
 */
package com.raltazo.acebell;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.raltazo.acebell.bean.AlbumBean;
import com.raltazo.acebell.bean.HostDevBean;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.codec.AppUtils;
import app.recode.HostFragment;
import app.ui.AlbumVideoAdapter;
import app.ui.CountdownProgressDialog;
import app.util.ProtocolMessages;

//选择本地视频
public class SelectVideoActivity extends AppCompatActivity implements AlbumVideoAdapter.AlbumCheckListener,View.OnClickListener{

	/**
	 * Set to null after it is dismissed, so the handler dismisses it only once.
	 */
	private CountdownProgressDialog loadingDialog = null;// 加载等待框
	public static List<AlbumBean> localVideos = new ArrayList<AlbumBean>();//本地视频
	public static List<AlbumBean> appVideos = new ArrayList<AlbumBean>();//应用视频
	private AlbumVideoAdapter videoAdapter;//视频适配器
	private ListView listView;//显示视频的ListView
	/**
	 * -1 means nothing is selected; otherwise it indexes localVideos when videoSource is 0 and
	 * appVideos when it is 1.
	 */
	private static  int selectedVideoPos = -1;//被选中的视频位置
	/**
	 * Holds the previous selection so that onItemChecked can uncheck it.
	 */
	private int lastSelectedPos = -1;
	public static int videoSource = 0;//视频来源,0表示本地视频，1表示应用视频
	private TextView previewView;//预览
	private TextView doneView;//保存
	/**
	 * Built during construction on the main thread, so handleMessage runs on the main looper even
	 * though the message comes from the loading thread.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			if(localVideos !=null && localVideos.size()>=0){
				//加载完成排序
				TimeDescComparator comparetor = new TimeDescComparator();
				// Locks the same list object that scanVideoDir locks while adding to it, so
				// sorting and adding cannot run at the same time.
				synchronized (localVideos) {
					Collections.sort(localVideos, comparetor);
				}

				if(localVideos !=null && localVideos.size()>0){
					//如果等待框显示则隐藏
					if(loadingDialog!=null && loadingDialog.isShowing()){
						loadingDialog.dismiss();
						loadingDialog = null;
					}
					if(localVideos.size() ==0){
						ProtocolMessages.showToast(SelectVideoActivity.this, getString(R.string.select_video_no_recode_video));
						return;
					} else {
						// Display mode 0 is used for local videos and mode 1 for app videos, as in
						// the menu toggle.
						videoAdapter = new AlbumVideoAdapter(SelectVideoActivity.this, localVideos);
						videoAdapter.setDisplayMode(0);
						videoAdapter.setListener(SelectVideoActivity.this);
						listView.setAdapter(videoAdapter);
					}
				} else {//相机中没有视频
					//如果等待框显示则隐藏
					if(loadingDialog!=null && loadingDialog.isShowing()){
						loadingDialog.dismiss();
						loadingDialog = null;
					}
				}
				super.handleMessage(msg);
			}
		};
	};

	//获取相机本地视频
	private void loadLocalVideos() {
		// Runs on the background thread. scanVideoDir posts a message for each directory that
		// could be listed, so with two devices the handler sorts and rebuilds the adapter twice.
		localVideos.clear();
		for(HostDevBean bean:HostFragment.hostDevices){
			scanVideoDir(AppUtils.ensureVideoDir(this,bean.did));
		}
	}

	private void initViews() {
		//标题栏
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		TextView titleView = (TextView) findViewById(R.id.tv_title);
		titleView.setText(R.string.album_video);
		toolbar.setTitle("");
		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(R.mipmap.ibtn_back_title);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		listView = (ListView)findViewById(R.id.lv_album);
		doneView = (TextView)findViewById(R.id.tv_done);
		doneView.setOnClickListener(this);
		previewView = (TextView)findViewById(R.id.tv_perview);
		previewView.setOnClickListener(this);
	}

	/**
	 * Returns null for -1 or any out-of-range index, so selectedVideoPos can be passed in without
	 * checking it first.
	 */
	public static AlbumBean getLocalVideo(int position) {
		if (localVideos == null || position < 0 || position >= localVideos.size())
			return null;
		return localVideos.get(position);
	}

	public static AlbumBean getAppVideo(int position) {
		if (appVideos == null || position < 0 || position >= appVideos.size())
			return null;
		return appVideos.get(position);
	}

	// 从应用目录下加载视频
	public void scanVideoDir(String path) {
		// Produces no entries and posts no message when listFiles returns null.
		File file = new File(path);
		String name, camName;
		File files[] = file.listFiles();
		if(files == null)
			return;
		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile()
					&& files[i].getPath().lastIndexOf(".") > 0
					&& files[i].getPath().substring(files[i].getPath()
							.lastIndexOf(".")).toLowerCase()
					.equals(".mp4")) {
				try {
					// For "cam_12345.mp4" the time becomes 12345 and the camera name becomes
					// "cam". With no underscore, substring(0, -1) throws, and the catch skips that
					// file.
					name = files[i].getName().substring(
							files[i].getName().indexOf("_") + 1,
							files[i].getName().indexOf(".mp4"));
					camName = files[i].getName().substring(0,files[i].getName().indexOf("_"));
					AlbumBean album = new AlbumBean();
					album.setName(files[i].getName());
					album.setPath(files[i].getPath());
					// Extracts a thumbnail frame for every file, so a scan costs about one decode
					// per video. This runs on the loading thread.
					album.setBitmap(AppUtils.getVideoFrame(files[i].getPath()));
					album.setCamName(camName);
					album.setTime(Long.valueOf(name));
					album.setIsCheckOrVisi(2);
					synchronized (localVideos) {
						localVideos.add(album);
					}
				} catch (NumberFormatException | StringIndexOutOfBoundsException e) {
					continue;
				}
			}
		}
		// Sent only after the whole directory has been read, so the handler sorts a complete
		// batch.
		handler.sendEmptyMessage(0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_done://保存
				Bundle bundle1 = new Bundle();
				// Stores the raw videoSource value under "isLocalVideo", where 0 means local, and
				// stores -1 under "nowPostion" when nothing was chosen.
				bundle1.putInt("isLocalVideo",SelectVideoActivity.videoSource);
				bundle1.putInt("nowPostion", SelectVideoActivity.selectedVideoPos);

				Intent intent1 = new Intent();
				intent1.putExtras(bundle1);
				setResult(RESULT_OK, intent1);
				finish();
				break;
			case R.id.tv_perview://预览
				// The player receives only the position, so the player side decides which list it
				// reads from.
				if(SelectVideoActivity.selectedVideoPos != -1){
					Intent intent = new Intent(SelectVideoActivity.this,VideoPalyActivity.class);
					intent.putExtra("postion",SelectVideoActivity.selectedVideoPos);
					intent.putExtra("way","life_circle");
					startActivity(intent);
				}else{
					ProtocolMessages.showToast(this, getString(R.string.album_no_select_video));
				}
				break;
		}
	}

	/* --------------------------------------数据处理------------------------------------- */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_video);
		initViews();

		// The lists and the selection are static, so values left by an earlier instance are
		// cleared before loading starts.
		localVideos.clear();
		appVideos.clear();
		SelectVideoActivity.selectedVideoPos = -1;
		SelectVideoActivity.videoSource = 0;
		//显示等待框
		loadingDialog = new CountdownProgressDialog(this, getString(R.string.dialog_loading), false);
		loadingDialog.show();

		// Local videos load first. The handler can dismiss the dialog while appVideos is still
		// filling, and appVideos is shown only after the menu toggle.
		new Thread(){
			@Override
			public void run() {
				super.run();
				loadLocalVideos();
				loadAppVideos();
			}
		}.start();
	}

	// 从媒体库加载视频
	public void loadAppVideos() {
		// 1.得到ContentResolver对象
		ContentResolver cr = getContentResolver();
		// 定义要获取哪些列
		String[] cols = { MediaStore.Video.Media.DATA, };

		// Asks only for the file path column, sorted by title.
		Cursor cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				cols, null, null, MediaStore.Video.Media.TITLE);
		// 游标移到第一条记录,准备获取数据
		cursor.moveToFirst();
		int count = cursor.getCount();// 返回游标数据的条数

		// Keeps paths ending in lowercase ".mp4" and names each one after the text following its
		// last slash, so "/a/b/clip.mp4" gives "clip.mp4".
		for (int i = 0; i < count; i++) {
			// 获取path列的索引
			int path_index = cursor
					.getColumnIndex(MediaStore.Video.VideoColumns.DATA);
			// 得到path
			String path = cursor.getString(path_index);
			Log.w("iiuyt", "----------------------file is: " + path);

			if(path.endsWith(".mp4")){
				String name = path.substring(path.lastIndexOf("/") + 1, path.length());
				Log.w("iiuyt", "----------------------file name is: " + name);
				AlbumBean album = new AlbumBean();
				album.setName(name);
				album.setPath(path);
				album.setBitmap(AppUtils.getVideoFrame(path));
				album.setIsCheckOrVisi(2);
				appVideos.add(album);
			}
			cursor.moveToNext();

		}
		cursor.close();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_life_circle_video, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_photo) {
			// A position means something only inside its own list, so the old item's flag is
			// cleared and the selection reset before the lists are switched.
			AlbumBean oldSelected = SelectVideoActivity.videoSource == 0
					? getLocalVideo(SelectVideoActivity.selectedVideoPos)
					: getAppVideo(SelectVideoActivity.selectedVideoPos);
			if (oldSelected != null) {
				oldSelected.setIsCheckOrVisi(2);
			}
			SelectVideoActivity.selectedVideoPos = -1;
			lastSelectedPos = -1;
			if (SelectVideoActivity.videoSource == 0) {
				videoAdapter = new AlbumVideoAdapter(this, appVideos);
				videoAdapter.setDisplayMode(1);
				videoAdapter.setListener(this);
				listView.setAdapter(videoAdapter);
				item.setTitle(R.string.select_video_app_video);
				SelectVideoActivity.videoSource = 1;
			} else if (SelectVideoActivity.videoSource == 1) {
				videoAdapter = new AlbumVideoAdapter(this, localVideos);
				videoAdapter.setDisplayMode(0);
				videoAdapter.setListener(this);
				listView.setAdapter(videoAdapter);
				item.setTitle(R.string.select_video_local_video);
				SelectVideoActivity.videoSource = 0;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Selecting 2 and then 5 sets lastSelectedPos to 2 and selectedVideoPos to 5, then resets item
	 * 2's flag and refreshes; tapping the same position again changes nothing.
	 */
	@Override
	public void onItemChecked(int position, AlbumBean album) {
		if (SelectVideoActivity.selectedVideoPos != -1){
			lastSelectedPos = SelectVideoActivity.selectedVideoPos;
		}
		SelectVideoActivity.selectedVideoPos = position;
		if (lastSelectedPos != -1 && position != -1 && lastSelectedPos != position) {
			if (SelectVideoActivity.videoSource == 0) {// 本地视频
				localVideos.get(lastSelectedPos).setIsCheckOrVisi(2);
				videoAdapter.notifyDataSetChanged();
			} else {
				appVideos.get(lastSelectedPos).setIsCheckOrVisi(2);
				videoAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Puts larger times first, so times 5 and 9 sort as 9, then 5; equal times compare as 0.
	 */
	public class TimeDescComparator implements Comparator {// 时间倒序
		@Override
		public int compare(Object lhs, Object rhs) {
			AlbumBean lhs2 = (AlbumBean) lhs;
			AlbumBean rhs2 = (AlbumBean) rhs;
			if (lhs2.getTime() > rhs2.getTime()) {
				return -1;
			} else if (lhs2.getTime() == rhs2.getTime()) {
				return 0;
			} else {
				return 1;
			}
		}
	}
}
