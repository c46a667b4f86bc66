/*
 * Pairs an optimiser's point with its objective value; the point array is stored and returned
 * without copying.
 */
package optim;

/**
 * A point of an objective function and the function's value there.
 */
public class PointValue {

	private final double[] point;
	private final double value;

	public PointValue(double[] point, double value) {
		this.point = point;
		this.value = value;
	}

	public double[] getPoint() {
		return point;
	}

	public double getValue() {
		return value;
	}
}
