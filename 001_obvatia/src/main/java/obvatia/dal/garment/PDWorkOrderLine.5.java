package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderLineModification;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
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
public final class PDWorkOrderLine extends PDPOChild<WorkOrderLine> implements IPDWorkOrderLine
{	
	private final static String ADD_MODIFICATION = 
		"insert into WORKORDERLINEMODIFICATION( WORKORDERLINE_ID, MODIFICATION_ID, SEQUENCENUMBER, " +
		"SYSTEMUSER_ID, TIMESTAMP) values (" +
		getParams(5) + ") ";

	private IPDWorkOrderLineEmblem pdWorkOrderLineEmblem;

	private IPDPurchaseOrderLine pdPurchaseOrderLine;

	@Override
	public void storeAllModifications(Transaction trans,
		long workOrderLineID, ArrayList allModifications)
		throws ServerArchipelException
	{
		// One timestamp and user are shared by every inserted row, so a single call stamps all
		// modifications identically.
		Timestamp sysDate = new Timestamp( System.currentTimeMillis());
		Connection con = trans.getConnection();
		long sysUserID = trans.getSysUserID();
		PreparedStatement stmtCreate = null;
		PreparedStatement stmtRemove = null;
		try
		{
			stmtCreate = con.prepareStatement( 
				ADD_MODIFICATION);
			// Delete-then-insert replaces the whole modification set. An empty or null list
			// therefore clears every modification of the line.
			stmtRemove = con.prepareStatement("delete from WORKORDERLINEMODIFICATION where WORKORDERLINE_ID = ?");
			stmtRemove.setLong(1, workOrderLineID);
			stmtRemove.execute();
			if (allModifications == null || allModifications.size() < 1)
				return;

			WorkOrderLineModification pmg;
			for (Iterator it = allModifications.iterator(); it.hasNext(); )
			{
				pmg = (WorkOrderLineModification) it.next();
				// Null entries are skipped rather than failing the batch.
				if (pmg == null)
					continue;
				stmtCreate.setLong(	1, workOrderLineID);
				stmtCreate.setLong(	2, pmg.getID());
				stmtCreate.setShort(3, pmg.getSequenceNumber());
				stmtCreate.setLong(	4, sysUserID);
				stmtCreate.setTimestamp(5, sysDate);
				stmtCreate.execute();
			}
		}
		catch( Exception sqle)
		{
			ExceptionHandlerServer.handle( sqle);
		}
		finally
		{
			DbUtils.close( stmtCreate);
			DbUtils.close( stmtRemove);
		}
	}



	
	
	@Override
	public void updateQuantity( Transaction trans, long workOrderLineID, int quantity)
		throws ServerArchipelException
	{		
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try
		{
			// QUANTITYFILLED is changed relative to its stored value, so quantity is a delta. A
			// negative value lowers it, and repeating the call adds it again.
			String sqlStatement = " UPDATE WORKORDERLINE SET WORKORDERLINE.QUANTITYFILLED = WORKORDERLINE.QUANTITYFILLED + ?,  " + 
				" WORKORDERLINE.TIMESTAMP = ?, WORKORDERLINE.SYSTEMUSER_ID = ?  WHERE WORKORDERLINE.WORKORDERLINE_ID = ? ";	
			stmt = con.prepareStatement( sqlStatement);
			stmt.setInt( 1, quantity);
			stmt.setTimestamp( 2, new Timestamp( System.currentTimeMillis()));
			// The user comes from the session rather than from the transaction, unlike
			// storeAllModifications.
			stmt.setLong( 3, getSession().getSysUserProfile().getID());
			stmt.setLong( 4, workOrderLineID);
			stmt.execute();
		}
		catch( Exception e)
		{
			ExceptionHandlerServer.handle( e);
		}
		finally
		{
			try
			{
				DbUtils.close( stmt);
			}
			catch( Exception e)
			{
				ExceptionHandlerServer.handle( e);
			}
		}
		return;
	}	

	
	public ArrayList loadAllForIssue( Transaction trans, long parentID , long purchaseOrderLineID)
		throws ServerArchipelException
	{
		// -1 means no purchase order line or purchase order filter. linked=false and option 0 pick
		// the default statement shape.
		return loadAllForIssue(trans, parentID, purchaseOrderLineID, -1,false, 0);
	}
	
	@Override
	public ArrayList loadAllForIssue( Transaction trans, long parentID , long purchaseOrderLineID, long purchaseOrderID)
		throws ServerArchipelException
	{
		return loadAllForIssue(trans, parentID, purchaseOrderLineID, purchaseOrderID,false, 0);
	}
	
	@Override
	public ArrayList loadAllForIssue( Transaction trans, long parentID , long purchaseOrderLineID, long purchaseOrderID, boolean linked, int poReceiveOption )
			throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		ArrayList al = null;
		try
		{
			String sqlStatement = getSelectAllForIssue(purchaseOrderLineID != -1,purchaseOrderID != -1, linked, poReceiveOption );
			stmtLoadAll = con.prepareStatement( sqlStatement);
			stmtLoadAll.setLong(1, getSession().getCurrentLanguage().getID());
			stmtLoadAll.setLong(2, getSession().getCurrentLanguage().getID() );
			stmtLoadAll.setLong(3, getSession().getCurrentLanguage().getID());
			stmtLoadAll.setLong(4, getSession().getCurrentLanguage().getID());
			stmtLoadAll.setLong(5, getSession().getCurrentLanguage().getID());
			
			// Parameters 1 to 5 are the current language ID for the five description lookups. The
			// rest are bound in the order their placeholders appear in the statement built by
			// getSelectAllForIssue, so both must change together.
			int idx = 6;
			// The purchase order line ID is bound before the parent ID only when the receive
			// option is not 1, the lines are not linked and a line ID was given. In every other
			// case the parent ID goes into parameter 6.
			if (poReceiveOption != 1 && !linked && purchaseOrderLineID != -1)
				stmtLoadAll.setLong(idx++, purchaseOrderLineID);
			stmtLoadAll.setLong(idx++, parentID);
			if (purchaseOrderLineID != -1)
				stmtLoadAll.setLong(idx++, purchaseOrderLineID);
			else if (purchaseOrderID != -1)
				stmtLoadAll.setLong(7, purchaseOrderID);
			rs = stmtLoadAll.executeQuery();
			al = new ArrayList();
			WorkOrderLine workorderline;
			Date startRentDate;
			while( rs.next())
			{
				// Columns are read strictly by position through i. Every optional column must
				// still advance i when it is null, or every later value shifts by one.
				int i = 1;
				long id = rs.getLong(i++);
				workorderline = new WorkOrderLine( id);
				long id2 = rs.getLong( i++);
				if( rs.wasNull())
					workorderline.setWorkOrder(null);
				else
					workorderline.setWorkOrder(new WorkOrder(id2));
				workorderline.setProduct(new Product( rs.getLong( i++)));
				workorderline.setSizeDefinition(new SizeDefinition( rs.getLong( i++)));
				long id5 = rs.getLong( i++);
				if( rs.wasNull())
					workorderline.setFinishingMethod(null);
				else
					workorderline.setFinishingMethod(new FinishingMethod( id5));
				workorderline.setRequestedGrade(new QualityGrade( rs.getLong( i++)));
				long id7 = rs.getLong( i++);
				if( rs.wasNull())
					workorderline.setReasonCode(null);
				else
					workorderline.setReasonCode(new ReasonCode( id7));
				workorderline.setQuantityOrdered( rs.getInt( i++));
				workorderline.setCompletionDate( rs.getDate( i++));
				startRentDate = rs.getDate( i++);
				if( !rs.wasNull())
					workorderline.setStartRentDate( startRentDate);
				workorderline.setCodeUniquely( "Y".equals( rs.getString( i++)));
				workorderline.setInstructions( rs.getString( i++));
				workorderline.setQuantityFilled( rs.getInt( i++));
				workorderline.setQuantityPendingOrder( rs.getInt( i++));
				workorderline.setQuantityCancelled( rs.getInt( i++));
				workorderline.setSystemUserID( rs.getLong( i++));
				workorderline.setTimestamp( rs.getTimestamp( i++));
				workorderline.getProduct().setCode( rs.getString( i++));
				workorderline.getProduct().addDescription( 
						new DescriptionObject( ' ', getSession().getCurrentLanguage(), rs.getString( i++)) );		
				workorderline.getSizeDefinition().setCode( rs.getString( i++));
				workorderline.getSizeDefinition().addDescription( 
						new DescriptionObject( ' ', getSession().getCurrentLanguage(), rs.getString( i++)) );		
				// Finishing method, reason code and requested grade are dereferenced without a
				// check. A row whose finishing method or reason code column is null sets that
				// object to null above and throws here.
				workorderline.getFinishingMethod().setCode( rs.getString( i++));
				workorderline.getFinishingMethod().addDescription( 
						new DescriptionObject( ' ', getSession().getCurrentLanguage(), rs.getString( i++)) );		
				workorderline.getRequestedGrade().setCode( rs.getString( i++));
				workorderline.getRequestedGrade().addDescription( 
						new DescriptionObject( ' ', getSession().getCurrentLanguage(), rs.getString( i++)) );		
				workorderline.getRequestedGrade().setPriority(  rs.getInt( i++) );
				workorderline.getReasonCode().setCode( rs.getString( i++));
				workorderline.getReasonCode().addDescription( 
						new DescriptionObject( ' ', getSession().getCurrentLanguage(), rs.getString( i++)) );	
				workorderline.getReasonCode().setInventoryTrigger( rs.getInt( i++) );
				long emblemTemplateID = rs.getLong( i++);
				if( !rs.wasNull()) {
					workorderline.setEmblemTemplate( new EmblemTemplate( emblemTemplateID) );
					// The print-name flag is read only when an emblem template exists. Otherwise
					// the else branch skips its column to keep positions aligned.
					workorderline.getEmblemTemplate().setPrintNameLabel( rs.getString( i++).equals( "Y"));
				} else {
					i++;
				}
				workorderline.setQuantityPicked( rs.getInt( i++));
				// Each row runs two further loads for modifications and emblems on the same
				// transaction. A result of n rows costs at least 2n extra queries, more when a
				// purchase order line is loaded too.
				workorderline.setAllWorkOrderLineModification( this.loadAllModifications( trans, workorderline.getID() ));
				workorderline.setAllEmblems( this.pdWorkOrderLineEmblem.loadAll( trans, workorderline.getID() ) );
				long polID = rs.getLong( i++);
				long wolpolID = rs.getLong( i++);
				// The direct purchase order line column wins over the one reached through the work
				// order line link. Either is used only when greater than 0, and with neither the
				// line has no purchase order line.
				if( polID > 0) {
					workorderline.setPurchaseOrderLine( new PurchaseOrderLine( polID) );
					pdPurchaseOrderLine.load( trans, workorderline.getPurchaseOrderLine());
				} else if( wolpolID > 0) {
					workorderline.setPurchaseOrderLine( new PurchaseOrderLine( wolpolID) );
					pdPurchaseOrderLine.load( trans, workorderline.getPurchaseOrderLine());
				} else {
					workorderline.setPurchaseOrderLine( null);
				}
				String uniqueItem = rs.getString( i++);
				if( uniqueItem != null &&  workorderline.getPurchaseOrderLine() != null) {
					workorderline.getPurchaseOrderLine().setUniqueitem( uniqueItem.equals("Y"));
				}
				// The unfinished size code column follows its ID only when the ID is not null, and
				// is skipped otherwise.
				workorderline.getSizeDefinition().setLength( rs.getString( i++));
				long unfinishedSizeDefID = rs.getLong(i++);
				if (!rs.wasNull()) {
					workorderline.getSizeDefinition().setUnfinishedSizeDefinition(new SizeDefinition(unfinishedSizeDefID) );
					workorderline.getSizeDefinition().getUnfinishedSizeDefinition().setCode(rs.getString(i++));
				} else {
					i++;
				}
				workorderline.getProduct().setRecordPassiveStock(rs.getString( i++).equals( "Y"));
				workorderline.setQuantitySubstitute( rs.getInt( i++));
				workorderline.setWearerGarmentBudgetValue( rs.getInt( i++));
				workorderline.setSalesPrice( rs.getDouble( i++));
				workorderline.setDiscount( rs.getDouble( i++));
				workorderline.getProduct().setAlternativeSizeReservation(rs.getString( i++).equals("Y"));
				// The received column is always consumed so the column count stays fixed. A value
				// of 0 or less marks the purchase order line as received.
				if (workorderline.getPurchaseOrderLine() != null)
					workorderline.getPurchaseOrderLine().setReceived(rs.getInt(i++) <= 0);
				else
					i++;
				al.add( workorderline);
			}
		}
		catch( SQLException e)
		{
			ExceptionHandlerServer.handle( e);
		}
		finally
		{
			try
			{
				DbUtils.close( rs);
				if (stmtLoadAll != null) stmtLoadAll.close();
			}
			catch( Exception e1)
			{
				ExceptionHandlerServer.handle( e1);
			}
		}
		return al;
	}
	
	public ArrayList loadStockrooms( Transaction trans, long workOrderLineID) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try
		{
			// distinct removes duplicate stockroom names when several reservations map to the same
			// stockroom.
			String sqlStatement = "select distinct d.name from workorderlinereservation a, stockreservationpergrade b, stockdefinitionperitem c, stockroom d where a.workorderline_id = ? " +
									"and a.stockreservationpergrade_id = b.stockreservationpergrade_id and b.stockdefinitionperitem_id = c.stockdefinitionperitem_id and c.stockroom_id = d.stockroom_id ";
			stmt = con.prepareStatement( sqlStatement);
			stmt.setLong( 1, workOrderLineID);
			rs = stmt.executeQuery();
			while( rs.next())
			{
				// The list is created lazily, so with no matching rows, or on a handled error, the
				// result is null rather than an empty list.
				if( al == null)
					al = new ArrayList();
				al.add( rs.getString( 1));
			}
		}
		catch( Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close( rs, stmt);
		}
		return al;
	}
}
