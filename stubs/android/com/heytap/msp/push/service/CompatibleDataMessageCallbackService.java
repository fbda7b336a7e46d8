// Stand-in for CompatibleDataMessageCallbackService of the HeyTap (OPPO) push SDK (com.heytap.msp.push,
// com.heytap.msp:push), which Maven Central does not serve. A Service that hands each message it is
// started with (extras "title" and "content") to processMessage; the default processMessage logs it.
package com.heytap.msp.push.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.heytap.msp.push.mode.DataMessage;

public class CompatibleDataMessageCallbackService extends Service {

    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_CONTENT = "content";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The SDK's service parses the push service's own intents; this one reads only plain title
        // and content extras and ignores the rest.
        if (intent != null && (intent.hasExtra(EXTRA_TITLE) || intent.hasExtra(EXTRA_CONTENT))) {
            processMessage(this, new DataMessage(intent.getStringExtra(EXTRA_TITLE), intent.getStringExtra(EXTRA_CONTENT)));
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Called with each message; subclasses override it and may call this one. */
    public void processMessage(Context context, DataMessage dataMessage) {
        Log.i("HeytapPush", "processMessage: " + dataMessage);
    }
}
