package app;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Adds a suppressed exception through Throwable.addSuppressed, looked up reflectively; where the
 * runtime has no such method, nothing is added.
 */
public final class SuppressionUtils {

    private SuppressionUtils() {
    }

    public static void addSuppressed(Throwable th, Throwable suppressed) throws IllegalAccessException, InvocationTargetException {
        Method method;
        try {
            method = Throwable.class.getMethod("addSuppressed", Throwable.class);
        } catch (NoSuchMethodException e) {
            return;
        }
        method.invoke(th, suppressed);
    }
}
