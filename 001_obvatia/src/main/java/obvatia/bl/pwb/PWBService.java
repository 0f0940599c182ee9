package obvatia.bl.pwb;

import java.sql.Date;
import java.util.Calendar;

import obvatia.bl.GenericService;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.pwb.IPDBatch;
import obvatia.dal.pwb.IPDClient;
import obvatia.dal.pwb.IPDClientDeliveryNote;
import obvatia.dto.pwb.DTOSortingLocations;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Service;

/**
 * The residential (PWB) work that several managers share; each method runs inside the caller's
 * transaction.
 */
@Service
public class PWBService extends GenericService {

	private IPDBatch pdBatch;
	private IPDBusinessUnit pdBusinessUnit;
	private IPDClient pdClient;
	private IPDClientDeliveryNote pdClientDeliveryNote;

	/**
	 * A new primary ID code of the given kind (the residential items use kind 5).
	 */
	public String generateIdCode(Transaction trans, int number) throws ServerArchipelException {
		return scanService.generateIdCode(trans, number);
	}

	/**
	 * A new batch (not stored yet) of the current business unit for the customer: dated today, in
	 * this year and week, with the next batch number (per week when BATCHNUMBERING is 0, else per
	 * year; above 9999 it starts at 1 again), status 0.
	 */
	public Batch makeBatch(Transaction trans, long customerID) throws ServerArchipelException {
		Date today = new Date(System.currentTimeMillis());
		Calendar cal = Calendar.getInstance();
		cal.setTime(today);
		int year = cal.get(Calendar.YEAR);
		int week = cal.get(Calendar.WEEK_OF_YEAR);
		boolean perWeek = AppServer.getIntSettingValue("BATCHNUMBERING") == 0;
		long batchNumber = pdBatch.getNextBatchNumber(trans, perWeek, year, week);
		if (batchNumber > 9999)
			batchNumber = 1;

		Batch batch = new Batch();
		batch.setBusinessUnit(getSession().getCurrentBusinessUnit());
		batch.setYear(year);
		batch.setWeek(week);
		batch.setBatchNumber(batchNumber);
		batch.setBatchDate(today);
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
		if (cdn.getNoteNumber() <= 0) {
			pdBusinessUnit.loadInfo(trans, cdn.getProcessBU());
			cdn.setNoteNumber(pdClientDeliveryNote.getNoteNumber(trans, cdn.getProcessBU().getCode()));
		}
		if (cdn.getSequenceNumber() <= 0) {
			int seqNr = 0;
			if (cdn.getBatch() != null)
				seqNr = pdClientDeliveryNote.getHighestSequenceNumberInBatch(trans, cdn.getBatch().getID());
			cdn.setSequenceNumber(seqNr + 1);
		}
		return pdClientDeliveryNote.create(trans, cdn);
	}

	/**
	 * The ID of the delivery point that the client's delivery notes go to; -1 when the client has
	 * none.
	 */
	public long getCLientDeliveryPointForDeliveryNote(Transaction trans, long clientID) throws ServerArchipelException {
		DeliveryPoint deliveryPoint = pdClient.getClientDeliveryPoint(trans, clientID);
		return deliveryPoint != null ? deliveryPoint.getID() : -1;
	}

	/**
	 * The route that visits the customer of the batch on its next delivery date from the batch's
	 * delivery date (else its batch date, else today) on; null when there is none.
	 */
	public Route getRouteForBatch(Transaction trans, Batch batch) throws ServerArchipelException {
		if (batch.getCustomer() == null)
			return null;
		java.util.Date fromDate = batch.getDeliveryDate() != null ? batch.getDeliveryDate()
				: (batch.getBatchDate() != null ? batch.getBatchDate() : new Date(System.currentTimeMillis()));
		DeliverySchemeProcedures deliverySchemeProcedures = new DeliverySchemeProcedures();
		RouteStop routeStop = deliverySchemeProcedures.getNextRouteStopForCustomer(trans, fromDate, batch.getCustomer().getID(), -1L, 0, true, -1L);
		return routeStop != null ? routeStop.getRoute() : null;
	}

	/**
	 * A new location (not stored yet) of the sort session on the sorting station location of the
	 * dto, sorted by the given sort string.
	 */
	public LTXSortSessionLocation makeLTXSortSessionLocation(long ltxSortSessionID, DTOSortingLocations dto, String sortString) {
		LTXSortSessionLocation location = new LTXSortSessionLocation();
		location.setLtxSortSession(new LTXSortSession(ltxSortSessionID));
		location.setLtxSortingStationLocation(dto != null ? new LTXSortingStationLocation(dto.getSortingStationLocationID()) : null);
		location.setSortString(sortString);
		return location;
	}

	/**
	 * New contents (not stored yet) of a sort session location: the client, with its room and the
	 * name of its customer.
	 */
	public LTXSortSessionLocContents makeLTXSortSessionLocContents(Client client, long ltxSortSessionLocationID, String customerName) {
		LTXSortSessionLocContents contents = new LTXSortSessionLocContents();
		contents.setLtxSortSessionLocation(new LTXSortSessionLocation(ltxSortSessionLocationID));
		contents.setClient(client);
		contents.setCustomerName(customerName);
		if (client instanceof ClientResident && ((ClientResident) client).getDepartmentRoom() != null)
			contents.setRoom(((ClientResident) client).getDepartmentRoom().getRoomNumber());
		return contents;
	}
}
