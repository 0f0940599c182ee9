/*
 * Stores reason codes in the REASONCODE table and reads them back for the business layer, keeping
 * their per-language descriptions in REASONCODE_DESC through a description helper. The constructor
 * supplies the insert, update, load and delete SQL, and createOrStore and loadInfo bind and read
 * those statements in a fixed column order. getCollection builds its own query from a
 * SelectionCriteria after pulling marker conditions out of it that switch optional joins, columns
 * and filters. After a create or store, the after-actions clear shared flags such as the labeling,
 * undo-receive-PO, SDO push, OR pack delivery note cancel and phase in/out defaults on the other
 * rows, then save sort address and stockroom links through other delegates. The remaining finders
 * pick a particular reason by flag, by code or by a ranked fallback, and return null or -1 when
 * none is found.
 */
package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.HelperService;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.ExtStockTransType;
import obvatia.bl.garment.OrderPriority;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockroomsPerReasonCode;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Spring-managed repository bean. The four delegate fields below are never assigned in this class,
 * so they must be filled before getCollection, loadDetails or the after-save actions use them.
 */
@Repository
public final class PDReasonCode extends PersistenceDelegate<ReasonCode> implements IPDReasonCode
{
	/**
	 * Reads and writes the per-language rows of REASONCODE_DESC, keyed by reason id. It is created
	 * once in the constructor and shared by every method that loads or stores descriptions.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;

	/**
	 * Fills in an ExtStockTransType's details. getCollection uses it only when the
	 * extstocktranstype marker is given; loadDetails uses it whenever loadInfo attached a type.
	 */
	private IPDExtStockTransType pdExtStockTransType;

    /**
     * Supplies the sort address per reason id on several loads, and saves it in both the
     * after-create and the after-store actions.
     */
    private PDSortAddressReasonCode pdSortAddressReasonCode;

    /**
     * Saves the StockroomsPerReasonCode list of a reason after a create or a store.
     */
    private IPDStockroomsPerReasonCode pdStockroomsPerReasonCode;

    /**
     * Used only in getCollection's customer/product filter, to read the image care value of the
     * current product list line.
     */
    private IPDProductListPerCustomer pdProductListPerCustomer;

	/**
	 * Builds the four statements the base delegate prepares. Each column list fixes the bind order
	 * that createOrStore follows and the read order that loadInfo follows, so adding a column
	 * means changing the string and both methods together.
	 */
	public PDReasonCode()
	{
		// 48 placeholders: the reason id first, then 47 attribute columns in exactly the order
		// createOrStore binds as indexes 2 to 48.
		CREATE = "insert into REASONCODE (reasoncode_id, code, internetselectable, allowprepcharges, garmentreason, linenreason " +
				" , exporttohandheld, cancelinvoice, affectsnextinvoice, affectscurrentinvoice, invoiceadjustment, firstissue " +
				" , inventorytrigger, systemuser_id, timestamp, chargeresidualvalue, chargerestockingfee, REASONMAKECOGUNIQUEITEM, processlostitems, invoiceCategory, customerundelivered " +
				" , sampleissue, extstocktranstype_id, regphysicalstocktrans, reasonGroup, driverSales, calculaterentonstock " +
				" , servicetruck, orpackreason, defaultreasonforlabeling, defaultreasonundoreceivepo, defaultreceivesdopush, excludeExcessCharge, adjustCircFromFixedDelivery, residentialReason, stockinventorytransaction,reasonformainorder, excludescrutinycheck, chargeemblem, purchaseorderpriority_id, cancelorpackdelnote, chargeresidualinsurance, reasonforapo, phaseinoutproducts, correctdeliveryhistory, stockreplenishmentreason, adjustLoss, adjustReturned) " +
                " values (" + getParams(48) + ")";

		// Sets the same 48 columns as CREATE, then takes the id in the WHERE clause as placeholder
		// 49, which createOrStore binds last when it is not creating.
		STORE = "update REASONCODE set reasoncode_id = ?, code = ?, internetselectable = ?, allowprepcharges = ?, garmentreason = ? " +
				" , linenreason = ?, exporttohandheld = ?, cancelinvoice = ?, affectsnextinvoice = ?, affectscurrentinvoice = ? " +
				" , invoiceadjustment = ?, firstissue = ? , inventorytrigger = ?, systemuser_id = ?, timestamp = ? " +
				" , chargeresidualvalue = ?, chargerestockingfee = ?, REASONMAKECOGUNIQUEITEM = ?, processlostitems = ?, invoiceCategory = ? , customerundelivered = ? " +
				" ,sampleissue = ?, extstocktranstype_id = ?, regphysicalstocktrans = ?,reasonGroup = ?, driverSales = ?, calculaterentonstock = ? " +
				" , servicetruck = ?, orpackreason = ?, defaultreasonforlabeling = ?, defaultreasonundoreceivepo = ?, defaultreceivesdopush = ?, excludeExcessCharge = ?, adjustCircFromFixedDelivery = ? , residentialReason = ?, stockinventorytransaction = ?,reasonformainorder = ?, excludescrutinycheck = ?, chargeemblem = ?, purchaseorderpriority_id = ?, cancelorpackdelnote = ?, chargeresidualinsurance = ?, reasonforapo = ?, " +
                " phaseinoutproducts = ?, correctdeliveryhistory = ?, stockreplenishmentreason = ?, adjustLoss = ?, adjustReturned = ? " +
                " where reasoncode_id = ? ";

		// Placeholder 1 is the language for the priority description join and placeholder 2 is the
		// reason id. The outer joins keep the reason row when it has no order priority; the five
		// priority columns are then null, and loadInfo skips past them.
		LOAD = "select r.reasoncode_id, r.code, r.internetselectable, r.allowprepcharges, r.garmentreason, r.linenreason " +
				" , r.exporttohandheld, r.cancelinvoice, r.affectsnextinvoice, r.affectscurrentinvoice, r.invoiceadjustment, r.firstissue " +
				" , r.inventorytrigger, r.systemuser_id, r.timestamp, r.chargeresidualvalue, r.chargerestockingfee, r.REASONMAKECOGUNIQUEITEM, r.processlostitems, r.invoiceCategory, r.customerundelivered " +
				" , r.sampleissue, r.extstocktranstype_id, r.regphysicalstocktrans, r.reasonGroup, r.driverSales, r.calculaterentonstock " +
				" , r.servicetruck, r.orpackreason, r.defaultreasonforlabeling, r.defaultreasonundoreceivepo, r.defaultreceivesdopush, r.excludeExcessCharge, r.adjustCircFromFixedDelivery, r.residentialReason, " +
				" r.stockinventorytransaction,r.reasonformainorder, r.excludescrutinycheck, r.chargeemblem, r.cancelorpackdelnote, r.chargeresidualinsurance, r.reasonforapo, " +
				" r.phaseinoutproducts, " +
                " r.purchaseorderpriority_id, o.sequencenumber, o.prioritycode, od.description, o.active, o.prioritycolor, r.correctdeliveryhistory, r.stockreplenishmentreason, r.adjustLoss, r.adjustReturned " +
                " from REASONCODE r " +
                " left outer join orderpriority o on r.purchaseorderpriority_id = o.orderpriority_id " +
                " left outer join orderpriority_desc od on o.orderpriority_id = od.orderpriority_id and od.language_id = ? " +
                " where reasoncode_id = ? ";

		// Deletes only the main row; the description and dialog links are removed beforehand by
		// actionsBeforeRemovePO.
		REMOVE = "delete from REASONCODE where reasoncode_id = ?";

		pdDescriptionObject = new DescriptionObjectPDHelper("REASONCODE_DESC");
	}

    /**
     * Builds a reason query from sc in two steps: it first strips marker conditions that add
     * optional joins, columns and filters, then maps each row into a ReasonCode in the exact
     * column order of the SELECT. The reads inside the loop depend on the same flags that chose
     * the columns, so both halves must change together. SQL errors go to
     * ExceptionHandlerServer.handle; if that returns, the list built so far is returned, or null
     * when the failure came before the query ran.
     */
    @Override
	public ArrayList getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException
	{
		Connection con = trans.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		// Set by the extstocktranstype marker; it makes each row with a type id load that type's
		// details through pdExtStockTransType.
		boolean loadExtStockTransType = false;
		// Set by the needsOrderPriority marker; it adds the order priority joins and five trailing
		// columns.
		boolean needsOrderPriority = false;

		// These four ids are filled only when all four conditions are present together, and then
		// easyCare turns on the insurance check.
		long customer_id = -1;
		long product_id = -1;
		long sizedefinition_id = -1;
		long finishingmethod_id = -1;
		boolean easyCare = false;
		boolean hasAdvancedPurchasing = false;

		// Unless the allowReasonCodeForPhaseInOutProducts marker is given, reasons with
		// PHASEINOUTPRODUCTS 'Y' are excluded from the result.
		boolean allowReasonCodeForPhaseInOutProducts = false;

		// When set, only reasons linked to customerIDReasonCode in CUSTOMERREASONCODE are
		// returned.
		boolean filterForCustomerReasonCode = false;
		long customerIDReasonCode = -1;

		try
		{
            // Stock replenishment reasons are filtered out below unless the current plant has the
            // ADVANCEDPURCHASING module.
            hasAdvancedPurchasing = AppServer.getInstance().hasModule(getSession().getCurrentBusinessUnit().getPlant().getCode(), "ADVANCEDPURCHASING");

			boolean forCentralStockRoom = false;
			boolean loadDescriptions = true;
			boolean filterForDialog = false;
            // loadSortAddress stays false unless the doNotLoadSortAdress marker is given, and then
            // it takes the marker's Boolean value as it is. True costs one sort address lookup per
            // row.
            boolean loadSortAddress = false;
			String dialogCode = null;

			// Each marker is removed from sc once it has been read, so only real column conditions
			// remain for getSQLWhere and for the later count of bind placeholders.
			if (sc != null && sc.getConditionForField("forCentralStockRoom") != null)
			{
				forCentralStockRoom = true;
				sc.removeCondition(sc.getConditionForField("forCentralStockRoom"));
			}

			if (sc != null)
			{
				// A true doNotLoadDescriptions replaces the per-row loading of all languages with
				// a single description subselect in the current language.
				SelectionCriteria.ConditionObject co = sc.getConditionForField("doNotLoadDescriptions");
				if (co != null && co.value instanceof Boolean)
					if (((Boolean) co.value).booleanValue())
						loadDescriptions = false;
				sc.removeCondition(co);
			}

			if (sc != null && sc.getConditionForField("filterForDialog") != null)
			{
				filterForDialog = true;
				SelectionCriteria.ConditionObject co = sc.getConditionForField("filterForDialog");
				// The dialog code is bound later to the D.CODE placeholder, which is appended
				// after the WHERE conditions.
				dialogCode = (String) co.value;
				sc.removeCondition(sc.getConditionForField("filterForDialog"));
			}

			if (sc != null && sc.getConditionForField("filterForCustomerReasonCode") != null)
			{
				filterForCustomerReasonCode = true;
				SelectionCriteria.ConditionObject co = sc.getConditionForField("filterForCustomerReasonCode");
				// The value must be a Long; it is bound later to the CRC.CUSTOMER_ID placeholder.
				customerIDReasonCode = ((Long) co.value).longValue();
				sc.removeCondition(sc.getConditionForField("filterForCustomerReasonCode"));
			}

            if (sc != null && sc.getConditionForField("doNotLoadSortAdress") != null)
            {
                loadSortAddress = true;
                SelectionCriteria.ConditionObject co = sc.getConditionForField("doNotLoadSortAdress");
                loadSortAddress = ((Boolean) co.value).booleanValue();
                sc.removeCondition(sc.getConditionForField("doNotLoadSortAdress"));
            }

			// This is the fixed column block. The read loop takes column 1 as the id and then
			// reads these columns in this order, starting at index 2.
			String sqlStatement = "SELECT R.REASONCODE_ID,R.CODE,R.INTERNETSELECTABLE,R.ALLOWPREPCHARGES,R.GARMENTREASON,R.LINENREASON,R.RESIDENTIALREASON, " + "R.EXPORTTOHANDHELD,R.CANCELINVOICE,R.AFFECTSNEXTINVOICE,R.AFFECTSCURRENTINVOICE,R.INVOICEADJUSTMENT,R.FIRSTISSUE,R.REASONFORAPO,"
					+ "R.INVENTORYTRIGGER,R.SYSTEMUSER_ID,R.TIMESTAMP,R.CHARGERESIDUALVALUE, R.CHARGERESTOCKINGFEE, R.REASONMAKECOGUNIQUEITEM, R.PROCESSLOSTITEMS, R.INVOICECATEGORY, R.CUSTOMERUNDELIVERED , R.SAMPLEISSUE, R.EXTSTOCKTRANSTYPE_ID, R.REGPHYSICALSTOCKTRANS, R.REASONGROUP, R.DRIVERSALES, R.CALCULATERENTONSTOCK"
					+ ", R.SERVICETRUCK, R.ORPACKREASON, R.stockinventorytransaction, R.chargeresidualinsurance ";

			// The loop reads these columns directly after CHARGERESIDUALINSURANCE, in the same
			// order.
			sqlStatement += ", DEFAULTREASONFORLABELING, DEFAULTREASONUNDORECEIVEPO, DEFAULTRECEIVESDOPUSH, EXCLUDEEXCESSCHARGE,R.REASONFORMAINORDER, R.EXCLUDESCRUTINYCHECK, R.STOCKREPLENISHMENTREASON, R.adjustLoss, R.adjustReturned ";

			// Adds five stockroom columns: link id, default stockroom id, stockroom code,
			// stockroom name and fixed flag. The outer join below leaves them null when the reason
			// has no link for the current business unit.
			if (forCentralStockRoom)
				sqlStatement += ", SPR.STOCKROOMSPERREASONCODE_ID, SPR.DEFAULTSTOCKROOM_ID, S.CODE, S.NAME, SPR.FIXEDSTOCKROOM ";

			// When descriptions are not loaded separately, one subselect column in the current
			// language is added here, and the loop reads it just before CHARGEEMBLEM.
			sqlStatement += !loadDescriptions ? " , " + getCFsDescriptionSubSelect("R.REASONCODE_ID", "REASONCODE", String.valueOf(getSession().getCurrentLanguage().getID())) : " ";
			sqlStatement += ", R.CHARGEEMBLEM ";

			// This marker is only tested here, so its five columns come after CHARGEEMBLEM and the
			// loop reads them last.
			if (sc != null && sc.getConditionForField("needsOrderPriority") != null)
			{
				sc.removeCondition(sc.getConditionForField("needsOrderPriority"));
				needsOrderPriority = true;
				sqlStatement += ", O.SEQUENCENUMBER, O.PRIORITYCODE, OD.DESCRIPTION, O.ACTIVE, O.PRIORITYCOLOR  ";
			}

			sqlStatement += "FROM REASONCODE R ";

            if(needsOrderPriority)
            {
                // The language id is concatenated into the text, so it takes no bind slot.
                sqlStatement += 	"LEFT OUTER JOIN ORDERPRIORITY O " +
                                    "ON R.PURCHASEORDERPRIORITY_ID = O.ORDERPRIORITY_ID " +
                                    "LEFT OUTER JOIN ORDERPRIORITY_DESC OD " +
                                    "ON O.ORDERPRIORITY_ID = OD.ORDERPRIORITY_ID AND OD.LANGUAGE_ID = "+ getSession().getCurrentLanguage().getID();
            }

			// Only links of the current business unit are joined. Its id is concatenated into the
			// text, so it takes no bind slot either.
			if (forCentralStockRoom)
				sqlStatement += " LEFT OUTER JOIN (STOCKROOMSPERREASONCODE SPR JOIN STOCKROOM S ON S.STOCKROOM_ID = SPR.DEFAULTSTOCKROOM_ID) " + "\tON SPR.REASONCODE_ID = R.REASONCODE_ID AND SPR.BUSINESSUNIT_ID =  " + getSession().getCurrentBusinessUnit().getID();

			// These are comma joins; their join conditions are appended after the WHERE conditions
			// below.
			if (filterForDialog)
				sqlStatement += ", REASONCODEDIALOGS RCD, DIALOGS D ";

			if (filterForCustomerReasonCode)
				sqlStatement += ", CUSTOMERREASONCODE CRC ";

			// WHERE 0=0 lets every later filter be appended the same way, as AND followed by a
			// condition.
			sqlStatement += " WHERE 0=0 ";

			// Only one of the three report markers takes effect, because each assignment
			// overwrites the last: garmentORlinen beats exporttoRA, which beats investmentReport.
			// All three are still removed from sc.
			String sqlAddCondition = "";
			if (sc != null && sc.getConditionForField("investmentReport") != null)
			{
				sqlAddCondition = " (R.INVOICEADJUSTMENT <> 1 AND (R.LINENREASON = 'Y' OR R.GARMENTREASON = 'Y')) ";
				sc.removeCondition(sc.getConditionForField("investmentReport"));
			}

			if (sc != null && sc.getConditionForField("exporttoRA") != null)
			{
				sqlAddCondition = "(R.CUSTOMERUNDELIVERED = 'Y' OR R.GARMENTREASON = 'Y') ";
				sc.removeCondition(sc.getConditionForField("exporttoRA"));
			}

			if (sc != null && sc.getConditionForField("garmentORlinen") != null)
			{
				sqlAddCondition = "(R.LINENREASON = 'Y' OR R.GARMENTREASON = 'Y') ";
				sc.removeCondition(sc.getConditionForField("garmentORlinen"));
			}

			if (sc != null && sc.getConditionForField("extstocktranstype") != null)
			{
				loadExtStockTransType = true;
				sc.removeCondition(sc.getConditionForField("extstocktranstype"));
			}

			// All four ids must be present together. With fewer, none of them is removed, and they
			// stay in sc as ordinary conditions.
			if (sc != null && sc.getConditionForField("customer_id") != null && sc.getConditionForField("product_id") != null && sc.getConditionForField("sizedefinition_id") != null && sc.getConditionForField("finishingmethod_id") != null)
			{
				SelectionCriteria.ConditionObject co = sc.getConditionForField("customer_id");
				customer_id = ((Long) co.value).longValue();
				sc.removeCondition(co);

				co = sc.getConditionForField("product_id");
				product_id = ((Long) co.value).longValue();
				sc.removeCondition(co);

				co = sc.getConditionForField("sizedefinition_id");
				sizedefinition_id = ((Long) co.value).longValue();
				sc.removeCondition(co);

				co = sc.getConditionForField("finishingmethod_id");
				finishingmethod_id = ((Long) co.value).longValue();
				sc.removeCondition(co);

				easyCare = true;
			}

			// get_removeCondition reads the marker and removes it in one call; only its presence
			// matters.
			if (sc != null && sc.get_removeCondition("allowReasonCodeForPhaseInOutProducts") != null)
				allowReasonCodeForPhaseInOutProducts = true;

			// Built from the conditions left in sc; a null result adds no AND clause.
			String sqlWhere = getSQLWhere(sc);

			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);

			if (!sqlAddCondition.equals(""))
				sqlStatement += " AND " + sqlAddCondition;

			// These join predicates hold the dialog code placeholder, which is bound after all the
			// sc conditions.
			if (filterForDialog)
				sqlStatement = sqlStatement.concat(" AND RCD.REASONCODE_ID = R.REASONCODE_ID AND D.DIALOG_ID = RCD.DIALOG_ID AND RCD.SELECTABLE = 'Y' AND D.CODE = ? ");

			if (filterForCustomerReasonCode)
				sqlStatement = sqlStatement.concat("AND R.REASONCODE_ID = CRC.REASONCODE_ID  AND CRC.CUSTOMER_ID = ? ");

			boolean needsNoInsurance = false;
			if (easyCare)
			{
				// The current date selects the product list line that is valid now.
				Date sysDate = new Date(System.currentTimeMillis());

				ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, sysDate, customer_id, product_id, sizedefinition_id, finishingmethod_id, -1, false, true, false, false);

				// image care values 4 to 7 mean insurance is not applicable
				if (plpc.getImageCare() != 4 && plpc.getImageCare() != 5 && plpc.getImageCare() != 6 && plpc.getImageCare() != 7)
				{
					// For any image care value other than 4 to 7, only reasons whose
					// CHARGERESIDUALINSURANCE equals the 0 bound below are kept. For 4 to 7 every
					// insurance setting passes.
					sqlStatement = sqlStatement + "AND R.Chargeresidualinsurance = ?";
					needsNoInsurance = true;
				}

			}

			// The PHASEINOUTPRODUCTS and STOCKREPLENISHMENTREASON filters carry no placeholders,
			// so they do not shift the bind order.
			if (!allowReasonCodeForPhaseInOutProducts)
				sqlStatement += " AND R.PHASEINOUTPRODUCTS = 'N' ";

            if(!hasAdvancedPurchasing)
                sqlStatement += "AND R.STOCKREPLENISHMENTREASON = 'N' ";

			// Results are ordered by code. actionsBeforeRemovePO relies on this when it takes the
			// first element.
			sqlStatement = sqlStatement.concat(" ORDER BY R.CODE");

			stmt = con.prepareStatement(sqlStatement);

			// The next lines assume that these conditions occupy placeholders 1 to
			// getNoConditions().
			if (sqlWhere != null)
				doBindVariables(stmt, sc);

			// Example: with two conditions left in sc, a dialog filter and a customer filter, idx
			// starts at 3. The dialog code goes to 3, the customer id to 4 and, if the insurance
			// check applies, 0 to 5. The binding order here must match the order in which the SQL
			// fragments were appended.
			int idx = 1 + (sc != null ? sc.getNoConditions() : 0);

			if (filterForDialog)
				stmt.setString(idx++, dialogCode);

			if (filterForCustomerReasonCode)
				stmt.setLong(idx++, customerIDReasonCode);

			// 0 is the CHARGERESIDUALINSURANCE value the insurance check requires.
			if (easyCare && needsNoInsurance)
				stmt.setLong(idx++, 0);

			rs = stmt.executeQuery();
			// The fetch size only sets the list's starting capacity.
			al = new ArrayList(rs.getFetchSize());

			while (rs.next())
			{
				// Column 1 is the id, read as index - 1, so index 2 points at CODE.
				int index = 2;
				long id = rs.getLong(index - 1);
				ReasonCode reasoncode = new ReasonCode(id);
				reasoncode.setCode(rs.getString(index++));
				// The sort address comes from a separate lookup and uses no column, so index does
				// not move.
				if (loadSortAddress)
                    reasoncode.setSortAddress(pdSortAddressReasonCode.getSortAddress(trans, id));
				reasoncode.setInternetSelectable("Y".equals(rs.getString(index++)));
				reasoncode.setAllowPrepCharges("Y".equals(rs.getString(index++)));
				reasoncode.setGarmentReason("Y".equals(rs.getString(index++)));
				reasoncode.setLinenReason("Y".equals(rs.getString(index++)));
				reasoncode.setResidentialReason("Y".equals(rs.getString(index++)));
				reasoncode.setExportToHandHeld("Y".equals(rs.getString(index++)));
				// CANCELINVOICE, INVOICEADJUSTMENT and INVENTORYTRIGGER are numeric codes read as
				// int, not Y/N flags.
				reasoncode.setCancelInvoice(rs.getInt(index++));
				reasoncode.setAffectNextInvoice("Y".equals(rs.getString(index++)));
				reasoncode.setAffectCurrentInvoice("Y".equals(rs.getString(index++)));
				reasoncode.setInvoiceAdjustment(rs.getInt(index++));
				reasoncode.setFirstIssue("Y".equals(rs.getString(index++)));
				reasoncode.setReasonForAPO("Y".equals(rs.getString(index++)));
				reasoncode.setInventoryTrigger(rs.getInt(index++));
				reasoncode.setSystemUserID(rs.getLong(index++));
				reasoncode.setTimestamp(rs.getTimestamp(index++));

				// Here equals is called on the fetched value, so a null in any of these columns
				// throws a NullPointerException. The "Y".equals form above reads null as false
				// instead.
				reasoncode.setChargeResidualValue(rs.getString(index++).equals("Y"));
				reasoncode.setChargeRestockingFee(rs.getString(index++).equals("Y"));
				reasoncode.setReasonMakeCOGUniqueItem(rs.getString(index++).equals("Y"));
				reasoncode.setProcessLostItems(rs.getString(index++).equals("Y"));
				reasoncode.setInvoiceCategory(rs.getInt(index++));
				reasoncode.setCustomerUndelivered(rs.getString(index++).equals("Y"));
				reasoncode.setSampleIssue(rs.getString(index++).equals("Y"));
				// The type id column is always consumed. An ExtStockTransType is attached, and its
				// details loaded, only when the column is not null and the extstocktranstype
				// marker was given.
				long idExt = rs.getLong(index++);
				if (!rs.wasNull()) {
                	if (loadExtStockTransType) {
                        reasoncode.setExtStockTransType(new ExtStockTransType(idExt));
                        pdExtStockTransType.loadInfo(trans, reasoncode.getExtStockTransType());
                    }
                }
				reasoncode.setRegPhysicalStockTrans(rs.getString(index++).equals("Y"));
				reasoncode.setReasonGroup(rs.getString(index++));
				reasoncode.setDriverSales(rs.getString(index++).equals("Y"));
				reasoncode.setCalculateRentOnStock(rs.getString(index++).equals("Y"));
				// SERVICETRUCK is the only flag compared ignoring case.
				reasoncode.setServiceTruck(rs.getString(index++).equalsIgnoreCase("Y"));
				reasoncode.setPackReason("Y".equals(rs.getString(index++)));
				reasoncode.setStockInventoryTransaction("Y".equals(rs.getString(index++)));
				reasoncode.setChargeResidualInsurance(rs.getInt(index++));

				reasoncode.setDefaultReasonForLabeling(rs.getString(index++).equals("Y"));
				reasoncode.setDefaultReasonUndoReceivePO(rs.getString(index++).equals("Y"));
				reasoncode.setDefaultReceiveSDOPush(rs.getString(index++).equals("Y"));
				reasoncode.setExcludeExcessCharge(rs.getString(index++).equals("Y"));
				reasoncode.setReasonForMainOrder(rs.getString(index++).equals("Y"));
				reasoncode.setExcludeScrutinyCheck(rs.getString(index++).equals("Y"));
                reasoncode.setStockReplenishmentReason(rs.getString(index++).equals("Y"));
                reasoncode.setAdjustLoss(rs.getString(index++).equals("Y"));
                reasoncode.setAdjustReturned(rs.getString(index++).equals("Y"));

				// Every branch below consumes all five stockroom columns, so the columns after
				// them stay aligned.
				if (forCentralStockRoom)
				{
					long stockRoomsRCID = rs.getLong(index++);
					if (!rs.wasNull())
					{
						StockroomsPerReasonCode spr = new StockroomsPerReasonCode(stockRoomsRCID);

						long defaultStockRoomID = rs.getLong(index++);
						if (!rs.wasNull())
						{
							spr.setDefaultStockRoom(new StockRoom(defaultStockRoomID));
							spr.getDefaultStockRoom().setCode(rs.getString(index++));
							spr.getDefaultStockRoom().setName(rs.getString(index++));
						} else
						{
							// The two increments skip the stockroom code and name.
							spr.setDefaultStockRoom(null);
							index++;
							index++;
						}

						// The link is stamped with the session's business unit, the same one used
						// in the join condition.
						spr.setBusinessUnit(getSession().getCurrentBusinessUnit());
						spr.setFixedStockRoom(rs.getString(index++).equals("Y"));

						if (spr.getDefaultStockRoom() != null)
							spr.getDefaultStockRoom().setFixedStockroom(spr.isFixedStockRoom());

						reasoncode.addStockRoomsPerReasonCode(spr);
					} else
					{
						// With no link, this skips the default stockroom id, code, name and fixed
						// flag, which are the four columns after the link id.
						index++;
						index++;
						index++;
						index++;
					}
				}

				// Loading all descriptions costs one query per row. Otherwise the single subselect
				// column is consumed here and tagged with the current language.
				if (loadDescriptions)
					reasoncode.setAllDescriptions(pdDescriptionObject.loadDescriptions(trans, reasoncode.getID()));
				else
				{
					ArrayList allDescriptions = new ArrayList();
					allDescriptions.add(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
					reasoncode.setAllDescriptions(allDescriptions);
				}

				// CHARGEEMBLEM is read in every case, after any stockroom or description columns.
				reasoncode.setChargeEmblem("Y".equals(rs.getString(index++)));

				// Read only when the needsOrderPriority columns were added; otherwise the row ends
				// at CHARGEEMBLEM.
				if (needsOrderPriority) 
				{
					reasoncode.setSequenceNumber(rs.getInt(index++));
					reasoncode.setPriorityCode(rs.getString(index++));
					reasoncode.setPriorityDescription(rs.getString(index++));

					if ("Y".equals(rs.getString(index++)))
						reasoncode.setPriorityActive(true);
					else
						reasoncode.setPriorityActive(false);

					reasoncode.setPriorityColor(rs.getString(index++));
				}

				al.add(reasoncode);
			}
		} catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		} finally
		{
			DbUtils.close(rs, stmt);
		}

		return al;
	}

    /**
     * Returns garment or linen reasons that have CHARGERESIDUALVALUE 'Y' and PHASEINOUTPRODUCTS
     * 'N', ordered by code. Each row costs two extra lookups, one for the sort address and one for
     * all descriptions. RESIDENTIALREASON is not selected here, so the read order differs from
     * getCollection's.
     */
    @Override
	public ArrayList getCollectionForPLPCPerReasonCode(Transaction trans) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		long id;
		int index;
		try
		{
			String sqlStatement = "SELECT REASONCODE_ID,CODE,INTERNETSELECTABLE,ALLOWPREPCHARGES,GARMENTREASON," +
			                      "LINENREASON,EXPORTTOHANDHELD,CANCELINVOICE,AFFECTSNEXTINVOICE,AFFECTSCURRENTINVOICE,INVOICEADJUSTMENT," +
			                      "FIRSTISSUE,REASONFORAPO,INVENTORYTRIGGER,SYSTEMUSER_ID,TIMESTAMP,CHARGERESIDUALVALUE," +
			                      " CHARGERESTOCKINGFEE, REASONMAKECOGUNIQUEITEM, PROCESSLOSTITEMS, invoiceCategory, chargeresidualinsurance " +
			                      "FROM REASONCODE " + "WHERE (GARMENTREASON = 'Y' OR LINENREASON = 'Y') AND CHARGERESIDUALVALUE = 'Y' " +
			                      "AND PHASEINOUTPRODUCTS = 'N' " +
			                      "ORDER BY REASONCODE.CODE";

			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			while (rs.next())
			{
				// Column 1 holds the id, so index starts at 2 for CODE.
				index = 2;
				id = rs.getLong(index - 1);
				ReasonCode reasoncode = new ReasonCode(id);
				index = 2;
				reasoncode.setCode(rs.getString(index++));
				reasoncode.setSortAddress(pdSortAddressReasonCode.getSortAddress(trans, id));
				reasoncode.setInternetSelectable("Y".equals(rs.getString(index++)));
				reasoncode.setAllowPrepCharges("Y".equals(rs.getString(index++)));
				reasoncode.setGarmentReason("Y".equals(rs.getString(index++)));
				reasoncode.setLinenReason("Y".equals(rs.getString(index++)));
				reasoncode.setExportToHandHeld("Y".equals(rs.getString(index++)));
				reasoncode.setCancelInvoice(rs.getInt(index++));
				reasoncode.setAffectNextInvoice("Y".equals(rs.getString(index++)));
				reasoncode.setAffectCurrentInvoice("Y".equals(rs.getString(index++)));
				reasoncode.setInvoiceAdjustment(rs.getInt(index++));
				reasoncode.setFirstIssue("Y".equals(rs.getString(index++)));
				reasoncode.setReasonForAPO("Y".equals(rs.getString(index++)));
				reasoncode.setInventoryTrigger(rs.getInt(index++));
				reasoncode.setSystemUserID(rs.getLong(index++));
				reasoncode.setTimestamp(rs.getTimestamp(index++));
				reasoncode.setChargeResidualValue(rs.getString(index++).equals("Y"));
				reasoncode.setChargeRestockingFee(rs.getString(index++).equals("Y"));
				reasoncode.setReasonMakeCOGUniqueItem(rs.getString(index++).equals("Y"));
				reasoncode.setProcessLostItems(rs.getString(index++).equals("Y"));
				reasoncode.setInvoiceCategory(rs.getInt(index++));
				reasoncode.setChargeResidualInsurance(rs.getInt(index++));
				reasoncode.setAllDescriptions(pdDescriptionObject.loadDescriptions(trans, reasoncode.getID()));
				al.add(reasoncode);
			}// end while
		} catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		} finally
		{
			DbUtils.close(rs, stmt);
		}// end try catch finally

		return al;
	} // end getCollectionForPLPCPerReasonCode

    /**
     * Lists internet-selectable garment reasons with INVOICEADJUSTMENT other than 1, narrowed by
     * INVENTORYTRIGGER. With replacement set, only 6 is allowed and sales is ignored; otherwise 4,
     * 7 and 8 are excluded, and 9 as well when sales is false. Each reason gets one description
     * with no Language attached, falling back to its code when no translation exists.
     */
    public ArrayList<ReasonCode> getGarmReasonCodesForWEB(Transaction trans, long languageID, boolean sales, boolean replacement) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ReasonCode> al = null;
		try
		{
			// The only placeholder in this statement is the one in the description subselect,
			// which is bound to languageID below.
			String sqlStatement = "select REASONCODE_ID, CODE, " + getCFsDescriptionSubSelect("REASONCODE.REASONCODE_ID", "REASONCODE") + " " + "from REASONCODE " + "where INTERNETSELECTABLE = 'Y' and " + "GARMENTREASON = 'Y' and " + "INVOICEADJUSTMENT <> 1 and ";
			if (replacement)
				sqlStatement = sqlStatement.concat("INVENTORYTRIGGER = 6 ");
			else
				if (!sales)
					sqlStatement = sqlStatement.concat("INVENTORYTRIGGER not in (4, 7, 8, 9)");
				else
					sqlStatement = sqlStatement.concat("INVENTORYTRIGGER not in (4, 7, 8)");

			sqlStatement = sqlStatement.concat(" ORDER BY REASONCODE.CODE");
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, languageID);

			rs = stmt.executeQuery();
			al = new ArrayList<ReasonCode>(rs.getFetchSize());

			while (rs.next())
			{
				ReasonCode reasoncode = new ReasonCode(rs.getLong(1));
				reasoncode.setCode(rs.getString(2));
				String description = rs.getString(3);

				if (description == null)
					description = reasoncode.getCode();

				reasoncode.addDescription(new DescriptionObject('X', null, description));
				al.add(reasoncode);
			}
		} catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		} finally
		{
			DbUtils.close(rs, stmt);
		}
		return al;
	}

    /**
     * Fills po from the prepared LOAD statement, binding the current session language and the
     * reason id. A missing row raises a SQLException carrying NO_DATA_FOUND. The read order
     * follows LOAD's column list, not getCollection's: for example, RESIDENTIALREASON and
     * REASONFORAPO come later here. The ExtStockTransType is created with its id only; loadDetails
     * fills in its details.
     */
    @Override
	public void loadInfo(Connection conn, PreparedStatement stmt, ReasonCode po) throws Exception
	{
		int index = 2;
		ReasonCode reasoncode = po;

		stmt.setLong(1, getSession().getCurrentLanguage().getID());
		stmt.setLong(2, reasoncode.getID());

		ResultSet rs = null;

		try
		{
			rs = stmt.executeQuery();
			if (rs.next())
			{
				index = 2;
				reasoncode.setCode(rs.getString(index++));
				reasoncode.setInternetSelectable("Y".equals(rs.getString(index++)));
				reasoncode.setAllowPrepCharges("Y".equals(rs.getString(index++)));
				reasoncode.setGarmentReason("Y".equals(rs.getString(index++)));
				reasoncode.setLinenReason("Y".equals(rs.getString(index++)));
				reasoncode.setExportToHandHeld("Y".equals(rs.getString(index++)));
				reasoncode.setCancelInvoice(rs.getInt(index++));
				reasoncode.setAffectNextInvoice("Y".equals(rs.getString(index++)));
				reasoncode.setAffectCurrentInvoice("Y".equals(rs.getString(index++)));
				reasoncode.setInvoiceAdjustment(rs.getInt(index++));
				reasoncode.setFirstIssue("Y".equals(rs.getString(index++)));
				reasoncode.setInventoryTrigger(rs.getInt(index++));
				reasoncode.setSystemUserID(rs.getLong(index++));
				reasoncode.setTimestamp(rs.getTimestamp(index++));
				reasoncode.setChargeResidualValue(rs.getString(index++).equals("Y"));
				reasoncode.setChargeRestockingFee(rs.getString(index++).equals("Y"));
				reasoncode.setReasonMakeCOGUniqueItem(rs.getString(index++).equals("Y"));
				reasoncode.setProcessLostItems(rs.getString(index++).equals("Y"));
				reasoncode.setInvoiceCategory(rs.getInt(index++));
				// Descriptions are loaded through the same connection between INVOICECATEGORY and
				// CUSTOMERUNDELIVERED; this does not move index.
				reasoncode.setAllDescriptions(pdDescriptionObject.loadDescriptions(conn, reasoncode.getID()));
				reasoncode.setCustomerUndelivered(rs.getString(index++).equals("Y"));
				reasoncode.setSampleIssue(rs.getString(index++).equals("Y"));
				long idExt = rs.getLong(index++);
				if (!rs.wasNull())
				{
					reasoncode.setExtStockTransType(new ExtStockTransType(idExt));
				}

				reasoncode.setRegPhysicalStockTrans(rs.getString(index++).equals("Y"));
				reasoncode.setReasonGroup(rs.getString(index++));

				reasoncode.setDriverSales(rs.getString(index++).equals("Y"));
				reasoncode.setCalculateRentOnStock(rs.getString(index++).equals("Y"));

				reasoncode.setServiceTruck(rs.getString(index++).equals("Y"));
				reasoncode.setPackReason("Y".equals(rs.getString(index++)));

				reasoncode.setDefaultReasonForLabeling(rs.getString(index++).equals("Y"));
				reasoncode.setDefaultReasonUndoReceivePO(rs.getString(index++).equals("Y"));
				reasoncode.setDefaultReceiveSDOPush(rs.getString(index++).equals("Y"));
				reasoncode.setExcludeExcessCharge(rs.getString(index++).equals("Y"));
				reasoncode.setAdjustCircFromFixedDelivery(rs.getString(index++).equals("Y"));
				reasoncode.setResidentialReason(rs.getString(index++).equals("Y"));
				reasoncode.setStockInventoryTransaction(rs.getString(index++).equals("Y"));
				reasoncode.setReasonForMainOrder(rs.getString(index++).equals("Y"));
				reasoncode.setExcludeScrutinyCheck(rs.getString(index++).equals("Y"));
				reasoncode.setChargeEmblem("Y".equals(rs.getString(index++)));
				reasoncode.setCancelORPackDelNote("Y".equals(rs.getString(index++)));
				reasoncode.setChargeResidualInsurance(rs.getInt(index++));
				reasoncode.setReasonForAPO("Y".equals(rs.getString(index++)));
				reasoncode.setPhaseInOutProducts("Y".equals(rs.getString(index++)));
				
				// With no order priority, index jumps past the five null priority columns so the
				// last four flags are read from the right place. Example: the priority id is
				// column 44, so index goes from 45 to 50 and reads CORRECTDELIVERYHISTORY.
				long purchaseorderpriority_id = rs.getLong(index++);
				if(!rs.wasNull())
				{
					reasoncode.setPurchaseOrderPriority(new OrderPriority(purchaseorderpriority_id));
					reasoncode.setSequenceNumber(rs.getInt(index++));
					reasoncode.setPriorityCode(rs.getString(index++));
					reasoncode.setPriorityDescription(rs.getString(index++));
		
					if ("Y".equals(rs.getString(index++)))
						reasoncode.setPriorityActive(true);
					else
						reasoncode.setPriorityActive(false);
		
					reasoncode.setPriorityColor(rs.getString(index++));
				}
				else
				{
					index += 5;
				}
				
				reasoncode.setCorrectDeliveryHistory("Y".equals(rs.getString(index++)));
                reasoncode.setStockReplenishmentReason("Y".equals(rs.getString(index++)));
                reasoncode.setAdjustLoss("Y".equals(rs.getString(index++)));
                reasoncode.setAdjustReturned("Y".equals(rs.getString(index++)));
			} else
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		} finally
		{
			// Only the result set is closed; the statement belongs to the caller.
			DbUtils.close(rs);
		}
	}

    /**
     * Second loading stage after loadInfo. It fetches the sort address and, when loadInfo attached
     * an ExtStockTransType id, that type's details.
     */
    @Override
	public void loadDetails(Transaction trans, ReasonCode po) throws ServerArchipelException
	{
		ReasonCode reasoncode = po;

		reasoncode.setSortAddress(pdSortAddressReasonCode.getSortAddress(trans, reasoncode.getID()));
		
		if (reasoncode.getExtStockTransType() != null)
			pdExtStockTransType.loadInfo(trans, reasoncode.getExtStockTransType());
	}

	/**
	 * Shared by create and store. Placeholder 1 gets the id: on create, a new one from
	 * getTableNextID that is also written back to po; on store, po's id. Then 47 attributes are
	 * bound from index 2 in CREATE's and STORE's column order, and on store the WHERE id goes to
	 * 49. SYSTEMUSER_ID and TIMESTAMP come from sysUserID and the current time, not from po.
	 * Descriptions are written after the row. Create returns the new id; store returns 0.
	 */
	public long createOrStore(Connection conn, PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception
	{
		long id = 0;
		int index = 2;
		ReasonCode reasoncode = (ReasonCode) po;

		if (createOperation)
		{
			id = getTableNextID(conn, "REASONCODE");
			stmt.setLong(1, id);
			// po carries the new id from here on, so later steps that key on obj.getID(), such as
			// the after-create actions, see it.
			po.setID(id);
		} else
		{
			stmt.setLong(1, reasoncode.getID());
		}

		stmt.setString(index++, reasoncode.getCode());
		stmt.setString(index++, reasoncode.isInternetSelectable() ? "Y" : "N");
		stmt.setString(index++, reasoncode.isAllowPrepCharges() ? "Y" : "N");
		stmt.setString(index++, reasoncode.isGarmentReason() ? "Y" : "N");
		stmt.setString(index++, reasoncode.isLinenReason() ? "Y" : "N");
		stmt.setString(index++, reasoncode.isExportToHandHeld() ? "Y" : "N");
		stmt.setInt(index++, reasoncode.getCancelInvoice());
		stmt.setString(index++, reasoncode.isAffectNextInvoice() ? "Y" : "N");
		stmt.setString(index++, reasoncode.isAffectCurrentInvoice() ? "Y" : "N");
		stmt.setInt(index++, reasoncode.getInvoiceAdjustment());
		stmt.setString(index++, reasoncode.isFirstIssue() ? "Y" : "N");
		stmt.setInt(index++, reasoncode.getInventoryTrigger());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		stmt.setString(index++, reasoncode.isChargeResidualValue() ? "Y" : "N");
		stmt.setString(index++, reasoncode.isChargeRestockingFee() ? "Y" : "N");
		stmt.setString(index++, reasoncode.isReasonMakeCOGUniqueItem() ? "Y" : "N");
		stmt.setString(index++, reasoncode.isProcessLostItems() ? "Y" : "N");
		stmt.setInt(index++, reasoncode.getInvoiceCategory());
		stmt.setString(index++, reasoncode.isCustomerUndelivered() ? "Y" : "N");
		stmt.setString(index++, reasoncode.isSampleIssue() ? "Y" : "N");
		
		// Without a type, NULL is stored instead of an id.
		if (reasoncode.getExtStockTransType() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else
			stmt.setLong(index++, reasoncode.getExtStockTransType().getID());

		stmt.setString(index++, reasoncode.isRegPhysicalStockTrans() ? "Y" : "N");
		stmt.setString(index++, reasoncode.getReasonGroup());

		stmt.setString(index++, reasoncode.isDriverSales() ? "Y" : "N");
		stmt.setString(index++, reasoncode.isCalculateRentOnStock() ? "Y" : "N");
		stmt.setString(index++, reasoncode.isServiceTruck() ? "Y" : "N");
		stmt.setString(index++, reasoncode.isPackReason() ? "Y" : "N");

		stmt.setString(index++, reasoncode.isDefaultReasonForLabeling() ? "Y" : "N");
		stmt.setString(index++, reasoncode.isDefaultReasonUndoReceivePO() ? "Y" : "N");
		stmt.setString(index++, reasoncode.isDefaultReceiveSDOPush() ? "Y" : "N");
		stmt.setString(index++, reasoncode.isExcludeExcessCharge() ? "Y" : "N");
		stmt.setString(index++, reasoncode.isAdjustCircFromFixedDelivery() ? "Y" : "N");

		stmt.setString(index++, reasoncode.isResidentialReason() ? "Y" : "N");
		stmt.setString(index++, reasoncode.isStockInventoryTransaction() ? "Y" : "N");
		stmt.setString(index++, reasoncode.isReasonForMainOrder() ? "Y" : "N");
		stmt.setString(index++, reasoncode.isExcludeScrutinyCheck() ? "Y" : "N");
		stmt.setString(index++, reasoncode.isChargeEmblem() ? "Y" : "N");

		// Without an order priority, setString with null stores NULL in PURCHASEORDERPRIORITY_ID.
		if(reasoncode.getPurchaseOrderPriority() != null)
			stmt.setLong(index++, reasoncode.getPurchaseOrderPriority().getID());
		else
			stmt.setString(index++, null);
		
		stmt.setString(index++, reasoncode.isCancelORPackDelNote() ? "Y" : "N");
		stmt.setInt(index++, reasoncode.getChargeResidualInsurance());
		stmt.setString(index++, reasoncode.isReasonForAPO() ? "Y" : "N");
		stmt.setString(index++, reasoncode.isPhaseInOutProducts() ? "Y" : "N");
		stmt.setString(index++, reasoncode.isCorrectDeliveryHistory() ? "Y" : "N");
		stmt.setString(index++, reasoncode.isStockReplenishmentReason() ? "Y" : "N");
		stmt.setString(index++, reasoncode.isAdjustLoss() ? "Y" : "N");
        stmt.setString(index++, reasoncode.isAdjustReturned() ? "Y" : "N");

		if (!createOperation)
			stmt.setLong(index++, po.getID());

		int rows = stmt.executeUpdate();

		// On update, zero affected rows means the id no longer exists, and this is reported as
		// NO_DATA_FOUND.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);

		// Both branches pass the same id, because po was given the new id on create.
		if (createOperation)
			pdDescriptionObject.storeDescriptions(conn, id, sysUserID, reasoncode.getAllDescriptions());
		else
			pdDescriptionObject.storeDescriptions(conn, reasoncode.getID(), sysUserID, reasoncode.getAllDescriptions());

		return id;
	}

    @Override
	public long create(Connection conn, PreparedStatement stmt, ReasonCode po, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, po, sysUserID, true);
	}

    @Override
	public void store(Connection conn, PreparedStatement stmt, ReasonCode po, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, po, sysUserID, false);
	}


	/**
	 * Maps a criteria property name to its column, using the R alias of getCollection's FROM
	 * REASONCODE R. Names are matched case-sensitively exactly as spelled here, mixing camel case,
	 * lower case and upper case: for example "processlostitems" but "chargeRestockingFee". Any
	 * other name throws IllegalArgumentException, even when its column exists.
	 */
	public String getDBColumnByProperty(String property)
	{
		if (property.equals("code"))
			return "R.CODE";
		else
			if (property.equals("internetSelectable"))
				return "R.INTERNETSELECTABLE";
			else
				if (property.equals("allowPrepCharges"))
					return "R.ALLOWPREPCHARGES";
				else
					if (property.equals("garmentReason"))
						return "R.GARMENTREASON";
					else
						if (property.equals("linenReason"))
							return "R.LINENREASON";
						else
							if (property.equals("exportToHandHeld"))
								return "R.EXPORTTOHANDHELD";
							else
								if (property.equals("cancelInvoice"))
									return "R.CANCELINVOICE";
								else
									if (property.equals("affectsNextInvoice"))
										return "R.AFFECTSNEXTINVOICE";
									else
										if (property.equals("affectsCurrentInvoice"))
											return "R.AFFECTSCURRENTINVOICE";
										else
											if (property.equals("invoiceAdjustment"))
												return "R.INVOICEADJUSTMENT";
											else
												if (property.equals("firstIssue"))
													return "R.FIRSTISSUE";
												else
													if (property.equals("inventoryTrigger"))
														return "R.INVENTORYTRIGGER";
													else
														if (property.equals("chargeRestockingFee"))
															return "R.CHARGERESTOCKINGFEE";
														else
															if (property.equals("reasonMakeCOGUniqueItem"))
																return "R.REASONMAKECOGUNIQUEITEM";
															else
																if (property.equals("processlostitems"))
																	return "R.PROCESSLOSTITEMS";
																else
																	if (property.equals("invoiceCategory"))
																		return "R.INVOICECATEGORY";
																	else
																		if (property.equals("chargeResidualValue"))
																			return "R.CHARGERESIDUALVALUE";
																		else
																			if (property.equals("customerundelivered"))
																				return "R.CUSTOMERUNDELIVERED";
																			else
																				if (property.equals("reasongroup"))
																					return "R.REASONGROUP";
																				else
																					if (property.equals("id"))
																						return "R.REASONCODE_ID";
																					else
																						if (property.equals("driversales"))
																							return "R.DRIVERSALES";
																						else
																							if (property.equals("serviceTruck"))
																								return "R.SERVICETRUCK";
																							else
																								if (property.equals("orpackreason"))
																									return "R.ORPACKREASON";
																								else
																									if (property.equals("defaultreasonundoreceivepo"))
																										return "R.DEFAULTREASONUNDORECEIVEPO";
																									else
																										if (property.equals("excludeExcessCharge"))
																											return "R.EXCLUDEEXCESSCHARGE";
																										else
																											if (property.equals("adjustCircFromFixedDelivery"))
																												return "R.ADJUSTCIRCFROMFIXEDDELIVERY";
																											else
																												if (property.equals("stockinventorytransaction"))
																													return "R.STOCKINVENTORYTRANSACTION";
																												else
																													if (property.equals("mainorder"))
																														return "R.REASONFORMAINORDER";
																													else
																														if (property.equals("sampleissue"))
																															return "R.SAMPLEISSUE";
																														else
																															if (property.equals("PURCHASEORDERPRIORITY_ID"))
																																return "R.PURCHASEORDERPRIORITY_ID";
																															else if (property.equals("REASONFORAPO"))
																																return "R.REASONFORAPO";
																															else
																																throw new IllegalArgumentException("Wrong property : " + property);
	}
	
	/**
	 * When rc has process-lost-items set, turns that flag off on every other reason that
	 * getCollection returns with it set. getCollection applies its phase in/out filter and,
	 * without the module, its replenishment filter, so reasons it hides keep their flag.
	 */
	private void updateProcessLost(Transaction trans, PersistentObject obj) throws ServerArchipelException
	{

		ReasonCode rc = (ReasonCode) obj;
		if (!rc.isProcessLostItems())
			return;

		SelectionCriteria sc = new SelectionCriteria();
		// The same id condition that actionsBeforeRemovePO uses to load every other reason.
		sc.addCondition("id", 2, Long.valueOf(rc.getID()), 9);
		ArrayList restReasons = getCollection(trans, sc);
		if (restReasons == null || restReasons.size() == 0)
			return;
		Iterator it = restReasons.iterator();
		while (it.hasNext())
		{
			ReasonCode r = (ReasonCode) it.next();
			if (r.isProcessLostItems())
			{
				r.setProcessLostItems(false);
				// Only the process-lost-items column of each other reason is updated; its other
				// columns and details are left as stored.
				clearProcessLostItems(trans, r.getID());
			}
		}
	}

	/**
	 * Sets PROCESSLOSTITEMS to 'N' for one reason. Failures in the update or in closing the
	 * statement go to the handler.
	 */
	private void clearProcessLostItems(Transaction trans, long id) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = trans.getConnection().prepareStatement(" UPDATE REASONCODE RC SET RC.PROCESSLOSTITEMS = 'N' WHERE RC.REASONCODE_ID = ? ");
			stmt.setLong(1, id);
			stmt.executeUpdate();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			try
			{
				if(stmt != null)
					stmt.close();
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * Runs the base actions first, then enforces the shared flags, saves the sort address and
	 * stockroom links, and finally handles the OR pack cancel and phase in/out flags. Each flag
	 * update returns at once when obj does not hold that flag, so saving a reason without it
	 * leaves the other rows untouched.
	 */
	@Override
	protected void actionsAfterStorePO(Transaction trans, ReasonCode obj) throws ServerArchipelException
    {
		super.actionsAfterStorePO(trans, obj);
		updateProcessLost(trans, obj);
		updateDefaultReasonForLabeling(trans, obj);
		updateDefaultReasonUndoReceivePO(trans, obj);
		updateDefaultReceiveSDOPush(trans, obj);
        pdSortAddressReasonCode.storeSortAddress(trans, obj.getID(), obj.getSortAddress());
		pdStockroomsPerReasonCode.storeAll(trans, obj.getID(), obj.getStockRoomsPerReasonCode());
		updateReasonCodesNotCancelForORPackDelNote(trans, obj);
		updateReasonCodesPhaseInOutProducts(trans, obj);
	}

	/**
	 * Same sequence as after a store, so a newly created reason that carries a shared flag takes
	 * it over from the others.
	 */
	@Override
	protected void actionsAfterCreatePO(Transaction trans, ReasonCode obj) throws ServerArchipelException
    {
		super.actionsAfterCreatePO(trans, obj);
		updateProcessLost(trans, obj);
		updateDefaultReasonForLabeling(trans, obj);
		updateDefaultReasonUndoReceivePO(trans, obj);
		updateDefaultReceiveSDOPush(trans, obj);
		pdSortAddressReasonCode.storeSortAddress(trans, obj.getID(), obj.getSortAddress());
		pdStockroomsPerReasonCode.storeAll(trans, obj.getID(), obj.getStockRoomsPerReasonCode());
		updateReasonCodesNotCancelForORPackDelNote(trans, obj);
		updateReasonCodesPhaseInOutProducts(trans, obj);
	}

	/**
	 * Picks the issue reason for a packing note line in three tiers. First comes the reason from
	 * the line's single delivery variation, then the reason whose code is in the
	 * REASONCODEFORCEPICKING setting; each is kept only if loadInfo shows INVENTORYTRIGGER 9. Last
	 * comes getReasonCodeForDeliveryNote. Example: a variation reason with trigger 6 is dropped,
	 * and a setting code whose reason has trigger 9 is returned.
	 */
	public ReasonCode getReasonCodeForIssueFromDeliveryNote(Transaction trans, long packingNoteLineId) throws ServerArchipelException
    {
		ReasonCode rc = getReasonCodeForIssueFromDeliveryNoteFromDeliveryVariations(trans, packingNoteLineId);
		if (rc != null)
		{
			loadInfo(trans, rc);
			// the reason found in the delivery variations is only used for delivery note issues
			if (rc.getInventoryTrigger() != 9)
				rc = null;
		}
		if (rc != null)
			return rc;
		long rcId = 0;
		try
		{
            AppServer.getInstance();
			// A null or blank setting leaves rcId at 0 and skips this tier; lookup failures are
			// only logged.
			String rcCode = AppServer.getStringSettingValue("REASONCODEFORCEPICKING");
			if (rcCode != null && !"".equals(rcCode.trim()))
			{
				rcId = HelperService.getIDByCode(trans, "REASONCODE", "CODE", "REASONCODE_ID", rcCode);
			}
		} catch (Exception ex)
		{
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		if (rcId > 0)
		{
			rc = new ReasonCode(rcId);
			loadInfo(trans, rc);
			// the reason from the setting is only used for delivery note issues
			if (rc.getInventoryTrigger() != 9)
				rc = null;
		}

		if (rc != null)
			return rc;
		// Can still return null when REASONCODE is empty.
		return getReasonCodeForDeliveryNote(trans);
	}

	/**
	 * Returns the reason registered in the delivery variations for the given packing note line,
	 * provided that line has exactly one delivery variation.
	 * @param trans
	 * @param packingNoteLineId
	 * @return null if no reason could be determined, otherwise the issue reason.
	 * @throws ServerArchipelException
	 */
	private ReasonCode getReasonCodeForIssueFromDeliveryNoteFromDeliveryVariations(Transaction trans, long packingNoteLineId) throws ServerArchipelException
	{
		ReasonCode reasonCode = null;
		/* Step 1: take the adjustment reason (or reason) filled in for the line
		 * Step 2: only use it if the line has a single delivery variation */
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// COALESCE prefers the adjustment reason over the plain reason. The subquery counts
			// every variation matching the line's packing note, product, size and finishing
			// method, with or without a reason. Only a count of exactly 1 lets a row through, so
			// at most one row comes back. Example: two variations for the line, one of them with a
			// reason, yield no result.
			String sqlStatement = "SELECT coalesce(dv.adjustmentreason_id, dv.reasoncode_id) \n" + 
			"  FROM deliveryvariations dv, packingnoteline pnl \n" + 
			" WHERE dv.packingnote_id = pnl.packingnote_id \n" + 
			"   AND dv.product_id = pnl.product_id \n" + 
			"   AND dv.sizedefinition_id = pnl.sizedefinition_id \n" + 
			"   AND dv.finishingmethod_id = pnl.finishingmethod_id \n" + 
			"   AND (dv.adjustmentreason_id IS NOT NULL or dv.reasoncode_id IS NOT NULL) \n" + 
			"   AND pnl.packingnoteline_id = ? \n" + 
			"   AND ((SELECT COUNT(dv.deliveryvariations_id) \n" + 
			"           FROM deliveryvariations dv, packingnoteline pnl \n" + 
			"          WHERE dv.packingnote_id = pnl.packingnote_id \n" + 
			"            AND dv.product_id = pnl.product_id \n" + 
			"            AND dv.sizedefinition_id = pnl.sizedefinition_id \n" + 
			"            AND dv.finishingmethod_id = pnl.finishingmethod_id \n" + 
			"            AND pnl.packingnoteline_id = ? \n" + 
			"          GROUP BY pnl.packingnoteline_id) = 1) ";
			stmt = con.prepareStatement(sqlStatement);
			// The line id fills both the outer query's placeholder and the subquery's.
			stmt.setLong(1, packingNoteLineId);
			stmt.setLong(2, packingNoteLineId);
			rs = stmt.executeQuery();
			if (rs.next())
			{
				long id = rs.getLong(1);
				if (!rs.wasNull())
				{
					reasonCode = new ReasonCode(id);
				}
			}
		} catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		} finally
		{
			DbUtils.close(rs, stmt);
		}
		return reasonCode;
	}

	/**
	 * Ranks reasons by a constant first column: 1 for linen reasons with INVENTORYTRIGGER 9, 2 for
	 * any linen reason, 3 for any reason. It takes the first row after ordering by rank, then
	 * code. Example: with linen reasons A and B, where only B has trigger 9, B is returned; with
	 * no linen reasons, the lowest code overall wins. Only the id is filled in.
	 */
	@Override
	public ReasonCode getReasonCodeForDeliveryNote(Transaction trans) throws ServerArchipelException
    {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			String sqlStatement = "select 1,a.reasoncode_id, a.code " + "from reasoncode a " + "where a.inventorytrigger = 9 " + "and a.linenreason = 'Y' " 
			+ "union " 
			+ "select 2,a.reasoncode_id, a.code " + "from reasoncode a " + "where a.linenreason = 'Y' " 
			+ "union " + "select 3,a.reasoncode_id, a.code " + "from reasoncode a " + "order by 1,3";

			stmt = con.prepareStatement(sqlStatement);

			rs = stmt.executeQuery();

			// No row at all means REASONCODE is empty.
			if (!rs.next())
				return null;

			return new ReasonCode(rs.getLong(2));
		} catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		} finally
		{
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * Returns the distinct reason groups, in no set order. nvl turns null into a single blank, so
	 * both null groups and single-blank groups are left out. When there are none, the list is
	 * empty rather than null.
	 */
	@Override
	public ArrayList getReasonGroupsForCombo(Transaction trans) throws ServerArchipelException
    {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList ar = new ArrayList();
		try
		{
			String sqlStatement = "select distinct reasongroup from reasoncode where not (nvl(reasongroup, ' ') = ' ') ";

			stmt = con.prepareStatement(sqlStatement);

			rs = stmt.executeQuery();

			while (rs.next())
			{
				ar.add(rs.getString(1));
			}
		} catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		} finally
		{
			DbUtils.close(rs, stmt);
		}
		return ar;
	}

	/**
	 * Returns the reason with code '-' or, if none exists, the one with the lowest id. Returns
	 * null for an empty table or after a handled error.
	 */
	public ReasonCode getReasonCodeForImportShuttleProcess(Transaction trans) throws ServerArchipelException
    {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			String sqlStatement = "SELECT REASONCODE_ID FROM REASONCODE WHERE CODE = '-' ";

			stmt = con.prepareStatement(sqlStatement);

			rs = stmt.executeQuery();

			if (rs.next())
			{
				return new ReasonCode(rs.getLong(1));
			}

			// The first statement is closed here because the variables are reused; finally then
			// closes only the second pair.
			DbUtils.close(rs, stmt);

			sqlStatement = "SELECT REASONCODE_ID FROM REASONCODE ORDER BY REASONCODE_ID ";

			stmt = con.prepareStatement(sqlStatement);

			rs = stmt.executeQuery();

			if (!rs.next())
				return null;

			return new ReasonCode(rs.getLong(1));
		} catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		} finally
		{
			DbUtils.close(rs, stmt);
		}
		return null;
	}

    /**
     * Looks for an exact match on CODE and returns only the id, or null when no row matches. If
     * several rows share the code, whichever the database returns first is used.
     */
    @Override
	public ReasonCode getReasonCodeForCode(Transaction trans, String code) throws ServerArchipelException
    {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			String sqlStatement = "SELECT REASONCODE_ID FROM REASONCODE WHERE CODE = ? ";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setString(1, code);

			rs = stmt.executeQuery();

			if (!rs.next())
				return null;

			return new ReasonCode(rs.getLong(1));
		} catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		} finally
		{
			DbUtils.close(rs, stmt);
		}
		return null;
	}

    /**
     * rownum = 1 takes a single row flagged CANCELORPACKDELNOTE, with no ordering. Saving a
     * flagged reason clears the flag on all other rows through
     * updateReasonCodesNotCancelForORPackDelNote. With loadInfo true, the full row is loaded as
     * well.
     */
    @Override
	public ReasonCode getReasonCodeForCancelORPacksForDN(Transaction trans, boolean loadInfo) throws ServerArchipelException
    {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			String sqlStatement = "SELECT REASONCODE_ID FROM REASONCODE WHERE CancelORPackDelNote = ?  and rownum = 1";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setString(1, "Y");

			rs = stmt.executeQuery();

			if (!rs.next())
				return null;

			long reasoncodeID = rs.getLong(1);
			ReasonCode rc = new ReasonCode(reasoncodeID);

			if (loadInfo)
				loadInfo(trans, rc);
			return rc;
		} catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		} finally
		{
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * When rc is the labeling default, clears the flag on every other row in one update, so the
	 * reason saved last with the flag keeps it. Errors go to the handler, and the statement is
	 * closed in finally.
	 */
	public void updateDefaultReasonForLabeling(Transaction trans, ReasonCode rc) throws ServerArchipelException
    {

		if (!rc.isDefaultReasonForLabeling())
			return;
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;

		try
		{
			String sqlStatement = " UPDATE REASONCODE RC SET RC.DEFAULTREASONFORLABELING='N' WHERE RC.REASONCODE_ID <> ? ";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, rc.getID());

			stmt.executeUpdate();
		} catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			try
			{
				if(stmt != null)
					stmt.close();
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * Reads the id of a reason with DEFAULTREASONFORLABELING 'Y' through selectOneColumnGeneric.
	 * ABSUtil.toInt turns a missing value into -1, and the id passes through an int conversion on
	 * the way.
	 */
	@Override
	public long getDefaultReasonForLabeling(Transaction trans) throws ServerArchipelException
    {
		long id = -1;
		String sqlString = " SELECT RC.REASONCODE_ID  FROM REASONCODE RC WHERE 0 = 0";
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("RC.DEFAULTREASONFORLABELING", 1, String.valueOf("Y"), 9);
		id = ABSUtil.toInt(selectOneColumnGeneric(trans.getConnection(), sqlString, sc), -1);
		return id;
	}

	/**
	 * Same pattern, but min() yields the lowest garment reason id, or -1 when there is none.
	 */
	@Override
	public long getDefaultReasonForGarment(Transaction trans) throws ServerArchipelException
    {
		long id = -1;
		String sqlString = " SELECT min(RC.REASONCODE_ID)  FROM REASONCODE RC WHERE 0 = 0 ";
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("RC.GARMENTREASON", 1, String.valueOf("Y"), 9);
		id = ABSUtil.toInt(selectOneColumnGeneric(trans.getConnection(), sqlString, sc), -1);
		return id;
	}

	/**
	 * Returns the id of the SDO push default, or -1 when no reason carries the flag.
	 */
	@Override
	public long getDefaultReasonForSDOPush(Transaction trans) throws ServerArchipelException
    {
		long id = -1;
		String sqlString = " SELECT RC.REASONCODE_ID  FROM REASONCODE RC WHERE 0 = 0";
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("RC.DEFAULTRECEIVESDOPUSH", 1, String.valueOf("Y"), 9);
		id = ABSUtil.toInt(selectOneColumnGeneric(trans.getConnection(), sqlString, sc), -1);
		return id;
	}

	/**
	 * When REASONCODE is still empty, the first reason created becomes the undo-receive-PO
	 * default, so the table has one from the start.
	 */
	@Override
	protected void actionsBeforeCreatePO(Transaction trans, ReasonCode obj) throws ServerArchipelException
    {
		ReasonCode reasonCode = obj;

		String sql = "SELECT COUNT(*) FROM REASONCODE C " + "WHERE 1 = 1 ";
		// A result that cannot be converted counts as 0, which also sets the flag.
		int count = ABSUtil.toInt(selectOneColumnGeneric(trans, sql), 0);
		if (count == 0)
		{
			reasonCode.setDefaultReasonUndoReceivePO(true);
		}
	}
	
	/**
	 * Clears DEFAULTREASONUNDORECEIVEPO on every other row when obj holds it, so the flag moves to
	 * the reason saved last with it.
	 */
	protected void updateDefaultReasonUndoReceivePO(Transaction trans, PersistentObject obj) throws ServerArchipelException
    {

		ReasonCode reasonCode = (ReasonCode) obj;

		if (!reasonCode.isDefaultReasonUndoReceivePO())
			return;
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;

		try
		{
			String sqlStatement = " UPDATE REASONCODE RC SET RC.defaultreasonundoreceivepo='N' WHERE RC.REASONCODE_ID <> ? ";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, reasonCode.getID());

			stmt.executeUpdate();
		} catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			try
			{
				if(stmt != null)
					stmt.close();
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handle(e);
			}
		}
	}
	
	/**
	 * Same rule for DEFAULTRECEIVESDOPUSH: the reason saved last with the flag keeps it, and every
	 * other row is set to 'N'.
	 */
	protected void updateDefaultReceiveSDOPush(Transaction trans, PersistentObject obj) throws ServerArchipelException
    {

		ReasonCode reasonCode = (ReasonCode) obj;

		if (!reasonCode.isDefaultReceiveSDOPush())
			return;
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;

		try
		{
			String sqlStatement = " UPDATE REASONCODE RC SET RC.DEFAULTRECEIVESDOPUSH='N' WHERE RC.REASONCODE_ID <> ? ";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, reasonCode.getID());

			stmt.executeUpdate();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			try
			{
				if(stmt != null)
					stmt.close();
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handle(e);
			}
		}

	}

	/**
	 * Same rule for CANCELORPACKDELNOTE, the flag that getReasonCodeForCancelORPacksForDN reads.
	 */
	protected void updateReasonCodesNotCancelForORPackDelNote(Transaction trans, PersistentObject obj) throws ServerArchipelException
    {
		ReasonCode reasonCode = (ReasonCode) obj;

		if (!reasonCode.isCancelORPackDelNote())
			return;
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;

		try
		{
			String sqlStatement = " UPDATE REASONCODE RC SET RC.CANCELORPACKDELNOTE = 'N' WHERE RC.REASONCODE_ID <> ? ";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, reasonCode.getID());

			stmt.executeUpdate();
		} 
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			try
			{
				if(stmt != null)
					stmt.close();
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handle(e);
			}
		}
	}
	
	/**
	 * Same rule for PHASEINOUTPRODUCTS; the extra PHASEINOUTPRODUCTS = 'Y' test limits the update
	 * to rows that actually change.
	 */
	protected void updateReasonCodesPhaseInOutProducts(Transaction trans, PersistentObject obj) throws ServerArchipelException
    {
		ReasonCode reasonCode = (ReasonCode) obj;
		
		if (!reasonCode.isPhaseInOutProducts())
			return;
		
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;

		try
		{
			String sqlStatement = " UPDATE REASONCODE RC  SET RC.PHASEINOUTPRODUCTS = 'N' WHERE RC.REASONCODE_ID <> ?  AND RC.PHASEINOUTPRODUCTS = 'Y'";
            stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, reasonCode.getID());
            stmt.executeUpdate();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
        finally 
		{
            try 
			{
                if(stmt != null)
                    stmt.close();
            }
			catch (Exception e) 
			{
                ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * Loads the reason to learn its flags, then deletes its description and dialog rows. When it
	 * was the undo-receive-PO default, it hands that flag to the first other reason by code.
	 * Example: removing the default B while A and C remain gives A the flag; if B also held the
	 * SDO push default, A gets that too.
	 */
	protected void actionsBeforeRemovePO(Transaction trans, long id) throws ServerArchipelException
    {

		ReasonCode reasonCode = new ReasonCode(id);
		loadInfo(trans, reasonCode);
		removeRecords(trans, "REASONCODE_DESC", "REASONCODE_ID", id);
		removeRecords(trans, "REASONCODEDIALOGS", "REASONCODE_ID", id);

		if (!reasonCode.isDefaultReasonUndoReceivePO())
			return;

		SelectionCriteria sc = new SelectionCriteria();
		// Loads every reason except the one being removed, and applies the phase
		// in/out and replenishment filters.
		sc.addCondition("id", 2, Long.valueOf(id), 9);
		// The rows come back ordered by code, so the first one is the lowest code among the
		// others.
		ArrayList rest = getCollection(trans, sc);
		if (rest == null || rest.size() == 0)
			return;
		Iterator it = rest.iterator();
		if (it.hasNext())
		{
			ReasonCode rc = (ReasonCode) it.next();
			loadInfo(trans, rc);
			// The removed reason's flag is true at this point, because the method returned earlier
			// otherwise, so this always sets it.
			rc.setDefaultReasonUndoReceivePO(reasonCode.isDefaultReasonUndoReceivePO() ? true : rc.isDefaultReasonUndoReceivePO());
			rc.setDefaultReceiveSDOPush(reasonCode.isDefaultReceiveSDOPush() ? true : rc.isDefaultReceiveSDOPush());
			storeInfo(trans, rc);
		}
	}

    /**
     * Finds the internet-selectable reason with the given code and inventory trigger, and returns
     * only its id. Returns null when none matches or after a handled error.
     */
    public ReasonCode getReasonCodeForWebService(Transaction trans, String code, int inventoryTrigger) throws ServerArchipelException
    {
        ReasonCode reasonCode = null;
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            String sqlString = "SELECT rc.reasoncode_id \n" +
                               "FROM reasoncode rc \n" +
                               "WHERE rc.code = ? \n" +
                               "      AND rc.inventorytrigger = ? \n" +
                               "      AND rc.internetselectable = ? \n";

            stmt = con.prepareStatement(sqlString);
            int idx = 1;

            stmt.setString(idx++, code);
            stmt.setInt(idx++, inventoryTrigger);
            stmt.setString(idx++, "Y");

            rs = stmt.executeQuery();

            if (rs.next())
            {
                idx = 1;
                reasonCode = new ReasonCode(rs.getLong(idx++));
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            try
            {
                DbUtils.close(rs, stmt);
            }
            catch (Exception e)
            {
                ExceptionHandlerServer.handle(e);
            }
        }
        return reasonCode;
    }

    /**
     * Returns the first reason flagged ADJUSTCIRCFROMFIXEDDELIVERY with its id and code, or null
     * when there is none.
     */
    @Override
    public ReasonCode getFixedDeliveryAdjustCircRC(Transaction trans) throws ServerArchipelException
    {
        ReasonCode reasonCode = null;
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlString = " SELECT RC.REASONCODE_ID, RC.CODE  FROM REASONCODE RC WHERE RC.ADJUSTCIRCFROMFIXEDDELIVERY = 'Y' ";
        try
        {
            stmt = con.prepareStatement(sqlString);
            rs = stmt.executeQuery();

            if (rs.next())
            {
                reasonCode = new ReasonCode(rs.getLong(1));
                reasonCode.setCode(rs.getString(2));
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            try
            {
                if(stmt != null)
                    stmt.close();
            }
            catch (Exception e)
            {
                ExceptionHandlerServer.handle(e);
            }
        }
        return reasonCode;
    }

    /**
     * Lists internet-selectable garment reasons with INVENTORYTRIGGER 0, each with one description
     * in langID; nvl falls back to the code when no translation exists. Errors go to the handler,
     * and the list built so far is returned.
     */
    @Override
    public ArrayList<ReasonCode> getReasonCodesForWebMoveToEmployment(Transaction trans, long langID) throws ServerArchipelException
    {
        ArrayList allReasonCodes = new ArrayList();
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlString = "select distinct rc.reasoncode_id, rc.code, \n" + "nvl((select rcd.description from reasoncode_desc rcd where rcd.reasoncode_id = rc.reasoncode_id\n" + "       and rcd.language_id = ? ), rc.code) \n" + "from reasoncode rc \n" + "where rc.garmentreason = 'Y' \n" + "and rc.internetselectable = 'Y' \n" + "and rc.inventorytrigger = 0";

        try
        {
            stmt = con.prepareStatement(sqlString);
            stmt.setLong(1, langID);

            rs = stmt.executeQuery();
            while (rs.next())
            {
                int idx = 1;
                ReasonCode reasonCode = new ReasonCode(rs.getLong(idx++));
                reasonCode.setCode(rs.getString(idx++));
                reasonCode.addDescription(new DescriptionObject('X', new Language(langID), rs.getString(idx++)));
                allReasonCodes.add(reasonCode);
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            try
            {
                if(stmt != null)
                    stmt.close();
            }
            catch (Exception e)
            {
                ExceptionHandlerServer.handle(e);
            }
        }
        return allReasonCodes;
    }

	/**
	 * Returns the first ORPACKREASON reason by code, or the '-' reason when none is flagged.
	 * Ordering orpackreason descending puts 'Y' before 'N'. Example: flagged reasons C and E plus
	 * the '-' reason give C.
	 */
	@Override
	public ReasonCode getFirstReasonCodeForORS(Transaction trans) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		ReasonCode ret = null;
		try {

			String sqlStatement = "select reasoncode_id \n" +
                                  "from reasoncode \n" +
                                  "where orpackreason = 'Y' \n" +
                                  "      or code = '-' \n" +
                                  "order by orpackreason desc, code asc";


			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();

			if (rs.next()) {
				ret = new ReasonCode(rs.getLong(1));
			}
			
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return ret;
	}

   /**
    * Returns a ReasonCode carrying the given id even when no row exists. The code and a
    * current-language description are filled in only when the row is found, and the description is
    * null when no translation exists.
    */
   public ReasonCode getReasonCodeAndDesc(Transaction trans, long reasonCodeID) throws ServerArchipelException
   {
       Connection con = trans.getConnection();
       PreparedStatement stmt = null;
       ResultSet rs = null;

       ReasonCode rc = new ReasonCode(reasonCodeID);
       try 
       {
           String sqlStatement = "select rc.code,(select rcd.description" + 
                                 " from reasoncode_desc rcd where rcd.reasoncode_id = rc.reasoncode_id\n" +
                                 "           and rcd.language_id = ? )\n" +
                                 "from reasoncode rc\n" +
                                 "where rc.reasoncode_id = ? ";

           stmt = con.prepareStatement(sqlStatement);
           int idx = 1;
           stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
           stmt.setLong(idx++, reasonCodeID);

           rs = stmt.executeQuery();

           if (rs.next()) 
           {
               idx = 1;
               rc.setCode(rs.getString(idx++));                        
               rc.addDescription(new DescriptionObject('X', new Language(getSession().getCurrentLanguage().getID()), rs.getString(idx++)));
           }
       } 
       catch (Exception e) 
       {
           ExceptionHandlerServer.handle(e);
       } 
       finally 
       {
           DbUtils.close(rs, stmt);
       }
       return rc;
   }
   
   /**
    * Same selection as getFirstReasonCodeForORS, but returns the id, or -1 when none matches. SQL
    * errors propagate to the caller instead of going to the handler.
    */
   public long getReasonCodeIDForPrintLabels(Transaction trans) throws SQLException {
       Connection con = trans.getConnection();
       PreparedStatement stmt = null;
       ResultSet rs = null;
       String sqlString = null;

       long reasonCodeID = -1;
       
       try 
       {
           sqlString = "select reasoncode_id from reasoncode where orpackreason = 'Y' or code  = '-' order by orpackreason desc, code";
           stmt = con.prepareStatement(sqlString);
           rs = stmt.executeQuery();

           if (rs.next())
               reasonCodeID = rs.getLong(1);                           

       }
       finally 
       {
           DbUtils.close(rs, stmt);
       }

       return reasonCodeID;
   }

    /**
     * Returns the id of a reason flagged STOCKREPLENISHMENTREASON, taking the first row the
     * database returns, or -1 when there is none.
     */
    @Override
    public long getReasonCodeIDForStockReplenishment(Transaction trans) throws ServerArchipelException
    {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlString = null;

        long reasonCodeID = -1;

        try
        {
            sqlString = "SELECT RC.REASONCODE_ID FROM REASONCODE RC WHERE RC.STOCKREPLENISHMENTREASON = ?";
            stmt = con.prepareStatement(sqlString);
            stmt.setString(1, "Y");

            rs = stmt.executeQuery();

            if (rs.next())
                reasonCodeID = rs.getLong(1);
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }

        return reasonCodeID;
    }
 
    /**
     * Clears ADJUSTLOSS on all rows in one update, with no WHERE clause.
     */
    @Override
    public void updateReasonsAdjustLossToN(Transaction trans) throws ServerArchipelException
    {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;

        try
        {
            String sqlStatement = " UPDATE REASONCODE RC SET RC.ADJUSTLOSS = 'N' ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.executeUpdate();
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            try
            {
                DbUtils.close(stmt);
            }
            catch (Exception e)
            {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /**
     * Clears ADJUSTRETURNED on all rows in one update, with no WHERE clause.
     */
    @Override
    public void updateReasonsAdjustReturnedToN(Transaction trans) throws ServerArchipelException
    {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;

        try
        {
            String sqlStatement = " UPDATE REASONCODE RC SET RC.ADJUSTRETURNED = 'N' ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.executeUpdate();
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            try
            {
                DbUtils.close(stmt);
            }
            catch (Exception e)
            {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /**
     * Loads every reason, unordered, with a small set of columns plus all its descriptions, at one
     * description query per reason. Errors go to the handler, and the list built so far is
     * returned.
     */
    @Override
    public List<ReasonCode> getAllReasonCodesForPDA(Transaction trans) throws ServerArchipelException
    {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<ReasonCode> reasonCodeList = new ArrayList<>();
        try
        {
            String sqlString = "select R.REASONCODE_ID,\n" +
                    "\t\t\t\t\t\t R.CODE,\n" +
                    "\t\t\t\t\t\t R.CUSTOMERUNDELIVERED,\n" +
                    "            R.GARMENTREASON,\n" +
                    "            R.LINENREASON,\n" +
                    " \t\t\t\t\t R.AFFECTSCURRENTINVOICE,\n" +
                    "\t\t\t\t\t   R.INVENTORYTRIGGER,\n" +
                    "\t\t\t\t\t\t R.INVOICEADJUSTMENT,\n" +
                    "\t\t\t\t\t\t R.CANCELINVOICE\n" +
                    "  from REASONCODE R";

            stmt = con.prepareStatement(sqlString);

            rs = stmt.executeQuery();
            while (rs.next())
            {
                int idx = 1;
                ReasonCode rc = new ReasonCode(rs.getLong(idx++));
                rc.setCode(rs.getString(idx++));
                rc.setCustomerUndelivered("Y".equals(rs.getString(idx++)));
                rc.setGarmentReason("Y".equals(rs.getString(idx++)));
                rc.setLinenReason("Y".equals(rs.getString(idx++)));
                rc.setAffectCurrentInvoice("Y".equals(rs.getString(idx++)));
                rc.setInventoryTrigger(rs.getInt(idx++));
                rc.setInvoiceAdjustment(rs.getInt(idx++));
                rc.setCancelInvoice(rs.getInt(idx++));

                rc.setAllDescriptions(pdDescriptionObject.loadDescriptions(trans, rc.getID()));
                reasonCodeList.add(rc);
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return reasonCodeList;
    }

}
