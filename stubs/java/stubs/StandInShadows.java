package stubs;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import stubs.firebase.ShadowFirebaseInstanceId;
import stubs.gms.ShadowLocationServices;

/**
 * Calls the stand-ins' @Resetter methods before each test, as the provider that Robolectric's
 * annotation processor writes for its own shadows does (that processor isn't served for 4.18.1),
 * so that each run of the app starts with none of an earlier run's state. The shadows themselves
 * are listed in robolectric.properties.
 */
public class StandInShadows implements ShadowProvider {

    @Override
    public void reset(ClassTracker classTracker) {
        ShadowLocationServices.reset();
        ShadowFirebaseInstanceId.reset();
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}
