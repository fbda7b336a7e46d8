// Stand-in for DataMessage of the HeyTap (OPPO) push SDK (com.heytap.msp.push, com.heytap.msp:push), which
// Maven Central does not serve: a message handed to a data message service. The app reads no member of
// it; title and content are kept so the message can be logged.
package com.heytap.msp.push.mode;

/**
 * Unlike the SDK's class, it has no getTitle or getContent.
 */
public class DataMessage {

    private final String title;
    private final String content;

    public DataMessage(String title, String content) {
        this.title = title;
        this.content = content;
    }

    @Override
    public String toString() {
        return "DataMessage{title=" + title + ", content=" + content + "}";
    }
}
