package obvatia.dal.customer;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.bl.customer.GeneralEmblemPrice;
import obvatia.bl.customer.GeneralInsurancePrice;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.EmblemTemplateLinePrice;
import obvatia.bl.garment.EmblemTemplatePrice;
import obvatia.bl.garment.WearerEmpPrice;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInvPrice;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

public class PricesPDHelper extends MethodObject implements IPricesPDHelper {
	/**
	 * Finds the general price of the given emblem line that is valid at the given date.
	 */
	private GenericPrice findGeneralEmblemPrice(Transaction trans, GeneralPriceList generalPriceList, EmblemTemplateLine emblem, Date date) throws ServerArchipelException {
		// An emblem line without a product returns null before any query runs.
		if (emblem.getProduct() == null) {
			// Only emblem lines containing a product can have a general price.
			return null;
		}

		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			stmt = selectGeneralEmblemPrice(trans,generalPriceList, emblem, date);
			rs = stmt.executeQuery();

			if (!rs.next())
				return null;

			GenericPrice po = null;
			GeneralEmblemPrice gep = new GeneralEmblemPrice(rs.getLong(1));
			gep.setPrice(rs.getDouble(2));
			gep.setStartDate(rs.getDate(3));
			gep.setGeneralPriceList(generalPriceList);
			gep.setProduct(emblem.getProduct());
			gep.setSizeDefinition(emblem.getSizeDefinition());
			po = gep;

			po.setSystemUserID(rs.getLong(4));
			po.setTimestamp(rs.getTimestamp(5));

			return po;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs,stmt);
		}
	}

	/**
	 * Collects the general prices of the given emblem line starting up to endDate, newest first,
	 * stopping after the first one that starts before the given date.
	 */
	private ArrayList findGeneralEmblemPrice(Transaction trans, GeneralPriceList generalPriceList, EmblemTemplateLine emblem, Date date, Date endDate) throws ServerArchipelException {
		if (emblem.getProduct() == null) {
			// Only emblem lines containing a product can have a general price.
			return null;
		}

		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			// The query filters by endDate, not date, so prices starting later in the range are
			// also returned.
			stmt = selectGeneralEmblemPrice(trans, generalPriceList, emblem, endDate);
			rs = stmt.executeQuery();

			GenericPrice po = null;
			ArrayList result = new ArrayList();
			boolean found = false;
			// Rows arrive newest first and only up to endDate; the loop keeps every price starting
			// within the range plus the first one starting before date, which was still in force
			// at date. Example: starts on the 20th, 10th, 1st and the previous month's 15th, with
			// date the 5th, give the first three rows, since the 1st is the first start before the
			// 5th.
			while (rs.next() && !found) {
				GeneralEmblemPrice gep = new GeneralEmblemPrice(rs.getLong(1));
				gep.setPrice(rs.getDouble(2));
				gep.setStartDate(rs.getDate(3));
				gep.setGeneralPriceList(generalPriceList);
				gep.setProduct(emblem.getProduct());
				gep.setSizeDefinition(emblem.getSizeDefinition());
				po = gep;

				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));
				result.add(po);
				
				// A price that starts exactly on date does not end the loop; only one starting
				// strictly before date does, because older prices were already replaced at date.
				if (ABSUtil.compareSQLDates(gep.getStartDate(), date)<0) {
					found = true;
				}
			}

			return result;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs,stmt);
		}
	}

	private PersistentObject findCustomerEmblemTemplatePrice(Transaction trans, EmblemTemplate et, Date date) throws ServerArchipelException {
		return findCustomerEmblemTemplatePrice(trans, et, date, true);
	}

	private ArrayList findCustomerEmblemTemplatePrice(Transaction trans, EmblemTemplate et, Date date, Date endDate) throws ServerArchipelException {
		return findCustomerEmblemTemplatePrice(trans, et, date, true, endDate);
	}

	/**
	 * Creates {@link PreparedStatement} for finding Customer's Emblem Template prices.
	 * 
	 * @param trans The transaction object
	 * @param et The <code>EmblemTemplate</code>
	 * @param date The timeline date
	 * @param searchPriorTo Indicates whether to use the timeline date filter or not.
	 * @return The {@link PreparedStatement}
	 * @throws ServerArchipelException
	 */
	private PreparedStatement selectCustomerEmblemTemplatePrice(Transaction trans, EmblemTemplate et, Date date, boolean searchPriorTo) throws ServerArchipelException {
		PreparedStatement stmt = null;
		Connection con = trans.getConnection();
		try {
			String sqlStatement = "select " +
								  "EMBLEMTEMPLATEPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP " +
			                      "from EMBLEMTEMPLATEPRICE " +
			                      "where EMBLEMTEMPLATE_ID = ? ";
			
			// Without the date filter every price is returned, newest first, so the first row is
			// the latest price regardless of date.
			if (searchPriorTo) {
				sqlStatement += "and STARTDATE <= ? ";
			}
			
			// Callers read the first row as the current price, so the descending order must stay.
			sqlStatement += "order by STARTDATE desc ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			
			stmt.setLong(index++, et.getID());
			if (searchPriorTo) {
				stmt.setDate(index++, date);
			}

			return stmt;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
	}
	
	/**
	 * Finds the customer's price (<code>EmblemTemplatePrice</code> object) of
	 * the given emblem template that is valid at the given date.
	 * 
	 * @param trans The transaction object
	 * @param et The <code>EmblemTemplate</code>
	 * @param date The timeline date
	 * @param searchPriorTo Indicates whether to find the price which was valid at the given date (searchPriorTo == true), or the latest price regardless of the date (searchPriorTo == false)
	 * @return The customer's emblem template price that is valid at the given date, or null if no emblem template price has been defined.
	 * @throws ServerArchipelException
	 */
	public PersistentObject findCustomerEmblemTemplatePrice(Transaction trans, EmblemTemplate et, Date date, boolean searchPriorTo) throws ServerArchipelException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			stmt = selectCustomerEmblemTemplatePrice(trans, et, date, searchPriorTo);
			rs = stmt.executeQuery();

			// No row means no price has been defined up to the date.
			if (!rs.next())
				return null;

			PersistentObject po = null;
			EmblemTemplatePrice etp = new EmblemTemplatePrice(rs.getLong(1));
			etp.setPrice(rs.getDouble(2));
			etp.setStartDate(rs.getDate(3));
			po = etp;

			po.setSystemUserID(rs.getLong(4));
			po.setTimestamp(rs.getTimestamp(5));

			return po;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs,stmt);
		}
	}

	/**
	 * Finds the customer's prices (<code>ArrayList</code> of <code>EmblemTemplatePrice</code> objects) of
	 * the given emblem template that were valid at any time in the (date,endDate) timeline.
	 * 
	 * @param trans The transaction object
	 * @param et The <code>EmblemTemplate</code>
	 * @param date The start of the timeline
	 * @param searchPriorTo Indicates whether to filter the prices by the end date
	 * @param endDate The end of the timeline
	 * @return The customer's emblem template prices, newest first, or null on error.
	 * @throws ServerArchipelException
	 */
	public ArrayList findCustomerEmblemTemplatePrice(Transaction trans, EmblemTemplate et, Date date, boolean searchPriorTo, Date endDate) throws ServerArchipelException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			// endDate is passed as the filter date; date is used only to stop the loop below.
			stmt = selectCustomerEmblemTemplatePrice(trans, et, endDate, searchPriorTo);
			rs = stmt.executeQuery();
			EmblemTemplatePrice etp = null;
			ArrayList result = new ArrayList();
			boolean found = false;
			// Same stop rule as the general emblem range search: keep rows until the first one
			// starting before date, including that row.
			while (rs.next() && !found) {
			    etp = new EmblemTemplatePrice(rs.getLong(1));
			    etp.setPrice(rs.getDouble(2));
			    etp.setStartDate(rs.getDate(3));
			    etp.setSystemUserID(rs.getLong(4));
			    etp.setTimestamp(rs.getTimestamp(5));
				result.add(etp);
				
				// A start date equal to date keeps the loop going, since that price only covers
				// date itself and older ones may also matter.
				if (ABSUtil.compareSQLDates(etp.getStartDate(), date)<0) {
					found = true;
				}
			}

			return result;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs,stmt);
		}
	}

	/**
	 * This method gets all the customer's prices for a specific emblem template.
	 */
	private ArrayList getAllCustomerEmblemTemplatePrices(Transaction trans, EmblemTemplate et, boolean prices) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement = "select " +
								  "EMBLEMTEMPLATEPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP " +
								  "from EMBLEMTEMPLATEPRICE " +
								  "where EMBLEMTEMPLATE_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, et.getID());
			rs = stmt.executeQuery();

			// The fetch size only sets the initial capacity; rows are not ordered, since there is
			// no order by.
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				PersistentObject po = null;
				EmblemTemplatePrice tep = new EmblemTemplatePrice(rs.getLong(1));
				tep.setPrice(rs.getDouble(2));
				tep.setStartDate(rs.getDate(3));
				tep.setEmblemTemplate(et);
				po = tep;

				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));
				al.add(po);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs,stmt);
		}
		// The prices flag is not read in this method.
		return al;
	}

	private PersistentObject findCustomerEmblemPrice(Transaction trans, EmblemTemplateLine etl, Date date) throws ServerArchipelException {
		return findCustomerEmblemPrice(trans, etl, date, true);
	}

	private ArrayList findCustomerEmblemPrice(Transaction trans, EmblemTemplateLine etl, Date date, Date endDate) throws ServerArchipelException {
		return findCustomerEmblemPrice(trans, etl, date, true, endDate);
	}

	/**
	 * Creates {@link PreparedStatement} for finding Customer's Emblem Prices.
	 * 
	 * @param trans The transaction object
	 * @param etl The <code>EmblemTemplateLine</code>
	 * @param date The timeline date
	 * @param searchPriorTo Indicates whether to use the timeline date filter or not.
	 * @return The {@link PreparedStatement}
	 * @throws ServerArchipelException
	 */
	private PreparedStatement selectCustomerEmblemPrice(Transaction trans, EmblemTemplateLine etl, Date date, boolean searchPriorTo) throws ServerArchipelException {
		PreparedStatement stmt = null;
		Connection con = trans.getConnection();
		try {
			String sqlStatement = "select " +
								  "EMBLEMTEMPLATELINEPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP " +
			                      "from EMBLEMTEMPLATELINEPRICE " +
			                      "where EMBLEMTEMPLATELINE_ID = ? ";

			if (searchPriorTo) {
				sqlStatement += "and STARTDATE <= ? ";
			}
			
			// The descending order lets callers treat the first row as the valid or latest price.
			sqlStatement += "order by STARTDATE desc ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			
			stmt.setLong(index++, etl.getID());
			if (searchPriorTo) {
				stmt.setDate(index++, date);
			}

			return stmt;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
	}
	
	/**
	 * Finds the customer's price (<code>EmblemTemplateLinePrice</code> object) of
	 * the given emblem template line that is valid at the given date.
	 * 
	 * @param trans The transaction object
	 * @param etl The <code>EmblemTemplateLine</code>
	 * @param date The timeline date
	 * @param searchPriorTo Indicates whether to find the price which was valid at the given date (searchPriorTo == true), or the latest price regardless of the date (searchPriorTo == false)
	 * @return The customer's emblem template line price that is valid at the given date, or null if no emblem template line price has been defined.
	 * @throws ServerArchipelException
	 */
	public PersistentObject findCustomerEmblemPrice(Transaction trans, EmblemTemplateLine etl, Date date, boolean searchPriorTo) throws ServerArchipelException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			stmt = selectCustomerEmblemPrice(trans, etl, date, searchPriorTo);
			rs = stmt.executeQuery();

			if (!rs.next())
				return null;

			PersistentObject po = null;
			EmblemTemplateLinePrice etp = new EmblemTemplateLinePrice(rs.getLong(1));
			etp.setPrice(rs.getDouble(2));
			etp.setStartDate(rs.getDate(3));
			po = etp;

			po.setSystemUserID(rs.getLong(4));
			po.setTimestamp(rs.getTimestamp(5));

			return po;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs,stmt);
		}
	}

	
	/**
	 * Finds the customer's prices (<code>ArrayList</code> of <code>EmblemTemplateLinePrice</code> objects) of
	 * the given emblem template line that were valid at any time in the (date,endDate) timeline.
	 * 
	 * @param trans The transaction object
	 * @param etl The <code>EmblemTemplateLine</code>
	 * @param date The start of the timeline
	 * @param searchPriorTo Indicates whether to filter the prices by the end date
	 * @param endDate The end of the timeline
	 * @return The customer's emblem template line prices, newest first, or null on error.
	 * @throws ServerArchipelException
	 */
	public ArrayList findCustomerEmblemPrice(Transaction trans, EmblemTemplateLine etl, Date date, boolean searchPriorTo, Date endDate) throws ServerArchipelException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			// endDate bounds the query; date only ends the loop.
			stmt = selectCustomerEmblemPrice(trans, etl, endDate, searchPriorTo);
			rs = stmt.executeQuery();
			EmblemTemplateLinePrice etp = null;
			ArrayList result = new ArrayList();
			boolean found = false;
			while (rs.next() && !found) {
			    etp = new EmblemTemplateLinePrice(rs.getLong(1));
			    etp.setPrice(rs.getDouble(2));
			    etp.setStartDate(rs.getDate(3));
			    etp.setSystemUserID(rs.getLong(4));
			    etp.setTimestamp(rs.getTimestamp(5));
				result.add(etp);
				
				// The row that starts before date is added before the loop stops, because it was
				// the price in force at the start of the range.
				if (ABSUtil.compareSQLDates(etp.getStartDate(), date)<0) {
					found = true;
				}
			}

			return result;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs,stmt);
		}
	}

	/**
	 * This method gets all the customer's prices for a specific emblem template line.
	 */
	private ArrayList getAllCustomerEmblemPrices(Transaction trans, EmblemTemplateLine etl, boolean prices) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement = "select " +
								  "EMBLEMTEMPLATELINEPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP " +
								  "from EMBLEMTEMPLATELINEPRICE " +
								  "where EMBLEMTEMPLATELINE_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, etl.getID());
			rs = stmt.executeQuery();

			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				PersistentObject po = null;
				EmblemTemplateLinePrice tep = new EmblemTemplateLinePrice(rs.getLong(1));
				tep.setPrice(rs.getDouble(2));
				tep.setStartDate(rs.getDate(3));
				tep.setEmblemTemplateLine(etl);
				po = tep;

				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));
				al.add(po);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs,stmt);
		}
		return al;
	}

	@Override
	public int getSpecificPriceListPriority(Transaction trans, long customerID, int priceType, Date date) throws ServerArchipelException {
		String text = "PRICE";
		
		return getSpecificPriceListPriority(trans, customerID, priceType, date, text);
	}
	
	/**
	 * Helper method for {@link #getSpecificPriceListPriority(Transaction, long, int, Date)}.
	 * <code>text</code> is the prefix of the price list table names.
	 * Returns -1 if no priority is found.
	 */
	public int getSpecificPriceListPriority(Transaction trans, long customerID, int priceType, Date date, String text) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// text is spliced into both the table name and the general list column; with "PRICE"
			// this gives PRICELISTPERCUSTOMER and GENERALPRICELIST_ID. Only customer-specific
			// lists are matched, where the general list ID is null or 0.
			String sqlStatement = "select PRIORITY from "+ text + "LISTPERCUSTOMER " +
								   "where CUSTOMER_ID = ? and "+
								   "nvl(GENERAL"+text+"LIST_ID, 0) = 0 and "+
								   "DATEACTIVE <= ? and "+
								   "DATEINACTIVE >= ? and "+
								   "PRICETYPE = ? ";
			stmt = con.prepareStatement(sqlStatement);

			// The same date is bound twice, so it must lie in the active-to-inactive interval,
			// both ends included.
			stmt.setLong(1, customerID);
			stmt.setDate(2, date);
			stmt.setDate(3, date);
			stmt.setInt(4, priceType);

			rs = stmt.executeQuery();

			// Only the first matching row's priority is used; with no matching list the result is
			// -1, and -1 is also returned after an error.
			if (!rs.next())
				return -1;

			return rs.getInt(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs,stmt);
		}
		return -1;
	}

	/**
	 * Finds the price of exactly one of the given wearer employment or wearer inventory.
	 */
	public PersistentObject findWearerPrice(Transaction trans, WearerEmployment we,
										  WearerInventory wi, Date date,
										  boolean searchPriorTo ) throws ServerArchipelException {

		// Exactly one of we and wi must be given, as the query and the result type are chosen from
		// it.
		if (we == null && wi == null) {
			throw new IllegalArgumentException("Wearer employment and wearer inventory must not be both null.");	
		}
		
		if (we != null && wi != null) {
			throw new IllegalArgumentException("Wearer employment and wearer inventory must not be both NOT null.");	
		}

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PersistentObject po = null;
		String sqlStatement = "";
		long id = 0;
		try {			
			if(we != null){
				sqlStatement = "select wearerempprice_id, startdate, price from wearerempprice p " +
							   "\twhere p.weareremployment_id = ? ";		
				id = we.getID();
				po = new WearerEmpPrice();
				((WearerEmpPrice)po).setWearerEmployment(we);
			}
						
			if(wi != null){
				sqlStatement = "select wearerinvprice_id, startdate, price from wearerinvprice p " +
							   "\twhere p.wearerinventory_id = ? ";	
				id = wi.getID();
				po =  new WearerInvPrice();
				((WearerInvPrice)po).setWearerInventory(wi);
			}

			// The date filter adds the second parameter, so it is only bound when searchPriorTo is
			// true.
			if(searchPriorTo)
				sqlStatement += "and p.startdate <= ? ";

			sqlStatement += "order by p.startdate desc ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, id);
			if(searchPriorTo)
				stmt.setDate(2,date);

			rs = stmt.executeQuery();

			if (!rs.next()){
				return null;
			}

			// Only the first row is read; with the descending order it is the price valid at date,
			// or the latest price when no date filter is used.
			po.setID(rs.getLong(1));
						
			if(we != null){
				((WearerEmpPrice)po).setStartDate(rs.getDate(2));
				((WearerEmpPrice)po).setPrice(rs.getDouble(3));
			}
			
			if(wi != null){
				((WearerInvPrice)po).setStartDate(rs.getDate(2));
				((WearerInvPrice)po).setPrice(rs.getDouble(3));
			}							

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs,stmt);
		}
		
		return po;
	}
	

	/**
	 * @param trans the ObvaTia database connection
	 * @param generalPriceList the General Price List
	 * @param prodSizeFM the product size and finishing method to find the general insurance price of
	 * @param date the date to find the price for
	 * 
	 * @return the <code>PreparedStatement</code> that finds the general insurance price for the given prodSizeFM 
	 * 
	 * @throws ServerArchipelException
	 */
	private PreparedStatement selectGeneralInsurancePrice(
														  Transaction trans,
														  GeneralPriceList generalPriceList,
														  CustomerProdSizeFM prodSizeFM,
														  Date date
														) throws ServerArchipelException {
		
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try {
			// The four UNION ALL branches carry a rank in column 8 (1 exact size and finishing
			// method, 2 special size with exact method, 3 exact size with special method, 4 both
			// special); ordering by rank ascending, then start date descending, puts the most
			// specific match first, and within it the newest price starting on or before the date.
			String sqlStatement =
				"select " +
				"GENERALINSURANCEPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, 1 " +
				"from GENERALINSURANCEPRICE " +
				"where GENERALPRICELIST_ID = ? and " +
				"PRODUCT_ID = ? and " +
				"SIZEDEFINITION_ID = ? and " +
				"FINISHINGMETHOD_ID = ? and " +
				"STARTDATE <= ? " +
				" UNION ALL " +
				"select " +
				"GENERALINSURANCEPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, 2 " +
				"from GENERALINSURANCEPRICE " +
				"where GENERALPRICELIST_ID = ? and " +
				"PRODUCT_ID = ? and " +
				"SIZEDEFINITION_ID = ? and " +
				"FINISHINGMETHOD_ID = ? and " +
				"STARTDATE <= ? " +
				" UNION ALL " +
				"select " +
				"GENERALINSURANCEPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, 3 " +
				"from GENERALINSURANCEPRICE " +
				"where GENERALPRICELIST_ID = ? and " +
				"PRODUCT_ID = ? and " +
				"SIZEDEFINITION_ID = ? and " +
				"FINISHINGMETHOD_ID = ? and " +
				"STARTDATE <= ? " +
				" UNION ALL " +
				"select " +
				"GENERALINSURANCEPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, 4 " +
				"from GENERALINSURANCEPRICE " +
				"where GENERALPRICELIST_ID = ? and " +
				"PRODUCT_ID = ? and " +
				"SIZEDEFINITION_ID = ? and " +
				"FINISHINGMETHOD_ID = ? and " +
				"STARTDATE <= ? " +
				"order by 8 asc, 3 desc";
			

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			
			stmt.setLong(index++, generalPriceList.getID());			
			stmt.setLong(index++, prodSizeFM.getProduct().getID());
			stmt.setLong(index++, prodSizeFM.getSizeDefinition().getID());
			stmt.setLong(index++, prodSizeFM.getFinishingMethod().getID());
			stmt.setDate(index++, date);
	
			stmt.setLong(index++, generalPriceList.getID());			
			stmt.setLong(index++, prodSizeFM.getProduct().getID());
			// Branch 2 swaps the size for the special size ID, so an entry for all sizes is found
			// when no exact size entry exists.
			stmt.setLong(index++, getSpecialSizeStarID());
			stmt.setLong(index++, prodSizeFM.getFinishingMethod().getID());
			stmt.setDate(index++, date);

			stmt.setLong(index++, generalPriceList.getID());			
			stmt.setLong(index++, prodSizeFM.getProduct().getID());
			stmt.setLong(index++, prodSizeFM.getSizeDefinition().getID());
			// Branch 3 swaps the finishing method for the special finishing method ID.
			stmt.setLong(index++, getSpecialFinishingMethodID());
			stmt.setDate(index++, date);

			stmt.setLong(index++, generalPriceList.getID());			
			stmt.setLong(index++, prodSizeFM.getProduct().getID());
			// Branch 4 uses both special IDs, so it is the last fallback for the product.
			stmt.setLong(index++, getSpecialSizeStarID());
			stmt.setLong(index++, getSpecialFinishingMethodID());
			stmt.setDate(index++, date);

			return stmt;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
	}
	
	/**
	 * Finds the general insurance price for the given prodSizeFM
	 * The following "steps" are followed:
	 * 1. Search for specific entry for specific size/fm
	 * 2. Search for entry for ALL sizes and specific fm
	 * 3. Search for entry for specific size and ALL fm
	 * 4. Search for entry for product and ALL size and ALL fm
	 * 
	 * In cases where the given prodSizeFM is a special one (i.e Extra Costs entry),
	 * the search simply follows the starting point. e.g if prodSizeFm is ALL, ALL, 
	 * the search is done only for product/ALL/ALL etc.
	 * 
	 * @param trans the ObvaTia database connection
	 * @param generalPriceList the General Price List
	 * @param prodSizeFM the product size and finishing method to find the general insurance price of
	 * @param date the date to find the price for
	 * 
	 * @return the general insurance price for the given prodSizeFM
	 * 
	 * @throws ServerArchipelException
	 */
	private GenericPrice findGeneralInsurancePrice(Transaction trans,
													 GeneralPriceList generalPriceList,
													 CustomerProdSizeFM prodSizeFM,
													 Date date
													 ) throws ServerArchipelException {

		ResultSet rs = null;
		PreparedStatement stmt = null;
		GenericPrice po = null;
		// The price object is pre-filled from prodSizeFM, but it is only returned when a row is
		// found; otherwise the result is null.
		GeneralInsurancePrice gip = new GeneralInsurancePrice();
		gip.setGeneralPriceList(generalPriceList);
		gip.setProduct(prodSizeFM.getProduct());		
		gip.setSizeDefinition(prodSizeFM.getSizeDefinition());
		gip.setFinishingMethod(prodSizeFM.getFinishingMethod());
		
		try {
			stmt = selectGeneralInsurancePrice(trans, generalPriceList, prodSizeFM, date);
			rs = stmt.executeQuery();

			if (!rs.next())
				return null;

			gip.setID(rs.getLong(1));
			gip.setPrice(rs.getDouble(2));
			gip.setStartDate(rs.getDate(3));
			// The size and finishing method are overwritten from the matched row, because a
			// fallback branch may have matched the special IDs rather than the ones from
			// prodSizeFM set above.
			gip.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
			gip.setFinishingMethod(new FinishingMethod(rs.getLong(7)));
			po = gip;
			
			po.setSystemUserID(rs.getLong(4));
			po.setTimestamp(rs.getTimestamp(5));

			return po;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs,stmt);
		}
	}
	
}
