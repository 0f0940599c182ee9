/*
 * Maps RaggedItem objects to rows of RAGGEDITEM, a 64-column record of an item's references,
 * counters, prices and dates, and offers two lookups. The constructor spells out the column list
 * in each statement. loadInfo reads and createOrStore binds strictly by position in that order, so
 * all of them must change together. getRaggedItem finds the newest matching key with its own
 * statement and then fills the object through the inherited load; getFinishingMethodForRagged
 * reads a single column by key.
 */
package obvatia.dal.scan;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.product.Supplier;
import obvatia.bl.scan.RagReason;
import obvatia.bl.scan.RaggedItem;
import obvatia.bl.scan.UniqueItemBufferInfo;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * Persistence of RaggedItem: the rows of table RAGGEDITEM.
 */
@Repository
public class PDRaggedItem extends PersistenceDelegate<RaggedItem> implements IPDRaggedItem
{
	public PDRaggedItem()
	{
		TABLENAME = "RAGGEDITEM";
		TABLENAME_ID = "RAGGEDITEM_ID";
		// The 64 columns run from RAGGEDITEM_ID to TIMESTAMP, and getParams(64) must match that
		// count. The same order appears in LOAD and STORE and in every positional read and bind
		// below.
		CREATE = "insert into RAGGEDITEM (RAGGEDITEM_ID, BUSINESSUNIT_ID, CURRENCY_ID, CUSTOMER_ID, DAYSINCIRCPREVISSUE, DAYSINCIRCULATION, DAYSINSTOCK, DAYSINSTOCKPREVIOUS, DEPARTMENT_ID, DISTRIBUTIONPOINT_ID, ENDDATEFULLRENT, FINISHINGMETHOD_ID, FIRSTISSUEDATE, GARMENTSEQUENCENUMBER, HISTREPLACEMENTPRICEFIRSTUSE, HISTREPLACEMENTPRICELASTUSE, ISSUEDBYWORKORDER_ID, LASTCUSTOMER_ID, LASTDEPARTMENT_ID, LASTDISTRIBUTIONPOINT_ID, LASTISSUEDATE, LASTONSTOCKDATE, LASTSCANDATE, LASTWEAREREMPLOYMENT_LINK_ID, NUMBEROFIMAGES, NUMBEROFISSUES, POOLITEM, PREVSTATUS_ID, PREVSTAY_ID, PRIMARYID, PRODUCT_ID, PRODUCT_LINK_ID, PURCHASEDATE, PURCHASEORDERLINE_ID, PURCHASEPRICE, QUALITYGRADE_ID, RAGREASON_ID, RAGTIMESTAMP, REASONCODE_ID, RELATEDCUSTOMER_ID, RELATEDCUSTOMER_LINK_ID, REPAIRSTOTAL, RESVALUECHARGED, RESIDUALVALUE, REWASHTOTAL, SECONDARYID, SIZEDEFINITION_ID, SIZEDEFINITION_LINK_ID, STATUS_ID, STATUSCHANGEDATE, STAY_ID, STAYCHANGEDATE, SUPPLIER_ID, SUPPLIERDELNOTENUMBER, UNIQUEITEMBUFFERINFO_ID, WASHESTOTAL, WEAREREMPLOYMENT_ID, WEAREREMPLOYMENT_LINK_ID, CUSTOMEROWNED, FREEEXTRAGARMENT, DISTRIBUTIONPOINT_LINK_ID, LASTDISTRIBUTIONPOINT_LINK_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(64) + ")";
		// loadInfo reads this result by position: RAGGEDITEM_ID is column 1, BUSINESSUNIT_ID
		// column 2 and TIMESTAMP column 64.
		LOAD = "select RAGGEDITEM_ID, BUSINESSUNIT_ID, CURRENCY_ID, CUSTOMER_ID, DAYSINCIRCPREVISSUE, DAYSINCIRCULATION, DAYSINSTOCK, DAYSINSTOCKPREVIOUS, DEPARTMENT_ID, DISTRIBUTIONPOINT_ID, ENDDATEFULLRENT, FINISHINGMETHOD_ID, FIRSTISSUEDATE, GARMENTSEQUENCENUMBER, HISTREPLACEMENTPRICEFIRSTUSE, HISTREPLACEMENTPRICELASTUSE, ISSUEDBYWORKORDER_ID, LASTCUSTOMER_ID, LASTDEPARTMENT_ID, LASTDISTRIBUTIONPOINT_ID, LASTISSUEDATE, LASTONSTOCKDATE, LASTSCANDATE, LASTWEAREREMPLOYMENT_LINK_ID, NUMBEROFIMAGES, NUMBEROFISSUES, POOLITEM, PREVSTATUS_ID, PREVSTAY_ID, PRIMARYID, PRODUCT_ID, PRODUCT_LINK_ID, PURCHASEDATE, PURCHASEORDERLINE_ID, PURCHASEPRICE, QUALITYGRADE_ID, RAGREASON_ID, RAGTIMESTAMP, REASONCODE_ID, RELATEDCUSTOMER_ID, RELATEDCUSTOMER_LINK_ID, REPAIRSTOTAL, RESVALUECHARGED, RESIDUALVALUE, REWASHTOTAL, SECONDARYID, SIZEDEFINITION_ID, SIZEDEFINITION_LINK_ID, STATUS_ID, STATUSCHANGEDATE, STAY_ID, STAYCHANGEDATE, SUPPLIER_ID, SUPPLIERDELNOTENUMBER, UNIQUEITEMBUFFERINFO_ID, WASHESTOTAL, WEAREREMPLOYMENT_ID, WEAREREMPLOYMENT_LINK_ID, CUSTOMEROWNED, FREEEXTRAGARMENT, DISTRIBUTIONPOINT_LINK_ID, LASTDISTRIBUTIONPOINT_LINK_ID, SYSTEMUSER_ID, TIMESTAMP from RAGGEDITEM where RAGGEDITEM_ID = ?";
		// There are 63 assignments followed by the key as parameter 64, so an update binds the
		// same 63 values as an insert, shifted down by one.
		STORE = "update RAGGEDITEM set BUSINESSUNIT_ID = ?, CURRENCY_ID = ?, CUSTOMER_ID = ?, DAYSINCIRCPREVISSUE = ?, DAYSINCIRCULATION = ?, DAYSINSTOCK = ?, DAYSINSTOCKPREVIOUS = ?, DEPARTMENT_ID = ?, DISTRIBUTIONPOINT_ID = ?, ENDDATEFULLRENT = ?, FINISHINGMETHOD_ID = ?, FIRSTISSUEDATE = ?, GARMENTSEQUENCENUMBER = ?, HISTREPLACEMENTPRICEFIRSTUSE = ?, HISTREPLACEMENTPRICELASTUSE = ?, ISSUEDBYWORKORDER_ID = ?, LASTCUSTOMER_ID = ?, LASTDEPARTMENT_ID = ?, LASTDISTRIBUTIONPOINT_ID = ?, LASTISSUEDATE = ?, LASTONSTOCKDATE = ?, LASTSCANDATE = ?, LASTWEAREREMPLOYMENT_LINK_ID = ?, NUMBEROFIMAGES = ?, NUMBEROFISSUES = ?, POOLITEM = ?, PREVSTATUS_ID = ?, PREVSTAY_ID = ?, PRIMARYID = ?, PRODUCT_ID = ?, PRODUCT_LINK_ID = ?, PURCHASEDATE = ?, PURCHASEORDERLINE_ID = ?, PURCHASEPRICE = ?, QUALITYGRADE_ID = ?, RAGREASON_ID = ?, RAGTIMESTAMP = ?, REASONCODE_ID = ?, RELATEDCUSTOMER_ID = ?, RELATEDCUSTOMER_LINK_ID = ?, REPAIRSTOTAL = ?, RESVALUECHARGED = ?, RESIDUALVALUE = ?, REWASHTOTAL = ?, SECONDARYID = ?, SIZEDEFINITION_ID = ?, SIZEDEFINITION_LINK_ID = ?, STATUS_ID = ?, STATUSCHANGEDATE = ?, STAY_ID = ?, STAYCHANGEDATE = ?, SUPPLIER_ID = ?, SUPPLIERDELNOTENUMBER = ?, UNIQUEITEMBUFFERINFO_ID = ?, WASHESTOTAL = ?, WEAREREMPLOYMENT_ID = ?, WEAREREMPLOYMENT_LINK_ID = ?, CUSTOMEROWNED = ?, FREEEXTRAGARMENT = ?, DISTRIBUTIONPOINT_LINK_ID = ?, LASTDISTRIBUTIONPOINT_LINK_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where RAGGEDITEM_ID = ?";
		REMOVE = "delete from RAGGEDITEM where RAGGEDITEM_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, RaggedItem obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// A key with no row surfaces as an SQLException carrying NO_DATA_FOUND, before any
			// field is set.
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// column 1 is the key, which the object holds already
			int index = 2;
			// getLong returns 0 for NULL, so wasNull is checked right after each read to tell a
			// missing reference from a real ID; a present ID becomes an object built from that ID
			// alone. The check must directly follow its own getLong, since wasNull reports on the
			// last column read.
			long businessUnitID = rs.getLong(index++);
			obj.setBusinessUnit(rs.wasNull() ? null : new BusinessUnit(businessUnitID));
			long currencyID = rs.getLong(index++);
			obj.setCurrency(rs.wasNull() ? null : new Currency(currencyID));
			long customerID = rs.getLong(index++);
			obj.setCustomer(rs.wasNull() ? null : new Customer(customerID));
			// Numeric counters are read with getInt or getDouble without a wasNull check, so a
			// NULL column reads as 0 and is written back as 0 on the next store.
			obj.setDaysInCircPrevIssue(rs.getInt(index++));
			obj.setDaysInCirculation(rs.getInt(index++));
			obj.setDaysInStock(rs.getInt(index++));
			obj.setDaysInStockPrevious(rs.getInt(index++));
			long departmentID = rs.getLong(index++);
			obj.setDepartment(rs.wasNull() ? null : new Department(departmentID));
			long distributionPointID = rs.getLong(index++);
			obj.setDistributionPoint(rs.wasNull() ? null : new DistributionPoint(distributionPointID));
			// Dates and timestamps read as null when the column is NULL, and they go back through
			// setDate or setTimestamp unchanged.
			obj.setEndDateFullRent(rs.getDate(index++));
			long finishingMethodID = rs.getLong(index++);
			obj.setFinishingMethod(rs.wasNull() ? null : new FinishingMethod(finishingMethodID));
			obj.setFirstIssueDate(rs.getDate(index++));
			obj.setGarmentSequenceNumber(rs.getInt(index++));
			obj.setHistReplacementPriceFirstUse(rs.getDouble(index++));
			obj.setHistReplacementPriceLastUse(rs.getDouble(index++));
			long issuedByWorkOrderID = rs.getLong(index++);
			obj.setIssuedByWorkOrder(rs.wasNull() ? null : new WorkOrder(issuedByWorkOrderID));
			long lastCustomerID = rs.getLong(index++);
			obj.setLastCustomer(rs.wasNull() ? null : new Customer(lastCustomerID));
			long lastDepartmentID = rs.getLong(index++);
			obj.setLastDepartment(rs.wasNull() ? null : new Department(lastDepartmentID));
			long lastDistributionPointID = rs.getLong(index++);
			obj.setLastDistributionPoint(rs.wasNull() ? null : new DistributionPoint(lastDistributionPointID));
			obj.setLastIssueDate(rs.getDate(index++));
			obj.setLastOnStockDate(rs.getDate(index++));
			obj.setLastScanDate(rs.getTimestamp(index++));
			long lastWearerEmploymentLinkID = rs.getLong(index++);
			obj.setLastWearerEmploymentLink(rs.wasNull() ? null : new WearerEmploymentLink(lastWearerEmploymentLinkID));
			// NUMBEROFIMAGES is read and written as a long; the other counters around it are ints.
			obj.setNumberOfImages(rs.getLong(index++));
			obj.setNumberOfIssues(rs.getInt(index++));
			// POOLITEM is an int, not a Y/N flag like CUSTOMEROWNED and FREEEXTRAGARMENT.
			obj.setPoolItem(rs.getInt(index++));
			long prevStatusID = rs.getLong(index++);
			obj.setPrevStatus(rs.wasNull() ? null : new Status(prevStatusID));
			long prevStayID = rs.getLong(index++);
			obj.setPrevStay(rs.wasNull() ? null : new Stay(prevStayID));
			// PRIMARYID is the ID code that getRaggedItem searches on, together with
			// BUSINESSUNIT_ID.
			obj.setPrimaryID(rs.getString(index++));
			long productID = rs.getLong(index++);
			obj.setProduct(rs.wasNull() ? null : new Product(productID));
			long productLinkID = rs.getLong(index++);
			obj.setProductLink(rs.wasNull() ? null : new ProductLink(productLinkID));
			obj.setPurchaseDate(rs.getDate(index++));
			long purchaseOrderLineID = rs.getLong(index++);
			obj.setPurchaseOrderLine(rs.wasNull() ? null : new PurchaseOrderLine(purchaseOrderLineID));
			obj.setPurchasePrice(rs.getDouble(index++));
			long qualityGradeID = rs.getLong(index++);
			obj.setQualityGrade(rs.wasNull() ? null : new QualityGrade(qualityGradeID));
			long ragReasonID = rs.getLong(index++);
			obj.setRagReason(rs.wasNull() ? null : new RagReason(ragReasonID));
			// RAGTIMESTAMP is the column getRaggedItem sorts on, newest first, when several rows
			// share an ID code.
			obj.setRagTimestamp(rs.getTimestamp(index++));
			long reasonCodeID = rs.getLong(index++);
			obj.setReasonCode(rs.wasNull() ? null : new ReasonCode(reasonCodeID));
			// RELATEDCUSTOMER_ID and RELATEDCUSTOMER_LINK_ID are separate columns read into a
			// Customer and a CustomerLink. The same pairing of plain and link columns holds for
			// product, size definition, wearer employment and distribution point.
			long relatedCustomerID = rs.getLong(index++);
			obj.setRelatedCustomer(rs.wasNull() ? null : new Customer(relatedCustomerID));
			long relatedCustomerLinkID = rs.getLong(index++);
			obj.setRelatedCustomerLink(rs.wasNull() ? null : new CustomerLink(relatedCustomerLinkID));
			obj.setRepairsTotal(rs.getInt(index++));
			obj.setResValueCharged(rs.getInt(index++));
			obj.setResidualValue(rs.getDouble(index++));
			obj.setRewashTotal(rs.getInt(index++));
			obj.setSecondaryID(rs.getString(index++));
			long sizeDefinitionID = rs.getLong(index++);
			obj.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(sizeDefinitionID));
			long sizeDefinitionLinkID = rs.getLong(index++);
			obj.setSizeDefinitionLink(rs.wasNull() ? null : new SizeDefinitionLink(sizeDefinitionLinkID));
			long statusID = rs.getLong(index++);
			obj.setStatus(rs.wasNull() ? null : new Status(statusID));
			obj.setStatusChangeDate(rs.getTimestamp(index++));
			long stayID = rs.getLong(index++);
			obj.setStay(rs.wasNull() ? null : new Stay(stayID));
			obj.setStayChangeDate(rs.getTimestamp(index++));
			long supplierID = rs.getLong(index++);
			obj.setSupplier(rs.wasNull() ? null : new Supplier(supplierID));
			obj.setSupplierDelNoteNumber(rs.getString(index++));
			long uniqueItemBufferInfoID = rs.getLong(index++);
			obj.setUniqueItemBufferInfo(rs.wasNull() ? null : new UniqueItemBufferInfo(uniqueItemBufferInfoID));
			obj.setWashesTotal(rs.getInt(index++));
			long wearerEmploymentID = rs.getLong(index++);
			obj.setWearerEmployment(rs.wasNull() ? null : new WearerEmployment(wearerEmploymentID));
			long wearerEmploymentLinkID = rs.getLong(index++);
			obj.setWearerEmploymentLink(rs.wasNull() ? null : new WearerEmploymentLink(wearerEmploymentLinkID));
			// Only the exact value Y sets either flag; N, NULL or anything else reads as false.
			obj.setCustomerOwned("Y".equals(rs.getString(index++)));
			obj.setFreeExtraGarment("Y".equals(rs.getString(index++)));
			long distributionPointLinkID = rs.getLong(index++);
			obj.setDistributionPointLink(rs.wasNull() ? null : new DistributionPointLink(distributionPointLinkID));
			long lastDistributionPointLinkID = rs.getLong(index++);
			obj.setLastDistributionPointLink(rs.wasNull() ? null : new DistributionPointLink(lastDistributionPointLinkID));
			// These hold the last writer and time, as stamped by createOrStore on each create or
			// store.
			obj.setSystemUserID(rs.getLong(index++));
			obj.setTimestamp(rs.getTimestamp(index++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, RaggedItem obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, RaggedItem obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	/**
	 * Insert and update bind the same values; the key comes first for an insert and last, in the
	 * where clause, for an update.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, RaggedItem obj, long sysUserID, boolean createOperation) throws Exception
	{
		// The ID stays 0 for a store, whose caller discards the result; create returns the new
		// key.
		long id = 0;
		int index = 1;
		if (createOperation)
		{
			// The next key comes from getTableNextID before any value is bound. It is set on the
			// object before the insert executes, so the object keeps it even if the insert throws.
			id = getTableNextID(conn, "RAGGEDITEM");
			obj.setID(id);
			stmt.setLong(index++, id);
		}
		// Every reference follows the same rule: its ID when present, otherwise a NUMERIC NULL.
		// loadInfo's wasNull check then gives null back instead of an object with ID 0.
		if (obj.getBusinessUnit() != null)
			stmt.setLong(index++, obj.getBusinessUnit().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (obj.getCurrency() != null)
			stmt.setLong(index++, obj.getCurrency().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (obj.getCustomer() != null)
			stmt.setLong(index++, obj.getCustomer().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		// The four day counters are bound in the column order DAYSINCIRCPREVISSUE,
		// DAYSINCIRCULATION, DAYSINSTOCK, DAYSINSTOCKPREVIOUS. Swapping two of these lines would
		// silently swap their values in the table.
		stmt.setInt(index++, obj.getDaysInCircPrevIssue());
		stmt.setLong(index++, obj.getDaysInCirculation());
		stmt.setInt(index++, obj.getDaysInStock());
		stmt.setInt(index++, obj.getDaysInStockPrevious());
		if (obj.getDepartment() != null)
			stmt.setLong(index++, obj.getDepartment().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (obj.getDistributionPoint() != null)
			stmt.setLong(index++, obj.getDistributionPoint().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setDate(index++, obj.getEndDateFullRent());
		if (obj.getFinishingMethod() != null)
			stmt.setLong(index++, obj.getFinishingMethod().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setDate(index++, obj.getFirstIssueDate());
		stmt.setInt(index++, obj.getGarmentSequenceNumber());
		// Prices are bound as doubles and read back with getDouble; no rounding is applied here.
		stmt.setDouble(index++, obj.getHistReplacementPriceFirstUse());
		stmt.setDouble(index++, obj.getHistReplacementPriceLastUse());
		if (obj.getIssuedByWorkOrder() != null)
			stmt.setLong(index++, obj.getIssuedByWorkOrder().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (obj.getLastCustomer() != null)
			stmt.setLong(index++, obj.getLastCustomer().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (obj.getLastDepartment() != null)
			stmt.setLong(index++, obj.getLastDepartment().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (obj.getLastDistributionPoint() != null)
			stmt.setLong(index++, obj.getLastDistributionPoint().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setDate(index++, obj.getLastIssueDate());
		stmt.setDate(index++, obj.getLastOnStockDate());
		stmt.setTimestamp(index++, obj.getLastScanDate());
		if (obj.getLastWearerEmploymentLink() != null)
			stmt.setLong(index++, obj.getLastWearerEmploymentLink().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setLong(index++, obj.getNumberOfImages());
		stmt.setInt(index++, obj.getNumberOfIssues());
		stmt.setInt(index++, obj.getPoolItem());
		if (obj.getPrevStatus() != null)
			stmt.setLong(index++, obj.getPrevStatus().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (obj.getPrevStay() != null)
			stmt.setLong(index++, obj.getPrevStay().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		// PRIMARYID and SECONDARYID are strings bound as given, including null.
		stmt.setString(index++, obj.getPrimaryID());
		if (obj.getProduct() != null)
			stmt.setLong(index++, obj.getProduct().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (obj.getProductLink() != null)
			stmt.setLong(index++, obj.getProductLink().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setDate(index++, obj.getPurchaseDate());
		if (obj.getPurchaseOrderLine() != null)
			stmt.setLong(index++, obj.getPurchaseOrderLine().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setDouble(index++, obj.getPurchasePrice());
		if (obj.getQualityGrade() != null)
			stmt.setLong(index++, obj.getQualityGrade().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (obj.getRagReason() != null)
			stmt.setLong(index++, obj.getRagReason().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setTimestamp(index++, obj.getRagTimestamp());
		if (obj.getReasonCode() != null)
			stmt.setLong(index++, obj.getReasonCode().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (obj.getRelatedCustomer() != null)
			stmt.setLong(index++, obj.getRelatedCustomer().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (obj.getRelatedCustomerLink() != null)
			stmt.setLong(index++, obj.getRelatedCustomerLink().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setInt(index++, obj.getRepairsTotal());
		// RESVALUECHARGED goes through as an int, while RESIDUALVALUE next to it is a double.
		stmt.setInt(index++, obj.getResValueCharged());
		stmt.setDouble(index++, obj.getResidualValue());
		stmt.setInt(index++, obj.getRewashTotal());
		stmt.setString(index++, obj.getSecondaryID());
		if (obj.getSizeDefinition() != null)
			stmt.setLong(index++, obj.getSizeDefinition().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (obj.getSizeDefinitionLink() != null)
			stmt.setLong(index++, obj.getSizeDefinitionLink().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (obj.getStatus() != null)
			stmt.setLong(index++, obj.getStatus().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setTimestamp(index++, obj.getStatusChangeDate());
		if (obj.getStay() != null)
			stmt.setLong(index++, obj.getStay().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setTimestamp(index++, obj.getStayChangeDate());
		if (obj.getSupplier() != null)
			stmt.setLong(index++, obj.getSupplier().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setString(index++, obj.getSupplierDelNoteNumber());
		if (obj.getUniqueItemBufferInfo() != null)
			stmt.setLong(index++, obj.getUniqueItemBufferInfo().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setInt(index++, obj.getWashesTotal());
		if (obj.getWearerEmployment() != null)
			stmt.setLong(index++, obj.getWearerEmployment().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (obj.getWearerEmploymentLink() != null)
			stmt.setLong(index++, obj.getWearerEmploymentLink().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		// Booleans are stored as Y or N, the inverse of the Y test in loadInfo.
		stmt.setString(index++, obj.isCustomerOwned() ? "Y" : "N");
		stmt.setString(index++, obj.isFreeExtraGarment() ? "Y" : "N");
		if (obj.getDistributionPointLink() != null)
			stmt.setLong(index++, obj.getDistributionPointLink().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (obj.getLastDistributionPointLink() != null)
			stmt.setLong(index++, obj.getLastDistributionPointLink().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		// The user ID is the caller's, not one held on the object, and the object's own system
		// user ID is not changed here.
		stmt.setLong(index++, sysUserID);
		// A single instant is bound and, after success, copied to the object, so the object's
		// timestamp equals the stored one.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		// For a store, the key is parameter 64, after the 63 values; a create bound it as
		// parameter 1.
		if (!createOperation)
			stmt.setLong(index++, obj.getID());
		int rows = stmt.executeUpdate();
		// Zero rows on an update means no row has this key; an insert is not checked this way.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		obj.setTimestamp(now);
		return id;
	}

	/**
	 * The latest ragged item with the given ID code in the business unit, loaded, or null.
	 */
	@Override
	public RaggedItem getRaggedItem(Transaction trans, String primaryID, long businessUnitID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		RaggedItem rag = null;
		try
		{
			// Several ragged rows may share an ID code in one business unit. Sorting by
			// RAGTIMESTAMP descending and taking only the first row picks the newest.
			stmt = trans.getConnection().prepareStatement("select RAGGEDITEM_ID from RAGGEDITEM where PRIMARYID = ? and BUSINESSUNIT_ID = ? order by RAGTIMESTAMP desc");
			stmt.setString(1, primaryID);
			stmt.setLong(2, businessUnitID);
			rs = stmt.executeQuery();
			// Only the key is read here; the rest of the row is filled by load.
			if (rs.next())
				rag = new RaggedItem(rs.getLong(1));
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// load runs after this query's result set and statement are closed, on the same
		// transaction. It is skipped when nothing matched, so null is returned.
		if (rag != null)
			load(trans, rag);
		return rag;
	}

	/**
	 * Returns the finishing method key of one ragged item without loading the whole object.
	 */
	@Override
	public long getFinishingMethodForRagged(Transaction trans, long raggedItemID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement("select FINISHINGMETHOD_ID from RAGGEDITEM where RAGGEDITEM_ID = ?");
			stmt.setLong(1, raggedItemID);
			rs = stmt.executeQuery();
			// A NULL FINISHINGMETHOD_ID reads as 0 through getLong. So 0 means the row exists
			// without a method, and -1 below means no row has that key.
			if (rs.next())
				return rs.getLong(1);
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return -1;
	}
}
