package obvatia.bl.webservices.ra;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.billing.SafetyCheckHistory;
import obvatia.bl.billing.SafetyCheckPerTruck;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.ContactPersonFunction;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.ReasonCode;
import obvatia.dal.Transaction;
import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WebServicesException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import sun.misc.BASE64Decoder;

/**
 * Handles uploads from a mobile device. It turns transfer objects into route, safety and contact
 * person records within the caller's Transaction.
 */
public class RouteAssistantMobileWS extends RouteAssistantMobileBasicWS
{
	// handle Route Safety Transactions
		public void processRouteSafetyTransactions(Transaction trans, List<TransactionDTO> allRouteSafetyTrans )
				  throws ServerArchipelException,
				  		 WebServicesException,
				  		 Exception
		{
			if(allRouteSafetyTrans != null && allRouteSafetyTrans.size()>0)
			{
				// Starts empty, so an error raised before any store call gets no step suffix in
				// the log.
				String msgError="";
				try
				{
					ListIterator routeTransIt = allRouteSafetyTrans.listIterator();
					TransactionDTO transDTO=null;
					writeMessage("START processing Safety per route Transactions ");
					RouteControl rc = null;
					long routeControlID=-1;
					boolean isOK=false;
					boolean isNeedsMaintaintenance=false;
					SelectionCriteria sc=null;
					while(routeTransIt.hasNext())
					{
						transDTO=((TransactionDTO)routeTransIt.next());
						routeControlID = transDTO.getRouteID();
						// The route control is reloaded for each DTO, even when consecutive DTOs
						// share the same route ID.
						rc = new RouteControl(routeControlID);
						pdRouteControl.loadInfo(trans, rc);
						// Only types 102 and 103 are handled here. Any other type is skipped
						// without a log line.
						switch(transDTO.getType())
						{
						case 102: // ROUTE_TRANSACTION_SAFETY_CHECK
							writeMessage("For RouteControlID " + routeControlID + "  process ROUTE_TRANSACTION_SAFETY_CHECK transaction!");
							// create safety check history item, but first we need to find the corresponding record
							// in table safetycheckpertruck with which the lastcheckdate is updated as well
							String safetyCode=transDTO.getString1();
							// Anything but "Y" or "N" in string3 leaves both flags false, so the
							// item is skipped without an error or a log line. A null string3
							// throws here and aborts the whole batch.
							isOK=transDTO.getString3().equals("Y")?true:false;
							isNeedsMaintaintenance=transDTO.getString3().equals("N")?true:false;
							if(isOK || isNeedsMaintaintenance) // if selection is correct
							{
								sc = new SelectionCriteria();
								sc.addCondition("safetycheck_code",1,safetyCode,9);
								sc.addCondition("plant",1,rc.getPlant().getID(),9);
								sc.addCondition("code",1,rc.getTruck().getCode(),9);
								ArrayList safetyChecks=pdSafetyCheckPerTruck.getCollection(trans, sc);
								if(safetyChecks!=null && safetyChecks.size()>0)
								{
									Iterator it2=safetyChecks.iterator();
									while(it2.hasNext())
									{
										SafetyCheckPerTruck sct=(SafetyCheckPerTruck)it2.next(); // compose update
										sct.setLastCheckDate(rc.getDrivingDate());
										msgError="Storing safety check per truck error ";
										// Every truck row matching safety code, plant and truck
										// code is stamped with the route's driving date. The date
										// comes from the route control, not from the time the
										// device sent it.
										pdSafetyCheckPerTruck.store(trans,sct.getTruck().getID(), sct);
										// create history item
										SafetyCheckHistory sch = new SafetyCheckHistory();
										sch.setCheckDate(rc.getDrivingDate());
										sch.setTruck(sct.getTruck());
										sch.setSafetyCheck(sct.getSafetyCheck());
										sch.setNeedsMaintenance(isNeedsMaintaintenance);
										msgError="Creating safety check history error ";
										// One history row is written per matching truck row, so
										// two matches for the same check give two history entries.
										pdSafetyCheckHistory.create(trans, sch);
									}
								}
							}
							break;

						case 103: // ROUTE_TRANSACTION_REMARKS
							writeMessage("For RouteControlID " + routeControlID + "  process ROUTE_TRANSACTION_REMARKS transaction!");
							rc.setSafetyRemarks(transDTO.getString1());
							msgError="Storing routecontrol error ";
							pdRouteControl.store(trans, rc);
							break;
						}
					}
				}
				catch(Exception e)
				{
					// msgError holds the last step that was started, so it can name a store that
					// was only being prepared. Any failure, the first one included, aborts the
					// remaining DTOs and is reported as code 999.
					writeError("Error occurred on upload while processing Safety per route Transactions. " + msgError,e );
					throw new WebServicesException("999");
				}
				finally
				{
					writeMessage("END processing Safety per route Transactions");
				}
			}
			else
				writeMessage("No Safety per route Transactions found to import!",1);
		}

	  /**
	   * Every DTO becomes one RouteTransaction. A failing create is only logged, so the other DTOs
	   * are still stored. Only errors raised while building the entity abort the batch with code
	   * 999.
	   */
	  private void storeStopTransactions(Transaction trans, List<TransactionDTO> allStopTransDTO )
	  throws WebServicesException
	{
	  if(allStopTransDTO!=null&&allStopTransDTO.size()>0)
	  {
		  try
		  {
			  ListIterator stopTransIt = allStopTransDTO.listIterator();
			  TransactionDTO transDTO=null;
			  writeMessage("START Storing Stop Transactions ");

			  while(stopTransIt.hasNext())
			  {
				  transDTO=((TransactionDTO)stopTransIt.next());
					RouteTransaction rt = new RouteTransaction();
					rt.setRouteTransactionType(new RouteTransactionType(transDTO.getType()));
					rt.setRouteControl(new RouteControl(transDTO.getRouteID()));
					rt.setMobileDevice(mobileDevice);
					rt.setStop(new Stop(transDTO.getStopID()));
					rt.setCreationSystemUserID(transDTO.getCreationSystemUserID());
					rt.setPdaCreationTimestamp(ABSUtil.fromLongToTimestamp(transDTO.getCreationTimestamp()));
					// The import time and the approval time come from two separate clock reads, so
					// they can differ by a few milliseconds.
					rt.setImportedTimestamp(new Timestamp(System.currentTimeMillis()));
					rt.setDeviceTransaction_ID(transDTO.getTransactionDtoID());
					// a RouteTransaction coming from the PDA is approved when it is saved to the DB
					rt.setApprovalStatus(1);
					rt.setApprovalTimestamp(new Timestamp(System.currentTimeMillis()));
					rt.setApprovedBySystemUserID(trans.getSysUserID());
					rt.setProcessStatus(0);
					// A reason code of zero or below counts as absent.
					if(transDTO.getReasonCodeID() != null && transDTO.getReasonCodeID() > 0)
						rt.setReasonCode(new ReasonCode(transDTO.getReasonCodeID()));
					// assign the data to the entity, if available
					if(transDTO.getLong1()!=null)
						rt.setNumberValue1(transDTO.getLong1());
					if(transDTO.getLong2()!=null)
						rt.setNumberValue2(transDTO.getLong2());
					if(transDTO.getLong3()!=null)
						rt.setNumberValue3(transDTO.getLong3());
					if(transDTO.getLong4()!=null)
						rt.setNumberValue4(transDTO.getLong4());
					if(transDTO.getLong5()!=null)
						rt.setNumberValue5(transDTO.getLong5());
					if(transDTO.getLong6()!=null)
						rt.setNumberValue6(transDTO.getLong6());
					if(transDTO.getLong7()!=null)
						rt.setNumberValue7(transDTO.getLong7());
					if(transDTO.getLong8()!=null)
						rt.setNumberValue8(transDTO.getLong8());
					 if(transDTO.getLong9()!=null)
						 rt.setNumberValue9(transDTO.getLong9());
					 if(transDTO.getLong10()!=null)
						 rt.setNumberValue10(transDTO.getLong10());

					if(transDTO.getLongDate1()!=null)
						rt.setDateValue1(ABSUtil.fromTimestampToDate(ABSUtil.fromLongToTimestamp(transDTO.getLongDate1())));
					if(transDTO.getLongDate2()!=null)
						rt.setDateValue2(ABSUtil.fromTimestampToDate(ABSUtil.fromLongToTimestamp(transDTO.getLongDate2())));
					if(transDTO.getLongDate3()!=null)
						rt.setDateValue3(ABSUtil.fromTimestampToDate(ABSUtil.fromLongToTimestamp(transDTO.getLongDate3())));
					// Dates 4 and 5 are converted as times of day, while dates 1 to 3 are
					// converted to calendar dates.
					if(transDTO.getLongDate4()!=null)
						rt.setDateValue4(ABSUtil.fromLongToTime(transDTO.getLongDate4()));
					if(transDTO.getLongDate5()!=null)
						rt.setDateValue5(ABSUtil.fromLongToTime(transDTO.getLongDate5()));

					if(transDTO.getDouble1()!=null)
						rt.setDoubleValue1(transDTO.getDouble1());
					if(transDTO.getDouble2()!=null)
						rt.setDoubleValue2(transDTO.getDouble2());
					if(transDTO.getDouble3()!=null)
						rt.setDoubleValue3(transDTO.getDouble3());
					if(transDTO.getDouble4()!=null)
						rt.setDoubleValue4(transDTO.getDouble4());
					if(transDTO.getDouble5()!=null)
						rt.setDoubleValue5(transDTO.getDouble5());
					if(transDTO.getDouble6()!=null)
						rt.setDoubleValue6(transDTO.getDouble6());
					if(transDTO.getDouble7()!=null)
						rt.setDoubleValue7(transDTO.getDouble7());
					if(transDTO.getDouble8()!=null)
						rt.setDoubleValue8(transDTO.getDouble8());
					if(transDTO.getDouble9()!=null)
						rt.setDoubleValue9(transDTO.getDouble9());
					if(transDTO.getDouble10()!=null)
						rt.setDoubleValue10(transDTO.getDouble10());
					rt.setStringValue1(transDTO.getString1());
					rt.setStringValue2(transDTO.getString2());
					rt.setStringValue3(transDTO.getString3());
					rt.setStringValue4(transDTO.getString4());
					rt.setStringValue5(transDTO.getString5());
					rt.setStringValue6(transDTO.getString6());
					rt.setStringValue7(transDTO.getString7());
					rt.setStringValue8(transDTO.getString8());
					rt.setStringValue9(transDTO.getString9());
					rt.setStringValue10(transDTO.getString10());
					// transaction types 200 to 202 carry a time value in longDate1
					if(transDTO.getType()>=200 &&
							transDTO.getType()<=202)
					{
						// Types 200 to 202 overwrite dateValue4 with a value taken from longDate1.
						// This replaces whatever longDate4 put there above, so this step must stay
						// after the generic date mapping.
						rt.setDateValue4(getTimeValue(transDTO.getLongDate1()));
					}

					if(transDTO.getImageSignature()!=null)
					{
						BASE64Decoder dec = new BASE64Decoder();
						// The signature arrives as Base64 text and is stored as raw bytes.
						// Malformed input raises an IOException, which aborts the whole batch.
						byte[] myData = dec.decodeBuffer(transDTO.getImageSignature());
						rt.setSignatureImage(myData);
					}
					try
					{
						pdRouteTransaction.create(trans, rt);
					}
					catch(Exception ex)
					{
						writeError("Error occurred while creating RouteTransaction for transactiontype " + transDTO.getType(),ex);
					}
			  }
		  }
		  catch(RuntimeException re)
		  {
			  writeError("Error while Storing Stop Transactions",re);
			  throw new WebServicesException("999");
		  }
		  catch(Exception e)
		  {
			  writeError("Error while Storing Stop Transactions",e);
			  throw new WebServicesException("999");
		  }
		  finally
		  {
			  writeMessage("END Storing Stop Transactions ");
		  }
	  }
	  else
		writeMessage("No Stop Transactions found to import!");
	}
	  /**
	   * Creates contact persons for the unprocessed new contact person route transactions
	   * and updates the route transactions of the routes of the given stop transactions.
	   *
	   * @param trans Transaction
	   * @throws WebServicesException
	   */
	  private void processNewContactPersonTransactions(Transaction trans, List<TransactionDTO> allStopTransDTO)
	                    throws WebServicesException
	  {
	      ArrayList approvedNewContactPersTransactions = null;
	      try {
	          SelectionCriteria sc = new SelectionCriteria();
	          sc
	                  .addCondition(
	                          "routeTransactionType",
	                          1,
	                          Long.valueOf(214L),
	                          9);
	          sc.addCondition("processedStatus", 1,
	                  Long.valueOf(0L),
	                  9);
	          approvedNewContactPersTransactions = pdRouteTransaction
	                  .getCollection(trans, sc);

	      } catch (Exception e) {
	          // A lookup failure is only logged. The collection stays null, so creation is
	          // skipped, but the route updates below still run.
	          writeError("Error retrieving route transaction for new contact persons");
	      }

	      if (approvedNewContactPersTransactions != null
	              && approvedNewContactPersTransactions.size() > 0) {

	          Iterator itr = approvedNewContactPersTransactions.iterator();
	          RouteTransaction routeTrans = null;
	          while (itr.hasNext()) {
	              routeTrans = (RouteTransaction) itr.next();
	              Stop stop = null;
	              Customer customer = null;
	              ContactPersonFunction contactPersonFunction = null;
	              try {
	                  stop = routeTrans.getStop();
	                  pdStop.loadInfo(trans, stop);

	                  customer = stop.getCustomer();
	                  pdCustomer.loadInfo(trans, customer);

	                  contactPersonFunction = new ContactPersonFunction(
	                          routeTrans.getNumberValue3());
	                  pdContactPersonFunction.loadInfo(trans,
	                          contactPersonFunction);
	              } catch (Exception e) {
	                  writeError("Error retrieving info for new contactperson "
	                          + routeTrans.getStringValue1());
	              }
	              try {
	                  // create new contact persons and add them to customer.
	                  ContactPerson contactPerson = new ContactPerson();
	                  contactPerson.setCustomer(customer);

	                  // The next number is the customer's highest number plus one, so a customer
	                  // whose last person is number 4 gets 5, and one with none gets 1. Two
	                  // creations for the same customer within this loop depend on the lookup
	                  // seeing the row created just before.
	                  ContactPerson lastContactPerson = pdContactPerson
	                          .getLastContactPersonForCustomer(trans, customer
	                                  .getID());
	                  if (lastContactPerson != null) {
	                      contactPerson
	                              .setContactPersonNumber(lastContactPerson
	                                      .getContactPersonNumber() + 1);
	                  } else {
	                      contactPerson.setContactPersonNumber(1);
	                  }
	                  contactPerson
	                          .setContactPersonFunction(contactPersonFunction);
	                  contactPerson.setName(routeTrans.getStringValue1());
	                  contactPerson.setPhone(routeTrans.getStringValue2());
	                  contactPerson.setMobilePhone(routeTrans.getStringValue3());
	                  contactPerson.setEMail(routeTrans.getStringValue4());
	                  contactPerson.setInvoiceContactPerson(false);
	                  contactPerson.setActive(true);
	                  // create contact person
	                  pdContactPerson.create(trans, contactPerson);
	                  // process new contact person
	                  routeTrans.setNumberValue1(contactPerson.getID());
	                  routeTrans
	                          .setProcessStatus(2); // processed
	                  pdRouteTransaction.updateRouteTransaction(trans,
	                          routeTrans);
	              } catch (Exception e) {
	                  // If the stop itself was never loaded, stop.getID() can throw here, and that
	                  // exception escapes the method.
	                  writeError("Error creating new Contact Person for stopID "
	                          + stop.getID(), e);
	              }
	          }
	      }
	      // update the route transactions for the newly added persons
	      try {
	          if (allStopTransDTO != null) {
	              ListIterator stopTransIt = allStopTransDTO.listIterator();
	              TransactionDTO transDTO = null;

	              // The update runs once per DTO, so a route with several stop transactions is
	              // updated that many times.
	              while (stopTransIt.hasNext()) {
	                  transDTO = ((TransactionDTO) stopTransIt.next());
	                  pdRouteTransaction
	                          .UpdateTransactionsForNewlyAddedPerson(trans,
	                                  transDTO.getRouteID());
	              }
	          }
	      } catch (Exception e) {
	          // Failures are only logged. The caller is never told that the updates were
	          // incomplete.
	          writeError("Error finding replacement person id ", e);
	      }
	  }
}
