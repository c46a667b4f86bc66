package elvoto;

import gp.AbstractGP;
import gp.GpDataset;
import gp.HyperparamLogLikelihood;
import gp.kernels.KernelExp;
import gp.kernels.KernelFunction;
import gp.regression.FITCGPR;
import gp.regression.RegressionConstMeanGP;
import gp.regression.RegressionGP;
import gp.regression.RegressionPosterior;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import linalg.NonPosDefMatrixException;

import optim.LocalOptimisation;
import optim.PointValue;
import optim.methods.PowellMethodApache;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.RealMatrix;

/**
 * This class can predict new points in a timeseries using past observations.
 * 
 * 
 */
public class TimeseriesPredictor {

	private final ArrayList<Double> timeseries = new ArrayList<Double>();
	private KernelFunction kernel = new KernelExp();
	private int historyWindowSize = 10;
	private int predictionWindowSize = 1;
	private int maxBufferSize = 1000;
	private int inducingPoints = Integer.MAX_VALUE;
	private int restarts = 4;
	private int optimSkip = 0;
	private double[] cached_hyperparams = null;
	private int predictions_so_far = 0;
	private double priorMean = 0.0;
	private boolean useConstMean = false;

	/**
	 * Default constructor. The default constructor uses an
	 * {@link gp.kernels.KernelExp KernelExp} kernel, 10 timestamps of history,
	 * predicts the next sample, has a buffer size of 1000 samples, and optimise
	 * the GP 4 times with Random restarts.
	 */
	public TimeseriesPredictor(){
		
	}

	/**
	 * Constructor for TimeseriesPredictor
	 * 
	 * @param kernel
	 *            the kernel function of the regression GP
	 * @param historyWindowSize
	 *            how many old observations to consider for making predictions
	 * @param predictionWindowSize
	 *            how many steps in the future will be predicted
	 * @param maxBufferSize
	 *            the maximum amount of observations retained in the buffer, it
	 *            is important because GP take cube time in the number of
	 *            samples, too many samples will delay a lot the predictions
	 * @param restarts
	 *            how many times the optimisation procedure will be repeated
	 *            with random restarts
	 * @see {@link #TimeseriesPredictor(KernelFunction, int, int, int, int, int, int)}
	 */
	public TimeseriesPredictor(KernelFunction kernel, int historyWindowSize,
			int predictionWindowSize, int maxBufferSize, int restarts) {
		this.kernel = kernel;
		this.historyWindowSize = historyWindowSize;
		this.predictionWindowSize = predictionWindowSize;
		this.maxBufferSize = maxBufferSize;
		this.restarts = restarts;
	}

	/**
	 * Constructor for TimeseriesPredictor. It uses a {@link FITCGPR FITCGPR}
	 * GP.
	 * 
	 * @param kernel
	 *            the kernel function of the regression GP
	 * @param historyWindowSize
	 *            how many old observations to consider for making predictions
	 * @param predictionWindowSize
	 *            how many steps in the future will be predicted
	 * @param maxBufferSize
	 *            the maximum amount of observations retained in the buffer, it
	 *            is important because GP take cube time in the number of
	 *            samples, too many samples will delay a lot the predictions
	 * @param inducingPoints
	 *            the amount of inducing points the FITC approximation will use
	 * @param restarts
	 *            how many times the optimisation procedure will be repeated
	 *            with random restarts
	 * @param optimSkip
	 *            how many predictions can be made before re-optimising again
	 */
	public TimeseriesPredictor(KernelFunction kernel, int historyWindowSize,
			int predictionWindowSize, int maxBufferSize, int inducingPoints,
			int restarts, int optimSkip) {
		this(kernel, historyWindowSize, predictionWindowSize, maxBufferSize,
				restarts);
		this.inducingPoints = inducingPoints;
		this.optimSkip = optimSkip;
	}

	/**
	 * Constructor for TimeseriesPredictor with a constant prior mean.
	 * @param priorMean the constant mean
	 */
	public TimeseriesPredictor(double priorMean){
		setPriorMean(priorMean);
	}

	/**
	 * Constructor for TimeseriesPredictor with a constant prior mean.
	 * 
	 * @param priorMean the constant mean
	 * 
	 * @param kernel
	 *            the kernel function of the regression GP
	 * @param historyWindowSize
	 *            how many old observations to consider for making predictions
	 * @param predictionWindowSize
	 *            how many steps in the future will be predicted
	 * @param maxBufferSize
	 *            the maximum amount of observations retained in the buffer, it
	 *            is important because GP take cube time in the number of
	 *            samples, too many samples will delay a lot the predictions
	 * @param restarts
	 *            how many times the optimisation procedure will be repeated
	 *            with random restarts
	 */
	public TimeseriesPredictor(double priorMean, KernelFunction kernel, int historyWindowSize,
			int predictionWindowSize, int maxBufferSize, int restarts) {
		this(kernel, historyWindowSize, predictionWindowSize, maxBufferSize,
				restarts);
		setPriorMean(priorMean);
	}

	/**
	 * Gets a reference to the time series
	 * 
	 * @return a reference to the time series
	 */
	public ArrayList<Double> getTimeseries() {
		// This is the live list, so values added through it are not trimmed to maxBufferSize.
		return timeseries;
	}

	/**
	 * Returns the current size of the time series
	 * 
	 * @return the current size of the time series
	 */
	public int getTimeseriesSize() {
		return timeseries.size();
	}
	
	/**
	 * Once set, the constant prior mean stays on, and no setter turns it off.
	 */
	public void setPriorMean(double priorMean){
		this.priorMean = priorMean;
		useConstMean = true;
	}

	public void setKernel(KernelFunction kernel) {
		this.kernel = kernel;
	}

	public void setMaxBufferSize(int maxBufferSize) {
		this.maxBufferSize = maxBufferSize;
	}

	public void setInducingPoints(int inducingPoints) {
		this.inducingPoints = inducingPoints;
	}

	public void setHistoryWindowSize(int historyWindowSize) {
		this.historyWindowSize = historyWindowSize;
	}

	public void setPredictionWindowSize(int predictionWindowSize) {
		this.predictionWindowSize = predictionWindowSize;
	}

	public void setRestarts(int restarts) {
		this.restarts = restarts;
	}

	public void setOptimSkip(int optimSkip) {
		this.optimSkip = optimSkip;
	}

	/**
	 * Adds an array of observations to the time series. These would be used for
	 * prediction
	 * 
	 * @param obs
	 *            the observations to be added at the END of the time series
	 */
	public void addTimeseriesObservations(double[] obs) {
		for(double value : obs) 
			timeseries.add(value);
		// The oldest values are dropped first until the buffer fits maxBufferSize.
		while(timeseries.size() > maxBufferSize)
			timeseries.remove(0);
	}

	/**
	 * Predicts new steps of the time series using the observations.
	 * 
	 * @return the predictions for the time series using the given predictions
	 *         window size
	 * @throws NonPosDefMatrixException
	 */
	public Prediction[] predict() throws NonPosDefMatrixException {
		int N = timeseries.size();
		int dim = 1 + historyWindowSize;
		double[][] xdata = new double[N][dim];
		double[] ydata = new double[N];
		for (int i = 0; i < N; i++) {
			ydata[i] = timeseries.get(i);
			// The time index counts from the oldest value still in the buffer, so it restarts
			// after trimming.
			xdata[i][0] = i;
			// The history is right-aligned, so the last slot always holds the value just before i.
			// Early rows are zero-padded at the front. Example: historyWindowSize 3, i 1 gives [1,
			// 0, 0, ts[0]].
			int windowStart = i - historyWindowSize;
			if(windowStart < 0) {
				for (int j = 0; j < i; j++)
					xdata[i][1 + j - windowStart] = timeseries.get(j);
			}else{
				for (int j = windowStart; j < i; j++)
					xdata[i][1 + j - windowStart] = timeseries.get(j);
			}
		}
		double[][] xtest = new double[predictionWindowSize][dim];

		// Forecast rows hold only observed values. For step k (from 0), the window shifts left by
		// k and its last k slots stay 0. Once k reaches historyWindowSize, only the time index is
		// set. Example: historyWindowSize 3, N 10, row N+1 is [11, ts[8], ts[9], 0].
		for (int i = N; i < N + predictionWindowSize; i++) {
			xtest[i - N][0] = i;
			int windowStart = i - historyWindowSize;
			if(windowStart < 0) {
				for (int j = 0; j < N; j++)
					xtest[i - N][1 + j - windowStart] = timeseries.get(j);
			}else{
				for (int j = windowStart; j < N; j++)
					xtest[i - N][1 + j - windowStart] = timeseries.get(j);
			}
		}

		// Statistics come from the training rows only, and the test rows are scaled with the same
		// values so both sit on one scale. A zero-padded slot becomes -mean/stdev after scaling,
		// not 0.
		double[] input_mean = calculateColumnMean(xdata);
		double[] input_stdv = calculateColumnStdev(xdata);
		double y_mean = calculateMean(ydata);
		double y_stdv = calculateStdev(ydata);

		xdata = normalise(xdata, input_mean, input_stdv);
		ydata = normalise(ydata, y_mean, y_stdv);
		xtest = normalise(xtest, input_mean, input_stdv);

		GpDataset trainingSet = new GpDataset(xdata, ydata);
		GpDataset testSet = new GpDataset(xtest);

		// Initialise the GP class
		AbstractGP<RegressionPosterior> gp;
		if(useConstMean)
			gp = new RegressionConstMeanGP((priorMean - y_mean) / y_stdv,kernel, 0.0001);	
		else
			gp = new RegressionGP(kernel, 0.0001);	

		// The FITC model replaces the GP built above, so the constant prior mean is not used here.
		// With the default inducingPoints of Integer.MAX_VALUE this branch never runs.
		if (inducingPoints < trainingSet.getSize()) {
			// FITC approximation
			int n = trainingSet.getSize();
			List<Integer> list = new ArrayList<>(n);
			for (int i = 0; i < n; i++)
				list.add(i);
			// Shuffling and then taking the first inducingPoints indices picks distinct training
			// rows in random order.
			Collections.shuffle(list);
			list = list.subList(0, inducingPoints);

			GpDataset inducingSet = new GpDataset(dim, inducingPoints);
			for (Integer idx : list) {
				inducingSet.add(trainingSet.getInstance(idx));
			}

			gp = new FITCGPR(kernel, 0.0001);
			((FITCGPR) gp).setInducingData(inducingSet);
		}

		gp.setTrainingSet(trainingSet);
		// Optimise the GP hyperparameters
		if (predictions_so_far % (optimSkip + 1) == 0) {
			optimiseGPHyperParameters(gp);
			cached_hyperparams = gp.getKernel().getHypeparameters();
		} else {
			// Between optimisations the GP reuses the values cached on the last optimising call.
			gp.getKernel().setHyperarameters(cached_hyperparams);
		}

		// Perform the regression and get predictions
		gp.performTraining();
		RegressionPosterior post = gp.getGpPosterior(testSet);
		// The counter advances only when training and the posterior succeed. A call that throws
		// leaves the optimisation schedule where it was.
		predictions_so_far++;

		

		double[] mu = denormalise(post.getMean(), y_mean, y_stdv);
		double[] s2 = denormaliseVar(post.getVariance(), y_mean, y_stdv);
		
		Prediction[] pred = new Prediction[predictionWindowSize];
		
		for (int i = 0; i < pred.length; i++)
			pred[i] = new Prediction(mu[i], s2[i]);

		return pred;
	}

	private double[][] normalise(double[][] mat, double[] mean, double[] stdev) {
		RealMatrix m = new Array2DRowRealMatrix(mat);
		double[][] matTr = m.transpose().getData();

		for (int j = 0; j < matTr.length; j++)
			matTr[j] = normalise(matTr[j], mean[j], stdev[j]);

		m = new Array2DRowRealMatrix(matTr);
		return m.transpose().getData();
	}

	private double[] normalise(double[] vec, double mean, double stdev) {
		double[] norm = new double[vec.length];

		for (int i = 0; i < norm.length; i++)
			norm[i] = (vec[i] - mean) / stdev;

		return norm;
	}

	private double[] denormalise(double[] norm, double mean, double stdev) {
		double[] vec = new double[norm.length];

		for (int i = 0; i < vec.length; i++)
			vec[i] = norm[i] * stdev + mean;

		return vec;
	}

	/**
	 * Shifting by the mean does not change variance, so only the stdev squared is applied.
	 * Example: stdev 2 and normalised variance 0.5 give 2.0.
	 */
	private double[] denormaliseVar(double[] normVar, double mean, double stdev) {
		double[] var = new double[normVar.length];

		for (int i = 0; i < var.length; i++)
			var[i] = normVar[i] * stdev * stdev;

		return var;
	}

	private double calculateMean(double[] x) {
		if (x.length == 0)
			return 0;
		double sum = 0;

		for (double val : x)
			sum += val;

		return sum / x.length;
	}

	/**
	 * Fewer than two values, or a constant column, gives 1 so normalise never divides by zero.
	 * Otherwise this is the sample deviation with n-1. Example: [1, 3] gives sqrt(2/1), about
	 * 1.414.
	 */
	private double calculateStdev(double[] x) {
		if ( x.length <= 1)
			return 1;

		double mu = calculateMean(x);

		double sum = 0;

		for (double val : x) {
			double diff = val - mu;
			sum += diff * diff;
		}
		if (sum == 0)
			return 1;
		return Math.sqrt(sum / (x.length - 1));
	}

	private double[] calculateColumnMean(double[][] x) {
		RealMatrix mat = new Array2DRowRealMatrix(x);
		x = mat.transpose().getData();

		double[] mean = new double[mat.getColumnDimension()];

		for (int j = 0; j < mean.length; j++)
			mean[j] = calculateMean(x[j]);

		return mean;
	}

	private double[] calculateColumnStdev(double[][] x) {
		RealMatrix mat = new Array2DRowRealMatrix(x);
		x = mat.transpose().getData();

		double[] var = new double[mat.getColumnDimension()];

		for (int j = 0; j < var.length; j++)
			var[j] = calculateStdev(x[j]);

		return var;
	}

	private void optimiseGPHyperParameters(AbstractGP<RegressionPosterior> gp) {
		boolean logspace = true;
		HyperparamLogLikelihood func = new HyperparamLogLikelihood(gp, logspace);

		GpDataset train = gp.getTrainingSet();
		double[] init = gp.getKernel().getDefaultHyperarameters(train);

		// Optimises in log space from the default hyperparameters and from
		// random restarts, keeping the result with the best log likelihood
		for (int i = 0; i < init.length; i++)
			init[i] = Math.log(init[i]);

		LocalOptimisation alg = new PowellMethodApache();
		PointValue best = alg.optimise(func, init);

		for (int r = 0; r < restarts; r++) {
			double[] currentInit = new double[init.length];
			for (int i = 0; i < currentInit.length; i++)
				currentInit[i] = Math.random() * init[i] * 2.0;

			PointValue curr = alg.optimise(func, currentInit);
			// A larger value is a higher log likelihood, so the larger one wins.
			if (curr.getValue() > best.getValue())
				best = curr;
		}

		double[] point = best.getPoint();
		// This maps the log-space optimum back to the natural scale the kernel expects.
		for (int i = 0; i < point.length; i++)
			point[i] = Math.exp(point[i]);

		gp.getKernel().setHyperarameters(point);
	}

	

	/**
	 * Run some time series to make quick tests.
	 * 
	 * @param args
	 *            command line arguments, which are ignored
	 * @throws NonPosDefMatrixException
	 */
	public static void main(String[] args) throws NonPosDefMatrixException {
		double[] ts_example1 = { 1, 2, 3, 3, 4, 2, 4, 2, 6, 7, 8, 4, 6, 3, 3,
				3, 4, 2, 4 };
		double[] ts_example2 = { 3.25, 3.25, 3.25, 3.25, 3.25, 3.25, 3.25, 3,
				3, 3, 2, 2, 2, 2, 2, 1.25, 1.25, 1.25, 1.25, 1.25, 2.25, 2.25,
				2.25, 2, 2, 2, 2, 2, 2, 2, 2, 1.25, 1.25, 1.25, 1.25, 1.25,
				1.25, 1.25, 1.25, 1, 1, 2, 2, 2, 2, 2, 2, 1.25, 1.25, 1.25,
				1.25, 1.25, 0.25, 0.25, 0, 0, 0, 0, 0, 0, 0, 0, 3.25, 3.25,
				3.25, 3.25, 3.25, 3.25, 3.25, 3.25, 3, 3, 3, 2, 2, 2, 2, 2,
				1.25, 1.25 };
		double[] ts_example3 = new double[500];

		// Since x runs over [0, 1), sin(30πx) completes 15 periods across the 500 samples.
		double freq = 30.0 * Math.PI;
		for (int i = 0; i < ts_example3.length; i++) {
			double x = i / (double) ts_example3.length;
			ts_example3[i] = Math.sin(x * freq);
		}
		
		KernelFunction kernel = new KernelExp();
		
		double[] ts = ts_example3;

		TimeseriesPredictor predictor = new TimeseriesPredictor();
		predictor.setKernel(kernel);
		predictor.setHistoryWindowSize(3);
		predictor.setPredictionWindowSize(10);
		predictor.setRestarts(0);
		predictor.setOptimSkip(3);
		predictor.setMaxBufferSize(10000);
		predictor.addTimeseriesObservations(ts);

		System.out.println(Arrays.toString(ts));
		System.out.println();

		long t0 = System.currentTimeMillis();

		Prediction[] predictions = predictor.predict();
		double elapsed = (System.currentTimeMillis() - t0) / 1000.0;

		double[] means = new double[predictions.length];
		for (int i = 0; i < predictions.length; i++) {
			System.out.println(predictions[i]);
			means[i] = predictions[i].mean;
		}
		System.out.println();
		System.out.println(Arrays.toString(means));

		System.out.println("Elapsed: " + elapsed + " sec");
	}
}
