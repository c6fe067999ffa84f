/* Stand-in for the host platform (kd.bos): a logger. Not the platform's code. */
package kd.bos.logging;

public interface Log {

    void info(String message);

    void info(String message, Object... args);

    void warn(String message);

    void warn(String message, Object... args);

    void warn(Throwable e);

    void error(String message);

    void error(String message, Object... args);

    void error(String message, Throwable e);

    boolean isInfoEnabled();
}
