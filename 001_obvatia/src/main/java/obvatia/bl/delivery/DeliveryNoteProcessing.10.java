package obvatia.bl.delivery;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.customer.IPDStandardDelivery;
import obvatia.dal.delivery.IPDConsignmentNote;
import obvatia.dal.delivery.IPDDeliveryHistory;
import obvatia.dal.delivery.IPDOnSiteInventoryAdjustment;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.product.IPDProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

public class DeliveryNoteProcessing extends MethodObject
{
  private Session   session;
  private IPDPackingNote  pdPackingNote;
  private IPDPackingNoteLine  pdPackingNoteLine;
  private IPDDeliveryHistory  pdDeliveryHistory;
  private IPDRouteControl   pdRouteControl;
  private IPDStandardDelivery pdStandardDelivery;
  private IPDProduct    pdProduct;
  private IPDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;
  private IPDConsignmentNote  pdConsignmentNote;
   
  private ABSResourceBundle res;   
 
  public ConsignmentNote processBulkPackingNote(Transaction trans, long bulkNoteID, boolean consignmentNote) throws ServerArchipelException
  {
  boolean recordOnSiteInventory=false;
  try {
    // Both settings fall back to false when reading them fails. The failure is only logged, so
    // processing continues with on-site inventory and correction tickets turned off.
    recordOnSiteInventory=AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(),"RECORDONSITEINVENTORY");
      } catch (Exception e) {
        ExceptionHandlerServer.handleWithLogOnly(e,"");
      }
      boolean addCorrections=false;
    try {
    addCorrections=AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(),"CORRTICKETONCONSNOTE"); 
    } catch (Exception e) {
        ExceptionHandlerServer.handleWithLogOnly(e,"");
      }
   PackingNote bulkNote = new PackingNote(bulkNoteID);
   // The row lock is taken before anything is written. A count of zero means the note could not be
   // locked in the required state, and the method aborts before a consignment note or history row
   // exists.
   int noLocked = pdPackingNote.loadWithLock(trans, bulkNote);
   //controleer eerst of de status nog steeds "beschikbaar voor verwerking" is
   if (noLocked == 0) throw new ServerArchipelException(res.getString("msgCheckPackingnoteStatus"));
   //Indien het gaat om een consignatienota
   ConsignmentNote cn = null;
   if (consignmentNote)
   {
    //maak nieuwe consignatienota aan
    cn = new ConsignmentNote();
       
    cn.setBusinessUnit(session.getCurrentBusinessUnit());
    cn.setCustomer(bulkNote.getCustomer());
    cn.setDeliveryDate(bulkNote.getDeliveryDate());
    cn.setRoute(bulkNote.getRoute());
    cn.setStopNumber(bulkNote.getStopNumber());
          
    // The new ID has to be stored on cn before the notes are linked, because
    // setNotesForConsignment uses cn.getID().
    cn.setID(pdConsignmentNote.create(trans, cn));
        
    //haal de nota's op die aan deze bulknota gekoppeld zijn
    SelectionCriteria sc = new SelectionCriteria();
    sc.addCondition("origin", 1, Integer.valueOf(7), 9);
    sc.addCondition("statuscode", 2, "40", 9);
    sc.addCondition("bulkpackingnote", 1, Long.valueOf(bulkNote.getID()), 9);
      
    // Only notes that match all three conditions are attached to the consignment note: origin
    // equal to 7, a statuscode compared against "40" with operator 2, and this bulk note as
    // parent. A null result attaches nothing, but the consignment note row has already been
    // created.
    ArrayList binNotes = pdPackingNote.getCollectionForCombo(trans, sc);
        
    if (binNotes!=null)
    {
      //koppel deze nota's aan de consignatienota
      pdPackingNote.setNotesForConsignment(trans, binNotes, cn.getID());
         
    }
    if (addCorrections)
    {
    // Correction notes are looked up by the bulk note's customer and delivery date, not by the
    // bulk note ID. The list is passed on without a null check, unlike the bin notes above.
    ArrayList corrections=pdPackingNote.getNotesForBulkConsignment(trans,bulkNote.getCustomer().getID(),bulkNote.getDeliveryDate());
    pdPackingNote.setNotesForConsignment(trans, corrections, cn.getID());  
    }
   }
   //haal de leveringsbonnen op die aan deze bulknota gekoppeld zijn
   SelectionCriteria sc = new SelectionCriteria();
   sc.addCondition("origin", 1, Integer.valueOf(0), 9);
   sc.addCondition("statuscode", 1, "40", 9);
   sc.addCondition("bulkpackingnote", 1, Long.valueOf(bulkNote.getID()), 9);
   
   
   // These generated notes are the delivery notes derived from this bulk note, with origin 0 and
   // statuscode 40. Their ordered quantities are first booked into the delivery history as the
   // "old" order, so the bulk lines below can be compared against them.
   ArrayList generated = pdPackingNote.getCollection(trans, sc);
   ArrayList deliveryhistories = new ArrayList();
   if (generated!=null && generated.size()>0)
   {
    //overloop deze leveringsbonnen
    Iterator it = generated.iterator();
    while (it.hasNext())
    {
     PackingNote pn = (PackingNote)it.next();
     //Lad de lijnen
     ArrayList lines = pdPackingNoteLine.loadAll(trans,pn.getID());
     if (lines!=null)
     {
      Iterator it2 = lines.iterator();
      while (it2.hasNext())
      {
        PackingNoteLine pnl = (PackingNoteLine)it2.next();
      //Probeer normaal een record op te halen in de afleverhistoriek
      long idCust = pn.getCustomer().getID();
      long idDept = pn.getDepartment().getID();
      long idDP   = pn.getDistributionPoint().getID();
      long idProd = pnl.getProduct().getID();
      long idSize = pnl.getSizeDefinition().getID();
  
      // The history row key is customer, department, distribution point, product, size, finishing
      // method, delivery date, process business unit and parent product, plus a pack indication of
      // 3 for packs and 1 otherwise. Product ID is passed both as the product and as the parent
      // pack product.
      DeliveryHistory dh = (DeliveryHistory)pdDeliveryHistory.getUnique(trans,idCust,idDept,idDP,idProd,idSize,pnl.getFinishingMethod().getID(),pn.getDeliveryDate(),pn.getProcessBU().getID(), idProd, pnl.getProduct().isPack() ? (short) 3 : (short) 1);
      if (dh==null) 
      {
       dh = new DeliveryHistory();
       dh.setCustomerLink(new CustomerLink(pn.getCustomer().getID()));
       dh.setDepartmentLink(new DepartmentLink(pn.getDepartment().getID()));
       dh.setDistributionPointLink(new DistributionPointLink(pn.getDistributionPoint().getID()));
       dh.setProductLink(new ProductLink(pnl.getProduct().getID()));
       dh.setSizeDefinitionLink(new SizeDefinitionLink(pnl.getSizeDefinition().getID()));
       dh.setFinishingMethod(pnl.getFinishingMethod());
       dh.setCurrency(pn.getCustomer().getCurrency());
       dh.setDeliveryDate(pn.getDeliveryDate());
       dh.setDayNumber(ABSUtil.getABSDayOfWeek(pn.getDeliveryDate()));
       dh.setWeek(ABSUtil.getWeekNumber(pn.getDeliveryDate()));
       dh.setYear(ABSUtil.getYearNumberOfWeek(pn.getDeliveryDate()));
       dh.setAmountOrdered(pnl.getStandardAmount() + pnl.getVariationAmount());
       dh.setAmountStandard(pnl.getStandardAmount());
       // A new row starts with nothing delivered. Delivered amounts are added only when the bulk
       // lines are processed below.
       dh.setAmountDelivered(0L);
       dh.setProcessBusinessUnit(pn.getProcessBU());
       dh.setInvoiceBusinessUnit(pn.getInvoiceBU());
       dh.setPackIndication(pnl.getProduct().isPack() ? (short) 3 : (short) 1);
       dh.setParentPackProductID(pnl.getProduct().getID());
       dh.setParentProductID(pdProduct.getParentProductId(trans,pnl.getProduct().getID()));   
       dh.setPackingNoteLineID(pnl.getID());
       dh.setID(pdDeliveryHistory.create(trans, dh));
       deliveryhistories.add(dh);
      }   
      else
      {
       // Two lines can resolve to the same key, and indexOf relies on DeliveryHistory equality.
       // Without this lookup the same row would sit twice in the list, and its ordered amount
       // would be counted twice in oldOrderedQty.
       int i = deliveryhistories.indexOf(dh);
       dh.setAmountOrdered(dh.getAmountOrdered() + pnl.getStandardAmount() + pnl.getVariationAmount());
       dh.setAmountStandard(dh.getAmountStandard() + pnl.getStandardAmount());
       dh.setPackingNoteLineID(pnl.getID());
       pdDeliveryHistory.store(trans,dh);
       if (i<0) deliveryhistories.add(dh);
       else deliveryhistories.set(i,dh);
      }
    }
    }
   }
   }
   Date delDate = bulkNote.getDeliveryDate();
   //Load de lijnen van deze bulk note
   ArrayList bulkLines = pdPackingNoteLine.loadAll(trans, bulkNoteID);
   if (bulkLines!=null)
   {
    Iterator it = bulkLines.iterator();
    while (it.hasNext())
    {
      PackingNoteLine pnl = (PackingNoteLine)it.next();
      //Lees met deliveryhistories & nieuwe nota zijn het vroeger besteld of nu
      long newOrderedQty = pnl.getStandardAmount() + pnl.getVariationAmount();
      long oldOrderedQty = 0;
      // Matching ignores customer, department and distribution point. Only product, size and
      // finishing method are compared, so every history row in the list for that combination
      // counts.
      Iterator itc = deliveryhistories.iterator();
      while (itc.hasNext())
      {
       DeliveryHistory dh = (DeliveryHistory)itc.next();
       if (dh.getProductLink().getID() == pnl.getProduct().getID() 
        && dh.getSizeDefinitionLink().getID() == pnl.getSizeDefinition().getID() 
        && dh.getFinishingMethod().getID() == pnl.getFinishingMethod().getID())
       oldOrderedQty += dh.getAmountOrdered();
      }
      // Allocation method 0 books deliveries only from what was actually scanned. Any other method
      // treats the bulk line's delivered amount as delivered straight away.
      if (bulkNote.getCustomer().getAllocationMethod()==0)
      {
      //Bij "geen automatische toewijzing" behoeft niets verwerkt te worden tot er effectief geleverd wordt
      //Als er gelijk een lijn was, en pas dus nu gescand werd
      if (pnl.getToBeDeliveredAmount()==pnl.getDeliveredAmount() && newOrderedQty==oldOrderedQty)
      {
       //Corrigeer de afgeleverde hoeveelheden
       Iterator it2 = deliveryhistories.iterator();
       while (it2.hasNext())
       {
        DeliveryHistory dh = (DeliveryHistory)it2.next();
        if (dh.getProductLink().getID() == pnl.getProduct().getID() 
         && dh.getSizeDefinitionLink().getID() == pnl.getSizeDefinition().getID() 
         && dh.getFinishingMethod().getID() == pnl.getFinishingMethod().getID())
        {
         dh.setAmountDelivered(dh.getAmountDelivered()+dh.getAmountOrdered());
         pdDeliveryHistory.store(trans,dh);
         // The delivered amount is cast to int, so values beyond the int range are truncated. Type
         // 2 and the bulk note number are passed with every adjustment made by this method.
         if (recordOnSiteInventory) pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(trans,bulkNote.getDeliveryDate(),dh.getCustomerLink().getID(),dh.getDistributionPointLink().getID(),dh.getProductLink().getID(),dh.getSizeDefinitionLink().getID(),dh.getFinishingMethod().getID(), 2, String.valueOf(bulkNote.getNoteNumber()), (int)dh.getAmountDelivered());  
        }
       }
      }
      //Als deze lijn al bestond, maar er effectief meer moet geleverd worden
      if (pnl.getToBeDeliveredAmount()<pnl.getDeliveredAmount() || (pnl.getToBeDeliveredAmount()==pnl.getDeliveredAmount() && newOrderedQty>oldOrderedQty))
      {
       long delivered=0;
       //Corrigeer de afgeleverde hoeveelheden
       Iterator it2 = deliveryhistories.iterator();
       while (it2.hasNext())
       {
        DeliveryHistory dh = (DeliveryHistory)it2.next();
        if (dh.getProductLink().getID() == pnl.getProduct().getID() 
         && dh.getSizeDefinitionLink().getID() == pnl.getSizeDefinition().getID() 
         && dh.getFinishingMethod().getID() == pnl.getFinishingMethod().getID())
        {
         dh.setAmountDelivered(dh.getAmountDelivered()+dh.getAmountOrdered());
         delivered += dh.getAmountOrdered();
         pdDeliveryHistory.store(trans,dh);
         if (recordOnSiteInventory) pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(trans,bulkNote.getDeliveryDate(),dh.getCustomerLink().getID(),dh.getDistributionPointLink().getID(),dh.getProductLink().getID(),dh.getSizeDefinitionLink().getID(),dh.getFinishingMethod().getID(), 2, String.valueOf(bulkNote.getNoteNumber()), (int)dh.getAmountDelivered());
        }
       }
       
       long idCust = bulkNote.getCustomer().getID();
       long idDept = bulkNote.getDepartment().getID();
       long idDP   = bulkNote.getDistributionPoint().getID();
       long idProd = pnl.getProduct().getID();
       long idSize = pnl.getSizeDefinition().getID();
       
       DeliveryHistory dh = (DeliveryHistory)pdDeliveryHistory.getUnique(trans,idCust,idDept,idDP,idProd,idSize,pnl.getFinishingMethod().getID(),delDate,bulkNote.getProcessBU().getID(), idProd, pnl.getProduct().isPack() ? (short) 3 : (short) 1);
       if (dh==null) 
       {
        dh = new DeliveryHistory();
        dh.setCustomerLink(new CustomerLink(bulkNote.getCustomer().getID()));
        dh.setDepartmentLink(new DepartmentLink(bulkNote.getDepartment().getID()));
        dh.setDistributionPointLink(new DistributionPointLink(bulkNote.getDistributionPoint().getID()));
        dh.setProductLink(new ProductLink(pnl.getProduct().getID()));
        dh.setSizeDefinitionLink(new SizeDefinitionLink(pnl.getSizeDefinition().getID()));
        dh.setFinishingMethod(pnl.getFinishingMethod());
        dh.setDeliveryDate(delDate);
        dh.setCurrency(bulkNote.getCustomer().getCurrency());
        dh.setDayNumber(ABSUtil.getABSDayOfWeek(bulkNote.getDeliveryDate()));
        dh.setWeek(ABSUtil.getWeekNumber(bulkNote.getDeliveryDate()));
        dh.setYear(ABSUtil.getYearNumberOfWeek(bulkNote.getDeliveryDate()));
        // The ordered difference can be zero, for example when only the delivered amount exceeds
        // the plan.
        dh.setAmountOrdered(newOrderedQty-oldOrderedQty);
        dh.setAmountDelivered(pnl.getDeliveredAmount()-delivered);
        dh.setProcessBusinessUnit(bulkNote.getProcessBU());
        dh.setInvoiceBusinessUnit(bulkNote.getInvoiceBU());
        dh.setPackIndication(pnl.getProduct().isPack() ? (short) 3 : (short) 1);
        dh.setParentPackProductID(pnl.getProduct().getID());
        dh.setParentProductID(pdProduct.getParentProductId(trans,pnl.getProduct().getID()));   
        dh.setPackingNoteLineID(pnl.getID());
        pdDeliveryHistory.create(trans, dh);
       }   
      else
      {
        dh.setAmountOrdered(dh.getAmountOrdered() + newOrderedQty - oldOrderedQty);
        dh.setAmountDelivered(dh.getAmountDelivered() + pnl.getDeliveredAmount()-delivered);
        dh.setPackingNoteLineID(pnl.getID());
        pdDeliveryHistory.store(trans,dh);
      }
      // The row is appended even if it is already in the list, so later bulk lines with the same
      // product, size and finishing see it again.
      deliveryhistories.add(dh);
      if (recordOnSiteInventory) pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(trans,bulkNote.getDeliveryDate(),dh.getCustomerLink().getID(),dh.getDistributionPointLink().getID(),dh.getProductLink().getID(),dh.getSizeDefinitionLink().getID(),dh.getFinishingMethod().getID(), 2, String.valueOf(bulkNote.getNoteNumber()), (int)dh.getAmountDelivered());
      }
      //Als deze lijn al bestond, maar er minder moet geleverd worden
      if (pnl.getToBeDeliveredAmount()>pnl.getDeliveredAmount() || (pnl.getToBeDeliveredAmount()==pnl.getDeliveredAmount() && newOrderedQty<oldOrderedQty)) 
      {  
       long ordered=0;
       long delivered=0;
       //de overtollige afgegeven hoeveelheden corrigeren en de overeenkomstige besteld Qty's
       Iterator it2 = deliveryhistories.iterator();
       while (it2.hasNext())
       {
        DeliveryHistory dh = (DeliveryHistory)it2.next();
        if (dh.getProductLink().getID() == pnl.getProduct().getID() 
        && dh.getSizeDefinitionLink().getID() == pnl.getSizeDefinition().getID() 
        && dh.getFinishingMethod().getID() == pnl.getFinishingMethod().getID())
        {
          dh.setAmountDelivered(dh.getAmountDelivered()+dh.getAmountOrdered());
          ordered += dh.getAmountOrdered();
          delivered += dh.getAmountOrdered();
          pdDeliveryHistory.store(trans,dh);
          if (recordOnSiteInventory) pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(trans,bulkNote.getDeliveryDate(),dh.getCustomerLink().getID(),dh.getDistributionPointLink().getID(),dh.getProductLink().getID(),dh.getSizeDefinitionLink().getID(),dh.getFinishingMethod().getID(), 2, String.valueOf(bulkNote.getNoteNumber()), (int)dh.getAmountDelivered());
        }
       }
       
       long idCust = bulkNote.getCustomer().getID();
       long idDept = bulkNote.getDepartment().getID();
       long idDP   = bulkNote.getDistributionPoint().getID();
       long idProd = pnl.getProduct().getID();
       long idSize = pnl.getSizeDefinition().getID();
       StandardDelivery ds = (StandardDelivery)pdStandardDelivery.getDeliveryStandard(trans,bulkNote.getDistributionPoint().getID(),bulkNote.getSequenceNumber());
       DeliveryHistory dh = (DeliveryHistory)pdDeliveryHistory.getUnique(trans,idCust,idDept,idDP,idProd,idSize,pnl.getFinishingMethod().getID(),delDate,bulkNote.getProcessBU().getID(), idProd, pnl.getProduct().isPack() ? (short) 3 : (short) 1);
       if (dh==null) 
       {
        dh = new DeliveryHistory();
        dh.setCustomerLink(new CustomerLink(bulkNote.getCustomer().getID()));
        dh.setDepartmentLink(new DepartmentLink(bulkNote.getDepartment().getID()));
        dh.setDistributionPointLink(new DistributionPointLink(bulkNote.getDistributionPoint().getID()));
        dh.setProductLink(new ProductLink(pnl.getProduct().getID()));
        dh.setSizeDefinitionLink(new SizeDefinitionLink(pnl.getSizeDefinition().getID()));
        dh.setFinishingMethod(pnl.getFinishingMethod());
        dh.setDeliveryDate(delDate);
        dh.setCurrency(bulkNote.getCustomer().getCurrency());
        dh.setDayNumber(ABSUtil.getABSDayOfWeek(bulkNote.getDeliveryDate()));
        dh.setWeek(ABSUtil.getWeekNumber(bulkNote.getDeliveryDate()));
        dh.setYear(ABSUtil.getYearNumberOfWeek(bulkNote.getDeliveryDate()));
        dh.setAmountOrdered(newOrderedQty-oldOrderedQty);
        dh.setAmountDelivered(pnl.getDeliveredAmount()-delivered);
        // A shortage is recorded only when the standard delivery asks for shortage correction and
        // at least one matching row was found. It is stored as the absolute value of the possibly
        // negative delivered amount.
        if (ds!=null && ds.isCorrectShortages() && ordered!=0) dh.setAmountShortage(Math.abs(dh.getAmountDelivered()));    
        dh.setProcessBusinessUnit(bulkNote.getProcessBU());
        dh.setInvoiceBusinessUnit(bulkNote.getInvoiceBU());
        dh.setPackIndication(pnl.getProduct().isPack() ? (short) 3 : (short) 1);
        dh.setParentPackProductID(pnl.getProduct().getID());
        dh.setParentProductID(pdProduct.getParentProductId(trans,pnl.getProduct().getID()));   
        dh.setPackingNoteLineID(pnl.getID());
        pdDeliveryHistory.create(trans, dh);
       }   
      else
      {
        dh.setAmountOrdered(dh.getAmountOrdered() + newOrderedQty - oldOrderedQty);
        dh.setAmountDelivered(dh.getAmountDelivered() + pnl.getDeliveredAmount()-delivered);
        if (ds!=null && ds.isCorrectShortages() && ordered!=0) dh.setAmountShortage(Math.abs(dh.getAmountDelivered()));
        dh.setPackingNoteLineID(pnl.getID());
        pdDeliveryHistory.store(trans,dh);
      }
      deliveryhistories.add(dh);
      if (recordOnSiteInventory) pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(trans,bulkNote.getDeliveryDate(),dh.getCustomerLink().getID(),dh.getDistributionPointLink().getID(),dh.getProductLink().getID(),dh.getSizeDefinitionLink().getID(),dh.getFinishingMethod().getID(), 2, String.valueOf(bulkNote.getNoteNumber()), (int)dh.getAmountDelivered());
      }  
      }
      else 
      {
      //Bij "automatische toewijzing" wordt gelijk geleverd
       long idCust = bulkNote.getCustomer().getID();
       long idDept = bulkNote.getDepartment().getID();
       long idDP   = bulkNote.getDistributionPoint().getID();
       long idProd = pnl.getProduct().getID();
       long idSize = pnl.getSizeDefinition().getID();
       
       StandardDelivery ds = (StandardDelivery)pdStandardDelivery.getDeliveryStandard(trans,bulkNote.getDistributionPoint().getID(),bulkNote.getSequenceNumber());
       DeliveryHistory dh = (DeliveryHistory)pdDeliveryHistory.getUnique(trans,idCust,idDept,idDP,idProd,idSize,pnl.getFinishingMethod().getID(),delDate,bulkNote.getProcessBU().getID(), idProd, pnl.getProduct().isPack() ? (short) 3 : (short) 1);
       if (dh==null) 
       {
        dh = new DeliveryHistory();
        dh.setCustomerLink(new CustomerLink(bulkNote.getCustomer().getID()));
        dh.setDepartmentLink(new DepartmentLink(bulkNote.getDepartment().getID()));
        dh.setDistributionPointLink(new DistributionPointLink(bulkNote.getDistributionPoint().getID()));
        dh.setProductLink(new ProductLink(pnl.getProduct().getID()));
        dh.setSizeDefinitionLink(new SizeDefinitionLink(pnl.getSizeDefinition().getID()));
        dh.setFinishingMethod(pnl.getFinishingMethod());
        dh.setDeliveryDate(delDate);
        dh.setCurrency(bulkNote.getCustomer().getCurrency());
        dh.setDayNumber(ABSUtil.getABSDayOfWeek(bulkNote.getDeliveryDate()));
        dh.setWeek(ABSUtil.getWeekNumber(bulkNote.getDeliveryDate()));
        dh.setYear(ABSUtil.getYearNumberOfWeek(bulkNote.getDeliveryDate()));
        // With automatic allocation, a new row carries no ordered amount, only the delivered one.
        // An existing row is adjusted by the ordered difference.
        dh.setAmountOrdered(0L);
        dh.setAmountDelivered(pnl.getDeliveredAmount());
        dh.setProcessBusinessUnit(bulkNote.getProcessBU());
        dh.setInvoiceBusinessUnit(bulkNote.getInvoiceBU());
        dh.setPackIndication(pnl.getProduct().isPack() ? (short) 3 : (short) 1);
        dh.setParentPackProductID(pnl.getProduct().getID());
        dh.setParentProductID(pdProduct.getParentProductId(trans,pnl.getProduct().getID()));   
        dh.setPackingNoteLineID(pnl.getID());
        pdDeliveryHistory.create(trans, dh);
       }   
      else
      {
        dh.setAmountOrdered(dh.getAmountOrdered() + newOrderedQty - oldOrderedQty);
        dh.setAmountDelivered(dh.getAmountDelivered() + pnl.getDeliveredAmount());
        dh.setPackingNoteLineID(pnl.getID());
        pdDeliveryHistory.store(trans,dh);
      }
      deliveryhistories.add(dh);
      if (recordOnSiteInventory) pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(trans,bulkNote.getDeliveryDate(),dh.getCustomerLink().getID(),dh.getDistributionPointLink().getID(),dh.getProductLink().getID(),dh.getSizeDefinitionLink().getID(),dh.getFinishingMethod().getID(), 2, String.valueOf(bulkNote.getNoteNumber()), (int)dh.getAmountDelivered());
      }
      }
   }   
    //verander status van bulknota
   Status status = new Status(AppServer.getInstance().getStatusID("PN", "30", session.getLocale()));
   bulkNote.setStatus(status);
   pdPackingNote.store(trans, bulkNote);
   try {
          // A failure while updating route control is only logged and does not undo the
          // processing.
          pdRouteControl.updateStatusOfRouteControlAfterProcessingNote(trans,bulkNote);
      } catch (Exception e) {
        ExceptionHandlerServer.handleWithLogOnly(e,"");
      }
   // The return value is null when no consignment note was requested.
   return cn;
  }
    
}
