/*
 * Log writer with a single consumer. add stamps the time when a line is queued and puts it on an
 * unbounded queue, and run, started by the constructor, takes the lines in order and appends them
 * to the file in UTF-8. done marks the writer finished so later adds are dropped, queues a private
 * end marker behind everything already waiting, and waits up to ten seconds for the thread to
 * write it all. The thread is a daemon, so without done the JVM may exit while lines are still
 * queued.
 */
package obvatia.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;

import obvatia.exceptions.ExceptionHandlerBase;

/**
 * A log file written by a thread of its own: callers queue their messages and go on, the
 * thread appends them to folder + name + ".log" in their order, each with the time it was
 * queued. done() writes what is still queued and ends the thread.
 */
public class MessageQueueThread extends Thread {

	/**
	 * A distinct String instance compared by identity, so a caller logging the text END does not
	 * stop the thread.
	 */
	private static final String END = new String("END");

	private final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<String>();
	private final String fileName;
	private volatile boolean finished = false;

	public MessageQueueThread(String folder, String name) {
		super("MessageQueue-" + name);
		this.fileName = ExceptionHandlerBase.getFileName(folder, name);
		setDaemon(true);
		start();
	}

	/** Queues one message. */
	public void add(String message) {
		if (finished)
			return;
		// A new SimpleDateFormat for each call, since that class is not thread-safe and add runs
		// on the callers' threads.
		queue.add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + message);
	}

	/** Queues a title, a message, details and the stack trace of the fault. */
	public void add(String title, String message, String details, Throwable thr) {
		StringBuilder sb = new StringBuilder();
		if (title != null && title.length() > 0)
			sb.append(title).append(": ");
		if (message != null && message.length() > 0)
			sb.append(message).append(' ');
		if (details != null && details.length() > 0)
			sb.append(details);
		if (thr != null) {
			StringWriter sw = new StringWriter();
			thr.printStackTrace(new PrintWriter(sw));
			// The stack trace starts on a new line after the text.
			sb.append(System.lineSeparator()).append(sw);
		}
		add(sb.toString());
	}

	/** Writes what is queued and ends the thread. */
	public void done() {
		if (finished)
			return;
		finished = true;
		queue.add(END);
		try {
			// Bounded wait: if writing is slow, done returns after ten seconds while the daemon
			// thread keeps writing.
			join(10000L);
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public void run() {
		File file = new File(fileName);
		if (file.getParentFile() != null)
			file.getParentFile().mkdirs();
		while (true) {
			String message;
			try {
				message = queue.take();
			}
			catch (InterruptedException e) {
				return;
			}
			if (message == END)
				return;
			// The file is opened in append mode for each batch and closed after it, so the lines
			// reach the file between batches.
			try (PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8))) {
				out.println(message);
				// write what else is waiting in the same go
				String next;
				// Stops before the end marker, so the outer take receives it and ends the loop.
				while ((next = queue.peek()) != null && next != END)
					out.println(queue.poll());
			}
			catch (IOException e) {
				// If the file cannot be opened, only this line goes to standard error; the rest
				// stay queued for the next round.
				System.err.println(message);
			}
		}
	}
}
