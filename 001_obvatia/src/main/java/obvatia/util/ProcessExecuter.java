/*
 * Singleton that splits a command line into arguments, starts it with ProcessBuilder and keeps
 * every Process, so that closeAllProcesses can destroy those still alive. Both methods lock the
 * instance.
 */
package obvatia.util;

import java.io.IOException;
import java.util.ArrayList;

/** Starts outside programs for the client (the browser of the help, ...) and ends them when the client ends. */
public class ProcessExecuter {

	private static final ProcessExecuter instance = new ProcessExecuter();

	private final ArrayList<Process> processes = new ArrayList<Process>();

	private ProcessExecuter() {
	}

	public static ProcessExecuter getInstance() {
		return instance;
	}

	/** Starts the command line (program and arguments separated by blanks, quoted parts kept whole). */
	public synchronized Process executeProcess(String commandLine) throws IOException {
		ArrayList<String> parts = new ArrayList<String>();
		StringBuilder cur = new StringBuilder();
		boolean quoted = false;
		// Quotes switch grouping on and off and are dropped: viewer "a b.pdf" -x gives viewer, a
		// b.pdf and -x. Runs of blanks give no empty arguments, and an unclosed quote groups
		// everything up to the end.
		for (char c : commandLine.toCharArray()) {
			if (c == '"')
				quoted = !quoted;
			else if (c == ' ' && !quoted) {
				if (cur.length() > 0) {
					parts.add(cur.toString());
					cur.setLength(0);
				}
			}
			else
				cur.append(c);
		}
		if (cur.length() > 0)
			parts.add(cur.toString());
		// An empty or blank command line leaves no parts, and ProcessBuilder.start then throws
		// IndexOutOfBoundsException.
		Process p = new ProcessBuilder(parts).start();
		processes.add(p);
		return p;
	}

	/** Ends every program started that still runs. */
	public synchronized void closeAllProcesses() {
		for (Process p : processes)
			if (p.isAlive())
				p.destroy();
		// Finished processes are forgotten as well, so the list starts over.
		processes.clear();
	}
}
