package obvatia.bl.delivery;
import obvatia.bl.MethodObject;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.dal.customer.IPDStandardDelivery;
import obvatia.dal.delivery.IPDBagTag;
import obvatia.dal.delivery.IPDCleanCountDelivery;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDStraightEvenReturn;
import obvatia.dal.garment.IPDStay;
import obvatia.dal.scan.IPDDeliveryScan;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

public class DeliveryNoteProcessing extends MethodObject
{
	private ABSResourceBundle res;
	private Session session;
	private IPDStandardDelivery pdStandardDelivery;
	private IPDDeliveryScan pdDeliveryScan;
	private IPDStraightEvenReturn pdStraightEvenReturn;
	private IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;
	private IPDDeliveryVariations pdDeliveryVariations;
	private IPDCleanCountDelivery pdCleanCountDelivery;
	private IPDPackingNote pdPackingNote;
	private IPDBagTag pdBagTag;
	private IPDStay pdStay;

	/**
	 * Cancels a packing note and undoes its effects on delivery variations, standard
	 * deliveries, clean counts, bag tags, rental quantity adjustments and delivery scans.
	 */
	public void cancelPackingNote(Transaction trans, ProxyCallbackProgressListener proxyPL, PackingNote pn, long status_id, boolean restoreDV) throws ServerArchipelException,Exception
	{
		// Cannot cancel a packing note when the current status of the packing note is Processed

		if("30".equals(pn.getStatus().getCode()))
			throw new RecordChangedException(new POUpdateInfo(pn.getSystemUserID(),pn.getTimestamp()),"status is Processed and can not be cancelled");

		// The new status is set before the store, so a failed store still leaves the in-memory
		// note with the new status.
		pn.setStatus(new Status(status_id));

		try
		{
			pdPackingNote.store(trans,pn);
		}
		catch(Exception e)
		{
			// The progress listener is optional, so every message is guarded by a null check.
			if(proxyPL != null)
				proxyPL.setMessage(res.getString("proxyPL_Message104")+" "+pn.getNoteNumber());
			ExceptionHandlerServer.handle(e);
		}

		if(proxyPL != null)
			proxyPL.setMessage(ABSUtil.LeftPad(String.valueOf(pn.getNoteNumber()),19)+" "+
								String.valueOf(pn.getDeliveryDate())+" "+
								ABSUtil.LeftPad(String.valueOf(pn.getCustomer().getNumber()),19)+"       "+
								ABSUtil.LeftPad(String.valueOf(pn.getDepartment().getNumber()),6)+"        "+
								ABSUtil.LeftPad(String.valueOf(pn.getDistributionPoint().getDistributionPointNumber()),6));


		// ORS packs are restored only when the current plant has the ORS module.
		boolean hasORS=AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "ORS");
		String dvIDs="[";

		//return ors pack back to inventory
		if (hasORS)
			restoreORPacks(trans,pn.getID());

		// Everything that restores variations, standard-delivery pack dates, clean counts and
		// rental quantity adjustments runs only when restoreDV is set. Bag tags and delivery scans
		// are handled either way.
		if(restoreDV)
		{
			//---------- update DeliveryVariations that are related to this Packing note
			SelectionCriteria sc1 = new SelectionCriteria();
			sc1.addCondition("packingnote_id",1,Long.valueOf(pn.getID()),9);
			ArrayList deliveryVariations = null;

			try
			{
				// Origin 6 notes link their variations through a separate bulk query, so the
				// packing-note criteria built above is used only for other origins.
				if(pn.getOrigin()==6)
				    deliveryVariations = pdDeliveryVariations.getAllWithBulkPackingNote(trans,pn.getID());
				else
					deliveryVariations = pdDeliveryVariations.getAllWithPackingNote(trans,sc1);
			}
			catch(Exception e)
			{
				if(proxyPL != null)
					proxyPL.setMessage(res.getString("proxyPL_Message107")+" "+pn.getNoteNumber());
				ExceptionHandlerServer.handle(e);
			}

			// For each one of these delivery variations set the packing note to null.

			if(deliveryVariations != null)
			{
				Iterator it1 = deliveryVariations.iterator();
				while(it1.hasNext())
				{
					DeliveryVariations dv = (DeliveryVariations)it1.next();

					dv.setPackingNote(null);
					dv.setProcessed(false);
					// These IDs are collected only for the log line written after all variations
					// are handled.
					dvIDs+=dv.getID()+", ";
					try
					{
						// Rental quantity adjustments tied to this variation are removed before it
						// is unlinked from the note.
						pdRentalQuantityAdjustment.deleteRelatedRentalQuantityAdjustments(trans,dv.getID());
						pdDeliveryVariations.store(trans,dv);
					}
					catch(UniqueConstrainedException ex) // merge into the existing variation with the same unique index
					{
						// The variation cannot be stored with a null packing note because another
						// unprocessed one already has the same key. Its amount is added to that
						// existing row instead, e.g. 5 merged into 7 gives 12. If no match is
						// found, the original exception is rethrown.
						DeliveryVariations delVarTemp=pdDeliveryVariations.getDeliveryVariationsByUniqueIndex(trans, dv.getDistributionPoint().getID()
								, dv.getProduct().getID(), dv.getSizeDefinition().getID(), dv.getFinishingMethod().getID(), -1L, dv.isProcessed(), dv.getDeliveryDate()
								, dv.getOrigin(),dv.getCauseNote()!=null?dv.getCauseNote().getID():-1L,dv.isUpdateRentQty(), dv.getSoilCountSubType(), dv.getReference()
								, dv.getWebOrderLine()==null?-1L:dv.getWebOrderLine().getID(),dv.getID(),dv.getReasonCode()!=null?dv.getReasonCode().getID():-1L
								,dv.getAdjustmentReason()!=null?dv.getAdjustmentReason().getID():-1L);
						if(delVarTemp!=null){
							delVarTemp.setAmount(delVarTemp.getAmount()+dv.getAmount());
							pdDeliveryVariations.storeInfo(trans, delVarTemp);
						}
						else
							throw ex;
					}
					catch(Exception e)
					{
						if(proxyPL != null)
							proxyPL.setMessage(res.getString(" proxyPL_Message28")+" "+dv.getID()+" "+res.getString(" proxyPL_Message29")+" "+pn.getNoteNumber());
						// Store failures for a single variation are only logged, so one bad line
						// does not stop the rest of the cancellation.
						ExceptionHandlerServer.addToLogOnly(new Timestamp(System.currentTimeMillis())+" exception-CancelPN- "+": "+pn.getNoteNumber()+" DV ID= "+dv.getID()+", "+e.getMessage());
					}
				}
			}

			//---------- delete DeliveryVariations that have the Packing note as cause note
			sc1.resetConditions();
			// The same criteria object is reused and cleared first, so the packing-note condition
			// does not combine with this cause-note condition.
			sc1.addCondition("causenote_id",1,Long.valueOf(pn.getID()),9);
			deliveryVariations = null;

			try
			{
				deliveryVariations = pdDeliveryVariations.getAllWithPackingNote(trans,sc1);
			}
			catch(Exception e)
			{
				if(proxyPL != null)
					proxyPL.setMessage(res.getString("proxyPL_Message108")+" "+pn.getNoteNumber());
				ExceptionHandlerServer.handle(e);
			}

			// Unprocessed ones are removed, processed ones are reversed by a new unprocessed variation.

			if(deliveryVariations != null)
			{
				Iterator it2 = deliveryVariations.iterator();
				while(it2.hasNext())
				{
					DeliveryVariations dv = (DeliveryVariations)it2.next();

					if(dv.isProcessed() == false)
					{
						try
						{
							pdDeliveryVariations.remove(trans,dv.getID());
						}
						catch(Exception e)
						{
							if(proxyPL != null)
								proxyPL.setMessage(res.getString("proxyPL_Message109")+" "+dv.getID()+" "+res.getString(" proxyPL_Message29")+" "+pn.getNoteNumber());
							ExceptionHandlerServer.handle(e);
						}
					}
					else
					{
						try
						{
							dv.setProcessed(false);
							dv.setPackingNote(null);
							// A processed variation has already taken effect, so it is kept and
							// reversed by a new unprocessed copy with the opposite sign, e.g. an
							// amount of 12 produces a new line of -12.
							dv.setAmount(dv.getAmount()*-1);
							pdDeliveryVariations.create(trans,dv);
						}
						catch(UniqueConstrainedException ex) // merge into the existing variation with the same unique index
						{
							// The unique-index lookup passes -1L for the packing note because it
							// was cleared just above, and passes the variation's own ID, which the
							// lookup may use to exclude it.
							DeliveryVariations delVarTemp=pdDeliveryVariations.getDeliveryVariationsByUniqueIndex(trans, dv.getDistributionPoint().getID()
									, dv.getProduct().getID(), dv.getSizeDefinition().getID(), dv.getFinishingMethod().getID(), dv.getPackingNote()!=null?dv.getPackingNote().getID():-1L, dv.isProcessed(), dv.getDeliveryDate()
									, dv.getOrigin(),dv.getCauseNote()!=null?dv.getCauseNote().getID():-1L,dv.isUpdateRentQty(), dv.getSoilCountSubType(), dv.getReference()
									, dv.getWebOrderLine()==null?-1L:dv.getWebOrderLine().getID(),dv.getID(),dv.getReasonCode()!=null?dv.getReasonCode().getID():-1L
									,dv.getAdjustmentReason()!=null?dv.getAdjustmentReason().getID():-1L);
							if(delVarTemp!=null){
								delVarTemp.setAmount(delVarTemp.getAmount()+dv.getAmount());
								pdDeliveryVariations.storeInfo(trans, delVarTemp);
							}
							else
								throw ex;
						}
					}
				}
			}
			//------------------- set last pack date for standarddelivery to null ---------------

			ArrayList standardDeliveries = null;

			try
			{
				// Standard deliveries are matched by distribution point, sequence number and
				// delivery date, not by the note ID.
				standardDeliveries = pdStandardDelivery.getDeliveryStandardsForPackingNote(trans, pn.getDistributionPoint().getID(), pn.getSequenceNumber(), pn.getDeliveryDate());
			}
			catch(Exception e)
			{
				if(proxyPL != null)
					proxyPL.setMessage(res.getString("proxyPL_Message110")+" "+pn.getNoteNumber());
				ExceptionHandlerServer.handle(e);
			}

			if(standardDeliveries != null)
			{
				// set the last pack date of this standard delivery to null

				Iterator it3 = standardDeliveries.iterator();
				while(it3.hasNext())
				{
					StandardDelivery sd = (StandardDelivery)it3.next();
					// Clearing the last pack date lets this standard delivery be packed again for
					// this date.
					sd.setLastPackingDate(null);

					try
					{
						pdStandardDelivery.store(trans,sd);
					}
					catch(Exception e)
					{
						if(proxyPL != null)
							proxyPL.setMessage(res.getString(" proxyPL_Message30")+" "+sd.getID()+" "+res.getString(" proxyPL_Message29")+" "+pn.getNoteNumber());
						ExceptionHandlerServer.handle(e);
					}
				}
			}
			ExceptionHandlerServer.addToLogOnly(new Timestamp(System.currentTimeMillis())+" CancelPN-- "+": "+pn.getNoteNumber()+" ,DV IDs= "+dvIDs+"], "+res.getString("restore_DV")+" "+restoreDV);
			pdCleanCountDelivery.restoreCleanCounts(trans,pn.getID());
		}
		//----------------- Delete all Bag Tags that are related to this Packing note.
		if(hasBagTags())
		{
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("PACKINGNOTE", 1, Long.valueOf(pn.getID()), 9);
			// Only bag tags of the note that are in the stay returned for 6 and 10 are removed.
			sc.addCondition("STAY", 1, Long.valueOf(pdStay.getStayID(trans,6,10)), 9);
			ArrayList bagTagsToDelete = new ArrayList();
			bagTagsToDelete=pdBagTag.getCollection(trans, sc);
			Iterator it=bagTagsToDelete.iterator();
			while(it.hasNext())
			    pdBagTag.remove(trans, ((BagTag)it.next()).getID());
		}

		// Delete all related Rental Quantity Adjustment lines of this packing note
		if(restoreDV)
			pdRentalQuantityAdjustment.deleteRelatedRQAperPN(trans,pn.getNoteNumber());

		//Delivery Scan & Straight Even Return
		pdStraightEvenReturn.updateRecordsForCancelPackingNote(trans,pn.getID());
		// Duplicates are deleted before the restore so each scan is restored once; the scans tied
		// to the note are deleted only after the restore has read them.
		pdDeliveryScan.deleteDeliveryscanDuplicates(trans,pn.getID(),-1L);
		pdDeliveryScan.restoreAllForCancelPackingNote(trans,pn.getID(),-1L);
		pdDeliveryScan.deleteAllDeliveryScansForCancelPackingNote(trans,pn.getID());
	}
}
