/*
 * Keeps one shared instance that stores the output parameters from setParameter. Each output call
 * runs an external program with those parameters and turns its exit status into 0 or 1.
 * setParameter must come before either output method, or every value passed is 0.
 */
package obvatia.util;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Drives the conveyor belt through the digital output card of the workstation. The card is
 * switched by the device program "ABSConveyerBelt" in the bin folder of the client, given the
 * number of cards, the card, the port, the channel and the time in milliseconds the output
 * stays on, and the kind of board ("BOARD" or "JENSEN"); its exit code is the result.
 */
public class ABSConveyerBelt {

	private static final Logger log = Logger.getLogger(ABSConveyerBelt.class);
	private static ABSConveyerBelt instance;

	private final String binFolder;
	private int noOfCards;
	private int cardNumber;
	private int portNumber;
	private int channel;
	private int delay;

	private ABSConveyerBelt(String binFolder) {
		this.binFolder = binFolder;
	}

	/**
	 * The bin folder of the first call is kept; later calls get the same instance whatever folder
	 * they pass.
	 */
	public static synchronized ABSConveyerBelt getInstance(String binFolder) {
		if (instance == null)
			instance = new ABSConveyerBelt(binFolder);
		return instance;
	}

	/** The output to switch and the milliseconds it stays on. */
	public void setParameter(int noOfCards, int cardNumber, int portNumber, int channel, int delay) {
		this.noOfCards = noOfCards;
		this.cardNumber = cardNumber;
		this.portNumber = portNumber;
		this.channel = channel;
		this.delay = delay;
	}

	/** Switches the output of a standard board; 0 when done, 1 on failure. */
	public int setBoardOutput() {
		return run("BOARD");
	}

	/** Switches the output of a Jensen board; 0 when done, 1 on failure. */
	public int setJensenOutput() {
		return run("JENSEN");
	}

	private int run(String board) {
		File program = new File(binFolder, "ABSConveyerBelt");
		// The arguments are the board kind followed by the five parameters. For example, BOARD 1 0
		// 2 3 500 means one card, card 0, port 2, channel 3 and 500 ms.
		String[] cmd = { program.getPath(), board, String.valueOf(noOfCards), String.valueOf(cardNumber), String.valueOf(portNumber), String.valueOf(channel), String.valueOf(delay) };
		try {
			Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			// The call blocks until the program ends, and any nonzero exit code becomes 1.
			return p.waitFor() == 0 ? 0 : 1;
		}
		catch (IOException e) {
			log.error("Conveyor belt program cannot be run: " + Arrays.toString(cmd), e);
			// A program that cannot be started is logged and reported as 1, the same as a failed
			// switch.
			return 1;
		}
		catch (InterruptedException e) {
			// The interrupt flag is restored so that callers can still see the interruption.
			Thread.currentThread().interrupt();
			return 1;
		}
	}
}
