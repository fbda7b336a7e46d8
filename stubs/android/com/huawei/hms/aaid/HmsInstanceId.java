// Stand-in for HmsInstanceId of the Huawei HMS push kit (com.huawei.hms.aaid, com.huawei.hms:push), which Maven
// Central does not serve. Only the members the app calls. There is no HMS push service here, so no token is
// given: getToken answers null.
package com.huawei.hms.aaid;

import android.content.Context;
import android.util.Log;

import com.huawei.hms.common.ApiException;

public class HmsInstanceId {

    private HmsInstanceId() {
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId();
    }

    public String getToken(String appId, String scope) throws ApiException {
        Log.i("HmsInstanceId", "getToken appId=" + appId + " scope=" + scope + ": HMS push service not available");
        // Never throws here; the HMS SDK throws ApiException when the token request fails.
        return null;
    }
}
