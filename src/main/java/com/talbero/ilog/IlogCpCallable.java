/*
 * Builds, runs and tears down one constraint-programming solve with the ILOG OPL library, taking
 * data from a .dat file or, when a broker URL is set, from a JMS queue. In JMS mode call() opens
 * an ActiveMQ consumer and blocks on a one-shot latch until onMessage, on the delivery thread,
 * stores the data text. Then initIlogComponents creates factory, solver, model, settings, data
 * source and generated model in that order. solve() writes the solution to a file or a JMS reply.
 * Every library object is registered through destroyLater and ended in reverse order in a finally
 * block, along with the JMS resources.
 */
package com.talbero.ilog;

import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.talbero.ilog.util.MemoryAwareInputStream;

import ilog.concert.IloException;
import ilog.cp.IloCP;
import ilog.opl.IloOplErrorHandler;
import ilog.opl.IloOplFactory;
import ilog.opl.IloOplModel;
import ilog.opl.IloOplModelDefinition;
import ilog.opl.IloOplModelSource;
import ilog.opl.IloOplSettings;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * Handles constructing/configuring/invoking ILog model.
 */
public class IlogCpCallable implements Callable<ProblemSolution>, MessageListener {

    public IlogCpCallable(ProblemContext inContext) {
        _context = inContext;
    }

    @Override
    public ProblemSolution call() throws Exception {
        try {
            if (usingJMS()) {
                initActiveMqComponents();
                // await returns false if no text message arrives before the timeout; the finally
                // block still closes the JMS resources.
                if (!_datFileLatch.await(_context.getJmsTimeoutInSeconds(), TimeUnit.SECONDS)) {
                    final String errorMessage = "Did not receive data from JMS within " + _context.getJmsTimeoutInSeconds() + " seconds";
                    logMessageWithTimestamp(errorMessage);
                    throw new Exception(errorMessage);
                }
            }
            initIlogComponents();
            // Timing starts after model generation, so the reported milliseconds cover solve()
            // including writing the result.
            final long mark = System.currentTimeMillis();
            final Double score = solve();
            final long timeDiff = System.currentTimeMillis() - mark;
            return new ProblemSolution(timeDiff, score);
        } finally {
            // Cleanup runs even if waiting or building fails part way; only objects registered up
            // to that point are ended, because each create step registers its object as soon as it
            // exists.
            if (usingJMS()) {
                destroyActiveMqComponents();
            }
            destroyIlogComponents();
        }
    }

    protected void destroyIlogComponents() throws Exception {
        // Walking backwards ends the model first and the factory, registered first, last. end() is
        // looked up reflectively, so every registered object must have a public no-argument end()
        // or getMethod throws.
        for (Object o : Lists.reverse(_toBeDestroyed)) {
            o.getClass().getMethod("end").invoke(o);
        }
        // Clearing makes a repeated call do nothing.
        _toBeDestroyed.clear();
    }

    protected void initIlogComponents() throws Exception {
        try {
            // Order matters: the model needs the solver, configuration needs the solver, the data
            // source is added to the model, and generate runs after the data source is added.
            createOplFactory();
            createIloCp();
            createIloModel();
            configureIloCp();
            addDataSource();
            generateIloModel();
        } finally {
            // The model stream is closed after the whole build, whether it succeeded or failed.
            if (_modelInputStream != null) {
                _modelInputStream.close();
            }
        }
    }

    /**
     * Records objects that should be deleted when this callable is complete.
     * @return
     *          {@code inDestroy}
     */
    protected <T> T destroyLater(T inDestroy) {
        // Returning the argument lets creation and registration share one assignment, e.g. _ilocp
        // = destroyLater(...).
        _toBeDestroyed.add(inDestroy);
        return inDestroy;
    }

    /**
     * Uses delegate {@link #_ilocp} to actually solve the problem.
     * @return
     *          Either the objective value of the solution found, or -1 if there is no feasible solution.
     */
    protected Double solve() throws Exception {
        // On success the solution is written out before the objective value is read and returned.
        if (_ilocp.solve()) {
            if (usingJMS()) {
                writeSolutionToJms();
            } else {
                writeSolutionToFile();
            }
            return _ilocp.getObjValue();
        } else {
            writeNoFeasibleSolution();
            return -1.0;
        }
    }

    protected void writeNoFeasibleSolution() throws Exception{
        final String noSolutionFound = "No feasible solution found";
        if (usingJMS()) {
            // The reply goes to the reply-to destination of the last received message, tagged with
            // its correlation id so the requester can match it.
            logMessageWithTimestamp("Sending no solution via JMS for correlationId: " + _correlationId);
            final TextMessage response = _session.createTextMessage();
            response.setText(noSolutionFound);
            response.setJMSCorrelationID(_correlationId);
            _producer.send(_jmsReplyTo, response);
            // With the producer closed, this callable can send only one reply.
            _producer.close();
        } else {
            // The configured output path is a base name: outFile "run1" gives the file "run1.out".
            final String outputPath = _context.getOutFile() + ".out";
            File file = new File(outputPath);
            // getBytes uses the platform default charset; an existing file is overwritten.
            Files.write(noSolutionFound.getBytes(), file);
        }
    }

    protected void writeSolutionToFile() throws Exception {
        final String outputPath = _context.getOutFile() + ".out";
        File file = new File(outputPath);
        // Resources close in reverse declaration order, so the buffer is flushed and closed before
        // the file stream.
        try (OutputStream out = new FileOutputStream(file);
             OutputStream buffer = new BufferedOutputStream(out)) {
            _ilomodel.printSolution(buffer);
        }
    }

    protected void writeSolutionToJms() throws Exception {
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
             BufferedOutputStream bufferedOutput = new BufferedOutputStream(bos)) {
            _ilomodel.printSolution(bufferedOutput);
            // The flush is needed before bos.toString(), or bytes still held in the buffer would
            // be missing from the message text.
            bufferedOutput.flush();
            logMessageWithTimestamp("Sending solution for correlationId: " + _correlationId + " via JMS");
            final TextMessage response = _session.createTextMessage();
            // toString decodes the bytes with the platform default charset.
            response.setText(bos.toString());
            response.setJMSCorrelationID(_correlationId);
            _producer.send(_jmsReplyTo, response);
            _producer.close();
        }
    }

    protected void createOplFactory() {
        //disable debug
        IloOplFactory.setDebugMode(false);
        // The factory is registered first so that it is ended last, after every object it created.
        _oplFactory = destroyLater(new IloOplFactory());
    }

    protected void createIloCp() throws IloException {
        _ilocp = destroyLater(_oplFactory.createCP());
    }

    protected void createIloModel() throws IOException {
        final InputStream modelAsStream = getModelInputStream(_context.getModelFile());
        final IloOplModelSource modelSource = destroyLater(_oplFactory.createOplModelSourceFromStream(modelAsStream, "ILO_MODEL"));
        final IloOplErrorHandler errorHandler = destroyLater(_oplFactory.createOplErrorHandler());
        final IloOplSettings settings = destroyLater(_oplFactory.createOplSettings(errorHandler));
        settings.setWithLocations(true);
        settings.setWithNames(true);
        settings.setForceElementUsage(false);
        // Each intermediate object is registered too, after the objects it was built from, so
        // reverse-order ending removes it before them.
        final IloOplModelDefinition modelDefinition = destroyLater(_oplFactory.createOplModelDefinition(modelSource, settings));
        _ilomodel = destroyLater(_oplFactory.createOplModel(modelDefinition, _ilocp));
    }

    /**
     * Applies search, output, time limit, branch limit and worker settings to the solver.
     */
    protected void configureIloCp() throws IloException {
        _ilocp.setParameter(IloCP.IntParam.DefaultInferenceLevel, IloCP.ParameterValues.Basic);
        _ilocp.setParameter(IloCP.IntParam.SearchType, IloCP.ParameterValues.Restart);
        // Passing null to setOut and setWarning suppresses the solver's log and warning output.
        _ilocp.setOut(null);
        _ilocp.setWarning(null);
        // The long seconds value widens to the double parameter; with ElapsedTime below, the limit
        // counts wall-clock time rather than CPU time.
        _ilocp.setParameter(IloCP.DoubleParam.TimeLimit, _context.getTimeoutInSeconds());
        _ilocp.setParameter(IloCP.IntParam.TimeMode, IloCP.ParameterValues.ElapsedTime);
        if (_context.getBranchLimit() != Integer.MAX_VALUE) {  //Integer.MAX_VALUE means no branch limit was configured
            // The limit is passed only when setBranchLimit changed the default.
            _ilocp.setParameter(IloCP.IntParam.BranchLimit, _context.getBranchLimit());
        }
        _ilocp.setParameter(IloCP.IntParam.Workers, _context.getWorkerCount());
    }

    protected void generateIloModel() {
        _ilomodel.generate();
    }

    protected void addDataSource() throws Exception {
        if (usingJMS()) {
            // In JMS mode the text captured by onMessage is the data and the temp queue name
            // serves as the source name; in file mode the file path does.
            final String datFileContents = _datFileContents;
            _ilomodel.addDataSource(destroyLater(_oplFactory.createOplDataSourceFromString(datFileContents, _context.getTempQueue())));
        } else {
            final String path = _context.getDatFile();
            // The whole .dat file is read into memory with the platform default charset.
            final String datFileString = Files.toString(new File(path), Charset.defaultCharset());
            _ilomodel.addDataSource(destroyLater(_oplFactory.createOplDataSourceFromString(datFileString, path)));
        }
    }

    protected InputStream getModelInputStream(String inFilePath) throws IOException {
        // The model is loaded from the classpath, not the filesystem; if no resource matches,
        // getResourceAsStream returns null and that null is what gets wrapped.
        InputStream is = getClass().getClassLoader().getResourceAsStream(inFilePath);
        // The stream is kept in a field so initIlogComponents can close it once the build is over.
        return _modelInputStream = new MemoryAwareInputStream(is);
    }

    protected void initActiveMqComponents() throws JMSException {
        long startTime = System.currentTimeMillis();
        final ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(_context.getBrokerUrl());
        _connection = connectionFactory.createConnection();
        // The connection starts first; messages reach onMessage once setMessageListener is called
        // below.
        _connection.start();
        // A non-transacted AUTO_ACKNOWLEDGE session acknowledges each message after onMessage
        // returns.
        _session = _connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Destination requestQueue = _session.createQueue(_context.getTempQueue());
        // A null destination gives a producer with no fixed target; each send names the
        // requester's reply-to destination.
        _producer = _session.createProducer(null);
        // NON_PERSISTENT means the broker does not keep replies in stable storage.
        _producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
        _consumer = _session.createConsumer(requestQueue);
        _consumer.setMessageListener(this);
        logMessageWithTimestamp("Starting consumer took " + (System.currentTimeMillis() - startTime) + "ms");
    }

    private boolean usingJMS() {
        // A non-null broker URL is the only switch between JMS mode and file mode throughout this
        // class.
        return _context.getBrokerUrl() != null;
    }

    private void logMessageWithTimestamp(String inMessage) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe, and
        // this runs on both the JMS thread and the caller's thread.
        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
        final String dateString = formatter.format(new Date());
        System.out.println(dateString + ": " + inMessage);
    }

    /**
     * This runs on the JMS delivery thread. The latch passes the data and the reply fields to the
     * thread waiting in call().
     */
    public void onMessage(Message message) {
        try {
            logMessageWithTimestamp("Received message with correlationId: "+ message.getJMSCorrelationID());
            // Later messages overwrite the correlation id and reply-to, so the reply goes to
            // whichever message arrived last. They are set before the latch opens, so the
            // waiting thread sees them.
            _correlationId = message.getJMSCorrelationID();
            _jmsReplyTo = message.getJMSReplyTo();
            // Only text messages carry data; other message types update the reply fields but leave
            // the latch closed, so call() keeps waiting.
            if (message instanceof TextMessage) {
                TextMessage txtMsg = (TextMessage) message;
                _datFileContents = txtMsg.getText();
                // The latch starts at 1, so the first text message releases call(); countDown on
                // later messages has no effect.
                _datFileLatch.countDown();
            }
        } catch (Exception e) {
            // An error thrown before countDown leaves the latch closed, so call() waits until its
            // timeout.
            System.err.println(e.getMessage());
        }
    }

    protected void destroyActiveMqComponents() throws JMSException {
        if (_consumer != null) {
            // The listener is removed first so that no onMessage callback runs while the session
            // is being closed.
            _consumer.setMessageListener(null);
            _consumer.close();
        }
        // Each resource is checked for null because initActiveMqComponents can fail part way and
        // leave later fields unset.
        if (_session != null) {
            _session.close();
        }
        if (_connection != null) {
            _connection.stop();
            _connection.close();
        }
    }

    /**
     * Holds the objects to end, in creation order; destroyIlogComponents ends them in reverse.
     */
    protected final List<Object> _toBeDestroyed = new ArrayList<>();
    protected final ProblemContext _context;
    protected IloOplFactory _oplFactory;
    protected IloCP _ilocp;
    protected IloOplModel _ilomodel;
    protected InputStream _modelInputStream;
    protected Connection _connection;
    protected Session _session;
    protected MessageProducer _producer;
    protected MessageConsumer _consumer;
    protected String _correlationId;
    protected Destination _jmsReplyTo;
    /**
     * volatile makes the text visible across threads; the latch's countDown and await also order
     * the writes to the reply fields before it.
     */
    protected volatile String _datFileContents;
    /**
     * The latch is one-shot, so each instance waits for data only once.
     */
    protected CountDownLatch _datFileLatch = new CountDownLatch(1);
}
