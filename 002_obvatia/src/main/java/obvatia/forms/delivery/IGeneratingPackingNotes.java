/*
 * Implemented by screens that generate packing notes. GenerationDeliveryDateDialog calls the long
 * form with the chosen date and options; the short form takes only the date and the
 * all-departments choice.
 */
package obvatia.forms.delivery;

import java.sql.Date;

/**
 * A screen that generates packing notes for a delivery date chosen in a dialog; the dialog hands
 * the date and the options back here.
 */
public interface IGeneratingPackingNotes {

	public void generatePackingNotes(Date deliveryDate, boolean allDepartments);

	public void generatePackingNotes(Date deliveryDate, boolean allDepartments, int deliveriesType, String reference, boolean printTransportLabels,
			String pnRemark, String dnRemark, boolean generatePrePackingNotes);
}
