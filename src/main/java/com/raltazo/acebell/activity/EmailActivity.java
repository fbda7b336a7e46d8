/*
 * Shows a fixed list of five sample messages built in code, and opens LifeEmailChatActivity when
 * any row is tapped. onCreate first sets up the toolbar and RecyclerView. Then loadMessages fills
 * messages and attaches an EmailAdapter, which reports taps back to onItemClick.
 */
package com.raltazo.acebell.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.raltazo.acebell.R;

import java.util.ArrayList;
import java.util.List;

import app.ui.EmailAdapter;

public class EmailActivity extends AppCompatActivity implements EmailAdapter.EmailClickListener {

    private TextView titleView;
    private RecyclerView recyclerView;
    EmailAdapter adapter;
    List<EmailMessage> messages =new ArrayList<>();
    /**
     * Holds one row's sender, time text and body, each shown exactly as stored.
     */
    public class EmailMessage{
        public String sender;
        public String time;
        public String content;
    }


    /**
     * Appends five hard-coded entries in this order, so a second call would duplicate them. The
     * adapter is created here, after initViews has given the RecyclerView its layout manager.
     */
    private void loadMessages() {
        EmailMessage message1 = new EmailMessage();
        message1.content = "近日，中共中央办公厅印发";
        message1.sender = "用户一";
        message1.time = "2016年11月11日 上午 10:30";

        EmailMessage message2 = new EmailMessage();
        message2.content = "习近平总书记强调：“全面依法治国，核心是坚持党的领导、人民当家作主、依法治国有机统一";
        message2.sender = "用户二";
        message2.time = "2016年11月13日 上午 10:35";

        EmailMessage message3 = new EmailMessage();
        message3.content = "国家监察“体改”既是对党的监督的强化，也是对党的领导的实化";
        message3.sender = "用户三";
        message3.time = "2016年11月19日 上午 10:45";

        EmailMessage message4 = new EmailMessage();
        message4.content = "近日，中共中央办公厅印发《关于在北京市、山西省、浙江省开展国家监察体制改革试点方案》";
        message4.sender = "用户四";
        message4.time = "2016年11月18日 上午 10:35";

        EmailMessage message5 = new EmailMessage();
        message5.content = "习近平总书记强调：“全面依法治国，核心是坚持党的领导、人民当家作主、依法治国有机统一";
        message5.sender = "用户五";
        message5.time = "2016年11月15日 上午 11:35";

        messages.add(message1);
        messages.add(message2);
        messages.add(message3);
        messages.add(message4);
        messages.add(message5);

        adapter = new EmailAdapter(this,messages);
        recyclerView.setAdapter(adapter);
        // Registers this activity as the adapter's tap listener, which is how onItemClick gets
        // called.
        adapter.setListener(this);
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleView = (TextView) findViewById(R.id.tv_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        titleView.setText(R.string.person_center_email);
        toolbar.setTitle("");
        this.setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ibtn_back_title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EmailActivity.this.finish();
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Tells RecyclerView that changes to its items never change the view's own size.
        recyclerView.setHasFixedSize(true);
    }

    @Override
    public void onItemClick(View view, int position) {
        // Every row opens the same screen. The position is only logged and is not passed in the
        // intent.
        Intent intent = new Intent(EmailActivity.this,LifeEmailChatActivity.class);
        startActivity(intent);
        Log.e(EmailActivity.class.getSimpleName(),"postion的值:"+position);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email);
        initViews();
        loadMessages();

    }
}
