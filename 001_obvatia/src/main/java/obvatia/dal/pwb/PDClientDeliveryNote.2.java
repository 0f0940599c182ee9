package obvatia.dal.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.pwb.Batch;
import obvatia.bl.pwb.BatchColor;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.ClientLink;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDWorkstation;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

/**
 * Persistenz der Lieferscheine (ClientDeliveryNote).
 */
@Repository
public final class PDClientDeliveryNote extends PersistenceDelegate<ClientDeliveryNote>
        implements IPDClientDeliveryNote {

    private IPDBusinessUnit pdBusinessUnit;
    private IPDCustomer pdCustomer;
    private IPDClient pdClient;
    private IPDRoute pdRoute;
    private IPDPackingNote pdPackingNote;
    private IPDWorkstation pdWorkstation;


    /**
     * Maps one row onto the note, starting at column firstIndex, and returns the index of the
     * first column it did not read so a caller can go on reading joined columns. The column order
     * here must match the SELECT exactly. With justForLoadInfo set, reading stops after
     * OriginalDeliveryDate; otherwise the joined Batch, Customer, Client, currency, BU, packing
     * note and correction note columns are read as well.
     */
    public static int setFieldsFromRS(int firstIndex, ClientDeliveryNote clientdeliverynote, ResultSet rs,
                                      boolean justForLoadInfo) throws SQLException {
        int index = firstIndex;
        clientdeliverynote.setID(rs.getLong(index++));
        clientdeliverynote.setProcessBU(new BusinessUnit(rs.getLong(index++)));

        // getLong() returns 0 for a NULL value, so wasNull() decides whether the reference is set
        long id;
        // The same pattern is used for every nullable reference below: a NULL column gives a null
        // reference, not an object with ID 0.
        id = rs.getLong(index++);
        if (rs.wasNull()) {
            clientdeliverynote.setInvoiceBU(null);
        } else {
            clientdeliverynote.setInvoiceBU(new BusinessUnit(id));
        }
        clientdeliverynote.setNoteNumber(rs.getLong(index++));
        clientdeliverynote.setBatch(new Batch(rs.getLong(index++)));
        clientdeliverynote.setSequenceNumber(rs.getInt(index++));
        clientdeliverynote.setCustomer(new Customer(rs.getLong(index++)));
        clientdeliverynote.setClient(new Client(rs.getLong(index++)));
        clientdeliverynote.setName(rs.getString(index++));
        clientdeliverynote.setStreet(rs.getString(index++));
        clientdeliverynote.setZipCodeNotNull(rs.getString(index++));
        clientdeliverynote.setCity(rs.getString(index++));
        clientdeliverynote.setState(rs.getString(index++));
        clientdeliverynote.setRoomNumber(rs.getString(index++));
        id = rs.getLong(index++);
        if (rs.wasNull()) {
            clientdeliverynote.setRoute(null);
        } else {
            clientdeliverynote.setRoute(new Route(id));
        }
        // StopNumber is an Integer, so a NULL column stays null instead of becoming 0.
        int i = rs.getInt(index++);
        if (rs.wasNull()) {
            clientdeliverynote.setStopNumber(null);
        } else {
            clientdeliverynote.setStopNumber(i);
        }
        clientdeliverynote.setOrigin(rs.getInt(index++));
        id = rs.getLong(index++);
        if (rs.wasNull()) {
            clientdeliverynote.setWeighingCategory(null);
        } else {
            clientdeliverynote.setWeighingCategory(new WeighingCategory(id));
        }
        clientdeliverynote.setTareWeight(rs.getDouble(index++));
        clientdeliverynote.setGrossWeight(rs.getDouble(index++));
        clientdeliverynote.setWeightDecimals(rs.getInt(index++));
        clientdeliverynote.setWeightSequenceNumber(rs.getString(index++));
        clientdeliverynote.setWeighingTimestamp(rs.getTimestamp(index++));
        clientdeliverynote.setStartInscan(rs.getTimestamp(index++));
        clientdeliverynote.setStartOutscan(rs.getTimestamp(index++));
        clientdeliverynote.setDeliveryDate(rs.getDate(index++));
        clientdeliverynote.setCreationDate(rs.getTimestamp(index++));
        clientdeliverynote.setCreationUserID(rs.getLong(index++));
        clientdeliverynote.setClosingDate(rs.getTimestamp(index++));
        id = rs.getLong(index++);
        if (rs.wasNull()) {
            clientdeliverynote.setClosingUserID(null);
        } else {
            clientdeliverynote.setClosingUserID(id);
        }
        clientdeliverynote.setBoxNumber(rs.getInt(index++));
        clientdeliverynote.setSystemUserID(rs.getLong(index++));
        clientdeliverynote.setTimestamp(rs.getTimestamp(index++));
        clientdeliverynote.setRemark(rs.getString(index++));
        long id2;
        id2 = rs.getLong(index++);
        if (!rs.wasNull()) {
            clientdeliverynote.setInvoiceLine(new InvoiceLineProduct(id2));
        } else {
            clientdeliverynote.setInvoiceLine(null);
        }
        clientdeliverynote.setInvoiceWeight(rs.getDouble(index++));
        clientdeliverynote.setWeightPrice(rs.getDouble(index++));
        // Unlike the other nullable references, a NULL column here leaves the object's current
        // value untouched instead of setting null.
        long additionalNoteID = rs.getLong(index++);
        if (!rs.wasNull()) {
            clientdeliverynote.setAdditionalToNote(new ClientDeliveryNote(additionalNoteID));
        }
        long correctionDelNoteID = rs.getLong(index++);
        if (!rs.wasNull()) {
            clientdeliverynote.setCorrectionClientDelNote(new ClientDeliveryNote(correctionDelNoteID));
        }
        clientdeliverynote.setStatus(rs.getInt(index++));
        clientdeliverynote.setEmptied(rs.getInt(index++));
        int presortNumber = rs.getInt(index++);
        if (rs.wasNull()) {
            clientdeliverynote.setPresortNumber(null);
        } else {
            clientdeliverynote.setPresortNumber(presortNumber);
        }
        long internalProcessingBUID = rs.getLong(index++);
        if (rs.wasNull()) {
            clientdeliverynote.setInternalProcessingBU(null);
        } else {
            clientdeliverynote.setInternalProcessingBU(new BusinessUnit(internalProcessingBUID));
        }
        long packingNoteID = rs.getLong(index++);
        if (rs.wasNull()) {
            clientdeliverynote.setPackingNote(null);
        } else {
            clientdeliverynote.setPackingNote(new PackingNote(packingNoteID));
        }
        long movedFromClientID = rs.getLong(index++);
        if (rs.wasNull()) {
            clientdeliverynote.setMovedFromClient(null);
        } else {
            clientdeliverynote.setMovedFromClient(new ClientLink(movedFromClientID));
        }
        clientdeliverynote.setMovedDate(rs.getDate(index++));
        // Stop and RouteControl also keep their current value when the column is NULL.
        id = rs.getLong(index++);
        if (!rs.wasNull()) {
            clientdeliverynote.setStop(new Stop(id));
        }
        id = rs.getLong(index++);
        if (!rs.wasNull()) {
            clientdeliverynote.setRouteControl(new RouteControl(id));
        }
        clientdeliverynote.setOriginalDeliveryDate(rs.getDate(index++));

        // Every optional block in the joined part advances index by the same number of columns,
        // whether or not it reads them, so later columns stay aligned. For example, with no
        // MovedFromClient the number and name columns are still skipped as two.
        if (!justForLoadInfo) {
            if (clientdeliverynote.getMovedFromClient() != null) {
                clientdeliverynote.getMovedFromClient().setClientNumber(rs.getLong(index++));
                clientdeliverynote.getMovedFromClient().setClientName(rs.getString(index++));
			} else {
				index++;
				index++;
			}
			// Fills the Batch created from the ID column above; the batch itself is never null
			// here.
			clientdeliverynote.getBatch().setBusinessUnit(new BusinessUnit(rs.getLong(index++)));
			clientdeliverynote.getBatch().setYear(rs.getInt(index++));
			clientdeliverynote.getBatch().setWeek(rs.getInt(index++));
			clientdeliverynote.getBatch().setBatchNumber(rs.getLong(index++));
			clientdeliverynote.getBatch().setBatchCode(rs.getString(index++));
			clientdeliverynote.getBatch().setOrigin(rs.getInt(index++));
			clientdeliverynote.getCustomer().setNumber(rs.getLong(index++));
			clientdeliverynote.getCustomer().setName(rs.getString(index++));
			clientdeliverynote.getClient().setClientNumber(rs.getLong(index++));
			clientdeliverynote.getClient().setName(rs.getString(index++));
			clientdeliverynote.getClient().setClientType(rs.getInt(index++));
			// This is the batch's own customer, which may be absent. When it is NULL, its number
			// and name columns are skipped so the currency columns that follow still line up.
			long customer_id = rs.getLong(index++);
			if (rs.wasNull()) {
				clientdeliverynote.getBatch().setCustomer(null);
				index++;
				index++;
			} else {
				clientdeliverynote.getBatch().setCustomer(new Customer(customer_id));
				clientdeliverynote.getBatch().getCustomer().setNumber(rs.getLong(index++));
				clientdeliverynote.getBatch().getCustomer().setName(rs.getString(index++));
			}
			clientdeliverynote.getBatch().setBatchColor(new BatchColor(rs.getLong(index++)));
			clientdeliverynote.getCustomer().setCurrency(new Currency(rs.getLong(index++)));
			clientdeliverynote.getCustomer().getCurrency().setCode(rs.getString(index++));
			clientdeliverynote.getCustomer().getCurrency().setDescription(rs.getString(index++));
			clientdeliverynote.getCustomer().getCurrency().setDecimals(rs.getInt(index++));
			clientdeliverynote.getCustomer().getCurrency().setInvoiceAmountDecimals(rs.getInt(index++));
			// Only "Y", in any case, counts as taxable; NULL or any other value means not taxable.
			clientdeliverynote.getCustomer().setTaxable("Y".equalsIgnoreCase(rs.getString(index++)));
			clientdeliverynote.getClient().setSearchName(rs.getString(index++));
			clientdeliverynote.getProcessBU().setCode(rs.getString(index++));
			clientdeliverynote.getProcessBU().setDescription(rs.getString(index++));

			if (clientdeliverynote.getInternalProcessingBU() != null) {
				clientdeliverynote.getInternalProcessingBU().setCode(rs.getString(index++));
				clientdeliverynote.getInternalProcessingBU().setDescription(rs.getString(index++));
			} else {
				index++;
				index++;
			}

			// The packing note number and status are two separate columns, each skipped on its own
			// when there is no packing note.
			if (clientdeliverynote.getPackingNote() != null) {
				clientdeliverynote.getPackingNote().setNoteNumber(rs.getLong(index++));
			} else {
				index++;
			}

			if (clientdeliverynote.getPackingNote() != null) {
				clientdeliverynote.getPackingNote().setStatus(new Status(rs.getLong(index++)));
			} else {
				index++;
			}

			// This joined correction note ID replaces the reference set from the base columns.
			// When it is present, its note number is read from the next column.
			long correctionClientDelNoteID = rs.getLong(index++);
			if (rs.wasNull()) {
				clientdeliverynote.setCorrectionClientDelNote(null);
			} else {
				ClientDeliveryNote correctionClientDelNote = new ClientDeliveryNote(correctionClientDelNoteID);
				// No increment here; the index++ after the if consumes the note-number column in
				// both branches.
				correctionClientDelNote.setNoteNumber(rs.getLong(index));
				clientdeliverynote.setCorrectionClientDelNote(correctionClientDelNote);
			}
			index++;
		}
		// The caller uses this value to read any further columns after the note's own columns.
		return index;
	}

	// -----------------------------------------------------------------------------------------------------------------
	/**
	 * Liest die Grunddaten des uebergebenen Lieferscheins ueber das vorbereitete Statement ein.
	 *
	 * @param conn	  Die Datenbankverbindung.
	 * @param stmt	  Das vorbereitete Statement, das die ID als Parameter erwartet.
	 * @param po	  Der einzulesende Lieferschein.
	 */
	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, ClientDeliveryNote po) throws Exception {
		// Fills only the base columns of an existing object. The statement must take the ID as its
		// first parameter and select columns in the order setFieldsFromRS expects.
		ClientDeliveryNote clientdeliverynote = po;

		ResultSet rs = null;
		try {
			stmt.setLong(1, clientdeliverynote.getID());
			rs = stmt.executeQuery();
			// A missing row is reported as NO_DATA_FOUND rather than leaving the object half
			// filled.
			if(!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			setFieldsFromRS(1, clientdeliverynote, rs, true);
		} finally {
			DbUtils.close(rs);
		}
	}


	// -----------------------------------------------------------------------------------------------------------------
	/**
	 * Laedt die Details des uebergebenen Lieferscheins: Kunde, Empfaenger, Route, Zusatzinformationen,
	 * Etikettenanzahl, Rechnungsnummern, interne Verarbeitungs-BU und Packschein.
	 *
	 * @param trans	  Die uebergebene Transaktionsinstanz.
	 * @param po	  Der uebergebene Lieferschein.
	 */
	@Override
	public void loadDetails(Transaction trans, ClientDeliveryNote po) throws ServerArchipelException {
		// Expects the note to already carry the IDs of its customer, client and optional
		// references, as set by setFieldsFromRS.
		ClientDeliveryNote clientdeliverynote = po;

		pdCustomer.loadInfo(trans, clientdeliverynote.getCustomer());
		// The client object is replaced by the one that getClientByID returns, not filled in
		// place.
		clientdeliverynote.setClient(pdClient.getClientByID(trans, clientdeliverynote.getClient().getID()));
		if (clientdeliverynote.getMovedFromClient() != null) {
			pdClient.loadInfoLink(trans, clientdeliverynote.getMovedFromClient());
		}

		if (clientdeliverynote.getRoute() != null) {
			pdRoute.loadInfo(trans, clientdeliverynote.getRoute());
		}

		// Additional Information stored in different tables like Batch, Customer etc
		loadAdditionalInfo(trans, clientdeliverynote, true);
		// get if exist, number of label for the delivery note
		clientdeliverynote.setNumberOfLabels(getNumberOfLabels(trans, clientdeliverynote.getID()));
		// get if exist invoice number(s) for the delivery note
		clientdeliverynote.setInvoiceNumbers(getInvoiceNumber(trans, clientdeliverynote.getID()));

		if (clientdeliverynote.getInternalProcessingBU() != null) {
			pdBusinessUnit.loadInfo(trans, clientdeliverynote.getInternalProcessingBU());
		}
		if (clientdeliverynote.getPackingNote() != null) {
			pdPackingNote.loadInfo(trans, clientdeliverynote.getPackingNote());
		}
	}

	// -----------------------------------------------------------------------------------------------------------------
	/**
	 * liefert nächste Lieferscheinnummer bezogen auf die, als Code übergebene, BusinessUnit
	 *
	 * @param trans  Die uebergebene Transaktionsinstanz.
	 * @param buCode Der Code der BusinessUnit.
	 * @return Die naechste Lieferscheinnummer.
	 */
	@Override
	public long getNoteNumber(Transaction trans, String buCode) throws ServerArchipelException {
		// Each business unit has its own numbering. For BU code "X1" the sequence used is
		// SEQ_CLIENTDELNOTE_X1, so buCode must name an existing sequence.
		return super.getSequenceNextVal(trans, "SEQ_CLIENTDELNOTE_" + buCode);
	}

	/**
	 * Prueft, ob der Lieferschein eine Box-Nummer hat, das Modul PWBSORT aktiv ist und die aktuelle
	 * Arbeitsstation den Paternoster unterstuetzt.
	 */
	private boolean paterNosterCheckOk(Transaction trans, ClientDeliveryNote cdn) throws ServerArchipelException {
		// Any one of these conditions disables the check: box number 0, no PWBSORT module, or no
		// paternoster workstation at the current plant and workstation.
		if (cdn.getBoxNumber() == 0 // keine Box Nummer gesetzt
				|| !(AppServer.getInstance().hasModule("PWBSORT"))

				|| pdWorkstation.getNoOfWorkstationsWithPaterNoster(trans, getSession().getCurrentBusinessUnit().getPlant()
				.getID(), getSession().getWorkstation().getID()) <= 0) {
			return false;
		}
		return true;
	}


	/**
	 * Diese Methode <code>createOrStore</code> ist die Methode zum Anlegen oder Verändern eines Lieferscheins. <br>
	 *
	 * @param po Der uebergebene Lieferschein.
	 * @param sysUserID Es wird die uebergebene LoginID fuer Systemzwecke gespeichert.
	 * @param createOperation Die Methode muss wissen, ob eine Neuanlage (<code>true</code>) oder Veraenderung
	 *            ( <code>false</code>) vorgenommen wird.
	 * @return Bei einer Neuanlage die generierte ID, sonst 0.
	 */
	public long createOrStore(Connection conn, PreparedStatement stmt, PersistentObject po,
							  long sysUserID, boolean createOperation) throws Exception {
		// Parameter order must match the INSERT or UPDATE column order. On create the new ID is
		// parameter 1 and the values start at 2. On update the values start at 1 and the ID is the
		// last parameter, for the WHERE clause.
		long id = 0;
		int index = 1;
		ClientDeliveryNote clientdeliverynote = (ClientDeliveryNote) po;

		if (createOperation) {
			try {
				// Any failure while getting the next ID is turned into an SQLException carrying
				// the resource message.
				id = getTableNextID(conn, "CLIENTDELIVERYNOTE");
			} catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}
			// The ID is written to the object before executing, so the caller sees it even though
			// the returned value is also the ID.
			clientdeliverynote.setID(id);
			// -- set Archipel ID
			stmt.setLong(1, clientdeliverynote.getID());
			index++;
		}
		stmt.setLong(index++, clientdeliverynote.getProcessBU().getID());

		if (clientdeliverynote.getInvoiceBU() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, clientdeliverynote.getInvoiceBU().getID());
		}

		stmt.setLong(index++, clientdeliverynote.getNoteNumber());
		stmt.setLong(index++, clientdeliverynote.getBatch().getID());
		stmt.setInt(index++, clientdeliverynote.getSequenceNumber());
		stmt.setLong(index++, clientdeliverynote.getCustomer().getID());
		stmt.setLong(index++, clientdeliverynote.getClient().getID());
		stmt.setString(index++, clientdeliverynote.getName());
		stmt.setString(index++, clientdeliverynote.getStreet());
		// A null zip code is written as SQL NULL. When reading, the value goes through
		// setZipCodeNotNull.
		if (clientdeliverynote.getZipCode() != null) {
			stmt.setString(index++, clientdeliverynote.getZipCode());
		} else {
			stmt.setNull(index++, Types.VARCHAR);
		}
		stmt.setString(index++, clientdeliverynote.getCity());
		stmt.setString(index++, clientdeliverynote.getState());
		stmt.setString(index++, clientdeliverynote.getRoomNumber());

		if(clientdeliverynote.getRoute() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++,clientdeliverynote.getRoute().getID());
		}
		if(clientdeliverynote.getStopNumber() == null) {
			stmt.setNull(index++, Types.INTEGER);
		} else {
			stmt.setInt(index++,clientdeliverynote.getStopNumber());
		}

		stmt.setInt(index++, clientdeliverynote.getOrigin());

		if (clientdeliverynote.getWeighingCategory() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, clientdeliverynote.getWeighingCategory().getID());
		}

		stmt.setDouble(index++, clientdeliverynote.getTareWeight());
		stmt.setDouble(index++, clientdeliverynote.getGrossWeight());
		stmt.setInt(index++, clientdeliverynote.getWeightDecimals());
		stmt.setString(index++, clientdeliverynote.getWeightSequenceNumber());
		if (clientdeliverynote.getWeighingTimestamp() == null) {
			stmt.setNull(index++, Types.TIMESTAMP);
		} else {
			stmt.setTimestamp(index++, clientdeliverynote.getWeighingTimestamp());
		}

		if (clientdeliverynote.getStartInscan() == null) {
			stmt.setNull(index++, Types.TIMESTAMP);
		} else {
			stmt.setTimestamp(index++, clientdeliverynote.getStartInscan());
		}

		if (clientdeliverynote.getStartOutscan() == null) {
			stmt.setNull(index++, Types.TIMESTAMP);
		} else {
			stmt.setTimestamp(index++, clientdeliverynote.getStartOutscan());
		}

		stmt.setDate(index++, clientdeliverynote.getDeliveryDate());
		stmt.setTimestamp(index++, clientdeliverynote.getCreationDate());
		stmt.setLong(index++, clientdeliverynote.getCreationUserID());
		if (clientdeliverynote.getClosingDate() == null) {
			stmt.setNull(index++, Types.TIMESTAMP);
		} else {
			stmt.setTimestamp(index++, clientdeliverynote.getClosingDate());
		}
		if (clientdeliverynote.getClosingUserID() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, clientdeliverynote.getClosingUserID().longValue());
		}
		stmt.setInt(index++, clientdeliverynote.getBoxNumber());
		stmt.setLong(index++, sysUserID);
		// The stored timestamp is always the current server time; the object's own timestamp is
		// not used.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		stmt.setString(index++, clientdeliverynote.getRemark());

		if (clientdeliverynote.getInvoiceLine() != null) {
			stmt.setLong(index++, clientdeliverynote.getInvoiceLine().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}
		stmt.setDouble(index++, clientdeliverynote.getInvoiceWeight());
		stmt.setDouble(index++, clientdeliverynote.getWeightPrice());

		if (clientdeliverynote.getAdditionalToNote() != null) {
			stmt.setLong(index++, clientdeliverynote.getAdditionalToNote().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}

		if (clientdeliverynote.getCorrectionClientDelNote() != null) {
			stmt.setLong(index++, clientdeliverynote.getCorrectionClientDelNote().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}

		stmt.setInt(index++, clientdeliverynote.getStatus());
		stmt.setInt(index++, clientdeliverynote.getEmptied());

		if (clientdeliverynote.getPresortNumber() != null) {
			stmt.setInt(index++, clientdeliverynote.getPresortNumber());
		} else {
			stmt.setNull(index++, Types.INTEGER);
		}

		if (clientdeliverynote.getInternalProcessingBU() != null) {
			stmt.setLong(index++, clientdeliverynote.getInternalProcessingBU().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}

		if (clientdeliverynote.getPackingNote() != null) {
			stmt.setLong(index++, clientdeliverynote.getPackingNote().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}

		if (clientdeliverynote.getMovedFromClient() != null) {
			stmt.setLong(index++, clientdeliverynote.getMovedFromClient().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}
		stmt.setDate(index++, clientdeliverynote.getMovedDate());

		// A Stop with ID 0 or below is stored as NULL, just like a missing Stop.
		if(clientdeliverynote.getStop() != null && clientdeliverynote.getStop().getID() >0) {
			stmt.setLong(index++, clientdeliverynote.getStop().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}

		if(clientdeliverynote.getRouteControl() != null) {
			stmt.setLong(index++, clientdeliverynote.getRouteControl().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}

		// With no original delivery date set, the delivery date is stored in its place. The column
		// therefore always holds the delivery date unless an original date has been set.
		stmt.setDate(index++, (clientdeliverynote.getOriginalDeliveryDate() != null ? clientdeliverynote
				.getOriginalDeliveryDate() : clientdeliverynote.getDeliveryDate()));
		// -- set ID for the WHERE clause
		if(!createOperation) {
			stmt.setLong(index++, po.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that matches no row raises NO_DATA_FOUND. For an insert the row count is not
		// checked.
		if(!createOperation && rows == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		// Returns 0 on update, because id is only assigned on create.
		return id;
	}

	/**
	 * Methode fuer Neuanlage eines Lieferscheins. <br>
	 *
	 * @param po Der uebergebene Lieferschein.
	 * @param sysUserID Es wird die uebergebene LoginID fuer Systemzwecke gespeichert.
	 * @return Die generierte ID.
	 */
	@Override
	public long create(Connection conn, PreparedStatement stmt, ClientDeliveryNote po, long sysUserID)
			throws Exception {
		return createOrStore(conn, stmt, po, sysUserID, true);
	}

	/**
	 * Methode fuer Veraenderung eines Lieferscheins. <br>
	 *
	 * @param po Der Lieferschein, der gespeichert werden soll.
	 * @param sysUserID Variable, in die die ID des Users gespeichert wird.
	 */
	@Override
	public void store(Connection conn, PreparedStatement stmt, ClientDeliveryNote po, long sysUserID)
			throws Exception {
		createOrStore(conn, stmt, po, sysUserID, false);
	}

}
