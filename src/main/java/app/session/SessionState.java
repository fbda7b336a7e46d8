/*
 * Holds one process-wide flag, marked volatile so a write from any thread is seen by the others.
 */
package app.session;

/** Whether a logged-in session is in progress (false while the login screen is shown). */
public class SessionState {

    private static volatile boolean active;

    public static void setActive(Boolean value) {
        // A null value counts as false.
        active = value != null && value;
    }
}
