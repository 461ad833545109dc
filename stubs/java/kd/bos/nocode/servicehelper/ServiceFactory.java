// Stand-in for the platform's class kd.bos.nocode.servicehelper.ServiceFactory.
package kd.bos.nocode.servicehelper;

public final class ServiceFactory {
    private ServiceFactory() {
    }

    /** The service named X is the stand-in class standin.XImpl. */
    public static Object getService(String serviceName) {
        try {
            return Class.forName("standin." + serviceName + "Impl").getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no service " + serviceName, e);
        }
    }
}
