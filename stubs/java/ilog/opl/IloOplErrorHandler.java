// Stand-in for IBM ILOG OPL's IloOplErrorHandler, written from this project's calls only: errors are thrown as IloException.
package ilog.opl;

public class IloOplErrorHandler {

    /**
     * Does nothing here; OPL's end() frees the native object.
     */
    public void end() {
    }
}
