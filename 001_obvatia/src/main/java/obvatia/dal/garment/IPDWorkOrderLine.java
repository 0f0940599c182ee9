/*
 * Declares the persistence contract for work order lines, typed as a child of a parent object
 * through IPDPOChild, covering creation, loading, querying and field updates of lines and of
 * related modification, reservation, purchasing, replenishment and invoicing data. It holds no
 * state and defines no call order; each call gets what it needs through its parameters. Except
 * createOrStore, which works on a caller-prepared PreparedStatement and reports SQLException,
 * every method takes a Transaction as its first argument and reports failures as
 * ServerArchipelException. Many queries return a raw ArrayList, so callers must know and cast the
 * element type themselves.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.PurchaseRequisition;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderLineModification;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.dal.IPDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * This interface contains all "abstract methods" necessary to define the methods required
 * for classes implementing database operations for the class WorkOrderLine.
 */
public interface IPDWorkOrderLine
    extends IPDPOChild <obvatia.bl.garment.WorkOrderLine>
{
   /**
    * Works on a PreparedStatement the caller has already prepared, so the statement text and its
    * lifetime stay with the caller. createOperation tells the implementation whether this is a
    * create or a store of po under parentID, and sysUserID identifies the acting user. Unlike the
    * other methods, JDBC failures surface as SQLException, so callers must handle that type
    * directly.
    */
   public long createOrStore(PreparedStatement xPreparedStatement, long parentID, PersistentObject po, long sysUserID, boolean createOperation)
   throws SQLException;
   

   

	/**
	 * Modifications are addressed by the pair of work order line ID and modificationType; the
	 * create, update and getUnique methods below take the same pair.
	 */
	public void createWorkOrderLineModification(Transaction xT, long xWorkOrderLineID, short xModificationType, long xQuantity)
	throws ServerArchipelException;
	   
	   
	
	public void updateWorkOrderLineModification(Transaction xT, long xWorkOrderLineID, short xModificationType, long xQuantity)
	throws ServerArchipelException;
	   

	
	/**
	 * Returns a single WorkOrderLineModification for the line and type pair, not a list.
	 */
	public WorkOrderLineModification getUniqueWorkOrderLineModification(Transaction xT, long xWorkOrderLineID, short xModificationType)
	throws ServerArchipelException;
	   

	/**
	 * The modifications come as a raw ArrayList, so the implementation decides what element type
	 * it accepts.
	 */
	public void storeAllModifications(Transaction xT, long xWorkOrderLineID, ArrayList xWorkOrderLineModifications)
	throws ServerArchipelException;
	   

	
	/**
	 * The quantity here is an int, while the modification methods take a long, so a caller passing
	 * a long value must keep it within int range.
	 */
	public void updateQuantity(Transaction xT, long xWorkOrderLineID, int quantity)
	throws ServerArchipelException;

	
	 /**
	  * This overload takes linked and poReceiveOption flags in addition to the parent, purchase
	  * order line and purchase order IDs; the four-argument overload further down takes a parent
	  * work order line ID instead.
	  */
	 public ArrayList loadAllForIssue(Transaction xT, long parentID, long purchaseOrderLineID, long purchaseOrderID, boolean linked, int poReceiveOption)
	throws ServerArchipelException	   ;
	   
	public ArrayList loadAllModifications(Transaction xT, long xWorkOrderLineID)
	throws ServerArchipelException;
	



	/**
	 * Returns a raw ArrayList; billToCustomerRelated, customerID, storeNonUniquePerLocation,
	 * productID and xSizeID narrow which reservations of the given line are returned.
	 */
	public ArrayList getReservationsPerWorkOrderLine(Transaction xT, long workOrderLineID, boolean billToCustomerRelated, long customerID, boolean storeNonUniquePerLocation, long productID, long xSizeID)
	throws ServerArchipelException;


	/**
	 * Answers a yes or no question for one line and priority value rather than returning the
	 * matching data.
	 */
	public boolean isPriorityFound(Transaction xT, long xWorkOrderLineID, int xPriority)
	throws ServerArchipelException;


	/**
	 * Sets several references on a line in one call; xTimeStamp is passed as a long and xUserCode
	 * as an int.
	 */
	public void updateWorkOrders(Transaction xT, long xWorkOrderLineID, long xWorkOrderID, long xTableID, long xProcessingBusinessUnitID, long xTimeStamp, int xUserCode)
	throws ServerArchipelException;
	


	
	/**
	 * Takes a stock room ID rather than a line ID, so it targets every line tied to that stock
	 * room, not one line.
	 */
	public void clearPurchaseRequestInfo(Transaction xT, long stockRoomID)
	throws ServerArchipelException;
	
	   

	public void clearPurchaseOrderLineInfo(Transaction xT, long xPurchaseOrderLineID)
	throws ServerArchipelException;
	
   

	/**
	 * Typed overload returning WorkOrderLine elements, filtered by business unit, closed and
	 * cancelled flags, an int status and SelectionCriteria.
	 */
	public ArrayList<WorkOrderLine> getPurchaseWorkOrderLines(Transaction xT, long xBusinessUnitID, boolean xIncludeClosed, boolean xIncludeCancelled, int xAxaptaStatus, SelectionCriteria xSelectionCriteria)
	throws ServerArchipelException;
	



   
	/**
	 * Raw ArrayList overload keyed by processing business unit and supplier.
	 */
	public ArrayList getPurchaseWorkOrderLines(Transaction xT, long xProcessingBusinessUnitID, long xSupplierID)
	throws ServerArchipelException;
	
	/**
	 * Uses java.sql.Date, as do the other date updates here, so callers holding java.util.Date
	 * values must convert them first.
	 */
	public void updateExpectedDate(Transaction xT, long xWorkOrderLineID, Date xExpectedDate, int ssUpdateEddOnConfirmPO)
	throws ServerArchipelException;
	
	/**
	 * Works on a whole work order by its ID rather than on a single line.
	 */
	public void updateExpectedDateForWorkOrder(Transaction xT, long xWorkOrderID, Date xExpectedDate)
	throws ServerArchipelException;
	



   public void updateInternalShippingDateForWorkOrder( Transaction xT,
                                                    long        xWorkOrderID,
                                                    Date        xInternalShippingDate ) 
     throws ServerArchipelException;
	

	/**
	 * Returns an int result to the caller and, unlike updateWOLPurchaseRequest further down, also
	 * takes a priority.
	 */
	public int updatePurchaseRequest(Transaction xT, long stockReservationPerGradeID, long xPurchaseRequestID, int priority)
	throws ServerArchipelException;

	/**
	 * Has the same parameter list as updateWOLPurchaseOrderLine further down.
	 */
	public void updatePurchaseOrderLine(Transaction xT, long purchaseRequestID, long xPurchaseOrderLineID)
	throws ServerArchipelException;
	
	
	
	/**
	 * forPickedWorkOrders selects which set of lines the SelectionCriteria query runs against.
	 */
	public ArrayList getWOLForPRGeneration(Transaction xT, SelectionCriteria xSC, boolean forPickedWorkOrders)
	throws ServerArchipelException;
	   

	public ArrayList<WorkOrderLine> getCollectionWithWOInfo(Transaction xT, SelectionCriteria xSC)
	throws ServerArchipelException;
	   
	/**
	 * xStatus is a long here, while other status parameters in this interface are ints.
	 */
	public ArrayList<WorkOrderLine> getCollectionForWEB(Transaction xT, long xStatus, long xBusinessUnitID)
	throws ServerArchipelException;

   
   /**
    * Returns a raw ArrayList; sourceFinMethID and destinationFinMethID name the finishing methods
    * to change from and to, for the given customer, product, size and dip and size star IDs.
    */
   public ArrayList changeFinishingMethod( Transaction xT, 
                                                                         long dipID,
                                                long customerID, 
													long productID, 
												long sizeID, 
												long sourceFinMethID, 
                                                long destinationFinMethID, 
                                                long sizeStarID)
   throws ServerArchipelException;;
   
   /**
    * Sets the substituted quantity as an int for one line.
    */
   public void updateSubstituteQuantity(Transaction xT, long xWorkOrderLineID, int xSubstitutedQuantity)
	throws ServerArchipelException;

   
   
    /**
     * Looks up one line of a work order from item, fabric type, yarn type and lType; the result is
     * a single WorkOrderLine.
     */
    public WorkOrderLine getWorkOrderLineForReplacement( Transaction xT,
                                                        long xWorkOrderID, long xItemID,
                                                        long xFabricType, long xYarnType, 
													 long lType)
     throws ServerArchipelException;


   
	/**
	 * The first of four overloads with this name; this one selects by routeID with tgForecastGen
	 * and loadWOLE flags.
	 */
	public ArrayList getLinesToInvoiceForSalesCreditNotes(Transaction xT, BusinessUnit invoiceBU, Customer xCustomer, long routeID, boolean tgForecastGen, boolean loadWOLE)
	throws ServerArchipelException;
	
	/**
	 * Selects by an explicit ArrayList of work orders instead of a route or date range.
	 */
	public ArrayList getLinesToInvoiceForSalesCreditNotes(Transaction xT, BusinessUnit invoiceBU, Customer xCustomer, ArrayList workOrders, boolean loadWOLE)
	throws ServerArchipelException;

	/**
	 * Selects by a start and end date plus an ArrayList of customer activities.
	 */
	public ArrayList getLinesToInvoiceForSalesCreditNotes(Transaction xT, 
															BusinessUnit invoiceBU, 
															Customer xCustomer, 
															Date xStartDate, 
															Date xEndDate, 
															boolean tgForecastGen, 
															ArrayList customerActivities, 
															boolean loadWOLE) 
	throws ServerArchipelException;
	   

   /**
    * Returns an int priority for the given line.
    */
   public int getHighestPriorityReserved( Transaction xT,long workOrderLineID)
     throws ServerArchipelException;

	
	/**
	 * Each value comes as an old and a new pair, for the purchase line reference, purchase order
	 * reference and expected date; the int return is handed back to the caller.
	 */
	public int updateWorkOrderLineFromAxapta(Transaction xT, 
								   				  long xWorkOrderLineID, 
									 				  String xOldPurchaseLineRef, 
									 				  String xNewPurchaseLineRef, 
									 				  String xOldPurchaseOrderRef, 
									 				  String xNewPurchaseOrderRef, 
									 				  Date xOldExpectedDate, 
									 				  Date xNewExpectedDate)
	throws ServerArchipelException;


   
 /**
  * Answers from a reason code ID together with a line ID.
  */
 public boolean isSales(Transaction xT, long reasonCodeID, long wolID)
 throws ServerArchipelException;




/**
 * Finds one line of a work order from a rental quantity adjustment ID.
 */
public WorkOrderLine getWorkOrderLineForRentalQuantityAdjustment(Transaction xT, long xWorkOrderID, long rentalQuantityAdjustmentID)
throws ServerArchipelException;


 
 /**
  * Takes the whole WorkOrderLine, so the implementation reads price and discount from the object
  * rather than from separate parameters.
  */
 public void updatePriceAndDiscount(Transaction xT, WorkOrderLine xWorkOrderLine)
 throws ServerArchipelException;

	 



/**
 * Returns an int, the same type as the xParentOrigin argument of findSalesEmployeeForCredit.
 */
public int getParentOrigin( Transaction xT, long wolID)
  throws ServerArchipelException;

/**
 * Looks up lines through a pick list line ID rather than a work order ID.
 */
public ArrayList getWorkOrderLinesForMountingOrder( Transaction xT, long pickListLineID)
  throws ServerArchipelException;
/**
 * Takes a raw ArrayList of purchase order header IDs and answers with one boolean for the whole
 * list.
 */
public boolean existsWOsForPurchaseOrderHeaders(
      Transaction xT,
      ArrayList xPurchaseOrderHeaderIds) 
  throws ServerArchipelException;

   /**
    * One of several loadAll overloads; this one adds only the attribute-loading flag to the parent
    * ID.
    */
   public ArrayList loadAll(Transaction xT, long parentID, boolean xIsAttributesLoaded)
 throws ServerArchipelException;

  /**
   * Returns a raw ArrayList for one work order ID.
   */
  public ArrayList getWOLsForRegisterStockMovements(    Transaction xT, long woID)
 throws ServerArchipelException;

 /**
  * Adds loadProductInfo to the parent ID and attribute flag.
  */
 public ArrayList loadAll(Transaction xT, long parentID, boolean loadProductInfo, boolean xIsAttributesLoaded)
 throws ServerArchipelException;

   /**
    * Returns an int result for the stock picking ID.
    */
   public int updateIssuedQuantitiesForActiveStockPicking( Transaction xT, long xStockPickingID)
    throws ServerArchipelException;
	   
  	/**
  	 * Takes only the processing business unit, unlike the other getPurchaseWorkOrderLines
  	 * overloads.
  	 */
  	public   ArrayList getPurchaseWorkOrderLinesWebSrv(Transaction xT, long xProcessingBusinessUnitID) 
 throws ServerArchipelException;

  	 
  
	/**
	 * Returns a raw ArrayList for one work order ID.
	 */
	public ArrayList getSRGForPickedSN(Transaction xT, long woID) 
 throws ServerArchipelException;


  
  
  
  /**
   * possibleStatuses is a raw ArrayList listing the statuses that count for the pick list check.
   */
  public boolean isWorkOrderLineLinkedToPickList( Transaction xT,
														 long xWorkOrderLineId,
														 ArrayList possibleStatuses) 
  throws ServerArchipelException;



    /**
     * Finds one line of a work order by item, color and size IDs.
     */
    public WorkOrderLine getStockDeliveryLine( Transaction xT, 
                                               long xWorkOrderID,
                                               long xItemID,
                                               long xColorID, 
                                               long xSizeID) 
   throws ServerArchipelException;

   
   /**
    * Takes a raw ArrayList of lines and returns an int.
    */
   public int updateQtyFilledForActiveStock( Transaction xT,
                                                    ArrayList xWorkOrderLines)
     throws ServerArchipelException;

   
   /**
    * Acts on the reservations of one line, identified by its ID.
    */
   public void removeWorkOrderlineReservationsForWOL( Transaction xT,
                                                    long xWorkOrderLineID)
     throws ServerArchipelException;
   
    /**
     * Returns a long number for the line's parent work order; getParentWOID further down returns
     * the parent's ID, also as a long.
     */
    public long getParentWONumber( Transaction xT,
                                 long xWorkOrderLineID)
       throws ServerArchipelException;
	   
    /**
     * Takes a rental quantity adjustment, customer, product, size and finishing method IDs plus an
     * int index, and returns one Employee.
     */
    public Employee findSalesEmployee(Transaction xT, long p_RentQtyAdjID, long p_custID, long p_prodID, long p_sizeID, long p_fmID, int p_idx)
    throws ServerArchipelException;

    /**
     * Counterpart for credit lookups, taking a parent ID, product category, item, color and
     * accessory IDs and an int xParentOrigin.
     */
    public Employee findSalesEmployeeForCredit(Transaction xT, long xParentID, long xProdCatID, long xItemID, long xColorID, long xAccessoryID, int xParentOrigin)
    throws ServerArchipelException;


/**
 * Returns a long quantity for one line.
 */
public long getOutstandingQuantitiesForCancelWOL(    Transaction xT,
                                                       long xWorkOrderLineID)
 throws ServerArchipelException;

	
    /**
     * Returns a raw ArrayList for one purchase order ID.
     */
    public ArrayList getWorkOrderIDsPerPurchaseOrderIDs(    Transaction xT,
                                                         long xPurchaseOrderID)
 throws ServerArchipelException;	

	/**
	 * Takes a stock room ID, a language code and a raw ArrayList of work orders.
	 */
	public ArrayList getWorkOrderIDsForReport(Transaction xT, long stockRoomID, String languageCode, ArrayList worders)
	throws ServerArchipelException;

	
    public long getParentWOID(  Transaction xT,
                                                         long xWorkOrderLineID)
 throws ServerArchipelException;	


   /**
    * Returns typed Long IDs, keyed by parent labour work order, item and sales fabric parent yarn
    * type.
    */
   public ArrayList<Long> getOtstandingWorkOrderLineIDs(
      Transaction xT,
      long xParentLabourWOID,
	  long xItemID,
      long xSalesFabricParentYarnType)
   throws ServerArchipelException;



   /**
    * Either creates or updates a line of xWorkOrder, as the name says, and returns that line;
    * nrIssuedItems is an int count, and the remaining IDs and codeUniquely select the line.
    */
   public WorkOrderLine createOrUpdateWOLForPushOrder( Transaction xT,
                                                    WorkOrder   xWorkOrder,
                                                    int         nrIssuedItems, 
                                                    long        productID,
                                                    long        sizeID,
                                                    long        finMethID,
                                                    long        gradeID,
                                                    boolean     codeUniquely,
                                                    long        rentalQtyAdjustmentId)
     throws ServerArchipelException;
   
	/**
	 * Returns typed WorkOrderLine elements for a work order and a new fabric type ID.
	 */
	public ArrayList<WorkOrderLine> getLinesForPushNU(Transaction xT, long xWorkOrderID, long xNewFabricTypeID)
	throws ServerArchipelException;

	

    
/**
 * Adds loadFulfillmentGroupInfo and forSales to the product-info overload.
 */
public ArrayList loadAll( Transaction xT,
						   long parentID,
						   boolean loadProductInfo,
						   boolean loadFulfillmentGroupInfo,
						   boolean forSales)
throws ServerArchipelException;
	
    
/**
 * Widest loadAll overload, adding the attribute-loading flag to the five-argument form.
 */
public ArrayList loadAll( Transaction xT,
						   long parentID,
						   boolean loadProductInfo,
						   boolean loadFulfillmentGroupInfo,
						   boolean forSales,
						   boolean xIsAttributesLoaded)
throws ServerArchipelException;
	
   /**
    * xGoodsOnly narrows which lines of the sales order are returned.
    */
   public ArrayList  getLinesToInvoiceForSalesOrder(Transaction xT, BusinessUnit xBusinessUnit, Customer xCustomer, long xSalesOrderID, boolean xGoodsOnly)
  throws ServerArchipelException;

  /**
   * xIn is a raw ArrayList passed in alongside the sales order ID.
   */
  public ArrayList getLinesWithEmblemsAttachedToInvoiceForSalesOrder(Transaction xT, BusinessUnit xBusinessUnit, Customer xCustomer, ArrayList xIn, long xSalesOrder)
  throws ServerArchipelException;

  /**
   * Uses a caller-selected raw ArrayList of lines instead of a sales order ID.
   */
  public ArrayList getLinesToInvoiceForSalesOrder(Transaction xT, BusinessUnit xBusinessUnit, Customer xCustomer, ArrayList xSelectedWorkOrderLines, boolean xIncludeGoodsIssued)
  throws ServerArchipelException;
  
  /**
   * Returns a boolean for one line instead of loading its modifications.
   */
  public boolean existsWorkOrderLineModification( Transaction xT,
                                                  long        xWorkOrderLineID) 
  throws ServerArchipelException;
  	             
  /**
   * Same purpose as updatePurchaseRequest but without a priority argument.
   */
  public int updateWOLPurchaseRequest( Transaction xT,
                                       long        stockReservationPerGradeID,
                                       long        xPurchaseRequestOrderID) 
  throws ServerArchipelException;
  	             

  public void updateWOLPurchaseOrderLine(   Transaction xT,
                                            long        purchaseRequestID,
                                            long        xPurchaseOrderLineID) 
  throws ServerArchipelException;


  /**
   * Answers a boolean for one purchase request ID.
   */
  public boolean existsUniqueWorkOrderLineForPR( Transaction xT,
                                          long        xPurchaseRequestID) 
  throws ServerArchipelException;

  /**
   * Returns an int difference for one line from the issued quantity, stock location and business
   * unit.
   */
  public int getDifferenceToPickForWorkOrderLine( Transaction xT,
                                               long        xWorkOrderLineID,
                                               int         xIssuedQuantity,
                                               long        xStockLocationID,
                                               long        xBusinessUnitID) 
  throws ServerArchipelException;
	             
  /**
   * Returns only IDs as typed Longs, not loaded lines.
   */
  public ArrayList<Long> getWorkOrderLineIDs( Transaction xT,
                                        SelectionCriteria xSelectionCriteria) 
  throws ServerArchipelException;
	             

  /**
   * checkPRLink, checkPOLink and checkBoth choose which links the boolean answer considers.
   */
  public boolean linkedToPurchReqOrPurchOrder(    Transaction xT,
                                               long xWorkOrderID,
                                               long wolID,
                                               boolean checkPRLink,
                                               boolean checkPOLink,
                                               boolean checkBoth)
     throws ServerArchipelException;
	
  /**
   * Returns one line of a purchase order matching product, size definition, codeUniquely and
   * quality grade.
   */
  public WorkOrderLine getWOLForCancelPO(   Transaction xT,
                                             long        xPurchaseOrderID,
                                             long        productID,
                                             long        sizeDefinitionID,
                                             boolean     codeUniquely, 
                                             long        qualityGradeID)
     throws ServerArchipelException;
   
  /**
   * Four-argument loadAllForIssue overload.
   */
  public ArrayList loadAllForIssue(Transaction xT,
                                   long parentID,
                                   long xParentWorkOrderLineID,
                                   long purchaseOrderID)
 throws ServerArchipelException;

  /**
   * Extends the route-based overload with shouldCheckRoute.
   */
  public ArrayList getLinesToInvoiceForSalesCreditNotes(Transaction xT, 
                                                        BusinessUnit invoiceBU, 
                                                        Customer xCustomer, 
                                                        long routeID, 
                                                        boolean tgForecastGen, 
                                                        boolean loadWOLE, 
                                                        boolean shouldCheckRoute)
   throws ServerArchipelException;

  /**
   * Returns a long business unit ID for one line.
   */
  public long getProcessingBusinessUnitForWOL(  Transaction xT,
                                                long xWorkOrderLineID)
 throws ServerArchipelException;

	
  /**
   * Returns an int from the line, prewash date, item, size, back item and wash code.
   */
  public int calculateWOLPrewash(   Transaction xT,
									      long  xWorkOrderLineID,
									      Date  xPrewashDate, 
									      long  xItemID, 
									      long  xSizeID, 
										  long  xBackItemID, 
										  long  xWashCode)
     throws ServerArchipelException;

   
  /**
   * Returns a long quantity for one line.
   */
  public long getBackOrderQtyForWOL(  Transaction xT,
                                      long        xWorkOrderLineID)
    throws ServerArchipelException;

   	
/****
 * 	@param xT Transaction 
 * 	@param   xWorkOrderLineID The ID of the work order line
 *  @return boolean 
 */
     	
public boolean isWOLLinkedToPurchaseRequisition( Transaction xT,
                                                 long        xWorkOrderLineID)
    throws ServerArchipelException;
      
/**
 * Builds a line from a PurchaseRequisition and a WorkOrder with an int ordered quantity and an
 * item ID, returning the line.
 */
public WorkOrderLine createWOLReplenishmentForPurchaseRequisition( Transaction xT,
                                                                   PurchaseRequisition xPurchaseRequisition,
                                                                   WorkOrder    xWorkOrder,
                                                                   int          xQuantityOrdered,
																   long         xItemId)
    throws ServerArchipelException;


 	


/**
 * Takes a prepared WorkOrderLine and returns a WorkOrderLine.
 */
public WorkOrderLine createWOLForReplenishment( Transaction xT,
                                                WorkOrderLine xWorkOrderLine)
    throws ServerArchipelException;

/**
 * Looks up one line by work order, product and size.
 */
public WorkOrderLine loadWOLForReplenishment( Transaction xT,
                                                     long xWorkOrderID,
                                                     long productID,
                                                     long sizeID)
    throws ServerArchipelException;

/**
 * The int argument is a change to the ordered quantity, not a new total.
 */
public void updateQuantityOrdered( Transaction xT,
                                   long        xWorkOrderLineID,
                                   int         xQuantityOrderedChange)
 throws ServerArchipelException;


  /**
   * Takes the whole WorkOrderLine, so the reason code comes from the object.
   */
  public void updateReasonCode( Transaction xT,
                                WorkOrderLine xWOL)
    throws ServerArchipelException;


  
  /**
   * Takes up to three modification IDs and two line IDs, and returns a boolean.
   */
  public boolean createWorkOrderLineModifications(    Transaction xT,
                                                                 long        xWorkOrderLineID,
                                                                 long        wolID,
                                                                 long        modification1ID,
                                                                 long        modification2ID,
                                                                 long        modification3ID)
    throws ServerArchipelException;                            


  
 /**
  * Builds a line from product, size, finishing method, grade and reason code IDs, a unique item
  * string, an int ordered quantity, instructions and an int prewash value.
  */
 public WorkOrderLine createWOLForInternalPO(  Transaction xT,
                                                long xWorkOrderID,
                                                long prodID,
                                                long sizeID,
                                                long fmID,
                                                long reqGradeID,
                                                long reasonCodeID,
                                                String uniqueItem,
                                                int qrtOrdered,
                                                String instructions,
                                                int prewash)
    throws ServerArchipelException;                            


 /**
  * Finds one line of a work order for a given PurchaseOrderLine, finishing method and reason code.
  */
 public WorkOrderLine getWorkOrderLineForPOL( Transaction xT,
                                              long workOrderID,
                                              long finMethodID,
                                              long reasonCodeID,
                                              PurchaseOrderLine xPOL)
    throws ServerArchipelException;

 /**
  * Sets the filled quantity as an int for one line.
  */
 public void updateQuantityFilledAndCompletionDate( Transaction xT,
                                                                 long        xWorkOrderLineID,
                                                                 int         xQuantityFilled)
   throws ServerArchipelException;

 /**
  * Returns a typed List rather than ArrayList, keyed by purchase order ID and an int status.
  */
 public List<WorkOrderLine> getWOLInfoForPOConfirmationForAdvancedPurchasing( Transaction xT,
                                                                       long xPurchOrdID,
                                                                       int xStatus
                                                                       )
   throws ServerArchipelException;

   public void updateExpectedDateForAdvancedPurchasing(Transaction xT, long xWorkOrderLineID, Date xExpectedDate)
   throws ServerArchipelException;


 /**
  * Returns a typed List for one work order within one business unit.
  */
 public List<WorkOrderLine> getWOLInfoForExpectedDateForCustomerService( Transaction xT,
                                                                         long xWorkOrderID,
                                                                         long xBusinessUnitID
                                                                      )
   throws ServerArchipelException;

  /**
   * Sets an internal shipping date and an expected delivery date in one call for one line.
   */
  public void updateInternalShippingDateAndExpectedDeliveryDate(Transaction xT, long xWorkOrderLineID, Date xInternalShippingDate, Date xExpectedDeliveryDate)
	throws ServerArchipelException;
   /**
    * As with updateQuantityOrdered, the int argument is a change, here to the cancelled quantity.
    */
   public void updateCancelledQuantity( Transaction xT, long        xWorkOrderLineID, 
                                        int         xQuantityCancelledChange)
						throws ServerArchipelException;





 
  /**
   * Returns the ordered quantity of one line as an int.
   */
  public int   getOrderedQuantity  (  Transaction xT,  long        workOrderLineID)
      throws ServerArchipelException;

  /**
   * xIsUpdateCalculatedRentalFields chooses whether calculated rental fields are updated along
   * with the start rent date of the work order.
   */
  public void updateStartRentDateForWorkOrder( Transaction xT, long        xWorkOrderID,
    Date xStartRentDate, boolean xIsUpdateCalculatedRentalFields)
      throws ServerArchipelException;

   

   /**
    * Returns an int maximum sequence value for the work order.
    */
   public int getMaxReplenishmentSeq(Transaction xT, long xWorkOrderID)
		throws ServerArchipelException;

	/**
	 * Returns a typed List for one pohID.
	 */
	public List<WorkOrderLine> getReplenishmentForPOHOrderingStockroom( Transaction xT,
																		   long pohID)
	  throws ServerArchipelException;

}
