/*
 * Feedback screen that shows who the user is and lets them add up to three cropped pictures from
 * the gallery. A tap on the photo button prepares a target file and opens the gallery with request
 * 11. The picked image then goes to the system crop activity with request 12, which writes into
 * that file, and onActivityResult decodes the file into the next of three image views. photoPath,
 * photoFile and photoCount are the state these steps share.
 */
package com.raltazo.acebell;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.util.Date;

import app.codec.AppUtils;
import app.util.PrefsUtil;
import app.util.ProtocolMessages;

public class SuggestionActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView tvTitle;

    private ImageView photoButton;
    private File photoFile;
    /**
     * "00" marks that no target file exists yet; createPhotoFile replaces it with a real path on
     * its first call.
     */
    private String photoPath = "00";
    private ImageView image1;
    private ImageView image2;
    private ImageView image3;
    private TextView userText;

    /**
     * Width and height in pixels requested from the crop activity.
     */
    private int cropSize = 300;
    int photoCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggestion);
        initViews();
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText(R.string.feedback);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ibtn_back_title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SuggestionActivity.this.finish();
            }
        });

        photoButton = (ImageView) findViewById(R.id.iv_get_photo);
        photoButton.setOnClickListener(this);
        image1 = (ImageView) findViewById(R.id.iv_1);
        image2 = (ImageView) findViewById(R.id.iv_2);
        image3 = (ImageView) findViewById(R.id.iv_3);
        userText = (TextView) findViewById(R.id.tv_user);

        // The phone number is preferred, then the nickname, both taken from the static AppUtils
        // fields; if both are empty, the layout text stays.
        if (!TextUtils.isEmpty(AppUtils.userPhone)) {
            userText.setText(AppUtils.userPhone);
        } else if (!TextUtils.isEmpty(AppUtils.nickname)) {
            userText.setText(AppUtils.nickname);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 1 and a cancelled result stop here; other codes go on to the request handling.
        if (resultCode == 1 || resultCode == RESULT_CANCELED) { // 不截图
            return;
        }
        if (requestCode == 11) {// 选则图片的返回，获取图片地址和返回的数据，然后截图
            if (data != null && data.getData() != null) {
                Uri uri = data.getData();
                cropImage(uri);
            }

        } else if (requestCode == 12) {//启动截图的返回-切割图片到相册文件
            // The count rises before decoding, even if decoding fails. Counts 1 and 2 fill image1
            // and image2, and every count from 3 on replaces image3.
            photoCount++;

            try {
                Bitmap bitmap;
                final BitmapFactory.Options options = new BitmapFactory.Options();
                // A sample size of 2 halves each side, so a 300×300 crop is decoded as 150×150.
                options.inSampleSize = 2;
                bitmap = BitmapFactory.decodeFile(photoPath, options);
                if (bitmap != null) {
                    if (photoCount == 1) {
                        image1.setImageBitmap(bitmap);
                    } else if (photoCount == 2) {
                        image2.setImageBitmap(bitmap);
                    } else {
                        image3.setImageBitmap(bitmap);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Request codes other than 11 and 12 fall through to the superclass only.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_get_photo:
                // The file must exist before pickImage, because both the pick and crop intents
                // pass Uri.fromFile(photoFile).
                createPhotoFile();
                pickImage();

                break;
        }
    }

    /**
     * 启动系统相册选择图片
     */
    public void pickImage() {
        Intent intent = new Intent(Intent.ACTION_PICK);

        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                "image/*");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
        startActivityForResult(intent, 11);
    }

    /**
     * @param uri 要截取的图片
     */
    public void cropImage(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // 下面这个crop=true是设置在开启的Intent中设置显示的view可以剪裁
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
        intent.putExtra("crop", true);
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX,outputY 是剪裁图片的宽高像素
        intent.putExtra("outputX", cropSize);
        intent.putExtra("outputY", cropSize);
        // The crop result comes back as request 12, and the image is read back from photoPath.
        startActivityForResult(intent, 12);
    }

    /**
     * 创建文件
     */
    public void createPhotoFile() {

        // Only the first call creates a path. Later calls show the insert_sdcare toast and keep
        // the same file, so each crop overwrites the previous picture on disk.
        if (photoPath.equals("00")) {
            String dirPath = "";
            if (PrefsUtil.isSdCardAvailable()) {
                dirPath = Environment.getExternalStorageDirectory() + File.separator + "ICare"
                        + File.separator;
                File dirFile = new File(dirPath);
                if (!dirFile.exists()) {
                    dirFile.mkdir();
                }
            }

            // Without an SD card, dirPath stays empty and the path is only the name, for example
            // "<millis>user_head_photo.jpg", with no directory. mkdir creates only the last ICare
            // directory level.
            photoPath = dirPath + new Date().getTime() + "user_head_photo.jpg";
            photoFile = new File(photoPath);
        } else {
            ProtocolMessages.showToast(this, getString(R.string.insert_sdcare));
        }
    }
}
