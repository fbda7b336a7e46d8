/*
 * Filters a list of friends, passed in by the launching intent, by a nickname keyword and shows
 * the matches in a vertical list. onCreate reads the list from the "list" extra, drops its first
 * entry and starts the adapter with an empty list. Nothing shows until the search button is
 * tapped; onClick then routes to filterFriends, which replaces the adapter's contents with the
 * matches from friendList.
 */
package com.raltazo.acebell.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.raltazo.acebell.R;
import com.raltazo.acebell.dto.Friends;
import com.jaeger.library.StatusBarUtil;

import java.util.ArrayList;

import app.ui.FriendListAdapter;

public class FriendSearchActivity extends AppCompatActivity implements View.OnClickListener{

    private FriendListAdapter adapter;
    private RecyclerView recyclerView;
    private TextView searchButton;
    private EditText keywordEdit;
    private View offsetView;

    /**
     * Full, unfiltered list from the intent. filterFriends reads it on every search and never
     * changes it.
     */
    private ArrayList<Friends> friendList = null;

    /**
     * Matches by case-sensitive substring on the nickname. An empty keyword returns early and
     * leaves the shown list as it was. For example, keyword "an" over "Jane", "Bob" and "Andy"
     * keeps only "Jane", because "Andy" starts with an upper-case A.
     */
    private void filterFriends(){
        String keyword = keywordEdit.getText().toString();
        if(!"".equals(keyword)){
            ArrayList<Friends> filteredList = new ArrayList<Friends>();
            for(Friends friend:friendList){
                if(friend.getFriendNickName().contains(keyword)){
                    filteredList.add(friend);
                }
            }
            adapter.setFriends(filteredList);
            // A full refresh is needed because the adapter's whole list was replaced, not single
            // items.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.tv_search){
            filterFriends();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_search);
        offsetView = findViewById(R.id.view_need_offset);
        StatusBarUtil.setTranslucentForImageView(this,0,offsetView);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FriendSearchActivity.this.finish();
            }
        });

        keywordEdit = (EditText)findViewById(R.id.et_keyword);
        searchButton = (TextView)findViewById(R.id.tv_search);
        searchButton.setOnClickListener(this);
        friendList = getIntent().getParcelableArrayListExtra("list");
        // The first entry is dropped before any search, so it can never appear in the results.
        friendList.remove(0);

        // Starts empty, so results appear only after the first search with a non-empty keyword.
        adapter = new FriendListAdapter(this,new ArrayList<Friends>());
        recyclerView = (RecyclerView)findViewById(R.id.rv_search);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(null);

    }
}
