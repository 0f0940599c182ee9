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
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.dto.DTONumber;
import obvatia.util.ABSArrayList;
import obvatia.util.SelectionCriteria;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.session.AppServer;
import obvatia.bl.HelperService;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.plant.BusinessUnit;
import obvatia.util.ABSUtil;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.delivery.Status;
import obvatia.bl.product.PackContents;
import java.util.Iterator;
import obvatia.bl.DescriptionObject;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.scan.DeliveryScan;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.PackingNoteLineDetails;
import obvatia.bl.delivery.PackingNoteLinePerDelScheme;
import obvatia.bl.delivery.PnLinePerDelSchemeNonSee;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.MasterAccount;
import obvatia.bl.customer.Language;
import obvatia.bl.product.RegistrationUnit;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Address;
import obvatia.bl.plant.Division;
import obvatia.bl.plant.Plant;
import obvatia.bl.billing.Stop;
import obvatia.bl.product.Activity;
import obvatia.bl.delivery.ExportPDSProcedure;
import java.io.BufferedWriter;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.delivery.Route;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.PersistenceDelegate;
import java.sql.CallableStatement;
import java.util.Collections;
import java.util.List;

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


    //***************************************************************************************

    @Override
    public ABSArrayList getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PreparedStatement stmtPLPC = null;
        ResultSet rsPLPC = null;
        java.sql.Date pnDate = null;
        long customerID = -1;
        boolean loadProductSizePackAmount = false;
        boolean hasPackingNoteLineDetails = false;
        boolean loadWashPriceTypeInfo = false;
        boolean   fromDeliveryNote = false;

        // Cached once per class through the static field; -999 marks "not yet loaded". The check
        // outside the lock lets two threads both fetch the id. That only repeats the lookup, since
        // both store the same value.
        if(sizeStarID == (long)-999) {
            synchronized(PDPackingNoteLine.class) {
                sizeStarID = pdSizeDefinition.getSizeStarID(trans);
            }
        }
        ABSArrayList al = null;
        boolean loadPLPC = false;
        // These conditions are control flags or bind values for the separate product-list query,
        // not columns of PACKINGNOTELINE. Each is removed so getSQLWhere does not turn it into a
        // filter on the main query. A flag counts as set when its condition is present, whatever
        // its value.
        if(sc != null) {
            SelectionCriteria.ConditionObject co = sc.getConditionForField("loadPLPC");
            if(co != null) {
                loadPLPC = true;
                sc.removeCondition(co);
            }            
            co = sc.getConditionForField("customerID");
            if(co != null) {
                // Without this condition, customerID stays -1 and pnDate stays null. Both are then
                // bound into the product-list query when loadPLPC is set.
                customerID = ((Long)co.value).longValue();
                sc.removeCondition(co);
            }
            co = sc.getConditionForField("pnDate");
            if(co != null) {
                pnDate = (java.sql.Date)co.value;
                sc.removeCondition(co);
            }
            co = sc.getConditionForField("load_product_size");
            if(co != null) {
                loadProductSizePackAmount = true;
                sc.removeCondition(co);
            }
            co = sc.getConditionForField("hasPackingNoteLineDetails");
            if(co != null) {
                hasPackingNoteLineDetails = true;
                sc.removeCondition(co);
            }
            co = sc.getConditionForField("loadWashPriceTypeInfo");
            if(co != null) {
                loadWashPriceTypeInfo = true;
                sc.removeCondition(co);
            }
            co = sc.getConditionForField("fromDeliveryNote"); // only then the circulation inventory is read
            if(co != null) {
                fromDeliveryNote = true;
                sc.removeCondition(co);
            }
        }
        try {
            // Prepared once and re-executed for every line, with new bind values each time.
            if (loadPLPC) {
                stmtPLPC = con.prepareStatement("select " +
                                  "/*+index(PRODUCTLISTPERCUSTOMER XAK2PRODUCTLISTPERCUSTOMER)*/ " +
                                  "PRODUCTLISTPERCUSTOMER_ID, CHARGEWASHESONLYFORCOG, " +
                                  "CODEUNIQUELY, MINQTYTODELIVER, MAXQTYTODELIVER from PRODUCTLISTPERCUSTOMER " +
                                  "where CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and " +
                                  "FINISHINGMETHOD_ID = ? and " +
                                  "DATEACTIVE <= ? and " +
                                  "DATEINACTIVE >= ? ");
            }

            // Column order in this SELECT fixes every index read below: 1 to 41 by position, then
            // idx from 42. The optional columns come last: the line-details flag, then
            // CircInventory. Any new column must go before the optional ones, or the reads after
            // it shift.
            String sqlStatement = "SELECT A.PACKINGNOTELINE_ID, A.PACKINGNOTE_ID, A.PRODUCT_ID, " +
                "A.SIZEDEFINITION_ID, A.FINISHINGMETHOD_ID, A.PACKINGSEQUENCE, A.STANDARDAMOUNT, " +
                "A.VARIATIONAMOUNT, A.DELIVEREDAMOUNT, A.PRICE, A.DISCOUNT, A.LOCATION, A.REMARKFORPACKINGINSTRUCTIONS," +
                " A.SYSTEMUSER_ID, A.TIMESTAMP, A.TOBEDELIVEREDAMOUNT, " +
                "A.UPDATERENTQTY, A.ADJUSTMENTREASON_ID, A.ORIGIN, A.PUTUPTYPE, A.FREEOFCHARGEREASON_ID," +
                "A.NOCHARGEFIRSTISSUE,A.NOCHARGEACTIVESEASON,A.DeliveredCogQty, amount, taxgroupcode, a.customcode, a.customdescription," +
                " a.replacementqty, a.autoreplacementqty, a.bundleqty, A.NOCHARGEFIRSTISSUECOG , A.SCANNEDBUNDLES, A.PRICECOG, A.INVOICEHEADER_ID," +
                " nvl((select PS.SEQUENCENUMBER from PRODUCTSIZE PS \n" +
                "       where PS.PRODUCT_ID = P.PRODUCT_ID \n" +
                "       and PS.SIZEDEFINITION_ID = S.SIZEDEFINITION_ID),0) SEQUENCENUMBER," +
                " A.NODELIVERYAMOUNT, A.NOCHARGEPREVREJECTED, A.NOCHARGEPREVSHORTAGE, A.CREATIONTIMESTAMP, A.CREATIONSYSTEMUSER_ID " +
                ", A.stockCountQty, A.normStockLevel, A.prevDeliveredQty, A.prevStandardQty, A.deliveredExclExcessQty, A.heavySoilQty " +
                ", A.QTYSOLD, A.REPLACEMENTLOSSQTY, A.assembledQuantity, A.qtyFreeCleanChange, PG.CODE, A.chargereturnedfromcirc, A.actualDelivery " +
                ", A.NODELIVERYAMOUNTCOG" +
                (hasPackingNoteLineDetails ? ", case (select  count(1)\n" +
                        "from PACKINGNOTELINEDETAILS \n" +
                        "where PACKINGNOTELINE_ID = a.PACKINGNOTELINE_ID) when 0 then 'N' " +
                        "                   else 'Y' end " : " ");
                if (fromDeliveryNote){
                    sqlStatement +=  ", (SELECT (coalesce(sum(RQA.QUANTITY), 0)) FROM RENTALQTYADJUSTMENT RQA, PRODUCTLISTPERDISTRIBPOINT PLPD \n" +
                            "            WHERE RQA.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID   \n" +
                            "                  AND PLPD.DISTRIBUTIONPOINT_ID = N.DISTRIBUTIONPOINT_ID  \n" +
                            "                  AND PLPD.PRODUCT_ID = A.PRODUCT_ID AND PLPD.SIZEDEFINITION_ID = A.SIZEDEFINITION_ID AND PLPD.FINISHINGMETHOD_ID = A.FINISHINGMETHOD_ID   \n" +
                            "                  AND RQA.ADJUSTMENTDATE <= N.Deliverydate) CircInventory ";
                }

                sqlStatement += "FROM PACKINGNOTELINE A, PRODUCT P, PRODUCTGROUP PG, SIZEDEFINITION S, FINISHINGMETHOD F, PACKINGNOTE N WHERE A.PRODUCT_ID = P.PRODUCT_ID AND  PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID AND A.SIZEDEFINITION_ID = S.SIZEDEFINITION_ID AND A.FINISHINGMETHOD_ID = F.FINISHINGMETHOD_ID AND A.PACKINGNOTE_ID = N.PACKINGNOTE_ID ";
            String sqlWhere = getSQLWhere(sc);
            if(sqlWhere != null)
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            stmt = con.prepareStatement(sqlStatement);
            if(sqlWhere != null) {
                doBindVariables(stmt,sc);
            }
            rs = stmt.executeQuery();

            al = new ABSArrayList(ExceptionHandlerServer.getErrorLog(), rs.getFetchSize());

            while(rs.next()) {
                long id = rs.getLong(1);
                PackingNoteLine packingNoteLine = new PackingNoteLine(id);
                id = rs.getLong(2);
                packingNoteLine.setPackingNote(new PackingNote(id));
                id = rs.getLong(3);
                packingNoteLine.setProduct(new Product(id));
                id = rs.getLong(4);
                packingNoteLine.setSizeDefinition(new SizeDefinition(id));
                id = rs.getLong(5);
                packingNoteLine.setFinishingMethod(new FinishingMethod(id));
                packingNoteLine.setPackingSequence(rs.getInt(6));
                packingNoteLine.setStandardAmount(rs.getInt(7));
                packingNoteLine.setVariationAmount(rs.getInt(8));
                packingNoteLine.setDeliveredAmount(rs.getInt(9));
                double price = rs.getDouble(10);
                // A stored price of 0 is treated as no price, the same as SQL NULL.
                if(rs.wasNull() || price == 0d)
                    packingNoteLine.setPrice(null);
                else packingNoteLine.setPrice(price);
                packingNoteLine.setDiscount(rs.getByte(11));
                packingNoteLine.setLocation(rs.getString(12));
                packingNoteLine.setRemarkForPackingInstructions(rs.getString(13));
                packingNoteLine.setSystemUserID(rs.getLong(14));
                packingNoteLine.setTimestamp(rs.getTimestamp(15));
                packingNoteLine.setToBeDeliveredAmount(rs.getInt(16));
                packingNoteLine.setUpdateRentQty(rs.getInt(17));
                id = rs.getLong(18);
                if(rs.wasNull())
                    packingNoteLine.setAdjustmentReason(null);
                else packingNoteLine.setAdjustmentReason(new ReasonCode(id));
                packingNoteLine.setOrigin(rs.getInt(19));
                packingNoteLine.setPutUpType(rs.getInt(20));
                long freeOfChargeID = rs.getLong(21);
                if (rs.wasNull())
                    packingNoteLine.setFreeOfChargeReason(null);
                else packingNoteLine.setFreeOfChargeReason(new ReasonCode(freeOfChargeID));
                packingNoteLine.setNoChargeFirstIssue(rs.getInt(22));
                packingNoteLine.setNoChargeActiveSeason(rs.getInt(23));
                packingNoteLine.setDeliveredCogQty(rs.getInt(24));
                packingNoteLine.setAmount(rs.getDouble(25));
                packingNoteLine.setTaxGroupCode(rs.getString(26));
                packingNoteLine.setCustomCode(rs.getString(27));
                packingNoteLine.setCustomDesc(rs.getString(28));
                packingNoteLine.setReplacementQty(rs.getInt(29));
                packingNoteLine.setAutoReplacementQty(rs.getInt(30));
                packingNoteLine.setBundleQty(rs.getInt(31));
                packingNoteLine.setNoChargeFirstIssueCog(rs.getInt(32));
                // These loads run per row inside the result loop, so one call issues further
                // queries for every line returned.
                pdProduct.loadInfo(trans, packingNoteLine.getProduct());
                pdSizeDefinition.loadInfo(trans, packingNoteLine.getSizeDefinition());
                pdFinishingMethod.loadInfo(trans, packingNoteLine.getFinishingMethod());
                if(packingNoteLine.getFreeOfChargeReason() != null)
                    pdReasonCode.loadInfo(trans, packingNoteLine.getFreeOfChargeReason());
                packingNoteLine.setAllDeliverySchemes(pdPackingNoteLinePerDelScheme.loadAll(trans, packingNoteLine.getID()));
                packingNoteLine.setAllDeliverySchemesNonSee(pdPnLinePerDelSchemeNonSee.loadAll(trans, packingNoteLine.getID()));
                packingNoteLine.setScannedBundles(rs.getLong(33));
                double priceCOG = rs.getDouble(34);
                // Unlike price, a COG price of 0 is kept; only SQL NULL becomes null.
                if(!rs.wasNull())
                    packingNoteLine.setPriceCOG(priceCOG);
                else packingNoteLine.setPriceCOG(null);
                long ihID = rs.getLong(35);
                if(!rs.wasNull())
                    packingNoteLine.setInvoiceHeader( getMinInvoiceHeaderInfo(trans, ihID) );
                else packingNoteLine.setInvoiceHeader(null);

              // Replaces the product's size list with a single entry holding only this line's
              // sequence number. The sequence number comes from the correlated subquery and is 0
              // when no PRODUCTSIZE row matches. The packing amount is set only on request.
              ProductSize ps = new ProductSize();
              ps.setProduct(packingNoteLine.getProduct());
              ps.setSequenceNumber(rs.getShort(36));
              if(loadProductSizePackAmount) {
                  int packAmount = pdProductSize.getBundleSize(trans, packingNoteLine.getProduct().getID(),
                                                                        packingNoteLine.getSizeDefinition().getID());
                  ps.setPackingAmount(packAmount);
              }
              ArrayList psa = new ArrayList();
              psa.add(ps);
              packingNoteLine.getProduct().setAllProductSizes(psa);

              packingNoteLine.setNoDeliveryAmount(rs.getInt(37));
              packingNoteLine.setNoChargePrevRejected(rs.getInt(38));
              packingNoteLine.setNoChargePrevShortage(rs.getInt(39));
              packingNoteLine.setCreationTimestamp(rs.getTimestamp(40));
              packingNoteLine.setCreationSystemUserId(rs.getLong(41));
              // idx starts just past CREATIONSYSTEMUSER_ID (41) and moves forward one column per
              // read. The optional columns are read only if their flags were set, in the same
              // order they were appended to the SQL.
              int idx = 42;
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
              packingNoteLine.getProduct().setProductGroup(new ProductGroup());
              packingNoteLine.getProduct().getProductGroup().setCode(rs.getString(idx++));
              packingNoteLine.setChargeReturnFromCirc(rs.getInt(idx++));
              packingNoteLine.setActualDelivery(rs.getInt(idx++));
              packingNoteLine.setNoDeliveryAmountCOG(rs.getInt(idx++));
              // This call sits between fixed and optional column reads but reads no column itself,
              // so it does not shift idx.
              if(hasCustomerPackingNote())
                  packingNoteLine.setSameBundleQtyOnAllLinkedNotes(sameBundleQtyOnAllLinkedNotes(trans, packingNoteLine) );
              // Read only when the details column was added to the SELECT. Reading it
              // unconditionally would take a column that is not there, or the CircInventory value.
              if(hasPackingNoteLineDetails)
                  packingNoteLine.setHasPackingNoteLineDetails("Y".equals(rs.getString(idx++)));
              // CircInventory is the last column and exists only when fromDeliveryNote added the
              // subquery. Its sum is coalesced to 0, so an empty adjustment set gives 0, not null.
              if(fromDeliveryNote)
                  packingNoteLine.setDtoRQA(new DTONumber(-1L, rs.getInt(idx++)));
              // Looks up the customer's product-list entry for the exact size first. If none is
              // found, it tries again with the generic size id fetched into sizeStarID. Only the
              // first matching row is used. Both date binds are pnDate, so the entry must be
              // active on that date.
              if(loadPLPC){
                  ProductListPerCustomer plpc = null;
                  int index = 1;
                  boolean oneRecordFound;
                  stmtPLPC.setLong(index++, customerID);
                  stmtPLPC.setLong(index++, packingNoteLine.getProduct().getID());
                  stmtPLPC.setLong(index++, packingNoteLine.getSizeDefinition().getID());
                  stmtPLPC.setLong(index++, packingNoteLine.getFinishingMethod().getID());
                  stmtPLPC.setDate(index++, pnDate);
                  stmtPLPC.setDate(index++, pnDate);
                  // Each executeQuery replaces rsPLPC without closing the previous result set;
                  // only the last one is closed in finally.
                  rsPLPC = stmtPLPC.executeQuery();
                  oneRecordFound = true;
                  if(!rsPLPC.next()) {
                      // no entry for this size, retry with the generic size
                      oneRecordFound = false;
                      index = 1;
                      stmtPLPC.setLong(index++, customerID);
                      stmtPLPC.setLong(index++, packingNoteLine.getProduct().getID());
                      stmtPLPC.setLong(index++, sizeStarID);
                      stmtPLPC.setLong(index++, packingNoteLine.getFinishingMethod().getID());
                      stmtPLPC.setDate(index++, pnDate);
                      stmtPLPC.setDate(index++, pnDate);
                      rsPLPC = stmtPLPC.executeQuery();
                      if(!rsPLPC.next()) {
                          oneRecordFound = false;
                      } else {
                          oneRecordFound = true;
                      }
                  }
                  if(oneRecordFound){
                      plpc = new ProductListPerCustomer(rsPLPC.getLong(1));
                      plpc.setChargeWashesOnlyForCOG(rsPLPC.getInt(2));
                      // CODEUNIQUELY must not be null here, because equals is called on the value
                      // read.
                      plpc.setCodeUniquely(rsPLPC.getString(3).equals("Y"));
                      int res = rsPLPC.getInt(4);
                      // A null minimum or maximum is stored as -1.
                      if(rsPLPC.wasNull()) {
                            plpc.setMinQtyToDeliver(-1);
                      } else {
                            plpc.setMinQtyToDeliver(res);
                      }
                      res = rsPLPC.getInt(5);
                      if(rsPLPC.wasNull()) {
                            plpc.setMaxQtyToDeliver( -1 );
                      } else {
                            plpc.setMaxQtyToDeliver( res );
                      }
                  }
                  packingNoteLine.setProductListPerCustomer(plpc);
                  // 1L when the wash-price check returns true, otherwise 0L. It is left unset when
                  // no product-list entry was found or the flag was not given.
                  if(loadWashPriceTypeInfo && plpc != null) {
                      packingNoteLine.setPnlIdForPACK(pdCustomerWashPrice.isWashPriceType(trans,
                                                                                          plpc.getID(), 1,
                                                                                          packingNoteLine.getProduct().getID(),
                                                                                          packingNoteLine.getSizeDefinition().getID(),
                                                                                          packingNoteLine.getFinishingMethod().getID()) ?
                                                                                          1L : 0L);
                  }
              }
                // When a product-list entry exists and prices come back, they override the prices
                // read above. Element 0 is the COG price and element 1 is the price. This includes
                // a null price cleared by the zero check.
                ArrayList prices = null;
                if(packingNoteLine.getProductListPerCustomer() != null)
                  prices = pdProductListPerCustomer.getPrices(trans,
                                                        packingNoteLine.getProductListPerCustomer().getID(),
                                                        packingNoteLine.getProduct().getID(),
                                                        packingNoteLine.getSizeDefinition().getID(),
                                                        packingNoteLine.getFinishingMethod().getID(),
                                                        pnDate);

                if(prices != null && prices.size() > 0) {
                  packingNoteLine.setPriceCOG( (Double) prices.get(0) );
                  packingNoteLine.setPrice( (Double) prices.get(1) );
                }
              // Stops filling once the list refuses another element.
              if( !al.add(packingNoteLine) ) break;
            } //while
        } catch(SQLException e) {
          // On an SQL error, handling goes to the shared handler. The method then returns the
          // partly filled list, or null if the failure came before the list was created.
          ExceptionHandlerServer.handle(e);
        } finally {
            try{
                DbUtils.close(rs, stmt);
                if (rsPLPC != null) rsPLPC.close();
                if (stmtPLPC != null) stmtPLPC.close();
            } catch(Exception e) {
              ExceptionHandlerServer.handle(e);
            }
        }
        return al;
    }

    //***************************************************************************************

    @Override
    public void load(Transaction trans, PackingNoteLine po) throws ServerArchipelException {
      // Loads details by default.
      load(trans, po, true);
    }

    @Override
    public void load(Transaction trans, PackingNoteLine po, boolean loadDetails)
      throws ServerArchipelException {
      load(trans, po, null, loadDetails);
    }

  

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
    PackingNoteLine packingNoteLine = po;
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

  @Override
  public ArrayList addDeliveryNoteLinesForCounting(Transaction trans, long packingNoteID, long customerID,
      long distributionPointID, int sequenceNumber, long invoiceBusinessUnitID, boolean fromContract, Date deliveryDate,
      int origin, long processBusinessUnitID, long internalProcBusinessUnitID, boolean checkInvoiceBU, boolean addRQA)
      throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList pnLines = null;
    BusinessUnit invBU = null;
    // with internal calculation and no invoice business unit, a first pass only determines the invoice business unit
    int nn = (hasInternalCalc() && invoiceBusinessUnitID < 0) ? 2 : 1;
    try {
      for (int i = 1; i <= nn; i++) {
        String sqlStatement = "";
        // get sql statement
        if (fromContract) {
          sqlStatement =
              "select PRODUCTLISTPERCUSTOMER.PRODUCT_ID,  PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID, PRODUCTLISTPERCUSTOMER.FINISHINGMETHOD_ID, (CASE WHEN pps.packingsequence is null THEN PRODUCT.PACKINGSEQUENCE ELSE pps.packingsequence END) seq," +
              "PRODUCTLISTPERCUSTOMER.PRODUCTLISTPERCUSTOMER_ID, PRODUCTLISTPERCUSTOMER.CHARGEWASHESONLYFORCOG , PRODUCTSIZE.SEQUENCENUMBER, PRODUCT.PACK from PRODUCTLISTPERCUSTOMER, PRODUCTGROUP," +
              "SIZEDEFINITION, PRODUCTSIZE, PRODUCT left outer join plantproductsettings pps on (pps.product_id = PRODUCT.PRODUCT_ID and pps.plant_id = ?)" +
              "where  PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID and PRODUCT.PRODUCTGROUP_ID = PRODUCTGROUP.PRODUCTGROUP_ID and " +
              "PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID and PRODUCT.TYPEOFMERCHANDISE <> 5 and SIZEDEFINITION.CODE != '*' and ";
          // When origin is 3, products are not limited to those flagged CLEANCOUNT.
          if (origin != 3) {
            sqlStatement += "CLEANCOUNT = 'Y' and ";
          }
          sqlStatement +=
              "CUSTOMER_ID = ? and ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE " +
              "and PRODUCTLISTPERCUSTOMER.DATEINACTIVE and exists (select 1 from CUSTOMERACTIVITIES " +
              "where CUSTOMER_ID = ? and ";
          if (invoiceBusinessUnitID != -1) {
            sqlStatement += "INVOICEBUSINESSUNIT_ID = ? and ";
          }
          // When internal calculation is on and both process units are positive, rows must match
          // both units; otherwise they match the current business unit as processing unit, with OR
          // alternatives added.
          if (!hasInternalCalc() || (processBusinessUnitID <= 0 || internalProcBusinessUnitID <= 0)) {
            sqlStatement += " ( PROCESSBUSINESSUNIT_ID = ? ";
            // The invoice unit check is only added when no positive invoice unit was passed, so
            // the current business unit may also qualify as invoice unit.
            if (invoiceBusinessUnitID <= 0 && checkInvoiceBU) {
              sqlStatement += " OR INVOICEBUSINESSUNIT_ID = ? ";
            }
            if (hasInternalCalc()) {
              sqlStatement += " OR INTERNALPROCESSINGBU_ID = ? ";
            }
          } else {
            sqlStatement += " ( PROCESSBUSINESSUNIT_ID = ? ";
            sqlStatement += " AND INTERNALPROCESSINGBU_ID = ? ";
          }
          sqlStatement += " ) ";
          sqlStatement +=
              " and ACTIVITY_ID = PRODUCTGROUP.ACTIVITY_ID ) and "
              + " PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCTSIZE.PRODUCT_ID and "
              + " PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID = PRODUCTSIZE.SIZEDEFINITION_ID ";
          sqlStatement += " ORDER BY PRODUCT.PACKINGSEQUENCE, PRODUCT.CODE, PRODUCTSIZE.SEQUENCENUMBER ";
        } else {
          sqlStatement =
              "select PRODUCTLISTPERDISTRIBPOINT.PRODUCT_ID, PRODUCTLISTPERDISTRIBPOINT.SIZEDEFINITION_ID, "
              + "PRODUCTLISTPERDISTRIBPOINT.FINISHINGMETHOD_ID, (CASE WHEN pps.packingsequence is null THEN PRODUCT.PACKINGSEQUENCE ELSE pps.packingsequence END) seq"
              + " , PRODUCTSIZE.SEQUENCENUMBER, PRODUCT.PACK ";
          if (addRQA) {
            sqlStatement +=
                ", (SELECT (coalesce(sum(RQA.QUANTITY), 0))\n"
                + "  FROM RENTALQTYADJUSTMENT RQA, PRODUCTLISTPERDISTRIBPOINT PLPD\n"
                + " WHERE RQA.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID\n"
                + "   and PRODUCTLISTPERDISTRIBPOINT.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID\n"
                + "   AND PLPD.DISTRIBUTIONPOINT_ID = STANDARDDELIVERY.DISTRIBUTIONPOINT_ID\n"
                + "   AND PLPD.PRODUCT_ID = PRODUCT.PRODUCT_ID\n"
                + "   AND PLPD.SIZEDEFINITION_ID = PRODUCTLISTPERDISTRIBPOINT.SIZEDEFINITION_ID\n"
                + "   AND PLPD.FINISHINGMETHOD_ID = PRODUCTLISTPERDISTRIBPOINT.FINISHINGMETHOD_ID\n"
                + "   AND RQA.ADJUSTMENTDATE <= ?) CircInventory ";
          }
          sqlStatement +=
              "from STANDARDDELIVERYLINE, STANDARDDELIVERY, PRODUCTGROUP, PRODUCTLISTPERDISTRIBPOINT, "
              + "PRODUCTSIZE, PRODUCT\n       left outer join plantproductsettings pps on (pps.product_id = PRODUCT.PRODUCT_ID "
              + "and pps.plant_id = ? )" + "where STANDARDDELIVERY.DISTRIBUTIONPOINT_ID = ? and "
              + " STANDARDDELIVERY.SEQUENCENUMBER = ? and " + " STANDARDDELIVERYLINE.STANDARDDELIVERY_ID =  "
              + "STANDARDDELIVERY.STANDARDDELIVERY_ID and "
              + "PRODUCTLISTPERDISTRIBPOINT.PRODUCTLISTPERDISTRIBPOINT_ID = "
              + "STANDARDDELIVERYLINE.PRODUCTLISTPERDISTRIBPOINT_ID and "
              + "? between STANDARDDELIVERYLINE.DATEACTIVE and STANDARDDELIVERYLINE.DATEINACTIVE and   "
              + "PRODUCTLISTPERDISTRIBPOINT.PRODUCT_ID = PRODUCT.PRODUCT_ID and  "
              + "PRODUCT.PRODUCTGROUP_ID = PRODUCTGROUP.PRODUCTGROUP_ID and PRODUCT.TYPEOFMERCHANDISE <> ? and "
              + "exists (select 1 from CUSTOMERACTIVITIES where CUSTOMER_ID = ? and ";
          if (invoiceBusinessUnitID != -1) {
            sqlStatement += "INVOICEBUSINESSUNIT_ID = ? and ";
          }
          if (!hasInternalCalc() || (processBusinessUnitID <= 0 || internalProcBusinessUnitID <= 0)) {
            sqlStatement += " ( PROCESSBUSINESSUNIT_ID = ? ";
            if (hasInternalCalc()) {
              sqlStatement += " OR INTERNALPROCESSINGBU_ID = ? ";
            }
          } else {
            sqlStatement += " ( PROCESSBUSINESSUNIT_ID = ? ";
            sqlStatement += " AND INTERNALPROCESSINGBU_ID = ? ";
          }
          sqlStatement += " ) ";
          sqlStatement +=
              " and ACTIVITY_ID = PRODUCTGROUP.ACTIVITY_ID ) and " + "not exists (select 1 from temporarydeliverystop ws "
              + "            where ws.standarddeliveryline_id = STANDARDDELIVERYLINE.standarddeliveryline_id and "
              + "                  ((ws.temporarystopstartweek <= ws.temporarystopendweek and "
              + "                   ? between ws.temporarystopstartweek and ws.temporarystopendweek) or "
              + "                  (ws.temporarystopstartweek > ws.temporarystopendweek and "
              + "                   (? >= ws.temporarystopstartweek or ? <= ws.temporarystopendweek)))) and "
              + "not exists (select 1 from temporarydeliverystop yws "
              + "            where yws.standarddeliveryline_id = STANDARDDELIVERYLINE.standarddeliveryline_id and "
              + "                  ((? = yws.temporarystopstartyear and ? >= yws.tempstopstartweekforyear) or ? > yws.temporarystopstartyear) and "
              + "                  ((? = yws.temporarystopendyear and ? <= yws.tempstopendweekforyear) or ? < yws.temporarystopendyear)) and "
              + " not exists (select 1 from temporarydeliverystop ws " +
              "            where ws.standarddeliveryline_id = STANDARDDELIVERYLINE.standarddeliveryline_id " +
              "              and ws.startdate <= ? " +
              "              and ws.enddate >= ? ) and " +
              " PRODUCTLISTPERDISTRIBPOINT.PRODUCT_ID = PRODUCTSIZE.PRODUCT_ID and "
              + " PRODUCTLISTPERDISTRIBPOINT.SIZEDEFINITION_ID = PRODUCTSIZE.SIZEDEFINITION_ID ";
          sqlStatement += " ORDER BY PRODUCT.PACKINGSEQUENCE, PRODUCT.CODE, PRODUCTSIZE.SEQUENCENUMBER ";
        }
        // execute sql statement
        DbUtils.close(rs, stmt);
        stmt = con.prepareStatement(sqlStatement);
        int idx = 1;

        // Binding order must mirror the branches used to build the SQL exactly; adding or moving a
        // condition above means adding or moving its setter here too.
        if (fromContract) {
          stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getPlant().getID());
          stmt.setLong(idx++, customerID);
          stmt.setDate(idx++, deliveryDate);
          stmt.setLong(idx++, customerID);
          if (invoiceBusinessUnitID != -1) {
            stmt.setLong(idx++, invoiceBusinessUnitID);
          }
          if (!hasInternalCalc() || (processBusinessUnitID <= 0 || internalProcBusinessUnitID <= 0)) {
            stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
            if (invoiceBusinessUnitID <= 0 && checkInvoiceBU) {
              stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
            }
            if (hasInternalCalc()) {
              stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
            }
          } else {
            stmt.setLong(idx++, processBusinessUnitID);
            stmt.setLong(idx++, internalProcBusinessUnitID);
          }
        } else {
          // The CircInventory subquery comes in the select list, so its adjustment date is bound
          // before every placeholder of the from and where clauses.
          if (addRQA) {
            stmt.setDate(idx++, deliveryDate);
          }
          stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getPlant().getID());
          stmt.setLong(idx++, distributionPointID);
          stmt.setInt(idx++, sequenceNumber);
          stmt.setDate(idx++, deliveryDate);
          // Literal 5 fills the TYPEOFMERCHANDISE placeholder, matching the value the contract
          // query writes inline, so both paths exclude the same merchandise type.
          stmt.setInt(idx++, 5);
          stmt.setLong(idx++, customerID);
          if (invoiceBusinessUnitID != -1) {
            stmt.setLong(idx++, invoiceBusinessUnitID);
          }
          if (!hasInternalCalc() || (processBusinessUnitID <= 0 || internalProcBusinessUnitID <= 0)) {
            stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
            if (hasInternalCalc()) {
              stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
            }
          } else {
            stmt.setLong(idx++, processBusinessUnitID);
            stmt.setLong(idx++, internalProcBusinessUnitID);
          }
          // The next nine values must follow the placeholder order of the three
          // temporarydeliverystop subqueries: three week numbers for the week-only stop, then
          // year/week/year and year/week/year for the year-bounded stop.
          stmt.setInt(idx++, ABSUtil.getWeekNumber(deliveryDate));
          stmt.setInt(idx++, ABSUtil.getWeekNumber(deliveryDate));
          stmt.setInt(idx++, ABSUtil.getWeekNumber(deliveryDate));
          stmt.setInt(idx++, ABSUtil.getYearNumberOfWeek(deliveryDate));
          stmt.setInt(idx++, ABSUtil.getWeekNumber(deliveryDate));
          stmt.setInt(idx++, ABSUtil.getYearNumberOfWeek(deliveryDate));
          stmt.setInt(idx++, ABSUtil.getYearNumberOfWeek(deliveryDate));
          stmt.setInt(idx++, ABSUtil.getWeekNumber(deliveryDate));
          stmt.setInt(idx++, ABSUtil.getYearNumberOfWeek(deliveryDate));
          // These two dates fill the startdate/enddate stop range, so a line is skipped when the
          // delivery date falls inside any stop period.
          stmt.setDate(idx++, deliveryDate);
          stmt.setDate(idx++, deliveryDate);
        }

        rs = stmt.executeQuery();
        // The fetch size is only a capacity hint; the list still grows with every row.
        pnLines = new ArrayList(rs.getFetchSize());
        PackingNote pn = new PackingNote(packingNoteID);
        pn.setOrigin(getOriginPackingNote(trans, packingNoteID));
        pn.setFreeOfChargeReason(getFreeOfChargeReason(trans, packingNoteID));
        pn.setDistributionPoint(new DistributionPoint(distributionPointID));
        // look up the department of the distribution point
        long depID =
            HelperService.getIDByCode(trans, "DISTRIBUTIONPOINT", "DISTRIBUTIONPOINT_ID", "DEPARTMENT_ID",
                Long.valueOf(distributionPointID));
        pn.getDistributionPoint().setDepartment(new Department(depID));
        pn.getDistributionPoint().getDepartment().setCustomer(new Customer(customerID));
        pn.setDeliveryDate(deliveryDate);
        // copy records
        while (rs.next()) {
          // In the first pass only the first row is used, and invoiceBusinessUnitID is overwritten
          // so the second pass adds the INVOICEBUSINESSUNIT_ID condition unless no unit was found.
          if ((i == 1) && (nn == 2)) {
            invBU = pdProduct.getInvoiceBusinessUnit(trans, customerID, rs.getLong(1), false, false, true);
            invoiceBusinessUnitID = invBU != null ? invBU.getID() : -1;
            pn.setInvoiceBU(invBU);
            break;
          }
          PackingNoteLine pnl = new PackingNoteLine();
          pnl.setPackingNote(pn);
          pnl.setProduct(new Product(rs.getLong(1)));
          pnl.setSizeDefinition(new SizeDefinition(rs.getLong(2)));
          pnl.setFinishingMethod(new FinishingMethod(rs.getLong(3)));
          pnl.setPackingSequence(rs.getInt(4));
          if (fromContract) {
            pnl.setProductListPerCustomer(new ProductListPerCustomer(rs.getLong(5)));
            pnl.getProductListPerCustomer().setChargeWashesOnlyForCOG(rs.getInt(6));
          } else {
            // Non-contract lines have no contract id in the row, so the customer product list is
            // looked up by product, size and finishing method as of the current time, not the
            // delivery date; it may be null.
            pnl.setProductListPerCustomer(pdProductListPerCustomer.getProductListPerCustomer(trans, new Date(System.currentTimeMillis()), customerID,
                pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID(), -1,
                false, true));
          }
          // Custom description, code, prices and wash price type are only set when a customer
          // product list was found.
          if (pnl.getProductListPerCustomer() != null) {
            pnl.setCustomDesc(pnl.getProductListPerCustomer().getCustomDescription());
            pnl.setCustomCode(pnl.getProductListPerCustomer().getCustomCode());
          }
          pnl.setID(0L);
          pnl.setOrigin(origin);
          pnl.setFreeOfChargeReason(pn.getFreeOfChargeReason());
          pnl.setPutUpType(pdProductListPerCustomer.getSpecificPutUpTypeByPLPC(trans, pnl.getProductListPerCustomer(),
              pnl.getProduct().getID()));
          if (fromContract) {
            // Column positions differ between the two queries: PACK is column 8 for contracts and
            // 6 otherwise, and the same applies to the size sequence number (7 or 5).
            pnl.getProduct().setPack(rs.getString(8).equals("Y"));
          } else {
            pnl.getProduct().setPack(rs.getString(6).equals("Y"));
          }
          ArrayList prices = null;

          if (pnl.getProductListPerCustomer() != null) {
            prices =
                pdProductListPerCustomer.getPrices(trans, pnl.getProductListPerCustomer().getID(), pnl.getProduct().getID(),
                    pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID(), deliveryDate);
            // The price list holds the COG price first and the normal price second; an empty or
            // null list leaves both unset.
            if (prices != null && prices.size() > 0) {
              pnl.setPriceCOG((Double) prices.get(0));
              pnl.setPrice((Double) prices.get(1));
            }

            // The PACK marker is 1 when the product list has wash price type 1, otherwise 0.
            pnl.setPnlIdForPACK(pdCustomerWashPrice.isWashPriceType(trans, pnl.getProductListPerCustomer().getID(), 1, pnl
                .getProduct().getID(), pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID()) ? 1L : 0L);
          }
          try {
            // A positive packing note id means the line is stored at once and reloaded; otherwise
            // it is only flagged 'I' for insertion later, with product, size and finishing method
            // loaded for display.
            if (packingNoteID > 0) {
              create(trans, pnl, false);
              loadInfo(trans, pnl);
              pn.setInvoiceBU(invBU);
              pnl.setPackingNote(pn);
            } else {
              pnl.setDbFlag('I');
              pdProduct.loadInfo(trans, pnl.getProduct());
              pdSizeDefinition.loadInfo(trans, pnl.getSizeDefinition());
              pdFinishingMethod.loadInfo(trans, pnl.getFinishingMethod());
            }
            if (!fromContract) {
              if (addRQA) {
                // The rental adjustment sum is column 7 and only exists in the non-contract query
                // when addRQA is set.
                pnl.setDtoRQA(new DTONumber(-1L, rs.getInt(7)));
              }
            }
            pnLines.add(pnl);
          } catch (Exception e) {
            // a line that cannot be created or loaded is left out
          }
          // The product gets a single size whose sequence number comes from the row, replacing any
          // sizes loaded before; this also happens for lines dropped by the catch above.
          ProductSize ps = new ProductSize();
          ps.setProduct(pnl.getProduct());
          if (fromContract) {
            ps.setSequenceNumber(rs.getShort(7));
          } else {
            ps.setSequenceNumber(rs.getShort(5));
          }
          ArrayList psa = new ArrayList();
          psa.add(ps);
          pnl.getProduct().setAllProductSizes(psa);
        }
      }
    } catch (SQLException e) {
      // On SQL failure the handler is called and whatever was collected so far is returned, which
      // may be null when no query ran.
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return pnLines;
  }

  /**
   * Error message text for a packing note line
   * 
   * @param po
   * @return definition
   */
  protected String getErrorMessage(PersistentObject po) {
    PackingNoteLine packingNoteLine = (PackingNoteLine) po;
    // The message is the localized "Packing_Note_Line" text followed by the product code.
    return getResourceBundle("DeliveryNote_Res").getString("Packing_Note_Line") + " "
        + packingNoteLine.getProduct().getCode();
  }

  
  /**
   * ID of the packing note the line belongs to
   * 
   * @param po
   * @return definition
   */
  protected long getParentID(PersistentObject po) {
    PackingNoteLine packingNoteLine = (PackingNoteLine) po;
    // Lines are children of the packing note, so the parent id is the packing note id.
    return packingNoteLine.getPackingNote().getID();
  }

    /**
     * Maps a property name to its column, qualified with alias A. Only PACKINGNOTE_ID is matched
     * without regard to case; the other names must match exactly, and any unknown name throws.
     */
    public String getDBColumnByProperty(String property) {
        if(property.equalsIgnoreCase("PACKINGNOTE_ID")) {
            return "A.PACKINGNOTE_ID"; 
        } else if(property.equals("PRODUCT_ID")) {
            return "A.PRODUCT_ID";
        } else if(property.equals("SIZEDEFINITION_ID")) {
            return "A.SIZEDEFINITION_ID";
        } else if(property.equals("FINISHINGMETHOD_ID")) {
            return "A.FINISHINGMETHOD_ID";
        } else if(property.equals("INVOICEHEADER_ID")) {
            return "A.INVOICEHEADER_ID";
        } else {
            throw new IllegalArgumentException("Wrong property : " + property);
        }
    }

    
    /**
     * Returns lines of packing notes (as a "virtual" packing note (line) which is made up from all the ordinary packing note lines) to invoice
     * @param customerID the customer
     * @param invoiceBU THE BusinessUnit which will invoice
     * @return list of packing note lines
     */
    @Override
    public ArrayList getLinesToInvoice(Transaction trans, long customerID, ArrayList statuses, long invoiceBU, long routeControlID, Date date) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            String sqlStatement;
            Iterator it;
            Status status;
            StringBuilder inClauseSB;
            PackingNoteLine pnl;
            
            it = statuses.iterator();
            inClauseSB = new StringBuilder();
            while(it.hasNext()) {
                status = (Status)it.next();
                // Builds a comma-separated list of status IDs for the IN clause, for example
                // statuses 3, 5 and 7 give "3,5,7". An empty list leaves the clause as "in ()",
                // which the database rejects; the error is then handled below and null is
                // returned.
                if(inClauseSB.toString().equals("")) {
                    inClauseSB.append(status.getID());
                } else {
                    inClauseSB.append(",");
                    inClauseSB.append(status.getID());
                }
            }
            
            // Sums delivered, replacement and auto-replacement quantities per product, size and
            // finishing method over all uninvoiced lines of the customer's packing notes up to the
            // given date. A note with no route control (NULL or 0) matches any routeControlID.
            sqlStatement = "select PACKINGNOTELINE.PRODUCT_ID, PACKINGNOTELINE.SIZEDEFINITION_ID, PACKINGNOTELINE.FINISHINGMETHOD_ID, sum(PACKINGNOTELINE.DELIVEREDAMOUNT), sum(PACKINGNOTELINE.REPLACEMENTQTY), sum(PACKINGNOTELINE.AUTOREPLACEMENTQTY) "
                    + "from PACKINGNOTELINE, PACKINGNOTE, DISTRIBUTIONPOINT, DEPARTMENT "
                    + "where PACKINGNOTELINE.PACKINGNOTE_ID = PACKINGNOTE.PACKINGNOTE_ID and "
                    + "PACKINGNOTE.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID and "
                    + "DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID and "
                    + "DEPARTMENT.CUSTOMER_ID = ? and "
                    + "PACKINGNOTE.STATUS_ID in (" + inClauseSB.toString() + ") and "
                    + "PACKINGNOTE.INVOICEBUSINESSUNIT_ID = ? and "
                    + "PACKINGNOTE.DELIVERYDATE <= ? and "
                    + "nvl(PACKINGNOTELINE.INVOICEHEADER_ID, 0) = 0 and "
                    + "((PACKINGNOTE.ROUTECONTROL_ID = ?) or (nvl(PACKINGNOTE.ROUTECONTROL_ID, 0) = 0)) "
                    + "group by PACKINGNOTELINE.PRODUCT_ID, PACKINGNOTELINE.SIZEDEFINITION_ID, PACKINGNOTELINE.FINISHINGMETHOD_ID";
            
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, invoiceBU);
            stmt.setDate(3, date);
            stmt.setLong(4, routeControlID);
        
            ArrayList al = new ArrayList();
        
            rs = stmt.executeQuery();
        
            while(rs.next()) {
                // Each aggregated row becomes a "virtual" line with no line ID of its own; it
                // stands for the sum of all matching real lines.
                pnl = new PackingNoteLine();
                pnl.setProduct(new Product(rs.getLong(1)));
                pnl.setSizeDefinition(new SizeDefinition(rs.getLong(2)));
                pnl.setFinishingMethod(new FinishingMethod(rs.getLong(3)));
                // Sums are read with getInt, so totals beyond the int range do not fit.
                pnl.setDeliveredAmount(rs.getInt(4));
                pnl.setReplacementQty(rs.getInt(5));
                pnl.setAutoReplacementQty(rs.getInt(6));
                al.add(pnl);
            }
        
            return(al);
        }
        catch (Exception e) { 
            ExceptionHandlerServer.handle(e);
            // Any failure, including SQL errors, is handed to the exception handler, and null is
            // returned instead of a list, so callers must tell null apart from an empty list.
            return(null);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
    }

    
    /**
     * Returns lines of packing notes (as a "virtual" packing note (line) which is made up from all the ordinary packing note lines) to invoice
     * @param customerID the customer
     * @param invoiceBU THE BusinessUnit which will invoice
     * @return list of packing note lines
     */
    @Override
    public ArrayList getLinesToInvoice(Transaction trans, long customerID, long statusID, long invoiceBU, Date fromDate, Date toDate) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            String sqlStatement;
            PackingNoteLine pnl;
            
            // Like the status-list variant, but for a single status and an inclusive date range,
            // with no route control filter. It also groups by the distribution point's cost
            // center, so one product, size and finishing method can give one row per cost center.
            sqlStatement = "select PACKINGNOTELINE.PRODUCT_ID, PACKINGNOTELINE.SIZEDEFINITION_ID, PACKINGNOTELINE.FINISHINGMETHOD_ID, DISTRIBUTIONPOINT.COSTCENTER_ID, sum(PACKINGNOTELINE.DELIVEREDAMOUNT), sum(PACKINGNOTELINE.REPLACEMENTQTY), sum(PACKINGNOTELINE.AUTOREPLACEMENTQTY) "
                    + "from PACKINGNOTELINE, PACKINGNOTE, DISTRIBUTIONPOINT, DEPARTMENT "
                    + "where PACKINGNOTELINE.PACKINGNOTE_ID = PACKINGNOTE.PACKINGNOTE_ID and "
                    + "PACKINGNOTE.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID and "
                    + "DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID and "
                    + "DEPARTMENT.CUSTOMER_ID = ? and "
                    + "PACKINGNOTE.STATUS_ID = ? and "
                    + "PACKINGNOTE.INVOICEBUSINESSUNIT_ID = ? and "
                    + "PACKINGNOTE.DELIVERYDATE >= ? and "
                    + "PACKINGNOTE.DELIVERYDATE <= ? and "
                    + "nvl(PACKINGNOTELINE.INVOICEHEADER_ID, 0) = 0 "
                    + "group by PACKINGNOTELINE.PRODUCT_ID, PACKINGNOTELINE.SIZEDEFINITION_ID, PACKINGNOTELINE.FINISHINGMETHOD_ID, DISTRIBUTIONPOINT.COSTCENTER_ID "
                    + "order by 1, 2, 3, 4 ";
            
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, statusID);
            stmt.setLong(3, invoiceBU);
            stmt.setDate(4, fromDate);
            stmt.setDate(5, toDate);
        
            ArrayList al = new ArrayList();
        
            rs = stmt.executeQuery();
        
            while(rs.next()) {
                // The ID set on each virtual line is the cost center ID, not a packing note line
                // ID.
                pnl = new PackingNoteLine(rs.getLong(4));
                pnl.setProduct(new Product(rs.getLong(1)));
                pnl.setSizeDefinition(new SizeDefinition(rs.getLong(2)));
                pnl.setFinishingMethod(new FinishingMethod(rs.getLong(3)));
                pnl.setDeliveredAmount(rs.getInt(5));
                pnl.setReplacementQty(rs.getInt(6));
                pnl.setAutoReplacementQty(rs.getInt(7));
                al.add(pnl);
            }
        
            // Rows are ordered by product, size, finishing method and cost center, so lines for
            // the same item come out next to each other.
            return(al);
        }
        catch (Exception e) { 
            ExceptionHandlerServer.handle(e);
            return(null);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
    }

    
    /**
     * Finds lines to invoice for all packing notes in a list
     * @param deliveryNotes packing notes to fill in with lines
     */
    @Override
    public void fillLinesToInvoice(Transaction trans, ArrayList deliveryNotes) throws ServerArchipelException {
    	// Without customer activities, lines are not filtered by activity.
    	fillLinesToInvoice(trans, deliveryNotes, null);
    }

    
    @Override
    public void fillLinesToInvoice(Transaction trans, ArrayList deliveryNotes, ArrayList customerActivities) throws ServerArchipelException {   
        // A null or empty list is a no-op; it returns before any connection or statement is used.
        if (deliveryNotes == null || deliveryNotes.size() == 0)
        {
            return;
        }
        
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PreparedStatement stmt1 = null;
        ResultSet rs1 = null;
        int index;
        PackingNote dn;
        ArrayList al, contents, pnlIDs;
        PackingNoteLine pnl;
        PackContents pc;
        // Activity filtering applies only when at least one customer activity is given; an empty
        // list behaves like null.
        boolean isInvoicedPerActivity = customerActivities != null && customerActivities.size() > 0;
                
        try {
            // The left outer joins to DELIVERYSCAN and UNIQUEITEM can yield several rows per line
            // when several scans match; DISTINCT collapses identical rows, but lines with
            // differing substitute data can still appear more than once.
            String sqlStatement = "select distinct PACKINGNOTELINE.PACKINGNOTELINE_ID, PACKINGNOTELINE.PRODUCT_ID, PACKINGNOTELINE.SIZEDEFINITION_ID, PACKINGNOTELINE.FINISHINGMETHOD_ID, PACKINGNOTELINE.DELIVEREDAMOUNT, PACKINGNOTELINE.REPLACEMENTQTY, PACKINGNOTELINE.AUTOREPLACEMENTQTY, PACKINGNOTELINE.NOCHARGEFIRSTISSUE, PACKINGNOTELINE.NOCHARGEACTIVESEASON, PACKINGNOTELINE.deliveredCogQty, PACKINGNOTELINE.NOCHARGEFIRSTISSUECOG, "
            					+ "PACKINGNOTELINE.NODELIVERYAMOUNT, UI.SUBSTITUTEFORPRODUCT_ID, UI.SUBSTITUTEFORSIZEDEFINITION_ID, PACKINGNOTELINE.REPLACEMENTLOSSQTY \n"
            					+ "from PACKINGNOTELINE "
            					+ " left outer join DELIVERYSCAN DS on (PACKINGNOTELINE.PACKINGNOTE_ID = DS.PACKINGNOTE_ID and\n"
            					+ "                                      PACKINGNOTELINE.PRODUCT_ID = DS.PRODUCT_LINK_ID and\n"
            					+ "                                      PACKINGNOTELINE.SIZEDEFINITION_ID = DS.SIZEDEFINITION_LINK_ID and\n"
            					+ "                                      PACKINGNOTELINE.FINISHINGMETHOD_ID = DS.FINISHINGMETHOD_ID)\n"
            					+ "                                      left outer join UNIQUEITEM UI on DS.UNIQUEITEM_LINK_ID = UI.UNIQUEITEM_ID\n"
            					
            					+(isInvoicedPerActivity ? " ,PRODUCT P ,PRODUCTGROUP PG " : " ")
            					+ "where PACKINGNOTELINE.PACKINGNOTE_ID = ? and "
                                + "\t\t\t nvl(PACKINGNOTELINE.INVOICEHEADER_ID, 0) = 0"
                                + (isInvoicedPerActivity ? " and PACKINGNOTELINE.PRODUCT_ID = P.PRODUCT_ID and PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID \n and PG.ACTIVITY_ID in " + ABSUtil.addMarksInSQLStatement(customerActivities.size()) : " ");
            
            stmt = con.prepareStatement(sqlStatement);
            
            String sqlStatement1 = "select PNLC.PRODUCT_ID, PNLC.SIZEDEFINITION_ID, PNLC.FINISHINGMETHOD_ID, PNLC.QUANTITY "
                    + "from PACKINGNOTELINECONTENT PNLC "
                    + "where PNLC.PACKINGNOTELINE_ID = ? ";
            
            stmt1 = con.prepareStatement(sqlStatement1);  
            
            Iterator it = deliveryNotes.iterator();
            // for each packing note find lines
            while(it.hasNext()) {
                index = 1;
                dn = (PackingNote)it.next();
                pnlIDs = new ArrayList();
                // The parameter index restarts at 1 for every packing note, so the same prepared
                // statement is reused with fresh bindings: position 1 is the packing note ID,
                // positions 2..n+1 are the n activity IDs.
                stmt.setLong(index++, dn.getID());
                
                // one parameter per customer activity for the activity filter
                if (isInvoicedPerActivity){
                	Iterator cua_iterator = customerActivities.iterator();
                	while (cua_iterator.hasNext()){
                        
                		stmt.setLong(index++, ((CustomerActivities) cua_iterator.next()).getActivity().getID());
                    }
                }
                    
                rs = stmt.executeQuery();
                
                al = new ArrayList();
                while(rs.next()) {
                    pnl = new PackingNoteLine(rs.getLong(1));
                    pnl.setProduct(new Product(rs.getLong(2)));
                    pnl.setSizeDefinition(new SizeDefinition(rs.getLong(3)));
                    pnl.setFinishingMethod(new FinishingMethod(rs.getLong(4)));
                    pnl.setDeliveredAmount(rs.getInt(5));
                    pnl.setReplacementQty(rs.getInt(6));
                    pnl.setAutoReplacementQty(rs.getInt(7));
                    pnl.setNoChargeFirstIssue(rs.getInt(8));
                    pnl.setNoChargeActiveSeason(rs.getInt(9));
                    pnl.setDeliveredCogQty(rs.getInt(10));
                    pnl.setNoChargeFirstIssueCog(rs.getInt(11));
                    pnl.setNoDeliveryAmount(rs.getInt(12));
                    // getLong returns 0 for a NULL column, so wasNull is checked right after the
                    // read to tell a missing substitute product (stored as -1) from a real ID.
                    long substituteProductID = rs.getLong(13);
                    if (!rs.wasNull()) {
                    	pnl.setSubstituteProductID(substituteProductID);
                    }
                    else {
                    	pnl.setSubstituteProductID(-1L);
                    }
                    long substituteSizeID = rs.getLong(14);
                    // The substitute size is kept only when it is present and differs from the
                    // line's own size; a NULL or an equal size both become -1, so -1 means "no
                    // different substitute size".
                    if (!rs.wasNull() && substituteSizeID != pnl.getSizeDefinition().getID()) {
                    	pnl.setSubstituteSizeID(substituteSizeID);
                    }
                    else {
                    	pnl.setSubstituteSizeID(-1L);
                    }
                    pnl.setReplacementLossQty(rs.getInt(15));
                    
                    pnlIDs.add(Long.valueOf(pnl.getID()));

                    // retrieve the line contents
                    stmt1.clearParameters();
                    
                    stmt1.setLong(1, pnl.getID());
                    
                    rs1 = stmt1.executeQuery();
                    
                    contents = new ArrayList();
                    while(rs1.next()) {
                        pc = new PackContents();
                        pc.setProduct(new Product(rs1.getLong(1)));
                        pc.setSizeDefinition(new SizeDefinition(rs1.getLong(2)));
                        pc.setFinishingMethod(new FinishingMethod(rs1.getLong(3)));
                        pc.setAmount(rs1.getInt(4));
                        contents.add(pc);
                    }
                    // A line counts as a pack only when it has content rows; with none, the
                    // product is explicitly marked as not a pack, so no earlier pack flag
                    // survives.
                    if(contents.size() != 0) {
                        pnl.getProduct().setPack(true);
                        pnl.getProduct().setAllPackContents(contents);
                    }
                    else 
                    {
                        pnl.getProduct().setPack(false);
                    }
                    rs1.close(); // don't pool rs1 because
                    rs1 = null;  // it will be reused to get
                                 // contents for other packing
                                 // note lines
                    
                    // retrieve the line delivery schemes
                    pnl.setAllDeliverySchemes(pdPackingNoteLinePerDelScheme.loadAll(trans, pnl.getID()));
                    pnl.setAllDeliverySchemesNonSee(pdPnLinePerDelSchemeNonSee.loadAll(trans, pnl.getID()));
                    
                    al.add(pnl);
                }
                
                // The lines and their IDs are set on the note even when no line matched, so a note
                // without uninvoiced lines ends up with empty lists.
                dn.setAllPackingNoteLines(al);
                dn.setPackingNoteLinesIds(pnlIDs);
                
                rs.close(); // don't pool rs because
                rs = null;  // it will be reused to get
                            // contents for other delivery notes
            }
        }
        catch (Exception e) {
            // Errors are handled here and not passed on, so notes already processed keep their
            // lines while later notes may be left without them.
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            // The cleanup has its own try so that a failure while closing the content statement
            // still reaches the handler rather than escaping from finally.
            try
            {
                if(rs1 != null)
                {
                    rs1.close(); 
                }
                if(stmt1 != null)
                {
                    stmt1.close();
                }
                DbUtils.close(rs, stmt);
            }
            catch (Exception e)
            {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    @Override
    public ArrayList getLinesFromDeliveryScans(Transaction trans, long businessUnitID, long distributionPointID, long deliveryPointID, long routeControlID, long packingNoteID, long plantDepartmentID, long customerID, int weekNo, Date deliveryDate) throws ServerArchipelException {
        // Delegates with onlyCount set to false.
        return getLinesFromDeliveryScans(trans, businessUnitID, distributionPointID, deliveryPointID, routeControlID, packingNoteID, plantDepartmentID, customerID, weekNo, deliveryDate, false);
    }

    
    @Override
    public ArrayList getLinesFromDeliveryScans(Transaction trans, long businessUnitID, long distributionPointID, long deliveryPointID, long routeControlID, long packingNoteID, long plantDepartmentID, long customerID, int weekNo, Date deliveryDate, boolean onlyCount) throws ServerArchipelException {
        // Delegates with -1 for both internalBUID and invoiceBU_ID, and checkFirstDS set to false.
        return getLinesFromDeliveryScans(trans, businessUnitID, distributionPointID, deliveryPointID, routeControlID, packingNoteID, plantDepartmentID, customerID, weekNo, deliveryDate, onlyCount, -1, -1, false);
    }

    
    @Override
    public ArrayList getLinesFromDeliveryScans(Transaction trans, long businessUnitID, long distributionPointID, long deliveryPointID, long routeControlID, long packingNoteID, long plantDepartmentID, long customerID, int weekNo, Date deliveryDate, boolean onlyCount, long internalBUID, long invoiceBU_ID, boolean checkFirstDS) throws ServerArchipelException {
    	// Delegates to the fullest overload with the final flag set to false.
    	return getLinesFromDeliveryScans(trans, businessUnitID, distributionPointID, deliveryPointID, routeControlID, packingNoteID, plantDepartmentID, customerID, weekNo, deliveryDate, onlyCount, internalBUID, invoiceBU_ID, checkFirstDS, false);
    }

    /**
     * Creates packing note lines based on delivery scans
     * This method will query all delivery scans that qualify to be added to a packing note (not yet on a packing note)
     * Then this list will be looped and delivery scans will be grouped into a new packing note line
     *
     * @param trans                  Reference to the transaction object
     * @param businessUnitID         Identifier of the business unit
     * @param distributionPointID    Identifier of the distribution point
     * @param deliveryPointID        Identifier of the delivery point
     * @param plantDepartmentID      Identifier of the plantdepartment
     * @param customerID             Identifier of the customer
     * @param packingNoteID          Identifier of the packingnote
     * @param weekNo                 Week number
     * @param deliveryDate           Delivery date
     * @param onlyCount              True if only the delivery scans should be counted
     * @param internalBUID           Identifier of the internal business unit
     * @param invoiceBU_ID           Identifier of the invoice business unit
     * @param checkFirstDS           true if is to check the first delivery scan
     * @param calledFromTSPacking    true if it is called from TeamSession Packing (packingnote)
     * @return A reference to an ArrayList with the packing note and its lines, null in case of an error
     * @throws ServerArchipelException in case of database errors
     */
    @Override
    public ArrayList getLinesFromDeliveryScans(Transaction trans, long businessUnitID, long distributionPointID, long deliveryPointID, 
                                               long routeControlID, long packingNoteID, long plantDepartmentID, long customerID, 
                                               int weekNo, Date deliveryDate, boolean onlyCount, long internalBUID,
                                               long invoiceBU_ID, boolean checkFirstDS, boolean calledFromTSPacking) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long languageID = getSession().getCurrentLanguage().getID();
        long intBUID = internalBUID;

        try {
            // The columns are read by position in getDeliveryScansFromRS (2 packing sequence, 12
            // charge washing, 13 customer owned, 14 no delivery, 15 unique item, 16 scan time, 17
            // internal processing BU), so they must keep this order. Only scans that are not yet
            // on a packing note qualify.
            String sqlStatement = "select /*+ index(d XSPDELIVERYSCAN) */ d.product_link_id, p.packingsequence, d.finishingmethod_id, d.sizedefinition_link_id, "+
                                  "P.CODE, "+getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", String.valueOf(languageID))+", "+
                                  PDPOChild.getCFsLongDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", String.valueOf(languageID))+", "+
                                  "S.CODE, "+getCFsDescriptionSubSelect("S.SIZEDEFINITION_ID", "SIZEDEFINITION", String.valueOf(languageID))+", "+
                                  "F.CODE, "+getCFsDescriptionSubSelect("F.FINISHINGMETHOD_ID", "FINISHINGMETHOD", String.valueOf(languageID))+", D.CHARGEWASHING, "+
                                  "(select u.customerowned from uniqueitem u where u.uniqueitem_id = d.uniqueitem_link_id), "+
                                  " d.outscannodelivery "+
                                  ", d.uniqueitem_link_id, d.scantimestamp, d.internalprocessingbu_id "+
                                  "from deliveryscan d, product p, sizedefinition s, finishingmethod f, productgroup pg "+
                                  "where d.product_link_id = p.product_id and "+
                                        "d.sizedefinition_link_id = s.sizedefinition_id and "+
                                        "d.finishingmethod_id = f.finishingmethod_id and "+
                                        "nvl(d.packingnote_id, 0) = 0 and "+
                                        "d.businessunit_id = ? and "+
                                        "d.distributionpoint_link_id = ? and "+
                                        "d.deliverypoint_link_id = ? "+
                                        (!calledFromTSPacking?" and NVL(d.planneddeliverydate, to_date('01-01-1900', 'dd-mm-yyyy')) <= ? \n":" ")+
                                        " and pg.productgroup_id=p.productgroup_id ";

            // The parameters are bound below in this same order and under the same conditions; a
            // change to one list must be made in the other too.
            if (plantDepartmentID > 0) { sqlStatement += "and d.plantdepartment_id = ? "; }
  // In case of internal calculation, filter on internalBUID
            if (internalBUID > 0 && !checkFirstDS) { sqlStatement += " and (d.internalprocessingbu_id = ? or d.internalprocessingbu_id is null) "; }
  // In case that Internal Calculation is needed and a first affected Business Unit needs to be retrieved
            if (internalBUID > 0 && checkFirstDS) { sqlStatement += " and ROWNUM = 1 "; }

  // Filter on invoice business unit of the customer activity
            if (invoiceBU_ID > 0) {
                // When hasInternalCalc() is true, the customer activity must also match the scan's
                // internal processing business unit.
                sqlStatement += "    and exists\n"+
                                " (select 1 "+
                                "          from CUSTOMERACTIVITIES ca "+
                                "         where ca.CUSTOMER_ID = d.customer_link_id "+
                                "           and ca.INVOICEBUSINESSUNIT_ID = ? "+
                                "           and (ca.PROCESSBUSINESSUNIT_ID = d.businessunit_id "+
                                (hasInternalCalc()?" AND ca.INTERNALPROCESSINGBU_ID = d.internalprocessingbu_id) ":")")+
                                "           and ca.ACTIVITY_ID = pg.ACTIVITY_ID) ";
            }

  // Filter on scan station
            if (calledFromTSPacking) { sqlStatement += " and d.scanstation = ? "; }
            // A count only needs to know if one row exists, so it skips the sorting. The grouping
            // in getDeliveryScansFromRS depends on this order.
            if (!onlyCount) {
                sqlStatement += "order by d.distributionpoint_link_id, d.deliverypoint_link_id, "+
                                "d.product_link_id, d.sizedefinition_link_id, d.finishingmethod_id, d.uniqueitem_link_id ";
            }
            stmt = con.prepareStatement(sqlStatement);
            int i = 1;
            stmt.setLong(i++, businessUnitID);
            stmt.setLong(i++, distributionPointID);
            stmt.setLong(i++, deliveryPointID);
            if (!calledFromTSPacking) { stmt.setDate(i++, deliveryDate); }

            if (plantDepartmentID > 0)
                stmt.setLong(i++, plantDepartmentID);
            if (internalBUID > 0 && !checkFirstDS) {
                stmt.setLong(i++, internalBUID);
            }
            if (invoiceBU_ID > 0)
                stmt.setLong(i++, invoiceBU_ID);
            if (calledFromTSPacking)
                 stmt.setString(i++, getSession().getWorkstationCode());

            rs = stmt.executeQuery();
            // A first pass with checkFirstDS reads at most one row, because of ROWNUM = 1, to find
            // its internal processing business unit. The method then calls itself with
            // checkFirstDS false and that unit as the filter. When no row or a null unit is found,
            // the given internalBUID is passed on unchanged.
            if (checkFirstDS) {
                // Get the first internal processing business unit that needs internal calculations
                if (rs.next()) {
                    long idBU = rs.getLong(17);

                    if (!rs.wasNull()) {
                        intBUID = idBU;
                    }
                }
                // Now with the first Internal Processing Business Unit, get all the delivery scans (lines) for this business unit
                return getLinesFromDeliveryScans(trans, businessUnitID, distributionPointID, deliveryPointID, routeControlID, packingNoteID,
                                                 plantDepartmentID, customerID, weekNo, deliveryDate, onlyCount,
                                                 intBUID, invoiceBU_ID, false, calledFromTSPacking);
            }

            // When only counting, the result says whether any scan qualifies: a one-element list
            // when one does, null when none does.
            if (onlyCount) {
                if (rs.next()) {
                    ArrayList al = new ArrayList();
                    al.add((long)1);
                    return al;
                }
                else return null;
            }
            else
                return getDeliveryScansFromRS(trans, rs, businessUnitID, distributionPointID, deliveryPointID, 
                                              routeControlID, packingNoteID, plantDepartmentID, customerID, 
                                              weekNo, deliveryDate, intBUID);
        }
        catch (Exception e) {
            // Errors are passed to the handler and the method falls through to return null.
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * Groups delivery scans, already sorted by product, size and finishing method, into packing
     * note lines. Element 0 of the result is the packing note that collects every scan read; each
     * further element is one line per run of equal product, size and finishing method. The
     * counters hold the run in progress and are written out when the key changes or the rows end.
     */
    private ArrayList getDeliveryScansFromRS(Transaction trans, ResultSet rs, long businessUnitID, long distributionPointID, 
                                             long deliveryPointID, long routeControlID, long packingNoteID, 
                                             long plantDepartmentID, long customerID, int weekNo, Date deliveryDate, long internalBUID) throws SQLException, ServerArchipelException {
        ArrayList al = new ArrayList();
        long prevProductID = -1, prevFM = -1, prevSize = -1;
        long productID = -1, finMeth = -1, size = -1;
        int counter = 0;
        boolean loop = false;

        int packSeq = 0;
        boolean chargeWashing = false;
        boolean customerOwned = false;
        int counterWash = 0;
        int counterCog = 0;
        int counterWashCog = 0;
        int counterNoDelivery = 0;
        int counterNoDeliveryCOG = 0;
        int counterFreeCleanChange = 0;
        int counterChargeReturnFromCirc = 0;
        int counterChargeReturnFromCircCOG = 0;

        String prodCode = null;
        String prodDesc = null, prodLongDesc = null;
        String sizeCode = null;
        String sizeDesc = null;
        String fmCode = null;
        String fmDesc = null;

        boolean addAll = true, addCog = true;

        int outScanNoDelivery = 0;
        boolean isFreeCleanChange = false;
        long prevUniqueItemId = -1;

        PackingNote pn = new PackingNote();
        DeliveryScan ds = null;
        DeliveryScan prevDs = null;
        al.add(pn);

        // A failed module or database code lookup counts as the feature being off.
        boolean hasOutscanNoDelivery = false;
        try {
            hasOutscanNoDelivery = AppServer.getInstance().hasModule("OUTSCANNODELIVERY");
        } catch (Exception e) {
            hasOutscanNoDelivery = false;
        }

        boolean isCustomerEUT = false;
        try {
            String customerCode = AppServer.getInstance().getDatabaseCode();
            if((customerCode != null) && customerCode.equals("EUT")) {
               isCustomerEUT = true;
            }
        } catch (Exception e) {
            isCustomerEUT = false;
        }

        boolean isCustomerSMG = false;
        try {
            String customerCode = AppServer.getInstance().getDatabaseCode();
            if((customerCode != null) && customerCode.equals("SMG")) {
               isCustomerSMG = true;
            }
        } catch (Exception e) {
            isCustomerSMG = false;
        }

        boolean hasDeliveryScans = false;
        while (rs.next()) {
            productID = rs.getLong(1);
            finMeth = rs.getLong(3);
            size = rs.getLong(4);

            prevDs = ds;
            ds = new DeliveryScan();
            ds.setUniqueItemLink(new UniqueItemLink(rs.getLong(15)));
            ds.setScanTimeStamp(rs.getTimestamp(16));
            ds.setBusinessUnit(new BusinessUnit(businessUnitID));
            ds.setProductLink(new ProductLink(productID));
            ds.setSizeDefinitionLink(new SizeDefinitionLink(size));
            ds.setFinishingMethod(new FinishingMethod(finMeth));
            ds.setChargeWashing(true); // Default value true
            if(internalBUID > 0) { ds.setInternalProcessingBU(new BusinessUnit(internalBUID)); }
            pn.addDeliveryScans(ds);

            outScanNoDelivery = rs.getInt(14); // Values other than 0 and 2 mean no delivery

            // Seeds the previous key from the first row, so that row does not count as a key
            // change and close an empty line.
            if(prevProductID == -1 && prevFM == -1 && prevSize == -1) {
                prevProductID = productID;
                prevFM = finMeth;
                prevSize = size;
                isFreeCleanChange = pdProductListPerCustomer.isFreeCleanChange(trans, deliveryDate, customerID, productID, size, finMeth);
            }

            // The key changed, so the counters describe the previous run and are turned into a
            // line. The product, size and finishing method codes and descriptions still hold the
            // previous row's values, because they are only read further down.
            if (prevProductID != productID ||
                prevFM != finMeth ||
                prevSize != size) 
            {
                PackingNoteLine pnl = new PackingNoteLine();
                addAll = pdProductListPerCustomer.isProductInActiveSeasonChargedWashings(trans, deliveryDate, customerID, prevProductID, prevSize, prevFM, weekNo);
                addCog = pdProductListPerCustomer.isProductChargeWashOnlyForCog(trans, deliveryDate, customerID, prevProductID, prevSize, prevFM);
                isFreeCleanChange = pdProductListPerCustomer.isFreeCleanChange(trans, deliveryDate, customerID, prevProductID, prevSize, prevFM);

                // Washes on customer-owned items only count apart when the product is charged for
                // COG only; otherwise they stay within the general free-wash count.
                if(!addCog) {
                    counterWashCog = 0;
                }

                Product product = new Product(prevProductID);
                SizeDefinition sizeDef = new SizeDefinition(prevSize);
                FinishingMethod fm = new FinishingMethod(prevFM);
                product.setCode(prodCode);
                product.setAllDescriptions(getSession().getCurrentLanguage(), prodDesc);

                DescriptionObject dobj = new DescriptionObject();
                dobj.setDescription(prodLongDesc);
                dobj.setLanguage(getSession().getCurrentLanguage());
                product.addLongDescription(dobj);

                sizeDef.setCode(sizeCode);
                sizeDef.setAllDescriptions(getSession().getCurrentLanguage(), sizeDesc);
                fm.setCode(fmCode);
                fm.setAllDescriptions(getSession().getCurrentLanguage(), fmDesc);

                pnl.setProduct(product);
                pnl.setSizeDefinition(sizeDef);
                pnl.setFinishingMethod(fm);

            // Show No Delivery Amount, if customer has the no delivery outscan module or is EUT
                pnl.setNoDeliveryAmount((hasOutscanNoDelivery || isCustomerEUT) ? counterNoDelivery : 0);
                pnl.setNoDeliveryAmountCOG(isCustomerEUT ? counterNoDeliveryCOG : 0);
                pnl.setChargeReturnFromCirc(isCustomerEUT ? counterChargeReturnFromCirc : 0);
                pnl.setChargeReturnFromCircCOG(isCustomerEUT ? counterChargeReturnFromCircCOG : 0);

                pnl.setDeliveredAmount(counter);
                // Free first issues are split so that the two fields add up to counterWash, e.g. 5
                // free washes, of which 2 are customer-owned, gives 3 here and 2 for COG.
                pnl.setNoChargeFirstIssue(counterWash-counterWashCog);
                pnl.setNoChargeFirstIssueCog(counterWashCog);
                if (!addAll) {
                    // Delivered items that are not already free first issues, e.g. 10 delivered
                    // with 3 free washes gives 7.
                    pnl.setNoChargeActiveSeason(counter - counterWash);
                }
                if(addCog) {
                    pnl.setDeliveredCogQty(counterCog);
                }
                pnl.setPackingSequence(packSeq);
                pnl.setOrigin(2);
                pnl.setPackingNote(new PackingNote(packingNoteID));
                pnl.setDbFlag('I');
                pnl.setSystemUserID(trans.getSysUserID());
                pnl.setTimestamp(new Timestamp(System.currentTimeMillis()));
                

                // Mark the scan as not charged when the line has free washings
                if(pnl.getNoChargeActiveSeason() > 0 || pnl.getNoChargeFirstIssue() > 0 || pnl.getNoChargeFirstIssueCog() > 0) {
                    // prevDs is the previous row's scan, the last one of the line being closed.
                    prevDs.setChargeWashing(false);
                }

                pnl.setQtyFreeCleanChange(isFreeCleanChange ? counterFreeCleanChange : 0);

                al.add(pnl);
                counter = 0;
                counterWash = 0;
                counterWashCog = 0;
                counterCog = 0;
                counterNoDelivery = 0;
                counterChargeReturnFromCirc = 0;
                counterNoDeliveryCOG = 0;
                counterChargeReturnFromCircCOG = 0;
                counterFreeCleanChange = 0;
                // The counters were reset above, so the current row starts the new run in the
                // counting below.
                if (prevProductID != productID) { prevProductID = productID; }
                if (prevFM != finMeth) { prevFM = finMeth; }
                if (prevSize != size) { prevSize = size; }
                isFreeCleanChange = pdProductListPerCustomer.isFreeCleanChange(trans, deliveryDate, customerID, productID, size, finMeth);
            }
            // Marks that at least one row was read, so a final line is written after the loop; no
            // rows gives a list holding only the packing note.
            loop = true;

            // These values are kept for the line that will hold this row and are used when its run
            // is closed.
            packSeq = rs.getInt(2);
            prodCode = rs.getString(5);
            prodDesc = rs.getString(6);
            prodLongDesc = rs.getString(7);
            sizeCode = rs.getString(8);
            sizeDesc = rs.getString(9);
            fmCode = rs.getString(10);
            fmDesc = rs.getString(11);
            // CHARGEWASHING is read with equals on the returned string, so the column must not be
            // null.
            chargeWashing = rs.getString(12).equals("Y") ? true : false;
            String s = rs.getString(13);
            if (!rs.wasNull()) { customerOwned = s.equals("Y"); }
            else { customerOwned = false; }

            // Skip repeated scans of the same unique item
            if (isCustomerSMG) {
                if (prevUniqueItemId != rs.getLong(15)) {
                    prevUniqueItemId = rs.getLong(15);
                } else {
                    continue;
                }
            }

            // If to count this delivery scan or no delivery
            if (outScanNoDelivery != 0 && outScanNoDelivery != 2) {
                // For EUT, customer-owned no-deliveries are counted in the COG counter.
                // counterChargeReturnFromCirc below counts every value of 8, including COG ones.
                if(isCustomerEUT && customerOwned) {
                    counterNoDeliveryCOG++;
                    if(outScanNoDelivery == 8) {
                        counterChargeReturnFromCircCOG++;
                    }
                } else {
                    counterNoDelivery++;
                }
                if(outScanNoDelivery == 8) {
                    counterChargeReturnFromCirc++;
                }
            } else if (outScanNoDelivery == 0 || outScanNoDelivery == 2) {
                counter++;
                if (!chargeWashing) {
                    counterWash++;
                }
                if(customerOwned) {
                    counterCog++;
                }
                if(!chargeWashing && customerOwned) {
                    counterWashCog++;
                }
                // isFreeCleanChange holds the result for the current run; it is set whenever a
                // run starts.
                if(isFreeCleanChange) {
                    // A scan only counts as a free clean change when the delivery scan lookup
                    // finds none for this unique item and scan time.
                    hasDeliveryScans = pdDeliveryScan.existsDeliveryScanForFreeCleanChange(trans, ds.getUniqueItemLink().getID(), ds.getScanTimeStamp());
                    if(!hasDeliveryScans) {
                        counterFreeCleanChange++;
                    }
                }
            }
        }

        // Closes the last run. Here the current row's key equals the previous key, so both name
        // the same line.
        if (loop) {
            PackingNoteLine pnl = new PackingNoteLine();
            addAll = pdProductListPerCustomer.isProductInActiveSeasonChargedWashings(trans, deliveryDate, customerID, prevProductID, prevSize, prevFM, weekNo);
            addCog = pdProductListPerCustomer.isProductChargeWashOnlyForCog(trans, deliveryDate, customerID, prevProductID, prevSize, prevFM);
            isFreeCleanChange = pdProductListPerCustomer.isFreeCleanChange(trans, deliveryDate, customerID, prevProductID, prevSize, prevFM);

            if (!addCog) {
                counterWashCog = 0;
            }

            Product product = new Product(productID);
            SizeDefinition sizeDef = new SizeDefinition(size);
            FinishingMethod fm = new FinishingMethod(finMeth);
            product.setCode(prodCode);
            product.setAllDescriptions(getSession().getCurrentLanguage(), prodDesc);

            DescriptionObject dobj = new DescriptionObject();
            dobj.setDescription(prodLongDesc);
            dobj.setLanguage(getSession().getCurrentLanguage());
            product.addLongDescription(dobj);

            sizeDef.setCode(sizeCode);
            sizeDef.setAllDescriptions(getSession().getCurrentLanguage(), sizeDesc);
            fm.setCode(fmCode);
            fm.setAllDescriptions(getSession().getCurrentLanguage(), fmDesc);

            pnl.setProduct(product);
            pnl.setSizeDefinition(sizeDef);
            pnl.setFinishingMethod(fm);

        // Show No Delivery Amount, if customer has the no delivery outscan module or is EUT
            pnl.setNoDeliveryAmount((hasOutscanNoDelivery || isCustomerEUT) ? counterNoDelivery : 0);
            pnl.setChargeReturnFromCirc(isCustomerEUT ? counterChargeReturnFromCirc : 0);
            // Unlike the line closed inside the loop, the COG no-delivery amount here is also
            // shown when the no-delivery outscan module is present.
            pnl.setNoDeliveryAmountCOG((hasOutscanNoDelivery || isCustomerEUT) ? counterNoDeliveryCOG : 0);
            pnl.setChargeReturnFromCircCOG(isCustomerEUT ? counterChargeReturnFromCircCOG : 0);

            pnl.setDeliveredAmount(counter);
            pnl.setNoChargeFirstIssue(counterWash-counterWashCog);
            pnl.setNoChargeFirstIssueCog(counterWashCog);
            if (!addAll) {
                pnl.setNoChargeActiveSeason(counter - counterWash);
            }
            if(addCog) {
                pnl.setDeliveredCogQty(counterCog);
            }
            pnl.setPackingSequence(packSeq);
            pnl.setOrigin(2);
            pnl.setPackingNote(new PackingNote(packingNoteID));
            pnl.setDbFlag('I');
            pnl.setSystemUserID(trans.getSysUserID());
            pnl.setTimestamp(new Timestamp(System.currentTimeMillis()));

            // Mark the scan as not charged when the line has free washings
            if(pnl.getNoChargeActiveSeason() > 0 || pnl.getNoChargeFirstIssue() > 0 || pnl.getNoChargeFirstIssueCog() > 0) {
                ds.setChargeWashing(false);
            }

            pnl.setQtyFreeCleanChange(isFreeCleanChange ? counterFreeCleanChange : 0);

            al.add(pnl);
        }

        return al;
    }

    /**
     * Method to return if the packing note line has unique items or normal pool items, or both.
     * returns
     *          0: means this packingnote line has no unique items or normal pool items
     *          1: means this packingnote has normal pool items
     *          2: means this packingnote has only unique items
     *          3: means this packingnote has both unique items and normal pool items
     *
     * @param trans              Reference to the transaction object
     * @param packingNoteLineID  Identifier of the packingnote line
     * @return The result from the unique item, or 0 in case of an error
     * @throws ServerArchipelException In case of a database error
     */
    @Override
    public int hasPackingNoteLineUniqueItems(Transaction trans, long packingNoteLineID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int hasUI = 0;

        try {
            // Counts the scans of the line's packing note, grouped by pool item flag. The rows
            // come sorted by that flag, so a flag of 0 (unique item) is read before 1 (pool item).
            String sqlStatement = "select u.poolitem, count(1) "+
                                  " from deliveryscan d, packingnoteline pnl, packingnote pn, uniqueitem u "+
                                  "where pnl.packingnoteline_id = ? and "+
                                  "pn.packingnote_id = pnl.packingnote_id and "+
                                  "d.packingnote_id = pn.packingnote_id and "+
                                  "d.distributionpoint_link_id = pn.distributionpoint_id and "+
                                  "d.deliverypoint_link_id = pn.deliverypoint_id and "+
                                  "d.product_link_id = pnl.product_id and "+
                                  "d.sizedefinition_link_id = pnl.sizedefinition_id and "+
                                  "d.finishingmethod_id = pnl.finishingmethod_id and "+
                                  "d.uniqueitem_link_id = u.uniqueitem_id "+
                                  " group by u.poolitem "+
                                  " order by u.poolitem ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packingNoteLineID);
            rs = stmt.executeQuery();

            boolean bool = false;
            // The rows give 0 (none), 1 (pool items only), 2 (unique items only) or 3 (both). The
            // loop stops as soon as both kinds have been seen.
            while (rs.next()) {
                int pool = rs.getInt(1);
                bool = (pool == 1) ? true : false;  // 1 = poolitem OR 0 = uniqueitem
                // If poolItem exists first => 1
                if (bool && hasUI == 0) {
                    hasUI = 1;
                    continue;
                }
                // If uniqueItem exists first and poolItem after => 3
                else if (bool && hasUI == 2) {
                    hasUI = 3;
                    break;
                }
                // If uniqueItem exists first => 2
                else if (!bool && hasUI == 0) {
                    hasUI = 2;
                    continue;
                }
                // If poolItem exists first and uniqueItem after => 3
                else if (!bool && hasUI == 1) {
                    hasUI = 3;
                    break;
                }
            }
        }
        catch (Exception e) {
            // Any error gives 0, which is the same value as finding no items.
            ExceptionHandlerServer.handle(e);
            return 0;
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return hasUI;
    }

    @Override
    public int hasPackingNoteLineUniqueItemsForDeliveryNote(Transaction trans, long packingNoteLineID) throws ServerArchipelException {
        Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        int hasUI = 0;
        try {
            String sqlStatement = "select /*+ index(D XIE25SCAN)*/ u.poolitem, count(1) " +
                    "              from scan d, packingnoteline pnl, packingnote pn, uniqueitem u " +
                    "   where pnl.packingnoteline_id = ? " +
                    "                                    and pn.packingnote_id = pnl.packingnote_id " +
                    "                        and d.deliverynotenumber = pn.notenumber " +
                    "                          and d.product_link_id = pnl.product_id " +
                    "                            and d.sizedefinition_link_id = pnl.sizedefinition_id " +
                    "              and d.uniqueitem_link_id = u.uniqueitem_id " +
                    "                      group by u.poolitem" +
                    "                                              ";

            stmt = con.prepareStatement(sqlStatement);
            int i = 1;
            stmt.setLong(i++, packingNoteLineID);

            rs = stmt.executeQuery();

            boolean bool = false;

            // 1 = only pool items, 2 = only non-pool items, 3 = both
            while (rs.next()) {
                // The query returns one row per distinct poolitem value. Only the value 1 counts
                // as pool; any other value, including a SQL null read as 0, counts as non-pool.
                int pool = rs.getInt(1);
                bool = pool == 1;
                // Once both kinds have been seen the result is 3 and cannot change, so the loop
                // stops early. With no matching scans the result stays 0.
                if (bool && hasUI == 0) {
                    hasUI = 1;
                } else if (bool && hasUI == 2) {
                    hasUI = 3;
                    break;
                } else if (!bool && hasUI == 0) {
                    hasUI = 2;
                } else if (!bool && hasUI == 1) {
                    hasUI = 3;
                    break;
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // A failed query yields 0, the same value as "no unique items", so callers cannot tell
            // an error from an empty result.
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return hasUI;
    }

    @Override
    protected void actionsAfterCreatePO(Transaction trans, PackingNoteLine obj) throws ServerArchipelException {
        PackingNoteLine pnl = obj;
        Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;


        // Delivery scheme rows are written before anything else and always, whatever the setting
        // below says.
        pdPackingNoteLinePerDelScheme.storeAll(trans, pnl.getID(), pnl.getAllDeliverySchemes());

        boolean createPnlLinePerDelScheme = false;
        try {
            // A setting that cannot be read is logged and treated as false, so the non-see rows
            // are skipped rather than failing the create.
            createPnlLinePerDelScheme = AppServer.getBooleanSettingValue("CREATEPNLINEPERDELSCHEME");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e,"can not create CREATEPNLLINEPERDELSCHEME");
        }
        if(createPnlLinePerDelScheme) {
            pdPnLinePerDelSchemeNonSee.storeAll(trans, pnl.getID(), pnl.getAllDeliverySchemesNonSee());
        }
        // Packing notes with origin 7 also get a matching line on their bulk note. A copy is
        // created only when the bulk note has no line with the same product, size and finishing
        // method, so repeated creates never duplicate it. The sync runs in both cases.
        if(pnl.getPackingNote().getOrigin() == 7) {
            long bulkNoteID = getBulkNoteID(trans, pnl.getID());
            if (!existLineInBulkNote(trans, bulkNoteID, pnl.getProduct().getID(),
                    pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID())) {
                PackingNoteLine pnl2 = (PackingNoteLine) pnl.makeCopy();
                pnl2.setPackingNote(new PackingNote(bulkNoteID));
                pnl2.setID(create(trans, pnl2));
            }
            // This runs even when the copy was just created, so the bulk line is always brought in
            // line with the source lines after this create.
            synchronizeBulkPackingNoteLine(trans, bulkNoteID, pnl.getProduct().getID(),
                    pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID());
        }

        // Each detail is pointed at this line before it is created, so its foreign key uses the ID
        // that was just assigned.
        ArrayList pnldls = pnl.getPackingNoteLineDetails();
        if (pnldls != null && pnldls.size() > 0) {
            Iterator itDetails = pnldls.iterator();
            while (itDetails.hasNext()) {
                PackingNoteLineDetails pnld = (PackingNoteLineDetails)itDetails.next();
                pnld.setPackingNoteLine(pnl);
                pdPackingNoteLineDetails.create(trans, pnld);
            }
        }

        createPackingNoteLineCPLs(trans, pnl);

        // Content rows are written only for pack products with a non-empty aggregate content on
        // the note's delivery date.
        if (! pnl.getProduct().isPack()) {
            return;
        }

        ArrayList contents = pdPackContents.getAggregateContent(trans, pnl.getProduct().getID(), pnl.getPackingNote().getDeliveryDate());
        if (contents == null || contents.size() == 0) {
            return;
        }

        // All content rows from one create share a single timestamp.
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());

        try {
            String sqlStatement =
                    "insert into PACKINGNOTELINECONTENT" +
                            "(PACKINGNOTELINE_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, QUANTITY, SYSTEMUSER_ID, TIMESTAMP) " +
                            "values (?, ?, ?, ?, ?, ?, ?) ";

            stmt = con.prepareStatement(sqlStatement);

            Iterator it = contents.iterator();
            while (it.hasNext()) {
                PackContents packContents = (PackContents) it.next();
                // The statement is reused for every content row, so the parameters are cleared
                // before each one.
                stmt.clearParameters();
                stmt.setLong(1, pnl.getID());
                stmt.setLong(2, packContents.getProduct().getID());
                stmt.setLong(3, packContents.getSizeDefinition().getID());
                stmt.setLong(4, packContents.getFinishingMethod().getID());
                stmt.setDouble(5, packContents.getAmount());
                stmt.setLong(6, trans.getSysUserID());
                stmt.setTimestamp(7, timestamp);

                stmt.execute();
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Writes one packingnotelinecpl row for each standard delivery line on the packing note line.
     * Nothing is written when the list is null or empty. An error is passed to the exception
     * handler and is not rethrown here.
     */
    public void createPackingNoteLineCPLs(Transaction trans, PackingNoteLine pnl) throws ServerArchipelException {
        if(pnl.getAllStandardDeliveryLines() == null ||  pnl.getAllStandardDeliveryLines().size() == 0) {
            return;
        }

        Connection conn = null;
        PreparedStatement stmt = null;
        long sysUserID = 0;
        Timestamp currentTimestamp = new Timestamp(System.currentTimeMillis());
        StandardDeliveryLine sdl = null;

        conn = trans.getConnection();
        sysUserID = trans.getSysUserID();
        try {
            stmt =  conn.prepareStatement(
                    "insert into packingnotelinecpl\n" +
                            "  (PACKINGNOTELINE_ID, STANDARDDELIVERYLINE_ID, SYSTEMUSER_ID, TIMESTAMP)\n" +
                            "\tvalues (?, ?, ?, ?)");

            Iterator it = pnl.getAllStandardDeliveryLines().iterator();
            while(it.hasNext()) {
                sdl = (StandardDeliveryLine) it.next();
                stmt.setLong(1, pnl.getID());
                stmt.setLong(2, sdl.getID());
                stmt.setLong(3, sysUserID);
                stmt.setTimestamp(4, currentTimestamp);
                stmt.execute();
            }
        }
        catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
        finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Deletes the line's content rows. When the setting is on, it also deletes the non-see scheme
     * rows. A setting that cannot be read is ignored silently and counts as false.
     */
    protected void actionsAfterRemovePO(Transaction trans, long id) throws ServerArchipelException {

        Connection con = trans.getConnection();

        PreparedStatement stmt = null;

        try {
            String sqlStatement = "delete PACKINGNOTELINECONTENT where PACKINGNOTELINE_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, id);

            stmt.execute();

            boolean createPnlLinePerDelScheme = false;
            try {
                createPnlLinePerDelScheme = AppServer.getBooleanSettingValue("CREATEPNLINEPERDELSCHEME");
            } catch (Exception e) {
            }

            if(createPnlLinePerDelScheme) {
                // The first statement is closed before the variable is reused, because the finally
                // block closes only the last statement held.
                DbUtils.close(stmt);
                stmt = con.prepareStatement("delete pnlineperdelschemenonsee where PACKINGNOTELINE_ID = ?");
                stmt.setLong(1, id);
                stmt.execute();
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    protected void actionsAfterCreate(Transaction trans, PackingNoteLine obj)
            throws ServerArchipelException {
        actionsAfterCreatePO(trans, obj);
    }

    @Override
    public ArrayList createUnrelatedLoan(Transaction trans, long packingNoteID, long invoiceHeaderID, Product product, SizeDefinition sizeDefinition) throws ServerArchipelException {
        Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = new StringBuilder().
                    append("select SUM(PNL.VARIATIONAMOUNT), MIN(PNL.PACKINGNOTELINE_ID) ").
                    append("FROM ").
                    append("    PACKINGNOTELINE PNL, ").
                    append("    INVOICELINEPRODUCT ILP, ").
                    append("    INVOICELINE IL ").
                    append("WHERE ").
                    append("    PNL.PACKINGNOTE_ID = ? AND ").
                    append("    IL.INVOICEHEADER_ID = ? AND ").
                    append("    IL.INVOICELINETYPE_ID = ").append(String.valueOf(1)).append(" AND ").
                    append("    IL.INVOICELINE_ID = ILP.INVOICELINE_ID AND ").
                    append("    ILP.RELATEDPRODUCT = ").append(String.valueOf(2)).append(" AND ").
                    append("    PNL.PRODUCT_ID = ? AND ").
                    append("    PNL.SIZEDEFINITION_ID = ? AND ").
                    append("    PNL.PRODUCT_ID = ILP.PRODUCT_LINK_ID AND ").
                    append("    PNL.SIZEDEFINITION_ID = ILP.SIZEDEFINITION_LINK_ID AND ").
                    append("    PNL.FINISHINGMETHOD_ID = ILP.FINISHINGMETHOD_ID ").
                    toString();

            stmt = con.prepareStatement(sqlStatement);
            int i = 1;
            stmt.setLong(i++, packingNoteID);
            stmt.setLong(i++, invoiceHeaderID);
            stmt.setLong(i++, product.getID());
            stmt.setLong(i++, sizeDefinition.getID());

            rs = stmt.executeQuery();

            if (!rs.next())
                return null;
            ArrayList result = new ArrayList();
            result.add(rs.getLong(1));
            result.add(rs.getLong(2));
            return result;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    @Override
    public ArrayList createRelatedLoan(Transaction trans, Date deliveryDate, long distributionPointID, long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
        Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = new StringBuilder().
                    append("select distinct PNL.VARIATIONAMOUNT, RC.REASONCODE_ID, PN.NOTENUMBER, PNL.PACKINGNOTELINE_ID ").
                    append("FROM ").
                    append("    PACKINGNOTE PN, ").
                    append("    INVOICEHEADER IH, ").
                    append("    PACKINGNOTELINE PNL, ").
                    append("    INVOICELINEPRODUCT ILP, ").
                    append("    INVOICELINE IL, ").
                    append("    INVOICELINEADJUST ILA, ").
                    append("    REASONCODE RC ").
                    append("WHERE ").
                    append("    PN.ORIGIN = ").append(String.valueOf(5)).append(" AND ").
                    append("    PN.DELIVERYDATE = ? AND ").
                    append("    PN.DISTRIBUTIONPOINT_ID = ? AND ").
                    append("    PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID AND ").
                    append("    IH.INVOICEHEADER_ID = PNL.INVOICEHEADER_ID AND ").
                    append("    IH.DELTOCUSTOMER_LINK_ID = ? AND ").
                    append("    IL.INVOICEHEADER_ID = PNL.INVOICEHEADER_ID AND ").
                    append("    IL.INVOICELINETYPE_ID = ").append(String.valueOf(1)).append(" AND ").
                    append("    IL.INVOICELINE_ID = ILP.INVOICELINE_ID AND ").
                    append("    ILP.RELATEDPRODUCT = ").append(String.valueOf(1)).append(" AND ").
                    append("    PNL.PRODUCT_ID = ? AND ").
                    append("    PNL.SIZEDEFINITION_ID = ? AND ").
                    append("    PNL.FINISHINGMETHOD_ID = ? AND ").
                    append("    PNL.PRODUCT_ID = ILP.PRODUCT_LINK_ID AND ").
                    append("    PNL.SIZEDEFINITION_ID = ILP.SIZEDEFINITION_LINK_ID AND ").
                    append("    PNL.FINISHINGMETHOD_ID = ILP.FINISHINGMETHOD_ID AND ").
                    append("    ILA.INVOICELINE_ID = IL.INVOICELINE_ID AND ").
                    append("    ILA.REASONCODE_ID = RC.REASONCODE_ID AND ").
                    append("    RC.INVENTORYTRIGGER = ").append(String.valueOf(3)).append(" ").
                    append("ORDER BY PNL.PACKINGNOTELINE_ID DESC").
                    toString();

            stmt = con.prepareStatement(sqlStatement);
            int i = 1;
            stmt.setDate(i++, deliveryDate);
            stmt.setLong(i++, distributionPointID);
            stmt.setLong(i++, customerID);
            stmt.setLong(i++, productID);
            stmt.setLong(i++, sizeDefinitionID);
            stmt.setLong(i++, finishingMethodID);

            long variationAmtSum = 0;
            long lastPackingNoteNumber = 0;
            long lastReasonCodeID = 0;
            rs = stmt.executeQuery();

            // Rows come in order of line ID, highest first, so the first nonzero reason code and
            // note number belong to the newest line. A zero value on a row is skipped in favour of
            // a later one.
            while (rs.next()) {
                variationAmtSum += rs.getLong(1);       // VARIATIONAMOUNT
                if (lastReasonCodeID == 0) {
                    lastReasonCodeID = rs.getLong(2);   // REASONCODE_ID
                }
                if (lastPackingNoteNumber == 0) {
                    lastPackingNoteNumber = rs.getLong(3);  // NOTENUMBER
                }
            }

            ArrayList result = new ArrayList();
            result.add(variationAmtSum);
            result.add(lastReasonCodeID);
            result.add(lastPackingNoteNumber);

            return result;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    @Override
    public int getQuantityPackingNoteLines(Transaction trans, long customerID, long productID, long sizeID, long finishingID, Date startDate, Date endDate) throws ServerArchipelException {
        Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement =
                    "select sum(a.deliveredamount) from packingnoteline a, packingnote b, distributionpoint c, department d, status s " +
                            "where a.packingnote_id = b.packingnote_id and b.distributionpoint_id = c.distributionpoint_id and c.department_id = d.department_id and d.customer_id = ? " +
                            "and b.status_id = s.status_id and a.product_id = ? and a.sizedefinition_id = ? and a.finishingmethod_id = ? and b.deliverydate >= ? and b.deliverydate <= ? and s.code <> ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeID);
            stmt.setLong(4, finishingID);
            stmt.setDate(5, startDate);
            stmt.setDate(6, endDate);
            stmt.setString(7, "40");

            rs = stmt.executeQuery();

            if (!rs.next()) {
                return 0;
            } else {
                return rs.getInt(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return 0;
    }

    @Override
    protected void actionsAfterStore(Transaction trans, PackingNoteLine po)
            throws ServerArchipelException {
        actionsAfterStorePO(trans, po);
    }

    @Override
    protected void actionsAfterStorePO(Transaction trans, PackingNoteLine obj)
            throws ServerArchipelException {
        PackingNoteLine pnl = obj;

        // The delivered quantity is copied only when the line has exactly one scheme row. With
        // zero rows or several, the split is unclear, so nothing is changed.
        ArrayList lines = pdPackingNoteLinePerDelScheme.loadAll(trans, pnl.getID());
        if (lines != null && lines.size() == 1) {
            PackingNoteLinePerDelScheme pnlds = (PackingNoteLinePerDelScheme) lines.get(0);
            pnlds.setDeliveredQty(pnl.getDeliveredAmount());
            pdPackingNoteLinePerDelScheme.store(trans, pnlds);
        }

        boolean createPnlLinePerDelScheme = false;
        try {
            createPnlLinePerDelScheme = AppServer.getBooleanSettingValue("CREATEPNLINEPERDELSCHEME");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e,"can not create CREATEPNLLINEPERDELSCHEME");
        }
        if(createPnlLinePerDelScheme) {
            ArrayList linesNonSee = pdPnLinePerDelSchemeNonSee.loadAll(trans, pnl.getID());
            if (linesNonSee != null && linesNonSee.size() == 1) {
                PnLinePerDelSchemeNonSee pnldsNonSee = (PnLinePerDelSchemeNonSee) linesNonSee.get(0);
                pnldsNonSee.setDeliveredQty(pnl.getDeliveredAmount());
                pdPnLinePerDelSchemeNonSee.store(trans, pnldsNonSee);
            }
        }
        // After a store, bin lines resync their bulk note line so that quantity changes carry
        // through.
        if(isBinPackingNoteLine(trans, pnl.getID())) {

            long bulkNoteID = getBulkNoteID(trans, pnl.getID());
            synchronizeBulkPackingNoteLine(trans, bulkNoteID, pnl.getProduct().getID(),
                    pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID());
        }
    }

	/**
	 * Geeft de code van het levertype (delivery scheme) terug voor klant, product, maat en afwerkmethode op de leverdatum.
	 * Eerst wordt de productListPerCustomer voor de specifieke maat gezocht, daarna die voor maat '*'.
	 * Als productListPerCustomer.delayedEvenExchange <> 0 wordt een lege code teruggegeven; anders wordt in de
	 * standardDeliveryLines de code van het levertype gezocht, met de seizoenscode als alternatief.
	 */
	@Override
	public String getDelSchemeCodeForPackingNoteLine(Transaction trans, long customerID, long productID, long sizeID, long finMethID, Date deliveryDate) throws ServerArchipelException {

		Connection con = trans.getConnection();
        int delayed = -1;
		String code = "";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement =
				"select /*+index(PRODUCTLISTPERCUSTOMER XAK2PRODUCTLISTPERCUSTOMER)*/ plpc.delayedevenexchange, plpc.productlistpercustomer_id " +
				  "from productlistpercustomer plpc " +
				 "where plpc.customer_id = ? " +
				   "and plpc.product_id = ? " +
				   "and plpc.sizedefinition_id = ? " +
				   "and plpc.finishingmethod_id = ? " +
				   "and plpc.dateactive <= ? " +
				   "and plpc.dateinactive >= ? ";

			stmt = con.prepareStatement( sqlStatement );
			stmt.setLong( 1, customerID );
			stmt.setLong( 2, productID );
			stmt.setLong( 3, sizeID );
			stmt.setLong( 4, finMethID );
			stmt.setDate( 5, deliveryDate );
			stmt.setDate( 6, deliveryDate );
			rs = stmt.executeQuery();

			// Lookup falls back in two steps: first a product list entry for the exact size, then
			// one for the size with code '*'. Only the first row of either query is used if
			// several entries are active on the delivery date.
			if ( !rs.next() ) {  // geen record voor de specifieke maat: zoek met maat '*'
				rs.close();
				stmt.close();

				sqlStatement =
				    "select /*+index(PRODUCTLISTPERCUSTOMER XAK2PRODUCTLISTPERCUSTOMER)*/ plpc.delayedevenexchange, plpc.productlistpercustomer_id " +
				      "from productlistpercustomer plpc, sizedefinition s " +
				     "where plpc.customer_id = ? " +
				       "and plpc.product_id = ? " +
				       "and plpc.sizedefinition_id = s.sizedefinition_id " +
				       "and s.code = '*' " +
				       "and plpc.finishingmethod_id = ? " +
				       "and plpc.dateactive <= ? " +
				       "and plpc.dateinactive >= ? ";

				stmt = con.prepareStatement( sqlStatement );
				stmt.setLong( 1, customerID );
				stmt.setLong( 2, productID );
				stmt.setLong( 3, finMethID );
				stmt.setDate( 4, deliveryDate );
				stmt.setDate( 5, deliveryDate );
				rs = stmt.executeQuery();

				if ( rs.next() ) {
					delayed = rs.getInt( 1 );
					long plpcID = rs.getLong( 2 );
					// A nonzero delayedevenexchange ends the lookup with an empty code, before any
					// delivery line is read.
					if ( delayed != 0 ) {  // dan heb je geen exchange-logist levertypes meer nodig voor dit record
						return "";
					}
					rs.close();
					stmt.close();

					sqlStatement =
						"select t.season_id, " +
						"        (select season.code from season " +
						"            where season.season_id = t.season_id) season_code, " +
						"       t.deliveryscheme_id, " +
						"       (select ds.code from deliveryscheme ds " +
						"            where ds.deliveryscheme_id = t.deliveryscheme_id) ds_code " +
						"from standarddeliveryline t " +
						"where t.productlistpercustomer_id = ? " +
						"    and t.dateactive <= ? " +
						"    and t.dateinactive >= ? ";
					stmt = con.prepareStatement( sqlStatement );
					stmt.setLong( 1, plpcID );
					stmt.setDate( 2, deliveryDate );
					stmt.setDate( 3, deliveryDate );
					rs = stmt.executeQuery();

					if ( rs.next() ) {
						// Column 4 is the delivery scheme code; when the line has no scheme,
						// column 2 (season code) is used instead, and when that is null too the
						// result is empty.
						code = rs.getString( 4 );
						if ( rs.wasNull() ) {
							code = rs.getString( 2 );
							if ( rs.wasNull() ) {
								code = "";
							}
						}
					}
				}
			}
			else {
				delayed = rs.getInt( 1 );
				long plpcID = rs.getLong( 2 );
				if ( delayed != 0 ) {  // dan heb je geen exchange-logist levertypes meer nodig voor dit record
					return "";
				}
				rs.close();
				stmt.close();

				sqlStatement =
					"select t.season_id, " +
					"        (select season.code from season " +
					"            where season.season_id = t.season_id) season_code, " +
					"       t.deliveryscheme_id, " +
					"       (select ds.code from deliveryscheme ds " +
					"            where ds.deliveryscheme_id = t.deliveryscheme_id) ds_code " +
					"from standarddeliveryline t " +
					"where t.productlistpercustomer_id = ? " +
					"    and t.dateactive <= ? " +
					"    and t.dateinactive >= ? ";
				stmt = con.prepareStatement( sqlStatement );
				stmt.setLong( 1, plpcID );
				stmt.setDate( 2, deliveryDate );
				stmt.setDate( 3, deliveryDate );
				rs = stmt.executeQuery();

				if ( rs.next() ) {
					code = rs.getString( 4 );
					if ( rs.wasNull() ) {
						code = rs.getString( 2 );
						if ( rs.wasNull() ) {
							code = "";
						}
					}
				}
			}
			// The method never returns null: every path without a found code returns an empty
			// string, including the error path after handle returns.
			if ( code == null ) {
				code = "";
			}
			return code;
		} catch ( Exception e ) {
		    ExceptionHandlerServer.handle( e );
		} finally {
            DbUtils.close( rs, stmt );
        }
		return "";
	}

	/**
	 * Update van packinglines verzorgen van de bulkpacknotelines.
	 *
	 * @param trans Transaction
	 * @param packingNoteID long
	 * @param productID long
	 * @param sizeID long
	 * @param finMethID long
	 * @param toBeDeliveredAmount int
	 * @param varAmount int
	 * @param standardAmount int
	 * @throws ServerArchipelException
	 */
	@Override
	public void updateBulkPackingNoteLine( Transaction trans, long packingNoteID, long productID, long sizeID, long finMethID, int toBeDeliveredAmount,
			int varAmount, int standardAmount) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try {
			// All amounts are added to the stored values, not written over them: a line holding 5
			// that receives toBeDeliveredAmount 3 ends at 8. If no line matches the note, product,
			// size and finishing method, nothing is updated and no error is raised.
			String sqlStatement = "update PACKINGNOTELINE " +
								  "set TOBEDELIVEREDAMOUNT      = TOBEDELIVEREDAMOUNT + ?, " +
								  	  "VARIATIONAMOUNT          = VARIATIONAMOUNT + ?, " +
								  	  "STANDARDAMOUNT           = STANDARDAMOUNT + ?, " +
								  	  "ACTUALDELIVERY       	= ACTUALDELIVERY + ?, " +
									  "SYSTEMUSER_ID 	        = ?, " +
									  "TIMESTAMP 	            = ? " +
							      "where PACKINGNOTE_ID 		= ?  " +
							      "and PRODUCT_ID 	    		= ?  " +
							      "and SIZEDEFINITION_ID 		= ?  " +
							      "and FINISHINGMETHOD_ID 	    = ? ";

			stmt = con.prepareStatement( sqlStatement );
			int index = 1;
			stmt.setInt( index++, toBeDeliveredAmount );
			stmt.setInt( index++, varAmount );
			stmt.setInt( index++, standardAmount );
			// The same toBeDeliveredAmount is added to both TOBEDELIVEREDAMOUNT and
			// ACTUALDELIVERY, so the two columns move by the same delta; passing a negative value
			// lowers both.
			stmt.setInt( index++, toBeDeliveredAmount );
			stmt.setLong( index++, trans.getSysUserID() );
			stmt.setTimestamp( index++, new Timestamp( System.currentTimeMillis() ) );
			stmt.setLong( index++, packingNoteID );
			stmt.setLong( index++, productID );
			stmt.setLong( index++, sizeID );
			stmt.setLong( index++, finMethID );
			stmt.executeUpdate();
		} catch ( Exception e ) {
			ExceptionHandlerServer.handle( e );
		} finally {
			DbUtils.close( stmt );
		}
	}

	@Override
	public void updateBulkPackingNoteLineWithDelivered( Transaction trans, long packingNoteID, long productID, long sizeID, long finMethID, int toBeDeliveredAmount,
			int varAmount, int standardAmount, int deliveredAmount) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try {
			// Same incremental update as updateBulkPackingNoteLine, with DELIVEREDAMOUNT also
			// increased by deliveredAmount; parameter order must match the SET list exactly.
			String sqlStatement = "update PACKINGNOTELINE " +
								  "set TOBEDELIVEREDAMOUNT      = TOBEDELIVEREDAMOUNT + ?, " +
								  	  "VARIATIONAMOUNT          = VARIATIONAMOUNT + ?, " +
								  	  "STANDARDAMOUNT           = STANDARDAMOUNT + ?, " +
								  	  "ACTUALDELIVERY       	= ACTUALDELIVERY + ?, " +
								  	  "DELIVEREDAMOUNT       	= DELIVEREDAMOUNT + ?, " +
									  "SYSTEMUSER_ID 	        = ?, " +
									  "TIMESTAMP 	            = ? " +
							      "where PACKINGNOTE_ID 		= ?  " +
							      "and PRODUCT_ID 	    		= ?  " +
							      "and SIZEDEFINITION_ID 		= ?  " +
							      "and FINISHINGMETHOD_ID 	    = ? ";
			stmt = con.prepareStatement( sqlStatement );
			int index = 1;
			stmt.setInt( index++, toBeDeliveredAmount );
			stmt.setInt( index++, varAmount );
			stmt.setInt( index++, standardAmount );
			stmt.setInt( index++, toBeDeliveredAmount );
			stmt.setInt( index++, deliveredAmount );
			stmt.setLong( index++, trans.getSysUserID() );
			stmt.setTimestamp( index++, new Timestamp( System.currentTimeMillis() ) );
			stmt.setLong( index++, packingNoteID );
			stmt.setLong( index++, productID );
			stmt.setLong( index++, sizeID );
			stmt.setLong( index++, finMethID );
			stmt.executeUpdate();
		} catch ( Exception e ) {
			ExceptionHandlerServer.handle( e );
		} finally {
			DbUtils.close( stmt );
		}
	}

	/**
	 * Bepaal of de ingelezen PackingnoteLine behoort tot een PackingNote met origin 7.
	 *
	 * @param trans Transaction
	 * @param packingnotelineID long
	 * @return boolean
	 * @throws ServerArchipelException
	 */
	public boolean isBinPackingNoteLine( Transaction trans, long packingnotelineID)
		throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select b.origin from packingnoteline a,packingnote b where a.packingnote_id = b.packingnote_id and a.packingnoteline_id = ? ";
			stmt = con.prepareStatement( sqlStatement );
			stmt.setLong( 1, packingnotelineID );
			rs = stmt.executeQuery();
			if ( !rs.next() ) {
				return false;
			}
			// Only origin 7 counts as a bin line; a line that is not found also gives false.
			return (rs.getInt(1) == 7);
		} catch ( Exception e ) {
		    ExceptionHandlerServer.handle( e );
		} finally {
            DbUtils.close( rs, stmt );
        }
		return false;
	}

	/**
	 * Bepaal de ID van de bulkPackingNote van de ingelezen PackingnoteLine.
	 *
	 * @param trans Transaction
	 * @param packingnotelineID long
	 * @return long
	 * @throws ServerArchipelException
	 */
	public long getBulkNoteID( Transaction trans, long packingnotelineID)
		throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select b.bulkpackingnote_id from packingnoteline a,packingnote b where a.packingnote_id = b.packingnote_id and a.packingnoteline_id = ? ";
			stmt = con.prepareStatement( sqlStatement );
			stmt.setLong( 1, packingnotelineID );
			rs = stmt.executeQuery();
			if ( ! rs.next() ) {
				// Returns 0 when the line does not exist.
				return 0L;
			}
			return rs.getLong(1);
		} catch ( Exception e ) {
		    ExceptionHandlerServer.handle( e );
		} finally {
            DbUtils.close( rs, stmt );
        }
		return 0L;
	}

	/**
	 * Bepaal of de ingelezen PackingnoteLine reeds in de bulk note behoort.
	 *
	 * @param trans Transaction
	 * @param bulkNoteID long
	 * @param productID long
	 * @param sizeID long
	 * @param finishingMethodID long
	 * @return boolean
	 * @throws ServerArchipelException
	 */
	public boolean existLineInBulkNote( Transaction trans, long bulkNoteID, long productID, long sizeID,
										long finishingMethodID)
		throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select a.packingnoteline_id from packingnoteline a" +
								  " where a.packingnote_id = ? " +
								  "and a.product_id = ? " +
								  "and a.sizedefinition_id = ? " +
								  "and a.finishingmethod_id = ? ";
			stmt = con.prepareStatement( sqlStatement );
			stmt.setLong( 1, bulkNoteID );
			stmt.setLong( 2, productID );
			stmt.setLong( 3, sizeID );
			stmt.setLong( 4, finishingMethodID );
			rs = stmt.executeQuery();
			// True when at least one line on the note matches product, size and finishing method;
			// duplicates are not counted.
			if ( !rs.next() ) {
				return false;
			}
			return true;
		} catch ( Exception e ) {
		    ExceptionHandlerServer.handle( e );
		} finally {
            DbUtils.close( rs, stmt );
        }
		return false;
	}

	/**
	 * Synchronize de PackingnoteLine met de historie in de bin.
	 *
	 * @param trans Transaction
	 * @param bulkNoteID long
	 * @param productID long
	 * @param sizeID long
	 * @param finishingMethodID long
	 * @throws ServerArchipelException
	 */
	@Override
	public void synchronizeBulkPackingNoteLine( Transaction trans, long bulkNoteID, long productID, long sizeID,
												long finishingMethodID)
		throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try {
			// deliveredAmount = tot de datum is dit bedrag het totaal van al geleverd
			String sqlStatement = "update packingnoteline set " +
								  "deliveredamount = coalesce((" +
								  " select --+index(a XAK2PACKINGNOTELINE) \n" +
								  " sum(a.deliveredamount) from packingnoteline a,packingnote b,status s " +
								  " where a.packingnote_id = b.packingnote_id " +
								  " and b.bulkpackingnote_id = ? " +
								  " and b.packingnote_id <> b.bulkpackingnote_id" +
								  " and b.status_id = s.status_id " +
								  " and s.code <> ?" +
								  " and a.product_id = ? " +
								  " and a.sizedefinition_id = ? " +
								  " and a.finishingmethod_id = ?) " +
								  ",0), " +
								  "systemuser_id  	= ?, " +
								  "timestamp       	= ? " +
							      "where packingnote_id 		= ?  " +
							      "and product_id 	    		= ?  " +
							      "and sizedefinition_id 		= ?  " +
							      "and finishingmethod_id 	    = ? ";
			stmt = con.prepareStatement( sqlStatement );
			stmt.setLong( 1, bulkNoteID );
			stmt.setString( 2, "40" );  // notes met deze statuscode tellen niet mee
			stmt.setLong( 3, productID );
			stmt.setLong( 4, sizeID );
			stmt.setLong( 5, finishingMethodID );
			stmt.setLong( 6, trans.getSysUserID() );
			stmt.setTimestamp( 7, new Timestamp( System.currentTimeMillis() ) );
			// Parameters 8 to 11 select the line on the bulk note itself, so the same bulkNoteID,
			// product, size and finishing method are bound twice: once for the sum and once for
			// the row to overwrite.
			stmt.setLong( 8, bulkNoteID );
			stmt.setLong( 9, productID );
			stmt.setLong( 10, sizeID );
			stmt.setLong( 11, finishingMethodID );
			stmt.executeUpdate();
		} catch ( Exception e ) {
			ExceptionHandlerServer.handle( e );
		} finally {
			DbUtils.close( stmt );
		}
	}

	@Override
	protected void actionsBeforeRemove( Transaction trans, long parentID, PackingNoteLine po ) throws ServerArchipelException {
		// Runs before the row is deleted, because the line must still be loadable and the origin
		// and bulk note IDs are read through a join on it.
		actionsBeforeRemovePO( trans, po.getID() );
	}

	/**
	 * indien de packinglijn een bulklijn vertegenwoordigt moet bij het verwijderen van de lijn een synchonisatie plaatsvinden
	 * met de bijbehorende bulklijn. Deze methode laadt de packinglijn in, waarna de synchronisatie
	 * plaatsvindt (mits het een lijn betreft van een packingnote met "origin" =  7).
	 *
	 * @param trans Transaction
	 * @param id long
	 * @throws ServerArchipelException
	 */
	protected void actionsBeforeRemovePO( Transaction trans, long id ) throws ServerArchipelException {
		PackingNoteLine pnl = new PackingNoteLine( id );
		// The loaded line must carry product, size and finishing method, since their IDs are used
		// as the key of the bulk line to synchronize.
		load( trans, pnl, false );

		// Only lines of a note with origin 7 are synchronized; for any other origin, or an unknown
		// line, nothing happens.
		if ( isBinPackingNoteLine( trans, pnl.getID() ) ) {
			// packing Note voor de bulk meegeven:
			long bulkNoteID = getBulkNoteID( trans, pnl.getID() );
			// This sum still includes the line being removed, because the delete has not happened
			// yet.
			synchronizeBulkPackingNoteLine( trans, bulkNoteID, pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID() );
		}
	}

	@Override
	public void removeLinesWithDeliveredAmountZero( Transaction trans, long packingnoteID ) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try {
            // activestockdelivery rows are removed first, while the packing note lines they refer
            // to still exist, because the subquery needs those lines to find them; reversing the
            // two deletes would leave these rows untouched.
            stmt = con.prepareStatement(
                    // delete uit ACTIVESTOCKDELIVERY alleen indien alle hoeveelheden van de lijn = 0:
                    "delete from activestockdelivery " +
                        "where exists (select pnl.packingnoteline_id from packingnoteline pnl " +
                            "where pnl.packingnoteline_id = activestockdelivery.packingnoteline_id and " +
                                    "pnl.packingnote_id = ? and " +
                                    "pnl.deliveredamount = 0 and pnl.standardamount = 0 " +
                                            "and pnl.variationamount = 0 " +
                                            "and pnl.autoreplacementqty = 0 " +
                                            "and pnl.noDeliveryAmount = 0 " +
                                    ")"
                    );
            stmt.setLong(1, packingnoteID);
            stmt.executeUpdate();

            stmt.close();

            // A line is deleted only when all five quantities are zero; a line with any nonzero
            // quantity, or a null in any of these columns, is kept.
            stmt = con.prepareStatement( "delete from PACKINGNOTELINE " +
								  "where PACKINGNOTE_ID 		= ?  " +
								  "and DELIVEREDAMOUNT          = 0 " +
								  "AND STANDARDAMOUNT           = 0 " +
								  "AND VARIATIONAMOUNT          = 0 " +
								  "AND AUTOREPLACEMENTQTY       = 0 " +
								  "AND NODELIVERYAMOUNT       = 0 "
		);

			stmt.setLong( 1, packingnoteID );
			long rowsDeleted = stmt.executeUpdate();
			logger.debug("removeLinesWithDeliveredAmountZero, rowsDeleted: " + rowsDeleted);

		} catch ( Exception e ) {
			ExceptionHandlerServer.handle( e );
		} finally {
			DbUtils.close( stmt );
		}
	}

	/**
	 * GEEFT STATUS origin VAN DE PACKING NOTE.
	 *
	 * @param trans Transaction
	 * @param packingnoteID long
	 * @return int
	 * @throws ServerArchipelException
	 */
	public int getOriginPackingNote(Transaction trans, long packingnoteID) throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select origin from packingnote where packingnote_id = ? ";
			stmt = con.prepareStatement( sqlStatement );
			stmt.setLong( 1, packingnoteID );
			rs = stmt.executeQuery();
			// Returns 0 when the note does not exist, which cannot be told apart from a stored
			// origin of 0.
			if ( !rs.next() ) {
				return 0;
			}
			else {
				return rs.getInt( 1 );
			}
		} catch ( Exception e ) {
		    ExceptionHandlerServer.handle( e );
		} finally {
            DbUtils.close( rs, stmt );
        }
		return 0;
	}

	/**
	 * RETURNS PACKING NOTE LINES FOR ACTIVE STOCK DELIVERY OF THE ROUTE CONTROL WHERE THE PACKING NOTE STATUS CODE IS "10" OR "20".
	 *
	 * @param trans Transaction
	 * @param routeControlID long
	 * @return ArrayList
	 * @throws ServerArchipelException
	 */
	@Override
	public ArrayList getLinesForActiveStockDelivery( Transaction trans, long routeControlID ) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement =
				"select b.packingnoteline_id,a.packingnote_id," +
				"a.distributionpoint_id,e.department_id, " +
				"f.customer_id,f.customerrelated, f.debtor_id, f.masteraccount_id, f.commoncustomer_id, f.othercustomer_id, " +
				"b.product_id, b.sizedefinition_id, b.finishingmethod_id, b.standardamount, b.variationamount, b.putuptype, " +
				"c.typeofmerchandise, c.uniquepoolitem, " +
				"a.stopnumber," +
				"f.customernumber, " +
				"f.name, " +
				"c.code, " + getCFsDescriptionSubSelect( "b.product_id", "product" ) + ", " +
				"g.code, " + getCFsDescriptionSubSelect( "b.sizedefinition_id", "sizedefinition" ) + "," +
				"a.notenumber " +
				"from packingnote a, packingnoteline b, product c ,distributionpoint d," +
				"department e,customer f, sizedefinition g, status s "  +
				"where a.routecontrol_id = ? " +
				"and a.packingnote_id = b.packingnote_id " +
				"and b.product_id = c.product_id " +
				"and b.sizedefinition_id = g.sizedefinition_id " +
				"and c.storeactivestocklocation = 'Y' " +
				"and a.distributionpoint_id = d.distributionpoint_id " +
				"and d.department_id = e.department_id " +
				"and e.customer_id = f.customer_id " +
				"and a.status_id = s.status_id and (s.code = ? or s.code = ?) ";

			stmt = con.prepareStatement( sqlStatement );
			// The first two placeholders belong to the description sub-selects built by
			// getCFsDescriptionSubSelect, which come before the route-control placeholder in the
			// SQL text; moving those sub-selects or adding placeholders ahead of them shifts every
			// index after them.
			stmt.setLong( 1, getSession().getCurrentLanguage().getID() );
			stmt.setLong( 2, getSession().getCurrentLanguage().getID() );
			stmt.setLong( 3, routeControlID );
			stmt.setString(4, "10");
			stmt.setString(5, "20");

			ArrayList al = new ArrayList();
			rs = stmt.executeQuery();

			while ( rs.next() ) {
				PackingNoteLine pnl = new PackingNoteLine( rs.getLong( 1 ) );
				pnl.setPackingNote( new PackingNote( rs.getLong( 2) ) );
				pnl.getPackingNote().setDistributionPoint( new DistributionPoint( rs.getLong( 3) ) );
				pnl.getPackingNote().getDistributionPoint().setDepartment( new Department( rs.getLong( 4 ) ) );
				pnl.getPackingNote().getDistributionPoint().getDepartment().setCustomer( new Customer( rs.getLong( 5 ) ) );
				pnl.getPackingNote().getDistributionPoint().getDepartment().getCustomer().setCustomerRelated( rs.getInt( 6 ) );
				pnl.getPackingNote().getDistributionPoint().getDepartment().getCustomer().setDebtor( new Debtor( rs.getLong( 7 ) ) );
				pnl.getPackingNote().getDistributionPoint().getDepartment().getCustomer().setMasterAccount( new MasterAccount( rs.getLong( 8 ) ) );
				pnl.getPackingNote().getDistributionPoint().getDepartment().getCustomer().setCommonCustomer( new Customer( rs.getLong( 9 ) ) );
				pnl.getPackingNote().getDistributionPoint().getDepartment().getCustomer().setOtherCustomer( new Customer( rs.getLong( 10 ) ) );
				pnl.setProduct( new Product( rs.getLong( 11 )) );
				pnl.setSizeDefinition(new SizeDefinition( rs.getLong( 12 )) );
				pnl.setFinishingMethod(new FinishingMethod( rs.getLong( 13 )) );
				pnl.setStandardAmount( rs.getInt( 14 ) );
				pnl.setVariationAmount( rs.getInt( 15 ) );
				pnl.setPutUpType( rs.getInt( 16 ) );
				pnl.getProduct().setTypeOfMerchandise( rs.getInt( 17 ) );
				// Calls equals on the column value directly, so a null uniquepoolitem makes this
				// line throw and the whole method returns null through the catch.
				pnl.getProduct().setUniquePoolItem( rs.getString( 18 ).equals( "Y" ) );
				pnl.getPackingNote().setStopNumber( rs.getInt( 19 ) );
				pnl.getPackingNote().getDistributionPoint().getDepartment().getCustomer().setNumber( rs.getLong( 20 ) );
				pnl.getPackingNote().getDistributionPoint().getDepartment().getCustomer().setName( rs.getString( 21) );
				pnl.getProduct().setCode( rs.getString( 22 ) );
				// The description is attached in the session's current language, the same language
				// ID that was bound into the sub-selects, so the text and its language tag always
				// agree.
				pnl.getProduct().addDescription( new DescriptionObject( ' ', getSession().getCurrentLanguage(), rs.getString( 23 ) ) );
				pnl.getSizeDefinition().setCode( rs.getString( 24 ) );
				pnl.getSizeDefinition().addDescription( new DescriptionObject( ' ', getSession().getCurrentLanguage(), rs.getString( 25 ) ) );
				pnl.getPackingNote().setNoteNumber( rs.getLong( 26 ) );

				al.add( pnl );
			}
			return al;
		} catch ( Exception e ) {
			ExceptionHandlerServer.handle( e );
		} finally {
            DbUtils.close( rs, stmt );
        }
		// Reached only after ExceptionHandlerServer.handle returns without throwing; callers then
		// get null, not an empty list, whereas a query with no matching lines returns an empty
		// list.
		return null;
	}

 	
    @Override
    public ArrayList getLinesForOutscanPerRoute(Transaction trans, long routeControlID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
 	
        try {
			
            String sqlStatement = "select b.packingnoteline_id," +
            "a.packingnote_id,b.product_id, b.sizedefinition_id, b.finishingmethod_id, " +
            "b.standardamount, b.variationamount,c.code," + getCFsDescriptionSubSelect("b.product_id","product") + "," +
            "g.code," + getCFsDescriptionSubSelect("b.sizedefinition_id","sizedefinition") + ",s.code " +
            " from packingnote a, packingnoteline b, product c, " +
            "sizedefinition g, status s " +
            "where a.routecontrol_id = ? " +
            "and a.packingnote_id = b.packingnote_id " +
            "and b.product_id = c.product_id " +
            "and b.sizedefinition_id = g.sizedefinition_id " + 
            "and b.putuptype = 4 " +
            "and a.status_id = s.status_id and (s.code = ? or s.code = ?) ";
		   	
            stmt = con.prepareStatement( sqlStatement );
											
            // The two language bindings come first because the description subselects precede the
            // where clause in the statement text, so the route control ID is parameter 3 and the
            // status codes are 4 and 5.
            stmt.setLong( 1, getSession().getCurrentLanguage().getID() );
            stmt.setLong( 2, getSession().getCurrentLanguage().getID() );
            stmt.setLong( 3, routeControlID );
            stmt.setString( 4, "10" );
            stmt.setString( 5, "20" );

            ArrayList al = new ArrayList();

            rs = stmt.executeQuery();
            while ( rs.next() ) {
		
                // Product, size, finishing method and packing note are built with their IDs only;
                // codes and descriptions are filled in for product, size and status and nothing
                // else is loaded.
                PackingNoteLine pnl = new PackingNoteLine( rs.getLong( 1 ) );

                pnl.setPackingNote( new PackingNote( rs.getLong( 2 ) ) );
                pnl.setProduct( new Product( rs.getLong( 3 ) ) );
                pnl.setSizeDefinition( new SizeDefinition( rs.getLong( 4 ) ) );
                pnl.setFinishingMethod( new FinishingMethod( rs.getLong( 5 ) ) );
                pnl.setStandardAmount( rs.getInt( 6 ) );
                pnl.setVariationAmount( rs.getInt( 7 ) );
				
		        pnl.getProduct().setCode( rs.getString( 8 ) );
		        pnl.getProduct().addDescription( 
			        new DescriptionObject(
				        ' ', 
				        getSession().getCurrentLanguage(), 
				        rs.getString( 9 ) ) );

                pnl.getSizeDefinition().setCode( rs.getString( 10 ) );
                pnl.getSizeDefinition().addDescription(
			        new DescriptionObject(
				        ' ', 
				        getSession().getCurrentLanguage(), 
				        rs.getString( 11 ) ) );
								
				pnl.getPackingNote().setStatus( new Status() );
				pnl.getPackingNote().getStatus().setCode( rs.getString( 12 ) );
				al.add( pnl );
            }//while

            return al;
        } catch( Exception e ) {
            ExceptionHandlerServer.handle( e );
            // On any failure the handler is called and null is returned instead of a list, so
            // callers must allow for null.
            return null;
        } finally {
            DbUtils.close( rs, stmt );
        }//finally 
    }

		
    public ReasonCode getFreeOfChargeReason( Transaction trans, long packingnoteID ) throws ServerArchipelException{
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
 	
        try {
			
            String sqlStatement = "select freeofchargereason_id from packingnote where packingnote_id = ? ";
            stmt = con.prepareStatement( sqlStatement );
            stmt.setLong( 1, packingnoteID );
            rs = stmt.executeQuery();
			
            // Returns null both when the packing note does not exist and when it has no
            // free-of-charge reason.
            if( !rs.next() ) return null;
			
            long id = rs.getLong( 1 );
            // A null reason column yields null rather than a ReasonCode with ID 0.
            if( rs.wasNull() ) return null;
			
            return new ReasonCode( id );
        } catch( Exception e ) {
            ExceptionHandlerServer.handle( e );
            return null;
        } finally {
            DbUtils.close( rs, stmt );
        }//finally 
    }

    /**
     * Locks the line row and reads its user and timestamp; the statement differs because Oracle
     * locks with "for update" while the other server needs table hints.
     */
    private static String getLockAndGetUpdateInfo() {
        if( isOracleServer() )
            return "select systemuser_id, timestamp from PACKINGNOTELINE where packingnoteline_id = ? for update";
        else
            return "select systemuser_id, timestamp from PACKINGNOTELINE with (holdlock,rowlock) where packingnoteline_id = ?";
    }

		
    @Override
    protected void actionsBeforeStore( Transaction trans, PackingNoteLine po ) throws ServerArchipelException {
		
        // The parent's store actions run before the custom code and description are filled in.
        super.actionsBeforeStore( trans, po );

        PackingNoteLine pnl = po;		
        // Fill in the customer's custom code and description when neither is set
       if ( (pnl.getCustomCode()==null || pnl.getCustomCode().equals("")) && (pnl.getCustomDesc()==null || pnl.getCustomDesc().equals(""))) {
            setCustomCodeAndDesc(trans, po);
       }		
    }

    @Override
    protected void actionsBeforeCreate(Transaction trans, PackingNoteLine obj) throws ServerArchipelException {
        // Creation goes through actionsBeforeCreatePO, which also calls the parent's create
        // actions.
        actionsBeforeCreatePO(trans, obj);
    }

    @Override
    protected void actionsBeforeCreatePO(Transaction trans, PackingNoteLine po) throws ServerArchipelException {
		
        super.actionsBeforeCreate( trans, po );

        PackingNoteLine pnl = po;

        // Fill in the customer's custom code and description when neither is set
        if ( (pnl.getCustomCode()==null || pnl.getCustomCode().equals("")) && (pnl.getCustomDesc()==null || pnl.getCustomDesc().equals("")))
            setCustomCodeAndDesc(trans, po);

        // Plant settings are applied only on request and only when the packing note has a
        // distribution point; the returned line replaces the one in use for the checks below.
        if( pnl.isDetPlantProductSettings() && 
            pnl.getPackingNote() != null &&
            pnl.getPackingNote().getDistributionPoint() != null ){
            pnl = getProductPlantSettings( trans, pnl, pnl.getPackingNote().getDistributionPoint().getID() );
        }//if
		
        // Unless the workstation may add any product, the product must be in the customer's product list
        if( getSession().getWorkstation() != null &&
            getSession().getWorkstation().getDelNoteAllowAddProducts().intValue() != 1 ){
            if( pnl.getPackingNote() != null ){
                // Any missing reference triggers a full load so the product list checks below have
                // product, size and finishing method IDs.
                if( pnl.getProduct() == null || pnl.getSizeDefinition() == null || 
                    pnl.getFinishingMethod() == null || pnl.getPackingNote() == null ){
                    load( trans, pnl, true );
                }//if
			
			    // A customer ID of -1 or 0 skips the product list check, so lines for notes
			    // without a customer are never rejected here.
			    long custID = pnl.getPackingNote().getCustomer() == null ? -1 : pnl.getPackingNote().getCustomer().getID();
			
                if( custID > 0 ){
                    // First check: the exact product, size and finishing method valid on the
                    // delivery date.
                    ProductListPerCustomer plpc = pdProductListPerCustomer.isInProductListPerCustomer( 
				        trans, -1, pnl.getPackingNote().getCustomer().getID(), pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID(), pnl.getPackingNote().getDeliveryDate(), true );
				
                    // Second check: the line's substitute product and size, tried only when both
                    // substitute IDs are positive.
                    if( plpc == null && pnl.getSubstituteProductID() > 0 && pnl.getSubstituteSizeID() > 0 ){
                        plpc = pdProductListPerCustomer.isInProductListPerCustomer(
					        trans, -1, pnl.getPackingNote().getCustomer().getID(), pnl.getSubstituteProductID(), pnl.getSubstituteSizeID(), pnl.getFinishingMethod().getID(), pnl.getPackingNote().getDeliveryDate(), true );
                    }//if
				 
                    // An ID of -1 counts the same as no entry, so the fallbacks below still run.
                    if( plpc == null || plpc.getID() == -1 ){
                        // Third check: the product list entry without the delivery date condition.
                        plpc = pdProductListPerCustomer.getProductListPerCustomer( 
					        trans, null, pnl.getPackingNote().getCustomer().getID(), pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID() );
					
                        if( plpc == null ){
                            // Last check: the substitute item found for the product and size, with
                            // the line's finishing method, on the delivery date.
                            PackingNoteLine pnl2 = getSubstituteItemForPNLProduct( 
						        trans, pnl.getProduct().getID(), pnl.getSizeDefinition().getID() );
						
                            if( pnl2 != null ){
                                plpc = pdProductListPerCustomer.isInProductListPerCustomer( 
							        trans, -1, pnl.getPackingNote().getCustomer().getID(), pnl2.getProduct().getID(), pnl2.getSizeDefinition().getID(), pnl.getFinishingMethod().getID(), pnl.getPackingNote().getDeliveryDate(), true );
                            }//if
                        }//if
					
                        // When every check fails the create is stopped with a message naming
                        // product, size, finishing method and workstation code.
                        if( plpc == null || plpc.getID() == -1 ){
                            throw new ServerArchipelException( 
						        (getResourceBundle( "DeliveryNote_Res" )).getString( "msgRelatedRecord" ) + " " + pnl.getProduct().getCode() + "/" + 
						        pnl.getSizeDefinition().getCode() + "/" + pnl.getFinishingMethod().getCode() + " " +
						        (getResourceBundle( "DeliveryNote_Res" )).getString( "msgWorkstationCode" ) + " " + getSession().getWorkstation().getCode() + " " +
						        (getResourceBundle( "DeliveryNote_Res" )).getString( "msgNotAllowProd" ) );
                        }//if
                    }//if
                }//if
            }//if
        }//if
    }

//actionsBeforeCreatePO

    private void setCustomCodeAndDesc(Transaction trans, PersistentObject po) throws ServerArchipelException {
        PackingNoteLine pnl = (PackingNoteLine) po;
        if (pnl == null) {
            return;
        }
        
        // The star size ID is looked up once per class and cached for all instances; -999 is the
        // only value that triggers the lookup, so a lookup that yields -999 would repeat on every
        // call.
        if (sizeStarID == -999) {
            synchronized (PDPackingNoteLine.class) {
                sizeStarID = pdSizeDefinition.getSizeStarID(trans);
            }
        }
        
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long customerID = -1;
        
        try {
            if ( pnl.getPackingNote() == null )
                load( trans, pnl, false);
            // Without a distribution point no customer can be found, so the line keeps no custom
            // code or description.
            if ( pnl.getPackingNote().getDistributionPoint() == null)
                return;
            
            // The packing note's customer wins; the distribution point's customer is used only
            // when the note has none.
            if (pnl.getPackingNote().getCustomer() != null ) {
                customerID = pnl.getPackingNote().getCustomer().getID();
            } else {
                customerID = pdDistributionPoint.getCustomerOfDistributionPoint(trans, pnl.getPackingNote().getDistributionPoint().getID());
            }
            
            // The entry for the exact size comes first, the entry for the star size second
            String sqlStatement = "select /*+index(PRODUCTLISTPERCUSTOMER XAK2PRODUCTLISTPERCUSTOMER)*/ a.customcode, a.customdescription, 1, \n" +
                                   "        a.product_id, a.sizedefinition_id, a.finishingmethod_id,\n" +
                                   "        a.productlistpercustomer_id, a.dateactive, a.dateinactive, a.timestamp\n" +
                                   "  \t\t\tfrom productlistpercustomer a \n" +
                                   "  \t\t\twhere a.product_id = ? \n" +
                                   "  \t\t\t  and a.sizedefinition_id = ? \n" +
                                   "  \t\t\t  and a.finishingmethod_id = ? \n" +
                                   "         and a.customer_id = ? \n" +
                                   "    \t\t  and ? between a.dateactive and a.dateinactive \n" +
                                   "         and (a.customcode is not null or a.customdescription is not null) \n" +
                                   "union all \n" +
                                   "select /*+index(PRODUCTLISTPERCUSTOMER XAK2PRODUCTLISTPERCUSTOMER)*/ a.customcode, a.customdescription, 2, \n" +
                                   "        a.product_id, a.sizedefinition_id, a.finishingmethod_id,\n" +
                                   "        a.productlistpercustomer_id, a.dateactive, a.dateinactive, a.timestamp\n" +
                                   "  \t\t\tfrom productlistpercustomer a \n" +
                                   "  \t\t\twhere a.product_id = ? \n" +
                                   "  \t\t\t  and a.sizedefinition_id = ? \n" +
                                   "  \t\t\t  and a.finishingmethod_id = ? \n" +
                                   "         and a.customer_id = ? \n" +
                                   "    \t\t  and ? between a.dateactive and a.dateinactive \n" +
                                   "         and (a.customcode is not null or a.customdescription is not null) \n" +
                                   "order by 3";
            
            stmt = con.prepareStatement( sqlStatement );
            int i = 1;            
            stmt.setLong( i++, pnl.getProduct().getID() );
            stmt.setLong( i++, pnl.getSizeDefinition().getID() );
            stmt.setLong( i++, pnl.getFinishingMethod().getID() );
            stmt.setLong( i++, customerID);           
            stmt.setDate( i++, pnl.getPackingNote().getDeliveryDate());
                
            stmt.setLong( i++, pnl.getProduct().getID() );
            // The second half of the union binds the star size instead of the line's size, giving
            // the customer's generic entry for the product when there is no size-specific one.
            stmt.setLong( i++, sizeStarID);
            stmt.setLong( i++, pnl.getFinishingMethod().getID());            
            stmt.setLong( i++, customerID);     
            stmt.setDate( i++, pnl.getPackingNote().getDeliveryDate());                            

            rs = stmt.executeQuery();
            
            // With no matching row the custom code and description stay as they were, so a later
            // store will try the lookup again.
            if ( rs.next() ) {
                pnl.setCustomCode( rs.getString( 1 ) );
                pnl.setCustomDesc( rs.getString( 2 ) );
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle( e );
            return;
        } finally {
            DbUtils.close( rs, stmt );
        }
    }

	
    @Override
    public long getPackingNoteLine( Transaction trans, long packingnoteID, long productID, long sizeID, long finishingID ) throws ServerArchipelException{
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
 	
        try {
			
            // Only the first matching line is returned if more than one exists.
            String sqlStatement = "select a.packingnoteline_id from packingnoteline a where a.packingnote_id = ? and a.product_id = ? and a.sizedefinition_id = ? and a.finishingmethod_id = ? ";
            stmt = con.prepareStatement( sqlStatement );
            stmt.setLong( 1, packingnoteID );
            stmt.setLong( 2, productID );
            stmt.setLong( 3, sizeID );
            stmt.setLong( 4, finishingID );
            rs = stmt.executeQuery();
			
            // 0 means no line exists for that packing note, product, size and finishing method; 0
            // is also returned after a failure.
            if( !rs.next() ) return 0;
			
            return rs.getLong( 1 );
        } catch( Exception e ) {
            ExceptionHandlerServer.handle( e );
            return 0;
        } finally {
            DbUtils.close( rs, stmt );
        }//finally 
    }

    @Override
    public ArrayList getDeliveryNoteLinesForAsciiPrinting(Transaction trans, long packingnoteID, long custLanguageID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
 	
        // On failure the handler is called and the rows read so far are still returned.
        ArrayList result = new ArrayList<PackingNoteLine>();
        try {
            // Rows are sorted by product code so the merge below sees all lines of one product
            // next to each other.
            String sqlStatement = "select l.packingnoteline_id, l.product_id, pg.productgroup_id, pg.code pg_code, " +
                "       (select pgd.description from productgroup_desc pgd " + 
                "        where pgd.productgroup_id = pg.productgroup_id and " +
                "              pgd.language_id = " + custLanguageID + ") pg_desc, " +
                "       p.code prod_code, l.customcode, l.customdescription, " +
                "       (select pd.description from product_desc pd " +
                "        where pd.product_id = p.product_id and " +
                "              pd.language_id = " + custLanguageID + ") prod_desc, " +
                "       p.registrationunit_id, ru.code ru_code, " +
                "       (select rud.description from registrationunit_desc rud " +
                "        where rud.registrationunit_id = ru.registrationunit_id and " +
                "              rud.language_id = " + custLanguageID + ") ru_desc, " +
                "       l.tobedeliveredamount, l.deliveredamount, " +
                "       l.standardamount, l.variationamount, " +
                "       (select sum(t.amount) from deliveryvariations t " +
                "                 where t.product_id = l.product_id " +
                "                  and t.sizedefinition_id = l.sizedefinition_id " +
                "                  and t.finishingmethod_id = l.finishingmethod_id " +
                "                  and t.origin = 1 " + 
                "                  and t.packingnote_id = l.packingnote_id) countAmt, " + 
                "       p.pack isPack " +
                "       , (select sum(t.amount) from deliveryvariations t " +
                "                 where t.product_id = l.product_id " + 
                "                  and t.sizedefinition_id = l.sizedefinition_id " + 
                "                  and t.finishingmethod_id = l.finishingmethod_id " + 
                "                  and t.origin = 3 " + 
                "                  and t.packingnote_id = l.packingnote_id) countAmt2 " + 
                "from packingnoteline l, product p, sizedefinition s, finishingmethod f, " +
                "     productgroup pg, registrationunit ru " + 
                "where l.product_id = p.product_id " +
                "      and l.sizedefinition_id = s.sizedefinition_id " +
                "      and l.finishingmethod_id = f.finishingmethod_id " +
                "      and pg.productgroup_id = p.productgroup_id " +
                "      and ru.registrationunit_id = p.registrationunit_id " +
                "      and l.packingnote_id = ? " +
                "order by p.code ";
 			
            stmt = con.prepareStatement( sqlStatement );
            stmt.setLong( 1, packingnoteID );
            rs = stmt.executeQuery();
			
            // oldCode starts empty so the first row always starts a new line.
            String oldCode = "", newCode = "";
            PackingNoteLine line = null;
            while( rs.next() ) {
                newCode = rs.getString( 6 );
                // Rows with the same product code are added up into one line
                if( oldCode.equals( newCode ) ) {
                    line.setToBeDeliveredAmount(line.getToBeDeliveredAmount() + rs.getInt( 13 ));
                    line.setDeliveredAmount(line.getDeliveredAmount() + rs.getInt( 14 ));
                    line.setStandardAmount(line.getStandardAmount() + rs.getInt( 15 ));
                    line.setVariationAmount(line.getVariationAmount() + rs.getInt( 16 ));
                    int qty = rs.getInt( 17 );
                    // A null variation sum adds nothing, so the replacement quantity keeps its
                    // total.
                    if (!rs.wasNull()) 
                        line.setReplacementQty(line.getReplacementQty() + qty);

                    qty = rs.getInt( 19 );
                    if (!rs.wasNull()) 
                        line.setAutoReplacementQty(line.getAutoReplacementQty() + qty);                
                    continue;
                }//if

                line = new PackingNoteLine( rs.getLong( 1 ) );
                line.setProduct( new Product( rs.getLong( 2 ) ) );
                line.getProduct().setProductGroup( new ProductGroup( rs.getLong( 3 ) ) );
                line.getProduct().getProductGroup().setCode( rs.getString( 4 ) );
                line.getProduct().getProductGroup().addDescription(
                    new DescriptionObject( 'X', new Language( custLanguageID ), rs.getString( 5 ) ) );
				
                line.getProduct().setCode( rs.getString( 6 ) );
                
                line.setCustomCode( rs.getString( 7 ) );
                line.setCustomDesc( rs.getString( 8 ) );
                
                line.getProduct().addDescription( new DescriptionObject( 'X', new Language( custLanguageID), rs.getString( 9 ) ) );
                line.getProduct().setRegistrationUnit( new RegistrationUnit( rs.getLong( 10 ) ) );
                line.getProduct().getRegistrationUnit().setCode( rs.getString( 11 ) );
                line.getProduct().getRegistrationUnit().addDescription(
                    new DescriptionObject( 'X', new Language( custLanguageID ), rs.getString( 12 ) ) );
				
                line.setToBeDeliveredAmount( rs.getInt( 13 ) );
                line.setDeliveredAmount( rs.getInt( 14 ) );
                line.setStandardAmount( rs.getInt( 15 ) );
                line.setVariationAmount( rs.getInt( 16 ) );
                int qty = rs.getInt( 17 );
                // A null sum means no variations of that origin and is stored as 0.
                if (!rs.wasNull())
                    line.setReplacementQty(qty);
                else
                    line.setReplacementQty( 0 );
				
                boolean isPack = rs.getString( 18 ).equals( "Y" );

                line.getProduct().setPack( isPack );
                // Pack contents are fetched only for products whose pack flag is "Y", once for
                // each merged line.
                if( isPack ){
                    line.getProduct().setAllPackContents( 
                        pdPackContents.getPackContentsForASCIIDeliveryNote( trans, line.getProduct().getID(), custLanguageID ) );
                }//if
				
                qty =  rs.getInt( 19 );
                if (!rs.wasNull())
                    line.setAutoReplacementQty(qty);
                else
                    line.setAutoReplacementQty( 0 );
                
				result.add( line );
				// The code is remembered only after a new line is added, so continued rows leave
				// it unchanged.
				oldCode = newCode;
			}//while
        } catch (Exception e) {
            ExceptionHandlerServer.handle( e );
        } finally {
            DbUtils.close( rs, stmt );
        }//finally 
		
        return result;
    }

    private PackingNoteLine old_getProductPlantSettings(Transaction trans, PackingNoteLine pnl, long dipID)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        int bundleSize = 0;

        String sqlStatement = null;
        try {
            sqlStatement = " select coalesce((select plantproductsettings.packingsequence from plantproductsettings "
                           + "where plantproductsettings.plant_id = ? and plantproductsettings.product_id = product.product_id), "
                           + "product.packingsequence), "
                           +
                           "productlistpercustomer.custombundlesize, "
                           + "(select productsize.PACKINGAMOUNT from productsize where productsize.product_id = product.product_ID and productsize.sizedefinition_id = ?), "
                           + "(select productsize.PACKINGAMOUNT from productsize where productsize.product_id = product.product_ID and productsize.sizedefinition_id = ?), "
                           +
                           "coalesce((select plantproductsizesettings.packingamount from plantproductsizesettings where plantproductsizesettings.plant_id = ? and plantproductsizesettings.product_id = ? and plantproductsizesettings.sizedefinition_id = ?), -1),"
                           +
                           "coalesce((select plantproductsizesettings.packingamount from plantproductsizesettings where plantproductsizesettings.plant_id = ? and plantproductsizesettings.product_id = ? and plantproductsizesettings.sizedefinition_id = ?), -1), "
                           +
                           "product.packingamount, "
                           +
                           "coalesce((select plantproductsettings.maxcartqty from plantproductsettings where plantproductsettings.plant_id = ? and plantproductsettings.product_id = product.product_id), product.maxcartqty), "
                           +
                           "coalesce((select plantproductsettings.packinggroup from plantproductsettings where plantproductsettings.plant_id = ? and plantproductsettings.product_id = product.product_id), product.packinggroup), "
                           +
                           "coalesce((select plantproductsettings.packingproducttype from plantproductsettings where plantproductsettings.plant_id = ? and plantproductsettings.product_id = product.product_id), product.packingproducttype) "
                           +
                           "from product, productlistpercustomer, department, distributionpoint "
                           +
                           "where product.product_id = ? and productlistpercustomer.customer_id = department.customer_id and department.department_id = distributionpoint.department_id and distributionpoint.distributionpoint_id = ? and productlistpercustomer.product_id = product.product_id and productlistpercustomer.sizedefinition_id = ? and productlistpercustomer.finishingmethod_id = ? and productlistpercustomer.dateinactive >= ? and productlistpercustomer.dateactive <= ? ";


            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID()); //sequence from plantproductsettings
            stmt.setLong(index++, pnl.getSizeDefinition().getID());
            stmt.setLong(index++, pdProductListPerCustomer.getSpecialSizeID());
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
            stmt.setLong(index++, pnl.getProduct().getID());
            stmt.setLong(index++, pnl.getSizeDefinition().getID());
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
            stmt.setLong(index++, pnl.getProduct().getID());
            stmt.setLong(index++, pdProductListPerCustomer.getSpecialSizeID());
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID()); //maxcartqty from plantproductsettings
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID()); //packinggroup from plantproductsettings
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID()); //packingproducttype from plantproductsettings
            stmt.setLong(index++, pnl.getProduct().getID());
            stmt.setLong(index++, dipID);
            stmt.setLong(index++, pnl.getSizeDefinition().getID());
            stmt.setLong(index++, pnl.getFinishingMethod().getID());
            stmt.setDate(index++, new Date(System.currentTimeMillis()));
            stmt.setDate(index++, new Date(System.currentTimeMillis()));

            rs = stmt.executeQuery();

            // No matching customer product-list row for the line's own size, so the same statement
            // is rerun with the customer product-list size bound to the special size ID instead;
            // every other parameter is rebound to the same value.
            if (!rs.next()) {

                index = 1;
                stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID()); //sequence from plantproductsettings
                stmt.setLong(index++, pnl.getSizeDefinition().getID());
                stmt.setLong(index++, pdProductListPerCustomer.getSpecialSizeID());
                stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
                stmt.setLong(index++, pnl.getProduct().getID());
                stmt.setLong(index++, pnl.getSizeDefinition().getID());
                stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
                stmt.setLong(index++, pnl.getProduct().getID());
                stmt.setLong(index++, pdProductListPerCustomer.getSpecialSizeID());
                stmt.setLong(index++,
                             getSession().getCurrentBusinessUnit().getPlant().getID()); //maxcartqty from plantproductsettings
                stmt.setLong(index++,
                             getSession().getCurrentBusinessUnit().getPlant().getID()); //packinggroup from plantproductsettings
                stmt.setLong(index++,
                             getSession().getCurrentBusinessUnit().getPlant().getID()); //packingproducttype from plantproductsettings
                stmt.setLong(index++, pnl.getProduct().getID());
                stmt.setLong(index++, dipID);
                stmt.setLong(index++, pdProductListPerCustomer.getSpecialSizeID());
                stmt.setLong(index++, pnl.getFinishingMethod().getID());
                stmt.setDate(index++, new Date(System.currentTimeMillis()));
                stmt.setDate(index++, new Date(System.currentTimeMillis()));

                rs = stmt.executeQuery();


                // Neither the real size nor the special size has an active customer product-list
                // row, so settings fall back to product and product-size data only, without any
                // customer override.
                if (!rs.next()) {
                    stmt.close();

                    sqlStatement = " select coalesce((select plantproductsettings.packingsequence from plantproductsettings "
                                   + "where plantproductsettings.plant_id = ? and plantproductsettings.product_id = product.product_id), "
                                   + "product.packingsequence), "
                                   + "productsize.PACKINGAMOUNT, "
                                   +
                                   "coalesce((select plantproductsizesettings.packingamount from plantproductsizesettings where plantproductsizesettings.plant_id = ? and plantproductsizesettings.product_id = ? and plantproductsizesettings.sizedefinition_id = ?), -1), "
                                   +
                                   "product.packingamount, "
                                   + "coalesce((select plantproductsettings.maxcartqty from plantproductsettings "
                                   +
                                   "where plantproductsettings.plant_id = ? and plantproductsettings.product_id = product.product_id), product.maxcartqty), "
                                   +
                                   "coalesce((select plantproductsettings.packinggroup from plantproductsettings where plantproductsettings.plant_id = ? and plantproductsettings.product_id = product.product_id), product.packinggroup), "
                                   +
                                   "coalesce((select plantproductsettings.packingproducttype from plantproductsettings where plantproductsettings.plant_id = ? and plantproductsettings.product_id = product.product_id), product.packingproducttype) "
                                   +
                                   "from product, productsize "
                                   +
                                   "where product.product_id = ? and productsize.product_id = product.product_ID and productsize.sizedefinition_id = ? ";

                    stmt = con.prepareStatement(sqlStatement);

                    index = 1;
                    stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID()); //sequence from plantproductsettings
                    stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
                    stmt.setLong(index++, pnl.getProduct().getID());
                    stmt.setLong(index++, pnl.getSizeDefinition().getID());
                    stmt.setLong(index++,
                                 getSession().getCurrentBusinessUnit().getPlant().getID()); //maxcartqty from plantproductsettings
                    stmt.setLong(index++,
                                 getSession().getCurrentBusinessUnit().getPlant().getID()); //packinggroup from plantproductsettings
                    stmt.setLong(index++,
                                 getSession().getCurrentBusinessUnit().getPlant().getID()); //packingproducttype from plantproductsettings
                    stmt.setLong(index++, pnl.getProduct().getID());
                    stmt.setLong(index++, pnl.getSizeDefinition().getID());

                    rs = stmt.executeQuery();

                    if (rs.next()) {
                        pnl.setPackingSequence(rs.getInt(1));


                        // Column 3 is the plant size packing amount, coalesced to -1 when missing,
                        // so any stored value including 0 beats the product-size amount in column
                        // 2 and the product amount in column 4.
                        bundleSize = rs.getInt(3);
                        if (bundleSize >= 0) {
                            pnl.setBundleQty(bundleSize);
                        } else {
                            bundleSize = rs.getInt(2);
                            if (bundleSize > 0) {
                                pnl.setBundleQty(bundleSize);
                            } else {
                                pnl.setBundleQty(rs.getInt(4));
                            }
                        }
                        pnl.getProduct().setMaxCartQty(rs.getInt(5));
                        pnl.getProduct().setPackingGroup(rs.getInt(6));
                        pnl.getProduct().setPackingProductType(rs.getInt(7));

                        return pnl;
                    } else {
                        // When even the product-size row is missing, the line is returned with its
                        // packing fields unchanged.
                        return pnl;
                    }
                }
            }

            pnl.setPackingSequence(rs.getInt(1));

            // Bundle size order for a customer product-list row: custom bundle size if positive,
            // then the plant packing amount for the line size, then the plant packing amount for
            // the special size, then the product-size packing amount for the line size, then for
            // the special size, then the product packing amount.
            bundleSize = rs.getInt(2);
            if (bundleSize > 0) {
                pnl.setBundleQty(bundleSize);
            } else {
                bundleSize = rs.getInt(5);
                // Columns 5 and 6 are coalesced to -1 when no plant size setting exists, so a
                // stored 0 is still accepted here, while the custom and product-size amounts must
                // be positive.
                if (bundleSize >= 0) {
                    pnl.setBundleQty(bundleSize);
                } else {
                    bundleSize = rs.getInt(6);
                    if (bundleSize >= 0) {
                        pnl.setBundleQty(bundleSize);
                    } else {
                        bundleSize = rs.getInt(3);
                        if (bundleSize > 0) {
                            pnl.setBundleQty(bundleSize);
                        } else {
                            bundleSize = rs.getInt(4);
                            if (bundleSize > 0) {
                                pnl.setBundleQty(bundleSize);
                            } else {
                                pnl.setBundleQty(rs.getInt(7));
                            }
                        }
                    }
                }

            }
            pnl.getProduct().setMaxCartQty(rs.getInt(8));
            pnl.getProduct().setPackingGroup(rs.getInt(9));
            pnl.getProduct().setPackingProductType(rs.getInt(10));

            return pnl;
        } catch (Exception e) {

            // Any failure, including a SQL error, goes to the shared handler and the line is
            // returned with whatever fields were set before the failure.
            ExceptionHandlerServer.handle(e);
        } finally {
            // Close DB resources
            DbUtils.close(rs, stmt);
        }
        // Reached only after an exception the handler did not rethrow.
        return pnl;
    }

    /**
     * Fills packing sequence, bundle quantity, packing group and packing product type on the given
     * line from plant, customer and product settings for the current business unit's plant and the
     * given distribution point, and returns the same line object.
     */
    @Override
    public PackingNoteLine getProductPlantSettings(Transaction trans, PackingNoteLine pnl, long dipID)
            throws ServerArchipelException {

        boolean isCustomerANG = false;
        boolean isCustomerSHL = false;
        String customerCode = AppServer.getInstance().getDatabaseCode();
        if (customerCode != null) {
            if ("ANG".equalsIgnoreCase(customerCode)) {
                isCustomerANG = true;
            }
            if ("SHL".equalsIgnoreCase(customerCode)) {
                isCustomerSHL = true;
            }
        }

        // Databases coded ANG or SHL (case-insensitive) take the older lookup, which also loads
        // max cart quantity and ignores the customer's bundle flag; a null code falls through to
        // the current lookup.
        if (isCustomerANG || isCustomerSHL) {
            return old_getProductPlantSettings(trans, pnl, dipID);
        } else {
            Connection con = trans.getConnection();
            PreparedStatement stmt = null;
            ResultSet rs = null;

            int bundleSize = 0;

            String sqlStatement = null;
            try {
                // Parameter order must match the placeholders: plant, line size, special size,
                // then plant, product, line size, then plant, product, special size, then plant
                // twice, then product, distribution point, list size, finishing method, and today
                // twice for the active date window.
                sqlStatement = " select coalesce((select plantproductsettings.packingsequence from plantproductsettings "
                               + "where plantproductsettings.plant_id = ? and plantproductsettings.product_id = product.product_id), "
                               + "product.packingsequence), "
                               +
                               "productlistpercustomer.custombundlesize, "
                               + "(select productsize.PACKINGAMOUNT from productsize where productsize.product_id = product.product_ID and productsize.sizedefinition_id = ?), "
                               + "(select productsize.PACKINGAMOUNT from productsize where productsize.product_id = product.product_ID and productsize.sizedefinition_id = ?), "
                               +
                               "coalesce((select plantproductsizesettings.packingamount from plantproductsizesettings where plantproductsizesettings.plant_id = ? and plantproductsizesettings.product_id = ? and plantproductsizesettings.sizedefinition_id = ?), -1),"
                               +
                               "coalesce((select plantproductsizesettings.packingamount from plantproductsizesettings where plantproductsizesettings.plant_id = ? and plantproductsizesettings.product_id = ? and plantproductsizesettings.sizedefinition_id = ?), -1), "
                               +
                               "product.packingamount, "
                               + "coalesce((select plantproductsettings.packinggroup from plantproductsettings "
                               +
                               "where plantproductsettings.plant_id = ? and plantproductsettings.product_id = product.product_id), product.packinggroup), "
                               +
                               "coalesce((select plantproductsettings.packingproducttype from plantproductsettings where plantproductsettings.plant_id = ? and plantproductsettings.product_id = product.product_id), product.packingproducttype), "
                               + "customer.usesbundles "
                               +
                               "from product, productlistpercustomer, department, distributionpoint, customer "
                               +
                               "where product.product_id = ? and productlistpercustomer.customer_id = department.customer_id "
                               +
                               "and department.department_id = distributionpoint.department_id and distributionpoint.distributionpoint_id = ? "
                               +
                               "and productlistpercustomer.product_id = product.product_id and productlistpercustomer.sizedefinition_id = ? "
                               +
                               "and productlistpercustomer.finishingmethod_id = ? and productlistpercustomer.dateinactive >= ? and productlistpercustomer.dateactive <= ? "
                               +
                               "and customer.customer_id = productlistpercustomer.customer_id";


                stmt = con.prepareStatement(sqlStatement);

                int index = 1;
                stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID()); //sequence from plantproductsettings
                stmt.setLong(index++, pnl.getSizeDefinition().getID());
                stmt.setLong(index++, pdProductListPerCustomer.getSpecialSizeID());
                stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
                stmt.setLong(index++, pnl.getProduct().getID());
                stmt.setLong(index++, pnl.getSizeDefinition().getID());
                stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
                stmt.setLong(index++, pnl.getProduct().getID());
                stmt.setLong(index++, pdProductListPerCustomer.getSpecialSizeID());
                stmt.setLong(index++,
                             getSession().getCurrentBusinessUnit().getPlant().getID()); //packinggroup from plantproductsettings
                stmt.setLong(index++,
                             getSession().getCurrentBusinessUnit().getPlant().getID()); //packingproducttype from plantproductsettings
                stmt.setLong(index++, pnl.getProduct().getID());
                stmt.setLong(index++, dipID);
                stmt.setLong(index++, pnl.getSizeDefinition().getID());
                stmt.setLong(index++, pnl.getFinishingMethod().getID());
                // The product-list row must be active today: dateactive on or before and
                // dateinactive on or after the current date.
                stmt.setDate(index++, new Date(System.currentTimeMillis()));
                stmt.setDate(index++, new Date(System.currentTimeMillis()));

                rs = stmt.executeQuery();

                // Retried with the special size ID in the customer product-list size slot, the
                // only parameter that differs from the first run.
                if (!rs.next()) {

                    index = 1;
                    stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID()); //sequence from plantproductsettings
                    stmt.setLong(index++, pnl.getSizeDefinition().getID());
                    stmt.setLong(index++, pdProductListPerCustomer.getSpecialSizeID());
                    stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
                    stmt.setLong(index++, pnl.getProduct().getID());
                    stmt.setLong(index++, pnl.getSizeDefinition().getID());
                    stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
                    stmt.setLong(index++, pnl.getProduct().getID());
                    stmt.setLong(index++, pdProductListPerCustomer.getSpecialSizeID());
                    stmt.setLong(index++,
                                 getSession().getCurrentBusinessUnit().getPlant().getID()); //packinggroup from plantproductsettings
                    stmt.setLong(index++,
                                 getSession().getCurrentBusinessUnit().getPlant().getID()); //packingproducttype from plantproductsettings
                    stmt.setLong(index++, pnl.getProduct().getID());
                    stmt.setLong(index++, dipID);
                    stmt.setLong(index++, pdProductListPerCustomer.getSpecialSizeID());
                    stmt.setLong(index++, pnl.getFinishingMethod().getID());
                    stmt.setDate(index++, new Date(System.currentTimeMillis()));
                    stmt.setDate(index++, new Date(System.currentTimeMillis()));

                    rs = stmt.executeQuery();


                    // No customer product-list row for either size, so the customer's bundle flag
                    // is read on its own through the distribution point, department and customer
                    // before the product-only fallback.
                    if (!rs.next()) {

                        DbUtils.close(rs, stmt);

                        String customerUsesBundles = null;

                        sqlStatement = "select C.USESBUNDLES\n" +
                                       "               from DISTRIBUTIONPOINT DP\n" +
                                       "               join DEPARTMENT D\n" +
                                       "                 on DP.DEPARTMENT_ID = D.DEPARTMENT_ID\n" +
                                       "               join CUSTOMER C\n" +
                                       "                 on D.CUSTOMER_ID = C.CUSTOMER_ID\n" +
                                       "              where DP.DISTRIBUTIONPOINT_ID = ?";

                        stmt = con.prepareStatement(sqlStatement);
                        index = 1;
                        stmt.setLong(index, dipID);
                        rs = stmt.executeQuery();
                        // Index is still 1 here, so this reads the single USESBUNDLES column; if
                        // the distribution point matches no customer the flag stays null and
                        // bundles are treated as in use.
                        if (rs.next()) {
                            customerUsesBundles = rs.getString(index);
                        }

                        DbUtils.close(rs, stmt);

                        sqlStatement = " select coalesce((select plantproductsettings.packingsequence from plantproductsettings "
                                       + "where plantproductsettings.plant_id = ? and plantproductsettings.product_id = product.product_id), "
                                       + "product.packingsequence), "
                                       + "productsize.PACKINGAMOUNT, "
                                       +
                                       "coalesce((select plantproductsizesettings.packingamount from plantproductsizesettings where plantproductsizesettings.plant_id = ? and plantproductsizesettings.product_id = ? and plantproductsizesettings.sizedefinition_id = ?), -1), "
                                       +
                                       "product.packingamount, "
                                       + "coalesce((select plantproductsettings.packinggroup from plantproductsettings where plantproductsettings.plant_id = ? and plantproductsettings.product_id = product.product_id), product.packinggroup), "
                                       +
                                       "coalesce((select plantproductsettings.packingproducttype from plantproductsettings where plantproductsettings.plant_id = ? and plantproductsettings.product_id = product.product_id), product.packingproducttype) "
                                       +
                                       "from product, productsize "
                                       +
                                       "where product.product_id = ? and productsize.product_id = product.product_ID and productsize.sizedefinition_id = ? ";

                        stmt = con.prepareStatement(sqlStatement);

                        index = 1;
                        stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID()); //sequence from plantproductsettings
                        stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
                        stmt.setLong(index++, pnl.getProduct().getID());
                        stmt.setLong(index++, pnl.getSizeDefinition().getID());
                        stmt.setLong(index++,
                                     getSession().getCurrentBusinessUnit().getPlant().getID()); //packinggroup from plantproductsettings
                        stmt.setLong(index++,
                                     getSession().getCurrentBusinessUnit().getPlant().getID()); //packingproducttype from plantproductsettings
                        stmt.setLong(index++, pnl.getProduct().getID());
                        stmt.setLong(index++, pnl.getSizeDefinition().getID());

                        rs = stmt.executeQuery();

                        if (rs.next()) {
                            pnl.setPackingSequence(rs.getInt(1));


                            // A customer flagged "N" never packs in bundles, so the bundle
                            // quantity is forced to 1 whatever the plant or product settings say.
                            if ("N".equals(customerUsesBundles)) {
                                pnl.setBundleQty(1);
                            } else {
                                bundleSize = rs.getInt(3);
                                if (bundleSize >= 0) {
                                    pnl.setBundleQty(bundleSize);
                                } else {
                                    bundleSize = rs.getInt(2);
                                    if (bundleSize > 0) {
                                        pnl.setBundleQty(bundleSize);
                                    } else {
                                        pnl.setBundleQty(rs.getInt(4));
                                    }
                                }
                            }

                            pnl.getProduct().setPackingGroup(rs.getInt(5));
                            pnl.getProduct().setPackingProductType(rs.getInt(6));

                            return pnl;
                        } else {
                            return pnl;
                        }
                    }
                }

                pnl.setPackingSequence(rs.getInt(1));

                // Column 10 is customer.usesbundles, which is added only to this query and not to
                // the older one.
                String customerUsesBundles = rs.getString(10);
                // Only the exact uppercase "N" turns bundles off; null or any other value keeps
                // the size-based lookup.
                if ("N".equals(customerUsesBundles)) {
                    pnl.setBundleQty(1);
                } else {
                    // Same fallback order as the older lookup, except that the two product-size
                    // amounts must be greater than 1 to be used; an amount of 1 falls through to
                    // the product packing amount.
                    bundleSize = rs.getInt(2);
                    if (bundleSize > 0) {
                        pnl.setBundleQty(bundleSize);
                    } else {
                        bundleSize = rs.getInt(5);
                        if (bundleSize >= 0) {
                            pnl.setBundleQty(bundleSize);
                        } else {
                            bundleSize = rs.getInt(6);
                            if (bundleSize >= 0) {
                                pnl.setBundleQty(bundleSize);
                            } else {

                                bundleSize = rs.getInt(3);
                                // A product-size amount of 0 or 1 is skipped here, while the older
                                // lookup accepts 1.
                                if (bundleSize > 1) {
                                    pnl.setBundleQty(bundleSize);
                                } else {

                                    bundleSize = rs.getInt(4);
                                    if (bundleSize > 1) {
                                        pnl.setBundleQty(bundleSize);
                                    } else {

                                        pnl.setBundleQty(rs.getInt(7));
                                    }
                                }
                            }
                        }

                    }
                }

                // This path never sets max cart quantity; only the older lookup loads it.
                pnl.getProduct().setPackingGroup(rs.getInt(8));
                pnl.getProduct().setPackingProductType(rs.getInt(9));

                return pnl;
            } catch (Exception e) {

                ExceptionHandlerServer.handle(e);
            } finally {
                // Close DB resources
                DbUtils.close(rs, stmt);
            }
            return pnl;
        }
    }

    @Override
    public void loadInfoRelatedToMaxCartQty(Transaction trans, PackingNoteLine pnl, PackingNote pn,
            int settingProductTransportArticles) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // A transport article only counts when the setting equals 1 and the packing note has one.
        // Otherwise -1 leaves out every transport article branch of the query, and only the
        // even-numbered sources 2, 4, 6 and 8 remain.
        long transportArticleID = (settingProductTransportArticles == 1 && (pn.getTransportArticle() != null))
                ? pn.getTransportArticle().getID() : -1L;
        try {
            // Each union branch is a fallback level, numbered 1 to 8. The number is selected as
            // the first column so the order by can rank the levels and the caller can tell which
            // table supplied the value.
            String sqlStatement = new StringBuilder()
                    .append((transportArticleID > 0L)
                            ? "(select 1, PPSTA.MAXCARTQTY "
                                    + "   from PLANTPRODUCTSIZETRANSPARTICLE PPSTA "
                                    + "  where PPSTA.PLANT_ID = ? "
                                    + "    and PPSTA.PRODUCT_ID = ? "
                                    + "    and PPSTA.SIZEDEFINITION_ID = ? "
                                    + "    and PPSTA.TRANSPORTARTICLE_ID = ? "
                                    + "    and PPSTA.MAXCARTQTY > 0)"
                                    + "union all "
                            : "").append("(select 2, PPSS.MAXCARTQTY ")
                            .append("   from PLANTPRODUCTSIZESETTINGS PPSS ")
                            .append("  where PPSS.PLANT_ID = ? ")
                            .append("    and PPSS.PRODUCT_ID = ? ")
                            .append("    and PPSS.SIZEDEFINITION_ID = ? ")
                            .append("    and PPSS.MAXCARTQTY > 0) ")
                            .append("union all ")
                            .append((transportArticleID > 0L)
                            ? "(select 3, PSTA.MAXCARTQTY "
                                    + "   from PRODUCTSIZETRANSPARTICLE PSTA "
                                    + "  where PSTA.PRODUCT_ID = ? "
                                    + "    and PSTA.SIZEDEFINITION_ID = ? "
                                    + "    and PSTA.TRANSPORTARTICLE_ID = ? "
                                    + "    and PSTA.MAXCARTQTY > 0) "
                                    + "union all  "
                            : "").append("(select 4, PS.MAXCARTQTY ")
                            .append("   from PRODUCTSIZE PS ")
                            .append("  where PS.PRODUCT_ID = ? ")
                            .append("    and PS.SIZEDEFINITION_ID = ? ")
                            .append("    and PS.MAXCARTQTY > 0) ")
                            .append("union all ")
                            .append((transportArticleID > 0L)
                            ? "(select 5, PPTA.MAXCARTQTY "
                                    + "   from PLANTPRODUCTTRANSPORTARTICLE PPTA "
                                    + "  where PPTA.PLANT_ID = ? "
                                    + "    and PPTA.PRODUCT_ID = ? "
                                    + "    and PPTA.TRANSPORTARTICLE_ID = ? "
                                    + "    and PPTA.MAXCARTQTY > 0) "
                                    + "union all  "
                            : "").append("(select 6, PP.MAXCARTQTY ")
                            .append("   from PLANTPRODUCTSETTINGS PP ")
                            .append("  where PP.PLANT_ID = ? ")
                            .append("    and PP.PRODUCT_ID = ? ")
                            .append("    and PP.MAXCARTQTY > 0) ")
                            .append("union all ")
                            .append((transportArticleID > 0L)
                            ? "(select 7, PTA.MAXCARTQTY "
                                    + "   from PRODUCTTRANSPORTARTICLE PTA "
                                    + "  where PTA.PRODUCT_ID = ? "
                                    + "    and PTA.TRANSPORTARTICLE_ID = ? "
                                    + "    and PTA.MAXCARTQTY > 0) "
                                    + "union all  "
                            : "").append("(select 8, P.MAXCARTQTY ")
                            .append("   from PRODUCT P ")
                            .append("  where P.PRODUCT_ID = ? ")
                            .append("    and P.MAXCARTQTY > 0) ")
                            .append("order by 1 ")
                            .toString();
            // Bind order must follow the union order of the SQL text: with a transport article
            // there are 20 parameters (4+3+3+2+3+2+2+1), without one 10 (3+2+2+1). Adding or
            // moving a branch means changing both places in step.
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // The plant comes from the current business unit of the session, not from the packing
            // note.
            long plantID = getSession().getCurrentBusinessUnit().getPlant().getID();
            long productID = pnl.getProduct().getID();
            long sizeDefinitionID = pnl.getSizeDefinition().getID();
            if (transportArticleID > 0L) {
                stmt.setLong(index++, plantID);
                stmt.setLong(index++, productID);
                stmt.setLong(index++, sizeDefinitionID);
                stmt.setLong(index++, transportArticleID);
            }
            stmt.setLong(index++, plantID);
            stmt.setLong(index++, productID);
            stmt.setLong(index++, sizeDefinitionID);
            if (transportArticleID > 0L) {
                stmt.setLong(index++, productID);
                stmt.setLong(index++, sizeDefinitionID);
                stmt.setLong(index++, transportArticleID);
            }
            stmt.setLong(index++, productID);
            stmt.setLong(index++, sizeDefinitionID);
            if (transportArticleID > 0L) {
                stmt.setLong(index++, plantID);
                stmt.setLong(index++, productID);
                stmt.setLong(index++, transportArticleID);
            }
            stmt.setLong(index++, plantID);
            stmt.setLong(index++, productID);
            if (transportArticleID > 0L) {
                stmt.setLong(index++, productID);
                stmt.setLong(index++, transportArticleID);
            }
            stmt.setLong(index++, productID);
            rs = stmt.executeQuery();
            // Only the first row is read. Because of "order by 1" this is the lowest-numbered
            // source with MAXCARTQTY > 0, so plant+product+size+transport article wins over
            // product alone. With no row at all the product's max cart quantity and the bundle
            // quantity are left as they are.
            if (rs.next()) {
                // odd-numbered sources are the transport article tables
                boolean fromTransportArticleTables = ABSUtil.isOdd(rs.getInt(1));
                int maxCartQty = rs.getInt(2);
                pnl.getProduct().setMaxCartQty(maxCartQty);
                // A bundle quantity of 0 is written back as 1 on the line itself, so the division
                // below cannot fail with division by zero.
                if (pnl.getBundleQty() == 0) {
                    pnl.setBundleQty(1);
                }
                // Integer division: the cart holds maxCartQty single items, stored per bundle. For
                // example 100 / 6 = 16, and a bundle quantity above the max gives 0.
                pnl.getProduct().setMaxCartQty(pnl.getProduct().getMaxCartQty() / pnl.getBundleQty());
                // The flag is only ever set to true here, never cleared. When no transport article
                // is used, the odd branches are not in the query, so this test adds nothing then
                // but keeps the rule explicit.
                if ((transportArticleID > 0L) && fromTransportArticleTables) {
                    pnl.setIgnoreVolumeFactorFromTransportArticle(true);
                }
            }
        } catch (Exception e) {
            // Errors are passed to the handler. The line may by then be partly updated, for
            // example with a new bundle quantity.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public ArrayList getAllLinesForAverageCalcDelStd(Transaction trans, long customerID, Date fromDate, Date toDate,
            int stdBasedOn, int settingAvgBasedCalc) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            ArrayList result = new ArrayList();
            sqlStatement = new StringBuilder()
                    .append("select PACKINGNOTE.DISTRIBUTIONPOINT_ID, PACKINGNOTELINE.PRODUCT_ID, ")
                    .append("PACKINGNOTELINE.SIZEDEFINITION_ID, PACKINGNOTELINE.FINISHINGMETHOD_ID, ")
                    .append((stdBasedOn == 1) ? " " : "PACKINGNOTE.DAYNUMBER, ")
                    .append((stdBasedOn == 1) ? "PACKINGNOTE.YEAR, " : " ")
                    .append((stdBasedOn == 1) ? "PACKINGNOTE.WEEK, " : " ")
                    .append((settingAvgBasedCalc == 1) ? "PACKINGNOTELINE.DELIVEREDAMOUNT "
                            : "PACKINGNOTELINE.TOBEDELIVEREDAMOUNT ")
                    .append("from PACKINGNOTE, PACKINGNOTELINE, DISTRIBUTIONPOINT, DEPARTMENT, STATUS ")
                    .append("WHERE PACKINGNOTE.STATUS_ID = STATUS.STATUS_ID ")
                    .append("AND STATUS.STATUSTYPE = 'PN' ")
                    .append("AND STATUS.CODE = '30' ")
                    .append("AND PACKINGNOTE.DISTRIBUTIONPOINT_ID = ")
                    .append("DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID ")
                    .append("AND DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID ")
                    .append("AND DEPARTMENT.CUSTOMER_ID = ? ")
                    .append("AND PACKINGNOTE.DELIVERYDATE BETWEEN ? AND ? ")
                    .append("AND PACKINGNOTE.PACKINGNOTE_ID = PACKINGNOTELINE.PACKINGNOTE_ID ")
                    .append((settingAvgBasedCalc == 1) ? "AND PACKINGNOTELINE.DELIVEREDAMOUNT > 0 "
                            : "AND PACKINGNOTELINE.TOBEDELIVEREDAMOUNT > 0 ")
                    .append("AND EXISTS ")
                    .append("(SELECT STANDARDDELIVERYLINE.STANDARDDELIVERYLINE_ID ")
                    .append("FROM STANDARDDELIVERYLINE, PRODUCTLISTPERDISTRIBPOINT ")
                    .append("WHERE PRODUCTLISTPERDISTRIBPOINT.DISTRIBUTIONPOINT_ID = ")
                    .append("PACKINGNOTE.DISTRIBUTIONPOINT_ID ")
                    .append("AND PRODUCTLISTPERDISTRIBPOINT.PRODUCT_ID = ")
                    .append("PACKINGNOTELINE.PRODUCT_ID ")
                    .append("AND PRODUCTLISTPERDISTRIBPOINT.SIZEDEFINITION_ID = ")
                    .append("PACKINGNOTELINE.SIZEDEFINITION_ID ")
                    .append("AND PRODUCTLISTPERDISTRIBPOINT.FINISHINGMETHOD_ID = ")
                    .append("PACKINGNOTELINE.FINISHINGMETHOD_ID ")
                    .append("AND STANDARDDELIVERYLINE.PRODUCTLISTPERDISTRIBPOINT_ID = ")
                    .append("PRODUCTLISTPERDISTRIBPOINT.PRODUCTLISTPERDISTRIBPOINT_ID ")
                    .append("AND STANDARDDELIVERYLINE.AVERAGEBASEDSTANDARD = 'Y' ")
                    .append("AND STANDARDDELIVERYLINE.DATEACTIVE <= ? ")
                    .append("AND STANDARDDELIVERYLINE.DATEINACTIVE >= ?) ")
                    .append("ORDER BY PACKINGNOTE.DISTRIBUTIONPOINT_ID, ")
                    .append("PACKINGNOTELINE.PRODUCT_ID, ")
                    .append("PACKINGNOTELINE.SIZEDEFINITION_ID, ")
                    .append("PACKINGNOTELINE.FINISHINGMETHOD_ID, ")
                    .append((stdBasedOn == 1) ? " " : "PACKINGNOTE.DAYNUMBER ")
                    .append((stdBasedOn == 1) ? "PACKINGNOTE.YEAR, " : " ")
                    .append((stdBasedOn == 1) ? "PACKINGNOTE.WEEK " : " ")
                    .toString();
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, customerID);
            stmt.setDate(index++, fromDate);
            stmt.setDate(index++, toDate);
            stmt.setDate(index++, toDate);
            stmt.setDate(index++, toDate);
            rs = stmt.executeQuery();
            while (rs.next()) {
                index = 1;
                // Rows become detached lines with ID -1 that carry only the selected IDs and
                // values, not full database objects.
                PackingNoteLine pnl = new PackingNoteLine(-1L);
                pnl.setPackingNote(new PackingNote(-1L));
                pnl.getPackingNote().setDistributionPoint(new DistributionPoint(rs.getLong(index++)));
                pnl.setProduct(new Product(rs.getLong(index++)));
                pnl.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
                pnl.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
                if (stdBasedOn != 1) {
                    pnl.getPackingNote().setDayNumber(rs.getInt(index++));
                } else {
                    pnl.getPackingNote().setYear(rs.getInt(index++));
                    pnl.getPackingNote().setWeek(rs.getInt(index++));
                }
                if (settingAvgBasedCalc == 1) {
                    pnl.setDeliveredAmount(rs.getInt(index++));
                } else {
                    pnl.setToBeDeliveredAmount(rs.getInt(index++));
                }
                result.add(pnl);
            }
            // An empty list means no matching lines. Null is returned only when the exception
            // handler returns instead of throwing.
            return result;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    @Override
	public ArrayList getAllLinesForStralforsDelNoteAppendix(Transaction trans, long invoiceHeaderID, long parentInvoiceHeaderID, 
			Language lang) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try {
			ArrayList result = new ArrayList();
			// Two row kinds share one column layout. The first select gives one row per packing
			// note line whose packing note has no consignment note (null, 0 or -1). The second
			// select sums lines over all packing notes of one consignment note, with -1 or null
			// placeholders for per-note fields, so both selects must keep the same column count
			// and order.
			sqlStatement =
				"select  pnl.packingnoteline_id, pn.packingnote_id, pn.consignmentnote_id, \n" +
				"       pn.processbusinessunit_id, bu.code, bu.description, \n" +
				"       bu.division_id, dv.code, \n" +
				"       (select dvd.description from division_desc dvd where dvd.division_id = bu.division_id and dvd.language_id = ?), \n" +
				"       bu.plant_id, pl.phoneno, pl.faxno, \n" +
				"       c.customernumber, \n" +
				"       (select e.name from customer cust, employee e where cust.customernumber =  \n" +
				"          (select min(cu.customernumber) from customer cu where cu.defaultbusinessunit_id = c.defaultbusinessunit_id \n" +
				"          and cu.serviceemployee_id is not null) \n" +
				"          and cust.serviceemployee_id = e.employee_id) srv_emp_name, \n" +
				"       ih.invoiceheader_id, ih.parentinvoiceheader_id, ih.invoicenumber, \n" +
				"       ih.deltocustomer_link_id, ih.deltocustomernumber, ih.deltocustomername, \n" +
				"       ih.deltostreet, ih.deltostreet2, ih.deltocity, ih.deltocounty, ih.deltostate, ih.deltozipcode, ih.invoicecomments, \n" +
				"       ih.splitupcode, ih.splitupdescription, \n" +
				"       ie.PAYBYCUSTOMER_LINK_ID, ie.formlayoutcode,\n" +
				"       pn.deliverydate, pn.notenumber, pn.origin, pn.totalamount, pn.totalamountexcludingvat, \n" +
				"       pnl.customcode, pnl.customdescription, \n" +
				"       p.product_id, p.code, \n" +
				"       (select pd.description from product_desc pd where pd.product_id = pnl.product_id and pd.language_id = ?), \n" +
				"       s.sizedefinition_id, s.code, \n" +
				"       (select sd.description from sizedefinition_desc sd where sd.sizedefinition_id = pnl.sizedefinition_id and sd.language_id = ?), \n" +
				"       f.finishingmethod_id, f.code, \n" +
				"       (select fd.description from finishingmethod_desc fd where fd.finishingmethod_id = pnl.finishingmethod_id and fd.language_id = ?), \n" +
				"       (case when pnl.pricecog is null then pnl.price else pnl.pricecog end) price,\n" +
				"       pnl.discount, pnl.deliveredamount, pnl.deliveredcogqty, pnl.amount, pn.remark \n" + 
				"from invoiceheader ih, invoiceheaderextrainfo ie, \n" +
				"     packingnote pn, businessunit bu, division dv, plant pl, \n" +
				"     distributionpoint dp, department d, customer c, \n" +
				"     packingnoteline pnl, product p, sizedefinition s, finishingmethod f \n" +
				"where pnl.invoiceheader_id = ih.invoiceheader_id \n" + 
				"      and ih.invoiceheader_id = ie.invoiceheader_id\n" +
				(parentInvoiceHeaderID > 0 ? "      and ih.parentinvoiceheader_id = ? \n " : "      and ih.invoiceheader_id = ? \n ") +
				"      and pn.processbusinessunit_id = bu.businessunit_id \n" + 
				"      and bu.division_id = dv.division_id \n" + 
				"      and bu.plant_id = pl.plant_id \n" + 
				"      and pn.distributionpoint_id = dp.distributionpoint_id \n" + 
				"      and dp.department_id = d.department_id \n" + 
				"      and d.customer_id = c.customer_id \n" + 
				"      and pn.packingnote_id = pnl.packingnote_id \n" + 
				"      and pnl.product_id = p.product_id \n" + 
				"      and pnl.sizedefinition_id = s.sizedefinition_id \n" + 
				"      and pnl.finishingmethod_id = f.finishingmethod_id \n" +
				"      and ((nvl(pn.consignmentnote_id,0)= 0) or (nvl(pn.consignmentnote_id,-1)=-1)) \n" +
				"UNION\n" +
				"select  -1, -1, pn.consignmentnote_id, \n" +
				"       pn.processbusinessunit_id, bu.code, bu.description, \n" +
				"       bu.division_id, dv.code, \n" +
				"       (select dvd.description from division_desc dvd where dvd.division_id = bu.division_id and dvd.language_id = ?), \n" +
				"       bu.plant_id, pl.phoneno, pl.faxno \n" +
				"       , c.customernumber,\n" +
				"       (select e.name from customer cust, employee e where cust.customernumber =  \n" +
				"          (select min(cu.customernumber) from customer cu where cu.defaultbusinessunit_id = c.defaultbusinessunit_id \n" +
				"          and cu.serviceemployee_id is not null) \n" +
				"          and cust.serviceemployee_id = e.employee_id) srv_emp_name, \n" +
				"       MAX(pnl.invoiceheader_id), -1, -1, \n" +
				"       -1, -1, null,\n" +
				"       null, null, null, null, null, null, null, \n" +
				"       null, null, \n" +
				"       -1, null, \n" +
				"       CN.deliverydate, CN.Consignmentnotenumber, -1, SUM(pn.totalamount), SUM(pn.totalamountexcludingvat), \n" +
				"       pnl.customcode, pnl.customdescription, \n" +
				"       p.product_id, p.code, \n" +
				"       (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = ?), \n" +
				"       s.sizedefinition_id, s.code, \n" +
				"       (select sd.description from sizedefinition_desc sd where sd.sizedefinition_id = s.sizedefinition_id and sd.language_id = ?), \n" +
				"       f.finishingmethod_id, f.code, \n" +
				"       (select fd.description from finishingmethod_desc fd where fd.finishingmethod_id = f.finishingmethod_id and fd.language_id = ?), \n" +
				"      (case when pnl.deliveredcogqty = pnl.deliveredamount then \n" +
				"      (case when pnl.pricecog is null then 0 else pnl.pricecog end)\n" +
				"      else\n" +
				"      (case when pnl.price is null then 0 else pnl.price end)\n" +
				"      end) price,\n" +
				"       SUM(pnl.discount), SUM(pnl.deliveredamount), SUM(pnl.deliveredcogqty), SUM(pnl.amount), null \n" + 
				"       \n" +
				"from packingnote pn, businessunit bu, division dv, plant pl, \n" +
				"     distributionpoint dp, department d, customer c, \n" +
				"     packingnoteline pnl, product p, sizedefinition s, finishingmethod f \n" +
				"     , consignmentnote CN, invoiceheader ih\n" +
				"where  ih.invoiceheader_id = pnl.invoiceheader_id\n" +
				(parentInvoiceHeaderID > 0 ? "      and ih.parentinvoiceheader_id = ? \n " : "      and ih.invoiceheader_id = ? \n ") +
				"      and pn.processbusinessunit_id = bu.businessunit_id \n" + 
				"      and bu.division_id = dv.division_id \n" + 
				"      and bu.plant_id = pl.plant_id \n" + 
				"      and pn.distributionpoint_id = dp.distributionpoint_id \n" + 
				"      and dp.department_id = d.department_id \n" + 
				"      and d.customer_id = c.customer_id \n" + 
				"      and pn.packingnote_id = pnl.packingnote_id \n" + 
				"      and pnl.product_id = p.product_id \n" + 
				"      and pnl.sizedefinition_id = s.sizedefinition_id \n" + 
				"      and pnl.finishingmethod_id = f.finishingmethod_id \n" +
				"      and pn.consignmentnote_id = CN.Consignmentnote_Id\n" +
				"group by bu.code, pn.processbusinessunit_id, bu.description, bu.division_id, dv.code, bu.plant_id, pl.phoneno, pl.faxno,\n" +
				"      c.customernumber, c.defaultbusinessunit_id, \n" +
				"      CN.deliverydate, CN.Consignmentnotenumber, \n" +
				"      p.code, p.product_id, pnl.customcode, pnl.customdescription,\n" +
				"      s.code, s.sizedefinition_id,\n" +
				"      f.code, f.finishingmethod_id,\n" +
				"      (case when pnl.deliveredcogqty = pnl.deliveredamount then \n" +
				"      (case when pnl.pricecog is null then 0 else pnl.pricecog end)\n" +
				"      else\n" +
				"      (case when pnl.price is null then 0 else pnl.price end)\n" +
				"      end),pn.consignmentnote_id  \n" +
				"order by 5,13,32,33,40,43,46";
			// The UNION needs ten binds in fixed order: four language ids for the first select's
			// description subqueries, one invoice filter, then the same five for the second
			// select. Adding a description subquery or moving the filter shifts every later index.
			stmt = con.prepareStatement(sqlStatement);
			//select 1
			int idx = 1;
			stmt.setLong(idx++, lang.getID());
			stmt.setLong(idx++, lang.getID());
			stmt.setLong(idx++, lang.getID());
			stmt.setLong(idx++, lang.getID());
			//select 1 where
			if (parentInvoiceHeaderID > 0) {
				stmt.setLong(idx++,	parentInvoiceHeaderID);}
			else {
				stmt.setLong(idx++,	invoiceHeaderID);
			}
			//select 2
			stmt.setLong(idx++, lang.getID());
			stmt.setLong(idx++, lang.getID());
			stmt.setLong(idx++, lang.getID());
			stmt.setLong(idx++, lang.getID());
			//select 2 where
			if (parentInvoiceHeaderID > 0) {
				stmt.setLong(idx++, parentInvoiceHeaderID);}
			else {
				stmt.setLong(idx++, invoiceHeaderID);
			}
			//initialize helping variables
			PackingNoteLine pnl = null;
			PackingNote pn = null;
			InvoiceHeader ih = null;
			long id = -1;
			//execute query
			rs = stmt.executeQuery();
			// Result order follows the ORDER BY positions: business unit code, customer number,
			// delivery date, note number, product code, size code, finishing code. Consignment
			// rows use the consignment date and number in those positions.
			while (rs.next()) {
				idx = 1;
				// For consignment rows the line id and packing note id are -1, so these objects do
				// not match stored rows.
				pnl = new PackingNoteLine(rs.getLong(idx++)); //packingnoteline id 1
				//packingnote_id, consignmentnote_id
				pnl.setPackingNote(new PackingNote(rs.getLong(idx++))); //packingnote id 2
				pn = pnl.getPackingNote();
				//consignmentnote_id
				id = rs.getLong(idx++); //consignmentnote_id  3
				// Consignment rows carry a positive id. Null (read as 0), 0 and -1 all become -1,
				// so callers test a single value.
				if (id > 0) {
					pn.setConsignmentNoteID(id);
				}
				else {
					pn.setConsignmentNoteID(-1);
				}
				pnl.setInvoiceHeader(new InvoiceHeader());
				ih = pnl.getInvoiceHeader();
				ih.setCustomer(new Customer());
				// bu code
				ih.getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(idx++))); //bu id 4
				ih.getCustomer().getDefaultBU().setCode(rs.getString(idx++)); //bu code 5
				ih.getCustomer().getDefaultBU().setDescription(rs.getString(idx++)); //bu description 6
				// division
				ih.getCustomer().getDefaultBU().setDivision(new Division(rs.getLong(idx++))); //division id 7
				ih.getCustomer().getDefaultBU().getDivision().setCode(rs.getString(idx++)); //division code 8
				ih.getCustomer().getDefaultBU().getDivision().addDescription(new DescriptionObject('X', lang , rs.getString(idx++))); //division description 9
				// plant
				ih.getCustomer().getDefaultBU().setPlant(new Plant(rs.getLong(idx++))); //plant set 10
				ih.getCustomer().getDefaultBU().getPlant().setPhoneNo(rs.getString(idx++)); //plant phoneno 11
				ih.getCustomer().getDefaultBU().getPlant().setFaxNo(rs.getString(idx++)); //plant faxno 12
				// customer
				idx++; //customerNumber 13
				// Column 14 is the service employee name of the lowest-numbered customer with a
				// service employee in the same default business unit. It is stored as the plant
				// name, not as a customer field.
				ih.getCustomer().getDefaultBU().getPlant().setName(rs.getString(idx++)); //plant name 14 (delivery service employee)
				// invoiceheader, parentinvoiceheader, invoicenumber
				ih.setID(rs.getLong(idx++)); //invoiceheader id 15
				// getLong gives 0 for SQL null, so wasNull is what tells a missing parent apart
				// from a real id. Consignment rows always give -1 here.
				id = rs.getLong(idx++); //ih parentheader id 16
				if (rs.wasNull()) {
					ih.setParentInvoiceHeaderID(-1);
				}
				else {
					ih.setParentInvoiceHeaderID(id);
				}
				ih.setInvoiceNumber(rs.getLong(idx++)); //ih number 17
				// delto customer: id, number, name
				ih.getCustomer().setID(rs.getLong(idx++)); //delto customer id 18
				ih.getCustomer().setNumber(rs.getLong(idx++)); //delto customer number 19
				ih.getCustomer().setName(rs.getString(idx++)); //delto customer name 20
				// delto street, street2, city, county, state, zipcode
				ih.setDeliveryAddress(new Address());
				ih.getDeliveryAddress().setStreet(rs.getString(idx++)); //delto street 21
				ih.getDeliveryAddress().setStreet2(rs.getString(idx++)); //delto street2 22
				ih.getDeliveryAddress().setCity(rs.getString(idx++)); //delto city 23
				ih.getDeliveryAddress().setCounty(rs.getString(idx++)); //delto county 24
				ih.getDeliveryAddress().setState(rs.getString(idx++)); //delto state 25
				ih.getDeliveryAddress().setZipCodeNotNull(rs.getString(idx++)); //delto zipcode 26
				ih.setInvoiceComments(rs.getString(idx++)); //ih comments 27
				ih.setSplitUpCode(rs.getString(idx++)); //ih splitupcode 28
				ih.setSplitUpDesc(rs.getString(idx++)); //ih splitupdesc 29
				// pay by customer
				id = rs.getLong(idx++); //pay by customer id 30
				if (rs.wasNull()) {
					ih.setPayByCustomer(null);
				}
				else {
					ih.setPayByCustomer(new Customer(id));
				}
				ih.setFormLayoutCode(rs.getString(idx++)); //ih formlayoutcode 31
				//right info -- InvoiceHeaderInfo for Stralfors
				ih = pdInvoiceHeader.getInvoiceHeaderInfoForStralfors(trans, ih.getID(), lang);
				// packingnote
				pn.setDeliveryDate(rs.getDate(idx++)); // delivery date 32
				pn.setNoteNumber(rs.getLong(idx++)); //pn number 33
				pn.setOrigin(rs.getInt(idx++)); //pn origin 34
				pn.setTotalAmount(rs.getDouble(idx++)); //pn totalamount 35
				pn.setTotalAmountExcludingVat(rs.getDouble(idx++)); //pn totalamountexcludingvat 36
				// packingnote line
				pnl.setCustomCode(rs.getString(idx++)); //pnl customcode 37
				pnl.setCustomDesc(rs.getString(idx++)); //pnl customdesc 38
				// product
				pnl.setProduct(new Product(rs.getLong(idx++))); //pnl product set 39
				pnl.getProduct().setCode(rs.getString(idx++)); //pnl product code 40
				pnl.getProduct().addDescription(new DescriptionObject('X', lang , rs.getString(idx++))); //pnl product desc 41
				// sizedefinition
				pnl.setSizeDefinition(new SizeDefinition(rs.getLong(idx++))); //pnl sizedef set 42
				pnl.getSizeDefinition().setCode(rs.getString(idx++)); //pnl sizedef code 43
				pnl.getSizeDefinition().addDescription(new DescriptionObject('X', lang , rs.getString(idx++))); //pnl sizedef desc 44
				// finishingmethod
				pnl.setFinishingMethod(new FinishingMethod(rs.getLong(idx++))); //pnl fin meth set 45
				pnl.getFinishingMethod().setCode(rs.getString(idx++)); //pnl fin method code 46
				pnl.getFinishingMethod().addDescription(new DescriptionObject('X', lang , rs.getString(idx++))); //pnl fin meth desc 47
				// other pnl stuff
				double price = rs.getDouble(idx++); //pnl price 48
				if(!rs.wasNull()) {pnl.setPrice(price);	} else {pnl.setPrice(null);}
				// Discount is read as a byte. In consignment rows it is SUM(discount), which can
				// go past the byte range.
				pnl.setDiscount(rs.getByte(idx++)); //pnl discount 49
				pnl.setDeliveredAmount(rs.getInt(idx++)); //pnl delamount 50
				pnl.setDeliveredCogQty(rs.getInt(idx++)); //pnl delcogqty 51
				pnl.setAmount(rs.getDouble(idx++)); //pnl amount 52
				pn.setRemark(rs.getString(idx++)); //pn remark 53
				// set ih
				pnl.setInvoiceHeader(ih);
				result.add(pnl);
			}
			return result;
		}
		catch (Exception e) {
			// Errors go to the handler and the caller receives null, not an empty list.
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Returns the distinct note numbers of packing notes with status code 30 of type PN in one
	 * consignment note, joined by commas in ascending order, e.g. "101,102,105". Returns an empty
	 * string if none match, or null on error.
	 */
	@Override
	public String getConsignmentNoteConnectedNotes(Transaction trans, long invoiceHeaderID, long parentInvoiceHeaderID, 
			long consignmentNoteID, Language lang) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		String result = "";
		try {
			sqlStatement =
				"select distinct(pn.notenumber)\n" +
				"from packingnote pn, packingnoteline pnl, status s, invoiceheader ih\n" +
				"where pn.status_id = s.status_id\n" +
				"   and s.code = ? \n" +
				"   and s.statustype = ? \n" +
				"   and pnl.packingnote_id = pn.packingnote_id\n" +
				"   and ih.invoiceheader_id = pnl.invoiceheader_id\n" +
				(parentInvoiceHeaderID > 0 ? "      and ih.parentinvoiceheader_id = ? \n " : "      and ih.invoiceheader_id = ? \n ") +
				"   and pn.consignmentnote_id = ? " +
				"   order by pn.notenumber  ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setString(idx++, "30");
			stmt.setString(idx++, "PN");
			// With a positive parent id, every child header of that parent is matched. Otherwise
			// only the one header is matched. This matches the filter built into the SQL above.
			if (parentInvoiceHeaderID > 0) {
				stmt.setLong(idx++, parentInvoiceHeaderID);}
			else {
				stmt.setLong(idx++, invoiceHeaderID);
			}
			stmt.setLong(idx++, consignmentNoteID);
			rs = stmt.executeQuery();
			StringBuilder resultSB = new StringBuilder();
			while (rs.next()) {
				idx = 1;
				if (resultSB.length() > 0) {
					resultSB.append(",");
				}
				resultSB.append(rs.getLong(idx));
			}
			result += resultSB.toString();
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Sums totalamountexcludingvat over all packing notes whose note number appears among the
	 * qualifying notes of the consignment note. Any other packing note sharing such a number is
	 * counted as well.
	 */
	@Override
	public double getConsignmentNoteTotalAmount(Transaction trans, long consignmentNoteID, long invoiceHeaderID, 
			long parentInvoiceHeaderID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		double result = 0;
		try {
			sqlStatement =
				"select sum(pn.totalamountexcludingvat)\n" +
				"           from packingnote pn\n" +
				"           where pn.notenumber in (select  distinct pn.notenumber \n" +
				"           from packingnote pn, status s, invoiceheader ih ,  packingnoteline pnl\n" +
				"           where pn.consignmentnote_id = ?\n" +
				"              and pn.status_id = s.status_id \n" +
				"              and s.code = ? \n" +
				"              and s.statustype = ?\n" +
				(parentInvoiceHeaderID > 0 ? "      and ih.parentinvoiceheader_id = ? \n " : "      and ih.invoiceheader_id = ? \n ") +
				"           and pn.packingnote_id = pnl.packingnote_id\n" +
				"           and pnl.invoiceheader_id = ih.invoiceheader_id)";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, consignmentNoteID);
			stmt.setString(idx++, "30");
			stmt.setString(idx++, "PN");
			if (parentInvoiceHeaderID > 0) {
				stmt.setLong(idx++, parentInvoiceHeaderID);}
			else {
				stmt.setLong(idx++, invoiceHeaderID);
			}
			rs = stmt.executeQuery();
			// The aggregate always returns one row. SUM over no rows is null, and getDouble reads
			// it as 0.
			if (rs.next()) {
				idx = 1;
				result = rs.getDouble(idx);
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// Failure returns 0, which looks the same as a consignment with no amount.
			return 0;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Returns the route control of the line's packing note. Returns null when the line is missing
	 * or its note has no route control, and also on error.
	 */
	@Override
	public RouteControl getRouteControlPerPackingNoteLine(Transaction trans, long pnlID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement =
				"select PN.ROUTECONTROL_ID\n" +
				"        from PACKINGNOTELINE PNL, PACKINGNOTE PN\n" +
				"        where PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID AND PN.ROUTECONTROL_ID IS NOT NULL AND " +
				" PNL.PACKINGNOTELINE_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, pnlID);		
			RouteControl rc = null;
			rs = stmt.executeQuery();
			if (rs.next()) {
				rc = new RouteControl(rs.getLong(1));
			}
			return rc;
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public ArrayList getLinesForExportMatSortInfo(Transaction trans, long routeControl_ID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = new ArrayList();
		try {
			String sqlStatement = "select pcl.packingnoteline_id, "
								+"coalesce(pnlpd.deliveredqty, coalesce(pnlpdsee.deliveredqty, pcl.deliveredamount)), "
								+"pc.packingnote_id,"
								+"s.stop_id, s.stopnumber,"
								+"c.customer_id, c.customernumber, "
					      		+"      p.product_id, p.code product, " 
					      		+"pg.productgroup_id, a.activity_id, a.code activity, " 
								+" coalesce( (select DESCRIPTION from deliveryscheme_DESC where deliveryscheme_DESC.deliveryscheme_ID=pnlpd.deliveryscheme_id and LANGUAGE_ID = ? ), \n" 
								+"             coalesce( (select DESCRIPTION from deliveryscheme_DESC where deliveryscheme_DESC.deliveryscheme_ID=pnlpdsee.deliveryscheme_id and LANGUAGE_ID = ?), \n"  
								+"             '' ) ), "	//delivery scheme description in the session's language
					      		+"pc.distributionpoint_id, dp.distributionpointnumber "
								+" from routecontrol rc, stop s, packingnote pc, distributionpoint dp, \n"
								+"      packingnoteline pcl left outer join packingnotelineperdelscheme pnlpd on pnlpd.packingnoteline_id = pcl.packingnoteline_id\n"
								+"                          left outer join pnlineperdelschemenonsee pnlpdsee on pnlpdsee.packingnoteline_id = pcl.packingnoteline_id\n"
								+"      , product p, finishingcode fc, \n"
								+"      customer c, productgroup pg, activity a   \n" 
								+"   where s.routecontrol_id = rc.routecontrol_id and (s.status in (0,3,4)) and \n"
								+"         pc.stop_id= s.stop_id and pcl.packingnote_id = pc.packingnote_id and \n" 
								+"         pcl.product_id = p.product_id and fc.finishingcode_id = p.finishingcode_id \n" 
								+"         and fc.finishingcode = 'RTSORT' \n"
								+"         and s.customer_link_id = c.customer_id\n"
								+"         and p.productgroup_id = pg.productgroup_id and pg.activity_id = a.activity_id  \n"
								+"         and pc.distributionpoint_id = dp.distributionpoint_id \n"
								+"         and rc.routecontrol_id = ? \n";
								// Stops come highest number first, then customer, packing note
								// highest first, then product code; callers get the lines in this
								// order.
								sqlStatement +="order by s.stopnumber desc, c.customernumber, pc.notenumber desc, p.code  ";
				
							
			stmt = con.prepareStatement(sqlStatement);	
			// The language ID fills both description subqueries, so parameters 1 and 2 must stay
			// equal; the route control ID binds third because its placeholder comes last in the
			// text.
			long currentLanguage_ID = getSession().getCurrentLanguage().getID();
			stmt.setLong(1, currentLanguage_ID);
			stmt.setLong(2, currentLanguage_ID);
			stmt.setLong(3, routeControl_ID);
			
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Each row builds a detached object graph holding only IDs and the few fields read
				// here, not fully loaded entities.
				PackingNoteLine pnl = new PackingNoteLine(rs.getLong(1));
				// Reading with getInt turns a null delivered quantity into 0.
				pnl.setDeliveredAmount(rs.getInt(2));
				pnl.setPackingNote(new PackingNote(rs.getLong(3)));
				pnl.getPackingNote().setStop(new Stop(rs.getLong(4)));
				pnl.getPackingNote().getStop().setStopNumber(rs.getInt(5));
				pnl.getPackingNote().getStop().setCustomer(new Customer(rs.getLong(6)));
				pnl.getPackingNote().getStop().getCustomer().setNumber(rs.getLong(7));
				pnl.setProduct(new Product(rs.getLong(8)));
				pnl.getProduct().setCode(rs.getString(9));
				pnl.getProduct().setProductGroup(new ProductGroup(rs.getLong(10)));
				pnl.getProduct().getProductGroup().setActivity(new Activity(rs.getLong(11)));
				pnl.getProduct().getProductGroup().getActivity().setCode(rs.getString(12));
				pnl.setDeliverySchemeDesc(rs.getString(13));
				pnl.getPackingNote().setDistributionPoint(new DistributionPoint(rs.getLong(14)));
				pnl.getPackingNote().getDistributionPoint().setDistributionPointNumber(rs.getLong(15));
				al.add(pnl);
			}
			return al;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs,  stmt);
		}
		return null;
	}

	@Override
	public ArrayList getLinesForUNIAutoReplacement(Transaction trans, long customerID, long productID, long sizeID, Date deliveryDate, long processBuID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList result = new ArrayList();
		try {
			int qtyDelivered = 0;
			int qtyReplace = 0;
			
			ArrayList lines = new ArrayList();
			
			String sqlStatement = 
				  "SELECT PNL.PACKINGNOTELINE_ID, PNL.DELIVEREDAMOUNT, PNL.AUTOREPLACEMENTQTY \n"
				+"FROM PACKINGNOTE PN, PACKINGNOTELINE PNL, DISTRIBUTIONPOINT DIP, DEPARTMENT D, STATUS S \n"
				+"WHERE PN.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID \n"
				+"      AND DIP.DEPARTMENT_ID = D.DEPARTMENT_ID \n"
				+"      AND D.CUSTOMER_ID = ? \n"
				+"      AND PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID \n"
				+"      AND PNL.PRODUCT_ID = ? AND PNL.SIZEDEFINITION_ID = ? \n"
				+"      AND PN.DELIVERYDATE <= ? \n"
				+"      AND nvl(PNL.INVOICEHEADER_ID, 0) = 0 \n"
				+"      AND PN.PROCESSBUSINESSUNIT_ID = ? \n"
				+"      AND PN.STATUS_ID = S.STATUS_ID \n"
				+"      AND S.STATUSTYPE = 'PN' AND S.CODE IN ('10', '20', '30') "
				+"      AND (PNL.DELIVEREDAMOUNT <> 0 or PNL.AUTOREPLACEMENTQTY <> 0)";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, productID);
			stmt.setLong(3, sizeID);
			stmt.setDate(4, deliveryDate);
			stmt.setLong(5, processBuID);

			int qty = 0;
			int qty1 = 0;
			long id = 0L;
			
			rs = stmt.executeQuery();
			while( rs.next() ) {
				id = rs.getLong( 1 );
				lines.add(Long.valueOf(id));
				qty = rs.getInt(2);
				// Null quantities are skipped, not added; for rows (5, null) and (3, 2) the totals
				// are 8 delivered and 2 replaced.
				if (rs.wasNull() == false)
					qtyDelivered += qty;

				qty1 = rs.getInt(3);
				if (rs.wasNull() == false)
					qtyReplace += qty1;
			}
			
			result.add(Integer.valueOf(qtyDelivered));
			result.add(Integer.valueOf(qtyReplace));
			result.add(lines);
			
		}
		catch ( Exception e ) {
			ExceptionHandlerServer.handle( e );
		}
		finally {
			DbUtils.close( rs,  stmt );
		}

		return result;
	}

	
	@Override
	public int updateLinesForUNIAutoReplacement(Transaction trans, long routecontrolID, long pID, long sdID, long fmID, long custID, double m_autoReplQty, double m_minimumQty, long pnNumber ) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;

		try {
			// The subquery picks every line of the matching note number, product, size and
			// finishing method for this customer on the route, so several lines may be set at
			// once.
			String sqlStatement = 
				  " update packingnoteline \n"
				+ " set autoreplacementqty = ?, deliveredamount = ?, variationamount = ?, tobedeliveredamount = ?,  systemuser_id = ?, timestamp = ? \n"
				+ " where packingnoteline_id in \t" 
				+ "( SELECT packingnoteline_id \n"
				+" FROM PACKINGNOTE PN, PACKINGNOTELINE PNL, DISTRIBUTIONPOINT DIP, DEPARTMENT D \n"
				+" WHERE PN.ROUTECONTROL_ID = ? \n"
				+"       AND PN.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID \n"
				+"       AND DIP.DEPARTMENT_ID = D.DEPARTMENT_ID \n"
				+"       AND D.CUSTOMER_ID = ?\n"
				+"       AND PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID  \n"
				+"       AND PNL.PRODUCT_ID = ? \n"
				+"       AND PNL.SIZEDEFINITION_ID = ?    \n"
				+"       AND PNL.FINISHINGMETHOD_ID = ? and "
				+"       PN.NOTENUMBER = ? )";

			stmt = con.prepareStatement(sqlStatement);

			long id = 0L;
			Timestamp cTime = new Timestamp( System.currentTimeMillis() );
			
			stmt.setDouble(1, m_autoReplQty );
			stmt.setDouble(2, m_minimumQty );
			stmt.setDouble(3, m_minimumQty );
			stmt.setDouble(4, m_minimumQty );
			// Each updated line is stamped with the transaction's user and the server's current
			// time.
			stmt.setLong(5, trans.getSysUserID());
			stmt.setTimestamp(6, cTime);
			stmt.setLong(7, routecontrolID );
			stmt.setLong(8, custID );
			stmt.setLong(9, pID );
			stmt.setLong(10, sdID );
			stmt.setLong(11, fmID );
			stmt.setLong(12, pnNumber );
		
			int result = stmt.executeUpdate();
			// Returns the number of lines changed; 0 also comes back when the update fails and the
			// handler does not throw.
			return result;
			
		}
		catch ( Exception e ) {
			ExceptionHandlerServer.handle( e );
		}
		finally {
			DbUtils.close( stmt );
		}

		return 0;
	}

	/**
	 * Fetches only the invoice number; if no row matches, the header comes back carrying just the
	 * given ID.
	 */
	private InvoiceHeader getMinInvoiceHeaderInfo(Transaction trans, long ihID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		InvoiceHeader ih = new InvoiceHeader(ihID);

		try {
			String sqlStatement = 
				  "SELECT IH.INVOICENUMBER \n"
				+"FROM INVOICEHEADER IH \n"
				+"WHERE IH.INVOICEHEADER_ID = ?  ";
			
			stmt = con.prepareStatement( sqlStatement );
			int idx = 1;
			stmt.setLong( idx++, ihID );
			
			rs = stmt.executeQuery();
			if( rs.next() ) {
				idx = 1;
				ih.setInvoiceNumber( rs.getLong(idx++) );
			}
		}
		catch ( Exception e ) {
			ExceptionHandlerServer.handle( e );
		}
		finally {
			DbUtils.close( rs,  stmt );
		}
		
		return ih;
	}

    /**
     * Finds all items for which a delivery note has to be created for certain distribution points,
     * then automatically calls the method that exports the deliverynotes
     */
    @Override
    public ArrayList getStopDeliveryNotesForExportPDS(Transaction trans, BufferedWriter bw, Iterator notesIt, ArrayList pnIDs) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList allStops = null;
        // Both status IDs are looked up once per call, before the query runs. The outstanding ID
        // binds only the expected-quantity subquery. The processed ID binds both placeholders of
        // the returned-quantity subquery.
        long serOutstandingID = AppServer.getInstance().getStatusID("SR", "10", getSession().getLocale());
        long serProcessedID = AppServer.getInstance().getStatusID("SR", "20", getSession().getLocale());
        // Holds the note number of the last note header written. It starts at -1 so that the first
        // row always triggers a header export.
        long lastNoteNumber = -1;

        try {
            // Sorted on packingnote id
            String sqlStatement = new StringBuilder()
                    .append("select ")
                    .append("pn.notenumber, ")
                    .append("pnl.packingnoteline_id, ")
                    .append("pnlds.deliveryscheme_id, ")
                    .append("p.code, ")
                    .append("(select sd.code from sizedefinition sd where sd.sizedefinition_id = pnl.sizedefinition_id), ")
                    .append("(  ")
                    .append("      select ds.code ")
                    .append("         from deliveryscheme ds ")
                    .append("         where ds.deliveryscheme_id = pnlds.deliveryscheme_id ")
                    .append("   ), ")
                    .append("(                       ")
                    .append("               select pd.description ")
                    .append("         from product_desc  pd ")
                    .append("        where pd.product_id = pnl.product_id ")
                    .append("          and pd.language_id = ? ")
                    .append("   ), ")
                    .append("coalesce(pnlds.tobedeliveredqty, ")
                    .append("               pnl.tobedeliveredamount),")
                    .append("       case when IsStraightEvenReturnProd(dp.customer_id, pnl.product_id, ")
                    .append("                 pnl.sizedefinition_id, pnl.finishingmethod_id, pn.deliverydate) = 0 ")
                    .append("        then 0  ")
                    .append("        else ( ")
                    .append("             select sum(ser.qtyexpected) ")
                    .append("          from straightevenreturn ser,  ")
                    .append("               packingnoteline pnl2, ")
                    .append("               packingnote pn2 ")
                    .append("         where ser.stop_id = pn.stop_id ")
                    .append("           and ser.product_id = pnl.product_id ")
                    .append("           and ser.sizedefinition_id = pnl.sizedefinition_id ")
                    .append("           and ser.finishingmethod_id = pnl.finishingmethod_id ")
                    .append("           and ser.deliveryscheme_id = pnlds.deliveryscheme_id ")
                    .append("           and ser.status_id = ? ")
                    .append("           and pnl2.packingnoteline_id = ser.packingnoteline_id ")
                    .append("           and pnl2.packingnote_id = pn2.packingnote_id ")
                    .append("           and pn2.distributionpoint_id = pn.distributionpoint_id ")
                    .append("    ) ")
                    .append("    end, ")
                    .append(" ( ")
                    .append("      select ru.code ")
                    .append("          from product p, registrationunit ru ")
                    .append("         where p.product_id = pnl.product_id ")
                    .append("           and ru.registrationunit_id = p.registrationunit_id ")
                    .append("   ), ")
                    .append(" ( ")
                    .append("      select sum(osia.quantity) ")
                    .append("          from onsiteinventoryadjustment osia, productlistperdistribpoint plpdp ")
                    .append("         where osia.inventorydate < pn.deliverydate ")
                    .append("           and osia.productlistperdistribpoint_id = plpdp.productlistperdistribpoint_id ")
                    .append("           and plpdp.distributionpoint_id = pn.distributionpoint_id ")
                    .append("           and plpdp.product_id = pnl.product_id ")
                    .append("           and plpdp.sizedefinition_id = pnl.sizedefinition_id ")
                    .append("           and plpdp.finishingmethod_id = pnl.finishingmethod_id ")
                    .append("   ), ")
                    .append("case when nvl(pnlds.packingnoteline_id, 0) = 0 then ")
                    .append(" ( ")
                    .append(" select sum(pnl2.deliveredamount) ")
                    .append("   from packingnote pn2, packingnoteline pnl2 ")
                    .append("  where pn2.packingnote_id = pnl2.packingnote_id ")
                    .append("    and pn2.distributionpoint_id = pn.distributionpoint_id ")
                    .append("    and pnl2.product_id = pnl.product_id ")
                    .append("    and pnl2.sizedefinition_id = pnl.sizedefinition_id ")
                    .append("    and pnl2.finishingmethod_id = pnl.finishingmethod_id ")
                    .append("    and pn2.deliverydate = ( ")
                    .append("                           select max(pn3.deliverydate) ")
                    .append("                             from packingnoteline pnl3, packingnote pn3, packingnotelineperdelscheme pnlpds3 ")
                    .append("                            where pn3.packingnote_id = pnl3.packingnote_id ")
                    .append("                              and pn3.distributionpoint_id = pn.distributionpoint_id ")
                    .append("                              and pnl3.product_id = pnl.product_id ")
                    .append("                              and pnl3.sizedefinition_id = pnl.sizedefinition_id ")
                    .append("                              and pnl3.finishingmethod_id = pnl.finishingmethod_id ")
                    .append("                              and pnlpds3.packingnoteline_id = pnl3.packingnoteline_id ")
                    .append("                              and pnlpds3.deliveryscheme_id = pnlds.deliveryscheme_id ")
                    .append("                              and pn3.deliverydate < pn.deliverydate  ")
                    .append("                           ) ")
                    .append(" )  ")
                    .append("else ( ")
                    .append(" select sum(pnlpds2.deliveredqty) ")
                    .append("   from packingnote pn2, packingnoteline pnl2, packingnotelineperdelscheme pnlpds2 ")
                    .append("  where pn2.packingnote_id = pnl2.packingnote_id ")
                    .append("    and pn2.distributionpoint_id = pn.distributionpoint_id ")
                    .append("    and pnl2.product_id = pnl.product_id ")
                    .append("    and pnl2.sizedefinition_id = pnl.sizedefinition_id ")
                    .append("    and pnl2.finishingmethod_id = pnl.finishingmethod_id ")
                    .append("    and pnlpds2.packingnoteline_id = pnl2.packingnoteline_id ")
                    .append("    and pnlpds2.deliveryscheme_id = pnlds.deliveryscheme_id ")
                    .append("    and pn2.deliverydate = ( ")
                    .append("                           select max(pn3.deliverydate) ")
                    .append("                             from packingnoteline pnl3, packingnote pn3 ")
                    .append("                            where pn3.packingnote_id = pnl3.packingnote_id ")
                    .append("                              and pn3.distributionpoint_id = pn.distributionpoint_id ")
                    .append("                              and pnl3.product_id = pnl.product_id ")
                    .append("                              and pnl3.sizedefinition_id = pnl.sizedefinition_id ")
                    .append("                              and pnl3.finishingmethod_id = pnl.finishingmethod_id ")
                    .append("                              and pn3.deliverydate < pn.deliverydate  ")
                    .append("                           ) ")
                    .append(" )  ")
                    .append("end, ")
                    .append("case when IsStraightEvenReturnProd(dp.customer_id, pnl.product_id, ")
                    .append("                 pnl.sizedefinition_id, pnl.finishingmethod_id, pn.deliverydate) = 0 ")
                    .append(" then (  ")
                    .append("      select sum(scl.countkeypad)  ")
                    .append("          from soilcount sc, soilcountline scl ")
                    .append("         where scl.soilcount_id = sc.soilcount_id ")
                    .append("           and scl.product_link_id = pnl.product_id ")
                    .append("           and scl.sizedefinition_link_id = pnl.sizedefinition_id ")
                    .append("           and scl.finishingmethod_id = pnl.finishingmethod_id ")
                    .append("           and sc.distributionpoint_link_id = pn.distributionpoint_id ")
                    .append("           and sc.processbusinessunit_id = pn.processbusinessunit_id ")
                    .append("\t\t\t\t and sc.countdate = ( ")
                    .append("                                   select max(sc2.countdate) ")
                    .append("                                      from soilcount sc2, soilcountline scl2 ")
                    .append("                                  where scl2.soilcount_id = sc2.soilcount_id ")
                    .append("                                      and scl2.product_link_id = pnl.product_id ")
                    .append("                                      and scl2.sizedefinition_link_id = pnl.sizedefinition_id ")
                    .append("                                      and scl2.finishingmethod_id = pnl.finishingmethod_id ")
                    .append("                                      and sc2.distributionpoint_link_id = pn.distributionpoint_id ")
                    .append("                                      and sc2.countdate < pn.deliverydate  ")
                    .append("     ) ")
                    .append(" ) else ( ")
                    .append("  select sum(ser.qtyreturned) ")
                    .append("    from straightevenreturn ser ")
                    .append("   where ser.distributionpoint_id = pn.distributionpoint_id ")
                    .append("     and ser.processbusinessunit_id = pn.processbusinessunit_id ")
                    .append("     and ser.product_id = pnl.product_id ")
                    .append("     and ser.sizedefinition_id = pnl.sizedefinition_id ")
                    .append("     and ser.finishingmethod_id = pnl.finishingmethod_id ")
                    .append("     and (ser.deliveryscheme_id = pnlds.deliveryscheme_id or nvl(pnlds.packingnoteline_id, 0) = 0) ")
                    .append("     and ser.status_id = ? ")
                    .append("     and ser.pickupdate = ( ")
                    .append("                            select max(ser2.pickupdate) ")
                    .append("                              from straightevenreturn ser2 ")
                    .append("                             where ser2.distributionpoint_id = pn.distributionpoint_id ")
                    .append("                               and ser2.processbusinessunit_id = pn.processbusinessunit_id ")
                    .append("                               and ser2.product_id = pnl.product_id ")
                    .append("                               and ser2.sizedefinition_id = pnl.sizedefinition_id ")
                    .append("                               and ser2.finishingmethod_id = pnl.finishingmethod_id ")
                    .append("\t\t\t\t\t\t\t\t\t\t\t\t\t and (ser2.deliveryscheme_id = pnlds.deliveryscheme_id or nvl(pnlds.packingnoteline_id, 0) = 0) ")
                    .append("                               and ser2.status_id = ? ")
                    .append("                               and ser2.pickupdate < pn.deliverydate  ")
                    .append("                          ) ")
                    .append(" ) end, ")
                    .append("case when pnlds.packingnoteline_id is null then ")
                    .append(" (  select sum(pnl2.deliveredamount) / count(DISTINCT pn2.packingnote_id)  ")
                    .append("     from packingnote pn2, packingnoteline pnl2 ")
                    .append("    where pn2.packingnote_id = pnl2.packingnote_id ")
                    .append("      and pn2.distributionpoint_id = pn.distributionpoint_id ")
                    .append("      and pnl2.product_id = pnl.product_id ")
                    .append("      and pnl2.sizedefinition_id = pnl.sizedefinition_id ")
                    .append("      and pnl2.finishingmethod_id = pnl.finishingmethod_id ")
                    .append("      and getabsdaynumber(pn2.deliverydate) = getabsdaynumber(pn.deliverydate) ")
                    .append("      and (pn.deliverydate - pn2.deliverydate) <= 28 ")
                    .append("      and (pn.deliverydate - pn2.deliverydate) > 0 ")
                    .append("   ) ")
                    .append(" else ( ")
                    .append(" select sum(pnlpds2.deliveredqty) / count(DISTINCT pn2.packingnote_id) ")
                    .append("   from packingnote pn2, packingnoteline pnl2, packingnotelineperdelscheme pnlpds2 ")
                    .append("  where pn2.packingnote_id = pnl2.packingnote_id ")
                    .append("    and pn2.distributionpoint_id = pn.distributionpoint_id ")
                    .append("    and pnl2.product_id = pnl.product_id ")
                    .append("    and pnl2.sizedefinition_id = pnl.sizedefinition_id ")
                    .append("    and pnl2.finishingmethod_id = pnl.finishingmethod_id ")
                    .append("    and pnlpds2.packingnoteline_id = pnl2.packingnoteline_id ")
                    .append("    and pnlpds2.deliveryscheme_id = pnlds.deliveryscheme_id ")
                    .append("    and getabsdaynumber(pn2.deliverydate) = getabsdaynumber(pn.deliverydate) ")
                    .append("    and (pn.deliverydate - pn2.deliverydate) <= 28 ")
                    .append("    and (pn.deliverydate - pn2.deliverydate) > 0 ")
                    .append(" )  ")
                    .append("end, ")
                    .append("( ")
                    .append(" select a.code ")
                    .append("   from product p, productgroup pg, activity a ")
                    .append("  where p.product_id = pnl.product_id ")
                    .append("    and p.productgroup_id = pg.productgroup_id ")
                    .append("    and a.activity_id = pg.activity_id ")
                    .append("),")
                    .append("case when pnlds.packingnoteline_id is null then 0 ")
                    .append(" else pnl.tobedeliveredamount - ( ")
                    .append("        select sum(pds.tobedeliveredqty) ")
                    .append("          from packingnotelineperdelscheme pds ")
                    .append("         where pds.packingnoteline_id = pnl.packingnoteline_id ")
                    .append(") end ")
                    .append(" from product p, packingnote pn, deliverypoint dp, packingnoteline pnl  ")
                    .append("  left outer join packingnotelineperdelscheme pnlds on pnlds.packingnoteline_id = pnl.packingnoteline_id ")
                    .append(" where pnl.packingnote_id in (").append(getParams(pnIDs.size())).append(") ")
                    .append("  and pn.packingnote_id = pnl.packingnote_id ")
                    .append("   and pnl.product_id = p.product_id ")
                    .append("   and dp.deliverypoint_id = pn.deliverypoint_id ")
                    .append(" order by pnl.packingnote_id ").toString();
            // The statement must be prepared from the fully built string because the number of IN
            // placeholders depends on pnIDs.size().
            stmt = con.prepareStatement(sqlStatement);
            // Placeholders are bound in the order they appear in the SQL text. First comes the
            // language of the description subquery, then the outstanding status, then the
            // processed status twice, and finally one placeholder per packing note ID. Reordering
            // the select columns without reordering these calls shifts every binding.
            int idx = 1;
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            stmt.setLong(idx++, serOutstandingID);
            stmt.setLong(idx++, serProcessedID);
            stmt.setLong(idx++, serProcessedID);
            Iterator it = pnIDs.iterator();
            while (it.hasNext()) {
                // Every element of pnIDs must be a Long, or this cast throws and the exception
                // goes to the handler below.
                Long id = (Long) it.next();
                stmt.setLong(idx++, id);
            }

            rs = stmt.executeQuery();
            allStops = new ArrayList();
            PackingNoteLine pnl;
            // lastID holds the packing note line ID of the previous row. One packing note line
            // yields one row per delivery scheme through the left outer join, so consecutive rows
            // can share an ID.
            long lastID = -1, pnlPerDeliverySchemeID;
            int toBeDelivered, additionalQty;

            // A missing column value read with getInt or getFloat comes back as 0. Sums with no
            // matching rows therefore export as zero quantities.
            while (rs.next()) {
                pnl = new PackingNoteLine();
                Product prod = new Product();
                pnl.setProduct(prod);
                // Columns are read strictly by position and must follow the select list order. The
                // values go into reused fields. The note number goes into the system user ID, and
                // the size code into the legacy product code. The delivery scheme code goes into
                // the custom code. The registration unit code goes into the ABC code, and the
                // activity code into the location.
                idx = 1;
                pnl.setSystemUserID(rs.getLong(idx++));
                pnl.setID(rs.getLong(idx++));
                pnlPerDeliverySchemeID = rs.getLong(idx++);
                // With no row in the per-delivery-scheme table, the outer join yields a null
                // scheme ID. -1 then marks "no delivery scheme" for the rest of this row.
                if (rs.wasNull()) {
                    pnlPerDeliverySchemeID = -1;
                }
                // The scanned bundles field carries the delivery scheme ID, or -1, to the export
                // line.
                pnl.setScannedBundles(pnlPerDeliverySchemeID);
                pnl.getProduct().setCode(rs.getString(idx++));
                pnl.getProduct().setLegacyProductCode(rs.getString(idx++));
                pnl.setCustomCode(rs.getString(idx++));
                // The description is attached with type 'X' and no language object, because the
                // query already picked the session's current language.
                prod.addDescription(new DescriptionObject('X', null, rs.getString(idx++)));
                // To-be-delivered is the per-scheme quantity when the line is split over schemes,
                // otherwise the line's own amount, as chosen by the coalesce in the SQL.
                toBeDelivered = rs.getInt(idx++);
                pnl.setToBeDeliveredAmount(toBeDelivered);
                // The standard amount receives the expected straight-even-return quantity. It is 0
                // when the product is not a straight-even-return product for that customer on the
                // delivery date.
                pnl.setStandardAmount(rs.getInt(idx++));
                pnl.getProduct().setABCCode(rs.getString(idx++));
                // The delivered amount receives the sum of on-site inventory adjustments dated
                // before this note's delivery date.
                pnl.setDeliveredAmount(rs.getInt(idx++));
                // The variation amount receives what was delivered on the most recent earlier
                // delivery date at the same distribution point. It is counted per scheme when the
                // line has one, otherwise per line.
                pnl.setVariationAmount(rs.getInt(idx++));
                // The replacement quantity receives the key-pad count of the latest earlier soil
                // count, or the processed returned quantity at the latest earlier pickup,
                // depending on the straight-even-return flag.
                pnl.setReplacementQty(rs.getInt(idx++));
                // The amount is an average per earlier note on the same weekday within the last 28
                // days. For example, 30 delivered over 3 earlier notes gives 10. It is read as a
                // float because the division can be fractional.
                pnl.setAmount(rs.getFloat(idx++));
                pnl.setLocation(rs.getString(idx++));
                // For a line split over delivery schemes, this is the line amount minus the sum of
                // its scheme quantities. For example, 10 - (4 + 3) = 3. It is always 0 when the
                // line has no scheme rows.
                additionalQty = rs.getInt(idx++);

                // Export note headers until the header of this line's note has been written
                while (lastNoteNumber != pnl.getSystemUserID()) {
                    lastNoteNumber = ExportPDSProcedure.exportStopDeliveryNote(bw, notesIt);
                }

                // The unassigned remainder of a split line is written once, as an extra line
                // without a scheme, before the first scheme row of that line. The lastID check
                // keeps it from repeating on the line's other scheme rows.
                if (pnlPerDeliverySchemeID != -1 && additionalQty > 0 && lastID != pnl.getID()) {
                    // The export reads the scanned bundles and to-be-delivered fields, so they are
                    // switched to the remainder values for this one line. They are put back right
                    // after, so the scheme row below exports its own values.
                    pnl.setScannedBundles(-1);
                    pnl.setToBeDeliveredAmount(additionalQty);
                    ExportPDSProcedure.exportDeliveryNoteLine(bw, pnl);
                    pnl.setScannedBundles(pnlPerDeliverySchemeID);
                    pnl.setToBeDeliveredAmount(toBeDelivered);
                }

                // Every row is written as a delivery note line, including rows without a scheme.
                ExportPDSProcedure.exportDeliveryNoteLine(bw, pnl);

                lastID = pnl.getID();
            }
        } catch (Exception e) {
            // Exceptions are not rethrown here but handed to the server handler. Output already
            // written to bw stays written.
            ExceptionHandlerServer.handle(e);
        } finally {
            // The result set and statement are closed on every path. The connection belongs to the
            // transaction and stays open.
            DbUtils.close(rs, stmt);
        }
        return allStops;
    }

    @Override
    public ArrayList getPackingNoteLinesForMountingOrder(Transaction trans, long pickListLineID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList result = new ArrayList();
        try {
            // Lines are ordered by the quantity still to pick, largest first. Callers get the
            // lines with the most outstanding picking at the front.
            String sqlStatement =
                    " select PNL.PACKINGNOTELINE_ID "
                            + "  FROM PICKLISTLINEORIGIN PLO, PACKINGNOTELINE PNL "
                            + "  WHERE PLO.PICKLISTLINE_ID = ? "
                            + " AND PLO.BASELINETABLE_LINK_ID = PNL.Packingnoteline_Id "
                            + " AND PLO.BASELINETYPE =  ?"
                            + " AND PLO.BASELINETABLE =  ? "
                            + "          "
                            + "          ORDER BY (PLO.QTYTOPICK - PLO.QTYPICKED) DESC";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, pickListLineID);
            // The base line type and table name restrict the origins to rows that link to packing
            // note lines. Only then is the join on BASELINETABLE_LINK_ID a join to a packing note
            // line ID.
            stmt.setLong(idx++, 90L);
            stmt.setString(idx++, "PACKINGNOTELINE");
            rs = stmt.executeQuery();
            PackingNoteLine pnl = null;
            while (rs.next()) {
                // Only the ID is filled in. All other fields of these lines keep their defaults.
                pnl = new PackingNoteLine();
                int index = 1;
                pnl.setID(rs.getLong(index++));
                result.add(pnl);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // The result is empty when nothing matches. It is also empty, or partly filled, when the
        // handler absorbs an exception.
        return result;
    }

    @Override
    public long getPackingNoteLine(Transaction trans, long packingnoteID, long productID, long sizeID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The finishing method is not part of the match. If several lines share note, product
            // and size, the first row returned is used, and the database does not fix its order.
            String sqlStatement = "select a.packingnoteline_id from packingnoteline a where a.packingnote_id = ? and a.product_id = ? and a.sizedefinition_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packingnoteID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeID);
            rs = stmt.executeQuery();
            // A return value of 0 means no matching line was found.
            if (!rs.next())
                return 0;
            return rs.getLong(1);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // This is reached only after an exception was handed to the handler, so callers also see 0
        // then.
        return 0;
    }

    @Override
    public ArrayList getAllORPackingNoteLineContents(Transaction trans, long packingNoteLineID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList list = null;
        try {
            // Only contents whose product has pack type 2 are returned. Other content rows of the
            // line are skipped.
            String sqlStatement = "select PNLC.PRODUCT_ID, PNLC.SIZEDEFINITION_ID, PNLC.FINISHINGMETHOD_ID, PNLC.QUANTITY \n"
                    + "from PACKINGNOTELINECONTENT PNLC,PRODUCT P\n"
                    + "where PNLC.PACKINGNOTELINE_ID = ?\n"
                    + "and P.Product_Id = PNLC.Product_Id\n"
                    + "and P.Packtype = 2";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packingNoteLineID);
            rs = stmt.executeQuery();
            // The fetch size serves only as the initial capacity hint. The list still grows with
            // every row read.
            list = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                PackContents object = new PackContents();
                // The product, size and finishing method objects carry only their IDs, with no
                // codes or descriptions loaded.
                object.setProduct(new Product(rs.getLong(1)));
                object.setSizeDefinition(new SizeDefinition(rs.getLong(2)));
                object.setFinishingMethod(new FinishingMethod(rs.getLong(3)));
                object.setAmount(rs.getInt(4));
                list.add(object);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // The list is null if an exception occurs before it is created, and empty when the line
        // has no matching contents.
        return list;
    }

    /**
     * Γυρίζει το object PackingNoteLine και τα εξής Additional Info του :
     * a) packingnoteline.deliveredCogQty associated db field.
     * b) packingnoteline.deliveredamount associated db field.
     * c) packingnoteline.price
     * d) packingnoteline.priceCOG
     * e) packingnoteline.ProductListPerCustomer Object
     */
    @Override
    public PackingNoteLine loadAdditionalInfoPackingNoteLine(Transaction trans, long pnlID) throws ServerArchipelException {

        // Returns null when no line has this id. Otherwise the price and customer list are set
        // only when a customer list row matches the exact size or size "*".
        Connection con = trans.getConnection();
        PreparedStatement stmt = null, stmtPLPC = null;
        ResultSet rs = null;
        PackingNoteLine resultPNL = null;
        String sqlStatement =
                "SELECT pnl.deliveredcogqty, pnl.deliveredamount, pnl.product_id, pnl.sizedefinition_id, pnl.finishingmethod_id," +
                " d.customer_id, pn.deliverydate " +
                "FROM packingnoteline pnl, packingnote pn, distributionpoint dp, department d " +
                "WHERE pnl.packingnote_id = pn.packingnote_id " +
                "AND pn.distributionpoint_id = dp.distributionpoint_id " +
                "AND dp.department_id = d.department_id " +
                "AND pnl.packingnoteline_id = ?";

        long productID, sizeID, finMetID, customerID;
        Date deliveryDate;

        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, pnlID);
            rs = stmt.executeQuery();

            if (rs.next()) {
                int index = 1;
                resultPNL = new PackingNoteLine();
                resultPNL.setDeliveredCogQty(rs.getInt(index++));
                resultPNL.setDeliveredAmount(rs.getInt(index++));
                productID = rs.getLong(index++);
                sizeID = rs.getLong(index++);
                finMetID = rs.getLong(index++);
                customerID = rs.getLong(index++);
                deliveryDate = rs.getDate(index++);

                // The first result set and statement are closed here because rs is reused for the
                // customer list query. The finally block closes them again.
                rs.close();
                stmt.close();


                stmtPLPC = con.prepareStatement(
                        "select /*+index(PRODUCTLISTPERCUSTOMER XAK2PRODUCTLISTPERCUSTOMER)*/ PRODUCTLISTPERCUSTOMER_ID, CHARGEWASHESONLYFORCOG from PRODUCTLISTPERCUSTOMER " +
                        "where CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? and DATEACTIVE <= ? and DATEINACTIVE >= ? ");
                stmtPLPC.setLong(1, customerID);
                stmtPLPC.setLong(2, productID);
                stmtPLPC.setLong(3, sizeID);
                stmtPLPC.setLong(4, finMetID);
                stmtPLPC.setDate(5, deliveryDate);
                stmtPLPC.setDate(6, deliveryDate);
                rs = stmtPLPC.executeQuery();
                boolean found = false;
                long sizeFound = -1;
                if (rs.next()) {
                    found = true;
                    sizeFound = sizeID;
                } else { // με (+) στο  sizedefinition_id = SizeStarID
                    rs.close();
                    stmtPLPC.setLong(3, sizeStarID);
                    rs = stmtPLPC.executeQuery();
                    if (rs.next()) {
                        found = true;
                        sizeFound = sizeStarID;
                    }
                }

                if (found) {

                    // rs is whichever result set produced the match, exact size or "*". Only its
                    // first row is used.
                    ProductListPerCustomer plpc = new ProductListPerCustomer(rs.getLong(1));
                    pdProductListPerCustomer.loadInfo(trans, plpc);
                    plpc.setChargeWashesOnlyForCOG(rs.getInt(2));
                    ArrayList prices = null;

                    // The prices are read by the list id and by the size that matched, not always
                    // the line's own size.
                    prices = pdProductListPerCustomer.getPrices(trans, plpc.getID(), // <== prod.list
                            productID, sizeFound, finMetID, deliveryDate);


                    // An empty or null price list leaves both prices unset on the line, but the
                    // customer list is still attached.
                    if (prices != null && prices.size() > 0) {
                        // Element 0 is taken as the COG price and element 1 as the normal price.
                        resultPNL.setPriceCOG((Double) prices.get(0));
                        resultPNL.setPrice((Double) prices.get(1));
                    }
                    resultPNL.setProductListPerCustomer(plpc);
                }
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {

            try {
                DbUtils.close(rs, stmt);
                if (stmtPLPC != null) {
                    stmtPLPC.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return resultPNL;
    }

    @Override
    public int[] computePrevStdAndNormAmounts(Transaction trans, long distributionPointId, long productId, long sizeId,
                                              long finishingMethodId, Date stockCountDate) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        // Both values stay 0 when the query returns no row. SUM of no rows is NULL, and getInt
        // reads NULL as 0.
        int[] ret = new int[2]; // ret[0] = standardamount, ret[1] = deliveredamount
        try {
            sqlStatement =
                    "SELECT SUM(l.standardamount), SUM(l.deliveredamount) \n" +
                    "FROM packingnote n, status s, packingnoteline l \n" +
                    "WHERE n.packingnote_id = l.packingnote_id \n" +
                    "      AND n.status_id = s.status_id \n" +
                    "      AND n.distributionpoint_id = ? \n" +
                    "      AND n.deliverydate = ? \n" +
                    "      AND s.statustype = ? AND s.code <> ? \n" +
                    "      AND l.product_id = ? \n" +
                    "      AND l.sizedefinition_id = ? \n" +
                    "      AND l.finishingmethod_id = ? ";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, distributionPointId);
            stmt.setDate(idx++, stockCountDate);
            // Only notes of status type "PN" are summed, excluding status code "40".
            stmt.setString(idx++, "PN");
            stmt.setString(idx++, "40");
            stmt.setLong(idx++, productId);
            stmt.setLong(idx++, sizeId);
            stmt.setLong(idx++, finishingMethodId);

            rs = stmt.executeQuery();
            if (rs.next()) {
                idx = 1;
                // Column order follows ret: standardamount first, then deliveredamount.
                for (int i = 0; i < ret.length; i++) {
                    ret[i] = rs.getInt(idx++);
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return ret;
    }

    /**
     * Returns only lines that have a matching customer list row, exact size first, then size "*".
     * Lines with no match are left out of the list.
     */
    @Override
    public ArrayList loadAllForPackingAssistant(Transaction trans, long packingNoteID, boolean setQtyToDeliver, boolean cleanCount, boolean onlyActivePLPC)
            throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PreparedStatement stmtPLPC = null;
        ResultSet rsPLPC = null;
        boolean oneRecordFound = false; // δεν υπάρχει στον κατάλογο πελάτη

        Date pnDate = null;

        ArrayList al = null;
        long languageID = getSession().getCurrentLanguage().getID();

        try {

            // Checked without the lock; a second thread may load the value again, which only
            // repeats the same lookup.
            if (sizeStarID == -999) {
                synchronized (PDPackingNoteLine.class) {
                    sizeStarID = pdSizeDefinition.getSizeStarID(trans);
                }
            }

            // This statement is prepared once and rebound for every line. Its parameter count
            // depends on the flags: four ids, plus two delivery dates when onlyActivePLPC is set.
            stmtPLPC = con.prepareStatement(
                    " select " +
                    "/*+index(PRODUCTLISTPERCUSTOMER XAK2PRODUCTLISTPERCUSTOMER)*/" +
                    " PLPC.PRODUCTLISTPERCUSTOMER_ID, PLPC.CHARGEWASHESONLYFORCOG, PLPC.CODEUNIQUELY, " +
                    "DECODE( PLPC.MINQTYTODELIVER, 0, P.MINQTYTODELIVER, NULL, P.MINQTYTODELIVER, PLPC.MINQTYTODELIVER )," +
                    " DECODE(PLPC.MAXQTYTODELIVER, 0, P.MAXQTYTODELIVER, NULL, P.MAXQTYTODELIVER, PLPC.MAXQTYTODELIVER) " +
                    " from PRODUCT P, PRODUCTLISTPERCUSTOMER PLPC " +
                    "  where PLPC.CUSTOMER_ID = ? and " +
                    " PLPC.PRODUCT_ID = ? and PLPC.SIZEDEFINITION_ID = ? " +
                    " and PLPC.FINISHINGMETHOD_ID = ?" +
                    " AND PLPC.PRODUCT_ID=P.PRODUCT_ID " + (cleanCount ? "and PLPC.CLEANCOUNT='Y'" : "") +
                    (onlyActivePLPC ? " AND PLPC.DATEACTIVE <= ? AND PLPC.DATEINACTIVE > ? " : " "));
            String sqlStatement = new StringBuilder().append("SELECT A.PACKINGNOTELINE_ID,A.PACKINGSEQUENCE, P.PRODUCT_ID,  P.CODE, ").append(
                    getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", String.valueOf(languageID))).append(", ").append(
                    "S.SIZEDEFINITION_ID, ").append(getCFsDescriptionSubSelect("S.SIZEDEFINITION_ID", "SIZEDEFINITION", String.valueOf(languageID))).
                    append(", ").append("F.FINISHINGMETHOD_ID, ").append(
                    getCFsDescriptionSubSelect("F.FINISHINGMETHOD_ID", "FINISHINGMETHOD", String.valueOf(languageID))).append(", ").
                    append(" A.TOBEDELIVEREDAMOUNT, ").append(" A.DELIVEREDAMOUNT, ").append(" C.CUSTOMER_ID, ").append(" N.DELIVERYDATE ").append(
                    "FROM PACKINGNOTELINE A, PRODUCT P, SIZEDEFINITION S, FINISHINGMETHOD F, PACKINGNOTE N, CUSTOMER  c, DEPARTMENT  DEP, DISTRIBUTIONPOINT      DP ").
                    append("WHERE A.PRODUCT_ID = P.PRODUCT_ID AND ").append("A.SIZEDEFINITION_ID = S.SIZEDEFINITION_ID AND ").
                    append("A.FINISHINGMETHOD_ID = F.FINISHINGMETHOD_ID AND ").append("A.PACKINGNOTE_ID = N.PACKINGNOTE_ID AND ").
                    append("N.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID AND ").append("DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID AND ").
                    append("C.CUSTOMER_ID = DEP.CUSTOMER_ID AND ").append("").
                    append("A.PACKINGNOTE_ID= ? ").toString();

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packingNoteID);
            rs = stmt.executeQuery();

            // The fetch size only sets the starting capacity. The list still grows for any number
            // of lines.
            al = new ArrayList(rs.getFetchSize());

            ProductListPerCustomer plpc;
            while (rs.next()) {
                // The reads below must follow the SELECT column order: line, sequence, product
                // code and description, size, finishing method, amounts, customer, delivery date.
                int idx = 1;
                PackingNoteLine packingNoteLine = new PackingNoteLine(rs.getLong(idx++));
                packingNoteLine.setPackingSequence(rs.getInt(idx++));
                packingNoteLine.setProduct(new Product(rs.getLong(idx++)));
                packingNoteLine.getProduct().setCode(rs.getString(idx++));
                packingNoteLine.getProduct().setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(idx++));
                packingNoteLine.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                packingNoteLine.getSizeDefinition().setAllDescriptions(getSession().getCurrentLanguage(),
                        rs.getString(idx++));
                packingNoteLine.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
                packingNoteLine.getFinishingMethod().setAllDescriptions(getSession().getCurrentLanguage(),
                        rs.getString(idx++));
                packingNoteLine.setToBeDeliveredAmount(rs.getInt(idx++));
                packingNoteLine.setDeliveredAmount(rs.getInt(idx++));
                packingNoteLine.setPackingNote(new PackingNote(packingNoteID));
                // Distribution point and department are empty holders; only the customer id and
                // delivery date are filled, for the customer list lookup.
                packingNoteLine.getPackingNote().setDistributionPoint(new DistributionPoint());
                packingNoteLine.getPackingNote().getDistributionPoint().setDepartment(new Department());
                packingNoteLine.getPackingNote().getDistributionPoint().getDepartment().setCustomer(new Customer(rs.getLong(idx++)));
                packingNoteLine.getPackingNote().setDeliveryDate(rs.getDate(idx++));

                int index = 1;
                stmtPLPC.setLong(index++, packingNoteLine.getPackingNote().getDistributionPoint().getDepartment().getCustomer().getID());
                stmtPLPC.setLong(index++, packingNoteLine.getProduct().getID());
                stmtPLPC.setLong(index++, packingNoteLine.getSizeDefinition().getID());
                stmtPLPC.setLong(index++, packingNoteLine.getFinishingMethod().getID());

                if (onlyActivePLPC) {
                    stmtPLPC.setDate(index++, packingNoteLine.getPackingNote().getDeliveryDate());
                    stmtPLPC.setDate(index++, packingNoteLine.getPackingNote().getDeliveryDate());
                }
                rsPLPC = stmtPLPC.executeQuery();

                // αν δεν βρει εγγραφή στον κατάλογο πελάτη, ψάχνει ξανά με size = *
                oneRecordFound = true;
                if (!rsPLPC.next()) {
                    oneRecordFound = false;
                    index = 1;
                    stmtPLPC.setLong(index++, packingNoteLine.getPackingNote().getDistributionPoint().getDepartment().getCustomer().getID());
                    stmtPLPC.setLong(index++, packingNoteLine.getProduct().getID());
                    // The retry rebinds every parameter, but only the size changes to size "*".
                    stmtPLPC.setLong(index++, sizeStarID);
                    stmtPLPC.setLong(index++, packingNoteLine.getFinishingMethod().getID());

                    if (onlyActivePLPC) {
                        stmtPLPC.setDate(index++, packingNoteLine.getPackingNote().getDeliveryDate());
                        stmtPLPC.setDate(index++, packingNoteLine.getPackingNote().getDeliveryDate());
                    }

                    rsPLPC = stmtPLPC.executeQuery();

                    if (!rsPLPC.next()) {
                        oneRecordFound = false;
                    } else {
                        oneRecordFound = true;
                    }
                }

                if (oneRecordFound) {
                    plpc = new ProductListPerCustomer(rsPLPC.getLong(1));
                    plpc.setChargeWashesOnlyForCOG(rsPLPC.getInt(2));
                    // Any value other than "Y" means false. A NULL CODEUNIQUELY would make equals
                    // throw, and the handler catches it.
                    plpc.setCodeUniquely(rsPLPC.getString(3).equals("Y"));
                    if (setQtyToDeliver) {
                        // If both the customer and product values are NULL, wasNull keeps the
                        // list's existing min and max. They are also left unset when
                        // setQtyToDeliver is false.
                        int res = rsPLPC.getInt(4); // minQtyDelvr
                        if (!rsPLPC.wasNull()) {
                            plpc.setMinQtyToDeliver(res);
                        }

                        res = rsPLPC.getInt(5); // maxQtyDelvr
                        if (!rsPLPC.wasNull()) {
                            plpc.setMaxQtyToDeliver(res);
                        }
                    }
                    packingNoteLine.setProductListPerCustomer(plpc);
                    al.add(packingNoteLine);
                } // oneRecordFound
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs, stmt);
                if (rsPLPC != null) {
                    rsPLPC.close();
                }
                if (stmtPLPC != null) {
                    stmtPLPC.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

        return al;
    }

    /**
     * Ελέγχει αν το δελτίο αποστολής είναι άδειο, δηλαδή αν το άθροισμα των παραδοθεισών
     * ποσοτήτων των γραμμών του και του μικτού βάρους των δοχείων του είναι μηδέν.
     * @param pnID : το PackingNote.ID
     * @return true αν το άθροισμα είναι μηδέν, αλλιώς false
     */
    @Override
    public boolean isPackingNoteEmpty(Transaction trans, long pnID) throws ServerArchipelException {

        int count = -1;

        String sqlString =
                " SELECT NVL(  SUM (PNL.DELIVEREDAMOUNT), 0 )  " +
                "\t\t\t\t+  " +
                "\t\t\t\tNVL ( " +
                "( SELECT SUM (PNC.GROSSWEIGHT) " +
                " FROM PACKINGNOTECONTAINER PNC " +
                "WHERE PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID )" +
                ", 0)  " +
                "FROM   " +
                "PACKINGNOTE PN, PACKINGNOTELINE PNL  " +
                "WHERE  " +
                "PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID(+) " +
                " AND PN.PACKINGNOTE_ID = " + pnID +
                " GROUP BY PN.PACKINGNOTE_ID";
        // A note id that does not exist gives no row and becomes -1, so the method returns false,
        // not true.
        count = ABSUtil.toInt(selectOneColumnGeneric(trans.getConnection(), sqlString), -1);
        return (count == 0);
    }

    /**
     * Ενημερώνει την παραδοθείσα ποσότητα της γραμμής δελτίου αποστολής
     * @param isLOG boolean
     * @param qty int
     * @param pnlID long
     * @throws ServerArchipelException
     */
    @Override
    public void updateDeliveredQy(Transaction trans, boolean isLOG, int qty, long pnlID, boolean updateByAdding)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        try {

            // With updateByAdding, qty is added to the stored values; otherwise it replaces them.
            // The same qty goes to every quantity column.
            if (updateByAdding) {
                sqlStatement = new StringBuilder().append("update packingnoteline pnl set ").append(
                        isLOG ? "" : "deliveredCogQty = deliveredCogQty + ?, ").append("deliveredamount = deliveredamount + ?, ").
                        append("actualdelivery = actualdelivery + ?, ").append("SYSTEMUSER_ID = ?, ").append("TIMESTAMP = ? ").
                        append("where pnl.packingnoteline_id = ? ").toString();
            } else {
                sqlStatement = new StringBuilder().append("update packingnoteline pnl set ").append(
                        isLOG ? "" : "deliveredCogQty = ?, ").append("deliveredamount = ?, ").
                        append("actualdelivery = ?, ").append("SYSTEMUSER_ID = ?, ").append("TIMESTAMP = ? ").
                        append("where pnl.packingnoteline_id = ? ").toString();
            }

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;

            if (!isLOG) {
                stmt.setInt(index++, qty);
            }
            stmt.setInt(index++, qty);
            stmt.setInt(index++, qty);
            stmt.setLong(index++, trans.getSysUserID());
            // The stamp is the server time and user of this transaction.
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, pnlID);

            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }

    }

    /**
     * Επιστρέφει τους κωδικούς των προϊόντων των δελτίων αποστολής που δεν έχουν κατηγορία ζύγισης
     * @param packingNotes : ArrayList με τα ids των δελτίων αποστολής
     * @return ArrayList<String> με τα product.code, ή null αν δεν δοθούν δελτία αποστολής
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList<String> existsWeighingCategoryForPackingNoteLines(Transaction trans,
                                                                       ArrayList<Long> packingNotes) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        ArrayList products = new ArrayList();

        // Null or empty input returns null before any query, so callers must tell null apart from
        // an empty list.
        if (packingNotes == null || packingNotes.isEmpty()) {
            return null;
        }
        try {
            sqlStatement =
                    "select distinct p.code,\n" +
                    "       p.weighingcategory_id\n" +
                    "from packingnoteline pnl,product p\n" +
                    "where pnl.product_id = p.product_id\n" +
                    "      and pnl.packingnote_id in ( ";
            StringBuilder sqlStatementSB = new StringBuilder();
            for (int i = 0; i < packingNotes.size(); i++) {
                // The ids are written into the IN list as numbers, one per note. A null element
                // would throw on longValue.
                sqlStatementSB.append(packingNotes.get(i).longValue());
                if (i < packingNotes.size() - 1) {
                    sqlStatementSB.append(",");
                }
            }
            sqlStatement = sqlStatement + sqlStatementSB.toString() + ")";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;

            rs = stmt.executeQuery();

            String code;
            while (rs.next()) {
                code = rs.getString(1);
                // The category value is read only so wasNull can test it for NULL.
                rs.getLong(2);
                if (rs.wasNull()) {
                    // DISTINCT on code and category gives each code with a NULL category once.
                    products.add(code);
                }
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return products;

    }

    @Override
    public ArrayList loadLinesForContainerShipping(Transaction trans, long packingNoteID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList list = new ArrayList();
        try {
            String sqlStatement = "select   \n" +
                    "   pnl.packingnoteline_id,\n" +
                    "   pnl.product_id,\n" +
                    "   pnl.sizedefinition_id,\n" +
                    "   pnl.finishingmethod_id,\n" +
                    "   pnl.deliveredamount,\n" +
                    "  (select prod.weighingcategory_id from product prod where prod.product_id = pnl.product_id), \n" +
                    "  (select prodsize.theoreticalweight\n" +
                    "         from productsize prodsize\n" +
                    "         where pnl.product_id = prodsize.product_id\n" +
                    "         and prodsize.sizedefinition_id = pnl.sizedefinition_id\n" +
                    "  )                      \n  \n" +
                    "from packingnoteline pnl\n" +
                    "where pnl.packingnote_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // There is one placeholder, so the packing note id is bound at index 1 directly.
            stmt.setLong(1, packingNoteID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                idx = 1;
                PackingNoteLine packingNoteLine = new PackingNoteLine(rs.getLong(idx++));
                packingNoteLine.setProduct(new Product(rs.getLong(idx++)));
                packingNoteLine.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                packingNoteLine.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
                packingNoteLine.setDeliveredAmount(rs.getInt(idx++));
                packingNoteLine.getProduct().setWeighingCategory(new WeighingCategory(rs.getLong(idx++)));
                // Amount receives the theoretical weight from productsize, not a piece count.
                packingNoteLine.setAmount(rs.getDouble(idx++));
                list.add(packingNoteLine);
            }
            return list;
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only when the SQL error is handled without throwing; callers then get null, not
        // an empty list.
        return null;
    }

    @Override
    public ArrayList getLinesForExportMatSortInfoPositek(Transaction trans, ArrayList routes) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList();
        try {
            String sqlStatement = new StringBuilder()
                    .append("select pcl.packingnoteline_id,\n")
                    .append("       pc.packingnote_id,\n")
                    .append("       s.stop_id,\n")
                    .append("       s.stopnumber,\n")
                    .append("       c.customer_id,\n")
                    .append("       c.customernumber,\n")
                    .append("       c.name,\n")
                    .append("       prod.product_id,\n")
                    .append("       prod.code,\n")
                    .append(getCFsDescriptionSubSelect("prod.product_id", "product",getSession().getCurrentLanguage().getID() + "" ))
                    .append("       , sz.sizedefinition_id,\n")
                    .append("       sz.code,\n")
                    .append(getCFsDescriptionSubSelect("sz.sizedefinition_id", "sizedefinition",getSession().getCurrentLanguage().getID() + "" ))
                    .append("       , fm.finishingmethod_id,\n")
                    .append("       fm.code,\n")
                    .append(getCFsDescriptionSubSelect("fm.finishingmethod_id", "finishingmethod", getSession().getCurrentLanguage().getID() + ""))
                    .append(", pcl.tobedeliveredamount ")
                    .append("     ,  ih.invoiceheader_id,\n")
                    .append("       ih.invoicenumber, \n")
                    .append("       pg.productgroup_id,\n")
                    .append("       a.activity_id,\n")
                    .append("       a.code, ")
                    .append("            rc.routecontrol_id,\n")
                    .append("            rc.drivingdate,\n")
                    .append("             rc.originaldrivingdate,\n")
                    .append("             rc.route_id, ")
                    .append("r.routenumber,  r.description ")
                    .append("  from routecontrol rc\n")
                    .append("  left outer join invoiceheader ih on ih.routecontrol_id =\n")
                    .append("                                      rc.routecontrol_id,\n")
                    .append(" route r, customer_link c, stop s,\n")
                    .append(" packingnote pc, packingnoteline pcl,\n")
                    .append(" finishingcode fc, product prod,\n")
                    .append(" finishingmethod fm, sizedefinition sz, productgroup pg, activity a \n")
                    .append(" where s.routecontrol_id = rc.routecontrol_id\n")
                    .append("   and (s.status in (0, 3, 4))\n")
                    .append("   and pc.stop_id = s.stop_id\n")
                    .append("   and pcl.packingnote_id = pc.packingnote_id\n")
                    .append("   and pcl.product_id = prod.product_id\n")
                    .append("   and pcl.finishingmethod_id = fm.finishingmethod_id\n")
                    .append("   and pcl.sizedefinition_id = sz.sizedefinition_id\n")
                    .append("   and fc.finishingcode_id = prod.finishingcode_id\n")
                    .append("   and fc.matfinishingcode = 'Y' \n")
                    .append("   and rc.route_id = r.route_id\n")
                    .append("   and c.customer_id = s.customer_link_id\n")
                    .append("   and prod.productgroup_id = pg.productgroup_id \n")
                    .append("   and pg.activity_id = a.activity_id ")
                    .append("   and " + ABSUtil.prepareConditionsForSqlInSplitted("rc.routecontrol_id", routes.size()))
                    .append("   order by rc.drivingdate,\n")
                    .append("          r.routenumber,\n")
                    .append("          s.stopnumber desc,\n")
                    .append("          c.customernumber,\n")
                    .append("          pc.notenumber desc,\n")
                    .append("          prod.code,\n")
                    .append("          sz.code,\n")
                    .append("          fm.code\n")
                    .toString();
            stmt = con.prepareStatement(sqlStatement);
            for (int i = 0; i < routes.size(); i++) {
                // Placeholders come only from the IN condition on routecontrol_id, one per route
                // control, so parameter i+1 matches the i-th element of the list.
                stmt.setLong(i + 1, ((RouteControl) routes.get(i)).getID());
            }
            rs = stmt.executeQuery();
            // Columns are read strictly in select order; each description sub-select adds exactly
            // one column, so adding or moving a column in the SQL means moving the matching read
            // here.
            int idx = 1;
            while (rs.next()) {
                idx = 1;
                PackingNoteLine pnl = new PackingNoteLine(rs.getLong(idx++));
                pnl.setPackingNote(new PackingNote(rs.getLong(idx++)));
                pnl.getPackingNote().setStop(new Stop(rs.getLong(idx++)));
                pnl.getPackingNote().getStop().setStopNumber(rs.getInt(idx++));
                pnl.getPackingNote().getStop().setCustomer(new Customer(rs.getLong(idx++)));
                pnl.getPackingNote().getStop().getCustomer().setNumber(rs.getLong(idx++));
                pnl.getPackingNote().getStop().getCustomer().setName(rs.getString(idx++));
                pnl.setProduct(new Product(rs.getLong(idx++)));
                pnl.getProduct().setCode(rs.getString(idx++));
                // The description is tied to the current session language, the same language
                // passed to the sub-select.
                pnl.getProduct().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                pnl.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                pnl.getSizeDefinition().setCode(rs.getString(idx++));
                pnl.getSizeDefinition().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                pnl.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
                pnl.getFinishingMethod().setCode(rs.getString(idx++));
                pnl.getFinishingMethod().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                pnl.setToBeDeliveredAmount(rs.getInt(idx++));
                // The invoice header comes from an outer join, so its id may be null; wasNull must
                // be checked right after this getLong, before any other column is read.
                long id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    pnl.setInvoiceHeader(new InvoiceHeader(id));
                    pnl.getInvoiceHeader().setInvoiceNumber(rs.getLong(idx++));
                } else {
                    pnl.setInvoiceHeader(null);
                    // skip the invoice number column
                    idx++;
                }

                pnl.getProduct().setProductGroup(new ProductGroup(rs.getLong(idx++)));
                pnl.getProduct().getProductGroup().setActivity(new Activity(rs.getLong(idx++)));
                pnl.getProduct().getProductGroup().getActivity().setCode(rs.getString(idx++));

                pnl.getPackingNote().setRouteControl(new RouteControl(rs.getLong(idx++)));
                pnl.getPackingNote().getRouteControl().setDrivingDate(rs.getDate(idx++));
                pnl.getPackingNote().getRouteControl().setOriginalDrivingDate(rs.getDate(idx++));
                pnl.getPackingNote().getRouteControl().setRoute(new Route(rs.getLong(idx++)));
                pnl.getPackingNote().getRouteControl().getRoute().setRouteNumber(rs.getInt(idx++));
                pnl.getPackingNote().getRouteControl().getRoute().setDescription(rs.getString(idx++));

                al.add(pnl);
            }
            return al;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    @Override
    public int getDeliveredAmountForExportMatSortInfoPositek(Transaction trans, long stopID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select sum(pnl.tobedeliveredamount)\n" +
                    "          from packingnote     pn,\n" +
                    "               packingnoteline pnl,\n" +
                    "               product         pr,\n" +
                    "               finishingcode   fc\n" +
                    "         where pn.packingnote_id = pnl.packingnote_id\n" +
                    "           and pnl.product_id = pr.product_id\n" +
                    "           and fc.finishingcode_id = pr.finishingcode_id\n" +
                    "           and fc.matfinishingcode = 'Y' \n" +
                    "           and pn.stop_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stopID);
            rs = stmt.executeQuery();
            // An aggregate without group by always returns one row; when nothing matches the sum
            // is null, and getInt turns it into 0.
            if (!rs.next()) {
                return 0;
            }
            // The sum covers only lines of this stop's packing notes whose product has the mat
            // finishing code.
            return rs.getInt(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return 0;
    }

    /**
     * Any failure while asking the server for the module counts as the module being absent.
     */
    public boolean hasInternalCalc() {
        boolean hasInternalCalc = false;
        try {
            hasInternalCalc = AppServer.getInstance().hasModule("INTERNALCALC");
        } catch (Exception e) {
            hasInternalCalc = false;
        }
        return hasInternalCalc;
    }

    @Override
    public ArrayList getPackingNoteLinesForSalesOrderDiscount(Transaction trans, ArrayList workOrders, Date startDate, Date endDate, ArrayList deliveryNotesIDs) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ArrayList al = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select pn.deliverydate, pnl.product_id, sum(gsh.amount), dp.costcenter_id, pn.processbusinessunit_id, wo.discountpercentage\n" +
                    "  from packingnote pn, packingnoteline pnl, garmentsaleshistory gsh, distributionpoint dp, workorder wo\n" +
                    " where pn.packingnote_id = pnl.packingnote_id\n" +
                    " and pn.distributionpoint_id = dp.distributionpoint_id\n" +
                    " and pn.salesnote_id = wo.workorder_id\n" +
                    "   and pn.salesnote_id in (" + PersistenceDelegate.getParams(workOrders.size()) + " )\n";
            // An empty or null list of packing note ids adds no filter, which is never the same as
            // matching nothing; the bind loop below uses the same test, so the placeholders and
            // bound values stay in step.
            if (deliveryNotesIDs != null && deliveryNotesIDs.size() > 0) {
                sqlStatement += "   and pn.packingnote_id in (" + PersistenceDelegate.getParams(deliveryNotesIDs.size()) + " )\n";
            }
            sqlStatement += "   and gsh.packingnoteline_id = pnl.packingnoteline_id\n" +
                        "   and gsh.invoiceheader_id is  null \n" +
                        (startDate != null && endDate != null ? " and pn.deliverydate >= ? and pn.deliverydate <= ? " : "") +
                        " group by pn.processbusinessunit_id ,wo.discountpercentage, pnl.product_id, pn.deliverydate, dp.costcenter_id";
            stmt = con.prepareStatement(sqlStatement);
            int j = 0;
            for (j = 0; j < workOrders.size(); j++) {
                stmt.setLong(j + 1, ((Long) workOrders.get(j)));
            }
            // After the loop j equals the number of work order ids, so this step makes j the
            // 1-based index of the first parameter after them; the optional packing note and date
            // parameters then follow in the same order the SQL text added them.
            j++;
            if (deliveryNotesIDs != null && deliveryNotesIDs.size() > 0) {
                int k = 0;
                for (k = 0; k < deliveryNotesIDs.size(); k++) {
                    stmt.setLong(j++, ((Long) deliveryNotesIDs.get(k)));
                }
            }

            if (startDate != null && endDate != null) {
                stmt.setDate(j++, startDate);
                stmt.setDate(j++, endDate);
            }

            rs = stmt.executeQuery();
            // The result list is only created after the query runs, so a failure before this point
            // returns null instead of an empty list.
            al = new ABSArrayList(ExceptionHandlerServer.getErrorLog(), rs.getFetchSize());
            while (rs.next()) {
                int idx = 1;
                PackingNoteLine pnl = new PackingNoteLine();
                pnl.setPackingNote(new PackingNote());
                pnl.getPackingNote().setDeliveryDate(rs.getDate(idx++));
                pnl.setProduct(new Product(rs.getLong(idx++)));
                // Amount holds the summed garment sales history amount for the group, not a
                // quantity from the line itself.
                pnl.setAmount(rs.getDouble(idx++));
                pnl.getPackingNote().setDistributionPoint(new DistributionPoint());
                pnl.getPackingNote().getDistributionPoint().setCostCenter(new CostCenter(rs.getLong(idx++)));
                pnl.getPackingNote().setProcessBU(new BusinessUnit(rs.getLong(idx++)));
                // The sixth column is the work order's discount percentage, grouped per business
                // unit, product, delivery date and cost center; it is stored through the tax
                // percentage setter.
                pnl.setTaxPercentage(rs.getDouble(idx++));

                al.add(pnl);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public void setLinesToInvoicedForSalesOrder(Transaction trans, ArrayList arGarmentSalesHistories, InvoiceHeader invoiceHeader) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        // The timestamp is taken once, so every line updated by this statement gets the same
        // value.
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        try {
            // Returning early here avoids building an IN condition with no placeholders.
            if (arGarmentSalesHistories == null || arGarmentSalesHistories.size() == 0) {
                return;
            }

            String sqlIn = "";
            sqlIn += " AND PNL.PACKINGNOTELINE_ID IN\n" +
                     "       (SELECT GSH.PACKINGNOTELINE_ID\n" +
                     "          FROM GARMENTSALESHISTORY GSH\n" +
                     "         WHERE " + ABSUtil.prepareConditionsForSqlInSplitted("GSH.GARMENTSALESHISTORY_ID", arGarmentSalesHistories.size()) + " )"; 
            String sqlStatement =
                    "UPDATE PACKINGNOTELINE PNL \n" +
                    "                      SET PNL.INVOICEHEADER_ID = ? ,\n" +
                    "                          PNL.SYSTEMUSER_ID = ?, " +
                    "                          PNL.TIMESTAMP = ? " +
                    " WHERE PNL.INVOICEHEADER_ID IS NULL \n" +
                    sqlIn;
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // Bind order must follow the SQL text: invoice header, user, timestamp, then one id
            // per garment sales history in the IN condition.
            stmt.setLong(index++, invoiceHeader.getID());
            stmt.setLong(index++, trans.getSysUserID());
            stmt.setTimestamp(index++, timestamp);

            for (int i = 0; i < arGarmentSalesHistories.size(); i++) {
                stmt.setLong(index++, (Long) arGarmentSalesHistories.get(i));
            }
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public int getExtraBagsQty(Transaction trans, long pnId) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Only products flagged as extra bag count; a note with no such lines gives a null
            // sum, read as 0.
            String sqlStatement = "select sum(pnl.tobedeliveredamount) "
                    + "  from packingnoteline pnl, product p "
                    + " where pnl.product_id = p.product_id "
                    + "   and pnl.packingnote_id = ? "
                    + "   and p.extrabag = 'Y' ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, pnId);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return 0;
            }
            return rs.getInt(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return 0;
    }

    /**
     * The module is looked up under the name LOADOPTIMIZER; any failure counts as not installed.
     */
    public boolean hasLoadOptimiser() {
        boolean hasLoadOptimiser = false;
        try {
            hasLoadOptimiser = AppServer.getInstance().hasModule("LOADOPTIMIZER");
        } catch (Exception e) {
            hasLoadOptimiser = false;
        }
        return hasLoadOptimiser;
    }

    
    @Override
    public boolean existsOtherProcessedPNWithAutoReplacement(Transaction trans, PackingNoteLine pnl) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Counts other packing notes with the same delivery date and distribution point, in
            // the status with code "30", that hold a line for the same product, size and finishing
            // method with a non-zero auto replacement quantity.
            String sqlStatement = "select count(pn.packingnote_id)\r\n" + 
                    "  from packingnote pn\r\n" + 
                    "  join status s\r\n" + 
                    "    on s.status_id = pn.status_id\r\n" + 
                    "   and s.code = ? \r\n" +
                    " where pn.deliverydate = ? \r\n" + 
                    "   and pn.packingnote_id <> ? \r\n" + 
                    "   and pn.distributionpoint_id = ? \r\n" + 
                    "   and exists (select /*+index(pnl XAK2PACKINGNOTELINE)*/\r\n" + 
                    "         1\r\n" + 
                    "          from packingnoteline pnl, packingnoteline pnl2\r\n" +
                    "         where pnl2.packingnoteline_id = ? \r\n" + 
                    "           and pnl.packingnote_id = pn.packingnote_id\r\n" + 
                    "           and pnl.product_id = pnl2.product_id\r\n" + 
                    "           and pnl.sizedefinition_id = pnl2.sizedefinition_id\r\n" + 
                    "           and pnl.finishingmethod_id = pnl2.finishingmethod_id\r\n" + 
                    "           and pnl.autoreplacementqty <> 0)";
            stmt = con.prepareStatement(sqlStatement);
            // Bind order follows the SQL text: status code, delivery date, own packing note id to
            // exclude, distribution point, then this line's id.
            stmt.setString(1, "30");
            // The line must carry its packing note with a delivery date and a distribution point,
            // or this fails before the query runs.
            stmt.setDate(2, pnl.getPackingNote().getDeliveryDate());
            stmt.setLong(3, pnl.getPackingNote().getID());
            stmt.setLong(4, pnl.getPackingNote().getDistributionPoint().getID());
            stmt.setLong(5, pnl.getID());
            rs = stmt.executeQuery();
            // A missing row or a zero count both mean no other packing note qualifies.
            if (!rs.next() || rs.getInt(1) == 0) {
                return false;
            }
            return true;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    
    @Override
    public long existsPackingNoteLineForPNAndUI(Transaction trans, long pnID, long productID, long sizeDefID, long finMetID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // -1 is returned when no line matches or when the query fails and the error is handled.
        long pnlID=-1;
        try {
            String sqlStatement = "SELECT PNL.PACKINGNOTELINE_ID\n" +
                                  "  FROM PACKINGNOTELINE PNL\n" +
                                  " WHERE PNL.PACKINGNOTE_ID = ?\n" +
                                  "   AND PNL.PRODUCT_ID = ?\n" +
                                  "   AND PNL.SIZEDEFINITION_ID = ?\n" +
                                  "   AND PNL.FINISHINGMETHOD_ID = ?\n";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, pnID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeDefID);
            stmt.setLong(4, finMetID);
            rs = stmt.executeQuery();
            // If more than one line shares this product, size and finishing method on the note,
            // only the first row returned is used, in no fixed order.
            if (rs.next()) {
                pnlID = rs.getLong(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return pnlID;
    }

	@Override
	@SuppressWarnings({"unchecked", "rawtypes"})
	public ArrayList getPNLforPackingTS(Transaction trans, long pnID, long languageID) throws ServerArchipelException {
		Connection con = trans.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {

			// Lines are rebuilt from delivery scans: each distinct product, description, size and
			// finishing method on the packing note becomes one line, and the number of its scans
			// is the delivered amount.
			String sqlStatement = "select p.code, p_desc.description, sd.code, fm.code, count(1)"
				+ "\n  from deliveryscan ds, sizedefinition sd, finishingmethod fm, product p"
				+ "\n  left outer join product_desc p_desc"
				+ "\n    on p_desc.product_id = p.product_id"
				+ "\n    and p_desc.language_id = ?"
				+ "\n where ds.product_link_id = p.product_id"
				+ "\n   and ds.sizedefinition_link_id = sd.sizedefinition_id"
				+ "\n   and ds.finishingmethod_id = fm.finishingmethod_id"
				+ "\n   and ds.packingnote_id = ?"
				+ "\n   group by(p.code,p_desc.description, sd.code, fm.code)"
				+ "\n";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, languageID);
			stmt.setLong(2, pnID);
			rs = stmt.executeQuery();
			// The fetch size is only a capacity hint; the list grows as rows are added. If the
			// handler does not rethrow, null is returned on error.
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				int idx = 1;
				PackingNoteLine pnl = new PackingNoteLine();
				Product p = new Product();
				SizeDefinition sd = new SizeDefinition();
				FinishingMethod fm = new FinishingMethod();
				p.setCode(rs.getString(idx++));
				p.setDescription(rs.getString(idx++));
				pnl.setProduct(p);

				sd.setCode(rs.getString(idx++));
				pnl.setSizeDefinition(sd);

				fm.setCode(rs.getString(idx++));
				pnl.setFinishingMethod(fm);

				pnl.setDeliveredAmount(rs.getInt(idx++));
				// Origin 2 marks these lines as built from scans.
				pnl.setOrigin(2);
				al.add(pnl);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
  public PackingNoteLine getSubstituteItemForPNLProduct(Transaction trans, long productID, long sdID) throws ServerArchipelException {
	  Connection con = trans.getConnection();
	  PreparedStatement stmt = null;
	  String sqlStatement = null;
	  ResultSet rs = null;
	  PackingNoteLine pnl = null;
	  try {
		// Finds the product and size that the item most recently issued as this product and size
		// was substituting for. Rows are sorted newest first and only the first row is read.
		sqlStatement = "select ih.substituteforproduct_id, ih.substituteforsizedefinition_id"
			+ "\n  from DELIVERYSCAN ds, packingnote pn, issuehistory ih"
			+ "\n where ds.packingnote_id = pn.packingnote_id"
			+ "\n   and ds.uniqueitem_link_id = ih.uniqueitem_link_id"
			+ "\n   and ds.customer_link_id = ih.customer_link_id"
			+ "\n   and ih.substituteforproduct_id is not null"
			+ "\n   and ih.substituteforsizedefinition_id is not null"
			+ "\n   and ih.product_link_id = ?"
			+ "\n   and ih.sizedefinition_link_id = ?"
			+ "\n order by ih.issuehistory_id desc ";

	  stmt = con.prepareStatement(sqlStatement);
	  int index = 1;
	  stmt.setLong(index++, productID);
	  stmt.setLong(index++, sdID);
	  rs = stmt.executeQuery();
	  if (rs.next()) {
		  long substituteProductID = rs.getLong(1);
		  long substituteSizeID = rs.getLong(2);
		  // Zero ids are what getLong returns for SQL null, so a line is built only when both ids
		  // are real; otherwise null is returned.
		  if (substituteProductID > 0 && substituteSizeID > 0) {
			  pnl = new PackingNoteLine();
			  pnl.setProduct(new Product(substituteProductID));
			  pnl.setSizeDefinition(new SizeDefinition(substituteSizeID));
		  }
	  }
	} catch (SQLException ex) {
	      ExceptionHandlerServer.handle(ex);
	} finally {
		DbUtils.close(rs, stmt);
	}
   return pnl;
 }

	@Override
	public void createPackingNoteLineContents(Transaction trans, PackingNoteLine pnl, long productID, long sizeDefID, long finMethodID, int amount) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		try {
			String sqlStatement = "insert into PACKINGNOTELINECONTENT(PACKINGNOTELINE_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, QUANTITY, SYSTEMUSER_ID, TIMESTAMP)"
					+ " values (?, ?, ?, ?, ?, ?, ?) ";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, pnl.getID());
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefID);
			stmt.setLong(index++, finMethodID);
			stmt.setInt(index++, amount);
			stmt.setLong(index++, trans.getSysUserID());
			stmt.setTimestamp(index++, timestamp);
			stmt.execute();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public void updatePackingNoteLineContentsQuantity(Transaction trans, PackingNoteLine pnl, long productID, long sizeDefID, long finMethodID, int quantity) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		try {
			String sqlStatement = "update packingnotelinecontent pnlc"
				+ "\n   set pnlc.quantity = ?, pnlc.systemuser_id = ?, pnlc.timestamp = ?"
				+ "\n where pnlc.packingnoteline_id = ?"
				+ "\n   and pnlc.product_id = ?"
				+ "\n   and pnlc.sizedefinition_id = ?"
				+ "\n   and pnlc.finishingmethod_id = ?";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setInt(index++, quantity);
			stmt.setLong(index++, trans.getSysUserID());
			stmt.setTimestamp(index++, timestamp);
			stmt.setLong(index++, pnl.getID());
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefID);
			stmt.setLong(index++, finMethodID);
			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
  public boolean existsPackingNoteLineContentForPNL(Transaction trans, long packingnotelineID, long productID, long sizeDefID, long finMethodID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try {

			String sqlStatement = "select 1"
				+ "\n from packingnotelinecontent pnlc "
				+ " where pnlc.packingnoteline_id = ?"
				+ "\n   and pnlc.product_id = ?"
				+ "\n   and pnlc.sizedefinition_id = ?"
				+ "\n   and pnlc.finishingmethod_id = ?";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, packingnotelineID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefID);
			stmt.setLong(index++, finMethodID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = true;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	@Override
	public int getAssembledQtyForPNL(Transaction trans, long pnId)
					throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try {
			sqlStatement = "SELECT PNL.ASSEMBLEDQUANTITY"
							+ "\n  FROM PACKINGNOTELINE PNL"
							+ "\n WHERE PNL.PACKINGNOTELINE_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, pnId);

			rs = stmt.executeQuery();
			// Returns 0 when the line does not exist, and also when the handler does not rethrow
			// after an error.
			return rs.next() ? rs.getInt(1) : 0;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	@Override
	public void updateCustomerPNline(Transaction trans, PackingNoteLine pnl) throws ServerArchipelException {
		Connection con = trans.getConnection();

		PreparedStatement stmtUpdate = null;
		ResultSet rs = null;
		try {
			// The packing note line's amounts are subtracted from the matching line of the bulk
			// packing note, so the same line is taken off the bulk totals. Nothing stops the
			// values from going negative.
			String sqlUpdate = "update PACKINGNOTELINE"
					+ "\t\t set ACTUALDELIVERY = ACTUALDELIVERY - ?,"
					+ "\t\t \t\t TOBEDELIVEREDAMOUNT = TOBEDELIVEREDAMOUNT - ?,"
					+ "\t\t \t\t STANDARDAMOUNT = STANDARDAMOUNT - ?,"
					+ "\t\t \t\t VARIATIONAMOUNT = VARIATIONAMOUNT - ?,"
					+ "\t\t\t\t SYSTEMUSER_ID = ?, "
					+ "\t\t\t\t TIMESTAMP = ?"
					+ "  where PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? and PACKINGNOTE_ID = ?";

			stmtUpdate = con.prepareStatement(sqlUpdate);
			int idx = 1;
			stmtUpdate.setInt(idx++, pnl.getActualDelivery());
			stmtUpdate.setInt(idx++, pnl.getToBeDeliveredAmount());
			stmtUpdate.setInt(idx++, pnl.getStandardAmount());
			stmtUpdate.setInt(idx++, pnl.getVariationAmount());
			stmtUpdate.setLong(idx++, trans.getSysUserID());
			stmtUpdate.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
			stmtUpdate.setLong(idx++, pnl.getProduct().getID());
			stmtUpdate.setLong(idx++, pnl.getSizeDefinition().getID());
			stmtUpdate.setLong(idx++, pnl.getFinishingMethod().getID());
			// The line is matched by product, size, finishing method and the bulk note id; if no
			// such line exists, no row changes and no error is raised.
			stmtUpdate.setLong(idx++, pnl.getPackingNote().getBulkPackingNoteID());

			stmtUpdate.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				if (stmtUpdate != null) {
					stmtUpdate.close();
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	@Override
	public void updateDeliveredQtyOnLinkedPNline(Transaction trans, long pnID) throws ServerArchipelException {
		Connection con = trans.getConnection();

		PreparedStatement stmtUpdate = null;
		ResultSet rs = null;
		try {
			// resolve the id of the star size once and keep it for later calls
			if (sizeStarID == -999) {
				// The check outside the lock is not repeated inside it, so two threads arriving
				// together may both run the lookup; each stores the same id, so the result is
				// unchanged.
				synchronized(PDPackingNoteLine.class) {
					sizeStarID = pdSizeDefinition.getSizeStarID(trans);
				}
			}
			Date currentDate = new Date(System.currentTimeMillis());
			// DELIVEREDAMOUNT is always copied from ACTUALDELIVERY. DELIVEREDCOGQTY also takes
			// ACTUALDELIVERY when the customer's product list has an active entry for the line's
			// exact size, or else for the star size, with a matching billing method and COG flag;
			// when neither entry exists it becomes 0.
			String sqlUpdate = "UPDATE PACKINGNOTELINE PNL"
					+ "    SET PNL.DELIVEREDAMOUNT = PNL.ACTUALDELIVERY, "
					+ "       PNL.DELIVEREDCOGQTY = (coalesce ( "
					+ "(SELECT PNL.ACTUALDELIVERY FROM PRODUCTLISTPERCUSTOMER PLPC "
					+ " \t\t\t\t\tWHERE PLPC.CUSTOMER_ID = "
					+ " \t\t\t\t\t\t\t\t(SELECT D.CUSTOMER_ID FROM PACKINGNOTE PN, DISTRIBUTIONPOINT DP, DEPARTMENT D "
					+ " \t\t\t\t\t \t\t\tWHERE PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID AND PN.DISTRIBUTIONPOINT_ID=DP.DISTRIBUTIONPOINT_ID AND DP.DEPARTMENT_ID = D.DEPARTMENT_ID )"
					+ "\t\t\t\t\t\tAND PLPC.PRODUCT_ID = PNL.PRODUCT_ID AND PLPC.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID "
					+ "           AND PLPC.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID AND (PLPC.BILLINGMETHOD = ?"
					+ " OR PLPC.BILLINGMETHOD = ?)"
					+ "\t\t\t\t\t\tAND (PLPC.CHARGEWASHESONLYFORCOG = ? OR PLPC.CHARGEWASHESONLYFORCOG = "
					+ " ?) AND PLPC.DATEACTIVE <= ? AND PLPC.DATEINACTIVE >= ?) , "
					+ "\t\t\t\t\t(SELECT PNL.ACTUALDELIVERY FROM PRODUCTLISTPERCUSTOMER PLPC "
					+ " \t\t\t\t\t\tWHERE PLPC.CUSTOMER_ID = "
					+ " \t\t\t\t\t\t\t\t\t(SELECT D.CUSTOMER_ID FROM PACKINGNOTE PN, DISTRIBUTIONPOINT DP, DEPARTMENT D "
					+ " \t\t\t\t\t \t\t\t\tWHERE PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID AND PN.DISTRIBUTIONPOINT_ID=DP.DISTRIBUTIONPOINT_ID"
					+ " AND DP.DEPARTMENT_ID = D.DEPARTMENT_ID )"
					+ "\t\t\t\t\t\tAND PLPC.PRODUCT_ID = PNL.PRODUCT_ID AND PLPC.SIZEDEFINITION_ID = ? "
					+ "           AND PLPC.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID AND (PLPC.BILLINGMETHOD = ?"
					+ " OR PLPC.BILLINGMETHOD = ?) "
					+ "\t\t\t\t\t\tAND (PLPC.CHARGEWASHESONLYFORCOG = ? OR PLPC.CHARGEWASHESONLYFORCOG = "
					+ " ?) AND PLPC.DATEACTIVE <= ? AND PLPC.DATEINACTIVE >= ?), "
					+ " 0) ) ,"
					+ "        PNL.SYSTEMUSER_ID   = ?,"
					+ "        PNL.TIMESTAMP       = ?"
					+ "  WHERE PNL.PACKINGNOTE_ID = ? "
					+ "\t\tAND NOT EXISTS (SELECT 1"
					+ "            FROM DELIVERYSCAN DS"
					+ "          WHERE DS.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID"
					+ "            AND DS.PRODUCT_LINK_ID = PNL.PRODUCT_ID"
					+ "            AND DS.SIZEDEFINITION_LINK_ID = PNL.SIZEDEFINITION_ID"
					+ "            AND DS.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID)"
					+ "    AND PNL.SCANNEDBUNDLES = ?"
					;

			// The parameter order must follow the placeholders: billing methods, COG flags and the
			// two active dates for the exact-size lookup, then the star size id and the same six
			// values for the fallback, then user, timestamp, packing note and bundle count.
			stmtUpdate = con.prepareStatement(sqlUpdate);
			int idx = 1;
			stmtUpdate.setInt(idx++, 3);
			stmtUpdate.setInt(idx++, 4);
			stmtUpdate.setInt(idx++, 1);
			stmtUpdate.setInt(idx++, 3);
			stmtUpdate.setDate(idx++, currentDate);
			stmtUpdate.setDate(idx++, currentDate);
			stmtUpdate.setLong(idx++, sizeStarID);
			stmtUpdate.setInt(idx++, 3);
			stmtUpdate.setInt(idx++, 4);
			stmtUpdate.setInt(idx++, 1);
			stmtUpdate.setInt(idx++, 3);

			stmtUpdate.setDate(idx++, currentDate);
			stmtUpdate.setDate(idx++, currentDate);

			stmtUpdate.setLong(idx++, trans.getSysUserID());
			stmtUpdate.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
			stmtUpdate.setLong(idx++, pnID);
			// Only lines with no delivery scan for the same product, size and finishing method,
			// and with zero scanned bundles, are updated, so lines already filled from scans are
			// left unchanged.
			stmtUpdate.setInt(idx++, 0);
			stmtUpdate.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				if (stmtUpdate != null) {
					stmtUpdate.close();
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	@Override
	public boolean sameBundleQtyOnAllLinkedNotes(Transaction trans, PackingNoteLine pnl) throws ServerArchipelException {
		Connection con = trans.getConnection();

		PreparedStatement stmtSelect = null;
		ResultSet rs = null;
		try {

			// Collects every line for the same product, size and finishing method across the
			// packing notes grouped under the given bulk note, leaving out notes with origin 14
			// and notes in status "40".
			String sqlSelect
					= "select PNL.BUNDLEQTY, DEP.STANDARDPACKAMOUNT "
					+ " from PACKINGNOTELINE PNL, PACKINGNOTE PN, DISTRIBUTIONPOINT DIP, DEPARTMENT DEP "
					+ " where PN.DISTRIBUTIONPOINT_ID=DIP.DISTRIBUTIONPOINT_ID AND DIP.DEPARTMENT_ID=DEP.DEPARTMENT_ID "
					+ " and PNL.PRODUCT_ID = ? "
					+ " and PNL.SIZEDEFINITION_ID = ?"
					+ " and PNL.FINISHINGMETHOD_ID = ?"
					+ " and PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID and PN.BULKPACKINGNOTE_ID = ?"
					+ " and PN.ORIGIN <> ? and PN.STATUS_ID <> ? ";

			stmtSelect = con.prepareStatement(sqlSelect);
			int idx = 1;
			stmtSelect.setLong(idx++, pnl.getProduct().getID());
			stmtSelect.setLong(idx++, pnl.getSizeDefinition().getID());
			stmtSelect.setLong(idx++, pnl.getFinishingMethod().getID());
			// The note's own id is matched against BULKPACKINGNOTE_ID, so pnl's packing note must
			// be the bulk note.
			stmtSelect.setLong(idx++, pnl.getPackingNote().getID());
			stmtSelect.setInt(idx++, 14);
			stmtSelect.setLong(idx++, deliveryService.getStatus(trans, "PN", "40").getID());

			rs = stmtSelect.executeQuery();
			boolean firstPNL = true;
			boolean standardPackAmount = true;
			int prevBundle = 0;
			// Rows with a bundle quantity of 0 or 1 are skipped in the comparison. Otherwise the
			// result is false as soon as a bundle quantity or standard pack flag differs from the
			// earlier rows. An empty result, or an error passed to the handler, returns true.
			while (rs.next()) {
				if (firstPNL) {
					firstPNL = false;
					if (rs.getInt(1) > 1) {
						prevBundle = rs.getInt(1);
					}

					standardPackAmount = "Y".equals(rs.getString(2));
				}

				// On the first row with a bundle quantity above 1, prevBundle is 0 only when that
				// first row had 1 or less, so that row returns false at once.
				if (rs.getInt(1) > 1 && (prevBundle != rs.getInt(1) || standardPackAmount != ("Y".equals(rs.getString(2))))) {
					return false;
				} else if (rs.getInt(1) > 1) {
					prevBundle = rs.getInt(1);
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs);
				if (stmtSelect != null) {
					stmtSelect.close();
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return true;
	}

  /**
   * Returns false when the module check throws, after the error is logged.
   */
  private boolean hasCustomerPackingNote() {
    boolean hasCustomerPackingNote = false;
    try {
      hasCustomerPackingNote = AppServer.getInstance().hasModule("CUSTOMERPACKINGNOTE");
    } catch (Exception ex) {
      ExceptionHandlerServer.handleWithLogOnly(ex, getResourceBundle().getString("Generate_packing"));
    }
    return hasCustomerPackingNote;
  }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<PackingNoteLine> getLinesForLinenReduction(Transaction trans, long productID, long sizeID,
            ArrayList<Long> packingNotesIDs) throws ServerArchipelException {
        // An empty ID list would produce an IN condition with no placeholders, so it returns an
        // empty list instead of querying.
        if (ABSUtil.isEmpty(packingNotesIDs)) {
            return Collections.emptyList();
        }

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<PackingNoteLine> lines = null;
        try {
            // FOR UPDATE OF PN.NOTENUMBER locks the selected rows until the transaction ends, so
            // the reduction that follows works on values that no concurrent writer can change.
            // PNL.PACKINGNOTE_ID is matched with a generated IN condition holding one placeholder
            // per ID; its split form keeps each list within the database's IN-list limit.
            String sqlStatement = new StringBuilder()
                    .append("SELECT PNL.PACKINGNOTELINE_ID, ")
                    .append("       PNL.TOBEDELIVEREDAMOUNT, ")
                    .append("       PNL.DELIVEREDAMOUNT, ")
                    .append("       PNL.ACTUALDELIVERY, ")
                    .append("       PNL.DELIVEREDCOGQTY, ")
                    .append("       PNL.BUNDLEQTY, ")
                    .append("       PNL.PACKINGNOTE_ID, ")
                    .append("       PN.NOTENUMBER, ")
                    .append("       PN.REDUCEFACTOR, ")
                    .append("       PN.DELIVERYDATE, ")
                    .append("\t\t\t\tDP.DISTRIBUTIONPOINTNUMBER, ")
                    .append("\t\t\t\tDEP.DEPARTMENTNUMBER, ")
                    .append("\t\t\t\tDEP.STANDARDPACKAMOUNT, ")
                    .append("\t\t\t\tC.CUSTOMERNUMBER ")
                    .append("  FROM PACKINGNOTELINE PNL, ")
                    .append("        PACKINGNOTE PN,  ")
                    .append("\t\t\t\tCUSTOMER C,")
                    .append("        DEPARTMENT DEP, ")
                    .append("        DISTRIBUTIONPOINT DP ")
                    .append(" WHERE PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID ")
                    .append("   AND PNL.PRODUCT_ID = ? ")
                    .append("   AND PNL.SIZEDEFINITION_ID = ? ")
                    .append("   AND ")
                    .append(ABSUtil.prepareConditionsForSqlInSplitted("PNL.PACKINGNOTE_ID",
                            packingNotesIDs.size()))
                    .append(" ")
                    .append("   AND PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID ")
                    .append("   AND DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID ")
                    .append("   AND DEP.CUSTOMER_ID = C.CUSTOMER_ID ")
                    .append(" FOR UPDATE OF PN.NOTENUMBER").toString();
            stmt = con.prepareStatement(sqlStatement);
            // Parameters must be bound in SQL order: product, size, then one ID for each entry in
            // packingNotesIDs, in list order.
            int index = 1;
            stmt.setLong(index++, productID);
            stmt.setLong(index++, sizeID);
            for (Long id : packingNotesIDs) {
                stmt.setLong(index++, id);
            }
            rs = stmt.executeQuery();
            lines = new ArrayList<PackingNoteLine>();
            while (rs.next()) {
                // Columns are read by position, so this order must match the SELECT list exactly.
                // STANDARDPACKAMOUNT is a 'Y'/'N' flag; anything other than "Y", NULL included,
                // reads as false.
                index = 1;
                PackingNoteLine line = new PackingNoteLine(rs.getLong(index++));
                line.setToBeDeliveredAmount(rs.getInt(index++));
                line.setDeliveredAmount(rs.getInt(index++));
                line.setActualDelivery(rs.getInt(index++));
                line.setDeliveredCogQty(rs.getInt(index++));
                line.setBundleQty(rs.getInt(index++));
                line.setPackingNote(new PackingNote(rs.getLong(index++)));
                line.getPackingNote().setNoteNumber(rs.getLong(index++));
                line.getPackingNote().setReduceFactor(rs.getInt(index++));
                line.getPackingNote().setDeliveryDate(rs.getDate(index++));
                line.getPackingNote().setDistributionPoint(new DistributionPoint());
                line.getPackingNote().getDistributionPoint().setDistributionPointNumber(rs.getLong(index++));
                line.getPackingNote().getDistributionPoint().setDepartment(new Department());
                line.getPackingNote().getDistributionPoint().getDepartment().setNumber(rs.getLong(index++));
                line.getPackingNote().getDistributionPoint().getDepartment()
                        .setStandardPackAmount("Y".equals(rs.getString(index++)));
                line.getPackingNote().getDistributionPoint().getDepartment().setCustomer(new Customer());
                line.getPackingNote().getDistributionPoint().getDepartment().getCustomer().setNumber(rs.getLong(index++));
                lines.add(line);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Stays null if ExceptionHandlerServer.handle returns instead of throwing.
        return lines;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updatePNLForLinenSmoothener(Transaction trans, PackingNoteLine pnl) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmtUpdate = null;
        ResultSet rs = null;

        try {

            // DELIVEREDAMOUNT and ACTUALDELIVERY take the new to-be-delivered amount only when
            // they are already non-zero, so a line not yet delivered stays at 0. DELIVEREDCOGQTY
            // is cut by the reduce quantity but never goes below 0. For example, 10 cogs with a
            // reduction of 4 gives 6, and with a reduction of 12 gives 0.
            String sqlUpdate = "update PACKINGNOTELINE "
                               + "\t\t set REDUCEQUANTITY = ?, "
                               + "\t\t \t\t TOBEDELIVEREDAMOUNT = ?, "
                               + "\t\t \t\t DELIVEREDAMOUNT = (case                                when DELIVEREDAMOUNT <> 0 then                                 ?                                else                                 0                              end), "
                               + "\t\t \t\t ACTUALDELIVERY = (case                                when ACTUALDELIVERY <> 0 then                                 ?                                else                                 0                              end), "
                               + "\t\t \t\t DELIVEREDCOGQTY = (case                                when DELIVEREDCOGQTY <> 0 and DELIVEREDCOGQTY - ? > 0 then                                 DELIVEREDCOGQTY - ?                                else                                 0                              end), "
                               + "\t\t\t\t SYSTEMUSER_ID = ?, "
                               + "\t\t\t\t TIMESTAMP = ? "
                               + "  where PACKINGNOTELINE_ID = ? ";

            stmtUpdate = con.prepareStatement(sqlUpdate);
            int idx = 1;
            // The binding order follows the placeholders. The to-be-delivered amount is bound
            // three times (the plain column and both CASE branches), and the reduce quantity three
            // times (the column and twice in the cog CASE).
            stmtUpdate.setInt(idx++, pnl.getReduceQuantity());
            stmtUpdate.setInt(idx++, pnl.getToBeDeliveredAmount());
            stmtUpdate.setInt(idx++, pnl.getToBeDeliveredAmount());
            stmtUpdate.setInt(idx++, pnl.getToBeDeliveredAmount());
            stmtUpdate.setInt(idx++, pnl.getReduceQuantity());
            stmtUpdate.setInt(idx++, pnl.getReduceQuantity());
            stmtUpdate.setLong(idx++, trans.getSysUserID());
            stmtUpdate.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            stmtUpdate.setLong(idx++, pnl.getID());
            stmtUpdate.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                if (stmtUpdate != null) {
                    stmtUpdate.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

	@Override
	public void updateBulkPNLForLinenSmoothener(Transaction trans, long bulkPNID) throws ServerArchipelException {
		Connection con = trans.getConnection();
         PreparedStatement stmtUpdate = null;
         ResultSet rs = null;
         
         
         try { 
             
        	 // Rebuilds the bulk note's own lines as the totals of the matching lines on its
        	 // member notes. A member line matches on product, size definition and finishing
        	 // method. The bulk note itself is left out of the sums by PACKINGNOTE_ID <>
        	 // BULKPACKINGNOTE_ID, so its old values never feed back into the new total.
        	 // Delivered, actual delivery and cog quantities are summed only where the bulk line
        	 // already holds a non-zero value; a zero stays zero. With no matching member line,
        	 // sum() yields NULL, so the column becomes NULL rather than 0.
        	 String sqlUpdate =  
        			"update PACKINGNOTELINE PNL\r\n" + 
        			"   set PNL.REDUCEQUANTITY      = (select sum(L.REDUCEQUANTITY)\r\n" + 
        			"                                    from PACKINGNOTELINE L, PACKINGNOTE P\r\n" + 
        			"                                   where L.PACKINGNOTE_ID = P.PACKINGNOTE_ID\r\n" + 
        			"                                     and P.BULKPACKINGNOTE_ID = ?\r\n" + 
        			"                                     and P.PACKINGNOTE_ID <> P.BULKPACKINGNOTE_ID\r\n" + 
        			"                                     and L.PRODUCT_ID = PNL.PRODUCT_ID\r\n" + 
        			"                                     and L.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID\r\n" + 
        			"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tand L.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID),\r\n" + 
        			"       PNL.TOBEDELIVEREDAMOUNT = (select sum(L.TOBEDELIVEREDAMOUNT)\r\n" + 
        			"                                    from PACKINGNOTELINE L, PACKINGNOTE P\r\n" + 
        			"                                   where L.PACKINGNOTE_ID = P.PACKINGNOTE_ID\r\n" + 
        			"                                     and P.BULKPACKINGNOTE_ID = ?\r\n" + 
        			"                                     and P.PACKINGNOTE_ID <> P.BULKPACKINGNOTE_ID\r\n" + 
        			"                                     and L.PRODUCT_ID = PNL.PRODUCT_ID\r\n" + 
        			"                                     and L.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID\r\n" + 
        			"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tand L.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID),\r\n" + 
        			"       PNL.DELIVEREDAMOUNT = (case\r\n" + 
        			"                           when PNL.DELIVEREDAMOUNT <> 0 then\r\n" + 
        			"                            (select sum(L.DELIVEREDAMOUNT)  \r\n" + 
        			"   \t\t\t\t\t\t\t\t\t\t\t\t\t\tfrom PACKINGNOTELINE L, PACKINGNOTE P  \r\n" + 
        			"  \t\t\t\t\t\t\t\t\t\t\t\t\t\t where L.PACKINGNOTE_ID = P.PACKINGNOTE_ID  \r\n" + 
        			"    \t\t\t\t\t\t\t\t\t\t\t\t\t\t and P.BULKPACKINGNOTE_ID = ?  \r\n" + 
        			"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t and P.PACKINGNOTE_ID <> P.BULKPACKINGNOTE_ID  \r\n" + 
        			"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t and L.PRODUCT_ID = PNL.PRODUCT_ID  \r\n" + 
        			"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t and L.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID\r\n" + 
        			"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t and L.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID)\r\n" + 
        			"                           else\r\n" + 
        			"                            0\r\n" + 
        			"                         end),\r\n" + 
        			"       PNL.ACTUALDELIVERY = (case\r\n" + 
        			"                           when PNL.ACTUALDELIVERY <> 0 then\r\n" + 
        			"                            (select sum(L.ACTUALDELIVERY)  \r\n" + 
        			"   \t\t\t\t\t\t\t\t\t\t\t\t\t\tfrom PACKINGNOTELINE L, PACKINGNOTE P  \r\n" + 
        			"  \t\t\t\t\t\t\t\t\t\t\t\t\t\t where L.PACKINGNOTE_ID = P.PACKINGNOTE_ID  \r\n" + 
        			"    \t\t\t\t\t\t\t\t\t\t\t\t\t\t and P.BULKPACKINGNOTE_ID = ?  \r\n" + 
        			"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t and P.PACKINGNOTE_ID <> P.BULKPACKINGNOTE_ID  \r\n" + 
        			"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t and L.PRODUCT_ID = PNL.PRODUCT_ID  \r\n" + 
        			"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t and L.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID\r\n" + 
        			"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t and L.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID)\r\n" + 
        			"                           else\r\n" + 
        			"                            0\r\n" + 
        			"                         end),\r\n" + 
        			"       PNL.DELIVEREDCOGQTY = (case\r\n" + 
        			"                           when PNL.DELIVEREDCOGQTY <> 0 then\r\n" + 
        			"                            (select sum(L.DELIVEREDCOGQTY)  \r\n" + 
        			"   \t\t\t\t\t\t\t\t\t\t\t\t\t\tfrom PACKINGNOTELINE L, PACKINGNOTE P  \r\n" + 
        			"  \t\t\t\t\t\t\t\t\t\t\t\t\t\t where L.PACKINGNOTE_ID = P.PACKINGNOTE_ID  \r\n" + 
        			"    \t\t\t\t\t\t\t\t\t\t\t\t\t\t and P.BULKPACKINGNOTE_ID = ?  \r\n" + 
        			"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t and P.PACKINGNOTE_ID <> P.BULKPACKINGNOTE_ID  \r\n" + 
        			"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t and L.PRODUCT_ID = PNL.PRODUCT_ID  \r\n" + 
        			"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t and L.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID\r\n" + 
        			"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t and L.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID)\r\n" + 
        			"                           else\r\n" + 
        			"                            0\r\n" + 
        			"                         end),\r\n" + 
        			"       PNL.SYSTEMUSER_ID       = ?,\r\n" + 
        			"       PNL.TIMESTAMP           = ?\r\n" + 
					" where PNL.PACKINGNOTE_ID = ?";

            stmtUpdate = con.prepareStatement(sqlUpdate);
            int idx = 1;
            // The bulk note ID fills all five subqueries and the final WHERE clause. The order
            // must follow the placeholders: five subqueries, user, timestamp, then the bulk note
            // ID again.
            stmtUpdate.setLong(idx++, bulkPNID);
            stmtUpdate.setLong(idx++, bulkPNID);
            stmtUpdate.setLong(idx++, bulkPNID);
            stmtUpdate.setLong(idx++, bulkPNID);
            stmtUpdate.setLong(idx++, bulkPNID);
            stmtUpdate.setLong(idx++, trans.getSysUserID());
            stmtUpdate.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            stmtUpdate.setLong(idx++, bulkPNID);
            stmtUpdate.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                if (stmtUpdate != null) {
                    stmtUpdate.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
		
	}

	
	 /**
     * {@inheritDoc}
     */
    @Override
    public void sendIncidentalInventory(Transaction trans, long fromCustomerNo, long toCustomerNo, long emailReceiverID, int sortOrder, 
        long absLogProcessJobID, boolean exportToFolder) throws SQLException{
        Connection conn = null;
        CallableStatement stmt = null;
        conn = trans.getConnection();
        try{
            // The procedure call takes seven arguments when exporting to a folder and eight
            // otherwise. In the second case the extra trailing argument is bound to NULL below,
            // and the placeholder count must stay in step with that.
            stmt = conn.prepareCall("{call pack_incidentalinventory.send_incidental_inv(?, ?, ?, ?, ?, ?, ?" 
                        + (exportToFolder ? ")}" : ", ?)}"));
            int idx = 1;
            stmt.setLong(idx++, fromCustomerNo);
            stmt.setLong(idx++, toCustomerNo);
            stmt.setLong(idx++, emailReceiverID);
            stmt.setInt(idx++, sortOrder);
            stmt.setLong(idx++, absLogProcessJobID);
            // Business unit and user profile come from the session, not from the transaction.
            stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            if(!exportToFolder){
                stmt.setNull(idx++, Types.VARCHAR);
            }
            stmt.execute();
        } finally{
            DbUtils.close(stmt);
        }
    }

    /**
     * Deletes the lines on bulk packing note
     * 
     * @param trans
     *            Transaction container containing connection and system user id
     * @param bulkPackingNote
     *            - the bulk packing note whose lines are to be deleted
     * 
     * 
     * @throws ServerArchipelException
     *             when there is an error
     */
	@Override
	public void deleteLinesOnBulkPackingNote(Transaction trans, PackingNote bulkPackingNote) throws ServerArchipelException {
		Connection con = trans.getConnection();
        PreparedStatement stmt = null;

        try {
            String sql =  "DELETE FROM PACKINGNOTELINE PNL " 
						+ "WHERE PNL.PACKINGNOTE_ID = ?";

            stmt = con.prepareStatement(sql);
            stmt.setLong(1, bulkPackingNote.getID());

            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
	}

	
	/**
     * Marks that all products of a packing note are already sent
     * 
     * @param trans
     *            - transaction
     * @param packingNote
     *            - the packing note
     * 
     * @throws ServerArchipelException
     *             - when an error occurs
     */
    @Override
	public void updateDeliveredWithOrderedAllPackingNoteLines(Transaction trans, PackingNote packingNote) throws ServerArchipelException {
		Connection con = trans.getConnection();
        PreparedStatement stmt = null;

        try {
            // Sets delivered equal to to-be-delivered only for lines whose product and finishing
            // method appear in the customer's product list active today, with CODEUNIQUELY = 'N'.
            // The size must match the list entry, unless the line's size definition has code '*',
            // which matches any size. Lines with no such entry are left unchanged.
            String sql = "UPDATE PACKINGNOTELINE PNL\r\n" + 
            		"   SET PNL.DELIVEREDAMOUNT = PNL.TOBEDELIVEREDAMOUNT\r\n" + 
            		" WHERE PNL.PACKINGNOTELINE_ID IN\r\n" + 
            		"       (SELECT PNL.PACKINGNOTELINE_ID\r\n" + 
            		"          FROM PACKINGNOTELINE        PNL,\r\n" + 
            		"               PRODUCTLISTPERCUSTOMER PLPC,\r\n" + 
            		"               PACKINGNOTE            PN,\r\n" + 
            		"               DISTRIBUTIONPOINT      DP,\r\n" + 
            		"               DEPARTMENT             D,\r\n" + 
            		"               SIZEDEFINITION         SD\r\n" + 
            		"         WHERE PNL.PRODUCT_ID = PLPC.PRODUCT_ID\r\n" + 
            		"           AND PNL.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\r\n" + 
            		"           AND PNL.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID\r\n" + 
            		"           AND PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n" + 
            		"           AND PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID\r\n" + 
            		"           AND DP.DEPARTMENT_ID = D.DEPARTMENT_ID\r\n" + 
            		"           AND D.CUSTOMER_ID = PLPC.CUSTOMER_ID\r\n" + 
            		"           AND (PNL.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID OR\r\n" + 
            		"               SD.CODE = '*')\r\n" + 
            		"           AND PLPC.DATEACTIVE <= ?\r\n" + 
            		"           AND PLPC.DATEINACTIVE > ?\r\n" + 
            		"           AND PLPC.CODEUNIQUELY = 'N'\r\n" + 
            		"           AND PNL.PACKINGNOTE_ID = ?)\r\n";

            stmt = con.prepareStatement(sql);
            
            // Both bounds use today's date: active from on or before today, inactive only after
            // today.
            stmt.setDate(1, new Date(System.currentTimeMillis()));
            stmt.setDate(2, new Date(System.currentTimeMillis()));
            stmt.setLong(3, packingNote.getID());

            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
	}

	/**
     * Updates the ordered quantities on packing note lines. Also calculates the variation
     * between the standard amount and the given quantity.
     * 
     * @param trans
     *            - transaction
     * @param quantity
     *            - the quantity to set, gotten from the order entry.
     * @param pnlID
     *            - the packing note line which gets the quantity
     * @throws ServerArchipelException
     *             when an error occurs
     */
	@Override
	public void updateOrderedQuantitiesOnPNL(Transaction trans, int quantity, long pnlID) throws ServerArchipelException {
		Connection con = trans.getConnection();
        PreparedStatement stmt = null;

        try {
            // The variation is the new quantity minus the stored standard amount. For example, a
            // quantity of 12 against a standard of 10 stores 2, and a quantity of 7 stores -3.
            String sqlStatement = "UPDATE PACKINGNOTELINE PNL " 
							      + "   SET PNL.VARIATIONAMOUNT     = ? - PNL.STANDARDAMOUNT, "
							      + "       PNL.TOBEDELIVEREDAMOUNT = ?, "
							      + "       PNL.ORIGIN\t\t\t\t\t\t\t= ?, "
							      + "       PNL.TIMESTAMP           = ?, "
							      + "       PNL.SYSTEMUSER_ID       = ? "
							      + " WHERE PNL.PACKINGNOTELINE_ID = ? ";
			
			stmt = con.prepareStatement(sqlStatement);

	        int index = 1;		
		    // The quantity is bound twice, once for the variation and once for to-be-delivered.
		    stmt.setInt(index++, quantity);
	        stmt.setInt(index++, quantity);
	        stmt.setInt(index++, 1); // Origin
	        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
	        stmt.setLong(index++, trans.getSysUserID());
			stmt.setLong(index++, pnlID);
			stmt.executeUpdate();
			
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
	}

	/**
	 * Checks whether the packing note has lines with an amount still to be delivered
     * 
     * @param trans
     *            - transaction
	 * @param packingNoteID
	 * 			  - the packing note ID
	 * 
	 * @throws ServerArchipelException
     *             - when an error occurs
	 */
	@Override
	public boolean existOutstandingLines(Transaction trans, long packingNoteID) throws ServerArchipelException {
		Connection con = trans.getConnection();
        PreparedStatement stmt = null;
		ResultSet rs = null;

        try {
            // A line is outstanding when to-be-delivered exceeds delivered. A line with either
            // value NULL never counts, because the comparison is not true.
            String sqlStatement = " select 1 from PACKINGNOTELINE PNL "
            				  + " where PNL.PACKINGNOTE_ID = ? "
            				  + " and (PNL.TOBEDELIVEREDAMOUNT - PNL.DELIVEREDAMOUNT > 0) ";

            stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, packingNoteID);
			rs = stmt.executeQuery();
            // The first row is enough; the query does not need every outstanding line.
            if(rs.next()){
            	return true;
            }
        } catch (SQLException e){
        	ExceptionHandlerServer.handle(e);
        } finally{
            DbUtils.close(rs, stmt);
        }
		// Also reached after a handled SQLException, if the handler returns instead of throwing.
		return false;
	}
}
