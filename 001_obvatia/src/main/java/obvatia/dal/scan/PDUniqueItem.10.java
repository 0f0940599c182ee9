package obvatia.dal.scan;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WearerInventoryModification;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persists UniqueItem rows and their links, and loads the extra product-list details used only
 * when the company is BNL.
 */
@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {

	private IPDUniqueItemNonPool pdUniqueItemNonPool;

	private IPDDistributionPoint pdDistributionPoint;
	private IPDDepartment pdDepartment;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDWearerEmployment pdWearerEmployment;
	private IPDWearer pdWearer;

	/**
	 * Only acts when the company short name matches the BNL code, ignoring case; for any other
	 * company this method leaves the item untouched.
	 */
	@Override
	public void loadDetailsForBNL(Transaction trans, PersistentObject po) throws ServerArchipelException {
		UniqueItem uniqueitem = (UniqueItem) po;

		// BNL version - start
		boolean isBNL = CustomerCode.BNL.getCode()
				.equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
		if (isBNL) {
			// Stays -1 when no customer can be found, e.g. a pool item without a distribution
			// point or a non-pool item whose row does not exist; the product list lookup still
			// runs with -1.
			long customerID = -1;
			if (uniqueitem instanceof UniqueItemPool) {
				DistributionPoint dip = ((UniqueItemPool) uniqueitem).getDistributionPoint();
				if (dip != null) {
					pdDistributionPoint.loadInfo(trans, dip);
					pdDepartment.loadInfo(trans, dip.getDepartment());
					customerID = dip.getDepartment().getCustomer().getID();
				}
			} else {
				// Casting to UniqueItemNonPool is only done after the row is confirmed to exist,
				// so every item that is not a pool item is expected to be a UniqueItemNonPool.
				if (uniqueItemNonPoolExists(trans, uniqueitem.getID())) {
					UniqueItemNonPool uinp = (UniqueItemNonPool) uniqueitem;
					// Each step loads only the missing level of the chain item -> wearer
					// employment -> wearer -> customer, so the order of these checks matters: each
					// one reads what the previous load filled in.
					if (uinp.getWearerEmployment() == null) {
						pdUniqueItemNonPool.loadInfo(trans, uinp);
					}
					if (uinp.getWearerEmployment().getWearer() == null) {
						pdWearerEmployment.loadInfo(trans, uinp.getWearerEmployment());
					}
					if (uinp.getWearerEmployment().getWearer()
							.getCustomer() == null) {
						pdWearer.loadInfo(trans, uinp.getWearerEmployment().getWearer());
					}
					customerID = uinp.getWearerEmployment().getWearer().getCustomer().getID();
				}
			}

			// Looks up the product list valid today; a missing finishing method is passed as -1.
			ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, new Date(System.currentTimeMillis()),
					customerID,
					uniqueitem.getProduct().getID(),
					uniqueitem.getSizeDefinition().getID(),
					uniqueitem.getFinishingMethod() != null ? uniqueitem.getFinishingMethod().getID() : -1);

			// With no matching product list the replace flag keeps whatever value it already had.
			if (plpc != null) {
				uniqueitem.setAllowToReplaceInActivePLPC(plpc.isAllowToReplace());
			}
		}
		// BNL version - end

	}

	/**
	 * Binds and runs the insert or update for one item, then writes its link rows. Parameter
	 * positions depend on the mode: a new item that is not a reissue takes a fresh ID from the
	 * table sequence at position 1, and a reissue binds its existing ID there. Returns that ID, or
	 * 0 for a plain update.
	 */
	public long createOrStore(Connection conn, PreparedStatement stmt, PersistentObject po,
			long sysUserID, boolean createOperation) throws Exception {
		long id = 0;
		int rows;
		int index = 1;
		UniqueItem uniqueitem = (UniqueItem) po;
		if (createOperation && !uniqueitem.isReissue()) {
			id = getTableNextID(conn, "UNIQUEITEM");
			stmt.setLong(index++, id);
			po.setID(id);
		}
		if (uniqueitem.isReissue()) {
			stmt.setLong(index++, uniqueitem.getID());
			id = uniqueitem.getID();
		}
		createStatement(stmt, sysUserID, createOperation, index, uniqueitem);
		rows = stmt.executeUpdate();
		// An update that touches no row is reported as NO_DATA_FOUND so a missing or already
		// removed item is not passed over silently.
		if (!createOperation) {
			if (rows == 0) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
		}
		// New items get a new link, while reissues and updates change the existing link.
		if (createOperation) {
			if (!uniqueitem.isReissue()) {
				createLink(conn, uniqueitem, sysUserID);
			} else {
				storeLink(conn, uniqueitem, sysUserID);
			}
		} else {
			storeLink(conn, uniqueitem, sysUserID);
		}

		return id;
	}

	/**
	 * Binds every column from position index onward. The order here must match the column order of
	 * the SQL in stmt exactly; adding, removing or moving one setter shifts all later positions.
	 */
	private void createStatement(PreparedStatement stmt, long sysUserID, boolean createOperation, int index,
			UniqueItem uniqueitem) throws SQLException {
		stmt.setString(index++, uniqueitem.getPrimaryID());
		stmt.setInt(index++, uniqueitem.getIdCodeSequenceNumber());
		// Unset timestamps are bound as NULL of type DATE rather than skipped, so the position
		// count stays the same.
		if (uniqueitem.getStatusChangeDate() == null) {
			stmt.setNull(index++, Types.DATE);
		} else {
			stmt.setTimestamp(index++, uniqueitem.getStatusChangeDate());
		}
		if (uniqueitem.getStayChangeDate() == null) {
			stmt.setNull(index++, Types.DATE);
		} else {
			stmt.setTimestamp(index++, uniqueitem.getStayChangeDate());
		}
		if (uniqueitem.getLastInScanDate() == null) {
			stmt.setNull(index++, Types.DATE);
		} else {
			stmt.setTimestamp(index++, uniqueitem.getLastInScanDate());
		}
		if (uniqueitem.getLastOutScanDate() == null) {
			stmt.setNull(index++, Types.DATE);
		} else {
			stmt.setTimestamp(index++, uniqueitem.getLastOutScanDate());
		}
		if (uniqueitem.getLastScanDate() == null) {
			stmt.setNull(index++, Types.DATE);
		} else {
			stmt.setTimestamp(index++, uniqueitem.getLastScanDate());
		}
		stmt.setDate(index++, uniqueitem.getItemInfoUpdateDate());
		stmt.setInt(index++, uniqueitem.getPoolItem());
		stmt.setInt(index++, uniqueitem.getWashesTotal());
		stmt.setInt(index++, uniqueitem.getRepairsTotal());
		stmt.setInt(index++, uniqueitem.getRewashTotal());
		// Boolean flags are stored as the strings "Y" and "N".
		stmt.setString(index++, uniqueitem.isCustomerOwned() ? "Y" : "N");
		if (uniqueitem.getBusinessUnit() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, uniqueitem.getBusinessUnit().getID());
		}
		if (uniqueitem.getStatus() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, uniqueitem.getStatus().getID());
		}
		if (uniqueitem.getPrevStatus() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, uniqueitem.getPrevStatus().getID());
		}
		if (uniqueitem.getPrevStay() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, uniqueitem.getPrevStay().getID());
		}
		if (uniqueitem.getStay() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, uniqueitem.getStay().getID());
		}
		if (uniqueitem.getProduct() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, uniqueitem.getProduct().getID());
		}
		if (uniqueitem.getSizeDefinition() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, uniqueitem.getSizeDefinition().getID());
		}
		if (uniqueitem.getFinishingMethod() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, uniqueitem.getFinishingMethod().getID());
		}
		if (uniqueitem.getRelatedCustomer() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, uniqueitem.getRelatedCustomer().getID());
		}
		// Only pool items have distribution point columns; other items still bind two NULLs so the
		// later positions do not move.
		if (uniqueitem instanceof UniqueItemPool) {
			UniqueItemPool uip = ((UniqueItemPool) uniqueitem);
			if (uip.getDistributionPoint() == null) {
				stmt.setNull(index++, Types.NUMERIC);
			} else {
				stmt.setLong(index++, uip.getDistributionPoint().getID());
			}
			if (uip.getLastDistributionPointLink() == null) {
				stmt.setNull(index++, Types.NUMERIC);
			} else {
				stmt.setLong(index++, uip.getLastDistributionPointLink().getID());
			}
		} else {
			stmt.setNull(index++, Types.NUMERIC);
			stmt.setNull(index++, Types.NUMERIC);
		}
		stmt.setDate(index++, uniqueitem.getPlannedDeliveryDate());
		stmt.setString(index++, uniqueitem.isDeliveryFromStock() ? "Y" : "N");
		stmt.setInt(index++, uniqueitem.getStartRentFrom());
		if (uniqueitem.getUnrelatedLoan() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, uniqueitem.getUnrelatedLoan().getID());
		}
		// Audit columns: the user making the change and the current server time.
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		stmt.setDouble(index++, uniqueitem.getResidualValue());
		// -999 marks an amount that is not set
		if (uniqueitem.getReplacementPrice() == -999) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setDouble(index++, uniqueitem.getReplacementPrice());
		}
		if (uniqueitem.getResidualValueAmount() == -999) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setDouble(index++, uniqueitem.getResidualValueAmount());
		}
		if (uniqueitem.getActiveStockLocation() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, uniqueitem.getActiveStockLocation().getID());
		}
		if (uniqueitem.getLeaseWeeks() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setInt(index++, uniqueitem.getLeaseWeeks().intValue());
		}

		if (uniqueitem.getLastWearerEmploymentLink() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, uniqueitem.getLastWearerEmploymentLink().getID());
		}

		if (uniqueitem.getUniqueBundle() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, uniqueitem.getUniqueBundle().getID());
		}

		if (uniqueitem.getSubstituteProduct() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, uniqueitem.getSubstituteProduct().getID());
		}

		if (uniqueitem.getSubstituteSizeDefinition() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, uniqueitem.getSubstituteSizeDefinition().getID());
		}

		if (uniqueitem.getSubstituteWorkOrderLine() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, uniqueitem.getSubstituteWorkOrderLine().getID());
		}
		
		stmt.setString(index++, uniqueitem.getBatchNumber());
		stmt.setDate(index++, uniqueitem.getExpirationDate());
		
		if (uniqueitem.getReplacementWorkOrder() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, uniqueitem.getReplacementWorkOrder().getID());
		}
		
		// On update the item ID comes last, matching the WHERE clause of the update statement.
		if (!createOperation) {
			stmt.setLong(index++, uniqueitem.getID());
		}
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, UniqueItem po, long sysUserID)
			throws Exception {
		return createOrStore(conn, stmt, po, sysUserID, true);
	}
	
	@Override
	public void store(Connection conn, PreparedStatement stmt, UniqueItem po, long sysUserID)
			throws Exception {
		createOrStore(conn, stmt, po, sysUserID, false);
	}

	/**
	 * The steps before the store run first, then the row is written, then the steps after the
	 * store; keep this order so those steps see the stored state.
	 */
	@Override
	public void storeInfo(Transaction trans, UniqueItem obj) throws ServerArchipelException {
		actionsBeforeStorePO(trans, obj);
		super.storeInfo(trans, obj);
		triggerAfterStore(trans, obj);
	}

	/**
	 * Builds one WearerInventory per distinct wearer employment, product, size and finishing
	 * method whose items have a finishing method and a status code other than '10', for customers
	 * with numbers from minCustomerNr to maxCustomerNr, both included. Returns null if the query
	 * fails and the handler does not throw.
	 */
	@Override
	public ArrayList getWearerInventoriesForConversion(Transaction trans, long minCustomerNr,
			long maxCustomerNr) throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement =
					"select distinct uniqueitemnonpool.weareremployment_id,uniqueitem.product_id,"
							+ "uniqueitem.sizedefinition_id,uniqueitem.finishingmethod_id,customer.customer_id,"
							+ "customer.customernumber,product.code,sizedefinition.code,finishingmethod.code, "
							+ "wearer.dateactive, wearer.dateinactive "
							+ "from uniqueitem,uniqueitemnonpool,weareremployment "
							+ ",wearer,customer,status,product,sizedefinition,finishingmethod "
							+ "where uniqueitem.uniqueitem_id = uniqueitemnonpool.uniqueitem_id "
							+ "and uniqueitem.finishingmethod_id is not null "
							+ "and uniqueitemnonpool.weareremployment_id = weareremployment.weareremployment_id "
							+ "and weareremployment.wearer_id = wearer.wearer_id "
							+ "and wearer.customer_id = customer.customer_id "
							+ "and customer.customernumber >= ? and customer.customernumber <= ? "
							+ "and uniqueitem.status_id = status.status_id "
							+ "and status.code != '10' "
							+ "and uniqueitem.product_id = product.product_id "
							+ "and uniqueitem.sizedefinition_id = sizedefinition.sizedefinition_id "
							+ "and uniqueitem.finishingmethod_id = finishingmethod.finishingmethod_id ";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, minCustomerNr);
			stmt.setLong(2, maxCustomerNr);

			rs = stmt.executeQuery();

			al = new ArrayList(rs.getFetchSize());

			while (rs.next()) {
				WearerInventory wi = new WearerInventory();
				long weareremployment_id = rs.getLong(1);
				wi.setWearerEmployment(new WearerEmployment(weareremployment_id));
				long product_id = rs.getLong(2);
				wi.setProduct(new Product(product_id));
				long size_id = rs.getLong(3);
				wi.setSizeDefinition(new SizeDefinition(size_id));
				wi.setFinishingMethod(new FinishingMethod(rs.getLong(4)));
				// The maximum and circulating inventory both start as the count of items in
				// circulation that are not free of charge; the free of charge count is kept on its
				// own.
				wi.setMaxInventory((int) countUniqueItemsInCircNoFreeOfCharge(trans,
						weareremployment_id, product_id, size_id));
				wi.setFreeOfChargerQty((int) countUniqueItemsInCircFreeOfCharge(trans,
						weareremployment_id, product_id, size_id));
				wi.setCircInventory(wi.getMaxInventory());
				wi.setMaxFreeOfCharge(wi.getFreeOfChargerQty());
				wi.setSwingSuitStatus((short) 0);
				long modif_id =
						getFirstModification(trans, weareremployment_id, product_id, size_id);
				Date dateActive = rs.getDate(10);
				Date dateInactive = rs.getDate(11);
				wi.setDateActive(dateActive);
				wi.setDateInActive(dateInactive);
				// When a first modification exists it is attached as the only modification, with
				// sequence number 1.
				if (modif_id > 0) {
					WearerInventoryModification modification =
							new WearerInventoryModification(modif_id);
					modification.setSequenceNumber((short) 1);
					modification.setDbFlag('I');
					ArrayList m = new ArrayList();
					m.add(modification);
					wi.setAllModifications(m);
				}
				ProductListPerCustomer plpc =
						pdProductListPerCustomer.getProductListPerCustomer(trans,
								new Date(System.currentTimeMillis()),
								rs.getLong(5),
								product_id,
								size_id,
								rs.getLong(4));
				// Entries without a product list for the customer are flagged 'P' and carry the
				// customer number as their ID plus the product, size and finishing codes, so they
				// can be reported instead of converted.
				wi.setDbFlag('I');
				if (plpc == null) {
					wi.setDbFlag('P');
					wi.setID(rs.getLong(6));
					wi.getProduct().setCode(rs.getString(7));
					wi.getSizeDefinition().setCode(rs.getString(8));
					wi.getFinishingMethod().setCode(rs.getString(9));
				}
				al.add(wi);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return al;
	}

	/**
	 * Returns the IDs of in-circulation non-pool items of one wearer employment that carry a flag,
	 * narrowed by sc. Returns null, not an empty list, when nothing matches.
	 */
	@Override
	public ArrayList getGarmentsInCirc(Transaction trans, SelectionCriteria sc,
			long weareremployment_id) throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList garmentsInCirc = null;
		long statusIDInCirc = getStatusInCirculationID();

		try {
			String sqlStatement =
					"select distinct uif.uniqueitem_id from uniqueitem ui, uniqueitemnonpool uin, uniqueitemflag uif, \n"
							+ "automaticflag af, flag f\n"
							+ "where ui.uniqueitem_id = uin.uniqueitem_id\n"
							+ "and uif.uniqueitem_id = ui.uniqueitem_id\n"
							+ "and (uif.flag_id = f.flag_id or uif.flag_id = af.flag_id)\n"
							+ "and ui.status_id = ? \n" + "and uin.weareremployment_id = ?";

			// Extra conditions from sc are appended after the two fixed parameters, so their bind
			// variables start at position 3.
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, statusIDInCirc);
			stmt.setLong(index++, weareremployment_id);
			if (sqlWhere != null) {
				doBindVariables(index++, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				UniqueItemNonPool uniqueitem = new UniqueItemNonPool(rs.getLong(1));
				if (uniqueitem != null) {
					if (garmentsInCirc == null) {
						garmentsInCirc = new ArrayList();
					}
					garmentsInCirc.add(uniqueitem);
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return garmentsInCirc;
	}

	/**
	 * Counts in-circulation non-pool items of one wearer employment, narrowed by sc. Returns 0
	 * when there is no row or when the handler deals with an error without throwing.
	 */
	@Override
	public long countGarmentsInCirc(Transaction trans, SelectionCriteria sc,
			long weareremployment_id) throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long statusIDInCirc = getStatusInCirculationID();

		try {
			String sqlStatement =
					"select count(*) "
							+ "from uniqueitem, uniqueitemnonpool "
							+ "where uniqueitem.uniqueitem_id = uniqueitemnonpool.uniqueitem_id "
							+ "and uniqueitem.status_id = ? "
							+ "and uniqueitemnonpool.weareremployment_id = ?";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, statusIDInCirc);
			stmt.setLong(index++, weareremployment_id);
			if (sqlWhere != null) {
				doBindVariables(index++, stmt, sc);
			}
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return 0;
			}
			return rs.getLong(1);

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}

	}

	/**
	 * Counts in-circulation items whose distribution point belongs to the given customer, narrowed
	 * by sc; returns 0 on no row or a handled error.
	 */
	@Override
	public long countNONGarmentsInCirc(Transaction trans, SelectionCriteria sc, long customer_id)
			throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long statusIDInCirc = getStatusInCirculationID();

		try {
			String sqlStatement =
					"select count(*) "
							+ "from uniqueitem, DISTRIBUTIONPOINT, DEPARTMENT "
							+ "where uniqueitem.status_id = ? "
							+ "and POOLITEM = ? "
							+ "uniqueitem.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID "
							+ "and DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID "
							+ "and DEPARTMENT.CUSTOMER_ID = ? ";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, statusIDInCirc);
			stmt.setLong(index++, customer_id);
			if (sqlWhere != null) {
				doBindVariables(index++, stmt, sc);
			}
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return 0;
			}
			return rs.getLong(1);

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}

	}

	/**
	 * Counts the wearer's in-circulation items of one product and size that are not free extra
	 * garments ("N").
	 */
	private long countUniqueItemsInCircNoFreeOfCharge(Transaction trans, long weareremployment_id,
			long product_id, long size_id) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("freeExtraGarment", 1, "N", 9);
		sc.addCondition("product", 1, product_id, 9);
		sc.addCondition("sizeDefinition", 1, size_id, 9);
		return countGarmentsInCirc(trans, sc, weareremployment_id);
	}

	/**
	 * Same count, restricted to free extra garments ("Y").
	 */
	private long countUniqueItemsInCircFreeOfCharge(Transaction trans, long weareremployment_id,
			long product_id, long size_id) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("freeExtraGarment", 1, "Y", 9);
		sc.addCondition("product", 1, product_id, 9);
		sc.addCondition("sizeDefinition", 1, size_id, 9);
		return countGarmentsInCirc(trans, sc, weareremployment_id);
	}

}
