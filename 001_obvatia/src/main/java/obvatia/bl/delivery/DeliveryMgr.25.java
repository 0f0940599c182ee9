package obvatia.bl.delivery;
import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.customer.IPDTemporaryDeliveryStop;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteContainer;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dto.DTONumber;
import obvatia.dto.delivery.DTOLinenSmoothenerQuantities;
import obvatia.dto.delivery.DTOPackingNote;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * This class implements the IDeliveryMgr interface.
 *
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class DeliveryMgr extends GenericManager implements IDeliveryMgr
{

	private transient IPDPackingNote pdPackingNote;
	private transient IPDPackingNoteLine pdPackingNoteLine;
	private transient IPDRouteControl pdRouteControl;
	private transient IPDPackingNoteContainer pdPackingNoteContainer;
	private transient IPDTemporaryDeliveryStop pdTemporaryDeliveryStop;


	/**
	 * (non-Javadoc)
	 * @see obvatia.bl.delivery.IDeliveryMgr#processCustomerDeliveryNote(obvatia.bl.delivery.PackingNote, obvatia.bl.plant.Plant, boolean, boolean)
	 */
	public void processCustomerDeliveryNote(PackingNote pn, Plant plant, boolean correctionTicket, boolean onSiteInventory) throws ServerArchipelException
	{
		Transaction trans = null;

		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			deliveryService.processCustomerDeliveryNote(trans, pn, plant, correctionTicket, onSiteInventory);
		// The commit runs only after the service call has succeeded. The finally block releases
		// the transaction either way.
		trans.commit();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			// The transaction is released on every path, including when getTransaction failed and
			// trans is null.
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList getAllPackingNoteContainers(long packingNoteId) throws ServerArchipelException
	{
		Transaction transaction = null;
		try
		{
			transaction = TransactionManager.getInstance().getTransaction(getSession());
			return pdPackingNoteContainer.loadAll(transaction, packingNoteId);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(transaction);
		}
		// This is reached only when the handler does not throw, and the caller then receives null.
		return null;
	}

	/**
	 * (non-Javadoc)
	 * @see obvatia.bl.delivery.IDeliveryMgr#getPackingNoteFromDeliveryVariations(long, long, long, long, long, String)
	 */
	public PackingNote getPackingNoteFromDeliveryVariations(long distributionpoint_id, long product_id, long sizedefinition_id,long finishingmethod_id, long deliverydate, String processed) throws ServerArchipelException
	{
		String[] fields = {"DISTRIBUTIONPOINT_ID","PRODUCT_ID","SIZEDEFINITION_ID","FINISHINGMETHOD_ID","DELIVERYDATE","PROCESSED"};
		Object[] values = {	distributionpoint_id, product_id,sizedefinition_id,finishingmethod_id,	ABSUtil.fromLongToDate(deliverydate),processed};
		Transaction trans = null;
		PackingNote packingNote = new PackingNote();
		// -1 stays as the ID when no lookup result is set, so the returned note may be unloaded.
		long id = -1;

		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// This looks up the packing note ID on DELIVERYVARIATIONS by matching all 6 fields.
			// The field count must equal the length of fields and values.
			id = HelperService.getIDByCode(trans, "DELIVERYVARIATIONS", "PACKINGNOTE_ID", 6, fields, values);
			packingNote.setID(id);
			pdPackingNote.load(trans, packingNote);
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}

		// A new, non-null PackingNote is always returned, even after a handled failure.
		return packingNote;
	}

	public ArrayList<DTOPackingNote> getPrePackingNotesForLinenSmoothener(SelectionCriteria sc) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());

			return pdPackingNote.getPrePackingNotesForLinenSmoothener(trans, sc);
		} catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}

		return null;
	}

	public ArrayList<DTOLinenSmoothenerQuantities> getReduceQuantitiesForLinenSmoothener(ArrayList<Long> packingNotesIDs, SelectionCriteria parentSc) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());

			return pdPackingNote.getReduceQuantitiesForLinenSmoothener(trans, packingNotesIDs, parentSc);
		} catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}

		return null;
	}

	public long processSendIncidentalInventory(long fromCustomerNo, long toCustomerNo, Employee emailReceiver, int sortOrder,	boolean exportToFolder) throws ServerArchipelException
	{
		ABSResourceBundle.getBundle("SendIncidentalInventory_Res");
		Transaction trans = null;
		String sqlStatement = null;
		// -1 is returned when no log process job could be created.
		long absLogProcessJobID = -1;
		int settingLogDestination = -1;

		try
		{
			Plant plant = getSession().getCurrentBusinessUnit().getPlant();
			// This is fetched before the transaction is opened. A failure here leaves trans null,
			// which the finally block allows for.
			settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(plant);

			/* Create the LogProcessJob */
			long workstationID = getSession().getWorkstation()!=null?getSession().getWorkstation().getID():-1;
			long systemUserID = getSession().getSysUserProfile()!=null ? getSession().getSysUserProfile().getID():-1;
			AbsLogProcessJob absLogProcessJob = AppServer.getInstance().createAbsLogProcessJobObject("SendIncidentalInventory", plant.getID(), workstationID, systemUserID);

			if (absLogProcessJob != null)
				absLogProcessJobID = absLogProcessJob.getID();

			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The job ID is passed along so the export can log under the created process job.
			pdPackingNoteLine.sendIncidentalInventory(trans, fromCustomerNo, toCustomerNo, emailReceiver.getID(), sortOrder, absLogProcessJobID, exportToFolder);
		}
		catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			if ( trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}

		// The caller gets the job ID to follow the process log.
		return absLogProcessJobID;
	}

	public void reduceQuantitiesForLinenSmoothener(CallbackObject pl, ArrayList<Long> packingNotesIDs, ArrayList<DTOLinenSmoothenerQuantities> enteredQuantities, String dialogCode) throws ServerArchipelException
	{
		Transaction trans = null;
		// Progress messages are reported to the client callback and also logged under dialogCode.
		ProxyCallbackProgressListenerWithLogger proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, "ReduceQuantitiesForLinenSmoothener", getSession(), true);
		try
		{
			proxyPL.startProcess();
			proxyPL.setNoOfUnitsBar(enteredQuantities.size());
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// This is read once for the whole run and used both for the message and for the setup
			// check.
			int ssDefaultReduceFactor = AppServer.getIntSettingValue("DEFAULTREDUCEFACTOR");
			proxyPL.setMessage("\n");
			// A DEFAULTREDUCEFACTOR of 4 or less is reported as using factors, and anything higher
			// as without factors.
			proxyPL.setMessage(getResourceBundle().getString("msgReducingQuantities") + " " + getResourceBundle().getString(ssDefaultReduceFactor <= 4 ? "msgUsingFactors" : "msgWithoutFactors"));
			proxyPL.setMessage(getResourceBundle().getString("msgForSelectedPNs") + ": " + pdPackingNote.getNoteNumbers(trans, packingNotesIDs));

			String customerWithWrongSetup = pdPackingNote.getCustomerWithWrongReduceFactor(trans, packingNotesIDs, ssDefaultReduceFactor);
			if (customerWithWrongSetup != null)
			{
				proxyPL.setErrorMessage(getResourceBundle().getString("msgCustomerSetupAndSSDefaultReduceFactor1"));
				proxyPL.setErrorMessage(getResourceBundle().getString("msgCustomerSetupAndSSDefaultReduceFactor2"));
				proxyPL.setErrorMessage(getResourceBundle().getString("msgCustomerSetupAndSSDefaultReduceFactor3") + " " + customerWithWrongSetup);
				// The run is stopped before any line is changed, because a customer's reduce
				// factor setup conflicts with the DEFAULTREDUCEFACTOR setting.
				trans.rollback();
				return;
			}

			/*
			 * Get the values of setting REDUCEFACTORA,B and C
			 */
			float ssReduceFactorA = AppServer.getFloatSettingValue("REDUCEFACTORA");
			float ssReduceFactorB = AppServer.getFloatSettingValue("REDUCEFACTORB");
			float ssReduceFactorC = AppServer.getFloatSettingValue("REDUCEFACTORC");

			//reference for the client selected value
			float[] factor = {0,ssReduceFactorA, ssReduceFactorB, ssReduceFactorC,1};

			// Each quantity row is handled in turn, and any failed check rolls back the whole
			// transaction, so rows already updated are undone as well.
			for (DTOLinenSmoothenerQuantities dto : enteredQuantities)
			{
				// A value of -999 means no available quantity was entered. The row is then treated
				// as fully available, so nothing is printed and no line is reduced for it.
				if (dto.getQtyAvailable() == -999)
					dto.setQtyAvailable(dto.getQtyToDeliver());

				// Printing is suppressed when the available quantity covers the quantity to
				// deliver. In that case sum stays 0 and no line is reduced.
				boolean supressPrinting = dto.getQtyAvailable() >= dto.getQtyToDeliver();
				if (! supressPrinting)
				{
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message110") + " " + dto.getProductCode() + ", " + getResourceBundle().getString(" proxyPL_Message113") + " " + dto.getSizeCode());
					proxyPL.setMessage("\t" + ABSUtil.rightPad(getResourceBundle().getString("qtyToBeDelivered"), 30, ' ') + " = " + ABSUtil.LeftPad(String.valueOf(dto.getQtyToDeliver()), 5));
					proxyPL.setMessage("\t" + ABSUtil.rightPad(getResourceBundle().getString("qtyAvailable"), 30, ' ') + " = " + ABSUtil.LeftPad(String.valueOf(dto.getQtyAvailable()), 5));
					proxyPL.setMessage("\t" + ABSUtil.rightPad(getResourceBundle().getString("qtyNotReducible"), 30, ' ') + " = " + ABSUtil.LeftPad(String.valueOf(dto.getQtyNotReducible()), 5));
				}

				dto.setPackingNoteLines(pdPackingNoteLine.getLinesForLinenReduction(trans, dto.getProductID(), dto.getSizeID(), packingNotesIDs));
				double sum = 0;

				if (dto.getQtyAvailable() < dto.getQtyToDeliver())
				{
					for (PackingNoteLine pnl : dto.getPackingNoteLines()) {
						// The weight of each line is its to-be-delivered amount times the factor
						// picked by its packing note's reduce factor. That reduce factor must be
						// an index from 0 to 4 into factor, or the lookup throws.
						sum += pnl.getToBeDeliveredAmount() * factor[pnl.getPackingNote().getReduceFactor()];
					}
				}

				// This is the percentage of the weighted total that must be taken off. For
				// example, to deliver 100 with 80 available and a weighted sum of 200 gives
				// (100-80)*100/200 = 10.0. A zero sum yields 0, so no division by zero happens.
				double reducePercentage = ABSUtil.round(sum == 0 ? 0 : ((dto.getQtyToDeliver() - dto.getQtyAvailable()) * 100)/sum, 2);

				if (! supressPrinting)
				{
					proxyPL.setMessage("\t" + ABSUtil.rightPad(getResourceBundle().getString("ReducePercentage"), 30, ' ') + " = " + ABSUtil.LeftPad(String.valueOf(reducePercentage), 5));
					proxyPL.setMessage(ABSUtil.rightPad(getResourceBundle().getString("Note"), 15, ' ') + ABSUtil.rightPad(getResourceBundle().getString("Customer"), 15, ' ') +	ABSUtil.rightPad(getResourceBundle().getString("Deptnr"), 10, ' ') + ABSUtil.rightPad(getResourceBundle().getString("CPnr"), 10, ' ') + ABSUtil.rightPad(getResourceBundle().getString("Delivery_date"), 20, ' ') + ABSUtil.rightPad(getResourceBundle().getString("Old_ToBeDel"), 20, ' ') + ABSUtil.rightPad(getResourceBundle().getString("New_ToBeDel"), 20, ' ') + ABSUtil.rightPad(getResourceBundle().getString("ReduceQty"), 20, ' ') + ABSUtil.rightPad(getResourceBundle().getString("ReduceFactor"), 20, ' '));
				}

				int qtyToBeDeliveredNew = 0;
				proxyPL.setNoOfSubunitsBar(dto.getPackingNoteLines().size());

				for (PackingNoteLine pnl : dto.getPackingNoteLines()) {
					// Rounding up means each line gives up at least its exact share. For example,
					// 37 * 10% * 0.5 = 1.85 becomes 2.
					pnl.setReduceQuantity((int)ABSUtil.roundUp(pnl.getToBeDeliveredAmount() * reducePercentage * factor[pnl.getPackingNote().getReduceFactor()] / 100.0));

					if (pnl.getBundleQty() > 1 && pnl.getPackingNote().getDepartment().isStandardPackAmount())
					{
						//reduced qty must be multiple of the bundle quantity
						pnl.setReduceQuantity((int)(ABSUtil.getMultipleOfBiggerThan(pnl.getBundleQty(), pnl.getReduceQuantity())));
					}

					//check that the new to bedelivered amount is positive
					if (pnl.getReduceQuantity() > pnl.getToBeDeliveredAmount())
						pnl.setReduceQuantity(pnl.getToBeDeliveredAmount());

					if (! supressPrinting)
					{
						proxyPL.setMessage(ABSUtil.rightPad(String.valueOf(pnl.getPackingNote().getNoteNumber()), 15, ' ') +
								ABSUtil.rightPad(String.valueOf(pnl.getPackingNote().getCustomer().getNumber()), 15, ' ') +
								ABSUtil.rightPad(String.valueOf(pnl.getPackingNote().getDepartment().getNumber()), 10, ' ') +
								ABSUtil.rightPad(String.valueOf(pnl.getPackingNote().getDistributionPoint().getDistributionPointNumber()), 10, ' ') +
								ABSUtil.rightPad(String.valueOf(pnl.getPackingNote().getDeliveryDate()), 20, ' ') +
								ABSUtil.rightPad(String.valueOf(pnl.getToBeDeliveredAmount()), 20, ' ') +
								ABSUtil.rightPad(String.valueOf(pnl.getToBeDeliveredAmount()-pnl.getReduceQuantity()), 20, ' ') +
								ABSUtil.rightPad(String.valueOf(pnl.getReduceQuantity()), 20, ' ') +
								ABSUtil.rightPad(String.valueOf(factor[pnl.getPackingNote().getReduceFactor()]), 20, ' '));
					}

					// The amount is lowered before the update below, so the stored line holds the
					// reduced quantity.
					pnl.setToBeDeliveredAmount(pnl.getToBeDeliveredAmount()-pnl.getReduceQuantity());
					qtyToBeDeliveredNew = qtyToBeDeliveredNew + pnl.getToBeDeliveredAmount();

					/* Update the pnl */
					pdPackingNoteLine.updatePNLForLinenSmoothener(trans, pnl);
					proxyPL.incrementSubUnitsBar();
				}

				//to make sure that we are not be cleaning more than the available qty in the facility:
				//see after rounding amounts to be delivered are not grater than we have in facility
				if (Math.floor((dto.getQtyAvailable() * 1.1)) < qtyToBeDeliveredNew)
				{
					proxyPL.setErrorMessage(getResourceBundle().getString("msgProcessingFailedBecauseOfRounding3") + " " + dto.getProductCode());
					proxyPL.setErrorMessage(getResourceBundle().getString("New_ToBeDel") + " = " + qtyToBeDeliveredNew + ", " + getResourceBundle().getString("qtyAvailable") + " = " + dto.getQtyAvailable());

					// Lines updated so far in this run are not kept.
					trans.rollback();
					return;
				}

				if (! supressPrinting)
					proxyPL.setMessage("\n");

				proxyPL.incrementBar();
			}

			// This is a copy, so the bulk note IDs added below reach the route control update but
			// not updatePrePackingNotes.
			ArrayList<Long> pnIDs = new ArrayList<Long>();
			pnIDs.addAll(packingNotesIDs);

			pdPackingNote.updatePrePackingNotes(trans, packingNotesIDs);
			List<DTONumber> bulkNotesIDs = pdPackingNote.getBulkPackingNotes(trans, packingNotesIDs);
			if (! bulkNotesIDs.isEmpty())
			{
				// Bulk notes are given the PN status with code "10" after their lines are updated.
				long statusID = AppServer.getInstance().getStatusID("PN", "10", getSession().getLocale());
				for (DTONumber bulkPN : bulkNotesIDs) {
					pdPackingNoteLine.updateBulkPNLForLinenSmoothener(trans, bulkPN.getID());
					pdPackingNote.updatePackingNoteStatus(trans, bulkPN.getID(), statusID);
					pnIDs.add(bulkPN.getID());
					proxyPL.setMessage(getResourceBundle().getString("msgUpdatedBulkPrePN") + " " + bulkPN.getNumber());
				}
			}

			// This runs after the bulk notes have been added, so their route packing status is
			// updated too.
			pdRouteControl.updatePackingStatusAfterPNReduce(trans, pnIDs);

			trans.commit();
		} catch (ServerArchipelException e) {
			proxyPL.setErrorMessage(getResourceBundle().getString("msgProcessingFailed"));
			proxyPL.setErrorMessage(e.getMessage());
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
			// The progress run is closed even on failure or early return, after the transaction
			// has been released.
			proxyPL.endProcess(getSession());
		}
	}

	public void processPackingNotesForLinenSmoothener(List<Long> packingNotesIDs) throws ServerArchipelException
	{
		Transaction trans = null;

		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());

			ArrayList<Long> pnIDs = new ArrayList<Long>();
			pnIDs.addAll(packingNotesIDs);
			// The bulk notes are looked up after the selected notes have been updated, within the
			// same transaction.
			pdPackingNote.updatePrePackingNotes(trans, packingNotesIDs);

			List<DTONumber> bulkNotes = pdPackingNote.getBulkPackingNotes(trans, packingNotesIDs);

			if (! bulkNotes.isEmpty())
			{
				ArrayList<Long> bulkNotesIDs = new ArrayList<Long>(bulkNotes.size());
				for (DTONumber bulkPN : bulkNotes) {
					bulkNotesIDs.add(bulkPN.getID());
				}

				// Bulk notes get the same pre-packing-note update as the selected notes here. The
				// reducing path instead updates their lines and sets their status.
				pdPackingNote.updatePrePackingNotes(trans, bulkNotesIDs);
				pnIDs.addAll(bulkNotesIDs);
			}

			pdRouteControl.updatePackingStatusAfterPNReduce(trans, pnIDs);

			trans.commit();
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public long processReceiveIncidentalInventory(String fileContents, long customerID, long lInventoryDate, int factor, int testRun) throws ServerArchipelException
	{
		Transaction trans = null;
		long absLogProcessJobID = -1;

		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());

			long workstationID = getSession().getWorkstation()!=null?getSession().getWorkstation().getID():-1;
			long systemUserID = getSession().getSysUserProfile()!=null ? getSession().getSysUserProfile().getID():-1;

			Date inventoryDate = ABSUtil.fromLongToDate(lInventoryDate);

			// The job is created before the import runs so that its ID can be handed to it.
			AbsLogProcessJob absLogProcessJob = AppServer.getInstance().createAbsLogProcessJobObject("ReceiveIncidentalInventory", getSession().getCurrentBusinessUnit().getPlant().getID(), workstationID, systemUserID);

			if (absLogProcessJob != null)
				absLogProcessJobID = absLogProcessJob.getID();

			// This method has no commit here, and exceptions pass straight to the caller.
			pdTemporaryDeliveryStop.processReceiveIncidentalInventory(trans, fileContents, customerID, inventoryDate, factor, testRun, absLogProcessJobID, getSession().getCurrentBusinessUnit().getID());
		} finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
		return absLogProcessJobID;
	}

	public List<Long> getChildNotesForBulkPackingNotes(List<Long> bulkNotesForSelectedRows) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPackingNote.getChildNotesForBulkPackingNotes(trans, bulkNotesForSelectedRows);
		} catch(ServerArchipelException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}

		// On a handled failure this returns an empty list instead of null.
		return Collections.emptyList();
	}
	
	@Override
	public PackingNote createBulkPakingNoteForOutscanMultiRead(List<PackingNote> packingNotes) throws ServerArchipelException {
		Transaction trans = null;
		PackingNote bulkPackingNoteID = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			bulkPackingNoteID = deliveryService.createBulkPackingNoteForMultiReadOutscan(trans, packingNotes);
			trans.commit();
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		// This is null if the creation failed and the handler did not throw.
		return bulkPackingNoteID;
	}

	public void processPackingNotesLinkedToBulkDeliveryNote(PackingNote bulkPackingNote, boolean copyContainer) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());

			deliveryService.processPackingNotesLinkedToBulkDeliveryNote(trans, bulkPackingNote, copyContainer);

			trans.commit();
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public void refreshLinesOnBulkPackingNote(PackingNote bulkPackingNote, List<PackingNote> packingNotes) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			deliveryService.refreshLinesOnBulkPackingNote(trans, bulkPackingNote, packingNotes);
			trans.commit();
		} catch (ServerArchipelException | SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
}
