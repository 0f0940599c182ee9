/*
 * Reads and writes invoice line types and the rows linked to them (the per-country tax group,
 * special charges, subtypes and translated descriptions), using JDBC on the connection of a
 * Transaction supplied by the caller. The constructor fills the inherited CREATE, STORE, LOAD and
 * REMOVE statements. Create and store share createOrStore for the main row, and the after-create
 * and after-store hooks then insert or update the tax row. The readers pick one taxable country,
 * from the session plant's country when the US tax definition applies, and limit tax rows to it.
 * Line type 11 gets resource-bundle text in place of its stored description whenever the EASYCARE
 * module is present.
 */
package obvatia.dal.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.CustomerInvLineTypeTaxTurnoverDef;
import obvatia.bl.billing.InvoiceLineSubType;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.SalesJournalGroup;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerInvLineTypeTaxDef;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.customer.IPDCountry;
import obvatia.dal.customer.IPDCustomerInvLineTypeTaxDef;
import obvatia.dal.customer.IPDCustomerInvLineTypeTogDef;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;

import org.springframework.stereotype.Repository;

/**
 * @see obvatia.dal.billing.IPDInvoiceLineType
 *
 */
@Repository
public final class PDInvoiceLineType extends PersistenceDelegate<InvoiceLineType> implements IPDInvoiceLineType {
    /**
     * Loads and stores the translated descriptions of invoice line types in INVOICELINETYPE_DESC,
     * keyed by line type ID. The list readers and loadInfo use it outside the EASYCARE path, and
     * createOrStore uses it for writing.
     */
    private final DescriptionObjectPDHelper pdDescriptionObject;
    /**
     * Same helper over INVOICELINESUBTYPE_DESC, keyed by subtype ID; only
     * getDescriptionForInvoiceLineSubtypeBasedOnTypes reads through it.
     */
    private final DescriptionObjectPDHelper pdDescObjectForSubType;

    /**
     * Delegates for related entities: turnover group details, special-charge columns, subtypes,
     * the taxable country and the session business unit. They are not assigned in this class and
     * are used without null checks.
     */
    private IPDTurnoverGroup pdTurnoverGroup;
    private IPDSpecialCharge pdSpecialCharge;
    private IPDInvoiceLineSubType pdInvoiceLineSubType;
    private IPDCountry pdCountry;
    private IPDBusinessUnit pdBusinessUnit;

    /**
     * Selects the tax rows of one line type, the single placeholder, for countries flagged
     * DEFINETAX='Y'. The left join keeps a tax row whose TAXGROUP_ID matches no tax group, leaving
     * columns 5 and 6 null. Callers may append a country filter before
     * ORDER_BY_InvoiceLineTypeTAX, so this text must end inside the WHERE clause.
     */
    private static final String LOAD_InvoiceLineTypeTAX =
        "select INVOICELINETYPE_ID, INVOICELINETYPETAX.COUNTRY_ID, COUNTRY.CODE, " +
        "        INVOICELINETYPETAX.TAXGROUP_ID, TAXGROUP.CODE, TAXGROUP.DESCRIPTION, " +
        "INVOICELINETYPETAX.SYSTEMUSER_ID, INVOICELINETYPETAX.TIMESTAMP " +
        "from INVOICELINETYPETAX left outer join TAXGROUP on (INVOICELINETYPETAX.TAXGROUP_ID = TAXGROUP.TAXGROUP_ID), " +
        "COUNTRY where INVOICELINETYPE_ID = ? and " +
        "INVOICELINETYPETAX.COUNTRY_ID = COUNTRY.COUNTRY_ID " +
        "and COUNTRY.DEFINETAX='Y'  ";
    private static final String ORDER_BY_InvoiceLineTypeTAX = "order by COUNTRY.CODE ";
    /**
     * Insert and update for the tax row, whose key is the pair (line type, country). MODIFY binds
     * the same five values as ADD in the same order and then the key pair again as parameters 6
     * and 7, so createOrStoreTax fills parameters 1 to 5 identically for both.
     */
    private static final String ADD_InvoiceLineTypeTAX =
        "insert into INVOICELINETYPETAX(INVOICELINETYPE_ID, COUNTRY_ID, TAXGROUP_ID, " +
        "SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)";
    private static final String MODIFY_InvoiceLineTypeTAX =
        "update INVOICELINETYPETAX set INVOICELINETYPE_ID = ?, COUNTRY_ID = ?, " +
        "TAXGROUP_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICELINETYPE_ID = ? and COUNTRY_ID = ?";

    /**
     * Statements on the link table between line types and special charges. The load form returns
     * only links whose special charge has FIXEDAMOUNT = 'N'. The parameter order follows the
     * listed columns.
     */
    public final static String LOAD_SPECIALCHARGEINVOICE =
        "select INVOICELINETYPECHARGE.INVOICELINETYPE_ID, INVOICELINETYPECHARGE.SPECIALCHARGE_ID, "+
        "        INVOICELINETYPECHARGE.SYSTEMUSER_ID, INVOICELINETYPECHARGE.TIMESTAMP "+
        "from INVOICELINETYPECHARGE, SPECIALCHARGE where INVOICELINETYPECHARGE.INVOICELINETYPE_ID = ? "+
        "    and INVOICELINETYPECHARGE.SPECIALCHARGE_ID = SPECIALCHARGE.SPECIALCHARGE_ID "+
        "    and SPECIALCHARGE.FIXEDAMOUNT = 'N' ";

    public final static String ADD_SPECIALCHARGEINVOICE =
        "insert into INVOICELINETYPECHARGE(INVOICELINETYPE_ID, SPECIALCHARGE_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)";
    public final static String REMOVE_SPECIALCHARGEINVOICE = "delete from INVOICELINETYPECHARGE where INVOICELINETYPE_ID = ? and SPECIALCHARGE_ID = ?";

    /**
     * Used only by getCustomerInvLineTypeTaxTurnoverDef to fetch the customer's own tax
     * definitions and turnover-group definitions for a line type.
     */
    IPDCustomerInvLineTypeTaxDef pdCustomerInvLineTypeTaxDef;
    IPDCustomerInvLineTypeTogDef pdCustomerInvLineTypeTogDef;

    /**
     * Class constructor.
     */
    public PDInvoiceLineType() {
        // TABLE_FIELDS lists 13 columns with the ID first. readDataIntoObject reads the other 12
        // in exactly this order, so a column added here needs a matching read there and a
        // placeholder in both CREATE and STORE.
        TABLE_FIELDS =
            "invoicelinetype_id, includeinminimumcalc, factorydescription, type, "+
            "turnovergroup_id, taxtype , defineturnovergroup, definespecialcharge, systemuser_id, timestamp, eannumber, supressprinting, includepocheck";
        CREATE =
            "insert into INVOICELINETYPE (invoicelinetype_id, includeinminimumcalc, factorydescription, type, "+
            "turnovergroup_id, taxtype , defineturnovergroup, definespecialcharge, systemuser_id, timestamp, eannumber, supressprinting, includepocheck) "+
            "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )";
        // STORE binds all 13 columns, including the ID itself, and then binds the ID again as
        // parameter 14 for the WHERE clause.
        STORE =
            "update INVOICELINETYPE set invoicelinetype_id = ?, includeinminimumcalc = ?, factorydescription = ?, "+
            "type = ?, turnovergroup_id = ?,  taxtype = ?, defineturnovergroup = ?, "+
            "definespecialcharge = ?, systemuser_id = ?, timestamp = ?, eannumber = ?,  supressprinting = ?, includepocheck = ?  "+
            "where invoicelinetype_id = ?";
        // LOAD returns the ID in column 1, which is why loadInfo starts reading at column 2.
        LOAD = "select "+TABLE_FIELDS+"  from INVOICELINETYPE where invoicelinetype_id = ? ";
        REMOVE = "delete from INVOICELINETYPE where invoicelinetype_id = ?";
        pdDescriptionObject = new DescriptionObjectPDHelper("INVOICELINETYPE_DESC");
        pdDescObjectForSubType = new DescriptionObjectPDHelper("INVOICELINESUBTYPE_DESC");
    }

    /**
     * Finds the country ID of the plant behind the session's current business unit. It loads a
     * fresh BusinessUnit by ID through pdBusinessUnit and does not use the session object's own
     * fields. It returns -1 when there is no session, no current business unit, no plant or no
     * country.
     */
    public long getCountryIDFromSession(Transaction trans) throws ServerArchipelException {

        if ((getSession() != null) && (getSession().getCurrentBusinessUnit() != null)) {
            BusinessUnit bu = new BusinessUnit(getSession().getCurrentBusinessUnit().getID());

            pdBusinessUnit.load(trans, bu);

            return ((bu.getPlant() != null) && (bu.getPlant().getCountry() != null)) ? bu.getPlant().getCountry().getID() : -1;
        }

        return -1;
    }

    /**
     * Reports whether the app server has the EASYCARE module. Any exception counts as the module
     * being absent, so this check never makes a read fail. Nothing is cached: each type-11 row
     * asks the server again.
     */
    private boolean hasEasyCare() {
        try {
            return AppServer.getInstance().hasModule("EASYCARE");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * @see obvatia.dal.PersistenceDelegate#getCollection(obvatia.dal.Transaction, obvatia.util.SelectionCriteria)
     */
    public ArrayList getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
        // Lists every invoice line type with the tax group it has in the chosen taxable country,
        // plus its turnover group details and descriptions. The query is a UNION of two branches.
        // The first joins line types to the tax rows and tax groups of a DEFINETAX='Y' country.
        // The second returns line types without such a row and puts nulls in the three tax
        // columns.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        // With the US tax definition, the taxable country is looked up from the session plant's
        // country ID, which is -1 when it cannot be found. Otherwise the lookup without an ID is
        // used. A null country drops the country filter from both branches.
        boolean isTaxDefinitionUS = AppServer.getInstance().isTaxDefinitionUS(getSession());
        Country country = (isTaxDefinitionUS)?(pdCountry.getTaxableCountry(trans, getCountryIDFromSession(trans), false)):(pdCountry.getTaxableCountry(trans));
        try {
            // The country ID is concatenated into the text, so the statement has no placeholders
            // at all. Both branches must list the same 16 columns in the same order, both for the
            // UNION and for the column indexes read below.
            String sqlStatement1 = "SELECT i.INVOICELINETYPE_ID, i.INCLUDEINMINIMUMCALC, i.FACTORYDESCRIPTION, i.TYPE, "+
                "\ti.TURNOVERGROUP_ID, i.TAXTYPE, i.DEFINETURNOVERGROUP, i.DEFINESPECIALCHARGE, "+
                "\ti.SYSTEMUSER_ID, i.TIMESTAMP,  "+
                "\tt.TAXGROUP_ID, x.CODE, x.DESCRIPTION, i.EANNUMBER, i.SUPRESSPRINTING, i.INCLUDEPOCHECK " +
                "  FROM invoicelinetype i left outer join (invoicelinetypetax t  "+
                "\t\t\t\t\t\t\t\t\t\t\t\tleft outer join taxgroup x on (t.taxgroup_id=x.taxgroup_id))  "+
                "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\ton (i.invoicelinetype_id=t.invoicelinetype_id), country c "+
                " WHERE c.country_id=t.country_id "+
                " AND c.country_id=x.country_id "+
                ((country != null)?(" AND C.COUNTRY_ID = " + country.getID()):"")+
                " AND c.definetax='Y' ";

            // The NOT IN subquery repeats the first branch's joins and country filter. A line type
            // with no matching tax row therefore still appears once, from this branch, with null
            // tax columns.
            String sqlStatement2 = "SELECT i.INVOICELINETYPE_ID, i.INCLUDEINMINIMUMCALC, i.FACTORYDESCRIPTION, i.TYPE, "+
                "i.TURNOVERGROUP_ID, i.TAXTYPE, i.DEFINETURNOVERGROUP, i.DEFINESPECIALCHARGE, "+
                "i.SYSTEMUSER_ID, i.TIMESTAMP, "+
                "null, null, null, i.EANNUMBER, i.SUPRESSPRINTING, i.INCLUDEPOCHECK " +
                " FROM invoicelinetype i "+
                "WHERE i.invoicelinetype_id NOT IN "+
                "(SELECT i.invoicelinetype_id "+
                " FROM invoicelinetypetax t left outer join taxgroup x on (t.taxgroup_id=x.taxgroup_id), country c "+
                " WHERE i.invoicelinetype_id=t.invoicelinetype_id AND "+
                "       c.country_id=t.country_id AND c.country_id=x.country_id AND c.definetax='Y' " +
                ((country != null)?(" AND C.COUNTRY_ID = " + country.getID()):"");

            // Closes the NOT IN subquery, after the optional country filter has been appended to
            // it.
            sqlStatement2 = sqlStatement2.concat(" )");

            String sqlStatement = sqlStatement1 + " UNION " + sqlStatement2;

            stmt = con.prepareStatement(sqlStatement);

            rs = stmt.executeQuery();
            // getFetchSize is only a driver hint and serves here as the initial capacity; the list
            // grows as rows are added.
            al = new ArrayList(rs.getFetchSize());
            while(rs.next()) {
                long id = rs.getLong(1);
                InvoiceLineType invoicelinetype = new InvoiceLineType(id);
                invoicelinetype.setIncludeInMinimumCalc("Y".equals(rs.getString(2)));
                invoicelinetype.setType(rs.getInt(4));
                // For type 11 with EASYCARE, the factory description comes from the
                // invoiceLineTypeEasyCare key of the InvoiceLineType_Res bundle, not from column
                // 3.
                if (invoicelinetype.getType() == 11 && hasEasyCare()) {
                    invoicelinetype.setFactoryDescription(getResourceBundle("InvoiceLineType_Res").getString("invoiceLineTypeEasyCare"));
                } else {
                    invoicelinetype.setFactoryDescription(rs.getString(3));
                }
                // getLong returns 0 for SQL NULL, so wasNull decides. A null column leaves no
                // turnover group. Otherwise the group's details are loaded through
                // pdTurnoverGroup, which costs one extra lookup per row.
                long idTurnoverGroup = rs.getLong(5);
                if (rs.wasNull()) {
                    invoicelinetype.setTurnoverGroup(null);
                } else {
                    invoicelinetype.setTurnoverGroup(new TurnoverGroup(idTurnoverGroup));
                    pdTurnoverGroup.loadInfo(trans, invoicelinetype.getTurnoverGroup());
                }
                invoicelinetype.setTaxType(rs.getInt(6));
                invoicelinetype.setDefineTurnoverGroup("Y".equals(rs.getString(7)));
                invoicelinetype.setDefineSpecialCharge("Y".equals(rs.getString(8)));
                invoicelinetype.setSystemUserID(rs.getLong(9));
                invoicelinetype.setTimestamp(rs.getTimestamp(10));

                // Rows from the second UNION branch have nulls here. They still get a TaxGroup,
                // with ID 0 and a null code and description, never a null tax group.
                TaxGroup tg = new TaxGroup(rs.getLong(11));
                tg.setCode(rs.getString(12));
                tg.setDescription(rs.getString(13));
                invoicelinetype.setTaxGroup(tg);
                invoicelinetype.setEANNumber(rs.getLong(14));
                invoicelinetype.setSuppressPrinting(rs.getInt(15));
                invoicelinetype.setIncludePOCheck("Y".equals(rs.getString(16)));

                // In the EASYCARE case, all stored descriptions are replaced by a single one of
                // kind 'X' in the session language. Other rows load their descriptions one row at
                // a time from INVOICELINETYPE_DESC.
                if (invoicelinetype.getType() == 11 && hasEasyCare()) {
                    DescriptionObject desc = new DescriptionObject('X', new Language(getSession().getCurrentLanguage().getID()),
                            getResourceBundle("InvoiceLineType_Res").getString("invoiceLineTypeEasyCare"));
                    ArrayList<DescriptionObject> descriptions = new ArrayList<DescriptionObject>();
                    descriptions.add(desc);
                    invoicelinetype.setAllDescriptions(descriptions);
                } else {
                    invoicelinetype.setAllDescriptions(pdDescriptionObject.loadDescriptions(trans, invoicelinetype.getID()));
                }

                al.add(invoicelinetype);
            }
        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Same as the three-argument form called with -1, which means no contract purchase order is
     * excluded.
     */
    public ArrayList getAllInvoiceLineTypeChild(Transaction trans, SelectionCriteria sc)  throws ServerArchipelException {
        return getAllInvoiceLineTypeChild(trans, sc, -1);
    }

    public ArrayList getAllInvoiceLineTypeChild(Transaction trans, SelectionCriteria sc, long contractPurchaseOrderID)
            throws ServerArchipelException {
        // Lists line types in a light form: type, tax type, factory description, audit fields and
        // descriptions, with no turnover group or tax group. It can leave out the types already
        // linked to a contract purchase order, and it is narrowed by the WHERE text built from the
        // criteria.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            // WHERE 0=0 lets each optional clause below start with AND.
            String sqlStatement =  "SELECT invoicelinetype_id, type, taxtype, factorydescription, systemuser_id, timestamp "+
                "FROM invoicelinetype WHERE 0=0 ";

            // -1 is the marker for no contract purchase order. Any other value, including 0, adds
            // the NOT IN filter.
            if (contractPurchaseOrderID != -1) {
                sqlStatement +=
                    " and invoicelinetype_id not in\n" +
                    "       (select cpoilt.invoicelinetype_id\n" +
                    "          from contractpoinvoicelinetype cpoilt\n" +
                    "         where cpoilt.contractpurchaseorder_id = ?)";
            }
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere!=null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }

            stmt = con.prepareStatement(sqlStatement);

            // The contract purchase order placeholder comes before the criteria's placeholders in
            // the text, so it is bound first. doBindVariables then starts at the next index: 2
            // with a contract, 1 without.
            int index = 1;
            if (contractPurchaseOrderID != -1) {
                stmt.setLong(index++, contractPurchaseOrderID);
            }
            if (sqlWhere != null) {
                doBindVariables(index, stmt, sc);
            }
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            while(rs.next()) {
                long id = rs.getLong(1);
                InvoiceLineType invoicelinetype = new InvoiceLineType(id);
                invoicelinetype.setType(rs.getInt(2));
                invoicelinetype.setTaxType(rs.getInt(3));
                // Type 11 with EASYCARE gets the bundle text both as its factory description and
                // as its only description; column 4 is not read in that case.
                if (invoicelinetype.getType() == 11 && hasEasyCare()) {
                    invoicelinetype.setFactoryDescription(getResourceBundle("InvoiceLineType_Res").getString("invoiceLineTypeEasyCare"));
                    DescriptionObject desc = new DescriptionObject('X', new Language(getSession().getCurrentLanguage().getID()),
                            getResourceBundle("InvoiceLineType_Res").getString("invoiceLineTypeEasyCare"));
                    ArrayList<DescriptionObject> descriptions = new ArrayList<DescriptionObject>();
                    descriptions.add(desc);
                    invoicelinetype.setAllDescriptions(descriptions);
                } else {
                    invoicelinetype.setFactoryDescription(rs.getString(4));
                    invoicelinetype.setAllDescriptions(pdDescriptionObject.loadDescriptions(trans, invoicelinetype.getID()));
                }
                invoicelinetype.setSystemUserID(rs.getLong(5));
                invoicelinetype.setTimestamp(rs.getTimestamp(6));
                al.add(invoicelinetype);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /*
     * Get all invoice line types for one plant
     */
    public ArrayList getAllInvoiceLineTypeChildPerPlant(Transaction trans, SelectionCriteria sc,
    		long plantId, Date customerBudgetDefStartDate, Date customerBudgetDefEndDate, long customerID)
    				throws ServerArchipelException {
    	// Lists the line types enabled for a plant in PLANTINVOICELINETYPE that this customer has
    	// not already placed in a budget definition overlapping the given date range.
    	Connection con = trans.getConnection();
    	PreparedStatement stmt = null;
    	ResultSet rs = null;
    	ArrayList al = null;

    	// A null bound widens the range to the ABS minimum or maximum date, so a missing start or
    	// end matches any budget definition on that side.
    	if (customerBudgetDefStartDate==null){
    		customerBudgetDefStartDate = ABSUtil.getABSMinDate();
    	}
    	if (customerBudgetDefEndDate==null){
    		customerBudgetDefEndDate = ABSUtil.getABSMaxDate();
    	}

    	try {
    		// A definition overlaps when its start or its end falls inside the range, or when the
    		// range lies wholly inside it. Example: a range from 1 March to 30 April, checked
    		// against a definition running from 1 January to 31 December, matches only through the
    		// last branch, because neither definition date falls inside the range.
    		String sqlStatement =  "SELECT ivl.invoicelinetype_id,\n" +
    				"  ivl.type,\n" +
    				"  ivl.factorydescription,\n" +
    				"  ivl.systemuser_id,\n" +
    				"  ivl.TIMESTAMP\n" +
    				"FROM invoicelinetype ivl\n" +
    				"WHERE EXISTS\n" +
    				"  (SELECT *\n" +
    				"  FROM plantinvoicelinetype pi\n" +
    				"  WHERE pi.invoicelinetype_id= ivl.invoicelinetype_id\n" +
    				"  AND pi.plant_id            = ?\n" +
    				"  )\n" +
    				"  and not exists (\n" +
    				"  select 1 from customerbudgetinvlinetype cbilt, customerbudgetdefinition cbd\n" +
    				"  where cbilt.invoicelinetype_id = ivl.invoicelinetype_id\n" +
    				"  and cbd.customerbudgetdefinition_id=cbilt.customerbudgetdefinition_id\n" +
    				"  and( ((cbd.startdate between ? and ?)\n" +
    				"  or (cbd.enddate between ? and ?))\n" +
    				"  or ((? between cbd.startdate and cbd.enddate)\n" +
    				"  and (? between cbd.startdate and cbd.enddate)))" +
    				"   and cbd.customer_id = ? )";

    		String sqlWhere = getSQLWhere(sc);
    		if (sqlWhere!=null) {
    			sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
    		}

    		stmt = con.prepareStatement(sqlStatement);

    		// Binding follows the placeholders in text order: plant, then three start/end pairs,
    		// then customer. After these eight, i is 9, which is where the criteria's variables
    		// begin.
    		int i=1;
    		stmt.setLong(i++, plantId);
    		stmt.setDate(i++, customerBudgetDefStartDate);
    		stmt.setDate(i++, customerBudgetDefEndDate);
    		stmt.setDate(i++, customerBudgetDefStartDate);
    		stmt.setDate(i++, customerBudgetDefEndDate);
    		stmt.setDate(i++, customerBudgetDefStartDate);
    		stmt.setDate(i++, customerBudgetDefEndDate);
    		stmt.setLong(i++, customerID);

    		if (sqlWhere != null) {
    			doBindVariables(i, stmt, sc);
    		}

    		rs = stmt.executeQuery();

    		al = new ArrayList(rs.getFetchSize());

    		while(rs.next()) {
    			long id = rs.getLong(1);
    			InvoiceLineType invoicelinetype = new InvoiceLineType(id);
    			invoicelinetype.setType(rs.getInt(2));
    			// Same EASYCARE substitution as in the other readers; the factory description
    			// column is not read in that case.
    			if (invoicelinetype.getType() == 11 && hasEasyCare()) {
    				invoicelinetype.setFactoryDescription(getResourceBundle("InvoiceLineType_Res").getString("invoiceLineTypeEasyCare"));
    				DescriptionObject desc = new DescriptionObject('X', new Language(getSession().getCurrentLanguage().getID()),
    						getResourceBundle("InvoiceLineType_Res").getString("invoiceLineTypeEasyCare"));
    				ArrayList<DescriptionObject> descriptions = new ArrayList<DescriptionObject>();
    				descriptions.add(desc);
    				invoicelinetype.setAllDescriptions(descriptions);

    			} else{
    				invoicelinetype.setFactoryDescription(rs.getString(3));
    				invoicelinetype.setAllDescriptions(pdDescriptionObject.loadDescriptions(trans, invoicelinetype.getID()));
    			}

    			invoicelinetype.setSystemUserID(rs.getLong(4));
    			invoicelinetype.setTimestamp(rs.getTimestamp(5));
    			al.add(invoicelinetype);
    		}
    	} catch(Exception e) {
    		ExceptionHandlerServer.handle(e);
    	} finally {
    		DbUtils.close(rs, stmt);
    	}

    	return al;
    }

    /**
     * @see obvatia.dal.PersistenceDelegate#readDataIntoObject(java.sql.ResultSet, PersistentObject, int)
     */
    public int readDataIntoObject(ResultSet rs, InvoiceLineType po, int idx) throws SQLException {
        // Reads the 12 non-ID columns of TABLE_FIELDS starting at idx and returns the index just
        // past them. Started at 2, it reads columns 2 to 13 and returns 14, which
        // getInvoiceLineTypeForType uses to reach the description column that follows. It loads
        // neither the turnover group's details nor the descriptions.
        InvoiceLineType invoicelinetype = po;
        invoicelinetype.setIncludeInMinimumCalc("Y".equals(rs.getString(idx++)));
        invoicelinetype.setFactoryDescription(rs.getString(idx++));
        invoicelinetype.setType(rs.getInt(idx++));
        // The factory description just read is overwritten for type 11 when EASYCARE is present.
        // The type is read before this check, so the check sees it.
        if (invoicelinetype.getType() == 11 && hasEasyCare()) {
            invoicelinetype.setFactoryDescription(getResourceBundle("InvoiceLineType_Res").getString("invoiceLineTypeEasyCare"));
        }
        // wasNull tells a NULL turnover group apart from an ID of 0. Only the ID is set here; the
        // group's details stay unloaded.
        long idTurnoverGroup = rs.getLong(idx++);
        if (rs.wasNull()) {
            invoicelinetype.setTurnoverGroup(null);
        } else {
            invoicelinetype.setTurnoverGroup(new TurnoverGroup(idTurnoverGroup));
        }
        invoicelinetype.setTaxType(rs.getInt(idx++));
        invoicelinetype.setDefineTurnoverGroup("Y".equals(rs.getString(idx++)));
        invoicelinetype.setDefineSpecialCharge("Y".equals(rs.getString(idx++)));
        invoicelinetype.setSystemUserID(rs.getLong(idx++));
        invoicelinetype.setTimestamp(rs.getTimestamp(idx++));
        invoicelinetype.setEANNumber(rs.getLong(idx++));
        invoicelinetype.setSuppressPrinting(rs.getInt(idx++));
        invoicelinetype.setIncludePOCheck("Y".equals(rs.getString(idx++)));

        return idx;
    }

    /**
     * @see obvatia.dal.PersistenceDelegate#loadInfo(java.sql.Connection, java.sql.PreparedStatement, PersistentObject)
     */
    public void loadInfo(Connection conn, PreparedStatement stmt, InvoiceLineType po) throws Exception {
        // Runs the LOAD statement supplied by the caller for the object's ID and fills the object
        // in place. A missing row raises an SQLException carrying
        // ExceptionHandlerServer.NO_DATA_FOUND. Only the result set is closed here; the statement
        // stays with the caller.
        ResultSet rs = null;
        try {
            InvoiceLineType invoicelinetype = po;
            stmt.setLong(1, invoicelinetype.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            // Column 1 holds the ID, which is already known, so reading starts at column 2.
            readDataIntoObject(rs, po, 2);
            if (invoicelinetype.getType() == 11 && hasEasyCare()) {
                DescriptionObject desc = new DescriptionObject('X', new Language(getSession().getCurrentLanguage().getID()),
                        getResourceBundle("InvoiceLineType_Res").getString("invoiceLineTypeEasyCare"));
                ArrayList<DescriptionObject> descriptions = new ArrayList<DescriptionObject>();
                descriptions.add(desc);
                invoicelinetype.setAllDescriptions(descriptions);
            } else {
                // Descriptions are read through the connection itself, because this method has no
                // Transaction.
                invoicelinetype.setAllDescriptions(pdDescriptionObject.loadDescriptions(conn, invoicelinetype.getID()));
            }
        } finally {
            // A failure while closing is only logged, so it cannot replace an exception thrown by
            // the load itself.
            try {
                DbUtils.close(rs);
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
            }
        }
    }


    /**
     * Use this method loadDetails to load the turnovergroup and taxes details
     * @param trans
     * @param po InvoiceLineType
     * @exception ServerArchipelException
     */
    public void loadDetails(Transaction trans, InvoiceLineType po) throws ServerArchipelException {
        // Fills in the parts the main row lacks: the tax group for the taxable country, the
        // non-fixed special charges, the turnover group's details and the subtypes. It relies on
        // the main row having been read first, in particular the turnover group ID.
        InvoiceLineType inv = po;
        this.loadAllInvoiceLineTypeTax(trans, inv);
        // Passes the ID as an int, the parameter type of getInvLineTypeSpecialCharges, which binds
        // it as the line type ID.
        inv.setSpecialCharges(getInvLineTypeSpecialCharges(trans, (int)inv.getID()));
        if (inv.getTurnoverGroup() != null) {
            pdTurnoverGroup.loadInfo(trans, inv.getTurnoverGroup());
        }
        // Subtypes are fetched through pdInvoiceLineSubType with one criterion on the
        // INVOICELINETYPE property, holding this ID.
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("INVOICELINETYPE",1,new Long(inv.getID()),9);

        inv.setSubType(pdInvoiceLineSubType.getCollection(trans, sc));
    }

    /**
     * Loads all the taxes which are defined for this invoice line type.
     *
     * @param trans A valid database transaction to be used for interacting
     *              with the database.
     *
     * @param invoiceLineType  Invoice Line Type whose taxes should be loaded.
     * @exception ServerArchipelException
     */
    private void loadAllInvoiceLineTypeTax (Transaction trans, InvoiceLineType invoiceLineType)
            throws ServerArchipelException{

        // Sets the line type's tax group from the first tax row found, ordered by country code,
        // using the same taxable-country choice as getCollection. When no row matches, the tax
        // group is left unchanged. Only the tax group's ID, code and description are set; its
        // country is not.
        Connection con = trans.getConnection();
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        boolean isTaxDefinitionUS = AppServer.getInstance().isTaxDefinitionUS(getSession());
        Country country = (isTaxDefinitionUS)?(pdCountry.getTaxableCountry(trans, getCountryIDFromSession(trans), false)):(pdCountry.getTaxableCountry(trans));
        try {
            // The country ID is appended as text, so the only placeholder is the line type ID.
            // When no country is found, every DEFINETAX='Y' country qualifies, and the one with
            // the lowest code supplies the tax group.
            stmtLoadAll = con.prepareStatement((country != null)?
                    (LOAD_InvoiceLineTypeTAX + " AND COUNTRY.COUNTRY_ID = " + country.getID() + ORDER_BY_InvoiceLineTypeTAX):
                    (LOAD_InvoiceLineTypeTAX + ORDER_BY_InvoiceLineTypeTAX));
            stmtLoadAll.setLong(1, invoiceLineType.getID());
            rs = stmtLoadAll.executeQuery();
            if (rs.next()) {
                TaxGroup tg  = new TaxGroup(rs.getLong(4));
                tg.setCode(rs.getString(5));
                tg.setDescription(rs.getString(6));
                invoiceLineType.setTaxGroup(tg);

            }

        } catch(SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            // Closes both resources itself and passes any close failure to the handler.
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmtLoadAll != null) {
                    stmtLoadAll.close();
                }
            } catch(SQLException sqle) {
                ExceptionHandlerServer.handle(sqle);
            }
        }
    }

    /**
     * Binds all 13 columns for CREATE or STORE, runs the statement and then rewrites the
     * descriptions. On create, the ID comes from getTableNextID for INVOICELINETYPE and is set on
     * the object before execution, so the object keeps the new ID even if a later step fails. On
     * store, parameter 14 repeats the ID for the WHERE clause, and zero updated rows raises
     * NO_DATA_FOUND.
     */
    public long createOrStore(Connection conn, PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
        long id = 0;
        InvoiceLineType invoicelinetype = (InvoiceLineType)po;
        if (createOperation) {
            id = getTableNextID(conn, "INVOICELINETYPE");
            stmt.setLong(1, id);
            po.setID(id);
        } else {
            stmt.setLong(1, invoicelinetype.getID());
        }
        stmt.setString(2, invoicelinetype.isIncludeInMinimumCalc()?"Y":"N");
        stmt.setString(3, invoicelinetype.getFactoryDescription());
        stmt.setInt(4, invoicelinetype.getType());
        // A missing turnover group is written as SQL NULL, which readDataIntoObject reads back as
        // null through wasNull.
        if (invoicelinetype.getTurnoverGroup() == null) {
            stmt.setNull(5, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(5, invoicelinetype.getTurnoverGroup().getID());
        }
        stmt.setInt(6, invoicelinetype.getTaxType());
        stmt.setString(7, invoicelinetype.isDefineTurnoverGroup()?"Y":"N");
        stmt.setString(8, invoicelinetype.isDefineSpecialCharge()?"Y":"N");
        stmt.setLong(9, sysUserID);
        // The timestamp is always the current server time, not the value held by the object.
        stmt.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
        stmt.setLong(11, invoicelinetype.getEANNumber());
        stmt.setInt(12, invoicelinetype.getSuppressPrinting());
        stmt.setString(13, invoicelinetype.isIncludePOCheck()?"Y":"N");
        if (!createOperation) {
            stmt.setLong(14, po.getID());
        }
        int rows = stmt.executeUpdate();
        if (!createOperation && rows == 0) {
            //this shouldn't happen
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }

        // Reading the ID back from the object covers both paths, since on create it was assigned
        // above.
        id = invoicelinetype.getID();

        // Descriptions are written after the main row, on the same connection and with the same
        // user ID.
        pdDescriptionObject.storeDescriptions(conn, id, sysUserID, invoicelinetype.getAllDescriptions());

        return id;
    }


    /**
     * @param conn
     * @param stmt
     * @param po
     * @param sysUserID
     * @exception Exception
     * @return long
     * @see obvatia.dal.PersistenceDelegate#create(java.sql.Connection, java.sql.PreparedStatement, PersistentObject, long)
     */
    public long create(Connection conn, PreparedStatement stmt, InvoiceLineType po, long sysUserID) throws Exception {

        // Create path of createOrStore; returns the newly assigned ID.
        return createOrStore(conn, stmt, po, sysUserID, true);

    }

    /**
     * @param conn
     * @param stmt
     * @param po
     * @param sysUserID
     * @exception Exception
     * @see obvatia.dal.PersistenceDelegate#store(java.sql.Connection, java.sql.PreparedStatement, PersistentObject, long)
     */
    public void store(Connection conn, PreparedStatement stmt, InvoiceLineType po, long sysUserID) throws Exception {

        // Store path; the ID that is returned equals the object's own ID and is not used.
        createOrStore(conn, stmt, po, sysUserID, false);

    }

    /**
     * Both hooks write the tax row after the main row exists, so the line type ID is available for
     * the INVOICELINETYPETAX key.
     */
    protected void actionsAfterCreatePO(Transaction trans, InvoiceLineType obj) throws ServerArchipelException {

        InvoiceLineType inv = obj;
        createOrStoreTax(trans, inv);

    }

    protected void actionsAfterStorePO(Transaction trans, InvoiceLineType obj) throws ServerArchipelException {
        InvoiceLineType inv = obj;
        createOrStoreTax(trans, inv);

    }

    /***
     * Does nothing if the invoice line type has no tax group; otherwise inserts
     * the tax row and falls back to an update when the row already exists.
     */
    private void createOrStoreTax(Transaction trans, PersistentObject obj) throws ServerArchipelException {
        InvoiceLineType type = (InvoiceLineType)obj;
        if (type.getTaxGroup() == null) {
            return;
        }
        // The inner method passes every failure to ExceptionHandlerServer.handle, so the update
        // runs only when that handler raises UniqueConstrainedException. Any other exception here
        // is only logged and does not reach the caller.
        try{
            createOrStoreTax(trans, obj, true);
        } catch (UniqueConstrainedException uce) {
            createOrStoreTax(trans, obj, false);
        } catch (Exception ex){
            ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
        }
    }

    private void createOrStoreTax(Transaction trans, PersistentObject obj, boolean createOperation)
        throws ServerArchipelException {
        // Binds the line type, the tax group's country, the tax group, the user and the current
        // time; an update adds the (line type, country) key. The user ID comes from the
        // transaction, not from the object. The tax group must carry a country, because that
        // country's ID is half of the key.
        InvoiceLineType type = (InvoiceLineType)obj;

        PreparedStatement stmt = null;
        String sql = "";
        long sysUserID = 0;
        try {
            sysUserID = trans.getSysUserID();
            Connection con = trans.getConnection();
            if (createOperation) {
                sql = ADD_InvoiceLineTypeTAX;
            } else {
                sql = MODIFY_InvoiceLineTypeTAX;
            }
            stmt = con.prepareStatement(sql);
            stmt.setLong(1, type.getID());
            stmt.setLong(2, type.getTaxGroup().getCountry().getID());
            stmt.setLong(3, type.getTaxGroup().getID());
            stmt.setLong(4, sysUserID);
            stmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
            if (!createOperation) {
                stmt.setLong(6, type.getID());
                stmt.setLong(7, type.getTaxGroup().getCountry().getID());
            }
            stmt.execute();
        } catch(Exception ex) {
            ExceptionHandlerServer.handle(ex,"system"," ",true,false,getSession(),null);
        } finally {
            DbUtils.close(stmt);
        }

    }

    /**
     * Loads the first line type with the given type code in full: main row, description in the
     * session language, tax group, special charges, turnover group and subtypes. Returns null when
     * no line type has that code.
     */
    public InvoiceLineType getInvoiceLineTypeForType(Transaction trans, int type) throws ServerArchipelException{
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try{
            // The description subselect holds a placeholder that comes before the TYPE
            // placeholder, so the language ID is bound first and the type second.
            stmt = con.prepareStatement("SELECT "+getTableFields()+", "+
                    PersistenceDelegate.getCFsDescriptionSubSelect("INVOICELINETYPE.INVOICELINETYPE_ID","INVOICELINETYPE", "?")+
                    "\t FROM INVOICELINETYPE "+
                    " WHERE TYPE = ? ");
            stmt.setLong(1, getSession().getCurrentLanguage().getID());
            stmt.setInt(2, type);
            rs = stmt.executeQuery();
            if (!rs.next()){
                return null;
            }

            InvoiceLineType invoiceLineType = new InvoiceLineType(rs.getLong(1));

            // readDataIntoObject returns the index after the table fields, which is the
            // description column.
            int idx = readDataIntoObject(rs, invoiceLineType, 2);
            // The description comes from the subselect as kind 'U'. Beyond the factory description
            // set in readDataIntoObject, no EASYCARE substitution happens here.
            invoiceLineType.addDescription(new DescriptionObject('U',getSession().getCurrentLanguage(),rs.getString(idx++)));
            loadDetails(trans, invoiceLineType);

            return invoiceLineType;
        }catch (Exception e){
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return null;
    }

    /**
     * Returns the turnover group linked to the first line type with the given type code, or null
     * when no such line type has one. The sales journal group gets only its ID, and ACTIVE counts
     * as true only for 'Y'.
     */
    public TurnoverGroup getTurnoverGroupOfInvoiceLineType(Transaction trans, int type) throws ServerArchipelException{
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try{
            stmt = con.prepareStatement("SELECT T.TURNOVERGROUP_ID, T.SALESJOURNALGROUP_ID, T.CODE, T.LEGACYCODE,  " +
                    "T.ACTIVE, T.SYSTEMUSER_ID, T.TIMESTAMP " +
                    "FROM INVOICELINETYPE I, TURNOVERGROUP T " +
                    "WHERE I.TYPE = ? AND I.TURNOVERGROUP_ID = T.TURNOVERGROUP_ID");
            stmt.setInt(1, type);
            rs = stmt.executeQuery();
            if (!rs.next()){
                return null;
            }

            TurnoverGroup tg = new TurnoverGroup(rs.getLong(1));
            tg.setSalesJournalGroup(new SalesJournalGroup(rs.getLong(2)));
            tg.setCode(rs.getString(3));
            tg.setLegacyCode(rs.getString(4));
            tg.setActive(rs.getString(5).equals("Y"));
            tg.setSystemUserID(rs.getLong(6));
            tg.setTimestamp(rs.getTimestamp(7));

            return tg;
        }catch (Exception e){
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return null;
    }


    /**
     * Lists the special charges linked to a line type ID whose FIXEDAMOUNT is 'N', each with its
     * description in the session language. The parameter named type is bound to
     * INVOICELINETYPE_ID. The outer join to PLANTSPECIALCHARGE is limited to the session plant.
     * Returns an empty list, not null, when nothing matches.
     */
    public ArrayList getInvLineTypeSpecialCharges(Transaction trans, int type) throws ServerArchipelException{
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList all = new ArrayList();
        try{
            stmt = con.prepareStatement("select "+pdSpecialCharge.getTableFields()+", "+
                    PersistenceDelegate.getCFsDescriptionSubSelect("SPECIALCHARGE.SPECIALCHARGE_ID","SPECIALCHARGE", "?")+
                    "  from INVOICELINETYPECHARGE, SPECIALCHARGE " +
                    "  left outer join PLANTSPECIALCHARGE on SPECIALCHARGE.SPECIALCHARGE_id = PLANTSPECIALCHARGE.SPECIALCHARGE_id and PLANTSPECIALCHARGE.PLANT_ID = ? " +
                    " where INVOICELINETYPECHARGE.INVOICELINETYPE_ID = ? " +
                    "   and INVOICELINETYPECHARGE.SPECIALCHARGE_ID = SPECIALCHARGE.SPECIALCHARGE_ID " +
                    "   and SPECIALCHARGE.FIXEDAMOUNT = 'N'");
            // Placeholders in text order: the language inside the description subselect, the plant
            // in the join condition, then the line type ID. The session needs a current business
            // unit with a plant.
            stmt.setLong(1, getSession().getCurrentLanguage().getID());
            stmt.setLong(2, getSession().getCurrentBusinessUnit().getPlant().getID());
            stmt.setInt(3, type);
            rs = stmt.executeQuery();
            while (rs.next()){
                int idx = 1;
                SpecialCharge sp = new SpecialCharge(rs.getLong(idx++));
                // pdSpecialCharge reads its own columns from index 2 and returns the index of the
                // description column that follows them.
                idx = pdSpecialCharge.readDataIntoObject(rs, sp, idx);
                sp.addDescription(new DescriptionObject('U',getSession().getCurrentLanguage(),rs.getString(idx++)));
                all.add(sp);
            }
        }catch(Exception e){
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return all;
    }

    /**
     * Maps the three property names that criteria may use to their columns. The match is exact and
     * case-sensitive, so includePoCheck must be spelled exactly that way. Any other name throws
     * IllegalArgumentException.
     */
    public String getDBColumnByProperty(String property) {
        if (property.equals("defineSpecialCharge")) {
            return "DEFINESPECIALCHARGE";
        }
        if (property.equals("type")) {
            return "TYPE";
        }
        if (property.equals("includePoCheck")) {
            return "INCLUDEPOCHECK";
        }
        throw new IllegalArgumentException("Wrong property : "+property);
    }

    /**
     * Counts the customers that have a turnover-group definition for this line type whose turnover
     * group's tax group is not newTaxID, and that have no tax definition of their own for the line
     * type.
     */
    public long getNoOfCustGDefTaxChangedForInvoiceLineType(Transaction trans, long invLineTypeID, long newTaxID) throws ServerArchipelException{
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try{
            // Counts each customer once, however many turnover definitions it has; this returns
            // the number of customers.
            String sqlStatement = "select count(distinct a.customer_id) from customerinvlinetypetogdef a, turnovergroup tg where a.invoicelinetype_id = ? " +
                    "      and a.turnovergroup_id = tg.turnovergroup_id " +
                    "      and tg.taxgroup_id <> ? " +
                    "      and not exists (select * from customerinvlinetypetaxdef b " +
                    "          where b.customer_id = a.customer_id and b.invoicelinetype_id = a.invoicelinetype_id) ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, invLineTypeID);
            stmt.setLong(2, newTaxID);
            rs = stmt.executeQuery();
            if (!rs.next()){
                return 0;
            }

            return rs.getLong(1);
        }catch (Exception e){
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return 0;
    }

    /**
     * Builds one CustomerInvLineTypeTaxTurnoverDef per line type, or only for invoiceLineTypeID
     * when it is positive. Each holds the line type, its tax group for the customer's country, the
     * customer's own tax definition and the customer's turnover-group definitions. Types 15 and 18
     * appear only when DEFINETURNOVERGROUP is 'Y'. Each row triggers two more collection queries.
     */
    public ArrayList getCustomerInvLineTypeTaxTurnoverDef(Transaction trans, long customerID, long invoiceLineTypeID) throws ServerArchipelException{
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList all = null;
        try{
            // The language ID is concatenated into the description subselect. The first
            // placeholder is the customer in the tax-group subselect; the second is the optional
            // line type ID.
            String sqlStatement = "select a.invoicelinetype_id,a.type, "+
                    getCFsDescriptionSubSelect("a.invoicelinetype_id","invoicelinetype",
                            getSession().getCurrentLanguage().getID()+"")+
                            ",(select c.taxgroup_id from invoicelinetypetax b, taxgroup c, customer d " +
                            "where b.invoicelinetype_id = a.invoicelinetype_id and b.taxgroup_id = c.taxgroup_id and " +
                            "c.country_id = d.country_id and d.customer_id = ?) "+
                            " from invoicelinetype a "+
                            "where ((a.type <> 15 and a.type <> 18) or a.defineturnovergroup = 'Y') " ;

            if (invoiceLineTypeID > 0){
                sqlStatement += " and a.invoicelinetype_id = ? ";
            }

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            if (invoiceLineTypeID > 0){
                stmt.setLong(2, invoiceLineTypeID);
            }
            rs = stmt.executeQuery();
            all = new ArrayList();
            while (rs.next()){
                // The result object uses the line type ID as its own ID.
                CustomerInvLineTypeTaxTurnoverDef obj = new CustomerInvLineTypeTaxTurnoverDef(rs.getLong(1));
                obj.setCustomer(new Customer(customerID));
                obj.setInvLineType(new InvoiceLineType(rs.getLong(1)));
                obj.getInvLineType().setType(rs.getInt(2));
                obj.getInvLineType().addDescription(new DescriptionObject('X',getSession().getCurrentLanguage(),rs.getString(3)));
                // wasNull leaves the tax group unset when the line type has no tax group in the
                // customer's country.
                long id4 = rs.getLong(4);
                if (!rs.wasNull()) {
                    obj.getInvLineType().setTaxGroup(new TaxGroup(id4));
                }

                SelectionCriteria sc = new SelectionCriteria();
                sc.addCondition("customer",1,new Long(customerID),9);
                sc.addCondition("invoiceLineType",1,new Long(obj.getInvLineType().getID()),9);
                ArrayList taxes = pdCustomerInvLineTypeTaxDef.getCollection(trans, sc);
                // If several customer tax definitions are returned, only the first is kept.
                if (taxes!=null && taxes.size()>0) {
                    obj.setTax((CustomerInvLineTypeTaxDef)taxes.get(0));
                }

                SelectionCriteria sc2 = new SelectionCriteria();
                sc2.addCondition("customer",1,new Long(customerID),9);
                sc2.addCondition("invoiceLineType",1,new Long(obj.getInvLineType().getID()),9);
                ArrayList turnovers = pdCustomerInvLineTypeTogDef.getCollection(trans, sc2);
                obj.setTurnovergroups(turnovers);

                all.add(obj);
            }

        }catch(Exception e){
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return all;
    }


    /**
     * Shorthand form: takes a transaction from TransactionManager for the session, delegates to
     * the form below and releases the transaction in finally, including after a failure.
     */
    public Hashtable getDescriptionForInvoiceLineSubtypeBasedOnTypes(int invoicelineType, int invoicelineSubTypeMin, int invoicelineSubTypeMax, SelectionCriteria sc) throws ServerArchipelException{
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return getDescriptionForInvoiceLineSubtypeBasedOnTypes(trans, invoicelineType, invoicelineSubTypeMin, invoicelineSubTypeMax, sc);

        }catch (Exception e){
            ExceptionHandlerServer.handle(e);
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        return null;
    }

    /**
     * Maps each subtype number, as a decimal string, to its InvoiceLineSubType with all
     * descriptions. It covers subtypes of line types with the given type code whose subtype lies
     * between min and max inclusive. Example: min 10 and max 12 give keys drawn from "10", "11"
     * and "12". A later row with the same subtype number replaces the earlier one in the table.
     */
    public Hashtable getDescriptionForInvoiceLineSubtypeBasedOnTypes(Transaction trans,int invoicelineType,int invoicelineSubTypeMin,int invoicelineSubTypeMax,SelectionCriteria sc) throws ServerArchipelException{
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Hashtable hs = new Hashtable();
        try{
            String descrColumn = ""+PersistenceDelegate.getCFsDescriptionSubSelect("i.invoicelinesubtype_id","invoicelinesubtype", getSession().getCurrentLanguage().getID()+"");
            String sqlStatement = "SELECT I.SUBTYPE, I.INVOICELINESUBTYPE_ID FROM INVOICELINESUBTYPE I, INVOICELINETYPE IL\n" +
                    "WHERE I.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID\n" +
                    "AND Il.TYPE = ? \n" +
                    "AND I.SUBTYPE >= ? AND I.SUBTYPE <= ? \n";

            String sqlWhere = getSQLWhere(sc);

            // extra criteria must come before the ORDER BY clause
            if (sqlWhere!=null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere + "\n");
            }
            sqlStatement = sqlStatement.concat("ORDER BY I.SUBTYPE ASC");

            stmt = con.prepareStatement(sqlStatement);

            stmt.setInt(1, invoicelineType);
            stmt.setInt(2,invoicelineSubTypeMin);
            stmt.setInt(3, invoicelineSubTypeMax);

            if (sqlWhere!=null) {
                // The criteria's variables follow the three fixed placeholders, so binding starts
                // at 4.
                doBindVariables(4, stmt, sc);
            }
            rs = stmt.executeQuery();
            while (rs.next()){
                InvoiceLineSubType ils = new InvoiceLineSubType(rs.getLong(2));
                ils.setAllDescriptions(pdDescObjectForSubType.loadDescriptions(trans, rs.getLong(2)));
                hs.put(String.valueOf(rs.getInt(1)), ils);
            }

        }catch(Exception e){
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return hs;
    }

    /**
     * Lists the subtypes of one line type with their subtype number and, when present, a loaded
     * turnover group. Returns null, not an empty list, when the line type has no subtypes, because
     * the list is created on the first row.
     */
    public ArrayList getInvoiceLineSubtypePerType(Transaction trans, long invLineTypeID) throws ServerArchipelException{
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList ar = null;
        try{
            String sqlStatement = "select ils.invoicelinesubtype_id, ils.subtype, ils.turnovergroup_id \n" +
                    "from invoicelinesubtype ils\n" +
                    "where ils.invoicelinetype_id = ? ";
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, invLineTypeID);

            rs = stmt.executeQuery();
            while (rs.next()){
                InvoiceLineSubType ils = new InvoiceLineSubType(rs.getLong(1));
                ils.setSubtype(rs.getLong(2));
                long turnoverGroupID = rs.getLong(3);
                // A NULL turnover group reads as 0 and fails this test, so it is skipped.
                if (turnoverGroupID > 0) {
                    ils.setTurnoverGroup(new TurnoverGroup(turnoverGroupID));
                    pdTurnoverGroup.loadInfo(trans, ils.getTurnoverGroup());
                }
                if (ar == null) {
                    ar = new ArrayList();
                }
                ar.add(ils);
            }

        }catch(Exception e){
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return ar;
    }


    /**
     * Works on a bare object holding only the ID. The result is the tax group of the first
     * matching tax row for the taxable country, or whatever the new object holds when no row
     * matches.
     */
    public TaxGroup getDefaultMiscTaxGroup(Transaction trans, long invLineTypeID) throws ServerArchipelException {
        InvoiceLineType lt = new InvoiceLineType(invLineTypeID);
        loadAllInvoiceLineTypeTax(trans, lt);
        return lt.getTaxGroup();
    }

    /**
     * Returns the description, in the given language, of the first line type with this type code.
     * Returns an empty string when no such line type exists, or when the query fails and the
     * handler returns.
     */
    public String getDescriptionByType(Transaction trans, int invoiceLineType, long plantLanguageID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select " + getCFsDescriptionSubSelect("INVOICELINETYPE.INVOICELINETYPE_ID","INVOICELINETYPE", "?")+
                    " FROM INVOICELINETYPE WHERE TYPE = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plantLanguageID);
            stmt.setInt(2, invoiceLineType);

            rs = stmt.executeQuery();
            if (!rs.next()) {
                return "";
            }
            return rs.getString(1);
        } catch(Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return "";
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * The long ID is concatenated into the SQL as digits, and 0 is the default argument given to
     * ABSUtil.toInt.
     */
    public int getTaxType(Transaction trans, long invLineTypeID) throws ServerArchipelException {
        String sql = "select ilt.taxtype from invoicelinetype ilt where ilt.invoicelinetype_id = " + invLineTypeID;
        return ABSUtil.toInt(selectOneColumnGeneric(trans, sql), 0);
    }

    /**
     * Same lookup as getTaxType but for the TYPE column, run on a plain Connection instead of a
     * Transaction.
     */
    public int getTypeForInvoiceLineTypeId(Connection conn, long invoiceLineTypeId) throws ServerArchipelException {
        String sql = "select ilt.type from invoicelinetype ilt where ilt.invoicelinetype_id = " + invoiceLineTypeId;
        return ABSUtil.toInt(selectOneColumnGeneric(conn, sql), 0);
    }

}
