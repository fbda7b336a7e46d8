// Stand-in for PushNotificationBuilder of the Meizu push SDK (com.meizu.cloud.pushsdk.notification), which Maven
// Central does not serve: the status bar icon the SDK's notifications use.
package com.meizu.cloud.pushsdk.notification;

public class PushNotificationBuilder {

    private int statusBarIcon;

    public void setStatusBarIcon(int icon) {
        statusBarIcon = icon;
    }
}
