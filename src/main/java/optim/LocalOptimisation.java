package optim;

import org.apache.commons.math3.analysis.MultivariateFunction;

/**
 * A local optimisation method that maximises a function.
 */
public interface LocalOptimisation {

	/**
	 * Searches for a maximum of the function, starting from init.
	 * 
	 * @return the best point found and its value
	 */
	PointValue optimise(MultivariateFunction func, double[] init);
}
