package obvatia.dal.pwb;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientBillingInfo;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.ClientInvoiceCategory;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;

import org.springframework.stereotype.Repository;

@Repository
public final class PDClientDeliveryNote extends PersistenceDelegate<ClientDeliveryNote> implements IPDClientDeliveryNote {

	/**
	 * Get not yet invoiced client delivery notes for a specified customer, period
	 * and optionally client (-1 for all clients).
	 * 
	 * @param trans                    the transaction
	 * @param tgForecastGen            this method is called for tg forecast
	 *                                 generation if true
	 * @param printQueResidentialLabel this method is called for print que on
	 *                                 residential clients for labels
	 */
	@Override
	public ArrayList getNotInvoicedClientDelNotesForCappedClient(final Transaction trans, final long businessUnitID,
			final long customerID, final long clientID, final Date startDate, final Date endDate,
			final boolean tgForecastGen, final boolean printQueResidentialLabel) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = new ArrayList();
		try {
			/* clientdeliverynote */
			String sqlStatement = "";
			sqlStatement += " select cdn.clientdeliverynote_id, " + "      cdn.client_link_id, "
					+ "      cdn.weighingcategory_link_id, " + "      cdn.grossweight, " + "      cdn.tareweight, "
					+ "      cdn.deliverydate, " + "      cdn.clientdeliverynotenumber, "
					+ "       cic.clientinvoicecategory_id, cdn.processbusinessunit_id, cdn.packingnote_id "
					+ " from clientdeliverynote cdn, " + "       clientresident cr, clientbillinginfo cbi, clientinvoicecategory cic "
					+ " where " + (businessUnitID > 0 ? "(cdn.invoicebusinessunit_id = ? or nvl(cdn.invoicebusinessunit_id, 0) = 0) and " : "")
					+ "   cdn.customer_link_id = ? and " + "   cdn.client_link_id = cbi.client_id and "
					+ "   cbi.clientinvoicecategory_id = cic.clientinvoicecategory_id "
					+ (tgForecastGen || printQueResidentialLabel ? "" : " and nvl(cdn.invoiceline_id, 0) = 0 ")
					/* always has a closing date */
					+ "   and cdn.closingdate is not null and cdn.status <> ?"
					+ (printQueResidentialLabel ? ""
							: " and cdn.weighingcategory_link_id is not null")
					/*
					 * select only client delivery notes of the given origin or delivered from
					 * startDate on
					 */
					+ "   and (cdn.origin = ? or cdn.deliverydate >= ?)"
					/* select only client delivery notes delivered up to endDate */
					+ "   and cdn.deliverydate <= ?"
					/* check if the client category is to be billed */
					+ "   and cr.client_id = cdn.client_link_id"
					/*
					 * the invoice-to conditions differ between all clients (clientID -1) and a
					 * single client
					 */
					+ (clientID == -1 ? " and ((cic.invoiceto = 0) or"
							+ "     (cic.invoiceto = 2 and"
							+ "          cr.clientcategory_id = (select cci.clientcategory_id "
							+ "                   from clientcategoryinventory cci, inventorycategory ic "
							+ "                   where cci.clientcategory_id = cr.clientcategory_id "
							+ "                  and (cci.invoiceto = 1 ) "
							+ "                  and ic.customer_id = cdn.customer_link_id and ic.useforinvoicing = ? "
							+ "                  and cci.inventorycategory_id = ic.inventorycategory_id)"
							+ "   ) )"
							: " and ((cic.invoiceto = 1) or" + "     (cic.invoiceto = 2"
									+ "      and (cr.clientcategory_id = (select cci.clientcategory_id "
									+ "                   from clientcategoryinventory cci, inventorycategory ic "
									+ "                   where cci.clientcategory_id = cr.clientcategory_id "
									+ "                  and (cci.invoiceto = 0 or  cci.invoiceto = 2) "
									+ "                    and ic.customer_id = cdn.customer_link_id and ic.useforinvoicing = ? "
									+ "                  and cci.inventorycategory_id = ic.inventorycategory_id) or cr.clientcategory_id is null "
									/* no clientCategory */
									+ " )))");
			// The client filter and its bind at line 115 must both be added, or both left out, so
			// the placeholder count matches.
			if (clientID != -1) {
				sqlStatement += " and cdn.client_link_id = ? ";
				// Column 6 is cdn.deliverydate, so a single client's notes come newest first. The
				// list for all clients has no defined order.
				sqlStatement += " order by 6 desc ";
			}

			// Rows are locked with "for update" on Oracle unless both flags are set, so a forecast
			// run for residential labels reads without locking. The lock clause must stay the last
			// text appended, after any "order by".
			if (isOracleServer() && !(tgForecastGen && printQueResidentialLabel)) {
				sqlStatement += " for update of cdn.clientdeliverynote_id ";
			}
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			
			// Values are bound in the order of the placeholders: the optional business unit,
			// customer, status, origin, start date, end date, useforinvoicing, then the optional
			// client. Changing the SQL text means changing this order too.
			if (businessUnitID > 0) {
				stmt.setLong(index++, businessUnitID);
			}
			stmt.setLong(index++, customerID);
			// Status 1 is excluded, and it is the value cancelClientDeliveryNote writes, so
			// cancelled notes never appear here.
			stmt.setInt(index++, 1);
			stmt.setInt(index++, 8);
			stmt.setDate(index++, startDate);
			stmt.setDate(index++, endDate);
			// This binds ic.useforinvoicing in the subselect of either invoice-to branch.
			stmt.setInt(index++, printQueResidentialLabel ? 2 : 4);

			if (clientID != -1) {
				stmt.setLong(index++, clientID);
			}

			rs = stmt.executeQuery();

			while (rs.next()) {
				ClientDeliveryNote cdn = new ClientDeliveryNote(rs.getLong(1));
				cdn.setClient(new Client(rs.getLong(2)));
				cdn.setWeighingCategory(new WeighingCategory(rs.getLong(3)));
				// wasNull refers to the last column read, column 3, so a missing weighing category
				// becomes null rather than an object with id 0.
				if (rs.wasNull()) {
					cdn.setWeighingCategory(null);
				}
				cdn.setGrossWeight(rs.getDouble(4));
				cdn.setTareWeight(rs.getDouble(5));
				cdn.setDeliveryDate(rs.getDate(6));
				cdn.setNoteNumber(rs.getLong(7));
				/* client billing info */
				cdn.getClient().setBillingInfo(new ClientBillingInfo(rs.getLong(2)));
				cdn.getClient().getBillingInfo().setInvoiceCategory(new ClientInvoiceCategory(rs.getLong(8)));
				cdn.setProcessBU(new BusinessUnit(rs.getLong(9)));
				long id = rs.getLong(10);
				// A null packingnote_id gives no packing note. Reading it as a long would give id
				// 0.
				if (rs.wasNull()) {
					cdn.setPackingNote(null);
				} else {
					cdn.setPackingNote(new PackingNote(id));
				}
				al.add(cdn);
			}
			// The first cursor is closed here so the variables can be reused for the second query.
			// The finally block only closes the last pair.
			rs.close();
			stmt.close();

			/* delivery notes without invoice business unit and without weighing category */
			if (!printQueResidentialLabel) {
				sqlStatement = " select cdn.clientdeliverynote_id, cdn.client_link_id, cdn.weighingcategory_link_id, "
						+ "cdn.grossweight, cdn.tareweight, cdn.deliverydate, cdn.clientdeliverynotenumber, "
						+ "cic.clientinvoicecategory_id, cdn.processbusinessunit_id, cdn.packingnote_id from " + "clientdeliverynote cdn, clientbillinginfo cbi, "
						+ "clientinvoicecategory cic, " + "clientresident cr "
						+ "where nvl(cdn.invoicebusinessunit_id, 0) = 0 and "
						+ "cdn.client_link_id = cbi.client_id and " + "cbi.clientinvoicecategory_id = cic.clientinvoicecategory_id and "
						+ "cdn.customer_link_id = ? and "
						/* forecast generation also selects already invoiced notes */
						+ (tgForecastGen ? "" : "nvl(cdn.invoiceline_id, 0) = 0 and ") + "cdn.closingdate is not null and cdn.status <> ? and "
						+ "nvl(cdn.weighingcategory_link_id, 0) = 0 and "
						+ "(cdn.origin = ? or cdn.deliverydate >= ?) and " + "cdn.deliverydate <= ? "
						/* check if the client category is to be billed */
						+ "   and cr.client_id = cdn.client_link_id"
						/*
						 * the invoice-to conditions differ between all clients (clientID -1) and a
						 * single client
						 */
						+ (clientID == -1 ? " and ((cic.invoiceto = 0) or"
								+ "     (cic.invoiceto = 2 and          cr.clientcategory_id = (select cci.clientcategory_id "
								+ "                   from clientcategoryinventory cci, inventorycategory ic "
								+ "                   where cci.clientcategory_id = cr.clientcategory_id "
								+ "                  and cci.invoiceto = 1 "
								+ "                   and ic.customer_id = cdn.customer_link_id and ic.useforinvoicing = ? "
								+ "                  and cci.inventorycategory_id = ic.inventorycategory_id)" + "   ) )"
								: " and ((cic.invoiceto = 1) or" + "     (cic.invoiceto = 2"
										+ "      and (cr.clientcategory_id = (select cci.clientcategory_id "
										+ "                   from clientcategoryinventory cci, inventorycategory ic "
										+ "                   where cci.clientcategory_id = cr.clientcategory_id "
										+ "                  and cci.invoiceto = 0 "
										+ "                    and ic.customer_id = cdn.customer_link_id and ic.useforinvoicing = ? "
										+ "                  and cci.inventorycategory_id = ic.inventorycategory_id) or  cr.clientcategory_id is null"
										/* no clientCategory */
										+ " )))");

				// The second query has no business unit placeholder, so binding starts at the
				// customer.
				if (clientID != -1) {
					sqlStatement += " and cdn.client_link_id = ? ";
				}

				stmt = con.prepareStatement(sqlStatement);
				index = 1;
				stmt.setLong(index++, customerID);
				stmt.setInt(index++, 1);
				stmt.setInt(index++, 8);
				stmt.setDate(index++, startDate);
				stmt.setDate(index++, endDate);
				// printQueResidentialLabel is always false inside this block, so 4 is bound here.
				stmt.setInt(index++, printQueResidentialLabel ? 2 : 4);

				if (clientID != -1) {
					stmt.setLong(index++, clientID);
				}

				rs = stmt.executeQuery();
				while (rs.next()) {
					// Column 3 is not read, because the query only returns notes without a
					// weighing category.
					ClientDeliveryNote cdn = new ClientDeliveryNote(rs.getLong(1));
					cdn.setClient(new Client(rs.getLong(2)));
					cdn.setWeighingCategory(null);
					cdn.setGrossWeight(rs.getDouble(4));
					cdn.setTareWeight(rs.getDouble(5));
					cdn.setDeliveryDate(rs.getDate(6));
					cdn.setNoteNumber(rs.getLong(7));
					cdn.getClient().setBillingInfo(new ClientBillingInfo(rs.getLong(2)));
					cdn.getClient().getBillingInfo().setInvoiceCategory(new ClientInvoiceCategory(rs.getLong(8)));
					cdn.setProcessBU(new BusinessUnit(rs.getLong(9)));
					long id = rs.getLong(10);
					if (rs.wasNull()) {
						cdn.setPackingNote(null);
					} else {
						cdn.setPackingNote(new PackingNote(id));
					}
					al.add(cdn);
				}
			}

			// The list holds first-pass notes followed by second-pass notes. It may be empty but
			// is never null on success.
			return al;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// This is reached only when the exception handler returns instead of throwing. Callers
		// then get null instead of a list.
		return null;
	}

	/**
	 * Returns true if the scanned and counted quantity of the note for the
	 * finishing method has reached maxSort.
	 */
	@Override
	public boolean exceedsMaxSort(final Transaction trans, final long clientDeliveryNoteID, final long finishingMethodID,
			final long maxSort) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sqlStatement = null;
		int index = 1;

		try {
			// With no matching lines the sum is null, so the comparison fails and no row is
			// returned. The result is then false. Example: maxSort 10 with lines totalling 6 + 4
			// returns true, because the limit is reached, not just passed.
			sqlStatement = 
					"select 1\n" + 
					"  from dual\n" + 
					" where ? <= (select sum(cdnl.qtyscannedin + cdnl.qtycountedin)\n" + 
					"               from clientdeliverynoteline cdnl\n" + 
					"              where cdnl.clientdeliverinote_id = ?\n" + 
					"                and cdnl.finishingmethod_id = ?)";

			stmt = con.prepareStatement(sqlStatement);
			index = 1;
			stmt.setLong(index++, maxSort);
			stmt.setLong(index++, clientDeliveryNoteID);
			stmt.setLong(index++, finishingMethodID);

			rs = stmt.executeQuery();

			// Only the presence of a row matters; its value is never read.
			if (!rs.next()) {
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

	/**
	 * Search an additional clientDeliveryNote (with additionalTo) which is not
	 * full; if all are full, the last one found is returned
	 */
	@Override
	public ClientDeliveryNote determineAdditionalClientDeliveryNote(final Transaction trans, final long clientDeliveryNoteID, 
			final long finishingMethodID, final long maxSort) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sqlStatement = null;
		int index = 1;

		try {
			// There is no "order by", so the note treated as "last" follows the order the database
			// returns the groups in.
			sqlStatement = 
					"select sum(cdnl.qtyscannedin + cdnl.qtycountedin),\n" + 
					"       cdnl.clientdeliverinote_id\n" + 
					"  from clientdeliverynote cdn, clientdeliverynoteline cdnl\n" + 
					" where cdn.clientdeliverynote_id = cdnl.clientdeliverinote_id\n" + 
					"   and cdn.additionaltonote_id = ?\n" + 
					"   and cdnl.finishingmethod_id = ?\n" + 
					" group by cdnl.clientdeliverinote_id\n";

			stmt = con.prepareStatement(sqlStatement);
			index = 1;
			stmt.setLong(index++, clientDeliveryNoteID);
			stmt.setLong(index++, finishingMethodID);

			rs = stmt.executeQuery();

			long sum = -1;
			long cdnID = -1;

			// The loop stops at the first additional note below maxSort. If every note is full,
			// the loop ends and the values of the last row are kept.
			while(rs.next()) {
				sum = rs.getLong(1);
				cdnID = rs.getLong(2);
				
				if (sum < maxSort) {
					break;
				}
			}

			// No row leaves cdnID at -1, and the method returns null.
			if(cdnID > 0) {
				return new ClientDeliveryNote(cdnID);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/* get current CDN or additionalToCDN that is not full */
	/** Search the clientDeliveryNote (current one first, then with additionalTo) that is not full, the Long is the current packs in ClientDeliveryNote */
	@Override
	public HashMap<ClientDeliveryNote, Long> getNotFullCDN(final Transaction trans, final long clientDeliveryNoteID,
			final long finishingMethodID, final long maxSort)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sqlStatement = null;
		int index = 1;

		HashMap<ClientDeliveryNote, Long> deliveryNotes = null;
		
		try {
			// Branch prio 1 is the current note itself. nvl makes its count 0 when it has no
			// lines, so it is always a candidate. Branch prio 2 covers the notes added to it.
			// Sorting by prio tries the current note before the additional ones.
			sqlStatement = 
					"select note_and_count.sumcount, note_and_count.note_id\n" + 
					"  from (select nvl((select sum(cdnl.qtyscannedin + cdnl.qtycountedin)\n" + 
					"                     from clientdeliverynoteline cdnl\n" + 
					"                    where cdnl.clientdeliverinote_id = ?\n" + 
					"                      and cdnl.finishingmethod_id = ?\n" + 
					"                    group by cdnl.clientdeliverinote_id),\n" + 
					"                   0) sumcount,\n" + 
					"               ? note_id,\n" + 
					"               1 prio\n" + 
					"          from dual\n" + 
					"        union\n" + 
					"        select sum(cdnl.qtyscannedin + cdnl.qtycountedin) sumcount,\n" + 
					"               cdnl.clientdeliverinote_id note_id,\n" + 
					"               2 prio\n" + 
					"          from clientdeliverynote cdn, clientdeliverynoteline cdnl\n" + 
					"         where cdn.clientdeliverynote_id = cdnl.clientdeliverinote_id\n" + 
					"           and cdn.additionaltonote_id = ?\n" + 
					"           and cdnl.finishingmethod_id = ?\n" + 
					"         group by cdnl.clientdeliverinote_id) note_and_count\n" + 
					" where note_and_count.sumcount < ?\n" + 
					" order by prio";

			stmt = con.prepareStatement(sqlStatement);
			index = 1;
			// There are six binds: note and method for the current count, the note again as the
			// returned id, note and method for the additional notes, then maxSort.
			stmt.setLong(index++, clientDeliveryNoteID);
			stmt.setLong(index++, finishingMethodID);
			stmt.setLong(index++, clientDeliveryNoteID);
			stmt.setLong(index++, clientDeliveryNoteID);
			stmt.setLong(index++, finishingMethodID);
			stmt.setLong(index++, maxSort);
			rs = stmt.executeQuery();

			long sum = -1;
			long cdnID = -1;

			// Null means every candidate has reached maxSort. In that case the caller has no note
			// with free space.
			if(!rs.next()) {
				return null;
			}
			
				sum = rs.getLong(1);
				cdnID = rs.getLong(2);
				

			// The map always holds exactly one entry: the note chosen and its current pack count.
			deliveryNotes = new HashMap<ClientDeliveryNote, Long>();
			deliveryNotes.put(new ClientDeliveryNote(cdnID), sum);
			return deliveryNotes;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * Copies a note as an additional note of the source. It gets a new id, a new note number, and
	 * the next sequence number in the batch. All other columns are copied, including
	 * status-related dates and invoiceline_id.
	 */
	@Override
	public long duplicateClientDeliveryNote(final Transaction trans, final long clientDeliveryNoteID, final long batchID)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		long newCDNID = -1;
		try {
			String sqlStatement = "insert into clientdeliverynote\n"
					+ "  (CLIENTDELIVERYNOTE_ID,\n" + "   CLIENTDELIVERYNOTENUMBER,\n"
					+ "   SEQUENCENUMBER,\n" + "   ADDITIONALTONOTE_ID,\n" + "   PROCESSBUSINESSUNIT_ID,\n"
					+ "   INVOICEBUSINESSUNIT_ID,\n" + "   BATCH_ID,\n" + "   CUSTOMER_LINK_ID,\n"
					+ "   CLIENT_LINK_ID,\n" + "   NAME,\n" + "   STREET,\n" + "   ZIPCODE,\n"
					+ "   CITY,\n" + "   STATE,\n" + "   ROOMNUMBER,\n" + "   ROUTE_ID,\n"
					+ "   STOPNUMBER,\n" + "   ORIGIN,\n" + "   WEIGHINGCATEGORY_LINK_ID,\n"
					+ "   TAREWEIGHT,\n" + "   GROSSWEIGHT,\n" + "   WEIGHTDECIMALS,\n"
					+ "   WEIGHINGSEQUENCENUMBER,\n" + "   WEIGHINGTIMESTAMP,\n" + "   STARTINSCAN,\n"
					+ "   STARTOUTSCAN,\n" + "   DELIVERYDATE,\n" + "   CREATIONDATE,\n"
					+ "   CREATIONUSER_ID,\n" + "   CLOSINGDATE,\n" + "   CLOSINGUSER_ID,\n"
					+ "   BOXNUMBER,\n" + "   SYSTEMUSER_ID,\n" + "   TIMESTAMP,\n" + "   REMARK,\n"
					+ "   INVOICELINE_ID,\n" + "   WEIGHTPRICE,\n" + "   INVOICEWEIGHT)\n" + "  select ?,\n"
					+ "         ?,\n" + "         ?,\n" + "         ?,\n"
					+ "         cdn.PROCESSBUSINESSUNIT_ID,\n" + "         cdn.INVOICEBUSINESSUNIT_ID,\n"
					+ "         cdn.BATCH_ID,\n" + "         cdn.CUSTOMER_LINK_ID,\n"
					+ "         cdn.CLIENT_LINK_ID,\n" + "         cdn.NAME,\n" + "         cdn.STREET,\n"
					+ "         cdn.ZIPCODE,\n" + "         cdn.CITY,\n" + "         cdn.STATE,\n"
					+ "         cdn.ROOMNUMBER,\n" + "         cdn.ROUTE_ID,\n"
					+ "         cdn.STOPNUMBER,\n" + "         cdn.ORIGIN,\n"
					+ "         cdn.WEIGHINGCATEGORY_LINK_ID,\n" + "         cdn.TAREWEIGHT,\n"
					+ "         cdn.GROSSWEIGHT,\n" + "         cdn.WEIGHTDECIMALS,\n"
					+ "         cdn.WEIGHINGSEQUENCENUMBER,\n" + "         cdn.WEIGHINGTIMESTAMP,\n"
					+ "         cdn.STARTINSCAN,\n" + "         cdn.STARTOUTSCAN,\n"
					+ "         cdn.DELIVERYDATE,\n" + "         cdn.CREATIONDATE,\n"
					+ "         cdn.CREATIONUSER_ID,\n" + "         cdn.CLOSINGDATE,\n"
					+ "         cdn.CLOSINGUSER_ID,\n" + "         cdn.BOXNUMBER,\n"
					+ "         cdn.SYSTEMUSER_ID,\n" + "         cdn.TIMESTAMP,\n"
					+ "         cdn.REMARK,\n" + "         cdn.INVOICELINE_ID,\n"
					+ "         cdn.WEIGHTPRICE,\n" + "         cdn.INVOICEWEIGHT\n"
					+ "    from clientdeliverynote cdn\n" + "   where cdn.clientdeliverynote_id = ?\n";
			stmt = con.prepareStatement(sqlStatement);
			// The id is taken before executing, so it is returned even if the insert fails and the
			// handler does not throw. -1 means no id was obtained.
			newCDNID = getTableNextID(con, "CLIENTDELIVERYNOTE");
			stmt.setLong(1, newCDNID);
			// The note number is drawn for the session's current business unit, not the unit of
			// the source note.
			stmt.setLong(2, getNoteNumber(trans, getSession().getCurrentBusinessUnit().getCode()));
			// Example: if the highest sequence in the batch is 7, the copy gets 8. batchID is used
			// only for this; BATCH_ID itself is copied from the source.
			stmt.setLong(3, getHighestSequenceNumberInBatch(trans, batchID) + 1);
			// Bind 4 sets ADDITIONALTONOTE_ID to the source. Bind 5 is the id in the where clause
			// that selects the source row.
			stmt.setLong(4, clientDeliveryNoteID);
			stmt.setLong(5, clientDeliveryNoteID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		return newCDNID;
	}

	@Override
	public void cancelClientDeliveryNote(final Transaction trans, final long cdnID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		try {
			// -1 means no note, and the method returns without touching the database.
			if (cdnID == -1)
				return;
			String sqlStatement = "update clientdeliverynote set status = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where clientdeliverynote_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			// Status 1 marks the note as cancelled for the invoicing queries above. The user and
			// timestamp record who changed it.
			stmt.setInt(1, 1);
			stmt.setLong(2, trans.getSysUserID());
			stmt.setTimestamp(3, timestamp);
			stmt.setLong(4, cdnID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}

	}
}
