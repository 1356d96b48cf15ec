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

//--------------------------------------------------------------------------------------------------------------------
///
//	TopicListener class
//	Provides methods to listen for messages posted to a Topic
//
//--------------------------------------------------------------------------------------------------------------------
public class TopicListener implements MessageListener
{
	// Member variables
	private TopicListenerIF topicListener = null;
	private TopicConnection topicConnection = null;
	
	// Constructor
	public TopicListener(String topicName, String connectionFactoryName, TopicListenerIF topicListener) throws WebFontJMSException
	{
		// Check if topic name is null or empty
		if(null == topicName || topicName.length() == 0)
			throw new IllegalArgumentException("topicName cannot be null or empty");
		
		// Check if connection factory name is null or empty
		if(null == connectionFactoryName || connectionFactoryName.length() == 0)
			throw new IllegalArgumentException("connectionFactoryName cannot be null or empty");
		
		// Check for null topicListener callback object
		if(null == topicListener)
			throw new IllegalArgumentException("topicListener cannot be null");

		// Save the topicListener callback object
		this.topicListener = topicListener;
		
		// The flag lets the inner finally close the connection only when setup failed. On success
		// the connection stays open and belongs to this object until close() is called.
		boolean success = false;
		try
		{
			// Get JNDI initial context
			Context initialContext = new InitialContext();
			// The context is closed whether the lookups succeed or throw. A NamingException from
			// closing it is wrapped like any other.
			try
			{
				// Lookup destination object
				String topicJNDIName = Topics.TOPIC_JNDI_PREFIX + topicName;
				// The topic name gets the JNDI prefix, so "drawerTopic" is looked up as
				// "/topic/drawerTopic". If the bound object is not a Topic, the cast throws
				// ClassCastException, which is not wrapped.
				Topic topic = (Topic) initialContext.lookup(topicJNDIName);
				
				// Lookup connection factory
				TopicConnectionFactory topicConnectionFactory = (TopicConnectionFactory) initialContext.lookup(connectionFactoryName);
				
				// Create JMS connection
				topicConnection = topicConnectionFactory.createTopicConnection();
				try
				{
					// Create new session for consumer
					TopicSession topicSession = topicConnection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);

					// Create new consumer for this connection
					TopicSubscriber topicSubscriber = topicSession.createSubscriber(topic);

					// Set message listener
					topicSubscriber.setMessageListener(this);
					
					// Start connection
					topicConnection.start();
					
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

	// onMessage() method
	@SuppressWarnings("unchecked")
	public void onMessage(Message msg)
	{
		// Catching Throwable means every message returns normally to the provider. Under
		// AUTO_ACKNOWLEDGE, a message that fails here, including one that is not a MapMessage, is
		// still acknowledged and only logged.
		try
		{
			// Create a MapMessage object
			MapMessage mapMsg = (MapMessage) msg;

			// Extract all of the key-value pairs from the MapMessage object
			// and store them in a HashMap
			Map<String, Object> msgContents = new HashMap<String, Object>();

			// Values are copied with their stored object types. A message with no entries still
			// reaches the callback as an empty map.
			Enumeration<String> e = mapMsg.getMapNames();
			while(e.hasMoreElements())
			{
 				String mapName = e.nextElement();
				msgContents.put(mapName, mapMsg.getObject(mapName));
			}

			// Pass the hash map to the callback object
			topicListener.onMessage(msgContents);
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
	}
	
	// Close method
	public void close() throws WebFontJMSException
	{
		try
		{
			// Closing the connection also closes its session and subscriber, so no more onMessage
			// calls follow.
			topicConnection.close();
		}
		catch(JMSException jmse)
		{
			throw new WebFontJMSException(jmse);
		}
	}
}
