/*
 * Parses the SDK's semicolon-separated key={value} string into a status and a result. Both stay
 * null when the input is null or lacks those keys.
 */
package pay;

/**
 * The result string the Alipay SDK's pay call hands back: "resultStatus={9000};result={...};memo={...}".
 * (The SDK itself can't be had here; nothing starts an Alipay payment.)
 */
public class PayResult {
    private String resultStatus;
    private String result;

    public PayResult(String raw) {
        if (raw == null) {
            return;
        }
        // Each part is split at its first '=', so an '=' inside a value survives: "result={a=b}"
        // yields result "a=b" once the braces are stripped.
        for (String part : raw.split(";")) {
            int eq = part.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = part.substring(0, eq).trim();
            String value = part.substring(eq + 1).trim();
            if (value.startsWith("{") && value.endsWith("}")) {
                value = value.substring(1, value.length() - 1);
            }
            // Keys other than resultStatus and result, such as memo, are dropped, and a repeated
            // key keeps its last value.
            if ("resultStatus".equals(key)) {
                resultStatus = value;
            } else if ("result".equals(key)) {
                result = value;
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
