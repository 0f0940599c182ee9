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

@Repository
public class PDDeliveryVariations
	extends PersistenceDelegate<DeliveryVariations>
	implements IPDDeliveryVariations
{
	private IPDProduct pdProduct;
	private IPDSizeDefinition pdSizeDefinition;
	private IPDFinishingMethod pdFinishingMethod;
	private IPDPackingNote pdPackingNote;
	private IPDReasonCode pdReasonCode;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDBusinessUnit pdBusinessUnit;
	
	public PDDeliveryVariations()
	{
		// Thirty-three placeholders, one per listed column. The order here must match the order in
		// which the create binding sets its values.
		CREATE = "insert into DELIVERYVARIATIONS (deliveryvariations_id, product_id, deliverydate, origin, amount, finishingmethod_id " +
					"\t, fixedamount, distributionpoint_id, packingnote_id, sizedefinition_id, reference, processed " +
					"\t, causenote_id, updaterentqty, adjustmentreason_id, systemuser_id, timestamp, enddate, soilcountsubtype, deliveryscheme_id, weborderline_id " +
					" , stockCountQty, normStockLevel, stockCountDate, plantDepartment_id, oldPlantDepartment_id, reasonCode_id, chargeStartDate, soilCountDate, scrutinystatus, addtoexistingpn " +
					" , productconversioncpl_id, cleanroombatch_id " +
					") values (" + getParams(33) + ")";
		// Parameter order is fixed by store(): the thirty-one plain columns first, then the soil
		// count date twice, then the id. Moving a column here means moving its binding in store()
		// too.
		STORE = "update DELIVERYVARIATIONS set product_id = ?, deliverydate = ?, origin = ?, amount = ?, " +
					" \tfinishingmethod_id = ?, fixedamount = ?, distributionpoint_id = ?, packingnote_id = ?, sizedefinition_id = ?, reference = ?, " +
					" \tprocessed = ?, causenote_id = ?, updaterentqty = ?, adjustmentreason_id = ?, systemuser_id = ?, timestamp = ?, enddate = ?, soilcountsubtype = ?, " +
					" deliveryscheme_id = ?, weborderline_id = ?, stockCountQty = ?, normStockLevel = ?, stockCountDate = ?, plantDepartment_id = ?, oldPlantDepartment_id = ?, " +
					" reasonCode_id = ?, chargeStartDate = ?, scrutinystatus = ?, addtoexistingpn = ?, productconversioncpl_id = ?, cleanroombatch_id = ?, " +
					" soilCountDate = (case when ? < soilCountDate then ? else soilCountDate end) " +
					"  where deliveryvariations_id = ?";
		REMOVE = "delete from DELIVERYVARIATIONS where deliveryvariations_id = ?";
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}
	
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
		// Flags are stored as 'Y'/'N' strings. The readers below compare against "Y", so any other
		// value reads back as false.
		stmt.setString(idx++, dv.isFixedAmount() ? "Y" : "N");
		stmt.setLong(idx++, dv.getDistributionPoint().getID());
		// Optional references are written as NUMERIC null, so the reading side can tell them apart
		// with wasNull().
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
		// Every store stamps the row with the server's current time and the calling user, whatever
		// values the object holds.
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
		// Bound twice because the CASE expression in STORE uses the new date once to compare and
		// once as the result.
		stmt.setDate(idx++, dv.getSoilCountDate());
		stmt.setDate(idx++, dv.getSoilCountDate());
		// The id goes last to fill the WHERE placeholder.
		stmt.setLong(idx++, obj.getID());

		// Zero rows means no row with this id exists any more. That is reported as NO_DATA_FOUND
		// rather than passing silently.
		int rows = stmt.executeUpdate();
		if (rows == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}	
	
	/**
	 * Returns the unprocessed delivery variations of a distribution point that are not yet on a
	 * packing note or cleanroom batch. They are locked for the caller's transaction in product,
	 * size and finishing order, and scrutiny filtering is applied afterwards in Java.
	 */
	@Override
	public ArrayList lockNotProcessedDeliveryVariations(final Transaction trans, 
			final long distributionPointID, final Date deliveryDate, 
			final String reference, final boolean noSoilCountDV)
		throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		
		Language lang = null;
		if (getSession().getCurrentLanguage() != null) {
			lang = getSession().getCurrentLanguage();
		}
		
		long currentBUId = getSession().getCurrentBusinessUnit().getID();
		
		String additionalWhere = "";
		boolean isCustomerBDE = AppServer.getInstance().getDatabaseCode() != null &&
				AppServer.getInstance().getDatabaseCode().equals("BDE");
		// If the setting cannot be read, the code falls back to true. The rental quantity
		// adjustment subquery is then left out and a constant 0 is selected in its place.
		boolean isAllowDelvarWithoutRQA = true;
		try {
			isAllowDelvarWithoutRQA = AppServer.getBooleanSettingValue("ALLOWDELVARWITHOUTRQA");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			isAllowDelvarWithoutRQA = true;
		}
		
		// Without scrutiny every row passes the status filter below. With scrutiny, the customer
		// setting of the distribution point decides.
		boolean excludeDVFromScrutiny = !hasScrutiny();
		try {
			if (hasScrutiny()) {
				excludeDVFromScrutiny = getCustomerScrutinyExcludeCheckDV(trans, distributionPointID) == 1;
			}
			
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

			// For the BDE database a row is left out only when all three hold: negative amount, an
			// adjustment reason set, and rent quantity update 'Y'.
			if (isCustomerBDE) {
				sqlStatement += "  (DV.AMOUNT >= 0 or nvl(DV.ADJUSTMENTREASON_ID, 0) = 0 or DV.UPDATERENTQTY = 'N') and ";
			}
				
			// An empty reference is treated like null, so no reference filter is applied. When it
			// is applied, the match ignores case.
			if (reference != null && reference.length() > 0) {
				sqlStatement = sqlStatement + " UPPER(DV.REFERENCE) = UPPER(?) and ";
			}
			// Only rows due on or before the delivery date qualify. The customer of the
			// distribution point must also have the product group's activity processed by the
			// current business unit.
			sqlStatement = sqlStatement + " DELIVERYDATE <= ? AND DV.ADDTOEXISTINGPN = 'N' " +
				" and exists (select 1 from CUSTOMERACTIVITIES CA, DISTRIBUTIONPOINT DP, DEPARTMENT D " +
						"where DP.DISTRIBUTIONPOINT_ID = ? " +
						"and D.DEPARTMENT_ID = DP.DEPARTMENT_ID " +
						"and CA.CUSTOMER_ID = D.CUSTOMER_ID " +
						"and CA.ACTIVITY_ID = PG.ACTIVITY_ID " +
						"and CA.PROCESSBUSINESSUNIT_ID = ?) ";
			// Leave out DVs of origins 1, 5 and 7 whose plant department belongs to another plant
			if (noSoilCountDV) {
				sqlStatement = sqlStatement +
						" and (nvl(DV.PLANTDEPARTMENT_ID, 0) = 0 or DV.ORIGIN not in (?, ?, ?) or DV.PLANTDEPARTMENT_ID in (select PLANTDEPARTMENT_ID from PLANTDEPARTMENT " +
						" where PLANT_ID = ?)) ";
			}
			// Rows come grouped by product, size and finishing method. Within a group, fixed
			// amounts come first, then the latest delivery date.
			sqlStatement += "order by DV.PRODUCT_ID asc, DV.SIZEDEFINITION_ID asc, DV.FINISHINGMETHOD_ID asc, DV.FIXEDAMOUNT desc, DV.DELIVERYDATE desc " +
				((isOracleServer()) ? "for update of DV.TIMESTAMP" : "");
			stmt = con.prepareStatement(sqlStatement);
			
			// Bind order must follow the placeholders as they appear in the text. The language id
			// comes first because its description subselect sits in the select list, before the
			// WHERE clause.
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
			// Origins 1, 5 and 7 are bound as parameters. The current plant id restricts the
			// allowed plant departments.
			if (noSoilCountDV) {
				stmt.setInt(idx++, 1);
				stmt.setInt(idx++, 5);
				stmt.setInt(idx++, 7);
				stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getPlant().getID());
			}
			
			rs = stmt.executeQuery();
						
			// The fetch size is only an initial capacity hint. The list still grows as rows are
			// added.
			al = new ArrayList(rs.getFetchSize());
			// All rows share this one distribution point instance, which carries only the id.
			DistributionPoint dip = new DistributionPoint(distributionPointID);
			while (rs.next()) {
				idx = 1;
				// Columns are read strictly by position. Adding a column to the select list means
				// adding a read here at the same position.
				DeliveryVariations dv = new DeliveryVariations(rs.getLong(idx++));
				long id = rs.getLong(idx++);
				if (rs.wasNull()) {
					dv.setCauseNote(null);
				} else {
					dv.setCauseNote(new PackingNote(id));
				}
				dv.setDeliveryDate(rs.getDate(idx++));
				dv.setOrigin(rs.getInt(idx++));
				dv.setAmount(rs.getInt(idx++));
				dv.setFixedAmount(rs.getString(idx++).equals("Y"));
				dv.setReference(rs.getString(idx++));
				dv.setSystemUserID(rs.getLong(idx++));
				dv.setTimestamp(rs.getTimestamp(idx++));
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
					// Reason codes are loaded one row at a time inside the same transaction, so
					// each row with a reason costs an extra lookup.
					pdReasonCode.loadInfo(trans, dv.getAdjustmentReason());
				}
				dv.getProduct().setPack(rs.getString(idx++).equals("Y"));
				dv.getProduct().setUniquePoolItem(rs.getString(idx++).equals("Y"));				
				dv.getProduct().setProductGroup(new ProductGroup(rs.getLong(idx++)));
				dv.getProduct().setCode(rs.getString(idx++));
				
				// The packing department comes from the subselect on PACKINGDEPARTMENTDEFINITION
				// for the current plant. A missing definition leaves it null.
				long packingDepartmentID = rs.getLong(idx++);
				if (rs.wasNull()) {
					dv.getProduct().getProductGroup().setPlantDepartment(null);
				} else {
					dv.getProduct().getProductGroup().setPlantDepartment(new PlantDepartment(packingDepartmentID));
				}
				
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
				// MAXCARTQTY is selected twice. This second read overwrites the first with the
				// same value.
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
					pdReasonCode.loadInfo(trans, dv.getReasonCode());
				}
				dv.setChargeStartDate(rs.getDate(idx++));
				dv.setSoilCountDate(rs.getDate(idx++));
				long webOrderlineID = rs.getLong(idx++);
				if (!rs.wasNull()) {
					dv.setWebOrderLine(new WebOrderLine(webOrderlineID));
				}
				dv.setScrutinyStatus(rs.getInt(idx++));
				// Null-safe comparison, so a null flag reads as false instead of failing.
				dv.setAddToExistingPN("Y".equals(rs.getString(idx++)));
				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					dv.setProductConversionCPL(new ProductConversionCPL(id));
				}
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
					// Rows are loaded and locked even when they fail this filter. Only the
					// returned list is filtered.
					al.add(dv);
				}
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	@Override
	public ArrayList getCollection(Transaction trans, SelectionCriteria sc)
		throws ServerArchipelException
	{
		// Delegates to the five-argument overload with all three flags true.
		return getCollection(trans, sc, true, true, true);
	}
		
}
