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

//--------------------------------------------------------------------------------------------------------------------
///
//	TopicListenerStandalone class
///	Provides methods to listen for messages posted to topic using external HornetQ service
//
//--------------------------------------------------------------------------------------------------------------------
public class TopicListenerStandalone implements MessageListener
{
	// Connection factory for this instance's host
	private TopicConnectionFactory topicConnectionFactory = null;
	
	// Member variables
	private TopicListenerIF topicListener = null;
	/**
	 * The connection comes from this instance's own factory, built by the constructor for its
	 * host, so listeners built at the same time for different hosts never share one.
	 */
	private TopicConnection topicConnection = null;
	private TopicSession topicSession = null;
	
	// Constructor
	public TopicListenerStandalone(String topicName, String jmsHostName, TopicListenerIF topicListener) throws WebFontJMSException
	{
		// Check if topic name is null or empty
		if(null == topicName || topicName.length() == 0)
			throw new IllegalArgumentException("topicName cannot be null or empty");
		
		// Check if JMS host name is null or empty
		if(null == jmsHostName || jmsHostName.length() == 0)
			throw new IllegalArgumentException("jmsHostName cannot be null or empty");
		
		// Check for null topicListener callback object
		if(null == topicListener)
			throw new IllegalArgumentException("topicListener cannot be null");
				
		// Package connection information into a HashMap
		Map<String, Object> connectionParams = new HashMap<String, Object>();
		connectionParams.put("host", jmsHostName);
		// The port is fixed here and only the host comes from the caller.
		connectionParams.put("port", TransportConstants.DEFAULT_PORT);

		// Configure the transport
		TransportConfiguration transportConfiguration = new TransportConfiguration(NettyConnectorFactory.class.getName(), connectionParams);

		// Create the connection factory
		// Note: if there are multiple HornetQ servers in the cluster, you can pass more transport configurations, and hence create
		// a HA connection factory that can failover or load balance across different servers
		topicConnectionFactory = new HornetQConnectionFactory(transportConfiguration);
						
		// Verify that HQ was initialized successfully
		if(null == topicConnectionFactory)
			throw new WebFontJMSException("HornetQ initialization failed");
		
		// Save the topicListener callback object
		this.topicListener = topicListener;
		
		// The flag lets the finally block tear down the connection only when session, subscriber
		// or start() failed.
		boolean success = false;
		try
		{
			// Create destination object
			Topic topic = new HornetQTopic(topicName);
			
			// Create JMS connection
			topicConnection = topicConnectionFactory.createTopicConnection();
			try
			{
				// Create new session for consumer
				topicSession = topicConnection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);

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
				{
					topicConnection.close();
					// Cleared so the field never refers to a connection that was closed during a
					// failed setup.
					topicConnection = null;
				}
			}
		}
		catch(JMSException jmse)
		{
			// No JNDI is used here, so JMSException is the only checked failure to wrap.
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
