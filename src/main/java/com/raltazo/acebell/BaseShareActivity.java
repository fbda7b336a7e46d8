package com.raltazo.acebell;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the screens with a share item in their action bar (menu_share). The screens inflate the menu
 * and answer its items themselves; what they use of this class is the AppCompat activity with its
 * support action bar.
 */
public class BaseShareActivity extends AppCompatActivity {
}
