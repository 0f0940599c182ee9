/*
 * Reads and writes wearer employments (table WEAREREMPLOYMENT) together with their mirror rows in
 * WEAREREMPLOYMENT_LINK, and builds the domain objects and DTOs that many searches, loaders and
 * exports return. A loader selects the employment columns in a fixed order and turns each nonzero
 * foreign key into an ID shell. It then asks the DAO fields for distribution point, function,
 * flag, locker, dispenser, inventory and prices to fill those shells. A write binds the insert or
 * update parameters in createOrStore and then writes the link row. The create, store and remove
 * hooks then queue dispenser transactions (GDTransaction) and persist inventories and prices. The
 * transaction builders read the wearer from the session variable "wearer", so setWearer must run
 * before them. The loaders also keep the loaded dispenser, card number and credit as "previous"
 * values, which the store hook compares and the disconnect transaction reports.
 */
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
import obvatia.bl.garment.CustomerGarmentDispenser;
import obvatia.bl.garment.WearerInventory;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Iterator;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.garment.WearerBudgetTransaction;
import obvatia.dal.TransactionManager;
import java.sql.Struct;
import obvatia.bl.customer.Address;
import obvatia.bl.scan.AutomaticFlag;
import obvatia.dto.DTOCode;
import obvatia.dto.DTONumber;
import obvatia.dto.garment.DTOWearerEmploymentSmall;
import obvatia.dto.garment.DTOWearerSmall;
import obvatia.util.ABSArrayList;
import obvatia.callback.CallbackObject;
import obvatia.exceptions.WarningException;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.MasterAccount;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.ServiceTeam;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.bl.garment.GDTransaction;
import obvatia.bl.product.Product;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Season;
import obvatia.bl.customer.SeasonType;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.ExtendedWearerInventorySearch;
import obvatia.bl.garment.ExtendedWearerSearch;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.customer.Currency;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dto.id.ItemDispenseWearerEmploymentDTO;
import obvatia.dto.id.ItemDispenseWearerInventoryDTO;
import obvatia.dto.id.ItemDispenseWebUserDTO;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Extends PDPOChild, whose constructor receives the insert, update and delete SQL; the LOAD field
 * assigned in the constructor and the REMOVE statement used by remove come from that parent, as do
 * loadInfo, create, getSQLWhere and the session helpers used throughout.
 */
@Repository
public final class PDWearerEmployment extends PDPOChild<WearerEmployment> implements IPDWearerEmployment{
	
	
	
	/**
	 * Each pd* field is the DAO of one related entity; the loaders here only build objects from
	 * bare IDs and then call these DAOs' loadInfo or load to fill in codes, descriptions and
	 * nested references, while the store hooks call storeAll or create on them.
	 */
	private IPDDistributionPoint pdDistributionPoint;
	private IPDWearerFunction pdWearerFunction;
	private IPDCustomerActivities pdCustomerActivities;
	private IPDFlag pdFlag;
	private IPDDeliveryPoint pdDeliveryPoint;
	private IPDLocker pdLocker;
	private IPDGarmentDispenser pdGarmentDispenser;
	/**
	 * Inventory DAO: used for the inventory lists of loaded employments and for storeAll and
	 * removeAll in the create, store and remove hooks, always keyed by the employment ID.
	 */
	private IPDWearerInventory pdWearerInventory;
	/**
	 * Price DAO: every full loader asks it for the actual price and all default prices of each
	 * employment, and the create and store hooks write the default prices back through storeAll.
	 */
	private IPDWearerEmpPrice pdWearerEmpPrice;
	private IPDLabelLayout pdLabelLayout;
	private IPDQualityGrade pdQualityGrade;
	/**
	 * Receives every GDTransaction built in this class through create; nothing here reads
	 * transactions back.
	 */
	private IPDGDTransaction pdGDTransaction;
	private IPDDepartment pdDepartment;
	private IPDCostCenter pdCostCenter;
	/**
	 * Budget transaction DAO used only by the two storeGarmentBudgetTransaction methods to insert
	 * a new budget entry.
	 */
	private IPDWearerBudgetTransaction pdWearerBudgetTransacrion;
	private IPDAddress pdAddress;
	private IPDWorkOrder pdWorkOrder;
	private IPDCustomer pdCustomer;
	private IPDWearer pdWearer;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDCustomerGarmentDispenser pdCustomerGarmentDispenser;

	/**
	 * Insert into the link table with nine placeholders; createLink(PreparedStatement) binds them
	 * in exactly the listed column order, with the employment ID used both as link ID and as
	 * employment ID.
	 */
	private static final String CREATELINK = "insert into weareremployment_link (   \tweareremployment_link_id,     weareremployment_id,      distributionpoint_link_id,      sequencenumber,      wearernumber,      wearername,      wearersearchname,      systemuser_id,      timestamp) \tvalues ( ? , ? , ? , ? , ? , ? , ? , ? , ? ) ";
	/**
	 * Update of the link row selected by employment ID; storeLink(PreparedStatement) binds the
	 * seven SET values in the listed order and the employment ID as the eighth parameter.
	 */
	private static final String STORELINK = "update weareremployment_link  set distributionpoint_link_id = ? ,       \t\tsequencenumber = ? ,          wearernumber = ? ,           wearername = ? ,           wearersearchname = ? ,           SYSTEMUSER_ID = ? ,          TIMESTAMP = ?   \t\twhere weareremployment_id = ? ";

	
	/**
	 * Constructor
	 */
	public PDWearerEmployment()	{
		// The insert lists 19 columns and getParams(19) supplies 19 placeholders; the update sets
		// 18 columns and takes the employment ID as parameter 19. createOrStore(PreparedStatement,
		// ...) binds exactly this order, so a column added here must be bound there at the same
		// position, in both the create and the store layout.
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
		
		// LOAD reads 18 columns of one row by primary key, without the ID itself, in the order
		// loadJustInfo walks with its running index; EXTERNALLOCKER_ID is last.
		LOAD = "select wearer_id, sequencenumber, distributionpoint_id, wearerfunction_id, flag_id "
				+ " , deliverypoint_id, locker_id, garmentdispenser_id, dispensecredit, flagstartdate, systemuser_id "

				+ " , timestamp, cardnumber, garmentsbudgetchangedate  , embroideryletteringline1, embroideryletteringline2, embroideryletteringline3"
				+ ", externallocker_id from WEAREREMPLOYMENT where weareremployment_id = ? ";

	}
	/**
	 * Returns the Status object put on every new GDTransaction, taken from the session variable
	 * "statusNewGD" with a freshly looked-up Status as the fallback value.
	 */
	private Status getStatusNewGD() {
		Status statusNewGD = null;
		// Java evaluates the fallback argument before the call, so the status lookup for type "GD"
		// and code "10" in the session locale runs on every call, even when the session variable
		// already holds a Status.
		try {
			statusNewGD = (Status) getSessionVariable("statusNewGD",
					new Status(AppServer.getInstance().getStatusID("GD", "10", getSession().getLocale())));
		} 
		catch (Exception e) {
			// A failing lookup is only logged; the method then returns null and the transaction
			// builders set a null status on the GDTransaction.
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			return statusNewGD;
		}
		return statusNewGD;
	}

	/**
	 * Returns the employments matching the criteria, each with function, flag, delivery point,
	 * locker, dispenser, distribution point with department, actual price and default prices
	 * loaded.
	 */
	@Override
	public ArrayList getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		
		try {
			// Inner joins to DISTRIBUTIONPOINT and DEPARTMENT: an employment whose distribution
			// point or department row does not join is left out of the result.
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

			// getSQLWhere turns the criteria into a condition string with placeholders, or null
			// when there is nothing to filter; only a non-null string gets the AND prefix and the
			// bind step, so both checks must stay in step.
			String  sqlWhere = getSQLWhere(sc);
		    if (sqlWhere != null) {
		    	sqlStatement += " AND " + sqlWhere;
		    }
			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null) {
	    		doBindVariables(stmt, sc);
		    }
			rs = stmt.executeQuery();

			// The fetch size only sets the initial capacity of the list; the list still grows to
			// hold every row read.
			al = new ArrayList(rs.getFetchSize());
			Date date = null;
			while (rs.next()) {
				long id = rs.getLong(1);
				WearerEmployment weareremployment = new WearerEmployment(id);
				weareremployment.setWearer(new Wearer(rs.getLong(2)));
				weareremployment.setSequenceNumber(rs.getShort(3));
				// 'X' marks the object as existing in the database, as opposed to one that still
				// has to be inserted.
				weareremployment.setDbFlag('X');
				DistributionPoint dip = new DistributionPoint(rs.getLong(4));
				// getLong returns 0 for SQL NULL, so a zero foreign key leaves the relation null;
				// otherwise only an ID shell is created here and filled by the loadInfo calls
				// further down.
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
					// The loaded dispenser is also kept as the previous one, so that
					// actionsAfterStore can detect whether a later store connects, moves or
					// disconnects the employment.
					weareremployment.setPrevGarmentDispenser(new GarmentDispenser(rs.getLong(9)));
				}
				weareremployment.setDispenseCredit(rs.getInt(10));
				date = rs.getDate(11);
				// wasNull refers to the last column read, FLAGSTARTDATE, so the explicit null
				// keeps "no start date" apart from any date value.
				if (rs.wasNull()) {
					weareremployment.setFlagStartDate(null);
				} else {
					weareremployment.setFlagStartDate(date);
				}
				weareremployment.setSystemUserID(rs.getLong(12));
				weareremployment.setTimestamp(rs.getTimestamp(13));
				
				// loadInfo runs before the department fields are copied because it is what sets
				// the distribution point's department object; the joined department number,
				// description and rent-or-sales value are then written onto that object.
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
				// The card number is stored twice so the current value can later be compared with
				// the loaded one; the disconnect transaction reports the previous card number.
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

				// Prices are queried per employment, adding two further queries for every row of
				// the result.
				weareremployment.setActualPrice(pdWearerEmpPrice.getActualPrice(trans, weareremployment.getID()));
				weareremployment.setDefaultPrices(pdWearerEmpPrice.loadAll(trans, weareremployment.getID()));
				al.add(weareremployment);
			}
		} catch (Exception e) {
			// Errors go to ExceptionHandlerServer.handle; if control returns from it, the method
			// returns the list built so far, or null when the failure came before the list was
			// created.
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
		  // Reads one row by primary key and fills the given object in place; unlike the
		  // collection loaders it also reads EXTERNALLOCKER_ID and sets the previous dispense
		  // credit.
		  stmt = conn.prepareStatement(LOAD);
		  WearerEmployment weareremployment = (WearerEmployment) po;
		  stmt.setLong(1, weareremployment.getID());
		  rs = stmt.executeQuery();
		  if (rs.next()) {
			// idx walks the LOAD column list and each branch below advances it exactly once per
			// column, so later reads stay aligned; with a null function, for example, the explicit
			// idx++ moves the index from column 4 to the flag at column 5.
			int idx = 1;
			weareremployment.setWearer(new Wearer(rs.getLong(idx++)));
			weareremployment.setSequenceNumber(rs.getShort(idx++));
			weareremployment.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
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
			// The credit is read twice from the same column before the index moves on, setting the
			// current and the previous credit; the previous value later goes into the disconnect
			// transaction.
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
			
			// The external locker uses wasNull rather than a zero test, so only SQL NULL leaves it
			// unset.
			long id = rs.getLong(idx++);
			if (rs.wasNull()) {
				weareremployment.setExternalLocker(null);
			} else {
				weareremployment.setExternalLocker(new Locker(id));
			}
			
		  }else{
		    // A missing row raises an SQLException with NO_DATA_FOUND as its vendor error code;
		    // load, loadWithoutWearerInventories and actionsBeforeRemovePO turn it into a
		    // NoDataFoundException whose text ends with that code.
		    throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		  }
 		} finally {
 		  // A failure while closing goes to the handler instead of escaping the finally block.
 		  try {
				DbUtils.close(rs, stmt);
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
	}
	
	@Override
	public void loadWithoutWearerInventories(Transaction trans, PersistentObject po)
			throws ServerArchipelException {
		try {
			// The base row comes first because loadDetails only follows the IDs that loadJustInfo
			// has set.
			loadJustInfo(trans, po);
		} catch (SQLException ndfex) {
			// Every SQLException from loadJustInfo, not only the missing-row case, becomes a
			// NoDataFoundException carrying the database error code and the original message.
			throw new NoDataFoundException(
					"\n" + getResourceBundle().getString("msgDatabaseError") + " " + ndfex.getErrorCode() + ".",
					ndfex.getMessage());
		}
		// false skips inventories and prices, while the budget fields are still loaded when the
		// budget module is present.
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
		// Same as loadWithoutWearerInventories but passes true, so inventories, actual price and
		// default prices are filled too.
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
	    // The distribution point is loaded first because its loadInfo sets the department that the
	    // next line loads; the department must therefore be non-null after that call.
	    pdDistributionPoint.loadInfo(trans, weareremployment.getDistributionPoint());
	    pdDepartment.loadInfo(trans, weareremployment.getDistributionPoint().getDepartment());
	    if (weareremployment.getWearerFunction() != null) {
	      pdWearerFunction.loadInfo(trans, weareremployment.getWearerFunction());
	      // The special minimum and maximum grades of the function are only known after the
	      // function's loadInfo, so they are checked and loaded after it.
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
	    if (wearerInventories) {
	    	// getInfoWearerInventory fills the inventory list used when the employment is loaded
	    	// for editing; prices follow because they are shown with the inventory.
	    	weareremployment.setWearerInventories(pdWearerInventory.getInfoWearerInventory(trans, weareremployment.getID()));
	    	weareremployment.setActualPrice(pdWearerEmpPrice.getActualPrice(trans, weareremployment.getID()));
	    	weareremployment.setDefaultPrices(pdWearerEmpPrice.loadAll(trans, weareremployment.getID()));
	    }
	    
	    boolean hasWearerGarmentsBudget = false;
	    try {
			// A failing module check counts as "module absent", so the budget part is skipped
			// instead of aborting the whole load.
			hasWearerGarmentsBudget = AppServer.getInstance().hasModule("WEARERGARMENTSBUDGET");
		} catch (Exception e) {
			hasWearerGarmentsBudget = false;
		}
	    if (hasWearerGarmentsBudget) {
	    	// loadWEBudgetInfo returns null when the wearer is not active today or the employment
	    	// has no function; the budget fields of the employment then keep the values they had.
	    	WearerEmployment we = loadWEBudgetInfo(trans, weareremployment.getID());
	    
			if (we != null) {
				weareremployment.setActualBudget(we.getActualBudget());
				weareremployment.setReservedBudget(we.getReservedBudget());
				weareremployment.setAnnualBudgetIncrease(we.getAnnualBudgetIncrease());
				weareremployment.setAnnualBudgetDueDate(we.getAnnualBudgetDueDate());
			}
	    }    

	}


	
	/**
	 * Load the WearerEmployment data and all subprimary related objects as DeliveryPoint and
	 * all its related objects.
	 * 
	 * @param trans
	 * @param wearerID
	 * 
	 * @return ArrayList
	 * @throws ServerArchipelException
	 */
	@Override
	public ArrayList loadEveryting(Transaction trans, long wearerID) throws ServerArchipelException {

		// Selects every employment of one wearer in sequence order and loads what loadDetails
		// loads with inventories, plus the locker's delivery point; it uses
		// pdWearerInventory.loadAll instead of getInfoWearerInventory and reads no budget fields.
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		try {
			String sqlStatement = "SELECT "
					+ "WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER, DISTRIBUTIONPOINT_ID, WEARERFUNCTION_ID, "
					+ "FLAG_ID, DELIVERYPOINT_ID, LOCKER_ID, GARMENTDISPENSER_ID, DISPENSECREDIT, FLAGSTARTDATE, "
					+ "SYSTEMUSER_ID, "
					+ "TIMESTAMP, CARDNUMBER, GARMENTSBUDGETCHANGEDATE, "
					+ "EMBROIDERYLETTERINGLINE1, EMBROIDERYLETTERINGLINE2, EMBROIDERYLETTERINGLINE3 "
					+ "FROM WEAREREMPLOYMENT " + "WHERE WEARER_ID = ? order by sequencenumber ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerID);
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());

			while (rs.next()) {
				long id = rs.getLong(1);

				WearerEmployment weareremployment = new WearerEmployment(id);

				// 'X' marks the object as already stored, so a later store updates it instead of
				// inserting it.
				weareremployment.setDbFlag('X');
				weareremployment.setWearer(new Wearer(rs.getLong(2)));
				weareremployment.setSequenceNumber(rs.getShort(3));
				weareremployment.setDistributionPoint(new DistributionPoint(rs.getLong(4)));
				if (rs.getLong(5) == 0) {
					weareremployment.setWearerFunction(null);
				} else {
					weareremployment.setWearerFunction(new WearerFunction(rs.getLong(5)));
				}
				if (rs.getLong(6) == 0) {
					weareremployment.setFlag(null);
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
					weareremployment.setPrevGarmentDispenser(new GarmentDispenser(rs.getLong(9)));
				}

				weareremployment.setDispenseCredit(rs.getInt(10));
				Date date = rs.getDate(11);
				if (rs.wasNull()) {
					weareremployment.setFlagStartDate(null);
				} else {
					weareremployment.setFlagStartDate(date);
				}
				weareremployment.setSystemUserID(rs.getLong(12));
				weareremployment.setTimestamp(rs.getTimestamp(13));
				weareremployment.setCardNumber(rs.getString(14));
				weareremployment.setPrevCardNumber(rs.getString(14));
				weareremployment.setGarmentsBudgetChangeDate(rs.getDate(15));
				weareremployment.setEmbroideryLetteringLine1(rs.getString(16));
				weareremployment.setEmbroideryLetteringLine2(rs.getString(17));
				weareremployment.setEmbroideryLetteringLine3(rs.getString(18));
				pdDistributionPoint.loadInfo(trans, weareremployment.getDistributionPoint());
				// The department loadInfo needs the department object that the distribution
				// point's loadInfo has just set.
				pdDepartment.loadInfo(trans, weareremployment.getDistributionPoint().getDepartment());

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
					// The locker's own delivery point is loaded as well, so callers can show where
					// the locker is located.
					if (weareremployment.getLocker().getDeliveryPoint() != null) {
						pdDeliveryPoint.loadInfo(trans, weareremployment.getLocker().getDeliveryPoint());
					}

				}
				if (weareremployment.getGarmentDispenser() != null) {
					pdGarmentDispenser.loadInfo(trans, weareremployment.getGarmentDispenser());
				}

				// LOAD WEARER INVENTORIES
				weareremployment.setWearerInventories(pdWearerInventory.loadAll(trans, weareremployment.getID()));
				// LOAD ACTUAL COSTTYPE.
				weareremployment.setActualPrice(pdWearerEmpPrice.getActualPrice(trans, weareremployment.getID()));
				// LOAD DEFAULT PRICES
				weareremployment.setDefaultPrices(pdWearerEmpPrice.loadAll(trans, weareremployment.getID()));
				
				al.add(weareremployment);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	
	public long createOrStore(Connection conn, PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {

		// Returns the generated ID on create and 0 on store.
		long id = 0;
		WearerEmployment weareremployment = (WearerEmployment) po;

		int idx = 1;
		// On create the next table ID is fetched and bound as parameter 1, shifting every
		// following parameter by one; it is also set on the object before the insert so the link
		// row written afterwards can use it.
		if (createOperation) {
			id = getTableNextID(conn, "WEAREREMPLOYMENT");
			stmt.setLong(idx++, id);
			po.setID(id);
		}
        
		stmt.setLong(idx++, weareremployment.getWearer().getID());
		stmt.setShort(idx++, weareremployment.getSequenceNumber());
		stmt.setLong(idx++, weareremployment.getDistributionPoint().getID());
		// Null relations bind SQL NULL of type NUMERIC, which the loaders read back as 0 and turn
		// into a null relation again.
		if (weareremployment.getWearerFunction() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, weareremployment.getWearerFunction().getID());
		}
		if (weareremployment.getFlag() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, weareremployment.getFlag().getID());
		}
		if (weareremployment.getDeliveryPoint() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, weareremployment.getDeliveryPoint().getID());
		}
        
		if (weareremployment.getLocker() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, weareremployment.getLocker().getID());
		}
        
		if (weareremployment.getGarmentDispenser() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, weareremployment.getGarmentDispenser().getID());
		}

		stmt.setInt(idx++, weareremployment.getDispenseCredit());
		if (weareremployment.getFlagStartDate() == null) {
			stmt.setNull(idx++, Types.DATE);
		} else {
			stmt.setDate(idx++, weareremployment.getFlagStartDate());
		}
		stmt.setLong(idx++, sysUserID);
		// The timestamp written is always the current time, not the timestamp held by the object.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        
		// On store the ID goes after all SET values, matching the WHERE clause of the update.
		if (!createOperation) {
			stmt.setLong(idx++, po.getID());
		}

		int rows = stmt.executeUpdate();
        
		// An update that changed no row means the row is gone; the NO_DATA_FOUND error code lets
		// the handler report that case.
		if (!createOperation && rows == 0) {throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);}

		// Create or store Link Data 
		if (createOperation) {
			// After a create a new link row is inserted, after a store the existing link row is
			// updated; createLink and storeLink close the statement themselves after executing it,
			// and the close here follows that.
			PreparedStatement stmtLink = conn.prepareStatement("insert into weareremployment_link (   \tweareremployment_link_id,     weareremployment_id,      distributionpoint_link_id,      sequencenumber,      wearernumber,      wearername,      wearersearchname,      systemuser_id,      timestamp) \tvalues ( ? , ? , ? , ? , ? , ? , ? , ? , ? ) ");
			createLink (stmtLink, weareremployment, sysUserID);
			stmtLink.close();
		} else {
			PreparedStatement stmtLink = conn.prepareStatement("update weareremployment_link  set distributionpoint_link_id = ? ,       \t\tsequencenumber = ? ,          wearernumber = ? ,           wearername = ? ,           wearersearchname = ? ,           SYSTEMUSER_ID = ? ,          TIMESTAMP = ?   \t\twhere weareremployment_id = ? ");
			storeLink(stmtLink, weareremployment, sysUserID);
			stmtLink.close();
		}
		
		return id;
	}

	
	@Override
	public long create(Connection conn, PreparedStatement stmtCreate, WearerEmployment po, long sysUserID) throws Exception {
		// create passes true and returns the generated ID; store below passes false and ignores
		// the returned 0.
		return createOrStore(conn, stmtCreate, po, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmtStore, WearerEmployment po, long sysUserID) throws Exception {
		createOrStore(conn, stmtStore, po, sysUserID, false);
	}

	
	
	public long createOrStore(PreparedStatement stmt, long wearerID, WearerEmployment po, long sysUserID, boolean createOperation) throws SQLException {

		// Binds the full 19-parameter layout of the constructor SQL. On create the ID is 1, wearer
		// 2, sequence 3, distribution point 4, function 5, flag 6, delivery point 7, locker 8,
		// dispenser 9, credit 10, flag start 11, user 12, timestamp 13, card 14, budget date 15,
		// lettering 16–18 and external locker 19. On store all of these move down by one and the
		// ID is bound at 19 for the WHERE clause.
		long id = 0;
		WearerEmployment weareremployment = po;

		int idx = 1;
		if (createOperation) {
			try {
				// Any failure while fetching the next ID becomes an SQLException with a localized
				// message, because this variant only declares SQLException.
				id = getTableNextID(stmt.getConnection(), "WEAREREMPLOYMENT");
			} catch (Exception ex){
				throw new SQLException(this.getResourceBundle().getString("msgFail_to_get_nextID"));
			}
			
			stmt.setLong(idx++, id);
			po.setID(id);
		}
        
		stmt.setLong(idx++, weareremployment.getWearer().getID());
		stmt.setShort(idx++, weareremployment.getSequenceNumber());
		stmt.setLong(idx++, weareremployment.getDistributionPoint().getID());
		if (weareremployment.getWearerFunction() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, weareremployment.getWearerFunction().getID());
		}
		if (weareremployment.getFlag() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, weareremployment.getFlag().getID());
		}
		if (weareremployment.getDeliveryPoint() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, weareremployment.getDeliveryPoint().getID());
		}
        
		if (weareremployment.getLocker() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, weareremployment.getLocker().getID());
		}
        
		if (weareremployment.getGarmentDispenser() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, weareremployment.getGarmentDispenser().getID());
		}

		stmt.setInt(idx++, weareremployment.getDispenseCredit());
		if (weareremployment.getFlagStartDate() == null) {
			stmt.setNull(idx++, Types.DATE);
		} else {
			stmt.setDate(idx++, weareremployment.getFlagStartDate());
		}
		stmt.setLong(idx++, sysUserID); 
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));

		// Card number, budget change date and the three embroidery lettering lines are bound as
		// they are, so a null on the object writes NULL.
		stmt.setString(idx++, weareremployment.getCardNumber());
		stmt.setDate(idx++, weareremployment.getGarmentsBudgetChangeDate());
		stmt.setString(idx++, weareremployment.getEmbroideryLetteringLine1());
		stmt.setString(idx++, weareremployment.getEmbroideryLetteringLine2());
		stmt.setString(idx++, weareremployment.getEmbroideryLetteringLine3());

		// The external locker is only set when one with a valid ID is present
		if (weareremployment.getExternalLocker() != null && weareremployment.getExternalLocker().getID() > 0) {
			stmt.setLong(idx++, weareremployment.getExternalLocker().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
        
		// On store the employment ID is bound last, after the external locker, matching the WHERE
		// clause of the constructor's update.
		if (!createOperation) {
			stmt.setLong(idx++, po.getID());
		}
		
		int rows = stmt.executeUpdate();
        
		// An update that touches no row throws with NO_DATA_FOUND before any link row is written.
		if (!createOperation && rows == 0) {throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);}

		// Create or store Link Data
		PreparedStatement stmtLink = null;
		
		// The link statement is closed in finally, so a failing link write does not leave it open;
		// createLink and storeLink also close it after a successful execute.
		try {
		if (createOperation) {
			stmtLink = stmt.getConnection().prepareStatement("insert into weareremployment_link (   \tweareremployment_link_id,     weareremployment_id,      distributionpoint_link_id,      sequencenumber,      wearernumber,      wearername,      wearersearchname,      systemuser_id,      timestamp) \tvalues ( ? , ? , ? , ? , ? , ? , ? , ? , ? ) ");
			createLink(stmtLink, weareremployment, sysUserID);
		} else {
			stmtLink = stmt.getConnection().prepareStatement("update weareremployment_link  set distributionpoint_link_id = ? ,       \t\tsequencenumber = ? ,          wearernumber = ? ,           wearername = ? ,           wearersearchname = ? ,           SYSTEMUSER_ID = ? ,          TIMESTAMP = ?   \t\twhere weareremployment_id = ? ");
			storeLink(stmtLink, weareremployment, sysUserID);
			
		}
		} finally {
			if (stmtLink != null) {stmtLink.close();}
		}
		
		return id;
	}

	
	@Override
	public long create(PreparedStatement stmt, long wearerID, WearerEmployment po, long sysUserID) throws SQLException {
		return createOrStore(stmt, wearerID, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, long wearerID, WearerEmployment po, long sysUserID) throws SQLException {
		createOrStore(stmt, wearerID, po, sysUserID, false);
	}

	
	@Override
	protected void actionsAfterStore(Transaction trans, WearerEmployment obj) throws ServerArchipelException{
		WearerEmployment wearerEmployment = obj;		
		
		// True only when the dispenser changed: exactly one of previous and current is set, or
		// both are set with different IDs. Previous 5 and current 7 qualifies; previous 5 and
		// current 5, or both null, does not, and then only inventories and prices are stored.
		if ((wearerEmployment.getPrevGarmentDispenser()!= null || wearerEmployment.getGarmentDispenser()!= null) &&
			(wearerEmployment.getPrevGarmentDispenser() == null || wearerEmployment.getGarmentDispenser() == null || 
			 wearerEmployment.getPrevGarmentDispenser().getID() != wearerEmployment.getGarmentDispenser().getID())){
		
			
			// Distribution point, department and cost center are loaded because the transaction
			// builders read the department number and the cost center code.
			pdDistributionPoint.loadInfo(trans, wearerEmployment.getDistributionPoint());
			pdDepartment.loadInfo(trans, wearerEmployment.getDistributionPoint().getDepartment());
			pdCostCenter.loadInfo(trans, wearerEmployment.getDistributionPoint().getDepartment().getCostCenter());
			
			boolean isGDStandardInterface;
			// The dispenser settings are looked up through the wearer's customer, so the wearer
			// passed in must carry a customer with an ID.
			CustomerGarmentDispenser custGarmentDispenser = 
				new CustomerGarmentDispenser(wearerEmployment.getWearer().getCustomer().getID()); 
			pdCustomerGarmentDispenser.load(custGarmentDispenser);
			
			// Interface values 5 and 6 count as the standard interface; the resulting flag chooses
			// between the paired transaction types in each builder called below.
			isGDStandardInterface = (custGarmentDispenser.getInterfaceI() == 5) || (custGarmentDispenser.getInterfaceI() == 6) ? true : false;

			
			// With a previous dispenser three disconnect groups are created. Unique items get type
			// 22 for a non-standard interface and 23 for a standard one. The employment gets type
			// 12 or 13. Inventory lines get type 52 or 50, in the same order.
			if (wearerEmployment.getPrevGarmentDispenser()!= null){				
				pdGarmentDispenser.loadInfo(trans, wearerEmployment.getPrevGarmentDispenser());
				// setWearer puts the wearer into the session variable the builders read; without
				// it they would use whatever wearer an earlier call left there.
				this.setWearer(wearerEmployment.getWearer());
				
				createGDTransactionsRagOrDisconnectUniqueItems(trans, wearerEmployment, !isGDStandardInterface);
				
				createGDTransactionsForDeleteOrDisconnect(trans, wearerEmployment, !isGDStandardInterface);
				
				createGDTransactionsProductWearerInventory(trans, wearerEmployment, !isGDStandardInterface);
			}
			// With a new dispenser an employment transaction is made, type 14 for a non-standard
			// and 10 for a standard interface. Inventory lines follow with type 50 or 52 in the
			// same order. Finally one type 20 transaction is made per item that is issued to the
			// employment.
			if (wearerEmployment.getGarmentDispenser()!= null){
				this.setWearer(wearerEmployment.getWearer());
				createGDTransactionsForInsert(trans, wearerEmployment, !isGDStandardInterface);
								
				createGDTransactionsProductWearerInventory(trans, wearerEmployment, isGDStandardInterface);
				
				createGDTransactionsIssueUniqueItems(trans, wearerEmployment);
			}
			
			if (wearerEmployment.getPrevGarmentDispenser() != null && wearerEmployment.getGarmentDispenser() == null){
				// Once disconnected from the garment dispenser, the inventories become personalized garments
		        if (wearerEmployment.getWearerInventories() != null)
		        {
		            for (Iterator it = wearerEmployment.getWearerInventories().iterator(); it.hasNext();)
		            {
		                WearerInventory wi = (WearerInventory) it.next();
		                wi.setPersonalizedGarment(true);
		                // Lines already marked for insert ('I') or delete ('D') keep their marker;
		                // all others become updates so that storeAll writes the personalized flag.
		                if ((wi.getDbFlag() != 'I') && (wi.getDbFlag() != 'D'))
		                {
		                    wi.setDbFlag('U');
		                }
		            }
		        }
			}
		}
	    // Inventories and default prices are written on every store, whether or not the dispenser
	    // changed, and after the marking above so the personalized lines are included.
	    pdWearerInventory.storeAll(trans, obj.getID(), wearerEmployment.getWearerInventories());
	    pdWearerEmpPrice.storeAll(trans, wearerEmployment.getID(), wearerEmployment.getDefaultPrices());		
	}

	
	
	/**
	 * Update WEAREREMPLOYMENT_link object.
	 * 
	 * @param trans
	 * @param wearerEmployment
	 * @throws ServerArchipelException
	 */
	public void storeLink (Transaction trans, WearerEmployment wearerEmployment) throws ServerArchipelException {
		// Uses the transaction's connection and its system user for the audit columns.
		storeLink(trans.getConnection(), wearerEmployment, trans.getSysUserID());
	}

	
	
	
	/**
	 * Update WEAREREMPLOYMENT_link object.
	 * 
	 * @param con
	 * @param wearerEmployment
	 * @throws ServerArchipelException
	 */
	public void storeLink (Connection con, WearerEmployment wearerEmployment, long sysUserID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			// Prepares the link update, delegates the binding and execution, hands failures to the
			// handler and closes the statement in finally.
			stmt = con.prepareStatement("update weareremployment_link  set distributionpoint_link_id = ? ,       \t\tsequencenumber = ? ,          wearernumber = ? ,           wearername = ? ,           wearersearchname = ? ,           SYSTEMUSER_ID = ? ,          TIMESTAMP = ?   \t\twhere weareremployment_id = ? ");
			
			storeLink(stmt, wearerEmployment, sysUserID);
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {DbUtils.close(stmt);} catch (Exception e) {ExceptionHandlerServer.handle(e);}
		}
		
	}

	
	/**
	 * Base method for updating the weareremplyoment_link object. 
	 *
	 * @param stmt
	 * @param wearerEmployment
	 * @param sysUserID
	 * @throws SQLException
	 */
	public void storeLink(PreparedStatement stmt, WearerEmployment wearerEmployment, long sysUserID) throws SQLException {
		
		// Parameters 1–7 are the SET values in STORELINK order and parameter 8 is the employment
		// ID; the link copies wearer number, full name and search name, so the wearer on the
		// employment must be loaded.
		stmt.setLong(1, wearerEmployment.getDistributionPoint().getID());
		stmt.setShort(2, wearerEmployment.getSequenceNumber());
		stmt.setLong(3, wearerEmployment.getWearer().getWearerNumber());
		stmt.setString(4, wearerEmployment.getWearer().getFullName());
		stmt.setString(5, wearerEmployment.getWearer().getSearchName());
		stmt.setLong(6, sysUserID);
		stmt.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(8, wearerEmployment.getID());
		// The affected row count is not checked, so an employment without a link row passes
		// without error.
		stmt.executeUpdate();
		// The statement is closed here, so the caller cannot execute it again and must prepare a
		// new one for the next employment.
		stmt.close();
	}

	
	@Override
	protected void actionsAfterCreate(Transaction trans, WearerEmployment obj) throws ServerArchipelException {
		WearerEmployment wearerEmployment = obj;
		
		// A new employment with a dispenser gets one employment transaction with insert set to
		// true (type 10); no unique-item or inventory transactions are made at this point.
		if (wearerEmployment.getGarmentDispenser() != null){
			createGDTransactionsForInsert(trans, wearerEmployment, true);
		}
				
		boolean hasWearerGarmentsBudget;
		try {
			hasWearerGarmentsBudget = AppServer.getInstance().hasModule("WEARERGARMENTSBUDGET");
		} catch (Exception e) {
			hasWearerGarmentsBudget = false;
		}
		hasWearerGarmentsBudget = false;
        if (hasWearerGarmentsBudget) {
            if (wearerEmployment.isCreateBudgetTransAfterInsert()) {
            	storeGarmentBudgetTransaction(trans, obj);
            }
        }
        
	    // Inventories and default prices are written with the ID that createOrStore set on the
	    // object during the insert.
	    pdWearerInventory.storeAll(trans, obj.getID(), wearerEmployment.getWearerInventories());
	    pdWearerEmpPrice.storeAll(trans, wearerEmployment.getID(), wearerEmployment.getDefaultPrices());
	}

    /**
     * Writes a budget transaction that sets the employment's budget to the initial budget of its
     * function.
     */
    public void storeGarmentBudgetTransaction(Transaction trans, WearerEmployment obj) throws ServerArchipelException
    {
        WearerBudgetTransaction wbt = new WearerBudgetTransaction();

        // The function is loaded so that its initial wearer budget is available below.
        if (obj.getWearerFunction() != null)
        {
            pdWearerFunction.loadInfo(trans, obj.getWearerFunction());
        }

        // Today is passed as both reference dates. Element 1 of the result is the actual budget; a
        // null result, which stands for "no row" as well as for an error, counts as 0.
        long[] budget = getWearerActualBudget(trans, obj.getID(), new Date(System.currentTimeMillis()),  new Date(System.currentTimeMillis()));
        int prevActualBudget = budget != null ? (int)budget[1] : 0;

        wbt.setWearerEmployment(obj);
        wbt.setTransactionDate(new Date(new java.util.Date().getTime()));
        // The adjustment lifts the budget to the function's initial budget: an initial budget of
        // 500 with 120 already present gives an adjustment of 380, and the stored actual budget is
        // also 380. Without a function both values are 0.
        wbt.setBudgetAdjustment(obj.getWearerFunction() == null ? 0 :obj.getWearerFunction().getInitialWearerBudget()- prevActualBudget);
        wbt.setActualBudget(obj.getWearerFunction() == null ? 0 : obj.getWearerFunction().getInitialWearerBudget() - prevActualBudget);
        wbt.setReservedAdjustment(0);
        wbt.setActualReserved(0);
        // Origin 1 here; the quit variant below uses 9.
        wbt.setOrigin((byte) 1);
        // The web user is only attached when the employment carries a positive web user ID.
        if (obj.getWebUserID() > 0)
        {
            wbt.setWebUser(new WEBUser(obj.getWebUserID()));
        }

        pdWearerBudgetTransacrion.create(trans, wbt, true);
    }

    /**
     * Writes a budget transaction that sets the actual budget of a leaving wearer to zero and
     * keeps the reservation.
     */
    public void storeGarmentBudgetTransactionForQuitWearer(Transaction trans, WearerEmployment obj, long webUserID) throws ServerArchipelException
    {
        WearerBudgetTransaction wbt = new WearerBudgetTransaction();

        // Reset budget to zero
        long[] budget = getWearerActualBudget(trans, obj.getID(), new Date(System.currentTimeMillis()),  new Date(System.currentTimeMillis()));
        // Elements 1 and 2 are the actual and the reserved budget. Actual 300 and reserved 40 give
        // an adjustment of -300, an actual budget of 0 and a reserved amount of 40 that stays as
        // it is.
        int prevActualBudget = budget != null ? (int)budget[1] : 0;
        int prevReservedBudget = budget != null ? (int)budget[2] : 0;

        wbt.setWearerEmployment(obj);
        wbt.setTransactionDate(new Date(new java.util.Date().getTime()));
        wbt.setBudgetAdjustment(-prevActualBudget);
        wbt.setActualBudget(0);
        wbt.setReservedAdjustment(0);
        wbt.setActualReserved(prevReservedBudget);
        wbt.setOrigin((byte) 9);

        if (webUserID > 0)
        {
            wbt.setWebUser(new WEBUser(webUserID));
        }

        pdWearerBudgetTransacrion.create(trans, wbt, true);
    }

    @Override
    public long[] getWearerActualBudget(Transaction trans, long wearerEmploymentID, java.sql.Date refDateMin, java.sql.Date refDateMax)
    {
        Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Holds four values from the database function's result; the callers here use position 1
        // (actual budget) and position 2 (reserved budget).
        long[] result = new long[4];
        try
        {
            //Execute database function
            String sqlStatement = "SELECT getactualwearerbudget(?, ?, ?) FROM dual";
            stmt = con.prepareStatement(sqlStatement);

            // The employment ID and the two reference dates are bound in the order the database
            // function takes them.
            stmt.setLong(1, wearerEmploymentID);
            stmt.setDate(2, refDateMin);
            stmt.setDate(3, refDateMax);

            rs = stmt.executeQuery();

        	if (rs != null && rs.next())
	        {
		        // The function returns an object type, which JDBC delivers as a Struct. Its
		        // attributes are read in declaration order and parsed through their string form,
		        // so a null attribute fails toString and turns the whole result into null.
		        Struct jdbcStruct = (Struct) rs.getObject(1);

		        //Get all attributes of retrieved object
		        Object[] obj = jdbcStruct.getAttributes();
		        result[0] = Long.parseLong(obj[0].toString());
		        result[1] = Long.parseLong(obj[1].toString());
		        result[2] = Long.parseLong(obj[2].toString());
		        result[3] = Long.parseLong(obj[3].toString());
	        }
        	else
	        {
		        //Set result to null if there has been no result
		        result = null;
	        }
        }
        catch (Exception ex)
        {
            // Errors are only logged; null therefore signals both "no row" and failure, and both
            // callers treat it as zero budget.
            ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
	        result = null;	        
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }

        return result;
    }

	public void createLink( Transaction trans, WearerEmployment wearerEmployment   ) throws ServerArchipelException
	{
		// Uses the transaction's connection and its system user for the audit columns.
		createLink( trans.getConnection() , wearerEmployment , trans.getSysUserID() );
	}

	public void createLink( Connection con , WearerEmployment wearerEmployment , long sysUserID   ) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			// The insert text is the same as CREATELINK; the binding and execution happen in the
			// PreparedStatement variant, and failures go to the handler.
			stmt = con.prepareStatement( "insert into weareremployment_link (   " +
			"\tweareremployment_link_id,     " +
			"weareremployment_id,      " +
			"distributionpoint_link_id,      " +
			"sequencenumber,      " +
			"wearernumber,      " +
			"wearername,      " +
			"wearersearchname,      " +
			"systemuser_id,      " +
			"timestamp) " +
			"\tvalues ( "  +
			"? , ? , ? , ? , ? , ? , ? , ? , ? ) ");

			createLink( stmt , wearerEmployment , sysUserID );
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			try { DbUtils.close(stmt); } catch (Exception e) { ExceptionHandlerServer.handle(e); }
		}

	}

	public void createLink( PreparedStatement stmt , WearerEmployment wearerEmployment , long sysUserID   ) throws SQLException
	{
		// The link row reuses the employment ID as its own ID, so link and employment share one
		// ID; renumberEmployments and the work order subquery of the extended search rely on that
		// equality.
		stmt.setLong( 1 , wearerEmployment.getID() );   
		stmt.setLong( 2, wearerEmployment.getID() );   
		stmt.setLong( 3, wearerEmployment.getDistributionPoint().getID() );   
		stmt.setShort( 4, wearerEmployment.getSequenceNumber() );   
		// Wearer number, full name and search name are copied into the link row, so the wearer
		// must be loaded before the link is written.
		stmt.setLong( 5, wearerEmployment.getWearer().getWearerNumber() );   
		stmt.setString( 6, wearerEmployment.getWearer().getFullName() );   
		stmt.setString( 7, wearerEmployment.getWearer().getSearchName() );   
		stmt.setLong( 8, sysUserID );   
		stmt.setTimestamp( 9, new java.sql.Timestamp(System.currentTimeMillis()) );   
		stmt.executeUpdate();
		// The statement is closed after executing, so it can serve only one employment.
		stmt.close();
	}

    @Override
    public ArrayList getInfoCollection( Transaction trans, long wearerID  ) throws ServerArchipelException
    {
    	// No main customer delivery point and no customer are set on the results.
    	return getInfoCollection(trans, wearerID, false);
    }

	public ArrayList getInfoCollection( Transaction trans, long wearerID, boolean loadMainCustDP  ) throws ServerArchipelException
    {
		// Passes null as the customer, so the wearers of the results carry no customer.
		return getInfoCollection(trans, wearerID, loadMainCustDP, null);
	}

	public ArrayList getInfoCollection( Transaction trans, long wearerID, boolean loadMainCustDP, Customer customer  ) throws ServerArchipelException
	{
		Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
		ArrayList al = null;
		try
		{
			// Reads all 19 table columns for one wearer in sequence order, including
			// EXTERNALLOCKER_ID, which getCollection and loadEveryting do not read.
			String sqlStatement = "SELECT WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER, DISTRIBUTIONPOINT_ID, WEARERFUNCTION_ID, FLAG_ID, DELIVERYPOINT_ID, LOCKER_ID, GARMENTDISPENSER_ID, DISPENSECREDIT, " +
					"FLAGSTARTDATE, SYSTEMUSER_ID, TIMESTAMP, CARDNUMBER, GARMENTSBUDGETCHANGEDATE, EMBROIDERYLETTERINGLINE1, EMBROIDERYLETTERINGLINE2, EMBROIDERYLETTERINGLINE3, EXTERNALLOCKER_ID FROM WEAREREMPLOYMENT WHERE WEARER_ID = ? order by sequencenumber ";

			stmt = con.prepareStatement( sqlStatement );
			stmt.setLong( 1 , wearerID );

			rs = stmt.executeQuery();

			al = new ArrayList( rs.getFetchSize() );

			// Holds the external locker ID of the current row until wasNull is checked.
			long idVar = -1;
			while ( rs.next() )
			{
                long id =  rs.getLong(1);                WearerEmployment weareremployment =  new WearerEmployment( id );
				weareremployment.setDbFlag('X');
                Wearer wearer =  new Wearer(rs.getLong(2));
                // The given customer, which may be null, is set on each wearer shell so callers
                // that already hold the customer need no further load.
                wearer.setCustomer(customer);
                weareremployment.setWearer(wearer );
                weareremployment.setSequenceNumber(rs.getShort(3));
                DistributionPoint dip = new DistributionPoint( rs.getLong(4) );
                weareremployment.setDistributionPoint(dip);
                if (rs.getLong(5) == 0) { weareremployment.setWearerFunction(null); } else { weareremployment.setWearerFunction(new WearerFunction( rs.getLong(5) )); }
                if (rs.getLong(6) == 0) { weareremployment.setFlag(null); } else { weareremployment.setFlag(new Flag( rs.getLong(6) )); }
                if (rs.getLong(7) == 0) { weareremployment.setDeliveryPoint(null); } else { weareremployment.setDeliveryPoint(new DeliveryPoint( rs.getLong(7) )); }
                if (rs.getLong(8) == 0) { weareremployment.setLocker(null); } else { weareremployment.setLocker(new Locker( rs.getLong(8) )); }
                // A dispenser is kept as current and as previous dispenser, so a later store can
                // detect a change.
                if (rs.getLong(9) == 0) { weareremployment.setGarmentDispenser(null); } else { weareremployment.setGarmentDispenser(new GarmentDispenser( rs.getLong(9) )); weareremployment.setPrevGarmentDispenser(new GarmentDispenser( rs.getLong(9) )); }
                weareremployment.setDispenseCredit(rs.getInt(10));
				java.sql.Date date = rs.getDate(11);
				if ( rs.wasNull() ) weareremployment.setFlagStartDate(null);
				else  weareremployment.setFlagStartDate( date );
                weareremployment.setSystemUserID(rs.getLong(12));
                weareremployment.setTimestamp(rs.getTimestamp(13));
                weareremployment.setCardNumber(rs.getString(14));
                weareremployment.setPrevCardNumber(rs.getString(14));

                weareremployment.setGarmentsBudgetChangeDate(rs.getDate(15));
                weareremployment.setEmbroideryLetteringLine1(rs.getString(16));
                weareremployment.setEmbroideryLetteringLine2(rs.getString(17));
                weareremployment.setEmbroideryLetteringLine3(rs.getString(18));
                // wasNull on the external locker column means only SQL NULL leaves the external
                // locker unset; any stored ID, 0 included, creates a Locker.
                idVar = rs.getLong(19);
                if ( rs.wasNull() ) weareremployment.setExternalLocker(null);
                else weareremployment.setExternalLocker( new Locker(idVar) );

                pdDistributionPoint.loadInfo(trans, weareremployment.getDistributionPoint() );
                // loadDepartmentInfo fills the department after the distribution point's own info
                // has been loaded.
                pdDistributionPoint.loadDepartmentInfo(trans, weareremployment.getDistributionPoint() );
                if ( weareremployment.getWearerFunction() != null )	pdWearerFunction.loadInfo(trans, weareremployment.getWearerFunction() );
                if ( weareremployment.getFlag() != null )	pdFlag.loadInfo(trans, weareremployment.getFlag() );
                if ( weareremployment.getDeliveryPoint() != null )	pdDeliveryPoint.loadInfo(trans, weareremployment.getDeliveryPoint() );
                if ( weareremployment.getLocker() != null )	pdLocker.loadInfo(trans, weareremployment.getLocker() );
                if ( weareremployment.getGarmentDispenser() != null ) pdGarmentDispenser.loadInfo(trans, weareremployment.getGarmentDispenser() );
                if ( weareremployment.getExternalLocker() != null ) pdLocker.loadInfo(trans, weareremployment.getExternalLocker() );
				// Prices are loaded for every employment, two queries per row.
				weareremployment.setActualPrice( pdWearerEmpPrice.getActualPrice( trans, weareremployment.getID() ) );
				weareremployment.setDefaultPrices( pdWearerEmpPrice.loadAll( trans, weareremployment.getID() ) );

                //Budget values - load only if the module is available
                boolean hasWearerGarmentsBudget = false;
                // The module check runs once per row; a failing check counts as "module absent"
                // and skips the budget fields.
                try
		        {
		        	hasWearerGarmentsBudget = AppServer.getInstance().hasModule("WEARERGARMENTSBUDGET");
		        }
		        catch (Exception e)
		        {
			        hasWearerGarmentsBudget = false;
		        }

				if ( hasWearerGarmentsBudget )
                {
                    WearerEmployment we = loadWEBudgetInfo(trans, weareremployment.getID());
                    if (we != null)
                    {
	                    weareremployment.setActualBudget( we.getActualBudget() );
                        weareremployment.setReservedBudget( we.getReservedBudget() );
	                    weareremployment.setAnnualBudgetIncrease( we.getAnnualBudgetIncrease() );
	                    weareremployment.setAnnualBudgetDueDate( we.getAnnualBudgetDueDate() );
                    }
                }

                // Only on request: the main customer delivery point is resolved through dispenser,
                // own delivery point or locker in that order, and -1 (none) leaves it null.
                if (loadMainCustDP)
                {
	               long mainCustDelPoint = getMainCustomerDeliveryPointID( trans, weareremployment.getID() );

	               if (mainCustDelPoint > 0)
	               {
	                   weareremployment.setMainCustDeliveryPoint( new DeliveryPoint( mainCustDelPoint ) );
	               }
	               else
	               {
	            	   weareremployment.setMainCustDeliveryPoint( null );
	               }

                }
                al.add( weareremployment );
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public ArrayList loadAll(Transaction trans, long wearerID)
			throws ServerArchipelException {
		// Same as getInfoCollection without main customer delivery point and without customer.
		return getInfoCollection(trans, wearerID);
	}

	@Override
	public ArrayList getShortWearerEmploymentsForCustomer(long customerID, boolean onlyActive, SelectionCriteria sc) throws ServerArchipelException
	{
		Transaction trans = null;

		try
		{
			// Borrows a transaction for the current session and gives it back in finally, also
			// when the query fails.
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return getShortWearerEmploymentsForCustomer(trans, customerID, onlyActive, sc);

		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

  /**
   * Gets ALL short WEAREREMPLOYMENTS for a customer, build in DTO objects.
   *
   */
  public ArrayList getShortWearerEmploymentsForCustomer(Transaction trans, long customerID, boolean onlyActive, SelectionCriteria sc) throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ABSArrayList al = null;
    try {
      // Column positions read below: wearer 1–12, employment 13–14, department 15–17, locker
      // 18–20, dispenser 21–23, function 24–26, distribution point ID 27, audit 28–29, delivery
      // point 30–32, credit 33, first name 34, card 35, locker delivery point 36–38, dispenser
      // delivery point 39–41, distribution point 42–43, budget date 44, department cost center
      // 45–47, distribution point cost center 48–50, wearer flag 51–52, employment flag with
      // automatic flag 53–57, external locker 58–60.
      String sqlStatement = "select WEARER.WEARER_ID, "
                          + "  WEARER.WEARERNUMBER, WEARER.SEARCHNAME, WEARER.FULLNAME, WEARER.EMBLEMNAME, "
                          + " WEARER.CUSTOMEREMPLOYEENUMBER, WEARER.SEX, WEARER.DUMMYFORPOOL, "
                          + " WEARER.DATEACTIVE, WEARER.DATEINACTIVE, WEARER.REMARK, "
                          + " WEARER.FLAG_ID, "
                          + " WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID, WEAREREMPLOYMENT.SEQUENCENUMBER, "
                          + " DEPARTMENT.DEPARTMENT_ID, DEPARTMENT.DEPARTMENTNUMBER, DEPARTMENT.DESCRIPTION, "
                          + " LOCKER.LOCKER_ID, LOCKER.BANK, LOCKER.LOCKER, "
                          + " GARMENTDISPENSER.GARMENTDISPENSER_ID, GARMENTDISPENSER.CODE, GARMENTDISPENSER.DESCRIPTION, "
                          + " WEARERFUNCTION.WEARERFUNCTION_ID, WEARERFUNCTION.CODE, WEARERFUNCTION.DESCRIPTION,"
                          + " WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID, "
                          + " WEAREREMPLOYMENT.SYSTEMUSER_ID, WEAREREMPLOYMENT.TIMESTAMP, "
                          + " WEAREREMPLOYMENT.DELIVERYPOINT_ID, DELIVERYPOINT.Code, DELIVERYPOINT.DESCRIPTION,"
                          + " WEAREREMPLOYMENT.DISPENSECREDIT, "
                          + " WEARER.FIRSTNAME,"
                          + " WEAREREMPLOYMENT.CARDNUMBER, "
                          + " DP2.DELIVERYPOINT_ID, DP2.CODE, DP2.DESCRIPTION, "
                          + " DP3.DELIVERYPOINT_ID, DP3.CODE, DP3.DESCRIPTION, "
                          + " DISTRIBUTIONPOINT.DISTRIBUTIONPOINTNUMBER, DISTRIBUTIONPOINT.DESCRIPTION,"
                          + " WEAREREMPLOYMENT.GARMENTSBUDGETCHANGEDATE, CC.COSTCENTER_ID, CC.CODE, CC.DESCRIPTION, "
                          + "  CC2.COSTCENTER_ID, CC2.CODE, CC2.DESCRIPTION " 
                          + " , wearerflag.code, (select flag_desc.description from flag_desc where flag_desc.flag_id = wearer.flag_id and flag_desc.language_id = ?)"
                          + " , WEFL.FLAG_ID, WEFL.CODE, WEFL.TRANSFER, AUTOFL.AUTOMATICFLAG_ID, AUTOFL.TRANSFERABLE"
                          + ", WEAREREMPLOYMENT.EXTERNALLOCKER_ID "
                          + ", EXTERNALLOCKER.BANK, EXTERNALLOCKER.LOCKER "
                          + " from WEAREREMPLOYMENT "
                          + "         left outer join (LOCKER left outer join DELIVERYPOINT DP2 on LOCKER.DELIVERYPOINT_ID = DP2.DELIVERYPOINT_ID)"
                          + "on LOCKER.LOCKER_ID = WEAREREMPLOYMENT.LOCKER_ID "
                          + "         left outer join LOCKER EXTERNALLOCKER on EXTERNALLOCKER.LOCKER_ID = WEAREREMPLOYMENT.EXTERNALLOCKER_ID "
                          + "         left outer join (GARMENTDISPENSER left outer join DELIVERYPOINT DP3 on GARMENTDISPENSER.DELIVERYPOINT_ID = DP3.DELIVERYPOINT_ID) on GARMENTDISPENSER.GARMENTDISPENSER_ID = WEAREREMPLOYMENT.GARMENTDISPENSER_ID "
                          + "        left outer join WEARERFUNCTION on WEARERFUNCTION.WEARERFUNCTION_ID = WEAREREMPLOYMENT.WEARERFUNCTION_ID "
                          + "        left outer join DELIVERYPOINT on WEAREREMPLOYMENT.DELIVERYPOINT_ID = DELIVERYPOINT.DELIVERYPOINT_ID "
                          + "        left outer join (FLAG wefl left outer join AUTOMATICFLAG AUTOFL on WEFL.FLAG_ID = AUTOFL.FLAG_ID)\n"
                          + "                         on WEAREREMPLOYMENT.FLAG_ID = wefl.FLAG_ID  \n"
                          + " , WEARER left outer join FLAG wearerflag on wearer.flag_id = wearerflag.flag_id , DEPARTMENT,"
                          + " DISTRIBUTIONPOINT, CUSTOMER, COSTCENTER CC, COSTCENTER CC2 "
                          + " where WEAREREMPLOYMENT.WEARER_ID = WEARER.WEARER_ID and "
                          + " WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID and "
                          + " DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID "
                          + " AND DEPARTMENT.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID "
                          + " AND CC.COSTCENTER_ID = DEPARTMENT.COSTCENTER_ID "
                          + " AND CC2.COSTCENTER_ID = DISTRIBUTIONPOINT.COSTCENTER_ID ";

      // A plant department condition is taken out of the criteria and written into the SQL as a
      // number. It needs an OR: either the department has no plant department (NVL gives 0) and
      // the customer has the requested one, or the department has it itself.
      long plantdepID = 0;
      if (sc != null && sc.getConditionForField("department.plantdepartment") != null) {
        plantdepID = ((Long)sc.getConditionForField("department.plantdepartment").value).longValue();
        // the condition is handled here, so remove it from the criteria
        sc.removeCondition(sc.getConditionForField("department.plantdepartment"));
        
        sqlStatement = sqlStatement + " AND ((nvl(DEPARTMENT.PLANTDEPARTMENT_ID, 0) = 0 and CUSTOMER.PLANTDEPARTMENT_ID = " + String.valueOf(plantdepID) + ") or (DEPARTMENT.PLANTDEPARTMENT_ID = " + String.valueOf(plantdepID) + "))";
      }
      // The removal above changes the caller's SelectionCriteria, which no longer holds the plant
      // department condition afterwards.
      String sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null) {
        sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
      }
      if (onlyActive) {
        // Active means today lies between the wearer's active and inactive dates, both ends
        // included.
        sqlStatement = sqlStatement + " and ? between WEARER.DATEACTIVE and WEARER.Dateinactive ";
      }
      // customer
      sqlStatement = sqlStatement.concat(" AND WEARER.CUSTOMER_ID = ? ");
      // order
      sqlStatement = sqlStatement.concat(" ORDER BY WEARER.WEARERNUMBER ");
      stmt = con.prepareStatement(sqlStatement);
      // Set variables
      int idx = 1;
      // Parameter 1 is the language of the flag description subselect in the SELECT list, so
      // criteria values start at 2. With three conditions they take 2–4 and idx becomes 5. Today's
      // date, when onlyActive is set, then takes 5 and the customer ID takes 6.
      stmt.setLong(idx++, getSession().getCurrentLanguage().getID());  // language for the description of the flag
      if (sqlWhere != null) {
        doBindVariables(idx, stmt, sc);
        idx = sc.getNoConditions() + 2;
      }
      if (onlyActive) {
        stmt.setDate(idx++, new Date(System.currentTimeMillis()));
      }
      stmt.setLong(idx++, customerID);

      // Query DB and fill the collection with DTO objects.
      rs = stmt.executeQuery();

      // ABSArrayList receives the error log; when its add returns false the loop stops and the
      // rows collected so far are returned.
      al = new ABSArrayList(ExceptionHandlerServer.getErrorLog(), rs.getFetchSize());
      long id = -1;
      DTOWearerSmall dtoWearerSmall = null;
      DTOCode dtoWearerFlag = null;
      DTONumber dtoDept = null;
      DTOCode dtoWearerFunction, dtoDeliveryPoint, dtoLocker, dtoExternalLocker, lockerDeliveryPoint;
      DTOCode garmentDispenser, garmentDispenserDeliveryPoint;
      DTOWearerEmploymentSmall dtoWearerEmploymentSmall = null;
      while (rs.next()) {
        dtoWearerFlag = null;
        // The wearer flag is only built for a non-null, positive ID; its code and description come
        // from columns 51 and 52.
        id = rs.getLong(12);
        if (!rs.wasNull() && id > 0) {
          dtoWearerFlag = new DTOCode(id, rs.getString(51), rs.getString(52));
        }
        // Sex and dummy-for-pool are dereferenced directly, so NULL in either column throws inside
        // the loop and the query ends in the handler.
        dtoWearerSmall = new DTOWearerSmall(rs.getLong(1), rs.getString(11), rs.getDate(10), rs.getLong(2), rs.getString(4),
                                     rs.getString(3), rs.getString(5), rs.getString(6), rs.getString(7).charAt(0), rs.getString(8).equals("Y"),
                                     rs.getDate(9), dtoWearerFlag, rs.getString(34));

        dtoDept = new DTONumber(rs.getLong(15), rs.getLong(16), rs.getString(17));
        dtoWearerFunction = null;
        id = rs.getLong(24);
        if (!rs.wasNull()) {
          if (id > 0)
            dtoWearerFunction = new DTOCode(id, rs.getString(25), rs.getString(26));
        }
        dtoDeliveryPoint = null;
        id = rs.getLong(30);
        if (!rs.wasNull()) {
          if (id > 0)
            dtoDeliveryPoint = new DTOCode(id, rs.getString(31), rs.getString(32));
        }
        dtoLocker = null;
        id = rs.getLong(18);
        lockerDeliveryPoint = null;
        if (!rs.wasNull() && id > 0) {
          dtoLocker = new DTOCode(id, rs.getString(19), rs.getString(20));
          // The locker's delivery point comes from the outer-joined DP2 alias; when the locker has
          // none, its columns read as 0 and null.
          lockerDeliveryPoint = new DTOCode(rs.getLong(36), rs.getString(37), rs.getString(38));
        }
        dtoExternalLocker = null;
        id = rs.getLong(58);
        if (!rs.wasNull() && id > 0) {
          dtoExternalLocker = new DTOCode(id, rs.getString(59), rs.getString(60));
        }
        garmentDispenser = null;
        garmentDispenserDeliveryPoint = null;
        id = rs.getLong(21);
        if (!rs.wasNull() && id > 0) {
          garmentDispenser = new DTOCode(id, rs.getString(22), rs.getString(23));
          garmentDispenserDeliveryPoint = new DTOCode(rs.getLong(39), rs.getString(40), rs.getString(41));
        }

        // The distribution point DTO combines the employment's distribution point ID with number
        // and description; the cost center DTO holds the distribution point's cost center, not the
        // department's.
        dtoWearerEmploymentSmall = new DTOWearerEmploymentSmall(rs.getLong(13),
                                                        dtoWearerSmall,
                                                        dtoDept,
                                                        rs.getShort(14),
                                                        dtoWearerFunction,
                                                        dtoDeliveryPoint,
                                                        new DTONumber(rs.getLong(27), rs.getLong(42), rs.getString(43)),
                                                        new DTOCode(rs.getLong(48), rs.getString(49), rs.getString(50)),
                                                        dtoLocker, lockerDeliveryPoint,
                                                        garmentDispenser, garmentDispenserDeliveryPoint,
                                                        rs.getInt(33), rs.getString(35), dtoExternalLocker, 'X');
        dtoWearerEmploymentSmall.setSystemUserID(rs.getLong(28));
        dtoWearerEmploymentSmall.setTimestamp(rs.getTimestamp(29));
        // flag of the employment
        Flag fl = new Flag(rs.getLong(53));
        fl.setCode(rs.getString(54));
        fl.setTransfer(rs.getInt(55));
        long idAutoFlag = rs.getLong(56);
        if (!rs.wasNull()) { // has automatic flag?
          AutomaticFlag autoFl = new AutomaticFlag(idAutoFlag);
          autoFl.setTransferable(rs.getString(57).equals("Y"));
          fl.setAttachedAutoFlag(autoFl);
          fl.setAutoFlag(true);
        } else {
          fl.setAutoFlag(false);
        }
        dtoWearerEmploymentSmall.setFlag(fl);

        if (!al.add(dtoWearerEmploymentSmall))
          break;
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  /**
   * Gets all WEAREREMPLOYMENTS with administration number, build in DomainObjects.
   *
   */
  @Override
  public ArrayList getWearerAdminSearch(String adminnumber, long businessunit_ID, SelectionCriteria sc) throws ServerArchipelException {
    Transaction trans = null;
    try {
      // Get database connection from the pool
      trans = TransactionManager.getInstance().getTransaction(getSession());
      // Borrows a transaction for the session and gives it back in finally.
      return getWearerAdminSearch(trans, adminnumber, businessunit_ID, sc);
    } finally {
      TransactionManager.getInstance().releaseTransaction(trans);
    }
  }

  /**
   * Gets all WEAREREMPLOYMENTS with administration number, build in DomainObjects.
   *
   */
  public ArrayList getWearerAdminSearch(Transaction trans, String adminnumber, long businessunit_ID, SelectionCriteria sc) throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;
    try {
      String sqlStatement = "select W.WEARER_ID, W.WEARERNUMBER, W.SEARCHNAME, W.FULLNAME, "
                            + " W.CUSTOMEREMPLOYEENUMBER, W.DATEACTIVE, W.DATEINACTIVE, WEMP.WEAREREMPLOYMENT_ID, WEMP.SEQUENCENUMBER,"
                            + " C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.SEARCHNAME, C.NAME,"
                            + "C.ACTIVE, C.DATEACTIVE, C.DATEINACTIVE, C.VISITADDRESS_ID, A.CITY"
                            + " from WEAREREMPLOYMENT WEMP, WEARER W, CUSTOMER C, ADDRESS A "
                            + " where WEMP.WEARER_ID = W.WEARER_ID and "
                            + "W.CUSTOMER_ID = C.CUSTOMER_ID and "
                            + "  C.VISITADDRESS_ID = A.ADDRESS_ID ";
      // Criteria placeholders come first in the text, so they are bound before the fixed
      // parameters.
      String sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null) {
        sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
      }
      // Business unit and admin number follow the criteria: with two conditions the business unit
      // is parameter 3 and the admin number parameter 4; without criteria they are 1 and 2.
      sqlStatement = sqlStatement + "AND C.DEFAULTBUSINESSUNIT_ID = ? AND "
                     + "W.CUSTOMEREMPLOYEENUMBER = ? ";
      sqlStatement = sqlStatement.concat(" ORDER BY C.CUSTOMERNUMBER, W.WEARERNUMBER, WEMP.SEQUENCENUMBER ");
      stmt = con.prepareStatement(sqlStatement);
      // Set variables
      int idx = 1;
      if (sqlWhere != null) {
        doBindVariables(stmt, sc);
        idx = sc.getNoConditions() + 1;
      }
      stmt.setLong(idx++, businessunit_ID);
      stmt.setString(idx++, adminnumber);

      rs = stmt.executeQuery();

      al = new ArrayList(rs.getFetchSize());
      while (rs.next()) {
        long id = rs.getLong(1);
        Wearer wearer = new Wearer(id);
        wearer.setWearerNumber(rs.getLong(2));
        wearer.setSearchName(rs.getString(3));
        wearer.setFullName(rs.getString(4));
        wearer.setCustomerEmployeeNumber(rs.getString(5));
        wearer.setDateActive(rs.getDate(6));
        wearer.setDateInactive(rs.getDate(7));
        id = rs.getLong(8);
        WearerEmployment we = new WearerEmployment(id);
        we.setSequenceNumber(rs.getShort(9));
        id = rs.getLong(10);
        Customer cust = new Customer(id);
        cust.setNumber(rs.getLong(11));
        cust.setSearchName(rs.getString(12));
        cust.setName(rs.getString(13));
        cust.setActive(rs.getString(14).equals("Y"));
        cust.setDateActive(rs.getDate(15));
        cust.setDateInactive(rs.getDate(16));
        id = rs.getLong(17);
        // Only customers whose visit address joins ADDRESS are listed; the zero test leaves the
        // address null for ID 0 and otherwise carries only the city.
        if (id == 0) {
          cust.setVisitAddress(null);
        } else {
          Address address = new Address(id);
          address.setCity(rs.getString(18));
          cust.setVisitAddress(address);
        }
        wearer.setCustomer(cust);
        we.setWearer(wearer);

        we.setDbFlag('X'); // set flag, you only need to check on 'X' (exists)
        al.add(we);
      }
    } catch (SQLException e) {
      // Only SQLException is caught here; other exceptions leave the method.
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  /**
   * Returns the number of WEAREREMPLOYMENT belonging to WEARER
   *
   */
  @Override
  public int getNumberOfEmployments(Transaction trans, long wearerID) throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    int no = 0;
    try {
      String sqlStatement = "select count(*) "
                          + "  from WEAREREMPLOYMENT "
                          + "  where WEAREREMPLOYMENT.WEARER_ID = ?  ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, wearerID);
      rs = stmt.executeQuery();
      // count(*) always yields one row; 0 remains only when the query fails and the handler
      // returns.
      if (rs.next()) {
        no = rs.getInt(1);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return no;
  }

  /**
   * Returns the End/Next available sequence-number to use
   *
   */
  public int getFirstAvailableSequence(Transaction trans, long wearerID) throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    int no = 0;
    try {
      // Picks the lowest sequence number whose successor is missing and returns it plus one.
      // Numbers 1, 2 and 4 give candidates 2 and 4; the first is 2, so 3 is returned. With no
      // employments no stays 0 and 1 is returned.
      String sqlStatement = "select WE.SEQUENCENUMBER "
                            + "  from WEAREREMPLOYMENT WE "
                            + "  where WE.WEARER_ID = ? and "
                            + " not exists (select WE_next.SEQUENCENUMBER "
                            + " from WEAREREMPLOYMENT WE_next "
                            + "  where WE_next.WEARER_ID = ? and WE_next.SEQUENCENUMBER = WE.SEQUENCENUMBER + 1) order by"
                            + " WE.SEQUENCENUMBER asc ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, wearerID);
      stmt.setLong(2, wearerID);
      rs = stmt.executeQuery();
      if (rs.next()) { // only the first one
        no = rs.getInt(1);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return no + 1;
  }

    /**
     * This method gets the corresponding DB column name for
     * a property.
     *
     * @param property <code>String</code> containing the property name.
     *
     * @return <code>String</code> with the corresponding DB column name.
     */
    public String getDBColumnByProperty(String property) {

        // Returns the column expression, with table name or alias, for a criteria property. The
        // EXTSRCH_ and EWIS_ names return lowercase aliases (w, l, dip, cc, wf, c, we, wy) that
        // exist in the extended search SQL, so those names only make sense there.
        if(property.equals("wearer_id")) return "WEAREREMPLOYMENT.WEARER_ID";
        if(property.equals("wearerNumber")) return "WEARER.WEARERNUMBER";
        if(property.equals("searchName")) return "WEARER.SEARCHNAME";
        if(property.equals("fullName")) return "WEARER.FULLNAME";
        if(property.equals("emblemName")) return "WEARER.EMBLEMNAME";
        if(property.equals("wearer.customeremployeenumber")) return "WEARER.CUSTOMEREMPLOYEENUMBER";
        if(property.equals("wearer.sex")) return "WEARER.SEX";
        if(property.equals("wearer.dummyforpool")) return "WEARER.DUMMYFORPOOL";
        if(property.equals("dateActive")) return "WEARER.DATEACTIVE";
        if(property.equals("dateInactive")) return "WEARER.DATEINACTIVE";
        if(property.equals("wearer.remark")) return "WEARER.REMARK";
        if(property.equals("wearer.flag_id")) return "WEARER.FLAG_ID";
        if(property.equals("flag.code")) return "FLAG.CODE";

        if(property.equals("weareremployment_id")) return "WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID";
        if(property.equals("sequenceNumber")) return "WEAREREMPLOYMENT.SEQUENCENUMBER";
        if(property.equals("department.department_id")) return "DEPARTMENT.DEPARTMENT_ID";
        if(property.equals("department.departmentnumber")) return "DEPARTMENT.DEPARTMENTNUMBER";
        if(property.equals("department.description")) return "DEPARTMENT.DESCRIPTION";
        if(property.equals("locker_id")) return "LOCKER.LOCKER_ID";
        if(property.equals("bank")) return "LOCKER.BANK";
        if(property.equals("locker")) return "LOCKER.LOCKER";
        if(property.equals("garmentdispenser.garmentdispenser_id")) return "WEAREREMPLOYMENT.GARMENTDISPENSER_ID";
        if(property.equals("garmentdispenser.code")) return "GARMENTDISPENSER.CODE";
        if(property.equals("garmentdispenser.description")) return "GARMENTDISPENSER.DESCRIPTION";
        if(property.equals("wearerfunction.wearerfunction_id")) return "WEARERFUNCTION.WEARERFUNCTION_ID";
        if(property.equals("wearerfunction.code")) return "WEARERFUNCTION.CODE";
        if(property.equals("wearerfunction.description")) return "WEARERFUNCTION.DESCRIPTION";
        if(property.equals("weareremployment.distributionpoint_id")) return "WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID";
        if(property.equals("weareremployment.deliverypoint_id")) return "WEAREREMPLOYMENT.DELIVERYPOINT_ID";
        if(property.equals("deliverypoint.code")) return "DELIVERYPOINT.Code";
        if(property.equals("deliverypoint.description")) return "DELIVERYPOINT.DESCRIPTION";
        if(property.equals("dispenseCredit")) return "WEAREREMPLOYMENT.DISPENSECREDIT";    
        
        
       
        if (property.equals("customer")) return  "WEARER.CUSTOMER_ID";;
        if(property.equals("customerEmployeeNumber")) return "WEARER.CUSTOMEREMPLOYEENUMBER";
        if(property.equals("WEGarmentsBudgetChangeDate")) return  "WEAREREMPLOYMENT.GARMENTSBUDGETCHANGEDATE";
        if(property.equals("WGarmentsBudgetChangeDate")) return "WEARER.GARMENTSBUDGETCHANGEDATE";

        /** EXTERNAL SEARCH NAMING SPACE */
        if (property.equals("EXTSRCH_ADMINNUMBER")) return "w.customeremployeenumber";;
        if (property.equals("EXTSRCH_BANK")) return "l.bank";;
        if (property.equals("EXTSRCH_CONSPOINTCODE")) return "dip.distributionpointnumber";
        if (property.equals("EXTSRCH_CONSPOINTDESC")) return "dip.description";
        if (property.equals("EXTSRCH_COSTCENTRE")) return "cc.code";
        if (property.equals("EXTSRCH_DATEACTIVE")) return "w.dateactive";
        if (property.equals("EXTSRCH_WEARERFULLNAME")) return "w.fullname";
        if (property.equals("EXTSRCH_FUNCTIONCODE")) return "wf.code";
        if (property.equals("EXTSRCH_FUNCTIONDESC")) return "wf.description";
        if (property.equals("EXTSRCH_LOCKER")) return "l.locker";
        if (property.equals("EXTSRCH_SEARCHNAME")) return "w.searchname";
        if (property.equals("EXTSRCH_SEX")) return "w.sex";
        if (property.equals("EXTSRCH_WEARERNUMBER")) return "w.wearernumber";
        if (property.equals("EXTSRCH_CUSTOMER_ID")) return "c.customer_id";
        if (property.equals("EXTSRCH_WEARER_ID")) return "w.wearer_id";
        if (property.equals("EXTSRCH_WEAREREMPLOYMENT_ID")) return "we.weareremployment_id";
        if (property.equals("EWIS_WearerInventory_ID")) return "wy.wearerinventory_id";

        // Unknown properties throw IllegalArgumentException instead of returning null, so every
        // field used in criteria for these queries must be listed above.
        throw new IllegalArgumentException("Wrong property : "+property);
    }

    /**
     * This method gets the errormessage for <parentpo>_ID(s) not found (in update or delete
     * statements)
     *
     * @param po PersistentObject whose class is <ClassName>
     *
     * @return <code>String</code> with the error message.
     */
    protected String getErrorMessage(PersistentObject po) {
        WearerEmployment weareremployment = (WearerEmployment) po;
        // The message is the localized word for wearer employment followed by the sequence number
        // of the affected employment.
        return getResourceBundle().getString("WearerEmployment") + " " + weareremployment.getSequenceNumber();
    }

    /**
     * This method gets retrieves the parent objects' ID.
     *
     * @param po PersistentObject whose class is <ClassName>
     *
     * @return <code>long</code> with the parent id.
     */
    protected long getParentID(PersistentObject po) {
        WearerEmployment weareremployment = (WearerEmployment) po;
        // The parent is the wearer, so the wearer must be set on the object.
        return weareremployment.getWearer().getID();       
    }

    /**
     * This method gets a collection of zero or more PersistentObjects from the database,
     * only loading fields needed for the associated search list and search field.
     *
     * @param pl CallbackObject that will receive progress
     * notification
     * @param trans Transaction
     * @param sc SelectionCriteria with the properties the collection must match.
     *
     * @return <code>ArrayList</code> with zero or more persistent objects.
     *
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList getCollectionForSearchField(CallbackObject pl, Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        PreparedStatement stmtSeq = null;
        ResultSet rs = null;
        ResultSet rsSeq = null;
        ArrayList al = null;

        getSession().getCurrentLanguage().getID();
        ProxyCallbackProgressListener proxyPL = null;

        try {
            // Progress reporting is optional: with a null callback no proxy exists and every
            // progress call below is skipped.
            if (pl != null) {
                proxyPL = new ProxyCallbackProgressListener(pl);
                proxyPL.setNoOfUnitsBar(100);
                proxyPL.startProcess();
                proxyPL.setMessage("");
            }

            con = trans.getConnection();

            // Reads only what the search list shows; LOCKER is outer joined so employments without
            // a locker are kept, while distribution point and department are inner joins.
            String sqlStatement = "SELECT " +
                                               "WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID, " +
                                               "WEAREREMPLOYMENT.WEARER_ID, " +
                                               "WEAREREMPLOYMENT.SEQUENCENUMBER, " +
                                               "WEARER.WEARERNUMBER, " +
                                               "WEARER.SEARCHNAME, " +
                                               "WEARER.FULLNAME, " +
                                               "WEARER.CUSTOMEREMPLOYEENUMBER, " +
                                               "WEAREREMPLOYMENT.LOCKER_ID, " + 
                                               "LOCKER.LOCKER, " + 
                                               "LOCKER.BANK, "  +
                                               "DEPARTMENT.DESCRIPTION " +
                               "FROM WEAREREMPLOYMENT " +
                               "       left outer join LOCKER on LOCKER.LOCKER_ID = WEAREREMPLOYMENT.LOCKER_ID " +
                               ", WEARER, " +
                               "DISTRIBUTIONPOINT, " +
                               "DEPARTMENT " +

                               "WHERE WEAREREMPLOYMENT.WEARER_ID = WEARER.WEARER_ID " +
                               "AND WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID " +
                               "and DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID " ;

            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            sqlStatement = sqlStatement.concat(" ORDER BY WEARER.WEARERNUMBER, WEAREREMPLOYMENT.SEQUENCENUMBER");

            // A scrollable result set allows jumping to the last row to count the rows for the
            // progress bar and then rewinding with beforeFirst.
            stmt = con.prepareStatement(sqlStatement, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            // This statement is prepared once and rerun for every row to get the lowest and
            // highest sequence number of that row's wearer.
            stmtSeq = con.prepareStatement(" SELECT MIN(WEAREREMPLOYMENT.SEQUENCENUMBER), MAX(WEAREREMPLOYMENT.SEQUENCENUMBER) " +
                                           " FROM WEAREREMPLOYMENT " +
                                           " WHERE WEAREREMPLOYMENT.WEARER_ID = ? " );

            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }

            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());

            boolean oneRecordFound = false;

            if (proxyPL != null) {
                int unitsBar;
                // last() returns false when there are no rows; the bar then keeps its initial 100
                // units.
                if (rs.last()) {
                    unitsBar = rs.getRow();

                    if (unitsBar > 0) {
                        proxyPL.setNoOfUnitsBar(unitsBar);
                    }

                    rs.beforeFirst();
                }
            }

            WearerEmployment weareremployment;
            Wearer wearer;

            while (rs.next()) {
                oneRecordFound = true;

                weareremployment = new WearerEmployment(rs.getLong(1));

                long wearerId = rs.getLong(2);
                wearer = new Wearer(wearerId);
                wearer.setWearerNumber(rs.getLong(4));
                wearer.setSearchName(rs.getString(5));
                wearer.setFullName(rs.getString(6));
                wearer.setCustomerEmployeeNumber(rs.getString(7));

                weareremployment.setWearer(wearer);

                weareremployment.setSequenceNumber(rs.getShort(3));

                //if Locker not null
                long lockerID = rs.getLong(8);
                if (rs.wasNull()) {
                    weareremployment.setLocker(null);
                }
                else{
                    Locker locker = new Locker(lockerID);
                    locker.setLocker(rs.getString(9));
                    locker.setBank(rs.getString(10));
                    weareremployment.setLocker(locker);
                }

                // Distribution point and department are empty shells holding only the department
                // description for display.
                DistributionPoint dp = new DistributionPoint();
                Department department = new Department();
                department.setDescription(rs.getString(11));
                dp.setDepartment(department);
                weareremployment.setDistributionPoint(dp);

                /**
                 * Get the min and max sequence numbers from the database
                 */
                stmtSeq.setLong(1, wearerId);
                rsSeq = stmtSeq.executeQuery();
                // The minimum and maximum sequence numbers are set on the wearer of this
                // employment; every row of the same wearer repeats the query.
                if (rsSeq.next()) {
                    weareremployment.getWearer().setMinWearerEmploymentSeq(rsSeq.getInt(1));
                    weareremployment.getWearer().setMaxWearerEmploymentSeq(rsSeq.getInt(2));
                }

                al.add(weareremployment);

                if (proxyPL != null) {
                    proxyPL.incrementBar();
                    proxyPL.setMessage("");
                }
            }

            // When a search on wearer number finds nothing, no empty list is returned. A
            // diagnostic query then finds the employment by wearer number, customer and sequence
            // number alone and reports which of the other conditions did not match.
            if(!oneRecordFound){

               /*
                * NOT oneRecordFound AND sqlWhere contains wearerNumber = ?
                */
                if(sqlWhere != null && sqlWhere.indexOf("WEARER.WEARERNUMBER = ?")>=0){

                    String errorMsg = "";

                    /**
                     * Select the employment by wearer number, customer and sequence number
                     * only, together with the columns of the other conditions. Then we
                     * execute this one and report which conditions did not match.
                     */
                    String newSql = "SELECT distinct WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID ";
                    int noOfCond = sc.getNoConditions();
                    int saveIndexWearerNumber = -1;
                    int saveIndexCustomerID = -1;
                    int saveSequenceNumber = -1;
                    StringBuilder builder = new StringBuilder(newSql);

                    // This records where the wearer number, customer and sequence number
                    // conditions sit, because they are bound into the fixed WHERE of the
                    // diagnostic query. Every other condition becomes an extra selected column so
                    // its stored value can be compared afterwards. If the criteria lack customer
                    // or sequenceNumber, the saved index stays -1 and null is bound for it, so no
                    // employment is found and the wearer is reported as not found.
                    for(int i=0; i<noOfCond; i++){
                       if(sc.getField(i).equals("wearerNumber"))saveIndexWearerNumber = i;
                       else if (sc.getField(i).equals("customer")) saveIndexCustomerID = i;
                       else if (sc.getField(i).equals("sequenceNumber")) saveSequenceNumber = i;
                       else ABSUtil.concatenateStringsToStringBuilder(builder, new String[]{", ",
                            getDBColumnByProperty(sc.getField(i))});
                     }

                    // Example: conditions wearerNumber, customer, sequenceNumber and dateActive
                    // give SELECT distinct WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID,
                    // WEARER.DATEACTIVE, so the stored active date is read from column 2.
                    newSql = builder.toString();
                    String newSqlTables = " FROM WEAREREMPLOYMENT, WEARER ";
                    String newSqlWhere = " where WEAREREMPLOYMENT.WEARER_ID = WEARER.WEARER_ID and " +
                                          " WEARER.WEARERNUMBER = ? and WEARER.CUSTOMER_ID = ? and " +
                                          " WEAREREMPLOYMENT.SEQUENCENUMBER = ? ";

                    newSql = newSql + newSqlTables + newSqlWhere;

                    // The first statement is closed before the variable is reused; the old result
                    // set reference is replaced, and the new one is closed in finally.
                    DbUtils.close(stmt);
                    stmt = con.prepareStatement(newSql);
                    stmt.setObject(1, sc.getValue(saveIndexWearerNumber));
                    stmt.setObject(2, saveIndexCustomerID < 0 ? null : sc.getValue(saveIndexCustomerID));
                    stmt.setObject(3, saveSequenceNumber < 0 ? null : sc.getValue(saveSequenceNumber));
                    rs = stmt.executeQuery();

                    /**
                     * Analyze previous query
                     */
                    if(rs.next()){
                        // Column 1 is the employment ID, so compared values start at column 2; the
                        // counter only moves for conditions that were added as columns, which
                        // keeps it aligned with the SELECT list.
                        int posToTakeObject = 2;
                        Date dbObj;
                        for(int i=0; i<noOfCond; i++){
                            if(sc.getField(i).equals("wearerNumber")){}
                            else if(sc.getField(i).equals("customer")){}
                            else if(sc.getField(i).equals("sequenceNumber")){}
                            else{
                                if(sc.getField(i).equals("dateActive")){
                                    dbObj = rs.getDate(posToTakeObject);
                                    // realValueMatchWantedValue applies the condition's relational
                                    // operator to the wanted value and the stored one; each
                                    // mismatch appends a localized line, with the stored date for
                                    // the date fields.
                                    if(!realValueMatchWantedValue(sc.getRelOperator(i), sc.getValue(i), dbObj)){
                                        errorMsg += "\n - "+ getResourceBundle().getString("msgPDWearer1")+" " + dbObj;
                                    }
                                }else if(sc.getField(i).equals("wearer.dummyforpool")){

                                    String dbObj1 = rs.getString(posToTakeObject);
                                    if(!realValueMatchWantedValue(sc.getRelOperator(i), sc.getValue(i), dbObj1)){
                                        errorMsg += "\n - "+ getResourceBundle().getString("msgPDWearer4");
                                    }
                                } else{
                                    if(sc.getField(i).equals("dateActive")){
                                        dbObj = rs.getDate(posToTakeObject);
                                        if(!realValueMatchWantedValue(sc.getRelOperator(i), sc.getValue(i), dbObj)){
                                            errorMsg += "\n - "+ getResourceBundle().getString("msgPDWearer1")+" " + dbObj;
                                        }
                                    }else if(sc.getField(i).equals("dateInactive")){
                                        dbObj = rs.getDate(posToTakeObject);
                                        if(!realValueMatchWantedValue(sc.getRelOperator(i), sc.getValue(i), dbObj)){
                                            errorMsg += "\n - "+ getResourceBundle().getString("msgPDWearer5")+" " +dbObj;
                                        }
                                    }else{
                                        // Any other field is compared as a plain object, and the
                                        // line names its database column and the stored value.
                                        if(!realValueMatchWantedValue(sc.getRelOperator(i), sc.getValue(i), rs.getObject(posToTakeObject))) errorMsg += "\n -  " + getResourceBundle().getString("msgPDCustomer15")+ " "+ getDBColumnByProperty(sc.getField(i))+":"+rs.getObject(posToTakeObject);
                                    }
                                }
                               posToTakeObject++;
                            }
                        }
                    }else {
                        // No employment even by wearer number, customer and sequence number: the
                        // message holds only the not-found line.
                        errorMsg = "\n - " + getResourceBundle().getString("msgPDWearer3");
                    }
                    // The warning is thrown inside the try, so it reaches the general catch below,
                    // which hands it to the handler and sets the result to null.
                    throw new WarningException(errorMsg,"");
                }
            }
        } catch (ProcessCancelledException pce) {
        } catch (Exception e) {
            // A ProcessCancelledException from the progress callback is caught separately and
            // ignored, so a cancelled search returns the employments read until then; any other
            // exception goes to the handler and nulls the result.
            ExceptionHandlerServer.handle(e);
            al = null;
        } finally {
            try {
                DbUtils.close(rs, stmt);

                if(rsSeq != null){
                   rsSeq.close();
                }

                if (stmtSeq != null) {
                   stmtSeq.close();
                }

                // endProcess runs in finally so the client's progress display is closed on
                // success, error and cancel alike.
                if (proxyPL != null) {
                    proxyPL.endProcess(getSession());
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

        return al;
    }

    @Override
    public void loadRelatedInfo(Transaction trans, WearerEmployment wemp) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // One join fills what scanning needs: wearer, distribution point, department, customer
            // settings, label layouts and the two cost centers. Only the function and the label
            // layouts are outer joined. The employment therefore needs a distribution point whose
            // department, customer, delivery point and cost centers exist, otherwise no row is
            // found.
            String sqlStatement = "select WEMP.WEARER_ID, "
                    + "WEARER.WEARERNUMBER, WEARER.FULLNAME, "
                    + "WEMP.DISTRIBUTIONPOINT_ID, DIP.DISTRIBUTIONPOINTNUMBER, DIP.DESCRIPTION, "
                    + "DIP.DEPARTMENT_ID, DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION, DEP.CUSTOMER_ID, "
                    + "CUST.CUSTOMERNUMBER, CUST.NAME, CUST.RETURNGARMENTS, "
                    + "WEMP.FLAG_ID, WEMP.FLAGSTARTDATE, WEARER.FLAG_ID, WEARER.FLAGSTARTDATE, WEARER.REMARK ,  "
                    + "WEMP.LOCKER_ID, WEMP.GARMENTDISPENSER_ID, "
                    + "WEMP.DELIVERYPOINT_ID, "
                    + "WEMP.SEQUENCENUMBER, CUST.OUTSCANSORT, "
                    + "CUST.CODELABELLAYOUT_ID, LLCUSTCODE.CODE, LLCUSTCODE.DESCRIPTION, LLWFCODE.LABELLAYOUT_ID, LLWFCODE.CODE, LLWFCODE.DESCRIPTION, "
                    + "WEMP.SEQUENCENUMBER, CUST.chargewashfirstissue , "
                    + "CUST.CUSTOMERRELATED , CUST.DEBTOR_ID , CUST.MASTERACCOUNT_ID , "
                    + "CUST.swingsuitdelivery, WEMP.DISPENSECREDIT, WEMP.SYSTEMUSER_ID, WEMP.TIMESTAMP, WEMP.WEARERFUNCTION_ID, CUST.GARMENTINSURANCE, WEARER.DUMMYFORPOOL, DIP.DELIVERYPOINT_ID, DELP.SORTADDRESS, CUST.SERVICETEAM_ID , "
                    + "CUST.DEPOSITSTOCKALLOWED , CUST.OUTSCANCONFIRMWEARERCHNG, CUST.flatratedtypecharge, CUST.CHARGEPRECHARGES, "
                    + "DEP.PLANTDEPARTMENT_ID,CUST.PLANTDEPARTMENT_ID, CC.COSTCENTER_ID, CC.CODE, CC.DESCRIPTION, CC2.COSTCENTER_ID, CC2.CODE, CC2.DESCRIPTION, "
                    + "CUST.VARIABLESERVICES, CUST.defaultbusinessunit_id, WEARER.customeremployeenumber, DELP.CODE,"
                    + "CUST.CGPSEAL, CUST.CGPSORTDEFINITION, CUST.COMMONCUSTOMER_ID, CUST.OTHERCUSTOMER_ID, CUST.SHOWREASONCODEOUTSCAN "
                    + "from WEARER, "
                    + "DISTRIBUTIONPOINT DIP, "
                    + "DEPARTMENT DEP, "
                    + "COSTCENTER CC, "
                    + "COSTCENTER CC2, "
                    + "CUSTOMER CUST "
                    + "left outer join LABELLAYOUT LLCUSTCODE on LLCUSTCODE.LABELLAYOUT_ID = CUST.CODELABELLAYOUT_ID, "
                    + "WEAREREMPLOYMENT WEMP "
                    + "left outer join "
                    + "(WEARERFUNCTION WEARERFUNC left outer join LABELLAYOUT LLWFCODE "
                    + "on LLWFCODE.LABELLAYOUT_ID = WEARERFUNC.CODELABELLAYOUT_ID ) "
                    + "on WEARERFUNC.WEARERFUNCTION_ID = WEMP.WEARERFUNCTION_ID , "
                    + "DELIVERYPOINT DELP "
                    + "where WEMP.WEAREREMPLOYMENT_ID = ? "
                    + "and WEMP.WEARER_ID = WEARER.WEARER_ID "
                    + "and WEMP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID "
                    + "and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID "
                    + "and DEP.CUSTOMER_ID = CUST.CUSTOMER_ID "
                    + "and DELP.DELIVERYPOINT_ID = DIP.DELIVERYPOINT_ID "
                    + "and CC.COSTCENTER_ID = DEP.COSTCENTER_ID  "
                    + "AND CC2.COSTCENTER_ID = DIP.COSTCENTER_ID ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wemp.getID());

            rs = stmt.executeQuery();
            if (rs.next()) {

                wemp.setWearer(new Wearer(rs.getLong(1)));
                wemp.getWearer().setWearerNumber(rs.getLong(2));
                wemp.getWearer().setFullName(rs.getString(3));

                // The sequence number appears at columns 22 and 30, both WEMP.SEQUENCENUMBER; the
                // later read of column 22 sets the same value again.
                wemp.setSequenceNumber(rs.getShort(30));

                wemp.setDistributionPoint(new DistributionPoint(rs.getLong(4)));
                wemp.getDistributionPoint().setDistributionPointNumber(rs.getLong(5));
                wemp.getDistributionPoint().setDescription(rs.getString(6));

                wemp.getDistributionPoint().setDepartment(new Department(rs.getLong(7)));
                wemp.getDistributionPoint().getDepartment().setNumber(rs.getLong(8));
                wemp.getDistributionPoint().getDepartment().setDescription(rs.getString(9));

                wemp.getDistributionPoint().getDepartment().setCustomer(new Customer(rs.getLong(10)));
                wemp.getDistributionPoint().getDepartment().getCustomer().setNumber(rs.getLong(11));
                wemp.getDistributionPoint().getDepartment().getCustomer().setName(rs.getString(12));
                wemp.getDistributionPoint().getDepartment().getCustomer().setReturnGarments(rs.getInt(13));
                wemp.getDistributionPoint().getDepartment().getCustomer().setOutScanSort(rs.getInt(23));

                // Wearer and department share one Customer object, so every customer setting set
                // below through either path applies to both.
                wemp.getWearer().setCustomer(wemp.getDistributionPoint().getDepartment().getCustomer());

                long id = rs.getLong(14);
                // wasNull on the flag column: only SQL NULL leaves the employment without flag;
                // the flag is then loaded in full.
                wemp.setFlag(rs.wasNull() ? null : new Flag(id));
                wemp.setFlagStartDate(rs.getDate(15));
                if (wemp.getFlag() != null) {
                    pdFlag.loadInfo(trans, wemp.getFlag());
                }

                wemp.setDispenseCredit(rs.getInt(36));
                wemp.setSystemUserID(rs.getLong(37));
                wemp.setTimestamp(rs.getTimestamp(38));

                // The function is loaded in full only when present.
                id = rs.getLong(39);
                if (rs.wasNull()) {
                    wemp.setWearerFunction(null);
                } else {
                    wemp.setWearerFunction(new WearerFunction(id));
                    pdWearerFunction.loadInfo(trans, wemp.getWearerFunction());
                }

                id = rs.getLong(16);
                wemp.getWearer().setFlag(rs.wasNull() ? null : new Flag(id));
                wemp.getWearer().setFlagStartDate(rs.getDate(17));
                wemp.getWearer().setRemark(rs.getString(18));

                id = rs.getLong(19);
                if (!rs.wasNull()) {
                    wemp.setLocker(new Locker(id));
                } else {
                    wemp.setLocker(null);
                }

                id = rs.getLong(20);
                if (!rs.wasNull()) {
                    wemp.setGarmentDispenser(new GarmentDispenser(id));
                    // A dispenser is kept as current and previous, so a later store sees no change
                    // unless it is replaced.
                    wemp.setPrevGarmentDispenser(new GarmentDispenser(id));
                } else {
                    wemp.setGarmentDispenser(null);
                }

                id = rs.getLong(21);
                if (!rs.wasNull()) {
                    wemp.setDeliveryPoint(new DeliveryPoint(id));
                } else {
                    wemp.setDeliveryPoint(null);
                }

                wemp.setSequenceNumber(rs.getShort(22));
                // The wearer function's label layout takes precedence over the customer's
                LabelLayout codeLabelLayout = null;
                id = rs.getLong(27);
                if (!rs.wasNull()) {
                    // The function's label layout (columns 27–29) takes precedence over the
                    // customer's (24–26); when neither exists the default layout is fetched from
                    // pdLabelLayout with argument 1.
                    codeLabelLayout = new LabelLayout(id, rs.getString(28), rs.getString(29));
                } else {
                    id = rs.getLong(24);
                    if (!rs.wasNull()) {
                        codeLabelLayout = new LabelLayout(id, rs.getString(25), rs.getString(26));
                    }
                }

                if (codeLabelLayout == null) {
                    codeLabelLayout = pdLabelLayout.getDefaultLabelLayout(trans, 1);
                }

                wemp.getDistributionPoint().getDepartment().getCustomer().setCodeLabelLayout(codeLabelLayout);
                // Y/N columns are compared through equals on the returned string, so these columns
                // must not be NULL.
                wemp.getDistributionPoint().getDepartment().getCustomer().setChargeWashFirstIssue(rs.getString(31).equals("Y"));
                wemp.getDistributionPoint().getDepartment().getCustomer().setCustomerRelated(rs.getInt(32));
                wemp.getDistributionPoint().getDepartment().getCustomer().setDebtor(new Debtor(rs.getLong(33)));
                wemp.getDistributionPoint().getDepartment().getCustomer().setMasterAccount(new MasterAccount(rs.getLong(34)));
                wemp.getDistributionPoint().getDepartment().getCustomer().setSwingSuitDelivery(rs.getString(35).equals("Y"));
                wemp.getDistributionPoint().getDepartment().getCustomer().setGarmentInsurance(rs.getInt(40));

                wemp.getWearer().setDummyForPool(rs.getString(41).equals("Y"));
                wemp.getDistributionPoint().setDeliveryPoint(new DeliveryPoint(rs.getLong(42)));
                wemp.getDistributionPoint().getDeliveryPoint().setSortAddress(rs.getString(43));

                long id44 = rs.getLong(44);
                if (rs.wasNull()) {
                    wemp.getDistributionPoint().getDepartment().getCustomer().setServiceTeam(null);
                } else {
                    wemp.getDistributionPoint().getDepartment().getCustomer().setServiceTeam(new ServiceTeam(id44));
                }
                // A dispenser's delivery point, or else a locker's, replaces the employment's own
                // delivery point, dispenser first; both are loaded in full to get it.
                if (wemp.getGarmentDispenser() != null) {
                    pdGarmentDispenser.loadInfo(trans, wemp.getGarmentDispenser());
                    wemp.setDeliveryPoint(wemp.getGarmentDispenser().getDeliveryPoint());
                } else if (wemp.getLocker() != null) {
                    pdLocker.loadInfo(trans, wemp.getLocker());
                    wemp.setDeliveryPoint(wemp.getLocker().getDeliveryPoint());
                }
                wemp.getDistributionPoint().getDepartment().getCustomer().setDepositStockAllowed(rs.getString(45).equals("Y"));
                wemp.getDistributionPoint().getDepartment().getCustomer().setOutscanconfirmwearerchng(rs.getString(46).equals("Y"));
                wemp.getDistributionPoint().getDepartment().getCustomer().setFlatRatedTypeCharge(rs.getString(47).equals("Y"));
                wemp.getDistributionPoint().getDepartment().getCustomer().setChargePreCharge(rs.getString(48).equals("Y"));

                long id49 = rs.getLong(49);
                if (rs.wasNull()) {
                    wemp.getDistributionPoint().getDepartment().setPlantDepartment(null);
                } else {
                    wemp.getDistributionPoint().getDepartment().setPlantDepartment(new PlantDepartment(id49));
                }

                long id50 = rs.getLong(50);
                if (rs.wasNull()) {
                    wemp.getDistributionPoint().getDepartment().getCustomer().setPlantDepartment(null);
                } else {
                    wemp.getDistributionPoint().getDepartment().getCustomer().setPlantDepartment(new PlantDepartment(id50));
                }

                // From column 51 the reads are sequential: department cost center 51–53,
                // distribution point cost center 54–56, then customer and wearer settings up to
                // column 65.
                int idx = 51;

                CostCenter cc = new CostCenter(rs.getLong(idx++));
                cc.setCode(rs.getString(idx++));
                cc.setDescription(rs.getString(idx++));
                wemp.getDistributionPoint().getDepartment().setCostCenter(cc);

                CostCenter cc2 = new CostCenter(rs.getLong(idx++));
                cc2.setCode(rs.getString(idx++));
                cc2.setDescription(rs.getString(idx++));
                wemp.getDistributionPoint().setCostCenter(cc2);
                wemp.getWearer().getCustomer().setVariableServices(rs.getInt(idx++));
                wemp.getWearer().getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
                wemp.getWearer().setCustomerEmployeeNumber(rs.getString(idx++));
                wemp.getDistributionPoint().getDeliveryPoint().setCode(rs.getString(idx++));
                wemp.getDistributionPoint().getDepartment().getCustomer().setCgpSeal(rs.getByte(idx++));
                wemp.getDistributionPoint().getDepartment().getCustomer().setCgpSortDefinition(rs.getInt(idx++));
                wemp.getDistributionPoint().getDepartment().getCustomer().setCommonCustomer(new Customer(rs.getLong(idx++)));
                wemp.getDistributionPoint().getDepartment().getCustomer().setOtherCustomer(new Customer(rs.getLong(idx++)));
                // equalsIgnoreCase on the literal makes a NULL column read as false.
                wemp.getDistributionPoint().getDepartment().getCustomer().setShowReasonCodeOutscan("Y".equalsIgnoreCase(rs.getString(idx++)));
            } else {
                // No row throws ExhaustedResultSetException with a localized text; only
                // SQLException is caught here.
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public void loadInfoForPrintQueue(Transaction trans, WearerEmployment wearerEmployment)
            throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Column 33 is the first non-null delivery address among the employment's delivery
            // point, the locker's delivery point and the dispenser's delivery point, in that
            // order.
            String sqlStatement = "select DIP.DEPARTMENT_ID, DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION,\n"
                    + "WEMP.DISTRIBUTIONPOINT_ID, DIP.DISTRIBUTIONPOINTNUMBER, DIP.DESCRIPTION,\n"
                    + "WEMP.DELIVERYPOINT_ID, DP.CODE, DP.DESCRIPTION, \n"
                    + "WEMP.WEARER_ID, WEARER.WEARERNUMBER, WEARER.CUSTOMEREMPLOYEENUMBER, WEARER.SEARCHNAME, WEARER.FULLNAME, WEARER.EMBLEMNAME, WEMP.SEQUENCENUMBER, \n"
                    + "WEARER.SEX,\n"
                    + "WEMP.GARMENTDISPENSER_ID, GDISP.CODE, GDISP.DELIVERYPOINT_ID,\n"
                    + "WEMP.LOCKER_ID, LOCKER.BANK, LOCKER.LOCKER, LOCKER.DELIVERYPOINT_ID,\n"
                    + "WEMP.WEARERFUNCTION_ID, WF.CODE, WF.DESCRIPTION, WF.SPECIALMINIMUMGRADE_ID, QG.CODE, \n"
                    + "WEARER.FIRSTNAME, WEARER.REMARK, DEP.LEGACYDEPARTMENTCODE,  coalesce (dp.deliveryaddress_id, \n"
                    + "          (select p.deliveryaddress_id from deliverypoint p where p.deliverypoint_id = LOCKER.DELIVERYPOINT_ID),\n"
                    + "          (select p.deliveryaddress_id from deliverypoint p where p.deliverypoint_id = gdisp.deliverypoint_id))"
                    + "from WEAREREMPLOYMENT WEMP "
                    + "        left outer join GARMENTDISPENSER GDISP on WEMP.GARMENTDISPENSER_ID = GDISP.GARMENTDISPENSER_ID "
                    + "        left outer join LOCKER on WEMP.LOCKER_ID = LOCKER.LOCKER_ID "
                    + "        left outer join DELIVERYPOINT DP on WEMP.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID "
                    + "        left outer join "
                    + "                    (WEARERFUNCTION WF left outer join QUALITYGRADE QG "
                    + "                              on WF.SPECIALMINIMUMGRADE_ID = QG.QUALITYGRADE_ID ) "
                    + "                on WEMP.WEARERFUNCTION_ID = WF.WEARERFUNCTION_ID "
                    + "   , WEARER, DISTRIBUTIONPOINT DIP, DEPARTMENT DEP where WEMP.WEAREREMPLOYMENT_ID = ? and WEMP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and WEMP.WEARER_ID = WEARER.WEARER_ID ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearerEmployment.getID());

            rs = stmt.executeQuery();
            if (rs.next()) {

                wearerEmployment.setDistributionPoint(new DistributionPoint(rs.getLong(4)));
                wearerEmployment.getDistributionPoint().setDepartment(new Department(rs.getLong(1)));
                wearerEmployment.getDistributionPoint().getDepartment().setNumber(rs.getLong(2));
                wearerEmployment.getDistributionPoint().getDepartment().setDescription(rs.getString(3));
                wearerEmployment.getDistributionPoint().setDistributionPointNumber(rs.getLong(5));
                wearerEmployment.getDistributionPoint().setDescription(rs.getString(6));

                // One Address object, or null, is shared by every delivery point set below, so
                // loading it once at the end fills all of them.
                Address address = new Address(rs.getLong(33));
                if (rs.wasNull()) {
                    address = null;
                }

                long deliveryPointID = rs.getLong(7);
                if (rs.wasNull()) {
                    wearerEmployment.setDeliveryPoint(null);
                } else {
                    wearerEmployment.setDeliveryPoint(new DeliveryPoint(deliveryPointID));
                    wearerEmployment.getDeliveryPoint().setCode(rs.getString(8));
                    wearerEmployment.getDeliveryPoint().setDescription(rs.getString(9));

                    wearerEmployment.getDeliveryPoint().setDeliveryAddress(address);
                }

                wearerEmployment.setWearer(new Wearer(rs.getLong(10)));
                wearerEmployment.getWearer().setWearerNumber(rs.getLong(11));
                wearerEmployment.getWearer().setCustomerEmployeeNumber(rs.getString(12));
                wearerEmployment.getWearer().setSearchName(rs.getString(13));
                wearerEmployment.getWearer().setFullName(rs.getString(14));
                wearerEmployment.getWearer().setEmblemName(rs.getString(15));
                wearerEmployment.setSequenceNumber(rs.getShort(16));
                // charAt(0) needs a non-empty SEX value.
                wearerEmployment.getWearer().setSex(rs.getString(17).charAt(0));

                long garmentDispenserID = rs.getLong(18);
                if (rs.wasNull()) {
                    wearerEmployment.setGarmentDispenser(null);
                } else {
                    wearerEmployment.setGarmentDispenser(new GarmentDispenser(garmentDispenserID));
                    wearerEmployment.getGarmentDispenser().setCode(rs.getString(19));
                    wearerEmployment.getGarmentDispenser().setDeliveryPoint(new DeliveryPoint(rs.getLong(20)));

                    // Current and previous dispenser get the same ID, so the print queue object
                    // sees no dispenser change.
                    wearerEmployment.setPrevGarmentDispenser(new GarmentDispenser(garmentDispenserID));
                    wearerEmployment.getGarmentDispenser().getDeliveryPoint().setDeliveryAddress(address);
                }

                long lockerID = rs.getLong(21);
                if (rs.wasNull()) {
                    wearerEmployment.setLocker(null);
                } else {
                    wearerEmployment.setLocker(new Locker(lockerID));
                    wearerEmployment.getLocker().setBank(rs.getString(22));
                    wearerEmployment.getLocker().setLocker(rs.getString(23));
                    wearerEmployment.getLocker().setDeliveryPoint(new DeliveryPoint(rs.getLong(24)));

                    wearerEmployment.getLocker().getDeliveryPoint().setDeliveryAddress(address);
                }

                long wearerFunctionID = rs.getLong(25);
                if (rs.wasNull()) {
                    wearerEmployment.setWearerFunction(null);
                } else {
                    wearerEmployment.setWearerFunction(new WearerFunction(wearerFunctionID));
                    wearerEmployment.getWearerFunction().setCode(rs.getString(26));
                    wearerEmployment.getWearerFunction().setDescription(rs.getString(27));

                    long qualityGradeID = rs.getLong(28);
                    if (rs.wasNull()) {
                        wearerEmployment.getWearerFunction().setSpecialMinimumGrade(null);
                    } else {
                        wearerEmployment.getWearerFunction().setSpecialMinimumGrade(new QualityGrade(qualityGradeID));
                        wearerEmployment.getWearerFunction().getSpecialMinimumGrade().setCode(rs.getString(29));
                    }
                }

                wearerEmployment.getWearer().setFirstName(rs.getString(30));                wearerEmployment.getWearer().setRemark(rs.getString(31));
                wearerEmployment.getDistributionPoint().getDepartment().setLegacyDepartmentCode(rs.getString(32));

                // Without its own delivery point the employment takes the locker's, or else the
                // dispenser's, locker first here; only that fallback delivery point is loaded in
                // full.
                if (wearerEmployment.getDeliveryPoint() == null) {
                    if (wearerEmployment.getLocker() != null) {
                        wearerEmployment.setDeliveryPoint(wearerEmployment.getLocker().getDeliveryPoint());
                    } else if (wearerEmployment.getGarmentDispenser() != null) {
                        wearerEmployment.setDeliveryPoint(wearerEmployment.getGarmentDispenser().getDeliveryPoint());
                    }
                    if (wearerEmployment.getDeliveryPoint() != null) {
                        pdDeliveryPoint.loadInfo(trans, wearerEmployment.getDeliveryPoint());
                    }
                }

                // The shared address is loaded last, after every delivery point holding it has
                // been set.
                if (address != null) {
                    pdAddress.loadInfo(trans, address);
                }

            } else {
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    // Haalt de functie van de weareremployment en de wearer inventories voor het gegeven product op
    @Override
    public WearerEmployment loadReplacementInfo(Transaction trans, WearerEmployment wearerEmployment, long product_id) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // first we search for the parent and the components itself
            String sqlStatement = "select WE.WEARERFUNCTION_ID, WI.WEARERINVENTORY_ID, WI.SPECIALGRADE_ID from WEAREREMPLOYMENT WE, WEARERINVENTORY WI where WE.WEAREREMPLOYMENT_ID = ? and WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID and WI.PRODUCT_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearerEmployment.getID());
            stmt.setLong(2, product_id);
            rs = stmt.executeQuery();
            ArrayList wearerInventories = new ArrayList();
            boolean firsttime = true;
            while (rs.next()) {
                // The function is taken from the first row only, since all rows belong to the same
                // employment. With no rows the function stays as it was and the inventory list
                // becomes empty.
                if (firsttime) {
                    long id = rs.getLong(1);
                    if (rs.wasNull())
                        wearerEmployment.setWearerFunction(null);
                    else {
                        wearerEmployment.setWearerFunction(new WearerFunction(id));
                        pdWearerFunction.loadInfo(trans, wearerEmployment.getWearerFunction());
                    }
                    firsttime = false;
                }
                long id2 = rs.getLong(2);
                WearerInventory wi = new WearerInventory(id2);
                // Each inventory line only gets its ID, the given product and, when present, a
                // fully loaded special grade.
                wi.setProduct(new Product(product_id));
                long id3 = rs.getLong(3);
                if (rs.wasNull())
                    wi.setSpecialGrade(null);
                else {
                    wi.setSpecialGrade(new QualityGrade(id3));
                    pdQualityGrade.loadInfo(trans, wi.getSpecialGrade());
                }
                wearerInventories.add(wi);
            }
            wearerEmployment.setWearerInventories(wearerInventories);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // On error the employment is returned as far as it was filled.
            return wearerEmployment;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return wearerEmployment;
    }

    /**
     * Set the Wearer
     **/
    @Override
    public void setWearer(Wearer w) {
        // Stores the wearer in the session variable "wearer", which the dispenser transaction
        // builders read.
        setSessionVariable("wearer", w);
    }

    /**
     * Get the Wearer
     **/
    public Wearer getWearer() {
        // Returns whatever wearer setWearer last stored in the session.
        return (Wearer) getSessionVariable("wearer");
    }

    /**
     * Removes the employment; without actions (withActions false) only its row goes, for a caller
     * that already detached the links itself. A missing row is logged only with logNoDataFoundException.
     */
    @Override
    public void remove(Transaction trans, long id, boolean logNoDataFoundException, boolean withActions) throws ServerArchipelException {
        if (withActions) {
            remove(trans, id, logNoDataFoundException);
            return;
        }
        // Without actions only the WEAREREMPLOYMENT row is deleted, with the parent's REMOVE
        // statement; deleting no row raises NO_DATA_FOUND.
        PreparedStatement stmt = null;
        try {
            stmt = trans.getConnection().prepareStatement(REMOVE);
            stmt.setLong(1, id);
            if (stmt.executeUpdate() == 0)
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        } catch (Exception e) {
            try {
                // If the handler throws NoDataFoundException, it is logged when requested and then
                // rethrown; other exceptions are left to the handler.
                ExceptionHandlerServer.handle(e);
            } catch (NoDataFoundException ndfe) {
                if (logNoDataFoundException)
                    ExceptionHandlerServer.handleWithLogOnly(ndfe, getClass().getSimpleName() + ".remove " + id);
                throw ndfe;
            }
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    protected void actionsBeforeRemove(Transaction trans, long parentID, WearerEmployment po) throws ServerArchipelException {
        // Works from the ID only, through actionsBeforeRemovePO.
        actionsBeforeRemovePO(trans, po.getID());
    }

    protected void actionsBeforeRemovePO(Transaction trans, long id) throws ServerArchipelException {
        WearerEmployment we = new WearerEmployment(id);
        try {
            // Reloads the stored row, which also sets the previous dispenser and card number that
            // the delete transaction reads.
            loadJustInfo(trans, we);
        } catch (SQLException ndfex) {
            throw new NoDataFoundException("\n" + getResourceBundle().getString("msgDatabaseError") + " " + ndfex.getErrorCode() + ".", ndfex.getMessage());
        }
        if (we.getGarmentDispenser() != null) {//Geen garmentdispenser voor poolers
            pdDistributionPoint.loadInfo(trans, we.getDistributionPoint());
            pdDepartment.loadInfo(trans, we.getDistributionPoint().getDepartment());
            if (we.getWearerFunction() != null)
                pdWearerFunction.loadInfo(trans, we.getWearerFunction());
            pdCostCenter.loadInfo(trans, we.getDistributionPoint().getDepartment().getCostCenter());
            // The wearer is loaded and put into the session variable, so the builders see its
            // number, name and customer.
            pdWearer.loadInfo(trans, we.getWearer());
            setWearer(we.getWearer());
            // delete true gives type 12 for the employment and type 52 for each inventory line.
            createGDTransactionsForDeleteOrDisconnect(trans, we, true);
            createGDTransactionsProductWearerInventory(trans, we, true);
        }
        // Runs for every employment, with or without dispenser, so links never keep pointing at a
        // removed employment; nor do the garments of its inventory.
        removeLink(trans, id);
        pdWearerInventory.removeAll(trans, id);
    }

    @Override
    public void removeLink(Transaction trans, long id) throws ServerArchipelException {
        // Detaches the link rows instead of deleting them: the employment ID becomes NULL and the
        // audit columns are refreshed.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = "update weareremployment_link set weareremployment_id = null, SYSTEMUSER_ID = ? , TIMESTAMP = ? where weareremployment_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, trans.getSysUserID());
            stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(3, id);
            stmt.executeUpdate();
            stmt.close();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    @Override
    public void createGDTransactionsRagOrDisconnectUniqueItems(Transaction trans, WearerEmployment we, boolean rag)
            throws ServerArchipelException {
        // Without an inventory line and without an item, all qualifying items of the employment
        // are selected.
        createGDTransactionsRagOrDisconnectUniqueItems(trans, we, null, rag);
    }

    @Override
    public void createGDTransactionsRagOrDisconnectUniqueItems(Transaction trans, WearerEmployment we, WearerInventory wi, boolean rag)
            throws ServerArchipelException {
        // No item given, so every qualifying item of the inventory line, or of the employment when
        // wi is null, is selected.
        createGDTransactionsRagOrDisconnectUniqueItems(trans, we, wi, rag, null);
    }

    @Override
    public void createGDTransactionsRagOrDisconnectUniqueItems(Transaction trans, WearerEmployment we, WearerInventory wi, boolean rag, UniqueItemNonPool ui)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        /*We controleren de ProductWearerInventoryKoppeling, en controleren op status 30 of 20.*/
        try {
            // Selects unique non-pool items of the employment, or of one inventory line when wi is
            // given, optionally narrowed to one item, whose status of type "UI" has code 30 or 20.
            String sqlStatement = "select a.primaryid,"
                    + "       c.lastissuedate,"
                    + "       p.code,"
                    + "       nvl(s.legacysizecode, s.code),"
                    + "       (select q.code"
                    + "          from qualitygrade q"
                    + "         where c.qualitygrade_id = q.qualitygrade_id),"// zou ook via die relatie kunnen
                    + "       a.washestotal,"
                    + "       (select su.secondaryid"
                    + "          from secondaryuniqueitem su"
                    + "         where a.uniqueitem_id = su.uniqueitem_id),"
                    + " a.customerowned,"
                    + " a.product_id"
                    + "   from uniqueitem          a,"
                    + "       uniqueitemnonpool   b,"
                    + "       uniqueitemfixedinfo c,"
                    + "       product             p,"
                    + "       sizedefinition      s"
                    + " where b.uniqueitem_id = a.uniqueitem_id"
                    + "   and c.uniqueitem_id = a.uniqueitem_id"
                    + "   and a.status_id in (select status.status_id"
                    + "                        from status"
                    + "                       where status.code in (?, ?)"
                    + "                         and status.statustype = ?)"
                    + "   and a.product_id = p.product_id"
                    + "   and a.sizedefinition_id = s.sizedefinition_id"
                    + (wi == null ? "   and b.weareremployment_id = ?" : " and b.wearerinventory_id = ? ")
                    + (ui == null ? "" : " and b.uniqueitem_id = ?");
            stmt = con.prepareStatement(sqlStatement);
            // Binding follows the optional SQL suffixes: status codes at 1 and 2, status type at
            // 3, employment or inventory ID at 4, and the item ID at 5 only when ui is given.
            int i = 1;
            stmt.setString(i++, "30");
            stmt.setString(i++, "20");
            stmt.setString(i++, "UI");
            stmt.setLong(i++, wi == null ? we.getID() : wi.getID());
            if (ui != null)
                stmt.setLong(i++, ui.getID());
            rs = stmt.executeQuery();
            // Whatever the session holds is used before the employment's own wearer; the latter is
            // only the fallback.
            Wearer wearer = (Wearer) getSessionVariable("wearer", we.getWearer());
            while (rs.next()) {

                //Nu een gdtransactie met type afgekeurd of verwijderd aanmaken
                GDTransaction gdt = new GDTransaction();
                // The business unit is resolved per product for the wearer's customer, so items of
                // one employment can land in different business units.
                long buID = (pdCustomerActivities.getProcessBUForProduct(trans, wearer.getCustomer().getID(), rs.getLong(9)));
                gdt.setBusinessUnit(new BusinessUnit(buID));
                gdt.setCustomer(wearer.getCustomer());
                // rag selects type 22, otherwise type 23.
                gdt.setGdTransactionType(rag ? 22 : 23);
                gdt.setCreationDate(new Timestamp(System.currentTimeMillis()));
                gdt.setStatus(getStatusNewGD());
                // The dispenser code comes from the previous dispenser, so the caller must have
                // set it, as the loaders and loadJustInfo do.
                gdt.setGarmentDispenserCode(we.getPrevGarmentDispenser().getCode());
                gdt.setWearerNumber(wearer.getWearerNumber());
                gdt.setPrimaryID(rs.getString(1));
                gdt.setLastIssueDate(rs.getDate(2));
                gdt.setProductCode(rs.getString(3));
                gdt.setSizeCode(rs.getString(4));
                gdt.setGradeCode(rs.getString(5));
                gdt.setNumberOfWashings(rs.getLong(6));
                gdt.setDummyForPool(wearer.isDummyForPool());
                gdt.setSecondaryID(rs.getString(7));
                gdt.setCustomerOwned(Boolean.valueOf("Y".equals(rs.getString(8))));
                gdt.setAdminNr(wearer.getCustomerEmployeeNumber());
                pdGDTransaction.create(trans, gdt);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

    }

    public void createGDTransactionsForDeleteOrDisconnect(Transaction trans, WearerEmployment we, boolean delete) throws ServerArchipelException {
        // Loads the previous dispenser so its code is available below.
        pdGarmentDispenser.loadInfo(trans, we.getPrevGarmentDispenser());
        GDTransaction gdt = new GDTransaction();
        // A negative ID for the session's business unit makes the business unit of the
        // transaction's session be used instead.
        if (getSession().getCurrentBusinessUnit().getID() < 0)
            gdt.setBusinessUnit(trans.getSession().getCurrentBusinessUnit());
        else
            gdt.setBusinessUnit(getSession().getCurrentBusinessUnit());
        // No fallback here: the session variable must already hold the wearer, so setWearer has to
        // run first.
        Wearer wearer = (Wearer) getSessionVariable("wearer");
        gdt.setCustomer(wearer.getCustomer());
        // delete selects type 12, otherwise type 13.
        gdt.setGdTransactionType(delete ? 12 : 13);
        gdt.setCreationDate(new Timestamp(System.currentTimeMillis()));
        gdt.setStatus(getStatusNewGD());
        gdt.setGarmentDispenserCode(we.getPrevGarmentDispenser().getCode());
        gdt.setWearerNumber(wearer.getWearerNumber());
        gdt.setWearerName(wearer.getFullName());
        gdt.setWearerDateActive(wearer.getDateActive());
        gdt.setDepartmentNumber(we.getDistributionPoint().getDepartment().getNumber());
        // Card number and credit are the previous values, describing the state before the change.
        gdt.setCardNumber(we.getPrevCardNumber());
        gdt.setSex(String.valueOf(wearer.getSex()));
        // The export code is used when it is non-empty, otherwise the function's code; the else
        // belongs to the inner if.
        if (we.getWearerFunction() != null)
            if (we.getWearerFunction().getExportGDCode() != null
                    && !we.getWearerFunction().getExportGDCode().equals(""))
                gdt.setFunctionCode(we.getWearerFunction().getExportGDCode());
            else {
                gdt.setFunctionCode(we.getWearerFunction().getCode());
            }
        gdt.setWearerDateInactive(wearer.getDateInactive());
        gdt.setCredit(we.getPrevDispenseCredit());
        gdt.setWearerFirstName(wearer.getFirstName());
        gdt.setDummyForPool(wearer.isDummyForPool());
        // When the employment already has a new dispenser, that dispenser's code is sent as the
        // old dispenser code field.
        if (we.getGarmentDispenser() != null)
            gdt.setOldGDCode(we.getGarmentDispenser().getCode());
        if (wearer.getCustomerEmployeeNumber() != null)
            gdt.setAdminNr(wearer.getCustomerEmployeeNumber());
        if (we.getDistributionPoint().getDepartment() != null)
            if (we.getDistributionPoint().getDepartment().getCostCenter() != null)
                gdt.setCostCenterCode(we.getDistributionPoint().getDepartment().getCostCenter().getCode());
        pdGDTransaction.create(trans, gdt);
    }

    public void createGDTransactionsForInsert(Transaction trans, WearerEmployment we, boolean insert) throws ServerArchipelException {
        GDTransaction gdt = new GDTransaction();
        // Unlike the delete builder there is no fallback to the transaction's session business
        // unit.
        gdt.setBusinessUnit(getSession().getCurrentBusinessUnit());
        // The session wearer is used when present, otherwise the employment's own wearer.
        Wearer wearer = (Wearer) getSessionVariable("wearer", we.getWearer());
        gdt.setCustomer(wearer.getCustomer());
        // insert selects type 10, otherwise type 14.
        gdt.setGdTransactionType(insert ? 10 : 14);
        gdt.setCreationDate(new Timestamp(System.currentTimeMillis()));
        gdt.setStatus(getStatusNewGD());
        gdt.setGarmentDispenserCode(we.getGarmentDispenser().getCode());
        gdt.setWearerNumber(wearer.getWearerNumber());
        gdt.setWearerName(wearer.getFullName());
        gdt.setWearerDateActive(wearer.getDateActive());
        gdt.setDepartmentNumber(we.getDistributionPoint().getDepartment().getNumber());
        // Card number and credit are the current values.
        gdt.setCardNumber(we.getCardNumber());
        gdt.setSex(String.valueOf(wearer.getSex()));
        if (we.getWearerFunction() != null)
            if (we.getWearerFunction().getExportGDCode() != null
                    && !we.getWearerFunction().getExportGDCode().equals(""))
                gdt.setFunctionCode(we.getWearerFunction().getExportGDCode());
            else {
                gdt.setFunctionCode(we.getWearerFunction().getCode());
            }
        gdt.setWearerDateInactive(wearer.getDateInactive());
        gdt.setCredit(we.getDispenseCredit());
        gdt.setWearerFirstName(wearer.getFirstName());
        gdt.setDummyForPool(wearer.isDummyForPool());
        if (wearer.getCustomerEmployeeNumber() != null)
            gdt.setAdminNr(wearer.getCustomerEmployeeNumber());
        if (we.getDistributionPoint().getDepartment() != null) {
            if (we.getDistributionPoint().getDepartment().getCostCenter() != null) {
                // The cost center is loaded before its code is read, because the employment may
                // only hold its ID.
                pdCostCenter.loadInfo(trans, we.getDistributionPoint().getDepartment().getCostCenter());
                gdt.setCostCenterCode(we.getDistributionPoint().getDepartment().getCostCenter().getCode());
            }
        }
        pdGDTransaction.create(trans, gdt);
    }

    @Override
    public void createGDTransactionsIssueUniqueItems(Transaction trans, WearerEmployment we) throws ServerArchipelException {
        createGDTransactionsIssueUniqueItems(trans, we, null);
    }

    public void createGDTransactionsIssueUniqueItems(Transaction trans, WearerEmployment we, WearerInventory wi) throws ServerArchipelException {
        createGDTransactionsIssueUniqueItems(trans, we, wi, null);
    }

    @Override
    public void createGDTransactionsIssueUniqueItems(Transaction trans, WearerEmployment we, WearerInventory wi, UniqueItemNonPool ui)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        /*We controleren de ProductWearerInventoryKoppeling, en controleren op status 30 of 20.*/
        try {
            // Same item selection as the rag/disconnect query but with the status joined directly
            // and no status type condition, and with an inner join to QUALITYGRADE, so items
            // without a grade are left out.
            String sqlStatement = "select a.primaryid, c.lastissuedate, p.code, nvl(s.legacysizecode, s.code), q.code, a.washestotal, su.secondaryid, a.customerowned, a.product_id "
                    + "from uniqueitem a left outer join secondaryuniqueitem su on a.uniqueitem_id = su.uniqueitem_id "
                    + ",uniqueitemnonpool b, "
                    + "uniqueitemfixedinfo c, "
                    + "status, "
                    + "product p,"
                    + "sizedefinition s, "
                    + "qualitygrade q "
                    + "where b.uniqueitem_id = a.uniqueitem_id "
                    + "and c.uniqueitem_id = a.uniqueitem_id "
                    + "and a.status_id = status.status_id "
                    + "and a.product_id = p.product_id "
                    + "and a.sizedefinition_id = s.sizedefinition_id "
                    + "and c.qualitygrade_id = q.qualitygrade_id "
                    + "and " + (wi == null ? " b.weareremployment_id = ? " : " b.wearerinventory_id = ? ")
                    + "and status.code in (?, ?) "
                    + (ui == null ? "" : " and b.uniqueitem_id = ?");
            stmt = con.prepareStatement(sqlStatement);
            // Binding order differs from the rag query: employment or inventory ID at 1, status
            // codes at 2 and 3, item ID at 4 only when ui is given.
            stmt.setLong(1, wi == null ? we.getID() : wi.getID());
            stmt.setString(2, "30");
            stmt.setString(3, "20");
            if (ui != null)
                stmt.setLong(4, ui.getID());
            rs = stmt.executeQuery();
            // No fallback: the session variable must hold the wearer.
            Wearer wearer = (Wearer) getSessionVariable("wearer");
            while (rs.next()) {
                //Nu een gdtransactie met type uitgegeven aanmaken
                GDTransaction gdt = new GDTransaction();
                long buID = (pdCustomerActivities.getProcessBUForProduct(trans, wearer.getCustomer().getID(), rs.getLong(9)));

                gdt.setBusinessUnit(new BusinessUnit(buID));
                gdt.setCustomer(wearer.getCustomer());
                // Every selected item gets type 20 with the current dispenser's code.
                gdt.setGdTransactionType(20);
                gdt.setCreationDate(new Timestamp(System.currentTimeMillis()));
                gdt.setStatus(getStatusNewGD());
                gdt.setGarmentDispenserCode(we.getGarmentDispenser().getCode());
                gdt.setWearerNumber(wearer.getWearerNumber());
                gdt.setWearerName(wearer.getFullName());
                gdt.setPrimaryID(rs.getString(1));
                gdt.setLastIssueDate(rs.getDate(2));
                gdt.setProductCode(rs.getString(3));
                gdt.setSizeCode(rs.getString(4));
                gdt.setGradeCode(rs.getString(5));
                gdt.setNumberOfWashings(rs.getLong(6));
                gdt.setDummyForPool(wearer.isDummyForPool());
                gdt.setSecondaryID(rs.getString(7));
                gdt.setCustomerOwned("Y".equals(rs.getString(8)));
                gdt.setAdminNr(wearer.getCustomerEmployeeNumber());
                pdGDTransaction.create(trans, gdt);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public void createGDTransactionsForChangeWearer(Transaction trans, WearerEmployment we) throws ServerArchipelException {
        GDTransaction gdt = new GDTransaction();
        gdt.setBusinessUnit(getSession().getCurrentBusinessUnit());
        Wearer wearer = (Wearer) getSessionVariable("wearer");
        gdt.setCustomer(wearer.getCustomer());
        // Type 11, built from the current dispenser, card number and credit.
        gdt.setGdTransactionType(11);
        gdt.setCreationDate(new Timestamp(System.currentTimeMillis()));
        gdt.setStatus(getStatusNewGD());
        gdt.setGarmentDispenserCode(we.getGarmentDispenser().getCode());
        gdt.setWearerNumber(wearer.getWearerNumber());
        gdt.setWearerName(wearer.getFullName());
        gdt.setWearerDateActive(wearer.getDateActive());
        gdt.setDepartmentNumber(we.getDistributionPoint().getDepartment().getNumber());
        gdt.setCardNumber(we.getCardNumber());
        gdt.setSex(String.valueOf(wearer.getSex()));
        // Function code: the export code when non-null and non-empty, otherwise the plain code;
        // both else branches give the code.
        if (we.getWearerFunction() != null)
            if (we.getWearerFunction().getExportGDCode() != null)
                if (!we.getWearerFunction().getExportGDCode().equals(""))
                    gdt.setFunctionCode(we.getWearerFunction().getExportGDCode());
                else
                    gdt.setFunctionCode(we.getWearerFunction().getCode());
            else {
                gdt.setFunctionCode(we.getWearerFunction().getCode());
            }
        gdt.setWearerDateInactive(wearer.getDateInactive());
        gdt.setCredit(we.getDispenseCredit());
        gdt.setWearerFirstName(wearer.getFirstName());
        gdt.setDummyForPool(wearer.isDummyForPool());
        // The old admin number is sent only when a previous one exists and differs from the
        // current one.
        if (wearer.getPrevCustomerEmployeeNumber() != null && !wearer.getPrevCustomerEmployeeNumber().equals(wearer.getCustomerEmployeeNumber()))
            gdt.setOldAdminNumber(wearer.getPrevCustomerEmployeeNumber());
        if (wearer.getCustomerEmployeeNumber() != null)
            gdt.setAdminNr(wearer.getCustomerEmployeeNumber());
        if (we.getPrevGarmentDispenser() != null)
            gdt.setOldGDCode((we.getPrevGarmentDispenser().getCode()));

        // The cost center is loaded only when its code is missing; department and cost center must
        // both be set.
        if (we.getDistributionPoint().getDepartment().getCostCenter().getCode() == null || we.getDistributionPoint().getDepartment().getCostCenter().getCode().equals("")) {
            pdCostCenter.loadInfo(trans, we.getDistributionPoint().getDepartment().getCostCenter());
        }
        gdt.setCostCenterCode(we.getDistributionPoint().getDepartment().getCostCenter().getCode());
        pdGDTransaction.create(trans, gdt);
    }

    
    /**
     * Creates a GD Transaction for return to stock or RAG.
     *
     * @param rag if true RAG transaction will be generated, else returnToStock transaction.
     */
    @Override
    public void createGDTransactionForReturnToStockOrRag(Transaction trans, BusinessUnit bu, WearerEmployment we, UniqueItem ui, 
                SizeDefinition prevSize, QualityGrade prevQuality, boolean rag)
            throws ServerArchipelException {
        GDTransaction gdt = new GDTransaction();
        // Builds one transaction from an item already in memory; besides wearer number and admin
        // number the wearer fields are blanked.
        gdt.setBusinessUnit(bu);
        gdt.setCustomer(we.getDistributionPoint().getDepartment().getCustomer());
        // rag selects type 22, otherwise type 21.
        gdt.setGdTransactionType(rag ? 22 : 21);
        gdt.setCreationDate(new java.sql.Timestamp(System.currentTimeMillis()));
        gdt.setStatus(getStatusNewGD());
        gdt.setGarmentDispenserCode(we.getGarmentDispenser().getCode());
        gdt.setWearerNumber(we.getWearer().getWearerNumber());
        gdt.setWearerName("");
        gdt.setWearerDateActive(null);
        gdt.setDepartmentNumber(0L);
        gdt.setCardNumber("");
        gdt.setSex("");
        gdt.setFunctionCode("");
        gdt.setWearerDateInactive(null);
        gdt.setPrimaryID(ui.getPrimaryID());
        gdt.setSecondaryID(ui.getSecondaryID());
        gdt.setLastIssueDate(ui.getUniqueItemFixedInfo().getLastIssueDate());
        gdt.setProductCode(ui.getProduct().getCode());
        // The legacy size code is preferred when set.
        gdt.setSizeCode(prevSize.getLegacySizeCode() != null ? prevSize.getLegacySizeCode() : prevSize.getCode());
        // The grade code is only set when a previous quality is given.
        if (prevQuality != null)
            gdt.setGradeCode(prevQuality.getCode());
        gdt.setNumberOfWashings(ui.getWashesTotal());
        gdt.setAdminNr(we.getWearer().getCustomerEmployeeNumber());
        gdt.setDummyForPool(we.getWearer().isDummyForPool());
        gdt.setCustomerOwned(ui.isCustomerOwned());
        pdGDTransaction.create(trans, gdt);
    }

    
    @Override
    public ArrayList getEmploymentsWithGarmentDispenser(Transaction trans, long customerID, 
                String minGDCode, String maxGDCode) 
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Employments of the customer's wearers active today whose dispenser code lies between
            // minGDCode and maxGDCode, both included; the function is outer joined and the cost
            // center is the distribution point's.
            String sqlStatement = "select a.wearernumber,a.searchname, e.departmentnumber," + 
                " c.dispensernumber,b.cardnumber,a.sex, f.exportgdcode," +
                "a.dateinactive,f.code," + 
                " a.firstname, cs.costcenter_id, cs.code, a.dateactive, b.dispensecredit," +
                " b.wearerfunction_id, b.weareremployment_id , c.code , a.fullname," +
                " a.customeremployeenumber, a.wearer_id, d.distributionpointnumber" +
                "  from " + 
                "   weareremployment b left outer join wearerfunction f" +
                "                             on b.wearerfunction_id = f.wearerfunction_id " +
                "  , wearer a, garmentdispenser c ,distributionpoint d, department e, costcenter cs" +
                " where a.customer_id = ? and a.wearer_id = b.wearer_id" +
                " and b.garmentdispenser_id= c.garmentdispenser_id" + 
                " and b.distributionpoint_id = d.distributionpoint_id" +
                " and cs.costcenter_id = d.costcenter_id" +
                " and d.department_id = e.department_id" +
                " and c.code >= ? and c.code <= ?" +
                " and a.dateactive <= ? and a.dateinactive >= ?" +
        " order by a.wearernumber";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setString(2, minGDCode);
            stmt.setString(3, maxGDCode);
            // Today is bound for both ends of the active-date check.
            stmt.setDate(4, new java.sql.Date(System.currentTimeMillis()));
            stmt.setDate(5, new java.sql.Date(System.currentTimeMillis()));
            rs = stmt.executeQuery();
            ArrayList all = new ArrayList();
            while (rs.next()) {
                WearerEmployment we = new WearerEmployment(rs.getLong(16));
                //important: don't use setWearerID here!
                we.setWearer(new Wearer(rs.getLong(20)));
                we.getWearer().setWearerNumber(rs.getLong(1));
                we.getWearer().setSearchName(rs.getString(2));
                we.getWearer().setFullName(rs.getString(18));
                we.getWearer().setCustomerEmployeeNumber(rs.getString(19));
                we.setDistributionPoint(new DistributionPoint());
                we.getDistributionPoint().setDepartment(new Department());
                we.getDistributionPoint().getDepartment().setNumber(rs.getLong(3));
                we.setGarmentDispenser(new GarmentDispenser());
                we.getGarmentDispenser().setDispenserNumber(rs.getInt(4));
                we.getGarmentDispenser().setCode(rs.getString(17));
                we.setCardNumber(rs.getString(5));
                we.getWearer().setSex(rs.getString(6).charAt(0));
                we.getWearer().setDateInactive(rs.getDate(8));
                // The function ID is read only to test for NULL; the function shell carries only
                // code and export code.
                rs.getLong(15);
                if (!rs.wasNull()) {
                    WearerFunction wf = new WearerFunction();
                    wf.setCode(rs.getString(9));
                    wf.setExportGDCode(rs.getString(7));
                    we.setWearerFunction(wf); 
                } else 
                    we.setWearerFunction(null);
                we.getWearer().setFirstName(rs.getString(10));
                CostCenter cs = new CostCenter(rs.getLong(11));
                cs.setCode(rs.getString(12));
                we.getDistributionPoint().setCostCenter(cs);
                we.getWearer().setDateActive(rs.getDate(13));
                we.setDispenseCredit(rs.getInt(14));
                we.getDistributionPoint().setDistributionPointNumber(rs.getLong(21));
                all.add(we);
            }
            return all;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // Errors return null rather than an empty list.
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }             
    }

    
    /**
     * Gives back all non pool garments in circulation of GD
     */
    @Override
    public ArrayList getGarmentsInCirculation(Transaction trans, long customerID, 
            String minGDCode,  String maxGDCode, 
            Date fromIssueDate,Date toIssueDate) 
            throws ServerArchipelException {
        // includeAssigned false: only status code 20 is selected.
        return getGarmentsInCirculation(trans,customerID,minGDCode,maxGDCode,fromIssueDate,
                    toIssueDate,false);
    }

    
    @Override
    public ArrayList getGarmentsInCirculation(Transaction trans, long customerID, 
                    String minGDCode, String maxGDCode, Date fromIssueDate,Date toIssueDate, 
                    boolean includeAssigned)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Items of the customer's active wearers linked to an employment on a dispenser in the
            // code range, joined with inventory line, quality grade and the customer's dispenser
            // settings.
            String sqlStatement = "select " +
                "e.wearernumber,f.code,a.primaryid," + 
                "c.lastissuedate,g.code," +
                "v.dispensernumber," + 
                "i.newgarment,a.washestotal,s.secondaryid," + 
                "e.dummyforpool,t.interface, " +
               "e.searchname, I.CODE QCODE, WI.PERSONALIZEDGARMENT, " + 
                "V.CODE, "+
                " f.LEGACYPRODUCTCODE, g.LEGACYSIZECODE , e.customeremployeenumber, a.customerowned, a.poolitem " +
                " from uniqueitem a " + 
                "  left outer join secondaryuniqueitem s on s.uniqueitem_id = a.uniqueitem_id" +
                " ,uniqueitemnonpool b,uniqueitemfixedinfo c," +
                "weareremployment d,wearer e," + 
                "product f,sizedefinition g,status h, qualitygrade i, garmentdispenser v, customergarmentdispenser t," +
                " WEARERINVENTORY WI " + 
                "where " + 
                "a.uniqueitem_id = b.uniqueitem_id " + 
                "and b.uniqueitem_id = c.uniqueitem_id " +
                "and b.weareremployment_id = d.weareremployment_id " +
                "and d.garmentdispenser_id = v.garmentdispenser_id " +
                "and d.wearer_id = e.wearer_id " + 
                "and a.product_id = f.product_id " + 
                "and a.sizedefinition_id = g.sizedefinition_id " +
                "and a.status_id = h.status_id " +  
                "and c.qualitygrade_id = i.qualitygrade_id " + 
                "AND WI.WEARERINVENTORY_ID = B.WEARERINVENTORY_ID " +
                "and e.customer_id = ? " +
                "and t.customer_id = e.customer_id " +
                "and v.code >= ? and v.code <= ? " +
                "and e.dateactive <= ? and e.dateinactive >= ? ";
            // Four variants. With an issue-date range only status code 20 inside the range passes,
            // or with includeAssigned codes 20 or 30, where items without an issue date also pass.
            // Without a range only the status filter applies.
            if (fromIssueDate != null) {
                if (!includeAssigned) 
                    sqlStatement += " and h.code = ? and c.lastissuedate >= ? and c.lastissuedate <= ? ";
                else 
                    sqlStatement += " and (h.code = ? or  h.code = ?) and ((c.lastissuedate IS NULL) or (c.lastissuedate >= ? and c.lastissuedate <= ?)) ";
            }
            else {
                if (!includeAssigned)
                    sqlStatement+= " and h.code = ? ";
                else 
                    sqlStatement+= " and (h.code = ? or  h.code = ?)";
            }
            sqlStatement+= "order by e.wearernumber ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setString(2, minGDCode);
            stmt.setString(3, maxGDCode);
            stmt.setDate(4, new java.sql.Date(System.currentTimeMillis()));
            stmt.setDate(5, new java.sql.Date(System.currentTimeMillis()));
            // Bind positions follow the variant: with dates and includeAssigned, 6 and 7 are codes
            // 20 and 30 and 8 and 9 are the dates. toIssueDate is bound whenever fromIssueDate is
            // set, so both must be given together.
            if (fromIssueDate != null) {
                if (!includeAssigned) {
                    stmt.setString(6, "20");
                    stmt.setDate(7, fromIssueDate);
                    stmt.setDate(8, toIssueDate);
                }
                else {
                    stmt.setString(6, "20");
                    stmt.setString(7, "30");
                    stmt.setDate(8, fromIssueDate);
                    stmt.setDate(9, toIssueDate);
                }
            }
            else {
                if (!includeAssigned) 
                    stmt.setString(6, "20");
                else {
                    stmt.setString(6, "20");
                    stmt.setString(7, "30");
                }
            }
            rs = stmt.executeQuery();
            ArrayList all = new ArrayList();
            while (rs.next()) {
                UniqueItemNonPool ui = new UniqueItemNonPool();
                ui.setWearerEmployment(new WearerEmployment());
                ui.getWearerEmployment().setWearer(new Wearer());
                ui.getWearerEmployment().getWearer().setWearerNumber(rs.getLong(1));
                ui.getWearerEmployment().getWearer().setDummyForPool(rs.getString(10).equals("Y"));
                ui.getWearerEmployment().getWearer().setSearchName(rs.getString(12));
                ui.getWearerEmployment().getWearer().setCustomerEmployeeNumber(rs.getString(18));
                ui.setProduct(new Product());
                ui.setSizeDefinition(new SizeDefinition());
                
                ui.getProduct().setCode(rs.getString(2));
                ui.setPrimaryID(rs.getString(3));
                ui.setUniqueItemFixedInfo(new UniqueItemFixedInfo());
                ui.getUniqueItemFixedInfo().setLastIssueDate(rs.getDate(4));
                ui.getSizeDefinition().setCode(rs.getString(5));
                ui.getWearerEmployment().setGarmentDispenser(new GarmentDispenser());
                     ui.getWearerEmployment().getGarmentDispenser().setDispenserNumber(rs.getInt(6));
                ui.getWearerEmployment().getGarmentDispenser().setCode(rs.getString(15));
                ui.getUniqueItemFixedInfo().setQualityGrade(new QualityGrade());
                ui.getUniqueItemFixedInfo().getQualityGrade().setNewGarment(rs.getString(7).equals("Y"));
                ui.getUniqueItemFixedInfo().getQualityGrade().setCode(rs.getString(13));
                ui.setWashesTotal(rs.getInt(8));
                ui.setSecondaryID(rs.getString(9));
                ui.setGarmentSequenceNumber(rs.getInt(11));
                ui.setWearerInventory(new WearerInventory());
                ui.getWearerInventory().setPersonalizedGarment(rs.getString(14).equals("Y"));
                ui.getProduct().setLegacyProductCode(rs.getString(16));
                ui.getSizeDefinition().setLegacySizeCode(rs.getString(17));
                ui.setCustomerOwned(rs.getString(19).equals("Y"));
                ui.setPoolItem(rs.getInt(20));
                all.add(ui);
            }
            // Errors return null rather than an empty list.
            return all;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }             
    }

    
    @Override
    public long getWearerEmploymentIDWithGD(Transaction trans, long newWearerID) 
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Returns the first matching employment ID, -1 when there is none or on error; with
            // several, the query does not fix which one comes first.
            String sqlStatement = "select WE.WEAREREMPLOYMENT_ID from WEAREREMPLOYMENT WE "+
                        " where  WE.WEARER_ID = ? AND WE.GARMENTDISPENSER_ID is not null";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, newWearerID);
            rs = stmt.executeQuery();
            if (!rs.next())
                return -1;
            else 
                return rs.getLong(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return -1;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    
    /**
     * Checks if existing employment for a customer has a GD.
     */
    @Override
    public boolean existsEmploymentsWithGarmentDispenser(Transaction trans, long customerID)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // True when at least one employment of any wearer of the customer has a dispenser;
            // false also on error.
            String sqlStatement = "select count(*) from wearer a,weareremployment b where a.customer_id = ?" +
                        " and a.wearer_id = b.wearer_id and b.garmentdispenser_id is not null ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            if (!rs.next()) 
                return false;
            else 
                return rs.getLong(1) > 0;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }   
    }

    
    @Override
    public void createGDTransactionsProductWearerInventory(Transaction trans, WearerEmployment we, boolean delete) throws ServerArchipelException {
        // Without an inventory line every line of the employment gets a transaction.
        createGDTransactionsProductWearerInventory(trans, we, null, delete);
    }

    
    /**
     * Creates GD Transactions for wearer inventory
     */
    @Override
    public void createGDTransactionsProductWearerInventory(Transaction trans, WearerEmployment we, WearerInventory wi, boolean delete) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            // One row per inventory line of the employment, or only the given line when wi is set.
            String sqlStatement = "select p.code, nvl(s.legacysizecode, s.code), a.dispensecredit,a.changesperweek," + 
            "a.personalizedgarment, a.product_id" +
             " from wearerinventory a,product p, sizedefinition s where " +
             (wi == null? " a.weareremployment_id = ? " : " a.wearerinventory_id = ? ") +
                   "and a.product_id = p.product_id " +
                   "and a.sizedefinition_id = s.sizedefinition_id ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wi== null? we.getID() : wi.getID());
            rs = stmt.executeQuery();
            Wearer wearer = (Wearer) getSessionVariable("wearer", we.getWearer());
            while (rs.next()) {
                GDTransaction gdt = new GDTransaction();
                // The business unit is resolved per product for the wearer's customer.
                long buID = pdCustomerActivities.getProcessBUForProduct(trans, wearer.getCustomer().getID(), rs.getLong(6));
                gdt.setBusinessUnit(new BusinessUnit(buID));
                gdt.setCustomer(wearer.getCustomer());
                // delete selects type 52, otherwise type 50.
                if (delete)
                    gdt.setGdTransactionType(52);
                else
                    gdt.setGdTransactionType(50);
                gdt.setCreationDate(new java.sql.Timestamp(System.currentTimeMillis()));
                gdt.setStatus(getStatusNewGD());
                // Delete uses the previous dispenser's code, insert the current one, so the
                // matching one must be set.
                gdt.setGarmentDispenserCode(delete ? we.getPrevGarmentDispenser().getCode() 
                        : we.getGarmentDispenser().getCode());
                gdt.setWearerNumber(wearer.getWearerNumber());
                gdt.setWearerName(wearer.getFullName());
                gdt.setProductCode(rs.getString(1));
                gdt.setSizeCode(rs.getString(2));
                gdt.setCredit(rs.getInt(3));
                gdt.setChangesPerWeek(rs.getInt(4));
                gdt.setPersonalizedItem(rs.getString(5).equals("Y"));
                gdt.setDummyForPool(wearer.isDummyForPool());
                if (we.getDistributionPoint().getDepartment() != null && 
                        we.getDistributionPoint().getDepartment().getCostCenter() != null)
                    gdt.setCostCenterCode(we.getDistributionPoint().getDepartment().getCostCenter().getCode());
                gdt.setAdminNr(wearer.getCustomerEmployeeNumber());
                pdGDTransaction.create(trans, gdt);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    
    @Override
    public String getCostCenterCodeForInitialUpload(Transaction trans, long customerID, String gdCode, long wearerNumber) 
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Returns the cost center of the distribution point of the wearer on that dispenser;
            // an empty string when nothing matches or on error.
            String sqlStatement = "select c.code from weareremployment we, garmentdispenser gd, wearer w, distributionpoint dp," +
                " costcenter c where gd.customer_id = ?" + 
                " and gd.code = ?" + 
                "       and we.garmentdispenser_id = gd.garmentdispenser_id" +
                "       and we.wearer_id = w.wearer_id" +
                "       and w.wearernumber = ?" + 
                "       and we.distributionpoint_id = dp.distributionpoint_id" +
                "       and c.costcenter_id = dp.costcenter_id";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setString(2, gdCode);
            stmt.setLong(3, wearerNumber);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return "";
            } else 
                return rs.getString(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return "";
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    
    /**
     * Checks if a wearer is already assigned to a GD and a DP to which the assignment belongs.
     */
    @Override
    public long getDistributionPointNumberForExportToGD(Transaction trans, long customerID, String gdCode, long wearerNumber) 
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Returns the distribution point number of the wearer on that dispenser; 0 when
            // nothing matches or on error.
            String sqlStatement = "select dp.distributionpointnumber from weareremployment we, garmentdispenser gd, wearer w, distributionpoint dp" +
                " where gd.customer_id = ?" + 
                " and gd.code = ?" + 
                "       and we.garmentdispenser_id = gd.garmentdispenser_id" +
                "       and we.wearer_id = w.wearer_id" +
                "       and w.wearernumber = ?" + 
                "       and we.distributionpoint_id = dp.distributionpoint_id";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setString(2, gdCode);
            stmt.setLong(3, wearerNumber);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return 0;
            } else 
                return rs.getLong(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    
	@Override
	public void connectNotConnectedWearers(Transaction trans, long customerID, long garmentDispenserID) 
		throws ServerArchipelException
	{
		// make the connection between existing wearer employments and the garment dispenser
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// The dispenser is loaded once, and the same object is set on every employment connected
		// below.
		GarmentDispenser gd = new GarmentDispenser(garmentDispenserID);
		pdGarmentDispenser.loadInfo(trans, gd);
		
		// get all wearers that are not yet connected
		Date currentDate = new Date(System.currentTimeMillis());
		try {
			// Candidates are employments of the customer's active wearers (not inactive before
			// today and not starting after today) with neither dispenser nor locker, of wearers
			// with no employment on any dispenser at all.
			String sqlStatement = 
				"select w.wearer_id,we.weareremployment_id,w.wearernumber," +
				"w.fullname,w.dateactive,w.dateinactive,de.departmentnumber,w.sex," +
				"we.wearerfunction_id,w.dummyforpool, we.cardnumber,we.dispensecredit, " +
				"wf.exportgdcode,wf.code,w.customeremployeenumber " +
				"from " +
				"wearer w       " +
				",weareremployment we               " +
				"left outer join wearerfunction wf " +
				"on we.wearerfunction_id = wf.wearerfunction_id        " +
				", distributionpoint di, department de " +
				"where " +
				"w.customer_id = ? and " +
				"w.wearer_id = we.wearer_id and " +
				"not( w.dateinactive < ? or w.dateactive > ? ) and " +
				"we.distributionpoint_id = di.distributionpoint_id and " +
				"di.department_id = de.department_id and " +
				"nvl(we.garmentdispenser_id, 0) = 0 and " +
				"nvl(we.locker_id, 0) = 0 and " +
				"not exists (select a.weareremployment_id from weareremployment a " +
				"where a.wearer_id = w.wearer_id and a.garmentdispenser_id is not null) " +
				"order by w.wearer_id";
			stmt = con.prepareStatement(sqlStatement);
		  	stmt.setLong(1, customerID);
	        stmt.setDate(2, currentDate);
	        stmt.setDate(3, currentDate);
			rs = stmt.executeQuery();
			long prevID = 0;
			String sqlWhere = "";
			ArrayList employments = new ArrayList();
			while(rs.next()) {
				long id = rs.getLong(1);
				// Rows are ordered by wearer and only the first employment of each wearer is
				// taken. Wearer 7 with employments 70 and 71 and wearer 9 with employment 90 give
				// the ID list "70,90".
				if(id != prevID) {
					prevID = id;
					if(!sqlWhere.equals("")) {
						sqlWhere += ",";
					}
					sqlWhere += String.valueOf(rs.getLong(2));
					WearerEmployment we = new WearerEmployment(rs.getLong(2));
					Wearer w = new Wearer(id);
					w.setWearerNumber(rs.getLong(3));
					w.setFullName(rs.getString(4));
					w.setDateActive(rs.getDate(5));
					w.setDateInactive(rs.getDate(6));
					we.setDistributionPoint(new DistributionPoint());
					we.getDistributionPoint().setDepartment(new Department());
					we.getDistributionPoint().getDepartment().setNumber(rs.getInt(7));
					w.setSex(rs.getString(8).charAt(0));
					long wf_id = rs.getLong(9);
		  	  	  	if(rs.wasNull()) {
		  	  	  	  	we.setWearerFunction(null);
		  	  	  	}
		  	  	  	else {
		  	  	  	  	we.setWearerFunction(new WearerFunction(wf_id));
		  	  	  	  	we.getWearerFunction().setExportGDCode(rs.getString(13));
		  	  	  	  	we.getWearerFunction().setCode(rs.getString(14));
		  	  	  	}
					w.setDummyForPool((rs.getString(10).equals("Y")?true:false));
		  	  	  	we.setCardNumber(rs.getString(11));
		  	  	  	we.setDispenseCredit(rs.getInt(12));
		  	  	  	w.setCustomer(new Customer(customerID));
		  	  		w.setCustomerEmployeeNumber(rs.getString(15));	
		  	  		we.setWearer(w);
		  	  		we.setGarmentDispenser(gd);
		  	  		we.setDeliveryPoint(null);
					employments.add(we);
						  	  		
				}
			}
			// The query statement is closed before the variables are reused for the update.
			DbUtils.close(rs, stmt);
			// Without candidates nothing is updated and no transactions are made.
			if(sqlWhere.equals("")) {
				return;
			}			
			// connect these wearers to the selected GD
		    sqlStatement = "update weareremployment set " +
				"garmentdispenser_id = ?, " +
				"deliverypoint_id = null, " +
				"systemuser_id = ?, " +
				"timestamp = ? " +
		        "where weareremployment_id in "; 
			// The IDs are numbers read from the database and written straight into the IN list.
			sqlStatement += "(" + sqlWhere + ")";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, garmentDispenserID);
		  	// The system user comes from the session's user profile here, not from the
		  	// transaction.
		  	stmt.setLong(2, getSession().getSysUserProfile().getID());
		  	stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
		  	stmt.executeUpdate();
		  	Iterator it = employments.iterator();
		  	while(it.hasNext()) {
		  		// Per employment, in this order: session wearer, employment transaction with
		  		// insert false (type 14), inventory lines (type 50), then issue transactions for
		  		// its items (type 20).
		  		WearerEmployment we = (WearerEmployment)it.next();
		  		// we should also create inventory for that wearer employment
		  		setWearer(we.getWearer());
		  		createGDTransactionsForInsert(trans, we, false);
		        createGDTransactionsProductWearerInventory(trans, we, false);
		        createGDTransactionsIssueUniqueItems(trans, we);
		  	}
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public ArrayList getCollectionForWEB(Transaction trans, long wearerID) 
		throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
	    try {
            // Employments of one wearer with function and locker outer joined, in sequence order.
            String sqlStatement =
                "select WE.WEAREREMPLOYMENT_ID, WE.SEQUENCENUMBER, WE.DISTRIBUTIONPOINT_ID, "+
                "DIP.DISTRIBUTIONPOINTNUMBER, DIP.DESCRIPTION, DIP.DEPARTMENT_ID, "+
                "DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION, WE.WEARERFUNCTION_ID, "+
                "WF.CODE, WF.DESCRIPTION, WE.GARMENTDISPENSER_ID, L.LOCKER_ID, L.DELIVERYPOINT_ID, "+
                "DIP.COSTCENTER_ID "+
                "from "+
                "WEAREREMPLOYMENT WE LEFT OUTER JOIN WEARERFUNCTION WF ON WE.WEARERFUNCTION_ID = WF.WEARERFUNCTION_ID "+
                "LEFT OUTER JOIN LOCKER L ON WE.LOCKER_ID = L.LOCKER_ID, "+
                "DISTRIBUTIONPOINT DIP, "+
                "DEPARTMENT DEP "+
                "where "+
                "WE.WEARER_ID = ? and "+
                "WE.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and "+
                "DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID "+
                "order by WE.SEQUENCENUMBER ";
	      	stmt = con.prepareStatement(sqlStatement);
	    	stmt.setLong(1, wearerID);
	    	rs = stmt.executeQuery();
	    	al = new ArrayList(rs.getFetchSize());
	      	while(rs.next()) {
	      		WearerEmployment wemp = new WearerEmployment(rs.getLong(1));
	      		wemp.setSequenceNumber(rs.getShort(2));
	      		wemp.setDistributionPoint(new DistributionPoint(rs.getLong(3)));
	      		wemp.getDistributionPoint().setDistributionPointNumber(rs.getLong(4));
	      		wemp.getDistributionPoint().setDescription(rs.getString(5));
	      		wemp.getDistributionPoint().setDepartment(new Department(rs.getLong(6)));
	      		wemp.getDistributionPoint().getDepartment().setNumber(rs.getLong(7));
	      		wemp.getDistributionPoint().getDepartment().setDescription(rs.getString(8));
                // The same wearer is loaded again for every row, and each employment gets its own
                // wearer object.
                Wearer wearer = new Wearer(wearerID);
                pdWearer.loadInfo(trans, wearer);
                wemp.setWearer(wearer);
	      		long id = rs.getLong(9);
	      	    if(!rs.wasNull()) {
	      	  	   wemp.setWearerFunction(new WearerFunction(id));
	      	       wemp.getWearerFunction().setCode(rs.getString(10));
	      	       wemp.getWearerFunction().setDescription(rs.getString(11));
	      	    }
	      	    id = rs.getLong(12);
	      	    if(!rs.wasNull()) {
	      	       wemp.setGarmentDispenser(new GarmentDispenser(id));
	      	       pdGarmentDispenser.loadInfo(trans, wemp.getGarmentDispenser());
	      	       // Dispenser and locker delivery points get a full load, not loadInfo.
	      	       pdDeliveryPoint.load(trans, wemp.getGarmentDispenser().getDeliveryPoint());
	      	    }
	      	    id = rs.getLong(13);
	      	    if(!rs.wasNull()) {
	      	       wemp.setLocker(new Locker(id));
	      	       wemp.getLocker().setDeliveryPoint(new DeliveryPoint(rs.getLong(14)));
	      	       pdDeliveryPoint.load(trans, wemp.getLocker().getDeliveryPoint());
	      	    }
	      	    id = rs.getLong(15);
        		// The distribution point's cost center is always loaded; a NULL COSTCENTER_ID
        		// reads as 0.
        		wemp.getDistributionPoint().setCostCenter(new CostCenter(id));	      	    
        		pdCostCenter.load(trans, wemp.getDistributionPoint().getCostCenter());
	      	    al.add(wemp);
			}
		} catch(Exception e) {
				ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs,stmt);
		}
		return al;
	}

	@Override
	public void renumberEmployments(Transaction trans, long wearerID, short sequenceNumber)  
		throws ServerArchipelException
	{
        // shifts down the sequence numbers of the wearer's employments above the given one
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try {
            String sqlStatement =
                "update weareremployment " +
	    		" set sequencenumber = sequencenumber - 1, " + 
	    		"SYSTEMUSER_ID = ? , TIMESTAMP = ? " +
		        "where wearer_id = ? and sequencenumber > ?";
     	    // Call it after the employment with this number is gone, otherwise the first shifted
     	    // employment takes the same number. Numbers 1, 2, 3 and 4 become 1, 2 and 3 once 2 has
     	    // been removed.
     	    stmt = con.prepareStatement(sqlStatement);
     	  	stmt.setLong(1, trans.getSysUserID());
		    stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
     	    stmt.setLong(3, wearerID);
     	    stmt.setShort(4, sequenceNumber);
     	    stmt.executeUpdate();
     	    stmt.close();
     	    // also update the sequencenumber in the weareremployment_link table
     	    sqlStatement =
                "update weareremployment_link wel" +
	    		" set wel.sequencenumber = wel.sequencenumber - 1, " + 
	    		"wel.SYSTEMUSER_ID = ? , wel.TIMESTAMP = ? " +
		        "where exists " +
		        "   (select 1 " +
		        "   from weareremployment we " +
		        "   where wel.weareremployment_id = we.weareremployment_id " + 
		        "    and we.wearer_id = ? " +
		        "    and wel.sequencenumber > ?)";
     	    // Link rows are found through their employment, so a link detached by removeLink
     	    // (employment ID NULL) keeps its number.
     	    stmt = con.prepareStatement(sqlStatement);
     	  	stmt.setLong(1, trans.getSysUserID());
		    stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
     	    stmt.setLong(3, wearerID);
     	    stmt.setShort(4, sequenceNumber);
     	    stmt.executeUpdate();     	     
     	}
     	catch (Exception e) {
				ExceptionHandlerServer.handle(e);
		}
		finally {
	        try {
	        	DbUtils.close(stmt);
	        }
	        catch(Exception e) {
	        	ExceptionHandlerServer.handle(e);
	        }
		}
	}

		
		@Override 
	public void updateInfoForSetLockerToFree(Transaction trans, long lockerID)
		throws ServerArchipelException
	{
		// free the locker and fall back to the delivery point of the distribution point
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
        try {
            String sqlStatement =
            	"UPDATE WEAREREMPLOYMENT SET LOCKER_ID = NULL, " + 
            	"DELIVERYPOINT_ID = (SELECT DISTRIBUTIONPOINT.DELIVERYPOINT_ID " + 
            	"FROM DISTRIBUTIONPOINT " + 
            	"WHERE DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID = WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID), " +
	    		"SYSTEMUSER_ID = ? , TIMESTAMP = ? WHERE LOCKER_ID = ? ";	
            // Every employment on the locker is updated in one statement; the correlated subquery
            // takes the delivery point from each employment's own distribution point.
            stmt = con.prepareStatement(sqlStatement);
		  	stmt.setLong(1, trans.getSysUserID());
		  	stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
		  	stmt.setLong(3, lockerID);
		  	stmt.executeUpdate();
        }
        catch (Exception e) {
	    	ExceptionHandlerServer.handle(e);
        }
        finally {
        	DbUtils.close(stmt);
        }
        	
	}

	@Override
	public void updateInfoForSetExternalLockerToFree(Transaction trans, long externalLockerID)
		throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
        try {
            String sqlStatement =
            	"UPDATE WEAREREMPLOYMENT SET LOCKER_ID = NULL, EXTERNALLOCKER_ID = NULL, " +
            	"DELIVERYPOINT_ID = (SELECT DISTRIBUTIONPOINT.DELIVERYPOINT_ID " + 
            	"FROM DISTRIBUTIONPOINT " + 
            	"WHERE DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID = WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID), " +
	    		"SYSTEMUSER_ID = ? , TIMESTAMP = ? WHERE LOCKER_ID = ? OR EXTERNALLOCKER_ID = ? ";	
            // Employments holding the ID either as locker or as external locker are matched and
            // both columns are cleared, so a match on the external locker also removes that
            // employment's regular locker.
            stmt = con.prepareStatement(sqlStatement);
		  	stmt.setLong(1, trans.getSysUserID());
		  	stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
		  	stmt.setLong(3, externalLockerID);
		  	stmt.setLong(4, externalLockerID);
            
		  	stmt.executeUpdate();
        }
        catch (Exception e) {
	    	ExceptionHandlerServer.handle(e);
        }
        finally {
        	DbUtils.close(stmt);
        }
	}

	@Override
	public boolean isAllInvetoryLinesWithPersonalizedGarments(Transaction trans, long custNr, long wearerNr)
	  	throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
        try {
            // Returns true only when the wearer has no non-personalized inventory lines ('N') and at
            // least one personalized line ('Y'). Any 'N' line, or no 'Y' lines, gives false.
            String sqlStatement =
        		"select count(*) from wearerinventory wi where wi.weareremployment_id in " +
        		"       (select we.weareremployment_id from weareremployment we, wearer w, customer c " +
        		"              where we.wearer_id = w.wearer_id " +
        		"              and w.customer_id = c.customer_id " +
        		"              and c.customernumber = ? and w.wearernumber = ?) " +
        		"      and wi.personalizedgarment = 'N' ";
            stmt = con.prepareStatement(sqlStatement);
		  	// Customer and wearer are identified by their numbers, not by their IDs.
		  	stmt.setLong(1, custNr);
		  	stmt.setLong(2, wearerNr);
			rs = stmt.executeQuery();
			if(rs.next()) {
				int welN = rs.getInt(1);
				if(welN > 0) {
					return false;
				}
			}
		    DbUtils.close(rs, stmt);
			sqlStatement =
		        		"select count(*) from wearerinventory wi where wi.weareremployment_id in " +
		        		"       (select we.weareremployment_id from weareremployment we, wearer w, customer c " +
		        		"              where we.wearer_id = w.wearer_id " +
		        		"              and w.customer_id = c.customer_id " +
		        		"              and c.customernumber = ? and w.wearernumber = ?) " +
		        		"      and wi.personalizedgarment = 'Y' ";
		    stmt = con.prepareStatement(sqlStatement);
			  	stmt.setLong(1, custNr);
			  	stmt.setLong(2, wearerNr);
			rs = stmt.executeQuery();
		    int welY = 0;
			if(rs.next()) {
		   		welY = rs.getInt(1);
			    if(welY == 0) {
			    	return false;
			    }
		    }
			if(welY > 0) {
				return true;
			}
			return false;
        }
        catch (Exception e) {
	    	// Errors end in the final return of false.
	    	ExceptionHandlerServer.handle(e);
        }
        finally {
        	DbUtils.close(rs, stmt);
        }
        return false;		
	}

	@Override
	public Date getWearerDateInactive(Transaction trans, long wearerEmploymentID)
		throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
        try {
            // Returns the wearer's inactive date; null when no row is found or on error.
            String sqlStatement =
            	"select w.dateinactive from weareremployment we, wearer w " +
            	"where we.weareremployment_id = ? " +
            	"and we.wearer_id = w.wearer_id ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearerEmploymentID);
            rs = stmt.executeQuery();
            if(rs.next()) {
            	return rs.getDate(1);
            }
        }
        catch(Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return null;
	}

	@Override	
	public WearerEmployment getMinOrMaxWearerEmployment(Transaction trans, long customerID, boolean min)
		throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		WearerEmployment we = null;
		// The direction is one of two fixed words, so only asc or desc ever enters the SQL.
		String orderBy = (min ? "asc" : "desc");
		try {
			stmt = con.prepareStatement("select we.weareremployment_id, w.wearer_id, we.sequencenumber, " +
					"       w.wearernumber, w.searchname, w.fullname " +
					" from weareremployment we, wearer w " +
					" where we.wearer_id = w.wearer_id and w.customer_id = ? " +
					" order by w.wearernumber " + orderBy + ", we.sequencenumber " + orderBy);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			if(rs.next()) {
				we = new WearerEmployment(rs.getLong(1));
				we.setWearer(new Wearer(rs.getLong(2)));
				we.setSequenceNumber((short)rs.getInt(3));
				we.getWearer().setWearerNumber(rs.getLong(4));
				we.getWearer().setSearchName(rs.getString(5));
				we.getWearer().setFullName(rs.getString(6));
			}
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return we;
	}

	
	@Override
	public WearerEmployment getWearerEmploymentForMovingUniqueItems(Transaction trans, long wearerEmploymentID)
		throws ServerArchipelException
	{
		final Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		WearerEmployment we = new WearerEmployment(wearerEmploymentID);
		try {
			// loadInfo fills the base row; the related objects are then loaded in full.
			loadInfo(trans, we);
			pdDistributionPoint.loadInfo(trans, we.getDistributionPoint());
			pdDepartment.loadInfo(trans, we.getDistributionPoint().getDepartment());
			if(we.getWearerFunction() != null) {
				pdWearerFunction.loadInfo(trans, we.getWearerFunction());
			}
			if(we.getDeliveryPoint() != null) {
				pdDeliveryPoint.loadInfo(trans, we.getDeliveryPoint());
			}
			if(we.getLocker() != null) {
				pdLocker.loadInfo(trans, we.getLocker());
			}
			if(we.getGarmentDispenser() != null) {
				pdGarmentDispenser.loadInfo(trans, we.getGarmentDispenser());
			}
			// Counts non-pool unique items and non-unique items on the employment's inventory
			// lines; either count above zero sets existUniqueItemNonPool.
			String sqlStatement = " select w.wearer_id, w.wearernumber, w.fullname, \n" +
					"        c.customer_id, c.customerrelated, c.customernumber, c.name, w.dummyforpool, \n" +
					" \t\t\t w.customeremployeenumber \n" +
					"      , (SELECT count(1) FROM uniqueitemnonpool uin \n" +
			        "        WHERE uin.weareremployment_id = WEMP.Weareremployment_Id)\n" +
			        "     , (SELECT count(1) FROM nonuniqueitem nui, wearerinventory wi \n" +
			        "        WHERE nui.wearerinventory_id = wi.wearerinventory_id \n" +
			        "              AND wi.weareremployment_id = WEMP.Weareremployment_Id) \n" +
					" from WEAREREMPLOYMENT WEMP, wearer w, customer c \n" +
					"  where WEMP.WEAREREMPLOYMENT_ID = ? and WEMP.wearer_id = w.wearer_id" +
					" and w.customer_id = c.customer_id ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, we.getID());
			rs = stmt.executeQuery();
			if(rs.next()) {
				idx = 1;
				// The wearer set by loadInfo is replaced by a new one carrying these columns and
				// its customer.
				we.setWearer(new Wearer(rs.getLong(idx++)));
				we.getWearer().setWearerNumber(rs.getLong(idx++));
				we.getWearer().setFullName(rs.getString(idx++));
				we.getWearer().setCustomer(new Customer(rs.getLong(idx++)));
				we.getWearer().getCustomer().setCustomerRelated(rs.getInt(idx++));
				we.getWearer().getCustomer().setNumber(rs.getLong(idx++));
				we.getWearer().getCustomer().setName(rs.getString(idx++));
				we.getWearer().setDummyForPool("Y".equals(rs.getString(idx++)));
				we.getWearer().setCustomerEmployeeNumber(rs.getString(idx++));

				long noOfUniqueItems = rs.getLong(idx++);
				if (rs.wasNull()) {
					noOfUniqueItems = 0;
				}
				long noOfNonUniqueItems = rs.getLong(idx++);
				if (rs.wasNull()) {
					noOfNonUniqueItems = 0;
				}
				we.setExistUniqueItemNonPool((noOfUniqueItems > 0) || (noOfNonUniqueItems > 0));
			}
		}
		catch(SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return we;
	}

	@Override
	public ArrayList getAllWearersForExtendedSearch(Transaction trans, SelectionCriteria sc) throws ServerArchipelException
	{
		// Business unit rights are checked by default and inventories are not loaded.
		return getAllWearersForExtendedSearch(trans, sc, true);
	}

	@Override
	public ArrayList getAllWearersForExtendedSearch(Transaction trans, SelectionCriteria sc, 
			boolean checkBusinessUnitPerUserGroup) throws ServerArchipelException
	{
		// Inventories are not loaded, so the result holds one ExtendedWearerSearch per employment.
		return getAllWearersForExtendedSearch(trans, sc, checkBusinessUnitPerUserGroup, false);
	}

	/**
	 * Method ArrayList getAllWearersForExtendedSearch(
	 *  Transaction trans, 
	 *  SelectionCriteria sc,
	 *  boolean checkBusinessUnitPerUserGroup, 
	 *  boolean loadInventories)
	 * 
	 * Receives all the data of Wearer, WearerEmployment into ExtendedWearerSearch;
	 * also the data of WearerInventory can be retrieved together with all searched WearerEmployment
	 *        
	 * @param trans the transaction to query in
	 * @param sc the selection criteria, may be null
	 * @param checkBusinessUnitPerUserGroup whether changes are allowed by the business units of the user group
	 * @param loadInventories whether the wearer inventories are loaded as well
	 * @return ExtendedWearerInventorySearch objects when loadInventories is set, otherwise ExtendedWearerSearch objects
	 * @throws ServerArchipelException
	 */
	@Override
	public ArrayList getAllWearersForExtendedSearch(
			Transaction trans, SelectionCriteria sc, boolean checkBusinessUnitPerUserGroup, boolean loadInventories) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList all = new ArrayList();
		ArrayList allWI = new ArrayList();
		// The base SELECT has 49 columns, so inventory columns start at 50, or at 51 when the
		// business unit column is added.
		int COL_START_WEARERiNVENTORY_COLUMNS;
		try
		{

			WearerEmployment we = null; 
			ExtendedWearerSearch ews = null;
			WearerInventory wearerInventory = null;
			ExtendedWearerInventorySearch ewsWI = null;
			SelectionCriteria.ConditionObject co = null;
			long id = -1L;
			long prevWearerID = -1L;
			long noOfWorkOrdersPerWearer = 0;
			Date currentDate = new Date(System.currentTimeMillis());
			
			String sqlStatement = "", sql1 = "";
			int idx = 1; 

			String sqlSelect = "" , sqlFrom = "" , sqlWhere = "", sqlOrderBy = "";
			String sqlSelectWI = "" , sqlFromWI = "" , sqlWhereWI = "", sqlOrderByWI = "";
			//start position of columns for wearerinventory
			COL_START_WEARERiNVENTORY_COLUMNS = 50 ; 
			
			sqlSelect = 
				  "select we.weareremployment_id, we.sequencenumber, \n"
				+ "       we.wearerfunction_id, wf.code, wf.description, \n"
				+ "       we.distributionpoint_id, dip.distributionpointnumber, dip.description, \n"
				+ "       dip.department_id, dep.departmentnumber, dep.description, \n"
				+ "       we.flag_id, wef.code, \n"
				+ "       (select flgd.description from flag_desc flgd where flgd.flag_id = wef.flag_id and flgd.language_id = ?), \n"
				+ "       we.locker_id, l.bank, l.locker, \n"
				+ "       we.garmentdispenser_id, gd.code, gd.description, \n"
				+ "       w.wearer_id, w.wearernumber, w.searchname, w.fullname, w.customeremployeenumber, \n"
				+ "       w.dateactive, w.dateinactive, w.dummyforpool, \n"
				+ "       w.flag_id, wflg.code, \n"
				+ "       (select flgd.description from flag_desc flgd where flgd.flag_id = wflg.flag_id and flgd.language_id = ?), \n"
				+ "       c.customer_id, c.customernumber, c.searchname, c.name, \n"
				+ "       c.visitaddress_id, c.active, c.dateactive, c.dateinactive, \n"
				+ "       c.phoneno, c.garmentrentspecification, \n"
				+ "       c.defaultbusinessunit_id, b.code, b.description, \n"
				+ "       p.plant_id, p.code, p.name, \n"
				+ "       we.systemuser_id, we.timestamp \n"
				;
			
			// The extra column is the business unit of the user's group equal to the customer's
			// default business unit, or NULL; the system user ID is written into the SQL as a
			// number.
			if ( checkBusinessUnitPerUserGroup == true ) 
			{
				sqlSelect += " , (select min(bu.businessunit_id) from businessunitsperusergroup bu, systemuser sysu \n"+
						    "    where bu.usergroup_id = sysu.usergroup_id \n"+
						    "          and sysu.systemuser_id = "+ trans.getSysUserID() +" \n"+
						    "          and bu.businessunit_id = c.defaultbusinessunit_id) " ;
				COL_START_WEARERiNVENTORY_COLUMNS++;
			}
		
			sqlFrom =  "from weareremployment we left outer join locker l on l.locker_id = we.locker_id \n"+
	                   "                         left outer join garmentdispenser gd on gd.garmentdispenser_id = we.garmentdispenser_id \n" + 
		               "                         left outer join flag wef on wef.flag_id = we.flag_id \n" +
		               "                         left outer join wearerfunction wf on we.wearerfunction_id = wf.wearerfunction_id \n" +
		               "     , distributionpoint dip, costcenter cc, department dep \n"+
		               "     , wearer w left outer join flag wflg on wflg.flag_id = w.flag_id \n"+
		               "     , customer c, businessunit b, plant p \n";

		  sqlWhere = "where we.distributionpoint_id = dip.distributionpoint_id \n"+
		               "      and dip.department_id = dep.department_id \n"+
		               "      and dip.costcenter_id = cc.costcenter_id \n"+
		               "      and we.wearer_id = w.wearer_id \n"+
		               "      and w.customer_id = c.customer_id \n"+
		               "      and c.defaultbusinessunit_id = b.businessunit_id \n"+
		               "      and b.plant_id = p.plant_id \n" ;
		 
		  sqlOrderBy = " order by b.code, c.customernumber, w.wearernumber, we.sequencenumber " ;
    	  
   	  // The inventory parts add one row per inventory line; since those joins are inner,
   	  // employments without inventory lines are then left out.
   	  if ( loadInventories == true )
   	  {
   		  
	  sqlSelectWI = "" + 
	  "       , wy.wearerinventory_id, wy.maxinventory, wy.maxfreeofcharge \n" +
	  "       , wy.freeofchargeqty, wy.circinventory, wy.changesperweek \n" +
	  "       , wy.product_id, prod.code \n" +
	  "       , (select prodd.description from product_desc prodd where prodd.product_id = prod.product_id and prodd.language_id = ?) \n" +
	  "       , wy.sizedefinition_id, sdf.code \n" +
	  "       , (select sdfd.description from sizedefinition_desc sdfd where sdfd.sizedefinition_id = sdf.sizedefinition_id and sdfd.language_id = ?) \n" +
	  "       , wy.finishingmethod_id, fm.code \n" +
	  "       , (select fmd.description from finishingmethod_desc fmd where fmd.finishingmethod_id = fm.finishingmethod_id and fmd.language_id = ?) \n" +
	  "       , q.qualitygrade_id, q.code \n" +
	  "       , (select qd.description from qualitygrade_desc qd where qd.qualitygrade_id = q.qualitygrade_id and qd.language_id = ?) \n" +
	  "       , wy.emblemtemplate_id, ebt.code, ebt.description \n" +
	  "       , wy.dateactive, wy.dateinactive \n" +
	  "       , wy.swingsuitstatus \n" +
	  "       , wy.season_id, season.code \n" +
	  "       , (select sstd.description from seasontype_desc sstd where sstd.seasontype_id = season.seasontype_id and sstd.language_id = ?) \n" +
	  "       , wy.returnedqty \n" +
	  "        , wy.personalizedgarment, wy.remark, wy.dispensecredit \n" +
	  "       , wy.qtytobereturnedreplacement, wy.qtytobereturneddecreasemax \n" +
	  "       , wy.temporaryrentstopstartdate, wy.temporaryrentstopenddate \n" +
	  "       , wy.systemuser_id, wy.timestamp \n  \n " ;  
	  
		   sqlFromWI = "" +  
		   "       , wearerinventory wy \n" + 
	 	   "            left outer join qualitygrade q on wy.specialgrade_id = q.qualitygrade_id \n" +
	 	   "            left outer join emblemtemplate ebt on wy.emblemtemplate_id = ebt.emblemtemplate_id \n" +
	 	   "            left outer join season on wy.season_id = season.season_id \n" +
	 	   "       , product prod, sizedefinition sdf, finishingmethod fm \n " ;
					
		   sqlWhereWI = "" + 
	 	    "      and we.weareremployment_id = wy.weareremployment_id \n" +
	        "      and wy.product_id = prod.product_id \n" +
	        "       and wy.sizedefinition_id = sdf.sizedefinition_id \n" +
	        "      and wy.finishingmethod_id = fm.finishingmethod_id \n " ;
			
	  
	  sqlOrderByWI = " , p.code, sdf.code, fm.code " ;
	  
   	  }
   	  
			/*
			 * filter search for business unit selection or not
			 */
			long buID = -1L;
			int buFunction = -1;
			// A null criteria becomes an empty one; the EXTSRCH_ conditions handled below are
			// removed from it, which changes the caller's object.
			if ( sc == null ) sc = new SelectionCriteria();
			co = sc.getConditionForField( "EXTSRCH_BUSINESSUNIT" );
			if ( co != null )
			{
			    // The business unit condition needs a companion EXTSRCH_BUSINESSUNIT_FUNCTION
			    // condition, read right after it.
			    buID = ((Long)co.value).longValue();
			    sc.removeCondition( co );

			    co = sc.getConditionForField( "EXTSRCH_BUSINESSUNIT_FUNCTION" );
			    buFunction = ((Integer)co.value).intValue();
			    sc.removeCondition( co );
			}
			
			// The business unit ID is written into the SQL as a number; a function value other
			// than 1, 2 or 3 adds nothing.
			if ( buID > 0 )
			{
			    sql1 = "";
			    switch ( buFunction )
			    {
					// process or invoice business unit
					case 1: 
					    sql1 = " and exists"+
					    "(select ca.activity_id "+
					    "     from customeractivities ca where ca.customer_id = c.customer_id and "+
					    "     (ca.processbusinessunit_id = "+ buID +" or ca.invoicebusinessunit_id = "+ buID +")) ";
					    break;
					// process business unit
					case 2: 
					    sql1 = " and exists"+
					    "(select ca.activity_id "+
					    "     from customeractivities ca where ca.customer_id = c.customer_id and "+
					    "     ca.processbusinessunit_id = "+ buID +") ";
					    break;
					// invoice business unit
					case 3: 
					    sql1 = " and exists"+
					    "(select ca.activity_id "+
					    "     from customeractivities ca where ca.customer_id = c.customer_id and "+
					    "     ca.invoicebusinessunit_id = "+ buID +") ";
					    break;
			    }
			    if ( sql1 != null ) sqlWhere += sql1;
			}
			
			
			/*
			 * extra where condition on customer, debtor, master account, common customer or other customer
			 */
			 long customerID = -1L;
			int customerFunction = -1;
			co = sc.getConditionForField( "EXTSRCH_CUSTOMER" );
			if ( co != null )
			{
			    customerID = ((Long)co.value).longValue();
			    sc.removeCondition( co );	
			    
			    co = sc.getConditionForField( "EXTSRCH_CUSTOMER_FUNCTION" );
			    customerFunction = ((Integer)co.value).intValue();
			    sc.removeCondition( co );
			}
			
			// Customer function 1 filters on the customer and takes optional department and
			// delivery point conditions; functions 2–5 compare the ID with the debtor, master
			// account, common customer or other customer column.
			if ( customerID > 0 )
			{
			    sql1 = "";
			    switch ( customerFunction )
			    {
				case 1: 
				    sql1 = sql1 +" and c.customer_id = "+ customerID +" \n" ;
				    
				    
				    co = sc.getConditionForField( "EXTSRCH_DEPARTMENT" );
				    if ( co != null )
				    {
				    	long departmentID = ((Long)co.value).longValue();
				    	sql1 = sql1 +" and dep.department_id = "+ departmentID +" \n" ;
				    	sc.removeCondition( co );	
				    }
	
				    co = sc.getConditionForField( "EXTSRCH_DELIVERYPOINT" );
				    if ( co != null )
				    {
					long deliveryPointID = ((Long)co.value).longValue();
					// The delivery point matches the employment's own, its locker's or its
					// dispenser's.
					sql1 = sql1 +" and (we.deliverypoint_id = "+ deliveryPointID +" "+
						" or l.deliverypoint_id = "+ deliveryPointID +" "+
						" or gd.deliverypoint_id = "+ deliveryPointID +") \n" ;
					sc.removeCondition( co );				
				    }
				    
				    break;
				case 2:
				    sql1 = " and c.debtor_id = "+ customerID +" \n";
				    break;
				case 3:
				    sql1 = " and c.masteraccount_id = "+ customerID +" \n" ;
				    break;
				case 4:
				    sql1 = " and c.commoncustomer_id = "+ customerID +" \n" ;
				    break;
				case 5:
				    sql1 = " and c.othercustomer_id = "+ customerID +" \n" ;
				    break;
			    }
			    if ( sql1 != null ) sqlWhere += sql1;
			}
			
			
			boolean filterForActiveWearers = false;
			/*
			 * For routines that need only Wearers that are active today:
			 * DateActive <= today < DateInactive
			 * 
			 * if this SELECTIONCRITERIA field is in the clause, then 
			 * only those wearers are loaded that are active 
			 * (which date is between the datefrom and dateto)
			 */
			co = sc.getConditionForField( "EXTSRCH_ACTIVEWEARERS" );
			if ( co != null )
			{
			    // Active wearers have an active date on or before today and an inactive date
			    // strictly after today; the two dates are bound later.
			    sql1 = " and w.dateactive <= ? and w.dateinactive > ? \n";			    
			    filterForActiveWearers = true;
			    
			    if ( sql1 != null ) sqlWhere += sql1;
			    sc.removeCondition( co );
			}			
	
			boolean filterForWearerFlag = false;
			/*
			 * flag selection: the flag of the wearer or of the wearer employment,
			 * started on or before today
			 */
			co = sc.getConditionForField( "EXTSRCH_WEARERFLAG" );
			if ( co != null )
			{
			    long flagID = ((Long)co.value).longValue();
				// The flag ID is written into the SQL; the two start-date placeholders are bound
				// later with today.
				sql1 = " and ((w.flag_id = "+ flagID +" and w.flagstartdate <= ?) "+
					     "      or (we.flag_id = "+ flagID +" and we.flagstartdate <= ?)) \n";
				filterForWearerFlag = true;
			    if ( sql1 != null ) sqlWhere += sql1;
			    sc.removeCondition( co );	
			}
			
			/*
			 * only wearer employments that have outstanding workorders
			 * if clause omitted then no outstanding workorder check is done
			 */
			co = sc.getConditionForField( "EXTSRCH_OUTSTANDING_WORKORDERS" );
			if ( co != null )
			{
			    // Work orders count as outstanding when their status code is none of 05, 30 and
			    // 40; the link ID column is compared with the employment ID, which createLink
			    // keeps equal.
			    sql1 = " and exists (select wo.workorder_id from workorder wo, status st \n"+
		         "            where wo.status_id = st.status_id \n"+
		         "                  and wo.weareremployment_link_id = we.weareremployment_id \n"+
		         "                  and st.code <> '05' "+
		         "                  and st.code <> '30' "+
		         "                  and st.code <> '40') \n";
				
			    if ( sql1 != null ) sqlWhere += sql1;
			    sc.removeCondition( co );	
			}
			 
		// The remaining conditions become SQL only now, after the handled ones have been removed.
		String sqlWhereSc =	getSQLWhere( sc ); 
		
	    if(sqlWhereSc != null) 	sqlWhere = sqlWhere.concat(" AND "+sqlWhereSc); 
	    
		// Assembly order: base select, inventory select, base from, inventory from, base where
		// with the appended filters, inventory where, base order, inventory order.
		sqlStatement = sqlSelect + " \n "+ ((loadInventories==true)?sqlSelectWI:"") +
		sqlFrom  + " \n " +	((loadInventories==true)?sqlFromWI:"") +
		sqlWhere + " \n " +	((loadInventories==true)?sqlWhereWI:"") +
		sqlOrderBy + " \n " +	((loadInventories==true)?sqlOrderByWI:"")
		;
		
			stmt = con.prepareStatement( sqlStatement );
	     	idx = 1;
	     	//language 
		stmt.setLong( idx++, getSession().getCurrentLanguage().getID() );		
	    stmt.setLong( idx++, getSession().getCurrentLanguage().getID() );	
	    if ( loadInventories == true )
	    {
	    	stmt.setLong( idx++, getSession().getCurrentLanguage().getID() );	
		    stmt.setLong( idx++, getSession().getCurrentLanguage().getID() );	
		    stmt.setLong( idx++, getSession().getCurrentLanguage().getID() );	
		    stmt.setLong( idx++, getSession().getCurrentLanguage().getID() );	
		    stmt.setLong( idx++, getSession().getCurrentLanguage().getID() );	
	    }

	    if ( filterForActiveWearers ) 
	    {
	    	stmt.setDate( idx++, currentDate );
	    	stmt.setDate( idx++, currentDate );
	    }

	    if ( filterForWearerFlag ) 
	    {
	    	stmt.setDate( idx++, currentDate );
	    	stmt.setDate( idx++, currentDate );
	    }

	    
		//where variables  
					    
	    if ( sqlWhereSc != null ) doBindVariables( idx, stmt, sc );
						
			rs = stmt.executeQuery();
			long prevEmployment = -1L;
			while ( rs.next() )
			{
				/*
				 * put the same/one wearer employment data into the same wearer employment current object
				 * every outerjoined data is being loaded as well here
				 */
				idx = 1;	
				// Consecutive rows of one employment share the employment part, which is read only
				// on the first of them.
				id = rs.getLong(idx++);
				// the wearer employment data is only read once for all its rows
				if ( id != prevEmployment )
				{
					prevEmployment = id;
					we = new WearerEmployment( id ); 
					we.setSequenceNumber(rs.getShort(idx++));
					/* wearer function data */
					id = rs.getLong( idx++ );
					{
						if ( rs.wasNull() == false ) 
						{
							we.setWearerFunction( new WearerFunction( id ) );
							we.getWearerFunction().setCode(rs.getString(idx++));
							we.getWearerFunction().setDescription(rs.getString(idx++));
						}
						else
						{
							we.setWearerFunction( null );
							// When an outer-joined group is NULL its two text columns are skipped,
							// so the index stays aligned.
							idx++;idx++;
						}
					}
					we.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
					we.getDistributionPoint().setDistributionPointNumber(rs.getLong(idx++));
					we.getDistributionPoint().setDescription(rs.getString(idx++));

					we.getDistributionPoint().setDepartment(new Department(rs.getLong(idx++)));
					we.getDistributionPoint().getDepartment().setNumber(rs.getLong(idx++));
					we.getDistributionPoint().getDepartment().setDescription(rs.getString(idx++));
					
					/* wearer employment flag */
					
					id = rs.getLong( idx++ );
					{
						if ( rs.wasNull() == false ) 
						{
							we.setFlag( new Flag( id ) );
							we.getFlag().setCode(rs.getString(idx++));
							we.getFlag().addDescription( new DescriptionObject('X',
									getSession().getCurrentLanguage(), rs.getString(idx++)));
						}
						else
						{
							we.setFlag( null );
							idx++;idx++;
						}
					}

					id = rs.getLong( idx++ );
					{
						if ( rs.wasNull() == false ) 
						{
							we.setLocker( new Locker( id ) );
							we.getLocker().setBank(rs.getString(idx++));
							we.getLocker().setLocker(rs.getString(idx++));
						}
						else
						{
							we.setLocker( null );
							idx++;idx++;
						}
					}

					id = rs.getLong( idx++ );
					{
						if ( rs.wasNull() == false ) 
						{
							we.setGarmentDispenser( new GarmentDispenser( id ) );
							we.getGarmentDispenser().setCode(rs.getString(idx++));
							we.getGarmentDispenser().setDescription(rs.getString(idx++));
						}
						else
						{
							we.setGarmentDispenser( null );
							idx++;idx++;
						}
					}

					
					/* wearer data */
					we.setWearer(new Wearer(rs.getLong(idx++)));
					we.getWearer().setWearerNumber(rs.getLong(idx++));
					we.getWearer().setSearchName(rs.getString(idx++));
					we.getWearer().setFullName(rs.getString(idx++));
					we.getWearer().setCustomerEmployeeNumber(rs.getString(idx++));
					we.getWearer().setDateActive(rs.getDate(idx++));
					we.getWearer().setDateInactive(rs.getDate(idx++));
					we.getWearer().setDummyForPool("Y".equals(rs.getString(idx++))); 
					/* wearer flag */
					
					id = rs.getLong( idx++ );
					{
						if ( rs.wasNull() == false ) 
						{
							we.getWearer().setFlag( new Flag( id ) );
							we.getWearer().getFlag().setCode(rs.getString(idx++));
							we.getWearer().getFlag().addDescription( new DescriptionObject('X',
									getSession().getCurrentLanguage(), rs.getString(idx++)));
						}
						else
						{
							we.getWearer().setFlag( null );
							idx++;idx++;
						}
					}

					/* customer data */
					we.getWearer().setCustomer(new Customer(rs.getLong(idx++)));
					we.getWearer().getCustomer().setNumber(rs.getLong(idx++));
					we.getWearer().getCustomer().setSearchName(rs.getString(idx++));
					we.getWearer().getCustomer().setName(rs.getString(idx++));
					
					/* customer - visit address data */
					id = rs.getLong( idx++ ); 
					{
						if ( rs.wasNull() == false ) { 
							we.getWearer().getCustomer().setVisitAddress( new Address(id) );
							pdAddress.loadInfo( trans, we.getWearer().getCustomer().getVisitAddress() );
						}
						else
						{
							// A missing visit address becomes an Address with ID -1 instead of
							// null.
							we.getWearer().getCustomer().setVisitAddress( new Address(-1L) );
						}
					}
					
					we.getWearer().getCustomer().setActive("Y".equals(rs.getString(idx++)));
					we.getWearer().getCustomer().setDateActive(rs.getDate(idx++));
					we.getWearer().getCustomer().setDateInactive(rs.getDate(idx++));
					we.getWearer().getCustomer().setPhoneNo(rs.getString(idx++));
					we.getWearer().getCustomer().setGarmentRentSpecification(rs.getInt(idx++));
										
					we.getWearer().getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
					we.getWearer().getCustomer().getDefaultBU().setCode(rs.getString(idx++));
					we.getWearer().getCustomer().getDefaultBU().setDescription(rs.getString(idx++));
					we.getWearer().getCustomer().getDefaultBU().setPlant(new Plant( rs.getLong(idx++) ));
					we.getWearer().getCustomer().getDefaultBU().getPlant().setCode(rs.getString(idx++));
					we.getWearer().getCustomer().getDefaultBU().getPlant().setName(rs.getString(idx++));
					
					we.setSystemUserID(rs.getLong(idx++));
					we.setTimestamp(rs.getTimestamp(idx++));
					
					ews = new ExtendedWearerSearch();
					ews.fillFromWearerEmployment( we, getSession().getCurrentLanguage() );
					
					if (checkBusinessUnitPerUserGroup==true)
					{
						id = rs.getLong(idx++);
						// Changes are allowed only when the user-group column holds a positive
						// business unit ID.
						if ( id <= 0 || rs.wasNull() == true ) 
							ews.setChangeAllowed( false );
						else
							ews.setChangeAllowed( true );
					}
					else
						ews.setChangeAllowed( false );
					if (prevWearerID != ews.getWearerID()) 
						noOfWorkOrdersPerWearer = pdWorkOrder.countWorkOrdersOnWearer(trans,ews.getWearerID());
					else
						prevWearerID = ews.getWearerID();
					// Each entry carries the number of work orders counted for its wearer.
					ews.setNoOfWorkOrdersPerWearer(noOfWorkOrdersPerWearer);
					// Without inventories each employment gives one ExtendedWearerSearch.
					if (loadInventories == false)
						all.add( ews);
				}
				// and based on the number of different inventories the same wearer data is added to allWI		
				if (loadInventories == true)
				{
					// Inventory reading restarts at the computed column, so it does not depend on
					// where, or whether, the employment part was read for this row.
					idx = COL_START_WEARERiNVENTORY_COLUMNS;
					wearerInventory = new WearerInventory( rs.getLong(idx++) );
					wearerInventory.setMaxInventory(rs.getInt(idx++));
					wearerInventory.setMaxFreeOfCharge(rs.getInt(idx++));
					wearerInventory.setFreeOfChargerQty(rs.getInt(idx++));
					wearerInventory.setCircInventory(rs.getInt(idx++));
					wearerInventory.setChangesPerWeek(rs.getInt(idx++));
					
					wearerInventory.setProduct(new Product(rs.getLong(idx++)));
					wearerInventory.getProduct().setCode(rs.getString(idx++));
					wearerInventory.getProduct().addDescription( new DescriptionObject('X',
							getSession().getCurrentLanguage(), rs.getString(idx++)));
	
					wearerInventory.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
					wearerInventory.getSizeDefinition().setCode(rs.getString(idx++));
					wearerInventory.getSizeDefinition().addDescription( new DescriptionObject('X',
							getSession().getCurrentLanguage(), rs.getString(idx++)));
	
					wearerInventory.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
					wearerInventory.getFinishingMethod().setCode(rs.getString(idx++));
					wearerInventory.getFinishingMethod().addDescription( new DescriptionObject('X',
							getSession().getCurrentLanguage(), rs.getString(idx++)));
					
					id = rs.getLong( idx++ );
					{
						if ( rs.wasNull() == false ) 
						{
							wearerInventory.setSpecialGrade( new QualityGrade( id ) );
							wearerInventory.getSpecialGrade().setCode( rs.getString(idx++) );
							wearerInventory.getSpecialGrade().addDescription( new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
						}
						else
						{
							wearerInventory.setSpecialGrade( null );
							idx++;
							idx++;
						}
					}
					
					id = rs.getLong( idx++ );
					{
						if ( rs.wasNull() == false ) 
						{
							wearerInventory.setEmblemTemplate( new EmblemTemplate( id ) );
							wearerInventory.getEmblemTemplate().setCode( rs.getString(idx++) );
							wearerInventory.getEmblemTemplate().setDescription( rs.getString(idx++) );
						}
						else
						{
							wearerInventory.setEmblemTemplate( null );
							idx++;
							idx++;
						}
					}
	
					wearerInventory.setDateActive(rs.getDate(idx++));
					wearerInventory.setDateInActive(rs.getDate(idx++));
					wearerInventory.setSwingSuitStatus( rs.getShort(idx++) );
					
					id = rs.getLong( idx++);
					{
						if ( rs.wasNull() == false ) 
						{
							wearerInventory.setSeason( new Season( id ) );
							wearerInventory.getSeason().setCode(rs.getString(idx++));
							wearerInventory.getSeason().setSeasonType(new SeasonType());
							wearerInventory.getSeason().getSeasonType().addDescription( new DescriptionObject('X',
									getSession().getCurrentLanguage(), rs.getString(idx++)));
						}
						else
						{
							wearerInventory.setSeason( null );
							idx++;
							idx++;
						}
					}
					wearerInventory.setReturnedQty( rs.getInt(idx++) );
	
					wearerInventory.setPersonalizedGarment( "Y".equals(rs.getString(idx++)) );
					wearerInventory.setRemark(rs.getString(idx++));
					wearerInventory.setDispenseCredit(rs.getInt(idx++));
					wearerInventory.setQtyToBeReturnedReplacement(rs.getInt(idx++));
					wearerInventory.setQtyToBeReturnedDecreaseMax(rs.getInt(idx++));
					wearerInventory.setTemporaryRentStopStartDate( rs.getDate(idx++) );
					wearerInventory.setTemporaryRentStopEndDate( rs.getDate(idx++) );
					
					wearerInventory.setSystemUserID(rs.getLong(idx++));
					wearerInventory.setTimestamp(rs.getTimestamp(idx++));
					
					// Modifications are loaded per inventory line, one extra query each.
					wearerInventory.setAllModifications(pdWearerInventory.loadAllModifications(trans, wearerInventory.getID()));
					
					// Every inventory entry points at the shared employment and search objects of
					// its employment.
					wearerInventory.setWearerEmployment( we );
					
					ewsWI = new ExtendedWearerInventorySearch();
					ewsWI.fillFromWearerInventory( wearerInventory, getSession().getCurrentLanguage(), false );
					ewsWI.setExtendedWearerSearch( ews );
					allWI.add( ewsWI);
				}
			}
			
		}
		catch (SQLException e)
		{
		    ExceptionHandlerServer.handle( e );
		}
		finally
		{
		    DbUtils.close( rs, stmt );
		}

		// The inventory list is returned when requested, otherwise the employment list.
		return (loadInventories == true ? allWI : all);
	}

    @Override
    public void removeWearerEmploymentFlag(Transaction trans, long weID) throws ServerArchipelException {
        Connection conn = trans.getConnection();
        PreparedStatement stmt = null;

        try {
            // Only the flag column is cleared; the audit columns are left unchanged.
            String sql = ("update weareremployment we \n"+
                          "set we.flag_id = null\n"+
                          "where we.weareremployment_id = ? ");
            stmt = conn.prepareStatement(sql);

            stmt.setLong(1, weID);
            stmt.executeUpdate();

        } catch (Exception e){
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public Wearer loadWearerAndEmployments(Transaction trans, long wearerEmpID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        /* employments of the wearer */
        ArrayList al = null;
        Wearer we = new Wearer();
        try {
            // First query: the wearer owning the given employment, with customer, currency and
            // grade settings; CGD, CLM and the grades are outer joined, CURRENCY is inner.
            String sqlStatement = "SELECT W.WEARER_ID,\n" +
                    "       W.CUSTOMER_ID,\n" +
                    "       W.WEARERNUMBER,\n" +
                    "       W.FULLNAME,\n" +
                    "       W.SEARCHNAME,\n" +
                    "       W.EMBLEMNAME,\n" +
                    "       W.CUSTOMEREMPLOYEENUMBER,\n" +
                    "       W.SEX,\n" +
                    "       W.DUMMYFORPOOL,\n" +
                    "       W.DATEACTIVE,\n" +
                    "       W.DATEINACTIVE,\n" +
                    "       W.REMARK,\n" +
                    "       W.FLAG_ID,\n" +
                    "       (select code from flag where flag.flag_id = W.FLAG_ID), " +
                    PDPOChild.getCFsDescriptionSubSelect("W.FLAG_ID", "FLAG", "?") + ", " +
                    "       (select min(selectable) from automaticflag where automaticflag.flag_id = W.FLAG_ID), " +
                    "       W.FLAGSTARTDATE,\n" +
                    "       W.SYSTEMUSER_ID,\n" +
                    "       W.TIMESTAMP,\n" +
                    "       W.FIRSTNAME,\n" +
                    "       W.webwearer,\n" +
                    "       W.emailaddress,\n" +
                    "       W.password,\n" +
                    "       W.convertedpassword,\n" +
                    "       W.language_id,\n" +
                    "       W.alloworderingviaweb,\n" +
                    "       W.emailstatus,\n" +
                    "       W.emblemnameoption,\n" +
                    "       C.CUSTOMERNUMBER,\n" +
                    "       C.NAME,\n" +
                    "       C.SEARCHNAME,\n" +
                    "       C.USESGARMENTDISPENSER,\n" +
                    "       C.LOCKERMANAGEMENT,\n" +
                    "       C.GARMENTRENTSPECIFICATION,\n" +
                    "       C.ACTIVE,\n" +
                    "       C.DATEACTIVE,\n" +
                    "       C.DATEINACTIVE,\n" +
                    "       CGD.USEDISPENSEROBLIGATED, CGD.INTERFACE, CGD.USEWEARERIDFIELD,\n" +
                    "       CLM.USELOCKEROBLIGATED\n,"+
                    "       C.CURRENCY_ID\n, CC.DECIMALS, CC.INVOICEAMOUNTDECIMALS, CC.CODE," +
                    "       C.ORDERINGSTOCKROOM_ID, C.DEFAULTBUSINESSUNIT_ID, C.CHARGELOSSCHARGE, C.PHASEDDELIVERYWO, " +
                    " \t\t\tC.QUALITYGRADE_ID, QG.PRIORITY, QG.CODE," +
                    "       C.FIRSTISSUEGRADE_ID, QGFIRST.PRIORITY, QGFIRST.CODE, C.SORTCUSTOMER_ID, " +
                    "       C.FIRSTDAYSGRADE_ID, QGFIRSTDAYS.PRIORITY, QGFIRSTDAYS.CODE, C.DAYSSPECIALGRADE " +
                    "  FROM WEARER W, CUSTOMER C \n" +
                    "  LEFT OUTER JOIN CUSTOMERGARMENTDISPENSER CGD ON CGD.CUSTOMER_ID = C.CUSTOMER_ID\n" +
                    "  LEFT OUTER JOIN  CUSTOMERLOCKERMANAGEMENT CLM ON CLM.CUSTOMER_ID = C.CUSTOMER_ID\n" +
                    "  LEFT OUTER JOIN  QUALITYGRADE QG ON C.QUALITYGRADE_ID = QG.QUALITYGRADE_ID " +
                    "  LEFT OUTER JOIN  QUALITYGRADE QGFIRST ON C.FIRSTISSUEGRADE_ID = QGFIRST.QUALITYGRADE_ID " +
                    "  LEFT OUTER JOIN  QUALITYGRADE QGFIRSTDAYS ON C.FIRSTDAYSGRADE_ID = QGFIRSTDAYS.QUALITYGRADE_ID," +
                    "  CURRENCY CC " +
                    " WHERE \n" +
                    " W.CUSTOMER_ID = C.CUSTOMER_ID\n" +
                    " AND C.CURRENCY_ID = CC.CURRENCY_ID\n" +
                    " " +
                    " AND  WEARER_ID = " +
                    "(SELECT WE.WEARER_ID FROM WEAREREMPLOYMENT WE WHERE WE.WEAREREMPLOYMENT_ID = ?)";
            stmt = con.prepareStatement(sqlStatement);
            // Parameter 1 is the language of the flag description subselect, parameter 2 the
            // employment ID in the final subquery.
            stmt.setLong(1, this.getSession().getCurrentLanguage().getID());
            stmt.setLong(2, wearerEmpID);
            rs = stmt.executeQuery();
            int i = 1;
            if (rs.next()) {
                we.setID(rs.getLong(i++));
                we.setCustomer(new Customer(rs.getLong(i++)));
                we.setWearerNumber(rs.getLong(i++));
                we.setFullName(rs.getString(i++));
                we.setSearchName(rs.getString(i++));
                we.setEmblemName(rs.getString(i++));
                we.setCustomerEmployeeNumber(rs.getString(i++));
                we.setSex(rs.getString(i++).charAt(0));
                we.setDummyForPool(rs.getString(i++).equals("Y"));
                we.setPrevDummyForPool(we.isDummyForPool());
                we.setDateActive(rs.getDate(i++));
                we.setDateInactive(rs.getDate(i++));
                we.setRemark(rs.getString(i++));
                long idflag = rs.getLong(i++);
                if (rs.wasNull()) {
                    we.setFlag(null);
                    // Without a flag its code, description and automatic-flag columns are skipped.
                    i += 3;
                }
                else{
                    we.setFlag(new Flag(idflag));
                    we.getFlag().setCode(rs.getString(i++));
                    we.getFlag().addDescription(new DescriptionObject('U', this.getSession().getCurrentLanguage(), rs.getString(i++)));
                    rs.getString(i++);
                    // The flag counts as automatic when the min(selectable) subselect is non-null.
                    we.getFlag().setAutoFlag(!rs.wasNull());
                }
                Date date = rs.getDate(i++);
                if (rs.wasNull()) {
                    we.setFlagStartDate(null);
                }
                else {
                    we.setFlagStartDate(date);
                }
                we.setSystemUserID(rs.getLong(i++));
                we.setTimestamp(rs.getTimestamp(i++));
                we.setFirstName(rs.getString(i++));
                we.setWebWearer(rs.getString(i++).equals("Y"));
                we.setEmailAddress(rs.getString(i++));
                we.setPassword(rs.getString(i++));
                we.setConvertedPassword(rs.getString(i++));
                we.setLanguageID(rs.getLong(i++));
                we.setAllowOrderingViaWeb(rs.getLong(i++));
                we.setEmailStatus(rs.getLong(i++));
                we.setEmblemNameOption(rs.getInt(i++));
                /*extra fields from table CUSTOMER */
                we.getCustomer().setNumber(rs.getLong(i++));
                we.getCustomer().setName(rs.getString(i++));
                we.getCustomer().setSearchName(rs.getString(i++));
                we.getCustomer().setUsesGarmentDispenser("Y".equals(rs.getString(i++)));
                we.getCustomer().setLockerManagement("Y".equals(rs.getString(i++)));
                we.getCustomer().setGarmentRentSpecification(rs.getInt(i++));
                we.getCustomer().setActive("Y".equals(rs.getString(i++)));
                we.getCustomer().setDateActive(rs.getDate(i++));
                we.getCustomer().setDateInactive(rs.getDate(i++));
                we.getCustomer().setBulkDelivery("Y".equals(rs.getString(i++)));
                we.getCustomer().setChargeRepairs(rs.getInt(i++));
                // A NULL in this column is stored as -1.
                if(rs.wasNull()){
                    we.getCustomer().setChargeRepairs(-1);
                }
                we.getCustomer().setDaysNoPrepCharge(rs.getShort(i++));
                we.getCustomer().setAllowOtherContracts("Y".equals(rs.getString(i++)));
                we.getCustomer().setCurrency(new Currency(rs.getLong(i++)));
                we.getCustomer().getCurrency().setDecimals(rs.getInt(i++));
                we.getCustomer().getCurrency().setInvoiceAmountDecimals(rs.getInt(i++));
                we.getCustomer().getCurrency().setCode(rs.getString(i++));
                long idOrderingStock = rs.getLong(i++);
                if (!rs.wasNull())
                    we.getCustomer().setOrderingStockRoom(new StockRoom(idOrderingStock));
                long idDefaultBU = rs.getLong(i++);
                if (!rs.wasNull())
                    we.getCustomer().setDefaultBU(new BusinessUnit(idDefaultBU));
                we.getCustomer().setChargeLossCharge("Y".equals(rs.getString(i++)));
                we.getCustomer().setPhasedDeliveryWO(rs.getInt(i++));
                long idQG = rs.getLong(i++);
                if (!rs.wasNull()) {
                    we.getCustomer().setQualityGrade(new QualityGrade(idQG));
                    we.getCustomer().getQualityGrade().setPriority(rs.getInt(i++));
                    we.getCustomer().getQualityGrade().setCode(rs.getString(i++));
                } else {
                    we.getCustomer().setQualityGrade(null);
                    // Without a grade its priority and code are skipped.
                    i++;
                    i++;
                }
                // get the first issue grade
                idQG = rs.getLong(i++);
                if (!rs.wasNull()) {
                    we.getCustomer().setFirstIssueGrade(new QualityGrade(idQG));
                    we.getCustomer().getFirstIssueGrade().setPriority(rs.getInt(i++));
                    we.getCustomer().getFirstIssueGrade().setCode(rs.getString(i++));
                } else {
                    we.getCustomer().setFirstIssueGrade(null);
                    i++;
                    i++;
                }

                long id = rs.getLong(i++);
                if (!rs.wasNull()){
                    we.getCustomer().setSortCustomer(new Customer(id));
                }

                // get the first days grade
                idQG = rs.getLong(i++);
                if (!rs.wasNull()) {
                    we.getCustomer().setFirstDaysGrade(new QualityGrade(idQG));
                    we.getCustomer().getFirstDaysGrade().setPriority(rs.getInt(i++));
                    we.getCustomer().getFirstDaysGrade().setCode(rs.getString(i++));
                } else {
                    we.getCustomer().setFirstDaysGrade(null);
                    i++;
                    i++;
                }
                // get days special grade
                we.getCustomer().setDaysSpecialGrade(rs.getShort(i++));
            }
            // close
            rs.close();
            stmt.close();

            /* retrieve the wearer's employments */
            sqlStatement = "SELECT WEMP.WEAREREMPLOYMENT_ID,\n" +
                           "       WEMP.WEARER_ID,\n" +
                           "       WEMP.SEQUENCENUMBER,\n" +
                           "       WEMP.DISTRIBUTIONPOINT_ID,\n" +
                           "       WEMP.WEARERFUNCTION_ID,\n" +
                           "       WEMP.FLAG_ID,\n" +
                           "       WEMP.DELIVERYPOINT_ID,\n" +
                           "       WEMP.LOCKER_ID,\n" +
                           "       WEMP.GARMENTDISPENSER_ID,\n" +
                           "       WEMP.DISPENSECREDIT,\n" +
                           "       WEMP.FLAGSTARTDATE,\n" +
                           "       WEMP.SYSTEMUSER_ID,\n" +
                           "       WEMP.TIMESTAMP,\n" +
                           "       WEMP.CARDNUMBER,\n" +
                           "       WEMP.GARMENTSBUDGETCHANGEDATE,\n" +
                           "       WEMP.EMBROIDERYLETTERINGLINE1,\n" +
                           "       WEMP.EMBROIDERYLETTERINGLINE2,\n" +
                           "       WEMP.EMBROIDERYLETTERINGLINE3,\n" +
                           "       DP.DISTRIBUTIONPOINTNUMBER,\n" +
                           "       DP.DESCRIPTION,\n" +
                           "\t\t\t DP.ACTIVE, " +
                           "       DT.DEPARTMENT_ID,\n" +
                           "       DT.DEPARTMENTNUMBER, DT.ONLYRENTORSALESITEMS,\n" +
                           "       DT.DESCRIPTION,\n" +
                           "\t\t\t DT.ACTIVE, " +
                           "       CC.COSTCENTER_ID,\n" +
                           "       CC.CODE,\n" +
                           "       CC.DESCRIPTION,\n" +
                           "       CC2.COSTCENTER_ID, \n" +
                           "       CC2.CODE, \n" +
                           "       CC2.DESCRIPTION,         " +
                           "F.FLAGTYPE, F.CODE,\n" +
                           "       DEP.CODE, DEP.ACTIVE,\n" +
                           "       WF.CODE, WF.DESCRIPTION,\n" +
                           "       GD.CODE, GD.DESCRIPTION, GD.DELIVERYPOINT_ID," +
                           "\t\t\t DEP1.CODE, DEP1.DESCRIPTION, DEP1.ACTIVE,\n" +
                           "       LL.LOCKER, LL.BANK, LL.DELIVERYPOINT_ID,\n" +
                           "       DEP2.CODE, DEP2.DESCRIPTION, DEP2.ACTIVE,  " +
                           "\t\t\t QG.QUALITYGRADE_ID, QG.PRIORITY, WEMP.EXTERNALLOCKER_ID," +
                           " (select l.bank from locker l where l.locker_id = WEMP.EXTERNALLOCKER_ID ) " +
                           " , (select l.locker from locker l where l.locker_id =  WEMP.EXTERNALLOCKER_ID) " +
                           " FROM WEAREREMPLOYMENT " +
                           " WEMP LEFT OUTER JOIN FLAG F ON F.FLAG_ID = WEMP.FLAG_ID\n" +
                           "       LEFT OUTER JOIN DELIVERYPOINT DEP ON DEP.DELIVERYPOINT_ID = WEMP.DELIVERYPOINT_ID\n" +
                           "        LEFT OUTER JOIN                     " +
                           "(WEARERFUNCTION WF LEFT OUTER JOIN QUALITYGRADE QG                               " +
                           "ON WF.SPECIALMINIMUMGRADE_ID = QG.QUALITYGRADE_ID )                 " +
                           "ON WEMP.WEARERFUNCTION_ID = WF.WEARERFUNCTION_ID        " +      // there may be no wearerfunction
                           "LEFT OUTER JOIN  " +
                           "\t\t\t\t\t\t\t\t\t\t(GARMENTDISPENSER GD JOIN DELIVERYPOINT DEP1 ON DEP1.DELIVERYPOINT_ID = GD.DELIVERYPOINT_ID) " +
                           "ON GD.GARMENTDISPENSER_ID = WEMP.GARMENTDISPENSER_ID\n" +
                           "       LEFT OUTER JOIN\n" +
                           "            (LOCKER LL JOIN DELIVERYPOINT DEP2 ON DEP2.DELIVERYPOINT_ID = LL.DELIVERYPOINT_ID) " +
                           "ON LL.LOCKER_ID = WEMP.LOCKER_ID,\n" +
                           "       DISTRIBUTIONPOINT DP,\n" +
                           "       DEPARTMENT        DT,\n" +
                           "       COSTCENTER        CC, costcenter cc2\n" +
                           " WHERE WEMP.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID\n" +
                           "   AND DP.DEPARTMENT_ID = DT.DEPARTMENT_ID\n" +
                           "   AND DT.COSTCENTER_ID = CC.COSTCENTER_ID\n" +
                           "   and cc2.costcenter_id = dp.costcenter_id \n" +
                           "   AND WEMP.WEARER_ID = ?\n" +
                           " ORDER BY SEQUENCENUMBER\n " ;
            stmt = con.prepareStatement(sqlStatement);
            // Second query: all employments of that wearer, using the wearer ID just read.
            stmt.setLong(1, we.getID());
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                long id = rs.getLong(1);
                WearerEmployment weareremployment = new WearerEmployment(id);
                weareremployment.setDbFlag('X');
                weareremployment.setWearer(new Wearer(we.getID()));
                weareremployment.setSequenceNumber(rs.getShort(3));
                weareremployment.setDistributionPoint(new DistributionPoint(rs.getLong(4)));
                if (rs.getLong(5) == 0) {
                    weareremployment.setWearerFunction( null );
                }
                else {
                    weareremployment.setWearerFunction(new WearerFunction(rs.getLong(5)));
                }
                if (rs.getLong(6) == 0) {
                    weareremployment.setFlag(null);
                }
                else{
                    weareremployment.setFlag(new Flag(rs.getLong(6)));
                }
                if (rs.getLong(7) == 0) {
                    weareremployment.setDeliveryPoint( null );
                }
                else {
                    weareremployment.setDeliveryPoint(new DeliveryPoint(rs.getLong(7)));
                }
                if (rs.getLong(8) == 0) {
                    weareremployment.setLocker( null );
                }
                else {
                    weareremployment.setLocker(new Locker(rs.getLong(8)));
                }
                if (rs.getLong(9) == 0) {
                    weareremployment.setGarmentDispenser(null);
                }
                else {
                    weareremployment.setGarmentDispenser(new GarmentDispenser(rs.getLong(9)));
                    weareremployment.setPrevGarmentDispenser(new GarmentDispenser(rs.getLong(9)));
                }
                weareremployment.setDispenseCredit(rs.getInt(10));
                Date date = rs.getDate(11);
                if (rs.wasNull()) {
                    weareremployment.setFlagStartDate(null);
                }
                else {
                    weareremployment.setFlagStartDate(date);
                }
                weareremployment.setSystemUserID(rs.getLong(12));
                weareremployment.setTimestamp(rs.getTimestamp(13));
                weareremployment.setCardNumber(rs.getString(14));
                weareremployment.setPrevCardNumber(rs.getString(14));
                weareremployment.setGarmentsBudgetChangeDate(rs.getDate(15));
                weareremployment.setEmbroideryLetteringLine1(rs.getString(16));
                weareremployment.setEmbroideryLetteringLine2(rs.getString(17));
                weareremployment.setEmbroideryLetteringLine3(rs.getString(18));
                // From column 19 the reads are sequential, and every optional group either reads
                // or skips all its columns: flag 2, delivery point 2, function 2, dispenser 6,
                // locker 6, grade 2, external locker 3.
                i = 19;
                // distribution point
                weareremployment.getDistributionPoint().setDistributionPointNumber(rs.getLong(i++));
                weareremployment.getDistributionPoint().setDescription(rs.getString(i++));
				weareremployment.getDistributionPoint().setActive("Y".equals(rs.getString(i++)));
                // department
                weareremployment.getDistributionPoint().setDepartment(new Department(rs.getLong(i++)));
                weareremployment.getDistributionPoint().getDepartment().setNumber(rs.getLong(i++));
                weareremployment.getDistributionPoint().getDepartment().setOnlyRentOrSalesItems(rs.getInt(i++));
                weareremployment.getDistributionPoint().getDepartment().setDescription(rs.getString(i++));
				weareremployment.getDistributionPoint().getDepartment().setActive("Y".equals(rs.getString(i++)));
                // Cost center department
                weareremployment.getDistributionPoint().getDepartment().setCostCenter(new CostCenter(rs.getLong(i++)));
                weareremployment.getDistributionPoint().getDepartment().getCostCenter().setCode(rs.getString(i++));
                weareremployment.getDistributionPoint().getDepartment().getCostCenter().setDescription(rs.getString(i++));
                // Cost center distribution
                weareremployment.getDistributionPoint().setCostCenter(new CostCenter(rs.getLong(i++)));
                weareremployment.getDistributionPoint().getCostCenter().setCode(rs.getString(i++));
                weareremployment.getDistributionPoint().getCostCenter().setDescription(rs.getString(i++));
                // flag
                if (weareremployment.getFlag() != null) {
                    weareremployment.getFlag().setFlagType(rs.getShort(i++));
                    weareremployment.getFlag().setCode(rs.getString(i++));
                }
                else {
                    i++;
                    i++;
                }

                // delivery point
                if (weareremployment.getDeliveryPoint() != null) {
                    weareremployment.getDeliveryPoint().setCode(rs.getString(i++));
                    weareremployment.getDeliveryPoint().setActive("Y".equals(rs.getString(i++)));
                }
                else {
                    i++;
                    i++;
                }
                // wearer function
                if (weareremployment.getWearerFunction() != null) {
                    weareremployment.getWearerFunction().setCode(rs.getString(i++));
                    weareremployment.getWearerFunction().setDescription(rs.getString(i++));
                }
                else {
                    i++;
                    i++;
                }
                // garment dispenser
                if (weareremployment.getGarmentDispenser() != null) {
                    weareremployment.getGarmentDispenser().setCode(rs.getString(i++));
                    weareremployment.getGarmentDispenser().setDescription(rs.getString(i++));
                    weareremployment.getGarmentDispenser().setDeliveryPoint(new DeliveryPoint(rs.getLong(i++)));
                    weareremployment.getGarmentDispenser().getDeliveryPoint().setCode(rs.getString(i++));
                    weareremployment.getGarmentDispenser().getDeliveryPoint().setDescription(rs.getString(i++));
					weareremployment.getGarmentDispenser().getDeliveryPoint().setActive("Y".equals(rs.getString(i++)));
                    // for a pool wearer, flag whether unique non-pool items exist for this employment
                    if (we.isDummyForPool())
                        weareremployment.setExistUniqueItemNonPool((pdWearerInventory.getquantityCOG(trans, weareremployment.getID(), false) > 0));
                }
                else {
                    i++;
                    i++;
					i++;
                    i++;
                    i++;
					i++;
                }
                // locker
                if (weareremployment.getLocker() != null) {
                    weareremployment.getLocker().setLocker(rs.getString(i++));
                    weareremployment.getLocker().setBank(rs.getString(i++));
                    weareremployment.getLocker().setDeliveryPoint(new DeliveryPoint(rs.getLong(i++)));
                    weareremployment.getLocker().getDeliveryPoint().setCode(rs.getString(i++));
                    weareremployment.getLocker().getDeliveryPoint().setDescription(rs.getString(i++));
					weareremployment.getLocker().getDeliveryPoint().setActive("Y".equals(rs.getString(i++)));
                }
                else {
                    i++;
                    i++;
                    i++;
                    i++;
                    i++;
					i++;
                }
                // Get the wearer inventories for this employment
                weareremployment.setWearerInventories(pdWearerInventory.getInfoCollection2(trans , weareremployment.getID(), we.getCustomer().getID(), false));
                // get the actual price
                weareremployment.setActualPrice( pdWearerEmpPrice.getActualPrice( trans, weareremployment.getID() ) );
                // all the default prices
                weareremployment.setDefaultPrices( pdWearerEmpPrice.loadAll( trans, weareremployment.getID() ) );
                // set allStdProductsAdded flag
                if ( weareremployment.getWearerFunction() != null ) {
                    // All standard products count as added when no product of the function is
                    // missing for this wearer and sequence number.
                    weareremployment.setAllStdProductsAdded((pdWearerInventory.getNoOfNotAddedProducts( trans, weareremployment.getWearerFunction().getID(), we.getID(), weareremployment.getSequenceNumber() ) == 0));
                    // Special minimum grade of the wearer function
                    long idq = rs.getLong(i++);
                    if (!rs.wasNull()) {
                        weareremployment.getWearerFunction().setSpecialMinimumGrade(new QualityGrade(idq));
                        weareremployment.getWearerFunction().getSpecialMinimumGrade().setPriority(rs.getInt(i++));
                    }
                    else {
                        i++;
                    }
                }
                else {
                    i++;
                    i++;
                }
                // get external locker
                id = rs.getLong(i++);
                if ( !rs.wasNull() ) {
                    weareremployment.setExternalLocker( new Locker( id ) );
                    weareremployment.getExternalLocker().setBank(rs.getString( i++ ));
                    weareremployment.getExternalLocker().setLocker(rs.getString( i++ ));
                }
                else {
                    i++;
                    i++;
                }
                // The main customer delivery point is only resolved when the customer has a sort
                // customer.
                if ( we.getCustomer().getSortCustomer() != null ) {
                    // try to get the main customer delivery point of the employment for this sort customer
                    long mainCustDelPoint = getMainCustomerDeliveryPointID( trans, weareremployment.getID() );
                    if ( mainCustDelPoint > 0 ) {
                        weareremployment.setMainCustDeliveryPoint( new DeliveryPoint( mainCustDelPoint ) );
                    } else {
                        weareremployment.setMainCustDeliveryPoint( null );
                    }
                }
                al.add(weareremployment);
            }
            we.setWearerEmployments(al);
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return we;
    }

	@Override
	public ArrayList checkForEmbroideryLettering(Transaction trans, ArrayList IDs) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		ArrayList result = new ArrayList();
		int index = 0;
		int i = 0;

		try {
			// Returns which of the given emblem template IDs have a line with embroidery lettering
			// 'Y' (any case) and emblem type 2; the IDs must be Long objects, each bound to one
			// placeholder before the type.
			sqlStatement = "SELECT distinct(etl.emblemtemplate_id) FROM emblemtemplateline etl " +
						   "WHERE etl.emblemtemplate_id IN ( " + getParams(IDs.size()) + " ) AND " +
						   "upper(etl.embroiderylettering) = 'Y' AND " +
						   "etl.emblemtype = ?";
			stmt = con.prepareStatement(sqlStatement);
			for (i = 0; i < IDs.size(); i++)
				stmt.setLong(++index, (Long)IDs.get(i));
			stmt.setInt(++index, 2);
			rs = stmt.executeQuery();
			while(rs.next())
				result.add(rs.getLong(1));

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}

    /*-------------------------createWearerEmploymentForLctTransaction-----------------------------------------------------*/

	public boolean createWearerEmploymentForLctTransaction(Transaction trans, 
														long customerID, 
														Wearer wearer,
  														long productID, 
  														java.sql.Date deliveryDate, 
  														String transactionCode) throws ServerArchipelException {

		// The new employment starts with ID -1 and sequence number 1; createOrStore sets the real
		// ID during create, and the inventory call below uses it.
		WearerEmployment weareremployment = new WearerEmployment(-1);
		weareremployment.setWearer(wearer);
		weareremployment.setSequenceNumber((short) 1);
		long distibutionPointID = -1;
		long gdID = -1;
		boolean plpcFound = false;
		// The distribution point is the one pdCustomer returns for the customer; its loadInfo
		// supplies the delivery point used below.
		distibutionPointID = pdCustomer.getLastDistibutionOfLastDepartment(trans, customerID);
		weareremployment.setDistributionPoint(new DistributionPoint(distibutionPointID));
		pdDistributionPoint.loadInfo(trans, weareremployment.getDistributionPoint());
		gdID = getGarmentDispenserForLctTransaction(trans, customerID);
		// Without a dispenser (-1) the employment is delivered to its distribution point's
		// delivery point; with one it is connected to the dispenser instead.
		if (gdID == -1) {
			weareremployment.setDeliveryPoint(weareremployment.getDistributionPoint().getDeliveryPoint());
		} else {
			weareremployment.setGarmentDispenser(new GarmentDispenser(gdID));
			pdGarmentDispenser.loadInfo(trans, weareremployment.getGarmentDispenser());
		}
		create(trans, weareremployment);
		// The customer's product list entry gives size and finishing method; without it a
		// ServerArchipelException is thrown after the employment was already created in this
		// transaction.
		ProductListPerCustomer plpc = pdProductListPerCustomer.getPLPCForLctTransaction(trans, customerID, productID);
	    if (plpc != null) {
	    	pdWearerInventory.createOrUpdateWearerInventoryForLctTransaction(trans, weareremployment.getID(), productID, plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), transactionCode, deliveryDate);
	    	plpcFound = true;
	    } else {
	    	throw new ServerArchipelException(getResourceBundle().getString("Not_imported_Reason4"));
	    }

		// Returns true whenever it returns normally.
		return plpcFound;

	}

    /*-------------------------updateWearerEmploymentForLctTransaction-----------------------------------------------------*/

	public boolean updateWearerEmploymentForLctTransaction(Transaction trans,
														long customerID, 
														long wearerID, 
														long productID, 
														java.sql.Date deliveryDate, 
														String transactionCode) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		int index = 0;
		String sqlStatement = null;
		boolean plpcFound = false;
		ProductListPerCustomer plpc = null;
		String sqlString = "";
		SelectionCriteria sc;
		long id = -1;
		Wearer w = null;
		try {
			// The link row of the wearer's sequence-1 employment gets the transaction code as its
			// search name.
			sqlStatement = "UPDATE WEAREREMPLOYMENT_LINK WL SET WL.WEARERSEARCHNAME = ?, " +
																"WL.SYSTEMUSER_ID = ?, " +
																"WL.TIMESTAMP = ? " +
													 "WHERE WL.WEAREREMPLOYMENT_ID = (SELECT WE.WEAREREMPLOYMENT_ID " +
																					 "FROM WEAREREMPLOYMENT WE, " + 
																					 	  "WEARER W " +
																				     "WHERE WE.WEARER_ID=W.WEARER_ID AND " +
																				 		   "WE.SEQUENCENUMBER = 1 AND " +
																				 		   "W.WEARER_ID = ? )  ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(++index, transactionCode);
			stmt.setLong(++index, trans.getSysUserID());
			stmt.setTimestamp(++index, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(++index, wearerID);
			int nrRows = stmt.executeUpdate();
			logger.debug("updateWearerEmploymentForLctTransaction, updated WEAREREMPLOYMENT_LINK for WEARER_ID=" + wearerID + ". NR rows updated = " + nrRows);
			sqlString = "SELECT WE.WEAREREMPLOYMENT_ID " +
						"FROM WEAREREMPLOYMENT WE, " +
							 "WEARER W " +
						"WHERE WE.WEARER_ID = W.WEARER_ID AND " +
							  "WE.SEQUENCENUMBER = 1";
			// Finds the ID of that employment; -1 when there is none.
			sc = new SelectionCriteria();
			sc.addCondition("W.WEARER_ID", 1, wearerID, 9);
			id = ABSUtil.toInt(selectOneColumnGeneric(trans.getConnection(), sqlString, sc), -1);
			// Without a sequence-1 employment the wearer is loaded and a new employment is created
			// together with the inventory line.
			if (id == -1) {
				w = new Wearer(wearerID);
				pdWearer.loadInfo(trans, w);
				return createWearerEmploymentForLctTransaction(trans, customerID, w, productID, deliveryDate, transactionCode);
			} else {
    			plpc = pdProductListPerCustomer.getPLPCForLctTransaction(trans, customerID, productID);
    			if (plpc == null) {
    				throw new ServerArchipelException(getResourceBundle().getString("Not_imported_Reason4"));
    			}
    			pdWearerInventory.createOrUpdateWearerInventoryForLctTransaction(trans, id, productID, plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), transactionCode, deliveryDate);
    	    	plpcFound = true;
			} 
		} catch (ServerArchipelException e) {
			// Errors of either kind go to the handler; if it returns, false is returned.
			ExceptionHandlerServer.handle(e);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		return plpcFound;
	}

    /*-------------------------getGarmentDispenserForLctTransaction---------------------------------------------------------*/

	public long getGarmentDispenserForLctTransaction(Transaction trans, long customerID) throws ServerArchipelException {
		long id = -1;

		// Highest dispenser ID of the customer among dispensers with a delivery point, -1 through
		// nvl when there is none; customers without a CUSTOMERGARMENTDISPENSER row give no row at
		// all.
		String sqlString = "SELECT nvl(MAX(GD.GARMENTDISPENSER_ID), -1) " +
						   "  FROM CUSTOMER C " +
						   "  LEFT OUTER JOIN(GARMENTDISPENSER GD " +
						   "  JOIN DELIVERYPOINT DEP1 ON DEP1.DELIVERYPOINT_ID = GD.DELIVERYPOINT_ID) ON GD.CUSTOMER_ID = C.CUSTOMER_ID, " +
						   "CUSTOMERGARMENTDISPENSER CG " +
						   " WHERE C.CUSTOMER_ID = CG.CUSTOMER_ID ";

		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("C.CUSTOMER_ID", 1, customerID, 9);

		id = ABSUtil.toInt(selectOneColumnGeneric(trans.getConnection(), sqlString, sc),	-1);

		return id;
	}

	
	public WearerEmployment loadWEBudgetInfo(Transaction trans, long wempID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		long id;
		WearerEmployment weareremployment = null;

		try {
			// Returns an object only for an employment with a function whose wearer is active
			// today; actual and reserved budget come from GetActualWearerBudget with today as both
			// dates. The due date falls in the year after the change date, or after today when
			// there is none. With addannualbudget 0 it takes the month and day of the wearer's
			// active date, otherwise month 1, day 1.
			sqlStatement = "select we.weareremployment_id,\n" +
					      	"       wf.wearerfunction_id,\n" +
					      	"       wf.annualwearerbudget,\n" +
					      	"       we.garmentsbudgetchangedate,\n" +
					      	"       GetActualWearerBudget(we.weareremployment_id, sysdate, sysdate)\n" +
					      	"       .actualbudget,\n" +
					      	"       GetActualWearerBudget(we.weareremployment_id, sysdate, sysdate)\n" +
					      	"       .actualreserved,\n" +
							"       case\n" +
							"         when we.garmentsbudgetchangedate is null then\n" +
							"            (case \n" +
							"              when wf.addannualbudget = 0 then\n" +
							"                   GetDateForYearMonthDay(getYearAsVarchar(sysdate) + 1,\n" +
							"                                    getMonthAsVarchar(w.dateactive),\n" +
							"                                    getDayAsVarchar(w.dateactive))\n" +
							"              else\n" +
							"                   GetDateForYearMonthDay(getYearAsVarchar(sysdate) + 1,'1','1')\n" +
							"            end)      \n" +
							"         else\n" +
							"           (case \n" +
							"              when wf.addannualbudget = 0 then\n" +
							"                   GetDateForYearMonthDay(getYearAsVarchar(we.garmentsbudgetchangedate) + 1,\n" +
							"                                 getMonthAsVarchar(w.dateactive),\n" +
							"                                 getDayAsVarchar(w.dateactive))\n" +
							"              else\n" +
							"                   GetDateForYearMonthDay(getYearAsVarchar(we.garmentsbudgetchangedate) + 1,'1','1')\n" +
							"            end)\n" +
							"       end duedate\n" +
					      "  from wearer w, weareremployment we, wearerfunction wf\n" +
					      " where w.wearer_id = we.wearer_id\n" +
					      "   and we.wearerfunction_id = wf.wearerfunction_id\n" +
					      "   and sysdate between w.dateactive and w.dateinactive\n" +
					      "   and we.weareremployment_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wempID);
			rs = stmt.executeQuery();
			int idx = 1;
			if (rs.next()) {
				id = rs.getLong(idx++);
				weareremployment = new WearerEmployment(id);

				id = rs.getLong(idx++);
				if (rs.wasNull())
					weareremployment.setWearerFunction(null);
				else
					weareremployment.setWearerFunction(new WearerFunction(id));

				// Without a function the budget column is skipped to keep the index aligned.
				if (weareremployment.getWearerFunction() != null) {
					weareremployment.getWearerFunction().setAnnualWearerBudget(rs.getInt(idx++));
					weareremployment.setAnnualBudgetIncrease(weareremployment.getWearerFunction().getAnnualWearerBudget());
				} else
					idx++;
				weareremployment.setGarmentsBudgetChangeDate(rs.getDate(idx++));
				weareremployment.setActualBudget(rs.getInt(idx++));
				weareremployment.setReservedBudget(rs.getInt(idx++));
				weareremployment.setAnnualBudgetDueDate(rs.getDate(idx++));
			}				
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return weareremployment;
	}

	
	public long getMainCustomerDeliveryPointID(Transaction trans, long wearerEmpID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		long id;

		try {
			// The CASE picks the dispenser first, then the own delivery point, then the locker; a
			// NULL result or no row gives -1.
			sqlStatement = "select \n  (case \n  when w.garmentdispenser_id is not null then \n\n" +
					"     (select dp.maincustomerdeliverypoint_id from deliverypoint dp, garmentdispenser gd where dp.deliverypoint_id = gd.deliverypoint_id \n" +
					"            and w.garmentdispenser_id = gd.garmentdispenser_id)\n" +
					"  when w.deliverypoint_id is not null then \n" +
					"          (select dp.maincustomerdeliverypoint_id from deliverypoint dp where dp.deliverypoint_id = w.deliverypoint_id )\n " +
					" \n" +
					"  when w.locker_id is not null then\n     (select dp.maincustomerdeliverypoint_id from deliverypoint dp, locker l where l.deliverypoint_id = dp.deliverypoint_id and l.locker_id = w.locker_id)           \n            \n            \n" +
					"  end )\n" +	    
					 "from weareremployment w \n" +
					 "where w.weareremployment_id = ?";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx, wearerEmpID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				id = rs.getLong(1);
				if (rs.wasNull()) return (-1L);
				else return (id);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return (-1L);
	}

	@Override
	public ArrayList getWEForABSStandardInitialUpload(Transaction trans, long customerID, String minGD, String maxGD) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		ArrayList result = new ArrayList();
		
		java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis());

		try {
			// IDs of non-pool employments on a dispenser in the code range for wearers active
			// today (inactive date strictly after today), ordered by wearer number.
			sqlStatement = "select we.weareremployment_id \n" +
							"  from weareremployment we, wearer w, garmentdispenser gd \n" +
							" where we.wearer_id = w.wearer_id \n" +
							"   and w.customer_id = ? \n" +
							"   and we.garmentdispenser_id is not null \n" +
							"   and we.garmentdispenser_id = gd.garmentdispenser_id \n" +
							"   and gd.code >= ? \n" +
							"   and gd.code <= ? \n" +
							"   and w.dateactive <= ? \n" +
							"   and w.dateinactive > ? \n";
			sqlStatement += 
							"   and w.dummyforpool = 'N' order by w.wearernumber ";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerID);
			stmt.setString(index++, minGD);
			stmt.setString(index++, maxGD);
			stmt.setDate(index++, currentDate);
			stmt.setDate(index++, currentDate);

			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(rs.getLong(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
 }

	@Override
	public ArrayList getPoolItemForExportGarments(Transaction trans, long customerID, String minGD, String maxGD,
												Date fromIssueDate, Date toIssueDate) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		ArrayList result = new ArrayList();
		
		java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis());

		try {
			// Pool item IDs (poolitem 1) of the customer in the session's current business unit
			// whose distribution point has an employment on a dispenser in the code range.
			sqlStatement = "select ui.uniqueitem_id \n" +
							"  from uniqueitem          ui, \n" +
							"       uniqueitemfixedinfo uif, \n" +
							"       distributionpoint   dp, \n" +
							"       department          d, \n" +
							"       weareremployment    we, \n" +
							"       garmentdispenser    gd, \n" +
							"       product p, \n" +
							"       sizedefinition sd \n" +
							" where ui.uniqueitem_id = uif.uniqueitem_id \n" +
							"   and ui.poolitem = ? \n" +
							"   and ui.distributionpoint_id = dp.distributionpoint_id \n" +
							"   and dp.department_id = d.department_id \n" +
							"   and d.customer_id = ?\n" +
							"   and ui.businessunit_id = ? \n" +
							"   and we.garmentdispenser_id = gd.garmentdispenser_id \n" +
							"   and we.distributionpoint_id = dp.distributionpoint_id \n" +
							"   and gd.code >= ? \n" +
							"   and gd.code <= ? \n" +
							(fromIssueDate != null ? "   and uif.lastissuedate >= ? \n" : "") +
							(toIssueDate != null ? "   and uif.lastissuedate <= ? \n" : "") +
							"   and ui.product_id = p.product_id \n" +
							"   and ui.sizedefinition_id = sd.sizedefinition_id \n" +
							" order by p.code, sd.code, ui.primaryid";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setInt(index++, 1);
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			stmt.setString(index++, minGD);
			stmt.setString(index++, maxGD);
			// Date placeholders exist only for given dates, so the index counts them: with only
			// toIssueDate set it takes position 6.
			if (fromIssueDate != null)
				stmt.setDate(index++, fromIssueDate);
			if (toIssueDate != null)
				stmt.setDate(index++, toIssueDate);

			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(rs.getLong(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * get a list of all the garments currently in circulation for the customer. The following fields
	 * will be filled in in three way relationship: uniqueItemNonPool, uniqueItemFixedInfo, WearerEmployment
	 * !!!THIS METHOD SUPPORTS THE FILE LAYOUT FOR THE ABS STANDARD INIT EXPORT!!!
	 * 
	 * primaryID, garmentDispenser.code, wearer.wearernumber, wearer.dummyForPool, product.code,
	 * sizeDefinition.code, uniqueItemFixedInfo.lastissuedate, uniqueItemNonPool.garmentsequencenumber,
	 * uniqueItem.secondaryid, uniqueItem.washestotal 
	 * @param	trans	transaction
	 * @param 	customerID	customerID
	 * @param	minGDCode	min garment dispenser code to be filled in uniqueItemNonPool.weareremployment.garmentdispenser
	 * @param 	maxGDCode   max garment dispenser code to be filled in uniqueItemNonPool.weareremployment.garmentdispenser
	 * @param 	fromIssueDate	if not null a filter by issue date will be applied on all the lines with lastissuedate >= fromIssueDate and lastissuedate <= toIssueDate
	 * @param 	toIssueDate		if not null a filter by issue date will be applied on all the lines with lastissuedate >= fromIssueDate and lastissuedate <= toIssueDate
	 * @param 	includeAssigned	boolean that determines whether to include or exclude the assigned items
	 * @return 	ArrayList	of UniqueItemNonPool with the fields/relationships specified above filled in
	 * @throws ServerArchipelException 
	 */
	@Override
	public ArrayList getGarmentsInCirculationForABSStandardInitExport(Transaction trans, long customerID, String minGDCode, String maxGDCode, Date fromIssueDate, Date toIssueDate, boolean includeAssigned) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;	
		ResultSet rs = null;
		int idx=0;
			
		try 
		{	
			
			String sqlStatement = 
				"select e.wearernumber,f.code,a.primaryid,c.lastissuedate,g.code,v.dispensernumber,"+
				"a.washestotal,s.secondaryid,e.dummyforpool,t.interface, "+
				"e.searchname, WI.PERSONALIZEDGARMENT, V.CODE,  f.LEGACYPRODUCTCODE, "+
				"g.LEGACYSIZECODE , e.customeremployeenumber, a.customerowned, a.poolitem, v.USESECONDARYID  "+
				"from uniqueitem a  " + //main table
				" left outer join secondaryuniqueitem s on s.uniqueitem_id = a.uniqueitem_id " +//second part
				",uniqueitemnonpool b, uniqueitemfixedinfo c, " +//third part
				"weareremployment d, wearer e,product f, sizedefinition g, status h, " +
				"garmentdispenser v, customergarmentdispenser t, WEARERINVENTORY WI " +
				"where a.uniqueitem_id = b.uniqueitem_id " + 
				"and b.uniqueitem_id = c.uniqueitem_id " +
				"and b.weareremployment_id = d.weareremployment_id " +
				"and d.garmentdispenser_id = v.garmentdispenser_id " +
				"and d.wearer_id = e.wearer_id " +
				"and a.product_id = f.product_id " +
				"and a.sizedefinition_id = g.sizedefinition_id " +
				"and a.status_id = h.status_id " +
				"AND WI.WEARERINVENTORY_ID = B.WEARERINVENTORY_ID "+
				"and e.customer_id = ? " +
				"and t.customer_id = e.customer_id " +
				"and v.code >= ? " +
				"and v.code <= ? " +
				"and e.dateactive <= ? " +
				"and e.dateinactive >= ? ";
		
			// Same status and issue-date variants as getGarmentsInCirculation, without the quality
			// grade join and ordered by product, size and primary ID.
			if(fromIssueDate != null)
			{			
				if(!includeAssigned)
					sqlStatement = sqlStatement + " and h.code = ? and c.lastissuedate >= ? and c.lastissuedate <= ? " ;
				else
					sqlStatement = sqlStatement + " and (h.code = ? or  h.code = ?) and ((c.lastissuedate IS NULL) or (c.lastissuedate >= ? and c.lastissuedate <= ?)) " ;
			}
			else
			{
				if (!includeAssigned)
				    sqlStatement = sqlStatement+ " and h.code = ? " ;
			    else
    			    sqlStatement = sqlStatement+ " and (h.code = ? or  h.code = ?)";
			}
			
			sqlStatement = sqlStatement + "order by f.code, g.code, a.primaryid ";
			
			stmt = con.prepareStatement(sqlStatement);
			
			idx = 1;
			stmt.setLong(idx++,customerID);
			stmt.setString(idx++,minGDCode);
			stmt.setString(idx++,maxGDCode);
			stmt.setDate(idx++, new Date(System.currentTimeMillis()));
			stmt.setDate(idx++, new Date(System.currentTimeMillis()));
			
			if(fromIssueDate != null)
			{				
				if(!includeAssigned)
				{					
					stmt.setString(idx++, "20");
					stmt.setDate(idx++, fromIssueDate);
					stmt.setDate(idx++, toIssueDate);
				}
				else
				{					
					stmt.setString(idx++, "20");
					stmt.setString(idx++, "30");							
					stmt.setDate(idx++, fromIssueDate);
					stmt.setDate(idx++, toIssueDate);
				}
			}
			else
			{				
				if(!includeAssigned)
					stmt.setString(idx++, "20");
				else 
				{					
					stmt.setString(idx++, "20");
					stmt.setString(idx++, "30");
				}
			}
			
			rs = stmt.executeQuery();
			
			ArrayList	all = new ArrayList();
			
			while (rs.next())
			{
				UniqueItemNonPool ui = new UniqueItemNonPool();
				ui.setWearerEmployment(new WearerEmployment());
				ui.getWearerEmployment().setWearer(new Wearer());
				
				ui.getWearerEmployment().getWearer().setWearerNumber(rs.getLong(1));
				ui.getWearerEmployment().getWearer().setDummyForPool(rs.getString(9).equals("Y"));
				ui.getWearerEmployment().getWearer().setSearchName(rs.getString(11));
				ui.getWearerEmployment().getWearer().setCustomerEmployeeNumber(rs.getString(16));
				
				ui.setProduct(new Product());
				ui.setSizeDefinition(new SizeDefinition());
				
				ui.getProduct().setCode(rs.getString(2));
				ui.setPrimaryID(rs.getString(3));
				ui.setUniqueItemFixedInfo(new UniqueItemFixedInfo());
				ui.getUniqueItemFixedInfo().setLastIssueDate(rs.getDate(4));
				ui.getSizeDefinition().setCode(rs.getString(5));
				ui.getWearerEmployment().setGarmentDispenser(new GarmentDispenser());
				ui.getWearerEmployment().getGarmentDispenser().setDispenserNumber(rs.getInt(6));
				ui.getWearerEmployment().getGarmentDispenser().setCode(rs.getString(13));
				// USESECONDARYID must be non-null, since equals is called on it.
				ui.getWearerEmployment().getGarmentDispenser().setUseSecondaryID(rs.getString(19).equals("Y"));
				ui.setWashesTotal(rs.getInt(7));				
				ui.setSecondaryID(rs.getString(8));
				ui.setGarmentSequenceNumber(rs.getInt(10));
				ui.setWearerInventory(new WearerInventory());
				ui.getWearerInventory().setPersonalizedGarment(rs.getString(12).equals("Y"));				
				ui.getProduct().setLegacyProductCode(rs.getString(14));
				ui.getSizeDefinition().setLegacySizeCode(rs.getString(15));

				ui.setCustomerOwned(rs.getString(17).equals("Y"));
				ui.setPoolItem(rs.getInt(18));
				all.add(ui);
			}

			return all;
		
		} 
		catch (Exception e) 
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

	}

	/**
	 * Checks if all the distributionpoints of the wearerEmployments specified by the ids in the
	 * list wearerEmpIDs have the same value for onlyrentorsalesitems. If yes the value will be 
	 * returned if no -1 will be returned. If the wearerEmpIDs list is empty or null, 0 (zero) will be returned 
	 * @param trans
	 * @param wearerEmpIDs
	 * @return	onlyrentorsalesitems value if all the wearerEmployments have the it or -1 if not or 0 (zero) if the wearerEmpIDs list is empty or null
	 * @throws ServerArchipelException 
	 */
	@Override
	public int getOnlyRentOrSalesItemForDepartment(Transaction trans, ArrayList wearerEmpIDs) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;	
		ResultSet rs = null;
		
		if (wearerEmpIDs == null || wearerEmpIDs.size() == 0)
			return 0;
		
		try
		{
			String sqlStatement =
				"select d.onlyrentorsalesitems\n" +
				"from weareremployment we, distributionpoint dp, department d\n"+
				"where we.distributionpoint_id = dp.distributionpoint_id\n" +
				"and dp.department_id = d.department_id\n" +
				"and we.weareremployment_id in  ";
						
			sqlStatement = sqlStatement + "(" + getParams(wearerEmpIDs.size()) +")\n";
			
			sqlStatement += "order by d.departmentnumber ";

			stmt = con.prepareStatement(sqlStatement);
			
			for(int i=0;i<wearerEmpIDs.size();i++)
				stmt.setLong(i+1,((Long)wearerEmpIDs.get(i)).longValue());
			
			rs = stmt.executeQuery();
			
			// A list whose IDs match no rows skips the loop and returns -1. Values 1, 1, 1 return
			// 1; 1 then 2 return -1 at the second row.
			boolean firstTime = true;
			int onlyRentSalesItems = -1;
			int prevOnlyRentSalesItems = -1;
			
			while(rs.next())
			{
				onlyRentSalesItems = rs.getInt(1);
				if (firstTime)
					prevOnlyRentSalesItems = onlyRentSalesItems ;
								
				//check if all the wearerEmployments have the same value for onlyrentorsalesitems
				//if they don't return -1 and exit
				if(prevOnlyRentSalesItems != onlyRentSalesItems)		
					return -1;
				
				firstTime = false;								
			}
			
			//if we reach here it means that all the wearerEmployment have the same value for onlyrentorsalesitem
			//the onlyRentSalesItems is the valid value
			return onlyRentSalesItems;			
		}
		catch (Exception e) 
		{
			ExceptionHandlerServer.handle(e);
			// Errors return 0, the same value as an empty list.
			return 0;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * reads the first wearer employment registered for wearer
	 * 
	 * @param trans
	 * @param wearerID
	 * @return
	 * @throws ServerArchipelException
	 */
	@Override
	public WearerEmployment getFirstWearerEmploymentForWearer(Transaction trans, long wearerID) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int idx = 0;

		WearerEmployment wEmp = null;
		
		try
		{
		
			// Returns the lowest employment ID of the wearer, which need not be sequence 1; null
			// when there is none.
			String sqlStatement =			
						" select min(we.weareremployment_id), w.wearernumber, w.fullname\n" +
						"  from weareremployment we, wearer w\n" +
						" where we.wearer_id = w.wearer_id\n" +
						"   and we.wearer_id = ? \n" + 
						" group by w.wearernumber, w.fullname";
			
			stmt = con.prepareStatement(sqlStatement);

			idx = 1;			
			stmt.setLong(idx++, wearerID);
			
			rs = stmt.executeQuery();

			if (rs.next())
			{
				idx = 1;
				wEmp = new WearerEmployment(rs.getLong(idx++));
				wEmp.setWearer(new Wearer(wearerID));
				wEmp.getWearer().setWearerNumber(rs.getLong(idx++));
				wEmp.getWearer().setFullName(rs.getString(idx++));
			}
			
			return wEmp; 
					
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return wEmp;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	
	/**
	 * returns the id of the wearer employment with sequence number 1 for the wearer, or -1 if there is none
	 */
	@Override
	public long getFirstSequenceNumberWearerEmploymentForWearer(Transaction trans, long wearerID) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long wEmp = -1;
		
		try
		{
		
			String sqlStatement =			
				" SELECT WE.WEAREREMPLOYMENT_ID\n" +
				"  FROM WEAREREMPLOYMENT WE\n" +
				" WHERE WE.WEARER_ID = ?\n" +
				"   AND WE.SEQUENCENUMBER = 1";
			
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, wearerID);
			
			rs = stmt.executeQuery();

			if (rs.next())
			{
				wEmp =rs.getLong(1) ;
			}
			
			// -1 when there is no sequence-1 employment or on error.
			return wEmp; 
					
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return wEmp;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	
	/**
	 * fills the wearer employments with their active inventories for the pool wearers of the given
	 * distribution points; returns the set of product ids and the set of size definition ids used
	 */
	@Override
	public List<Set<Long>> fillWearerEmplAndInvData(Transaction trans, ItemDispenseWebUserDTO webUserDTO, List<Long> distributionPointIds) throws ServerArchipelException
	{		
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;	
		ResultSet rs = null;
		int idx = 0;
		
		List<ItemDispenseWearerEmploymentDTO> wearerEmploymentList = new ArrayList<ItemDispenseWearerEmploymentDTO>();
		Set<Long> hsProduct = new HashSet<Long>();
		Set<Long> hsSize = new HashSet<Long>();
		List<Set<Long>> resultList = new ArrayList<Set<Long>>();
		ItemDispenseWearerEmploymentDTO prevWearer = new ItemDispenseWearerEmploymentDTO();
		prevWearer.setId(-1L);		
		
		try
		{
			// Only pool wearers ("Y") with active inventory lines above zero maximum; the IN
			// condition on distribution point IDs comes from ABSUtil, and rows are ordered by
			// employment ID.
			String sqlStatement =								
					"select WE.WEAREREMPLOYMENT_ID, \r\n" + 
					//wearer values
					"\t\t\t\tW.WEARER_ID, \r\n" +
					"       W.FULLNAME, \r\n" +
					//wearerfunction desc
					"       NVL((select WF.DESCRIPTION \r\n" +
					"             from WEARERFUNCTION WF \r\n" +
					"            where WF.WEARERFUNCTION_ID = WE.WEARERFUNCTION_ID), \r\n" +
					"           ''), \r\n" +
					"       WE.DISTRIBUTIONPOINT_ID, \r\n" +
					//wearerInvetory values
					"       WI.WEARERINVENTORY_ID, \r\n" +
					"       WI.PRODUCT_ID, \r\n" +
					"       WI.SIZEDEFINITION_ID, \r\n" +
					"       WI.MAXINVENTORY \r\n" +
					"  from WEARER W, WEAREREMPLOYMENT WE, WEARERINVENTORY WI \r\n" +
					" where WI.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID \r\n" +
					"   and WE.WEARER_ID = W.WEARER_ID \r\n" +
					"   and WI.MAXINVENTORY > 0 \r\n" +
					"   and (W.DATEACTIVE <= sysdate and \r\n" +
					"       (W.DATEINACTIVE is null or W.DATEINACTIVE > sysdate)) \r\n" +
					"   and (WI.DATEACTIVE <= sysdate and \r\n" +
					"       (WI.DATEINACTIVE is null or WI.DATEINACTIVE > sysdate)) \r\n" +
					"\t\tand W.DUMMYFORPOOL = ? \r\n" +
					"   and " + ABSUtil.prepareConditionsForSqlInSplitted("WE.DISTRIBUTIONPOINT_ID", distributionPointIds, distributionPointIds.size()) +" order by WE.WEAREREMPLOYMENT_ID \r\n";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setString(1, "Y");

			rs = stmt.executeQuery();
			
			while(rs.next())
			{				
				//wearer info
				idx = 1;
				long wearerId = rs.getLong(idx++);
				
				// Consecutive rows of one employment add lines to the same DTO; wearerId holds the
				// employment ID from column 1.
				if(wearerId != prevWearer.getId())
				{
					ItemDispenseWearerEmploymentDTO wearer = new ItemDispenseWearerEmploymentDTO();
					wearer.setId(wearerId);
					wearer.setWearerId(rs.getLong(idx++));
					wearer.setWearerName(rs.getString(idx++));
					wearer.setWearerFunction(rs.getString(idx++));
					wearer.setDistributionPointId(rs.getLong(idx++));
					
					wearerEmploymentList.add(wearer);
					prevWearer = wearer;
				}	
				else
					idx+=4;
				
				//wearerInventory info
				long wearerInventoryID = rs.getLong(idx++);		
				
				if(!rs.wasNull())
				{
					ItemDispenseWearerInventoryDTO wi = new ItemDispenseWearerInventoryDTO();				
					wi.setId(wearerInventoryID);	
					wi.setProductId(rs.getLong(idx++));
					wi.setSizeDefinitionId(rs.getLong(idx++));
					wi.setMaxInventory(rs.getInt(idx++));
					
					// Product and size IDs are collected across all employments.
					hsProduct.add(wi.getProductId());
					hsSize.add(wi.getSizeDefinitionId());
					
					prevWearer.getWearerInventories().add(wi);
				}
			}
			
			webUserDTO.setWearerEmploymentList(wearerEmploymentList);
			
			// The result lists products first and sizes second; it stays empty when the query
			// failed.
			resultList.add(hsProduct);
			resultList.add(hsSize);
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}		
		
		return resultList;
	}
}
