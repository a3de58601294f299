/*
 * Checks the argument rules of ILogInvoker.createContext. A full file-mode list and a full
 * JMS-mode list must map onto the matching ProblemContext getters. In file mode the broker URL is
 * null and the branch limit defaults to Integer.MAX_VALUE. Every list in a table of bad arguments
 * must be refused with an IllegalArgumentException.
 */
package com.talbero.ilog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * The command-line rules, through ILogInvoker.createContext as main calls it.
 */
public class ILogInputReaderTest {

    @Test
    public void goodArgumentsGiveTheContext() {
        final ProblemContext file = ILogInvoker.createContext(new String[] {"-workers", "2", "-timeout", "30",
                "-modfile", "m.mod", "-datfile", "d.dat", "-outfile", "run1"});
        assertEquals(2, file.getWorkerCount());
        assertEquals(30, file.getTimeoutInSeconds());
        assertEquals("m.mod", file.getModelFile());
        assertEquals("d.dat", file.getDatFile());
        assertEquals("run1", file.getOutFile());
        assertNull(file.getBrokerUrl());
        assertEquals(Integer.MAX_VALUE, file.getBranchLimit());

        // JMS mode is chosen by -brokerurl and needs neither -datfile nor -outfile, so the dat
        // file stays null.
        final ProblemContext jms = ILogInvoker.createContext(new String[] {"-workers", "1", "-timeout", "5",
                "-modfile", "m.mod", "-brokerurl", "tcp://localhost:61616", "-tmpqueue", "q", "-jmstimeout", "7"});
        assertEquals("tcp://localhost:61616", jms.getBrokerUrl());
        assertEquals("q", jms.getTempQueue());
        assertEquals(7, jms.getJmsTimeoutInSeconds());
        assertNull(jms.getDatFile());
    }

    @Test
    public void badArgumentsAreRefused() {
        // In order, these cases cover: an unknown option, then missing -workers, -timeout or
        // -modfile. Next come JMS mode without -tmpqueue and without -jmstimeout, then file mode
        // without -datfile and without -outfile. The last three are zero workers, a negative
        // timeout and a zero JMS timeout.
        final String[][] cases = {
                {"-workers", "1", "-timeout", "5", "-modfile", "m", "-datfile", "d", "-outfile", "o", "-threads", "2"},
                {"-timeout", "5", "-modfile", "m", "-datfile", "d", "-outfile", "o"},
                {"-workers", "1", "-modfile", "m", "-datfile", "d", "-outfile", "o"},
                {"-workers", "1", "-timeout", "5", "-datfile", "d", "-outfile", "o"},
                {"-workers", "1", "-timeout", "5", "-modfile", "m", "-brokerurl", "vm://b", "-jmstimeout", "5"},
                {"-workers", "1", "-timeout", "5", "-modfile", "m", "-brokerurl", "vm://b", "-tmpqueue", "q"},
                {"-workers", "1", "-timeout", "5", "-modfile", "m", "-outfile", "o"},
                {"-workers", "1", "-timeout", "5", "-modfile", "m", "-datfile", "d"},
                {"-workers", "0", "-timeout", "5", "-modfile", "m", "-datfile", "d", "-outfile", "o"},
                {"-workers", "1", "-timeout", "-5", "-modfile", "m", "-datfile", "d", "-outfile", "o"},
                {"-workers", "1", "-timeout", "5", "-modfile", "m", "-brokerurl", "vm://b", "-tmpqueue", "q", "-jmstimeout", "0"},
        };
        for (String[] args : cases) {
            try {
                ILogInvoker.createContext(args);
                // fail throws an AssertionError, which the catch below does not take. An accepted
                // list therefore fails the test, and so does any exception other than
                // IllegalArgumentException.
                fail("accepted " + String.join(" ", args));
            } catch (IllegalArgumentException expected) {
                // refused, as it should be
            }
        }
    }
}
