// Stand-in for PushNotificationBuilder of the Meizu push SDK (com.meizu.cloud.pushsdk.notification), which Maven
// Central does not serve: the look of the SDK's notifications. There is no Meizu push service here, so no
// notification is built: the status bar icon the app sets is not used.
package com.meizu.cloud.pushsdk.notification;

public class PushNotificationBuilder {

    public void setStatusBarIcon(int icon) {
    }
}
