package stubs.firebase;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;

import sun.misc.Unsafe;

/**
 * Stand-in for Firebase's instance id servers, which can't be had here: getInstance() needs no
 * FirebaseApp (the instance is made without its constructor), and getInstanceId() gives an id and push token that this stand-in makes, the same
 * for the whole run of the app.
 */
@Implements(FirebaseInstanceId.class)
public class ShadowFirebaseInstanceId {

    private static FirebaseInstanceId instance;
    private static String id;

    @Implementation
    protected static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            try {
                Field field = Unsafe.class.getDeclaredField("theUnsafe");
                field.setAccessible(true);
                instance = (FirebaseInstanceId) ((Unsafe) field.get(null)).allocateInstance(FirebaseInstanceId.class);
                // No constructor ran, so attach this shadow as Robolectric's constructors do.
                Method attach = FirebaseInstanceId.class.getDeclaredMethod("$$robo$init");
                attach.setAccessible(true);
                attach.invoke(instance);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            id = UUID.randomUUID().toString().replace("-", "");
        }
        return instance;
    }

    @Resetter
    public static synchronized void reset() {
        instance = null;
        id = null;
    }

    /** The token this stand-in made for the run. */
    public static String token() {
        getInstance();
        return "stand-in-token:" + id;
    }

    @Implementation
    protected Task<InstanceIdResult> getInstanceId() {
        final String token = token();
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getToken() {
                return token;
            }
        });
    }
}
