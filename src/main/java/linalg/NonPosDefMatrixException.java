/*
 * A checked wrapper for a failed Cholesky decomposition, so callers must handle or declare it.
 */
package linalg;

/**
 * Thrown when a covariance matrix is not positive definite, so its Cholesky
 * decomposition fails.
 */
public class NonPosDefMatrixException extends Exception {

	private static final long serialVersionUID = 1L;

	public NonPosDefMatrixException(Throwable cause) {
		super(cause);
	}
}
