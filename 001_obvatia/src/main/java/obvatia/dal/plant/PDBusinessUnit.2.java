package obvatia.dal.plant;
import obvatia.bl.HelperService;
import obvatia.bl.applicationaccess.ContactCategory;
import obvatia.bl.applicationaccess.DialogFlexFields;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.billing.BankInstitution;
import obvatia.bl.billing.LegalEntity;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.StockRoomServicingBU;
import obvatia.bl.ors.ORDeliverBusinessUnit;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Division;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.Region;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDDialogFlexFields;
import obvatia.dal.garment.IPDStockRoomServicingBU;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCripto;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public class PDBusinessUnit extends PersistenceDelegate<BusinessUnit> implements IPDBusinessUnit {
	
	private IPDPlant pdPlant;
	private IPDBusinessUnitActivities pdBUActivities;
	private IPDStockRoomServicingBU pdStockRoomServicingBU;
	private IPDDialogFlexFields pdDialogFlexFields;
	
	/**
	 * Runs after the row is inserted, so po.getID() is valid for the child tables written here.
	 */
	@Override
	protected void actionsAfterCreatePO(Transaction trans, BusinessUnit po) throws ServerArchipelException {
		pdBUActivities.storeAll(trans, po.getID(), po.getAllActivities());
		pdStockRoomServicingBU.storeAll(trans, po.getID(), po.getAllStockrooms());
		// Only a servicing BU with ORS enabled gets delivery rows; it is given one extra row
		// pointing to itself with 1 service day.
		if (hasORS() && po.isOrServicingBU()) {
			storeAllORDeliverToBU(trans, po);
			// a servicing BU always delivers to itself
			ORDeliverBusinessUnit orbu = new ORDeliverBusinessUnit();
			orbu.setDeliverToBU(po);
			orbu.setServiceDays(1);
			// The final true marks this as an insert of the self-delivery row.
			insertUpdateORDeliverToBU(trans, orbu, po.getID(), true);
		}
		
		if(hasSCRUTINY())
		{
			createScrutinyNominalBU(trans, po, true); //insert
		}
		
		if (hasFlexFields()) {
			// Flex fields are replaced wholesale: all rows for this BU and dialog are removed,
			// then each current field is re-tagged with the dialog, the BU ID and insert flag 'I'
			// and stored again. An empty or null list leaves the BU with no flex fields.
			long dialogID = HelperService.getIDByCode(trans, "DIALOGS", "CODE", "DIALOG_ID", "BusinessUnit");	
			pdDialogFlexFields.removeAll(trans, po.getID(), dialogID);
			if (po.getAllDialogFlexFields() != null && po.getAllDialogFlexFields().size()>0) {
				for (Iterator<DialogFlexFields> it = po.getAllDialogFlexFields().iterator(); it.hasNext();) {
					DialogFlexFields dff = it.next();
					dff.setDialog(new Dialogs(dialogID));
					dff.setEntityID(po.getID());
					dff.setDbFlag('I');
				}
				pdDialogFlexFields.storeAll(trans, po.getID(), po.getAllDialogFlexFields());
			}
		}
		
		if (hasTreatmentBatch()) {
			// Each BU gets its own batch number sequence, named after its code, with values from 1
			// to 99999999999999.
			createSequence(trans, "SEQ_CLEANROOMBATCHNR", po.getCode(), 1L, 99999999999999L);
		}
	}
	/**
	 * Storing runs the same pre-checks as creating.
	 */
	@Override
	protected void actionsBeforeStorePO(Transaction trans, BusinessUnit po) throws ServerArchipelException {
		actionsBeforeCreatePO(trans, po);
	}
	/**
	 * Runs after the BU row is updated; child collections are written again against the same ID.
	 */
	@Override
	protected void actionsAfterStorePO(Transaction trans, BusinessUnit po) throws ServerArchipelException {
		pdBUActivities.storeAll(trans, po.getID(), po.getAllActivities());
		ArrayList stockrooms = po.getAllStockrooms();
		if (stockrooms != null) {
			for (Iterator it = stockrooms.iterator(); it.hasNext();) {
				StockRoomServicingBU sr = (StockRoomServicingBU) it.next();
				// A stockroom marked 'U' is removed and then re-inserted as 'I' by the storeAll
				// below, so an update becomes delete plus insert. This must happen before
				// storeAll, or storeAll would see the old flag.
				if (sr.getDbFlag() == 'U') {
					sr.setDbFlag('I');
					pdStockRoomServicingBU.remove(trans, po.getID(), sr.getID());
				}
			}
			pdStockRoomServicingBU.storeAll(trans, po.getID(), stockrooms);
		}
		// On update the delivery list is stored again, but the self-delivery row is not added,
		// unlike on create.
		if (hasORS()) {
			storeAllORDeliverToBU(trans,po);
		}
		
		if(hasSCRUTINY())
		{
			// false selects update mode, where create passed true for insert.
			createScrutinyNominalBU(trans, po, false); //update
		}
		
		if (hasFlexFields()) {
			long dialogID = HelperService.getIDByCode(trans, "DIALOGS", "CODE", "DIALOG_ID", "BusinessUnit");	
			// Same full replace of flex fields as on create.
			pdDialogFlexFields.removeAll(trans, po.getID(), dialogID);
			if (po.getAllDialogFlexFields() != null && po.getAllDialogFlexFields().size()>0) {
				for (Iterator<DialogFlexFields> it = po.getAllDialogFlexFields().iterator(); it.hasNext();) {
					DialogFlexFields dff = it.next();
					dff.setDialog(new Dialogs(dialogID));
					dff.setEntityID(po.getID());
					dff.setDbFlag('I');
				}
				pdDialogFlexFields.storeAll(trans, po.getID(), po.getAllDialogFlexFields());
			}
		}
	}
	/**
	 * Binds one UPDATE in fixed column order: every column value from 1 up, then the row ID last
	 * as the WHERE key. The statement text must list columns in exactly this order, so adding a
	 * field means inserting it here, in loadInfo and in the SQL at the same position.
	 */
	public void store(Connection conn, PreparedStatement stmt,
			BusinessUnit po, long sysUserID) throws Exception {

		int ndx=1;
		BusinessUnit bu = (BusinessUnit)po;
		stmt.setLong(ndx++, bu.getID());
		stmt.setString(ndx++, bu.getCode());
		stmt.setString(ndx++, bu.getDescription());		
		stmt.setString(ndx++, bu.getPackNoteNumberPrefix());
		stmt.setLong(ndx++, bu.getDivision().getID());
		stmt.setLong(ndx++, bu.getRegion().getID());
		stmt.setLong(ndx++, sysUserID);
		// The change timestamp is taken from the application clock at write time, not from the
		// object.
		stmt.setTimestamp(ndx++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(ndx++, bu.getPlant().getID());
		stmt.setString(ndx++, bu.getWeighingTicketNumberPrefix());
		stmt.setString(ndx++, bu.getConsignmentNoteNumberPrefix());
		stmt.setString(ndx++, bu.getInvoiceNumberPrefix());
		stmt.setString(ndx++, bu.getStatementNumberPrefix());
		stmt.setString(ndx++, bu.getSoilTicketNumberPrefix());
		stmt.setString(ndx++, bu.getRemitBatchNumberPrefix());
		stmt.setString(ndx++, bu.getContactMgrNumberPrefix());
		stmt.setString(ndx++, bu.getWorkOrderNumberPrefix());
		stmt.setString(ndx++, bu.getPurchaseOrderNumberPrefix());
		
		stmt.setByte(ndx++, bu.getPackNoteNumberLength());
		stmt.setByte(ndx++, bu.getWeighingTicketNumberLength());
		stmt.setByte(ndx++, bu.getConsignmentNoteNumberLength());
		stmt.setByte(ndx++, bu.getInvoiceNumberLength());
		stmt.setByte(ndx++, bu.getStatementNumberLength());
		stmt.setByte(ndx++, bu.getSoilTicketNumberLength());
		stmt.setByte(ndx++, bu.getRemitBatchNumberLength());
		stmt.setByte(ndx++, bu.getContactMgrNumberLength());
		stmt.setByte(ndx++, bu.getWorkOrderNumberLength());
		stmt.setByte(ndx++, bu.getPurchaseOrderNumberLength());

		stmt.setLong(ndx++, bu.getILNNumber());
		
		stmt.setString(ndx++, bu.getStatusBarColor());
		stmt.setString(ndx++, bu.getVatNumber());
		stmt.setString(ndx++, bu.getInternalVatNumber());
		// Optional references go in as NULL when absent, which loadInfo turns back into null
		// through wasNull.
		if (bu.getLabelLayoutActiveStock() != null) {
			stmt.setLong(ndx++, bu.getLabelLayoutActiveStock().getID());
		} else {
			stmt.setNull(ndx++, java.sql.Types.NUMERIC);
		}
		stmt.setString(ndx++, bu.getCurrentBatchNo());
		stmt.setString(ndx++, bu.getClientDelNoteNumberPrefix());
		stmt.setByte(ndx++, bu.getClientDelNoteNumberLength());
		stmt.setString(ndx++, bu.getClientInvoiceNumberPrefix());
		stmt.setByte(ndx++, bu.getClientInvoiceNumberLength());
		stmt.setString(ndx++, bu.getProteusLaundryCode());
		stmt.setInt(ndx++, bu.getCreateContactCOG());
		if (bu.getContactCategory() != null) {
			stmt.setLong(ndx++, bu.getContactCategory().getID());
		} else {
			stmt.setNull(ndx++, java.sql.Types.NUMERIC);
		}
		if (bu.getFollowUpUser() != null) {
			stmt.setLong(ndx++, bu.getFollowUpUser().getID());
		} else {
			stmt.setNull(ndx++, java.sql.Types.NUMERIC);
		}
		if (bu.getDefaultBankInstitution() != null) {
			stmt.setLong(ndx++, bu.getDefaultBankInstitution().getID());
		} else {
			stmt.setNull(ndx++, java.sql.Types.NUMERIC);
		}
		stmt.setString(ndx++, bu.getPickListNumberPrefix());
		stmt.setByte(ndx++, bu.getPickListNumberLength());
		stmt.setInt(ndx++, (bu.isOrServicingBU()?1:0));
		// Credentials and SFTP addresses are written encrypted; loadInfo decrypts the same
		// columns, so both sides must change together.
		stmt.setString(ndx++, ABSCripto.encryptPassword(bu.getZipPassword()));
		stmt.setString(ndx++, ABSCripto.encryptPassword(bu.getSftpUsername()));
		stmt.setString(ndx++, ABSCripto.encryptPassword(bu.getSftpPassword()));
		stmt.setString(ndx++, ABSCripto.encryptPassword(bu.getSftpPrimaryAddress()));
		stmt.setString(ndx++, ABSCripto.encryptPassword(bu.getSftpSecundaryAddress()));
		stmt.setLong(ndx++, bu.getMerchantId());
		stmt.setString(ndx++, bu.getWebOrderNumberPrefix());
		stmt.setByte(ndx++, bu.getWebOrderNumberLength());
		stmt.setString(ndx++, bu.getWorkOrderReferencePrefix());
		stmt.setByte(ndx++, bu.getWorkOrderReferenceLength());
		stmt.setString(ndx++, bu.getExtInvoicesNumberPrefix());
		stmt.setByte(ndx++, bu.getExtInvoicesNumberLength());
		stmt.setString(ndx++, ABSCripto.encryptPassword(bu.getOldPassword()));
		if (bu.getPasswordTimestamp() != null) {
			stmt.setTimestamp(ndx++, bu.getPasswordTimestamp());
		} else {
			stmt.setNull(ndx++, java.sql.Types.TIMESTAMP);
		}
		stmt.setString(ndx++, bu.getShipmentListNumberPrefix());
		stmt.setByte(ndx++, bu.getShipmentListNumberLength());
		stmt.setString(ndx++, bu.getCleanroomBatchNumberPrefix());
		stmt.setByte(ndx++, bu.getCleanroomBatchNumberLength());
		if (bu.getOrPlantDepartment() != null) {
			stmt.setLong(ndx++, bu.getOrPlantDepartment().getID());
		} else {
			stmt.setNull(ndx++, java.sql.Types.NUMERIC);
		}
		if (bu.getOrProductionLabelLayout() != null) {
			stmt.setLong(ndx++, bu.getOrProductionLabelLayout().getID());
		} else {
			stmt.setNull(ndx++, java.sql.Types.NUMERIC);
		}
		stmt.setString(ndx++, bu.getDepositLocationORContents());
		// A reason ID of 0 or less is written as NULL; on load a NULL comes back as 0, so the two
		// round-trip consistently.
		if (bu.getORContentsReasonID() > 0) {
			stmt.setLong(ndx++, bu.getORContentsReasonID());
		} else {
			stmt.setNull(ndx++, java.sql.Types.NUMERIC);
		}
		stmt.setString(ndx++, bu.getSendingEmailAddress());
		stmt.setString(ndx++, bu.getRecipientEmailAddressNoErros());
		stmt.setString(ndx++, bu.getRecipientEmailAddressFailed());
		
		if (bu.getLegalEntity() != null) { 
			stmt.setLong(ndx++, bu.getLegalEntity().getID());
		} else {
			stmt.setNull(ndx++, java.sql.Types.NUMERIC);
		}
		
		if (bu.getBundleSortLabelLayout() != null) {
			stmt.setLong(ndx++, bu.getBundleSortLabelLayout().getID());
		} else {
			stmt.setNull(ndx++, java.sql.Types.NUMERIC);
		}
		
		stmt.setString(ndx++, bu.getInvoicePdfTemplate());
		
		stmt.setDate(ndx++, bu.getInvoicePeriodCloseDate());
		
		// The ID is bound a second time at the end for the WHERE clause; the first binding at
		// index 1 sets the key column itself.
		stmt.setLong(ndx++, po.getID());
		
		int rows = stmt.executeUpdate();
		// Zero rows updated means no row with this ID exists, so it is reported as NO_DATA_FOUND
		// rather than passing silently.
		if (rows==0) {
		    throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}
	/**
	 * Reads one row by ID into po. Column 1 is the ID already known, so reading starts at column 2
	 * and must follow the same order as store.
	 */
	public void loadInfo(Connection conn, PreparedStatement stmt, BusinessUnit po) throws Exception {
		int ndx=1;
		BusinessUnit bu = (BusinessUnit)po;
		stmt.setLong(ndx++, bu.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// No matching row raises NO_DATA_FOUND, so callers never get a half-filled object.
			if (rs.next()) {
				ndx=2;
				bu.setCode(rs.getString(ndx++));
				bu.setDescription(rs.getString(ndx++));			
				bu.setPackNoteNumberPrefix(rs.getString(ndx++));
				Division div = new Division(rs.getLong(ndx++));
				bu.setDivision(div);
				Region reg = new Region(rs.getLong(ndx++));
				bu.setRegion(reg);
				bu.setSystemUserID(rs.getLong(ndx++));
				bu.setTimestamp(rs.getTimestamp(ndx++));
				Plant plant = new Plant(rs.getLong(ndx++));
				bu.setPlant(plant);
				bu.setWeighingTicketNumberPrefix(rs.getString(ndx++));
				bu.setConsignmentNoteNumberPrefix(rs.getString(ndx++));
				bu.setInvoiceNumberPrefix(rs.getString(ndx++));
				bu.setStatementNumberPrefix(rs.getString(ndx++));
				bu.setSoilTicketNumberPrefix(rs.getString(ndx++));
				bu.setRemitBatchNumberPrefix(rs.getString(ndx++));
				bu.setContactMgrNumberPrefix(rs.getString(ndx++));
				bu.setWorkOrderNumberPrefix(rs.getString(ndx++));
				bu.setPurchaseOrderNumberPrefix(rs.getString(ndx++));
				
				bu.setPackNoteNumberLength(rs.getByte(ndx++));
				bu.setWeighingTicketNumberLength(rs.getByte(ndx++));
				bu.setConsignmentNoteNumberLength(rs.getByte(ndx++));
				bu.setInvoiceNumberLength(rs.getByte(ndx++));
				bu.setStatementNumberLength(rs.getByte(ndx++));
				bu.setSoilTicketNumberLength(rs.getByte(ndx++));
				bu.setRemitBatchNumberLength(rs.getByte(ndx++));
				bu.setContactMgrNumberLength(rs.getByte(ndx++));
				bu.setWorkOrderNumberLength(rs.getByte(ndx++));
				bu.setPurchaseOrderNumberLength(rs.getByte(ndx++));
	
				bu.setILNNumber(rs.getLong(ndx++));
				
				bu.setStatusBarColor(rs.getString(ndx++));
				
				bu.setVatNumber(rs.getString(ndx++));
				bu.setInternalVatNumber(rs.getString(ndx++));
				// getLong returns 0 for SQL NULL, so a placeholder object is built first and then
				// cleared when wasNull reports the column was NULL; a NULL therefore loads as
				// null, never as an object with ID 0.
				bu.setLabelLayoutActiveStock(new LabelLayout(rs.getLong(ndx++)));
				if (rs.wasNull()) {
					bu.setLabelLayoutActiveStock(null);
				}
				bu.setCurrentBatchNo(rs.getString(ndx++));
				bu.setClientDelNoteNumberPrefix(rs.getString(ndx++));
				bu.setClientDelNoteNumberLength(rs.getByte(ndx++));
				bu.setClientInvoiceNumberPrefix(rs.getString(ndx++));
				bu.setClientInvoiceNumberLength(rs.getByte(ndx++));
				bu.setProteusLaundryCode(rs.getString(ndx++));
				bu.setCreateContactCOG(rs.getInt(ndx++));
				bu.setContactCategory(new ContactCategory(rs.getLong(ndx++)));
				if (rs.wasNull()) {
					bu.setContactCategory(null);
				}
				bu.setFollowUpUser(new SysUserProfile(rs.getLong(ndx++)));
				if (rs.wasNull()) {
					bu.setFollowUpUser(null);
				}
				bu.setDefaultBankInstitution(new BankInstitution(rs.getLong(ndx++)));
				if (rs.wasNull()) {
					bu.setDefaultBankInstitution(null);
				}
				bu.setPickListNumberPrefix(rs.getString(ndx++));
				bu.setPickListNumberLength(rs.getByte(ndx++));
		
				// Stored as 1 or 0 by store; any value other than 1 reads as false.
				bu.setOrServicingBU(rs.getInt(ndx++)==1);
				// These columns are encrypted by store with encryptPassword, so every read must
				// decrypt with the matching call or the stored text ends up in the object.
				bu.setZipPassword(ABSCripto.decryptPassword(rs.getString(ndx++)));
				
				bu.setSftpUsername(ABSCripto.decryptPassword(rs.getString(ndx++)));
				bu.setSftpPassword(ABSCripto.decryptPassword(rs.getString(ndx++)));
				bu.setSftpPrimaryAddress(ABSCripto.decryptPassword(rs.getString(ndx++)));
				bu.setSftpSecundaryAddress(ABSCripto.decryptPassword(rs.getString(ndx++)));
				bu.setMerchantId(rs.getLong(ndx++));
				bu.setWebOrderNumberPrefix(rs.getString(ndx++));
				bu.setWebOrderNumberLength(rs.getByte(ndx++));
				bu.setWorkOrderReferencePrefix(rs.getString(ndx++));
				bu.setWorkOrderReferenceLength(rs.getByte(ndx++));
				bu.setExtInvoicesNumberPrefix(rs.getString(ndx++));
				bu.setExtInvoicesNumberLength(rs.getByte(ndx++));
				
				bu.setOldPassword(ABSCripto.decryptPassword(rs.getString(ndx++)));
				bu.setPasswordTimestamp(rs.getTimestamp(ndx++));
				bu.setShipmentListNumberPrefix(rs.getString(ndx++));
				bu.setShipmentListNumberLength(rs.getByte(ndx++));
				bu.setCleanroomBatchNumberPrefix(rs.getString(ndx++));
				bu.setCleanroomBatchNumberLength(rs.getByte(ndx++));
				long id = rs.getLong(ndx++);
				if (!rs.wasNull()) {
					bu.setOrPlantDepartment(new PlantDepartment(id));
				} else {
					bu.setOrPlantDepartment(null);
				}
				id = rs.getLong(ndx++);
				if (!rs.wasNull()) {
					bu.setOrProductionLabelLayout(new LabelLayout(id));
				} else {
					bu.setOrProductionLabelLayout(null);
				}

				bu.setDepositLocationORContents(rs.getString(ndx++));
				bu.setORContentsReasonID(rs.getLong(ndx++));
				bu.setSendingEmailAddress(rs.getString(ndx++));
				bu.setRecipientEmailAddressNoErros(rs.getString(ndx++));
				bu.setRecipientEmailAddressFailed(rs.getString(ndx++));
				
				id = rs.getLong(ndx++);
				if (!rs.wasNull()) {
					bu.setLegalEntity(new LegalEntity(id));
				} else {
					bu.setLegalEntity(null);
				}						
				
				id = rs.getLong(ndx++);
				if (!rs.wasNull()) {
					bu.setBundleSortLabelLayout(new LabelLayout(id));
				} else {
					bu.setBundleSortLabelLayout(null);
				}						
				
				bu.setInvoicePdfTemplate(rs.getString(ndx++));
				
				bu.setInvoicePeriodCloseDate(rs.getDate(ndx++));
				
			} else {
			    throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
		} finally {
			DbUtils.close(rs);
		}
	}
	/**
	 * Loads the BU and then its plant, so print queue code can use plant data without a second
	 * lookup. The plant object is the one loadInfo set from the row, holding only its ID until it
	 * is filled here.
	 */
	public void loadInfoForPrintQueue(Transaction trans, BusinessUnit po) throws ServerArchipelException {
		BusinessUnit bu = (BusinessUnit)po;
		loadInfo(trans, bu);
	
		pdPlant.loadInfo(trans, bu.getPlant());
	}	

}
