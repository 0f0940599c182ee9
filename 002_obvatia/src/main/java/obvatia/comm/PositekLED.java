/*
 * Sends light commands to the LED bar over the serial port that BarCodeReader opens. Every command
 * goes through sendCommand, which writes the three-digit position, the command byte and a carriage
 * return.
 */
package obvatia.comm;

import obvatia.bl.applicationaccess.ComportConfiguration;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * The Positek LED bar of a sorting rack (serial device "LED"): a light at each position of the rack. A
 * command is the position in three digits and the command byte, ended by a carriage return; position 000
 * addresses all positions. The command bytes used by the screens: 0x30 off, 0x31 green, 0x32 red,
 * 0x33 red blinking.
 */
public class PositekLED extends BarCodeReader {

	private static final Logger log = Logger.getLogger(PositekLED.class);

	public static final byte LIGHT_OFF = 0x30;
	public static final byte LIGHT_GREEN = 0x31;

	private static final int ALL_POSITIONS = 0;

	public PositekLED(ComportConfiguration comportConfiguration) {
		super(comportConfiguration);
	}

	public void openPort() throws Exception {
		openPortBarCode();
	}

	/**
	 * Sends the command to the light of the position.
	 */
	public synchronized void sendCommand(int position, byte command) throws IOException {
		if (port == null) {
			throw new IOException("COM" + comportConfiguration.getComport() + " not open");
		}
		// The method is synchronized, so the bytes of commands sent by two threads are not
		// interleaved.
		OutputStream out = port.getOutputStream();
		// %03d pads to three digits: position 7 with LIGHT_GREEN sends "007", 0x31 and CR, and
		// position 0 gives "000". Numbers above 999 are written with more digits.
		byte[] positionBytes = String.format("%03d", position).getBytes("US-ASCII");
		out.write(positionBytes);
		out.write(command);
		out.write('\r');
		out.flush();
		log.debug("Positek position " + position + " command " + command);
	}

	public void sendCommandToAllPositions(byte command) throws IOException {
		sendCommand(ALL_POSITIONS, command);
	}

	public void turnOffAllLights() throws IOException {
		sendCommandToAllPositions(LIGHT_OFF);
	}

	/**
	 * Switches off the positions that are green (the others keep their light).
	 */
	public void turnOffAllGreenLights() throws IOException {
		// The command byte is LIGHT_GREEN + 0x10 = 0x41, sent to position 000.
		sendCommandToAllPositions((byte) (LIGHT_GREEN + 0x10));
	}
}
