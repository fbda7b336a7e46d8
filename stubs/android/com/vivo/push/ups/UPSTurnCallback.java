// Stand-in for UPSTurnCallback of the vivo push SDK (com.vivo.push.ups, com.vivo.push:sdk), which Maven
// Central does not serve: the result of turning push on.
package com.vivo.push.ups;

public interface UPSTurnCallback {
    void onResult(CodeResult result);
}
