/*
 * A persistent message definition of a sorting device: its type, action, sequence number, text and
 * delay time, tied to one LTXSortingDevice. There are only getters and setters and no value is
 * checked. The device reference is held as given, so a device made with the ID constructor carries
 * only its ID.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

public class LTXSortingDeviceMessage extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public LTXSortingDeviceMessage() {
		super();
	}

	public LTXSortingDeviceMessage(long id) {
		this();
		setID(id);
	}

	private LTXSortingDevice sortingDevice;
	private int messageType;
	private int action;
	private int sequenceNumber;
	private String message;
	/**
	 * A bare int; this class does not fix its unit.
	 */
	private int delayTime;

	public LTXSortingDevice getSortingDevice() {
		return sortingDevice;
	}

	public void setSortingDevice(LTXSortingDevice sortingDevice) {
		this.sortingDevice = sortingDevice;
	}

	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getDelayTime() {
		return delayTime;
	}

	public void setDelayTime(int delayTime) {
		this.delayTime = delayTime;
	}

}
