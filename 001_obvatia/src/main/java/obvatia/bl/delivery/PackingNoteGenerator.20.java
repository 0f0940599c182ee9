package obvatia.bl.delivery;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.customer.StandardDeliveryAmntDetails;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.product.PackContents;
import obvatia.bl.product.Product;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.product.IPDPackContents;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

public class PackingNoteGenerator extends MethodObject
{
    ABSResourceBundle res;
    private IPDProductListPerCustomer pdProductListPerCustomer;
    private IPDDeliveryVariations pdDeliveryVariations;
    private IPDPackingNoteLine pdPackingNoteLine;
    private IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;
    private IPDReasonCode pdReasonCode;
    private IPDPackContents pdPackContent;

    private boolean allowDuplicteCPL;
    private boolean hasRelatedLoanBilling;
    int shortageOverdelivery;
    /** Method to add delivery variations to packing note, if packing note has lines for delivery 
     * variation product/size/finishingmethod. 
     * If packing note line for the delivery variation does not exist, a new line is formed
     * with values for that delivery variation.
     * @param pn PackingNote
     * @return ArrayList
     *
     */
    public ArrayList addToDeliveryNote(Transaction trans, PackingNote pn, ArrayList delVarID,boolean isToBeDeliveredForAddToPN ) throws ServerArchipelException
    {
        // The iterator is taken before the null check below, so a null delVarID throws here
        // instead of returning null; any exception in the loop rolls back the transaction and the
        // method returns null.
        Iterator itDelVar = delVarID.iterator();
        ArrayList delVarReturned = new ArrayList();

        // Null means nothing was applied: a null packing note or an empty id list gives null, not
        // an empty list.
        if(pn == null || delVarID == null || delVarID.size() == 0)
            return null;

        // Holds the variations that already formed a new line in this call. A later variation with
        // the same distribution point, product, size and finishing method is then not given a
        // second line; its amount is not added to the first line either.
        ArrayList verifDelVar = new ArrayList();

        try
        {
            while(itDelVar.hasNext())
            {
                long idDV = ((Long)itDelVar.next()).longValue();
                DeliveryVariations delVars = new DeliveryVariations(idDV);
                pdDeliveryVariations.loadInfo(trans, delVars);


                ArrayList pns = new ArrayList();
                pns.add(pn);
                // The note is passed as a one-element list because the matcher searches a list of
                // packing notes; this looks only among lines already in memory on the note.
                PackingNoteLine pnl = getMatchingPackingNoteLine(delVars,pns );
                long pnlID=0;
                // Only a stored note (id > 0) can be searched in the database; for an unsaved note
                // a missing line in memory always leads to a new line.
                if (pnl == null && pn.getID() > 0)
                {
                    try
                    {
                        pnlID = pdPackingNoteLine.getPackingNoteLine(trans,pn.getID(),
                                    delVars.getProduct().getID(),
                                    delVars.getSizeDefinition().getID(),
                                    delVars.getFinishingMethod().getID());
                        if (pnlID > 0)
                        {
                           pnl= new PackingNoteLine(pnlID);
                           pnl.setProduct(delVars.getProduct());
                           pnl.setSizeDefinition(delVars.getSizeDefinition());
                           pnl.setFinishingMethod(delVars.getFinishingMethod());
                           pnl.setID(pnlID);
                           pdPackingNoteLine.loadInfo(trans, pnl);
                        }

                    }
                    catch(Exception ex)
                    {
                        // A failed lookup is only logged, so it is handled like "no line found"
                        // and a new line may be created.
                        ExceptionHandlerServer.handleWithLogOnly(ex,ex.getMessage());
                    }
                }
                if(pnl != null)
                {
                    pnl.setProduct(delVars.getProduct());
                    pnl.setSizeDefinition(delVars.getSizeDefinition());
                    pnl.setFinishingMethod(delVars.getFinishingMethod());
                    // pnlID stays 0 when the line was found in memory, so its own id is kept.
                    if (pnlID > 0)
                    {
                        pnl.setID(pnlID);
                    }
                    pdPackingNoteLine.loadInfo(trans,pnl);

                    //set quantity
                    if(isToBeDeliveredForAddToPN){
                        // Adding to a planned delivery raises the to-be-delivered amount;
                        // otherwise the amount goes to delivered, below. Both paths raise the
                        // variation amount.
                        pnl.setToBeDeliveredAmount(pnl.getToBeDeliveredAmount() + delVars.getAmount());

                        // Pack contents are looked up as of the note's delivery date. A null
                        // result means the product is not handled as a pack here.
                        ArrayList contents = pdPackContent.getAggregateContent(trans, pnl.getProduct().getID(),pn.getDeliveryDate());

                        if (contents != null){
                            //Must set product pack contents
                            pnl.getProduct().setAllPackContents(contents);
                            pnl.getProduct().setPack(true);
                            for(final Iterator it = contents.iterator();it.hasNext();)
                            {
                                PackContents packContent = (PackContents)it.next();
                                // Existing content rows are never updated; only missing components
                                // are created, so repeated calls do not duplicate them.
                                if(!pdPackingNoteLine.existsPackingNoteLineContentForPNL(trans,pnl.getID(),
                                    packContent.getProduct().getID(),
                                    packContent.getSizeDefinition().getID(),
                                    packContent.getFinishingMethod().getID()))
                                {
                                    pdPackingNoteLine.createPackingNoteLineContents(trans,
                                            pnl,
                                            packContent.getProduct().getID(),
                                            packContent.getSizeDefinition().getID(),
                                            packContent.getFinishingMethod().getID(),
                                            packContent.getAmount() + delVars.getAmount());
                                }
                            }
                        }
                    }else{
                        pnl.setDeliveredAmount(pnl.getDeliveredAmount() + delVars.getAmount());
                    }

                    pnl.setVariationAmount(pnl.getVariationAmount() + delVars.getAmount());

                    // A variation that updates rent quantity adds to the line's rent-update total.
                    // One that does not replaces the line's adjustment reason, so the last such
                    // variation processed sets it.
                    if(delVars.isUpdateRentQty())//Check if the delivery variation update rental qty or not.
                    {
                        pnl.setUpdateRentQty(pnl.getUpdateRentQty() + delVars.getAmount());
                    }
                    else
                    {
                        pnl.setAdjustmentReason(delVars.getAdjustmentReason());
                    }

                    //set connection to packingnote

                    pnl.setPackingNote(pn);
                    pdPackingNoteLine.store(trans,pnl);

                    // One line may be hit by several variations; it is returned once.
                    if(!delVarReturned.contains(pnl))
                        delVarReturned.add(pnl);
                    
                }
                else
                {
                    //Negative delivery variation cannot form a new line - fail
                    if(delVars.getAmount() < 0)
                        throw new ServerArchipelException(res.getString("msgAddToExistingMinusDV"));

                    //Check  isDelVar can be added to the same packing note line
                    Iterator itList = verifDelVar.iterator();
                    boolean foundDelVar = false;
                    while(itList.hasNext() && !foundDelVar)
                    {
                        DeliveryVariations delVarList = (DeliveryVariations)itList.next();
                        if(delVarList.getDistributionPoint().getID() == delVars.getDistributionPoint().getID()
                           && delVarList.getProduct().getID() == delVars.getProduct().getID()
                           && delVarList.getSizeDefinition().getID() == delVars.getSizeDefinition().getID()
                           && delVarList.getFinishingMethod().getID() == delVars.getFinishingMethod().getID())
                        {
                            foundDelVar = true;
                        }
                    }
                    //If not found, create new packing note line
                    if(!foundDelVar)
                    {
                        int amount = delVars.getAmount();
                        int minQty = 0;
                        ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(
                                                                        trans,
                                                                        pn.getDeliveryDate(),
                                                                        pn.getDistributionPoint().getDepartment().getCustomer().getID(),
                                                                        delVars.getProduct().getID(),
                                                                        delVars.getSizeDefinition().getID(),
                                                                        delVars.getFinishingMethod().getID());

                         //Get min delivery quantity - check if exist any rental prodct list for corrent customer and get min delivery qty
                         if (plpc!=null && plpc.getBillingMethod()== 2  )
                         {
                            if (plpc.getMinimumQuantity()>0)
                            {
                            // get use the mimimum if it exists

                                minQty=plpc.getMinimumQuantity();
                            }else //if there is no minimum= then calculate from minturnarround
                            {
                                int newRentalAmount = pdRentalQuantityAdjustment.getRentAmountForCustomerAndProduct(
                                                                trans,
                                                                delVars.getDistributionPoint().getDepartment().getCustomer().getID(),
                                                                delVars.getProduct().getID(),
                                                                delVars.getSizeDefinition().getID(),
                                                                delVars.getFinishingMethod().getID(), pn.getDeliveryDate());
                                // The minimum is a percentage of the current rental amount,
                                // rounded up. Example: turnaround 15 and rental amount 42 give
                                // 6.3, so minQty is 7.
                                minQty=(int)ABSUtil.roundUp(plpc.getMinimumTurnAround()* newRentalAmount/100.0);
                            }

                         }

                         // if has minimum bigger than amount- then amount = minimum
                       if (minQty!=0 &&  minQty>amount)
                       {
                           amount=minQty;
                       }

                        PackingNoteLine packNoteLine = new PackingNoteLine();
                        packNoteLine.setDetPlantProductSettings(false);
                        packNoteLine.setProduct(delVars.getProduct());
                        packNoteLine.setSizeDefinition(delVars.getSizeDefinition());
                         packNoteLine.setFinishingMethod(delVars.getFinishingMethod());
                        packNoteLine.setLocation(null);
                        packNoteLine.setRemarkForPackingInstructions(null);
                        packNoteLine.setPackingNote(new PackingNote(pn.getID()));
                        // Fills plant settings such as bundle size and location for this
                        // distribution point. The returned object replaces the local one, so later
                        // settings must go on the returned line.
                        packNoteLine = pdPackingNoteLine.getProductPlantSettings( trans,
                                                              packNoteLine,
                                                              pn.getDistributionPoint().getID());
                       // Sets the line's max cart quantity for the note.
                       setMaxCartQty(trans,packNoteLine,pn);

                        int stdPackAmount = packNoteLine.getBundleQty();

                        // Rounds up to a whole number of standard packs, only when the bundle size
                        // exceeds 1 and the department uses standard pack amounts. Example: bundle
                        // 10 and amount 23 give 30, given that the helper returns the next
                        // multiple at or above the amount.
                        if(stdPackAmount>1)
	                        if(pn.getDistributionPoint().getDepartment().isStandardPackAmount())
			                    // Set X multiple of quantity to bee packed bigger than quantity (not current to be delivered)
                                   amount = (int) ABSUtil.getMultipleOfBiggerThan(stdPackAmount, amount);

                        if(isToBeDeliveredForAddToPN){
                            // The amounts are added to whatever the plant-settings lookup left on
                            // the line.
                            packNoteLine.setToBeDeliveredAmount(amount + packNoteLine.getToBeDeliveredAmount());
                        }else
                            packNoteLine.setDeliveredAmount(amount + packNoteLine.getDeliveredAmount());
                        packNoteLine.setVariationAmount( amount + packNoteLine.getVariationAmount() );

                        // The line is added to the result before create assigns its id. If
                        // equality depends on the id, the contains check runs on an unsaved line.
                        if(!delVarReturned.contains(packNoteLine))
                            delVarReturned.add(packNoteLine);

                        // The id must be set before the pack contents below, because content rows
                        // are keyed by the line id.
                        long pnlId = pdPackingNoteLine.create(trans,packNoteLine);
                        packNoteLine.setID(pnlId);

                        if(isToBeDeliveredForAddToPN){
                            ArrayList contents = pdPackContent.getAggregateContent(trans, packNoteLine.getProduct().getID(),pn.getDeliveryDate());
                            if (contents != null){
                                //Must set product pack contents
                                packNoteLine.getProduct().setAllPackContents(contents);
                                packNoteLine.getProduct().setPack(true);
                                for(final Iterator it = contents.iterator();it.hasNext();)
                                {
                                    PackContents packContent = (PackContents)it.next();
                                    if(!pdPackingNoteLine.existsPackingNoteLineContentForPNL(trans,packNoteLine.getID(),
                                        packContent.getProduct().getID(),
                                        packContent.getSizeDefinition().getID(),
                                        packContent.getFinishingMethod().getID()))
                                    {
                                        pdPackingNoteLine.createPackingNoteLineContents(trans,
                                                packNoteLine,
                                                packContent.getProduct().getID(),
                                                packContent.getSizeDefinition().getID(),
                                                packContent.getFinishingMethod().getID(),
                                                packContent.getAmount());
                                    }
                                }
                            }

                        }
                        verifDelVar.add(delVars);
                    }
                }
                try
                {
                    //Set new packingnote in delivery variation
                    if (pn.getID() > 0)
                    {
                            // An unsaved note (id <= 0) is not linked, so the variation is stored
                            // as processed with no packing note.
                            delVars.setPackingNote(pn);
                    }

                    delVars.setProcessed(true);

                    //check if already exist
                    DeliveryVariations delVarsExist = new DeliveryVariations();
                    // The copy is used as the key for the unique lookup. If a matching row exists,
                    // the copy's amount is increased and stored, and the processed variation is
                    // deleted, so one row holds the merged amount.
                    delVarsExist = (DeliveryVariations) delVars.makeCopy();
                    long idExist = -1;
                    int dvAmount = 0;

                    try
                    {
                        // A failed lookup is only logged and idExist stays -1, so the variation is
                        // stored as it is.
                        idExist=pdDeliveryVariations.getUnique(trans,delVarsExist);
                    }
                    catch(Exception ex)
                    {
                            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
                    }

                    //if it exists merge the amounts, otherwise store delivery variation
                    if (idExist > 0)
                    {
                        delVarsExist.setAmount(delVarsExist.getAmount() + delVars.getAmount());
                        pdDeliveryVariations.store(trans, delVarsExist);
                        pdDeliveryVariations.remove(trans, delVars.getID());
                    }
                    else
                        pdDeliveryVariations.store(trans,delVars);

                    try
                    {
                        // Total across existing variations matching the copy; a failed query
                        // leaves 0, which skips the correction below.
                        dvAmount = pdDeliveryVariations.getExistenDeliveryVariationsTotalAmount(trans,delVarsExist);
                    }
                    catch(Exception ex)
                    {
                        ExceptionHandlerServer.addToLogOnly(ex.getMessage());
                    }

                    //Prevent negative amount in delivery variations
                    if(dvAmount < 0)
                    {
                        delVars.setProcessed(false);
                        delVars.setCauseNote(delVars.getPackingNote());

                        delVars.setDeliveryDate(ABSUtil.getDatePlusDays(delVars.getPackingNote().getDeliveryDate(),1));
                        delVars.setPackingNote(null);
                        delVars.setAmount(dvAmount);
                        delVars.setOrigin(4);
                        delVars.setReference(null);
                        // Id -1 makes create insert a new row instead of reusing the processed
                        // one.
                        delVars.setID(-1L);
                        try{
                            pdDeliveryVariations.create(trans, delVars);
                        }catch(UniqueConstrainedException ex){
                            // On a unique clash the existing row with the same key fields is found
                            // and the negative amount is added to it. If no such row is found, the
                            // clash is thrown again.
                            DeliveryVariations delVarTemp = pdDeliveryVariations.getDeliveryVariationsByUniqueIndex(trans,
                                                                                                                delVars.getDistributionPoint().getID(),
                                                                                                                delVars.getProduct().getID(),
                                                                                                                delVars.getSizeDefinition().getID(),
                                                                                                                delVars.getFinishingMethod().getID(),
                                                                                                                (delVars.getPackingNote()!= null ? delVars.getPackingNote().getID() : -1L),
                                                                                                                delVars.isProcessed(),
                                                                                                                delVars.getDeliveryDate(),
                                                                                                                delVars.getOrigin(),
                                                                                                                (delVars.getCauseNote()!= null?delVars.getCauseNote().getID():-1L),
                                                                                                                delVars.isUpdateRentQty(),
                                                                                                                delVars.getSoilCountSubType(),
                                                                                                                delVars.getReference(),
                                                                                                                (delVars.getWebOrderLine()==null) ? -1L:delVars.getWebOrderLine().getID(),
                                                                                                                delVars.getID(),
                                                                                                                (delVars.getReasonCode()!= null ? delVars.getReasonCode().getID() : -1L),
                                                                                                                (delVars.getAdjustmentReason()!= null ? delVars.getAdjustmentReason().getID() : -1L));
                            if(delVarTemp != null){
                                delVarTemp.setAmount(delVarTemp.getAmount() + delVars.getAmount());
                                pdDeliveryVariations.storeInfo(trans, delVarTemp);
                            }else
                                throw ex;
                        }
                    }

                }
                catch(Exception ex)
                {
                    // Only the message is kept, so the rollback handler below sees a plain
                    // Exception.
                    throw new Exception(ex.getMessage());
                }
            }
            // All variations commit together, or none do.
            trans.commit();
            return delVarReturned;
        }
        catch(Exception ex)
        {
            trans.rollback();
            ExceptionHandlerServer.handle(ex);
            return null;
        }

    }

    /**
	 * Method that creates packing note line details from standard delivery lines details
	 * @param packNoteLine PackingNoteLine
	 * @param sdl StandardDeliveryLine
	 * @param dayNR int
	 */
	private void createPackingNoteLineDetails(PackingNoteLine packNoteLine,StandardDeliveryLine sdl, int dayNR){
		// Details for the given day number; a null or empty list leaves the line unchanged.
		ArrayList details = sdl.getAllAmountsDetails(dayNR);
        if(details != null && details.size() > 0){
            ArrayList pnldls = new ArrayList();
            int itemNRIndex = 0;

            for (final Iterator itDetails = details.iterator();itDetails.hasNext();)
            {
                StandardDeliveryAmntDetails stdAmtDet = (StandardDeliveryAmntDetails) itDetails.next();
                PackingNoteLineDetails pnld = new PackingNoteLineDetails();

                //Set item number, need to be checked if it already exists,
                //if it does get the grates number(how many same
                if(allowDuplicteCPL){
                    //if first item, find out does this product allready exists in pnl
                    if(itemNRIndex == 0 && packNoteLine.getPackingNoteLineDetails() != null)
                        itemNRIndex = isItemDuplicated(packNoteLine.getPackingNoteLineDetails(),stdAmtDet.getItemNumber());
                }
                // Example: existing details end at item 5 and the first new item number is 1,
                // which is already there; new items 1 and 2 become 6 and 7.
                pnld.setItemNumber(stdAmtDet.getItemNumber() + itemNRIndex);
                pnld.setQuantity(stdAmtDet.getQuantity());
				pnld.setInstructions(stdAmtDet.getInstructions());
				pnldls.add(pnld);
			}
            if (packNoteLine.getPackingNoteLineDetails() != null)
                packNoteLine.getPackingNoteLineDetails().addAll(pnldls);
            else
                packNoteLine.setPackingNoteLineDetails(pnldls);
		}
	}

    /** Helper method that checks if item is duplicated in PackingNoteLineDetails,
     * and type of duplication
     * @param details ArrayList
     * @param itemNR int
     * @return int
     *
     */
    private int isItemDuplicated(ArrayList details, int itemNR){

        for (final Iterator itDetails = details.iterator();itDetails.hasNext();){
         PackingNoteLineDetails pnlAmtDet = (PackingNoteLineDetails) itDetails.next();
         if(pnlAmtDet.getItemNumber() == itemNR){
             //item number matches - return the item number of the last item in details
             return ((PackingNoteLineDetails)details.get(details.size() -1)).getItemNumber();
         }
        }
        // 0 means no clash, so item numbers stay as given.
        return 0;
    }

    public class MaxCartException extends RuntimeException{
           public MaxCartException(String message){
                   super(message);
           }
        }


  /**
   * Orders lines by packing group, then packing product type, then packing sequence, all
   * ascending. Then larger max cart quantity comes first, and product code breaks the remaining
   * ties.
   */
  private static  class MyLoadOptimizerComparator implements Comparator<PackingNoteLine>
  {
      public int compare(PackingNoteLine o1, PackingNoteLine o2)
      {
          int val;
          Product prod1=o1.getProduct();
          Product prod2=o2.getProduct();
          val=compareNumbers(prod1.getPackingGroup(), prod2.getPackingGroup());
          if(val!=0)
              return val;
          val=compareNumbers(prod1.getPackingProductType(), prod2.getPackingProductType());
          if(val!=0)
              return val;
          val=compareNumbers(prod1.getPackingSequence(), prod2.getPackingSequence());
          if(val!=0)
              return val;
          val=compareNumbers(prod1.getMaxCartQty(), prod2.getMaxCartQty());
          // The sign is flipped so larger cart capacity sorts first.
          if(val!=0)
              return val*-1;
          return prod1.getCode().compareTo(prod2.getCode());
      }
  }

    private PackingNote makePackingNoteNotonCart(Transaction trans, PackingNote packNote) throws ServerArchipelException
  {
      // The copy shares the container list with the source note, but gets its own list of lines.
      PackingNote pn = (PackingNote)packNote.makeCopy();
      pn.setAllPackingNoteLines(new ArrayList());
      pn.setAllPNContainers(packNote.getAllPNContainers());
      // lines that do not go on a cart are moved to the new packing note
      for (final Iterator it=packNote.getAllPackingNoteLines().iterator();it.hasNext();)
      {
          PackingNoteLine pnl=(PackingNoteLine)it.next();
          // Lines with no cart capacity, no packing group, or nothing to deliver are moved, not
          // copied: it.remove takes them off the source note, so packNote changes in place.
          if(pnl.getProduct().getMaxCartQty()==0 || pnl.getProduct().getPackingGroup()==0
                  || pnl.getToBeDeliveredAmount()<=0)
          {
              pn.getAllPackingNoteLines().add(pnl);
              it.remove();
          }
      }
       // Null means every line stays on the cart note.
       if(pn.getAllPackingNoteLines().isEmpty())
           return null;
      return pn;

  }

  //return false if RQA was not created, because there was no reason code for circulation corretion
  private boolean processRQAFixedDelivery (Transaction trans, ProxyCallbackProgressListener pl,PackingNote packNote, PackingNoteLine packNoteLine, int amount, ProductListPerDistributionPoint plpd, long delVarID) throws ServerArchipelException
{
    boolean rqaCreated = true;
  // if circulation==standard amount, do not make RQA
    if(packNoteLine.getStandardAmount() - amount != 0)
    {
    //Make SCorrect for Fixed DElivery
        ReasonCode rc = pdReasonCode.getFixedDeliveryAdjustCircRC(trans);
        // Without the fixed-delivery reason code no adjustment can be made; the user gets a
        // warning and the method returns false.
        if(rc==null)
        {
            // Send warning to user - No RQA created
            rqaCreated=false;
            pl.setWarningMessage("\t"+res.getString("No_RQA_Created"));
        }else{
            RentalQuantityAdjustment rentalQtyAdjustment = new RentalQuantityAdjustment();
            rentalQtyAdjustment.setProductListPerDistributionPoint(plpd);
            rentalQtyAdjustment.setAdjustmentDate(packNote.getDeliveryDate()) ;
            rentalQtyAdjustment.setQuantity(packNoteLine.getStandardAmount() - amount);
            rentalQtyAdjustment.setRemark("0");
            rentalQtyAdjustment.setOrigin(0);
            rentalQtyAdjustment.setSampleItem(true);
            rentalQtyAdjustment.setReasonCode(rc);
            rentalQtyAdjustment.setDeliveryVariation(new DeliveryVariations(delVarID));
            try
            {
                // An existing adjustment with the same unique key gets this quantity added to it
                // rather than a duplicate row.
                long rqaID = pdRentalQuantityAdjustment.getUnique(trans,rentalQtyAdjustment);

                if(rqaID > 0)// there exist already, do not create, just update quantity
                {
                    int quantity = rentalQtyAdjustment.getQuantity();

                    rentalQtyAdjustment.setID(rqaID);

                    // loadInfo replaces the object's quantity with the stored one, so the new
                    // quantity is saved first.
                    pdRentalQuantityAdjustment.loadInfo(trans, rentalQtyAdjustment);
                    rentalQtyAdjustment.setQuantity(quantity + rentalQtyAdjustment.getQuantity());
                    pdRentalQuantityAdjustment.storeInfo(trans,rentalQtyAdjustment);

                }else
                {
                    DeliveryVariations deliveryVariations = rentalQtyAdjustment.getDeliveryVariation();
                    // A negative variation id means there is no real variation, so the link is
                    // cleared before insert.
                    if(deliveryVariations!=null && deliveryVariations.getID() <0)
                        rentalQtyAdjustment.setDeliveryVariation(null);
                    rqaID = pdRentalQuantityAdjustment.create(trans, rentalQtyAdjustment);
                }

                // The list is replaced, so the line keeps only this adjustment's id.
                packNoteLine.setRqaIDS(new ArrayList(1));
                packNoteLine.getRqaIDS().add(Long.valueOf(rqaID));

                rqaCreated=true;
            }
            catch (Exception e)
            {
                // A failure is only logged and rqaCreated stays true, so the caller cannot tell it
                // apart from success.
                ExceptionHandlerServer.handleWithLogOnly(e,e.getMessage());
            }
            }
        }
    //to be delivered = standard (+ manual amount for related loan billing) + shortage/overdelivery

    if ( hasRelatedLoanBilling &&  packNoteLine.getManualAmount()>0)
    {
        packNoteLine.setToBeDeliveredAmount(packNoteLine.getStandardAmount()+packNoteLine.getManualAmount()+shortageOverdelivery);
        packNoteLine.setDeliveredAmount(packNoteLine.getStandardAmount()+packNoteLine.getManualAmount()+shortageOverdelivery);
    }else
    {
        packNoteLine.setToBeDeliveredAmount(packNoteLine.getStandardAmount()+shortageOverdelivery);
        packNoteLine.setDeliveredAmount(packNoteLine.getStandardAmount()+shortageOverdelivery);
    }
    // With no standard and nothing to deliver, any variation on the line is cleared.
    if(packNoteLine.getStandardAmount()==0 && packNoteLine.getToBeDeliveredAmount()==0)
        packNoteLine.setVariationAmount(0);

    return rqaCreated;

}

}
