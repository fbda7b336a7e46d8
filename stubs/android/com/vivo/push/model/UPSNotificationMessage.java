// Stand-in for UPSNotificationMessage of the vivo push SDK (com.vivo.push.model), which Maven Central does not
// serve: a clicked notification, its id and its custom ("skip") content.
package com.vivo.push.model;

public class UPSNotificationMessage {

    private final long msgId;
    private final String skipContent;

    public UPSNotificationMessage(long msgId, String skipContent) {
        this.msgId = msgId;
        this.skipContent = skipContent;
    }

    public long getMsgId() {
        return msgId;
    }

    public String getSkipContent() {
        return skipContent;
    }
}
