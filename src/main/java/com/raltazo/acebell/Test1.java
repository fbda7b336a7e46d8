/*
 * Bare activity that only inflates the activity_test1 layout on creation, holding no state or
 * logic.
 */
package com.raltazo.acebell;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class Test1 extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test1);
    }
}
