/*
 * Maps cost price list details to COSTPRICELISTDETAIL and looks them up. Every read uses
 * SELECT_WITH_CODES and readDataIntoObject, so each detail comes back with the codes of its
 * product, size and finishing method. select is the shared runner: it appends a clause and binds
 * parameters in order. getCostPriceListDetails adds, per detail, the product description in the
 * session language and the list's currency. getCostPriceListDetail picks the best-fitting detail
 * from the list a plant uses on a date, then loads that list through pdCostPriceList. Writes bind
 * through setKey and bind.
 */
package obvatia.dal.plant;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.plant.CostPriceList;
import obvatia.bl.plant.CostPriceListDetail;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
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
 * Persistence of CostPriceListDetail (table COSTPRICELISTDETAIL): the cost price of a product, in
 * one size or in every size (the star size), with one finishing method or with every one (none
 * given).
 */
@Repository
public class PDCostPriceListDetail extends PersistenceDelegate<CostPriceListDetail> implements IPDCostPriceListDetail
{
	static final String FIELDS = "COSTPRICELISTDETAIL_ID, COSTPRICELIST_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, PRICE, SYSTEMUSER_ID, TIMESTAMP";

	/** The columns of FIELDS for the alias D, with the codes of product, size and finishing method. */
	private static final String SELECT_WITH_CODES = "select D.COSTPRICELISTDETAIL_ID, D.COSTPRICELIST_ID, D.PRODUCT_ID, D.SIZEDEFINITION_ID, D.FINISHINGMETHOD_ID, "
			+ "D.PRICE, D.SYSTEMUSER_ID, D.TIMESTAMP, P.CODE, SD.CODE, FM.CODE "
			+ "from COSTPRICELISTDETAIL D join PRODUCT P on P.PRODUCT_ID = D.PRODUCT_ID "
			+ "left outer join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = D.SIZEDEFINITION_ID "
			+ "left outer join FINISHINGMETHOD FM on FM.FINISHINGMETHOD_ID = D.FINISHINGMETHOD_ID ";

	/**
	 * Used only by getCostPriceListDetail, to load the cost price list of the detail it found.
	 */
	private IPDCostPriceList pdCostPriceList;

	public PDCostPriceListDetail()
	{
		TABLE_FIELDS = FIELDS;
		CREATE = "insert into COSTPRICELISTDETAIL (" + FIELDS + ") values (" + getParams(8) + ")";
		LOAD = SELECT_WITH_CODES + "where D.COSTPRICELISTDETAIL_ID = ?";
		STORE = "update COSTPRICELISTDETAIL set COSTPRICELIST_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, FINISHINGMETHOD_ID = ?, PRICE = ?, "
				+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where COSTPRICELISTDETAIL_ID = ?";
		REMOVE = "delete from COSTPRICELISTDETAIL where COSTPRICELISTDETAIL_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from COSTPRICELISTDETAIL where COSTPRICELISTDETAIL_ID = ? for update";
	}

	/**
	 * A null reference is bound as SQL NULL, otherwise its ID is bound. A null finishing method
	 * therefore stores the case that covers every finishing method.
	 */
	private static void setKey(PreparedStatement stmt, int i, PersistentObject po) throws SQLException
	{
		if (po == null)
			stmt.setNull(i, Types.NUMERIC);
		else
			stmt.setLong(i, po.getID());
	}

	/**
	 * Binds seven value columns from position i and returns the next position. From 2 it fills 2
	 * to 8 for CREATE. From 1 it fills 1 to 7 and returns 8, the ID's place in STORE. The user and
	 * write time are also set on the object.
	 */
	private int bind(PreparedStatement stmt, int i, CostPriceListDetail o, long sysUserID) throws SQLException
	{
		setKey(stmt, i++, o.getCostPriceList());
		setKey(stmt, i++, o.getProduct());
		setKey(stmt, i++, o.getSizeDefinition());
		setKey(stmt, i++, o.getFinishingMethod());
		stmt.setDouble(i++, o.getPrice());
		stmt.setLong(i++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(i++, now);
		o.setSystemUserID(sysUserID);
		o.setTimestamp(now);
		return i;
	}

	/**
	 * Reads the columns of SELECT_WITH_CODES from index on into the object; returns the index
	 * after them.
	 */
	public int readDataIntoObject(ResultSet rs, CostPriceListDetail o, int index) throws SQLException
	{
		int i = index;
		o.setID(rs.getLong(i++));
		// List and product are always set; a NULL column gives them ID 0. Only size and finishing
		// method use wasNull to become null.
		o.setCostPriceList(new CostPriceList(rs.getLong(i++)));
		o.setProduct(new Product(rs.getLong(i++)));
		long sizeID = rs.getLong(i++);
		o.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(sizeID));
		long fmID = rs.getLong(i++);
		o.setFinishingMethod(rs.wasNull() ? null : new FinishingMethod(fmID));
		o.setPrice(rs.getDouble(i++));
		o.setSystemUserID(rs.getLong(i++));
		o.setTimestamp(rs.getTimestamp(i++));
		// The code columns follow the eight of FIELDS. A size or finishing method code is only
		// kept when that reference was read as present, since the outer join gives null codes
		// otherwise.
		o.getProduct().setCode(rs.getString(i++));
		String code = rs.getString(i++);
		if (o.getSizeDefinition() != null)
			o.getSizeDefinition().setCode(code);
		code = rs.getString(i++);
		if (o.getFinishingMethod() != null)
			o.getFinishingMethod().setCode(code);
		return i;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, CostPriceListDetail obj, long sysUserID) throws Exception
	{
		long id = getTableNextID(conn, "COSTPRICELISTDETAIL");
		obj.setID(id);
		stmt.setLong(1, id);
		bind(stmt, 2, obj, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, CostPriceListDetail obj, long sysUserID) throws Exception
	{
		int i = bind(stmt, 1, obj, sysUserID);
		stmt.setLong(i, obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, CostPriceListDetail obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			readDataIntoObject(rs, obj, 1);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * The details of a cost price list (condition COSTPRICELIST_ID), of the products of one group
	 * (condition product.productGroup) and of active products only (condition
	 * filterForActiveOnly), by product, size and finishing method.
	 */
	public ArrayList<CostPriceListDetail> getCostPriceListDetails(Transaction trans, SelectionCriteria sc) throws ServerArchipelException
	{
		// The where starts with a condition that always holds, so each optional condition can be
		// appended with and. With sc null, or with none of the three conditions set, every detail
		// of every list is returned.
		StringBuilder where = new StringBuilder("where 1 = 1 ");
		ArrayList<Object> params = new ArrayList<Object>();
		SelectionCriteria.ConditionObject co = (sc == null) ? null : sc.getConditionForField("COSTPRICELIST_ID");
		if (co != null)
		{
			where.append("and D.COSTPRICELIST_ID = ? ");
			// The condition value may be an entity or a number; keyOf turns either into the ID.
			params.add(keyOf(co.value));
		}
		co = (sc == null) ? null : sc.getConditionForField("product.productGroup");
		if (co != null)
		{
			where.append("and P.PRODUCTGROUP_ID = ? ");
			params.add(keyOf(co.value));
		}
		co = (sc == null) ? null : sc.getConditionForField("filterForActiveOnly");
		// Only a value equal to Boolean.TRUE restricts the result to active products. false or any
		// other value adds nothing.
		if (co != null && Boolean.TRUE.equals(co.value))
			where.append("and P.ACTIVE = 'Y' ");
		where.append("order by P.CODE, SD.CODE, FM.CODE");
		ArrayList<CostPriceListDetail> details = select(trans, where.toString(), params.toArray());
		// the table shows the product's description in the session language and the list's currency
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// One statement is prepared and then run once per detail, with the product, the
			// session language and the detail's list as parameters. The description is a scalar
			// subquery, so it is null when that language has no description. The row itself is
			// returned as long as the list exists.
			stmt = trans.getConnection().prepareStatement("select (select PD.DESCRIPTION from PRODUCT_DESC PD where PD.PRODUCT_ID = ? and PD.LANGUAGE_ID = ?), "
					+ "C.CURRENCY_ID, C.CODE from COSTPRICELIST L left outer join CURRENCY C on C.CURRENCY_ID = L.CURRENCY_ID where L.COSTPRICELIST_ID = ?");
			for (CostPriceListDetail d : details)
			{
				stmt.setLong(1, d.getProduct().getID());
				// -1 is bound when the session has no current language.
				stmt.setLong(2, getSession().getCurrentLanguage() == null ? -1 : getSession().getCurrentLanguage().getID());
				stmt.setLong(3, d.getCostPriceList().getID());
				rs = stmt.executeQuery();
				// When the list row is missing, the detail keeps its product without a description
				// and its list without a currency.
				if (rs.next())
				{
					d.getProduct().setDescription(rs.getString(1));
					long currencyID = rs.getLong(2);
					// A list without a currency leaves the CostPriceList without one. Each detail
					// holds its own CostPriceList object, so the currency is set detail by detail.
					if (!rs.wasNull())
					{
						d.getCostPriceList().setCurrency(new Currency(currencyID));
						d.getCostPriceList().getCurrency().setCode(rs.getString(3));
					}
				}
				// Each result set is closed before the statement runs again for the next detail.
				DbUtils.close(rs);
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
		return details;
	}

	/**
	 * An entity gives its ID; any other value is cast to Number, so a Long, Integer or similar
	 * works. A value of another type throws ClassCastException. Since keyOf runs before the try,
	 * that exception does not go through ExceptionHandlerServer.
	 */
	private static Long keyOf(Object value)
	{
		if (value instanceof PersistentObject)
			return Long.valueOf(((PersistentObject) value).getID());
		return Long.valueOf(((Number) value).longValue());
	}

	/**
	 * Whether the cost price list has details.
	 */
	public boolean existsCostPriceListDetail(Transaction trans, long costPriceListID) throws ServerArchipelException
	{
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("COSTPRICELIST_ID", 1, Long.valueOf(costPriceListID), 9);
		// The count comes from this statement plus the condition on COSTPRICELIST_ID in sc. A null
		// result counts as no details.
		Object n = selectOneColumnGeneric(trans, "select count(*) from COSTPRICELISTDETAIL where 1 = 1", sc);
		return n != null && ((Number) n).longValue() > 0;
	}

	/**
	 * The cost price of the product in the size with the finishing method from the list of the
	 * kind of cost price that the plant uses on the date; a detail of the size itself goes before
	 * one of the star size, one of the finishing method before one for every finishing method.
	 * Null when there is none. The detail carries its cost price list.
	 */
	public CostPriceListDetail getCostPriceListDetail(Transaction trans, long plantID, long productID, long sizeDefinitionID, long finishingMethodID, Date date,
			int priceType) throws ServerArchipelException
	{
		// Parameters in order: plant, price type, date (inclusive between start and end date),
		// product, size, finishing method, then the size again for the sort. The sort puts the
		// requested size before the star size, then a given finishing method before none. Example:
		// asking for size 12 with finishing method 5, details (12, 5), (12, none) and (*, 5) sort
		// in that order. So the exact size wins over the exact finishing method.
		ArrayList<CostPriceListDetail> found = select(trans,
				"join COSTPRICELISTPERPLANT CPP on CPP.COSTPRICELIST_ID = D.COSTPRICELIST_ID "
						+ "where CPP.PLANT_ID = ? and CPP.PRICETYPE = ? and ? between CPP.STARTDATE and CPP.ENDDATE "
						+ "and D.PRODUCT_ID = ? "
						+ "and (D.SIZEDEFINITION_ID = ? or D.SIZEDEFINITION_ID in (select S.SIZEDEFINITION_ID from SIZEDEFINITION S where S.CODE = '*')) "
						+ "and (D.FINISHINGMETHOD_ID = ? or D.FINISHINGMETHOD_ID is null) "
						+ "order by case when D.SIZEDEFINITION_ID = ? then 0 else 1 end, case when D.FINISHINGMETHOD_ID is null then 1 else 0 end",
				Long.valueOf(plantID), Integer.valueOf(priceType), date, Long.valueOf(productID), Long.valueOf(sizeDefinitionID),
				Long.valueOf(finishingMethodID), Long.valueOf(sizeDefinitionID));
		if (found.isEmpty())
			return null;
		// When rows are still tied after the sort, for instance from several lists of the plant
		// valid on the date, the first row the database returns is taken.
		CostPriceListDetail detail = found.get(0);
		// The list read from the row holds only its ID. Loading it through pdCostPriceList gives
		// the returned detail its list's data.
		pdCostPriceList.loadInfo(trans, detail.getCostPriceList());
		return detail;
	}

	/**
	 * The details that the clause (after the joins of SELECT_WITH_CODES) selects, with its
	 * parameters.
	 */
	private ArrayList<CostPriceListDetail> select(Transaction trans, String clause, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<CostPriceListDetail> result = new ArrayList<CostPriceListDetail>();
		try
		{
			// The clause is appended directly after the last join of SELECT_WITH_CODES, so it may
			// start with another join, as in getCostPriceListDetail, or with where.
			stmt = trans.getConnection().prepareStatement(SELECT_WITH_CODES + clause);
			// Parameters are bound with setObject in the order given, from position 1. Their count
			// must match the placeholders in the clause.
			for (int p = 0; p < params.length; p++)
				stmt.setObject(p + 1, params[p]);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				CostPriceListDetail o = new CostPriceListDetail();
				readDataIntoObject(rs, o, 1);
				result.add(o);
			}
		}
		catch (Exception e)
		{
			// If ExceptionHandlerServer.handle returns, the details read so far are returned.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}
}
