/*
 * Persists unique residential items over JDBC inside a caller's Transaction and answers the
 * lookups built on them. The constructor fills the inherited insert, update, delete, single-row
 * select and lock SQL fields, and createOrStore and loadInfo bind and read in the same column
 * order as those strings. The create, store and remove hooks keep a link row with the same ID in
 * step, plus a product row for items that have a product. Collection reads join client, customer,
 * product, stay and flag tables and map SelectionCriteria properties to columns through
 * getDBColumnByProperty. Other methods resolve barcodes to item IDs, report scan, batch and
 * delivery note history, fill web and scanner DTOs, and count special scans per batch. Most
 * methods pass exceptions to ExceptionHandlerServer.handle and, if it returns, fall back to null,
 * -1, 0, an empty string or whatever was collected.
 */
package obvatia.dal.pwb;

import obvatia.bl.DescriptionObject;
import obvatia.bl.HelperService;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceHeaderClient;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.pwb.Batch;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.bl.pwb.ClientDeliveryNoteLineScan;
import obvatia.bl.pwb.ClientPrivatePerson;
import obvatia.bl.pwb.ClientResident;
import obvatia.bl.pwb.DepartmentRoom;
import obvatia.bl.pwb.URIScanInfo;
import obvatia.bl.pwb.UniqueResidentialItem;
import obvatia.bl.pwb.UniqueResidentialItemProduct;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.garment.IPDStay;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dto.pwb.DTOCustomerSpecialScansOnBatch;
import obvatia.dto.pwb.DTOUniqueResidentialItemWeb;
import obvatia.dto.si.SIUniqueResidentialItemDTO;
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
 * Spring repository bean for items; the eight delegate fields below are called without a null
 * check, so they must be set before the methods that use them run.
 */
@Repository
public final class PDUniqueResidentialItem extends PersistenceDelegate<UniqueResidentialItem>
		implements IPDUniqueResidentialItem {

	/**
	 * Loads status details for both the current and the last status in loadDetails.
	 */
	private IPDStatus pdStatus;

	/**
	 * Loads stay details for both the current and the last stay in loadDetails.
	 */
	private IPDStay pdStay;

	/**
	 * Supplies the fully loaded Client that replaces the item's bare client in loadDetails.
	 */
	private IPDClient pdClient;

	/**
	 * Fills in place each finishing method that getAllFinishingMethods returns.
	 */
	private IPDFinishingMethod pdFinishingMethod;

	/**
	 * Inserts the product row after an item that has a product is created.
	 */
	private IPDUniqueResidentialItemProduct pdUniqueResidentialItemProduct;

	/**
	 * Supplies the complete flag list of an item in loadDetails.
	 */
	private IPDUniqueResidentialItemFlag pdUniqueResidentialItemFlag;

	/**
	 * Gives the last scan date that loadDetails stores as the item's last change timestamp.
	 */
	private IPDResidentialItemScan pdResidentialItemScan;

	/**
	 * Tells getAllResidentialSpecialScansForBatch whether a client already has a reserve box in
	 * the batch for the given direction.
	 */
	private IPDReserveBoxesInBatch pdReserveBoxesInBatch;

	public PDUniqueResidentialItem() {
		// The placeholder order of the insert and update strings is the order createOrStore binds,
		// and the column order of the single-row select is the order loadInfo reads, so changing
		// one side means changing the other.
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	/**
	 * Returns the items matching sc as UniqueResidentialItemProduct objects, with status code,
	 * customer, customer and client numbers, stay description and product codes filled from one
	 * joined query. Rows are sorted by customer number, client number, product, size and finishing
	 * method codes, then primary ID. The caller's sc is modified, because the special
	 * unassigned_and_incirculation condition is removed from it. RuntimeExceptions are rethrown
	 * unchanged; other exceptions go to the handler, and if it returns, the rows read so far are
	 * returned, or null if none were.
	 */
	public ArrayList<UniqueResidentialItem> getCollection(Transaction trans, SelectionCriteria sc)
			throws ServerArchipelException {

		// gets collection of UniqueResidentialItem POs within given transaction
		// using given selection criteria
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<UniqueResidentialItem> al = null;
		int index;
		try {
			// basic select SQL command

			String sqlStatement = getSQLSelectAll();
			// unassigned_and_incirculation is a marker rather than a column: its presence adds a
			// fixed filter on two status codes, and it is removed from sc so the criteria left for
			// getSQLWhere and doBindVariables hold no entry without a column;
			// getDBColumnByProperty has no mapping for it and throws IllegalArgumentException for
			// unmapped names.
			if (sc.getConditionForField("unassigned_and_incirculation") != null) {
				sqlStatement += " AND (STATUS.CODE = '"
						+ "20"
						+ "' OR STATUS.CODE = '"
						+ "10" + "')";

				sc
						.removeCondition(sc
								.getConditionForField("unassigned_and_incirculation"));
			}
			// getSQLSelectAll already ends inside its WHERE clause, so extra criteria are joined
			// with AND; a null fragment means no criteria remain.
			String sqlWhere = getSQLWhere(sc);
			// if selection criteria are given then adding them to WHERE clause
			// in statement
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			sqlStatement = sqlStatement
					.concat(" order by c.customernumber, b.clientnumber, p.code, s.code, g.code, a.primaryid");

			stmt = con.prepareStatement(sqlStatement);

			// Variables are bound only when a WHERE fragment was added, matching the placeholders
			// it brought; the base query itself has none.
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			// getFetchSize only sizes the list initially; it does not limit how many rows are
			// added.
			al = new ArrayList<UniqueResidentialItem>(rs.getFetchSize());
			UniqueResidentialItemProduct uniqueresidentialitem;

			// constructing UniqueResidentialItem PO object from info in resultset
			while (rs.next()) {

				// index counts physical columns of getSQLSelectAll, which run one ahead of the
				// numbered field comments from the client onward because CR.CLIENT_ID sits in
				// column 6; each row consumes 35 columns.
				index = 1;
				// 1.id
				long id = rs.getLong(index++);

				// Every row becomes a UniqueResidentialItemProduct, plain items included; their
				// product, size and finishing method are set to null further down when no product
				// row joins.
				uniqueresidentialitem = new UniqueResidentialItemProduct(id);

				// 2.businessunit
				long businessUnitID = rs.getLong(index++);
				// wasNull reports on the last getter called, so each nullable foreign key is read
				// and tested at once; getLong on its own turns SQL NULL into 0.
				if (rs.wasNull()) {
					uniqueresidentialitem.setBusinessunit(null);
				} else {
					uniqueresidentialitem.setBusinessunit(new BusinessUnit(
							businessUnitID));
				}
				// 3.primaryid
				uniqueresidentialitem.setPrimaryid(rs.getString(index++));
				// 4.sequencenumber
				uniqueresidentialitem.setSequenceNumber(rs.getInt(index++));
				// 5.client
				long clientID = rs.getLong(index++);
				// With no client the CR.CLIENT_ID column is skipped by index++ so every later
				// column stays aligned with its reader.
				if (rs.wasNull()) {
					uniqueresidentialitem.setClient(null);
					index++;
				} else {
					// client id of the resident, if any
					rs.getLong(index++);
					// A non-null CR.CLIENT_ID means the left join found a CLIENTRESIDENT row, so
					// the client is built as a ClientResident; the value itself is not kept.
					if (rs.wasNull()) {
						uniqueresidentialitem.setClient(new Client(clientID));
					} else {
						uniqueresidentialitem.setClient(new ClientResident(
								clientID));
					}

				}
				// 6.printdate
				uniqueresidentialitem.setPrintDate(rs.getDate(index++));
				// 7.status
				long statusID = rs.getLong(index++);
				if (rs.wasNull()) {
					uniqueresidentialitem.setStatus(null);
				} else {
					uniqueresidentialitem.setStatus(new Status(statusID));
				}
				// 8.statuschangedate
				uniqueresidentialitem.setStatusChangeDate(rs.getTimestamp(index++));
				// 9.laststatus
				long lastStatusID = rs.getLong(index++);
				if (rs.wasNull()) {
					uniqueresidentialitem.setLastStatus(null);
				} else {
					uniqueresidentialitem.setLastStatus(new Status(
							lastStatusID));
				}
				// 10.stay
				long stayID = rs.getLong(index++);
				if (rs.wasNull()) {
					uniqueresidentialitem.setStay(null);
				} else {
					uniqueresidentialitem.setStay(new Stay(stayID));
				}
				// 11.laststaydate
				uniqueresidentialitem.setLastStayDate(rs.getTimestamp(index++));
				// 12.laststay
				long lastStayID = rs.getLong(index++);
				if (rs.wasNull()) {
					uniqueresidentialitem.setLastStay(null);
				} else {
					uniqueresidentialitem.setLastStay(new Stay(lastStayID));
				}
				// 13.lastinscandate
				uniqueresidentialitem.setLastInScanDate(rs.getTimestamp(index++));
				// 14.lastoutscandate
				uniqueresidentialitem.setLastOutScanDate(rs.getTimestamp(index++));
				// 15.lastrewashdate
				uniqueresidentialitem.setLastRewashDate(rs.getDate(index++));
				// 16.lastrepairdate
				uniqueresidentialitem.setLastRepairDate(rs.getDate(index++));
				// 17.numberofwashes
				uniqueresidentialitem.setNumberOfWashes(rs.getInt(index++));
				// 18.numberofrepairs
				uniqueresidentialitem.setNumberOfRepairs(rs.getInt(index++));
				// 19.numberofrewashes
				uniqueresidentialitem.setNumberOfRewashes(rs.getInt(index++));
				// 20.lastchangedate
				uniqueresidentialitem.setLastChangeDate(rs.getDate(index++));
				// 21.remark
				uniqueresidentialitem.setRemark(rs.getString(index++));
				// 22.price
				uniqueresidentialitem.setPrice(rs.getDouble(index++));

				// 23.systemuser
				uniqueresidentialitem.setSystemUserID(rs.getLong(index++));
				// 24.timestamp
				uniqueresidentialitem.setTimestamp(rs.getTimestamp(index++));

				// EAGER FETCH ...

				// Status code
				uniqueresidentialitem.getStatus().setCode(rs.getString(index++));

				// Client
				uniqueresidentialitem.getClient().setCustomer(
						new Customer(rs.getLong(index++)));
				// Customer number
				uniqueresidentialitem.getClient().getCustomer().setNumber(
						rs.getLong(index++));

				// Client number
				uniqueresidentialitem.getClient().setClientNumber(
						rs.getLong(index++));

				// Stay desc
				uniqueresidentialitem.getStay().addDescription(
						new DescriptionObject('X',
								getSession().getCurrentLanguage(), rs
										.getString(index++)));

				// UniqueResidentialItemProduct information, extracted from
				// join on the UniqueResidentialItemProduct table

				// 1. id of URIP, if any
				rs.getLong(index++);

				// Column 31 is the product row key from the outer join; when it is NULL the item
				// has no product row, and the three code columns are skipped by advancing index
				// without reading them.
				if (rs.wasNull()) { // not a unique product

					uniqueresidentialitem.setProduct(null);
					uniqueresidentialitem.setSizeDefinition(null);
					uniqueresidentialitem.setFinishingMethod(null);
					index++;// 2. product code
					index++;// 3. size definition code
					index++;// 4. finishing method code

				} else { // a unique product

					// 2. product code
					uniqueresidentialitem.setProduct(new Product());
					// Only codes are loaded here; the new Product, SizeDefinition and
					// FinishingMethod objects carry no IDs.
					uniqueresidentialitem.getProduct().setCode(
							rs.getString(index++));

					// 3. size definition code
					uniqueresidentialitem
							.setSizeDefinition(new SizeDefinition());
					uniqueresidentialitem.getSizeDefinition().setCode(
							rs.getString(index++));

					// 4. finishing method code
					uniqueresidentialitem
							.setFinishingMethod(new FinishingMethod());
					uniqueresidentialitem.getFinishingMethod().setCode(
							rs.getString(index++));
				}

				// DEPARTMENTROOM_ID also comes from the CLIENTRESIDENT join, so a non-null value
				// implies the ClientResident branch above was taken and the cast holds.
				long departmentRoomID = rs.getLong(index++);// DepartmentRoom_id
				if(!rs.wasNull())
					((ClientResident) uniqueresidentialitem.getClient()).setDepartmentRoom(new DepartmentRoom(departmentRoomID));

				// add UniqueResidentialItem PO object to collection
				al.add(uniqueresidentialitem);
			}

		} catch (RuntimeException re) {
			// RuntimeExceptions pass through unchanged; only checked exceptions are handed to
			// ExceptionHandlerServer.
			throw re;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// close statement and rs
			try {
				// Closing in finally releases the cursor on every path; an error while closing
				// also goes to the handler.
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return al;
	}

	/**
	 * Builds one DTOUniqueResidentialItemWeb per item of the client, with descriptions in the
	 * session language. With delayedProducts false every item of the client is returned, including
	 * those without a product row; with it true the product join is an inner join and only items
	 * in one stay, found through HelperService, are returned. If the handler returns after an
	 * exception, the list holds the rows read so far, or is null if it was never created.
	 */
	public ArrayList getGarmentsPerClient(Transaction trans, long clientID, boolean delayedProducts) throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList al = null;

		try {

			// select garments/ordinary products of a certain client

			String sqlStatement = "select a.uniqueresidentialitem_id,\n" + "       a.primaryid,\n" + "       (select pd.description\n" + "          from product_desc pd\n" + "         where pd.language_id = ?\n" + "           and pd.product_id = p.product_id) product,\n" + "       (select fmd.description\n" + "          from finishingmethod_desc fmd\n" + "         where fmd.language_id = ?\n"
					+ "           and fmd.finishingmethod_id = g.finishingmethod_id),\n" +

					"       (select count(fg.code)\n" + "          from flag fg\n" + "         where fg.flag_id in(select fg1.flag_id from uniqueresidentialitemflag fg1 where a.uniqueresidentialitem_id =fg1.uniqueresidentialitem_id\n" + "                             and fg1.startdate <= sysdate)\n" + "           and fg.useinwebapplication = 'Y'),\n" + "       (select max(fg.code)\n" + "          from flag fg\n" + "         where fg.flag_id in(select fg1.flag_id from uniqueresidentialitemflag fg1 where a.uniqueresidentialitem_id =fg1.uniqueresidentialitem_id\n" + "                             and fg1.startdate <= sysdate)\n"
					+ "           and fg.useinwebapplication = 'Y'),\n" +

					"       (select sd.description\n" + "          from stay_desc sd\n" + "         where sd.language_id = ?\n" + "           and sd.stay_id = a.stay_id),\n" + "       a.lastinscandate,\n" + "       a.lastoutscandate,\n" + "       (select std.description\n" + "          from status_desc std\n" + "         where std.language_id = ?\n" + "           and std.status_id = a.status_id),\n" +

					"       p.code,\n" + "       (select sdd.description\n" + "          from sizedefinition_desc sdd\n" + "         where sdd.language_id = ?\n" + "           and sdd.sizedefinition_id = s.sizedefinition_id),\n" + "       a.numberofwashes,\n" + "       a.price,\n" + "       a.remark,\n" +

					"       (select fd.description\n" + "          from flag_desc fd\n" + "         where fd.language_id = ?\n" + "           and fd.flag_id =\n" + "               (select max(fg.flag_id)\n" + "                  from flag fg\n" + "                 where fg.flag_id in(select fg1.flag_id from uniqueresidentialitemflag fg1 where a.uniqueresidentialitem_id =fg1.uniqueresidentialitem_id\n" + "                             and fg1.startdate <= sysdate)\n"
					+ "                   and fg.useinwebapplication = 'Y')),\n" +

					"       (select cd.description\n" + "          from color_desc cd\n" + "         where cd.language_id = ?\n" + "           and cd.color_id = coalesce(e.specificcolor_id, p.color_id)),\n" +

					"       (select wpd.description\n" + "          from washingprocess_desc wpd\n" + "         where wpd.language_id = ?\n" + "           and wpd.washingprocess_id = coalesce(e.specificwashingprocess_id, p.washingprocess_id) )\n";

			// Outer joins keep items without a UNIQUERESIDENTIALITEMPRODUCT row; their product
			// columns come back NULL.
			if (!delayedProducts)
				sqlStatement +=

						"  from uniqueresidentialitem a\n" + "  left outer join(uniqueresidentialitemproduct e\n" + "  left outer join product p\n" + "    on e.product_id = p.product_id\n" + "  left outer join sizedefinition s\n" + "    on e.sizedefinition_id = s.sizedefinition_id\n" + "  left outer join finishingmethod g\n"
								+ "    on e.finishingmethod_id = g.finishingmethod_id) on a.uniqueresidentialitem_id = e.uniqueresidentialitem_id\n" + "  left outer join status\n" + "    on a.status_id = status.status_id\n"

								+ " where a.client_id = ?\n"

				;
			else
			{
				// The inner join keeps only items with a product row, and this form adds a tenth
				// placeholder for the stay.
				sqlStatement +=

						"from uniqueresidentialitem a\n" + "  left outer join status\n" + "    on a.status_id = status.status_id\n" + " inner join (uniqueresidentialitemproduct e\n" + "  left outer join product p\n" + "    on e.product_id = p.product_id\n" + "  left outer join sizedefinition s\n" + "    on e.sizedefinition_id = s.sizedefinition_id\n" + "  left outer join finishingmethod g\n"
								+ "    on e.finishingmethod_id = g.finishingmethod_id) on a.uniqueresidentialitem_id = e.uniqueresidentialitem_id \n" + " where a.uniqueresidentialitem_id = e.uniqueresidentialitem_id\n" + "   and a.client_id = ?\n" + "   and a.stay_id = ?\n" ;
			}

			stmt = con.prepareStatement(sqlStatement);

			long languageID = getSession().getCurrentLanguage().getID();
			// The select list has eight description subselects with one language placeholder each,
			// so parameters 1 to 8 all take the session language and the client follows at 9.
			for (int i = 1; i <= 8; i++) {
				stmt.setLong(i, languageID);

			}

			stmt.setLong(9, clientID);

			if(delayedProducts)
			{
				// The stay ID is looked up by STAYTYPE and STAYNR through HelperService and bound
				// as parameter 10, which only the delayed query has.
				long stay_id = HelperService.getIDByCode(trans, "STAY", "STAY_ID", "STAYTYPE", Integer.valueOf(5), "STAYNR", Integer.valueOf(60));

				stmt.setLong(10, stay_id);
			}


			rs = stmt.executeQuery();
			DTOUniqueResidentialItemWeb dto = null;
			al = new ArrayList<DTOUniqueResidentialItemWeb>(rs.getFetchSize());
			int index;

			// constructing DTOUniqueResidentialItemWeb from resultset
			while (rs.next()) {
				index = 1;

				dto = new DTOUniqueResidentialItemWeb(rs.getLong(index++));
				dto.setPrimaryID(rs.getString(index++));
				String productDesc = rs.getString(index++);
				// A NULL product description means no product is assigned, shown with the
				// localized unassigned label.
				if (rs.wasNull())
					dto.setProductDesc(getResourceBundle().getString(
							"unassigned.label"));
				else
					dto.setProductDesc(productDesc);

				dto.setFinishingMethodDesc(rs.getString(index++));

				int flagCount = rs.getInt(index++);
				String flagCode = rs.getString(index++);

				// Flags count only when their start date is reached and they are marked for web
				// use. One such flag shows its code and, below, its description; several show the
				// localized Multiple text and no description; none gives null. Example: two active
				// web flags give flagCount 2, so the code becomes the Multiple label and flagDesc
				// is read but ignored.
				if (flagCount == 1)
					dto.setFlagCode(flagCode);
				else if (flagCount > 1)
					dto.setFlagCode(getResourceBundle().getString("Multiple"));
				else
					dto.setFlagCode(null);

				dto.setStayDesc(rs.getString(index++));
				dto.setLastInScanDate(rs.getTimestamp(index++));
				dto.setLastOutScanDate(rs.getTimestamp(index++));
				dto.setStatusDesc(rs.getString(index++));

				dto.setProductCode(rs.getString(index++));
				dto.setSizeDefinitionDesc(rs.getString(index++));
				dto.setNumberOfWashes(rs.getInt(index++));
				dto.setPrice(rs.getInt(index++));
				dto.setRemark(rs.getString(index++));

				// The flag description column is always read so index stays aligned, even when it
				// is discarded.
				String flagDesc = rs.getString(index++);

				if (flagCount == 1)
					dto.setFlagDesc(flagDesc);

				dto.setColorDesc(rs.getString(index++));

				dto.setWashingProcessDesc(rs.getString(index++));

				al.add(dto);

			}

		} catch (Exception e) {
			// Unlike getCollection, RuntimeExceptions also reach the handler here.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Tells whether the client has an invoice with the status of CODE 2 and STATUSTYPE IN dated
	 * after a cutoff counted in weeks from the CLIENTINVOICESHISTORY setting. Returns true when
	 * the query yields no row or after a handled exception, so only a successful count of zero
	 * gives false.
	 */
	public boolean clientHasInvoices(Transaction trans, long clientID)
			throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int index;
		// Weeks of invoice history; the setting overrides it, and any failure reading the setting
		// falls back to 13.
		int clientInvoicesHistory = 13;

		try {
			clientInvoicesHistory = AppServer
					.getIntSettingValue("CLIENTINVOICESHISTORY");
		} catch (Exception ex) {
			clientInvoicesHistory = 13;
		}

		try {
			String sqlStatement = " select count(*) "
					+ "\n from invoiceheader ih, invoiceheaderclient ihc"
					+ "\n where ih.invoiceheader_id = ihc.invoiceheader_id"
					+ "\n and ihc.client_link_id = ?"
					+ "\n and ih.invoicedate > ? "
					+ "\n and ih.status_id = (select STATUS_ID from STATUS where CODE = ? and STATUSTYPE = ?)";

			stmt = con.prepareStatement(sqlStatement);
			index = 1;
			stmt.setLong(index++, clientID);
			// Cutoff is the first day of the current week minus weeks times 7 days; with the
			// default 13 weeks that is 91 days before the week start, and only invoices dated
			// strictly after it count.
			java.sql.Date invoiceDate = ABSUtil.getDatePlusDays(ABSUtil.getDateFirstDayOfWeek(new java.sql.Date(System.currentTimeMillis())), -(clientInvoicesHistory * 7));

			stmt.setDate(index++, invoiceDate);
			// The status is matched by a subselect on code and type instead of a resolved ID;
			// getClientInvoices resolves the same pair through HelperService.
			stmt.setString(index++, "2");
			stmt.setString(index++, "IN");

			rs = stmt.executeQuery();

			// A count query returns one row, so the no-row branch is only a guard, and it answers
			// true.
			if (!rs.next())
				return true;

			return rs.getLong(1) > 0;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return true;
		} finally {
			// close statement and rs
			DbUtils.close(rs, stmt);
		}

	}

	/**
	 * Loads the client's invoices in the same time window and status as clientHasInvoices, highest
	 * invoice number first, each with its own InvoiceHeaderClient and a ContactPerson holding only
	 * the name. RuntimeExceptions are rethrown; for other exceptions, if the handler returns, the
	 * headers read so far are returned, or null if the list was never created.
	 */
	public ArrayList getClientInvoices(Transaction trans, long clientID)
			throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int index;
		ArrayList<InvoiceHeader> al = null;
		int clientInvoicesHistory = 13;
		try {
			clientInvoicesHistory = AppServer
					.getIntSettingValue("CLIENTINVOICESHISTORY");
		} catch (Exception ex) {
			clientInvoicesHistory = 13;
		}

		try {
			// basic select SQL command

			String sqlStatement = "select ih.invoiceheader_id,\n"
					+ "       ih.invoicenumber,\n"
					+ "       ih.invoicedate,\n"
					+ "       ih.paythisamount,\n"
					+ "       ih.totalamountexclvat,\n"
					+ "       ihc.paiddate,\n"
					+ "       ihc.clientinvoicetype,\n"
					+ "       ihc.sendinvoiceto,\n"
					+ "       ih.startdate,\n" 
					+ "       ih.enddate,\n"
					+ "       ih.contactpersonname\n"
					+ "  from invoiceheader ih, invoiceheaderclient ihc\n"
					+ " where ih.invoiceheader_id = ihc.invoiceheader_id\n"
					+ " and ihc.client_link_id = ?\n"
					+ " and ih.invoicedate > ? \n"
					+ " and ih.status_id = ? \n"
					+ " order by ih.invoicenumber desc";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, clientID);
			java.sql.Date invoiceDate = ABSUtil.getDatePlusDays(ABSUtil
					.getDateFirstDayOfWeek(new java.sql.Date(System
							.currentTimeMillis())), -(clientInvoicesHistory * 7));

			stmt.setDate(2, invoiceDate);

			// The status ID is resolved from CODE 2 and STATUSTYPE IN before binding, where
			// clientHasInvoices does the same lookup inside its SQL.
			long status_id = HelperService.getIDByCode(trans, "STATUS",
					"STATUS_ID", "CODE", Integer.valueOf("2"),
					"STATUSTYPE", new String("IN"));
			stmt.setLong(3, status_id);

			rs = stmt.executeQuery();
			InvoiceHeader ih = null;

			InvoiceHeaderClient ihc = null;
			al = new ArrayList<InvoiceHeader>(rs.getFetchSize());

			// constructing InvoiceHeader objects from resultset info
			while (rs.next()) {
				index = 1;

				// 1. InvoiceHeader
				ih = new InvoiceHeader(rs.getLong(index++));
				ih.setInvoiceNumber(rs.getLong(index++));
				ih.setInvoiceDate(rs.getDate(index++));
				ih.setPayThisAmount(rs.getDouble(index++));
				ih.setTotalAmountExclVAT(rs.getDouble(index++));

				// The client-specific part comes from the same joined row, so each header gets a
				// fresh InvoiceHeaderClient holding paid date, invoice type and send-to.
				ihc = new InvoiceHeaderClient();
				ih.setInvoiceHeaderClient(ihc);

				// 2.InvoiceHeaderClient
				ihc.setPaidDate(rs.getDate(index++));
				ihc.setClientInvoiceType(rs.getInt(index++));
				ihc.setSendInvoiceTo(rs.getInt(index++));

				ih.setStartDate(rs.getDate(index++));
				ih.setEndDate(rs.getDate(index++));
								
				ih.setContactPerson(new ContactPerson());
				ih.getContactPerson().setName(rs.getString(index++));
				
				// add invoice header to collection
				al.add(ih);
			}

		} catch (RuntimeException re) {
			throw re;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// close statement and rs
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return al;
	}

	/**
	 * Reads one item row through the LOAD statement the caller prepared and fills po in place. The
	 * caller owns stmt, so only the result set is closed here. A missing row throws an
	 * SQLException carrying NO_DATA_FOUND as its error code instead of leaving po half filled.
	 */
	public void loadInfo(Connection conn, PreparedStatement stmt,
			UniqueResidentialItem po) throws Exception {
		
		int index = 1;
		UniqueResidentialItem uniqueresidentialitem = po;
		ResultSet rs = null;
		
		try {
			stmt.setLong(1, uniqueresidentialitem.getID());
			rs = stmt.executeQuery();
			if (!rs.next())	{
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND); 
			}

			// Column 1 is the ID already on po, so reading starts at column 2 in the order of
			// getSQLSelectOneRecord; that query has no resident column, so the client is always
			// built as a plain Client here.
			index = 2;
			// 1.businessunit
			long businessUnitID = rs.getLong(index++);
			if (rs.wasNull())
				uniqueresidentialitem.setBusinessunit(null);
			else
				uniqueresidentialitem
						.setBusinessunit(new BusinessUnit(businessUnitID));
			// 2.primaryid
			uniqueresidentialitem.setPrimaryid(rs.getString(index++));
			// 3.sequencenumber
			uniqueresidentialitem.setSequenceNumber(rs.getInt(index++));
			// 4.client
			long clientID = rs.getLong(index++);
			if (rs.wasNull())
				uniqueresidentialitem.setClient(null);
			else
				uniqueresidentialitem.setClient(new Client(clientID));
			// 5.printdate
			uniqueresidentialitem.setPrintDate(rs.getDate(index++));
			// 6.status
			long statusID = rs.getLong(index++);
			if (rs.wasNull())
				uniqueresidentialitem.setStatus(null);
			else
				uniqueresidentialitem.setStatus(new Status(statusID));
			// 7.statuschangedate
			uniqueresidentialitem.setStatusChangeDate(rs.getTimestamp(index++));
			// 8.laststatus
			long lastStatusID = rs.getLong(index++);
			if (rs.wasNull())
				uniqueresidentialitem.setLastStatus(null);
			else
				uniqueresidentialitem.setLastStatus(new Status(lastStatusID));
			// 9.stay
			long stayID = rs.getLong(index++);
			if (rs.wasNull())
				uniqueresidentialitem.setStay(null);
			else
				uniqueresidentialitem.setStay(new Stay(stayID));
			// 10.laststaydate
			uniqueresidentialitem.setLastStayDate(rs.getTimestamp(index++));
			// 11.laststay
			long lastStayID = rs.getLong(index++);
			if (rs.wasNull())
				uniqueresidentialitem.setLastStay(null);
			else
				uniqueresidentialitem.setLastStay(new Stay(lastStayID));
			// 12.lastinscandate
			uniqueresidentialitem.setLastInScanDate(rs.getTimestamp(index++));
			// 13.lastoutscandate
			uniqueresidentialitem.setLastOutScanDate(rs.getTimestamp(index++));
			// 14.lastrewashdate
			uniqueresidentialitem.setLastRewashDate(rs.getDate(index++));
			// 15.lastrepairdate
			uniqueresidentialitem.setLastRepairDate(rs.getDate(index++));
			// 16.numberofwashes
			uniqueresidentialitem.setNumberOfWashes(rs.getInt(index++));
			// 17.numberofrepairs
			uniqueresidentialitem.setNumberOfRepairs(rs.getInt(index++));
			// 18.numberofrewashes
			uniqueresidentialitem.setNumberOfRewashes(rs.getInt(index++));
			// 19.lastchangedate
			uniqueresidentialitem.setLastChangeDate(rs.getDate(index++));
			// 20.remark
			uniqueresidentialitem.setRemark(rs.getString(index++));
			// 21.price
			uniqueresidentialitem.setPrice(rs.getDouble(index++));

			
			// 22.systemuser
			uniqueresidentialitem.setSystemUserID(rs.getLong(index++));
			// 23.timestamp
			uniqueresidentialitem.setTimestamp(rs.getTimestamp(index++));
		} finally {
			DbUtils.close(rs);
		}

	}

	/**
	 * Completes an item read by loadInfo with status and stay details, optional last status and
	 * last stay, the full client, all flags, the last scan date as last change timestamp and the
	 * secondary ID. Status, stay and client are passed on without the null checks that guard last
	 * status and last stay, so they must be set.
	 */
	public void loadDetails(Transaction trans, UniqueResidentialItem po)
			throws ServerArchipelException {
		UniqueResidentialItem uniqueresidentialitem = po;
		pdStatus.loadInfo(trans, uniqueresidentialitem.getStatus());
		pdStay.loadInfo(trans, uniqueresidentialitem.getStay());
		if (uniqueresidentialitem.getLastStatus() != null)
			pdStatus.loadInfo(trans, uniqueresidentialitem.getLastStatus());
		if (uniqueresidentialitem.getLastStay() != null)
			pdStay.loadInfo(trans, uniqueresidentialitem.getLastStay());
		// The client object is replaced by the one getClientByID returns, so references to the
		// earlier client object no longer point at the item's client.
		uniqueresidentialitem.setClient(pdClient.getClientByID(trans,
				uniqueresidentialitem.getClient().getID()));
		uniqueresidentialitem
				.setAllUniqueResidentialItemFlags(pdUniqueResidentialItemFlag
						.loadAll(trans, uniqueresidentialitem.getID(), true));
		
		uniqueresidentialitem.setLastChangeTimestamp(pdResidentialItemScan
				.getLastResidentialItemScanDate(trans, uniqueresidentialitem
						.getID()));
		
		loadSecondaryIDInfo(trans, uniqueresidentialitem);
	}

	/**
	 * Binds every column of the item into stmt, which is the CREATE statement when createOperation
	 * is true and the STORE statement otherwise, and runs it. Creating draws a new ID from
	 * getTableNextID, writes it into po and returns it; storing returns 0. The system user column
	 * takes sysUserID and the timestamp column the current time, not the values held by po.
	 */
	public long createOrStore(Connection conn, PreparedStatement stmt,
			PersistentObject po, long sysUserID, boolean createOperation)
			throws Exception {
		// actual create or store
		long id = 0L;

		int index = 1;
		// downcast
		UniqueResidentialItem uniqueresidentialitem = (UniqueResidentialItem) po;

		// On create the new ID fills parameter 1 and data starts at 2; on store data starts at 1
		// and the ID goes last into the WHERE clause. Either way 24 parameters are bound: 24
		// insert values, or 23 SET values plus the key.
		if (createOperation) {
			// create: get next unique id for primary key UNIQUERESIDENTIALITEM
			try {
				id = getTableNextID(conn, "UNIQUERESIDENTIALITEM");
			} catch (Exception ex) {
				// Any failure getting the next ID becomes an SQLException with a localized
				// message.
				throw new SQLException(getResourceBundle().getString(
						"msgFail_to_get_nextID"));
			}
			// The ID is set on po before the insert runs, so po already carries it even if
			// executeUpdate fails.
			uniqueresidentialitem.setID(id);
			// setting statement parameters

			// 1. primary key is set only in case of create
			stmt.setLong(1, uniqueresidentialitem.getID());
			index++;
		}

		// 1. businessunit 2.primaryid 3.sequencenumber 4.client 5.printdate
		// 6.status
		// 7.statuschangedate 8.laststatus 9.stay 10.laststaydate 11.laststay
		// 12.lastinscandate
		// 13.lastoutscandate 14.lastrewashdate 15.lastrepairdate
		// 16.numberofwashes
		// 17.numberofrepairs 18.numberofrewashes 19.lastchangedate 20.remark
		// 21.price
		// 22.systemuser 23.timestamp

		// 1. businessunit
		if (uniqueresidentialitem.getBusinessunit() == null)
			stmt.setNull(index, Types.NUMERIC);
		else
			stmt.setLong(index, uniqueresidentialitem.getBusinessunit()
					.getID());
		// index advances after the if/else so the null branch and the value branch write the same
		// position.
		index++;
		// 2.primaryid
		stmt.setString(index++, uniqueresidentialitem.getPrimaryid());
		// 3.sequencenumber
		stmt.setInt(index++, uniqueresidentialitem.getSequenceNumber());
		// 4.client
		if (uniqueresidentialitem.getClient() == null)
			stmt.setNull(index, Types.NUMERIC);
		else
			stmt.setLong(index, uniqueresidentialitem.getClient().getID());
		index++;
		// 5.printdate
		stmt.setDate(index++, uniqueresidentialitem.getPrintDate());
		// 6.status
		if (uniqueresidentialitem.getStatus() == null)
			stmt.setNull(index, Types.NUMERIC);
		else
			stmt.setLong(index, uniqueresidentialitem.getStatus().getID());
		index++;
		// 7.statuschangedate
		stmt.setTimestamp(index++, uniqueresidentialitem.getStatusChangeDate());
		// 8.laststatus
		if (uniqueresidentialitem.getLastStatus() == null)
			stmt.setNull(index, Types.NUMERIC);
		else
			stmt.setLong(index, uniqueresidentialitem.getLastStatus().getID());
		index++;
		// 9.stay
		if (uniqueresidentialitem.getStay() == null)
			stmt.setNull(index, Types.NUMERIC);
		else
			stmt.setLong(index, uniqueresidentialitem.getStay().getID());
		index++;
		// 10.laststaydate
		stmt.setTimestamp(index++, uniqueresidentialitem.getLastStayDate());
		// 11.laststay
		if (uniqueresidentialitem.getLastStay() == null)
			stmt.setNull(index, Types.NUMERIC);
		else
			stmt.setLong(index, uniqueresidentialitem.getLastStay().getID());
		index++;
		// 12.lastinscandate
		stmt.setTimestamp(index++, uniqueresidentialitem.getLastInScanDate());
		// 13.lastoutscandate
		stmt.setTimestamp(index++, uniqueresidentialitem.getLastOutScanDate());
		// 14.lastrewashdate
		stmt.setDate(index++, uniqueresidentialitem.getLastRewashDate());
		// 15.lastrepairdate
		stmt.setDate(index++, uniqueresidentialitem.getLastRepairDate());
		// 16.numberofwashes
		stmt.setInt(index++, uniqueresidentialitem.getNumberOfWashes());
		// 17.numberofrepairs
		stmt.setInt(index++, uniqueresidentialitem.getNumberOfRepairs());
		// 18.numberofrewashes
		stmt.setInt(index++, uniqueresidentialitem.getNumberOfRewashes());
		// 19.lastchangedate
		stmt.setDate(index++, uniqueresidentialitem.getLastChangeDate());
		// 20.remark
		stmt.setString(index++, uniqueresidentialitem.getRemark());
		// 21.price
		stmt.setDouble(index++, uniqueresidentialitem.getPrice());

		// 22.systemuser
		stmt.setLong(index++, sysUserID);
		// 23.timestamp
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

		if (!createOperation)
			stmt.setLong(index++, po.getID()); // set PO ID condition in WHERE
												// clause

		// execute statement; for store operation, no updated row means an
		// incorrect primary key and an SQLException with message "" and
		// error code NO_DATA_FOUND is thrown
		int rows = stmt.executeUpdate();
		// Only store checks the row count: zero rows means no item has that ID and is reported as
		// NO_DATA_FOUND; a failing insert throws from executeUpdate itself.
		if (!createOperation && rows == 0)
			throw new SQLException("", "",
					ExceptionHandlerServer.NO_DATA_FOUND);

		// for create operation - return the new id of inserted UniqueResidentialItem
		return id;
	}

	/**
	 * Inserts po through the CREATE statement and returns the new ID, which is also set on po.
	 */
	public long create(Connection conn, PreparedStatement stmt,
			UniqueResidentialItem po, long sysUserID) throws Exception {

		return createOrStore(conn, stmt, po, sysUserID, true);
	}
	
	/**
	 * Updates po's row through the STORE statement; an ID matching no row raises NO_DATA_FOUND.
	 */
	public void store(Connection conn, PreparedStatement stmt,
			UniqueResidentialItem po, long sysUserID) throws Exception {
		
		createOrStore(conn, stmt, po, sysUserID, false);
	}

	/**
	 * Runs after the item row is inserted: the link row first, then the product row. obj must be a
	 * UniqueResidentialItemProduct or the cast throws ClassCastException, and an item whose
	 * product is null gets no product row.
	 */
	protected void actionsAfterCreatePO(Transaction trans, UniqueResidentialItem obj)
			throws ServerArchipelException {
		
		UniqueResidentialItem uniqueresidentialitem = obj;

		createLink(trans, uniqueresidentialitem);

		UniqueResidentialItemProduct urip = (UniqueResidentialItemProduct) obj;
		if (urip.getProduct() == null) // no urip
			return;

		pdUniqueResidentialItemProduct.create(trans, urip);
	}

	/**
	 * After an update only the link row is rewritten; the product row is left as it is.
	 */
	protected void actionsAfterStorePO(Transaction trans, UniqueResidentialItem obj)
			throws ServerArchipelException {

		// Update link
		UniqueResidentialItem uniqueresidentialitem = obj;
		storeLink(trans, uniqueresidentialitem);
	}

	/**
	 * Inserts the link row with the item ID as the link's own ID as well and no ragged item.
	 * storeLink and actionsBeforeRemovePO depend on this, since they address the link through the
	 * item ID.
	 */
	public void createLink(Transaction trans, UniqueResidentialItem uniqueresidentialitem)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try {

			String sqlStatement = "insert into UNIQUERESIDENTIALITEM_LINK( " + "        UNIQUERESIDENTIALITEM_LINK_ID, " + "        UNIQUERESIDENTIALITEM_ID, " + "        RAGGEDRESIDENTIALITEM_ID, " + "        SYSTEMUSER_ID,         TIMESTAMP )     values ( ?, ?, null, ?, ? ) ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, uniqueresidentialitem.getID());
			stmt.setLong(2, uniqueresidentialitem.getID());
			stmt.setLong(3, trans.getSysUserID());
			stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));

			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// close statement
			DbUtils.close(stmt);
		}
	}

	/**
	 * Rewrites the link whose ID equals the item ID with that same item ID, the transaction's user
	 * and the current time; when no such link exists the update changes nothing.
	 */
	public void storeLink(Transaction trans, UniqueResidentialItem uniqueresidentialitem)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try {

			String sqlStatement = "UPDATE uniqueresidentialitem_link SET " + "uniqueresidentialitem_id = ?, " + "systemuser_id = ?, " + "timestamp = ? " + "WHERE uniqueresidentialitem_link_id = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, uniqueresidentialitem.getID());
			stmt.setLong(2, trans.getSysUserID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, uniqueresidentialitem.getID());

			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// close statement
			DbUtils.close(stmt);
		}
	}

	/**
	 * Before the item row is deleted, its link row keeps existing but its item reference is set to
	 * null and stamped with the user and time.
	 */
	protected void actionsBeforeRemovePO(Transaction trans, long id) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try {

			String sqlStatement = "update uniqueresidentialitem_link set uniqueresidentialitem_id = null, "
					+ "SYSTEMUSER_ID = ? , TIMESTAMP = ? where UNIQUERESIDENTIALITEM_LINK_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, trans.getSysUserID());
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(3, id);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// close statement
			DbUtils.close(stmt);
		}
	}

	/**
	 * Reassigns the item to clientID. Calls not from the web also set the business unit and the
	 * system user; web calls change only the client and the timestamp.
	 */
	public void moveToClient(Transaction trans, long clientID, long businessUnitID,
			UniqueResidentialItem uri, boolean isFromWeb) throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try {

			String sqlStatement = null;
			if (!isFromWeb)
				sqlStatement = "update UNIQUERESIDENTIALITEM "
						+ "set CLIENT_ID = ?, BUSINESSUNIT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
						+ "where UNIQUERESIDENTIALITEM_ID = ?";
			else
				sqlStatement = "update UNIQUERESIDENTIALITEM  "
						+ "set CLIENT_ID = ? , TIMESTAMP = ? "
						+ "where UNIQUERESIDENTIALITEM_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			// idx tracks the bind position because the web statement has two placeholders fewer.
			int idx = 1;
			stmt.setLong(idx++, clientID);

			if (!isFromWeb) {
				stmt.setLong(idx++, businessUnitID);
				stmt.setLong(idx++, trans.getSysUserID());
			}

			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(idx++, uri.getID());

			stmt.executeUpdate();

			// The whole transaction is committed here, including any uncommitted work the caller
			// did earlier in trans, so a later failure in the caller cannot undo this move.
			trans.commit();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// close statement
			DbUtils.close(stmt);
		}

	}

	/**
	 * Lists the client's items with primary ID and business unit code, building a
	 * UniqueResidentialItemProduct where a product row exists and a plain UniqueResidentialItem
	 * otherwise. The inner join to BUSINESSUNIT leaves out items without a matching business unit.
	 * If the handler returns after an exception, null is returned.
	 */
	public ArrayList getAllForClient(Transaction trans, long clientID)
			throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int index;
		ArrayList al = null;

		try {

			String sqlStatement = " SELECT URIP.UNIQUERESIDENTIALITEM_ID, URI.UNIQUERESIDENTIALITEM_ID, "
					+ "\n       URI.PRIMARYID, BU.BUSINESSUNIT_ID, BU.CODE, "
					+ "\n       URIP.PRODUCT_ID, URIP.SIZEDEFINITION_ID, URIP.FINISHINGMETHOD_ID "
					+ "\nFROM UNIQUERESIDENTIALITEM URI LEFT OUTER JOIN UNIQUERESIDENTIALITEMPRODUCT URIP"
					+ " ON URI.UNIQUERESIDENTIALITEM_ID = URIP.UNIQUERESIDENTIALITEM_ID "
					+ "\n     , BUSINESSUNIT BU "
					+ "\nWHERE URI.BUSINESSUNIT_ID = BU.BUSINESSUNIT_ID "
					+ "\n      AND URI.CLIENT_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, clientID);
			rs = stmt.executeQuery();

			al = new ArrayList(rs.getFetchSize());
			// constructing UniqueResidentialItem objects from resultset info
			UniqueResidentialItem uri = null;
			long uripid;
			long id;

			while (rs.next()) {
				index = 1;
				// Column 1 is the product row key; NULL becomes -1 so the test uripid > 0 picks
				// the plain item type.
				uripid = rs.getLong(index++);

				if (rs.wasNull())// ordinary product
					uripid = -1;

				id = rs.getLong(index++);
				uri = uripid > 0 ? (UniqueResidentialItem) new UniqueResidentialItemProduct(
						id)
						: new UniqueResidentialItem(id);
				uri.setPrimaryid(rs.getString(index++)); // primaryid
				uri.setBusinessunit(new BusinessUnit(rs.getLong(index++))); // businessunit_id
				uri.getBusinessunit().setCode(rs.getString(index++)); // businessunit code

				// Product, size and finishing method IDs are each nullable; a NULL leaves just
				// that reference null even on a product item.
				if (uri instanceof UniqueResidentialItemProduct) {
					((UniqueResidentialItemProduct) uri).setProduct(new Product(rs
							.getLong(index++))); // product
					if (rs.wasNull()) { // ordinary product
						((UniqueResidentialItemProduct) uri).setProduct(null);
					}
					((UniqueResidentialItemProduct) uri)
							.setSizeDefinition(new SizeDefinition(rs
									.getLong(index++))); // sizedefinition
					if (rs.wasNull()) { // ordinary product
						((UniqueResidentialItemProduct) uri).setSizeDefinition(null);
					}
					((UniqueResidentialItemProduct) uri)
							.setFinishingMethod(new FinishingMethod(rs
									.getLong(index++))); // finishingmethod
					if (rs.wasNull()) { // ordinary product
						((UniqueResidentialItemProduct) uri).setFinishingMethod(null);
					}

				} else {
					// Plain items skip the three product columns so index stays consistent with
					// the select list.
					index += 3;
				}
				al.add(uri);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			al = null;
		} finally {
			// close statement and rs
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Base query for getCollection that ends inside the WHERE clause, so callers append AND terms.
	 * The language ID is written into the stay description subselect as a literal. The left join
	 * to UNIQUERESIDENTIALITEMFLAG lets flag_id and startDate criteria filter rows, and DISTINCT
	 * folds the duplicate rows that several flags or departments would produce. The department
	 * test accepts a customer department reached either through a resident's room or through a
	 * private person's distribution point.
	 */
	private String getSQLSelectAll() {
		return "select distinct A.UNIQUERESIDENTIALITEM_ID,"
				+ "A.BUSINESSUNIT_ID,"
				+ "A.PRIMARYID,"
				+ "A.SEQUENCENUMBER,"
				+ "A.CLIENT_ID,"
				+ "CR.CLIENT_ID,"
				+ "A.PRINTDATE,"
				+ "A.STATUS_ID,"
				+ "A.STATUSCHANGEDATE,"
				+ "A.LASTSTATUS_ID,"
				+ "A.STAY_ID,"
				+ "A.LASTSTAYDATE,"
				+ "A.LASTSTAY_ID,"
				+ "A.LASTINSCANDATE,"
				+ "A.LASTOUTSCANDATE,"
				+ "A.LASTREWASHDATE,"
				+ "A.LASTREPAIRDATE,"
				+ "A.NUMBEROFWASHES,"
				+ "A.NUMBEROFREPAIRS,"
				+ "A.NUMBEROFREWASHES,"
				+ "A.LASTCHANGEDATE,"
				+ "A.REMARK,"
				+ "A.PRICE,"
				+ "A.SYSTEMUSER_ID,"
				+ "A.TIMESTAMP,"
				+ " STATUS.CODE, C.CUSTOMER_ID ,C.CUSTOMERNUMBER, B.CLIENTNUMBER,"
				+ getCFsDescriptionSubSelect("A.STAY_ID", "STAY",
						getSession().getCurrentLanguage().getID() + "")
				+ ",E.UNIQUERESIDENTIALITEM_ID, P.CODE, S.CODE, G.CODE, CR.DEPARTMENTROOM_ID "
				+ "from UNIQUERESIDENTIALITEM A "
				+ " left outer join CLIENTRESIDENT CR on A.CLIENT_ID = CR.CLIENT_ID "
				+
				" left outer join (UNIQUERESIDENTIALITEMPRODUCT E left outer join PRODUCT P on E.PRODUCT_ID = P.PRODUCT_ID "
				+
				" left outer join SIZEDEFINITION S on E.SIZEDEFINITION_ID = S.SIZEDEFINITION_ID "
				+
				" left outer join FINISHINGMETHOD G on E.FINISHINGMETHOD_ID = G.FINISHINGMETHOD_ID) "
				+
				" on A.UNIQUERESIDENTIALITEM_ID = E.UNIQUERESIDENTIALITEM_ID "
				+
				" left outer join STATUS on A.STATUS_ID = STATUS.STATUS_ID "
				+
				" left outer join UNIQUERESIDENTIALITEMFLAG F on A.UNIQUERESIDENTIALITEM_ID = F.UNIQUERESIDENTIALITEM_ID, "
				+ " CLIENT B, CUSTOMER C, DEPARTMENT D "
				+ "where A.CLIENT_ID = B.CLIENT_ID "
				+ "AND B.CUSTOMER_ID = C.CUSTOMER_ID "
				+ "AND C.CUSTOMER_ID = D.CUSTOMER_ID "
				+ "AND (D.DEPARTMENT_ID in (SELECT DR.DEPARTMENT_ID FROM CLIENTRESIDENT CR , DEPARTMENTROOM DR "
				+ "WHERE CR.CLIENT_ID = A.CLIENT_ID AND CR.DEPARTMENTROOM_ID = DR.DEPARTMENTROOM_ID) "
				+
				// subquery for customer in case of CLIENTPRIVATEPERSON
				"OR D.DEPARTMENT_ID in (SELECT DP.DEPARTMENT_ID FROM CLIENTPRIVATEPERSON CPP, DISTRIBUTIONPOINT DP "
				+ "WHERE CPP.CLIENT_ID = A.CLIENT_ID AND CPP.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID)"
				+ ") ";
	}

	/**
	 * Single-row read for loadInfo: column 1 is the ID and the remaining 23 columns are read in
	 * exactly this order.
	 */
	private static String getSQLSelectOneRecord() {
		return "select UNIQUERESIDENTIALITEM_ID, BUSINESSUNIT_ID, PRIMARYID,  "
				+ "SEQUENCENUMBER, CLIENT_ID, PRINTDATE, STATUS_ID, STATUSCHANGEDATE,  "
				+ "LASTSTATUS_ID, STAY_ID, LASTSTAYDATE, LASTSTAY_ID, LASTINSCANDATE,  "
				+ "LASTOUTSCANDATE, LASTREWASHDATE, LASTREPAIRDATE, NUMBEROFWASHES,  "
				+ "NUMBEROFREPAIRS, NUMBEROFREWASHES, LASTCHANGEDATE, REMARK, PRICE,  "
				+ "SYSTEMUSER_ID, TIMESTAMP from UNIQUERESIDENTIALITEM where UNIQUERESIDENTIALITEM_ID = ?";
	}

	/**
	 * 24 placeholders, ID first, in the order createOrStore binds when creating.
	 */
	private static String getSQLInsert() {
		return "insert into UNIQUERESIDENTIALITEM ( " + 
				"UNIQUERESIDENTIALITEM_ID,  BUSINESSUNIT_ID, PRIMARYID, " +
				"SEQUENCENUMBER, CLIENT_ID, PRINTDATE,  STATUS_ID, " +
				"STATUSCHANGEDATE, LASTSTATUS_ID, STAY_ID, LASTSTAYDATE,  " +
				"LASTSTAY_ID, LASTINSCANDATE, LASTOUTSCANDATE, LASTREWASHDATE, LASTREPAIRDATE," +
				"  NUMBEROFWASHES, NUMBEROFREPAIRS, NUMBEROFREWASHES, LASTCHANGEDATE," +
				"  REMARK, PRICE, SYSTEMUSER_ID, TIMESTAMP ) " +
				"values ( " + getParams(24) + " )";
	}
	
	/**
	 * 23 SET placeholders in createOrStore's order, then the key in the WHERE clause as the 24th.
	 */
	private static String getSQLUpdate() {
		return  "update UNIQUERESIDENTIALITEM set " +
					"BUSINESSUNIT_ID = ?, PRIMARYID = ?, SEQUENCENUMBER = ?, " +
					"CLIENT_ID = ?, PRINTDATE = ?, STATUS_ID = ?, STATUSCHANGEDATE = ?, " +
					"LASTSTATUS_ID = ?, STAY_ID = ?, LASTSTAYDATE = ?, LASTSTAY_ID = ?, " +
					"LASTINSCANDATE = ?, LASTOUTSCANDATE = ?, LASTREWASHDATE = ?, " +
					"LASTREPAIRDATE = ?, NUMBEROFWASHES = ?, NUMBEROFREPAIRS = ?,  " +
					"NUMBEROFREWASHES = ?, LASTCHANGEDATE = ?, REMARK = ?, PRICE = ?,  " +
					"SYSTEMUSER_ID = ?, TIMESTAMP = ? " + 
					" where UNIQUERESIDENTIALITEM_ID = ? ";
	}

	private static String getSQLDelete() {
		return "delete from UNIQUERESIDENTIALITEM where UNIQUERESIDENTIALITEM_ID = ? ";
	}

	/**
	 * Select of user and timestamp that also locks the row, with FOR UPDATE on Oracle and table
	 * lock hints otherwise; the choice is fixed when the constructor runs.
	 */
	private static String getLockAndGetUpdateInfo() {
		if (isOracleServer())
			return "select SYSTEMUSER_ID, TIMESTAMP from UNIQUERESIDENTIALITEM "
					+ "where UNIQUERESIDENTIALITEM_ID = ? for update ";
		// for SYBASE :
		return "select SYSTEMUSER_ID, TIMESTAMP from UNIQUERESIDENTIALITEM "
				+ "with ( holdlock, rowlock ) where UNIQUERESIDENTIALITEM_ID = ? ";
	}

	/**
	 * Searches both primary and secondary IDs, restricted to the session's business unit; -1 means
	 * no match.
	 */
	public long getUniqueResidentialItemID(Transaction trans, String barcodeStr)
			throws ServerArchipelException {
		return getUniqueResidentialItemID(trans, barcodeStr, true);
	}

	/**
	 * Returns the UNIQUERESIDENTIALITEM ID for the given barcode, searched as
	 * primary and secondary ID, optionally restricted to the current business
	 * unit.
	 * 
	 * @param trans
	 * @param barcodeStr
	 * @param checkBusinessUnit
	 * @return the ID, or -1 if none is found
	 * @throws ServerArchipelException
	 */
	public long getUniqueResidentialItemID(Transaction trans,
			String barcodeStr, boolean checkBusinessUnit)
			throws ServerArchipelException {

		return getUniqueResidentialItemID(trans, barcodeStr, checkBusinessUnit,
				true, true);
	}

	/**
	 * Looks the barcode up first as PRIMARYID, then as SECONDARYID, and returns the first ID
	 * found, or -1. With the INTERNALCALC module and checkBusinessUnit, an item matches only if
	 * its customer has an activity covering its product whose processing or internal processing
	 * business unit is the session's; because that test joins UNIQUERESIDENTIALITEMPRODUCT, items
	 * without a product row never match in that mode. Without the module the item's own business
	 * unit column is compared. If the handler returns after an exception, -1 is returned.
	 */
	public long getUniqueResidentialItemID(Transaction trans,
			String barcodeStr, boolean checkBusinessUnit,
			boolean checkForPrimaryID, boolean checkForSecondaryID)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = "";
		boolean hasINTERNALCALC = false;
		try {
			// A failure asking for the module counts as the module being absent.
			hasINTERNALCALC = AppServer.getInstance().hasModule(
					"INTERNALCALC");
		} catch(Exception e) {
			hasINTERNALCALC = false;
		}

		try {
			if (checkForPrimaryID) {
				if (hasINTERNALCALC && checkBusinessUnit)
					sqlStatement = "SELECT URI.UNIQUERESIDENTIALITEM_ID "
							+ "  FROM UNIQUERESIDENTIALITEM URI, CLIENT C "
							+ " WHERE URI.PRIMARYID = ? "
							+ "   AND URI.CLIENT_ID = C.CLIENT_ID "
							+ "   AND EXISTS (SELECT CA.PROCESSBUSINESSUNIT_ID "
							+ "          FROM CUSTOMERACTIVITIES "
							+ "          CA,                PRODUCTGROUP                 PG,                PRODUCT                      P,                UNIQUERESIDENTIALITEMPRODUCT URIP         "
							+ " WHERE CA.CUSTOMER_ID = C.CUSTOMER_ID "
							+ "           AND CA.ACTIVITY_ID = PG.ACTIVITY_ID "
							+ "           AND PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID "
							+ "           AND P.PRODUCT_ID = URIP.PRODUCT_ID "
							+ "           AND URIP.UNIQUERESIDENTIALITEM_ID = URI.UNIQUERESIDENTIALITEM_ID "
							+ "           AND (CA.PROCESSBUSINESSUNIT_ID = ? OR "
							// In case of Internal, we take into account the BU
							// processing the product
							+ "               CA.INTERNALPROCESSINGBU_ID = ?)) ";
				else {
					sqlStatement = "SELECT URI.UNIQUERESIDENTIALITEM_ID "
							+ "FROM UNIQUERESIDENTIALITEM URI "
							+ "WHERE URI.PRIMARYID = ? ";
					if (checkBusinessUnit)
						sqlStatement += " AND URI.BUSINESSUNIT_ID = ? ";
				}

				stmt = con.prepareStatement(sqlStatement);
				stmt.setString(1, barcodeStr);
				// Parameter 2 is the session business unit in both query forms; parameter 3 exists
				// only in the INTERNALCALC form and takes the same ID, so either business unit
				// column of the activity can match.
				if (checkBusinessUnit) {
					stmt.setLong(2, getSession().getCurrentBusinessUnit()
									.getID());
					// In case of Internal, we take into account the BU
					// processing the product
					if (hasINTERNALCALC) {
						stmt.setLong(3, getSession().getCurrentBusinessUnit().getID());
					}
				}

				rs = stmt.executeQuery();
				// Only the first row is used; when several items share the barcode, which one
				// comes back depends on the database's row order.
				if (rs.next())
					return rs.getLong(1);

				// The primary-ID cursor is closed before stmt and rs are reused for the secondary
				// lookup.
				DbUtils.close(rs, stmt);
			}

			// With the secondary lookup turned off, a missed primary lookup ends here with -1.
			if (!checkForSecondaryID)
				return -1;

			if (hasINTERNALCALC && checkBusinessUnit)
				sqlStatement = "SELECT SRI.UNIQUERESIDENTIALITEM_ID "
						+ "  FROM SECONDARYIDRESIDENTIALITEM SRI, UNIQUERESIDENTIALITEM URI, CLIENT C "
						+ " WHERE SRI.SECONDARYID = ? "
						+ "   AND SRI.UNIQUERESIDENTIALITEM_ID = URI.UNIQUERESIDENTIALITEM_ID "
						+ "   AND URI.CLIENT_ID = C.CLIENT_ID "
						+ "   AND EXISTS (SELECT CA.PROCESSBUSINESSUNIT_ID "
						+ "          FROM CUSTOMERACTIVITIES "
						+ "          CA,                PRODUCTGROUP                 PG,                PRODUCT                      P,                UNIQUERESIDENTIALITEMPRODUCT URIP         "
						+ " WHERE CA.CUSTOMER_ID = C.CUSTOMER_ID "
						+ "           AND CA.ACTIVITY_ID = PG.ACTIVITY_ID "
						+ "           AND PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID "
						+ "           AND P.PRODUCT_ID = URIP.PRODUCT_ID "
						+ "           AND URIP.UNIQUERESIDENTIALITEM_ID = URI.UNIQUERESIDENTIALITEM_ID "
						+ "           AND (CA.PROCESSBUSINESSUNIT_ID = ? OR "
						// In case of Internal, we take into account the BU
						// processing the product
						+ "               CA.INTERNALPROCESSINGBU_ID = ?))";
			else {
				sqlStatement = "SELECT SRI.UNIQUERESIDENTIALITEM_ID "
						+ "FROM SECONDARYIDRESIDENTIALITEM SRI "
						+ "WHERE SRI.SECONDARYID = ? ";
				if (checkBusinessUnit)
					sqlStatement += " AND SRI.BUSINESSUNIT_ID = ? ";
			}
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, barcodeStr);
			if (checkBusinessUnit) {
				stmt.setLong(2, getSession().getCurrentBusinessUnit().getID());
				// In case of Internal, we take into account the BU
				// processing the product
				if (hasINTERNALCALC) {
					stmt.setLong(3, getSession().getCurrentBusinessUnit().getID());
				}
			}
			rs = stmt.executeQuery();
			if (rs.next())
				return rs.getLong(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return -1;
	}

	/**
	 * Checks whether the barcode belongs to the customer as a primary or secondary ID; if not, or
	 * after a handled exception, it returns ERROR. If it does, it returns the product code of the
	 * first item whose PRIMARYID is the barcode and that has a product row, with no customer
	 * filter in that second query, or an empty string when there is none. A match found only
	 * through a secondary ID therefore gives the empty string.
	 */
	public String checksForImportProdAssign(Transaction trans,
			String barcodeStr, long custID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PreparedStatement stmt2 = null;
		ResultSet rs2 = null;
		String sqlStatement = "";
		String msgResult = "";
		try {
			// first check for existing barcodeStr in customer
			sqlStatement = " SELECT UNIQUERESIDENTIALITEM_ID FROM UNIQUERESIDENTIALITEM U, "
					+ " CLIENT CL "
					+ "  WHERE U.PRIMARYID = ? AND "
					+ "  U.CLIENT_ID  = CL.CLIENT_ID "
					+ " AND  CL.CUSTOMER_ID  = ? "
					+ "  UNION  "
					+ "   SELECT S.UNIQUERESIDENTIALITEM_ID FROM SECONDARYIDRESIDENTIALITEM S,  "
					+ " UNIQUERESIDENTIALITEM UR, "
					+ " CLIENT CL  "
					+ " WHERE S.SECONDARYID = ? AND  "
					+ "  S.UNIQUERESIDENTIALITEM_ID = UR.UNIQUERESIDENTIALITEM_ID AND  "
					+ "  UR.CLIENT_ID = CL.CLIENT_ID  "
					+ "  AND CL.CUSTOMER_ID = ? ";
			// end check
			stmt = con.prepareStatement(sqlStatement);
			// Barcode and customer are bound twice because each half of the UNION repeats the test
			// for one ID kind.
			stmt.setString(1, barcodeStr);
			stmt.setLong(2, custID);
			stmt.setString(3, barcodeStr);
			stmt.setLong(4, custID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				sqlStatement = " SELECT UI.UNIQUERESIDENTIALITEM_ID, P.CODE FROM UNIQUERESIDENTIALITEM UI, "
						+ " UNIQUERESIDENTIALITEMPRODUCT UIP  , PRODUCT P "
						+ " WHERE UI.UNIQUERESIDENTIALITEM_ID = UIP.UNIQUERESIDENTIALITEM_ID AND "
						+ " UI.PRIMARYID = ? AND P.PRODUCT_ID = UIP.PRODUCT_ID ";

				stmt2 = con.prepareStatement(sqlStatement);
				stmt2.setString(1, barcodeStr);

				rs2 = stmt2.executeQuery();
				if (rs2.next()) {
					msgResult = rs2.getString(2);
					return msgResult;
				} else {

					return msgResult;
				}

			} else {

				return "ERROR";

			}
			// end second check
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Both cursor pairs are closed; the second pair exists only when the customer check
			// passed.
			DbUtils.close(rs, stmt);

			try {
				if (rs2 != null)
					rs2.close();
				if (stmt2 != null)
					stmt2.close();

			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}

		return "ERROR";
	}

	/**
	 * Returns an ArrayList of all products from unique residential items
	 * sorted by code.
	 * 
	 * @param trans
	 *            trasnaction to work in.
	 * @param customerID
	 *            long - ID of the customer we want to filter for.
	 * @return ArrayList
	 * @throws ServerArchipelException
	 */
	public ArrayList getAllProductsPerCustomerForResidentialItems(
			Transaction trans, long customerID) throws ServerArchipelException {
		// Products come from the customer's product list entries that are active today, flagged
		// codeuniquely and of merchandise type 5, each once and with its description in the
		// session language. An empty list means none were found; null is returned if the handler
		// returns after an exception.
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sqlStatement = "";
		ArrayList all = new ArrayList(); // initialize

		try {
			Date today = new Date(System.currentTimeMillis());
			// select all products from productlistpercustomer table which have
			// residential items
			sqlStatement = "select distinct p.product_id, "
					+ "p.code, "
					+ "       (select PD.DESCRIPTION from PRODUCT_DESC pd where PD.PRODUCT_ID = P.PRODUCT_ID and PD.LANGUAGE_ID = ?) "
					+ "from productlistpercustomer plpc, product p "
					+ "where plpc.product_id = p.product_id "
					+ "      and plpc.customer_id = ? "
					+ "      and plpc.dateactive <= ? "
					+ "      and plpc.dateinactive > ? "
					+ "      and plpc.codeuniquely = 'Y' "
					+ "      and plpc.product_id = p.product_id "
					+ "      and p.typeofmerchandise = 5 order by p.code";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			stmt.setLong(2, customerID);
			// today is bound twice so an entry counts from its dateactive day inclusive and stops
			// on its dateinactive day: an entry with dateinactive equal to today is already
			// excluded.
			stmt.setDate(3, today);
			stmt.setDate(4, today);

			rs = stmt.executeQuery();
			while (rs.next()) {
				// we have at least one record
				// create new product
				Product p = new Product(rs.getLong(1));
				p.setCode(rs.getString(2));
				p.addDescription(new DescriptionObject('X', getSession()
						.getCurrentLanguage(), rs.getString(3)));
				// add product to all
				all.add(p);
			}
			// all is ready
			return all;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null; // returning null if we have exception
	}

	/**
	 * Returns an ArrayList of all products from unique residential items
	 * sorted by code.
	 * 
	 * @param trans
	 *            trasnaction to work in.
	 * @param clientID
	 *            long - ID of the client we want to filter for.
	 * @return ArrayList
	 * @throws ServerArchipelException
	 */
	public ArrayList getAllProductsPerClientForResidentialItems(
			Transaction trans, long clientID) throws ServerArchipelException {
		// The language is bound first and the client second, so the description subselect from the
		// two-argument getCFsDescriptionSubSelect holds the only other placeholder. Products are
		// those on any of the client's items with a product row, each listed once, ordered by
		// code; null comes back if the handler returns after an exception.
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sqlStatement = "";
		ArrayList all = new ArrayList(); // initialize

		try {
			// select all products of the unique residential items of the client
			sqlStatement = "  select p.product_id,          p.code, "
					+ getCFsDescriptionSubSelect("p.product_id", "product")
					+ "    from product p "
					+ "   where p.product_id in "
					+ "         (select distinct urip.product_id "
					+ "            from uniqueresidentialitem        uri, "
					+ "                 uniqueresidentialitemproduct urip "
					+ "           where uri.client_id = ? "
					+ "             and urip.uniqueresidentialitem_id = "
					+ "                 uri.uniqueresidentialitem_id) "
					+ "   order by p.code ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			stmt.setLong(2, clientID);

			rs = stmt.executeQuery();
			while (rs.next()) {
				// we have at least one record
				// create new product
				Product p = new Product(rs.getLong(1));
				p.setCode(rs.getString(2));
				p.addDescription(new DescriptionObject('X', getSession()
						.getCurrentLanguage(), rs.getString(3)));
				// add product to all
				all.add(p);
			}
			// all is ready
			return all;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null; // returning null if we have exception
	}

	/**
	 * Maps a SelectionCriteria property to the SQL expression used in generated WHERE terms. The
	 * aliases fit getSQLSelectAll (A, B, C, D, F, P, S, STATUS) and, for DPR, the query of
	 * getUniqueGarmentsForWeb, so a property only works in a query that defines its alias; C is
	 * the customer in getSQLSelectAll but the client in getUniqueGarmentsForWeb. Any other name
	 * throws IllegalArgumentException.
	 */
	public String getDBColumnByProperty(String property) {
		if (property.equals("client"))
			return "A.CLIENT_ID";

		if (property.equals("businessunit"))
			return "A.BUSINESSUNIT_ID";

		if (property.equals("primaryid"))
			return "A.PRIMARYID";

		if (property.equals("status"))
			return "A.STATUS_ID";

		if (property.equals("ID"))
			return "a.uniqueresidentialitem_id";
		if (property.equals("customernumber"))
			return "C.CUSTOMERNUMBER";
		if (property.equals("customer"))
			return "C.CUSTOMER_ID";
		if (property.equals("departmentnumber"))
			return "D.DEPARTMENTNUMBER";
		if (property.equals("clientNumber"))
			return "B.CLIENTNUMBER";

		if (property.equals("product_code") || property.equals("code"))
			return "P.CODE";
		if (property.equals("size_code"))
			return "S.CODE";

		if (property.equals("flag_id"))
			return "F.FLAG_ID";

		if (property.equals("startDate"))
			return "F.STARTDATE";

		// trunc drops the time of day so a date criterion matches every scan on that day.
		if (property.equals("lastInScanDate"))
			return "trunc(A.lastinscandate)";

		if (property.equals("lastOutScanDate"))
			return "trunc(A.lastoutscandate)";

		if (property.equals("name"))
			return "C.NAME";

		if (property.equals("clientResidentNumber"))
			return "C.CLIENTNUMBER";

		if (property.equals("adminNumber"))
			return "C.ADMINNUMBER";

		if (property.equals("searchName"))
			return "C.SEARCHNAME";

		if (property.equals("departmentRoomNo"))
			return "DPR.ROOMNUMBER";
		

		// description maps to a whole subselect with the session language written in as a literal,
		// so it adds no bind variable of its own.
		if (property.equals("description"))
			return getCFsDescriptionSubSelect("P.PRODUCT_ID",
					"PRODUCT", String.valueOf(getSession()
							.getCurrentLanguage().getID()));

		if (property.equals("status_code"))
			return "STATUS.CODE";

		throw new IllegalArgumentException("Wrong property : " + property);
	}

	/**
	 * Finds the finishing methods allowed for a product, size and client. The customer's product
	 * list is searched for the exact size and, if that finds nothing, for the size coded '*'. When
	 * the client has its own finishing methods only those present in both lists are kept;
	 * otherwise the product list result stands. Each kept method is then fully loaded; null comes
	 * back if the handler returns after an exception.
	 */
	public ArrayList getAllFinishingMethods(Transaction trans,
			long product_ID, long sizeDefinition_ID, long client_ID)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sqlStatement = "";
		// lists of possible finishing methods for given product, size and
		// client
		ArrayList allFromPLPC = new ArrayList();
		ArrayList allFromCFM = new ArrayList();

		try {

			Date today = new Date(System.currentTimeMillis());

			// select finishing methods for given product, size and client
			// from productlistpercustomer table
			sqlStatement = "SELECT DISTINCT plpc.finishingmethod_id "
					+ "FROM productlistpercustomer plpc, client cl "
					+ "WHERE cl.client_id = ? AND plpc.customer_id = cl.customer_id "
					+ "AND plpc.product_id = ? AND plpc.sizedefinition_id = ? "
					+ "AND plpc.dateactive <= ?  AND plpc.dateinactive > ?  AND plpc.codeuniquely = 'Y'";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, client_ID);
			stmt.setLong(2, product_ID);
			stmt.setLong(3, sizeDefinition_ID);
			stmt.setDate(4, today);
			stmt.setDate(5, today);

			rs = stmt.executeQuery();
			while (rs.next()) {
				FinishingMethod fm = new FinishingMethod(rs.getLong(1));
				allFromPLPC.add(fm);
			}

			// Fallback to the wildcard size: when the product has no active entry for this size
			// but one for the size coded '*', the '*' entry's methods are used.
			if (allFromPLPC.size() == 0) // nothing found when selecting finishing
				// method, we should search for product with any
				// size
			{
				sqlStatement = "SELECT DISTINCT plpc.finishingmethod_id "
						+ "FROM productlistpercustomer plpc, sizedefinition sd, client cl "
						+ "WHERE cl.client_id = ? AND plpc.customer_id = cl.customer_id "
						+ "AND plpc.product_id = ? AND plpc.sizedefinition_id = sd.sizedefinition_id "
						+ "AND sd.code = '*' AND plpc.dateactive <= ?  AND plpc.dateinactive > ?  AND plpc.codeuniquely = 'Y'";
				stmt.close();
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, client_ID);
				stmt.setLong(2, product_ID);
				stmt.setDate(3, today);
				stmt.setDate(4, today);

				rs = stmt.executeQuery();
			}

			// If the exact-size query found rows, rs is already past its end and this loop adds
			// nothing; after the fallback it collects the '*' rows.
			while (rs.next()) {
				FinishingMethod fm = new FinishingMethod(rs.getLong(1));
				allFromPLPC.add(fm);
			}

			// searching for finishing method in client finishing methods
			// select finishing methods for this client
			// from clientfinishingmethod table
			sqlStatement = "SELECT DISTINCT cfm.finishingmethod_id "
					+ "FROM clientfinishingmethod cfm WHERE cfm.client_id = ?";
			// The previous statement is closed before stmt is reused for the client's own
			// finishing methods.
			stmt.close();
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, client_ID);

			rs = stmt.executeQuery();
			while (rs.next()) {
				FinishingMethod fm = new FinishingMethod(rs.getLong(1));
				allFromCFM.add(fm);
			}

			ArrayList resultList = null;

			// The intersection uses ArrayList.contains, so matching depends on
			// FinishingMethod.equals. Example: product list {1, 2, 3} and client list {2, 5} give
			// {2}; an empty client list keeps {1, 2, 3}.
			if (allFromCFM.isEmpty()) // no client finishing methods are
				// available
				resultList = allFromPLPC;
			else // we should intersect products from ProductListPerCustomer
				// with allFromCFM list
			{
				resultList = new ArrayList();
				Iterator i = allFromPLPC.iterator();
				while (i.hasNext()) {
					Object o = i.next();
					if (allFromCFM.contains(o))
						resultList.add(o);
				}
			}

			// Only the returned methods are loaded, in place on the same objects.
			Iterator i = resultList.iterator();
			while (i.hasNext()) {
				FinishingMethod fm = (FinishingMethod) i.next();
				pdFinishingMethod.load(trans, fm);
			}

			// all is ready
			return resultList;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null; // returning null if we have exception
	}

	/**
	 * Loads secondary ID(if any) for unique residential item with primary ID given
	 * 
	 * @param trans
	 *            Transaction
	 * @param uniqueItem
	 *            UniqueResidentialItem
	 * @throws ServerArchipelException
	 */
	public void loadSecondaryIDInfo(Transaction trans,
			UniqueResidentialItem uniqueItem) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			con = trans.getConnection();
			stmt = con
					.prepareStatement("SELECT SECONDARYID FROM SECONDARYIDRESIDENTIALITEM "
							+ "WHERE UNIQUERESIDENTIALITEM_ID = ?");
			stmt.setLong(1, uniqueItem.getID());
			rs = stmt.executeQuery();
			// Only the first secondary row is used; without one, the item's secondary ID keeps
			// whatever value it had.
			if (rs.next()) {
				String secondaryID = rs.getString(1);
				uniqueItem.setSecondaryid(secondaryID);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Changes the primary or secondary code for unique item with given id
	 * 
	 * @param trans
	 *            Transaction
	 * @param id
	 *            long
	 * @param newIDCode
	 *            String
	 * @param isPrimary
	 *            true to change the primary ID, false for the secondary ID
	 * @throws ServerArchipelException
	 */
	public void changeUniqueItemIDCode(Transaction trans, long id,
			String newIDCode, boolean isPrimary) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;

		try {
			con = trans.getConnection();

			String sqlStatement = "";

			// Both statements have the same four placeholders, so one binding sequence serves
			// either table. The secondary update changes every secondary row of the item, and none
			// when it has no secondary row yet; addSecondaryID creates one.
			if (isPrimary)
				sqlStatement = "UPDATE UNIQUERESIDENTIALITEM SET PRIMARYID = ?, SYSTEMUSER_ID = ?, "
						+ "TIMESTAMP = ? "
						+ " WHERE UNIQUERESIDENTIALITEM_ID = ? ";
			else
				sqlStatement = "UPDATE SECONDARYIDRESIDENTIALITEM SET SECONDARYID = ?, "
						+ "SYSTEMUSER_ID = ?, "
						+ "TIMESTAMP = ? "
						+ " WHERE UNIQUERESIDENTIALITEM_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, newIDCode);
			stmt.setLong(2, trans.getSysUserID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, id);

			stmt.execute();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Adds secondary ID for unique item with given id
	 * 
	 * @param trans
	 *            Transaction
	 * @param id
	 *            long
	 * @param newIDCode
	 *            String
	 * @throws ServerArchipelException
	 */
	public void addSecondaryID(Transaction trans, long id, String newIDCode)
			throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;

		try {
			con = trans.getConnection();

			String sqlStatement = " insert into SECONDARYIDRESIDENTIALITEM (UNIQUERESIDENTIALITEM_ID, BUSINESSUNIT_ID, "
					+ "SECONDARYID, SYSTEMUSER_ID, TIMESTAMP) "
					+ "values ( ?, ?, ?, ?, ?) ";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, id);
			// The new secondary ID is recorded under the session's business unit, the column that
			// getUniqueResidentialItemID compares when it restricts secondary lookups by business
			// unit without INTERNALCALC.
			stmt.setLong(2, getSession().getCurrentBusinessUnit().getID());
			stmt.setString(3, newIDCode);
			stmt.setLong(4, trans.getSysUserID());
			stmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));

			stmt.execute();

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Returns the item's primary ID or its first secondary ID; null when none exists or the
	 * handler returns after an exception.
	 */
	public String getPrimaryOrSecondaryID(Transaction trans, long id,
			boolean primary) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			con = trans.getConnection();

			String sqlStatement = "";

			if (primary)
				sqlStatement = "SELECT PRIMARYID FROM UNIQUERESIDENTIALITEM "
						+ "WHERE UNIQUERESIDENTIALITEM_ID = ? ";
			else
				sqlStatement = "SELECT SECONDARYID FROM SECONDARYIDRESIDENTIALITEM "
						+ "WHERE UNIQUERESIDENTIALITEM_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, id);

			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getString(1);
			}

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return null;
	}

	/**
	 * Returns the next value of the given sequence, as a String.
	 * 
	 * @param trans -
	 *            ServerArchipel Transaction used to get a connection
	 * @param seqName -
	 *            name of the sequence
	 * @return the next value of the sequence in String format, or "" on error
	 */
	public String getStringSequenceNextVal(Transaction trans, String seqName)
			throws Exception {
		// Returns an empty string when getting the connection or the sequence value fails and the
		// handler returns.
		Connection conn = null;

		try {
			conn = trans.getConnection();
			return getStringSequenceNextVal(conn, seqName);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}

		return "";
	}

	public String getStringSequenceNextVal(Connection conn, String seqName)
			throws SQLException {
		// The inherited numeric sequence value is turned into text by string concatenation.
		return super.getSequenceNextVal(conn, seqName) + ""; // convert to
																// String
	}

	/**
	 * Returns the latest scan record of the item link uid; -1 as scan ID means none is given.
	 */
	public ClientDeliveryNoteLineScan getProductionInformation(Transaction trans,
			long uid) throws ServerArchipelException {
		return getProductionInformation(trans, uid, -1);
	}

	/**
	 * Returns the ClientDeliveryNoteLineScan for a uid (the latest one) or for
	 * the given ClientDeliveryNoteLineScan ID, with its in and out scanned
	 * delivery notes.
	 * 
	 * @param trans
	 *            ServerArchipel Transaction
	 * @param uid
	 *            the ID of the UniqueResidentialItemLink
	 * @param clientDeliveryNoteLineScan_ID
	 *            the ID of the ClientDelNoteLineScan, used when uid is not positive
	 * 
	 * @return ClientDeliveryNoteLineScan or null if none is found
	 * 
	 * @throws ServerArchipelException
	 */
	public ClientDeliveryNoteLineScan getProductionInformation(Transaction trans,
			long uid, long clientDeliveryNoteLineScan_ID)
			throws ServerArchipelException {

		// allow calls for which uid = -1
		if (clientDeliveryNoteLineScan_ID <= 0 && uid <= 0)
			return null;

		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ClientDeliveryNoteLineScan ls = null;
		long id;

		try {
			con = trans.getConnection();

			// Columns 8 and 9 hold the note IDs of the in-scan and out-scan lines, taken from
			// inside each outer-joined group of line, note and batch; the follow-up queries below
			// use them.
			String sqlStatement = "select s.clientdelnotelinescan_id,\n"
					+ "       s.uniqueresidentialitem_link_id,\n"
					+ "       s.inscanclientdelnoteline_id,\n"
					+ "       s.outscanclientdelnoteline_id,\n"
					+ "       s.inscantimestamp,\n"
					+ "       s.outscantimestamp,\n"
					+ "       s.delayed,\n"
					+ "       icl.clientdeliverinote_id,\n"
					+ "       ocl.clientdeliverinote_id,\n"
					+ "       u.primaryid\n"
					+ "  from uniqueresidentialitem u, clientdelnotelinescan s\n"
					+ "  left outer join (clientdeliverynoteline icl \n"
					+ "                        join (clientdeliverynote cdni join batch bi on cdni.batch_id = bi.batch_id) \n"
					+ "                        on icl.clientdeliverinote_id = cdni.clientdeliverynote_id) \n"
					+ "                   on icl.clientdeliverynoteline_id = s.inscanclientdelnoteline_id \n"
					+ "  left outer join (clientdeliverynoteline ocl \n"
					+ "                        join (clientdeliverynote cdno join batch bo on cdno.batch_id = bo.batch_id) \n"
					+ "                        on ocl.clientdeliverinote_id = cdno.clientdeliverynote_id) \n"
					+ "                   on ocl.clientdeliverynoteline_id = s.outscanclientdelnoteline_id \n"
					+ " where s.uniqueresidentialitem_link_id = u.uniqueresidentialitem_id\n"
					+ "   and s.clientdelnotelinescan_id = ";

			// A positive uid wins over the scan ID: the subselect picks the highest scan ID of
			// that link as the latest. Otherwise the given scan ID is compared directly; both
			// forms have one placeholder, and both values non-positive has already returned null.
			if (uid > 0) {
				sqlStatement += "(select max(c.clientdelnotelinescan_id) from clientdelnotelinescan c "
						+ "where c.uniqueresidentialitem_link_id = ?)";
			} else {
				sqlStatement += " ? ";
			}

			stmt = con.prepareStatement(sqlStatement);

			if (uid > 0) {
				stmt.setLong(1, uid);
			} else {
				stmt.setLong(1, clientDeliveryNoteLineScan_ID);
			}
			rs = stmt.executeQuery();

			if (!rs.next())
				return null;

			id = rs.getLong(1);
			ls = new ClientDeliveryNoteLineScan(id);

			UniqueResidentialItem ui = new UniqueResidentialItem(rs.getLong(2));
			ui.setPrimaryid(rs.getString(10));

			ls.setUniqueResidentialItem(ui);

			id = rs.getLong(3);
			// A NULL in-scan line leaves the record without in-scan data; otherwise the line gets
			// a note that holds only its ID from column 8.
			if (rs.wasNull()) {
				ls.setInscanClientDeliveryNoteLine(null);
			} else {
				ls
						.setInscanClientDeliveryNoteLine(new ClientDeliveryNoteLine(
								id));
				ls
						.getInscanClientDeliveryNoteLine()
						.setClientDeliveryNote(
								new ClientDeliveryNote(rs.getLong(8)));
			}
			id = rs.getLong(4);
			if (rs.wasNull()) {
				ls.setOutscanClientDeliveryNoteLine(null);
			} else {
				ls
						.setOutscanClientDeliveryNoteLine(new ClientDeliveryNoteLine(
								id));
				ls
						.getOutscanClientDeliveryNoteLine()
						.setClientDeliveryNote(
								new ClientDeliveryNote(rs.getLong(9)));
			}

			Timestamp inTimestamp = rs.getTimestamp(5);
			if (rs.wasNull()) {
				ls.setInscanTimestamp(null);
			} else {
				ls.setInscanTimestamp(inTimestamp);
			}

			Timestamp outTimestamp = rs.getTimestamp(6);
			if (rs.wasNull()) {
				ls.setOutscanTimestamp(null);
			} else {
				ls.setOutscanTimestamp(outTimestamp);
			}

			// delayed is true only for the exact value Y; NULL or anything else gives false.
			ls.setDelayed("Y".equals(rs.getString(7)));

			// add additional delivery note and batch information if it exists
			sqlStatement = "select d.clientdeliverynotenumber, b.batch_id, b.year, b.week, b.batchnumber, d.closingdate, b.batchcode "
					+ "from clientdeliverynote d, batch b "
					+ "where d.clientdeliverynote_id = ? "
					+ "      and d.batch_id = b.batch_id ";
			// Note number, closing date and batch data are fetched per line with the same query
			// text. If no row comes back, the line itself is set to null, so callers see either a
			// line with full note and batch data or no line.
			if (ls.getInscanClientDeliveryNoteLine() != null) {
				DbUtils.close(stmt);
				DbUtils.close(rs);
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, ls.getInscanClientDeliveryNoteLine().getClientDeliveryNote().getID());
				rs = stmt.executeQuery();
				if (rs.next()) {
					ls.getInscanClientDeliveryNoteLine().getClientDeliveryNote().setNoteNumber(rs.getLong(1));
					ls.getInscanClientDeliveryNoteLine().getClientDeliveryNote().setBatch(new Batch(rs.getLong(2)));
					ls.getInscanClientDeliveryNoteLine().getClientDeliveryNote().getBatch().setYear(rs.getInt(3));
					ls.getInscanClientDeliveryNoteLine().getClientDeliveryNote().getBatch().setWeek(rs.getInt(4));
					ls.getInscanClientDeliveryNoteLine().getClientDeliveryNote().getBatch().setBatchNumber(rs.getLong(5));
					ls.getInscanClientDeliveryNoteLine().getClientDeliveryNote().setClosingDate(rs.getTimestamp(6));
					ls.getInscanClientDeliveryNoteLine().getClientDeliveryNote().getBatch().setBatchCode(rs.getString(7));
				} else {
					ls.setInscanClientDeliveryNoteLine(null);
				}
			}
			if (ls.getOutscanClientDeliveryNoteLine() != null) {
				DbUtils.close(stmt);
				DbUtils.close(rs);
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, ls.getOutscanClientDeliveryNoteLine().getClientDeliveryNote().getID());
				rs = stmt.executeQuery();
				if (rs.next()) {
					ls.getOutscanClientDeliveryNoteLine().getClientDeliveryNote().setNoteNumber(rs.getLong(1));
					ls.getOutscanClientDeliveryNoteLine().getClientDeliveryNote().setBatch(new Batch(rs.getLong(2)));
					ls.getOutscanClientDeliveryNoteLine().getClientDeliveryNote().getBatch().setYear(rs.getInt(3));
					ls.getOutscanClientDeliveryNoteLine().getClientDeliveryNote().getBatch().setWeek(rs.getInt(4));
					ls.getOutscanClientDeliveryNoteLine().getClientDeliveryNote().getBatch().setBatchNumber(rs.getLong(5));
					ls.getOutscanClientDeliveryNoteLine().getClientDeliveryNote().setClosingDate(rs.getTimestamp(6));
					ls.getOutscanClientDeliveryNoteLine().getClientDeliveryNote().getBatch().setBatchCode(rs.getString(7));
				} else {
					ls.setOutscanClientDeliveryNoteLine(null);
				}
			}

			return ls;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return null;
	}

	/**
	 * Latest in-scan delivery note of the link uid, or null.
	 */
	public ClientDeliveryNote getLastInScanDeliveryNote(Transaction trans, long uid)
			throws ServerArchipelException {
		return getLastScanDelNote(trans, uid, true);
	}
	
	/**
	 * Latest out-scan delivery note of the link uid, or null.
	 */
	public ClientDeliveryNote getLastOutScanDeliveryNote(Transaction trans, long uid)
		throws ServerArchipelException {
		return getLastScanDelNote(trans, uid, false);
	}	
	
	/**
	 * The in flag only switches the scan column used in the join, inscanclientdelnoteline_id or
	 * outscanclientdelnoteline_id. Rows are ordered by scan ID descending and only the first is
	 * read, so the note of the highest-numbered scan with such a line comes back with its delivery
	 * date, number, closing date and batch year, week and number. Returns null when nothing
	 * matches or the handler returns after an exception.
	 */
	private ClientDeliveryNote getLastScanDelNote(Transaction trans, long uid, boolean in) 
		throws ServerArchipelException {
		
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			con = trans.getConnection();

			String sqlStatement = 
					"select cdl.clientdeliverinote_id, cdn.deliverydate, cdn.clientdeliverynotenumber, cdn.closingdate, cdn.batch_id, b.year, b.week, b.batchnumber "
					+ "from clientdelnotelinescan cdns, clientdeliverynoteline cdl, clientdeliverynote cdn, batch b "
					+ "where cdns.uniqueresidentialitem_link_id = ? "
					+ "and cdns." + (in ? "in" : "out") + "scanclientdelnoteline_id = cdl.clientdeliverynoteline_id "
					+ "and cdl.clientdeliverinote_id = cdn.clientdeliverynote_id "
					+ "and cdn.batch_id = b.batch_id "
					+ "order by cdns.clientdelnotelinescan_id desc";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, uid);
			rs = stmt.executeQuery();
			if(!rs.next()) { // surprising...
				return null;
			}
			
			int index = 1;
			ClientDeliveryNote cdn = new ClientDeliveryNote(rs.getLong(index++));
			cdn.setDeliveryDate(rs.getDate(index++));
			cdn.setNoteNumber(rs.getLong(index++));
			cdn.setClosingDate(rs.getTimestamp(index++));
			cdn.setBatch(new Batch(rs.getLong(index++)));
			cdn.getBatch().setYear(rs.getInt(index++));
			cdn.getBatch().setWeek(rs.getInt(index++));
			cdn.getBatch().setBatchNumber(rs.getLong(index++));
			return cdn;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * Returns the description of the item's business unit, or an empty string when the item or its
	 * business unit row is missing or the handler returns after an exception.
	 */
	public String getBusinessUnit(Transaction trans, long uriID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			con = trans.getConnection();

			String sqlStatement = "select b.description "
					+ "from uniqueresidentialitem a , businessunit b "
					+ "where a.uniqueresidentialitem_id = ? "
					+ "and a.businessunit_id = b.businessunit_id";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, uriID);

			rs = stmt.executeQuery();

			if (!rs.next())
				return "";

			return rs.getString(1);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return "";
	}

	/**
	 * Counts without a presort filter; the -1 is below the positive values that add one.
	 */
	public int countItemsScannedInForBatch(Transaction trans, long batchID)	throws ServerArchipelException {
		return countItemsScannedInForBatch(trans, batchID, -1);
	}

	/**
	 * Counts scan rows whose in-scan line belongs to a delivery note of the batch, for items
	 * currently in the stay given by AppServer.getStayID(5, 10) and customers whose residential
	 * settings have OUTREGISTRATION 0. An item scanned in twice for the batch therefore counts
	 * twice. A positive presortNumber adds a presort filter whose bind variable sits between the
	 * batch and the setting value.
	 */
	public int countItemsScannedInForBatch(Transaction trans, long batchID, int presortNumber) throws ServerArchipelException {

		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			con = trans.getConnection();

			String sqlStatement = "select count(a.uniqueresidentialitem_id) "
					+ "from uniqueresidentialitem a ,clientdelnotelinescan b, "
					+ "clientdeliverynoteline c , clientdeliverynote d, CUSTOMERRESIDENTIALSETTINGS E "
					+ "where a.stay_id = ? and a.uniqueresidentialitem_id = b.uniqueresidentialitem_link_id "
					+ "and b.inscanclientdelnoteline_id = c.clientdeliverynoteline_id "
					+ "and c.clientdeliverinote_id = d.clientdeliverynote_id "
					+ "and d.batch_id = ? " + (presortNumber > 0 ? "and d.presortnumber = ? " : "")
					+ "AND D.CUSTOMER_LINK_ID = E.CUSTOMER_ID AND E.OUTREGISTRATION = ? ";

			int idx = 1;

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(idx++, AppServer.getInstance().getStayID(
					5, 10, getSession().getLocale()));
			stmt.setLong(idx++, batchID);
			if (presortNumber > 0) {
				stmt.setInt(idx++, presortNumber);
			}
			stmt.setInt(idx++, 0);
			
			rs = stmt.executeQuery();

			if (!rs.next())
				return 0;

			return rs.getInt(1);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return 0;
	}

	/**
	 * Fills uri with its customer's visit address and the department room number, number and
	 * description for out-scanning. A resident client of a customer whose getCustomerClients() is
	 * 0 reaches room and department through the client link; a private-person client of a customer
	 * whose getCustomerClients() is 1 reaches the department through delivery and distribution
	 * points and gets a blank room number. uri must hold a client with a customer that has
	 * residential settings.
	 */
	public void loadInfoForOUTSCAN(Transaction trans,
			UniqueResidentialItem uri) throws Exception {
		String strSQL = "";
		Customer customer = uri.getClient().getCustomer();
		Client client = uri.getClient();

		if (customer.getCustomerResidentialSettings().getCustomerClients() == 0
				&& client instanceof ClientResident)
			strSQL = "SELECT uri.uniqueresidentialitem_id, cl.client_Id, "
					+ "\n       a.street, a.zipcode, a.city,"
					+ "\n       droom.roomnumber,"
					+ "\n       dep.departmentnumber, dep.description,"
					+ "\n       uriprod.product_id, pg.productgroup_id, pg.code, pgdesc.description"
					+ "\nFROM uniqueresidentialitem uri"
					+ "\nLEFT JOIN CLIENT cl ON uri.client_id = cl.client_id"
					+ "\nLEFT JOIN client_link clink ON cl.client_id = clink.client_link_id"
					+ "\nLEFT JOIN customer_link custlink ON clink.customer_link_id = custlink.customer_link_id"
					+ "\nLEFT JOIN customer cust ON custlink.customer_id = cust.customer_id"
					+ "\nLEFT JOIN address a ON cust.visitaddress_id = a.address_id"
					+ "\nLEFT JOIN departmentroom droom ON clink.departmentroom_id = droom.departmentroom_id"
					+ "\nLEFT JOIN department dep ON droom.department_id = dep.department_id"
					+ "\nLEFT JOIN uniqueresidentialitemproduct uriprod ON uri.uniqueresidentialitem_id = uriprod.uniqueresidentialitem_id"
					+ "\nLEFT JOIN product p ON uriprod.product_id = p.product_id"
					+ "\nLEFT JOIN productgroup pg ON p.productgroup_id = pg.productgroup_id"
					+ "\nLEFT JOIN productgroup_desc pgdesc ON pg.productgroup_id = pgdesc.productgroup_id AND pgdesc.language_id = ?"
					+ "\nWHERE uri.uniqueresidentialitem_id = ?";

		if (customer.getCustomerResidentialSettings().getCustomerClients() == 1
				&& client instanceof ClientPrivatePerson)
			strSQL = 
				"SELECT uri.uniqueresidentialitem_id,"+
				"\n       cl.client_Id,"+
				"\n       a.street,"+
				"\n       a.zipcode,"+
				"\n       a.city,"+
				"\n       ' ' as roomnumber,"+
				"\n       dep.departmentnumber,"+
				"\n       dep.description,"+				
				"\n       uriprod.product_id,"+
				"\n       pg.productgroup_id,"+
				"\n       pg.code,"+
				"\n       pgdesc.description\n"+
				"  FROM uniqueresidentialitem uri\n"+
				"  LEFT JOIN CLIENT cl ON uri.client_id = cl.client_id\n"+
				"  LEFT JOIN clientprivateperson cpp ON cl.client_id = cpp.client_id\n"+
				"  LEFT JOIN deliverypoint delp on delp.deliverypoint_id=cpp.deliverypoint_id\n"+
				"  LEFT JOIN  distributionpoint dip on dip.distributionpoint_id=cpp.distributionpoint_id\n"+
				"  LEFT JOIN customer cus ON cus.customer_id=delp.customer_id\n"+
				"  LEFT JOIN  department dep on dep.customer_id=cus.customer_id and dip.department_id=dep.department_id\n"+
				"  LEFT JOIN address a ON cus.visitaddress_id = a.address_id\n"+
				"  LEFT JOIN uniqueresidentialitemproduct uriprod ON uri.uniqueresidentialitem_id = uriprod.uniqueresidentialitem_id\n"+
				"  LEFT JOIN product p ON uriprod.product_id = p.product_id\n"+
				"  LEFT JOIN productgroup pg ON p.productgroup_id = pg.productgroup_id\n"+
				"  LEFT JOIN productgroup_desc pgdesc ON pg.productgroup_id = pgdesc.productgroup_id AND pgdesc.language_id = ?\n"+
				"  WHERE uri.uniqueresidentialitem_id = ?";		

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int index;

		try {
			conn = trans.getConnection();
			stmt = conn.prepareStatement(strSQL);

			// Both queries put the language placeholder, in the product group description join,
			// before the item ID, so one binding serves either.
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			stmt.setLong(2, uri.getID());

			rs = stmt.executeQuery();

			if (rs.next()) {
				// Reading starts at column 3, after item and client IDs: the visit address is
				// columns 3 to 5 and the department data columns 6 to 8.
				index = 3;
				
				// customer visit address (columns street, zipcode, city)
				if (uri.getClient().getCustomer() != null) {
					uri.getClient().getCustomer().setVisitAddress(
							new Address());
					Address visitAddress = uri.getClient().getCustomer().getVisitAddress();
					visitAddress.setStreet(rs.getString(index++));
					visitAddress.setZipCodeNotNull(rs.getString(index++));
					visitAddress.setCity(rs.getString(index++));
				} else
					index += 3;

				// uri department room number
				uri.setDepRoomNumber(rs.getString(index++));
				// uri department number
				uri.setDepNumber(rs.getInt(index++));

				// uri department description
				uri.setDepDescription(rs.getString(index++));

			}

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Counts the customer's items, restricted by mode to one stay for mode 1 or two stays for mode
	 * 2, both obtained from AppServer.getStayID; any other mode counts all the customer's items.
	 * Returns 0 when there is no row or the handler returns after an exception.
	 */
	public int existsURIForCustomerScreenOutscan(Transaction trans, long customer_id, int mode) 
			throws ServerArchipelException {

		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sql = "SELECT count(uri.uniqueresidentialitem_id) "
				         + "FROM uniqueresidentialitem uri, CLIENT client "
				         + "where uri.client_id = client.client_id "
				         + "and client.customer_id = ? ";

		try {
			// mode 1: only in PLANT, mode 2: in PLANT or DELIVERYPOINT
			long stays[] = null;
			if (mode == 2) {
				stays = new long[2];
				stays[0] = AppServer.getInstance().getStayID(5, 70, getSession().getLocale()); //PLANT
				stays[1] = AppServer.getInstance().getStayID(5, 60, getSession().getLocale()); //DELIVERYPOINT
			} else if (mode == 1) {
				stays = new long[1];
				stays[0] = AppServer.getInstance().getStayID(5, 70, getSession().getLocale()); //PLANT
			}
			
			// The stay IDs are written into the IN list as literals; only the customer is a bind
			// variable. Example with stays {a, b}: the loop appends "a," and the last ID closes
			// the list, giving "and uri.stay_id in (a,b) "; with one stay the loop adds nothing
			// and the list is just "(a)".
			if (stays != null) {
				sql += "and uri.stay_id in (";

				StringBuilder sbStays = new StringBuilder();
				for (int j = 0; j < stays.length - 1; j++) {
					ABSUtil.concatenateStringsToStringBuilder(sbStays, new String[] { String.valueOf(stays[j]), "," });
				}
				sql += sbStays.toString();
				sql += stays[stays.length - 1] + ") ";
			}

			con = trans.getConnection();
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, customer_id);
			rs = stmt.executeQuery();		
			
			if (rs.next())
				return rs.getInt(1);

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return 0;
	}

	/**
	 * Fills uisi with the delivery note, batch colour, batch and bulk master batch of the link's
	 * newest in-scan that has no out-scan yet. The inline view sorts such scans by in-scan time
	 * descending and rownum = 1 keeps the first, which works because rownum is applied to the
	 * already sorted inner result. When no open in-scan exists, uisi is left unchanged.
	 */
	public void loadBatchInfo(Transaction trans, URIScanInfo uisi)
			throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// first retrieve the in scan with the latest date and with no matching
		// outscan
		String sql = "SELECT cdn.clientDeliveryNoteNumber,\n"
				+ "       cdn.sequenceNumber,\n"
				+ "       c.screenColor,\n"
				+ "       b.batch_id,\n"
				+ "       b.batchcode,\n"
				+ "       b.batchNumber,\n"
				+ "       b.batchDate,\n"
				+ "       mb.batch_id,\n"
				+ "       mb.batchNumber\n"
				+ "  FROM ClientDeliveryNoteLine cdnl, ClientDeliveryNote cdn, Batch b\n"
				+ "  left outer join Batch mb\n"
				+ "    on b.bulkMasterbatch_id = mb.batch_id, BatchColor c\n"
				+ " WHERE cdn.batch_id = b.batch_id\n"
				+ "   AND b.batchcolor_id = c.batchColor_id\n"
				+ "   AND cdn.clientdeliverynote_id = cdnl.clientDeliveriNote_id\n"
				+ "   AND cdnl.clientDeliveryNoteLine_id =\n"
				+ "       (SELECT lines.id FROM \n"
				+ "       (SELECT cdnls.inscanclientdelnoteline_id id\n"
				+ "          FROM ClientDelNoteLineScan cdnls\n"
				+ "         WHERE cdnls.inscanTimestamp is not null\n"
				+ "           AND cdnls.outscanTimestamp is null\n"
				+ "           AND cdnls.uniqueresidentialitem_link_id = ?\n"
				+ "         ORDER BY cdnls.inscanTimestamp DESC) lines\n"
				+ "         where rownum = 1"+")";
		try {
			con = trans.getConnection();
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, uisi.getId());
			rs = stmt.executeQuery();

			if (rs.next()) {
				int idx = 1;
				uisi.setClientDelNoteNumber(rs.getLong(idx++));
				uisi.setClientDelNoteSeqNumber(rs.getInt(idx++));
				uisi.setBatchColorHexa(rs.getString(idx++));
				uisi.setBatchID(rs.getLong(idx++));
				uisi.setBatchCode(rs.getString(idx++));
				uisi.setBatchNumber(rs.getLong(idx++));
				uisi.setBatchDate(rs.getDate(idx++));
				// A missing master batch is stored as -1 for both ID and number instead of the 0
				// getLong would give.
				long id = rs.getLong(idx++);
				if (!rs.wasNull())
					uisi.setMasterBatchID(id);
				else
					uisi.setMasterBatchID(-1);
				id = rs.getLong(idx++);
				if (!rs.wasNull())
					uisi.setMasterBatchNumber(id);
				else
					uisi.setMasterBatchNumber(-1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Returns the Client information (ID, number and name) for the given unique
	 * residential item
	 * 
	 * @param trans 	trasnaction to work in.
	 * @param uniqueResidentialItemId
	 *            long - ID of the uniqueResidentialItemId we need
	 * @throws ServerArchipelException
	 */
	public Client getClientInfoForUniqueResidentialItem(Transaction trans,
			long uniqueResidentialItemId) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Client client = null;

		try {
			// select client with its name and number
			String sqlStatement = "SELECT c.client_id, c.clientnumber, c.name "
					+ "\nFROM uniqueresidentialitem uri, client c "
					+ "\nWHERE uri.uniqueresidentialitem_id = ? "
					+ "\n      AND uri.client_id = c.client_id";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, uniqueResidentialItemId);

			rs = stmt.executeQuery();

			// Only the first row is used; an item without a client finds no row through the join
			// and gives null.
			if (rs.next()) // we have at least one record
			{
				// create new client
				client = new Client(rs.getLong(1));
				client.setClientNumber(rs.getLong(2));
				client.setName(rs.getString(3));
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return client; // returning null if no record
	}

	/**
	 * Checks a primary ID code within a plant and returns the item ID when exactly one item
	 * matches and passes every check; otherwise a code: -1 none found, -2 more than one, -5 other
	 * customer, -3 other client (clientID -1 skips this test), -4 the item has a product row.
	 * seqOne restricts the search to sequence number 1. The plant is that of the configuration's
	 * business unit when one with a positive ID is set, otherwise webUserPlantID.
	 */
	public long existsUniqueResidentialItemForIDcode(Transaction trans,
			String IDCODE, long webUserPlantID, long clientID, boolean seqOne,
			long customerID, UniqueIdConfiguration foundConfiguration) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long result = -1;
		boolean foundBUFromConfig = foundConfiguration.getBusinessUnit() != null &&
									foundConfiguration.getBusinessUnit().getID() > 0;

		try {
			String sqlStatement = "select uri.uniqueresidentialitem_id,uri.client_id,\n"
					+ "(select urip.uniqueresidentialitem_id from uniqueresidentialitemproduct urip\n"
					+ " where urip.uniqueresidentialitem_id = uri.uniqueresidentialitem_id)\n"
					+",(select c.customer_id from client c where c.client_id = uri.client_id)\n"  
					+ "from uniqueresidentialitem uri,businessunit bu\n"
					+ "where uri.primaryid = ?\n"
					+ (seqOne ? "and uri.sequencenumber = 1\n" : "")
					+ "and uri.businessunit_id = bu.businessunit_id\n";

			// With a configured business unit its plant is found by subselect, so both forms bind
			// a single ID as parameter 2.
			if (foundBUFromConfig)
				sqlStatement +="and bu.plant_id = (select plant_id from businessunit where businessunit_id = ?)";
			else
				sqlStatement +="and bu.plant_id = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, IDCODE);

			if (foundBUFromConfig)
				stmt.setLong(2, foundConfiguration.getBusinessUnit().getID());
			else
				stmt.setLong(2, webUserPlantID);

			rs = stmt.executeQuery();
			int noOfItems = 0;
			long  item_clientID = -1;
			long uniqueProdID = -1;
			long  item_customerID = -1;
			while (rs.next()) {
				// A second row returns -2 at once, so the checks below only ever judge the first
				// row and each continue just ends them with its code. Example: one row with
				// customer 7 while customerID is 8 gives -5, before client and product are looked
				// at.
				if (++noOfItems == 2)
					return -2;
				item_clientID = rs.getLong(2);
				uniqueProdID = rs.getLong(3);
				item_customerID = rs.getLong(4);
				//check if customer matches
				if(item_customerID != customerID)
				{
					result = -5;
					continue;
				}
				//if item's client doesn't match
				if( item_clientID != clientID && clientID != -1 )
				{
					result=-3;
					continue;
				}
				//check if is unique product
				if(uniqueProdID!=0){
					result =-4;
					continue;
				}
				//everything matched
				result = rs.getLong(1);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Same result codes as the primary version, for a SECONDARYID within webUserPlantID and
	 * without a sequence filter; the product test uses wasNull instead of comparing with 0.
	 */
	public long existsSecondaryUniqueResidentialItemForIDcode(Transaction trans,
			String IDCODE, long webUserPlantID, long clientID, long customerID)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long result = -1;

		try {
			String sqlStatement = "select sri.uniqueresidentialitem_id,uri.client_id,\n"
					+ "(select urip.uniqueresidentialitem_id from uniqueresidentialitemproduct urip\n"
					+ "where urip.uniqueresidentialitem_id = sri.uniqueresidentialitem_id)\n"
					+",(select c.customer_id from client c where c.client_id = uri.client_id)\n"
					+ "from secondaryidresidentialitem sri ,businessunit bu,uniqueresidentialitem uri \n"
					+ "where sri.secondaryid = ?\n"
					+ "and bu.businessunit_id = sri.businessunit_id\n"
					+ "and bu.plant_id = ?\n"
					+ "and sri.uniqueresidentialitem_id = uri.uniqueresidentialitem_id";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, IDCODE);
			stmt.setLong(2, webUserPlantID);
			rs = stmt.executeQuery();
			int noOfItems = 0;
			long item_clientID = -1;
			long item_customerID = -1;
			while (rs.next()) {
				if (++noOfItems == 2)
					return -2;
				item_clientID = rs.getLong(2);
				item_customerID = rs.getLong(4);
				//check if customer matches
				if(item_customerID != customerID)
					result = -5;
				//if item's client doesn't match
				else if( item_clientID != clientID && clientID != -1 )
					result=-3;
				else{
				//check if is unique product
					rs.getLong(3);
					if(!rs.wasNull())
						result = -4;
					else
						//everything matched
						result = rs.getLong(1);
				}

			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Returns web DTOs for items matching sc or, with countOnly, a one-element list holding the
	 * count. filters, when it has exactly two entries, is an Integer type and a comma-separated
	 * String; type 1 limits items to the listed stay IDs. Rows are ordered by product description,
	 * then primary ID. If the handler returns after an exception, the list holds what was read, or
	 * is null if never created.
	 */
	public List getUniqueGarmentsForWeb(Transaction trans, SelectionCriteria sc,
			List filters, boolean countOnly) throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List al = null;
		long languageID = getSession().getCurrentLanguage().getID();
		try {
			// a left outer join keeps the garments which have no product; it is
			// used when there is a condition on the ID, otherwise an inner join
			// is used for better performance
			boolean leftOuterJoin = false;
			if (sc.getConditionForField("ID") != null)
				leftOuterJoin = true;

			// get collection of garments within given transaction
			// basic select SQL command
			String sqlStatement = (countOnly ? "select count(1)\n " :

					"select a.uniqueresidentialitem_id,\n"
							+ "       a.primaryid,\n"
							+ "       (select pd.description\n"
							+ "          from product_desc pd\n"
							+ "         where pd.language_id = ?\n"
							+ "           and pd.product_id = p.product_id) product,\n"
							+ "       (select fmd.description\n"
							+ "          from finishingmethod_desc fmd\n"
							+ "         where fmd.language_id = ?\n"
							+ "           and fmd.finishingmethod_id = g.finishingmethod_id),\n"
							+

							"       (select count(fg.code)\n"
							+ "          from flag fg\n"
							+ "         where fg.flag_id in(select fg1.flag_id from uniqueresidentialitemflag fg1 where a.uniqueresidentialitem_id =fg1.uniqueresidentialitem_id\n"
							+ "                             and fg1.startdate <= sysdate)\n"
							+ "           and fg.useinwebapplication = 'Y'),\n"
							+ "       (select max(fg.code)\n"
							+ "          from flag fg\n"
							+ "         where fg.flag_id in(select fg1.flag_id from uniqueresidentialitemflag fg1 where a.uniqueresidentialitem_id =fg1.uniqueresidentialitem_id\n"
							+ "                             and fg1.startdate <= sysdate)\n"
							+ "           and fg.useinwebapplication = 'Y'),\n"

							+

							"       (select sd.description\n"
							+ "          from stay_desc sd\n"
							+ "         where sd.language_id = ?\n"
							+ "           and sd.stay_id = a.stay_id),\n"
							+ "       a.lastinscandate,\n"
							+ "       a.lastoutscandate,\n"

							+

							"       p.code,\n"
							+ "       (select sdd.description\n"
							+ "          from sizedefinition_desc sdd\n"
							+ "         where sdd.language_id = ?\n"
							+ "           and sdd.sizedefinition_id = s.sizedefinition_id),\n"
							+ "       a.numberofwashes,\n" + "       a.price,\n"

							+

							"       (select fd.description\n"
							+ "          from flag_desc fd\n"
							+ "         where fd.language_id = ?\n"
							+ "           and fd.flag_id =\n"
							+ "               (select max(fg.flag_id)\n"
							+ "                  from flag fg\n"
							+ "                 where fg.flag_id in(select fg1.flag_id from uniqueresidentialitemflag fg1 where a.uniqueresidentialitem_id =fg1.uniqueresidentialitem_id\n"
							+ "                             and fg1.startdate <= sysdate)\n"
							+ "                   and fg.useinwebapplication = 'Y')),\n"
							+

							"       (select cd.description\n"
							+ "          from color_desc cd\n"
							+ "         where cd.language_id = ?\n"
							+ "           and cd.color_id = coalesce(e.specificcolor_id, p.color_id)),\n"
							+

							"       (select wpd.description\n"
							+ "          from washingprocess_desc wpd\n"
							+ "         where wpd.language_id = ?\n"
							+ "           and wpd.washingprocess_id =\n"
							+ "               coalesce(e.specificwashingprocess_id, p.washingprocess_id)),\n"
							+ "       c.name,\n"
							+

							"       (select dp.roomnumber\n"
							+ "          from departmentroom dp\n"
							+ "         where dp.departmentroom_id = (select cr.departmentroom_id from clientresident cr where cr.client_id = a.client_id)),\n"
							+

							"       a.numberofrewashes,\n"
							+ "       e.assigndate,\n"
							+

							"       (select ris.clientdeliverynotenumber\n"
							+ "          from residentialitemscan ris\n"
							+ "         where ris.uniqueresidentialitem_link_id =\n"
							+ "               a.uniqueresidentialitem_id\n"
							+ "           and ris.residentialitemscan_id =\n"
							+ "               (select max(ris2.residentialitemscan_id)\n"
							+ "                  from residentialitemscan ris2\n"
							+ "                 where ris2.uniqueresidentialitem_link_id =\n"
							+ "                       a.uniqueresidentialitem_id)),\n"
							+ "       (select ris3.scantimestamp\n"
							+ "          from residentialitemscan ris3\n"
							+ "         where ris3.uniqueresidentialitem_link_id =\n"
							+ "               a.uniqueresidentialitem_id\n"
							+ "           and ris3.residentialitemscan_id =\n"
							+ "               (select max(ris4.residentialitemscan_id)\n"
							+ "                  from residentialitemscan ris4\n"
							+ "                 where ris4.uniqueresidentialitem_link_id =\n"
							+ "                       a.uniqueresidentialitem_id)),\n"
							+ "         a.stay_id,\n"
							+ "         C.CLIENTNUMBER,\n"
							+ "         a.remark\n"

				);

			// The client group is inner-joined to resident and room and then left-joined to the
			// item, so client name, number and room come back NULL for clients that are not
			// residents with a room. where 1=1 lets every later filter begin with AND.
			sqlStatement += "  from uniqueresidentialitem a\n"
					+ (leftOuterJoin ? "left outer join"
							: "inner join")
					+ "(uniqueresidentialitemproduct e\n"
					+ "  left outer join product p on e.product_id = p.product_id\n"
					+ "  left outer join sizedefinition s on e.sizedefinition_id =\n"
					+ "                                      s.sizedefinition_id\n"
					+ "  left outer join finishingmethod g on e.finishingmethod_id =\n"
					+ "                                       g.finishingmethod_id) on a.uniqueresidentialitem_id = e.uniqueresidentialitem_id\n"
					+	"  left outer join ( client c  \n"
					+   "                     inner join  (clientresident clr inner join departmentroom dpr on dpr.departmentroom_id = clr.departmentroom_id )\n"
					+ "                             on clr.client_id= c.client_id\n"
					+ "                     )on a.client_id = c.client_id\n"
					+ "  where 1=1 \n";
			
			List<Long> stayIDs = new ArrayList<Long>();
			if (filters != null && filters.size() == 2)
			{
				// filter on stay IDs given in argument
				int type = (Integer) filters.get(0);
				String values = (String) filters.get(1);
				
				// stays
				if (type == 1) {
					// Each stay ID gets its own placeholder. Example: values "3, 7" gives " AND
					// a.stay_id in (?,?)", with 3 and 7 bound right after the language IDs.
					StringBuilder placeholders = new StringBuilder();
					for (String value : values.split(",")) {
						stayIDs.add(Long.valueOf(value.trim()));
						if (placeholders.length() > 0)
							placeholders.append(",");
						placeholders.append("?");
					}
					sqlStatement += " AND a.stay_id in (" + placeholders + ")\n";
				}
			}
			
			// if selection criteria are given then adding them to WHERE clause
			// in statement
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}

			sqlStatement += (countOnly ? "" : " order by product, a.primaryid");

			stmt = con.prepareStatement(sqlStatement);
			int startIndex =  1;

			// The seven language placeholders belong to the full select list (product, finishing
			// method, stay, size, flag, colour and washing process descriptions), so count mode
			// starts with the stay IDs at 1. Example: a full query with two stays binds languages
			// at 1 to 7, stays at 8 and 9, and sc from 10.
			if(!countOnly)
			{
			// bind variables set from left to right
				stmt.setLong(startIndex++, languageID);
				stmt.setLong(startIndex++, languageID);
				stmt.setLong(startIndex++, languageID);
				stmt.setLong(startIndex++, languageID);
				stmt.setLong(startIndex++, languageID);
				stmt.setLong(startIndex++, languageID);
				stmt.setLong(startIndex++, languageID);
			}

			for (Long stayID : stayIDs) {
				stmt.setLong(startIndex++, stayID);
			}

			if (sqlWhere != null) {
				doBindVariables(startIndex,stmt, sc);
			}

			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			// constructing DTOUniqueResidentialItemWeb objects from info in
			// resultset
			int index = 1;
			while (rs.next()) {
			 	// In count mode the single row is returned as a one-element list.
			 	if(countOnly){ // no need to fill a DTO
					int count = rs.getInt(1);
					al.add(count);
					return al;
				}
				index = 1;
				DTOUniqueResidentialItemWeb dto = new DTOUniqueResidentialItemWeb(
						rs.getLong(index++));
				dto.setPrimaryID(rs.getString(index++));
				dto.setProductDesc(rs.getString(index++));
				dto.setFinishingMethodDesc(rs.getString(index++));

				int flagCount = rs.getInt(index++);
				String flagCode = rs.getString(index++);
				if(flagCount == 1)
					dto.setFlagCode(flagCode);
				else if(flagCount > 1)
					dto.setFlagCode(getResourceBundle().getString("Multiple"));
				else
					dto.setFlagCode(null);

				dto.setStayDesc(rs.getString(index++));
				dto.setLastInScanDate(rs.getTimestamp(index++));
				dto.setLastOutScanDate(rs.getTimestamp(index++));
				dto.setProductCode(rs.getString(index++));
				dto.setSizeDefinitionDesc(rs.getString(index++));
				dto.setNumberOfWashes(rs.getInt(index++));
				dto.setPrice(rs.getInt(index++));

				// flag information will be taken into consideration only if
				// there is only ONE
				String flagDesc = rs.getString(index++);

				if (flagCount == 1)
					dto.setFlagDesc(flagDesc);

				dto.setColorDesc(rs.getString(index++));
				dto.setWashingProcessDesc(rs.getString(index++));

				dto.setClientName(rs.getString(index++));
				dto.setRoomNumber(rs.getString(index++));
				dto.setNumberOfRewashes(rs.getInt(index++));
				dto.setAssignDate(rs.getDate(index++));
				dto.setLastClientDelNoteNumber(rs.getLong(index++));
				dto.setScanDate(rs.getTimestamp(index++));
				dto.setStayID(rs.getLong(index++));
				dto.setClientNumber(rs.getLong(index++));
				dto.setRemark(rs.getString(index++));

				// Weeks in use is the day count ABSUtil.getDaysBetween gives for today and the
				// assign date, divided by 7 with integer division; a span of 20 days gives 2.
				dto.setWeeksInUse(ABSUtil.getDaysBetween(new java.sql.Date(System.currentTimeMillis()), dto.getAssignDate()) / 7);
				al.add(dto);

			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// close statement and rs
			DbUtils.close(rs, stmt);

		}
		// returning collection
		return al;
	}

	/**
	 * Finds the item with this primary ID among the customer's clients, optionally only with
	 * sequence number 1. Returns null when none matches; otherwise a DTO with client, customer
	 * link, stay and product key, where -1 marks an item without a product row; when a second row
	 * exists, the first DTO comes back with its ID set to Long.MIN_VALUE.
	 */
	public DTOUniqueResidentialItemWeb existsUniqueResidentialItemForIDcode(
			Transaction trans, String IDCODE, long customerID, boolean seqOne)
			throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		DTOUniqueResidentialItemWeb item = null;
		try {
			String sqlStatement = "select uri.uniqueresidentialitem_id,uri.client_id,\n"
					+ "(select urip.uniqueresidentialitem_id from uniqueresidentialitemproduct urip\n"
					+ " where urip.uniqueresidentialitem_id = uri.uniqueresidentialitem_id),\n"
					+ "cl.customer_link_id,\n"
					+ "uri.stay_id\n"
					+ "from uniqueresidentialitem uri, client_link cl, customer_link c\n"
					+ "where uri.primaryid = ?\n"
					+ (seqOne ? "and uri.sequencenumber = 1\n" : "")
					+ "and uri.client_id = cl.client_id\n"
					+ "and cl.customer_link_id = c.customer_link_id\n"
					+ "and c.customer_id = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, IDCODE);
			stmt.setLong(2, customerID);

			rs = stmt.executeQuery();
			// The loop stops at the second row, so at most two rows are read however many match.
			while (rs.next()) {
				//more than one result: signal it by setting the id to MIN VALUE
				if(item != null){
					item.setID(Long.MIN_VALUE);
					return item;
				}
				item = new DTOUniqueResidentialItemWeb(rs.getLong(1));
				long item_clientID = rs.getLong(2);
				long uniqueProdID = rs.getLong(3);
				if(rs.wasNull())
					uniqueProdID = -1;//set the flag for a regular item
				item.setClientID(item_clientID);
				item.setUriProductID(uniqueProdID);
				item.setCustomerID(rs.getLong(4));
				item.setStayID(rs.getLong(5));
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// returning item which is now null if none were found
		// or one single item if it was found
		return item;
	}

	/**
	 * Same lookup as the customer variant but limited to the plant of the item's business unit,
	 * with the customer link read by subselect. On a second row the loop breaks with the same
	 * Long.MIN_VALUE marker; null means nothing matched.
	 */
	public DTOUniqueResidentialItemWeb existsUniqueResidentialItemForIDcodeAndPlant(Transaction trans,
			String IDCODE, long webUserPlantID, boolean seqOne)	throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		DTOUniqueResidentialItemWeb item = null;
		try {
			String sqlStatement = "select uri.uniqueresidentialitem_id,uri.client_id,\n"
					+ "(select urip.uniqueresidentialitem_id from uniqueresidentialitemproduct urip\n"
					+ " where urip.uniqueresidentialitem_id = uri.uniqueresidentialitem_id),\n"
					+ "(select cl.customer_link_id from client_link cl where cl.client_link_id= uri.client_id),\n"
					+ "uri.stay_id\n"
					+ "from uniqueresidentialitem uri,businessunit bu\n"
					+ "where uri.primaryid = ?\n"
					+ (seqOne ? "and uri.sequencenumber = 1\n" : "")
					+ "and uri.businessunit_id = bu.businessunit_id\n"
					+ "and bu.plant_id = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, IDCODE);
			stmt.setLong(2, webUserPlantID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				//more than one result: signal it by setting the id to MIN VALUE
				if(item != null){
					item.setID(Long.MIN_VALUE);
					break;
				}
					item = new DTOUniqueResidentialItemWeb(rs.getLong(1));
					long item_clientID = rs.getLong(2);
					long uniqueProdID = rs.getLong(3);
					if(rs.wasNull())
						uniqueProdID = -1;//set the flag for a regular item
					item.setClientID(item_clientID);
					item.setUriProductID(uniqueProdID);
					item.setCustomerID(rs.getLong(4));
					item.setStayID(rs.getLong(5));
				}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		// returning item which is now null if none were found
		// or one single item if it was found
		return item;
	}

	/**
	 * Secondary-ID counterpart of the customer lookup, with the stay taken from the secondary row.
	 * Returns null when nothing matches or the handler returns after an exception, and
	 * Long.MIN_VALUE as ID when several rows match.
	 */
	public DTOUniqueResidentialItemWeb existsSecondaryUniqueResidentialItemForIDcode(
			Transaction trans, String IDCODE, long customerID)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		DTOUniqueResidentialItemWeb item = null;
		try {
			String sqlStatement ="select sri.uniqueresidentialitem_id,uri.client_id,\n"
					+ "(select urip.uniqueresidentialitem_id from uniqueresidentialitemproduct urip\n"
					+ "where urip.uniqueresidentialitem_id = sri.uniqueresidentialitem_id),\n"
					+ "cl.customer_link_id,\n"
					+ "sri.stay_id\n"
					+ "from secondaryidresidentialitem sri, uniqueresidentialitem uri, client_link cl, customer_link c \n"
					+ "where sri.secondaryid = ?\n"
					+ "and uri.client_id = cl.client_id\n"
					+ "and cl.customer_link_id = c.customer_link_id\n"
					+ "and c.customer_id = ?\n"
					+ "and sri.uniqueresidentialitem_id = uri.uniqueresidentialitem_id";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, IDCODE);
			stmt.setLong(2, customerID);

			rs = stmt.executeQuery();
			while (rs.next()) {
				if(item != null){
					item.setID(Long.MIN_VALUE);
					return item;
				}
				item = new DTOUniqueResidentialItemWeb(rs.getLong(1));
				long item_clientID = rs.getLong(2);
				long uniqueProdID = rs.getLong(3);
				if(rs.wasNull())
					uniqueProdID = -1;//set the flag for a regular item
				item.setClientID(item_clientID);
				item.setUriProductID(uniqueProdID);
				item.setCustomerID(rs.getLong(4));
				item.setStayID(rs.getLong(5));
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		// returning item which is now null if none were found
		// or one single item if it was found
		return item;
	}

	/**
	 * Secondary-ID lookup within a plant; the customer link comes through the secondary row's
	 * client ID. Null and Long.MIN_VALUE results follow the other lookups.
	 */
	public DTOUniqueResidentialItemWeb existsSecondaryUniqueResidentialItemForIDcodeAndPlant(
			Transaction trans, String IDCODE, long webUserPlantID)
			throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		DTOUniqueResidentialItemWeb item = null;
		try {
			String sqlStatement ="select sri.uniqueresidentialitem_id,uri.client_id,\n"
					+ "(select urip.uniqueresidentialitem_id from uniqueresidentialitemproduct urip\n"
					+ "where urip.uniqueresidentialitem_id = sri.uniqueresidentialitem_id),\n"
					+ "(select cl.customer_link_id from client_link cl where cl.client_link_id= sri.client_id),\n"
					+ "sri.stay_id\n"
					+ "from secondaryidresidentialitem sri ,businessunit bu,uniqueresidentialitem uri \n"
					+ "where sri.secondaryid = ?\n"
					+ "and bu.businessunit_id = sri.businessunit_id\n"
					+ "and bu.plant_id = ?\n"
					+ "and sri.uniqueresidentialitem_id = uri.uniqueresidentialitem_id";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, IDCODE);
			stmt.setLong(2, webUserPlantID);

			rs = stmt.executeQuery();
			while (rs.next()) {
				//more than one result: signal it by setting the id to MIN VALUE
				if(item != null){
					item.setID(Long.MIN_VALUE);
					return item;
				}
				item = new DTOUniqueResidentialItemWeb(rs.getLong(1));
				long item_clientID = rs.getLong(2);
				long uniqueProdID = rs.getLong(3);
				if(rs.wasNull())
					uniqueProdID = -1;//set the flag for a regular item
				item.setClientID(item_clientID);
				item.setUriProductID(uniqueProdID);
				item.setCustomerID(rs.getLong(4));
				item.setStayID(rs.getLong(5));
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		// returning item which is now null if none were found
		// or one single item if it was found
		return item;
	}

	/**
	 * Loads client name, product description and code, finishing method description and client ID
	 * of one item into a new DTO; the product fields are NULL for an item without a product row
	 * because of the left join. languageID -1 means the session language. Returns null when the
	 * item is missing or the handler returns after an exception.
	 */
	public DTOUniqueResidentialItemWeb loadUniqueResidentialItemForWeb(
			Transaction trans, long itemID, long languageID)
			throws ServerArchipelException {
	
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		DTOUniqueResidentialItemWeb item = null;

		if( languageID == -1)
			languageID = getSession().getCurrentLanguage().getID();

		try {

			String sqlStatement = "select  (select cl.name from client_link cl where uri.client_id = cl.client_link_id),\n"
					+ "        (select pd.description from product_desc pd where pd.product_id = urip.product_id and pd.language_id = ? ),\n"
					+ "        (select pl.code from product_link pl where pl.product_link_id = urip.product_id),\n"
					+ "        (select fmd.description from finishingmethod_desc fmd where fmd.finishingmethod_id = urip.finishingmethod_id and fmd.language_id = ?),"
					+ "         uri.client_id \n"
					+ "from uniqueresidentialitem uri left outer join uniqueresidentialitemproduct urip\n"
					+ "on uri.uniqueresidentialitem_id = urip.uniqueresidentialitem_id\n"
					+ "where uri.uniqueresidentialitem_id = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, languageID);
			stmt.setLong(2, languageID);
			stmt.setLong(3, itemID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				item = new DTOUniqueResidentialItemWeb(itemID);
				item.setClientName(rs.getString(1));
				item.setProductDesc(rs.getString(2));
				item.setProductCode(rs.getString(3));
				item.setFinishingMethodDesc(rs.getString(4));
				item.setClientID(rs.getLong(5));
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		// returning item which is now null if none was found
		return item;

	}

	/**
	 * Returns the items a web user may see whose primary ID ends with, or equals, lastChars, each
	 * with customer, department, room, client name, gender and product description in the web
	 * user's language. All tables are inner-joined, so only items of resident clients with a room
	 * and a product row, under a customer linked to the web user, come back.
	 */
	public List<SIUniqueResidentialItemDTO> retrieveUniqueResItemsForSIApp(
			Transaction trans, long webUserID, String lastChars)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<SIUniqueResidentialItemDTO> uniqResItems = new ArrayList<SIUniqueResidentialItemDTO>();
		SIUniqueResidentialItemDTO unqResItem = null;

		try {
			// given the last characters, retrieves all residential items for a webuser
			String sqlIndex ="";			
			// Four or five characters are matched as a suffix and any other length as the whole
			// primary ID; the optimizer hint names a different index for each of the three forms.
			if(lastChars.length()==4) {
				sqlIndex = " /*+ index(uri XIE2UNIQUERESIDENTIALITEM) */ ";
			} else if(lastChars.length()==5) {
				sqlIndex = " /*+ index(uri XIE3UNIQUERESIDENTIALITEM) */ ";
			} else {
				sqlIndex = " /*+ index(uri XIE1UNIQUERESIDENTIALITEM) */ ";
			}
			String sqlStatement = "select "+sqlIndex+" uri.uniqueresidentialitem_id, "+ "       uri.primaryid,\n"
					+ "       c.name,\n"
					+ "       dep.description,\n"
					+ "       dr.roomnumber,\n"
					+ "       cl.name,\n"
					+ "       cl.gender,\n"
					+ "       (select pd.description\n"
					+ "          from product_desc pd\n"
					+ "         where pd.product_id = uip.product_id\n"
					+ "           and pd.language_id = wu.language_id)\n" + "\n"
					+ "  from UniqueResidentialItem        uri,\n"
					+ "       Client                       cl,\n"
					+ "       ClientResident               cr,\n"
					+ "       DepartmentRoom               dr,\n"
					+ "       Department                   dep,\n"
					+ "       Customer                     c,\n"
					+ "       UniqueResidentialItemProduct uip,\n"
					+ "       Product                      p,\n"
					+ "       WebUser                      wu,\n"
					+ "       WebUserCustomer              wc "
					+ " where "+
					(lastChars.length()==4 || lastChars.length()==5 ? " substr(uri.primaryid, -?) = ? " : " uri.primaryid = ? ")
					
					+ "   and cl.client_id = uri.client_id\n"
					+ "   and cr.client_id = uri.client_id\n"
					+ "   and dr.departmentroom_id = cr.departmentroom_id\n"
					+ "   and dep.department_id = dr.department_id\n"
					+ "   and c.customer_id = dep.customer_id\n"
					+ "   and uip.uniqueresidentialitem_id = uri.uniqueresidentialitem_id\n"
					+ "   and p.product_id = uip.product_id\n"
					+ "   and wu.webuser_id = ?\n"
					+ "   and wc.webuser_id = wu.webuser_id\n"
					+ "   and wc.customer_id = dep.customer_id\n";

			stmt = con.prepareStatement(sqlStatement);
			
			int index=1;
			// The suffix form binds the length, then the text. Example: "0427" binds 4 and "0427",
			// so substr(uri.primaryid, -4) = '0427' matches any primary ID ending in 0427.
			if(lastChars.length()==4 || lastChars.length()==5){				
				stmt.setInt(index++, lastChars.length());
				stmt.setString(index++, lastChars);
			} else {				
				stmt.setString(index++, lastChars);
			}
			stmt.setLong(index++, webUserID);

			rs = stmt.executeQuery();

			while (rs.next()) {
				unqResItem = new SIUniqueResidentialItemDTO();
				unqResItem.setId(rs.getLong(1));
				unqResItem.setIdCode(rs.getString(2));
				unqResItem.setCustomerName(rs.getString(3));
				unqResItem.setDepartmentDescription(rs.getString(4));
				unqResItem.setRoomNumber(rs.getString(5));
				unqResItem.setClientName(rs.getString(6));
				// Gender is read as a number and stored as its decimal text, so a NULL gender
				// becomes "0".
				unqResItem.setGender(String.valueOf(rs.getInt(7)));
				unqResItem.setProductDescription(rs.getString(8));

				uniqResItems.add(unqResItem);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return uniqResItems;
	}

	/**
	 * Returns the count of residential special scans for each customer in the given batch
	 * @param trans transaction to work in.
	 * @param batchID the id of the batch we want to filter for.
	 * @param outscan whether the reserve boxes are checked for outscan
	 * @throws ServerArchipelException
	 */

	public List<DTOCustomerSpecialScansOnBatch> getAllResidentialSpecialScansForBatch(
			Transaction trans, long batchID, boolean outscan) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DTOCustomerSpecialScansOnBatch> list = new ArrayList();
		// Hours an item's timestamp must be older than, and days its date must fall within; both
		// fall back to 0 when reading the settings fails.
		int showSpecialScansAfter = 0;
		int specialScansExpiration = 0;
		
		// get settings from the database
		try{
			showSpecialScansAfter = AppServer.getIntSettingValue("SHOWSPECIALSCANSAFTER");
			specialScansExpiration = AppServer.getIntSettingValue("SPECIALSCANSEXPIRATION");
		} catch(Exception ex){
			ExceptionHandlerServer.handle(ex);
			showSpecialScansAfter = 0;
			specialScansExpiration = 0;
		}
		
		try {
			// Per customer of the batch's delivery notes, counts distinct primary IDs of items in
			// a special-scan stay whose timestamp lies in the window, and lists the clients with
			// notes in the batch and the clients with such items; clients with a reserve box in
			// another batch are left out. LISTAGG joins the sorted IDs and REGEXP_REPLACE drops
			// repeats: in "4,4,7" the pattern first matches "4,4," and leaves "4,", then "7",
			// giving "4,7".
			String sqlStatement = " select CDN.CUSTOMER_LINK_ID,\r\n" + 
					"       C.CUSTOMERNUMBER,\r\n" + 
					"       C.NAME,\r\n" + 
					"       count(distinct URI.PRIMARYID),\r\n" + 
					"       count(distinct CDN.CLIENT_LINK_ID),\r\n" + 
					"       REGEXP_REPLACE(LISTAGG(CDN.CLIENT_LINK_ID, ',') WITHIN\r\n" + 
					"                      group(order by CDN.CLIENT_LINK_ID),\r\n" + 
					"                      '([^,]+)(,\\1)*(,|$)',\r\n" + 
					"                      '\\1\\3'),\r\n" + 
					"       REGEXP_REPLACE(LISTAGG(CL.CLIENT_ID, ',') WITHIN\r\n" + 
					"                      group(order by CL.CLIENT_ID),\r\n" + 
					"                      '([^,]+)(,\\1)*(,|$)',\r\n" + 
					"                      '\\1\\3')\r\n" + 
					"  from UNIQUERESIDENTIALITEM URI,\r\n" + 
					"       SPECIALSCANS          SS,\r\n" + 
					"       CLIENTDELIVERYNOTE    CDN,\r\n" + 
					"       CUSTOMER              C,\r\n" + 
					"       CLIENT                CL\r\n" + 
					" where URI.STAY_ID = SS.STAY_ID\r\n" + 
					"   and URI.CLIENT_ID = CL.CLIENT_ID\r\n" + 
					"   and CL.CUSTOMER_ID = C.CUSTOMER_ID\r\n" + 
					"   and C.CUSTOMER_ID = CDN.CUSTOMER_LINK_ID\r\n" + 
					"   and not exists (select 1 from RESERVEBOXESINBATCH RB where RB.CLIENT_ID = CL.CLIENT_ID and RB.BATCH_ID <> CDN.BATCH_ID)\r\n" + 
					"   and CDN.BATCH_ID = ?\r\n" + 
					"   and URI.TIMESTAMP < sysdate - NUMTODSINTERVAL(?, 'hour')\r\n" + 
					"   and GETDATEONLY(URI.TIMESTAMP) > sysdate - (?)\r\n" + 
					" group by CDN.CUSTOMER_LINK_ID, C.CUSTOMERNUMBER, C.NAME ";
				
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Binding follows the SQL order: batch, then the hours for NUMTODSINTERVAL, then the
			// days subtracted from sysdate.
			stmt.setLong(index++, batchID);
			stmt.setInt(index++, showSpecialScansAfter);
			stmt.setInt(index++, specialScansExpiration);

			rs = stmt.executeQuery();

			while (rs.next()) {
				index=1;
				
				DTOCustomerSpecialScansOnBatch  dto = new DTOCustomerSpecialScansOnBatch(rs.getLong(index++)); //CUSTOMER_LINK_ID
				dto.setCustomerNumber(rs.getLong(index++));
				dto.setCustomerName(rs.getString(index++));
				dto.setTotalCustomerSpecialScans(rs.getInt(index++));
				dto.setNumberOfCDNs(rs.getInt(index++));

				List<Long> clientsInBatch = new ArrayList();
				List<Long> clientsSpecialScans = new ArrayList();
				String clientsInBatchSTR = rs.getString(index++);
				String clientsSpecialsScansStr = rs.getString(index++);
				String[] clientsInBatchIDs = clientsInBatchSTR.split(",", -1);
				
				for (String clientID : clientsInBatchIDs) {
					clientsInBatch.add(Long.parseLong(clientID));
				}
				
				// A client with special-scan items but no note in this batch needs a box unless
				// pdReserveBoxesInBatch already reports one for this batch and direction; each
				// such client adds 1 to neededBoxes. Example: batch clients 4,7 and special-scan
				// clients 4,9, with no reserve box for 9, give clientsSpecialScans [9] and
				// neededBoxes 1.
				String[] clientsSpecialScansIDs = clientsSpecialsScansStr.split(",", -1);
				for (String clientID : clientsSpecialScansIDs) {
					long id = Long.parseLong(clientID);
					if (!clientsInBatch.contains(id)) {
						if (!pdReserveBoxesInBatch.existsReserveBoxeForClient(trans, id, batchID, outscan)) {
							clientsSpecialScans.add(id);
							dto.setNeededBoxes(dto.getNeededBoxes() + 1);
						}
					}
				}
				dto.setClientsInBatch(clientsInBatch);
				dto.setClientsSpecialScans(clientsSpecialScans);

				list.add(dto);
			}
		} catch (Exception sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}
	
	/**
	 * Tells whether the special-scan query of getAllResidentialSpecialScansForBatch, without
	 * grouping, finds any row for the batch; false when the handler returns after an exception.
	 * The per-client reserve box check is not applied, so true does not mean a box is still
	 * needed.
	 */
	public boolean existsResidentialSpecialScansForBatch(Transaction trans, long batchID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		int showSpecialScansAfter = 0;
		int specialScansExpiration = 0;
		
		// get settings from the database
		try{
			showSpecialScansAfter = AppServer.getIntSettingValue("SHOWSPECIALSCANSAFTER");
			specialScansExpiration = AppServer.getIntSettingValue("SPECIALSCANSEXPIRATION");
		} catch(Exception ex){
			ExceptionHandlerServer.handle(ex);
			showSpecialScansAfter = 0;
			specialScansExpiration = 0;
		}
		
		try {
			String sqlStatement = " select count(1)\r\n" + 
					"  from UNIQUERESIDENTIALITEM URI,\r\n" + 
					"       SPECIALSCANS          SS,\r\n" + 
					"       CLIENTDELIVERYNOTE    CDN,\r\n" + 
					"       CUSTOMER              C,\r\n" + 
					"       CLIENT                CL\r\n" + 
					" where URI.STAY_ID = SS.STAY_ID\r\n" + 
					"   and URI.CLIENT_ID = CL.CLIENT_ID\r\n" + 
					"   and CL.CUSTOMER_ID = C.CUSTOMER_ID\r\n" + 
					"   and C.CUSTOMER_ID = CDN.CUSTOMER_LINK_ID\r\n" + 
					"   and not exists (select 1 from RESERVEBOXESINBATCH RB where RB.CLIENT_ID = CL.CLIENT_ID and RB.BATCH_ID <> CDN.BATCH_ID)\r\n" + 
					"   and CDN.BATCH_ID = ?\r\n" + 
					"   and URI.TIMESTAMP < sysdate - NUMTODSINTERVAL(?, 'hour')\r\n" + 
					"   and GETDATEONLY(URI.TIMESTAMP) > sysdate - (?)\r\n" ;
				
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, batchID);
			stmt.setInt(index++, showSpecialScansAfter);
			stmt.setInt(index++, specialScansExpiration);

			rs = stmt.executeQuery();

			// A count query yields exactly one row, so a single next() is enough.
			rs.next();
			result = (rs.getInt(1) > 0);
		} catch (Exception sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return result;
	}
}
