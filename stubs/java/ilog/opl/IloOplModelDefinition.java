// Stand-in for IBM ILOG OPL's IloOplModelDefinition, written from this project's calls only.
package ilog.opl;

public class IloOplModelDefinition {

    IloOplModelDefinition(IloOplModelSource source) {
        _source = source;
    }

    /**
     * Does nothing here; OPL's end() frees the native object.
     */
    public void end() {
    }

    final IloOplModelSource _source;
}
