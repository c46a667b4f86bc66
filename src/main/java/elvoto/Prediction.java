/*
 * Holds one forecast step as an immutable pair, the predictive mean and variance, which toString
 * prints for display.
 */
package elvoto;

/**
 * One predicted step of a time series: the predictive mean and variance.
 */
public class Prediction {

	public final double mean;
	public final double variance;

	public Prediction(double mean, double variance) {
		this.mean = mean;
		this.variance = variance;
	}

	@Override
	public String toString() {
		return "Prediction [mean=" + mean + ", variance=" + variance + "]";
	}
}
