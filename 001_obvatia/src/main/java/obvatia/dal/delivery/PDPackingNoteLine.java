package obvatia.dal.delivery;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.customer.IPDCustomerWashPrice;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDPackContents;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDProductGroup;
import obvatia.dal.product.IPDProductSize;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.scan.IPDDeliveryScan;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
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
public final class PDPackingNoteLine extends PDPOChild<PackingNoteLine> implements IPDPackingNoteLine {
	private DeliveryService deliveryService;
	private final String LOAD_ALL =
		"select packingnoteline_id " +
		"   from packingnoteline " +
		" where packingnote_id = ?";
	/**
	 * Finds the customer's product list entry for one product, size and finishing method that is
	 * active on a date. The date is bound twice: DATEACTIVE <= date and DATEINACTIVE >= date, so
	 * both boundary days count as active.
	 */
	private final String stmtLoadPLPC =
	  "select /*+index(PRODUCTLISTPERCUSTOMER XAK2PRODUCTLISTPERCUSTOMER)*/ " +
	  "PRODUCTLISTPERCUSTOMER_ID" +
	  ", CHARGEWASHESONLYFORCOG" +
	  ", CODEUNIQUELY" +
	  ", MINQTYTODELIVER" +
	  ", MAXQTYTODELIVER " +
	  "from PRODUCTLISTPERCUSTOMER " +
	  "where CUSTOMER_ID = ? and " +
	  "PRODUCT_ID = ? and " +
	  "SIZEDEFINITION_ID = ? and " +
	  "FINISHINGMETHOD_ID = ? and " +
	  "DATEACTIVE <= ? and " +
	  "DATEINACTIVE >= ? ";
	protected final String LOAD_FROM;

	private IPDProduct pdProduct;
	private IPDProductGroup pdProductGroup;
	private IPDSizeDefinition pdSizeDefinition;
	private IPDFinishingMethod pdFinishingMethod;
	private IPDProductSize pdProductSize;
	private IPDPackContents pdPackContents;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDPackingNoteLinePerDelScheme pdPackingNoteLinePerDelScheme;
	private IPDPnLinePerDelSchemeNonSee pdPnLinePerDelSchemeNonSee;
	private IPDReasonCode pdReasonCode;
	private IPDDistributionPoint pdDistributionPoint;
	private IPDInvoiceHeader pdInvoiceHeader;
	private IPDPackingNoteLineDetails pdPackingNoteLineDetails;
	private IPDCustomerWashPrice pdCustomerWashPrice;
  private IPDDeliveryScan pdDeliveryScan;
	private IPDUniqueItem pdUniqueItem;
	/**
	 * Cached id of the star size definition, used when a customer's product list has no entry for
	 * the exact size. -999 means not yet loaded; it is shared by all instances.
	 */
	private static long sizeStarID = -999L;

	public PDPackingNoteLine() {
	    // The insert lists 58 columns and getParams(58) makes the matching placeholders. Adding a
	    // column means changing this count, the column list, the update statement and store
	    // together.
	    super(
	        "insert into PACKINGNOTELINE (packingnoteline_id, packingsequence, standardamount, variationamount, deliveredamount, price " +
	        "\t, discount, packingnote_id, product_id, sizedefinition_id, finishingmethod_id, location " +
	        "\t, remarkforpackinginstructions, systemuser_id, timestamp, tobedeliveredamount, replacementqty, autoreplacementqty " +
	        "\t, updaterentqty, adjustmentreason_id, origin, putuptype, freeofchargereason_id, nochargefirstissue " +
	        "\t, nochargeactiveseason, deliveredCogQty, CUSTOMCODE, CUSTOMDESCRIPTION, amount, taxgroupcode,  bundleqty, nochargefirstissuecog, scannedbundles, priceCOG, auxiliarystatus, INVOICEHEADER_ID, noDeliveryAmount,  nochargeprevrejected, nochargeprevshortage, deliveredamountnopickup, creationtimestamp, creationsystemuser_id " +
	        " , stockCountQty, normStockLevel, prevDeliveredQty, prevStandardQty, deliveredExclExcessQty, heavySoilQty, qtySold, replacementLossQty, assembledQuantity " +
	        " , qtyFreeCleanChange, chargereturnedfromcirc, actualDelivery, reducequantity, scannedQty, chargereturnedfromcircCOG, noDeliveryAmountCOG " +
	        " ) values (" +	getParams(58) + ")",

	        "update PACKINGNOTELINE set packingsequence = ?, standardamount = ?, variationamount = ?, deliveredamount = ?, " +
	        " " +
	        "\tprice = ?, discount = ?, packingnote_id = ?, product_id = ?, sizedefinition_id = ?, finishingmethod_id = ?, " +
	        " " +
	        "\tlocation = ?, remarkforpackinginstructions = ?, systemuser_id = ?, timestamp = ?, tobedeliveredamount = ?, replacementqty = ?, " +
	        " " +
	        "\tautoreplacementqty = ?, updaterentqty = ?, adjustmentreason_id = ?, origin = ?, putuptype = ?, freeofchargereason_id = ?, " +
	        " " +
	        "\tnochargefirstissue = ?, nochargeactiveseason = ?, deliveredCogQty = ?, CUSTOMCODE = ?, CUSTOMDESCRIPTION = ?, " +
	        " " +
	        "amount = ?, taxgroupcode = ?, bundleqty = ?, nochargefirstissuecog = ?, scannedbundles = ?, priceCOG = ?, INVOICEHEADER_ID = ?, noDeliveryAmount = ?, nochargeprevrejected = ?, nochargeprevshortage = ?, deliveredamountnopickup = ?, " +
	        " " +
	        "stockCountQty = ?, normStockLevel = ?, prevDeliveredQty = ?, prevStandardQty = ?, deliveredExclExcessQty = ?, heavySoilQty = ?, " +
	        " " +
	        "qtySold = ?, replacementLossQty = ?, assembledQuantity = ?, qtyFreeCleanChange = ?, chargereturnedfromcirc = ?, actualDelivery = ?, " +
	        " " +
	        "reducequantity = ?, scannedQty = ?, chargereturnedfromcircCOG = ?, noDeliveryAmountCOG = ? " +
	        "  where packingnoteline_id = ?",

	        "delete from PACKINGNOTELINE where packingnoteline_id = ?"
	    );

	    // Column order here must match what load() reads by position; packingnoteline_id comes
	    // first.
	    LOAD =
	        "select packingnoteline_id, packingsequence, standardamount, variationamount, deliveredamount, price " +
	        "\t, discount, packingnote_id, product_id, sizedefinition_id, finishingmethod_id, location " +
	        "\t, remarkforpackinginstructions, systemuser_id, timestamp, tobedeliveredamount, replacementqty, autoreplacementqty " +
	        "\t, updaterentqty, adjustmentreason_id, origin, putuptype, freeofchargereason_id, nochargefirstissue " +
	        "\t, nochargeactiveseason, deliveredCogQty, amount, taxgroupcode, bundleqty, nochargefirstissuecog, scannedbundles, priceCOG " +
	        ", CUSTOMCODE, CUSTOMDESCRIPTION, INVOICEHEADER_ID, noDeliveryAmount, nochargeprevrejected, nochargeprevshortage, deliveredamountnopickup, creationtimestamp, creationsystemuser_id, stockCountQty, normStockLevel, prevDeliveredQty, prevStandardQty, deliveredExclExcessQty, " +
	        " heavySoilQty, qtySold, replacementLossQty, assembledQuantity, qtyFreeCleanChange, chargereturnedfromcirc, actualDelivery, reducequantity, " +
	        " scannedQty, chargereturnedfromcircCOG, noDeliveryAmountCOG ";
	    LOAD_FROM =
	        " from PACKINGNOTELINE where packingnoteline_id = ? ";
			// Built after LOAD and LOAD_FROM are assigned, in case it depends on them.
			LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	@Override
	public ArrayList loadAll(Transaction trans, long parentID) throws ServerArchipelException {
		return loadAll(trans, parentID, LOAD_ALL);
	}

	@Override
	public ArrayList loadAll(Transaction trans, long parentID, String selectAll) throws ServerArchipelException {
		return loadAll(trans, parentID, selectAll, false, -1,null);
	}

	/**
	 * Loads every line whose parent id matches, using a select whose first column is the line id
	 * and whose single parameter is the parent id. When loadPLPC is set, each line also gets its
	 * product list per customer entry for customerID on deliveryDate, or null if none is found.
	 * Errors are passed to ExceptionHandlerServer rather than thrown, so the caller may receive
	 * the lines loaded so far.
	 */
	@Override
	public ArrayList loadAll(Transaction trans, long parentID, String selectAll, boolean loadPLPC, long customerID, Date deliveryDate)
	    throws ServerArchipelException {

	    Connection con = trans.getConnection();
	    PreparedStatement stmtLoadAll = null, stmtPLPC = null;
	    ResultSet rs = null, rsPLPC = null;
	    ArrayList pnLines = new ArrayList();
	    // The star size id is looked up once, on first use. The check is outside the lock, so two
	    // threads may both fetch it; both store the same value.
	    if (sizeStarID==-999){
	      synchronized (PDPackingNoteLine.class){
	        sizeStarID = pdSizeDefinition.getSizeStarID(trans);
	      }
	    }
	    try {
	      // Prepared once and re-bound for every line instead of being prepared per line.
	      stmtPLPC = con.prepareStatement(stmtLoadPLPC);
	    	stmtLoadAll = con.prepareStatement(selectAll);
	        stmtLoadAll.setLong(1, parentID);
	        rs = stmtLoadAll.executeQuery();
	        while (rs.next()) {
	            PackingNoteLine pnl = new PackingNoteLine(rs.getLong(1));
	            // load fills in the product, size and finishing method that the lookup below
	            // binds, so it must run first.
	            load(trans, pnl);
	            if (loadPLPC) {
	                ProductListPerCustomer plpc = null;
	                boolean oneRecordFound;
	                int index = 1;
	                stmtPLPC.setLong(index++,customerID);
	                stmtPLPC.setLong(index++,pnl.getProduct().getID());
	                stmtPLPC.setLong(index++,pnl.getSizeDefinition().getID());
	                stmtPLPC.setLong(index++,pnl.getFinishingMethod().getID());
	                stmtPLPC.setDate(index++,deliveryDate);
	                stmtPLPC.setDate(index++,deliveryDate);
					rsPLPC = stmtPLPC.executeQuery();
                    // Parameters are bound in the order of stmtLoadPLPC: customer, product, size,
                    // finishing method, then the delivery date twice.
                    oneRecordFound = true;

                    // no entry for the exact size: retry with the size-independent (star) size
                    if (!rsPLPC.next()){
                      // The empty result set is closed before the statement runs again with the
                      // star size in place of the line's own size.
                      try{ rsPLPC.close();}catch(Exception e){ExceptionHandlerServer.handle(e);}
                      oneRecordFound = false;
                      index = 1;
                      stmtPLPC.setLong(index++,customerID);
                      stmtPLPC.setLong(index++,pnl.getProduct().getID());
                      stmtPLPC.setLong(index++,sizeStarID);
                      stmtPLPC.setLong(index++,pnl.getFinishingMethod().getID());
                      stmtPLPC.setDate(index++,deliveryDate);
                      stmtPLPC.setDate(index++,deliveryDate);
                      rsPLPC = stmtPLPC.executeQuery();
                      if (rsPLPC.next()){
                        oneRecordFound = true;
                      } else {
                        oneRecordFound = false;
                      }


                    }
                    // If neither the exact size nor the star size matches, plpc stays null and the
                    // line is stored with no entry.
                    if (oneRecordFound){
                      plpc= new ProductListPerCustomer(rsPLPC.getLong(1));
                      plpc.setChargeWashesOnlyForCOG(rsPLPC.getInt(2));
                      // CODEUNIQUELY is a Y/N flag; any value other than "Y" gives false.
                      plpc.setCodeUniquely(rsPLPC.getString(3).equals("Y"));
                      int res = rsPLPC.getInt(4);
                      // A NULL minimum is kept as -1, so it can be told apart from a real 0.
                      if(rsPLPC.wasNull()){
                        plpc.setMinQtyToDeliver(-1);
                      }else{
                    	  plpc.setMinQtyToDeliver(res);
                      }
                      int res2 = rsPLPC.getInt(5);
                      // A NULL maximum is kept as -1 in the same way.
                      if(rsPLPC.wasNull()){
                        plpc.setMaxQtyToDeliver(-1);
                      }else{
                        plpc.setMaxQtyToDeliver(res2);
                      }
                    }
	                try{
	                  rsPLPC.close();
	                }catch(Exception e){ExceptionHandlerServer.handle(e);}

	                pnl.setProductListPerCustomer(plpc);
	            }
	            pnLines.add(pnl);
	        }
	    }catch (Exception e) {
	        ExceptionHandlerServer.handle(e);
	    } finally {
        // Both statements and both result sets are closed here, including the one still open when
        // an exception cut the loop short.
        try{
          if(stmtLoadAll != null)
            stmtLoadAll.close();
          DbUtils.close(rs);
          if(stmtPLPC != null)
            stmtPLPC.close();
          if(rsPLPC!= null)
        	  rsPLPC.close();
        }catch(Exception e){ExceptionHandlerServer.handle(e);}
    }
	    return pnLines;
	}

	@Override
  public void store(PreparedStatement stmt, long parentID, PackingNoteLine po, long sysUserID) throws SQLException{
    PackingNoteLine packingNoteLine = po;
      int index = 1;
      stmt.setInt(index++, packingNoteLine.getPackingSequence());
      stmt.setInt(index++, packingNoteLine.getStandardAmount());
      stmt.setInt(index++, packingNoteLine.getVariationAmount());
      stmt.setInt(index++, packingNoteLine.getDeliveredAmount());
      // A missing price is written as NULL rather than 0.
      if (packingNoteLine.getPrice() != null) {
          stmt.setDouble(index++, packingNoteLine.getPrice().doubleValue());
      } else {
          stmt.setNull(index++, Types.NUMERIC);
      }
      stmt.setByte(index++, packingNoteLine.getDiscount());
      stmt.setLong(index++, parentID);
      stmt.setLong(index++, packingNoteLine.getProduct().getID());
      stmt.setLong(index++, packingNoteLine.getSizeDefinition().getID());
      stmt.setLong(index++, packingNoteLine.getFinishingMethod().getID());
      stmt.setString(index++, packingNoteLine.getLocation());
      stmt.setString(index++, packingNoteLine.getRemarkForPackingInstructions());
      stmt.setLong(index++, sysUserID);
      stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
      stmt.setInt(index++, packingNoteLine.getToBeDeliveredAmount());
      stmt.setInt(index++, packingNoteLine.getReplacementQty());
      stmt.setInt(index++, packingNoteLine.getAutoReplacementQty());
      stmt.setInt(index++, packingNoteLine.getUpdateRentQty());
      // The adjustment reason, free-of-charge reason, price COG and invoice header are optional;
      // each is written as NULL when absent.
      if (packingNoteLine.getAdjustmentReason() == null) {
          stmt.setNull(index++, Types.NUMERIC);
      } else {
          stmt.setLong(index++, packingNoteLine.getAdjustmentReason().getID());
      }
      stmt.setLong(index++, packingNoteLine.getOrigin());
      stmt.setLong(index++, packingNoteLine.getPutUpType());
      if (packingNoteLine.getFreeOfChargeReason() == null) {
          stmt.setNull(index++, Types.NUMERIC);
      } else {
          stmt.setLong(index++, packingNoteLine.getFreeOfChargeReason().getID());
      }
      stmt.setInt(index++, packingNoteLine.getNoChargeFirstIssue());
      stmt.setInt(index++, packingNoteLine.getNoChargeActiveSeason());
      stmt.setInt(index++, packingNoteLine.getDeliveredCogQty());
      // Custom code and description are bound as CHAR NULL when unset.
      if (packingNoteLine.getCustomCode() == null) {
          stmt.setNull(index++, Types.CHAR);
      } else {
          stmt.setString(index++, packingNoteLine.getCustomCode());
      }
      if (packingNoteLine.getCustomDesc() == null) {
          stmt.setNull(index++, Types.CHAR);
      } else {
          stmt.setString(index++, packingNoteLine.getCustomDesc());
      }
      stmt.setDouble(index++, packingNoteLine.getAmount());
      stmt.setString(index++, packingNoteLine.getTaxGroupCode());
      stmt.setInt(index++, packingNoteLine.getBundleQty());
      stmt.setInt(index++, packingNoteLine.getNoChargeFirstIssueCog());
      stmt.setLong(index++, packingNoteLine.getScannedBundles());
      if (packingNoteLine.getPriceCOG() != null) {
          stmt.setDouble(index++, packingNoteLine.getPriceCOG().doubleValue());
      } else {
          stmt.setNull(index++, Types.NUMERIC);
      }
      if (packingNoteLine.getInvoiceHeader() != null) {
          stmt.setLong(index++, packingNoteLine.getInvoiceHeader().getID());
      } else {
          stmt.setNull(index++, Types.NUMERIC);
      }
      stmt.setInt(index++, packingNoteLine.getNoDeliveryAmount());
      stmt.setInt(index++, packingNoteLine.getNoChargePrevRejected());
      stmt.setInt(index++, packingNoteLine.getNoChargePrevShortage());
      stmt.setInt(index++, packingNoteLine.getDeliveredAmountNoPickup());
      stmt.setInt(index++, packingNoteLine.getStockCountQty());
      stmt.setInt(index++, packingNoteLine.getNormStockLevel());
      stmt.setInt(index++, packingNoteLine.getPrevDeliveredQty());
      stmt.setInt(index++, packingNoteLine.getPrevStandardQty());
      stmt.setInt(index++, packingNoteLine.getDeliveredExclExcessQty());
      stmt.setInt(index++, packingNoteLine.getHeavySoilQty());
      stmt.setInt(index++, packingNoteLine.getQtySold());
      stmt.setInt(index++, packingNoteLine.getReplacementLossQty());
      stmt.setInt(index++, packingNoteLine.getAssembledQuantity());
      stmt.setInt(index++, packingNoteLine.getQtyFreeCleanChange());
      stmt.setInt(index++, packingNoteLine.getChargeReturnFromCirc());
      stmt.setInt(index++, packingNoteLine.getActualDelivery());
      stmt.setInt(index++, packingNoteLine.getReduceQuantity());
      stmt.setInt(index++, packingNoteLine.getScannedQty());
      stmt.setInt(index++, packingNoteLine.getChargeReturnFromCircCOG());
      stmt.setInt(index++, packingNoteLine.getNoDeliveryAmountCOG());
      // Binds the where-clause id; it is the 58th parameter, after 57 column values.
      stmt.setLong(index++, po.getID());
      int rows = stmt.executeUpdate();

      // No row updated means the line id is not in the table. This is reported as NO_DATA_FOUND so
      // callers can tell it apart from other SQL errors.
      if (rows == 0) {
          throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
      }

  }

}
