/*
 * Read-only accessors for the item's wearer employment, its garment sequence number and whether it
 * is a free extra garment.
 */
package obvatia.bl.scan;

import obvatia.bl.garment.WearerEmployment;

/**
 * What the unique item screens read from an item, whether it is in circulation or ragged.
 */
public interface IUniqueItemNonPool
{
	public int getGarmentSequenceNumber();

	public WearerEmployment getWearerEmployment();

	public boolean isFreeExtraGarment();
}
