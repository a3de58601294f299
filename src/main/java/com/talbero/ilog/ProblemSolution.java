package com.talbero.ilog;

/**
 * Constructed by {@link IlogCpCallable#call()} after ilog has completed processing a model and data input to
 * determine the input's {@link #_score}.
 */
public class ProblemSolution {
	
	/**
	 * Only the solve call is timed, in milliseconds; model building and the JMS wait are excluded.
	 */
	private long _solveTimeMilliseconds;
	/**
	 * The score is the solver objective value, or -1.0 when no feasible solution was found.
	 */
	private double _score;
	
	public ProblemSolution(long inSolveTimeMilliseconds, double inScore) {
		_solveTimeMilliseconds = inSolveTimeMilliseconds;
		_score = inScore;
	}
	
	/**
	 * @return the _solveTimeMilliseconds
	 */
	public long getSolveTimeMilliseconds() {
		return _solveTimeMilliseconds;
	}
	
	/**
	 * @return the _score
	 */
	public double getScore() {
		return _score;
	}
	
	@Override
	public String toString() {
		return "ProblemSolution{" +
				"_solveTimeMilliseconds=" + _solveTimeMilliseconds +
				", _score=" + _score +
				'}';
	}

	
}
