package obvatia.dal.garment;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.Address;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.PurchaseOrderAddressInfo;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderShippingInfo;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDAddress;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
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
@SuppressWarnings({
    "java:S5663"
})
public final class PDPurchaseOrderHeader extends PersistenceDelegate<PurchaseOrderHeader>
    implements IPDPurchaseOrderHeader {

  private IPDAddress pdAddress;

  private IPDWorkOrder pdWorkOrder;
  private IPDWorkOrderLine pdWorkOrderLine;
  private IPDWorkOrderShippingInfo pdWorkOrderShippingInfo;

  @Override
  public ArrayList checkIfExistsPOLWithoutTaxCodes(Transaction trans,
                                                   ArrayList poHeaderList) throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList resultList = new ArrayList();

    try {

      Iterator itPOH = poHeaderList.iterator();
      StringBuilder stringBuilder = new StringBuilder();

      while (itPOH.hasNext()) {

        PurchaseOrderHeader poh = (PurchaseOrderHeader) itPOH.next();
        ABSUtil.concatenateStringsToStringBuilder(stringBuilder,
            new String[] {","+poh.getID()});


      }

      String poHeadersID = stringBuilder.toString();
      poHeadersID = poHeadersID.replaceFirst(",", " ");

      String selectStr = "select distinct poh.purchaseordernumber " +
          "from purchaseorderline pol, purchaseorderheader poh " +
          "where  pol.purchaseorderheader_id = poh.purchaseorderheader_id " +
          "and nvl(pol.taxcode, ' ') = ' ' " + " and poh.purchaseorderheader_id in " +
          " (" + poHeadersID + ") ";

      stmt = con.prepareStatement(selectStr);

      rs = stmt.executeQuery();

      while (rs.next()) {

        resultList.add(Long.valueOf(rs.getLong(1)));

      }


      return resultList;

    } catch (Exception e) {

      ExceptionHandlerServer.handle(e);

    } finally {

      DbUtils.close(rs, stmt);
    }

    return null;
  }

  @SuppressWarnings({
      "java:S2095"
  })
  private PurchaseOrderLine setPOL(ResultSet rs, PurchaseOrderHeader poh,
                                   long seq)
      throws ServerArchipelException {

    PurchaseOrderLine pol = null;

    try {

      pol = new PurchaseOrderLine(rs.getLong(1));

      pol.setQuantityOrdered(rs.getInt(2));

      pol.setQuantityCancelled(rs.getInt(3));

      pol.setPurchaseOrderHeader(poh);

      pol.setSupplierProductCode(rs.getString(4) + rs.getString(15) + "");

      pol.setProduct(new Product(rs.getLong(5)));

      pol.getProduct().setCode(rs.getString(6));

      pol.setSizeDefinition(new SizeDefinition(rs.getLong(7)));
      pol.getSizeDefinition().setCode(rs.getString(8));

      pol.setPurchasePrice(rs.getDouble(9));

      pol.setPacking(rs.getInt(10));

      long turnoverGroupID = rs.getLong(11);

      if (rs.wasNull()) {

        pol.setTurnoverGroup(null);

      } else {

        pol.setTurnoverGroup(new TurnoverGroup(turnoverGroupID));
      }

      pol.setRemark(rs.getString(12));

      pol.setTaxCode(rs.getString(13));

      if (pol.getTurnoverGroup() != null) {

        pol.getTurnoverGroup().setCode(rs.getString(14));
      }

      pol.setFinExpQtyOrdered(rs.getLong( 16));
      pol.setFinExpQtyCancelled(rs.getLong( 17));

      pol.setConfirmationUser_id( seq);

      return pol;

    } catch (Exception e) {

      ExceptionHandlerServer.handle(e);
    }

    return null;
  }


  @Override
  public ArrayList getPOHForPosExport(Transaction trans)
      throws ServerArchipelException {

    Connection con = trans.getConnection();

    PreparedStatement stmt = null;
    PreparedStatement stmtPOLAll = null;
    PreparedStatement stmtPOL = null;
    ResultSet rs = null;
    ResultSet rsPOLALL = null;
    ResultSet rsPOL = null;
    ArrayList result = new ArrayList();

    String sqlStatementPOLAll = "";

    try {

      // Select all POH for Pos Export
      String sqlStatement =
          " select poh.purchaseorderheader_id, poh.purchaseordernumber, poh.finexpdate, " +
          "poh.status_id,  st.code, poh.timestamp, " +
          "  s.supplier_id, s.suppliernumber, poh.approvaldate, poh.businessunit_id, " +
          " poh.remark , bu.plant_id, p.address_id, s.paymentterms, bu.code , approvaluser_id " +
          "  from purchaseorderheader poh, supplier s, status st, businessunit bu, plant p  " +
          " where bu.plant_id = p.plant_id and " +
          "         bu.businessunit_id = poh.businessunit_id and " +
          "         poh.supplier_id = s.supplier_id and " +
          "       s.finexport = 'Y' and poh.status_id = st.status_id and " +
          "       st.statustype ='PO' and st.code != 5  " +
          "  order by poh.purchaseordernumber ";


      stmt = con.prepareStatement(sqlStatement);

      rs = stmt.executeQuery();

      result = new ArrayList();

      // Select all PurchaseOrderLines of one PO

      sqlStatementPOLAll =
          " select pol.purchaseorderline_id , pol.quantityordered , pol.quantitycancelled,  " +
          " pol.supplierproductcode, pl.product_link_id, pl.code, sdl.sizedefinition_link_id, sdl.code,  " +
          " pol.purchaseprice, pol.packing, pol.turnovergroup_id, pol.remark , pol.taxcode,  " +
          " tg.code  , sp.supplierproductdescription, pol.finexpqtyordered, pol.finexpqtycancelled   " +
          " from purchaseorderline pol " +
          "       left outer join supplierproduct sp on sp.supplierproductcode = pol.supplierproductcode and  " +
          "                        sp.suppliersizecode = pol.suppliersizecode and sp.supplier_id = ? " +
          "        left outer join turnovergroup tg on tg.turnovergroup_id = pol.turnovergroup_id,  " +
          " product_link pl, sizedefinition_link sdl " +
          "  where pol.product_link_id = pl.product_link_id and " +
          " pol.sizedefinition_link_id = sdl.sizedefinition_link_id  and " +
          " pol.purchaseorderheader_id = ? order by pol.purchaseorderline_id";


      // Select PurchaseOrderLines of one PO not yet exported or with changed quantities

      String sqlStatementPOL =
          " select   pol.purchaseorderline_id , pol.quantityordered , pol.quantitycancelled,  " +
          " pol.supplierproductcode, pl.product_link_id, pl.code, sdl.sizedefinition_link_id, sdl.code, pol.purchaseprice,  " +
          " pol.packing, pol.turnovergroup_id , pol.remark ,  pol.taxcode,  " +
          " tg.code  , sp.supplierproductdescription, pol.finexpqtyordered, pol.finexpqtycancelled   " +
          " from purchaseorderline pol " +
          "       left outer join supplierproduct sp on sp.supplierproductcode = pol.supplierproductcode and  " +
          "                        sp.suppliersizecode = pol.suppliersizecode and sp.supplier_id = ? " +
          "        left outer join turnovergroup tg on tg.turnovergroup_id = pol.turnovergroup_id,  " +
          "        product_link pl, sizedefinition_link sdl" +
          " where   pol.purchaseorderheader_id = ? and " +
          "     pol.product_link_id = pl.product_link_id and " +
          "  pol.sizedefinition_link_id = sdl.sizedefinition_link_id and " +
          "  ( (nvl(pol.finexpdate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy')) or (pol.finexpqtyordered <> pol.quantityordered)    " +
          "  or (pol.finexpqtycancelled <> pol.quantitycancelled)) order by pol.purchaseorderline_id";


      stmtPOL = con.prepareStatement(sqlStatementPOL);

      stmtPOLAll = con.prepareStatement(sqlStatementPOLAll);

      ArrayList pol_List = null;

      long seq;
      while (rs.next()) {

        PurchaseOrderHeader poh = new PurchaseOrderHeader(rs.getLong(1));

        // PO NUMBER
        poh.setPurchaseOrderNumber(rs.getLong(2));

        // FIN EXP DATE
        Date pohDate = rs.getDate(3);

        if (rs.wasNull()) {

          poh.setFinExpDate(null);
        } else {

          poh.setFinExpDate(pohDate);
        }

        // STATUS

        Status s = new Status(rs.getLong(4));

        s.setStatusType("PO");

        s.setCode(rs.getString(5));

        poh.setStatus(s);

        // Timestamp

        poh.setTimestamp(rs.getTimestamp(6));

        // Supplier

        poh.setSupplier(new Supplier(rs.getLong(7)));


        // Select all Purchase Order Lines

        pol_List = new ArrayList();

        seq = 1L;          //  Seq No for Purchase Order lines

        if (poh.getFinExpDate() != null
            && (ABSUtil.compareSQLDates(poh.getFinExpDate(),
            ABSUtil.getABSMaxDate()) != 0)
            && ((poh.getFinExpDate() == null) ||
            (ABSUtil.compareSQLDates(poh.getFinExpDate(),
            ABSUtil.getABSMaxDate()) == 0) ||
            (! "50".equals(poh.getStatus().getCode())) ||
            (ABSUtil.compareSQLDates(poh.getFinExpDate(),
            poh.getTimestamp()) >= 0))) {

          // Header exported before: only new or changed lines,
          // except for status 50 headers changed since the export

          stmtPOL.setLong(1, poh.getSupplier().getID());

          stmtPOL.setLong(2, poh.getID());


          if (rsPOL != null) {

            rsPOL.close();
          }

          rsPOL = stmtPOL.executeQuery();

          while (rsPOL.next()) {

            long l = seq;
            seq++; 
            pol_List.add(setPOL(rsPOL, poh, l));

          }

        } else {

          // Add all Purchase Order Lines
          // Run One Statement

          stmtPOLAll.setLong(1, poh.getSupplier().getID());

          stmtPOLAll.setLong(2, poh.getID());

          if (rsPOLALL != null) {

            rsPOLALL.close();
          }

          rsPOLALL = stmtPOLAll.executeQuery();

          while (rsPOLALL.next()) {

            long l = seq;
            seq++; 
            pol_List.add(setPOL(rsPOLALL, poh, l));
          }
        }

        if (pol_List != null && pol_List.size() > 0) {

          poh.setAllPurchaseOrderLines(pol_List);

          // Supplier Number

          poh.getSupplier().setSupplierNumber(rs.getInt(8));

          // Approval Date

          poh.setApprovalDate(rs.getDate(9));

          // Business Unit

          poh.setBusinessUnit(new BusinessUnit(rs.getLong(10)));

          // PO Remark

          poh.setRemark(rs.getString(11));

          // Plant

          poh.getBusinessUnit().setPlant(new Plant(rs.getLong(12)));

          // Address of the Plant

          Address adr = new Address(rs.getLong(13));

          poh.getBusinessUnit().getPlant().setAddress(adr);

          pdAddress.load(poh.getBusinessUnit().getPlant().getAddress());

          // Supplier paymentterms

          poh.getSupplier().setPaymentTerms(rs.getString(14));

          // Business Unit Code

          poh.getBusinessUnit().setCode(rs.getString(15));
          
          long approval_id= rs.getLong( 16);

          if (! rs.wasNull()) {

             poh.setApprovalUser_id( approval_id);
          } else {
              
              poh.setApprovalUser_id( -999L);
          }
          
          result.add(poh);
        }

      }


    } catch (Exception e) {

      ExceptionHandlerServer.handle(e);


    } finally {

      try {

        DbUtils.close(rs, stmt);


        if (rsPOLALL != null) {

          rsPOLALL.close();
        }

        if (stmtPOLAll != null) {

          stmtPOLAll.close();
        }

        if (rsPOL != null) {

          rsPOL.close();
        }

        if (stmtPOL != null) {

          stmtPOL.close();
        }


      } catch (Exception e) {

        ExceptionHandlerServer.handle(e);
      }
    }

    return result;
  }


  @Override
  public void updatePOHForPosExport(Transaction trans, long pohID)
      throws ServerArchipelException {
    Connection con = trans.getConnection();

    PreparedStatement stmt = null;

    long sysUserID = getSession().getSysUserProfile().getID();

    Timestamp timeStamp =
      new Timestamp(System.currentTimeMillis());
    
    try {

      String sqlStatement =
          "UPDATE PURCHASEORDERHEADER \n " +
          "SET FINEXPDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? \n " +
          "WHERE PURCHASEORDERHEADER_ID = ? ";

      stmt = con.prepareStatement(sqlStatement);

      int index = 1;

      stmt.setTimestamp(index++, timeStamp);

      stmt.setLong(index++, sysUserID);
      
      stmt.setTimestamp(index++, timeStamp);

      stmt.setLong(index++, pohID);

      stmt.executeUpdate();

    } catch (Exception e) {

      ExceptionHandlerServer.handle(e);

    } finally {

      DbUtils.close(stmt);
    }
  }


  private long createWOL(Transaction trans, long woID,
                         long prodID, long sizeID,
                         long fmID, long reqGradeID,
                         long reasonCodeID, String uniqueItem,
                         int qrtOrdered,
                         String instructions,
                         int prewash, ScheduledProcessLogFile log)
      throws ServerArchipelException {
    WorkOrderLine wol = new WorkOrderLine();
    try {

      wol =
          pdWorkOrderLine.createWOLForInternalPO(trans, woID, prodID,
          sizeID, fmID,
          reqGradeID,
          reasonCodeID,
          uniqueItem,
          qrtOrdered,
          instructions,
          prewash);
    } catch (Exception ex) {
      log.addMessageLine(getServerResourceBundle().getString(
          "errorSDOLine") +
          getServerResourceBundle().getString("errorWOL") +
          " for work order id  = " + woID + " : " + ex.getMessage(), -1,
                         true);
    }

    return wol.getID();
  }

  private long createWO(Connection con, Transaction trans,
                        java.sql.Date requestedDate,
                        long purchaseOrder, long stockRoomID,
                        long reasonCodeID, long statusID,
                        long buID, long idCust, String remark,
                        int supplierDefaultDeliveryDays,
                        Date exportDate, ScheduledProcessLogFile log,
                        long priorityID, int shipTo,
                        long shipToStockroomID, long deliveryPointLinkID)
      throws ServerArchipelException {
    WorkOrder wo = new WorkOrder();
    try {

      wo =
          pdWorkOrder.createWOForInternalPO(con, trans, requestedDate, purchaseOrder,
          stockRoomID, reasonCodeID, statusID, buID,
          idCust, remark, supplierDefaultDeliveryDays,
          exportDate,
          priorityID,
          shipTo,
          shipToStockroomID, deliveryPointLinkID);
      log.addMessageLine(ABSUtil.rightPad(String.valueOf(  wo.getWorkOrderNumber()), 15,
          ' '));
    } catch (SQLException ex) {

      log.addMessageLine(getServerResourceBundle().getString(
          "errorWOH") + ex.getMessage(), -1, true);
    }

    return wo.getID();
  }

  private long createWorkOrderShippingInfo(Transaction trans, long woID,
                                           PurchaseOrderAddressInfo poai,
                                           ScheduledProcessLogFile log)
      throws ServerArchipelException {
    WorkOrderShippingInfo workOrderShippingInfo =
      new WorkOrderShippingInfo();
    try {
      workOrderShippingInfo =
          pdWorkOrderShippingInfo.createWOShippingInfoFromPOAddressInfo(trans, woID,
          poai);
      log.addMessageLine(getServerResourceBundle().getString(
          "createWOShippingInfo") +
                         " id = " + workOrderShippingInfo.getID());
    } catch (Exception ex) {
      log.addMessageLine(getServerResourceBundle().getString(
          "errorWOShippingInfo") + " for work order id  = " +
                         woID + " : " + ex.getMessage());
    }

    return workOrderShippingInfo.getID();
  }

}
