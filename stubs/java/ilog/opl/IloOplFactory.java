// Stand-in for IBM ILOG OPL's IloOplFactory, written from this project's calls only.
package ilog.opl;

import ilog.cp.IloCP;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class IloOplFactory {

    public static void setDebugMode(boolean debug) {
    }

    public IloCP createCP() {
        return new IloCP();
    }

    public IloOplModelSource createOplModelSourceFromStream(InputStream in, String name) throws IOException {
        return new IloOplModelSource(new String(in.readAllBytes(), StandardCharsets.UTF_8), name);
    }

    public IloOplErrorHandler createOplErrorHandler() {
        return new IloOplErrorHandler();
    }

    /**
     * This stub drops the error handler. In OPL, the settings built from it report model and data
     * errors through that handler; here those errors surface only as IloException.
     */
    public IloOplSettings createOplSettings(IloOplErrorHandler errorHandler) {
        return new IloOplSettings();
    }

    public IloOplModelDefinition createOplModelDefinition(IloOplModelSource source, IloOplSettings settings) {
        return new IloOplModelDefinition(source);
    }

    public IloOplModel createOplModel(IloOplModelDefinition definition, IloCP cp) {
        return new IloOplModel(definition._source, cp);
    }

    public IloOplDataSource createOplDataSourceFromString(String text, String name) {
        return new IloOplDataSource(text, name);
    }

    public void end() {
    }
}
