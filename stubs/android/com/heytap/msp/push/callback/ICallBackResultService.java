// Stand-in for ICallBackResultService of the HeyTap (OPPO) push SDK (com.heytap.msp.push, com.heytap.msp:push),
// which Maven Central does not serve. The callbacks the app implements; a code of 0 means success.
package com.heytap.msp.push.callback;

public interface ICallBackResultService {

    void onRegister(int code, String registerId);

    void onUnRegister(int code);

    void onSetPushTime(int code, String result);

    void onGetPushStatus(int code, int status);

    void onGetNotificationStatus(int code, int status);

    void onError(int code, String message);
}
