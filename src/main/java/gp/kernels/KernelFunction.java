/*
 * Defines the kernel contract shared by every GP: a mutable hyperparameter array that a model
 * reads on each covariance call.
 */
package gp.kernels;

import gp.GpDataset;

/**
 * A covariance function of a GP, with its hyperparameters.
 */
public abstract class KernelFunction {

	protected double[] hyperparameters;

	protected KernelFunction(double[] hyperparameters) {
		this.hyperparameters = hyperparameters;
	}

	/**
	 * @return a copy of the current hyperparameters
	 */
	public double[] getHypeparameters() {
		return hyperparameters.clone();
	}

	public void setHyperarameters(double[] hyperparameters) {
		// Both the getter and the setter clone the array, so no caller keeps an alias that could
		// change the kernel behind a trained model.
		this.hyperparameters = hyperparameters.clone();
	}

	/**
	 * Hyperparameters that suit the training set, as a starting point for
	 * their optimisation. Each is strictly positive.
	 */
	public abstract double[] getDefaultHyperarameters(GpDataset train);

	/**
	 * @return the covariance of two input rows
	 */
	public abstract double calculate(double[] x1, double[] x2);
}
