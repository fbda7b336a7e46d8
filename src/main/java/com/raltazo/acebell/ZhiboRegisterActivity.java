/*
 * Hosts the screen for signing up as a streamer: a toolbar whose navigation icon closes the
 * screen, and a container where AlbumFragment is placed on first creation. switchFragment then
 * swaps fragments in that container by hiding the current one and adding or showing the target,
 * with currentFragment tracking which one is shown.
 */
package com.raltazo.acebell;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import zhibo.AlbumFragment;
import zhibo.DataProvider;
import zhibo.SelectionListener;

public class ZhiboRegisterActivity extends BaseShareActivity implements View.OnClickListener {

    private AlbumFragment albumFragment;

    public DataProvider dataProvider;
    public SelectionListener selectionListener;
    public Fragment currentFragment;

    private TextView titleText;

    /**
     * Clears the toolbar's own title, shows the title in a separate TextView instead, and installs
     * the toolbar as the action bar.
     */
    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleText = (TextView) findViewById(R.id.tv_title);
        titleText.setText("我要当主播");
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ibtn_back_title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ZhiboRegisterActivity.this.finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zhibo_regsiter);
        initToolbar();
        initFragment(savedInstanceState);
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Skips the transaction when state is being restored, because the fragment manager re-adds the
     * saved fragment itself. albumFragment and currentFragment stay null in that case.
     */
    public void initFragment(Bundle savedInstanceState) {
        // 仅在首次创建时添加Fragment，重建时不重复添加
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            if (albumFragment == null) {
                albumFragment = new AlbumFragment(this);
            }
            currentFragment = albumFragment;

            ft.replace(R.id.album_fragment_content, albumFragment).commit();
        }
    }

    /**
     * Does nothing when the target is already current. Otherwise the old fragment is hidden rather
     * than removed, so it keeps its state, and the target is added only the first time and just
     * shown after that.
     */
    public void switchFragment(Fragment from, Fragment to) {
        // 当前显示的不是目标Fragment时才切换
        if (currentFragment != to) {
            currentFragment = to;
            FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
            // 设置过渡动画
            ft.setCustomAnimations(R.anim.anim_right_to_left_in, R.anim.anim_right_to_left_out);
            ft.hide(from);
            if (!to.isAdded()) {
                ft.add(R.id.album_fragment_content, to).commit();
            } else {
                ft.show(to).commit();
            }
        }
    }
}
