/*
 * Shows a single stored image identified by the "key" extra. onCreate sets the title from the key,
 * shows a loading dialog and sends the token, key and a flag through HttpTask. responseHandler
 * parses the JSON reply: when status is "0" it loads the "signurl" image with Glide, otherwise it
 * shows the "result" text, and in every case it closes the dialog. Saving copies the ImageView's
 * drawing cache into a JPEG named by the current milliseconds and asks the media scanner to index
 * it; onDestroy recycles that bitmap.
 */
package com.raltazo.acebell;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.ui.CountdownProgressDialog;
import app.codec.AppInfoUtil;
import app.codec.AppUtils;
import app.util.ProtocolMessages;

import app.net.HttpTask;

public class BigImageReviewActivity extends BaseShareActivity implements View.OnClickListener {
    private TextView titleText;
    private ImageView imageView;

    private LinearLayout maskLayout;
    private String saveDir = AppInfoUtil.getDefaultDir();
    /**
     * Static, so it is shared across instances. onCreate creates and shows it, and responseHandler
     * dismisses it and sets it to null.
     */
    private static CountdownProgressDialog loadingDialog;
    private final int state = 0;
    private int screenWidth = 0;

    /**
     * Stays null until a reply with status "0" arrives. While it is null, ensureBitmap and
     * saveImage do nothing.
     */
    private String imageUrl = null;
    private Bitmap bitmap = null;
    private DisplayMetrics metrics;
    /**
     * What 0 matches the id given to HttpTask in onCreate, and msg.obj carries the reply text, or
     * null when no text arrived.
     */
    private Handler responseHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                Object obj = msg.obj;
                if (obj != null) {
                    String result = obj.toString();
                    Gson gson = new Gson();
                    Map ks = null;
                    try {
                        // The reply is parsed as a string-to-string map. Malformed JSON shows an
                        // error toast and leaves ks null, so only the dialog dismissal below still
                        // runs.
                        ks = gson.fromJson(result, new TypeToken<Map<String, String>>() {
                        }.getType());
                    } catch (JsonSyntaxException e) {
                        ProtocolMessages.showToast(BigImageReviewActivity.this, getString(R.string.sys_err));
                    }
                    if (ks != null) {
                        String status = (String) ks.get("status");
                        if ("0".equals(status)) {
                            imageUrl = (String) ks.get("signurl");
                            // Glide loads the signed URL with disk caching turned off, showing the
                            // placeholder until the image arrives.
                            Glide.with(BigImageReviewActivity.this).asBitmap().load(imageUrl).diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .placeholder(R.mipmap.markt_dan_default).into(imageView);
                        } else {
                            String error = (String) ks.get("result");
                            ProtocolMessages.showToast(BigImageReviewActivity.this, error);
                        }
                    }
                } else {
                    ProtocolMessages.showToast(BigImageReviewActivity.this, getString(R.string.sys_err));
                }
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
            }
        }
    };
    /**
     * Set only when a JPEG is written successfully. onClick then uses it for the media-scan
     * broadcast.
     */
    private String savedPath = null;

    /**
     * Copies whatever imageView currently draws through its drawing cache, and only once a URL is
     * known. The cached bitmap is reused until it is recycled.
     */
    private void ensureBitmap() {
        if (imageUrl != null) {
            if (bitmap == null || bitmap.isRecycled()) {
                imageView.setDrawingCacheEnabled(true);
                bitmap = imageView.getDrawingCache();
            }
        }
    }

    public void onClick(final View view) {
        ensureBitmap();
        // Nothing happens before an image URL has arrived, because no bitmap can be taken from the
        // view until then.
        if (bitmap == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.tv_save_photo:
                saveImage(1);
                // The scan request lets the gallery pick up the file that saveImage just recorded
                // in savedPath.
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + savedPath));
                sendBroadcast(intent);
                break;
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review_big_image);
        metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.white));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ibtn_back_title);
        toolbar.setTitle("");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        String key = getIntent().getStringExtra("key");
        titleText = (TextView) findViewById(R.id.tv_title);
        // The title is the text after the last "/", so "a/b/c.jpg" shows "c.jpg". A key with no
        // slash gives -1 + 1 = 0, and the whole key is shown.
        int index = key.lastIndexOf("/");
        String title = key.substring(index + 1);
        titleText.setText(title);

        maskLayout = (LinearLayout) findViewById(R.id.ll_mask);
        imageView = (ImageView) findViewById(R.id.iv_big);
        loadingDialog = new CountdownProgressDialog(this, getString(R.string.dialog_loading), false);
        loadingDialog.show();
        String token = AppUtils.getStringPref(this, "token");
        Map params = new HashMap();
        params.put("token", token);
        params.put("key", key);
        params.put("m3u8flg", "1");
        Map map = new HashMap();
        map.put("url", "https://inside.vendor.example/alioss/geturl.html");
        // The reply comes back to responseHandler with what 0. The key must be present in the
        // intent, because it is used above without a null check.
        HttpTask task = new HttpTask(responseHandler, 0);
        task.execute(map, params);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_share, menu);
        return true;
    }

    protected void onDestroy() {
        super.onDestroy();
        // Recycles the captured bitmap and turns the drawing cache off again once the screen is
        // gone.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            imageView.setDrawingCacheEnabled(false);
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_share:
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Writes the bitmap as a quality-100 JPEG named by the current time in milliseconds, so 1234
     * gives "1234.jpg" in saveDir. Tag 1 turns on the success and failure toasts.
     */
    public void saveImage(int tag) {
        if (imageUrl == null) {
            return;
        }
        File file = new File(saveDir, new Date().getTime() + ".jpg");
        if (bitmap != null && !bitmap.isRecycled()) {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
                if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
                    savedPath = file.getPath();
                    if (tag == 1) {
                        ProtocolMessages.showToast(this, getString(R.string.save_success));
                    }
                } else {
                    if (tag == 1) {
                        ProtocolMessages.showToast(this, getString(R.string.save_fail));
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                if (tag == 1) {
                    ProtocolMessages.showToast(this, getString(R.string.save_fail));
                }

            } finally {
                // The stream is closed in finally, so it is released whether compress succeeds,
                // fails or the open throws.
                if (fos != null)
                    try {
                        fos.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
            }
        } else {
            if (tag == 1) {
                ProtocolMessages.showToast(this, getString(R.string.save_fail));
            }
        }
    }
}
