package obvatia.dal.garment;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.customer.IPDCostCenter;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDDeliveryPoint;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWearerEmployment extends PDPOChild<WearerEmployment> implements IPDWearerEmployment{
	
	
	
	private IPDDistributionPoint pdDistributionPoint;
	private IPDWearerFunction pdWearerFunction;
	private IPDCustomerActivities pdCustomerActivities;
	private IPDFlag pdFlag;
	private IPDDeliveryPoint pdDeliveryPoint;
	private IPDLocker pdLocker;
	private IPDGarmentDispenser pdGarmentDispenser;
	private IPDWearerInventory pdWearerInventory;
	private IPDWearerEmpPrice pdWearerEmpPrice;
	private IPDLabelLayout pdLabelLayout;
	private IPDQualityGrade pdQualityGrade;
	private IPDGDTransaction pdGDTransaction;
	private IPDDepartment pdDepartment;
	private IPDCostCenter pdCostCenter;
	private IPDWearerBudgetTransaction pdWearerBudgetTransacrion;
	private IPDAddress pdAddress;
	private IPDWorkOrder pdWorkOrder;
	private IPDCustomer pdCustomer;
	private IPDWearer pdWearer;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDCustomerGarmentDispenser pdCustomerGarmentDispenser;

	/**
	 * The nine placeholders follow the column list in order: link id, employment id, distribution
	 * point link, sequence number, wearer number, name, search name, user and timestamp.
	 */
	private static final String CREATELINK = "insert into weareremployment_link (   \tweareremployment_link_id,     weareremployment_id,      distributionpoint_link_id,      sequencenumber,      wearernumber,      wearername,      wearersearchname,      systemuser_id,      timestamp) \tvalues ( ? , ? , ? , ? , ? , ? , ? , ? , ? ) ";
	/**
	 * Rows are matched on weareremployment_id rather than on the link id, so the update touches
	 * every link row of that employment.
	 */
	private static final String STORELINK = "update weareremployment_link  set distributionpoint_link_id = ? ,       \t\tsequencenumber = ? ,          wearernumber = ? ,           wearername = ? ,           wearersearchname = ? ,           SYSTEMUSER_ID = ? ,          TIMESTAMP = ?   \t\twhere weareremployment_id = ? ";

	
	/**
	 * Constructor
	 */
	public PDWearerEmployment()	{
		// getParams(19) must stay equal to the 19 listed columns. The update below binds the same
		// 18 data columns in the same order, with the id as its 19th parameter.
		super("insert into WEAREREMPLOYMENT (weareremployment_id, wearer_id, sequencenumber, distributionpoint_id, wearerfunction_id, flag_id "
			+ " , deliverypoint_id, locker_id, garmentdispenser_id, dispensecredit, flagstartdate, systemuser_id "
			+ " , timestamp, cardnumber, garmentsbudgetchangedate "
			+ " , embroideryletteringline1, embroideryletteringline2, embroideryletteringline3, externallocker_id ) values ("
				+ getParams(19) + ")",
		"update WEAREREMPLOYMENT set wearer_id = ?, sequencenumber = ?, distributionpoint_id = ?, wearerfunction_id = ?, " +
		" flag_id = ?, deliverypoint_id = ?, locker_id = ?, garmentdispenser_id = ?, dispensecredit = ?, flagstartdate = ? " +
		", systemuser_id = ?, timestamp = ?, cardnumber = ?, garmentsbudgetchangedate = ?  " +
		", embroideryletteringline1 = ?, embroideryletteringline2 = ?, embroideryletteringline3 = ? , externallocker_id = ? " +
		" where weareremployment_id = ?",
		 "delete from WEAREREMPLOYMENT where weareremployment_id = ?");
		
		// loadJustInfo reads these columns by a running index, so any change to this column order
		// must be mirrored there.
		LOAD = "select wearer_id, sequencenumber, distributionpoint_id, wearerfunction_id, flag_id "
				+ " , deliverypoint_id, locker_id, garmentdispenser_id, dispensecredit, flagstartdate, systemuser_id "

				+ " , timestamp, cardnumber, garmentsbudgetchangedate  , embroideryletteringline1, embroideryletteringline2, embroideryletteringline3"
				+ ", externallocker_id from WEAREREMPLOYMENT where weareremployment_id = ? ";

	}
	/**
	 * Returns the status cached in the session under "statusNewGD", with the "GD"/"10" status as
	 * the value offered on first use. Any failure is only logged and the method returns null, so
	 * callers must handle a null status.
	 */
	private Status getStatusNewGD() {
		Status statusNewGD = null;
		try {
			statusNewGD = (Status) getSessionVariable("statusNewGD",
					new Status(AppServer.getInstance().getStatusID("GD", "10", getSession().getLocale())));
		} 
		catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			return statusNewGD;
		}
		return statusNewGD;
	}

	@Override
	public ArrayList getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		
		try {
			String sqlStatement = 
				"SELECT WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID, WEAREREMPLOYMENT.WEARER_ID, WEAREREMPLOYMENT.SEQUENCENUMBER"
				+ ", WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID, WEAREREMPLOYMENT.WEARERFUNCTION_ID, WEAREREMPLOYMENT.FLAG_ID"
				+ ", WEAREREMPLOYMENT.DELIVERYPOINT_ID, WEAREREMPLOYMENT.LOCKER_ID, WEAREREMPLOYMENT.GARMENTDISPENSER_ID"
				+ ", WEAREREMPLOYMENT.DISPENSECREDIT, WEAREREMPLOYMENT.FLAGSTARTDATE, WEAREREMPLOYMENT.SYSTEMUSER_ID"
				+ ", WEAREREMPLOYMENT.TIMESTAMP, DEPARTMENT.DEPARTMENTNUMBER, DEPARTMENT.DESCRIPTION, DEPARTMENT.ONLYRENTORSALESITEMS "
				+ ", WEAREREMPLOYMENT.CARDNUMBER, WEAREREMPLOYMENT.GARMENTSBUDGETCHANGEDATE , WEAREREMPLOYMENT.EMBROIDERYLETTERINGLINE1 "
				+ ", WEAREREMPLOYMENT.EMBROIDERYLETTERINGLINE2, WEAREREMPLOYMENT.EMBROIDERYLETTERINGLINE3  "
				+ "FROM WEAREREMPLOYMENT, DEPARTMENT, DISTRIBUTIONPOINT "
				+ " WHERE WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID and DISTRIBUTIONPOINT.DEPARTMENT_ID "
				+ " = DEPARTMENT.DEPARTMENT_ID ";

			// A null clause means no extra filter. Variables are bound only when a clause exists,
			// because the base query has no placeholders of its own.
			String  sqlWhere = getSQLWhere(sc);
		    if (sqlWhere != null) {
		    	sqlStatement += " AND " + sqlWhere;
		    }
			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null) {
	    		doBindVariables(stmt, sc);
		    }
			rs = stmt.executeQuery();

			// The fetch size is only an initial capacity hint. The list grows as rows are added.
			al = new ArrayList(rs.getFetchSize());
			Date date = null;
			while (rs.next()) {
				long id = rs.getLong(1);
				WearerEmployment weareremployment = new WearerEmployment(id);
				weareremployment.setWearer(new Wearer(rs.getLong(2)));
				weareremployment.setSequenceNumber(rs.getShort(3));
				// Marks each object as freshly read from the database.
				weareremployment.setDbFlag('X');
				DistributionPoint dip = new DistributionPoint(rs.getLong(4));
				// A zero id stands for "no reference", so SQL NULL and 0 both leave the reference
				// null.
				if (rs.getLong(5) == 0) {		
 					weareremployment.setWearerFunction(null);
				} else {				
					weareremployment.setWearerFunction(new WearerFunction(rs.getLong(5)));
				}
				if (rs.getLong(6) == 0) {
					weareremployment.setFlag(null );
				} else {
					weareremployment.setFlag(new Flag(rs.getLong(6)));
				}
				if (rs.getLong(7) == 0) {
					weareremployment.setDeliveryPoint(null);
				} else {
					weareremployment.setDeliveryPoint(new DeliveryPoint(rs.getLong(7)));
				}
				if (rs.getLong(8) == 0) {
					weareremployment.setLocker(null);
				} else {
					weareremployment.setLocker(new Locker(rs.getLong(8)));
				}
				if (rs.getLong(9) == 0) {
					weareremployment.setGarmentDispenser(null);
				} else {
					weareremployment.setGarmentDispenser(new GarmentDispenser(rs.getLong(9)));
					// A second copy of the dispenser id is kept as the previous value, so a later
					// change can be detected.
					weareremployment.setPrevGarmentDispenser(new GarmentDispenser(rs.getLong(9)));
				}
				weareremployment.setDispenseCredit(rs.getInt(10));
				date = rs.getDate(11);
				// wasNull is needed because getDate alone cannot tell a NULL column apart from the
				// value it returned.
				if (rs.wasNull()) {
					weareremployment.setFlagStartDate(null);
				} else {
					weareremployment.setFlagStartDate(date);
				}
				weareremployment.setSystemUserID(rs.getLong(12));
				weareremployment.setTimestamp(rs.getTimestamp(13));
				
				// loadInfo runs before the department fields are set, so the number, description
				// and rent/sales flag from the join overwrite what it loaded. Nothing is set when
				// the distribution point has no department.
				pdDistributionPoint.loadInfo(trans, dip);
				Department dept = dip.getDepartment();
				if (dept != null) {			
					dept.setNumber(rs.getLong(14));
					dept.setDescription(rs.getString(15));
					dept.setOnlyRentOrSalesItems(rs.getInt(16));
					dip.setDepartment(dept);
				}
				weareremployment.setDistributionPoint(dip);
				weareremployment.setCardNumber(rs.getString(17));
				// The card number is also stored as the previous card number, for the same change
				// detection as the dispenser.
				weareremployment.setPrevCardNumber(rs.getString(17));
				weareremployment.setGarmentsBudgetChangeDate(rs.getDate(18));
				weareremployment.setEmbroideryLetteringLine1(rs.getString(19));
				weareremployment.setEmbroideryLetteringLine2(rs.getString(20));
				weareremployment.setEmbroideryLetteringLine3(rs.getString(21));
				
				if (weareremployment.getWearerFunction() != null) {
					pdWearerFunction.loadInfo(trans, weareremployment.getWearerFunction());
				}
				if (weareremployment.getFlag() != null) {
					pdFlag.loadInfo(trans, weareremployment.getFlag());
				}
				if (weareremployment.getDeliveryPoint() != null) {
					pdDeliveryPoint.loadInfo(trans, weareremployment.getDeliveryPoint());
				}
				if (weareremployment.getLocker() != null) {
					pdLocker.loadInfo(trans, weareremployment.getLocker());
				}
				if (weareremployment.getGarmentDispenser() != null) {
					pdGarmentDispenser.loadInfo(trans, weareremployment.getGarmentDispenser());
				}

				weareremployment.setActualPrice(pdWearerEmpPrice.getActualPrice(trans, weareremployment.getID()));
				weareremployment.setDefaultPrices(pdWearerEmpPrice.loadAll(trans, weareremployment.getID()));
				al.add(weareremployment);
			}
		} catch (Exception e) {
			// Errors go to the handler. If it does not throw, the list built so far, or null, is
			// returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	@Override
	public void loadJustInfo(Transaction trans, PersistentObject po) throws ServerArchipelException, SQLException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
		  conn = trans.getConnection();
		  stmt = conn.prepareStatement(LOAD);
		  WearerEmployment weareremployment = (WearerEmployment) po;
		  stmt.setLong(1, weareremployment.getID());
		  rs = stmt.executeQuery();
		  if (rs.next()) {
			int idx = 1;
			weareremployment.setWearer(new Wearer(rs.getLong(idx++)));
			weareremployment.setSequenceNumber(rs.getShort(idx++));
			weareremployment.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
			 // Each branch advances idx exactly once. The zero branch must keep its explicit
			 // increment, or every later column shifts by one.
			 if (rs.getLong(idx) == 0) {
				 weareremployment.setWearerFunction(null );
				 idx++;
			 }
			 else {
				 weareremployment.setWearerFunction(new WearerFunction(rs.getLong(idx++)));
			 }
			if (rs.getLong(idx) == 0) {
				weareremployment.setFlag(null );
				idx++;
			} else {
				weareremployment.setFlag(new Flag(rs.getLong(idx++)));
			}
			if (rs.getLong(idx) == 0) {
				weareremployment.setDeliveryPoint(null);
				idx++;
			} else {
				weareremployment.setDeliveryPoint(new DeliveryPoint(rs.getLong(idx++)));
			}
			if (rs.getLong(idx) == 0) {
				weareremployment.setLocker(null );
				idx++;
			} else {
				weareremployment.setLocker(new Locker(rs.getLong(idx++)));
			}
			if (rs.getLong(idx) == 0) {
				weareremployment.setGarmentDispenser(null );
				idx++;
			} else {
				weareremployment.setGarmentDispenser(new GarmentDispenser( rs.getLong(idx) ));
				weareremployment.setPrevGarmentDispenser(new GarmentDispenser( rs.getLong(idx++) ));
			}
			// The dispense credit is read twice from the same column. Only the second read
			// advances idx, so both the current and the previous credit get the stored value.
			weareremployment.setDispenseCredit(rs.getInt(idx));
			weareremployment.setPrevDispenseCredit(rs.getInt(idx++));
			Date date = rs.getDate(idx++);
			if (rs.wasNull()) {
				weareremployment.setFlagStartDate(null);
			} else {
				weareremployment.setFlagStartDate(date);
			}
			weareremployment.setSystemUserID(rs.getLong(idx++));
			weareremployment.setTimestamp(rs.getTimestamp(idx++));
			weareremployment.setCardNumber(rs.getString(idx));
			weareremployment.setPrevCardNumber(rs.getString(idx++));
			weareremployment.setGarmentsBudgetChangeDate(rs.getDate(idx++));
			weareremployment.setEmbroideryLetteringLine1(rs.getString(idx++));
			weareremployment.setEmbroideryLetteringLine2(rs.getString(idx++));
			weareremployment.setEmbroideryLetteringLine3(rs.getString(idx++));
			
			// Unlike the other references, the external locker uses wasNull, so a stored 0 still
			// yields a Locker with id 0.
			long id = rs.getLong(idx++);
			if (rs.wasNull()) {
				weareremployment.setExternalLocker(null);
			} else {
				weareremployment.setExternalLocker(new Locker(id));
			}
			
		  }else{
		    throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		  }
 		} finally {
 		  try {
				// A failure while closing is passed to the handler and does not replace an
				// exception already thrown from the try block.
				DbUtils.close(rs, stmt);
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
	}
	
	@Override
	public void loadWithoutWearerInventories(Transaction trans, PersistentObject po)
			throws ServerArchipelException {
		// A missing row or any other SQL error is rethrown as NoDataFoundException, with the
		// database error code in the message.
		try {
			loadJustInfo(trans, po);
		} catch (SQLException ndfex) {
			throw new NoDataFoundException(
					"\n" + getResourceBundle().getString("msgDatabaseError") + " " + ndfex.getErrorCode() + ".",
					ndfex.getMessage());
		}
		// Same as load, except that inventories and prices are skipped.
		loadDetails(trans, po, false);
	}
	
	@Override
	public void load(Transaction trans, WearerEmployment po) throws ServerArchipelException {
		try {
			loadJustInfo(trans, po);
		} catch (SQLException ndfex) {
			throw new NoDataFoundException(
					"\n" + getResourceBundle().getString("msgDatabaseError") + " " + ndfex.getErrorCode() + ".",
					ndfex.getMessage());
		}
		loadDetails(trans, po, true);
	}
	
	/**
	 * Loads the related objects of an already loaded wearer employment.
	 * @param trans the transaction to use
	 * @param po the wearer employment to fill
	 * @param wearerInventories whether inventories and prices are loaded as well
	 * @throws ServerArchipelException
	 */
	public void loadDetails(Transaction trans, PersistentObject po, boolean wearerInventories) throws ServerArchipelException{
	
		WearerEmployment weareremployment = (WearerEmployment) po;
	    // This expects a distribution point to be set, which loadJustInfo always does. The
	    // department is then loaded through it, so its department must not be null.
	    pdDistributionPoint.loadInfo(trans, weareremployment.getDistributionPoint());
	    pdDepartment.loadInfo(trans, weareremployment.getDistributionPoint().getDepartment());
	    if (weareremployment.getWearerFunction() != null) {
	      pdWearerFunction.loadInfo(trans, weareremployment.getWearerFunction());
	      // The special grades are loaded only after the wearer function itself has been loaded.
	      if (weareremployment.getWearerFunction().getSpecialMinimumGrade() != null) {
	    	  pdQualityGrade.loadInfo(trans, weareremployment.getWearerFunction().getSpecialMinimumGrade());
	      }
	      if (weareremployment.getWearerFunction().getSpecialMaximumGrade() != null) {
	    	  pdQualityGrade.loadInfo(trans, weareremployment.getWearerFunction().getSpecialMaximumGrade());
	      }
	    }
	    if (weareremployment.getFlag() != null) {
	      pdFlag.loadInfo(trans, weareremployment.getFlag());
	    }
	    if (weareremployment.getDeliveryPoint() != null) {
	      pdDeliveryPoint.loadInfo(trans, weareremployment.getDeliveryPoint());
	    }
	    if (weareremployment.getLocker() != null) {
	    	pdLocker.loadInfo(trans, weareremployment.getLocker());
	    }
	    if (weareremployment.getGarmentDispenser() != null) {
	    	pdGarmentDispenser.loadInfo(trans, weareremployment.getGarmentDispenser());
	    }
	    // Inventories and prices are the costly part, so they are loaded only when requested.
	    if (wearerInventories) {
	    	weareremployment.setWearerInventories(pdWearerInventory.getInfoWearerInventory(trans, weareremployment.getID()));
	    	weareremployment.setActualPrice(pdWearerEmpPrice.getActualPrice(trans, weareremployment.getID()));
	    	weareremployment.setDefaultPrices(pdWearerEmpPrice.loadAll(trans, weareremployment.getID()));
	    }
	    
	    boolean hasWearerGarmentsBudget = false;
	    try {
			// If the module lookup fails, the module is treated as absent and the budget fields
			// keep their current values.
			hasWearerGarmentsBudget = AppServer.getInstance().hasModule("WEARERGARMENTSBUDGET");
		} catch (Exception e) {
			hasWearerGarmentsBudget = false;
		}
	    if (hasWearerGarmentsBudget) {
	    	WearerEmployment we = loadWEBudgetInfo(trans, weareremployment.getID());
	    
			// When no budget info is returned, the four budget fields stay unchanged.
			if (we != null) {
				weareremployment.setActualBudget(we.getActualBudget());
				weareremployment.setReservedBudget(we.getReservedBudget());
				weareremployment.setAnnualBudgetIncrease(we.getAnnualBudgetIncrease());
				weareremployment.setAnnualBudgetDueDate(we.getAnnualBudgetDueDate());
			}
	    }    

	}

}
