/*
 * Checks forecasting end to end on sine series. It covers the accuracy of exact and sparse
 * forecasts, the effect of a prior mean, the buffer's length cap, the reuse of hyperparameters
 * between predictions, and that a bad kernel surfaces as NonPosDefMatrixException.
 */
package elvoto;

import static org.junit.Assert.*;

import gp.kernels.KernelExp;

import java.util.Arrays;

import linalg.NonPosDefMatrixException;

import org.apache.commons.math3.stat.StatUtils;
import org.junit.Test;

public class TimeseriesPredictorTest {

	/** A sine of period 60, sampled at 0..41; its next value is about -0.95. */
	private static final double[] SINE = sines(0, 42, 60);
	/**
	 * 42 * 2π / 60 is 1.4π, and its sine is -sin(0.4π).
	 */
	private static final double NEXT = Math.sin(42 * 2 * Math.PI / 60);

	/**
	 * Values go to index i - from, so sines(42, 50, 60) continues SINE with eight more values of
	 * the same wave.
	 */
	private static double[] sines(int from, int to, double period) {
		double[] ts = new double[to - from];
		for (int i = from; i < to; i++)
			ts[i - from] = Math.sin(i * 2 * Math.PI / period);
		return ts;
	}

	private static TimeseriesPredictor predictor(KernelExp kernel, int history, int window, double[] ts) {
		// Every test passes the same fixed 1000 and 0, and varies only the kernel, history and
		// window.
		TimeseriesPredictor predictor = new TimeseriesPredictor(kernel, history, window, 1000, 0);
		predictor.addTimeseriesObservations(ts);
		return predictor;
	}

	@Test
	public void forecastsTheNextValueOfASine() throws NonPosDefMatrixException {
		Prediction first = predictor(new KernelExp(), 2, 1, SINE).predict()[0];
		assertEquals(NEXT, first.mean, 0.05);
		assertTrue(first.variance > 0);
	}

	@Test
	public void sparseForecastFollowsTheSine() throws NonPosDefMatrixException {
		TimeseriesPredictor predictor = predictor(new KernelExp(), 2, 1, SINE);
		predictor.setInducingPoints(15);
		// The sparse forecast is allowed an error of 0.2, four times the 0.05 allowed for the
		// exact forecast.
		assertEquals(NEXT, predictor.predict()[0].mean, 0.2);
	}

	@Test
	public void priorMeanPullsTheFarForecast() throws NonPosDefMatrixException {
		// Forty steps ahead the forecast rows are far from every training row.
		double[] ts = sines(0, 42, 20);
		Prediction[] zero = predictor(new KernelExp(), 1, 40, ts).predict();
		TimeseriesPredictor high = predictor(new KernelExp(), 1, 40, ts);
		high.setPriorMean(5);
		// Index 39 is the fortieth and last forecast step; a prior mean of 5 must raise it by more
		// than 1.
		assertTrue(high.predict()[39].mean > zero[39].mean + 1);
		// The prior mean is on the series' own scale: the series' average shifts nothing.
		double[] shifted = new double[ts.length];
		for (int i = 0; i < ts.length; i++)
			shifted[i] = ts[i] + 10;
		TimeseriesPredictor average = predictor(new KernelExp(), 1, 40, shifted);
		average.setPriorMean(StatUtils.mean(shifted));
		double plain = predictor(new KernelExp(), 1, 40, shifted).predict()[39].mean;
		// A prior mean equal to the average of the shifted series must match the default predictor
		// to within 1e-6.
		assertEquals(plain, average.predict()[39].mean, 1e-6);
	}

	@Test
	public void bufferKeepsTheNewestValues() {
		TimeseriesPredictor predictor = new TimeseriesPredictor();
		predictor.setMaxBufferSize(3);
		predictor.addTimeseriesObservations(new double[] { 1, 2 });
		predictor.addTimeseriesObservations(new double[] { 3, 4, 5 });
		// Five values arrive with a cap of 3, so the two oldest, 1 and 2, are dropped.
		assertEquals(Arrays.asList(3.0, 4.0, 5.0), predictor.getTimeseries());
	}

	@Test
	public void optimSkipReusesHyperparameters() throws NonPosDefMatrixException {
		KernelExp kernel = new KernelExp();
		TimeseriesPredictor predictor = predictor(kernel, 2, 1, SINE);
		predictor.setOptimSkip(1);
		predictor.predict();
		double[] found = kernel.getHypeparameters();
		predictor.addTimeseriesObservations(sines(42, 50, 60));
		predictor.predict();
		// After the second predict the hyperparameters must match exactly; after the third, with
		// ten more values added, the length scale must differ.
		assertArrayEquals(found, kernel.getHypeparameters(), 0);
		predictor.addTimeseriesObservations(sines(50, 60, 60));
		predictor.predict();
		assertNotEquals(found[1], kernel.getHypeparameters()[1], 1e-6);
	}

	@Test(expected = NonPosDefMatrixException.class)
	public void nonPositiveDefiniteCovarianceThrows() throws NonPosDefMatrixException {
		KernelExp negative = new KernelExp() {
			@Override
			public double calculate(double[] x1, double[] x2) {
				// Negating the kernel makes every diagonal entry -a, so with a positive a the
				// covariance cannot be positive definite unless the noise outweighs it.
				return -super.calculate(x1, x2);
			}
		};
		predictor(negative, 2, 1, SINE).predict();
	}
}
