package obvatia.bl.webservices.ra;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.applicationaccess.ContactCategory;
import obvatia.bl.applicationaccess.ContactCause;
import obvatia.bl.applicationaccess.ContactResolution;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.ContactPersonFunction;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.delivery.ContainerType;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dto.ra.ContainerDTO;
import obvatia.dto.ra.ContainerTypeDTO;
import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WebServicesException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class RouteAssistantMobileWS extends RouteAssistantMobileBasicWS {

	private List<RouteControl> routeControlList;

	/**
	 * <code>processStopTransactions</code>: processes the stop transactions
	 *
	 * @param trans
	 *          Transaction
	 * @param allStopTransDTO
	 *          List<TransactionDTO>
	 * @throws WebServicesException
	 */
	private void processStopTransactions(Transaction trans, List<TransactionDTO> allStopTransDTO) throws WebServicesException {

		//First save the stop transactions
		storeStopTransactions(trans, allStopTransDTO);

		//Process new contact person transactions
		processNewContactPersonTransactions(trans, allStopTransDTO);

		//Process POV transactions
		processStopPOVTransactions(trans, allStopTransDTO);

		//Process delivery signature transaction
		processStopDeliverySignatureTransaction(trans, allStopTransDTO);

		//Process route transactions
		ArrayList approvedRouteTransactions = null;

		/*
		 * This list contains two sort
		 * 1. unloadCartTransactions
		 * 2. pickupCartTransactions
		 * They are used to iterate sorted on TimeStamp property over the complete list at the END
		 */
		ArrayList<RouteTransaction> unloadAndPickupCartTransactions = new ArrayList<RouteTransaction>();

		try {
			//First add one selection criteria on the Process status
			SelectionCriteria sc = new SelectionCriteria();
			// Only transactions still at process status 0 are read; each one is set to 2 after
			// handling so a later run skips it.
			sc.addCondition("processedStatus", 1, new Long(0), 9);
			//Stop transaction types range from 200 to 299
			sc.addCondition("routeTransactionType", 4, new Long(200), 9);
			// Together with the previous condition this keeps types 200 to 299 inclusive, e.g. 200
			// (arrive) through 299.
			sc.addCondition("routeTransactionType", 5, new Long(200 + 99), 9);
			//Read all unprocessed records
			approvedRouteTransactions = pdRouteTransaction.getCollection(trans, sc);
		}
		catch (Exception e) {
			// A read failure is only logged; the list stays null and the method reports that
			// nothing was found instead of throwing.
			writeError("Error retrieving stop transaction", e);
		}

		if (approvedRouteTransactions != null && approvedRouteTransactions.size() > 0) {
			//Remember current BU of mobile device because it could be modified inside the loop
			BusinessUnit mobileDeviceBU = session.getCurrentBusinessUnit();

			try {
				Iterator itr = approvedRouteTransactions.iterator();
				RouteTransaction routeTrans = null;
				ContactPerson contactPerson = null;

				while (itr.hasNext()) {
					routeTrans = (RouteTransaction) itr.next();
					Stop stop = routeTrans.getStop();

					//Load the stop info to have the current Customer assigned
					pdStop.loadInfo(trans, stop);

					long stopID = stop.getID();
					Customer customer = stop.getCustomer();
					pdCustomer.loadInfo(trans, customer);

					BusinessUnit stopBU = pdBusinessUnit.getBusinessUnitOfStop(trans, stop.getID());

					//Set the BU of the stop, all the processing must be done for this Tenant
					if (stopID != 0) {
						session.setBusinessUnit(stopBU);
						//Make sure session.getCurrentBusinessUnit().getPlant() does not return null
						if (session.getCurrentBusinessUnit() != null) {
							// The stop's BU is loaded without the plant, so the current plant is
							// attached to keep later plant lookups non-null.
							session.getCurrentBusinessUnit().setPlant(plant);
						}
					}

					SysUserProfile sysUserProfile = null;
					try {
						if (routeTrans.getSystemUserID() > 0) {
							sysUserProfile = new SysUserProfile(routeTrans.getSystemUserID());
							pdSYSUser.loadInfo(trans, sysUserProfile);
						}
					}
					catch (Exception e) {
						writeError("Error loading System User: " + routeTrans.getSystemUserID(), e);
					}

					RouteTransactionType routeTransactionType = routeTrans.getRouteTransactionType();
					pdRouteTransactionType.load(trans, routeTransactionType);

					switch ( (int) routeTransactionType.getID()) {
						//Arrive at stop
						case 200: {
							writeMessage("For stop nr " + stop.getStopNumber() + ", stopID " + stop.getID() + "  process STOP_TRANSACTION_ARRIVE_AT_STOP transaction!", 1);
							//Update Arrival Time, Travel Minutes and Undeliverable Reason Code
							stop.setArrivalTime(routeTrans.getDateValue4());
							//Set Travel Minutes (start location to stop location)
							stop.setTravelMinutes( (int) routeTrans.getNumberValue1());
							//Reset reason Code if it was previously set previously as undeliverable
							stop.setReasonCode(null);
							pdStop.storeInfo(trans, stop);
							writeMessage("Store stop: stop ID =  " + stopID + " ArrivalTime = " + stop.getArrivalTime() + " TravelMinutes = " + stop.getTravelMinutes(), 1);
							break;
						}
						//Depart from stop
						case 201: {
							writeMessage("For stop nr " + stop.getStopNumber() + " stopID " + stop.getID() + "  process STOP_TRANSACTION_DEPART_FROM_STOP transaction!", 1);
							//Update Depatarture Time and Visit minutes
							stop.setDepartureTime(routeTrans.getDateValue4());
							stop.setVisitMinutes( (int) routeTrans.getNumberValue1());
							//Reset reason Code if it was previously set previously as undeliverable
							stop.setReasonCode(null);
							pdStop.storeInfo(trans, stop);
							writeMessage("Store stop: stopID =  " + stopID + " DepartureTime = " + stop.getDepartureTime() + " VisitMinutes = " + stop.getVisitMinutes(), 1);
							break;
						}
						//Undeliverable
						case 202: {
							writeMessage("Process Undeliverable: stopID =  " + stopID + " ReasonCodeID = " + (stop.getReasonCode() != null ? stop.getReasonCode().getID() : "-1"), 1);

							//Update Arrival, Depature Time and set Visit Minutes and Travel Time to 0
							stop.setArrivalTime(routeTrans.getDateValue4());
							// Arrival and departure get the same time and both minute counts are
							// zeroed, so an undeliverable stop adds no travel or visit time.
							stop.setDepartureTime(stop.getArrivalTime());
							stop.setTravelMinutes(0);
							stop.setVisitMinutes(0);
							//Update reason code
							stop.setReasonCode(routeTrans.getReasonCode());

							//Set the e-mail status of the CNT usage report
							if (hasKNTModuleActive) {
								// Only reset when the KNT module is active; otherwise the e-mail
								// status is left as it was.
								stop.setEmailStatusCNTUsageRpt(0);
							}

							pdStop.storeInfo(trans, stop);
							//Update Adjustment Reason From header(with reason code) and set all amounts to ZERO
							//For this InvoiceHeader linked to this Stop are loaded
							makeInvoicesLinkedToStopUndeliverable(trans, stop);

							// Packing notes and straight/even returns are only adjusted when
							// settlement is not active.
							if (!getSettlementActive()) {
								//Update the Packing Notes linked to the cancelled stop
								pdPackingNote.updatePackingNotesForCancelStop(trans, stop.getID());

								//Update the straight/even return records for this undeliverable stop
								pdStraightEvenReturn.updateStraightEvenReturnForUndeliverableStop(trans, stop.getID());
							}

							writeMessage("Store stopID =  " + stopID + " ArrivalTime=DepartureTime = " + stop.getArrivalTime() + " ReasonCodeID = " + (stop.getReasonCode() != null ? stop.getReasonCode().getID() : "-1"), 1);

							break;
						}

						//New contact
						case 204: {
							CustomerLink customerLink = null;
							try {
								customerLink = new CustomerLink(stop.getCustomer().getID());
								pdBusinessUnit.loadInfo(trans, customer.getDefaultBU());
								contactPerson = new ContactPerson(routeTrans.getNumberValue8());
								pdContactPerson.loadInfo(trans, contactPerson);
							}
							catch (Exception e) {
								writeError("Error retrieving info for creating contact for stopID " + stopID, e);
								// A break inside this catch leaves the switch, so the transaction
								// is still marked processed without a contact being created.
								break;
							}
							try {
								Contact contact = new Contact();
								contact.setCustomerLink(customerLink);
								contact.setBusinessUnit(customer.getDefaultBU());
								contact.setContactCategory(new ContactCategory(routeTrans.getNumberValue2()));
								contact.setSystemUserID(routeTrans.getSystemUserID());
								contact.setNewDate(ABSUtil.fromTimestampToDate(routeTrans.getTimestamp()));
								// The contact call number comes from a sequence per business unit
								// code, e.g. code "X1" uses SEQ_CONTACTMGR_X1.
								contact.setCallNumber(pdSYSUser.getSequenceNextVal("SEQ_CONTACTMGR_" + customer.getDefaultBU().getCode()));
								contact.setFollowUpdate(ABSUtil.getABSMaxTimestamp());
								contact.setInprogressDate(ABSUtil.getABSMaxDate());
								contact.setCloseDate(ABSUtil.getABSMaxDate());
								contact.setStatus(2);

								// contactPerson is declared outside the loop, so if loading fails
								// to replace it, a value from an earlier transaction may still be
								// set here.
								if (contactPerson != null) {
									contact.setContactPersonName(contactPerson.getName());
									contact.setContactPerson(contactPerson);
								}

								if (sysUserProfile != null) {
									contact.setCreatedByUser(sysUserProfile);
									contact.setCreatedByUserName(sysUserProfile.getFullName());
								}

								contact.setContactNotes(routeTrans.getStringValue1());
								contact.setShowOnRouteList(true);
								contact.setPriority(1);
								contact.setStop(stop);
								contact.setFollowUpByUser(null);
								contact.setFollowUpByUserName(null);
								// With no route control the follow-up user stays null.
								if (routeTrans.getRouteControl() != null) {
									SysUserProfile systemUser = pdSysUserProfile.getRouteMangerSystemUserForRouteControl(trans, routeTrans.getRouteControl().getID());
									contact.setFollowUpByUser(systemUser);
									contact.setFollowUpByUserName( (systemUser != null ? systemUser.getName() : null));
								}
								if (routeTrans.getNumberValue3() > 0) {
									contact.setContactCause(new ContactCause(routeTrans.getNumberValue3()));
								}

								pdContact.create(trans, contact);
							}
							catch (Exception e) {
								writeError("Error creating contact for stopID " + stopID, e);
							}

							break;
						}
						//Update contact
						case 205: {
							try {
								Contact contact = new Contact(routeTrans.getNumberValue5());
								pdContact.loadInfo(trans, contact);
								// for changing a contact you HAVE to be able to modify the "Follow Up By" System user
								// Default value is NULL !!!
								contact.setFollowUpByUser(null);
								contact.setFollowUpByUserName(null);
								//A blocked contact is followed up by the system user of the mobile device's employee
								if (routeTrans.getNumberValue6() == 2 && routeTrans.getMobileDevice() != null) {
									SysUserProfile systemUser = pdSysUserProfile.getSystemUserByEmployee(trans, routeTrans.getMobileDevice().getID(), true);
									contact.setFollowUpByUser(systemUser);
									contact.setFollowUpByUserName( (systemUser != null ? systemUser.getName() : null));
								}

								contact.setFollowUpdate(ABSUtil.getABSMaxTimestamp());
								contact.setFollowUpNotes(routeTrans.getStringValue2());

								contact.setSystemUserID(routeTrans.getSystemUserID());

								// Both 0 and -1 mean no resolution and store null.
								contact.setContactResolution( (routeTrans.getNumberValue4() != 0 && routeTrans.getNumberValue4() != -1 ? new ContactResolution(
										routeTrans.getNumberValue4()) : null));
								// Any status other than 4 or 2 is stored as 3 (in progress); 2
								// keeps the existing close and in-progress fields untouched.
								if (routeTrans.getNumberValue6() != 4 && routeTrans.getNumberValue6() != 2) {
									//If status is not closed/blocked (4=Closed/2=Blocked), then set status to In Progress (3).
									contact.setStatus(3);
									contact.setCloseDate(ABSUtil.getABSMaxDate());
									contact.setClosedByUser(null);
									contact.setClosedByUserName(null);
									contact.setInprogressDate(ABSUtil.fromTimestampToDate(routeTrans.getTimestamp()));
									contact.setInProgressByUser(sysUserProfile);
									contact.setInProgressByUserName(sysUserProfile != null ? sysUserProfile.getFullName() : null);
								}
								else {
									if (routeTrans.getNumberValue6() == 4) {
										contact.setStatus(4);
										contact.setCloseDate(ABSUtil.fromTimestampToDate(routeTrans.getTimestamp()));
										contact.setClosedByUser(sysUserProfile);
										contact.setClosedByUserName(sysUserProfile != null ? sysUserProfile.getFullName() : null);
										contact.setInprogressDate(ABSUtil.getABSMaxDate());
										contact.setInProgressByUser(null);
										contact.setInProgressByUserName(null);
									}
									else if (routeTrans.getNumberValue6() == 2) {
										contact.setStatus(2);
									}
								}

								pdContact.store(trans, contact);
							}
							catch (Exception e) {
								writeError("Error updating contact for stopID " + stopID, e);
							}
							break;
						}

						//Change GPS coordinates
						case 209: {
							writeMessage("For stop nr " + stop.getStopNumber() + " stopID " + stop.getID() + "  process STOP_TRANSACTION_CHANGE_GPS_COORDINATES transaction!", 1);
							processStopChangeGPSCoordinatesTrans(trans, routeTrans, stop, customer);
							break;
						}
						//Unload cart
						case 212:
						//Pickup cart
						case 213: {
							//All Unload Pickup container transactions will be moved to a sorted collection to be iterated on later
							unloadAndPickupCartTransactions.add(routeTrans);
							break;
						}
						//Edit contact person
						case 215: {
							try {
								ContactPersonFunction contactPersonFunction = null;

								try {
									contactPerson = new ContactPerson(routeTrans.getNumberValue1());
									pdContactPerson.load(trans, contactPerson);
								}
								catch (Exception e) {
									writeError("Error loading Contact Person info for ContactPersonID " + routeTrans.getNumberValue1(), e);
									// Leaves the switch without storing anything; the transaction
									// is still marked processed.
									break;
								}
								try {
									contactPersonFunction = new ContactPersonFunction(routeTrans.getNumberValue3());
									pdContactPersonFunction.load(trans, contactPersonFunction);
								}
								catch (Exception e) {
									writeError("Error loading info for ContactPersonFunctionID " + routeTrans.getNumberValue3(), e);
									break;
								}

								contactPerson.setName(routeTrans.getStringValue1());
								contactPerson.setPhone(routeTrans.getStringValue2());
								contactPerson.setMobilePhone(routeTrans.getStringValue3());
								contactPerson.setEMail(routeTrans.getStringValue4());
								contactPerson.setContactPersonFunction(contactPersonFunction);

								pdContactPerson.store(trans, contactPerson);
							}
							catch (Exception e) {
								writeError("Error updating contact Person for stopID " + stopID, e);
							}
							break;
						}
						//Remove contact person
						case 216: {
							try {

								// A contact person ID of 0 or less skips the replacement entirely.
								// Every table referencing the removed person is pointed at the
								// replacement ID in numberValue3 before the person is deactivated
								// rather than deleted.
								if (routeTrans.getNumberValue1() > 0) {
									contactPerson = new ContactPerson(routeTrans.getNumberValue1());
									pdContactPerson.load(trans, contactPerson);

									pdContact.updateContactForReplacedPerson(trans, contactPerson.getID(), routeTrans.getNumberValue3());
									pdContract.updateContractForReplacedPerson(trans, contactPerson.getID(), routeTrans.getNumberValue3());
									pdContractsPerCustomer.updateContractsPerCustForReplacedPerson(trans, contactPerson.getID(), routeTrans.getNumberValue3());
									pdCostCenter.updateCostCenterForReplacedPerson(trans, contactPerson.getID(), routeTrans.getNumberValue3());
									pdCustomer.updateCustomerForReplacedPerson(trans, contactPerson.getID(), routeTrans.getNumberValue3());
									pdDeliveryPoint.updateDeliveryPointForReplacedPerson(trans, contactPerson.getID(), routeTrans.getNumberValue3());
									pdDepartment.updateDepartmentsForReplacedPerson(trans, contactPerson.getID(), routeTrans.getNumberValue3());
									pdRouteStop.updateRouteStopForReplacedPerson(trans, contactPerson.getID(), routeTrans.getNumberValue3());
									pdStop.updateStopsForReplacedPerson(trans, contactPerson.getID(), routeTrans.getNumberValue3());

									contactPerson.setActive(false);
									pdContactPerson.store(trans, contactPerson);
								}
							}
							catch (Exception e) {
								writeError("Error updating contact for stopID " + stopID, e);
							}

							break;
						}
						default: {
							break;
						}
					}

					//Change the status for this RouteTransaction to Processed
					routeTrans.setProcessStatus(2);
					pdRouteTransaction.updateRouteTransaction(trans, routeTrans);
				}

				//Sort the Unload/Pickup Cart transactions on Timestamp
				Collections.sort(unloadAndPickupCartTransactions, new Comparator<RouteTransaction>() {
					public int compare(RouteTransaction o1, RouteTransaction o2) {
						if (o1 == null || o2 == null) {
							return 0;
						}

						// Returns 1 when o1 is later and -1 otherwise, never 0 for equal
						// timestamps, so equal times keep no defined relative order and (x,x)
						// compares as -1. A null element compares as 0 against anything.
						// Timestamps are assumed non-null here.
						return o1.getTimestamp().getTime() > o2.getTimestamp().getTime() ? 1 : -1;
					}
				});

				//Process the Unload/Pickup Cart transactions
				for (RouteTransaction rt : unloadAndPickupCartTransactions) {
					if (212L == rt.getRouteTransactionType().getID()) {
						processContainerTransactionUnload(trans, rt, rt.getStop().getID());
					}
					else {
						processContainerTransactionPickUp(trans, rt, rt.getStop().getID());
					}
				}

				//Restore original BU of the Mobile Device
				session.setBusinessUnit(mobileDeviceBU);
			}

			catch (RuntimeException re) {
				writeError("Error while processing Stop Transactions", re);
				// Any error in the loop aborts all remaining transactions, including the sorted
				// cart ones, and is reported as code 999.
				throw new WebServicesException("999");
			}
			catch (Exception e) {
				writeError("Error while processing Stop Transactions", e);
				throw new WebServicesException("999");
			}

			finally {
				writeMessage("END processing Stop Transactions ");
			}

		}
		else {
			writeMessage("No Stop Transactions found to import!");
		}
	}

	/**
	 * <code>makeInvoicesLinkedToStopUndeliverable</code> makes the invoices linked to the stop transaction undelivered.<br>
	 * Stop transaction (Undelivered) - Invoices linked to this stop (Non cancelled and Non settled) are iterated and the following
	 * is done:<br>
	 * a. Adjustment Reason From header (choosen from the list of Reason Codes) <br>
	 * b. Pay this amount set to 0.00 <br>
	 * c. In cash collected set to 0.00 <br>
	 * d. Total amount plus adjustment set to 0.00 <br>
	 * e. Total amount minus adjustment set to 0.00 <br>
	 * @param trans
	 *            Transaction
	 * @param stop
	 *            Stop
	 * @throws Exception
	 */

	private void makeInvoicesLinkedToStopUndeliverable(Transaction trans, Stop stop) throws Exception {
		try {

			// Invoices in the cancelled status are excluded by the query; settled ones are skipped
			// one by one below.
			long statusInvoiceCancelled = AppServer.getInstance().getStatusID("IN", "3", session.getLocale());
			long statusSettledInvoiceID = AppServer.getInstance().getStatusID("IN", "2", session.getLocale());
			Status statusSettledInvoice = new Status(statusSettledInvoiceID);

			ArrayList invoices = pdInvoiceHeader.getInvoicesForPDAStop(trans, stop, statusInvoiceCancelled);
			if (invoices != null && invoices.size() > 0) {
				Iterator itInvoices = invoices.iterator();
				InvoiceHeader ih = null;
				while (itInvoices.hasNext()) {
					ih = (InvoiceHeader) itInvoices.next();
					pdInvoiceHeader.loadInfo(trans, ih);
					// Settled invoices keep their amounts and adjustment reason unchanged.
					if (ih.getStatus().equals(statusSettledInvoice)) {
						writeMessage("Invoice header is already settled, import is not done for it !! " + ih.getInvoiceNumber());
						continue;
					}

					//Update the Adjustment Reason From Header (with Reason code) and set to ZERO all Amount values
					ih.setAdjustmentReason(new ReasonCode(stop.getReasonCode().getID()));

					ih.setPayThisAmount(0.00);
					ih.setCashCollected(0.00);
					ih.setTotalPlusAdjustment(0.00);
					ih.setTotalMinusAdjustment(0.00);

					pdInvoiceHeader.storeInfo(trans, ih);

				}
			}

		}
		catch (Exception ex) {
			writeError("Error while making Invoice Undelivered for Invoice for stopID=" + stop.getID(), ex);
			// Rethrown so the caller's loop aborts rather than marking the stop done with invoices
			// half updated.
			throw ex;
		}
	}

	/**
	 * <code>updateMobileDevice</code> updates the info of the Mobile Device
	 *
	 * @param trans
	 *          Transaction
	 * @param versionPDA
	 *          String
	 * @throws ServerArchipelException
	 */
	protected void updateMobileDevice(Transaction trans, String versionPDA) throws ServerArchipelException {
		//If there is no info send for the new Version set it to empty String
		if (null == versionPDA) {
			// A null version is treated as an empty string, so a device that sends none overwrites
			// a stored version with "".
			versionPDA = "";
		}

		// Without a mobile device nothing is stored, not even the load flags.
		if (mobileDevice == null) {
			return;
		}

		//We change the Version PDA only if different then current one
		if ( (null == mobileDevice.getRouteAssistantVersion()) || (!mobileDevice.getRouteAssistantVersion().equals(versionPDA))) {
			mobileDevice.setRouteAssistantVersion(versionPDA);
		}

		// Cleared and timestamped on every call, whether or not the version changed.
		mobileDevice.setInitialLoadRequired(false);
		mobileDevice.setLastLoadStartTimestamp(new Timestamp( (System.currentTimeMillis())));
		pdMobileDevice.storeInfo(trans, mobileDevice);
	}

	/**
	 * <code>exportAllContainerTypesData</code> exports all Container Types from Application Server to the operative system of the mobile
	 * device
	 *
	 * @param trans
	 *            Transaction
	 * @return ArrayList<ContainerTypeDTO>
	 */
	public ArrayList<ContainerTypeDTO> exportAllContainerTypesData(Transaction trans) {
		ArrayList<ContainerTypeDTO> containerTypeDTOList = new ArrayList<ContainerTypeDTO>();
		ArrayList containerTypes = new ArrayList();
		try {
			// A failed read is ignored and leaves the list empty, so only the unknown type below
			// is exported.
			containerTypes = pdContainerType.getCollection(trans, null);
		}
		catch (Exception e) {;
		}
		ContainerTypeDTO containerDTO = null;
		for (ContainerType ct : (ArrayList<ContainerType>) containerTypes) {
			containerDTO = new ContainerTypeDTO();
			containerDTO.setID(ct.getID());
			containerDTO.setDescription(getDescriptionToExport(ct, session.getCurrentLanguage()));
			containerTypeDTOList.add(containerDTO);
		}

		//Add a special Unknown container type
		containerDTO = new ContainerTypeDTO();
		containerDTO.setID(0);
		containerDTO.setDescription(res.getString("descriptionUnknown"));
		containerTypeDTOList.add(containerDTO);
		return containerTypeDTOList;
	}

	public ArrayList<ContainerDTO> exportAllContainerData(Transaction trans) {
		ArrayList<ContainerDTO> allContainers = new ArrayList<ContainerDTO>();
		ArrayList containers = null;
		try {
			// Returns an empty list when no route controls were set; a failure on one route
			// control is logged and stops the remaining ones, returning what was collected so far.
			if (routeControlList != null) {
				for (RouteControl rc : routeControlList) {
					containers = pdContainer.getContainersForRAExport(trans, rc.getID());
					if (containers != null) {
						allContainers.addAll(containers);
					}
				}
			}
		}
		catch (Exception ex) {
			writeError(ex.getMessage(), ex);
		}
		return allContainers;
	}
}
