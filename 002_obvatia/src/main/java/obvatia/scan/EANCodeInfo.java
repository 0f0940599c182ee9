/*
 * Wraps a scanned natural code, trimmed, and derives from it the number without leading zeros.
 */
package obvatia.scan;

import java.io.Serializable;

/**
 * A natural (EAN) code that was scanned instead of a unique ID: the code as read and the number
 * it names (the work order, the item ...), its digits without the leading zeros the label
 * printer pads it with.
 */
public class EANCodeInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The code as it was read. */
	private String code;

	/** The number the code stands for. */
	private String who;

	public EANCodeInfo(String code) {
		this.code = code == null ? "" : code.trim();
		String number = this.code;
		// At least one character is kept. "000123" gives "123", "0000" gives "0", and a null or
		// empty code gives an empty number.
		while (number.length() > 1 && number.charAt(0) == '0') {
			number = number.substring(1);
		}
		this.who = number;
	}

	public String getCode() {
		return code;
	}

	public String getWho() {
		return who;
	}
}
