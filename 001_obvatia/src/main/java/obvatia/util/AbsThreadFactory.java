/*
 * Hands out a single shared factory that numbers its threads from one shared counter, so each
 * thread name it makes is unique.
 */
package obvatia.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

/** Makes the threads of the programs, each named with a number of its own ("ABS-Thread-12"). */
public class AbsThreadFactory implements ThreadFactory {

	private static final AbsThreadFactory instance = new AbsThreadFactory();

	/**
	 * AtomicLong lets threads ask for names at the same time without ever getting the same number;
	 * the first number given is 1.
	 */
	private final AtomicLong counter = new AtomicLong();

	private AbsThreadFactory() {
	}

	public static AbsThreadFactory getInstance() {
		return instance;
	}

	/** The prefix for the name of the next thread ("ABS-Thread-12"). */
	public String getNextThreadNamePrefix() {
		// Each call uses up a number, so newThread(r, "Loader") on a fresh factory gives
		// "ABS-Thread-1 - Loader".
		return "ABS-Thread-" + counter.incrementAndGet();
	}

	public Thread newThread(Runnable r) {
		return new Thread(r, getNextThreadNamePrefix());
	}

	public Thread newThread(Runnable r, String name) {
		return new Thread(r, getNextThreadNamePrefix() + " - " + name);
	}
}
