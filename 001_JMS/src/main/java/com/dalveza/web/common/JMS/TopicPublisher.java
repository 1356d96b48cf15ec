package com.dalveza.web.common.JMS;

import com.dalveza.web.common.WebFontJMSException;

import java.util.Map;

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

//--------------------------------------------------------------------------------------------------------------------
///
///	TopicPublisher class
//	Provides methods to send message to a Topic
///
//--------------------------------------------------------------------------------------------------------------------
public class TopicPublisher
{
	// Static sendMessage method
	public static void sendMessage(String topicName, String connectionFactoryName, Map<String, Object> msgContents) throws WebFontJMSException

	{
		// Check if topic name is null or empty
		if(null == topicName || topicName.length() == 0)
			throw new IllegalArgumentException("topicName cannot be null or empty");
		
		// Check if connection factory name is null or empty
		if(null == connectionFactoryName || connectionFactoryName.length() == 0)
			throw new IllegalArgumentException("connectionFactoryName cannot be null or empty");

		// Check for null msgContent
		if(null == msgContents || msgContents.size() == 0)
			throw new IllegalArgumentException("msgContent cannot be null or empty");

		// Each call does a full lookup, connect, publish and close. For repeated sends, the
		// instance form keeps one connection open.
		try
		{
			// Get JNDI initial context
			Context initialContext = new InitialContext();
			try
			{
				// Lookup destination object
				String topicJNDIName = Topics.TOPIC_JNDI_PREFIX + topicName;
				Topic topic = (Topic) initialContext.lookup(topicJNDIName);
				
				// Lookup connection factory
				TopicConnectionFactory topicConnectionFactory = (TopicConnectionFactory) initialContext.lookup(connectionFactoryName);

				// Create JMS connection
				TopicConnection topicConnection = topicConnectionFactory.createTopicConnection();
				// The connection is closed after every send, whether it succeeded or not, and this
				// also closes the session and publisher.
				try
				{
					// Create new session for producer
					TopicSession topicSession = topicConnection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);

					// Create new producer for this connection
					javax.jms.TopicPublisher topicPublisher = topicSession.createPublisher(topic);

					// Send the message to the topic
					sendMessage(topicSession, topicPublisher, msgContents);
				}
				finally
				{
					// Close the connection
					topicConnection.close();
				}
			}
			finally
			{
				// Close the context
				initialContext.close();
			}
		}
		catch(NamingException ne)
		{
			throw new WebFontJMSException(ne);
		}
		catch(JMSException jmse)
		{
			throw new WebFontJMSException(jmse);
		}
	}
	
	// Private static method used by other methods to actually send a message
	private static void sendMessage(TopicSession topicSession, javax.jms.TopicPublisher topicPublisher, Map<String, Object> msgContents) throws WebFontJMSException
	{
		try
		{
			// Create a MapMessage object
			MapMessage mapMsg = topicSession.createMapMessage();
			
			// Store all the key-value pairs from hash map into MapMessage object
			for(String key : msgContents.keySet())
			{
				// MapMessage accepts only primitive wrappers, String and byte[]. Any other value
				// raises a JMSException here, and because publish comes after the loop, nothing is
				// sent.
				Object value = msgContents.get(key);
				mapMsg.setObject(key, value);
			}
			
			// Send the message to the topic
			topicPublisher.publish(mapMsg);
		}
		catch(JMSException jmse)
		{
			throw new WebFontJMSException(jmse);
		}
	}
	
	// Member variables
	private TopicConnection topicConnection = null;
	/**
	 * The session and publisher are reused by every instance sendMessage call. A JMS session is
	 * single-threaded, so calls on one instance must not run concurrently.
	 */
	private TopicSession topicSession = null;
	private javax.jms.TopicPublisher topicPublisher = null;
	
	/**
	 * start() is never called, because publishing does not need a started connection. Only message
	 * delivery to consumers does.
	 */
	public TopicPublisher(String topicName, String connectionFactoryName) throws WebFontJMSException
	{
		// Check if topic name is null or empty
		if(null == topicName || topicName.length() == 0)
			throw new IllegalArgumentException("topicName cannot be null or empty");
		
		// Check if connection factory name is null or empty
		if(null == connectionFactoryName || connectionFactoryName.length() == 0)
			throw new IllegalArgumentException("connectionFactoryName cannot be null or empty");
				
		try
		{
			// Get JNDI initial context
			Context initialContext = new InitialContext();
			try
			{
				// Lookup destination object
				String topicJNDIName = Topics.TOPIC_JNDI_PREFIX + topicName;
				Topic topic = (Topic) initialContext.lookup(topicJNDIName);

				// Lookup connection factory
				TopicConnectionFactory topicConnectionFactory = (TopicConnectionFactory) initialContext.lookup(connectionFactoryName);

				// Create JMS connection
				topicConnection = topicConnectionFactory.createTopicConnection();
				
				// The flag lets the finally block close the connection only when creating the
				// session or publisher failed. On success, the connection stays open until
				// close().
				boolean success = false;
				try
				{
					// Create new session for producer
					topicSession = topicConnection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);

					// Create new producer for this connection
					topicPublisher = topicSession.createPublisher(topic);

					// Indicate success
					success = true;
				}
				finally
				{
					// If not successful, close the connection
					if(!success)
						topicConnection.close();
				}
			}
			finally
			{
				// Close the context
				initialContext.close();
			}
		}
		catch(NamingException ne)
		{
			throw new WebFontJMSException(ne);
		}
		catch(JMSException jmse)
		{
			throw new WebFontJMSException(jmse);
		}
	}
	
	// sendMessage method
	public void sendMessage(Map<String, Object> msgContents) throws WebFontJMSException
	{
		// Check for null msgContent
		if(null == msgContents || msgContents.size() == 0)
			throw new IllegalArgumentException("msgContent cannot be empty");

		// Send the message
		sendMessage(topicSession, topicPublisher, msgContents);
	}
	
	// Close method
	public void close() throws WebFontJMSException
	{
		try
		{
			// Closing the connection also closes the session and publisher held in the fields.
			topicConnection.close();
		}
		catch(JMSException jmse)
		{
			throw new WebFontJMSException(jmse);
		}
	}
}
