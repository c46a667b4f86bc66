/*
 * Checks the regression models against hand-worked numbers and limiting cases: the exact
 * likelihood through HyperparamLogLikelihood, a near-zero kernel under a constant mean, and FITC
 * with every training input used as an inducing input.
 */
package gp.regression;

import static org.junit.Assert.*;

import gp.GpDataset;
import gp.HyperparamLogLikelihood;
import gp.kernels.KernelExp;
import linalg.NonPosDefMatrixException;

import org.junit.Test;

public class RegressionTest {

	private static final double[][] X = { { 0 }, { 1 }, { 2.5 }, { 4 } };
	private static final double[] Y = { 1, -1, 0.5, 2 };
	/**
	 * The test input 9 lies far from every training input.
	 */
	private static final GpDataset TEST = new GpDataset(new double[][] { { 0.5 }, { 3 }, { 9 } });

	private static KernelExp kernel(double a, double l) {
		KernelExp kernel = new KernelExp();
		kernel.setHyperarameters(new double[] { a, l });
		return kernel;
	}

	@Test
	public void logMarginalLikelihoodMatchesHandWorkedValue() {
		// K + I = [[2, c], [c, 2]] with c = exp(-1/2), y = [1, -1]:
		// y^T (K + I)^-1 y = 2 / (2 - c), det = 4 - c^2
		RegressionGP gp = new RegressionGP(new KernelExp(), 1);
		gp.setTrainingSet(new GpDataset(new double[][] { { 0 }, { 1 } }, new double[] { 1, -1 }));
		double c = Math.exp(-0.5);
		// With c ≈ 0.607 this is about -0.718 - 0.645 - 1.838 ≈ -3.200; the last term is n/2 log
		// 2π with n = 2.
		double expected = -1 / (2 - c) - 0.5 * Math.log(4 - c * c) - Math.log(2 * Math.PI);
		// the point holds the logs of a = 1 and l = 1
		assertEquals(expected, new HyperparamLogLikelihood(gp, true).value(new double[] { 0, 0 }), 1e-12);
	}

	@Test
	public void constMeanWithoutSignalPredictsThePriorMean() throws NonPosDefMatrixException {
		// With a = 1e-12 the cross covariances are near 1e-12 and alpha is near 1e4 times the
		// centred targets. The shift is therefore about 4e-8, and the mean is 3.
		RegressionConstMeanGP gp = new RegressionConstMeanGP(3, kernel(1e-12, 1), 0.0001);
		gp.setTrainingSet(new GpDataset(X, Y));
		gp.performTraining();
		assertArrayEquals(new double[] { 3, 3, 3 }, gp.getGpPosterior(TEST).getMean(), 1e-6);
	}

	@Test
	public void fitcWithAllInputsInducingMatchesTheFullGP() throws NonPosDefMatrixException {
		RegressionGP full = new RegressionGP(kernel(2, 1), 0.01);
		full.setTrainingSet(new GpDataset(X, Y));
		full.performTraining();
		FITCGPR fitc = new FITCGPR(kernel(2, 1), 0.01);
		// Using the training inputs as inducing inputs makes Qff equal Kff up to jitter. Lambda is
		// then noise I, and FITC matches the exact GP to within 1e-4.
		fitc.setInducingData(new GpDataset(X));
		fitc.setTrainingSet(new GpDataset(X, Y));
		fitc.performTraining();

		RegressionPosterior expected = full.getGpPosterior(TEST), actual = fitc.getGpPosterior(TEST);
		assertArrayEquals(expected.getMean(), actual.getMean(), 1e-4);
		assertArrayEquals(expected.getVariance(), actual.getVariance(), 1e-4);
		assertEquals(full.getLogMarginalLikelihood(), fitc.getLogMarginalLikelihood(), 1e-4);
	}
}
