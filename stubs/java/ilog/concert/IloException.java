// Stand-in for IBM ILOG Concert's IloException, written from this project's calls only.
package ilog.concert;

/**
 * Thrown when a model or its data cannot be read. It is unchecked so that the stand-in's
 * IloOplModel.generate() can report errors too.
 */
public class IloException extends RuntimeException {

    /**
     * Concert's IloException is a checked exception; this one is not.
     */
    public IloException(String message) {
        super(message);
    }
}
