/*
 * Loads the native library named oplb through System.loadLibrary and turns a link failure into a
 * checked Exception whose message carries the original error text.
 */
package com.talbero.ilog.util;

public class IlogUtils {

    private static final String ILOG_LIBRARY_TO_LOAD = "oplb";

    public static void initIlogLibrary() throws Exception {
        try {
            System.loadLibrary(ILOG_LIBRARY_TO_LOAD);
        } catch (UnsatisfiedLinkError excILO) {
            String exceptionMessage = "Exception loading native library [" + ILOG_LIBRARY_TO_LOAD + "]. "
                    + "Please make sure ILOG native libraries are in ClassPath!.\n" + excILO.getMessage();
            throw new Exception(exceptionMessage);
        }
    }
}
