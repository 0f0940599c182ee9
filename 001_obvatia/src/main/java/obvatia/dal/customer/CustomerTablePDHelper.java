/*
 * Builds and runs a customer list query whose select list holds only the columns a
 * SelectionCriteria marks visible, then turns each result row into a partly filled Customer.
 * dynamicGetCollection takes a few special conditions out of the criteria, assembles the FROM and
 * WHERE text, and hands it, with this object as its IDynamicSqlHelper, to
 * PersistenceDelegateHelper to form the final statement. getDBColumnNameByIndex supplies the SQL
 * expression for each column index the row helper defines. Result positions 1 to 5 are fixed, and
 * every shown column after them is read at 6 plus the number of shown columns before it, so the
 * index getters, the flag array and the order of '?' binds must stay in step.
 */
package obvatia.dal.customer;

import obvatia.bl.MethodObject;
import obvatia.bl.billing.CityCounty;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.States;
import obvatia.bl.customer.Chain;
import obvatia.bl.customer.Competitor;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerColIdx;
import obvatia.bl.customer.CustomerDetailsTableRowHelper;
import obvatia.bl.customer.CustomerInternetOptions;
import obvatia.bl.customer.CustomerRanking;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.EDIInfo;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.NationalAccount;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.delivery.DeliveryTerm;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.plant.Employee;
import obvatia.bl.scan.LossGraceScheme;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.IDynamicSqlHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.PersistenceDelegateHelper;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCode;
import obvatia.dto.DTONumber;
import obvatia.dto.customer.DTOAddress;
import obvatia.dto.customer.DTOCustomerBillIingInfo;
import obvatia.dto.customer.DTOMasterAccount;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSArrayList;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Serves as the IDynamicSqlHelper for customer lists. One instance is tied to one row helper,
 * whose index getters decide both which SQL expression an index maps to and at which result
 * position its value is read back.
 */
public class CustomerTablePDHelper extends MethodObject implements IDynamicSqlHelper{
	
	/**
	 * Source of every column index used here. The same getter is used when building SQL text in
	 * getDBColumnNameByIndex and when reading results in dynamicGetCollection, so the two sides
	 * agree only as long as its values do not change during a call.
	 */
	private final CustomerDetailsTableRowHelper rowHelper;
	/**
	 * Loaded once for the class; its all_text, multiple_text, allDesc_text and multipleDesc_text
	 * entries are pasted as quoted literals into the transport article CASE expressions of
	 * getDBColumnNameByIndex.
	 */
	private static final ABSResourceBundle res1 = ABSResourceBundle.getBundle("Customer_Res");
	/**
	 * Bound to this class at construction. It provides the visible-column flag array, assembles
	 * the final SQL, and answers the two row-number override getters at the end of the class.
	 */
	private final PersistenceDelegateHelper persistenceDelegateHelper;
	
	/**
	 * Every later index lookup goes through the given row helper, so it must be non-null before
	 * any query method runs.
	 */
	public CustomerTablePDHelper(CustomerDetailsTableRowHelper rowHelper) {
		this.rowHelper = rowHelper;
		persistenceDelegateHelper = new PersistenceDelegateHelper(getClass());
	}
	
	/**
	 * True only when colIndex lies inside the array and its flag is set. Negative indexes and
	 * indexes past the end both give false instead of an ArrayIndexOutOfBoundsException; with an
	 * array of length 10, index 12 gives false.
	 */
	private boolean isColumnShown(int colIndex, boolean[] columns) {
		return colIndex >= 0 && colIndex < columns.length && columns[colIndex];
	}
	
	/**
	 * Turns a comma-separated list into a normalized list of longs for an SQL IN clause, so only
	 * parsed numbers, not the raw text, reach the statement. "12, 7" becomes "12,7" and "007"
	 * becomes "7". A trailing comma is dropped by split, but an empty entry as in "3,,4" or any
	 * non-numeric entry raises NumberFormatException, rethrown as SQLException.
	 */
	private static String toIdList(String ids) throws SQLException {
		StringBuilder sb = new StringBuilder();
		try {
			for (String id : ids.split(",")) {
				if (sb.length() > 0)
					sb.append(',');
				sb.append(Long.parseLong(id.trim()));
			}
		} catch (NumberFormatException e) {
			throw new SQLException("Invalid business unit list: " + e.getMessage());
		}
		return sb.toString();
	}
	
	/**
	 * Computes the result-set position of a shown column by counting the shown flags before it and
	 * adding addPos. With flags {true,false,true,true} and colIndex 3, two columns precede it (0
	 * and 2), so with addPos 6 it returns 8. A column that is out of range or not shown gives -1.
	 */
	private int getIdxColumnShown(int colIndex, boolean[] columns, int addPos) {
		if (colIndex >= 0 && colIndex < columns.length && columns[colIndex]) {
			int k = 0;
			for (int i = 0; i < colIndex; i++) {
				if (columns[i])
					k++;
			}
			return k + addPos;
		}
		return -1;
	}

	/**
	 * Returns null for any transaction and criteria. The criteria-driven query, with its session,
	 * delegate and feature flags, is in dynamicGetCollection.
	 */
	public ArrayList getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
		return null;
	}
	
	/**
	 * Returns either a list of Customer objects or, for a count query, a list with one Long total.
	 * The feature flags gate some joins and some reads. An SQLException is passed to the server
	 * exception handler, and if that returns normally the list built so far is returned. The
	 * method also changes sc: it removes special conditions and adds visible columns.
	 */
	public ArrayList dynamicGetCollection(Transaction trans, Session session, PDCustomer pdCustomer, SelectionCriteria sc, 
			boolean hasInvoicePerActivity, boolean isMAL, boolean hasMinInvoiceAmntToBeReached, 
			boolean hasZipSalesEmpl, boolean hasExportDelNoteInfo, boolean hasPrintTransportLabelsInAdv, 
			boolean hasInternalCalc, boolean hasTRADE, boolean isAMM, boolean hasEDIFaktUS, boolean hasContractPO) throws ServerArchipelException {
		
		// This empty list is returned if an SQLException occurs before the query runs and the
		// handler returns normally.
		ABSArrayList dataArray = new ABSArrayList(ExceptionHandlerServer.getErrorLog());
		// The connection belongs to the transaction. Only the statement and result set are closed
		// in the finally block, never the connection.
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlTables = "";
		
		// The incoming value is replaced by true. From here on, the sales employee join and reads
		// depend only on whether the row helper reports sales employee indexes above 0.
		hasZipSalesEmpl = true;
		
		try {
			// first we remove special conditions from the conditions list
			SelectionCriteria.ConditionObject co;
			// These conditions are removed from the criteria before getSQLWhere runs, so they
			// become hand-written SQL here instead of generic field tests. The removal changes the
			// caller's SelectionCriteria object.
			co = sc.getConditionForField("selectgarmentcustomers");
			String sqlFiltersOnCustDelDays = null;
			Boolean filterForPWB = null;
			String switchBoardRestrictionBU = null;
			if (co != null) {
				// Only the presence of the condition counts; its value is ignored. The filter
				// keeps customers with at least one delivery-day row of merchandise type 2.
				sqlFiltersOnCustDelDays = " AND (CUSTOMER.CUSTOMER_ID IN (SELECT CUSTOMER_ID FROM CUSTOMERDELIVERYDAY CD WHERE CD.TYPEOFMERCHADISE = 2))";
				sc.removeCondition(co);
			}
			co = sc.getConditionForField("filterForPWB");
			if ( co != null ) {
				// The value must be a Boolean or the cast throws ClassCastException. A null value
				// leaves filterForPWB null, and then no residential-settings filter is added.
				filterForPWB = (Boolean)co.value;
				sc.removeCondition(co);
			}
			// restrict the customers to the given business units
			co = sc.getConditionForField("sitchBoardRestriction");
			if ( co != null ) {
				// Any value is accepted here as text through toString. It is checked only later,
				// by toIdList, when the WHERE clause is built.
				switchBoardRestrictionBU = co.value.toString();
				sc.removeCondition(co);
			}

			// When the ILN number column is visible, the payment type column is added to the
			// visible set too. Its value is then fetched and set on each customer even if it was
			// not requested.
			if (sc.getVisibleColumns().contains(rowHelper.getIdxIlnNumber())
				&& !sc.getVisibleColumns().contains(rowHelper.getIdxPaymentType())) {
				sc.getVisibleColumns().add(rowHelper.getIdxPaymentType());
			}
			
			// Built only after the special conditions are removed. It may be null; in that case no
			// extra WHERE text is added and no criteria binds are made.
			String whereClause = pdCustomer.getSQLWhere(sc);
			sqlTables = " from CUSTOMER ";
			
			// Optional lookups are left outer joins, so a customer with a missing reference still
			// appears, with NULL in those columns. The aliases defined here (Q1 to Q3, COUNTY,
			// CITY, LABELLAYOUT2, CBI, PT, FL, PD, SEMP, COMMON, OTHER) are the names that
			// getDBColumnNameByIndex returns. The billing info CBI is joined through the
			// customer's debtor, not through the customer itself.
			String leftClause = 
						" left outer join FORMLAYOUT on CUSTOMER.CONSIGNMENTNOTELAYOUT_ID = FORMLAYOUT.FORMLAYOUT_ID " +
						" left outer join QUALITYGRADE Q1 on CUSTOMER.FIRSTDAYSGRADE_ID = Q1.QUALITYGRADE_ID " +
						" left outer join QUALITYGRADE Q2 on CUSTOMER.FIRSTISSUEGRADE_ID = Q2.QUALITYGRADE_ID " +
						" left outer join QUALITYGRADE Q3 on CUSTOMER.QUALITYGRADE_ID = Q3.QUALITYGRADE_ID " +
						" left outer join SERVICETEAM on CUSTOMER.SERVICETEAM_ID = SERVICETEAM.SERVICETEAM_ID "+
						" left outer join STATES on CUSTOMER.STATES_ID = STATES.STATES_ID " +
						" left outer join CITYCOUNTY COUNTY on CUSTOMER.COUNTYTAXAUTHORITY_ID = COUNTY.CITYCOUNTY_ID " +
						" left outer join CITYCOUNTY CITY on CUSTOMER.CITYTAXAUTHORITY_ID = CITY.CITYCOUNTY_ID " +
						" left outer join LABELLAYOUT on CUSTOMER.CODELABELLAYOUT_ID = LABELLAYOUT.LABELLAYOUT_ID " +
						" left outer join LABELLAYOUT LABELLAYOUT2 on CUSTOMER.NAMELABELLAYOUT_ID = LABELLAYOUT2.LABELLAYOUT_ID " +
						" left outer join CHAIN on CUSTOMER.CHAIN_ID = CHAIN.CHAIN_ID " +
						" left outer join CUSTOMERINTERNETOPTIONS on CUSTOMER.CUSTOMER_ID = CUSTOMERINTERNETOPTIONS.CUSTOMER_ID " +
						" left outer join ( CUSTOMERBILLINGINFO CBI left outer join CUSTOMER C1 on C1.CUSTOMER_ID = CBI.PAYBYCUSTOMER_LINK_ID ) on CUSTOMER.DEBTOR_ID = CBI.CUSTOMER_ID "+
						" left outer join PAYMENTTERMS PT on PT.PAYMENTTERMS_ID = CBI.PAYMENTTERMS_ID " +
						" left outer join FORMLAYOUT FL on FL.FORMLAYOUT_ID = CBI.CONSOLIDATEDINVOICELAYOUT_ID " +
						" left outer join MISTURNOVERSEGMENT on CUSTOMER.MISTURNOVERSEGMENT_ID = MISTURNOVERSEGMENT.MISTURNOVERSEGMENT_ID " +
						" left outer join PLANTDEPARTMENT PD on CUSTOMER.PLANTDEPARTMENT_ID = PD.PLANTDEPARTMENT_ID " +
						" left outer join NATIONALACCOUNT on CUSTOMER.NATIONALACCOUNT_ID = NATIONALACCOUNT.NATIONALACCOUNT_ID " +
						" left outer join CUSTOMERRANKING on CUSTOMER.CUSTOMERRANKING_ID = CUSTOMERRANKING.CUSTOMERRANKING_ID" +
						" left outer join STOCKROOM on CUSTOMER.ORDERINGSTOCKROOM_ID = STOCKROOM.STOCKROOM_ID " +
						" left outer join EMPLOYEE SEMP on SEMP.EMPLOYEE_ID = CUSTOMER.SERVICEEMPLOYEE_ID " +
						" left outer join CUSTOMER C2 ON CUSTOMER.CUSTOMER_ID=C2.CUSTOMER_ID " +
						" left outer join CUSTOMER COMMON ON CUSTOMER.COMMONCUSTOMER_ID=COMMON.CUSTOMER_ID " +
						" left outer join CUSTOMER OTHER ON CUSTOMER.OTHERCUSTOMER_ID = OTHER.CUSTOMER_ID";
			
			// EMP1 and EMP2 are joined only when a sales employee index is above 0. The EMP1 and
			// EMP2 expressions from getDBColumnNameByIndex cannot be selected without this join.
			if (hasZipSalesEmpl && (rowHelper.getIdxSalesEmplNumber1() > 0 || rowHelper.getIdxSalesEmplNumber2() > 0 || 
					rowHelper.getIdxSalesEmplName1() > 0 || rowHelper.getIdxSalesEmplName2() > 0))
				leftClause += 
						" left outer join EMPLOYEE EMP1 on EMP1.EMPLOYEE_ID = CUSTOMER.SALESEMPLOYEE1_ID \n"+
						" left outer join EMPLOYEE EMP2 on EMP2.EMPLOYEE_ID = CUSTOMER.SALESEMPLOYEE2_ID ";
			
			// The EDIINFO alias exists only when hasEDIFaktUS is set and the EDI code index is
			// above 0. The EDIINFO expressions in getDBColumnNameByIndex depend on this join.
			if (hasEDIFaktUS && rowHelper.getIdxEdiInfoCode() > 0)
				leftClause += " left outer join EDIINFO EDIINFO on EDIINFO.EDIINFO_ID = CUSTOMER.EDIINFO_ID \n";
			
			// COMPETITOR is joined either for the subcontract partner columns or when the criteria
			// filter on COMPETITOR.CODE or COMPETITOR.NAME. In the second case the WHERE text from
			// getSQLWhere can then refer to that alias.
			if ((hasContractPO && (rowHelper.getIdxSubcontractPartnerCode() > 0 || rowHelper.getIdxSubcontractPartnerName() > 0)) || 
					sc.getConditionForField("COMPETITOR.CODE") != null ||
					sc.getConditionForField("COMPETITOR.NAME") != null)
				leftClause += " left outer join COMPETITOR COMPETITOR on COMPETITOR.COMPETITOR_ID = CUSTOMER.COMPETITOR_ID \n";	
			
			// Outside the dashboard, CP is the single consignment contact person. On the dashboard
			// CP matches every contact person of the customer, which can produce several rows per
			// customer; the row loop keeps only the first of consecutive rows with the same id.
			if (!rowHelper.isForDashboard()) 
				leftClause += " left outer join CONTACTPERSON CP on CP.CONTACTPERSON_ID = CUSTOMER.CONSIGNMENTCONTACTPERSON_ID ";
			else {
				leftClause += " left outer join CONTACTPERSON CP on CP.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID ";
			}
			
			sqlTables += leftClause;
			
			// These tables are joined by plain equality in the WHERE text below, so a customer
			// with no matching row in any of them, for example no visit address or no debtor, is
			// left out entirely. They follow the ANSI joins after a comma.
			sqlTables += " ,ADDRESS, BUSINESSUNIT, CUSTOMER A, CUSTOMER B, MARKETSEGMENT, SALESAREA, " +
						" CURRENCY, LANGUAGES, COMMUNICATIONMETHOD, COUNTRY, FORMLAYOUT DNL," +
						" FORMLAYOUT INVL, BUSINESSUNIT INVOICEBU  ";

			// A and B are the debtor and master account customers, DNL and INVL are the delivery
			// note and invoice layouts, and INVOICEBU is the default invoice business unit.
			// getDBColumnNameByIndex refers to these aliases by name.
			String sqlWhere = " where ADDRESS.ADDRESS_ID = CUSTOMER.VISITADDRESS_ID"
					+" and BUSINESSUNIT.BUSINESSUNIT_ID = CUSTOMER.DEFAULTBUSINESSUNIT_ID "
					+" and A.CUSTOMER_ID = CUSTOMER.DEBTOR_ID"
					+" and B.CUSTOMER_ID = CUSTOMER.MASTERACCOUNT_ID "
					+" and MARKETSEGMENT.MARKETSEGMENT_ID = CUSTOMER.MARKETSEGMENT_ID"
					+" and SALESAREA.SALESAREA_ID = CUSTOMER.SALESAREA_ID "
					+" and CURRENCY.CURRENCY_ID = CUSTOMER.CURRENCY_ID"
					+" and LANGUAGES.LANGUAGE_ID = CUSTOMER.LANGUAGE_ID "
					+" and COMMUNICATIONMETHOD.COMMUNICATIONMETHOD_ID = CUSTOMER.COMMUNICATIONMETHOD_ID "
					+" and CUSTOMER.COUNTRY_ID = COUNTRY.COUNTRY_ID "
					+" and CUSTOMER.DELIVERYNOTELAYOUT_ID = DNL.FORMLAYOUT_ID "
					+" and CUSTOMER.INVOICELAYOUT_ID = INVL.FORMLAYOUT_ID "
					+" and INVOICEBU.BUSINESSUNIT_ID = CUSTOMER.DEFAULTINVOICEBUSINESSUNIT_ID ";
			
			// Appended with a leading AND, so it always follows the fixed join conditions.
			if (sqlFiltersOnCustDelDays != null)
				sqlWhere = sqlWhere.concat(sqlFiltersOnCustDelDays);
			
			// TRUE keeps only customers that have a residential settings row. FALSE turns the test
			// into NOT EXISTS and keeps only customers without one.
			if (filterForPWB != null) {
				sqlWhere = sqlWhere.concat(" and "+ (filterForPWB.booleanValue() ? "" : " not ") +
						" exists (select CRS.CUSTOMER_ID from CUSTOMERRESIDENTIALSETTINGS CRS " +
						"WHERE CRS.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID ) ");
			}
			// The ids are passed through toIdList before entering the IN list, so bad input fails
			// with an SQLException here. The view is added under alias VCB and tied to CUSTOMER by
			// id, so a customer appears once per matching business unit row before DISTINCT.
			if ( switchBoardRestrictionBU != null) {
				sqlWhere = sqlWhere.concat(" AND VCB.BUSINESSUNIT_ID IN (" + toIdList(switchBoardRestrictionBU) + ")");
				sqlWhere = sqlWhere.concat(" and VCB.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID ");
				sqlTables = sqlTables.concat(", V_CUSTOMERSPERBUSINESSUNIT VCB ");
			}
				
			// Extra tables are added by a text search on the generated WHERE clause: a reference
			// such as "V_CUSTOMERSPERBUSINESSUNIT." pulls in that table and its join condition.
			// Without this, a condition on such a column would name a table absent from FROM.
			if (whereClause != null) {
				sqlWhere += " and " + whereClause;
				if (whereClause.indexOf("V_CUSTOMERSPERBUSINESSUNIT.") != -1 ) {
					sqlTables = sqlTables.concat(", V_CUSTOMERSPERBUSINESSUNIT ");
					sqlWhere = sqlWhere.concat(" and V_CUSTOMERSPERBUSINESSUNIT.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID ");
				}
				if (whereClause.indexOf("CUSTOMERACTIVITIESI.") != -1) {
					sqlTables = sqlTables.concat(", CUSTOMERACTIVITIES CUSTOMERACTIVITIESI ");
					sqlWhere = sqlWhere.concat(" and CUSTOMERACTIVITIESI.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID ");
				}
				
				if (whereClause.indexOf("CUSTOMERACTIVITIESP.") != -1) {
					sqlTables = sqlTables.concat(", CUSTOMERACTIVITIES CUSTOMERACTIVITIESP ");
					sqlWhere = sqlWhere.concat(" and CUSTOMERACTIVITIESP.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID ");
				}
			} 
			
			// The statement text is fixed here; anything added to sqlTables or sqlWhere after this
			// point would not reach the query.
			String sqlStatement = sqlTables + sqlWhere;
			// The timestamp column is always made visible, so every returned customer carries its
			// TIMESTAMP value. This too changes sc for the caller.
			if (!sc.getVisibleColumns().contains(rowHelper.getIdxTimestamp())) {
				sc.getVisibleColumns().add(rowHelper.getIdxTimestamp());
			}
			// One flag per column index, true where the column is selected. It is built after all
			// visible-column additions above, so the payment type and timestamp columns are
			// already counted. The same 305 is passed to the SQL builder below.
			boolean[] columns = persistenceDelegateHelper.getVisibleColumns(sc, 305);
			// These five columns always come first, in this order, and the loop reads them by
			// position 1 to 5. DISTINCT removes rows that the joins make identical. Adding a
			// column here shifts every dynamic position, so idxFixed would have to change with it.
			String fixedColumns = 
					" DISTINCT  CUSTOMER.customer_id , " +
					" CBI.CONSOLIDATEDINVOICE, " +
					" CUSTOMER.INVOICEADDRESS_ID , " +
					"  CUSTOMER.INSURANCEPRICETYPE, CUSTOMER.standardsbasedon ";
			
			// The builder combines the fixed columns, the visible-column expressions obtained from
			// this object, and the FROM and WHERE text, and it is given customer.customer_id as
			// its ordering column.
			String sqlStr = persistenceDelegateHelper.prepareDynamicSqlWithOrderByAliases(
					sc, sqlStatement, fixedColumns, "customer.customer_id", null, null, 305, this);
			stmt = con.prepareStatement(sqlStr);
			// Bind position counter. Language ids come first, then the criteria binds from
			// doBindVariables starting at the current value, then the row-load binds.
			int i = 1;
			// Each of these five checks fills one '?' from a description subquery in
			// getDBColumnNameByIndex with the current session's language id. JDBC binds by
			// position, so their order must match the order of those '?' in the generated
			// statement. They are skipped for a count query, so the count statement must not
			// contain those placeholders.
			if (!PersistenceDelegate.isCountSelect(sc) && isColumnShown(rowHelper.getIdxTransportArticleDesc(), columns)) {
				stmt.setLong(i++, AppServer.getCurrentSession().getCurrentLanguage().getID());
			}
			if (!PersistenceDelegate.isCountSelect(sc) && isColumnShown(rowHelper.getIdxDeliveryTermDesc(), columns)) {
				stmt.setLong(i++, AppServer.getCurrentSession().getCurrentLanguage().getID());
			}
			if (!PersistenceDelegate.isCountSelect(sc) && isColumnShown(rowHelper.getIdxInvoiceFrequencyDesc(), columns)) {
				stmt.setLong(i++, AppServer.getCurrentSession().getCurrentLanguage().getID());
			}
			if (!PersistenceDelegate.isCountSelect(sc) && isColumnShown(rowHelper.getIdxDeliverySchemeDesc(), columns)) {
				stmt.setLong(i++, AppServer.getCurrentSession().getCurrentLanguage().getID());
			}
			if (!PersistenceDelegate.isCountSelect(sc) && isColumnShown(rowHelper.getIdxLossChargeGraceSchemeDescription(), columns)) {
				stmt.setLong(i++, AppServer.getCurrentSession().getCurrentLanguage().getID());
			}
			// The criteria binds continue from the current i, after any language ids. Without a
			// WHERE clause none are bound.
			if (whereClause != null)
				pdCustomer.doBindVariables(i, stmt, sc);
			PersistenceDelegate.doBindRowLoadVariables(stmt, sc);
			
			rs = stmt.executeQuery();
			// The list is recreated with the result set's fetch size passed to it, replacing the
			// list made at the start.
			dataArray = new ABSArrayList(ExceptionHandlerServer.getErrorLog(), rs.getFetchSize());
			// For a count query, the first column of the single result row is the total and
			// becomes the only element. If no row comes back, the loop below finds none and an
			// empty list is returned.
			if (PersistenceDelegate.isCountSelect(sc) && rs.next()) {
				dataArray.add(rs.getLong(1));
				return dataArray;
			}
			
			// Id of the last row turned into a customer. Starting at -1 means the first row is
			// never skipped, as long as no customer id is -1.
			long prev_id = -1;
			// Result position of the first dynamic column. The five fixed columns take positions 1
			// to 5, so the first shown column is read at 6. Both CustomerColIdx and
			// getIdxColumnShown add this offset.
			int idxFixed = 6;
			// CustomerColIdx derives its positions from the same flags and offset. The
			// setIdxColumnShown call below must run before its getters are used; the loop treats a
			// getter value above 0 as a column that is present.
			CustomerColIdx colIdx = new CustomerColIdx(rowHelper, columns, idxFixed);
			// here we set indexes of appropriate places
			colIdx.setIdxColumnShown();
			Customer customer;
			
			while (rs.next()) {
				// Only consecutive rows with the same customer id are merged: the first is mapped
				// and the rest are skipped. Rows of one customer that are not adjacent would each
				// produce a separate customer.
				if (prev_id == rs.getLong(1))
					continue;
				
				prev_id = rs.getLong(1);
				// CBI comes from a left join, so CONSOLIDATEDINVOICE may be NULL. NULL, or any
				// value other than "Y", gives false.
				String isConsolidatedInv = rs.getString(2);
				boolean isConsInv = false;
				if (!rs.wasNull()) {
					isConsInv = isConsolidatedInv != null && isConsolidatedInv.equals("Y");
				}
				customer = new Customer(prev_id);
				// A billing info object is always attached here, so the later setters for payment
				// terms, print invoice and consolidated layout always have a target.
				customer.setDTOCustomerBillingInfo(new DTOCustomerBillIingInfo(isConsInv));
				
				// A NULL invoice address id leaves the customer without an invoice address.
				// Otherwise only the id is known, and the code is left empty.
				long id5 = rs.getLong(3);
				if (rs.wasNull())
					customer.setDTOInvoiceAddress(null);
				else
					customer.setDTOInvoiceAddress(new DTOCode(id5, ""));
				// Both are read with getInt, so NULL in either column becomes 0.
				customer.setInsurancePriceType(rs.getInt(4));
				customer.setStandardsBasedOn(rs.getInt(5));
				
				// When shown, a NULL percentage is stored as -999.0 instead of the 0 that
				// getDouble returns, so a real zero stays distinct from a missing value. The COG
				// value below follows the same rule.
				if (colIdx.getIdxInternalCalcLOG() > 0) {
					double internalCalc = rs.getDouble(colIdx.getIdxInternalCalcLOG());
					if (rs.wasNull())
						customer.setInternalCalcPercentageLog(-999.0);
					else
						customer.setInternalCalcPercentageLog(internalCalc);
				}
				
				if (colIdx.getIdxInternalCalcCOG() > 0) {
					double internalCalc = rs.getDouble(colIdx.getIdxInternalCalcCOG());
					if (rs.wasNull())
						customer.setInternalCalcPercentageCog(-999.0);
					else
						customer.setInternalCalcPercentageCog(internalCalc);
				}
				
				// construct a partial customer
				customer.setFieldsOnCustomer(colIdx.getIDIdx() > 0 ? rs.getLong(colIdx.getIDIdx()) : -1, 
					colIdx.getNameIdx() > 0 ? rs.getString(colIdx.getNameIdx()) : "", 
					colIdx.getPhoneIdx() > 0 ? rs.getString(colIdx.getPhoneIdx()) : "", 
					colIdx.getLegalNameIdx() > 0 ? rs.getString(colIdx.getLegalNameIdx()) : "",
					colIdx.getFaxIdx() > 0 ? rs.getString(colIdx.getFaxIdx()) : "",
					colIdx.getEmailIdx() > 0 ? rs.getString(colIdx.getEmailIdx()) : "",
					colIdx.getDateActiveIdx() > 0 ? rs.getDate(colIdx.getDateActiveIdx()) : null,
					colIdx.getDateInactiveIdx() > 0 ? rs.getDate(colIdx.getDateInactiveIdx()) : null, 
					colIdx.getActiveIdx() > 0 ? rs.getString(colIdx.getActiveIdx()).equals("Y") : false,
					colIdx.getRemarkIdx() > 0 ? rs.getString(colIdx.getRemarkIdx()) : "",
					colIdx.getSICCodeIdx() > 0 ? rs.getString(colIdx.getSICCodeIdx()) : "",
					colIdx.getSearchNameIdx() > 0 ? rs.getString(colIdx.getSearchNameIdx()) : "",
					colIdx.getLegacyCustNrIdx() > 0 ? rs.getString(colIdx.getLegacyCustNrIdx()) : "",
					colIdx.getOccFromStockCountIdx() > 0 ? rs.getString(colIdx.getOccFromStockCountIdx()).equals("Y") : false,
					colIdx.getDebtorNumberIdx() > 0 ? new DTOMasterAccount(0,rs.getLong(colIdx.getDebtorNumberIdx()),0,0) : null,
					colIdx.getDefaultBUCodeIdx() > 0 ? new DTOCode(0, rs.getString(colIdx.getDefaultBUCodeIdx())) : null,
					colIdx.getMasterAccountNumberIdx() > 0 ? new DTOMasterAccount(0,rs.getLong(colIdx.getMasterAccountNumberIdx()),0,0) : null,
					colIdx.getUseMasterAccountIdx() > 0 ? rs.getInt(colIdx.getUseMasterAccountIdx()) : 0,
					colIdx.getMarketSegmentCodeIdx() > 0 ? new DTOCode(0,rs.getString(colIdx.getMarketSegmentCodeIdx())) : null,
					colIdx.getSalesAreaCodeIdx() > 0 ? new DTOCode(0,rs.getString(colIdx.getSalesAreaCodeIdx())) : null,
					colIdx.getCurrencyCodeIdx() > 0 ? new DTOCode(0,rs.getString(colIdx.getCurrencyCodeIdx())) : null,
					colIdx.getCountryCodeIdx() > 0 ? new DTOCode(0,rs.getString(colIdx.getCountryCodeIdx())) : null,
					colIdx.getLanguageCodeIdx() > 0 ? new DTOCode(0,rs.getString(colIdx.getLanguageCodeIdx())) : null,
					((colIdx.getVisitAddressZipCodeIdx() > 0) || (colIdx.getVisitAddressCityIdx() > 0) ||
					(colIdx.getVisitAddressStateIdx() > 0) || (colIdx.getVisitAddressStreetIdx() > 0) ||
					(colIdx.getVisitAddressStreet2Idx() > 0)) ?
							(new DTOAddress( (colIdx.getVisitAddressStreetIdx() > 0 ? rs.getString(colIdx.getVisitAddressStreetIdx()) : ""),
							( colIdx.getVisitAddressZipCodeIdx() > 0 ? rs.getString(colIdx.getVisitAddressZipCodeIdx()) : ""),
							( colIdx.getVisitAddressCityIdx() > 0 ? rs.getString(colIdx.getVisitAddressCityIdx()) : ""),
							( colIdx.getVisitAddressStateIdx() > 0  ? rs.getString(colIdx.getVisitAddressStateIdx()) : ""),
							( colIdx.getVisitAddressStreet2Idx() > 0 ? rs.getString(colIdx.getVisitAddressStreet2Idx()) : "")) ) : null,
					colIdx.getLockerManagementIdx() > 0 ? rs.getString(colIdx.getLockerManagementIdx()).equals("Y") : false,
					colIdx.getUsesGarmentDispenserIdx() > 0 ? rs.getString(colIdx.getUsesGarmentDispenserIdx()).equals("Y") : false,
					colIdx.getCommunicationMethodCodeIdx() > 0 ? new DTOCode(0,rs.getString(colIdx.getCommunicationMethodCodeIdx())) : null,
					colIdx.getSoilCountIdx() > 0 ? rs.getString(colIdx.getSoilCountIdx()).equals("Y") : false,
					colIdx.getDeliveryNoteLayoutCodeIdx() > 0 ? new DTOCode(0,rs.getString(colIdx.getDeliveryNoteLayoutCodeIdx())) : null,
					colIdx.getCorrectShortagesIdx() > 0 ? rs.getString(colIdx.getCorrectShortagesIdx()).equals("Y") : false,
					colIdx.getStandardQtyDefinitionIdx() > 0 ? rs.getInt(colIdx.getStandardQtyDefinitionIdx()) : -1,
					colIdx.getDefaultInvoiceBUCodeIdx() > 0 ? new DTOCode(0,rs.getString(colIdx.getDefaultInvoiceBUCodeIdx())) : null,
					colIdx.getIdxConsignmentNoteContactPersonNumber() > 0 || colIdx.getIdxConsignmentNoteContactPersonName() > 0 ? 
							new ContactPerson(colIdx.getIdxConsignmentNoteContactPersonNumber() > 0 ? rs.getInt(colIdx.getIdxConsignmentNoteContactPersonNumber()) : -1, 
									colIdx.getIdxConsignmentNoteContactPersonName() > 0 ? rs.getString(colIdx.getIdxConsignmentNoteContactPersonName()) : "") : null,
					colIdx.getIdxConsignmentNoteToEmail() > 0 ? 
							(rs.getString(colIdx.getIdxConsignmentNoteToEmail()) != null ? rs.getString(colIdx.getIdxConsignmentNoteToEmail()).equals("Y") : false)
							: false
					); 
									
				// fill the remaining shown columns
				if (isColumnShown(rowHelper.getIdxConsignmentNoteLayoutCode(), columns))
					customer.setDTOConsignmentNoteLayout(new DTOCode(0,rs.getString(colIdx.getConsignmentNoteLayoutCodeIdx())));
				// The partial customer built above takes each value only when CustomerColIdx gives
				// it a position above 0, otherwise a default such as "", null, false or -1. It
				// builds a visit address only when at least one of its five columns is present.
				// The single-column reads that follow also use CustomerColIdx positions, up to the
				// tax authority columns.
				if (isColumnShown(rowHelper.getIdxConsignmentNoteLevel(), columns))
					customer.setConsignmentNoteLevel(rs.getInt(colIdx.getConsignmentNoteLevelIdx()));
				// Flags stored as text are compared with equals("Y"), so only an exact uppercase Y
				// counts as true. A lowercase y or any other value gives false.
				if (isColumnShown(rowHelper.getIdxInternetOrdering(), columns))
					customer.setInternetOrdering(rs.getString(colIdx.getInternetOrderingIdx()).equals("Y"));
				if (isColumnShown(rowHelper.getIdxImportOccupancyHHT(), columns))
					customer.setImportOccupancyHHT(rs.getString(colIdx.getImportOccupancyHHTIdx()).equals("Y"));
				if (isColumnShown(rowHelper.getIdxReturnLinen(), columns))
					customer.setReturnLinen(rs.getInt(colIdx.getReturnLinenIdx()));
				if (isColumnShown(rowHelper.getIdxReturnGarments(), columns))
					customer.setReturnGarments(rs.getInt(colIdx.getReturnGarmentsIdx()));	
				if (isColumnShown(rowHelper.getIdxCodeGarmentsUniquely(), columns))
					customer.setCodeGarmentsUniquely(rs.getString(colIdx.getIdxCodeGarmentsUniquely()).equals("Y"));
				if (isColumnShown(rowHelper.getIdxSystemUserID(), columns))
					customer.setSystemUserID(rs.getLong(colIdx.getIdxSystemUserID()));
				// The timestamp column is always present, because it was forced visible before the
				// flags were built.
				if (isColumnShown(rowHelper.getIdxTimestamp(), columns))
					customer.setTimestamp(rs.getTimestamp(colIdx.getIdxTimestamp()));
				if (isColumnShown(rowHelper.getIdxSwingSuitDelivery(), columns))
					customer.setSwingSuitDelivery(rs.getString(colIdx.getIdxSwingSuitDelivery()).equals("Y"));
				// The value is read as an int and narrowed to byte, so only its low eight bits are
				// kept; 300, for example, becomes 44.
				if (isColumnShown(rowHelper.getIdxPrintLoadOptimizerDocument(), columns))
					customer.setPrintLoadOptimizerDocument((byte)rs.getInt(colIdx.getIdxPrintLoadOptimizerDocument()));
				if (isColumnShown(rowHelper.getIdxGarmentRentSpecification(), columns))
					customer.setGarmentRentSpecification(rs.getInt(colIdx.getIdxGarmentRentSpecification()));
				if (isColumnShown(rowHelper.getIdxChargeRepairs(), columns))
					customer.setChargeRepairs(rs.getInt(colIdx.getIdxChargeRepairs()));
				// Both day counts are read as int and narrowed to short, so values outside the
				// short range wrap around.
				if (isColumnShown(rowHelper.getIdxDaysNoPrepCharge(), columns))
					customer.setDaysNoPrepCharge((short)rs.getInt(colIdx.getIdxDaysNoPrepCharge()));
				if (isColumnShown(rowHelper.getIdxDaysSpecialGrade(), columns))
					customer.setDaysSpecialGrade((short)rs.getInt(colIdx.getIdxDaysSpecialGrade()));
				if (isColumnShown(rowHelper.getIdxFirstDaysGradeCode(), columns))
					customer.setDTOFirstDaysGrade(new DTOCode(0,rs.getString(colIdx.getIdxFirstDaysGradeCode())));
				if (isColumnShown(rowHelper.getIdxFirstIssueGradeCode(), columns))
					customer.setDTOFirstIssueGrade(new DTOCode(rowHelper.getIdxFirstIssueGradeCode(),rs.getString(colIdx.getIdxFirstIssueGradeCode())));
				if (isColumnShown(rowHelper.getIdxQualityGradeCode(), columns))
					customer.setDTOQualityGrade(new DTOCode(0,rs.getString(colIdx.getIdxQualityGradeCode())));
				if (isColumnShown(rowHelper.getIdxServiceTeamCode(), columns))
					customer.setDTOServiceTeam(new DTOCode(0, rs.getString(colIdx.getIdxServiceTeamCode())));
				if (isColumnShown(rowHelper.getIdxCorrectOverDeliveries(), columns))
					customer.setCorrectOverDeliveries(rs.getString(colIdx.getIdxCorrectOverDeliveries()).equals("Y"));
				if (isColumnShown(rowHelper.getIdxInvoiceLayoutCode(), columns))
					customer.setDTOInvoiceLayout(new DTOCode(0,rs.getString(colIdx.getIdxInvoiceLayoutCode())));
				if (isColumnShown(rowHelper.getIdxInvoiceCopies(), columns))
					customer.setInvoiceCopies(rs.getInt(colIdx.getIdxInvoiceCopies()));
				if (isColumnShown(rowHelper.getIdxMinimumInvoiceAmount(), columns))
					customer.setMinimumInvoiceAmount(rs.getDouble(colIdx.getIdxMinimumInvoiceAmount()));
				if (isColumnShown(rowHelper.getIdxTaxable(), columns))
					customer.setTaxable(rs.getString(colIdx.getIdxTaxable()).equals("Y"));
				if (isColumnShown(rowHelper.getIdxPaymentMethod(), columns))
					customer.setPaymentMethod(rs.getInt(colIdx.getIdxPaymentMethod()));
				if (isColumnShown(rowHelper.getIdxPaymentType(), columns))
					customer.setPaymentType(rs.getInt(colIdx.getIdxPaymentType()));
				if (isColumnShown(rowHelper.getIdxStatesName(), columns))
					customer.setStates(new States(0,rs.getString(colIdx.getIdxStatesName())));
				// From this column on, each position is recomputed per row by getIdxColumnShown
				// from the same flags and offset, instead of coming from CustomerColIdx, so both
				// schemes must give a column the same position. For example, if three shown
				// columns precede the county name, it is read at 6 + 3 = 9.
				if (isColumnShown(rowHelper.getIdxCountyTaxAuthorityName(), columns))
					customer.setCountyTaxAuthority(
							new CityCounty(0, rs.getString(getIdxColumnShown(rowHelper.getIdxCountyTaxAuthorityName(), columns, idxFixed))));
				if (isColumnShown(rowHelper.getIdxCityTaxAuthorityName(), columns))
					customer.setCityTaxAuthority(
							new CityCounty(0, rs.getString(getIdxColumnShown(rowHelper.getIdxCityTaxAuthorityName(), columns, idxFixed))));
				if (isColumnShown(rowHelper.getIdxMarkingGarment(), columns))
					customer.setMarkingGarment(rs.getString(getIdxColumnShown(rowHelper.getIdxMarkingGarment(), columns, idxFixed)));
				// getLong returns 0 for NULL, so a customer without an invoice frequency gets a
				// DTONumber of 0.
				if (isColumnShown(rowHelper.getIdxInvoiceFrequencyId(), columns))
					customer.setDTOInvoiceFrequency(new DTONumber(rs.getLong(getIdxColumnShown(rowHelper.getIdxInvoiceFrequencyId(), columns, idxFixed))));
				if (isColumnShown(rowHelper.getIdxCodeLabelLayoutDescription(), columns))
					customer.setDTOCodeLabelLayout(new DTOCode(0, "", rs.getString(getIdxColumnShown(rowHelper.getIdxCodeLabelLayoutDescription(), columns, idxFixed))));
				if (isColumnShown(rowHelper.getIdxNameLabelLayoutDescription(), columns))
					customer.setDTONameLabelLayout(new DTOCode(0, "", rs.getString(getIdxColumnShown(rowHelper.getIdxNameLabelLayoutDescription(), columns, idxFixed))));
				if (isColumnShown(rowHelper.getIdxAllowPrepChargePerTemplate(), columns))
					customer.setAllowPrepChargePerTemplate(rs.getString(getIdxColumnShown(rowHelper.getIdxAllowPrepChargePerTemplate(), columns, idxFixed)).equals("Y"));
				if (isColumnShown(rowHelper.getIdxEmblemSpecification(), columns))
					customer.setEmblemSpecification(rs.getInt(getIdxColumnShown(rowHelper.getIdxEmblemSpecification(), columns, idxFixed)));
				if (isColumnShown(rowHelper.getIdxAllowNegativeStockCount(), columns))
					customer.setAllowNegativeStockCount(rs.getString(getIdxColumnShown(rowHelper.getIdxAllowNegativeStockCount(), columns, idxFixed)).equals("Y"));
				if (isColumnShown(rowHelper.getIdxOutScanSort(), columns))
					customer.setOutScanSort(rs.getInt(getIdxColumnShown(rowHelper.getIdxOutScanSort(), columns, idxFixed)));
				if (isColumnShown(rowHelper.getIdxChargeWashFirstIssue(), columns))
					customer.setChargeWashFirstIssue(rs.getString(getIdxColumnShown(rowHelper.getIdxChargeWashFirstIssue(), columns, idxFixed)).equals("Y"));
				if (isColumnShown(rowHelper.getIdxAllowAutomaticSales(), columns))
					customer.setAllowAutomaticSales(rs.getString(getIdxColumnShown(rowHelper.getIdxAllowAutomaticSales(), columns, idxFixed)).equals("Y"));	
				if (isColumnShown(rowHelper.getIdxCustomerRelated(), columns))
					customer.setCustomerRelated(rs.getInt(getIdxColumnShown(rowHelper.getIdxCustomerRelated(), columns, idxFixed)));
				if (isColumnShown(rowHelper.getIdxChargeResidualValue(), columns))
					customer.setChargeResidualValue(rs.getString(getIdxColumnShown(rowHelper.getIdxChargeResidualValue(), columns, idxFixed)).equals("Y"));
				if (isColumnShown(rowHelper.getIdxCustomersPerCluster(), columns))
					customer.setDTOInvoiceCluster(new DTOCode(0, rs.getString(getIdxColumnShown(rowHelper.getIdxCustomersPerCluster(), columns, idxFixed))));
				if (isColumnShown(rowHelper.getIdxRentPeriod(), columns))
					customer.setRentPeriod(rs.getInt(getIdxColumnShown(rowHelper.getIdxRentPeriod(), columns, idxFixed)));
				if (isColumnShown(rowHelper.getIdxSplitInvoices(), columns))
					customer.setSplitInvoices(rs.getInt(getIdxColumnShown(rowHelper.getIdxSplitInvoices(), columns, idxFixed)));
				
				if (isColumnShown(rowHelper.getIdxVatNumber(), columns))
					customer.setVatNumber(rs.getString(getIdxColumnShown(rowHelper.getIdxVatNumber(), columns, idxFixed)));
				// A Chain is created when either its code or its name is shown; the part that is
				// not shown is an empty string, and the id is 0.
				if (isColumnShown(rowHelper.getIdxChainCode(), columns) || isColumnShown(rowHelper.getIdxChainName(), columns))
					customer.setChain(new Chain(0, isColumnShown(rowHelper.getIdxChainCode(), columns) ? rs.getString(getIdxColumnShown(rowHelper.getIdxChainCode(), columns, idxFixed)) : "",
												isColumnShown(rowHelper.getIdxChainName(), columns) ? rs.getString(getIdxColumnShown(rowHelper.getIdxChainName(), columns, idxFixed)) : ""));
				if (isColumnShown(rowHelper.getIdxGarmentInsurance(), columns))
					customer.setGarmentInsurance(rs.getInt(getIdxColumnShown(rowHelper.getIdxGarmentInsurance(), columns, idxFixed)));
				if (isColumnShown(rowHelper.getIdxIlnNumber(), columns))
					customer.setIlnNumber(rs.getLong(getIdxColumnShown(rowHelper.getIdxIlnNumber(), columns, idxFixed)));
				if (isColumnShown(rowHelper.getIdxUsesBundles(), columns))
					customer.setUsesBundles(rs.getString(getIdxColumnShown(rowHelper.getIdxUsesBundles(), columns, idxFixed)).equals("Y"));			
				if (isColumnShown(rowHelper.getIdxExtraname1(), columns))
					customer.setExtraname1(rs.getString(getIdxColumnShown(rowHelper.getIdxExtraname1(), columns, idxFixed)));
				if (isColumnShown(rowHelper.getIdxExtraname2(), columns))
					customer.setExtraname2(rs.getString(getIdxColumnShown(rowHelper.getIdxExtraname2(), columns, idxFixed)));
				if (isColumnShown(rowHelper.getIdxScansOnDeliveryNote(), columns))
					customer.setScansOnDeliveryNote(rs.getInt(getIdxColumnShown(rowHelper.getIdxScansOnDeliveryNote(), columns, idxFixed)));
				if (isColumnShown(rowHelper.getIdxAssociationType(), columns))
					customer.setAssociationType(rs.getInt(getIdxColumnShown(rowHelper.getIdxAssociationType(), columns, idxFixed)));
				if (isColumnShown(rowHelper.getIdxDirectInvDeliveries(), columns))
					customer.setDirectInvDeliveries(rs.getString(getIdxColumnShown(rowHelper.getIdxDirectInvDeliveries(), columns, idxFixed)).equals("Y"));
				if (isColumnShown(rowHelper.getIdxDirectInvCleanWeights(), columns))
					customer.setDirectInvCleanWeights(rs.getString(getIdxColumnShown(rowHelper.getIdxDirectInvCleanWeights(), columns, idxFixed)).equals("Y"));
				if (isColumnShown(rowHelper.getIdxDirectInvSoilWeights(), columns))
					customer.setDirectInvSoilWeights(rs.getString(getIdxColumnShown(rowHelper.getIdxDirectInvSoilWeights(), columns, idxFixed)).equals("Y"));
				if (isColumnShown(rowHelper.getIdxDirectInvMinimumAmount(), columns))
					customer.setDirectInvMinimumAmount(rs.getDouble(getIdxColumnShown(rowHelper.getIdxDirectInvMinimumAmount(), columns, idxFixed)));
				if (isColumnShown(rowHelper.getIdxUseCoverPage(), columns))
					customer.setUseCoverPage(rs.getString(getIdxColumnShown(rowHelper.getIdxUseCoverPage(), columns, idxFixed)).equals("Y"));
				// The internet options object is built when any of the five ordering options is
				// shown. Each option is true only for "Y"; NULL, which a customer without a
				// CUSTOMERINTERNETOPTIONS row gets from the left join, and a column that is not
				// shown both give false.
				if (isColumnShown(rowHelper.getIdxOrderSalesItems(), columns) || isColumnShown(rowHelper.getIdxOrderGarments(), columns) ||
					isColumnShown(rowHelper.getIdxOrderLinen(), columns) || isColumnShown(rowHelper.getIdxMaintainStockLevels(), columns) ||
					isColumnShown(rowHelper.getIdxMaintainStdDeliv(), columns)) {
					if( !isColumnShown(rowHelper.getIdxInternetOrdering(), columns)){
						customer.setInternetOrdering(true); // this is always true by default if at least one other option is true
					}
					customer.setCustomerInternetOptions(new CustomerInternetOptions( isColumnShown(rowHelper.getIdxOrderSalesItems(), columns) ? 
							(rs.getString(getIdxColumnShown(rowHelper.getIdxOrderSalesItems(), columns, idxFixed)) != null  ? 
							rs.getString(getIdxColumnShown(rowHelper.getIdxOrderSalesItems(), columns, idxFixed)).equals("Y" ) : false ) : false,
							isColumnShown(rowHelper.getIdxOrderGarments(), columns) ? 
							(rs.getString(getIdxColumnShown(rowHelper.getIdxOrderGarments(), columns, idxFixed)) != null ?
							rs.getString(getIdxColumnShown(rowHelper.getIdxOrderGarments(), columns, idxFixed)).equals("Y" ): false): false,
							isColumnShown(rowHelper.getIdxOrderLinen(), columns) ? 
							(rs.getString(getIdxColumnShown(rowHelper.getIdxOrderLinen(), columns, idxFixed)) != null ?
							rs.getString(getIdxColumnShown(rowHelper.getIdxOrderLinen(), columns, idxFixed)).equals("Y" ) : false): false,
							isColumnShown(rowHelper.getIdxMaintainStockLevels(), columns) ? 
							(rs.getString(getIdxColumnShown(rowHelper.getIdxMaintainStockLevels(), columns, idxFixed)) != null ?
							rs.getString(getIdxColumnShown(rowHelper.getIdxMaintainStockLevels(), columns, idxFixed)).equals("Y" ) : false): false,
							isColumnShown(rowHelper.getIdxMaintainStdDeliv(), columns) ? 
							(rs.getString(getIdxColumnShown(rowHelper.getIdxMaintainStdDeliv(), columns, idxFixed)) != null ?
							rs.getString(getIdxColumnShown(rowHelper.getIdxMaintainStdDeliv(), columns, idxFixed)).equals("Y" ): false): false));
				}
				if (isColumnShown(rowHelper.getIdxBulkDelivery(), columns))
					customer.setBulkDelivery(rs.getString(getIdxColumnShown(rowHelper.getIdxBulkDelivery(), columns, idxFixed)).equals("Y"));
				if (isColumnShown(rowHelper.getIdxOwnedContainer(), columns))
					customer.setOwnedContainer(rs.getInt(getIdxColumnShown(rowHelper.getIdxOwnedContainer(), columns, idxFixed)));
				if (isColumnShown(rowHelper.getIdxEdiMethod(), columns))
					customer.setEdiMethod(rs.getInt(getIdxColumnShown(rowHelper.getIdxEdiMethod(), columns, idxFixed)));
				if (isColumnShown(rowHelper.getIdxDelnoteForBulkputupItems(), columns))
					customer.setDelnoteForBulkputupItems(rs.getInt(getIdxColumnShown(rowHelper.getIdxDelnoteForBulkputupItems(), columns, idxFixed)));
				if (isColumnShown(rowHelper.getIdxPasserByCustomer(), columns))
					customer.setPasserByCustomer(rs.getString(getIdxColumnShown(rowHelper.getIdxPasserByCustomer(), columns, idxFixed)).equals("Y"));
				if (isColumnShown(rowHelper.getIdxMISTurnoverSegmentCode(), columns))
					customer.setDTOMISTurnoverSegment(new DTOCode(0, rs.getString(getIdxColumnShown(rowHelper.getIdxMISTurnoverSegmentCode(), columns, idxFixed))));
				if (isColumnShown(rowHelper.getIdxDepositStockAllowed(), columns))
					customer.setDepositStockAllowed(rs.getString(getIdxColumnShown(rowHelper.getIdxDepositStockAllowed(), columns, idxFixed)).equals("Y"));
				if (isColumnShown(rowHelper.getIdxSeasonAutoflagAllowed(), columns))
					customer.setSeasonAutoflagAllowed(rs.getString(getIdxColumnShown(rowHelper.getIdxSeasonAutoflagAllowed(), columns, idxFixed)).equals("Y"));
				if (isColumnShown(rowHelper.getIdxSignatureRequired(), columns))
					customer.setSignatureRequired(rs.getString(getIdxColumnShown(rowHelper.getIdxSignatureRequired(), columns, idxFixed)).equals("Y"));
				if (isColumnShown(rowHelper.getIdxWeeklyMinInvAmount(), columns))
					customer.setWeeklyMinInvAmount(rs.getString(getIdxColumnShown(rowHelper.getIdxWeeklyMinInvAmount(), columns, idxFixed)).equals("Y"));
				if (isColumnShown(rowHelper.getIdxOutscanconfirmwearerchng(), columns))
					customer.setOutscanconfirmwearerchng(rs.getString(getIdxColumnShown(rowHelper.getIdxOutscanconfirmwearerchng(), columns, idxFixed)).equals("Y"));
				if (isColumnShown(rowHelper.getIdxFlatRatedTypeCharge(), columns))
					customer.setFlatRatedTypeCharge(rs.getString(getIdxColumnShown(rowHelper.getIdxFlatRatedTypeCharge(), columns, idxFixed)).equals("Y"));
				if (isColumnShown(rowHelper.getIdxInscanBasedForecast(), columns))
					customer.setInscanBasedForecast(rs.getString(getIdxColumnShown(rowHelper.getIdxInscanBasedForecast(), columns, idxFixed)).equals("Y"));
				if (isColumnShown(rowHelper.getIdxLoadingProgram(), columns))
					customer.setLoadingProgram(rs.getString(getIdxColumnShown(rowHelper.getIdxLoadingProgram(), columns, idxFixed)));
				if (isColumnShown(rowHelper.getIdxDirectInvSalesNotes(), columns))
					customer.setDirectInvSalesNotes(rs.getString(getIdxColumnShown(rowHelper.getIdxDirectInvSalesNotes(), columns, idxFixed)).equals("Y"));
				if (isColumnShown(rowHelper.getIdxDeliveryNoteWithPrices(), columns))
					customer.setDeliveryNoteWithPrices(rs.getString(getIdxColumnShown(rowHelper.getIdxDeliveryNoteWithPrices(), columns, idxFixed)).equals("Y"));
				if (isColumnShown(rowHelper.getIdxAutoLoadPacking(), columns))
					customer.setAutoLoadPacking(rs.getString(getIdxColumnShown(rowHelper.getIdxAutoLoadPacking(), columns, idxFixed)).equals("Y"));
				if (isColumnShown(rowHelper.getIdxChargePreCharge(), columns))
					customer.setChargePreCharge(rs.getString(getIdxColumnShown(rowHelper.getIdxChargePreCharge(), columns, idxFixed)).equals("Y"));
				if (isColumnShown(rowHelper.getIdxChargeRestockingFee(), columns))
					customer.setChargeRestockingFee(rs.getString(getIdxColumnShown(rowHelper.getIdxChargeRestockingFee(), columns, idxFixed)).equals("Y"));
				if (isColumnShown(rowHelper.getIdxChargeStockCharge(), columns))
					customer.setChargeStockCharge(rs.getString(getIdxColumnShown(rowHelper.getIdxChargeStockCharge(), columns, idxFixed)).equals("Y"));
				if (isColumnShown(rowHelper.getIdxPlantDepartmentCode(), columns))
					customer.setDTOPlantDepartment(new DTOCode(0, rs.getString(getIdxColumnShown(rowHelper.getIdxPlantDepartmentCode(), columns, idxFixed))));
				if (isColumnShown(rowHelper.getIdxChargeLossCharge(), columns))
					customer.setChargeLossCharge(rs.getString(getIdxColumnShown(rowHelper.getIdxChargeLossCharge(), columns, idxFixed)).equals("Y"));
				
				// Created when either the national account code or name is shown; the part that is
				// not shown becomes an empty string and the id is 0.
				if (isColumnShown(rowHelper.getIdxNationalAccountCode(), columns) || isColumnShown(rowHelper.getIdxNationalAccountName(), columns))
					customer.setNationalAccount(new NationalAccount(0, isColumnShown(rowHelper.getIdxNationalAccountName(), columns) ? rs.getString(getIdxColumnShown(rowHelper.getIdxNationalAccountName(), columns, idxFixed)) : "",
							isColumnShown(rowHelper.getIdxNationalAccountCode(), columns) ? rs.getString(getIdxColumnShown(rowHelper.getIdxNationalAccountCode(), columns, idxFixed)) : ""));
				if (isColumnShown(rowHelper.getIdxInheritMAPriceList(), columns))
					customer.setInheritMaPriceList(rs.getString(getIdxColumnShown(rowHelper.getIdxInheritMAPriceList(), columns, idxFixed)).equals("Y"));
				if (isColumnShown(rowHelper.getIdxRestrictOnMAProducts(), columns))
					customer.setRestrictOnMAProducts(rs.getString(getIdxColumnShown(rowHelper.getIdxRestrictOnMAProducts(), columns, idxFixed)).equals("Y"));
				if (isColumnShown(rowHelper.getIdxChargeRepairCog(), columns))
					customer.setChargeRepairCog(rs.getInt(getIdxColumnShown(rowHelper.getIdxChargeRepairCog(), columns, idxFixed)));
				if (isColumnShown(rowHelper.getIdxCompletnessCheckContainer(), columns))
					customer.setCompletnessCheckContainer(rs.getString(getIdxColumnShown(rowHelper.getIdxCompletnessCheckContainer(), columns, idxFixed)).equals("Y"));
				if (isColumnShown(rowHelper.getIdxAllocationMethod(), columns))
					customer.setAllocationMethod(rs.getInt(getIdxColumnShown(rowHelper.getIdxAllocationMethod(), columns, idxFixed)));
				if (isColumnShown(rowHelper.getIdxCOGAllowedOnlyPLPC(), columns))
					customer.setCOGAllowedOnlyPLPC(rs.getString(getIdxColumnShown(rowHelper.getIdxCOGAllowedOnlyPLPC(), columns, idxFixed)).equals("Y"));
				if (isColumnShown(rowHelper.getIdxCustomerRanking(), columns))
					customer.setCustomerRanking(new CustomerRanking(0, rs.getString(getIdxColumnShown(rowHelper.getIdxCustomerRanking(), columns, idxFixed))));
				if (isColumnShown(rowHelper.getIdxCocNumber(), columns))
					customer.setCocNumber(rs.getString(getIdxColumnShown(rowHelper.getIdxCocNumber(), columns, idxFixed)));
				if (isColumnShown(rowHelper.getIdxPnNumber(), columns))
					customer.setPnNumber(rs.getString(getIdxColumnShown(rowHelper.getIdxPnNumber(), columns, idxFixed)));
				if (isColumnShown(rowHelper.getIdxCustomerType(), columns))
					customer.setCustomerType(rs.getInt(getIdxColumnShown(rowHelper.getIdxCustomerType(), columns, idxFixed)));
				// The ordering stock room follows the same pattern: id 0, and an empty string for
				// the code or name that is not shown.
				if (isColumnShown(rowHelper.getIdxOrderingStockRoomCode(), columns) || isColumnShown(rowHelper.getIdxOrderingStockRoomName(), columns))
					customer.setOrderingStockRoom(new StockRoom(0, isColumnShown(rowHelper.getIdxOrderingStockRoomCode(), columns) ? rs.getString(getIdxColumnShown(rowHelper.getIdxOrderingStockRoomCode(), columns, idxFixed)) : "",
							isColumnShown(rowHelper.getIdxOrderingStockRoomName(), columns) ? rs.getString(getIdxColumnShown(rowHelper.getIdxOrderingStockRoomName(), columns, idxFixed)) : ""));
				// Sold-to and bill-to values are read only when isMAL is set; otherwise they stay
				// unset even if their columns were selected.
				if (isMAL) {
					if (isColumnShown(rowHelper.getIdxSoldToCustomer(), columns))
						customer.setSoldToCustomer(rs.getString(getIdxColumnShown(rowHelper.getIdxSoldToCustomer(), columns, idxFixed)));
					if (isColumnShown(rowHelper.getIdxBillToCustomer(), columns))
						customer.setBillToCustomer(rs.getString(getIdxColumnShown(rowHelper.getIdxBillToCustomer(), columns, idxFixed)));
				}
				// These two columns also depend on their feature flags. The split-per-activity
				// flag is compared without regard to case, unlike most flags here.
				if (hasMinInvoiceAmntToBeReached && isColumnShown(rowHelper.getIdxMinInvoiceAmountToBeReached(), columns))
					customer.setMinInvoiceAmountToBeReached(rs.getDouble(getIdxColumnShown(rowHelper.getIdxMinInvoiceAmountToBeReached(), columns, idxFixed)));
				if (hasInvoicePerActivity && isColumnShown(rowHelper.getIdxSplitInvoicesPerActivity(), columns))
					customer.setSplitInvoicesPerActivity(rs.getString(getIdxColumnShown(rowHelper.getIdxSplitInvoicesPerActivity(), columns, idxFixed)).equalsIgnoreCase("Y"));
				// The payment terms come from PT.CODE, which follows the debtor's billing info.
				// Because of the left joins it may be NULL.
				if (isColumnShown(rowHelper.getIdxCustomerBillingInfoPaymentTerms(), columns)) {
					if (customer.getDTOCustomerBillingInfo() != null)
						customer.getDTOCustomerBillingInfo().setPaymentTerms(rs.getString(getIdxColumnShown(rowHelper.getIdxCustomerBillingInfoPaymentTerms(), columns, idxFixed)));
				}
				
				// One new Employee is made when either service employee column is shown, so the
				// number and name below are written to the same object.
				if (isColumnShown(rowHelper.getIdxServiceEmplNumber(), columns) || isColumnShown(rowHelper.getIdxServiceEmplName(), columns))
					customer.setServiceEmployee(new Employee());
				if (isColumnShown(rowHelper.getIdxServiceEmplNumber(), columns))
					customer.getServiceEmployee().setEmployeeNumber(rs.getLong(getIdxColumnShown(rowHelper.getIdxServiceEmplNumber(), columns, idxFixed)));
				if (isColumnShown(rowHelper.getIdxServiceEmplName(), columns))
					customer.getServiceEmployee().setName(rs.getString(getIdxColumnShown(rowHelper.getIdxServiceEmplName(), columns, idxFixed)));
				if (isColumnShown(rowHelper.getIdxCRMCustomerNumber(), columns))
					customer.setCrmCustomerNumber(rs.getString(getIdxColumnShown(rowHelper.getIdxCRMCustomerNumber(), columns, idxFixed)));
				if (isColumnShown(rowHelper.getIdxTaxExemptCode(), columns))
					customer.setTaxExemptCode(rs.getString(getIdxColumnShown(rowHelper.getIdxTaxExemptCode(), columns, idxFixed)));
				// The billing info object was attached when the customer was created, so this call
				// always has a target.
				if (isColumnShown(rowHelper.getIdxPrintInvoice(), columns))
					customer.getDTOCustomerBillingInfo().setPrintInvoice(rs.getInt(getIdxColumnShown(rowHelper.getIdxPrintInvoice(), columns, idxFixed)));
				
				if (isColumnShown(rowHelper.getIdxConsolidatedInvoiceLayoutCode(), columns)) {
					if (customer.getDTOCustomerBillingInfo() != null)
						customer.getDTOCustomerBillingInfo().setConsolidatedInvoiceLayoutCode(rs.getString(getIdxColumnShown(rowHelper.getIdxConsolidatedInvoiceLayoutCode(), columns, idxFixed)));
				}
				// Each sales employee starts as Employee(-1) when either of its indexes is above
				// 0. A NULL employee number replaces it with null, and the name is then skipped,
				// so a customer without that employee ends with null. An employee whose indexes
				// are positive but whose columns are not shown stays as Employee(-1).
				if (hasZipSalesEmpl && (rowHelper.getIdxSalesEmplNumber1() > 0 || rowHelper.getIdxSalesEmplNumber2() > 0 || 
						rowHelper.getIdxSalesEmplName1() > 0 || rowHelper.getIdxSalesEmplName2() > 0)) {
					customer.setSalesEmployee1((rowHelper.getIdxSalesEmplNumber1() > 0 || rowHelper.getIdxSalesEmplName1()  > 0) ? new Employee(-1) : null);
					if (customer.getSalesEmployee1() != null && isColumnShown(rowHelper.getIdxSalesEmplNumber1(), columns)) {
						long empNr = rs.getLong(getIdxColumnShown(rowHelper.getIdxSalesEmplNumber1(), columns, idxFixed));
						if (rs.wasNull()) customer.setSalesEmployee1(null); else customer.getSalesEmployee1().setEmployeeNumber(empNr);
					}
					if (rowHelper.getIdxSalesEmplName1() > 0 && isColumnShown(rowHelper.getIdxSalesEmplName1(), columns) && customer.getSalesEmployee1() != null) {
						customer.getSalesEmployee1().setName(rs.getString(getIdxColumnShown(rowHelper.getIdxSalesEmplName1(), columns, idxFixed)));
					}
					customer.setSalesEmployee2((rowHelper.getIdxSalesEmplNumber2() > 0 || rowHelper.getIdxSalesEmplName2() > 0) ? new Employee(-1) : null);
					if (customer.getSalesEmployee2() != null && isColumnShown(rowHelper.getIdxSalesEmplNumber2(), columns)) {
						long empNr = rs.getLong(getIdxColumnShown(rowHelper.getIdxSalesEmplNumber2(), columns, idxFixed));
						if (rs.wasNull()) customer.setSalesEmployee2(null); else customer.getSalesEmployee2().setEmployeeNumber(empNr);
					}
					if (rowHelper.getIdxSalesEmplName2() > 0 && isColumnShown(rowHelper.getIdxSalesEmplName2(), columns) && customer.getSalesEmployee2() != null) {
						customer.getSalesEmployee2().setName(rs.getString(getIdxColumnShown(rowHelper.getIdxSalesEmplName2(), columns, idxFixed)));
					}
				}
				// Compared as "Y".equalsIgnoreCase, so a NULL value simply gives false.
				if (hasExportDelNoteInfo && isColumnShown(rowHelper.getIdxExportDelNoteInfo(), columns))
					customer.setExportDelNoteInfo("Y".equalsIgnoreCase(rs.getString(getIdxColumnShown(rowHelper.getIdxExportDelNoteInfo(), columns, idxFixed))));
				if (hasPrintTransportLabelsInAdv && isColumnShown(rowHelper.getIdxTransportLabel(), columns))
					customer.setLabelColor(rs.getString(getIdxColumnShown(rowHelper.getIdxTransportLabel(), columns, idxFixed)));
				// Keeps any code already held by the default business unit object and combines it
				// with the description into a new DTOCode. The placeholder with null fields is
				// created only so getCode has something to read.
				if (isColumnShown(rowHelper.getIdxDefaultBUDescription(), columns)) {
					if (customer.getDTODefaultBU() == null)
						customer.setDTODefaultBU(new DTOCode(0,null,null));
					customer.setDTODefaultBU(new DTOCode (0, customer.getDTODefaultBU().getCode(), rs.getString(getIdxColumnShown(rowHelper.getIdxDefaultBUDescription(), columns, idxFixed))));
				}
				// getLong gives 0 for NULL, so a customer whose COMMON left join finds nothing
				// gets a common customer with number 0.
				if (isColumnShown(rowHelper.getIdxCommonCustomerNumber(), columns)) {
					if (customer.getCommonCustomer() == null)
						customer.setCommonCustomer(new Customer());
					customer.getCommonCustomer().setNumber(rs.getLong(getIdxColumnShown(rowHelper.getIdxCommonCustomerNumber(), columns, idxFixed)));
				}
				// The delivery term code and the description below fill one DeliveryTerm, created
				// by whichever column is reached first.
				if (isColumnShown(rowHelper.getIdxDeliveryTermCode(), columns)) {
					if (customer.getDeliveryTerm() == null)
						customer.setDeliveryTerm(new DeliveryTerm());
					customer.getDeliveryTerm().setCode(rs.getString(getIdxColumnShown(rowHelper.getIdxDeliveryTermCode(), columns, idxFixed)));
				}
				if (isColumnShown(rowHelper.getIdxDeliveryTermDesc(), columns)) {
					if (customer.getDeliveryTerm() == null)
						customer.setDeliveryTerm(new DeliveryTerm());
					customer.getDeliveryTerm().setDescriptionUserLang(rs.getString(getIdxColumnShown(rowHelper.getIdxDeliveryTermDesc(), columns, idxFixed)));
				}
				if (isColumnShown(rowHelper.getIdxAllowPartialInvoicing(), columns))
					customer.setAllowPartialInvoicing("Y".equals(rs.getString(getIdxColumnShown(rowHelper.getIdxAllowPartialInvoicing(), columns, idxFixed))));
								
				// The code and the description below share one TransportArticle, held as the first
				// element of a one-element list. For zero or several articles the SQL returns the
				// bundle's all or multiple text instead of a real code.
				if (isColumnShown(rowHelper.getIdxTransportArticleCode(), columns)) {
					TransportArticle tr = null;
					if (customer.getTransportArticles() == null || customer.getTransportArticles().size() == 0) {
						customer.setTransportArticles(new ArrayList<TransportArticle>(1));
						tr = new TransportArticle();
						customer.getTransportArticles().add(tr);
					} else
						tr = customer.getTransportArticles().get(0);
					tr.setCode(rs.getString(getIdxColumnShown(rowHelper.getIdxTransportArticleCode(), columns, idxFixed)));
				}
				if (isColumnShown(rowHelper.getIdxTransportArticleDesc(), columns)) {
					TransportArticle tr = null;
					if (customer.getTransportArticles() == null || customer.getTransportArticles().size() == 0) {
						customer.setTransportArticles(new ArrayList<TransportArticle>(1));
						tr = new TransportArticle();
						customer.getTransportArticles().add(tr);
					} else
						tr = customer.getTransportArticles().get(0);
					tr.setDescriptionUserLang(rs.getString(getIdxColumnShown(rowHelper.getIdxTransportArticleDesc(), columns, idxFixed)));
				}
				// Both the invoice frequency number and the description fill the same InvoiceFrequency
				// object, which is created on first use.
				if (isColumnShown(rowHelper.getIdxInvoiceFrequencyNumber(), columns)) {
					if (customer.getInvoiceFrequency() == null)
						customer.setInvoiceFrequency(new InvoiceFrequency());
					customer.getInvoiceFrequency().setInvoiceFrequencyNumber(rs.getInt(getIdxColumnShown(rowHelper.getIdxInvoiceFrequencyNumber(), columns, idxFixed)));
				}
				if (isColumnShown(rowHelper.getIdxInvoiceFrequencyDesc(), columns)) {
					if (customer.getInvoiceFrequency() == null)
						customer.setInvoiceFrequency(new InvoiceFrequency());
					customer.getInvoiceFrequency().setCustLanguageDescription(rs.getString(getIdxColumnShown(rowHelper.getIdxInvoiceFrequencyDesc(), columns, idxFixed)));
				}
				
				// As with transport articles, the code and description share the first
				// DeliveryScheme of a one-element list. The SQL returns NULL for a customer with
				// no scheme and '<multiple>' when schemes differ.
				if (isColumnShown(rowHelper.getIdxDeliverySchemeCode(), columns)) {
					DeliveryScheme ds = null;
					if (customer.getAllDeliverySchemes() == null || customer.getAllDeliverySchemes().size() == 0) {
						customer.setAllDeliverySchemes(new ArrayList<DeliveryScheme>(1));
						ds = new DeliveryScheme();
						customer.getAllDeliverySchemes().add(ds);
					} else
						ds = customer.getAllDeliverySchemes().get(0);
					ds.setCode(rs.getString(getIdxColumnShown(rowHelper.getIdxDeliverySchemeCode(), columns, idxFixed)));
				}
				if (isColumnShown(rowHelper.getIdxDeliverySchemeDesc(), columns)) {
					DeliveryScheme ds = null;
					if (customer.getAllDeliverySchemes() == null || customer.getAllDeliverySchemes().size() == 0) {
						customer.setAllDeliverySchemes(new ArrayList<DeliveryScheme>(1));
						ds = new DeliveryScheme();
						customer.getAllDeliverySchemes().add(ds);
					} else
						ds = customer.getAllDeliverySchemes().get(0);
					ds.setDescriptionUserLang(rs.getString(getIdxColumnShown(rowHelper.getIdxDeliverySchemeDesc(), columns, idxFixed)));
				}
				// The auto-approve value is merged into the internet options built above if they
				// exist, or else into a new object. The wearer portal flag and the reply address
				// use the same pattern, so all three end up on one object.
				if (isColumnShown(rowHelper.getIdxAutoApproveWebWorkOrder(), columns)) {
					CustomerInternetOptions cio = customer.getCustomerInternetOptions();
					if (cio == null)
						cio = new CustomerInternetOptions();
					cio.setAutoApproveWebWorkOrder(rs.getInt(getIdxColumnShown(rowHelper.getIdxAutoApproveWebWorkOrder(), columns, idxFixed)));
					customer.setCustomerInternetOptions(cio);
				}
				if (isColumnShown(rowHelper.getIdxMainOrderCutoffDate(), columns))
					customer.setMainOrderCutOffDate(rs.getDate(getIdxColumnShown(rowHelper.getIdxMainOrderCutoffDate(), columns, idxFixed)));
				if (isColumnShown(rowHelper.getIdxMainOrderExpectedDeliveryDate(), columns))
					customer.setMainOrderExpectedDeliveryDate(rs.getDate(getIdxColumnShown(rowHelper.getIdxMainOrderExpectedDeliveryDate(), columns, idxFixed)));
				// The target account flag is read only in AMM mode. NULL or any value other than
				// "Y" gives false.
				if (isAMM && isColumnShown(rowHelper.getIdxTargetAccount(), columns)) {
					customer.setTargetAccount("Y".equals(rs.getString(getIdxColumnShown(rowHelper.getIdxTargetAccount(), columns, idxFixed))));
				}
				if (isColumnShown(rowHelper.getIdxMainLockerCustomerType(), columns)) {
					customer.setMainCustomerType(rs.getInt(getIdxColumnShown(rowHelper.getIdxMainLockerCustomerType(), columns, idxFixed)));
				}
				// Read with getInt and widened to long. A NULL leaves the sort customer unset
				// instead of creating one with number 0.
				if (isColumnShown(rowHelper.getIdxSortCustomer(), columns)) {
					long sortID = rs.getInt(getIdxColumnShown(rowHelper.getIdxSortCustomer(), columns, idxFixed));
					if(!rs.wasNull()) {
						customer.setSortCustomer(new Customer());
						customer.getSortCustomer().setNumber(sortID);
					}
				}
				if (isColumnShown(rowHelper.getIdxCertificate(), columns))
					customer.setCertificate(rs.getString(getIdxColumnShown(rowHelper.getIdxCertificate(), columns, idxFixed)));
				if (isColumnShown(rowHelper.getIdxCertifRecDate(), columns))
					customer.setCertifRecDate(rs.getDate(getIdxColumnShown(rowHelper.getIdxCertifRecDate(), columns, idxFixed)));
				// Both charge flags are read as bytes, while the week counts next to them are
				// ints. NULL becomes 0 in every case.
				if (isColumnShown(rowHelper.getIdxAllowChargeReturnRent(), columns))
					customer.setAllowChargeReturnRent(rs.getByte(getIdxColumnShown(rowHelper.getIdxAllowChargeReturnRent(), columns, idxFixed)));
				if (isColumnShown(rowHelper.getIdxReturnRentWeeks(), columns))
					customer.setReturnRentWeeks(rs.getInt(getIdxColumnShown(rowHelper.getIdxReturnRentWeeks(), columns, idxFixed)));
				if (isColumnShown(rowHelper.getIdxAllowChargeMinRent(), columns))
					customer.setAllowChargeMinRent(rs.getByte(getIdxColumnShown(rowHelper.getIdxAllowChargeMinRent(), columns, idxFixed)));
				if (isColumnShown(rowHelper.getIdxMinRentWeeks(), columns))
					customer.setMinRentWeeks(rs.getInt(getIdxColumnShown(rowHelper.getIdxMinRentWeeks(), columns, idxFixed)));
				if (isColumnShown(rowHelper.getIdxPrewashforgarments(), columns))
					customer.setPreWashForGarments(rs.getInt(getIdxColumnShown(rowHelper.getIdxPrewashforgarments(), columns, idxFixed)));
				if (isColumnShown(rowHelper.getIdxLossChargeDays(), columns))
					customer.setChargeLossUniquePoolDays(rs.getInt(getIdxColumnShown(rowHelper.getIdxLossChargeDays(), columns, idxFixed)));
				if (isColumnShown(rowHelper.getIdxLossChargeGraceSchemeCodes(), columns)) {
					if (customer.getLossGraceScheme() == null)
						customer.setLossGraceScheme(new LossGraceScheme());
					customer.getLossGraceScheme().setCode(rs.getString(getIdxColumnShown(rowHelper.getIdxLossChargeGraceSchemeCodes(), columns, idxFixed)));
				}
				if (isColumnShown(rowHelper.getIdxLossChargeGraceSchemeDescription(), columns)) {
					customer.setLossGraceSchemeCurrentLanguageDesc(rs.getString(getIdxColumnShown(rowHelper.getIdxLossChargeGraceSchemeDescription(), columns, idxFixed)));
				}
				if (isColumnShown(rowHelper.getIdxLossChargeTrigger(), columns))
					customer.setLossChargeTrigger(rs.getInt(getIdxColumnShown(rowHelper.getIdxLossChargeTrigger(), columns, idxFixed)));
				if (isColumnShown(rowHelper.getIdxChargeLossForPool(), columns))
					customer.setChargeLossForPoolItems(rs.getInt(getIdxColumnShown(rowHelper.getIdxChargeLossForPool(), columns, idxFixed)));
				if (isColumnShown(rowHelper.getIdxWearerInternetOrdering(), columns)) {
					CustomerInternetOptions cio = customer.getCustomerInternetOptions();
					if (cio == null)
						cio = new CustomerInternetOptions();
					cio.setWearerWebPortal("Y".equals(rs.getString(getIdxColumnShown(rowHelper.getIdxWearerInternetOrdering(), columns, idxFixed))));
					customer.setCustomerInternetOptions(cio);
				}
				if (isColumnShown(rowHelper.getIdxWearerInternetOrderingReplyAddress(), columns)) {
					CustomerInternetOptions cio = customer.getCustomerInternetOptions();
					if (cio == null)
						cio = new CustomerInternetOptions();
					cio.setWebWearersEmailAddress(rs.getString(getIdxColumnShown(rowHelper.getIdxWearerInternetOrderingReplyAddress(), columns, idxFixed)));
					customer.setCustomerInternetOptions(cio);
				}
				if (isColumnShown(rowHelper.getIdxBonusPaidTo(), columns))
					customer.setBonusPaidTo(rs.getInt(getIdxColumnShown(rowHelper.getIdxBonusPaidTo(), columns, idxFixed)));
				// The bonus customer carries only the id. A NULL id is read as 0.
				if (isColumnShown(rowHelper.getIdxBonusCustomerID(), columns)) {
					Customer bonusCustomer = new Customer(rs.getLong(getIdxColumnShown(rowHelper.getIdxBonusCustomerID(), columns, idxFixed)));
					customer.setBonusCustomer(bonusCustomer);
				}
				
				// For a positive id, pdCustomer runs a second lookup on the same transaction for
				// each such row and replaces the id-only object with its minimal info. An id of 0
				// or less, including a NULL read as 0, keeps the bare Customer.
				if (isColumnShown(rowHelper.getIdxOtherCustomer(), columns)) {
					Customer otherCustomer = new Customer(rs.getLong(getIdxColumnShown(rowHelper.getIdxOtherCustomer(), columns, idxFixed)));
					if (otherCustomer.getID() > 0) {
						otherCustomer = pdCustomer.getCustomerMinimalInfo(trans, otherCustomer.getID());
					}
					customer.setOtherCustomer(otherCustomer);
				}
				// A NULL second language clears any previous value; otherwise a Language is
				// created that carries only the code.
				if (isColumnShown(rowHelper.getIdxSecondLanguage(), columns)) {
					String langCode = rs.getString(getIdxColumnShown(rowHelper.getIdxSecondLanguage(), columns, idxFixed));
					if(rs.wasNull()) {
						customer.setSecondLanguage(null);
					}
					else {
						Language lang = new Language();
						lang.setCode(langCode);
						customer.setSecondLanguage(lang);
					}
					
				}
				// An EDIInfo with id -1 is created when its code or description is shown. The
				// fallback below makes sure one always exists, so the identifier setters never
				// meet a null.
				if (isColumnShown(rowHelper.getIdxEdiInfoCode(), columns) || isColumnShown(rowHelper.getIdxEdiInfoDescription(), columns))
					customer.setEdiInfo(new EDIInfo(-1, isColumnShown(rowHelper.getIdxEdiInfoCode(), columns) ? rs.getString(getIdxColumnShown(rowHelper.getIdxEdiInfoCode(), columns, idxFixed)) : "", 
							isColumnShown(rowHelper.getIdxEdiInfoDescription(), columns) ? rs.getString(getIdxColumnShown(rowHelper.getIdxEdiInfoDescription(), columns, idxFixed)) : ""));
				if (customer.getEdiInfo() == null)
					customer.setEdiInfo(new EDIInfo(-1));

				if (isColumnShown(rowHelper.getIdxIdentifier1(), columns))
					customer.getEdiInfo().setIdentifier1(rs.getString(getIdxColumnShown(rowHelper.getIdxIdentifier1(), columns, idxFixed)));
				if (isColumnShown(rowHelper.getIdxIdentifier2(), columns))
					customer.getEdiInfo().setIdentifier2(rs.getString(getIdxColumnShown(rowHelper.getIdxIdentifier2(), columns, idxFixed)));
				if (isColumnShown(rowHelper.getIdxIdentifier3(), columns))
					customer.getEdiInfo().setIdentifier3(rs.getString(getIdxColumnShown(rowHelper.getIdxIdentifier3(), columns, idxFixed)));
				if (isColumnShown(rowHelper.getIdxIdentifier4(), columns))
					customer.getEdiInfo().setIdentifier4(rs.getString(getIdxColumnShown(rowHelper.getIdxIdentifier4(), columns, idxFixed)));
				if (isColumnShown(rowHelper.getIdxEdiValue1(), columns))
					customer.setEdiValue1(rs.getString(getIdxColumnShown(rowHelper.getIdxEdiValue1(), columns, idxFixed)));
				if (isColumnShown(rowHelper.getIdxEdiValue2(), columns))
					customer.setEdiValue2(rs.getString(getIdxColumnShown(rowHelper.getIdxEdiValue2(), columns, idxFixed)));
				if (isColumnShown(rowHelper.getIdxEdiValue3(), columns))
					customer.setEdiValue3(rs.getString(getIdxColumnShown(rowHelper.getIdxEdiValue3(), columns, idxFixed)));
				if (isColumnShown(rowHelper.getIdxEdiValue4(), columns))
					customer.setEdiValue4(rs.getString(getIdxColumnShown(rowHelper.getIdxEdiValue4(), columns, idxFixed)));
				// The value is read as text and parsed. A NULL or non-numeric value makes
				// Integer.parseInt throw NumberFormatException, which the SQLException handler of
				// this method does not catch.
				if (isColumnShown(rowHelper.getIdxSubcontractor(), columns))
					customer.setSubcontractor(Integer.parseInt(rs.getString(getIdxColumnShown(rowHelper.getIdxSubcontractor(), columns, idxFixed))));
				// The code and the name below share one Competitor(-1), created by whichever
				// column is reached first.
				if (isColumnShown(rowHelper.getIdxSubcontractPartnerCode(), columns)) {
					if (customer.getSubcontractPartner() == null)
						customer.setSubcontractPartner(new Competitor(-1));
					customer.getSubcontractPartner().setCode(rs.getString(getIdxColumnShown(rowHelper.getIdxSubcontractPartnerCode(), columns, idxFixed)));
				}
				if (isColumnShown(rowHelper.getIdxSubcontractPartnerName(), columns)) {
					if (customer.getSubcontractPartner() == null)
						customer.setSubcontractPartner(new Competitor(-1));
					customer.getSubcontractPartner().setDescription(rs.getString(getIdxColumnShown(rowHelper.getIdxSubcontractPartnerName(), columns, idxFixed)));
				}
				if (isColumnShown(rowHelper.getIdxReceiveFromLaundryScan(), columns))
					customer.setReceiveFromLaundryScan(rs.getString(getIdxColumnShown(rowHelper.getIdxReceiveFromLaundryScan(), columns, idxFixed)).equals("Y"));
				if (isColumnShown(rowHelper.getIdxSendToLaundryScan(), columns))
					customer.setSendToLaundryScan(rs.getString(getIdxColumnShown(rowHelper.getIdxSendToLaundryScan(), columns, idxFixed)).equals("Y"));
				if (isColumnShown(rowHelper.getIdxAllowRecalcPlannedData(), columns))
					customer.setAllowRecalcPlannedData(rs.getInt(getIdxColumnShown(rowHelper.getIdxAllowRecalcPlannedData(), columns, idxFixed)));

        // When the list reports false for an add, the method returns the customers collected so
        // far and reads no further rows.
        if(!dataArray.add(customer) ){
          return dataArray;
        }
			}
		}
		catch (SQLException e) {
			// The handler receives the error, and the method then falls through to return whatever
			// list it has at that point.
			ExceptionHandlerServer.handle(e);
		}
		finally {
			// Runs on every exit, including the early returns for a count and for a refused add,
			// so the result set and statement are closed in each case.
			DbUtils.close(rs, stmt);
		} 
		return dataArray;
	}

	/**
	 * Maps a column index from rowHelper to the SQL expression selected for it: usually a
	 * qualified column, sometimes a scalar subquery or a CASE. Tests run top to bottom and the
	 * first match wins, so an index equal to more than one getter gets the earlier expression, and
	 * an unknown index yields an empty string. Leading and trailing spaces do not matter in SQL,
	 * and each alias must exist in the FROM text built by dynamicGetCollection.
	 */
	public String getDBColumnNameByIndex(int index) {
		if (index == rowHelper.getIdxId()) {
			return "CUSTOMER" + "." + "CUSTOMER_ID";
		}
		if (index == rowHelper.getIdxNumber()) {
			return "CUSTOMER" + "." + "CUSTOMERNUMBER";
		}
		if (index == rowHelper.getIdxLegalName()) {
			return "CUSTOMER" + "." + "LEGALNAME";
		}
		if (index == rowHelper.getIdxSearchName()) {
			return " CUSTOMER" + "." + "SEARCHNAME";
		}
		if (index == rowHelper.getIdxName()) {
			return "CUSTOMER" + "." + "NAME";
		}
		if (index == rowHelper.getIdxVisitAddressZipCode()) {
			// ADDRESS is the visit address, inner-joined through CUSTOMER.VISITADDRESS_ID.
			return "ADDRESS" + "." + "ZIPCODE";
		}
		if (index == rowHelper.getIdxVisitAddressCity()) {
			return "ADDRESS" + "." + "CITY";
		}
		if (index == rowHelper.getIdxVisitAddressStreet()) {
			return " ADDRESS" + "." + "STREET";
		}
		if (index == rowHelper.getIdxVisitAddressStreet2()) {
			return " ADDRESS" + "." + "STREET2";
		}
		if (index == rowHelper.getIdxVisitAddressState()) {
			return "  ADDRESS" + "." + "STATE";
		}
		if (index == rowHelper.getIdxPhoneNo()) {
			return "CUSTOMER" + "." + "PHONENO";
		}
		if (index == rowHelper.getIdxFaxNo()) {
			return "CUSTOMER" + "." + "FAXNO";
		}
		if (index == rowHelper.getIdxEMail()) {
			return " CUSTOMER" + "." + "EMAIL";
		}
		if (index == rowHelper.getIdxDateActive()) {
			return " CUSTOMER" + "." + "DATEACTIVE";
		}
		if (index == rowHelper.getIdxDateInactive()) {
			return " CUSTOMER" + "." + "DATEINACTIVE";
		}
		if (index == rowHelper.getIdxSicCode()) {
			return " CUSTOMER" + "." + "SICCODE";
		}
		if (index == rowHelper.getIdxRemark()) {
			return " CUSTOMER" + "." + "REMARK ";
		}
		if (index == rowHelper.getIdxOccupancyFromStockCount()) {
			return " CUSTOMER" + "." + "OCCUPANCYFROMSTOCKCOUNT ";
		}
		if (index == rowHelper.getIdxLegacyCustomerNumber()) {
			return " CUSTOMER" + "." + "LEGACYCUSTOMERNUMBER ";
		}
		if (index == rowHelper.getIdxDefaultBUCode()) {
			// BUSINESSUNIT is the default business unit and A is the debtor customer, both joined
			// by equality in the WHERE text.
			return " BUSINESSUNIT" + "." + "CODE ";
		}
		if (index == rowHelper.getIdxDebtorNumber()) {
			return " A" + "." + "CUSTOMERNUMBER ";
		}
		if (index == rowHelper.getIdxUseMasterAccount()) {
			return " CUSTOMER" + "." + "MASTERACCOUNT ";
		}
		// PT is reached through the debtor's billing info, so the value is NULL when the debtor
		// has no billing info or payment terms.
		if (index == rowHelper.getIdxCustomerBillingInfoPaymentTerms()) {
			return " PT" + "." + "CODE ";
		}
		if (index == rowHelper.getIdxServiceEmplNumber()) {
			return " SEMP" + "." + "EMPLOYEENUMBER ";
		}
		if (index == rowHelper.getIdxServiceEmplName()) {
			return " SEMP" + "." + "NAME ";
		}
		if (index == rowHelper.getIdxSoldToCustomer()) {
			return "  CUSTOMER" + "." + "SOLDTOCUSTOMER ";
		}
		if (index == rowHelper.getIdxBillToCustomer()) {
			return "  CUSTOMER" + "." + "BILLTOCUSTOMER";
		}
		if (index == rowHelper.getIdxMinInvoiceAmountToBeReached()) {
			return "CUSTOMER" + "." + "MININVAMOUNTTOBEREACHED";
		}
		if (index == rowHelper.getIdxSplitInvoicesPerActivity()) {
			return " CUSTOMER" + "." + "SPLITINVOICESPERACTIVITY";
		}
		if (index == rowHelper.getIdxCustomerType()) {
			return "CUSTOMER" + "." + "customertype ";
		}
		if (index == rowHelper.getIdxOrderingStockRoomCode()) {
			return " STOCKROOM" + "." + "CODE ";
		}
		if (index == rowHelper.getIdxOrderingStockRoomName()) {
			return "  STOCKROOM" + "." + "NAME ";
		}
		if (index == rowHelper.getIdxMasterAccountNumber()) {
			// A customer whose MASTERACCOUNT is 1 shows -1; any other value shows
			// B.CUSTOMERNUMBER, where B is the master account customer joined in the WHERE text.
			return "  (case (CUSTOMER.MASTERACCOUNT ) "
			+"when 1 then -1\n"
		                                                     		+"                                                                else  B.CUSTOMERNUMBER  end)  ";
		}
		if (index == rowHelper.getIdxMarketSegmentCode()) {
			return " " +"MARKETSEGMENT" + "." + "CODE";
		}
		if (index == rowHelper.getIdxSalesAreaCode()) {
			return " SALESAREA" + "." + "CODE ";
		}
		if (index == rowHelper.getIdxCurrencyCode()) {
			return "CURRENCY" + "." + "CODE ";
		}
		if (index == rowHelper.getIdxCountryCode()) {
			return "COUNTRY" + "." + "CODE ";
		}
		if (index == rowHelper.getIdxLanguageCode()) {
			return "LANGUAGES" + "." + "CODE";
		}
		if (index == rowHelper.getIdxCommunicationMethodCode()) {
			return " COMMUNICATIONMETHOD" + "." + "CODE ";
		}
		if (index == rowHelper.getIdxSoilCount()) {
			return "CUSTOMER" + "." + "SOILCOUNT";
		}
		if (index == rowHelper.getIdxDeliveryNoteLayoutCode()) {
			// DNL is the delivery note layout, an inner join, while FORMLAYOUT without an alias is
			// the consignment note layout from a left join and may be NULL.
			return "DNL" + "." + "CODE";
		}
		if (index == rowHelper.getIdxConsignmentNoteLayoutCode()) {
			return " FORMLAYOUT" + "." + "CODE ";
		}
		if (index == rowHelper.getIdxConsignmentNoteLevel()) {
			return " CUSTOMER" + "." + "consignmentnotelevel ";
		}
		if (index == rowHelper.getIdxInternetOrdering()) {
			return " CUSTOMER" + "." + "INTERNETORDERING";
		}
		if (index == rowHelper.getIdxImportOccupancyHHT()) {
			return " CUSTOMER" + "." + "IMPORTOCCUPANCYHHT";
		}
		if (index == rowHelper.getIdxReturnLinen()) {
			return " CUSTOMER" + "." + "RETURNLINEN";
		}
		if (index == rowHelper.getIdxReturnGarments()) {
			return " CUSTOMER" + "." + "RETURNGARMENTS";
		}
		if (index == rowHelper.getIdxCodeGarmentsUniquely()) {
			return " CUSTOMER" + "." + "CODEGARMENTSUNIQUELY ";
		}
			if (index == rowHelper.getIdxLockerManagement()) {
				return " CUSTOMER" + "." + "LOCKERMANAGEMENT ";
			}
			if (index == rowHelper.getIdxUsesGarmentDispenser()) {
				return "  CUSTOMER" + "." + "USESGARMENTDISPENSER";
			}
			if (index == rowHelper.getIdxSwingSuitDelivery()) {
				return "CUSTOMER" + "." + "SWINGSUITDELIVERY";
			}
			if (index == rowHelper.getIdxGarmentRentSpecification()) {
				return "CUSTOMER" + "." + "GARMENTRENTSPECIFICATION";
			}
			if (index == rowHelper.getIdxChargeRepairs()) {
				return " CUSTOMER" + "." + "CHARGEREPAIRS";
			}
			if (index == rowHelper.getIdxDaysNoPrepCharge()) {
				return " CUSTOMER" + "." + "DAYSNOPREPCHARGE ";
			}
			if (index == rowHelper.getIdxDaysSpecialGrade()) {
				return "CUSTOMER" + "." + "DAYSSPECIALGRADE";
			}
			if (index == rowHelper.getIdxFirstDaysGradeCode()) {
				// Q1, Q2 and Q3 are the first-days grade, the first-issue grade and the quality
				// grade, each left-joined to QUALITYGRADE.
				return "  Q1" + "." + "CODE ";
			}
			if (index == rowHelper.getIdxFirstIssueGradeCode()) {
				return "  Q2" + "." + "CODE ";
			}
			if (index == rowHelper.getIdxQualityGradeCode()) {
				return "  Q3" + "." + "CODE ";
			}
			if (index == rowHelper.getIdxServiceTeamCode()) {
				return " SERVICETEAM" + "." + "CODE ";
			}
			if (index == rowHelper.getIdxStandardQtyDefinition()) {
				return "  CUSTOMER" + "." + "STANDARDQTYDEFINITION ";
			}
			if (index == rowHelper.getIdxCorrectShortages()) {
				return "  CUSTOMER" + "." + "CORRECTSHORTAGES ";
			}
			if (index == rowHelper.getIdxCorrectOverDeliveries()) {
				return " CUSTOMER" + "." + "CORRECTOVERDELIVERIES ";
			}
			if (index == rowHelper.getIdxInvoiceLayoutCode()) {
				return "INVL" + "." + "CODE";
			}
			if (index == rowHelper.getIdxInvoiceCopies()) {
				return "  CUSTOMER" + "." + "INVOICECOPIES ";
			}
			if (index == rowHelper.getIdxMinimumInvoiceAmount()) {
				return "CUSTOMER" + "." + "MINIMUMINVOICEAMOUNT";
			}
			if (index == rowHelper.getIdxTaxable()) {
				return "CUSTOMER" + "." + "TAXABLE";
			}
			if (index == rowHelper.getIdxPaymentMethod()) {
				return "CUSTOMER" + "." + "PAYMENTMETHOD";
			}
			if (index == rowHelper.getIdxPaymentType()) {
				return " CUSTOMER" + "." + "PAYMENTTYPE";
			}
			if (index == rowHelper.getIdxStatesName()) {
				return "STATES" + "." + "NAME ";
			}
			if (index == rowHelper.getIdxCountyTaxAuthorityName()) {
				// COUNTY and CITY are two left joins on CITYCOUNTY, through the county and city
				// tax authority ids.
				return " COUNTY" + "." + "NAME";
			}
			if (index == rowHelper.getIdxCityTaxAuthorityName()) {
				return "CITY" + "." + "NAME ";
			}
			if (index == rowHelper.getIdxMarkingGarment()) {
				return " CUSTOMER" + "." + "CUSTOMERMARKINGGARMENT";
			}
			if (index == rowHelper.getIdxInvoiceFrequencyId()) {
				return " CUSTOMER" + "." + "INVOICEFREQUENCY_ID ";
			}
			if (index == rowHelper.getIdxCustomersPerCluster()) {
			// Counts the customer's cluster rows. A customer in exactly one cluster shows that
			// cluster's code, one in none shows NULL, and one in two or more shows '<multiple>'.
			return " (case " +
             "    WHEN (1 = (SELECT COUNT(1) FROM CUSTOMERSPERCLUSTER CPC2 "
			               +"               WHERE CPC2.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID) ) "
 			              +"      THEN (SELECT CC.CODE FROM CUSTOMERCLUSTER CC, CUSTOMERSPERCLUSTER CPC2 "
			                                                 +"               WHERE CPC2.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID AND CC.CLUSTER_ID = CPC2.CLUSTER_ID) "
 			+"  WHEN   (0 = (SELECT COUNT(1) FROM CUSTOMERSPERCLUSTER CPC2 "
			            +"       WHERE CPC2.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID)) then null "
			+"    ELSE '<multiple>' "
			+"  END) ";
			}

		if (index == rowHelper.getIdxSplitInvoices()) {
			return " CUSTOMER" + "." + "SPLITINVOICES ";
		}
		if (index == rowHelper.getIdxIlnNumber()) {
			return "CUSTOMER.ILNNUMBER";
		}
		if (index == rowHelper.getIdxExtraname1()) {
			return " CUSTOMER.EXTRANAME1";
		}
		if (index == rowHelper.getIdxExtraname2()) {
			return " CUSTOMER.EXTRANAME2";
		}
		if (index == rowHelper.getIdxTaxExemptCode()) {
			return "CUSTOMER.TAXEXEMPTCODE ";
		}
		if (index == rowHelper.getIdxRentPeriod()) {
			return " CUSTOMER" + "." + "RENTPERIOD";
		}
		if (index == rowHelper.getIdxVatNumber()) {
			return "  CUSTOMER.VATNUMBER  ";
		}
		if (index == rowHelper.getIdxDirectInvDeliveries()) {
			return "CUSTOMER"+"."+"DIRECTINVDELIVERIES";
		}
		if (index == rowHelper.getIdxDirectInvCleanWeights()) {
			return "CUSTOMER"+"."+"DIRECTINVCLEANWEIGHTS";
		}
		if (index == rowHelper.getIdxDirectInvSoilWeights()) {
			return "CUSTOMER"+"."+"DIRECTINVSOILWEIGHTS";
		}
		if (index == rowHelper.getIdxDirectInvMinimumAmount()) {
			return "CUSTOMER"+"."+"DIRECTINVMINIMUMAMOUNT";
		}
		if (index == rowHelper.getIdxDirectInvSalesNotes()) {
			return "  CUSTOMER"+"."+"DIRECTINVSALESNOTES ";
		}
		if (index == rowHelper.getIdxCodeLabelLayoutDescription()) {
			// LABELLAYOUT is the code label layout and LABELLAYOUT2 the name label layout; both
			// come from left joins.
			return " LABELLAYOUT"+"."+"DESCRIPTION ";
		}
		if (index == rowHelper.getIdxNameLabelLayoutDescription()) {
			return " LABELLAYOUT2"+"."+"DESCRIPTION  ";
		}
		if (index == rowHelper.getIdxAllowPrepChargePerTemplate()) {
			return "CUSTOMER"+"."+"ALLOWPREPCHARGEPERTEMPLATE";
		}
		if (index == rowHelper.getIdxEmblemSpecification()) {
			return "CUSTOMER"+"."+"EMBLEMSPECIFICATION";
		}
		if (index == rowHelper.getIdxAllowNegativeStockCount()) {
			return "  CUSTOMER"+"."+"ALLOWNEGATIVESTOCKCOUNT";
		}
		if (index == rowHelper.getIdxOutScanSort()) {
			return "  CUSTOMER"+"."+"OUTSCANSORT";
		}
		if (index == rowHelper.getIdxChargeWashFirstIssue()) {
			return " CUSTOMER"+"."+"CHARGEWASHFIRSTISSUE ";
		}
		if (index == rowHelper.getIdxAllowAutomaticSales()) {
			return "CUSTOMER"+"."+"ALLOWAUTOMATICSALES";
		}
		if (index == rowHelper.getIdxCustomerRelated()) {
			return "CUSTOMER"+"."+"CUSTOMERRELATED ";
		}
		if (index == rowHelper.getIdxChargeResidualValue()) {
			return " CUSTOMER"+"."+"CHARGERESIDUALVALUE  ";
		}
		if (index == rowHelper.getIdxSystemUserID()) {
			return " CUSTOMER"+"."+"SYSTEMUSER_ID ";
		}
		if (index == rowHelper.getIdxTimestamp()) {
			return " CUSTOMER"+"."+"TIMESTAMP ";
		}
		if (index == rowHelper.getIdxChainCode()) {
			return "CHAIN" + "." + "CODE";
		}
		if (index == rowHelper.getIdxGarmentInsurance()) {
			return " CUSTOMER" + "." + "GARMENTINSURANCE ";
		}
			if (index == rowHelper.getIdxActive()) {
				return " CUSTOMER" + "." + "ACTIVE ";
			}
			if (index == rowHelper.getIdxUsesBundles()) {
				return "CUSTOMER" + "." + "USESBUNDLES ";
			}
			if (index == rowHelper.getIdxScansOnDeliveryNote()) {
				return " CUSTOMER" + "." + "SCANSONDELIVERYNOTE";
			}
			if (index == rowHelper.getIdxAssociationType()) {
				return " CUSTOMER.ASSOCIATIONTYPE ";
			}
			if (index == rowHelper.getIdxUseCoverPage()) {
				return " CUSTOMER.USECOVERPAGE ";
			}
			if (index == rowHelper.getIdxOrderSalesItems()) {
				// These columns come from a left join, so a customer without an internet options
				// row gets NULL, which the row loop reads as false.
				return "CUSTOMERINTERNETOPTIONS.ORDERSALESITEMS";
			}
			if (index == rowHelper.getIdxOrderGarments()) {
				return "CUSTOMERINTERNETOPTIONS.ORDERGARMENTS";
			}
			if (index == rowHelper.getIdxOrderLinen()) {
				return " CUSTOMERINTERNETOPTIONS.ORDERLINEN";
			}
			if (index == rowHelper.getIdxMaintainStockLevels()) {
				return " CUSTOMERINTERNETOPTIONS.MAINTAINSTOCKLEVELS";
			}
			if (index == rowHelper.getIdxMaintainStdDeliv()) {
				return " CUSTOMERINTERNETOPTIONS.MAINTAINSTDDEL";
			}
			if (index == rowHelper.getIdxBulkDelivery()) {
				return "CUSTOMER.BULKPACKING";
			}
			if (index == rowHelper.getIdxOwnedContainer()) {
				return "CUSTOMER.OWNEDCONTAINER ";
			}
			if (index == rowHelper.getIdxEdiMethod()) {
				return "CUSTOMER.EDIMETHOD";
			}
			if (index == rowHelper.getIdxDelnoteForBulkputupItems()) {
				return "  CUSTOMER.delnoteforbulkputupitems ";
			}
			if (index == rowHelper.getIdxPasserByCustomer()) {
				return " CUSTOMER.PASSERBYCUSTOMER";
			}
			if (index == rowHelper.getIdxMISTurnoverSegmentCode()) {
				return " MISTURNOVERSEGMENT.CODE";
			}
			if (index == rowHelper.getIdxDepositStockAllowed()) {
				return " CUSTOMER.DEPOSITSTOCKALLOWED ";
			}
			if (index == rowHelper.getIdxSeasonAutoflagAllowed()) {
				return "CUSTOMER.SEASONAUTOFLAGALLOWED";
			}
			if (index == rowHelper.getIdxSignatureRequired()) {
				return "CUSTOMER.SIGNATUREREQUIRED";
			}
			if (index == rowHelper.getIdxWeeklyMinInvAmount()) {
				return "CUSTOMER.Weeklymininvamount";
			}
			if (index == rowHelper.getIdxOutscanconfirmwearerchng()) {
				return " CUSTOMER.outscanconfirmwearerchng";
			}
			if (index == rowHelper.getIdxFlatRatedTypeCharge()) {
				return "CUSTOMER.flatratedtypecharge";
			}
			if (index == rowHelper.getIdxInscanBasedForecast()) {
				return "customer.inscanbasedforecast";
			}
			if (index == rowHelper.getIdxLoadingProgram()) {
				return "customer.loadingprogram";
			}
			if (index == rowHelper.getIdxDeliveryNoteWithPrices()) {
				return " CUSTOMER.DELIVERYNOTEWITHPRICES ";
			}
			if (index == rowHelper.getIdxAutoLoadPacking()) {
				return "CUSTOMER.AUTOLOADPACKING ";
			}
			if (index == rowHelper.getIdxChargePreCharge()) {
				return "CUSTOMER.chargeprecharges";
			}
			if (index == rowHelper.getIdxChargeRestockingFee()) {
				return "CUSTOMER.chargerestockingfee";
			}
			if (index == rowHelper.getIdxChargeStockCharge()) {
				return "  CUSTOMER.chargestockcharge ";
			}
			if (index == rowHelper.getIdxPlantDepartmentCode()) {
				return "PD.CODE";
			}
			if (index == rowHelper.getIdxChargeLossCharge()) {
				return "CUSTOMER.CHARGELOSSCHARGE";
			}
			if (index == rowHelper.getIdxNationalAccountName()) {
				return "NATIONALACCOUNT.NAME";
			}
			if (index == rowHelper.getIdxInheritMAPriceList()) {
				return "CUSTOMER.INHERITMAPRICELIST";
			}
			if (index == rowHelper.getIdxRestrictOnMAProducts()) {
				return "CUSTOMER.RESTRICTONMAPRODUCTS";
			}
			if (index == rowHelper.getIdxChargeRepairCog()) {
				return  ("CUSTOMER.CHARGEREPAIRCOG");
			}
			if(index == rowHelper.getIdxCompletnessCheckContainer()) {
				return "CUSTOMER.COMPLETNESSCHECKCONTAINER";
			}
			if(index == rowHelper.getIdxAllocationMethod()) {
				return "CUSTOMER.ALLOCATIONMETHOD";
			}
			if(index == rowHelper.getIdxCOGAllowedOnlyPLPC()) {
				return "CUSTOMER.cogallowedonlyplpc";
			}
			if(index == rowHelper.getIdxCustomerRanking()) {
				return " CUSTOMERRANKING.RANKING";
			}
			if(index == rowHelper.getIdxCocNumber()) {
				return " CUSTOMER.COCNUMBER ";
			}
			if(index == rowHelper.getIdxPnNumber()) {
				return "CUSTOMER.PNNUMBER";
			}
			if(index == rowHelper.getIdxWearerGarmentsBudget()) {
				return "CUSTOMER.USEWEARERGARMENTSBUDGET";
			}
			if (index == rowHelper.getIdxCustomerBillingInfoConsolidateInvoice()) {
				// CBI is the debtor's billing info joined in the nested left join, and FL is its
				// consolidated invoice layout.
				return "CBI.CONSOLIDATEDINVOICE";
			}
			if (index == rowHelper.getIdxChainName()) {
				return "CHAIN.NAME";
			}
			if (index == rowHelper.getIdxNationalAccountCode()) {
				return " NATIONALACCOUNT.CODE ";
			}
			if (index == rowHelper.getIdxConsolidatedInvoiceLayoutCode()) {
				return "FL.CODE";
			}
			if (index == rowHelper.getIdxPrintInvoice()) {
				return " CBI.PRINTINVOICE ";
			}
			// EMP1 and EMP2 exist only when the sales employee join was added, that is, when a
			// sales employee index is above 0.
			if (index == rowHelper.getIdxSalesEmplNumber1()) {
				return " EMP1.EMPLOYEENUMBER";
			}
			if (index == rowHelper.getIdxSalesEmplName1()) {
				return " EMP1.NAME ";
			}
			if (index == rowHelper.getIdxSalesEmplNumber2()) {
				return " EMP2.EMPLOYEENUMBER";
			}
			if (index == rowHelper.getIdxSalesEmplName2()) {
				return " EMP2.NAME ";
			}
			if (index == rowHelper.getIdxExportDelNoteInfo()) {
				return "  CUSTOMER.EXPORTDELNOTEINFO";
			}
			if (index == rowHelper.getIdxTransportLabel()) {
				return " CUSTOMER.LABELCOLOR";
			}
			if (index == rowHelper.getIdxServiceEmplNumber()) {
				return " SEMP.EMPLOYEENUMBER ";
			}
			if (index == rowHelper.getIdxServiceEmplName()) {
				return " SEMP.NAME ";
			}
			if (index == rowHelper.getIdxCRMCustomerNumber()) {
				return " CUSTOMER.CRMCUSTOMERNUMBER ";
			}
			if (index == rowHelper.getIdxDefaultInvoiceBUCode()) {
				return " INVOICEBU.CODE ";
			}
			// CP is the consignment contact person outside the dashboard and any contact person of
			// the customer on the dashboard.
			if (index == rowHelper.getIdxConsignmentNoteContactPersonNumber()) {
				return " CP.CONTACTPERSONNUMBER ";
			}
			if (index == rowHelper.getIdxConsignmentNoteContactPersonName()) {
				return " CP.NAME ";
			}
			if (index == rowHelper.getIdxConsignmentNoteToEmail()) {
				return " CUSTOMER.CONSIGNMENTNOTETOEMAIL";
			}
			if (index == rowHelper.getIdxCommonCustomerNumber()) {
				// COMMON and OTHER are left self-joins of CUSTOMER through COMMONCUSTOMER_ID and
				// OTHERCUSTOMER_ID.
				return " COMMON.CUSTOMERNUMBER";
			}
			if (index == rowHelper.getIdxDefaultBUDescription()) {
				return " BUSINESSUNIT.DESCRIPTION";
			}
			if (index == rowHelper.getIdxInternalCalcLOG()) {
				return " CUSTOMER.INTERNALCALCPERCENTAGELOG";
			}
			if (index == rowHelper.getIdxInternalCalcCOG()) {
				return " CUSTOMER.INTERNALCALCPERCENTAGECOG";
			}
			if (index == rowHelper.getIdxPrintLoadOptimizerDocument()) {
				return " CUSTOMER.PRINTLOADOPTIMIZERDOCUMENT";
			}
			if (index == rowHelper.getIdxDeliveryTermCode()) {
				// The subquery yields at most one code per delivery term id, and NULL when the
				// customer has none.
				return " (SELECT DT.CODE FROM DELIVERYTERM DT WHERE DT.DELIVERYTERM_ID = CUSTOMER.DELIVERYTERM_ID) ";
			}
			if (index == rowHelper.getIdxDeliveryTermDesc()) {
				// The '?' is the user's language id, bound by dynamicGetCollection before the
				// criteria binds. No description in that language gives NULL.
				return " (SELECT DTS.DESCRIPTION FROM DELIVERYTERM DT, DELIVERYTERM_DESC DTS WHERE DT.DELIVERYTERM_ID = DTS.DELIVERYTERM_ID AND DTS.LANGUAGE_ID =  ? "+
							" AND DT.DELIVERYTERM_ID = CUSTOMER.DELIVERYTERM_ID)";
			}
			
			if (index == rowHelper.getIdxAllowPartialInvoicing()) {
				return " CUSTOMER.ALLOWPARTIALINVOICING";
			}
			// Counts the customer's transport articles: exactly one shows its code, none shows the
			// bundle's all_text, and more than one shows multiple_text. The bundle text is placed
			// inside single quotes in the SQL.
			if (index == rowHelper.getIdxTransportArticleCode())
				return " (case " + "    WHEN (1 = (SELECT COUNT(1) FROM CUSTOMERTRANSPORTARTICLE Ct "
						+ "               WHERE CT.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID) ) "
						+ "      THEN (SELECT TR.CODE FROM TRANSPORTARTICLE TR, CUSTOMERTRANSPORTARTICLE CT2 "
						+ "               WHERE CT2.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID AND TR.TRANSPORTARTICLE_ID = CT2.TRANSPORTARTICLE_ID) "
						+ "  WHEN   (0 = (SELECT COUNT(1) FROM CUSTOMERTRANSPORTARTICLE CT "
						+ "           WHERE CT.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID) ) then '"
						+ res1.getString("all_text") + "' " + "  ELSE '"
						+ res1.getString("multiple_text") + "' " + "  END) ";

			// Same shape as the code expression, but the single-article case takes the description
			// in the language bound to '?'. If no description exists in that language, the inner
			// select returns no row and the value is NULL.
			if (index == rowHelper.getIdxTransportArticleDesc())
				return " (case " 
						+ "    WHEN (1 = (SELECT COUNT(1) FROM CUSTOMERTRANSPORTARTICLE Ct "														
						+ "               WHERE CT.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID) ) "
						+ "      THEN (SELECT TRD.DESCRIPTION FROM CUSTOMERTRANSPORTARTICLE CT2, "
						+ "               TRANSPORTARTICLE TR LEFT OUTER JOIN TRANSPORTARTICLE_DESC TRD ON TR.TRANSPORTARTICLE_ID = TRD.TRANSPORTARTICLE_ID " 
						+ "               WHERE CT2.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID AND TR.TRANSPORTARTICLE_ID = CT2.TRANSPORTARTICLE_ID AND TRD.LANGUAGE_ID = ?)"
						+ "   WHEN   (0 = (SELECT COUNT(1) FROM CUSTOMERTRANSPORTARTICLE CT "
						+ "           WHERE CT.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID) ) then '"
						+ res1.getString("allDesc_text")	+ "' " + "  ELSE '"
						+ res1.getString("multipleDesc_text")
						+ "' " + "  END) ";

			// Reads the number of the customer's invoice frequency through a scalar subquery; a
			// customer without one gets NULL.
			if(index == rowHelper.getIdxInvoiceFrequencyNumber())
				return " (select if.invoicefrequencynumber from invoicefrequency if "+
						"where if.invoicefrequency_id = customer.invoicefrequency_id) ";
			
			// Its '?' is bound with the session language id, in the same order as the other
			// description placeholders.
			if(index == rowHelper.getIdxInvoiceFrequencyDesc())
				return " (select ifd.description from invoicefrequency_desc ifd "+
				"where ifd.invoicefrequency_id = customer.invoicefrequency_id and ifd.language_id = ?) ";
			
			// No scheme rows give NULL. If any scheme row has another row for the same customer
			// with a different scheme id, the result is '<multiple>'. Otherwise the single
			// distinct code is returned, so schemes {4, 9} give '<multiple>' while {4, 4} give the
			// code of scheme 4.
			if (index == rowHelper.getIdxDeliverySchemeCode()) {
				return " (case\n" + "                                  WHEN (0 = (SELECT COUNT(1)\n"
						+ "                                               FROM CUSTOMERDELIVERYSCHEME CDS\n"
						+ "                                              WHERE CDS.CUSTOMER_ID =\n"
						+ "                                                    CUSTOMER.CUSTOMER_ID)) then\n"
						+ "                                   null\n"
						+ "                                  WHEN (0 < (SELECT COUNT(1)\n"
						+ "                                               FROM CUSTOMERDELIVERYSCHEME CDS\n"
						+ "                                              WHERE CDS.CUSTOMER_ID =\n"
						+ "                                                    CUSTOMER.CUSTOMER_ID\n"
						+ "                                                AND EXISTS\n"
						+ "                                              (SELECT CDS1.DELIVERYSCHEME_ID\n"
						+ "                                                       FROM CUSTOMERDELIVERYSCHEME CDS1\n"
						+ "                                                      WHERE CDS1.DELIVERYSCHEME_ID <>\n"
						+ "                                                            CDS.DELIVERYSCHEME_ID\n"
						+ "                                                        AND CDS1.CUSTOMER_ID =\n"
						+ "                                                            CDS.CUSTOMER_ID)\n"
						+ "                                             \n" + "                                             )) THEN\n"
						+ "                                   '<multiple>'\n" + "                                  ELSE\n"
						+ "                                   (SELECT DISTINCT DS2.CODE\n"
						+ "                                      FROM DELIVERYSCHEME         DS2,\n"
						+ "                                           CUSTOMERDELIVERYSCHEME CDS2\n"
						+ "                                     WHERE CDS2.CUSTOMER_ID =\n"
						+ "                                           CUSTOMER.CUSTOMER_ID\n"
						+ "                                       AND DS2.DELIVERYSCHEME_ID =\n"
						+ "                                           CDS2.DELIVERYSCHEME_ID)\n" + "                                END) ";
			}
			
			// Same decision as the scheme code. In the single-scheme case the description is taken
			// in the language bound to '?', and a missing translation gives NULL.
			if (index == rowHelper.getIdxDeliverySchemeDesc()) {
				return " (case\n" + "                                  WHEN (0 = (SELECT COUNT(1)\n"
						+ "                                               FROM CUSTOMERDELIVERYSCHEME CDS\n"
						+ "                                              WHERE CDS.CUSTOMER_ID =\n"
						+ "                                                    CUSTOMER.CUSTOMER_ID)) then\n"
						+ "                                   null\n"
						+ "                                  WHEN (0 < (SELECT COUNT(1)\n"
						+ "                                               FROM CUSTOMERDELIVERYSCHEME CDS\n"
						+ "                                              WHERE CDS.CUSTOMER_ID =\n"
						+ "                                                    CUSTOMER.CUSTOMER_ID\n"
						+ "                                                AND EXISTS\n"
						+ "                                              (SELECT CDS1.DELIVERYSCHEME_ID\n"
						+ "                                                       FROM CUSTOMERDELIVERYSCHEME CDS1\n"
						+ "                                                      WHERE CDS1.DELIVERYSCHEME_ID <>\n"
						+ "                                                            CDS.DELIVERYSCHEME_ID\n"
						+ "                                                        AND CDS1.CUSTOMER_ID =\n"
						+ "                                                            CDS.CUSTOMER_ID)\n"
						+ "                                             \n" + "                                             )) THEN\n"
						+ "                                   '<multiple>'\n" + "                                  ELSE\n"
						+ "                                   (SELECT DISTINCT DSD.DESCRIPTION FROM CUSTOMERDELIVERYSCHEME CDS,\n"
						+ "                                     DELIVERYSCHEME DS LEFT OUTER JOIN DELIVERYSCHEME_DESC DSD ON DS.DELIVERYSCHEME_ID = DSD.DELIVERYSCHEME_ID\n"
						+ "                                     WHERE CDS.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID AND DS.DELIVERYSCHEME_ID = CDS.DELIVERYSCHEME_ID AND DSD.LANGUAGE_ID = ?)\n"
						+ "                                   END) ";
			}
			if(index == rowHelper.getIdxMainOrderCutoffDate())
				return "CUSTOMER.mainordercutoffdate ";

			if(index == rowHelper.getIdxMainOrderExpectedDeliveryDate())
				return "CUSTOMER.mainorderexpecteddeliverydate";
			if(index == rowHelper.getIdxTargetAccount())
				return "CUSTOMER.TARGETACCOUNT";
			if (index == rowHelper.getIdxMainLockerCustomerType())
				return "CUSTOMER.MAINCUSTOMERTYPE";
			// The sort customer number is looked up in CUSTOMER_LINK; a NULL SORTCUSTOMER_ID gives
			// NULL, which the row loop treats as having no sort customer.
			if(index == rowHelper.getIdxSortCustomer())
				return "(select CU.CUSTOMERNUMBER from CUSTOMER_LINK CU where CU.CUSTOMER_ID = CUSTOMER.SORTCUSTOMER_ID)";
			if(index == rowHelper.getIdxCertificate())
				return "CUSTOMER.TAXEXEMPTCERTIFICATEDOCUMENT ";
			if(index == rowHelper.getIdxCertifRecDate())
				return "CUSTOMER.TAXEXEMPTCERTIFICATERECEIVED ";
			if(index == rowHelper.getIdxAllowChargeReturnRent())
				return "CUSTOMER.ALLOWCHARGERETURNRENT";
			if(index == rowHelper.getIdxReturnRentWeeks())
				return "CUSTOMER.RETURNRENTWEEKS";
			if(index == rowHelper.getIdxAllowChargeMinRent())
				return "CUSTOMER.ALLOWCHARGEMINRENT";
			if(index == rowHelper.getIdxMinRentWeeks())
				return "CUSTOMER.MINRENTWEEKS";
			if(index == rowHelper.getIdxAutoApproveWebWorkOrder())
				return "CUSTOMERINTERNETOPTIONS.AUTOAPPROVEWEBWORKORDER";
			if(index == rowHelper.getIdxPrewashforgarments())
				return "CUSTOMER.Prewashforgarments";
			if(index == rowHelper.getIdxLossChargeDays())
				return "CUSTOMER.CHARGELOSSUNIQUEPOOLDAYS";
			if(index == rowHelper.getIdxLossChargeTrigger())
				return "CUSTOMER.LOSSCHARGETRIGGER";
			// The loss grace scheme code comes from a scalar subquery, so no scheme gives NULL.
			if(index == rowHelper.getIdxLossChargeGraceSchemeCodes())
				return " (SELECT LGS.CODE\n"+
							"  FROM LOSSGRACESCHEME LGS\n"+
							" WHERE LGS.LOSSGRACESCHEME_ID = CUSTOMER.LOSSGRACESCHEME_ID)";
			// Its '?' is the last of the language placeholders that dynamicGetCollection binds.
			if(index == rowHelper.getIdxLossChargeGraceSchemeDescription())
				return "(SELECT LGSD.DESCRIPTION\n"+
							"  FROM LOSSGRACESCHEME LGS, LOSSGRACESCHEME_DESC LGSD\n"+
							" WHERE CUSTOMER.LOSSGRACESCHEME_ID = LGS.LOSSGRACESCHEME_ID\n"+
							"   AND LGS.LOSSGRACESCHEME_ID = LGSD.LOSSGRACESCHEME_ID\n"+
							"   AND LGSD.LANGUAGE_ID = ?)";
			if (index == rowHelper.getIdxChargeLossForPool()) {
				return "CUSTOMER.CHARGELOSSFORPOOLITEMS";
			}
			// The wearer portal flag and the reply address come from the internet options left
			// join, so they are NULL without a row.
			if(index == rowHelper.getIdxWearerInternetOrdering())
				return " CUSTOMERINTERNETOPTIONS.ALLOWWEBWEARERS";
			if(index == rowHelper.getIdxWearerInternetOrderingReplyAddress())
				return " CUSTOMERINTERNETOPTIONS.WEBWEARERSEMAILADDRESS";
			if(index == rowHelper.getIdxBonus())
				return " CUSTOMER.BONUS";
			if(index == rowHelper.getIdxBonusCustomerID())
				return " CUSTOMER.BONUSCUSTOMER_ID";
			if(index == rowHelper.getIdxBonusInterval())
				return " CUSTOMER.BONUSINTERVAL";
			if(index == rowHelper.getIdxBonusPaidTo())
				return " CUSTOMER.BONUSPAIDTO";
			if(index == rowHelper.getIdxBonusPayable())
				return " CUSTOMER.BONUSPAYABLE";
			// Only the id is selected; the row loop fetches the rest of the other customer with a
			// separate lookup.
			if(index == rowHelper.getIdxOtherCustomer())
				return " CUSTOMER.OTHERCUSTOMER_ID";
			// Only the code of the second language is selected; NULL means none.
			if(index == rowHelper.getIdxSecondLanguage())
				return " (SELECT L.CODE\n"+
				"FROM LANGUAGES L\n"+
				"WHERE L.LANGUAGE_ID = CUSTOMER.SECONDLANGUAGE_ID )";
			// EDIINFO exists only when hasEDIFaktUS is set and the EDI code index is above 0.
			if (index == rowHelper.getIdxEdiInfoCode()) {
				return "EDIINFO.CODE ";
			}
			if (index == rowHelper.getIdxEdiInfoDescription()) {
				return "EDIINFO.DESCRIPTION ";
			}
			if (index == rowHelper.getIdxIdentifier1()) {
				return "EDIINFO.IDENTIFIER1";
			}
			if (index == rowHelper.getIdxIdentifier2()) {
				return "EDIINFO.IDENTIFIER2";
			}
			if (index == rowHelper.getIdxIdentifier3()) {
				return "EDIINFO.IDENTIFIER3";
			}
			if (index == rowHelper.getIdxIdentifier4()) {
				return "EDIINFO.IDENTIFIER4";
			}
			if (index == rowHelper.getIdxEdiValue1()) {
				return "CUSTOMER.EDIVALUE1";
			}
			if (index == rowHelper.getIdxEdiValue2()) {
				return "CUSTOMER.EDIVALUE2";
			}
			if (index == rowHelper.getIdxEdiValue3()) {
				return "CUSTOMER.EDIVALUE3";
			}
			if (index == rowHelper.getIdxEdiValue4()) {
				return "CUSTOMER.EDIVALUE4";
			}
			if (index == rowHelper.getIdxSubcontractor()) {
				return "CUSTOMER.SUBCONTRACTOR";
			}	
			if (index == rowHelper.getIdxReceiveFromLaundryScan()) {
				return "CUSTOMER.RECEIVEFROMLAUNDRYSCAN";
			}
			if (index == rowHelper.getIdxSendToLaundryScan()) {
				return "CUSTOMER.SENDTOLAUNDRYSCAN";
			}
			if (index == rowHelper.getIdxAllowRecalcPlannedData()) {
				return "CUSTOMER.ALLOWRECALCPLANNEDDATA";
			}
			
			// COMPETITOR exists only under the conditions that add its join in
			// dynamicGetCollection.
			if (index == rowHelper.getIdxSubcontractPartnerCode()) {
				return "COMPETITOR.CODE";
			}
			
			if (index == rowHelper.getIdxSubcontractPartnerName()) {
				return "COMPETITOR.NAME";
			}
			// An empty string is returned for any index no test above matched.
			return "";
	}

	/**
	 * Returns null for every property, so no property name is mapped to a column by this helper.
	 */
	public String getDBColumnByProperty(String property) {
		return null;
	}

	/**
	 * Passes the call through to the delegate helper created for this class.
	 */
	public Object[][] getAdditionalColumnsByRowNumOverride() {
		return persistenceDelegateHelper.getAdditionalColumnsByRowNumOverride();
	}
	
	/**
	 * Also delegates to the same helper, as the additional-columns getter above does.
	 */
	public int[][] getDuplicateColumnsByRowNumOverride() {
		return persistenceDelegateHelper.getDuplicateColumnsByRowNumOverride();
	}

}
