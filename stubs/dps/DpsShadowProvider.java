/*
 * Stands in for what Robolectric's shadow annotation processor (not served here) writes for a package of
 * shadows: it hands Robolectric ShadowDPS_API as the shadow of com.torbemex.ppcs_api.DPS_API, has that
 * package instrumented, and calls the shadow's @Resetter after each test. Registered in
 * src/test/resources/META-INF/services/org.robolectric.internal.ShadowProvider.
 */
package acebell.stubs;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class DpsShadowProvider implements ShadowProvider {

    @Override
    public void reset(ClassTracker tracker) {
        if (tracker.isClassLoaded("com.torbemex.ppcs_api.DPS_API")) {
            ShadowDPS_API.reset();
        }
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[]{"com.torbemex.ppcs_api"};
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.singletonMap("com.torbemex.ppcs_api.DPS_API", "acebell.stubs.ShadowDPS_API").entrySet();
    }
}
