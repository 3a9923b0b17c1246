// Stand-in for the IDE's Logger: writes through java.util.logging, under the category "#class".
package com.intellij.openapi.diagnostic;

public class Logger {
    private final java.util.logging.Logger logger;

    private Logger(String category) {
        logger = java.util.logging.Logger.getLogger(category);
    }

    public static Logger getInstance(Class<?> cl) {
        return new Logger("#" + cl.getName());
    }

    public void info(String message) {
        logger.info(message);
    }
}
