/*
 * Fits an exact GP by factoring the noisy training covariance once and keeping alpha = (K + noise
 * I)^-1 y. The posterior and the likelihood both reuse that factor, so they are valid only after
 * performTraining. A subclass changes the targets through targets(), which both training and the
 * likelihood call.
 */
package gp.regression;

import gp.AbstractGP;
import gp.GpDataset;
import gp.kernels.KernelFunction;
import linalg.NonPosDefMatrixException;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.CholeskyDecomposition;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;

/**
 * Exact GP regression with a zero prior mean.
 */
public class RegressionGP extends AbstractGP<RegressionPosterior> {

	private CholeskyDecomposition chol;
	private RealVector alpha;

	/**
	 * @param noise
	 *            the observation noise variance, added to the diagonal
	 */
	public RegressionGP(KernelFunction kernel, double noise) {
		super(kernel, noise);
	}

	/**
	 * @return the training targets, less the prior mean
	 */
	protected RealVector targets() {
		return new ArrayRealVector(trainingSet.getY());
	}

	@Override
	public void performTraining() throws NonPosDefMatrixException {
		RealMatrix k = covariance(trainingSet, trainingSet);
		for (int i = 0; i < k.getRowDimension(); i++)
			k.addToEntry(i, i, noise);
		chol = cholesky(k);
		// alpha holds the solved targets, and the posterior mean is cross^T alpha.
		alpha = chol.getSolver().solve(targets());
	}

	@Override
	public RegressionPosterior getGpPosterior(GpDataset test) {
		RealMatrix cross = covariance(trainingSet, test);
		// Here reduced = (K + noise I)^-1 K(train, test).
		return posterior(kernel, test, cross, alpha, chol.getSolver().solve(cross));
	}

	/**
	 * The posterior with mean cross^T weights and latent variance k(x*, x*) -
	 * cross*^T reduced*, for each test row x* and its columns of cross and
	 * reduced.
	 */
	static RegressionPosterior posterior(KernelFunction kernel, GpDataset test, RealMatrix cross,
			RealVector weights, RealMatrix reduced) {
		double[] variance = new double[test.getSize()];
		// No noise is added, so each entry is the latent variance of one test value.
		for (int j = 0; j < variance.length; j++)
			variance[j] = kernel.calculate(test.getInstance(j), test.getInstance(j))
					- cross.getColumnVector(j).dotProduct(reduced.getColumnVector(j));
		return new RegressionPosterior(cross.preMultiply(weights).toArray(), variance);
	}

	@Override
	public double getLogMarginalLikelihood() {
		// Calls targets() again so that a subclass's shift matches alpha: the result is -0.5 y^T
		// alpha - 0.5 log det - n/2 log 2 pi.
		return -0.5 * targets().dotProduct(alpha) - halfLogDet(chol)
				- 0.5 * alpha.getDimension() * Math.log(2 * Math.PI);
	}
}
