/*
 * Shifts an exact GP by a constant. targets() feeds centred values to training and to the
 * likelihood, and the posterior adds the constant back to each mean while leaving the variances
 * unchanged.
 */
package gp.regression;

import gp.GpDataset;
import gp.kernels.KernelFunction;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealVector;

/**
 * Exact GP regression with a constant prior mean: a {@link RegressionGP} of
 * the targets less that mean.
 */
public class RegressionConstMeanGP extends RegressionGP {

	private final double priorMean;

	public RegressionConstMeanGP(double priorMean, KernelFunction kernel, double noise) {
		super(kernel, noise);
		this.priorMean = priorMean;
	}

	@Override
	protected RealVector targets() {
		// With a prior mean of 3, the targets [1, -1] become [-2, -4].
		return super.targets().mapSubtract(priorMean);
	}

	@Override
	public RegressionPosterior getGpPosterior(GpDataset test) {
		RegressionPosterior post = super.getGpPosterior(test);
		return new RegressionPosterior(new ArrayRealVector(post.getMean()).mapAdd(priorMean).toArray(),
				post.getVariance());
	}
}
