/*
 * Closes a resource while keeping an earlier failure visible. With no pending throwable, close
 * runs normally and any failure from it propagates. Otherwise a close failure is attached to the
 * pending throwable as suppressed and is not rethrown.
 */
package app.io;

import app.SuppressionUtils;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

/**
 * Utility class for IO.
 *
 */
public final class IoUtils {

    public static final void closeWithSuppressed(Closeable resource, Throwable th) throws IOException, IllegalAccessException, InvocationTargetException {
        if (resource != null) {
            if (th == null) {
                resource.close();
            } else {
                try {
                    resource.close();
                } catch (Throwable th2) {
                    SuppressionUtils.addSuppressed(th, th2);
                }
            }
        }
    }
}
