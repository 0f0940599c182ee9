package obvatia.dal.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class PricesPDHelper extends MethodObject implements IPricesPDHelper {
  private Session session;

  private boolean hasUnderUse;
  private boolean washCOGPriceSeparate = false;
  private boolean isVEN = false;
  private boolean hasPriceRatification;

  /**
   * Elenxos oti exoun oristi times COG gia plines
   * @param trans Transaction
   * @return boolean
   * @throws ServerArchipelException
   */
  @Override
  public boolean isWashCOGPriceDefined(Transaction trans) throws ServerArchipelException {
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      Connection con = trans.getConnection();

      String sqlStatement = "" +
                            " select count(*)" +
                            " from  GENERALPRICELIST GPL " +
                            " WHERE GPL.CODE = ? AND GPL.PRICETYPE = ? ";

      // PRICETYPE 1 is the value used for the COG price list in every query of this class. Any row
      // with the configured code counts.
      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      stmt.setString(index++, getSSCogPriceTableCode());
      stmt.setLong(index++, 1L);

      rs = stmt.executeQuery();

      if (rs.next()) {
        return rs.getInt(1) > 0;
      }
      else {
        return false;
      }

    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return false; // just to compile it
    }
    finally {
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * Epistrefei ola ta proiontta pou exoun oristi timi COG
   * @param trans Transaction
   * @return ArrayList
   * @throws ServerArchipelException
   */
  @Override
  public ArrayList getAllProductsWithCOGPrice(Transaction trans) throws
      ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList resultArrayList = null;
    String sqlStatement = null;
    final long languageID = this.session.getCurrentLanguage().getID();

    try {
      sqlStatement= "select distinct P.PRODUCT_ID , P.CODE, "+PersistenceDelegate.getCFsDescriptionSubSelect("P.PRODUCT_ID","PRODUCT",String.valueOf(languageID))+
                                                " from PRODUCT P, GENERALWASHPRICE GWP, GENERALPRICELIST GPL  "+
                                                "where  P.TYPEOFMERCHANDISE = " +String.valueOf(2)+
                                                " and GWP.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID "+
                                                " and GWP.PRODUCT_ID = P.PRODUCT_ID "+
                                                " and GPL.CODE = ? "+		// USE RATHER THAN HARDCODE
                                                " and GPL.PRICETYPE = ? ";
      // The extra filter and its parameter are added under the same isVEN condition, which keeps
      // the placeholders and the bindings in step.
      if (isVEN) {
        sqlStatement += " and P.RECORDPASSIVESTOCK = ? ";
      }
      sqlStatement += " order by P.CODE ";

      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      stmt.setString(index++, getSSCogPriceTableCode());
      stmt.setLong(index++, 1L);
      if (isVEN) {
        stmt.setString(index++, "N");//NO.αν είναι VEN βάλε Ν σαν query parameter
      }

      rs = stmt.executeQuery();

      // getFetchSize is only a capacity hint. A driver returning 0 just produces an empty initial
      // capacity, and the list still grows normally.
      resultArrayList = new ArrayList(rs.getFetchSize());

      while (rs.next()) {
        Product product = new Product(rs.getLong(1));
        product.setCode(rs.getString(2));

        product.addDescription(new DescriptionObject('X',
            this.session.getCurrentLanguage(),
            rs.getString(3)));

        resultArrayList.add(product);
      }

      return resultArrayList;
    }
    catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
      // ExceptionHandlerServer.handle is expected to throw, so this return is reached only if it
      // does not. Callers then receive null rather than an empty list.
      return null; // just to compile it
    }
    finally {
            DbUtils.close(rs, stmt);
    }
  }

  /**
   *
   * @param trans Transaction
   * @param productID long
   * @return ArrayList
   * @throws ServerArchipelException
   */
  @Override
  public ArrayList getAllSizesWithCOGPrice(Transaction trans,
                                           long productID) throws
      ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList resultArrayList = new ArrayList();
    String sqlStatement = null;
    final long languageID = this.session.getCurrentLanguage().getID();
    SizeDefinition sizeStar = null;

    try {
      sqlStatement= "select distinct SD.SIZEDEFINITION_ID, SD.CODE, "+PersistenceDelegate.getCFsDescriptionSubSelect("SD.SIZEDEFINITION_ID","SIZEDEFINITION",String.valueOf(languageID))+
                                                      " from SIZEDEFINITION SD, GENERALWASHPRICE GWP, GENERALPRICELIST GPL  "+
                                                      "where  GWP.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID "+
                                                      " and GWP.PRODUCT_ID = ? and SD.SIZEDEFINITION_ID = GWP.SIZEDEFINITION_ID "+
                                                      " and GPL.CODE = ? "+
                                                      " and GPL.PRICETYPE = ? ";

      // Looks first for a row priced on the special "star" size, so that a price defined for any
      // size can be detected before the per-size lists.
      stmt = con.prepareStatement(sqlStatement + " AND SD.SIZEDEFINITION_ID = ? order by SD.CODE ");
      int index = 1;
      stmt.setLong(index++, productID);
      stmt.setString(index++, getSSCogPriceTableCode());
      stmt.setLong(index++, 1L);
      stmt.setLong(index++, getSpecialSizeStarID());

      rs = stmt.executeQuery();
      if (rs.next()) {
        sizeStar = new SizeDefinition(rs.getLong(1));
        sizeStar.setCode(rs.getString(2));
        sizeStar.addDescription(new DescriptionObject('X',
            this.session.getCurrentLanguage(),
            rs.getString(3)));
      }
      // Closed by hand because stmt is reassigned below, and the finally block only closes the
      // last statement and result set.
      stmt.close();

      // In single-choice mode the result has at most one size. The star size wins if it is priced,
      // otherwise the first priced size by code is used, and null is returned when none is priced.
      if (getSSCogSelectSizeFM() == false) {
        if (sizeStar != null) {
          resultArrayList.add(sizeStar);
          return resultArrayList;
        }
        else {
          stmt = con.prepareStatement(sqlStatement + " order by SD.CODE ");
          index = 1;
          stmt.setLong(index++, productID);
          stmt.setString(index++, getSSCogPriceTableCode());
          stmt.setLong(index++, 1L);

          rs = stmt.executeQuery();
          if (rs.next()) {
            SizeDefinition sd = new SizeDefinition(rs.getLong(1));
            sd.setCode(rs.getString(2));
            sd.addDescription(new DescriptionObject('X',
                this.session.getCurrentLanguage(),
                rs.getString(3)));

            resultArrayList.add(sd);
            return resultArrayList;
          }
          else {
            // Null, not an empty list, signals that the product has no COG-priced size in
            // single-choice mode.
            return null;
          }
        }
      }

      stmt = con.prepareStatement(sqlStatement + " order by SD.CODE ");

      index = 1;
      stmt.setLong(index++, productID);
      stmt.setString(index++, getSSCogPriceTableCode());
      stmt.setLong(index++, 1L);
      rs = stmt.executeQuery();
      resultArrayList = new ArrayList(rs.getFetchSize());

      while (rs.next()) {
        SizeDefinition sd = new SizeDefinition(rs.getLong(1));
        sd.setCode(rs.getString(2));
        sd.addDescription(new DescriptionObject('X',
            this.session.getCurrentLanguage(),
            rs.getString(3)));

        resultArrayList.add(sd);
      }

      // A priced star size makes every size linked to the product through PRODUCTSIZE eligible.
      // This list replaces the priced-size list built above instead of extending it.
      if (sizeStar != null) {
        stmt.close();
        sqlStatement= "select distinct PS.SIZEDEFINITION_ID, SD.CODE, "+PersistenceDelegate.getCFsDescriptionSubSelect("PS.SIZEDEFINITION_ID","SIZEDEFINITION",String.valueOf(languageID))+
                                                    " from PRODUCTSIZE PS, SIZEDEFINITION SD "+
                                                    "where  PS.PRODUCT_ID = ? and PS.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID order by SD.CODE ";

        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, productID);

        rs = stmt.executeQuery();
        resultArrayList = new ArrayList(rs.getFetchSize());

        while (rs.next()) {
          SizeDefinition sd = new SizeDefinition(rs.getLong(1));
          sd.setCode(rs.getString(2));
          sd.addDescription(new DescriptionObject('X',
              this.session.getCurrentLanguage(),
              rs.getString(3)));

          // The contains check relies on SizeDefinition equality. Rows already differ through
          // select distinct, so only an equality that ignores the description would drop anything
          // here.
          if (!resultArrayList.contains(sd)) {
            resultArrayList.add(sd);
          }
        }
      }
      return resultArrayList;
    }
    catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
      return null; // Just to compile it
    }
    finally {
            DbUtils.close(rs, stmt);
    }
  }

  /**
   * Apo wash item epistrefei finishing methods
   * @param trans Transaction
   * @param productID long
   * @param sizeDefinitionID long
   * @return ArrayList
   * @throws ServerArchipelException
   */
  @Override
  public ArrayList getAllFinMethodsWithCOGPrice(Transaction trans,
                                                long productID,
                                                long sizeDefinitionID) throws
      ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList resultArrayList = new ArrayList();
    String sqlStatement = null;
    final long languageID = this.session.getCurrentLanguage().getID();
    FinishingMethod finMethStar = null;

    try {
      sqlStatement= "select distinct FM.FINISHINGMETHOD_ID, FM.CODE, "+PersistenceDelegate.getCFsDescriptionSubSelect("FM.FINISHINGMETHOD_ID","FINISHINGMETHOD",String.valueOf(languageID))+
                                                        " from FINISHINGMETHOD FM, GENERALWASHPRICE GWP, GENERALPRICELIST GPL  "+
                                                        " where  GWP.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID "+
                                                        " and GWP.PRODUCT_ID = ?  "+
                                                        " and (GWP.SIZEDEFINITION_ID = ? or GWP.SIZEDEFINITION_ID = ?) "+
                                                        " and FM.FINISHINGMETHOD_ID = GWP.FINISHINGMETHOD_ID "+
                                                        " and GPL.CODE = ? "+
                                                        " and GPL.PRICETYPE = ? ";

      // First check for declared * as finishing method
      stmt = con.prepareStatement(sqlStatement + " AND FM.FINISHINGMETHOD_ID = ? order by FM.CODE ");
      int index = 1;
      stmt.setLong(index++, productID);
      stmt.setLong(index++, sizeDefinitionID);
      stmt.setLong(index++, getSpecialSizeStarID());
      stmt.setString(index++, getSSCogPriceTableCode());
      stmt.setLong(index++, 1L);
      stmt.setLong(index++, getSpecialFinishingMethodID());
      rs = stmt.executeQuery();
      if (rs.next()) {
        finMethStar = new FinishingMethod(rs.getLong(1));
        finMethStar.setCode(rs.getString(2));
        finMethStar.addDescription(new DescriptionObject('X', this.session.getCurrentLanguage(),
            rs.getString(3)));
      }
      stmt.close();


      // Lists priced finishing methods that are also linked to the product in
      // PRODUCTFINISHINGMETHOD. The star method is excluded, because it is handled separately
      // through finMethStar.
      sqlStatement= "select distinct FM.FINISHINGMETHOD_ID, FM.CODE, "+PersistenceDelegate.getCFsDescriptionSubSelect("FM.FINISHINGMETHOD_ID","FINISHINGMETHOD",String.valueOf(languageID))+
                                                      " from FINISHINGMETHOD FM, GENERALWASHPRICE GWP, GENERALPRICELIST GPL, PRODUCTFINISHINGMETHOD PFM  "+
                                                      "where GWP.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID "+
                                                      " and GWP.PRODUCT_ID = ? and "+
                                                      " (GWP.SIZEDEFINITION_ID = ? or GWP.SIZEDEFINITION_ID = ?) "+
                                                     " and PFM.PRODUCT_ID = ? and PFM.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID "+
                                                      " and FM.FINISHINGMETHOD_ID = GWP.FINISHINGMETHOD_ID "+
                                                      " and GPL.CODE = ? and GPL.PRICETYPE = ? and FM.FINISHINGMETHOD_ID <> ? "+
                                                      " order by FM.CODE ";

      stmt = con.prepareStatement(sqlStatement);

      index = 1;
      stmt.setLong(index++, productID);
      stmt.setLong(index++, sizeDefinitionID);
      stmt.setLong(index++, getSpecialSizeStarID());
      stmt.setLong(index++, productID);
      stmt.setString(index++, getSSCogPriceTableCode());
      stmt.setLong(index++, 1L);
      stmt.setLong(index++, getSpecialFinishingMethodID());
      rs = stmt.executeQuery();
      // In single-choice mode the first explicitly priced method by code is returned. If none
      // exists but the star method is priced, the first method linked to the product is returned
      // instead. Otherwise the result is null.
      if (getSSCogSelectSizeFM() == false) {
        if (rs.next()) {
          FinishingMethod fm = new FinishingMethod(rs.getLong(1));
          fm.setCode(rs.getString(2));
          fm.addDescription(new DescriptionObject('X',
              this.session.getCurrentLanguage(),
              rs.getString(3)));

          resultArrayList.add(fm);
          return resultArrayList;
        }
        else {
          if (finMethStar != null) {
            stmt.close();
            sqlStatement =
                "select distinct FM.FINISHINGMETHOD_ID, FM.CODE, "+PersistenceDelegate.getCFsDescriptionSubSelect("FM.FINISHINGMETHOD_ID","FINISHINGMETHOD",String.valueOf(languageID))+
                                                        " from FINISHINGMETHOD FM, PRODUCTFINISHINGMETHOD PFM  "+
                                                        " where PFM.PRODUCT_ID = ? and PFM.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID "+
                                                        " order by FM.CODE ";
            stmt = con.prepareStatement(sqlStatement);
            index = 1;
            stmt.setLong(index++, productID);
            rs = stmt.executeQuery();
            if (rs.next()) {
              FinishingMethod fm = new FinishingMethod(rs.getLong(1));
              fm.setCode(rs.getString(2));
              fm.addDescription(new DescriptionObject('X',
                  this.session.getCurrentLanguage(), rs.getString(3)));

              resultArrayList.add(fm);
              return resultArrayList;
            }
          }
          return null;
        }
      }
      else {
        resultArrayList = new ArrayList(rs.getFetchSize());

        while (rs.next()) {
          FinishingMethod fm = new FinishingMethod(rs.getLong(1));
          fm.setCode(rs.getString(2));
          fm.addDescription(new DescriptionObject('X',
              this.session.getCurrentLanguage(), rs.getString(3)));

          resultArrayList.add(fm);
        }

        // A priced star method makes every method linked to the product eligible. This list
        // replaces the explicit list, as in getAllSizesWithCOGPrice.
        if (finMethStar != null) {
          stmt.close();
          sqlStatement = "select distinct FM.FINISHINGMETHOD_ID, FM.CODE, "+PersistenceDelegate.getCFsDescriptionSubSelect("FM.FINISHINGMETHOD_ID","FINISHINGMETHOD",String.valueOf(languageID))+
    			                                          " from FINISHINGMETHOD FM, PRODUCTFINISHINGMETHOD PFM  "+
                         " where PFM.PRODUCT_ID = ? and PFM.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID "+
                         " order by FM.CODE ";

          stmt = con.prepareStatement(sqlStatement);
          stmt.setLong(1, productID);
          rs = stmt.executeQuery();
          resultArrayList = new ArrayList(rs.getFetchSize());

          while (rs.next()) {
            FinishingMethod fm = new FinishingMethod(rs.getLong(1));
            fm.setCode(rs.getString(2));
            fm.addDescription(new DescriptionObject('X',
                this.session.getCurrentLanguage(), rs.getString(3)));

            resultArrayList.add(fm);
          }
        }

        return resultArrayList;
      }
    }
    catch (SQLException ex) {
      ExceptionHandlerServer.handle(ex);
      return null; // Just to compile
    }
    finally {
            DbUtils.close(rs, stmt);
    }
  }

  /**
   * Sets whether the wash COG price is kept separate.
   *
   * @param b boolean
   */
  @Override
  public void setWashCOGPriceSeparate(boolean b) {
    washCOGPriceSeparate = b;
  }



  /**
   * Epistrefei tis times enoikiashs tou pelath pou sxetizontai me th syxnothta timologhshs.
   *
   * @param trans Transaction
   * @param plpc ProductListPerCustomer
   * @return ArrayList
   * @throws ServerArchipelException
   */
  public ArrayList getAllCustomerInvoiceFrequencyPrices(Transaction trans,
      ProductListPerCustomer plpc) throws ServerArchipelException {
    // Null means the rent price does not depend on invoice frequency, which is distinct from an
    // empty list meaning no rows were found.
    if (plpc.isInvoiceFreqRelatedRentPrice() == false) {
      return null;
    }

    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;

    try {
      // The three ratification columns are selected only when hasPriceRatification() is true. The
      // reading loop tests the same flag, so the column positions stay aligned.
      String sqlStatement = "select CUSTOMERRENTPRICE_ID, PRICE, STARTDATE, INVOICEFREQUENCYNUMBER, SYSTEMUSER_ID, TIMESTAMP  , CREATIONUSER_ID \n "+
                          			       ", CREATIONTIMESTAMP \n"+
                          			       (hasPriceRatification() ?	" , RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP " : "")+
                    "from CUSTOMERRENTPRICE "+
                    "where PRODUCTLISTPERCUSTOMER_ID = ? and "+
                    "TYPEOFRENT = ?";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, plpc.getID());
      // The rent type depends on the hasUnderUse flag. The same value is written into every
      // CustomerRentPrice below, so the rows and the objects always agree.
      stmt.setInt(2, plpc.getRentType(hasUnderUse()));
      rs = stmt.executeQuery();
      al = new ArrayList(rs.getFetchSize());
      while (rs.next()) {
        // A byte index is enough because at most 11 columns are read.
        byte index = 1;
        CustomerRentPrice crp = new CustomerRentPrice(rs.getLong(index++));
        crp.setPrice(rs.getDouble(index++));
        crp.setStartDate(rs.getDate(index++));
        crp.setProductListPerCustomer(plpc);
        crp.setInvoiceFrequencyNumber(rs.getInt(index++));
        crp.setTypeOfRent( (byte) plpc.getRentType(hasUnderUse()));
        crp.setSystemUserID(rs.getLong(index++));
        crp.setTimestamp(rs.getTimestamp(index++));
        crp.setCreationUserID(rs.getLong(index++));
        crp.setCreationTimestamp(rs.getTimestamp(index++));
 	      if (hasPriceRatification()) {
	        crp.setRatificationStartDate(rs.getDate(index++));
	        crp.setRatificationUserID(rs.getLong(index++));
	        crp.setRatificationTimestamp(rs.getTimestamp(index++));
	      }
        al.add(crp);
      }
    }
    catch (Exception ex) {
      // When the handler returns, al may be null or may hold only the rows read before the
      // failure.
      ExceptionHandlerServer.handle(ex);
    }
    finally {
            DbUtils.close(rs, stmt);
    }
    return al;
  }


  /**
   * Epistrefei oles tis meres stis opoies ginetai allagh sthn dosmenh pelatiakh timh/ekptosh
   * @param trans Transaction
   * @param customer Customer
   * @param startDate Date
   * @param endDate Date
   * @param price boolean
   * @return ArrayList
   * @throws ServerArchipelException
   */
  @Override
  public ArrayList getAllChangingDaysForPriceLists(Transaction trans,
                                                   Customer customer,
                                                   Date startDate,
                                                   Date endDate, boolean price) throws
      ServerArchipelException {

	if(customer==null)
		return null;
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList resultArrayList = null;
    String sqlStatement = null;
    // The boolean picks the table: PRICELISTPERCUSTOMER when true, DISCOUNTLISTPERCUSTOMER when
    // false. Only these two fixed strings are ever concatenated into the SQL.
    String text = price ? "PRICE" : "DISCOUNT";
    try {
      // Both bounds are strict, so a change falling exactly on startDate or endDate is not
      // returned. The union removes duplicates, so a day that is both an activation and a
      // deactivation appears once, and results are sorted by date ascending.
      sqlStatement = "select DATEACTIVE changingDay from "+text+"LISTPERCUSTOMER "+
                     "where CUSTOMER_ID = ? and "+
                     "PRICETYPE = ? and "+
                     "DATEACTIVE > ? and "+
                     "DATEACTIVE < ? "+
                     "union "+
                     "select DATEINACTIVE changingDay "+
                     "from "+text+"LISTPERCUSTOMER "+
                     "where CUSTOMER_ID = ? and "+
                     "PRICETYPE = ? and "+
                     "DATEINACTIVE > ? and "+
                     "DATEINACTIVE < ? "+
                     "order by 1 asc";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customer.getID());
      // PRICETYPE 2 is bound to both halves of the union. The parameters are bound by fixed
      // position, so any edit to the SQL must keep the eight placeholders in this order.
      stmt.setInt(2, 2);
      stmt.setDate(3, startDate);
      stmt.setDate(4, endDate);

      stmt.setLong(5, customer.getID());
      stmt.setInt(6, 2);
      stmt.setDate(7, startDate);
      stmt.setDate(8, endDate);

      rs = stmt.executeQuery();

      resultArrayList = new ArrayList(rs.getFetchSize());

      while (rs.next()) {
        resultArrayList.add(rs.getDate(1));
      }
      return resultArrayList;
    }
    catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
      // On a handled failure this returns null, or the partly filled list if reading had started.
      return resultArrayList;
    }
    finally {
            DbUtils.close(rs, stmt);
    }
  }
}
