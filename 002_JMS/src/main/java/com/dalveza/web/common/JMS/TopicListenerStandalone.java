package com.dalveza.web.common.JMS;

import com.dalveza.web.common.WebFontJMSException;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.hornetq.api.core.TransportConfiguration;
import org.hornetq.integration.transports.netty.NettyConnectorFactory;
import org.hornetq.integration.transports.netty.TransportConstants;
import org.hornetq.jms.client.HornetQConnectionFactory;
import org.hornetq.jms.client.HornetQTopic;

// Implemented as a class that implements the MessageListener interface so
// that it can receive a webfont message asynchronously from a JMS Topic.
public class TopicListenerStandalone implements MessageListener
{
   /**
    * One per instance, built by the constructor for its own host, so listeners built at the same
    * time for different hosts never share it.
    */
   private TopicConnectionFactory topicConnectionFactory = null;

   /**
    * Connects to HornetQ directly over Netty, without JNDI. topicName is used as given, with no
    * Topics.TOPIC_JNDI_PREFIX added.
    */
   public TopicListenerStandalone(String topicName, String jmsHostName,
                                  TopicListenerIF topicListener)
      throws WebFontJMSException
   {
      // Check for valid parameters
      if (topicName == null || topicName.length() == 0)
         throw new IllegalArgumentException("topicName cannot be null or empty");
      if (jmsHostName == null || jmsHostName.length() == 0)
         throw new IllegalArgumentException("jmsHostName cannot be null or empty");
      if (topicListener == null)
         throw new IllegalArgumentException("topicListener cannot be null");

      // Prepare a HornetQ configuration to connect to basic HornetQ topics
      Map<String, Object> connectionParams = new HashMap<String, Object>();
      connectionParams.put("host", jmsHostName);
      // Fixed port; only the host comes from the caller.
      connectionParams.put("port", TransportConstants.DEFAULT_PORT);
      TransportConfiguration transportConfiguration =
           new TransportConfiguration(NettyConnectorFactory.class.getName(), connectionParams);

      topicConnectionFactory = new HornetQConnectionFactory(transportConfiguration);

      if (topicConnectionFactory == null)
      {
         throw new WebFontJMSException("HornetQ initialization failed");
      }

      // Tells the inner finally whether setup finished, so a failed constructor leaves no open
      // connection.
      boolean success = false;

      // Save the topicListener for later...
      this.topicListener = topicListener;

      try
      {
         // Get an instance of the Topic
         Topic topic = new HornetQTopic(topicName);

         // Create a TopicConnection and a TopicSession
         topicConnection = topicConnectionFactory.createTopicConnection();
         try
         {
            topicSession = 
               topicConnection.createTopicSession(
                  false, /* non-transacted session */
                  Session.AUTO_ACKNOWLEDGE);

            // Create a TopicSubscriber using the topicSession and set this
            // object as the MessageListener for the TopicSubscriber
            TopicSubscriber topicSubscriber =
               topicSession.createSubscriber(topic);

            // Registered before start(), so no message arrives before a handler exists.
            topicSubscriber.setMessageListener(this);

            // Finally start the TopicConnection running...
            topicConnection.start();

            // Done.
            success = true;
         }
         finally
         {
            // On success the connection stays open until close(). On failure it is closed and the
            // field is cleared, so no closed connection is kept.
            if (!success)
            {
               topicConnection.close();
               topicConnection = null;
            }
         }
      }
      catch (JMSException jmse)
      {
         throw new WebFontJMSException(jmse);
      }
   }


   /**
    * These initializers run before the constructor body even though they appear after it, so they
    * never overwrite what it assigns.
    */
   private TopicListenerIF topicListener = null;
   private TopicConnection topicConnection = null; // JMS Pub-Sub connection
   private TopicSession topicSession = null;

   // inherited from MessageListener
   public void onMessage(Message msg)
   {
      try
      {
         // A message that is not a MapMessage fails this cast. The catch below logs it, and it is
         // dropped.
         MapMessage mapMsg = (MapMessage)msg;
         Map<String, Object> msgContents = new HashMap<String, Object>();
         
         Enumeration<String> e = mapMsg.getMapNames();
         while (e.hasMoreElements())
         {
            String mapName = e.nextElement();
            Object mapValue = mapMsg.getObject(mapName);
            msgContents.put(mapName, mapValue);
         }
         
         // Now that the map msg has been converted to a hash of field names
         // and values, pass it on to the topicListener...
         topicListener.onMessage(msgContents);
      }
      catch (Throwable t)
      {
         // Any Throwable, including one from topicListener, is printed and never rethrown. Under
         // AUTO_ACKNOWLEDGE the message counts as acknowledged.
         t.printStackTrace();
      }
   }
   
   
   // Call when the TopicListener is finished with its TopicConnection.
   // Note: The TopicListener will not be able to listen to messages after
   //       close() has been called.
   public void close()
         throws WebFontJMSException
   {
      try
      {
         // Closing the connection also closes its session and subscriber.
         topicConnection.close();
      }
      catch (JMSException jmse)
      {
         throw new WebFontJMSException(jmse);
      }
   }
}
