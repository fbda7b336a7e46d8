package com.raltazo.acebell;

import androidx.appcompat.app.AppCompatActivity;

/** The screens that show something the user may pass on (pictures, products) start from here. */
public class BaseShareActivity extends AppCompatActivity {
}
