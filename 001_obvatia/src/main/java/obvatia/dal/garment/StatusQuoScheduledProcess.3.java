package obvatia.dal.garment;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.SQWearer;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class StatusQuoScheduledProcess extends MethodObject {
    ABSResourceBundle res = null;
    private Session session;
    private IPDStatusQuoHeader pdStatusQuoHeader;
    private IPDSQWearer pdSQWearer;

    private boolean checkInvoicedBU = true;

    boolean sqItemsInCirc_DBA = false;


    /**
	 * 	Creates a status quo header for the given business units, type and date
	 *  and stores it if requested.
 	 */
	private StatusQuoHeader createSQHeader(Transaction trans, BusinessUnit processBU, BusinessUnit invoiceBU, int sqType, Date sqDate, boolean save, AbsLogProcessJob absLogProcessJob) throws ServerArchipelException {
		StatusQuoHeader sqHeader = new StatusQuoHeader(-1L);
		
		sqHeader.setSubType(0);
		
		//...Some requested types are stored as another type, partly with subtype 1.
		if(sqType == 14) {
			sqHeader.setSubType(1);
			sqType = 1;
		}

		if(sqType == 15) {
			sqHeader.setSubType(1);
			sqType = 7;
		}

		if(sqType == 16) {

			sqType = 14;
		}
		
		sqHeader.setProcessBusinessUnit(processBU);
		
		// Without the invoice check the header is invoiced to the process business unit.
		if(checkInvoicedBU) {
			sqHeader.setInvoiceBusinessUnit(invoiceBU);
		}
		else {
			sqHeader.setInvoiceBusinessUnit(processBU);
		}
		
		sqHeader.setStatusQuoDate(sqDate);
		sqHeader.setStatusQuoType(sqType);
		sqHeader.setTotalQuantity(0);
		
		sqHeader.setYear(ABSUtil.getYearNumberOfWeek(sqDate));
		sqHeader.setMonth(ABSUtil.getMonthNumber(sqDate));
		sqHeader.setWeek(ABSUtil.getWeekNumber(sqDate));

		sqHeader.setAbsLogProcessJob(absLogProcessJob);
		
		// When save is false the header keeps ID -1 and is not written.
		if(save) {
			pdStatusQuoHeader.createInfo(trans, sqHeader);
		}	
		
		return sqHeader;
	}

	/**
	 * 	Deletes a status quo header if it has no child records.
 	 */
	private boolean deleteSQHeader(Transaction trans, StatusQuoHeader sqHeader) throws ServerArchipelException {
		Connection conn = trans.getConnection();
		PreparedStatement stmt = null;
		String table = null;
		boolean result = false;
		
		try{
			// Only types with a child table can be deleted; for any other type the table stays
			// null, nothing is run and false is returned.
			switch(sqHeader.getStatusQuoType()) {
				case 1:
					table = "sqitemincirculation";
					break;
					
				case 2:
					table = "SQSETINCIRCULATION";
					break;	
					
				case 3:
					table = "sqwearer";
					break;	
					
				case 4:			
					table = "sqstockquantity";
					break;	
			
				case 5:
					table = "sqlease";
					break;
					
				case 6:
					table = "SQSTOCKCHARGE";
					break;
					
				case 7:
					table = "SQMATINCIRCULATION";
					break;			

				case 8:
					table = "SQONSITEINVENTORY";
					break;			

				case 9:
					table = "SQCOSTSPBA";
					break;			
	
				case 12:
					table = "SQCOMMISSION";
					break;			


				default:
					break;
			}					
			
			if(table != null) {
				// The header is removed only when no line of its type refers to it, so a header
				// with lines is kept and false is returned.
				stmt = conn.prepareStatement("delete from statusquoheader where statusquoheader_id = ? and " +
						"			not exists (select line.statusquoheader_id " +
						"                  from " + table + " line " +
						"								where line.statusquoheader_id = statusquoheader.statusquoheader_id)");
				
				stmt.setLong(1,sqHeader.getID());
	
				result = (stmt.executeUpdate() > 0);
			}	
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			// Errors while closing are ignored so they cannot hide the original outcome.
			try { DbUtils.close(stmt); } catch (Exception ex) {}
		}
		
		return result;
	}
	
	/**
	 * 	Updates a status quo header with the total of quantities of its child records.
 	 */
	private void updateSQHeader(Transaction trans, StatusQuoHeader sqHeader) throws ServerArchipelException {
		Connection conn = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try{
			switch(sqHeader.getStatusQuoType()) {
				case 1:
					// With sqItemsInCirc_DBA set, no statement is prepared for type 1 and the
					// total is not updated.
					if (!sqItemsInCirc_DBA)
                        stmt = conn.prepareStatement("select sum(totalcircinv) from sqitemincirculation where statusquoheader_id = ?");
					break;
					
				case 2:
					stmt = conn.prepareStatement("select sum(TOTALCIRCINV)+ sum(FREECIRCINV) from SQSETINCIRCULATION where statusquoheader_id = ?");
					break;
					
				case 3:
					stmt = conn.prepareStatement("select sum(activewearers) from sqwearer where statusquoheader_id = ?");
					break;
					
				case 4:
					stmt = conn.prepareStatement("select sum(qtyonstock) from sqstockquantity where statusquoheader_id = ?");
					break;
					
				case 5:
					stmt = conn.prepareStatement("select sum(quantity) from SQLEASE where statusquoheader_id = ?");
					break;
					
				case 6:
					stmt = conn.prepareStatement("select sum(quantity) from SQSTOCKCHARGE where statusquoheader_id = ?");
					break;
			
				case 7:
					stmt = conn.prepareStatement("select sum(qtyRented)+sum(qtyFreeSeason)+sum(qtyRentStop) from SQMATINCIRCULATION where statusquoheader_id = ?");
					break;			

				case 8:
					stmt = conn.prepareStatement("select sum(averageinventoryqty) from SQONSITEINVENTORY where statusquoheader_id = ?");
					break;			

				case 9:
					stmt = conn.prepareStatement("select sum(processedqty) + sum(circulatinginventory) + sum(soldqty) from SQCOSTSPBA where statusquoheader_id = ?");
					break;			

	
				default:
					break;
			}	
			
			if(stmt != null) {
				stmt.setLong(1,sqHeader.getID());
					
				rs = stmt.executeQuery();
				
				// An aggregate query always returns one row; a sum over no lines is null and
				// getInt reads it as 0.
				if (!rs.next())
					throw new ExhaustedResultSetException(res.getString("No_data_found"));
					
				// The sum is added to the existing total rather than replacing it, so calling this
				// twice counts the lines twice.
				sqHeader.setTotalQuantity(sqHeader.getTotalQuantity() + rs.getInt(1));
	
				pdStatusQuoHeader.storeInfo(trans, sqHeader);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try { DbUtils.close(rs,stmt); } catch (Exception ex) {}
		}
	}
	
	/**
	 * 	Creates the employment status quo records (SQWearer).
 	 */
	private void createSQWearer(Transaction trans, StatusQuoHeader sqHeader, int chargeLockersInUse, ScheduledProcessLogFile logOk, ScheduledProcessLogFile logFailed) throws ServerArchipelException {
		Connection conn = trans.getConnection();
		PreparedStatement stmtCustomer = null;
		PreparedStatement stmtDip = null;
		PreparedStatement stmtWearer = null;
		ResultSet rsCustomer = null;
		ResultSet rsDip = null;
		ResultSet rsWearer = null;
		long customerID = 0;
		long dipID = 0;
		long wearerFunctionID = 0;
		ArrayList sqWearerList = new ArrayList();
		SQWearer auxSQWearer = new SQWearer();
		DistributionPoint auxDip = new DistributionPoint();
		WearerFunction auxWearerFunction = new WearerFunction();
		auxSQWearer.setDistributionPoint(auxDip);
		boolean firstWearerOfCustomer = true;
		long wearerID = 0;
		long prevWearerID = -1;
		long lockerID = 0;
		Date dateActive = null;
		Date dateInactive = null;
		boolean weHasGarments = true;
		long[] lockersPerWearer = new long[5];
		// Status used to count unique items in circulation when lockers are charged by use.
		long statusInCirculationID = AppServer.getInstance().getStatusID("UI", "20", session.getLocale());
		int countItemsInCirc = 0;
		
		try{
			//...Statement to retrieve the customer IDs.
			stmtCustomer = conn.prepareStatement("select ca.customer_id, min(ca.processbusinessunit_id), min(ca.invoicebusinessunit_id) " +
					"	from wearer w, customeractivities ca " +
					"	where w.customer_id = ca.customer_id and " +
					"				ca.processbusinessunit_id = ? "
						+ (checkInvoicedBU ? " and ca.invoicebusinessunit_id = ? " : "") +
					"	group by ca.customer_id, ca.activity_id, ca.processbusinessunit_id " +
					"	having ca.activity_id = (select min(cx.activity_id) " +
					"                           from customeractivities cx " +
					"								where cx.customer_id = ca.customer_id) and " +
					"					ca.processbusinessunit_id = (select min(cy.processbusinessunit_id) " +
					"                                       from customeractivities cy " +
					"							            where cy.customer_id = ca.customer_id and " +
					"									            cy.activity_id = ca.activity_id)");
			
			//...Statement to retrieve the distribution points IDs of a customer.
			stmtDip = conn.prepareStatement("select distinct we.distributionpoint_id, dip.department_id, we.wearerfunction_id " +
					"	from wearer w, weareremployment we, distributionpoint dip " +
					"	where w.wearer_id = we.wearer_id and " +
					"       we.distributionpoint_id = dip.distributionpoint_id and " +
					"       w.customer_id = ?");
			
			//...Statement to retrieve the wearer employments of a customer.
			stmtWearer = conn.prepareStatement("select we.distributionpoint_id, we.weareremployment_id, w.wearer_id, " +
					"				w.dateactive, w.dateinactive, l.locker_id, " +
					"				coalesce((select sum( case wi.circinventory+wi.freeofchargeqty when 0 then 0 else 1 end ) " +
					"					from wearerinventory wi where wi.weareremployment_id = we.weareremployment_id), 0), " +
					"				we.wearerfunction_id " 
					+ (chargeLockersInUse == 1 ? 
					"				, (select count(nui.nonuniqueitem_id) from nonuniqueitem nui, wearerinventory wi " +
					"					  where we.locker_id is not null and  " +
					"						  		nui.wearerinventory_id = wi.wearerinventory_id and  " +
					"							  	wi.weareremployment_id = we.weareremployment_id) countNUI, " +
					"				  (select count(ui.uniqueitem_id) from uniqueitem ui, uniqueitemnonpool uinp " +
					"					  where we.locker_id is not null and " +
					"						  		ui.uniqueitem_id = uinp.uniqueitem_id and " +
					"							  	uinp.weareremployment_id = we.weareremployment_id and " +
					"								  ui.status_id = ?) countUI "
					: "") +
					"	from weareremployment we left outer join locker l on we.locker_id = l.locker_id  " +
					"      , wearer w " +
					"	where we.wearer_id = w.wearer_id and  " +
					"				w.customer_id = ? " +
					"	order by w.wearer_id, we.sequencenumber");
			
			stmtCustomer.setLong(1, sqHeader.getProcessBusinessUnit().getID());

			// The invoice business unit is bound only when the extra condition was added to the
			// customer query above.
			if(checkInvoicedBU) {
				stmtCustomer.setLong(2, sqHeader.getInvoiceBusinessUnit().getID());
			}
			
			rsCustomer = stmtCustomer.executeQuery();
			
			while(rsCustomer.next()) {
				// All per-customer state is reset here; sqWearerList holds the groups of only the
				// current customer before they are stored.
				firstWearerOfCustomer = true;
				sqWearerList.clear();
				customerID = rsCustomer.getLong(1);
				
				stmtDip.setLong(1, customerID);
				rsDip = stmtDip.executeQuery();
				
				while(rsDip.next()) {
					SQWearer sqWearer = new SQWearer();
					
					sqWearer.setCustomer(new Customer(customerID));
					sqWearer.setDistributionPoint(new DistributionPoint(rsDip.getLong(1)));
					sqWearer.setDepartment(new Department(rsDip.getLong(2)));

					wearerFunctionID = rsDip.getLong(3);
					
					// The function is only set when the column is not null, so groups without a
					// function keep a null function for sorting and matching.
					if(!rsDip.wasNull()) {
						sqWearer.setWearerFunction(new WearerFunction(rsDip.getLong(3)));
					}
	
					sqWearer.setStatusQuoHeader(sqHeader);
					sqWearerList.add(sqWearer);
				}
				
				Collections.sort(sqWearerList, new SQWearerComparator(null));
					
				// The in-circulation status parameter comes first only when the locker subqueries
				// are part of the statement, so the customer ID shifts from parameter 1 to 2.
				int idx = 1;
				
				if(chargeLockersInUse == 1) {
					stmtWearer.setLong(idx++, statusInCirculationID);
				}	
				
				stmtWearer.setLong(idx++, customerID);

				rsWearer = stmtWearer.executeQuery();
				
				while (rsWearer.next()) {
					dipID = rsWearer.getLong(1);
					rsWearer.getLong(2);
					wearerID = rsWearer.getLong(3);
					dateActive = rsWearer.getDate(4);
					dateInactive = rsWearer.getDate(5);
					lockerID = rsWearer.getLong(6);
					// Column 7 counts inventory lines whose circulating plus free quantity is not
					// zero, e.g. lines with 3 and 0 give 1, so the employment has garments.
					weHasGarments = (rsWearer.getLong(7) > 0);
					wearerFunctionID = rsWearer.getLong(8);

					if(chargeLockersInUse == 1) {
						countItemsInCirc =  rsWearer.getInt(9) + rsWearer.getInt(10);
					}
					else {
						countItemsInCirc =  1;
					}
					
					// The locker slots are reset only when the wearer changes, so a locker shared
					// by several employments of one wearer is counted once. Each wearer can track
					// at most five distinct lockers; a sixth is still counted but not remembered,
					// so it may be counted again on a later row.
					if(prevWearerID != wearerID) {
						for(int i = 0;i < lockersPerWearer.length;i++) {
							lockersPerWearer[i] = -1;
						}
					}
					
					// A wearer is active when the status quo date lies between the active and
					// inactive dates, both ends inclusive.
					boolean activeWearer = (ABSUtil.compareSQLDates(dateActive, sqHeader.getStatusQuoDate()) <= 0 && ABSUtil.compareSQLDates(sqHeader.getStatusQuoDate(), dateInactive) <= 0);
					
					auxDip.setID(dipID);

					// A function ID below 1 (including a null column read as 0) is treated as no
					// function, so the probe matches groups without a function.
					if(wearerFunctionID < 1) {
						auxSQWearer.setWearerFunction(null);
					}
					else {
						auxWearerFunction.setID(wearerFunctionID);
						auxSQWearer.setWearerFunction(auxWearerFunction);
					}

					// The binary search only works because the list was sorted with an equal
					// comparator just above; the probe reuses one mutable SQWearer whose
					// distribution point and function are overwritten per row. A negative index
					// means no matching group, so the employment is not counted at all.
					int index = Collections.binarySearch(sqWearerList, auxSQWearer, new SQWearerComparator(null));

					if(index >= 0) {
						SQWearer sq = (SQWearer)sqWearerList.get(index);
						
						// Rows come ordered by wearer and sequence number, so only the first row
						// of each wearer counts towards the wearer totals; later employments of
						// the same wearer only add to the employment totals. The
						// firstWearerOfCustomer check keeps the first row of a new customer from
						// matching the last wearer of the previous one.
						if(!firstWearerOfCustomer && wearerID == prevWearerID) {
							//...Do nothing, just count the employment regardless if active or not.
							;
						}
						else { 
							//...This is the first employment of the wearer, count if he/she is active.
							if(activeWearer) {
								sq.setActiveWearers(1 + sq.getActiveWearers());
							}

							if(!activeWearer) {
								sq.setInactiveWearers(1 + sq.getInactiveWearers());
							}
						
							if(activeWearer && weHasGarments) {
								sq.setActiveWearersWithGarments(1 + sq.getActiveWearersWithGarments());
							}
						}							
						
						//...Count if employment is active.
						if(activeWearer) {
							sq.setActiveEmployments(1 + sq.getActiveEmployments());
						}
						
						//...Count if employment is active and has garments.
						if(activeWearer && weHasGarments) {
							sq.setActiveEmploymentsWithGarments(1 + sq.getActiveEmploymentsWithGarments());
						}	
						
						//...Count if employment is not active.
						if(!activeWearer) {
							sq.setInactiveEmployments(1 + sq.getInactiveEmployments());
						}
	
						if(activeWearer && sq.getWearerFunction() != null) {
							if(sq.getWearerFunction().getID() == wearerFunctionID) {
								sq.setActiveWearersWithFunction(1 + sq.getActiveWearersWithFunction());
							}							
						}
											
						// A locker counts as in use only if the employment has a locker and, when
						// lockers are charged by use, at least one item is in circulation for it;
						// otherwise the count is fixed at 1 so any assigned locker counts.
						if(lockerID > 0 && countItemsInCirc > 0) {
							int ind = -1;
	
							for(int i = 0;i < lockersPerWearer.length;i++) {
								if(lockersPerWearer[i] == lockerID) {
									ind = i;
									break;
								}
							}
								
							if(ind == -1) {
								for(int i = 0;i < lockersPerWearer.length;i++) {
									if(lockersPerWearer[i] == -1) {
										lockersPerWearer[i] = lockerID;
										break;
									}
								}
								
								sq.setLockersInUse(1 + sq.getLockersInUse());
							}
						}	
						
						firstWearerOfCustomer = false;
						prevWearerID = wearerID;
						
					}
				}
				
				if (sqWearerList != null && sqWearerList.size() > 0) {
					Iterator it = sqWearerList.iterator();
					
					while (it.hasNext()) {
						SQWearer currentSQWearer = (SQWearer) it.next();
						try{
							pdSQWearer.createInfo(trans, currentSQWearer);
						} catch(Exception e) {							
							ExceptionHandlerServer.addToLog("Fail to create sqWearer "+currentSQWearer);							
							
							//...Close the statements before passing the error on.
							if (stmtCustomer != null) {
								stmtCustomer.close();
							}

							if (stmtDip != null) {
								stmtDip.close();
							}
							
							if (stmtWearer != null) {
								stmtWearer.close();
							}
							
							throw e;
						}
					}
				}
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				if (rsCustomer != null) {
				    rsCustomer.close();
				}

				if (rsDip != null) {
				    rsDip.close();
				}

				if (rsWearer != null) {
				    rsWearer.close();
				}

			    if (stmtCustomer != null) {
			        stmtCustomer.close();
			    }

			    if (stmtDip != null) {
			        stmtDip.close();
			    }
			    
			    if (stmtWearer != null) {
			        stmtWearer.close();
			    }
			}
			catch(Exception ex) {
			}
		}
	}
}
