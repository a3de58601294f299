// Stand-in for IBM ILOG OPL's IloOplSettings, written from this project's calls only: the settings are accepted and ignored.
package ilog.opl;

public class IloOplSettings {

    public void setWithLocations(boolean withLocations) {
    }

    public void setWithNames(boolean withNames) {
    }

    public void setForceElementUsage(boolean forceElementUsage) {
    }

    public void end() {
    }
}
