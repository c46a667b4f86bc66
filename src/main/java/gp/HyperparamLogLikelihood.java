/*
 * Turns the hyperparameter search into a function an optimiser can maximise: each evaluation
 * writes the point into the GP's shared kernel, retrains the GP and returns its likelihood.
 */
package gp;

import java.util.Arrays;

import linalg.NonPosDefMatrixException;

import org.apache.commons.math3.analysis.MultivariateFunction;

/**
 * The log marginal likelihood of a GP as a function of its kernel's
 * hyperparameters, to be maximised.
 */
public class HyperparamLogLikelihood implements MultivariateFunction {

	private final AbstractGP<?> gp;
	private final boolean logspace;

	/**
	 * @param logspace
	 *            whether a point holds the logs of the hyperparameters
	 */
	public HyperparamLogLikelihood(AbstractGP<?> gp, boolean logspace) {
		this.gp = gp;
		this.logspace = logspace;
	}

	/**
	 * Sets the kernel's hyperparameters to the point and trains the GP.
	 * 
	 * @return the log marginal likelihood, or negative infinity where the
	 *         covariance is not positive definite
	 */
	@Override
	public double value(double[] point) {
		// In log space each coordinate is exponentiated, so [0, 0] becomes [1, 1]; the kernel
		// keeps the last point evaluated, not the best one.
		gp.getKernel().setHyperarameters(logspace ? Arrays.stream(point).map(Math::exp).toArray() : point);
		try {
			gp.performTraining();
		} catch (NonPosDefMatrixException e) {
			// Negative infinity ranks a failed point below every finite value.
			return Double.NEGATIVE_INFINITY;
		}
		return gp.getLogMarginalLikelihood();
	}
}
