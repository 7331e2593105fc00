package stubs.gms;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

/**
 * Helpers of the Play services stand-ins: a do-nothing implementation of a service interface, and
 * a model object made through its one-argument constructor around such a delegate.
 */
final class Stand {

    private Stand() {
    }

    static <T> T proxy(Class<T> type) {
        return proxy(type, (proxy, method, args) -> {
            if (method.getName().equals("equals"))
                return proxy == args[0];
            if (method.getName().equals("hashCode"))
                return System.identityHashCode(proxy);
            return zero(method.getReturnType());
        });
    }

    static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler));
    }

    static Object zero(Class<?> type) {
        if (type == boolean.class)
            return false;
        if (type == float.class)
            return 0f;
        if (type == double.class)
            return 0d;
        if (type == long.class)
            return 0L;
        if (type == int.class)
            return 0;
        return null;
    }

    /** Makes an instance of a class whose constructor takes one delegate interface. */
    static <T> T make(Class<T> type) {
        return make(type, null);
    }

    /** The same, with a delegate that the handler answers (a do-nothing one for null). */
    static <T> T make(Class<T> type, InvocationHandler handler) {
        try {
            for (Constructor<?> constructor : type.getDeclaredConstructors()) {
                Class<?>[] parameters = constructor.getParameterTypes();
                if (parameters.length == 1 && parameters[0].isInterface()) {
                    constructor.setAccessible(true);
                    return type.cast(constructor.newInstance(handler == null ? proxy(parameters[0]) : proxy(parameters[0], handler)));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("No delegate constructor in " + type);
    }
}
