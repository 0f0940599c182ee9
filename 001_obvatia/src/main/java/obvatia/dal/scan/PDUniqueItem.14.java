package obvatia.dal.scan;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.bl.scan.NonUniqueItem;
import obvatia.bl.scan.RaggedItem;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {
   private IPDWearerInventory               pdWearerInventory;

   private IPDBusinessUnit                  pdBusinessUnit;

   private IPDRaggedItem                    pdRaggedItem;

   private IPDProductListPerCustomer        pdProductListPerCustomer;


   /**
    * Method getNonUniqueGarmentsPerWearer().
    *
    * @param wearer_id
    * @param emplSeqNr
    * @return ArrayList
    * @throws ServerArchipelException
    */
   @Override
   public ArrayList getNonUniqueGarmentsPerWearer(Transaction trans, long wearer_id, short emplSeqNr, WearerInventory wi)
                                                                                                                         throws ServerArchipelException
   {
      Connection con = trans.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      ArrayList al = null;
      long languageID = getSession().getCurrentLanguage().getID();
      boolean isBNL = false;
      try {

         isBNL = CustomerCode.BNL.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());

         String sqlStatement =
                             "SELECT A.NONUNIQUEITEM_ID,A.WEARERINVENTORY_ID,WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID,WEAREREMPLOYMENT.WEARERFUNCTION_ID, WEARERINVENTORY.PRODUCT_ID, PRODUCT.CODE, "
                                   + getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)) +
                                   ", "

                                   + "WEARERINVENTORY.SIZEDEFINITION_ID, "
                                   + "SIZEDEFINITION.CODE, "
                                   + getCFsDescriptionSubSelect("SIZEDEFINITION.SIZEDEFINITION_ID", "SIZEDEFINITION",
                                                                String.valueOf(languageID)) + ", "
                                   + "WEARERINVENTORY.FINISHINGMETHOD_ID,"
                                   + "FINISHINGMETHOD.CODE, "
                                   + getCFsDescriptionSubSelect("FINISHINGMETHOD.FINISHINGMETHOD_ID", "FINISHINGMETHOD",
                                                                String.valueOf(languageID)) + ", "
                                   + "WEARERINVENTORY.SPECIALGRADE_ID,"
                                   + "QUALITYGRADE.CODE,"
                                   + getCFsDescriptionSubSelect("QUALITYGRADE.QUALITYGRADE_ID", "QUALITYGRADE",
                                                                String.valueOf(languageID)) + ", "
                                   + "A.FLAG_ID,"
                                   + "A.FLAGSTARTDATE,"
                                   + "FLAG.CODE, "
                                   + getCFsDescriptionSubSelect("FLAG.FLAG_ID", "FLAG", String.valueOf(languageID)) + ", "
                                   + "A.REASONCODE_ID,"
                                   + "A.ISSUEDATE,A.SEQUENCENUMBER,A.SYSTEMUSER_ID,A.TIMESTAMP, "

                                   + "PRODUCT.SUPPLIER_ID, "
                                   + "WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID,WEAREREMPLOYMENT.SEQUENCENUMBER, WEARER.CUSTOMER_ID, "
                                   + "A.REPLACEMENTWORKORDERLINE_ID, WORKORDER.WORKORDERNUMBER, "
                                   + "A.SUBSTITUTEFORPRODUCT_ID, " + "P2.CODE, "
                                   + getCFsDescriptionSubSelect("P2.PRODUCT_ID", "PRODUCT", String.valueOf(languageID))
                                   + ", " + "A.SUBSTITUTEFORSIZEDEFINITION_ID, " + "S2.CODE, "
                                   + getCFsDescriptionSubSelect("S2.SIZEDEFINITION_ID", "SIZEDEFINITION",
                                                                String.valueOf(languageID)) + " "
                                   + ", REASONCODE.CODE, "
                                   + getCFsDescriptionSubSelect("REASONCODE.REASONCODE_ID", "REASONCODE",
                                                                String.valueOf(languageID)) + " "
                                   + ",A.STARTRENTDATE, A.CHARGEDFORLOSS "
                                   + "from NONUNIQUEITEM A "
                                   + "        left outer join FLAG on A.FLAG_ID = FLAG.FLAG_ID "
                                   + "        left outer join (WORKORDERLINE left outer join WORKORDER ON WORKORDERLINE.WORKORDER_ID = WORKORDER.WORKORDER_ID) on A.REPLACEMENTWORKORDERLINE_ID = WORKORDERLINE.WORKORDERLINE_ID "
                                   + "        left outer join PRODUCT P2 on A.SUBSTITUTEFORPRODUCT_ID = P2.PRODUCT_ID "
                                   + "        left outer join SIZEDEFINITION S2 on A.SUBSTITUTEFORSIZEDEFINITION_ID = S2.SIZEDEFINITION_ID "
                                   + "        left outer join REASONCODE ON A.REASONCODE_ID = REASONCODE.REASONCODE_ID "
                                   + ", WEARERINVENTORY "
                                   + "        left outer join QUALITYGRADE on WEARERINVENTORY.SPECIALGRADE_ID = QUALITYGRADE.QUALITYGRADE_ID "
                                   + ",WEAREREMPLOYMENT, PRODUCT, SIZEDEFINITION, FINISHINGMETHOD, WEARER"
                                   + " where A.WEARERINVENTORY_ID = WEARERINVENTORY.WEARERINVENTORY_ID AND "
                                   + "WEARERINVENTORY.WEAREREMPLOYMENT_ID = WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID and "
                                   + "WEAREREMPLOYMENT.WEARER_ID = ? AND "
                                   + "WEARERINVENTORY.PRODUCT_ID = PRODUCT.PRODUCT_ID AND "
                                   + "WEARERINVENTORY.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID AND "
                                   + "WEARERINVENTORY.FINISHINGMETHOD_ID = FINISHINGMETHOD.FINISHINGMETHOD_ID AND "
                                   + "WEAREREMPLOYMENT.WEARER_ID = WEARER.WEARER_ID ";

         // A sequence number of zero or less means "all employments of the wearer", so no filter
         // and no bind parameter are added.
         if (emplSeqNr > 0) {
            sqlStatement += "AND WEAREREMPLOYMENT.SEQUENCENUMBER =  ? ";
         }
         if (wi != null) {
            // The inventory id is concatenated as a number rather than bound, so it adds no
            // placeholder and leaves the bind indexes unchanged.
            sqlStatement += "AND A.WEARERINVENTORY_ID = " + String.valueOf(wi.getID());
         }

         stmt = con.prepareStatement(sqlStatement);
         // The wearer id is always parameter 1. The sequence number becomes parameter 2 only when
         // emplSeqNr is positive, which must mirror the condition that added its placeholder.
         stmt.setLong(1, wearer_id);
         if (emplSeqNr > 0) {
            stmt.setShort(2, emplSeqNr);
         }
         rs = stmt.executeQuery();
         while (rs.next()) {
            long id = rs.getLong(1); // NONUNIQUEITEM_ID
            NonUniqueItem obj = new NonUniqueItem(id);
            obj.setWearerInventory(new WearerInventory(rs.getLong(2))); // WEARERINVENTORY_ID
            obj.getWearerInventory()
                   .setWearerEmployment(new WearerEmployment(rs.getLong(3))); // WEAREREMPLOYMENT_ID

            // getLong returns 0 for SQL NULL, so wasNull is what tells a missing function apart
            // from id 0. The same pattern is used for the other optional links below.
            long id4 = rs.getLong(4); // WEARERFUNCTION_ID
            if (rs.wasNull())
               obj.getWearerInventory().getWearerEmployment().setWearerFunction(null);
            else
               obj.getWearerInventory().getWearerEmployment().setWearerFunction(new WearerFunction(id4));

            obj.getWearerInventory().setProduct(new Product(rs.getLong(5))); // PRODUCT_ID
            obj.getWearerInventory().getProduct().setCode(rs.getString(6)); // CODE
            DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(7)); // DESCRIPTION
            ArrayList descr = new ArrayList();
            descr.add(dob);
            obj.getWearerInventory().getProduct().setAllDescriptions(descr);

            obj.getWearerInventory().setSizeDefinition(new SizeDefinition(rs.getLong(8))); // SIZEDEFINITION_ID
            obj.getWearerInventory().getSizeDefinition().setCode(rs.getString(9)); // CODE
            dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(10)); // DESCRIPTION
            descr = new ArrayList();
            descr.add(dob);
            obj.getWearerInventory().getSizeDefinition().setAllDescriptions(descr);

            obj.getWearerInventory().setFinishingMethod(new FinishingMethod(rs.getLong(11))); // FINISHINGMETHOD_ID
            obj.getWearerInventory().getFinishingMethod().setCode(rs.getString(12)); // CODE
            dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(13)); // DESCRIPTION
            descr = new ArrayList();
            descr.add(dob);
            obj.getWearerInventory().getFinishingMethod().setAllDescriptions(descr);

            long id14 = rs.getLong(14); // SPECIALGRADE_ID
            if (rs.wasNull())
               obj.getWearerInventory().setSpecialGrade(null);
            else {
               obj.getWearerInventory().setSpecialGrade(new QualityGrade(id14));
               obj.getWearerInventory().getSpecialGrade().setCode(rs.getString(15)); //CODE
               dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(16)); // DESCRIPTION
               descr = new ArrayList();
               descr.add(dob);
               obj.getWearerInventory().getSpecialGrade().setAllDescriptions(descr);
            }

            // FLAGSTARTDATE is read in both branches, so a start date is kept even when no flag is
            // linked.
            long id17 = rs.getLong(17); // FLAG_ID
            if (rs.wasNull()) {
               obj.setFlag(null);
               obj.setFlagStartDate(rs.getDate(18));
            } else {
               obj.setFlag(new Flag(id17));
               obj.setFlagStartDate(rs.getDate(18));
               obj.getFlag().setCode(rs.getString(19)); // CODE
               dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(20)); // DESCRIPTION
               descr = new ArrayList();
               descr.add(dob);
               obj.getFlag().setAllDescriptions(descr);
            }

            long id21 = rs.getLong(21); // REASONCODE_ID
            if (rs.wasNull()) {
               obj.setReasonCode(null);
            } else {
               obj.setReasonCode(new ReasonCode(id21));

               // The reason code's code and description come from columns 38 and 39, not the ones
               // after 21. The REASONCODE columns were appended after the substitute size columns,
               // so index order here does not follow select order.
               obj.getReasonCode().setCode(rs.getString(38)); // CODE
               dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(39)); // DESCRIPTION
               descr = new ArrayList();
               descr.add(dob);
               obj.getReasonCode().setAllDescriptions(descr);
            }

            obj.setIssueDate(rs.getDate(22));
            obj.setSequenceNumber(rs.getInt(23)); // SEQUENCENUMBER
            obj.setSystemUserID(rs.getLong(24)); // SYSTEMUSER_ID
            obj.setTimestamp(rs.getTimestamp(25)); // TIMESTAMP

            obj.getWearerInventory().getProduct().setSupplier(new Supplier(rs.getLong(26)));
            obj.getWearerInventory().getWearerEmployment().setDistributionPoint(new DistributionPoint(rs.getLong(27))); // DISTRIBUTIONPOINT_ID
            // This is one extra query per row to load the inventory's modifications.
            obj.getWearerInventory()
                   .setAllModifications(pdWearerInventory.loadAllModifications(trans, obj.getWearerInventory().getID()));
            obj.getWearerInventory().getWearerEmployment().setSequenceNumber(rs.getShort(28));// WEAREREMPLOYMENT.SEQUENCENUMBER

            long customerID = rs.getLong(29);

            // The list is created lazily on the first row, which is why an empty result gives
            // null.
            if (al == null) {
               al = new ArrayList();
            }

            // The customer's product list is looked up at today's date for the item's product,
            // size and finishing method. A missing entry (null) leaves the item not uniquely
            // codable.
            ProductListPerCustomer plpc =
                                        pdProductListPerCustomer
                                                                                   .getProductListPerCustomer(trans, new Date(System.currentTimeMillis()),
                                                                                                              customerID,
                                                                                                              obj.getWearerInventory().getProduct().getID(),
                                                                                                              obj.getWearerInventory().getSizeDefinition().getID(),
                                                                                                              obj.getWearerInventory().getFinishingMethod().getID());

            if (plpc != null && plpc.isCodeUniquely()) {

               obj.setCanBeUniquelyCoded(true);
            }

            long id30 = rs.getLong(30); // REPLACEMENTWORKORDERLINE_ID
            if (rs.wasNull()) {
               obj.setReplacementWorkOrderLine(null);
            } else {
               obj.setReplacementWorkOrderLine(new WorkOrderLine(id30));
               obj.getReplacementWorkOrderLine().setWorkOrder(new WorkOrder());
               obj.getReplacementWorkOrderLine().getWorkOrder().setWorkOrderNumber(rs.getLong(31)); // WORKORDERNUMBER
            }

            // The substitute size is read only when a substitute product exists. A substitute size
            // without a product is dropped.
            long id32 = rs.getLong(32); // SUBSTITUTEFORPRODUCT_ID
            if (rs.wasNull()) {
               obj.setSubstituteProduct(null);
               obj.setSubstituteSizeDefinition(null);
            } else {
               obj.setSubstituteProduct(new Product(id32));
               obj.getSubstituteProduct().setCode(rs.getString(33)); // CODE
               obj.getSubstituteProduct().addDescription(new DescriptionObject('U', getSession().getCurrentLanguage(),
                                                                               rs.getString(34))); // DESCRIPTION
               obj.setSubstituteSizeDefinition(new SizeDefinition(rs.getLong(35))); // SUBSTITUTEFORSIZEDEFINITION_ID
               obj.getSubstituteSizeDefinition().setCode(rs.getString(36)); // CODE
               obj.getSubstituteSizeDefinition()
                      .addDescription(new DescriptionObject('U', getSession().getCurrentLanguage(),
                                                            rs.getString(37))); // DESCRIPTION
            }

            // Columns 40 and 41 come after the reason code columns 38 and 39. Any column added to
            // the select must keep these indexes in step.
            obj.setStartRentDate(rs.getDate(40)); // STARTRENTDATE
            obj.setChargedForLoss("Y".equals(rs.getString(41))); // CHARGEDFORLOSS

            // The replace-allowed flag is copied only for the BNL company. For other companies the
            // item keeps whatever default NonUniqueItem has.
            if (isBNL && plpc != null) {
               obj.setAllowToReplaceInActivePLPC(plpc.isAllowToReplace());
            }

            al.add(obj);

         }
      } catch (SQLException e) {
         ExceptionHandlerServer.handle(e);
      } finally {
         DbUtils.close(rs, stmt);
      }
      // Returns null rather than an empty list when no rows match, or when an SQLException is
      // passed to the handler. Callers must check for null.
      return al;
   }

   /**
    * Method getRagsPerWearer().
    *
    * @param wearer_id
    * @return ArrayList
    * @throws ServerArchipelException
    */
   @Override
   public ArrayList getRagsPerWearer(Transaction trans, long wearer_id, short emplSeqNr, WearerInventory wi)
                                                                                                            throws ServerArchipelException
   {
      Connection con = trans.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      ArrayList al = null;
      try {
         String sqlStatement =
                             "SELECT A.RAGGEDITEM_ID,WEAREREMPLOYMENT.SEQUENCENUMBER from RAGGEDITEM A, WEAREREMPLOYMENT where A.WEAREREMPLOYMENT_LINK_ID = WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID and WEAREREMPLOYMENT.WEARER_ID = ? ";
         if (emplSeqNr > 0) {
            sqlStatement += "AND WEAREREMPLOYMENT.SEQUENCENUMBER =  ? ";
         }
         // Rags are matched on the inventory's product and size, not its inventory id. wi must
         // therefore have a product and a size definition set.
         if (wi != null) {
            sqlStatement += " AND A.PRODUCT_LINK_ID = " + String.valueOf(wi.getProduct().getID());
            sqlStatement += " AND A.SIZEDEFINITION_LINK_ID = " + String.valueOf(wi.getSizeDefinition().getID());
         }

         // The second branch adds rags that are no longer linked to an employment (null or 0) but
         // whose last employment belongs to the wearer. UNION ALL keeps duplicates, but the two
         // branches cannot overlap, because the first needs a nonzero link and the second needs a
         // null or 0 link.
         sqlStatement +=

                       " union all "

                             + "SELECT B.RAGGEDITEM_ID,C.SEQUENCENUMBER "
                             + "from RAGGEDITEM B, WEAREREMPLOYMENT C "
                             + "where B.LASTWEAREREMPLOYMENT_LINK_ID = C.WEAREREMPLOYMENT_ID and "
                             + "nvl(B.WEAREREMPLOYMENT_LINK_ID, 0) = 0 and "
                             + "C.WEARER_ID = ? ";

         if (emplSeqNr > 0) {
            sqlStatement += "AND C.SEQUENCENUMBER =  ? ";
         }
         if (wi != null) {
            sqlStatement += " AND B.PRODUCT_LINK_ID = " + String.valueOf(wi.getProduct().getID());
            sqlStatement += " AND B.SIZEDEFINITION_LINK_ID = " + String.valueOf(wi.getSizeDefinition().getID());
         }
         stmt = con.prepareStatement(sqlStatement);
         // Placeholders are numbered in text order. For example, with emplSeqNr 3 the order is
         // wearer(1), seq(2), wearer(3), seq(4); without a filter it is wearer(1), wearer(2).
         int i = 1;
         stmt.setLong(i++, wearer_id);
         if (emplSeqNr > 0) {
            stmt.setShort(i++, emplSeqNr);
         }
         stmt.setLong(i++, wearer_id);
         if (emplSeqNr > 0) {
            stmt.setShort(i++, emplSeqNr);
         }
         rs = stmt.executeQuery();
         while (rs.next()) {
            long id = rs.getLong(1);
            RaggedItem obj = new RaggedItem(id);
            pdRaggedItem.load(trans, obj);
            // The employment sequence number from the query overrides the one set by load. In the
            // second branch it comes from the last employment.
            obj.getWearerEmployment().setSequenceNumber(rs.getShort(2));
            pdBusinessUnit.loadInfo(trans, obj.getBusinessUnit());
            if (al == null) {
               al = new ArrayList();
            }
            al.add(obj);

         }
      } catch (Exception e) {
         ExceptionHandlerServer.handle(e);
      } finally {
         DbUtils.close(rs, stmt);
      }
      // Returns null when no rags are found or when the handler does not throw.
      return al;
   }

   /**
    * {@inheritDoc}
    *
    * @see obvatia.dal.scan.IPDUniqueItem#getNoOfExistingModifications(obvatia.dal.Transaction, long)
    */
   @Override
   public long getNoOfExistingModifications(Transaction trans, long uniqueItemID) throws ServerArchipelException {
      long noOfExistingModifications = 0;

      // Only modifications whose stock-with-standard-size flag is 'N' are counted. The item id
      // condition is added through SelectionCriteria.
      String sqlString =
                       " select count(1) from UNIQUEITEMMODIFICATION uim , modification m where  uim.modification_id=m.modification_id and  m.stockwithstandardsize='N' ";

      SelectionCriteria sc = new SelectionCriteria();
      sc.addCondition("UIM.UNIQUEITEM_ID", 1, Long.valueOf(uniqueItemID), 9);

      // A result that cannot be converted counts as 0.
      noOfExistingModifications = ABSUtil.toInt(selectOneColumnGeneric(trans.getConnection(), sqlString, sc), 0);
      return noOfExistingModifications;

   }

}
