/*
 * Runs jmster's main in child JVMs and reads their combined output line by line. In the round-trip
 * test, a subscriber child is started and the test waits for its "Listening to topic" line. It
 * then runs a publisher child on a properties file and reads the subscriber's output up to
 * "</message>". It sends a newline on the subscriber's standard input and expects exit code 0. The
 * usage test expects exit code 1 and a given error text for each bad argument set.
 */
package com.dalveza.web.common.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalveza.web.common.stubs.JMSServerStandIn;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs jmster as a child java process, as a user would, against the JMS server stand-in started in
 * this JVM.
 */
public class jmsterTest {

	@BeforeClass
	public static void startServer() throws Exception {
		JMSServerStandIn.start();
	}

	private static Process start(String... args) throws IOException {
		// The child uses the test run's classpath, taken from the system property Maven Surefire
		// sets.
		List<String> command = new ArrayList<String>(Arrays.asList("java", "-cp",
				System.getProperty("surefire.test.class.path"), jmster.class.getName()));
		command.addAll(Arrays.asList(args));
		// Standard error is merged into standard output, so one reader sees error messages as
		// well.
		return new ProcessBuilder(command).redirectErrorStream(true).start();
	}

	private static File messageFile() throws IOException {
		File file = File.createTempFile("message", ".properties");
		file.deleteOnExit();
		FileWriter writer = new FileWriter(file);
		// These two properties are expected to show up in the subscriber output as
		// <action>add</action> and <drawer-guid>1234</drawer-guid>.
		writer.write("action=add\ndrawer-guid=1234\n");
		writer.close();
		return file;
	}

	// reads the output up to and including the line that holds the marker
	private static String readUntil(BufferedReader reader, String marker) throws IOException {
		StringBuilder output = new StringBuilder();
		String line;
		// If the marker never appears, the loop ends at end of stream and returns everything read.
		while ((line = reader.readLine()) != null) {
			output.append(line).append('\n');
			if (line.contains(marker))
				break;
		}
		return output.toString();
	}

	/**
	 * The timeout fails the test instead of hanging if a child never prints the awaited line or
	 * never exits.
	 */
	@Test(timeout = 60000)
	public void publishedFileReachesSubscriber() throws Exception {
		Process subscriber = start("-mode", "subscribe", "-host", "localhost", "-topic", "drawerTopic");
		BufferedReader reader = new BufferedReader(new InputStreamReader(subscriber.getInputStream()));
		// Publishing only after this line matters, because a topic subscriber receives only
		// messages sent after it subscribes.
		readUntil(reader, "Listening to topic");

		Process publisher = start("-mode", "publish", "-host", "localhost", "-topic", "drawerTopic",
				"-file", messageFile().getPath());
		assertEquals(0, publisher.waitFor());

		String output = readUntil(reader, "</message>");
		// Flushing pushes the newline through to the child; the test expects the subscriber to
		// exit once it reads it.
		subscriber.getOutputStream().write('\n');
		subscriber.getOutputStream().flush();
		assertEquals(0, subscriber.waitFor());
		assertTrue(output, output.contains("<message>"));
		assertTrue(output, output.contains("<action>add</action>"));
		assertTrue(output, output.contains("<drawer-guid>1234</drawer-guid>"));
	}

	@Test(timeout = 60000)
	public void usageErrorsExitWithOne() throws Exception {
		String[][] cases = {
			{ "Must supply a file when mode=publish.", "-mode", "publish", "-host", "localhost", "-topic", "drawerTopic" },
			{ "File no-such-file does not exist.", "-mode", "publish", "-host", "localhost", "-topic", "drawerTopic", "-file", "no-such-file" },
			{ "Invalid mode parameter.", "-mode", "listen", "-host", "localhost", "-topic", "drawerTopic" },
			{ "Required parameter not found: ", "-mode", "subscribe", "-topic", "drawerTopic" },
		};
		for (String[] c : cases) {
			// The first element of each case is the expected text; the rest are passed as
			// arguments.
			Process process = start(Arrays.copyOfRange(c, 1, c.length));
			// The marker is a NUL character, which the output is not expected to contain, so this
			// reads until the child closes its output.
			String output = readUntil(new BufferedReader(new InputStreamReader(process.getInputStream())), "\0");
			assertEquals(output, 1, process.waitFor());
			assertTrue(output, output.contains(c[0]));
		}
	}
}
