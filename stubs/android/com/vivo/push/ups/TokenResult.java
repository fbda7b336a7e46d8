// Stand-in for TokenResult of the vivo push SDK (com.vivo.push.ups, com.vivo.push:sdk), which Maven Central
// does not serve. Only the members the app calls: the result code of a token request (0 = success) and
// the token, null when there is none.
package com.vivo.push.ups;

public class TokenResult {

    private final int returnCode;
    private final String token;

    public TokenResult(int returnCode, String token) {
        this.returnCode = returnCode;
        this.token = token;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public String getToken() {
        return token;
    }
}
