/*
 * Shares the state and linear algebra of GP models: a fixed kernel object and noise variance, plus
 * a training set that can be replaced. A subclass is used by setting the training set, calling
 * performTraining to factor the covariance, then asking for the posterior or the log marginal
 * likelihood. The kernel's hyperparameters can change between trainings, so a model reflects new
 * values only after it is retrained. The kernel matrix, the Cholesky wrapper and the half log
 * determinant below are the pieces each subclass combines.
 */
package gp;

import gp.kernels.KernelFunction;
import linalg.NonPosDefMatrixException;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.CholeskyDecomposition;
import org.apache.commons.math3.linear.NonPositiveDefiniteMatrixException;
import org.apache.commons.math3.linear.RealMatrix;

/**
 * A Gaussian process with a kernel, an observation noise variance and a
 * training set.
 * 
 * @param <P>
 *            the posterior it gives for test inputs
 */
public abstract class AbstractGP<P> {

	protected final KernelFunction kernel;
	protected final double noise;
	protected GpDataset trainingSet;

	protected AbstractGP(KernelFunction kernel, double noise) {
		this.kernel = kernel;
		this.noise = noise;
	}

	public KernelFunction getKernel() {
		return kernel;
	}

	public GpDataset getTrainingSet() {
		return trainingSet;
	}

	public void setTrainingSet(GpDataset trainingSet) {
		this.trainingSet = trainingSet;
	}

	/**
	 * Fits the GP to the training set with the kernel's current
	 * hyperparameters.
	 */
	public abstract void performTraining() throws NonPosDefMatrixException;

	/**
	 * @return the posterior at the test inputs, after
	 *         {@link #performTraining()}
	 */
	public abstract P getGpPosterior(GpDataset test) throws NonPosDefMatrixException;

	/**
	 * @return the log marginal likelihood of the training targets, after
	 *         {@link #performTraining()}
	 */
	public abstract double getLogMarginalLikelihood();

	/**
	 * @return the kernel matrix between the rows of a and those of b
	 */
	protected RealMatrix covariance(GpDataset a, GpDataset b) {
		// Builds the matrix one kernel call per pair, so it is a.getSize() by b.getSize(), and its
		// cost grows with their product.
		RealMatrix k = new Array2DRowRealMatrix(a.getSize(), b.getSize());
		for (int i = 0; i < a.getSize(); i++)
			for (int j = 0; j < b.getSize(); j++)
				k.setEntry(i, j, kernel.calculate(a.getInstance(i), b.getInstance(j)));
		return k;
	}

	/**
	 * Turns the library's unchecked failure into the checked NonPosDefMatrixException, so a caller
	 * such as a likelihood search must handle it.
	 */
	protected static CholeskyDecomposition cholesky(RealMatrix m) throws NonPosDefMatrixException {
		try {
			return new CholeskyDecomposition(m);
		} catch (NonPositiveDefiniteMatrixException e) {
			throw new NonPosDefMatrixException(e);
		}
	}

	/**
	 * @return the sum of the logs of the factor's diagonal, half the log
	 *         determinant of the decomposed matrix
	 */
	protected static double halfLogDet(CholeskyDecomposition chol) {
		// det M = prod(L_ii)^2, so summing the logs gives half of log det M; for a diagonal of [2,
		// 3] the sum is log 6, and det M is 36.
		RealMatrix l = chol.getL();
		double sum = 0;
		for (int i = 0; i < l.getRowDimension(); i++)
			sum += Math.log(l.getEntry(i, i));
		return sum;
	}
}
