/*
 * Checks that maps published to JMS topics come back intact through TopicListener and
 * TopicListenerStandalone, using the server JMSServerStandIn starts once in this JVM. Every
 * listener shares one callback that appends each delivered map to a blocking queue. Each test
 * publishes, then polls that queue with a timeout, and compares what arrives with a map built by
 * message(). Listeners are opened before publishing and closed at the end, and failure cases check
 * which exception type is thrown.
 */
package com.dalveza.web.common.JMS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.dalveza.web.common.WebFontJMSException;
import com.dalveza.web.common.stubs.JMSServerStandIn;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

//--------------------------------------------------------------------------------------------------------------------
///
//	TopicTest class
//	Publishes and listens through the JMS server stand-in started in this JVM
//
//--------------------------------------------------------------------------------------------------------------------
public class TopicTest
{
	/**
	 * Every publisher and JNDI-based listener in these tests looks up the same factory name from
	 * Topics.
	 */
	private static final String CONNECTION_FACTORY = Topics.SERVLET_CONNECTION_FACTORY_NAME;

	// Messages that reached the listeners' callback
	private final BlockingQueue<Map<String, Object>> received = new LinkedBlockingQueue<Map<String, Object>>();
	/**
	 * JUnit 4 makes a new instance for each test method, so each test starts with an empty queue.
	 */
	private final TopicListenerIF callback = received::add;

	@BeforeClass
	public static void startServer() throws Exception
	{
		// Runs once before the tests; start() returns at once if the server is already up in this
		// JVM.
		JMSServerStandIn.start();
	}

	/**
	 * HashMap equality compares entries, so a fresh message("add", "guid-1") equals any received
	 * map holding the same two pairs.
	 */
	private static Map<String, Object> message(String action, Object guid)
	{
		Map<String, Object> msgContents = new HashMap<String, Object>();
		msgContents.put(Topics.DRAWER_TOPIC_ACTION_KEY, action);
		msgContents.put(Topics.DRAWER_TOPIC_DRAWERGUID_KEY, guid);
		return msgContents;
	}

	private Map<String, Object> next(long millis) throws InterruptedException
	{
		// Returns null when nothing arrives in time, which lets a test show that no message was
		// delivered.
		return received.poll(millis, TimeUnit.MILLISECONDS);
	}

	@Test
	public void staticSendMessagePublishesOneMessage() throws Exception
	{
		// The listener subscribes before the send, because a topic delivers a message only to
		// subscribers present when it is sent.
		TopicListener listener = new TopicListener(Topics.DRAWER_TOPIC, CONNECTION_FACTORY, callback);
		TopicPublisher.sendMessage(Topics.DRAWER_TOPIC, CONNECTION_FACTORY, message("add", "guid-1"));
		assertEquals(message("add", "guid-1"), next(5000));
		listener.close();
	}

	@Test
	public void publisherInstanceSendsManyMessagesOnOneConnection() throws Exception
	{
		TopicListener listener = new TopicListener(Topics.FONT_TOPIC, CONNECTION_FACTORY, callback);
		TopicPublisher publisher = new TopicPublisher(Topics.FONT_TOPIC, CONNECTION_FACTORY);
		publisher.sendMessage(message("add", "guid-1"));
		publisher.sendMessage(message("delete", "guid-1"));
		publisher.close();
		// The two messages are expected back in the order they were sent on the one publisher.
		assertEquals(message("add", "guid-1"), next(5000));
		assertEquals(message("delete", "guid-1"), next(5000));
		listener.close();
	}

	@Test
	public void listenerKeepsValueTypesAndStopsAtClose() throws Exception
	{
		TopicListener listener = new TopicListener(Topics.DRAWER_TOPIC, CONNECTION_FACTORY, callback);
		// An Integer value is used: if it came back as the String "42", equals would fail.
		TopicPublisher.sendMessage(Topics.DRAWER_TOPIC, CONNECTION_FACTORY, message("modify", 42));
		assertEquals(message("modify", 42), next(5000));
		listener.close();
		TopicPublisher.sendMessage(Topics.DRAWER_TOPIC, CONNECTION_FACTORY, message("modify", 43));
		// Waiting one second and getting null shows the callback saw nothing after close.
		assertNull(next(1000));
	}

	@Test
	public void standaloneListenerReceivesOverNetty() throws Exception
	{
		// The listener is given a host name instead of a connection factory name, while the
		// publisher still goes through JNDI.
		TopicListenerStandalone listener = new TopicListenerStandalone(Topics.DRAWER_TOPIC, "localhost", callback);
		TopicPublisher.sendMessage(Topics.DRAWER_TOPIC, CONNECTION_FACTORY, message("add", "guid-2"));
		assertEquals(message("add", "guid-2"), next(5000));
		listener.close();
	}

	@Test
	public void emptyNamesAndMapsAreRefusedBeforeAnyConnection() throws Exception
	{
		// An unbound topic would fail with WebFontJMSException if a lookup were made
		Map<String, Object> empty = new HashMap<String, Object>();
		// Each entry has exactly one empty argument: the topic, the map, the factory name or the
		// host.
		JMSCall[] calls = {
			() -> TopicPublisher.sendMessage("", CONNECTION_FACTORY, message("add", "g")),
			() -> TopicPublisher.sendMessage("noSuchTopic", CONNECTION_FACTORY, empty),
			() -> new TopicPublisher("noSuchTopic", ""),
			() -> new TopicListener("", CONNECTION_FACTORY, callback),
			() -> new TopicListenerStandalone("noSuchTopic", "", callback),
		};
		for(JMSCall call : calls)
		{
			try
			{
				call.run();
				// fail throws AssertionError, which the catch below does not take, so a call that
				// returns normally fails the test.
				fail("IllegalArgumentException expected");
			}
			catch(IllegalArgumentException iae)
			{
			}
		}
	}

	@Test
	public void unboundTopicAndUnstorableValueFailWithNothingDelivered() throws Exception
	{
		TopicListener listener = new TopicListener(Topics.DRAWER_TOPIC, CONNECTION_FACTORY, callback);
		// Three calls name a topic that is not bound; the last publishes a plain Object value that
		// the message cannot hold.
		JMSCall[] calls = {
			() -> TopicPublisher.sendMessage("noSuchTopic", CONNECTION_FACTORY, message("add", "g")),
			() -> new TopicPublisher("noSuchTopic", CONNECTION_FACTORY),
			() -> new TopicListener("noSuchTopic", CONNECTION_FACTORY, callback),
			() -> TopicPublisher.sendMessage(Topics.DRAWER_TOPIC, CONNECTION_FACTORY, message("add", new Object())),
		};
		for(JMSCall call : calls)
			assertFailsWithWebFontJMSException(call);

		// The first message to arrive is the one published after the failures
		TopicPublisher.sendMessage(Topics.DRAWER_TOPIC, CONNECTION_FACTORY, message("add", "after"));
		// If a failed call had still delivered something, it would be polled first and this
		// equality would fail.
		assertEquals(message("add", "after"), next(5000));
		listener.close();
	}

	@Test
	public void sendMessageAfterCloseFails() throws Exception
	{
		TopicPublisher publisher = new TopicPublisher(Topics.DRAWER_TOPIC, CONNECTION_FACTORY);
		publisher.close();
		// The publisher's connection is already closed, so sending must fail.
		assertFailsWithWebFontJMSException(() -> publisher.sendMessage(message("add", "g")));
	}

	// A library call that may fail with WebFontJMSException
	private interface JMSCall
	{
		/**
		 * Declaring the checked exception lets the lambdas above call methods that throw it.
		 */
		void run() throws WebFontJMSException;
	}

	private static void assertFailsWithWebFontJMSException(JMSCall call)
	{
		try
		{
			// Only WebFontJMSException is caught; a normal return reaches fail, and any other
			// exception propagates and fails the test.
			call.run();
			fail("WebFontJMSException expected");
		}
		catch(WebFontJMSException e)
		{
		}
	}
}
