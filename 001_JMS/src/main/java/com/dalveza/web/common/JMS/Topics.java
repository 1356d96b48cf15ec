package com.dalveza.web.common.JMS;

//--------------------------------------------------------------------------------------------------------------------
///
//	Topics class
//	Provides static definitions used by JMS topics
///
//--------------------------------------------------------------------------------------------------------------------
public class Topics
{
	// Drawer topic definitions
	public static String DRAWER_TOPIC = "drawerTopic";													// Topic name for drawer topic
	
	/**
	 * Drawer and font messages use the same action key and the same action values. Only the topic
	 * a message arrives on tells which kind of object changed.
	 */
	public static String DRAWER_TOPIC_ACTION_KEY = "action";											// Key for operation that was performed on the drawer
	public static String DRAWER_TOPIC_ACTION_VALUE_ADD = "add";											// Used by publisher to indicate a drawer being added
	public static String DRAWER_TOPIC_ACTION_VALUE_DELETE = "delete";									// Used by publisher to indicate a drawer being deleted
	public static String DRAWER_TOPIC_ACTION_VALUE_MODIFY = "modify";									// Used by publisher to indicate a drawer being modified
	
	/**
	 * Unlike the action key, the guid key differs per topic: "drawer-guid" here and "font-guid"
	 * for fonts.
	 */
	public static String DRAWER_TOPIC_DRAWERGUID_KEY = "drawer-guid";									// Key for drawer guid

	// Font topic definitions
	public static String FONT_TOPIC = "fontTopic";														// Topic name for font topic
	
	public static String FONT_TOPIC_ACTION_KEY = "action";												// Key for operation that was performed on the font
	public static String FONT_TOPIC_ACTION_VALUE_ADD = "add";											// Used by publisher to indicate a font being added
	public static String FONT_TOPIC_ACTION_VALUE_DELETE = "delete";										// Used by publisher to indicate a font being deleted
	public static String FONT_TOPIC_ACTION_VALUE_MODIFY = "modify";										// Used by publisher to indicate a font being modified
	
	public static String FONT_TOPIC_FONTGUID_KEY = "font-guid";											// Key for font guid

	// EJB and JMS connection factory definitions
	public static String EJB_CONNECTION_FACTORY_NAME = "java:/JmsXA";									// Connection factory name to use when communication between EJBs
	/**
	 * Passed as connectionFactoryName to TopicListener and TopicPublisher, which look it up in
	 * JNDI unchanged.
	 */
	public static String SERVLET_CONNECTION_FACTORY_NAME = "/ConnectionFactory";						// Connection factory name to use when communication between servlets and EJBs

	/**
	 * Prefixed to the topic name for JNDI lookups, so DRAWER_TOPIC becomes "/topic/drawerTopic".
	 * TopicListenerStandalone does not use it and passes the bare name.
	 */
	static String TOPIC_JNDI_PREFIX = "/topic/";
}
