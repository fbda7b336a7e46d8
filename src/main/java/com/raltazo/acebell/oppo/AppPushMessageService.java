/*
 * Handles OPPO HeyTap push data messages by passing each one straight to the base
 * DataMessageCallbackService, adding no handling of its own.
 */
package com.raltazo.acebell.oppo;

import android.content.Context;

import com.heytap.msp.push.mode.DataMessage;
import com.heytap.msp.push.service.DataMessageCallbackService;

public class AppPushMessageService extends DataMessageCallbackService {

    /**
     * AppMessage的处理
     *
     * @param context    上下文对象
     * @param appMessage 应用AppMessage
     */
    @Override
    public void processMessage(Context context, DataMessage appMessage) {
        super.processMessage(context, appMessage);

    }

}
