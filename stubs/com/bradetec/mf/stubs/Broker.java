// Stands in for the message broker the framework runs on: starts an Apache ActiveMQ broker
// named Node1, without persistence, on the address given (default tcp://localhost:2506),
// and runs until the process ends.
//
// Usage: com.bradetec.mf.stubs.Broker [<url>]
package com.bradetec.mf.stubs;

import org.apache.activemq.broker.BrokerService;

public class Broker
{
  public static void main(String[] args)
    throws Exception
  {
    BrokerService broker = new BrokerService();
    broker.setBrokerName("Node1");
    broker.setPersistent(false);
    broker.setUseJmx(false);
    String url = args.length > 0 ? args[0] : "tcp://localhost:2506";
    broker.addConnector(url);
    broker.start();
    System.out.println("Broker Node1 started on " + url);
    broker.waitUntilStopped();
  }
}
