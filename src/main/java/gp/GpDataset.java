/*
 * Stores input rows in a growable list and, for a training set, a parallel array of targets; a
 * test set leaves the targets null.
 */
package gp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Rows of inputs, with one target per row for a training set.
 */
public class GpDataset {

	private final List<double[]> x;
	private final double[] y;

	/**
	 * A training set: the input rows and their targets.
	 */
	public GpDataset(double[][] x, double[] y) {
		// Copying the row references into an ArrayList lets add grow the set, which a fixed-size
		// Arrays.asList view would refuse; the row arrays themselves are shared, not copied.
		this.x = new ArrayList<>(Arrays.asList(x));
		this.y = y;
	}

	/**
	 * A test set: input rows without targets.
	 */
	public GpDataset(double[][] x) {
		this(x, null);
	}

	/**
	 * An empty set of inputs, filled with {@link #add(double[])}.
	 * 
	 * @param dim
	 *            the length of each row
	 * @param capacity
	 *            how many rows it is expected to hold
	 */
	public GpDataset(int dim, int capacity) {
		this.x = new ArrayList<>(capacity);
		this.y = null;
	}

	public void add(double[] instance) {
		x.add(instance);
	}

	public int getSize() {
		return x.size();
	}

	public double[] getInstance(int i) {
		return x.get(i);
	}

	public double[][] getX() {
		// Returns a new outer array that holds the same row arrays.
		return x.toArray(new double[0][]);
	}

	public double[] getY() {
		return y;
	}
}
