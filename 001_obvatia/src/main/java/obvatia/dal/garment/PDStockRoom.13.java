package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Address;
import obvatia.bl.garment.LocationType;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockValueDTO;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDAddress;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDStockRoom extends PersistenceDelegate<StockRoom> implements IPDStockRoom {
    
    private IPDAddress pdAddress;

    private final DescriptionObjectPDHelper pdDescriptionObject;
    
    
   @Override
   public ArrayList getAvailableLocationTypesStockroom(Transaction trans, long stockroomID) throws ServerArchipelException {
       Connection con = trans.getConnection();
       PreparedStatement stmt = null;
       ResultSet rs = null;
       ArrayList al = null;
       try {
           // Returns active location types not yet linked to the given stockroom.
           String sqlStatement = "SELECT A.LOCATIONTYPE_ID, A.CODE, A.PICKINGLOCATION, " +
               " A.VALUECONTRIBUTION, A.PRIORITY, A.FACTORYDESCRIPTION, A.USEFORPURCHREQCALCULATION " +
               " FROM LOCATIONTYPE A " +
               "WHERE  A.ACTIVE = 'Y' AND A.LOCATIONTYPE_ID NOT IN (SELECT LOCATIONTYPE_ID FROM LOCATIONTYPEPERSTOCKROOM WHERE STOCKROOM_ID =?)";
           stmt = con.prepareStatement(sqlStatement);
           stmt.setLong(1, stockroomID);
           rs = stmt.executeQuery();
           // The fetch size is only an initial capacity, and the list grows as rows are added.
           al = new ArrayList<LocationType>(rs.getFetchSize());
           // This local helper hides the field and reads descriptions from LOCATIONTYPE_DESC.
           DescriptionObjectPDHelper pdDescriptionObject = new DescriptionObjectPDHelper("LOCATIONTYPE_DESC");
           while (rs.next()) {
               int ii = 1;
               LocationType lts = new LocationType();
               lts.setID(rs.getLong(ii++));
               lts.setCode(rs.getString(ii++));
               // Flags are stored as 'Y'. Any other value, including null, is false; this
               // comparison is case-sensitive.
               lts.setPickingLocation("Y".equals(rs.getString(ii++)));
               lts.setValueContribution("Y".equals(rs.getString(ii++)));
               lts.setPriority(rs.getInt(ii++));
               lts.setFactoryDescription(rs.getString(ii++));
               lts.setUseForPurchReqCalculation(rs.getInt(ii++));
                  // load descriptions
               lts.setAllDescriptions(pdDescriptionObject.loadDescriptions(trans, lts.getID()));
               al.add(lts);
           }
       } catch (Exception e) {
           // If the failure comes before the list is created, null is returned.
           ExceptionHandlerServer.handle(e);
       } finally {
           DbUtils.close(rs, stmt);
       }
       return al;
   } 
    
    
    
   @Override
   public boolean isBUServicingStockroom(Transaction trans, long stockRoomID, long businessUnitID) throws ServerArchipelException {
       Connection con = trans.getConnection();
       PreparedStatement stmt = null;
       ResultSet rs = null;
       try {
           String sqlStatement = " select sbu.stockroom_id from stockroomsservicingbu sbu where sbu.stockroom_id = ? " +
               " and sbu.businessunit_id = ? ";
           stmt = con.prepareStatement(sqlStatement);
           int idx = 1;
           stmt.setLong(idx++, stockRoomID);
           stmt.setLong(idx++, businessUnitID);
           rs = stmt.executeQuery();
           // Any link row for this stockroom and business unit means the unit is serviced.
           if (!rs.next()) {
             return false;
           }
           else {
             return true;  
           }
       } catch (Exception e) {
           ExceptionHandlerServer.handle(e);
           // An error answers false, the same as no link.
           return false;
       } finally {
           DbUtils.close(rs, stmt);
       }
   }    
   
   
    public ArrayList getAllLocationTypesPerStockroom(Transaction trans, long stockroomID) throws ServerArchipelException {
        // Without the code filter, every location type linked to the stockroom is returned.
        return getAllLocationTypesPerStockroom(trans, stockroomID, false);
    }
 

   @Override
   public ArrayList getAllLocationTypesPerStockroom(Transaction trans, long stockroomID, boolean locationOverflowPick) throws ServerArchipelException {
       Connection con = trans.getConnection();
       PreparedStatement stmt = null;
       ResultSet rs = null;
       ArrayList al = null;
       boolean hasModuleStockInventoryScan = false;
       try {
           // A failed module lookup is treated as the module being absent, so INSPECT locations
           // are then left out of the filter.
           hasModuleStockInventoryScan = AppServer.getInstance().hasModule("STOCKINVENTORYSCAN");
       }
       catch (Exception ex) {
           hasModuleStockInventoryScan = false;    
       }
       try {
           String sqlStatement = " SELECT LT.LOCATIONTYPE_ID, LT.CODE, LT.FACTORYDESCRIPTION " +
               "       , (SELECT LTD.DESCRIPTION FROM LOCATIONTYPE_DESC LTD WHERE LTD.LOCATIONTYPE_ID = LT.LOCATIONTYPE_ID " +
               "                 AND LTD.LANGUAGE_ID = ?) " +
               "FROM LOCATIONTYPEPERSTOCKROOM T, LOCATIONTYPE LT " + 
               " WHERE T.STOCKROOM_ID = ? " +
               "      AND LT.LOCATIONTYPE_ID = T.LOCATIONTYPE_ID ";
           // The code filter adds two placeholders, or three when the inventory scan module is
           // present. The setString calls below must match that count.
           if (locationOverflowPick) {
                sqlStatement = sqlStatement + "AND (LT.CODE = ? " + 
                    " OR LT.CODE = ? " + (hasModuleStockInventoryScan ? " OR LT.CODE = ? " : " ") + ")";
           }
           stmt = con.prepareStatement(sqlStatement);
           int idx = 1;
           // The language ID is bound first because the description subselect comes before the
           // WHERE clause in the statement.
           stmt.setLong(idx++, this.getSession().getCurrentLanguage().getID());
           stmt.setLong(idx++, stockroomID);
           if (locationOverflowPick) {
               stmt.setString(idx++, "OVERFLOW");
               stmt.setString(idx++, "PICK");
               if (hasModuleStockInventoryScan) {
                    stmt.setString(idx++, "INSPECT");
               }
           }
           rs = stmt.executeQuery();
           al = new ArrayList<LocationType>(rs.getFetchSize());
           LocationType lts = null;
           while (rs.next()) {
               idx = 1;
                   lts = new LocationType();
                   lts.setID(rs.getLong(idx++));
                   lts.setCode(rs.getString(idx++));
                   lts.setFactoryDescription(rs.getString(idx++));
                   // Only the current language's description is loaded. The subselect yields null
                   // when no description exists in that language.
                   lts.addDescription(new DescriptionObject('X', this.getSession().getCurrentLanguage(), rs.getString(idx++)));
                   al.add(lts);
           }
       } catch (Exception e) {
           ExceptionHandlerServer.handle(e);
       } finally {
           DbUtils.close(rs, stmt);
       }
       return al;
   }
    
   @Override
   public boolean existDefectItemsInStock(Transaction trans, long stockRoomID) throws ServerArchipelException { 
       
       Connection con = trans.getConnection();
       PreparedStatement stmt = null;
       ResultSet rs = null;

       // A stockroom counts as holding defect items only if some defect-grade row has a non-zero
       // total of unique, modified-unique and non-unique quantity.
       String sqlStatement = "SELECT * " +
           "FROM STOCKDEFINITIONPERITEM A, STOCKRESERVATIONPERGRADE B, STOCKQUANTITY C," + 
           "QUALITYGRADE Q " +
           "WHERE A.STOCKROOM_ID = ? " +
           "AND A.STOCKDEFINITIONPERITEM_ID = B.STOCKDEFINITIONPERITEM_ID " +
           "AND B.STOCKRESERVATIONPERGRADE_ID = C.STOCKRESERVATIONPERGRADE_ID " +
           "AND B.QUALITYGRADE_ID = Q.QUALITYGRADE_ID " +
           "AND UPPER(Q.DEFECTITEM) = 'Y' " +
           "AND C.QTYUNIQUE + C.QTYUNIQUEWITHMODIFICATIONS + B.QTYNONUNIQUE <> 0 ";

       try {

           stmt = con.prepareStatement(sqlStatement);
           stmt.setLong(1, stockRoomID);

           rs = stmt.executeQuery();
           
           // One matching row is enough, so the remaining rows are not read.
           if (!rs.next()) {
               return false;
           }
           else {
               return true;
           }

       } catch (Exception e) {
           // An error answers true, so callers act as if defect stock exists.
           ExceptionHandlerServer.handle(e);
           // Return a default value
           return true;
       } finally {
           DbUtils.close(rs, stmt);
       }
   }
   
   
    /**
     * Check if deleting this item is safe.
     *
     * @return boolean can delete
     */
    @Override
    public boolean canDeleteStockRoomLocationType(Transaction trans, long stockRoomID, long locationTypeID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "SELECT A.STOCKROOM_ID " +
                "FROM STOCKROOMLOCATION A " + 
                "WHERE A.STOCKROOM_ID = ? AND A.LOCATIONTYPE_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stockRoomID);
            stmt.setLong(2, locationTypeID);
            rs = stmt.executeQuery();
            // Any location of this type in the stockroom blocks deletion.
            if (rs.next()) {
                // already in use
                return false;
            }
            rs.close();
            stmt.close();

        } catch (Exception e) {
            // An error answers true, so the deletion is allowed to proceed.
            ExceptionHandlerServer.handle(e);
            // Return a default value: we should not be here
            return true;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return true;
    }

   /**
    * @blfMethod Get all StockRooms by priorities
   */
   @Override
   public ArrayList getAllStockRoomsByPriorities(Transaction trans, SelectionCriteria sc, BusinessUnit bu,
                                                 boolean justFirstRecord) throws
       ServerArchipelException {
       Connection con = trans.getConnection();
       PreparedStatement stmt = null;
       ResultSet rs = null;
       ArrayList al = null;
       // A null business unit gives 0, which leaves the query unfiltered across all business
       // units.
       long idBU = (bu != null) ? bu.getID() : 0;
       try {
           String sqlStatement = " SELECT A.STOCKROOM_ID,A.CODE,A.NAME,A.MANAGEDBYBU_ID,A.RESPONSIBLEEMPLOYEE_ID, A.REMARK, A.SERVICETOOTHERBU," +
               "A.VOLUMECHECK,A.SERVICEGARMENT,A.SERVICENONGARMENT,A.SERVICEEMBLEM,A.SERVICEDISPOSIBLE, A.SYSTEMUSER_ID,A.TIMESTAMP," +
               "B.DESCRIPTION, C.NAME," +
               "A.PASSWORDAPPROVEPO,A.PASSWORDAPPROVEWO, A.DELIVERYADDRESS_ID,  " +
               "A.USEGRADECATEGORYDEFECT ,A.INTERNALSUPPLIER, A.INTERNALCUSTOMER, " +
               "A.REGISTERPICKINGFROMSTOCK, A.REGISTERPICKINGFORWORKORDER, A.REGISTERPICKINGFORGENERALPOOL, " +
               "A.REGISTERPICKINGFORCUSTOMERPOOL, A.REGISTERPICKINGFORSALESNOTE, A.REGISTERPICKINGFORSTOCKDELIVER, " +
               "A.REGISTERPICKINGFORMOUNTING, A.CREATEPICKLISTPERAREA,  " +
               "A.PICKGROUPMINBATCHQTY, A.PICKGROUPMAXBATCHQTY, D.PRIORITY  " +
               "FROM STOCKROOM A, BUSINESSUNIT B, EMPLOYEE C, STOCKROOMSSERVICINGBU D  " +
               "WHERE A.MANAGEDBYBU_ID = B.BUSINESSUNIT_ID  " +
               "AND A.RESPONSIBLEEMPLOYEE_ID = C.EMPLOYEE_ID  " +
               "AND A.STOCKROOM_ID = D.STOCKROOM_ID  " +
               "AND B.BUSINESSUNIT_ID = D.BUSINESSUNIT_ID ";

           if (idBU > 0) {
               // The ID is appended as a numeric literal rather than a placeholder, and only when
               // positive.
               sqlStatement += " AND B.BUSINESSUNIT_ID = " + idBU;
           }

           // Rows come back in ascending priority, so with justFirstRecord the result holds the
           // stockroom with the lowest priority value.
           sqlStatement += " ORDER BY D.PRIORITY";
           stmt = con.prepareStatement(sqlStatement);
           rs = stmt.executeQuery();
           al = new ArrayList<StockRoom>(rs.getFetchSize());
           while (rs.next()) {
               long id = rs.getLong(1);
               int index = 1;
               // Column 1 was already read as the ID, so the index starts at column 2.
               index++;
               StockRoom stockroom = new StockRoom(id);
               stockroom.setCode(rs.getString(index++));
               stockroom.setName(rs.getString(index++));
               long managedByBuID = rs.getLong(index++);
               // wasNull tells a SQL NULL apart from an ID of 0. NULL leaves no business unit on
               // the stockroom.
               if (rs.wasNull()) {
                   stockroom.setManagedByBU(null);
               } else {
                   stockroom.setManagedByBU(new BusinessUnit(managedByBuID));
               }
               long responsibleEmployeeID = rs.getLong(index++);
               if (rs.wasNull()) {
                   stockroom.setResponsibleEmployee(null);
               } else {
                   stockroom.setResponsibleEmployee(new Employee(
                       responsibleEmployeeID));
               }
               stockroom.setRemark(rs.getString(index++));
               stockroom.setServiceToOtherBU("Y".equals(rs.getString(index++)));
               stockroom.setVolumeCheck("Y".equals(rs.getString(index++)));
               stockroom.setServiceGarment("Y".equals(rs.getString(index++)));
               stockroom.setServiceNonGarment("Y".equals(rs.getString(index++)));
               stockroom.setServiceEmblem("Y".equals(rs.getString(index++)));
               stockroom.setServiceDisposible("Y".equals(rs.getString(index++)));
               stockroom.setSystemUserID(rs.getLong(index++));
               stockroom.setTimestamp(rs.getTimestamp(index++));
               // The inner joins with BUSINESSUNIT and EMPLOYEE keep only rows whose managing unit
               // and responsible employee exist. This column order must match the SELECT list.
               stockroom.getManagedByBU().setDescription(rs.getString(index++));
               stockroom.getResponsibleEmployee().setName(rs.getString(index++));
               stockroom.setPasswordApprovePo(rs.getString(index++));
               stockroom.setPasswordApproveWo(rs.getString(index++));
               // The address is built from the raw ID. A NULL column reads as 0.
               stockroom.setDeliveryAddress(new Address(rs.getLong(index++)));
               // These flags compare case-insensitively, so 'y' also counts as true. Null or any
               // other value is false.
               stockroom.setUseGradecategoryDefect("Y".equalsIgnoreCase(rs.getString(index++)));
               stockroom.setInternalSupplier("Y".equalsIgnoreCase(rs.getString(index++)));
               stockroom.setInternalCustomer("Y".equalsIgnoreCase(rs.getString(index++)));
               stockroom.setRegisterPickingFromStock("Y".equalsIgnoreCase(rs.getString(index++)));
               stockroom.setRegisterPickingForWorkorder("Y".equalsIgnoreCase(rs.getString(index++)));
               stockroom.setRegisterPickingForGeneralPool("Y".equalsIgnoreCase(rs.getString(index++)));
               stockroom.setRegisterPickingForCustomerPool("Y".equalsIgnoreCase(rs.getString(index++)));
               stockroom.setRegisterPickingForSalesNote("Y".equalsIgnoreCase(rs.getString(index++)));
               stockroom.setRegisterPickingForStockDeliver("Y".equalsIgnoreCase(rs.getString(index++)));
               stockroom.setRegisterPickingForMounting("Y".equalsIgnoreCase(rs.getString(index++)));
               stockroom.setCreatePickListPerArea(rs.getInt(index++));
               stockroom.setPickGroupMinBatchQty(rs.getInt(index++));
               stockroom.setPickGroupMaxBatchQty(rs.getInt(index++));

               stockroom.setPriorityPerBu(rs.getInt(index++));

               // One extra address lookup runs per stockroom, in the same transaction.
               pdAddress.loadInfo(trans, stockroom.getDeliveryAddress());
               al.add(stockroom);

               // The break comes after the add, so the list holds at most one stockroom.
               if (justFirstRecord) {
                   break;
               }

           }
       } catch (Exception e) {
           // After an error the handler runs. The return is then null if the failure came before
           // the list was created, otherwise whatever rows were already added.
           ExceptionHandlerServer.handle(e);
       } finally {
           DbUtils.close(rs, stmt);
       }
       return al;
   }

   @Override
   public long getTransitInOut(Transaction trans, long stockRoomID, long customerRelatedID, long productID, long sizeID, long qualityGradeID, boolean newItem, boolean in, int unique, boolean defectItem) throws
       ServerArchipelException { // in = true then qty in transit for this item TO this stockroom
                                 // in = false then qty in transit for this item FROM this stockroom
       Connection con = trans.getConnection();
       PreparedStatement stmt = null;
       ResultSet rs = null;
       try {
           // Each line's transit quantity is shipped minus accepted minus rejected. For example,
           // 10 shipped, 6 accepted and 1 rejected leaves 3 in transit. SUM over no matching rows
           // yields SQL NULL.
           String sqlStatement = " SELECT SUM(STL.QTYSHIPPED - STL.QTYACCEPTED - STL.QTYREJECTED) " +
               " FROM STOCKTRANSFERLINE STL, STOCKTRANSFERHEADER STH, QUALITYGRADE QG " +
               " WHERE STL.STOCKTRANSFERHEADER_ID = STH.STOCKTRANSFERHEADER_ID " +
               " AND STL.QUALITYGRADE_ID = QG.QUALITYGRADE_ID ";
           // Only 0 and 2 filter on UNIQUELYCODED. Any other value, such as 1, counts lines of
           // both kinds. The value is appended as a literal, so it takes no placeholder and does
           // not shift the parameter order.
           if ((unique == 2) || (unique == 0)) {
               sqlStatement += " AND STL.UNIQUELYCODED =  " + unique;
           }
           // With in true the stockroom is the target of the transfer, with in false it is the
           // source. Either way it is the first placeholder.
           if (in) {
               sqlStatement += " AND STH.TARGETSTOCKROOM_ID = ? ";
           } else {
               sqlStatement += " AND STH.SOURCESTOCKROOM_ID = ? ";
           }
           // Customer, size and quality grade filter only when their ID is positive. A value of 0
           // means any.
           if (customerRelatedID > 0) {
               sqlStatement += " AND STL.CUSTOMER_LINK_ID = ? ";
           }
           if (sizeID > 0) {
               sqlStatement += " AND STL.SIZEDEFINITION_LINK_ID = ? ";
           }
           sqlStatement += " AND STL.PRODUCT_LINK_ID = ? ";
           if (qualityGradeID > 0) {
               sqlStatement += " AND STL.QUALITYGRADE_ID = ? ";
           }
           sqlStatement += " AND QG.NEWGARMENT = ? AND QG.DEFECTITEM = ? ";
           stmt = con.prepareStatement(sqlStatement);
           int i = 1;
           // Parameters must be bound in the same order the clauses were appended: stockroom,
           // customer, size, product, grade, new flag, defect flag.
           stmt.setLong(i++, stockRoomID);
           if (customerRelatedID > 0) {
               stmt.setLong(i++, customerRelatedID);
           }
           if (sizeID > 0) {
               stmt.setLong(i++, sizeID);
           }
           stmt.setLong(i++, productID);
           if (qualityGradeID > 0) {
               stmt.setLong(i++, qualityGradeID);
           }
           stmt.setString(i++, (newItem) ? "Y" : "N");
           stmt.setString(i++, (defectItem) ? "Y" : "N");
           rs = stmt.executeQuery();
           long sum = 0;

           // The aggregate returns one row even when nothing matches. getLong reads a NULL sum as
           // 0, so no transit gives 0.
           if (rs.next()) {
               rs.getString(1);
               sum = rs.getLong(1);
           }

           return sum;

       } catch (Exception e) {
           ExceptionHandlerServer.handle(e);
           // Return a default value: we should not be here
           return 0;
       } 
       finally {
           DbUtils.close(rs, stmt);
       }
   }
    
    
    
  /**
    * @blfTransactionNeeded
    * @blfMethod Get the product value of an array of products, without determining the valuation method
    *
    * @param trans the transaction
    * @param prodList the array with products
    * @param defaultSupplierID the default supplier
    *
    * @return the product value
    */
   @Override
   public StockValueDTO getProductValue(Transaction trans, ArrayList prodList, long defaultSupplierID) throws ServerArchipelException {
        // This delegates with false as the final argument.
        return getProductValue(trans, prodList, defaultSupplierID, false);
    }    
    
    
    
}
