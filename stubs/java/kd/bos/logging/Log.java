// Stand-in for the platform's interface kd.bos.logging.Log.
package kd.bos.logging;

public interface Log {
    void debug(String format, Object... args);

    void info(String format, Object... args);

    void warn(String format, Object... args);

    void warn(Throwable t);
}
