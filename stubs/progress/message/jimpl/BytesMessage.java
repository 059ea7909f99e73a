// Stands in for the JMS provider's own bytes message class of the same name, which
// ConnectorServer creates with new to fill in a reply or a notification (and ConnectorClient
// a request) before it is published. Here it is Apache ActiveMQ's bytes message, which any
// ActiveMQ session publishes.
package progress.message.jimpl;

public class BytesMessage extends org.apache.activemq.command.ActiveMQBytesMessage
{
}
