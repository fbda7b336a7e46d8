/*
 * Lets the user edit a nickname and send it to the server, then hands the accepted name back to
 * the caller. The starting text comes from the "nick_name" intent extra. The menu's confirm item
 * validates the trimmed input, stores the raw text in the nickName field and posts it with the
 * saved token through an HttpTask wired to resultHandler. On status "0" the handler returns that
 * stored nickName with result code 13 and closes the screen, so the field must be set before the
 * request is sent.
 */
package com.raltazo.acebell;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.codec.AppUtils;
import app.util.ProtocolMessages;
import com.google.gson.Gson;
import com.raltazo.acebell.bean.GsonResultBean;
import app.net.HttpTask;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

public class NickNameChangeActivity extends AppCompatActivity {

    private EditText nickNameInput;
    private String nickName;
    /**
     * Handles the rename reply on the thread the handler was created on, here the main thread, so
     * it may touch views and finish the activity. A null obj is shown as a system error. A status
     * other than "0", "-2" or "-3" shows nothing and leaves the screen open.
     */
    public Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (msg.obj != null) {
                        Gson gson = new Gson();
                        // The anonymous TypeToken subclass keeps the generic argument, so Gson can
                        // build a GsonResultBean of String from the raw JSON text.
                        GsonResultBean<String> resultBean = gson.fromJson(msg.obj.toString(), new TypeToken<GsonResultBean<String>>() {
                        }.getType());
                        String status = resultBean.getStatus();
                        if ("0".equals(status)) {
                            ProtocolMessages.showToast(NickNameChangeActivity.this, getString(R.string.host_setting_success));
                            Intent resultIntent = new Intent();
                            resultIntent.putExtra("nick_name", nickName);
                            // Sends back the value captured when confirm was tapped, not the
                            // current text of the field.
                            setResult(13, resultIntent);
                            finish();
                        } else if ("-2".equals(status)) {
                            ProtocolMessages.showToast(NickNameChangeActivity.this, getString(R.string.http_request_failed));
                        } else if ("-3".equals(status)) {
                            ProtocolMessages.showToast(NickNameChangeActivity.this, getString(R.string.the_token_overdue_invalid));
                        }
                    } else {
                        ProtocolMessages.showToast(NickNameChangeActivity.this, getString(R.string.sys_err));
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView titleTV = (TextView) findViewById(R.id.tv_title);
        titleTV.setText(R.string.host_setting_edit_name);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ibtn_back_title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden only when a focused view with a window token exists,
                // because hideSoftInputFromWindow needs that token.
                if (imm.isActive() && getCurrentFocus() != null) {
                    if (getCurrentFocus().getWindowToken() != null) {
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    }
                }
                finish();
            }
        });
        nickNameInput = (EditText) findViewById(R.id.et_nick_name);
        // A local variable that only seeds the input; the nickName field stays unset until confirm
        // is tapped.
        String nickName = getIntent().getStringExtra("nick_name");
        nickNameInput.setText(nickName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nike_name);
        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_no_help, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_ok:
                nickName = nickNameInput.getText().toString();
                // The checks run in order and stop at the first failure: blank, more than 20
                // bytes, then invalid characters. For example, "  " fails as blank, and seven
                // characters of three bytes each give 21 bytes and fail the length check.
                if (nickName.trim().equals("")) {
                    ProtocolMessages.showToast(NickNameChangeActivity.this, getString(R.string.nick_name_empt));
                } else if (nickName.trim().getBytes().length > 20) {
                    ProtocolMessages.showToast(NickNameChangeActivity.this, getString(R.string.nick_name_exceed));
                } else if (ProtocolMessages.containsInvalidChar(nickName.trim())) {
                    ProtocolMessages.showToast(NickNameChangeActivity.this, getString(R.string.nick_name_emoji));
                } else {
                    // The untrimmed text is what gets posted and later returned to the caller.
                    submitNickName(nickName);
                }
                // Returning true marks the confirm item as handled, so only other items fall
                // through to the superclass.
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void submitNickName(String nickName) {
        String token = AppUtils.getStringPref(NickNameChangeActivity.this, "token");
        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("token", token);
        postParam.put("name", nickName);
        Map<String, String> getParams = new HashMap<>();
        // The endpoint sits in its own map under "url", apart from the posted fields; the 1 given
        // to HttpTask matches the case 1 branch of resultHandler.
        getParams.put("url", "https://account.example/user/modename.html");
        new HttpTask(resultHandler, 1).execute(getParams, postParam);
    }
}
