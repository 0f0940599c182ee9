package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.StockRoom;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository 
public final class PDStockRoom extends PersistenceDelegate<StockRoom> implements IPDStockRoom{

	/**
	 * This is shared by create and store so both bind the same column list. The statement must
	 * already be prepared with the matching SQL.
	 */
	public long createOrStore(Connection conn, PreparedStatement stmt,
			PersistentObject po, long sysUserID, boolean createOperation)
			throws Exception {
		long id = 0;

		int index = 1;

		StockRoom stockroom = (StockRoom) po;

		if (createOperation) {
			// The new ID is written back onto the object so callers see it before the insert
			// returns.
			id = getTableNextID(conn, "STOCKROOM");
			stmt.setLong(1, id);
			po.setID(id);
		} else {
			stmt.setLong(1, stockroom.getID());
		}

		// Parameter 1 was already bound to the ID above, so binding resumes at 2; the order of the
		// calls below must match the column order in the statement.
		index++;
		stmt.setString(index++, stockroom.getCode());
		stmt.setString(index++, stockroom.getName());

		// Optional references are bound as NUMERIC NULL when absent; the index advances after the
		// branch in either case.
		if (stockroom.getManagedByBU() == null) {
			stmt.setNull(index, java.sql.Types.NUMERIC);
		} else {
			stmt.setLong(index, stockroom.getManagedByBU().getID());
		}
		index++;

		if (stockroom.getResponsibleEmployee() == null) {
			stmt.setNull(index, java.sql.Types.NUMERIC);
		} else {
			stmt.setLong(index, stockroom.getResponsibleEmployee().getID());
		}
		index++;

		stmt.setString(index++, stockroom.getRemark());

		// These flags are stored as "Y"/"N" text, while the later flags bound with setInt are
		// stored as 1/0.
		stmt.setString(index++, stockroom.isServiceToOtherBU()?"Y":"N");
		stmt.setString(index++, stockroom.isVolumeCheck()?"Y":"N");
		stmt.setString(index++, stockroom.isServiceGarment()?"Y":"N");
		stmt.setString(index++, stockroom.isServiceNonGarment()?"Y":"N");
		stmt.setString(index++, stockroom.isServiceEmblem()?"Y":"N");
		stmt.setString(index++, stockroom.isServiceDisposible()?"Y":"N");

		stmt.setLong(index++, sysUserID);
		// The change time comes from this server's clock, not the database's.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		stmt.setString(index++, stockroom.getPasswordApprovePo());
		stmt.setString(index++, stockroom.getPasswordApproveWo());
		stmt.setLong(index++, stockroom.getDeliveryAddress().getID());
		stmt.setString(index++, stockroom.isUseGradecategoryDefect()?"Y":"N");
		stmt.setString(index++, stockroom.isInternalSupplier()?"Y":"N");
		stmt.setString(index++, stockroom.isInternalCustomer()?"Y":"N");
		stmt.setString(index++, stockroom.isRegisterPickingFromStock()?"Y":"N");
		stmt.setString(index++, stockroom.isRegisterPickingForWorkorder()?"Y":"N");
		stmt.setString(index++, stockroom.isRegisterPickingForGeneralPool()?"Y":"N");
		stmt.setString(index++, stockroom.isRegisterPickingForCustomerPool()?"Y":"N");
		stmt.setString(index++, stockroom.isRegisterPickingForSalesNote()?"Y":"N");
		stmt.setString(index++, stockroom.isRegisterPickingForStockDeliver()?"Y":"N");
		stmt.setString(index++, stockroom.isRegisterPickingForMounting()?"Y":"N");
		stmt.setInt(index++, stockroom.isCreatePickListPerArea() ? 1:0);
		stmt.setInt(index++, stockroom.getPickGroupMinBatchQty());
		stmt.setInt(index++, stockroom.getPickGroupMaxBatchQty());
		stmt.setInt(index++, stockroom.isPrintPickListFromPDA()?1:0);
		if (stockroom.getLockedForPurchReqGeneration()==null){
			stmt.setNull(index, java.sql.Types.NUMERIC);
		}
		else{
			stmt.setLong(index, stockroom.getLockedForPurchReqGeneration().getID());
		}
		index++;
		stmt.setInt(index++, stockroom.getPoDeliveryTerm());
		stmt.setInt(index++, stockroom.getMoveItemsIntoTransit());
		if (stockroom.getTransitLocation()==null){
			stmt.setNull(index, java.sql.Types.NUMERIC);
		}
		else{
			stmt.setLong(index, stockroom.getTransitLocation().getID());
		}
		index++;
		stmt.setInt(index++ ,  stockroom.getUsePoSplitForGarments());
		if (stockroom.getReceiveShipmentLocation() == null) {
			stmt.setNull(index++, java.sql.Types.NUMERIC);
			
		} else {
			stmt.setLong(index++, stockroom.getReceiveShipmentLocation().getID());
		}
		if (stockroom.getLegalEntity() == null) {
			stmt.setNull(index++, java.sql.Types.NUMERIC);
			
		} else {
			stmt.setLong(index++, stockroom.getLegalEntity().getID());
		}	
		stmt.setInt(index++, stockroom.getSupplyChainPerGradeCategory());
		stmt.setInt(index++, stockroom.getDetermineATP());
		stmt.setInt(index++, stockroom.getWmsInterfaceActive());
		stmt.setInt(index++, stockroom.getBackOrdersInAvailableCalc());
		// Check-in areas are bound as VARCHAR NULL when absent.
		if(stockroom.getCheckinAreaCust() == null){
			stmt.setNull(index++,java.sql.Types.VARCHAR);
		}else{
			stmt.setString(index++, stockroom.getCheckinAreaCust());
		}
		if(stockroom.getCheckinAreaSpec() == null){
			stmt.setNull(index++,java.sql.Types.VARCHAR);
		}else{
			stmt.setString(index++, stockroom.getCheckinAreaSpec());
		}
		stmt.setInt(index++, stockroom.getAllowLinkPreqToReplenishmentPO());
		stmt.setInt(index++, stockroom.getAllowPreqAlternativeSupplier());
		// An update carries the ID twice, once at parameter 1 and again as the last parameter,
		// presumably for its WHERE clause; a create binds one parameter fewer.
		if (!createOperation){
			stmt.setLong(index++, po.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that matches no row is reported as NO_DATA_FOUND instead of passing silently;
		// a create with zero rows is not checked.
		if (!createOperation && rows==0){ 
			throw new java.sql.SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		// This is the new ID on create and always 0 on store, where the object keeps its own ID.
		return id;
	}
	
	@Override
	public long create(Connection conn, PreparedStatement stmt,
			StockRoom po, long sysUserID) throws Exception {
		return createOrStore(conn, stmt, po, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, StockRoom po,
			long sysUserID) throws Exception {
		createOrStore(conn, stmt, po, sysUserID, false);
		
	}
	
	@Override
	public ArrayList getAllProductsPerStockRoom(Transaction trans, long stockroomID, boolean laundryOwned, long customerRelatedID, SelectionCriteria sc, boolean allProducts) throws ServerArchipelException{
		// With no specific product, the product ID is passed as 0 and the caller's allProducts
		// flag is forwarded.
		return getAllProductsPerStockRoom( trans,  stockroomID,  laundryOwned,  customerRelatedID,  sc,  0, allProducts);
	}
	
	public ArrayList getAllProductsPerStockRoom(Transaction trans, long stockroomID, boolean laundryOwned, long customerRelatedID, SelectionCriteria sc, long productID) throws ServerArchipelException{
		// When a product ID is given, allProducts is always false.
		return getAllProductsPerStockRoom( trans,  stockroomID,  laundryOwned,  customerRelatedID,  sc, productID, false);
	}
}
