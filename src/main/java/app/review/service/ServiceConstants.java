/*
 * Holds the constant DEFAULT_FLAGS, 0, which the proxy and the stub read.
 */
package app.review.service;

public abstract class ServiceConstants {
    public static final int DEFAULT_FLAGS;

    static {
        DEFAULT_FLAGS = 0;
        ServiceConstants.class.getClassLoader();
    }
}
