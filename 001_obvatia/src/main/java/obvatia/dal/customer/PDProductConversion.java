/*
 * Reads and writes product-conversion records, each linking a source product to a destination
 * product for a customer link, and keeps the tables that depend on a conversion's size and
 * finishing-method mappings in step with it. The constructor gives the inherited persistence code
 * its insert, update, delete, single-row select and row-lock SQL. createOrStore binds those
 * statements and loadInfo reads them, both in the same column order. The before- and after-store
 * hooks compare, write or reload the child size, finishing-method, wearer-inventory and CPL rows
 * through delegate fields keyed by the conversion ID. The remaining public methods are standalone
 * queries on the caller's Transaction connection that bind in a fixed order, build objects from
 * the first or all rows and pass failures to ExceptionHandlerServer.
 */
package obvatia.dal.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.CustomerReplacementPrice;
import obvatia.bl.customer.CustomerSalesPrice;
import obvatia.bl.customer.CustomerWashPrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductConversion;
import obvatia.bl.customer.ProductConversionFM;
import obvatia.bl.customer.ProductConversionSize;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeType;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.IPDEmblemTemplate;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dto.product.DTOProductConversion;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Spring stereotype annotation, so the class is picked up as a repository bean by component
 * scanning; the delegate fields below are otherwise never assigned in this class.
 */
@Repository
public final class PDProductConversion extends PersistenceDelegate<ProductConversion>
                                       implements IPDProductConversion {

	/**
	 * Child-row delegate for the size mappings: writes them after create and store, reads the
	 * stored mappings for the comparison in actionsBeforeStoreForPCSizes, and reloads them in
	 * loadDetails.
	 */
	private IPDProductConversionSize pdProductConversionSize;
	/**
	 * Child-row delegate for the finishing-method mappings, used like the size delegate but
	 * compared in actionsBeforeStoreForPCFinishingMethods.
	 */
	private IPDProductConversionFM pdProductConversionFM;
	/**
	 * Child-row delegate for per-wearer-inventory conversion rows; on store they are removed and
	 * then written again rather than only stored.
	 */
	private IPDProductConvWrInventory pdProductConvWrInventory;
	/**
	 * Child-row delegate for the CPL rows; on store they are cleared and rewritten like the
	 * wearer-inventory rows, and loadDetails reads them with loadAllForPCCPLGrid.
	 */
	private IPDProductConversionCPL pdProductConversionCPL;

	/**
	 * Used only by loadDetails to fill the source and destination product objects in full.
	 */
	private IPDProduct pdProduct;
	/**
	 * Supplies the size-star ID that the size comparison and getProductConversionForIssue use as a
	 * fallback source size.
	 */
	private IPDSizeDefinition pdSizeDefinition;
	/**
	 * Used only by loadDetails to fill the destination emblem template when one is set.
	 */
	private IPDEmblemTemplate pdEmblemTemplate;
	
	/**
	 * Assigns the inherited SQL fields once per instance. The column order in each string must
	 * match the binds in createOrStore and the reads in loadInfo, so a column added to one must be
	 * added to the others in the same position.
	 */
	public PDProductConversion() {
			CREATE = getSQLInsert();
			STORE = getSQLUpdate();
			REMOVE = getSQLDelete();
			LOAD = getSQLSelectOneRecord();
			LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	
/**
 * Writes the four child collections under the conversion's ID, which createOrStore sets on the
 * object from getTableNextID during a create. Sizes and finishing methods are written before the
 * wearer-inventory and CPL rows, and each storeAll receives the whole in-memory list.
 */
@Override
protected void actionsAfterCreatePO(Transaction trans, ProductConversion obj) throws ServerArchipelException {
		final ProductConversion productConversion = obj;
		this.pdProductConversionSize.storeAll(trans, productConversion.getID(), productConversion.getAllProductConversionSizes());
		this.pdProductConversionFM.storeAll(trans, productConversion.getID(), productConversion.getAllProductConversionFMs());
		this.pdProductConvWrInventory.storeAll(trans, productConversion.getID(), productConversion.getAllProductConversionWearerInventories());
		this.pdProductConversionCPL.storeAll(trans, productConversion.getID(), productConversion.getAllProductConversionCPLs());
		return;
	}
	
/**
 * A conversion with status 2 writes no child rows at all on store. For any other status, sizes and
 * finishing methods go through storeAll alone, while the wearer-inventory and CPL rows are first
 * cleared with removeAll(…, false) and then written again from the in-memory lists.
 */
@Override
protected void actionsAfterStorePO(Transaction trans, ProductConversion obj) throws ServerArchipelException {
		final ProductConversion productConversion = obj;
		if(productConversion.getStatus() != 2){
			this.pdProductConversionSize.storeAll(trans, productConversion.getID(), productConversion.getAllProductConversionSizes());
			this.pdProductConversionFM.storeAll(trans, productConversion.getID(), productConversion.getAllProductConversionFMs());
			this.pdProductConvWrInventory.removeAll(trans, productConversion.getID(), false);
			this.pdProductConvWrInventory.storeAll(trans, productConversion.getID(), productConversion.getAllProductConversionWearerInventories());
			this.pdProductConversionCPL.removeAll(trans, productConversion.getID(), false);
			this.pdProductConversionCPL.storeAll(trans, productConversion.getID(), productConversion.getAllProductConversionCPLs());
		}
		return;
	}
	
/**
 * Only a status-1 conversion pushes its edited size and finishing-method mappings to the dependent
 * tables; other statuses skip both passes. The size pass runs before the finishing-method pass.
 * Both compare against child rows read back from the database, so they rely on running before
 * actionsAfterStorePO rewrites those rows.
 */
@Override
protected void actionsBeforeStorePO(Transaction trans, ProductConversion obj) throws ServerArchipelException {
	final ProductConversion productConversion = obj;
	if(productConversion.getStatus() == 1){
		//check changes in sizes and finishing methods against the stored ones
		actionsBeforeStoreForPCSizes(trans, productConversion);
		actionsBeforeStoreForPCFinishingMethods(trans, productConversion);
	}
    return;
}

/**
 * Compares each stored size mapping with the edited mapping for the same source size and, where
 * the destination differs, re-points dependent rows inside the caller's Transaction. Example:
 * stored 10→20 and edited 10→25 give old 20 and new 25. The destination productlistpercustomer
 * line of this conversion whose source line has size 10 and destination line size 20 is set to 25,
 * and then wearer-inventory or distribution-point rows follow.
 */
private void actionsBeforeStoreForPCSizes(Transaction trans, ProductConversion productConversion)
                                    throws ServerArchipelException {
	ProductConversionSize pcs = null;
	// Edited mappings, source size ID to destination size ID. If two edited rows share a source
	// size, the one later in the list wins because put overwrites.
	HashMap<Long,Long> mapProductConversionSizes = new HashMap<Long,Long>();
	Iterator it = null;
	// fill with new PC sizes
	ArrayList newPcs = productConversion.getAllProductConversionSizes();
	// A null edited list leaves the map empty, so the lookup further down finds no entry for any
	// stored mapping.
	if(newPcs != null){
		it = newPcs.iterator();
		while(it.hasNext()){
			pcs = (ProductConversionSize) it.next();
			mapProductConversionSizes.put(pcs.getSourceSizeDefinition().getID(), pcs.getDestinationSizeDefinition().getID());
		}
	}
	// search for differences - old pc sizes
	ArrayList existingPcs = this.pdProductConversionSize.loadAll(trans, productConversion.getID());
	// With no stored mappings there is nothing to compare and no statement is prepared.
	if(existingPcs != null){
		// The size-star ID is read once. The scan below stops at the first stored mapping whose
		// source size equals it, and hasSizeStar then adds a NOT EXISTS filter to the
		// wearer-inventory update.
		long sizeStarId = this.pdSizeDefinition.getSizeStarID(trans);
		boolean hasSizeStar = false;
		it = existingPcs.iterator();
		// find SizeStar
		while(hasSizeStar == false && it.hasNext()){
			pcs = (ProductConversionSize) it.next();
			hasSizeStar = (pcs.getSourceSizeDefinition().getID() == sizeStarId);
		}
		// Prepare statements to update size where source sizedefinition has been changed
		// specially for SizeStar
		Connection con = trans.getConnection();
		PreparedStatement stmt = null, stmt2 = null, stmt3 = null;
		ResultSet rs = null;
		try {
			// The subquery picks the destination productlistpercustomer line of this conversion
			// whose source line carries the mapped source size and whose destination line still
			// carries the old destination size. Binds: new size, user ID, timestamp, conversion
			// ID, source size, old destination size.
			String sqlStatement = " UPDATE productlistpercustomer plpc "
			+" SET plpc.sizedefinition_id = ?, plpc.systemuser_id = ?, plpc.timestamp = ? "
			+" WHERE plpc.productlistpercustomer_id = (SELECT pcl.destinationplpc_id "
			+"                                         FROM productconversionline pcl, "
			+"                                              productlistpercustomer splpc, "
			+"                                              productlistpercustomer dplpc "
			+"                                         WHERE pcl.productconversion_id = ? "
			+"                                           AND pcl.sourceplpc_id = splpc.productlistpercustomer_id "
			+"                                           AND splpc.sizedefinition_id = ? "
			+"                                           AND pcl.destinationplpc_id = dplpc.productlistpercustomer_id "
			+"                                           AND dplpc.sizedefinition_id = ?) "; 
			stmt = con.prepareStatement(sqlStatement);
			// Statement2 for different product category
			if(productConversion.getProductCategory() == 0){
				// update sizedefinition link in WearerInventory
				sqlStatement = " UPDATE wearerinventory wi "
				+" SET wi.sizedefinition_id = ?, wi.systemuser_id = ?, wi.timestamp = ? "
				+" WHERE wi.wearerinventory_id IN (SELECT pow.phaseinwearerinventory_id "
				+"                                 FROM phaseoutwearerinventory pow "
                +"                                 WHERE pow.productconversionsize_id = ?) ";
				// With a size-star mapping present, a phase-in item is skipped when its phase-out
				// item has its own productconvwrinventory row, so sizes chosen per wearer
				// inventory are not overwritten by the mapping.
				if(hasSizeStar){
					sqlStatement +=
				"      AND NOT EXISTS (SELECT 1 FROM productconvwrinventory pcw, phaseoutwearerinventory pow "
				+"                      WHERE pcw.wearerinventory_id = pow.phaseoutwearerinventory_id "
				+"                            AND pow.phaseinwearerinventory_id = wi.wearerinventory_id) ";
				}
				// For category 0, stmt2 updates the phase-in wearer inventory items linked through
				// phaseoutwearerinventory to the one size-mapping row bound by pcs.getID(), and
				// stmt3 stays null.
				stmt2 = con.prepareStatement(sqlStatement);
			}else{
				// update sizedefinition link in productlistperdistribpoint
				sqlStatement = 
				" UPDATE productlistperdistribpoint pldp"+
				"    SET pldp.sizedefinition_id = ?,"+
				"        pldp.systemuser_id     = ?,"+
				"        pldp.timestamp         = ?"+
				"  WHERE pldp.sizedefinition_id = ?"+
				"    AND pldp.productlistperdistribpoint_id IN"+
				"        (SELECT pocpl.phaseinpldp_id"+
				"           FROM phaseoutcpl pocpl, productconversioncpl pccpl"+
				"          WHERE pocpl.phaseoutpldp_id = pccpl.productlistperdistribpoint_id"+
				"            AND pccpl.productconversion_id = ?)";
				// For any non-zero category, stmt2 changes distribution-point product lines that
				// are phase-in targets of this conversion's CPL rows and still hold the old
				// destination size.
				stmt2 = con.prepareStatement(sqlStatement);
				
				sqlStatement = 
				" UPDATE deliveryvariations dv"+
				"    SET dv.sizedefinition_id = ?,"+
				"        dv.systemuser_id     = ?,"+
				"        dv.timestamp         = ?"+
				"  WHERE dv.sizedefinition_id = ?"+
				"    AND dv.processed = 'N'"+
				"    AND dv.productconversioncpl_id IN"+
				"        (SELECT pccpl.productconversioncpl_id"+
				"           FROM productconversioncpl pccpl"+
				"          WHERE pccpl.productconversion_id = ?)";
				// stmt3 applies the same size change to delivery variations tied to this
				// conversion's CPL rows. The processed = 'N' filter keeps rows already marked
				// processed at their old size.
				stmt3 = con.prepareStatement(sqlStatement);
				
			}
			// Second pass over the stored mappings; the first pass above only looked for the size
			// star.
			it = existingPcs.iterator();
			while(it.hasNext()){
				pcs = (ProductConversionSize) it.next();
				long oldDestinationSizeId = pcs.getDestinationSizeDefinition().getID();
				// Requires each stored source size to appear among the edited mappings. A missing
				// one makes get return null, the unboxing throws a NullPointerException, and the
				// outer catch receives it before any later mapping is handled.
				long newDestinationSizeId = mapProductConversionSizes.get(pcs.getSourceSizeDefinition().getID()).longValue();
				// Mappings whose destination did not change issue no SQL.
				if(oldDestinationSizeId != newDestinationSizeId){
					try {
						// Update productlistpercustomer.sizedefinition_id
						int idx = 1;
						// The statements are prepared once and reused for every changed mapping,
						// so the previous iteration's binds are cleared first.
						stmt.clearParameters();
						stmt.setLong(idx++, newDestinationSizeId);
						stmt.setLong(idx++, trans.getSysUserID());
						stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
						stmt.setLong(idx++, pcs.getProductConversion().getID());
						stmt.setLong(idx++, pcs.getSourceSizeDefinition().getID());
						stmt.setLong(idx++, pcs.getDestinationSizeDefinition().getID());
						stmt.executeUpdate();
						
					} catch (SQLException e) {
                        // Primary-key and duplicate-index errors are tolerated, and the loop goes
                        // on to the next statement for the same mapping. Any other SQLException
                        // closes all three statements and is rethrown to the outer catch.
                        if (e.getErrorCode() != ExceptionHandlerServer.PRIMARY_KEY_VIOLATED
                            && e.getErrorCode() != ExceptionHandlerServer.DUP_VAL_ON_INDEX) {
                            // otherwise release found resources & throw exception up to next level
                            DbUtils.close(stmt);
                            if (stmt2 != null) { stmt2.close(); }
                            if (stmt3 != null) { stmt3.close(); }
                            throw e;
						}
					}
					try {
						// Update wearerinventory.sizedefinition_id for Purchase
						// or productlistperdistribpoint.sizedefinition_id for CPL 
						int idx = 1;
						stmt2.clearParameters();
						stmt2.setLong(idx++, newDestinationSizeId);
						stmt2.setLong(idx++, trans.getSysUserID());
						stmt2.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
						// The bind list depends on the branch. Category 0 identifies rows by the
						// size-mapping row's own ID, four binds in all. Other categories use the
						// old destination size and the conversion ID, five binds.
						if(productConversion.getProductCategory() == 0){
							stmt2.setLong(idx++, pcs.getID());
						}else{
							stmt2.setLong(idx++, oldDestinationSizeId);
							stmt2.setLong(idx++, pcs.getProductConversion().getID());
						}
						stmt2.executeUpdate();
						
					} catch (SQLException e) {
                        if (e.getErrorCode() != ExceptionHandlerServer.PRIMARY_KEY_VIOLATED
                            && e.getErrorCode() != ExceptionHandlerServer.DUP_VAL_ON_INDEX) {
                            // otherwise release found resources & throw exception up to next level
                            DbUtils.close(stmt);
                            if (stmt2 != null) { stmt2.close(); }
                            if (stmt3 != null) { stmt3.close(); }
                            throw e;
						}
					}
					// stmt3 was prepared only for non-zero categories, and this guard keeps
					// category 0 from touching it.
					if(productConversion.getProductCategory() != 0){
						// Update deliveryvariation only for CPL (not purchase)
						try {
							int idx = 1;
							stmt3.clearParameters();
							stmt3.setLong(idx++, newDestinationSizeId);
							stmt3.setLong(idx++, trans.getSysUserID());
							stmt3.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
							stmt3.setLong(idx++, oldDestinationSizeId);
							stmt3.setLong(idx++, pcs.getProductConversion().getID());
							stmt3.executeUpdate();
							
						} catch (SQLException e) {
	                        if (e.getErrorCode() != ExceptionHandlerServer.PRIMARY_KEY_VIOLATED
	                            && e.getErrorCode() != ExceptionHandlerServer.DUP_VAL_ON_INDEX) {
	                            // otherwise release found resources & throw exception up to next level
	                            DbUtils.close(stmt);
	                            if (stmt2 != null) { stmt2.close(); }
	                            if (stmt3 != null) { stmt3.close(); }
	                            throw e;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Rethrown SQLExceptions and any runtime failure, such as the unboxing above, all end
			// in ExceptionHandlerServer.handle; what the caller then sees depends on that handler.
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
				if (stmt2 != null) { stmt2.close(); }
				if (stmt3 != null) { stmt3.close(); }
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}
}

/**
 * Runs the same comparison as the size pass for finishing methods. A changed destination for a
 * source finishing method is written to productlistpercustomer, then to wearer inventory for
 * category 0, or to distribution-point lines and unprocessed delivery variations for other
 * categories. Example: stored 3→7 and edited 3→8 give old 7 and new 8. There is no size-star
 * handling here.
 */
private void actionsBeforeStoreForPCFinishingMethods(Transaction trans, ProductConversion productConversion)
                                    throws ServerArchipelException {
	ProductConversionFM pcfm = null;
	// Edited mappings, source finishing method ID to destination finishing method ID; a duplicated
	// source keeps the later entry.
	HashMap<Long,Long> mapProductConversionFMs = new HashMap<Long,Long>();
	Iterator it = null;
	// fill with new PC finishing methods
	ArrayList newPcFM = productConversion.getAllProductConversionFMs();
	if(newPcFM != null){
		it = newPcFM.iterator();
		while(it.hasNext()){
			pcfm = (ProductConversionFM) it.next();
			mapProductConversionFMs.put(pcfm.getSourceFM().getID(), pcfm.getDestinationFM().getID());
		}
	}
	// search for differences - old pc FMs
	ArrayList existingPcFM = this.pdProductConversionFM.loadAll(trans, productConversion.getID());
	// No stored finishing-method mappings means no statements and no updates.
	if(existingPcFM != null){
		// Prepare statements to update Finishingmethod where source FM has been changed
		Connection con = trans.getConnection();
		PreparedStatement stmt = null, stmt2 = null, stmt3 = null;
		ResultSet rs = null;
		try {
			// Binds: new finishing method, user ID, timestamp, conversion ID, source finishing
			// method, old destination finishing method, matching the productlistpercustomer size
			// update above.
			String sqlStatement = " UPDATE productlistpercustomer plpc"+
			" SET plpc.finishingmethod_id = ?, plpc.systemuser_id = ?, plpc.timestamp = ? "+
			"WHERE plpc.productlistpercustomer_id = (SELECT pcl.destinationplpc_id "+
			"                                          FROM productconversionline pcl,"+
			"                                               productlistpercustomer splpc,"+
			"                                               productlistpercustomer dplpc "+
			"                                         WHERE pcl.productconversion_id = ? "+
			"                                           AND pcl.sourceplpc_id = splpc.productlistpercustomer_id "+
			"                                           AND splpc.finishingmethod_id = ? "+
			"                                           AND pcl.destinationplpc_id = dplpc.productlistpercustomer_id "+
			"                                           AND dplpc.finishingmethod_id = ?) "; 
			stmt = con.prepareStatement(sqlStatement);
			// Statement2 for different product category
			if(productConversion.getProductCategory() == 0){
				// update finishingmethod_id link in WearerInventory
				sqlStatement = "UPDATE wearerinventory wi "+
				" SET wi.finishingmethod_id = ?,"+
				"     wi.systemuser_id = ?,"+
				"     wi.timestamp = ?"+
				" WHERE wi.finishingmethod_id = ?"+
				"   AND wi.wearerinventory_id IN"+
				"      (SELECT pow.phaseinwearerinventory_id"+
				"         FROM phaseoutwearerinventory pow,"+
				"              productconversionsize pcs"+
				"        WHERE pow.productconversionsize_id = pcs.productconversionsize_id"+
				"          AND pcs.productconversion_id = ?)";
				// Category 0 targets phase-in wearer inventory items reached through any
				// size-mapping row of this conversion that still carry the old finishing method.
				// Unlike the size pass, both branches therefore bind the same five values.
				stmt2 = con.prepareStatement(sqlStatement);
			}else{
				// update finishingmethod_id link in productlistperdistribpoint
				sqlStatement = 
				" UPDATE productlistperdistribpoint pldp"+
				"    SET pldp.finishingmethod_id = ?,"+
				"        pldp.systemuser_id     = ?,"+
				"        pldp.timestamp         = ?"+
				"  WHERE pldp.finishingmethod_id = ?"+
				"    AND pldp.productlistperdistribpoint_id IN"+
				"        (SELECT pocpl.phaseinpldp_id"+
				"           FROM phaseoutcpl pocpl, productconversioncpl pccpl"+
				"          WHERE pocpl.phaseoutpldp_id = pccpl.productlistperdistribpoint_id"+
				"            AND pccpl.productconversion_id = ?)";
				stmt2 = con.prepareStatement(sqlStatement);
				
				sqlStatement =
				" UPDATE deliveryvariations dv"+
				"    SET dv.finishingmethod_id = ?,"+
				"        dv.systemuser_id     = ?,"+
				"        dv.timestamp         = ?"+
				"  WHERE dv.finishingmethod_id = ?"+
				"    AND dv.processed = 'N'"+
				"    AND dv.productconversioncpl_id IN"+
				"        (SELECT pccpl.productconversioncpl_id"+
				"           FROM productconversioncpl pccpl"+
				"          WHERE pccpl.productconversion_id = ?)";
				// Delivery variations again change only while processed = 'N'.
				stmt3 = con.prepareStatement(sqlStatement);
			}
			it = existingPcFM.iterator();
			while(it.hasNext()){
				pcfm = (ProductConversionFM) it.next();
				long oldDestinationFMId = pcfm.getDestinationFM().getID();
				// Same precondition as the size pass: each stored source finishing method must be
				// present in the edited list, or the unboxing fails into the outer catch.
				long newDestinationFMId = mapProductConversionFMs.get(pcfm.getSourceFM().getID()).longValue();
				if(oldDestinationFMId != newDestinationFMId){
					try {
						// Update productlistpercustomer.finishingmethod_id
						int idx = 1;
						stmt.clearParameters();
						stmt.setLong(idx++, newDestinationFMId);
						stmt.setLong(idx++, trans.getSysUserID());
						stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
						stmt.setLong(idx++, pcfm.getProductConversion().getID());
						stmt.setLong(idx++, pcfm.getSourceFM().getID());
						stmt.setLong(idx++, pcfm.getDestinationFM().getID());
						stmt.executeUpdate();
						
					} catch (SQLException e) {
                        if (e.getErrorCode() != ExceptionHandlerServer.PRIMARY_KEY_VIOLATED
                            && e.getErrorCode() != ExceptionHandlerServer.DUP_VAL_ON_INDEX) {
                            // otherwise release found resources & throw exception up to next level
                            DbUtils.close(stmt);
                            if (stmt2 != null) { stmt2.close(); }
                            if (stmt3 != null) { stmt3.close(); }
                            throw e;
						}
					}
					try {
						// Update wearerinventory.finishingmethod_id for Purchase
						// or productlistperdistribpoint.finishingmethod_id for CPL 
						int idx = 1;
						// Five binds in both categories: new finishing method, user, timestamp,
						// old finishing method, conversion ID.
						stmt2.clearParameters();
						stmt2.setLong(idx++, newDestinationFMId);
						stmt2.setLong(idx++, trans.getSysUserID());
						stmt2.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
						stmt2.setLong(idx++, oldDestinationFMId);
						stmt2.setLong(idx++, pcfm.getProductConversion().getID());
						stmt2.executeUpdate();
						
					} catch (SQLException e) {
                        if (e.getErrorCode() != ExceptionHandlerServer.PRIMARY_KEY_VIOLATED
                            && e.getErrorCode() != ExceptionHandlerServer.DUP_VAL_ON_INDEX) {
                            // otherwise release found resources & throw exception up to next level
                            DbUtils.close(stmt);
                            if (stmt2 != null) { stmt2.close(); }
                            if (stmt3 != null) { stmt3.close(); }
                            throw e;
						}
					}
					if(productConversion.getProductCategory() != 0){
						// Update deliveryvariation only for CPL (not purchase)
						try {
							int idx = 1;
							stmt3.clearParameters();
							stmt3.setLong(idx++, newDestinationFMId);
							stmt3.setLong(idx++, trans.getSysUserID());
							stmt3.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
							stmt3.setLong(idx++, oldDestinationFMId);
							stmt3.setLong(idx++, pcfm.getProductConversion().getID());
							stmt3.executeUpdate();
							
						} catch (SQLException e) {
	                        if (e.getErrorCode() != ExceptionHandlerServer.PRIMARY_KEY_VIOLATED
	                            && e.getErrorCode() != ExceptionHandlerServer.DUP_VAL_ON_INDEX) {
	                            // otherwise release found resources & throw exception up to next level
	                            DbUtils.close(stmt);
	                            if (stmt2 != null) { stmt2.close(); }
	                            if (stmt3 != null) { stmt3.close(); }
	                            throw e;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
				if (stmt2 != null) { stmt2.close(); }
				if (stmt3 != null) { stmt3.close(); }
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}
}

/**
 * Builds a list of conversions joined with both products and their size types, optionally narrowed
 * by getSQLWhere(sc). Each object gets codes and current-language descriptions for both products
 * and size types, but no child collections.
 */
public ArrayList getCollection(Transaction trans,
                               SelectionCriteria sc) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement = " select pc.productconversion_id, "+
			"         pc.sourceproduct_id, pc.startdate, pc.status, pc.systemuser_id, pc.timestamp, "+
			"         pc.customer_link_id, pc.customerselection, pc.destinationproduct_id, p1.code, "+
			PersistenceDelegate.getCFsDescriptionSubSelect("p1.product_id", "product", "?")+", "+
			"         p2.code, "+PersistenceDelegate.getCFsDescriptionSubSelect("p2.product_id", "product", "?")+", "+
			"				s1.sizetype_id, "+
			"         s1.code, "+PersistenceDelegate.getCFsDescriptionSubSelect("s1.sizetype_id", "sizetype", "?")+", "+
			"         s2.sizetype_id, "+
			"         s2.code, "+PersistenceDelegate.getCFsDescriptionSubSelect("s2.sizetype_id", "sizetype", "?")+" "+
			"         , pc.destinationemblemtemplate_id "+
			"         , pc.productcategory "+
			"    from productconversion pc, product p1, product p2, sizetype s1, sizetype s2 "+
		    "   where p1.product_id = pc.sourceproduct_id "+
			"     and p2.product_id = pc.destinationproduct_id "+
			"     and s1.sizetype_id = p1.sizetype_id "+
			"     and s2.sizetype_id = p2.sizetype_id  ";
			// The selection-criteria fragment is appended with AND. Its bind values start at
			// position 5 because the four language IDs fill 1 to 4, one for each description
			// sub-select built with a '?' placeholder.
			final String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND "+sqlWhere);
			}
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			if (sqlWhere != null) {
				doBindVariables(idx, stmt, sc);
			}
			rs = stmt.executeQuery();
			long emblemTemplateId = -1;
			// The fetch size only sizes the list's initial capacity; the list grows as rows are
			// added.
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				idx = 1;
				// Columns are read in select order: 1–9 from productconversion, 10–11 source
				// product code and description, 12–13 destination product, 14–16 source size type,
				// 17–19 destination size type, 20 emblem template, 21 product category.
				final ProductConversion productconversion = new ProductConversion(rs.getLong(idx++));
				productconversion.setSourceProduct(new Product(rs.getLong(idx++)));
				productconversion.setStartDate(rs.getDate(idx++));
				productconversion.setStatus(rs.getInt(idx++));
				productconversion.setSystemUserID(rs.getLong(idx++));
				productconversion.setTimestamp(rs.getTimestamp(idx++));
				productconversion.setCustomer(new Customer(rs.getLong(idx++)));
				productconversion.setCustomerSelection(rs.getInt(idx++));
				productconversion.setDestinationProduct(new Product(rs.getLong(idx++)));
				productconversion.getSourceProduct().setCode(rs.getString(idx++));
				productconversion.getSourceProduct().
				        addDescription(new DescriptionObject('U',
				                                                           getSession().getCurrentLanguage(),
				                                                           rs.getString(idx++)));
				productconversion.getDestinationProduct().setCode(rs.getString(idx++));
				productconversion.getDestinationProduct().
				        addDescription(new DescriptionObject('U',
				                                                           getSession().getCurrentLanguage(),
				                                                           rs.getString(idx++)));
				SizeType st = new SizeType(rs.getLong(idx++));
				st.setCode(rs.getString(idx++));
				st.addDescription(new DescriptionObject('U',
				                                                           getSession().getCurrentLanguage(),
				                                                           rs.getString(idx++)));
				productconversion.getSourceProduct().setSizeType(st);
				st = new SizeType(rs.getLong(idx++));
				st.setCode(rs.getString(idx++));
				st.addDescription(new DescriptionObject('U',
				                                                           getSession().getCurrentLanguage(),
				                                                           rs.getString(idx++)));
				productconversion.getDestinationProduct().setSizeType(st);
				// to avoid NullPointer when null getID()
				emblemTemplateId = rs.getLong(idx++);
				if(!rs.wasNull()){
					productconversion.setDestinationEmblemTemplate(new EmblemTemplate(emblemTemplateId));
				}
				productconversion.setProductCategory(rs.getInt(idx++));
				al.add(productconversion);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return al;
	}
	
/**
 * Fills conversions already held in allProdConv with destination product ID and code and start
 * date using one IN query, and gives each matched conversion empty size and finishing-method
 * lists. The results are written onto the map's objects.
 */
public ArrayList loadInfoForAllProdConversions(Transaction trans,
                                               HashMap allProdConv) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement = " select pc.productconversion_id, "+
			"				prod_dest.product_id, "+
			"				prod_dest.code, "+
			"				pc.startdate " +
			"    from productconversion pc, product prod_dest " +
		    "   where prod_dest.product_id = pc.destinationproduct_id " +
			"     and pc.productconversion_id in (" + 
			PDProductConversion.getParams(allProdConv.size()) +
			")";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			for (final Iterator it = allProdConv.values().iterator(); it.hasNext();) {
				final ProductConversion pc = (ProductConversion) it.next();
				stmt.setLong(idx++, pc.getID());
			}
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				idx = 1;
				// Find the ProdConv in HashMap
				ProductConversion pc = (ProductConversion) allProdConv.get(rs.getLong(idx++));
				pc.setDestinationProduct(new Product(rs.getLong(idx++)));
				pc.getDestinationProduct().setCode(rs.getString(idx++));
				pc.setStartDate(rs.getDate(idx++));
				// Init ProductConversionSizes and F/Ms
				pc.setAllProductConversionSizes(new ArrayList());
				pc.setAllProductConversionFMs(new ArrayList());
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return al;
	}
	
	/**
	 *  Get DB column by property name
	 */
	public String getDBColumnByProperty(final String property){
		// Maps three property names to qualified productconversion columns for building SQL
		// conditions. Any other name throws IllegalArgumentException, and a null property throws
		// NullPointerException from equals.
		if (property.equals("STATUS")){
			return "PC.STATUS";
		}
		else if (property.equals("CUSTOMERLINK")){
			return "PC.CUSTOMER_LINK_ID";
		}
		else if (property.equals("CUSTOMERSELECTION")){
			return "PC.CUSTOMERSELECTION";
		}
		else{
			throw new IllegalArgumentException("Wrong property : "+property);
		}
	}
	
/**
 * One counter serves both the bind and the reads. After binding the ID at 1 it stands at 2, so
 * column 1, the ID itself, is skipped and columns 2 to 11 of getSQLSelectOneRecord are read in
 * order.
 */
@Override
public void loadInfo(Connection conn, 
                                   PreparedStatement stmt, 
								   ProductConversion po) throws Exception {
		final ProductConversion productconversion = po;
		ResultSet rs = null;
		try {
			int index = 1;
			stmt.setLong(index++, productconversion.getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				productconversion.setSourceProduct(new Product(rs.getLong(index++)));
				productconversion.setStartDate(rs.getDate(index++));
				productconversion.setStatus(rs.getInt(index++));
				productconversion.setSystemUserID(rs.getLong(index++));
				productconversion.setTimestamp(rs.getTimestamp(index++));
				productconversion.setCustomer(new Customer(rs.getLong(index++)));
				productconversion.setCustomerSelection(rs.getInt(index++));
				productconversion.setDestinationProduct(new Product(rs.getLong(index++)));
				// to avoid NullPointer when null getID()
				final long emblemTemplateId = rs.getLong(index++);
				if(!rs.wasNull()){
					productconversion.setDestinationEmblemTemplate(new EmblemTemplate(emblemTemplateId));
				}else{
					productconversion.setDestinationEmblemTemplate(null);
				}
				productconversion.setProductCategory(rs.getInt(index++));
			} else {
				// An unknown ID raises a SQLException whose vendor code is NO_DATA_FOUND. finally
				// closes the result set, while the passed-in statement stays with the caller.
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
		} finally {
			DbUtils.close(rs);
		}
	}
	
/**
 * Replaces the four child collections with what the delegates load for this ID, then fully loads
 * the source and destination products and the emblem template where they are set. Call it after
 * the conversion row itself is loaded, since the product and template objects come from that row.
 */
@Override
public void loadDetails(Transaction trans, ProductConversion po) throws ServerArchipelException {
		final ProductConversion productConversion = po;
		productConversion.setAllProductConversionSizes(
		                  this.pdProductConversionSize.loadAll(trans, productConversion.getID()));
		productConversion.setAllProductConversionFMs(
		                  this.pdProductConversionFM.loadAll(trans, productConversion.getID()));
		productConversion.setAllProductConversionWearerInventories(
		                  this.pdProductConvWrInventory.loadAllIncludingWearerDetails(trans, productConversion));
		productConversion.setAllProductConversionCPLs(
		                  this.pdProductConversionCPL.loadAllForPCCPLGrid(trans, productConversion));
		if(productConversion.getSourceProduct() != null){		
			this.pdProduct.load(trans, productConversion.getSourceProduct());
		}
		if(productConversion.getDestinationProduct() != null){
			this.pdProduct.load(trans, productConversion.getDestinationProduct());
		}
		if(productConversion.getDestinationEmblemTemplate() != null){
			this.pdEmblemTemplate.loadInfo(trans, productConversion.getDestinationEmblemTemplate());
		}
	}

/**
 * Shared by create and store. On create the ID is bound at 1 and the counter moves to 2: source
 * product 2, start date 3, status 4, user 5, timestamp 6, customer 7, selection 8, destination
 * product 9, emblem 10, category 11. On update the same values fill 1 to 10 and the ID goes last
 * at 11, matching the WHERE of getSQLUpdate.
 */
public long createOrStore(Connection conn, 
                                        PreparedStatement stmt, 
										PersistentObject po,
										long sysUserID, 
										boolean createOperation) throws Exception {
		long id = 0L;
		int index = 1, rows = 0;
		final ProductConversion productconversion = (ProductConversion) po;
//		CREATE
		if (createOperation) {
			try {
				// A failure to obtain the next ID becomes a SQLException with the localized
				// msgFail_to_get_nextID text.
				id = getTableNextID(conn, "PRODUCTCONVERSION");
			} catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}
			// The new ID is set on the object before the insert, which lets the after-create hook
			// write child rows under it.
			productconversion.setID(id);
			stmt.setLong(1, productconversion.getID()); index++;
		}
//		INSERT,UPDATE
		stmt.setLong(index++, productconversion.getSourceProduct().getID());
		stmt.setDate(index++, productconversion.getStartDate());
		
		stmt.setInt(index++, productconversion.getStatus());
		stmt.setLong(index++, sysUserID);
		// The timestamp is the current server time, not the object's own timestamp.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(index++, productconversion.getCustomer().getID());
		stmt.setInt(index++, productconversion.getCustomerSelection());
		stmt.setLong(index++, productconversion.getDestinationProduct().getID());
		// null is allowed - check before
		if (productconversion.getDestinationEmblemTemplate() != null) {
			stmt.setLong(index++, productconversion.getDestinationEmblemTemplate().getID());
		}else{
			stmt.setNull(index++, Types.NUMERIC);
		}
		stmt.setInt(index++, productconversion.getProductCategory());
		if (!createOperation) {
			stmt.setLong(index++, po.getID());
		}
		rows = stmt.executeUpdate();
		// An update that touches no row raises NO_DATA_FOUND. A create returns the new ID, while
		// an update returns 0 because id stays at its initial value.
		if ((!createOperation) && (rows == 0)) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		return id;
	}

/**
 * Deletes every conversion with status 0, with no customer or other filter. Failures are only
 * logged through handleWithLogOnly and not passed up, and an error while closing goes to the
 * session-aware handle.
 */
public void deleteNewConversions(Transaction trans) throws ServerArchipelException {
		Connection conn = trans.getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(
				" delete "+
				"   from productconversion pc "+
				"  where pc.status = ? ");
			stmt.setLong(1, 0L);
			stmt.executeUpdate();
			stmt.close();
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName(), getSession());
			}
		}
	}
/**
 *
 * @param conn Connection
 * @param stmt PreparedStatement
 * @param  po Object
 * @param  sysUserID
 * @return long
 * @throws Exception
 */
@Override
public long create(Connection conn, PreparedStatement stmt, ProductConversion po, long sysUserID) throws Exception {
		// Create path: createOrStore binds the ID first and returns the new ID.
		return createOrStore(conn, stmt, po, sysUserID, true);
	}

/**
 *
 * @param conn Connection
 * @param stmt PreparedStatement
 * @param  po Object
 * @param  sysUserID
 * @throws Exception
 */
@Override
public void store(Connection conn, PreparedStatement stmt, ProductConversion po, long sysUserID) throws Exception {
		// Update path: the ID is bound last and the returned 0 is ignored.
		createOrStore(conn, stmt, po, sysUserID, false);
	}
/**
 *
 * @return String
 */
private static String getSQLSelectAll() {
		return " select PC.PRODUCTCONVERSION_ID, PC.SOURCEPRODUCT_ID, PC.STARTDATE, PC.STATUS, PC.SYSTEMUSER_ID, PC.TIMESTAMP, " +
		" PC.CUSTOMER_LINK_ID, PC.CUSTOMERSELECTION, PC.DESTINATIONPRODUCT_ID, PC.DESTINATIONEMBLEMTEMPLATE_ID " +
		" , SPROD.CODE " +
		" from PRODUCTCONVERSION PC, PRODUCT SPROD " +
		" where PC.SOURCEPRODUCT_ID = SPROD.PRODUCT_ID ";
	}

/**
 *
 * @return String
 */
private static String getSQLSelectOneRecord() {
		// PRODUCTCONVERSION_ID is selected first only to keep positions aligned; loadInfo starts
		// reading at column 2.
		return " select PRODUCTCONVERSION_ID, SOURCEPRODUCT_ID, STARTDATE, STATUS, SYSTEMUSER_ID, TIMESTAMP, "+
		" CUSTOMER_LINK_ID, CUSTOMERSELECTION, DESTINATIONPRODUCT_ID, DESTINATIONEMBLEMTEMPLATE_ID, "+
		" PRODUCTCATEGORY "+
		" from PRODUCTCONVERSION " +
		" where PRODUCTCONVERSION_ID = ? ";
	}

/**
 *
 * @return String
 */
private static String getSQLInsert() {
		// Eleven listed columns and eleven placeholders from getParams(11), filled by
		// createOrStore in this order.
		return " insert into PRODUCTCONVERSION " +
		" (PRODUCTCONVERSION_ID, SOURCEPRODUCT_ID, STARTDATE, STATUS, SYSTEMUSER_ID, TIMESTAMP, "+
		" CUSTOMER_LINK_ID, CUSTOMERSELECTION, DESTINATIONPRODUCT_ID, DESTINATIONEMBLEMTEMPLATE_ID, "+
		" PRODUCTCATEGORY) " +
		" values ( "+getParams(11)+" )";
	}

/**
 *
 * @return String
 */
private static String getSQLUpdate() {
		// Ten SET columns and the ID in the WHERE clause, eleven binds.
		return " update PRODUCTCONVERSION " +
		" set "+
		" SOURCEPRODUCT_ID = ?, STARTDATE = ?, STATUS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, "+
		" CUSTOMER_LINK_ID = ?, CUSTOMERSELECTION = ?, DESTINATIONPRODUCT_ID = ?, DESTINATIONEMBLEMTEMPLATE_ID = ?, "+
		" PRODUCTCATEGORY = ? " +
		" where PRODUCTCONVERSION_ID = ? ";
	}

/**
 *
 * @return String
 */
private static String getSQLDelete() {
		// Deletes the conversion row by ID only.
		return " delete from PRODUCTCONVERSION where PRODUCTCONVERSION_ID = ? ";
	}

/**
 * Return the Sql String which locks the PO row and get the Update Info from DB
 * @return
 */
private static String getLockAndGetUpdateInfo(){
		// Locks the row while reading its user ID and timestamp. Oracle uses FOR UPDATE, and any
		// other server uses the holdlock and rowlock table hints.
		if (isOracleServer()) {
			return " select SYSTEMUSER_ID, TIMESTAMP from PRODUCTCONVERSION "+
                   " where PRODUCTCONVERSION_ID = ? for update ";
		}
		else {
			return " select SYSTEMUSER_ID, TIMESTAMP from PRODUCTCONVERSION "+ 
                   " with (holdlock,rowlock) where PRODUCTCONVERSION_ID = ? ";
		}
	}

/**
 * Reads the existing price rows of one kind: case 1 wash prices and case 2 rent prices by plpcId,
 * case 3 replacement prices and case 4 sales prices by customer, product and size. Any other
 * priceType returns an empty list. Each price gets ID -1 and db flag 'I'.
 */
public ArrayList getAllPrices(Transaction trans, int priceType, long plpcId, 
		long customerId, long productId, long sizeId) throws ServerArchipelException {
	ArrayList result = new ArrayList();
	Connection con = trans.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;
	try {
		String sqlStatement = "";
		GenericPrice gp = null;
		int idx = 1;
		switch (priceType) {
			case 1:
				sqlStatement = "SELECT timestamp, systemuser_id, price, startdate, pricetype FROM customerwashprice WHERE productlistpercustomer_id = ?";
				stmt = con.prepareStatement(sqlStatement);
				idx = 1;
				stmt.setLong(idx++, plpcId);
				
				rs = stmt.executeQuery();
				while(rs.next()) {
					idx = 1;
					// The column order differs per case, so each case resets idx and reads its own
					// select list; the wash case adds the price type.
					gp = new CustomerWashPrice(-1);
					gp.setTimestamp(rs.getTimestamp(idx++));
					gp.setSystemUserID(rs.getLong(idx++));
					gp.setPrice(rs.getDouble(idx++));
					gp.setStartDate(rs.getDate(idx++));
					((CustomerWashPrice)gp).setPriceType(rs.getInt(idx++));
					gp.setDbFlag('I');
					result.add(gp);
				}
				break;
			case 2:
				sqlStatement = "SELECT timestamp, systemuser_id, price, startdate, changesperweek, typeofrent, invoicefrequencynumber FROM CUSTOMERRENTPRICE WHERE PRODUCTLISTPERCUSTOMER_ID = ?";
				stmt = con.prepareStatement(sqlStatement);
				idx = 1;
				stmt.setLong(idx++, plpcId);
				
				rs = stmt.executeQuery();
				while(rs.next()) {
					idx = 1;
					// Rent prices also carry changes per week, type of rent and invoice frequency
					// number, read after the four common columns.
					gp = new CustomerRentPrice(-1);
					gp.setTimestamp(rs.getTimestamp(idx++));
					gp.setSystemUserID(rs.getLong(idx++));
					gp.setPrice(rs.getDouble(idx++));
					gp.setStartDate(rs.getDate(idx++));
					((CustomerRentPrice)gp).setChangesPerWeek(rs.getInt(idx++));
					((CustomerRentPrice)gp).setTypeOfRent(rs.getInt(idx++));
					((CustomerRentPrice)gp).setInvoiceFrequencyNumber(rs.getInt(idx++));
					gp.setDbFlag('I');
					result.add(gp);
				}
				break;
			case 3:
				sqlStatement = "SELECT startdate, price, systemuser_id, timestamp FROM CUSTOMERREPLACEMENTPRICE WHERE CUSTOMER_ID = ? AND PRODUCT_ID = ? AND SIZEDEFINITION_ID = ?";
				stmt = con.prepareStatement(sqlStatement);
				idx = 1;
				stmt.setLong(idx++, customerId);
				stmt.setLong(idx++, productId);
				stmt.setLong(idx++, sizeId);
				
				rs = stmt.executeQuery();
				while(rs.next()) {
					idx = 1;
					// The replacement select starts with startdate and ends with timestamp, the
					// reverse of the other cases. The customer ID comes from the argument, not
					// from a column.
					gp = new CustomerReplacementPrice(-1);
					gp.setStartDate(rs.getDate(idx++));
					gp.setPrice(rs.getDouble(idx++));
					gp.setSystemUserID(rs.getLong(idx++));
					gp.setTimestamp(rs.getTimestamp(idx++));
					((CustomerReplacementPrice)gp).setCustomerID(customerId);
					gp.setDbFlag('I');
					result.add(gp);
				}
				break;
			case 4:
				sqlStatement = "SELECT timestamp, systemuser_id, price, startdate FROM CUSTOMERSALESPRICE WHERE CUSTOMER_ID = ? AND PRODUCT_ID = ? AND SIZEDEFINITION_ID = ?";
				stmt = con.prepareStatement(sqlStatement);
				idx = 1;
				stmt.setLong(idx++, customerId);
				stmt.setLong(idx++, productId);
				stmt.setLong(idx++, sizeId);
				
				rs = stmt.executeQuery();
				while(rs.next()) {
					idx = 1;
					// Sales prices take the customer ID from the argument, like replacement
					// prices.
					gp = new CustomerSalesPrice(-1);
					gp.setTimestamp(rs.getTimestamp(idx++));
					gp.setSystemUserID(rs.getLong(idx++));
					gp.setPrice(rs.getDouble(idx++));
					gp.setStartDate(rs.getDate(idx++));
					((CustomerSalesPrice)gp).setCustomerID(customerId);
					gp.setDbFlag('I');
					result.add(gp);
				}
				break;
		}
	} catch (Exception e) {
		ExceptionHandlerServer.handle(e);
	} finally {
		DbUtils.close(rs, stmt);
	}
	return result;
}

/**
 * @param trans
 * @param tableToCheck
 * @param customerId
 * @param productId
 * @param sizeId
 * @param checkToExist
 * @return
 * @throws ServerArchipelException
 */
public String checkCustomerPriceForProductSize(Transaction trans, String tableToCheck,
		long customerId, long productId, long sizeId, boolean checkToExist) throws ServerArchipelException {
	// Wraps a single table name in a one-element array and defers to the array version.
	final String[] tablesToCheck = new String[1];
	tablesToCheck[0] = tableToCheck;
	return checkCustomerPriceForProductSize(trans, tablesToCheck, customerId, productId, sizeId, checkToExist);
}

/**
 * @param trans
 * @param tablesToCheck
 * @param customerId
 * @param productId
 * @param sizeId
 * @param checkToExist
 * @return
 * @throws ServerArchipelException
 */
public String checkCustomerPriceForProductSize(Transaction trans, String[] tablesToCheck,
		long customerId, long productId, long sizeId, boolean checkToExist) throws ServerArchipelException {
	// Checks each named table in turn for a row with the customer, product and size, and returns
	// the first table name that meets the test. checkToExist true returns the first table that has
	// a row; false returns the first table that lacks one; null means no table met the test.
	// Example: tables {A, B}, checkToExist false, a row only in A gives "B".
	if(tablesToCheck == null || tablesToCheck.length == 0){
		return null;
	}
	String result = null;
	Connection con = trans.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;
	try {
		for(int i = 0; i < tablesToCheck.length; i++){
			// The table name is put straight into the SQL, and its key column is taken to be the
			// table name followed by _ID.
			String sqlStatement = "SELECT " + tablesToCheck[i] 
			                    + "_ID FROM " + tablesToCheck[i] 
			                    + " WHERE CUSTOMER_ID = ? AND PRODUCT_ID = ? AND SIZEDEFINITION_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerId);
			stmt.setLong(2, productId);
			stmt.setLong(3, sizeId);
			rs = stmt.executeQuery();
			// Each branch calls rs.next() only when its flag matches, so the cursor is advanced
			// once per table.
			if(!checkToExist && !rs.next()){
			    return tablesToCheck[i];
			}
			if(checkToExist && rs.next()){
		    	return tablesToCheck[i];
		    }
			// Each table's statement is closed before the next one is prepared; an early return
			// leaves the closing to finally.
			DbUtils.close(rs, stmt);
		}
	} catch (Exception e) {
		ExceptionHandlerServer.handle(e);
	} finally {
		DbUtils.close(rs, stmt);
	}
	return result;
}

/**
 * @param trans
 * @param tableToCheck
 * @param plpcId
 * @param checkToExist
 * @return
 * @throws ServerArchipelException
 */
public String checkCustomerPriceForPlpc(Transaction trans, String tableToCheck,
		long plpcId, boolean checkToExist) throws ServerArchipelException {
	// Single-table form of the plpc check, wrapped in a one-element array.
	final String[] tablesToCheck = new String[1];
	tablesToCheck[0] = tableToCheck;
	return checkCustomerPriceForPlpc(trans, tablesToCheck, plpcId, checkToExist);
}

/**
 * @param trans
 * @param tablesToCheck
 * @param plpcId
 * @param checkToExist
 * @return
 * @throws ServerArchipelException
 */
public String checkCustomerPriceForPlpc(Transaction trans, String[] tablesToCheck,
		long plpcId, boolean checkToExist) throws ServerArchipelException {
	// Same first-match rule as the product-size check, but each table is searched by
	// PRODUCTLISTPERCUSTOMER_ID only, and that column name is fixed rather than derived from the
	// table name.
	if(tablesToCheck == null || tablesToCheck.length == 0){
		return null;
	}
	String result = null;
	Connection con = trans.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;
	try {
		for (int i = 0; i < tablesToCheck.length; i++) {
			String sqlStatement = "SELECT PRODUCTLISTPERCUSTOMER_ID FROM " + tablesToCheck[i]
					+ " WHERE PRODUCTLISTPERCUSTOMER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plpcId);
			rs = stmt.executeQuery();
			if (!checkToExist && !rs.next()) {
				return tablesToCheck[i];
			}
			if (checkToExist && rs.next()) {
				return tablesToCheck[i];
			}
			DbUtils.close(rs, stmt);
		}
	} catch (Exception e) {
		ExceptionHandlerServer.handle(e);
	} finally {
		DbUtils.close(rs, stmt);
	}
	return result;
}

/**
 * @param trans
 * @param oldPhaseOutProductConversionId
 * @param newPhaseOutProductConversionId
 * @throws ServerArchipelException
 */
public void updatePhaseOutProductConversion(Transaction trans,
		long oldPhaseOutProductConversionId, long newPhaseOutProductConversionId) throws ServerArchipelException {
	// Re-points the old conversion's data to the new conversion by chaining one step through it,
	// in eight updates in one Transaction. The wearer-inventory and CPL copies run before the
	// phase-out pointers are rewritten, because they join through the pointers' old values. Errors
	// stop at the first failing update and go to ExceptionHandlerServer.handle.
	Connection con = trans.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;
	try {
		String sqlStatement = "";
		int rowsUpdated = 0;
		int idx = 1;
		// UPDATE destinationplpc_id in PCL
		// old productconversionline destinationplpc_id has to be equal as 
		// destinationplpc_id of new phase out one
		
		sqlStatement = "UPDATE productconversionline pcl2 \n" +
		               "SET pcl2.destinationplpc_id = (SELECT pcl.destinationplpc_id \n" +
		               "                               FROM productconversionline pcl \n" +
		               "                               WHERE pcl.productconversion_id = ? \n" +
		               "                                     AND pcl.sourceplpc_id = pcl2.destinationplpc_id) \n" +
		               "WHERE pcl2.productconversion_id = ? and exists \n" +
		               "									(SELECT pcl.destinationplpc_id \n" +
		               "                               FROM productconversionline pcl \n" +
		               "                               WHERE pcl.productconversion_id = ? \n" +
		               "                                     AND pcl.sourceplpc_id = pcl2.destinationplpc_id) \n";
		// Line chaining. If an old line maps A→B and a new line maps B→C, the old line becomes
		// A→C. The EXISTS filter leaves old lines with no matching new line unchanged.
		stmt = con.prepareStatement(sqlStatement);
		idx = 1;
		stmt.setLong(idx++, newPhaseOutProductConversionId);
		stmt.setLong(idx++, oldPhaseOutProductConversionId);
		stmt.setLong(idx++, newPhaseOutProductConversionId);
		rowsUpdated = stmt.executeUpdate();
		DbUtils.close(stmt);
		
		// UPDATE destinationsizedefinition_id in PCS
		sqlStatement = "UPDATE productconversionsize pcs2 \n" +
		               "SET pcs2.destinationsizedefinition_id = (SELECT pcs.destinationsizedefinition_id \n" +
		               "                                         FROM productconversionsize pcs \n" +
		               "                                         WHERE pcs.productconversion_id = ? \n" +
		               "                                               AND pcs.sourcesizedefinition_id = pcs2.destinationsizedefinition_id) \n" +
		               "WHERE pcs2.productconversion_id = ?";
		// Size chaining in the same way: an old size row whose destination size is the source size
		// of a new row takes that row's destination size. Example: old 38→40 and new 40→42 give
		// old 38→42.
		stmt = con.prepareStatement(sqlStatement);
		idx = 1;
		stmt.setLong(idx++, newPhaseOutProductConversionId);
		stmt.setLong(idx++, oldPhaseOutProductConversionId);
		rowsUpdated = stmt.executeUpdate();
		DbUtils.close(stmt);
		
		// UPDATE destinationfinmethod_id in PCFM
		sqlStatement = "UPDATE productconversionFM pcfm2 \n" +
		               "SET pcfm2.destinationfinmethod_id = (SELECT pcfm.destinationfinmethod_id \n" +
		               "                                         FROM productconversionFM pcfm \n" +
		               "                                         WHERE pcfm.productconversion_id = ? \n" +
		               "                                               AND pcfm.sourcefinmethod_id = pcfm2.destinationfinmethod_id) \n" +
		               "WHERE pcfm2.productconversion_id = ?";
		// The same chaining for finishing methods, matched on the new conversion's source
		// finishing method.
		stmt = con.prepareStatement(sqlStatement);
		idx = 1;
		stmt.setLong(idx++, newPhaseOutProductConversionId);
		stmt.setLong(idx++, oldPhaseOutProductConversionId);
		rowsUpdated = stmt.executeUpdate();
		DbUtils.close(stmt);
		
		// UPDATE destinationwisizedefinition_id and destinationwiemblemtemplate_id in PCWI
		sqlStatement =  
                 "UPDATE productconvwrinventory pcwi2 \n" +
                 "SET pcwi2.destinationwisizedefinition_id = (SELECT pcwi.destinationwisizedefinition_id \n" +
                 "                                            FROM productconvwrinventory pcwi, phaseoutwearerinventory po \n" +
                 "                                            WHERE pcwi.productconversion_id = ? \n" +
                 "                                                  AND pcwi.wearerinventory_id = po.phaseinwearerinventory_id \n" +
                 "                                                  AND po.phaseoutwearerinventory_id = pcwi2.wearerinventory_id) \n" + 
                 "    , pcwi2.destinationwiemblemtemplate_id = (SELECT pcwi.destinationwiemblemtemplate_id \n" +
                 "                                              FROM productconvwrinventory pcwi, phaseoutwearerinventory po \n" +
                 "                                              WHERE pcwi.productconversion_id = ? \n" +
                 "                                                    AND pcwi.wearerinventory_id = po.phaseinwearerinventory_id \n" +
                 "                                                    AND po.phaseoutwearerinventory_id = pcwi2.wearerinventory_id) \n" +
                 "WHERE pcwi2.productconversion_id = ? \n" +
                 "      AND EXISTS (SELECT pcwi.destinationwisizedefinition_id \n" +
                 "                  FROM productconvwrinventory pcwi, phaseoutwearerinventory po \n" +
                 "                  WHERE pcwi.productconversion_id = ?\n" +
                 "                        AND pcwi.wearerinventory_id = po.phaseinwearerinventory_id \n" +
                 "                        AND po.phaseoutwearerinventory_id = pcwi2.wearerinventory_id) ";
		// For each old wearer-inventory row whose item was phased out, the destination size and
		// emblem template are copied from the new conversion's row on the phase-in item. Four
		// binds, because each sub-select and the EXISTS filter name the new conversion.
		stmt = con.prepareStatement(sqlStatement);
		idx = 1;
		stmt.setLong(idx++, newPhaseOutProductConversionId);
		stmt.setLong(idx++, newPhaseOutProductConversionId);
		stmt.setLong(idx++, oldPhaseOutProductConversionId);
		stmt.setLong(idx++, newPhaseOutProductConversionId);
		rowsUpdated = stmt.executeUpdate();
		DbUtils.close(stmt);
		
		// UPDATE phaseinwearerinventory_id in PO
		sqlStatement = "UPDATE phaseoutwearerinventory po2 \n" +
		               "SET po2.phaseinwearerinventory_id = (SELECT po.phaseinwearerinventory_id \n" +
		               "                                     FROM phaseoutwearerinventory po \n" +
		               "                                     WHERE po.phaseoutwearerinventory_id = po2.phaseinwearerinventory_id) \n" +
		               "WHERE po2.phaseoutwearerinventory_id IN (SELECT pcwi2.wearerinventory_id \n" +
		               "                                         FROM productconvwrinventory pcwi2 \n" +
		               "                                         WHERE pcwi2.productconversion_id = ?) \n" +
		               "      AND EXISTS (SELECT po.phaseinwearerinventory_id FROM phaseoutwearerinventory po \n" +
		               "                  WHERE po.phaseoutwearerinventory_id = po2.phaseinwearerinventory_id) ";
		// Moves the phase-out pointer one step further. If W was phased out to X and X is itself
		// phased out to Y, W now points to Y. Only items of the old conversion's wearer-inventory
		// rows change.
		stmt = con.prepareStatement(sqlStatement);
		idx = 1;
		stmt.setLong(idx++, oldPhaseOutProductConversionId);
		rowsUpdated = stmt.executeUpdate();
		DbUtils.close(stmt);
		// UPDATE - newrentalquantity and remark in PCCPL
		sqlStatement = "UPDATE productconversioncpl pccpl2 \n" +
		               "SET pccpl2.newrentalquantity = (SELECT pccpl.newrentalquantity \n" +
		               "                                  FROM productconversioncpl pccpl, phaseoutcpl po \n" +
		               "                                 WHERE pccpl.productconversion_id = ? \n" +
		               "                                   AND pccpl.productlistperdistribpoint_id = po.phaseinpldp_id \n" +
		               "                                   AND po.phaseoutpldp_id = pccpl2.productlistperdistribpoint_id) \n" +
		               "   , pccpl2.remark = (SELECT pccpl.remark \n" +
		               "                        FROM productconversioncpl pccpl, phaseoutcpl po \n" +
		               "                       WHERE pccpl.productconversion_id = ? \n" +
		               "                         AND pccpl.productlistperdistribpoint_id = po.phaseinpldp_id \n" +
		               "                         AND po.phaseoutpldp_id = pccpl2.productlistperdistribpoint_id) \n" +
		               "WHERE pccpl2.productconversion_id = ? \n" +
		               "      AND EXISTS (SELECT 1 \n" +
		               "                    FROM productconversioncpl pccpl, phaseoutcpl po \n" +
		               "                   WHERE pccpl.productconversion_id = ?\n" +
		               "                     AND pccpl.productlistperdistribpoint_id = po.phaseinpldp_id \n" +
		               "                     AND po.phaseoutpldp_id = pccpl2.productlistperdistribpoint_id) ";
		// Copies the new rental quantity and remark from the new conversion's CPL row on the
		// phase-in distribution-point line, using the phaseoutcpl links before they are rewritten
		// below.
		stmt = con.prepareStatement(sqlStatement);
		idx = 1;
		stmt.setLong(idx++, newPhaseOutProductConversionId);
		stmt.setLong(idx++, newPhaseOutProductConversionId);
		stmt.setLong(idx++, oldPhaseOutProductConversionId);
		stmt.setLong(idx++, newPhaseOutProductConversionId);
		
		rowsUpdated = stmt.executeUpdate();
		DbUtils.close(stmt);
		
		// UPDATE phaseinpldp_id in PO
		sqlStatement = "UPDATE phaseoutcpl po2 \n" +
		               "SET po2.phaseinpldp_id = (SELECT po.phaseinpldp_id \n" +
		               "                            FROM phaseoutcpl po \n" +
		               "                           WHERE po.phaseoutpldp_id = po2.phaseinpldp_id) \n" +
		               "WHERE po2.phaseoutpldp_id IN (SELECT pccpl2.productlistperdistribpoint_id \n" +
		               "                               FROM productconversioncpl pccpl2 \n" +
		               "                              WHERE pccpl2.productconversion_id = ?) \n" +
		               "      AND EXISTS (SELECT po.phaseinpldp_id FROM phaseoutcpl po \n" +
		               "                  WHERE po.phaseoutpldp_id = po2.phaseinpldp_id) ";
		// Chains phaseoutcpl pointers one step, as for wearer inventory, limited to
		// distribution-point lines of the old conversion's CPL rows.
		stmt = con.prepareStatement(sqlStatement);
		idx = 1;
		stmt.setLong(idx++, oldPhaseOutProductConversionId);
		rowsUpdated = stmt.executeUpdate();
		DbUtils.close(stmt);
		
		// Update Product Conversion - destinationproduct_id & destinationemblemtemplate_id
		sqlStatement = "UPDATE productconversion pc2 \n" +
		               "SET pc2.destinationproduct_id = (SELECT pc.destinationproduct_id FROM productconversion pc WHERE pc.productconversion_id = ?) \n" +
		               "    , pc2.destinationemblemtemplate_id = (SELECT pc.destinationemblemtemplate_id FROM productconversion pc WHERE pc.productconversion_id = ?) \n" +
		               "WHERE pc2.productconversion_id = ? ";
		// Finally the old conversion takes the new one's destination product and emblem template.
		stmt = con.prepareStatement(sqlStatement);
		idx = 1;
		stmt.setLong(idx++, newPhaseOutProductConversionId);
		stmt.setLong(idx++, newPhaseOutProductConversionId);
		stmt.setLong(idx++, oldPhaseOutProductConversionId);

		rowsUpdated = stmt.executeUpdate();
		DbUtils.close(stmt);
		
		} catch (Exception e) {
		ExceptionHandlerServer.handle(e);
	} finally {
		DbUtils.close(stmt);
	}
}

/**
 * @param trans
 * @param customerId
 * @param sourceProductId
 * @return
 * @throws ServerArchipelException
 */
public long getPhaseOutProductConversion(
		Transaction trans,
		long customerId,
		long sourceProductId) throws ServerArchipelException {
	// Returns the ID of a conversion for the customer whose destination product equals the
	// sourceProductId argument, so it finds a conversion that leads into that product. It takes
	// the first row in whatever order the database returns and gives -1 when none matches or an
	// error is handled.
	long ret = -1;
	Connection con = trans.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;
	try {
		String sqlStatement = "SELECT pc2.productconversion_id FROM productconversion pc2 WHERE pc2.customer_link_id = ? AND pc2.destinationproduct_id = ?";
		stmt = con.prepareStatement(sqlStatement);
		int idx = 1;
		stmt.setLong(idx++, customerId);
		stmt.setLong(idx++, sourceProductId);
		
		rs = stmt.executeQuery();
		if (rs.next()) {
			ret = rs.getLong(1);
		}
	} catch (Exception e) {
		ret = -1;
		ExceptionHandlerServer.handle(e);
	} finally {
		DbUtils.close(rs, stmt);
	}
	return ret;
}

/**
 * @param trans
 * @param customerId
 * @param sourceProductId
 * @param destinationProductId
 * @return
 * @throws ServerArchipelException
 */
public List<ProductConversion> getProductConversion(Transaction trans, long customerId,
		long sourceProductId, long destinationProductId) throws ServerArchipelException {
	Connection con = trans.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;
	List<ProductConversion> result = new ArrayList<ProductConversion>();
	try {
		// Product filters are added only for positive IDs, with binds in the same order. Example:
		// source 5 and destination 0 give "CUSTOMER_LINK_ID = ? and SOURCEPRODUCT_ID = ?" with two
		// binds.
		final String sqlStatement = "select PC.PRODUCTCONVERSION_ID from PRODUCTCONVERSION PC "
				+ "where PC.CUSTOMER_LINK_ID = ?"
				+ (sourceProductId > 0 ? " and pc.SOURCEPRODUCT_ID = ?" : "")
				+ (destinationProductId > 0 ? " and pc.DESTINATIONPRODUCT_ID = ?" : "");
		stmt = con.prepareStatement(sqlStatement);
		int idx = 1;
		stmt.setLong(idx++, customerId);
		if (sourceProductId > 0) {
			stmt.setLong(idx++, sourceProductId);
		}
		if (destinationProductId > 0) {
			stmt.setLong(idx++, destinationProductId);
		}
		rs = stmt.executeQuery();
		while (rs.next()) {
			ProductConversion pc = new ProductConversion(rs.getLong(1));
			// Each ID is filled through the inherited load, which costs a further query per row.
			load(pc);
			result.add(pc);
		}
	} catch (Exception e) {
		ExceptionHandlerServer.handle(e);
    } finally {
		try {
			DbUtils.close(rs, stmt);
		} catch (Exception sqle) {
			ExceptionHandlerServer.handle(sqle);
		}
	}
	return result;
}

public List<ProductConversion> getProductConversion(Transaction trans, long customerId,
		long sourceProductId, long destinationProductId, long sourceSizeDefId,
		long destinationSizeDefId, long wearerInvId) throws ServerArchipelException {
	// Finds status-1 conversions of the customer between the two products for which the given
	// wearer inventory item, in the source size, has a phase-in item of the destination product in
	// the destination size. distinct returns each conversion ID once.
	Connection con = trans.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;
	List<ProductConversion> result = new ArrayList<ProductConversion>();
	try {
		final String sqlStatement = "select distinct pc.productconversion_id\n" +
                              "  from PRODUCTCONVERSION       PC,\n" +
                              "       sizedefinition          s,\n"+
                              "       wearerinventory         wi,\n"+
                              "       PhaseOutWearerInventory pco,\n"+
                              "       wearerinventory         wphasein\n" +
                              " where PC.CUSTOMER_LINK_ID = ? and\n"+
                              "  pc.SOURCEPRODUCT_ID = ? and\n"+
                              "  pc.DESTINATIONPRODUCT_ID = ? and\n"+
                              "  pc.sourceproduct_id = wi.product_id and\n"+
                              "  pc.destinationproduct_id = wphasein.product_id and\n"+
                              "  pco.phaseinwearerinventory_id=wphasein.wearerinventory_id and\n"+
                              "  pco.phaseoutwearerinventory_id=wi.wearerinventory_id and \n"+
                              "  pc.status = ? and\n"+
                              "  wi.sizedefinition_id = ? and\n"+
                              "  wphasein.sizedefinition_id = ? and\n"+
                              "  wi.wearerinventory_id = ?";
		stmt = con.prepareStatement(sqlStatement);
		int idx = 1;
		stmt.setLong(idx++, customerId);
		stmt.setLong(idx++, sourceProductId);
		stmt.setLong(idx++, destinationProductId);
		stmt.setInt(idx++, 1);
		stmt.setLong(idx++, sourceSizeDefId);
		stmt.setLong(idx++, destinationSizeDefId);
		stmt.setLong(idx++, wearerInvId);
		rs = stmt.executeQuery();
		while (rs.next()) {
			ProductConversion pc = new ProductConversion(rs.getLong(1));
			load(pc);
			result.add(pc);
		}
	} catch (Exception e) {
		ExceptionHandlerServer.handle(e);
    } finally {
		try {
			DbUtils.close(rs, stmt);
		} catch (Exception sqle) {
			ExceptionHandlerServer.handle(sqle);
		}
	}
	return result;
}
/**
 * @param trans
 * @param customerId
 * @param sourceProductId
 * @param destinationProductId
 * @return
 * @throws ServerArchipelException
 */
public boolean existsProductConversion(Transaction trans, long customerId,
		long sourceProductId, long destinationProductId) throws ServerArchipelException {
	// True when the list is non-empty. If an exception is caught and handle returns, the answer is
	// false.
	try {
		return !this.getProductConversion(trans, customerId,
				sourceProductId, destinationProductId).isEmpty();
	} catch (Exception e) {
		ExceptionHandlerServer.handle(e);
		return false;
	} 
}

public boolean existsProductConversion(Transaction trans, long customerId,
		long sourceProductId, long destinationProductId, long sourceSizeDefId,
		long destinationSizeDefId, long wearerInvId) throws ServerArchipelException {
	// Same as the four-argument form with the size and wearer-inventory conditions of the
	// seven-argument query.
	try {
		return !this.getProductConversion(trans, customerId,
				sourceProductId, destinationProductId, sourceSizeDefId,
				destinationSizeDefId, wearerInvId).isEmpty();
	} catch (Exception e) {
		ExceptionHandlerServer.handle(e);
		return false;
	} 
}

public static String getSqlProdConvForWearerInventoryCustomer(String param, boolean withProduct) {
	// Returns a FROM/WHERE fragment linking a customer's product lines to conversion lines, where
	// the caller's alias takes the place of WI. The caller binds the customer ID and then an
	// alternative size that may stand in for the item's size; withProduct adds the destination
	// product join.
	final String ret = 
		" FROM PRODUCTLISTPERCUSTOMER PLPC,  PRODUCTCONVERSIONLINE PCL, PRODUCTCONVERSION PC" 					
		+(withProduct ? ", PRODUCT P " : "")
		+" WHERE PLPC.CUSTOMER_ID = ?  "
		+"AND PLPC.PRODUCT_ID = WI.PRODUCT_ID "
		+"AND (PLPC.SIZEDEFINITION_ID = WI.SIZEDEFINITION_ID OR PLPC.SIZEDEFINITION_ID = ?) "
		+"AND PLPC.FINISHINGMETHOD_ID = WI.FINISHINGMETHOD_ID "
		+"AND PCL.SOURCEPLPC_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID "
		+"AND PC.PRODUCTCONVERSION_ID = PCL.PRODUCTCONVERSION_ID "
		+ (withProduct ? "AND PC.DESTINATIONPRODUCT_ID = P.PRODUCT_ID " : "");

	// replaceAll takes a regular expression, so the dot matches any character; in this fragment
	// only the three "WI." references are rewritten to the given alias.
	return ret.replaceAll("WI.", param+".");
}



public static String getSqlProdConvForWearerInventory(String param, boolean destination) {
	// The param text is inserted as is as the wearer inventory expression, for example "?" for a
	// bind. destination chooses whether the wearer's product line must be the source or the
	// destination of the conversion line.
	return "FROM WEARER W, WEAREREMPLOYMENT WE, WEARERINVENTORY WI, PRODUCTLISTPERCUSTOMER PLPC, PRODUCTCONVERSIONLINE PCL, PRODUCTCONVERSION PC, PRODUCT P "
		+"WHERE WE.WEARER_ID = W.WEARER_ID "
		+"AND  WI.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID "
		+"AND PLPC.CUSTOMER_ID = W.CUSTOMER_ID "
		+"AND PLPC.PRODUCT_ID = WI.PRODUCT_ID "
		+"AND (PLPC.SIZEDEFINITION_ID = WI.SIZEDEFINITION_ID OR PLPC.SIZEDEFINITION_ID = ?) "
		+"AND  PLPC.FINISHINGMETHOD_ID = WI.FINISHINGMETHOD_ID "
		+"AND "+(destination?"PCL.DESTINATIONPLPC_ID":"PCL.SOURCEPLPC_ID")+" = PLPC.PRODUCTLISTPERCUSTOMER_ID "
		+"AND PC.PRODUCTCONVERSION_ID = PCL.PRODUCTCONVERSION_ID "
		+"AND PC.DESTINATIONPRODUCT_ID = P.PRODUCT_ID "
		+"AND WI.WEARERINVENTORY_ID = "+param+" ";
		
}

/**
 * @param trans
 * @param wearerInventoryID - source wearer inventory ID
 * @param sizestarID - size star ID

 * @return ProductConversion
 * @throws ServerArchipelException
 */
public ProductConversion getProductConversionForWearerInventory(Transaction trans, 
		long wearerInventoryID,
		long sizestarID) throws ServerArchipelException {
	// Source-side lookup: the item must match the conversion line's source product line.
	return getProductConversionForWearerInventory(trans, wearerInventoryID, sizestarID, false);
}

/**
 * @param trans
 * @param wearerInventoryID - source wearer inventory ID
 * @param sizestarID - size star ID
 * @param destination -  true for destination wearerinventory

 * @return ProductConversion
 * @throws ServerArchipelException
 */
public ProductConversion getProductConversionForWearerInventory(Transaction trans, 
		long wearerInventoryID,
		long sizestarID, 
		boolean destination) throws ServerArchipelException {
	Connection con = trans.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;
	ProductConversion productConversion = null;
	String sqlStatement = null;
	try {
		// Placeholders: the size-star ID for the alternative size, then the wearer inventory ID
		// passed as "?". Only the first row is read.
		sqlStatement = "SELECT PC.DESTINATIONPRODUCT_ID, P.CODE, PC.STARTDATE " +
				 PDProductConversion.getSqlProdConvForWearerInventory("?", destination);

		stmt = con.prepareStatement(sqlStatement);
		stmt.setLong(1, sizestarID);
		stmt.setLong(2, wearerInventoryID);
		
		rs = stmt.executeQuery();
		if(rs.next()) {
			// The object gets no ID, only destination product ID and code and start date; null
			// means no match or a handled error.
			productConversion = new ProductConversion();
			long id = rs.getLong(1);
			productConversion.setDestinationProduct(new Product(id));
			productConversion.getDestinationProduct().setCode(rs.getString(2));
			productConversion.setStartDate(rs.getDate(3));
		}
	} catch (Exception e) {
		ExceptionHandlerServer.handle(e);
	} finally {
		DbUtils.close(rs, stmt);
	}
	return productConversion;
}

/**
 * Count the number of dependent records of the productconversionline.
 * This gives opportunity the user to cancel the action of modifying
 * a productlistpercustomer.
 * @param trans
 * @param plpc
 * @return
 * @throws ServerArchipelException
 */
public int getNumberOfDependentRecords(Transaction trans, 
                                       ProductListPerCustomer plpc) throws ServerArchipelException {
	// Counts conversion lines that use the product line as source or destination, in conversions
	// whose status is not 2. count(1) returns one row, so the 0 fallbacks apply only when no row
	// comes back or an error is handled.
	PreparedStatement stmt = null;
	ResultSet rs = null;
	try{
		Connection con = trans.getConnection();
		String sqlStatement = "  select count(1) "+
							  "    from productconversionline pcl, productconversion pc"+
							  "   where (pcl.sourceplpc_id = ? or pcl.destinationplpc_id = ?)"+
							  "     and pc.productconversion_id = pcl.productconversion_id " +
							  "     and pc.status <> ? ";
		stmt = con.prepareStatement(sqlStatement);
		int bindNo = 1;
		stmt.setLong(bindNo++, plpc.getID());
		stmt.setLong(bindNo++, plpc.getID());
		stmt.setInt(bindNo++, 2);
		rs = stmt.executeQuery();
		if (!rs.next()) {
			return 0;
		} else {
			return rs.getInt(1);
		}
	}catch (Exception e) {
		ExceptionHandlerServer.handle(e);
	}finally{
		DbUtils.close(rs, stmt);
	}
	return 0;
}

public boolean checkProductConversionForMoveWearerEmployment(Transaction trans, 
                                                             long customerID, 
                                                             long wearerEmploymentID) throws ServerArchipelException {
	// True when the customer has a status-1 conversion whose source product is present in the
	// given employment's wearer inventory; false when there is none or an error is handled.
	PreparedStatement stmt = null;
	ResultSet rs = null;
	boolean ret = false;
	try{
		Connection con = trans.getConnection();
		String sqlStatement = "  select  count(*) "+
							  "    from productconversion pc "+
							  "   where   "+
							  "  pc.customer_link_id = ? "+
							  "    and exists ("+  
							  "        select 1 "+
							  "          from wearerinventory wi, weareremployment we "+
							  "         where wi.weareremployment_id = we.weareremployment_id "+  
							  "           and we.weareremployment_id = ? "+
							  "           and wi.product_id = pc.sourceproduct_id "+
							  "        ) "+
							  "    and pc.status = ? ";

		stmt = con.prepareStatement(sqlStatement);
		int bindNo = 1;
		stmt.setLong(bindNo++, customerID);
		stmt.setLong(bindNo++, wearerEmploymentID);
		stmt.setInt(bindNo++, 1);

		rs = stmt.executeQuery();
		ret = rs.next() && rs.getInt(1) > 0;
	}catch (Exception e) {
		ExceptionHandlerServer.handle(e);
	}finally{
		DbUtils.close(rs, stmt);
	}
	return ret;	
}

public DTOProductConversion getProductConversionDTO(Transaction trans, 
                                                    long customerID, 
                                                    long productID, 
                                                    boolean addMode, long distributionPointId) throws ServerArchipelException {
	// Outside add mode, a type-1 lookup is tried first and type 2 only when it finds nothing; add
	// mode goes straight to type 2. Example: addMode false finds a conversion from productID
	// started on or before today; failing that, one into productID starting after today.
	DTOProductConversion dtopc = null;

	if(!addMode){
		dtopc = this.getProductConversionDTO(trans, customerID, productID, addMode, 1, distributionPointId);
		if(dtopc != null){			
			return dtopc;
		}
	}
	dtopc = this.getProductConversionDTO(trans, customerID, productID, addMode, 2, distributionPointId);
	return dtopc;
}


public DTOProductConversion getProductConversionDTO(Transaction trans, 
                                                    long customerID, 
                                                    long productID, 
                                                    boolean addMode, 
                                                    int  type, 
                                                    long distributionPointId) throws ServerArchipelException {
	PreparedStatement stmt = null;
	ResultSet rs = null;
	DTOProductConversion dtopc = null;
	long languageID = getSession().getCurrentLanguage().getID();
	try{
		Connection con = trans.getConnection();
		// Only a non-add type-1 lookup wants conversions already started; every other combination
		// asks for a start date after today.
		String startDateCondition = " pc.startdate > ? ";
		if(!addMode && type == 1){
			startDateCondition = " pc.startdate <= ? ";
		}
		// Columns: 1–2 source code and description, 3–4 destination code and description, 5 start
		// date, 6–8 emblem template ID, code and description via the outer join, 9 conversion ID,
		// 10 destination product ID.
		String sqlStatement = "  select  prod_source.code, "+PersistenceDelegate.getCFsDescriptionSubSelect("prod_source.product_id", "product")+" prod_source_Desc "+
		                      ", prod_destination.code , "+PersistenceDelegate.getCFsDescriptionSubSelect("prod_destination.product_id", "product")+" prod_destination_Desc ,"+
                              " pc.startdate , "+
							  " pc.destinationemblemtemplate_id, et.code, et.description ,"+
		                      " pc.productconversion_ID, prod_destination.product_id "+ 
		                      "    from productconversion pc left outer join emblemtemplate et on et.emblemtemplate_id=pc.destinationemblemtemplate_id "+
		                      " , product prod_source, product prod_destination "+
		                      "   where  "+(type == 1 || addMode? " pc.SOURCEPRODUCT_ID = ? ":" pc.destinationproduct_id = ? ")+
		                      "    and pc.customer_link_id = ? and "+	
		                      startDateCondition +
                              "    and pc.status = ? "+
                              " and pc.SOURCEPRODUCT_ID = prod_source.product_id "+
                              " and pc.destinationproduct_id = prod_destination.product_id "+
                              (distributionPointId > 0 ? " and exists (select 1\n"+ 
                                                         "               from productconversioncpl pccpl, productlistperdistribpoint pldp\n"+
                                                         "              where pccpl.productconversion_id = pc.productconversion_id\n"+
                                                         "                and pccpl.productlistperdistribpoint_id = pldp.productlistperdistribpoint_id\n"+
                                                         "                and pldp.distributionpoint_id = ?)":"");
		stmt = con.prepareStatement(sqlStatement);
		// The two language IDs come first because the description sub-selects precede the WHERE
		// clause. The distribution-point ID is bound last, only when positive, matching the
		// optional EXISTS.
		int bindNo = 1;
		stmt.setLong(bindNo++, languageID);
		stmt.setLong(bindNo++, languageID);
		stmt.setLong(bindNo++, productID);
		stmt.setLong(bindNo++, customerID);
		stmt.setDate(bindNo++, new Date(System.currentTimeMillis()));
		stmt.setInt(bindNo++, 1);
		if(distributionPointId > 0){
			stmt.setLong(bindNo++, distributionPointId);
		}
		rs = stmt.executeQuery();
		if (rs.next()) {
			dtopc = new DTOProductConversion(-1L);
			dtopc.setType(type);
			// The product matched by productID is the source in add mode and for type 1, so the
			// DTO shows the destination's code; otherwise it shows the source's.
			if(addMode){
				dtopc.setCode(rs.getString(3));
				dtopc.setAllDescriptions(getSession().getCurrentLanguage(),rs.getString(4));
			}else if(type == 1){				
				dtopc.setCode(rs.getString(3));
				dtopc.setAllDescriptions(getSession().getCurrentLanguage(),rs.getString(4));
			}
			else{
				dtopc.setCode(rs.getString(1));
				dtopc.setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(2));
			}
			dtopc.setStartDate(rs.getDate(5));
			// A NULL emblem template ID reads as 0 here, since getLong returns 0 for SQL NULL.
			dtopc.setEmblemTemplateID(rs.getLong(6));
			dtopc.setEmblemTemplateCode(rs.getString(7));
			dtopc.setEmblemTemplateDescription(rs.getString(8));
			dtopc.setID(rs.getLong(9));
			dtopc.setProductID(rs.getLong(10));
			
		}
		
	}catch (Exception e) {
		ExceptionHandlerServer.handle(e);
	}finally{
		DbUtils.close(rs, stmt);
	}
	return dtopc;	
}

public ProductConversion getProductConversionWO(Transaction trans, long customerID, long productID, long workorderID)
		throws ServerArchipelException {
	PreparedStatement stmt = null;
	ResultSet rs = null;
	ProductConversion pc = null;
	// A negative work order ID returns null without a query.
	if (workorderID < 0) return null;
	try{
		Connection con = trans.getConnection();
		// Matches a status-1 conversion from productID for the customer that started on or before
		// the work order's request date; only the first row is used.
		String sqlStatement = 
			" SELECT PC.productconversion_ID, " +
			"        PC.DestinationProduct_ID, " +
			" PC.DestinationEmblemTemplate_ID, " +
			" pc.startDate   " +
	                      "  from productconversion pc, workorder wo "+
	                      "  where  "+
	                      " PC.SOURCEPRODUCT_ID = ? "+
	                      "    and pc.customer_link_id = ? "+	
				"   and wo.workorder_id = ? " + 
	                      "    and pc.status = ? "+
		" and pc.startdate <= wo.requestdate ";
		stmt = con.prepareStatement(sqlStatement);
		int bindNo = 1;
		stmt.setLong(bindNo++, productID);
		stmt.setLong(bindNo++, customerID);
		stmt.setLong(bindNo++, workorderID);
		stmt.setInt(bindNo++, 1);
		rs = stmt.executeQuery();
		if (rs.next()) {
			pc = new ProductConversion(rs.getLong(1));
			pc.setDestinationProduct(new Product(rs.getLong(2)));
			// to avoid NullPointer when null getID()
			final long idEmblemTemplate = rs.getLong(3);
			if(!rs.wasNull()){
				pc.setDestinationEmblemTemplate(new EmblemTemplate(idEmblemTemplate));
			}
			pc.setStartDate(rs.getDate(4));
		}
		
	}catch (Exception e) {
		ExceptionHandlerServer.handle(e);
	}finally{
		DbUtils.close(rs, stmt);
	}
	return pc;	
}

/**
 * Finds a product conversion of the customer by source or destination product
 *
**/

public ProductConversion getProductConversionForMoveWearer(Transaction trans, 
                                          long customerID, 
					  long productID, 
                                          int checkDate,
                                          boolean checkSource) throws ServerArchipelException {
	PreparedStatement stmt = null;
	ResultSet rs = null;
	ProductConversion pc = null;
	String startDateCondition = "  ";
	
	// checkDate 1 keeps conversions starting after today, 2 those started by today, and any other
	// value adds no date filter.
	if (checkDate == 1) {
		startDateCondition = " and pc.startdate > ? ";
	} else if (checkDate == 2) {
		startDateCondition = " and pc.startdate <= ? ";
	}
	
	try {
		Connection con = trans.getConnection();
		// The customer is matched according to customerselection: 0 by the customer itself, 1 by
		// its debtor, 2 by its master account. checkSource picks whether productID is matched as
		// source or destination.
		String sqlStatement = "SELECT pc.productconversion_id, "
				+ "       pc.destinationproduct_id, "
				+ "       (select code from product where product_id = pc.destinationproduct_id) destinationproduct_code, "
				+ "       pc.destinationemblemtemplate_id, "
				+ "       pc.startdate "
				+ " FROM productconversion pc "
				+ " JOIN customer c ON "
				+ "           ((pc.customerselection = 0 AND pc.customer_link_id = c.customer_id) "
				+ "              OR (pc.customerselection = 1 AND pc.customer_link_id = c.debtor_id) "
				+ "              OR (pc.customerselection = 2 AND pc.customer_link_id = c.masteraccount_id)) "
				+ "WHERE "
				+ (checkSource ? "pc.sourceproduct_id" : "pc.destinationproduct_id")
				+ " = ? "
				+ "   AND c.customer_id = ? "
				+ "   AND pc.status = ?"
				+ startDateCondition;

		stmt = con.prepareStatement(sqlStatement);
		int bindNo = 1;
		stmt.setLong(bindNo++, productID);
		stmt.setLong(bindNo++, customerID);
		stmt.setInt(bindNo++, 1);

		if (checkDate > 0) {
			stmt.setDate(bindNo++, new Date(System.currentTimeMillis()));
		}

		rs = stmt.executeQuery();
		if (rs.next()) {
			pc = new ProductConversion(rs.getLong(1));
			pc.setDestinationProduct(new Product(rs.getLong(2)));
			pc.getDestinationProduct().setCode(rs.getString(3));
			final long idEmblemTemplate = rs.getLong(4);
			if (!rs.wasNull()) {
				pc.setDestinationEmblemTemplate(new EmblemTemplate(idEmblemTemplate));
			}
			pc.setStartDate(rs.getDate(5));
		}

	} catch (Exception e) {
		ExceptionHandlerServer.handle(e);
	} finally {
		DbUtils.close(rs, stmt);
	}
	return pc;
}

public ProductConversionSize getProductConversionForIssue(Transaction trans, 
                                          long customerID, 
					  long sourceProductID,
                                          long wearerInventoryID, long sourceSizeDefinitionID,
                                          int checkDate,
                                          boolean checkSource) throws ServerArchipelException {
	PreparedStatement stmt = null;
	ResultSet rs = null;
	ProductConversion pc = null;
	ProductConversionSize pcs = null;
	String startDateCondition = "  ";
	long languageID = getSession().getCurrentLanguage().getID();
	// The size-star ID is written into the SQL as a literal, while the other values are bound.
	long sizeStarID = this.pdSizeDefinition.getSizeStarID(trans);
	if(checkDate == 1){
		startDateCondition = " and pc.startdate > ? ";
	}
	else if(checkDate == 2){
		startDateCondition = " and pc.startdate <= ? ";
	}
	try{
		Connection con = trans.getConnection();
		// The destination size is the first non-null of: the size of the item's own conversion row
		// from the wri join, the mapping for the given source size, and the size-star mapping.
		// Example: no item row and no mapping for 40, with size star mapped to 50, gives 50. The
		// code column and the phase-in item use the same order.
		String sqlStatement = 
				  " SELECT PC.productconversion_ID, " +
				  "        PC.DestinationProduct_ID, " +
				  " PC.DestinationEmblemTemplate_ID, " +
				  " pc.startDate, " +
				  "        coalesce(wri.destsize, "+
				  "                  (select pcs.destinationsizedefinition_id "+
				  "                     from productconversionsize pcs "+
				  "                    where pcs.productconversion_id = pc.productconversion_id "+
				  "                    and ( pcs.sourcesizedefinition_id = ? ) ), "+
				  "                 (select pcs.destinationsizedefinition_id "+
				  "                    from productconversionsize pcs "+
				  "                   where pcs.productconversion_id = pc.productconversion_id "+
				  "                    and ( pcs.sourcesizedefinition_id = "+sizeStarID+" ) )"+
				  "), "+
				  "  destprod.code, "+PersistenceDelegate.getCFsDescriptionSubSelect("destprod.product_id", "product")+" destprod_Desc "+
                  " ,  coalesce(wri.code,\n"+
                  "          (select sddest.code\n"+ 
                  "             from productconversionsize pcs, sizedefinition sddest\n"+ 
                  "            where pcs.productconversion_id = pc.productconversion_id\n"+
                  "            and sddest.sizedefinition_id = pcs.destinationsizedefinition_id\n"+
                  "                    and ( pcs.sourcesizedefinition_id = ? ) ), "+ 
                  "          (select sddest.code\n"+
                  "             from productconversionsize pcs, sizedefinition sddest\n"+ 
                  "            where pcs.productconversion_id = pc.productconversion_id\n"+
                  "            and sddest.sizedefinition_id = pcs.destinationsizedefinition_id\n"+
                  "                    and (pcs.sourcesizedefinition_id = "+sizeStarID+" ) ) ), "+
                  " "+
				  "  "+PersistenceDelegate.getCFsDescriptionSubSelect("destsize ", "sizedefinition")+" sizedefinition_Desc "+
				  ", (select wiphasein.wearerinventory_id\n"+
				  "    from wearerinventory wiphasein, wearerinventory wi "+
				  "   where wi.wearerinventory_id = ? "+
				  "     and wiphasein.product_id = PC.DestinationProduct_ID "+
				  "     and wiphasein.sizedefinition_id = "+
				  "         coalesce(wri.destsize, "+
				  "                  (select pcs.destinationsizedefinition_id "+
				  "                     from productconversionsize pcs "+
				  "                    where pcs.productconversion_id = pc.productconversion_id "+
				  "                    and ( pcs.sourcesizedefinition_id = ? ) ), "+
				  "                (select pcs.destinationsizedefinition_id "+
				  "                   from productconversionsize pcs "+
				  "                 where pcs.productconversion_id = pc.productconversion_id "+
				  "                    and ( pcs.sourcesizedefinition_id = "+sizeStarID+
				  "  ) )"+
				  ") "+
				  "     and NVL(wiphasein.WEAREREMPLOYMENT_ID, 0) = " +
				  "         NVL(wi.weareremployment_id, 0)) "+
				  "  from productconversion pc " +
				  "  left outer join (select wi.sizedefinition_id destsize, " +
				  "                          wi.wearerinventory_id, " +
				  "                          wriin.productconversion_id," +
				  " 								 sd.code " +
				  "                     from ProductConvWrInventory wriin, wearerinventory wi , sizedefinition sd " +
				  "                    where wriin.wearerinventory_id = wi.wearerinventory_id"+
				  "                    and sd.sizedefinition_id=wi.sizedefinition_id" +
				  " ) wri " +
				  "    on wri.productconversion_id = pc.productconversion_id " +
				  "   and wri.wearerinventory_id = ? " +
				  ", product destprod"+
				  "   where  "+
				  " pc.SOURCEPRODUCT_ID = ? " +
				  "    and pc.customer_link_id = ?  "+	
				  " and pc.DestinationProduct_ID = destprod.product_id " +
				  "    and pc.status = ? "+
				  startDateCondition;
		stmt = con.prepareStatement(sqlStatement);
		// Bind order follows the placeholders in the text: source size, language, source size,
		// language, wearer inventory, source size, wearer inventory, source product, customer,
		// status 1, and the date only when checkDate is positive.
		int bindNo = 1;
		stmt.setLong(bindNo++, sourceSizeDefinitionID);
		stmt.setLong(bindNo++, languageID);
		stmt.setLong(bindNo++, sourceSizeDefinitionID);
		stmt.setLong(bindNo++, languageID);
		stmt.setLong(bindNo++, wearerInventoryID);
		stmt.setLong(bindNo++, sourceSizeDefinitionID);
		stmt.setLong(bindNo++, wearerInventoryID);
		stmt.setLong(bindNo++, sourceProductID);
		stmt.setLong(bindNo++, customerID);
		stmt.setInt(bindNo++, 1);
		if(checkDate > 0){
			stmt.setDate(bindNo++, new Date(System.currentTimeMillis()));
		}
		rs = stmt.executeQuery();
		if (rs.next()) {
			pc = new ProductConversion(rs.getLong(1));
			pc.setDestinationProduct(new Product(rs.getLong(2)));
			// to avoid NullPointer when null getID()
			final long idEmblemTemplate = rs.getLong(3);
			if(!rs.wasNull()){
				pc.setDestinationEmblemTemplate(new EmblemTemplate(idEmblemTemplate));
			}
			pc.setStartDate(rs.getDate(4));
			pcs = new ProductConversionSize();
			pcs.setDestinationSizeDefinition(new SizeDefinition(rs.getLong(5)));
			pc.getDestinationProduct().setCode(rs.getString(6));
			pc.getDestinationProduct().setAllDescriptions(getSession().getCurrentLanguage(),rs.getString(7));
			pcs.getDestinationSizeDefinition().setCode(rs.getString(8) != null ? rs.getString(8) : "");
			pcs.getDestinationSizeDefinition().setAllDescriptions(getSession().getCurrentLanguage(),rs.getString(9));
			// Column 10 is a wearer inventory item in the same employment (NVL treats no
			// employment as 0) with the destination product and resolved size. Its ID is stored as
			// the ProductConversionSize ID when found.
			final long idWIPhaseIn = rs.getLong(10);
			if (!rs.wasNull()) {
				pcs.setID(idWIPhaseIn);
			}
			// The destination finishing method is read from the employment's item with the
			// destination product and size. The wearer inventory ID is written into the SQL, and
			// -1 is the fallback for ABSUtil.toInt.
			int fmID = -1;
			SelectionCriteria sc = new SelectionCriteria();
			String sqlDestFM = " select wi.finishingmethod_id from wearerinventory wi where " + 
					" wi.weareremployment_id = ( select a.weareremployment_id from wearerinventory a where a.wearerinventory_id = " + wearerInventoryID + " ) ";

			sc.addCondition("wi.product_id", 1, Long.valueOf(pc.getDestinationProduct().getID()), 9);
			sc.addCondition("wi.sizedefinition_id", 1, Long.valueOf(pcs.getDestinationSizeDefinition().getID()), 9);
			fmID = ABSUtil.toInt(selectOneColumnGeneric(trans, sqlDestFM, sc), -1);
			pcs.setDestinationFinishingMethodID(fmID);
			pcs.setProductConversion(pc);
		}
		
	}catch (Exception e) {
		ExceptionHandlerServer.handle(e);
	}finally{
		DbUtils.close(rs, stmt);
	}
	return pcs;	
}

/**
 * Resolves a work order line through the wearer's phase-out link: the employment's item with the
 * line's product and size, its phase-in item, and a status-1 conversion of the work order's
 * customer from the line product to the phase-in product. The destination size, phase-in item and
 * finishing method all come from the phase-in item.
 */
public ProductConversionSize getProductConversionForIssueSubstitute(Transaction trans, 
        long workorderlineId,
        int checkDate) throws ServerArchipelException {
PreparedStatement stmt = null;
ResultSet rs = null;
ProductConversion pc = null;
ProductConversionSize pcs = null;
String startDateCondition = "  ";
long languageID = getSession().getCurrentLanguage().getID();
if(checkDate == 1){
startDateCondition = " and pc.startdate > ? ";
}
else if(checkDate == 2){
startDateCondition = " and pc.startdate <= ? ";
}
try{
Connection con = trans.getConnection();
String sqlStatement = 
         "select   PC.productconversion_ID, \n" +
         "                            PC.DestinationProduct_ID, \n" +
         "                            PC.DestinationEmblemTemplate_ID, \n" +
         "                            pc.startDate, \n" +
         "                            destsize.sizedefinition_id, \n" +   
         "                           (select destprod.code from product destprod where destprod.product_id=wphasein.product_id) destprodcode,\n"+
         "                            ( select pd.description from product_desc pd where pd.product_id=wphasein.product_id and pd.language_id= ? )  proddesc, \n" +
         "                            destsize.code, \n" +
         "                            "+PersistenceDelegate.getCFsDescriptionSubSelect("destsize.sizedefinition_id", "sizedefinition")+" sdddesc, \n" +
         "                             wphasein.wearerinventory_id, \n"+
         "                            wphasein.finishingmethod_id \n"+
         "from  workorder wo, workorderline wol, wearerinventory wi, wearerinventory wphasein,\n"+
         "     PhaseOutWearerInventory pco, productconversion pc,\n"+
         "     sizedefinition destsize, qualitygrade qq "+
         "           where wo.workorder_id=wol.workorder_id\n"+
         "      and wo.weareremployment_link_id= wi.weareremployment_id\n"+
         "      and wi.wearerinventory_id=pco.phaseoutwearerinventory_id\n"+
         "      and pco.phaseinwearerinventory_id=wphasein.wearerinventory_id\n"+
         "      and wo.weareremployment_link_id=wphasein.weareremployment_id\n"+
         "      and wphasein.product_id=pc.destinationproduct_id\n"+
         "      and wphasein.sizedefinition_id=destsize.sizedefinition_id\n"+
         "      and pc.sourceproduct_id=wol.product_link_id\n"+
         "      and wi.product_id = pc.sourceproduct_id\n"+
         "      and wi.sizedefinition_id=wol.sizedefinition_link_id\n"+
         "      and wi.product_id=wol.product_link_id\n"+
         "      and wo.customer_link_id=pc.customer_link_id\n"+
         "      and pc.status= ?\n"+
         "      and wol.requestedgrade_id=qq.qualitygrade_id\n"+
         "      and wol.workorderline_id = ? "+
         startDateCondition;

	stmt = con.prepareStatement(sqlStatement);
	// Binds: language for the product description, language for the size description, status 1,
	// work order line, and the date when checkDate is positive.
	int bindNo = 1;
	stmt.setLong(bindNo++, languageID);
	stmt.setLong(bindNo++, languageID);
	stmt.setInt(bindNo++, 1);
	stmt.setLong(bindNo++, workorderlineId);
	if(checkDate > 0){
	stmt.setDate(bindNo++, new Date(System.currentTimeMillis()));
	}
	rs = stmt.executeQuery();
	if (rs.next()) {
		pc = new ProductConversion(rs.getLong(1));
		pc.setDestinationProduct(new Product(rs.getLong(2)));
		// to avoid NullPointer when null getID()
		final long idEmblemTemplate = rs.getLong(3);
		if(!rs.wasNull()){
			pc.setDestinationEmblemTemplate(new EmblemTemplate(idEmblemTemplate));
		}
		pc.setStartDate(rs.getDate(4));
		pcs = new ProductConversionSize();
		pcs.setDestinationSizeDefinition(new SizeDefinition(rs.getLong(5)));
		pc.getDestinationProduct().setCode(rs.getString(6));
		pc.getDestinationProduct().setAllDescriptions(getSession().getCurrentLanguage(),rs.getString(7));
		pcs.getDestinationSizeDefinition().setCode(rs.getString(8) != null ? rs.getString(8) : "");
		pcs.getDestinationSizeDefinition().setAllDescriptions(getSession().getCurrentLanguage(),rs.getString(9));
		final long idWIPhaseIn = rs.getLong(10);
		if (!rs.wasNull()) {
			pcs.setID(idWIPhaseIn);
		}
		// The finishing method is read straight from the phase-in item here, not by the extra
		// query getProductConversionForIssue uses.
		pcs.setDestinationFinishingMethodID(rs.getLong(11));
		pcs.setProductConversion(pc);
	}
	
}catch (Exception e) {
	ExceptionHandlerServer.handle(e);
}finally{
	DbUtils.close(rs, stmt);
}
return pcs;	
}

/**
 * Resolves a work order line through distribution-point phase-out. The line's product and size at
 * the work order's distribution point must have a phaseoutcpl link to a line with the destination
 * product at the same point, and that line's size becomes the destination size.
 */
public ProductConversionSize getProductConversionForLinen(Transaction trans, long workorderlineId)
		throws ServerArchipelException {
	PreparedStatement stmt = null;
	ResultSet rs = null;
	ProductConversion pc = null;
	ProductConversionSize pcs = null;
	try {
		Connection con = trans.getConnection();
		String sqlStatement = "select pc.productconversion_id,\n" +
				"				pc.destinationproduct_id,\n" +
				"       pldpphasein.sizedefinition_id\n" +
				"  from workorder               wo,\n" +
				"       workorderline           wol,\n" +
				"       productlistperdistribpoint pldp,\n" +
				"       productlistperdistribpoint pldpphasein,\n" +
				"       PhaseOutCPL             pco,\n" +
				"       productconversion       pc\n" +
				" where wo.workorder_id = wol.workorder_id\n" +
				"   and pc.sourceproduct_id = wol.product_link_id\n" +
				"   and pldp.product_id = pc.sourceproduct_id\n" +
				"   and pldp.product_id = wol.product_link_id\n" +
				"   and pldp.sizedefinition_id = wol.sizedefinition_link_id\n" +
				"   and pco.phaseoutpldp_id = pldp.productlistperdistribpoint_id\n" +
				"   and pco.phaseinpldp_id = pldpphasein.productlistperdistribpoint_id\n" +
				"   and wo.distributionpoint_link_id = pldp.distributionpoint_id\n" +
				"   and wo.distributionpoint_link_id = pldpphasein.distributionpoint_id\n" +
				"   and pldpphasein.product_id = pc.destinationproduct_id\n" +
				"   and wo.customer_link_id = pc.customer_link_id\n" +
				"   and pc.status = ?\n" +
				"   and wol.workorderline_id = ?\n";
		stmt = con.prepareStatement(sqlStatement);
		int idx = 1;
		stmt.setInt(idx++, 1);
		stmt.setLong(idx++, workorderlineId);
		rs = stmt.executeQuery();
		if (rs.next()) {
			idx = 1;
			pc = new ProductConversion(rs.getLong(idx++));
			pc.setDestinationProduct(new Product(rs.getLong(idx++)));
			pcs = new ProductConversionSize();
			pcs.setDestinationSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
			pcs.setProductConversion(pc);
		}

	} catch (Exception e) {
		ExceptionHandlerServer.handle(e);
	} finally {
		DbUtils.close(rs, stmt);
	}
	return pcs;
}

/**
 * Resolves a work order line through the conversion's size mapping for the line's size, for a
 * status-1 conversion of the work order's customer. Only conversion ID, destination product and
 * destination size are filled.
 */
public ProductConversionSize getProductConversionForGarment(Transaction trans, long workorderlineId)
		throws ServerArchipelException {
	PreparedStatement stmt = null;
	ResultSet rs = null;
	ProductConversion pc = null;
	ProductConversionSize pcs = null;
	try {
		Connection con = trans.getConnection();
		String sqlStatement = "select pc.productconversion_id,\n" +
				" pc.destinationproduct_id,\n" +
				"       pcs.destinationsizedefinition_id\n" +
				"  from workorder               wo,\n" +
				"       workorderline           wol,\n" +
				"       productconversionsize   pcs,\n" +
				"       productconversion       pc\n" +
				" where wo.workorder_id = wol.workorder_id\n" +
				"   and pc.sourceproduct_id = wol.product_link_id\n" +
				"   and pcs.productconversion_id = pc.productconversion_id\n" +
				"   and pcs.sourcesizedefinition_id = wol.sizedefinition_link_id\n" +
				"   and wo.customer_link_id = pc.customer_link_id\n" +
				"   and pc.status = ?\n" +
				"   and wol.workorderline_id = ?\n";
		stmt = con.prepareStatement(sqlStatement);
		int idx = 1;
		stmt.setInt(idx++, 1);
		stmt.setLong(idx++, workorderlineId);
		rs = stmt.executeQuery();
		if (rs.next()) {
			idx = 1;
			pc = new ProductConversion(rs.getLong(idx++));
			pc.setDestinationProduct(new Product(rs.getLong(idx++)));
			pcs = new ProductConversionSize();
			pcs.setDestinationSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
			pcs.setProductConversion(pc);
		}

	} catch (Exception e) {
		ExceptionHandlerServer.handle(e);
	} finally {
		DbUtils.close(rs, stmt);
	}
	return pcs;
}

/**
 * Returns the Destination (converted) product size and finishing method
 *
**/
public ArrayList getPhaseOutDestinationProdSizeFM(Transaction trans, long sourceProductID, long sizeDefID, long finMethodID, long prodConvID)
        throws ServerArchipelException {
	// Looks up within one conversion the destination product, size and finishing method for the
	// given source product, size and finishing method. The list holds the three IDs as Long in
	// that order, or is empty when nothing matches.
	PreparedStatement stmt = null;
	ResultSet rs = null;
	ProductConversion pc = null;
	ArrayList result = new ArrayList();
	
	try {
		Connection con = trans.getConnection();
		String sqlStatement = 
		 "SELECT PC.DESTINATIONPRODUCT_ID,\n"+
		"       PCS.DESTINATIONSIZEDEFINITION_ID,\n"+
		"       PCFM.DESTINATIONFINMETHOD_ID\n"+
		"  FROM PRODUCTCONVERSION     PC,\n"+
		"       PRODUCTCONVERSIONSIZE PCS,\n"+
		"       PRODUCTCONVERSIONFM   PCFM\n"+
		" WHERE PC.PRODUCTCONVERSION_ID = PCS.PRODUCTCONVERSION_ID\n"+
		"   AND PC.PRODUCTCONVERSION_ID = PCFM.PRODUCTCONVERSION_ID\n"+
		"   AND PC.SOURCEPRODUCT_ID = ?\n"+
		"   AND PCS.SOURCESIZEDEFINITION_ID = ?\n"+
		"   AND PCFM.SOURCEFINMETHOD_ID = ?\n"+
		"   AND PC.PRODUCTCONVERSION_ID = ?";
		stmt = con.prepareStatement(sqlStatement);
		int bindNo = 1;
		stmt.setLong(bindNo++, sourceProductID);
		stmt.setLong(bindNo++, sizeDefID);
		stmt.setLong(bindNo++, finMethodID);
		stmt.setLong(bindNo++, prodConvID);
		rs = stmt.executeQuery();
		if (rs.next()) {
			final long destinationProdID = rs.getLong(1);
			final long destinationSizeID = rs.getLong(2);
			final long destinationFinMethodID = rs.getLong(3);
			result.add(destinationProdID);
			result.add(destinationSizeID);
			result.add(destinationFinMethodID);
		}
	} catch (Exception e) {
		ExceptionHandlerServer.handle(e);
	} finally {
		DbUtils.close(rs, stmt);
	}
	return result;
}

/**
 * Returns the source product and source size of the product conversions
 * of a customer that lead to the given destination product, destination size
 * and wearer inventory
 *
**/
public HashMap<Long,Long> getAllProductConversionForScannedUI(Transaction trans, 
        long custID, 
        long destProdID,
        long destSizeID,
        long wiID) throws ServerArchipelException {
// Finds status-1 conversions into destProdID for the customer where the given item is a phase-out
// item whose phase-in item has destSizeID. The map holds the source product ID and the item's
// size.
Connection con = trans.getConnection();
PreparedStatement stmt = null;
ResultSet rs = null;
HashMap<Long,Long> result = new HashMap<Long,Long>();
try {
String sqlStatement = 
"SELECT DISTINCT pc.productconversion_id,\n"+
"                pc.sourceproduct_id,\n"+
"                wi.sizedefinition_id\n"+  
"  FROM PRODUCTCONVERSION       PC,\n"+
"       sizedefinition          s,\n"+
"       wearerinventory         wi,\n"+
"       PhaseOutWearerInventory pco,\n"+
"       wearerinventory         wphasein\n"+
" WHERE PC.CUSTOMER_LINK_ID = ?\n"+
"   and pc.DESTINATIONPRODUCT_ID = ?\n"+
"   and pc.sourceproduct_id = wi.product_id\n"+
"   and pc.destinationproduct_id = wphasein.product_id\n"+
"   and pco.phaseinwearerinventory_id = wphasein.wearerinventory_id\n"+
"   and pco.phaseoutwearerinventory_id = wi.wearerinventory_id\n"+
"   and pc.status = ?\n"+
"   and wphasein.sizedefinition_id = ?\n"+
"   and wi.wearerinventory_id = ?";
		stmt = con.prepareStatement(sqlStatement);
		int idx = 1;
		stmt.setLong(idx++, custID);
		stmt.setLong(idx++, destProdID);
		stmt.setInt(idx++, 1);
		stmt.setLong(idx++, destSizeID);
		stmt.setLong(idx++, wiID);
		rs = stmt.executeQuery();
		// The size is the single item's size, so duplicate source products simply overwrite the
		// same entry.
		while (rs.next()) {
			result.put(rs.getLong(2), rs.getLong(3));
		}
	} catch (Exception e) {
		ExceptionHandlerServer.handle(e);
	} finally {
		try {
			DbUtils.close(rs, stmt);
		} catch (Exception sqle) {
			ExceptionHandlerServer.handle(sqle);
		}
	}
	return result;
}

}
