/*
 * Reads and writes customer wash prices: rows of CUSTOMERWASHPRICE, each tied to one customer
 * product list entry and, through it, to a product, size definition and finishing method.
 * Single-row load, insert and update use the SQL templates set in the constructor, and bind values
 * by position in the order those templates list their columns. Collection reads either join
 * customer prices alone, or (when a showOnlyProducts marker is present) run a UNION with wash
 * prices from general price lists linked to the customer and return both kinds in one list. The
 * remaining queries answer whether a product list entry has prices of a given type, and copy
 * prices from one entry to another. The product list, size definition and general price list
 * delegates are used for detail loading, the size id used in product matching, and master account
 * data.
 */
package obvatia.dal.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerWashPrice;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralWashPrice;
import obvatia.bl.customer.GenericWashPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDSizeDefinition;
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

/**
 * Spring repository bean; the generic base class is typed on CustomerWashPrice, so the overridden
 * load, create and store methods receive that type directly.
 */
@Repository
public final class PDCustomerWashPrice extends PersistenceDelegate<CustomerWashPrice> implements IPDCustomerWashPrice
{
    /**
     * Used by loadDetails to load the product list entry that a price belongs to.
     */
    private IPDProductListPerCustomer pdProductListPerCustomer;
    /**
     * Supplies, through getSizeStarID, the size id that getCollectionExtended accepts as a match
     * for any size when product selection type is 2 or 3.
     */
    private IPDSizeDefinition pdSizeDefinition;
    /**
     * Used in getCollectionExtended to fill master account data on general price lists, only when
     * that module is reported present.
     */
    private IPDGeneralPriceList pdGeneralPriceList;

    /**
     * Returns one CustomerWashPrice per joined row, each with a new ProductListPerCustomer
     * carrying product, size and finishing method with their codes and one description in the
     * session language. A showOnlyProducts condition sends the call to getCollectionExtended
     * instead.
     */
    @Override 
    public ArrayList getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException 
    {
        // A null sc is allowed here: all customer wash prices are read with no extra filter.
        if (sc != null && sc.getConditionForField("showOnlyProducts") != null)
            return getCollectionExtended(trans, sc);
        
        Connection con = trans.getConnection(); 
	PreparedStatement stmt = null;
	ResultSet rs = null; 
	ArrayList al = null;
        long languageID = getSession().getCurrentLanguage().getID();
	
        try
        {
            // The three description subselects sit in the select list ahead of WHERE, so their
            // placeholders come before any criteria placeholder. Column numbers read below follow
            // this list: 1-6 price fields, 7-9 product, 10-12 size, 13-15 finishing method, 16
            // price type, 17-21 ratification and creation fields.
            String sqlStatement = "SELECT  A.CUSTOMERWASHPRICE_ID, A.PRODUCTLISTPERCUSTOMER_ID, A.PRICE, A.STARTDATE, " +
                                  "        A.SYSTEMUSER_ID, A.TIMESTAMP, PRODUCT.PRODUCT_ID, PRODUCT.CODE, "+ 
                                  PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT") + ", " +
                                  "SIZEDEFINITION.SIZEDEFINITION_ID, SIZEDEFINITION.CODE, "  + 
                                  PersistenceDelegate.getCFsDescriptionSubSelect("SIZEDEFINITION.SIZEDEFINITION_ID", "SIZEDEFINITION") + ", "  +
                                  "FINISHINGMETHOD.FINISHINGMETHOD_ID, FINISHINGMETHOD.CODE, " + 
                                  PersistenceDelegate.getCFsDescriptionSubSelect("FINISHINGMETHOD.FINISHINGMETHOD_ID", "FINISHINGMETHOD")  + ", " +
                                  "A.PRICETYPE, " +
                                  "A.RATIFICATIONSTARTDATE, A.RATIFICATIONUSER_ID, A.RATIFICATIONTIMESTAMP, A.CREATIONUSER_ID, A.CREATIONTIMESTAMP " +
                                  "FROM CUSTOMERWASHPRICE A,PRODUCTLISTPERCUSTOMER, PRODUCT, SIZEDEFINITION, FINISHINGMETHOD " +  
                                  "WHERE A.PRODUCTLISTPERCUSTOMER_ID = PRODUCTLISTPERCUSTOMER.PRODUCTLISTPERCUSTOMER_ID AND " +  
                                  "PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID AND " +
                                  "PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID AND " +
                                  "PRODUCTLISTPERCUSTOMER.FINISHINGMETHOD_ID = FINISHINGMETHOD.FINISHINGMETHOD_ID ";
                                  
            // When getSQLWhere returns null, no filter is appended and no criteria are bound
            // below.
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null)
                 sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
             
            // Within one product, size, finishing method and price type, later start dates come
            // first; e.g. prices starting on the 1st and the 15th of a month list the 15th first.
            sqlStatement = sqlStatement + " ORDER BY PRODUCT.CODE, SIZEDEFINITION.CODE, FINISHINGMETHOD.CODE ASC, A.PRICETYPE, A.STARTDATE DESC";
            stmt = con.prepareStatement(sqlStatement);
            // Positions 1-3 are the language ids for the three description subselects, in select
            // list order, and criteria start at 4. Adding a placeholder anywhere before the WHERE
            // clause shifts all of these.
            stmt.setLong(1, getSession().getCurrentLanguage().getID());
            stmt.setLong(2, getSession().getCurrentLanguage().getID());
            stmt.setLong(3, getSession().getCurrentLanguage().getID());
            if (sqlWhere != null)
                doBindVariables(4, stmt, sc);
            rs = stmt.executeQuery();
            
            // The fetch size only sets the list's initial capacity; the list grows as rows are
            // read.
            al = new ArrayList(rs.getFetchSize());
            long customerWashPriceID;
            while (rs.next())
	    { 
		customerWashPriceID = rs.getLong(1);
                CustomerWashPrice customerwashprice = new CustomerWashPrice(customerWashPriceID);
                // custWashPrice ==> PLPC
                long plpcID = rs.getLong(2);
                ProductListPerCustomer plpc = new ProductListPerCustomer(plpcID);
                // plpc ==> Product, SD , FM
                Product product = new Product(rs.getLong(7));
                product.setCode(rs.getString(8));
                // Each entity gets a list with a single description in the current session
                // language, taken from its subselect column.
                DescriptionObject dob = new DescriptionObject('U',getSession().getCurrentLanguage(),rs.getString(9));                
                ArrayList descr = new ArrayList();
                descr.add(dob);
                product.setAllDescriptions(descr);
                plpc.setProduct(product);

                SizeDefinition sd = new SizeDefinition(rs.getLong(10));
                sd.setCode(rs.getString(11));
                dob = new DescriptionObject('U',getSession().getCurrentLanguage(),rs.getString(12));                
                descr = new ArrayList();
                descr.add(dob);
                sd.setAllDescriptions(descr);
                plpc.setSizeDefinition(sd);
                
                FinishingMethod fm = new FinishingMethod(rs.getLong(13));
                fm.setCode(rs.getString(14));
                dob = new DescriptionObject('U',getSession().getCurrentLanguage(),rs.getString(15));                
                descr = new ArrayList();
                descr.add(dob);
                fm.setAllDescriptions(descr);
                plpc.setFinishingMethod(fm);
                
                customerwashprice.setProductListPerCustomer(plpc);
                customerwashprice.setPrice(rs.getDouble(3));
                customerwashprice.setStartDate(rs.getDate(4));
                customerwashprice.setSystemUserID(rs.getLong(5));
                customerwashprice.setTimestamp(rs.getTimestamp(6));
                customerwashprice.setPriceType(rs.getInt(16));
                
                // For SQL NULL, getLong returns 0 and getDate/getTimestamp return null, so unset
                // ratification fields come back as 0 or null.
                customerwashprice.setRatificationStartDate(rs.getDate(17));
                customerwashprice.setRatificationUserID(rs.getLong(18));
                customerwashprice.setRatificationTimestamp(rs.getTimestamp(19));
                customerwashprice.setCreationUserID(rs.getLong(20));
                customerwashprice.setCreationTimestamp(rs.getTimestamp(21));
                al.add(customerwashprice);
            }
        } 
        catch(SQLException e)
        {
            ExceptionHandlerServer.handle(e);
        }
	finally
        {
            DbUtils.close(rs,stmt);
        }
	return al;
    }
    /**
     * Any exception from the module check is swallowed and reported as the module being absent.
     */
    private boolean isUseMasterAccManagement()
    {
        boolean hasMASTERACCOUNTMANAGEMENT = false;
        try
        {
            hasMASTERACCOUNTMANAGEMENT = AppServer.getInstance().hasModule("MASTERACCOUNTMANAGEMENT");
        }
        catch (Exception exc)
        {
        }
        return hasMASTERACCOUNTMANAGEMENT;
    }
    /**
     * Builds a UNION of customer price rows, tagged 1 in column 1, and general wash price rows
     * from price lists linked to customers, tagged 2. Each row becomes a CustomerWashPrice or a
     * GeneralWashPrice according to that tag. Three marker conditions in sc steer which rows each
     * half returns.
     */
    public ArrayList getCollectionExtended(Transaction trans, SelectionCriteria sc) throws ServerArchipelException 
    {
        Connection con = trans.getConnection(); 
        PreparedStatement stmt = null;
        ResultSet rs = null; 
        ArrayList al = null;
        long languageID = getSession().getCurrentLanguage().getID();
        
        try
        {
            SelectionCriteria.ConditionObject co = null;
            // Selection type 1 applies no product list filter. Type 2 keeps only product list
            // entries active today. Type 3 drops the customer half and keeps general prices for
            // products absent from the customer's product list.
            int productSelectionType = 1;
            boolean checkContractOnly = false;
            // -999 marks the case with no customer condition: neither half is then restricted to
            // one customer.
            long customerID = -999;
            // get and delete first product selection type
            co = sc.getConditionForField("showOnlyProducts");
            if (sc != null && co != null)
            {
                productSelectionType = ((Integer)co.value).intValue();
                // Marker conditions are removed from sc before getSQLWhere runs, so they never
                // become SQL; the caller's criteria object loses them as a side effect.
                sc.removeCondition(co);
            }
            
            co = sc.getConditionForField("showOnlyProductsOwnedByContract");
            if (sc != null && co != null)
            {
                checkContractOnly = ((Boolean)co.value).booleanValue();
                sc.removeCondition(co);
            }
            
            co = sc.getConditionForField("customer");
            if (co != null)
            {
                customerID = ((Long)co.value).longValue();
                // The customer id is later concatenated into both halves as a literal rather than
                // bound, so it adds no placeholder and does not shift bind positions.
                sc.removeCondition(co);
            }
    
            // The size lookup runs only for types 2 and 3, whose EXISTS and NOT EXISTS clauses use
            // it; for type 1 the value stays -1 and is never placed in the SQL.
            long sizeStarID = -1;
            if (productSelectionType != 1)
                sizeStarID = pdSizeDefinition.getSizeStarID(trans);
            String generalPriceList = "";
            
            // parse criteria
            String sqlPLPCWhere = this.getSQLWhere(sc);
            // The same criteria text is appended to both halves and bound once per half below.
            String sqlWhere = sqlPLPCWhere;
            String sqlStatement = "";
            // For type 3 the customer half is skipped entirely, and the statement is the general
            // half alone.
            if (productSelectionType != 3)
            {
                // Both halves return 27 columns in the same order. Customer rows fill columns
                // 23-25 with -1 and nulls so the UNION's column counts match. Column 26 is the
                // lowest priority among the customer's own type 1 price list entries without a
                // general price list, and column 27 is the latest inactive date among those
                // entries.
                sqlStatement = "SELECT  1, A.CUSTOMERWASHPRICE_ID, A.PRODUCTLISTPERCUSTOMER_ID, A.PRICE, A.STARTDATE, " +
                               "        A.SYSTEMUSER_ID, A.TIMESTAMP, " +
                               "        PRODUCT.PRODUCT_ID, PRODUCT.CODE, " + 
                               "        SIZEDEFINITION.SIZEDEFINITION_ID, SIZEDEFINITION.CODE, " +
                               "        FINISHINGMETHOD.FINISHINGMETHOD_ID, FINISHINGMETHOD.CODE, " +
                               PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT") + ", "  + 
                               PersistenceDelegate.getCFsDescriptionSubSelect("SIZEDEFINITION.SIZEDEFINITION_ID", "SIZEDEFINITION") + ", "  +
                               PersistenceDelegate.getCFsDescriptionSubSelect("FINISHINGMETHOD.FINISHINGMETHOD_ID", "FINISHINGMETHOD")     + ", " +
                               "        A.PRICETYPE, A.RATIFICATIONSTARTDATE, A.RATIFICATIONUSER_ID, A.RATIFICATIONTIMESTAMP, A.CREATIONUSER_ID, A.CREATIONTIMESTAMP " +
                               "        , -1, null, null " +/* general price list columns, unused here */
                               "        , (SELECT MIN(PLC.PRIORITY) FROM PRICELISTPERCUSTOMER PLC " +
                               "           WHERE PLC.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID " +
                               "             AND PLC.PRICETYPE = " + 1 + " AND nvl(PLC.GENERALPRICELIST_ID, 0) = 0) " +
                               "        , (SELECT MAX(PLC.DATEINACTIVE) FROM PRICELISTPERCUSTOMER PLC " +
                               "           WHERE PLC.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID " +
                               "             AND PLC.PRICETYPE = " + 1 + " AND nvl(PLC.GENERALPRICELIST_ID, 0) = 0) " +
                               "FROM CUSTOMERWASHPRICE A,PRODUCTLISTPERCUSTOMER, PRODUCT, SIZEDEFINITION, FINISHINGMETHOD " +  
                               "WHERE A.PRODUCTLISTPERCUSTOMER_ID = PRODUCTLISTPERCUSTOMER.PRODUCTLISTPERCUSTOMER_ID AND " + 
                               "      PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID AND " +
                               "      PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID AND " +
                               "      PRODUCTLISTPERCUSTOMER.FINISHINGMETHOD_ID = FINISHINGMETHOD.FINISHINGMETHOD_ID ";
                if (customerID != -999)
                    sqlStatement += "      AND PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = " + customerID + " ";
                // Type 2 keeps product list entries active on the bound date: active on or before
                // it and inactive only after it.
                if (productSelectionType == 2)
                    sqlStatement += "      AND PRODUCTLISTPERCUSTOMER.DATEACTIVE <= ? AND PRODUCTLISTPERCUSTOMER.DATEINACTIVE > ? ";
                if (sqlPLPCWhere != null)
                    sqlStatement = sqlStatement.concat(" AND " + sqlPLPCWhere);                
                // Because column 1 differs between the halves, UNION's duplicate removal never
                // merges a customer row with a general row.
                sqlStatement += " UNION \n";
            }
            // General rows come from general price lists linked to customers through
            // PRICELISTPERCUSTOMER. Column 3 is -1 because these prices have no product list
            // entry. Columns 23-27 carry the price list's id, code and description, and the link's
            // priority and inactive date.
            generalPriceList = "SELECT 2, A.GENERALWASHPRICE_ID, -1, A.PRICE, A.STARTDATE, A.SYSTEMUSER_ID, A.TIMESTAMP, \n" +
                                                                            "       PRODUCT.PRODUCT_ID, PRODUCT.CODE, \n" +
                                                                            "       SIZEDEFINITION.SIZEDEFINITION_ID, SIZEDEFINITION.CODE, \n" +
                                                                            "       FINISHINGMETHOD.FINISHINGMETHOD_ID, FINISHINGMETHOD.CODE, \n" +
                                              PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT") + ", "  + 
                                              PersistenceDelegate.getCFsDescriptionSubSelect("SIZEDEFINITION.SIZEDEFINITION_ID","SIZEDEFINITION") + ", "  +
                                              PersistenceDelegate.getCFsDescriptionSubSelect("FINISHINGMETHOD.FINISHINGMETHOD_ID","FINISHINGMETHOD")     + ", " +
                                                                            "       A.PRICETYPE, A.RATIFICATIONSTARTDATE, A.RATIFICATIONUSER_ID, A.RATIFICATIONTIMESTAMP, A.CREATIONUSER_ID, A.CREATIONTIMESTAMP \n" +
                                                                            "       , GENERALPRICELIST.GENERALPRICELIST_ID, GENERALPRICELIST.CODE, GENERALPRICELIST.DESCRIPTION, PRICELISTPERCUSTOMER.PRIORITY,PRICELISTPERCUSTOMER.DATEINACTIVE  \n" +
                                                                            "FROM GENERALWASHPRICE A, GENERALPRICELIST, PRICELISTPERCUSTOMER \n" +
                                                                            "     , PRODUCT, SIZEDEFINITION, FINISHINGMETHOD\n" +
                                                                            "WHERE PRICELISTPERCUSTOMER.GENERALPRICELIST_ID = GENERALPRICELIST.GENERALPRICELIST_ID \n" +
                                                                            "      AND A.GENERALPRICELIST_ID = GENERALPRICELIST.GENERALPRICELIST_ID \n" +
                                                                            "      AND A.PRODUCT_ID = PRODUCT.PRODUCT_ID \n" +
                                                                            "      AND A.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID \n" +
                                                                            "      AND A.FINISHINGMETHOD_ID = FINISHINGMETHOD.FINISHINGMETHOD_ID \n" +
                                                                            " ";
            // and get all general price list based price entries for that customer
            if (customerID != -999)
                generalPriceList += "      AND PRICELISTPERCUSTOMER.CUSTOMER_ID = " + customerID + " ";
            // Type 2 keeps a general price only if the customer has a product list entry, active
            // on the bound date, for the same product and finishing method, and for either the
            // same size or the size from getSizeStarID.
            if (productSelectionType == 2)
            {
               generalPriceList += "      AND EXISTS (SELECT 1 FROM PRODUCTLISTPERCUSTOMER PLPC " +
                                   "             WHERE PLPC.CUSTOMER_ID = PRICELISTPERCUSTOMER.CUSTOMER_ID \n" +
                                   "               AND PLPC.PRODUCT_ID = PRODUCT.PRODUCT_ID \n" +
                                   "               AND (PLPC.SIZEDEFINITION_ID = " + sizeStarID + " OR PLPC.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID) \n" +
                                   "               AND PLPC.FINISHINGMETHOD_ID = FINISHINGMETHOD.FINISHINGMETHOD_ID \n" +
                                   "               AND PLPC.DATEACTIVE <= ? AND PLPC.DATEINACTIVE > ?) \n";
            }
            // Type 3 is the inverse test and checks no dates. For example, a product list entry
            // with the size from getSizeStarID excludes that product and finishing method's
            // general prices in every size.
            if (productSelectionType == 3)
            {
               generalPriceList += "      AND NOT EXISTS (SELECT 1 FROM PRODUCTLISTPERCUSTOMER PLPC " +
                                   "             WHERE PLPC.CUSTOMER_ID = PRICELISTPERCUSTOMER.CUSTOMER_ID \n" +
                                   "               AND PLPC.PRODUCT_ID = PRODUCT.PRODUCT_ID \n" +
                                   "               AND (PLPC.SIZEDEFINITION_ID = " + sizeStarID + " OR PLPC.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID) \n" +
                                   "               AND PLPC.FINISHINGMETHOD_ID = FINISHINGMETHOD.FINISHINGMETHOD_ID) ";
               // The contract-only marker is read in every case, but it restricts rows only for
               // type 3.
               if (checkContractOnly)
                   generalPriceList += "       AND GENERALPRICELIST.USAGE = " + 1 + " \n";
            }
            
            if (sqlWhere != null)
                generalPriceList = generalPriceList.concat(" AND " + sqlWhere);
            // This positional ORDER BY applies to the whole UNION. It sorts by column 9 (product
            // code), 11 (size code) and 13 (finishing code), then 5 (start date) descending, then
            // 17 (price type) and 26 (priority).
            generalPriceList += " ORDER BY 9, 11, 13 ASC, 5 DESC, 17, 26 ASC ";
            sqlStatement += generalPriceList;
    
            // perform query
            GenericWashPrice gwp;
            // One date value is bound to every date placeholder, so both halves test against the
            // same day.
            Date cDate = new Date(System.currentTimeMillis());
            int idx, type;
            stmt = con.prepareStatement(sqlStatement);

            // Placeholders are bound in text order: for each half, three language ids, then two
            // dates for type 2, then the criteria. For example, type 2 with two conditions uses
            // positions 1-3 for language, 4-5 for dates and 6-7 for criteria, then 8-10, 11-12 and
            // 13-14 for the general half.
            idx = 1;
            if (productSelectionType != 3)
            {
                // from CUSTOMERWASHPRICE
                stmt.setLong(idx++, languageID);
                stmt.setLong(idx++, languageID);
                stmt.setLong(idx++, languageID);
                if (productSelectionType == 2) 
                {
                    stmt.setDate(idx++, cDate);
                    stmt.setDate(idx++, cDate);
                }
                // apply criteria
                if (sqlWhere != null)
                {
                    doBindVariables(idx, stmt, sc);
                    // This advances past the criteria by the condition count, so the general
                    // half's binds start at the right position only if each condition takes
                    // exactly one placeholder.
                    idx += sc.getNoConditions();
                }
            }        
            
            // from GENERALWASHPRICE
            stmt.setLong(idx++, languageID);
            stmt.setLong(idx++, languageID);
            stmt.setLong(idx++, languageID);
            if (productSelectionType == 2) 
            {
                stmt.setDate(idx++, cDate);
                stmt.setDate(idx++, cDate);
            }
            // bind criteria
            if (sqlWhere != null)
            {
                doBindVariables(idx, stmt, sc);
                idx += sc.getNoConditions();
            }
            rs = stmt.executeQuery();
            
            al = new ArrayList(rs.getFetchSize());
            FinishingMethod fm = null;
            SizeDefinition sd = null;
            Product product = null;
            DescriptionObject dob = null;
            ArrayList descr = null;
            while (rs.next())
            {
                // Columns are read strictly by incrementing idx, so the read order here must match
                // the 27-column layout of both halves.
                idx = 1;
                type = rs.getInt(idx++);
                if (type == 1)
                {
                    gwp = new CustomerWashPrice();
                    gwp.setID(rs.getLong(idx++));
                }
                else
                {
                    // general wash prices are kept with a negated id
                    gwp = new GeneralWashPrice();
                    // For example, general wash price id 42 is stored as -42.
                    gwp.setID((-1) * rs.getLong(idx++));
                }
                // custWashPrice ==> PLPC
                ProductListPerCustomer plpc = new ProductListPerCustomer(rs.getLong(idx++));
                // wasNull refers to the column just read. General rows carry -1 there, not NULL,
                // so they build a ProductListPerCustomer that is never attached.
                if (rs.wasNull()) plpc = null;
                if (gwp instanceof CustomerWashPrice)
                    ((CustomerWashPrice)gwp).setProductListPerCustomer(plpc);
                gwp.setPrice(rs.getDouble(idx++));
                gwp.setStartDate(rs.getDate(idx++));
                gwp.setSystemUserID(rs.getLong(idx++));
                gwp.setTimestamp(rs.getTimestamp(idx++));
        
                // plpc ==> Product, SD , FM
                product = new Product(rs.getLong(idx++));
                product.setCode(rs.getString(idx++));

                sd = new SizeDefinition(rs.getLong(idx++));
                sd.setCode(rs.getString(idx++));
                
                fm = new FinishingMethod(rs.getLong(idx++));
                fm.setCode(rs.getString(idx++));

                // descriptions from CFDS
                dob = new DescriptionObject('U',getSession().getCurrentLanguage(),rs.getString(idx++));                
                descr = new ArrayList();
                descr.add(dob);
                product.setAllDescriptions(descr);
                // For customer rows, product, size and finishing method hang off the product list
                // entry; for general rows they are set on the general price directly.
                if (gwp instanceof CustomerWashPrice)
                    plpc.setProduct(product);
                else
                    ((GeneralWashPrice)gwp).setProduct(product);

                dob = new DescriptionObject('U',getSession().getCurrentLanguage(),rs.getString(idx++));                
                descr = new ArrayList();
                descr.add(dob);
                sd.setAllDescriptions(descr);
                if (gwp instanceof CustomerWashPrice)
                    plpc.setSizeDefinition(sd);
                else
                    ((GeneralWashPrice)gwp).setSizeDefinition(sd);
                
                dob = new DescriptionObject('U',getSession().getCurrentLanguage(),rs.getString(idx++));                
                descr = new ArrayList();
                descr.add(dob);
                fm.setAllDescriptions(descr);
                if (gwp instanceof CustomerWashPrice)
                    plpc.setFinishingMethod(fm);
                else
                    ((GeneralWashPrice)gwp).setFinishingMethod(fm);
                
                gwp.setPriceType(rs.getInt(idx++));

                gwp.setRatificationStartDate(rs.getDate(idx++));
                gwp.setRatificationUserID(rs.getLong(idx++));
                gwp.setRatificationTimestamp(rs.getTimestamp(idx++));
                
                gwp.setCreationUserID(rs.getLong(idx++));
                gwp.setCreationTimestamp(rs.getTimestamp(idx++));
                
                // Columns 23-25 are read only for general rows. Customer rows step over their
                // placeholder values to keep idx aligned for column 26.
                if (gwp instanceof GeneralWashPrice)
                {
                    ((GeneralWashPrice)gwp).setGeneralPriceList(new GeneralPriceList(rs.getLong(idx++)));
                    ((GeneralWashPrice)gwp).getGeneralPriceList().setCode(rs.getString(idx++));
                    ((GeneralWashPrice)gwp).getGeneralPriceList().setDescription(rs.getString(idx++));
                    // The module check and fill run once per general row. customerID is passed as
                    // is, which is -999 when no customer condition was given.
                    if (isUseMasterAccManagement())
                    {
                        pdGeneralPriceList.fillGenericPriceForMasterAccManagement(trans, ((GeneralWashPrice)gwp).getGeneralPriceList(), customerID);
                    }
                }    
                else
                {
                    idx++;
                    idx++;
                    idx++;
                }    
                
                // Column 26 supplies the priority for both kinds. Column 27 becomes the end date
                // only for customer rows; general rows skip it.
                gwp.setPriority(rs.getInt(idx++));
                if (gwp instanceof CustomerWashPrice)
                    gwp.setEndDate(rs.getDate(idx++));
                else
                    idx++;
                
                al.add(gwp);
            }
        }
        catch(SQLException e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs,stmt);
        }
        return al;
    }

    /**
     * Binds the price id at position 1 of the LOAD statement and copies columns 2-12 into po.
     * Because idx is already 2 after binding, column 1 (the id) is skipped. Reads follow LOAD's
     * column order, in which price type comes before the system user. If no row matches, an
     * SQLException carrying the NO_DATA_FOUND code is thrown.
     */
    @Override
    public void loadInfo(Connection conn,PreparedStatement stmt,CustomerWashPrice po) throws Exception
    {        
    	ResultSet rs = null;
    	try
    	{
            CustomerWashPrice customerwashprice = po;
            int idx = 1;
            stmt.setLong(idx++, customerwashprice.getID());
            rs = stmt.executeQuery();
    		
            if (!rs.next()) throw new SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND);
                
            long plpcID = rs.getLong(idx++);
            customerwashprice.setProductListPerCustomer( new ProductListPerCustomer(plpcID));
            
            customerwashprice.setPrice(rs.getDouble(idx++));
            customerwashprice.setStartDate(rs.getDate(idx++));
            customerwashprice.setPriceType(rs.getInt(idx++));
            customerwashprice.setSystemUserID(rs.getLong(idx++));
            customerwashprice.setTimestamp(rs.getTimestamp(idx++));
            customerwashprice.setRatificationStartDate(rs.getDate(idx++));
            customerwashprice.setRatificationUserID(rs.getLong(idx++));
            customerwashprice.setRatificationTimestamp(rs.getTimestamp(idx++));
            customerwashprice.setCreationUserID(rs.getLong(idx++));
            customerwashprice.setCreationTimestamp(rs.getTimestamp(idx++));
    	}
    	finally
        {
    		// Only the result set is closed here; the statement is passed in by the caller.
    		DbUtils.close(rs);
    	}
    }
    
    /**
     * Loads the full product list entry whose id loadInfo placed on the price, so loadInfo has to
     * run first.
     */
    @Override
    public void loadDetails(Transaction trans,CustomerWashPrice po) throws ServerArchipelException
    {
        CustomerWashPrice customerwashprice = po;
        pdProductListPerCustomer.load(trans,customerwashprice.getProductListPerCustomer());
    }

    /**
     * Binds values in the column order of CREATE or STORE. A create takes the next table id from
     * getTableNextID, binds it first and writes it into po. A store binds the current id both as
     * the first column and as the WHERE key. Returns the new id on create and 0 on store.
     */
    public long createOrStore(Connection conn,PreparedStatement stmt,PersistentObject po, long sysUserID, boolean createOperation) throws Exception
    {
    	long id = 0;
        CustomerWashPrice customerwashprice = (CustomerWashPrice)po;
        
        int idx = 1;
        if (createOperation)
        {
            id = getTableNextID(conn,"CUSTOMERWASHPRICE");
            stmt.setLong(idx++, id);
            po.setID(id);
        }
        else
            stmt.setLong(idx++, customerwashprice.getID());
        
        stmt.setLong(idx++, customerwashprice.getProductListPerCustomer().getID());
        stmt.setDouble(idx++, customerwashprice.getPrice());
        stmt.setDate(idx++, customerwashprice.getStartDate());
        stmt.setInt(idx++, customerwashprice.getPriceType());
        stmt.setLong(idx++, sysUserID);
        // The timestamp is always the current server time, never a value taken from po.
        stmt.setTimestamp(idx++,new Timestamp(System.currentTimeMillis()));
        stmt.setDate(idx++, customerwashprice.getRatificationStartDate());
        // A ratification user id of 0 is written as NULL rather than 0.
        if (customerwashprice.getRatificationUserID() != 0)
            stmt.setLong(idx++, customerwashprice.getRatificationUserID()); 
        else
            stmt.setNull(idx++, Types.NUMERIC);
        stmt.setTimestamp(idx++, customerwashprice.getRatificationTimestamp());

        // The 11th placeholder of STORE, its WHERE key.
        if (!createOperation) stmt.setLong(idx++, po.getID());
        int rows = stmt.executeUpdate();
        
        // An update that matches no row is reported as NO_DATA_FOUND; an insert is not checked
        // this way.
        if (!createOperation && rows == 0)
            throw new SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND);
    	return id;
    }
    
    @Override
    public long create(Connection conn,PreparedStatement stmt, CustomerWashPrice po, long sysUserID) throws Exception
    {
        return createOrStore(conn, stmt, po, sysUserID, true);
    }

    @Override
    public void store(Connection conn,PreparedStatement stmt,CustomerWashPrice po, long sysUserID) throws Exception
    {
    	createOrStore(conn,stmt,po,sysUserID, false);
    }
    
    /**
     * Maps a criteria property name to a column expression of the collection queries. Matching is
     * exact and case-sensitive, and any other name throws IllegalArgumentException.
     */
    public String getDBColumnByProperty(String property)
    {
      if (property.equals("customer"))
          return "PRODUCTLISTPERCUSTOMER.CUSTOMER_ID";
      if (property.equals("pricetype"))
          return "A.PRICETYPE";
      if (property.equals("ratificationstartdate"))
          return "A.RATIFICATIONSTARTDATE";
      if (property.equals("ratificationuser_id"))
          return "A.RATIFICATIONUSER_ID";
      if (property.equals("ratificationtimestamp"))
          return "A.RATIFICATIONTIMESTAMP" ;
      if (property.equals("creationuser_id"))
          return "A.CREATIONUSER_ID";
      if (property.equals("creationtimestamp"))
          return "A.CREATIONTIMESTAMP";

      throw new IllegalArgumentException("Wrong property : " + property);
    }

    /**
     * CREATE lists ten columns in the order createOrStore binds them. STORE has eleven
     * placeholders, the last being the key. LOAD reads the creation user and timestamp, which
     * neither CREATE nor STORE writes.
     */
    public PDCustomerWashPrice()
    {
        CREATE = "insert into CUSTOMERWASHPRICE (customerwashprice_id, productlistpercustomer_id, price, startdate, PRICETYPE, " +
                 "                                    systemuser_id, timestamp, " +
                 "                                    ratificationstartdate, ratificationuser_id, ratificationtimestamp) values (" + getParams(10) + ")";
        STORE = "update CUSTOMERWASHPRICE set customerwashprice_id = ?, productlistpercustomer_id = ?, " +
                "                    price = ?, startdate = ?, PRICETYPE = ?, " +
                "                    systemuser_id = ?, timestamp = ?, " +
                "                    ratificationstartdate = ?, ratificationuser_id = ?, ratificationtimestamp = ? " +
                "           where customerwashprice_id = ? ";
        LOAD = "select customerwashprice_id, productlistpercustomer_id, price, startdate, " +
               "       PRICETYPE, systemuser_id, timestamp, ratificationstartdate, ratificationuser_id, ratificationtimestamp, creationuser_id, creationtimestamp " +
               "from CUSTOMERWASHPRICE where customerwashprice_id = ? ";
        REMOVE = "delete from CUSTOMERWASHPRICE where customerwashprice_id = ? ";
    }    

    /**
     * Returns true when either source holds type 2 prices only. The first source is the customer
     * prices of the product list entry. The second is the general prices for the given product,
     * size and finishing method in price lists linked to that entry's customer. The checks are
     * independent: for example, customer prices of types 1 and 2 alongside general prices of type
     * 2 only still give true.
     */
    @Override
    public boolean isOnlyCOGWashPrice(Transaction trans, long plpcID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException 
    {
        Connection con = trans.getConnection(); 
	PreparedStatement stmt = null;
        PreparedStatement stmtForGeneralPrice = null;
	ResultSet rs = null; 
        ResultSet rsForGeneralPrice = null;
	String sqlStatement = null;
        String sqlStatementForGeneralPrices = null;
	try
        {
            // rownum <= 1 stops after one row, since only existence matters. The NOT EXISTS
            // subquery repeats the entry id, so plpcID is bound twice.
            sqlStatement = "select cwp.customerwashprice_id " +
                           "     from customerwashprice cwp " +
                           "      where   cwp.productlistpercustomer_id = ? and " +
                           "     cwp.pricetype = " + 2 + " and rownum <=1 " +
                           "     and not exists (select cwp.customerwashprice_id " +
                           "        from customerwashprice cwp " +
                           "          where   cwp.productlistpercustomer_id = ? and " +
                           "          cwp.pricetype <> " + 2 + " )";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plpcID);
            stmt.setLong(2, plpcID);
            rs = stmt.executeQuery();
            
            // The customer comes from the product list entry. Bind order is product, size,
            // finishing, entry id for the type 2 test, then the same four for the NOT EXISTS test.
            sqlStatementForGeneralPrices = " select gwp.generalwashprice_id \n " +
                                           " from   generalpricelist gpl, pricelistpercustomer plc, generalwashprice gwp \n " +
                                           " where  gpl.generalpricelist_id = plc.generalpricelist_id \n " +
                                           " and gwp.generalpricelist_id = gpl.generalpricelist_id  \n " +
                                           " and gwp.product_id = ? \n " +
                                           " and gwp.sizedefinition_id = ? \n " +
                                           " and gwp.finishingmethod_id = ? \n " +
                                           " and gwp.pricetype = " + 2 + " \n " +
                                           " and plc.customer_id = \n " +
                                           "      (select plpc.customer_id \n " +
                                           "       from   productlistpercustomer plpc \n " +
                                           "       where  plpc.productlistpercustomer_id = ? ) \n " +
	                                   " and rownum <= 1 " +
                                           "and not exists ( select gwp.generalwashprice_id " +
                                           " from   generalpricelist gpl, pricelistpercustomer plc, generalwashprice gwp \n " +
                                           " where  gpl.generalpricelist_id = plc.generalpricelist_id \n" +
                                           " and gwp.generalpricelist_id = gpl.generalpricelist_id  \n" +
                                           " and gwp.product_id = ? \n" +
                                           " and gwp.sizedefinition_id = ? \n" +
                                           " and gwp.finishingmethod_id = ? \n" +
                                           " and gwp.pricetype <> " + 2 + " \n" +
                                           " and plc.customer_id = \n" +
                                           "       (select plpc.customer_id \n" +
                                           "        from   productlistpercustomer plpc \n" +
                                           "        where  plpc.productlistpercustomer_id = ? ) )";
            
            stmtForGeneralPrice = con.prepareStatement(sqlStatementForGeneralPrices);
            stmtForGeneralPrice.setLong(1, productID);
            stmtForGeneralPrice.setLong(2, sizeDefinitionID);
            stmtForGeneralPrice.setLong(3, finishingMethodID);
            stmtForGeneralPrice.setLong(4, plpcID);
            stmtForGeneralPrice.setLong(5, productID);
            stmtForGeneralPrice.setLong(6, sizeDefinitionID);
            stmtForGeneralPrice.setLong(7, finishingMethodID);
            stmtForGeneralPrice.setLong(8, plpcID);
            rsForGeneralPrice = stmtForGeneralPrice.executeQuery();
            
            // One matching row from either query is enough for true.
            if (rs.next()||rsForGeneralPrice.next())
                return true;
            else
                return false;
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
	finally
        {
            // Both result sets are closed before their statements; a failure while closing goes to
            // the exception handler.
            try
            {
                DbUtils.close(rs);
                if (rsForGeneralPrice != null) rsForGeneralPrice.close();
                DbUtils.close(stmt);
                if (stmtForGeneralPrice != null) stmtForGeneralPrice.close();
            }
            catch(Exception e)
            {
                ExceptionHandlerServer.handle(e);
            }
        }
	return true;
    }

    /**
     * Duplicates every customer wash price of the old product list entry onto the new entry. Each
     * copy keeps price, dates, type and ratification fields but gets a new id on insert. The old
     * rows are left in place.
     */
    @Override
    public void copyCustomerWashPrice(Transaction trans, long plpcOldID, long plpcNewID) throws ServerArchipelException 
    {
        Connection conn = trans.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null; 
	try {
            stmt = conn.prepareStatement("select cwp.customerwashprice_id " + 
                                         " from customerwashprice cwp " + 
                                         " where cwp.productlistpercustomer_id = ?"); 
            stmt.setLong(1, plpcOldID);
            rs = stmt.executeQuery();
            while(rs.next()){
                long crpid = rs.getLong(1);
                CustomerWashPrice cwp = new CustomerWashPrice(crpid);
                loadInfo(trans, cwp);
                // The id is cleared before create, which takes a fresh id from the table sequence
                // and writes it back into the copy.
                cwp.setID(-1);
                cwp.setProductListPerCustomer(new ProductListPerCustomer(plpcNewID));
                create(trans, cwp);
            }
	}
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
	finally
        {
            DbUtils.close(rs,stmt);
        }
    }

    /**
     * Returns true when at least one price of priceType exists either for the product list entry
     * itself or in general price lists linked to that entry's customer for the given product, size
     * and finishing method.
     */
    @Override
    public boolean isWashPriceType(Transaction trans, long plpcID, int priceType, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException 
    {
        Connection con = trans.getConnection(); 
        PreparedStatement stmt = null;
        PreparedStatement stmtForGeneralPrice = null;
	ResultSet rs = null; 
        ResultSet rsForGeneralPrice = null;
	String sqlStatement = null;
        String sqlStatementForGeneralPrices = null;
        
	try
        {
            sqlStatement = "select cwp.customerwashprice_id " +
                           "     from customerwashprice cwp " + 
                           "      where   cwp.productlistpercustomer_id = ? and " + 
                           "    (  cwp.pricetype = ? )" +
                           "       and rownum <=1";
            
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plpcID);
            stmt.setInt(2, priceType);
            rs = stmt.executeQuery();
            
            // Bind order is product, size, finishing method, price type, then the product list
            // entry used to find the customer.
            sqlStatementForGeneralPrices = " select gwp.generalwashprice_id \n " +
                                           " from   generalpricelist gpl, pricelistpercustomer plc, generalwashprice gwp \n " +
                                           " where  gpl.generalpricelist_id = plc.generalpricelist_id \n " +
                                           " and gwp.generalpricelist_id = gpl.generalpricelist_id  \n " +
                                           " and gwp.product_id = ? \n " +
                                           " and gwp.sizedefinition_id = ? \n " +
                                           " and gwp.finishingmethod_id = ? \n " +
                                           " and gwp.pricetype = ? \n " +
                                           " and plc.customer_id = \n " +
                                           "        (select plpc.customer_id \n " +
                                           "        from   productlistpercustomer plpc \n " +
	                                   "        where  plpc.productlistpercustomer_id = ? ) \n " +
                                           "  and rownum <= 1 ";
            stmtForGeneralPrice = con.prepareStatement(sqlStatementForGeneralPrices);
            stmtForGeneralPrice.setLong(1, productID);
            stmtForGeneralPrice.setLong(2, sizeID);
            stmtForGeneralPrice.setLong(3, finishingMethodID);
            stmtForGeneralPrice.setInt(4, priceType);
            stmtForGeneralPrice.setLong(5, plpcID);
            rsForGeneralPrice = stmtForGeneralPrice.executeQuery();
            
            // One matching row from either query is enough for true.
            if (rs.next()||rsForGeneralPrice.next())
                return true;
            else
                return false;
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
	finally
        {
            try
            {
                DbUtils.close(rs);
                if (rsForGeneralPrice != null) rsForGeneralPrice.close();
                DbUtils.close(stmt);
                if (stmtForGeneralPrice != null) stmtForGeneralPrice.close();
            }
            catch(Exception e)
            {
                ExceptionHandlerServer.handle(e);
            }
        }
	return true;
    }
}
