package obvatia.bl.delivery;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.product.IPDProduct;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProxyCallbackProgressListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Turns a built packing note into stored packing notes, bulk packing note lines and linked
 * delivery variations, all within the caller's transaction.
 */
public class PackingNoteGenerator extends MethodObject
{
    ABSResourceBundle res;

    private Session session;
    private IPDDeliveryVariations pdDeliveryVariations;
    private IPDPackingNote pdPackingNote;
    private IPDPackingNoteLine pdPackingNoteLine;
    private IPDRouteControl pdRouteControl;
    private IPDProduct pdProduct;
    private boolean hasLoadOptimiser;
    private boolean isCalledFromDeliveryVarForm=false;
    private boolean hasFixedDeliveryAdjustCirc;
    private boolean hasRelatedLoanBilling;

    public static class MyLoadOptimizerDeliveryVariationsComparator implements Comparator
    {
        public int compare(Object obj1, Object obj2)
        {
            DeliveryVariations dv1=(DeliveryVariations)obj1;
            DeliveryVariations dv2=(DeliveryVariations)obj2;
            if(dv1!=null && dv2!=null)
            {
                // The product of the two amounts is negative only when the signs differ, so a
                // negative amount sorts before a positive one. A zero amount never counts as a
                // sign difference.
                if(dv1.getAmount()*dv2.getAmount()<0) //different signs
                {
                    if(dv1.getAmount()<0 && dv2.getAmount()>0)
                        return -1;
                    else
                        return 1;
                }
                else if((dv1.getReasonCode()!=null && !dv1.getReasonCode().equals(dv2.getReasonCode())) || dv1.getOrigin()!=dv2.getOrigin()) //reason code with inventory trigger 11 or origin 1 always first
                {
                    // Once the signs match, a reason code with inventory trigger 11 or origin 1
                    // sorts first. The test looks only at dv1, so when neither or both qualify the
                    // result depends on argument order and the ordering is not symmetric.
                    if((dv1.getReasonCode()!=null && dv1.getReasonCode().getInventoryTrigger()==11) || dv1.getOrigin()==1)
                        return -1;
                    else
                        return 1;
                }
                else
                    return 0;
            }
            else
                return 0;
        }
    }


	/**
	 * Returns the newly created packing notes, plus the bulk packing note when it is created here.
	 * Delivery variations that get written or merged are removed from processedDelVars, so the
	 * caller's list is changed.
	 */
	private ArrayList savePackingNote(ProxyCallbackProgressListener proxyPL,
																	  Transaction trans,
                                                                      PackingNote packNote,
                                                                      RouteControl routeControl,
                                                                      RouteStop rs,
                                                                      ArrayList processedDelVars,
                                                                      int noOfCopies,
																	  boolean connectAllDelvars,
																	  PackingNote bulkPackingNote,
																	  boolean isGeneratingZeroLines) throws ServerArchipelException
	{
        ArrayList generatePackNotes = new ArrayList();

        /*
            If it is not called from Delivery Var Form and the packing note has nothing to deliver,
            skip it when such a packing note exists already.
         */
        if (!isCalledFromDeliveryVarForm && isGeneratingZeroLines && getToBeDeliveredAmount(packNote) == 0)
        {
            if (pdPackingNote.isPackingNoteFound(trans, packNote.getDistributionPoint().getID(),
                                                 packNote.getDeliveryDate(), packNote.getOrigin(),
                                                 packNote.getPlantDepartment().getID(),
                                                 packNote.getBulkPackingNoteID()))
            {
                return generatePackNotes;
            }
        }

		if(routeControl!=null)
        {
			// A route control without a driver inherits the route's driver before it is saved.
			if(routeControl.getDriver()==null && rs.getRoute()!=null)
			{
				routeControl.setDriver(rs.getRoute().getDriver());
			}
            // Packing status 2 is set on the object and also written directly for an existing
            // route control. An ID of -1 means the route control has not been stored yet.
            routeControl.setPackingstatus(2);
            if(routeControl.getID()==-1)
            {
                pdRouteControl.create(trans, routeControl);
            }
            else
                pdRouteControl.updateRouteControlPackingStatus(trans, routeControl.getID(),2);
        }
        ArrayList packingNotes=new ArrayList();
		// This same condition guards the copying of lines to the bulk note further down, so the
		// two checks must stay identical.
		if(bulkPackingNote!=null && !packNote.isStraightEvenReturn() && !packNote.getDistributionPoint().getDepartment().isExcludeFromBulkDelivery())
		{
            if(bulkPackingNote.getID()==-1)
            {
                // Note number 0 is set before create, which assigns the number shown in the
                // progress message.
                bulkPackingNote.setNoteNumber(0);
                pdPackingNote.create(trans,bulkPackingNote);
                pdPackingNote.setBulkPackingNote(trans,bulkPackingNote.getID());
                if(proxyPL!=null)
                {
                    proxyPL.setMessage("\t" + res.getString("_Create_bulk_packing_note") + " " + bulkPackingNote.getNoteNumber() );
                    proxyPL.addProcessedObject(bulkPackingNote.createVO());
                }
                generatePackNotes.add(bulkPackingNote);
            }
            else
            {
                // An existing bulk note is locked so that concurrent runs merge their line amounts
                // into it one at a time.
                pdPackingNote.lockAndGetUpdateInfo(trans,bulkPackingNote);
            }

            // When the bulk note has origin 6, the individual note gets the cancelled status "40"
            // and only the bulk note carries the quantities.
            if(bulkPackingNote.getOrigin()==6)
            {
                packNote.setStatus(new Status(AppServer.getInstance().getStatusID("PN", "40", session.getLocale())));
                packNote.getStatus().setCode("40");
            }


            // This must be set before the notes are created, so each stored note points to its
            // bulk note.
            packNote.setBulkPackingNoteID(bulkPackingNote.getID());
		}

		// check for load optimizer
        // otherwise it will still save the packing note as normal
        // also load optimizer will not work for bulk circuit
        // in case of customer ANG or SHL - use old version of code
        if(hasLoadOptimiser && bulkPackingNote==null && packNote.getDistributionPoint().getDepartment().getCustomer().isAutoLoadPacking())
        {
            boolean isCustomerANG=false;
            boolean isCustomerSHL=false;

            String customerCode=AppServer.getInstance().getDatabaseCode();
            if(customerCode!=null)
            {
                if("ANG".equalsIgnoreCase(customerCode))
                    isCustomerANG=true;

                if("SHL".equalsIgnoreCase(customerCode))
                    isCustomerSHL=true;
            }

            if(isCustomerANG || isCustomerSHL)
                packingNotes.addAll(old_splitPackingNotesToCarts(trans, packNote));
            else
                packingNotes.addAll(splitPackingNotesToCarts(trans, packNote));
        }
        else
            packingNotes.add(packNote);

        Iterator it=packingNotes.iterator();

        while(it.hasNext())
        {
            PackingNote pn=(PackingNote)it.next();
            // Only the first line's product decides the invoice and internal processing business
            // units. A note without lines fails here.
            PackingNoteLine pnl=(PackingNoteLine)pn.getAllPackingNoteLines().get(0);
            BusinessUnit invBU=pdProduct.getInvoiceBusinessUnit(trans, pn.getDistributionPoint().getDepartment().getCustomer().getID(), pnl.getProduct().getID());
            if(invBU!=null)
                pn.setInvoiceBU(invBU);

            // internal processing business unit of the product, if one is set up
            BusinessUnit internalBU=pdProduct.getInternalProcessingBusinessUnitForProduct(trans, pn.getProcessBU().getID(), pn.getDistributionPoint().getDepartment().getCustomer().getID(), pnl.getProduct().getID());
            if(internalBU!=null)
                pn.setInternalProcessingBU(internalBU);

            long statusCancelled = AppServer.getInstance().getStatusID("PN", "40", session.getLocale());

            // Each copy stores the same object again. Resetting the note number and taking a fresh
            // ID from create gives every copy its own note, but the list then holds the same
            // instance noOfCopies times.
            for (int i=0;i<noOfCopies;i++)
            {
                pn.setNoteNumber(0);

                // Fixed Delivery with nothing to deliver: the packing note is created with the cancelled status

                if(hasFixedDeliveryAdjustCirc && getToBeDeliveredAmount(pn)==0)
                {
                    pn.setStatus(new Status(statusCancelled));
                    pn.setSequenceNumber((byte)2);
                }

                pn.setID(pdPackingNote.create(trans,pn));

                if(proxyPL!=null)
                {
                    if (pn.getStatus().getID() == statusCancelled)
                    {
                        proxyPL.setMessage("\t\t" + res.getString("_Create_cancel_packing_note") + " " + pn.getNoteNumber());
                    }
                    else
                    {
                        proxyPL.setMessage("\t\t" + res.getString("_Create_packing_note") + " " + pn.getNoteNumber());
                    }
                    proxyPL.addProcessedObject(pn.createVO());
                }
                generatePackNotes.add(pn);
            }
        }

		if(bulkPackingNote!=null && !packNote.isStraightEvenReturn() && !packNote.getDistributionPoint().getDepartment().isExcludeFromBulkDelivery())
		{
			Iterator itLines=packNote.getAllPackingNoteLines().iterator();
			while(itLines.hasNext())
			{
				PackingNoteLine pnline=(PackingNoteLine)itLines.next();
				int savToBeDelivered=pnline.getToBeDeliveredAmount();
				int savStandard=pnline.getStandardAmount();
				int savVarAmount=pnline.getVariationAmount();
				// The line objects of packNote are reused and moved onto the bulk note. An ID of
				// -1 makes create insert them as new rows, and after this loop packNote's lines
				// point to the bulk note.
				pnline.setID(-1);
				pnline.setPackingNote(bulkPackingNote);
				// Quantities are scaled by the copy count. For example, 5 to deliver with 3 copies
				// gives 15 on the bulk line.
				pnline.setToBeDeliveredAmount(savToBeDelivered*noOfCopies);
				pnline.setVariationAmount(savVarAmount*noOfCopies);
				pnline.setStandardAmount(savStandard*noOfCopies);

				// Delivery, placement and replacement data belong to the individual notes and are
				// cleared on the bulk line.
				pnline.setDeliveredAmount(0);
				pnline.setDeliveredCogQty(0);

				pnline.setLocation(null);
				pnline.setRemarkForPackingInstructions(null);
				pnline.setAutoReplacementQty(0);
				pnline.setReplacementQty(0);
				pnline.setReplacementLossQty(0);
				pnline.setUpdateRentQty(0);

				pnline.setOrigin(1);

				try
				{
					pdPackingNoteLine.create(trans,pnline,false);
				}
				catch(UniqueConstrainedException uce)
				{
					// A bulk line for the same product, size and finishing method already exists,
					// so the scaled amounts are passed to it instead of creating a new line.
					pdPackingNoteLine.updateBulkPackingNoteLine(trans, bulkPackingNote.getID(),pnline.getProduct().getID(),
                                                                pnline.getSizeDefinition().getID(),
                                                                pnline.getFinishingMethod().getID(),
                                                                savToBeDelivered*noOfCopies,
                                                                savVarAmount*noOfCopies,
                                                                savStandard*noOfCopies);
				}
			}
		}

		// Load optimiser branch. Only stored, fully processable variations (ID > 0 and not
		// only-processed) are distributed over the split cart notes. They are returned to
		// processedDelVars afterwards.
		if(hasLoadOptimiser && bulkPackingNote==null && packNote.getDistributionPoint().getDepartment().getCustomer().isAutoLoadPacking())
		{
			// splitting off the stored delivery variations that are not only processed
			ArrayList delVarsSplit=new ArrayList();
			Iterator itDelVarsSplit=processedDelVars.iterator();
			while(itDelVarsSplit.hasNext())
			{
				DeliveryVariations delVars=(DeliveryVariations)itDelVarsSplit.next();
				if(delVars.getID()>0 && !delVars.isOnlyProcessed())
				{
					delVarsSplit.add(delVars);
					itDelVarsSplit.remove();
				}
			}

				// make all delivered amounts to zero
				if(packingNotes.size()>0)
				{
					Iterator itPN=packingNotes.iterator();
					while(itPN.hasNext())
					{
						PackingNote pn=(PackingNote)itPN.next();
						Iterator itLines=pn.getAllPackingNoteLines().iterator();
						while(itLines.hasNext())
						{
							PackingNoteLine pnl=(PackingNoteLine)itLines.next();
							// DeliveredAmountNoPickup is used as a scratch counter for filling
							// lines. It starts at zero here and is reset again after distribution.
							pnl.setDeliveredAmountNoPickup(0);
						}
					}
				}

				// main part
				/*
				Main idea is:
				1. sort delivery variations as following
				 - negative amounts before positive ones
				 - then reason code with inventory trigger 11 or origin 1 first
				 2. for each delivery variations
				 a. find packing note line  where product,size,finishing is same and delivered < to be delivered
						if found than
                           1. attach delivery to packing note
						  2. increase delivered amount
                        3. delivery variations is linked to packing note
                    b. if the amount does not fit, a supplementary delivery variation fills up the line
				  3. afterwards all of them are processed together with the ones that were not split off
				 */

				// Delivery Variations check the packing notes for related quantities
				// without taking the pickup quantities into account.

				Collections.sort(delVarsSplit,new MyLoadOptimizerDeliveryVariationsComparator());

				// 2 for each delivery variations
				if(delVarsSplit.size()>0)
				{
					Iterator itDelVars=delVarsSplit.iterator();
					while(itDelVars.hasNext())
					{
						DeliveryVariations delVars=(DeliveryVariations)itDelVars.next();
						boolean delVarLinked=false;
						// find packing note line

						if(packingNotes.size()>0)
						{
							Iterator itPN=packingNotes.iterator();
							// The search over notes stops once the variation fits completely. A
							// split part does not stop it, so the remainder goes on to later
							// matching lines.
							while(itPN.hasNext() && !delVarLinked)
							{
								PackingNote pn=(PackingNote)itPN.next();
								Iterator itLines=pn.getAllPackingNoteLines().iterator();
								while(itLines.hasNext())
								{
									PackingNoteLine pnl=(PackingNoteLine)itLines.next();
									if(delVars.getProduct().getID()==pnl.getProduct().getID()
										 && delVars.getSizeDefinition().getID()==pnl.getSizeDefinition().getID()
										 && delVars.getFinishingMethod().getID()==pnl.getFinishingMethod().getID()
										 && pnl.getToBeDeliveredAmount()>pnl.getDeliveredAmountNoPickup()
										 )
									{
										// with related loan billing, a positive variation that is no count correction
										// does not start from a negative delivered amount

										if(hasRelatedLoanBilling && delVars.getAmount()>0 && delVars.getOrigin()!=1
                                            && (delVars.getReasonCode()==null || delVars.getReasonCode().getInventoryTrigger()!=11) && pnl.getDeliveredAmountNoPickup()<0)
											pnl.setDeliveredAmountNoPickup(0);
										
										// For example, with 10 to deliver, 7 already filled and a
										// variation of 5, the 5 does not fit. A supplementary
										// variation of 3 is created and linked, and the original
										// drops to 2 and looks for another line.
										if(pnl.getToBeDeliveredAmount()>=pnl.getDeliveredAmountNoPickup()+delVars.getAmount())
										{
											delVars.setPackingNote(pn);
											pnl.setDeliveredAmountNoPickup(pnl.getDeliveredAmountNoPickup()+delVars.getAmount());
											pdDeliveryVariations.store(trans,delVars);
											delVarLinked=true;
										}
										else
										{
											// create new delvars suplimentary to fill in packing note
											DeliveryVariations dvSupplimentary=(DeliveryVariations)delVars.makeCopy();
											dvSupplimentary.setID(-1);
											dvSupplimentary.setAmount(pnl.getToBeDeliveredAmount()-pnl.getDeliveredAmountNoPickup());
                                            dvSupplimentary.setPackingNote(pn);
											pnl.setDeliveredAmountNoPickup(pnl.getDeliveredAmountNoPickup()+dvSupplimentary.getAmount());
                                            delVars.setAmount(delVars.getAmount()-dvSupplimentary.getAmount());
                                            pdDeliveryVariations.create(trans,dvSupplimentary);
											// A remainder that finds no line keeps its old packing
											// note link and is handled in the general loop below.
											delVarLinked=false;
										}
									}
								}
							}
						}
					}
				}
            //reset the delivered amounts to 0 again
            if(packingNotes.size()>0)
            {
                Iterator itPN=packingNotes.iterator();
                while(itPN.hasNext())
                {
                    PackingNote pn=(PackingNote)itPN.next();
                    Iterator itLines=pn.getAllPackingNoteLines().iterator();
                    while(itLines.hasNext())
                    {
                        PackingNoteLine pnl=(PackingNoteLine)itLines.next();
                                    pnl.setDeliveredAmountNoPickup(0);
                    }
                }
            }

			// delvarsplit goes back to the processedDelVars
			processedDelVars.addAll(delVarsSplit);
			if(packingNotes!=null && packingNotes.size()>0)
			{
				// Checks the stored split variations against the cart notes after distribution.
				pdDeliveryVariations.verifyIfAnySplitedDvISNotMatching(trans,packingNotes);
			}
		}

        Iterator itDelVars=processedDelVars.iterator();



        while(itDelVars.hasNext())
        {
            DeliveryVariations delVars=(DeliveryVariations)itDelVars.next();
			// Only-processed variations are marked processed without a packing note and kept in
			// the list.
			if(delVars.isOnlyProcessed())
			{
				delVars.setPackingNote(null);
				delVars.setProcessed(true);
				if(proxyPL!=null)
					proxyPL.setMessage("\t\t" + res.getString("The_Following_Product") + " " + delVars.getProduct().getCode() + " " + res.getString("having") + res.getString("msgSPSize") + " " + delVars.getSizeDefinition().getCode() + " "
                                         + res.getString("and") + res.getString("Finishing_Method") + " " + delVars.getFinishingMethod().getCode() + " " + res.getString("not_active_counted_and_processed"));
				pdDeliveryVariations.storeInfo(trans,delVars);
			}
			else
			{
				if(delVars.getID()==-1)
				{
                    // A new variation is written only when packNote caused it or when all
                    // variations are to be connected. Otherwise it stays in the list for a later
                    // note.
                    if(delVars.getCauseNote().equals(packNote) || connectAllDelvars)
					{
                        // The cause note is replaced by the matching generated note before insert,
                        // and this value is also part of the unique key.
                        delVars.setCauseNote(getMatchingPackingNote(delVars, packingNotes));
                        try
                        {
                            pdDeliveryVariations.create(trans,delVars);
                        }
                        catch (UniqueConstrainedException ex)
                        {
                            //look up the existing delivery variation with the same unique key
                            DeliveryVariations delVarTemp = pdDeliveryVariations.getDeliveryVariationsByUniqueIndex(trans,
                                delVars.getDistributionPoint().getID(),
                                delVars.getProduct().getID(),
                                delVars.getSizeDefinition().getID(),
                                delVars.getFinishingMethod().getID(),
                                (delVars.getPackingNote()!=null) ? delVars.getPackingNote().getID() : -1,
                                delVars.isProcessed(),
                                delVars.getDeliveryDate(),
                                delVars.getOrigin(),
                                (delVars.getCauseNote()!=null) ? delVars.getCauseNote().getID() : -1,
                                delVars.isUpdateRentQty(),
                                delVars.getSoilCountSubType(),
                                delVars.getReference(),
                                delVars.getWebOrderLine()==null ? -1 : delVars.getWebOrderLine().getID(),
                                delVars.getID(),
                                (delVars.getReasonCode()!=null) ? delVars.getReasonCode().getID() : -1,
                                (delVars.getAdjustmentReason()!=null) ? delVars.getAdjustmentReason().getID() : -1);

                            // An insert that collides with no existing row is rethrown, which
                            // aborts the whole save.
                            if (delVarTemp == null)
                            {
                                throw ex;
                            }

                            //add the amount to the existing delivery variation
                            delVarTemp.setAmount(delVarTemp.getAmount()+delVars.getAmount());
                            pdDeliveryVariations.storeInfo(trans,delVarTemp);
                        }
                        itDelVars.remove();
					}
				}
				else
				{
                    // Stored variations are written when they have no stored note, when they
                    // belong to this note, or when connectAllDelvars is set.
                    if((delVars.getPackingNote()==null || delVars.getPackingNote().getID()==-1 || delVars.getPackingNote().equals(packNote)) || connectAllDelvars)
					{
                        // In case of Load Optimizer customer, delivery variation should already be linked to packing note set by user.
                        if(!hasLoadOptimiser
                                || bulkPackingNote!=null
                                    || !packNote.getDistributionPoint().getDepartment().getCustomer().isAutoLoadPacking()
                                        || delVars.getPackingNote()==null
                                            || delVars.getPackingNote().getID()==-1)
                        {
                            delVars.setPackingNote(getMatchingPackingNote(delVars, packingNotes));
                            try
                            {
                                pdDeliveryVariations.store(trans,delVars);
                            }
                            catch (UniqueConstrainedException ex)
                            {
                                //look up the existing delivery variation with the same unique key
                                DeliveryVariations delVarTemp = pdDeliveryVariations.getDeliveryVariationsByUniqueIndex(trans,
                                    delVars.getDistributionPoint().getID(),
                                    delVars.getProduct().getID(),
                                    delVars.getSizeDefinition().getID(),
                                    delVars.getFinishingMethod().getID(),
                                    (delVars.getPackingNote()!=null) ? delVars.getPackingNote().getID() : -1,
                                    delVars.isProcessed(),
                                    delVars.getDeliveryDate(),
                                    delVars.getOrigin(),
                                    (delVars.getCauseNote()!=null) ? delVars.getCauseNote().getID() : -1,
                                    delVars.isUpdateRentQty(),
                                    delVars.getSoilCountSubType(),
                                    delVars.getReference(),
                                    delVars.getWebOrderLine()==null ? -1 : delVars.getWebOrderLine().getID(),
                                    delVars.getID(),
                                    (delVars.getReasonCode()!=null) ? delVars.getReasonCode().getID() : -1,
                                    (delVars.getAdjustmentReason()!=null) ? delVars.getAdjustmentReason().getID() : -1);

                                if (delVarTemp == null)
                                {
                                    throw ex;
                                }

                                //add the amount to the existing delivery variation and remove this one
                                delVarTemp.setAmount(delVarTemp.getAmount()+delVars.getAmount());
                                pdDeliveryVariations.storeInfo(trans,delVarTemp);
                                // After its amount has been merged into the row with the same key,
                                // the stored duplicate is deleted.
                                pdDeliveryVariations.remove(trans,delVars.getID());
                            }
                        }
                        // This is removed from the list even when the load optimiser check skipped
                        // the store.
                        itDelVars.remove();
					}
				}
			}
        }
		return generatePackNotes;

	}

    /*
        Builds the reversing temporary loan delivery variation: negated amount, delivered at the end date,
        caused by the packing note of the original one.
     */
    public DeliveryVariations fillDeliveryVariationsForTemporaryLoan(DeliveryVariations delVars)
    {
        // makeCopy carries over all remaining fields. Only the ones listed here differ from the
        // original.
        DeliveryVariations tempLoanDelVars = (DeliveryVariations) delVars.makeCopy();
        tempLoanDelVars.setID(-1);
        // For example, a loan of 20 gives a return of -20 on the end date, which cancels out the
        // loan quantity in the rent.
        tempLoanDelVars.setAmount(delVars.getAmount() * -1);
        tempLoanDelVars.setDeliveryDate(delVars.getEndDate());
        tempLoanDelVars.setUpdateRentQty(true);
        tempLoanDelVars.setPackingNote(null);
        // The new variation has no packing note yet. It is caused by the note the original was
        // delivered on, which may be null.
        tempLoanDelVars.setCauseNote(delVars.getPackingNote());
        tempLoanDelVars.setProcessed(false);
        tempLoanDelVars.setEndDate(null);
        return tempLoanDelVars;
    }

}
