/*
 * Returns a new Logger on each call and ignores the class argument.
 */
package com.tallevo;

public class LoggerFactory {

    public static Logger getLogger(Class<?> aClass) {
        return new Logger();
    }

}
