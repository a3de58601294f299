/* Stand-in for IBM ILOG's native library "oplb": empty, so that System.loadLibrary("oplb") succeeds.
   The solver itself is the Java stand-in under stubs/java. */
