/*
 * Sends text commands to a serial device in the order they were queued. Callers only enqueue a
 * message with its pause. One daemon writer thread takes each command, writes it as ASCII to the
 * port inherited from BarCodeReader, then sleeps the pause before taking the next. Commands queued
 * before openPortAndStartThread simply wait in the queue. close clears the flag, interrupts the
 * writer and drops unsent commands before closing the port.
 */
package obvatia.comm;

import obvatia.bl.applicationaccess.ComportConfiguration;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

/**
 * The command port of a sort device (serial device "SDC"): the commands for the device are sent one after
 * the other by a thread of their own, each followed by the pause (delay) it asks for, so the screen never
 * waits for the device.
 */
public class SortDeviceCommandPort extends BarCodeReader {

	private static final Logger log = Logger.getLogger(SortDeviceCommandPort.class);

	/**
	 * Unbounded queue shared by callers and the writer thread; add never blocks, so a caller never
	 * waits for the device.
	 */
	private final LinkedBlockingQueue<Command> commands = new LinkedBlockingQueue<Command>();
	private Thread writer;
	/**
	 * Volatile so the writer sees the false set by close; the interrupt is still needed because
	 * take blocks.
	 */
	private volatile boolean running;

	public SortDeviceCommandPort(ComportConfiguration comportConfiguration) {
		super(comportConfiguration);
	}

	/**
	 * Opens the port and starts the thread that sends the commands.
	 */
	public void openPortAndStartThread() throws Exception {
		openPortBarCode();
		running = true;
		writer = new Thread("SortDeviceCommandPort-COM" + comportConfiguration.getComport()) {
			public void run() {
				sendCommands();
			}
		};
		writer.setDaemon(true);
		writer.start();
	}

	/**
	 * Queues the command; the device gets it after the commands queued before.
	 *
	 * @param delay milliseconds to wait after the command
	 */
	public void sendCommand(String message, int delay) {
		if (message != null) {
			commands.add(new Command(message, delay));
		}
	}

	private void sendCommands() {
		while (running) {
			Command c;
			try {
				// Blocks until a command arrives; the interrupt from close ends the thread here.
				c = commands.take();
			} catch (InterruptedException e) {
				return;
			}
			try {
				OutputStream out = port.getOutputStream();
				out.write(c.message.getBytes("US-ASCII"));
				out.flush();
				log.debug("Sort device: " + c.message);
				if (c.delay > 0) {
					// Sleeping in the writer holds back the next command, e.g. a delay of 500
					// gives the device 500 ms before the following message.
					Thread.sleep(c.delay);
				}
			} catch (IOException e) {
				// A failed write is only logged; that command is not retried and the loop goes on
				// with the next one.
				log.error("Sort device COM" + comportConfiguration.getComport(), e);
			} catch (InterruptedException e) {
				return;
			} catch (NullPointerException e) {
				// the port was closed meanwhile
				return;
			}
		}
	}

	public void close() {
		running = false;
		if (writer != null) {
			writer.interrupt();
			writer = null;
		}
		// Unsent commands are dropped, so a reopened port starts with an empty queue.
		commands.clear();
		super.close();
	}

	private static class Command {
		final String message;
		final int delay;

		Command(String message, int delay) {
			this.message = message;
			this.delay = delay;
		}
	}
}
