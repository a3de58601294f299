/*
 * Runs the solver in file mode end to end on packing.mod, which the tests load from the test
 * classpath. Each test writes its .dat text to a temporary problem.dat and builds a ProblemContext
 * through ILogInvoker.createContext with one worker, a 10 second timeout and the outfile "run".
 * The tests then read run.out back or check the returned score. The native library is initialised
 * once, before any test builds a context.
 */
package com.talbero.ilog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.talbero.ilog.util.IlogUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * File mode on the example model (examples/ is on the test classpath).
 */
public class FileModeTest {

    /**
     * The rule gives each test a fresh folder. TemporaryFolder.newFile throws if the file already
     * exists, so context() can be called only once per test.
     */
    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    @BeforeClass
    public static void loadLibrary() throws Exception {
        IlogUtils.initIlogLibrary();
    }

    private ProblemContext context(String data) throws Exception {
        final File dat = _folder.newFile("problem.dat");
        Files.writeString(dat.toPath(), data);
        // The outfile is given without an extension, and output() expects the result in run.out
        // next to problem.dat.
        return ILogInvoker.createContext(new String[] {"-workers", "1", "-timeout", "10", "-modfile", "packing.mod",
                "-datfile", dat.getPath(), "-outfile", new File(_folder.getRoot(), "run").getPath()});
    }

    private String output() throws Exception {
        return Files.readString(new File(_folder.getRoot(), "run.out").toPath());
    }

    @Test
    public void writesTheOptimumToTheOutFile() throws Exception {
        new ILogInvoker(context("capacity = 10;\n")).executeInvoker();
        assertEquals("// solution with objective 24\na = 3;\nb = 0;\nc = 3;\n", output());
    }

    @Test
    public void infeasibleDataScoresMinusOne() throws Exception {
        // A delta of 0 demands exactly -1. The same run must also leave the "No feasible solution
        // found" text in run.out.
        assertEquals(-1.0, new IlogCpCallable(context("capacity = -1;\n")).call().getScore(), 0);
        assertEquals("No feasible solution found", output());
    }

    @Test
    public void branchLimitReachesTheSolver() throws Exception {
        final ProblemContext context = context("capacity = 10;\n");
        context.setBranchLimit(3);
        // Three branches are too few to reach the optimum of 24 that the first test gets from the
        // same data. A different score therefore shows that the limit reached the solver.
        assertNotEquals(24.0, new IlogCpCallable(context).call().getScore(), 0);
    }
}
