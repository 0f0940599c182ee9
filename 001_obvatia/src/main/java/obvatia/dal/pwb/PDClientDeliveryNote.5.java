package obvatia.dal.pwb;

import obvatia.bl.HelperService;
import obvatia.bl.customer.Customer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.bl.pwb.CustomerResidentialSettings;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDWorkstation;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import org.springframework.stereotype.Repository;

/*
 * Data access for client delivery notes: lookups by batch, customer and route,
 * sequence and box number queries, invoice and correction checks, the loaders
 * used for printing and Paternoster handling, and the pre-store and pre-create checks.
 */
@Repository
public final class PDClientDeliveryNote extends PersistenceDelegate<ClientDeliveryNote> implements IPDClientDeliveryNote {
	private IPDBusinessUnit pdBusinessUnit;
	private IPDBatch pdBatch;
	private IPDWorkstation pdWorkstation;
	
	@Override
	public long getAnyClientDelNoteIDInBatch(Transaction trans, long customerID, long batchID, long departmentID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = " select CDN.CLIENTDELIVERYNOTE_ID from CLIENTDELIVERYNOTE CDN "
				+ "  where CDN.Batch_Id = ? ";
			// The department filter is applied only together with a customer ID. A department ID
			// given without a customer is ignored. The department parameter is bound twice because
			// both branches of the union use it.
			if (customerID > 0) sqlStatement += " and CDN.Customer_Link_Id = ? ";
			if (customerID > 0 && departmentID > 0) sqlStatement += " and CDN.client_link_id in\r\n"
				+ "       (select cr.client_id\r\n" + "          from clientresident cr, departmentroom de\r\n"
				+ "         where cr.departmentroom_id = de.departmentroom_id\r\n" + "           and de.department_id = ?\r\n"
				+ "        union\r\n" + "        select cp.client_id\r\n" + "          from clientprivateperson cp, distributionpoint dp\r\n"
				+ "         where cp.distributionpoint_id = dp.distributionpoint_id\r\n" + "           and dp.department_id = ?) ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, batchID);
			if (customerID > 0) stmt.setLong(idx++, customerID);
			if (customerID > 0 && departmentID > 0) {
				stmt.setLong(idx++, departmentID);
				stmt.setLong(idx++, departmentID);
			}
			rs = stmt.executeQuery();
			// -1 means no matching note. It is also returned after a handled exception. When
			// several notes match, one arbitrary ID is returned, since there is no ORDER BY.
			if (!rs.next()) return -1;
			return rs.getLong(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return -1;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public long getClientDelNoteIDInBulkBatch(Transaction trans, long clientID, long masterBatchID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select CDN.CLIENTDELIVERYNOTE_ID from CLIENTDELIVERYNOTE CDN, BATCH B where CDN.Client_Link_Id = ? and CDN.Batch_Id = B.BATCH_ID and B.Bulkmasterbatch_Id = ? " +
			                "and       CDN.AdditionalToNote_ID is null";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, clientID);
			stmt.setLong(2, masterBatchID);
			rs = stmt.executeQuery();
			if (!rs.next()) return -1;
			return rs.getLong(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return -1;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	protected void actionsBeforeStorePO(Transaction trans, ClientDeliveryNote obj) throws ServerArchipelException {
		ClientDeliveryNote cdn = (ClientDeliveryNote) obj;
		try {
			if (paterNosterCheckOk(trans, cdn)) {
				HashMap wbpHm = new HashMap();
				try {
					// If the lookup fails, the error is only logged and the check is skipped. A
					// null or empty map also means no box configuration, so any box number passes.
					// Only a map that is non-empty and lacks this box number rejects the note.
					wbpHm = pdWorkstation.getWorkstationBoxPosition(trans, getSession().getWorkstation().getID(),
					cdn.getBoxNumber());
				} catch (Exception e) {
					ExceptionHandler.handleWithLogOnly(e, "");
				}
				if (wbpHm != null && wbpHm.size() > 0 && !wbpHm.containsKey(cdn.getBoxNumber())) {
					String errM = "Box number " + cdn.getBoxNumber() + " not set up for this workstation.";
					throw new ServerArchipelException(errM);
				}
			}
		} catch (Exception ex) {
			// Exceptions, including the box number error thrown above, are passed to
			// ExceptionHandlerServer.handle. Whether the store is aborted depends on that handler.
			ExceptionHandlerServer.handle(ex);
		}
	}

	/**
	* Assigns a note number if none is set yet, checks the box number against the
	* workstation's PaterNoster configuration and refuses notes for closed batches.
	*/
	@Override
	protected void actionsBeforeCreatePO(Transaction trans, ClientDeliveryNote obj) throws ServerArchipelException {
		ClientDeliveryNote cdn = (ClientDeliveryNote) obj;
		try {
			if (cdn.getNoteNumber() == 0) {
				String buCode = "";
				if (cdn.getProcessBU() != null) {
					if (ABSUtil.isEmpty(cdn.getProcessBU().getCode())) {
						buCode = (pdBusinessUnit.getBusinessUnitCodeAndDesc(trans, cdn.getProcessBU().getID())).getCode();
					} else buCode = cdn.getProcessBU().getCode();
				} else buCode = getSession().getCurrentBusinessUnit().getCode();
				// Each business unit has its own sequence, named from its code. The code comes
				// from the note's process business unit, looked up by ID when the object carries
				// no code, and otherwise from the session's current business unit.
				long noteNumber = getSequenceNextVal(trans, "SEQ_CLIENTDELNOTE_" + buCode);
				cdn.setNoteNumber(noteNumber);
				// The box check runs only when a note number had to be assigned. A note that
				// already has a number skips it here, unlike actionsBeforeStorePO, which checks on
				// every store.
				if (paterNosterCheckOk(trans, cdn)) {
					HashMap wbpHm = new HashMap();
					try {
						wbpHm = pdWorkstation.getWorkstationBoxPosition(trans, getSession().getWorkstation().getID(),
								cdn.getBoxNumber());
					} catch (Exception e) {
						ExceptionHandler.handleWithLogOnly(e, "");
					}
					if (wbpHm != null && wbpHm.size() > 0 && !wbpHm.containsKey(cdn.getBoxNumber())) {
						String errM = "Box number " + cdn.getBoxNumber() + " not set up for this workstation.";
						throw new ServerArchipelException(errM);
					}
				}
			}

			// Notes with origin 8 may still be inserted into a closed batch. Every other origin
			// with a batch set is refused here.
			if ((cdn.getBatch() != null) && ((cdn.getOrigin()) != 8)) {
				if (pdBatch.isBatchClosed(trans, cdn.getBatch().getID())) {
					throw new ServerArchipelException("Cannot insert client delivery note nr = " + cdn.getNoteNumber() + " in an already closed batch with id = " + cdn.getBatch().getID() + " ! (ABS-39118)");
				}
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
	}

	@Override
	public ArrayList getCollectionForSort(Transaction trans, long batchID, long customerID, long routeID, int presortNumber, int sortOrder)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = new ArrayList();
		try {
			String sqlStatement = "";
			ArrayList customers = new ArrayList();

			if (customerID > 0) customers.add(Long.valueOf(customerID));
			else {
				sqlStatement = "select b.routenumber, c.routestop_id, a.customer_link_id from clientdeliverynote a left outer join (routestop c left outer join route b on c.route_id = b.route_id)" +
				"on a.route_id = c.route_id and a.customer_link_id = c.customer_id ,customer d where a.batch_id = ? and a.customer_link_id = d.customer_id " +
				(routeID > 0 ? "and a.route_id = ? " : "") +
				"order by b.routenumber, c.routestop_id, d.customernumber";

				stmt = con.prepareStatement(sqlStatement);
				int i = 1;
				stmt.setLong(i++, batchID);
				if (routeID > 0) stmt.setLong(i++, routeID);
				rs = stmt.executeQuery();
				while (rs.next()) {
					long id = rs.getLong(3);
					if (!customers.contains(id)) customers.add(Long.valueOf(id));
				}
				rs.close();
				stmt.close();
			}
			// Returns null, not an empty list, when the batch (and route) has no notes and no
			// customer was given.
			if (customers.size() == 0) return null;
			Iterator it = customers.iterator();
			while (it.hasNext()) {
				// Each customer is queried separately, and its rows are appended to al, so the
				// result is grouped by customer in the order the first query found them. That
				// order is route number, route stop and customer number, with each customer kept
				// at its first appearance.
				customerID = ((Long) it.next()).longValue();

				// each customer's residential settings decide the order of its notes
				sortOrder = (int) HelperService.getIDByCode(trans, "CUSTOMERRESIDENTIALSETTINGS", "CUSTOMER_ID", "SORTORDER", Long.valueOf(customerID));
				sqlStatement = "select a.clientdeliverynote_id, a.client_link_id, a.sequencenumber from clientdeliverynote a, client b " +
				"left outer join (clientresident c left outer join " +
				"     (departmentroom d " +
				"     left outer join department dt on " +
				"       d.department_id = dt.department_id) " +
				"  on c.departmentroom_id = d.departmentroom_id) on b.client_id = c.client_id where a.batch_id = ? and a.customer_link_id = ? " +
				(routeID > 0 ? "and a.route_id = ? " : "") +
				"and a.client_link_id = b.client_id " +
				(presortNumber > 0 ? "and ? = case when nvl(a.presortnumber, 0) > 0 then a.presortnumber " +
				"         else b.presortnumber end " : "");

				String orderBy = "";

				// Orders 3 and 4 sort on department and room columns, which come from the outer
				// joins and are null for clients with no resident room.
				switch (sortOrder) {
				case 0:
					orderBy = "a.clientdeliverynotenumber";
					break;
				case 1:
					orderBy = "b.clientnumber";
					break;
				case 2:
					orderBy = "b.searchname";
					break;
				case 3:
					orderBy = "dt.departmentnumber, d.roomnumber, a.clientdeliverynotenumber";
					break;
				case 4:
					orderBy = "dt.departmentnumber, d.sequencenumber, d.roomnumber, a.clientdeliverynotenumber";
					break;
				}

				sqlStatement = sqlStatement + " order by " + orderBy;

				stmt = con.prepareStatement(sqlStatement);
				// Bind order is batch, customer, then route and presort only when each is
				// positive, in the same order the SQL text was built.
				int i = 1;
				stmt.setLong(i++, batchID);
				stmt.setLong(i++, customerID);
				if (routeID > 0) stmt.setLong(i++, routeID);
				if (presortNumber > 0) stmt.setInt(i++, presortNumber);

				rs = stmt.executeQuery();
				while (rs.next()) {
					ClientDeliveryNote cdn = new ClientDeliveryNote(rs.getLong(1));
					cdn.setClient(new Client(rs.getLong(2)));
					cdn.setSequenceNumber(rs.getInt(3));
					al.add(cdn);
				}
				rs.close();
				stmt.close();
			}
		} catch (SQLException s) {
			ExceptionHandlerServer.handle(s);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public int getHighestSequenceNumberInBatch(Transaction trans, long batchID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select max(sequencenumber) from clientdeliverynote where batch_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, batchID);
			rs = stmt.executeQuery();
			// max() over no rows gives a single null row, which getInt reads as 0. An empty batch,
			// like an error, therefore yields 0.
			if (!rs.next()) return 0;
			return rs.getInt(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public int getHighestBoxNumberInBatch(Transaction trans, long batchID, int presortnr) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select max(boxnumber) from clientdeliverynote where batch_id = ?";
			// With a presort number, the maximum covers only notes whose effective presort number
			// matches, using the same note-then-client fallback as getCollectionForSort.
			if (presortnr > 0) {
				sqlStatement = "select max(a.boxnumber) from clientdeliverynote a, client b where a.client_link_id = b.client_id " +
				"and a.batch_id = ? and ? = case when nvl(a.presortnumber, 0) > 0 then a.presortnumber " +
				"         else b.presortnumber end ";
			}
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, batchID);
			if (presortnr > 0) stmt.setInt(2, presortnr);
			rs = stmt.executeQuery();
			if (!rs.next()) return 0;
			return rs.getInt(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	public long getNumberOfLabels(Transaction trans, long clientDeliveryNoteID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long result = 0L;
		try {
			String sqlStatement = "select count(*) from printqueueresidentialitem pq " +
				" where pq.clientdeliverynote_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, clientDeliveryNoteID);

			rs = stmt.executeQuery();
			if (rs.next()) result = rs.getLong(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return result;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	@Override
	public boolean isNoteInvoiced(final Transaction trans, final long clientDeliveryNoteId) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean isInvoiced = false;
		try {
			final String sqlStatement = "SELECT MAX(cdl.invoiceline_id) \n"
				+ "FROM clientdeliverynoteline cdl \n"
				+ "WHERE cdl.clientdeliverinote_id = ? \n"
				+ "      AND cdl.invoiceline_id IS NOT NULL ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, clientDeliveryNoteId);

			rs = stmt.executeQuery();
			long invoiceLineId = -1;
			if (rs.next()) {
				invoiceLineId = rs.getLong(1);
				// MAX returns one null row when no line is linked to an invoice line. wasNull maps
				// that case to -1, so only a positive invoice line ID counts as invoiced.
				if (rs.wasNull()) {
					invoiceLineId = -1;
				}
			}
			isInvoiced = (invoiceLineId > 0);
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return isInvoiced;
	}

	@Override
	public boolean isNoteAlreadyCorrected(final  Transaction trans, final long correctedNoteId, final long correctionNoteId) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean isAlreadyCorrectedByAnotherNote = false;
		try {
			final String sqlStatement = "SELECT MAX(cdn.clientdeliverynote_id) \n"
				 + "FROM clientdeliverynote cdn \n"
				 + "WHERE cdn.clientdeliverynote_id <> ? \n"
				 + "      AND cdn.correctionclientdelnote_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, correctionNoteId);
			stmt.setLong(idx++, correctedNoteId);

			rs = stmt.executeQuery();
			long anotherCorrectionNoteId = -1;
			if (rs.next()) {
				anotherCorrectionNoteId = rs.getLong(1);
				if (rs.wasNull()) {
					anotherCorrectionNoteId = -1;
				}
			}
			isAlreadyCorrectedByAnotherNote = (anotherCorrectionNoteId > 0);
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return isAlreadyCorrectedByAnotherNote;
	}

 /**
  * Loads and returns client delivery notes in 
  * a specified batch for paternoster handling.
  * 
  * @param trans the transaction
  * @param batchID the ID of the batch to load notes from
  * @return ArrayList<ClientDeliveryNote> object
  * @exception ServerArchipelException
  */
  
  @Override
 public ArrayList<ClientDeliveryNote> getClientDelNotesInBatchForPaterNoster(final Transaction trans, final long batchID)
     throws ServerArchipelException {
     Connection con = trans.getConnection();
     PreparedStatement stmt = null;
     ResultSet rs = null;
     ArrayList<ClientDeliveryNote> al = new ArrayList<ClientDeliveryNote>();

     try {
         final String sqlStatement = "SELECT a.clientdeliverynote_id, a.boxnumber \n"
             + "FROM clientdeliverynote a \n"
             + "WHERE a.batch_id = ? \n"
             + "ORDER BY a.boxnumber ASC " + "\n";

         stmt = con.prepareStatement(sqlStatement);
         int idx = 1;
         stmt.setLong(idx++, batchID);

         ClientDeliveryNote cdn = null;

         rs = stmt.executeQuery();
         while (rs.next()) {
             idx = 1;
             cdn = new ClientDeliveryNote(rs.getLong(idx++));
             cdn.setBoxNumber(rs.getInt(idx++));
             al.add(cdn);
         }
     } catch (Exception ex) {
         ExceptionHandlerServer.handle(ex);
     } finally {
         DbUtils.close(rs, stmt);
     }

     return al;
 }

 /** 
  * Loads and returns client delivery notes in a 
  * specified batch for printing.
  * 
  * @param trans the transaction
  * @param batchID the ID of the batch
  * @param customerFilter filter on print on client
  * @param presortNumber filter on presortnumber
  * @param clientDelNotes specific client delivery notes to load
  * @param bInscan order by box number instead of sequence number
  * @return List of client delivery notes
  * @exception ServerArchipelException
  */
  
  @SuppressWarnings("unchecked")	
  @Override
  public List<ClientDeliveryNote> getClientDelNotesInBatchForPrint(Transaction trans, long batchID, int customerFilter,
			int presortNumber, ArrayList clientDelNotes, boolean bInscan) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// The LinkedHashSet keeps the notes in query order, so the order chosen by bInscan (box or
		// sequence number) survives into the returned list.
		LinkedHashSet<ClientDeliveryNote> al = new LinkedHashSet<ClientDeliveryNote>();

		try {
			String sqlStatement = " select a.clientdeliverynote_id, a.customer_link_id, c.printstickeratpackingstation,"
				+ " b.clientdeliverynoteline_id, b.finishingmethod_id, f.printstickeratoutscan,b.qtyscannedout, b.qtycountedout, a.boxnumber"
				+ " from clientdeliverynote a, clientdeliverynoteline b, customerresidentialsettings c, finishingmethod f"
				+ " where a.batch_id = ?"
				+ " and a.clientdeliverynote_id = b.clientdeliverinote_id"
				+ " and a.customer_link_id = c.customer_id and b.finishingmethod_id = f.finishingmethod_id "
				+ (presortNumber > 0 ? "and a.presortnumber = ? " : "");

			// Only the values 1 and 2 add a filter on printclientdeliverynote. -1 and any other
			// value load notes whatever that setting is.
			if (customerFilter != -1) {
				if (customerFilter == 1) {
					sqlStatement += " and c.printclientdeliverynote = 1 ";
				} else if (customerFilter == 2) {
					sqlStatement += " and c.printclientdeliverynote = 2 ";
				}
			}

			// A null or empty clientDelNotes means no ID filter at all, not "no notes". The
			// entries must be Long, because they are cast when bound.
			if (clientDelNotes != null && clientDelNotes.size() > 0) {
				sqlStatement += " and a.clientdeliverynote_id in " + ABSUtil.addMarksInSQLStatement(clientDelNotes.size());
			}
            if(bInscan) {
              sqlStatement += " order by a.boxnumber";
            } else {
                sqlStatement += " order by a.SEQUENCENUMBER";
            }
			// Bind order has to match the order the clauses were appended: batch ID, then presort
			// number if positive, then one ID per entry of clientDelNotes. The customerFilter and
			// ORDER BY parts add no parameters.
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, batchID);
			if (presortNumber > 0) stmt.setInt(idx++, presortNumber);

			if (clientDelNotes != null && clientDelNotes.size() > 0) {
				Iterator it = clientDelNotes.iterator();
				while (it.hasNext()) {
					stmt.setLong(idx++, ((Long) it.next()).longValue());
				}
			}

			rs = stmt.executeQuery();

			ClientDeliveryNote cdn = null;
			boolean existsCDN = false;
			long id = 0;
			// The query returns one row per note line, so one note shows up in several rows. Each
			// row's line is appended to the single object kept for that note ID. With two lines on
			// note 7, rows (7, line 1) and (7, line 2) give one note with two lines.
			while (rs.next()) {
				id = rs.getLong(1);
				
				// one row per note line: reuse the note already loaded for this ID
				existsCDN = false;
				Iterator<ClientDeliveryNote> it = al.iterator();
				while(it.hasNext()){
					ClientDeliveryNote cldeln = it.next();
					if(cldeln.getID() == id){
						existsCDN = true;
						cdn = cldeln;
						break;
					}
				}
				
				if(!existsCDN){
					 cdn = new ClientDeliveryNote(id);
				}
				al.add(cdn);
				
				cdn.setCustomer(new Customer(rs.getLong(2)));
				cdn.getCustomer().setCustomerResidentialSettings(new CustomerResidentialSettings(rs.getLong(2)));
				// The flag columns are read as "Y" for true and anything else for false. A null
				// value in either column makes equals throw; the row loop stops, and the notes
				// gathered so far are still returned.
				cdn.getCustomer().getCustomerResidentialSettings().setPrintStickerAtPackingStation(rs.getString(3).equals("Y"));
				cdn.setBoxNumber(rs.getInt(9));
				
				ClientDeliveryNoteLine cdnl = new ClientDeliveryNoteLine(rs.getLong(4));
				cdnl.setFinishingMethod(new FinishingMethod(rs.getLong(5)));
				cdnl.getFinishingMethod().setPrintStickerAtOutscan(rs.getString(6).equals("Y"));
				cdnl.setQtyScannedOut(rs.getInt(7));
				cdnl.setQtyCountedOut(rs.getInt(8));
				cdn.addClientDeliveryNoteLine(cdnl);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		// The set is copied into a list to fit the List return type. The copy keeps its iteration
		// order, and a failed query gives an empty list.
		List<ClientDeliveryNote> list = new ArrayList<ClientDeliveryNote>();
		for (ClientDeliveryNote cdn : al) {
			list.add(cdn);
		}
		return list;
	}
}
