package com.dalveza.web.common.client;

import com.dalveza.web.common.JMS.TopicListenerIF;
import com.dalveza.web.common.JMS.TopicListenerStandalone;
import com.dalveza.web.common.JMS.TopicPublisher;
import com.dalveza.web.common.JMS.Topics;
import com.dalveza.web.common.WebFontJMSException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.MissingArgumentException;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Command-line tool that either publishes one message built from a properties file to a JMS topic,
 * or prints each message received on a topic until input arrives on standard input.
 */
public class jmster {
	
	private static Options options = null;
	private static final String CMD_LINE = "java -jar jmster.jar";
	
	private static final String HOST_OPTION = "host";
	private static final String FILE_OPTION = "file";
	private static final String MODE_OPTION = "mode";
	private static final String TOPIC_OPTION = "topic";
	
	private static final String MODE_PUBLISH = "publish";
	private static final String MODE_SUBSCRIBE = "subscribe";
	private static String file = null;
	private static String host = null;
	private static String mode = null;
	private static String topic = null;
	private static Map<String, Object> messageMap = null;
	
	/**
	 * Application flow is separated into two distinct flows 
	 * based on the mode argument's value: "subscribe" will flow
	 * through the runAsSubscriber() method, and "publish" will
	 * flow through the runAsPublisher() method.
	 */
	public static void main(String[] args) {
		loadArgs(args);
		
		// loadArgs exits on any mode other than publish or subscribe, so the else branch only runs
		// for subscribe.
		if (mode.equals(MODE_PUBLISH)) {
			runAsPublisher();
		} else {
			runAsSubscriber();
		}
	}
	
	static {

		// create the command line options
		options = new Options();
		
		// define the "mode" option, which is required
		OptionBuilder.withArgName("publish|subscribe");
		// OptionBuilder keeps its settings in static state until create() uses them and resets
		// them, so each option's calls must end with create() before the next option starts.
		OptionBuilder.hasArg();
		OptionBuilder.isRequired();
		OptionBuilder.withDescription("Declare whether jmster will run as a topic publisher or subscriber");
		options.addOption(OptionBuilder.create(MODE_OPTION));
		
		// define the "host" option, which is required
		OptionBuilder.withArgName("hostName");
		OptionBuilder.hasArg();
		OptionBuilder.isRequired();
		OptionBuilder.withDescription("JMS server name or IP address");
		options.addOption(OptionBuilder.create(HOST_OPTION));
		
		// define the "topic" option, which is required
		OptionBuilder.withArgName("topicName");
		OptionBuilder.hasArg();
		OptionBuilder.isRequired();
		OptionBuilder.withDescription("JMS topic name");
		options.addOption(OptionBuilder.create(TOPIC_OPTION));

		// define the "file" option, which is required when mode=publish
		OptionBuilder.withArgName("filename");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("File name of the file defining the message contents. " +
				"NOTE: Must be supplied when mode=publish.");
		// This option is not marked required because only publish mode needs it; loadArgs checks
		// it after parsing.
		options.addOption(OptionBuilder.create(FILE_OPTION));
		
	}

	/**
	 * Every invalid input ends with System.exit(1), so when this returns, mode is publish or
	 * subscribe, and in publish mode messageMap is loaded.
	 */
	private static void loadArgs(String[] args)  {

		// create the command line options parser
		CommandLineParser parser = new GnuParser();

		// the parsed command line options
		CommandLine cmd = null;

		// The two specific exceptions are subclasses of ParseException, so they must be caught
		// before it.
		try {

			cmd = parser.parse(options, args);

		} catch (MissingArgumentException mae) {

			System.err.println(mae.getMessage());

			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp(CMD_LINE, options, true);
			System.exit(1);

		} catch (MissingOptionException moe) {

			System.err.println("Required parameter not found: " + moe.getMessage());

			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp(CMD_LINE, options, true);
			System.exit(1);
			
		} catch (ParseException pe) {

			System.err.println(pe);

			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp(CMD_LINE, options, true);
			System.exit(1);

		}

		// get the command line options values
		file = cmd.getOptionValue(FILE_OPTION);
		// Every catch above exits, so cmd is non-null here.
		host = cmd.getOptionValue(HOST_OPTION);
		mode = cmd.getOptionValue(MODE_OPTION);
		topic = cmd.getOptionValue(TOPIC_OPTION);
		
		// validate the mode and the mode-specific arguments
		if (mode.equals(MODE_PUBLISH)) {
			if (file == null) {
				System.err.println("Must supply a file when mode=publish.");

				HelpFormatter formatter = new HelpFormatter();
				formatter.printHelp(CMD_LINE, options, true);
				System.exit(1);
			} else {
				// The existence check gives a clearer message than the generic parse failure
				// below.
				if (!new File(file).exists()) {
					System.err.println("File " + file + " does not exist.");
					
					System.exit(1);
				}
				
				// try to load the message map
				if (!loadMessageMap()) {
					System.err.println("Unable to parse file " + file + ".");
					
					System.exit(1);
				}
				
			}
		}
		else if (!mode.equals(MODE_SUBSCRIBE)) {
			System.err.println("Invalid mode parameter.");
			
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp(CMD_LINE, options, true);
			System.exit(1);
		}
		
	}

	/**
	 * Returns false on any IOException. An empty file gives an empty map, and a duplicated key
	 * keeps its last value.
	 */
	private static boolean loadMessageMap() {

		boolean rc = true;

		try {
			Properties props = new Properties();
			FileInputStream fis = new FileInputStream(file);
			props.load(fis);
			fis.close();

			String propertyName, propertyValue;

			messageMap = new HashMap<String,Object>();

			for (Enumeration e = props.propertyNames(); e.hasMoreElements();) {
				propertyName = (String) e.nextElement();
				propertyValue = props.getProperty(propertyName);
				// Every value is a String, even though the map is typed to Object.
				messageMap.put(propertyName, propertyValue);
			}

		}
		catch (IOException e) {
			rc = false;
		}

		return rc;

	}

	private static void runAsPublisher() {
		
		// the JNDI provider is the JMS server named by -host, on JNP's port
		System.setProperty(Context.PROVIDER_URL, "jnp://" + host + ":1099");
		try {
			TopicPublisher.sendMessage(topic, Topics.SERVLET_CONNECTION_FACTORY_NAME, messageMap);
		} catch (WebFontJMSException e) {
			e.printStackTrace();
			System.exit(1);
		}
	}
	
	private static void runAsSubscriber() {
		
		try {
			
			// instantiate a new instance of our TopicListener
			TopicListenerStandalone myTopicListener = 
					new TopicListenerStandalone(topic, host, new MyTopicListener());
			
			// now read input from STDIN, so that our program does not
			// exit immediately and keeps receiving messages
			try {
				System.out.println("Listening to topic");
				// read() also returns at once with -1 when standard input is already at end of
				// stream, so the listener closes immediately.
				System.in.read(); // blocks until input is received
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// close the listener
			myTopicListener.close();
			
		} catch (WebFontJMSException e) {

			// print out the stack trace
			e.printStackTrace();

			System.exit(1);

		}
		
	}
	
	static private class MyTopicListener implements TopicListenerIF {

		@Override
		public void onMessage(Map<String, Object> msgContents) {
			
			// print the message contents in XML
			System.out.println("<message>");
			for (String key : msgContents.keySet()) {
				System.out.println("    <" + key + ">" + msgContents.get(key).toString() + "</" + key + ">");
			}
			System.out.println("</message>");
			
		}
		
	}

}
