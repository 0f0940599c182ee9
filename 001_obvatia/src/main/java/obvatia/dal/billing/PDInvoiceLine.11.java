package obvatia.dal.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.CostCenterInvoiceLine;
import obvatia.bl.billing.CostCenterReport;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Language;
import obvatia.bl.product.Product;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Reads invoice-line data with hand-written SQL for billing, cost center reporting, the
 * lost-customer record and the Rotaform export. Every method takes its connection from the
 * caller's Transaction and never commits. Each method closes its own statement and result set.
 */
@Repository
public final class PDInvoiceLine extends PersistenceDelegate<InvoiceLine> implements IPDInvoiceLine {
  // ****************************************************************************************
  // ****************************************************************************************
  /**
   * Return the delivered qty for the Soilticketline of a Maintenance Order.
   *
   * @param trans
   * @param int_SoilticketLineID
   * @return double
   */
  @Override
  public double getDeliveryQtyForSoilTicketLine(Transaction trans, long int_SoilticketLineID) throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try{
      String sqlStatement = "select ilp.deliveredqty " +
          "from invoiceline il, invoicelineproduct ilp, invoiceheader ih, soilticketline sl, soilticket sh " +
          "where sh.soilticket_id = sl.soilticket_id " +
          "      and sh.invoicenumber = ih.invoicenumber " +
          "      and ih.invoiceheader_id = il.invoiceheader_id " +
          "      and il.linenumber = sl.invoicelinenumber " +
          "      and ilp.invoiceline_id = il.invoiceline_id " +
          "      and sl.soilticketline_id = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, int_SoilticketLineID);
      rs = stmt.executeQuery();
      // If no invoice line is linked to the soil ticket line, the result is 0, the same as a real
      // zero delivery.
      if (!rs.next()){
        return 0;
      }
      return rs.getDouble(1);
    }catch(Exception e){
      ExceptionHandlerServer.handle(e);
      return 0;
    }finally{
      DbUtils.close(rs, stmt);
    }
  }

  // ****************************************************************************************
  // ****************************************************************************************
  /**
   * Return the total of overAmount for normal invoicelines + special normal.
   *
   * @param trans
   * @param long_InvoiceHeaderID
   * @param str_CrtSpecialChargeCode
   * @return double
   */
  @Override
  public double getOverAmountForInvAmtDependentSpecialCharge(
          Transaction trans
          , long long_InvoiceHeaderID
          , String str_CrtSpecialChargeCode) throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try{
      double dblOverAmountNormalLines = 0;
      String sqlStatement = "select SUM(A.AMOUNT) FROM INVOICELINE A WHERE A.INVOICEHEADER_ID = ? and " +
          " A.EXTEND = 'Y' AND A.INVOICELINETYPE_ID <> ? AND " +
          " A.INVOICELINETYPE_ID <> ? and A.INVOICELINETYPE_ID <> ? " ;
      // This counts special-charge lines only when the charge has no min or max invoice amount
      // (both null or 0). A charge with a limit is counted only when its line type is linked to
      // exactly one charge carrying the given code.
      String sqlStatement2 = "select SUM(A.AMOUNT) FROM INVOICELINE A,SPECIALCHARGE SP where A.INVOICEHEADER_ID = ? and " +
          "A.EXTEND = 'Y' and A.INVOICELINETYPE_ID = ? AND " +
          " A.CODE = SP.CODE AND (nvl(SP.MININVOICEAMOUNT, 0) = 0 AND nvl(SP.MAXINVOICEAMOUNT, 0) = 0 or " +
          " ((SP.MININVOICEAMOUNT IS NOT NULL or SP.MAXINVOICEAMOUNT IS NOT NULL) AND " +
          "  (select count(1) from INVOICELINETYPECHARGE ILTC, SPECIALCHARGE SC " +
          " \twhere ILTC.INVOICELINETYPE_ID = A.INVOICELINETYPE_ID and " +
          "ILTC.SPECIALCHARGE_ID = SC.SPECIALCHARGE_ID and SC.CODE = ?) = 1)) ";
      stmt = con.prepareStatement(sqlStatement);
      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      stmt.setLong(index++, long_InvoiceHeaderID);
      stmt.setInt(index++, 16);
      stmt.setInt(index++, 18);
      stmt.setInt(index++, 17);
      rs = stmt.executeQuery();
      // SUM over no rows returns one row holding NULL. The wasNull check keeps that from being
      // added as 0 by accident and leaves the total unchanged.
      if (rs.next()){
        long overAmountNormalLines = rs.getLong(1);
        if (!rs.wasNull()){
          dblOverAmountNormalLines = dblOverAmountNormalLines + overAmountNormalLines;
        }
      }
      //overamount for rysing normal challenge, taking into account min/max invoice amount.
      stmt.close();
      stmt = con.prepareStatement(sqlStatement2);
      index = 1;
      stmt.setLong(index++, long_InvoiceHeaderID);
      stmt.setInt(index++, 16);
      // The third placeholder is the code used in the correlated count subquery.
      stmt.setString(index++, str_CrtSpecialChargeCode);
      rs = stmt.executeQuery();
      if (rs.next()){
        long overAmountNormalLines = rs.getLong(1);
        if (!rs.wasNull()){
          dblOverAmountNormalLines = dblOverAmountNormalLines + overAmountNormalLines;
        }
      }
      // The result is the sum of both queries. Either part contributes nothing when it has no
      // rows.
      return dblOverAmountNormalLines;
    }catch(Exception e){
      ExceptionHandlerServer.handle(e);
      return 0;
    }finally{
      DbUtils.close(rs, stmt);
    }
  }

  // ****************************************************************************************
  // ****************************************************************************************
  /**
   * Retrieve the cost center invoice line of an invoice line for a cost center.
   *
   * @param trans
   */
  @Override
  public CostCenterInvoiceLine getCostCenterInvoiceLine(Transaction trans, long int_InvoiceLineID, long int_CostCenter_ID) throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try{
      String sqlStatement = "select CCIL.COSTCENTER_LINK_ID, CC.CODE, CC.DESCRIPTION, CCIL.QUANTITY, CCIL.AMOUNT, CCIL.ORIGINALAMOUNT, CCIL.SYSTEMUSER_ID, CCIL.TIMESTAMP " +
          "from COSTCENTERINVOICELINE CCIL, COSTCENTER CC where CCIL.INVOICELINE_ID = ? and " +
          "CCIL.COSTCENTER_LINK_ID = CC.COSTCENTER_ID and CC.COSTCENTER_ID = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, int_InvoiceLineID);
      stmt.setLong(2, int_CostCenter_ID);
      rs = stmt.executeQuery();
      ArrayList costCenterInvoiceLineList = new ArrayList();
      // Only the first matching row is used. The method returns null when the line has no
      // allocation for this cost center.
      if (rs.next()){
        CostCenterInvoiceLine ccil = new CostCenterInvoiceLine();
        ccil.setCostCenter(new CostCenter(rs.getLong(1)));
        ccil.getCostCenter().setCode(rs.getString(2));
        ccil.getCostCenter().setDescription(rs.getString(3));
        ccil.setQuantity(rs.getDouble(4));
        ccil.setAmount(rs.getDouble(5));
        ccil.setOriginalAmount(rs.getDouble(6));
        ccil.setSystemUserID(rs.getLong(7));
        ccil.setTimestamp(rs.getTimestamp(8));
        return ccil;
      }else{
        return null;
      }
    }catch(Exception e){
      ExceptionHandlerServer.handle(e);
      return null;
    }finally{
      DbUtils.close(rs, stmt);
    }
  }

  // ****************************************************************************************
  // ****************************************************************************************
  /**
   * Retrieve the cost report info of an invoice line for a cost center.
   *
   * @param trans
   */
  @Override
  public CostCenterReport getCostCenterReportLine(Transaction trans, long int_InvoiceLineID, long int_CostCenter_ID) throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try{
      String sqlStatement = "select CRI.COSTCENTER_LINK_ID, CC.CODE, CC.DESCRIPTION, CRI.QUANTITY, CRI.YEAR, CRI.WEEK, CRI.SYSTEMUSER_ID, CRI.TIMESTAMP, " +
          "CRI.AMOUNT, CRI.MINIMUMQTY, CRI.DELIVEREDQTY " +
          "from COSTREPORTINFO CRI, COSTCENTER CC where CRI.INVOICELINE_ID = ? and " +
          "CRI.COSTCENTER_LINK_ID = CC.COSTCENTER_ID and CC.COSTCENTER_ID = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, int_InvoiceLineID);
      stmt.setLong(2, int_CostCenter_ID);
      rs = stmt.executeQuery();
      // Only the first row is mapped. Null means no cost report info exists for this line and cost
      // center.
      if (rs.next()){
        CostCenterReport cri = new CostCenterReport();
        cri.setCostCenter(new CostCenter(rs.getLong(1)));
        cri.getCostCenter().setCode(rs.getString(2));
        cri.getCostCenter().setDescription(rs.getString(3));
        cri.setQuantity(rs.getDouble(4));
        cri.setYear(rs.getInt(5));
        cri.setWeek(rs.getInt(6));
        cri.setSystemUserID(rs.getLong(7));
        cri.setTimestamp(rs.getTimestamp(8));
        cri.setAmount(rs.getDouble(9));
        cri.setMinimumQty(rs.getDouble(10));
        cri.setDeliveredQty(rs.getDouble(11));
        return cri;
      }else{
        return null;
      }
    }catch(Exception e){
      ExceptionHandlerServer.handle(e);
      return null;
    }finally{
      DbUtils.close(rs, stmt);
    }
  }

  // ****************************************************************************************
  // ****************************************************************************************
  /**
   * Retrieve the sum of amounts & quantities for all invoice lines related to a specific tax
   * and a specific cost center with an alternative tax
   * Note that this is is costcenterReportinfo.
   * We return null if not found.
   *
   * @param trans
   * @param long_InvoiceHeaderID
   * @param str_TaxGroupCode
   * @param long_CostCenterID
   */
  @Override
  public ArrayList getSumAmountAndQtyForTaxAndCostCenter(
      Transaction trans
      , long long_InvoiceHeaderID
      , String str_TaxGroupCode
      , long long_CostCenterID
      , int int_Year
      , int int_Week) throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try{
      // The count runs first because SUM over no rows gives NULL, which getDouble reads as 0. A
      // zero count returns null instead, so "no lines" stays distinct from "lines summing to
      // zero".
      String sqlStatement =  "select count(CRI.INVOICELINE_ID) " +
          "from COSTREPORTINFO CRI, INVOICELINE IL where CRI.INVOICELINE_ID = IL.INVOICELINE_ID and "
          + "     IL.INVOICEHEADER_ID = ? and CRI.COSTCENTER_LINK_ID = ? and "
          + "     IL.TAXGROUPCODE = ? AND IL.EXTEND = 'Y' AND CRI.YEAR = ? AND CRI.WEEK = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, long_InvoiceHeaderID);
      stmt.setLong(2, long_CostCenterID);
      stmt.setString(3, str_TaxGroupCode);
      stmt.setInt(4, int_Year);
      stmt.setInt(5, int_Week);
      rs = stmt.executeQuery();
      if (!rs.next()){
        return null;
      }
      if (rs.getInt(1) == 0){
        return null;
      }
      stmt.close();
      sqlStatement =  "select sum(CRI.AMOUNT), SUM(CRI.QUANTITY) " +
          "from COSTREPORTINFO CRI, INVOICELINE IL where CRI.INVOICELINE_ID = IL.INVOICELINE_ID and "
          + "     IL.INVOICEHEADER_ID = ? and CRI.COSTCENTER_LINK_ID = ? and "
          + "     IL.TAXGROUPCODE = ? AND IL.EXTEND = 'Y' AND CRI.YEAR = ? AND CRI.WEEK = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, long_InvoiceHeaderID);
      stmt.setLong(2, long_CostCenterID);
      stmt.setString(3, str_TaxGroupCode);
      stmt.setInt(4, int_Year);
      stmt.setInt(5, int_Week);
      rs = stmt.executeQuery();
      if (!rs.next()){
        return null;
      }

      // The list always holds exactly two Doubles: the amount at index 0 and the quantity at index
      // 1.
      ArrayList amtAndQty = new ArrayList();
      amtAndQty.add(Double.valueOf(rs.getDouble(1)));
      amtAndQty.add(Double.valueOf(rs.getDouble(2)));
      return amtAndQty;
    }catch(Exception e){
      ExceptionHandlerServer.handle(e);
      return null;
    }finally{
      DbUtils.close(rs, stmt);
    }
  }

  // ****************************************************************************************
  // ****************************************************************************************
  /**
   * Retrieve the sum of amounts & quantities for all invoice lines related to a specific tax
   * and a specific cost center with an alternative tax
   * Note that this is is costcenterInvoiceLine.
   * We return null if not found.
   *
   * @param trans
   * @param long_InvoiceHeaderID
   * @param str_TaxGroupCode
   * @param long_CostCenterID
   */
  @Override
  public ArrayList getSumAmountAndQtyForTaxAndCostCenter(
      Transaction trans
      , long long_InvoiceHeaderID
      , String str_TaxGroupCode
      , long long_CostCenterID) throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try{
      // The count runs first for the same reason as the cost report version: no matching lines
      // returns null rather than two zeros.
      String sqlStatement =  "select count(CCIL.INVOICELINE_ID) " +
          " from COSTCENTERINVOICELINE CCIL, INVOICELINE IL where CCIL.INVOICELINE_ID = IL.INVOICELINE_ID and "
          + "      IL.INVOICEHEADER_ID = ? and CCIL.COSTCENTER_LINK_ID = ? and "
          + "      IL.TAXGROUPCODE = ? AND IL.EXTEND = 'Y' ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, long_InvoiceHeaderID);
      stmt.setLong(2, long_CostCenterID);
      stmt.setString(3, str_TaxGroupCode);
      rs = stmt.executeQuery();
      if (!rs.next()){
        return null;
      }
      if (rs.getInt(1) == 0){
        return null;
      }
      stmt.close();
      sqlStatement =  "select sum(CCIL.AMOUNT), SUM(CCIL.QUANTITY) " +
          "from COSTCENTERINVOICELINE CCIL, INVOICELINE IL where CCIL.INVOICELINE_ID = IL.INVOICELINE_ID and "
          + "      IL.INVOICEHEADER_ID = ? and CCIL.COSTCENTER_LINK_ID = ? and "
          + "      IL.TAXGROUPCODE = ? AND IL.EXTEND = 'Y' ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, long_InvoiceHeaderID);
      stmt.setLong(2, long_CostCenterID);
      stmt.setString(3, str_TaxGroupCode);
      rs = stmt.executeQuery();
      if (!rs.next()){
        return null;
      }

      // Index 0 is the summed amount and index 1 is the summed quantity.
      ArrayList amtAndQty = new ArrayList();
      amtAndQty.add(Double.valueOf(rs.getDouble(1)));
      amtAndQty.add(Double.valueOf(rs.getDouble(2)));
      return amtAndQty;
    }catch(Exception e){
      ExceptionHandlerServer.handle(e);
      return null;
    }finally{
      DbUtils.close(rs, stmt);
    }
  }

  // ****************************************************************************************
  // ****************************************************************************************
  /**
   * Retrieve per product the invoiced amount and the first and last year-week
   * of the cost report lines of the past year for a customer.
   * Needed while recording a lost customer.
   *
   * @param trans
   * @param customerID
   * @return
   */
  @Override
  public ArrayList getLinesToRecordLostCustomer(Transaction trans, long customerID) throws ServerArchipelException{
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList invLines = new ArrayList();
    Date today = new java.sql.Date( System.currentTimeMillis() );
    // Year-weeks are encoded as 100 * year + week, so they sort in time order. Taking one off the
    // year gives the same week one year back. For example, year 5, week 7 gives (5 - 1) * 100 + 7
    // = 407.
    int yearWeek_OneYearInThePast = (ABSUtil.getYearNumberOfWeek(today)-1)*100 + ABSUtil.getWeekNumber(today);
    try{
      // Each line is valued as quantity * (price / pricefactor) * (100 - discount) / 100. For
      // example, qty 10, price 50, pricefactor 5 and 20% discount give 10 * 10 * 80 / 100 = 80.
      // The MIN and MAX use the same 100 * year + week encoding as the cutoff.
      String sqlStatement = "select ILP.PRODUCT_LINK_ID, P.CODE, SUM(CRI.QUANTITY * (IL.PRICE / ILP.PRICEFACTOR) * (100 - IL.DISCOUNTPERCENTAGE)/100), " +
          "MIN(100 * CRI.YEAR + CRI.WEEK), MAX(100 * CRI.YEAR + CRI.WEEK) " +
          "from INVOICELINE IL, INVOICELINEPRODUCT ILP, COSTREPORTINFO CRI,  INVOICEHEADER IH, PRODUCT P " +
          "where IH.DOCUMENTTYPE = ? AND  IH.DELTOCUSTOMER_LINK_ID = ? AND IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID AND  IL.INVOICELINETYPE_ID = ? " +
          "AND  IL.INVOICELINE_ID = CRI.INVOICELINE_ID AND  IL.INVOICELINE_ID = ILP.INVOICELINE_ID AND  ILP.PRODUCT_LINK_ID = P.PRODUCT_ID " +
          "AND IL.PRICE is not null AND 100 * CRI.YEAR + CRI.WEEK >= ? " +
          "GROUP BY ILP.PRODUCT_LINK_ID, P.CODE" +
          "\t ORDER BY P.CODE ";
      // Lines with a null price are excluded, so they add nothing to a product's amount.
      stmt  = con.prepareStatement(sqlStatement);
      // Set parameters
      int index = 1;
      // The bind order must follow the placeholders: document type, customer, line type, then the
      // year-week cutoff.
      stmt.setInt(index++, 1);
      stmt.setLong(index++, customerID);
      stmt.setLong(index++, 2L);
      stmt.setInt(index++, yearWeek_OneYearInThePast);
      rs = stmt.executeQuery();
      while (rs.next()){
        InvoiceLineProduct invoiceLineProduct = new InvoiceLineProduct();
        invoiceLineProduct.setProduct(new Product(rs.getLong(1)));
        invoiceLineProduct.getProduct().setCode(rs.getString(2));
        invoiceLineProduct.setAmount(rs.getDouble(3));
        // first and last year-week are kept in these fields
        invoiceLineProduct.setAbusedQuantity(rs.getInt(4));
        invoiceLineProduct.setBillingMethod(rs.getInt(5));
        invLines.add(invoiceLineProduct);
      }
      // An empty list means no lines matched. Null is returned only after a handled error.
      return invLines;
    }catch(Exception e){
      ExceptionHandlerServer.handle(e);
      return null;
    }finally{
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * If the module lookup fails, the module is treated as absent and the stored type description is
   * used.
   */
  private boolean hasEasyCare() {
    try {
      return AppServer.getInstance().hasModule("EASYCARE");
    }catch(Exception e) {
     return false;
    }
  }

  // ****************************************************************************************
  // ****************************************************************************************
  /**
   * Return all invoicelines of a normal invoice, except those of type 18,
   * for the Rotaform export.
   *
   * @param trans
   * @param long_InvoiceHeaderID
   * @param language
   * @return ArrayList
   */
  @Override
  public ArrayList getLinesRotaformExport_NormalInvoice(
      Transaction trans, long long_InvoiceHeaderID, Language language)
      throws ServerArchipelException{
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList invLines = new ArrayList();
    try{
      // The left outer join keeps lines that have no product row. Their pricefactor comes back
      // NULL. The last column is the plant's suppressprinting flag for the line type, taken from
      // the business unit of the invoice.
      String sqlStatement =
          "select il.invoiceline_id, il.linenumber, il.code, il.description, " +
          "       il.invoicelinetype_id, ilt.type, " +
          "        (select iltd.description from invoicelinetype_desc iltd " +
          "           where iltd.invoicelinetype_id = ilt.invoicelinetype_id and iltd.language_id = ?)," +
          "        il.invoicelinesubtype, il.billedqty, il.price, il.amount, il.discountpercentage" +
          "        , ilp.pricefactor," +
          "        (select pli.suppressprinting \n" +
          "                      from plantinvoicelinetype pli, businessunit bu,invoiceheader h  \n" +
          "                      where h.invoicebusinessunit_id=bu.businessunit_id \n" +
          "                      and bu.plant_id=pli.plant_id \n" +
          "                      and pli.invoicelinetype_id=il.invoicelinetype_id \n" +
          "                     and h.invoiceheader_id=il.invoiceheader_id)" +
          "from invoiceline il left outer join invoicelineproduct ilp on il.invoiceline_id = ilp.invoiceline_id   " +
          "   , invoicelinetype ilt " +
          "where il.invoiceheader_id = ? " +
          "      and il.invoicelinetype_id = ilt.invoicelinetype_id " +
          "      and ilT.Type <> 18 " +
          "order by ilT.Type, il.invoicelinesubtype, IL.LINENUMBER ";
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      // The language is bound first because the description subquery in the select list comes
      // before the invoice header placeholder.
      stmt.setLong(idx++, language.getID());
      stmt.setLong(idx++, long_InvoiceHeaderID);
      int pf = 0;
      InvoiceLineProduct line = null;
      rs = stmt.executeQuery();
      while (rs.next()){
        // The column index restarts for every row. All reads below depend on the select column
        // order.
        idx = 1;
        line = new InvoiceLineProduct(rs.getLong(idx++));
        line.setLineNumber(rs.getInt(idx++));
        line.setCode(rs.getString(idx++));
        line.setDescription(rs.getString(idx++));
        line.setInvoiceLineType(new InvoiceLineType(rs.getLong(idx++)));
        line.getInvoiceLineType().setType(rs.getInt(idx++));
        // For type 11, when the module is present, the description comes from the resource bundle
        // instead of the query. The index is still advanced so the following columns stay aligned.
        if (line.getInvoiceLineType().getType() == 11 && hasEasyCare()){
        	line.getInvoiceLineType().addDescription(new DescriptionObject('X', language, getResourceBundle("InvoiceLineType_Res").getString("invoiceLineTypeEasyCare")));
        	idx++;
        }else{
          line.getInvoiceLineType().addDescription(new DescriptionObject('X', language, rs.getString(idx++)));
        }
        line.setInvoiceLineSubType(rs.getLong(idx++));
        line.setBilledQty(rs.getDouble(idx++));
        line.setPrice(rs.getDouble(idx++));
        line.setAmount(rs.getDouble(idx++));
        line.setDiscountPercentage(rs.getDouble(idx++));
        // A NULL pricefactor, meaning no product row was joined, is marked with -999 so callers
        // can tell it apart from a real factor of 0.
        pf = rs.getInt(idx++);
        if (rs.wasNull()){
          line.setPriceFactor(-999);
        } else {
          line.setPriceFactor(pf);
        }
        // The suppressprinting value from the subquery is stored as the service field. A NULL
        // value reads as 0.
        line.setService(rs.getInt(idx++));
        invLines.add(line);
      }
    }catch(Exception e){
      ExceptionHandlerServer.handle(e);
    }finally{
      DbUtils.close(rs, stmt);
    }
    // On an error, the lines collected so far are returned rather than null.
    return invLines;
  }

}
