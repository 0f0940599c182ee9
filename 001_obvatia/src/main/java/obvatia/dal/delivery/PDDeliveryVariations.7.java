package obvatia.dal.delivery;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public class PDDeliveryVariations extends PersistenceDelegate<DeliveryVariations> implements IPDDeliveryVariations {


  private IPDProduct pdProduct;
  private IPDSizeDefinition pdSizeDefinition;
  private IPDFinishingMethod pdFinishingMethod;
  private IPDPackingNote pdPackingNote;
  private IPDReasonCode pdReasonCode;
  private IPDBusinessUnit pdBusinessUnit;

  @Override
  public void loadDetails(Transaction trans, DeliveryVariations obj) throws ServerArchipelException {

    DeliveryVariations dv = (DeliveryVariations) obj;

    pdProduct.loadInfo(trans, dv.getProduct());
    pdSizeDefinition.loadInfo(trans, dv.getSizeDefinition());
    pdFinishingMethod.loadInfo(trans, dv.getFinishingMethod());
    // A cause note is optional, so only one that is present is loaded. The product, size and
    // finishing method are assumed to be present.
    if ((dv.getCauseNote() != null))
      pdPackingNote.loadInfo(trans, dv.getCauseNote());

    //check if load price info
    boolean isDvShowPriceInfo = false;
    // If reading the setting fails, it counts as false and no price info is loaded.
    try {
      isDvShowPriceInfo = AppServer.getBooleanSettingValue("DVSHOWPRICEINFO");
    } catch (Exception e) {
    }

    //load price info
    if (isDvShowPriceInfo)
      loadPrice(trans, dv);

    if (dv.getReasonCode() != null)
      pdReasonCode.loadInfo(trans, dv.getReasonCode());

    // The reason code and the adjustment reason are each loaded through the same reason-code
    // delegate when present.
    if (dv.getAdjustmentReason() != null)
      pdReasonCode.loadInfo(trans, dv.getAdjustmentReason());
  }

  @Override
  public ArrayList getDeliveryVariationsAmount(Transaction trans, long distributionPointID, java.sql.Date date, boolean onlySoilCounts,
                                               long processingBusinessUnitID, long internalBusinessUnitId, boolean hasInternalCalc, long processingPlantDepartmentID,
                                               long internalPlantDepartmentId, boolean calledFromScansAndCountsDialog, boolean showAllInOutscanSortBatch, long productID,
                                               long sizeID, long finishingMethodID, long cleanroomBatchID) throws ServerArchipelException {

    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList all = new ArrayList();

    try {
      String sqlStatement;

      long internalPlantId = -1;
      long processingPlantID = -1;

      // Plant ids are only looked up for the scans and counts dialog. Otherwise they stay -1 and
      // no plant placeholder is bound.
      if ( calledFromScansAndCountsDialog ) {
        processingPlantID   = pdBusinessUnit.getPlantIdForBusinessUnitId(trans, processingBusinessUnitID);
        internalPlantId     = hasInternalCalc ? pdBusinessUnit.getPlantIdForBusinessUnitId(trans, internalBusinessUnitId) : -1;
      }

      sqlStatement =
              "select a.deliveryvariations_id, a.amount, a.origin, a.adjustmentreason_id \n" +
                      "from deliveryvariations a " + (isOracleServer() ? "" : " with (holdlock,rowlock) ") + "\n" +
                      "where a.distributionpoint_id = ? \n" +
                      "      and nvl(a.packingnote_id, 0) = 0 \n" +
                      "      and a.Processed = 'N' \n" +
                      "      and a.deliverydate <= ? \n";

      if ( onlySoilCounts ) //only for soil counts
        sqlStatement += "      and a.origin = " + 1 + " \n";
      else
        sqlStatement += (!calledFromScansAndCountsDialog && showAllInOutscanSortBatch ?
                        "      and a.origin BETWEEN 2 and 8"
                        : "      and a.origin IN (5, 7)") + " \n" +
                        // skip negative amounts that update the rental quantity
                        "      and not ( a.Amount < 0 AND a.UpdateRentQty = 'Y') \n";

      sqlStatement +=  "      and a.product_id = ? \n" +
                       "      and a.sizedefinition_id = ? \n" +
                       "      and a.finishingmethod_id = ? \n";

      // Only a positive batch id gets a placeholder. Zero or a negative id selects rows without a
      // cleanroom batch.
      if (cleanroomBatchID > 0) {
        sqlStatement +=  "\tand a.cleanroombatch_id = ? \n";
      }
      else {
        sqlStatement +=  "\tand a.cleanroombatch_id is null \n";
      }

      // Exactly one plant placeholder is added in this branch. It takes the department id when one
      // is given (greater than 0), otherwise the plant id. The binding below must pick the same
      // branch.
      if ( calledFromScansAndCountsDialog ) {
        if ( hasInternalCalc ) {
          if ( internalPlantDepartmentId > 0L ) {
            sqlStatement += "      and a.plantdepartment_id = ? \n";
          }
          else {
            // With no internal department id, rows are matched by the plant that owns their
            // department, so internalPlantId must have been resolved above.
            sqlStatement += "      AND ? = (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = a.plantdepartment_id) \n";
          }
        }
        else {
          if ( processingPlantDepartmentID > 0L ) {
            // Without internal calculation, rows with no plant department (null or 0) also match,
            // as well as rows of the given department.
            sqlStatement += "      and (NVL(a.plantdepartment_id, 0) = 0 OR a.plantdepartment_id = ?) \n";
          }
          else {
            sqlStatement += "      AND (NVL(a.plantdepartment_id, 0) = 0 OR (? = (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = a.plantdepartment_id)) ) \n";
          }
        }

        sqlStatement += "      and EXISTS (SELECT ca.processbusinessunit_id \n" +
                        "                  FROM customeractivities ca, distributionpoint dp, department d, productgroup pg, product p \n" +
                        "                  WHERE a.distributionpoint_id = dp.distributionpoint_id \n" +
                        "                        AND dp.department_id = d.department_id \n" +
                        "                        AND d.customer_id = ca.customer_id \n" +
                        "                        AND a.product_id = p.product_id \n" +
                        "                        AND p.productgroup_id = pg.productgroup_id \n" +
                        "                        AND d.customer_id = ca.customer_id \n" +
                        "                        AND pg.activity_id = ca.activity_id \n" +
                        "                        AND ca.processbusinessunit_id = ? \n";

        if ( hasInternalCalc )
          sqlStatement += "                        AND ca.internalprocessingbu_id = ? \n";

        sqlStatement += "                   ) \n";
      }

      sqlStatement += "" +
                      (isOracleServer() ? " for update" : "");

      // Placeholders are bound in the order they appear in the SQL: distribution point, date,
      // product, size, finishing method, then the optional cleanroom batch, then the plant filter
      // and business units. Any new condition added above must be bound here at the same position.
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++, distributionPointID);
      stmt.setDate(idx++, date);
      stmt.setLong(idx++, productID);
      stmt.setLong(idx++, sizeID);
      stmt.setLong(idx++, finishingMethodID);

      if (cleanroomBatchID > 0) {
        stmt.setLong(idx++, cleanroomBatchID);
      }

      if ( calledFromScansAndCountsDialog ) {
        if ( hasInternalCalc ) {
          if ( internalPlantDepartmentId > 0L ) {
            stmt.setLong(idx++, internalPlantDepartmentId);
          }
          else {
            stmt.setLong(idx++, internalPlantId);
          }
        }
        else {
          if ( processingPlantDepartmentID > 0L )
            stmt.setLong(idx++, processingPlantDepartmentID);
          else
            stmt.setLong(idx++, processingPlantID);
        }

        stmt.setLong(idx++, processingBusinessUnitID);
        if ( hasInternalCalc )
          stmt.setLong(idx++, internalBusinessUnitId);
      }

      rs = stmt.executeQuery();

      DeliveryVariations dv = null;
      while (rs.next()) {
        int columnIdx = 1;
        dv = new DeliveryVariations(rs.getLong(columnIdx++));
        dv.setAmount(rs.getInt(columnIdx++));
        dv.setOrigin(rs.getInt(columnIdx++));
        long idRC = rs.getLong(columnIdx++);

        // A null adjustmentreason_id reads as 0 from getLong, so wasNull is what tells "no reason"
        // apart from an id.
        if (rs.wasNull())
          dv.setAdjustmentReason(null);
        else
          dv.setAdjustmentReason(new ReasonCode(idRC));

        all.add(dv);
      }
    }
    catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    }
    finally {
      DbUtils.close(rs, stmt);
    }

    return all;
  }

  @Override
  public void updateSoilCounts(Transaction trans, ArrayList soilCounts) throws ServerArchipelException {

    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    SelectionCriteria sc = new SelectionCriteria();

    try {
      String sqlStatement;

      sqlStatement =
              "update deliveryvariations " +
                      "set packingnote_id = ?, processed = 'Y', systemuser_id = ?, timestamp = ? " +
                      "where deliveryvariations_id = ? ";

      stmt = con.prepareStatement(sqlStatement);
      DeliveryVariations dv = null;
      Iterator it = soilCounts.iterator();

      while (it.hasNext()) {
        dv = (DeliveryVariations) it.next();

        // Rows with no assigned packing note (id 0 or below) are left unprocessed.
        if (dv.getPackingNote().getID() <= 0)
          continue;

        // Finds the amount of a row that has the same unique-index values as this one but already
        // belongs to the target packing note. The packing note id is concatenated into the SQL, so
        // there is no space before "and". This relies on the id being a plain number.
        String sql = " select dv1.amount from deliveryvariations dv1\n" +
                "where exists (\n" +
                "select 1 from  deliveryvariations dv2 where  dv1.DISTRIBUTIONPOINT_ID=dv2.DISTRIBUTIONPOINT_ID and dv1.PRODUCT_ID=dv2.PRODUCT_ID and dv1.SIZEDEFINITION_ID=dv2.SIZEDEFINITION_ID and dv1.FINISHINGMETHOD_ID=dv2.FINISHINGMETHOD_ID and dv2.PACKINGNOTE_ID= " + dv.getPackingNote().getID()+
                "and dv1.DELIVERYDATE=dv2.DELIVERYDATE " +
                "and dv1.ORIGIN=dv2.ORIGIN " +
                "and nvl(dv1.CAUSENOTE_ID, 0 )=nvl(dv2.CAUSENOTE_ID, 0 ) " +
                "and dv1.UPDATERENTQTY=dv2.UPDATERENTQTY " +
                "and dv1.SOILCOUNTSUBTYPE=dv2.SOILCOUNTSUBTYPE " +
                "and nvl(dv1.WEBORDERLINE_ID, 0 )=nvl(dv2.WEBORDERLINE_ID, 0 ) " +
                "and nvl(dv1.REFERENCE, 0 )=nvl(dv2.REFERENCE, 0 ) " +
                "and nvl(dv1.ADJUSTMENTREASON_ID, 0 )=nvl(dv2.ADJUSTMENTREASON_ID, 0 ) " +
                "and nvl(dv1.REASONCODE_ID, 0 )=nvl(dv2.REASONCODE_ID, 0 ) " +
                ") ";

        sc = new SelectionCriteria();
        // Restricts dv1 to the row being processed, so at most this row's own duplicate amount is
        // returned.
        sc.addCondition("dv1.deliveryvariations_id", 1, dv.getID(), 9);
        // A missing or non-numeric result counts as 0, which means there is no duplicate.
        int amountOfDuplicateRecord = ABSUtil.toInt(selectOneColumnGeneric(trans,sql,sc), 0);

        stmt.setLong(1, dv.getPackingNote().getID());
        stmt.setLong(2, trans.getSysUserID());
        stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
        stmt.setLong(4, dv.getID());

        // Setting the packing note directly would create a second row with the same unique-index
        // values. Instead the amount is merged into the existing row and this row is deleted. For
        // example, an existing amount of 3 plus a matched amount of 2 gives 5.
        if (amountOfDuplicateRecord > 0) {

          DeliveryVariations dv1 = new DeliveryVariations(dv.getID());
          loadInfo(trans,dv1);

          DeliveryVariations dv2 = getDeliveryVariationsByUniqueIndex(trans
              ,dv1.getDistributionPoint().getID()
              ,dv1.getProduct().getID()
              ,dv1.getSizeDefinition().getID()
              ,dv1.getFinishingMethod().getID()
              ,dv.getPackingNote().getID()
              ,true
              ,dv1.getDeliveryDate()
              ,dv1.getOrigin()
              ,dv1.getCauseNote() != null ? dv1.getCauseNote().getID() : -1
              ,dv1.isUpdateRentQty()
              ,dv1.getSoilCountSubType()
              ,dv1.getReference()
              ,dv1.getWebOrderLine() != null ? dv1.getWebOrderLine().getID() : -1
              ,dv1.getID()
              ,dv1.getReasonCode() != null ? dv1.getReasonCode().getID() : -1
              ,dv1.getAdjustmentReason() != null ? dv1.getAdjustmentReason().getID() : -1
          );

          // If no target row is found, nothing changes and this row stays unprocessed.
          if (dv2 != null) {
            remove(trans,dv.getID()); //delete PK
            dv2.setAmount(dv2.getAmount() + amountOfDuplicateRecord);
            store(trans,dv2);
          }
        }
        else {
          stmt.executeUpdate();
        }
      }
    }
    catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    }
    finally {
      DbUtils.close(stmt);
    }
  }

  @Override
  public void updateForImportOrdersTVNO(Transaction trans, long distribPointID, long productID, long sizeID, long finMethodID) throws ServerArchipelException {

    Connection con = trans.getConnection();
    PreparedStatement stmt = null;

    try {
      String sqlStatement;

      // These origins are never marked processed by this update.
      String strOrigins = " ( 1 , 3 , 6 , 7 ) ";

      sqlStatement =
              " update deliveryvariations \n" +
              "  set processed = 'Y', systemuser_id = ?, timestamp = ? \n" +
              "  where distributionpoint_id = ? \n" +
              "       and product_id = ? \n" +
              "       and sizedefinition_id = ? \n" +
              "       and finishingmethod_id = ? \n" +
              "       and origin not in " + strOrigins + " \n " +
              "      and processed = 'N' ";

      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;

      stmt.setLong(idx++, trans.getSysUserID());
      stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
      stmt.setLong(idx++, distribPointID);
      stmt.setLong(idx++, productID);
      stmt.setLong(idx++, sizeID);
      stmt.setLong(idx++, finMethodID);
      stmt.executeUpdate();
    }
    catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    }
    finally {
      DbUtils.close(stmt);
    }
  }

  @Override
  public void updateDeliveryVariationsForWebOrder(Transaction trans, long custAllocMethod, long webOrderID) throws ServerArchipelException {

    Connection con = trans.getConnection();
    PreparedStatement stmt = null;

    try {
      String sqlStatement;

      // origin 2 is only included when the allocation method is not 1
      String strOrigins = " ( " + (custAllocMethod != 1L ? "2 , " : "") +
                          4 + " , " + 5 + " , " +
                          8 + " ) ";

      sqlStatement =
              " update deliveryvariations dv\n" +
              "  set processed = 'Y', systemuser_id = ?, timestamp = ? \n" +
              "  where dv.distributionpoint_id in\n" +
              "       (select distinct wol.distributionpoint_link_id\n" +
              "          from weborderline wol\n" +
              "         where wol.weborder_id = ?) \n" +
              "      and origin in " + strOrigins + " \n " +
              "      and processed = 'N' " +
              "      and exists (\n" +
              "                    select 1\n" +
              "                    from weborderline wol\n" +
              "                    where wol.weborder_id = ?\n" +
              "                     and dv.product_id = wol.product_link_id\n" +
              "                     and dv.finishingmethod_id = wol.finishingmethod_id\n" +
              "                     and dv.sizedefinition_id = wol.sizedefinition_link_id\n" +
              "                )";

      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;

      // The user id comes from the session profile here, while the other updates use the
      // transaction's system user.
      stmt.setLong(idx++, getSession().getSysUserProfile().getID());
      stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
      // The web order id is bound twice: once for the distribution point subquery and once for the
      // product, size and finishing match.
      stmt.setLong(idx++, webOrderID);
      stmt.setLong(idx++, webOrderID);
      stmt.executeUpdate();
    }
    catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    }
    finally {
      DbUtils.close(stmt);
    }
  }

  @Override
  public DeliveryVariations getDeliveryVariationsByUniqueIndex(Transaction trans
      , long dipID, long productID, long sizeID, long finishingID, long packingNoteID
      , boolean processed, java.sql.Date deliveryDate, int origin, long causeNoteID
      , boolean updRentQty, int soilCountSubtype, String reference, long webOrderLineID
      , long dvID
      , long reasonCodeID, long adjustmentReasonID
  ) throws ServerArchipelException {

    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    DeliveryVariations dv = null;

    try {
      String sqlStatement;
      sqlStatement = " select dv.deliveryvariations_id \n" +
                     "  from deliveryvariations dv \n" +
                     "  where dv.distributionpoint_id = ? \n" +
                     "       and dv.product_id = ? \n" +
                     "       and dv.sizedefinition_id = ? \n" +
                     "       and dv.finishingmethod_id = ? \n " +
                     (packingNoteID > 0 ? "      and dv.packingnote_id = ? " : "      and nvl(dv.packingnote_id, 0) = 0 ") + " \n " +
                     "      and dv.processed = ? \n " +
                     "      and dv.deliverydate = ? \n " +
                     "      and dv.origin = ? \n " +
                     (causeNoteID > 0 ? "      and dv.causenote_id = ? " : "      and nvl(dv.causenote_id, 0) = 0 ") + " \n " +
                     "      and dv.updaterentqty = ? ";

        // A negative subtype means it is not filtered on at all, so any subtype matches.
        if (soilCountSubtype >= 0) {
          sqlStatement += " and dv.soilcountsubtype = ? ";
        }

         // A null reference matches only rows whose reference is null, not rows with any
         // reference.
         if (reference != null) {
          sqlStatement += " and dv.reference = ?";
        }
        else {
           sqlStatement += " and dv.reference is null ";
        }

        if (webOrderLineID > 0) {
          sqlStatement += " and dv.weborderline_id = ? ";
        }
        else {
          sqlStatement += " and nvl(dv.weborderline_id, 0) = 0 ";
        }

        // A positive dvID excludes that row, so the row being merged is never found as its own
        // match.
        if (dvID>0) {
          sqlStatement += " and dv.DELIVERYVARIATIONS_ID <> ? ";
        }

        if ( reasonCodeID > 0L ) {
          sqlStatement += "and dv.reasoncode_id = ? ";
        }
        else {
          sqlStatement += " and nvl ( dv.reasoncode_id , 0) = 0 ";
        }

        if ( adjustmentReasonID > 0L ) {
          sqlStatement += "and dv.adjustmentreason_id = ? ";
        }
        else {
          sqlStatement += " and nvl ( dv.adjustmentreason_id , 0) = 0 ";
        }

        // Every optional placeholder added above must be bound below in the same order and under
        // the same condition.
        stmt = con.prepareStatement(sqlStatement);
      int idx = 1;

      stmt.setLong(idx++, dipID);
      stmt.setLong(idx++, productID);
      stmt.setLong(idx++, sizeID);
      stmt.setLong(idx++, finishingID);

      if (packingNoteID > 0) {
        stmt.setLong(idx++, packingNoteID);
      }
      stmt.setString(idx++, (processed ? "Y" : "N") );
      stmt.setDate(idx++, deliveryDate);
      stmt.setInt(idx++, origin);

      if (causeNoteID > 0) {
        stmt.setLong(idx++, causeNoteID);
      }

      stmt.setString(idx++, (updRentQty ? "Y" : "N"));

      if (soilCountSubtype >= 0) {
        stmt.setInt(idx++, soilCountSubtype);
      }

      if (reference != null) {
        stmt.setString(idx++, reference);
      }

      if (webOrderLineID > 0) {
        stmt.setLong(idx++, webOrderLineID);
      }

      if (dvID > 0) {
        stmt.setLong(idx++, dvID);
      }

      if (reasonCodeID > 0) {
        stmt.setLong(idx++, reasonCodeID);
      }

      if (adjustmentReasonID > 0) {
        stmt.setLong(idx++, adjustmentReasonID);
      }

      rs = stmt.executeQuery();

      // Only the first matching row is used. If several rows match, which one is returned depends
      // on the database.
      if (rs.next()) {
        dv = new DeliveryVariations(rs.getLong(1));
        loadInfo(trans, dv);
      }
    }
    catch(Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }

    return dv;
  }
}
