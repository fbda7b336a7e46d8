// Stand-in for CodeResult of the vivo push SDK (com.vivo.push.ups, com.vivo.push:sdk), which Maven Central
// does not serve. Only the member the app calls: the result code of a request, 0 = success.
package com.vivo.push.ups;

public class CodeResult {

    private final int returnCode;

    public CodeResult(int returnCode) {
        this.returnCode = returnCode;
    }

    public int getReturnCode() {
        return returnCode;
    }
}
