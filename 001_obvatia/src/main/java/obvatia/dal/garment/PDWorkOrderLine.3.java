package obvatia.dal.garment;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.product.Supplier;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDProductLink;
import obvatia.dal.product.IPDSizeDefinitionLink;
import obvatia.dal.product.IPDSupplier;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Maps WORKORDERLINE rows to WorkOrderLine objects. Columns are read by position, so the reading
 * order in loadAll must match the column order of loadAllColumns, followed by whichever optional
 * column block was appended.
 */
@Repository
public final class PDWorkOrderLine extends PDPOChild<WorkOrderLine>
	implements IPDWorkOrderLine
{



	private final String loadAllColumns;

	private final String loadAllFrom;

	private final String loadAllWhere;

	private IPDProductLink pdProductLink;
	private IPDProduct pdProduct;

	private IPDSizeDefinitionLink pdSizeDefinitionLink;
	private IPDFinishingMethod pdFinishingMethod;
	private IPDReasonCode pdReasonCode;
	private IPDQualityGrade pdQualityGrade;

	private IPDWorkOrderLineEmblem pdWorkOrderLineEmblem;
	private IPDEmblemTemplate pdEmblemTemplate;

	private IPDSupplier pdSupplier;



	/**
	 * Returns every line of the work order given by parentID. At most one optional column block is
	 * added. The fulfillment block wins over the sales block when both flags are set, so forSales
	 * has no effect when loadFulfillmentGroupInfo is true.
	 */
	@Override
	public ArrayList loadAll( Transaction trans
			, long parentID
			, boolean loadProductInfo
			, boolean loadFulfillmentGroupInfo
			, boolean forSales
			, boolean loadEmblems ) throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		ArrayList al = null;
		int settingEmblemsOnSalesNote = 0;

		// If the setting cannot be read, the error is only logged and the value stays 0. This
		// turns the emblem totals for sales off instead of failing the load.
		try
	    {
			settingEmblemsOnSalesNote =  AppServer.getIntSettingValue("EMBLEMSONSALESNOTE");
	    }
		catch( Exception e )
		{
		    ExceptionHandlerServer.handleWithLogOnly( e, "" );
		}


		String sql = "";

		// Takes the fulfillment group from the plant's product settings and falls back to the
		// product's own group. It also counts the line's emblems; a count above zero is later read
		// as direct embroidery.
		String loadAllColumnsFulfill = ", nvl( FULFILL.FULFILLMENTGROUP, P.FULFILLMENTGROUP ) "
				+ " , (SELECT COUNT(*) "
				+ " FROM WORKORDERLINEEMBLEM WOLE "
				+ " WHERE WOLE.WORKORDERLINE_ID = A.WORKORDERLINE_ID )";

		// The (+) outer join keeps the business unit row even when its plant has no settings for
		// the product. In that case nvl falls back to P.FULFILLMENTGROUP.
		String loadAllFromFulfill = "   from WORKORDERLINE A"
				+ "   left outer join PRODUCT P on A.PRODUCT_LINK_ID = P.PRODUCT_ID"
				+ "   left outer join employee e1 on e1.employee_id = a.salesemployee1_id"
				+ "   left outer join employee e2 on e2.employee_id = a.salesemployee2_id"
				+ "   left outer join"
				+ "   ( SELECT BU.BUSINESSUNIT_ID, PPS_1.PRODUCT_ID, PPS_1.FULFILLMENTGROUP"
				+ "     FROM BUSINESSUNIT         BU,          PLANTPRODUCTSETTINGS PPS_1"
				+ "    WHERE PPS_1.PLANT_ID(+) = BU.PLANT_ID"
				+ "    AND BU.BUSINESSUNIT_ID = ? )"
				+ "    FULFILL on a.PRODUCT_LINK_ID = FULFILL.PRODUCT_ID,"
				+ "   WORKORDER B ";

		// Gives the net line amount, round(price * (100 - discount) / 100, currency decimals) *
		// (ordered - cancelled). For example, price 12.50, discount 20 and 2 decimals give 10.00;
		// 5 ordered and 1 cancelled give 40.00. Emblems use the line's discount with their own
		// price and QTYREQUESTED, and only emblems with both product and size are counted.
		String loadAllColumnsForSales =  ", (ROUND(A.SALESPRICE * (100 - A.DISCOUNTPERCENTAGE) / 100,\n" +
						"              CR.DECIMALS) * (A.QUANTITYORDERED - A.QUANTITYCANCELLED)),\n" +
						"       (SELECT SUM(ROUND(WOLE.SALESPRICE * (100 - A.DISCOUNTPERCENTAGE) / 100,\n" +
						"                         CR.DECIMALS) * WOLE.QTYREQUESTED)\n" +
						"          FROM WORKORDERLINEEMBLEM WOLE\n" +
						"         WHERE WOLE.WORKORDERLINE_ID = A.WORKORDERLINE_ID\n" +
						"           AND WOLE.PRODUCT_ID IS NOT NULL\n" +
						"           AND WOLE.SIZEDEFINITION_ID IS NOT NULL)";

		// The currency decimals come through the work order's customer, so this join needs the
		// WORKORDER alias B from loadAllFrom.
		String loadAllFromSales = " LEFT OUTER JOIN(CUSTOMER\n" +
						"  JOIN CURRENCY CR\n" +
						"    ON CR.CURRENCY_ID = CUSTOMER.CURRENCY_ID) ON B.CUSTOMER_LINK_ID = CUSTOMER.CUSTOMER_ID";


		try
		{
			if (loadFulfillmentGroupInfo)
			{
				sql =  loadAllColumns + loadAllColumnsFulfill + loadAllFromFulfill +  loadAllWhere;
			}
			else
			{
				if( forSales && settingEmblemsOnSalesNote == 1 )
				{
					sql = loadAllColumns + loadAllColumnsForSales + loadAllFrom + loadAllFromSales + loadAllWhere;
				}
				else
				{
					sql =  loadAllColumns + loadAllFrom + loadAllWhere;
				}
			}

			stmtLoadAll = con.prepareStatement( sql );

			// The order of the placeholders follows the SQL text. The business unit placeholder
			// sits inside the fulfillment subquery, before the parent id in loadAllWhere, so it
			// must be bound first.
			int index = 1;
			if (loadFulfillmentGroupInfo)
				stmtLoadAll.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			stmtLoadAll.setLong( index++, parentID );

			rs = stmtLoadAll.executeQuery();

			al = new ArrayList();

			while( rs.next() )
			{
				int idx = 1;

				// getLong returns 0 for SQL NULL. Nullable foreign keys are therefore checked with
				// wasNull, and a null key leaves the reference null instead of pointing to id 0.
				long id = rs.getLong( idx++ );
				WorkOrderLine workorderline = new WorkOrderLine( id );


				long id2 = rs.getLong( idx++ );
				if( rs.wasNull() ) {
					workorderline.setWorkOrder( null );
				} else {
					workorderline.setWorkOrder( new WorkOrder( id2 ) );
				}

				workorderline.setProduct( new Product( rs.getLong( idx++ ) ) );
				workorderline.setSizeDefinition( new SizeDefinition( rs.getLong( idx++ ) ) );

				long id5 = rs.getLong( idx++ );
				if( rs.wasNull() ) {
					workorderline.setFinishingMethod( null );
				} else {
					workorderline.setFinishingMethod( new FinishingMethod( id5 ) );
				}

				workorderline.setRequestedGrade( new QualityGrade( rs.getLong( idx++ ) ) );

				long id7 = rs.getLong( idx++ );
				if( rs.wasNull() ) {
					workorderline.setReasonCode( null );
				} else {
					workorderline.setReasonCode( new ReasonCode( id7 ) );
				}

				workorderline.setQuantityOrdered( rs.getInt( idx++ ) );
				workorderline.setCompletionDate( rs.getDate( idx++ ) );
				workorderline.setCodeUniquely( "Y".equals( rs.getString( idx++ ) ) );
				workorderline.setInstructions( rs.getString( idx++ ) );
				workorderline.setQuantityFilled( rs.getInt( idx++ ) );
				workorderline.setQuantityPendingOrder( rs.getInt( idx++ ) );
				workorderline.setQuantityCancelled( rs.getInt( idx++ ) );
				workorderline.setSystemUserID( rs.getLong( idx++ ) );
				workorderline.setTimestamp( rs.getTimestamp( idx++ ) );

				long id17 = rs.getLong( idx++ );
				if( rs.wasNull() ) {
					workorderline.setPurchaseOrderLine( null );
				} else {
					workorderline.setPurchaseOrderLine( new PurchaseOrderLine ( id17 ) );
				}

				long id18 = rs.getLong( idx++ );
				if( rs.wasNull() ) {
					workorderline.setEmblemTemplate( null );
				} else {
					workorderline.setEmblemTemplate( new EmblemTemplate( id18 ) );
				}

				workorderline.setQuantityPicked( rs.getInt( idx++ ) );
				workorderline.setQuantitySubstitute( rs.getInt( idx++ ) );
				workorderline.setSalesPrice( rs.getDouble( idx++ ) );
				workorderline.setQuantityToBeCredited( rs.getInt( idx++ ) );
				workorderline.setQuantityReturned( rs.getInt( idx++ ) );

				workorderline.getWorkOrder().setOrigin( rs.getInt( idx++ ) );
				workorderline.getProduct().setTypeOfMerchandise( rs.getInt( idx++ ) );
				workorderline.getProduct().setRecordPassiveStock( "Y".equals( rs.getString( idx++ ) ) );
				workorderline.setSLADeliveryDate( rs.getDate( idx++ ) );
				workorderline.setExpectedDate( rs.getDate( idx++ ) );
				workorderline.setWearerGarmentBudgetValue( rs.getInt( idx++ ) );
				workorderline.setDiscount( rs.getDouble( idx++ ) );
				workorderline.setSalesItem( "Y".equals( rs.getString( idx++ ) ) );
				workorderline.setStartService( "Y".equals( rs.getString( idx++ ) ) );
				workorderline.setToBeMounted( "Y".equals( rs.getString( idx++ ) ) );
				workorderline.setQtyFirstDelivery( rs.getInt( idx++ ) );
				workorderline.setQtyMounted( rs.getInt( idx++ ) );

				long rentID = rs.getLong( idx++ );
				if (!rs.wasNull())
				{
					workorderline.setRentalQuantityAdjustment( new RentalQuantityAdjustment( rentID) );
				}

				// This reads no column, so it does not shift the column index.
				if( loadProductInfo )
				{
					pdProduct.loadInfo( trans, workorderline.getProduct() );
				}

				workorderline.getProduct().setUseGradeCategoryDefect( rs.getString( idx++ ).equals( "Y" ) );

				workorderline.getProduct().setDeliverFromOnPickListRSC( rs.getInt( idx++ ) );
				workorderline.getProduct().setDeliverFromOnPickListRSCMO( rs.getInt( idx++ ) );
				workorderline.getProduct().setDeliverFromOnPickListRSCSN( rs.getInt( idx++ ) );
				workorderline.getProduct().setShowOnPickListRsc( rs.getString( idx++ ).equalsIgnoreCase( "Y" ) );

				// When there is no sales employee, the index still advances past the number and
				// name columns. Without this, every later column would be read one or two
				// positions off.
				long salesEmplID = rs.getLong( idx++ );
				if( !rs.wasNull() ) {
					workorderline.setSalesEmployee1( new Employee( salesEmplID ) );
					workorderline.getSalesEmployee1().setEmployeeNumber( rs.getLong( idx++ ) );
					workorderline.getSalesEmployee1().setName( rs.getString( idx++ ) );

				}
				else
				{
					// skip employee number and name
					idx++;
					idx++;
				}

				salesEmplID = rs.getLong( idx++ );
				if( !rs.wasNull() ) {
					workorderline.setSalesEmployee2( new Employee( salesEmplID ) );
					workorderline.getSalesEmployee2().setEmployeeNumber( rs.getLong( idx++ ) );
					workorderline.getSalesEmployee2().setName( rs.getString( idx++ ) );
				}
				else
				{
					// skip employee number and name
					idx++;
					idx++;
				}

				// These per-line lookups run on the same transaction while the result set is still
				// open.
				workorderline.setAllWorkOrderLineModification( loadAllModifications( trans, workorderline.getID() ) );

				ProductLink pl = new ProductLink( workorderline.getProduct().getID() );
				pdProductLink.loadInfo( trans, pl );
				workorderline.getProduct().setCode( pl.getCode() );
				workorderline.getProduct().setAllDescriptions( pl.getAllDescriptions() );

				SizeDefinitionLink sl = new SizeDefinitionLink( workorderline.getSizeDefinition().getID() );
				pdSizeDefinitionLink.loadInfo( trans, sl );
				workorderline.getSizeDefinition().setCode( sl.getCode() );
				workorderline.getSizeDefinition().setAllDescriptions( sl.getAllDescriptions() );

				pdFinishingMethod.loadInfo( trans, workorderline.getFinishingMethod() );

				pdQualityGrade.loadInfo( trans, workorderline.getRequestedGrade() );
				pdReasonCode.loadInfo( trans, workorderline.getReasonCode() );

				workorderline.setAllStockRooms( loadStockrooms( trans, id ) );

				if ( workorderline.getEmblemTemplate() != null )
				{
					pdEmblemTemplate.loadInfo( trans, workorderline.getEmblemTemplate() );
				}

				workorderline.setAvailability( rs.getInt( idx++ ) );
				workorderline.setSalesPriceOrigin( rs.getInt( idx++ ) );
				workorderline.setManualPriceChange( rs.getInt( idx++ ) );

				workorderline.setQuantityPhaseIn( rs.getInt( idx++ ) );
				long idPhaseInWearerInventory = rs.getLong( idx++ );
				if (!rs.wasNull())
					workorderline.setPhaseInWearerInventory( new WearerInventory( idPhaseInWearerInventory ) );

				workorderline.setExecutedBy( rs.getInt( idx++ ) );

				// The supplier is loaded only when the line has a default supplier. Otherwise the
				// default supplier is left unset.
				int supplier_id = rs.getInt( idx++ );
				if (!rs.wasNull()){
					Supplier supplier = new Supplier( supplier_id );
					pdSupplier.loadInfo( trans, supplier );
					workorderline.setDefaultSupplier(supplier);
				}

				workorderline.setInitialIssued( rs.getInt( idx++) );
				workorderline.setPrewash( rs.getInt( idx++ ) );
				workorderline.setInternalShippingDate( rs.getDate( idx++ ) );
				workorderline.setReplenishmentSequenceNumber( rs.getInt( idx++ ) );
				workorderline.setPolSequenceNumber( rs.getInt( idx++ ) );
				long oldWIID = rs.getLong( idx++ );
				if ( !rs.wasNull() )
					workorderline.setOldWearerInventory( new WearerInventory( oldWIID ) );
				Date startRentDate = rs.getDate( idx++ );
				if ( !rs.wasNull() )
					workorderline.setStartRentDate( startRentDate );

				// These two columns exist only in the sales variant, so reading them must use the
				// same condition that built the SQL. With no qualifying emblems, SUM yields NULL,
				// which getDouble reads as 0, so the net amount is then the line amount alone.
				if( forSales && settingEmblemsOnSalesNote == 1 )
				{
					double totalAmount = rs.getDouble( idx++ );
					double totalEmblemAmount = rs.getDouble( idx++ );

					double totalNetAmount = totalAmount + totalEmblemAmount ;
					workorderline.setTotalNetAmount( totalNetAmount ) ;
				}

				// The fulfillment columns come last, after all base columns, matching the order in
				// which the SQL was built.
				if (loadFulfillmentGroupInfo)
				{
					int fulfill = rs.getInt( idx++ );

					if ( !rs.wasNull() )
						workorderline.setFulfillmentGroup( fulfill );
					else
						workorderline.setFulfillmentGroup( null );

					workorderline.setDirectEmbroidery( rs.getInt( idx++ ) > 0 );
				}

				// This goes through pdWorkOrderLineEmblem.loadAll, which takes no transaction
				// argument.
				if ( loadEmblems )
				{
					workorderline.setAllEmblems( pdWorkOrderLineEmblem.loadAll(  workorderline.getID() ) );
				}
				al.add( workorderline );
			}
		}
		catch( Exception e )
		{
			// If handle returns instead of throwing, the method returns either null, when the
			// failure happened before the list was created, or the lines read so far.
			ExceptionHandlerServer.handle( e );
		}
		finally
		{
			// clean up
			try
			{
				// The result set is closed before its statement, and both are closed whether or
				// not the load succeeded.
				DbUtils.close( rs );
				if( stmtLoadAll!=null) stmtLoadAll.close();

			}
			catch( Exception ign )
			{
				ExceptionHandlerServer.handle( ign );
			}
		}

		return al;
	}


}
