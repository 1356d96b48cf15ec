package com.dalveza.web.common.JMS;

import com.dalveza.web.common.WebFontJMSException;

import java.util.Map;
import java.util.Set;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Offers two ways to publish. The static sendMessage opens and closes a connection on every call.
 * An instance keeps one connection open across many sends until close().
 */
public class TopicPublisher
{
   // This is a helper routine (can be called directly) that will send a
   // JMS message from this app to some other applicaiton. The message is
   // sent out over a JMS Topic. Anyone that wants to receive this message
   // should have an instance of TopicListener on the receiving end in
   // order to get the message.
   public static void sendMessage(
      String topicName, String connectionFactoryName,
      Map<String, Object> msgContents)
      throws WebFontJMSException
   {
      // Check for valid parameters
      if (topicName == null || topicName.length() == 0)
         throw new IllegalArgumentException("topicName cannot be null or empty");
      if (connectionFactoryName == null || connectionFactoryName.length() == 0)
         throw new IllegalArgumentException("connectionFactoryName cannot be null or empty");
      // An empty map is rejected before any JNDI or JMS work is done.
      if (msgContents == null || msgContents.size() == 0)
         throw new IllegalArgumentException("msgContent cannot be null or empty");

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
            TopicConnection topicConnection =
               topicConnectionFactory.createTopicConnection();
            // No success flag is needed here, because the connection is always closed after this
            // single send, whether it succeeds or fails.
            try
            {
               TopicSession topicSession = 
                  topicConnection.createTopicSession(
                     false, /* non-transacted session */
                     Session.AUTO_ACKNOWLEDGE);
               
               // Create a TopicPublisher for the topic and call the appropriate
               // sendMessage() method
               javax.jms.TopicPublisher topicPublisher = topicSession.createPublisher(topic);
               // Resolves to the private overload by its parameter types.
               sendMessage(topicSession, topicPublisher, msgContents);
            }
            finally
            {
               // Closing the connection also closes the session and publisher created from it.
               topicConnection.close();
            }
         }
         finally
         {
            initialContext.close();
         }
      }
      catch (NamingException ne)
      {
         throw new WebFontJMSException(ne);
      }
      catch (JMSException jmse)
      {
         throw new WebFontJMSException(jmse);
      }
   }

   // This is a helper routine (cannot be called directly) that will send a
   // JMS message from this app to some other applicaiton. The message is
   // sent out over a JMS Topic. Anyone that wants to receive this message
   // should have an instance of TopicListener on the receiving end in
   // order to get the message.
   private static void sendMessage(
      TopicSession topicSession, javax.jms.TopicPublisher topicPublisher,
      Map<String, Object> msgContents)
      throws WebFontJMSException
   {
      try
      {
         // The message must come from the same session that owns the publisher.
         MapMessage mapMsg = topicSession.createMapMessage();
         
         Set<String> keys = msgContents.keySet();
         for (String key : keys)
         {
            Object value = msgContents.get(key);
            // JMS accepts only primitive wrappers, String and byte[] here. Any other type throws a
            // JMSException, which is wrapped below.
            mapMsg.setObject(key, value);
         }
         
         // Now that the map msg has been populated with fields,
         // send it to the topic for delivery...
         topicPublisher.publish(mapMsg);
      }
      catch (JMSException jmse)
      {
         throw new WebFontJMSException(jmse);
      }
   }

   /**
    * Used only by the instance methods; the static path keeps its connection objects in locals.
    */
   private TopicConnection topicConnection = null; // JMS Topic connection
   private TopicSession topicSession = null; // JMS Topic session
   private javax.jms.TopicPublisher topicPublisher = null; // A JMS Topic publisher
   
   // Open up a topic connection (must be call before sendMessage() can be
   // used). All you have to do is specify the topicName and
   // connectionFactoryName and let this constructor do the rest.
   // Note: Call close() to terminate this TopicPublisher's connection.
   public TopicPublisher(String topicName, String connectionFactoryName)
      throws WebFontJMSException
   {
      // Check for valid parameters
      if (topicName == null || topicName.length() == 0)
         throw new IllegalArgumentException("topicName cannot be null or empty");
      if (connectionFactoryName == null || connectionFactoryName.length() == 0)
         throw new IllegalArgumentException("connectionFactoryName cannot be null or empty");
      
         // start() is never called. Publishing does not need it, because start() only governs
         // delivery to consumers.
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
               // Tells the inner finally whether setup finished, so a failed constructor leaves no
               // open connection.
               boolean success = false;
               try
               {
                  topicSession = topicConnection.createTopicSession(
                     false, /* non-transacted session */
                     Session.AUTO_ACKNOWLEDGE);
               
                  // Create a TopicPublisher for the topic
                  topicPublisher = topicSession.createPublisher(topic);
                  success = true;
               }
               finally
               {
                  // On success the connection, session and publisher stay open until close().
                  if (! success)
                     topicConnection.close();
               }
            }
            finally
            {
               // Closed on both paths, after the connection has been either kept or closed.
               initialContext.close();
            }
         }
         catch (NamingException ne)
         {
            throw new WebFontJMSException(ne);
         }
         catch (JMSException jmse)
         {
            throw new WebFontJMSException(jmse);
         }
   }
   
   // Send a notification with the specified contents.
   public void sendMessage(Map<String, Object> msgContents)
      throws WebFontJMSException
   {
      // Same rule as the static path: an empty map is never published.
      if (msgContents == null || msgContents.size() == 0)
         throw new IllegalArgumentException("msgContent cannot be empty");
      // Every call reuses one session. JMS sessions are single-threaded, so concurrent callers
      // must serialize their calls.
      sendMessage(topicSession, topicPublisher, msgContents);
   }
   
   // Call when the TopicPublisher is finished with its TopicConnection.
   // Note: The TopicPublisher will not be able to publish messages after
   //       close() has been called.
   public void close()
         throws WebFontJMSException
   {
      try
      {
         // Closing the connection also closes the session and publisher, so sendMessage cannot
         // publish after this.
         topicConnection.close();
      }
      catch (JMSException jmse)
      {
         throw new WebFontJMSException(jmse);
      }
   }
}
