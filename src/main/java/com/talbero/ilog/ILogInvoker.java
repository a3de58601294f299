/*
 * Command-line entry point. main turns the arguments into a ProblemContext through
 * ILogInputReader, logs process details, initialises the library through IlogUtils, runs one
 * IlogCpCallable and prints its ProblemSolution. Any Throwable ends the process with status 1
 * after its stack trace is printed; otherwise the process exits with 0.
 */
package com.talbero.ilog;

import com.google.common.base.Preconditions;
import com.talbero.ilog.util.ILogInputReader;
import com.talbero.ilog.util.IlogUtils;

import java.lang.management.ManagementFactory;

/**
 * Used to construct instance of {@link ProblemContext} and {@link IlogCpCallable} for a given command line input.
 */
public class ILogInvoker {

	public static void main(String[] args) {
        try {
            final ProblemContext context = createContext(args);
            new ILogInvoker(context).executeInvoker();
        } catch (Throwable t) {
            // exitOnFailure calls System.exit(1), so the exit(0) below is reached only on success.
            exitOnFailure(t);
        }
        System.exit(0);
	}

    static void exitOnFailure(Throwable inThrowable) {
        System.err.println("exitOnFailure:\n");
        inThrowable.printStackTrace(System.err);
        System.exit(1);
    }

    static ProblemContext createContext(String[] args) {
        return new ILogInputReader().gatherInput(args);
    }

    private final ProblemContext _problemContext;

    public ILogInvoker(ProblemContext inProblemContext) {
        _problemContext = Preconditions.checkNotNull(inProblemContext);
    }

    public void executeInvoker() throws Exception {
        logInfo();
        // Initialisation happens before call(), which creates the OPL factory and solver objects.
        IlogUtils.initIlogLibrary();
        final ProblemSolution solution = new IlogCpCallable(_problemContext).call();
        System.out.println(solution);
    }


    void logInfo() {
        System.out.println("process passed the following program args [" + _problemContext + "]");
        // The runtime name usually has the form pid@host, so the text before '@' is taken as the
        // process id.
        System.out.println("Process id is: " + ManagementFactory.getRuntimeMXBean().getName().split("@")[0]);
        System.out.println("cwd = " + System.getProperty("user.dir"));
        System.out.println("java.lib.path=" + System.getProperty("java.library.path"));
    }
}
