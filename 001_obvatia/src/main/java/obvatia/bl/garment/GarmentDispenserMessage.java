/*
 * A plain bean for one dispenser interface message: an int interface type, a code, the message
 * text and a description. A GDTransaction refers to one through its garmentDispenserMessage field.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * A message of a garment dispenser interface, known by its code (for example a notification of
 * the dispenser that a garment transaction carries).
 */
public class GarmentDispenserMessage extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * An int here, while GarmentDispenser keeps its own interface type as a long.
	 */
	private int interfaceType;
	private String code;
	private String message;
	private String description;

	public GarmentDispenserMessage() {
		super();
	}

	public GarmentDispenserMessage(long id) {
		super(id);
	}

	public int getInterfaceType() {
		return interfaceType;
	}

	public void setInterfaceType(int interfaceType) {
		this.interfaceType = interfaceType;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
