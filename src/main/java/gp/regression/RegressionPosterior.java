/*
 * Carries the mean and latent variance arrays for each test row as given, and returns them without
 * copying.
 */
package gp.regression;

/**
 * The posterior of a regression GP: mean and latent variance per test row.
 */
public class RegressionPosterior {

	private final double[] mean;
	private final double[] variance;

	public RegressionPosterior(double[] mean, double[] variance) {
		this.mean = mean;
		this.variance = variance;
	}

	public double[] getMean() {
		return mean;
	}

	public double[] getVariance() {
		return variance;
	}
}
