/*
 * Opens a TCP socket to the given host and port when constructed, then in run reads text lines
 * from it, parses each comma-separated line into a WilgengroepInterfaceRequest and hands it to the
 * shared multiread object. Replies go out through the public sendMessage, which writes a
 * stack-correctness code and the request's ids back on the same socket. stopThread sets the stop
 * flag and shuts the socket input, so the blocked read ends and run's finally block closes the
 * streams and socket.
 */
package obvatia.forms.scan;

import obvatia.bl.scan.WilgengroepInterfaceRequest;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Date;

import org.apache.log4j.Logger;

public class WilgengroepInterfaceThread extends Thread {
	private ABSResourceBundle res = ABSResourceBundle.getBundle("MultiReadStackCheck_Res");

	private Logger logger = Logger.getLogger(getClass());

	/**
	 * Volatile because stopThread writes it from another thread while run reads it in its loop.
	 */
	private volatile boolean threadShouldStop;

	private Socket socket;

	private PrintWriter out;

	private BufferedReader in;

	private JMultiReadStackCheck multiread;

	/**
	 * These codes are passed as stackCorrectness to sendMessage and written as the first field of
	 * the reply line.
	 */
	public static final int RESPONSE_WINTERFACE_STACK_NOT_CORRECT = 0;

	public static final int RESPONSE_WINTERFACE_STACK_CORRECT_NOT_COMPLETE = 1;

	public static final int RESPONSE_WINTERFACE_STACK_CORRECT_COMPLETE = 2;

	private static final String KEEP_ALIVE = "keepalive";

	public WilgengroepInterfaceThread(JMultiReadStackCheck multiread, String host, int port) {
		super();
		try {
			this.multiread = multiread;
			initializeCommunication(host, port);
		} catch (Exception e) {
			// A failed connect leaves socket, out and in null; the dialog text is chosen by
			// hasJensenInterface.
			String tmpMsg = res.getString("msgWilgengroepInterfaceConnectionError");
			if (multiread.hasJensenInterface()) {
				tmpMsg = res.getString("msgJensenInterfaceConnectionError");
			}
			ExceptionHandler.handleWithDialog(e, tmpMsg);
		}
	}

	@Override
	public void run() {
		try {
			while (!threadShouldStop) {
				String message = receiveMessage();
				// Null means end of stream, either closed by the peer or caused by stopThread
				// shutting input, so the loop ends and finally closes everything.
				if (message == null) {
					break;
				}
				// Every non-null line, keepalive lines included, updates the last-message time.
				multiread.setWigengroepLastMessageTime(System.currentTimeMillis());
				if (!KEEP_ALIVE.equalsIgnoreCase(message)) {
					// Example: "1, 3, 2, 12345" gives RFID true, 3 items, belt 2 and stack 12345,
					// while "0,5,1" gives stack -1; a missing or non-numeric field throws into the
					// inner catch, and the loop keeps reading.
					String[] words = message.split(",");
					try {
						// The lights are switched off before parsing, so they also go off for a
						// line that then fails to parse.
						multiread.setLightsOffWilgengroep();
						WilgengroepInterfaceRequest request = new WilgengroepInterfaceRequest();
						// RFID is true only when the trimmed first field is exactly "1".
						request.setRFID(words[0].trim().equals("1"));
						request.setNoOfItems(Integer.parseInt(words[1].trim()));
						request.setConveyorBeltID(Integer.valueOf(words[2].trim()));
						if (words.length > 3) {
							request.setStackID(Long.parseLong(words[3].trim()));
						} else {
							// -1 marks an absent stack id; sendMessage leaves out the third field
							// unless the id is above -1.
							request.setStackID(-1);
						}

						log("Message received: " + message);
						multiread.setWilgengroepInterfaceRequest(request);

					} catch (Exception e) {
						ExceptionHandler.handle(e);
					}
				}
			}
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		} finally {
			try {
				closeStreamsAndSocked();
			} catch (IOException e) {
				ExceptionHandler.handle(e);
			}
		}
	}

	private void closeStreamsAndSocked() throws IOException {
		// Each part is checked for null because the constructor may have failed before creating
		// it.
		if (out != null) {
			out.close();
		}
		if (in != null) {
			in.close();
		}
		if (socket != null) {
			socket.close();
		}
	}

	public void initializeCommunication(String ip, int port) throws IOException {
		socket = new Socket(ip, port);
		// Autoflush is on, so each println is sent at once.
		out = new PrintWriter(socket.getOutputStream(), true);
		in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
	}

	private void sendMessage(String message) {
		out.println(message);
		log("Message sent: " + message);
	}

	/*
	 * Reads until a line is available; watchdog lines are skipped. Returns null at end of stream.
	 */
	private String receiveMessage() throws IOException {
		String answer = null;

		while (answer == null) {
			// Blocks inside readLine until a line arrives or the stream ends.
			answer = in.readLine();
			if (answer == null) {
				return null;
			}
			// Lines containing "WATCHDOG" in any case are dropped.
			if (answer.toUpperCase().contains("WATCHDOG")) {
				answer = null;
			}
		}

		return answer;
	}

	public void stopThread() {
		// Sets a flag checked by the run loop and shuts down input, so a waiting receiveMessage
		// returns at end of stream.
		threadShouldStop = true;
		if (socket != null && !socket.isClosed()) {
			try {
				socket.shutdownInput();
			} catch (IOException e) {
				ExceptionHandler.handle(e);
			}
		}
	}

	public void sendMessage(WilgengroepInterfaceRequest wilgengroepInterfaceRequest, int stackCorrectness) {
		String message = "";
		// Example: code 2, belt 4 and stack 77 give "2,4,77"; with stack -1 the line is "2,4".
		message = String.valueOf(stackCorrectness) + ",";

		message = message + String.valueOf(wilgengroepInterfaceRequest.getConveyorBeltID());

		if (wilgengroepInterfaceRequest.getStackID() > -1) {
			message = message + "," + String.valueOf(wilgengroepInterfaceRequest.getStackID());
		}

		sendMessage(message);
		// The lights are set with the same code after the line has been written.
		multiread.setLightsOnWilgengroep(stackCorrectness);

	}

	private void log(String message) {
		// The check avoids building the date string when debug logging is off.
		if (logger.isDebugEnabled()) {
			logger.debug("[" + new Date(System.currentTimeMillis()) + "] " + message);
		}
	}

}
