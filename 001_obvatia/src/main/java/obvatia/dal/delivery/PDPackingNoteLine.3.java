package obvatia.dal.delivery;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDProductGroup;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDPackingNoteLine extends PDPOChild<PackingNoteLine> implements IPDPackingNoteLine
{
  protected final String LOAD_FROM;
  private IPDProduct pdProduct;
  private IPDProductGroup pdProductGroup;
  private IPDSizeDefinition pdSizeDefinition;
  private IPDFinishingMethod pdFinishingMethod;
  private IPDPackingNoteLinePerDelScheme pdPackingNoteLinePerDelScheme;
  private IPDPnLinePerDelSchemeNonSee pdPnLinePerDelSchemeNonSee;
  private IPDReasonCode pdReasonCode;


  

  @Override
  public void load(
      Transaction trans,
      PersistentObject po,
      SelectionCriteria sc,
      boolean loadDetails)throws ServerArchipelException
  {
    PackingNoteLine packingNoteLine = (PackingNoteLine)po;
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    boolean isAllowDelvarWithoutRQA=true;
    boolean fromDeliveryNote=false;
    
    // If the setting cannot be read, the cheaper path is assumed: the adjustment sum is skipped
    // unless the caller came from a delivery note.
    try
    {
      isAllowDelvarWithoutRQA = AppServer.getBooleanSettingValue("ALLOWDELVARWITHOUTRQA");
    }
    catch(Exception ex)
    {
      isAllowDelvarWithoutRQA=true;
      ExceptionHandlerServer.handleWithLogOnly(ex,"");
    } 
    
    // The fromDeliveryNote condition is only a flag for this method, not a database column, so it
    // is removed from the criteria once seen; the caller's criteria object is modified.
    if(sc != null) {
		SelectionCriteria.ConditionObject co = sc.getConditionForField("fromDeliveryNote");
			
		if(co != null) {
			fromDeliveryNote = true;
			sc.removeCondition(co);
		}
	}
    // the rental quantity adjustment sum is only selected when needed, otherwise 0
    String sumRQASelect=", "+((isAllowDelvarWithoutRQA && !fromDeliveryNote) ? "0" 
                                 :
                                   " (select nvl(sum(RQA.QUANTITY), 0)\n"+
                                   "          from RENTALQTYADJUSTMENT RQA, productlistperdistribpoint pldp,\n" +
                                   "          packingnote pnRQA\n"+ 
                                   "         where rqa.productlistperdistribpoint_id =\n" +
                                   "               pldp.productlistperdistribpoint_id\n" +
                                   "           and pldp.DISTRIBUTIONPOINT_ID = pnrqa.distributionpoint_id\n" +
                                   "           and pldp.PRODUCT_ID = PACKINGNOTELINE.product_id\n" +
                                   "           and pldp.SIZEDEFINITION_ID = PACKINGNOTELINE.sizedefinition_id\n" +
                                   "           and pldp.FINISHINGMETHOD_ID = PACKINGNOTELINE.finishingmethod_id\n" +
                                   "           and RQA.ADJUSTMENTDATE <= pnrqa.deliverydate\n"+
                                   "           and PACKINGNOTELINE.packingnote_id=pnrqa.packingnote_id\n"+
                                   "           )");  

    
    try
    {
      
      // The adjustment-sum expression sits between the fixed column list and the FROM clause, so
      // it becomes the column read last by setDtoRQA; any column added to LOAD shifts that
      // position.
      stmt = con.prepareStatement(LOAD + sumRQASelect + LOAD_FROM);
      int idx = 1;
      stmt.setLong(idx++, packingNoteLine.getID());
      rs = stmt.executeQuery();

      // No row for the ID is reported as a NO_DATA_FOUND SQLException and goes through the same
      // handler as other SQL errors.
      if(!rs.next())
        throw new SQLException(
            "", "", ExceptionHandlerServer.NO_DATA_FOUND);

      // Reading starts at 2 because the first selected column is the line ID, already known from
      // the parameter.
      idx = 2;
      packingNoteLine.setPackingSequence(rs.getInt(idx++));
      packingNoteLine.setStandardAmount(rs.getInt(idx++));
      packingNoteLine.setVariationAmount(rs.getInt(idx++));
      packingNoteLine.setDeliveredAmount(rs.getInt(idx++));
      // getDouble returns 0 for SQL NULL, so wasNull tells a missing price apart from a price of
      // zero.
      double price = rs.getDouble(idx++);
      if (!rs.wasNull())
        packingNoteLine.setPrice(price);
      else
        packingNoteLine.setPrice(null);

      
      packingNoteLine.setDiscount(rs.getByte(idx++));
      packingNoteLine.setPackingNote(new PackingNote(rs.getLong(idx++)));
      packingNoteLine.setProduct(new Product(rs.getLong(idx++)));
      packingNoteLine.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
      packingNoteLine.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
      packingNoteLine.setLocation(rs.getString(idx++));
      packingNoteLine.setRemarkForPackingInstructions(rs.getString(idx++));
      packingNoteLine.setSystemUserID(rs.getLong(idx++));
      packingNoteLine.setTimestamp(rs.getTimestamp(idx++));
      packingNoteLine.setToBeDeliveredAmount(rs.getInt(idx++));
      packingNoteLine.setReplacementQty(rs.getInt(idx++));
      packingNoteLine.setAutoReplacementQty(rs.getInt(idx++));
      packingNoteLine.setUpdateRentQty(rs.getInt(idx++));
      // A NULL reason code ID maps to a null reference rather than a ReasonCode with ID 0.
      long id = rs.getLong(idx++);
      if(rs.wasNull()) packingNoteLine.setAdjustmentReason(null);
      else  packingNoteLine.setAdjustmentReason(new ReasonCode(id));
      packingNoteLine.setOrigin(rs.getInt(idx++));
      packingNoteLine.setPutUpType(rs.getInt(idx++));
      long id23 = rs.getLong(idx++);
      if(rs.wasNull()) packingNoteLine.setFreeOfChargeReason(null);
      else  packingNoteLine.setFreeOfChargeReason(new ReasonCode(id23));
      packingNoteLine.setNoChargeFirstIssue(rs.getInt(idx++));
      packingNoteLine.setNoChargeActiveSeason(rs.getInt(idx++));
      packingNoteLine.setDeliveredCogQty(rs.getInt(idx++));
      packingNoteLine.setAmount(rs.getDouble(idx++));
      packingNoteLine.setTaxGroupCode(rs.getString(idx++));
      packingNoteLine.setBundleQty(rs.getInt(idx++));
      packingNoteLine.setNoChargeFirstIssueCog(rs.getInt(idx++));


      // The detail lookups run between column reads on the same result set; they must not touch
      // rs, and the reads after this block rely on idx not having moved.
      if(loadDetails)
      {
        pdProduct.loadInfo(trans, packingNoteLine.getProduct());
        // This relies on the product loaded above having its product group set.
        pdProductGroup.loadInfo(trans, packingNoteLine.getProduct().getProductGroup());
        pdSizeDefinition.loadInfo(trans, packingNoteLine.getSizeDefinition());
        pdFinishingMethod.loadInfo(trans, packingNoteLine.getFinishingMethod());
        packingNoteLine.setAllDeliverySchemes(
            pdPackingNoteLinePerDelScheme.loadAll(trans, packingNoteLine.getID()));
        packingNoteLine.setAllDeliverySchemesNonSee(
            pdPnLinePerDelSchemeNonSee.loadAll(trans, packingNoteLine.getID()));
        if (packingNoteLine.getFreeOfChargeReason() != null)
          pdReasonCode.loadInfo(trans, packingNoteLine.getFreeOfChargeReason());
      }
      packingNoteLine.setScannedBundles(rs.getLong(idx++));

      double priceCOG = rs.getDouble(idx++);
      if (!rs.wasNull())
        packingNoteLine.setPriceCOG(priceCOG);
      else
        packingNoteLine.setPriceCOG(null);
      packingNoteLine.setCustomCode(rs.getString(idx++));
      packingNoteLine.setCustomDesc(rs.getString(idx++));
      // With details the invoice header is fetched in full summary form; without them only the ID
      // is set, and a NULL column leaves no header.
      long ihID = rs.getLong(idx++);
      if (!rs.wasNull())
      {
        if(loadDetails)
          packingNoteLine.setInvoiceHeader(getMinInvoiceHeaderInfo(trans, ihID));
        else
          packingNoteLine.setInvoiceHeader(new InvoiceHeader(ihID));
      }
      else
        packingNoteLine.setInvoiceHeader(null);
      
  
      packingNoteLine.setNoDeliveryAmount(rs.getInt(idx++));
      packingNoteLine.setNoChargePrevRejected(rs.getInt(idx++));
      packingNoteLine.setNoChargePrevShortage(rs.getInt(idx++));
      packingNoteLine.setDeliveredAmountNoPickup(rs.getInt(idx++));          
      
      packingNoteLine.setCreationTimestamp(rs.getTimestamp(idx++));
      packingNoteLine.setCreationSystemUserId(rs.getLong(idx++));
      packingNoteLine.setStockCountQty(rs.getInt(idx++));
      packingNoteLine.setNormStockLevel(rs.getInt(idx++));
      packingNoteLine.setPrevDeliveredQty(rs.getInt(idx++));
      packingNoteLine.setPrevStandardQty(rs.getInt(idx++));
      packingNoteLine.setDeliveredExclExcessQty(rs.getInt(idx++));
      packingNoteLine.setHeavySoilQty(rs.getInt(idx++));
      packingNoteLine.setQtySold(rs.getInt(idx++));
      packingNoteLine.setReplacementLossQty(rs.getInt(idx++));
      packingNoteLine.setAssembledQuantity(rs.getInt(idx++));
      packingNoteLine.setQtyFreeCleanChange(rs.getInt(idx++));    
      packingNoteLine.setChargeReturnFromCirc(rs.getInt(idx++));
      packingNoteLine.setActualDelivery(rs.getInt(idx++));
      packingNoteLine.setReduceQuantity(rs.getInt(idx++));
      packingNoteLine.setScannedQty(rs.getInt(idx++));
      packingNoteLine.setChargeReturnFromCircCOG(rs.getInt(idx++));
      packingNoteLine.setNoDeliveryAmountCOG(rs.getInt(idx++));
      // The adjustment sum is wrapped with -1 as the first DTONumber argument; it is 0 whenever
      // the subquery was skipped.
      packingNoteLine.setDtoRQA(new DTONumber(-1L,rs.getLong(idx++)));
    }
    catch(SQLException sqle)
    {
      ExceptionHandlerServer.handle(sqle);
    }
    finally
    {
      // Closed in finally so the statement and cursor are released on the not-found path and on
      // failure.
      DbUtils.close(rs,stmt);
    }
  }




  

  /**
   * Binds every column of the insert in the exact order of the prepared statement's parameters and
   * executes it; the caller owns and closes the statement.
   */
  @Override
  public long create(
      PreparedStatement stmt,
      long parentID, //packingNote
      PackingNoteLine po,
      long sysUserID) throws SQLException
  {
    PackingNoteLine packingNoteLine = (PackingNoteLine) po;
    long id = 0;
    try
      {
          // The new ID is taken before any binding; failure to get it is turned into an
          // SQLException with a localised message, and the cause is dropped.
          id = getTableNextID(stmt.getConnection(), "PACKINGNOTELINE");
      }
      catch(Exception ex)
      {
          throw new SQLException(getResourceBundle("DeliveryNote_Res").getString("msgFail_to_get_nextID"));
      }
    int idx = 1;
    stmt.setLong(idx++, id);
    // The ID is set on the object before the insert runs, so on a failed execute the object holds
    // an ID with no row behind it.
    po.setID(id);
    stmt.setInt(idx++, packingNoteLine.getPackingSequence());
    stmt.setInt(idx++, packingNoteLine.getStandardAmount());
    stmt.setInt(idx++, packingNoteLine.getVariationAmount());
    stmt.setInt(idx++, packingNoteLine.getDeliveredAmount());
    if(packingNoteLine.getPrice() != null)
      stmt.setDouble(idx++, packingNoteLine.getPrice());
    else
      stmt.setNull(idx++, Types.NUMERIC);
    stmt.setByte(idx++, packingNoteLine.getDiscount());
    // The packing note link comes from parentID, not from the line's own packing note reference.
    stmt.setLong(idx++, parentID);
    // Product, size definition and finishing method must be set; a null one fails here before any
    // SQL runs.
    stmt.setLong(idx++, packingNoteLine.getProduct().getID());    
    stmt.setLong(idx++, packingNoteLine.getSizeDefinition().getID());
    stmt.setLong(idx++, packingNoteLine.getFinishingMethod().getID());
    stmt.setString(idx++, packingNoteLine.getLocation());
    stmt.setString(idx++, packingNoteLine.getRemarkForPackingInstructions());
    stmt.setLong(idx++, sysUserID);
    // The change timestamp is the server clock at bind time, not the timestamp held by the object.
    stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
    stmt.setInt(idx++, packingNoteLine.getToBeDeliveredAmount());
    stmt.setInt(idx++, packingNoteLine.getReplacementQty());
    stmt.setInt(idx++, packingNoteLine.getAutoReplacementQty());
    stmt.setInt(idx++, packingNoteLine.getUpdateRentQty());
    if(packingNoteLine.getAdjustmentReason() == null)
          stmt.setNull(idx++, java.sql.Types.NUMERIC);
    else
          stmt.setLong(idx++, packingNoteLine.getAdjustmentReason().getID());
    stmt.setInt(idx++, packingNoteLine.getOrigin());
    stmt.setInt(idx++, packingNoteLine.getPutUpType());
    if(packingNoteLine.getFreeOfChargeReason() == null)
          stmt.setNull(idx++, java.sql.Types.NUMERIC);
    else
          stmt.setLong(idx++, packingNoteLine.getFreeOfChargeReason().getID());
    stmt.setInt(idx++, packingNoteLine.getNoChargeFirstIssue());
    stmt.setInt(idx++, packingNoteLine.getNoChargeActiveSeason());
    stmt.setInt(idx++, packingNoteLine.getDeliveredCogQty());
    if (packingNoteLine.getCustomCode() == null)
       stmt.setNull(idx++, java.sql.Types.CHAR);
    else
      stmt.setString(idx++, packingNoteLine.getCustomCode());
    if (packingNoteLine.getCustomDesc() == null)
       stmt.setNull(idx++, java.sql.Types.CHAR);
    else
      stmt.setString(idx++, packingNoteLine.getCustomDesc());

    stmt.setDouble(idx++, packingNoteLine.getAmount());
    stmt.setString(idx++, packingNoteLine.getTaxGroupCode());
    stmt.setInt(idx++,packingNoteLine.getBundleQty());
    stmt.setInt(idx++,packingNoteLine.getNoChargeFirstIssueCog());
    stmt.setLong(idx++, packingNoteLine.getScannedBundles());

    if(packingNoteLine.getPriceCOG() != null)
      stmt.setDouble(idx++, packingNoteLine.getPriceCOG());
    else
      stmt.setNull(idx++, Types.NUMERIC);

    // -999 marks an unset auxiliary status and is stored as NULL.
    if(packingNoteLine.getAuxiliaryStatus() != -999)
      stmt.setDouble(idx++, packingNoteLine.getAuxiliaryStatus());
       else
         stmt.setNull(idx++, Types.NUMERIC);
    if(packingNoteLine.getInvoiceHeader() != null)
      stmt.setLong(idx++, packingNoteLine.getInvoiceHeader().getID());
    else
      stmt.setNull(idx++,Types.NUMERIC);
    
    stmt.setInt(idx++, packingNoteLine.getNoDeliveryAmount());
    stmt.setInt(idx++, packingNoteLine.getNoChargePrevRejected());
    stmt.setInt(idx++, packingNoteLine.getNoChargePrevShortage());
    stmt.setInt(idx++, packingNoteLine.getDeliveredAmountNoPickup());  
    
    // Creation timestamp and creating user are set to the same values as the change timestamp and
    // user, since this is a new row.
    stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
    stmt.setLong(idx++, sysUserID);
    stmt.setInt(idx++, packingNoteLine.getStockCountQty());
    stmt.setInt(idx++, packingNoteLine.getNormStockLevel());
    stmt.setInt(idx++, packingNoteLine.getPrevDeliveredQty());
    stmt.setInt(idx++, packingNoteLine.getPrevStandardQty());
    stmt.setInt(idx++, packingNoteLine.getDeliveredExclExcessQty());
    stmt.setInt(idx++, packingNoteLine.getHeavySoilQty());
    stmt.setInt(idx++, packingNoteLine.getQtySold());
    stmt.setInt(idx++, packingNoteLine.getReplacementLossQty());
    stmt.setInt(idx++, packingNoteLine.getAssembledQuantity());
    stmt.setInt(idx++, packingNoteLine.getQtyFreeCleanChange());
    stmt.setInt(idx++, packingNoteLine.getChargeReturnFromCirc());
    // The actual delivery column falls back to the delivered amount when nothing was set to be
    // delivered, e.g. to-be-delivered 0 and delivered 5 stores 5; to-be-delivered 3 stores 3.
    stmt.setInt(idx++, (packingNoteLine.getToBeDeliveredAmount() == 0) ? packingNoteLine.getDeliveredAmount() : packingNoteLine.getToBeDeliveredAmount());
    stmt.setInt(idx++, packingNoteLine.getReduceQuantity());
    stmt.setInt(idx++, packingNoteLine.getScannedQty());
    stmt.setInt(idx++, packingNoteLine.getChargeReturnFromCircCOG());
    stmt.setInt(idx++, packingNoteLine.getNoDeliveryAmountCOG());
    stmt.execute();
    return id;
  }

  /**
   * Same as the full overload with its last flag passed as false.
   */
  @Override
  public ArrayList addDeliveryNoteLinesForCounting(Transaction trans, long packingNoteID, long customerID, 
		  long distributionPointID,int sequenceNumber, long invoiceBusinessUnitID, boolean fromContract, java.sql.Date deliveryDate, int origin,long processBusinessUnitID,long internalProcBusinessUnitID,boolean checkInvoiceBU) throws ServerArchipelException
  {
    return addDeliveryNoteLinesForCounting(trans, packingNoteID, customerID, 
       distributionPointID, sequenceNumber, invoiceBusinessUnitID,fromContract,deliveryDate,origin,processBusinessUnitID,internalProcBusinessUnitID,checkInvoiceBU,false);
  }

 
}
