// Stand-in for IBM ILOG CP Optimizer's IloCP, written from this project's calls only.
package ilog.cp;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A single-threaded depth-first search over integer variables. Each constraint is checked as soon
 * as the variables it uses are set; the best objective found is kept. The search stops at the
 * TimeLimit (seconds) or after BranchLimit branches (each value tried is one branch), keeping the
 * best solution so far. The other parameters are accepted and ignored.
 */
public class IloCP {

    public enum IntParam { DefaultInferenceLevel, SearchType, TimeMode, BranchLimit, Workers }

    public enum DoubleParam { TimeLimit }

    public enum ParameterValues { Basic, Restart, ElapsedTime }

    /** An integer expression over the variables' current values. */
    public interface Expr {
        long eval(long[] values);
    }

    public void setParameter(IntParam param, ParameterValues value) {
    }

    public void setParameter(IntParam param, int value) {
        if (param == IntParam.BranchLimit) {
            _branchLimit = value;
        }
    }

    public void setParameter(DoubleParam param, double value) {
        _timeLimitNanos = (long) (value * 1e9);
    }

    /**
     * Nothing is logged here; CP Optimizer writes its search log to this stream.
     */
    public void setOut(OutputStream out) {
    }

    /**
     * Warnings are dropped here; CP Optimizer writes them to this stream.
     */
    public void setWarning(OutputStream warning) {
    }

    /** Adds a variable with the range lo..hi and returns its index. */
    public int addVariable(long lo, long hi) {
        _lo.add(lo);
        _hi.add(hi);
        return _lo.size() - 1;
    }

    /** Adds a constraint (non-zero when met) that uses the variables below {@code variablesUsed}. */
    public void addConstraint(Expr constraint, int variablesUsed) {
        _constraints.add(constraint);
        _constraintLevels.add(variablesUsed);
    }

    public void setObjective(Expr objective, boolean maximize) {
        _objective = objective;
        _maximize = maximize;
    }

    public boolean solve() {
        _best = null;
        _branches = 0;
        _start = System.nanoTime();
        search(new long[_lo.size()], 0);
        return _best != null;
    }

    public double getObjValue() {
        return _bestObjective;
    }

    /** The value of the variable at {@code index} in the best solution found. */
    public long getValue(int index) {
        return _best[index];
    }

    /**
     * Does nothing here; CP Optimizer's end() frees the solver's native memory.
     */
    public void end() {
    }

    /** Returns false once a limit stops the search. */
    private boolean search(long[] values, int set) {
        for (int i = 0; i < _constraints.size(); i++) {
            if (_constraintLevels.get(i) == set && !holds(_constraints.get(i), values)) {
                return true;
            }
        }
        if (set == values.length) {
            try {
                final long objective = _objective.eval(values);
                if (_best == null || (_maximize ? objective > _bestObjective : objective < _bestObjective)) {
                    _best = values.clone();
                    _bestObjective = objective;
                }
            } catch (ArithmeticException divisionByZero) {
                // no objective value: not a solution
            }
            return true;
        }
        for (long v = _lo.get(set); v <= _hi.get(set); v++) {
            if (++_branches > _branchLimit || System.nanoTime() - _start > _timeLimitNanos) {
                return false;
            }
            values[set] = v;
            if (!search(values, set + 1)) {
                return false;
            }
        }
        return true;
    }

    private static boolean holds(Expr constraint, long[] values) {
        try {
            return constraint.eval(values) != 0;
        } catch (ArithmeticException divisionByZero) {
            return false;
        }
    }

    private final List<Long> _lo = new ArrayList<>();
    private final List<Long> _hi = new ArrayList<>();
    private final List<Expr> _constraints = new ArrayList<>();
    private final List<Integer> _constraintLevels = new ArrayList<>();
    private Expr _objective = values -> 0;
    private boolean _maximize;
    private long _branchLimit = Long.MAX_VALUE;
    private long _timeLimitNanos = Long.MAX_VALUE;
    private long _start;
    private long _branches;
    private long[] _best;
    private long _bestObjective;
}
