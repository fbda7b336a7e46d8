/*
 * Holds a single process-wide mutable string that any code may set. It stays empty until something
 * assigns it.
 */
package app.codec;

/** How push alerts reach this phone ("gcm_push" when Firebase delivers them). */
public class AppConfig {
    public static String pushType = "";
}
