/* Stand-in for the host platform (kd.bos): loggers that write to stderr, "{}" filled in order; info only with -Dkd.log=info. Not the platform's code. */
package kd.bos.logging;

import java.util.Arrays;

public class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return new StderrLog(type.getSimpleName());
    }

    private static final class StderrLog implements Log {

        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        private void write(String level, String message, Object[] args) {
            StringBuilder text = new StringBuilder();
            int from = 0;
            int index = 0;
            String pattern = String.valueOf(message);
            int at;
            while (args != null && index < args.length && (at = pattern.indexOf("{}", from)) >= 0) {
                Object arg = args[index++];
                text.append(pattern, from, at).append(arg instanceof Object[] ? Arrays.toString((Object[]) arg) : arg);
                from = at + 2;
            }
            text.append(pattern.substring(from));
            System.err.println(level + " [" + name + "] " + text);
            if (args != null && args.length > index && args[args.length - 1] instanceof Throwable) {
                ((Throwable) args[args.length - 1]).printStackTrace();
            }
        }

        @Override
        public boolean isInfoEnabled() {
            return "info".equalsIgnoreCase(System.getProperty("kd.log"));
        }

        @Override
        public void info(String message) {
            info(message, new Object[0]);
        }

        @Override
        public void info(String message, Object... args) {
            if (isInfoEnabled()) {
                write("INFO", message, args);
            }
        }

        @Override
        public void warn(String message) {
            write("WARN", message, null);
        }

        @Override
        public void warn(String message, Object... args) {
            write("WARN", message, args);
        }

        @Override
        public void warn(Throwable e) {
            write("WARN", String.valueOf(e), null);
        }

        @Override
        public void error(String message) {
            write("ERROR", message, null);
        }

        @Override
        public void error(String message, Object... args) {
            write("ERROR", message, args);
        }

        @Override
        public void error(String message, Throwable e) {
            // Java picks this overload for every call with exactly a message and a throwable. It
            // prints only the message and the throwable's text, with no stack trace, unlike the
            // platform's logger, which records the throwable with its trace.
            write("ERROR", message + " " + e, null);
        }
    }
}
