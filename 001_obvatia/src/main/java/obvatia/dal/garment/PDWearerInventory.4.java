package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.ProductConversion;
import obvatia.bl.customer.Season;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WearerInventoryModification;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDProductConversion;
import obvatia.dal.customer.IPDSeason;
import obvatia.dal.customer.IPDSeasonType;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDModification;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWearerInventory extends PDPOChild<WearerInventory> implements IPDWearerInventory{

	private IPDProduct pdProduct;
	private IPDSizeDefinition pdSizeDefinition;
	private IPDFinishingMethod pdFinishingMethod;
	private IPDModification pdModification;
	private IPDQualityGrade pdQualityGrade;
	private IPDEmblemTemplate pdEmblemTemplate;
	private IPDWearerInvPrice pdWearerInvPrice;
	private IPDSeason pdSeason;
	private IPDSeasonType pdSeasonType;
	private IPDProductConversion pdProductConversion;

	private static final String ADD_MODIFICATION 	=
			"insert into WEARERINVENTORYMODIFICATION(" +
			" WEARERINVENTORY_ID, MODIFICATION_ID, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP)" +
			" values ("+getParams(5)+")";
	
	@Override
	public ArrayList loadAllModifications(Transaction trans, long wearerInventoryID) throws ServerArchipelException {
		// Results are kept per transaction in cache 4 when caching is on. A cache failure is only
		// logged and the query runs anyway.
		Connection con = trans.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		ArrayList wearerInventoryModif = null;
		Object cacheKey = null;
		try {
			cacheKey = "#"+wearerInventoryID;
			// The cache key is "#" plus the inventory ID, for example "#42" in cache 4. A cached
			// list is returned as the same instance, so callers that change it change the cached
			// copy.
			if (trans.isCaching() && trans.getCacheManager().getCache(4).isCached(cacheKey)) {
				ArrayList savedLoadedModifications = (ArrayList)trans.getCacheManager().getCache(4).get(cacheKey);
				return savedLoadedModifications;
			}
		} catch (Exception ex) {ExceptionHandlerServer.addToLogOnly(ex.toString());};
		try {
			String LOAD_MODIFICATION =
				"select WM.WEARERINVENTORY_ID, WM.MODIFICATION_ID, WM.SEQUENCENUMBER, WM.SYSTEMUSER_ID, WM.TIMESTAMP, "+
				pdModification.getTableFields("M")+
				" \t\t\t,(select md.description from modification_desc md where md.modification_id = wm.modification_id and md.language_id = ?) "+
			   "  from WEARERINVENTORYMODIFICATION WM, MODIFICATION M " +
			   " where WM.WEARERINVENTORY_ID = ? "+
			   "   and M.MODIFICATION_ID = WM.MODIFICATION_ID "+
			   " order by WM.SEQUENCENUMBER ";
			stmtLoadAll = con.prepareStatement(LOAD_MODIFICATION);
			int idx = 1;
			stmtLoadAll.setLong(idx++,getSession().getCurrentLanguage().getID());
			stmtLoadAll.setLong(idx++, wearerInventoryID);

			rs = stmtLoadAll.executeQuery();
			wearerInventoryModif = new ArrayList();
			while (rs.next()) {
				// Reading starts at column 2 because column 1 repeats the inventory ID the caller
				// already has.
				idx = 2;
				WearerInventoryModification pmg = new WearerInventoryModification(rs.getLong(idx++));
				short realSequence = rs.getShort(idx++);
				pmg.setSequenceNumber(realSequence);
				pmg.setSystemUserID(rs.getLong(idx++));
				pmg.setTimestamp(rs.getTimestamp(idx++));
				// Skips the TIMESTAMP-adjacent slot so that idx points at the first column
				// produced by getTableFields("M"). readDataIntoObject returns the next free index,
				// which is the description subquery.
				idx++;
				try {
					idx = pdModification.readDataIntoObject(rs, pmg,idx);
				} catch (Exception e) {ExceptionHandlerServer.handle(e);}
				pmg.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage() ,rs.getString(idx++)));
				wearerInventoryModif.add(pmg);
			}
			try {
				if (trans.isCaching()) {
					trans.getCacheManager().getCache(4).addToCache(cacheKey, wearerInventoryModif);
				}
			} catch (Exception ex) {ExceptionHandlerServer.addToLogOnly(ex.toString());};
			
		} catch (Exception sqle) {ExceptionHandlerServer.handle(sqle); return null;}
		finally {try {
				DbUtils.close(rs);
				if(stmtLoadAll != null) {stmtLoadAll.close();}
		}catch(SQLException sqle) {ExceptionHandlerServer.handleWithLogOnly(sqle, "");}}
		return wearerInventoryModif;		
	}

	/**
	 * Replaces every modification row of one inventory: delete all, then insert each non-null
	 * entry. Every inserted row gets the same system user and the same timestamp.
	 */
	private void storeAllModifications(Transaction trans, long wearerInventoryID, ArrayList allModifications) throws ServerArchipelException {
		Timestamp sysDate = new Timestamp(System.currentTimeMillis());
		Connection con = trans.getConnection();
		long sysUserID = trans.getSysUserID();
		PreparedStatement stmtCreate = null;
		PreparedStatement stmtRemove = null;
		try {
			stmtCreate = con.prepareStatement(ADD_MODIFICATION);
			stmtRemove = con.prepareStatement("delete from WEARERINVENTORYMODIFICATION where WEARERINVENTORY_ID = ?");
			stmtRemove.setLong(1, wearerInventoryID);
			stmtRemove.execute();
			// The delete runs before this check, so a null or empty list clears all stored
			// modifications for the inventory.
			if (allModifications == null || allModifications.size() < 1) {return;}
			Iterator it = allModifications.iterator();
			while (it.hasNext()) {
				WearerInventoryModification pmg = (WearerInventoryModification)it.next();
				// Null entries are skipped without shifting the sequence numbers of the others.
				if (pmg == null) {continue;}
				stmtCreate.setLong(1, wearerInventoryID);
				stmtCreate.setLong(2, pmg.getID());
				stmtCreate.setShort(3, pmg.getSequenceNumber());
				stmtCreate.setLong(4, sysUserID);
				stmtCreate.setTimestamp(5, sysDate);				
				stmtCreate.execute();
			}
		} catch (Exception sqle) {ExceptionHandlerServer.handle(sqle);
		} finally {try{if(stmtCreate != null) stmtCreate.close();if(stmtRemove != null) stmtRemove.close();}catch (Exception ex) {ExceptionHandlerServer.handle(ex);}}
	}	
	
	// Y/N column telling whether the customer's product list holds the product
	// (and optionally the size and finishing method) at the given date.
	public static String getExistPLPCForWearerInventory(String tableName, boolean withSize, boolean withFinMethod) {
	// With tableName null, product, size and finishing method become extra placeholders. In every
	// form the size test adds one placeholder for the alternative size ID. The customer and the
	// two dates are always placeholders, in the order customer, DATEINACTIVE, DATEACTIVE.
	return
	"  CASE WHEN EXISTS(" +
	"   SELECT 1 "+
	 	"    FROM PRODUCTLISTPERCUSTOMER PLPC "+
	 	"   WHERE PLPC.CUSTOMER_ID = ? "+
		"\t\t\tAND\tPLPC.PRODUCT_ID = "+((tableName != null)?tableName+".PRODUCT_ID ":"?")+
		(withSize?"     AND (PLPC.SIZEDEFINITION_ID = "+((tableName != null)?tableName+".SIZEDEFINITION_ID":"?")+
		 	" OR PLPC.SIZEDEFINITION_ID = ?) ":"")+
		(withFinMethod?"     AND PLPC.FINISHINGMETHOD_ID = "+((tableName != null)?tableName+".FINISHINGMETHOD_ID ":"?"):"")+
		"     AND PLPC.DATEINACTIVE > ? "+
		"     AND PLPC.DATEACTIVE <= ? "+
	 "  ) THEN 'Y' ELSE 'N' END ";
	}

	public ArrayList getInfoCollection(Transaction trans, long wearerEmploymentID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		Date now = new Date(System.currentTimeMillis());
		// The size-star ID is the alternative size accepted by the size-aware EXISTS checks. It is
		// also passed to the product-conversion lookup.
		long sizeStarID = pdSizeDefinition.getSizeStarID(trans);
		// Stays -1 when the employment has no wearer row. The EXISTS flags then match only list
		// rows with customer -1.
		long customerID = -1;

		String sqlStatement =
	 		"  select w.customer_id "+
	 		"    from weareremployment we, wearer w "+
	 		"   where we.wearer_id = w.wearer_id "+
	 		"     and we.weareremployment_id = ? ";
		
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerEmploymentID);
			rs = stmt.executeQuery();
			if (rs.next()) {customerID = rs.getLong(1);}
			// Closed here because stmt and rs are reassigned below and the finally block closes
			// only the last pair.
			DbUtils.close(rs, stmt);

			sqlStatement = 	
				"SELECT A.WEARERINVENTORY_ID, A.WEAREREMPLOYMENT_ID, A.PRODUCT_ID, A.SIZEDEFINITION_ID,   A.FINISHINGMETHOD_ID, A.EMBLEMTEMPLATE_ID, "+
				" A.SPECIALGRADE_ID, A.MAXINVENTORY, A.FREEOFCHARGEQTY, A.CIRCINVENTORY, A.CHANGESPERWEEK, "+
				" A.SYSTEMUSER_ID, A.TIMESTAMP, A.MAXFREEOFCHARGE, A.DATEACTIVE, A.DATEINACTIVE, A.SWINGSUITSTATUS, A.SEASON_ID, A.QTYTOBERETURNEDREPLACEMENT,"+
				"A.QTYTOBERETURNEDDECREASEMAX, A.TEMPORARYRENTSTOPSTARTDATE,A.TEMPORARYRENTSTOPENDDATE , A.REMARK, "+
				" A.DISPENSECREDIT, A.PERSONALIZEDGARMENT, a.returnedqty, A.ISSUEDQUIT, A.QTYTOBERETURNEDDECREASEFREE  , " +
				getExistPLPCForWearerInventory("A", false, false)+", "+
				getExistPLPCForWearerInventory("A", true, false)+", "+
				getExistPLPCForWearerInventory("A", true, true)+
	 		" FROM WEARERINVENTORY A "+
	 		" WHERE A.WEAREREMPLOYMENT_ID = ?  ";
			
			stmt = con.prepareStatement(sqlStatement);
			// Placeholder order follows the SQL text: three EXISTS columns, each with customer,
			// optional size-star ID, then DATEINACTIVE and DATEACTIVE dates, and finally the
			// employment ID in the WHERE clause. Adding a column or flag to the select shifts
			// these bindings.
			int idx = 1;
			stmt.setLong(idx++, customerID);
			stmt.setDate(idx++, now);
			stmt.setDate(idx++, now);
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, sizeStarID);
			stmt.setDate(idx++, now);
			stmt.setDate(idx++, now);
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, sizeStarID);
			stmt.setDate(idx++, now);
			stmt.setDate(idx++, now);
			stmt.setLong(idx++, wearerEmploymentID);
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			while(rs.next()) {
				long id = rs.getLong(1);
				WearerInventory wearerinventory = new WearerInventory(id);
				wearerinventory.setDbFlag('X');
				wearerinventory.setWearerEmployment(new WearerEmployment(rs.getLong(2)));
				wearerinventory.setProduct(new Product(rs.getLong(3)));
				wearerinventory.setSizeDefinition(new SizeDefinition(rs.getLong(4)));
				wearerinventory.setFinishingMethod(new FinishingMethod(rs.getLong(5)));
				// An ID of 0 from getLong means SQL NULL or no reference, so the link is left null
				// and no detail load runs for it.
				if (rs.getLong(6) == 0) {wearerinventory.setEmblemTemplate(null);} 
				else {wearerinventory.setEmblemTemplate(new EmblemTemplate(rs.getLong(6)));}
				if (rs.getLong(7) == 0) {wearerinventory.setSpecialGrade(null);} 
				else {wearerinventory.setSpecialGrade(new QualityGrade(rs.getLong(7)));}
				wearerinventory.setMaxInventory(rs.getInt(8));
				wearerinventory.setFreeOfChargerQty(rs.getInt(9));
				wearerinventory.setCircInventory(rs.getInt(10));
				wearerinventory.setChangesPerWeek(rs.getInt(11));
				wearerinventory.setSystemUserID(rs.getLong(12));
				wearerinventory.setTimestamp(rs.getTimestamp(13));
				wearerinventory.setMaxFreeOfCharge(rs.getInt(14));
				wearerinventory.setDateActive(rs.getDate(15));
				wearerinventory.setDateInActive(rs.getDate(16));
				wearerinventory.setSwingSuitStatus(rs.getShort(17));
				if (rs.getLong(18) == 0) {wearerinventory.setSeason(null);} 
				else {wearerinventory.setSeason(new Season(rs.getLong(18)));}
				pdProduct.loadInfo(trans, wearerinventory.getProduct());
				pdSizeDefinition.loadInfo(trans, wearerinventory.getSizeDefinition());
				pdFinishingMethod.loadInfo(trans, wearerinventory.getFinishingMethod());
				if (wearerinventory.getSpecialGrade() != null) {pdQualityGrade.loadInfo(trans, wearerinventory.getSpecialGrade());}
				if (wearerinventory.getEmblemTemplate() != null) {pdEmblemTemplate.loadInfo(trans, wearerinventory.getEmblemTemplate());}
				if (wearerinventory.getSeason() != null) {
					pdSeason.loadInfo(trans, wearerinventory.getSeason());
					pdSeasonType.loadInfo(trans,wearerinventory.getSeason().getSeasonType());
				}
				wearerinventory.setQtyToBeReturnedReplacement(rs.getInt(19));
				wearerinventory.setQtyToBeReturnedDecreaseMax(rs.getInt(20));
				wearerinventory.setTemporaryRentStopStartDate(rs.getDate(21));
				wearerinventory.setTemporaryRentStopEndDate(rs.getDate(22));
				wearerinventory.setRemark(rs.getString(23));
				wearerinventory.setDispenseCredit(rs.getInt(24));
				// This throws if PERSONALIZEDGARMENT is NULL. The exception is handled by the
				// outer catch, and the list built so far is returned.
				wearerinventory.setPersonalizedGarment(rs.getString(25).equals("Y"));
				wearerinventory.setReturnedQty(rs.getInt(26));
				wearerinventory.setIssuedQuit(rs.getInt(27));
				wearerinventory.setQtyToBeReturnedDecreaseFree(rs.getInt(28));
				// The price comes either from the product list per customer or from the
				// inventory's own price rows, never from both.
				if (takePriceFromWearerFunction(trans, wearerinventory)) {
					wearerinventory.setActualPrice(getPriceFromPLPC(trans, wearerinventory));
				} else {
					wearerinventory.setDefaultPrices(pdWearerInvPrice.loadAll(trans, wearerinventory.getID()));
					wearerinventory.setActualPrice(pdWearerInvPrice.getActualPrice(trans, wearerinventory.getID()));
				}
				wearerinventory.setAllModifications(loadAllModifications(trans, wearerinventory.getID()));
				wearerinventory.setWorkOrder(getReplacementWorkOrder(trans, wearerinventory.getID()));
				// Columns 29 to 31 are the three EXISTS flags in select order: product only,
				// product plus size, and product plus size plus finishing method.
				idx=29;
				// The product counts as defined only if the product list holds it at today's date
				// and the product itself is active. The finishing method uses the same rule.
				wearerinventory.getProduct().setProductDefined(rs.getString(idx++).equalsIgnoreCase("Y") && wearerinventory.getProduct().isActive());
				wearerinventory.getSizeDefinition().setProductSizeDefined(rs.getString(idx++).equalsIgnoreCase("Y"));
				wearerinventory.getFinishingMethod().setProductFinishingMethodDefined(rs.getString(idx++).equalsIgnoreCase("Y") && wearerinventory.getFinishingMethod().isActive());

				// Without a conversion, the destination and start date keep whatever the new
				// object holds by default.
				ProductConversion pc = pdProductConversion.getProductConversionForWearerInventory(trans, id, sizeStarID);
				if (pc != null){
					String destinationProductConversion = pc.getDestinationProduct() != null ? pc.getDestinationProduct().getCode(): null;
					wearerinventory.setDestinationProductConversion(destinationProductConversion);
					wearerinventory.setStartDateProductConversion(pc.getStartDate());
				}
				al.add(wearerinventory);
			}
		} catch (Exception e) {ExceptionHandlerServer.handle(e);} 
		finally {DbUtils.close(rs, stmt);}
		return al;
	}

}
