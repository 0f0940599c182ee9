/*
 * Holds the counters, flags, messages and results of one process, with every accessor synchronized
 * so the reporting server thread and the polling RMI thread see one consistent state. Progress is
 * tracked on two levels: units against a total, and subunits within the current unit, which
 * incrementBar resets. Messages go into a list that takeMessages and takeSnapshot swap for an
 * empty one, so each message reaches the client once. Processed objects only accumulate and are
 * copied in full on every snapshot.
 */
package obvatia.callback;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The state of a long process that the server runs for a client: the client makes one with an
 * identifier of its own and hands it to the server call; the server reports into its copy
 * (through ProxyCallbackProgressListener) and keeps it in the CallbackManager under the
 * identifier, where the CallbackThread of the client reads it and passes a cancel back.
 *
 * Messages are kept in the order they came, each with its kind, until the client has read them.
 */
public class CallbackObject implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Kinds stored in Message, one per setter below: setMessage, setErrorMessage,
	 * setWarningMessage and setCancelledMessage.
	 */
	public static final int MESSAGE = 0;
	public static final int ERROR = 1;
	public static final int WARNING = 2;
	public static final int CANCELLED = 3;

	/** One message of the process and its kind. */
	public static class Message implements Serializable {
		private static final long serialVersionUID = 1L;
		private final int kind;
		private final String text;

		public Message(int kind, String text) {
			this.kind = kind;
			this.text = text;
		}

		public int getKind() {
			return kind;
		}

		public String getText() {
			return text;
		}
	}

	private final String identifier;
	private int noOfUnits;
	private int units;
	private int noOfSubunits;
	private int subunits;
	private boolean processStarted;
	private boolean processEnded;
	private boolean processCancelled;
	/**
	 * Not final because takeMessages replaces it with a fresh list instead of clearing it, so the
	 * list handed out stays intact for its receiver.
	 */
	private ArrayList<Message> messages = new ArrayList<Message>();
	private ArrayList<Object> processedObjects = new ArrayList<Object>();

	public CallbackObject() {
		// The default identifier is the current System.nanoTime reading written as a decimal
		// string.
		this(String.valueOf(System.nanoTime()));
	}

	public CallbackObject(String identifier) {
		this.identifier = identifier;
	}

	public String getIdentifier() {
		return identifier;
	}

	public synchronized void startProcess() {
		processStarted = true;
	}

	public synchronized void endProcess() {
		processEnded = true;
	}

	public synchronized boolean isProcessStarted() {
		return processStarted;
	}

	public synchronized boolean isProcessEnded() {
		return processEnded;
	}

	/** Asks the process to stop (the server checks it at its next step). */
	public synchronized void cancelProcess() {
		processCancelled = true;
	}

	public synchronized boolean isProcessCancelled() {
		return processCancelled;
	}

	public synchronized void setNoOfUnitsBar(int noOfUnits) {
		this.noOfUnits = noOfUnits;
		// Setting a new total restarts the count; for example, after 3 of 5 units a call with 10
		// gives 0 of 10.
		this.units = 0;
	}

	public synchronized void setNoOfSubunitsBar(int noOfSubunits) {
		this.noOfSubunits = noOfSubunits;
		this.subunits = 0;
	}

	public synchronized void incrementBar() {
		units++;
		// A finished unit starts the next one with no subunits done; the subunit total stays as it
		// was.
		subunits = 0;
	}

	public synchronized void incrementSubUnitsBar() {
		subunits++;
	}

	public synchronized int getNoOfUnitsBar() {
		return noOfUnits;
	}

	public synchronized int getUnitsBar() {
		return units;
	}

	public synchronized int getNoOfSubunitsBar() {
		return noOfSubunits;
	}

	public synchronized int getSubunitsBar() {
		return subunits;
	}

	public synchronized void setMessage(String message) {
		messages.add(new Message(MESSAGE, message));
	}

	public synchronized void setErrorMessage(String message) {
		messages.add(new Message(ERROR, message));
	}

	public synchronized void setWarningMessage(String message) {
		messages.add(new Message(WARNING, message));
	}

	public synchronized void setCancelledMessage(String message) {
		messages.add(new Message(CANCELLED, message));
	}

	/** The messages not read yet; they are taken out of this object. */
	public synchronized ArrayList<Message> takeMessages() {
		ArrayList<Message> result = messages;
		messages = new ArrayList<Message>();
		return result;
	}

	public synchronized void addProcessedObject(Object o) {
		processedObjects.add(o);
	}

	/** The objects the process reported as done (for instance the packing notes it made). */
	public synchronized ArrayList<Object> getProcessedObjects() {
		return new ArrayList<Object>(processedObjects);
	}

	/** A copy of the state to send to the client: the unread messages move into it. */
	public synchronized CallbackObject takeSnapshot() {
		// The identifier is passed on so the client can match the copy to its own object; counters
		// and flags are copied by value.
		CallbackObject copy = new CallbackObject(identifier);
		copy.noOfUnits = noOfUnits;
		copy.units = units;
		copy.noOfSubunits = noOfSubunits;
		copy.subunits = subunits;
		copy.processStarted = processStarted;
		copy.processEnded = processEnded;
		copy.processCancelled = processCancelled;
		// The unread messages are moved, not copied, so the next snapshot carries only messages
		// added after this one.
		copy.messages = takeMessages();
		// The processed objects are copied in full each time; the list is new, but its elements
		// are shared with this object.
		copy.processedObjects = new ArrayList<Object>(processedObjects);
		return copy;
	}
}
