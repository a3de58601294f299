// Stand-in for IBM ILOG OPL's IloOplModelSource, written from this project's calls only.
package ilog.opl;

/** The model text and the name that errors give for it. */
public class IloOplModelSource {

    IloOplModelSource(String text, String name) {
        _text = text;
        _name = name;
    }

    /**
     * Does nothing here; OPL's end() frees the native object.
     */
    public void end() {
    }

    final String _text;
    final String _name;
}
