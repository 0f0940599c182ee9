/*
 * Fixed codes for the email status of an invoice, with lookups both ways between a code and its
 * text in EmailStatus_Res. The keys there are "EmailStatus" followed by the code.
 */
package obvatia.forms.customer;

import obvatia.util.ABSResourceBundle;

/**
 * The email statuses of an invoice (INVOICEHEADER.EMAILSTATUS) and their descriptions:
 * 0 not to be emailed, 1 to be emailed, 2 emailed, 3 emailed after printing.
 */
public class EmailStatus {

	public static final int NOT_TO_SEND = 0;
	public static final int TO_SEND = 1;
	public static final int SENT = 2;
	public static final int SEND_AFTER_PRINT = 3;

	private static final int[] CODES = { NOT_TO_SEND, TO_SEND, SENT, SEND_AFTER_PRINT };

	private static ABSResourceBundle res = ABSResourceBundle.getBundle("EmailStatus_Res");

	/** The codes of every status, in order. */
	public static int[] getAllEmailStatusCodes() {
		// Returns a copy, so callers cannot change the codes the lookups use.
		return CODES.clone();
	}

	/** The description of the status; null for an unknown code. */
	public static String getEmailStatusDescriptionFromCode(int code) {
		for (int i = 0; i < CODES.length; i++) {
			if (CODES[i] == code) {
				// Example: code 2 reads the key "EmailStatus2". A code outside the four never
				// reaches the bundle.
				return res.getString("EmailStatus" + code);
			}
		}
		return null;
	}

	/** The code of the status with the description; -1 when none has it. */
	public static int getEmailStatusCodeFromDescription(String description) {
		for (int i = 0; i < CODES.length; i++) {
			// Each known code's text is compared with the description in code order, and the first
			// equal text wins.
			if (res.getString("EmailStatus" + CODES[i]).equals(description)) {
				return CODES[i];
			}
		}
		return -1;
	}
}
