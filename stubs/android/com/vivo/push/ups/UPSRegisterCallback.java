// Stand-in for UPSRegisterCallback of the vivo push SDK (com.vivo.push.ups, com.vivo.push:sdk), which
// Maven Central does not serve: the result of a token request.
package com.vivo.push.ups;

public interface UPSRegisterCallback {
    void onResult(TokenResult result);
}
