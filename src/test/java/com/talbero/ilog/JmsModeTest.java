/*
 * Runs the solver in JMS mode against ActiveMQ's in-VM broker. One connection is opened and
 * started before all tests and closed after them. The first two tests send "capacity = 7;" as a
 * TextMessage carrying a temporary reply-to queue and a correlation id. They let ILogInvoker or
 * IlogCpCallable solve packing.mod with it, then read the reply, expecting the objective 19. The
 * last test starts an invoker on a queue nobody sends to and checks the timeout error.
 */
package com.talbero.ilog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQTextMessage;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * JMS mode on ActiveMQ's embedded broker; this test's connection keeps the broker up.
 */
public class JmsModeTest {

    /**
     * persistent=false keeps messages in memory only, and useJmx=false leaves out the management
     * agent. The same URL goes to the code under test through -brokerurl, so both sides talk to
     * this one broker.
     */
    private static final String BROKER_URL = "vm://ilogtest?broker.persistent=false&broker.useJmx=false";

    private static Connection _connection;

    @BeforeClass
    public static void startBroker() throws Exception {
        _connection = new ActiveMQConnectionFactory(BROKER_URL).createConnection();
        _connection.start();
    }

    @AfterClass
    public static void stopBroker() throws Exception {
        _connection.close();
    }

    private static ProblemContext context(String queue, String jmsTimeout) {
        return ILogInvoker.createContext(new String[] {"-workers", "1", "-timeout", "10",
                "-modfile", "packing.mod", "-brokerurl", BROKER_URL, "-tmpqueue", queue, "-jmstimeout", jmsTimeout});
    }

    private static ILogInvoker invoker(String queue, String jmsTimeout) {
        return new ILogInvoker(context(queue, jmsTimeout));
    }

    @Test
    public void repliesToTheRequestWithItsCorrelationId() throws Exception {
        final Session session = _connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        final TemporaryQueue replyTo = session.createTemporaryQueue();
        final TextMessage request = session.createTextMessage("capacity = 7;");
        request.setJMSReplyTo(replyTo);
        request.setJMSCorrelationID("request-1");
        // The request is queued before executeInvoker runs, so it is already waiting on "problems"
        // when the invoker starts to listen there.
        session.createProducer(session.createQueue("problems")).send(request);

        invoker("problems", "10").executeInvoker();

        // receive returns null after 5 seconds without a reply. The next line then fails with a
        // NullPointerException rather than an assertion message.
        final TextMessage reply = (TextMessage) session.createConsumer(replyTo).receive(5000);
        assertEquals("request-1", reply.getJMSCorrelationID());
        assertEquals("// solution with objective 19\na = 2;\nb = 0;\nc = 3;\n", reply.getText());
        session.close();
    }

    @Test
    public void repliesWhenTheDeliveryThreadIsSlowToReadTheReplyTo() throws Exception {
        final Session session = _connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        final TemporaryQueue replyQueue = session.createTemporaryQueue();
        // getJMSReplyTo sleeps one second before answering. This models a delivery thread that is
        // slow to read the reply-to while call() is already waiting on the test thread.
        final ActiveMQTextMessage request = new ActiveMQTextMessage() {
            @Override
            public Destination getJMSReplyTo() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return replyQueue;
            }
        };
        request.setText("capacity = 7;");
        request.setJMSCorrelationID("request-2");
        final IlogCpCallable callable = new IlogCpCallable(context("slow-delivery", "10"));
        // onMessage is called directly on a new thread, so this request never passes through the
        // broker. Only the reply has to travel through it to replyQueue.
        new Thread(() -> callable.onMessage(request)).start();

        assertEquals(19.0, callable.call().getScore(), 0.0);
        final TextMessage reply = (TextMessage) session.createConsumer(replyQueue).receive(5000);
        assertEquals("request-2", reply.getJMSCorrelationID());
        session.close();
    }

    @Test
    public void failsWhenNoRequestArrives() throws Exception {
        try {
            invoker("nobody-sends-here", "1").executeInvoker();
            fail("solved without data");
        } catch (Exception expected) {
            // The message echoes the -jmstimeout of 1. fail throws an AssertionError, which is not
            // an Exception, so it escapes this catch.
            assertEquals("Did not receive data from JMS within 1 seconds", expected.getMessage());
        }
    }
}
