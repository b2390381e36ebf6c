package com.galtaren.log;

/**
 * Hands out the library's loggers, named by class or by category.
 */
public class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> cls) {
        return getLog(cls.getName());
    }

    public static Log getLog(String category) {
        // Each call makes a new Log, but those of one name share the java.util.logging Logger for
        // it.
        return new Log(category);
    }
}
