/*
 * Holds the single shared bundle of batch delivery note texts; the private constructor keeps the
 * class from being instantiated.
 */
package obvatia.forms.scan;

import obvatia.util.ABSResourceBundle;

/**
 * The texts of the batch delivery note screens (JBatchDeliveryNote and its grids), shared by the
 * dialogs opened from them.
 */
public final class BatchDeliveryNote {

	public static final ABSResourceBundle res = ABSResourceBundle.getBundle("BatchDeliveryNote_Res");

	private BatchDeliveryNote() {
	}
}
