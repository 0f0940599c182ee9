package obvatia.dal.plant;

import obvatia.bl.DescriptionObject;
import obvatia.bl.applicationaccess.ContactCategory;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.billing.BankInstitution;
import obvatia.bl.billing.LegalEntity;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Division;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.Region;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDDialogFlexFields;
import obvatia.dal.billing.IPDLegalEntity;
import obvatia.dal.garment.IPDLabelLayout;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCripto;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * <p>Title: PDBusinessUnit</p>
 *
 * <p>Description: Persistence Delegate Class for the BusinessUnit Class</p>
 *
 */
@Repository
public class PDBusinessUnit extends PersistenceDelegate<BusinessUnit> implements IPDBusinessUnit {

    private IPDLabelLayout      pdLabelLayout;

    private IPDPlantDepartment    pdPlantDepartment;

    private IPDLegalEntity        pdLegalEntity;

    private IPDDialogFlexFields   pdDialogFlexFields;

    /**
     * Draws more than one BusinessUnit from the persistence storage
     * based on some criteria. A single "activity_id" condition, or a leading
     * "combo" condition, is delegated to the specialised loaders.
     *
     * @param trans the current transaction
     * @param sc SelectionCriteria that will be used as the WHERE part of the
     * SELECT sql sentence
     * @return the list of BusinessUnit instances found
     * @throws ServerArchipelException the operation could not be performed
     */
    @Override
    public ArrayList getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException{
        ArrayList data;
        // A criteria with exactly one condition on "activity_id" is answered by the activity
        // loader; its value must be a Long or the cast fails.
        if (sc != null && sc.getNoConditions() == 1 && sc.getField(0).equals("activity_id")) {
            data = getCollectionForActivity(trans, ((Long)sc.getValue(0)).longValue());
            return data;
        }
        // A single "combo" condition selects the lighter combo loader with no further filtering.
        if (sc != null && sc.getNoConditions() == 1 && sc.getField(0).equals("combo")) {
            data = getCollectionForCombo(trans);
            return data;
        }
        // When "combo" is first and other conditions follow, the combo marker is removed from the
        // criteria before the rest is passed on, so the caller's SelectionCriteria is changed by
        // this call.
        if (sc != null && sc.getNoConditions() > 1 && sc.getField(0).equals("combo")) {
            sc.removeCondition(sc.getConditionForField("combo"));
            data = getCollectionForCombo(trans, sc);
            return data;
        }
        // The return value is discarded; the call only runs whatever side effects getSysUserID
        // has.
        trans.getSysUserID();
        long languageID = this.getSession().getCurrentLanguage().getID();
        ArrayList dataArray = new ArrayList();
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // Column positions here fix the indexes used in the loop below; adding or reordering a
        // column means renumbering every getter after it. The region and division descriptions
        // come from sub-selects in the session's current language.
        String sqlStatement = "select B.BUSINESSUNIT_ID," +
                                        "B.CODE," +
                                        "B.DESCRIPTION," +
                                        "B.PACKNOTENUMBERPREFIX," +
                                        "  B.REGION_ID," +
                                        this.getCFsDescriptionSubSelect("B.REGION_ID", "REGION", String.valueOf(languageID)) +" REGION_DESCRIPTION, " +
                                        " B.DIVISION_ID," +
                                        this.getCFsDescriptionSubSelect("B.DIVISION_ID", "DIVISION", String.valueOf(languageID)) +" DIVISION_DESCRIPTION, " +
                                        " B.PLANT_ID, PLANT.NAME, " +
                                        " B.SYSTEMUSER_ID, B.TIMESTAMP, " +
                                        " B.WEIGHINGTICKETNUMBERPREFIX, B.CONSIGNMENTNOTENUMBERPREFIX, " +
                                        " B.INVOICENUMBERPREFIX, B.STATEMENTNUMBERPREFIX, B.SOILTICKETNUMBERPREFIX, B.REMITBATCHNUMBERPREFIX, " +
                                        " B.CONTACTMGRNUMBERPREFIX, B.WORKORDERNUMBERPREFIX, B.PURCHASEORDERNUMBERPREFIX," +
                                        " B.PACKNOTENUMBERLENGTH, B.WEIGHINGTICKETNUMBERLENGTH, " +
                                        " B.CONSIGNMENTNOTENUMBERLENGTH, B.INVOICENUMBERLENGTH, " +
                                        " B.STATEMENTNUMBERLENGTH, B.SOILTICKETNUMBERLENGTH, B.REMITBATCHNUMBERLENGTH,B.CONTACTMGRNUMBERLENGTH, B.WORKORDERNUMBERLENGTH, " +
                                        " B.PURCHASEORDERNUMBERLENGTH, " +
                                        " B.ILNNUMBER, B.STATUSBARCOLOR, B.vatnumber, B.internalvatnumber, B.LABELLAYOUTOUTSCANACTSTOCK_ID,B.currentbatchno, B.proteuslaundrycode, B.createContactCOG " +
                                        " , B.CONTACTCATEGORY_ID, B.FOLLOWUPUSER_ID "+
                                        " , PLANT.CODE " +
                                        " , B.PICKLISTNUMBERPREFIX, B.PICKLISTNUMBERLENGTH, B.ORSERVICINGBU, B.WEBORDERNUMBERPREFIX, B.WEBORDERNUMBERLENGTH "+
                                        " , B.EXTINVOICESNUMBERPREFIX,B.EXTINVOICESNUMBERLENGTH  "+
                                       " , B.SHIPMENTLISTNUMBERPREFIX,B.SHIPMENTLISTNUMBERLENGTH"+
                                      " , B.CLEANROOMBATCHNUMBERPREFIX, B.CLEANROOMBATCHNUMBERLENGTH, B.ORPLANTDEPARTMENT_ID, B.ORPRODUCTIONLABELLAYOUT_ID, b.depositlocationorcontents, b.orcontentsreasoncode_id " +
                                    " , B.LEGALENTITY_ID, B.INVOICEPDFTEMPLATE, B.INVOICEPERIODCLOSEDATE "+
                                        "from BUSINESSUNIT B,PLANT "+
                                        "where B.PLANT_ID = PLANT.PLANT_ID ";
        try{
            // A null WHERE part means no extra filter; bind variables are then skipped, because
            // the statement has no placeholders to fill.
            String sqlWhere = this.getSQLWhere(sc);
            if (sqlWhere != null){
                sqlStatement += "AND " + sqlWhere;
            }
          stmt = con.prepareStatement(sqlStatement);
          if (sqlWhere != null){
               doBindVariables(stmt, sc);
          }
          rs = stmt.executeQuery();

          BusinessUnit bu = null;
          while (rs.next()){
            bu = new BusinessUnit();
            bu.setID(rs.getLong(1));
            bu.setCode(rs.getString(2));
            bu.setDescription(rs.getString(3));
            bu.setPackNoteNumberPrefix(rs.getString(4));
              // Region and division carry only the id and one description in the current language,
              // marked with 'U', not full objects.
              Region reg = new Region();
              reg.setID(rs.getLong(5));
              reg.addDescription(new DescriptionObject('U',
                      this.getSession().getCurrentLanguage(), rs.getString(6)));
              bu.setRegion(reg);
              Division div = new Division();
              div.setID(rs.getLong(7));
              div.addDescription(new DescriptionObject('U', this.getSession().getCurrentLanguage(), rs.getString(8)));
              bu.setDivision(div);
            Plant plant = new Plant();
            plant.setID(rs.getLong(9));
            plant.setName(rs.getString(10));
            bu.setPlant(plant);
            bu.setSystemUserID(rs.getLong(11));
            bu.setTimestamp(rs.getTimestamp(12));
            bu.setWeighingTicketNumberPrefix(rs.getString(13));
            bu.setConsignmentNoteNumberPrefix(rs.getString(14));
            bu.setInvoiceNumberPrefix(rs.getString(15));
            bu.setStatementNumberPrefix(rs.getString(16));
            bu.setSoilTicketNumberPrefix(rs.getString(17));
            bu.setRemitBatchNumberPrefix(rs.getString(18));
            bu.setContactMgrNumberPrefix(rs.getString(19));
            bu.setWorkOrderNumberPrefix(rs.getString(20));
            bu.setPurchaseOrderNumberPrefix(rs.getString(21));
            // Number lengths are read as bytes, so stored values must fit in -128..127; getByte
            // returns 0 for NULL.
            bu.setPackNoteNumberLength(rs.getByte(22));
            bu.setWeighingTicketNumberLength(rs.getByte(23));
            bu.setConsignmentNoteNumberLength(rs.getByte(24));
            bu.setInvoiceNumberLength(rs.getByte(25));
            bu.setStatementNumberLength(rs.getByte(26));
            bu.setSoilTicketNumberLength(rs.getByte(27));
            bu.setRemitBatchNumberLength(rs.getByte(28));
            bu.setContactMgrNumberLength(rs.getByte(29));
            bu.setWorkOrderNumberLength(rs.getByte(30));
            bu.setPurchaseOrderNumberLength(rs.getByte(31));
            bu.setILNNumber(rs.getLong(32));
            bu.setStatusBarColor(rs.getString (33));
            bu.setVatNumber(rs.getString (34));
            bu.setInternalVatNumber(rs.getString (35));            
            // getLong returns 0 for SQL NULL, so a LabelLayout(0) is set first and wasNull() on
            // this same column then decides: null clears it, otherwise its details are loaded.
            // wasNull() must be called before any other column is read.
            bu.setLabelLayoutActiveStock(new LabelLayout(rs.getLong(36)));             
              if (rs.wasNull()){
                  bu.setLabelLayoutActiveStock(null);
              }else{
                  this.pdLabelLayout.loadInfo(trans, bu.getLabelLayoutActiveStock());
              } 
              bu.setCurrentBatchNo(rs.getString (37));
              bu.setProteusLaundryCode(rs.getString (38));
              bu.setCreateContactCOG(rs.getInt (39));
              // Contact category and follow-up user are built from the id alone even when the
              // column is NULL, in which case their id is 0.
              bu.setContactCategory(new ContactCategory(rs.getLong(40)));
              bu.setFollowUpUser(new SysUserProfile(rs.getLong(41)));
              plant.setCode(rs.getString(42));
              bu.setPickListNumberPrefix(rs.getString(43));
              bu.setPickListNumberLength(rs.getByte(44));

              // The stored flag is numeric; only the value 1 counts as true, so 0, NULL (read as
              // 0) or any other number gives false.
              bu.setOrServicingBU(rs.getInt(45)==1);
              
              bu.setWebOrderNumberPrefix(rs.getString(46));
              bu.setWebOrderNumberLength(rs.getByte(47));

              bu.setExtInvoicesNumberPrefix(rs.getString(48));
              bu.setExtInvoicesNumberLength(rs.getByte(49));
              bu.setShipmentListNumberPrefix(rs.getString(50));
              bu.setShipmentListNumberLength(rs.getByte(51));

              
            bu.setCleanroomBatchNumberPrefix(rs.getString(52));
            bu.setCleanroomBatchNumberLength(rs.getByte(53)); 
            // Read the id into a local first so wasNull() can be checked before any object is
            // built; a NULL department leaves the reference null rather than an instance with id
            // 0.
            long id=rs.getLong(54);            
              if (!rs.wasNull()){
                  bu.setOrPlantDepartment(new PlantDepartment(id));
                  this.pdPlantDepartment.loadInfo(trans, bu.getOrPlantDepartment());
              }else{
                  bu.setOrPlantDepartment(null);
              }              
            // Same pattern as the department: the production label layout is only built and loaded
            // when the column is not NULL.
            id = rs.getLong(55);             
              if (!rs.wasNull()){
                  bu.setOrProductionLabelLayout(new LabelLayout(id));
                  this.pdLabelLayout.loadInfo(trans, bu.getOrProductionLabelLayout());
              }else{
                  bu.setOrProductionLabelLayout(null);
              } 
            bu.setDepositLocationORContents(rs.getString(56));
            // getLong gives 0 when the reason code column is NULL.
            bu.setORContentsReasonID(rs.getLong(57));
            // Legal entity follows the same rule; a NULL column gives a null reference, never an
            // entity with id 0.
            id = rs.getLong(58);             
              if (!rs.wasNull()){
                  bu.setLegalEntity(new LegalEntity(id));
                  this.pdLegalEntity.loadInfo(trans, bu.getLegalEntity());
              }else{
                  bu.setLegalEntity(null);
              }
            // This runs one extra load per row, so a large result set costs one additional round
            // of queries for each business unit, as do the label layout, department and legal
            // entity loads above.
            bu.setAllDialogFlexFields(this.pdDialogFlexFields.loadAll(trans, bu.getID(), "BusinessUnit"));
            bu.setInvoicePdfTemplate(rs.getString(59));
            bu.setInvoicePeriodCloseDate(rs.getDate(60));
            dataArray.add(bu);
          }
        } catch (Exception e) {
            // Errors go to the server handler instead of being rethrown here; rows read before the
            // failure are still in the returned list.
            ExceptionHandlerServer.handle(e, this.getSession().getSysUserProfile().getName(), this.getSession());
        }  finally {
            try {
                // Closing in finally releases the result set and statement on every path; the
                // connection belongs to the transaction and is left open.
                DbUtils.close(rs,stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e, this.getSession().getSysUserProfile().getName(), this.getSession());
            }
        }
        return dataArray;
      }


    /**
     * Returns all the BusinessUnit the user of the transaction has access to
     * as an array of BusinessUnit instances
     *
     * @param trans the current transaction
     * @throws ServerArchipelException the operation could not be performed
     * @return Collection array of BusinessUnit instances
     */
    @Override
    public ArrayList<BusinessUnit> getCollectionPerSystemUser(Transaction trans) throws ServerArchipelException{
        // Same as the two-argument form with no OR servicing filter.
        return getCollectionPerSystemUser(trans, false);
    }


    /**
     * Returns all the BusinessUnit the user of the transaction has access to
     * as an array of BusinessUnit instances
     *
     * @param trans the current transaction
     * @param checkForOR when true, only business units flagged as OR servicing are returned
     * @throws ServerArchipelException the operation could not be performed
     * @return Collection array of BusinessUnit instances
     */
    public ArrayList<BusinessUnit> getCollectionPerSystemUser(Transaction trans, boolean checkForOR) throws ServerArchipelException{
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<BusinessUnit> dataArray = new ArrayList<>();

        try {
          long sysUserID = trans.getSysUserID();
          Connection con = trans.getConnection();
          // Only business units linked to the user's group through BUSINESSUNITSPERUSERGROUP are
          // returned. The column order sets the getter indexes in the loop, as in getCollection,
          // and the two lists differ in content and order.
          String sqlStatement =
        		  "select B.BUSINESSUNIT_ID, B.CODE, B.DESCRIPTION, B.PACKNOTENUMBERPREFIX, B.PLANT_ID, B.WEIGHINGTICKETNUMBERPREFIX, B.CONSIGNMENTNOTENUMBERPREFIX, " +
        	        " B.INVOICENUMBERPREFIX, B.STATEMENTNUMBERPREFIX, B.SOILTICKETNUMBERPREFIX, B.REMITBATCHNUMBERPREFIX, B.CONTACTMGRNUMBERPREFIX, B.WORKORDERNUMBERPREFIX, B.PURCHASEORDERNUMBERPREFIX," +
        	        " B.PACKNOTENUMBERLENGTH, B.WEIGHINGTICKETNUMBERLENGTH, " +
        	        " B.CONSIGNMENTNOTENUMBERLENGTH, B.INVOICENUMBERLENGTH, B.STATEMENTNUMBERLENGTH, B.SOILTICKETNUMBERLENGTH, " +
        	        " B.REMITBATCHNUMBERLENGTH, B.CONTACTMGRNUMBERLENGTH, B.WORKORDERNUMBERLENGTH, B.PURCHASEORDERNUMBERLENGTH, B.ILNNUMBER, B.STATUSBARCOLOR, " +
        	        " B.vatnumber, B.internalvatnumber, B.LABELLAYOUTOUTSCANACTSTOCK_ID, B.currentbatchno, B.proteuslaundrycode, B.createContactCOG, B.defaultbankinstitution_id " +
        	         " , B.PICKLISTNUMBERPREFIX, B.PICKLISTNUMBERLENGTH, B.ORSERVICINGBU,   B.ZIPPASSWORD,  B.SFTPUSERNAME,  B.SFTPPASSWORD,  B.SFTPPRIMARYADDRESS,  B.SFTPSECUNDARYADDRESS,  B.MERCHANTID, B.WEBORDERNUMBERPREFIX, B.WEBORDERNUMBERLENGTH " +
        	         " , B.EXTINVOICESNUMBERPREFIX,B.EXTINVOICESNUMBERLENGTH, B.SHIPMENTLISTNUMBERPREFIX, B.SHIPMENTLISTNUMBERLENGTH, B.CLEANROOMBATCHNUMBERPREFIX, B.CLEANROOMBATCHNUMBERLENGTH, p.code " +
        	          " , b.depositlocationorcontents, b.orcontentsreasoncode_id "+
        	          " , b.SENDINGEMAILADDRESS, b.RECIPIENTEMAILADDRESSNOERRORS, b.RECIPIENTEMAILADDRESSFAILED, B.INVOICEPERIODCLOSEDATE "+
        	        " from BUSINESSUNIT B, plant p," + 
        	        "BUSINESSUNITSPERUSERGROUP BB,SYSTEMUSER S " +
        	        " where S.SYSTEMUSER_ID = ? " +
        	        " and S.USERGROUP_ID = BB.USERGROUP_ID " +
        	        " and BB.BUSINESSUNIT_ID = B.BUSINESSUNIT_ID " +
        	        " and p.plant_id = b.plant_id ";

          // The OR filter adds a second placeholder; it must be appended before ORDER BY so the
          // clause stays valid.
          if (checkForOR){
              sqlStatement += " and B.ORSERVICINGBU = ?";
          }

          // The leading space of the earlier fragments is missing here, so the text before must
          // end in a space, as both branches do.
          sqlStatement += "order by B.CODE ";
          stmt = con.prepareStatement(sqlStatement);
          stmt.setLong(1,sysUserID);
          if (checkForOR){
                // Parameter 2 exists only when checkForOR added it; binding it otherwise would
                // fail. The value 1 matches the flag meaning used in the loop.
                stmt.setLong(2,1);
          }
          rs = stmt.executeQuery();

          BusinessUnit bu = null;
          while (rs.next()){
            bu = new BusinessUnit();
            bu.setID(rs.getLong(1));
            bu.setCode(rs.getString(2));
            bu.setDescription(rs.getString(3));
            bu.setPackNoteNumberPrefix(rs.getString(4));
            bu.setPlant(new Plant(rs.getLong(5)));
            bu.setWeighingTicketNumberPrefix(rs.getString(6));
            bu.setConsignmentNoteNumberPrefix(rs.getString(7));
            bu.setInvoiceNumberPrefix(rs.getString(8));
            bu.setStatementNumberPrefix(rs.getString(9));
            bu.setSoilTicketNumberPrefix(rs.getString(10));
            bu.setRemitBatchNumberPrefix(rs.getString(11));
            bu.setContactMgrNumberPrefix(rs.getString(12));
            bu.setWorkOrderNumberPrefix(rs.getString(13));
            bu.setPurchaseOrderNumberPrefix(rs.getString(14));
            bu.setPackNoteNumberLength(rs.getByte(15));
            bu.setWeighingTicketNumberLength(rs.getByte(16));
            bu.setConsignmentNoteNumberLength(rs.getByte(17));
            bu.setInvoiceNumberLength(rs.getByte(18));
            bu.setStatementNumberLength(rs.getByte(19));
            bu.setSoilTicketNumberLength(rs.getByte(20));
            bu.setRemitBatchNumberLength(rs.getByte(21));
            bu.setContactMgrNumberLength(rs.getByte(22));
            bu.setWorkOrderNumberLength(rs.getByte(23));
            bu.setPurchaseOrderNumberLength(rs.getByte(24));
            bu.setILNNumber(rs.getLong(25));
            bu.setStatusBarColor(rs.getString (26));
            bu.setVatNumber(rs.getString (27));
            bu.setInternalVatNumber(rs.getString (28));
            // As in getCollection, a NULL id clears the label layout, but its details are not
            // loaded in this method.
            bu.setLabelLayoutActiveStock(new LabelLayout(rs.getLong (29)));
            if (rs.wasNull()){
                bu.setLabelLayoutActiveStock(null);
            }
            bu.setCurrentBatchNo(rs.getString(30));
            bu.setProteusLaundryCode(rs.getString(31));
            bu.setCreateContactCOG(rs.getInt (32));
            // The default bank institution is kept only when the column is not NULL, and only its
            // id is set.
            bu.setDefaultBankInstitution(new BankInstitution(rs.getLong (33)));
            if (rs.wasNull()){
                bu.setDefaultBankInstitution(null);
            }
            bu.setPickListNumberPrefix(rs.getString(34));
            bu.setPickListNumberLength(rs.getByte(35));
            bu.setOrServicingBU(rs.getInt(36)==1);
            
            // These columns are stored encrypted and are decrypted row by row; the username and
            // both addresses go through the same password decryption.
            bu.setZipPassword(ABSCripto.decryptPassword(rs.getString(37)));            
            bu.setSftpUsername(ABSCripto.decryptPassword(rs.getString(38)));
            bu.setSftpPassword(ABSCripto.decryptPassword(rs.getString(39)));
            bu.setSftpPrimaryAddress(ABSCripto.decryptPassword(rs.getString(40)));
            bu.setSftpSecundaryAddress(ABSCripto.decryptPassword(rs.getString(41)));               
            bu.setMerchantId(rs.getLong(42));
              
            bu.setWebOrderNumberPrefix(rs.getString(43));
            bu.setWebOrderNumberLength(rs.getByte(44));
                
            bu.setExtInvoicesNumberPrefix(rs.getString(45));
            bu.setExtInvoicesNumberLength(rs.getByte(46));

            bu.setShipmentListNumberPrefix(rs.getString(47));
            bu.setShipmentListNumberLength(rs.getByte(48));
        
            bu.setCleanroomBatchNumberPrefix(rs.getString(49));
            bu.setCleanroomBatchNumberLength(rs.getByte(50));
            // Plant code comes from the joined plant row, so every returned unit has a plant with
            // id and code only.
            bu.getPlant().setCode(rs.getString(51));
            bu.setDepositLocationORContents(rs.getString(52));
            bu.setORContentsReasonID(rs.getLong(53));        
            bu.setSendingEmailAddress(rs.getString(54));
            bu.setRecipientEmailAddressNoErros(rs.getString(55));
            bu.setRecipientEmailAddressFailed(rs.getString(56));
            bu.setInvoicePeriodCloseDate( rs.getDate(57));
            // Results are ordered by business unit code; the list is empty when the user's group
            // has no linked units.
            dataArray.add(bu);
          }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e, this.getSession().getSysUserProfile().getName(), this.getSession());
        }  finally {
            try {
                DbUtils.close(rs,stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e, this.getSession().getSysUserProfile().getName(), this.getSession());
            }
        }
        return dataArray;

      }

}
