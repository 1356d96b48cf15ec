package com.dalveza.web.common.stubs;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.hornetq.api.core.TransportConfiguration;
import org.hornetq.core.config.impl.ConfigurationImpl;
import org.hornetq.core.server.HornetQServer;
import org.hornetq.core.server.HornetQServers;
import org.hornetq.integration.transports.netty.NettyAcceptorFactory;
import org.hornetq.integration.transports.netty.NettyConnectorFactory;
import org.hornetq.integration.transports.netty.TransportConstants;
import org.hornetq.jms.server.impl.JMSServerManagerImpl;
import org.jnp.server.Main;
import org.jnp.server.NamingBeanImpl;

//--------------------------------------------------------------------------------------------------------------------
///
//	JMSServerStandIn class
//	Stand-in launcher for the HornetQ server and its JNDI, for running and testing this project: starts, on
//	localhost only, a JNP naming server on port 1099 and a HornetQ server with a Netty acceptor on port 5445,
//	with the connection factory bound at /ConnectionFactory and the topics at /topic/drawerTopic and
//	/topic/fontTopic
//
//--------------------------------------------------------------------------------------------------------------------
public class JMSServerStandIn
{
	private static final String HOST = "localhost";

	private static boolean started = false;

	// Starts the naming server and the JMS server once per JVM
	public static synchronized void start() throws Exception
	{
		if(started)
			return;

		// The server's own InitialContext reaches the in-VM naming server, so no provider URL is set
		System.setProperty("java.naming.factory.initial", "org.jnp.interfaces.NamingContextFactory");
		System.setProperty("java.naming.factory.url.pkgs", "org.jboss.naming:org.jnp.interfaces");
		System.setProperty("java.rmi.server.hostname", HOST);

		// JNP naming server
		NamingBeanImpl namingBean = new NamingBeanImpl();
		namingBean.start();
		Main jnpServer = new Main();
		jnpServer.setNamingInfo(namingBean);
		jnpServer.setPort(1099);
		jnpServer.setBindAddress(HOST);
		jnpServer.setRmiBindAddress(HOST);
		jnpServer.start();

		// HornetQ server with a Netty acceptor
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("host", HOST);
		params.put("port", TransportConstants.DEFAULT_PORT);
		ConfigurationImpl configuration = new ConfigurationImpl();
		configuration.setPersistenceEnabled(false);
		configuration.setSecurityEnabled(false);
		configuration.getAcceptorConfigurations().add(new TransportConfiguration(NettyAcceptorFactory.class.getName(), params));
		HornetQServer server = HornetQServers.newHornetQServer(configuration);

		// JMS server: the connection factory and the two topics, bound in JNDI
		JMSServerManagerImpl jmsServer = new JMSServerManagerImpl(server);
		jmsServer.start();
		jmsServer.createConnectionFactory("ConnectionFactory", new TransportConfiguration(NettyConnectorFactory.class.getName(), params), Arrays.asList("/ConnectionFactory"));
		jmsServer.createTopic("drawerTopic", "/topic/drawerTopic");
		jmsServer.createTopic("fontTopic", "/topic/fontTopic");

		started = true;
	}

	// Starts the servers and keeps them up until the process is stopped
	public static void main(String[] args) throws Exception
	{
		start();
		System.out.println("JMS server stand-in up: JNDI on " + HOST + ":1099, Netty on " + HOST + ":5445");
		Thread.currentThread().join();
	}
}
