/*
 * Reads and writes DELIVERYVARIATIONS rows, which hold quantity adjustments per distribution point
 * for a product, size and finishing method, for the surrounding persistence framework. The
 * constructor sets the insert, update, delete and lock statements. create and store fill those
 * statements by binding the entity's fields in column order. The query methods build SQL text
 * piece by piece and then bind parameters in the order their placeholders appear, so any clause
 * added to the text must get its bind at the matching position. Session settings and the SCRUTINY
 * module decide which optional columns are selected, so the code that builds a statement and the
 * code that reads it must make the same choices. Several helpers fold a row into an existing twin
 * row when a unique-index clash occurs.
 */
package obvatia.dal.delivery;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductConversionCPL;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WebOrderLine;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDSizeDefinition;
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
import obvatia.bl.customer.ProductConversion;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.WebOrder;
import obvatia.bl.PersistentObject;
import obvatia.exceptions.NoDataFoundException;
import obvatia.dal.TransactionManager;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.util.ABSUtil;
import java.util.Iterator;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPointLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.scan.DeliveryScan;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.bl.customer.CostCenter;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import obvatia.bl.delivery.CleanCountDelivery;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.exceptions.UniqueConstrainedException;
import java.util.List;

/**
 * Spring repository bean. The base class is typed on DeliveryVariations and works with the
 * statement strings set in the constructor.
 */
@Repository
public class PDDeliveryVariations
	extends PersistenceDelegate<DeliveryVariations>
	implements IPDDeliveryVariations
{
	/**
	 * Delegates for related tables. The first three load product, size definition and finishing
	 * method details. pdPackingNote loads cause notes, pdReasonCode loads reason codes,
	 * pdProductListPerCustomer supplies prices and billing methods, and pdBusinessUnit resolves
	 * the plant of a business unit.
	 */
	private IPDProduct pdProduct;
	private IPDSizeDefinition pdSizeDefinition;
	private IPDFinishingMethod pdFinishingMethod;
	private IPDPackingNote pdPackingNote;
	private IPDReasonCode pdReasonCode;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDBusinessUnit pdBusinessUnit;
	
	/**
	 * Sets the statement texts for the base class operations. The column order in CREATE and STORE
	 * is the contract for create and store, which bind with an incrementing index. A column
	 * inserted into the SQL without moving its bind to the same place shifts every later value by
	 * one.
	 */
	public PDDeliveryVariations()
	{
		// getParams(33) must give one placeholder for each of the 33 listed columns, and create
		// binds exactly 33 values in the same order.
		CREATE = "insert into DELIVERYVARIATIONS (deliveryvariations_id, product_id, deliverydate, origin, amount, finishingmethod_id " +
					"\t, fixedamount, distributionpoint_id, packingnote_id, sizedefinition_id, reference, processed " +
					"\t, causenote_id, updaterentqty, adjustmentreason_id, systemuser_id, timestamp, enddate, soilcountsubtype, deliveryscheme_id, weborderline_id " +
					" , stockCountQty, normStockLevel, stockCountDate, plantDepartment_id, oldPlantDepartment_id, reasonCode_id, chargeStartDate, soilCountDate, scrutinystatus, addtoexistingpn " +
					" , productconversioncpl_id, cleanroombatch_id " +
					") values (" + getParams(33) + ")";
		// STORE takes 31 plain assignments, then the soil count date twice for the CASE
		// expression, then the row ID: 34 parameters in all, bound by store in that order.
		STORE = "update DELIVERYVARIATIONS set product_id = ?, deliverydate = ?, origin = ?, amount = ?, " +
					" \tfinishingmethod_id = ?, fixedamount = ?, distributionpoint_id = ?, packingnote_id = ?, sizedefinition_id = ?, reference = ?, " +
					" \tprocessed = ?, causenote_id = ?, updaterentqty = ?, adjustmentreason_id = ?, systemuser_id = ?, timestamp = ?, enddate = ?, soilcountsubtype = ?, " +
					" deliveryscheme_id = ?, weborderline_id = ?, stockCountQty = ?, normStockLevel = ?, stockCountDate = ?, plantDepartment_id = ?, oldPlantDepartment_id = ?, " +
					" reasonCode_id = ?, chargeStartDate = ?, scrutinystatus = ?, addtoexistingpn = ?, productconversioncpl_id = ?, cleanroombatch_id = ?, " +
					" soilCountDate = (case when ? < soilCountDate then ? else soilCountDate end) " +
					"  where deliveryvariations_id = ?";
		// Deletes a single row by primary key.
		REMOVE = "delete from DELIVERYVARIATIONS where deliveryvariations_id = ?";
		// The row-lock query is chosen by database type; see getLockAndGetUpdateInfo.
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}
	
	/**
	 * Fills STORE from the entity and runs it. Product, finishing method, distribution point and
	 * size definition are dereferenced without a null check and must be set. Every other link
	 * (packing note, cause note, adjustment reason, scheme, web order line, both plant
	 * departments, reason code, conversion line, cleanroom batch) is bound as NUMERIC NULL when
	 * absent.
	 */
	@Override
	public void store(final Connection conn, final PreparedStatement stmt, final DeliveryVariations obj, final long sysUserID)
		throws Exception
	{
		DeliveryVariations dv = obj;
		int idx = 1;
		
		stmt.setLong(idx++, dv.getProduct().getID());
		stmt.setDate(idx++, dv.getDeliveryDate());
		stmt.setInt(idx++, dv.getOrigin());
		stmt.setInt(idx++, dv.getAmount());
		stmt.setLong(idx++, dv.getFinishingMethod().getID());
		// Booleans are written as 'Y'/'N' text. The readers compare against the same letters, so
		// no other encoding may be stored.
		stmt.setString(idx++, dv.isFixedAmount() ? "Y" : "N");
		stmt.setLong(idx++, dv.getDistributionPoint().getID());
		if (dv.getPackingNote() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, dv.getPackingNote().getID());			
		}
		stmt.setLong(idx++, dv.getSizeDefinition().getID());
		stmt.setString(idx++, dv.getReference());
		stmt.setString(idx++, dv.isProcessed() ? "Y" : "N");
		if (dv.getCauseNote() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, dv.getCauseNote().getID());
		}
		stmt.setString(idx++, dv.isUpdateRentQty() ? "Y" : "N");
		if (dv.getAdjustmentReason() != null) {
			stmt.setLong(idx++, dv.getAdjustmentReason().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		// The user is always the sysUserID argument and the timestamp is always the time of this
		// call, never values held in the object. The stored timestamp therefore changes on every
		// store, even when no other field changed.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.setDate(idx++, dv.getEndDate());
		stmt.setInt(idx++, dv.getSoilCountSubType());
		if (dv.getDeliveryScheme() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, dv.getDeliveryScheme().getID());
		}
		if (dv.getWebOrderLine() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, dv.getWebOrderLine().getID());
		}
		stmt.setInt(idx++, dv.getStockCountQty());
		stmt.setInt(idx++, dv.getNormStockLevel());
		stmt.setDate(idx++, dv.getStockCountDate());
		if (dv.getPlantDepartment() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, dv.getPlantDepartment().getID());
		}
		if (dv.getOldPlantDepartment() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, dv.getOldPlantDepartment().getID());
		}
		if (dv.getReasonCode() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, dv.getReasonCode().getID());
		}
		stmt.setDate(idx++, dv.getChargeStartDate());
		stmt.setInt(idx++, dv.getScrutinyStatus());
		stmt.setString(idx++, dv.isAddToExistingPN() ? "Y" : "N");
		if (dv.getProductConversionCPL() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, dv.getProductConversionCPL().getID());
		}
		if (dv.getCleanroomBatch() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, dv.getCleanroomBatch().getID());			
		}
		// Both binds feed the CASE in STORE. A new date earlier than the stored one replaces it; a
		// later or equal date leaves the stored date as it is. If either date is NULL the
		// comparison is not true, so the stored value is kept, NULL included. As a result, store
		// never moves a soil count date later and never fills an empty one.
		stmt.setDate(idx++, dv.getSoilCountDate());
		stmt.setDate(idx++, dv.getSoilCountDate());
		stmt.setLong(idx++, obj.getID());

		// An update that matches no row means the ID no longer exists. This is raised as an
		// SQLException carrying the NO_DATA_FOUND code, which keeps it distinct from other SQL
		// errors.
		int rows = stmt.executeUpdate();
		if (rows == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}	
	
	/**
	 * Selects and locks the open variations of one distribution point that are due by
	 * deliveryDate. A row qualifies when it has no packing note, is not processed, is in no
	 * cleanroom batch, is not flagged to join an existing packing note, and belongs to a product
	 * group whose activity the customer has processed by the current business unit. Each row
	 * becomes a DeliveryVariations with product, size, finishing method, product group and plant
	 * department details. The rows are then filtered by scrutiny status.
	 */
	@Override
	public ArrayList lockNotProcessedDeliveryVariations(final Transaction trans, 
			final long distributionPointID, final Date deliveryDate, 
			final String reference, final boolean noSoilCountDV)
		throws ServerArchipelException
	{
		// The locks taken by this query last until the caller's transaction ends.
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		
		// With a session language, a product group description sub-select is added to the column
		// list. The bind at index 1 is its language ID, which is why that bind comes before every
		// WHERE parameter.
		Language lang = null;
		if (getSession().getCurrentLanguage() != null) {
			lang = getSession().getCurrentLanguage();
		}
		
		// The current business unit must be set; its ID is bound in the customer-activity check.
		long currentBUId = getSession().getCurrentBusinessUnit().getID();
		
		String additionalWhere = "";
		boolean isCustomerBDE = AppServer.getInstance().getDatabaseCode() != null &&
				AppServer.getInstance().getDatabaseCode().equals("BDE");
		// ALLOWDELVARWITHOUTRQA decides the last selected column. When the setting is true, or
		// cannot be read, that column is a constant 0. Otherwise it is the sum of rental quantity
		// adjustments for the same product, size and finishing method at this distribution point,
		// dated on or before the variation's delivery date.
		boolean isAllowDelvarWithoutRQA = true;
		try {
			isAllowDelvarWithoutRQA = AppServer.getBooleanSettingValue("ALLOWDELVARWITHOUTRQA");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			isAllowDelvarWithoutRQA = true;
		}
		
		// Without the SCRUTINY module, excludeDVFromScrutiny is true and every row is kept. With
		// the module, rows skip the status filter only when the customer's SCRUTINYEXCLUDECHECKDV
		// value is 1.
		boolean excludeDVFromScrutiny = !hasScrutiny();
		try {
			if (hasScrutiny()) {
				excludeDVFromScrutiny = getCustomerScrutinyExcludeCheckDV(trans, distributionPointID) == 1;
			}
			
			// Columns are read back strictly by position in the loop below, so the order of this
			// select list must match the getter sequence there. PLANTDEP is the packing department
			// defined for the product group at the current business unit's plant; that plant ID is
			// written into the text as a literal. On non-Oracle servers the holdlock/rowlock hint
			// on DELIVERYVARIATIONS keeps the selected rows locked.
			String sqlStatement = "select DV.DELIVERYVARIATIONS_ID, DV.CAUSENOTE_ID, DV.DELIVERYDATE, " +
				"DV.ORIGIN, DV.AMOUNT, DV.FIXEDAMOUNT, DV.REFERENCE, DV.SYSTEMUSER_ID, DV.TIMESTAMP, " +
				"DV.PRODUCT_ID, PROD.PACKINGSEQUENCE, PROD.PACKINGAMOUNT, PROD.OCCUPANCYRELATED, " + 
				"DV.SIZEDEFINITION_ID, (SELECT SD.CODE from SIZEDEFINITION SD where SD.SIZEDEFINITION_ID = DV.SIZEDEFINITION_ID), " +
				"DV.FINISHINGMETHOD_ID, (SELECT FM.CODE from FINISHINGMETHOD FM where FM.FINISHINGMETHOD_ID = DV.FINISHINGMETHOD_ID), " +
				"DV.UPDATERENTQTY, DV.ADJUSTMENTREASON_ID, PROD.PACK, " +
				"PROD.UNIQUEPOOLITEM, PROD.PRODUCTGROUP_ID, PROD.CODE, " +
				"(select PLANTDEPARTMENT_ID from PACKINGDEPARTMENTDEFINITION where PRODUCTGROUP_ID = PROD.PRODUCTGROUP_ID and PLANT_ID = " + getSession().getCurrentBusinessUnit().getPlant().getID() + " ) PLANTDEP, " +
				" " +
				"PROD.PUTUPTYPE, PROD.maxcartqty, DV.enddate, PROD.TYPEOFMERCHANDISE, DV.SOILCOUNTSUBTYPE, " +
				" PG.CODE " + ((lang != null) ? "," + getCFsDescriptionSubSelect("PG.PRODUCTGROUP_ID", "PRODUCTGROUP") : "") + ", " +
				" DV.DELIVERYSCHEME_ID, DV.STOCKCOUNTQTY, DV.NORMSTOCKLEVEL, DV.STOCKCOUNTDATE, DV.PLANTDEPARTMENT_ID, PROD.PACKINGGROUP, PROD.PACKINGPRODUCTTYPE, PROD.MAXCARTQTY, DV.OLDPLANTDEPARTMENT_ID, " +
				" DV.REASONCODE_ID, DV.CHARGESTARTDATE, DV.SOILCOUNTDATE, DV.WEBORDERLINE_ID, DV.SCRUTINYSTATUS, DV.ADDTOEXISTINGPN, DV.PRODUCTCONVERSIONCPL_ID " +
				(isAllowDelvarWithoutRQA ? ", 0 " : " ,(select nvl(sum(QUANTITY), 0 ) from RENTALQTYADJUSTMENT RQA " +
				", productlistperdistribpoint pldp\n" +
				" where  \n" +
				" rqa.productlistperdistribpoint_id=pldp.productlistperdistribpoint_id\n" +
				" and pldp.DISTRIBUTIONPOINT_ID=dv.distributionpoint_id \n" +
				" and pldp.PRODUCT_ID=dv.product_id\n" +
				" and pldp.SIZEDEFINITION_ID=dv.sizedefinition_id\n" +
				" and pldp.FINISHINGMETHOD_ID=dv.finishingmethod_id\n" +
				" and RQA.ADJUSTMENTDATE <= dv.deliverydate\n" +
				" ) ") +
				" from DELIVERYVARIATIONS DV " +
			 ((isOracleServer()) ? "" :	" with (holdlock,rowlock)") + 
			", PRODUCT PROD, PRODUCTGROUP PG  " +

			"where DV.DISTRIBUTIONPOINT_ID = ? and " +
			"DV.PRODUCT_ID = PROD.PRODUCT_ID and " +
			"DV.CLEANROOMBATCH_ID is null and " +
			"nvl(PACKINGNOTE_ID, 0) = 0 and " +
			"PROCESSED = 'N' and PG.PRODUCTGROUP_ID = PROD.PRODUCTGROUP_ID and ";

			// For the BDE database code, a row is left out only when all three conditions hold: a
			// negative amount, an adjustment reason, and rent quantity updating on. Example:
			// amount -2 with a reason set and UPDATERENTQTY 'Y' is skipped; the same row with 'N'
			// is kept.
			if (isCustomerBDE) {
				sqlStatement += "  (DV.AMOUNT >= 0 or nvl(DV.ADJUSTMENTREASON_ID, 0) = 0 or DV.UPDATERENTQTY = 'N') and ";
			}
				
			// The reference filter is added only for a non-empty reference and compares without
			// regard to case. Its bind comes right after the distribution point ID.
			if (reference != null && reference.length() > 0) {
				sqlStatement = sqlStatement + " UPPER(DV.REFERENCE) = UPPER(?) and ";
			}
			// The distribution point ID appears twice, once as the row filter and once inside the
			// customer-activity check, so it is bound twice. The current business unit ID follows
			// it.
			sqlStatement = sqlStatement + " DELIVERYDATE <= ? AND DV.ADDTOEXISTINGPN = 'N' " +
				" and exists (select 1 from CUSTOMERACTIVITIES CA, DISTRIBUTIONPOINT DP, DEPARTMENT D " +
						"where DP.DISTRIBUTIONPOINT_ID = ? " +
						"and D.DEPARTMENT_ID = DP.DEPARTMENT_ID " +
						"and CA.CUSTOMER_ID = D.CUSTOMER_ID " +
						"and CA.ACTIVITY_ID = PG.ACTIVITY_ID " +
						"and CA.PROCESSBUSINESSUNIT_ID = ?) ";
			// Leave out DVs of origins 1, 5 and 7 whose plant department belongs to another plant
			if (noSoilCountDV) {
				// The origins 1, 5 and 7 and the current plant ID fill the four placeholders of
				// this clause, in that order.
				sqlStatement = sqlStatement +
						" and (nvl(DV.PLANTDEPARTMENT_ID, 0) = 0 or DV.ORIGIN not in (?, ?, ?) or DV.PLANTDEPARTMENT_ID in (select PLANTDEPARTMENT_ID from PLANTDEPARTMENT " +
						" where PLANT_ID = ?)) ";
			}
			// Rows are grouped by product, size and finishing method. Within a group, fixed-amount
			// rows come first, because 'Y' sorts after 'N' and the order is descending; after
			// that, the newest delivery date comes first. On Oracle, FOR UPDATE OF DV.TIMESTAMP
			// locks only the DELIVERYVARIATIONS rows, not the product rows.
			sqlStatement += "order by DV.PRODUCT_ID asc, DV.SIZEDEFINITION_ID asc, DV.FINISHINGMETHOD_ID asc, DV.FIXEDAMOUNT desc, DV.DELIVERYDATE desc " +
				((isOracleServer()) ? "for update of DV.TIMESTAMP" : "");
			stmt = con.prepareStatement(sqlStatement);
			
			int idx = 1;
			if (lang != null) {
				stmt.setLong(idx++, lang.getID());
			}
			stmt.setLong(idx++, distributionPointID);
			if (reference != null && reference.length() > 0) {				
				stmt.setString(idx++, reference);
			}
			stmt.setDate(idx++, deliveryDate);
			stmt.setLong(idx++, distributionPointID);
			stmt.setLong(idx++, currentBUId);
			if (noSoilCountDV) {
				stmt.setInt(idx++, 1);
				stmt.setInt(idx++, 5);
				stmt.setInt(idx++, 7);
				stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getPlant().getID());
			}
			
			rs = stmt.executeQuery();
						
			// getFetchSize only sizes the list; it may be 0 without changing the result.
			al = new ArrayList(rs.getFetchSize());
			// One DistributionPoint holding only the ID is shared by every returned variation.
			DistributionPoint dip = new DistributionPoint(distributionPointID);
			while (rs.next()) {
				idx = 1;
				// Each getter from here on advances idx by one. A column added to the SQL
				// therefore needs a getter at the same spot, or every later field is read from the
				// wrong column.
				DeliveryVariations dv = new DeliveryVariations(rs.getLong(idx++));
				long id = rs.getLong(idx++);
				// getLong returns 0 for SQL NULL, so wasNull tells a missing cause note apart from
				// a real one. The same pattern is used for every optional link below.
				if (rs.wasNull()) {
					dv.setCauseNote(null);
				} else {
					dv.setCauseNote(new PackingNote(id));
				}
				dv.setDeliveryDate(rs.getDate(idx++));
				dv.setOrigin(rs.getInt(idx++));
				dv.setAmount(rs.getInt(idx++));
				// FIXEDAMOUNT is read with equals on the returned string, so the column must not
				// be NULL. The same applies to the other 'Y'/'N' columns read this way.
				dv.setFixedAmount(rs.getString(idx++).equals("Y"));
				dv.setReference(rs.getString(idx++));
				dv.setSystemUserID(rs.getLong(idx++));
				dv.setTimestamp(rs.getTimestamp(idx++));
				// The product carries only the fields selected here; it is not loaded through the
				// product delegate.
				dv.setProduct(new Product(rs.getLong(idx++)));
				dv.getProduct().setPackingSequence(rs.getInt(idx++));
				dv.getProduct().setPackingAmount(rs.getShort(idx++));
				dv.getProduct().setOccupancyRelated(rs.getString(idx++).equals("Y"));
				
				dv.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
				dv.getSizeDefinition().setCode(rs.getString(idx++));
				dv.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
				dv.getFinishingMethod().setCode(rs.getString(idx++));
				dv.setUpdateRentQty(rs.getString(idx++).equals("Y"));
				long adjustmentReasonID = rs.getLong(idx++);
				if (rs.wasNull()) {
					dv.setAdjustmentReason(null);
				} else {
					dv.setAdjustmentReason(new ReasonCode(adjustmentReasonID));
					// The adjustment reason is loaded in full through the reason code delegate,
					// which costs one extra query for each row that has one.
					pdReasonCode.loadInfo(trans, dv.getAdjustmentReason());
				}
				dv.getProduct().setPack(rs.getString(idx++).equals("Y"));
				dv.getProduct().setUniquePoolItem(rs.getString(idx++).equals("Y"));				
				dv.getProduct().setProductGroup(new ProductGroup(rs.getLong(idx++)));
				dv.getProduct().setCode(rs.getString(idx++));
				
				// The packing department is attached to the product group, not to the variation.
				// The variation's own plant department is read further down.
				long packingDepartmentID = rs.getLong(idx++);
				if (rs.wasNull()) {
					dv.getProduct().getProductGroup().setPlantDepartment(null);
				} else {
					dv.getProduct().getProductGroup().setPlantDepartment(new PlantDepartment(packingDepartmentID));
				}
				
				// Every row references the single distribution point object created before the
				// loop.
				dv.setDistributionPoint(dip);
				dv.getProduct().setPutUpType(rs.getInt(idx++));
				dv.getProduct().setMaxCartQty(rs.getInt(idx++));
				dv.setEndDate(rs.getDate(idx++));
				dv.getProduct().setTypeOfMerchandise(rs.getInt(idx++));
				dv.setSoilCountSubType(rs.getInt(idx++));
				dv.getProduct().getProductGroup().setCode(rs.getString(idx++));
				if (lang != null) {
					dv.getProduct().getProductGroup().addDescription(new DescriptionObject('X', lang, rs.getString(idx++)));
				} else {
					idx++;
				}
				
				id = rs.getLong(idx++);
				if (rs.wasNull()) {
					dv.setDeliveryScheme(null);
				} else {
					dv.setDeliveryScheme(new DeliveryScheme(id));
				}
				dv.setStockCountQty(rs.getInt(idx++));
				dv.setNormStockLevel(rs.getInt(idx++));
				dv.setStockCountDate(rs.getDate(idx++));
				long idPlantDepartment = rs.getLong(idx++);
				if (rs.wasNull()) {
					dv.setPlantDepartment(null);
				} else {
					dv.setPlantDepartment(new PlantDepartment(idPlantDepartment));
				}
				dv.getProduct().setPackingGroup(rs.getInt(idx++));
				dv.getProduct().setPackingProductType(rs.getInt(idx++));
				dv.getProduct().setMaxCartQty(rs.getInt(idx++));
				long idOldPlantDepartment = rs.getLong(idx++);
				if (rs.wasNull()) {
					dv.setOldPlantDepartment(null);
				} else {
					dv.setOldPlantDepartment(new PlantDepartment(idOldPlantDepartment));
				}
				long reasonCodeId = rs.getLong(idx++);
				if (!rs.wasNull()) {
					dv.setReasonCode(new ReasonCode(reasonCodeId));
					// The reason code is loaded in full so that its exclude-scrutiny flag is
					// available to the filter at the end of the loop.
					pdReasonCode.loadInfo(trans, dv.getReasonCode());
				}
				dv.setChargeStartDate(rs.getDate(idx++));
				dv.setSoilCountDate(rs.getDate(idx++));
				long webOrderlineID = rs.getLong(idx++);
				if (!rs.wasNull()) {
					dv.setWebOrderLine(new WebOrderLine(webOrderlineID));
				}
				dv.setScrutinyStatus(rs.getInt(idx++));
				// "Y".equals reads a NULL ADDTOEXISTINGPN as false instead of failing.
				dv.setAddToExistingPN("Y".equals(rs.getString(idx++)));
				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					dv.setProductConversionCPL(new ProductConversionCPL(id));
				}
				// The final column, either the constant 0 or the adjustment sum described above,
				// is stored through setBillingMethod.
				dv.setBillingMethod(rs.getInt(idx++));
				// Only DVs with scrutiny status 30, 10 or 0 are kept, unless scrutiny is excluded
				// for the customer or by the reason code
				if (
					excludeDVFromScrutiny ||
					dv.getScrutinyStatus() == 30 ||
					dv.getScrutinyStatus() == 10 ||
					dv.getScrutinyStatus() == 0 ||
					(dv.getReasonCode() != null && dv.getReasonCode().isExcludeScrutinyCheck())
				) {
					al.add(dv);
				}
			}
		} catch (SQLException e) {
			// SQL errors go to the central handler. The statement and result set are closed in
			// finally either way.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	/**
	 * Shorthand for the full variant with the average quantity, the packing-note filter and the
	 * processed filter all switched on.
	 */
	@Override
	public ArrayList getCollection(Transaction trans, SelectionCriteria sc)
		throws ServerArchipelException
	{
		return getCollection(trans, sc, true, true, true);
	}
		

    /**
     * Lists the variations matching the selection criteria, joined with product, product size,
     * size and finishing method, with codes and current-language descriptions. The
     * pseudo-conditions coloredPlantDepartment, CalcDelOnPN, fromDeliveryVariations and
     * OutstandingAmount are removed from sc and turned into extra SQL before getSQLWhere builds
     * the generic part. This changes the caller's SelectionCriteria. Binds follow the order of the
     * placeholders: CalcDelOnPN packing note, two today dates, scrutiny status and day window,
     * plant ID, OutstandingAmount packing note, then the generic conditions.
     */
    @Override
    public ArrayList getCollection(Transaction trans, SelectionCriteria sc, boolean bIntcalculateAvgQty,
    		boolean filterPNnull, boolean filterProcessed)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null, stmt1 = null;
        ResultSet rs = null, rs1 = null;
        ArrayList al = null;

        long pnid = 0, cnid = 0, custid;

        // The current language must be set. Its ID is written into the description sub-selects as
        // text, which is why no language bind appears below.
        long languageID = getSession().getCurrentLanguage().getID();
        boolean calculateAvgQty = false;

        // Conversion sessions, and sessions without a business unit, never compute the average
        // delivered quantity.
        if (!getSession().isConversion()) {
            try {
                if (getSession().getCurrentBusinessUnit() != null) {
                    calculateAvgQty = AppServer.getBooleanSettingValue("SHOWAVGDELQTY");
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }
        }

        try {
            String sqlStatement = "";
            // Prepared once and reused for each row to find the customer of a variation when
            // billing methods are shown.
            String sqlStatement1 = "select d.customer_id\n"
                    + "  from deliveryvariations dv, distributionpoint dp, department d\n"
                    + " where dp.distributionpoint_id = dv.distributionpoint_id\n"
                    + "   and dp.department_id = d.department_id\n"
                    + "   and dv.deliveryvariations_id = ?";
            stmt1 = con.prepareStatement(sqlStatement1);

            // Status ID of packing note status code 30; it is bound later in the scrutiny
            // sub-select.
            long statusPNProcessed = AppServer.getInstance().getStatusID("PN", "30", getSession().getLocale());
            long workstationId = getSession().getWorkstationID();

            SelectionCriteria.ConditionObject co = null;

            // coloredPlantDepartment works only as a switch. It is removed from sc and, when the
            // session has a workstation, the plant of the workstation's plant department is looked
            // up. Each row is later flagged by comparing its plant with that plant; -1 means no
            // comparison is made.
            co = sc != null ? sc.getConditionForField("coloredPlantDepartment") : null;
            long plantIdOfWorkstationPlantDepartment = -1;
            if (co != null) {
                sc.removeCondition(co);
                if (workstationId > 0) {
                    // Retrieve PlantId of the PlantDepartment associated with the current Workstation
                    sqlStatement = "SELECT pd.plant_id \n" +
                            "FROM workstation w, plantdepartment pd \n" +
                            "WHERE w.workstation_id = ? \n" +
                            "      AND w.plantdepartment_id = pd.plantdepartment_id ";

                    // This workstation statement and its result set are closed before stmt and rs
                    // are reused for the main query.
                    stmt = con.prepareStatement(sqlStatement);
                    stmt.setLong(1, workstationId);
                    rs = stmt.executeQuery();
                    if (rs.next()) {
                        plantIdOfWorkstationPlantDepartment = rs.getLong(1);
                        if (rs.wasNull()) {
                            plantIdOfWorkstationPlantDepartment = -1;
                        }
                    }
                    rs.close();
                    stmt.close();
                }
           }

            // Columns 1 to 27 are read by fixed number and columns from 28 on by a running index.
            // Any change to this select list must be mirrored in both parts of the reading loop.
            sqlStatement =
                    "SELECT DV.DELIVERYVARIATIONS_ID, DV.PACKINGNOTE_ID, DV.DISTRIBUTIONPOINT_ID, DV.PRODUCT_ID, "
                    + "DV.SIZEDEFINITION_ID, DV.FINISHINGMETHOD_ID, DV.DELIVERYDATE, DV.ORIGIN, DV.AMOUNT, "
                    + "DV.FIXEDAMOUNT, DV.REFERENCE, DV.PROCESSED, DV.CAUSENOTE_ID, DV.UPDATERENTQTY, "
                    + "DV.ADJUSTMENTREASON_ID, DV.SYSTEMUSER_ID, DV.TIMESTAMP,  DV.ENDDATE, DV.SOILCOUNTSUBTYPE,  "
                    + "P.CODE, "
                    + getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", String.valueOf(languageID))
                    + ", "
                    + " SD.CODE, "
                    + getCFsDescriptionSubSelect("SD.SIZEDEFINITION_ID", "SIZEDEFINITION", String.valueOf(languageID))
                    + ", "
                    + " FM.CODE, "
                    + getCFsDescriptionSubSelect("FM.FINISHINGMETHOD_ID", "FINISHINGMETHOD", String.valueOf(languageID))
                    + ", "
                    + " P.PACKINGSEQUENCE, "
                    + " PS.SEQUENCENUMBER, DV.weborderline_id, "
                    + " (select wo.webordernumber from weborder wo where wo.weborder_id = (select wol.weborder_id from weborderline wol where wol.weborderline_id=DV.WEBORDERLINE_ID))\n"
                    + " ,dv.plantdepartment_id, pd.code, pd.description,  \n"
                    + " dv.oldplantdepartment_id, opd.code, opd.description, "
                    + " dv.reasonCode_id, dv.chargeStartDate, dv.soilCountDate, dv.addtoexistingpn, dv.productconversioncpl_id, dv.cleanroombatch_id, "
                    + 
                    " (select pc.status\r\n" + 
                    "    from productconversion pc, \r\n" + 
                    "         productconversioncpl pccpl\r\n" + 
                    "   where pccpl.productconversion_id = pc.productconversion_id\r\n" + 
                    "     and pccpl.productconversioncpl_id = dv.productconversioncpl_id) "
                     ;
                     

            // The average columns need both the caller's flag and the SHOWAVGDELQTY setting. The
            // window is the 168 days (24 × 7) up to and including the delivery date. delQty sums
            // deliveries of the same product, size and finishing method; noDeliveries counts
            // distinct delivery dates at the distribution point for any product. Neither
            // sub-select has a placeholder.
            if (bIntcalculateAvgQty && calculateAvgQty == true) {
                sqlStatement += ", (select /*+index(a xspeeddeliveryhistory))*/ "
                        + "         sum(a.amountdelivered) "
                        + "          from deliveryhistory a "
                        + "         where a.distributionpoint_link_id = "
                        + "               DV.Distributionpoint_Id "
                        + "           and a.deliverydate >= DV.Deliverydate - 24 * 7 "
                        + "           and a.deliverydate <= DV.Deliverydate "
                        + "           and a.product_link_id = DV.Product_Id "
                        + "           and a.sizedefinition_link_id = "
                        + "               DV.Sizedefinition_Id "
                        + "           and a.finishingmethod_id = DV.Finishingmethod_Id) delQty, "
                        + "       (select count(distinct b.deliverydate) "
                        + "          from deliveryhistory b "
                        + "         where b.distributionpoint_link_id = "
                        + "               DV.Distributionpoint_Id "
                        + "           and b.deliverydate >= DV.Deliverydate - 24 * 7 "
                        + "           and b.deliverydate <= DV.Deliverydate) noDeliveries ";
            }

            boolean calcDelOnPN = false;
            Object calcDelOnPNPackingNoteId = null;
            if (sc != null) {
                // CalcDelOnPN carries a packing note ID. Its sub-select sums that note's
                // to-be-delivered amounts for the same product, size and finishing method. This
                // column comes before every other placeholder, so its value is the first bind.
                co = sc.getConditionForField("CalcDelOnPN");
                if (co != null) {
                    calcDelOnPN = true;
                    sqlStatement += " , (select sum (pnl.tobedeliveredAmount) " +
                            " from packingnoteline pnl where ";

                    //all the lines of the current packingnote
                    sqlStatement += " pnl.packingnote_id = ? and ";
                    // The packing note ID is kept as an Object and bound with setObject, so the
                    // type given in the condition is passed to the driver unchanged.
                    calcDelOnPNPackingNoteId = co.value;

                    sqlStatement += " pnl.product_id = dv.product_id and " +
                                    " pnl.sizedefinition_id = dv.sizedefinition_id and " +
                                    " pnl.finishingmethod_id = dv.finishingmethod_id) ";

                    // Removing the condition keeps getSQLWhere from turning it into a column
                    // filter.
                    sc.removeCondition(sc.getConditionForField("CalcDelOnPN"));
                }
            }

            // Adds the count sequence of the product list entry, and a string
            // '<productlistpercustomer id> <charge washes flag>' taken from the customer price
            // list entry that is active today. Active means dateactive <= today < dateinactive, so
            // both placeholders are bound with today's date.
            sqlStatement += ", (select PLPD.COUNTSEQUENCE from PRODUCTLISTPERDISTRIBPOINT PLPD " +
                    "  where PLPD.PRODUCT_ID = DV.PRODUCT_ID " +
                    "    AND PLPD.SIZEDEFINITION_ID = DV.SIZEDEFINITION_ID " +
                    "\t\t AND PLPD.FINISHINGMETHOD_ID = DV.FINISHINGMETHOD_ID  " +
                    " \t AND PLPD.DISTRIBUTIONPOINT_ID = DV.DISTRIBUTIONPOINT_ID ), " +

                "    (select PLPC.PRODUCTLISTPERCUSTOMER_ID ||' '|| PLPC.CHARGEWASHESONLYFORCOG " +
                "      from deliveryvariations dv2, PRODUCTLISTPERCUSTOMER PLPC, DISTRIBUTIONPOINT DP, DEPARTMENT DEP " +
                "      where dv2.PRODUCT_ID = PLPC.PRODUCT_ID AND dv2.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID " +
                        "AND dv2.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID " +
                        "AND ? >= PLPC.DATEACTIVE AND PLPC.DATEINACTIVE > ? " +
                        "AND dv2.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID " +
                        "AND DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID AND DEP.CUSTOMER_ID = PLPC.CUSTOMER_ID " +
                        "and dv2.deliveryvariations_id = dv.deliveryvariations_id) " +
                    " , pd.plant_id"
            ;

         // Scrutiny fields
            if (hasScrutiny()) {
                    // Three scrutiny columns are added. The first is the status. The second is the
                    // sum of rental quantity adjustments up to the delivery date, excluding origin
                    // 2. The third is the delivered amount on packing notes in the processed
                    // status, on the same weekday, within a window that ends at the date the
                    // database functions compute and starts 7 × WEEKAVGCALCPER days earlier.
                    // Example: a setting of 4 binds 28 days.
                    sqlStatement += ", " +
                            " DV.scrutinystatus , " +
                            "        (select sum(rqa.quantity) " +
                            "          from rentalqtyadjustment rqa, productlistperdistribpoint plpd " +
                            "         where rqa.adjustmentdate <= DV.deliverydate " +
                            "           and rqa.origin <> 2 " +
                            "           and rqa.productlistperdistribpoint_id = plpd.productlistperdistribpoint_id " +
                            "           and plpd.distributionpoint_id = DV.distributionpoint_id " +
                            "           and plpd.product_id = DV.product_id " +
                            "           and plpd.sizedefinition_id =DV.sizedefinition_id " +
                            "           and plpd.finishingmethod_id=DV.finishingmethod_id), " +
                            "        (SELECT  /*+ index( PN XSPEEDPACKINGNOTE)*/" +
                            "             SUM(PNL.DELIVEREDAMOUNT) " +
                            "           FROM PACKINGNOTE PN, PACKINGNOTELINE PNL, DISTRIBUTIONPOINT DP " +
                            "          WHERE PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID " +
                            "            AND PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID " +
                            "            AND DP.DISTRIBUTIONPOINT_ID = DV.Distributionpoint_Id " +
                            "            AND PNL.PRODUCT_ID = DV.PRODUCT_ID " +
                            "            AND PNL.SIZEDEFINITION_ID = DV.SIZEDEFINITION_ID " +
                            "            AND PNL.FINISHINGMETHOD_ID = DV.FINISHINGMETHOD_ID " +
                            "            AND PN.STATUS_ID = ? " +
                            "           and PN.DELIVERYDATE " +
                            "between (getdateforweekyear(GETABSDAYNUMBER(DV.DELIVERYDATE), " +
                            "cast(to_char(sysdate, 'IW') as numeric), year(sysdate)) - ?) " +
                            "                                       and getdateforweekyear(GETABSDAYNUMBER(DV.DELIVERYDATE), " +
                            "cast(to_char(sysdate, 'IW') as numeric), year(sysdate)) " +
                            "           and to_char(PN.DELIVERYDATE, 'D') = to_char(DV.DELIVERYDATE, 'D')) ";
            }

            // Reset per call; it decides below whether the extra rental adjustment column is read.
            boolean fromDeliveryVariations = false;
            if (sc != null) {
                // fromDeliveryVariations adds the total rental quantity adjustment up to the
                // delivery date, with 0 when there is none. The value is read into rqaDTO.
                co = sc.getConditionForField("fromDeliveryVariations");
                if (co != null) {
                    fromDeliveryVariations = true;
                    sqlStatement =
                            sqlStatement + ", " +
                                    "(SELECT (coalesce(sum(R.QUANTITY), 0)) FROM RENTALQTYADJUSTMENT R, PRODUCTLISTPERDISTRIBPOINT PLPD \n" +
                                    "            WHERE R.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID   \n" +
                                    "                  AND PLPD.DISTRIBUTIONPOINT_ID = dv.distributionpoint_id   \n" +
                                    "                  AND PLPD.PRODUCT_ID = DV.PRODUCT_ID AND PLPD.SIZEDEFINITION_ID = DV.SIZEDEFINITION_ID AND PLPD.FINISHINGMETHOD_ID = DV.FINISHINGMETHOD_ID   \n" +
                                    "                  AND R.ADJUSTMENTDATE <= DV.DELIVERYDATE) ";
                    sc.removeCondition(sc.getConditionForField("fromDeliveryVariations"));
                }
            }

            // Plant-specific packing sequence for the current plant. Its bind follows the scrutiny
            // binds because this column comes after the scrutiny columns.
            sqlStatement += " ,(SELECT PPS.PACKINGSEQUENCE FROM PLANTPRODUCTSETTINGS PPS WHERE PPS.PRODUCT_ID = DV.PRODUCT_ID AND PPS.PLANT_ID = ?) PACKINGPRODUCTSEQUENCE ";
            // The left outer joins keep variations that have no plant department or no old plant
            // department. filterPNnull keeps rows without a packing note (NULL or 0);
            // filterProcessed keeps unprocessed rows.
            sqlStatement += " FROM DELIVERYVARIATIONS DV "
                    + " left outer join plantdepartment pd on dv.plantdepartment_id=pd.plantdepartment_id "
                    + " left outer join plantdepartment opd on dv.oldplantdepartment_id=opd.plantdepartment_id "
                    + ", PRODUCT P, PRODUCTSIZE PS, SIZEDEFINITION SD, FINISHINGMETHOD FM "
                    + " WHERE "

                    + (filterPNnull ? " nvl(DV.PACKINGNOTE_ID, 0) = 0 AND " : "")

                    + (filterProcessed ? " DV.PROCESSED = 'N' AND " : "")
                    + "       DV.PRODUCT_ID = P.PRODUCT_ID AND DV.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID AND "
                    + "       DV.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID  AND "
                    + "       PS.PRODUCT_ID = P.PRODUCT_ID AND PS.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID  ";

            // Negative amounts only where the packing note still has enough to be delivered to absorb them
            boolean filterOutstandingAmount = false;
            Object outstandingAmountPackingNoteId = null;
            if (sc != null) {
                // The sub-select adds the note's to-be-delivered total for the same item to a
                // negative amount. Example: total 5 with amount -3 gives 2, so the row is kept;
                // amount -7 gives -2, so it is dropped. A NULL total makes the sum NULL and drops
                // the row. Rows with amount 0 meet neither branch and are dropped as well.
                co = sc.getConditionForField("OutstandingAmount");
                if (co != null) {
                    filterOutstandingAmount = true;
                    outstandingAmountPackingNoteId = co.value;
                    sqlStatement = sqlStatement + " and (DV.AMOUNT > 0 OR "
                            + " (DV.AMOUNT < 0 AND "
                            //all the products delivered in the PN
                            + " (select (sum(pnl.tobedeliveredAmount) )  "
                            + " from packingnoteline pnl where "

                            //all the lines of the current packingnote
                            + " pnl.packingnote_id = ? and "
                            + " pnl.product_id = dv.product_id and "
                            + " pnl.sizedefinition_id = dv.sizedefinition_id and "
                            + " pnl.finishingmethod_id = dv.finishingmethod_id)+ dv.amount >= 0) ) ";
                    sc.removeCondition(sc.getConditionForField("OutstandingAmount"));
                }
            }

            // getSQLWhere builds the remaining conditions from sc. doBindVariables then binds
            // them, starting at the first index after the fixed placeholders.
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" and " + sqlWhere);
            }
            sqlStatement = sqlStatement.concat(" ORDER BY P.PACKINGSEQUENCE, P.CODE, PS.SEQUENCENUMBER, "
                    + "SD.CODE, FM.CODE");

            stmt = con.prepareStatement(sqlStatement);

            int bindIndex = 1;
            if (calcDelOnPN) {
                stmt.setObject(bindIndex++, calcDelOnPNPackingNoteId);
            }
            // Both dates are today and fill the active-date check of the price list sub-select.
            stmt.setDate(bindIndex++, new java.sql.Date(System.currentTimeMillis()));
            stmt.setDate(bindIndex++, new java.sql.Date(System.currentTimeMillis()));

            if (hasScrutiny()) {
                stmt.setLong(bindIndex++, statusPNProcessed);
                // 7 × WEEKAVGCALCPER days, the length of the scrutiny window.
                stmt.setLong(bindIndex++, 7L*getWeekAvgQtyPerDaySystemSetting());
            }

            // Plant ID for the PACKINGPRODUCTSEQUENCE column.
            stmt.setLong(bindIndex++, getSession().getCurrentBusinessUnit().getPlant().getID());

            if (filterOutstandingAmount) {
                stmt.setObject(bindIndex++, outstandingAmountPackingNoteId);
            }

            if (sqlWhere != null) {
                // bindIndex is already past every fixed placeholder, so the generic conditions
                // continue from there.
                doBindVariables(bindIndex, stmt, sc);
            }

            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());

            // The same today is used as the price date for every row.
            java.sql.Date today = new java.sql.Date(System.currentTimeMillis());

            while (rs.next()) {
                long id = rs.getLong(1);
                DeliveryVariations dv = new DeliveryVariations();

                dv.setID(id);
                pnid = rs.getLong(2);
                // A packing note ID of 0 counts as no packing note, matching the nvl(..., 0) = 0
                // convention in the SQL.
                if (rs.wasNull() || pnid == 0) {
                    dv.setPackingNote(null);
                } else {
                    dv.setPackingNote(new PackingNote(pnid));
                }

                // The distribution point carries only its ID.
                dv.setDistributionPoint(new DistributionPoint(rs.getLong(3)));

                Product product = new Product(rs.getLong(4));
                product.setCode(rs.getString(20));
                product.addDescription(
                        new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(21)));
                int productPackingSequence = rs.getInt(26);
                product.setPackingSequence(productPackingSequence);
                dv.setProduct(product);

                ProductSize size = new ProductSize(rs.getLong(5));
                size.setCode(rs.getString(22));
                size.addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(23)));
                size.setSequenceNumber(rs.getShort(27));
                dv.setSizeDefinition(size);

                FinishingMethod fin = new FinishingMethod(rs.getLong(6));
                fin.setCode(rs.getString(24));
                fin.addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(25)));
                dv.setFinishingMethod(fin);

                dv.setDeliveryDate(rs.getDate(7));

                dv.setOrigin(rs.getInt(8));
                dv.setAmount(rs.getInt(9));
                dv.setFixedAmount(rs.getString(10).equals("Y"));

                dv.setReference(rs.getString(11));

                dv.setProcessed(rs.getString(12).equals("Y"));

                cnid = rs.getLong(13);
                if (rs.wasNull() || cnid == 0) {
                    dv.setCauseNote(null);
                } else {
                    dv.setCauseNote(new PackingNote(cnid));
                    // A cause note that cannot be loaded is dropped from the variation instead of
                    // failing the whole list.
                    try {
                        pdPackingNote.loadInfo(trans, dv.getCauseNote());
                    } catch (Exception ex) {
                        dv.setCauseNote(null);
                    }
                }
                dv.setUpdateRentQty(rs.getString(14).equals("Y"));
                long id15 = rs.getLong(15);
                if (rs.wasNull()) {
                    dv.setAdjustmentReason(null);
                } else {
                    dv.setAdjustmentReason(new ReasonCode(id15));
                    pdReasonCode.loadInfo(trans, dv.getAdjustmentReason());
                }
                dv.setSystemUserID(rs.getLong(16));
                dv.setTimestamp(rs.getTimestamp(17));

                dv.setEndDate(rs.getDate(18));

                dv.setSoilCountSubType(rs.getInt(19));

                // From column 28 the index runs on, because several optional groups below either
                // consume or skip columns.
                int idx = 28;

                // Without a web order line, the web order number column is skipped. With one, the
                // number is attached to a placeholder WebOrder that has ID -1.
                long weborderLineID = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    long webOrderNumber = rs.getLong(idx++);
                    dv.setWebOrderLine(new WebOrderLine(weborderLineID));
                    dv.getWebOrderLine().setWebOrder(new WebOrder(-1));
                    dv.getWebOrderLine().getWebOrder().setWebOrderNumber(webOrderNumber);
                } else {
                    idx++;
                }

                long idPlantDepartment = rs.getLong(idx++);
                // A missing plant department skips its code and description columns so that the
                // index stays aligned. The old plant department is handled the same way.
                if (rs.wasNull()) {
                    dv.setPlantDepartment(null);
                    idx++;
                    idx++;
                } else {
                    dv.setPlantDepartment(new PlantDepartment(idPlantDepartment));
                    dv.getPlantDepartment().setCode(rs.getString(idx++));
                    dv.getPlantDepartment().setDescription(rs.getString(idx++));
                }

                long idOldPlantDepartment = rs.getLong(idx++);
                if (rs.wasNull()) {
                    dv.setOldPlantDepartment(null);
                    idx++;
                    idx++;
                } else {
                    dv.setOldPlantDepartment(new PlantDepartment(idOldPlantDepartment));
                    dv.getOldPlantDepartment().setCode(rs.getString(idx++));
                    dv.getOldPlantDepartment().setDescription(rs.getString(idx++));
                }

                long reasonCodeId = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    dv.setReasonCode(new ReasonCode(reasonCodeId));
                    pdReasonCode.loadInfo(trans,dv.getReasonCode());
                }

                dv.setChargeStartDate(rs.getDate(idx++));
                dv.setSoilCountDate(rs.getDate(idx++));
                dv.setAddToExistingPN("Y".equals(rs.getString(idx++)));
                
                id = rs.getLong(idx++);
                // The remark of the product conversion line is fetched with a separate query per
                // row, with the ID written into the SQL text. One further column is consumed in
                // both branches, so the index stays aligned.
                if (!rs.wasNull()) {
	                dv.setProductConversionCPL(new ProductConversionCPL(id));
	                String remark = (String) selectOneColumnGeneric(trans,  
	                  "select pccpl.remark "
	                  + "  from productconversioncpl pccpl " 
	                  + " where pccpl.productconversioncpl_id = " + id);
	                dv.getProductConversionCPL().setRemark(remark);
	                int status = rs.getInt(idx++);
	                if (!rs.wasNull()) {
	                	dv.getProductConversionCPL().setProductConversion(new ProductConversion());
	                	dv.getProductConversionCPL().getProductConversion().setStatus(status);
	                }
                } else {
                	idx++;
                }
                
                // The cleanroom batch is cleared explicitly when its column is NULL.
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
	                dv.setCleanroomBatch(new CleanroomBatch(id));
                } else {
                	dv.setCleanroomBatch(null);
                }

                // Integer division: 50 delivered over 12 delivery days gives 4. With no deliveries
                // the average is left unset.
                if (bIntcalculateAvgQty && calculateAvgQty == true) {
                    int delQty = rs.getInt(idx++);
                    int nrDeliv = rs.getInt(idx++);

                    if (nrDeliv > 0) {
                        dv.setAvgDeliveredQty(delQty / nrDeliv);
                    }
                }

                // Net quantity is what the packing note already holds for the item plus this
                // variation's amount, for example 10 + (-3) = 7.
                if (calcDelOnPN) {
                    dv.setDelOnPNL(rs.getInt(idx++));
                    dv.setNetQty(dv.getDelOnPNL() + dv.getAmount());
                }

                dv.setCountSequence(rs.getShort(idx++));

                // NULL or blank means no price list entry is active today, and the price stays
                // unset.
                String commonField = rs.getString(idx++);
                if (commonField != null && commonField.trim().length() > 0) {
                    // The string is split at its first space. Example: '345 1' gives entry 345 and
                    // charge washes flag 1.
                    long plpcID = Long.parseLong(commonField.subSequence(0, commonField.indexOf(' ')).toString());
                    int chargeWashes =
                            Integer.parseInt(commonField.subSequence(commonField.indexOf(' ') + 1,
                                    commonField.length()).toString());

                    // getPrices returns two Double values, where -1 means no price. Both -1 gives
                    // a null price. Flag 1 uses whichever price is present, or -1 when both are
                    // present. Flag 3 uses the first price; flag 2 and any other value use the
                    // second. Example: flag 1 with [-1, 4.2] gives 4.2.
                    ArrayList prices = pdProductListPerCustomer.getPrices(trans, plpcID,
                            dv.getProduct().getID(), dv.getSizeDefinition().getID(), dv.getFinishingMethod().getID(),
                            today);

                    if (((Double) prices.get(0)).doubleValue() == -1 && ((Double) prices.get(1)).doubleValue() == -1) {
                        dv.setPrice(null);
                    } else {
                        if (chargeWashes == 1) {
                            if (((Double) prices.get(0)).doubleValue() != -1 && ((Double) prices.get(1)).doubleValue()
                                    != -1) {
                                dv.setPrice(-1.0);
                            } else if (((Double) prices.get(0)).doubleValue() != -1) {
                                dv.setPrice((Double) prices.get(0));
                            } else {
                                dv.setPrice((Double) prices.get(1));
                            }
                        } else if (chargeWashes == 3) {
                            dv.setPrice((Double) prices.get(0));
                        } else if (chargeWashes == 2) {
                            dv.setPrice((Double) prices.get(1));
                        } else {
                            dv.setPrice((Double) prices.get(1));
                        }
                    }
                }

                // The same-plant flag is computed only when both the row's plant and the
                // workstation's plant are known. Otherwise it stays true, so the row is not
                // marked.
                long plantId = rs.getLong(idx++);
                if (!rs.wasNull() && plantIdOfWorkstationPlantDepartment >= 0) {
                    dv.setSamePlantAsPlantDepartmentFromWorkstation(plantIdOfWorkstationPlantDepartment == plantId);
                } else {
                    dv.setSamePlantAsPlantDepartmentFromWorkstation(true);
                }

                if (hasScrutiny()) {
                    dv.setScrutinyStatus(rs.getInt(idx++));
                    dv.setPermanentCircInv(rs.getInt(idx++));
                    // The windowed delivered total divided by WEEKAVGCALCPER gives a rounded
                    // average per week. Example: 40 over a setting of 4 gives 10. With a setting
                    // of 0 the floating-point division by zero turns a zero or NULL total into
                    // NaN, which rounds to 0.
                    dv.setAverageLastXWeeks((int) Math.round(rs.getDouble(idx++)/getWeekAvgQtyPerDaySystemSetting()));
                }

                if (fromDeliveryVariations) {
                    dv.setRqaDTO(rs.getInt(idx++));
                }

                // A positive plant-specific sequence replaces the product's global packing
                // sequence; NULL or 0 keeps the global one.
                int plantSpecificProductSequence = rs.getInt(idx++);
                boolean existsPlantSpecificProductSequence = !rs.wasNull();
                if (existsPlantSpecificProductSequence && plantSpecificProductSequence > 0) {
                    dv.getProduct().setPackingSequence(plantSpecificProductSequence);
                }

                // The setting is read again for each row. A billing method needs a customer and a
                // complete product key. The customer comes from the reused stmt1, one query per
                // row, and a failed lookup is handled without stopping the list.
                if (isShowDelVarBillingMethodSystemSetting()) {
                    custid = -1;

                    stmt1.setLong(1, dv.getID());
                    rs1 = stmt1.executeQuery();
                    if (rs1.next()) {
                        custid = rs1.getLong(1);
                    }

                    if (dv.getProduct() != null && dv.getSizeDefinition() != null
                            && dv.getFinishingMethod() != null && dv.getDeliveryDate() != null && custid != -1) {
                        try {
                            int billingMethod = pdProductListPerCustomer.getPLPCBillingMethod(trans, custid, dv.getProduct().getID(), dv.getSizeDefinition().getID(), dv.getFinishingMethod().getID(), dv.getDeliveryDate());

                            dv.setBillingMethod(billingMethod);
                        } catch (Exception ex) {
                            ExceptionHandlerServer.handle(ex);
                        }
                    }
                    DbUtils.close(rs1);
                }
                al.add(dv);

            }// while
        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            // stmt1 was prepared before the main query, so it is closed here even when the main
            // query was never built.
            DbUtils.close(rs, stmt);
            DbUtils.close(rs1, stmt1);
        }
        return al;
    }

	

	/**
	 * Reads SHOWDELVARBILLINGMETHOD as an int. Only the value 1 turns billing methods on, and a
	 * failure to read it counts as off.
	 */
	private boolean isShowDelVarBillingMethodSystemSetting() {
        /*
		 *  Determine whether the 'SHOWDELVARBILLINGMETHOD' system
         *  setting is set or not.
		*/
		boolean isShowDelVarBillingMethod = false;
		
		try
        {
			isShowDelVarBillingMethod = 
				(AppServer.getIntSettingValue("SHOWDELVARBILLINGMETHOD") == 1);
        }
        catch (Exception e)
        { 
			isShowDelVarBillingMethod = false;
			ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
		return isShowDelVarBillingMethod;
	}

	
	
    /**
     * Returns WEEKAVGCALCPER, or 0 when the setting cannot be read. The value is the week count of
     * the scrutiny window (multiplied by 7 days) and also the divisor of the weekly average.
     */
    private int getWeekAvgQtyPerDaySystemSetting()
	{
        int weekAvgQtyPerDay = 0;
		try        
        {
            weekAvgQtyPerDay = AppServer.getIntSettingValue("WEEKAVGCALCPER");
        }
        catch (Exception e)
        {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        return weekAvgQtyPerDay;
    }

	
	
    /**
     * Tells whether the SCRUTINY module is present; false when the check fails. Callers evaluate
     * it separately while building SQL, binding and reading columns, so all three must get the
     * same answer within one call for the column positions to line up.
     */
    private boolean hasScrutiny()
	{
        boolean hasScrutiny = false;
		try        
        {
            hasScrutiny = AppServer.getInstance().hasModule("SCRUTINY");
		}
        
		catch (Exception ex)
        {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
		}
        return hasScrutiny;
    }

	
    /**
     * Loads complete variations for the rows matching sc and locks them. No packing note condition
     * is added; sc alone selects the rows. Product, size definition and finishing method are
     * loaded in full through their delegates, one query each per row. The other links carry only
     * IDs.
     */
    @Override
    public ArrayList getAllWithPackingNote(Transaction trans,
			SelectionCriteria sc) throws ServerArchipelException
	{
		/* 
			Retrieve all DeliveryVariations from the DeliveryVariations table that
			match the selection criteria, locking the selected rows.
		*/
		
	    Connection con = trans.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    ArrayList al = null;
	    DeliveryVariations dv;
	    long pnid = 0;
	    long cnid = 0;
	    
		try
	    {
			String sqlStatement = "SELECT DELIVERYVARIATIONS_ID, PACKINGNOTE_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DELIVERYDATE, ORIGIN, AMOUNT, FIXEDAMOUNT, REFERENCE, PROCESSED, CAUSENOTE_ID, UPDATERENTQTY, ADJUSTMENTREASON_ID, SYSTEMUSER_ID, TIMESTAMP, SOILCOUNTSUBTYPE, DELIVERYSCHEME_ID, PLANTDEPARTMENT_ID, OLDPLANTDEPARTMENT_ID, ENDDATE, REASONCODE_ID, CHARGESTARTDATE, SOILCOUNTDATE,  SCRUTINYSTATUS, ADDTOEXISTINGPN, WEBORDERLINE_ID  FROM DELIVERYVARIATIONS " +
			(isOracleServer() ? "" : " with (holdlock,rowlock) ");
	      
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) 
			{
				// Without conditions the statement selects and locks the whole table.
				sqlStatement = sqlStatement.concat(" where " + sqlWhere);
			}

			// FOR UPDATE is appended after the WHERE clause, as Oracle requires.
			sqlStatement = sqlStatement + (isOracleServer() ? " FOR UPDATE " : "");

			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null) 
			{
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
				   
			al = new ArrayList(rs.getFetchSize());
			while (rs.next())
			{
				int idx = 1;

				// Columns are read with a running index in select-list order. ENDDATE is selected
				// after the two plant departments and is read at that point.
				long id = rs.getLong(idx++);

				dv = new DeliveryVariations();
				dv.setID(id);

				// Packingnote
				pnid = rs.getLong(idx++);
				if(	!rs.wasNull() && pnid != 0)
				{
					dv.setPackingNote(new PackingNote(pnid));
				}
				else
				{
					dv.setPackingNote(null);
				}
				
				// Distribution point
				dv.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));

				// Product
				Product product = new Product(rs.getLong(idx++));
				pdProduct.loadInfo(trans, product);
				dv.setProduct(product);

				// Size definition
				SizeDefinition size = new SizeDefinition(rs.getLong(idx++));
				pdSizeDefinition.loadInfo(trans, size);
				dv.setSizeDefinition(size);

				FinishingMethod fin = new FinishingMethod(rs.getLong(idx++));
				pdFinishingMethod.loadInfo(trans, fin);
				dv.setFinishingMethod(fin);
				dv.setDeliveryDate(rs.getDate(idx++));
				dv.setOrigin(rs.getInt(idx++));
				dv.setAmount(rs.getInt(idx++));
				dv.setFixedAmount(rs.getString(idx++).equals("Y"));
				dv.setReference(rs.getString(idx++));
				dv.setProcessed(rs.getString(idx++).equals("Y"));

				// CauseNote
				cnid = rs.getLong(idx++);
				if(!rs.wasNull() && cnid != 0)
				{
					dv.setCauseNote(new PackingNote(cnid));
				}
				else
				{
					dv.setCauseNote(null);
				}
				dv.setUpdateRentQty(rs.getString(idx++).equals("Y"));

				long id15 = rs.getLong(idx++);
				if (rs.wasNull())
				{
					dv.setAdjustmentReason(null);
				}
				else
				{
					// Here the adjustment reason carries only its ID, unlike getCollection, which
					// loads it in full.
					dv.setAdjustmentReason(new ReasonCode(id15));
				}
				dv.setSystemUserID(rs.getLong(idx++));
				dv.setTimestamp(rs.getTimestamp(idx++));
				dv.setSoilCountSubType(rs.getInt(idx++));
				
				// The delivery scheme and reason code are left unset, not cleared, when their
				// column is NULL, so values already on a new object remain.
				long idScheme = rs.getLong(idx++);
				if(!rs.wasNull()){
				    dv.setDeliveryScheme(new DeliveryScheme(idScheme));
				}

				long idPlantDepartment = rs.getLong(idx++);
				if(rs.wasNull()){
				    dv.setPlantDepartment(null);
				}
				else{
				    dv.setPlantDepartment(new PlantDepartment(idPlantDepartment));
				}
				
				long idOldPlantDepartment = rs.getLong(idx++);
				if(rs.wasNull()){
				    dv.setOldPlantDepartment(null);
				}
				else{
				    dv.setOldPlantDepartment(new PlantDepartment(idOldPlantDepartment));
				}
                dv.setEndDate(rs.getDate(idx++));
				long reasonCodeId = rs.getLong(idx++);
				if(!rs.wasNull()){
				    dv.setReasonCode(new ReasonCode(reasonCodeId));
				}
				
				dv.setChargeStartDate(rs.getDate(idx++));
				
				dv.setSoilCountDate(rs.getDate(idx++));
				dv.setScrutinyStatus(rs.getInt(idx++));
				
				dv.setAddToExistingPN("Y".equals(rs.getString(idx++)));

				id = rs.getLong(idx++);
				if(!rs.wasNull()){
				    dv.setWebOrderLine(new WebOrderLine(id));
				}				
				
				al.add(dv);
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

	
    
    /**
     * Loads and locks the variations attached to the packing notes of one bulk packing note, where
     * the packing note has origin 0 and status code 40. The FROM list holds both tables, so both
     * the variation rows and the packing note rows are locked. Product, size and finishing method
     * are loaded in full for each row.
     */
    @Override
    public ArrayList getAllWithBulkPackingNote(Transaction trans,
			long bulkPackingNoteID) throws ServerArchipelException
	{
		/* 
			Retrieve all DeliveryVariations from the DeliveryVariations table that are
			linked to a PackingNote of the given bulk packing note.
		*/

		
	    Connection con = trans.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    ArrayList al = null;
	    DeliveryVariations dv;
	    long pnid = 0;
	    long cnid = 0;
	    
		try
	    {		
			String sqlStatement =
				"SELECT DELIVERYVARIATIONS_ID, dv.PACKINGNOTE_ID, " +
				"dv.DISTRIBUTIONPOINT_ID, PRODUCT_ID, " +
				" SIZEDEFINITION_ID, FINISHINGMETHOD_ID, " +
				"dv.DELIVERYDATE, dv.ORIGIN, AMOUNT, " +
				"FIXEDAMOUNT, " +
				" REFERENCE, PROCESSED, CAUSENOTE_ID, " +
				"UPDATERENTQTY, ADJUSTMENTREASON_ID, " +
				"dv.SYSTEMUSER_ID, dv.TIMESTAMP, dv.soilcountsubtype, dv.DELIVERYSCHEME_ID, " +
				" DV.REASONCODE_ID, DV.CHARGESTARTDATE, DV.SOILCOUNTDATE, DV.SCRUTINYSTATUS, DV.ADDTOEXISTINGPN, DV.WEBORDERLINE_ID " +
				"  FROM DELIVERYVARIATIONS dv " +
				(isOracleServer() ? "" : " with (holdlock,rowlock) ") +
				", PACKINGNOTE pn " +
				(isOracleServer() ? "" : " with (holdlock,rowlock) ") +
				" WHERE dv.PACKINGNOTE_ID = PN.PACKINGNOTE_ID AND " + 
				" " +
				"\t  \t\tpn.ORIGIN = ? AND " +
				"       pn.STATUS_ID = ? AND " +
				"\t\t  \tpn.BULKPACKINGNOTE_ID = ? " +
				(isOracleServer() ? " FOR UPDATE" : "");	      

			stmt = con.prepareStatement(sqlStatement);
			// Bind order: packing note origin 0, the status ID of code 40 in the session locale,
			// then the bulk packing note ID.
			stmt.setInt(1, 0);
			stmt.setLong(2, AppServer.getInstance().getStatusID("PN", "40", getSession().getLocale()));
			stmt.setLong(3, bulkPackingNoteID);

			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
		
			while (rs.next())
			{
				int idx = 1;

				long id = rs.getLong(idx++);

				dv = new DeliveryVariations();
				dv.setID(id);

				// Packingnote
				pnid = rs.getLong(idx++);
				if(	!rs.wasNull() && pnid != 0)
				{
					dv.setPackingNote(new PackingNote(pnid));
				}
				else
				{
					dv.setPackingNote(null);
				}
				
				// Distribution point
				dv.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));

				// Product
				Product product = new Product(rs.getLong(idx++));
				// Each delegate call runs its own query, so every variation costs three extra
				// queries.
				pdProduct.loadInfo(trans, product);
				dv.setProduct(product);

				// Size definition
				SizeDefinition size = new SizeDefinition(rs.getLong(idx++));
				pdSizeDefinition.loadInfo(trans, size);
				dv.setSizeDefinition(size);

				FinishingMethod fin = new FinishingMethod(rs.getLong(idx++));
				pdFinishingMethod.loadInfo(trans, fin);
				dv.setFinishingMethod(fin);
				dv.setDeliveryDate(rs.getDate(idx++));
				dv.setOrigin(rs.getInt(idx++));
				dv.setAmount(rs.getInt(idx++));
				dv.setFixedAmount(rs.getString(idx++).equals("Y"));
				dv.setReference(rs.getString(idx++));
				dv.setProcessed(rs.getString(idx++).equals("Y"));

				// CauseNote
				cnid = rs.getLong(idx++);
				if(!rs.wasNull() && cnid != 0)
				{
					dv.setCauseNote(new PackingNote(cnid));
				}
				else
				{
					dv.setCauseNote(null);
				}
				dv.setUpdateRentQty(rs.getString(idx++).equals("Y"));

				long id15 = rs.getLong(idx++);
				if (rs.wasNull())
				{
					dv.setAdjustmentReason(null);
				}
				else
				{
					dv.setAdjustmentReason(new ReasonCode(id15));
				}
				dv.setSystemUserID(rs.getLong(idx++));
				dv.setTimestamp(rs.getTimestamp(idx++));
				dv.setSoilCountSubType(rs.getInt(idx++));
				
				long idScheme = rs.getLong(idx++);
				if(!rs.wasNull()){
				    dv.setDeliveryScheme(new DeliveryScheme(idScheme));
				}
				
				long reasonCodeId = rs.getLong(idx++);
				if(!rs.wasNull()){
				    dv.setReasonCode(new ReasonCode(reasonCodeId));
				}
				dv.setChargeStartDate(rs.getDate(idx++));
				dv.setSoilCountDate(rs.getDate(idx++));
				dv.setScrutinyStatus(rs.getInt(idx++));
				
				dv.setAddToExistingPN("Y".equals(rs.getString(idx++)));

				id = rs.getLong(idx++);
				if(!rs.wasNull()){
				    dv.setWebOrderLine(new WebOrderLine(id));
				}

				al.add(dv);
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

    

	/**
	 * Fills a variation from the statement built by loadInfo(Transaction, DeliveryVariations,
	 * boolean). With SCRUTINY, the status ID and the day window are bound before the row ID, as in
	 * that SQL. The average and scrutiny groups are read only when calculateAvgQty and hasScrutiny
	 * say they were selected. The result set is closed here; the statement belongs to the caller.
	 */
	public void loadInfo(Connection conn, PreparedStatement stmt, PersistentObject obj, boolean calculateAvgQty) 
	throws Exception
	{
        ResultSet rs = null;
        try
        {
            DeliveryVariations dv = (DeliveryVariations) obj;
            int index = 1;

            if (hasScrutiny())
            {
    			// Status ID of packing note code 30 in the session locale, for the scrutiny
    			// sub-select.
    			long statusPNProcessed = AppServer.getInstance().getStatusID("PN", "30",
                        getSession().getLocale());
                stmt.setLong(index++, statusPNProcessed);
            	stmt.setLong(index++, (7L * getWeekAvgQtyPerDaySystemSetting()));
            }
            stmt.setLong(index++, dv.getID());
            rs = stmt.executeQuery();

            // When the first query returns no row, the result set returned by reload is used in
            // its place.
            if (!rs.next())
			{
            	rs = reload(stmt, obj);
			}
            
            //Product
        	long idProduct = rs.getLong(2);
            if(rs.wasNull()){
                dv.setProduct(null);
            }
            else{
                dv.setProduct(new Product(idProduct));
            }
            
            dv.setDeliveryDate(rs.getDate(3));
            dv.setOrigin(rs.getInt(4));
            dv.setAmount(rs.getInt(5));

            //Finishingmethod
            long idFinishingMethod = rs.getLong(6);
            if(rs.wasNull()){
                dv.setFinishingMethod(null);
            }
            else{
                dv.setFinishingMethod(new FinishingMethod(idFinishingMethod));
            }
            
            dv.setFixedAmount(rs.getString(7).equals("Y"));
            
            //Distributionpoint
            long idDistributionPoint = rs.getLong(8);
            if(rs.wasNull()){
                dv.setDistributionPoint(null);
            }
            else{
                dv.setDistributionPoint(new DistributionPoint(idDistributionPoint));
            }
            
            //Packing note
            long idPackingNote = rs.getLong(9);
            if(rs.wasNull()){
                dv.setPackingNote(null);
            }
            else{
                dv.setPackingNote(new PackingNote(idPackingNote));
            }

            //Sizedefinition
            long idSizeDefinition = rs.getLong(10);
            if(rs.wasNull()){
                dv.setSizeDefinition(null);
            }
            else{
                // The size definition is created as a ProductSize, the subclass used by the list
                // readers.
                dv.setSizeDefinition(new ProductSize(idSizeDefinition));
            }
            

            dv.setReference(rs.getString(11));
            dv.setProcessed(rs.getString(12).equals("Y"));
        
            long id = rs.getLong(13);
            if (rs.wasNull())
			{
				dv.setCauseNote(null);
			}
            else
			{
		    	dv.setCauseNote(new PackingNote(id));
			}

            dv.setUpdateRentQty(rs.getString(14).equals("Y"));

            long id15 = rs.getLong(15);
            if (rs.wasNull())
			{
		    	dv.setAdjustmentReason(null);
			}
            else
            {
            	dv.setAdjustmentReason(new ReasonCode(id15));
			}

            dv.setSystemUserID(rs.getLong(16));
            dv.setTimestamp(rs.getTimestamp(17));

            dv.setEndDate(rs.getDate(18));

            dv.setSoilCountSubType(rs.getInt(19));

            // From column 20 the index runs on, because the average and scrutiny groups may or may
            // not be present.
            int idx = 20;
            //DeliveryScheme
            long idDelivScheme = rs.getLong(idx++);
            if(rs.wasNull()){
                dv.setDeliveryScheme(null);
            }
            else{
                dv.setDeliveryScheme(new DeliveryScheme(idDelivScheme));
            }
            
            dv.setAddToExistingPN("Y".equals(rs.getString(idx++)));

            long idWebOrderLine = rs.getLong(idx++);
            if(rs.wasNull()){
                dv.setWebOrderLine(null);
            }
            else{
            	dv.setWebOrderLine(new WebOrderLine(idWebOrderLine));
            }            
            

            // calculateAvgQty must equal the flag used to build the SQL, or every later column is
            // read from the wrong position.
            if (calculateAvgQty)
	    	{
	    		int delQty = rs.getInt(idx++);
	    		int nrDeliv = rs.getInt(idx++);
	    		if(nrDeliv > 0){
	    			dv.setAvgDeliveredQty(delQty / nrDeliv);
	    		}
            }
            
            // Same week average as in getCollection: the windowed total divided by WEEKAVGCALCPER
            // and rounded.
            if (hasScrutiny())
            {
				dv.setScrutinyStatus(rs.getInt(idx++));
				dv.setPermanentCircInv(rs.getInt(idx++));
				dv.setAverageLastXWeeks((int) Math.round(rs.getDouble(idx++) / getWeekAvgQtyPerDaySystemSetting()));
            }
            
            // The count sequence, stock count fields and remaining links come after all optional
            // groups, in the order of the last part of the SQL.
            dv.setCountSequence(rs.getShort(idx++));
            dv.setStockCountQty(rs.getInt(idx++));
            dv.setNormStockLevel(rs.getInt(idx++));
            dv.setStockCountDate(rs.getDate(idx++));
            
            //PlantDepartment
            long idPlantDepartment = rs.getLong(idx++);
            if(rs.wasNull()){
                dv.setPlantDepartment(null);
            }
            else{
                dv.setPlantDepartment(new PlantDepartment(idPlantDepartment));
            }
            
            //Old PlantDepartment
            long idOldPlantDepartment = rs.getLong(idx++);
            if(rs.wasNull()){
                dv.setOldPlantDepartment(null);
            }
            else{
                dv.setOldPlantDepartment(new PlantDepartment(idOldPlantDepartment));
            }
            long reasonCodeId = rs.getLong(idx++);
            if(!rs.wasNull()){
                dv.setReasonCode(new ReasonCode(reasonCodeId));
            }
            
            dv.setChargeStartDate(rs.getDate(idx++));
            dv.setSoilCountDate(rs.getDate(idx++));
            id = rs.getLong(idx++);
            if (!rs.wasNull()) {
                dv.setProductConversionCPL(new ProductConversionCPL(id));
            }
            id = rs.getLong(idx++);
            if (!rs.wasNull()) 
            {
            	dv.setCleanroomBatch(new CleanroomBatch(id));
            }

        }
        finally {
        	// Only the result set is closed here; stmt is closed by the calling overload.
        	if (rs != null) {
        		rs.close();
        	}
        }
	}

	/**
	 * Builds the single-row query for one variation with the optional groups in the order the
	 * other overload reads them. The base columns come first; the average quantity follows when
	 * SHOWAVGDELQTY is on outside conversion sessions; the scrutiny columns follow when the module
	 * is present; then the count sequence, stock count fields and remaining links. A NO_DATA_FOUND
	 * error goes to the central handler when logNoDataFoundException is true and is rethrown as
	 * NoDataFoundException otherwise.
	 */
	@Override
	public void loadInfo(Transaction trans, DeliveryVariations obj, boolean logNoDataFoundException)
			throws ServerArchipelException {
		boolean calculateAvgQty = false;

		if (!getSession().isConversion()) {
			try {
				calculateAvgQty = AppServer.getBooleanSettingValue("SHOWAVGDELQTY");
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
		}

		// Base columns 1 to 22. Their positions are fixed because the reader uses literal indexes
		// up to 19 and a running index from 20.
		String sql = "select deliveryvariations_id, dv.product_id, dv.deliverydate, dv.origin, dv.amount, dv.finishingmethod_id  "
				+ ", dv.fixedamount, dv.distributionpoint_id, dv.packingnote_id, dv.sizedefinition_id, dv.reference, dv.processed  "
				+ ", dv.causenote_id, dv.updaterentqty, dv.adjustmentreason_id, dv.systemuser_id, dv.timestamp, dv.enddate, dv.soilcountsubtype, dv.deliveryscheme_id, dv.addtoexistingpn"
				+ ", dv.weborderline_id ";
		if (calculateAvgQty) {
			sql += ", (select /*+index (a XSPEEDDELIVERYHISTORY)*/ sum(a.amountdelivered) "
					+ "          from deliveryhistory a " + "         where a.distributionpoint_link_id = "
					+ "               dv.Distributionpoint_Id "
					+ "           and a.deliverydate >= dv.Deliverydate - 24 * 7 "
					+ "           and a.deliverydate <= dv.Deliverydate "
					+ "           and a.product_link_id = dv.Product_Id "
					+ "           and a.sizedefinition_link_id = " + "               dv.Sizedefinition_Id "
					+ "           and a.finishingmethod_id = dv.Finishingmethod_Id) delQty, "
					+ "       (select /*+index (b XSPEEDDELIVERYHISTORY)*/ count(distinct b.deliverydate) "
					+ "          from deliveryhistory b " + "         where b.distributionpoint_link_id = "
					+ "               dv.Distributionpoint_Id " + "           and b.deliverydate >= dv.Deliverydate - 24 * 7 "
					+ "           and b.deliverydate <= dv.Deliverydate) noDeliveries ";
		}

		if (hasScrutiny()) {
			sql += " , dv.scrutinystatus, " + "       (select sum(rqa.quantity) "
					+ "          from rentalqtyadjustment rqa, productlistperdistribpoint plpd "
					+ "         where rqa.adjustmentdate <= dv.deliverydate " + "           and rqa.origin <> 2 "
					+ "           and rqa.productlistperdistribpoint_id = plpd.productlistperdistribpoint_id "
					+ "           and plpd.distributionpoint_id = dv.distributionpoint_id "
					+ "           and plpd.product_id = dv.product_id "
					+ "           and plpd.sizedefinition_id =dv.sizedefinition_id "
					+ "           and plpd.finishingmethod_id=dv.finishingmethod_id), " + "        "
					+ "(SELECT /*+ index( PN XSPEEDPACKINGNOTE)*/ SUM(PNL.DELIVEREDAMOUNT) "
					+ "           FROM PACKINGNOTE PN, PACKINGNOTELINE PNL, DISTRIBUTIONPOINT DP "
					+ "          WHERE PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID "
					+ "            AND PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID "
					+ "            AND DP.DISTRIBUTIONPOINT_ID = DV.Distributionpoint_Id "
					+ "            AND PNL.PRODUCT_ID = DV.PRODUCT_ID "
					+ "            AND PNL.SIZEDEFINITION_ID = DV.SIZEDEFINITION_ID "
					+ "            AND PNL.FINISHINGMETHOD_ID = DV.FINISHINGMETHOD_ID " + "            AND PN.STATUS_ID = ? "
					+ "           and PN.DELIVERYDATE between (getdateforweekyear(GETABSDAYNUMBER(DV.DELIVERYDATE), cast(to_char(sysdate, 'IW') as numeric), year(sysdate)) - ?) "
					+ "                                       and getdateforweekyear(GETABSDAYNUMBER(DV.DELIVERYDATE), cast(to_char(sysdate, 'IW') as numeric), year(sysdate)) "
					+ "           and to_char(PN.DELIVERYDATE, 'D') = to_char(DV.DELIVERYDATE, 'D')) ";
		}

		// The count sequence column follows the optional groups; the ID condition is the last
		// placeholder.
		sql += ", (select /*+index (PLPD XAK2PRODUCTLISTPERDISTRIBPOINT)*/ PLPD.COUNTSEQUENCE from PRODUCTLISTPERDISTRIBPOINT PLPD "
				+ "    where PLPD.PRODUCT_ID = DV.PRODUCT_ID "
				+ "    AND PLPD.SIZEDEFINITION_ID = DV.SIZEDEFINITION_ID "
				+ "    AND PLPD.FINISHINGMETHOD_ID = DV.FINISHINGMETHOD_ID  "
				+ "    AND PLPD.DISTRIBUTIONPOINT_ID = DV.DISTRIBUTIONPOINT_ID ), "
				+ " dv.stockCountQty, dv.normStockLevel, dv.stockCountDate, dv.plantdepartment_id, dv.oldplantdepartment_id, dv.reasonCode_id, dv.chargeStartDate, "
				+ " dv.soilCountDate, dv.productConversionCPL_id, dv.cleanroombatch_id "
				+ " from DELIVERYVARIATIONS dv " + " where dv.deliveryvariations_id = ? ";

		Connection conn = null;
		PreparedStatement stmt = null;
		try {

			conn = trans.getConnection();
			stmt = conn.prepareStatement(sql);
			loadInfo(conn, stmt, obj, calculateAvgQty);
		} catch (SQLException ndfex) {
			// Only the NO_DATA_FOUND code raised by store-style checks or by the database is
			// treated specially; any other SQL error goes to the handler.
			if (ndfex.getErrorCode() == ExceptionHandlerServer.NO_DATA_FOUND) {
				if (logNoDataFoundException) {
					ExceptionHandlerServer.handle(ndfex);
				} else {
					throw new NoDataFoundException("\n" + getResourceBundle().getString("msgDatabaseError") + " "
							+ ndfex.getErrorCode() + ".", ndfex.getMessage());
				}
			} else {
				ExceptionHandlerServer.handle(ndfex);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			// Only the statement is closed here, because the result set was closed inside
			// loadInfo.
			DbUtils.close(stmt);
		}
	}

	/**
	 * Sets the variation's price from the customer price list entry for the same product, size and
	 * finishing method that is active today. Only the first matching entry is used, and no match
	 * leaves the price unchanged.
	 */
	private void loadPrice(Transaction trans, DeliveryVariations dv) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Active today means dateactive <= today < dateinactive, a half-open range. The
			// customer is reached through the distribution point and its department.
			String sql = "select plpc.productlistpercustomer_id, plpc.chargewashesonlyforcog from deliveryvariations dv"
					+ " , productlistpercustomer plpc, distributionpoint dp, department dep"
					+ " where dv.deliveryvariations_id = ?"
					+ " and dv.product_id = plpc.product_id"
					+ " and dv.sizedefinition_id = plpc.sizedefinition_id"
					+ " and dv.finishingmethod_id = plpc.finishingmethod_id"
					+ " and plpc.dateactive <= ?"
					+ " and ? < plpc.dateinactive" + " and dv.distributionpoint_id = dp.distributionpoint_id"
					+ " and dp.department_id = dep.department_id" + " and dep.customer_id = plpc.customer_id";
			stmt = con.prepareStatement(sql);
			int index = 1;
			stmt.setLong(index++, dv.getID());
			// The same today fills both date placeholders and is also passed to getPrices.
			Date today = new Date(System.currentTimeMillis());
			stmt.setDate(index++, today);
			stmt.setDate(index++, today);
			rs = stmt.executeQuery();
			if (rs.next()) {
				int idx = 1;
				long plpcID = rs.getLong(idx++);
				int chargeWashes = rs.getInt(idx++);
				ArrayList prices = null;
				prices = pdProductListPerCustomer.getPrices(trans, plpcID, dv.getProduct().getID(),
						dv.getSizeDefinition().getID(), dv.getFinishingMethod().getID(), today);
				// Same selection as in getCollection, written with the conditions reversed. Both
				// prices -1 gives null. Flag 1 takes whichever price is present, or -1 when both
				// are present. Flag 3 takes the first price; any other flag takes the second.
				// Example: flag 1 with [3.0, 3.5] gives -1.
				if (((Double) prices.get(0)).doubleValue() == -1d && ((Double) prices.get(1)).doubleValue() == -1d) {
					dv.setPrice(null);
				} else {
					if (chargeWashes == 1) {
						if (((Double) prices.get(0)).doubleValue() == -1d
								|| ((Double) prices.get(1)).doubleValue() == -1d) {
							if (((Double) prices.get(0)).doubleValue() != -1d) {
								dv.setPrice((Double) prices.get(0));
							} else {
								dv.setPrice((Double) prices.get(1));
							}
						} else {
							dv.setPrice(-1d);
						}
					} else if (chargeWashes == 3) {
						dv.setPrice((Double) prices.get(0));
					} else if (chargeWashes == 2) {
						dv.setPrice((Double) prices.get(1));
					} else {
						dv.setPrice((Double) prices.get(1));
					}
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {

			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Takes the next ID for the table, stores it on the object before binding, and inserts all 33
	 * values in CREATE column order. The ID is set on the object even if the insert then fails.
	 * The timestamp is the current time and the user is sysUserID.
	 */
	@Override
	public long create(Connection conn, PreparedStatement stmt, DeliveryVariations obj, long sysUserID) throws Exception {

		DeliveryVariations dv = obj;
		long id = 0l;

		id = getTableNextID(conn, "DELIVERYVARIATIONS");
		int idx = 1;
		stmt.setLong(idx++, id);
		obj.setID(id);
		stmt.setLong(idx++, dv.getProduct().getID());
		stmt.setDate(idx++, dv.getDeliveryDate());
		stmt.setInt(idx++, dv.getOrigin());
		stmt.setInt(idx++, dv.getAmount());
		stmt.setLong(idx++, dv.getFinishingMethod().getID());
		stmt.setString(idx++, dv.isFixedAmount() ? "Y" : "N");
		stmt.setLong(idx++, dv.getDistributionPoint().getID());
		if (dv.getPackingNote() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, dv.getPackingNote().getID());
		}
		stmt.setLong(idx++, dv.getSizeDefinition().getID());
		stmt.setString(idx++, dv.getReference());
		stmt.setString(idx++, dv.isProcessed() ? "Y" : "N");
		if (dv.getCauseNote() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, dv.getCauseNote().getID());
		}
		stmt.setString(idx++, dv.isUpdateRentQty() ? "Y" : "N");
		if (dv.getAdjustmentReason() != null) {
			stmt.setLong(idx++, dv.getAdjustmentReason().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.setDate(idx++, dv.getEndDate());
		stmt.setInt(idx++, dv.getSoilCountSubType());
		if (dv.getDeliveryScheme() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, dv.getDeliveryScheme().getID());
		}
		if (dv.getWebOrderLine() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, dv.getWebOrderLine().getID());
		}
		stmt.setInt(idx++, dv.getStockCountQty());
		stmt.setInt(idx++, dv.getNormStockLevel());
		stmt.setDate(idx++, dv.getStockCountDate());
		if (dv.getPlantDepartment() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, dv.getPlantDepartment().getID());
		}
		if (dv.getOldPlantDepartment() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, dv.getOldPlantDepartment().getID());
		}
		if (dv.getReasonCode() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, dv.getReasonCode().getID());
		}
		stmt.setDate(idx++, dv.getChargeStartDate());
		stmt.setDate(idx++, dv.getSoilCountDate());
		stmt.setInt(idx++, dv.getScrutinyStatus());
		stmt.setString(idx++, dv.isAddToExistingPN() ? "Y" : "N");
		if (dv.getProductConversionCPL() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, dv.getProductConversionCPL().getID());
		}
		if (dv.getCleanroomBatch() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, dv.getCleanroomBatch().getID());
		}

		// execute is used, so the number of inserted rows is not checked here.
		stmt.execute();
		return id;
	}

	/**
	 * Returns true when a new variation must go through the scrutiny check. That requires the
	 * customer's SCRUTINYEXCLUDECHECKDV to be 0 or missing, and, when a reason code ID is
	 * positive, that reason code's EXCLUDESCRUTINYCHECK to be 'N'. A handled error returns false.
	 */
	private boolean checkForScrutiny(Transaction trans, long distributionPointID, long reasonCodeID)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Defaults to true: when no customer row is found, the check stays on.
		boolean result = true;
		try {
			String sqlStatement = "SELECT C.SCRUTINYEXCLUDECHECKDV "
					+ "  FROM DISTRIBUTIONPOINT DP, DEPARTMENT DT, CUSTOMER C "
					+ " WHERE DT.DEPARTMENT_ID = DP.DEPARTMENT_ID " + "   AND DT.CUSTOMER_ID = C.CUSTOMER_ID "
					+ "   AND DP.DISTRIBUTIONPOINT_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, distributionPointID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				// Any non-zero customer value turns the check off, and the reason code is then not
				// read.
				result = rs.getInt(1) == 0;
			}
			// second check only if result was true
			if (result && reasonCodeID > 0l) {
				// The first statement is closed before the same variables are reused for the
				// reason code query.
				DbUtils.close(rs, stmt);
				sqlStatement = "SELECT RC.EXCLUDESCRUTINYCHECK " + "  FROM REASONCODE RC "
						+ " WHERE RC.REASONCODE_ID = ? ";
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, reasonCodeID);
				rs = stmt.executeQuery();
				if (rs.next()) {
					// if Exclude Scrutiny Check (EXCLUDESCRUTINYCHECK) is set
					// in the reason code, then skip the scrutiny check
					result = rs.getString(1).equals("N");
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Returns true when at least one INTERNETORDER with STATUS 3 exists for any distribution point
	 * of the department on the given order date. Errors return false.
	 */
	@Override
	public boolean isStockCountFoundFoundForDepartment(Transaction trans, long departmentID, Date date)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList al = null;
		String additionalWhere = "";

		try {
			String sqlStatement = "select COUNT(1) from INTERNETORDER, DISTRIBUTIONPOINT where INTERNETORDER.DISTRIBUTIONPOINT_LINK_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID and DISTRIBUTIONPOINT.DEPARTMENT_ID = ? and INTERNETORDER.ORDERDATE = ? and INTERNETORDER.STATUS = 3";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, departmentID);
			stmt.setDate(2, date);
			rs = stmt.executeQuery();
			if (!rs.next())
				return false;
			// COUNT always returns one row, so the earlier false branch is reached only if the
			// driver returns none.
			return rs.getLong(1) > 0l;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

////////////////////////////////////
// Begin IPDDeliveryVariations implementation
////////////////////////////////////


	/**
	 * This method returns the IDs of the DeliveryVariations that match the
	 * given delivery date, creation date, customer, department, distribution point,
	 * status, quantity, type and origin filters.
	 * @param trans The transaction to use
	 * @return ArrayList of the matching IDs
	 */
	@Override
	public ArrayList getCleanUpCollection(Transaction trans,
									  	 Date fromDeliveryDate,
										 Date toDeliveryDate,
										 Date fromCreationDate,
										 Date toCreationDate,
										 long minCustomerNo,
										 long maxCustomerNo,
										 long minDepartmentCode,
										 long maxDepartmentCode,
										 long minDistributionPointNo,
										 long maxDistributionPointNo,
										 int status,
										 int quantity,
										 int type,
										 // origin filters
										 boolean origin1,
										 boolean origin2,
										 boolean origin3,
										 boolean origin4,
										 boolean origin5,
										 boolean origin6,
										 boolean origin7,
										 boolean origin8,
										 boolean origin9,
										 boolean origin10,
										 boolean onlyCurrentBUForDataHistory,
										 boolean onlyCurrentBUForCustomer)
		throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement;
		ArrayList al = null;

		long pnid = 0;
		long cnid = 0;

		try {
			// Delivery date and creation date ranges are inclusive at both ends. The creation date
			// is the row's TIMESTAMP, passed through TO_DATE on Oracle and through the float floor
			// conversion on other servers, which removes the time part. The optional business unit
			// joins come before the dates, so their IDs are bound first.
			sqlStatement = new StringBuilder()
                    .append("SELECT A.DELIVERYVARIATIONS_ID, A.DISTRIBUTIONPOINT_ID, C.DEPARTMENTNUMBER ")
                    .append(" FROM DELIVERYVARIATIONS A ")
                    .append(isOracleServer() ? "" : " with (holdlock,rowlock) ")
                    .append(", DISTRIBUTIONPOINT B, DEPARTMENT C, CUSTOMER D ")
                    .append(onlyCurrentBUForDataHistory ? ", product p, productgroup pg, businessunitactivities bua" : "")
                     .append(" WHERE A.DISTRIBUTIONPOINT_ID = B.DISTRIBUTIONPOINT_ID AND ")
                     .append(" B.DEPARTMENT_ID = C.DEPARTMENT_ID AND C.CUSTOMER_ID = D.CUSTOMER_ID ")
                      .append(onlyCurrentBUForDataHistory ? " and a.product_id = p.product_id \n" +
                              "   and p.productgroup_id = pg.productgroup_id \n" +
                              "   and pg.activity_id = bua.activity_id \n" +
                              "   and bua.businessunit_id = ? " : "")
                     .append(onlyCurrentBUForCustomer ? " and (d.defaultbusinessunit_id = ? or\n" +
                             "        exists (select ca.customer_id from customeractivities ca \n" +
                             "                where d.customer_id = ca.customer_id and ca.processbusinessunit_id = ?)) " : "")
                     .append(isOracleServer() ? " AND A.DELIVERYDATE >= ? AND A.DELIVERYDATE <= ? AND " : " CONVERT(DATETIME,FLOOR(CONVERT(FLOAT,A.DELIVERYDATE))) >= ? AND  CONVERT(DATETIME,FLOOR(CONVERT(FLOAT,A.DELIVERYDATE))) <= ? AND ")
                     .append(isOracleServer() ? " TO_DATE(A.TIMESTAMP) >= ? AND TO_DATE(A.TIMESTAMP) <= ? " : " CONVERT(DATETIME,FLOOR(CONVERT(FLOAT,A.timestamp))) >= ? AND  CONVERT(DATETIME,FLOOR(CONVERT(FLOAT,A.timestamp))) <= ? ")
                    .toString();
			String sqlWhere = "";

			// status, quantity and type each use 1 and 2 for their two choices; any other value
			// adds no filter. Example: status 1 keeps unprocessed rows, quantity 2 keeps negative
			// amounts, and type 0 adds no fixed-amount filter.
			if ( status == 1 )
				sqlWhere += " AND PROCESSED = 'N' ";
			else if ( status == 2 )
				sqlWhere += " AND PROCESSED = 'Y' ";

			if ( quantity == 1 )
				sqlWhere += " AND AMOUNT > 0 ";
			else if ( quantity == 2 )
				sqlWhere += " AND AMOUNT < 0 ";

			if ( type == 1 )
				sqlWhere += " AND FIXEDAMOUNT = 'Y' ";
			else if ( type == 2 )
				sqlWhere += " AND FIXEDAMOUNT = 'N' ";

			// For distribution point numbers and customer numbers, -1 means unbounded. Other
			// values are written into the SQL as numeric literals.
			if ( minDistributionPointNo != -1 )
				sqlWhere += " and B.DISTRIBUTIONPOINTNUMBER >= " + String.valueOf(minDistributionPointNo);

			if ( maxDistributionPointNo != -1 )
				sqlWhere += " and B.DISTRIBUTIONPOINTNUMBER <= " + String.valueOf(maxDistributionPointNo);

			if ( minCustomerNo != -1 )
				sqlWhere += " and D.CUSTOMERNUMBER >= " + String.valueOf(minCustomerNo);

			if ( maxCustomerNo != -1 )
				sqlWhere += " and D.CUSTOMERNUMBER <= " + String.valueOf(maxCustomerNo);

			// The selected origin flags are joined with OR inside one parenthesis. origin1,
			// origin9 and origin10 all select origin 1, with soil count subtype 1, 2 and 3
			// respectively. Example: origin2 and origin9 give ORIGIN = 2 OR (ORIGIN = 1 AND
			// SOILCOUNTSUBTYPE = 2). With no flag set, no origin filter is added.
			if (origin1 || origin2 || origin3 || origin4 || origin5 ||
							origin6 || origin7 || origin8 || origin9 || origin10 )
			{
				sqlWhere += " AND (";
				String additWhere = "";

				if (origin1)
					additWhere += " (ORIGIN = 1 AND SOILCOUNTSUBTYPE = 1) ";

				if (origin2)
				{
					if (!additWhere.equals(""))
						additWhere += " OR ";
					additWhere += " ORIGIN = 2";
				}

				if (origin3)
				{
					if (!additWhere.equals(""))
						additWhere += " OR ";
					additWhere += " ORIGIN = 3";
				}

				if (origin4)
				{
					if (!additWhere.equals(""))
						additWhere += " OR ";
					additWhere += " ORIGIN = 4";
				}

				if (origin5)
				{
					if (!additWhere.equals(""))
						additWhere += " OR ";
					additWhere += " ORIGIN = 5";
				}

				if (origin6)
				{
					if (!additWhere.equals(""))
						additWhere += " OR ";
					additWhere += " ORIGIN = 6";
				}

				if (origin7)
				{
					if (!additWhere.equals(""))
						additWhere += " OR ";
					additWhere += " ORIGIN = 7";
				}

				if (origin8)
				{
					if (!additWhere.equals(""))
						additWhere += " OR ";
					additWhere += " ORIGIN = 8";
				}

				if (origin9)
				{
					if (!additWhere.equals(""))
						additWhere += " OR ";
					additWhere += " (ORIGIN = 1 AND SOILCOUNTSUBTYPE = 2)";
				}

				if (origin10)
				{
					if (!additWhere.equals(""))
						additWhere += " OR ";
					additWhere += " (ORIGIN = 1 AND SOILCOUNTSUBTYPE = 3)";
				}

				sqlWhere += (additWhere +")");

			}

			sqlStatement += sqlWhere;
			// On Oracle the matched variation rows are locked with FOR UPDATE OF
			// A.DELIVERYVARIATIONS_ID.
			sqlStatement += (isOracleServer() ? " FOR UPDATE OF A.DELIVERYVARIATIONS_ID " : "");
			stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // The current business unit ID is bound once for the data-history join and twice for
            // the customer check, before the four dates.
            if (onlyCurrentBUForDataHistory)
                stmt.setLong(idx++,getSession().getCurrentBusinessUnit().getID());
            if (onlyCurrentBUForCustomer) {
                stmt.setLong(idx++,getSession().getCurrentBusinessUnit().getID());
                stmt.setLong(idx++,getSession().getCurrentBusinessUnit().getID());
            }
			stmt.setDate(idx++, fromDeliveryDate);
			stmt.setDate(idx++, toDeliveryDate);
			stmt.setDate(idx++, fromCreationDate);
			stmt.setDate(idx++, toCreationDate);
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());

			int i =0;

			while (rs.next()) {
				long id = rs.getLong(1);
				// The department range is checked here on the fetched rows, not in SQL, and both
				// bounds always apply. An ID is added as a Long only when min <= department number
				// <= max.
				long departmentNr = rs.getLong(3);
				if ( minDepartmentCode <= departmentNr && maxDepartmentCode >= departmentNr )
					al.add(id);
			}
		}catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return al;
		}finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

    /**
     * This method returns the total amount of the existing delivery variations
     * up to the delivery date of the given delivery variation.
     * @param trans      The transaction to use
     * @param po         The delivery variation the search criteria are taken from
     * @return           The summed amount (0 if none found)
     * @throws ServerArchipelException
     */
    @Override
    public int getExistenDeliveryVariationsTotalAmount(Transaction trans, PersistentObject po) throws ServerArchipelException {
		DeliveryVariations dv = (DeliveryVariations)po;
		int amount = 0;
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement;
		long id=-1;

		try {
			sqlStatement = "select DELIVERYVARIATIONS_ID, SYSTEMUSER_ID, TIMESTAMP, AMOUNT  " +
				"from DELIVERYVARIATIONS where " +
				"DISTRIBUTIONPOINT_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and  FINISHINGMETHOD_ID = ? and ";

			// A variation without a packing note matches rows whose packing note is NULL or 0;
			// otherwise only rows on the same note match. Rows with the same processed flag and
			// any delivery date up to the variation's are summed, so a variation that is already
			// stored counts itself.
			if(dv.getPackingNote()==null)
				sqlStatement += "nvl(PACKINGNOTE_ID, 0) = 0 and ";
			else
				sqlStatement += "PACKINGNOTE_ID = ? and ";

			sqlStatement += (	"PROCESSED = ? and " +
								"DELIVERYDATE <= ? ");

 			stmt = con.prepareStatement(sqlStatement);

 			int idx=1;
			stmt.setLong(idx++, dv.getDistributionPoint().getID());
			stmt.setLong(idx++, dv.getProduct().getID());
			stmt.setLong(idx++, dv.getSizeDefinition().getID());
			stmt.setLong(idx++, dv.getFinishingMethod().getID());
			if(dv.getPackingNote()!=null)
			stmt.setLong(idx++, dv.getPackingNote().getID());
			stmt.setString(idx++, dv.isProcessed()?"Y":"N");
			stmt.setDate(idx++, dv.getDeliveryDate());

			rs = stmt.executeQuery();
			// Amounts are summed in Java. An error returns 0, which cannot be told apart from
			// finding no rows.
			while (rs.next()) {
				amount += rs.getInt(4);
			}
		}catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		}finally {
			DbUtils.close(rs, stmt);
		}
		return amount;
	}

	/**
	 * This method gets the ID of an DeliveryVariation. The function loads (if DV already exist)
	 * the DVO with data from the database.
	 * @param trans The transaction to use
	 * @param po The DV which holds information of the DV (like distributionpoint etc..)
	 * @return The ID of the DV (-1 if not found)
	 * @throws ServerArchipelException
	 */
	@Override
	public long getUnique(Transaction trans, DeliveryVariations po)  throws ServerArchipelException
	{
		DeliveryVariations dv = po;
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement;
		long id=-1;

		try {
			sqlStatement = "select DELIVERYVARIATIONS_ID, SYSTEMUSER_ID, TIMESTAMP, AMOUNT  " +
				"from DELIVERYVARIATIONS where " +
				"DISTRIBUTIONPOINT_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and  FINISHINGMETHOD_ID = ? and ";

			// Each optional link adds either an exact match with a bind or an nvl(..., 0) = 0 test
			// when absent. Binds are appended only for links that are present, in the same order
			// as the SQL pieces.
			if(dv.getPackingNote()==null)
				sqlStatement += "nvl(PACKINGNOTE_ID, 0) = 0 and ";
			else
				sqlStatement += "PACKINGNOTE_ID = ? and ";
			sqlStatement += (	"PROCESSED = ? and " +
								"DELIVERYDATE = ? and " +
								"ORIGIN = ? and ");
			if(dv.getCauseNote()==null)
				sqlStatement += "nvl(CAUSENOTE_ID, 0) = 0 and ";
			else
				sqlStatement += "CAUSENOTE_ID = ? and ";
			if(dv.getReasonCode()==null)
                sqlStatement += "nvl(REASONCODE_ID, 0) = 0 and ";
			else
                sqlStatement += "REASONCODE_ID = ? and ";
			if(dv.getAdjustmentReason()==null)
                sqlStatement += "nvl(ADJUSTMENTREASON_ID, 0) = 0 and ";
			else
                sqlStatement += "ADJUSTMENTREASON_ID = ? and ";
			if(dv.getWebOrderLine() ==null)
                sqlStatement += "nvl(WEBORDERLINE_ID, 0) = 0 and ";
			else
                sqlStatement += "WEBORDERLINE_ID = ? and ";
			// References match after trimming and ignoring case. A null reference matches only
			// rows whose REFERENCE is NULL.
			if (dv.getReference() == null)
                sqlStatement +=  "REFERENCE is null and ";
            else
                sqlStatement +=  "lower(trim(REFERENCE)) = lower(trim(?)) and ";
            sqlStatement += "UPDATERENTQTY = ? and ";
            sqlStatement += "SOILCOUNTSUBTYPE = ? ";

			stmt = con.prepareStatement(sqlStatement);

			int idx=1;
			stmt.setLong(idx++, dv.getDistributionPoint().getID());
			stmt.setLong(idx++, dv.getProduct().getID());
			stmt.setLong(idx++, dv.getSizeDefinition().getID());
			stmt.setLong(idx++, dv.getFinishingMethod().getID());
			if(dv.getPackingNote()!=null)
				stmt.setLong(idx++, dv.getPackingNote().getID());
			stmt.setString(idx++, dv.isProcessed()?"Y":"N");
			stmt.setDate(idx++, dv.getDeliveryDate());
			stmt.setInt(idx++, dv.getOrigin());
			if(dv.getCauseNote()!=null)
				stmt.setLong(idx++, dv.getCauseNote().getID());
            if(dv.getReasonCode()!=null)
                stmt.setLong(idx++, dv.getReasonCode().getID());
            if(dv.getAdjustmentReason()!=null)
                stmt.setLong(idx++, dv.getAdjustmentReason().getID());
            if(dv.getWebOrderLine()!=null)
                stmt.setLong(idx++, dv.getWebOrderLine().getID());
			if(dv.getReference()!=null)
                stmt.setString(idx++, dv.getReference());
			stmt.setString(idx++, dv.isUpdateRentQty()?"Y":"N");
            stmt.setInt(idx++, dv.getSoilCountSubType());

			rs = stmt.executeQuery();
			// Only the first row is used. Its ID, user, timestamp and amount are written into the
			// given object, so a hit replaces the caller's amount.
			if (rs.next()) {
				dv.setID(rs.getLong(1));
				dv.setSystemUserID(rs.getLong(2));
				dv.setTimestamp(rs.getTimestamp(3));
				dv.setAmount(rs.getInt(4));
				id = dv.getID();
			}
		}catch(Exception ex) {
				ExceptionHandlerServer.handle(ex);
			return -1;
		}finally {
			DbUtils.close(rs, stmt);
		}

		return id;
	}

    /**
     * This method gets the ID of an DeliveryVariation. The function loads (if DV already exist)
     * the DVO with data from the database.
     * @param trans The transaction to use
     * @param po The DV which holds information of the DV (like distributionpoint etc..)
     * @return The ID of the DV (0 if not found)
     * @throws ServerArchipelException
     */
    @Override
    public long getDeliveryVariationID(Transaction trans, PersistentObject po) throws ServerArchipelException
    {
        // Delegates with origin -1, which searches origin 2 and leaves out the soil count subtype
        // condition.
        return getDeliveryVariationID(trans, po, -1);
    }

	/**
	 * Looks up an unprocessed DV without packing note. With origin -1 it searches
	 * for origin 2 and ignores the soil count subtype; otherwise it uses the DV's
	 * origin and soil count subtype.
	 */
	@Override
	public long getDeliveryVariationID(Transaction trans, PersistentObject po, long origin) throws ServerArchipelException
	{
		DeliveryVariations dv = (DeliveryVariations)po;
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement;
		long id=0;

		try {
			// Only unprocessed rows without a packing note are found. Apart from the -1 test, the
			// origin argument's value is not used: with a value other than -1, the object's own
			// origin and subtype are bound. A NULL subtype column matches 0.
			sqlStatement = "select DELIVERYVARIATIONS_ID, SYSTEMUSER_ID, TIMESTAMP  " +
				"from DELIVERYVARIATIONS where " +
				"DISTRIBUTIONPOINT_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and  FINISHINGMETHOD_ID = ? and " +
				"nvl(PACKINGNOTE_ID, 0) = 0 and " +
				"PROCESSED = 'N' and " +
				"DELIVERYDATE = ? and " +
				"ORIGIN = ? and " +
						(dv.getCauseNote()!=null?"CAUSENOTE_ID = ? and ":"nvl(CAUSENOTE_ID, 0) = 0 and ")+
                        "UPDATERENTQTY = ? " +
                        " \n" +(origin!=-1 ? " and nvl(SOILCOUNTSUBTYPE, 0) = nvl(?, 0) " : " ");
			int index = 1;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(index++, dv.getDistributionPoint().getID());
			stmt.setLong(index++, dv.getProduct().getID());
			stmt.setLong(index++, dv.getSizeDefinition().getID());
			stmt.setLong(index++, dv.getFinishingMethod().getID());
			stmt.setDate(index++, dv.getDeliveryDate());
			stmt.setInt(index++, origin!=-1 ? dv.getOrigin() : 2);
			if(dv.getCauseNote()!=null)
				stmt.setLong(index++, dv.getCauseNote().getID());

            stmt.setString(index++, dv.isUpdateRentQty()?"Y":"N");

            if (origin!=-1)
                stmt.setLong(index++, dv.getSoilCountSubType());

			rs = stmt.executeQuery();
			// A hit writes ID, user and timestamp into the object. 0 is returned when nothing
			// matches or on error.
			if (rs.next()) {
				dv.setID(rs.getLong(1));
				dv.setSystemUserID(rs.getLong(2));
				dv.setTimestamp(rs.getTimestamp(3));
				id = dv.getID();
			}
		}catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		    return 0;
		}finally {
			DbUtils.close(rs, stmt);
		}
		return id;
	}

	/**
	 * This method checks if this DV already exist in the DB by checking a few
	 * relevant fields.
	 * @param trans The transaction to use
	 * @param distrPointID long
	 * @param productID long
	 * @param sizeDefID long
	 * @param finMethID long
	 * @param packingNoteID long
	 * @param processed boolean
	 * @param deliveryDate Date
	 * @return long	The ID if found, -1 otherwise
	 * @throws ServerArchipelException
	 */
	@Override
	public long getDeliveryVariationID(Transaction trans,
										long distrPointID,
										long productID, long sizeDefID, long finMethID,
										long packingNoteID, boolean processed,
										Date deliveryDate, int origin, long causeNoteID,
		boolean updateRentQty, int soilCountSubType) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement;

		try {
			// packingNoteID and causeNoteID are compared through nvl(..., 0), so 0 means none. A
			// finMethID of 0 or less drops the finishing method condition and its bind. With
			// origin -1, the value 3 is bound as the origin and the soil count subtype is ignored.
			sqlStatement = new StringBuilder()
                    .append("select DELIVERYVARIATIONS_ID from DELIVERYVARIATIONS where ")
					.append("DISTRIBUTIONPOINT_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and ")
                    .append((( finMethID > 0 ) ? " FINISHINGMETHOD_ID = ? and " : ""))
					.append("nvl(PACKINGNOTE_ID, 0) = ? and ")
					.append("PROCESSED = ? and ")
					.append("DELIVERYDATE = ? and ")
					.append("ORIGIN = ? and ")
					.append("nvl(CAUSENOTE_ID, 0) = ? and ")
			        .append("UPDATERENTQTY = ? " +
                            " \n" + (origin!=-1 ? " and nvl(SOILCOUNTSUBTYPE, 0) = nvl(?, 0) " : " "))
					.toString();

			int index = 1;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(index++, distrPointID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefID);
            // The finishing method bind must follow the same condition as its SQL piece, or every
            // later bind shifts by one.
            if ( finMethID > 0 )
                stmt.setLong(index++, finMethID);
			stmt.setLong(index++, packingNoteID);
			stmt.setString(index++, processed?"Y":"N");
			stmt.setDate(index++, deliveryDate);
			stmt.setInt(index++, origin != -1 ? origin : 3);
			stmt.setLong(index++, causeNoteID);

            stmt.setString(index++, updateRentQty?"Y":"N");

            if (origin!=-1)
                stmt.setLong(index++, soilCountSubType);

			rs = stmt.executeQuery();

			// Returns the first matching ID, or -1 when none matches or on error.
			if (rs.next())
			return rs.getLong(1);
		}catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
	    	return -1;
		}finally {
			DbUtils.close(rs, stmt);
		}
		return -1;
	}

    /**
     * This method looks up the processed stock count DV (origin 2) matching the
     * given DV and, if found, loads its ID, user and timestamp into the DV,
     * marks it processed and stores it.
     * @param trans The transaction to use
     * @param po The DV which holds the search criteria
     * @throws ServerArchipelException
     */
    public void updateProcessedStockCountDeliveryVariation(Transaction trans, PersistentObject po)
            throws ServerArchipelException {
        DeliveryVariations dvo = (DeliveryVariations)po;
        DeliveryVariations dv = dvo;
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;

        try {
            // Matches a processed origin-2 row without packing note or cause note for the same
            // item, delivery date and rent flag.
            sqlStatement = "select DELIVERYVARIATIONS_ID, SYSTEMUSER_ID, TIMESTAMP  " +
                "from DELIVERYVARIATIONS where " +
                "DISTRIBUTIONPOINT_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and  FINISHINGMETHOD_ID = ? and " +
                "nvl(PACKINGNOTE_ID, 0) = 0 and " +
                "PROCESSED = 'Y' and " +
                "DELIVERYDATE = ? and " +
                "ORIGIN = 2 and nvl(CAUSENOTE_ID, 0) = 0 " +

                        "and UPDATERENTQTY = ? ";
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, dv.getDistributionPoint().getID());
            stmt.setLong(2, dv.getProduct().getID());
            stmt.setLong(3, dv.getSizeDefinition().getID());
            stmt.setLong(4, dv.getFinishingMethod().getID());
            stmt.setDate(5, dv.getDeliveryDate());
            stmt.setString(6, dv.isUpdateRentQty()?"Y":"N");




            rs = stmt.executeQuery();
            // On a hit, the row's ID, user and timestamp replace the object's own, and the whole
            // object is stored over that row. Every other field of the object therefore overwrites
            // the row.
            if (rs.next()) {
                dv.setID(rs.getLong(1));
                dv.setSystemUserID(rs.getLong(2));
                dv.setTimestamp(rs.getTimestamp(3));
                dv.setProcessed(true);
                store(trans, dv);
            }
        }catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return;
        }finally {
            DbUtils.close(rs, stmt);
        }
        return;
    }
	///////////////////////////////////////
	// End  IPDDeliveryVariations implementation
	///////////////////////////////////////


    /**
     * updateNotProcessedStockCountDeliveryVariation
     * <p>
     * Finds the not processed stock count adjustment matching the given
     * delivery variation, marks it as processed and stores the given
     * delivery variation under its ID.
     *
     * @param trans
     * @param po
     * @throws obvatia.exceptions.ServerArchipelException
     */
    @Override
    public void updateNotProcessedStockCountDeliveryVariation(
            Transaction trans, PersistentObject po)
            throws ServerArchipelException {

        DeliveryVariations dv = (DeliveryVariations) po;
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // Finds the unprocessed origin-2 row without packing note or cause note for the same
            // item, delivery date and rent flag.
            String sqlStatement = "select "
                    + "DELIVERYVARIATIONS_ID, "   // row[0]
                    + "PRODUCT_ID, "              // row[1]
                    + "DELIVERYDATE, "            // row[2]
                    + "FINISHINGMETHOD_ID, "      // row[3]
                    + "FIXEDAMOUNT, "             // row[4]
                    + " DISTRIBUTIONPOINT_ID, "    // row[5]
                    + "SIZEDEFINITION_ID, "        // row[6]
                    + " REFERENCE, "                // row[7]
                    + "AMOUNT, "                   // row[8]
                    + "SYSTEMUSER_ID, "            // row[9]
                    + "TIMESTAMP, "                // row[10]
                    + "UPDATERENTQTY, "            // row[11]
                    + "ADJUSTMENTREASON_ID, "      // row[12]
                    + "PLANTDEPARTMENT_ID, "       // row[13]
                    + "OLDPLANTDEPARTMENT_ID "    // row[14]
                    + "from DELIVERYVARIATIONS where "
                    + "DISTRIBUTIONPOINT_ID = ? "
                    + "and PRODUCT_ID = ? "
                    + "and SIZEDEFINITION_ID = ? "
                    + "and  FINISHINGMETHOD_ID = ? "
                    + "and nvl(PACKINGNOTE_ID, 0) = 0 "
                    + "and PROCESSED = 'N' "
                    + "and DELIVERYDATE = ? "
                    + "and ORIGIN = 2 "
                    + "and nvl(CAUSENOTE_ID, 0) = 0 "
                    + "and UPDATERENTQTY = ? ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, dv.getDistributionPoint().getID());
            stmt.setLong(2, dv.getProduct().getID());
            stmt.setLong(3, dv.getSizeDefinition().getID());
            stmt.setLong(4, dv.getFinishingMethod().getID());
            stmt.setDate(5, dv.getDeliveryDate());
            stmt.setString(6, dv.isUpdateRentQty() ? "Y" : "N");

            rs = stmt.executeQuery();

            if (rs.next()) {
                // dvu mirrors the row that was found. The rent flag, adjustment reason and plant
                // departments read from that row are copied into the caller's object dv, not into
                // dvu.
                DeliveryVariations dvu = new DeliveryVariations(rs.getLong(1));

                dvu.setProduct(new Product(rs.getLong(2)));
                dvu.setPackingNote(null);
                dvu.setCauseNote(null);
                dvu.setDeliveryDate(rs.getDate(3));

                dvu.setOrigin(2);

                dvu.setFinishingMethod(new FinishingMethod(rs.getLong(4)));
                dvu.setFixedAmount(rs.getString(5).equals("Y"));
                dvu.setDistributionPoint(new DistributionPoint(rs.getLong(6)));
                dvu.setSizeDefinition(new SizeDefinition(rs.getLong(7)));
                dvu.setReference(rs.getString(8));
                dvu.setAmount(rs.getInt(9));
                dvu.setSystemUserID(rs.getLong(10));
                dvu.setTimestamp(rs.getTimestamp(11));
                dv.setUpdateRentQty(rs.getString(12).equals("Y"));

                long id13 = rs.getLong(13);

                if (rs.wasNull()) {
                    dv.setAdjustmentReason(null);
                } else {
                    dv.setAdjustmentReason(new ReasonCode(id13));
                }
                
                long idPlantDepartment = rs.getLong(14);
		if(rs.wasNull()) dv.setPlantDepartment(null);
		else dv.setPlantDepartment(new PlantDepartment(idPlantDepartment));
                
                long idOldPlantDepartment = rs.getLong(15);
		if(rs.wasNull()) dv.setOldPlantDepartment(null);
		else dv.setOldPlantDepartment(new PlantDepartment(idOldPlantDepartment));

                dvu.setProcessed(true);

                // dvu is passed on with processed set. That call stores it only when a processed
                // origin-2 row with the same keys already exists, and then under that row's ID, so
                // the unprocessed row read here is not updated through dvu.
                this.updateProcessedStockCountDeliveryVariation(trans, dvu);

                // The amount is set aside around the ID lookup and set back before storing.
                int amnt = dv.getAmount();
		
                // Uses the origin -1 lookup: an unprocessed origin-2 row without packing note,
                // matching dv's item, date, cause note and rent flag. It writes ID, user and
                // timestamp into dv and returns 0 when nothing matches; dv is then stored under
                // that ID.
                long id = this.getDeliveryVariationID(trans, dv);
                
                dv.setID(id);
		dv.setAmount(amnt);
		this.store(trans,dv);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return;
        } finally {
            DbUtils.close(rs, stmt);
        }

    }

    
    /**
     * getFutureAdjustments
     *
     * @param distributionPointID
     * @param productID
     * @param sizeDefinitionID
     * @param finishingMethodID
     * @param populateShowOption A species the type of adjustments to select int
     * values: 0 - all; 1 - exclude stock count; 2 - non Delivery Items; 3 -
     * stock count only;
     * @return
     * @throws obvatia.exceptions.ServerArchipelException
     */
    @Override
    public ArrayList getFutureAdjustments(long distributionPointID,
            long productID, long sizeDefinitionID, long finishingMethodID,
            int populateShowOption) throws ServerArchipelException {
        // Wraps the transactional variant in a transaction taken from TransactionManager for the
        // session. The transaction is released in finally, also after an exception.
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            
            return getFutureAdjustments(trans, distributionPointID, 
                    productID, sizeDefinitionID, finishingMethodID, populateShowOption);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    
    /**
     * getFutureAdjustments
     *
     * @param trans
     * @param distributionPointID
     * @param productID
     * @param sizeDefinitionID
     * @param finishingMethodID
     * @param populateShowOption A species the type of adjustments to select int
     * values: 0 - all; 1 - exclude stock count; 2 - non Delivery Items; 3 -
     * stock count only;
     * @return
     * @throws obvatia.exceptions.ServerArchipelException
     */
    @Override
    public ArrayList getFutureAdjustments(Transaction trans, long distributionPointID,
            long productID, long sizeDefinitionID, long finishingMethodID,
            int populateShowOption) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        String additionalWhere = "";

        ArrayList all = new ArrayList();

        try {

            // Future adjustments are rows with rent quantity updating on that are not flagged to
            // join an existing packing note. They must either be open (no packing note,
            // unprocessed) or pass the settlement clause added below.
            String sqlStatement
                    = "select DV.DELIVERYVARIATIONS_ID, " // row[0]
                    + "DV.DELIVERYDATE, "               // row[1]
                    + "DV.ADJUSTMENTREASON_ID, "        // row[2]
                    + "DV.AMOUNT, "                     // row[3]
                    + "DV.REFERENCE, "                  // row[4]
                    + "DV.ORIGIN,"                      // row[5]
                    + "DV.PACKINGNOTE_ID, "              // row[6]
                    + "PN.NOTENUMBER, "                 // row[7]
                    + "DV.SYSTEMUSER_ID, "              // row[8]
                    + "DV.TIMESTAMP, "                  // row[9]
                    + "DV.CHARGESTARTDATE, "             // row[10]
                    + "RCS.SAMPLEISSUE " // row[11]
                    + "FROM DELIVERYVARIATIONS DV "
                    + "LEFT OUTER JOIN REASONCODE RCS ON RCS.REASONCODE_ID = DV.REASONCODE_ID "
                    + " left outer join "
                    + "(PACKINGNOTE PN left outer join STATUS on PN.STATUS_ID = STATUS.STATUS_ID) "
                    + "on DV.PACKINGNOTE_ID = PN.PACKINGNOTE_ID"
                    + (populateShowOption == 2 ? ", REASONCODE RC " : "")
                    + " WHERE "
                    + "DV.DISTRIBUTIONPOINT_ID = ? AND "
                    + "DV.PRODUCT_ID = ? AND DV.SIZEDEFINITION_ID = ? AND DV.FINISHINGMETHOD_ID = ? AND "
                    + "DV.UPDATERENTQTY = 'Y' AND DV.ADDTOEXISTINGPN = 'N' AND "
                    + "((nvl(DV.PACKINGNOTE_ID, 0) = 0 AND DV.PROCESSED = 'N') ";

            // check packing notes with status if settlement is inactive
            if (!AppServer.getBooleanSettingValue("SETTLEMENTACTIVE")) {
                sqlStatement += " OR (DV.PACKINGNOTE_ID IS NOT NULL AND STATUS.CODE <> '30'"
                        + " AND STATUS.CODE <> '40' AND DV.AMOUNT > 0)";
            }

            sqlStatement += ")";

            // populateShowOption 1 drops adjustment reasons with INVENTORYTRIGGER 3, and 3 keeps
            // only those. Option 2 requires no end date and an adjustment reason whose SAMPLEISSUE
            // is 'N', through the extra REASONCODE RC in FROM. Any other value adds nothing.
            switch (populateShowOption) {
                case 1:
                    sqlStatement += " AND NOT EXISTS (SELECT 1 FROM REASONCODE RC WHERE RC.REASONCODE_ID = DV.ADJUSTMENTREASON_ID AND RC.INVENTORYTRIGGER = 3)";
                    break;
                case 2:
                    sqlStatement += " AND DV.ENDDATE IS NULL AND DV.ADJUSTMENTREASON_ID = RC.REASONCODE_ID AND RC.SAMPLEISSUE = 'N' ";
                    break;
                case 3:
                    sqlStatement += " AND EXISTS (SELECT 1 FROM REASONCODE RC WHERE RC.REASONCODE_ID = DV.ADJUSTMENTREASON_ID AND RC.INVENTORYTRIGGER = 3) ";
                    break;
                default:
                    break;
            }

            // Ordered oldest delivery date first; the four keys fill the only placeholders.
            sqlStatement += " ORDER BY DV.DELIVERYDATE";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, distributionPointID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeDefinitionID);
            stmt.setLong(4, finishingMethodID);
            rs = stmt.executeQuery();

            while (rs.next()) {
                DeliveryVariations dv = new DeliveryVariations(rs.getLong(1));

                dv.setDeliveryDate(rs.getDate(2));
                // The adjustment reason is always created from column 3 and loaded further down; a
                // NULL column gives ID 0.
                dv.setAdjustmentReason(new ReasonCode(rs.getLong(3)));
                dv.setAmount(rs.getInt(4));
                dv.setReference(rs.getString(5));
                dv.setOrigin(rs.getInt(6));
                long id6 = rs.getLong(7);
                if (rs.wasNull()) {
                    dv.setPackingNote(null);
                } else {
                    dv.setPackingNote(new PackingNote(id6));
                    dv.getPackingNote().setNoteNumber(rs.getLong(8));
                }
                dv.setSystemUserID(rs.getLong(9));
                dv.setTimestamp(rs.getTimestamp(10));

                dv.setChargeStartDate(rs.getDate(11));

                // SAMPLEISSUE comes from the outer join on the variation's reason code. When it is
                // present, a ReasonCode without an ID holds only that flag.
                String sampleItem = rs.getString(12);
                if (!rs.wasNull()) {
                    dv.setReasonCode(new ReasonCode());
                    dv.getReasonCode().setSampleIssue("Y".equals(sampleItem));
                }
                
                // Each row's adjustment reason is loaded in full through the reason code delegate.
                pdReasonCode.loadInfo(trans, dv.getAdjustmentReason());

                all.add(dv);
            }
        } catch (Exception e) {
            // Any failure, including one reading SETTLEMENTACTIVE, returns the rows collected so
            // far.
            ExceptionHandlerServer.handle(e);
            return all;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return all;
    }

    
    /**
     * Maps property names used in selection criteria to column expressions. Names are
     * case-sensitive. Some columns are qualified with DV. for queries that join tables sharing
     * column names. An unknown name throws IllegalArgumentException.
     */
    public String getDBColumnByProperty(String key) {
        if (key.equals("distributionpoint_id")) {
            return "DV.DISTRIBUTIONPOINT_ID";
        } else if (key.equals("origin")) {
            return "ORIGIN";
        } else if (key.equals("packingnote_id")) {
            return "PACKINGNOTE_ID";
        } else if (key.equals("causenote_id")) {
            return "CAUSENOTE_ID";
        } else if (key.equals("processed")) {
            return "PROCESSED";
        } else if (key.equals("dv.processed")) {
            return "DV.PROCESSED";
        } else if (key.equals("deliverydate")) {
            return "DELIVERYDATE";
        } else if (key.equals("amount")) {
            return "AMOUNT";
        } else if (key.equals("updateRentQty")) {
            return "DV.UPDATERENTQTY";
        } else if (key.equals("product")) {
            return "DV.PRODUCT_ID";
        } else if (key.equals("finishingMethod")) {
            return "DV.FINISHINGMETHOD_ID";
        } else if (key.equals("sizeDefinition")) {
            return "DV.SIZEDEFINITION_ID";
        } 

        throw new IllegalArgumentException("Wrong property : " + key);
    }

    /**
     * getQuantityOutstandingDeliveryVariations
     * 
     * @param trans the Transaction;
     * @param customerID ID of the customer;
     * @param productID ID of the Product;
     * @param sizeID ID of the Size definition;
     * @param finishingID ID of the Finishing method;
     * @param startDate not null
     * @param endDate not null
     * @param excludingID ID of a Delivery variation to exclude from the
     * calculation; ignored if not greater than 0
     * @return
     * @throws obvatia.exceptions.ServerArchipelException
     */
    @Override
    public int getQuantityOutstandingDeliveryVariations(Transaction trans,
            long customerID, long productID, long sizeID, long finishingID,
            Date startDate, Date endDate, long excludingID) 
            throws ServerArchipelException {
        // Delegates with origin -1, which adds no origin filter.
        return getQuantityOutstandingDeliveryVariations(trans, customerID, 
                productID, sizeID, finishingID, startDate, endDate, excludingID, -1);
    }

    /**
     * getQuantityOutstandingDeliveryVariations
     * 
     * @param trans the Transaction;
     * @param customerID ID of the customer;
     * @param productID ID of the Product;
     * @param sizeID ID of the Size definition;
     * @param finishingID ID of the Finishing method;
     * @param startDate not null
     * @param endDate not null
     * @param excludingID ID of a Delivery variation to exclude from the
     * calculation; ignored if not greater than 0
     * @param origin origin of the Delivery variations to consider; ignored if
     * not greater than 0
     * @return
     * @throws obvatia.exceptions.ServerArchipelException
     */
    @Override
    public int getQuantityOutstandingDeliveryVariations(Transaction trans,
            long customerID, long productID, long sizeID, long finishingID,
            Date startDate, Date endDate, long excludingID, int origin) 
            throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // Sums unprocessed variations without a packing note over all distribution points of
            // the customer, with delivery dates between startDate and endDate inclusive.
            String sqlStatement
                    = "select sum(dv.amount) "
                    + " from deliveryvariations dv,distributionpoint b ,department c "
                    + " where dv.distributionpoint_id = b.distributionpoint_id "
                    + " and b.department_id = c.department_id "
                    + " and c.customer_id = ? "
                    + " and dv.product_id = ? "
                    + " and dv.sizedefinition_id = ? "
                    + " and dv.finishingmethod_id = ? "
                    + " and dv.deliverydate >= ? "
                    + " and dv.deliverydate <= ? "
                    + " and dv.processed = 'N' and nvl(dv.packingnote_id, 0) = 0 ";
            // The optional conditions append both SQL and a bind in the same order: excluded ID
            // first, then origin. Example: excludingID 0 with origin 5 adds only dv.origin = ?.
            if (excludingID > 0) {
                sqlStatement += " and dv.deliveryvariations_id <> ? ";
            }
            if (origin > 0) {
                sqlStatement += " and dv.origin = ? ";
            }

            int i = 1;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(i++, customerID);
            stmt.setLong(i++, productID);
            stmt.setLong(i++, sizeID);
            stmt.setLong(i++, finishingID);
            stmt.setDate(i++, startDate);
            stmt.setDate(i++, endDate);
            if (excludingID > 0) {
                stmt.setLong(i++, excludingID);
            }
            if (origin > 0) {
                stmt.setLong(i++, origin);
            }

            rs = stmt.executeQuery();

            // SUM over no rows still returns one row holding NULL, which getInt reads as 0.
            if (!rs.next()) {
                return 0;
            }

            return rs.getInt(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);

            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * existsOutstandingDeliveryVariations
     *
     * @param trans
     * @param customerID
     * @return
     * @throws obvatia.exceptions.ServerArchipelException
     */
    @Override
    public boolean existsOutstandingDeliveryVariations(Transaction trans,
            long customerID) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // Counts unprocessed variations at the customer's distribution points, whether or not
            // a packing note is attached.
            String sqlStatement = "select count(*) from "
                    + "DELIVERYVARIATIONS DV, DISTRIBUTIONPOINT DIP, DEPARTMENT DEP where "
                    + "DV.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and "
                    + "DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and "
                    + "DEP.CUSTOMER_ID = ? and DV.PROCESSED = 'N' ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);

            rs = stmt.executeQuery();

            if (!rs.next()) {
                // A missing row is raised as an exception and, like any other failure, is handled
                // and turned into false.
                throw new ExhaustedResultSetException(
                        getResourceBundle().getString("No_data_found"));
            }

            return rs.getInt(1) != 0;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);

            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }

    }

    /**
     * Lock statement for one row that returns its user and timestamp. Oracle locks with FOR
     * UPDATE; other servers use the holdlock/rowlock table hint.
     */
    private static String getLockAndGetUpdateInfo() {
        if (isOracleServer()) {
            return "select systemuser_id, timestamp from DELIVERYVARIATIONS where deliveryvariations_id = ? for update";
        } else {
            return "select systemuser_id, timestamp from DELIVERYVARIATIONS with (holdlock,rowlock) where deliveryvariations_id = ? ";
        }
    }

    /**
     * Moves variations without a packing note from one finishing method to another, for a
     * distribution point and product. It covers one size or, when sizeID equals sizeStarID, every
     * size. Processed and unprocessed rows are both moved. Returns [updated count, count skipped
     * for a duplicate index], or null when a failure reaches the outer handler.
     */
    @Override
    public ArrayList changeFinishingMethod(Transaction trans, long dipID,
            long productID, long sizeID,
            long sourceFinMethID, long destinationFinMethID, long sizeStarID)
            throws ServerArchipelException {
        Connection conn = trans.getConnection();
        PreparedStatement stmt = null, stmtUpd = null;
        ResultSet rs = null;
        int countUpdated = 0;
        int countNotUpdated = 0;
        ArrayList result = null;

        try {
            // The size condition and its bind are included only when sizeID differs from
            // sizeStarID; both must use the same test.
            stmt = conn.prepareStatement("select d.deliveryvariations_id "
                    + "\tfrom deliveryvariations d "
                    + "\twhere d.distributionpoint_id = ? and "
                    + "\t\t\t\td.product_id = ? and "
                    + ((sizeID != sizeStarID) ? "\t\t\t\td.sizedefinition_id = ? and " : "")
                    + "\t\t\t\td.finishingmethod_id = ? and "
                    + "       nvl(d.packingnote_id, 0) = 0");

            // Prepared once and rerun for each selected ID.
            stmtUpd = conn.prepareStatement("update deliveryvariations "
                    + "\tset finishingmethod_id = ?, systemuser_id = ?, timestamp = ? "
                    + "\twhere deliveryvariations_id = ?");

            int i = 1;
            stmt.setLong(i++, dipID);

            stmt.setLong(i++, productID);

            if (sizeID != sizeStarID) {
                stmt.setLong(i++, sizeID);
            }

            stmt.setLong(i++, sourceFinMethID);
            rs = stmt.executeQuery();

            while (rs.next()) {
                // Each row is updated on its own, so a duplicate-key error skips only that row.
                try {
                    stmtUpd.setLong(1, destinationFinMethID);
                    // The user comes from the session profile, not from the transaction.
                    stmtUpd.setLong(2, getSession().getSysUserProfile().getID());
                    stmtUpd.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
                    stmtUpd.setLong(4, rs.getLong(1));

                    stmtUpd.executeUpdate();
                    countUpdated++;
                } catch (Exception ex) { // dup_val_on_index
                    // DUP_VAL_ON_INDEX means the destination already holds a row with the same
                    // unique key. The source row stays on its finishing method and is counted as
                    // not updated. Any other error closes the statements and leaves through the
                    // outer handler.
                    if (ex instanceof SQLException && ((SQLException) ex).getErrorCode() == ExceptionHandlerServer.DUP_VAL_ON_INDEX) {
                        countNotUpdated++;
                    } else {
                        DbUtils.close(rs, stmt);

                        if (stmtUpd != null) {
                            stmtUpd.close();
                        }

                        throw ex;
                    }
                }
            }

            result = new ArrayList(2);
            result.add(countUpdated);
            result.add(countNotUpdated);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
            DbUtils.close(stmtUpd);
        }

        return result;
    }

   
    /**
     * Counts distinct delivery dates at the distribution point in the 168 days (24 × 7) up to and
     * including the variation's delivery date, for any product. Returns 0 on error.
     */
    @Override
    public int getNumberOfDeliveries(Transaction trans, DeliveryVariations dv) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement
                    = "select count(distinct a.deliverydate) "
                    + "from deliveryhistory a "
                    + "where a.distributionpoint_link_id = ? and a.deliverydate >= ? - 24*7 and a.deliverydate <= ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, dv.getDistributionPoint().getID());
            stmt.setDate(2, dv.getDeliveryDate());
            stmt.setDate(3, dv.getDeliveryDate());

            rs = stmt.executeQuery();

            if (!rs.next()) {
                return 0;
            }

            return rs.getInt(1);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Sums delivered amounts for the variation's product, size and finishing method in the same
     * 168-day window. A NULL sum reads as 0.
     */
    @Override
    public int getDeliveredQty(Transaction trans, DeliveryVariations dv) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement
                    = "select sum(a.amountdelivered) "
                    + "from deliveryhistory a "
                    + "where a.distributionpoint_link_id = ? and a.deliverydate >= ? - 24*7 and a.deliverydate <= ? and a.product_link_id = ? and a.sizedefinition_link_id = ? and a.finishingmethod_id = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, dv.getDistributionPoint().getID());
            stmt.setDate(2, dv.getDeliveryDate());
            stmt.setDate(3, dv.getDeliveryDate());
            stmt.setLong(4, dv.getProduct().getID());
            stmt.setLong(5, dv.getSizeDefinition().getID());
            stmt.setLong(6, dv.getFinishingMethod().getID());

            rs = stmt.executeQuery();

            if (!rs.next()) {
                return 0;
            }

            return rs.getInt(1);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);

            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    
    /**
     * Returns [ID, amount] of the first open variation (unprocessed, no packing note, no cause
     * note) matching the item, date, origin and rent flag. Returns null when none matches or the
     * query fails.
     */
    @Override
    public ArrayList getDeliveryVariationsQtyForCompleteSettlement(
            Transaction trans,
            long dipID, long productID, long sizeID, long finishingID,
            Date deliveryDate, int origin, boolean updRentQty)
            throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int qty = 0;
        long id = 0;

        ArrayList al = null;

        try {

            String sqlStatement = "select "
                    + "x.deliveryvariations_id, x.amount "
                    + " from deliveryvariations x "
                    + " where x.distributionpoint_id = ? "
                    + "   and x.product_id = ? "
                    + "   and x.sizedefinition_id = ? "
                    + "   and x.finishingmethod_id = ? "
                    + "   and x.deliverydate = ? "
                    + "   and x.origin = ? "
                    + "   and x.updaterentqty = ? "
                    + "   and x.processed = 'N' "
                    + "and nvl(x.packingnote_id, 0) = 0 "
                    + "and nvl(x.causenote_id, 0) = 0";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, dipID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeID);
            stmt.setLong(4, finishingID);
            stmt.setDate(5, deliveryDate);
            stmt.setInt(6, origin);
            stmt.setString(7, updRentQty ? "Y" : "N");

            rs = stmt.executeQuery();

            // No match returns null; the finally block still closes the statement.
            if (!rs.next()) {
                return null;
            }

            al = new ArrayList(2);

            id = rs.getLong(1);
            qty = rs.getInt(2);

            al.add(id);
            al.add(qty);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

  /**
   * Loads product, size and finishing method through their delegates, so these three links must be
   * set. The cause note, reason code and adjustment reason are loaded when present.
   */
  @Override
  public void loadDetails(Transaction trans, DeliveryVariations obj) throws ServerArchipelException {

    DeliveryVariations dv = obj;

    pdProduct.loadInfo(trans, dv.getProduct());
    pdSizeDefinition.loadInfo(trans, dv.getSizeDefinition());
    pdFinishingMethod.loadInfo(trans, dv.getFinishingMethod());
    if ((dv.getCauseNote() != null))
      pdPackingNote.loadInfo(trans, dv.getCauseNote());

    //check if load price info
    boolean isDvShowPriceInfo = false;
    // A failure reading DVSHOWPRICEINFO is ignored and leaves price loading off.
    try {
      isDvShowPriceInfo = AppServer.getBooleanSettingValue("DVSHOWPRICEINFO");
    } catch (Exception e) {
    }

    //load price info
    if (isDvShowPriceInfo)
      loadPrice(trans, dv);

    if (dv.getReasonCode() != null)
      pdReasonCode.loadInfo(trans, dv.getReasonCode());

    if (dv.getAdjustmentReason() != null)
      pdReasonCode.loadInfo(trans, dv.getAdjustmentReason());
  }

  /**
   * Returns locked open variations (unprocessed, no packing note, due by the date) of one item at
   * a distribution point, holding only ID, amount, origin and adjustment reason. The origin set
   * and the plant and business unit filters depend on the flags. Each optional placeholder is
   * bound in the order its clause is appended.
   */
  @Override
  public ArrayList getDeliveryVariationsAmount(Transaction trans, long distributionPointID, java.sql.Date date, boolean onlySoilCounts,
                                               long processingBusinessUnitID, long internalBusinessUnitId, boolean hasInternalCalc, long processingPlantDepartmentID,
                                               long internalPlantDepartmentId, boolean calledFromScansAndCountsDialog, boolean showAllInOutscanSortBatch, long productID,
                                               long sizeID, long finishingMethodID, long cleanroomBatchID) throws ServerArchipelException {

    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList all = new ArrayList();

    try {
      String sqlStatement;

      long internalPlantId = -1;
      long processingPlantID = -1;

      // Plant IDs are needed only for the dialog's plant filters; otherwise they stay -1 and are
      // never bound.
      if ( calledFromScansAndCountsDialog ) {
        processingPlantID   = pdBusinessUnit.getPlantIdForBusinessUnitId(trans, processingBusinessUnitID);
        internalPlantId     = hasInternalCalc ? pdBusinessUnit.getPlantIdForBusinessUnitId(trans, internalBusinessUnitId) : -1;
      }

      sqlStatement =
              "select a.deliveryvariations_id, a.amount, a.origin, a.adjustmentreason_id \n" +
                      "from deliveryvariations a " + (isOracleServer() ? "" : " with (holdlock,rowlock) ") + "\n" +
                      "where a.distributionpoint_id = ? \n" +
                      "      and nvl(a.packingnote_id, 0) = 0 \n" +
                      "      and a.Processed = 'N' \n" +
                      "      and a.deliverydate <= ? \n";

      // onlySoilCounts limits the rows to origin 1 with no further amount filter. Otherwise,
      // origins 2 to 8 are taken only outside the dialog when showAllInOutscanSortBatch is set,
      // and origins 5 and 7 in every other case.
      if ( onlySoilCounts ) //only for soil counts
        sqlStatement += "      and a.origin = " + 1 + " \n";
      else
        sqlStatement += (!calledFromScansAndCountsDialog && showAllInOutscanSortBatch ?
                        "      and a.origin BETWEEN 2 and 8"
                        : "      and a.origin IN (5, 7)") + " \n" +
                        // skip negative amounts that update the rental quantity
                        "      and not ( a.Amount < 0 AND a.UpdateRentQty = 'Y') \n";

      sqlStatement +=  "      and a.product_id = ? \n" +
                       "      and a.sizedefinition_id = ? \n" +
                       "      and a.finishingmethod_id = ? \n";

      // A positive cleanroomBatchID selects that batch; otherwise only rows without a batch are
      // taken.
      if (cleanroomBatchID > 0) {
        sqlStatement +=  "\tand a.cleanroombatch_id = ? \n";
      }
      else {
        sqlStatement +=  "\tand a.cleanroombatch_id is null \n";
      }

      // From the dialog with internal calculation, rows must be on the internal plant department,
      // or, when none is given, on a plant department of the internal plant. Without internal
      // calculation, rows with no plant department are kept too. Example: no internal calculation
      // and processingPlantDepartmentID 0 keep rows with no plant department or one belonging to
      // processingPlantID.
      if ( calledFromScansAndCountsDialog ) {
        if ( hasInternalCalc ) {
          if ( internalPlantDepartmentId > 0L ) {
            sqlStatement += "      and a.plantdepartment_id = ? \n";
          }
          else {
            sqlStatement += "      AND ? = (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = a.plantdepartment_id) \n";
          }
        }
        else {
          if ( processingPlantDepartmentID > 0L ) {
            sqlStatement += "      and (NVL(a.plantdepartment_id, 0) = 0 OR a.plantdepartment_id = ?) \n";
          }
          else {
            sqlStatement += "      AND (NVL(a.plantdepartment_id, 0) = 0 OR (? = (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = a.plantdepartment_id)) ) \n";
          }
        }

        // The customer must have an activity for the product's group that is processed by
        // processingBusinessUnitID, and, with internal calculation, processed internally by
        // internalBusinessUnitId.
        sqlStatement += "      and EXISTS (SELECT ca.processbusinessunit_id \n" +
                        "                  FROM customeractivities ca, distributionpoint dp, department d, productgroup pg, product p \n" +
                        "                  WHERE a.distributionpoint_id = dp.distributionpoint_id \n" +
                        "                        AND dp.department_id = d.department_id \n" +
                        "                        AND d.customer_id = ca.customer_id \n" +
                        "                        AND a.product_id = p.product_id \n" +
                        "                        AND p.productgroup_id = pg.productgroup_id \n" +
                        "                        AND d.customer_id = ca.customer_id \n" +
                        "                        AND pg.activity_id = ca.activity_id \n" +
                        "                        AND ca.processbusinessunit_id = ? \n";

        if ( hasInternalCalc )
          sqlStatement += "                        AND ca.internalprocessingbu_id = ? \n";

        sqlStatement += "                   ) \n";
      }

      // On Oracle FOR UPDATE locks the selected rows; other servers already carry the table hint.
      sqlStatement += "" +
                      (isOracleServer() ? " for update" : "");

      // Binds follow the order of the clauses: distribution point, date, product, size, finishing
      // method, batch, plant filter value, then the business units.
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++, distributionPointID);
      stmt.setDate(idx++, date);
      stmt.setLong(idx++, productID);
      stmt.setLong(idx++, sizeID);
      stmt.setLong(idx++, finishingMethodID);

      if (cleanroomBatchID > 0) {
        stmt.setLong(idx++, cleanroomBatchID);
      }

      if ( calledFromScansAndCountsDialog ) {
        if ( hasInternalCalc ) {
          if ( internalPlantDepartmentId > 0L ) {
            stmt.setLong(idx++, internalPlantDepartmentId);
          }
          else {
            stmt.setLong(idx++, internalPlantId);
          }
        }
        else {
          if ( processingPlantDepartmentID > 0L )
            stmt.setLong(idx++, processingPlantDepartmentID);
          else
            stmt.setLong(idx++, processingPlantID);
        }

        stmt.setLong(idx++, processingBusinessUnitID);
        if ( hasInternalCalc )
          stmt.setLong(idx++, internalBusinessUnitId);
      }

      rs = stmt.executeQuery();

      DeliveryVariations dv = null;
      while (rs.next()) {
        int columnIdx = 1;
        dv = new DeliveryVariations(rs.getLong(columnIdx++));
        dv.setAmount(rs.getInt(columnIdx++));
        dv.setOrigin(rs.getInt(columnIdx++));
        long idRC = rs.getLong(columnIdx++);

        if (rs.wasNull())
          dv.setAdjustmentReason(null);
        else
          dv.setAdjustmentReason(new ReasonCode(idRC));

        all.add(dv);
      }
    }
    catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    }
    finally {
      DbUtils.close(rs, stmt);
    }

    return all;
  }

  /**
   * For each soil count variation whose packing note ID is positive, the row is either attached to
   * that packing note as processed or, when a processed twin already sits on that note, folded
   * into the twin and deleted. Rows with a packing note ID of 0 or less are skipped. Every element
   * must be a DeliveryVariations with a packing note object.
   */
  @Override
  public void updateSoilCounts(Transaction trans, ArrayList soilCounts) throws ServerArchipelException {

    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    SelectionCriteria sc = new SelectionCriteria();

    try {
      String sqlStatement;

      // Statement for the in-place update, prepared once for the whole list.
      sqlStatement =
              "update deliveryvariations " +
                      "set packingnote_id = ?, processed = 'Y', systemuser_id = ?, timestamp = ? " +
                      "where deliveryvariations_id = ? ";

      stmt = con.prepareStatement(sqlStatement);
      DeliveryVariations dv = null;
      Iterator it = soilCounts.iterator();

      while (it.hasNext()) {
        dv = (DeliveryVariations) it.next();

        if (dv.getPackingNote().getID() <= 0)
          continue;

        // Returns this row's amount when a variation on the target packing note shares its
        // distribution point, product, size, finishing method, date, origin, cause note, rent
        // flag, soil count subtype, web order line, reference and both reason codes, with NULL
        // links compared as 0. The packing note ID is written into the text.
        String sql = " select dv1.amount from deliveryvariations dv1\n" +
                "where exists (\n" +
                "select 1 from  deliveryvariations dv2 where  dv1.DISTRIBUTIONPOINT_ID=dv2.DISTRIBUTIONPOINT_ID and dv1.PRODUCT_ID=dv2.PRODUCT_ID and dv1.SIZEDEFINITION_ID=dv2.SIZEDEFINITION_ID and dv1.FINISHINGMETHOD_ID=dv2.FINISHINGMETHOD_ID and dv2.PACKINGNOTE_ID= " + dv.getPackingNote().getID()+
                "and dv1.DELIVERYDATE=dv2.DELIVERYDATE " +
                "and dv1.ORIGIN=dv2.ORIGIN " +
                "and nvl(dv1.CAUSENOTE_ID, 0 )=nvl(dv2.CAUSENOTE_ID, 0 ) " +
                "and dv1.UPDATERENTQTY=dv2.UPDATERENTQTY " +
                "and dv1.SOILCOUNTSUBTYPE=dv2.SOILCOUNTSUBTYPE " +
                "and nvl(dv1.WEBORDERLINE_ID, 0 )=nvl(dv2.WEBORDERLINE_ID, 0 ) " +
                "and nvl(dv1.REFERENCE, 0 )=nvl(dv2.REFERENCE, 0 ) " +
                "and nvl(dv1.ADJUSTMENTREASON_ID, 0 )=nvl(dv2.ADJUSTMENTREASON_ID, 0 ) " +
                "and nvl(dv1.REASONCODE_ID, 0 )=nvl(dv2.REASONCODE_ID, 0 ) " +
                ") ";

        // A fresh condition restricts the outer query to the current row's ID.
        sc = new SelectionCriteria();
        sc.addCondition("dv1.deliveryvariations_id", 1, dv.getID(), 9);
        // No row gives 0. The merge path below is taken only for a positive amount; otherwise the
        // row is updated in place.
        int amountOfDuplicateRecord = ABSUtil.toInt(selectOneColumnGeneric(trans,sql,sc), 0);

        stmt.setLong(1, dv.getPackingNote().getID());
        stmt.setLong(2, trans.getSysUserID());
        stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
        stmt.setLong(4, dv.getID());

        // The twin is searched as processed, on the target packing note, excluding this row's own
        // ID. A sentinel of -1 stands for each missing link.
        if (amountOfDuplicateRecord > 0) {

          DeliveryVariations dv1 = new DeliveryVariations(dv.getID());
          loadInfo(trans,dv1);

          DeliveryVariations dv2 = getDeliveryVariationsByUniqueIndex(trans
              ,dv1.getDistributionPoint().getID()
              ,dv1.getProduct().getID()
              ,dv1.getSizeDefinition().getID()
              ,dv1.getFinishingMethod().getID()
              ,dv.getPackingNote().getID()
              ,true
              ,dv1.getDeliveryDate()
              ,dv1.getOrigin()
              ,dv1.getCauseNote() != null ? dv1.getCauseNote().getID() : -1
              ,dv1.isUpdateRentQty()
              ,dv1.getSoilCountSubType()
              ,dv1.getReference()
              ,dv1.getWebOrderLine() != null ? dv1.getWebOrderLine().getID() : -1
              ,dv1.getID()
              ,dv1.getReasonCode() != null ? dv1.getReasonCode().getID() : -1
              ,dv1.getAdjustmentReason() != null ? dv1.getAdjustmentReason().getID() : -1
          );

          if (dv2 != null) {
            // When a twin is found, this row is removed and its amount is added to the twin, which
            // keeps its own ID. Without a twin, nothing is changed for this row.
            remove(trans,dv.getID()); //delete PK
            dv2.setAmount(dv2.getAmount() + amountOfDuplicateRecord);
            store(trans,dv2);
          }
        }
        else {
          // In-place path: packing note, processed 'Y', transaction user and current time.
          stmt.executeUpdate();
        }
      }
    }
    catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    }
    finally {
      DbUtils.close(stmt);
    }
  }

  /**
   * Marks every unprocessed variation of the distribution point and item as processed, except
   * origins 1, 3, 6 and 7, whether or not a packing note is attached. The user comes from the
   * transaction.
   */
  @Override
  public void updateForImportOrdersTVNO(Transaction trans, long distribPointID, long productID, long sizeID, long finMethodID) throws ServerArchipelException {

    Connection con = trans.getConnection();
    PreparedStatement stmt = null;

    try {
      String sqlStatement;

      // The origin list is written into the text, not bound.
      String strOrigins = " ( 1 , 3 , 6 , 7 ) ";

      sqlStatement =
              " update deliveryvariations \n" +
              "  set processed = 'Y', systemuser_id = ?, timestamp = ? \n" +
              "  where distributionpoint_id = ? \n" +
              "       and product_id = ? \n" +
              "       and sizedefinition_id = ? \n" +
              "       and finishingmethod_id = ? \n" +
              "       and origin not in " + strOrigins + " \n " +
              "      and processed = 'N' ";

      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;

      stmt.setLong(idx++, trans.getSysUserID());
      stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
      stmt.setLong(idx++, distribPointID);
      stmt.setLong(idx++, productID);
      stmt.setLong(idx++, sizeID);
      stmt.setLong(idx++, finMethodID);
      stmt.executeUpdate();
    }
    catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    }
    finally {
      DbUtils.close(stmt);
    }
  }

  /**
   * Marks unprocessed variations as processed for the distribution points and items (product,
   * size, finishing method) of a web order's lines, limited to the origin list. The web order ID
   * fills both sub-selects.
   */
  @Override
  public void updateDeliveryVariationsForWebOrder(Transaction trans, long custAllocMethod, long webOrderID) throws ServerArchipelException {

    Connection con = trans.getConnection();
    PreparedStatement stmt = null;

    try {
      String sqlStatement;

      // origin 2 is only included when the allocation method is not 1
      String strOrigins = " ( " + (custAllocMethod != 1L ? "2 , " : "") +
                          4 + " , " + 5 + " , " +
                          8 + " ) ";

      // Example: allocation method 1 gives origins (4, 5, 8); any other value gives (2, 4, 5, 8).
      sqlStatement =
              " update deliveryvariations dv\n" +
              "  set processed = 'Y', systemuser_id = ?, timestamp = ? \n" +
              "  where dv.distributionpoint_id in\n" +
              "       (select distinct wol.distributionpoint_link_id\n" +
              "          from weborderline wol\n" +
              "         where wol.weborder_id = ?) \n" +
              "      and origin in " + strOrigins + " \n " +
              "      and processed = 'N' " +
              "      and exists (\n" +
              "                    select 1\n" +
              "                    from weborderline wol\n" +
              "                    where wol.weborder_id = ?\n" +
              "                     and dv.product_id = wol.product_link_id\n" +
              "                     and dv.finishingmethod_id = wol.finishingmethod_id\n" +
              "                     and dv.sizedefinition_id = wol.sizedefinition_link_id\n" +
              "                )";

      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;

      // The user comes from the session profile.
      stmt.setLong(idx++, getSession().getSysUserProfile().getID());
      stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
      stmt.setLong(idx++, webOrderID);
      stmt.setLong(idx++, webOrderID);
      stmt.executeUpdate();
    }
    catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    }
    finally {
      DbUtils.close(stmt);
    }
  }

  /**
   * Finds the variation that shares every unique-key value with the given ones, loads it in full,
   * or returns null. packingNoteID, causeNoteID, webOrderLineID, reasonCodeID and
   * adjustmentReasonID of 0 or less match NULL or 0. A negative soilCountSubtype skips that
   * column, and a null reference matches NULL only. A positive dvID excludes that row, so a row
   * finds its twin and not itself. References match exactly, without the trim and case folding of
   * getUnique.
   */
  @Override
  public DeliveryVariations getDeliveryVariationsByUniqueIndex(Transaction trans
      , long dipID, long productID, long sizeID, long finishingID, long packingNoteID
      , boolean processed, java.sql.Date deliveryDate, int origin, long causeNoteID
      , boolean updRentQty, int soilCountSubtype, String reference, long webOrderLineID
      , long dvID
      , long reasonCodeID, long adjustmentReasonID
  ) throws ServerArchipelException {

    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    DeliveryVariations dv = null;

    try {
      String sqlStatement;
      sqlStatement = " select dv.deliveryvariations_id \n" +
                     "  from deliveryvariations dv \n" +
                     "  where dv.distributionpoint_id = ? \n" +
                     "       and dv.product_id = ? \n" +
                     "       and dv.sizedefinition_id = ? \n" +
                     "       and dv.finishingmethod_id = ? \n " +
                     (packingNoteID > 0 ? "      and dv.packingnote_id = ? " : "      and nvl(dv.packingnote_id, 0) = 0 ") + " \n " +
                     "      and dv.processed = ? \n " +
                     "      and dv.deliverydate = ? \n " +
                     "      and dv.origin = ? \n " +
                     (causeNoteID > 0 ? "      and dv.causenote_id = ? " : "      and nvl(dv.causenote_id, 0) = 0 ") + " \n " +
                     "      and dv.updaterentqty = ? ";

        // A negative subtype adds neither the condition nor a bind.
        if (soilCountSubtype >= 0) {
          sqlStatement += " and dv.soilcountsubtype = ? ";
        }

         if (reference != null) {
          sqlStatement += " and dv.reference = ?";
        }
        else {
           sqlStatement += " and dv.reference is null ";
        }

        if (webOrderLineID > 0) {
          sqlStatement += " and dv.weborderline_id = ? ";
        }
        else {
          sqlStatement += " and nvl(dv.weborderline_id, 0) = 0 ";
        }

        // Excluding the row's own ID lets the merge helpers look for another row holding the same
        // key.
        if (dvID>0) {
          sqlStatement += " and dv.DELIVERYVARIATIONS_ID <> ? ";
        }

        if ( reasonCodeID > 0L ) {
          sqlStatement += "and dv.reasoncode_id = ? ";
        }
        else {
          sqlStatement += " and nvl ( dv.reasoncode_id , 0) = 0 ";
        }

        if ( adjustmentReasonID > 0L ) {
          sqlStatement += "and dv.adjustmentreason_id = ? ";
        }
        else {
          sqlStatement += " and nvl ( dv.adjustmentreason_id , 0) = 0 ";
        }

        // Binds are added in the same order as the optional clauses above, each under the same
        // test.
        stmt = con.prepareStatement(sqlStatement);
      int idx = 1;

      stmt.setLong(idx++, dipID);
      stmt.setLong(idx++, productID);
      stmt.setLong(idx++, sizeID);
      stmt.setLong(idx++, finishingID);

      if (packingNoteID > 0) {
        stmt.setLong(idx++, packingNoteID);
      }
      stmt.setString(idx++, (processed ? "Y" : "N") );
      stmt.setDate(idx++, deliveryDate);
      stmt.setInt(idx++, origin);

      if (causeNoteID > 0) {
        stmt.setLong(idx++, causeNoteID);
      }

      stmt.setString(idx++, (updRentQty ? "Y" : "N"));

      if (soilCountSubtype >= 0) {
        stmt.setInt(idx++, soilCountSubtype);
      }

      if (reference != null) {
        stmt.setString(idx++, reference);
      }

      if (webOrderLineID > 0) {
        stmt.setLong(idx++, webOrderLineID);
      }

      if (dvID > 0) {
        stmt.setLong(idx++, dvID);
      }

      if (reasonCodeID > 0) {
        stmt.setLong(idx++, reasonCodeID);
      }

      if (adjustmentReasonID > 0) {
        stmt.setLong(idx++, adjustmentReasonID);
      }

      rs = stmt.executeQuery();

      // Only the first match is returned, loaded in full.
      if (rs.next()) {
        dv = new DeliveryVariations(rs.getLong(1));
        loadInfo(trans, dv);
      }
    }
    catch(Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }

    return dv;
  }

	/**
	 * Looks up the Deliveryvariations object with origin 6 for the given
	 * distribution point, product, size, finishing method and delivery date.
	 * The returned object contains the Id and the processed flag.
	 * For an "Update" or "Remove" transaction on a variation that is not processed,
	 * the query is repeated with the condition processed = 'N'.
	 * @param trans
	 * @param dipID
	 * @param productID
	 * @param sizeID
	 * @param finishingID
	 * @param deliveryDate
	 * @param transactionType
	 * @return A Deliveryvariations object configured 
	 * with Id and processed flag
	 * @throws ServerArchipelException
	 */
	@Override
	public DeliveryVariations getDeliveryVariationsForWS(Transaction trans,
			long dipID, long productID, long sizeID, long finishingID,
			Date deliveryDate, String transactionType )
			throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		DeliveryVariations dv = null;
		
		try {
			// Origin 6 is fixed, and this first query matches rows in any processed state.
			String sqlStatement =
				" select dv.deliveryvariations_id, dv.processed  \n" +
				"  from deliveryvariations dv \n" +
				"  where dv.distributionpoint_id = ? \n" +
				"       and dv.product_id = ? \n" +
				"       and dv.sizedefinition_id = ? \n" +
				"       and dv.finishingmethod_id = ? \n" +
				"       and dv.deliverydate = ? \n" +
				"       and dv.origin = ? \n" +
				" "
			;
			
			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
	
			stmt.setLong  (idx++, dipID);
			stmt.setLong  (idx++, productID);
			stmt.setLong  (idx++, sizeID);
			stmt.setLong  (idx++, finishingID);
			stmt.setDate  (idx++, deliveryDate);
			stmt.setInt   (idx++, 6);

			// execute
			rs = stmt.executeQuery();
			if (rs.next()) {
				dv = new DeliveryVariations(rs.getLong(1));
			
				// "New" returns at once with only the ID set, without loading the row.
				if ( transactionType.equals("New")) {
					return dv;
				}
				loadInfo(trans, dv);
			}
			
			if ( dv != null ) {
				// Runs only when the loaded row is unprocessed. The extra processed = ? condition
				// confirms such a row exists and sets the flag to false again on a hit.
				if ( !dv.isProcessed() && (transactionType.equals("Update") 
						|| transactionType.equals("Remove") ) ) {
					// get the information again but add the condition for not processed
					sqlStatement = sqlStatement + " and processed = ? ";

					// The first statement is closed and its result set released before the second
					// query replaces them.
					stmt.close();
					
					stmt = con.prepareStatement(sqlStatement);

					idx = 1;
			
					stmt.setLong  (idx++, dipID);
					stmt.setLong  (idx++, productID);
					stmt.setLong  (idx++, sizeID);
					stmt.setLong  (idx++, finishingID);
					stmt.setDate  (idx++, deliveryDate);
					stmt.setInt   (idx++, 6);
					stmt.setString(idx++, "N");

					DbUtils.close(rs);

					// execute
					rs = stmt.executeQuery();
					if (rs.next()) {
						dv.setProcessed(false);
					}
				}
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return dv;
	}

	/**
	 * Query the deliveryvariations table and determine if there is a fixed amount for
	 * this product. If not then return the sum of all entries in the deliveryvariation table
	 * that are not already on a packingnote.<br>
	 * @param trans			A transaction.
	 * @param distrPointId	The distributionpoint to get the amount for. 
	 * @param dateForEntry	The date up to which the entries are taken into account.
	 * @param prodId		The product for which the amount should be returned.
	 * @param sizeId		The size for which the amount should be returned.
	 * @param finishingId	The finishingmethod for which the amount should be returned.
	 * @return the amount for the deliverypoint.
	 * @throws ServerArchipelException
	 */
	@Override
	public int getAmountForAddToDelNote(Transaction trans, long distrPointId, Date dateForEntry, long prodId,  long sizeId, long finishingId) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int amount = 0;
		
		try {			
			// The first fixed-amount row returned wins; there is no ORDER BY, so with several such
			// rows the choice is up to the database.
			String sqlStatement =
				"select a.amount " +
				"from deliveryvariations a " +
				" where a.distributionpoint_id = ? " +
				"and nvl(a.packingnote_id, 0) = 0 " + 
				"and a.deliverydate <= ? "+
				"and a.product_id = ? "+
				"and a.sizedefinition_id = ? "+
				"and a.finishingmethod_id = ? "+
		        "and a.processed = 'N' "+
		        "and a.fixedamount = 'Y' " ;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong (1, distrPointId);
			stmt.setDate (2, dateForEntry);
			stmt.setLong (3, prodId);
			stmt.setLong (4, sizeId);
			stmt.setLong (5, finishingId);

			// execute
			rs = stmt.executeQuery();
			if (rs.next()) {
				amount = rs.getInt(1);
			}
			// A zero amount, or no fixed row at all, falls through to the sum of all open rows,
			// fixed ones included. Example: a fixed row of 0 with other rows of 4 and -1 gives 3.
			if ( amount != 0 ) {
				return amount;
			} 
			
			sqlStatement =
				"select sum(a.amount) " +
				"from deliveryvariations a " +
				" where a.distributionpoint_id = ? " +
				"and nvl(a.packingnote_id, 0) = 0 " + 
				"and a.deliverydate <= ? "+
				"and a.product_id = ? "+
				"and a.sizedefinition_id = ? "+
				"and a.finishingmethod_id = ? "+
		        "and a.processed = 'N' ";
			// The first statement is closed before it is replaced; the first result set is closed
			// just before the second query runs.
			stmt.close();
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong (1, distrPointId);
			stmt.setDate (2, dateForEntry);
			stmt.setLong (3, prodId);
			stmt.setLong (4, sizeId);
			stmt.setLong (5, finishingId);

			DbUtils.close(rs);

			// execute
			rs = stmt.executeQuery();
			if (rs.next()) {
				amount = rs.getInt(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Errors while closing are handled too, so they do not replace the amount computed.
			try {DbUtils.close(rs, stmt);} catch (Exception e) {ExceptionHandlerServer.handle(e);}
		}
		return amount;
	}

	
	/**
	 * Returns the sum of the unprocessed delivery variation amounts up to the given date,
	 * optionally restricted to a product and to a customer, a department or a route.
	 */
	@Override
	public int getAllDeliveryVariationsProductSum(Transaction trans, Date deliveryDate, long customer_id, long department_id, long packingroute_id, long product_id) 
			throws ServerArchipelException {
		// Origins 1 to 8 only; negative amounts that update the rental quantity are left out.
		String sqlSelect = "select sum(DV.Amount) ";
		String fromSql = "from deliveryvariations DV, DISTRIBUTIONPOINT ";
		String sqlWhere = 
			"where DV.Origin  between 1 and 8 " +
			"and DV.Processed = 'N' " + 
			"and nvl(DV.PackingNote_ID, 0) = 0 " +
			"and DV.DeliveryDate <= ? " +
			"and not ( DV.Amount < 0 AND DV.UpdateRentQty='Y' ) " + 
			"and DV.Distributionpoint_Id = DISTRIBUTIONPOINT.distributionpoint_id ";
	
		if (product_id > 0) {
			sqlWhere += "and DV.Product_Id = ? ";
		}

		// Only one scope applies, checked in the order customer, department, route, with -1
		// meaning not given. Example: customer 5 and department 7 both given filter by customer
		// only.
		if ( customer_id != -1 ) {
			fromSql += ",DEPARTMENT ";
			sqlWhere += "and  DISTRIBUTIONPOINT.department_id = " +
					"DEPARTMENT.department_id  " + 
				   	"and  DEPARTMENT.customer_id = ? ";
		} else if ( department_id != -1 ) {
			sqlWhere += "and DISTRIBUTIONPOINT.DEPARTMENT_ID = ? ";
		} else if ( packingroute_id != -1 ) {
			fromSql += ", DEPARTMENT ";
			sqlWhere +=	" AND DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID " + 
						" AND DEPARTMENT.CUSTOMER_ID IN (SELECT ROUTESTOP.CUSTOMER_ID FROM ROUTESTOP WHERE ROUTESTOP.ROUTE_ID = ? ) ";
		}

		sqlSelect = sqlSelect + fromSql + sqlWhere;
		
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		int amount = 0;
		
		try {

			stmt = con.prepareStatement(sqlSelect);
			int index = 1;
			stmt.setDate(index++, deliveryDate);
			if (product_id > 0) {
				stmt.setLong(index++, product_id);
			}
			if ( customer_id != -1 ) {
				stmt.setLong(index++, customer_id);
			} else if ( department_id != -1 ) {
				stmt.setLong(index++, department_id);
			} else if ( packingroute_id != -1 ) {
				stmt.setLong(index++, packingroute_id);
			}
			
			rs = stmt.executeQuery();
			if (rs.next()) {
				amount = rs.getInt(1);
				// Returning early for a non-zero sum gives the same value as the final return.
				if ( amount != 0 ) {
					return amount;
				}
			}
	
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {DbUtils.close(rs, stmt);} catch (Exception e) {ExceptionHandlerServer.handle(e);}
		}
		return amount;

	}

	
	/**
	 * Constructs and returns an ArrayList containing DeliveryScan objects with each being provided with
	 * the information about an unprocessed DeliveryVariation.<br>
	 * 
	 * @param trans Transaction object with which the database work is done.
	 * @param deliveryDate The date up to which the delivery variations should be retrieved.
	 * @param customerID long containing Database identification of a customer. [values &lt;= 0 mean no selection].
	 * @param departmentID long containing Database identification of a department. [values &lt;= 0 mean no selection].
	 * @param calledFromScansAndCountsDialog <code>true</code> if this method is called from the
	 * 										 ScansAndCountsDialog, <code>false</code> otherwise.
	 * @param processingBusinessUnitID The database identification of the processing business unit.
	 * @param processingPlantDepartmentID The database identification of the processing plant department.
	 * @param internalBusinessUnitID The database identification of the internal processing business unit.
	 * @param internalPlantDepartmentID The database identification of the internal processing plant department.
	 * @return the list of delivery scans.
	 * @throws ServerArchipelException
	 */
	@Override
	public ArrayList getAllDeliveryVariationScansForOutscanSort(
			Transaction trans, Date deliveryDate, long customerID, long departmentID, boolean calledFromScansAndCountsDialog,
			long processingBusinessUnitID, long processingPlantDepartmentID, long internalBusinessUnitID, long internalPlantDepartmentID) throws ServerArchipelException {

		// INTERNALCALC decides whether the internal business unit and plant department take part
		// in the filters.
		boolean hasInternalCalc = AppServer.getInstance().hasModule("INTERNALCALC");
		
		// Both plant IDs are looked up before the query, even when only plant department IDs end
		// up bound.
		long processingPlantID = pdBusinessUnit.getPlantIdForBusinessUnitId(trans, processingBusinessUnitID);
		long internalPlantId = hasInternalCalc ? pdBusinessUnit.getPlantIdForBusinessUnitId(trans, internalBusinessUnitID) : -1;
		
		// Open variations of origins 2 to 8 due by the date, without negative amounts that update
		// rental quantity. The reason code equality also appears in the WHERE clause, so only rows
		// whose adjustment reason exists in REASONCODE are returned. Columns are read by position
		// into the scan: the delivery date is stored as the scan timestamp and the packing
		// sequence as the total number of pieces.
		String sqlStatement = 
			" select d1.customer_id, a1.distributionpoint_id, a1.deliverydate, b1.deliverypoint_id, a1.product_id, \n" + 
			"        a1.sizedefinition_id, a1.finishingmethod_id, dpy.code, p1.packingsequence, b1.distributionpointnumber, \n" +
			"        b1.remarkondeliverynote, b1.remarkonpackingnote, " +
			"c1.departmentnumber, d1.customernumber, r1.inventorytrigger, a1.deliveryvariations_id \n" +
			" from deliveryvariations a1 left outer join reasoncode r1 on r1.reasoncode_id = a1.adjustmentreason_id \n" +
			"      , distributionpoint b1, department c1, customer d1, product p1 \n" + 
			"      , deliverypoint dpy \n" +
			" where (a1.origin between 2 and 8) \n" +
			"       and nvl(a1.packingnote_id, 0) = 0 \n" +
   			"       and a1.Processed = 'N' \n" +
			"       and a1.deliverydate <= ? \n" +
			"       and not ( a1.Amount < 0 AND a1.UpdateRentQty = 'Y') \n" +
			"       and a1.distributionpoint_id = b1.distributionpoint_id \n" +
			"       and dpy.deliverypoint_id = b1.deliverypoint_id \n" +
			"       and b1.department_id = c1.department_id \n" +
			"       and c1.customer_id = d1.customer_id \n" +
			"       and a1.product_id = p1.product_id \n" +
			"       and r1.reasoncode_id=a1.adjustmentreason_id \n"
		;
		
		// with internal calculation the variations are filtered on the internal plant department or plant
		if ( hasInternalCalc ) {
			// A variation-level plant filter is bound only when a plant department ID is positive
			// or the call comes from the dialog; otherwise no plant condition applies.
			if ( internalPlantDepartmentID > 0 ) {
				sqlStatement += "                            and a1.plantdepartment_id = ? \n";
			} else if (calledFromScansAndCountsDialog) {
				sqlStatement += "      AND ? = (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = a1.plantdepartment_id) \n";
			}
		} else {
			if (processingPlantDepartmentID > 0) {
				sqlStatement += "                            and a1.plantdepartment_id = ? \n";
			} else if (calledFromScansAndCountsDialog) {
				sqlStatement += "      AND ? = (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = a1.plantdepartment_id) \n";
			}
		}

		// From the dialog, the customer must have an activity for the product group processed by
		// the processing business unit, and with INTERNALCALC internally by the internal one.
		if (calledFromScansAndCountsDialog) {
			sqlStatement += " \n" +
					        "      and EXISTS (SELECT ca.processbusinessunit_id \n" +
					        "                  FROM customeractivities ca, productgroup pg \n" +
					        "                  WHERE ca.customer_id = d1.customer_id \n" +
					        "                        AND ca.activity_id = pg.activity_id \n" +
					        "                        AND pg.productgroup_id = p1.productgroup_id \n" +
					        "                        AND ca.processbusinessunit_id = ?";
            if ( hasInternalCalc ) {
            	sqlStatement +=
            			 "                        AND ca.internalprocessingbu_id = ?";	
            } 
            sqlStatement += "                 ) \n";
		
		}

		// Positive customer and department IDs narrow the result; 0 or less means no selection.
		if (customerID > 0) {
			sqlStatement += "       and d1.customer_id = ? \n"; 
		}
		
		if (departmentID > 0) {
			sqlStatement += "       and c1.department_id = ? \n"; 
		}

		// exclude variations for which an open delivery scan of the same item already exists
		sqlStatement +=
			"       AND NOT EXISTS (select 1 from deliveryscan ds, uniqueitem ui where \n" +
			"                       ds.distributionpoint_link_id = a1.distributionpoint_id \n" +
			"                       and nvl(ds.packingnote_id, 0) = 0 \n"
		;

		// The delivery scan side has its own plant filter: the processing plant department when
		// given, else the processing plant in dialog calls. Its bind follows the customer and
		// department binds.
		if (processingPlantDepartmentID > 0) {
			sqlStatement += "                       and ds.plantdepartment_id = ? \n";
		} else if (calledFromScansAndCountsDialog) {
			sqlStatement += "      AND ? = (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = ds.plantdepartment_id) \n";
		} 
		
		// The open scan must belong to the processing business unit, and in dialog calls with
		// INTERNALCALC also to the internal one.
		sqlStatement +=
			"                       " + "and ds.businessunit_id = ? \n" +
			(calledFromScansAndCountsDialog && hasInternalCalc ? 
			"                       " + "and ds.internalprocessingbu_id = ? \n" : "") +
			"                       " +
			"and ds.uniqueitem_link_id = ui.uniqueitem_id \n" +
			"                       and ui.product_id = a1.product_id \n" +
			"                       and ui.sizedefinition_id = a1.sizedefinition_id \n" +
			"                       and ui.finishingmethod_id = a1.finishingmethod_id) \n";

		ArrayList list = null;

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Bind order: date, variation plant filter, business units of the activity check,
			// customer, department, delivery scan plant filter, business unit, internal business
			// unit.
			stmt.setDate(index++, deliveryDate);
			
			if ( hasInternalCalc ) {
				if ( internalPlantDepartmentID > 0 ) {
					stmt.setLong  (index++, internalPlantDepartmentID);
				} else if (calledFromScansAndCountsDialog) {
					stmt.setLong  (index++, internalPlantId);
				}
			} else {
				if ( processingPlantDepartmentID > 0 ) {
					stmt.setLong  (index++, processingPlantDepartmentID);
				} else if (calledFromScansAndCountsDialog) {
					stmt.setLong  (index++, processingPlantID);
				}
			}

			if (calledFromScansAndCountsDialog) {
				stmt.setLong(index++, processingBusinessUnitID);
				if ( hasInternalCalc ) {
					stmt.setLong(index++, internalBusinessUnitID);
				}
			}
			
			if (customerID > 0) {
				stmt.setLong(index++, customerID); 
			}
			
			if (departmentID > 0) {
				stmt.setLong(index++, departmentID);
			}

			if ( processingPlantDepartmentID > 0 ) {
				stmt.setLong  (index++, processingPlantDepartmentID);
			} else if (calledFromScansAndCountsDialog) {
				stmt.setLong  (index++, processingPlantID);
			} 
			
			stmt.setLong(index++, processingBusinessUnitID);
			
			if (calledFromScansAndCountsDialog && hasInternalCalc) {
				stmt.setLong(index++, internalBusinessUnitID);
			}
			
			// execute
			rs = stmt.executeQuery();

			// The list is created only when the driver reports a positive fetch size. Otherwise
			// null is returned and no row is read.
			int size = rs.getFetchSize();
			if (size > 0) {

				list = new ArrayList(rs.getFetchSize());

				while (rs.next()) {
					int idx = 1;

					// Setup the objects and set the attributes.
					DeliveryScan ds = new DeliveryScan();
					CustomerLink cl = new CustomerLink(rs.getLong(idx++));
					ds.setUniqueItemLink(new UniqueItemLink(0));
					ds.setCustomerLink(cl);
					DistributionPointLink dpl = new DistributionPointLink(rs.getLong(idx++));
					// Column 3 is the variation's delivery date, stored as the scan timestamp.
					ds.setScanTimeStamp(rs.getTimestamp(idx++));
					long id = rs.getLong(idx++);
					if (rs.wasNull()) {
						ds.setDeliveryPointLink(null);
					} else {
						ds.setDeliveryPointLink(new DeliveryPointLink(id));
					}
					ProductLink pl = new ProductLink(rs.getLong(idx++));
					ds.setProductLink(pl);
					ds.setSizeDefinitionLink(new SizeDefinitionLink(rs.getLong(idx++)));
					ds.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
					String code = rs.getString(idx++);
					// The delivery point code is attached only when the distribution point has a
					// delivery point.
					if ( ds.getDeliveryPointLink() != null ) {
						ds.getDeliveryPointLink().setCode(code);
					}
					ds.setTotalNumberOfPieces(rs.getInt(idx++));
					dpl.setDistributionPointNumber(rs.getLong(idx++));
					dpl.setDescription(rs.getString(idx++));
					dpl.setLegacyDistributionPointNumber(rs.getString(idx++));
					// The department link has ID -1 and carries only its number and the customer
					// link.
					DepartmentLink dl = new DepartmentLink(-1);
					dl.setDepartmentNumber(rs.getLong(idx++));
					cl.setCustomerNumber(rs.getLong(idx++));
					dl.setCustomerLink(cl);
					dpl.setDepartmentLink(dl);
					ds.setDistributionPointLink(dpl);

					// set default values for the other fields
					ds.setChargeWashing(true);
					ds.setFromStock(false);
					ds.getUniqueItemLink().setCustomerOwned(false);

					ds.setDelNotAdjustment(-1);
					ds.setOutScanNoDelivery(0);
					ds.setOrigin(1);
					// Inventory trigger 3 marks the scan as a loan and takes the variation ID from
					// the last column; otherwise that column is skipped.
					int inventoryTrigger = rs.getInt(idx++);
					if (!rs.wasNull() && inventoryTrigger == 3) {
						ds.setDeliveryvariationForLoan(true);
						ds.setDeliveryVariationId(rs.getLong(idx++));
					} else {
						idx++;
					}
					// Every scan is assigned to the processing business unit passed in.
					ds.setBusinessUnit(new BusinessUnit(processingBusinessUnitID));
					// add to list
					list.add(ds);
				}
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {DbUtils.close(rs, stmt);} catch (Exception e) {ExceptionHandlerServer.handle(e);}
		}

		return list;
	}

    @Override
    public int getDeliveryAmountFromUnrelatedLoan(Transaction trans, java.sql.Date date,
                                                  long product_id, long size_id, long customer_id, long distribution_Id)
            throws ServerArchipelException {
        // Sums origin-1 variations without a packing note up to the date at the distribution point
        // for the product and size, with any finishing method. Only rows matched by an unrelated
        // loan of the customer are counted, with the same product, size, start date, delivered
        // quantity and expected return date.
        String sqlStatement = "" +
                "select sum(dv.amount) " +
                "from deliveryvariations dv " +
                "where  dv.sizedefinition_id = ? " +
                "and dv.product_id = ? " +
                "and dv.deliverydate <= ? " +
                "and dv.origin = 1 " +
                "and nvl(dv.packingnote_id, 0) = 0 " + // Voen otpravitelen dokument
                "and dv.distributionpoint_id = ? " +
                "and exists " +
                "( " +
                "            select ul.unrelatedloan_id " +
                "            from UNRELATEDLOAN ul    " +
                "            where ul.product_id = dv.product_id " +
                "            and ul.sizedefinition_id = dv.sizedefinition_id " +
                "            and ul.startdate = dv.deliverydate " +
                "            and ul.deliveredqty = dv.amount " +
                "            and ul.expectedreturndate = dv.enddate " +
                "            and customer_id = ? " +
                "            )";

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, size_id);
            stmt.setLong(2, product_id);
            stmt.setDate(3, date);
            stmt.setLong(4, distribution_Id);
            stmt.setLong(5, customer_id);
            rs = stmt.executeQuery();

            if (rs.next()) {
                // A NULL sum reads as 0, and errors also give 0.
                return rs.getInt(1);
            }

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
        return 0;
    }

    @Override
    public int getAllDeliveryVariationsPLPCSum(Transaction trans, int subtype,
                                               long product_id, long size_id, long customer_id, long finishing_id,
                                               long packingnote_id, long costcenter_id) throws ServerArchipelException {
        // Sums processed origin-1 variations of one soil count subtype on a packing note, for the
        // customer's product and finishing method. Size and cost center are optional, with -1
        // meaning any.
        String sqlStatement = "select sum(DV.Amount)" +
                "from deliveryvariations DV, DISTRIBUTIONPOINT DP, DEPARTMENT DEP " +
                "where DV.Origin  = 1 and  DV.Soilcountsubtype = ? \n" +
                "and DV.Processed = 'Y' \n" +
                "and DV.PRODUCT_ID = ? \n" +
                (size_id != -1 ? "and DV.SIZEDEFINITION_ID = ? \n" : "") +
                "and DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID \n" +
                "and DEP.CUSTOMER_ID = ? \n" +
                "and DV.FINISHINGMETHOD_ID = ? \n" +
                "and DV.PackingNote_ID = ? " +
                "and DV.Distributionpoint_Id = DP.distributionpoint_id \n" +
                (costcenter_id != -1 ? "and DP.COSTCENTER_ID = ? " : "");

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int amount = 0;
        try {
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setInt(index++, subtype);
            stmt.setLong(index++, product_id);
            if (size_id != -1) stmt.setLong(index++, size_id);
            stmt.setLong(index++, customer_id);
            stmt.setLong(index++, finishing_id);
            stmt.setLong(index++, packingnote_id);
            if (costcenter_id != -1) stmt.setLong(index++, costcenter_id);
            rs = stmt.executeQuery();

            if (rs.next()) {
                amount = rs.getInt(1);
                return amount;
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
        return amount;
    }

    @Override
    public int getShortageAndRejectedDeliveryVariationsPLPCSum(Transaction trans,
                                                               long product_id, long size_id, long customer_id, long finishing_id,
                                                               long packingnote_id, long costcenter_id) throws ServerArchipelException {
        int amount = 0;
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The helper already binds these parameters; the binds below repeat the same values at
            // the same indexes.
            stmt = prepareSQLStatementForShortandRejectedFromDeliveryVariationsPLPC(
                    "select sum(DV.Amount)", product_id, size_id, customer_id, finishing_id, packingnote_id, costcenter_id, con);
            int index = 1;
            stmt.setLong(index++, product_id);
            if (size_id != -1) stmt.setLong(index++, size_id);
            stmt.setLong(index++, customer_id);
            stmt.setLong(index++, finishing_id);
            stmt.setLong(index++, packingnote_id);
            if (costcenter_id != -1) stmt.setLong(index++, costcenter_id);
            rs = stmt.executeQuery();

            if (rs.next()) {
                amount = rs.getInt(1);
                return amount;
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
        return amount;
    }

    @Override
    public DeliveryVariations loadAdditionalInfoDeliveryVariations(Transaction trans, long deliveryVariationsID)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        DeliveryVariations resultDV = null;

        // Gives the price and amount of one variation from the customer price list entry active
        // today. Returns null when no such entry exists, and the returned object has no ID.
        String sqlStatement = "  " +
                "  (select PLPC.PRODUCTLISTPERCUSTOMER_ID, PLPC.CHARGEWASHESONLYFORCOG, DV.PRODUCT_ID, DV.SIZEDEFINITION_ID, DV.FINISHINGMETHOD_ID, DV.AMOUNT" +
                "       from DELIVERYVARIATIONS DV, PRODUCTLISTPERCUSTOMER PLPC, DISTRIBUTIONPOINT DP, DEPARTMENT DEP" +
                "       where DV.PRODUCT_ID = PLPC.PRODUCT_ID AND DV.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID AND " +
                "             DV.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID AND ? >= PLPC.DATEACTIVE AND PLPC.DATEINACTIVE > ? AND " +
                "             DV.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID AND DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID AND DEP.CUSTOMER_ID = PLPC.CUSTOMER_ID" +
                "              and DV.DELIVERYVARIATIONS_ID = ?) ";
        try {
            stmt = con.prepareStatement(sqlStatement);
            int bindIndex = 1;
            java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis());
            stmt.setDate(bindIndex++, currentDate);
            stmt.setDate(bindIndex++, currentDate);
            stmt.setLong(bindIndex++, deliveryVariationsID);
            rs = stmt.executeQuery();

            if (rs.next()) {
                resultDV = new DeliveryVariations();
                int idx = 1;
                long plpcID = rs.getLong(idx++);

                // Vliiae li brointa na pereni na dostavki
                int chargeWashes = rs.getInt(idx++);

                long productID = rs.getLong(idx++);
                long sizeID = rs.getLong(idx++);
                long finMetID = rs.getLong(idx++);
                ArrayList prices = pdProductListPerCustomer.getPrices(
                        trans, plpcID, productID, sizeID, finMetID, currentDate);
                // Same price selection as in getCollection, with today as the price date.
                if (((Double) prices.get(0)).doubleValue() == -1 &&
                        ((Double) prices.get(1)).doubleValue() == -1) {
                    resultDV.setPrice(null);
                } else {
                    if (chargeWashes == 1) {
                        if (((Double) prices.get(0)).doubleValue() != -1 &&
                                ((Double) prices.get(1)).doubleValue() != -1) {
                            resultDV.setPrice(-1d);
                        } else if (((Double) prices.get(0)).doubleValue() != -1) {
                            resultDV.setPrice((Double) prices.get(0));
                        } else {
                            resultDV.setPrice((Double) prices.get(1));
                        }
                    } else if (chargeWashes == 3) {
                        resultDV.setPrice((Double) prices.get(0));
                    } else if (chargeWashes == 2) {
                        resultDV.setPrice((Double) prices.get(1));
                    } else {
                        resultDV.setPrice((Double) prices.get(1));
                    }
                }
                // The amount is the last column and is read after the price.
                resultDV.setAmount(rs.getInt(idx++));
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
        return resultDV;
    }

    /**
     * Returns true when any processed origin-1 variation with soil count subtype 2 or 3 exists for
     * the customer's item. Passing -1 drops the packing note and cost center filters.
     */
    @Override
    public boolean isShortageAndRejectedDeliveryVariationsPLPC(Transaction trans, long product_id,
                                                               long size_id, long customer_id, long finishing_id) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = prepareSQLStatementForShortandRejectedFromDeliveryVariationsPLPC(
                    "select count(*)", product_id, size_id, customer_id, finishing_id, -1, -1, con);
            rs = stmt.executeQuery();

            if (rs.next()) {
                return (rs.getInt(1) > 0);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
        return false;
    }

    @Override
    public HashMap getShortageAndRejectedPackingNotesFromDeliveryVariationsPLPC(Transaction trans, long product_id,
                                                                                long size_id, long customer_id, long finishing_id) throws ServerArchipelException {
        // Used as a set of packing note IDs; every value is an empty string.
        HashMap packingNotes = new HashMap();
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = prepareSQLStatementForShortandRejectedFromDeliveryVariationsPLPC(
                    "select DISTINCT DV.PackingNote_ID", product_id, size_id, customer_id, finishing_id, -1, -1, con);
            rs = stmt.executeQuery();

            while (rs.next()) {
                packingNotes.put(rs.getLong(1), "");
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
        return packingNotes;
    }

    /**
     * Builds the shared FROM and WHERE for processed origin-1 variations with soil count subtype 2
     * or 3, after the caller's select list. Binds product, optional size, customer, finishing
     * method, optional packing note and optional cost center, with -1 meaning not filtered. The
     * caller closes the returned statement.
     */
    private PreparedStatement prepareSQLStatementForShortandRejectedFromDeliveryVariationsPLPC(
            String sqlPrefix,
            long product_id,
            long size_id,
            long customer_id,
            long finishing_id,
            long packingnote_id,
            long costcenter_id,
            Connection con) throws SQLException {
        String sqlStatement = sqlPrefix + " " +
                "from deliveryvariations DV, DISTRIBUTIONPOINT DP, DEPARTMENT DEP " +
                "where DV.Origin  = " + 1 + " and  DV.Soilcountsubtype in (2,3) \n" +
                "and DV.Processed = 'Y' \n" +
                "and DV.PRODUCT_ID = ? \n" +
                (size_id != -1 ? "and DV.SIZEDEFINITION_ID = ? \n" : "") +
                "and DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID \n" +
                "and DEP.CUSTOMER_ID = ? \n" +
                "and DV.FINISHINGMETHOD_ID = ? \n" +
                (packingnote_id != -1 ? "and DV.PackingNote_ID = ? \n" : "") +
                "and DV.Distributionpoint_Id = DP.distributionpoint_id \n" +
                (costcenter_id != -1 ? "and DP.COSTCENTER_ID = ? " : "");

        PreparedStatement stmt = con.prepareStatement(sqlStatement);
        int index = 1;
        stmt.setLong(index++, product_id);
        if (size_id != -1) stmt.setLong(index++, size_id);
        stmt.setLong(index++, customer_id);
        stmt.setLong(index++, finishing_id);
        if (packingnote_id != -1) stmt.setLong(index++, packingnote_id);
        if (costcenter_id != -1) stmt.setLong(index++, costcenter_id);
        return stmt;
    }

    /**
     * Groups the variations on the given packing note lines by the key 'product*size*finishing',
     * for example '12*3*7'. Each key holds its variations ordered by reference, delivery date and
     * end date. Only rent-updating rows with an end date and an adjustment reason whose
     * SAMPLEISSUE is 'N' qualify.
     */
    @Override
    public Hashtable getAllForPackingNoteLine(Transaction trans, ArrayList packingNoteLines)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Hashtable deliveryVariations = new Hashtable();
        try {
            String sqlStatement = "SELECT DV.DELIVERYVARIATIONS_ID, DV.PACKINGNOTE_ID, DV.DISTRIBUTIONPOINT_ID, DP.COSTCENTER_ID, " +
                    "DV.PRODUCT_ID, DV.SIZEDEFINITION_ID, DV.FINISHINGMETHOD_ID, " +
                    "      DV.AMOUNT, DV.REFERENCE, DV.DELIVERYDATE, DV.ENDDATE " +
                    "FROM DELIVERYVARIATIONS DV, PACKINGNOTELINE PNL, REASONCODE RC, DISTRIBUTIONPOINT DP " +
                    "WHERE DV.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID " +
                    "AND DV.PRODUCT_ID = PNL.PRODUCT_ID " +
                    "AND DV.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID " +
                    "AND DV.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID " +
                    "AND DV.UPDATERENTQTY = ? " +
                    "AND DV.ENDDATE IS NOT NULL " +
                    "AND DV.ADJUSTMENTREASON_ID IS NOT NULL " +
                    "AND RC.REASONCODE_ID = DV.ADJUSTMENTREASON_ID " +
                    "AND DV.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID " +
                    "AND RC.SAMPLEISSUE = ? " +
                    "AND (" +
                    ABSUtil.prepareConditionsForSqlInSplitted("PNL.PACKINGNOTELINE_ID", packingNoteLines.size()) + ")";
            sqlStatement += " order by DV.REFERENCE, DV.DELIVERYDATE, DV.ENDDATE";
            stmt = con.prepareStatement(sqlStatement);

            // The rent flag 'Y' and SAMPLEISSUE 'N' fill the first two placeholders. The line IDs
            // follow from index 3, and every element of the list must be a Long.
            stmt.setString(1, "Y");
            stmt.setString(2, "N");
            int i = 3;
            Iterator itVar = packingNoteLines.iterator();
            while (itVar.hasNext()) {
                stmt.setLong(i++, ((Long) itVar.next()).longValue());
            }
            rs = stmt.executeQuery();
            // Za vseki komplekst se privizhda list ot
            // deliveryvariations
            ArrayList al = new ArrayList();
            while (rs.next()) {
                int idx = 1;
                long id = rs.getLong(idx++);
                DeliveryVariations dv = new DeliveryVariations();
                dv.setID(id);
                dv.setPackingNote(new PackingNote(rs.getLong(idx++)));
                dv.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
                dv.getDistributionPoint().setCostCenter(new CostCenter(rs.getLong(idx++)));
                long productID = rs.getLong(idx++);
                Product product = new Product(productID);
                dv.setProduct(product);
                long sizeID = rs.getLong(idx++);
                SizeDefinition size = new SizeDefinition(sizeID);
                dv.setSizeDefinition(size);
                long finID = rs.getLong(idx++);
                FinishingMethod fin = new FinishingMethod(finID);
                dv.setFinishingMethod(fin);
                dv.setAmount(rs.getInt(idx++));
                dv.setReference(rs.getString(idx++));
                dv.setDeliveryDate(rs.getDate(idx++));
                dv.setEndDate(rs.getDate(idx++));

                String key = productID + "*" + sizeID + "*" + finID;

                // An existing list is extended in place, so putting it back under the same key
                // changes nothing.
                if (deliveryVariations.containsKey(key)) {
                    al = (ArrayList) deliveryVariations.get(key);
                } else {
                    al = new ArrayList();
                }
                al.add(dv);

                deliveryVariations.put(key, al);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return deliveryVariations;
    }

    

    
    /**
     * Grouped variant of getCollection. Rows that share every grouping column are merged into one
     * result with the summed amount, the highest ID and the latest user and timestamp, and flagged
     * when more than one row was merged. sc must not be null, because it is used before the null
     * checks below. Bind order: CalcDelOnPN packing note, two today dates, scrutiny status and day
     * window, OutstandingAmount packing note, generic conditions.
     */
    @SuppressWarnings("unchecked")
    @Override
    public ArrayList getAllDeliveryVariationssLoadOpt(Transaction trans, SelectionCriteria sc, 
        boolean bIntcalculateAvgQty, boolean filterPNnull, boolean filterProcessed) throws ServerArchipelException {

        // Parses the CircInventory text 'rental*permanent*countSequence', where each part must be
        // digits only.
        final Pattern splitFields = Pattern.compile("(\\d+)\\*(\\d+)\\*(\\d+)");

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmt1 = null;
        ResultSet rs = null;
        ResultSet rs1 = null;
        ArrayList al = null;
        long pnid = 0;
        long cnid = 0;
        long languageID = getSession().getCurrentLanguage().getID();
        // Average Del Qty for Delivery Variations
        boolean calculateAvgQty = false;
        if (!getSession().isConversion()) {
            try {
                calculateAvgQty = AppServer.getBooleanSettingValue("SHOWAVGDELQTY");
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }
        }
        
        boolean isShowDelVarBillingMethod = false;
        try {
            isShowDelVarBillingMethod = AppServer.getIntSettingValue("SHOWDELVARBILLINGMETHOD") == 1;
        } catch (Exception e) {
            isShowDelVarBillingMethod = false;
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        
        try {
            String sqlStatement = "";
            String sqlStatement1 = "select d.customer_id\n" +
                                "  from deliveryvariations dv, distributionpoint dp, department d\n" +
                                " where dp.distributionpoint_id = dv.distributionpoint_id\n" +
                                "   and dp.department_id = d.department_id\n" +
                                "   and dv.deliveryvariations_id = ?";
            stmt1 = con.prepareStatement(sqlStatement1);

            long statusPNProcessed = AppServer.getInstance().getStatusID("PN", "30", getSession().getLocale());

            long workstationId = getSession().getWorkstationID();
            // if exists the condition 'coloredPlantDepartment' the query will show
            // the plantdepartment with different colour
            SelectionCriteria.ConditionObject co = null;
            // Only SQLException is caught below, so other failures, a null sc among them, reach
            // the caller.
            co = sc.getConditionForField("coloredPlantDepartment");
            long plantIdOfWorkstationPlantDepartment = -1;
            if (co != null) {
                sc.removeCondition(co);
                // if the workstation id is 0 the query won't return results
                if (workstationId > 0) {
                    // simple query to get the plant id of the plant department
                    sqlStatement = "SELECT pd.plant_id \n" +
                                    "FROM workstation w, plantdepartment pd \n" +
                                    "WHERE w.workstation_id = ? \n" +
                                    "      AND w.plantdepartment_id = pd.plantdepartment_id ";
                    stmt = con.prepareStatement(sqlStatement);
                    stmt.setLong(1, workstationId);
                    rs = stmt.executeQuery();
                    if (rs.next()) {
                        plantIdOfWorkstationPlantDepartment = rs.getLong(1);
                        // handle if the plant id is null
                        if (rs.wasNull()) {
                            plantIdOfWorkstationPlantDepartment = -1;
                        }
                    }
                    rs.close();
                    stmt.close();
                }
            }
            // COUNT gives the number of merged rows and MAX(ID) the representative ID. Every
            // selected column that is neither aggregated nor a sub-select must also be listed in
            // the GROUP BY below.
            sqlStatement = "SELECT COUNT(DV.DELIVERYVARIATIONS_ID), MAX(DV.DELIVERYVARIATIONS_ID), DV.PACKINGNOTE_ID, " + 
                    "DV.DISTRIBUTIONPOINT_ID, DV.PRODUCT_ID, DV.SIZEDEFINITION_ID, DV.FINISHINGMETHOD_ID, " + 
                    "DV.DELIVERYDATE, DV.ORIGIN, SUM(DV.AMOUNT), DV.FIXEDAMOUNT, DV.REFERENCE, DV.PROCESSED, " +
                    "MAX(DV.CAUSENOTE_ID), DV.UPDATERENTQTY, DV.ADDTOEXISTINGPN, DV.ADJUSTMENTREASON_ID, " +
                    "MAX(DV.SYSTEMUSER_ID), MAX(DV.TIMESTAMP),  DV.ENDDATE, DV.SOILCOUNTSUBTYPE, " +
                    " P.CODE, " + getCFsDescriptionSubSelect("DV.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)) +
                     ", " +
                    " SD.CODE, " +  getCFsDescriptionSubSelect("DV.SIZEDEFINITION_ID", "SIZEDEFINITION", String.valueOf(languageID)) +  
                    ", " +
                    " FM.CODE, " + getCFsDescriptionSubSelect("DV.FINISHINGMETHOD_ID", "FINISHINGMETHOD", String.valueOf(languageID)) +    
                    ", " + 
                    " MAX(P.PACKINGSEQUENCE), MAX(PS.SEQUENCENUMBER), MAX(DV.weborderline_id), " +
                    " (SELECT WO.WEBORDERNUMBER FROM WEBORDER WO WHERE WO.WEBORDER_ID = (SELECT WOL.WEBORDER_ID FROM WEBORDERLINE WOL WHERE WOL.WEBORDERLINE_ID=DV.WEBORDERLINE_ID)) " +
                    " ,MAX(DV.PLANTDEPARTMENT_ID), PD.CODE, PD.DESCRIPTION, " +
                    " MAX(DV.OLDPLANTDEPARTMENT_ID), OPD.CODE, OPD.DESCRIPTION, " +
                    " DV.REASONCODE_ID, DV.CHARGESTARTDATE, DV.SOILCOUNTDATE, DV.PRODUCTCONVERSIONCPL_ID "; 
            // Same 168-day average columns as in getCollection.
            if (bIntcalculateAvgQty && calculateAvgQty){
                sqlStatement = sqlStatement + ", " + 
                       // quantity delivered and number of deliveries in the 24 weeks up to the delivery date
                       "(SELECT /*+ index(A XSPEEDDELIVERYHISTORY) */ SUM(A.AMOUNTDELIVERED) " +
                       "          FROM DELIVERYHISTORY A " +
                       "         WHERE A.DISTRIBUTIONPOINT_LINK_ID = DV.DISTRIBUTIONPOINT_ID " +
                       "           AND A.DELIVERYDATE >= DV.DELIVERYDATE - 24 * 7 " +
                       "           AND A.DELIVERYDATE <= DV.DELIVERYDATE " +
                       "           AND A.PRODUCT_LINK_ID = DV.PRODUCT_ID " +
                       "           AND A.SIZEDEFINITION_LINK_ID = DV.SIZEDEFINITION_ID " +
                       "           AND A.FINISHINGMETHOD_ID = DV.FINISHINGMETHOD_ID) DELQTY, " +
                       "       (SELECT COUNT(DISTINCT B.DELIVERYDATE) " +
                       "          FROM DELIVERYHISTORY B " +
                       "         WHERE B.DISTRIBUTIONPOINT_LINK_ID = DV.DISTRIBUTIONPOINT_ID " +
                       "           AND B.DELIVERYDATE >= DV.DELIVERYDATE - 24 * 7 " +
                       "           AND B.DELIVERYDATE <= DV.DELIVERYDATE) NODELIVERIES ";
            }

            boolean calcDelOnPN = false;
            Object calcDelOnPNValue = null;
            Object outstandingAmountValue = null;
            if (sc != null) { 
                co = sc.getConditionForField("CalcDelOnPN"); 
               
                if (co != null) {
                    calcDelOnPN = true;
                    sqlStatement += " , (SELECT SUM (PNL.TOBEDELIVEREDAMOUNT) " +
                                    " FROM PACKINGNOTELINE PNL WHERE ";
                    
                    sqlStatement += " PNL.PACKINGNOTE_ID = ? AND ";
                    calcDelOnPNValue = co.value;
                    
                    sqlStatement += " PNL.PRODUCT_ID = DV.PRODUCT_ID AND " + 
                                                     " PNL.SIZEDEFINITION_ID = DV.SIZEDEFINITION_ID AND " + 
                                                     " PNL.FINISHINGMETHOD_ID = DV.FINISHINGMETHOD_ID) ";
                    
                    sc.removeCondition(sc.getConditionForField("CalcDelOnPN"));                    
                }
            }
 
            // The count sequence is a constant 0 here; the real value comes from the CircInventory
            // column when fromDeliveryVariations is present.
            sqlStatement += ", 0 COUNTSEQUENCE, " +
                            "    (SELECT PLPC.PRODUCTLISTPERCUSTOMER_ID ||' '|| PLPC.CHARGEWASHESONLYFORCOG " +
                            "      FROM PRODUCTLISTPERCUSTOMER PLPC, DISTRIBUTIONPOINT DP, DEPARTMENT DEP " + 
                            "      WHERE DV.PRODUCT_ID = PLPC.PRODUCT_ID AND DV.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID AND DV.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID AND ? >= PLPC.DATEACTIVE AND PLPC.DATEINACTIVE > ? " +
                            "      AND DV.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID AND DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID AND DEP.CUSTOMER_ID = PLPC.CUSTOMER_ID) " +
                            " , PD.PLANT_ID "; 
            
            // the scrutiny columns are only selected when scrutiny is enabled
            if (hasScrutiny()) {
                // The second scrutiny column is a constant 0. Permanent inventory is filled from
                // CircInventory instead when that column is read.
                sqlStatement +=  " , dv.scrutinystatus, " + 
                                " 0, " +
                
                                "        (SELECT /*+ index( PN XSPEEDPACKINGNOTE)*/" +
                                "                SUM(PNL.DELIVEREDAMOUNT) " +
                                "           FROM PACKINGNOTE PN, PACKINGNOTELINE PNL, DISTRIBUTIONPOINT DP " +
                                "          WHERE PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID " +
                                "            AND PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID " +
                                "            AND DP.DISTRIBUTIONPOINT_ID = DV.Distributionpoint_Id " +
                                "            AND PNL.PRODUCT_ID = DV.PRODUCT_ID " +
                                "            AND PNL.SIZEDEFINITION_ID = DV.SIZEDEFINITION_ID " +
                                "            AND PNL.FINISHINGMETHOD_ID = DV.FINISHINGMETHOD_ID " +
                                "            AND PN.STATUS_ID = ? " +
                                "           and PN.DELIVERYDATE between (getdateforweekyear(GETABSDAYNUMBER(DV.DELIVERYDATE), cast(to_char(sysdate, 'IW') as numeric), year(sysdate)) - ?) " +
                                "                                       and getdateforweekyear(GETABSDAYNUMBER(DV.DELIVERYDATE), cast(to_char(sysdate, 'IW') as numeric), year(sysdate)) " +
                                "           and to_char(PN.DELIVERYDATE, 'D') = to_char(DV.DELIVERYDATE, 'D')) ";
            }
            boolean fromDeliveryVariations = false;        
            // circulating inventory column, formatted as "rentalQty*permanentQty*countSequence"
            if (sc != null) {
                co = sc.getConditionForField("fromDeliveryVariations"); 
                if (co != null) {                    
                    // With scrutiny the middle part sums adjustments other than origin 2; without
                    // it the middle part is 0. Example text: '12*9*4'.
                    sqlStatement += ", (SELECT (coalesce(sum(R.QUANTITY), 0)  ) || '*' || " +
                            (hasScrutiny() ? (
                            " coalesce(sum ( \n   case when r.origin <> 2 then r.quantity \n" +
                            "   \t\t\telse 0\n   end\n  ), 0 ) ")
                            : "0") +
                            " || '*' || coalesce (min(PLPD.Countsequence), 0)\n" +
                            "          FROM PRODUCTLISTPERDISTRIBPOINT PLPD left outer join RENTALQTYADJUSTMENT R on\n" +
                            "               R.PRODUCTLISTPERDISTRIBPOINT_ID =  PLPD.PRODUCTLISTPERDISTRIBPOINT_ID\n" +
                            "           WHERE  PLPD.DISTRIBUTIONPOINT_ID = dv.distributionpoint_id\n" +
                            "           AND PLPD.PRODUCT_ID = DV.PRODUCT_ID\n" +
                            "           AND PLPD.SIZEDEFINITION_ID = DV.SIZEDEFINITION_ID\n" +
                            "           AND PLPD.FINISHINGMETHOD_ID = DV.FINISHINGMETHOD_ID\n" +
                            "           and R.ADJUSTMENTDATE <= DV.DELIVERYDATE) CircInventory ";
                    sc.removeCondition(sc.getConditionForField("fromDeliveryVariations"));   
                    fromDeliveryVariations = true;
                } else {
                    // Without the fromDeliveryVariations condition the column is '0*0*<count
                    // sequence>'. It is not read, so the count sequence keeps the constant 0.
                    sqlStatement += ", 0 || '*' || 0 || '*' "
                    + " || (SELECT coalesce(PLPD.COUNTSEQUENCE, 0) FROM PRODUCTLISTPERDISTRIBPOINT PLPD "
                    + "  WHERE PLPD.PRODUCT_ID = DV.PRODUCT_ID "
                    + "    AND PLPD.SIZEDEFINITION_ID = DV.SIZEDEFINITION_ID "
                    + "    AND PLPD.FINISHINGMETHOD_ID = DV.FINISHINGMETHOD_ID  "
                    + "    AND PLPD.DISTRIBUTIONPOINT_ID = DV.DISTRIBUTIONPOINT_ID )"
                    + " CircInventory ";
                }
            }

                                
            // No plant bind is needed here, because this variant selects no plant-specific packing
            // sequence.
            sqlStatement +=  " FROM DELIVERYVARIATIONS DV " + 
                                " LEFT OUTER JOIN PLANTDEPARTMENT PD ON DV.PLANTDEPARTMENT_ID=PD.PLANTDEPARTMENT_ID " +
                                " LEFT OUTER JOIN PLANTDEPARTMENT OPD ON DV.OLDPLANTDEPARTMENT_ID=OPD.PLANTDEPARTMENT_ID " +
                                ", PRODUCT P, PRODUCTSIZE PS, SIZEDEFINITION SD, FINISHINGMETHOD FM " + 
                                " WHERE " +
                                (filterPNnull ? " NVL(DV.PACKINGNOTE_ID, 0) = 0 AND " : "") +
                                (filterProcessed ? " DV.PROCESSED = 'N' AND " : "") +
                                "       DV.PRODUCT_ID = P.PRODUCT_ID AND DV.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID AND " +
                                "       DV.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID  AND " + 
                                "       PS.PRODUCT_ID = P.PRODUCT_ID AND PS.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID  ";
            if (sc != null) { 
                co = sc.getConditionForField("OutstandingAmount"); 
                if (co != null) {
                    // Same outstanding-amount rule as in getCollection: positive amounts pass, and
                    // negative ones pass only when the packing note's total for the item covers
                    // them.
                    sqlStatement +=  " AND (DV.AMOUNT > 0 OR "+ 
                                     " (DV.AMOUNT < 0 AND "
                                    +" (SELECT (SUM(PNL.TOBEDELIVEREDAMOUNT) )  "
                                    +" FROM PACKINGNOTELINE PNL WHERE "
                                    +" PNL.PACKINGNOTE_ID = ? AND"
                                    +" PNL.PRODUCT_ID = DV.PRODUCT_ID AND " + 
                                    " PNL.SIZEDEFINITION_ID = DV.SIZEDEFINITION_ID AND " + 
                                    " PNL.FINISHINGMETHOD_ID = DV.FINISHINGMETHOD_ID)+ DV.AMOUNT >= 0) ) ";
                outstandingAmountValue = co.value;
                sc.removeCondition(sc.getConditionForField("OutstandingAmount"));                    
                }
            }


            String sqlWhere = getSQLWhere(sc);
            
            if (sqlWhere != null) { 
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere); 
            }

            // Grouping on every non-aggregated key column, including reference, reason codes and
            // dates, merges only rows that agree in all of them.
            sqlStatement = sqlStatement.concat(" GROUP BY DV.DISTRIBUTIONPOINT_ID, DV.PRODUCT_ID, DV.SIZEDEFINITION_ID, DV.FINISHINGMETHOD_ID, DV.PACKINGNOTE_ID, DV.PROCESSED, DV.DELIVERYDATE, DV.ORIGIN, DV.UPDATERENTQTY, DV.ADDTOEXISTINGPN, DV.SOILCOUNTSUBTYPE, DV.WEBORDERLINE_ID, DV.REFERENCE, DV.REASONCODE_ID, DV.ADJUSTMENTREASON_ID, DV.ENDDATE, DV.CHARGESTARTDATE, DV.SOILCOUNTDATE, DV.PRODUCTCONVERSIONCPL_ID, P.CODE, PD.CODE, PD.DESCRIPTION, OPD.CODE, OPD.DESCRIPTION ,SD.CODE,FM.CODE, PD.PLANT_ID,P.PACKINGSEQUENCE,PS.SEQUENCENUMBER, DV.FIXEDAMOUNT, dv.scrutinystatus ");

            // sort by product
            sqlStatement = sqlStatement.concat(" ORDER BY P.PACKINGSEQUENCE, P.CODE, PS.SEQUENCENUMBER, SD.CODE, FM.CODE");
            stmt = con.prepareStatement(sqlStatement);
            int bindIndex = 1;
            if (calcDelOnPN) {
                stmt.setObject(bindIndex++, calcDelOnPNValue);
            }
            stmt.setDate(bindIndex++, new java.sql.Date(System.currentTimeMillis()));            
            stmt.setDate(bindIndex++, new java.sql.Date(System.currentTimeMillis()));

            if (hasScrutiny()) {
                stmt.setLong(bindIndex++, statusPNProcessed);
                stmt.setLong(bindIndex++, 7L * getWeekAvgQtyPerDaySystemSetting());
            }

            // The OutstandingAmount packing note is bound after the scrutiny binds because its
            // clause sits in the WHERE part.
            if (outstandingAmountValue != null) {
                stmt.setObject(bindIndex++, outstandingAmountValue);
            }
            
            if (sqlWhere != null) { 
                doBindVariables(bindIndex, stmt, sc);
            }

            rs = stmt.executeQuery();
            
            al = new ArrayList(rs.getFetchSize());
            Date today = new java.sql.Date(System.currentTimeMillis());

            while (rs.next()) {
                int i = 1;
                
                // number of grouped delivery variation lines
                int noDV = rs.getInt(i++);
                
                // The merged row takes the highest ID in the group.
                long id = rs.getLong(i++); 
                DeliveryVariations dv = new DeliveryVariations(id);
                dv.setMultipleDVLines(noDV > 1);
                
                pnid = rs.getLong(i++);
                if (rs.wasNull() || pnid == 0) {
                    dv.setPackingNote(null);
                } else {
                    dv.setPackingNote(new PackingNote(pnid));
                }                
                
                dv.setDistributionPoint(new DistributionPoint(rs.getLong(i++)));
                Product product = new Product(rs.getLong(i++));
                ProductSize size = new ProductSize(rs.getLong(i++));
                FinishingMethod fin = new FinishingMethod(rs.getLong(i++));
                dv.setDeliveryDate(rs.getDate(i++));
                dv.setOrigin(rs.getInt(i++));
                dv.setAmount(rs.getInt(i++));
                // originalAmount records the summed amount as read, before any later change to the
                // amount.
                dv.setOriginalAmount(dv.getAmount());
                dv.setFixedAmount(rs.getString(i++).equals("Y"));
                dv.setReference(rs.getString(i++));
                dv.setProcessed(rs.getString(i++).equals("Y"));

                // MAX over the group gives one cause note even when the merged rows differ.
                cnid = rs.getLong(i++);
                if (rs.wasNull() || cnid == 0) {
                    dv.setCauseNote(null);
                } else {
                    dv.setCauseNote(new PackingNote(cnid));
                    pdPackingNote.loadInfo(trans, dv.getCauseNote());
                }
                
                dv.setUpdateRentQty("Y".equals(rs.getString(i++)));
                dv.setAddToExistingPN("Y".equals(rs.getString(i++)));
      
                long id15 = rs.getLong(i++);
                if (rs.wasNull()) {
                    dv.setAdjustmentReason(null);
                } else {
                    dv.setAdjustmentReason(new ReasonCode(id15));
                    pdReasonCode.loadInfo(trans, dv.getAdjustmentReason());
                }
                
                dv.setSystemUserID(rs.getLong(i++));
                dv.setTimestamp(rs.getTimestamp(i++));
                
                dv.setEndDate(rs.getDate(i++));
                
                dv.setSoilCountSubType(rs.getInt(i++));
                product.setCode(rs.getString(i++));
                product.addDescription(new DescriptionObject(
                    ' ',
                    getSession().getCurrentLanguage(),
                    rs.getString(i++)));

                size.setCode(rs.getString(i++));
                size.addDescription(new DescriptionObject(
                    ' ',
                    getSession().getCurrentLanguage(),
                    rs.getString(i++)));
                
                fin.setCode(rs.getString(i++));
                fin.addDescription(new DescriptionObject(
                    ' ',
                    getSession().getCurrentLanguage(),
                    rs.getString(i++)));
                dv.setFinishingMethod(fin);
                product.setPackingSequence(rs.getInt(i++));
                dv.setProduct(product);
                
                size.setSequenceNumber(rs.getShort(i++));
                dv.setSizeDefinition(size);
                long weborderLineID = rs.getLong(i++);
                if (!rs.wasNull()) {
                    long webOrderNumber = rs.getLong(i++);
                    dv.setWebOrderLine(new WebOrderLine(weborderLineID));
                    dv.getWebOrderLine().setWebOrder(new WebOrder(-1));
                    dv.getWebOrderLine().getWebOrder().setWebOrderNumber(webOrderNumber);
                } else {
                    i++;
                }

                long idPlantDepartment = rs.getLong(i++);
                if (rs.wasNull()) {
                    dv.setPlantDepartment(null);
                    i++;
                    i++;
                } else {
                    dv.setPlantDepartment(new PlantDepartment(idPlantDepartment));
                    dv.getPlantDepartment().setCode(rs.getString(i++));
                    dv.getPlantDepartment().setDescription(rs.getString(i++));
                }
                
                long idOldPlantDepartment = rs.getLong(i++);
                if (rs.wasNull()) {
                    dv.setOldPlantDepartment(null);
                    i++;
                    i++;
                } else {
                    dv.setOldPlantDepartment(new PlantDepartment(idOldPlantDepartment));
                    dv.getOldPlantDepartment().setCode(rs.getString(i++));
                    dv.getOldPlantDepartment().setDescription(rs.getString(i++));
                }
                long reasonCodeId = rs.getLong(i++);
                if (!rs.wasNull()) {
                    dv.setReasonCode(new ReasonCode(reasonCodeId));
                    pdReasonCode.loadInfo(trans, dv.getReasonCode());
                }
                dv.setChargeStartDate(rs.getDate(i++));
                dv.setSoilCountDate(rs.getDate(i++));
                
                id = rs.getLong(i++); 
                if (!rs.wasNull()) {
                    dv.setProductConversionCPL(new ProductConversionCPL(id));
                    String remark = (String) selectOneColumnGeneric(trans, "SELECT PCCPL.REMARK " + 
                                                         "  FROM PRODUCTCONVERSIONCPL PCCPL " +
                                                         " WHERE PCCPL.PRODUCTCONVERSIONCPL_ID = " + id);
                    dv.getProductConversionCPL().setRemark(remark);
                }
                
                // Average Del Qty for Delivery Variations
                if (bIntcalculateAvgQty && calculateAvgQty){
                    int delQty = rs.getInt(i++);
                    int nrDeliv = rs.getInt(i++);
                    if (nrDeliv > 0){
                        dv.setAvgDeliveredQty(delQty / nrDeliv);
                    }
                }
                
                if (calcDelOnPN) {
                    dv.setDelOnPNL(rs.getInt(i++));
                    dv.setNetQty(dv.getDelOnPNL() + dv.getAmount());                    
                }
              
                
                // Reads the constant 0 count sequence; it is replaced below when CircInventory is
                // read.
                dv.setCountSequence(rs.getShort(i++));
                // "<productlistpercustomer id> <charge washes only for COG>"
                String commonField = rs.getString(i++);
                
                if (commonField != null && commonField.trim().length() > 0) {
                    // The string is split at its first space into the entry ID and the charge
                    // washes flag.
                    long plpcID = Long.parseLong(commonField.subSequence(0, commonField.indexOf(' ')).toString());
                    int chargeWashes = Integer.parseInt(commonField.subSequence(commonField.indexOf(' ') + 1,
                                                                                commonField.length()).toString());
                    
                    ArrayList prices = pdProductListPerCustomer.getPrices(trans, plpcID, dv.getProduct().getID(), 
                        dv.getSizeDefinition().getID(), dv.getFinishingMethod().getID(), today);
                    
                    if (((Double) prices.get(0)).doubleValue() == -1d &&
                        ((Double) prices.get(1)).doubleValue() == -1d) {
                            dv.setPrice(null);
                    } else if (chargeWashes == 1) {
                        if (((Double) prices.get(0)).doubleValue() != -1d &&
                            ((Double) prices.get(1)).doubleValue() != -1d ) {
                                dv.setPrice(-1d);
                        } else if (((Double) prices.get(0)).doubleValue() != -1d) {
                            dv.setPrice((Double) prices.get(0));
                        } else {
                            dv.setPrice((Double) prices.get(1));
                        }
                    } else if (chargeWashes == 3) {
                        dv.setPrice((Double) prices.get(0));
                    } else if (chargeWashes == 2) {
                        dv.setPrice((Double) prices.get(1));
                    } else {
                        dv.setPrice((Double) prices.get(1));
                    }
                }

                // check for the plant department
                long plantId = rs.getLong(i++);
                if (!rs.wasNull() && plantIdOfWorkstationPlantDepartment >= 0) {
                    dv.setSamePlantAsPlantDepartmentFromWorkstation(plantIdOfWorkstationPlantDepartment == plantId);
                } else {
                    // if it no exists workstationId or plant id was not found the query must not set the plant department color
                    dv.setSamePlantAsPlantDepartmentFromWorkstation(true);
                }

                if(hasScrutiny()) {
                    dv.setScrutinyStatus(rs.getInt(i++));
                    dv.setPermanentCircInv(rs.getInt(i++));
                    dv.setAverageLastXWeeks((int) Math.round(rs.getDouble(i++) / getWeekAvgQtyPerDaySystemSetting()));
                }
                
                if(fromDeliveryVariations) {
                    // If the text does not match, for example because a sum is negative and
                    // carries a minus sign, the values set earlier stay in place.
                    int j = i++;
                    String s = rs.getString(j);
                    final Matcher m = splitFields.matcher(s);
                    if (m.matches()) {
                        dv.setRqaDTO(ABSUtil.toInt(m.group(1), 0));
                        dv.setPermanentCircInv(ABSUtil.toInt(m.group(2), 0));
                        dv.setCountSequence(Short.parseShort(m.group(3)));
                    }
                }
                
                // Show Delivery Variation billing method
                if (isShowDelVarBillingMethod) {
                    // A customer ID of -1 means the lookup found nothing, and the billing method
                    // is then not set.
                    long customerID = -1;
                    // executing the statement using a predefined statement - no need to re-create it and/or reparse it
                    stmt1.setLong(1, dv.getID());
                    rs1 = stmt1.executeQuery();
                    if (rs1.next()) customerID = rs1.getLong(1);
                    
                    if (dv.getProduct() != null && dv.getSizeDefinition() != null && dv.getFinishingMethod() != null && dv.getDeliveryDate() != null && customerID != -1) {
                        try {
                            // get order billing method
                            int billingMethod = pdProductListPerCustomer.getPLPCBillingMethod(trans, customerID, dv.getProduct().getID(), dv.getSizeDefinition().getID(), dv.getFinishingMethod().getID(), dv.getDeliveryDate());
                            dv.setBillingMethod(billingMethod); 
                        } catch (Exception ex) {
                            ExceptionHandlerServer.handle(ex);
                        }
                        
                        DbUtils.close(rs1);
                    }
                }
                
                al.add(dv);
            }
                        
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
            DbUtils.close(rs1, stmt1);
        }
        return al;
    }

    /**
     * Marks the listed variations as processed and writes each row's own ID into its reference,
     * with the transaction user and the current time. The list holds ID strings, which are bound
     * as strings.
     */
    @Override
    public void updateProcessedDVNotOnPN(Transaction trans, final ArrayList idArray)
            throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        try {
            StringBuilder result = new StringBuilder();
            ArrayList<String> idValues = new ArrayList<>();
            Iterator it = idArray.iterator();
            while (it.hasNext()) {
                String nextValue = (String) (it.next());
                idValues.add(nextValue);
                // one bind placeholder per ID
                ABSUtil.concatenateStringsToStringBuilder(result, new String[]
                        {
                                ", ", "?"
                        }
                );
            }

            String idString = result.toString();
            // Each ID adds ', ?', and the first two characters are then dropped, so three IDs give
            // (?, ?, ?). An empty list fails here and the failure is handled.
            idString = "(" + idString.substring(2) + ")";

            final String sqlStatement=
                    " update deliveryvariations \n" +
                            "  set processed = 'Y', reference = deliveryvariations_id, systemuser_id = ?, timestamp = ? \n" +
                            "  where deliveryvariations_id in "+idString;

            stmt = con.prepareStatement(sqlStatement);
            // The user and timestamp take indexes 1 and 2, so the IDs start at 3.
            stmt.setLong(1, trans.getSysUserID());
            stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            int idx = 3;
            for (String id : idValues) {
                stmt.setString(idx++, id);
            }
            stmt.executeUpdate();
        }
        catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
        finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Approves scrutiny for the open variations of a distribution point on a date, optionally only
     * those with the given reference. Each gets status 30. A stop that no longer holds unapproved
     * variations (status 11 or 21) also gets 30, and so does its route control once none of its
     * stops has status 11, 20 or 21. IDs are collected first, and each variation is handled in its
     * own try, so one failure does not stop the others.
     */
    @Override
    public void approveScrutiny(Transaction trans, DistributionPoint dp, Date deliveryDate, boolean onlyWithReference, String reference) throws ServerArchipelException {


        Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        PreparedStatement stmt2 = null;
        PreparedStatement stmt3 = null;
        PreparedStatement stmt4 = null;
        PreparedStatement stmt5 = null;
        PreparedStatement stmtAllDV = null;

        ResultSet rs = null;
        ResultSet rs2 = null;
        ResultSet rsAllDV = null;

        ArrayList<DeliveryVariations> allDeliveryVariations = new ArrayList<DeliveryVariations>();

        // Collects only IDs; every later step works per ID.
        String sqlStatementAllDeliveryVariations =
                "SELECT DV.DELIVERYVARIATIONS_ID " +
                        "  FROM DELIVERYVARIATIONS DV " +
                        " WHERE DV.DISTRIBUTIONPOINT_ID = ? " +
                        "   AND DV.PROCESSED = 'N' AND DV.DELIVERYDATE = ? ";

        if (onlyWithReference) {
            sqlStatementAllDeliveryVariations = sqlStatementAllDeliveryVariations +
                    "   AND DV.REFERENCE = ? ";
        }

        try {
            stmtAllDV = con.prepareStatement(sqlStatementAllDeliveryVariations);

            stmtAllDV.setLong(1, dp.getID());
            stmtAllDV.setDate(2, deliveryDate);

            if (onlyWithReference) {
                stmtAllDV.setString(3, reference);
            }

            rsAllDV = stmtAllDV.executeQuery();
            while (rsAllDV.next()) {
                DeliveryVariations dv = new DeliveryVariations(rsAllDV.getLong(1));
                allDeliveryVariations.add(dv);
            }
        }
        catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
        finally {
            DbUtils.close(rsAllDV, stmtAllDV);
        }

        String sqlStatementUpdateDV =
                " update deliveryvariations dv " +
                        " set dv.scrutinystatus =  30 " +
                        "where dv.deliveryvariations_id = ? ";

        // For each route control and stop that the variation belongs to, counts the unprocessed
        // variations on the driving date that are still in status 11 or 21. A stop matches through
        // the customer, and through the delivery point when the stop's route stop has one.
        String sqlStatementSelectRCStopCount = "" +
                "select rc1.routecontrol_id, " +
                "      s1.stop_id, " +
                "      (select count(distinct dv.deliveryvariations_id) " +
                "         from deliveryvariations dv, " +
                "              distributionpoint  dp, " +
                "              department         d, " +
                "              stop               s, " +
                "              routecontrol       rc " +
                "        where dv.distributionpoint_id = dp.distributionpoint_id " +
                "          and dp.department_id = d.department_id " +
                "          and d.customer_id = s.customer_link_id " +
                "          and (nvl(s.routestop_id, 0) = 0 or " +
                "              (select nvl(rs.deliverypoint_id, 0) " +
                "                  from routestop rs " +
                "                 where rs.routestop_id = s.routestop_id) = 0 or " +
                "              (select nvl(rs.deliverypoint_id, 0) " +
                "                  from routestop rs " +
                "                 where rs.routestop_id = s.routestop_id) = " +
                "              dp.deliverypoint_id) " +
                "          and dv.deliverydate = rc.drivingdate " +
                "          and dv.processed = 'N' " +
                "          and (dv.scrutinystatus = 11 or dv.scrutinystatus = 21) " +
                "          and s.routecontrol_id = rc.routecontrol_id " +
                "          and s.stop_id = s1.stop_id) noDvNotApproved " +
                " from deliveryvariations dv1, " +
                "      distributionpoint  dp1, " +
                "      department         d1, " +
                "      stop               s1, " +
                "      routecontrol       rc1 " +
                "where dv1.distributionpoint_id = dp1.distributionpoint_id " +
                "  and dp1.department_id = d1.department_id " +
                "  and d1.customer_id = s1.customer_link_id " +
                "  and (nvl(s1.routestop_id, 0) = 0 or " +
                "      (select nvl(rs.deliverypoint_id, 0) " +
                "          from routestop rs " +
                "         where rs.routestop_id = s1.routestop_id) = 0 or " +
                "      (select nvl(rs.deliverypoint_id, 0) " +
                "          from routestop rs " +
                "         where rs.routestop_id = s1.routestop_id) = dp1.deliverypoint_id) " +
                "  and dv1.deliverydate = rc1.drivingdate " +
                "  and dv1.processed = 'N' " +
                "  and s1.routecontrol_id = rc1.routecontrol_id " +
                "  and dv1.deliveryvariations_id = ?";

        String sqlStatementUpdateStop =
                " update stop s " +
                        " set s.scrutinystatus = 30 " +
                        "where s.stop_id = ?";

        // Returns a row only when no stop of the route control is still in status 11, 20 or 21.
        String sqlStatementCheckRouteControl =
                "select 1 " +
                        "  from routecontrol rc " +
                        " where rc.routecontrol_id = ? " +
                        "   and not exists " +
                        "         (select 1 " +
                        "          from stop s " +
                        "         where s.routecontrol_id = rc.routecontrol_id " +
                        "           and (s.scrutinystatus = 11 or s.scrutinystatus = 21 or s.scrutinystatus = 20))";

        String sqlStatementUpdateRouteControl =
                " update routecontrol rc " +
                        " set rc.scrutinystatus = 30 " +
                        "where rc.routecontrol_id = ?";


        // All statements are prepared anew in each iteration and closed in its finally.
        for (DeliveryVariations dv: allDeliveryVariations) {

            try {

                // Scrutiny Status auf 30 setzen f√ºr jeden Datensatz
                stmt = con.prepareStatement(sqlStatementUpdateDV);

                // The update comes first, so the stop count below no longer counts this variation
                // as unapproved.
                stmt.setLong(1, dv.getID());
                stmt.executeUpdate();

                // select zum erfassen der Routecontrol einbinden
                stmt2 = con.prepareStatement(sqlStatementSelectRCStopCount);
                stmt3 = con.prepareStatement(sqlStatementUpdateStop);
                // check routecontrol einbinden
                stmt4 = con.prepareStatement(sqlStatementCheckRouteControl);
                // scrutinystatus der routecontrol auf 30 setzen
                stmt5 = con.prepareStatement(sqlStatementUpdateRouteControl);

                stmt2.setLong(1, dv.getID());
                rs = stmt2.executeQuery();
                while (rs.next()) {
                    // Only stops left with no unapproved variation are approved; the route control
                    // check then runs for that stop's route control.
                    if (rs.getInt(3) == 0) {
                        long routeControlID = rs.getLong(1);
                        long stopID = rs.getLong(2);
                        // stop auf 30 setzen
                        stmt3.setLong(1, stopID);
                        stmt3.executeUpdate();
                        // check auf routecontrol
                        stmt4.setLong(1, routeControlID);
                        // A row returned by the check means the route control can be approved.
                        rs2 = stmt4.executeQuery();
                        while (rs2.next()) {
                            stmt5.setLong(1, routeControlID);
                            stmt5.executeUpdate();
                        }
                    }
                }

            }
            catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
            finally {

                DbUtils.close(rs, stmt2);
                DbUtils.close(rs2);
                DbUtils.close(stmt);
                DbUtils.close(stmt3);
                DbUtils.close(stmt4);
                DbUtils.close(stmt5);
            }
        }

    }

    /**
     * Holt den ScrutinyExcludeCheckDV Code fuer einen Kunden
     * @param trans Transaktion
     * @param distributionPointID Distributionpoint ID der DV
     * @return ScrutinyExcludeCheckDV Code des Kunden, 0 falls keiner gefunden
     * @throws ServerArchipelException
     */
    private int getCustomerScrutinyExcludeCheckDV(Transaction trans, long distributionPointID) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement;
        int result = 0;

        try {

            // Goes from distribution point to department to customer. Returns 0 when no row is
            // found or on error.
            sqlStatement =
                    "SELECT C.SCRUTINYEXCLUDECHECKDV " +
                            "FROM DISTRIBUTIONPOINT DP, DEPARTMENT DT, CUSTOMER C " +
                            "WHERE DP.DEPARTMENT_ID= DT.DEPARTMENT_ID " +
                            "AND DT.CUSTOMER_ID = C.CUSTOMER_ID " +
                            "AND DP.DISTRIBUTIONPOINT_ID = ?";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, distributionPointID);

            rs = stmt.executeQuery();
            if (rs.next()){
                result = rs.getInt(1);
            }

        }
        catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
        finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }

    /*
     * Gibt's zu dem vom Lieferdatum her passenden Bagtag ueberhaupt irgendwelche verarbeiteten DVs mit Origin 1
     */
    @Override
    public boolean areProcessedSoilForBagTag(Transaction trans, final long distributionPointID, final Date bagTagPlannedDeliveryDate)
            throws ServerArchipelException {

        Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;

        String sqlStatement;
        boolean processedDV = false;

        try {
            // Counts processed origin-1 variations at the distribution point on the bag tag's
            // planned delivery date.
            sqlStatement =
                    "SELECT COUNT(DV.DELIVERYVARIATIONS_ID) " +
                            "FROM DELIVERYVARIATIONS DV " +
                            "WHERE DV.PROCESSED = ? AND DV.ORIGIN = ? " +
                            "AND DV.DISTRIBUTIONPOINT_ID = ? AND DV.DELIVERYDATE = ?";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setString(1, "Y");
            stmt.setInt(2, 1);
            stmt.setLong(3, distributionPointID);
            stmt.setDate(4, bagTagPlannedDeliveryDate);
            rs = stmt.executeQuery();

            al = new ArrayList(rs.getFetchSize());

            // COUNT always returns one row, so the result of next() is not checked.
            rs.next();

            processedDV = rs.getInt(1) > 0;
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }

        return processedDV;
    }

    /**
     * Sets the initial scrutiny status. Without the module it is 0. It is 10 when checkForScrutiny
     * rules the check out, and 11 when the check applies and no status was set. A non-zero preset
     * status is kept in that last case. Example: module present, customer flag 0, reason code flag
     * 'N', status 0 gives 11.
     */
    @Override
    protected void actionsBeforeCreatePO(Transaction trans, final DeliveryVariations obj) throws ServerArchipelException {

        DeliveryVariations dv = obj;
        boolean checkScrutiny = false;

        if (hasScrutiny()) {
            try {
                checkScrutiny = checkForScrutiny(trans, dv.getDistributionPoint().getID(), (dv.getReasonCode() != null) ? dv.getReasonCode().getID() : -1);
            }
            catch (ServerArchipelException e) {
                ExceptionHandlerServer.handle(e);
            }
        }

        // hasScrutiny is asked again here, so a result differing from the first call would choose
        // the branch on its own.
        if (!hasScrutiny()) {
            dv.setScrutinyStatus(0);
        }
        else if (!checkScrutiny) {
            dv.setScrutinyStatus(10);
        }
        else if (dv.getScrutinyStatus() == 0) {
            dv.setScrutinyStatus(11);
        }

        // Wenn PreCharge gesetzt wird, soil den gleichen AdjustmentReason haben wie ReasonCode,
        // falls kein anderer eingegeben wurde
        if ( dv.isUpdateRentQty() && dv.getAdjustmentReason() == null ) {
            dv.setAdjustmentReason(dv.getReasonCode());
        }
    }

    /**
     * On store the scrutiny status is left as it is; only the adjustment reason default is
     * applied.
     */
    @Override
    protected void actionsBeforeStorePO(Transaction trans, final DeliveryVariations obj) throws ServerArchipelException {

        final DeliveryVariations dv = obj;

        // Wenn PreCharge gesetzt wird, soil den gleichen AdjustmentReason haben wie ReasonCode,
        // falls kein anderer eingegeben wurde
        if ( dv.isUpdateRentQty() && dv.getAdjustmentReason() == null ) {
            dv.setAdjustmentReason(dv.getReasonCode());
        }
    }

    /**
     * updateDeliveryVariationsForLoadOptimizer
     * Updates the DeliveryVariations which match the one with the given ID
     * (delivery date, delivery scheme, user and timestamp)
     * @param trans
     * @param deliveryDate
     * @param deliverySchemeID
     * @param deliveryVariationsID
     * @throws ServerArchipelException
     */
    @Override
    public void updateDeliveryVariationsForLoadOptimizer(Transaction trans, Date deliveryDate, long deliverySchemeID, long deliveryVariationsID)
            throws ServerArchipelException {


        Connection con = trans.getConnection();

        PreparedStatement stmt = null;

        try {

            // Moves the given variation, and every open twin (no packing note, unprocessed) equal
            // to it in all key columns with NULLs matching NULLs, to the new delivery date and
            // scheme. The given row itself is moved only if it is open too, because it must also
            // match as dv.
            final String sqlStatement =
                    " update deliveryvariations dv3\n" +
                                "          set dv3.deliverydate = ?, dv3.deliveryscheme_id = ?, dv3.systemuser_id = ?, dv3.timestamp = ?\n"+
                                "          where dv3.deliveryvariations_id in (\n"+
                                "                    select dv.deliveryvariations_id from deliveryvariations dv,deliveryvariations dv2\n"+
                                "                    where DV.PRODUCT_ID = dv2.product_id\n"+
                                "                    and DV.SIZEDEFINITION_ID = dv2.sizedefinition_id\n"+
                                "                    and DV.FINISHINGMETHOD_ID = dv2.finishingmethod_id\n"+
                                "                    and DV.Distributionpoint_Id = dv2.distributionpoint_id\n"+
                                "                    and NVL(DV.PACKINGNOTE_ID, 0) = 0\n"+
                                "                    and DV.PROCESSED = 'N'\n"+
                                "                    and dv2.deliverydate=DV.DELIVERYDATE\n"+
                                "                    and DV.ORIGIN=dv2.origin\n"+
                                "                    and DV.UPDATERENTQTY=dv2.updaterentqty\n"+
                                "                    and DV.SOILCOUNTSUBTYPE = dv2.soilcountsubtype\n"+
                                "                    and ( DV.WEBORDERLINE_ID=dv2.weborderline_id or ( nvl(dv2.weborderline_id,0)=0 and nvl(DV.WEBORDERLINE_ID,0)=0 ))\n"+
                                "                    and ( DV.REFERENCE=dv2.reference or ( dv.reference is null and dv2.reference is null ))\n"+
                                "                    and ( DV.REASONCODE_ID=dv2.reasoncode_id or ( nvl(dv2.reasoncode_id,0)=0 and nvl(dv.reasoncode_id,0)=0 ))\n"+
                                "                    and ( DV.ADJUSTMENTREASON_ID=dv2.adjustmentreason_id or ( nvl(dv2.adjustmentreason_id,0)=0 and nvl(dv.adjustmentreason_id,0)=0 ))\n"+
                                "                    and ( DV.ENDDATE=dv2.enddate or ( dv2.enddate is null and dv.enddate is null ))\n"+
                                "                    and ( DV.CHARGESTARTDATE=dv2.chargestartdate or ( dv2.chargestartdate is null and dv.chargestartdate is null ))\n"+
                                "                    and ( DV.SOILCOUNTDATE=dv2.soilcountdate or ( dv2.soilcountdate is null and dv.soilcountdate is null ))\n"+
                                "                    and DV.FIXEDAMOUNT=dv2.fixedamount\n"+
                                "                    and DV.scrutinystatus=dv2.scrutinystatus \n" +
                                "                    and dv2.deliveryvariations_id=? \n"+
                                "           )";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;

            stmt.setDate(idx++, deliveryDate);

            // A scheme ID of 0 or less clears the scheme.
            if(deliverySchemeID>0){
                stmt.setLong(idx++, deliverySchemeID);
            }else{
                stmt.setNull(idx++, Types.NUMERIC);
            }


            // The user comes from the session profile.
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(idx++, deliveryVariationsID);


            stmt.executeUpdate();
        }
        catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
        finally {
            DbUtils.close(stmt);


        }

    }

    /**
    * Returns the delivery date of the cause note.
    * @param trans
    * @param deliveryVarID
    * @return java.sql.Date
    * @throws ServerArchipelException
    */
    @Override
    public java.sql.Date getCauseNoteDeliveryDate(Transaction trans, final long deliveryVarID)
                     throws ServerArchipelException {

       // Returns null when the variation has no cause note, does not exist, or the query fails.
       Connection con = trans.getConnection();

       PreparedStatement stmt = null;
       ResultSet rs = null;
       java.sql.Date result;

       try{
           // The inner join on CAUSENOTE_ID returns no row when the cause note is NULL.
           String sqlStatement =
               "SELECT PN.DELIVERYDATE " +
               "FROM PACKINGNOTE PN, DELIVERYVARIATIONS DV " +
               "WHERE PN.PACKINGNOTE_ID = DV.CAUSENOTE_ID " +
               "AND DV.DELIVERYVARIATIONS_ID = ? ";

           stmt = con.prepareStatement(sqlStatement);

           stmt.setLong(1, deliveryVarID);

           rs = stmt.executeQuery();

           if (!rs.next()) {
              return null;
           }

           result = rs.getDate(1);

       }
       catch (Exception e) {
           ExceptionHandlerServer.handle(e);
           return null;
       }
       finally {
           DbUtils.close(rs, stmt);
       }

       return result;
   }

   /**
    * getQuantityOutstandingDeliveryVariationsPerDP
    * @param trans
    * @param distributionPointID
    * @param productID
    * @param sizeID
    * @param finishingID
    * @param startDate
    * @param endDate
    * @param origin
    * @return
    * @throws ServerArchipelException
    */
    @Override
    public int getQuantityOutstandingDeliveryVariationsPerDP(Transaction trans, long distributionPointID, long productID, long sizeID, long finishingID, Date startDate, Date endDate,  int origin)
    throws ServerArchipelException {

        Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // Same sum as getQuantityOutstandingDeliveryVariations, but for one distribution
            // point. A NULL sum reads as 0.
            String sqlStatement =
                    "select sum(dv.amount) " +
                            " from deliveryvariations dv " +
                            " where dv.distributionpoint_id = ? " +
                            " and dv.product_id = ? " +
                            " and dv.sizedefinition_id = ? " +
                            " and dv.finishingmethod_id = ? " +
                            " and dv.deliverydate >= ? " +
                            " and dv.deliverydate <= ? " +
                            " and dv.processed = 'N' " +
                            "and nvl(dv.packingnote_id, 0) = 0 " ;

                   // An origin of 0 or less adds neither the condition nor the bind.
                   if (origin >0)
                       sqlStatement += " and dv.origin = ? " ;

            int i = 1;
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(i++, distributionPointID);
            stmt.setLong(i++, productID);
            stmt.setLong(i++, sizeID);
            stmt.setLong(i++, finishingID);
            stmt.setDate(i++, startDate);
            stmt.setDate(i++, endDate);

            if (origin >0)
                stmt.setLong(i++, origin);

            rs = stmt.executeQuery();

            if (!rs.next()) {
                 return 0;
            }

            return rs.getInt(1);

       }
       catch (Exception e) {
            ExceptionHandlerServer.handle(e);
       }
       finally {
            DbUtils.close(rs, stmt);
       }
       return 0;
    }

    /**
     * @param trans
     * @param ccd
     * @return integer
     * @throws ServerArchipelException
     */
    @Override
    public int getAmountForAddToCCDPackingNoteLinesCGP(Transaction trans, final CleanCountDelivery ccd)
    throws ServerArchipelException {

        // Sums open origin-1 variations for the delivery's distribution point, exact delivery date
        // and item.
        Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement;
        int amount = 0;

        try {
            sqlStatement =
                    "select sum(a.amount) " +
                            "from deliveryvariations a " +
                            " where a.distributionpoint_id = ? " +
                            "and nvl(a.packingnote_id, 0) = 0 " +
                            "and a.deliverydate = ? " +
                            "and a.product_id = ? " +
                            "and a.sizedefinition_id = ? " +
                            "and a.finishingmethod_id = ? " +
                            "and a.processed = 'N' " +
                            "and a.origin = ? ";

            // A cleanroom batch on the delivery adds a batch filter. Without one, rows of any
            // batch, or of none, match.
            if (ccd.getCleanroomBatch() != null) {
                  sqlStatement += " and a.CLEANROOMBATCH_ID = ?";
            }

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setLong(idx++, ccd.getDistributionPoint().getID());
            stmt.setDate(idx++, ccd.getDeliveryDate());
            stmt.setLong(idx++, ccd.getProduct().getID());
            stmt.setLong(idx++, ccd.getSizeDefinition().getID());
            stmt.setLong(idx++, ccd.getFinishingMethod().getID());
            stmt.setLong(idx++, 1L);

            if (ccd.getCleanroomBatch() != null) {
                  stmt.setLong(idx++, ccd.getCleanroomBatch().getID());
            }

            rs = stmt.executeQuery();
            if (rs.next()){
                amount = rs.getInt(1);
            }
        }
        catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return amount;
    }

    /**
     * @param trans
     * @param ccd
     * @param packingNoteID
     * @throws ServerArchipelException
     */
    @Override
    public void updateDVForCleanCountDeliveriesCGP(Transaction trans, final CleanCountDelivery ccd, final long packingNoteID)
    throws ServerArchipelException {

       // Attaches the set of rows summed by getAmountForAddToCCDPackingNoteLinesCGP to the packing
       // note and marks them processed. The two methods must keep identical conditions for the sum
       // to match the rows moved.
       Connection con = trans.getConnection();

       PreparedStatement stmt = null;
       String sqlStatement;

       try {
           // Origin 1 is bound at the same position as in the summing query.
           sqlStatement =
                   "update deliveryvariations a " +
                           "set a.packingnote_id = ?, a.processed = 'Y',  a.systemuser_id = ?, a.timestamp = ? " +
                           "where a.distributionpoint_id = ? " +
                           "and nvl(a.packingnote_id, 0) = 0 " +
                           "and a.deliverydate = ? " +
                           "and a.product_id = ? " +
                           "and a.sizedefinition_id = ? " +
                           "and a.finishingmethod_id = ? " +
                           "and a.processed = 'N' "  +
                           "and a.origin = ? ";

           if (ccd.getCleanroomBatch() != null) {
               sqlStatement += " and a.cleanroombatch_id = ?";
           }

           stmt = con.prepareStatement(sqlStatement);

           int idx = 1;
           stmt.setLong(idx++, packingNoteID);
           stmt.setLong(idx++, trans.getSysUserID());
           stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
           stmt.setLong(idx++, ccd.getDistributionPoint().getID());
           stmt.setDate(idx++, ccd.getDeliveryDate());
           stmt.setLong(idx++, ccd.getProduct().getID());
           stmt.setLong(idx++, ccd.getSizeDefinition().getID());
           stmt.setLong(idx++, ccd.getFinishingMethod().getID());
           stmt.setLong(idx++, 1L);

           if (ccd.getCleanroomBatch() != null) {
               stmt.setLong(idx++, ccd.getCleanroomBatch().getID());
           }

           stmt.executeUpdate();
    }
    catch (Exception ex) {
           ExceptionHandlerServer.handle(ex);
    }
    finally {
           DbUtils.close(stmt);
    }
  }

    /**
     * Sets the price list entry's rent business unit to the packing note's processing business
     * unit when none is set and the customer has more than one row with a process business unit
     * for the product's activity. Example: two such rows give an update; one gives none. Only the
     * database row changes, not plpc.
     */
    @Override
    public void updateRentBusinessUnitFromPLPC(Transaction trans, ProductListPerCustomer plpc,
            long packingNoteProcessingBuID) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int numberOfProcessBU = 0;

        try {
            // An entry that already has a rent business unit is left untouched.
            if (plpc.getRentBusinessUnit() != null) {
                return;
            }

            String sqlStatement = " select count(ca.processbusinessunit_id)" +
                    " from customeractivities ca" + " where ca.customer_id = ? " +
                    " and ca.activity_id = (select pg.activity_id from product pro, productgroup pg where pro.product_id = ? and pro.productgroup_id = pg.productgroup_id) ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plpc.getCustomer().getID());
            stmt.setLong(2, plpc.getProduct().getID());
            rs = stmt.executeQuery();

            if (rs.next()) {
                numberOfProcessBU = rs.getInt(1);
            }

            if (rs != null) {
                rs.close();
            }
            DbUtils.close(stmt);

            // The inner null test repeats the early return above, so it is always true at this
            // point.
            if (numberOfProcessBU > 1) {
                if (plpc.getRentBusinessUnit() == null) {
                    sqlStatement = " update productlistpercustomer plpc \n" + " set plpc.rentbusinessunit_id = ? \n"
                            + " where plpc.productlistpercustomer_id = ? ";

                    stmt = con.prepareStatement(sqlStatement);
                    stmt.setLong(1, packingNoteProcessingBuID);
                    stmt.setLong(2, plpc.getID());
                    stmt.executeUpdate();
                }
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * For the given packing notes, finds lines whose summed variation amounts, leaving out origin
     * 7, exceed the to-be-delivered amount plus the standard amount. It then logs how the largest
     * variations would be reduced; no row is written. Returns at once for an empty list.
     */
    @Override
    public void verifyIfAnySplitedDvISNotMatching(Transaction trans, ArrayList pns) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmt2 = null;
        ResultSet rs = null;
        ResultSet rs2 = null;
        DeliveryVariations dv = null;
        try {
            StringBuffer inClause = new StringBuffer();

            if (pns.size() <= 0) {
                return;
            }
            // One placeholder per packing note: three notes give ?,?,?.
            inClause.append("?");
            for (int i = 1; i < pns.size(); i++)
                inClause.append(",?");

            String sqlStatement = " select pnl.packingnoteline_id, pnl.deliveredamount,pnl.product_id,\n"
                    + "       pnl.tobedeliveredamount, SUM(DV.AMOUNT), SUM(PNL.STANDARDAMOUNT),\n"
                    + "       pn.notenumber,\n" + "       pn.status_id, \n" + "       pn.deliverydate\n"
                    + "  from deliveryvariations dv, packingnote pn, packingnoteline pnl\n"
                    + " where dv.packingnote_id = pn.packingnote_id\n"
                    + "   and pnl.product_id = dv.product_id\n"
                    + "   and pnl.sizedefinition_id = dv.sizedefinition_id\n"
                    + "   and pnl.packingnote_id = pn.packingnote_id \n"
                    + ""
                    + "   and dv.origin !=  \n"
                    + 7
                    + "   and pn.packingnote_id in ("
                    + inClause.toString()
                    + ") "
                    + "\n"
                    + " group by pnl.deliveredamount,pnl.tobedeliveredamount, PNL.STANDARDAMOUNT, \n"
                    + "          pn.timestamp, pnl.product_id,\n"
                    + "          pnl.packingnoteline_id,\n"
                    + "          pn.notenumber,\n" + "          pn.status_id, \n" + "          pn.deliverydate\n"
                    + "having SUM(dv.amount) > pnl.tobedeliveredamount + PNL.STANDARDAMOUNT\n"
                    + " order by pn.timestamp desc\n ";

            // Lists the variations behind one line, largest amount first.
            String sql2 = "select dv.deliveryvariations_id \n" + "  from deliveryvariations dv, packingnote pn, packingnoteline pnl\n"
                    + " where dv.packingnote_id = pn.packingnote_id\n"
                    + "   and pnl.product_id = dv.product_id\n"
                    + "   and pnl.sizedefinition_id = dv.sizedefinition_id\n"
                    + "   and pnl.packingnote_id = pn.packingnote_id\n"
                    + "   and pnl.packingnoteline_id in (?) \n"
                    + " order by dv.amount desc";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;

            for (Iterator it = pns.iterator(); it.hasNext();) {
                PackingNote pn = (PackingNote) it.next();
                stmt.setLong(idx++, pn.getID());
            }

            rs = stmt.executeQuery();
            while (rs.next()) {
                long pnlId = rs.getLong(1);
                int toBeDeliveredAmount = rs.getInt(4);
                int standardAmount = rs.getInt(6);

                // The excess of the variation total over the line. Example: total 12,
                // to-be-delivered 8 and column six 2 give diff 2. A first variation of 5 is logged
                // as reduced to 3, and the loop stops.
                int diff = (rs.getInt(5) - rs.getInt(4) - rs.getInt(6));

                // A statement is prepared for each line and closed at the end of its iteration.
                stmt2 = con.prepareStatement(sql2);
                stmt2.setLong(1, pnlId);
                if (diff > 0) {
                    rs2 = stmt2.executeQuery();

                    while (rs2.next()) {
                        DeliveryVariations dvToUpdate = new DeliveryVariations(rs2.getLong(1));
                        load(trans, dvToUpdate);

                        if (dvToUpdate.getAmount() - diff > 0) {
                            int amount = dvToUpdate.getAmount() - diff;
                            ExceptionHandlerServer.addToLogOnly("Update deliveryvariation due to wrong split up : "
                                    + dvToUpdate.getID() + " , packingnoteLineID : " + pnlId + " , oldAmount = "
                                    + dvToUpdate.getAmount() + " ,newAmount = " + amount);
                            break;
                        } else {
                            diff = dvToUpdate.getAmount() - diff;
                            ExceptionHandlerServer.addToLogOnly("Update deliveryvariation due to wrong split up : "
                                    + dvToUpdate.getID() + " , packingnoteLineID : " + pnlId + " , oldAmount = "
                                    + dvToUpdate.getAmount() + " ,newAmount = 0 ");
                        }
                    }

                }

                if (rs2 != null) {
                    rs2.close();
                }
                if (stmt2 != null) {
                    stmt2.close();
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
            DbUtils.close(rs2, stmt2);
        }
    }

    /**
     * Returns the lowest-ID packing note in status code 10 for the distribution point, date and
     * processing business unit, as allowed by the deliver-to mapping in ordeliverbusinessunit.
     * With INTERNALCALC the internal business unit must match too. Returns 0 when none matches or
     * on error.
     */
    @Override
    public long getPNForAddToExisting(Transaction trans, long distributionPointID,
            long buID, long internalBUID, Date deliveryDate) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long packingNoteID = 0;
        try {
            boolean hasInternalCalc = AppServer.getInstance().hasModule("INTERNALCALC");

            // A NULL mapped plant department accepts any packing note whose own plant department
            // is set.
            String sqlStatement = " select pn.packingnote_id, pn.notenumber, pn.plantdepartment_id\n"
                + "  from packingnote pn, ordeliverbusinessunit orbu\n"
                + " where pn.processbusinessunit_id = orbu.delivertobusinessunit_id\n"
                + (hasInternalCalc ? "   and pn.internalprocessingbu_id = orbu.orbusinessunit_id"
                + " and pn.internalprocessingbu_id= ? \n" : "")
                + "   and pn.processbusinessunit_id = ?\n"
                + "   and pn.distributionpoint_id = ?\n"
                + "   and pn.deliverydate = ?\n"
                + "   and pn.status_id = ?\n"
                + "   and pn.plantdepartment_id = nvl(orbu.orplantdepartment_id, pn.plantdepartment_id)"
                + " order by pn.packingnote_id asc";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;

            if (hasInternalCalc) {
                stmt.setLong(idx++, internalBUID);
            }
            stmt.setLong(idx++, buID);
            stmt.setLong(idx++, distributionPointID);
            stmt.setDate(idx++, deliveryDate);
            // The status ID of code 10 in the session locale is the last bind.
            stmt.setLong(idx++, AppServer.getInstance().getStatusID("PN", "10", getSession().getLocale()));

            rs = stmt.executeQuery();

            if (rs.next()) {
                packingNoteID = rs.getLong(1);
            }

        } catch (Exception ex) {

            ExceptionHandlerServer.handle(ex);

        } finally {

            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
        return packingNoteID;
    }

    /**
     * Moves processed variations on the stop's packing notes to the new date with a single update.
     * If that clashes with a unique or primary key, the affected IDs are selected and moved one at
     * a time, and clashing rows are merged into their twins.
     */
    @Override
    public void updateProcessedDeliveryVariationsForMoveStop(Transaction trans, long stopID,
            Date deliveryDate) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatument = null;
        int idx = 1;
        try {
            sqlStatument = " update deliveryvariations dv\n"
                    + "    set dv.deliverydate = ?,\n"
                    + "\t       dv.systemuser_id = ?,\n"
                    + "\t       dv.timestamp = ? \n"
                    + "  where dv.processed = ?\n"
                    + "    and dv.packingnote_id in (select pn.packingnote_id\n"
                    + "\t\t\t\t\t\t\t                   from packingnote pn\n"
                    + "\t\t\t\t\t\t\t                  where pn.stop_id = ?) ";

            stmt = con.prepareStatement(sqlStatument);

            idx = 1;
            stmt.setDate(idx++, deliveryDate);
            stmt.setLong(idx++, trans.getSysUserID());
            stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            stmt.setString(idx++, "Y");
            stmt.setLong(idx++, stopID);
            stmt.executeUpdate();
        }
        catch (SQLException sqle) {
            // Only key clashes lead to the row-by-row path; other SQL errors go to the handler.
            if (sqle.getErrorCode() == ExceptionHandlerServer.DUP_VAL_ON_INDEX ||
                sqle.getErrorCode() == ExceptionHandlerServer.PRIMARY_KEY_VIOLATED) {
                try {
                    DbUtils.close(stmt);
                    sqlStatument = " select dv.deliveryvariations_id\n" + "   from deliveryvariations dv\n"
                            + "  where dv.processed = ?\n"
                            + "    and dv.packingnote_id in (select pn.packingnote_id\n"
                            + "                                from packingnote pn\n"
                            + "                               where pn.stop_id = ?) ";

                    stmt = con.prepareStatement(sqlStatument);
                    idx = 1;
                    stmt.setString(idx++, "Y");
                    stmt.setLong(idx++, stopID);
                    rs = stmt.executeQuery();
                    updateDeliveryDateWithAddAmount(trans, rs, deliveryDate);
                }
                catch (Exception ex1) {
                    ExceptionHandlerServer.handle(ex1);
                }
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex1) {
                ExceptionHandlerServer.handle(ex1);
            }
        }

    }

    /**
     * Same move for unprocessed variations other than origin 3 on the old date at the stop's
     * distribution points. These are the points of the stop's delivery point or, when the stop has
     * none, every point of the stop's customer.
     */
    @Override
    public void updateNotProcessedDeliveryVariationsForMoveStop(Transaction trans, long stopID,
            Date newDeliveryDate, Date oldDeliveryDate) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatument = null;
        int idx = 1;

        try {

            sqlStatument = " update deliveryvariations dv\n" + "    set dv.deliverydate = ?,\n"
                    + "        dv.systemuser_id = ?,\n" + "        dv.timestamp = ? \n"
                    + "  where dv.processed = ?\n"
                    + "    and dv.origin <> ?\n"
                    + "    and dv.deliverydate = ?\n"
                    + "    and dv.distributionpoint_id in\n"
                    + "       (select dp.distributionpoint_id\n"
                    + "          from distributionpoint dp, department d, stop s\n"
                    + "         where s.stop_id = ?\n"
                    + "           and d.department_id = dp.department_id\n"
                    + "           and ((s.deliverypoint_id is null and s.customer_link_id = d.customer_id) \n"
                    + "                or\n"
                    + "                (s.deliverypoint_id = dp.deliverypoint_id))) ";

            stmt = con.prepareStatement(sqlStatument);
            idx = 1;
            stmt.setDate(idx++, newDeliveryDate);
            stmt.setLong(idx++, trans.getSysUserID());
            stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            stmt.setString(idx++, "N");
            // Origin 3 rows keep their date.
            stmt.setInt(idx++, 3);
            stmt.setDate(idx++, oldDeliveryDate);
            stmt.setLong(idx++, stopID);
            stmt.executeUpdate();
        }
        catch (SQLException sqle) {
            // On a key clash the same rows are selected and handed to
            // updateDeliveryDateWithAddAmount.
            if (sqle.getErrorCode() == ExceptionHandlerServer.DUP_VAL_ON_INDEX ||
                sqle.getErrorCode() == ExceptionHandlerServer.PRIMARY_KEY_VIOLATED) {
                try {
                    DbUtils.close(stmt);
                    sqlStatument = " select dv.deliveryvariations_id\n"
                            + "   from deliveryvariations dv\n"
                            + "  where dv.processed = ?\n"
                            + "    and dv.origin <> ?\n"
                            + "    and dv.deliverydate = ?\n"
                            + "    and dv.distributionpoint_id in\n"
                            + "       (select dp.distributionpoint_id\n"
                            + "          from distributionpoint dp, department d, stop s\n"
                            + "         where s.stop_id = ?\n"
                            + "           and d.department_id = dp.department_id\n"
                            + "           and ((s.deliverypoint_id is null and s.customer_link_id = d.customer_id) \n"
                            + "                or\n"
                            + "                (s.deliverypoint_id = dp.deliverypoint_id))) ";

                    stmt = con.prepareStatement(sqlStatument);
                    idx = 1;
                    stmt.setString(idx++, "N");
                    stmt.setInt(idx++, 3);
                    stmt.setDate(idx++, oldDeliveryDate);
                    stmt.setLong(idx++, stopID);
                    rs = stmt.executeQuery();
                    updateDeliveryDateWithAddAmount(trans, rs, newDeliveryDate);
                }
                catch (Exception ex1) {
                    ExceptionHandlerServer.handle(ex1);
                }
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    
    /**
     * Updates delivery dates of delivery variations with rs ids; on a unique clash the amount
     * is added to the duplicate and the row removed.
     */
    private void updateDeliveryDateWithAddAmount(Transaction trans, ResultSet rs, Date deliveryDate) throws ServerArchipelException {
    	// A null result set does nothing; otherwise the result set is consumed but not closed
    	// here.
    	if (rs == null) {
            return;
    	}
    	try {    		
			while (rs.next()) {				
				long id = rs.getLong(1);
				try {
					// On a unique clash the row is loaded, its twin at the new date is searched
					// excluding this row, the amount is added to the twin and this row is removed.
					// Without a twin the row keeps its old date.
					updateColumn(trans, "deliveryvariations", "deliverydate", id, deliveryDate);
				} catch (UniqueConstrainedException ex) {					
                    DeliveryVariations var = new DeliveryVariations(id);
                    loadInfo(trans, var);
                    
                    // look up the delivery variation that already holds the unique index values
                    DeliveryVariations duplicateDV = getDeliveryVariationsByUniqueIndex(trans,
                    		var.getDistributionPoint().getID(),
                    		var.getProduct().getID(), // product
                    		var.getSizeDefinition().getID(), // size
                    		var.getFinishingMethod().getID(),   // process
                    		var.getPackingNote() != null ? var.getPackingNote().getID() : -1,
                			var.isProcessed(),
                			deliveryDate,
                			var.getOrigin(),                			
                			var.getCauseNote() == null ? -1 : var.getCauseNote().getID(),
                			var.isUpdateRentQty(),
                			var.getSoilCountSubType(),
                			var.getReference(),
                			var.getWebOrderLine() != null ? var.getWebOrderLine().getID() : -1,
                			var.getID(),
                			var.getReasonCode() != null ? var.getReasonCode().getID() : -1,
                			var.getAdjustmentReason() != null ? var.getAdjustmentReason().getID() : -1);
                    
                    // The twin is stored before the row is removed.
                    if (duplicateDV != null) {
						duplicateDV.setAmount(duplicateDV.getAmount() + var.getAmount());
						store(trans, duplicateDV);
						remove(trans, var.getID());
					} 
				}
			}		
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}  
    }

    
    /**
     * Updates status of dvs with rs ids; on a unique clash the amount is added to the
     * duplicate and the row removed.
     */
	private void updateProcessedWithAddAmount(Transaction trans, ResultSet rs, String processed) throws ServerArchipelException {
		// Same merge as for delivery dates, except that the twin is searched with the new
		// processed flag, where 'Y' means processed.
		if (rs == null) {
			return;
		}
		try {
			while (rs.next()) {
				long id = rs.getLong(1);
				try {
					updateColumn(trans, "deliveryvariations", "processed",
							id, processed);
				} catch (UniqueConstrainedException ex) {
					// look up the delivery variation that already holds the unique index values
					DeliveryVariations var = new DeliveryVariations(id);
					loadInfo(trans, var);
					
					DeliveryVariations duplicateDV = getDeliveryVariationsByUniqueIndex(trans,
							var.getDistributionPoint().getID(),
							var.getProduct().getID(), // product
							var.getSizeDefinition().getID(), // size
							var.getFinishingMethod().getID(), // process
							var.getPackingNote() != null ? var.getPackingNote().getID() : -1,
							("Y".equals(processed)), 
							var.getDeliveryDate(),
							var.getOrigin(),                			
							var.getCauseNote() == null ? -1 : var.getCauseNote().getID(),
							var.isUpdateRentQty(),
							var.getSoilCountSubType(), var.getReference(),
							var.getWebOrderLine() != null ? var.getWebOrderLine().getID() : -1,
							var.getID(), var.getReasonCode() != null ? var.getReasonCode().getID() : -1,
							var.getAdjustmentReason() != null ? var.getAdjustmentReason().getID() : -1);
					if (duplicateDV != null) {
						duplicateDV.setAmount(duplicateDV.getAmount() + var.getAmount());
						store(trans, duplicateDV);
						remove(trans, var.getID());
					} 
				}
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
	}

    /**
     * Returns true when the packing note has any variation with a negative amount.
     */
    @Override
    public boolean isNegativeDeliveryVariationLinkedToPN(Transaction trans, long pnID) throws ServerArchipelException {
        boolean result = false;
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select 1 from Deliveryvariations dv where dv.packingnote_id =  ? and dv.amount < ?";

            int i = 1;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(i++, pnID);
            stmt.setLong(i++, 0);
            rs = stmt.executeQuery();
            if (rs.next()) {
                result = true;
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Finds the unprocessed origin-6 variation for the item and date and loads it in full. Returns
     * null when there is none.
     */
    @Override
    public DeliveryVariations getDeliveryVariationsForIssuePool(Transaction trans, long dipID, long productID,
            long sizeID, long finishingID, Date deliveryDate) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        DeliveryVariations dv = null;

        try {
            String sqlStatement = " select dv.deliveryvariations_id, dv.processed "
                   + " \n  from deliveryvariations dv"
                   + " \n  where dv.distributionpoint_id = ?"
                   + " \n       and dv.product_id = ?"
                   + " \n       and dv.sizedefinition_id = ?"
                   + " \n       and dv.finishingmethod_id = ?"
                   + " \n       and dv.deliverydate = ?"
                   + " \n       and dv.origin = ?"
                   + " \n       and dv.processed = ? ";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, dipID);
            stmt.setLong(idx++, productID);
            stmt.setLong(idx++, sizeID);
            stmt.setLong(idx++, finishingID);
            stmt.setDate(idx++, deliveryDate);
            stmt.setInt(idx++, 6);
            stmt.setString(idx++, "N");

            rs = stmt.executeQuery();

            // Without a hit, null is returned at once.
            if (rs.next()) {
                dv = new DeliveryVariations(rs.getLong(1));
            } else {
                return dv;
            }
            loadInfo(trans, dv);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return dv;
    }

   @Override
   public ArrayList<DeliveryVariations> getNotProcessedDeliveryVariationsForConversion(Transaction trans, long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID, Date deliveryDate)
         throws ServerArchipelException {

      Connection con = trans.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      String sqlStatement = null;
      ArrayList<DeliveryVariations> result = new ArrayList<DeliveryVariations>();
      int idx = 1;

      try {
         // Lists open variations (unprocessed, any packing note) from deliveryDate on, leaving out
         // rows that update the rental quantity with an amount of 0 or less. Example: -3 with rent
         // flag 'Y' is skipped; -3 with 'N' is kept.
         sqlStatement = 
               " select dv.deliveryvariations_id, dv.origin, dv.deliverydate, dv.amount, dv.reference, dv.updaterentqty, dv.adjustmentreason_id, dv.reasoncode_id, dv.addtoexistingpn,\n"
                     + " \t\t\t dv.productconversioncpl_id, dv.causenote_id, dv.chargestartdate, dv.enddate, dv.fixedamount, dv.weborderline_id \n"
                     + "   from deliveryvariations dv\n" + "  where dv.processed = ?\n" + "    and (dv.updaterentqty <> ? or dv.amount > ?)\n"
                     + "    and dv.deliverydate >= ?\n" + "    and dv.distributionpoint_id = ?\n" + "     and dv.product_id = ?\n" + "    and dv.sizedefinition_id = ?\n"
                     + "    and dv.finishingmethod_id = ?\n";

         stmt = con.prepareStatement(sqlStatement);

         idx = 1;
         stmt.setString(idx++, "N");
         stmt.setString(idx++, "Y");
         stmt.setInt(idx++, 0);
         stmt.setDate(idx++, deliveryDate);
         stmt.setLong(idx++, distributionPointID);
         stmt.setLong(idx++, productID);
         stmt.setLong(idx++, sizeDefinitionID);
         stmt.setLong(idx++, finishingMethodID);
         
         rs = stmt.executeQuery();
         while(rs.next()) {
            idx = 1;
            DeliveryVariations dv = new DeliveryVariations(rs.getLong(idx++));
            dv.setOrigin(rs.getInt(idx++));
            dv.setDeliveryDate(rs.getDate(idx++));
            dv.setAmount(rs.getInt(idx++));
            dv.setReference(rs.getString(idx++));
            dv.setUpdateRentQty("Y".equals(rs.getString(idx++)));
            long id = rs.getLong(idx++);
            if (!rs.wasNull())
               dv.setAdjustmentReason(new ReasonCode(id));
            id = rs.getLong(idx++);
            if (!rs.wasNull())
               dv.setReasonCode(new ReasonCode(id));
            dv.setAddToExistingPN("Y".equals(rs.getString(idx++)));
            id = rs.getLong(idx++);
            if (!rs.wasNull())
               dv.setProductConversionCPL(new ProductConversionCPL(id));
            id = rs.getLong(idx++);
            if (!rs.wasNull())
               dv.setCauseNote(new PackingNote(id));
            dv.setChargeStartDate(rs.getDate(idx++));
            dv.setEndDate(rs.getDate(idx++));
            dv.setFixedAmount("Y".equals(rs.getString(idx++)));
            id = rs.getLong(idx++);
            if (!rs.wasNull())
               dv.setWebOrderLine(new WebOrderLine(id));
            result.add(dv);
         }
      } catch(Exception ex) {
         ExceptionHandlerServer.handle(ex);
     } finally { DbUtils.close(rs, stmt); }

      return result;
   }

 
   /**
    * Deletes every variation of the cleanroom batch, processed or not.
    */
   @Override
   public void deleteDeliveryVariations(Transaction trans, long cleanroomBatchID) throws ServerArchipelException {

      Connection con = trans.getConnection();
      PreparedStatement stmt = null;


      try {
         String sqlStatement = " DELETE FROM DELIVERYVARIATIONS DV  where DV.CLEANROOMBATCH_ID = ?";
         stmt = con.prepareStatement(sqlStatement);

         stmt.setLong(1, cleanroomBatchID);

         stmt.executeUpdate();
      } catch(Exception e) {
         ExceptionHandlerServer.handle(e);
      } finally {DbUtils.close(stmt); }

   }

   /**
    * Returns the earliest delivery date before the given one among the item's unprocessed negative
    * variations. Returns null when there is none, since MIN over no rows is NULL.
    */
   @Override
   public Date getOldestNegativeDeliveryVariationDate(Transaction trans, long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID,
         Date deliveryDate) throws ServerArchipelException {

      Connection con = trans.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      Date oldestNegativeDVDate = null;  


      try {
         String sqlStatement = 
                  " select min(DV.DELIVERYDATE) \n"
                  + "  from DELIVERYVARIATIONS DV \n"
                  + " where DV.PROCESSED = ? \n"
                  + "   and DV.DELIVERYDATE < ? \n"
                  + "   and DV.DISTRIBUTIONPOINT_ID = ? \n"
                  + "   and DV.PRODUCT_ID = ? \n"
                  + "   and DV.SIZEDEFINITION_ID = ? \n"
                  + "   and DV.FINISHINGMETHOD_ID = ? \n"
                  + "   and DV.AMOUNT < 0";
  
         stmt = con.prepareStatement(sqlStatement);


         int index = 1;
         stmt.setString(index++, "N");
         stmt.setDate(index++, deliveryDate);
         stmt.setLong(index++, distributionPointID);
         stmt.setLong(index++, productID);
         stmt.setLong(index++, sizeDefinitionID);
         stmt.setLong(index++, finishingMethodID);         
   
         rs = stmt.executeQuery();


         if(rs.next())
            oldestNegativeDVDate = rs.getDate(1);

      } catch(Exception e) {
         ExceptionHandlerServer.handle(e);
      } finally { DbUtils.close(rs, stmt); }

      return oldestNegativeDVDate;
   }

   /**
    * Sums unprocessed amounts with fromDate <= delivery date < toDate, with any packing note. A
    * NULL sum reads as 0.
    */
   @Override
   public long getAllDVAmountInInterval(Transaction trans, long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID, Date fromDate,
         Date toDate) throws ServerArchipelException {

      Connection con = trans.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      long amount = 0;
      
      try {
         String sqlStatement = 
               " select sum(DV.AMOUNT) \n" 
               + "   from DELIVERYVARIATIONS DV \n"
               + "  where DV.DELIVERYDATE < ? \n"
               + "    and DV.DELIVERYDATE >= ? \n" 
               + "    and DV.PROCESSED = ? \n" 
               + "    and DV.PRODUCT_ID = ? \n" 
               + "    and DV.SIZEDEFINITION_ID = ? \n" 
               + "    and DV.FINISHINGMETHOD_ID = ? \n"
               + "    and DV.DISTRIBUTIONPOINT_ID = ? ";

         stmt = con.prepareStatement(sqlStatement);

         int index = 1;
         // toDate is bound first because the upper-bound condition comes first in the text.
         stmt.setDate(index++, toDate);
         stmt.setDate(index++, fromDate);
         stmt.setString(index++, "N");
         stmt.setLong(index++, productID);
         stmt.setLong(index++, sizeDefinitionID);
         stmt.setLong(index++, finishingMethodID);
         stmt.setLong(index++, distributionPointID);

         rs = stmt.executeQuery();

         if(rs.next())
            amount = rs.getLong(1);

      } catch(Exception e) {
         ExceptionHandlerServer.handle(e);
      } finally { DbUtils.close(rs, stmt); }


      return amount;
   }

   /**
    * Returns false for an empty list; otherwise true when any variation sits on one of the packing
    * notes.
    */
   @Override
   public boolean doPackingNotesHaveDeliveryVariations(Transaction trans, List<Long> pnIDs) throws ServerArchipelException {

      if(pnIDs.isEmpty())
         return false;

      Connection con = trans.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      boolean result = true;

      try {
         // Three IDs give IN(?,?,?): one '?,' per ID, after which the trailing comma is cut.
         String sql = "SELECT 1 FROM deliveryvariations dv WHERE dv.packingnote_id IN(";
         StringBuffer sb = new StringBuffer(sql);
         pnIDs.stream().forEach(i -> sb.append("?,"));
         sb.setLength(sb.length()-1);
         sb.append(")");
         sql = sb.toString();

         stmt = con.prepareStatement(sql);

         int idx = 1;
         for(Long pnID : pnIDs) {
            stmt.setLong(idx++, pnID);
         }
         rs = stmt.executeQuery();

         // A failure handled in the catch leaves the initial true as the result.
         if(!rs.next())
            result = false;


      } catch(Exception e) {
         ExceptionHandlerServer.handle(e);
      } finally { DbUtils.close(rs, stmt); }

      return result;
   }
}
