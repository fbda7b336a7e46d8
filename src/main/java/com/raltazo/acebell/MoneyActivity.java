/*
 * Shows the wallet screen with a back-arrow toolbar, and its single clickable row opens
 * GetMoneyActivity.
 */
package com.raltazo.acebell;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class MoneyActivity extends AppCompatActivity implements View.OnClickListener{
    private TextView titleView;
    private RelativeLayout getMoneyLayout;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_money);
        initViews();
    }

    private void initViews(){

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        titleView = (TextView) findViewById(R.id.tv_title);
        // The title is a literal rather than a string resource, so it does not change with the
        // chosen language.
        titleView.setText("钱包");
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationIcon(R.mipmap.ibtn_back_title);
        // The back arrow only finishes, returning to whichever screen started this one.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        getMoneyLayout = (RelativeLayout) findViewById(R.id.rl_get_money);
        // Clicks go to onClick, which opens GetMoneyActivity for this row and ignores every other
        // id.
        getMoneyLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.rl_get_money:
                startActivity(new Intent(this, GetMoneyActivity.class));
                break;
                default:
                    break;
        }
    }
}
