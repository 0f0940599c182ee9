/*
 * Reads and writes products in table PRODUCT together with their descriptions, link row, sizes,
 * finishing methods and modification groups, and answers the many product queries of the rest of
 * the system. The inherited create and store run createOrStore, which binds the full column list
 * and writes the descriptions and the PRODUCT_LINK row; the overridden actionsAfterCreatePO and
 * actionsAfterStorePO then write sizes, finishing methods and modification groups, and
 * actionsBeforeRemovePO clears child rows and detaches the link row before a removal. Most query
 * methods build SQL and its parameter list in the same order, fetch product keys through selectIDs
 * or selectProductIDs and load each product through loadInfo. Customer product list queries are
 * assembled with CustomerProductQuery, whose text and values grow together so placeholders and
 * values stay in step. Failures in the query helpers go to ExceptionHandlerServer.handle, after
 * which they return null, false, 0 or what was read so far.
 */
package obvatia.dal.product;

import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.garment.FinishingCode;
import obvatia.bl.garment.Image;
import obvatia.bl.garment.ProductSortGroup;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.ors.ProductORPack;
import obvatia.bl.ors.TreatmentCheckScheme;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.customer.Customer;
import obvatia.bl.product.BundleProduct;
import obvatia.bl.product.Color;
import obvatia.bl.product.ProductFinishingMethod;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.EmblemProduct;
import obvatia.bl.product.Fabric;
import obvatia.bl.product.MRPCode;
import obvatia.bl.product.Modification;
import obvatia.bl.product.ProductModificationGroup;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.ProductInfo;
import obvatia.bl.product.ProductRanking;
import obvatia.bl.product.RegistrationUnit;
import obvatia.bl.product.SizeType;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dto.customer.DTOPlpcEmblemTemplateInfo;
import obvatia.dto.ga.GAProductDTO;
import obvatia.dto.id.ItemDispenseProductDTO;
import obvatia.dto.la.LAProductDTO;
import obvatia.dto.ra.ProductDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.callback.CallbackObject;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import java.util.List;
import org.springframework.stereotype.Repository;

/**
 * Persistence of Product: the rows of table PRODUCT (descriptions in PRODUCT_DESC).
 */
@Repository
public class PDProduct extends PersistenceDelegate<Product> implements IPDProduct
{
	/**
	 * Short descriptions of the product per language, kept in PRODUCT_DESC under the product's ID;
	 * loadInfo, createOrStore, getProductMinimalInfo and getDescription all go through it.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;
	/** the long descriptions: column LONGDESCRIPTION of the rows of PRODUCT_DESC */
	private final DescriptionObjectPDHelper pdLongDescriptionObject;
	/**
	 * Delegates for related objects: pdSupplier serves getSupplierInfo, pdColor
	 * getProductFabricInfo, pdProductSize and pdProductFinishingMethod the size and finishing
	 * method rows, pdBusinessUnit the business unit lookups, and pdSizeDefinition,
	 * pdFinishingMethod, pdModification and pdPackContents the loaders of those objects.
	 */
	private IPDSupplier pdSupplier;
	private IPDColor pdColor;
	private IPDProductSize pdProductSize;
	private IPDProductFinishingMethod pdProductFinishingMethod;
	private IPDBusinessUnit pdBusinessUnit;
	private IPDSizeDefinition pdSizeDefinition;
	private IPDFinishingMethod pdFinishingMethod;
	private IPDModification pdModification;
	private IPDPackContents pdPackContents;
	/**
	 * Descriptions of modification groups (MODIFICATIONGROUP_DESC), kept under the modification
	 * group's ID and read by loadAllModificationGroups.
	 */
	private final DescriptionObjectPDHelper pdModificationGroupDescription;
	/** the descriptions of the product's link row (PRODUCT_LINK_DESC) */
	private final DescriptionObjectPDHelper pdLinkDescriptionObject = new DescriptionObjectPDHelper("PRODUCT_LINK_DESC");

	// the link row of a product has the product's own id as its key (PRODUCT_LINK_ID = PRODUCT_ID)
	private static final String CREATELINK = "insert into PRODUCT_LINK (PRODUCT_LINK_ID, PRODUCT_ID, CODE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)";
	/**
	 * Unlike the insert, the update finds the link row by PRODUCT_ID; once actionsBeforeRemovePO
	 * has set that column to null, no update reaches the row again.
	 */
	private static final String STORELINK = "update PRODUCT_LINK set CODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCT_ID = ?";

	/** The customer activity of the product's product group. */
	private static final String FROM_ACTIVITY_OF_PRODUCT =
			" from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG, PRODUCT P " +
			"where CA.CUSTOMER_ID = ? and CA.ACTIVITY_ID = PG.ACTIVITY_ID " +
			"and PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID and P.PRODUCT_ID = ?";

	/**
	 * CREATE, LOAD and STORE name the same columns in the same order, which createOrStore binds
	 * and loadInfo reads one by one; a column added must go into all three strings at the same
	 * position and into both methods, or every later value lands in the wrong column.
	 */
	public PDProduct()
	{
		TABLENAME = "PRODUCT";
		TABLENAME_ID = "PRODUCT_ID";
		// 92 placeholders: the key PRODUCT_ID, 67 value and reference columns from
		// ADVANCETURNOVERGROUP_ID to WEIGHINGCATEGORY_ID, 22 flag columns from ACTIVE to
		// USEGRADECATEGORYDEFECT, then SYSTEMUSER_ID and TIMESTAMP.
		CREATE = "insert into PRODUCT (PRODUCT_ID, ADVANCETURNOVERGROUP_ID, ALLOWPREWASH, AUTOREPLACEMENT, CODE, COLOR_ID, CONFIRMPRODUCTONPDA, CORRECTIONSTURNOVERGROUP_ID, DEFAULTMOUNTINGGRADE_ID, DEFAULTQUALITYGRADE_ID, DEFAULTRESIDUALVALUESCHEME_ID, DEFAULTSALESGRADE_ID, DEFAULTSTOCKROOM_ID, DELIVERFROMONPICKLISTRSC, DELIVERFROMONPICKLISTRSC_MO, DELIVERFROMONPICKLISTRSC_SN, EANNUMBER, EMBLEMPRODUCT_ID, EXCHANGEMETHOD, FABRIC_ID, FINISHINGCODE_ID, FULFILLMENTGROUP, IMAGE_ID, INVOICECOLUMN, LEGACYPRODUCTCODE, LOSSTURNOVERGROUP_ID, MAXCARTQTY, MAXQTYTODELIVER, MAXWASHES, MINAPPROVALQTY, MINQTYTODELIVER, MRPCODE_ID, NOOFWASHESNOCHECKPOINT, OPTIMAFACTOR, ORPACKCONTENTSALLOWED, PACKTYPE, PACKVOLUMEUNITS, PACKINGAMOUNT, PACKINGGROUP, PACKINGPRODUCTTYPE, PACKINGSEQUENCE, PARENTPRODUCT_ID, PERCENTAGEFIRSTDELIVERY, PRODUCTGROUP_ID, PRODUCTINFO_ID, PRODUCTORPACK_ID, PRODUCTRANKING_ID, PRODUCTSORTGROUP_ID, PUTUPTYPE, REGISTRATIONUNIT_ID, RENTTURNOVERGROUP_ID, REPLACEMENTTURNOVERGROUP_ID, SALESTURNOVERGROUP_ID, SHORTDESCRIPTION, SIZETYPE_ID, SOILCOUNTMETHOD, SORTADDRESS, SQUAREMETERS, SUPPLIER_ID, TAXGROUP_ID, THEORETICALWEIGHT, TOTALPACKWEIGHT, TREATMENTCHECKSCHEME_ID, TYPEOFMERCHANDISE, WASHCOGTURNOVERGROUP_ID, WASHTURNOVERGROUP_ID, WASHINGPROCESS_ID, WEIGHINGCATEGORY_ID, ACTIVE, ALTERNATIVESIZERESERVATION, BENCHMARKRELEVANT, CHARGELOSSFORPOOL, EXTRABAG, FIXEDSTOCKROOM, LOTNUMBERREQUIRED, MODEL, MOUNTINGPRODUCT, OCCUPANCYRELATED, PACK, PERMITINVOICEADJUST, PRODUCTDEFINED, RECORDPASSIVESTOCK, SHOWONDISMOUNTINGORDER, SHOWONMOUNTINGORDER, SHOWONPICKLISTRSC, SIZEBREAKDOWN, SPECIALSIZE, STOREACTIVESTOCKLOCATION, UNIQUEPOOLITEM, USEGRADECATEGORYDEFECT, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(92) + ")";
		// Reads the 92 columns in the insert's order, so loadInfo's index walks them from 2 (the
		// key is 1) to 92 (TIMESTAMP).
		LOAD = "select PRODUCT_ID, ADVANCETURNOVERGROUP_ID, ALLOWPREWASH, AUTOREPLACEMENT, CODE, COLOR_ID, CONFIRMPRODUCTONPDA, CORRECTIONSTURNOVERGROUP_ID, DEFAULTMOUNTINGGRADE_ID, DEFAULTQUALITYGRADE_ID, DEFAULTRESIDUALVALUESCHEME_ID, DEFAULTSALESGRADE_ID, DEFAULTSTOCKROOM_ID, DELIVERFROMONPICKLISTRSC, DELIVERFROMONPICKLISTRSC_MO, DELIVERFROMONPICKLISTRSC_SN, EANNUMBER, EMBLEMPRODUCT_ID, EXCHANGEMETHOD, FABRIC_ID, FINISHINGCODE_ID, FULFILLMENTGROUP, IMAGE_ID, INVOICECOLUMN, LEGACYPRODUCTCODE, LOSSTURNOVERGROUP_ID, MAXCARTQTY, MAXQTYTODELIVER, MAXWASHES, MINAPPROVALQTY, MINQTYTODELIVER, MRPCODE_ID, NOOFWASHESNOCHECKPOINT, OPTIMAFACTOR, ORPACKCONTENTSALLOWED, PACKTYPE, PACKVOLUMEUNITS, PACKINGAMOUNT, PACKINGGROUP, PACKINGPRODUCTTYPE, PACKINGSEQUENCE, PARENTPRODUCT_ID, PERCENTAGEFIRSTDELIVERY, PRODUCTGROUP_ID, PRODUCTINFO_ID, PRODUCTORPACK_ID, PRODUCTRANKING_ID, PRODUCTSORTGROUP_ID, PUTUPTYPE, REGISTRATIONUNIT_ID, RENTTURNOVERGROUP_ID, REPLACEMENTTURNOVERGROUP_ID, SALESTURNOVERGROUP_ID, SHORTDESCRIPTION, SIZETYPE_ID, SOILCOUNTMETHOD, SORTADDRESS, SQUAREMETERS, SUPPLIER_ID, TAXGROUP_ID, THEORETICALWEIGHT, TOTALPACKWEIGHT, TREATMENTCHECKSCHEME_ID, TYPEOFMERCHANDISE, WASHCOGTURNOVERGROUP_ID, WASHTURNOVERGROUP_ID, WASHINGPROCESS_ID, WEIGHINGCATEGORY_ID, ACTIVE, ALTERNATIVESIZERESERVATION, BENCHMARKRELEVANT, CHARGELOSSFORPOOL, EXTRABAG, FIXEDSTOCKROOM, LOTNUMBERREQUIRED, MODEL, MOUNTINGPRODUCT, OCCUPANCYRELATED, PACK, PERMITINVOICEADJUST, PRODUCTDEFINED, RECORDPASSIVESTOCK, SHOWONDISMOUNTINGORDER, SHOWONMOUNTINGORDER, SHOWONPICKLISTRSC, SIZEBREAKDOWN, SPECIALSIZE, STOREACTIVESTOCKLOCATION, UNIQUEPOOLITEM, USEGRADECATEGORYDEFECT, SYSTEMUSER_ID, TIMESTAMP from PRODUCT where PRODUCT_ID = ?";
		// The 91 non-key columns in the insert's order, then the key in the where clause, which
		// again makes 92 binds.
		STORE = "update PRODUCT set ADVANCETURNOVERGROUP_ID = ?, ALLOWPREWASH = ?, AUTOREPLACEMENT = ?, CODE = ?, COLOR_ID = ?, CONFIRMPRODUCTONPDA = ?, CORRECTIONSTURNOVERGROUP_ID = ?, DEFAULTMOUNTINGGRADE_ID = ?, DEFAULTQUALITYGRADE_ID = ?, DEFAULTRESIDUALVALUESCHEME_ID = ?, DEFAULTSALESGRADE_ID = ?, DEFAULTSTOCKROOM_ID = ?, DELIVERFROMONPICKLISTRSC = ?, DELIVERFROMONPICKLISTRSC_MO = ?, DELIVERFROMONPICKLISTRSC_SN = ?, EANNUMBER = ?, EMBLEMPRODUCT_ID = ?, EXCHANGEMETHOD = ?, FABRIC_ID = ?, FINISHINGCODE_ID = ?, FULFILLMENTGROUP = ?, IMAGE_ID = ?, INVOICECOLUMN = ?, LEGACYPRODUCTCODE = ?, LOSSTURNOVERGROUP_ID = ?, MAXCARTQTY = ?, MAXQTYTODELIVER = ?, MAXWASHES = ?, MINAPPROVALQTY = ?, MINQTYTODELIVER = ?, MRPCODE_ID = ?, NOOFWASHESNOCHECKPOINT = ?, OPTIMAFACTOR = ?, ORPACKCONTENTSALLOWED = ?, PACKTYPE = ?, PACKVOLUMEUNITS = ?, PACKINGAMOUNT = ?, PACKINGGROUP = ?, PACKINGPRODUCTTYPE = ?, PACKINGSEQUENCE = ?, PARENTPRODUCT_ID = ?, PERCENTAGEFIRSTDELIVERY = ?, PRODUCTGROUP_ID = ?, PRODUCTINFO_ID = ?, PRODUCTORPACK_ID = ?, PRODUCTRANKING_ID = ?, PRODUCTSORTGROUP_ID = ?, PUTUPTYPE = ?, REGISTRATIONUNIT_ID = ?, RENTTURNOVERGROUP_ID = ?, REPLACEMENTTURNOVERGROUP_ID = ?, SALESTURNOVERGROUP_ID = ?, SHORTDESCRIPTION = ?, SIZETYPE_ID = ?, SOILCOUNTMETHOD = ?, SORTADDRESS = ?, SQUAREMETERS = ?, SUPPLIER_ID = ?, TAXGROUP_ID = ?, THEORETICALWEIGHT = ?, TOTALPACKWEIGHT = ?, TREATMENTCHECKSCHEME_ID = ?, TYPEOFMERCHANDISE = ?, WASHCOGTURNOVERGROUP_ID = ?, WASHTURNOVERGROUP_ID = ?, WASHINGPROCESS_ID = ?, WEIGHINGCATEGORY_ID = ?, ACTIVE = ?, ALTERNATIVESIZERESERVATION = ?, BENCHMARKRELEVANT = ?, CHARGELOSSFORPOOL = ?, EXTRABAG = ?, FIXEDSTOCKROOM = ?, LOTNUMBERREQUIRED = ?, MODEL = ?, MOUNTINGPRODUCT = ?, OCCUPANCYRELATED = ?, PACK = ?, PERMITINVOICEADJUST = ?, PRODUCTDEFINED = ?, RECORDPASSIVESTOCK = ?, SHOWONDISMOUNTINGORDER = ?, SHOWONMOUNTINGORDER = ?, SHOWONPICKLISTRSC = ?, SIZEBREAKDOWN = ?, SPECIALSIZE = ?, STOREACTIVESTOCKLOCATION = ?, UNIQUEPOOLITEM = ?, USEGRADECATEGORYDEFECT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCT_ID = ?";
		REMOVE = "delete from PRODUCT where PRODUCT_ID = ?";
		pdDescriptionObject = new DescriptionObjectPDHelper("PRODUCT_DESC");
		// A second helper on the same table that handles column LONGDESCRIPTION, so short and long
		// descriptions are read and written apart.
		pdLongDescriptionObject = new DescriptionObjectPDHelper("PRODUCT_DESC", true, "LONGDESCRIPTION");
		pdModificationGroupDescription = new DescriptionObjectPDHelper("MODIFICATIONGROUP_DESC");
	}

	/**
	 * Fills every attribute from the one row of LOAD, then the short and long descriptions;
	 * related objects are given their key only and are not loaded, and a missing row throws
	 * SQLException with ExceptionHandlerServer.NO_DATA_FOUND as its vendor code.
	 */
	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, Product obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			// LOAD has a single placeholder, the key.
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// column 1 is the key, which the object holds already
			int index = 2;
			// getLong and getInt give 0 for SQL NULL, so each nullable reference checks wasNull
			// right after its own read; a check placed after the next read would test the wrong
			// column.
			long advanceTurnoverGroupID = rs.getLong(index++);
			obj.setAdvanceTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(advanceTurnoverGroupID));
			// Plain numeric columns are read as they come, a NULL becoming 0.
			obj.setAllowPreWash(rs.getInt(index++));
			obj.setAutoReplacement(rs.getDouble(index++));
			obj.setCode(rs.getString(index++));
			long colorID = rs.getLong(index++);
			obj.setColor(rs.wasNull() ? null : new Color(colorID));
			obj.setConfirmProductOnPda(rs.getInt(index++));
			long correctionsTurnoverGroupID = rs.getLong(index++);
			obj.setCorrectionsTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(correctionsTurnoverGroupID));
			long defaultMountingGradeID = rs.getLong(index++);
			obj.setDefaultMountingGrade(rs.wasNull() ? null : new QualityGrade(defaultMountingGradeID));
			long defaultQualityGradeID = rs.getLong(index++);
			obj.setDefaultQualityGrade(rs.wasNull() ? null : new QualityGrade(defaultQualityGradeID));
			long defaultResidualValueSchemeID = rs.getLong(index++);
			obj.setDefaultResidualValueScheme(rs.wasNull() ? null : new ResidualValueScheme(defaultResidualValueSchemeID));
			long defaultSalesGradeID = rs.getLong(index++);
			obj.setDefaultSalesGrade(rs.wasNull() ? null : new QualityGrade(defaultSalesGradeID));
			long defaultStockroomID = rs.getLong(index++);
			obj.setDefaultStockroom(rs.wasNull() ? null : new StockRoom(defaultStockroomID));
			obj.setDeliverFromOnPickListRSC(rs.getInt(index++));
			obj.setDeliverFromOnPickListRSCMO(rs.getInt(index++));
			obj.setDeliverFromOnPickListRSCSN(rs.getInt(index++));
			obj.setEANNumber(rs.getLong(index++));
			long emblemProductID = rs.getLong(index++);
			obj.setEmblemProduct(rs.wasNull() ? null : new EmblemProduct(emblemProductID));
			obj.setExchangeMethod(rs.getInt(index++));
			long fabricID = rs.getLong(index++);
			obj.setFabric(rs.wasNull() ? null : new Fabric(fabricID));
			long finishingCodeID = rs.getLong(index++);
			obj.setFinishingCode(rs.wasNull() ? null : new FinishingCode(finishingCodeID));
			obj.setFulFillmentGroup(rs.getInt(index++));
			long imageID = rs.getLong(index++);
			obj.setImage(rs.wasNull() ? null : new Image(imageID));
			obj.setInvoiceColumn(rs.getInt(index++));
			obj.setLegacyProductCode(rs.getString(index++));
			long lossTurnoverGroupID = rs.getLong(index++);
			obj.setLossTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(lossTurnoverGroupID));
			obj.setMaxCartQty(rs.getInt(index++));
			obj.setMaxQtyToDeliver(rs.getInt(index++));
			obj.setMaxWashes(rs.getInt(index++));
			obj.setMinApprovalQty(rs.getInt(index++));
			obj.setMinQtyToDeliver(rs.getInt(index++));
			long mrpCodeID = rs.getLong(index++);
			obj.setMrpCode(rs.wasNull() ? null : new MRPCode(mrpCodeID));
			// This count is nullable in the object: NULL stays null rather than 0, and
			// createOrStore writes null back as NULL.
			int noOfWashesNoCheckPoint = rs.getInt(index++);
			obj.setNoOfWashesNoCheckPoint(rs.wasNull() ? null : Integer.valueOf(noOfWashesNoCheckPoint));
			obj.setOptimaFactor(rs.getInt(index++));
			obj.setOrPackContentsAllowed(rs.getInt(index++));
			obj.setPackType(rs.getInt(index++));
			obj.setPackVolumeUnits(rs.getDouble(index++));
			obj.setPackingAmount(rs.getShort(index++));
			obj.setPackingGroup(rs.getInt(index++));
			obj.setPackingProductType(rs.getInt(index++));
			obj.setPackingSequence(rs.getInt(index++));
			// Example: product 42 with PARENTPRODUCT_ID NULL or -1 gets parent 42, a model of
			// product 17 gets parent 17; createOrStore then writes 42 back, so after loading and
			// saving the row holds 42 instead of NULL or -1.
			long parentProductID = rs.getLong(index++);
			// a product (no model) is stored with the screen's placeholder parent -1: it is its own parent,
			// as the scans and the parent product columns read it
			obj.setParentProduct(new Product(rs.wasNull() || parentProductID <= 0 ? obj.getID() : parentProductID));
			obj.setPercentageFirstDelivery(rs.getInt(index++));
			long productGroupID = rs.getLong(index++);
			obj.setProductGroup(rs.wasNull() ? null : new ProductGroup(productGroupID));
			long productInfoID = rs.getLong(index++);
			obj.setProductInfo(rs.wasNull() ? null : new ProductInfo(productInfoID));
			long productORPackID = rs.getLong(index++);
			obj.setProductORPack(rs.wasNull() ? null : new ProductORPack(productORPackID));
			long productRankingID = rs.getLong(index++);
			obj.setProductRanking(rs.wasNull() ? null : new ProductRanking(productRankingID));
			long productSortGroupID = rs.getLong(index++);
			obj.setProductSortGroup(rs.wasNull() ? null : new ProductSortGroup(productSortGroupID));
			obj.setPutUpType(rs.getInt(index++));
			long registrationUnitID = rs.getLong(index++);
			obj.setRegistrationUnit(rs.wasNull() ? null : new RegistrationUnit(registrationUnitID));
			long rentTurnoverGroupID = rs.getLong(index++);
			obj.setRentTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(rentTurnoverGroupID));
			long replacementTurnoverGroupID = rs.getLong(index++);
			obj.setReplacementTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(replacementTurnoverGroupID));
			long salesTurnoverGroupID = rs.getLong(index++);
			obj.setSalesTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(salesTurnoverGroupID));
			obj.setShortDescription(rs.getString(index++));
			long sizeTypeID = rs.getLong(index++);
			obj.setSizeType(rs.wasNull() ? null : new SizeType(sizeTypeID));
			obj.setSoilCountMethod(rs.getInt(index++));
			obj.setSortAddress(rs.getString(index++));
			obj.setSquareMeters(rs.getDouble(index++));
			long supplierID = rs.getLong(index++);
			obj.setSupplier(rs.wasNull() ? null : new Supplier(supplierID));
			long taxGroupID = rs.getLong(index++);
			obj.setTaxGroup(rs.wasNull() ? null : new TaxGroup(taxGroupID));
			obj.setTheoreticalWeight(rs.getDouble(index++));
			obj.setTotalPackWeight(rs.getDouble(index++));
			long treatmentCheckSchemeID = rs.getLong(index++);
			obj.setTreatmentCheckScheme(rs.wasNull() ? null : new TreatmentCheckScheme(treatmentCheckSchemeID));
			obj.setTypeOfMerchandise(rs.getInt(index++));
			long washCOGTurnoverGroupID = rs.getLong(index++);
			obj.setWashCOGTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(washCOGTurnoverGroupID));
			long washTurnoverGroupID = rs.getLong(index++);
			obj.setWashTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(washTurnoverGroupID));
			long washingProcessID = rs.getLong(index++);
			obj.setWashingProcess(rs.wasNull() ? null : new WashingProcess(washingProcessID));
			long weighingCategoryID = rs.getLong(index++);
			obj.setWeighingCategory(rs.wasNull() ? null : new WeighingCategory(weighingCategoryID));
			// Flags are stored as 'Y' or 'N'; NULL or any other value reads as false.
			obj.setActive("Y".equals(rs.getString(index++)));
			obj.setAlternativeSizeReservation("Y".equals(rs.getString(index++)));
			obj.setBenchmarkRelevant("Y".equals(rs.getString(index++)));
			obj.setChargeLossForPool("Y".equals(rs.getString(index++)));
			obj.setExtraBag("Y".equals(rs.getString(index++)));
			obj.setFixedStockRoom("Y".equals(rs.getString(index++)));
			obj.setLotNumberRequired("Y".equals(rs.getString(index++)));
			obj.setModel("Y".equals(rs.getString(index++)));
			obj.setMountingProduct("Y".equals(rs.getString(index++)));
			obj.setOccupancyRelated("Y".equals(rs.getString(index++)));
			obj.setPack("Y".equals(rs.getString(index++)));
			obj.setPermitInvoiceAdjust("Y".equals(rs.getString(index++)));
			obj.setProductDefined("Y".equals(rs.getString(index++)));
			obj.setRecordPassiveStock("Y".equals(rs.getString(index++)));
			obj.setShowOnDisMountingOrder("Y".equals(rs.getString(index++)));
			obj.setShowOnMountingOrder("Y".equals(rs.getString(index++)));
			obj.setShowOnPickListRsc("Y".equals(rs.getString(index++)));
			obj.setSizeBreakDown("Y".equals(rs.getString(index++)));
			obj.setSpecialSize("Y".equals(rs.getString(index++)));
			obj.setStoreActiveStockLocation("Y".equals(rs.getString(index++)));
			obj.setUniquePoolItem("Y".equals(rs.getString(index++)));
			obj.setUseGradeCategoryDefect("Y".equals(rs.getString(index++)));
			obj.setSystemUserID(rs.getLong(index++));
			obj.setTimestamp(rs.getTimestamp(index++));
			// The descriptions are read on the same connection while rs is still open; it is
			// closed only in the finally block.
			obj.setAllDescriptions(pdDescriptionObject.loadDescriptions(conn, obj.getID()));
			obj.setAllLongDescriptions(pdLongDescriptionObject.loadDescriptions(conn, obj.getID()));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * The returned key is the one createOrStore took from getTableNextID; stmt must be the
	 * prepared CREATE statement, and store's the STORE statement, since the binds follow those
	 * strings.
	 */
	@Override
	public long create(Connection conn, PreparedStatement stmt, Product obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, Product obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	/**
	 * Insert and update bind the same values; the key comes first for an insert and last, in the
	 * where clause, for an update.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, Product obj, long sysUserID, boolean createOperation) throws Exception
	{
		// id stays 0 for an update, whose return value store discards.
		long id = 0;
		int index = 1;
		if (createOperation)
		{
			// The key comes from getTableNextID for PRODUCT and is set on the object before the
			// insert, so the descriptions and link row below can use obj.getID() in both cases.
			id = getTableNextID(conn, "PRODUCT");
			obj.setID(id);
			stmt.setLong(index++, id);
		}
		// Each reference binds its key or NULL; these binds follow the column order of CREATE and
		// STORE, so a moved line shifts every later column.
		if (obj.getAdvanceTurnoverGroup() != null)
			stmt.setLong(index++, obj.getAdvanceTurnoverGroup().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setInt(index++, obj.getAllowPreWash());
		stmt.setDouble(index++, obj.getAutoReplacement());
		stmt.setString(index++, obj.getCode());
		if (obj.getColor() != null)
			stmt.setLong(index++, obj.getColor().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setInt(index++, obj.getConfirmProductOnPda());
		if (obj.getCorrectionsTurnoverGroup() != null)
			stmt.setLong(index++, obj.getCorrectionsTurnoverGroup().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (obj.getDefaultMountingGrade() != null)
			stmt.setLong(index++, obj.getDefaultMountingGrade().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (obj.getDefaultQualityGrade() != null)
			stmt.setLong(index++, obj.getDefaultQualityGrade().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (obj.getDefaultResidualValueScheme() != null)
			stmt.setLong(index++, obj.getDefaultResidualValueScheme().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (obj.getDefaultSalesGrade() != null)
			stmt.setLong(index++, obj.getDefaultSalesGrade().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (obj.getDefaultStockroom() != null)
			stmt.setLong(index++, obj.getDefaultStockroom().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setInt(index++, obj.getDeliverFromOnPickListRSC());
		stmt.setInt(index++, obj.getDeliverFromOnPickListRSCMO());
		stmt.setInt(index++, obj.getDeliverFromOnPickListRSCSN());
		stmt.setLong(index++, obj.getEANNumber());
		if (obj.getEmblemProduct() != null)
			stmt.setLong(index++, obj.getEmblemProduct().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setInt(index++, obj.getExchangeMethod());
		if (obj.getFabric() != null)
			stmt.setLong(index++, obj.getFabric().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (obj.getFinishingCode() != null)
			stmt.setLong(index++, obj.getFinishingCode().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setInt(index++, obj.getFulFillmentGroup());
		if (obj.getImage() != null)
			stmt.setLong(index++, obj.getImage().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setInt(index++, obj.getInvoiceColumn());
		stmt.setString(index++, obj.getLegacyProductCode());
		if (obj.getLossTurnoverGroup() != null)
			stmt.setLong(index++, obj.getLossTurnoverGroup().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setInt(index++, obj.getMaxCartQty());
		stmt.setInt(index++, obj.getMaxQtyToDeliver());
		stmt.setInt(index++, obj.getMaxWashes());
		stmt.setInt(index++, obj.getMinApprovalQty());
		stmt.setInt(index++, obj.getMinQtyToDeliver());
		if (obj.getMrpCode() != null)
			stmt.setLong(index++, obj.getMrpCode().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		// A null count binds NULL, matching loadInfo's wasNull check on this column.
		if (obj.getNoOfWashesNoCheckPoint() != null)
			stmt.setInt(index++, obj.getNoOfWashesNoCheckPoint());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setInt(index++, obj.getOptimaFactor());
		stmt.setInt(index++, obj.getOrPackContentsAllowed());
		stmt.setInt(index++, obj.getPackType());
		stmt.setDouble(index++, obj.getPackVolumeUnits());
		stmt.setShort(index++, obj.getPackingAmount());
		stmt.setInt(index++, obj.getPackingGroup());
		stmt.setInt(index++, obj.getPackingProductType());
		stmt.setInt(index++, obj.getPackingSequence());
		// After loadInfo the parent is never null, so a loaded product writes a parent key here,
		// its own key when it has no other parent.
		if (obj.getParentProduct() != null)
			stmt.setLong(index++, obj.getParentProduct().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setInt(index++, obj.getPercentageFirstDelivery());
		if (obj.getProductGroup() != null)
			stmt.setLong(index++, obj.getProductGroup().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (obj.getProductInfo() != null)
			stmt.setLong(index++, obj.getProductInfo().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (obj.getProductORPack() != null)
			stmt.setLong(index++, obj.getProductORPack().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (obj.getProductRanking() != null)
			stmt.setLong(index++, obj.getProductRanking().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (obj.getProductSortGroup() != null)
			stmt.setLong(index++, obj.getProductSortGroup().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setInt(index++, obj.getPutUpType());
		if (obj.getRegistrationUnit() != null)
			stmt.setLong(index++, obj.getRegistrationUnit().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (obj.getRentTurnoverGroup() != null)
			stmt.setLong(index++, obj.getRentTurnoverGroup().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (obj.getReplacementTurnoverGroup() != null)
			stmt.setLong(index++, obj.getReplacementTurnoverGroup().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (obj.getSalesTurnoverGroup() != null)
			stmt.setLong(index++, obj.getSalesTurnoverGroup().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setString(index++, obj.getShortDescription());
		if (obj.getSizeType() != null)
			stmt.setLong(index++, obj.getSizeType().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setLong(index++, obj.getSoilCountMethod());
		stmt.setString(index++, obj.getSortAddress());
		stmt.setDouble(index++, obj.getSquareMeters());
		if (obj.getSupplier() != null)
			stmt.setLong(index++, obj.getSupplier().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (obj.getTaxGroup() != null)
			stmt.setLong(index++, obj.getTaxGroup().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setDouble(index++, obj.getTheoreticalWeight());
		stmt.setDouble(index++, obj.getTotalPackWeight());
		if (obj.getTreatmentCheckScheme() != null)
			stmt.setLong(index++, obj.getTreatmentCheckScheme().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setInt(index++, obj.getTypeOfMerchandise());
		if (obj.getWashCOGTurnoverGroup() != null)
			stmt.setLong(index++, obj.getWashCOGTurnoverGroup().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (obj.getWashTurnoverGroup() != null)
			stmt.setLong(index++, obj.getWashTurnoverGroup().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (obj.getWashingProcess() != null)
			stmt.setLong(index++, obj.getWashingProcess().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (obj.getWeighingCategory() != null)
			stmt.setLong(index++, obj.getWeighingCategory().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		// Flags are written as 'Y' or 'N', which loadInfo's "Y".equals reads back to the same
		// booleans.
		stmt.setString(index++, obj.isActive() ? "Y" : "N");
		stmt.setString(index++, obj.isAlternativeSizeReservation() ? "Y" : "N");
		stmt.setString(index++, obj.isBenchmarkRelevant() ? "Y" : "N");
		stmt.setString(index++, obj.isChargeLossForPool() ? "Y" : "N");
		stmt.setString(index++, obj.isExtraBag() ? "Y" : "N");
		stmt.setString(index++, obj.isFixedStockRoom() ? "Y" : "N");
		stmt.setString(index++, obj.isLotNumberRequired() ? "Y" : "N");
		stmt.setString(index++, obj.isModel() ? "Y" : "N");
		stmt.setString(index++, obj.isMountingProduct() ? "Y" : "N");
		stmt.setString(index++, obj.isOccupancyRelated() ? "Y" : "N");
		stmt.setString(index++, obj.isPack() ? "Y" : "N");
		stmt.setString(index++, obj.isPermitInvoiceAdjust() ? "Y" : "N");
		stmt.setString(index++, obj.isProductDefined() ? "Y" : "N");
		stmt.setString(index++, obj.isRecordPassiveStock() ? "Y" : "N");
		stmt.setString(index++, obj.isShowOnDisMountingOrder() ? "Y" : "N");
		stmt.setString(index++, obj.isShowOnMountingOrder() ? "Y" : "N");
		stmt.setString(index++, obj.isShowOnPickListRsc() ? "Y" : "N");
		stmt.setString(index++, obj.isSizeBreakDown() ? "Y" : "N");
		stmt.setString(index++, obj.isSpecialSize() ? "Y" : "N");
		stmt.setString(index++, obj.isStoreActiveStockLocation() ? "Y" : "N");
		stmt.setString(index++, obj.isUniquePoolItem() ? "Y" : "N");
		stmt.setString(index++, obj.isUseGradeCategoryDefect() ? "Y" : "N");
		stmt.setLong(index++, sysUserID);
		// One timestamp serves the product row, the link row and the object, so all three carry
		// the same value.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		// For an update the key goes last, into the where clause of STORE.
		if (!createOperation)
			stmt.setLong(index++, obj.getID());
		int rows = stmt.executeUpdate();
		// An update that hits no row means the product does not exist any more; an insert adds its
		// row or throws.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		// The descriptions are written only after the product row, so they are stored under a key
		// whose row exists.
		pdDescriptionObject.storeDescriptions(conn, obj.getID(), sysUserID, obj.getAllDescriptions());
		pdLongDescriptionObject.storeDescriptions(conn, obj.getID(), sysUserID, obj.getAllLongDescriptions());
		// The link row shares the product's key: an insert creates it with PRODUCT_LINK_ID and
		// PRODUCT_ID both set to the product ID, an update rewrites code, user and timestamp of
		// the row whose PRODUCT_ID is the product.
		PreparedStatement stmtLink = conn.prepareStatement(createOperation ? CREATELINK : STORELINK);
		try
		{
			// The link statement has its own numbering, so index restarts at 1; the insert binds
			// five values, the update four.
			index = 1;
			if (createOperation)
			{
				stmtLink.setLong(index++, obj.getID());
				stmtLink.setLong(index++, obj.getID());
			}
			stmtLink.setString(index++, obj.getCode());
			stmtLink.setLong(index++, sysUserID);
			stmtLink.setTimestamp(index++, now);
			if (!createOperation)
				stmtLink.setLong(index++, obj.getID());
			// The update's row count is not checked, so a product without a link row is stored
			// without one.
			stmtLink.executeUpdate();
		}
		finally
		{
			DbUtils.close(stmtLink);
		}
		// The product's descriptions are written again as the link row's descriptions, under the
		// link key, which equals the product ID.
		pdLinkDescriptionObject.storeDescriptions(conn, obj.getID(), sysUserID, obj.getAllDescriptions());
		obj.setTimestamp(now);
		return id;
	}

	/**
	 * A new product's sizes and finishing methods are written with it.
	 */
	@Override
	protected void actionsAfterCreatePO(Transaction trans, Product product) throws ServerArchipelException
	{
		// true makes every size and finishing method that is not flagged 'D' an insert, whatever
		// its flag.
		storeSizesAndFinishingMethods(trans, product, true);
		// Modification groups are rewritten in full rather than by flag.
		storeModificationGroups(trans, product);
	}

	/**
	 * After an update the sizes follow their own flags, finishing methods go to storeAll as they
	 * are, and the modification group rows are deleted and written again from the product's list.
	 */
	@Override
	protected void actionsAfterStorePO(Transaction trans, Product product) throws ServerArchipelException
	{
		storeSizesAndFinishingMethods(trans, product, false);
		storeModificationGroups(trans, product);
	}

	/**
	 * A product goes with its size, finishing method and modification group rows.
	 */
	@Override
	protected void actionsBeforeRemovePO(Transaction trans, long id) throws ServerArchipelException
	{
		// Child rows go first so that no size, finishing method, modification group or description
		// row is left pointing at the removed product.
		removeRecords(trans, "PRODUCTSIZE", "PRODUCT_ID", id);
		removeRecords(trans, "PRODUCTFINISHINGMETHOD", "PRODUCT_ID", id);
		removeRecords(trans, "PRODUCTMODIFICATIONGROUP", "PRODUCT_ID", id);
		// Removing by PRODUCT_ID clears both short and long descriptions, as both live in
		// PRODUCT_DESC; the PRODUCT_LINK_DESC rows stay with the link row.
		removeRecords(trans, "PRODUCT_DESC", "PRODUCT_ID", id);
		// the link row stays for the history that refers to it, without its product
		PreparedStatement stmt = null;
		try
		{
			// Matching by PRODUCT_ID detaches the link row whose key equals the product ID; user
			// and timestamp record who detached it and when.
			stmt = trans.getConnection().prepareStatement("update PRODUCT_LINK set PRODUCT_ID = null, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCT_ID = ?");
			stmt.setLong(1, trans.getSysUserID());
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(3, id);
			stmt.executeUpdate();
		}
		catch (Exception e)
		{
			// Any failure, of the removals above or of this update, goes to
			// ExceptionHandlerServer.handle.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/**
	 * A loaded product holds its modification groups (without their modifications).
	 */
	@Override
	public void loadDetails(Transaction trans, Product product) throws ServerArchipelException
	{
		// false: the groups come with code, sequence number and descriptions only; the
		// two-argument loadAllModificationGroups loads their modifications as well.
		product.setAllModificationGroups(loadAllModificationGroups(trans, product.getID(), false));
	}

	/**
	 * Replaces the product's modification group rows by those of its list (none when the list is
	 * null), each with its sequence number.
	 */
	private void storeModificationGroups(Transaction trans, Product product) throws ServerArchipelException
	{
		// Deleting first means the table ends up holding exactly the product's list after each
		// store; a null or empty list leaves no rows at all.
		removeRecords(trans, "PRODUCTMODIFICATIONGROUP", "PRODUCT_ID", product.getID());
		if (product.getAllModificationGroups() == null)
			return;
		PreparedStatement stmt = null;
		try
		{
			// One statement is reused for every group, each executeUpdate inserting one row.
			stmt = trans.getConnection().prepareStatement("insert into PRODUCTMODIFICATIONGROUP (PRODUCT_ID, MODIFICATIONGROUP_ID, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)");
			for (Object o : product.getAllModificationGroups())
			{
				// The list must hold ProductModificationGroup objects whose ID is the modification
				// group's key, as loadAllModificationGroups builds them; any other element fails
				// the cast.
				ProductModificationGroup group = (ProductModificationGroup) o;
				int index = 1;
				stmt.setLong(index++, product.getID());
				stmt.setLong(index++, group.getID());
				stmt.setShort(index++, group.getSequenceNumber());
				stmt.setLong(index++, trans.getSysUserID());
				// Each row takes its own current time, so rows written in one store can differ by
				// milliseconds.
				stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
				stmt.executeUpdate();
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/**
	 * Writes the product's sizes and finishing methods as their flags say: 'I' adds, 'U' updates
	 * (sizes), 'D' removes. A new product (also a duplicate, whose rows come from its original)
	 * gets every row that is not removed.
	 */
	private void storeSizesAndFinishingMethods(Transaction trans, Product product, boolean newProduct) throws ServerArchipelException
	{
		// A null size list leaves the sizes untouched, while the finishing methods are still
		// passed to storeAll below.
		if (product.getAllProductSizes() != null)
		{
			for (Object o : product.getAllProductSizes())
			{
				ProductSize size = (ProductSize) o;
				// Each size is pointed at the product, so a new product's sizes refer to its fresh
				// key before they are created.
				size.setProduct(product);
				// Example: for a new product a size flagged 'U' or with any flag but 'D' is
				// created, one flagged 'D' goes to remove; for a stored product 'I' creates, 'U'
				// stores, 'D' removes and any other flag is skipped.
				if (size.getDbFlag() == 'I' || (newProduct && size.getDbFlag() != 'D'))
					pdProductSize.create(trans, size);
				else if (size.getDbFlag() == 'U')
					pdProductSize.store(trans, size);
				else if (size.getDbFlag() == 'D')
					pdProductSize.remove(trans, product.getID(), size.getID());
			}
		}
		// For a new product every finishing method not flagged 'D' is reflagged 'I' on the
		// product's own objects, so storeAll treats them all as new rows.
		if (newProduct && product.getAllProductFinishingMethods() != null)
		{
			for (Object o : product.getAllProductFinishingMethods())
				if (((ProductFinishingMethod) o).getDbFlag() != 'D')
					((ProductFinishingMethod) o).setDbFlag('I');
		}
		// storeAll gets the list even when it is null.
		pdProductFinishingMethod.storeAll(trans, product.getID(), product.getAllProductFinishingMethods());
	}

	/**
	 * Fills the product's sizes and finishing methods and returns the product.
	 */
	public Product loadProdSizesAndProdFM(Transaction t, Product product) throws ServerArchipelException
	{
		// Replaces both lists with what the delegates load, dropping any changes the lists held.
		product.setAllProductSizes(pdProductSize.loadAll(t, product.getID()));
		product.setAllProductFinishingMethods(pdProductFinishingMethod.loadAll(t, product.getID()));
		return product;
	}

	/**
	 * Adds the finishing methods of the product (the parent) that are flagged 'I', in a
	 * transaction of its own.
	 */
	public void createProductFinishingMethod(PersistentObject parent) throws ServerArchipelException
	{
		// The parent must be a Product; anything else fails the cast.
		Product product = (Product) parent;
		Transaction trans = null;
		try
		{
			// A transaction of the session, not of a caller: it commits only when storeAll returns
			// normally and is released in every case.
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdProductFinishingMethod.storeAll(trans, product.getID(), product.getAllProductFinishingMethods());
			trans.commit();
		}
		finally
		{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * One column of the product's row, or null when the product or the value is missing.
	 */
	private Object readProductColumn(Transaction trans, String column, long productID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// column is put into the SQL text as it is, so it must be a column of PRODUCT; only
			// the fixed names of this class are passed.
			stmt = trans.getConnection().prepareStatement("select " + column + " from PRODUCT where PRODUCT_ID = ?");
			stmt.setLong(1, productID);
			rs = stmt.executeQuery();
			// A missing row and a NULL value both give null, so callers cannot tell them apart.
			if (rs.next())
				return rs.getObject(1);
		}
		catch (Exception e)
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
	 * -1 for a missing row or a NULL column; any Number the driver returns is accepted.
	 */
	private long readProductID(Transaction trans, String column, long productID) throws ServerArchipelException
	{
		Object value = readProductColumn(trans, column, productID);
		return value == null ? -1 : ((Number) value).longValue();
	}

	/**
	 * 0 for a missing row or a NULL column.
	 */
	private int readProductInt(Transaction trans, String column, long productID) throws ServerArchipelException
	{
		Object value = readProductColumn(trans, column, productID);
		return value == null ? 0 : ((Number) value).intValue();
	}

	/**
	 * Only 'Y' is true: NULL, 'N' and a missing row all give false.
	 */
	private boolean readProductFlag(Transaction trans, String column, long productID) throws ServerArchipelException
	{
		return "Y".equals(readProductColumn(trans, column, productID));
	}

	/**
	 * The ID of the product's parent product, or -1.
	 */
	public long getParentProductId(Transaction t, long idProduct) throws ServerArchipelException
	{
		// Because loadInfo and createOrStore make a product without another parent its own parent,
		// this often returns the product's own ID rather than -1.
		return readProductID(t, "PARENTPRODUCT_ID", idProduct);
	}

	public boolean isRecordPassiveStock(Transaction t, long idProduct) throws ServerArchipelException
	{
		return readProductFlag(t, "RECORDPASSIVESTOCK", idProduct);
	}

	public boolean isUniquePoolItem(Transaction t, long productId) throws ServerArchipelException
	{
		return readProductFlag(t, "UNIQUEPOOLITEM", productId);
	}

	public int getTypeOfMerchandise(Transaction transaction, long productId) throws ServerArchipelException
	{
		return readProductInt(transaction, "TYPEOFMERCHANDISE", productId);
	}

	public int getPackingSequence(Transaction t, long productId) throws ServerArchipelException
	{
		return readProductInt(t, "PACKINGSEQUENCE", productId);
	}

	public int getFulfillmentGroup(Transaction t, long productId) throws ServerArchipelException
	{
		return readProductInt(t, "FULFILLMENTGROUP", productId);
	}

	public int getProductPackingGroup(Transaction t, long id) throws ServerArchipelException
	{
		return readProductInt(t, "PACKINGGROUP", id);
	}

	/**
	 * The supplier of the product, loaded; null when the product has none.
	 */
	public Supplier getSupplierInfo(Transaction t, long idProduct) throws ServerArchipelException
	{
		// -1 stands both for no product and for no supplier, so any negative key gives null.
		long supplierID = readProductID(t, "SUPPLIER_ID", idProduct);
		if (supplierID < 0)
			return null;
		Supplier supplier = new Supplier(supplierID);
		// The supplier is fully loaded on the caller's transaction, unlike the key-only references
		// of loadInfo.
		pdSupplier.load(t, supplier);
		return supplier;
	}

	/**
	 * The treatment check scheme of the product (its ID only), or null.
	 */
	public TreatmentCheckScheme getTreatmentCheckScheme(Transaction t, long productId) throws ServerArchipelException
	{
		// Only the key is set; the scheme is not loaded.
		long schemeID = readProductID(t, "TREATMENTCHECKSCHEME_ID", productId);
		return schemeID < 0 ? null : new TreatmentCheckScheme(schemeID);
	}

	/**
	 * The default sales grade of the product (its ID only), or null.
	 */
	public QualityGrade getGetDefaultSalesGrade(Transaction transaction, long id) throws ServerArchipelException
	{
		long gradeID = readProductID(transaction, "DEFAULTSALESGRADE_ID", id);
		return gradeID < 0 ? null : new QualityGrade(gradeID);
	}

	/**
	 * Sets the pack type of the product from its row and returns the product.
	 */
	public Product loadPackType(Transaction t, Product product) throws ServerArchipelException
	{
		// Only the pack type is set; a missing row or NULL sets 0.
		product.setPackType(readProductInt(t, "PACKTYPE", product.getID()));
		return product;
	}

	/**
	 * The product with its code, short description, descriptions, product group and type of
	 * merchandise only.
	 */
	public Product getProductMinimalInfo(Transaction transaction, long productId) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Product product = null;
		try
		{
			// Unlike loadInfo, a missing row does not throw: the product stays null.
			stmt = transaction.getConnection().prepareStatement("select CODE, SHORTDESCRIPTION, PRODUCTGROUP_ID, TYPEOFMERCHANDISE from PRODUCT where PRODUCT_ID = ?");
			stmt.setLong(1, productId);
			rs = stmt.executeQuery();
			if (rs.next())
			{
				product = new Product(productId);
				product.setCode(rs.getString(1));
				product.setShortDescription(rs.getString(2));
				long productGroupID = rs.getLong(3);
				product.setProductGroup(rs.wasNull() ? null : new ProductGroup(productGroupID));
				product.setTypeOfMerchandise(rs.getInt(4));
				// Short descriptions are loaded, long ones are not.
				product.setAllDescriptions(pdDescriptionObject.loadDescriptions(transaction.getConnection(), productId));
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
		return product;
	}

	/**
	 * The description of the product in the language, or null.
	 */
	public String getDescription(Transaction t, long productID, long languageID) throws ServerArchipelException
	{
		try
		{
			// The result is null also when the handler returns after a failure.
			return pdDescriptionObject.getDescription(t.getConnection(), productID, languageID);
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
	}

	/**
	 * Loads the product for a label: its row and descriptions, and those of its parent product
	 * (a model prints its parent's code and description).
	 */
	public void loadInfoForPrintQueue(Transaction t, Product product, Language lang) throws ServerArchipelException
	{
		// The parent is loaded into the product's own parent object, so code and description of a
		// model's parent are read from product.getParentProduct().
		loadInfo(t, product);
		if (product.getParentProduct() != null)
			loadInfo(t, product.getParentProduct());
	}

	/**
	 * The product with its colour (loaded) and fabric (its ID) only.
	 */
	public Product getProductFabricInfo(Transaction t, long idProduct, long languageID) throws ServerArchipelException
	{
		Product product = new Product(idProduct);
		// -1 means no row or no colour; a key of 0 still counts and is loaded.
		long colorID = readProductID(t, "COLOR_ID", idProduct);
		if (colorID >= 0)
		{
			Color color = new Color(colorID);
			pdColor.load(t, color);
			product.setColor(color);
		}
		long fabricID = readProductID(t, "FABRIC_ID", idProduct);
		if (fabricID >= 0)
			product.setFabric(new Fabric(fabricID));
		return product;
	}

	/**
	 * Whether the table (PRODUCTLISTPERCUSTOMER, PRODUCTLISTPERDISTRIBPOINT, DELIVERYVARIATIONS or
	 * WEARERINVENTORY) still has a line for the product, limited to the finishing method and to
	 * the size when they are not -1, that has not ended yet: its DATEINACTIVE (ENDDATE for delivery
	 * variations) is empty or not before today; distribution point lines have no end.
	 */
	public boolean checkForActiveLines(String tableName, long productID, long finishingMethodID, long sizeDefinitionID) throws ServerArchipelException
	{
		// Picks the end-date column: none for distribution point lists, ENDDATE for delivery
		// variations, DATEINACTIVE for the rest; tableName and the column go into the SQL text, so
		// tableName must be one of the four tables.
		String endColumn = "PRODUCTLISTPERDISTRIBPOINT".equals(tableName) ? null : ("DELIVERYVARIATIONS".equals(tableName) ? "ENDDATE" : "DATEINACTIVE");
		// Binding -1 switches a filter off: with finishingMethodID -1 the term reads -1 = -1 and
		// holds, with 5 it needs FINISHINGMETHOD_ID = 5. That is why each of the two IDs is bound
		// twice.
		String sql = "select count(*) from " + tableName + " where PRODUCT_ID = ? and (? = -1 or FINISHINGMETHOD_ID = ?) and (? = -1 or SIZEDEFINITION_ID = ?)"
				+ (endColumn == null ? "" : " and (" + endColumn + " is null or " + endColumn + " >= ?)");
		Transaction trans = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Runs in a session transaction of its own, released in the finally block.
			trans = TransactionManager.getInstance().getTransaction(getSession());
			stmt = trans.getConnection().prepareStatement(sql);
			int index = 1;
			stmt.setLong(index++, productID);
			stmt.setLong(index++, finishingMethodID);
			stmt.setLong(index++, finishingMethodID);
			stmt.setLong(index++, sizeDefinitionID);
			stmt.setLong(index++, sizeDefinitionID);
			// Today truncated to the day, so a line that ends today still counts as active.
			if (endColumn != null)
				stmt.setDate(index++, ABSUtil.getTruncSysdate());
			rs = stmt.executeQuery();
			return rs.next() && rs.getLong(1) > 0;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
		return false;
	}

	/**
	 * Whether no other product has the EAN number.
	 */
	public boolean isEANNumberUnique(Transaction t, long productId, long eanNumberId) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The product itself is left out, so saving a product with its own unchanged EAN
			// number is no clash.
			stmt = t.getConnection().prepareStatement("select count(*) from PRODUCT where EANNUMBER = ? and PRODUCT_ID <> ?");
			stmt.setLong(1, eanNumberId);
			stmt.setLong(2, productId);
			rs = stmt.executeQuery();
			// count(*) gives one row, and a count of 0 means unique; after a handled failure the
			// method returns false.
			return !rs.next() || rs.getLong(1) == 0;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	// ------------------------------------------------------------------------------------------
	// helpers of the queries below

	/**
	 * The first column of the first row that the query (its parameters in order) gives, or null.
	 */
	private Object selectFirst(Transaction trans, String sql, Object... params) throws ServerArchipelException
	{
		// Parameters are bound with setObject in order, so Long, String and java.sql.Date values
		// map to their SQL types; only the first column of the first row is read, and both no row
		// and a NULL value give null.
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			if (rs.next())
				return rs.getObject(1);
		}
		catch (Exception e)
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
	 * The keys that the query (its parameters in order) gives in its first column.
	 */
	private ArrayList<Long> selectIDs(Transaction trans, String sql, Object... params) throws ServerArchipelException
	{
		// Column 1 is read with getLong, so a NULL key becomes 0; further columns, such as the
		// P.CODE of a distinct select, are ignored.
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Long> ids = new ArrayList<Long>();
		try
		{
			stmt = trans.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			while (rs.next())
				ids.add(rs.getLong(1));
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return ids;
	}

	/**
	 * The products whose keys the query gives, each loaded from its row.
	 */
	private ArrayList<Product> loadProducts(Transaction trans, String sql, Object... params) throws ServerArchipelException
	{
		// Each product costs one LOAD query and its description reads on top of the key query; the
		// list keeps the query's order.
		ArrayList<Product> products = new ArrayList<Product>();
		for (Long id : selectIDs(trans, sql, params))
		{
			Product product = new Product(id);
			loadInfo(trans, product);
			products.add(product);
		}
		return products;
	}

	/** The column of a property of the search field's selection criteria (its Y/N filters). */
	@Override
	public String getDBColumnByProperty(String property)
	{
		// The search field's Y/N properties map to flag columns here; every other property goes to
		// the inherited mapping.
		if (property.equals("active_YN")) return "ACTIVE";
		if (property.equals("model_YN")) return "MODEL";
		return super.getDBColumnByProperty(property);
	}

	/**
	 * The keys of the products that the selection criteria (on the columns of PRODUCT) choose,
	 * limited by the extra condition (its parameters bound after those of the criteria).
	 */
	private ArrayList<Long> selectProductIDs(Transaction trans, SelectionCriteria criteria, String condition, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Long> ids = new ArrayList<Long>();
		try
		{
			// getSQLWhere turns the criteria into a where text with placeholders, whose values
			// doBindVariables binds; counting those placeholders tells where the extra condition's
			// parameters start.
			String sqlWhere = (criteria == null) ? null : getSQLWhere(criteria);
			StringBuilder sql = new StringBuilder("select PRODUCT_ID from PRODUCT");
			if (sqlWhere != null)
				sql.append(" where ").append(sqlWhere);
			// The condition joins with where or with and, depending on whether the criteria gave
			// any text.
			if (condition != null)
				sql.append(sqlWhere == null ? " where " : " and ").append(condition);
			// Every caller's list keeps this code order.
			sql.append(" order by CODE");
			stmt = trans.getConnection().prepareStatement(sql.toString());
			int index = 1;
			if (sqlWhere != null)
			{
				doBindVariables(stmt, criteria);
				// Example: a criteria text CODE like ? and ACTIVE = ? counts 2, so the first extra
				// parameter is bound at position 3.
				index += countBindVariables(sqlWhere);
			}
			for (Object param : params)
				stmt.setObject(index++, param);
			rs = stmt.executeQuery();
			while (rs.next())
				ids.add(rs.getLong(1));
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return ids;
	}

	/**
	 * Counts every question mark in the text.
	 */
	private static int countBindVariables(String sql)
	{
		int count = 0;
		for (int i = 0; i < sql.length(); i++)
			if (sql.charAt(i) == '?')
				count++;
		return count;
	}

	/**
	 * The business unit whose key the query gives first, loaded; null when it gives none.
	 */
	private BusinessUnit loadBusinessUnit(Transaction trans, String sql, Object... params) throws ServerArchipelException
	{
		// Only the first row counts; the value must be a Number, the key of a business unit.
		Object value = selectFirst(trans, sql, params);
		if (value == null)
			return null;
		BusinessUnit bu = new BusinessUnit(((Number) value).longValue());
		// Loaded through IPDBusinessUnit on the caller's transaction.
		pdBusinessUnit.loadInfo(trans, bu);
		return bu;
	}

	// ------------------------------------------------------------------------------------------
	// business units of a customer's product

	public BusinessUnit getInvoiceBusinessUnit(Transaction t, long customerID, long productID) throws ServerArchipelException
	{
		// Defaults: filtered by the session's business unit, processing column only, no product
		// list check.
		return getInvoiceBusinessUnit(t, customerID, productID, false, false, false);
	}

	public BusinessUnit getInvoiceBusinessUnit(Transaction t, long customerID, long productID, boolean excludeFilterForCurrentBU) throws ServerArchipelException
	{
		return getInvoiceBusinessUnit(t, customerID, productID, excludeFilterForCurrentBU, false, false);
	}

	public BusinessUnit getInvoiceBusinessUnit(Transaction t, long customerID, long productID, boolean excludeFilterForCurrentBU, boolean checkInternalBU) throws ServerArchipelException
	{
		return getInvoiceBusinessUnit(t, customerID, productID, excludeFilterForCurrentBU, checkInternalBU, false);
	}

	/**
	 * The business unit that invoices the customer's product: that of the customer activity of
	 * the product's group. Unless excludeFilterForCurrentBU, only an activity that the session's
	 * business unit processes counts (or processes internally, with checkInternalBU); with
	 * onlyActiveProductList the customer must have an active product list line of the product.
	 * Null when there is none.
	 */
	public BusinessUnit getInvoiceBusinessUnit(Transaction t, long customerID, long productID, boolean excludeFilterForCurrentBU, boolean checkInternalBU, boolean onlyActiveProductList) throws ServerArchipelException
	{
		// Placeholders in order: customer and product from FROM_ACTIVITY_OF_PRODUCT, then the
		// optional business unit ones, then the optional date; params is filled in that same
		// order.
		StringBuilder sql = new StringBuilder("select CA.INVOICEBUSINESSUNIT_ID").append(FROM_ACTIVITY_OF_PRODUCT).append(" and CA.INVOICEBUSINESSUNIT_ID is not null");
		ArrayList<Object> params = new ArrayList<Object>();
		params.add(customerID);
		params.add(productID);
		// Without a session or a current business unit the filter is skipped, just as with
		// excludeFilterForCurrentBU.
		BusinessUnit currentBU = getSession() == null ? null : getSession().getCurrentBusinessUnit();
		if (!excludeFilterForCurrentBU && currentBU != null)
		{
			// Example: current business unit 7 with checkInternalBU adds
			// (CA.PROCESSBUSINESSUNIT_ID = ? or CA.INTERNALPROCESSINGBU_ID = ?) and binds 7 twice;
			// without it only the processing column must be 7.
			sql.append(checkInternalBU ? " and (CA.PROCESSBUSINESSUNIT_ID = ? or CA.INTERNALPROCESSINGBU_ID = ?)" : " and CA.PROCESSBUSINESSUNIT_ID = ?");
			params.add(currentBU.getID());
			if (checkInternalBU)
				params.add(currentBU.getID());
		}
		if (onlyActiveProductList)
		{
			// The line must be of the same customer and product and must not have ended before
			// today.
			sql.append(" and exists (select 1 from PRODUCTLISTPERCUSTOMER PLPC where PLPC.CUSTOMER_ID = CA.CUSTOMER_ID and PLPC.PRODUCT_ID = P.PRODUCT_ID")
					.append(" and (PLPC.DATEINACTIVE is null or PLPC.DATEINACTIVE >= ?))");
			params.add(ABSUtil.getTruncSysdate());
		}
		return loadBusinessUnit(t, sql.toString(), params.toArray());
	}

	/**
	 * The business unit that processes the customer's product: that of the customer activity of
	 * the product's group; null when there is none.
	 */
	public BusinessUnit getProcessingBUByProductGroup(Transaction t, long productID, long customerID) throws ServerArchipelException
	{
		// Customer is bound before product because FROM_ACTIVITY_OF_PRODUCT tests CA.CUSTOMER_ID
		// first, although this method takes productID first.
		return loadBusinessUnit(t, "select CA.PROCESSBUSINESSUNIT_ID" + FROM_ACTIVITY_OF_PRODUCT + " and CA.PROCESSBUSINESSUNIT_ID is not null", customerID, productID);
	}

	public BusinessUnit getProcessBusinessUnit(Transaction t, long customerID, long productID) throws ServerArchipelException
	{
		// The same lookup with the arguments put into the other method's order.
		return getProcessingBUByProductGroup(t, productID, customerID);
	}

	/**
	 * The business unit that processes the customer's product internally for the processing
	 * business unit; null when there is none.
	 */
	public BusinessUnit getInternalProcessingBusinessUnitForProduct(Transaction t, long processBusinessUnitID, long customerID, long productID) throws ServerArchipelException
	{
		// Three binds: customer, product, then the processing business unit.
		return loadBusinessUnit(t, "select CA.INTERNALPROCESSINGBU_ID" + FROM_ACTIVITY_OF_PRODUCT +
				" and CA.PROCESSBUSINESSUNIT_ID = ? and CA.INTERNALPROCESSINGBU_ID is not null", customerID, productID, processBusinessUnitID);
	}

	// ------------------------------------------------------------------------------------------
	// collections

	/**
	 * The products (and models) that the criteria choose, of the activities of the business unit
	 * when it is given (> 0).
	 */
	public ArrayList getCollection(Transaction t, SelectionCriteria criteria, long businessUnitID) throws ServerArchipelException
	{
		// A key of 0 or below leaves the choice to the inherited getCollection.
		if (businessUnitID <= 0)
			return getCollection(t, criteria);
		ArrayList<Product> products = new ArrayList<Product>();
		// A product qualifies when its group's activity is one of the business unit's
		// BUSINESSUNITACTIVITIES; the subquery refers to the outer table by the name PRODUCT,
		// since selectProductIDs gives it no alias.
		for (Long id : selectProductIDs(t, criteria, "exists (select 1 from PRODUCTGROUP PG, BUSINESSUNITACTIVITIES BUA where PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID " +
				"and BUA.ACTIVITY_ID = PG.ACTIVITY_ID and BUA.BUSINESSUNIT_ID = ?)", businessUnitID))
		{
			Product product = new Product(id);
			loadInfo(t, product);
			products.add(product);
		}
		return products;
	}

	/**
	 * The products that the criteria choose, with their turnover groups (which their rows hold).
	 */
	public ArrayList getAllProductsTurnoverGroups(Transaction t, SelectionCriteria criteria) throws ServerArchipelException
	{
		ArrayList<Product> products = new ArrayList<Product>();
		// Loads each whole row, which carries the eight turnover groups as keys.
		for (Long id : selectProductIDs(t, criteria, null))
		{
			Product product = new Product(id);
			loadInfo(t, product);
			products.add(product);
		}
		return products;
	}

	/**
	 * The products that the criteria choose, each with its minimal information.
	 */
	public ArrayList getAllProductsMinimalInfo(Transaction t, SelectionCriteria criteria) throws ServerArchipelException
	{
		ArrayList<Product> products = new ArrayList<Product>();
		// One short query plus the descriptions per product, instead of a full loadInfo.
		for (Long id : selectProductIDs(t, criteria, null))
			products.add(getProductMinimalInfo(t, id));
		return products;
	}

	/**
	 * Loads the same minimal information as getAllProductsMinimalInfo.
	 */
	public ArrayList getAllProductsForTouchScreenSearch(Transaction t, SelectionCriteria criteria) throws ServerArchipelException
	{
		ArrayList<Product> products = new ArrayList<Product>();
		for (Long id : selectProductIDs(t, criteria, null))
			products.add(getProductMinimalInfo(t, id));
		return products;
	}

	/**
	 * The products of the treatment check scheme that the criteria choose.
	 */
	public ArrayList getAllProductsPerTreatmentCheckScheme(Transaction t, long treatmentCheckSchemeID, SelectionCriteria criteria) throws ServerArchipelException
	{
		ArrayList<Product> products = new ArrayList<Product>();
		// The scheme's key is bound after the criteria's values.
		for (Long id : selectProductIDs(t, criteria, "TREATMENTCHECKSCHEME_ID = ?", treatmentCheckSchemeID))
		{
			Product product = new Product(id);
			loadInfo(t, product);
			products.add(product);
		}
		return products;
	}

	/**
	 * The products that the criteria choose, each with its sizes and finishing methods.
	 */
	public ArrayList dynamicGetCollection(Transaction t, SelectionCriteria criteria) throws ServerArchipelException
	{
		ArrayList<Product> products = new ArrayList<Product>();
		for (Long id : selectProductIDs(t, criteria, null))
		{
			Product product = new Product(id);
			loadInfo(t, product);
			// Sizes and finishing methods add two delegate loads per product.
			loadProdSizesAndProdFM(t, product);
			products.add(product);
		}
		return products;
	}

	/**
	 * The products of the product group that the customer has an active product list line of.
	 */
	public ArrayList getAllProductsPerProductGroupAndActivePLPC(Transaction t, long productGroupID, long customerID) throws ServerArchipelException
	{
		// Only DATEINACTIVE is tested, so lines that start later count too; the group is bound
		// first, then the customer and today.
		return loadProducts(t, "select P.PRODUCT_ID from PRODUCT P where P.PRODUCTGROUP_ID = ? and exists (select 1 from PRODUCTLISTPERCUSTOMER PLPC " +
				"where PLPC.PRODUCT_ID = P.PRODUCT_ID and PLPC.CUSTOMER_ID = ? and (PLPC.DATEINACTIVE is null or PLPC.DATEINACTIVE >= ?)) order by P.CODE",
				productGroupID, customerID, ABSUtil.getTruncSysdate());
	}

	/**
	 * The products that have stock definitions at the stock room location.
	 */
	public ArrayList getAllStockRoomProducts(Transaction t, long stockRoomLocationID) throws ServerArchipelException
	{
		// A product counts when any stock quantity row of its stock definitions lies at the
		// location, whatever the quantity.
		return loadProducts(t, "select P.PRODUCT_ID from PRODUCT P where exists (select 1 from STOCKDEFINITIONPERITEM SDPI, STOCKRESERVATIONPERGRADE SRPG, STOCKQUANTITY SQ " +
				"where SDPI.PRODUCT_ID = P.PRODUCT_ID and SRPG.STOCKDEFINITIONPERITEM_ID = SDPI.STOCKDEFINITIONPERITEM_ID " +
				"and SQ.STOCKRESERVATIONPERGRADE_ID = SRPG.STOCKRESERVATIONPERGRADE_ID and SQ.STOCKROOMLOCATION_ID = ?) order by P.CODE", stockRoomLocationID);
	}

	/**
	 * The products linked to the sizes of the aggregated supplier product size.
	 */
	public List<Product> getAllProductsForProdSizeAggSupplProductSize(Transaction t, long aggSupplierProductSizeID) throws ServerArchipelException
	{
		return loadProducts(t, "select P.PRODUCT_ID from PRODUCT P where exists (select 1 from PRODSIZEAGGSUPPLPRODSIZE PSASPS " +
				"where PSASPS.PRODUCT_ID = P.PRODUCT_ID and PSASPS.AGGSUPPLIERPRODUCTSIZE_ID = ?) order by P.CODE", aggSupplierProductSizeID);
	}

	public List<Product> getAllProductsForProdSizeAggSupplProduct(Transaction t, long aggSupplierProductID) throws ServerArchipelException
	{
		// Follows the chain from link row to supplier product size to supplier product.
		return loadProducts(t, "select P.PRODUCT_ID from PRODUCT P where exists (select 1 from PRODSIZEAGGSUPPLPRODSIZE PSASPS, AGGSUPPLIERPRODUCTSIZE ASPS " +
				"where PSASPS.PRODUCT_ID = P.PRODUCT_ID and ASPS.AGGSUPPLIERPRODUCTSIZE_ID = PSASPS.AGGSUPPLIERPRODUCTSIZE_ID " +
				"and ASPS.AGGSUPPLIERPRODUCT_ID = ?) order by P.CODE", aggSupplierProductID);
	}

	public List<Product> getAllProductsForProdSizeAggSupplModel(Transaction t, long supplierModelID) throws ServerArchipelException
	{
		// Goes one step further than the method above, from supplier product to its supplier
		// model.
		return loadProducts(t, "select P.PRODUCT_ID from PRODUCT P where exists (select 1 from PRODSIZEAGGSUPPLPRODSIZE PSASPS, AGGSUPPLIERPRODUCTSIZE ASPS, AGGSUPPLIERPRODUCT ASP " +
				"where PSASPS.PRODUCT_ID = P.PRODUCT_ID and ASPS.AGGSUPPLIERPRODUCTSIZE_ID = PSASPS.AGGSUPPLIERPRODUCTSIZE_ID " +
				"and ASP.AGGSUPPLIERPRODUCT_ID = ASPS.AGGSUPPLIERPRODUCT_ID and ASP.SUPPLIERMODEL_ID = ?) order by P.CODE", supplierModelID);
	}

	// ------------------------------------------------------------------------------------------
	// single products

	/**
	 * The product with the code (active or not when searchForNotExisting), loaded; null when there
	 * is none.
	 */
	public Product loadProdForSearchField(Transaction t, String productCode, boolean searchForNotExisting) throws ServerArchipelException
	{
		// Without searchForNotExisting only active products are found; if several rows share the
		// code, the first row returned wins.
		Object id = selectFirst(t, "select PRODUCT_ID from PRODUCT where CODE = ?" + (searchForNotExisting ? "" : " and ACTIVE = 'Y'"), productCode);
		if (id == null)
			return null;
		Product product = new Product(((Number) id).longValue());
		loadInfo(t, product);
		return product;
	}

	/**
	 * Loads the product's sizes and finishing methods (withSizes) and its pack contents; the
	 * finishing methods carry their special charges when loadProductFinishingMethodCharge.
	 */
	public void loadDetails(Transaction t, Product product, boolean withSizes, boolean loadProductFinishingMethodCharge) throws ServerArchipelException
	{
		// With withSizes false the current size and finishing method lists are kept; the pack
		// contents are always replaced.
		if (withSizes)
			loadProdSizesAndProdFM(t, product);
		product.setAllPackContents(pdPackContents.loadAll(t, product.getID()));
	}

	/**
	 * Writes the product's turnover groups.
	 */
	public void updateTurnOverGroupsForProduct(Transaction t, Product product) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			// Only the turnover group columns, user and timestamp change; the rest of the row
			// stays as stored.
			stmt = t.getConnection().prepareStatement("update PRODUCT set ADVANCETURNOVERGROUP_ID = ?, CORRECTIONSTURNOVERGROUP_ID = ?, LOSSTURNOVERGROUP_ID = ?, " +
					"RENTTURNOVERGROUP_ID = ?, REPLACEMENTTURNOVERGROUP_ID = ?, SALESTURNOVERGROUP_ID = ?, WASHCOGTURNOVERGROUP_ID = ?, WASHTURNOVERGROUP_ID = ?, " +
					"SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCT_ID = ?");
			int index = 1;
			// The array's order is the order of the placeholders in the statement above.
			TurnoverGroup[] groups = { product.getAdvanceTurnoverGroup(), product.getCorrectionsTurnoverGroup(), product.getLossTurnoverGroup(),
					product.getRentTurnoverGroup(), product.getReplacementTurnoverGroup(), product.getSalesTurnoverGroup(),
					product.getWashCOGTurnoverGroup(), product.getWashTurnoverGroup() };
			for (TurnoverGroup group : groups)
			{
				if (group != null)
					stmt.setLong(index++, group.getID());
				else
					stmt.setNull(index++, Types.NUMERIC);
			}
			stmt.setLong(index++, t.getSysUserID());
			Timestamp now = new Timestamp(System.currentTimeMillis());
			stmt.setTimestamp(index++, now);
			stmt.setLong(index++, product.getID());
			// The row count is not checked, so a missing product goes unnoticed.
			stmt.executeUpdate();
			// The object gets the timestamp that was written.
			product.setTimestamp(now);
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/**
	 * Whether the product has models (products of which it is the parent).
	 */
	public boolean hasModels(Transaction t, long productID) throws ServerArchipelException
	{
		// The product itself is excluded because a product loaded and saved through this class can
		// hold its own key as parent.
		return selectFirst(t, "select 1 from PRODUCT where PARENTPRODUCT_ID = ? and PRODUCT_ID <> ?", productID, productID) != null;
	}

	/**
	 * Whether any stock room holds items of the product.
	 */
	public boolean existItemsInStock(Transaction t, long productID) throws ServerArchipelException
	{
		// Sums the unique, unique-with-modifications and non-unique quantities with no reservation
		// subtracted, unlike STOCK_OF_SIZE.
		return selectFirst(t, "select 1 from STOCKDEFINITIONPERITEM SDPI, STOCKRESERVATIONPERGRADE SRPG, STOCKQUANTITY SQ where SDPI.PRODUCT_ID = ? " +
				"and SRPG.STOCKDEFINITIONPERITEM_ID = SDPI.STOCKDEFINITIONPERITEM_ID and SQ.STOCKRESERVATIONPERGRADE_ID = SRPG.STOCKRESERVATIONPERGRADE_ID " +
				"and (SQ.QTYUNIQUE + SQ.QTYUNIQUEWITHMODIFICATIONS + SQ.QTYNONUNIQUE) > 0", productID) != null;
	}

	/**
	 * Whether the product has standard stock room locations.
	 */
	public boolean existStandardLocations(Transaction t, long productID) throws ServerArchipelException
	{
		// Any row counts; the locations themselves are not read.
		return selectFirst(t, "select 1 from STANDARDLOCATIONPERPRODUCT where PRODUCT_ID = ?", productID) != null;
	}

	/**
	 * The highest numeric legacy product code, 0 when there is none.
	 */
	public long getMaxLegacyProductCode(Transaction t) throws ServerArchipelException
	{
		// Only codes of digits alone are cast, so 00120 counts as 120 and A12 is skipped; with no
		// such code max gives NULL and the method 0.
		Object value = selectFirst(t, "select max(cast(LEGACYPRODUCTCODE as NUMBER)) from PRODUCT where REGEXP_LIKE(LEGACYPRODUCTCODE, '^[0-9]+$')");
		return value == null ? 0 : ((Number) value).longValue();
	}

	/**
	 * The description of the product link in the language, or null.
	 */
	public String getLinkDescription(Transaction t, long productLinkID, long languageID) throws ServerArchipelException
	{
		// No row gives null; the cast expects DESCRIPTION to come back as a String.
		return (String) selectFirst(t, "select DESCRIPTION from PRODUCT_LINK_DESC where PRODUCT_LINK_ID = ? and LANGUAGE_ID = ?", productLinkID, languageID);
	}

	/**
	 * The description of the product in the session's language.
	 */
	public String getProductDescriptionForProduct(Transaction transaction, long productID) throws ServerArchipelException
	{
		// Needs a session with a current language.
		return getDescription(transaction, productID, getSession().getCurrentLanguage().getID());
	}

	/**
	 * Marks the product as defined for the customer when the customer has a product list line
	 * of it.
	 */
	public void loadProductDefined(Transaction t, Product product, long customerID) throws ServerArchipelException
	{
		// Any line counts, active or not.
		product.setProductDefined(selectFirst(t, "select 1 from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and PRODUCT_ID = ?", customerID, product.getID()) != null);
	}

	public boolean isAlternativeSizeReservation(Transaction t, long productID) throws ServerArchipelException
	{
		return readProductFlag(t, "ALTERNATIVESIZERESERVATION", productID);
	}

	/**
	 * The packing sequence of the product, -1 when it has none.
	 */
	public int getPackingSequenceForDeliveryVariations(Transaction t, long productID) throws ServerArchipelException
	{
		// Unlike getPackingSequence, which gives 0, a missing row or NULL gives -1 here.
		Object value = readProductColumn(t, "PACKINGSEQUENCE", productID);
		return value == null ? -1 : ((Number) value).intValue();
	}

	/**
	 * Gives the customer the product group of the product (PRODUCTGROUPPERCUSTOMER) and the
	 * activity of that group (CUSTOMERACTIVITIES) when it has not got them yet.
	 */
	public void createPgpcAndCustomerActivities(Transaction t, Product product, Customer customer) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			// A product without group, or without row, adds nothing.
			long productGroupID = readProductID(t, "PRODUCTGROUP_ID", product.getID());
			if (productGroupID < 0)
				return;
			long sysUserID = t.getSysUserID();
			Timestamp now = new Timestamp(System.currentTimeMillis());
			// The check comes first, so a customer that already has the group gets no second row.
			if (selectFirst(t, "select 1 from PRODUCTGROUPPERCUSTOMER where CUSTOMER_ID = ? and PRODUCTGROUP_ID = ?", customer.getID(), productGroupID) == null)
			{
				stmt = t.getConnection().prepareStatement("insert into PRODUCTGROUPPERCUSTOMER (CUSTOMER_ID, PRODUCTGROUP_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, 'Y', ?, ?)");
				stmt.setLong(1, customer.getID());
				stmt.setLong(2, productGroupID);
				stmt.setLong(3, sysUserID);
				stmt.setTimestamp(4, now);
				stmt.executeUpdate();
				// Closed and set to null so stmt can hold the second insert and the finally block
				// closes only what is still open.
				DbUtils.close(stmt);
				stmt = null;
			}
			Object activityID = selectFirst(t, "select ACTIVITY_ID from PRODUCTGROUP where PRODUCTGROUP_ID = ?", productGroupID);
			// The activity is added only when the group has one and the customer has not got it
			// yet.
			if (activityID != null && selectFirst(t, "select 1 from CUSTOMERACTIVITIES where CUSTOMER_ID = ? and ACTIVITY_ID = ?", customer.getID(), activityID) == null)
			{
				// the new activity is processed (also internally) and invoiced by the customer's default business units
				stmt = t.getConnection().prepareStatement("insert into CUSTOMERACTIVITIES (CUSTOMER_ID, ACTIVITY_ID, PROCESSBUSINESSUNIT_ID, INTERNALPROCESSINGBU_ID, INVOICEBUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP) " +
						"select C.CUSTOMER_ID, ?, C.DEFAULTBUSINESSUNIT_ID, C.DEFAULTBUSINESSUNIT_ID, C.DEFAULTINVOICEBUSINESSUNIT_ID, ?, ? from CUSTOMER C where C.CUSTOMER_ID = ?");
				// The insert copies the customer's default business units from its CUSTOMER row,
				// so a missing customer inserts nothing.
				stmt.setLong(1, ((Number) activityID).longValue());
				stmt.setLong(2, sysUserID);
				stmt.setTimestamp(3, now);
				stmt.setLong(4, customer.getID());
				stmt.executeUpdate();
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	// ------------------------------------------------------------------------------------------
	// products of a customer's product list

	/**
	 * Collects the conditions of a query on the customer's product list lines (PLPC) and their
	 * products (P), with their parameters.
	 */
	private static class CustomerProductQuery
	{
		/**
		 * sql and params grow together: every placeholder appended arrives with its value in the
		 * same call, so their orders always match.
		 */
		private final StringBuilder sql = new StringBuilder();
		private final ArrayList<Object> params = new ArrayList<Object>();

		CustomerProductQuery(long customerID)
		{
			// P.CODE is selected only so that distinct may order by it, while selectIDs reads just
			// PRODUCT_ID; distinct turns the several lines a customer may have of one product into
			// one product.
			sql.append("select distinct P.PRODUCT_ID, P.CODE from PRODUCTLISTPERCUSTOMER PLPC, PRODUCT P where P.PRODUCT_ID = PLPC.PRODUCT_ID and PLPC.CUSTOMER_ID = ?");
			params.add(customerID);
		}

		/**
		 * Each condition is joined with and, its values added in the order of its placeholders;
		 * this is returned for chaining.
		 */
		CustomerProductQuery and(String condition, Object... values)
		{
			sql.append(" and ").append(condition);
			for (Object value : values)
				params.add(value);
			return this;
		}

		/** Lines active on the date (true), not active on it (false), or all (null). */
		CustomerProductQuery active(Boolean onlyActive, Date date)
		{
			// null adds nothing, so active and ended lines both remain.
			if (onlyActive == null)
				return this;
			// Without a date, today truncated to the day is used.
			Date day = (date == null) ? ABSUtil.getTruncSysdate() : date;
			String condition = "PLPC.DATEACTIVE <= ? and (PLPC.DATEINACTIVE is null or PLPC.DATEINACTIVE >= ?)";
			// Example: TRUE adds (DATEACTIVE <= d and (DATEINACTIVE is null or DATEINACTIVE >=
			// d)); FALSE wraps the same in not (...), choosing lines not yet started or already
			// ended; d is bound twice.
			return and(onlyActive.booleanValue() ? "(" + condition + ")" : "not (" + condition + ")", day, day);
		}

		/** The customer activity of the product's group has the business unit in the column. */
		CustomerProductQuery activity(String column, long businessUnitID)
		{
			// A key of 0 or below means no business unit filter.
			if (businessUnitID <= 0)
				return this;
			// column goes into the SQL text, so it must be one of the business unit columns of
			// CUSTOMERACTIVITIES.
			return and("exists (select 1 from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG where CA.CUSTOMER_ID = PLPC.CUSTOMER_ID " +
					"and CA.ACTIVITY_ID = PG.ACTIVITY_ID and PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID and CA." + column + " = ?)", businessUnitID);
		}

		/** The column's value is one of the values (when any are given). */
		CustomerProductQuery in(String column, List values)
		{
			// A null or empty list means no filter, not an empty result.
			if (values == null || values.isEmpty())
				return this;
			StringBuilder marks = new StringBuilder();
			for (int i = 0; i < values.size(); i++)
				marks.append(i == 0 ? "?" : ", ?");
			// Example: three values add column in (?, ?, ?) and their values in list order, the
			// array spread into the varargs.
			return and(column + " in (" + marks + ")", values.toArray());
		}

		String getSql()
		{
			// The order clause is added on each call, after all conditions.
			return sql.toString() + " order by P.CODE";
		}

		Object[] getParams()
		{
			return params.toArray();
		}
	}

	private ArrayList<Product> loadProducts(Transaction trans, CustomerProductQuery query) throws ServerArchipelException
	{
		return loadProducts(trans, query.getSql(), query.getParams());
	}

	/**
	 * The products of the query, in a transaction of its own.
	 */
	private ArrayList<Product> loadProducts(CustomerProductQuery query) throws ServerArchipelException
	{
		// For the methods that take no transaction: a session transaction released in the finally
		// block; nothing is written, so nothing is committed.
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return loadProducts(trans, query);
		}
		finally
		{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The products of the customer's product list lines (active ones only when onlyActive), of
	 * the activities that the business unit invoices (checkInvoiceBU) or processes, of the types
	 * of merchandise (when given).
	 */
	public ArrayList getProductListPerCustomer(Transaction t, long customerID, long businessUnitID, boolean onlyActive, boolean checkInvoiceBU, ArrayList allowedTypesOfMerchandise) throws ServerArchipelException
	{
		// onlyActive false means all lines, not ended ones, since false maps to null.
		return loadProducts(t, new CustomerProductQuery(customerID).active(onlyActive ? Boolean.TRUE : null, null)
				.activity(checkInvoiceBU ? "INVOICEBUSINESSUNIT_ID" : "PROCESSBUSINESSUNIT_ID", businessUnitID)
				.in("P.TYPEOFMERCHANDISE", allowedTypesOfMerchandise));
	}

	/**
	 * The products of the customer's product list lines (active on the delivery date only when
	 * onlyActive), of the activities that the business units process and invoice, counted clean
	 * (checkCleanCount) or all.
	 */
	public ArrayList getProductListPerCustomer(Transaction t, long customerID, long businessUnitID, long invoiceBusinessUnitID, boolean onlyActive, boolean checkCleanCount, Date deliveryDate) throws ServerArchipelException
	{
		// Both business units filter independently; one of 0 or below is left out.
		CustomerProductQuery query = new CustomerProductQuery(customerID).active(onlyActive ? Boolean.TRUE : null, deliveryDate)
				.activity("PROCESSBUSINESSUNIT_ID", businessUnitID).activity("INVOICEBUSINESSUNIT_ID", invoiceBusinessUnitID);
		if (checkCleanCount)
			query.and("PLPC.CLEANCOUNT = 'Y'");
		return loadProducts(t, query);
	}

	/**
	 * The products of the customer's product list lines (active, inactive or all as onlyActive
	 * says), of the activities that the business unit invoices (checkInvoiceBU) or processes, of
	 * the types of merchandise and billing methods (when given).
	 */
	public ArrayList getProductListPerCustomer(Transaction t, long customerID, long businessUnitID, Boolean onlyActive, ArrayList allowedMerchandizeTypes, ArrayList allowedBillingMethods, boolean checkInvoiceBU) throws ServerArchipelException
	{
		// Here onlyActive has three states: TRUE active lines, FALSE ended or not yet started
		// ones, null all.
		return loadProducts(t, new CustomerProductQuery(customerID).active(onlyActive, null)
				.activity(checkInvoiceBU ? "INVOICEBUSINESSUNIT_ID" : "PROCESSBUSINESSUNIT_ID", businessUnitID)
				.in("P.TYPEOFMERCHANDISE", allowedMerchandizeTypes).in("PLPC.BILLINGMETHOD", allowedBillingMethods));
	}

	/**
	 * As above for the business unit that processes, limited to unique pool products or to the
	 * others ("Y", "N"; all when null).
	 */
	public ArrayList getProductListPerCustomer(Transaction t, long customerID, long businessUnitID, Boolean onlyActive, ArrayList allowedMerchandizeTypes, ArrayList allowedBillingMethods, String uniquePoolProducts) throws ServerArchipelException
	{
		CustomerProductQuery query = new CustomerProductQuery(customerID).active(onlyActive, null).activity("PROCESSBUSINESSUNIT_ID", businessUnitID)
				.in("P.TYPEOFMERCHANDISE", allowedMerchandizeTypes).in("PLPC.BILLINGMETHOD", allowedBillingMethods);
		// A NULL UNIQUEPOOLITEM counts as 'N', so "N" also finds products without the flag.
		if (uniquePoolProducts != null)
			query.and("coalesce(P.UNIQUEPOOLITEM, 'N') = ?", uniquePoolProducts);
		return loadProducts(t, query);
	}

	/**
	 * The products of the customer's product list lines of the activities that the business unit
	 * processes, of the types of merchandise (when given), only active products when
	 * activeProducts.
	 */
	public ArrayList getProductListPerCustomer(Transaction t, long customerID, long businessUnitID, Boolean onlyActive, ArrayList allowedMerchandizeTypes, boolean activeProducts) throws ServerArchipelException
	{
		// Delegates with isCalledFromORS false, so the two -1 business unit keys are not used.
		return getProductListPerCustomer(t, customerID, businessUnitID, onlyActive, allowedMerchandizeTypes, activeProducts, false, -1, -1);
	}

	/**
	 * As above; for ORS (isCalledFromORS) the activities are those that the processing business
	 * unit processes or the internal business unit processes internally.
	 */
	public ArrayList getProductListPerCustomer(Transaction t, long customerID, long businessUnitID, Boolean onlyActive, ArrayList allowedMerchandizeTypes, boolean activeProducts, boolean isCalledFromORS, long processingBuID, long internalBuID) throws ServerArchipelException
	{
		CustomerProductQuery query = new CustomerProductQuery(customerID).active(onlyActive, null).in("P.TYPEOFMERCHANDISE", allowedMerchandizeTypes);
		// For ORS both keys are bound as given, without the skip for keys of 0 or below that
		// activity makes.
		if (isCalledFromORS)
			query.and("exists (select 1 from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG where CA.CUSTOMER_ID = PLPC.CUSTOMER_ID and CA.ACTIVITY_ID = PG.ACTIVITY_ID " +
					"and PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID and (CA.PROCESSBUSINESSUNIT_ID = ? or CA.INTERNALPROCESSINGBU_ID = ?))", processingBuID, internalBuID);
		else
			query.activity("PROCESSBUSINESSUNIT_ID", businessUnitID);
		// Beyond active lines, the product itself must be active.
		if (activeProducts)
			query.and("P.ACTIVE = 'Y'");
		return loadProducts(t, query);
	}

	/**
	 * The products of the customer's product list lines (active on the delivery date, inactive
	 * or all as onlyActive says) of the activities that the business unit invoices, of the types
	 * of merchandise and billing methods (when given); active products only, inactive ones only
	 * or all as onlyActiveProducts says; with filterInternalProcessingCurrentBU of the activities
	 * that the session's business unit processes internally; with checkInvoiceBU of activities
	 * that have an invoicing business unit; with checkCleanCount counted clean.
	 */
	public ArrayList getProductListPerCustomerInvBU(Transaction t, long customerID, long invoiceBusinessUnitID, Boolean onlyActive, ArrayList allowedTypesOfMerchandise, ArrayList allowedBillingMethods, Boolean onlyActiveProducts,
			boolean filterInternalProcessingCurrentBU, boolean checkInvoiceBU, boolean checkCleanCount, Date deliveryDate) throws ServerArchipelException
	{
		CustomerProductQuery query = new CustomerProductQuery(customerID).active(onlyActive, deliveryDate).activity("INVOICEBUSINESSUNIT_ID", invoiceBusinessUnitID)
				.in("P.TYPEOFMERCHANDISE", allowedTypesOfMerchandise).in("PLPC.BILLINGMETHOD", allowedBillingMethods);
		if (onlyActiveProducts != null)
			query.and("coalesce(P.ACTIVE, 'N') = ?", onlyActiveProducts.booleanValue() ? "Y" : "N");
		// Skipped without a session or a current business unit.
		if (filterInternalProcessingCurrentBU && getSession() != null && getSession().getCurrentBusinessUnit() != null)
			query.activity("INTERNALPROCESSINGBU_ID", getSession().getCurrentBusinessUnit().getID());
		// This only requires some activity of the group that has an invoicing business unit, on
		// top of the invoiceBusinessUnitID filter.
		if (checkInvoiceBU)
			query.and("exists (select 1 from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG where CA.CUSTOMER_ID = PLPC.CUSTOMER_ID and CA.ACTIVITY_ID = PG.ACTIVITY_ID " +
					"and PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID and CA.INVOICEBUSINESSUNIT_ID is not null)");
		if (checkCleanCount)
			query.and("PLPC.CLEANCOUNT = 'Y'");
		return loadProducts(t, query);
	}

	/**
	 * The products of the customer's product list lines (active ones only when onlyActive) of the
	 * activities that the business unit processes, that the stock rooms define stock of.
	 */
	public ArrayList getAllProductsPerCustomerForStock(Transaction t, long businessUnitID, long customerID, boolean onlyActive) throws ServerArchipelException
	{
		// A product counts with any stock definition, whatever its stock room or quantity.
		return loadProducts(t, new CustomerProductQuery(customerID).active(onlyActive ? Boolean.TRUE : null, null).activity("PROCESSBUSINESSUNIT_ID", businessUnitID)
				.and("exists (select 1 from STOCKDEFINITIONPERITEM SDPI where SDPI.PRODUCT_ID = P.PRODUCT_ID)"));
	}

	/**
	 * The garments (type of merchandise 2) of the customer's active product list lines, without
	 * the converted lines when excludeConvertedPlpc.
	 */
	public ArrayList getMerchandiseGarmentsPerCustomer(long customerID, boolean excludeConvertedPlpc) throws ServerArchipelException
	{
		// Runs in a session transaction of its own.
		return loadProducts(garmentsQuery(customerID, excludeConvertedPlpc));
	}

	/**
	 * The garments of the customer's active product list lines of the billing method.
	 */
	public ArrayList getMerchandiseGarmentsPerCustomer(long customerID, int billingMethod) throws ServerArchipelException
	{
		// The billing method is appended after the garment conditions.
		return loadProducts(garmentsQuery(customerID, false).and("PLPC.BILLINGMETHOD = ?", billingMethod));
	}

	public ArrayList getMerchandiseGarmentsPerCustomerMinimalInfo(Transaction t, long customerID, boolean excludeConvertedPlpc) throws ServerArchipelException
	{
		// Only keys are taken from the query, then the minimal information of each product.
		CustomerProductQuery query = garmentsQuery(customerID, excludeConvertedPlpc);
		ArrayList<Product> products = new ArrayList<Product>();
		for (Long id : selectIDs(t, query.getSql(), query.getParams()))
			products.add(getProductMinimalInfo(t, id));
		return products;
	}

	/**
	 * The garments and non-garments (types of merchandise 1, 2 and 3) of the customer's product
	 * list lines, active ones only when onlyActive, without the converted lines when
	 * excludeConvertedPlpc.
	 */
	public ArrayList getMerchandiseGarmentsAndNonGarmentsPerCustomer(long customerID, boolean excludeConvertedPlpc, boolean onlyActive) throws ServerArchipelException
	{
		// The type condition is fixed text without parameters.
		return loadProducts(merchandiseQuery(customerID, excludeConvertedPlpc, onlyActive, "P.TYPEOFMERCHANDISE in (1, 2, 3)"));
	}

	/**
	 * As above, the non-garments (types 1 and 3) only.
	 */
	public ArrayList getMerchandiseNonGarmentsPerCustomer(long customerID, boolean excludeConvertedPlpc, boolean onlyActive) throws ServerArchipelException
	{
		return loadProducts(merchandiseQuery(customerID, excludeConvertedPlpc, onlyActive, "P.TYPEOFMERCHANDISE in (1, 3)"));
	}

	/**
	 * Shared by the two methods above.
	 */
	private static CustomerProductQuery merchandiseQuery(long customerID, boolean excludeConvertedPlpc, boolean onlyActive, String typeCondition)
	{
		CustomerProductQuery query = new CustomerProductQuery(customerID).active(onlyActive ? Boolean.TRUE : null, null).and(typeCondition);
		if (excludeConvertedPlpc)
			query.and("PLPC.PRODUCTCONVERSION_ID is null");
		return query;
	}

	private static CustomerProductQuery garmentsQuery(long customerID, boolean excludeConvertedPlpc)
	{
		// Always lines active today.
		CustomerProductQuery query = new CustomerProductQuery(customerID).active(Boolean.TRUE, null).and("P.TYPEOFMERCHANDISE = 2");
		if (excludeConvertedPlpc)
			query.and("PLPC.PRODUCTCONVERSION_ID is null");
		return query;
	}

	/**
	 * The garments and non-garments (types of merchandise 1, 2 and 3) of the customer's active
	 * product list lines: unique pool products or the others (poolItem), coded uniquely or not
	 * (codeUniquely), counted clean only when onlyCleanCount.
	 */
	public ArrayList getGarmentsAndNonGarmentsPerCustomer(long customerID, boolean poolItem, boolean codeUniquely, boolean onlyCleanCount) throws ServerArchipelException
	{
		return getGarmentsAndNonGarmentsPerCustomer(customerID, poolItem, codeUniquely, onlyCleanCount, false);
	}

	/**
	 * As above, the non-garments (types 1 and 3) only when onlyNonGarments.
	 */
	public ArrayList getGarmentsAndNonGarmentsPerCustomer(long customerID, boolean poolItem, boolean codeUniquely, boolean onlyCleanCount, boolean onlyNonGarments) throws ServerArchipelException
	{
		// coalesce makes products without UNIQUEPOOLITEM count as non pool items.
		CustomerProductQuery query = garmentsAndNonGarmentsQuery(customerID, codeUniquely, onlyCleanCount, null, onlyNonGarments)
				.and("coalesce(P.UNIQUEPOOLITEM, 'N') = ?", poolItem ? "Y" : "N");
		return loadProducts(query);
	}

	/**
	 * The garments and non-garments of the customer's active product list lines, of the
	 * activities that the business units process and process internally (when given).
	 */
	public ArrayList getGarmentsAndNonGarmentsPerCustomer(long customerID, boolean codeUniquely, boolean onlyCleanCount, long processingBusinessUnitID, long internalBusinessUnitID) throws ServerArchipelException
	{
		// Each business unit of 0 or below is left out.
		return loadProducts(garmentsAndNonGarmentsQuery(customerID, codeUniquely, onlyCleanCount, null, false)
				.activity("PROCESSBUSINESSUNIT_ID", processingBusinessUnitID).activity("INTERNALPROCESSINGBU_ID", internalBusinessUnitID));
	}

	/**
	 * As above, of the lines active on the date, that the distribution point's product list has
	 * (when it is given).
	 */
	public ArrayList getGarmentsAndNonGarmentsPerCustomer(long customerID, boolean codeUniquely, boolean onlyCleanCount, long processingBusinessUnitID, long internalBusinessUnitID, long distributionPointID, Date date) throws ServerArchipelException
	{
		CustomerProductQuery query = garmentsAndNonGarmentsQuery(customerID, codeUniquely, onlyCleanCount, date, false)
				.activity("PROCESSBUSINESSUNIT_ID", processingBusinessUnitID).activity("INTERNALPROCESSINGBU_ID", internalBusinessUnitID);
		// A distribution point of 0 or below leaves its product list out.
		if (distributionPointID > 0)
			query.and("exists (select 1 from PRODUCTLISTPERDISTRIBPOINT PLDP where PLDP.DISTRIBUTIONPOINT_ID = ? and PLDP.PRODUCT_ID = P.PRODUCT_ID)", distributionPointID);
		return loadProducts(query);
	}

	private static CustomerProductQuery garmentsAndNonGarmentsQuery(long customerID, boolean codeUniquely, boolean onlyCleanCount, Date date, boolean onlyNonGarments)
	{
		// A null date means today; CODEUNIQUELY NULL counts as 'N'.
		CustomerProductQuery query = new CustomerProductQuery(customerID).active(Boolean.TRUE, date)
				.and(onlyNonGarments ? "P.TYPEOFMERCHANDISE in (1, 3)" : "P.TYPEOFMERCHANDISE in (1, 2, 3)")
				.and("coalesce(PLPC.CODEUNIQUELY, 'N') = ?", codeUniquely ? "Y" : "N");
		if (onlyCleanCount)
			query.and("PLPC.CLEANCOUNT = 'Y'");
		return query;
	}

	/**
	 * The garments and non-garments of the customer's active product list lines that a work order
	 * can hold, those of the distribution point's product list when it is given (> 0).
	 */
	public ArrayList getGarmentsAndNonGarmentsForWorkOrder(Transaction t, long customerID, long distributionPointID) throws ServerArchipelException
	{
		return getGarmentsAndNonGarmentsForWorkOrder(t, customerID, distributionPointID, false);
	}

	/**
	 * As above, the non-garments (types 1 and 3) only when onlyNonGarments.
	 */
	public ArrayList getGarmentsAndNonGarmentsForWorkOrder(Transaction t, long customerID, long distributionPointID, boolean onlyNonGarments) throws ServerArchipelException
	{
		// Lines active today only.
		CustomerProductQuery query = new CustomerProductQuery(customerID).active(Boolean.TRUE, null)
				.and(onlyNonGarments ? "P.TYPEOFMERCHANDISE in (1, 3)" : "P.TYPEOFMERCHANDISE in (1, 2, 3)");
		if (distributionPointID > 0)
			query.and("exists (select 1 from PRODUCTLISTPERDISTRIBPOINT PLDP where PLDP.DISTRIBUTIONPOINT_ID = ? and PLDP.PRODUCT_ID = P.PRODUCT_ID)", distributionPointID);
		return loadProducts(t, query);
	}

	/**
	 * The products of the product list of the distribution point (of all distribution points of
	 * the department when none is given) that the customer's product list has active on the
	 * delivery date; with onlySER those exchanged straight and even.
	 */
	public ArrayList getAllProductsPerDistributionPoint(Transaction t, long customerID, long distributionPointID, long departmentID, Date deliveryDate, boolean onlySER) throws ServerArchipelException
	{
		return getAllProductsPerDistributionPoint(t, customerID, distributionPointID, departmentID, deliveryDate, onlySER, false);
	}

	/**
	 * As above, only products that are OR packs when isORPack.
	 */
	public ArrayList getAllProductsPerDistributionPoint(Transaction t, long customerID, long distributionPointID, long departmentID, Date deliveryDate, boolean onlySER, boolean isORPack) throws ServerArchipelException
	{
		// Lines active on the delivery date, today when it is null.
		CustomerProductQuery query = new CustomerProductQuery(customerID).active(Boolean.TRUE, deliveryDate);
		// Without a distribution point, any distribution point of the department will do, and
		// departmentID is bound instead.
		if (distributionPointID > 0)
			query.and("exists (select 1 from PRODUCTLISTPERDISTRIBPOINT PLDP where PLDP.DISTRIBUTIONPOINT_ID = ? and PLDP.PRODUCT_ID = P.PRODUCT_ID)", distributionPointID);
		else
			query.and("exists (select 1 from PRODUCTLISTPERDISTRIBPOINT PLDP, DISTRIBUTIONPOINT DP where DP.DEPARTMENT_ID = ? " +
					"and PLDP.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID and PLDP.PRODUCT_ID = P.PRODUCT_ID)", departmentID);
		// Straight even exchange is a flag of the line, not of the product.
		if (onlySER)
			query.and("PLPC.STRAIGHTEVENEXCHANGE = 'Y'");
		if (isORPack)
			query.and("P.PRODUCTORPACK_ID is not null");
		return loadProducts(t, query);
	}

	/**
	 * The products for the product search field: those that the criteria choose, of the product
	 * group (> 0) and pack type (>= 0), with one of the allowed types of merchandise and soil count
	 * methods (when given); with a customer (> 0) those on its product list lines (all products
	 * with alsoNotExisting); with a processing or invoicing business unit (> 0) those of the
	 * customer activities of that business unit. Ordered by code (orderByCondition 0) or
	 * description (1); the callback follows the loading.
	 */
	public ArrayList getCollectionForSearchField(CallbackObject callback, Transaction t, SelectionCriteria criteria, long processedBUID, long customerID, long invoicedBUID,
			long productGroupID, int productType, int orderByCondition, ArrayList allowedTypesOfMerchandise, ArrayList allowedSoilMethods, boolean alsoNotExisting)
			throws ServerArchipelException
	{
		// Starting with 1 = 1 lets every later piece begin with and, whatever came before it.
		StringBuilder condition = new StringBuilder("1 = 1");
		ArrayList<Object> params = new ArrayList<Object>();
		if (productGroupID > 0)
		{
			condition.append(" and PRODUCTGROUP_ID = ?");
			params.add(productGroupID);
		}
		// A negative productType means any pack type; 0 is a real filter.
		if (productType >= 0)
		{
			condition.append(" and PACKTYPE = ?");
			params.add(productType);
		}
		appendIn(condition, params, "TYPEOFMERCHANDISE", allowedTypesOfMerchandise);
		appendIn(condition, params, "SOILCOUNTMETHOD", allowedSoilMethods);
		// alsoNotExisting drops the product list filter, so the customer no longer limits the
		// result.
		if (customerID > 0 && !alsoNotExisting)
		{
			condition.append(" and exists (select 1 from PRODUCTLISTPERCUSTOMER PLPC where PLPC.PRODUCT_ID = PRODUCT.PRODUCT_ID and PLPC.CUSTOMER_ID = ?)");
			params.add(customerID);
		}
		// the search field's conditions that are no columns of PRODUCT: taken out of the criteria
		boolean withoutProductGroups = takeCondition(criteria, "searchWithoutProductGroups") != null;
		Object internalBU = takeCondition(criteria, "internalProcessingBU_ID");
		Object processingBU = takeCondition(criteria, "processingBU_ID");
		Object defaultProcessingInvoicingBU = takeCondition(criteria, "defaultOrProcessingOrInvoicingBU_ID");
		Object defaultProcessingInvoicingInternalBU = takeCondition(criteria, "defaultOrProcessingOrInvoicingOrInternalBU_ID");
		Object multiPlantBU = takeCondition(criteria, "multiPlantBU_ID");
		Object excludeConversionOfCustomer = takeCondition(criteria, "excludeConversionOfCustomerID");
		Object priceListOfCustomer = takeCondition(criteria, "priceListPerCustomer_ID");
		boolean withSupplierProductSize = takeCondition(criteria, "prodSizeAggSupplProdSize") != null;
		Object supplierOfSupplierProduct = takeCondition(criteria, "supplierForAggSupplierProduct_ID");
		Object supplierProduct = takeCondition(criteria, "aggSupplierProduct_ID");
		boolean activeOnStock = takeCondition(criteria, "activeOnStockProduct") != null;
		// An open exists on the customer activity of the product's group; each use appends its
		// business unit test and the closing parenthesis.
		String activity = " and exists (select 1 from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG where PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID and CA.ACTIVITY_ID = PG.ACTIVITY_ID and ";
		// with searchWithoutProductGroups the business units (reached through the product group's activity) choose nothing
		// the current business unit's products: of its own activities (BUSINESSUNITACTIVITIES) or of customer activities it processes
		if (processedBUID > 0 && !withoutProductGroups)
		{
			// activity.substring(5) drops the leading " and " so the activity test can follow or.
			// Traced: and (exists (... BUA.BUSINESSUNIT_ID = ?) or exists (...
			// CA.PROCESSBUSINESSUNIT_ID = ?)), hence processedBUID is bound twice.
			condition.append(" and (exists (select 1 from PRODUCTGROUP PG, BUSINESSUNITACTIVITIES BUA where PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID " +
					"and BUA.ACTIVITY_ID = PG.ACTIVITY_ID and BUA.BUSINESSUNIT_ID = ?) or ").append(activity.substring(5)).append("CA.PROCESSBUSINESSUNIT_ID = ?))");
			params.add(processedBUID);
			params.add(processedBUID);
		}
		if (invoicedBUID > 0 && !withoutProductGroups)
		{
			// Each of these conditions is one more exists that must hold as well.
			condition.append(activity).append("CA.INVOICEBUSINESSUNIT_ID = ?)");
			params.add(invoicedBUID);
		}
		if (internalBU != null && !withoutProductGroups)
		{
			condition.append(activity).append("CA.INTERNALPROCESSINGBU_ID = ?)");
			params.add(internalBU);
		}
		if (processingBU != null && !withoutProductGroups)
		{
			condition.append(activity).append("CA.PROCESSBUSINESSUNIT_ID = ?)");
			params.add(processingBU);
		}
		// the business unit's own activities (default), or customer activities it processes or invoices (or processes internally)
		String ownActivity = " and (exists (select 1 from PRODUCTGROUP PG, BUSINESSUNITACTIVITIES BUA where PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID " +
				"and BUA.ACTIVITY_ID = PG.ACTIVITY_ID and BUA.BUSINESSUNIT_ID = ?) or exists (select 1 from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG " +
				"where PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID and CA.ACTIVITY_ID = PG.ACTIVITY_ID and (CA.PROCESSBUSINESSUNIT_ID = ? or CA.INVOICEBUSINESSUNIT_ID = ?";
		// The three closing parentheses end the or group, the customer activity exists and the
		// outer group opened by ownActivity; the key is bound three times, for
		// BUA.BUSINESSUNIT_ID, processing and invoicing.
		if (defaultProcessingInvoicingBU != null && !withoutProductGroups)
		{
			condition.append(ownActivity).append(")))");
			params.addAll(java.util.Arrays.asList(defaultProcessingInvoicingBU, defaultProcessingInvoicingBU, defaultProcessingInvoicingBU));
		}
		if (defaultProcessingInvoicingInternalBU != null && !withoutProductGroups)
		{
			// The internal variant adds a fourth test inside the same or group, so it needs a
			// fourth bind of the key.
			condition.append(ownActivity).append(" or CA.INTERNALPROCESSINGBU_ID = ?)))");
			params.addAll(java.util.Arrays.asList(defaultProcessingInvoicingInternalBU, defaultProcessingInvoicingInternalBU,
					defaultProcessingInvoicingInternalBU, defaultProcessingInvoicingInternalBU));
		}
		// plant settings per product: only where the business unit's plant has the module MULTIPLANTSETTINGS
		if (multiPlantBU != null && hasMultiPlantSettings(t, ((Number) multiPlantBU).longValue()))
		{
			// Only settings of the business unit's own plant count.
			condition.append(" and exists (select 1 from PLANTPRODUCTSETTINGS PPS, BUSINESSUNIT BU where PPS.PRODUCT_ID = PRODUCT.PRODUCT_ID " +
					"and BU.BUSINESSUNIT_ID = ? and PPS.PLANT_ID = BU.PLANT_ID)");
			params.add(multiPlantBU);
		}
		// not a product that a product conversion of the customer already converts
		if (excludeConversionOfCustomer != null)
		{
			// Products that are the source of a product conversion on a link of the customer are
			// excluded.
			condition.append(" and not exists (select 1 from PRODUCTCONVERSION PC, CUSTOMER_LINK CL where PC.SOURCEPRODUCT_ID = PRODUCT.PRODUCT_ID " +
					"and CL.CUSTOMER_LINK_ID = PC.CUSTOMER_LINK_ID and CL.CUSTOMER_ID = ?)");
			params.add(excludeConversionOfCustomer);
		}
		// a product priced on a general price list of the customer's price lists
		if (priceListOfCustomer != null)
		{
			// One exists on the customer's price lists, holding an or of the four price tables.
			condition.append(" and exists (select 1 from PRICELISTPERCUSTOMER PLC where PLC.CUSTOMER_ID = ? and (");
			String[] priceTables = { "GENERALRENTPRICE", "GENERALWASHPRICE", "GENERALSALESPRICE", "GENERALREPLACEMENTPRICE" };
			// Builds exists (select 1 from GENERALRENTPRICE GP ...) or exists (...
			// GENERALWASHPRICE ...) and so on, each joined to PLC and the product; the single
			// parameter is bound for PLC.CUSTOMER_ID.
			for (int i = 0; i < priceTables.length; i++)
				condition.append(i == 0 ? "" : " or ").append("exists (select 1 from ").append(priceTables[i])
						.append(" GP where GP.GENERALPRICELIST_ID = PLC.GENERALPRICELIST_ID and GP.PRODUCT_ID = PRODUCT.PRODUCT_ID)");
			condition.append("))");
			params.add(priceListOfCustomer);
		}
		// sizes linked to supplier product sizes (of the supplier's products, of the one supplier product)
		String supplierProductSize = " and exists (select 1 from PRODSIZEAGGSUPPLPRODSIZE PSAS, AGGSUPPLIERPRODUCTSIZE ASPS, AGGSUPPLIERPRODUCT ASP " +
				"where PSAS.PRODUCT_ID = PRODUCT.PRODUCT_ID and ASPS.AGGSUPPLIERPRODUCTSIZE_ID = PSAS.AGGSUPPLIERPRODUCTSIZE_ID and ASP.AGGSUPPLIERPRODUCT_ID = ASPS.AGGSUPPLIERPRODUCT_ID";
		// supplierProductSize leaves its exists open; each use adds its test and closes it, so
		// every condition is an exists of its own.
		if (withSupplierProductSize)
			condition.append(supplierProductSize).append(")");
		if (supplierOfSupplierProduct != null)
		{
			condition.append(supplierProductSize).append(" and exists (select 1 from SUPPLIERMODEL SM where SM.SUPPLIERMODEL_ID = ASP.SUPPLIERMODEL_ID and SM.SUPPLIER_ID = ?))");
			params.add(supplierOfSupplierProduct);
		}
		if (supplierProduct != null)
		{
			condition.append(supplierProductSize).append(" and ASP.AGGSUPPLIERPRODUCT_ID = ?)");
			params.add(supplierProduct);
		}
		// active products with a stock definition
		if (activeOnStock)
			condition.append(" and ACTIVE = 'Y' and exists (select 1 from STOCKDEFINITIONPERITEM SDPI where SDPI.PRODUCT_ID = PRODUCT.PRODUCT_ID)");
		// The criteria's placeholders come first, then params in the order the pieces above were
		// appended.
		ArrayList<Long> ids = selectProductIDs(t, criteria, condition.toString(), params.toArray());
		// Without a callback the loading runs without progress reports.
		ProxyCallbackProgressListener progress = (callback == null) ? null : new ProxyCallbackProgressListener(callback);
		try
		{
			if (progress != null)
			{
				progress.setNoOfUnitsBar(ids.size());
				progress.startProcess();
			}
			ArrayList<Product> products = new ArrayList<Product>();
			for (Long id : ids)
			{
				Product product = new Product(id);
				loadInfo(t, product);
				products.add(product);
				if (progress != null)
					progress.incrementBar();
			}
			// orderByCondition 1 sorts by description; any other value keeps the code order of the
			// query.
			if (orderByCondition == 1)
			{
				// Collections.sort is stable, so products with equal descriptions stay in code
				// order; null descriptions sort first as empty text.
				java.util.Collections.sort(products, new java.util.Comparator<Product>()
				{
					public int compare(Product p1, Product p2)
					{
						String d1 = p1.getDescription();
						String d2 = p2.getDescription();
						return (d1 == null ? "" : d1).compareTo(d2 == null ? "" : d2);
					}
				});
			}
			return products;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			// null after a handled failure while loading, unlike the empty list of the query
			// helpers.
			return null;
		}
	}

	/** The value of the field's condition (null without one); every condition of the field is taken out of the criteria. */
	private static Object takeCondition(SelectionCriteria criteria, String field)
	{
		// Reads the condition's value, then removes every condition on the field from the
		// criteria, so a second call for the same field gives null.
		if (criteria == null || criteria.getConditionForField(field) == null)
			return null;
		Object value = criteria.getConditionForField(field).value;
		criteria.removeConditionOnField(field);
		return value;
	}

	/** Whether the plant of the business unit has the module MULTIPLANTSETTINGS. */
	private boolean hasMultiPlantSettings(Transaction t, long businessUnitID) throws ServerArchipelException
	{
		Object plantCode = selectFirst(t, "select PL.CODE from BUSINESSUNIT BU, PLANT PL where BU.BUSINESSUNIT_ID = ? and PL.PLANT_ID = BU.PLANT_ID", businessUnitID);
		// AppServer decides by the plant code; a business unit without plant gives false.
		return plantCode != null && obvatia.bl.session.AppServer.getInstance().hasModule(plantCode.toString(), "MULTIPLANTSETTINGS");
	}

	/** " and column in (?, ...)" for the values of the list, when it holds any. */
	private static void appendIn(StringBuilder where, ArrayList<Object> params, String column, List values)
	{
		// An empty or null list adds nothing.
		if (values == null || values.isEmpty())
			return;
		where.append(" and ").append(column).append(" in (");
		for (int i = 0; i < values.size(); i++)
		{
			where.append(i == 0 ? "?" : ", ?");
			// Example: values 1 and 3 for TYPEOFMERCHANDISE add and TYPEOFMERCHANDISE in (?, ?)
			// and put 1 and 3 into params.
			params.add(values.get(i));
		}
		where.append(")");
	}

	/**
	 * The number of customers that have tax groups of their own for the product (customer tax
	 * groups of parent type 2) but none that is the new tax group.
	 */
	public long getNoOfCustGDefTaxChangedForProduct(Transaction t, long productID, long newTaxGroupID) throws ServerArchipelException
	{
		// Each customer counts once however many rows it has; a customer that already has a row
		// with the new tax group is left out.
		Object value = selectFirst(t, "select count(distinct CTG.CUSTOMER_ID) from CUSTOMERTAXGROUP CTG where CTG.PARENTTYPE = 2 and CTG.PARENT_ID = ? " +
				"and not exists (select 1 from CUSTOMERTAXGROUP CTG2 where CTG2.CUSTOMER_ID = CTG.CUSTOMER_ID and CTG2.PARENTTYPE = 2 and CTG2.PARENT_ID = CTG.PARENT_ID " +
				"and CTG2.TAXGROUP_ID = ?)", productID, newTaxGroupID);
		return value == null ? 0 : ((Number) value).longValue();
	}

	/**
	 * The active products of the product group that have the size, with stock of it when
	 * onlyStock.
	 */
	public ArrayList getAllSubstituteProducts(Transaction t, long productGroupID, long sizeDefinitionID, boolean onlyStock) throws ServerArchipelException
	{
		// STOCK_OF_SIZE uses the aliases P and PS, which this query defines.
		return loadProducts(t, "select P.PRODUCT_ID from PRODUCT P, PRODUCTSIZE PS where P.PRODUCTGROUP_ID = ? and P.ACTIVE = 'Y' and PS.PRODUCT_ID = P.PRODUCT_ID " +
				"and PS.SIZEDEFINITION_ID = ?" + (onlyStock ? " and exists (" + STOCK_OF_SIZE + ")" : "") + " order by P.CODE", productGroupID, sizeDefinitionID);
	}

	/** Stock of the product (P) in the size (PS), for the queries above and below. */
	private static final String STOCK_OF_SIZE = "select 1 from STOCKDEFINITIONPERITEM SDPI, STOCKRESERVATIONPERGRADE SRPG, STOCKQUANTITY SQ " +
			"where SDPI.PRODUCT_ID = P.PRODUCT_ID and SDPI.SIZEDEFINITION_ID = PS.SIZEDEFINITION_ID and SRPG.STOCKDEFINITIONPERITEM_ID = SDPI.STOCKDEFINITIONPERITEM_ID " +
			"and SQ.STOCKRESERVATIONPERGRADE_ID = SRPG.STOCKRESERVATIONPERGRADE_ID and (SQ.QTYUNIQUE + SQ.QTYNONUNIQUE - coalesce(SRPG.QTYUNIQUERESERVED, 0) - coalesce(SRPG.QTYNONUNIQUERESERVED, 0)) > 0";

	/**
	 * The other sizes of the product (loaded), those with available stock only when
	 * onlyAvailableStock.
	 */
	public ArrayList getAllSubstituteSizes(Transaction t, long productID, long sizeDefinitionID, boolean onlyAvailableStock) throws ServerArchipelException
	{
		// Available stock as STOCK_OF_SIZE counts it: QTYUNIQUE 3, QTYNONUNIQUE 2, unique reserved
		// 4 and non-unique reserved NULL give 3 + 2 - 4 - 0 = 1, above 0, so the size is offered.
		ArrayList<SizeDefinition> sizes = new ArrayList<SizeDefinition>();
		// The requested size itself is excluded; sizes are ordered by size code.
		for (Long id : selectIDs(t, "select PS.SIZEDEFINITION_ID from PRODUCT P, PRODUCTSIZE PS, SIZEDEFINITION SD where P.PRODUCT_ID = ? and PS.PRODUCT_ID = P.PRODUCT_ID " +
				"and PS.SIZEDEFINITION_ID <> ? and SD.SIZEDEFINITION_ID = PS.SIZEDEFINITION_ID" + (onlyAvailableStock ? " and exists (" + STOCK_OF_SIZE + ")" : "") +
				" order by SD.CODE", productID, sizeDefinitionID))
		{
			SizeDefinition size = new SizeDefinition(id);
			// Each size definition is fully loaded through its delegate.
			pdSizeDefinition.load(t, size);
			sizes.add(size);
		}
		return sizes;
	}

	/**
	 * The residential products (type of merchandise 5) of the customer's active product list
	 * lines, with their descriptions (the web shows them in the web user's language).
	 */
	public ArrayList<Product> getAllResidentialProductsForPwbWeb(Transaction t, long customerID, long webUserLanguageID) throws ServerArchipelException
	{
		// Both the line, active today, and the product, ACTIVE 'Y', must be active.
		return loadProducts(t, new CustomerProductQuery(customerID).active(Boolean.TRUE, null).and("P.TYPEOFMERCHANDISE = 5").and("P.ACTIVE = 'Y'"));
	}

	/**
	 * The products of the customer's product list lines active on the route date, for the export
	 * to the PDA.
	 */
	public ArrayList getAllProductListPerCustomerforPDAExport(Transaction t, long customerID, long languageID, Date routeDate) throws ServerArchipelException
	{
		// Lines active on the route date, today when it is null.
		return loadProducts(t, new CustomerProductQuery(customerID).active(Boolean.TRUE, routeDate));
	}

	/**
	 * The finishing methods (loaded) of the customer's product list lines of the product active on
	 * the route date, for the export to the PDA.
	 */
	public ArrayList getAllFinMethodPLPCForPDAExport(Transaction t, long customerID, long productID, Date routeDate) throws ServerArchipelException
	{
		// Today when no route date is given; both placeholders of the date test get the same day.
		Date day = (routeDate == null) ? ABSUtil.getTruncSysdate() : routeDate;
		ArrayList<FinishingMethod> methods = new ArrayList<FinishingMethod>();
		// distinct returns each finishing method once, even when several lines of different sizes
		// share it.
		for (Long id : selectIDs(t, "select distinct PLPC.FINISHINGMETHOD_ID from PRODUCTLISTPERCUSTOMER PLPC where PLPC.CUSTOMER_ID = ? and PLPC.PRODUCT_ID = ? " +
				"and PLPC.FINISHINGMETHOD_ID is not null and PLPC.DATEACTIVE <= ? and (PLPC.DATEINACTIVE is null or PLPC.DATEINACTIVE >= ?) order by PLPC.FINISHINGMETHOD_ID",
				customerID, productID, day, day))
		{
			FinishingMethod method = new FinishingMethod(id);
			pdFinishingMethod.load(t, method);
			methods.add(method);
		}
		return methods;
	}

	// ------------------------------------------------------------------------------------------
	// bundle products (application access)

	/**
	 * The active products (the one product when productID > 0; those whose short description
	 * starts with shortDescription when given), one row per size of each product in the product's
	 * order, or one row per product (its first size) when distinct.
	 */
	public List<BundleProduct> getBundleProductsCollection(Transaction t, long productID, String shortDescription, boolean distinct) throws ServerArchipelException
	{
		ArrayList<Object> params = new ArrayList<Object>();
		// Only active products; with neither filter, every active product.
		StringBuilder sql = new StringBuilder("select PRODUCT_ID from PRODUCT where ACTIVE = 'Y'");
		if (productID > 0)
		{
			sql.append(" and PRODUCT_ID = ?");
			params.add(productID);
		}
		if (shortDescription != null && shortDescription.length() > 0)
		{
			sql.append(" and SHORTDESCRIPTION like ?");
			// A prefix match: shortDescription is followed by the wildcard %, and any % or _
			// inside it act as wildcards too.
			params.add(shortDescription + "%");
		}
		sql.append(" order by CODE");
		List<BundleProduct> bundleProducts = new ArrayList<BundleProduct>();
		for (Long id : selectIDs(t, sql.toString(), params.toArray()))
		{
			Product product = new Product(id);
			loadInfo(t, product);
			// One bundle per size in the order the size delegate returns; a product without sizes
			// gives no bundle at all.
			for (Object o : pdProductSize.loadAll(t, id))
			{
				BundleProduct bundleProduct = newBundleProduct(product);
				bundleProduct.addProductSize((ProductSize) o);
				bundleProducts.add(bundleProduct);
				// With distinct only the first size is taken.
				if (distinct)
					break;
			}
		}
		return bundleProducts;
	}

	/**
	 * The customer's active product list lines (of products whose short description starts with
	 * shortDescription when given), each as its product with the line's size and finishing
	 * method; with distinct each product, size and finishing method once.
	 */
	public List<BundleProduct> getBundleProductsCollectionForCustomer(Transaction t, long customerID, String shortDescription, boolean distinct) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<BundleProduct> bundleProducts = new ArrayList<BundleProduct>();
		try
		{
			boolean withShortDescription = shortDescription != null && shortDescription.length() > 0;
			// distinct drops repeated product, size and finishing method triples; P.CODE is
			// selected so distinct can order by it.
			stmt = t.getConnection().prepareStatement("select " + (distinct ? "distinct " : "") + "P.PRODUCT_ID, PLPC.SIZEDEFINITION_ID, PLPC.FINISHINGMETHOD_ID, P.CODE " +
					"from PRODUCTLISTPERCUSTOMER PLPC, PRODUCT P where PLPC.CUSTOMER_ID = ? and P.PRODUCT_ID = PLPC.PRODUCT_ID " +
					"and PLPC.DATEACTIVE <= ? and (PLPC.DATEINACTIVE is null or PLPC.DATEINACTIVE >= ?)" +
					(withShortDescription ? " and P.SHORTDESCRIPTION like ?" : "") + " order by P.CODE, P.PRODUCT_ID, PLPC.SIZEDEFINITION_ID, PLPC.FINISHINGMETHOD_ID");
			int index = 1;
			stmt.setLong(index++, customerID);
			stmt.setDate(index++, ABSUtil.getTruncSysdate());
			stmt.setDate(index++, ABSUtil.getTruncSysdate());
			if (withShortDescription)
				stmt.setString(index++, shortDescription + "%");
			rs = stmt.executeQuery();
			ArrayList<long[]> rows = new ArrayList<long[]>();
			// All rows are read before any product is loaded, so loadInfo's statements run after
			// this result set is consumed; getLong reads a NULL size or finishing method as 0.
			while (rs.next())
				rows.add(new long[] { rs.getLong(1), rs.getLong(2), rs.getLong(3) });
			Product product = null;
			for (long[] row : rows)
			{
				// Rows of one product are adjacent thanks to P.PRODUCT_ID in the order clause, so
				// each product is loaded once.
				if (product == null || product.getID() != row[0])
				{
					product = new Product(row[0]);
					loadInfo(t, product);
				}
				BundleProduct bundleProduct = newBundleProduct(product);
				// The size and finishing method carry the line's keys only; they are not loaded.
				ProductSize size = new ProductSize(row[1]);
				size.setProduct(product);
				bundleProduct.addProductSize(size);
				ProductFinishingMethod finishingMethod = new ProductFinishingMethod(row[2]);
				finishingMethod.setProduct(product);
				bundleProduct.addProductFinishingMethod(finishingMethod);
				bundleProducts.add(bundleProduct);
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
		return bundleProducts;
	}

	/**
	 * A new BundleProduct for each row, with the product's key, code, short description, pack flag
	 * and descriptions.
	 */
	private static BundleProduct newBundleProduct(Product product)
	{
		BundleProduct bundleProduct = new BundleProduct(product.getID());
		bundleProduct.setCode(product.getCode());
		bundleProduct.setShortDescription(product.getShortDescription());
		bundleProduct.setPack(product.isPack());
		bundleProduct.setAllDescriptions(product.getAllDescriptions());
		return bundleProduct;
	}

	// ------------------------------------------------------------------------------------------
	// exports

	/**
	 * Writes the delivery variations of the products (of the product group and product code
	 * ranges, unless all) with a delivery date in the period: one line per product, size and
	 * week (product code, size code, year and week, summed amount), separated by the separator;
	 * variations of the size "*" (sizeStarID) count for the product as a whole and have an empty
	 * size code. The message with the product's code goes to the progress listener for each
	 * product. Returns the number of products written.
	 */
	public long writeExportWeekly(Transaction t, OutputStreamWriter osw, ProxyCallbackProgressListener progress, Date minDate, Date maxDate, String minProductGroup, String maxProductGroup,
			boolean allProductGroups, String minProduct, String maxProduct, boolean allProducts, long sizeStarID, String separator, String message) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long noOfProducts = 0;
		try
		{
			// to_char with IYYY-IW gives the ISO year and ISO week, so deliveries of one week
			// group together even across a year end.
			StringBuilder sql = new StringBuilder("select P.PRODUCT_ID, P.CODE, DV.SIZEDEFINITION_ID, SD.CODE, to_char(DV.DELIVERYDATE, 'IYYY-IW'), sum(DV.AMOUNT) " +
					"from DELIVERYVARIATIONS DV, PRODUCT P, PRODUCTGROUP PG, SIZEDEFINITION SD where P.PRODUCT_ID = DV.PRODUCT_ID and PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID " +
					"and SD.SIZEDEFINITION_ID = DV.SIZEDEFINITION_ID and DV.DELIVERYDATE between ? and ?");
			// The range filters are appended and bound in the same order: dates, then groups, then
			// products; codes compare as text with between, both ends included.
			if (!allProductGroups)
				sql.append(" and PG.CODE between ? and ?");
			if (!allProducts)
				sql.append(" and P.CODE between ? and ?");
			// order by 5 is the year-week column, so each product's lines run by size code and
			// then by week.
			sql.append(" group by P.PRODUCT_ID, P.CODE, DV.SIZEDEFINITION_ID, SD.CODE, to_char(DV.DELIVERYDATE, 'IYYY-IW') order by P.CODE, SD.CODE, 5");
			stmt = t.getConnection().prepareStatement(sql.toString());
			int index = 1;
			stmt.setDate(index++, minDate);
			stmt.setDate(index++, maxDate);
			if (!allProductGroups)
			{
				stmt.setString(index++, minProductGroup);
				stmt.setString(index++, maxProductGroup);
			}
			if (!allProducts)
			{
				stmt.setString(index++, minProduct);
				stmt.setString(index++, maxProduct);
			}
			rs = stmt.executeQuery();
			long previousProductID = -1;
			while (rs.next())
			{
				long productID = rs.getLong(1);
				String productCode = rs.getString(2);
				// A new product key starts a new product, which is counted and reported once.
				if (productID != previousProductID)
				{
					noOfProducts++;
					previousProductID = productID;
					if (progress != null)
						progress.setMessage(message + " " + productCode);
				}
				// Example: with separator ; a row of product A100, size M and 12 pieces writes
				// A100;M;<year-week>;12.0, the amount printed as a double; the star size writes
				// A100;;<year-week>;12.0.
				String sizeCode = (rs.getLong(3) == sizeStarID) ? "" : rs.getString(4);
				osw.write(productCode + separator + (sizeCode == null ? "" : sizeCode) + separator + rs.getString(5) + separator + rs.getDouble(6) + "\r\n");
			}
			// The writer is flushed but not closed; it stays the caller's.
			osw.flush();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return noOfProducts;
	}

	/**
	 * The language that the linen assistant translates descriptions into: the web user's, or the
	 * customer's when the web user has none; -1 when neither has one.
	 */
	public long determineLanguageTranslateDescriptionLA(Transaction t, long webUserID, long customerID) throws ServerArchipelException
	{
		// The web user's language wins; the customer's is read only when the web user has none or
		// does not exist.
		Object languageID = selectFirst(t, "select LANGUAGE_ID from WEBUSER where WEBUSER_ID = ? and LANGUAGE_ID is not null", webUserID);
		if (languageID == null)
			languageID = selectFirst(t, "select LANGUAGE_ID from CUSTOMER where CUSTOMER_ID = ? and LANGUAGE_ID is not null", customerID);
		return languageID == null ? -1 : ((Number) languageID).longValue();
	}

	// ------------------------------------------------------------------------------------------
	// mobile applications (garment assistant, linen assistant, route assistant, item dispenser)

	/**
	 * The description of a product in the language (bound first), or its short description.
	 */
	private static final String PRODUCT_DESCRIPTION_IN_LANGUAGE =
			"nvl((select PD.DESCRIPTION from PRODUCT_DESC PD where PD.PRODUCT_ID = P.PRODUCT_ID and PD.LANGUAGE_ID = ?), P.SHORTDESCRIPTION)";

	/**
	 * The garment assistant's products of the customer (its GACUSTOMERPRODUCT rows: product, size
	 * and finishing method), described in the web user's language.
	 */
	public ArrayList<GAProductDTO> getProductDataForGA(Transaction t, long webUserID, long customerID) throws ServerArchipelException
	{
		ArrayList<GAProductDTO> products = new ArrayList<GAProductDTO>();
		// Row positions follow the select list of loadCustomerProducts.
		for (Object[] row : loadCustomerProducts(t, "GACUSTOMERPRODUCT", webUserID, customerID))
		{
			GAProductDTO product = new GAProductDTO();
			int index = 0;
			product.setCustomerProductID((Long) row[index++]);
			product.setProductID((Long) row[index++]);
			product.setProductCode((String) row[index++]);
			product.setProductDescription((String) row[index++]);
			product.setSizeDefinitionID((Long) row[index++]);
			product.setSizeCode((String) row[index++]);
			product.setFinishingMethodID((Long) row[index++]);
			product.setFinishingMethodCode((String) row[index++]);
			products.add(product);
		}
		return products;
	}

	/**
	 * The linen assistant's products of the customer (its LACUSTOMERPRODUCT rows: product, size
	 * and finishing method), described in the web user's language.
	 */
	public ArrayList<LAProductDTO> getProductDataForLA(Transaction t, long webUserID, long customerID) throws ServerArchipelException
	{
		ArrayList<LAProductDTO> products = new ArrayList<LAProductDTO>();
		for (Object[] row : loadCustomerProducts(t, "LACUSTOMERPRODUCT", webUserID, customerID))
		{
			LAProductDTO product = new LAProductDTO();
			int index = 0;
			product.setCustomerProductID((Long) row[index++]);
			product.setProductID((Long) row[index++]);
			product.setProductCode((String) row[index++]);
			product.setProductDescription((String) row[index++]);
			product.setSizeDefinitionID((Long) row[index++]);
			product.setSizeCode((String) row[index++]);
			product.setFinishingMethodID((Long) row[index++]);
			product.setFinishingMethodCode((String) row[index++]);
			products.add(product);
		}
		return products;
	}

	/**
	 * The rows of the customer product table (GACUSTOMERPRODUCT or LACUSTOMERPRODUCT) of the
	 * customer: key, product key, code and description (in the web user's or else the customer's
	 * language), size key and code, finishing method key and code.
	 */
	private ArrayList<Object[]> loadCustomerProducts(Transaction t, String table, long webUserID, long customerID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Object[]> rows = new ArrayList<Object[]>();
		try
		{
			// The language may be -1; nvl falls back to the short description wherever no
			// description in that language exists.
			long languageID = determineLanguageTranslateDescriptionLA(t, webUserID, customerID);
			stmt = t.getConnection().prepareStatement("select A." + table + "_ID, P.PRODUCT_ID, P.CODE, " + PRODUCT_DESCRIPTION_IN_LANGUAGE + ", " +
					"S.SIZEDEFINITION_ID, S.CODE, F.FINISHINGMETHOD_ID, F.CODE " +
					"from " + table + " A, PRODUCT P, SIZEDEFINITION S, FINISHINGMETHOD F " +
					"where A.CUSTOMER_ID = ? and P.PRODUCT_ID = A.PRODUCT_ID and S.SIZEDEFINITION_ID = A.SIZEDEFINITION_ID " +
					"and F.FINISHINGMETHOD_ID = A.FINISHINGMETHOD_ID order by P.CODE, S.CODE, F.CODE");
			// The language is bound first because its placeholder sits in the select list, before
			// the customer's in the where clause.
			stmt.setLong(1, languageID);
			stmt.setLong(2, customerID);
			rs = stmt.executeQuery();
			while (rs.next())
				rows.add(new Object[] { rs.getLong(1), rs.getLong(2), rs.getString(3), rs.getString(4), rs.getLong(5), rs.getString(6), rs.getLong(7), rs.getString(8) });
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return rows;
	}

	/**
	 * The garments and non garments (type of merchandise up to 3) on the product lists of the
	 * customers, described in the session's language; null for no customers, like the other
	 * route assistant lists.
	 */
	public List<ProductDTO> getAllProductsForRA(Transaction t, List<Customer> customerList) throws ServerArchipelException
	{
		// No customers gives null, not an empty list.
		if (customerList == null || customerList.isEmpty())
			return null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ProductDTO> products = new ArrayList<ProductDTO>();
		try
		{
			ArrayList<Long> customerIDs = new ArrayList<Long>();
			for (Customer customer : customerList)
				customerIDs.add(customer.getID());
			// prepareConditionsForSqlInSplitted builds the customer test from the column and the
			// number of keys; the bind loop below expects one placeholder per key, after the
			// language.
			stmt = t.getConnection().prepareStatement("select P.PRODUCT_ID, P.CODE, " + PRODUCT_DESCRIPTION_IN_LANGUAGE + " from PRODUCT P " +
					"where P.TYPEOFMERCHANDISE <= 3 and P.PRODUCT_ID in (select PL.PRODUCT_ID from PRODUCTLISTPERCUSTOMER PL where " +
					ABSUtil.prepareConditionsForSqlInSplitted("PL.CUSTOMER_ID", customerIDs.size()) + ") order by P.CODE");
			int index = 1;
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			for (Long customerID : customerIDs)
				stmt.setLong(index++, customerID);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				ProductDTO product = new ProductDTO();
				product.setId(rs.getLong(1));
				product.setCode(rs.getString(2));
				product.setProductDescription(rs.getString(3));
				products.add(product);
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
		return products;
	}

	/**
	 * The products (by key) with their code and description in the language, for the item
	 * dispenser.
	 */
	public List<ItemDispenseProductDTO> getAllProducts(Transaction t, List<Long> productIDs, long languageID) throws ServerArchipelException
	{
		List<ItemDispenseProductDTO> products = new ArrayList<ItemDispenseProductDTO>();
		// An empty key list returns the empty list without a query.
		if (productIDs == null || productIDs.isEmpty())
			return products;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = t.getConnection().prepareStatement("select P.PRODUCT_ID, P.CODE, " + PRODUCT_DESCRIPTION_IN_LANGUAGE + " from PRODUCT P where " +
					ABSUtil.prepareConditionsForSqlInSplitted("P.PRODUCT_ID", productIDs.size()));
			int index = 1;
			// The language first, for the description in the select list, then one bind per
			// product key.
			stmt.setLong(index++, languageID);
			for (Long productID : productIDs)
				stmt.setLong(index++, productID);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				ItemDispenseProductDTO product = new ItemDispenseProductDTO();
				product.setId(rs.getLong(1));
				product.setCode(rs.getString(2));
				product.setDescription(rs.getString(3));
				products.add(product);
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
		return products;
	}

	// ------------------------------------------------------------------------------------------
	// lot numbers of OR products

	/**
	 * The quantity of a row of UNIQUEORPACKCONTENTS C: one for a unique item, else its quantity.
	 */
	private static final String PACK_CONTENTS_QUANTITY = "case when C.UNIQUEITEM_ID is null then nvl(C.QTYNONUNIQUE, 0) else 1 end";

	/**
	 * The lot numbers of the product (all products when productID <= 0; lot numbers starting with
	 * lotNumber when given) received in stock in the business unit, one row per product, size and
	 * lot number: product key, product code, size key, size code, lot number, quantity received
	 * and quantity used in the OR packs of the business unit; with showOnlyAvailable only those
	 * with more received than used.
	 */
	public ArrayList getCollectionForProductLotNumber(Transaction t, long productID, String lotNumber, boolean showOnlyAvailable, long businessUnitID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList rows = new ArrayList();
		try
		{
			boolean withProduct = productID > 0;
			boolean withLotNumber = lotNumber != null && lotNumber.length() > 0;
			// The USED subquery sits in the select list, so its business unit placeholder is the
			// first and the receipts' business unit the second; both get businessUnitID.
			StringBuilder sql = new StringBuilder("select R.PRODUCT_ID, R.CODE, R.SIZEDEFINITION_ID, R.SIZECODE, R.LOTNUMBER, R.RECEIVED, " +
					"nvl((select sum(" + PACK_CONTENTS_QUANTITY + ") from UNIQUEORPACKCONTENTS C, UNIQUEITEM U " +
					"where C.PRODUCT_ID = R.PRODUCT_ID and C.SIZEDEFINITION_ID = R.SIZEDEFINITION_ID and C.LOTNUMBER = R.LOTNUMBER " +
					"and U.UNIQUEITEM_ID = C.UNIQUEITEM_ID and U.BUSINESSUNIT_ID = ?), 0) USED " +
					"from (select P.PRODUCT_ID, P.CODE, S.SIZEDEFINITION_ID, S.CODE SIZECODE, H.LOTNUMBER, sum(H.QUANTITY) RECEIVED " +
					"from RECEIVEINSTOCKHISTORY H, PRODUCT P, SIZEDEFINITION S " +
					"where H.PROCESSBUSINESSUNIT_ID = ? and H.LOTNUMBER is not null and P.PRODUCT_ID = H.PRODUCT_LINK_ID " +
					"and S.SIZEDEFINITION_ID = H.SIZEDEFINITION_LINK_ID");
			if (withProduct)
				sql.append(" and H.PRODUCT_LINK_ID = ?");
			if (withLotNumber)
				sql.append(" and H.LOTNUMBER like ?");
			sql.append(" group by P.PRODUCT_ID, P.CODE, S.SIZEDEFINITION_ID, S.CODE, H.LOTNUMBER) R order by R.CODE, R.SIZECODE, R.LOTNUMBER");
			stmt = t.getConnection().prepareStatement(sql.toString());
			int index = 1;
			stmt.setLong(index++, businessUnitID);
			stmt.setLong(index++, businessUnitID);
			if (withProduct)
				stmt.setLong(index++, productID);
			// A prefix match on the lot number.
			if (withLotNumber)
				stmt.setString(index++, lotNumber + "%");
			rs = stmt.executeQuery();
			while (rs.next())
			{
				long received = rs.getLong(6);
				long used = rs.getLong(7);
				// Example: 10 received and 10 used is skipped with showOnlyAvailable, 10 and 7
				// stays; this filter runs in Java after the query.
				if (showOnlyAvailable && received <= used)
					continue;
				// Row layout: product key, code, size key, size code, lot number, received, used.
				rows.add(new Object[] { rs.getLong(1), rs.getString(2), rs.getLong(3), rs.getString(4), rs.getString(5), received, used });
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
		return rows;
	}

	/** receivedOrUsed of getCollectionForProductLotNumberDetails: the receipts in stock. */
	public static final int LOT_NUMBER_RECEIVED = 0;

	/**
	 * The details of a lot number of the product and size in the business unit: with
	 * LOT_NUMBER_RECEIVED its receipts in stock (receive date, quantity, supplier delivery note
	 * number, primary ID), else its uses in OR packs (the pack's unique item key and primary ID,
	 * quantity, timestamp); oldest first.
	 */
	public ArrayList getCollectionForProductLotNumberDetails(Transaction t, long businessUnitID, long productID, String lotNumber, long sizeDefinitionID, int receivedOrUsed) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList rows = new ArrayList();
		try
		{
			// Any value other than LOT_NUMBER_RECEIVED lists the uses.
			boolean received = receivedOrUsed == LOT_NUMBER_RECEIVED;
			if (received)
				stmt = t.getConnection().prepareStatement("select H.RECEIVEDATE, H.QUANTITY, H.SUPPLIERDELNOTENUMBER, H.PRIMARYID from RECEIVEINSTOCKHISTORY H " +
						"where H.PROCESSBUSINESSUNIT_ID = ? and H.PRODUCT_LINK_ID = ? and H.LOTNUMBER = ? and H.SIZEDEFINITION_LINK_ID = ? order by H.RECEIVEDATE");
			else
				stmt = t.getConnection().prepareStatement("select U.UNIQUEITEM_ID, U.PRIMARYID, " + PACK_CONTENTS_QUANTITY + ", C.TIMESTAMP from UNIQUEORPACKCONTENTS C, UNIQUEITEM U " +
						"where U.UNIQUEITEM_ID = C.UNIQUEITEM_ID and U.BUSINESSUNIT_ID = ? and C.PRODUCT_ID = ? and C.LOTNUMBER = ? and C.SIZEDEFINITION_ID = ? order by C.TIMESTAMP");
			// Both queries take the same four binds in the same order: business unit, product, lot
			// number, size.
			int index = 1;
			stmt.setLong(index++, businessUnitID);
			stmt.setLong(index++, productID);
			stmt.setString(index++, lotNumber);
			stmt.setLong(index++, sizeDefinitionID);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				if (received)
					rows.add(new Object[] { rs.getTimestamp(1), rs.getLong(2), rs.getString(3), rs.getString(4) });
				else
					rows.add(new Object[] { rs.getLong(1), rs.getString(2), rs.getLong(3), rs.getTimestamp(4) });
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
		return rows;
	}

	// ------------------------------------------------------------------------------------------
	// modification groups

	public ArrayList<ProductModificationGroup> loadAllModificationGroups(Transaction t, long productID) throws ServerArchipelException
	{
		// With their modifications.
		return loadAllModificationGroups(t, productID, true);
	}

	/**
	 * The modification groups of the product in the order of their sequence number, each with its
	 * code and descriptions; with loadDetails also with its modifications.
	 */
	public ArrayList<ProductModificationGroup> loadAllModificationGroups(Transaction t, long productID, boolean loadDetails) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ProductModificationGroup> groups = new ArrayList<ProductModificationGroup>();
		try
		{
			stmt = t.getConnection().prepareStatement("select MG.MODIFICATIONGROUP_ID, MG.CODE, PMG.SEQUENCENUMBER from PRODUCTMODIFICATIONGROUP PMG, MODIFICATIONGROUP MG " +
					"where PMG.PRODUCT_ID = ? and MG.MODIFICATIONGROUP_ID = PMG.MODIFICATIONGROUP_ID order by PMG.SEQUENCENUMBER");
			stmt.setLong(1, productID);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				ProductModificationGroup group = new ProductModificationGroup(rs.getLong(1));
				group.setCode(rs.getString(2));
				group.setSequenceNumber(rs.getShort(3));
				groups.add(group);
			}
			// The first statement is closed before the per-group loads run; setting the variables
			// to null keeps the finally block from closing them a second time.
			DbUtils.close(rs, stmt);
			rs = null;
			stmt = null;
			for (ProductModificationGroup group : groups)
			{
				group.setAllDescriptions(pdModificationGroupDescription.loadDescriptions(t.getConnection(), group.getID()));
				if (loadDetails)
				{
					ArrayList modifications = new ArrayList();
					// Modifications are ordered by code.
					for (Long modificationID : selectIDs(t, "select MPG.MODIFICATION_ID from MODIFICATIONSPERGROUP MPG, MODIFICATION M " +
							"where MPG.MODIFICATIONGROUP_ID = ? and M.MODIFICATION_ID = MPG.MODIFICATION_ID order by M.CODE", group.getID()))
					{
						Modification modification = new Modification(modificationID);
						pdModification.loadInfo(t, modification);
						modifications.add(modification);
					}
					group.setModifications(modifications);
				}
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
		return groups;
	}

	// ------------------------------------------------------------------------------------------
	// product conversion

	/**
	 * The column of CUSTOMER that a customer selection of the product conversion compares with
	 * the customer: 0 the customer, 1 debtor, 2 master account, 3 common customer, 4 other
	 * customer.
	 */
	private static String customerSelectionColumn(int customerSelection)
	{
		// 0 and any unknown value both select CUSTOMER_ID, the customer alone.
		switch (customerSelection)
		{
			case 1:
				return "DEBTOR_ID";
			case 2:
				return "MASTERACCOUNT_ID";
			case 3:
				return "COMMONCUSTOMER_ID";
			case 4:
				return "OTHERCUSTOMER_ID";
			default:
				return "CUSTOMER_ID";
		}
	}

	/**
	 * The emblem templates of the product list lines of the product of the customers of the
	 * customer selection, one element per active line: key (-1 for a line without emblem
	 * template), code and description in the session's language.
	 */
	public List<DTOPlpcEmblemTemplateInfo> getAllEmblemTemplatesFromPlpcForProductConversion(Transaction t, long customerID, long productID, int customerSelection) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOPlpcEmblemTemplateInfo> templates = new ArrayList<DTOPlpcEmblemTemplateInfo>();
		try
		{
			// nvl turns a line without template into key -1; the left join then finds no template,
			// so code and description are NULL.
			stmt = t.getConnection().prepareStatement("select nvl(PLPC.EMBLEMTEMPLATE_ID, -1), ET.CODE, " +
					"nvl((select ETD.DESCRIPTION from EMBLEMTEMPLATE_DESC ETD where ETD.EMBLEMTEMPLATE_ID = ET.EMBLEMTEMPLATE_ID and ETD.LANGUAGE_ID = ?), ET.DESCRIPTION) " +
					"from PRODUCTLISTPERCUSTOMER PLPC join CUSTOMER C on C.CUSTOMER_ID = PLPC.CUSTOMER_ID " +
					"left join EMBLEMTEMPLATE ET on ET.EMBLEMTEMPLATE_ID = PLPC.EMBLEMTEMPLATE_ID " +
					"where C." + customerSelectionColumn(customerSelection) + " = ? and PLPC.PRODUCT_ID = ? " +
					"and (PLPC.DATEINACTIVE is null or PLPC.DATEINACTIVE >= ?) order by ET.CODE");
			// The language first, for the select list, then the selection key, the product and
			// today.
			int index = 1;
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, productID);
			// Only the end date is tested, so lines that start later are included too.
			stmt.setDate(index++, ABSUtil.getTruncSysdate());
			rs = stmt.executeQuery();
			while (rs.next())
			{
				DTOPlpcEmblemTemplateInfo template = new DTOPlpcEmblemTemplateInfo();
				template.setEmblemTemaplateId(rs.getLong(1));
				template.setEmblemTemplateCode(rs.getString(2));
				template.setEmblemTemplateDescription(rs.getString(3));
				templates.add(template);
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
		return templates;
	}

	/**
	 * The products that may be converted: those on the product lists, active at the start date, of
	 * the customers of the customer selection, of the product category (0 garments, 1 packs, 2
	 * non garment packs, as the conversion screen offers them).
	 */
	public ArrayList refreshProductsForConversion(Transaction t, long customerID, int customerSelection, Date startDate, int productCategory) throws ServerArchipelException
	{
		// Any other category adds no condition, so every product of the lines qualifies.
		String categoryCondition = "";
		switch (productCategory)
		{
			case 0:
				categoryCondition = " and P.TYPEOFMERCHANDISE = 2";
				break;
			case 1:
				categoryCondition = " and P.TYPEOFMERCHANDISE in (1, 2, 3) and P.PACKTYPE = 3";
				break;
			case 2:
				categoryCondition = " and P.TYPEOFMERCHANDISE = 1 and P.PACKTYPE = 5";
				break;
			default:
				break;
		}
		// The selection key, then the start date twice for the active test.
		return loadProducts(t, "select distinct P.PRODUCT_ID, P.CODE from PRODUCTLISTPERCUSTOMER PLPC, CUSTOMER C, PRODUCT P " +
				"where C." + customerSelectionColumn(customerSelection) + " = ? and PLPC.CUSTOMER_ID = C.CUSTOMER_ID and P.PRODUCT_ID = PLPC.PRODUCT_ID " +
				"and PLPC.DATEACTIVE <= ? and (PLPC.DATEINACTIVE is null or PLPC.DATEINACTIVE >= ?)" + categoryCondition + " order by P.CODE",
				customerID, startDate, startDate);
	}

	/** Table types of CONVERTPRODUCTTABLELIST (see PDOldItemToNewItem) whose rows have a size. */
	private static final int CONVERT_TYPE_PRODUCT_SIZE_FINISHINGMETHOD = 1;
	private static final int CONVERT_TYPE_PRODUCT_SIZE = 2;
	private static final int CONVERT_TYPE_PRODUCTLINK_SIZELINK_FINISHINGMETHOD = 3;
	private static final int CONVERT_TYPE_PRODUCTLINK_SIZELINK = 4;

	/**
	 * Converts the product and size into the other product and size in every table of
	 * CONVERTPRODUCTTABLELIST whose rows have a size, the finishing method kept. Each table's
	 * number of rows goes to the log process job part as a line; a test run only counts them and
	 * changes nothing. Returns "OK" once done; on a failure all is rolled back.
	 */
	public String convertProduct(Transaction t, long fromProductID, long fromSizeID, long intoProductID, long intoSizeID, long plantID, boolean testRun, long absLogProcessJobPartID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			Connection conn = t.getConnection();
			long systemUserID = t.getSysUserID();
			// The log lines are written on the same connection inside the transaction, so a
			// rollback removes them too.
			writeConversionLogLine(conn, absLogProcessJobPartID, systemUserID, "Conversion of product " + fromProductID + " size " + fromSizeID + " into product " + intoProductID +
					" size " + intoSizeID + ", plant " + plantID + (testRun ? " (test run)" : ""));

			ArrayList<Object[]> tables = new ArrayList<Object[]>();
			// The table list is read in full and its statement closed before any table is changed.
			stmt = conn.prepareStatement("select TABLENAME, TABLETYPE from CONVERTPRODUCTTABLELIST where TABLETYPE in (?, ?, ?, ?) order by TABLENAME");
			stmt.setInt(1, CONVERT_TYPE_PRODUCT_SIZE_FINISHINGMETHOD);
			stmt.setInt(2, CONVERT_TYPE_PRODUCT_SIZE);
			stmt.setInt(3, CONVERT_TYPE_PRODUCTLINK_SIZELINK_FINISHINGMETHOD);
			stmt.setInt(4, CONVERT_TYPE_PRODUCTLINK_SIZELINK);
			rs = stmt.executeQuery();
			while (rs.next())
				tables.add(new Object[] { rs.getString(1).toUpperCase(), rs.getInt(2) });
			DbUtils.close(rs, stmt);
			rs = null;
			stmt = null;

			long total = 0;
			for (Object[] table : tables)
			{
				String tableName = (String) table[0];
				int tableType = (Integer) table[1];
				// Types 3 and 4 use the link columns, types 1 and 2 the plain ones; the finishing
				// method column is never touched.
				boolean linkColumns = tableType == CONVERT_TYPE_PRODUCTLINK_SIZELINK_FINISHINGMETHOD || tableType == CONVERT_TYPE_PRODUCTLINK_SIZELINK;
				String productColumn = linkColumns ? "PRODUCT_LINK_ID" : "PRODUCT_ID";
				String sizeColumn = linkColumns ? "SIZEDEFINITION_LINK_ID" : "SIZEDEFINITION_ID";
				long rows;
				if (testRun)
				{
					// A test run only counts matching rows; nothing is updated.
					rows = ((Number) selectFirst(t, "select count(*) from " + tableName + " where " + productColumn + " = ? and " + sizeColumn + " = ?", fromProductID, fromSizeID)).longValue();
				}
				else
				{
					// Every converted row also records the user and time of the conversion, so
					// each listed table needs those two columns.
					stmt = conn.prepareStatement("update " + tableName + " set " + productColumn + " = ?, " + sizeColumn + " = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
							"where " + productColumn + " = ? and " + sizeColumn + " = ?");
					int index = 1;
					stmt.setLong(index++, intoProductID);
					stmt.setLong(index++, intoSizeID);
					stmt.setLong(index++, systemUserID);
					stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
					stmt.setLong(index++, fromProductID);
					stmt.setLong(index++, fromSizeID);
					// The row count is the number converted in this table.
					rows = stmt.executeUpdate();
					DbUtils.close(stmt);
					stmt = null;
				}
				total += rows;
				writeConversionLogLine(conn, absLogProcessJobPartID, systemUserID, tableName + ": " + rows + (testRun ? " rows to convert" : " rows converted"));
			}
			writeConversionLogLine(conn, absLogProcessJobPartID, systemUserID, "Total: " + total + (testRun ? " rows to convert" : " rows converted"));
			// Commits also after a test run, which then keeps only its log lines.
			t.commit();
			return "OK";
		}
		catch (Exception e)
		{
			// Any failure rolls back all tables and log lines; the exception's message is returned
			// if the handler returns.
			t.rollback();
			ExceptionHandlerServer.handle(e);
			return e.getMessage();
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Each line takes its own key from getTableNextID; a failure propagates to convertProduct's
	 * catch.
	 */
	private static void writeConversionLogLine(Connection conn, long absLogProcessJobPartID, long systemUserID, String message) throws SQLException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = conn.prepareStatement("insert into ABSLOGPROCESSJOBLINE (ABSLOGPROCESSJOBLINE_ID, PRIORITY, ABSLOGPROCESSJOBPART_ID, MESSAGE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)");
			int index = 1;
			stmt.setLong(index++, getTableNextID(conn, "ABSLOGPROCESSJOBLINE"));
			stmt.setInt(index++, 1);
			stmt.setLong(index++, absLogProcessJobPartID);
			stmt.setString(index++, message);
			stmt.setLong(index++, systemUserID);
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.executeUpdate();
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
}
