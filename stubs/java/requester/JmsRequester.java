// Stand-in for the side that sends problems to ILogInvoker in JMS mode; it is not part of the program.
package requester;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * Usage: JmsRequester BROKER_URL QUEUE DAT_FILE TIMEOUT_SECONDS. Sends the .dat file's text to the
 * queue with a temporary reply queue and a correlation id, then prints the reply's correlation id
 * and text; exits 1 when no reply comes in time.
 */
public class JmsRequester {

    public static void main(String[] args) throws Exception {
        final Connection connection = new ActiveMQConnectionFactory(args[0]).createConnection();
        try {
            connection.start();
            final Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            final TemporaryQueue replyTo = session.createTemporaryQueue();
            final TextMessage request = session.createTextMessage(Files.readString(Paths.get(args[2]), Charset.defaultCharset()));
            request.setJMSReplyTo(replyTo);
            request.setJMSCorrelationID(UUID.randomUUID().toString());
            session.createProducer(session.createQueue(args[1])).send(request);
            System.out.println("Sent correlationId: " + request.getJMSCorrelationID());
            final Message reply = session.createConsumer(replyTo).receive(Long.parseLong(args[3]) * 1000);
            if (reply == null) {
                System.err.println("No reply within " + args[3] + " seconds");
                System.exit(1);
            }
            System.out.println("Reply correlationId: " + reply.getJMSCorrelationID());
            System.out.println(((TextMessage) reply).getText());
        } finally {
            connection.close();
        }
    }
}
