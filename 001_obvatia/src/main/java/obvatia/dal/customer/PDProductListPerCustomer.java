/*
 * Stores and queries PRODUCTLISTPERCUSTOMER, whose rows agree a product, size and finishing method
 * with a customer from DATEACTIVE through DATEINACTIVE. createOrStore and loadInfo bind and read
 * the 71 columns after the key in the order of COLUMNS, so the three must change together. Most
 * lookups first find a key, often through findActiveID (a period test with a fallback to the size
 * "*"). They then load it with loadByID, loadFirst or loadAll after the query's statement is
 * closed. The private helpers bind parameters in order and pass SQLExceptions to
 * ExceptionHandlerServer; prices come from PricesPDHelper.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.customer.Competitor;
import obvatia.bl.billing.SoilCount;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.plant.Plant;
import obvatia.dto.ra.CustomerProductDTO;
import java.util.List;
import obvatia.bl.pwb.DTOSelectProductSizeFinMethod;
import obvatia.bl.customer.GenericDiscount;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.product.Activity;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.customer.ProductConversion;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.SeasonType;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the product list per customer: one row per customer, product, size and
 * finishing method, active from DATEACTIVE through DATEINACTIVE.
 */
@Repository
public class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> implements IPDProductListPerCustomer
{
	/**
	 * These are the delegates of related tables. loadDetails, getCollection, withPricesToInvoice
	 * and others load products, groups, sizes and finishing methods through them. pdStockRoom and
	 * pdStandardDeliveryLine answer stock room and delivery line lookups, and pdCustomerActivities
	 * gives the processing business unit. The four price delegates write the prices that
	 * actionsAfterCreatePO stores with a new row.
	 */
	private IPDSizeDefinition pdSizeDefinition;
	private obvatia.dal.product.IPDProduct pdProduct;
	private obvatia.dal.product.IPDProductGroup pdProductGroup;
	private obvatia.dal.product.IPDFinishingMethod pdFinishingMethod;
	private obvatia.dal.garment.IPDStockRoom pdStockRoom;
	private IPDStandardDeliveryLine pdStandardDeliveryLine;
	private IPDCustomerActivities pdCustomerActivities;
	private IPDCustomerWashPrice pdCustomerWashPrice;
	private IPDCustomerRentPrice pdCustomerRentPrice;
	private IPDCustomerReplacementPrice pdCustomerReplacementPrice;
	private IPDCustomerSalesPrice pdCustomerSalesPrice;

	// the plant process of a scheduled job that runs through this delegate
	private PlantProcess plantProcess;

	// the row of the customer, product, size and finishing method active on a date
	private static final String ACTIVE_ROW =
			"CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? and ? between DATEACTIVE and DATEINACTIVE";

	// the columns of the row after its key, in the order of CREATE, STORE and LOAD
	private static final String COLUMNS =
			"CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DATEACTIVE, DATEINACTIVE, " +
			"CODEUNIQUELY, ONSITEINVENTORYCOUNT, CHANGESPERWEEK, BILLINGMETHOD, CUSTOMCODE, CUSTOMDESCRIPTION, " +
			"INVENTORYBILLINGTYPE, SPECIFICPUTUPTYPE, SEASONTYPE_ID, PRODUCTCONVERSION_ID, AUTOMATICSALES, " +
			"NOTCHARGEOUTSTANDINGLOANS, INVOICEFREQRELATEDRENTPRICE, " +
			"RENTPRICEPERFREQUENCY, PERCENTAGEAFTERDEPRECIATION, SOILCOUNTMETHOD, SRCMETHOD, CLEANCOUNT, MINIMUMQUANTITY, MINIMUMTURNAROUND, QTYFREEOFCHARGE, CUSTOMBUNDLESIZE, DELAYEDEVENEXCHANGE, CUSTOMERRELATED, AUTOREPLAFTERLIFETIME, CHARGEWASHESONLYFORCOG, RETURNSTOCKALLOWED, MAXWASHES, NUMBERWASHESSPECIALTREATMENT, REMARK, LOCATION, PRICEUSAGE, SRCCHARGERENT, IMAGECARE, EANNUMBER, SOILWEIGHT, STERILISATIONREQUIRED, FREECLEANCHANGE, CHARGEEXCESS, ALLOWPREWASH, BUDGETRELEVANT, STRAIGHTEVENEXCHANGE, SPECIFICFILLPERCENTAGE, RESIDUALVALUESCHEME_ID, EMBLEMTEMPLATE_ID, DEEDELIVERYSCHEME_ID, " +
			"DEPOSITSTOCKALLOWED, ALLOWTOREPLACE, CHARGERESVALUENEWONLY, UNIQUELOCATION, AUTOREPLACEMENTDIFFERENCE, CHARGEOVERUSE, FIXEDSTOCKROOM, ALLOWMODIFICATIONSFORSALES, ALLOWMODIFICATIONSFORRENT, COMMISSIONPAYABLE, SHOWFOCRENTONINVOICE, GDIMPORTRELEVANT, MINRESIDUALVALUEAMOUNT, ORDERVIAWEB, INVWASHBASEDONSOIL, ALLOWRETURNTOSTOCK, SEASONALRENT, SYSTEMUSER_ID, TIMESTAMP";

	/**
	 * CREATE has 72 placeholders: the key plus the 71 columns of COLUMNS, which are 69 data
	 * columns followed by SYSTEMUSER_ID and TIMESTAMP. STORE sets the same 71 columns in the same
	 * order and puts the key in its where clause. LOAD selects the 71 columns without the key,
	 * which is why loadInfo reads the customer at index 1.
	 */
	public PDProductListPerCustomer()
	{
		TABLENAME = "PRODUCTLISTPERCUSTOMER";
		TABLENAME_ID = "PRODUCTLISTPERCUSTOMER_ID";
		CREATE = "insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, " + COLUMNS + ") values (" + getParams(72) + ")";
		STORE = "update PRODUCTLISTPERCUSTOMER set " +
				"CUSTOMER_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, FINISHINGMETHOD_ID = ?, DATEACTIVE = ?, DATEINACTIVE = ?, " +
				"CODEUNIQUELY = ?, ONSITEINVENTORYCOUNT = ?, CHANGESPERWEEK = ?, BILLINGMETHOD = ?, CUSTOMCODE = ?, CUSTOMDESCRIPTION = ?, " +
				"INVENTORYBILLINGTYPE = ?, SPECIFICPUTUPTYPE = ?, SEASONTYPE_ID = ?, PRODUCTCONVERSION_ID = ?, AUTOMATICSALES = ?, " +
				"NOTCHARGEOUTSTANDINGLOANS = ?, INVOICEFREQRELATEDRENTPRICE = ?, " +
				"RENTPRICEPERFREQUENCY = ?, PERCENTAGEAFTERDEPRECIATION = ?, SOILCOUNTMETHOD = ?, SRCMETHOD = ?, CLEANCOUNT = ?, MINIMUMQUANTITY = ?, MINIMUMTURNAROUND = ?, QTYFREEOFCHARGE = ?, CUSTOMBUNDLESIZE = ?, DELAYEDEVENEXCHANGE = ?, CUSTOMERRELATED = ?, AUTOREPLAFTERLIFETIME = ?, CHARGEWASHESONLYFORCOG = ?, RETURNSTOCKALLOWED = ?, MAXWASHES = ?, NUMBERWASHESSPECIALTREATMENT = ?, REMARK = ?, LOCATION = ?, PRICEUSAGE = ?, SRCCHARGERENT = ?, IMAGECARE = ?, EANNUMBER = ?, SOILWEIGHT = ?, STERILISATIONREQUIRED = ?, FREECLEANCHANGE = ?, CHARGEEXCESS = ?, ALLOWPREWASH = ?, BUDGETRELEVANT = ?, STRAIGHTEVENEXCHANGE = ?, SPECIFICFILLPERCENTAGE = ?, RESIDUALVALUESCHEME_ID = ?, EMBLEMTEMPLATE_ID = ?, DEEDELIVERYSCHEME_ID = ?, " +
				"DEPOSITSTOCKALLOWED = ?, ALLOWTOREPLACE = ?, CHARGERESVALUENEWONLY = ?, UNIQUELOCATION = ?, AUTOREPLACEMENTDIFFERENCE = ?, CHARGEOVERUSE = ?, FIXEDSTOCKROOM = ?, ALLOWMODIFICATIONSFORSALES = ?, ALLOWMODIFICATIONSFORRENT = ?, COMMISSIONPAYABLE = ?, SHOWFOCRENTONINVOICE = ?, GDIMPORTRELEVANT = ?, MINRESIDUALVALUEAMOUNT = ?, ORDERVIAWEB = ?, INVWASHBASEDONSOIL = ?, ALLOWRETURNTOSTOCK = ?, SEASONALRENT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where PRODUCTLISTPERCUSTOMER_ID = ?";
		LOAD = "select " + COLUMNS + " from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = ?";
		REMOVE = "delete from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = ? for update";
	}

	/**
	 * The rent and wash prices of the line go with it (replacement and sales prices are kept per customer and product).
	 */
	@Override
	protected void actionsBeforeRemovePO(Transaction trans, long id) throws ServerArchipelException
	{
		// Rent and wash prices carry the row's key in PRODUCTLISTPERCUSTOMER_ID, so they are
		// deleted before the row itself. Replacement and sales prices are not touched here.
		for (String prices : new String[] { "CUSTOMERRENTPRICE", "CUSTOMERWASHPRICE" })
			removeRecords(trans, prices, "PRODUCTLISTPERCUSTOMER_ID", id);
	}

	/**
	 * The criteria fields of the product list screen that are not columns of their own name.
	 */
	@Override
	public String getDBColumnByProperty(String property)
	{
		// Only this one criteria field is mapped to a column of another table; every other
		// property goes to the base class's mapping.
		if (property.equals("productTypeOfMerchandise"))
			return "PRODUCT.TYPEOFMERCHANDISE";
		return super.getDBColumnByProperty(property);
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, ProductListPerCustomer obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			// On create, the key comes from getTableNextID and is set on the object before the
			// other values are bound, so actionsAfterCreatePO can later link prices to it. On
			// store, binding starts with CUSTOMER_ID, because STORE has the key at the end.
			id = getTableNextID(conn, "PRODUCTLISTPERCUSTOMER");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		// Each reference goes through setID(long). A missing object is passed as -1 so that it is
		// written as NULL.
		setID(stmt, idx++, obj.getCustomer() == null ? -1 : obj.getCustomer().getID());
		setID(stmt, idx++, obj.getProduct() == null ? -1 : obj.getProduct().getID());
		setID(stmt, idx++, obj.getSizeDefinition() == null ? -1 : obj.getSizeDefinition().getID());
		setID(stmt, idx++, obj.getFinishingMethod() == null ? -1 : obj.getFinishingMethod().getID());
		// The dates are bound as the object holds them. Every "between DATEACTIVE and
		// DATEINACTIVE" test in this class reads these two columns, and between includes both
		// bounds, so a row is active on its first and on its last day.
		stmt.setDate(idx++, obj.getDateActive());
		stmt.setDate(idx++, obj.getDateInactive());
		// Booleans are stored as "Y" or "N", and loadInfo reads only "Y" back as true. A NULL in
		// the table therefore loads as false.
		stmt.setString(idx++, obj.isCodeUniquely() ? "Y" : "N");
		stmt.setString(idx++, obj.isOnSiteInventoryCount() ? "Y" : "N");
		stmt.setString(idx++, obj.isChangesPerWeek() ? "Y" : "N");
		stmt.setInt(idx++, obj.getBillingMethod());
		stmt.setString(idx++, obj.getCustomCode());
		stmt.setString(idx++, obj.getCustomDescription());
		stmt.setInt(idx++, obj.getInventoryBillingType());
		stmt.setInt(idx++, obj.getSpecificPutUpType());
		setID(stmt, idx++, obj.getSeasonType() == null ? -1 : obj.getSeasonType().getID());
		setID(stmt, idx++, obj.getProductConversion() == null ? -1 : obj.getProductConversion().getID());
		stmt.setString(idx++, obj.isAutomaticSales() ? "Y" : "N");
		stmt.setString(idx++, obj.isNotChargeOutstandingLoans() ? "Y" : "N");
		stmt.setString(idx++, obj.isInvoiceFreqRelatedRentPrice() ? "Y" : "N");
		stmt.setString(idx++, obj.isRentPriceFrequency() ? "Y" : "N");
		stmt.setInt(idx++, obj.getPercentageAfterDepreciation());
		stmt.setInt(idx++, obj.getSoilCountMethod());
		stmt.setInt(idx++, obj.getSrcMethod());
		stmt.setString(idx++, obj.isCleanCount() ? "Y" : "N");
		stmt.setInt(idx++, obj.getMinimumQuantity());
		stmt.setDouble(idx++, obj.getMinimumTurnAround());
		stmt.setInt(idx++, obj.getQtyFreeOfCharge());
		stmt.setInt(idx++, obj.getCustomBundleSize());
		stmt.setInt(idx++, obj.getDelayedEvenExchange());
		stmt.setString(idx++, obj.isCustomerRelated() ? "Y" : "N");
		stmt.setString(idx++, obj.isAutoReplAfterLifeTime() ? "Y" : "N");
		stmt.setInt(idx++, obj.getChargeWashesOnlyForCOG());
		stmt.setString(idx++, obj.isReturnStockAllowed() ? "Y" : "N");
		stmt.setInt(idx++, obj.getMaxWashes());
		stmt.setInt(idx++, obj.getNumberWashesSpecialTreatment());
		stmt.setString(idx++, obj.getRemark());
		stmt.setString(idx++, obj.getLocation());
		stmt.setInt(idx++, obj.getPriceUsage());
		stmt.setInt(idx++, obj.getSrcChargeRent());
		stmt.setInt(idx++, obj.getImageCare());
		stmt.setLong(idx++, obj.getEANNumber());
		stmt.setDouble(idx++, obj.getSoilWeight());
		stmt.setString(idx++, obj.isSterilisationRequired() ? "Y" : "N");
		stmt.setString(idx++, obj.isFreeCleanChange() ? "Y" : "N");
		// ChargeExcess and SpecificFillPercentage are Integers whose null is written as NULL.
		// loadInfo turns a NULL back into null through wasNull, so "no value" survives the round
		// trip instead of becoming 0.
		if (obj.getChargeExcess() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setInt(idx++, obj.getChargeExcess().intValue());
		stmt.setInt(idx++, obj.getAllowPreWash());
		stmt.setString(idx++, obj.isBudgetRelevant() ? "Y" : "N");
		stmt.setString(idx++, obj.isStraightEvenExchange() ? "Y" : "N");
		if (obj.getSpecificFillPercentage() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setInt(idx++, obj.getSpecificFillPercentage().intValue());
		// The residual value scheme, emblem template and delayed even exchange scheme follow the
		// same rule as the keys at the top: a missing object becomes -1 and is written as NULL.
		setID(stmt, idx++, obj.getResidualValueScheme() == null ? -1 : obj.getResidualValueScheme().getID());
		setID(stmt, idx++, obj.getEmblemTemplate() == null ? -1 : obj.getEmblemTemplate().getID());
		setID(stmt, idx++, obj.getDeeDeliveryScheme() == null ? -1 : obj.getDeeDeliveryScheme().getID());
		stmt.setString(idx++, obj.isDepositStockAllowed() ? "Y" : "N");
		stmt.setString(idx++, obj.isAllowToReplace() ? "Y" : "N");
		stmt.setString(idx++, obj.isChargeResValueNewOnly() ? "Y" : "N");
		stmt.setString(idx++, obj.isUniqueLocation() ? "Y" : "N");
		stmt.setString(idx++, obj.isAutoReplacementDifference() ? "Y" : "N");
		stmt.setString(idx++, obj.isChargeOverUse() ? "Y" : "N");
		stmt.setString(idx++, obj.isFixedStockRoom() ? "Y" : "N");
		stmt.setString(idx++, obj.isAllowModificationsForSales() ? "Y" : "N");
		stmt.setString(idx++, obj.isAllowModificationsForRent() ? "Y" : "N");
		stmt.setString(idx++, obj.isCommissionPayable() ? "Y" : "N");
		stmt.setString(idx++, obj.isShowFOCRentOnInvoice() ? "Y" : "N");
		stmt.setString(idx++, obj.isGdImportRelevant() ? "Y" : "N");
		stmt.setString(idx++, obj.isMinResidualValueAmount() ? "Y" : "N");
		stmt.setString(idx++, obj.isOrderViaWeb() ? "Y" : "N");
		stmt.setString(idx++, obj.isInvWashBasedOnSoil() ? "Y" : "N");
		stmt.setInt(idx++, obj.getAllowReturnToStock());
		stmt.setInt(idx++, obj.getSeasonalRent());
		// At this point idx is 71 on create (key at 1, the 69 data columns at 2 to 70) and 70 on
		// store (data at 1 to 69). The helper's user and timestamp therefore land on 71 and 72 on
		// create. On store they land on 70 and 71, with the key at 72.
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	// a reference without a row (id <= 0) is stored as null
	private static void setID(PreparedStatement stmt, int idx, long id) throws SQLException
	{
		// Unlike the helper of the same name in PDProductConversionSize, an id of exactly 0 is
		// written as NULL here too.
		if (id <= 0)
			stmt.setNull(idx, Types.NUMERIC);
		else
			stmt.setLong(idx, id);
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, ProductListPerCustomer obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	/**
	 * The prices entered on a new line before it was saved (the screen keeps them on the line:
	 * wash 1, rent 2 and 104, replacement 3, sales 4) are written with it, linked to the new line.
	 */
	@Override
	protected void actionsAfterCreatePO(Transaction trans, ProductListPerCustomer obj) throws ServerArchipelException
	{
		// The object's own list for each price type is walked; a type without a list is skipped.
		for (int type : new int[] { 1, 2, 104, 3, 4 })
		{
			ArrayList prices = obj.getAllPrices(type);
			if (prices == null)
				continue;
			for (Object o : prices)
			{
				GenericPrice price = (GenericPrice) o;
				// A price with an id above 0 is already stored, so only the prices entered before
				// the line existed are created here.
				if (price.getID() > 0)
					continue;
				// Wash and rent prices are linked to the line object itself, which already has its
				// key. Replacement and sales prices are tied to the customer, product and size of
				// the line instead, so the line's customer must not be null.
				if (price instanceof obvatia.bl.customer.CustomerWashPrice)
				{
					((obvatia.bl.customer.CustomerWashPrice) price).setProductListPerCustomer(obj);
					pdCustomerWashPrice.create(trans, (obvatia.bl.customer.CustomerWashPrice) price);
				}
				else if (price instanceof obvatia.bl.customer.CustomerRentPrice)
				{
					((obvatia.bl.customer.CustomerRentPrice) price).setProductListPerCustomer(obj);
					pdCustomerRentPrice.create(trans, (obvatia.bl.customer.CustomerRentPrice) price);
				}
				else if (price instanceof obvatia.bl.customer.CustomerReplacementPrice)
				{
					obvatia.bl.customer.CustomerReplacementPrice replacement = (obvatia.bl.customer.CustomerReplacementPrice) price;
					replacement.setCustomerID(obj.getCustomer().getID());
					replacement.setProduct(obj.getProduct());
					replacement.setSizeDefinition(obj.getSizeDefinition());
					pdCustomerReplacementPrice.create(trans, replacement);
				}
				else if (price instanceof obvatia.bl.customer.CustomerSalesPrice)
				{
					obvatia.bl.customer.CustomerSalesPrice sales = (obvatia.bl.customer.CustomerSalesPrice) price;
					sales.setCustomerID(obj.getCustomer().getID());
					sales.setProduct(obj.getProduct());
					sales.setSizeDefinition(obj.getSizeDefinition());
					pdCustomerSalesPrice.create(trans, sales);
				}
			}
		}
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, ProductListPerCustomer obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	/**
	 * The line's product with its product group, size and finishing method (the product list screen
	 * reads their codes, whether they are active and the group's activity when it shows a stored line),
	 * and its prices in force today, which its price fields show: those its price lists give, else its
	 * own (customer specific) ones, as the fields show them while the line is added.
	 */
	@Override
	public void loadDetails(Transaction trans, ProductListPerCustomer obj) throws ServerArchipelException
	{
		pdProduct.loadInfo(trans, obj.getProduct());
		// The product group is loaded only when the product has one. The product, size and
		// finishing method are passed to their delegates as the line holds them.
		if (obj.getProduct().getProductGroup() != null)
			pdProductGroup.loadInfo(trans, obj.getProduct().getProductGroup());
		pdSizeDefinition.loadInfo(trans, obj.getSizeDefinition());
		pdFinishingMethod.loadInfo(trans, obj.getFinishingMethod());
		PricesPDHelper pdPrices = new PricesPDHelper();
		// For each price type 1 to 4, the price from the price lists wins. Only when there is none
		// is the customer-specific price looked up. Both lookups use today's date.
		for (int type : PLPC_PRICE_TYPES)
		{
			GenericPrice price = pdPrices.findPrice(trans, type, obj, today());
			obj.setCurrentPrice(type, price != null ? price : pdPrices.findCustomerPrice(trans, type, obj, today()));
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, ProductListPerCustomer obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			// The values are read by a running index in COLUMNS order, so any column added to
			// COLUMNS has to be read here at the same position.
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			// The customer is kept twice: as an object, which is null when the column is NULL, and
			// as a bare id, which is then 0 because getLong returns 0 for NULL.
			long customerID = rs.getLong(idx++);
			obj.setCustomer(rs.wasNull() ? null : new Customer(customerID));
			obj.setCustomerID(customerID);
			// Each reference is read with getLong and checked with wasNull before the next column
			// is read. A NULL therefore gives null rather than an object with id 0.
			long productID = rs.getLong(idx++);
			obj.setProduct(rs.wasNull() ? null : new Product(productID));
			long sizeDefinitionID = rs.getLong(idx++);
			obj.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(sizeDefinitionID));
			long finishingMethodID = rs.getLong(idx++);
			obj.setFinishingMethod(rs.wasNull() ? null : new FinishingMethod(finishingMethodID));
			obj.setDateActive(rs.getDate(idx++));
			obj.setDateInactive(rs.getDate(idx++));
			obj.setCodeUniquely("Y".equals(rs.getString(idx++)));
			obj.setOnSiteInventoryCount("Y".equals(rs.getString(idx++)));
			obj.setChangesPerWeek("Y".equals(rs.getString(idx++)));
			obj.setBillingMethod(rs.getInt(idx++));
			obj.setCustomCode(rs.getString(idx++));
			obj.setCustomDescription(rs.getString(idx++));
			obj.setInventoryBillingType(rs.getInt(idx++));
			obj.setSpecificPutUpType(rs.getInt(idx++));
			long seasonTypeID = rs.getLong(idx++);
			obj.setSeasonType(rs.wasNull() ? null : new SeasonType(seasonTypeID));
			long productConversionID = rs.getLong(idx++);
			obj.setProductConversion(rs.wasNull() ? null : new ProductConversion(productConversionID));
			obj.setAutomaticSales("Y".equals(rs.getString(idx++)));
			obj.setNotChargeOutstandingLoans("Y".equals(rs.getString(idx++)));
			obj.setInvoiceFreqRelatedRentPrice("Y".equals(rs.getString(idx++)));
			obj.setRentPriceFrequency("Y".equals(rs.getString(idx++)));
			obj.setPercentageAfterDepreciation(rs.getInt(idx++));
			obj.setSoilCountMethod(rs.getInt(idx++));
			obj.setSrcMethod(rs.getInt(idx++));
			obj.setCleanCount("Y".equals(rs.getString(idx++)));
			obj.setMinimumQuantity(rs.getInt(idx++));
			obj.setMinimumTurnAround(rs.getDouble(idx++));
			obj.setQtyFreeOfCharge(rs.getInt(idx++));
			obj.setCustomBundleSize(rs.getInt(idx++));
			obj.setDelayedEvenExchange(rs.getInt(idx++));
			obj.setCustomerRelated("Y".equals(rs.getString(idx++)));
			obj.setAutoReplAfterLifeTime("Y".equals(rs.getString(idx++)));
			obj.setChargeWashesOnlyForCOG(rs.getInt(idx++));
			obj.setReturnStockAllowed("Y".equals(rs.getString(idx++)));
			obj.setMaxWashes(rs.getInt(idx++));
			obj.setNumberWashesSpecialTreatment(rs.getInt(idx++));
			obj.setRemark(rs.getString(idx++));
			obj.setLocation(rs.getString(idx++));
			obj.setPriceUsage(rs.getInt(idx++));
			obj.setSrcChargeRent(rs.getInt(idx++));
			obj.setImageCare(rs.getInt(idx++));
			obj.setEANNumber(rs.getLong(idx++));
			obj.setSoilWeight(rs.getDouble(idx++));
			obj.setSterilisationRequired("Y".equals(rs.getString(idx++)));
			obj.setFreeCleanChange("Y".equals(rs.getString(idx++)));
			// The two nullable Integers are read with getInt and become null when wasNull reports
			// that the column was NULL.
			int chargeExcessValue = rs.getInt(idx++);
			obj.setChargeExcess(rs.wasNull() ? null : Integer.valueOf(chargeExcessValue));
			obj.setAllowPreWash(rs.getInt(idx++));
			obj.setBudgetRelevant("Y".equals(rs.getString(idx++)));
			obj.setStraightEvenExchange("Y".equals(rs.getString(idx++)));
			int specificFillPercentageValue = rs.getInt(idx++);
			obj.setSpecificFillPercentage(rs.wasNull() ? null : Integer.valueOf(specificFillPercentageValue));
			long residualValueSchemeID = rs.getLong(idx++);
			obj.setResidualValueScheme(rs.wasNull() ? null : new obvatia.bl.customer.ResidualValueScheme(residualValueSchemeID));
			long emblemTemplateID = rs.getLong(idx++);
			obj.setEmblemTemplate(rs.wasNull() ? null : new EmblemTemplate(emblemTemplateID));
			long deeDeliverySchemeID = rs.getLong(idx++);
			obj.setDeeDeliveryScheme(rs.wasNull() ? null : new obvatia.bl.customer.DeliveryScheme(deeDeliverySchemeID));
			obj.setDepositStockAllowed("Y".equals(rs.getString(idx++)));
			obj.setAllowToReplace("Y".equals(rs.getString(idx++)));
			obj.setChargeResValueNewOnly("Y".equals(rs.getString(idx++)));
			obj.setUniqueLocation("Y".equals(rs.getString(idx++)));
			obj.setAutoReplacementDifference("Y".equals(rs.getString(idx++)));
			obj.setChargeOverUse("Y".equals(rs.getString(idx++)));
			obj.setFixedStockRoom("Y".equals(rs.getString(idx++)));
			obj.setAllowModificationsForSales("Y".equals(rs.getString(idx++)));
			obj.setAllowModificationsForRent("Y".equals(rs.getString(idx++)));
			obj.setCommissionPayable("Y".equals(rs.getString(idx++)));
			obj.setShowFOCRentOnInvoice("Y".equals(rs.getString(idx++)));
			obj.setGdImportRelevant("Y".equals(rs.getString(idx++)));
			obj.setMinResidualValueAmount("Y".equals(rs.getString(idx++)));
			obj.setOrderViaWeb("Y".equals(rs.getString(idx++)));
			obj.setInvWashBasedOnSoil("Y".equals(rs.getString(idx++)));
			obj.setAllowReturnToStock(rs.getInt(idx++));
			obj.setSeasonalRent(rs.getInt(idx++));
			// The user and timestamp are the last two of the 71 columns, matching where the
			// statement helper writes them.
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * The id of the special size ("*"), -1 when there is none.
	 */
	public long getSpecialSizeID() throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			// This variant has no transaction parameter, so it takes one from the
			// TransactionManager for the session. It always gives it back in the finally block,
			// also when the lookup throws.
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdSizeDefinition.getSpecialSizeID(trans);
		}
		finally
		{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The product list row of the customer for the product, size and finishing method (any, when
	 * it is 0 or less) that is active on useDate (today when null), loaded; null when there is none.
	 */
	public ProductListPerCustomer getProductListPerCustomer(Transaction aTransaction, Date useDate, long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException
	{
		// The finishing method is bound twice: once for the equality and once for "? <= 0", so a
		// value of 0 or less matches every finishing method. With several matching rows, the one
		// that started last is loaded. There is no size "*" fallback here, unlike
		// getProductListPerCustomerLoadInfo.
		return loadFirst(aTransaction,
				"select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER " +
				"where CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and (FINISHINGMETHOD_ID = ? or ? <= 0) " +
				"and ? between DATEACTIVE and DATEINACTIVE order by DATEACTIVE desc",
				customerID, productID, sizeDefinitionID, finishingMethodID, finishingMethodID, useDate == null ? today() : useDate);
	}

	/**
	 * The first product list row of the customer for the product (any size and finishing method)
	 * that is active on useDate, loaded; null when there is none.
	 */
	public ProductListPerCustomer getProductListPerCustomer(Transaction aTransaction, Date useDate, long customerID, long productID) throws ServerArchipelException
	{
		// Here the date is bound as given, without the today default of the overload above. Rows
		// that started on the same day come in key order, so the result is stable.
		return loadFirst(aTransaction,
				"select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER " +
				"where CUSTOMER_ID = ? and PRODUCT_ID = ? " +
				"and ? between DATEACTIVE and DATEINACTIVE order by DATEACTIVE desc, PRODUCTLISTPERCUSTOMER_ID",
				customerID, productID, useDate);
	}

	/**
	 * Whether the customer has the product in the product list, in any size, finishing method
	 * or period.
	 */
	public boolean extstsProductListPerCustomer(Transaction aTransaction, long customerID, long productID) throws ServerArchipelException
	{
		// selectFirst returns the 1 of the first row, or null when there is none, so any match
		// gives true.
		return selectFirst(aTransaction,
				"select 1 from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and PRODUCT_ID = ?",
				customerID, productID) != null;
	}

	/**
	 * Whether any customer has the product with the finishing method in the product list.
	 */
	public boolean existsPLPCForProductAndFinishingMethod(Transaction aTransaction, long productID, long finishingMethodID) throws ServerArchipelException
	{
		return selectFirst(aTransaction,
				"select 1 from PRODUCTLISTPERCUSTOMER where PRODUCT_ID = ? and FINISHINGMETHOD_ID = ?",
				productID, finishingMethodID) != null;
	}

	/**
	 * The season type of the product list row; 0 when it has none.
	 */
	public long getSeasonTypeID(Transaction aTransaction, long fixedNumberOfRentItems_plpcId) throws ServerArchipelException
	{
		// Both a missing row and a NULL season type give 0. The value is cast to Number because
		// getObject returns whatever numeric type the driver uses.
		Object value = selectFirst(aTransaction,
				"select SEASONTYPE_ID from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = ?", fixedNumberOfRentItems_plpcId);
		return (value == null) ? 0 : ((Number)value).longValue();
	}

	/**
	 * Whether a standard delivery line refers to the product list row.
	 */
	public boolean existsSDLForPLPC(Transaction aTransaction, long plpcId) throws ServerArchipelException
	{
		return selectFirst(aTransaction,
				"select 1 from STANDARDDELIVERYLINE where PRODUCTLISTPERCUSTOMER_ID = ?", plpcId) != null;
	}

	/**
	 * The product list rows of the customer that are active today, loaded.
	 */
	public ArrayList getActivePLPCForCustomer(Transaction aTransaction, long invoiceReportClassId) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList ids = new ArrayList();
		try
		{
			// The parameter invoiceReportClassId is bound as CUSTOMER_ID. The ids are collected
			// first and the statement is closed before any row is loaded, so only one statement of
			// this method is open at a time.
			stmt = aTransaction.getConnection().prepareStatement(
					"select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER " +
					"where CUSTOMER_ID = ? and ? between DATEACTIVE and DATEINACTIVE order by PRODUCTLISTPERCUSTOMER_ID");
			stmt.setLong(1, invoiceReportClassId);
			stmt.setDate(2, new Date(System.currentTimeMillis()));
			rs = stmt.executeQuery();
			while (rs.next())
				ids.add(Long.valueOf(rs.getLong(1)));
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// Each id gets its own loadInfo call, in key order.
		ArrayList result = new ArrayList();
		for (int i = 0; i < ids.size(); i++)
		{
			ProductListPerCustomer plpc = new ProductListPerCustomer(((Long)ids.get(i)).longValue());
			loadInfo(aTransaction, plpc);
			result.add(plpc);
		}
		return result;
	}

	/**
	 * The product of the customer's first product list row; -1 when the customer has none.
	 */
	public long getFirstProductOfProductListPerCustomer(Transaction aTransaction, long customerID) throws ServerArchipelException
	{
		Object value = selectFirst(aTransaction,
				"select PRODUCT_ID from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? order by PRODUCTLISTPERCUSTOMER_ID", customerID);
		// With no row at all, -1 is returned. The lowest key decides which row is "first".
		return (value == null) ? -1 : ((Number)value).longValue();
	}

	/**
	 * Whether the items of the product list row are coded uniquely.
	 */
	public boolean isPLPCUniqueCoded(Transaction aTransaction, long plpcId) throws ServerArchipelException
	{
		// A missing row and a NULL both give false, since only the text "Y" counts.
		return "Y".equals(selectFirst(aTransaction,
				"select CODEUNIQUELY from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = ?", plpcId));
	}

	/**
	 * The time of the last change of the product list row; null when the row does not exist.
	 */
	public Timestamp getTimestampFromPLPC(Transaction aTransaction, long productListPerCustomerId) throws ServerArchipelException
	{
		// The cast relies on the driver returning the TIMESTAMP column as java.sql.Timestamp. No
		// row gives null.
		return (Timestamp)selectFirst(aTransaction,
				"select TIMESTAMP from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = ?", productListPerCustomerId);
	}

	/**
	 * The type of merchandise of the product of the product list row.
	 */
	public int getTypeOfMerchandiseFromPLPC(Transaction aTransaction, long plpcId) throws ServerArchipelException
	{
		Object value = selectFirst(aTransaction,
				"select P.TYPEOFMERCHANDISE from PRODUCTLISTPERCUSTOMER PLPC, PRODUCT P " +
				"where PLPC.PRODUCTLISTPERCUSTOMER_ID = ? and P.PRODUCT_ID = PLPC.PRODUCT_ID", plpcId);
		// 0 comes back when the row or its product does not exist, and also when TYPEOFMERCHANDISE
		// is NULL.
		return (value == null) ? 0 : ((Number)value).intValue();
	}

	// ------------------------------------------------------------------------------------------
	// helpers

	/**
	 * The rows of the ids that the query (its parameters in order) returns, each loaded.
	 */
	private ArrayList<ProductListPerCustomer> loadAll(Transaction trans, String sql, Object... params) throws ServerArchipelException
	{
		ArrayList<ProductListPerCustomer> result = new ArrayList<ProductListPerCustomer>();
		// selectRows reads all ids and closes its statement before this loop, so each loadInfo
		// runs on its own statement.
		for (Object[] row : selectRows(trans, sql, params))
		{
			ProductListPerCustomer plpc = new ProductListPerCustomer(((Number) row[0]).longValue());
			loadInfo(trans, plpc);
			result.add(plpc);
		}
		return result;
	}

	/**
	 * As loadAll, with the values of the conditions of the selection criteria (their where
	 * clause follows the parameters in the query) bound after the parameters.
	 */
	private ArrayList<ProductListPerCustomer> loadAllWithCriteria(Transaction trans, String sql, SelectionCriteria sc, Object... params)
			throws ServerArchipelException
	{
		ArrayList<Long> ids = new ArrayList<Long>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement(sql);
			// The fixed parameters take indexes 1 to params.length, because the criteria's where
			// clause is appended after the fixed placeholders. For example, getCollection binds
			// customer and date at 1 and 2, so the first criteria value goes to 3.
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			// The criteria are bound only when passed. Callers pass null when their where text is
			// empty, so no value is bound to a placeholder that does not exist.
			if (sc != null)
				doBindVariables(params.length + 1, stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
				ids.add(Long.valueOf(rs.getLong(1)));
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		ArrayList<ProductListPerCustomer> result = new ArrayList<ProductListPerCustomer>();
		// The rows are loaded only after the statement is closed, in the order the ids came back.
		for (Long id : ids)
			result.add(loadByID(trans, id.longValue()));
		return result;
	}

	/**
	 * The rows of the query (its parameters in order), each as its column values.
	 */
	private ArrayList<Object[]> selectRows(Transaction trans, String sql, Object... params) throws ServerArchipelException
	{
		ArrayList<Object[]> result = new ArrayList<Object[]>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			// The column count is taken from the metadata, so one helper serves any select list.
			// Each row becomes an array of getObject values in which numbers keep the driver's
			// numeric type; this is why callers cast to Number.
			int n = rs.getMetaData().getColumnCount();
			while (rs.next())
			{
				Object[] row = new Object[n];
				for (int i = 0; i < n; i++)
					row[i] = rs.getObject(i + 1);
				result.add(row);
			}
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Runs the update (its parameters in order); the number of rows it changed.
	 */
	private int execute(Transaction trans, String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = trans.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			// The update count is returned. 0 also comes back when the handler returns instead of
			// throwing.
			return stmt.executeUpdate();
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			return 0;
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	private boolean exists(Transaction trans, String sql, Object... params) throws ServerArchipelException
	{
		return selectFirst(trans, sql, params) != null;
	}

	private long selectLong(Transaction trans, long whenNone, String sql, Object... params) throws ServerArchipelException
	{
		// The default applies both when there is no row and when the first column is NULL.
		// findActiveID passes -1, for example, so "no active row" and a NULL key look the same.
		Object value = selectFirst(trans, sql, params);
		return value == null ? whenNone : ((Number) value).longValue();
	}

	private int selectInt(Transaction trans, int whenNone, String sql, Object... params) throws ServerArchipelException
	{
		Object value = selectFirst(trans, sql, params);
		return value == null ? whenNone : ((Number) value).intValue();
	}

	private static Date today()
	{
		// A new value is made on each call, so a method that calls today() several times takes the
		// current moment each time.
		return new Date(System.currentTimeMillis());
	}

	/**
	 * The id of the row of the customer for the product, size (else the size "*") and finishing
	 * method (any, when it is 0 or less) active on the date; -1 when there is none.
	 */
	private long findActiveID(Transaction trans, Date useDate, long customerID, long productID, long sizeDefinitionID, long finishingMethodID)
			throws ServerArchipelException
	{
		// The finishing method is added as a literal only when it is above 0. With 0 or less, the
		// query accepts any finishing method.
		String fm = finishingMethodID > 0 ? " and FINISHINGMETHOD_ID = " + finishingMethodID : "";
		// Among the rows active on the date, the one that started last wins, and among those the
		// lowest key.
		long id = selectLong(trans, -1, "select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and PRODUCT_ID = ? " +
				"and SIZEDEFINITION_ID = ?" + fm + " and ? between DATEACTIVE and DATEINACTIVE order by DATEACTIVE desc, PRODUCTLISTPERCUSTOMER_ID",
				customerID, productID, sizeDefinitionID, useDate);
		// The special size is tried only when the exact size has no active row, and only when "*"
		// exists (id above 0) and differs from the asked size. For example, with no active row in
		// size M but one in "*", the "*" row's key is returned. Asking for "*" itself runs one
		// query only.
		if (id == -1)
		{
			long starID = pdSizeDefinition.getSpecialSizeID(trans);
			if (starID > 0 && starID != sizeDefinitionID)
				id = selectLong(trans, -1, "select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and PRODUCT_ID = ? " +
						"and SIZEDEFINITION_ID = ?" + fm + " and ? between DATEACTIVE and DATEINACTIVE order by DATEACTIVE desc, PRODUCTLISTPERCUSTOMER_ID",
						customerID, productID, starID, useDate);
		}
		return id;
	}

	private ProductListPerCustomer loadByID(Transaction trans, long id) throws ServerArchipelException
	{
		// This catches the -1 of findActiveID and selectLong, so callers can pass that result
		// straight through and get null.
		if (id <= 0)
			return null;
		ProductListPerCustomer plpc = new ProductListPerCustomer(id);
		loadInfo(trans, plpc);
		return plpc;
	}

	/**
	 * A select of the id of the row of the customer (column or parameter), product and finishing
	 * method, active on the date, of the size, else of the size "*" when the customer has no row
	 * of the size; for a subselect in the SQL of the caller. Its parameters, in order: the date,
	 * the date, the size "*", the date, the date (each where the arguments are "?").
	 */
	public static String getSelectPLPCStatement(String customer, String product, String size, String sizeStar, String finishingMethod, String date)
	{
		// The parts go into the SQL text as given, so each argument is either a column of the
		// outer query or a "?" that the caller binds. The "*" row counts only when not exists
		// proves the customer has no row of the real size active on the date. max picks the
		// highest key among the matches and yields NULL when nothing matches.
		return "(select max(PLPCX.PRODUCTLISTPERCUSTOMER_ID) from PRODUCTLISTPERCUSTOMER PLPCX " +
				"where PLPCX.CUSTOMER_ID = " + customer + " and PLPCX.PRODUCT_ID = " + product + " and PLPCX.FINISHINGMETHOD_ID = " + finishingMethod +
				" and PLPCX.DATEACTIVE <= " + date + " and PLPCX.DATEINACTIVE >= " + date +
				" and (PLPCX.SIZEDEFINITION_ID = " + size + " or (PLPCX.SIZEDEFINITION_ID = " + sizeStar +
				" and not exists (select 1 from PRODUCTLISTPERCUSTOMER PLPCY where PLPCY.CUSTOMER_ID = " + customer +
				" and PLPCY.PRODUCT_ID = " + product + " and PLPCY.FINISHINGMETHOD_ID = " + finishingMethod +
				" and PLPCY.SIZEDEFINITION_ID = " + size + " and PLPCY.DATEACTIVE <= " + date + " and PLPCY.DATEINACTIVE >= " + date + "))))";
	}

	// ------------------------------------------------------------------------------------------
	// the interface

	public void setPlantProcess(PlantProcess plantProcess)
	{
		this.plantProcess = plantProcess;
	}

	/**
	 * The sizes of the product in the product list of the customer (of the finishing method,
	 * when given, > 0), without those of rows converted by a product conversion when asked, by
	 * code.
	 */
	public ArrayList getProdContractSizeCollection(long customerID, long productID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			// The transaction comes from the session and is released in finally, whatever happens.
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return getProdContractSizeCollection(trans, customerID, productID);
		}
		finally
		{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList getProdContractSizeCollection(Transaction aTransaction, long customerID, long productID) throws ServerArchipelException
	{
		// Without the flag, every row counts whether converted or not. Without a finishing method
		// (passed on as -1), every finishing method counts.
		return getProdContractSizeCollection(aTransaction, customerID, productID, false);
	}

	public ArrayList getProdContractSizeCollection(Transaction aTransaction, long customerID, long productID, boolean excludeConvertedPlpc) throws ServerArchipelException
	{
		return getProdContractSizeCollection(aTransaction, customerID, productID, excludeConvertedPlpc, -1L);
	}

	public ArrayList getProdContractSizeCollection(Transaction aTransaction, long customerID, long productID, boolean excludeConvertedPlpc, long finishingMethodID)
			throws ServerArchipelException
	{
		ArrayList result = new ArrayList();
		// The finishing method and conversion conditions are added only when asked. distinct
		// leaves one entry per size however many rows or periods there are. No period is tested.
		for (Object[] row : selectRows(aTransaction, "select distinct SD.SIZEDEFINITION_ID, SD.CODE from PRODUCTLISTPERCUSTOMER PLPC, SIZEDEFINITION SD " +
				"where PLPC.CUSTOMER_ID = ? and PLPC.PRODUCT_ID = ? and SD.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID" +
				(finishingMethodID > 0 ? " and PLPC.FINISHINGMETHOD_ID = " + finishingMethodID : "") +
				(excludeConvertedPlpc ? " and PLPC.PRODUCTCONVERSION_ID is null" : "") + " order by SD.CODE", customerID, productID))
		{
			SizeDefinition sd = new SizeDefinition(((Number) row[0]).longValue());
			sd.setCode((String) row[1]);
			result.add(sd);
		}
		return result;
	}

	/**
	 * Whether the customer has a row of the product (of the size and the finishing method, when
	 * given, > 0) that no product conversion converted.
	 */
	public boolean existsNotConvertedPlpc(Transaction aTransaction, long customerID, long productID, long sizeDefinitionID, long finishingMethodID)
			throws ServerArchipelException
	{
		// Both optional conditions are added as literals, and only for values above 0.
		return exists(aTransaction, "select 1 from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and PRODUCT_ID = ? and PRODUCTCONVERSION_ID is null" +
				(sizeDefinitionID > 0 ? " and SIZEDEFINITION_ID = " + sizeDefinitionID : "") +
				(finishingMethodID > 0 ? " and FINISHINGMETHOD_ID = " + finishingMethodID : ""), customerID, productID);
	}

	/**
	 * The row that a product conversion made of the row (its destination), loaded; null when the
	 * row was not converted.
	 */
	public ProductListPerCustomer existsConvertedPlpc(Transaction aTransaction, long plpcId) throws ServerArchipelException
	{
		// When the row was converted several times, the latest conversion (highest key) decides
		// which destination row is loaded.
		return loadFirst(aTransaction, "select PCL.DESTINATIONPLPC_ID from PRODUCTCONVERSIONLINE PCL, PRODUCTCONVERSION PC " +
				"where PCL.SOURCEPLPC_ID = ? and PC.PRODUCTCONVERSION_ID = PCL.PRODUCTCONVERSION_ID and PCL.DESTINATIONPLPC_ID is not null " +
				"order by PC.PRODUCTCONVERSION_ID desc", plpcId);
	}

	/**
	 * The finishing methods of the product in the product list of the customer, by code.
	 */
	public ArrayList getProdContractFinMethCollection(long customerID, long productID) throws ServerArchipelException
	{
		return getProdContractFinMethCollection(customerID, productID, null);
	}

	public ArrayList getProdContractFinMethCollection(long customerID, long productID, Date useDate) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Like getProdContractSizeCollection, this variant opens and releases its own
			// transaction. Converted rows are included.
			return getProdContractFinMethCollection(trans, customerID, productID, useDate, false);
		}
		finally
		{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * As above, of the rows active on the date (when given), without those converted by a product
	 * conversion when asked.
	 */
	public ArrayList getProdContractFinMethCollection(Transaction aTransaction, long customerID, long productID, Date useDate, boolean excludeConvertedPlpc)
			throws ServerArchipelException
	{
		ArrayList result = new ArrayList();
		// The parameter list grows with the placeholders. The date is added only when the period
		// test is written into the SQL, so the two stay in step.
		ArrayList<Object> params = new ArrayList<Object>();
		params.add(Long.valueOf(customerID));
		params.add(Long.valueOf(productID));
		if (useDate != null)
			params.add(useDate);
		for (Object[] row : selectRows(aTransaction, "select distinct FM.FINISHINGMETHOD_ID, FM.CODE from PRODUCTLISTPERCUSTOMER PLPC, FINISHINGMETHOD FM " +
				"where PLPC.CUSTOMER_ID = ? and PLPC.PRODUCT_ID = ? and FM.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID" +
				(useDate != null ? " and ? between PLPC.DATEACTIVE and PLPC.DATEINACTIVE" : "") +
				(excludeConvertedPlpc ? " and PLPC.PRODUCTCONVERSION_ID is null" : "") + " order by FM.CODE", params.toArray()))
		{
			FinishingMethod fm = new FinishingMethod(((Number) row[0]).longValue());
			// code and descriptions: the line window's box offers these after a product is chosen (correction ticket)
			pdFinishingMethod.loadInfo(aTransaction, fm);
			result.add(fm);
		}
		return result;
	}

	/**
	 * The combinations of size and finishing method of the product in the product list of the
	 * customer (all, or those active today), each as the array { size id, finishing method id }.
	 */
	public ArrayList getProdContractValidCombinations(Transaction aTransaction, long customerID, long productID, boolean all) throws ServerArchipelException
	{
		ArrayList result = new ArrayList();
		// With all, every period counts; otherwise only rows active today. Each distinct
		// combination becomes a long array of length 2, size first.
		for (Object[] row : all
				? selectRows(aTransaction, "select distinct SIZEDEFINITION_ID, FINISHINGMETHOD_ID from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and PRODUCT_ID = ?",
						customerID, productID)
				: selectRows(aTransaction, "select distinct SIZEDEFINITION_ID, FINISHINGMETHOD_ID from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and PRODUCT_ID = ? " +
						"and ? between DATEACTIVE and DATEINACTIVE", customerID, productID, today()))
			result.add(new long[] { ((Number) row[0]).longValue(), ((Number) row[1]).longValue() });
		return result;
	}

	/**
	 * The row active on the date (getProductListPerCustomer, with the size "*" when the customer
	 * has no row of the size), loaded; null when there is none.
	 */
	public ProductListPerCustomer getProductListPerCustomerLoadInfo(Transaction aTransaction, Date useDate, long customerID, long productID, long sizeDefinitionID,
			long finishingMethodID) throws ServerArchipelException
	{
		return loadByID(aTransaction, findActiveID(aTransaction, useDate, customerID, productID, sizeDefinitionID, finishingMethodID));
	}

	/**
	 * The rows of the customer for the products active on the date, loaded, per product id.
	 */
	public HashMap getProductListPerCustomerForMoveWearer(Transaction aTransaction, Date useDate, long customerID, ArrayList productIDsOfRecWearerLine)
			throws ServerArchipelException
	{
		HashMap result = new HashMap();
		// A null product list gives an empty map. Every product asked for gets an entry, which is
		// an empty list when the customer has no active row of it. The date is bound as given,
		// with no today default.
		if (productIDsOfRecWearerLine == null)
			return result;
		for (Object o : productIDsOfRecWearerLine)
		{
			long productID = ((Number) o).longValue();
			ArrayList<ProductListPerCustomer> rows = loadAll(aTransaction, "select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER " +
					"where CUSTOMER_ID = ? and PRODUCT_ID = ? and ? between DATEACTIVE and DATEINACTIVE", customerID, productID, useDate);
			result.put(Long.valueOf(productID), rows);
		}
		return result;
	}

	/**
	 * The row active on the date, else the last row that ended before it, loaded; null when the
	 * customer never had the product.
	 */
	public ProductListPerCustomer getOldProductListPerCustomer(Transaction aTransaction, Date useDate, long customerID, long productID, long sizeDefinitionID,
			long finishingMethodID) throws ServerArchipelException
	{
		long id = findActiveID(aTransaction, useDate, customerID, productID, sizeDefinitionID, finishingMethodID);
		// When nothing is active, the row that ended last before the date is taken. This fallback
		// needs the exact size (no "*") and, when above 0, the exact finishing method. A row
		// ending on the date itself is still active on it, so the first lookup finds it.
		if (id == -1)
			id = selectLong(aTransaction, -1, "select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and PRODUCT_ID = ? " +
					"and SIZEDEFINITION_ID = ?" + (finishingMethodID > 0 ? " and FINISHINGMETHOD_ID = " + finishingMethodID : "") +
					" and DATEINACTIVE < ? order by DATEINACTIVE desc", customerID, productID, sizeDefinitionID, useDate);
		return loadByID(aTransaction, id);
	}

	/**
	 * The number of records that depend on the row: 1 the items (unique items and wearer
	 * inventories) of it, 2 its standard delivery lines.
	 */
	public int getNumberOfDependentRecords(Transaction aTransaction, ProductListPerCustomer plpc, int option) throws ServerArchipelException
	{
		// Option 1 counts the wearer inventory records of the customer's wearers that have the
		// row's product, size and finishing method, so all four references must be set. Any other
		// option counts the standard delivery lines that point at the row.
		if (option == 1)
			return selectInt(aTransaction, 0, "select count(*) from WEARERINVENTORY WI, WEAREREMPLOYMENT WE, WEARER W " +
					"where WI.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID and WE.WEARER_ID = W.WEARER_ID and W.CUSTOMER_ID = ? " +
					"and WI.PRODUCT_ID = ? and WI.SIZEDEFINITION_ID = ? and WI.FINISHINGMETHOD_ID = ?",
					plpc.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID());
		return selectInt(aTransaction, 0, "select count(*) from STANDARDDELIVERYLINE where PRODUCTLISTPERCUSTOMER_ID = ?", plpc.getID());
	}

	/**
	 * The number of washes of the row with special treatment.
	 */
	public int getNumberWashesSpecialTreatment(Transaction aTransaction, long productListPerCustomerID) throws ServerArchipelException
	{
		return selectInt(aTransaction, 0, "select NUMBERWASHESSPECIALTREATMENT from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = ?",
				productListPerCustomerID);
	}

	/**
	 * The rows of the customer (active today with onlyActive), of pooled products, of products
	 * for washing, of products for issue (when asked), by product, size and finishing method
	 * code, each loaded. The selection criteria narrow the rows further on their fields.
	 */
	public ArrayList getCollection(Transaction aTransaction, SelectionCriteria selectionCriteria, long customerID, boolean onlyActive, boolean onlyPooledProducts,
			boolean onlyThoseForwashing, boolean onlyThoseForIssue) throws ServerArchipelException
	{
		// The today() default is passed on explicitly, so the date is never null further down.
		return getCollection(aTransaction, selectionCriteria, customerID, onlyActive, onlyPooledProducts, onlyThoseForwashing, onlyThoseForIssue, today());
	}

	/**
	 * As above, active on the date given (today when null).
	 */
	public ArrayList getCollection(Transaction aTransaction, SelectionCriteria selectionCriteria, long customerID, boolean onlyActive, boolean onlyPooledProducts,
			boolean onlyThoseForwashing, boolean onlyThoseForIssue, Date useDate) throws ServerArchipelException
	{
		return getCollection(aTransaction, selectionCriteria, customerID, onlyActive, onlyPooledProducts, onlyThoseForwashing, onlyThoseForIssue, useDate, false);
	}

	/**
	 * As above; with onlyThisDate the rows active on the date, whatever onlyActive says.
	 */
	public ArrayList getCollection(Transaction aTransaction, SelectionCriteria selectionCriteria, long customerID, boolean onlyActive, boolean onlyPooledProducts,
			boolean onlyThoseForwashing, boolean onlyThoseForIssue, Date useDate, boolean onlyThisDate) throws ServerArchipelException
	{
		StringBuilder sql = new StringBuilder("select PLPC.PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER PLPC, PRODUCT P, SIZEDEFINITION SD, FINISHINGMETHOD FM " +
				"where PLPC.CUSTOMER_ID = ? and P.PRODUCT_ID = PLPC.PRODUCT_ID and SD.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID " +
				"and FM.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID");
		ArrayList<Object> params = new ArrayList<Object>();
		params.add(Long.valueOf(customerID));
		// The period test is written once when either flag asks for it. The date is today when
		// none is given.
		if (onlyActive || onlyThisDate)
		{
			sql.append(" and ? between PLPC.DATEACTIVE and PLPC.DATEINACTIVE");
			params.add(useDate == null ? today() : useDate);
		}
		// The literals 1, 4 and "Y" are compared with the values as stored in TYPEOFMERCHANDISE,
		// BILLINGMETHOD and CODEUNIQUELY.
		if (onlyPooledProducts)
			sql.append(" and P.TYPEOFMERCHANDISE = 1");
		if (onlyThoseForwashing)
			sql.append(" and PLPC.BILLINGMETHOD <> 4");
		if (onlyThoseForIssue)
			sql.append(" and PLPC.CODEUNIQUELY = 'Y'");
		String where = selectionCriteria == null ? null : getSQLWhere(selectionCriteria);
		// Criteria text made only of blanks counts as no criteria.
		if (where != null && where.trim().length() > 0)
			sql.append(" and ").append(where);
		sql.append(" order by P.CODE, SD.CODE, FM.CODE");
		// The criteria object is passed only when its where text was appended, so its values are
		// bound after the customer and the date.
		ArrayList<ProductListPerCustomer> rows = loadAllWithCriteria(aTransaction, sql.toString(), where != null && where.trim().length() > 0 ? selectionCriteria : null, params.toArray());
		// each with its product, size and finishing method (callers show and sort by their codes)
		for (ProductListPerCustomer plpc : rows)
		{
			// Each row costs three delegate calls, one each for product, size and finishing
			// method, so a list of n rows costs 3n.
			pdProduct.loadInfo(aTransaction, plpc.getProduct());
			pdSizeDefinition.loadInfo(aTransaction, plpc.getSizeDefinition());
			pdFinishingMethod.loadInfo(aTransaction, plpc.getFinishingMethod());
		}
		return rows;
	}

	/**
	 * The rows of the customer to invoice on the date: active on it, of the products of the
	 * activities that the business units of the plant invoice (any plant when it is 0 or less),
	 * each with its product, size and finishing method loaded and its prices and discounts valid
	 * on the date (fillPrices).
	 */
	public ArrayList getPLPCToInvoice(Transaction aTransaction, Customer customer, Date useDate, long plantID) throws ServerArchipelException
	{
		// All rows active on the date are taken, whatever their activity. withPricesToInvoice then
		// adds products and prices valid on the same date.
		return withPricesToInvoice(aTransaction, loadAll(aTransaction, "select PLPC.PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER PLPC " +
				"where PLPC.CUSTOMER_ID = ? and ? between PLPC.DATEACTIVE and PLPC.DATEINACTIVE order by PLPC.PRODUCT_ID, PLPC.SIZEDEFINITION_ID",
				customer.getID(), useDate), customer, useDate);
	}

	// the rows to invoice with their product, size and finishing method loaded and their prices
	// and discounts valid on the date (fillPrices)
	private ArrayList withPricesToInvoice(Transaction trans, ArrayList<ProductListPerCustomer> rows, Customer customer, Date date) throws ServerArchipelException
	{
		if (!rows.isEmpty())
		{
			// The customer's price and discount lists are fetched once for the whole list and
			// reused for every row. With no rows, nothing is fetched.
			HashMap priceLists = getAllPricelists(trans, customer, date);
			HashMap discountLists = getAllDiscountlists(trans, customer, date);
			for (ProductListPerCustomer plpc : rows)
			{
				pdProduct.loadInfo(trans, plpc.getProduct());
				pdSizeDefinition.loadInfo(trans, plpc.getSizeDefinition());
				pdFinishingMethod.loadInfo(trans, plpc.getFinishingMethod());
				// false, 0 and false mean: only the current prices, the normal rent price rather
				// than one per number of changes, and no exact match on the row.
				fillPrices(trans, plpc, priceLists, discountLists, date, false, 0, false);
				// the business unit that processes the product: its activity's (-1 without, the session's)
				plpc.setProcessBU_ID(pdCustomerActivities.getProcessBUForProduct(trans, customer.getID(), plpc.getProduct().getID()));
			}
		}
		return rows;
	}

	public ArrayList getPLPCToInvoice(Transaction aTransaction, Customer customer, Date startDate, Date endDate, long billingFrequency, long billingPeriod)
			throws ServerArchipelException
	{
		// The shorter variants pass false for the flags they lack, so they return every kind of
		// agreement.
		return getPLPCToInvoice(aTransaction, customer, startDate, endDate, billingFrequency, billingPeriod, false);
	}

	public ArrayList getPLPCToInvoice(Transaction aTransaction, Customer customer, Date startDate, Date endDate, long billingFrequency, long billingPeriod,
			boolean useSubscriptionReturnDate) throws ServerArchipelException
	{
		return getPLPCToInvoice(aTransaction, customer, startDate, endDate, billingFrequency, billingPeriod, useSubscriptionReturnDate, false);
	}

	/**
	 * The rows of the customer active in the period from startDate through endDate, of the
	 * billing method (when given, > 0), of the invoice frequency (when given, > 0); with
	 * hasRentalStoreAgreementOnly only the rows billed per rental store agreement (billing method
	 * 1 with changes per week); each loaded to invoice, with its prices valid at the end date.
	 */
	public ArrayList getPLPCToInvoice(Transaction aTransaction, Customer customer, Date startDate, Date endDate, long billingFrequency, long billingPeriod,
			boolean useSubscriptionReturnDate, boolean hasRentalStoreAgreementOnly) throws ServerArchipelException
	{
		// A row belongs to the period when it started by the end date and ended on or after the
		// start date. So for a period of days 1 to 31, a row ending on day 10 is included, and so
		// is one starting on day 31.
		StringBuilder sql = new StringBuilder("select PLPC.PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER PLPC " +
				"where PLPC.CUSTOMER_ID = ? and PLPC.DATEACTIVE <= ? and PLPC.DATEINACTIVE >= ?");
		// billingPeriod is compared with BILLINGMETHOD. billingFrequency is compared with the
		// invoice frequency of the customer's activity for the product's group. Each condition is
		// added only when its value is above 0.
		if (billingPeriod > 0)
			sql.append(" and PLPC.BILLINGMETHOD = ").append(billingPeriod);
		if (billingFrequency > 0)
			sql.append(" and exists (select 1 from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG, PRODUCT P where CA.CUSTOMER_ID = PLPC.CUSTOMER_ID " +
					"and CA.ACTIVITY_ID = PG.ACTIVITY_ID and PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID and P.PRODUCT_ID = PLPC.PRODUCT_ID " +
					"and CA.INVOICEFREQUENCY_ID = ").append(billingFrequency).append(")");
		if (hasRentalStoreAgreementOnly)
			sql.append(" and PLPC.BILLINGMETHOD = 1 and PLPC.CHANGESPERWEEK = 'Y'");
		sql.append(" order by PLPC.PRODUCT_ID, PLPC.SIZEDEFINITION_ID, PLPC.DATEACTIVE");
		// The parameters follow the placeholders: the customer, then the end date for DATEACTIVE,
		// then the start date for DATEINACTIVE. Prices are taken at the end date.
		return withPricesToInvoice(aTransaction, loadAll(aTransaction, sql.toString(), customer.getID(), endDate, startDate), customer, endDate);
	}

	/**
	 * As above, without the rows of the products that only the sold wearers have (their
	 * donations are invoiced separately, when asked).
	 */
	public ArrayList getPLPCToInvoice(Transaction aTransaction, Customer customer, Date startDate, Date endDate, long billingFrequency, long billingPeriod,
			boolean useSubscriptionReturnDate, ArrayList soldWearerIDs, Date receiptDate, boolean withDonationsForSoldWearers) throws ServerArchipelException
	{
		ArrayList all = getPLPCToInvoice(aTransaction, customer, startDate, endDate, billingFrequency, billingPeriod, useSubscriptionReturnDate, false);
		// Nothing is filtered when there are no sold wearers, or when their donations are to be
		// included.
		if (soldWearerIDs == null || soldWearerIDs.isEmpty() || withDonationsForSoldWearers)
			return all;
		ArrayList result = new ArrayList();
		for (Object o : all)
		{
			ProductListPerCustomer plpc = (ProductListPerCustomer) o;
			// A row is kept only when some wearer of the customer other than the sold ones holds
			// its product and size.
			if (hasInventoryOfOtherWearers(aTransaction, plpc, soldWearerIDs))
				result.add(plpc);
		}
		return result;
	}

	// whether a wearer of the customer other than the given ones has the product of the row
	private boolean hasInventoryOfOtherWearers(Transaction trans, ProductListPerCustomer plpc, ArrayList wearerIDs) throws ServerArchipelException
	{
		StringBuilder ids = new StringBuilder();
		// The ids are joined as literal text, such as "4,9,12". Both callers pass only a non-empty
		// list, which the not in clause needs.
		for (Object o : wearerIDs)
			ids.append(ids.length() == 0 ? "" : ",").append(((Number) o).longValue());
		return exists(trans, "select 1 from WEARERINVENTORY WI, WEAREREMPLOYMENT WE, WEARER W where WI.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID " +
				"and WE.WEARER_ID = W.WEARER_ID and W.CUSTOMER_ID = ? and WI.PRODUCT_ID = ? and WI.SIZEDEFINITION_ID = ? and W.WEARER_ID not in (" + ids + ")",
				plpc.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID());
	}

	/**
	 * The rows of the customer, active on the date or ended before it, whose losses are charged
	 * (the product charges losses for pool items), each loaded to invoice with its prices valid
	 * on the date.
	 */
	public ArrayList getPLPCForLossChargesToInvoice(Transaction aTransaction, Customer customer, Date useDate, long plantID) throws ServerArchipelException
	{
		// Only DATEACTIVE is compared with the date, so rows that ended before it are included as
		// well.
		return withPricesToInvoice(aTransaction, loadAll(aTransaction, "select PLPC.PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER PLPC, PRODUCT P " +
				"where PLPC.CUSTOMER_ID = ? and PLPC.DATEACTIVE <= ? and P.PRODUCT_ID = PLPC.PRODUCT_ID and P.CHARGELOSSFORPOOL = 'Y' " +
				"order by PLPC.PRODUCT_ID, PLPC.SIZEDEFINITION_ID", customer.getID(), useDate), customer, useDate);
	}

	public ArrayList getPLPCForLossChargesToInvoice(Transaction aTransaction, Customer customer, Date useDate, long plantID, ArrayList soldWearerIDs)
			throws ServerArchipelException
	{
		ArrayList all = getPLPCForLossChargesToInvoice(aTransaction, customer, useDate, plantID);
		// As in getPLPCToInvoice, an empty or missing list of sold wearers keeps every row.
		if (soldWearerIDs == null || soldWearerIDs.isEmpty())
			return all;
		ArrayList result = new ArrayList();
		for (Object o : all)
		{
			if (hasInventoryOfOtherWearers(aTransaction, (ProductListPerCustomer) o, soldWearerIDs))
				result.add(o);
		}
		return result;
	}

	/**
	 * The rows of the customer active on the date that are counted soiled (a soil count method).
	 */
	public ArrayList getSoilPLPC(Transaction aTransaction, Customer customer, Date useDate) throws ServerArchipelException
	{
		// The rows are loaded one by one, but without their products, sizes or prices.
		return loadAll(aTransaction, "select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? " +
				"and ? between DATEACTIVE and DATEINACTIVE and SOILCOUNTMETHOD > 0 order by PRODUCT_ID, SIZEDEFINITION_ID", customer.getID(), useDate);
	}

	/**
	 * Ends the rows of the customer (of the activity, when given) active after the end date on
	 * it, with the reason and competitor of the loss.
	 */
	public void setProductListPerCustomerInactive(ProxyCallbackProgressListener progressListener, Transaction aTransaction, Customer customer,
			Activity oldActivity, Date endDate, GainLostReason aGainLostReason, Competitor aCompetitor) throws SQLException
	{
		try
		{
			// Only rows that run past the end date get it as their new DATEINACTIVE; rows already
			// ending on or before it keep their date. When an activity is given, its key is
			// written into the text. A missing reason or competitor is passed as null.
			execute(aTransaction, "update PRODUCTLISTPERCUSTOMER set DATEINACTIVE = ?, LOSTREASON_ID = ?, LOSTCOMPETITOR_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
					"where CUSTOMER_ID = ? and DATEINACTIVE > ?" +
					(oldActivity != null ? " and PRODUCT_ID in (select P.PRODUCT_ID from PRODUCT P, PRODUCTGROUP PG where P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID " +
							"and PG.ACTIVITY_ID = " + oldActivity.getID() + ")" : ""),
					endDate, aGainLostReason == null ? null : Long.valueOf(aGainLostReason.getID()), aCompetitor == null ? null : Long.valueOf(aCompetitor.getID()),
					Long.valueOf(aTransaction.getSysUserID()), new Timestamp(System.currentTimeMillis()), Long.valueOf(customer.getID()), endDate);
		}
		catch (ServerArchipelException e)
		{
			// A ServerArchipelException is rethrown as an SQLException with the original as its
			// cause, because this method declares only SQLException.
			throw new SQLException(e.getMessage(), e);
		}
	}

	/**
	 * The finishing method of the customer's row of the product and size active today (the first
	 * by code); -1 when there is none.
	 */
	public long getPLPCFinishingMethod(Transaction aTransaction, long customerID, long productID, long sizeDefinitionID) throws ServerArchipelException
	{
		// Ordering by finishing method code makes the choice stable when the product and size are
		// agreed in several finishing methods.
		return selectLong(aTransaction, -1, "select PLPC.FINISHINGMETHOD_ID from PRODUCTLISTPERCUSTOMER PLPC, FINISHINGMETHOD FM where PLPC.CUSTOMER_ID = ? " +
				"and PLPC.PRODUCT_ID = ? and PLPC.SIZEDEFINITION_ID = ? and ? between PLPC.DATEACTIVE and PLPC.DATEINACTIVE " +
				"and FM.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID order by FM.CODE", customerID, productID, sizeDefinitionID, today());
	}

	/**
	 * The row to issue the product of: active on the date (with the size "*" when there is no row
	 * of the size), loaded; null when there is none.
	 */
	public ProductListPerCustomer getProductListPerCustomerForIssue(Transaction aTransaction, Date useDate, long customerID, long productID, long sizeDefinitionID,
			long finishingMethodID) throws ServerArchipelException
	{
		return getProductListPerCustomerLoadInfo(aTransaction, useDate, customerID, productID, sizeDefinitionID, finishingMethodID);
	}

	/**
	 * The end of the full rent of an item issued today: today plus the full rent time in weeks
	 * (or the weeks of the row when it is 0 or less); null when the customer has no row.
	 */
	public Date getEndDateFullRent(Transaction aTransaction, long customerId, long productId, long sizeDefinitionId, long finishingMethodId, int fullRentTime)
			throws ServerArchipelException
	{
		// The row is found with findActiveID for today, including the size "*" fallback. Without a
		// row there is no end date.
		long id = findActiveID(aTransaction, today(), customerId, productId, sizeDefinitionId, finishingMethodId);
		if (id == -1)
			return null;
		// A given time above 0 wins; otherwise the row's FULLRENTTIME is read. For example, with
		// fullRentTime 0 and 4 weeks on the row, the end is today plus 28 days. A NULL on the row
		// gives 0 weeks, which is today.
		int weeks = fullRentTime > 0 ? fullRentTime : selectInt(aTransaction, 0, "select FULLRENTTIME from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = ?", id);
		return obvatia.util.ABSUtil.getDatePlusDays(today(), weeks * 7);
	}

	/**
	 * The fixed rent quantity of the row active on the date: the sum of the fixed rent
	 * quantities of its standard delivery lines active on the date.
	 */
	public int getFixedRentQuantity(Transaction aTransaction, Date useDate, long customerId, long productId, long sizeDefinitionId, long finishingMethodId)
			throws ServerArchipelException
	{
		return getFixedRentQuantity(aTransaction, useDate, customerId, productId, sizeDefinitionId, finishingMethodId, true);
	}

	/**
	 * As above; without checkAlsoForDate of all standard delivery lines of the row.
	 */
	public int getFixedRentQuantity(Transaction aTransaction, Date useDate, long customerId, long productId, long sizeDefinitionId, long finishingMethodId,
			boolean checkAlsoForDate) throws ServerArchipelException
	{
		// The quantity belongs to the row that findActiveID returns, so with the "*" fallback it
		// can be the quantity of the "*" row.
		long id = findActiveID(aTransaction, useDate, customerId, productId, sizeDefinitionId, finishingMethodId);
		if (id == -1)
			return 0;
		// coalesce makes a row without lines give 0 rather than NULL; lines with 10 and 5, for
		// example, give 15. With the date check, only lines active on the date are summed.
		return checkAlsoForDate
				? selectInt(aTransaction, 0, "select coalesce(sum(FIXEDRENTQUANTITY), 0) from STANDARDDELIVERYLINE where PRODUCTLISTPERCUSTOMER_ID = ? " +
						"and ? between DATEACTIVE and DATEINACTIVE", id, useDate)
				: selectInt(aTransaction, 0, "select coalesce(sum(FIXEDRENTQUANTITY), 0) from STANDARDDELIVERYLINE where PRODUCTLISTPERCUSTOMER_ID = ?", id);
	}

	/**
	 * Whether the washings of the product are charged in the week: true when the row has no
	 * season type, or the week lies in a season of its season type.
	 */
	public boolean isProductInActiveSeasonChargedWashings(Transaction aTransaction, Date aDate, long customerId, long productId, long sizeDefinitionId,
			long finishingMethodId, int weekNo) throws ServerArchipelException
	{
		long id = findActiveID(aTransaction, aDate, customerId, productId, sizeDefinitionId, finishingMethodId);
		// Without an active row, or without a season type on it, the washings are always charged.
		if (id == -1)
			return true;
		long seasonTypeID = getSeasonTypeID(aTransaction, id);
		if (seasonTypeID <= 0)
			return true;
		// A season either runs from MINWEEK to MAXWEEK within one year, or wraps over the year end
		// when MINWEEK is above MAXWEEK. A week can also be listed in SEASONWEEK. For example,
		// MINWEEK 45 and MAXWEEK 8 cover weeks 2 and 50 but not 20. weekNo is bound four times,
		// once per placeholder.
		return exists(aTransaction, "select 1 from SEASON S where S.SEASONTYPE_ID = ? and (" +
				"(S.MINWEEK <= S.MAXWEEK and ? between S.MINWEEK and S.MAXWEEK) or (S.MINWEEK > S.MAXWEEK and (? >= S.MINWEEK or ? <= S.MAXWEEK)) " +
				"or exists (select 1 from SEASONWEEK SW where SW.SEASON_ID = S.SEASON_ID and SW.WEEKNUMBER = ?))",
				seasonTypeID, weekNo, weekNo, weekNo, weekNo);
	}

	/**
	 * Sets the minimum quantity of the row active on the date.
	 */
	public void updateMinQtyInProductListPerCustomer(Transaction aTransaction, long customerId, long productID, long sizeDefinitionID, long finishingMethodID,
			int minimumQuantity, Date useDate) throws ServerArchipelException
	{
		long id = findActiveID(aTransaction, useDate, customerId, productID, sizeDefinitionID, finishingMethodID);
		// Nothing changes when no row is active on the date. Otherwise only the minimum quantity,
		// user and timestamp of that one row are set.
		if (id != -1)
			execute(aTransaction, "update PRODUCTLISTPERCUSTOMER set MINIMUMQUANTITY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTLISTPERCUSTOMER_ID = ?",
					minimumQuantity, aTransaction.getSysUserID(), new Timestamp(System.currentTimeMillis()), id);
	}

	/**
	 * Fills the row of the customer, product, size and finishing method active today (the
	 * custom code and description, the billing settings) into the given object, with the code of
	 * the product as custom code and its description in the language when the row has none.
	 */
	public void loadAdditionalInfoForManualInvoice(Transaction aTransaction, ProductListPerCustomer plpc, long languageID) throws ServerArchipelException
	{
		// A missing finishing method is passed as -1, meaning any. When a row is found, its key is
		// put on the object and all stored fields are loaded over the ones the caller set.
		long id = findActiveID(aTransaction, today(), plpc.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(),
				plpc.getFinishingMethod() == null ? -1 : plpc.getFinishingMethod().getID());
		if (id != -1)
		{
			plpc.setID(id);
			loadInfo(aTransaction, plpc);
		}
		// getCFsDescriptionSubSelect carries the language placeholder, which comes before the
		// product's in the text, so languageID is bound first. Only empty custom texts are filled
		// from the product. The type of merchandise is always taken from the product, 0 when NULL.
		for (Object[] row : selectRows(aTransaction, "select P.CODE, " + getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT") +
				", P.TYPEOFMERCHANDISE from PRODUCT P where P.PRODUCT_ID = ?", languageID, plpc.getProduct().getID()))
		{
			if (plpc.getCustomCode() == null || plpc.getCustomCode().length() == 0)
				plpc.setCustomCode((String) row[0]);
			if (plpc.getCustomDescription() == null || plpc.getCustomDescription().length() == 0)
				plpc.setCustomDescription((String) row[1]);
			plpc.getProduct().setTypeOfMerchandise(row[2] == null ? 0 : ((Number) row[2]).intValue());
		}
	}

	/**
	 * The first row of the customer for the product (of the size and billing method, when
	 * given, > 0) active today, loaded; null when there is none.
	 */
	public ProductListPerCustomer getFirstActiveProductListPerCustomer(Transaction aTransaction, long customerID, long productID, int numMinimum,
			long sizeDefinitionID, long billingMethod) throws ServerArchipelException
	{
		return getFirstActiveProductListPerCustomer(aTransaction, customerID, productID, numMinimum, sizeDefinitionID, billingMethod, today());
	}

	/**
	 * As above, active on the date; with numMinimum > 0 only rows with at least that minimum
	 * quantity.
	 */
	public ProductListPerCustomer getFirstActiveProductListPerCustomer(Transaction aTransaction, long customerID, long productID, int numMinimum,
			long sizeDefinitionID, long billingMethod, Date aDate) throws ServerArchipelException
	{
		// Unlike most lookups here, the earliest started row comes first. The optional filters are
		// literals. numMinimum keeps rows whose minimum quantity is at least that number.
		return loadFirst(aTransaction, "select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and PRODUCT_ID = ? " +
				"and ? between DATEACTIVE and DATEINACTIVE" +
				(sizeDefinitionID > 0 ? " and SIZEDEFINITION_ID = " + sizeDefinitionID : "") +
				(billingMethod > 0 ? " and BILLINGMETHOD = " + billingMethod : "") +
				(numMinimum > 0 ? " and MINIMUMQUANTITY >= " + numMinimum : "") + " order by DATEACTIVE, PRODUCTLISTPERCUSTOMER_ID",
				customerID, productID, aDate);
	}

	/**
	 * Whether no other row of the customer has the EAN number.
	 */
	public boolean isEANNumberUnique(Transaction aTransaction, long customerId, long plpcID, long eanNumber) throws ServerArchipelException
	{
		// The row itself is excluded through its key, so a row's own EAN number does not make the
		// number look taken.
		return !exists(aTransaction, "select 1 from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and EANNUMBER = ? and PRODUCTLISTPERCUSTOMER_ID <> ?",
				customerId, eanNumber, plpcID);
	}

	/**
	 * The finishing method (the first by code) of the customer's rows of the product active on
	 * the date for the invoice frequency (any, when it is 0 or less), of washed products only
	 * when asked; -1 when there is none.
	 */
	public long getFirstFinishingMethodForProduct(Transaction aTransaction, long customerId, long productId, Date dateForSizeCheck, int billingFrequency,
			boolean onlyThoseForWashing) throws ServerArchipelException
	{
		// The date filters only through the period. The invoice frequency test looks at the
		// customer's activity for the product's group.
		return selectLong(aTransaction, -1, "select PLPC.FINISHINGMETHOD_ID from PRODUCTLISTPERCUSTOMER PLPC, FINISHINGMETHOD FM where PLPC.CUSTOMER_ID = ? " +
				"and PLPC.PRODUCT_ID = ? and ? between PLPC.DATEACTIVE and PLPC.DATEINACTIVE and FM.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID" +
				(onlyThoseForWashing ? " and PLPC.BILLINGMETHOD <> 4" : "") +
				(billingFrequency > 0 ? " and exists (select 1 from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG, PRODUCT P where CA.CUSTOMER_ID = PLPC.CUSTOMER_ID " +
						"and CA.ACTIVITY_ID = PG.ACTIVITY_ID and PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID and P.PRODUCT_ID = PLPC.PRODUCT_ID " +
						"and CA.INVOICEFREQUENCY_ID = " + billingFrequency + ")" : "") + " order by FM.CODE",
				customerId, productId, dateForSizeCheck);
	}

	/**
	 * The row of the customer for the product, size and finishing method that ended last, on or
	 * before the date; -1 when there is none, or when a row is active on the date.
	 */
	public long getMostRecentInactivePLPC(Transaction aTransaction, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date endDate)
			throws ServerArchipelException
	{
		// The active test uses findActiveID, which has the "*" fallback and accepts any finishing
		// method when given 0 or less. The fallback query needs all four exact keys. A row ending
		// on the date counts as active, so it never reaches the second query.
		if (findActiveID(aTransaction, endDate, customerID, productID, sizeDefinitionID, finishingMethodID) != -1)
			return -1;
		return selectLong(aTransaction, -1, "select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and PRODUCT_ID = ? " +
				"and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? and DATEINACTIVE <= ? order by DATEINACTIVE desc",
				customerID, productID, sizeDefinitionID, finishingMethodID, endDate);
	}

	/**
	 * Whether the customer has the product in the product list in the size.
	 */
	public boolean extstsProductListPerCustomer(Transaction aTransaction, long customerID, long productID, long sizeDefinitionID) throws ServerArchipelException
	{
		// No period is checked, so a row of any time counts.
		return exists(aTransaction, "select 1 from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ?",
				customerID, productID, sizeDefinitionID);
	}

	/**
	 * The row of the customer for the product, size and finishing method active on the date (any
	 * date when it is null), loaded; null when there is none.
	 */
	public ProductListPerCustomer isInProductListPerCustomer(Transaction aTransaction, long activityID, long customerId, long productId, long sizeDefinitionId,
			long finishingMethodId, Date contractEndDate, boolean needsAdaptationFactor) throws ServerArchipelException
	{
		// With a date, the row comes from findActiveID, including the "*" fallback. Without one,
		// the row with the exact keys that ends last is loaded, whatever its period.
		if (contractEndDate != null)
			return loadByID(aTransaction, findActiveID(aTransaction, contractEndDate, customerId, productId, sizeDefinitionId, finishingMethodId));
		return loadFirst(aTransaction, "select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and PRODUCT_ID = ? " +
				"and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? order by DATEINACTIVE desc", customerId, productId, sizeDefinitionId, finishingMethodId);
	}

	public ProductListPerCustomer isInProductListPerCustomer(Transaction aTransaction, long activityID, long customerId, long productId, long sizeDefinitionId,
			long finishingMethodId, Date contractEndDate) throws ServerArchipelException
	{
		return isInProductListPerCustomer(aTransaction, activityID, customerId, productId, sizeDefinitionId, finishingMethodId, contractEndDate, false);
	}

	/**
	 * The products of the rows of the customer active today, with their code and description in
	 * the language, by code; for the first upload to a garment dispenser.
	 */
	public ArrayList getPLPCForInitialUpload(Transaction aTransaction, long customerID, long languageID) throws ServerArchipelException
	{
		ArrayList result = new ArrayList();
		// The language placeholder in the description subselect comes first, then the customer and
		// today.
		for (Object[] row : selectRows(aTransaction, "select distinct P.PRODUCT_ID, P.CODE, " + getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT") +
				" from PRODUCTLISTPERCUSTOMER PLPC, PRODUCT P where PLPC.CUSTOMER_ID = ? and ? between PLPC.DATEACTIVE and PLPC.DATEINACTIVE " +
				"and P.PRODUCT_ID = PLPC.PRODUCT_ID order by P.CODE", languageID, customerID, today()))
		{
			Product p = new Product(((Number) row[0]).longValue());
			p.setCode((String) row[1]);
			p.setDescription((String) row[2]);
			result.add(p);
		}
		return result;
	}

	/**
	 * The sizes of the customer's rows of the product active today, by code.
	 */
	public ArrayList getPLPCSizesForInitialUpload(Transaction aTransaction, long customerID, long productID) throws ServerArchipelException
	{
		ArrayList result = new ArrayList();
		// Each size appears once. "*" is listed like any other size here.
		for (Object[] row : selectRows(aTransaction, "select distinct SD.SIZEDEFINITION_ID, SD.CODE from PRODUCTLISTPERCUSTOMER PLPC, SIZEDEFINITION SD " +
				"where PLPC.CUSTOMER_ID = ? and PLPC.PRODUCT_ID = ? and ? between PLPC.DATEACTIVE and PLPC.DATEINACTIVE " +
				"and SD.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID order by SD.CODE", customerID, productID, today()))
		{
			SizeDefinition sd = new SizeDefinition(((Number) row[0]).longValue());
			sd.setCode((String) row[1]);
			result.add(sd);
		}
		return result;
	}

	/**
	 * The custom description of the customer's row of the product and size (by their codes)
	 * active today; "" when there is none.
	 */
	public String getPLPCDescriptionForInitialUpload(Transaction aTransaction, long customerID, String productCode, String sizeCode) throws ServerArchipelException
	{
		// The first matching row with a custom description gives the text. It returns "" rather
		// than null when there is none, so callers can use the result directly.
		Object value = selectFirst(aTransaction, "select PLPC.CUSTOMDESCRIPTION from PRODUCTLISTPERCUSTOMER PLPC, PRODUCT P, SIZEDEFINITION SD " +
				"where PLPC.CUSTOMER_ID = ? and P.PRODUCT_ID = PLPC.PRODUCT_ID and P.CODE = ? and SD.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID " +
				"and SD.CODE = ? and ? between PLPC.DATEACTIVE and PLPC.DATEINACTIVE and PLPC.CUSTOMDESCRIPTION is not null",
				customerID, productCode, sizeCode, today());
		return value == null ? "" : (String) value;
	}

	/**
	 * The rows of the customer active today that are delivered (billed) on the day and on no other
	 * day, each loaded.
	 */
	public ArrayList getPLPCWithoutOtherBillingDay(Transaction aTransaction, long customerID, long dayID) throws ServerArchipelException
	{
		// A row qualifies when it has this day and no other day, so rows without any delivery day
		// never qualify. dayID is bound twice, once for each subselect.
		return withProduct(aTransaction, loadAll(aTransaction, "select PLPC.PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER PLPC " +
				"where PLPC.CUSTOMER_ID = ? and ? between PLPC.DATEACTIVE and PLPC.DATEINACTIVE " +
				"and exists (select 1 from PLPCDELIVERYDAY D where D.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID and D.DAY_ID = ?) " +
				"and not exists (select 1 from PLPCDELIVERYDAY D where D.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID and D.DAY_ID <> ?)",
				customerID, today(), dayID, dayID));
	}

	/**
	 * The rows of the customer active today that are delivered (billed) only by the delivery
	 * scheme, each loaded.
	 */
	public ArrayList getPLPCWithoutOtherBillingDays(Transaction aTransaction, long customerID, long deliverySchemeID) throws ServerArchipelException
	{
		// A delivery day without a scheme counts as belonging to another scheme here, so a row
		// that has one is left out.
		return withProduct(aTransaction, loadAll(aTransaction, "select PLPC.PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER PLPC " +
				"where PLPC.CUSTOMER_ID = ? and ? between PLPC.DATEACTIVE and PLPC.DATEINACTIVE " +
				"and exists (select 1 from PLPCDELIVERYDAY D where D.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID and D.DELIVERYSCHEME_ID = ?) " +
				"and not exists (select 1 from PLPCDELIVERYDAY D where D.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID " +
				"and (D.DELIVERYSCHEME_ID is null or D.DELIVERYSCHEME_ID <> ?))", customerID, today(), deliverySchemeID, deliverySchemeID));
	}

	// the rows with their products loaded (code and descriptions)
	private ArrayList withProduct(Transaction trans, ArrayList<ProductListPerCustomer> rows) throws ServerArchipelException
	{
		// Each row takes two queries: the product code, then the product's descriptions in all
		// languages, each added with flag 'X'. The list is changed in place and returned for
		// chaining.
		for (ProductListPerCustomer plpc : rows)
		{
			for (Object[] row : selectRows(trans, "select CODE from PRODUCT where PRODUCT_ID = ?", plpc.getProduct().getID()))
				plpc.getProduct().setCode((String) row[0]);
			for (Object[] row : selectRows(trans, "select LANGUAGE_ID, DESCRIPTION from PRODUCT_DESC where PRODUCT_ID = ?", plpc.getProduct().getID()))
				plpc.getProduct().addDescription(new obvatia.bl.DescriptionObject('X', new obvatia.bl.customer.Language(((Number) row[0]).longValue()), (String) row[1]));
		}
		return rows;
	}

	/**
	 * Gives the rows of the customer that are delivered on the day also the other day.
	 */
	public void copyDeliveryDay(Transaction aTransaction, long customerID, long fromDayID, long toDayID) throws ServerArchipelException
	{
		// Each delivery day on fromDayID of the customer's rows is copied to toDayID with the same
		// scheme. Rows that already have toDayID are skipped, so a second call adds nothing. The
		// parameters follow the placeholders: new day, user, timestamp, customer, source day,
		// target day.
		execute(aTransaction, "insert into PLPCDELIVERYDAY (PRODUCTLISTPERCUSTOMER_ID, DAY_ID, DELIVERYSCHEME_ID, SYSTEMUSER_ID, TIMESTAMP) " +
				"select D.PRODUCTLISTPERCUSTOMER_ID, ?, D.DELIVERYSCHEME_ID, ?, ? from PLPCDELIVERYDAY D, PRODUCTLISTPERCUSTOMER PLPC " +
				"where D.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID and PLPC.CUSTOMER_ID = ? and D.DAY_ID = ? " +
				"and not exists (select 1 from PLPCDELIVERYDAY D2 where D2.PRODUCTLISTPERCUSTOMER_ID = D.PRODUCTLISTPERCUSTOMER_ID and D2.DAY_ID = ?)",
				toDayID, aTransaction.getSysUserID(), new Timestamp(System.currentTimeMillis()), customerID, fromDayID, toDayID);
	}

	/**
	 * Removes the day from the delivery days of the rows of the customer.
	 */
	public void deleteDeliveryDay(Transaction aTransaction, long customerID, long dayID) throws ServerArchipelException
	{
		// Only the customer's rows lose the day; the delivery days of other customers stay.
		execute(aTransaction, "delete from PLPCDELIVERYDAY where DAY_ID = ? and PRODUCTLISTPERCUSTOMER_ID in " +
				"(select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ?)", dayID, customerID);
	}

	/**
	 * The rows of the customer active on the date that are counted soiled (with a soil count
	 * method; also those billed as loan with alsoLoanProducts), of the products that the
	 * distribution point gets delivered (when given, > 0), processed by the business unit (when
	 * given, > 0), of the washing process (when given, > 0), by product and size, each loaded.
	 */
	public ArrayList getCollectionForSoilCount(Transaction aTransaction, long distributionPointID, long customerID, Date useDate, long soilCountID,
			boolean alsoLoanProducts, long processBusinessUnitID, boolean calledFromCleanroomBatch, long washingProcessID) throws ServerArchipelException
	{
		// Only the customer and the date are bound; every other filter below is written as a
		// literal.
		StringBuilder sql = new StringBuilder("select PLPC.PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER PLPC, PRODUCT P, SIZEDEFINITION SD " +
				"where PLPC.CUSTOMER_ID = ? and ? between PLPC.DATEACTIVE and PLPC.DATEINACTIVE and P.PRODUCT_ID = PLPC.PRODUCT_ID " +
				"and SD.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID");
		// With alsoLoanProducts, rows with billing method 3 are taken as well, even without a soil
		// count method.
		sql.append(alsoLoanProducts ? " and (PLPC.SOILCOUNTMETHOD > 0 or PLPC.BILLINGMETHOD = 3)" : " and PLPC.SOILCOUNTMETHOD > 0");
		if (distributionPointID > 0)
			sql.append(" and exists (select 1 from STANDARDDELIVERYLINE SDL, PRODUCTLISTPERDISTRIBPOINT PLPDP where SDL.PRODUCTLISTPERCUSTOMER_ID = " +
					"PLPC.PRODUCTLISTPERCUSTOMER_ID and SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID " +
					"and PLPDP.DISTRIBUTIONPOINT_ID = ").append(distributionPointID).append(")");
		// the rows the soil count has a line of already are left out
		if (soilCountID > 0)
			sql.append(" and not exists (select 1 from SOILCOUNTLINE SCL where SCL.SOILCOUNT_ID = ").append(soilCountID)
					.append(" and SCL.PRODUCT_ID = PLPC.PRODUCT_ID and SCL.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID and SCL.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID)");
		if (processBusinessUnitID > 0)
			sql.append(" and exists (select 1 from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG where CA.CUSTOMER_ID = PLPC.CUSTOMER_ID " +
					"and CA.ACTIVITY_ID = PG.ACTIVITY_ID and PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID and CA.PROCESSBUSINESSUNIT_ID = ")
					.append(processBusinessUnitID).append(")");
		// The row's own washing process wins over the product's when it is set.
		if (washingProcessID > 0)
			sql.append(" and coalesce(PLPC.WASHINGPROCESS_ID, P.WASHINGPROCESS_ID) = ").append(washingProcessID);
		sql.append(" order by P.CODE, SD.CODE");
		// Products are loaded after the rows, with a code lookup and a description lookup per row.
		return withProduct(aTransaction, loadAll(aTransaction, sql.toString(), customerID, useDate));
	}

	/**
	 * As getCollectionForSoilCount, for the internal calculation: the rows processed internally
	 * by the business unit of the soil count.
	 */
	public ArrayList getCollectionForSoilCountInternalCalc(Transaction aTransaction, long distributionPointID, long customerID, Date useDate, SoilCount soilCount,
			boolean alsoLoanProducts, boolean calledFromCleanroomBatch, long washingProcessID) throws ServerArchipelException
	{
		// -1 turns the process business unit filter off, because the internal processing unit is
		// checked per row below instead.
		ArrayList all = getCollectionForSoilCount(aTransaction, distributionPointID, customerID, useDate, soilCount.getID(), alsoLoanProducts, -1L,
				calledFromCleanroomBatch, washingProcessID);
		// When the soil count has no process business unit, every row from
		// getCollectionForSoilCount is returned unchanged.
		if (soilCount.getProcessBusinessUnit() == null)
			return all;
		ArrayList result = new ArrayList();
		for (Object o : all)
		{
			ProductListPerCustomer plpc = (ProductListPerCustomer) o;
			if (exists(aTransaction, "select 1 from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG, PRODUCT P where CA.CUSTOMER_ID = ? and CA.ACTIVITY_ID = PG.ACTIVITY_ID " +
					"and PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID and P.PRODUCT_ID = ? and CA.INTERNALPROCESSINGBU_ID = ?",
					customerID, plpc.getProduct().getID(), soilCount.getProcessBusinessUnit().getID()))
			{
				// processed internally by the soil count's unit: its lines go to that count
				plpc.setProcessBU_ID(soilCount.getProcessBusinessUnit().getID());
				result.add(plpc);
			}
		}
		return result;
	}

	/**
	 * The emblem template of the customer's row of the product active today (of the laundry
	 * activity, when given, > 0); null when it has none.
	 */
	public EmblemTemplate getEmblemTemplate(Transaction aTransaction, long customerID, long productID, long laundryActivityID) throws ServerArchipelException
	{
		// Only rows that have a template are considered. selectLong takes the first row returned,
		// with no ordering.
		long id = selectLong(aTransaction, -1, "select PLPC.EMBLEMTEMPLATE_ID from PRODUCTLISTPERCUSTOMER PLPC, PRODUCT P, PRODUCTGROUP PG " +
				"where PLPC.CUSTOMER_ID = ? and PLPC.PRODUCT_ID = ? and ? between PLPC.DATEACTIVE and PLPC.DATEINACTIVE and PLPC.EMBLEMTEMPLATE_ID is not null " +
				"and P.PRODUCT_ID = PLPC.PRODUCT_ID and PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID" +
				(laundryActivityID > 0 ? " and PG.ACTIVITY_ID = " + laundryActivityID : ""), customerID, productID, today());
		return id == -1 ? null : new EmblemTemplate(id);
	}

	/**
	 * The products of the rows of the customer (active today with onlyActive), with their code and
	 * description in the language, by code; only the budget relevant rows with onlyBudgetRelevant.
	 */
	public ArrayList getAllProductsPerCustomer(Transaction aTransaction, long customerID, long languageID, boolean onlyActive, boolean onlyBudgetRelevant)
			throws ServerArchipelException
	{
		ArrayList<Object> params = new ArrayList<Object>();
		// The language goes first because the description subselect comes before the customer in
		// the SQL. Today is added only when the period test is.
		params.add(Long.valueOf(languageID));
		params.add(Long.valueOf(customerID));
		if (onlyActive)
			params.add(today());
		ArrayList result = new ArrayList();
		for (Object[] row : selectRows(aTransaction, "select distinct P.PRODUCT_ID, P.CODE, " + getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT") +
				", P.TYPEOFMERCHANDISE from PRODUCTLISTPERCUSTOMER PLPC, PRODUCT P where PLPC.CUSTOMER_ID = ? and P.PRODUCT_ID = PLPC.PRODUCT_ID" +
				(onlyActive ? " and ? between PLPC.DATEACTIVE and PLPC.DATEINACTIVE" : "") +
				(onlyBudgetRelevant ? " and PLPC.BUDGETRELEVANT = 'Y'" : "") + " order by P.CODE", params.toArray()))
		{
			Product p = new Product(((Number) row[0]).longValue());
			p.setCode((String) row[1]);
			p.setDescription((String) row[2]);
			// A NULL type of merchandise is stored on the product as 0.
			p.setTypeOfMerchandise(row[3] == null ? 0 : ((Number) row[3]).intValue());
			result.add(p);
		}
		return result;
	}

	/**
	 * Whether the washings of the customer's row active on the date are charged only for
	 * customer owned goods.
	 */
	public boolean isProductChargeWashOnlyForCog(Transaction aTransaction, Date aDate, long customerId, long productId, long sizeDefinitionId,
			long finishingMethodId) throws ServerArchipelException
	{
		// Only a value of exactly 1 counts here, while isProductChargeWashForCog accepts any value
		// above 0.
		return getPLPCChargeWashOnlyForCog(aTransaction, aDate, customerId, productId, sizeDefinitionId, finishingMethodId) == 1;
	}

	/**
	 * Whether the washings of the customer's row active on the date are charged for customer
	 * owned goods (only, or also).
	 */
	public boolean isProductChargeWashForCog(Transaction aTransaction, Date aDate, long customerId, long productId, long sizeDefinitionId, long finishingMethodId)
			throws ServerArchipelException
	{
		return getPLPCChargeWashOnlyForCog(aTransaction, aDate, customerId, productId, sizeDefinitionId, finishingMethodId) > 0;
	}

	/**
	 * Whether the customer has a row of the product, size and finishing method of the given row
	 * overlapping its period: 0 when not, 1 when it has (for clothing: of any finishing method).
	 */
	public int existsProductListPerCustomer(Transaction aTransaction, ProductListPerCustomer aPlpc) throws ServerArchipelException
	{
		// The shorter variants leave the billing method alone, keep the finishing method check and
		// test against the row's own period.
		return existsProductListPerCustomer(aTransaction, aPlpc, false);
	}

	public int existsProductListPerCustomer(Transaction aTransaction, ProductListPerCustomer aPlpc, boolean loadBillingMethod) throws ServerArchipelException
	{
		return existsProductListPerCustomer(aTransaction, aPlpc, loadBillingMethod, false);
	}

	public int existsProductListPerCustomer(Transaction aTransaction, ProductListPerCustomer aPlpc, boolean loadBillingMethod, boolean clothing)
			throws ServerArchipelException
	{
		return existsProductListPerCustomer(aTransaction, aPlpc, loadBillingMethod, clothing, null);
	}

	/**
	 * As above; with a date: 2 when a row is active on the date, 1 when the customer has rows but
	 * none active on it (the packing note generation then adds no delivery variation of them), 0
	 * when it has none. With loadBillingMethod the billing method of the row found is put on the
	 * given row.
	 */
	public int existsProductListPerCustomer(Transaction aTransaction, ProductListPerCustomer aPlpc, boolean loadBillingMethod, boolean clothing, Date useDate)
			throws ServerArchipelException
	{
		ArrayList<Object> params = new ArrayList<Object>();
		params.add(Long.valueOf(aPlpc.getCustomer().getID()));
		params.add(Long.valueOf(aPlpc.getProduct().getID()));
		params.add(Long.valueOf(aPlpc.getSizeDefinition().getID()));
		// The first column is the billing method with NULL read as 0, so loadBillingMethod can
		// copy it.
		StringBuilder sql = new StringBuilder("select NVL(BILLINGMETHOD, 0) from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? " +
				"and PRODUCTLISTPERCUSTOMER_ID <> ?");
		params.add(Long.valueOf(aPlpc.getID()));
		// For clothing, or when the row has no finishing method, any finishing method counts as
		// the same combination.
		if (!clothing && aPlpc.getFinishingMethod() != null)
		{
			sql.append(" and FINISHINGMETHOD_ID = ?");
			params.add(Long.valueOf(aPlpc.getFinishingMethod().getID()));
		}
		// anyPeriod is made by replacing the select list text before any date condition is
		// appended, so it asks for a row of the same combination in any period. The replace works
		// only while the select list reads exactly as written.
		String anyPeriod = sql.toString().replace("select NVL(BILLINGMETHOD, 0)", "select 1");
		// toArray copies the parameters at this point, so the date values added below are not part
		// of the any-period check.
		Object[] anyPeriodParams = params.toArray();
		if (useDate != null)
		{
			sql.append(" and ? between DATEACTIVE and DATEINACTIVE");
			params.add(useDate);
		}
		else
		{
			// Without a date, the row's own period is checked for overlap. Another row counts when
			// it started by this row's end and ended on or after its start.
			sql.append(" and DATEACTIVE <= ? and DATEINACTIVE >= ?");
			params.add(aPlpc.getDateInactive());
			params.add(aPlpc.getDateActive());
		}
		Object value = selectFirst(aTransaction, sql.toString(), params.toArray());
		// With a date, no active row but a row in some other period gives 1. No row at all gives
		// 0, and so does no overlap when there is no date.
		if (value == null)
			return useDate != null && exists(aTransaction, anyPeriod, anyPeriodParams) ? 1 : 0;
		if (loadBillingMethod)
			aPlpc.setBillingMethod(((Number) value).intValue());
		// A match on the date gives 2; a match on the overlap, without a date, gives 1.
		return useDate != null ? 2 : 1;
	}

	/**
	 * Whether the customer has a row of the product in the size "*" active on the date: 1 when it
	 * has, else 0.
	 */
	public int existsSizeStarForProductListPerCustomer(Transaction aTransaction, ProductListPerCustomer aPlpc, Date aDate) throws ServerArchipelException
	{
		// The special size's id is fetched on each call and bound as the size.
		return exists(aTransaction, "select 1 from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? " +
				"and ? between DATEACTIVE and DATEINACTIVE", aPlpc.getCustomer().getID(), aPlpc.getProduct().getID(), pdSizeDefinition.getSpecialSizeID(aTransaction),
				aDate) ? 1 : 0;
	}

	/**
	 * The customer's row of the product and size (any size, when it is 0 or less) active today
	 * with the first finishing method by code, loaded; null when there is none.
	 */
	public ProductListPerCustomer getPLPCWithFirstFinishingMethod(Transaction aTransaction, long customerID, long productID, long sizeDefinitionID)
			throws ServerArchipelException
	{
		// The size filter is a literal added only for sizes above 0. The first row by finishing
		// method code is loaded.
		return loadFirst(aTransaction, "select PLPC.PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER PLPC, FINISHINGMETHOD FM " +
				"where PLPC.CUSTOMER_ID = ? and PLPC.PRODUCT_ID = ? and ? between PLPC.DATEACTIVE and PLPC.DATEINACTIVE " +
				"and FM.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID" + (sizeDefinitionID > 0 ? " and PLPC.SIZEDEFINITION_ID = " + sizeDefinitionID : "") +
				" order by FM.CODE", customerID, productID, today());
	}

	/**
	 * Gives the customer a row, from the date on, for each product, size and finishing method of
	 * the general price list (its wash prices) that it has no row of active on the date.
	 */
	public void copyPLPCFromPriceList(Transaction aTransaction, long customerID, long generalPriceListID, Date startDate) throws ServerArchipelException
	{
		// Only price rows that have all three references are used, and distinct gives one entry
		// per combination.
		for (Object[] row : selectRows(aTransaction, "select distinct GWP.PRODUCT_ID, GWP.SIZEDEFINITION_ID, GWP.FINISHINGMETHOD_ID from GENERALWASHPRICE GWP " +
				"where GWP.GENERALPRICELIST_ID = ? and GWP.PRODUCT_ID is not null and GWP.SIZEDEFINITION_ID is not null and GWP.FINISHINGMETHOD_ID is not null",
				generalPriceListID))
		{
			long productID = ((Number) row[0]).longValue();
			long sizeID = ((Number) row[1]).longValue();
			long fmID = ((Number) row[2]).longValue();
			// A combination the customer already has on the start date is skipped, so a second run
			// does not duplicate those rows.
			if (exists(aTransaction, "select 1 from PRODUCTLISTPERCUSTOMER where " + ACTIVE_ROW, customerID, productID, sizeID, fmID, startDate))
				continue;
			// The new row runs from the start date to ABSUtil.getABSMaxDate() with billing method
			// 2. All other fields keep the defaults of a new object, and create is the inherited
			// one.
			ProductListPerCustomer plpc = new ProductListPerCustomer();
			plpc.setCustomer(new Customer(customerID));
			plpc.setProduct(new Product(productID));
			plpc.setSizeDefinition(new SizeDefinition(sizeID));
			plpc.setFinishingMethod(new FinishingMethod(fmID));
			plpc.setDateActive(startDate);
			plpc.setDateInactive(obvatia.util.ABSUtil.getABSMaxDate());
			plpc.setBillingMethod(2);
			create(aTransaction, plpc);
		}
	}

	/**
	 * Turns the soil count off for the rows of the customers of the plant of the process whose
	 * products are no longer counted (rows ended before today).
	 */
	public void disableSoilCountPerProduct(Transaction aTransaction, PlantProcess plantProcess) throws ServerArchipelException
	{
		// The plant comes from the given process, not from the field set by setPlantProcess. Rows
		// are switched off only when they ended before today and their customer's default business
		// unit belongs to that plant.
		execute(aTransaction, "update PRODUCTLISTPERCUSTOMER set SOILCOUNTMETHOD = 0, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SOILCOUNTMETHOD > 0 " +
				"and DATEINACTIVE < ? and CUSTOMER_ID in (select C.CUSTOMER_ID from CUSTOMER C, BUSINESSUNIT BU " +
				"where C.DEFAULTBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID and BU.PLANT_ID = ?)",
				aTransaction.getSysUserID(), new Timestamp(System.currentTimeMillis()), today(), plantProcess.getPlant().getID());
	}

	/**
	 * The rows of the customer active today to print on the order form, with their products, by
	 * product code.
	 */
	public ArrayList getAllProductsForASCIIOrderForm(Transaction aTransaction, long customerID, long plantID) throws ServerArchipelException
	{
		// Every row active today is listed, whatever its billing method.
		return withProduct(aTransaction, loadAll(aTransaction, "select PLPC.PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER PLPC, PRODUCT P " +
				"where PLPC.CUSTOMER_ID = ? and ? between PLPC.DATEACTIVE and PLPC.DATEINACTIVE and P.PRODUCT_ID = PLPC.PRODUCT_ID order by P.CODE",
				customerID, today()));
	}

	// the price types of a product line: wash, rent, replacement, sales
	private static final int[] PLPC_PRICE_TYPES = { 1, 2, 3, 4 };

	/**
	 * The rows of the customer (active today when onlyActive is true, inactive when false, all
	 * when null) of the products processed, invoiced, processed internally by the business units
	 * (when given, > 0), of the types of merchandise and billing methods (when given), of unique
	 * pool products or not ("Y", "N"; all when null), each loaded with its product; with
	 * replaceSizeStarWithRealSizes a row of the size "*" stands for each size of the product.
	 */
	public ArrayList getAllProductListPerCustomer(Transaction aTransaction, long customerID, long processBusinessUnitID, long invoiceBusinessUnitID,
			long internalProcessingBUID, Boolean onlyActive, ArrayList allowedMerchandizeTypes, ArrayList allowedBillingMethods, String uniquePoolProducts,
			boolean replaceSizeStarWithRealSizes, boolean loadProcessingBU, boolean useCogAllowedOnlyPLPCExt) throws ServerArchipelException
	{
		StringBuilder sql = new StringBuilder("select PLPC.PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER PLPC, PRODUCT P, SIZEDEFINITION SD " +
				"where PLPC.CUSTOMER_ID = ? and P.PRODUCT_ID = PLPC.PRODUCT_ID and SD.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID");
		ArrayList<Object> params = new ArrayList<Object>();
		params.add(Long.valueOf(customerID));
		// A null Boolean means no period test. true keeps rows active today; false keeps rows not
		// active today, whether ended or not yet started.
		if (onlyActive != null)
		{
			sql.append(onlyActive.booleanValue() ? " and ? between PLPC.DATEACTIVE and PLPC.DATEINACTIVE" : " and not (? between PLPC.DATEACTIVE and PLPC.DATEINACTIVE)");
			params.add(today());
		}
		// The same exists prefix is completed once per kind of business unit, so each given unit
		// adds its own condition on the customer's activity for the product's group.
		String activity = " and exists (select 1 from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG where CA.CUSTOMER_ID = PLPC.CUSTOMER_ID " +
				"and CA.ACTIVITY_ID = PG.ACTIVITY_ID and PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID and CA.";
		if (processBusinessUnitID > 0)
			sql.append(activity).append("PROCESSBUSINESSUNIT_ID = ").append(processBusinessUnitID).append(")");
		if (invoiceBusinessUnitID > 0)
			sql.append(activity).append("INVOICEBUSINESSUNIT_ID = ").append(invoiceBusinessUnitID).append(")");
		if (internalProcessingBUID > 0)
			sql.append(activity).append("INTERNALPROCESSINGBU_ID = ").append(internalProcessingBUID).append(")");
		// A null or empty list adds no condition. The values are written as literals through
		// joinNumbers.
		if (allowedMerchandizeTypes != null && !allowedMerchandizeTypes.isEmpty())
			sql.append(" and P.TYPEOFMERCHANDISE in (").append(joinNumbers(allowedMerchandizeTypes)).append(")");
		if (allowedBillingMethods != null && !allowedBillingMethods.isEmpty())
			sql.append(" and PLPC.BILLINGMETHOD in (").append(joinNumbers(allowedBillingMethods)).append(")");
		if (uniquePoolProducts != null)
		{
			// Products without the flag count as "N".
			sql.append(" and coalesce(P.UNIQUEPOOLITEM, 'N') = ?");
			params.add(uniquePoolProducts);
		}
		if (useCogAllowedOnlyPLPCExt)
			sql.append(" and PLPC.CHARGEWASHESONLYFORCOG > 0");
		sql.append(" order by P.CODE, SD.CODE");
		ArrayList rows = withProduct(aTransaction, loadAll(aTransaction, sql.toString(), params.toArray()));
		if (!replaceSizeStarWithRealSizes)
			return rows;
		// The special size's id is -1 when there is none; then no row matches it and nothing is
		// expanded.
		long starID = pdSizeDefinition.getSpecialSizeID(aTransaction);
		ArrayList result = new ArrayList();
		for (Object o : rows)
		{
			ProductListPerCustomer plpc = (ProductListPerCustomer) o;
			// Rows of a real size, and rows without a size, are passed on as they are.
			if (plpc.getSizeDefinition() == null || plpc.getSizeDefinition().getID() != starID)
			{
				result.add(plpc);
				continue;
			}
			// Each "*" row gets one copy per size of the product other than "*", sorted by size
			// code. Each copy is loaded again from the database and given the loaded product and
			// its size. For example, a "*" row for a product with sizes S, M and L becomes three
			// rows, all with the key of the "*" row.
			for (Object[] row : selectRows(aTransaction, "select PS.SIZEDEFINITION_ID from PRODUCTSIZE PS, SIZEDEFINITION SD where PS.PRODUCT_ID = ? " +
					"and SD.SIZEDEFINITION_ID = PS.SIZEDEFINITION_ID and PS.SIZEDEFINITION_ID <> ? order by SD.CODE", plpc.getProduct().getID(), starID))
			{
				ProductListPerCustomer copy = loadByID(aTransaction, plpc.getID());
				copy.setProduct(plpc.getProduct());
				copy.setSizeDefinition(new SizeDefinition(((Number) row[0]).longValue()));
				result.add(copy);
			}
		}
		return result;
	}

	private static String joinNumbers(ArrayList values)
	{
		// Joins the numbers with commas, so [1, 3] gives "1,3". Callers call it only with
		// non-empty lists.
		StringBuilder sb = new StringBuilder();
		for (Object o : values)
			sb.append(sb.length() == 0 ? "" : ",").append(((Number) o).longValue());
		return sb.toString();
	}

	/**
	 * The row active on the date (getProductListPerCustomerLoadInfo) of the invoice frequency
	 * (when given, > 0: of the activity invoiced with it), loaded; null when there is none.
	 */
	public ProductListPerCustomer getProductListPerCustomer(Transaction aTransaction, Date useDate, long customerID, long productID, long sizeDefinitionID,
			long finishingMethodID, int invoicingFrequency) throws ServerArchipelException
	{
		// The shorter variants pass false for the flags they lack, so the row is returned as
		// found.
		return getProductListPerCustomer(aTransaction, useDate, customerID, productID, sizeDefinitionID, finishingMethodID, invoicingFrequency, false);
	}

	public ProductListPerCustomer getProductListPerCustomer(Transaction aTransaction, Date useDate, long customerID, long productID, long sizeDefinitionID,
			long finishingMethodID, int invoicingFrequency, boolean billingRelevant) throws ServerArchipelException
	{
		return getProductListPerCustomer(aTransaction, useDate, customerID, productID, sizeDefinitionID, finishingMethodID, invoicingFrequency, billingRelevant, false);
	}

	public ProductListPerCustomer getProductListPerCustomer(Transaction aTransaction, Date useDate, long customerID, long productID, long sizeDefinitionID,
			long finishingMethodID, int invoicingFrequency, boolean billingRelevant, boolean loadDescription) throws ServerArchipelException
	{
		return getProductListPerCustomer(aTransaction, useDate, customerID, productID, sizeDefinitionID, finishingMethodID, invoicingFrequency, billingRelevant,
				loadDescription, false, false);
	}

	/**
	 * The row for an item: active on the date (today when null); with uniqueCodeRelevant of rows
	 * coded uniquely only, with isARentalRelevantProduct of rented rows (billing method 1) only.
	 */
	public ProductListPerCustomer getProductListPerCustomer(Transaction aTransaction, Date useDate, long customerID, long productID, long sizeDefinitionID,
			long finishingMethodID, int nofItems, boolean refreshLifespanOfClothing, boolean uniqueCodeRelevant, boolean isARentalRelevantProduct)
			throws ServerArchipelException
	{
		// The row is found for the date (today when null) with the "*" fallback. It is then
		// dropped when a required flag does not hold: not coded uniquely while uniqueCodeRelevant
		// is set, or a billing method other than 1 while isARentalRelevantProduct is set.
		ProductListPerCustomer plpc = getProductListPerCustomerLoadInfo(aTransaction, useDate == null ? today() : useDate, customerID, productID,
				sizeDefinitionID, finishingMethodID);
		if (plpc == null)
			return null;
		if (uniqueCodeRelevant && !plpc.isCodeUniquely())
			return null;
		if (isARentalRelevantProduct && plpc.getBillingMethod() != 1)
			return null;
		return plpc;
	}

	public ProductListPerCustomer getProductListPerCustomer(Transaction aTransaction, Date useDate, long customerID, long productID, long sizeDefinitionID,
			long finishingMethodID, int invoicingFrequency, boolean billingRelevant, boolean loadDescription, boolean loadCustomerRelated,
			boolean needsAdaptionFactor) throws ServerArchipelException
	{
		return getProductListPerCustomer(aTransaction, useDate, customerID, productID, sizeDefinitionID, finishingMethodID, invoicingFrequency, billingRelevant,
				loadDescription, loadCustomerRelated, needsAdaptionFactor, false);
	}

	/**
	 * The row active on the date (today when null; the last one before it with retrieveInactiveProducts, when none
	 * is active), of the invoice frequency (when given, > 0), of a billed row (billing method
	 * other than 4) with billingRelevant; with loadDescription its product with code and
	 * descriptions; null when there is none.
	 */
	public ProductListPerCustomer getProductListPerCustomer(Transaction aTransaction, Date useDate, long customerID, long productID, long sizeDefinitionID,
			long finishingMethodID, int invoicingFrequency, boolean billingRelevant, boolean loadDescription, boolean loadCustomerRelated,
			boolean needsAdaptionFactor, boolean retrieveInactiveProducts) throws ServerArchipelException
	{
		// With retrieveInactiveProducts, an ended row is accepted when nothing is active. In that
		// branch the date is passed on as given, without the today default of the other branch.
		ProductListPerCustomer plpc = retrieveInactiveProducts
				? getOldProductListPerCustomer(aTransaction, useDate, customerID, productID, sizeDefinitionID, finishingMethodID)
				: getProductListPerCustomerLoadInfo(aTransaction, useDate == null ? today() : useDate, customerID, productID, sizeDefinitionID, finishingMethodID);
		if (plpc == null)
			return null;
		// The filters run on the loaded row. It gives null when billingRelevant is set and the
		// billing method is 4. It also gives null when the frequency is above 0 and no activity of
		// the product's group is invoiced with it.
		if (billingRelevant && plpc.getBillingMethod() == 4)
			return null;
		if (invoicingFrequency > 0 && !exists(aTransaction, "select 1 from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG, PRODUCT P where CA.CUSTOMER_ID = ? " +
				"and CA.ACTIVITY_ID = PG.ACTIVITY_ID and PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID and P.PRODUCT_ID = ? and CA.INVOICEFREQUENCY_ID = ?",
				customerID, productID, invoicingFrequency))
			return null;
		if (loadDescription)
		{
			// withProduct works on lists, so the single row is wrapped in one.
			ArrayList one = new ArrayList();
			one.add(plpc);
			withProduct(aTransaction, one);
		}
		return plpc;
	}

	/**
	 * As getProductListPerCustomer with all the conditions, for the detail of a residual value.
	 */
	public ProductListPerCustomer getProductListPerCustomerForResValueDetail(Transaction aTransaction, Date useDate, long customerID, long productID,
			long sizeDefinitionID, long finishingMethodID, int invoicingFrequency, boolean billingRelevant, boolean loadDescription, boolean loadCustomerRelated,
			boolean needsAdaptionFactor, boolean retrieveInactiveProducts) throws ServerArchipelException
	{
		ProductListPerCustomer plpc = getProductListPerCustomer(aTransaction, useDate, customerID, productID, sizeDefinitionID, finishingMethodID,
				invoicingFrequency, billingRelevant, loadDescription, loadCustomerRelated, needsAdaptionFactor, retrieveInactiveProducts);
		// The scheme is set from a fresh read of its column once the row has been found.
		if (plpc != null)
			plpc.setResidualValueScheme(residualValueSchemeOf(aTransaction, plpc.getID()));
		return plpc;
	}

	private obvatia.bl.customer.ResidualValueScheme residualValueSchemeOf(Transaction trans, long plpcID) throws ServerArchipelException
	{
		// NULL and ids of 0 or less give null.
		long id = selectLong(trans, -1, "select RESIDUALVALUESCHEME_ID from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = ?", plpcID);
		return id <= 0 ? null : new obvatia.bl.customer.ResidualValueScheme(id);
	}

	/**
	 * The row for a residual value: active on the date, with its residual value scheme.
	 */
	public ProductListPerCustomer getProductListPerCustomerForResValue(Transaction aTransaction, Date useDate, long customerID, long productID,
			long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException
	{
		ProductListPerCustomer plpc = getProductListPerCustomerLoadInfo(aTransaction, useDate, customerID, productID, sizeDefinitionID, finishingMethodID);
		if (plpc != null)
			plpc.setResidualValueScheme(residualValueSchemeOf(aTransaction, plpc.getID()));
		return plpc;
	}

	/**
	 * Whether the imported product and size of the customer is assigned to a row active from the
	 * date: 1 when it is, 0 when not.
	 */
	public int checkImpProductAssignPLPC(Transaction aTransaction, long customerId, long impProductId, long impSizeId, Date startDate) throws ServerArchipelException
	{
		// Any row that ends on or after the start date counts, whether active or still to come.
		// The start of the row is not compared.
		return exists(aTransaction, "select 1 from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? " +
				"and DATEINACTIVE >= ?", customerId, impProductId, impSizeId, startDate) ? 1 : 0;
	}

	/**
	 * The price lists of the customer valid on the date, per price type of a product line.
	 */
	public HashMap getAllPricelists(Transaction trans, Customer customer, Date date) throws ServerArchipelException
	{
		// One list per price type 1 to 4, keyed by the Integer type. true asks for price lists;
		// getAllDiscountlists passes false for discount lists.
		HashMap result = new HashMap();
		IPricesPDHelper pdPrices = new PricesPDHelper();
		for (int type : PLPC_PRICE_TYPES)
			result.put(Integer.valueOf(type), pdPrices.getAllActivePriceLists(trans, customer, type, date, true));
		return result;
	}

	/**
	 * The discount lists of the customer valid on the date, per price type of a product line.
	 */
	public HashMap getAllDiscountlists(Transaction trans, Customer customer, Date date) throws ServerArchipelException
	{
		HashMap result = new HashMap();
		IPricesPDHelper pdPrices = new PricesPDHelper();
		for (int type : PLPC_PRICE_TYPES)
			result.put(Integer.valueOf(type), pdPrices.getAllActivePriceLists(trans, customer, type, date, false));
		return result;
	}

	/**
	 * Puts the prices and discounts of the row valid on the date (from the price and discount
	 * lists per price type) on it as its current ones; with allPrices also all of them; with
	 * frequency > 0 the rent price of the number of changes per week.
	 */
	public void fillPrices(Transaction trans, ProductListPerCustomer plpc, HashMap priceLists, HashMap discountLists, Date date, boolean allPrices,
			int frequency, boolean exactMatchPLPC) throws ServerArchipelException
	{
		IPricesPDHelper pdPrices = new PricesPDHelper();
		// For type 2 with a frequency above 0, the price is the changes-per-week rent. Otherwise
		// it comes from the given lists for the type. When no lists map or no entry for the type
		// was given, the helper looks the price up itself.
		for (int type : PLPC_PRICE_TYPES)
		{
			Integer key = Integer.valueOf(type);
			ArrayList lists = priceLists == null ? null : (ArrayList) priceLists.get(key);
			// The changes-per-week path needs customer, product, size and finishing method set on
			// the row.
			GenericPrice price = (type == 2 && frequency > 0)
					? pdPrices.findChangesPerWeekPrice(trans, plpc.getRentType(false), frequency, plpc.getCustomer().getID(), plpc.getProduct().getID(),
							plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), date)
					: (lists == null ? pdPrices.findPrice(trans, type, plpc, date, exactMatchPLPC) : pdPrices.findPrice(trans, type, lists, plpc, date, exactMatchPLPC));
			plpc.setCurrentPrice(type, price);
			// All prices are taken only from given lists; without lists the row gets null for that
			// type.
			if (allPrices)
				plpc.setAllPrices(type, lists == null ? null : pdPrices.findAllPrices(trans, type, lists, plpc, date, null, true));
			ArrayList dLists = discountLists == null ? null : (ArrayList) discountLists.get(key);
			// Discounts are chosen the same way, but with no changes-per-week case.
			GenericDiscount discount = dLists == null ? pdPrices.findDiscount(trans, type, plpc, date) : pdPrices.findDiscount(trans, type, dLists, plpc, date);
			plpc.setCurrentDiscount(type, discount);
		}
	}

	/**
	 * The row with its prices and discounts valid on the date (fillPrices; the rent price of the
	 * number of changes per week when the frequency is given, > 0).
	 */
	public ProductListPerCustomer getAllPricesForPlpc(Transaction aTransaction, ProductListPerCustomer plpc, Date receiptDate, int frequency)
			throws ServerArchipelException
	{
		// Both list maps are fetched for the receipt date on every call. Then the current prices
		// and discounts are set, but not all prices.
		fillPrices(aTransaction, plpc, getAllPricelists(aTransaction, plpc.getCustomer(), receiptDate),
				getAllDiscountlists(aTransaction, plpc.getCustomer(), receiptDate), receiptDate, false, frequency, false);
		return plpc;
	}

	/**
	 * The wash prices valid on the date of the row (of the product, size and finishing method
	 * given): { the price for customer owned goods, the price }, each -1.0 when there is none.
	 */
	public ArrayList getPrices(Transaction aTransaction, long plpcID, long productID, long sizeDefinitionID, long finishingMethodID, Date useDate)
			throws ServerArchipelException
	{
		ArrayList result = new ArrayList(2);
		ProductListPerCustomer plpc = loadByID(aTransaction, plpcID);
		IPricesPDHelper pdPrices = new PricesPDHelper();
		GenericPrice priceCOG = null;
		GenericPrice price = null;
		if (plpc != null)
		{
			// The row is loaded for its other settings, but its product, size and finishing method
			// are replaced by the given ones, so the prices found are those of the given
			// combination.
			plpc.setProduct(new Product(productID));
			plpc.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
			plpc.setFinishingMethod(new FinishingMethod(finishingMethodID));
			// Type 100 is looked up first and type 1 second, and they are added in the same order.
			// A missing row or price gives -1.0.
			priceCOG = pdPrices.findPrice(aTransaction, 100, plpc, useDate);
			price = pdPrices.findPrice(aTransaction, 1, plpc, useDate);
		}
		result.add(Double.valueOf(priceCOG == null ? -1.0 : priceCOG.getPrice()));
		result.add(Double.valueOf(price == null ? -1.0 : price.getPrice()));
		return result;
	}

	/**
	 * The default stock room of a row: the stock room of the customer for the product, size and
	 * finishing method (PDStockRoom.getDefaultStockroomForPLPC).
	 */
	public StockRoom getDefaultStockroomForPLPC(Transaction trans, long customerID, long productID, long sizeID, long finishingMethodID, long reasonCodeID,
			boolean checkAlsoPLPC) throws ServerArchipelException
	{
		// Passes the call through unchanged.
		return pdStockRoom.getDefaultStockroomForPLPC(trans, customerID, productID, sizeID, finishingMethodID, reasonCodeID, checkAlsoPLPC);
	}

	/**
	 * The stock room with its code and name.
	 */
	public StockRoom getDefaultStockroomCodeAndName(Transaction trans, long stockRoomID) throws ServerArchipelException
	{
		StockRoom stockRoom = new StockRoom(stockRoomID);
		// With no row, the stock room keeps only its id.
		for (Object[] row : selectRows(trans, "select CODE, NAME from STOCKROOM where STOCKROOM_ID = ?", stockRoomID))
		{
			stockRoom.setCode((String) row[0]);
			stockRoom.setName((String) row[1]);
		}
		return stockRoom;
	}

	// the unique items of a customer in circulation (status 20 of the items): its wearers' items
	// and its pool items
	private static final String ITEMS_IN_CIRCULATION =
			" from UNIQUEITEM UI, STATUS ST where UI.STATUS_ID = ST.STATUS_ID and ST.STATUSTYPE = 'UI' and ST.CODE = '20' " +
			"and (UI.RELATEDCUSTOMER_ID = ? or exists (select 1 from UNIQUEITEMNONPOOL UINP, WEARERINVENTORY WI, WEAREREMPLOYMENT WE, WEARER W " +
			"where UINP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID and UINP.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID " +
			"and WI.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID and WE.WEARER_ID = W.WEARER_ID and W.CUSTOMER_ID = ?))";

	/**
	 * The products of the customer's rows for the product overview of the contract: those active
	 * today (contract mode 1), all (other modes); with their code and description.
	 */
	public ArrayList getProductOverview(Transaction aTransaction, long customerID, int contractMode) throws ServerArchipelException
	{
		// contractMode 1 shows only rows active today. Any other mode shows every row, sorted by
		// product code and then start date, so a product's periods follow one another.
		return withProduct(aTransaction, contractMode == 1
				? loadAll(aTransaction, "select PLPC.PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER PLPC, PRODUCT P where PLPC.CUSTOMER_ID = ? " +
						"and ? between PLPC.DATEACTIVE and PLPC.DATEINACTIVE and P.PRODUCT_ID = PLPC.PRODUCT_ID order by P.CODE", customerID, today())
				: loadAll(aTransaction, "select PLPC.PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER PLPC, PRODUCT P where PLPC.CUSTOMER_ID = ? " +
						"and P.PRODUCT_ID = PLPC.PRODUCT_ID order by P.CODE, PLPC.DATEACTIVE", customerID));
	}

	/**
	 * Whether the product overview of the customer has a row (getProductOverview).
	 */
	public boolean existsProductOverview(Transaction aTransaction, long customerID, int contractMode) throws ServerArchipelException
	{
		// Uses the same conditions as getProductOverview, but stops at the first row.
		return contractMode == 1
				? exists(aTransaction, "select 1 from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and ? between DATEACTIVE and DATEINACTIVE", customerID, today())
				: exists(aTransaction, "select 1 from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ?", customerID);
	}

	/**
	 * Whether the customer buys the product: a row of it active today with billing method 4
	 * (sales).
	 */
	public boolean isSales(Transaction aTransaction, long productId, long customerId) throws ServerArchipelException
	{
		// Sales is read as billing method 4 on a row active today.
		return exists(aTransaction, "select 1 from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and PRODUCT_ID = ? and BILLINGMETHOD = 4 " +
				"and ? between DATEACTIVE and DATEINACTIVE", customerId, productId, today());
	}

	/**
	 * Refuses a row whose period overlaps that of another row of the customer for the same
	 * product, size and finishing method.
	 */
	public void checkLifespan(Transaction aTransaction, ProductListPerCustomer plpc) throws ServerArchipelException
	{
		// Two periods overlap when each starts by the other's end. Because both bounds count, a
		// row from day 1 to 30 clashes with one from day 30 to 60. The row itself is excluded by
		// its key, and all four references must be set. The message is built from the resource
		// text and both dates of the refused row.
		if (exists(aTransaction, "select 1 from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? " +
				"and FINISHINGMETHOD_ID = ? and PRODUCTLISTPERCUSTOMER_ID <> ? and DATEACTIVE <= ? and DATEINACTIVE >= ?",
				plpc.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
				plpc.getID(), plpc.getDateInactive(), plpc.getDateActive()))
			throw new obvatia.exceptions.LifeSpanException(getResourceBundle().getString("There_is_another1") + "(SD = " + plpc.getDateActive() +
					", ED = " + plpc.getDateInactive() + ")!", "");
	}

	/**
	 * Whether no other row of the customer of the given row has the NAN number.
	 */
	public boolean isNANNumberUnique(Transaction aTransaction, ProductListPerCustomer originalPLPCfromDB, long nanId) throws ServerArchipelException
	{
		// The row itself is excluded by its key, so its own number does not count against it.
		return !exists(aTransaction, "select 1 from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and NANNUMBER = ? and PRODUCTLISTPERCUSTOMER_ID <> ?",
				originalPLPCfromDB.getCustomer().getID(), nanId, originalPLPCfromDB.getID());
	}

	/**
	 * Whether a row of the customer (active in the period when onlyActive; of uniquely coded rows
	 * with onlyThoseForIssue) has the sort address at the plant.
	 */
	public boolean existsPlpcLocation(Transaction aTransaction, long customerID, long plantID, String sortAddress, boolean onlyThoseForIssue, boolean onlyActive,
			Date fromDate, Date toDate) throws ServerArchipelException
	{
		// The plant's sort address wins over the row's LOCATION, and the subselect must give at
		// most one sort address per row and plant.
		StringBuilder sql = new StringBuilder("select 1 from PRODUCTLISTPERCUSTOMER PLPC where PLPC.CUSTOMER_ID = ? " +
				"and coalesce((select SA.SORTADDRESS from SORTADDRESSPERPRODPERCUST SA where SA.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID " +
				"and SA.PLANT_ID = ?), PLPC.LOCATION) = ?");
		ArrayList<Object> params = new ArrayList<Object>();
		params.add(Long.valueOf(customerID));
		params.add(Long.valueOf(plantID));
		params.add(sortAddress);
		if (onlyThoseForIssue)
			sql.append(" and PLPC.CODEUNIQUELY = 'Y'");
		if (onlyActive)
		{
			// Missing dates default to today. The end is bound before the start, so a row counts
			// when it overlaps the range from start through end.
			sql.append(" and PLPC.DATEACTIVE <= ? and PLPC.DATEINACTIVE >= ?");
			params.add(toDate == null ? today() : toDate);
			params.add(fromDate == null ? today() : fromDate);
		}
		return exists(aTransaction, sql.toString(), params.toArray());
	}

	/**
	 * The sort address of the row at the plant (else its location); null when it has none.
	 */
	public String getSortAddressForPlpcIdAndPlantId(Transaction aTransaction, long plpcId, long plantId) throws ServerArchipelException
	{
		// The plant's sort address is tried first. LOCATION is read only when there is no such row
		// or its value is NULL.
		Object value = selectFirst(aTransaction, "select SORTADDRESS from SORTADDRESSPERPRODPERCUST where PRODUCTLISTPERCUSTOMER_ID = ? and PLANT_ID = ?", plpcId, plantId);
		if (value == null)
			value = selectFirst(aTransaction, "select LOCATION from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = ?", plpcId);
		return (String) value;
	}

	/**
	 * The sizes of the customer's rows of the product (getProdContractSizeCollection) that the
	 * other customer (when given, > 0) has a price list row for, of the finishing method (when
	 * given, > 0).
	 */
	public ArrayList getProdContractSizesInPriceListPerCustomer(long customerID, long productID, long priceListCustomerID, long finishingMethodID)
			throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			// Opens its own transaction for the session and releases it in finally.
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ArrayList result = new ArrayList();
			// The other customer's rows count only when they have the same product and size. The
			// finishing method condition is a literal.
			for (Object[] row : selectRows(trans, "select distinct SD.SIZEDEFINITION_ID, SD.CODE from PRODUCTLISTPERCUSTOMER PLPC, SIZEDEFINITION SD " +
					"where PLPC.CUSTOMER_ID = ? and PLPC.PRODUCT_ID = ? and SD.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID" +
					(finishingMethodID > 0 ? " and PLPC.FINISHINGMETHOD_ID = " + finishingMethodID : "") +
					(priceListCustomerID > 0 ? " and exists (select 1 from PRODUCTLISTPERCUSTOMER P2 where P2.CUSTOMER_ID = " + priceListCustomerID +
							" and P2.PRODUCT_ID = PLPC.PRODUCT_ID and P2.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID)" : "") + " order by SD.CODE",
					customerID, productID))
			{
				SizeDefinition sd = new SizeDefinition(((Number) row[0]).longValue());
				sd.setCode((String) row[1]);
				result.add(sd);
			}
			return result;
		}
		finally
		{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The finishing methods of the customer's rows of the product that the other customer (when
	 * given, > 0) has a row for, of the size (when given, > 0).
	 */
	public ArrayList getProdContractFinMethInPriceListPerCustomer(long customerID, long productID, long priceListCustomerID, long sizeDefinitionID)
			throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ArrayList result = new ArrayList();
			// This has the same shape as the size variant, but matches product and finishing
			// method on the other customer's rows.
			for (Object[] row : selectRows(trans, "select distinct FM.FINISHINGMETHOD_ID, FM.CODE from PRODUCTLISTPERCUSTOMER PLPC, FINISHINGMETHOD FM " +
					"where PLPC.CUSTOMER_ID = ? and PLPC.PRODUCT_ID = ? and FM.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID" +
					(sizeDefinitionID > 0 ? " and PLPC.SIZEDEFINITION_ID = " + sizeDefinitionID : "") +
					(priceListCustomerID > 0 ? " and exists (select 1 from PRODUCTLISTPERCUSTOMER P2 where P2.CUSTOMER_ID = " + priceListCustomerID +
							" and P2.PRODUCT_ID = PLPC.PRODUCT_ID and P2.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID)" : "") + " order by FM.CODE",
					customerID, productID))
			{
				FinishingMethod fm = new FinishingMethod(((Number) row[0]).longValue());
				fm.setCode((String) row[1]);
				result.add(fm);
			}
			return result;
		}
		finally
		{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The number of items of the customer for the product and size (any, when it is 0 or less)
	 * in circulation.
	 */
	public int getCirculatingInventory(Transaction aTransaction, long customerID, long productID, Date invoiceDate, long rentItemVersionID, long sizeDefinitionID,
			long plantID) throws ServerArchipelException
	{
		return getCirculatingInventory(aTransaction, customerID, productID, invoiceDate, rentItemVersionID, sizeDefinitionID, plantID, false);
	}

	public int getCirculatingInventory(Transaction aTransaction, long customerID, long productID, Date invoiceDate, long rentItemVersionID, long sizeDefinitionID,
			long plantID, boolean isMoveWearer) throws ServerArchipelException
	{
		return getCirculatingInventory(aTransaction, customerID, invoiceDate, productID, sizeDefinitionID, -1L, false, -1L);
	}

	/**
	 * The number of items of the customer for the product, size and finishing method (each any,
	 * when it is 0 or less) in circulation.
	 */
	public int getCirculatingInventory(Transaction aTransaction, long customerID, Date invoiceDate, long productID, long sizeDefinitionID, long finishingMethodID,
			boolean excludeEasyCare, long billingMethod) throws ServerArchipelException
	{
		// ITEMS_IN_CIRCULATION has two customer placeholders: one for items related to the
		// customer and one for items of its wearers. The three optional filters are literals added
		// only for values above 0.
		return selectInt(aTransaction, 0, "select count(*)" + ITEMS_IN_CIRCULATION +
				(productID > 0 ? " and UI.PRODUCT_ID = " + productID : "") +
				(sizeDefinitionID > 0 ? " and UI.SIZEDEFINITION_ID = " + sizeDefinitionID : "") +
				(finishingMethodID > 0 ? " and UI.FINISHINGMETHOD_ID = " + finishingMethodID : ""), customerID, customerID);
	}

	/**
	 * The products of the customer's rows active on the date that are counted soiled, with code
	 * and description (without the rows of the size "*" unless withSizeStar).
	 */
	public ArrayList getProductsForSoilCount(Transaction aTransaction, long customerID, Date receiptDate, boolean withSizeStar) throws ServerArchipelException
	{
		ArrayList result = new ArrayList();
		// The special size's id is fetched on each call, and its rows are excluded unless
		// withSizeStar is set.
		for (Object[] row : selectRows(aTransaction, "select distinct P.PRODUCT_ID, P.CODE from PRODUCTLISTPERCUSTOMER PLPC, PRODUCT P where PLPC.CUSTOMER_ID = ? " +
				"and ? between PLPC.DATEACTIVE and PLPC.DATEINACTIVE and PLPC.SOILCOUNTMETHOD > 0 and P.PRODUCT_ID = PLPC.PRODUCT_ID" +
				(withSizeStar ? "" : " and PLPC.SIZEDEFINITION_ID <> " + pdSizeDefinition.getSpecialSizeID(aTransaction)) + " order by P.CODE",
				customerID, receiptDate))
		{
			Product p = new Product(((Number) row[0]).longValue());
			p.setCode((String) row[1]);
			result.add(p);
		}
		return result;
	}

	/**
	 * The sizes of the customer's rows of the product active on the date that are counted
	 * soiled.
	 */
	public ArrayList getSizesForSoilCount(Transaction aTransaction, long customerID, Date receiptDate, long productId) throws ServerArchipelException
	{
		ArrayList result = new ArrayList();
		// Rows without a soil count method (value 0) are not listed.
		for (Object[] row : selectRows(aTransaction, "select distinct SD.SIZEDEFINITION_ID, SD.CODE from PRODUCTLISTPERCUSTOMER PLPC, SIZEDEFINITION SD " +
				"where PLPC.CUSTOMER_ID = ? and PLPC.PRODUCT_ID = ? and ? between PLPC.DATEACTIVE and PLPC.DATEINACTIVE and PLPC.SOILCOUNTMETHOD > 0 " +
				"and SD.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID order by SD.CODE", customerID, productId, receiptDate))
		{
			SizeDefinition sd = new SizeDefinition(((Number) row[0]).longValue());
			sd.setCode((String) row[1]);
			result.add(sd);
		}
		return result;
	}

	/**
	 * The products the customer has wash prices for, valid on the date (its own, by its product
	 * lines), with code (without the size "*" unless withSizeStar).
	 */
	public ArrayList getProductsForSoilCountFromWashPriceTable(Transaction aTransaction, long customerID, Date receiptDate, boolean withSizeStar)
			throws ServerArchipelException
	{
		ArrayList result = new ArrayList();
		// A wash price counts from its STARTDATE on; no end date is compared.
		for (Object[] row : selectRows(aTransaction, "select distinct P.PRODUCT_ID, P.CODE from CUSTOMERWASHPRICE CWP, PRODUCTLISTPERCUSTOMER PLPC, PRODUCT P " +
				"where CWP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID and PLPC.CUSTOMER_ID = ? and CWP.STARTDATE <= ? " +
				"and P.PRODUCT_ID = PLPC.PRODUCT_ID" + (withSizeStar ? "" : " and PLPC.SIZEDEFINITION_ID <> " + pdSizeDefinition.getSpecialSizeID(aTransaction)) +
				" order by P.CODE", customerID, receiptDate))
		{
			Product p = new Product(((Number) row[0]).longValue());
			p.setCode((String) row[1]);
			result.add(p);
		}
		return result;
	}

	/**
	 * The sizes of the product the customer has wash prices for, valid on the date.
	 */
	public ArrayList getSizesForSoilCountFromWashPriceTable(Transaction aTransaction, long customerID, Date receiptDate, long productId) throws ServerArchipelException
	{
		ArrayList result = new ArrayList();
		// Same as above, listing the sizes of one product.
		for (Object[] row : selectRows(aTransaction, "select distinct SD.SIZEDEFINITION_ID, SD.CODE from CUSTOMERWASHPRICE CWP, PRODUCTLISTPERCUSTOMER PLPC, SIZEDEFINITION SD " +
				"where CWP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID and PLPC.CUSTOMER_ID = ? and PLPC.PRODUCT_ID = ? and CWP.STARTDATE <= ? " +
				"and SD.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID order by SD.CODE", customerID, productId, receiptDate))
		{
			SizeDefinition sd = new SizeDefinition(((Number) row[0]).longValue());
			sd.setCode((String) row[1]);
			result.add(sd);
		}
		return result;
	}

	/**
	 * The rows delivered to the distribution point (by its standard delivery lines) active on the
	 * delivery date, with their product, size and finishing method (the pending deliveries tab shows
	 * their codes and descriptions), each with its pending delivery: the standard amount of the day of the week of
	 * the delivery date, its wash price and its wash price for customer owned goods (-1 when there
	 * is none) valid on the date.
	 */
	public ArrayList getPendingDeliveries(Transaction aTransaction, SelectionCriteria selectionCriteria, long distributionPointID, long customerID,
			Date deliveryDate, Date customerNextVisitDate) throws ServerArchipelException
	{
		ArrayList result = new ArrayList();
		// The amounts are summed per row for the day of the week of the delivery date. Only
		// standard delivery lines to the distribution point that are active on that date are
		// included.
		int dayNumber = obvatia.util.ABSUtil.getABSDayOfWeek(deliveryDate);
		IPricesPDHelper pdPrices = new PricesPDHelper();
		for (Object[] row : selectRows(aTransaction, "select SDL.PRODUCTLISTPERCUSTOMER_ID, coalesce(sum(SDA.AMOUNT), 0) " +
				"from STANDARDDELIVERYLINE SDL, PRODUCTLISTPERDISTRIBPOINT PLPDP, STANDARDDELIVERYAMOUNT SDA, DAY D " +
				"where SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID and PLPDP.DISTRIBUTIONPOINT_ID = ? " +
				"and ? between SDL.DATEACTIVE and SDL.DATEINACTIVE and SDA.STANDARDDELIVERYLINE_ID = SDL.STANDARDDELIVERYLINE_ID " +
				"and SDA.DAY_ID = D.DAY_ID and D.DAYNUMBER = ? group by SDL.PRODUCTLISTPERCUSTOMER_ID", distributionPointID, deliveryDate, dayNumber))
		{
			ProductListPerCustomer plpc = loadByID(aTransaction, ((Number) row[0]).longValue());
			// The distribution point can receive lines of other customers' rows too, so rows not
			// of customerID are dropped after loading.
			if (plpc == null || plpc.getCustomer() == null || plpc.getCustomer().getID() != customerID)
				continue;
			pdSizeDefinition.loadInfo(aTransaction, plpc.getSizeDefinition());
			pdFinishingMethod.loadInfo(aTransaction, plpc.getFinishingMethod());
			// The wash price (type 1) and the customer owned goods price (type 100) are looked up
			// for the delivery date. A missing price is carried as -1.
			GenericPrice price = pdPrices.findPrice(aTransaction, 1, plpc, deliveryDate);
			GenericPrice priceCOG = pdPrices.findPrice(aTransaction, 100, plpc, deliveryDate);
			plpc.setDummyGroup(new ProductListPerCustomer.MyDummyGroup(((Number) row[1]).intValue(), price == null ? -1 : price.getPrice(),
					priceCOG == null ? -1 : priceCOG.getPrice()));
			result.add(plpc);
		}
		// Products are loaded last, after the filtering, so dropped rows cost no product lookups.
		return withProduct(aTransaction, result);
	}

	/**
	 * The rows of the customer active on the date that have no price of the price group (1 wash,
	 * 2 rent, 3 replacement, 4 sales), each loaded with its product.
	 */
	public ArrayList getCollectionForMissingPrices(Transaction aTransaction, long customerId, int group, Date useDate) throws ServerArchipelException
	{
		IPricesPDHelper pdPrices = new PricesPDHelper();
		ArrayList result = new ArrayList();
		for (ProductListPerCustomer plpc : loadAll(aTransaction, "select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? " +
				"and ? between DATEACTIVE and DATEINACTIVE order by PRODUCT_ID, SIZEDEFINITION_ID", customerId, useDate))
		{
			// A row is listed when findPrice finds no price of the group for the date.
			if (pdPrices.findPrice(aTransaction, group, plpc, useDate) == null)
				result.add(plpc);
		}
		return withProduct(aTransaction, result);
	}

	/**
	 * The rows active today of the customers of the plant (by their default business unit), for
	 * the export to the sorting system, each loaded with its product.
	 */
	public ArrayList getProductListsForExportToIndaut(Transaction transaction, long plantID) throws ServerArchipelException
	{
		// The plant is reached through the customer's default business unit.
		return withProduct(transaction, loadAll(transaction, "select PLPC.PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER PLPC, CUSTOMER C, BUSINESSUNIT BU " +
				"where C.CUSTOMER_ID = PLPC.CUSTOMER_ID and BU.BUSINESSUNIT_ID = C.DEFAULTBUSINESSUNIT_ID and BU.PLANT_ID = ? " +
				"and ? between PLPC.DATEACTIVE and PLPC.DATEINACTIVE order by PLPC.CUSTOMER_ID, PLPC.PRODUCT_ID", plantID, today()));
	}

	/**
	 * Writes the prices valid on the date of the rows active on it of the customers with a
	 * number from minCustomerNumber through maxCustomerNumber (of the business unit, when given,
	 * > 0) as parameters of the customer price report: per row its customer, product, size,
	 * finishing method and its wash, rent, replacement and sales prices. The key of the
	 * parameters.
	 */
	public long createReportParamsForCustomerPrices(ProxyCallbackProgressListener progressListener, Transaction aTransaction, Date useDate, long minCustomerNumber,
			long maxCustomerNumber, long businessUnitID) throws ServerArchipelException
	{
		long reportParamID;
		try
		{
			// The report key comes from the sequence SEQ_REPORTPARAM. When it cannot be obtained,
			// the handler is called and -1 is returned without writing anything.
			reportParamID = getSequenceNextVal(aTransaction.getConnection(), "SEQ_REPORTPARAM");
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			return -1;
		}
		ArrayList<ProductListPerCustomer> rows = loadAll(aTransaction, "select PLPC.PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER PLPC, CUSTOMER C " +
				"where C.CUSTOMER_ID = PLPC.CUSTOMER_ID and C.CUSTOMERNUMBER between ? and ? and ? between PLPC.DATEACTIVE and PLPC.DATEINACTIVE" +
				(businessUnitID > 0 ? " and C.DEFAULTBUSINESSUNIT_ID = " + businessUnitID : "") + " order by C.CUSTOMERNUMBER, PLPC.PRODUCT_ID",
				minCustomerNumber, maxCustomerNumber, useDate);
		// The progress bar is sized to the number of rows before the loop and moved once per row.
		if (progressListener != null)
			progressListener.setNoOfUnitsBar(rows.size());
		int sequence = 0;
		for (ProductListPerCustomer plpc : rows)
		{
			// Frequency -1 selects the normal rent price. Price and discount lists are fetched for
			// the row's customer on every iteration.
			getAllPricesForPlpc(aTransaction, plpc, useDate, -1);
			// The sequence numbers run from 1 in row order. NUMBER_VALUE holds the row's key;
			// NUMBER1 to NUMBER4 hold customer, product, size and finishing method. NUMBER5 to
			// NUMBER8 hold the prices of types 1 to 4, NULL where there is none.
			execute(aTransaction, "insert into REPORTPARAM (REPORTPARAM_ID, SEQUENCENUMBER, NUMBER_VALUE, NUMBER1_VALUE, NUMBER2_VALUE, NUMBER3_VALUE, " +
					"NUMBER4_VALUE, NUMBER5_VALUE, NUMBER6_VALUE, NUMBER7_VALUE, NUMBER8_VALUE, DATE_VALUE) values (" + getParams(12) + ")",
					reportParamID, ++sequence, plpc.getID(), plpc.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(),
					plpc.getFinishingMethod().getID(), priceOrNull(plpc, 1), priceOrNull(plpc, 2), priceOrNull(plpc, 3), priceOrNull(plpc, 4), useDate);
			if (progressListener != null)
				progressListener.incrementBar();
		}
		return reportParamID;
	}

	private static Double priceOrNull(ProductListPerCustomer plpc, int type)
	{
		// A missing current price is written as NULL rather than 0.
		GenericPrice price = plpc.getCurrentPrice(type);
		return price == null ? null : Double.valueOf(price.getPrice());
	}

	/**
	 * Gives the row the delivery days of its customer (its days of delivery for the type of
	 * merchandise of the product); with numMinimum > 0 also that minimum quantity.
	 */
	public void copyProductDeliveryDaysFromCustomer(Transaction aTransaction, long plpcId, int numMinimum) throws ServerArchipelException
	{
		// The row's delivery days are deleted first, so the copy replaces them instead of adding
		// to them.
		execute(aTransaction, "delete from PLPCDELIVERYDAY where PRODUCTLISTPERCUSTOMER_ID = ?", plpcId);
		// Only the customer's days for the product's type of merchandise are copied, each without
		// a scheme.
		execute(aTransaction, "insert into PLPCDELIVERYDAY (PRODUCTLISTPERCUSTOMER_ID, DAY_ID, DELIVERYSCHEME_ID, SYSTEMUSER_ID, TIMESTAMP) " +
				"select distinct PLPC.PRODUCTLISTPERCUSTOMER_ID, CDD.DAY_ID, null, ?, ? from PRODUCTLISTPERCUSTOMER PLPC, PRODUCT P, CUSTOMERDELIVERYDAY CDD " +
				"where PLPC.PRODUCTLISTPERCUSTOMER_ID = ? and P.PRODUCT_ID = PLPC.PRODUCT_ID and CDD.CUSTOMER_ID = PLPC.CUSTOMER_ID " +
				"and CDD.TYPEOFMERCHADISE = P.TYPEOFMERCHANDISE", aTransaction.getSysUserID(), new Timestamp(System.currentTimeMillis()), plpcId);
		// The minimum quantity is set without a new user or timestamp.
		if (numMinimum > 0)
			execute(aTransaction, "update PRODUCTLISTPERCUSTOMER set MINIMUMQUANTITY = ? where PRODUCTLISTPERCUSTOMER_ID = ?", numMinimum, plpcId);
	}

	/**
	 * Whether the customer has, in the period, a row of the product and size with another
	 * finishing method (than the given one and row) whose inventory washings are billed on the
	 * soil count.
	 */
	public boolean existsAnotherFinMethodForInvWashBasedOnSoil(Transaction aTransaction, long customerId, long productId, long sizeDefinitionId,
			long currentFinishingMethodId, Date fromDate, Date toDate, long plpcID) throws ServerArchipelException
	{
		// The other rows are compared by period overlap; the current finishing method and the row
		// itself are excluded.
		return exists(aTransaction, "select 1 from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? " +
				"and FINISHINGMETHOD_ID <> ? and PRODUCTLISTPERCUSTOMER_ID <> ? and INVWASHBASEDONSOIL = 'Y' and DATEACTIVE <= ? and DATEINACTIVE >= ?",
				customerId, productId, sizeDefinitionId, currentFinishingMethodId, plpcID, toDate, fromDate);
	}

	/**
	 * Whether the customer's row of the product, size and finishing method active today is
	 * customer related.
	 */
	public boolean getPLPCCustomerRelated(Transaction aTransaction, long customerID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException
	{
		long id = findActiveID(aTransaction, today(), customerID, productID, sizeID, finishingMethodID);
		// No active row and a NULL flag both give false.
		return id != -1 && "Y".equals(selectFirst(aTransaction, "select CUSTOMERRELATED from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = ?", id));
	}

	/**
	 * The sort address at the plant of the customer's row of the product, size and finishing
	 * method active today; "" when there is none.
	 */
	public String getSortAddressPerCustProdSizeFmForOutscanScreen(Transaction aTransaction, long customerID, long productID, long sizeDefinitionID,
			long finishingMethodID, long plantID) throws ServerArchipelException
	{
		long id = findActiveID(aTransaction, today(), customerID, productID, sizeDefinitionID, finishingMethodID);
		// No active row and no address both give "".
		String sortAddress = id == -1 ? null : getSortAddressForPlpcIdAndPlantId(aTransaction, id, plantID);
		return sortAddress == null ? "" : sortAddress;
	}

	/**
	 * Whether the customer's rows of the product and size active on the date (other than the
	 * excluded one) are coded uniquely; true when there is none.
	 */
	public boolean isPLPCCodeUniquely(Transaction aTransaction, Date receiptDate, long customerId, long productId, long sizeDefinitionID, long plpcIDexclude)
			throws ServerArchipelException
	{
		// The query looks for an active row of the combination that is not coded uniquely, and
		// finding none means true. A NULL flag fails the "<> 'Y'" test, so it does not count
		// against the result.
		return !exists(aTransaction, "select 1 from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? " +
				"and PRODUCTLISTPERCUSTOMER_ID <> ? and ? between DATEACTIVE and DATEINACTIVE and CODEUNIQUELY <> 'Y'",
				customerId, productId, sizeDefinitionID, plpcIDexclude, receiptDate);
	}

	/**
	 * The start of the first row of the customer for the product, size and finishing method that
	 * starts after the date; null when there is none.
	 */
	public Date getStartDateForNextActivePlpc(Transaction aTransaction, long customerID, long productID, long sizeDefinitionID, long finishingMethodID,
			Date contractEndDate) throws ServerArchipelException
	{
		// min always yields one row, which is NULL when nothing starts after the date, so
		// selectFirst then returns null.
		return (Date) selectFirst(aTransaction, "select min(DATEACTIVE) from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and PRODUCT_ID = ? " +
				"and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? and DATEACTIVE > ?", customerID, productID, sizeDefinitionID, finishingMethodID,
				contractEndDate);
	}

	/**
	 * The rows of the customer active on the date that a product conversion can convert to or
	 * from: of the product, size and finishing method (each any, when it is 0 or less), not
	 * converted yet, each loaded with its product.
	 */
	public ArrayList getCollectionForProductConversion(Transaction aTransaction, long customerID, long productID, long sizeDefinitionID, long finishingMethodID,
			Date receiptDate) throws ServerArchipelException
	{
		// Only rows without a product conversion are offered. The three optional filters are
		// literals.
		return withProduct(aTransaction, loadAll(aTransaction, "select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? " +
				"and ? between DATEACTIVE and DATEINACTIVE and PRODUCTCONVERSION_ID is null" +
				(productID > 0 ? " and PRODUCT_ID = " + productID : "") + (sizeDefinitionID > 0 ? " and SIZEDEFINITION_ID = " + sizeDefinitionID : "") +
				(finishingMethodID > 0 ? " and FINISHINGMETHOD_ID = " + finishingMethodID : "") + " order by PRODUCT_ID, SIZEDEFINITION_ID",
				customerID, receiptDate));
	}

	/**
	 * The customer's row of the product and size active on the date with the highest image care
	 * (of uniquely coded rows only with uniqueCodeRelevant), loaded; null when there is none.
	 */
	public ProductListPerCustomer getProductListPerCustomerWithMaxImageCare(Transaction aTransaction, Date useDate, long customerID, long productID,
			long sizeDefinitionID, boolean refreshLifespanOfClothing, boolean uniqueCodeRelevant) throws ServerArchipelException
	{
		// Rows without image care count as 0, and ties go to the lowest key.
		return loadFirst(aTransaction, "select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and PRODUCT_ID = ? " +
				"and SIZEDEFINITION_ID = ? and ? between DATEACTIVE and DATEINACTIVE" + (uniqueCodeRelevant ? " and CODEUNIQUELY = 'Y'" : "") +
				" order by coalesce(IMAGECARE, 0) desc, PRODUCTLISTPERCUSTOMER_ID", customerID, productID, sizeDefinitionID, useDate);
	}

	/**
	 * The specific put up type of the customer's row active on the date; 0 when it has none.
	 */
	public int getSpecificPutUpTypeByPLPC(Transaction aTransaction, Date useDate, long customerID, long productID, long sizeDefinitionID, long finishingMethodID)
			throws ServerArchipelException
	{
		long id = findActiveID(aTransaction, useDate, customerID, productID, sizeDefinitionID, finishingMethodID);
		return id == -1 ? 0 : selectInt(aTransaction, 0, "select SPECIFICPUTUPTYPE from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = ?", id);
	}

	/**
	 * The specific put up type of the row, else the put up type of its product at the plant of
	 * the product (PLANTPRODUCTSETTINGS); 0 when there is none.
	 */
	public int getSpecificPutUpTypeByPLPC(Transaction aTransaction, ProductListPerCustomer plpc, long productID) throws ServerArchipelException
	{
		// The row's own put up type is read again from the table; 0 or NULL falls back to the
		// plant settings. For example, with settings at plants 2 (type 3) and 5 (type 1), a row
		// without a put up type gives 3, because the lowest plant id comes first.
		int putUpType = plpc == null ? 0 : selectInt(aTransaction, 0, "select SPECIFICPUTUPTYPE from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = ?",
				plpc.getID());
		if (putUpType > 0)
			return putUpType;
		return selectInt(aTransaction, 0, "select PUTUPTYPE from PLANTPRODUCTSETTINGS where PRODUCT_ID = ? and PUTUPTYPE is not null order by PLANT_ID", productID);
	}

	/**
	 * Gives the rows of the product of the customers of the plant (by their default business
	 * unit) the put up type and washing process of the plant's settings of the product.
	 */
	public void updateForPlantSpecificSettings(Transaction aTransaction, long plantID, long productID, int putUpType, long washingProcessID)
			throws ServerArchipelException
	{
		// A washing process of 0 or less is written as NULL.
		execute(aTransaction, "update PRODUCTLISTPERCUSTOMER set SPECIFICPUTUPTYPE = ?, WASHINGPROCESS_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where PRODUCT_ID = ? and CUSTOMER_ID in (select C.CUSTOMER_ID from CUSTOMER C, BUSINESSUNIT BU where C.DEFAULTBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID " +
				"and BU.PLANT_ID = ?)", putUpType, washingProcessID > 0 ? Long.valueOf(washingProcessID) : null, aTransaction.getSysUserID(),
				new Timestamp(System.currentTimeMillis()), productID, plantID);
	}

	/**
	 * The row of the customer of the wearer of the (non pool) unique item for its product, size
	 * and finishing method active today, loaded; null when there is none.
	 */
	public PersistentObject getPLPCForNonPoolItem(Transaction anATransaction, long uniqueItemID, long productID, long sizeID, long finishingMethodID)
			throws ServerArchipelException
	{
		// The customer is found through the item's wearer inventory, employment and wearer.
		long customerID = selectLong(anATransaction, -1, "select W.CUSTOMER_ID from UNIQUEITEMNONPOOL UINP, WEARERINVENTORY WI, WEAREREMPLOYMENT WE, WEARER W " +
				"where UINP.UNIQUEITEM_ID = ? and UINP.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID and WI.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID " +
				"and WE.WEARER_ID = W.WEARER_ID", uniqueItemID);
		if (customerID == -1)
			return null;
		return getProductListPerCustomerLoadInfo(anATransaction, today(), customerID, productID, sizeID, finishingMethodID);
	}

	/**
	 * The delivery scheme that delivers most often (the lowest frequency in weeks) of the
	 * standard delivery lines to the distribution point of the customer's row of the product,
	 * size and finishing method active on the date; -1 when there is none.
	 */
	public long getHighestFreqDeliverySchemeIdFromSdl(Transaction anATransaction, long customerId, long distributionPointID, Date useDate, long productId,
			long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException
	{
		long id = findActiveID(anATransaction, useDate, customerId, productId, sizeDefinitionID, finishingMethodID);
		if (id == -1)
			return -1;
		// The lowest frequency wins, and ties go to the lowest scheme key.
		return selectLong(anATransaction, -1, "select DS.DELIVERYSCHEME_ID from STANDARDDELIVERYLINE SDL, PRODUCTLISTPERDISTRIBPOINT PLPDP, DELIVERYSCHEME DS " +
				"where SDL.PRODUCTLISTPERCUSTOMER_ID = ? and SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID " +
				"and PLPDP.DISTRIBUTIONPOINT_ID = ? and ? between SDL.DATEACTIVE and SDL.DATEINACTIVE and DS.DELIVERYSCHEME_ID = SDL.DELIVERYSCHEME_ID " +
				"order by DS.FREQUENCY, DS.DELIVERYSCHEME_ID", id, distributionPointID, useDate);
	}

	/**
	 * Looks up the current prices of every row active today (fillPrices); a fault of a price
	 * list shows as an error.
	 */
	public void testAllPrices(Transaction aTransaction) throws Exception
	{
		// The lists are fetched once per customer and cached in the map; the rows come ordered by
		// customer. Any exception from a lookup ends the run.
		HashMap<Long, HashMap[]> listsPerCustomer = new HashMap<Long, HashMap[]>();
		for (ProductListPerCustomer plpc : loadAll(aTransaction, "select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER " +
				"where ? between DATEACTIVE and DATEINACTIVE order by CUSTOMER_ID", today()))
		{
			HashMap[] lists = listsPerCustomer.get(Long.valueOf(plpc.getCustomer().getID()));
			if (lists == null)
			{
				lists = new HashMap[] { getAllPricelists(aTransaction, plpc.getCustomer(), today()), getAllDiscountlists(aTransaction, plpc.getCustomer(), today()) };
				listsPerCustomer.put(Long.valueOf(plpc.getCustomer().getID()), lists);
			}
			fillPrices(aTransaction, plpc, lists[0], lists[1], today(), false, 0, false);
		}
	}

	/**
	 * The products of the customer's rows active today for a hand held device, one line each:
	 * product id, code, size id, size code, finishing method id, custom code, custom description
	 * (separated by ";"); without products not in stock when asked.
	 */
	public StringBuffer getPDAContractProducts(Transaction aTransaction, long customerID, Timestamp stockTimeStamp, long articleGroupId,
			boolean removeNonStockProds) throws ServerArchipelException
	{
		StringBuffer sb = new StringBuffer();
		for (Object[] row : selectRows(aTransaction, "select PLPC.PRODUCT_ID, P.CODE, PLPC.SIZEDEFINITION_ID, SD.CODE, PLPC.FINISHINGMETHOD_ID, " +
				"PLPC.CUSTOMCODE, PLPC.CUSTOMDESCRIPTION from PRODUCTLISTPERCUSTOMER PLPC, PRODUCT P, SIZEDEFINITION SD where PLPC.CUSTOMER_ID = ? " +
				"and ? between PLPC.DATEACTIVE and PLPC.DATEINACTIVE and P.PRODUCT_ID = PLPC.PRODUCT_ID and SD.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID" +
				(articleGroupId > 0 ? " and P.PRODUCTGROUP_ID = " + articleGroupId : "") +
				(removeNonStockProds ? " and exists (select 1 from UNIQUEITEM UI where UI.PRODUCT_ID = PLPC.PRODUCT_ID and UI.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID)" : "") +
				" order by P.CODE, SD.CODE", customerID, today()))
		{
			// Every column is turned into text and joined with ";", with NULL as an empty field,
			// and each row ends with CR LF. A row without a custom code, for example, has two
			// adjacent semicolons where the code would be.
			for (int i = 0; i < row.length; i++)
				sb.append(i == 0 ? "" : ";").append(row[i] == null ? "" : row[i].toString());
			sb.append("\r\n");
		}
		return sb;
	}

	/**
	 * The rows of the customer active on the date for a hand held device, one line each:
	 * product code, size code, finishing method code, fixed rent quantity, minimum quantity
	 * (separated by ";").
	 */
	public StringBuffer getPDAContractCustomer(Transaction aTransaction, long priceListCustomerID, long plantId, long customerID, Date useDate,
			int nofPinsOrderAkonto, long articleGroupId, boolean addCogAndMarquee) throws ServerArchipelException
	{
		StringBuffer sb = new StringBuffer();
		// The date is bound twice: once for the delivery lines' subselect and once for the rows,
		// with the customer between them in the text. Without addCogAndMarquee, rows whose
		// CHARGEWASHESONLYFORCOG is above 0 are left out, with NULL counting as 0.
		for (Object[] row : selectRows(aTransaction, "select P.CODE, SD.CODE, FM.CODE, " +
				"(select coalesce(sum(SDL.FIXEDRENTQUANTITY), 0) from STANDARDDELIVERYLINE SDL where SDL.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID " +
				"and ? between SDL.DATEACTIVE and SDL.DATEINACTIVE), PLPC.MINIMUMQUANTITY " +
				"from PRODUCTLISTPERCUSTOMER PLPC, PRODUCT P, SIZEDEFINITION SD, FINISHINGMETHOD FM where PLPC.CUSTOMER_ID = ? " +
				"and ? between PLPC.DATEACTIVE and PLPC.DATEINACTIVE and P.PRODUCT_ID = PLPC.PRODUCT_ID and SD.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID " +
				"and FM.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID" + (articleGroupId > 0 ? " and P.PRODUCTGROUP_ID = " + articleGroupId : "") +
				(addCogAndMarquee ? "" : " and coalesce(PLPC.CHARGEWASHESONLYFORCOG, 0) = 0") + " order by P.CODE, SD.CODE, FM.CODE",
				useDate, customerID, useDate))
		{
			for (int i = 0; i < row.length; i++)
				sb.append(i == 0 ? "" : ";").append(row[i] == null ? "" : row[i].toString());
			sb.append("\r\n");
		}
		return sb;
	}

	/**
	 * The row with its key references only (loadInfo).
	 */
	public ProductListPerCustomer loadPLPCminInfo(Transaction aTransaction, long plpcID) throws ServerArchipelException
	{
		// Loads every stored column through loadInfo; the references are objects holding only
		// their ids.
		return loadByID(aTransaction, plpcID);
	}

	/**
	 * The delayed even exchange of the customer's row of the product, size and finishing method
	 * active today; 0 when there is none.
	 */
	public int getDelayedEvenExchangeFromPLCP(Transaction aTransaction, long customerID, long productID, long sizeDefinitionID, long finishingMethodID)
			throws ServerArchipelException
	{
		return getDelayedEvenExchangeFromPLCP(aTransaction, customerID, productID, sizeDefinitionID, finishingMethodID, false);
	}

	/**
	 * As above; with useSubscriptionReturnDate of the row active on its last day as well (a row
	 * that ended today counts).
	 */
	public int getDelayedEvenExchangeFromPLCP(Transaction aTransaction, long customerID, long productID, long sizeDefinitionID, long finishingMethodID,
			boolean useSubscriptionReturnDate) throws ServerArchipelException
	{
		// The second lookup uses the day before today, so a row whose last day was yesterday is
		// found when nothing is active today.
		long id = findActiveID(aTransaction, today(), customerID, productID, sizeDefinitionID, finishingMethodID);
		if (id == -1 && useSubscriptionReturnDate)
			id = findActiveID(aTransaction, obvatia.util.ABSUtil.getDatePlusDays(today(), -1), customerID, productID, sizeDefinitionID, finishingMethodID);
		return id == -1 ? 0 : selectInt(aTransaction, 0, "select DELAYEDEVENEXCHANGE from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = ?", id);
	}

	/**
	 * The customer's row of the product active today (the first), for a transaction of the
	 * locker system, loaded; null when there is none.
	 */
	public ProductListPerCustomer getPLPCForLctTransaction(Transaction aTransaction, long customerID, long productID) throws ServerArchipelException
	{
		// Returns the first row active today of any size and finishing method.
		return getProductListPerCustomer(aTransaction, today(), customerID, productID);
	}

	/**
	 * Another row of the customer active today with the short count code (its custom code) than
	 * that of the product, size and finishing method, loaded; null when there is none.
	 */
	public ProductListPerCustomer getPLPCWithSameShortCountCode(Transaction aTransaction, long customerID, String shortCountCode, long productID,
			long sizeDefinitionId, long finishingMethodId) throws ServerArchipelException
	{
		// Rows with the same three keys as the given ones are excluded, whatever their custom
		// code.
		return loadFirst(aTransaction, "select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and CUSTOMCODE = ? " +
				"and ? between DATEACTIVE and DATEINACTIVE and not (PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ?)",
				customerID, shortCountCode, today(), productID, sizeDefinitionId, finishingMethodId);
	}

	/**
	 * Makes the rows of the customer no longer customer related.
	 */
	public void updateCustomerRelated(Transaction aTransaction, long customerID) throws ServerArchipelException
	{
		// All rows of the customer, of any period, are changed.
		execute(aTransaction, "update PRODUCTLISTPERCUSTOMER set CUSTOMERRELATED = 'N', SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ?",
				aTransaction.getSysUserID(), new Timestamp(System.currentTimeMillis()), customerID);
	}

	/**
	 * The row of an invoice line to adjust: active on the date, else the last one before it,
	 * loaded; null when there is none.
	 */
	public ProductListPerCustomer getPLPCForInvoiceLineAdjust(Transaction aTransaction, long customerID, long productId, long sizeDefinitionId,
			long finishingMethodId, Date useDate) throws ServerArchipelException
	{
		return getOldProductListPerCustomer(aTransaction, useDate, customerID, productId, sizeDefinitionId, finishingMethodId);
	}

	/**
	 * The finishing method of the customer's row of the product and size active today: the given
	 * one when the customer has a row of it, else the first by code; -1 when there is none.
	 */
	public long getFinishingMethodForProductSizeFM(Transaction aTransaction, long customerID, long productID, long sizeDefinitionID, long finishingMethodID)
			throws ServerArchipelException
	{
		// The given finishing method is kept only when a row of it is active today, where a "*"
		// row also counts. Otherwise the first finishing method by code is taken.
		if (finishingMethodID > 0 && findActiveID(aTransaction, today(), customerID, productID, sizeDefinitionID, finishingMethodID) != -1)
			return finishingMethodID;
		return getPLPCFinishingMethod(aTransaction, customerID, productID, sizeDefinitionID);
	}

	/**
	 * The two placeholders are the customer and today's date. The trailing space lets callers
	 * append "and ...", and the column order is the one toPSFM reads.
	 */
	private static final String PSFM_SELECT = "select PLPC.PRODUCT_ID, P.CODE, PLPC.SIZEDEFINITION_ID, PLPC.FINISHINGMETHOD_ID, FM.CODE, PLPC.CUSTOMDESCRIPTION " +
			"from PRODUCTLISTPERCUSTOMER PLPC, PRODUCT P, FINISHINGMETHOD FM where PLPC.CUSTOMER_ID = ? and ? between PLPC.DATEACTIVE and PLPC.DATEINACTIVE " +
			"and P.PRODUCT_ID = PLPC.PRODUCT_ID and FM.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID ";

	private static DTOSelectProductSizeFinMethod toPSFM(Object[] row)
	{
		// The indexes follow PSFM_SELECT: product id and code, size id, finishing method id and
		// code, then the custom description used as the product description.
		DTOSelectProductSizeFinMethod dto = new DTOSelectProductSizeFinMethod();
		dto.setProductID(((Number) row[0]).longValue());
		dto.setProductCode((String) row[1]);
		dto.setSizeID(((Number) row[2]).longValue());
		dto.setFinishingMethodID(((Number) row[3]).longValue());
		dto.setFinishingMethodCode((String) row[4]);
		dto.setProductDescription((String) row[5]);
		return dto;
	}

	/**
	 * The product, size and finishing method of the customer's row active today whose short code
	 * (custom code) is the code; null when none or several are.
	 */
	public DTOSelectProductSizeFinMethod getPSFMForExactMatchingShortCode(Transaction aTransaction, long customerID, String shortCode) throws ServerArchipelException
	{
		ArrayList<Object[]> rows = selectRows(aTransaction, PSFM_SELECT + "and PLPC.CUSTOMCODE = ?", customerID, today(), shortCode);
		// Exactly one match is needed. Two rows with the same short code give null, just as none
		// do.
		return rows.size() == 1 ? toPSFM(rows.get(0)) : null;
	}

	/**
	 * The products, sizes and finishing methods of the customer's rows active today whose short
	 * code (custom code) begins with the code.
	 */
	public ArrayList getAllPSFMForShortCode(Transaction aTransaction, long customerID, String shortCode) throws ServerArchipelException
	{
		ArrayList result = new ArrayList();
		// "%" is appended for LIKE, so any "%" or "_" inside the code also acts as a wildcard.
		for (Object[] row : selectRows(aTransaction, PSFM_SELECT + "and PLPC.CUSTOMCODE like ? order by PLPC.CUSTOMCODE", customerID, today(), shortCode + "%"))
			result.add(toPSFM(row));
		return result;
	}

	/**
	 * The finishing methods of the customer's rows of the product and size (else the size "*")
	 * active today, by code; of washed rows only (billing method other than sales) with
	 * onlyWashed.
	 */
	public ArrayList<FinishingMethod> getPLPCFinishingMethods(Transaction aTransaction, long customerID, long productId, long sizeDefinitionId, boolean onlyWashed)
			throws ServerArchipelException
	{
		ArrayList<FinishingMethod> result = new ArrayList<FinishingMethod>();
		// Both the asked size and "*" are included at once, and distinct collapses duplicates.
		for (Object[] row : selectRows(aTransaction, "select distinct FM.FINISHINGMETHOD_ID, FM.CODE from PRODUCTLISTPERCUSTOMER PLPC, FINISHINGMETHOD FM " +
				"where PLPC.CUSTOMER_ID = ? and PLPC.PRODUCT_ID = ? and PLPC.SIZEDEFINITION_ID in (?, ?) and ? between PLPC.DATEACTIVE and PLPC.DATEINACTIVE " +
				"and FM.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID" + (onlyWashed ? " and PLPC.BILLINGMETHOD <> 4" : "") + " order by FM.CODE",
				customerID, productId, sizeDefinitionId, pdSizeDefinition.getSpecialSizeID(aTransaction), today()))
		{
			FinishingMethod fm = new FinishingMethod(((Number) row[0]).longValue());
			// code and descriptions: a line chosen in the box shows its description (correction ticket)
			pdFinishingMethod.loadInfo(aTransaction, fm);
			result.add(fm);
		}
		return result;
	}

	/**
	 * The billing method of the customer's row of the product, size and finishing method active
	 * today; 0 when there is none.
	 */
	public int getPLPCBillingMethod(Transaction aTransaction, long customerID, long productId, long sizeDefinitionId, long finishingMethodId)
			throws ServerArchipelException
	{
		return getPLPCBillingMethod(aTransaction, customerID, productId, sizeDefinitionId, finishingMethodId, today());
	}

	public int getPLPCBillingMethod(Transaction aTransaction, long customerID, long productId, long sizeDefinitionId, long finishingMethodId, Date useDate)
			throws ServerArchipelException
	{
		return getPLPCBillingMethod(aTransaction, customerID, productId, sizeDefinitionId, finishingMethodId, useDate, false);
	}

	/**
	 * As above, active on the date; with forRentRelevantProducts 0 for a row that is not rented
	 * (billing method other than 1).
	 */
	public int getPLPCBillingMethod(Transaction aTransaction, long customerID, long productId, long sizeDefinitionId, long finishingMethodId, Date useDate,
			boolean forRentRelevantProducts) throws ServerArchipelException
	{
		long id = findActiveID(aTransaction, useDate, customerID, productId, sizeDefinitionId, finishingMethodId);
		int billingMethod = id == -1 ? 0 : selectInt(aTransaction, 0, "select BILLINGMETHOD from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = ?", id);
		// With forRentRelevantProducts, any billing method other than 1 becomes 0. No active row
		// gives 0 as well.
		return (forRentRelevantProducts && billingMethod != 1) ? 0 : billingMethod;
	}

	/**
	 * The first size (by code) other than "*" of the customer's rows of the product (and
	 * finishing method, when given, > 0) active today; -1 when there is none.
	 */
	public long getFirstSizeNotStar(Transaction aTransaction, long customerID, long productId, long finishingMethodID) throws ServerArchipelException
	{
		// "*" is excluded here by its code, not by the special size's id.
		return selectLong(aTransaction, -1, "select PLPC.SIZEDEFINITION_ID from PRODUCTLISTPERCUSTOMER PLPC, SIZEDEFINITION SD where PLPC.CUSTOMER_ID = ? " +
				"and PLPC.PRODUCT_ID = ? and ? between PLPC.DATEACTIVE and PLPC.DATEINACTIVE and SD.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID and SD.CODE <> '*'" +
				(finishingMethodID > 0 ? " and PLPC.FINISHINGMETHOD_ID = " + finishingMethodID : "") + " order by SD.CODE", customerID, productId, today());
	}

	/**
	 * The row active today of the rent article type, loaded; null when there is none.
	 */
	public ProductListPerCustomer getPLPCbelongingToRAT(Transaction aTransaction, long rentArticleTypeId) throws ServerArchipelException
	{
		// No ordering is given, so with several active rows any one of them may come back.
		return loadFirst(aTransaction, "select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER where RENTARTICLETYPE_ID = ? " +
				"and ? between DATEACTIVE and DATEINACTIVE", rentArticleTypeId, today());
	}

	/**
	 * How the washings of the row are charged for customer owned goods (0 not, 1 only, ...).
	 */
	public int getPLPCChargeWashOnlyForCog(Transaction aTransaction, long productListPerCustomerId) throws ServerArchipelException
	{
		// 0 also when the row is missing or the column is NULL.
		return selectInt(aTransaction, 0, "select CHARGEWASHESONLYFORCOG from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = ?", productListPerCustomerId);
	}

	/**
	 * As above, of the customer's row of the product, size and finishing method active on the
	 * date; 0 when there is none.
	 */
	public int getPLPCChargeWashOnlyForCog(Transaction aTransaction, Date useDate, long customerId, long productId, long sizeDefinitionId, long finishingMethodId)
			throws ServerArchipelException
	{
		long id = findActiveID(aTransaction, useDate, customerId, productId, sizeDefinitionId, finishingMethodId);
		return id == -1 ? 0 : getPLPCChargeWashOnlyForCog(aTransaction, id);
	}

	/**
	 * The standard delivery line of the row active on the date whose delivery scheme delivers
	 * most often (the lowest frequency in weeks), loaded; null when there is none.
	 */
	public StandardDeliveryLine getMinFrequencyPerPLPC(Transaction aTransaction, long productListPerCustomerId, Date useDate) throws ServerArchipelException
	{
		// The line with the lowest frequency wins, with ties going to the lowest line key. It is
		// then loaded through pdStandardDeliveryLine.
		long id = selectLong(aTransaction, -1, "select SDL.STANDARDDELIVERYLINE_ID from STANDARDDELIVERYLINE SDL, DELIVERYSCHEME DS " +
				"where SDL.PRODUCTLISTPERCUSTOMER_ID = ? and ? between SDL.DATEACTIVE and SDL.DATEINACTIVE and DS.DELIVERYSCHEME_ID = SDL.DELIVERYSCHEME_ID " +
				"order by DS.FREQUENCY, SDL.STANDARDDELIVERYLINE_ID", productListPerCustomerId, useDate);
		if (id == -1)
			return null;
		StandardDeliveryLine sdl = new StandardDeliveryLine(id);
		pdStandardDeliveryLine.loadInfo(aTransaction, sdl);
		return sdl;
	}

	/**
	 * The delivery days of the row for the delivery scheme, else those of the customer (its
	 * delivery days for the type of merchandise of the product).
	 */
	public ArrayList loadDeliveryDaysPerDeliveryScheme(Transaction aTransaction, long plpcID, long deliverySchemeID, long customerID) throws ServerArchipelException
	{
		ArrayList result = new ArrayList();
		ArrayList<Object[]> rows = selectRows(aTransaction, "select D.DAY_ID, D.DAYNUMBER from PLPCDELIVERYDAY PD, DAY D where PD.PRODUCTLISTPERCUSTOMER_ID = ? " +
				"and PD.DELIVERYSCHEME_ID = ? and D.DAY_ID = PD.DAY_ID order by D.DAYNUMBER", plpcID, deliverySchemeID);
		// The customer's days for the product's type of merchandise are used only when the row has
		// no days for the scheme.
		if (rows.isEmpty())
			rows = selectRows(aTransaction, "select distinct D.DAY_ID, D.DAYNUMBER from CUSTOMERDELIVERYDAY CDD, DAY D, PRODUCTLISTPERCUSTOMER PLPC, PRODUCT P " +
					"where CDD.CUSTOMER_ID = ? and PLPC.PRODUCTLISTPERCUSTOMER_ID = ? and P.PRODUCT_ID = PLPC.PRODUCT_ID " +
					"and CDD.TYPEOFMERCHADISE = P.TYPEOFMERCHANDISE and D.DAY_ID = CDD.DAY_ID order by D.DAYNUMBER", customerID, plpcID);
		for (Object[] row : rows)
		{
			DeliveryDay day = new DeliveryDay(((Number) row[0]).longValue());
			// The day number is stored as a byte.
			day.setDayNumber(((Number) row[1]).byteValue());
			result.add(day);
		}
		return result;
	}

	/**
	 * Sets the delivery scheme of the delayed even exchange of the row.
	 */
	public void updateDeeDeliveryScheme(Transaction aTransaction, long productListPerCustomerId, long deliverySchemeId) throws ServerArchipelException
	{
		// A scheme of 0 or less is written as NULL.
		execute(aTransaction, "update PRODUCTLISTPERCUSTOMER set DEEDELIVERYSCHEME_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTLISTPERCUSTOMER_ID = ?",
				deliverySchemeId > 0 ? Long.valueOf(deliverySchemeId) : null, aTransaction.getSysUserID(), new Timestamp(System.currentTimeMillis()),
				productListPerCustomerId);
	}

	/**
	 * Whether the customer's row of the product and size (any finishing method) active on the
	 * date is sold automatically.
	 */
	public boolean isAutomaticSales(Transaction aTransaction, long customerId, long productId, long sizeDefinitionId, Date useDate) throws ServerArchipelException
	{
		// -1 lets any finishing method match.
		long id = findActiveID(aTransaction, useDate, customerId, productId, sizeDefinitionId, -1L);
		return id != -1 && "Y".equals(selectFirst(aTransaction, "select AUTOMATICSALES from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = ?", id));
	}

	/**
	 * The other rows of the customer of the row active today (narrowed by the selection
	 * criteria), each loaded with its product.
	 */
	public ArrayList getAllOtherPLPCs(Transaction aTransaction, long plpcId, SelectionCriteria selectionCriteria) throws ServerArchipelException
	{
		// Criteria text made only of blanks counts as none, and then no criteria are bound.
		String where = selectionCriteria == null ? null : getSQLWhere(selectionCriteria);
		boolean withWhere = where != null && where.trim().length() > 0;
		// The customer comes from the given row through a subselect, and the row itself is
		// excluded. plpcId fills both placeholders.
		return withProduct(aTransaction, loadAllWithCriteria(aTransaction, "select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = " +
				"(select CUSTOMER_ID from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = ?) and PRODUCTLISTPERCUSTOMER_ID <> ? " +
				"and ? between DATEACTIVE and DATEINACTIVE" + (withWhere ? " and " + where : "") +
				" order by PRODUCT_ID, SIZEDEFINITION_ID", withWhere ? selectionCriteria : null, plpcId, plpcId, today()));
	}

	/**
	 * Sets the charge of the excess of the rows (their ids).
	 */
	public void updateChargeExcess(Transaction aTransaction, int chargeExcess, ArrayList subscriptionRentalPLPCs) throws ServerArchipelException
	{
		if (subscriptionRentalPLPCs == null)
			return;
		// Each element is either a row or a bare key; either way, that key's row is updated.
		for (Object o : subscriptionRentalPLPCs)
			execute(aTransaction, "update PRODUCTLISTPERCUSTOMER set CHARGEEXCESS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTLISTPERCUSTOMER_ID = ?",
					chargeExcess, aTransaction.getSysUserID(), new Timestamp(System.currentTimeMillis()),
					o instanceof ProductListPerCustomer ? ((ProductListPerCustomer) o).getID() : ((Number) o).longValue());
	}

	/**
	 * The delivery history of rows (the selection criteria on their fields): per row, each loaded
	 * with its product, the rows of the customer in the order of their periods.
	 */
	public ArrayList getPLPCDeliveryHistory(Transaction aTransaction, SelectionCriteria selectionCriteria) throws ServerArchipelException
	{
		String where = selectionCriteria == null ? null : getSQLWhere(selectionCriteria);
		boolean withWhere = where != null && where.trim().length() > 0;
		// With no criteria, every row of every customer is loaded.
		return withProduct(aTransaction, loadAllWithCriteria(aTransaction, "select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER" +
				(withWhere ? " where " + where : "") + " order by CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, DATEACTIVE", withWhere ? selectionCriteria : null));
	}

	/**
	 * The custom bundle size of the customer's row of the product, size and finishing method
	 * active today; 0 when there is none.
	 */
	public int getBundleSize(Transaction aTransaction, long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException
	{
		long id = findActiveID(aTransaction, today(), customerID, productID, sizeDefinitionID, finishingMethodID);
		// 0 also when the bundle size is NULL.
		return id == -1 ? 0 : selectInt(aTransaction, 0, "select CUSTOMBUNDLESIZE from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = ?", id);
	}

	/**
	 * The rows of the customer active on the date processed by the business unit (when given,
	 * > 0), each loaded with its product.
	 */
	public ArrayList getAllActiveProductListPerCustomerPerDate(Transaction aTransaction, long customerID, Date checkDate, long businessUnitID)
			throws ServerArchipelException
	{
		// The shorter variants pass -1, false, -1 and false, meaning no filter for what they lack.
		return getAllActiveProductListPerCustomerPerDate(aTransaction, customerID, checkDate, businessUnitID, -1L);
	}

	/**
	 * As above, of the rows delivered to the distribution point (when given, > 0).
	 */
	public ArrayList getAllActiveProductListPerCustomerPerDate(Transaction aTransaction, long customerID, Date checkDate, long businessUnitID,
			long distributionPointID) throws ServerArchipelException
	{
		return getAllActiveProductListPerCustomerPerDate(aTransaction, customerID, checkDate, businessUnitID, distributionPointID, false);
	}

	public ArrayList getAllActiveProductListPerCustomerPerDate(Transaction aTransaction, long customerID, Date checkDate, long businessUnitID,
			long distributionPointID, boolean excludeTypeOfMerchandise3) throws ServerArchipelException
	{
		return getAllActiveProductListPerCustomerPerDate(aTransaction, customerID, checkDate, businessUnitID, distributionPointID, excludeTypeOfMerchandise3, -1);
	}

	public ArrayList getAllActiveProductListPerCustomerPerDate(Transaction aTransaction, long customerID, Date checkDate, long businessUnitID,
			long distributionPointID, boolean excludeTypeOfMerchandise3, int billingMethodToSkip) throws ServerArchipelException
	{
		return getAllActiveProductListPerCustomerPerDate(aTransaction, customerID, checkDate, businessUnitID, distributionPointID, excludeTypeOfMerchandise3,
				billingMethodToSkip, false);
	}

	/**
	 * As above, without the products of type of merchandise 3 when asked, without the rows of the
	 * billing method to skip (when given, > 0); delivered to the distribution point by standard
	 * delivery lines, or with addRentalQuantityAdjustments also by rental quantity adjustments.
	 */
	public ArrayList getAllActiveProductListPerCustomerPerDate(Transaction aTransaction, long customerID, Date checkDate, long businessUnitID,
			long distributionPointID, boolean excludeTypeOfMerchandise3, int billingMethodToSkip, boolean addRentalQuantityAdjustments)
			throws ServerArchipelException
	{
		StringBuilder sql = new StringBuilder("select PLPC.PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER PLPC, PRODUCT P where PLPC.CUSTOMER_ID = ? " +
				"and ? between PLPC.DATEACTIVE and PLPC.DATEINACTIVE and P.PRODUCT_ID = PLPC.PRODUCT_ID");
		if (businessUnitID > 0)
			sql.append(" and exists (select 1 from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG where CA.CUSTOMER_ID = PLPC.CUSTOMER_ID and CA.ACTIVITY_ID = PG.ACTIVITY_ID " +
					"and PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID and CA.PROCESSBUSINESSUNIT_ID = ").append(businessUnitID).append(")");
		if (excludeTypeOfMerchandise3)
			sql.append(" and P.TYPEOFMERCHANDISE <> 3");
		if (billingMethodToSkip > 0)
			sql.append(" and PLPC.BILLINGMETHOD <> ").append(billingMethodToSkip);
		// The parentheses keep the "or" of the two exists tests inside the distribution point
		// condition, so the customer, date and other filters still apply to both.
		if (distributionPointID > 0)
		{
			sql.append(" and (exists (select 1 from STANDARDDELIVERYLINE SDL, PRODUCTLISTPERDISTRIBPOINT PLPDP where SDL.PRODUCTLISTPERCUSTOMER_ID = " +
					"PLPC.PRODUCTLISTPERCUSTOMER_ID and SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID and PLPDP.DISTRIBUTIONPOINT_ID = ")
					.append(distributionPointID).append(")");
			// Rental quantity adjustments match on the row's product and size, not on its
			// finishing method.
			if (addRentalQuantityAdjustments)
				sql.append(" or exists (select 1 from RENTALQTYADJUSTMENT RQA, PRODUCTLISTPERDISTRIBPOINT PLPDP where RQA.PRODUCTLISTPERDISTRIBPOINT_ID = " +
						"PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID and PLPDP.DISTRIBUTIONPOINT_ID = ").append(distributionPointID)
						.append(" and PLPDP.PRODUCT_ID = PLPC.PRODUCT_ID and PLPDP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID)");
			sql.append(")");
		}
		sql.append(" order by P.CODE");
		// Only the customer and the date are bound; all other filters are literals.
		return withProduct(aTransaction, loadAll(aTransaction, sql.toString(), customerID, checkDate));
	}

	/**
	 * The customer's row of the product, size and finishing method active today, for the web
	 * portal, loaded with its product; null when there is none.
	 */
	public ProductListPerCustomer loadPLPForWeb(Transaction aTransaction, long customerID, long productId, long sizeDefinitionId, long finishingMethodId)
			throws ServerArchipelException
	{
		ProductListPerCustomer plpc = getProductListPerCustomerLoadInfo(aTransaction, today(), customerID, productId, sizeDefinitionId, finishingMethodId);
		if (plpc != null)
		{
			// withProduct works on lists, so the single row is wrapped in one.
			ArrayList one = new ArrayList();
			one.add(plpc);
			withProduct(aTransaction, one);
		}
		return plpc;
	}

	/**
	 * The custom code and description of the customer's row active on the date: { code,
	 * description }; empty when there is none.
	 */
	public ArrayList getCustomDescriptions(Transaction aTransaction, Date useDate, long customerID, long productId, long sizeDefinitionId, long finishingMethodId)
			throws ServerArchipelException
	{
		ArrayList result = new ArrayList();
		long id = findActiveID(aTransaction, useDate, customerID, productId, sizeDefinitionId, finishingMethodId);
		// The list holds the code and then the description, nulls included, or nothing when no row
		// is active.
		if (id != -1)
			for (Object[] row : selectRows(aTransaction, "select CUSTOMCODE, CUSTOMDESCRIPTION from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = ?", id))
			{
				result.add(row[0]);
				result.add(row[1]);
			}
		return result;
	}

	/**
	 * The values of the customer's last row of the product to give a row created by a stock
	 * take: { billing method, changes per week ("Y"/"N"), soil count method, season type id };
	 * empty when the customer never had the product.
	 */
	public ArrayList getDefaultValuesForStockTakeInsert(Transaction aTransaction, long customerID, long productId) throws ServerArchipelException
	{
		ArrayList result = new ArrayList();
		// Rows are sorted by end date, latest first, and the loop stops after the first, so the
		// row that ends last gives the values.
		for (Object[] row : selectRows(aTransaction, "select BILLINGMETHOD, CHANGESPERWEEK, SOILCOUNTMETHOD, SEASONTYPE_ID from PRODUCTLISTPERCUSTOMER " +
				"where CUSTOMER_ID = ? and PRODUCT_ID = ? order by DATEINACTIVE desc", customerID, productId))
		{
			for (Object value : row)
				result.add(value);
			break;
		}
		return result;
	}

	/**
	 * The billing method of the customer's row of the product in the size (else "*") active
	 * today, any finishing method; 0 when there is none.
	 */
	public int getPLPCBillingMethodForSizeStar(Transaction aTransaction, long customerID, long productId, long sizeDefinitionId) throws ServerArchipelException
	{
		long id = findActiveID(aTransaction, today(), customerID, productId, sizeDefinitionId, -1L);
		// -1 lets any finishing method match, and the "*" fallback applies.
		return id == -1 ? 0 : selectInt(aTransaction, 0, "select BILLINGMETHOD from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = ?", id);
	}

	/**
	 * The rows of the customer active today that are rented and coded uniquely, for the first
	 * upload to a garment dispenser, each loaded with its product.
	 */
	public ArrayList getPLPCForGDABSStandardInitialUpload(Transaction aTransaction, long customerID) throws ServerArchipelException
	{
		return withProduct(aTransaction, loadAll(aTransaction, "select PLPC.PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER PLPC, PRODUCT P " +
				"where PLPC.CUSTOMER_ID = ? and ? between PLPC.DATEACTIVE and PLPC.DATEINACTIVE and PLPC.CODEUNIQUELY = 'Y' and P.PRODUCT_ID = PLPC.PRODUCT_ID " +
				"order by P.CODE", customerID, today()));
	}

	/**
	 * The pool products (type of merchandise 1) of the customer's rows active today, with code and
	 * description in the language.
	 */
	public ArrayList<Product> getAllActivePoolProductsPerCustomer(Transaction aTransaction, long customerID, long languageID) throws ServerArchipelException
	{
		ArrayList<Product> result = new ArrayList<Product>();
		// The pool filter runs in Java on the products from getAllProductsPerCustomer, which are
		// active today and of any budget relevance.
		for (Object o : getAllProductsPerCustomer(aTransaction, customerID, languageID, true, false))
		{
			Product p = (Product) o;
			if (p.getTypeOfMerchandise() == 1)
				result.add(p);
		}
		return result;
	}

	/**
	 * The delivery days of the row (else of the customer's active row of the product and size
	 * other than the excluded one) active on the date.
	 */
	public ArrayList loadActiveDeliveryDays(Connection con, long plpcID, Date useDate, long customerID, long productId, long sizeDefinitionId,
			long finishingMethodID) throws ServerArchipelException
	{
		ArrayList result = new ArrayList();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// A day counts when it belongs to the given row, or to any row with the same four
			// keys, provided that row is active on the date.
			stmt = con.prepareStatement("select D.DAY_ID, D.DAYNUMBER from PLPCDELIVERYDAY PD, DAY D, PRODUCTLISTPERCUSTOMER PLPC " +
					"where PD.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID and D.DAY_ID = PD.DAY_ID and ? between PLPC.DATEACTIVE and PLPC.DATEINACTIVE " +
					"and (PLPC.PRODUCTLISTPERCUSTOMER_ID = ? or (PLPC.CUSTOMER_ID = ? and PLPC.PRODUCT_ID = ? and PLPC.SIZEDEFINITION_ID = ? and PLPC.FINISHINGMETHOD_ID = ?)) " +
					"order by D.DAYNUMBER");
			stmt.setDate(1, useDate);
			stmt.setLong(2, plpcID);
			stmt.setLong(3, customerID);
			stmt.setLong(4, productId);
			stmt.setLong(5, sizeDefinitionId);
			stmt.setLong(6, finishingMethodID);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				// Duplicate day numbers coming from several rows are skipped.
				if (Day.containsDay(result, rs.getInt(2)))
					continue;
				DeliveryDay day = new DeliveryDay(rs.getLong(1));
				day.setDayNumber(rs.getByte(2));
				result.add(day);
			}
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Gives the customer's rows active today of the products owned by the plant the business
	 * unit as rent business unit.
	 */
	public void updateRentBUFromPLPC(Transaction aTransaction, long customerID, long ownerPlantId, long businessUnit) throws ServerArchipelException
	{
		// The exists test checks only that the business unit belongs to ownerPlantId. So either
		// every row of the customer active today gets the unit, or none does.
		execute(aTransaction, "update PRODUCTLISTPERCUSTOMER set RENTBUSINESSUNIT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ? " +
				"and ? between DATEACTIVE and DATEINACTIVE and exists (select 1 from BUSINESSUNIT BU where BU.BUSINESSUNIT_ID = ? and BU.PLANT_ID = ?)",
				businessUnit, aTransaction.getSysUserID(), new Timestamp(System.currentTimeMillis()), customerID, today(), businessUnit, ownerPlantId);
	}

	/**
	 * The customer's row of the product, size and finishing method active on the date (today when
	 * null), loaded with its rent business unit; null when there is none.
	 */
	public ProductListPerCustomer getPLPCRentBU(Transaction aTransaction, long customerID, long productId, long sizeDefinitionId, long finishingMethodID,
			Date useDate) throws ServerArchipelException
	{
		ProductListPerCustomer plpc = getProductListPerCustomerLoadInfo(aTransaction, useDate == null ? today() : useDate, customerID, productId, sizeDefinitionId,
				finishingMethodID);
		if (plpc != null)
		{
			// The rent business unit is read separately, and 0 or less gives null.
			long buID = selectLong(aTransaction, -1, "select RENTBUSINESSUNIT_ID from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = ?", plpc.getID());
			plpc.setRentBusinessUnit(buID <= 0 ? null : new obvatia.bl.plant.BusinessUnit(buID));
		}
		return plpc;
	}

	/**
	 * Gives the customer's row of the product, size and finishing method active today the
	 * business unit of the session as rent business unit (for a rental quantity adjustment).
	 */
	public void updatePLPCRentBusinessUnitForRQA(Transaction aTransaction, long customerID, long productID, long sizeDefinitionID, long finishingMethodID)
			throws ServerArchipelException
	{
		long id = findActiveID(aTransaction, today(), customerID, productID, sizeDefinitionID, finishingMethodID);
		// The unit comes from the session, not from a parameter.
		if (id != -1)
			execute(aTransaction, "update PRODUCTLISTPERCUSTOMER set RENTBUSINESSUNIT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTLISTPERCUSTOMER_ID = ?",
					getSession().getCurrentBusinessUnit().getID(), aTransaction.getSysUserID(), new Timestamp(System.currentTimeMillis()), id);
	}

	/**
	 * The self payment of the customer's row active today; 0 when there is none.
	 */
	public int getPLPCSelfPayment(Transaction aTransaction, long customerID, long productId, long sizeDefinitionId, long finishingMethodId)
			throws ServerArchipelException
	{
		long id = findActiveID(aTransaction, today(), customerID, productId, sizeDefinitionId, finishingMethodId);
		// 0 when no row is active or the value is NULL.
		return id == -1 ? 0 : selectInt(aTransaction, 0, "select SELFPAYMENT from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = ?", id);
	}

	/**
	 * The row of the unique item: of its customer (else its related customer) for its product,
	 * size and finishing method, active on the date, loaded; null when there is none.
	 */
	public ProductListPerCustomer getProductListPerCustomerForUniqueItem(Transaction aTransaction, Date useDate, UniqueItem uniqueItem)
			throws ServerArchipelException
	{
		return getProductListPerCustomerForUniqueItem(aTransaction, useDate, uniqueItem, 0);
	}

	public ProductListPerCustomer getProductListPerCustomerForUniqueItem(Transaction aTransaction, Date useDate, UniqueItem uniqueItem, int numberOfScan)
			throws ServerArchipelException
	{
		return getProductListPerCustomerForUniqueItem(aTransaction, useDate, uniqueItem, numberOfScan, false);
	}

	public ProductListPerCustomer getProductListPerCustomerForUniqueItem(Transaction aTransaction, Date useDate, UniqueItem uniqueItem, int numberOfScan,
			boolean createIfEmpty) throws ServerArchipelException
	{
		return getProductListPerCustomerForUniqueItem(aTransaction, useDate, uniqueItem, numberOfScan, createIfEmpty, false);
	}

	public ProductListPerCustomer getProductListPerCustomerForUniqueItem(Transaction aTransaction, Date useDate, UniqueItem uniqueItem, int numberOfScan,
			boolean createIfEmpty, boolean onBlurPressed) throws ServerArchipelException
	{
		return getProductListPerCustomerForUniqueItem(aTransaction, useDate, uniqueItem, numberOfScan, createIfEmpty, onBlurPressed, false);
	}

	public ProductListPerCustomer getProductListPerCustomerForUniqueItem(Transaction aTransaction, Date useDate, UniqueItem uniqueItem, int numberOfScan,
			boolean createIfEmpty, boolean onBlurPressed, boolean useLocationBoundary) throws ServerArchipelException
	{
		return getProductListPerCustomerForUniqueItem(aTransaction, useDate, uniqueItem, numberOfScan, createIfEmpty, onBlurPressed, useLocationBoundary, false);
	}

	/**
	 * As above; with createIfEmpty an empty row (not stored) of the item's customer, product,
	 * size and finishing method when there is none.
	 */
	public ProductListPerCustomer getProductListPerCustomerForUniqueItem(Transaction aTransaction, Date useDate, UniqueItem uniqueItem, int numberOfScan,
			boolean createIfEmpty, boolean onBlurPressed, boolean useLocationBoundary, boolean heavyTraceLog) throws ServerArchipelException
	{
		// The item's own customer wins over its related customer. Without a customer, product or
		// size there is no row.
		Customer customer = uniqueItem.getCustomer() != null ? uniqueItem.getCustomer() : uniqueItem.getRelatedCustomer();
		if (customer == null || uniqueItem.getProduct() == null || uniqueItem.getSizeDefinition() == null)
			return null;
		// An item without a finishing method matches rows of any finishing method.
		long fmID = uniqueItem.getFinishingMethod() == null ? -1L : uniqueItem.getFinishingMethod().getID();
		ProductListPerCustomer plpc = getProductListPerCustomerLoadInfo(aTransaction, useDate, customer.getID(), uniqueItem.getProduct().getID(),
				uniqueItem.getSizeDefinition().getID(), fmID);
		if (plpc == null && createIfEmpty)
		{
			// The empty row gets the item's objects and is not stored; its id stays the default of
			// a new object.
			plpc = new ProductListPerCustomer();
			plpc.setCustomer(customer);
			plpc.setProduct(uniqueItem.getProduct());
			plpc.setSizeDefinition(uniqueItem.getSizeDefinition());
			plpc.setFinishingMethod(uniqueItem.getFinishingMethod());
		}
		return plpc;
	}

	/**
	 * Gives the customer's rows the image care (garment insurance) of the customer.
	 */
	public void updateImageCare(Transaction aTransaction, long customerID, long imageCare) throws ServerArchipelException
	{
		// All rows of the customer, of any period, are changed.
		execute(aTransaction, "update PRODUCTLISTPERCUSTOMER set IMAGECARE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ?",
				imageCare, aTransaction.getSysUserID(), new Timestamp(System.currentTimeMillis()), customerID);
	}

	/**
	 * Whether the customer's row of the product, size and finishing method active today has
	 * easy care (an image care).
	 */
	public boolean isEasyCareFromPLPC(Transaction aTransaction, long productId, long sizeDefinitionId, long finishingMethodId, long customerID)
			throws ServerArchipelException
	{
		long id = findActiveID(aTransaction, today(), customerID, productId, sizeDefinitionId, finishingMethodId);
		return id != -1 && selectInt(aTransaction, 0, "select IMAGECARE from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = ?", id) > 0;
	}

	/**
	 * The rows active today of the customers, one product per row, for the route assistant (the
	 * transfer object carries no fields of its own yet).
	 */
	public ArrayList<CustomerProductDTO> getAllCustomerPlpcForRA(Transaction aTransaction, List<Customer> customers, Plant plant) throws ServerArchipelException
	{
		ArrayList<CustomerProductDTO> result = new ArrayList<CustomerProductDTO>();
		// A null customer list gives an empty result. Otherwise there is one entry per row active
		// today of each customer.
		if (customers == null)
			return result;
		for (Customer customer : customers)
			for (Object o : getAllActiveProductListPerCustomerPerDate(aTransaction, customer.getID(), today(), -1L))
				result.add(new CustomerProductDTO());
		return result;
	}

	/**
	 * Whether a change of the customer's row active on the date is cleaned free of charge.
	 */
	public boolean isFreeCleanChange(Transaction aTransaction, Date useDate, long customerId, long productId, long sizeDefinitionId, long finishMethodId)
			throws ServerArchipelException
	{
		long id = findActiveID(aTransaction, useDate, customerId, productId, sizeDefinitionId, finishMethodId);
		return id != -1 && "Y".equals(selectFirst(aTransaction, "select FREECLEANCHANGE from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = ?", id));
	}

	/**
	 * The rows of the list that are delivered to the distribution point on the date by a
	 * standard delivery line whose delivery scheme delivers in the week of the date.
	 */
	public ArrayList<ProductListPerCustomer> getSoilCountFilteredOnDeliveryScheme(Transaction aTransaction, ArrayList<ProductListPerCustomer> filteredPLPCs,
			long distributionPointID, Date useDate) throws ServerArchipelException
	{
		ArrayList<ProductListPerCustomer> result = new ArrayList<ProductListPerCustomer>();
		if (filteredPLPCs == null)
			return result;
		for (ProductListPerCustomer plpc : filteredPLPCs)
		{
			// The schemes of the row's delivery lines to the distribution point that are active on
			// the date are checked one by one.
			for (Object[] row : selectRows(aTransaction, "select DS.DELIVERYSCHEME_ID, DS.CODE, DS.FREQUENCY, DS.OFFSETWEEK from STANDARDDELIVERYLINE SDL, " +
					"PRODUCTLISTPERDISTRIBPOINT PLPDP, DELIVERYSCHEME DS where SDL.PRODUCTLISTPERCUSTOMER_ID = ? and SDL.PRODUCTLISTPERDISTRIBPOINT_ID = " +
					"PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID and PLPDP.DISTRIBUTIONPOINT_ID = ? and ? between SDL.DATEACTIVE and SDL.DATEINACTIVE " +
					"and DS.DELIVERYSCHEME_ID = SDL.DELIVERYSCHEME_ID", plpc.getID(), distributionPointID, useDate))
			{
				obvatia.bl.customer.DeliveryScheme ds = new obvatia.bl.customer.DeliveryScheme(((Number) row[0]).longValue(), (String) row[1],
						((Number) row[2]).intValue(), ((Number) row[3]).intValue());
				// The first scheme that delivers in the date's week adds the row, and break keeps
				// it from being added twice.
				if (obvatia.bl.customer.DeliverySchemeProcedures.isDeliverySchemeActive(ds, useDate))
				{
					result.add(plpc);
					break;
				}
			}
		}
		return result;
	}

	/**
	 * The row active today of the customer (by its number) for the product and size (by their
	 * codes) of a garment dispenser, loaded; null when there is none.
	 */
	public ProductListPerCustomer getProductListPerCustomerForGD(Transaction aTransaction, long customerNumber, String productCode, String sizeCode)
			throws ServerArchipelException
	{
		// The customer number and the two codes identify the row. There is no ordering, so the
		// first active match is loaded.
		return loadFirst(aTransaction, "select PLPC.PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER PLPC, CUSTOMER C, PRODUCT P, SIZEDEFINITION SD " +
				"where C.CUSTOMERNUMBER = ? and PLPC.CUSTOMER_ID = C.CUSTOMER_ID and P.PRODUCT_ID = PLPC.PRODUCT_ID and P.CODE = ? " +
				"and SD.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID and SD.CODE = ? and ? between PLPC.DATEACTIVE and PLPC.DATEINACTIVE",
				customerNumber, productCode, sizeCode, today());
	}

	/**
	 * The residual value scheme of the customer's row active today; -1 when there is none.
	 */
	public long getResidualValueSchemeID(Transaction aTransaction, long customerID, long productId, long sizeDefinitionId, long finishingMethodId)
			throws ServerArchipelException
	{
		long id = findActiveID(aTransaction, today(), customerID, productId, sizeDefinitionId, finishingMethodId);
		// No active row and a NULL scheme both give -1.
		return id == -1 ? -1 : selectLong(aTransaction, -1, "select RESIDUALVALUESCHEME_ID from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = ?", id);
	}

	/**
	 * Gives the customer's rows of garments (type of merchandise 2) active from today the pre
	 * wash of the customer.
	 */
	public void updatePLPCPreWashFromCustomer(Transaction aTransaction, long customerId, int preWash) throws ServerArchipelException
	{
		// Rows still running today or later are changed; past rows stay as they were.
		execute(aTransaction, "update PRODUCTLISTPERCUSTOMER set ALLOWPREWASH = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ? and DATEINACTIVE >= ? " +
				"and PRODUCT_ID in (select PRODUCT_ID from PRODUCT where TYPEOFMERCHANDISE = 2)",
				preWash, aTransaction.getSysUserID(), new Timestamp(System.currentTimeMillis()), customerId, today());
	}

	/**
	 * Gives the rows of the product active from today the pre wash of the product (of the
	 * customers whose garments are pre washed only, when laundryRelevant).
	 */
	public void updatePLPCPreWashFromProduct(Transaction aTransaction, long productId, boolean laundryRelevant, int preWash) throws ServerArchipelException
	{
		// With laundryRelevant, only customers with PREWASHFORGARMENTS above 0 are affected.
		execute(aTransaction, "update PRODUCTLISTPERCUSTOMER set ALLOWPREWASH = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCT_ID = ? and DATEINACTIVE >= ?" +
				(laundryRelevant ? " and CUSTOMER_ID in (select CUSTOMER_ID from CUSTOMER where PREWASHFORGARMENTS > 0)" : ""),
				preWash, aTransaction.getSysUserID(), new Timestamp(System.currentTimeMillis()), productId, today());
	}

	/**
	 * Whether the customer has a row (active today with useForDate) that allows pre wash (of a
	 * product that allows it, with useProductRFL).
	 */
	public boolean existsPLPCForAllowPreWashCustomer(Transaction aTransaction, long customerId, boolean useForDate, boolean useProductRFL)
			throws ServerArchipelException
	{
		// The parameter array must match the placeholders, so today is passed only when the period
		// test is written.
		return exists(aTransaction, "select 1 from PRODUCTLISTPERCUSTOMER PLPC, PRODUCT P where PLPC.CUSTOMER_ID = ? and P.PRODUCT_ID = PLPC.PRODUCT_ID " +
				"and PLPC.ALLOWPREWASH > 0" + (useForDate ? " and ? between PLPC.DATEACTIVE and PLPC.DATEINACTIVE" : "") +
				(useProductRFL ? " and P.ALLOWPREWASH > 0" : ""), useForDate ? new Object[] { customerId, today() } : new Object[] { customerId });
	}

	/**
	 * Whether a row of the product active today allows pre wash (of customers whose garments are
	 * pre washed with filterCustomer), or with plpcWithPreWash any row of it does not.
	 */
	public boolean existsPLPCForAllowPreWashProduct(Transaction aTransaction, long productId, boolean filterCustomer, boolean filterPLPC, boolean plpcWithPreWash)
			throws ServerArchipelException
	{
		// Without filterPLPC, plpcWithPreWash has no effect. With it, a NULL ALLOWPREWASH counts
		// as not allowing pre wash.
		return exists(aTransaction, "select 1 from PRODUCTLISTPERCUSTOMER PLPC where PLPC.PRODUCT_ID = ? and ? between PLPC.DATEACTIVE and PLPC.DATEINACTIVE" +
				(filterCustomer ? " and PLPC.CUSTOMER_ID in (select CUSTOMER_ID from CUSTOMER where PREWASHFORGARMENTS > 0)" : "") +
				(filterPLPC ? (plpcWithPreWash ? " and PLPC.ALLOWPREWASH > 0" : " and coalesce(PLPC.ALLOWPREWASH, 0) = 0") : ""), productId, today());
	}

	/**
	 * The row active on the date (of a rented row only, billing method 1, when asked), loaded;
	 * null when there is none.
	 */
	public ProductListPerCustomer getProductListPerCustomer(Transaction aTransaction, Date useDate, long customerID, long productID, long sizeDefinitionID,
			long finishingMethodID, boolean onlyRentalRelevantProduct) throws ServerArchipelException
	{
		ProductListPerCustomer plpc = getProductListPerCustomerLoadInfo(aTransaction, useDate, customerID, productID, sizeDefinitionID, finishingMethodID);
		// Only with onlyRentalRelevantProduct does a row with a billing method other than 1 become
		// null.
		return (plpc != null && onlyRentalRelevantProduct && plpc.getBillingMethod() != 1) ? null : plpc;
	}

	/**
	 * Whether a row of the customer active today returns its items by the delivery scheme of its
	 * delayed even exchange.
	 */
	public boolean existsPLPCWithDeeSchemeDelivery(Transaction aTransaction, long customerID, long deliverySchemeID) throws ServerArchipelException
	{
		return exists(aTransaction, "select 1 from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and DEEDELIVERYSCHEME_ID = ? and ? between DATEACTIVE and DATEINACTIVE",
				customerID, deliverySchemeID, today());
	}

	/**
	 * The rows of garments (type of merchandise 2) of the customer active today that a garment
	 * dispenser imports, each loaded.
	 */
	public ArrayList<ProductListPerCustomer> getActivePLPCGarmentsForGDImportRelevant(Transaction aTransaction, long customerID) throws ServerArchipelException
	{
		// The rows are loaded without their products.
		return loadAll(aTransaction, "select PLPC.PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER PLPC, PRODUCT P where PLPC.CUSTOMER_ID = ? " +
				"and ? between PLPC.DATEACTIVE and PLPC.DATEINACTIVE and P.PRODUCT_ID = PLPC.PRODUCT_ID and P.TYPEOFMERCHANDISE = 2 " +
				"and PLPC.GDIMPORTRELEVANT = 'Y'", customerID, today());
	}

	/**
	 * Whether the row is the only one of its customer for its product and size (active in its
	 * period with dateRanged).
	 */
	public boolean isPLPCTheOnlyRowActive(Connection connection, ProductListPerCustomer givenPlpc, boolean dateRanged) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Without dateRanged every period counts; with it, only other rows overlapping the
			// row's period count. The row itself is excluded by its key.
			stmt = connection.prepareStatement("select 1 from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? " +
					"and PRODUCTLISTPERCUSTOMER_ID <> ?" + (dateRanged ? " and DATEACTIVE <= ? and DATEINACTIVE >= ?" : ""));
			// the product list screen's check names its customer by ID (setCustomerID)
			stmt.setLong(1, givenPlpc.getCustomer() != null ? givenPlpc.getCustomer().getID() : givenPlpc.getCustomerID());
			stmt.setLong(2, givenPlpc.getProduct().getID());
			stmt.setLong(3, givenPlpc.getSizeDefinition().getID());
			stmt.setLong(4, givenPlpc.getID());
			if (dateRanged)
			{
				stmt.setDate(5, givenPlpc.getDateInactive());
				stmt.setDate(6, givenPlpc.getDateActive());
			}
			rs = stmt.executeQuery();
			// true when no other row is found. On an error, the handler is called and false is
			// returned.
			return !rs.next();
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			return false;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Marks the rows as imported by a garment dispenser.
	 */
	public void markPLPCsGDImportRelevant(Transaction aTransaction, ArrayList<ProductListPerCustomer> activePlpcs) throws ServerArchipelException
	{
		if (activePlpcs == null)
			return;
		// Each row is stamped with the user and the current time, one update per row.
		for (ProductListPerCustomer plpc : activePlpcs)
			execute(aTransaction, "update PRODUCTLISTPERCUSTOMER set GDIMPORTRELEVANT = 'Y', SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTLISTPERCUSTOMER_ID = ?",
					aTransaction.getSysUserID(), new Timestamp(System.currentTimeMillis()), plpc.getID());
	}

	/**
	 * Whether a row of the customer active today is given out by a garment dispenser with
	 * conditions.
	 */
	public boolean existsGDWithConditions(Connection con, long customerId) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Runs on the given connection, with today bound as the date.
			stmt = con.prepareStatement("select 1 from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and GDWITHCONDITIONS = 'Y' and ? between DATEACTIVE and DATEINACTIVE");
			stmt.setLong(1, customerId);
			stmt.setDate(2, today());
			rs = stmt.executeQuery();
			return rs.next();
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			return false;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * The row of the customer of the packing note for the product (the size and finishing method
	 * of the line) active on the delivery date of the packing note, set on the line; null when
	 * there is none.
	 */
	public ProductListPerCustomer retrievePLPCForCreatePNL(Transaction aTransaction, Product product, PackingNoteLine packingNoteLine) throws SQLException
	{
		try
		{
			PackingNote pn = packingNoteLine.getPackingNote();
			// The delivery date and customer come from the packing note; the size and finishing
			// method come from the line. A line without a finishing method matches any.
			ProductListPerCustomer plpc = getProductListPerCustomerLoadInfo(aTransaction, pn.getDeliveryDate(), pn.getCustomer().getID(), product.getID(),
					packingNoteLine.getSizeDefinition().getID(), packingNoteLine.getFinishingMethod() == null ? -1L : packingNoteLine.getFinishingMethod().getID());
			// The line gets the result even when it is null, which clears a row set earlier.
			packingNoteLine.setProductListPerCustomer(plpc);
			return plpc;
		}
		catch (ServerArchipelException e)
		{
			throw new SQLException(e.getMessage(), e);
		}
	}

	/**
	 * The standard delivery of the distribution point of the packing note that delivers the
	 * product (its standard delivery line of the row of the line active on the delivery date):
	 * its key on the given standard delivery; -1 when there is none.
	 */
	public void retrieveStandardDeliveryForCreatePNL(Transaction aTransaction, PackingNoteLine packingNoteLine, Product product, PackingNote packingNote,
			StandardDelivery standardDelivery) throws SQLException
	{
		try
		{
			// Searches the distribution point's delivery lines for the product and size that are
			// active on the delivery date, lowest STANDARDDELIVERY_ID first. -1 is set when there
			// is none.
			standardDelivery.setID(selectLong(aTransaction, -1, "select SDL.STANDARDDELIVERY_ID from STANDARDDELIVERYLINE SDL, PRODUCTLISTPERDISTRIBPOINT PLPDP " +
					"where SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID and PLPDP.DISTRIBUTIONPOINT_ID = ? and PLPDP.PRODUCT_ID = ? " +
					"and PLPDP.SIZEDEFINITION_ID = ? and ? between SDL.DATEACTIVE and SDL.DATEINACTIVE order by SDL.STANDARDDELIVERY_ID",
					packingNote.getDistributionPoint().getID(), product.getID(), packingNoteLine.getSizeDefinition().getID(), packingNote.getDeliveryDate()));
		}
		catch (ServerArchipelException e)
		{
			throw new SQLException(e.getMessage(), e);
		}
	}

	/**
	 * Checks the price lists of the customer for the date: a message for each price type of a
	 * product line that has no price list, and for each row active on the date without a wash
	 * price.
	 */
	public ArrayList<String> runCheckPriceListPerCustomer(Transaction aTransaction, long customerId, Customer customer, Date useDate) throws SQLException
	{
		ArrayList<String> messages = new ArrayList<String>();
		try
		{
			// A null customer is replaced by one built from customerId. Each type without lists
			// gets a message ending with the type number.
			HashMap lists = getAllPricelists(aTransaction, customer == null ? new Customer(customerId) : customer, useDate);
			for (int type : PLPC_PRICE_TYPES)
			{
				ArrayList l = (ArrayList) lists.get(Integer.valueOf(type));
				if (l == null || l.isEmpty())
					messages.add(getResourceBundle().getString("msgNoPriceListForPriceType") + " " + type);
			}
			IPricesPDHelper pdPrices = new PricesPDHelper();
			for (ProductListPerCustomer plpc : loadAll(aTransaction, "select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? " +
					"and ? between DATEACTIVE and DATEINACTIVE", customerId, useDate))
			{
				// Only wash prices (type 1) are checked for the rows, and each message ends with
				// the row's key.
				if (pdPrices.findPrice(aTransaction, 1, plpc, useDate) == null)
					messages.add(getResourceBundle().getString("msgNoWashPriceForProductLine") + " " + plpc.getID());
			}
		}
		catch (ServerArchipelException e)
		{
			throw new SQLException(e.getMessage(), e);
		}
		return messages;
	}

	private int countFor(Transaction trans, String sql, Object... params) throws SQLException
	{
		// Turns a ServerArchipelException into an SQLException with it as the cause, for the copy
		// checks that declare only SQLException.
		try
		{
			return selectInt(trans, 0, sql, params);
		}
		catch (ServerArchipelException e)
		{
			throw new SQLException(e.getMessage(), e);
		}
	}

	/**
	 * For copying the row to the customer: the number of its rows of the product and size that
	 * overlap the period of the row.
	 */
	public int checkProductAlreadyDefinedForCopyPLPC(Transaction aTransaction, Customer customer, ProductListPerCustomer plpc) throws SQLException
	{
		// Counts rows overlapping the row's period: those that start by its end and end on or
		// after its start.
		return countFor(aTransaction, "select count(*) from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? " +
				"and DATEACTIVE <= ? and DATEINACTIVE >= ?", customer.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(),
				plpc.getDateInactive(), plpc.getDateActive());
	}

	/**
	 * As above, of the same finishing method too.
	 */
	public int checkProductAlreadyDefinedFMForCopyPLPC(Transaction aTransaction, Customer customer, ProductListPerCustomer plpc) throws SQLException
	{
		return countFor(aTransaction, "select count(*) from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? " +
				"and FINISHINGMETHOD_ID = ? and DATEACTIVE <= ? and DATEINACTIVE >= ?", customer.getID(), plpc.getProduct().getID(),
				plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), plpc.getDateInactive(), plpc.getDateActive());
	}

	/**
	 * For copying the row to the customer: the code of the product group of its product when the
	 * customer has no product group per customer of it; null when it has.
	 */
	public String checkProductGroupNotDefinedForCopyPLPC(Transaction aTransaction, Customer customer, ProductListPerCustomer plpc) throws SQLException
	{
		try
		{
			// The code comes back when the customer lacks the group. It is null when the customer
			// has it, or when the product has no group at all.
			Object value = selectFirst(aTransaction, "select PG.CODE from PRODUCT P, PRODUCTGROUP PG where P.PRODUCT_ID = ? and PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID " +
					"and not exists (select 1 from PRODUCTGROUPPERCUSTOMER PGC where PGC.CUSTOMER_ID = ? and PGC.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID)",
					plpc.getProduct().getID(), customer.getID());
			return (String) value;
		}
		catch (ServerArchipelException e)
		{
			throw new SQLException(e.getMessage(), e);
		}
	}

	/**
	 * For copying the row: 1 when the product group of its product has no activity, else 0.
	 */
	public int checkActivityNotDefinedForCopyPLPC(Transaction aTransaction, Customer customer, ProductListPerCustomer plpc) throws SQLException
	{
		// The count is 1 when the product's group has no activity and 0 otherwise. A product
		// without a group gives 0 too.
		return countFor(aTransaction, "select count(*) from PRODUCT P, PRODUCTGROUP PG where P.PRODUCT_ID = ? and PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID " +
				"and PG.ACTIVITY_ID is null", plpc.getProduct().getID());
	}

	/**
	 * For copying the row to the customer: the number of its customer activities of the activity
	 * of the product of the row.
	 */
	public int checkCustomerActivityExistForCopyPLPC(Transaction aTransaction, Customer customer, ProductListPerCustomer plpc) throws SQLException
	{
		return countFor(aTransaction, "select count(*) from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG, PRODUCT P where CA.CUSTOMER_ID = ? " +
				"and CA.ACTIVITY_ID = PG.ACTIVITY_ID and PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID and P.PRODUCT_ID = ?", customer.getID(), plpc.getProduct().getID());
	}

	/**
	 * The replacement price (price type 3) valid today of the customer's row of the product, size
	 * and finishing method; 0 when there is none.
	 */
	public double determinePriceForResValueWearerReport(Transaction aTransaction, long customerId, Product product, SizeDefinition sizeDefinition,
			FinishingMethod finishingMethod, long plantId, boolean includeKoboldResidualValue) throws ServerArchipelException
	{
		// The row is found with the "*" fallback; no row or no price gives 0.
		ProductListPerCustomer plpc = getProductListPerCustomerLoadInfo(aTransaction, today(), customerId, product.getID(), sizeDefinition.getID(),
				finishingMethod == null ? -1L : finishingMethod.getID());
		if (plpc == null)
			return 0;
		GenericPrice price = new PricesPDHelper().findPrice(aTransaction, 3, plpc, today());
		return price == null ? 0 : price.getPrice();
	}

	/**
	 * The residual value of the unique item on the date: its replacement price (price type 3)
	 * written off linearly over the lifespan of the product in weeks from its first issue, not
	 * below the percentage after depreciation of its row.
	 */
	public double getResidualValueWithLinearDepreciationPrice(Transaction aTransaction, UniqueItem uniqueItem, Date useDate) throws ServerArchipelException
	{
		Customer customer = uniqueItem.getCustomer() != null ? uniqueItem.getCustomer() : uniqueItem.getRelatedCustomer();
		if (customer == null)
			return 0;
		// The row is the one active on the date for the item's customer, or its related customer
		// when it has none.
		ProductListPerCustomer plpc = getProductListPerCustomerForUniqueItem(aTransaction, useDate, uniqueItem);
		if (plpc == null)
			return 0;
		GenericPrice price = new PricesPDHelper().findPrice(aTransaction, 3, plpc, useDate);
		if (price == null)
			return 0;
		int lifespanWeeks = selectInt(aTransaction, 0, "select LIFESPAN from PRODUCT where PRODUCT_ID = ?", uniqueItem.getProduct().getID());
		Date firstIssue = uniqueItem.getUniqueItemFixedInfo() == null ? null : uniqueItem.getUniqueItemFixedInfo().getFirstIssueDate();
		// The factor is the share of the lifespan still ahead: one minus the days between first
		// issue and the date, divided by the lifespan in days. The cast makes the division
		// fractional. Without a lifespan or a first issue date, the factor stays 1 and the full
		// price is returned.
		double factor = 1;
		if (lifespanWeeks > 0 && firstIssue != null)
			factor = 1 - (double) obvatia.util.ABSUtil.getDaysBetween(firstIssue, useDate) / (lifespanWeeks * 7);
		double minimum = plpc.getPercentageAfterDepreciation() / 100.0;
		// The factor never falls below the row's percentage after depreciation. For example, price
		// 100, lifespan 52 weeks (364 days), 91 days in use and 30 percent give 100 × max(0.75,
		// 0.3) = 75. After 300 days the factor is about 0.18, so 30 is returned.
		return price.getPrice() * Math.max(factor, minimum);
	}

	/**
	 * The soil weight of the customer's row of the product, size and finishing method active
	 * today; 0 when there is none.
	 */
	public double getSoilWeight(Transaction aTransaction, long customerId, long productId, long sizeDefinitionId, long finishingMethodId)
			throws ServerArchipelException
	{
		long id = findActiveID(aTransaction, today(), customerId, productId, sizeDefinitionId, finishingMethodId);
		// No active row and a NULL weight both give 0.
		Object value = id == -1 ? null : selectFirst(aTransaction, "select SOILWEIGHT from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = ?", id);
		return value == null ? 0 : ((Number) value).doubleValue();
	}

	/**
	 * Whether the items of the customer's row active today must be sterilised.
	 */
	public boolean isSterilizationRequired(Transaction aTransaction, long customerId, long productId, long sizeDefinitionId, long finishingMethodId)
			throws ServerArchipelException
	{
		long id = findActiveID(aTransaction, today(), customerId, productId, sizeDefinitionId, finishingMethodId);
		// No active row and a NULL flag both give false.
		return id != -1 && "Y".equals(selectFirst(aTransaction, "select STERILISATIONREQUIRED from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = ?", id));
	}

	/**
	 * The customer's row of the product, size and finishing method of the product list per
	 * distribution point active today, for the linen assistant, loaded; null when there is none.
	 */
	public ProductListPerCustomer getProductListPerCustomerForLA(Transaction aTransaction, long customerID, ProductListPerDistributionPoint plpdp)
			throws ServerArchipelException
	{
		// A product list per distribution point without a finishing method matches any finishing
		// method.
		return getProductListPerCustomerLoadInfo(aTransaction, today(), customerID, plpdp.getProduct().getID(), plpdp.getSizeDefinition().getID(),
				plpdp.getFinishingMethod() == null ? -1L : plpdp.getFinishingMethod().getID());
	}

	/**
	 * The first column of the first row of the query (its parameters in order); null when it
	 * returns no row.
	 */
	private Object selectFirst(Transaction trans, String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Parameters are bound with setObject in order, so boxed numbers, Dates and Strings
			// are passed as they are.
			stmt = trans.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			// Only the first column of the first row is read, so callers cannot tell a NULL there
			// from no row.
			if (rs.next())
				return rs.getObject(1);
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * Runs the query (its parameters in order) and loads the row of the first id it returns;
	 * null when it returns none.
	 */
	private ProductListPerCustomer loadFirst(Transaction trans, String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// -1 marks "no row". The first column is read with getLong, so the queries passed here
		// select a non-null key there.
		long id = -1;
		try
		{
			stmt = trans.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			if (rs.next())
				id = rs.getLong(1);
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// The row is loaded only after the statement is closed, through loadInfo on a new object
		// with that key.
		if (id == -1)
			return null;
		ProductListPerCustomer plpc = new ProductListPerCustomer(id);
		loadInfo(trans, plpc);
		return plpc;
	}
}
