package obvatia.dal.delivery;
import obvatia.bl.customer.ProductConversionCPL;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.product.WebOrderLine;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDDeliveryVariations extends PersistenceDelegate<DeliveryVariations> implements IPDDeliveryVariations {

   @Override
   public ArrayList<DeliveryVariations> getNotProcessedDeliveryVariationsForConversion(Transaction trans, long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID, Date deliveryDate)
         throws ServerArchipelException {

      // The connection belongs to the transaction and is never closed here. Only the result set
      // and statement are released in finally.
      Connection con = trans.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      String sqlStatement = null;
      ArrayList<DeliveryVariations> result = new ArrayList<DeliveryVariations>();
      int idx = 1;

      try {
         sqlStatement = 
               " select dv.deliveryvariations_id, dv.origin, dv.deliverydate, dv.amount, dv.reference, dv.updaterentqty, dv.adjustmentreason_id, dv.reasoncode_id, dv.addtoexistingpn,\n"
                     + " \t\t\t dv.productconversioncpl_id, dv.causenote_id, dv.chargestartdate, dv.enddate, dv.fixedamount, dv.weborderline_id \n"
                     + "   from deliveryvariations dv\n" + "  where dv.processed = ?\n" + "    and (dv.updaterentqty <> ? or dv.amount > ?)\n"
                     + "    and dv.deliverydate >= ?\n" + "    and dv.distributionpoint_id = ?\n" + "     and dv.product_id = ?\n" + "    and dv.sizedefinition_id = ?\n"
                     + "    and dv.finishingmethod_id = ?\n";

         stmt = con.prepareStatement(sqlStatement);

         idx = 1;
         // The first three binds filter to processed = 'N' and rows that either have updaterentqty
         // other than 'Y' or a positive amount. So a row with updaterentqty 'Y' and amount 0 or
         // below is left out.
         stmt.setString(idx++, "N");
         stmt.setString(idx++, "Y");
         stmt.setInt(idx++, 0);
         stmt.setDate(idx++, deliveryDate);
         stmt.setLong(idx++, distributionPointID);
         stmt.setLong(idx++, productID);
         stmt.setLong(idx++, sizeDefinitionID);
         stmt.setLong(idx++, finishingMethodID);
         
         rs = stmt.executeQuery();
         while(rs.next()) {
            // Columns are read by position, so this order must match the select list exactly.
            // Adding or moving a column in the SQL shifts every read after it.
            idx = 1;
            DeliveryVariations dv = new DeliveryVariations(rs.getLong(idx++));
            dv.setOrigin(rs.getInt(idx++));
            dv.setDeliveryDate(rs.getDate(idx++));
            dv.setAmount(rs.getInt(idx++));
            dv.setReference(rs.getString(idx++));
            // The Y/N columns map to true only for "Y". Any other value, including NULL, maps to
            // false.
            dv.setUpdateRentQty("Y".equals(rs.getString(idx++)));
            // getLong returns 0 for a SQL NULL, so wasNull is checked right after each read. A
            // NULL foreign key leaves the reference unset instead of creating an object with ID 0.
            long id = rs.getLong(idx++);
            if (!rs.wasNull())
               dv.setAdjustmentReason(new ReasonCode(id));
            id = rs.getLong(idx++);
            if (!rs.wasNull())
               dv.setReasonCode(new ReasonCode(id));
            dv.setAddToExistingPN("Y".equals(rs.getString(idx++)));
            id = rs.getLong(idx++);
            if (!rs.wasNull())
               dv.setProductConversionCPL(new ProductConversionCPL(id));
            id = rs.getLong(idx++);
            if (!rs.wasNull())
               dv.setCauseNote(new PackingNote(id));
            dv.setChargeStartDate(rs.getDate(idx++));
            dv.setEndDate(rs.getDate(idx++));
            dv.setFixedAmount("Y".equals(rs.getString(idx++)));
            id = rs.getLong(idx++);
            if (!rs.wasNull())
               dv.setWebOrderLine(new WebOrderLine(id));
            result.add(dv);
         }
      } catch(Exception ex) {
         // The handler is expected to rethrow as ServerArchipelException. If it returns instead,
         // the caller gets the rows read before the failure.
         ExceptionHandlerServer.handle(ex);
     } finally { DbUtils.close(rs, stmt); }

      return result;
   }

 
   @Override
   public void deleteDeliveryVariations(Transaction trans, long cleanroomBatchID) throws ServerArchipelException {

      Connection con = trans.getConnection();
      PreparedStatement stmt = null;


      try {
         // Removes every variation for the given cleanroom batch. Nothing is committed here; that
         // is left to the transaction's owner.
         String sqlStatement = " DELETE FROM DELIVERYVARIATIONS DV  where DV.CLEANROOMBATCH_ID = ?";
         stmt = con.prepareStatement(sqlStatement);

         stmt.setLong(1, cleanroomBatchID);

         stmt.executeUpdate();
      } catch(Exception e) {
         ExceptionHandlerServer.handle(e);
      } finally {DbUtils.close(stmt); }

   }

   @Override
   public Date getOldestNegativeDeliveryVariationDate(Transaction trans, long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID,
         Date deliveryDate) throws ServerArchipelException {

      Connection con = trans.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      Date oldestNegativeDVDate = null;  


      try {
         String sqlStatement = 
                  " select min(DV.DELIVERYDATE) \n"
                  + "  from DELIVERYVARIATIONS DV \n"
                  + " where DV.PROCESSED = ? \n"
                  + "   and DV.DELIVERYDATE < ? \n"
                  + "   and DV.DISTRIBUTIONPOINT_ID = ? \n"
                  + "   and DV.PRODUCT_ID = ? \n"
                  + "   and DV.SIZEDEFINITION_ID = ? \n"
                  + "   and DV.FINISHINGMETHOD_ID = ? \n"
                  + "   and DV.AMOUNT < 0";
  
         stmt = con.prepareStatement(sqlStatement);


         int index = 1;
         stmt.setString(index++, "N");
         // Only unprocessed negative variations strictly before deliveryDate count. The query
         // above works the opposite way and takes dates on or after deliveryDate.
         stmt.setDate(index++, deliveryDate);
         stmt.setLong(index++, distributionPointID);
         stmt.setLong(index++, productID);
         stmt.setLong(index++, sizeDefinitionID);
         stmt.setLong(index++, finishingMethodID);         
   
         rs = stmt.executeQuery();


         // MIN always returns exactly one row, and with no matching rows its value is NULL. In
         // that case the method returns null rather than a date.
         if(rs.next())
            oldestNegativeDVDate = rs.getDate(1);

      } catch(Exception e) {
         ExceptionHandlerServer.handle(e);
      } finally { DbUtils.close(rs, stmt); }

      return oldestNegativeDVDate;
   }

   @Override
   public long getAllDVAmountInInterval(Transaction trans, long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID, Date fromDate,
         Date toDate) throws ServerArchipelException {

      Connection con = trans.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      long amount = 0;
      
      try {
         String sqlStatement = 
               " select sum(DV.AMOUNT) \n" 
               + "   from DELIVERYVARIATIONS DV \n"
               + "  where DV.DELIVERYDATE < ? \n"
               + "    and DV.DELIVERYDATE >= ? \n" 
               + "    and DV.PROCESSED = ? \n" 
               + "    and DV.PRODUCT_ID = ? \n" 
               + "    and DV.SIZEDEFINITION_ID = ? \n" 
               + "    and DV.FINISHINGMETHOD_ID = ? \n"
               + "    and DV.DISTRIBUTIONPOINT_ID = ? ";

         stmt = con.prepareStatement(sqlStatement);

         // Parameters are bound in placeholder order, so toDate is bound first for the upper bound
         // and fromDate second. The interval is half-open: fromDate is included and toDate is
         // excluded.
         int index = 1;
         stmt.setDate(index++, toDate);
         stmt.setDate(index++, fromDate);
         stmt.setString(index++, "N");
         stmt.setLong(index++, productID);
         stmt.setLong(index++, sizeDefinitionID);
         stmt.setLong(index++, finishingMethodID);
         stmt.setLong(index++, distributionPointID);

         rs = stmt.executeQuery();

         // SUM over zero matching rows gives SQL NULL, and getLong turns that into 0. An empty
         // interval therefore returns 0, the same as a zero total.
         if(rs.next())
            amount = rs.getLong(1);

      } catch(Exception e) {
         ExceptionHandlerServer.handle(e);
      } finally { DbUtils.close(rs, stmt); }


      return amount;
   }

   @Override
   public boolean doPackingNotesHaveDeliveryVariations(Transaction trans, List<Long> pnIDs) throws ServerArchipelException {

      // An empty list would build "IN()", which is not valid SQL, so it returns false without
      // querying.
      if(pnIDs.isEmpty())
         return false;

      Connection con = trans.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      // Starts true and turns false only when the query returns no row. If the query throws and
      // the handler returns, the method still reports true.
      boolean result = true;

      try {
         String sql = "SELECT 1 FROM deliveryvariations dv WHERE dv.packingnote_id IN(";
         StringBuffer sb = new StringBuffer(sql);
         pnIDs.stream().forEach(i -> sb.append("?,"));
         // Drops the trailing comma from the last placeholder, so three IDs give "IN(?,?,?)". It
         // is only reached with a non-empty list, so there is always a comma to remove.
         sb.setLength(sb.length()-1);
         sb.append(")");
         sql = sb.toString();

         stmt = con.prepareStatement(sql);

         int idx = 1;
         for(Long pnID : pnIDs) {
            stmt.setLong(idx++, pnID);
         }
         rs = stmt.executeQuery();

         if(!rs.next())
            result = false;


      } catch(Exception e) {
         ExceptionHandlerServer.handle(e);
      } finally { DbUtils.close(rs, stmt); }

      return result;
   }



}
