package com.raltazo.acebell.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.raltazo.acebell.R;
import com.raltazo.acebell.VideoPalyActivity;
import com.raltazo.acebell.bean.AlbumBean;
import com.raltazo.acebell.bean.HostDevBean;
import com.jaeger.library.StatusBarUtil;

import app.codec.AppUtils;
import app.media.MediaOpener;
import app.recode.HostFragment;
import app.ui.AlbumPhotoAdapter2;
import app.ui.MessageDialog;
import app.util.ProtocolMessages;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.ObservableEmitter;
import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AlbumVideoActivity extends AppCompatActivity implements View.OnClickListener, AlbumPhotoAdapter2.OnAlbumActionListener {

    /**
     * Public and static, so other screens can reach it directly or through getVideoAt. Unlike the
     * photo screen, onCreate does not clear it; loadVideos clears it only when the directory
     * listing succeeds.
     */
    public static List<AlbumBean> videoList = new ArrayList<>();
    private ListView listView;
    private String deviceId;
    private HostDevBean hostDevice;
    private AlbumPhotoAdapter2 adapter;
    private LinearLayout noDataLayout, deleteLayout;
    private MenuItem selectMenuItem;
    private boolean selectMode = false;
    private String deviceName;
    private AlbumBean selectedBean = null;
    private TextView titleView;
    private View offsetView;



    /**
     * Returns null for an out-of-range position instead of throwing.
     */
    public static AlbumBean getVideoAt(int position) {
        if (videoList != null && position >= 0 && position < videoList.size()) {
            return videoList.get(position);
        }
        return null;
    }

    @Override
    public void onSelectClick(int position) {
        // isCheckOrVisi: -1 outside select mode, 0 unchecked, 1 checked. Anything other than 0
        // becomes 0.
        AlbumBean albumBean = videoList.get(position);
        if (albumBean.getIsCheckOrVisi() == 0) {
            albumBean.setIsCheckOrVisi(1);
        } else {
            albumBean.setIsCheckOrVisi(0);
        }
        adapter.setAlbums(videoList);

    }

    @Override
    public void onItemClick(int postion) {
        Intent intent = new Intent(this, VideoPalyActivity.class);
        // Only the position and the "album" source tag are sent, so the player has to resolve the
        // position against this same list.
        intent.putExtra("postion", postion);
        intent.putExtra("way", "album");
        startActivity(intent);
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ll_delete) {
            final MessageDialog dialog = new MessageDialog();
            dialog.showConfirmDialog(this,
                    getText(R.string.dialog_hint).toString(),
                    getString(R.string.yun_storage_del_tip),
                    getText(R.string.cancel).toString(),
                    getText(R.string.ok).toString(),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    },
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            selectMode = false;
                            // selectMenuItem is set in onOptionsItemSelected, which is the only
                            // way the delete bar becomes visible.
                            selectMenuItem.setIcon(R.mipmap.album_select);
                            deleteLayout.setVisibility(View.GONE);
                            List<AlbumBean> toDelete = new ArrayList<>();
                            for (AlbumBean bean : videoList) {
                                if (bean.getIsCheckOrVisi() == 1) {
                                    //做选中的删除
                                    toDelete.add(bean);
                                    File file = new File(bean.getPath());
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                    // Only beans whose time has fewer than 11 digits also blank
                                    // the preference keyed "<deviceId>_<time>". For example,
                                    // 1234567890 (10 digits) clears "<deviceId>_1234567890", while
                                    // 1234567890123 (13 digits) leaves preferences untouched.
                                    if(Long.toString(bean.getTime()).length() < 11)
                                        AppUtils.setStringPref(AlbumVideoActivity.this, deviceId + "_" + bean.getTime(), "");
                                } else {
                                    bean.setIsCheckOrVisi(-1);
                                }
                            }
                            // Removal happens after the loop to avoid
                            // ConcurrentModificationException from the for-each.
                            videoList.removeAll(toDelete);
                            adapter.setAlbums(videoList);
                        }
                    });

        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_video);
        StatusBarUtil.setTranslucentForImageView(this, 0, offsetView = findViewById(R.id.view_need_offset));
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleView = findViewById(R.id.tv_title);
        titleView.setText(R.string.album_video);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ibtn_back_title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        Intent intent = getIntent();
        deviceId = intent.getStringExtra("_did");
        hostDevice = HostFragment.findHost(this, deviceId);

        noDataLayout = findViewById(R.id.ll_no_data);
        deleteLayout = findViewById(R.id.ll_delete);
        deleteLayout.setOnClickListener(this);
        listView = findViewById(R.id.lv_videos);

        if (hostDevice != null) {
            deviceName = hostDevice.name;
        } else {
            deviceName = "";
        }
        // This is called before the adapter exists. Results are observed on the main thread, which
        // is still running onCreate, so adapter is assigned before onComplete uses it.
        loadVideos();

        adapter = new AlbumPhotoAdapter2(this, videoList,deviceName);
        adapter.setOnActionListener(this);
        listView.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_album, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        // noinspection SimplifiableIfStatement
        selectMenuItem = item;
        int id = item.getItemId();
        if (id == R.id.select_action) {
            if (selectMode) {
                selectMode = false;
                item.setIcon(R.mipmap.album_select);
                deleteLayout.setVisibility(View.GONE);
                if (videoList != null && videoList.size() > 0) {
                    for (AlbumBean bean : videoList) {
                        bean.setIsCheckOrVisi(-1);
                    }
                }
            } else {
                selectMode = true;
                item.setIcon(R.mipmap.album_cancle);
                deleteLayout.setVisibility(View.VISIBLE);
                if (videoList != null && videoList.size() > 0) {
                    for (AlbumBean bean : AlbumVideoActivity.videoList) {
                        bean.setIsCheckOrVisi(0);
                    }
                }
            }
            adapter.setAlbums(AlbumVideoActivity.videoList);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onShareClick(int position) {
        AlbumBean bean = videoList.get(position);
        selectedBean = bean;
        if (bean != null) {
            MediaOpener.share(this, bean.getPath());
        }
    }


    public void loadVideos() {
        Observable<AlbumBean> observable = Observable.create(new ObservableOnSubscribe<AlbumBean>() {//subscribe第一个参阅：发射器，相当于第一个被观察者
            @Override
            public void subscribe(ObservableEmitter<AlbumBean> emitter) throws Exception {
                String dir = AppUtils.ensureVideoDir(AlbumVideoActivity.this, deviceId);
                if (dir != null) {
                    File dirFile = new File(dir);
                    File[] files = dirFile.listFiles();
                    if (files != null) {
                        // Runs on the IO thread and clears before emitting, so a reload does not
                        // duplicate entries.
                        videoList.clear();
                        for (File img : files) {
                            //get all videos.
                            if (img.isFile()) {
                                // Only .mp4 files are listed.
                                if (img.getPath().endsWith(".mp4")) {
                                    AlbumBean bean = new AlbumBean();
                                    // The time is the text between the last "_" and the last ".",
                                    // e.g. "rec_1700000000.mp4" gives 1700000000. A file whose
                                    // time is not all digits is left out.
                                    String time = img.getName().substring(img.getName().lastIndexOf("_") + 1, img.getName().lastIndexOf("."));
                                    bean.setName(img.getName());
                                    bean.setPath(img.getPath());
                                    try {
                                        bean.setTime(Long.valueOf(time));
                                    } catch (NumberFormatException e) {
                                        continue;
                                    }
                                    bean.setIsCheckOrVisi(-1);
                                    emitter.onNext(bean);
                                }
                            }
                        }
                        // Not reached when listFiles returns null; then no callback fires and the
                        // no-data view keeps its layout default.
                        emitter.onComplete();
                    }

                } else {
                    emitter.onError(new Throwable("image path error"));
                }
            }
        });

        Observer<AlbumBean> observer = new Observer<AlbumBean>() {//观察者
            @Override
            public void onSubscribe(Disposable d) {
                //开始订阅
            }

            @Override
            public void onNext(AlbumBean bean) {
                Log.i("aaaa", Thread.currentThread().getName() + "------" + bean.getPath());
                videoList.add(bean);
            }

            @Override
            public void onError(Throwable e) {
                ProtocolMessages.showToast(AlbumVideoActivity.this, e.getMessage());
            }

            @Override
            public void onComplete() {
                //订阅结束
                if (videoList.size() > 0) {
                    VideoTimeComparator comparator = new VideoTimeComparator();
                    Collections.sort(videoList, comparator);
                    noDataLayout.setVisibility(View.GONE);
                } else {
                    noDataLayout.setVisibility(View.VISIBLE);
                }
                adapter.notifyDataSetChanged();
            }
        };

        // The scan runs on the IO scheduler; list and view updates run on the main thread.
        observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);

    }

    /**
     * Newest first. Raw Comparator, so the list must contain only AlbumBean.
     */
    public class VideoTimeComparator implements Comparator {

        @Override
        public int compare(Object lhsObject, Object rhsObject) {
            AlbumBean albumBean1 = (AlbumBean) lhsObject;
            AlbumBean albumBean2 = (AlbumBean) rhsObject;
            if (albumBean1.getTime() > (albumBean2.getTime())) {
                return -1;
            } else if (albumBean1.getTime() == albumBean2.getTime()) {
                return 0;
            } else {
                return 1;
            }
        }
    }
}
