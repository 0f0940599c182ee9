package obvatia.forms.garment;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.Employee;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.forms.customer.DepartmentComboBox;
import obvatia.forms.customer.DistributionPointComboBox;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.forms.delivery.JABSConsumptionPointSearchField;
import obvatia.forms.delivery.RouteComboBox;
import obvatia.forms.plant.JABSEmployeeSearchField;
import obvatia.models.garment.WorkOrderLinesTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSSpinField;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class JWorkOrder extends JABSPresentationObject
{

	//Components
	transient ABSResourceBundle res;

	protected JABSOptionsComboBox cmbWorkOrderType;
	protected JABSWorkOrderSearchField srfCreditForSalesNote;
	protected JABSCustomerSearchField srfCustomer;
	protected JLabel lblWearer;
	protected JABSWearerEmploymentSearchField srfWearerEmployment;
	protected JLabel lblEmployeeNr;
	protected JABSSpinField sfEmployeeNr;
	protected JLabel lblAdminNr;
	protected JABSRedisplayField txtAdminNr;
	protected JLabel lblDepartment;
	protected JABSRedisplayField txtDepartment;
	protected JLabel lblFunction;
	protected JABSRedisplayField txtFunction;
	protected JLabel lblBankLocker;
	protected JABSRedisplayField txtBank;
	protected JABSRedisplayField txtLocker;
	protected ReasonCodeComboBox cmbReasonCode;

	protected StockRoomComboBox cmbStockRoom;

	protected JABSDateField dfDeliveryDate;
	protected JABSDateField dfExpectedFullfillmentDate;

	protected ABSRBBtnGroup rbType;

	protected JABSCheckBox cbAllowPhasedDelivery;
	JABSCheckBox cbDirectInvoice;
	JLabel lblDepartment2;
	JLabel lblDistributionPoint;
	DepartmentComboBox cmbDepartment;
	DistributionPointComboBox cmbDistributionPoint;
	protected JABSConsumptionPointSearchField srfConsumptionPoint;
	JLabel lblRoute;
	RouteComboBox cmbRoute;
	protected WorkOrderLinesTable linesTable;

	Customer customer;
	boolean hasCustomerRouteStops;
	DistributionPoint prevDp;
	int determineStartRent; // 2 = start date of rent chosen manually
	int extConsumpPointSelection; // 1 = consumption point chosen by search field

	//Components
	JLabel lblStartRent;
	JABSOptionsComboBox cmbStartRent;
	JLabel lblStartDateRent;
	JABSDateField dfStartDateRent;

	int keep1SalesPersonSalesNote;
	protected JABSEmployeeSearchField srfSalesPerson1;

	boolean hasWashRoom = false;
	boolean zipSalesEmployee;
	protected boolean hasCentralStock;

	protected JABSDateField dfInternalShippingDate;
	JABSRealTextField txtTotalNetAmount;

	protected boolean fromMapObjectToScreen;

	private boolean hasMAG;
	private boolean hasExtendedCustomerService;
	private int workOrderReasonChange; // 1 - allow changing the reason code while status is 05

	/**
	 * b switches between distribution point selection and the wearer fields, which are shown only
	 * when b is false. For type 4 with extConsumpPointSelection 1, a consumption point search
	 * field replaces the distribution point combo.
	 */
	public void enableDistributionPointSelection( boolean b, boolean notNull, boolean route )
	{
		// department
		lblDepartment2.setVisible( b );
		cmbDepartment.setVisible( b );
		cmbDepartment.setNotNull( notNull );

		//distribution point
		lblDistributionPoint.setVisible( b );

		if ( b )
		{
			if ( cmbWorkOrderType.getSelectedOption() == 4
					&& extConsumpPointSelection == 1 )
			{
				srfConsumptionPoint.setVisible( b );
				cmbDistributionPoint.setVisible( !b );
			}
			else
			{
				srfConsumptionPoint.setVisible( !b );
				cmbDistributionPoint.setVisible( b );
			}
		}
		else
		{
			srfConsumptionPoint.setVisible( b );
			cmbDistributionPoint.setVisible( b );
		}

		//route
		lblRoute.setVisible( route );
		cmbRoute.setVisible( route );

		lblWearer.setVisible( !b );
		srfWearerEmployment.setVisible( !b );
		lblEmployeeNr.setVisible( !b );
		sfEmployeeNr.setVisible( !b );
		lblAdminNr.setVisible( !b );
		txtAdminNr.setVisible( !b );
		lblDepartment.setVisible( !b );
		txtDepartment.setVisible( !b );
		lblFunction.setVisible( !b );
		txtFunction.setVisible( !b );
		lblBankLocker.setVisible( !b );
		txtBank.setVisible( !b );
		txtLocker.setVisible( !b );
	}

	private void enableStockDelivery( WorkOrder crtWO )
	{
		boolean addMode = getMode() == 1;

		lblDepartment2.setVisible( false );
		cmbDepartment.setVisible( false );

		lblDistributionPoint.setVisible( false );

		// Only the active point selector is hidden and made optional, either the search field for
		// type 4 with search selection or the combo otherwise.
		if ( cmbWorkOrderType.getSelectedOption() == 4
				&& extConsumpPointSelection == 1 )
		{
			srfConsumptionPoint.setVisible( false );
			srfConsumptionPoint.setNotNull( false );
		}
		else
		{
			cmbDistributionPoint.setVisible( false );
			cmbDistributionPoint.setNotNull( false );
		}

		lblRoute.setVisible( false );
		cmbRoute.setVisible( false );

		lblWearer.setVisible( false );
		srfWearerEmployment.setVisible( false );
		lblEmployeeNr.setVisible( false );
		sfEmployeeNr.setVisible( false );
		lblAdminNr.setVisible( false );
		txtAdminNr.setVisible( false );
		lblDepartment.setVisible( false );
		txtDepartment.setVisible( false );

		// The reason code is editable when adding. When editing (mode 2), it is editable only if
		// workOrderReasonChange is 1 and the order status code is "05".
		boolean enableReasonCode = (addMode ||
				( getMode() == 2 &&
						workOrderReasonChange == 1 &&
						crtWO.getStatus().getCode().equals( "05" ) ));

		cmbReasonCode.setEnabled( enableReasonCode );
		refreshReasonCodeStockDelivery();

		// For stock delivery, button 1 is always disabled, and button 2 is usable only with
		// hasMAG. New orders default to button 2 when hasMAG is set.
		rbType.getRBButton( 1 ).setEnabled( false );
		rbType.getRBButton( 2 ).setEnabled( hasMAG );
		if ( addMode )
		{
			if ( hasMAG )
				rbType.setSelectedValue( 2 );
		}

		cbDirectInvoice.setEnabled( false );
		cbDirectInvoice.setSelected( false );
		cbAllowPhasedDelivery.setEnabled( false );
		srfWearerEmployment.setNotNull( false );
	}

	public void actionWorkOrderLinesChanged()
	{
		// In modes 1 and 4, the header fields that decide which lines are valid are locked once
		// any line exists. With no lines, each order type unlocks only its own selectors, for
		// example type 5 unlocks the credit-for-sales-note field.
		if ( getMode() == 1 || getMode() == 4 )
		{
			if ( linesTable.getTableModel().getRowCount() > 0 )
			{
				cmbWorkOrderType.setEnabled( false );
				srfCustomer.setEnabled( false );
				srfWearerEmployment.setEnabled( false );
				srfCreditForSalesNote.setEnabled( false );
			}
			else
			{
				switch ( cmbWorkOrderType.getSelectedOption() )
				{
				case 1:
					cmbWorkOrderType.setEnabled( true );
					srfCustomer.setEnabled( true );
					srfWearerEmployment.setEnabled( true );
					break;
				case 2:
					cmbWorkOrderType.setEnabled( true );
					break;
				case 3:
					cmbWorkOrderType.setEnabled( true );
					srfCustomer.setEnabled( true );
					break;
				case 4:
					cmbWorkOrderType.setEnabled( true );
					srfCustomer.setEnabled( true );
					break;
				case 5:
					cmbWorkOrderType.setEnabled( true );
					srfCreditForSalesNote.setEnabled( true );
					break;
				}
			}

			// The first sales person is filled in from the customer's product list only when all
			// of the following hold: there is exactly one line, the type is 4,
			// keep1SalesPersonSalesNote is positive, zipSalesEmployee is off, and no sales person
			// is chosen yet. Later lines never overwrite it.
			if ( linesTable.getTableModel().getRowCount() == 1
					&& cmbWorkOrderType.getSelectedOption() == 4
					&& keep1SalesPersonSalesNote > 0
					&& !zipSalesEmployee
					&& srfSalesPerson1.getPersistentObject() == null )
			{
				try
				{
					WorkOrderLine line = (WorkOrderLine)( linesTable.getTableModel().getObjectAt( 0 ) );
					ProductListPerCustomer plpc =
							ProxyAppServer.getInstance().getScanMgr().
									getProductListPerCustomer( srfCustomer.getSelectedCustomer().getID(),
									line.getProduct().getID(),
									line.getSizeDefinition().getID(),
									line.getFinishingMethod().getID(),
									ABSUtil.fromDateToLong( new Date( System.currentTimeMillis() ) ) );
					if ( plpc != null && plpc.getSalesPerson() != null
							&& plpc.getSalesPerson().getEmployeeNumber() > 0 )
					{
						Employee salesEmp1 =
								(Employee)srfSalesPerson1.getPersistentObjectForCode(
										Long.toString( plpc.getSalesPerson().getEmployeeNumber() ),
										false );
						srfSalesPerson1.setPersistentObject( salesEmp1 );
					}
				}
				catch ( Exception ex )
				{
					ExceptionHandler.handleWithLogOnly( ex,
							"Error on loading ProductListPerCustomer, Employee" );
				}
			}
		}
		else
		{
			// In other modes, the credit note selector is editable only in mode 2 and only while
			// the order has no lines.
			boolean lines = linesTable.getTableModel().getDataArray() != null
					&& linesTable.getTableModel().getDataArray().size() > 0;
			srfCreditForSalesNote.setEnabled( getMode() == 2 && !lines );
		}

		if ( txtTotalNetAmount.isVisible() )
		{
			txtTotalNetAmount.setValue( getTotalNetAmount() );
		}

		// While an order is being loaded onto the screen, the dates are not recalculated, so the
		// stored values survive.
		if ( ! fromMapObjectToScreen )
		{
			// Set dates automatically
			setMaxExpectedDeliveryDate();
			setMaxInternalShippingDate();
		}

	}

	protected void setMaxExpectedDeliveryDate()
	{
		if( hasExtendedCustomerService &&
				( getMode() == 1 || getMode() == 4 || getMode() == 2 )
				&& shouldComputeEDD() )
		{
			java.sql.Date newEDD =
					((WorkOrderLinesTableModel)linesTable.getTableModel()).getMaxExpectedDeliveryDate();
			// The field is set only when the computed date differs, to avoid needless change
			// events on the field.
			if( ABSUtil.compareSQLDates( newEDD, dfExpectedFullfillmentDate.getSQLDate() ) != 0 )
			{
				dfExpectedFullfillmentDate.setDate( newEDD );
			}
		}
	}

	protected void setMaxInternalShippingDate()
	{
		if( hasExtendedCustomerService &&
				( getMode() == 1 || getMode() == 4 || getMode() == 2 )
				&& shouldComputeEDD() )
		{
			java.sql.Date newISD =
					((WorkOrderLinesTableModel)linesTable.getTableModel()).getMaxInternalShippingDate();
			if( ABSUtil.compareSQLDates( newISD, dfInternalShippingDate.getSQLDate() ) != 0 )
			{
				dfInternalShippingDate.setDate( newISD );
			}
		}
	}

	protected void calculateRoute()
	{
		// Routes are only computed for work order types 4 and 5. For any other type, the combo is
		// left untouched.
		if ( cmbWorkOrderType.getSelectedOption() != 4
				&& cmbWorkOrderType.getSelectedOption() != 5 )
		{
			return;
		}

		if ( customer == null )
		{
			cmbRoute.removeAllItems();
			return;
		}

		try
	    {
			long id =
				ProxyAppServer.getInstance().getHelperMgr().
				getIDByCode( "ROUTESTOP","CUSTOMER_ID","ROUTE_ID", new Long( customer.getID() ) );
			hasCustomerRouteStops = ( id > 0 );
	    }
		catch ( ExhaustedResultSetException enf )
	    {
	        // NOP - record was not found;
	    }
		catch ( Exception e )
	    {
			ExceptionHandler.handle( e );
	    }

		// If the route stop lookup finds no record, hasCustomerRouteStops is not assigned and
		// keeps the value from the previous call.
		if ( ! hasCustomerRouteStops )
		{
			cmbRoute.removeAllItems();
			cmbRoute.setSelectedItem( null );
			return;
		}

		try
		{
			DeliveryPoint delPoint = null;
			// A missing consumption or distribution point raises a NullPointerException here. It
			// is treated as no delivery point, and -1 is passed to the route refresh.
			try
			{
				if ( cmbWorkOrderType.getSelectedOption() == 4
						&& extConsumpPointSelection == 1 )
				{
					delPoint = ( (DistributionPoint)srfConsumptionPoint.getPersistentObject() ).getDeliveryPoint();
				}
				else
				{
					delPoint = ( (DistributionPoint)cmbDistributionPoint.getSelectedItem() ).getDeliveryPoint();
				}
			}
			catch( NullPointerException noPoint )
			{
				delPoint = null;
			}
			long dayID = ABSUtil.getABSDayOfWeek( dfDeliveryDate.getSQLDate() );
			// The current route is kept and reselected after the refresh. Any failure in the
			// refresh clears the selection instead.
			Object prevObj = cmbRoute.getSelectedItem();
			if ( hasWashRoom && cmbWorkOrderType.getSelectedOption() == 4 )
			{
				cmbRoute.refresh( new Day( dayID ) );
			}
			else
				cmbRoute.refreshForDeliveryNote( customer.getID(),
					dayID, ( delPoint == null ? -1 : delPoint.getID() ),
					false, dfDeliveryDate.getSQLDate() );
			cmbRoute.setSelectedItem( prevObj );
		}
		catch ( Exception ex )
		{
			cmbRoute.setSelectedItem( null );
		}
	}

	public void actionCreditForSalesNoteSelected()
	{
		WorkOrder creditWo = (WorkOrder)srfCreditForSalesNote.getPersistentObject();
		if( creditWo != null )
		{
			srfCustomer.setPersistentObject( creditWo.getCustomer() );
			customerSelected();
			// The customer is set first, because customerSelected may reload the department and
			// point lists. The point list is then refreshed for the credited order's department
			// before the point and route are copied.
			if ( cmbDepartment != null && creditWo.getDistributionPoint() != null )
				cmbDepartment.setSelectedItem( creditWo.getDistributionPoint().getDepartment() );
			if ( cmbDistributionPoint != null && creditWo.getDistributionPoint() != null )
				cmbDistributionPoint.refresh( creditWo.getDistributionPoint().getDepartment().getID() );
			cmbDistributionPoint.setSelectedItem( creditWo.getDistributionPoint() );
			calculateRoute();
			cmbRoute.setSelectedItem( creditWo.getRoute() );
			if ( creditWo.getProcessingStockRoom() != null )
			 	cmbStockRoom.setSelectedItem( creditWo.getProcessingStockRoom() );
		}
		else
		{
			srfCustomer.setPersistentObject( null );
			cmbDepartment.setSelectedItem( null );
			cmbDistributionPoint.setSelectedItem( null );
		}
	}

	/**
	 * Returns true as soon as one line is not coded uniquely. Lines flagged 'D' are ignored, so
	 * deleting the last such line ends the customer pool check. A null or empty line list returns
	 * false.
	 */
	private boolean areLinesForNonUnique()
	{
		ArrayList lines = linesTable.getTableModel().getDataArray();
		if ( lines == null )
			return false;

		Iterator it = lines.iterator();
		while ( it.hasNext() )
		{
			WorkOrderLine wol = (WorkOrderLine) it.next();
			// skip lines marked as deleted
			if ( ! wol.isCodeUniquely()
					&& wol.getDbFlag() != 'D' )
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs only in modes 1 and 4 for work order type 3. While lines that are not coded uniquely
	 * exist, it keeps the distribution point at prevDp.
	 */
	private void checkLinesForCustomerPool()
	{
		if ( getMode() != 1 && getMode() != 4 )
			return;

		if ( cmbWorkOrderType.getSelectedOption() != 3 )
			return;

		if ( ! areLinesForNonUnique() )
			return;

		DistributionPoint dp = (DistributionPoint) cmbDistributionPoint.getSelectedItem();

		// This branch reverts the change in three cases: a distribution point chosen where none
		// was before, the selection cleared, or a different ID chosen. Reselecting the same point
		// by ID is allowed.
		if ( ( prevDp == null && dp != null )
				|| dp == null
				|| ( prevDp != null && prevDp.getID() != dp.getID() ) )
		{
			JOptionPane.showMessageDialog( this,
					res.getString( "msgChangeDistribPoint" ) );
			// The previous point may not be in the combo's current list if the department changed.
			// Selecting it then leaves the combo empty, so the department is restored and the list
			// reloaded before selecting again.
			cmbDistributionPoint.setSelectedItem( prevDp );
			if ( prevDp != null
					&& cmbDistributionPoint.getSelectedItem() == null )
			{
				cmbDepartment.setSelectedItem( prevDp.getDepartment() );
				cmbDistributionPoint.refresh( prevDp.getDepartment().getID() );
				cmbDistributionPoint.setSelectedItem( prevDp );
			}
		}
	}

	public void setPrevDistributionPoint( DistributionPoint dp )
	{
		prevDp = dp;
	}

	private void refreshReasonCodeAll()
	{
		Object prevRc = cmbReasonCode.getSelectedItem();
		SelectionCriteria sc = new SelectionCriteria();
		// Show in the drop-down list all reason codes defined as 'Central Stock Room' to be visible
		if ( hasCentralStock )
			sc.addCondition( "forCentralStockRoom", 1, "", 9 );

		// The refresh replaces the list with codes that match the criteria. A previously chosen
		// code that no longer matches is added back, so an existing order keeps showing its value.
		// A null previous value is left unselected.
		cmbReasonCode.refresh( sc );
		cmbReasonCode.setSelectedItem( prevRc );
		if ( cmbReasonCode.getSelectedItem() == null && prevRc != null )
		{
			// set current value
			( (ABSPOTableModel)cmbReasonCode.getModel() ).addObject( prevRc );
			cmbReasonCode.setSelectedItem( prevRc );
		}
	}


	protected void refreshReasonCodeCreditNote()
	{
		Object prevRc = cmbReasonCode.getSelectedItem();

		SelectionCriteria sc = new SelectionCriteria();
		// Show in the drop-down list all reason codes defined as 'Central Stock Room' to be visible
		if ( hasCentralStock )
			sc.addCondition( "forCentralStockRoom", 1, "", 9 );
		cmbReasonCode.refresh( sc );

		cmbReasonCode.setSelectedItem( prevRc );
		if ( cmbReasonCode.getSelectedItem() == null && prevRc != null )
		{
			// set current value
			( (ABSPOTableModel)cmbReasonCode.getModel() ).addObject( prevRc );
			cmbReasonCode.setSelectedItem( prevRc );
		}
	}

	private void refreshReasonCodePool()
	{
		Object prevRc = cmbReasonCode.getSelectedItem();

		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition( "inventoryTrigger", 2, Integer.valueOf(4), 9 );
		sc.addCondition( "inventoryTrigger", 2, Integer.valueOf(7), 9 );
		sc.addCondition( "inventoryTrigger", 2, Integer.valueOf(8), 9 );
		sc.addCondition( "invoiceAdjustment", 2, Integer.valueOf(1), 9 );
		// Show in the drop-down list all reason codes defined as 'Central Stock Room' to be visible
		if ( hasCentralStock )
			sc.addCondition( "forCentralStockRoom", 1, "", 9 );
		// The pool list applies conditions on inventoryTrigger 4, 7 and 8 and on invoiceAdjustment
		// 1, plus the central stock room flag when hasCentralStock is set.
		cmbReasonCode.refresh( sc );

		cmbReasonCode.setSelectedItem( prevRc );
		if ( cmbReasonCode.getSelectedItem() == null && prevRc != null )
		{
			// set current value
			( (ABSPOTableModel)cmbReasonCode.getModel() ).addObject( prevRc );
			cmbReasonCode.setSelectedItem( prevRc );
		}
	}

	protected void refreshReasonCodeSales()
	{
		Object prevRc = cmbReasonCode.getSelectedItem();
		WorkOrder wo = (WorkOrder)getCurrentObject();
		SelectionCriteria sc = new SelectionCriteria();
		// Driver sales orders filter on the driversales flag "Y". All others filter on
		// inventoryTrigger 9.
		if ( ! wo.isDriverSales() )
		{
			sc.addCondition( "inventoryTrigger", 1, new Integer(9), 9 );
		}
		else
		{
			sc.addCondition( "driversales", 1, "Y", 9 );
		}
		// Show in the drop-down list all reason codes defined as 'Central Stock Room' to be visible
		if ( hasCentralStock )
			sc.addCondition( "forCentralStockRoom", 1, "", 9 );
		cmbReasonCode.refresh( sc );

		cmbReasonCode.setSelectedItem( prevRc );

		if ( cmbReasonCode.getSelectedItem() == null && prevRc != null )
		{
			// set current value
			( (ABSPOTableModel)cmbReasonCode.getModel() ).addObject( prevRc );
			cmbReasonCode.setSelectedItem( prevRc );
		}
	}

	private void refreshReasonCodeStockDelivery()
	{
		Object prevRc = cmbReasonCode.getSelectedItem();

		SelectionCriteria sc = new SelectionCriteria();

		sc.addCondition( "invoiceAdjustment", 2, Integer.valueOf(1), 9 );
		// Show in the drop-down list all reason codes defined as 'Central Stock Room' to be visible
		if ( hasCentralStock )
			sc.addCondition( "forCentralStockRoom", 1, "", 9 );
		cmbReasonCode.refresh( sc );

		// Unlike the other reason code refreshes, this looks up the previous code by index. If it
		// was filtered out, it is added back to the list and then reloaded by ID so the selection
		// carries full details. If the load fails, the original object is still selected.
		int idx = ( (ABSPOTableModel)cmbReasonCode.getModel() ).getIndexOf( prevRc );
		if ( idx == -1)
		{
			( (ABSPOTableModel)cmbReasonCode.getModel() ).addObject( prevRc );
			try
			{
				prevRc = ProxyAppServer.getInstance().getGarmentMgr()
					.genericLoad( ( ( ReasonCode ) prevRc ).getID(), ReasonCode.class );
			}
			catch ( Exception ex )
			{
				ExceptionHandler.handleWithLogOnly( ex, "Error on loading ReasonCode details." );
			}
		}
		cmbReasonCode.setSelectedItem( prevRc );
	}

	private class MyStartRentListener implements ItemListener
	{
		public void itemStateChanged( ItemEvent e )
		{
			startRentSelected( true );
		}
	}

	private void startRentSelected( boolean fillWithNull )
	{
		// A manual start date applies only when determineStartRent is 2 and the type is 1. Options
		// 1 to 3 clear and lock the date. Options 4 and 5 make it required. Otherwise the date is
		// always cleared.
		if ( determineStartRent == 2
				&& cmbWorkOrderType.getSelectedOption() == 1 )
		{
			switch( cmbStartRent.getSelectedOption() )
			{
			case 1:
			case 2:
			case 3:
				dfStartDateRent.setEnabled( false );
				dfStartDateRent.setNotNull( false );
				dfStartDateRent.setDate( null );
				break;
			case 4:
			case 5:
				dfStartDateRent.setEnabled( true );
				dfStartDateRent.setNotNull( true );
				// Passing false keeps an already loaded date, while a user change of option
				// (through the listener) clears it.
				if( fillWithNull )
					dfStartDateRent.setDate( null );
				break;
			default:
				break;
			}
		}
		else
		{
			dfStartDateRent.setEnabled( false );
			dfStartDateRent.setNotNull( false );
			dfStartDateRent.setDate( null );
		}
	}

	/**
	 * Showing the start rent option also makes it required, and hiding it makes it optional.
	 */
	private void enableStartRent( boolean b )
	{
		lblStartRent.setVisible( b );
		cmbStartRent.setVisible( b );
		cmbStartRent.setNotNull( b );
		cmbStartRent.setEnabled( b );

		lblStartDateRent.setVisible( b );
		dfStartDateRent.setVisible( b );
	}
}
