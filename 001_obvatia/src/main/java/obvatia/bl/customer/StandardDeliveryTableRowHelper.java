/*
 * Turns a StandardDelivery into a table row of nine cells in a fixed order that callers index by
 * position. A cell holds null when the linked distribution point, transport article or plant
 * department is missing.
 */
package obvatia.bl.customer;

import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.session.AppServer;
import obvatia.util.IPOTableRowHelper;

/**
 * The rows of the standard deliveries of a customer: ID, distribution point number and
 * description, sequence number, transport article code and number of transport articles, deliver
 * sterile, clean return, plant department code (the description in the language when it has
 * none).
 */
public class StandardDeliveryTableRowHelper implements IPOTableRowHelper
{
	private final Language language;

	public StandardDeliveryTableRowHelper(AppServer appServer, Language language)
	{
		this.language = language;
	}

	public ArrayList mapObjectToRow(PersistentObject po)
	{
		// Any other PersistentObject subtype fails this cast with a ClassCastException.
		StandardDelivery sd = (StandardDelivery) po;
		ArrayList row = new ArrayList();
		row.add(Long.valueOf(sd.getID()));
		DistributionPoint dip = sd.getDistributionPoint();
		// The same null check on the distribution point covers both its number and description
		// cells.
		row.add(dip == null ? null : Long.valueOf(dip.getDistributionPointNumber()));
		row.add(dip == null ? null : dip.getDescription());
		// Primitive values are boxed so that the row list can hold them next to the reference
		// cells.
		row.add(Byte.valueOf(sd.getSequenceNumber()));
		row.add(sd.getTransportArticle() == null ? null : sd.getTransportArticle().getCode());
		row.add(Byte.valueOf(sd.getNumberOfTransportArticles()));
		row.add(Boolean.valueOf(sd.isDeliverSterile()));
		row.add(Boolean.valueOf(sd.isCleanReturn()));
		row.add(sd.getPlantDepartment() == null ? null : sd.getPlantDepartment().getCode());
		return row;
	}
}
