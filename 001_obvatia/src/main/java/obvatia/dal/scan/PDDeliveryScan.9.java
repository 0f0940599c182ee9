package obvatia.dal.scan;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPointLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.Route;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.scan.DeliveryScan;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDDeliveryScan
    extends PersistenceDelegate<DeliveryScan>
    implements IPDDeliveryScan
{

    @Override
    public void updateRouteControlOnly(Transaction trans,DeliveryScan ds)
        throws ServerArchipelException
    {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;

        try
        {
            // The row is identified by business unit, item and exact scan timestamp, so ds must
            // carry the same scan timestamp that was stored, or no row is updated.
            String sqlStatement1 = "UPDATE DELIVERYSCAN "
                + "SET routecontrol_id = ?, TIMESTAMP = ?, SYSTEMUSER_ID = ? "
                + "WHERE BUSINESSUNIT_ID = ? AND UNIQUEITEM_LINK_ID = ? "
                + "AND scantimestamp = ? ";
            stmt = con.prepareStatement(sqlStatement1);
            // A missing route control clears the column instead of failing on getID().
            if (ds.getRouteControl() == null)
            {
                stmt.setNull(1, Types.NUMERIC);
            }
            else
            {
                stmt.setLong(1, ds.getRouteControl().getID());
            }

            stmt.setTimestamp(2, new java.sql.Timestamp(System.currentTimeMillis()));
            stmt.setLong(3, trans.getSysUserID());
            stmt.setLong(4, ds.getBusinessUnit().getID());
            stmt.setLong(5, ds.getUniqueItemLink().getID());
            stmt.setTimestamp(6, ds.getScanTimeStamp());
            stmt.executeUpdate();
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
     * Deletes packed delivery scans of the process plant that are older than the given number of weeks.
     */
    @Override
    public void cleanUpDeliveryScans(Transaction trans, PlantProcess plantprocess, int cleanUpdeliveryScans)
        throws ServerArchipelException
    {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        String sqlStatement1 = null;
        ResultSet rs = null;
        boolean tooOldData = false;

        AbsLogProcessJob absLogProcessJob = plantprocess.getAbsLogProcessJob();
        long absLogProcessJobID = -1;
        int  systemSettingLogDestination = 1;
        ScheduledProcessLogFile logOk = null;
        try
        {
            if(absLogProcessJob != null)
            {
                absLogProcessJobID = absLogProcessJob.getID();
                // Destination 2 also writes the log to a file and 0 does not; without a log job
                // the default stays 1 and the job ID stays -1.
                systemSettingLogDestination = absLogProcessJob.isWriteAlsoInFile() ? 2 : 0 ;
            }
            logOk = new ScheduledProcessLogFile(
                    plantprocess.getProcess().getLogFileName(), 
                    ABSUtil.getTimestampToString(plantprocess.getLastRun()), 
                    null,
                    3,
                    absLogProcessJobID,
                    systemSettingLogDestination);

            logOk.addMessageLinePlusNewLine(ABSUtil.rightPad(this.getResourceBundle().getString("msgCleanUpScans_1"), 40, ' ') 
                    + ": " + plantprocess.getPlant().getCode() );
            // Finds the oldest packed scan of this plant and adds 35 days in SQL date arithmetic.
            // The result is a limit, so one run never deletes more than five weeks beyond the
            // oldest packed scan.
            sqlStatement1 = 
                    " select " +
                    "\n   min(ds.scantimestamp) " +
                    "+" +
                       " 35   " +
                    " from deliveryscan ds " +
                    "   where exists " +
                    "(select 1 " +
                    "          from businessunit b " +
                    "         where b.businessunit_id = ds.businessunit_id " +
                    "           and b.plant_id = ? ) " +
                    "   and ds.packingnote_id is not null";

		    stmt = con.prepareStatement(sqlStatement1);
		    stmt.setLong(1, plantprocess.getPlant().getID());
		    rs = stmt.executeQuery();
		    Date minDate = null;
		    Date currentDate = new Date(System.currentTimeMillis());
		    if (rs.next())
		    {
		         minDate = rs.getDate(1);
		    }
            DbUtils.close(rs, stmt);

		    // A null minimum means the plant has no packed scans at all; nothing is deleted and
		    // only the "nothing to do" message is logged.
		    if (minDate == null)
		    {
		        logOk.addMessageLinePlusNewLine(ABSUtil.rightPad(this.getResourceBundle().getString("msgCleanUpDeliveryScans_5"), 40, ' '));
		    }
		    else
		    {
		        // Cut-off is today minus whole weeks plus one day; e.g. 4 weeks gives today + (1 -
		        // 28) = 27 days back. Zero weeks puts the cut-off at tomorrow, so every packed
		        // scan of the plant qualifies.
		        Date cleanUpDate = ABSUtil.getDatePlusDays(currentDate, 1 -cleanUpdeliveryScans*7);


		        // When even the oldest-plus-35 limit lies before the weekly cut-off, the backlog
		        // is large, so the delete uses that nearer limit instead and logs that old data
		        // remained.
		        if (minDate.compareTo(cleanUpDate) < 0 )
		        {
		            tooOldData = true;
		        }

                sqlStatement =
                  " delete " +
                   "/*";
                sqlStatement += "+";
                sqlStatement +=
                    " index(ds, XSP1DELIVERYSCAN) */ deliveryscan ds " +
                    " where exists (select 1 from businessunit b where b.businessunit_id = ds.businessunit_id and b.plant_id = ?)" +
                    "        and  ds.packingnote_id is not null" +
                    "        and ds.scantimestamp < ?  ";


                stmt = con.prepareStatement(sqlStatement);
                logOk.addMessageLinePlusNewLine(ABSUtil.rightPad(this.getResourceBundle().getString("msgCleanUpDeliveryScans_1"), 40, ' ') 
                        + ": " + String.valueOf(cleanUpdeliveryScans));

                SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
                stmt.setLong(1, plantprocess.getPlant().getID());

                String logDate ;

                if (tooOldData == false)
                {
                    stmt.setDate(2, cleanUpDate);
                    logDate = df.format(cleanUpDate);
                }
                else
                {
                    stmt.setDate(2, minDate);
                    logDate = df.format(minDate);

                    logOk.addMessageLinePlusNewLine(ABSUtil.rightPad(this.getResourceBundle().getString("msgCleanUpDeliveryScans_4"), 40, ' '));
                }

                int x = stmt.executeUpdate();

                logOk.addMessageLinePlusNewLine(ABSUtil.rightPad(this.getResourceBundle().getString("msgCleanUpDeliveryScans_3"), 40, ' ') 
                        + ": " + logDate);
                logOk.addMessageLinePlusNewLine(ABSUtil.rightPad(this.getResourceBundle().getString("msgCleanUpDeliveryScans_2"), 40, ' ') + ": " + String.valueOf(x));
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            try
            {
                DbUtils.close(rs, stmt);
                // logOk.end() runs even when the cleanup failed, so the log file is closed. If
                // constructing logOk itself threw, logOk is null here and the resulting exception
                // goes to the inner handler.
                logOk.end();
            }
            catch (Exception e)
            {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /** 
     * Returns a list with delivery scans for packing note
     * @param packingNoteID
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList getAllDeliveryScansForRestoreORPacks(
        Transaction trans,
        long packingNoteID,
        int poolItem)
        throws ServerArchipelException
    {
        Connection con      = trans.getConnection();
        PreparedStatement stmt  = null;
        ResultSet rs            = null;

        // DISTINCT collapses several scans of one item on the same note and route into one row.
        // The outer join keeps scans without a route control.
        String sqlStatement = 
            "SELECT DISTINCT UI.UNIQUEITEM_ID,\n"
            +
            "                DS.CUSTOMER_LINK_ID,\n"
            +
            "                DS.DISTRIBUTIONPOINT_LINK_ID,\n"
            +
            "                RC.ROUTECONTROL_ID,\n"
            + 
            "                RC.ROUTE_ID \n"
            +
            "  FROM PACKINGNOTE PN, UNIQUEITEM UI , DELIVERYSCAN DS\n"
            +
          "  left outer join ROUTECONTROL RC on DS.ROUTECONTROL_ID = RC.ROUTECONTROL_ID \n"
            +
            " WHERE DS.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\n"
            +
            "   AND PN.PACKINGNOTE_ID = ? \n"
            +
            "   AND UI.POOLITEM = ? \n"
            +
            "   AND DS.UNIQUEITEM_LINK_ID = UI.UNIQUEITEM_ID";

        ArrayList al = new ArrayList();
        
        try
        {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packingNoteID);
            stmt.setInt(2,  poolItem);
            rs = stmt.executeQuery();
            while (rs.next())
            {
                DeliveryScan deliveryscan = new DeliveryScan();
                deliveryscan.setUniqueItemLink(new UniqueItemLink(rs.getLong(1)));
                deliveryscan.setCustomerLink(new CustomerLink(rs.getLong(2)));
                deliveryscan.setDistributionPointLink(new DistributionPointLink(rs.getLong(3)));
                // The route control column can be NULL from the outer join, so wasNull decides
                // between no route control and one with its route attached.
                long id = rs.getLong(4);
                if (rs.wasNull()) deliveryscan.setRouteControl(null);
                else 
                {
                    deliveryscan.setRouteControl(new RouteControl(id));
                    deliveryscan.getRouteControl().setRoute(new Route(rs.getLong(5)));
                }
                   
                al.add(deliveryscan);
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
     * Marks today's delivery scan of the item in the batch plant department, or creates one if none exists.
     */
    @Override
    public void createOrUpdateDeliveryScansFromOutscanSortBatch(final Transaction trans, final UniqueItem uniqueItem)
        throws ServerArchipelException
    {
     	final Connection con      = trans.getConnection();
     	PreparedStatement stmt  = null;
		
        try
		{
            // Requires a current batch job with a plant department; without one this throws and
            // the error goes to the handler, so no scan is created.
            long plantDepID = getSession().getCurrentBatchJob().getPlantDepartment().getID();
			String sqlStatement = null;

			sqlStatement =
            "UPDATE DELIVERYSCAN DS SET " +
            "DS.OUTSCANNODELIVERY = ( CASE WHEN DS.OUTSCANNODELIVERY = 0 THEN " +
                                                "1                                                    \t\t\t\t\t\t\t\t" +
                                "ELSE " +
                                                "DECODE " +
                                                    "( DS.OUTSCANNODELIVERY, 3, 2, 0 ) END )\t"+
            ",TIMESTAMP = ?, SYSTEMUSER_ID = ? " +    
            " WHERE TRUNC (DS.SCANTIMESTAMP) = ? AND DS.UNIQUEITEM_LINK_ID = ? AND DS.PLANTDEPARTMENT_ID = ? ";
			
			stmt = con.prepareStatement ( sqlStatement );
			int idx = 1;
			
			stmt.setTimestamp ( idx++, new java.sql.Timestamp ( System.currentTimeMillis()));
            stmt.setLong  ( idx++, trans.getSysUserID() );
			stmt.setDate  ( idx++, ABSUtil.getTruncSysdate() );
			stmt.setLong  ( idx++, uniqueItem.getID());
			stmt.setLong ( idx++, plantDepID);
			int rows = stmt.executeUpdate();
			
			// No row for today means the item has not been scanned out here yet, so a new scan is
			// built and inserted instead.
			if ( rows < 1 )
			{
				DeliveryScan ds = makeDeliveryScan ( trans, uniqueItem );
				create ( trans, ds);
			}
		}
        catch ( Exception e )
		{
            ExceptionHandlerServer.handle(e);
        }
		finally
		{
			DbUtils.close ( stmt );
         }
    }
       
    @Override
    public DeliveryScan makeDeliveryScan ( final Transaction trans, final UniqueItem uniqueItem ) 
    throws ServerArchipelException 
    {
        DeliveryScan deliveryScan = new DeliveryScan ();
        // The cast requires a non-pool item; any other UniqueItem subtype throws
        // ClassCastException here.
        UniqueItemNonPool uinp = (UniqueItemNonPool) uniqueItem;
        Timestamp timestamp                 = new Timestamp ( System.currentTimeMillis() );

        deliveryScan.setBusinessUnit ( getSession().getCurrentBusinessUnit() );
        deliveryScan.setScanTimeStamp ( timestamp );
        deliveryScan.setUniqueItemLink ( new UniqueItemLink ( uniqueItem.getID() ) );
        deliveryScan.setWearerEmploymentLink ( new WearerEmploymentLink ( uinp.getWearerEmployment().getID() ) ); 
        deliveryScan.setDistributionPointLink ( new DistributionPointLink ( uinp.getWearerEmployment().getDistributionPoint().getID() ) ); 
        // Stores -1 when no delivery point is found, because the lookup returns -1 on no row or on
        // error.
        deliveryScan.setDeliveryPointLink(new DeliveryPointLink(getDeliveryPointForMakeDeliveryScan(trans, uinp.getWearerEmployment().getID())));
        deliveryScan.setProductLink ( new ProductLink ( uniqueItem.getProduct().getID() ) );
        deliveryScan.setSizeDefinitionLink ( new SizeDefinitionLink ( uniqueItem.getSizeDefinition().getID() ) ); 
        deliveryScan.setFinishingMethod ( uniqueItem.getFinishingMethod() );
        deliveryScan.setRouteControl(null);
        deliveryScan.setPackingNote(null);
        // A stock delivery has no previous stay; otherwise the item's previous stay is carried
        // onto the scan.
        if ( uniqueItem.isDeliveryFromStock() )
        {
            deliveryScan.setFromStock ( true );
            deliveryScan.setPreviousStay(null);
        }
        else
        {
            deliveryScan.setPreviousStay(uniqueItem.getPrevStay());
        }
        deliveryScan.setReasonCode(null);

        // The batch job's plant department wins; a session-level department is only the fallback
        // for interactive scans.
        long plantDepartmentID = -1;
        if (getSession().getCurrentBatchJob() != null && getSession().getCurrentBatchJob().getPlantDepartment() != null)
        {
            plantDepartmentID  = getSession().getCurrentBatchJob().getPlantDepartment().getID();
        }
        else
        {
            plantDepartmentID = getSession().getCurrentPlantDepartmentID();
        }
        deliveryScan.setPlantDepartment ( new PlantDepartment ( plantDepartmentID ) ); 
        
        // Washing is charged unless the item comes from stock and the customer does not charge for
        // washing on first issue.
        if ( deliveryScan.isFromStock() && ! uniqueItem.getCustomer().isChargeWashFirstIssue() )
        {
        	deliveryScan.setChargeWashing ( false );
        }
        else
        {
        	deliveryScan.setChargeWashing ( true );
        }
        deliveryScan.setLocker(uinp.getWearerEmployment().getLocker());
        return deliveryScan;
   }   

    public long getDeliveryPointForMakeDeliveryScan ( final Transaction trans, final long wearerEmployment_id ) throws ServerArchipelException
    {
        final Connection con      = trans.getConnection();
        PreparedStatement stmt    = null;
        ResultSet rs              = null;
        ArrayList al              = new ArrayList();
        long deliverypointId      = -1;
        
        try
        {
            String sqlStatement = null;

            // delivery point of the locker, dispenser or wearer, else that of the distribution point
            sqlStatement =
                "SELECT COALESCE(WEDP.DELIVERYPOINT_ID, DIP.DELIVERYPOINT_ID) " +
                "FROM  DELIVERYPOINT WEDP, DISTRIBUTIONPOINT DIP, WEAREREMPLOYMENT WE " +
                "LEFT OUTER JOIN LOCKER L ON L.LOCKER_ID = WE.LOCKER_ID " +
                "    LEFT OUTER JOIN GARMENTDISPENSER G ON G.GARMENTDISPENSER_ID = WE.GARMENTDISPENSER_ID " +
                "    LEFT OUTER JOIN DELIVERYPOINT D ON D.DELIVERYPOINT_ID = WE.DELIVERYPOINT_ID " +
                "WHERE WE.WEAREREMPLOYMENT_ID = ? AND " +
                "      (WEDP.DELIVERYPOINT_ID = L.DELIVERYPOINT_ID OR WEDP.DELIVERYPOINT_ID = G.DELIVERYPOINT_ID OR WEDP.DELIVERYPOINT_ID = D.DELIVERYPOINT_ID)  " +
                "     AND WE.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID ";
            
            stmt = con.prepareStatement ( sqlStatement );
            stmt.setLong(1, wearerEmployment_id);
            rs = stmt.executeQuery ();
            if ( rs.next() )
            {
                deliverypointId = rs.getLong( 1 );
            }
        }
        catch ( Exception e )
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close ( rs, stmt );
        }
        return deliverypointId;

    }
    
    @Override
    public long getDeliveryScanCountForNoDeliveryReason(Transaction trans, long uniqueItemID, long plantDepartmentID) throws ServerArchipelException
    {
        long countNormal = 0;
        // Counts today's scans of the item whose flag is 0 or 2, the states the toggle in
        // createOrUpdateDeliveryScansFromOutscanSortBatch treats as delivered.
        String sqlString = 
        " SELECT  COUNT (0) " +
   		"FROM DELIVERYSCAN DS " +
   		"WHERE DS.OUTSCANNODELIVERY in ( 0, 2 ) ";
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("DS.UNIQUEITEM_LINK_ID", 1, Long.valueOf(uniqueItemID), 9);
        sc.addCondition("GETDATEONLY(DS.SCANTIMESTAMP)", 1, new java.sql.Date(System.currentTimeMillis()), 9);
        
        Object result = this.selectOneColumnGeneric(trans.getConnection(), sqlString, sc);
        
        // A result that cannot be converted yields -1, so callers must treat a negative count as
        // unknown rather than zero.
        countNormal = ABSUtil.toInt(result, -1);
        return countNormal;
    }

    @Override
    public void updateDeliveryScansForCancelOrMoveStop(Transaction trans, long stopID, long newRouteControlId) throws ServerArchipelException
    {
        // Wraps a single stop in a list so the list overload does the work.
        ArrayList stopList = new ArrayList();
        stopList.add(new Stop(stopID));
        updateDeliveryScansForCancelOrMoveStop(trans, stopList, newRouteControlId);
    }
    
}
