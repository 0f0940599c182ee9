package obvatia.dal.garment;

import obvatia.bl.MethodObject;
import obvatia.bl.garment.BackOrderExecutionWOL;
import obvatia.bl.garment.BackOrderExecutionWOLE;
import obvatia.bl.garment.PurchaseRequisition;
import obvatia.bl.product.AggSupplierProductSize;
import obvatia.bl.product.Supplier;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDAggSupplierProductSize;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ResourceBusyException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.HelperTools;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SelectPurchaseRequisitionAlternativeSupplierProcessing extends MethodObject
{

	private Session session;
	private ABSResourceBundle res;
	private IPDPurchaseRequisition pdPurchaseRequisition;
	private IPDAggSupplierProductSize pdAggSupplierProductSize;
	private IPDBackOrderRequisitionWOL pdBackOrderRequisitionWOL;
	private IPDBackOrderExecutionWOL pdBackOrderExecutionWOL;
	private IPDBackOrderExecutionWOLE pdBackOrderExecutionWOLE;
	private IPDBackOrderRequisitionWOLE pdBackOrderRequisitionWOLE;
	private PurchaseRequisitionProcessing purchaseRequisitionProcessing;

	/**
	 * These codes are both the keys of the filter result map and the message type in writeLog, so
	 * they must stay distinct.
	 */
	private static final int LOG_CREATED = 0;
	private static final int LOG_UPDATED = 1;
	private static final int LOG_SKIPPED_MANUAL_PREQ = 2;
	private static final int LOG_SKIPPED_NO_SUPPLIER_PRODUCT = 3;
	private static final int LOG_SKIPPED_ALREADY_EXISTS = 4;
	private static final int LOG_SKIPPED_SAME_SUPPLIER = 5;

	private static final String SPACE = " ";
	private static final String NEWLINE = "\r\n";
	private static final String PROCESSING_FILE_NAME = "SelectPurchaseRequisitionAlternativeSupplier";

	// Generate a log file
	private BufferedWriter logProcessing = null;
	private static String lastLogMask = "";

	public SelectPurchaseRequisitionAlternativeSupplierProcessing()
	{
		session = AppServer.getCurrentSession();
		res = ABSResourceBundle.getBundle("PurchaseRequisition_Res",
				ABSUtil.getLocale(session.getCurrentLanguage().getCode()));

		purchaseRequisitionProcessing = new PurchaseRequisitionProcessing();
	}

	/**
	 * @param pl
	 *            The progress listener
	 * @param trans
	 *            The connection to DB
	 * @param purchaseRequisitions
	 *            The list of purchase requisitions to process
	 * @param supplier
	 *            The new supplier
	 * @throws ServerArchipelException
	 */
	public void selectPurchaseRequisitionAlternativeSupplier(CallbackObject pl, Transaction trans,
			List<PurchaseRequisition> purchaseRequisitions, Supplier supplier) throws ServerArchipelException
	{
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		try
		{
			proxyPL.startProcess();

			// Create the log file
			// throws IOException
			Path path = createLogFile(PROCESSING_FILE_NAME);
			logProcessing = Files.newBufferedWriter(path, Charset.defaultCharset());

			// The map always holds all five lists, possibly empty, so the get calls below never
			// return null.
			Map<Integer, ArrayList<PurchaseRequisition>> result = filterPurchaseRequisitions(trans, proxyPL,
					purchaseRequisitions, supplier);
			ArrayList<PurchaseRequisition> purchaseRequisitionsToBeCreated = result.get(LOG_CREATED);
			ArrayList<PurchaseRequisition> skippedPREQManual = result.get(LOG_SKIPPED_MANUAL_PREQ);
			ArrayList<PurchaseRequisition> skippedPREQNoSupplierProduct = result
					.get(LOG_SKIPPED_NO_SUPPLIER_PRODUCT);
			ArrayList<PurchaseRequisition> skippedPREQAlreadyExist = result
					.get(LOG_SKIPPED_ALREADY_EXISTS);
			ArrayList<PurchaseRequisition> skippedPREQSameSupplier = result.get(LOG_SKIPPED_SAME_SUPPLIER);

			// The bar is sized for every requisition. displaySkippedPurchaseRequisitions resets it
			// for each skipped list.
			proxyPL.setNoOfSubunitsBar(purchaseRequisitionsToBeCreated.size() + skippedPREQManual.size()
					+ skippedPREQNoSupplierProduct.size() + skippedPREQAlreadyExist.size()
					+ skippedPREQSameSupplier.size());

			// Requisitions to merge were already updated inside filterPurchaseRequisitions. Only
			// new ones are created here, each replacing and removing its old requisition.
			for (PurchaseRequisition pr : purchaseRequisitionsToBeCreated)
			{
				createPurchaseRequisition(trans, proxyPL, pr, supplier);
			}
			if (!skippedPREQManual.isEmpty())
			{
				displaySkippedPurchaseRequisitions(proxyPL, trans, skippedPREQManual, LOG_SKIPPED_MANUAL_PREQ);
			}
			if (!skippedPREQNoSupplierProduct.isEmpty())
			{
				displaySkippedPurchaseRequisitions(proxyPL, trans, skippedPREQNoSupplierProduct,
						LOG_SKIPPED_NO_SUPPLIER_PRODUCT);
			}
			if (!skippedPREQAlreadyExist.isEmpty())
			{
				displaySkippedPurchaseRequisitions(proxyPL, trans, skippedPREQAlreadyExist,
						LOG_SKIPPED_ALREADY_EXISTS);
			}
			if (!skippedPREQSameSupplier.isEmpty())
			{
				displaySkippedPurchaseRequisitions(proxyPL, trans, skippedPREQSameSupplier,
						LOG_SKIPPED_SAME_SUPPLIER);
			}
		}
		catch (ProcessCancelledException ex)
		{
			// nothing
		}
		catch (RecordChangedException rcex)
		{
			String msg = res.getString("recChanged");
			if (rcex.getPOUpdateInfo() != null)
			{
				String sysUserName = AppServer.getInstance()
						.getSysUserName(rcex.getPOUpdateInfo().getSystemUserID());
				// Shows the time of the conflicting update in the default Date.toString format.
				String timeStr = "" + new Date(rcex.getPOUpdateInfo().getTimestamp().getTime());
				msg = msg + " " + res.getString("recChangedBy") + " " + sysUserName + " "
						+ res.getString("recChangedAt") + " " + timeStr;
			}
			ExceptionHandlerServer.handleWithLogOnly(rcex, msg);
			showErrorMessage(proxyPL, msg);
		}
		catch (ResourceBusyException rbe)
		{
			proxyPL.setErrorMessage(res.getString("proxyPL_ErrorMessage2") + rbe.getMessage());

			ExceptionHandlerServer.handleWithLogOnly(rbe,
					res.getString("Select_PurchaseRequisition_AlternativeSupplier"));
		}
		catch (Exception ex)
		{
			proxyPL.setErrorMessage(res.getString("proxyPL_ErrorMessage1") + ex.getMessage());

			ExceptionHandlerServer.handleWithLogOnly(ex,
					res.getString("Select_PurchaseRequisition_AlternativeSupplier"));
		}
		finally
		{
			// The log writer is closed on every exit path, so messages written so far are flushed
			// even after an error.
			try
			{
				if (logProcessing != null)
				{
					logProcessing.close();
				}
			}
			catch (Exception ex)
			{
				ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error_closing_log"));
			}
			proxyPL.endProcess(session);
		}
	}

	/**
	 * Process the list of purchase requisition to identify which can be replaced
	 * with the new supplier and which can be merged with exising purchase
	 * requisitions (with the new supplier)
	 * 
	 * @param trans
	 *            The connection to DB
	 * @param proxyPL
	 *            The progress listener
	 * @param purchaseRequisitions
	 *            The list of purchase requisitions to be replaced with the new
	 *            supplier
	 * @param supplier
	 *            The new supplier
	 * @return Return a map with 5 list:
	 *         <ul>
	 *         <li>1 list identifying the list of purchase requisition to process
	 *         <li>4 lists identifying the list of purchase requisition to display in
	 *         log. This identify the cause for which these purchase requisition
	 *         won't be processed.
	 *         <li>0 : The purchase requisitions to be created
	 *         <li>2 : The purchase requsition which are manual entries
	 *         <li>3 : The purchase requsition for which the new supplier have no
	 *         supplier item
	 *         <li>4 : The purchase requsition which already exist for another user
	 *         <li>5 : The purchase requsition for the same supplier
	 *         </ul>
	 * @throws ServerArchipelException
	 */
	private Map<Integer, ArrayList<PurchaseRequisition>> filterPurchaseRequisitions(Transaction trans,
			ProxyCallbackProgressListener proxyPL, List<PurchaseRequisition> purchaseRequisitions,
			Supplier supplier) throws ServerArchipelException
	{
		ArrayList<PurchaseRequisition> purchaseRequisitionsToBeCreated = new ArrayList<PurchaseRequisition>();
		ArrayList<PurchaseRequisition> skippedPREQManual = new ArrayList<PurchaseRequisition>();
		ArrayList<PurchaseRequisition> skippedPREQNoSupplierProduct = new ArrayList<PurchaseRequisition>();
		ArrayList<PurchaseRequisition> skippedPREQAlreadyExist = new ArrayList<PurchaseRequisition>();
		ArrayList<PurchaseRequisition> skippedPREQSameSupplier = new ArrayList<PurchaseRequisition>();

		Map<Integer, ArrayList<PurchaseRequisition>> result = new HashMap<Integer, ArrayList<PurchaseRequisition>>();

		for (PurchaseRequisition pr : purchaseRequisitions)
		{
			// The purchase requisition already has the new supplier
			if (pr.getSupplier().getID() == supplier.getID())
			{
				skippedPREQSameSupplier.add(pr);
				continue;
			}

			// A requested quantity of zero marks a requisition entered by hand. It has nothing to
			// carry over, so it is skipped.
			if (pr.getQtyRequested() == 0)
			// There are requested from a manual purchase requisition
			{
				skippedPREQManual.add(pr);
				continue;
			}

			// Retrieve the new supplier product-size
			// May throw ServerArchipelException
			long newSupplierProductSizeID = pdAggSupplierProductSize.getAggSupplierProductSizesForSupplier(
					trans, supplier.getID(), pr.getProduct().getID(), pr.getSizeDefinition().getID());

			// No supplier product and the new supplier is of type 0
			if (newSupplierProductSizeID <= 0 && supplier.getSupplierType() == 0)
			{
				skippedPREQNoSupplierProduct.add(pr);
				continue;
			}

			if (newSupplierProductSizeID > 0)
			{
				// This changes the caller's requisition object. Both the copy made in
				// createPurchaseRequisition and the back order executions read the product size
				// from it.
				pr.setAggSupplierProductSize(new AggSupplierProductSize(newSupplierProductSizeID));
			}
			else
			// Case where no supplier product for another supplier type
			{
				pr.setAggSupplierProductSize(null);
			}

			filterPurchaseRequisitionsWithSupplierProduct(trans, proxyPL, purchaseRequisitionsToBeCreated,
					skippedPREQAlreadyExist, pr, supplier);
		}
		result.put(LOG_CREATED, purchaseRequisitionsToBeCreated);
		result.put(LOG_SKIPPED_MANUAL_PREQ, skippedPREQManual);
		result.put(LOG_SKIPPED_NO_SUPPLIER_PRODUCT, skippedPREQNoSupplierProduct);
		result.put(LOG_SKIPPED_ALREADY_EXISTS, skippedPREQAlreadyExist);
		result.put(LOG_SKIPPED_SAME_SUPPLIER, skippedPREQSameSupplier);

		return result;
	}

	/**
	 * Process the list of purchase requisition with supplier product to identify
	 * which can be replaced with the new supplier and which can be merged with
	 * exising purchase requisitions (with the new supplier)
	 * 
	 * @param trans
	 *            The connection to DB
	 * @param proxyPL
	 *            The progress listener
	 * @param purchaseRequisitionsToBeCreated
	 *            OUTPUT : The list of purchase requisitions to be replaced with
	 *            the new supplier
	 * @param skippedPREQAlreadyExist
	 *            OUTPUT : The list of purchase requisitions skipped because an
	 *            existing purchase requisition of another user matches them
	 * @param pr
	 *            The purchase requisition to check
	 * @param supplier
	 *            The new supplier
	 * @throws ServerArchipelException
	 */
	private void filterPurchaseRequisitionsWithSupplierProduct(Transaction trans,
			ProxyCallbackProgressListener proxyPL,
			ArrayList<PurchaseRequisition> purchaseRequisitionsToBeCreated,
			ArrayList<PurchaseRequisition> skippedPREQAlreadyExist, PurchaseRequisition pr, Supplier supplier)
			throws ServerArchipelException
	{
		PurchaseRequisition alreadyExistingPREQ = getAlreadyExistingPREQ(trans, pr, supplier);

		// A match with the same ID as pr is pr itself, so it is treated as having no existing
		// requisition and goes to creation.
		if (alreadyExistingPREQ.getID() > 0 && alreadyExistingPREQ.getID() != pr.getID())
		// There is already a purchase requisition with the same characteristics,
		// and the supplier
		{
			// The already existing purchase requisition does not belong to the
			// user
			if (alreadyExistingPREQ.getCreationUser() != session.getSysUserProfile().getID()
					&& session.getSysUserProfile().getOverridePreqOtherUsers() != 1)
			{
				skippedPREQAlreadyExist.add(pr);
			}
			else
			// The already existing purchase requisition belongs to the user
			{
				// The merge runs here, during filtering, so updates are logged and applied before
				// any requisition is created in the main method.
				updatePurchaseRequisition(trans, proxyPL, alreadyExistingPREQ, pr, supplier);
			}
		}
		else
		// There is no purchase requisition with the same characteristics, and
		// the supplier
		{
			purchaseRequisitionsToBeCreated.add(pr);
		}
	}

	/**
	 * Get the purchase requisition with the criterea of the input pr
	 * 
	 * @param trans
	 *            The connection to DB
	 * @param pr
	 *            The purchase requisition to check
	 * @param supplier
	 *            The new supplier
	 * @throws ServerArchipelException
	 */
	private PurchaseRequisition getAlreadyExistingPREQ(Transaction trans, PurchaseRequisition pr,
			Supplier supplier) throws ServerArchipelException
	{
		// When nothing matches, an unsaved PurchaseRequisition is returned instead of null. The
		// caller checks getID() > 0 to tell a real match apart.
		PurchaseRequisition alreadyExistingPREQ = new PurchaseRequisition();

		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("stockRoom", 1,
				Long.valueOf(pr.getStockRoom().getID()), 9);
		ArrayList<PurchaseRequisition> existingPREQList = pdPurchaseRequisition
				.getExistingPurchaseRequisitionsWOL(trans, sc);

		// The copy is given the new supplier so that indexOf, which uses
		// PurchaseRequisition.equals, looks for a requisition in this stock room with the same
		// characteristics and the target supplier. The caller's pr keeps its old supplier.
		PurchaseRequisition purchaseRequisitionClone = (PurchaseRequisition) pr.makeCopy();
		purchaseRequisitionClone.setSupplier(supplier);

		int index = existingPREQList.indexOf(purchaseRequisitionClone);

		if (index >= 0)
		{
			alreadyExistingPREQ = existingPREQList.get(index);
		}

		return alreadyExistingPREQ;
	}

	/**
	 * Create a new purchase requisition with the new supplier
	 * 
	 * @param trans
	 *            The connection to DB
	 * @param proxyPL
	 *            The progress listener
	 * @param pr
	 *            The purchase requisition to copy
	 * @param supplier
	 *            The new supplier
	 * @throws ServerArchipelException
	 */
	private void createPurchaseRequisition(Transaction trans, ProxyCallbackProgressListener proxyPL,
			PurchaseRequisition pr, Supplier supplier) throws ServerArchipelException
	{
		// Create a purchase requisition with the info of the old one, but with the
		// new supplier
		PurchaseRequisition newPurchaseRequisition = (PurchaseRequisition) pr.makeCopy();
		// ID -1 marks the copy as new for create(). Quantities, terms and prices are reset, and
		// recalcNeeded is set to 1 so they can be computed again for the new supplier.
		newPurchaseRequisition.setID(-1);
		newPurchaseRequisition.setSupplier(supplier);
		newPurchaseRequisition.setQtyCalculated(0);
		newPurchaseRequisition.setQtyToOrder(0);
		// Until the supplier terms are filled in, the delivery date is set to the maximum
		// application date.
		newPurchaseRequisition.setExpectedDeliveryDate(ABSUtil.getABSMaxDate());
		newPurchaseRequisition.setSupplierOrderingTerms(null);
		newPurchaseRequisition.setSupplierPriceTerms(null);
		newPurchaseRequisition.setPurchasePrice(0);
		newPurchaseRequisition.setCodeUniquelyBySupplier(0);
		newPurchaseRequisition.setPreWashBySupplier(0);
		newPurchaseRequisition.setSupplierdeliverydays(1);
		newPurchaseRequisition.setRecalcNeeded(1);

		if (newPurchaseRequisition.getAggSupplierProductSize() != null)
		// Supplier item available
		{
			fillSuplierProductSizeInfo(trans, newPurchaseRequisition);
		}
		else
		// No supplier item available
		{
			// With no supplier item, the prewash and unique-coding flags are moved to supplier
			// responsibility only for supplier type 1. For other types they stay at 0.
			if (newPurchaseRequisition.getPreWash() == 1
					&& newPurchaseRequisition.getSupplier()
							.getSupplierType() == 1)
			{
				newPurchaseRequisition.setPreWashBySupplier(1);
			}
			if (newPurchaseRequisition.isCodeUniquely() && newPurchaseRequisition.getSupplier()
					.getSupplierType() == 1)
			{
				newPurchaseRequisition.setCodeUniquelyBySupplier(1);
			}
		}

		// Creation and logging come before the executions are moved and the old requisition is
		// removed. The executions need the new ID, and the old ID is still needed to look them up.
		long newPurchaseRequisitionID = pdPurchaseRequisition.create(trans, newPurchaseRequisition);

		writeLog(proxyPL, trans, LOG_CREATED, newPurchaseRequisitionID);

		// Process the BO_E_WOL linked to the replaced pr
		processBOEWOLLinkedToPREQ(trans, pr, supplier, newPurchaseRequisitionID);

		// Process the BO_E_WOLE linked to the replaced pr
		processBOEWOLELinkedToPREQ(trans, pr, supplier, newPurchaseRequisitionID);

		// Remove the pr
		pdPurchaseRequisition.remove(trans, pr.getID());
	}

	/**
	 * Update the purchase requisition with an already existing purchase
	 * requisition
	 * 
	 * @param trans
	 *            The connection to DB
	 * @param proxyPL
	 *            The progress listener
	 * @param existingPREQ
	 *            The already existing purchase requisition
	 * @param pr
	 *            The purchase requisition to copy
	 * @param supplier
	 *            The new supplier
	 * @throws ServerArchipelException
	 */
	private void updatePurchaseRequisition(Transaction trans, ProxyCallbackProgressListener proxyPL,
			PurchaseRequisition existingPREQ, PurchaseRequisition pr, Supplier supplier)
			throws ServerArchipelException
	{
		// Update the requested quantity of the existing purchase requisition
		pdPurchaseRequisition.updateQuantityRequested(trans, existingPREQ.getID(), pr.getQtyRequested());

		// Without a supplier item, only the quantity changes and the supplier info is left as it
		// is.
		if (existingPREQ.getAggSupplierProductSize() != null)
		// Supplier item available
		{
			updateSuplierProductSizeInfo(trans, existingPREQ);
		}

		writeLog(proxyPL, trans, LOG_UPDATED, existingPREQ.getID());

		// Process the BO linked to the replaced pr
		processBOEWOLLinkedToPREQ(trans, pr, supplier, existingPREQ.getID());

		// Process the BO_E_WOLE linked to the replaced pr
		processBOEWOLELinkedToPREQ(trans, pr, supplier, existingPREQ.getID());

		// Remove the pr
		pdPurchaseRequisition.remove(trans, pr.getID());
	}

	/**
	 * Fill supplier purchase requisition information for a new purchase
	 * requisition using the supplier product info
	 * 
	 * @param trans
	 *            The connection to DB
	 * @param pr
	 *            The purchase requisition to fill
	 * @throws ServerArchipelException
	 */
	public void fillSuplierProductSizeInfo(Transaction trans, PurchaseRequisition pr)
			throws ServerArchipelException
	{
		// The order matters: product size info is loaded first, then supplier terms, quantity and
		// price are filled in on top of it.
		purchaseRequisitionProcessing.loadAggSupplierProductSizeInfo(trans, pr);
		purchaseRequisitionProcessing.fillSupplierPurchaseRequisionInfo(trans, pr);
		purchaseRequisitionProcessing.fillQtyPurchaseRequisionInfo(trans, pr);
		purchaseRequisitionProcessing.fillPricePurchaseRequisionInfo(trans, pr);
	}

	/**
	 * Update supplier purchase requisition information for an exisiting purchase
	 * requisition using the supplier product info
	 * 
	 * @param trans
	 *            The connection to DB
	 * @param pr
	 *            The purchase requisition to update
	 * @throws ServerArchipelException
	 */
	private void updateSuplierProductSizeInfo(Transaction trans, PurchaseRequisition pr)
			throws ServerArchipelException
	{
		purchaseRequisitionProcessing.loadAggSupplierProductSizeInfo(trans, pr);
		purchaseRequisitionProcessing.fillQtyPurchaseRequisionInfo(trans, pr);
		// Prices are refreshed only when the ordering terms level is 3. This assumes the ordering
		// terms are loaded, otherwise a NullPointerException is thrown.
		if (pr.getSupplierOrderingTerms()
				.getOrderTermsLevel() == 3)
		{
			purchaseRequisitionProcessing.fillPricePurchaseRequisionInfo(trans, pr);
		}
	}

	/**
	 * Process the back order executions to WO line linked to the replaced
	 * purchase requisition : delete them and create new ones linked to the newly
	 * created/updated purchase requisition
	 * 
	 * @param trans
	 *            The connection to DB
	 * @param pr
	 *            The replaced purchase requisition
	 * @param supplier
	 *            The new supplier
	 * @param newPurchaseRequisitionID
	 *            The ID of the newly created/updated purchase requisition
	 * @throws ServerArchipelException
	 */
	private void processBOEWOLLinkedToPREQ(Transaction trans, PurchaseRequisition pr, Supplier supplier,
			long newPurchaseRequisitionID) throws ServerArchipelException
	{
		List<BackOrderExecutionWOL> boeLinkedToPREQList = pdBackOrderExecutionWOL
				.getBOExecutionForPurchaseRequisition(trans, pr.getID());

		if (boeLinkedToPREQList != null && !boeLinkedToPREQList.isEmpty())
		{
			// First delete the back order execution(s)
			pdBackOrderExecutionWOL.deleteBackOrderExecutionsLinkedToPREQ(trans, pr.getID());

			// Create a new BO Execution
			BackOrderExecutionWOL newBOE = null;
			BackOrderExecutionWOL previousBOESameSupplier = null;
			StringBuilder boeIDList = new StringBuilder();
			for (BackOrderExecutionWOL boeLinkedToPREQ : boeLinkedToPREQList)
			{
				// Merging relies on the list grouping executions of the same back order line next
				// to each other. A line that shows up again after another line gets a separate new
				// execution rather than a larger quantity.
				if (previousBOESameSupplier != null && previousBOESameSupplier.getBackOrderWOL()
						.getID() == boeLinkedToPREQ.getBackOrderWOL().getID())
				// Several BOE for the same command line
				{
					// update quantity
					newBOE.setQuantityOrdered(
							newBOE.getQuantityOrdered() + boeLinkedToPREQ.getQuantityOrdered());
				}
				else
				{
					// save the previous boe
					if (newBOE != null)
					{
						newBOE.setID(pdBackOrderExecutionWOL.create(trans, newBOE));
						boeIDList.append(newBOE.getID() + ",");
					}
					// create a new one
					newBOE = (BackOrderExecutionWOL) boeLinkedToPREQ.makeCopy();
					newBOE.setID(-1);
					newBOE.setSupplier(supplier);
					newBOE.setExecutionType(supplier.getSupplierType());
					newBOE.setShipTo(pr.getShipTo());
					newBOE.setShipToStockroom(pr.getShipToStockroom());
					newBOE.setDeliveryPoint(pr.getDeliveryPoint());
					newBOE.setQuantityFilled(0);
					newBOE.setBillToCompany(pr.getBillToCompany());
					// Next sequence number, read in the same transaction
					newBOE.setSequenceNumber(pdBackOrderExecutionWOL.getNextBOExecutionSequence(trans,
							newBOE.getBackOrderWOL().getID()));

					// The new supplier has a supplier product => impact price
					newBOE.setAggSupplierProductSize(pr.getAggSupplierProductSize());

					previousBOESameSupplier = boeLinkedToPREQ;
				}
			}

			// The last group is still unsaved when the loop ends, because a group is only saved
			// when the next one starts. The ID check stops that group being saved twice.
			if (newBOE != null && newBOE.getID() <= 0)
			// Save the last boe
			{
				newBOE.setID(pdBackOrderExecutionWOL.create(trans, newBOE));
				boeIDList.append(newBOE.getID() + ",");
			}

			// Safe only because the list is non-empty: the loop always creates at least one
			// execution and appends "ID,". This strips the trailing comma, e.g. "12,15," becomes
			// "12,15". An empty builder here would throw StringIndexOutOfBoundsException.
			String boeIDListString = boeIDList.substring(0, boeIDList.length() - 1);

			// Association to purchase requisition
			pdBackOrderRequisitionWOL.createBackOrderRequisitionWOLForPReqExecutionList(trans,
					newPurchaseRequisitionID, boeIDListString);
		}
	}

	/**
	 * Process the back order executions to WO Extra linked to the replaced
	 * purchase requisition : delete them and create new ones linked to the newly
	 * created/updated purchase requisition
	 * 
	 * @param trans
	 *            The connection to DB
	 * @param pr
	 *            The replaced purchase requisition
	 * @param supplier
	 *            The new supplier
	 * @param newPurchaseRequisitionID
	 *            The ID of the newly created/updated purchase requisition
	 * @throws ServerArchipelException
	 */
	private void processBOEWOLELinkedToPREQ(Transaction trans, PurchaseRequisition pr, Supplier supplier,
			long newPurchaseRequisitionID) throws ServerArchipelException
	{
		List<BackOrderExecutionWOLE> boeLinkedToPREQList = pdBackOrderExecutionWOLE
				.getBOExecutionForPurchaseRequisition(trans, pr.getID());

		if (boeLinkedToPREQList != null && !boeLinkedToPREQList.isEmpty())
		{
			// First delete the back order execution(s)
			pdBackOrderExecutionWOLE.deleteBackOrderExecutionsLinkedToPREQ(trans, pr.getID());

			// Create a new BO Execution
			BackOrderExecutionWOLE newBOE = null;
			BackOrderExecutionWOLE previousBOESameSupplier = null;
			StringBuilder boeIDList = new StringBuilder();
			for (BackOrderExecutionWOLE boeLinkedToPREQ : boeLinkedToPREQList)
			{
				// Merging relies on the list grouping executions of the same back order extra line
				// next to each other. A line that shows up again after another line gets a
				// separate new execution.
				if (previousBOESameSupplier != null && previousBOESameSupplier.getBackOrderWOLE()
						.getID() == boeLinkedToPREQ.getBackOrderWOLE().getID())
				// Several BOE for the same command line
				{
					// update quantity
					newBOE.setQuantityOrdered(
							newBOE.getQuantityOrdered() + boeLinkedToPREQ.getQuantityOrdered());
				}
				else
				{
					// save the previous boe
					if (newBOE != null)
					{
						newBOE.setID(pdBackOrderExecutionWOLE.create(trans, newBOE));
						boeIDList.append(newBOE.getID() + ",");
					}
					// create a new one
					newBOE = (BackOrderExecutionWOLE) boeLinkedToPREQ.makeCopy();
					newBOE.setID(-1);
					newBOE.setSupplier(supplier);
					newBOE.setExecutionType(supplier.getSupplierType());
					newBOE.setShipTo(pr.getShipTo());
					newBOE.setShipToStockroom(pr.getShipToStockroom());
					newBOE.setDeliveryPoint(pr.getDeliveryPoint());
					newBOE.setQuantityFilled(0);
					newBOE.setBillToCompany(pr.getBillToCompany());
					// Next sequence number, read in the same transaction
					newBOE.setSequenceNumber(pdBackOrderExecutionWOLE.getNextBOExecutionSequence(trans,
							newBOE.getBackOrderWOLE().getID()));

					// The new supplier has a supplier product => impact price
					newBOE.setAggSupplierProductSize(pr.getAggSupplierProductSize());

					previousBOESameSupplier = boeLinkedToPREQ;
				}
			}

			// The last group is still unsaved when the loop ends, because a group is only saved
			// when the next one starts. The ID check stops that group being saved twice.
			if (newBOE != null && newBOE.getID() <= 0)
			// Save the last boe
			{
				newBOE.setID(pdBackOrderExecutionWOLE.create(trans, newBOE));
				boeIDList.append(newBOE.getID() + ",");
			}

			// Safe only because the list is non-empty: at least one execution was created and
			// appended with a trailing comma. This strips that comma, e.g. "7,9," becomes "7,9".
			String boeIDListString = boeIDList.substring(0, boeIDList.length() - 1);

			// Association to purchase requisition
			pdBackOrderRequisitionWOLE.createBackOrderRequisitionWOLEForPReqExecutionList(trans,
					newPurchaseRequisitionID, boeIDListString);
		}
	}

	private void showMessage(ProxyCallbackProgressListener proxyPL, String message)
	{
		proxyPL.setMessage(message);
		if (logProcessing != null)
		{
			try
			{
				addToLog(logProcessing, message);
			}
			catch (IOException ex)
			{
				ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to"));
			}
		}

	}

	private void showErrorMessage(ProxyCallbackProgressListener proxyPL, String message)
	{
		proxyPL.setErrorMessage(message);
		if (logProcessing != null)
		{
			try
			{
				addToLog(logProcessing, message);
			}
			catch (IOException ex)
			{
				ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to"));
			}
		}

	}

	/**
	 * synchronized together with the static lastLogMask gives runs in this JVM different
	 * minute-based names. If a second run starts in the same minute, e.g. 20240101_10h05, it moves
	 * forward to 10h06.
	 */
	private synchronized Path createLogFile(String fileName)
	{
		// Find a unique mask
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");
		Calendar cal = Calendar.getInstance();
		String logMask = sdf.format(cal.getTime());
		// This compares only with the last mask used. It does not check whether the file already
		// exists on disk.
		while (logMask.equals(lastLogMask))
		{
			cal.add(Calendar.MINUTE, 1);
			logMask = sdf.format(cal.getTime());
		}
		lastLogMask = logMask;

		// Create the log path
		fileName += "_" + logMask + ".log";
		String folder = null;
		// With no log folder configured, the relative folder "StockRoom" is used, resolved against
		// the working directory.
		if (ABSFolders.getInstance().getLogFolder().length() > 0)
		{
			folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar
					+ "StockRoom";
		}
		else
		{
			folder = "StockRoom";
		}
		// Create the log folder if needed
		HelperTools.makeFolder(folder);

		return Paths.get(folder, fileName);
	}

	/**
	 * Writes go through the buffered writer and reach the file when it is closed at the end of the
	 * run.
	 */
	private void addToLog(BufferedWriter fw, String message) throws IOException
	{
		fw.write(message + "\r\n");
	}

	private void writeLog(ProxyCallbackProgressListener proxyPL, Transaction trans, int logType, long pReqID)
			throws ServerArchipelException
	{
		// Management of displayed messages
		PurchaseRequisition pReq = pdPurchaseRequisition.getDetailedPurchaseRequisition(trans, pReqID);

		String purchaseRequisitionLogMessage = res.getString("lblSupplierName") + " : "
				+ pReq.getSupplier().getName() + ", " + res.getString("lblProductCode") + " : "
				+ pReq.getProduct().getCode() + ", " + res.getString("lblSizeCode") + " : "
				+ pReq.getSizeDefinition().getCode() + ", " + res.getString("lblGradeCode") + " : "
				+ pReq.getRequestedGrade().getCode() + ", " + res.getString("lblUniquelyCoded") + " : "
				+ (pReq.isCodeUniquely() ? "Y" : "N") + ", " + res.getString("lblPrewash") + " : "
				+ ((pReq.getPreWash() == 1) ? "Y" : "N") + ", "
				+ res.getString("lblModification1") + " : "
				+ ((pReq.getModification1() != null) ? pReq.getModification1().getCode() : "") + ", "
				+ res.getString("lblModification2") + " : "
				+ ((pReq.getModification2() != null) ? pReq.getModification2().getCode() : "") + ", "
				+ res.getString("lblModification3") + " : "
				+ ((pReq.getModification3() != null) ? pReq.getModification3().getCode() : "") + ", "
				+ res.getString("lblQtyRequested") + " : " + pReq.getQtyRequested();

		// Log types without a case here write nothing.
		switch (logType)
		{
		case LOG_CREATED:
			// Lines end with NEWLINE, and addToLog adds another "\r\n", so log entries are
			// separated by blank lines.
			showMessage(proxyPL, res.getString("msgCreationOfPurchaseRequisition") + SPACE
					+ purchaseRequisitionLogMessage + NEWLINE);
			break;
		case LOG_UPDATED:
			showMessage(proxyPL, res.getString("msgUpdateOfPurchaseRequisition") + SPACE
					+ purchaseRequisitionLogMessage + NEWLINE);
			break;
		case LOG_SKIPPED_MANUAL_PREQ:
			showErrorMessage(proxyPL, res.getString("msgSkippedPurchaseRequisition") + SPACE
					+ purchaseRequisitionLogMessage + SPACE + res.getString("msgManualPREQSkipped") + NEWLINE);
			break;
		case LOG_SKIPPED_NO_SUPPLIER_PRODUCT:
			showErrorMessage(proxyPL, res.getString("msgSkippedPurchaseRequisition") + SPACE
					+ purchaseRequisitionLogMessage + SPACE + res.getString("msgSkippedPREQNoSupplierProduct")
					+ NEWLINE);
			break;
		case LOG_SKIPPED_ALREADY_EXISTS:
			showErrorMessage(proxyPL,
					res.getString("msgSkippedPurchaseRequisition") + SPACE + purchaseRequisitionLogMessage
							+ SPACE + res.getString("msgAlreadExists") + AppServer.getInstance()
									.getSysUserName(pReq.getCreationUser()) + NEWLINE);
			break;
		case LOG_SKIPPED_SAME_SUPPLIER:
			showErrorMessage(proxyPL, res.getString("msgSkippedPurchaseRequisition") + SPACE
					+ purchaseRequisitionLogMessage + SPACE
					+ res.getString("msgLinkPreqToReplenishmentSkippedSameSupplier") + NEWLINE);
			break;
		}
	}

	private void displaySkippedPurchaseRequisitions(ProxyCallbackProgressListener proxyPL,
			Transaction trans, List<PurchaseRequisition> skippedPurchaseRequsitions, int logType)
			throws ServerArchipelException
	{
		// Set the no of bar to the number of purchase requisition to display
		proxyPL.setNoOfSubunitsBar(skippedPurchaseRequsitions.size());
		// Restarts the progress if it was ended, so skipped entries are still displayed.
		if (!proxyPL.isProcessStarted())
		{
			proxyPL.startProcess();
		}

		Iterator<PurchaseRequisition> it = skippedPurchaseRequsitions.iterator();
		PurchaseRequisition pReq;

		while (it.hasNext())
		{
			pReq = it.next();

			// Management of displayed messages
			writeLog(proxyPL, trans, logType, pReq.getID());
		}
	}

}
