/*
 * Shows a chat thread in a RecyclerView, filled at start with six fixed sample messages, and
 * appends the user's own text as sent messages when send is tapped. Each entry is a ChatMessage
 * whose direction is "receive" or "sent". messages is the one list handed to the adapter and
 * extended by the send handler. dispatchTouchEvent hides the keyboard when a touch starts outside
 * the focused text field.
 */
package com.raltazo.acebell.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.raltazo.acebell.R;

import java.util.ArrayList;
import java.util.List;

import app.codec.LanguageUtil;
import app.ui.ChatAdapter;

public class LifeEmailChatActivity  extends AppCompatActivity implements View.OnClickListener{

    private TextView titleView;
    private RecyclerView recyclerView;
    private InputMethodManager inputMethodManager;
    private ChatAdapter adapter;
    /**
     * Handed to the adapter. onClick appends to it and passes it back through setMessages.
     */
    List<ChatMessage> messages = new ArrayList<>();
    EditText inputEdit;
    TextView sendButton;

    /**
     * A null token, which happens when nothing has focus, means nothing is done.
     */
    private void hideKeyboard(IBinder token) {
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Returns true only when the view is an EditText and the touch lies outside its window bounds;
     * points on an edge count as outside. For example, a field at left 0 and top 1000, 500 wide
     * and 100 tall, gives false for a touch at (250, 1050) and true for one at (250, 900). Any
     * other view, or null, gives false.
     */
    private boolean isOutsideEditText(View view, MotionEvent event) {
        if (view != null && view instanceof EditText) {
            int[] coordinate = {0, 0};
            view.getLocationInWindow(coordinate);
            int left = coordinate[0];
            int top = coordinate[1];
            int bottom = top + view.getHeight();
            int right = left + view.getWidth();

            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Checked only on ACTION_DOWN, so a gesture hides the keyboard once. The event is always
        // passed on afterwards, so normal touch handling still runs.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isOutsideEditText(v, ev)) {
                hideKeyboard(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Builds the sample messages and then creates the adapter. onClick needs adapter, so this must
     * run after initViews and before any send.
     */
    private void loadSampleMessages(){
        ChatMessage message1 = new ChatMessage();
        message1.content = "近日，中共中央办公厅印发";
        message1.sender = "赵小梅";
        message1.time = "2016年11月11日 上午 10:30";
        message1.direction = "receive";

        ChatMessage message2 = new ChatMessage();
        message2.content = "习近平总书记强调：“全面依法治国，核心是坚持党的领导、人民当家作主、依法治国有机统一";
        message2.sender = "刘宁";
        message2.time = "2016年11月13日 上午 10:35";
        message2.direction = "receive";

        ChatMessage message3 = new ChatMessage();
        message3.content = "国家监察“体改”既是对党的监督的强化，也是对党的领导的实化";
        message3.sender = "周涛";
        message3.time = "2016年11月19日 上午 10:45";
        message3.direction = "sent";

        ChatMessage message4 = new ChatMessage();
        message4.content = "近日，中共中央办公厅印发《关于在北京市、山西省、浙江省开展国家监察体制改革试点方案》";
        message4.sender = "孙杰";
        message4.time = "2016年11月18日 上午 10:35";
        message4.direction = "sent";

        ChatMessage message5 = new ChatMessage();
        message5.content = "习近平总书记强调：“全面依法治国，核心是坚持党的领导、人民当家作主、依法治国有机统一";
        message5.sender = "吴海";
        message5.time = "2016年11月15日 上午 11:35";
        message5.direction = "receive";

        ChatMessage message6 = new ChatMessage();
        message6.content = "近日，中共中央办公厅印发《关于在北京市、山西省、浙江省开展国家监察体制改革试点方案》";
        message6.sender = "吴海";
        message6.time = "2016年11月15日 上午 11:35";
        message6.direction = "receive";

        messages.add(message1);
        messages.add(message2);
        messages.add(message3);
        messages.add(message4);
        messages.add(message5);
        messages.add(message6);

        adapter = new ChatAdapter(this,messages);
        recyclerView.setAdapter(adapter);
    }

    private void initViews(){
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText("布吉");
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ibtn_back_title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        recyclerView = (RecyclerView)findViewById(R.id.recycler_view);
        inputEdit = (EditText)findViewById(R.id.edt_input_content);
        sendButton = (TextView)findViewById(R.id.tv_send_message);
        sendButton.setOnClickListener(this);

        // setHasFixedSize tells RecyclerView that changes to its items do not change its own size.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_chat);
        inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        initViews();
        loadSampleMessages();
    }

    /**
     * Adds the trimmed input as a sent message with the current time and no sender. It then
     * scrolls, refreshes the adapter, hides the keyboard and clears the input field.
     */
    @Override
    public void onClick(View v) {

        if(v.getId() == R.id.tv_send_message){
            String content = inputEdit.getText().toString().trim();
            Log.e("LifeEailChatActivity","输入内容:"+content);
            ChatMessage sentMessage = new ChatMessage();
            sentMessage.content = content;
            sentMessage.time = LanguageUtil.getCurrentTime();
            sentMessage.direction = "sent";
            messages.add(sentMessage);
            // After the add, size minus one is the new message's index; with the six samples, the
            // first send scrolls to index 6.
            recyclerView.smoothScrollToPosition(messages.size()-1);
            adapter.setMessages(messages);
            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
            inputEdit.setText("");
        }
    }

    /**
     * One chat entry. The samples set direction to "receive" or "sent".
     */
    public class ChatMessage{
        public String content;
        public String sender;
        public String time;
        public String direction;
    }
}
