/*
 * Joins the binder-side stub with the ReviewService interface. DEFAULT_FLAGS is the constant 0.
 */
package app.review.service;

public abstract class ReviewServiceBase extends ReviewServiceStub implements ReviewService {
    public static final int DEFAULT_FLAGS;

    static {
        DEFAULT_FLAGS = 0;
    }
}
