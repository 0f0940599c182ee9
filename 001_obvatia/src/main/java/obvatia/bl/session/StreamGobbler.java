/*
 * A daemon thread that reads an InputStream to its end, passes each line to the log and records
 * whether any line came; start it before waiting on the command whose stream it reads.
 */
package obvatia.bl.session;

import obvatia.util.MessageQueueThread;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads the output (or error) stream of a command the server runs, line by line into the log,
 * so the command never blocks on a full pipe.
 */
public class StreamGobbler extends Thread
{
	private final MessageQueueThread log;
	private final InputStream in;
	/**
	 * Volatile, so a thread calling isEmpty sees the reader thread's update.
	 */
	private volatile boolean empty = true;

	public StreamGobbler(MessageQueueThread log, InputStream in)
	{
		this.log = log;
		this.in = in;
		// Daemon, so a stream that never ends does not keep the JVM alive.
		setDaemon(true);
	}

	@Override
	public void run()
	{
		try (BufferedReader r = new BufferedReader(new InputStreamReader(in)))
		{
			String line;
			while ((line = r.readLine()) != null)
			{
				empty = false;
				if (log != null)
					log.add(line);
			}
		}
		catch (IOException e)
		{
			// A read error ends the loop and is logged with empty text fields; lines read before
			// it still count, so isEmpty may already be false.
			if (log != null)
				log.add("", "", "", e);
		}
	}

	/**
	 * Whether the stream gave no line (so far).
	 */
	public boolean isEmpty()
	{
		return empty;
	}
}
