package obvatia.dal.customer;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.Season;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryAmntDetails;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.dal.AmountPerDayPDHelper;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDStandardDeliveryLine extends PDPOChild<StandardDeliveryLine> implements IPDStandardDeliveryLine {
	
	private IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;
	private IPDCustomerDeliveryScheme pdCustomerDeliveryScheme;
	private IPDDeliveryScheme pdDeliveryScheme;
	private IPDSeason pdSeason;
	private IPDSeasonType pdSeasonType;
	private IPDTemporaryDeliveryStop pdTemporaryDeliveryStop;
	private IPDTemporaryRentStop pdTemporaryRentStop;
	private IPDStandardDeliveryAmntDetails pdStandardDeliveryAmntDetails;

	/**
	 * @param plpcID the ID of the ProductListPerCustomer (offering)
	 */
	public ArrayList getSDLToInvoice(Transaction trans, long plpcID, Date startDate,
			Date endDate, boolean forInAdvanceBDE, int invoiceInactiveCPLProducts)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PreparedStatement stmtLoadAllSeasonWeeks = null;
		try {
			// The season-week statement is prepared only for in-advance runs. Otherwise it stays
			// null, and getStandardDeliveryLinesFromRS receives null.
			if(forInAdvanceBDE) {
				stmtLoadAllSeasonWeeks = con.prepareStatement("select WEEKNUMBER from SEASONWEEK " +
						"where SEASON_ID = ? order by WEEKNUMBER");
			}
			String sqlStatement = "select SDL.STANDARDDELIVERYLINE_ID, SDL.PRODUCTLISTPERDISTRIB" +
					"POINT_ID, PLPDP.DISTRIBUTIONPOINT_ID, DIP.COSTCENTER_ID, PLPDP.PRODUCT_ID," +
					" PLPDP.SIZEDEFINITION_ID, PLPDP.FINISHINGMETHOD_ID, SDL.FIXEDRENTQUANTITY, " +
					"SDL.DELIVERYSCHEME_ID, DS.FREQUENCY, DS.OFFSETWEEK, DS.CODE, SDL.DATEACTIVE," +
					" SDL.DATEINACTIVE, SDL.SEASON_ID, SDL.QTYFREEOFCHARGE, SDL.FREEQTYFREQUENCY," +
					"(select plpc.invoicefreqrelatedrentprice\n" + 
					"                             from productlistpercustomer plpc\n" + 
					"                             where sdl.productlistpercustomer_id = plpc." +
					"productlistpercustomer_id) \n" +
					(hasTextileControlling()? ",(select 1 from nobudgetdepartment nb, produ" +
					"ctlistpercustomer plpc \n" + 
					"                             where nb.customerbudgetdefinition_id = " +
					"plpc.customerbudgetdefinition_id\n" +
					"                             and plpc.productlistpercustomer_id = SDL.PROD" +
					"UCTLISTPERCUSTOMER_ID\n" +
					"                             and nb.department_id = dip.department_id) " :
					", 0 ") + 
					"from STANDARDDELIVERYLINE SDL " + 
					" left outer join DELIVERYSCHEME DS " +
			 		" on SDL.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID " + 
			 		", PRODUCTLISTPERDISTRIBPOINT PLPDP, DISTRIBUTIONPOINT DIP, department dep, " +
			 		"productlistpercustomer plpc " + 
			 		"where SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID" +
			 		" and " +
			 		"PLPDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID  " +
			 		"and plpdp.product_id = plpc.product_id \n" + 
					"   and (plpdp.sizedefinition_id = plpc.sizedefinition_id) \n" + 
					"   and dip.department_id = dep.department_id \n" + 
					"   and dep.customer_id = plpc.customer_id \n" + 
					"   and plpdp.finishingmethod_id = plpc.finishingmethod_id \n" + 
					"   and plpc.productlistpercustomer_id = ? " +
			 		" and ((SDL.DATEACTIVE <= ? and SDL.DATEINACTIVE >= ?) or (SDL.DATEACTIVE >= ? ) " +
				 	(invoiceInactiveCPLProducts==1?//Rental qty adjustments up to the end of the period, non-sample items
				 	" or " +
				 	"(select SUM(RQA.QUANTITY) from RENTALQTYADJUSTMENT RQA where " +
				 	"RQA.ADJUSTMENTDATE <= ? and RQA.PRODUCTLISTPERDISTRIB" +
				 	"POINT_ID = SDL.PRODUCTLISTPERDISTRIBPOINT_ID and RQA" +
				 	".SAMPLEITEM = ?) > 0 ":"") +
				 	(invoiceInactiveCPLProducts==2?//On-site inventory adjustments up to the end of the period
				 	" or " +
				 	"(select SUM(OSIA.QUANTITY) from ONSITEINVENTORYADJUSTMENT OSIA where " +
				 	"OSIA.INVENTORYDATE <= ? " +
				 	"and OSIA.PRODUCTLISTPERDISTRIB" +
				 	"POINT_ID = SDL.PRODUCTLISTPERDISTRIBPOINT_ID) > 0 ":"") +
				 	") " +
				 	"and sdl.dateactive >= plpc.dateactive and sdl.dateactive < plpc.dateinactive " +
				 	(forInAdvanceBDE ? "and DIP.ACTIVE = 'Y' " : "") +
				 	" order by " + (forInAdvanceBDE ? "DS.CODE" : "DS.FREQUENCY");
			// Placeholders are numbered by their order in the SQL text: the plpc id first, then
			// the three date parameters of the active-date test, then the optional adjustment
			// parameters. Adding a placeholder before the adjustment subqueries shifts every index
			// from 2 onward.
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plpcID);
			// Parameters 2 and 3 both take startDate, so a line counts as active when its active
			// range covers the period start, and a line that starts later is also selected by
			// parameter 4.
			stmt.setDate(2, startDate);
			stmt.setDate(3, startDate);
			stmt.setDate(4, startDate);
			// The parameters from 5 on exist only for the chosen invoiceInactiveCPLProducts mode,
			// so they are counted from here. Mode 1 binds two and mode 2 binds one; any other
			// value binds none, which matches the SQL built above.
			int index = 5;
			if(invoiceInactiveCPLProducts == 1) {
				// The adjustment date limit is the last day of the week that contains endDate, not
				// endDate itself.
				stmt.setDate(index++, ABSUtil.getDateLastDayOfWeek(endDate));
				// "N" limits the rental quantity sum to items that are not samples.
				stmt.setString(index++, "N");
			} else if(invoiceInactiveCPLProducts == 2) {
				stmt.setDate(index++, ABSUtil.getDateLastDayOfWeek(endDate));
			}
			rs = stmt.executeQuery();

			// The result set is handed over while still open. The finally block closes it only
			// after the lines have been built.
			return getStandardDeliveryLinesFromRS(trans, rs, stmtLoadAllSeasonWeeks);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			// The caller receives null here, not an empty list, if handle does not throw.
			return null;
		} finally {
			try {
				DbUtils.close(rs, stmt);
				// The season-week statement is closed separately because DbUtils.close only
				// receives rs and stmt.
				if(stmtLoadAllSeasonWeeks != null) {
					stmtLoadAllSeasonWeeks.close();
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}
	

	/**
	 * @param ID Can be standardDeliveryID or productListPerCustomerID
	 * @param line true if ID is a productListPerCustomerID
	 */
	public long findCustomerID(Transaction trans, long ID, boolean line)
		throws ServerArchipelException{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList resultArrayList = null;
		String sqlStatement = null;
		try {
			if(!line) {
				sqlStatement = "select DEPARTMENT.CUSTOMER_ID from STANDARDDELIVERY, DISTRIBUTION" +
						"POINT, DEPARTMENT where STANDARDDELIVERY.STANDARDDELIVERY_ID = ? and " +
						"STANDARDDELIVERY.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIO" +
						"NPOINT_ID and DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT" +
						"_ID ";
			} else {
				sqlStatement = "select CUSTOMER_ID from PRODUCTLISTPERCUSTOMER where PRODUCTLIS" +
						"TPERCUSTOMER_ID = ? ";
			}
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, ID);
			rs = stmt.executeQuery();
			// The method returns -1 when no row exists and also on any exception, so callers have
			// to treat -1 as unknown.
			if(!rs.next()) {
				return -1;
			}
			return rs.getLong(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return -1;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}


	@Override
	public ArrayList getCollection(Transaction trans, SelectionCriteria sc)
			throws ServerArchipelException {
		throw new UnsupportedOperationException("Method PDStandardDeliveryLine.getCollection() not implemented");
	}

	public long createOrStore(PreparedStatement stmt, long parentID, PersistentObject po, 
			long sysUserID, boolean createOperation) throws SQLException {
		long id = 0;
		int index = 1;
		StandardDeliveryLine sdl = (StandardDeliveryLine) po;

		if (createOperation) {
			try {
				// A new id is fetched before any parameter is bound. Any failure here, including
				// one from the detail loop, is reported as a next-id failure.
				id = getTableNextID(stmt.getConnection(), "STANDARDDELIVERYLINE");
				/* When creating a new StandardDeliveryLine, all StandardDeliveryAmount details have to be inserted new,
					therefore their IDs are set to -1
				*/
				if (sdl.getAllAmountsDetails() != null) {
			        Iterator it3 = sdl.getAllAmountsDetails().iterator();
					while(it3.hasNext()){
						StandardDeliveryAmntDetails sdld = (StandardDeliveryAmntDetails)it3.next();
						sdld.setStandardDeliveryLine(sdl);
						// Setting the detail ids to -1 makes every amount detail count as new, so
						// each one is inserted for the new line instead of updating rows that
						// belong to another line.
						sdld.setID(-1);
					}
				}
			} catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}
			
			
			stmt.setLong(index++, id);
			// The new id is written back to the object so that later child inserts can reference
			// it.
			po.setID(id);// set the new id on the po
		}
		
		stmt.setLong(index++, sdl.getStandardDelivery().getID());
		stmt.setLong(index++, sdl.getProductListPerDistrPoint().getID());
		stmt.setString(index++, sdl.getLocation());
		stmt.setString(index++, sdl.getRemarkForPackingInstructions());
		if(sdl.getSeason() == null) {
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		} else {
			stmt.setLong(index++, sdl.getSeason().getID());
		}
		stmt.setInt(index++, sdl.getFixedRentQuantity());
		stmt.setDate(index++, sdl.getDateActive());
		stmt.setDate(index++, sdl.getDateInactive());
		if(sdl.getDeliveryScheme() == null) {
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		} else {
			stmt.setLong(index++, sdl.getDeliveryScheme().getID());
		}
		// For the customer product list id, -1 means none and is stored as NULL. load() reads NULL
		// back as -1.
		if(sdl.getProductListPerCustomerID() == -1) {
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		} else {
			stmt.setLong(index++, sdl.getProductListPerCustomerID());
		}
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		stmt.setInt(index++, sdl.getQtyFreeOfCharge());
		stmt.setInt(index++, sdl.getFreeQtyFrequency());
		stmt.setString(index++, sdl.isAverageBasedStandard() ? "Y" : "N");
		stmt.setString(index++, sdl.isRenewal() ? "Y" : "N");
		stmt.setDate(index++, sdl.getRenewalStartDate());
		stmt.setDate(index++, sdl.getRenewalEndDate());
		// A renewal line id of 0 means no renewal source and is stored as NULL.
		if(sdl.getRenewalStandardDeliveryLineID() == 0) {
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		} else {
			stmt.setLong(index++, sdl.getRenewalStandardDeliveryLineID());
		}
		if(sdl.getWebUser() == null) {
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		} else {
			stmt.setLong(index++, sdl.getWebUser().getID());
		}
		stmt.setString(index++, sdl.isRecalculateMinStockQty() ? "Y" : "N");
		stmt.setString(index++, sdl.isRecalculateStdDeliveryQty() ? "Y" : "N");
		if(sdl.getMinStockQty() == null) {
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		} else {
			stmt.setInt(index++, sdl.getMinStockQty());
		}
		if(sdl.getMaxStockQty() == null) {
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		} else {
			stmt.setInt(index++, sdl.getMaxStockQty());
		}

		// On update, the id is bound last because it fills the WHERE placeholder that follows all
		// the column values.
		if (!createOperation) {
			stmt.setLong(index++, po.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that touched no row means the record is gone, and this is reported as
		// NO_DATA_FOUND. An insert that affects no rows is not checked.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
			
		// An update always returns 0 because only create assigns an id.
		return id;
	}

	public long create(PreparedStatement stmt, long parentID, StandardDeliveryLine po, 
			long sysUserID) throws SQLException {
		return createOrStore(stmt, parentID, po, sysUserID, true);
	}
	
	public void store(PreparedStatement stmt, long parentID, StandardDeliveryLine po, 
			long sysUserID) throws SQLException {
		createOrStore(stmt, parentID, po, sysUserID, false);
	}


	protected String getErrorMessage(PersistentObject po) {
		StandardDeliveryLine sdl = (StandardDeliveryLine) po;
		return getResourceBundle().getString("StandardDeliveryHist")+ sdl.getID();
	}

	protected long getParentID(PersistentObject po) {
		StandardDeliveryLine sdl = (StandardDeliveryLine) po;
		return sdl.getStandardDelivery().getID();
	}

	public void load(Transaction trans, StandardDeliveryLine obj) throws ServerArchipelException {
		StandardDeliveryLine sdl = obj;

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		AmountPerDayPDHelper pdDeliverAmount = new AmountPerDayPDHelper(
			"insert into STANDARDDELIVERYAMOUNT( STANDARDDELIVERYLINE_ID," +
					"DAY_ID,AMOUNT,PREVIOUSAMOUNT,SYSTEMUSER_ID,TIMESTAMP) " +
					"values ("+ getParams(6) +")",
					"delete from STANDARDDELIVERYAMOUNT where STANDARDDELIVERYLINE_ID = ? ",
					"select STANDARDDELIVERYAMOUNT.DAY_ID, DAY.DAYNUMBER, STANDARDDELIVERYAMOUNT" +
							".AMOUNT, STANDARDDELIVERYAMOUNT.PREVIOUSAMOUNT, STANDARDDELIVERYAMO" +
							"UNT.SYSTEMUSER_ID, STANDARDDELIVERYAMOUNT.TIMESTAMP from STANDARDDE" +
							"LIVERYAMOUNT, DAY where STANDARDDELIVERYAMOUNT.STANDARDDELIVERYLINE_I" +
							"D = ? and STANDARDDELIVERYAMOUNT.DAY_ID = DAY.DAY_ID " +
							" order by DAY.DAYNUMBER ", getSession());

		
		try {
			stmt = con.prepareStatement(LOAD);
			stmt.setLong(1, sdl.getID());
			rs = stmt.executeQuery();
			// When the first query finds no row, reload supplies the result set. The reads that
			// follow assume it is positioned on a row.
			if (!rs.next()) {
				rs = reload(stmt, obj);
			}
			// Column 1 is skipped, so reading starts at column 2. The idx order must follow the
			// column order of LOAD exactly.
			int idx = 2;
			sdl.setStandardDelivery(new StandardDelivery(rs.getLong(idx++)));
			sdl.setProductListPerDistrPoint(new ProductListPerDistributionPoint(rs.getLong(idx++)));
			sdl.setLocation(rs.getString(idx++));
			sdl.setRemarkForPackingInstructions(rs.getString(idx++));
			long seasonID = rs.getLong(idx++);
			if(rs.wasNull()) {
				sdl.setSeason(null);
			} else {
				sdl.setSeason(new Season(seasonID));
			}
			sdl.setFixedRentQuantity(rs.getInt(idx++));
			sdl.setDateActive(rs.getDate(idx++));
			sdl.setDateInactive(rs.getDate(idx++));
			long dsID = rs.getLong(idx++);
			if(rs.wasNull()) {
				sdl.setDeliveryScheme(null);
			} else {
				sdl.setDeliveryScheme(new CustomerDeliverySchemePerWeek(dsID));
			}
			long plpcID = rs.getLong(idx++);
			// A NULL product list id is mapped to -1 to match how createOrStore writes it.
			sdl.setProductListPerCustomerID(rs.wasNull() ? -1 : plpcID);
			sdl.setSystemUserID(rs.getLong(idx++)); 
			sdl.setTimestamp(rs.getTimestamp(idx++));
			sdl.setQtyFreeOfCharge(rs.getInt(idx++));
			sdl.setFreeQtyFrequency(rs.getInt(idx++));
			// This throws if the column is NULL. The exception is caught below, and every field
			// that was not yet loaded is left unset.
			sdl.setAverageBasedStandard(rs.getString(idx++).equals("Y" ));
			
			sdl.setAllAmounts(pdDeliverAmount.loadAll(con, sdl.getID()));
			sdl.setAllAmountsDetails(pdStandardDeliveryAmntDetails.loadAll(con, sdl.getID()));
			pdProductListPerDistributionPoint.load(trans, sdl.getProductListPerDistrPoint());
			// The customer id is looked up only when a delivery scheme exists. Otherwise
			// loadRelatedLines receives -1.
			long customerID = -1;
			if(sdl.getDeliveryScheme() != null) {
				customerID = findCustomerID(trans, sdl.getStandardDelivery().getID(), false);
				pdDeliveryScheme.loadInfo(trans, sdl.getDeliveryScheme());
				sdl.getDeliveryScheme().setAllDays(
					pdCustomerDeliveryScheme.loadAllDeliveryDays(trans, customerID, sdl.getDeliveryScheme().getID()));
			}
			if(sdl.getSeason() != null) {
				pdSeason.loadInfo(trans, sdl.getSeason());
				pdSeasonType.loadInfo(trans, sdl.getSeason().getSeasonType());
				
				loadRelatedLines(trans, sdl, customerID);
			}
			sdl.setTemporaryDeliveryStops(pdTemporaryDeliveryStop.loadAll(trans, sdl.getID()));
			sdl.setTemporaryRentStops(pdTemporaryRentStop.loadAll(trans, sdl.getID()));
			// The renewal columns are read after the child loads. This works because rs stays open
			// and still points at the same row.
			sdl.setRenewal(rs.getString(idx++).equals("Y"));
			sdl.setRenewalStartDate(rs.getDate(idx++));
			sdl.setRenewalEndDate(rs.getDate(idx++));
			sdl.setRenewalStandardDeliveryLineID(rs.getLong(idx++));
			sdl.setRenewalDone(rs.getString(idx++).equals("Y"));
			sdl.setRecalculateMinStockQty("Y".equalsIgnoreCase(rs.getString(idx++)));
			sdl.setRecalculateStdDeliveryQty("Y".equalsIgnoreCase(rs.getString(idx++)));
			int minAmt = rs.getInt(idx++);
			// getInt returns 0 for NULL, so wasNull is checked to keep NULL distinct from 0.
			sdl.setMinStockQty(rs.wasNull() ?  null : minAmt);
			int maxAmt = rs.getInt(idx++);
			sdl.setMaxStockQty(rs.wasNull() ?  null : maxAmt);
			
			// quantity adjustments
			String sqlFirstDelivery =  " select " +
							   "coalesce(sum(quantityfirstdelivery), 0 ) " +
							   "from RENTALQTYADJUSTMENT where 1 = 1 " ;

			int qtyFirstDelivery = 0;
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("PRODUCTLISTPERDISTRIBPOINT_ID", 1, Long.valueOf(sdl.getProductListPerDistrPoint().getID()), 9);
			// Operator code 5 with today's date limits the first-delivery sum to adjustments dated
			// by today, assuming code 5 is a less-or-equal comparison.
			sc.addCondition("ADJUSTMENTDATE", 5, new Date(System.currentTimeMillis()), 9);
			
			// A missing or non-numeric sum gives -1. coalesce makes a real "no adjustments" case
			// 0.
			qtyFirstDelivery = ABSUtil.toInt(selectOneColumnGeneric(trans.getConnection(), sqlFirstDelivery, sc), -1);
			sdl.setQtyFirstDelivery(qtyFirstDelivery);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		// This block still runs after the main load has failed and was handled. It then depends on
		// the product list object having been set earlier.
		if(isFreeOfChargeInCplPerDate()) {
			ResultSet rs1 = null;
			try {
				stmt = con.prepareStatement("select " + sqlAditionalInfo("?", true) + 
						"from STANDARDDELIVERYLINE where standarddeliveryline_id = ? ");
				// The binding order (product list id, today, product list id, line id) follows the
				// placeholders that sqlAditionalInfo("?", true) produces, and then the WHERE id.
				int idx = 1;
				stmt.setLong(idx++, sdl.getProductListPerDistrPoint().getID());
				stmt.setDate(idx++, new java.sql.Date(System.currentTimeMillis()));
				stmt.setLong(idx++, sdl.getProductListPerDistrPoint().getID());
				stmt.setLong(idx++, sdl.getID());
				rs1 = stmt.executeQuery();
				if (rs1.next()) {
					idx = 1;
					sdl.getProductListPerDistrPoint().setFreeOfChargeQuantity(rs1.getInt(idx++));
					sdl.setInvFreqNo(getPriceInvoiceFreqFromInvFreq(rs1.getInt(idx++)));
				} else {
					throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			} finally {
				try {
					DbUtils.close(stmt);
					if (rs1 != null) {
						rs1.close();
					}
				} catch (Exception e) {
					ExceptionHandlerServer.handle(e);
				}
			}
		}
	}
	
	/**
	 * Maps an invoice frequency number to the price invoice frequency
	 */
	private int getPriceInvoiceFreqFromInvFreq(int invFreq) {
		// The invoice frequency codes collapse into three groups. 40 stays 40, the listed 1xx
		// codes become 110, and anything else, including 0, becomes 10.
		if (invFreq == 40) {
			return 40;
		} else if (invFreq == 105 || invFreq == 110 || invFreq == 120 || invFreq == 130 || invFreq == 140 || invFreq == 160) {
			return 110;
		} else if (invFreq == 115 || invFreq == 111 || invFreq == 121 || invFreq == 131 || invFreq == 141 || invFreq == 161) {
			return 110;
		} else if (invFreq == 171 || invFreq == 170) {
			return 110;
		}
		return 10;
	}

}
