/*
 * Builds and stores residential batches, client delivery notes and their lines, sort session
 * locations and print queue entries, and moves or retires unique residential items. Every public
 * method takes the caller's Transaction and passes it on to the data-access objects in the pd
 * fields, so all writes of one call commit or roll back with the caller's work.
 * getNextBatchForLabels reuses makeBatch, and attachClientsToLocations reuses
 * makeLTXSortSessionLocation and makeLTXSortSessionLocContents. moveUniqueResidentialItem depends
 * on two caches that the caller creates once per move and passes to every call. Dates, years and
 * weeks come from the server clock and the default Calendar.
 */
package obvatia.bl.pwb;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import obvatia.bl.GenericService;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDLabelPrinter;
import obvatia.dal.applicationaccess.IPDUniqueIdConfiguration;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.garment.IPDLabelLayout;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.pwb.IPDBatch;
import obvatia.dal.pwb.IPDClient;
import obvatia.dal.pwb.IPDClientDeliveryNote;
import obvatia.dal.pwb.IPDClientDeliveryNoteLine;
import obvatia.dal.pwb.IPDCustomerResidentialSettings;
import obvatia.dal.pwb.IPDLTXSortSessionLocContents;
import obvatia.dal.pwb.IPDLTXSortSessionLocation;
import obvatia.dal.pwb.IPDLTXSortingStationLocation;
import obvatia.dal.pwb.IPDPresortBatch;
import obvatia.dal.pwb.IPDResidentialItemScan;
import obvatia.dal.pwb.IPDUniqueResidentialItem;
import obvatia.dto.pwb.DTOSortingLocations;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Service;

/**
 * The residential (PWB) work that several managers share; each method runs inside the caller's
 * transaction.
 */
@Service
public class PWBService extends GenericService {

	/**
	 * Data-access objects, one per stored table. The methods call them without null checks, so
	 * they must be set before any method runs.
	 */
	private IPDBatch pdBatch;
	private IPDBusinessUnit pdBusinessUnit;
	private IPDClient pdClient;
	private IPDClientDeliveryNote pdClientDeliveryNote;
	private IPDClientDeliveryNoteLine pdClientDeliveryNoteLine;
	private IPDCustomer pdCustomer;
	private IPDCustomerActivities pdCustomerActivities;
	private IPDCustomerResidentialSettings pdCustomerResidentialSettings;
	private IPDLabelLayout pdLabelLayout;
	private IPDLabelPrinter pdLabelPrinter;
	private IPDLTXSortSessionLocContents pdLTXSortSessionLocContents;
	private IPDLTXSortSessionLocation pdLTXSortSessionLocation;
	private IPDLTXSortingStationLocation pdLTXSortingStationLocation;
	private IPDPresortBatch pdPresortBatch;
	private IPDResidentialItemScan pdResidentialItemScan;
	private IPDUniqueIdConfiguration pdUniqueIdConfiguration;
	private IPDUniqueResidentialItem pdUniqueResidentialItem;

	/** Batch number from which on the batches of the label printing are numbered. */
	private static final long LABEL_BATCH_NUMBER = 9000;

	/**
	 * A new primary ID code of the given kind (the residential items use kind 5).
	 */
	public String generateIdCode(Transaction trans, int number) throws ServerArchipelException {
		// Only passes the call on. moveUniqueResidentialItem uses generateIdCodeBU instead, so
		// that the new code falls in the ranges of a particular business unit.
		return scanService.generateIdCode(trans, number);
	}

	/**
	 * A new batch (not stored yet) of the current business unit for the customer: dated today, in
	 * this year and week, with the next batch number (per week when BATCHNUMBERING is 0, else per
	 * year; above 9999 it starts at 1 again), status 0.
	 */
	public Batch makeBatch(Transaction trans, long customerID) throws ServerArchipelException {
		// Date, year and week all come from one instant, so they agree with each other.
		// WEEK_OF_YEAR follows the default locale's rules, so in late December it can return week
		// 1 while YEAR still returns the old year.
		Date today = new Date(System.currentTimeMillis());
		Calendar cal = Calendar.getInstance();
		cal.setTime(today);
		int year = cal.get(Calendar.YEAR);
		int week = cal.get(Calendar.WEEK_OF_YEAR);
		// Any BATCHNUMBERING value other than 0 means numbering per year. The data layer gets both
		// the year and the week and picks the scope from perWeek.
		boolean perWeek = AppServer.getIntSettingValue("BATCHNUMBERING") == 0;
		long batchNumber = pdBatch.getNextBatchNumber(trans, perWeek, year, week);
		// After batch 9999 the next call gives 1 rather than 10000, so batch numbers stay at four
		// digits or fewer.
		if (batchNumber > 9999)
			batchNumber = 1;

		Batch batch = new Batch();
		// This is the session's current unit. getNextBatchForLabels overwrites it, together with
		// the year, week and number.
		batch.setBusinessUnit(getSession().getCurrentBusinessUnit());
		batch.setYear(year);
		batch.setWeek(week);
		batch.setBatchNumber(batchNumber);
		batch.setBatchDate(today);
		// A customerID of -1 leaves the batch without a customer. getNextBatchForLabels passes -1
		// for its label batches.
		batch.setCustomer(customerID == -1 ? null : new Customer(customerID));
		batch.setStatus(0);
		return batch;
	}

	/**
	 * Stores a new client delivery note: a note without number gets the next one of its
	 * processing business unit, one without sequence number the next one in its batch.
	 * @return the ID of the note
	 */
	public long addClientDeliveryNote(Transaction trans, ClientDeliveryNote cdn) throws ServerArchipelException {
		// A number of zero or less counts as unset. The processing business unit is loaded first
		// so that its code is filled, because the next note number is looked up by that code.
		if (cdn.getNoteNumber() <= 0) {
			pdBusinessUnit.loadInfo(trans, cdn.getProcessBU());
			cdn.setNoteNumber(pdClientDeliveryNote.getNoteNumber(trans, cdn.getProcessBU().getCode()));
		}
		// A note without a batch starts at sequence 1. For example, if the highest sequence in the
		// batch is 4, the new note gets 5.
		if (cdn.getSequenceNumber() <= 0) {
			int seqNr = 0;
			if (cdn.getBatch() != null)
				seqNr = pdClientDeliveryNote.getHighestSequenceNumberInBatch(trans, cdn.getBatch().getID());
			cdn.setSequenceNumber(seqNr + 1);
		}
		// The numbers filled in above are stored with the note and also stay on the passed object.
		return pdClientDeliveryNote.create(trans, cdn);
	}

	/**
	 * The ID of the delivery point that the client's delivery notes go to; -1 when the client has
	 * none.
	 */
	public long getCLientDeliveryPointForDeliveryNote(Transaction trans, long clientID) throws ServerArchipelException {
		DeliveryPoint deliveryPoint = pdClient.getClientDeliveryPoint(trans, clientID);
		// A client without a delivery point gives -1 rather than null.
		return deliveryPoint != null ? deliveryPoint.getID() : -1;
	}

	/**
	 * The route that visits the customer of the batch on its next delivery date from the batch's
	 * delivery date (else its batch date, else today) on; null when there is none.
	 */
	public Route getRouteForBatch(Transaction trans, Batch batch) throws ServerArchipelException {
		// A batch without a customer has no route.
		if (batch.getCustomer() == null)
			return null;
		// The start date is the first of these that is set: the delivery date, then the batch
		// date, then now.
		java.util.Date fromDate = batch.getDeliveryDate() != null ? batch.getDeliveryDate()
				: (batch.getBatchDate() != null ? batch.getBatchDate() : new Date(System.currentTimeMillis()));
		DeliverySchemeProcedures deliverySchemeProcedures = new DeliverySchemeProcedures();
		// The remaining arguments are fixed values for this lookup. A null stop gives a null
		// route.
		RouteStop routeStop = deliverySchemeProcedures.getNextRouteStopForCustomer(trans, fromDate, batch.getCustomer().getID(), -1L, 0, true, -1L);
		return routeStop != null ? routeStop.getRoute() : null;
	}

	/**
	 * A new location (not stored yet) of the sort session on the sorting station location of the
	 * dto, with its row and position, sorted by the given sort string.
	 */
	public LTXSortSessionLocation makeLTXSortSessionLocation(long ltxSortSessionID, DTOSortingLocations dto, String sortString) {
		// The linked session and station location carry only their IDs; nothing is loaded. With a
		// null dto, the station location, row and position all stay null.
		LTXSortSessionLocation location = new LTXSortSessionLocation();
		location.setLtxSortSession(new LTXSortSession(ltxSortSessionID));
		location.setLtxSortingStationLocation(dto != null ? new LTXSortingStationLocation(dto.getSortingStationLocationID()) : null);
		location.setRowCode(dto != null ? dto.getRowCode() : null);
		location.setPositionCode(dto != null ? dto.getPositionCode() : null);
		location.setSortString(sortString);
		return location;
	}

	/**
	 * New contents (not stored yet) of a sort session location: the client, with its room and the
	 * name of its customer.
	 */
	public LTXSortSessionLocContents makeLTXSortSessionLocContents(Client client, long ltxSortSessionLocationID, String customerName) {
		LTXSortSessionLocContents contents = new LTXSortSessionLocContents();
		// The location is referenced only by its ID, so it must already be stored.
		// attachClientsToLocations creates it first for this reason.
		contents.setLtxSortSessionLocation(new LTXSortSessionLocation(ltxSortSessionLocationID));
		contents.setClient(client);
		contents.setCustomerName(customerName);
		// The room is set only for resident clients that have a department room; for all other
		// clients it stays empty.
		if (client instanceof ClientResident && ((ClientResident) client).getDepartmentRoom() != null)
			contents.setRoom(((ClientResident) client).getDepartmentRoom().getRoomNumber());
		return contents;
	}

	/**
	 * The business unit that invoices what is weighed under the weighing category: its processing
	 * business unit, else the current one.
	 */
	public BusinessUnit getInvoiceBusinessUnit(Transaction trans, WeighingCategory wc) throws ServerArchipelException {
		// A null category gives null, not the current business unit.
		if (wc == null)
			return null;
		// A processing unit ID of zero or less means none is set. The unit returned here is loaded
		// with its code and description.
		if (wc.getProcessBU_ID() > 0)
			return pdBusinessUnit.getBusinessUnitCodeAndDesc(trans, wc.getProcessBU_ID());
		return getSession().getCurrentBusinessUnit();
	}

	/**
	 * Moves the item to the client: it goes to the business unit that processes its product for
	 * the customer (else the given one); its primary ID is renewed when it is outside the ID ranges
	 * of that business unit. The caches are shared by the items of one move.
	 * @return the business unit the item is in now
	 */
	public BusinessUnit moveUniqueResidentialItem(Transaction trans, BusinessUnit defaultBU, Customer customer, Client client, UniqueResidentialItem uri,
			HashMap<Long, BusinessUnit> buPerProduct, HashMap<Long, ArrayList<UniqueIdConfiguration>> uiConfsPerBu) throws ServerArchipelException {
		BusinessUnit destination = defaultBU;
		// Items that are not product items, or that have no product, go to defaultBU.
		if (uri instanceof UniqueResidentialItemProduct && ((UniqueResidentialItemProduct) uri).getProduct() != null) {
			Long productID = Long.valueOf(((UniqueResidentialItemProduct) uri).getProduct().getID());
			// The customer's processing unit is asked for only once per product ID per move. A
			// missing unit, or one with ID 0, falls back to defaultBU, and that fallback is cached
			// too. The cache is keyed only by product, so one cache must serve one customer.
			if (!buPerProduct.containsKey(productID)) {
				BusinessUnit bu = pdCustomerActivities.getProductProcessingBUforInternal(trans, customer.getID(), productID.longValue());
				buPerProduct.put(productID, bu != null && bu.getID() > 0 ? bu : defaultBU);
			}
			destination = buPerProduct.get(productID);
		}

		// The item moves to the client whichever business unit it ends up in.
		pdUniqueResidentialItem.moveToClient(trans, client.getID(), -1L, uri, true);
		// The unit column is updated, and the ID checked, only when the item has no unit or a
		// different one. An item already in the destination keeps its ID even when that ID is
		// outside the ranges.
		if (uri.getBusinessunit() == null || uri.getBusinessunit().getID() != destination.getID()) {
			Long buID = Long.valueOf(destination.getID());
			// The primary ID configurations of kind 5 that belong to the destination unit are
			// collected once per unit per move. An empty list is cached as well, so the unit is
			// not looked up again.
			if (!uiConfsPerBu.containsKey(buID)) {
				ArrayList<UniqueIdConfiguration> confs = new ArrayList<UniqueIdConfiguration>();
				ArrayList<UniqueIdConfiguration> all = pdUniqueIdConfiguration.getConfigurationsForPlantAndPackType(trans, 5);
				if (all != null) {
					for (UniqueIdConfiguration conf : all) {
						if (conf.getBusinessUnit() != null && conf.getBusinessUnit().getID() == destination.getID() && conf.isPrimaryID())
							confs.add(conf);
					}
				}
				uiConfsPerBu.put(buID, confs);
			}
			// The unit is written straight to the column. The business unit on the uri object is
			// not changed here.
			pdUniqueResidentialItem.updateColumn(trans, "UNIQUERESIDENTIALITEM", "BUSINESSUNIT_ID", uri.getID(), buID);
			ArrayList<UniqueIdConfiguration> confs = uiConfsPerBu.get(buID);
			// When the unit has no configurations, any ID is accepted. Otherwise, an ID outside
			// every range is replaced with a new code taken from the destination's ranges.
			if (!confs.isEmpty() && !isInRanges(uri.getPrimaryid(), confs)) {
				// A destination taken from the caches may hold only an ID, while generateIdCodeBU
				// also needs the code. The unit is therefore loaded, and the loaded object is what
				// the method returns.
				if (destination.getCode() == null)
					destination = pdBusinessUnit.getBusinessUnitCodeAndDesc(trans, destination.getID());
				String newID = scanService.generateIdCodeBU(trans, 5, destination.getID(), destination.getCode());
				pdUniqueResidentialItem.changeUniqueItemIDCode(trans, uri.getID(), newID, true);
				// Keeps the caller's object in step with the stored ID.
				uri.setPrimaryid(newID);
			}
		}
		return destination;
	}

	/** True when the ID code lies in the range of one of the configurations (same length). */
	private boolean isInRanges(String idCode, ArrayList<UniqueIdConfiguration> confs) {
		// A null code is never in range.
		if (idCode == null)
			return false;
		for (UniqueIdConfiguration conf : confs) {
			String min = conf.getMinimumRange();
			String max = conf.getMaximumRange();
			// Codes are compared as strings, which matches numeric order only when the lengths are
			// equal, so codes of a different length are skipped. For example, "123" is not tested
			// against the range "0100".."0200", while "0150" falls inside it. The length is
			// checked against the minimum only.
			if (min == null || max == null || idCode.length() != min.length())
				continue;
			if (idCode.compareTo(min) >= 0 && idCode.compareTo(max) <= 0)
				return true;
		}
		return false;
	}

	/**
	 * Puts a label of every item in the print queue: on the label printer configured for the
	 * layout (the given one, else the one of the customer) at the workstation.
	 * @return the print queue entries
	 */
	public ArrayList reprintLabels(Transaction trans, ArrayList uris, long workstationID, long clientDeliveryNoteID, long labelLayoutID) throws ServerArchipelException {
		ArrayList printQueue = new ArrayList();
		LabelLayout fixedLayout = null;
		// A layout ID of zero or less means each item uses its own layout.
		if (labelLayoutID > 0) {
			fixedLayout = new LabelLayout(labelLayoutID);
			pdLabelLayout.loadInfo(trans, fixedLayout);
		}
		for (Iterator it = uris.iterator(); it.hasNext();) {
			UniqueResidentialItem uri = (UniqueResidentialItem) it.next();
			// Without a fixed layout, each item's layout comes from its customer's settings. Items
			// with no layout are skipped and get no queue entry.
			LabelLayout layout = fixedLayout != null ? fixedLayout : pdCustomerResidentialSettings.getCodeLabelLayoutForResidentialItem(trans, uri.getID(), false);
			if (layout == null)
				continue;
			// When no printer is configured, the printer ID is passed as -1 and the record is
			// still queued.
			LabelPrinter printer = pdLabelPrinter.getConfiguredLabelPrinter(trans, layout.getID(), workstationID);
			try {
				printQueue.add(applicationAccessService.createResidentialPrinterQueueRecord(trans, uri, printer != null ? printer.getID() : -1,
						layout.getID(), clientDeliveryNoteID, 1, true, false, false));
			}
			catch (ServerArchipelException sae) {
				// A ServerArchipelException passes straight up and ends the loop. Any other
				// exception goes to ExceptionHandlerServer.handle instead of being thrown from
				// here.
				throw sae;
			}
			catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return printQueue;
	}

	/**
	 * The batch of this week of the business unit for the labels printed with a note (batch number
	 * LABEL_BATCH_NUMBER); made when missing, with the colour of the last such batch.
	 */
	public Batch getNextBatchForLabels(Transaction trans, long businessUnitID) throws ServerArchipelException {
		// Uses the same year and week calculation as makeBatch, so a found batch matches the week
		// that a new batch would get.
		Date today = new Date(System.currentTimeMillis());
		Calendar cal = Calendar.getInstance();
		cal.setTime(today);
		int year = cal.get(Calendar.YEAR);
		int week = cal.get(Calendar.WEEK_OF_YEAR);
		Batch batch = pdBatch.getBatchForLabelPrinting(trans, businessUnitID, year, week, LABEL_BATCH_NUMBER);
		if (batch != null)
			return batch;
		Batch last = pdBatch.getMaxBatchForLabelPrinting(trans, LABEL_BATCH_NUMBER);
		// If no label batch exists at all, nothing is made and null is returned. The colour of a
		// new label batch therefore always comes from an earlier one.
		if (last == null)
			return null;
		// makeBatch supplies the date and the defaults, with no customer. Its unit, year, week,
		// number and status are overwritten below; the batch number it took from the data layer is
		// discarded.
		batch = makeBatch(trans, -1);
		batch.setBusinessUnit(new BusinessUnit(businessUnitID));
		batch.setYear(year);
		batch.setWeek(week);
		batch.setBatchNumber(LABEL_BATCH_NUMBER);
		batch.setBatchColor(last.getBatchColor());
		batch.setStatus(1);
		// The batch is stored at once and gets its new ID, so that notes can be linked to it.
		batch.setID(pdBatch.create(trans, batch));
		return batch;
	}

	/**
	 * The note of the client in the label batch; made (processed by the business unit) when the
	 * client has none there yet.
	 */
	public ClientDeliveryNote getClientDeliveryNoteForLabels(Transaction trans, Batch batch, Client client, BusinessUnit bu, Product product) throws ServerArchipelException {
		long cdnID = pdClientDeliveryNote.getClientDelNoteIDInBatch(trans, client.getID(), batch.getID(), 0);
		// An existing note is loaded by its ID and returned as it is.
		if (cdnID > 0) {
			ClientDeliveryNote cdn = new ClientDeliveryNote(cdnID);
			pdClientDeliveryNote.loadInfo(trans, cdn);
			return cdn;
		}
		// The client is reloaded in full. Its customer is then loaded with its kind-5 delivery
		// days and its residential settings before the note is made.
		Client fullClient = pdClient.getClientByID(trans, client.getID());
		Customer customer = new Customer(fullClient.getCustomer().getID());
		pdCustomer.loadInfo(trans, customer);
		customer.setPwbDeliveryDays(pdCustomer.getAllDeliveryDays(trans, customer.getID(), 5));
		customer.setCustomerResidentialSettings(new CustomerResidentialSettings(customer.getID()));
		pdCustomerResidentialSettings.loadInfo(trans, customer.getCustomerResidentialSettings());
		fullClient.setCustomer(customer);
		PWBProcedures pwbProcedures = new PWBProcedures(getSession());
		// Most note fields are left empty or zero. Kind 5 and the given business unit are passed,
		// along with fixed flags.
		return pwbProcedures.createClientDeliveryNote(trans, batch, fullClient, null, null, null, null, 0.0, 0.0, 0, null, null, null, 5,
				false, false, false, bu, true);
	}

	/**
	 * Takes the item out of circulation (status 30, stay 90, a scan record of the station); with
	 * deleteUnassigned an item that is not in circulation (status other than 10) is deleted.
	 */
	public void takeUniqueResidentialItemOutOfCirculation(Transaction trans, UniqueResidentialItem uri, boolean deleteUnassigned, String stationCode) throws ServerArchipelException {
		// The item is loaded first so that the status test sees the stored status.
		pdUniqueResidentialItem.loadInfo(trans, uri);
		// An item with no status also counts as not in circulation. The delete returns early, so
		// no status change and no scan are written.
		if (deleteUnassigned && (uri.getStatus() == null || !"10".equals(uri.getStatus().getCode()))) {
			pdUniqueResidentialItem.remove(trans, uri.getID());
			return;
		}
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// The previous status and stay are copied to the last fields before the new ones are set.
		// Every date uses the same timestamp.
		uri.setLastStatus(uri.getStatus());
		// The status and stay IDs are looked up by their codes in the session's locale.
		uri.setStatus(new Status(AppServer.getInstance().getStatusID("UR", "30", getSession().getLocale())));
		uri.setStatusChangeDate(now);
		uri.setLastStay(uri.getStay());
		uri.setStay(new Stay(AppServer.getInstance().getStayID(5, 90, getSession().getLocale())));
		uri.setLastStayDate(now);
		pdUniqueResidentialItem.store(trans, uri);
		// Only product items get a scan record.
		if (uri instanceof UniqueResidentialItemProduct) {
			ResidentialItemScan ris = ((UniqueResidentialItemProduct) uri).makeScan(getSession().toUserSession(),
					new TransactionType(AppServer.getInstance().getTransactionTypeID("90", getSession().getLocale())));
			if (stationCode != null)
				ris.setScanStation(stationCode.length() > 12 ? stationCode.substring(0, 12) : stationCode);
			pdResidentialItemScan.create(trans, ris);
		}
	}

	/**
	 * Counts the quantity of the button on the note line of its product, size and finishing
	 * method (made when missing): counted in (and, with fillDefaultCountedOut, out as well) or
	 * counted out.
	 */
	public void processProductCountOnNote(boolean in, Transaction trans, boolean fillDefaultCountedOut, ClientDeliveryNote cdn, TouchScreenButton tsb, long count) throws ServerArchipelException {
		if (count <= 0)
			return;
		// A count of zero or less returns at once. The cast keeps only the low 32 bits of counts
		// above Integer.MAX_VALUE.
		int qty = (int) count;
		int countedIn = in ? qty : 0;
		// Some traced values for a count of 3: in with fillDefaultCountedOut false gives in 3 and
		// out 0; in with fillDefaultCountedOut true gives in 3 and out 3; not in gives in 0 and
		// out 3.
		int countedOut = (!in || fillDefaultCountedOut) ? qty : 0;
		// The counts are added to an existing line with the same product, size and finishing
		// method. A positive ID means such a line was found; otherwise a new line is created with
		// the same quantities.
		long lineID = pdClientDeliveryNoteLine.updateLine(trans, cdn.getID(), tsb.getProduct().getID(), tsb.getSizeDefinition().getID(),
				tsb.getFinishingMethod().getID(), 0, countedIn, 0, countedOut);
		if (lineID > 0)
			return;
		ClientDeliveryNoteLine line = new ClientDeliveryNoteLine();
		line.setClientDeliveryNote(cdn);
		line.setProduct(tsb.getProduct());
		line.setSizeDefinition(tsb.getSizeDefinition());
		line.setFinishingMethod(tsb.getFinishingMethod());
		line.setQtyCountedIn(countedIn);
		line.setQtyCountedOut(countedOut);
		// A new line takes the origin of its note.
		line.setOrigin(cdn.getOrigin());
		pdClientDeliveryNoteLine.create(trans, line);
	}

	/**
	 * The box numbers of the batch may still change while no residential delivery notes were made
	 * for it (for a presort customer: for its presort, and while that presort is open).
	 */
	public boolean checkIfCanUpdateBoxNumbers(Transaction trans, long batchID, long customerID, boolean presortCustomer, int presortNumber) throws ServerArchipelException {
		// The presort path applies only to a presort customer with a presort number above 0.
		// Otherwise the RDN status of the whole batch decides.
		if (presortCustomer && presortNumber > 0) {
			// A closed presort always locks the box numbers.
			if (pdPresortBatch.isPresortBatchClosed(trans, batchID, presortNumber))
				return false;
			// Changes are allowed only when no open presort of the batch has generated notes.
			return pdPresortBatch.existsPresortNotClosedWithRDNGenerated(trans, batchID, presortNumber) == 0;
		}
		return pdBatch.getRDNStatus(trans, batchID) == 0;
	}

	/**
	 * Gives every client of the customer in the batch a location of the sorting station in the
	 * sort session (as long as free locations last), sorted by the client's legacy code.
	 */
	public void attachClientsToLocations(Transaction trans, Customer customer, long batchID, long sortingStationID, long sortSessionID) throws ServerArchipelException {
		ArrayList clients = pdClient.getClientsInBatchForSortDeviceScan(trans, batchID, customer.getID());
		ArrayList freeLocations = pdLTXSortingStationLocation.getSortingstationLocationForSortDeviceScan(trans, sortingStationID);
		// If either list is null, nothing is attached.
		if (clients == null || freeLocations == null)
			return;
		Iterator locations = freeLocations.iterator();
		// Clients and free locations are paired in list order. For example, with 5 clients and 3
		// locations, only the first 3 clients are placed; any extra locations stay free.
		for (Iterator it = clients.iterator(); it.hasNext() && locations.hasNext();) {
			Client client = (Client) it.next();
			DTOSortingLocations dto = (DTOSortingLocations) locations.next();
			// The client's legacy code becomes the sort string.
			LTXSortSessionLocation location = makeLTXSortSessionLocation(sortSessionID, dto, client.getLegacyCode());
			location.setItemsInLocation(0);
			// The location is stored first so that its ID can link the contents.
			location.setID(pdLTXSortSessionLocation.create(trans, location));
			pdLTXSortSessionLocContents.create(trans, makeLTXSortSessionLocContents(client, location.getID(), customer.getName()));
		}
	}
}
