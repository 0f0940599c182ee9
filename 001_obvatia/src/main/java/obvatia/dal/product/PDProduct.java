package obvatia.dal.product;

import java.sql.Connection;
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
import obvatia.bl.product.Color;
import obvatia.bl.product.EmblemProduct;
import obvatia.bl.product.Fabric;
import obvatia.bl.product.MRPCode;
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
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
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
	private final DescriptionObjectPDHelper pdDescriptionObject;
	private IPDSupplier pdSupplier;
	private IPDColor pdColor;
	private IPDProductSize pdProductSize;
	private IPDProductFinishingMethod pdProductFinishingMethod;
	private IPDBusinessUnit pdBusinessUnit;

	/** The customer activity of the product's product group. */
	private static final String FROM_ACTIVITY_OF_PRODUCT =
			" from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG, PRODUCT P " +
			"where CA.CUSTOMER_ID = ? and CA.ACTIVITY_ID = PG.ACTIVITY_ID " +
			"and PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID and P.PRODUCT_ID = ?";

	public PDProduct()
	{
		TABLENAME = "PRODUCT";
		TABLENAME_ID = "PRODUCT_ID";
		CREATE = "insert into PRODUCT (PRODUCT_ID, ADVANCETURNOVERGROUP_ID, ALLOWPREWASH, AUTOREPLACEMENT, CODE, COLOR_ID, CONFIRMPRODUCTONPDA, CORRECTIONSTURNOVERGROUP_ID, DEFAULTMOUNTINGGRADE_ID, DEFAULTQUALITYGRADE_ID, DEFAULTRESIDUALVALUESCHEME_ID, DEFAULTSALESGRADE_ID, DEFAULTSTOCKROOM_ID, DELIVERFROMONPICKLISTRSC, DELIVERFROMONPICKLISTRSCMO, DELIVERFROMONPICKLISTRSCSN, EANNUMBER, EMBLEMPRODUCT_ID, EXCHANGEMETHOD, FABRIC_ID, FINISHINGCODE_ID, FULFILLMENTGROUP, IMAGE_ID, INVOICECOLUMN, LEGACYPRODUCTCODE, LOSSTURNOVERGROUP_ID, MAXCARTQTY, MAXQTYTODELIVER, MAXWASHES, MINAPPROVALQTY, MINQTYTODELIVER, MRPCODE_ID, NOOFWASHESNOCHECKPOINT, OPTIMAFACTOR, ORPACKCONTENTSALLOWED, PACKTYPE, PACKVOLUMEUNITS, PACKINGAMOUNT, PACKINGGROUP, PACKINGPRODUCTTYPE, PACKINGSEQUENCE, PARENTPRODUCT_ID, PERCENTAGEFIRSTDELIVERY, PRODUCTGROUP_ID, PRODUCTINFO_ID, PRODUCTORPACK_ID, PRODUCTRANKING_ID, PRODUCTSORTGROUP_ID, PUTUPTYPE, REGISTRATIONUNIT_ID, RENTTURNOVERGROUP_ID, REPLACEMENTTURNOVERGROUP_ID, SALESTURNOVERGROUP_ID, SHORTDESCRIPTION, SIZETYPE_ID, SOILCOUNTMETHOD, SORTADDRESS, SQUAREMETERS, SUPPLIER_ID, TAXGROUP_ID, THEORETICALWEIGHT, TOTALPACKWEIGHT, TREATMENTCHECKSCHEME_ID, TYPEOFMERCHANDISE, WASHCOGTURNOVERGROUP_ID, WASHTURNOVERGROUP_ID, WASHINGPROCESS_ID, WEIGHINGCATEGORY_ID, ACTIVE, ALTERNATIVESIZERESERVATION, BENCHMARKRELEVANT, CHARGELOSSFORPOOL, EXTRABAG, FIXEDSTOCKROOM, LOTNUMBERREQUIRED, MODEL, MOUNTINGPRODUCT, OCCUPANCYRELATED, PACK, PERMITINVOICEADJUST, PRODUCTDEFINED, RECORDPASSIVESTOCK, SHOWONDISMOUNTINGORDER, SHOWONMOUNTINGORDER, SHOWONPICKLISTRSC, SIZEBREAKDOWN, SPECIALSIZE, STOREACTIVESTOCKLOCATION, UNIQUEPOOLITEM, USEGRADECATEGORYDEFECT, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(92) + ")";
		LOAD = "select PRODUCT_ID, ADVANCETURNOVERGROUP_ID, ALLOWPREWASH, AUTOREPLACEMENT, CODE, COLOR_ID, CONFIRMPRODUCTONPDA, CORRECTIONSTURNOVERGROUP_ID, DEFAULTMOUNTINGGRADE_ID, DEFAULTQUALITYGRADE_ID, DEFAULTRESIDUALVALUESCHEME_ID, DEFAULTSALESGRADE_ID, DEFAULTSTOCKROOM_ID, DELIVERFROMONPICKLISTRSC, DELIVERFROMONPICKLISTRSCMO, DELIVERFROMONPICKLISTRSCSN, EANNUMBER, EMBLEMPRODUCT_ID, EXCHANGEMETHOD, FABRIC_ID, FINISHINGCODE_ID, FULFILLMENTGROUP, IMAGE_ID, INVOICECOLUMN, LEGACYPRODUCTCODE, LOSSTURNOVERGROUP_ID, MAXCARTQTY, MAXQTYTODELIVER, MAXWASHES, MINAPPROVALQTY, MINQTYTODELIVER, MRPCODE_ID, NOOFWASHESNOCHECKPOINT, OPTIMAFACTOR, ORPACKCONTENTSALLOWED, PACKTYPE, PACKVOLUMEUNITS, PACKINGAMOUNT, PACKINGGROUP, PACKINGPRODUCTTYPE, PACKINGSEQUENCE, PARENTPRODUCT_ID, PERCENTAGEFIRSTDELIVERY, PRODUCTGROUP_ID, PRODUCTINFO_ID, PRODUCTORPACK_ID, PRODUCTRANKING_ID, PRODUCTSORTGROUP_ID, PUTUPTYPE, REGISTRATIONUNIT_ID, RENTTURNOVERGROUP_ID, REPLACEMENTTURNOVERGROUP_ID, SALESTURNOVERGROUP_ID, SHORTDESCRIPTION, SIZETYPE_ID, SOILCOUNTMETHOD, SORTADDRESS, SQUAREMETERS, SUPPLIER_ID, TAXGROUP_ID, THEORETICALWEIGHT, TOTALPACKWEIGHT, TREATMENTCHECKSCHEME_ID, TYPEOFMERCHANDISE, WASHCOGTURNOVERGROUP_ID, WASHTURNOVERGROUP_ID, WASHINGPROCESS_ID, WEIGHINGCATEGORY_ID, ACTIVE, ALTERNATIVESIZERESERVATION, BENCHMARKRELEVANT, CHARGELOSSFORPOOL, EXTRABAG, FIXEDSTOCKROOM, LOTNUMBERREQUIRED, MODEL, MOUNTINGPRODUCT, OCCUPANCYRELATED, PACK, PERMITINVOICEADJUST, PRODUCTDEFINED, RECORDPASSIVESTOCK, SHOWONDISMOUNTINGORDER, SHOWONMOUNTINGORDER, SHOWONPICKLISTRSC, SIZEBREAKDOWN, SPECIALSIZE, STOREACTIVESTOCKLOCATION, UNIQUEPOOLITEM, USEGRADECATEGORYDEFECT, SYSTEMUSER_ID, TIMESTAMP from PRODUCT where PRODUCT_ID = ?";
		STORE = "update PRODUCT set ADVANCETURNOVERGROUP_ID = ?, ALLOWPREWASH = ?, AUTOREPLACEMENT = ?, CODE = ?, COLOR_ID = ?, CONFIRMPRODUCTONPDA = ?, CORRECTIONSTURNOVERGROUP_ID = ?, DEFAULTMOUNTINGGRADE_ID = ?, DEFAULTQUALITYGRADE_ID = ?, DEFAULTRESIDUALVALUESCHEME_ID = ?, DEFAULTSALESGRADE_ID = ?, DEFAULTSTOCKROOM_ID = ?, DELIVERFROMONPICKLISTRSC = ?, DELIVERFROMONPICKLISTRSCMO = ?, DELIVERFROMONPICKLISTRSCSN = ?, EANNUMBER = ?, EMBLEMPRODUCT_ID = ?, EXCHANGEMETHOD = ?, FABRIC_ID = ?, FINISHINGCODE_ID = ?, FULFILLMENTGROUP = ?, IMAGE_ID = ?, INVOICECOLUMN = ?, LEGACYPRODUCTCODE = ?, LOSSTURNOVERGROUP_ID = ?, MAXCARTQTY = ?, MAXQTYTODELIVER = ?, MAXWASHES = ?, MINAPPROVALQTY = ?, MINQTYTODELIVER = ?, MRPCODE_ID = ?, NOOFWASHESNOCHECKPOINT = ?, OPTIMAFACTOR = ?, ORPACKCONTENTSALLOWED = ?, PACKTYPE = ?, PACKVOLUMEUNITS = ?, PACKINGAMOUNT = ?, PACKINGGROUP = ?, PACKINGPRODUCTTYPE = ?, PACKINGSEQUENCE = ?, PARENTPRODUCT_ID = ?, PERCENTAGEFIRSTDELIVERY = ?, PRODUCTGROUP_ID = ?, PRODUCTINFO_ID = ?, PRODUCTORPACK_ID = ?, PRODUCTRANKING_ID = ?, PRODUCTSORTGROUP_ID = ?, PUTUPTYPE = ?, REGISTRATIONUNIT_ID = ?, RENTTURNOVERGROUP_ID = ?, REPLACEMENTTURNOVERGROUP_ID = ?, SALESTURNOVERGROUP_ID = ?, SHORTDESCRIPTION = ?, SIZETYPE_ID = ?, SOILCOUNTMETHOD = ?, SORTADDRESS = ?, SQUAREMETERS = ?, SUPPLIER_ID = ?, TAXGROUP_ID = ?, THEORETICALWEIGHT = ?, TOTALPACKWEIGHT = ?, TREATMENTCHECKSCHEME_ID = ?, TYPEOFMERCHANDISE = ?, WASHCOGTURNOVERGROUP_ID = ?, WASHTURNOVERGROUP_ID = ?, WASHINGPROCESS_ID = ?, WEIGHINGCATEGORY_ID = ?, ACTIVE = ?, ALTERNATIVESIZERESERVATION = ?, BENCHMARKRELEVANT = ?, CHARGELOSSFORPOOL = ?, EXTRABAG = ?, FIXEDSTOCKROOM = ?, LOTNUMBERREQUIRED = ?, MODEL = ?, MOUNTINGPRODUCT = ?, OCCUPANCYRELATED = ?, PACK = ?, PERMITINVOICEADJUST = ?, PRODUCTDEFINED = ?, RECORDPASSIVESTOCK = ?, SHOWONDISMOUNTINGORDER = ?, SHOWONMOUNTINGORDER = ?, SHOWONPICKLISTRSC = ?, SIZEBREAKDOWN = ?, SPECIALSIZE = ?, STOREACTIVESTOCKLOCATION = ?, UNIQUEPOOLITEM = ?, USEGRADECATEGORYDEFECT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCT_ID = ?";
		REMOVE = "delete from PRODUCT where PRODUCT_ID = ?";
		pdDescriptionObject = new DescriptionObjectPDHelper("PRODUCT_DESC");
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, Product obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// column 1 is the key, which the object holds already
			int index = 2;
			long advanceTurnoverGroupID = rs.getLong(index++);
			obj.setAdvanceTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(advanceTurnoverGroupID));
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
			obj.setNoOfWashesNoCheckPoint(rs.getInt(index++));
			obj.setOptimaFactor(rs.getInt(index++));
			obj.setOrPackContentsAllowed(rs.getInt(index++));
			obj.setPackType(rs.getInt(index++));
			obj.setPackVolumeUnits(rs.getDouble(index++));
			obj.setPackingAmount(rs.getShort(index++));
			obj.setPackingGroup(rs.getInt(index++));
			obj.setPackingProductType(rs.getInt(index++));
			obj.setPackingSequence(rs.getInt(index++));
			long parentProductID = rs.getLong(index++);
			obj.setParentProduct(rs.wasNull() ? null : new Product(parentProductID));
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
			obj.setSoilCountMethod(rs.getLong(index++));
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
			obj.setAllDescriptions(pdDescriptionObject.loadDescriptions(conn, obj.getID()));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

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
		long id = 0;
		int index = 1;
		if (createOperation)
		{
			id = getTableNextID(conn, "PRODUCT");
			obj.setID(id);
			stmt.setLong(index++, id);
		}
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
		stmt.setInt(index++, obj.getNoOfWashesNoCheckPoint());
		stmt.setInt(index++, obj.getOptimaFactor());
		stmt.setInt(index++, obj.getOrPackContentsAllowed());
		stmt.setInt(index++, obj.getPackType());
		stmt.setDouble(index++, obj.getPackVolumeUnits());
		stmt.setShort(index++, obj.getPackingAmount());
		stmt.setInt(index++, obj.getPackingGroup());
		stmt.setInt(index++, obj.getPackingProductType());
		stmt.setInt(index++, obj.getPackingSequence());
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
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		if (!createOperation)
			stmt.setLong(index++, obj.getID());
		int rows = stmt.executeUpdate();
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		pdDescriptionObject.storeDescriptions(conn, obj.getID(), sysUserID, obj.getAllDescriptions());
		obj.setTimestamp(now);
		return id;
	}

	/**
	 * A new product's sizes and finishing methods are written with it.
	 */
	@Override
	protected void actionsAfterCreatePO(Transaction trans, Product product) throws ServerArchipelException
	{
		storeSizesAndFinishingMethods(trans, product);
	}

	@Override
	protected void actionsAfterStorePO(Transaction trans, Product product) throws ServerArchipelException
	{
		storeSizesAndFinishingMethods(trans, product);
	}

	/**
	 * A product goes with its size and finishing method rows.
	 */
	@Override
	protected void actionsBeforeRemovePO(Transaction trans, long id) throws ServerArchipelException
	{
		removeRecords(trans, "PRODUCTSIZE", "PRODUCT_ID", id);
		removeRecords(trans, "PRODUCTFINISHINGMETHOD", "PRODUCT_ID", id);
	}

	/**
	 * Writes the product's sizes and finishing methods as their flags say: 'I' adds, 'U' updates
	 * (sizes), 'D' removes.
	 */
	private void storeSizesAndFinishingMethods(Transaction trans, Product product) throws ServerArchipelException
	{
		if (product.getAllProductSizes() != null)
		{
			for (Object o : product.getAllProductSizes())
			{
				ProductSize size = (ProductSize) o;
				size.setProduct(product);
				if (size.getDbFlag() == 'I')
					pdProductSize.create(trans, size);
				else if (size.getDbFlag() == 'U')
					pdProductSize.store(trans, size);
				else if (size.getDbFlag() == 'D')
					pdProductSize.remove(trans, product.getID(), size.getID());
			}
		}
		pdProductFinishingMethod.storeAll(trans, product.getID(), product.getAllProductFinishingMethods());
	}

	/**
	 * Fills the product's sizes and finishing methods and returns the product.
	 */
	public Product loadProdSizesAndProdFM(Transaction t, Product product) throws ServerArchipelException
	{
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
		Product product = (Product) parent;
		Transaction trans = null;
		try
		{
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
			stmt = trans.getConnection().prepareStatement("select " + column + " from PRODUCT where PRODUCT_ID = ?");
			stmt.setLong(1, productID);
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

	private long readProductID(Transaction trans, String column, long productID) throws ServerArchipelException
	{
		Object value = readProductColumn(trans, column, productID);
		return value == null ? -1 : ((Number) value).longValue();
	}

	private int readProductInt(Transaction trans, String column, long productID) throws ServerArchipelException
	{
		Object value = readProductColumn(trans, column, productID);
		return value == null ? 0 : ((Number) value).intValue();
	}

	private boolean readProductFlag(Transaction trans, String column, long productID) throws ServerArchipelException
	{
		return "Y".equals(readProductColumn(trans, column, productID));
	}

	/**
	 * The ID of the product's parent product, or -1.
	 */
	public long getParentProductId(Transaction t, long idProduct) throws ServerArchipelException
	{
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
		long supplierID = readProductID(t, "SUPPLIER_ID", idProduct);
		if (supplierID < 0)
			return null;
		Supplier supplier = new Supplier(supplierID);
		pdSupplier.load(t, supplier);
		return supplier;
	}

	/**
	 * The treatment check scheme of the product (its ID only), or null.
	 */
	public TreatmentCheckScheme getTreatmentCheckScheme(Transaction t, long productId) throws ServerArchipelException
	{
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
		String endColumn = "PRODUCTLISTPERDISTRIBPOINT".equals(tableName) ? null : ("DELIVERYVARIATIONS".equals(tableName) ? "ENDDATE" : "DATEINACTIVE");
		String sql = "select count(*) from " + tableName + " where PRODUCT_ID = ? and (? = -1 or FINISHINGMETHOD_ID = ?) and (? = -1 or SIZEDEFINITION_ID = ?)"
				+ (endColumn == null ? "" : " and (" + endColumn + " is null or " + endColumn + " >= ?)");
		Transaction trans = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			stmt = trans.getConnection().prepareStatement(sql);
			int index = 1;
			stmt.setLong(index++, productID);
			stmt.setLong(index++, finishingMethodID);
			stmt.setLong(index++, finishingMethodID);
			stmt.setLong(index++, sizeDefinitionID);
			stmt.setLong(index++, sizeDefinitionID);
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
			stmt = t.getConnection().prepareStatement("select count(*) from PRODUCT where EANNUMBER = ? and PRODUCT_ID <> ?");
			stmt.setLong(1, eanNumberId);
			stmt.setLong(2, productId);
			rs = stmt.executeQuery();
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
		ArrayList<Product> products = new ArrayList<Product>();
		for (Long id : selectIDs(trans, sql, params))
		{
			Product product = new Product(id);
			loadInfo(trans, product);
			products.add(product);
		}
		return products;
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
			String sqlWhere = (criteria == null) ? null : getSQLWhere(criteria);
			StringBuilder sql = new StringBuilder("select PRODUCT_ID from PRODUCT");
			if (sqlWhere != null)
				sql.append(" where ").append(sqlWhere);
			if (condition != null)
				sql.append(sqlWhere == null ? " where " : " and ").append(condition);
			sql.append(" order by CODE");
			stmt = trans.getConnection().prepareStatement(sql.toString());
			int index = 1;
			if (sqlWhere != null)
			{
				doBindVariables(stmt, criteria);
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
		Object value = selectFirst(trans, sql, params);
		if (value == null)
			return null;
		BusinessUnit bu = new BusinessUnit(((Number) value).longValue());
		pdBusinessUnit.loadInfo(trans, bu);
		return bu;
	}

	// ------------------------------------------------------------------------------------------
	// business units of a customer's product

	public BusinessUnit getInvoiceBusinessUnit(Transaction t, long customerID, long productID) throws ServerArchipelException
	{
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
		StringBuilder sql = new StringBuilder("select CA.INVOICEBUSINESSUNIT_ID").append(FROM_ACTIVITY_OF_PRODUCT).append(" and CA.INVOICEBUSINESSUNIT_ID is not null");
		ArrayList<Object> params = new ArrayList<Object>();
		params.add(customerID);
		params.add(productID);
		BusinessUnit currentBU = getSession() == null ? null : getSession().getCurrentBusinessUnit();
		if (!excludeFilterForCurrentBU && currentBU != null)
		{
			sql.append(checkInternalBU ? " and (CA.PROCESSBUSINESSUNIT_ID = ? or CA.INTERNALPROCESSINGBU_ID = ?)" : " and CA.PROCESSBUSINESSUNIT_ID = ?");
			params.add(currentBU.getID());
			if (checkInternalBU)
				params.add(currentBU.getID());
		}
		if (onlyActiveProductList)
		{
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
		return loadBusinessUnit(t, "select CA.PROCESSBUSINESSUNIT_ID" + FROM_ACTIVITY_OF_PRODUCT + " and CA.PROCESSBUSINESSUNIT_ID is not null", customerID, productID);
	}

	public BusinessUnit getProcessBusinessUnit(Transaction t, long customerID, long productID) throws ServerArchipelException
	{
		return getProcessingBUByProductGroup(t, productID, customerID);
	}

	/**
	 * The business unit that processes the customer's product internally for the processing
	 * business unit; null when there is none.
	 */
	public BusinessUnit getInternalProcessingBusinessUnitForProduct(Transaction t, long processBusinessUnitID, long customerID, long productID) throws ServerArchipelException
	{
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
		if (businessUnitID <= 0)
			return getCollection(t, criteria);
		ArrayList<Product> products = new ArrayList<Product>();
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
		for (Long id : selectProductIDs(t, criteria, null))
			products.add(getProductMinimalInfo(t, id));
		return products;
	}

	public ArrayList getAllProductsForTouchScreenSearch(Transaction t, SelectionCriteria criteria) throws ServerArchipelException
	{
		ArrayList<Product> products = new ArrayList<Product>();
		for (Long id : selectProductIDs(t, criteria, "ACTIVE = 'Y'"))
			products.add(getProductMinimalInfo(t, id));
		return products;
	}

	/**
	 * The products of the treatment check scheme that the criteria choose.
	 */
	public ArrayList getAllProductsPerTreatmentCheckScheme(Transaction t, long treatmentCheckSchemeID, SelectionCriteria criteria) throws ServerArchipelException
	{
		ArrayList<Product> products = new ArrayList<Product>();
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
		return loadProducts(t, "select P.PRODUCT_ID from PRODUCT P where P.PRODUCTGROUP_ID = ? and exists (select 1 from PRODUCTLISTPERCUSTOMER PLPC " +
				"where PLPC.PRODUCT_ID = P.PRODUCT_ID and PLPC.CUSTOMER_ID = ? and (PLPC.DATEINACTIVE is null or PLPC.DATEINACTIVE >= ?)) order by P.CODE",
				productGroupID, customerID, ABSUtil.getTruncSysdate());
	}

	/**
	 * The products that have stock definitions at the stock room location.
	 */
	public ArrayList getAllStockRoomProducts(Transaction t, long stockRoomLocationID) throws ServerArchipelException
	{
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
		return loadProducts(t, "select P.PRODUCT_ID from PRODUCT P where exists (select 1 from PRODSIZEAGGSUPPLPRODSIZE PSASPS, AGGSUPPLIERPRODUCTSIZE ASPS " +
				"where PSASPS.PRODUCT_ID = P.PRODUCT_ID and ASPS.AGGSUPPLIERPRODUCTSIZE_ID = PSASPS.AGGSUPPLIERPRODUCTSIZE_ID " +
				"and ASPS.AGGSUPPLIERPRODUCT_ID = ?) order by P.CODE", aggSupplierProductID);
	}

	public List<Product> getAllProductsForProdSizeAggSupplModel(Transaction t, long supplierModelID) throws ServerArchipelException
	{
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
		Object id = selectFirst(t, "select PRODUCT_ID from PRODUCT where CODE = ?" + (searchForNotExisting ? "" : " and ACTIVE = 'Y'"), productCode);
		if (id == null)
			return null;
		Product product = new Product(((Number) id).longValue());
		loadInfo(t, product);
		return product;
	}

	/**
	 * Loads the product's sizes and finishing methods (withSizes); the finishing methods carry
	 * their special charges when loadProductFinishingMethodCharge.
	 */
	public void loadDetails(Transaction t, Product product, boolean withSizes, boolean loadProductFinishingMethodCharge) throws ServerArchipelException
	{
		if (withSizes)
			loadProdSizesAndProdFM(t, product);
	}

	/**
	 * Writes the product's turnover groups.
	 */
	public void updateTurnOverGroupsForProduct(Transaction t, Product product) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = t.getConnection().prepareStatement("update PRODUCT set ADVANCETURNOVERGROUP_ID = ?, CORRECTIONSTURNOVERGROUP_ID = ?, LOSSTURNOVERGROUP_ID = ?, " +
					"RENTTURNOVERGROUP_ID = ?, REPLACEMENTTURNOVERGROUP_ID = ?, SALESTURNOVERGROUP_ID = ?, WASHCOGTURNOVERGROUP_ID = ?, WASHTURNOVERGROUP_ID = ?, " +
					"SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCT_ID = ?");
			int index = 1;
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
			stmt.executeUpdate();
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
		return selectFirst(t, "select 1 from PRODUCT where PARENTPRODUCT_ID = ?", productID) != null;
	}

	/**
	 * Whether any stock room holds items of the product.
	 */
	public boolean existItemsInStock(Transaction t, long productID) throws ServerArchipelException
	{
		return selectFirst(t, "select 1 from STOCKDEFINITIONPERITEM SDPI, STOCKRESERVATIONPERGRADE SRPG, STOCKQUANTITY SQ where SDPI.PRODUCT_ID = ? " +
				"and SRPG.STOCKDEFINITIONPERITEM_ID = SDPI.STOCKDEFINITIONPERITEM_ID and SQ.STOCKRESERVATIONPERGRADE_ID = SRPG.STOCKRESERVATIONPERGRADE_ID " +
				"and (SQ.QTYUNIQUE + SQ.QTYUNIQUEWITHMODIFICATIONS + SQ.QTYNONUNIQUE) > 0", productID) != null;
	}

	/**
	 * Whether the product has standard stock room locations.
	 */
	public boolean existStandardLocations(Transaction t, long productID) throws ServerArchipelException
	{
		return selectFirst(t, "select 1 from STANDARDLOCATIONPERPRODUCT where PRODUCT_ID = ?", productID) != null;
	}

	/**
	 * The highest numeric legacy product code, 0 when there is none.
	 */
	public long getMaxLegacyProductCode(Transaction t) throws ServerArchipelException
	{
		Object value = selectFirst(t, "select max(to_number(LEGACYPRODUCTCODE)) from PRODUCT where REGEXP_LIKE(LEGACYPRODUCTCODE, '^[0-9]+$')");
		return value == null ? 0 : ((Number) value).longValue();
	}

	/**
	 * The description of the product link in the language, or null.
	 */
	public String getLinkDescription(Transaction t, long productLinkID, long languageID) throws ServerArchipelException
	{
		return (String) selectFirst(t, "select DESCRIPTION from PRODUCT_LINK_DESC where PRODUCT_LINK_ID = ? and LANGUAGE_ID = ?", productLinkID, languageID);
	}

	/**
	 * The description of the product in the session's language.
	 */
	public String getProductDescriptionForProduct(Transaction transaction, long productID) throws ServerArchipelException
	{
		return getDescription(transaction, productID, getSession().getCurrentLanguage().getID());
	}

	/**
	 * Marks the product as defined for the customer when the customer has a product list line
	 * of it.
	 */
	public void loadProductDefined(Transaction t, Product product, long customerID) throws ServerArchipelException
	{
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
			long productGroupID = readProductID(t, "PRODUCTGROUP_ID", product.getID());
			if (productGroupID < 0)
				return;
			long sysUserID = t.getSysUserID();
			Timestamp now = new Timestamp(System.currentTimeMillis());
			if (selectFirst(t, "select 1 from PRODUCTGROUPPERCUSTOMER where CUSTOMER_ID = ? and PRODUCTGROUP_ID = ?", customer.getID(), productGroupID) == null)
			{
				stmt = t.getConnection().prepareStatement("insert into PRODUCTGROUPPERCUSTOMER (CUSTOMER_ID, PRODUCTGROUP_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, 'Y', ?, ?)");
				stmt.setLong(1, customer.getID());
				stmt.setLong(2, productGroupID);
				stmt.setLong(3, sysUserID);
				stmt.setTimestamp(4, now);
				stmt.executeUpdate();
				DbUtils.close(stmt);
				stmt = null;
			}
			Object activityID = selectFirst(t, "select ACTIVITY_ID from PRODUCTGROUP where PRODUCTGROUP_ID = ?", productGroupID);
			if (activityID != null && selectFirst(t, "select 1 from CUSTOMERACTIVITIES where CUSTOMER_ID = ? and ACTIVITY_ID = ?", customer.getID(), activityID) == null)
			{
				stmt = t.getConnection().prepareStatement("insert into CUSTOMERACTIVITIES (CUSTOMER_ID, ACTIVITY_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)");
				stmt.setLong(1, customer.getID());
				stmt.setLong(2, ((Number) activityID).longValue());
				stmt.setLong(3, sysUserID);
				stmt.setTimestamp(4, now);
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
}
