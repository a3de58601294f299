/*
 * Mutable holder for one run's settings, filled field by field through setters or all at once
 * through the eight-argument constructor. IlogCpCallable reads it, and ILogInvoker logs its
 * toString. A null broker URL means the model and data come from files; otherwise the data arrive
 * over JMS on the temp queue. branchLimit has no constructor argument and keeps Integer.MAX_VALUE
 * unless set.
 */
package com.talbero.ilog;

/**
 * Wraps solver settings along with the path to the model and .dat file, the JMS settings
 * and specific data for the problem being solved.
 */
public class ProblemContext {

    /**
     * Leaves jmsTimeoutInSeconds null until setJmsTimeoutInSeconds is called.
     */
    public ProblemContext() {
    }

    public ProblemContext(int workerCount, long timeoutInSeconds, String modelFile, String datFile, String outFile,
                          String brokerUrl, String tmpQueue, Long jmsTimeoutInSeconds) {
        this.workerCount = workerCount;
        this.timeoutInSeconds = timeoutInSeconds;
        this.modelFile = modelFile;
        this.datFile = datFile;
        this.outFile = outFile;
        this.brokerUrl = brokerUrl;
        this.tmpQueue = tmpQueue;
        this.jmsTimeoutInSeconds = jmsTimeoutInSeconds;
    }

    public int getWorkerCount() {
        return workerCount;
    }

    public void setWorkerCount(int workerCount) {
        this.workerCount = workerCount;
    }

    public long getTimeoutInSeconds() {
        return timeoutInSeconds;
    }

    public void setTimeoutInSeconds(long timeoutInSeconds) {
        this.timeoutInSeconds = timeoutInSeconds;
    }

    public String getModelFile() {
        return modelFile;
    }

    public void setModelFile(String modelFile) {
        this.modelFile = modelFile;
    }

    public String getDatFile() {
        return datFile;
    }

    public void setDatFile(String datFile) {
        this.datFile = datFile;
    }

    public String getTempQueue() {
        return tmpQueue;
    }

    /**
     * Names the JMS queue the request is read from, and in JMS mode also the OPL data source.
     */
    public void setTempQueue(String inTmpQueue) {tmpQueue = inTmpQueue;}

    /**
     * A base path: IlogCpCallable appends ".out" when writing results.
     */
    public String getOutFile() {
        return outFile;
    }

    public void setOutFile(String outFile) {
        this.outFile = outFile;
    }

    public void setBrokerUrl(String brokerUrl) {
        this.brokerUrl = brokerUrl;
    }

    public String getBrokerUrl() { return brokerUrl; }

    public long getJmsTimeoutInSeconds() {
        // Unboxing to long throws NullPointerException if the field is still null, which both the
        // no-argument constructor and a null constructor argument leave it.
        return jmsTimeoutInSeconds;
    }

    public void setJmsTimeoutInSeconds(long jmsTimeoutInSeconds) {
        this.jmsTimeoutInSeconds = jmsTimeoutInSeconds;
    }

    public int getBranchLimit() {
        return branchLimit;
    }

    public void setBranchLimit(int branchLimit) {
        this.branchLimit = branchLimit;
    }
    

    @Override
    public String toString() {
        // Every field is included so the startup log in ILogInvoker shows the full configuration.
        return "ProblemContext" +
                "{branchLimit=" + branchLimit +
                ", workerCount=" + workerCount +
                ", timeoutInSeconds=" + timeoutInSeconds +
                ", modelFile='" + modelFile + '\'' +
                ", datFile='" + datFile + '\'' +
                ", outFile='" + outFile + '\'' +
                ", brokerUrl='" + brokerUrl + '\'' +
                ", tmpqueue='" + tmpQueue + '\'' +
                ", jmsTimeoutInSeconds=" + jmsTimeoutInSeconds +
                '}';
    }

    /**
     * Integer.MAX_VALUE is the no-limit marker checked in IlogCpCallable.configureIloCp.
     */
    private int branchLimit = Integer.MAX_VALUE;
    private int workerCount;
    private long timeoutInSeconds;
    /**
     * Boxed, unlike the other numeric fields, so it can stay unset as null.
     */
    private Long jmsTimeoutInSeconds;
    private String modelFile;
    private String datFile;
    private String outFile;
    private String tmpQueue;
    /**
     * null selects file mode; any other value is used as the ActiveMQ broker URL.
     */
    private String brokerUrl;
}
