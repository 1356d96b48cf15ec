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
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

// Implemented as a class that implements the MessageListener interface so
// that it can receive a webfont message asynchronously from a JMS Topic.
public class TopicListener implements MessageListener
{
   /**
    * Receives every message after it is turned into a map; set before the subscriber is
    * registered, so it is never null while messages can arrive.
    */
   private TopicListenerIF topicListener = null;
   private TopicConnection topicConnection = null; // JMS Pub-Sub connection
   
   // Create an instance of TopicListener (passing it name of the topic
   // to listen to, the name of a connection factory and a
   // TopicListenerIF instance to notify when a message is received).
   public TopicListener(String topicName, String connectionFactoryName,
                        TopicListenerIF topicListener)
      throws WebFontJMSException
   {
      // Check for valid parameters
      if (topicName == null || topicName.length() == 0)
         throw new IllegalArgumentException("topicName cannot be null or empty");
      if (connectionFactoryName == null || connectionFactoryName.length() == 0)
         throw new IllegalArgumentException("connectionFactoryName cannot be null or empty");
      if (topicListener == null)
         throw new IllegalArgumentException("topicListener cannot be null");
      
      // Tells the inner finally whether setup finished. On any failure the connection is closed,
      // so a failed constructor leaves no open connection, and the exception still propagates.
      boolean success = false;
      
      // Save the topicListener for later...
      this.topicListener = topicListener;
      
      try
      {
         // Set up connection to JNDI and get an instance of the Topic and
         // TopicConnectionFactory
         Context initialContext = new InitialContext();
         try
         {
            // Get an instance of the Topic and TopicConnectionFactory
            String topicJNDIName = Topics.TOPIC_JNDI_PREFIX + topicName;
            Topic topic = (Topic)initialContext.lookup(topicJNDIName);
            TopicConnectionFactory topicConnectionFactory =
               (TopicConnectionFactory)initialContext.lookup(connectionFactoryName);
            // Create a TopicConnection and a TopicSession
            topicConnection = topicConnectionFactory.createTopicConnection();
            try
            {
               TopicSession topicSession = 
                  topicConnection.createTopicSession(
                     false, /* non-transacted session */
                     Session.AUTO_ACKNOWLEDGE);
               
               // Create a TopicSubscriber using the topicSession and set this
               // object as the MessageListener for the TopicSubscriber
               TopicSubscriber topicSubscriber =
                  topicSession.createSubscriber(topic);
               // Registered before start(), because delivery begins only once the connection is
               // started, so no message can arrive before a handler exists.
               topicSubscriber.setMessageListener(this);
               
               // Finally start the TopicConnection running...
               topicConnection.start();
               
               // Done.
               success = true;
            }
            finally
            {
               // On success the connection stays open until close() is called.
               if (! success)
                  topicConnection.close();
            }
         }
         finally
         {
            // Closed on both paths, after the connection has been either started or closed.
            initialContext.close();
         }
      }
      catch (NamingException ne)
      {
         // Lookup failures are wrapped so callers handle a single exception type. Argument errors
         // above stay IllegalArgumentException.
         throw new WebFontJMSException(ne);
      }
      catch (JMSException jmse)
      {
         throw new WebFontJMSException(jmse);
      }
   }
   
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
            // Map names are unique within a MapMessage, so no entry is overwritten.
            msgContents.put(mapName, mapValue);
         }
         
         // Now that the map msg has been converted to a hash of field names
         // and values, pass it on to the topicListener...
         topicListener.onMessage(msgContents);
      }
      catch (Throwable t)
      {
         // Any Throwable, including one from topicListener, is printed and never rethrown. Under
         // AUTO_ACKNOWLEDGE the message then counts as acknowledged and is not redelivered.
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
         // Closing the connection also closes its session and subscriber, which stops delivery.
         topicConnection.close();
      }
      catch (JMSException jmse)
      {
         throw new WebFontJMSException(jmse);
      }
   }
}
