/*
 * Fits a sparse GP by factoring m-by-m matrices, where m is the number of inducing rows, instead
 * of one n-by-n matrix. performTraining needs both the inducing set and the training set. It
 * factors Kuu and A, then stores the weights and the log likelihood. getGpPosterior reads those
 * factors, so it must follow a successful training. The final posterior formula is shared with the
 * exact model through RegressionGP.posterior.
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
 * Sparse GP regression with a zero prior mean by the FITC approximation: with
 * inducing inputs U, the prior covariance of the training targets is Qff +
 * Lambda, where Qff = Kfu Kuu^-1 Kuf and Lambda = diag(Kff - Qff) + noise I.
 */
public class FITCGPR extends AbstractGP<RegressionPosterior> {

	/** Relative jitter added to the diagonal of Kuu. */
	private static final double JITTER = 1e-6;

	private GpDataset inducingSet;
	private CholeskyDecomposition kuuChol;
	/** Cholesky decomposition of A = Sigma^-1 = Kuu + Kuf Lambda^-1 Kfu. */
	private CholeskyDecomposition aChol;
	/** Sigma Kuf Lambda^-1 y. */
	private RealVector weights;
	private double logLikelihood;

	/**
	 * @param noise
	 *            the observation noise variance
	 */
	public FITCGPR(KernelFunction kernel, double noise) {
		super(kernel, noise);
	}

	public void setInducingData(GpDataset inducing) {
		this.inducingSet = inducing;
	}

	@Override
	public void performTraining() throws NonPosDefMatrixException {
		int n = trainingSet.getSize();
		RealMatrix kuu = covariance(inducingSet, inducingSet);
		// The jitter scales with each diagonal entry, so a diagonal of 2 gains 2e-6. Adding it
		// raises every eigenvalue of Kuu a little, which helps when inducing rows nearly coincide.
		for (int i = 0; i < kuu.getRowDimension(); i++)
			kuu.addToEntry(i, i, JITTER * kuu.getEntry(i, i));
		kuuChol = cholesky(kuu);
		RealMatrix kuf = covariance(inducingSet, trainingSet);
		RealMatrix kuuInvKuf = kuuChol.getSolver().solve(kuf);
		RealVector y = new ArrayRealVector(trainingSet.getY());

		// Kuf Lambda^-1/2, Lambda^-1 y and log det Lambda
		RealMatrix scaled = kuf.copy();
		RealVector lambdaInvY = new ArrayRealVector(n);
		double logDetLambda = 0;
		for (int i = 0; i < n; i++) {
			double[] xi = trainingSet.getInstance(i);
			RealVector kui = kuf.getColumnVector(i);
			// lambda is Kff_ii - Qff_ii + noise, with Qff_ii = kui^T Kuu^-1 kui computed from the
			// jittered Kuu.
			double lambda = kernel.calculate(xi, xi) + noise - kui.dotProduct(kuuInvKuf.getColumnVector(i));
			// Dividing column i by sqrt(lambda) makes scaled times scaled^T equal Kuf Lambda^-1
			// Kfu.
			scaled.setColumnVector(i, kui.mapDivide(Math.sqrt(lambda)));
			lambdaInvY.setEntry(i, y.getEntry(i) / lambda);
			logDetLambda += Math.log(lambda);
		}
		aChol = cholesky(kuu.add(scaled.multiply(scaled.transpose())));
		RealVector b = kuf.operate(lambdaInvY);
		// weights = A^-1 b is the Sigma Kuf Lambda^-1 y that gives the mean. In the likelihood
		// below, each halfLogDet is half a log det, so -0.5 log det(Qff + Lambda) splits into the
		// three determinant terms.
		weights = aChol.getSolver().solve(b);

		// Woodbury: y^T (Qff + Lambda)^-1 y = y^T Lambda^-1 y - b^T A^-1 b;
		// determinant lemma: det(Qff + Lambda) = det A det Lambda / det Kuu
		logLikelihood = -0.5 * (y.dotProduct(lambdaInvY) - b.dotProduct(weights))
				- halfLogDet(aChol) + halfLogDet(kuuChol) - 0.5 * logDetLambda
				- 0.5 * n * Math.log(2 * Math.PI);
	}

	/**
	 * Mean K*u Sigma Kuf Lambda^-1 y and latent variance k** - Q** + K*u Sigma
	 * Ku*.
	 */
	@Override
	public RegressionPosterior getGpPosterior(GpDataset test) {
		RealMatrix cross = covariance(inducingSet, test);
		// reduced = (Kuu^-1 - A^-1) Ku*, so cross^T reduced is Q** - K*u Sigma Ku* in the shared
		// formula.
		RealMatrix reduced = kuuChol.getSolver().solve(cross)
				.subtract(aChol.getSolver().solve(cross));
		return RegressionGP.posterior(kernel, test, cross, weights, reduced);
	}

	@Override
	public double getLogMarginalLikelihood() {
		return logLikelihood;
	}
}
