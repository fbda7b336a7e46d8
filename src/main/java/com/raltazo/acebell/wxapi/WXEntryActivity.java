/*
 * Empty Activity with no behaviour beyond what Activity itself provides.
 */
package com.raltazo.acebell.wxapi;

import android.app.Activity;

public class WXEntryActivity extends Activity  {
}
