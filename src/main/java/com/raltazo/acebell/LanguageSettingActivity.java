/*
 * Lets the user pick the app language from a string-array resource and hands the choice back to
 * the caller. onCreate reads the saved "language" preference and builds one LanguageBean per array
 * entry, pre-selecting the entry that matches it. It then wires a RecyclerView adapter whose row
 * clicks go to selectLanguage. selectLanguage keeps one selection and tracks the pending language
 * and the unchanged flag. The confirm button writes the preference and returns it as a RESULT_OK
 * extra only when that flag is false.
 */
package com.raltazo.acebell;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.raltazo.acebell.bean.LanguageBean;
import com.jaeger.library.StatusBarUtil;

import java.util.ArrayList;
import java.util.List;

import app.codec.AppUtils;
import app.ui.LanguageAdapter;

public class LanguageSettingActivity extends AppCompatActivity implements View.OnClickListener{
    private Button sureButton;
    private TextView titleView;
    /**
     * Starts as the saved preference and becomes the pending choice after a tap; the confirm
     * button saves this value.
     */
    private String language;
    private LanguageAdapter adapter;
    private RecyclerView languageList;
    private List<LanguageBean> languages = new ArrayList<>();
    /**
     * True while no pending change has been detected; only a false value makes the confirm button
     * save and return a result.
     */
    private boolean unchanged = true;
    private View offsetView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language_setting);
        StatusBarUtil.setTranslucentForImageView(this, 0, offsetView = findViewById(R.id.view_need_offset));
        // Must be read before loadLanguages, which compares every array entry against it to set
        // the initial selection.
        language = AppUtils.getStringPref(this, "language");
        Log.i("aaaa", "languageSettingActivity: language: " + language);
        initViews();
        loadLanguages();
    }


    private void initViews(){
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText(R.string.user_center_language);
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationIcon(R.mipmap.ibtn_back_title);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the soft keyboard only when an input method is active and a focused view
                // with a window token exists, so closing never dereferences a missing focus.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm.isActive() && getCurrentFocus() != null) {
                    if (getCurrentFocus().getWindowToken() != null) {
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    }
                }
                finish();
            }
        });
        sureButton = (Button) findViewById(R.id.btn_sure);
        languageList = (RecyclerView) findViewById(R.id.rv_language);
        sureButton.setOnClickListener(this);
    }

    private void loadLanguages(){
        String[] languageArray = getResources().getStringArray(R.array.language);
        for(int i = 0; i < languageArray.length; i ++){
            LanguageBean languageBean = new LanguageBean();
            languageBean.setLanguage(languageArray[i]);
            // With no saved preference, null or empty, every entry starts unselected.
            if(language != null && !TextUtils.isEmpty(language)){
                // the first entry stands for following the system language
                if(i == 0) {
                    // Either stored literal selects the first entry, so a saved system-follow
                    // value still marks it even when it differs from the array text.
                    if ("Auto".equals(language) || "跟随系统".equals(language)){
                        languageBean.setSelect(true);
                    }else if(languageArray[i].equals(language)){
                        languageBean.setSelect(true);
                    }else{
                        languageBean.setSelect(false);
                    }
                }else{
                    if(languageArray[i].equals(language)){
                        languageBean.setSelect(true);
                    }else{
                        languageBean.setSelect(false);
                    }
                }
            }else{
                languageBean.setSelect(false);
            }
            languages.add(languageBean);
        }
        adapter = new LanguageAdapter(this, languages);
        // Each row click passes its adapter position to selectLanguage.
        adapter.setListener(position -> selectLanguage(position));
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        languageList.setLayoutManager(layoutManager);
        languageList.setAdapter(adapter);
    }

    /**
     * Clears every other entry and selects the tapped one. When the tapped entry already equals
     * the pending language, the loop breaks and only recomputes unchanged against the saved
     * preference. Example: saved A, tap B gives unchanged false and language B. Tapping A next
     * takes the else branch and leaves unchanged false even though A is saved. Only tapping A once
     * more recomputes it as true.
     */
    private void selectLanguage(int position){
        for(int i = 0; i < languages.size(); i ++){
            if(i == position){
                if(TextUtils.equals(language, languages.get(i).getLanguage())){
                    unchanged = TextUtils.equals(language, AppUtils.getStringPref(this, "language"));
                    break;
                }else {
                    unchanged = false;
                    languages.get(i).setSelect(true);
                    language = languages.get(i).getLanguage();
                }
            }else{
                languages.get(i).setSelect(false);
            }
        }
        // Pushes the updated list so the rows redraw their selection state.
        adapter.setItems(languages);
    }

    Handler handler = new Handler() {
        @Override
        @SuppressLint("HandlerLeak")
        public void handleMessage(@SuppressLint("HandlerLeak") Message msg) {
            int what = msg.what;
            super.handleMessage(msg);
        }
    };

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        switch (view.getId()){

            case R.id.btn_sure:
                // When nothing changed, the activity finishes without setResult, so the caller
                // gets the default canceled result and the preference stays as it was.
                if(!unchanged){
                    Intent intent = new Intent();
                    intent.putExtra("language", language);
                    // The preference is written before finish, so it is already stored when the
                    // caller handles the result.
                    AppUtils.setStringPref(this, "language", language);
                    this.setResult(Activity.RESULT_OK, intent);
                    finish();
                }else{
                    finish();
                }
                break;

            default:
                break;

        }
    }
}
