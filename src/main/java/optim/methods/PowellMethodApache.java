/*
 * Adapts the Powell minimiser from Commons Math to the maximising LocalOptimisation contract, by
 * negating the objective and recording the best point seen during evaluation.
 */
package optim.methods;

import optim.LocalOptimisation;
import optim.PointValue;

import org.apache.commons.math3.analysis.MultivariateFunction;
import org.apache.commons.math3.exception.TooManyEvaluationsException;
import org.apache.commons.math3.optim.InitialGuess;
import org.apache.commons.math3.optim.MaxEval;
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;
import org.apache.commons.math3.optim.nonlinear.scalar.ObjectiveFunction;
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.PowellOptimizer;

/**
 * Maximises a function with Powell's method from Apache Commons Math. The
 * search stops when the value changes by less than the tolerances, or after
 * {@link #MAX_EVALUATIONS} evaluations.
 */
public class PowellMethodApache implements LocalOptimisation {

	private static final int MAX_EVALUATIONS = 200;

	@Override
	public PointValue optimise(MultivariateFunction func, double[] init) {
		// The negated function is minimised: Commons Math 3.6.1's Powell
		// convergence test assumes minimisation and stops a maximisation after
		// one sweep. The best point seen is kept, so the cap still gives a result.
		PointValue[] best = { new PointValue(init.clone(), Double.NEGATIVE_INFINITY) };
		// The one-element best array lets this lambda replace the best entry. Because it starts at
		// negative infinity, the first finite value replaces it; if no value is finite, init is
		// returned.
		MultivariateFunction tracked = point -> {
			double value = func.value(point);
			// Cloning keeps the stored point fixed if the evaluated array is changed later.
			if (value > best[0].getValue())
				best[0] = new PointValue(point.clone(), value);
			return -value;
		};
		try {
			// The tolerances are relative and absolute on the value; the optimiser's own result is
			// ignored in favour of best.
			new PowellOptimizer(1e-6, 1e-6).optimize(new MaxEval(MAX_EVALUATIONS),
					new ObjectiveFunction(tracked), GoalType.MINIMIZE,
					new InitialGuess(init));
		} catch (TooManyEvaluationsException e) {
			// The cap is reached: the best point seen so far is the result.
		}
		return best[0];
	}
}
