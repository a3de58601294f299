/*
 * Parses command-line flag/value pairs into a ProblemContext. gatherInput first calls extractArgs,
 * which walks the arguments in pairs and rejects unknown flags. extractArgs also checks that
 * -workers, -timeout and -modfile are present, and that either the broker settings or the dat/out
 * file pair is given. gatherInput then parses the numeric values and requires them to be positive.
 * The static block fills the accepted and required flag lists when the class is initialised.
 */
package com.talbero.ilog.util;

import com.google.common.collect.Iterators;
import com.talbero.ilog.ProblemContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ILogInputReader {

    /**
     * A context is returned only if workers and timeout are above zero and any given JMS timeout
     * is above zero; for example, -workers 0 or -jmstimeout -5 throws IllegalArgumentException,
     * while a non-numeric value throws NumberFormatException from the parse.
     */
    public ProblemContext gatherInput(String[] args) {
        Map<String, String> programArgs = extractArgs(args);
        
        int workerCount = Integer.parseInt(programArgs.get(ARG_WORKERS));
        long timeoutInSeconds = Long.parseLong(programArgs.get(ARG_TIMEOUT));
        String modelFile = programArgs.get(ARG_MOD_FILE);
        String datFile = programArgs.get(ARG_DAT_FILE);
        String outFile = programArgs.get(ARG_OUT_FILE);
        String brokerUrl = programArgs.get(ARG_BROKER_URL);
        String tmpQueue = programArgs.get(ARG_TEMP_QUEUE);
        // Stays null when no -jmstimeout was given, which extractArgs allows only when -brokerurl
        // is absent.
        Long jmsTimeoutInSeconds = null;
        if (programArgs.get(ARG_JMS_TIMEOUT) != null) {
            jmsTimeoutInSeconds = Long.parseLong(programArgs.get(ARG_JMS_TIMEOUT));
        }
        
        if (workerCount > 0 && timeoutInSeconds > 0 && (jmsTimeoutInSeconds == null || jmsTimeoutInSeconds > 0)) {
            return new ProblemContext(workerCount, timeoutInSeconds, modelFile, datFile, outFile, brokerUrl, tmpQueue, jmsTimeoutInSeconds);
        } else {
            throw new IllegalArgumentException("Numeric values must be positive");
        }
    }
    

    private Map<String, String> extractArgs(String[] args) throws IllegalArgumentException {
        Map<String, String> map = new HashMap<String, String>();
        // Consumes args as flag/value pairs; a trailing flag with no value makes the second next()
        // throw NoSuchElementException.
        for (Iterator<String> iter = Iterators.forArray(args); iter.hasNext(); ) {
            String flag = iter.next();
            if (!isValidProgramArg(flag)) {
                throw new IllegalArgumentException("Invalid argument: " + flag);
            }

            // The value is stored as is, even if it looks like a flag; a repeated flag overwrites
            // its earlier value.
            String value = iter.next();
            map.put(flag, value);
        }
        
        for (String arg : REQUIRED_PROGRAM_ARGS) {
            if (map.get(arg) == null) {
                throw new IllegalArgumentException("No value specified for: " + arg);
            }
        }
        // The broker URL selects the mode: with it, -tmpqueue and -jmstimeout are required;
        // without it, -datfile and -outfile are.
        if (map.get(ARG_BROKER_URL) != null) {
            if ((map.get(ARG_TEMP_QUEUE) == null) || (map.get(ARG_JMS_TIMEOUT) == null)) {
                throw new IllegalArgumentException("If specifying a broker URL, the temporary queue and JMS timeout are required");
            }
        } else {
            if ((map.get(ARG_DAT_FILE) == null) || (map.get(ARG_OUT_FILE) == null)) {
                throw new IllegalArgumentException("If the broker URL is not specified, the input and output file names are required");
            }
        }
        return map;
    }
    

    private boolean isValidProgramArg(String inFlag) {
        return VALID_PROGRAM_ARGS.contains(inFlag);
    }
    
    private static final List<String> VALID_PROGRAM_ARGS = new ArrayList<String>();
    private static final List<String> REQUIRED_PROGRAM_ARGS = new ArrayList<String>();
    private static final String ARG_WORKERS = "-workers";
    private static final String ARG_TIMEOUT = "-timeout";
    private static final String ARG_MOD_FILE = "-modfile";
    private static final String ARG_DAT_FILE = "-datfile";
    private static final String ARG_OUT_FILE = "-outfile";
    private static final String ARG_TEMP_QUEUE = "-tmpqueue";
    private static final String ARG_BROKER_URL = "-brokerurl";
    private static final String ARG_JMS_TIMEOUT = "-jmstimeout";
    
    static {
        REQUIRED_PROGRAM_ARGS.add(ARG_WORKERS);
        REQUIRED_PROGRAM_ARGS.add(ARG_TIMEOUT);
        REQUIRED_PROGRAM_ARGS.add(ARG_MOD_FILE);
        
        VALID_PROGRAM_ARGS.add(ARG_DAT_FILE);
        VALID_PROGRAM_ARGS.add(ARG_OUT_FILE);
        VALID_PROGRAM_ARGS.add(ARG_BROKER_URL);
        VALID_PROGRAM_ARGS.add(ARG_TEMP_QUEUE);
        VALID_PROGRAM_ARGS.add(ARG_JMS_TIMEOUT);
        
        // Required flags are also accepted flags, giving eight valid flags in total.
        VALID_PROGRAM_ARGS.addAll(REQUIRED_PROGRAM_ARGS);
    }
}
