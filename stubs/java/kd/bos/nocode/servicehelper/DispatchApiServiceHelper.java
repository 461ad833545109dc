// Stand-in for the platform's class kd.bos.nocode.servicehelper.DispatchApiServiceHelper: calls a no-code service by name.
package kd.bos.nocode.servicehelper;

import kd.bos.nocode.restapi.RestApiWrap;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class DispatchApiServiceHelper {
    /** Runs the service's method by name: RestApiWrap, or the run's implementation standin.<serviceName>Impl. */
    public static Object invokeApiService(String servicePackage, String appId, String serviceName, String methodName, Object... args) {
        try {
            Class<?> type = RestApiWrap.class.getSimpleName().equals(serviceName) ? RestApiWrap.class : Class.forName("standin." + serviceName + "Impl");
            for (Method method : type.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                    return method.invoke(Modifier.isStatic(method.getModifiers()) ? null : type.getConstructor().newInstance(), args);
                }
            }
            throw new IllegalArgumentException("no service " + serviceName + "." + methodName);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
