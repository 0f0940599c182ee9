/*
 * Persists ResidentialRent rows and answers the date-based questions about them. These are the
 * products, then sizes, then finishing methods a customer rents to its clients at a date, plus the
 * quantities and prices a new client starts with. create and store share one binder, because
 * CREATE and STORE list the columns in the same order with the key last. moveRentForCustomer
 * builds on loadResidentialRentForNewClient. It writes its changes as ClientRentAdjustment rows
 * through pdClientRentAdjustment: negative quantities that end a client's rent, positive ones that
 * start it.
 */
package obvatia.dal.pwb;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import obvatia.bl.customer.Customer;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientRentAdjustment;
import obvatia.bl.pwb.ClientRentAdjustmentView;
import obvatia.bl.pwb.ResidentialRent;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * Persistence of ResidentialRent: the rows of table RESIDENTIALRENT, the items (product, size,
 * finishing method) a customer of residential services rents to its clients in a period, with the
 * quantity a new client gets (AUTOADDQUANTITY). The rent of the clients themselves is in
 * CLIENTRENTADJUSTMENT.
 */
@Repository
public class PDResidentialRent extends PersistenceDelegate<ResidentialRent> implements IPDResidentialRent {

	/** The moves of moveRentForCustomer: the new customer rents to its clients, the old one did, both do. */
	private static final int MOVE_RENT_START = 1;
	/**
	 * Any other mode value, such as 3, equals neither constant, so moveRentForCustomer both ends
	 * and starts the rent.
	 */
	private static final int MOVE_RENT_END = 2;

	/**
	 * Has two placeholders, and both are bound to the same date. A row is valid from its start
	 * date through its end date inclusive, and a NULL end date leaves it open with no limit.
	 */
	private static final String VALID_AT = "RR.STARTDATE <= ? and (RR.ENDDATE is null or RR.ENDDATE >= ?)";

	/**
	 * Creates the adjustment rows and finds their prices in moveRentForCustomer and
	 * loadResidentialRentForNewClient.
	 */
	private IPDClientRentAdjustment pdClientRentAdjustment;

	public PDResidentialRent() {
		TABLENAME = "RESIDENTIALRENT";
		TABLENAME_ID = "RESIDENTIALRENT_ID";
		CREATE = "insert into RESIDENTIALRENT (CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, STARTDATE, ENDDATE, AUTOADDQUANTITY, BUSINESSUNIT_ID, "
				+ "SYSTEMUSER_ID, TIMESTAMP, RESIDENTIALRENT_ID) values (" + getParams(11) + ")";
		LOAD = "select RESIDENTIALRENT_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, STARTDATE, ENDDATE, AUTOADDQUANTITY, BUSINESSUNIT_ID, "
				+ "SYSTEMUSER_ID, TIMESTAMP from RESIDENTIALRENT where RESIDENTIALRENT_ID = ?";
		STORE = "update RESIDENTIALRENT set CUSTOMER_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, FINISHINGMETHOD_ID = ?, STARTDATE = ?, ENDDATE = ?, AUTOADDQUANTITY = ?, "
				+ "BUSINESSUNIT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where RESIDENTIALRENT_ID = ?";
		REMOVE = "delete from RESIDENTIALRENT where RESIDENTIALRENT_ID = ?";
	}

	/**
	 * Fills the object from the row with its key and throws NO_DATA_FOUND when there is none.
	 */
	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, ResidentialRent obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Reading starts at column 2 because column 1 is the key the object already has.
			int col = 2;
			obj.setCustomer(new Customer(rs.getLong(col++)));
			obj.setProduct(new Product(rs.getLong(col++)));
			obj.setSizedefinition(new SizeDefinition(rs.getLong(col++)));
			obj.setFinishingMethod(new FinishingMethod(rs.getLong(col++)));
			obj.setStartDate(rs.getDate(col++));
			obj.setEndDate(rs.getDate(col++));
			obj.setAutoAddQuantity(rs.getInt(col++));
			// Only the business unit is checked for NULL. The other references are built from
			// getLong, which yields 0 for NULL.
			long buID = rs.getLong(col++);
			obj.setBusinessUnit(rs.wasNull() ? null : new BusinessUnit(buID));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Takes the next key for RESIDENTIALRENT before binding, so that the insert and the returned
	 * ID agree.
	 */
	@Override
	public long create(Connection conn, PreparedStatement stmt, ResidentialRent obj, long sysUserID) throws Exception {
		long id = getTableNextID(conn, "RESIDENTIALRENT");
		bind(stmt, obj, sysUserID, id);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, ResidentialRent obj, long sysUserID) throws Exception {
		bind(stmt, obj, sysUserID, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	/**
	 * Writes the columns in the shared order of CREATE and STORE, ending with the key. For CREATE
	 * the key fills RESIDENTIALRENT_ID, and for STORE it fills the where clause. Customer,
	 * product, size and finishing method must be present, or getID fails on null. The object's
	 * timestamp is set to the same instant that is written to the row.
	 */
	private void bind(PreparedStatement stmt, ResidentialRent obj, long sysUserID, long id) throws SQLException {
		int col = 1;
		stmt.setLong(col++, obj.getCustomer().getID());
		stmt.setLong(col++, obj.getProduct().getID());
		stmt.setLong(col++, obj.getSizedefinition().getID());
		stmt.setLong(col++, obj.getFinishingMethod().getID());
		stmt.setDate(col++, obj.getStartDate());
		if (obj.getEndDate() != null) {
			stmt.setDate(col++, obj.getEndDate());
		} else {
			stmt.setNull(col++, Types.DATE);
		}
		stmt.setInt(col++, obj.getAutoAddQuantity());
		if (obj.getBusinessUnit() != null) {
			stmt.setLong(col++, obj.getBusinessUnit().getID());
		} else {
			stmt.setNull(col++, Types.NUMERIC);
		}
		stmt.setLong(col++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(col++, now);
		stmt.setLong(col++, id);
		obj.setTimestamp(now);
	}

	/**
	 * Key and code of the rows of the query (distinct, by code).
	 */
	private ArrayList<Object[]> selectCodes(Transaction trans, String sql, Object... params) throws ServerArchipelException {
		// Binds the parameters in order with setObject, so callers pass Long and Date values in
		// placeholder order. Each row becomes a pair of a Long key and a String code. An error
		// leaves the list as far as it got if the handler returns.
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Object[]> result = new ArrayList<Object[]>();
		try {
			stmt = trans.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(new Object[] { Long.valueOf(rs.getLong(1)), rs.getString(2) });
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The products the customer rents to its clients at the date (key and code).
	 */
	@Override
	public ArrayList loadResidentialRentProducts(Transaction trans, long customerID, Date date) throws ServerArchipelException {
		ArrayList<Product> result = new ArrayList<Product>();
		// The parameters are customer, date, date, matching CUSTOMER_ID and then the two
		// placeholders of VALID_AT. distinct is needed because a product has a rent row for each
		// size and finishing method.
		for (Object[] row : selectCodes(trans, "select distinct P.PRODUCT_ID, P.CODE from RESIDENTIALRENT RR, PRODUCT P where RR.CUSTOMER_ID = ? and " + VALID_AT
				+ " and P.PRODUCT_ID = RR.PRODUCT_ID order by P.CODE", Long.valueOf(customerID), date, date)) {
			Product product = new Product(((Long) row[0]).longValue());
			product.setCode((String) row[1]);
			result.add(product);
		}
		return result;
	}

	/**
	 * The sizes of the product the customer rents to its clients at the date (key and code).
	 */
	@Override
	public ArrayList loadResidentialRentSizeDefinitionsForProduct(Transaction trans, long customerID, Date date, long productID) throws ServerArchipelException {
		ArrayList<SizeDefinition> result = new ArrayList<SizeDefinition>();
		// Narrows to one product. Its key is the fourth parameter, after the two dates of
		// VALID_AT.
		for (Object[] row : selectCodes(trans, "select distinct SD.SIZEDEFINITION_ID, SD.CODE from RESIDENTIALRENT RR, SIZEDEFINITION SD where RR.CUSTOMER_ID = ? and "
				+ VALID_AT + " and RR.PRODUCT_ID = ? and SD.SIZEDEFINITION_ID = RR.SIZEDEFINITION_ID order by SD.CODE", Long.valueOf(customerID), date, date,
				Long.valueOf(productID))) {
			SizeDefinition size = new SizeDefinition(((Long) row[0]).longValue());
			size.setCode((String) row[1]);
			result.add(size);
		}
		return result;
	}

	/**
	 * The finishing methods of the product size the customer rents to its clients at the date
	 * (key and code).
	 */
	@Override
	public ArrayList loadResidentialRentFinMethodsForProductAndSize(Transaction trans, long customerID, Date date, long productID, long sizeID) throws ServerArchipelException {
		ArrayList<FinishingMethod> result = new ArrayList<FinishingMethod>();
		// Narrows to one product and size, bound fourth and fifth.
		for (Object[] row : selectCodes(trans, "select distinct FM.FINISHINGMETHOD_ID, FM.CODE from RESIDENTIALRENT RR, FINISHINGMETHOD FM where RR.CUSTOMER_ID = ? and "
				+ VALID_AT + " and RR.PRODUCT_ID = ? and RR.SIZEDEFINITION_ID = ? and FM.FINISHINGMETHOD_ID = RR.FINISHINGMETHOD_ID order by FM.CODE",
				Long.valueOf(customerID), date, date, Long.valueOf(productID), Long.valueOf(sizeID))) {
			FinishingMethod fm = new FinishingMethod(((Long) row[0]).longValue());
			fm.setCode((String) row[1]);
			result.add(fm);
		}
		return result;
	}

	/**
	 * The rent a new client of the customer gets from the date: the items rented to clients at
	 * the date with a quantity to add (key 0; start date: the date).
	 */
	@Override
	public ArrayList<ClientRentAdjustmentView> loadResidentialRentForNewClient(Transaction trans, long customerID, Date date) throws ServerArchipelException {
		// Rows with a NULL or zero AUTOADDQUANTITY are left out, so only items given to new
		// clients appear. Each view gets key 0, the date as its start date and the quantity of the
		// rent row.
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ClientRentAdjustmentView> result = new ArrayList<ClientRentAdjustmentView>();
		try {
			stmt = trans.getConnection().prepareStatement("select P.PRODUCT_ID, P.CODE, SD.SIZEDEFINITION_ID, SD.CODE, FM.FINISHINGMETHOD_ID, FM.CODE, RR.AUTOADDQUANTITY "
					+ "from RESIDENTIALRENT RR, PRODUCT P, SIZEDEFINITION SD, FINISHINGMETHOD FM where RR.CUSTOMER_ID = ? and " + VALID_AT + " and nvl(RR.AUTOADDQUANTITY, 0) > 0 "
					+ "and P.PRODUCT_ID = RR.PRODUCT_ID and SD.SIZEDEFINITION_ID = RR.SIZEDEFINITION_ID and FM.FINISHINGMETHOD_ID = RR.FINISHINGMETHOD_ID "
					+ "order by P.CODE, SD.CODE, FM.CODE");
			stmt.setLong(1, customerID);
			stmt.setDate(2, date);
			stmt.setDate(3, date);
			rs = stmt.executeQuery();
			while (rs.next()) {
				int col = 1;
				ClientRentAdjustmentView view = new ClientRentAdjustmentView(0);
				Product product = new Product(rs.getLong(col++));
				product.setCode(rs.getString(col++));
				view.setProduct(product);
				SizeDefinition size = new SizeDefinition(rs.getLong(col++));
				size.setCode(rs.getString(col++));
				view.setSizeDefinition(size);
				FinishingMethod fm = new FinishingMethod(rs.getLong(col++));
				fm.setCode(rs.getString(col++));
				view.setFinishingMethod(fm);
				view.setQuantity(rs.getInt(col++));
				view.setStartDate(date);
				result.add(view);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Prices are looked up only after the result set and statement are closed, with one lookup
		// per item for this customer.
		for (ClientRentAdjustmentView view : result) {
			view.setPrice(pdClientRentAdjustment.findPriceForClientRentAdjustment(trans, view.getProduct().getID(), view.getSizeDefinition().getID(),
					view.getFinishingMethod().getID(), customerID));
		}
		return result;
	}

	/**
	 * The rent of a client that moves to the customer toCustomerID, from today with the reason
	 * code: the client's rent ends (mode 2: the old customer rented to its clients, the new one
	 * does not), starts with the new customer's quantities for new clients (mode 1) or does both
	 * (mode 3). fromClientID is the client as it was, clientID as it is now.
	 */
	@Override
	public void moveRentForCustomer(Transaction trans, long toCustomerID, long fromClientID, long clientID, long reasonCodeForRent, int mode) throws ServerArchipelException {
		// The reason code is omitted (null) when its key is 0 or negative.
		Date today = new Date(System.currentTimeMillis());
		ReasonCode reasonCode = reasonCodeForRent > 0 ? new ReasonCode(reasonCodeForRent) : null;
		if (mode != MOVE_RENT_START) {
			// end the rent the client had: one adjustment per item taking its quantity back
			PreparedStatement stmt = null;
			ResultSet rs = null;
			ArrayList<ClientRentAdjustment> ends = new ArrayList<ClientRentAdjustment>();
			try {
				// Sums every adjustment of the old client that starts today or earlier, per item.
				// Items whose net quantity is zero are dropped, and the highest price seen is
				// kept.
				stmt = trans.getConnection().prepareStatement("select PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, sum(QUANTITY), max(PRICE) from CLIENTRENTADJUSTMENT "
						+ "where CLIENT_ID = ? and STARTDATE <= ? group by PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID having sum(QUANTITY) <> 0");
				stmt.setLong(1, fromClientID);
				stmt.setDate(2, today);
				rs = stmt.executeQuery();
				while (rs.next()) {
					ClientRentAdjustment cra = new ClientRentAdjustment();
					// The rows read belong to fromClientID, but the ending adjustments are written
					// for clientID.
					cra.setClient(new Client(clientID));
					cra.setProduct(new Product(rs.getLong(1)));
					cra.setSizeDefinition(new SizeDefinition(rs.getLong(2)));
					cra.setFinishingMethod(new FinishingMethod(rs.getLong(3)));
					// Negating the net quantity brings it to zero. For example, adjustments of +5
					// and -2 sum to 3, so an adjustment of -3 is created.
					cra.setQuantity(-rs.getInt(4));
					cra.setPrice(rs.getDouble(5));
					cra.setStartDate(today);
					cra.setReasonCode(reasonCode);
					ends.add(cra);
				}
			} catch (SQLException e) {
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(rs, stmt);
			}
			// The adjustments are created only after the query's statement is closed, so no query
			// is still open while rows are inserted.
			for (ClientRentAdjustment cra : ends) {
				pdClientRentAdjustment.create(trans, cra);
			}
		}
		if (mode != MOVE_RENT_END) {
			// Starts the rent with the new customer's quantities and prices valid today, one
			// positive adjustment per item.
			for (ClientRentAdjustmentView view : loadResidentialRentForNewClient(trans, toCustomerID, today)) {
				ClientRentAdjustment cra = new ClientRentAdjustment();
				cra.setClient(new Client(clientID));
				cra.setProduct(view.getProduct());
				cra.setSizeDefinition(view.getSizeDefinition());
				cra.setFinishingMethod(view.getFinishingMethod());
				cra.setQuantity(view.getQuantity());
				cra.setPrice(view.getPrice());
				cra.setStartDate(today);
				cra.setReasonCode(reasonCode);
				pdClientRentAdjustment.create(trans, cra);
			}
		}
	}
}
