/*
 * Shows a title and a block of text, both from string resources, on a page whose back arrow closes
 * the screen. onCreate reads the two through titleRes and contentRes, so a subclass changes the
 * page by overriding only those two methods.
 */
package com.raltazo.acebell;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Shows the user agreement text (R.string.user_agreement_content) with a back arrow; PrivacyPolicyActivity shows
 * another text the same way.
 */
public class Product_Introduction extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_page);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar title is set empty so the action bar shows no label of its own; the heading
        // goes into tv_title.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ibtn_back_title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText(titleRes());
        TextView contentView = (TextView) findViewById(R.id.tv_content);
        contentView.setText(contentRes());
    }

    /**
     * Both hooks must return string resource ids, because setText(int) looks the id up as a
     * resource.
     */
    protected int titleRes() {
        return R.string.register_rule;
    }

    protected int contentRes() {
        return R.string.user_agreement_content;
    }
}
