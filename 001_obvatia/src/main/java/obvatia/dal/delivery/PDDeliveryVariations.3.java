package obvatia.dal.delivery;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductConversionCPL;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WebOrderLine;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence for DeliveryVariations rows. Every reader here maps columns by position, so each
 * select list and its read order must change together.
 */
@Repository
@SuppressWarnings({ "unchecked", "rawtypes" })
public class PDDeliveryVariations extends PersistenceDelegate<DeliveryVariations> implements IPDDeliveryVariations {

	private IPDProduct pdProduct;
	private IPDSizeDefinition pdSizeDefinition;
	private IPDFinishingMethod pdFinishingMethod;
	

	// Reads the SHOWDELVARBILLINGMETHOD setting. Only the value 1 counts as set. Any failure while
	// reading it is logged and treated as not set.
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
	
	
    // Reads the WEEKAVGCALCPER setting. Returns 0 if it cannot be read, after logging the error.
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
	
	
    // Tells whether the SCRUTINY module is present. A failed check is logged and counts as absent.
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
			// On SQL Server the lock hint goes right after the table name. On Oracle the lock is
			// taken by FOR UPDATE at the end instead, which is added after the where clause.
			String sqlStatement = "SELECT DELIVERYVARIATIONS_ID, PACKINGNOTE_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DELIVERYDATE, ORIGIN, AMOUNT, FIXEDAMOUNT, REFERENCE, PROCESSED, CAUSENOTE_ID, UPDATERENTQTY, ADJUSTMENTREASON_ID, SYSTEMUSER_ID, TIMESTAMP, SOILCOUNTSUBTYPE, DELIVERYSCHEME_ID, PLANTDEPARTMENT_ID, OLDPLANTDEPARTMENT_ID, ENDDATE, REASONCODE_ID, CHARGESTARTDATE, SOILCOUNTDATE,  SCRUTINYSTATUS, ADDTOEXISTINGPN, WEBORDERLINE_ID  FROM DELIVERYVARIATIONS " +
			(isOracleServer() ? "" : " with (holdlock,rowlock) ");
	      
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) 
			{
				sqlStatement = sqlStatement.concat(" where " + sqlWhere);
			}

			sqlStatement = sqlStatement + (isOracleServer() ? " FOR UPDATE " : "");

			stmt = con.prepareStatement(sqlStatement);
			// Values are bound only when the criteria produced a where clause. Without one, the
			// statement has no placeholders.
			if (sqlWhere != null) 
			{
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
				   
			// If an exception occurs before this line, the handler is called and the method
			// returns null rather than an empty list.
			al = new ArrayList(rs.getFetchSize());
			while (rs.next())
			{
				int idx = 1;

				long id = rs.getLong(idx++);

				dv = new DeliveryVariations();
				dv.setID(id);

				// Packingnote
				pnid = rs.getLong(idx++);
				// A packing note id of 0 is treated the same as NULL: no packing note is set.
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
				// Product, size definition and finishing method are each loaded through their own
				// delegate in the same transaction, once for every row read.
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
				// These flag columns are read as "Y" for true and anything else for false.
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

				// Unlike the packing note, an adjustment reason id of 0 still creates a
				// ReasonCode. Only SQL NULL leaves it empty.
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
				
				// When the delivery scheme is NULL, the scheme is left as the object was built,
				// not set explicitly to null.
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
				
				// "Y".equals tolerates a NULL column here, where the flags above rely on a
				// non-null value.
				dv.setAddToExistingPN("Y".equals(rs.getString(idx++)));

				// id is reused for the web order line, after the row's own id has already been
				// stored.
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
			// Locks both tables, using the same per-database hints as getAllWithPackingNote. The
			// select list leaves out plant department, old plant department and end date, so those
			// stay unset on the returned objects.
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
			// Parameter order is packing note origin 0, then the PN status with code "40", then
			// the bulk packing note id.
			stmt.setInt(1, 0);
			// The status id is resolved with the session locale each time the query runs.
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
    

	// Fills an existing DeliveryVariations from a statement the caller has already prepared.
	// Placeholders and columns must follow exactly the layout read below.
	public void loadInfo(Connection conn, PreparedStatement stmt, PersistentObject obj, boolean calculateAvgQty) 
	throws Exception
	{
        ResultSet rs = null;
        try
        {
            DeliveryVariations dv = (DeliveryVariations) obj;
            int index = 1;

            // With scrutiny, two parameters come before the id: the PN status with code "30", then
            // 7 times WEEKAVGCALCPER. For example, a setting of 4 binds 28. hasScrutiny must give
            // the same answer here and at the later read, or parameters and columns fall out of
            // step.
            if (hasScrutiny())
            {
    			long statusPNProcessed = AppServer.getInstance().getStatusID("PN", "30",
                        getSession().getLocale());
                stmt.setLong(index++, statusPNProcessed);
            	stmt.setLong(index++, (7L * getWeekAvgQtyPerDaySystemSetting()));
            }
            stmt.setLong(index++, dv.getID());
            rs = stmt.executeQuery();

            // If the first query finds no row, the result of reload is read instead.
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
                // The size is created as a ProductSize, while the list readers above build a plain
                // SizeDefinition.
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

            // Columns 1 to 19 are fixed. From here the position depends on which optional groups
            // are present, in this order: the average quantity pair, then the scrutiny triple,
            // then the remaining columns.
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
            

            if (calculateAvgQty)
	    	{
	    		// Integer division truncates the average: 25 delivered over 4 deliveries gives 6.
	    		// When the delivery count is 0 or less, the average is left unchanged.
	    		int delQty = rs.getInt(idx++);
	    		int nrDeliv = rs.getInt(idx++);
	    		if(nrDeliv > 0){
	    			dv.setAvgDeliveredQty(delQty / nrDeliv);
	    		}
            }
            
            if (hasScrutiny())
            {
				dv.setScrutinyStatus(rs.getInt(idx++));
				dv.setPermanentCircInv(rs.getInt(idx++));
				// The summed value is divided by WEEKAVGCALCPER and rounded. For example, 45.0
				// over 4 is 11.25, which becomes 11.
				dv.setAverageLastXWeeks((int) Math.round(rs.getDouble(idx++) / getWeekAvgQtyPerDaySystemSetting()));
            }
            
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
            // id is reused again, first for the product conversion and then for the cleanroom
            // batch. Each is set only when its column is not NULL.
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
        	// Only the result set is closed here. The statement belongs to the caller.
        	if (rs != null) {
        		rs.close();
        	}
        }
	}

}
