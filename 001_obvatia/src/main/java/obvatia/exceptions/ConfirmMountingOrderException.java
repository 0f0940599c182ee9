/*
 * A final type with optional context. The longer constructors add the work order, product, size
 * and finishing method, each one chaining to the shorter constructor, and setDate adds the date.
 * getMessage prefers the given message and otherwise builds one from whatever is known.
 */
package obvatia.exceptions;

import java.util.Date;

/**
 * A mounting or dismounting order cannot be confirmed; the type tells why, with the work order,
 * product, size, finishing method and date concerned where they are known.
 */
public class ConfirmMountingOrderException extends ServerArchipelException {

	private static final long serialVersionUID = 1L;

	private final int type;
	/**
	 * -1 marks an unknown work order. getMessage appends the number only when it is 0 or more.
	 */
	private long workOrderNumber = -1;
	private String productCode;
	private String sizeCode;
	private String finishingMethodCode;
	private Date date;

	public ConfirmMountingOrderException(String message, String originalMessage, int type) {
		super(message, originalMessage);
		this.type = type;
	}

	public ConfirmMountingOrderException(String message, String originalMessage, int type, long workOrderNumber) {
		this(message, originalMessage, type);
		this.workOrderNumber = workOrderNumber;
	}

	public ConfirmMountingOrderException(String message, String originalMessage, int type, long workOrderNumber, String productCode, String sizeCode, String finishingMethodCode) {
		this(message, originalMessage, type, workOrderNumber);
		this.productCode = productCode;
		this.sizeCode = sizeCode;
		this.finishingMethodCode = finishingMethodCode;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	/** The given message, or one made of the type and the details when none was given. */
	@Override
	public String getMessage() {
		String message = super.getMessage();
		if (message != null && message.length() > 0)
			return message;
		// Example: with no message, type 3, work order 120, product P1, size M, finishing F and no
		// date, the result is "Mounting order cannot be confirmed (3), work order 120, product P1
		// M F".
		StringBuilder sb = new StringBuilder("Mounting order cannot be confirmed (").append(type).append(")");
		if (workOrderNumber >= 0)
			sb.append(", work order ").append(workOrderNumber);
		if (productCode != null)
			sb.append(", product ").append(productCode).append(" ").append(sizeCode).append(" ").append(finishingMethodCode);
		if (date != null)
			sb.append(", date ").append(new java.sql.Date(date.getTime()));
		return sb.toString();
	}
}
