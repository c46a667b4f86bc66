/*
 * Computes squared-exponential covariances from the Euclidean distance, and derives starting
 * hyperparameters scaled to the data from a training set's target and input variances.
 */
package gp.kernels;

import gp.GpDataset;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.stat.StatUtils;
import org.apache.commons.math3.util.MathArrays;

/**
 * The squared-exponential kernel k(x, x') = a exp(-|x - x'|^2 / (2 l^2)),
 * with hyperparameters [a, l].
 */
public class KernelExp extends KernelFunction {

	public KernelExp() {
		super(new double[] { 1, 1 });
	}

	/**
	 * a is the variance of the targets, and l the square root of the summed
	 * variances of the input columns; each is 1 where it would be 0.
	 */
	@Override
	public double[] getDefaultHyperarameters(GpDataset train) {
		// Needs a training set with targets; StatUtils.variance of a single value is 0, which the
		// fallback below turns into 1.
		double a = StatUtils.variance(train.getY());
		Array2DRowRealMatrix x = new Array2DRowRealMatrix(train.getX(), false);
		double sum = 0;
		for (int j = 0; j < x.getColumnDimension(); j++)
			sum += StatUtils.variance(x.getColumn(j));
		return new double[] { a > 0 ? a : 1, sum > 0 ? Math.sqrt(sum) : 1 };
	}

	@Override
	public double calculate(double[] x1, double[] x2) {
		double d = MathArrays.distance(x1, x2);
		double l = hyperparameters[1];
		// Inputs one apart with a = l = 1 give exp(-1/2), about 0.607.
		return hyperparameters[0] * Math.exp(-d * d / (2 * l * l));
	}
}
