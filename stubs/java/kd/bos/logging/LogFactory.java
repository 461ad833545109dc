// Stand-in for the platform's class kd.bos.logging.LogFactory: logs go to stderr, with {} filled from the args.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return new Log() {
            private void write(String level, String format, Object... args) {
                StringBuilder text = new StringBuilder(String.valueOf(format));
                for (Object arg : args) {
                    int at = text.indexOf("{}");
                    if (at >= 0) {
                        text.replace(at, at + 2, String.valueOf(arg));
                    } else if (arg instanceof Throwable) {
                        text.append(' ').append(arg);
                    }
                }
                System.err.println(level + " " + type.getSimpleName() + ": " + text);
            }

            public void debug(String format, Object... args) {
                write("DEBUG", format, args);
            }

            public void info(String format, Object... args) {
                write("INFO", format, args);
            }

            public void warn(String format, Object... args) {
                write("WARN", format, args);
            }

            public void warn(Throwable t) {
                write("WARN", String.valueOf(t));
            }
        };
    }
}
