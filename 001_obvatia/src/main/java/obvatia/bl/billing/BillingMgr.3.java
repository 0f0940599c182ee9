package obvatia.bl.billing;
import obvatia.bl.GenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDPlantInvoiceFrequency;
import obvatia.dal.billing.IPDPlantInvoiceLineType;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDSoilTicket;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class BillingMgr extends GenericManager implements IBillingMgr {
	private transient IPDRouteControl pdRouteControl;
	private transient IPDPlantInvoiceLineType pdPlantInvoiceLineType;
	private transient IPDPlantInvoiceFrequency pdPlantInvoiceFrequency;
	private transient IPDInvoiceHeader pdInvoiceHeader;
	private transient IPDSoilTicket pdSoilTicket;
	private transient IPDPackingNote pdPackingNote;

	@Override
	public long addPlantInvoiceLineType(PlantInvoiceLineType obj) throws ServerArchipelException {
		// Only ServerArchipelException triggers a rollback here. The transaction is released in
		// every case.
		Transaction trans = null;
		long id = 0;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			id = pdPlantInvoiceLineType.create(trans, obj, true);

			trans.commit();
			return id;
		} catch (ServerArchipelException ex) {
			if (trans != null)
				trans.rollback();
			throw ex;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public void updatePlantInvoiceLineType(PlantInvoiceLineType obj) throws ServerArchipelException {
		pdPlantInvoiceLineType.store(obj);
	}

	@Override
	public void deletePlantInvoiceLineType(long plantID, long invoiceLineTypeID) throws ServerArchipelException {
	}

	@Override
	public void updatePlantInvoiceLineTypes(long plantID, ArrayList invoiceLineTypes)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdPlantInvoiceLineType.storeAll(trans, plantID, invoiceLineTypes);
			SelectionCriteria sc = new SelectionCriteria();
			// This criteria object is built but never passed to any call.
			sc.addCondition("plant", 1, Long.valueOf(plantID), 9);

		} catch (Exception e) {
			if (trans != null)
				trans.rollback();
			ExceptionHandlerServer.handle(e);
		} finally {
			if (trans != null)
				trans.commit();
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/** INVOICE FREQUENCY */
	@Override
	public ArrayList getAllPlantInvoiceFrequencys(SelectionCriteria sc) throws ServerArchipelException {
		return pdPlantInvoiceFrequency.getCollection(sc);
	}

	@Override
	public PersistentObject getPlantInvoiceFrequency(long plantID, long invoiceFrequencyID)
			throws ServerArchipelException {
		PlantInvoiceFrequency obj = new PlantInvoiceFrequency();
		obj.setPlant(new Plant(plantID));
		obj.setInvoiceFrequency(new InvoiceFrequency(invoiceFrequencyID));
		pdPlantInvoiceFrequency.load(obj);
		return obj;
	}

	@Override
	public long addPlantInvoiceFrequency(PlantInvoiceFrequency obj) throws ServerArchipelException {
		return pdPlantInvoiceFrequency.create(obj);
	}

	@Override
	public void updatePlantInvoiceFrequency(PlantInvoiceFrequency obj) throws ServerArchipelException {
		pdPlantInvoiceFrequency.store(obj);
	}

	@Override
	public void deletePlantInvoiceFrequency(long plantID, long invoiceFrequencyID, int documenttype)
			throws ServerArchipelException {
		pdPlantInvoiceFrequency.remove(plantID, invoiceFrequencyID, documenttype);
	}

	/**
	 * The read methods below return null when the exception handler swallows an error, so callers
	 * must be ready for null as well as an empty list.
	 */
	@Override
	public ArrayList getInvoiceNumbersForRouteControls(ArrayList routeControls) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdInvoiceHeader.getInvoiceNumbersForRouteControls(trans, routeControls);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return null;
	}

	@Override
	public ArrayList getInvoicesToPrintForRouteControls(ArrayList routeControls, boolean orderByStopNrAsc)
			throws ServerArchipelException {
		 
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdInvoiceHeader.getInvoicesToPrintForRouteControls(trans, routeControls, orderByStopNrAsc);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return null;
		 
	}

	@Override
	public ArrayList getInvoicesToPrintForDeliveryNotes(ArrayList deliveryNotes)
			throws ServerArchipelException {
		 
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdInvoiceHeader.getInvoicesToPrintForDeliveryNotes(trans, deliveryNotes);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return null;
		 
	}

	@Override
	public ArrayList getSoilTicketIDsForRouteControls(ArrayList routeControls) throws ServerArchipelException {
		// The flag chooses whether soil ticket IDs (true) or soil ticket numbers (false) are
		// returned.
		return getSoilTicketNumbersForRouteControls(routeControls, true);
	}

	@Override
	public ArrayList getSoilTicketNumbersForRouteControls(ArrayList routeControls) throws ServerArchipelException {
		return getSoilTicketNumbersForRouteControls(routeControls, false);
	}

	@Override
	public ArrayList getSoilTicketNumbersForRouteControls(ArrayList routeControls, boolean soilTicketID)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdSoilTicket.getSoilTicketNumbersForRouteControls(trans, routeControls, soilTicketID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return null;
	}

	@Override
	public ArrayList getAllInvoiceHeaders(SelectionCriteria sc, boolean allBu) throws ServerArchipelException {
		ArrayList array = null;
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// There is no catch here, so DAL exceptions reach the caller directly, unlike the
			// other readers.
			array = pdInvoiceHeader.getCollection(trans, sc, Boolean.valueOf(allBu));
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return array;
	}

	@Override
	public PersistentObject getInvoiceHeader(long id) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return billingService.getInvoiceHeader(trans, id);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Reads the invoice information after a special order was updated.
	 */
	public ArrayList getInvoiceInfoAfterUpdateOfSpecialOrder(long invoiceID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdInvoiceHeader.getInvoiceInfoAfterUpdateOfSpecialOrder(trans, invoiceID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public void updateInvoiceHeader(InvoiceHeader obj) throws ServerArchipelException {
		updateInvoiceHeader(obj, false);
	}

	@Override
	public void updateInvoiceHeader(InvoiceHeader obj, boolean updateRCSettlementStatus)
			throws ServerArchipelException {
		Transaction trans = null;
		try {

			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The header is stored before the route control amounts and subset info are
			// recalculated, so those updates read the new header values. The
			// updateRCSettlementStatus flag is not used here.
			pdInvoiceHeader.store(trans, obj);
			InvoiceHeader invoiceHeader = obj;
			if (invoiceHeader.getRouteControl() != null) {
				pdInvoiceHeader.updateRCPrebillAndPayThisAmount(trans, invoiceHeader.getRouteControl());
			}
			pdInvoiceHeader.updateSubsetExtraInfo(trans, invoiceHeader, null);
			trans.commit();
		} catch (Exception e) {
			if (trans != null) {
				trans.rollback();
			}			
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public void deleteInvoiceHeader(long id) throws ServerArchipelException {
	}

	@Override
	public void deleteInvoiceHeader(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		Transaction trans = null;
		long id = invoiceHeader.getID();

		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			// A missing invoice returns quietly without any change. If both the split-up and the
			// credited checks below match, the consolidated-invoice siblings replace the split-up
			// list.
			if (!pdInvoiceHeader.existsInvoice(trans, invoiceHeader.getID())) {
				return;
			}

			ArrayList<InvoiceHeader> addInvoices = null;
			pdInvoiceHeader.loadInfo(trans, invoiceHeader);

			if (invoiceHeader.getSplitUpCode() != null && invoiceHeader.getCustomer() != null) {
				addInvoices = pdInvoiceHeader.getAddSplitUpInvoices(
					trans
					, id
					, invoiceHeader.getCustomer().getID()
					, invoiceHeader.getInvoiceDate()
					, invoiceHeader.getInvoiceFrequency().getID()
					, invoiceHeader.getInvoiceBusinessUnit().getID()
					, 0
					, "1" );
			}
			if (invoiceHeader.getCreditedInvoiceHeader() != null) {
				addInvoices = pdInvoiceHeader.getBrothersPartofConsolidatedInvoice(
					trans
					, id
					, "1" );
			}
			if (addInvoices == null) {
				addInvoices = new ArrayList<InvoiceHeader>();
			}
			// The invoice itself is always added last, so every later step deletes and resets the
			// given invoice together with its related invoices in one transaction.
			addInvoices.add(invoiceHeader);

			// Additional info is cleaned before the headers are removed. Route control amounts and
			// invoice status are recomputed only after removal, so the deleted invoices no longer
			// count toward them.
			pdInvoiceHeader.cleanAdditionalInfo(trans, addInvoices);
			pdInvoiceHeader.remove(trans, addInvoices);
			pdInvoiceHeader.updateRCPrebillAndPayThisAmount(trans, addInvoices);
			pdInvoiceHeader.resetRCInvoiceStatus(trans, addInvoices);

			ArrayList<Long> packingNotesIDs = pdPackingNote.getPackingNotesForDeletedTestInvoices(trans, addInvoices);
			pdPackingNote.updateInvoiceStatus(trans, packingNotesIDs);

			trans.commit();
		} catch (NoDataFoundException ndfe) {
			ExceptionHandlerServer.handleWithLogOnly(ndfe, ndfe.getMessage());
		} catch (Exception e) {
			if (trans != null) {
				trans.rollback();
			}
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public RouteControl fillRouteControlTotalAmountsFromInvoiceHeader(RouteControl rc)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdInvoiceHeader.fillRouteControlTotalAmountsFromInvoiceHeader(trans, rc);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Returns a list holding the error message text and the end-process flag.
	 */
	@Override
	public ArrayList updateInvoiceHeaderRouteControl(ArrayList invoiceHeaders, RouteControl rc)
			throws ServerArchipelException {
		return updateInvoiceHeaderRouteControl(invoiceHeaders, rc, false);
	}

	@Override
	public ArrayList updateInvoiceHeaderRouteControl(ArrayList invoiceHeaders, RouteControl rc,

			boolean checkInvoiceDate) throws ServerArchipelException {
		return updateInvoiceHeaderRouteControl(invoiceHeaders, rc, checkInvoiceDate, false);
	}

	/**
	 * Assigns the given invoices to the route control.
	 * Returns a list holding the error message text and the end-process flag.
	 */
	@Override
	public ArrayList updateInvoiceHeaderRouteControl(ArrayList invoiceHeaders, RouteControl rc
			, boolean checkInvoiceDate, boolean assignRoute) throws ServerArchipelException {

		ArrayList returnInfo = new ArrayList();
		boolean END_PROCESS = false;
		String EMPTY = "";
		// A null list returns an empty message and the false flag, without touching the database.
		if (invoiceHeaders == null) {
			returnInfo.add(EMPTY);
			returnInfo.add(END_PROCESS);
			return returnInfo;
		}
		Transaction trans = null;
		// The settled status ID is resolved once per call, and invoices with that status are
		// rejected below. The lookup is outside the try, so a failure here propagates before any
		// transaction is opened.
		long statusIdSettled = AppServer.getInstance().getStatusID("IN", "2", getSession().getLocale());
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());


			String errorMsg;
			String errorMsgToShow = null;
			Iterator it = invoiceHeaders.iterator();

			boolean isFirstIH = true;

			// Each invoice is loaded inside the shared transaction, so a failure on any one of
			// them rolls back the assignments already made for the earlier ones.
			while (it.hasNext()) {
				// load the invoice header information
				InvoiceHeader invoiceHeader = (InvoiceHeader) it.next();
				pdInvoiceHeader.load(trans, invoiceHeader);

				// the route must have a route control on the driving date
				if (isFirstIH) {
					SelectionCriteria sc = new SelectionCriteria();
					sc.addCondition("drivingDate", 1, rc.getDrivingDate(), 9);
					ArrayList ar = pdRouteControl.getAllRouteControlsForSpecialOrders(
							trans
							, sc
							, invoiceHeader.getCustomer().getID()
							, rc.getRoute().getID()
							, assignRoute
							, assignRoute? invoiceHeader.getInvoiceType() == 2 : false
							);
					if (ar == null || ar.size() == 0) {
						errorMsg = null;
						errorMsg = getResourceBundle().getString("msgErrorRoute2");
						returnInfo.add(errorMsg);
						returnInfo.add(END_PROCESS);
						return returnInfo;
					}
					isFirstIH = false;
				}
				Stop stop = null;
				long packingNoteID = 0;
				boolean isSpecialOrder = false;
				// A failed packing note lookup is ignored and leaves packingNoteID at 0, so the
				// invoice is then treated as an ordinary order rather than a special one.
				try {
					packingNoteID = pdPackingNote.getPackingNoteIDForinvoiceAndOrigin(
						trans, invoiceHeader.getID(), 5 );
					if (packingNoteID != 0) {
						isSpecialOrder = true;
					}
				} catch (Exception e) {
					// do nothing
				}
				// Get the stop for the customer on the assigned driving date
				if (checkInvoiceDate) {
					stop = billingService.getStopForRouteControlAndCustomer(trans
							, invoiceHeader.getCustomer()
							, rc
							, null
							, invoiceHeader.getInvoiceDate()
							, isSpecialOrder);
				} else {
					stop = billingService.getStopForRouteControlAndCustomer(trans
							, invoiceHeader.getCustomer()
							, rc
							, isSpecialOrder);
				}
				// Check whether the invoice is settled or the stop is not usable
				errorMsg = null;
				if (invoiceHeader.getStatus().getID() == statusIdSettled) {
					errorMsg = getResourceBundle().getString("msgInvoice") + " " + invoiceHeader.getInvoiceNumber() + " "
							+ "is already settled. " + getResourceBundle().getString("msgBilling10") + ". ";
				}
				if (stop != null) {
					if (stop.getStatus() == 1) {
						errorMsg = 
								getResourceBundle().getString("msgInvoice") + " "
								+ invoiceHeader.getInvoiceNumber() 
								+ " " 
								+ getResourceBundle().getString("msgNotAssigned")
								+ " " 
								+ getResourceBundle().getString("msgBilling10") + ". " 
								+ getResourceBundle().getString("msgBilling1");
					} else if (stop.getStatus() == 2) {
						errorMsg = getResourceBundle().getString("msgInvoice") + " " + invoiceHeader.getInvoiceNumber()
								+ " " + getResourceBundle().getString("msgNotAssigned") + " "
								+ getResourceBundle().getString("msgBilling2") + " "
								+ stop.getMoveToStop().getRouteControl().getRoute().getRouteNumber() + " "
								+ stop.getMoveToStop().getRouteControl().getRoute().getDescription() + " "
								+ getResourceBundle().getString("msgBilling3") + " "
								+ stop.getMoveToStop().getRouteControl().getDrivingDate() + " " + ". "
								+ getResourceBundle().getString("msgBilling8");
					}
				}
				// Messages for several invoices are joined with newlines. Any text at all in
				// errorMsgToShow means at least one invoice was skipped or had soil tickets
				// completed.
				if (errorMsg != null) {
					if (errorMsgToShow == null) {
						errorMsgToShow = "";
					} else {
						errorMsgToShow += "\n";
					}
					errorMsgToShow += errorMsg;
					continue;
				}
				// Update InvoiceHeader with route control data
				pdInvoiceHeader.updateInvoiceHeaderRouteControl(trans, invoiceHeader, rc, stop);
				// update routecontrol for soil tickets if necessary
				pdSoilTicket.updateRouteControl(trans, invoiceHeader.getInvoiceNumber(), rc, stop);

				boolean soilTicketCompleted = false;
				// A soil count status of 3 completes this invoice's unprocessed soil tickets. The
				// completion call runs even when the query returns no tickets, and only a
				// non-empty result adds the "completed" message.
				if (rc != null && rc.getSoilcountstatus() == 3) {
					// update the not processed Soil Tickets to processed
					SelectionCriteria sc = new SelectionCriteria();
					sc.addCondition("invoiceNumber", 1,
							Long.valueOf(invoiceHeader.getInvoiceNumber()), 9);
					sc.addCondition("processed", 1, "N",
							9);
					ArrayList soilTickets = pdSoilTicket.getCollection(trans, sc);
					if (soilTickets != null && soilTickets.size() > 0) {
						soilTicketCompleted = true;
					}
						new SettlementAndSoilCountProcessing(getSession()).completeSoilTickets(trans, null, soilTickets, rc);
				}
				if (soilTicketCompleted) {
					if (errorMsgToShow == null) {
						errorMsgToShow = "";
					} else {
						errorMsgToShow += "\n";
					}
					errorMsgToShow += getResourceBundle().getString("msgSoil") + " "
							+ invoiceHeader.getInvoiceNumber() + " "
							+ getResourceBundle().getString("msgIsCompleted");
				}
				// for special orders make sure delivery note and rc assignments are the same
				try {
					if (packingNoteID > 0) {
						stop.getRouteControl().setRoute(rc.getRoute());
						pdPackingNote.updatePackingNoteWithStop(trans, packingNoteID, stop);
					}
				} catch (Exception erse) {
					ExceptionHandlerServer.handleWithLogOnly(erse, erse.getMessage());
				}
			}// while
			
			// All invoices are committed together, including when some of them were skipped with
			// messages. END_PROCESS is always false in every returned list.
			trans.commit();
			
			returnInfo.add(errorMsgToShow);
			returnInfo.add(END_PROCESS);
			return returnInfo;
		} catch (Exception e) {
			if (trans != null) {
				trans.rollback();
			}
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		// Reached only after the exception handler returns without throwing. Callers then get null
		// instead of the two-element list.
		return null;
	}

	public ArrayList getAllInvoiceHeaders(SelectionCriteria sc, String orderByColumn, int memoryImprove)
			throws ServerArchipelException {
		return getAllInvoiceHeaders(sc, orderByColumn, null, memoryImprove);
	}
	
	@Override
	public ArrayList getAllInvoiceHeaders(SelectionCriteria sc, String orderByColumn)
			throws ServerArchipelException {
		return getAllInvoiceHeaders(sc, orderByColumn, null, 0);
	}

	public ArrayList getAllInvoiceHeaders(SelectionCriteria sc, String orderByColumn, Boolean missingPrice, int memoryImprove)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// A value of 0 selects the standard query and 1 selects the memory-improved query. Any
			// other value uses the dynamic query with fixed options.
			if (memoryImprove == 0) {
				return pdInvoiceHeader.getCollection(trans,
						sc,
						orderByColumn,
						missingPrice);
			} else if (memoryImprove == 1) {
				return pdInvoiceHeader.getCollectionMemoryImprov(trans,
						sc,
						orderByColumn,
						missingPrice);
			} else  { // any other value
				return pdInvoiceHeader.dynamicGetCollection(trans,
						sc,
						orderByColumn,
						true,
						null,
						true,
						3,
						false,
						null,
						missingPrice);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}

	}

	/**
	 * Reads the EDITPAIDAMOUNT setting; false if it cannot be read.
	 */
	protected boolean isEDITPAIDAMOUNT() {
		try {
			// Any failure to read the setting counts as false.
			return AppServer.getBooleanSettingValue("EDITPAIDAMOUNT");
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * True if the underuse module is present and the underuse method is per week;
	 * false if the settings cannot be read.
	 */
	protected boolean isUNDERUSEPerWeek()
		  {
			// True only when the UNDERUSE module is present and UNDERUSEMETHOD equals 2. A failure
			// reading either one gives false.
			try {
			int underuseMethod = AppServer.getIntSettingValue("UNDERUSEMETHOD");
			boolean hasUnderUseModule = AppServer.getInstance().hasModule("UNDERUSE");
			return hasUnderUseModule && underuseMethod == 2;
			}
			catch( Exception e )
			{}
			return false;
			}
}
