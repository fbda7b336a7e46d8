// Stand-in for RegisterStatus of the Meizu push SDK (com.meizu.cloud.pushsdk.platform.message), which Maven
// Central does not serve: a registration result, its code ("200" on success) and the push id it gave.
package com.meizu.cloud.pushsdk.platform.message;

public class RegisterStatus {

    private final String code;
    private final String pushId;

    public RegisterStatus(String code, String pushId) {
        this.code = code;
        this.pushId = pushId;
    }

    public String getCode() {
        return code;
    }

    public String getPushId() {
        return pushId;
    }
}
