package obvatia.dal.customer;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.bl.billing.CustomerEasyCarePrice;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CustomerResidentialRentPrice;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralRentPrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.pwb.ResidentialRent;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDPLPCInsurancePrice;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class PricesPDHelper extends MethodObject implements IPricesPDHelper {
    private IPDPLPCInsurancePrice pdPLPCInsurancePrice;
    private boolean hasPriceRatification;

    private GenericPrice findGeneralLoanRentPrice(Transaction trans, GeneralPriceList generalPriceList,
                                                  ProductListPerCustomer plpc, Date date) throws ServerArchipelException {

        Connection con = trans.getConnection();
        GenericPrice po;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {

            // Rows are sorted newest first and limited to a start date on or before the given
            // date, so the first row is the price in force on that date.
            String sqlStatement = "select GENERALRENTPRICE_ID, GENERALPRICELIST_ID, TIMESTAMP, SYSTEMUSER_ID, PRICE, STARTDATE " +
                                  "from GENERALRENTPRICE where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID =? and FINISHINGMETHOD_ID = ? and STARTDATE <= ? " +
                                  "and TYPEOFRENT = ? order by STARTDATE desc";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, generalPriceList.getID());
            stmt.setLong(2, plpc.getProduct().getID());
            stmt.setLong(3, plpc.getSizeDefinition().getID());
            stmt.setLong(4, plpc.getFinishingMethod().getID());
            stmt.setDate(5, date);
            // Type of rent 10 selects loan rent prices. The residential lookup binds 9 against the
            // same table.
            stmt.setInt(6, 10);


            rs = stmt.executeQuery();

            if (!rs.next()) {
                return null;
            }

            GeneralRentPrice grp = new GeneralRentPrice(rs.getLong(1));
            grp.setGeneralPriceList(generalPriceList);
            grp.setProduct(plpc.getProduct());
            grp.setSizeDefinition(plpc.getSizeDefinition());
            grp.setFinishingMethod(plpc.getFinishingMethod());
            grp.setTimestamp(rs.getTimestamp(3));
            grp.setSystemUserID(rs.getLong(4));
            grp.setPrice(rs.getDouble(5));
            grp.setStartDate(rs.getDate(6));
            grp.setTypeOfRent(10);
            po = grp;


        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // A handled exception gives the same null result as "no price found".
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return po;
    }

    /**
     * Returns all CustomerResidentialRentPrice objects for the customer, product, size definition and
     * finishing method of the given ResidentialRent.
     *
     * @param trans       Transaction
     * @param rentParent  ResidentialRent
     * @return ArrayList
     * @throws ServerArchipelException
     */
    public ArrayList<CustomerResidentialRentPrice> getAllCustomerResidentialRentPrices(Transaction trans, ResidentialRent rentParent) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<CustomerResidentialRentPrice> al = null;
        try {
            // The three ratification columns are selected only when price ratification is on. The
            // reading loop below checks the same flag, so both places must stay in step, or the
            // later columns shift.
            String sqlStatement = new StringBuilder().append("select CUSTOMERRESIDENTALRENTPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP " +
                    " , CREATIONUSER_ID \n" +
                    " , CREATIONTIMESTAMP \n" ).append(
                    hasPriceRatification() ? " , RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP " : "").append(
                    "from CUSTOMERRESIDENTIALRENTPRICE ").
                    append("where CUSTOMER_ID = ? ").
                    append("AND PRODUCT_ID = ? ").
                    append("AND SIZEDEFINITION_ID = ? ").
                    append("AND FINISHINGMETHOD_ID = ? ").toString();

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, rentParent.getCustomer().getID());
            stmt.setLong(2, rentParent.getProduct().getID());
            stmt.setLong(3, rentParent.getSizedefinition().getID());
            stmt.setLong(4, rentParent.getFinishingMethod().getID());

            rs = stmt.executeQuery();

            // The fetch size is only a driver hint, so it serves here purely as the initial list
            // capacity and says nothing about the row count.
            al = new ArrayList<CustomerResidentialRentPrice>(rs.getFetchSize());

            while (rs.next()) {
                // The column counter advances in the order of the select list: id, price, start
                // date, system user, timestamp, creation user, creation timestamp, and then, when
                // enabled, the three ratification columns. A byte is wide enough for at most ten
                // columns.
                byte column = 1;
                byte idColumn = column;
                column++;
                CustomerResidentialRentPrice crp = new CustomerResidentialRentPrice(rs.getLong(idColumn));

                byte priceColumn = column;
                column++;
                crp.setPrice(rs.getDouble(priceColumn));

                byte startDateColumn = column;
                column++;
                crp.setStartDate(rs.getDate(startDateColumn));

                // Type 9 marks a residential rent price. The same code is used as TYPEOFRENT for
                // general residential prices below.
                crp.setTypeOfRent(9);

                byte systemUserColumn = column;
                column++;
                crp.setSystemUserID(rs.getLong(systemUserColumn));

                byte timestampColumn = column;
                column++;
                crp.setTimestamp(rs.getTimestamp(timestampColumn));

                crp.setProduct(rentParent.getProduct());
                crp.setSizeDefinition(rentParent.getSizedefinition());
                crp.setFinishingMethod(rentParent.getFinishingMethod());
                crp.setCustomer(rentParent.getCustomer());

                byte creationUserColumn = column;
                column++;
                crp.setCreationUserID(rs.getLong(creationUserColumn));

                byte creationTimestampColumn = column;
                column++;
                crp.setCreationTimestamp(rs.getTimestamp(creationTimestampColumn));

                if( hasPriceRatification()) {
                    byte ratStartDateColumn = column;
                    column++;
                    crp.setRatificationStartDate(rs.getDate( ratStartDateColumn));

                    byte ratUserColumn = column;
                    column++;
                    crp.setRatificationUserID(rs.getLong(ratUserColumn));

                    byte ratTimestampColumn = column;
                    column++;
                    crp.setRatificationTimestamp(rs.getTimestamp(ratTimestampColumn));
                }

                al.add(crp);
            }

        } catch (Exception e) {
            // After a handled exception the partly filled list is returned, or null if the failure
            // came before the list was created.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * @param trans         Transaction
     * @param rentParent    ResidentialRent
     * @param startDate     Date
     * @return CustomerResidentialRentPrice
     * @throws ServerArchipelException
     */

    public GenericPrice findCustomerResidentialRentPrice(Transaction trans, ResidentialRent rentParent, Date startDate) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        CustomerResidentialRentPrice price = null;
        try {
            String sqlStatement = "select CUSTOMERRESIDENTALRENTPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP " +
                                  "from CUSTOMERRESIDENTIALRENTPRICE where CUSTOMER_ID = ? AND PRODUCT_ID = ? AND SIZEDEFINITION_ID = ? " +
                                  "AND FINISHINGMETHOD_ID = ? and STARTDATE <= ? order by STARTDATE desc";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, rentParent.getCustomer().getID());
            stmt.setLong(2, rentParent.getProduct().getID());
            stmt.setLong(3, rentParent.getSizedefinition().getID());
            stmt.setLong(4, rentParent.getFinishingMethod().getID());
            stmt.setDate(5, startDate);

            rs = stmt.executeQuery();

            // No row means no customer price starts on or before the date. null is returned so the
            // caller can fall back to another price source.
            if (!rs.next()) {
                return null;
            }

            CustomerResidentialRentPrice crp = new CustomerResidentialRentPrice(rs.getLong(1));
            crp.setPrice(rs.getDouble(2));
            crp.setStartDate(rs.getDate(3));
            crp.setSystemUserID(rs.getLong(4));
            crp.setTimestamp(rs.getTimestamp(5));
            crp.setProduct(rentParent.getProduct());
            crp.setSizeDefinition(rentParent.getSizedefinition());
            crp.setFinishingMethod(rentParent.getFinishingMethod());
            crp.setCustomer(rentParent.getCustomer());
            return crp;
        } catch (Exception e) {

            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // This point is reached only after a handled exception, and price is still null then.
        return price;
    }

    private GenericPrice findGeneralResidentialRentPrice(Transaction trans, GeneralPriceList generalPriceList, ResidentialRent rentParent, Date date) throws ServerArchipelException {
        Connection con = trans.getConnection();
        GenericPrice po;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select GENERALRENTPRICE_ID, GENERALPRICELIST_ID, TIMESTAMP, SYSTEMUSER_ID, PRICE, STARTDATE " +
                                  "from GENERALRENTPRICE where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID =? and FINISHINGMETHOD_ID = ? and STARTDATE <= ? " +
                                  "and TYPEOFRENT = ? order by STARTDATE desc";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, generalPriceList.getID());
            stmt.setLong(2, rentParent.getProduct().getID());
            stmt.setLong(3, rentParent.getSizedefinition().getID());
            stmt.setLong(4, rentParent.getFinishingMethod().getID());
            stmt.setDate(5, date);
            stmt.setInt(6, 9);


            rs = stmt.executeQuery();

            if (!rs.next())
                return null;

            GeneralRentPrice grp = new GeneralRentPrice(rs.getLong(1));
            grp.setGeneralPriceList(generalPriceList);
            grp.setProduct(rentParent.getProduct());
            grp.setSizeDefinition(rentParent.getSizedefinition());
            grp.setFinishingMethod(rentParent.getFinishingMethod());
            grp.setTimestamp(rs.getTimestamp(3));
            grp.setSystemUserID(rs.getLong(4));
            grp.setPrice(rs.getDouble(5));
            grp.setStartDate(rs.getDate(6));
            grp.setTypeOfRent(9);


            po = grp;


        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }


        return po;
    }


    /**
     * @param trans
     * @param contractID
     * @param pricetype
     * @param custID
     * @param date
     * @return
     * @throws ServerArchipelException
     */

    public ArrayList loadBothPricelists(Transaction trans, long contractID, int pricetype, long custID,
                                        java.sql.Date date) throws ServerArchipelException {


        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList all = new ArrayList();
        GeneralPriceList gpl = null;
        try {
            String sqlStatement = "select cpl.generalpricelist_id,\n" +
                    "       gpl.pricetype,\n" +
                    "       gpl.code,\n" +
                    "       gpl.description,\n" +
                    "       gpl.active,\n" +
                    "       gpl.autopriceupdate,\n" +
                    "       gpl.priceindexcode,\n" +
                    "       gpl.currency_id,\n" +
                    "       gpl.systemuser_id,\n" +
                    "       gpl.timestamp,\n" +
                    "       gpl.USAGE,\n" +
                    "       gpl.USERGROUP_ID,\n" +
                    "       gpl.AUTHORISED_ID,\n" +
                    "       gpl.AUTHORISEDTIMESTAMP \n" +
                    "  from contractpricelist cpl, GENERALPRICELIST gpl, pricelistpercustomer pricelpc\n" +
                    " where cpl.contract_id = ?\n" +
                    "   and gpl.generalpricelist_id = cpl.generalpricelist_id\n" +
                    "   and pricelpc.generalpricelist_id = gpl.generalpricelist_id\n" +
                    "   and pricelpc.customer_id = ?\n" +
                    "   and cpl.startdate <= ?   and cpl.enddate >= ?" +
                    (pricetype > -1 ? " and gpl.pricetype = ? " : "") +
                    "   order by pricelpc.priority asc, cpl.startdate desc";


            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setLong(idx++, contractID);
            stmt.setLong(idx++, custID);
            stmt.setDate(idx++, date);
            stmt.setDate(idx++, date);
            if (pricetype > -1) {
                stmt.setInt(idx++, pricetype);
            }

            rs = stmt.executeQuery();

            while (rs.next()) {
                idx = 1;
                gpl = new GeneralPriceList(rs.getLong(idx++), false);
                gpl.setPriceType(rs.getShort(idx++));
                gpl.setCode(rs.getString(idx++));
                gpl.setDescription(rs.getString(idx++));
                // ACTIVE and AUTOPRICEUPDATE are read as Y/N flags. Any other value counts as
                // false, and a null value throws here.
                gpl.setActive(rs.getString(idx++).equals("Y"));
                gpl.setAutoPriceUpdate(rs.getString(idx++).equals("Y"));
                gpl.setPriceIndexCode(rs.getString(idx++));
                gpl.setCurrency(new Currency(rs.getLong(idx++)));
                gpl.setSystemUserID(rs.getLong(idx++));
                gpl.setTimestamp(rs.getTimestamp(idx++));
                gpl.setUsage(rs.getInt(idx++));
                // USERGROUP_ID and AUTHORISED_ID may be null. getLong gives 0 for null, so wasNull
                // decides whether a reference object is set at all.
                long id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    gpl.setUserGroup(new UserGroup(id));
                }
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    gpl.setAuthorisedUser(new SysUserProfile(id));
                }
                gpl.setAuthorisedTimestamp(rs.getTimestamp(idx++));


                // The 'X' flag keeps these loaded lists out of update saving.
                gpl.setDbFlag('X'); //Do not save for update
                all.add(gpl);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return all;
    }

    /**
     * @param trans        Transaction
     * @param plpc         ProductListPerCustomer
     * @param date         Date
     * @param searchPriorTo boolean
     * @param searchAny       boolean
     * @return PreparedStatement
     * @throws ServerArchipelException
     */

    private PreparedStatement selectCustomerEasyCarePrice(Transaction trans, ProductListPerCustomer plpc, Date date,
                                                          boolean searchPriorTo, boolean searchAny) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement;


            sqlStatement =
                    "SELECT cecp.customereasycareprice_id,\n" +
                            "       cecp.productlistpercustomer_id,\n" +
                            "       cecp.price,\n" +
                            "       cecp.startdate,\n" +
                            "       cecp.systemuser_id,\n" +
                            "       cecp.timestamp, 1\n" +
                            "  FROM customereasycareprice cecp, productlistpercustomer plpc\n" +
                            " where cecp.productlistpercustomer_id = plpc.productlistpercustomer_id\n" +
                            "   and plpc.customer_id = ?\n" +
                            "   and plpc.product_id = ?\n" +
                            "   and plpc.sizedefinition_id = ? ";

            if (searchPriorTo) {
                // No whitespace precedes the appended text, so the size filter and this condition
                // read as "? and". The earlier filter ends in a space, which keeps the two apart.
                sqlStatement += "and cecp.startdate <= ? ";
            }
            if(searchAny){

                // second part matches the special star size; exact size rows sort first
                sqlStatement +=" UNION ALL SELECT cecp.customereasycareprice_id,\n" +
                        "       cecp.productlistpercustomer_id,\n" +
                        "       cecp.price,\n" +
                        "       cecp.startdate,\n" +
                        "       cecp.systemuser_id,\n" +
                        "       cecp.timestamp, 2\n" +
                        "  FROM customereasycareprice cecp, productlistpercustomer plpc\n" +
                        " where cecp.productlistpercustomer_id = plpc.productlistpercustomer_id\n" +
                        "   and plpc.customer_id = ?\n" +
                        "   and plpc.product_id = ?\n" +
                        "   and plpc.sizedefinition_id = ?" ;

                // The star-size half repeats the date filter so that, with searchPriorTo, both
                // halves are limited to the same date.
                if (searchPriorTo) {
                    sqlStatement += "and cecp.startdate <= ? ";
                }
                // Column 7 is the literal 1 or 2 that tags each half of the UNION, so exact-size
                // rows sort before star-size rows and the newest start date comes first within
                // each group. Positional ordering is used because a UNION cannot be ordered by a
                // table-qualified name.
                sqlStatement += "order by 7 asc, 4 desc";

            } else   {
                sqlStatement += "order by cecp.startdate desc";
            }

            stmt = con.prepareStatement(sqlStatement);

            // Parameters are bound in the order the SQL text was built: customer, product, size,
            // then the optional date for the first half, then the same set again for the star-size
            // half. Adding or moving a condition means changing both places.
            int index =1;
            stmt.setLong(index++, plpc.getCustomerID());
            stmt.setLong(index++, plpc.getProduct().getID());
            stmt.setLong(index++, plpc.getSizeDefinition().getID());
            if (searchPriorTo) {
                stmt.setDate(index++, date);
            }
            if(searchAny){
                stmt.setLong(index++, plpc.getCustomerID());
                stmt.setLong(index++, plpc.getProduct().getID());
                // The second half of the UNION matches the same customer and product under the
                // special star size instead of the exact size, so a star-size row can stand in
                // when no exact-size row exists.
                stmt.setLong(index++, getSpecialSizeStarID());
                if (searchPriorTo) {
                    stmt.setDate(index++, date);
                }
            }

            return stmt;

        } catch (Exception e) {

            // On failure the exception is passed to the handler and null is returned, so callers
            // must be ready for a null statement.
            ExceptionHandlerServer.handle(e);
        }
        return null;

    }

    public GenericPrice findCustomerEasyCarePrice(Transaction trans, ProductListPerCustomer plpc, Date date,
                                                  boolean searchPriorTo, boolean searchAny) throws ServerArchipelException {
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {

            // This helper can return null after handling an exception. executeQuery then throws,
            // and the catch below turns that into a null result.
            stmt = selectCustomerEasyCarePrice(trans, plpc, date, searchPriorTo, searchAny);
            rs = stmt.executeQuery();

            // Only the first row is read. Its order is set by the query: exact size before star
            // size, then newest start date.
            if (!rs.next())
                return null;

            GenericPrice po = null;
            CustomerEasyCarePrice cecp = new CustomerEasyCarePrice(rs.getLong(1));
            cecp.setProductListPerCustomer(new ProductListPerCustomer(rs.getLong(2)));
            cecp.setPrice(rs.getDouble(3));
            cecp.setStartDate(rs.getDate(4));
            po = cecp;
            po.setSystemUserID(rs.getLong(5));
            po.setTimestamp(rs.getTimestamp(6));



            return po;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     *
     * @param conn
     * @return PreparedStatement
     * @throws SQLException
     */
    private PreparedStatement preparePriceUpdateAtAnniversaryDateEasyCare(Connection conn) throws SQLException {
        return conn.prepareStatement(
                "select plpc.productlistpercustomer_id, sd.sizedefinition_id,cecp.price, \n" +
                        "       pro.code, \n" +
                        PersistenceDelegate.getCFsDescriptionSubSelect("pro.PRODUCT_ID", "PRODUCT") + "      , sd.code, fm.code \n" +
                        "  from customereasycareprice  cecp,\n" +
                        "       productlistpercustomer plpc,\n" +
                        "       product                pro,\n" +
                        "       sizedefinition         sd, \n" +
                        "       finishingmethod        fm \n" +
                        " where cecp.productlistpercustomer_id = plpc.productlistpercustomer_id\n" +
                        "   and plpc.product_id = pro.product_id\n" +
                        "   and plpc.sizedefinition_id = sd.sizedefinition_id\n" +
                        "   and plpc.finishingmethod_id = fm.finishingmethod_id \n" +
                        "   and cecp.startdate < ?\n" +
                        "   and cecp.startdate =\n" +
                        "       (select max(y.startdate) --//      this is the maximum start date less than today\n" +
                        "          from customereasycareprice y\n" +
                        "         where y.productlistpercustomer_id = cecp.productlistpercustomer_id\n" +
                        "           and y.startdate < ?)\n" +
                        "   and not exists\n" +
                        " (select x.customereasycareprice_id -- //   // there is no other price in the future\n" +
                        "          from customereasycareprice x\n" +
                        "         where x.productlistpercustomer_id = cecp.productlistpercustomer_id\n" +
                        "           and x.startdate >= ?)\n" +
                        "   and exists\n" +
                        " (select z.productlistpercustomer_id --/ // plpc is active\n" +
                        "          from productlistpercustomer z\n" +
                        "         where cecp.productlistpercustomer_id = z.productlistpercustomer_id\n" +
                        "           and z.dateactive <= ?\n" +
                        "           and ? <= z.dateinactive)\n" +
                        "   and plpc.customer_id = ?" );
    }

    /**
     *
     * @param trans
     * @param customerID long
     * @param productID long
     * @param sizeDefinitionID long
     * @param finishingMethodID long
     * @param date java.sql.Date
     * @return GenericPrice
     * @throws ServerArchipelException
     */
    public GenericPrice findEasyCarePrice(Transaction trans, long customerID, long productID, long sizeDefinitionID,
                                  long finishingMethodID, java.sql.Date date) throws ServerArchipelException {

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {


            Connection con = trans.getConnection();


            // The subquery must find at most one active product line for the key and date. If more
            // than one row matches, the database raises an error, which is handled and turns into
            // null.
            String sqlStatement = "  select price\n" +
                    "  from customereasycareprice\n" +
                    "  where productlistpercustomer_id =\n" +
                    "                   (select plpc.productlistpercustomer_id\n" +
                    "                    from productlistpercustomer plpc \n" +
                    "                    where plpc.customer_id = ? and " +
                    "                          plpc.product_id = ? and \n" +
                    "                          plpc.sizedefinition_id = ? and \n" +
                    "                          plpc.finishingmethod_id = ? and \n" +
                    "                          ? >= plpc.dateactive and \n" +
                    "                          ? < plpc.dateinactive)\n" +
                    "  and startdate <= ?\n" +
                    "  order by startdate desc\n";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;

            stmt.setLong(index++, customerID);
            stmt.setLong(index++, productID);
            stmt.setLong(index++, sizeDefinitionID);
            stmt.setLong(index++, finishingMethodID);
            stmt.setDate(index++, date);
            stmt.setDate(index++, date);
            stmt.setDate(index++, date);

            rs = stmt.executeQuery();

            if (!rs.next()) {
                return null;
            }

            // The id -1 marks a price built only to carry the amount. No other field is filled.
            GenericPrice cp = new GenericPrice(-1L);
            cp.setPrice(rs.getDouble(1));
            return cp;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }

    }

    /**
     * @param trans  The transaction in which this is executed
     * @param customerID The id of the customer
     * @param productID  The id of the product
     * @param sizeDefinitionID The id of the sizedefinition
     * @param finishingMethodID The id of the finishingmethod
     * @param date Date at which validity we search
     * @return GenericPrice
     * @throws ServerArchipelException
     */
    public GenericPrice findPLPCInsurancePrice(Transaction trans,long customerID,long productID,long sizeDefinitionID,
                                      long finishingMethodID,java.sql.Date date) throws ServerArchipelException {

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {


            Connection con = trans.getConnection();


            // This is the same lookup as for easy care, but it reads the product line insurance
            // price table.
            String sqlStatement = "  select price\n" +
                    "  from plpcinsuranceprice\n" +
                    "  where productlistpercustomer_id =\n" +
                    "                   (select plpc.productlistpercustomer_id\n" +
                    "                    from productlistpercustomer plpc \n" +
                    "                    where plpc.customer_id = ? and " +
                    "                          plpc.product_id = ? and \n" +
                    "                          plpc.sizedefinition_id = ? and \n" +
                    "                          plpc.finishingmethod_id = ? and \n" +
                    "                          ? >= plpc.dateactive and \n" +
                    "                          ? < plpc.dateinactive)\n" +
                    "  and startdate <= ?\n" +
                    "  order by startdate desc\n";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;

            stmt.setLong(index++, customerID);
            stmt.setLong(index++, productID);
            stmt.setLong(index++, sizeDefinitionID);
            stmt.setLong(index++, finishingMethodID);
            stmt.setDate(index++, date);
            stmt.setDate(index++, date);
            stmt.setDate(index++, date);

            rs = stmt.executeQuery();

            if (!rs.next()) {
                return null;
            }

            GenericPrice cp = new GenericPrice(-1L);
            cp.setPrice(rs.getDouble(1));
            return cp;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }

    }

    @Override
    public GenericPrice findPLPCInsurancePriceForInvoiceLines(Transaction trans, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, java.sql.Date date) throws ServerArchipelException {
        // The work is delegated to the insurance price component. That component must be set
        // before this is called, or a NullPointerException results.
        return pdPLPCInsurancePrice.findPLPCInsurancePriceForInvoiceLines(trans, customerID, productID, sizeDefinitionID, finishingMethodID, date);
    }

}
