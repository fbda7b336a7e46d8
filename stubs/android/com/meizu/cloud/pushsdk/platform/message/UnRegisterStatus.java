// Stand-in for UnRegisterStatus of the Meizu push SDK (com.meizu.cloud.pushsdk.platform.message), which Maven Central does
// not serve: a status the SDK reports; the app only logs it.
package com.meizu.cloud.pushsdk.platform.message;

public class UnRegisterStatus {
}
