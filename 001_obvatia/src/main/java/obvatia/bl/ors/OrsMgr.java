/*
 * Serves the operating-room pack side of the server: sterilizer processes, carts, pack assembly,
 * label printing, recalls, sterilization runs and cleanroom batches. Nearly every method takes a
 * Transaction from TransactionManager for the current session, calls one or more pd* data-access
 * objects or orsService, and releases the transaction in a finally block. Read methods return
 * without committing. Write methods usually commit after their last data-access call, so several
 * updates in one method succeed or fail together. Most failures go to
 * ExceptionHandlerServer.handle, after which the method falls back to a default such as null, 0,
 * -1 or false. The longer flows combine status, stay and transaction-type IDs looked up in
 * AppServer with inserts and updates across several tables.
 */
package obvatia.bl.ors;

import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.applicationaccess.PrintQueue;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.SoilCountLine;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.PackContents;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.product.TreatmentType;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.bl.scan.UniqueItemScanInfo;
import obvatia.bl.scan.UniqueORPack;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.applicationaccess.IPDLabelPrinter;
import obvatia.dal.applicationaccess.IPDSysUserProfile;
import obvatia.dal.applicationaccess.IPDUniqueIdConfiguration;
import obvatia.dal.applicationaccess.IPDWorkstation;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.ors.IPDCart;
import obvatia.dal.ors.IPDCartType;
import obvatia.dal.ors.IPDCleanroomBatch;
import obvatia.dal.ors.IPDCleanroomBatchContent;
import obvatia.dal.ors.IPDCleanroomBatchCountContent;
import obvatia.dal.ors.IPDCleanroomBatchCustomer;
import obvatia.dal.ors.IPDOrLabelsPerWorkstation;
import obvatia.dal.ors.IPDPackContentsAlternative;
import obvatia.dal.ors.IPDProductORPack;
import obvatia.dal.ors.IPDSterilizationRun;
import obvatia.dal.ors.IPDSterilizer;
import obvatia.dal.ors.IPDSterilizerProcess;
import obvatia.dal.ors.IPDUniqueItemsPerSterilizationRun;
import obvatia.dal.ors.IPDUniqueORPack;
import obvatia.dal.ors.IPDUniqueORPackCart;
import obvatia.dal.ors.IPDUniqueORPackContents;
import obvatia.dal.ors.IPDUniqueORPackSterile;
import obvatia.dal.ors.IPDUniqueORPackUniqueContents;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDEmployee;
import obvatia.dal.product.IPDMachineCompartment;
import obvatia.dal.product.IPDMachineCompartmentLimit;
import obvatia.dal.product.IPDPackContents;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDTreatmentType;
import obvatia.dal.scan.IPDScan;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dto.DTOActive;
import obvatia.dto.DTODouble;
import obvatia.dto.ors.DTOAssemblePackContents;
import obvatia.dto.ors.DTOAssemblePacks;
import obvatia.dto.ors.DTOCleanroomBatch;
import obvatia.dto.ors.DTOCleanroomBatchContent;
import obvatia.dto.ors.DTOCleanroomBatchDetails;
import obvatia.dto.ors.DTOORPackStatusControlLabels;
import obvatia.dto.ors.DTOORPackStatusControlPacks;
import obvatia.dto.ors.DTOORPackStatusControlShowOrders;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.PackingNoteLineAssembledException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring service. The scoped-proxy setting makes Spring hand callers a
 * subclass-based proxy of this class rather than an interface-only proxy.
 */
@Service
@Scope (proxyMode = ScopedProxyMode.TARGET_CLASS)
public class OrsMgr extends GenericManager implements IOrsMgr
{
	// Data-access objects used by the methods below, each called with a Transaction the method
	// opens. They are transient, so Java serialization of the manager skips them.
	private transient IPDSterilizer pdSterilizer;
	// Used by the sterilizer-process CRUD methods, which call it without opening a Transaction
	// here.
	private transient IPDSterilizerProcess pdSterilizerProcess;
	private transient IPDCartType pdCartType;
	private transient IPDCart pdCart;
	private transient IPDBusinessUnit pdBusinessUnit;
	private transient IPDUniqueIdConfiguration pdUniqueIdConfiguration;
	private transient IPDProductORPack pdProductORPack;
	private transient IPDUniqueItem pdUniqueItem;
	private transient IPDWorkstation pdWorkstation;
	private transient IPDEmployee pdEmployee;
	private transient IPDUniqueORPack pdUniqueORPack;
	private transient IPDUniqueORPackContents pdUniqueORPackContents;
	private transient IPDUniqueORPackUniqueContents pdUniqueORPackUniqueContents;
	private transient IPDPackContents pdPackContents;
	private transient IPDPackContentsAlternative pdPackContentsAlternative;
	// Holds sterilization-run queries and updates: charge-number checks, status changes, rejection
	// data, cool-down time and charge-file runs.
	private transient IPDSterilizationRun pdSterilizationRun;
	private transient IPDOrLabelsPerWorkstation pdOrLabelsPerWorkstation;
	// Links a pack's unique item to a sterilization run. The reject, complete and scan flows read
	// or write through it.
	private transient IPDUniqueORPackSterile pdUniqueORPackSterile;
	private transient IPDScan pdScan;
	// Links a pack's unique item to a cart. scanPacks uses it to refuse a pack that is already on
	// this cart or on another one.
	private transient IPDUniqueORPackCart pdUniqueORPackCart;
	private transient IPDLabelPrinter pdLabelPrinter;
	private transient IPDReasonCode pdReasonCode;
	private transient IPDTreatmentType pdTreatmentType;
	private transient IPDSysUserProfile pdSysUserProfile;
	private transient IPDProductListPerCustomer pdProductListPerCustomer;
	private transient IPDPackingNoteLine pdPackingNoteLine;
	private transient IPDPackingNote pdPackingNote;
	private transient IPDProduct pdProduct;
	private transient IPDUniqueItemsPerSterilizationRun pdUniqueItemsPerSterilizationRun;
	// Cleanroom batch queries and updates, including validation checks, status changes and cart
	// links.
	private transient IPDCleanroomBatch pdCleanroomBatch;
	private transient IPDMachineCompartmentLimit pdMachineCompartmentLimit ;
	private transient IPDCleanroomBatchContent pdCleanroomBatchContent;
	private transient IPDCleanroomBatchCustomer pdCleanroomBatchCustomer;
	private transient IPDCleanroomBatchCountContent pdCleanroomBatchCountContent;
	private transient IPDMachineCompartment pdMachineCompartment;
	private transient IPDRouteControl pdRouteControl;

	// Builds a key object whose ID and sterilizer reference both carry SterilizerID and whose
	// treatment-type reference carries TreatmentTypeID. pdSterilizerProcess.load then fills that
	// object in place, and the same object is returned. No Transaction is opened here.
	public PersistentObject getSterilizerProcess(long SterilizerID, long TreatmentTypeID) throws ServerArchipelException
	{
			SterilizerProcess sp = new SterilizerProcess();

			sp.setID(SterilizerID);

			sp.setSterilizer(new Sterilizer(SterilizerID));
			sp.setTreatmentType(new TreatmentType(TreatmentTypeID));

			pdSterilizerProcess.load(sp);

		return sp;
	}

	// Hands the selection criteria straight to the process collection query, without a
	// manager-level transaction.
	public ArrayList getAllSterilizerProcess(SelectionCriteria sc) throws ServerArchipelException
	{
		return (pdSterilizerProcess.getCollection(sc));
	}

	// The argument is cast to SterilizerProcess, so any other PersistentObject fails with
	// ClassCastException before create runs. The returned value is the ID that create produces.
	public long addSterilizerProcess(PersistentObject obj) throws ServerArchipelException
	{
		return(pdSterilizerProcess.create((SterilizerProcess)obj));
	}

	// Removes the process identified by SterilizerID and TranstActionID. No transaction is opened
	// or committed in this method.
	public void deleteSterilizerProcess(long SterilizerID, long TranstActionID) throws ServerArchipelException
	{
		pdSterilizerProcess.remove(SterilizerID, TranstActionID);
	}

	// Stores the changed process. The same cast rule applies as for addSterilizerProcess.
	public void updateSterilizerProcess(PersistentObject obj) throws ServerArchipelException
	{
		pdSterilizerProcess.store((SterilizerProcess)obj);
	}

	// Read-only. The transaction exists only for the cart-contents query and is released in
	// finally. With no catch block, any exception reaches the caller unchanged.
	public ArrayList getCurrentContents(SelectionCriteria sc,long cartID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			return(pdCart.getCurrentContents(trans,sc,cartID));

		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	// Asks the cart data layer for the next cart number within the given plant. No commit follows
	// in this method.
	public int getNextValueForCartNumber(long plantID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			return(pdCart.getNextValueForCartNumber(trans,plantID));

		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	// Fetches the unique-ID generation settings for a package type. If the query fails,
	// ExceptionHandlerServer.handle runs, and if the handler returns instead of throwing, null
	// comes back.
	public UniqueIdConfiguration getUniqueIdConfiguration (int checkPackageType) throws ServerArchipelException
	{
		UniqueIdConfiguration ret = null;
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			ret = pdUniqueIdConfiguration.getGenerateConfiguration(trans, checkPackageType);
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return(ret);
	}

	// Cart types for a combo box. On a handled failure the result stays null.
	public ArrayList getAllCartTypesForComboBox(SelectionCriteria sc) throws ServerArchipelException
	{
		Transaction trans = null;
		ArrayList all = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			all =  pdCartType.getAllCartTypesForComboBox(trans, sc);
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return (all);
	}

	// Cart rows for the carts table. There is no catch, so failures propagate after the
	// transaction is released.
	public ArrayList getCollectionForCartsTable(SelectionCriteria sc) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			return (pdCartType.getCollectionForCartsTable(trans, sc));
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	// Lists all business units in a short-lived read transaction.
	public ArrayList getAllBusinessUnits() throws ServerArchipelException
	{
		Transaction trans = null;

		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return (pdBusinessUnit.getAllBusinessUnits(trans));
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	// Tells whether the business unit BUID is configured as a deliver-to unit. Exceptions
	// propagate to the caller.
	public boolean isDeliverToBU(long BUID) throws ServerArchipelException
	{
		Transaction trans = null;

		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			boolean r =pdBusinessUnit.isDeliverToBU(trans, BUID);
			return (r);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	// Lists the business units that the OR business unit orBUID delivers to.
	public ArrayList getAllORDeliverToBU(long orBUID) throws ServerArchipelException
	{
		Transaction trans = null;

		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return (pdBusinessUnit.getAllORDeliverToBU(trans,orBUID));
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	// Removes one OR-to-deliver-to link and commits. With no catch, a failure skips the commit and
	// propagates, and finally still releases the transaction.
	public void removeORDeliverToBU(long orBUID, long deliverToBUID) throws ServerArchipelException
	{
		Transaction trans = null;

		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdBusinessUnit.removeORDeliverToBU(trans,orBUID,deliverToBUID);
			trans.commit();
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	// Products filtered by expiration code and criteria. null is returned if the handler swallows
	// a failure.
	public ArrayList getAllProductsByExpirationCode(long expCodeID, SelectionCriteria sc) throws ServerArchipelException
	{
		Transaction trans = null;
		ArrayList all = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			all =  pdProductORPack.getAllProductsByExpirationCode(trans, expCodeID, sc);
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return all;
	}

	// Loads a pack together with its contents for the unique item. isRaggedItem is passed through
	// to the data layer unchanged.
	public UniqueORPack getUniqueORPackWithContents(long uniqueItemID, boolean isRaggedItem) throws ServerArchipelException
	{
		Transaction trans = null;
		UniqueORPack up = null;

		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			up = pdProductORPack.getUniqueORPackWithContents(trans,uniqueItemID, isRaggedItem);
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}

		return (up);
	}

	// Loads the pack record for a unique item without its contents.
	public UniqueORPack getUniqueORPack(long uniqueItemID) throws ServerArchipelException
	{
		Transaction trans = null;
		UniqueORPack up = null;

		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			up = pdProductORPack.getUniqueORPack(trans,uniqueItemID);
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}

		return (up);
	}

	// History rows for a unique item, with the ragged flag passed through. null is returned on a
	// handled failure.
	public ArrayList getORHistory(SelectionCriteria sc, long UniqueItemID,boolean isRagged) throws ServerArchipelException
	{
		Transaction trans = null;
		ArrayList al = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			al = pdProductORPack.getORHistory(trans, sc, UniqueItemID, isRagged);
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}

		return (al);
	}

	// Loads the product-level OR pack definition for a product ID.
	public ProductORPack getProductOrPack(long pID) throws ServerArchipelException
	{
		Transaction trans = null;
		ProductORPack pp = null;

		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pp = pdProductORPack.getProductOrPack(trans, pID);
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}

		return (pp);

	}

	// Calls the two-argument overload first, which opens and releases its own transaction. It then
	// opens a second transaction to load the full pack into the object that overload returned.
	// When the lookup finds no pack, the load is skipped and null is returned.
	public UniqueORPack isORPackContents(boolean loadPack, long uniqueItemID,boolean checkDelivered) throws ServerArchipelException
	{
		Transaction trans = null;
		UniqueORPack up = isORPackContents(uniqueItemID, checkDelivered);

		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());

			if(up != null)
				this.pdUniqueORPack.load(trans,up);
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}

		return (up);
	}

	// Finds the pack that contains the unique item. checkDelivered is forwarded to the data layer.
	public UniqueORPack isORPackContents(long uniqueItemID, boolean checkDelivered) throws ServerArchipelException
	{
		Transaction trans = null;
		UniqueORPack up = null;

		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			up = pdProductORPack.isORPackContents(trans,uniqueItemID,checkDelivered);
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}

		return up;
	}

	// Variant that also forwards the inscan, canceled and recalled check flags to the data-layer
	// lookup.
	public UniqueORPack isORPackContents(long uniqueItemID, boolean checkDelivered,
											boolean checkinscan, boolean checkcanceled, boolean checkrecalled) throws ServerArchipelException
	{
		Transaction trans = null;
		UniqueORPack up = null;

		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			up = pdProductORPack.isORPackContents(trans,uniqueItemID,checkDelivered, checkinscan, checkcanceled, checkrecalled);
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}

		return up;
	}

	// Updates the cart after a pack scan and commits. A handled failure leaves the update
	// uncommitted.
	public void updateCartForPackScan(Cart cart) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			pdCart.updateCartForPackScan(trans, cart);
			trans.commit();
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	// Looks up a cart by its ID code or number. On a handled failure the result is null.
	public CartInfo getCartByIDCodeOrNumberCheck(String IDCodeOrNumber) throws ServerArchipelException
	{
		Transaction trans = null;
		CartInfo cart = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			cart = pdCart.getCartByIDCodeOrNumberCheck(trans,IDCodeOrNumber);
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return(cart);
	}

	// Passes -1 and null in the positions where the confirm-sterilization lookup passes a
	// sterilizer ID and a first cart. Only the sterilization-process check is set by the caller.
	public CartInfo getCartByIDCodeOrNumberCheck(String IDCodeOrNumber, boolean checkForSterilizationProcess) throws ServerArchipelException
	{
		Transaction trans = null;
		CartInfo cart = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			cart = pdCart.getCartByIDCodeOrNumberCheck(trans,IDCodeOrNumber,-1, null, checkForSterilizationProcess);
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return(cart);
	}

	// Loads a pack onto a cart and commits. The caller's Stay is replaced by one whose ID
	// AppServer resolves from the stay's type and number, using the JVM default locale.
	public void loadOnCart(long cartID, String IDCode, long loadEmployeeID, long assembleEmployeeID,
								Timestamp loadStartTimestamp,
								Stay currentCartStay,
								int loadStatus, long treatmentTypeID, long customerID) throws ServerArchipelException

	{
		Transaction trans = null;

		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Only the type and number of the incoming Stay are read. A null currentCartStay
			// raises a NullPointerException here, which the catch passes to the handler.
			currentCartStay = new Stay(AppServer.getInstance().getStayID(currentCartStay.getStayType(),currentCartStay.getStayNr(), Locale.getDefault()));

			pdUniqueORPack.loadOnCart(trans, cartID, IDCode, loadEmployeeID, assembleEmployeeID, loadStartTimestamp, currentCartStay, loadStatus, treatmentTypeID, customerID);
			trans.commit();
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	// Number of labels this workstation prints per OR pack. Returns 0 if the lookup fails and the
	// handler returns.
	public int getNoOfPrintingLabelsPerWorkstation(long workstationID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return (pdWorkstation.getNoOfPrintingLabelsPerWorkstation(trans,workstationID));
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return(0);
	}

	// Delegates to a PrintLabelsExecutor for this session and callback. The null argument is the
	// ID-list slot, which reprintLabels fills.
	public ArrayList<PrintQueue> printLabels(CallbackObject co, long workstation, long employeeID, int noOfORLW)  throws ServerArchipelException
	{
		PrintLabelsExecutor job = new PrintLabelsExecutor(getSession(), co, null, workstation, employeeID, noOfORLW);
		return job.printLabels();
	}

	// The executor is built for the session's own workstation, with employee -1 and label count 0.
	// The employee who approves the charge is passed to approveCharge instead.
	public ArrayList<PrintQueue> approveCharge(long sterilizationRunID, String chargeNumber, long treatmentTypeID, boolean chargeForCleanRoom, long employeeID)  throws ServerArchipelException
	{
		PrintLabelsExecutor job = new PrintLabelsExecutor(getSession(), null, null, getSession().getWorkstation().getID(), -1, 0);
		return job.approveCharge(sterilizationRunID, chargeNumber, treatmentTypeID, chargeForCleanRoom, employeeID);
	}
	
	// Same executor setup as printLabels, but it prints cleanroom labels for the given
	// per-workstation label rows.
	public ArrayList<PrintQueue> printCleanroomLabels(CallbackObject co, long workstation, long employeeID, int noOfORLW, ArrayList orLabelsPerWorkstation) throws ServerArchipelException
	{
		PrintLabelsExecutor job = new PrintLabelsExecutor(getSession(), co, null, workstation, employeeID, noOfORLW);
		return job.printCleanRoomLabels(orLabelsPerWorkstation);
	}
	
	// Collects the packs of one sterilization run and gives them to a RecallPacksExecutor marked
	// as a run recall. The executor also receives a SterilizationRun object carrying the recall
	// employee, the reason code and whether the recall report is printed. The recall and the
	// packing notes it returns are committed together. null is returned on a handled failure.
	public ArrayList recallPacks(CallbackObject co, long sterilizationRunID, Employee employee, ReasonCode reasonCode, 
			boolean orSterilization, boolean orProductSelection, boolean printPackingNote, boolean printRecall, boolean printDirectly) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			ArrayList packs = pdUniqueORPack.getPacksForRecallSterilizationRun(trans, sterilizationRunID);

			RecallPacksExecutor job = new RecallPacksExecutor(this.getSession(), co, packs, employee, reasonCode,
					orSterilization, orProductSelection, printPackingNote, printRecall, printDirectly);

			SterilizationRun sr = new SterilizationRun(sterilizationRunID);
			sr.setRecallEmployee(employee);
			sr.setRecallReasonCode(reasonCode);
			sr.setRecallReportPrinted(printRecall);

			job.setIsRecallSterilizationRun(true);
			job.setSterilizationRun(sr);
			ArrayList packingNotes = job.recallPacks(trans);

			trans.commit();

			return packingNotes;
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}

		return null;
	}

	// Same recall flow for a list of packs chosen by the caller, without the run object or the
	// run-recall flag. Commits once after the executor finishes.
	public ArrayList recallPacks(CallbackObject co, ArrayList packs, Employee employee, ReasonCode reasonCode,
			boolean orSterilization, boolean orProductSelection, boolean printPackingNote, boolean printRecall, boolean printDirectly) throws ServerArchipelException
	{
		RecallPacksExecutor job = new RecallPacksExecutor(this.getSession(), co, packs, employee, reasonCode,
				orSterilization, orProductSelection, printPackingNote, printRecall, printDirectly);
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			ArrayList returnList = job.recallPacks(trans);
			trans.commit();
			return returnList;
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return null;
	}

	// The from and to dates arrive as long values and become java.sql.Date through
	// ABSUtil.fromLongToDate before the label query runs.
	public ArrayList getORLabelsInfo(SelectionCriteria sc, int type, int showLabels, long customerID, long deliveryPointID, long procBUID, long deliverToBUID, int showForOr, long fromDate, long toDate) throws ServerArchipelException
	{
		Transaction trans = null;
		ArrayList list = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			list = pdProductORPack.getORLabelsInfo(trans,sc, type, showLabels, customerID, deliveryPointID, procBUID, deliverToBUID, showForOr, ABSUtil.fromLongToDate(fromDate), ABSUtil.fromLongToDate(toDate));
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return(list);
	}

	// Customer-level counterpart of getORLabelsInfo, taking the same filters and the same date
	// conversion.
	public ArrayList getORCustomerInfo(SelectionCriteria sc, int type, int showLabels, long customerID, long deliveryPointID, long procBUID, long deliverToBUID, int showForOr, long fromDate, long toDate) throws ServerArchipelException
	{
		Transaction trans = null;
		ArrayList list = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			list = pdProductORPack.getORCustomerInfo(trans,sc, type, showLabels, customerID, deliveryPointID, procBUID, deliverToBUID, showForOr, ABSUtil.fromLongToDate(fromDate), ABSUtil.fromLongToDate(toDate));
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return(list);
	}

	// Detail rows for one packing note.
	public ArrayList getORCustomerDetailsInfo(long packingNoteID) throws ServerArchipelException
	{
		Transaction trans = null;
		ArrayList list = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			list = pdProductORPack.getORCustomerDetailsInfo(trans,packingNoteID);
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return(list);
	}
	
	// Orders matching the pack, size, finishing method, processing business unit and packerI,
	// narrowed by the criteria.
	public ArrayList getOROrders(long orPackID, long sizeDefinitionID, long finishingMethod, long procBUID, long packerI, SelectionCriteria sc) throws ServerArchipelException
	{
		Transaction trans = null;
		ArrayList list = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			list = pdProductORPack.getOROrders(trans,orPackID, sizeDefinitionID, finishingMethod, procBUID, packerI, sc);
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return(list);
	}
	
	// Saves or updates the workstation's label rows from the DTO, then commits. deleteAll is
	// passed to the data layer unchanged.
	public void saveOrUpdateORLabelsPerWorkstation(DTOORPackStatusControlLabels info, boolean deleteAll) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			pdProductORPack.saveOrUpdateORLabelsPerWorkstation(trans,info,deleteAll);
			trans.commit();
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	// Counts unique contents already created for the item at the given pack sequence. Returns 0 on
	// a handled failure.
	public int countUniqueORPackUniqueContentsCreatedForUniqueItemInPack(short packSequence, long uniqueItemID) throws ServerArchipelException
	{
		Transaction trans = null;
		int noOfUniqueORPackUniqueContents = 0;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			noOfUniqueORPackUniqueContents = pdUniqueORPackContents.countUniqueORPackUniqueContentsCreatedForUniqueItemInPack(trans,packSequence,uniqueItemID);
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return(noOfUniqueORPackUniqueContents);
	}
	
	// Records a scanned item against an existing pack-contents row through pdUniqueORPackContents.
	public void assembleORPackContents(UniqueORPackContents uniqueORPackContents, UniqueItemScanInfo uisi) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			this.pdUniqueORPackContents.assembleORPackContents(trans,uniqueORPackContents, uisi);
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			trans.commit();
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	// Inserts a contents row and returns its new ID, or 0 if the insert failed and the handler
	// returned.
	public long addUniqueORPackContents(PersistentObject uniqueORPackContents) throws ServerArchipelException
	{
		Transaction trans = null;
		long id = 0;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			id = this.pdUniqueORPackContents.addUniqueORPackContents(trans,uniqueORPackContents);
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			trans.commit();
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return(id);
	}
	
	// Adds one uniquely coded scanned item to the pack being assembled for a packing note line,
	// all in one transaction. The line is locked and rejected if it is already fully assembled.
	// With no pack ID, a new unique item, pack and scan record are created. The contents row for
	// the scanned slot is found or created, and the item is recorded in it. When no contents row
	// is still incomplete, the pack is loaded onto a cart and the line's assembled quantity rises
	// by one. The returned DTOActive holds the pack ID, with active set to whether the pack is
	// complete.
	public DTOActive processTSORSUniquePack(UniqueItemScanInfo uisi, DTOAssemblePacks packingNoteLine, long uniqueORPackIDToUpdate, 
			DTOAssemblePackContents packContentToBeProcessed, PackContentsAlternative alternativePackContents) throws ServerArchipelException
	{
		Transaction trans = null;
		DTOActive ret = null;

		try
		{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
		
			// lock and check quantity
			PackingNoteLine pnl = new PackingNoteLine(packingNoteLine.getID());
			// lockAndGetUpdateInfo runs before loadInfo, and the quantity check below reads the
			// values those two calls filled in.
			this.pdPackingNoteLine.lockAndGetUpdateInfo(trans, pnl);
			this.pdPackingNoteLine.loadInfo(trans, pnl);
			
			// Example: with 5 to deliver and 5 already assembled, 5 <= 5 stops the scan before any
			// pack or contents row is written. With 4 assembled it goes on.
			if(pnl.getToBeDeliveredAmount() <= pnl.getAssembledQuantity()) throw new PackingNoteLineAssembledException("");
			
			UniqueORPack existingUniqueORPack = pdProductORPack.isORPackContents(trans, uisi.getId());
			if (existingUniqueORPack != null)
			{
				if (uisi.getStatusID() == AppServer.getInstance().getStatusID("OR", "10", getSession().getLocale()))
				{
					ProductListPerCustomer plpc = this.pdProductListPerCustomer.getProductListPerCustomer(trans, new Date(System.currentTimeMillis()), 
											existingUniqueORPack.getCustomer().getID(), existingUniqueORPack.getProduct().getID(), existingUniqueORPack.getSizeDefinition().getID(), 
											existingUniqueORPack.getFinishingMethod().getID());
					
					if(plpc != null && plpc.getDelayedEvenExchange() > 0)
					{
						// delayed even exchange is not handled here
					}						
				}
			}
			
			// The session user's employee becomes the creator of a new pack and the employee
			// passed to loadOnCart when the pack completes.
			Employee employee = this.getSession().getSysUserProfile().getEmployee();
	
			UniqueORPack uniqueORPack = new UniqueORPack(uniqueORPackIDToUpdate);
			
			//check if package needs to have customer on gen ID
			boolean needsToHaveCustomerOnGenID = AppServer.getInstance().hasModule("ORSCUSTOMERRELATED");
			// The pack gets a delivery point only when the ORSCUSTOMERRELATED module is present
			// and the line has one. The reference carries only the ID. Otherwise the value is
			// null.
			DeliveryPoint deliveryPoint = needsToHaveCustomerOnGenID == false || packingNoteLine.getDeliveryPoint() == null ? null : new DeliveryPoint(packingNoteLine.getDeliveryPoint().getID());
			// A pack ID of 0 or less means no pack exists yet. The product is loaded with both its
			// OR-pack and product data. A unique item is generated for the line's distribution
			// point, size, finishing method and delivery date. The pack and its scan record are
			// then generated from that item. A positive ID just loads the existing pack.
			if(uniqueORPackIDToUpdate <= 0)
			{
				// create a new unique item and pack
				
				ProductORPack productORPack = new ProductORPack(packingNoteLine.getProduct().getID());
				pdProductORPack.load(trans, productORPack);
				this.pdProduct.loadInfo(trans, productORPack);
				UniqueItem uniqueItem = this.orsService.generateUniqueItemForORS(trans, packingNoteLine.getDistributionPoint().getID(), productORPack,
															packingNoteLine.getSizeDefinition().getID(), packingNoteLine.getFinishingMethod().getID(), 
															packingNoteLine.getDeliveryDate());
				uniqueORPack = this.orsService.generateUniqueORPackForORS(trans, productORPack, uniqueItem, employee, deliveryPoint, packingNoteLine.getID());
				this.orsService.generateScanRecordForORS(trans, uniqueItem, uniqueORPack);
				
			}
			else
			{
				//load info on the existing pack
				pdUniqueORPack.loadInfo(trans, uniqueORPack);
			}
			
			long uniqueORPackContentsID = 0;
	
			// The seven column/value pairs identify an existing contents row for this pack slot.
			// Row, position and pack sequence values that read as 0 or below are sent as null.
			// Example: row 0, position 3, sequence 1 become null, 3, 1.
			String[] columns = new String[] {"UNIQUEITEM_ID", "ROWNUMBER", "POSITIONNUMBER", "PACKSEQUENCE", "PRODUCT_ID", "SIZEDEFINITION_ID", "FINISHINGMETHOD_ID"};
			Object[] values = new Object[] {uniqueORPack.getID(), Integer.valueOf(packContentToBeProcessed.getRowNumber()).intValue() > 0 ? packContentToBeProcessed.getRowNumber() : null, 
												Integer.valueOf(packContentToBeProcessed.getPositionNumber()).intValue() > 0 ? packContentToBeProcessed.getPositionNumber() : null,
												Integer.valueOf(packContentToBeProcessed.getPackSequence()).intValue() > 0 ? packContentToBeProcessed.getPackSequence() : null,
												packContentToBeProcessed.getProduct().getID(), packContentToBeProcessed.getSizeDefinition().getID(), packContentToBeProcessed.getFinishingMethod().getID()};
			// Any exception from the lookup sets the ID to 0, which the branch below handles like
			// a slot without a row.
			try
			{
				uniqueORPackContentsID = HelperService.getIDByCode(trans, "UNIQUEORPACKCONTENTS", "UNIQUEORPACKCONTENTS_ID", 7, columns, values);
			}
			catch (Exception e)
			{
				uniqueORPackContentsID = 0;
			}
			
			// The contents row points at the pack by ID. The scanned item's primary ID is set on
			// that reference before assembly.
			UniqueORPackContents uniqueORPackContents = new UniqueORPackContents();
			uniqueORPackContents.setUniqueItem(new UniqueORPack(uniqueORPack.getID()));
			uniqueORPackContents.getUniqueItem().setPrimaryID(uisi.getPrimaryID());
			
			// Only a new row is filled and inserted. When an alternative is given, its product and
			// size replace the planned ones, but the finishing method still comes from the planned
			// content. The non-unique quantity is 0 for this uniquely coded item.
			if (uniqueORPackContentsID == 0)
			{
				if (alternativePackContents == null)
				{
					uniqueORPackContents.setProduct(new Product(packContentToBeProcessed.getProduct().getID()));
					uniqueORPackContents.setSizeDefinition(new SizeDefinition(packContentToBeProcessed.getSizeDefinition().getID()));
				}
				else
				{
					uniqueORPackContents.setProduct(new Product(alternativePackContents.getProduct().getID()));
					uniqueORPackContents.setSizeDefinition(new SizeDefinition(alternativePackContents.getSizeDefinition().getID()));
				}
				uniqueORPackContents.setFinishingMethod(new FinishingMethod(packContentToBeProcessed.getFinishingMethod().getID()));
				uniqueORPackContents.setQtyNonUnique(0);
				uniqueORPackContents.setPackSequence(packContentToBeProcessed.getPackSequence());
				uniqueORPackContents.setRowNumber(packContentToBeProcessed.getRowNumber());
				uniqueORPackContents.setPositionNumber(packContentToBeProcessed.getPositionNumber());
				uniqueORPackContents.setRemark(packContentToBeProcessed.getRemark());
				
				
				uniqueORPackContentsID = this.pdUniqueORPackContents.create(trans, uniqueORPackContents);
			}
			
			// Whether the row was found or just created, its ID is set before
			// assembleORPackContents records the scanned item against it.
			uniqueORPackContents.setID(uniqueORPackContentsID);
			this.pdUniqueORPackContents.assembleORPackContents(trans, uniqueORPackContents, uisi);
			
			// The pack counts as complete unless a contents row reports isNotPackedComplete. The
			// loop stops at the first such row. A null contents list leaves completePack true.
			boolean completePack = true;
			
			ArrayList<DTOAssemblePackContents> packContents = pdUniqueORPackContents.getAllPackConetntsForAssemblePack(trans, uniqueORPack.getID(),
																				packingNoteLine.getProduct().getID(), packingNoteLine.getDeliveryDate());
			if (packContents != null)
			{
				Iterator<DTOAssemblePackContents> it = packContents.iterator();
				DTOAssemblePackContents dto = null;
				while (completePack && it.hasNext())
				{
					dto = it.next();
					if (dto.isNotPackedComplete())
					{
						completePack = false;
					}
				}
			}
			if (completePack)
			{
				// The stay ID is resolved from type 3 and number 30 in the session locale.
				// loadOnCart receives it together with the employee and the current time.
				Stay stay = new Stay(AppServer.getInstance().getStayID(3, 30, getSession().getLocale()));
				
				// A pack without a treatment type passes -1.
				long treatmentTypeId = uniqueORPack.getTreatmentType() == null ? -1 : uniqueORPack.getTreatmentType().getID();
				pdUniqueORPack.loadOnCart(trans, uniqueORPack, -1, -1, employee.getID(), new Timestamp(System.currentTimeMillis()), stay, 1, treatmentTypeId, -1);
				// Example: assembled goes from 2 to 3 of 5. The check at the top required
				// assembled to be below the amount to deliver, so one call cannot raise it past
				// that amount.
				pnl.setAssembledQuantity(pnl.getAssembledQuantity() + 1);
				pdPackingNoteLine.storeInfo(trans, pnl);
			}
			
			ret = new DTOActive(uniqueORPack.getID());
			ret.setActive(completePack);
			trans.commit();
		}
		catch(ServerArchipelException sae)
		{
			if (trans != null) trans.rollback();
			ExceptionHandlerServer.handle(sae);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		// null when a handled failure occurred. Otherwise the pack ID and the completeness flag.
		return ret;
	}
	
	// Loads the pack and, under the same ID, its unique-item pool record and that pool's business
	// unit. orsService then builds a print-queue entry from them, and the commit saves that entry.
	// Returns null on a handled failure.
	public PrintQueue printORSPackLabel(long uniqueORPackID) throws ServerArchipelException
	{
		Transaction trans = null;
		PrintQueue pq = null;
		
		try
		{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			
			UniqueORPack uniqueORPack = new UniqueORPack(uniqueORPackID);
			UniqueItemPool uip = new UniqueItemPool(uniqueORPackID);
			
			pdUniqueORPack.loadInfo(trans, uniqueORPack);
			pdUniqueItem.loadInfo(trans, uip);
			pdBusinessUnit.load(trans, uip.getBusinessUnit());
			
			pq = this.orsService.createPrintQueueForTSORS(trans, uniqueORPack, uip);
			
			trans.commit();
			
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
		return pq;
	}
	
	// Counterpart of processTSORSUniquePack for contents without their own ID code. It runs the
	// same line lock and quantity check and creates or loads the pack the same way. It then
	// inserts a new contents row carrying the given quantity and lot number, without looking for
	// an existing slot row. The same completeness check, cart load and assembled-quantity
	// increment follow.
	public DTOActive processTSORSNonUniquePackContent(long uniqueORPackIDToUpdate, DTOAssemblePacks packingNoteLine, long deliveryDate,
			DTOAssemblePackContents packContent, PackContentsAlternative alternativePackContents, String lotNr, int qty) throws ServerArchipelException
	{		
		// The delivery date sent by the caller is used only for the completeness query. The
		// generated unique item takes the packing note line's own delivery date.
		java.sql.Date deliveryDateSql = ABSUtil.fromLongToDate(deliveryDate);
		Transaction trans = null;
		DTOActive ret = null;
		
		try
		{
			//Start TRANSACTION 
			//GET EMPLOYEE
			//IF PACK ID IS 0
				//THEN GENERATE UNIQUE ITEM
				//THEN GENERATE PACK
			//ELSE
				//LOAD UNIQUE PACK
			//CREATE PACK CONTENT
			//IF LAST PACK CONTENT
				//SET PACK AS ASSEMBLED AND CLOSE TRANSACTION
				
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			PackingNoteLine pnl = new PackingNoteLine(packingNoteLine.getID());
			this.pdPackingNoteLine.lockAndGetUpdateInfo(trans, pnl);
			this.pdPackingNoteLine.loadInfo(trans, pnl);
			
			// Same guard as in the unique flow: assembled 5 of 5 throws before anything is
			// written.
			if(pnl.getToBeDeliveredAmount() <= pnl.getAssembledQuantity()) throw new PackingNoteLineAssembledException("");
			
			Employee employee = this.getSession().getSysUserProfile().getEmployee();
			UniqueORPack uniqueORPack = new UniqueORPack(uniqueORPackIDToUpdate);
			
			if(uniqueORPackIDToUpdate <= 0)
			{
				// create a new unique item and pack
					
				ProductORPack productORPack = new ProductORPack(packingNoteLine.getProduct().getID());
				pdProductORPack.load(trans, productORPack);
				this.pdProduct.loadInfo(trans, productORPack);
				
				// The module check and delivery point are evaluated only when a new pack is
				// generated.
				boolean needsToHaveCustomerOnGenID = AppServer.getInstance().hasModule("ORSCUSTOMERRELATED");
				DeliveryPoint customer = needsToHaveCustomerOnGenID == false || packingNoteLine.getDeliveryPoint() == null ? null : new DeliveryPoint(packingNoteLine.getDeliveryPoint().getID());
				
				UniqueItem uniqueItem = this.orsService.generateUniqueItemForORS(trans, packingNoteLine.getDistributionPoint().getID(), productORPack,
															packingNoteLine.getSizeDefinition().getID(), packingNoteLine.getFinishingMethod().getID(), 
															packingNoteLine.getDeliveryDate());
				uniqueORPack = this.orsService.generateUniqueORPackForORS(trans, productORPack, uniqueItem, employee, customer, packingNoteLine.getID());
				this.orsService.generateScanRecordForORS(trans, uniqueItem, uniqueORPack);
				
			}
			else
			{
				//load info on the existing pack
				pdUniqueORPack.loadInfo(trans, uniqueORPack);
			}
			
			UniqueORPackContents uniqueORPackContents = new UniqueORPackContents();
			uniqueORPackContents.setUniqueItem(new UniqueORPack(uniqueORPack.getID()));
			
			uniqueORPackContents.setPackSequence(packContent.getPackSequence());
			uniqueORPackContents.setRowNumber(packContent.getRowNumber());
			uniqueORPackContents.setPositionNumber(packContent.getPositionNumber());
			
			// An alternative replaces product and size. The finishing method, quantity, remark and
			// lot number come from the planned content and the arguments.
			if (alternativePackContents == null)
			{
				uniqueORPackContents.setProduct(new Product(packContent.getProduct().getID()));
				uniqueORPackContents.setSizeDefinition(new SizeDefinition(packContent.getSizeDefinition().getID()));
			}
			else
			{
				uniqueORPackContents.setProduct(new Product(alternativePackContents.getProduct().getID()));
				uniqueORPackContents.setSizeDefinition(new SizeDefinition(alternativePackContents.getSizeDefinition().getID()));
			}
			uniqueORPackContents.setFinishingMethod(new FinishingMethod(packContent.getFinishingMethod().getID()));
			uniqueORPackContents.setQtyNonUnique(qty);
			uniqueORPackContents.setRemark(packContent.getRemark());
			uniqueORPackContents.setLotNumber(lotNr);
			
			// addUniqueORPackContents returns the new row ID, which is kept on the object.
			uniqueORPackContents.setID(this.pdUniqueORPackContents.addUniqueORPackContents(trans, uniqueORPackContents));
			
			// Same completeness test as the unique flow: any contents row reporting
			// isNotPackedComplete leaves the pack open.
			boolean completePack = true;
			
			ArrayList<DTOAssemblePackContents> packContents = pdUniqueORPackContents.getAllPackConetntsForAssemblePack(trans, uniqueORPack.getID(),
																				packingNoteLine.getProduct().getID(), deliveryDateSql);
			if (packContents != null)
			{
				Iterator<DTOAssemblePackContents> it = packContents.iterator();
				DTOAssemblePackContents dto = null;
				while (completePack && it.hasNext())
				{
					dto = it.next();
					if (dto.isNotPackedComplete())
					{
						completePack = false;
					}
				}
			}
			
			// A complete pack goes onto a cart with the stay from type 3 and number 30, and the
			// line's assembled quantity rises by one in the same commit.
			if (completePack)
			{
				Stay stay = new Stay(AppServer.getInstance().getStayID(3, 30, getSession().getLocale()));
				
				long treatmentTypeId = uniqueORPack.getTreatmentType() == null ? -1 : uniqueORPack.getTreatmentType().getID();
				pdUniqueORPack.loadOnCart(trans, uniqueORPack, -1, -1, employee.getID(), new Timestamp(System.currentTimeMillis()), stay, 1, treatmentTypeId, -1);
				pnl.setAssembledQuantity(pnl.getAssembledQuantity() + 1);
				pdPackingNoteLine.storeInfo(trans, pnl);
			}
			
			ret = new DTOActive(uniqueORPack.getID());
			ret.setActive(completePack);
			
			trans.commit();
		}
		catch(ServerArchipelException sae)
		{
			ExceptionHandlerServer.handle(sae);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
		return ret;
	}
	
	// Quantity already recorded for this lot number on the given pack contents, product and size.
	// Returns 0 on a handled failure.
	public int lotNumberDefined(long packContentsID, long productID, long sizeDefinitionID,String lotNumber) throws ServerArchipelException
	{
		Transaction trans = null;
		int qty = 0;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			qty = pdUniqueORPackContents.lotNumberDefined(trans, packContentsID, productID, sizeDefinitionID,lotNumber);
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return qty;
	}
	
	// Same lot-number quantity without restricting it to one pack-contents row.
	public int lotNumberDefinedForPackContent(long productID, long sizeDefinitionID,String lotNumber) throws ServerArchipelException
	{
		Transaction trans = null;
		int qty = 0;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			qty = pdUniqueORPackContents.lotNumberDefinedForPackContent(trans, productID, sizeDefinitionID,lotNumber);
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return qty;
	}
	
	// Runs a CancelPacksJob over the given ID lists, with the cancel reason, the cancelling
	// employee and 0 as the last constructor argument.
	public void cancelPacks(CallbackObject callbackObject, List<List<Object>> useIDs, long cancelReasonID, long employeeCancel) throws ServerArchipelException
	{
		CancelPacksJob job = new CancelPacksJob(this.getSession(), callbackObject, useIDs, cancelReasonID, employeeCancel, 0);
		job.cancelPacks();
	}
	
	// Reprint uses the ID list slot of the executor, with workstation and employee both -1 and
	// label count 0.
	public ArrayList<PrintQueue> reprintLabels(CallbackObject co, ArrayList IDs) throws ServerArchipelException
	{
		PrintLabelsExecutor job = new PrintLabelsExecutor(this.getSession(), co, IDs, -1, -1, 0);
		return job.reprintLabels();
	}
	
	// Ends the assembly of contents for the pack through pdUniqueORPackContents.
	public void stopAssembleORPackContents(long uniqueORPackID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			this.pdUniqueORPackContents.stopAssembleORPackContents(trans,uniqueORPackID);	
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			trans.commit();
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	// Packs filtered by deliver-to and processing business unit. dateSelection chooses the date
	// filter, and the long dates are converted first.
	public ArrayList getORPacks(SelectionCriteria sc, long deliverToBU, long procBU,int dateSelection, long fromDate, long toDate) throws ServerArchipelException
	{
		Transaction trans = null;
		ArrayList list = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			list = pdUniqueORPack.getORPacks(trans,sc, deliverToBU, procBU, dateSelection, ABSUtil.fromLongToDate(fromDate), ABSUtil.fromLongToDate(toDate));
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return list;
	}
	
	// Pack contents rows matching the criteria.
	public ArrayList getORPackContents(SelectionCriteria sc) throws ServerArchipelException
	{
		Transaction trans = null;
		ArrayList list = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			list = pdUniqueORPack.getORPackContents(trans,sc);
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return list;
	}
	
	// Shortest overload: useForMultiScan is false and packID is -1. The next overload then sets
	// checkPackContents to true.
	public UniqueItemScanInfo getUniqueItemInfoForScanInPack(String IDCode, int packageType, long packContentsID, byte allowPackContents, long parentPackID) throws ServerArchipelException
	{
		return this.getUniqueItemInfoForScanInPack(IDCode, packageType, packContentsID, allowPackContents, false, parentPackID, -1);
	}
	
	// Adds checkPackContents = true and forwards everything else.
	public UniqueItemScanInfo getUniqueItemInfoForScanInPack(String IDCode, int packageType, long packContentsID, byte allowPackContents, boolean useForMultiScan, long parentPackID, long packID) throws ServerArchipelException
	{
		return getUniqueItemInfoForScanInPack(IDCode, packageType, packContentsID, allowPackContents, useForMultiScan, parentPackID, packID, true);
	}
	
	// Full lookup of scan information for an ID code scanned into a pack. Returns null on a
	// handled failure.
	public UniqueItemScanInfo getUniqueItemInfoForScanInPack(String IDCode, int packageType, long packContentsID, 
			byte allowPackContents, boolean useForMultiScan, long parentPackID, long packID, boolean checkPackContents) throws ServerArchipelException
	{
		Transaction trans = null;
		UniqueItemScanInfo result = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			result = pdUniqueItem.getUniqueItemInfoForScanInPack(trans, IDCode, packageType, packContentsID, allowPackContents, useForMultiScan, parentPackID, packID, checkPackContents);
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return result;
	}
	
	// packingDate is a Long object and is forwarded as is, including null.
	public ArrayList getORProcessOrders(long BUID, long productID, int sterile, Long packingDate) throws ServerArchipelException
	{
		Transaction trans = null;
		ArrayList list = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			list = pdProductORPack.getORProcessOrders(trans,BUID, productID, sterile, packingDate);
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return list;
	}
	
	// Minimal info for all OR products, used where only identifying data is needed.
	public ArrayList getAllORProductsMinimalInfo() throws ServerArchipelException
	{
		Transaction trans = null;
		ArrayList list = null;
		
		try
		{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			list = pdProductORPack.getAllORProductsMinimalInfo(trans);
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
		return list;
	}
	
	// Pack contents the scanned unique item can fill in the given pack.
	public ArrayList getPackContentsForScanUniqueItemInGivenPack(long packID, long uniqueItemID) throws  ServerArchipelException
	{
		Transaction trans = null;
		ArrayList result = null;
		
		try
		{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			result = pdPackContents.getPackContentsForScanUniqueItemInGivenPack(trans, packID, uniqueItemID );
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return result;
	}
	
	// Alternative contents allowed in the pack for the given product and size.
	public ArrayList getPackContentsAlternativeForScanUniqueItemInGivenPack(long packID, long productID, long sizeDefID) throws ServerArchipelException
	{
		Transaction trans = null;
		ArrayList result = null;
		
		try
		{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			result = pdPackContentsAlternative.getPackContentsAlternativeForScanUniqueItemInGivenPack(trans, packID, productID, sizeDefID);
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return result;
	}

	// Cart lookup used while confirming sterilization. The sterilizer ID and the first cart
	// already chosen go to the data layer with the ID code.
	public CartInfo getCartByIDCodeOrNumberCheckForConfirmStrilization(String IDCode, int cartNumber,
			long sterilizerID, CartInfo firstCart) throws ServerArchipelException
	{
		Transaction trans = null;
		CartInfo cart = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			cart = pdCart.getCartByIDCodeOrNumberCheck(trans,IDCode,sterilizerID,firstCart);
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return(cart);
	}

	// Maps action to a ConfirmSterilizationProcessing call: 1 calls confirmSterilization, 2
	// rejectSterilizationCancelPacks, 3 rejectSterilizationResterilize and 4
	// rejectSterilizationUnloadCart. Each call receives this method's transaction, and its result
	// is returned as the sterilization-run ID. Any other action value, or a handled failure,
	// returns -1.
	public long processingConfirmSterilization(ArrayList carts, ArrayList processCharacteristicValues,
			long sterilizerID, String chargeNumber, long treatmentTypeID, long employeeID, long rejectReasonCodeID, int action) throws ServerArchipelException
	{
		Transaction trans = null;
		long sterilizationRun = -1;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			ConfirmSterilizationProcessing csp = new ConfirmSterilizationProcessing(this.getSession());
			
			switch(action)
			{
				case 1:
					sterilizationRun = csp.confirmSterilization(trans, carts, processCharacteristicValues, sterilizerID, chargeNumber, treatmentTypeID, employeeID);
					break;
				case 2:
					sterilizationRun = csp.rejectSterilizationCancelPacks(trans, carts, sterilizerID, chargeNumber, treatmentTypeID, employeeID, rejectReasonCodeID);
					break;
				case 3:
					sterilizationRun = csp.rejectSterilizationResterilize(trans, carts, sterilizerID, chargeNumber, treatmentTypeID, employeeID, rejectReasonCodeID);
					break;
				case 4:
					sterilizationRun = csp.rejectSterilizationUnloadCart(trans, carts, sterilizerID, chargeNumber, treatmentTypeID, employeeID, rejectReasonCodeID);
					break;
			}
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return sterilizationRun;
	}
	
	// Tells whether the unique pack holds everything its product pack requires. false on a handled
	// failure.
	public boolean isPackCompleted(long productPackID, long uniqueORPackID) throws ServerArchipelException
	{
		Transaction trans = null;
		boolean result = false;
		
		try
		{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			result = pdUniqueORPack.isPackCompleted(trans, productPackID, uniqueORPackID);
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
		return result;
	}
	
	// Tells whether every content of the product's pack is uniquely coded.
	public boolean packHasOnlyUniquelyCodedItems(long productID)throws ServerArchipelException
	{
		Transaction trans = null;
		boolean result = false;
		
		try
		{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			result = pdPackContents.packHasOnlyUniquelyCodedItems(trans, productID);
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
		return result;
	}
	
	// Keeps the behaviour of the longer overload with no delivery point (-1).
	public void processOrders(ArrayList listOrders, boolean showAll, boolean deleteAllOrders, long productID, int sterileType) throws ServerArchipelException
	{
		processOrders(listOrders, showAll, deleteAllOrders, productID, sterileType, -1);
	}
	
	// Rebuilds the workstation's OR label demand from the chosen packing notes in one commit.
	// Existing rows are optionally cleared first. For each note, every line short of delivery
	// whose product has pack type 2 adds its open quantity, and each content of that line adds its
	// amount times the open quantity. Totals are summed per product, size and finishing method.
	// Unless showAll is set, labels already available are subtracted. The result is written
	// through updateORLabelsPerWorkstation.
	public void processOrders(ArrayList listOrders, boolean showAll, boolean deleteAllOrders, long productID, int sterileType, long deliveryPointID) throws ServerArchipelException
	{
		Transaction trans = null;
		HashMap<String, DTOOrLabelsPerWorkstation> productMap = new HashMap<String, DTOOrLabelsPerWorkstation>();
		try
		{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			
			// Clearing runs in the same transaction as the rewrite, so a failure later leaves the
			// old rows unless the commit happens.
			if(deleteAllOrders)
			{
				pdWorkstation.deleteOrLabelsPerWorkstation(trans,this.getSession().getWorkstation().getID());
			}
			for(int i = 0; i < listOrders.size(); i++)
			{
				//find all order details and add them to the hash map
				DTOORPackStatusControlShowOrders object = (DTOORPackStatusControlShowOrders)listOrders.get(i);
				PackingNote packingNote = new PackingNote(object.getID());
				pdPackingNote.load(trans, packingNote);
				ArrayList packLines = pdPackingNoteLine.loadAll(trans, packingNote.getID());
				packingNote.setAllPackingNoteLines(packLines);
				// A null list of lines means the note adds nothing.
				if(packLines != null)
				{
					for(int k = 0; k < packLines.size(); k++)
					{
						PackingNoteLine packLine = (PackingNoteLine)packLines.get(k);
						pdProduct.loadInfo(trans,packLine.getProduct());
						// Only lines with open quantity and a product of pack type 2 take part.
						// The product's info is loaded first so that the pack type is known.
						if(packLine.getDeliveredAmount() < packLine.getToBeDeliveredAmount() && packLine.getProduct().getPackType() == 2)
						{
							// A positive productID keeps only that product. A negative one accepts
							// any product that loads as a ProductORPack. With productID 0, neither
							// branch matches here or in the contents loop, so nothing is added.
							if(productID > 0 && packLine.getProduct().getID() == productID)
							{
								addPNLToHasMap(productMap, packLine, null);
							}
							else if(productID < 0)
							{
								ProductORPack productOR = new ProductORPack(packLine.getProduct().getID());
								try
								{
									pdProductORPack.load(trans, productOR);
								}
								catch(Exception e)
								{
									// continue moves to the next line, so a product that does not
									// load as an OR pack also skips that line's contents.
									continue;
								}
								
								if(sterileType == 1 && productOR.getSterile() == sterileType)
								{
									addPNLToHasMap(productMap, packLine, null);
								}
								else if(sterileType == 0 && productOR.getSterile() == sterileType)
								{
									addPNLToHasMap(productMap, packLine, null);
								}
								else
								{
									addPNLToHasMap(productMap, packLine, null);
								}
							}
							// Each content of a qualifying line is filtered by the same product
							// rule and added with the line's open quantity. A content whose
							// product fails to load is skipped alone.
							ArrayList packContents = pdPackingNoteLine.getAllORPackingNoteLineContents(trans, packLine.getID());
							if(packContents != null)
							{
								for(int j = 0; j < packContents.size(); j++)
								{
									PackContents content = (PackContents)packContents.get(j);
									if(productID > 0 && content.getProduct().getID() == productID)
									{
										addPNLToHasMap(productMap, packLine, content);
									}
									else if(productID < 0)
									{
										ProductORPack productOR = new ProductORPack(content.getProduct().getID());
										try
										{
											pdProductORPack.load(trans, productOR);
										}
										catch(Exception e)
										{
											continue;
										}
										if(sterileType == 1 && productOR.getSterile() == sterileType)
										{
											addPNLToHasMap(productMap, packLine, content);
										}
										else if(sterileType == 0 && productOR.getSterile() == sterileType)
										{
											addPNLToHasMap(productMap, packLine, content);
										}
										else
										{
											addPNLToHasMap(productMap, packLine, content);
										}
									}
								}
							}
						}
					}
				}
			}
			
			// Example: summed demand 12 with 5 labels available leaves 7. With 15 available it
			// becomes -3, which is passed on as is.
			if(!showAll)
			{
				Set<String> keys = productMap.keySet();
				Iterator<String> it = keys.iterator();
				
				while(it.hasNext())
				{
					String key = it.next();
					DTOOrLabelsPerWorkstation label = productMap.get(key);
					double availableNow = pdProductORPack.getAvailableLabelsForProductID(trans, label.getProductID(), label.getSizeDefinitionID(), label.getFinishingMethodID());
					label.setQuantity(label.getQuantity() - availableNow);
				}
			}
			// The map values become the list that is written for the session's workstation,
			// together with the delivery point.
			ArrayList orders = new ArrayList<DTOOrLabelsPerWorkstation>(productMap.values());
			pdWorkstation.updateORLabelsPerWorkstation(trans,orders,deliveryPointID);
			trans.commit();
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	// Adds one demand amount to the map. With a content, the key is the content's product, size
	// and finishing-method IDs joined by underscores, and the amount is the content amount times
	// the line's open quantity. Without one, the key uses the line's own IDs and the amount is the
	// open quantity. Example: amount 2, to deliver 10, delivered 4 adds 12 under a key such as
	// 17_3_1. A repeated key is summed, and a null line adds nothing.
	private void addPNLToHasMap(HashMap<String, DTOOrLabelsPerWorkstation> productMap, PackingNoteLine packLine, PackContents packContent)
	{
		if(packContent != null && packLine != null)
		{
			String key = packContent.getProduct().getID()+"_"+packContent.getSizeDefinition().getID()+"_"+packContent.getFinishingMethod().getID();
			double value =(packContent.getAmount() * (packLine.getToBeDeliveredAmount() - packLine.getDeliveredAmount()));
			
			DTOOrLabelsPerWorkstation existingLabel = productMap.get(key);
			if(existingLabel == null)
			{
				DTOOrLabelsPerWorkstation label = new DTOOrLabelsPerWorkstation();
				// New entries take the workstation of the current session, so the map only
				// describes this workstation's labels.
				label.setWorkstationID(this.getSession().getWorkstation().getID());
				label.setProductID(packContent.getProduct().getID());
				label.setSizeDefinitionID(packContent.getSizeDefinition().getID());
				label.setFinishingMethodID(packContent.getFinishingMethod().getID());
				label.setQuantity(value);
				productMap.put(key, label);
			}
			else
			{
				existingLabel.setQuantity(existingLabel.getQuantity()+value);
				productMap.put(key, existingLabel);
			}
		}
		else if(packLine != null)
		{
			String key = packLine.getProduct().getID()+"_"+packLine.getSizeDefinition().getID()+"_"+packLine.getFinishingMethod().getID();
			double value =(packLine.getToBeDeliveredAmount() - packLine.getDeliveredAmount());
			
			DTOOrLabelsPerWorkstation existingLabel = productMap.get(key);
			if(existingLabel == null)
			{
				DTOOrLabelsPerWorkstation label = new DTOOrLabelsPerWorkstation();
				label.setWorkstationID(this.getSession().getWorkstation().getID());
				label.setProductID(packLine.getProduct().getID());
				label.setSizeDefinitionID(packLine.getSizeDefinition().getID());
				label.setFinishingMethodID(packLine.getFinishingMethod().getID());
				label.setQuantity(value);
				productMap.put(key, label);
			}
			else
			{
				existingLabel.setQuantity(existingLabel.getQuantity()+value);
				productMap.put(key, existingLabel);
			}
		}
	}

	// Deletes the stored OR label rows of the given workstation.
	public void deleteOrLabelsPerWorkstation(long workstationID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			pdWorkstation.deleteOrLabelsPerWorkstation(trans,workstationID);
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	// Tells whether an employee with this number exists in the plant, optionally only among active
	// ones.
	public boolean existsEmployeeForNumberAndPlant(long employeeNumber, long plantID, boolean checkActive) throws ServerArchipelException
	{
		Transaction trans = null;
		boolean result = false;
		
		try
		{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			result = pdEmployee.existsEmployeeForNumberAndPlant(trans, employeeNumber, plantID, checkActive);
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return result;
	}
	
	// Result of the uniqueness query, or false if it failed and the handler returned.
	public boolean isChargeNumberUnique(String chargeNumber) throws ServerArchipelException
	{
		Transaction trans = null;
		boolean ret = false;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			return(pdSterilizationRun.isChargeNumberUnique(trans,chargeNumber));
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return ret;
	}
	
	// Tells whether a cart is loaded for the treatment type. false on a handled failure.
	public boolean isCartLoaded(long treatmentTypeID) throws ServerArchipelException
	{
		Transaction trans = null;
		boolean ret = false;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			return(pdCart.isCartLoaded(trans,treatmentTypeID));
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return ret;
	}
	
	// Labels per OR pack for the product, or -1 on a handled failure.
	public int getLabelsPerORPack(long productPackID) throws ServerArchipelException
	{
		Transaction trans = null;
		int ret = -1;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			return(pdProductORPack.getLabelsPerORPack(trans,productPackID));
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return ret;
	}
	
	// The date found becomes a long through ABSUtil.fromDateToLong. After a handled failure, a
	// null Date is what reaches the conversion.
	public long getFirstDateWithAssemblePacksData(SelectionCriteria sc) throws ServerArchipelException
	{
		Transaction trans = null;
		Date retDate = null;
		
		try
		{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			
			retDate = pdProductORPack.getFirstDateWithAssemblePacksData(trans, sc);
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
		return ABSUtil.fromDateToLong(retDate);
	}
	
	// The session-to-line registration is kept in AppServer, not in the database, and no
	// transaction is opened.
	public void registerPackingNoteLinePerSession(long packingNoteLineID)
	{
		AppServer.getInstance().registerPackingNoteLinePerSession(this.getSession(), packingNoteLineID);
	}
	
	// Removes this session's packing note line registration in AppServer.
	public void unregisterPackingNoteLinePerSession()
	{
		AppServer.getInstance().unregisterPackingNoteLinePerSession(this.getSession());
	}
	
	// Reads GROUP_TYPE from the criteria, defaulting to 1 when absent. The condition value is cast
	// to Integer, so another type throws ClassCastException into the handler. Only group type 3
	// makes each returned row carry whether another session has registered that packing note line.
	// Example: GROUP_TYPE 2, or null criteria, return rows without that check.
	public ArrayList<DTOAssemblePacks> getDataForAssemblePacks(SelectionCriteria sc) throws ServerArchipelException
	{
		Transaction trans = null;
		ArrayList<DTOAssemblePacks> ret = null;
		
		try
		{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			boolean assemblePackForPN = false;
			if(sc != null)
			{
				int groupType = 1;
				SelectionCriteria.ConditionObject co = sc.getConditionForField("GROUP_TYPE");
				if(co != null){
					Integer value = (Integer)co.value;
					groupType = value.intValue();
				}
				// group type 3: grouped per packing note line
				assemblePackForPN = (groupType == 3);
			}
			
			ret = this.pdProductORPack.getDataForAssemblePacks(trans, sc);
			
			if(assemblePackForPN == true && ret != null)
			{
				Iterator<DTOAssemblePacks> it = ret.iterator();
				DTOAssemblePacks dto = null;
				
				while(it.hasNext())
				{
					dto = it.next();
					
					dto.setProcessedByAnotherWorkstation(
								AppServer.getInstance().isPackingNoteLineProcessedByOtherSession(this.getSession(), dto.getID()));
				}
			}
			
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
		return ret;
	}
	
	// Loads the line and its packing note. When the note's status ID equals the one AppServer
	// gives for PN and 10, the note is set to the PN and 20 status and committed at once. The
	// returned DTO carries that change flag and the quantities. Example: 8 to deliver and 3
	// assembled give a to-do quantity of 5. Returns null on a handled failure.
	public DTOAssemblePacks putPackingNoteInProgressForTSORS(long packingNoteLineID) throws ServerArchipelException
	{
		Transaction trans = null;
		DTOAssemblePacks dto = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			
			PackingNoteLine pnl = new PackingNoteLine(packingNoteLineID);
			this.pdPackingNoteLine.loadInfo(trans, pnl);
			
			this.pdPackingNote.loadInfo(trans, pnl.getPackingNote());
			
			boolean packingNoteStatusChanged = false;
			
			long tobeProcessedNewStay = AppServer.getInstance().getStatusID("PN", "10", this.getSession().getLocale());
			if(pnl.getPackingNote().getStatus().getID() == tobeProcessedNewStay)
			{
				tobeProcessedNewStay = AppServer.getInstance().getStatusID("PN", "20", this.getSession().getLocale());
				this.pdPackingNote.updatePackingNoteStatus(trans, pnl.getPackingNote().getID(), tobeProcessedNewStay);
				trans.commit();
				
				packingNoteStatusChanged = true;
			}
			
			dto = new DTOAssemblePacks(packingNoteLineID);
			dto.setToBeDeliveredQuantity(pnl.getToBeDeliveredAmount());
			dto.setAssembledQuantity(pnl.getAssembledQuantity());
			dto.setToDoQuantity(pnl.getToBeDeliveredAmount() - pnl.getAssembledQuantity());
			dto.setPackingNoteStatusChanged(packingNoteStatusChanged);
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
		return dto;
	}
	
	// Contents rows of a pack for assembly. The delivery date arrives as a long and is converted
	// before the query.
	public ArrayList<DTOAssemblePackContents> getAllPackConetntsForAssemblePack(long uniqueORPackID, long productID, long deliveryDate) throws ServerArchipelException
	{
		Transaction trans = null;
		java.sql.Date deliveryDateSql = ABSUtil.fromLongToDate(deliveryDate);
		ArrayList<DTOAssemblePackContents> ret = null;
		
		try
		{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			ret = this.pdUniqueORPackContents.getAllPackConetntsForAssemblePack(trans, uniqueORPackID, productID, deliveryDateSql);
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
		return ret;
	}
	
	// Pack ID already started for the packing note line, or -1 when the lookup fails and the
	// handler returns.
	public long findUniqueORPackIdForAssemblePackingNoteLine(long packingNoteLineID) throws ServerArchipelException
	{
		Transaction trans = null;
		long id = -1;
		
		try
		{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			id = this.pdUniqueORPack.findUniqueORPackIdForAssemblePackingNoteLine(trans, packingNoteLineID);
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
		return id;
	}
	
	// Stock rows for a product lot number, optionally only available ones, within one business
	// unit.
	public ArrayList getCollectionForProductLotNumber(long productID, String lotNumber, boolean showOnlyAvailable, long businessUnitID) throws ServerArchipelException
	{			
		Transaction trans = null;
		
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return (pdProduct.getCollectionForProductLotNumber(trans, productID, lotNumber, showOnlyAvailable, businessUnitID));
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return null;
	}
	
	// Received or used details for one lot, size and business unit. receivedOrUsed picks which
	// side is listed.
	public ArrayList getCollectionForProductLotNumberDetails(long businessUnitID, long productID, String lotNumber, long sizeDefinitionID, int receivedOrUsed) throws ServerArchipelException
	{
		Transaction trans = null;
		
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return (pdProduct.getCollectionForProductLotNumberDetails(trans, businessUnitID, productID, lotNumber, sizeDefinitionID, receivedOrUsed));
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return null;
	}
	// Sterilization runs matching the criteria. Returns null on a handled failure.
	public ArrayList getAllSterilizationRun(SelectionCriteria sc) throws ServerArchipelException
	{
		Transaction trans = null;
		
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return (pdSterilizationRun.getCollection(trans, sc));
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return null;
	}
	
	// All packs that belong to one sterilization run.
	public ArrayList getAllPacksForSterilizationRun(long srID) throws ServerArchipelException
	{
		Transaction trans = null;
		
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return (pdUniqueORPack.getAllPacksForSterilizationRun(trans, srID));
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return null;
	}
	
	// Status-control view of one pack in its sterilization run.
	public DTOORPackStatusControlPacks loadPackForSterilizationRunStatusControl(long uniqueORPackID) throws ServerArchipelException
	{
		Transaction trans = null;
		
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return (pdUniqueORPack.loadPackForSterilizationRunStatusControl(trans, uniqueORPackID));
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return null;
	}
	
	// Packs to print on the recall report of a sterilization run.
	public ArrayList loadPacksPrintRecallReportForSterilizatioRun(long sterilizationRunID) throws ServerArchipelException
	{
		Transaction trans = null;
		
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return (pdUniqueORPack.loadPacksPrintRecallReportForSterilizatioRun(trans, sterilizationRunID));
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return null;
	}
	
	// Updates the run's recall-report reprint data through pdSterilizationRun.
	public void updateSterilizationRunReprintRecallReport(long sterilizationRunID) throws ServerArchipelException
	{
		Transaction trans = null;
		
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdSterilizationRun.updateSterilizationRunReprintRecallReport(trans, sterilizationRunID);
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	// Takes the pack off its cart for the given employee and commits.
	public void unloadFromCart(long uniqueORPackID, long employeeID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			pdUniqueORPack.unloadFromCart(trans, uniqueORPackID, employeeID);
			trans.commit();
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	// Loads the label row into the object the caller passed in, cast to OrLabelsPerWorkstation, so
	// the result is read from that object.
	public void loadOrLAbelsPerWorkstation(PersistentObject obj) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			pdOrLabelsPerWorkstation.load(trans, (OrLabelsPerWorkstation)obj );
			
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	// Removes one per-workstation label row.
	public void removeOrLAbelsPerWorkstation(PersistentObject obj) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			pdOrLabelsPerWorkstation.removeObject(trans, obj);
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	// Replaces the row held in prev with obj and commits.
	public void updateORLabelForWorkstation(OrLabelsPerWorkstation obj, OrLabelsPerWorkstation prev) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			pdOrLabelsPerWorkstation.updateORLabelForWorkstation(trans, obj, prev);
			trans.commit();
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	// Frees the run's carts, updates the status of its packs and sets the run status to 6. All
	// three changes share one commit.
	public void completeCharge(long sterilizationRun) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			pdCart.updateCartToAvailable(trans, sterilizationRun);
			pdUniqueORPackSterile.updateStatusPacks(trans, sterilizationRun);
			pdSterilizationRun.updateStatus(trans, sterilizationRun, 6);
			trans.commit();
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	// Detaches the cart through pdCart.
	public void disconnectCart(long cartID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdCart.disconnectCart(trans, cartID);
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	// Fetches every sterile record of the run through getCollection, which takes no transaction
	// argument. Each record's pack is cancelled with the reason, the employee, the charge number
	// and 2 as the last argument. The run's carts are then freed and its rejection reason and
	// employee stored, all in one commit.
	public void rejectCancelPacks(long sterilizationRunID, String chargeNumber, long reasonCodeID, long employeeID) throws ServerArchipelException
	{
		Transaction trans = null;
		
		try
		{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("STERILIZATIONRUN_ID", 1, Long.valueOf(sterilizationRunID), 9);
			ArrayList uniqueorpacksterile = this.pdUniqueORPackSterile.getCollection(sc);
			if(uniqueorpacksterile != null)
			{
				for(int i = 0; i < uniqueorpacksterile.size(); i++)
				{
					UniqueORPackSterile uorps = (UniqueORPackSterile)uniqueorpacksterile.get(i);
					
					this.pdUniqueORPack.cancelPack(trans, uorps.getUniqueItem().getID(), reasonCodeID, 
							employeeID, chargeNumber, 2);
				}
			}
			
			pdCart.updateCartToAvailable(trans, sterilizationRunID);
			pdSterilizationRun.updateRejectionStatusReasonCodeAndEmployee(trans, sterilizationRunID, reasonCodeID, employeeID);
			
			trans.commit();
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	// For each sterile record of the run, updatePackForSterilizationRun sets the pack to the stay
	// from type 3 and number 40 with the charge number. A scan of transaction type 633 is then
	// written with the reason, the new and previous stay, the current time and the charge number
	// as batch number. After the loop the run's carts are freed and the rejection is stored.
	// Everything commits together.
	public void rejectUnloadCarts(long sterilizationRunID, String chargeNumber, long reasonCodeID, long employeeID) throws ServerArchipelException
	{
		Transaction trans = null;
		
		try
		{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			// The stay and transaction-type IDs are resolved once before the loop, in the session
			// locale.
			long stayConfirmSterilization = AppServer.getInstance().getStayID(3, 40, this.getSession().getLocale());
			
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("STERILIZATIONRUN_ID", 1, Long.valueOf(sterilizationRunID), 9);
			ArrayList uniqueorpacksterile = this.pdUniqueORPackSterile.getCollection(sc);
			long transactionID = AppServer.getInstance().getTransactionTypeID("633", this.getSession().getLocale());
			if(uniqueorpacksterile != null)
			{
				for(int i = 0; i < uniqueorpacksterile.size(); i++)
				{
					UniqueORPackSterile uorps = (UniqueORPackSterile)uniqueorpacksterile.get(i);
					
					this.pdSterilizationRun.updatePackForSterilizationRun(trans, uorps, stayConfirmSterilization, chargeNumber);
					
					Scan scan = new Scan();
					scan.setTransactionType(new TransactionType(transactionID));
					scan.setReasonCode(new ReasonCode(reasonCodeID));
					scan.setStay(new Stay(stayConfirmSterilization));
					// The previous stay comes from the sterile record as read before the update
					// above.
					scan.setPrevStay(new Stay(uorps.getStay().getID()));
					scan.setTimestamp(new Timestamp(System.currentTimeMillis()));
					scan.setBatchnumber(chargeNumber);
					this.pdScan.create(trans, scan);
				}
			}
			
			pdCart.updateCartToAvailable(trans, sterilizationRunID);
			pdSterilizationRun.updateRejectionStatusReasonCodeAndEmployee(trans, sterilizationRunID, reasonCodeID, employeeID);
			
			trans.commit();
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	// Same per-pack update and scan as rejectUnloadCarts, but with transaction type 631, followed
	// by freeing the carts and storing the rejection.
	public void rejectSR(long sterilizationRunID, String chargeNumber, long reasonCodeID, long employeeID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			long stayConfirmSterilization = AppServer.getInstance().getStayID(3, 40, this.getSession().getLocale());
			
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("STERILIZATIONRUN_ID", 1, Long.valueOf(sterilizationRunID), 9);
			ArrayList uniqueorpacksterile = this.pdUniqueORPackSterile.getCollection(sc);
			long transactionID = AppServer.getInstance().getTransactionTypeID("631", this.getSession().getLocale());
			if(uniqueorpacksterile != null)
			{
				for(int i = 0; i < uniqueorpacksterile.size(); i++)
				{
					UniqueORPackSterile uorps = (UniqueORPackSterile)uniqueorpacksterile.get(i);
					
					this.pdSterilizationRun.updatePackForSterilizationRun(trans, uorps, stayConfirmSterilization, chargeNumber);
					
					Scan scan = new Scan();
					scan.setTransactionType(new TransactionType(transactionID));
					scan.setReasonCode(new ReasonCode(reasonCodeID));
					scan.setStay(new Stay(stayConfirmSterilization));
					scan.setPrevStay(new Stay(uorps.getStay().getID()));
					scan.setTimestamp(new Timestamp(System.currentTimeMillis()));
					scan.setBatchnumber(chargeNumber);
					this.pdScan.create(trans, scan);
				}
			}
			
			this.pdCart.updateCartToAvailable(trans, sterilizationRunID);
			this.pdSterilizationRun.updateRejectionStatusReasonCodeAndEmployee(trans, sterilizationRunID, reasonCodeID, employeeID);
			
			trans.commit();
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	// Same per-pack update and 631 scan as rejectSR. Afterwards only the rejection data is stored:
	// updateCartToAvailable is not called, so the carts stay attached to the run.
	public void resterilizeSR(long sterilizationRunID, String chargeNumber, long reasonCodeID, long employeeID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			long stayConfirmSterilization = AppServer.getInstance().getStayID(3, 40, this.getSession().getLocale());
			
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("STERILIZATIONRUN_ID", 1, Long.valueOf(sterilizationRunID), 9);
			ArrayList uniqueorpacksterile = this.pdUniqueORPackSterile.getCollection(sc);
			if(uniqueorpacksterile != null)
			{
				for(int i = 0; i < uniqueorpacksterile.size(); i++)
				{
					UniqueORPackSterile uorps = (UniqueORPackSterile)uniqueorpacksterile.get(i);
					
					this.pdSterilizationRun.updatePackForSterilizationRun(trans, uorps, stayConfirmSterilization, chargeNumber);
					
					Scan scan = new Scan();
					// The transaction-type ID is resolved again for each pack inside the loop.
					long transactionID = AppServer.getInstance().getTransactionTypeID("631", this.getSession().getLocale());
					scan.setTransactionType(new TransactionType(transactionID));
					scan.setReasonCode(new ReasonCode(reasonCodeID));
					scan.setStay(new Stay(stayConfirmSterilization));
					scan.setPrevStay(new Stay(uorps.getStay().getID()));
					scan.setTimestamp(new Timestamp(System.currentTimeMillis()));
					scan.setBatchnumber(chargeNumber);
					this.pdScan.create(trans, scan);
				}
			}
			
			this.pdSterilizationRun.updateRejectionStatusReasonCodeAndEmployee(trans, sterilizationRunID, reasonCodeID, employeeID);
			
			trans.commit();
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	// Like completeCharge, but the status 6 is written through updateStatusSRForRejection.
	public void completeChargeSR(long sterilizationRunID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			
			this.pdCart.updateCartToAvailable(trans, sterilizationRunID);
			this.pdUniqueORPackSterile.updateStatusPacks(trans, sterilizationRunID);
			this.pdSterilizationRun.updateStatusSRForRejection(trans, sterilizationRunID, 6L);
			
			trans.commit();
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	// Scans one pack into a sterilization run in one transaction. It sets the pack's treatment
	// type, moves its unique item to the OR/30 status and the stay from type 3 and number 40 with
	// the run's charge number, and creates or updates its sterile record. It then links the pack
	// to the run's first cart and writes a scan of transaction type 630. When PACKLABELPRINTING is
	// 2 it queues a label. Returns the queued print entry, or null.
	public PrintQueue scanPacks(SterilizationRun sr, UniqueItemScanInfo uisi) throws ServerArchipelException
	{
		final long startTime = System.currentTimeMillis();
		final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss");
		// Extra logging is off when the AppServer flag cannot be read. When it is on, numbered,
		// timestamped entries bracket each step for the scanned primary ID.
		boolean slogging = false;
		try
		{
			slogging = AppServer.getInstance().isScansExtraloggingEnabled();
		}
		catch(Exception e)
		{
			slogging = false;
		}
		
		if(slogging)
			ExceptionHandlerServer.addToLog(ABSUtil._getHeaderForExtralogging(uisi.getPrimaryID()));
		
		PrintQueue pq = null;
		int setPackLabelPrinting = 0;
		try
		{ 
			// A missing or unreadable setting is only logged and counts as 0, which queues no
			// label in this method.
			setPackLabelPrinting = AppServer.getIntSettingValue("PACKLABELPRINTING");
		}
		catch(Exception ex) // the PACKLABELPRINTING setting may be missing
		{
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			setPackLabelPrinting = 0;
		}
		
		Transaction trans = null;
		// One timestamp is shared by the status, stay, last-scan and scan fields, so they all
		// record the same instant.
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		java.sql.Date cDate = new java.sql.Date(System.currentTimeMillis());
		
		try
		{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());

			// The existence check runs before this method writes anything, so it reflects records
			// made earlier.
			boolean orsStartJobExists = this.pdUniqueORPackSterile.existUniqueORPackSterileForUniqueItem(trans, uisi.getId());
			
			if(slogging) ExceptionHandlerServer.addToLog("2. BEFORE UPDATE TREATMENT TYPE " + uisi.getPrimaryID() + " TIME: " + dateFormat.format(new java.util.Date(System.currentTimeMillis())));
			this.pdUniqueORPack.updateTreatmentType(trans, sr.getTreatmentType().getID(), uisi.getId());
			
			if(slogging) ExceptionHandlerServer.addToLog("3. AFTER UPDATE TREATMENT TYPE " + uisi.getPrimaryID() + " TIME: " + dateFormat.format(new java.util.Date(System.currentTimeMillis())));
			
			UniqueItem uniqueItem = new UniqueItemPool(uisi.getId());
			this.pdUniqueItem.load(trans, uniqueItem);
			
			// The current status and stay are copied into the previous fields before being
			// overwritten, and the scan below records both.
			uniqueItem.setPrevStatus(uniqueItem.getStatus());
			long statusID = AppServer.getInstance().getStatusID("OR", "30", this.getSession().getLocale());
			uniqueItem.setStatus(new Status(statusID));
			uniqueItem.setStatusChangeDate(ts);
			
			uniqueItem.setPrevStay(uniqueItem.getStay());
			long stayID = AppServer.getInstance().getStayID(3, 40, this.getSession().getLocale());
			uniqueItem.setStay(new Stay(stayID));
			uniqueItem.setStayChangeDate(ts);
			
			uniqueItem.setLastScanDate(ts);
			uniqueItem.setBatchNumber(sr.getChargeNumber());
			
			Cart cart = this.pdCart.getFirstCartForSterilizationRun(trans,sr.getID());
			
			UniqueORPackSterile uniqueORPackSterile = new UniqueORPackSterile(uisi.getId());
			// An existing sterile record keeps its cart and receives only the run, timestamp and
			// employee. A new record also gets the run's first cart and a reference to the item.
			if(orsStartJobExists) 
			{
				this.pdUniqueORPackSterile.load(trans, uniqueORPackSterile);
				uniqueORPackSterile.setSterilizationRun(sr);
				uniqueORPackSterile.setSterilizationTimestamp(sr.getTimestamp());
				uniqueORPackSterile.setSterilizationEmployee(sr.getEmployee());
				this.pdUniqueORPackSterile.store(trans, uniqueORPackSterile);
				
			}
			else
			{
				uniqueORPackSterile.setSterilizationRun(sr);
				uniqueORPackSterile.setSterilizationTimestamp(sr.getTimestamp());
				uniqueORPackSterile.setSterilizationEmployee(sr.getEmployee());
				uniqueORPackSterile.setCart(cart);
				uniqueORPackSterile.setUniqueItem(new UniqueORPackSterile(uisi.getId()));
				
				this.pdUniqueORPackSterile.create(trans, uniqueORPackSterile);
			}
			
			UniqueORPackCart uniqueORPackCart = new UniqueORPackCart();
			uniqueORPackCart.setCart(cart);
			uniqueORPackCart.setUniqueItem(uniqueItem);
			if(slogging) ExceptionHandlerServer.addToLog("4. BEFORE EXIST/CREATE AND LOAD CARTS " + uisi.getPrimaryID() + " TIME: " + dateFormat.format(new java.util.Date(System.currentTimeMillis())));
				
			// A pack already linked to this cart rolls back and throws PackAllreadyScanned. A link
			// to another cart throws PackAllreadyScannedOnANotherCart with that cart's number, and
			// the outer catch rolls back. Both checks come after the treatment-type and
			// sterile-record writes, so the rollback also undoes those.
			if(this.pdUniqueORPackCart.existUniqueORPackCartForUniqueItem(trans, uniqueItem.getID(), cart.getID()))
			{
				trans.rollback();
				throw new ServerArchipelException("PackAllreadyScanned");
			}
			
			// -1 means the item is on no cart yet.
			long cardID = this.pdUniqueORPackCart.existUniqueORPackForUniqueItem(trans, uniqueItem.getID());
			if(cardID != -1)
			{
				Cart c = new Cart(cardID);
				pdCart.loadInfo(trans, c);
				throw new ServerArchipelException("PackAllreadyScannedOnANotherCart", String.valueOf(c.getCartNumber()));
			}
			
			this.pdUniqueORPackCart.create(trans, uniqueORPackCart);
			
			if(slogging) ExceptionHandlerServer.addToLog("5. AFTER EXIST/CREATE AND LOAD CARTS " + uisi.getPrimaryID() + " TIME: " + dateFormat.format(new java.util.Date(System.currentTimeMillis())));
			
			if(slogging) ExceptionHandlerServer.addToLog("6. BEFORE GET CUST DIP FOR OR PACK " + uisi.getPrimaryID() + " TIME: " + dateFormat.format(new java.util.Date(System.currentTimeMillis())));
			ArrayList<PersistentObject> customerData = pdUniqueORPack.getCustDepDistribPointForUniqueORPack(trans, uniqueItem.getID());
			// The first element of the returned list is cast to Customer. An empty list leaves the
			// scan without a customer link.
			Customer cust = customerData.isEmpty() ? null : (Customer)customerData.get(0);
			if(slogging) ExceptionHandlerServer.addToLog("7. AFTER GET CUST DIP FOR OR PACK " + uisi.getPrimaryID() + " TIME: " + dateFormat.format(new java.util.Date(System.currentTimeMillis())));
			
			if(slogging) ExceptionHandlerServer.addToLog("8. BEFORE CREATE SCAN RECORD " + uisi.getPrimaryID() + " TIME: " + dateFormat.format(new java.util.Date(System.currentTimeMillis())));
			// The scan copies the item's new status and stay, its previous stay, product, size and
			// primary ID, the session's business unit and workstation code, and week, year and day
			// numbers computed from today's date.
			long transactionTypeID = AppServer.getInstance().getTransactionTypeID("630", this.getSession().getLocale());
			Scan scan = uniqueItem.makeScan(this.getSession().toUserSession(),transactionTypeID);
			scan.setBusinessUnit(this.getSession().getCurrentBusinessUnit());
			scan.setPrimaryID(uniqueItem.getPrimaryID());
			scan.setScanTimestamp(ts);
			// A distribution point link is set only for an ID above 0.
			if(uniqueItem.getDistributionPointID() > 0)
				scan.setDistributionPointLink(new DistributionPointLink(uniqueItem.getDistributionPointID()));
			scan.setProductLink(new ProductLink(uniqueItem.getProduct().getID()));
			scan.setSizeDefinitionLink(new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID()));
			scan.setStatus(uniqueItem.getStatus());
			scan.setStay(uniqueItem.getStay());
			scan.setScanStation(this.getSession().getWorkstationCode());
			scan.setWeek(ABSUtil.getWeekNumber(cDate));
			scan.setYear(ABSUtil.getYearNumber(cDate));
			scan.setDayNo(ABSUtil.getABSDayOfWeek(cDate));
			scan.setPrevStay(uniqueItem.getPrevStay());
			scan.setUniqueItemLink(new UniqueItemLink(uisi.getId()));
			scan.setBatchnumber(sr.getChargeNumber());
			scan.setTreatmentType(sr.getTreatmentType());
			
			if(cust != null) scan.setCustomerLink(new CustomerLink(cust.getID()));
			this.pdScan.create(trans, scan);
			if(slogging) ExceptionHandlerServer.addToLog("9. AFTER CREATE SCAN RECORD " + uisi.getPrimaryID() + " TIME: " + dateFormat.format(new java.util.Date(System.currentTimeMillis())));
			
			this.pdBusinessUnit.loadInfoForPrintQueue(trans, uniqueItem.getBusinessUnit());
			
			// In mode 2 the product's assembly label layout is looked up, followed by the printer
			// configured for that layout at this workstation. With no printer, nothing is queued
			// and pq stays null.
			if(setPackLabelPrinting == 2)
			{
				if(slogging) ExceptionHandlerServer.addToLog("10. BEFORE CREATE PRINT QUEUE " + uisi.getPrimaryID() + " TIME: " + dateFormat.format(new java.util.Date(System.currentTimeMillis())));
				
				if(slogging) ExceptionHandlerServer.addToLog("BEFORE getAssemblyLabelLayoutIDFromProductORPack " + uisi.getPrimaryID() + " TIME: " + dateFormat.format(new java.util.Date(System.currentTimeMillis())));
				long labelLayoutID = this.pdProductORPack.getAssemblyLabelLayoutIDFromProductORPack(trans, uniqueItem.getProduct().getID());
				if(slogging) ExceptionHandlerServer.addToLog("AFTER getAssemblyLabelLayoutIDFromProductORPack " + uisi.getPrimaryID() + " TIME: " + dateFormat.format(new java.util.Date(System.currentTimeMillis())));
				
				if(slogging) ExceptionHandlerServer.addToLog("BEFORE getConfiguredLabelPrinter " + uisi.getPrimaryID() + " TIME: " + dateFormat.format(new java.util.Date(System.currentTimeMillis())));
				LabelPrinter labelPrinter = pdLabelPrinter.getConfiguredLabelPrinter(trans, labelLayoutID, this.getSession().getWorkstation().getID()); 
				if(slogging) ExceptionHandlerServer.addToLog("AFTER getConfiguredLabelPrinter " + uisi.getPrimaryID() + " TIME: " + dateFormat.format(new java.util.Date(System.currentTimeMillis())));
				if(labelPrinter !=null)
					pq = this.applicationAccessService.createPrinterQueueRecord(trans , uniqueItem, 6, labelPrinter.getID(), labelLayoutID,
							1, null, -1, null, true, false);
				
				if(slogging) ExceptionHandlerServer.addToLog("11. AFTER CREATE PRINT QUEUE " + uisi.getPrimaryID() + " TIME: " + dateFormat.format(new java.util.Date(System.currentTimeMillis())));
			}
			// The item is stored last, so its new status, stay and batch number commit together
			// with the scan and the print entry.
			pdUniqueItem.store(trans,uniqueItem);
			
			trans.commit();
		}
		catch(Exception ex)
		{
			trans.rollback();
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
		// The footer gets the start time, so the log shows how long the whole scan took.
		if(slogging) ExceptionHandlerServer.addToLog(ABSUtil._getFooterForExtralogging(uisi.getPrimaryID(), startTime));
		
		return pq;
	}
	
	// Records a sterilization run reported by a sterilizer charge file, acting as system user MMM.
	// An existing cleanroom-charge run for the sterilizer code is reused and loaded; otherwise a
	// new run is started. The treatment type is resolved from the file's codes, the sterilizer
	// from its code, and the employee from the MMM user's profile. The run is then filled and
	// stored if it has an ID, or created if not. Any failure rolls back.
	public void addSterilizationRunForChargeFile(String sterilizerCode, String chargeNumber, String[] tratmentTypeCodes,
			boolean sterilizationOK, long timestamp) throws ServerArchipelException
	{
		Transaction trans = null;
		String MMM_USER = "MMM";
		
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			SterilizationRun sr = null;
			
			sr = this.pdSterilizationRun.findSterilizationRunCleanRoomChargeForSterilizer(trans, sterilizerCode);
			
			if(sr == null)
			{
				sr = new SterilizationRun();
			}
			else
			{
				this.pdSterilizationRun.loadInfo(trans, sr);
			}
			
			String treatmentTypeCode = this.orsService.getTreatmentTypeForCode(trans, tratmentTypeCodes);
			long treatmentTypeID = this.pdTreatmentType.getTreatmentTypeForCode(trans, treatmentTypeCode);
			
			Sterilizer s = null;
			try
			{
				// A missing sterilizer is logged with the time, the code and the current method's
				// stack frame, then rethrown so the outer catch rolls back.
				s = this.pdSterilizer.getSterilizerByCode(trans, sterilizerCode);
			}
			catch(NoDataFoundException ndfEx)
			{
	            ExceptionHandlerServer.addToLogOnly(String.format("%s %s: No Sterilizer found for [sterilizerCode= %s] / [code.Line= %s]",
	            										ABSUtil.getCurrentDateTimeToString(), 
	            										"No data found Exception Warning",
	            										sterilizerCode, 
	            										java.lang.Thread.currentThread().getStackTrace()[1]));
	            throw ndfEx;
			}
			
			SysUserProfile mmmUser = this.pdSysUserProfile.findSysUser(trans, MMM_USER);
			this.pdSysUserProfile.loadDetails(trans, mmmUser);
			Employee em = mmmUser.getEmployee();
			
			sr.setBusinessUnit(s.getBusinessUnit());
			sr.setEmployee(em);
			sr.setTreatmentType(new TreatmentType(treatmentTypeID));
			sr.setSterilizer(s);
			sr.setSystemUserID(mmmUser.getID());
			sr.setChargeNumber(chargeNumber);
			
			// A good run gets the sterilization time from the file and status 1. A failed one gets
			// status 2, a reject date from the same timestamp, the MMM employee as rejecter, and a
			// reason code.
			if(sterilizationOK)
			{
				sr.setSterilizationTimestamp(new Timestamp(timestamp));
				sr.setStatus(1);
			}
			else
			{
				sr.setStatus(2);
				sr.setRejectTimestamp(new Date(timestamp));
				sr.setRejectEmployee(em);
				
				// Reason codes are filtered on orpackreason = Y. The code REJECT, compared
				// ignoring case, is chosen, and if several match the last one wins. With no match
				// the first in the list is used, and an empty list makes get(0) throw, which rolls
				// back the run.
				SelectionCriteria sc = new SelectionCriteria();
				sc.addCondition("orpackreason", 1, 
						"Y", 9);
				List<ReasonCode> list = this.pdReasonCode.getCollection(trans, sc);
				ReasonCode rejectionReasonCode = null;
				for(ReasonCode rc : list)
				{
					//TODO: do not hard code
					if (rc.getCode().equalsIgnoreCase("REJECT")) {
						rejectionReasonCode = rc;
					}
				}
				if (rejectionReasonCode == null) {
					rejectionReasonCode = list.get(0);
				}
				sr.setRejectReasonCode(rejectionReasonCode);
			}
			
			// An ID above 0 comes from the reused run, so it is updated. A new run is inserted.
			if(sr.getID() > 0)
			{
				this.pdSterilizationRun.store(trans, sr);
			}
			else
			{
				this.pdSterilizationRun.create(trans, sr);
			}
			
			trans.commit();
			
		} catch (Exception e) {
			if(trans != null) {
				trans.rollback();
			}
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
	}
	
	// Stores a new cool-down time for the run and commits.
	public void updateCoolDownTime(long srID, int coolDownTime) throws ServerArchipelException
	{
		Transaction trans = null;
		
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdSterilizationRun.updateCoolDownTime(trans, srID, coolDownTime);
			trans.commit();
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	// Attaches the listed cart IDs to the run and commits.
	public void connectCartToSterilizationRun(long srID, ArrayList cartIDs) throws ServerArchipelException
	{
		Transaction trans = null;
		
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdCart.connectCartToSterilizationRun(trans, srID, cartIDs);
			trans.commit();
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	// First cart of the run, or null on a handled failure.
	public Cart getFirstCartForSterilizationRun(long srID) throws ServerArchipelException
	{
		Transaction trans = null;
		
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdCart.getFirstCartForSterilizationRun(trans, srID);
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
		return null;
	}
	
	// Workstations configured for TCP listening.
	public ArrayList<Workstation> getWorkstationsForTCPListen() throws ServerArchipelException
	{
		Transaction trans = null;
		
		try
		{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			return this.pdWorkstation.getWorkstationsForTCPListen(trans);
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
		return null;
	}
	
	// Workstations configured for TCP listening for sterilizers.
	public ArrayList<Workstation> getWorkstationsForTCPListenForSterilizers() throws ServerArchipelException
	{
		Transaction trans = null;
		
		try
		{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			return this.pdWorkstation.getWorkstationsForTCPListenForSterilizers(trans);
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
		return null;
	}
	
	// Sterilization run for a docked cart, or null on a handled failure.
	public SterilizationRun getSterilizationRunForDock(long cartID) throws ServerArchipelException
	{
		Transaction trans = null;
		
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdSterilizationRun.getSterilizationRunForDock(trans, cartID);
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
		return null;
	}
	
	// Status of the run, or -1 if the lookup failed and the handler returned.
	public int getSRStatus(long srID) throws ServerArchipelException
	{
		Transaction trans = null;
		
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdSterilizationRun.getSRStatus(trans, srID);
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
		return -1;
	}
	
	// Run matched by the sterilizer's IP address and port and the cart.
	public SterilizationRun getSterilizationRunForSterilizerScan(String ipAddress, long port, long cartID) throws ServerArchipelException
	{
		Transaction trans = null;
		
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdSterilizationRun.getSterilizationRunForSterilizerScan(trans, ipAddress, port, cartID);
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
		return null;
	}
	
	// Creates the run and stores the new ID on the passed object, then connects the given carts by
	// ID. If the run has no cool-down start time, its details are reloaded and the cool-down time
	// is set from the treatment type, or 0 without one. A failure in the cart step is handled
	// inside, and the run creation is still committed. Returns the run's ID.
	public long createSterilizationRunWithCartsAttached(SterilizationRun sr, ArrayList cartsToBeAdded) throws ServerArchipelException
	{
		Transaction trans = null;
		
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			sr.setID(pdSterilizationRun.create(trans, sr));
			
			if(cartsToBeAdded != null && cartsToBeAdded.size() > 0)
			{
				ArrayList cartsIDs = new ArrayList();
				
				for(int i=0; i < cartsToBeAdded.size(); i++)
				{
					// Cart objects are reduced to boxed Long IDs, the form the connect call
					// receives.
					cartsIDs.add(Long.valueOf(((Cart)cartsToBeAdded.get(i)).getID()));
				}
				
				try
				{
					pdCart.connectCartToSterilizationRun(trans, sr.getID(), cartsIDs);
					
					if(sr.getCoolDownStartTime() == null)
					{
						pdSterilizationRun.loadDetails(trans, sr);
						pdSterilizationRun.updateCoolDownTime(trans, sr.getID(), 
								sr.getTreatmentType() != null ? sr.getTreatmentType().getCooldowntime() : 0);
					}
					
				}
				catch(Exception ex)
				{
					ExceptionHandlerServer.handle(ex);
				}
				
			}
			
			trans.commit();
		}
		catch(Exception e)
		{
			trans.rollback();
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
		return sr.getID();
	}
	
	// Tells whether the item's finishing method is defined in the pack contents. No catch here, so
	// failures reach the caller.
	public boolean isFMDefinedInPackContents(long packContentsID, long uniqueItemID) throws ServerArchipelException
	{
		Transaction trans = null;
		
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPackContents.isFMDefinedInPackContents(trans, packContentsID, uniqueItemID);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	// Stores a scanned ID code against a run and workstation and returns the stored row. Nothing
	// is committed here.
	public UniqueItemsPerSterilizationRun storeIDCodePerSterilizationRun(String IDCode, SterilizationRun sr, Workstation workstation) throws ServerArchipelException
	{
		Transaction trans = null;
		
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdUniqueItemsPerSterilizationRun.storeIDCodePerSterilizationRun(trans, IDCode, sr, workstation);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	// Number of ID codes stored for the run with this product, size and finishing method.
	public int getQtyIDCodesPerSterilizationRun(SterilizationRun sr, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException
	{
		Transaction trans = null;
		
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdUniqueItemsPerSterilizationRun.getQtyIDCodesPerSterilizationRun(trans, sr, productID, sizeID, finishingMethodID);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	// Removes the item's link to the run for that product, size and finishing method. Commits on
	// success and rolls back before the handler on failure.
	public void disconnectUniqueItem(long sterilizationRunID, long uniqueItemID, long productID,
			long sizeID, long finishingMethodID) throws ServerArchipelException
	{
		Transaction trans = null;
		
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdUniqueItemsPerSterilizationRun.disconnectUniqueItem(trans, sterilizationRunID, uniqueItemID, productID, 
					sizeID, finishingMethodID);
			trans.commit();
		}
		catch(Exception e)
		{
			trans.rollback();
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	//ors cleanroom
	
	public ArrayList<CleanroomBatch> getAllCleanroomBatches(SelectionCriteria sc) throws ServerArchipelException
	{
		// Cleanroom batches matching the criteria. The methods from here on handle cleanroom
		// batches, their carts, contents, customers and count contents.
		Transaction trans = null;
		
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return this.pdCleanroomBatch.getCollection(trans, sc);
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
		return null;
	}
	
	// Updates the pack's assemble timestamp. endAssemble is forwarded to the data layer.
	public void updateAassembleTimestamp(long uniqueORPackID, boolean endAssemble) throws ServerArchipelException
	{
		Transaction trans = null;
		
		try
		{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			this.pdUniqueORPack.updateAssembleTimestamp(trans, uniqueORPackID, endAssemble);
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			trans.commit();
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	// Charge number of the run that holds the unique item, or null on a handled failure.
	public String getChargeNumberForUniqueItem(long uniqueItemID) throws ServerArchipelException
	{
		Transaction trans = null;
		
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdSterilizationRun.getChargeNumberForUniqueItem(trans, uniqueItemID);
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
		return null;
	}
	
	// Replaces the run's charge number and commits.
	public void updateChargeNumber(long srID, String chargeNumber) throws ServerArchipelException
	{
		Transaction trans = null;
		
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdSterilizationRun.updateChargeNumber(trans, srID, chargeNumber);
			trans.commit();
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	// Cart count of the run, 0 on a handled failure.
	public int getNumberOfCarts(long srID) throws ServerArchipelException
	{
		Transaction trans = null;
		
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdSterilizationRun.getNumberOfCarts(trans, srID);
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
		return 0;
	}
	
	// Unique contents rows recorded for the item.
	public ArrayList<UniqueORPackUniqueContents> getUniqueORPackUniqueContentsForUniqueItem(long uniqueItemID) throws ServerArchipelException
	{
		Transaction trans = null;
		
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdUniqueORPackUniqueContents.getUniqueORPackUniqueContentsForUniqueItem(trans, uniqueItemID);
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
		return null;
	}
	
	// The default is true, so a failed lookup whose handler returns reports the cart as still
	// available.
	public boolean isCartStillAvailable(long cartID) throws ServerArchipelException
	{
		Transaction trans = null;
		boolean result = true;
		
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			result = pdCart.isCartStillAvailable(trans, cartID);
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
		return result;
	}
	
	// Starts from Collections.emptyList(), which is immutable. A caller that adds to the result
	// after a handled failure gets UnsupportedOperationException.
	public List<Cart> getCollectionForCartComboBox(SelectionCriteria sc) throws ServerArchipelException
	{
		Transaction trans = null;
		List<Cart> result = Collections.emptyList();
		
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			result = this.pdCart.getCollectionForComboBox(trans, sc);
		} catch(Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		} finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
		return result;
	}
	
	// Combo-box carts for modifying the given cleanroom batch. The same empty-list default
	// applies.
	public List<Cart> getCollectionForCartComboBoxModifyBatch(SelectionCriteria sc, long cleanroomBatchID) throws ServerArchipelException
	{
		Transaction trans = null;
		List<Cart> result = Collections.emptyList();
		
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			result = this.pdCart.getCollectionForComboBoxModifyBatch(trans, sc, cleanroomBatchID);
		} catch(Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		} finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
		return result;
	}
	
	// Batch content rows built by orsService, or an immutable empty list on a handled failure.
	public List<DTOCleanroomBatchContent> getCleanroomBatchContent(long cleanroomBatchID) throws ServerArchipelException
	{
		Transaction trans = null;
		List<DTOCleanroomBatchContent> result = Collections.emptyList();
		
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			result = this.orsService.getCleanroomBatchContent(trans, cleanroomBatchID);
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
		return result;
	}
	
	// number2 holds the weight that is checked. When it is 0 or more and a compartment ID above 0
	// is given, the name field receives the colour the compartment's limits assign to that weight.
	// With compartment 0 the name is left as returned.
	public DTODouble getPiecesAndWeight(long cleanroomBatchID, long machineCompartmentID) throws ServerArchipelException
	{
		Transaction trans = null;
		DTODouble dto = null;
		
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			dto = this.pdCleanroomBatch.getPiecesAndWeight(trans, cleanroomBatchID,false);
			if(dto.getNumber2() >= 0 && machineCompartmentID > 0)
			{
				dto.setName(this.pdMachineCompartmentLimit.getColorForWeight(trans, machineCompartmentID, dto.getNumber2()));
			}
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
		return dto;
	}
	
	// Starts from the same DTO as getPiecesAndWeight, then moves the first number into ID and puts
	// the compartment's maximum load into number. Example: number 40 and number2 12.5 with a
	// maximum load of 50 become ID 40, number 50, number2 12.5. null is returned after a handled
	// failure in the first query.
	public DTODouble getMaxAndCurrentWeight(long cleanroomBatchID, long machineCompartmentID) throws ServerArchipelException
	{
		Transaction trans = null;
		DTODouble dto = null;
		
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			dto = this.pdCleanroomBatch.getPiecesAndWeight(trans, cleanroomBatchID,false);
			if(dto.getNumber2() >= 0 && machineCompartmentID > 0)
			{
				dto.setName(this.pdMachineCompartmentLimit.getColorForWeight(trans, machineCompartmentID, dto.getNumber2()));
			}
			dto.setID(dto.getNumber());
			dto.setNumber(this.pdMachineCompartment.getMaxLoad(trans, machineCompartmentID));
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
		return dto;
	}
	
	// Maximum load of one machine compartment, 0 on a handled failure.
	public int getMaxLoadForMachineCompartment(long machineCompartmentID) throws ServerArchipelException
	{
		Transaction trans = null;
		int result = 0;
		
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			result = this.pdMachineCompartment.getMaxLoad(trans, machineCompartmentID);
			
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
		return result;
	}
	
	// Colour the compartment's limits assign to the given total weight.
	public String getColorFromMachineCompartmentLimit(long machineCompartmentID, double totalWeight) throws ServerArchipelException
	{
		Transaction trans = null;
		String result = null;
		
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			result = this.pdMachineCompartmentLimit.getColorForWeight(trans, machineCompartmentID, totalWeight);
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
		return result;
	}
	
	// Batches for the search field, or null on a handled failure.
	public ArrayList<DTOCleanroomBatch> getCollectionForCleanroomBatchSearchField(SelectionCriteria sc) throws ServerArchipelException
	{
		Transaction trans = null;
		ArrayList<DTOCleanroomBatch> result = null;
		
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			result = this.pdCleanroomBatch.getCollectionForSearchField(trans, sc);
		} catch(Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
		return result;
	}
	
	// Batch control rows built by orsService.
	public List<DTOCleanroomBatch> getCollectionForCleanroomBatchControl(SelectionCriteria sc) throws ServerArchipelException 
	{
		Transaction trans = null;
		List<DTOCleanroomBatch> list = null;
		
		try 
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			list = orsService.getCollectionForCleanroomBatchControl(trans, sc);
		} catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		} finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
		return list;
	} 
	
	// -1 asks for the details of every customer in the batch.
	public List<DTOCleanroomBatchDetails> getCleanroomBatchViewDetails(long cleanroomBatchID) throws ServerArchipelException
	{
		return getCleanroomBatchViewDetails(cleanroomBatchID, -1);
	}
	
	// Detail rows of one batch, optionally for one batch customer. Returns an immutable empty list
	// on a handled failure.
	public List<DTOCleanroomBatchDetails> getCleanroomBatchViewDetails(long cleanroomBatchID,long cleanroomBatchCustomerId) throws ServerArchipelException
	{
		Transaction trans = null;
		List<DTOCleanroomBatchDetails> list = Collections.emptyList();
		
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			list = this.pdCleanroomBatchContent.getCleanroomBatchDetails(trans, cleanroomBatchID,cleanroomBatchCustomerId);
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
		return list;
	}
	// Customer container recorded for the customer in the batch. An empty string comes back if the
	// lookup fails and the handler returns.
	public String getCustomerContainerForCleanroombatch(long cleanroomBatchId,long customerNo) throws ServerArchipelException,SQLException 
	{
		Transaction trans = null;
		String customerContainer ;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			customerContainer = pdCleanroomBatch.getCustomerContainerForCleanroombatch(trans, cleanroomBatchId, customerNo);
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
			return "";
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
		return customerContainer;
	}
		
	
	// Container to use when the item is outscanned into the batch, decided by orsService. Returns
	// an empty string on a handled failure.
	public String getCustomerContainerForOutscan(UniqueItemScanInfo uis,long cleanroomBatchID) throws ServerArchipelException,SQLException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return orsService.getCustomerContainerForOutscan(trans, uis, cleanroomBatchID);
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
			return "";
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	
	}
	
	// Detaches whatever cart is linked to the batch (cart -1 with the batch ID), attaches the
	// DTO's internal batch cart, then updates the batch. All three steps share one commit.
	public void updateCleanroomBatch(DTOCleanroomBatch dto) throws ServerArchipelException
	{
		Transaction trans = null;
		
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());

			this.pdCart.disconnectCartFromCleanroombatch(trans, -1, dto.getID());
			this.pdCart.connectCartToCleanroombatch(trans, dto.getID(), dto.getInternalBatchCardID());
			this.pdCleanroomBatch.updateCleanroomBatch(trans, dto);
			trans.commit();
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	// The internal cart link is cleared only when the batch has one.
	public void updateRejectedCleanroomBatch(CleanroomBatch batch) throws ServerArchipelException
	{
		Transaction trans = null;
		
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			this.pdCleanroomBatch.updateRejectedCleanroomBatch(trans, batch);
			if(batch.getInternalCart() != null)
				this.pdCleanroomBatch.clearInternalCartForCleanroomBatch(trans, batch);
			trans.commit();
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	// Detaches by cart ID, with -1 for the batch. Returns the data layer's result after
	// committing, or false on a handled failure.
	public boolean disconnectCartFromCleanroomBatch(long cleanroomBatchID, long cartID) throws ServerArchipelException
	{
		Transaction trans = null;
		
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			boolean success = this.pdCart.disconnectCartFromCleanroombatch(trans, cartID, -1 );
			trans.commit();
			return success ? true : false;
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
		return false;
	}
	
	// Creates the batch, then connects its internal cart using batch.getID(). Returns the ID from
	// create, or -1 on a handled failure.
	public long addCleanroomBatch(CleanroomBatch batch) throws ServerArchipelException
	{
		Transaction trans = null;
		long id = -1;

		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			id = this.pdCleanroomBatch.create(trans, batch);
			
			this.pdCart.connectCartToCleanroombatch(trans, batch.getID(), batch.getInternalCart().getID());
			trans.commit();
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
		return id;
	}
	
	// The cart links are rebuilt, old one off and new one on, only when cartChanged is set. The
	// batch itself is always stored.
	public void storeCleanroomBatch(CleanroomBatch crb, boolean cartChanged) throws ServerArchipelException
	{
		Transaction trans = null;
		
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());

			if(cartChanged)
			{
				this.pdCart.disconnectCartFromCleanroombatch(trans, -1, crb.getID());
				this.pdCart.connectCartToCleanroombatch(trans, crb.getID(), crb.getInternalCart().getID());
			}
			this.pdCleanroomBatch.store(trans, crb);
			trans.commit();
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	// Builds one content row that links the scanned item, scanning workstation, inscan record,
	// weight, batch customer and customer container to the batch, and creates it.
	public void updateAfterInscanCleanroombatch(CleanroomBatch crb, UniqueItem uniqueItem, Workstation PC,
			Scan soilCountScan, double weight, CleanroomBatchCustomer customer, String customerContainer) throws ServerArchipelException
	{
		Transaction trans = null;
		
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			
			CleanroomBatchContent crbc = new CleanroomBatchContent();
			crbc.setCleanroomBatch(crb);
			crbc.setUniqueItem(uniqueItem);
			crbc.setScanningWorkstation(PC);
			crbc.setInscanRecord(soilCountScan);
			crbc.setProductWeight(weight);
			crbc.setCleanroomBatchCustomer(customer);
			crbc.setCustomerContainer(customerContainer);
			
			this.pdCleanroomBatchContent.create(crbc);
			
			trans.commit();
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	public void getCleanroombatchId(long cleanroombatchNo) throws ServerArchipelException
	{
		Transaction trans = null;
		
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			this.pdCleanroomBatch.getCleanroomBatchID(trans, cleanroombatchNo);
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}

	}

	// Detaches the batch's internal cart, then stores the printed state of the batch in the same
	// commit.
	public void updatePrintedCleanroomBatch(CleanroomBatch batch) throws ServerArchipelException
	{
		Transaction trans = null;
		
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());

			this.pdCart.disconnectCartFromCleanroombatch(trans, batch.getInternalCart().getID(), batch.getID());
			this.pdCleanroomBatch.updatePrintedCleanroomBatch(trans, batch);
			trans.commit();
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	// Runs three checks in order, and the first one that fails decides the error: market segment,
	// then own-batch customer, then not-own-batch customer already present. NO_ERROR comes back
	// when all pass, and also after a handled failure.
	public CleanroomBatch.CustomerValidation validateCustomerForCleanroomBatch(long customerID, long cleanroomBatchID) throws ServerArchipelException
	{
		Transaction trans = null;
		
		CleanroomBatch.CustomerValidation result = CleanroomBatch.CustomerValidation.NO_ERROR;
		
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			boolean res = this.pdCleanroomBatch.validateMarketSegment(trans, customerID, cleanroomBatchID);
			if(!res)
			{		
				result = CleanroomBatch.CustomerValidation.ERROR_FOR_MARKET_SEGMENT;
			}else
			{
				res = this.pdCleanroomBatch.validateOwnBatchCustomer(trans, customerID, cleanroomBatchID);
				if(!res)
				{
					result = CleanroomBatch.CustomerValidation.ERROR_FOR_OWN_BATCH;
				}else
				{
					res = this.pdCleanroomBatch.validateNotOwnBatchCustomer(trans, customerID, cleanroomBatchID);
					if(!res)
					{
						result = CleanroomBatch.CustomerValidation.ERROR_FOR_ALREADY_EXIST_OWNBATCHCUSTOMER_IN_BATCH;
					}
				}
			}
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}

		return result;
	}
	
	// Tells whether the washing process code is accepted as an alternative to the batch's
	// cleanroom washing process.
	public boolean isWashingProcesAlternative(String washingProcessCode, String cleanroomWashingProcessCode) throws ServerArchipelException
	{
		Transaction trans = null;
		boolean result = false;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			result = this.pdCleanroomBatch.validateWashingProcess(trans, washingProcessCode, cleanroomWashingProcessCode);
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
		return result;
	}
	
	// orsService moves the listed batches on from currentStatus, using the completion type, and
	// the change is committed as one unit.
	public void updateCleanroomBatchToNextStatus(List<Long> cleanroomBatchIDList, int currentStatus,int cleanroomBatchCompletionType) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans =TransactionManager.getInstance().getTransaction(super.getSession());
			this.orsService.updateCleanroomBatchToNextStatus(trans, cleanroomBatchIDList, currentStatus, cleanroomBatchCompletionType);
			trans.commit();
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	public boolean existsPickUpContainersForThisDateAndCustomer(long collectionDate, long distrPointID) throws ServerArchipelException
	{
		Transaction trans = null;
		boolean result = false;
		
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			result = this.pdRouteControl.existsPickUpContainersForThisDateAndCustomer(trans, ABSUtil.fromLongToDate(collectionDate), distrPointID);
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
		return result;
	}
	
	// Reverse of updateCleanroomBatchToNextStatus for the listed batches, committed together.
	public void updateCleanroomBatchToPreviousStatus(List<Long> cleanroomBatchIDList, int currentStatus,int cleanroomBatchCompletionType) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans =TransactionManager.getInstance().getTransaction(super.getSession());
			this.orsService.updateCleanroomBatchToPreviousStatus(trans, cleanroomBatchIDList, currentStatus, cleanroomBatchCompletionType);
			if(trans!=null)
				trans.commit();
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	// Sets or clears the repair-batch flag and commits.
	public void updateRepairBatch(long cleanroomBatchID,boolean repairBatch) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans =TransactionManager.getInstance().getTransaction(super.getSession());
			this.pdCleanroomBatch.updateRepairBatch(trans, cleanroomBatchID,repairBatch);
			if(trans!=null)
				trans.commit();
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	// Tells whether every item in the batch suits the washing process. false on a handled failure.
	public boolean validateWashingProcessForBatchItems(long cleanroomBatchID, long washingProcessID) throws ServerArchipelException
	{
		Transaction trans = null;
		boolean result = false;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			result = this.pdCleanroomBatch.validateWashingProcessForBatchItems(trans, cleanroomBatchID, washingProcessID);
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
		return result;
	}

	// Tells whether the customer already has a place in the batch.
	public boolean existsCustomerInBatch(long cleanroomBatchID, long customerID) throws ServerArchipelException
	{
		Transaction trans = null;
		boolean result = false;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			result = this.pdCleanroomBatchCustomer.existsCustomerInBatch(trans, cleanroomBatchID, customerID);
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
		return result;
	}
	
	// Result of the other-batch check for the item, -1 by default on a handled failure.
	public long isItemScannedInOtherBatch(long uniqueItemId, long cleanroomBatchID) throws ServerArchipelException
	{
		Transaction trans = null;
		long result = -1;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			result = this.pdCleanroomBatch.isItemOutscanedInOtherBatch(trans, uniqueItemId, cleanroomBatchID);
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
		return result;
	}
	
	// Uses ExceptionHandler instead of ExceptionHandlerServer and declares no checked exception. A
	// handled failure returns ItemValidation.ERROR.
	public CleanroomBatch.ItemValidation validateOutscannedItemInCleanroomBatch(UniqueItemScanInfo uisi, CleanroomBatch batch) 
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return this.orsService.validateOutscannedItemInCleanroomBatch(trans, uisi, batch);
		}
		catch(Exception e)
		{
			ExceptionHandler.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
		return CleanroomBatch.ItemValidation.ERROR;
	}
	
	// The status column is read with a query that carries the long batch ID. ABSUtil.toInt
	// converts the result with 0 as the default.
	public int getCleanroomBatchStatus(long cleanroomBatchID) throws ServerArchipelException
	{
		Transaction trans = null;
		int result = 0;
		
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			result = ABSUtil.toInt(this.pdCleanroomBatch.selectOneColumnGeneric(trans, "select CB.BATCHSTATUS from CLEANROOMBATCH CB where CB.CLEANROOMBATCH_ID = " + cleanroomBatchID), 0);
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
		return result;
	}
	
	// Content rows of the batch. forPacking is passed to the data layer to select the packing
	// view.
	public List<DTOCleanroomBatchDetails> getCleanroomBatchViewContents(long cleanroomBatchID, boolean forPacking) throws ServerArchipelException
	{
		Transaction trans = null;
		List<DTOCleanroomBatchDetails> result = Collections.emptyList();
		
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			result = this.pdCleanroomBatchContent.getCleanroomBatchViewContents(trans, cleanroomBatchID, forPacking);
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
		return result;
	}
	
	// orsService deletes the listed content rows in one commit.
	public void deleteCleanroomBatchContent(List<DTOCleanroomBatchDetails> list) throws ServerArchipelException
	{
		Transaction trans = null;
		
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			this.orsService.deleteCleanroomBatchContent(trans,list);
			trans.commit();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	// Clean counts are written with the last flag false. When updateBatchStatus is set, the batch
	// status becomes 8 in the same commit.
	public void updateCleanCountsForCleanroomBatch(long CleanroomBatchID, List<DTOCleanroomBatchDetails> dtoList, boolean updateBatchStatus) throws ServerArchipelException
	{
		Transaction trans = null;
		
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			
			this.pdCleanroomBatchContent.updateCleanCountsForCleanroomBatch(trans, CleanroomBatchID, dtoList, false);
			if(updateBatchStatus)
			{	
				CleanroomBatch batch = new CleanroomBatch(CleanroomBatchID);
				batch.setBatchStatus(8);
				this.pdCleanroomBatch.changeCleanroomBatchStatus(trans, batch );
			}
			
			trans.commit();
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	// Count-content rows of one batch customer, or an immutable empty list on a handled failure.
	public List<CleanroomBatchCountContent> getCleanroomBatchCountContents(long cleanroomBatchCustomerID) throws ServerArchipelException
	{
		Transaction trans = null;
		List<CleanroomBatchCountContent> list = Collections.emptyList();
		
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			list = this.pdCleanroomBatchCountContent.getCleanroomBatchCountContents(trans, cleanroomBatchCustomerID);
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
		return list;
	}
	
	// orsService deletes the listed count rows with its flag set to true, committed together.
	public void deleteCleanroomBatchCountContent(List<CleanroomBatchCountContent> list) throws ServerArchipelException
	{
		Transaction trans = null;
		
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			this.orsService.deleteCleanroomBatchCountContent(trans, list, true);
			trans.commit();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	// orsService applies the change to one count-content row and the change is committed.
	public void modifyCleanroomBatchCountContent(CleanroomBatchCountContent crbcc) throws ServerArchipelException
	{
		Transaction trans = null;
		
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			this.orsService.modifyCleanroomBatchCountContent(trans, crbcc);
			trans.commit();
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	// Tells whether a cart is still linked to the batch.
	public boolean checkCartLinkedToCleanroomBatch(long cleanroomBatchId) throws ServerArchipelException
	{
		Transaction trans = null;
		boolean result = false;
		
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			result = this.pdCart.checkCartLinkedToCleanroomBatch(trans, cleanroomBatchId);
			
		}catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
		return result;
	}

	// Updates the batch for reopening and commits.
	public void updateBatchWhenReopen(long cleanroomBatchID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			this.pdCleanroomBatch.updateBatchWhenReopen(trans, cleanroomBatchID);
			trans.commit();
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	// orsService updates the batch customer's delivery date and the change is committed.
	public void updateDeliveryDateForCleanroomBatchCustomer(CleanroomBatchCustomer  cleanroomBatchCustomer) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			this.orsService.updateDeliveryDateForCleanroomBatchCustomer(trans, cleanroomBatchCustomer);
			trans.commit();
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	// Quantity counted for the soil-count line and customer container in the batch, 0 on a handled
	// failure.
	public int getQuantityForSoilCountLine(long cleanroomBatchID, SoilCountLine scl, String customerContainer) throws ServerArchipelException
	{
		Transaction trans = null;
		int quantity = 0;
		
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			quantity = this.pdCleanroomBatchCountContent.getQuantityForSoilCountLine(trans, cleanroomBatchID, scl, customerContainer);
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
		return quantity;
	}

	// The garment passes if it is found among the items scanned into this batch. If not, the
	// counted check is tried without the batch. false on a handled failure, which goes to
	// ExceptionHandler.
	public boolean validateGarmentInCleanroomBatch(UniqueItemScanInfo uisi, CleanroomBatch cleanroomBatch)
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			boolean result = this.pdCleanroomBatch.validateScanInGarmentInCleanroomBatchScanned(trans, uisi, cleanroomBatch);
			if (result == false) {
				result = this.pdCleanroomBatch.validateScanInGarmentInCleanroomBatchCounted(trans, uisi);
			}
			return result;
		}
		catch (Exception ex)
		{
			ExceptionHandler.handle(ex);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return false;
	}
	
	// Batches shown for packing, or null on a handled failure.
	public List<DTOCleanroomBatch> getCollectionForCleanroomBatchPacking(SelectionCriteria sc) throws ServerArchipelException
	{
		Transaction trans = null;
		List<DTOCleanroomBatch> list = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			list = this.pdCleanroomBatch.getCollectionForCleanroomBatchPacking(trans, sc);
			return list;
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
		return list;
	}
	
	// Treatment types available for the sterilizer.
	public List<TreatmentType> getTreatmentTypesForSterilizer(Sterilizer s) throws ServerArchipelException
	{
		Transaction trans = null;
		List<TreatmentType> list = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			list = this.pdTreatmentType.getTreatmentTypesForSterilizer(trans, s);
			return list;
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
		return list;
	}
	
	// orsService finds the sterilization run for a cleaning ID and filter DTO.
	// redisplaySterilizationForCurrentProduct is forwarded.
	public SterilizationRun findSterilizationRunForCleanroomBatchOrItem(long cleaningID, DTOCleanroomBatchDetails filters, boolean redisplaySterilizationForCurrentProduct) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return this.orsService.findSterilizationRunForCleanroomBatchOrItem(trans, cleaningID, filters, redisplaySterilizationForCurrentProduct);
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
		return null;
	}
	
	// orsService creates the run and updates the batch. On failure everything rolls back before
	// the handler runs.
	public void createSterilizationRunAndUpdateCleanRoomBatch(SterilizationRun sr, DTOCleanroomBatchDetails cbc, long cleanroomBatchID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			this.orsService.createSterilizationRunAndUpdateCleanRoomBatch(trans, sr, cbc, cleanroomBatchID);			
			trans.commit();
		}
		catch (Exception ex)
		{
			if(trans != null)
				trans.rollback();
			
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	// Tells whether the customer's product list requires sterilization for this product, size and
	// finishing method.
	public boolean isSterilizationRequired(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException
	{
		Transaction trans = null;
		boolean result = false;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			result = this.pdProductListPerCustomer.isSterilizationRequired(trans, customerID, productID, sizeDefinitionID, finishingMethodID);
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
		return result;
	}
	
	// orsService rejects the batch and updates it for the given cart. It rolls back on failure.
	public void updateAfterBatchRejection(CleanroomBatch cleanroomBatch, long cartID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			this.orsService.rejectAndUpdateCleanroomBatch(trans, cleanroomBatch, cartID);
			trans.commit();
		}
		catch (Exception ex)
		{
			if(trans != null)
				trans.rollback();
			
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	// Adds the autocomplete sterilization data, writes the clean counts with the flag true, and
	// sets BATCHSTATUS to 8 through updateColumn, with 1 as its last argument. The three steps
	// commit or roll back together.
	public void updateSterilizationRunAndCountForAutocomplete(SterilizationRun sr, List<DTOCleanroomBatchDetails> dtoList, 
															  long cleanroomBatchID, List<DTOCleanroomBatchDetails> cleanCountDTOList) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			this.orsService.addSterilizationForAutocomplete(trans, sr, dtoList, cleanroomBatchID);
			this.pdCleanroomBatchContent.updateCleanCountsForCleanroomBatch(trans, cleanroomBatchID, cleanCountDTOList, true);
			
			this.pdCleanroomBatch.updateColumn(trans, "CLEANROOMBATCH", "CLEANROOMBATCH_ID", 
										cleanroomBatchID, "BATCHSTATUS", 8, 1);
			
			trans.commit();
		}
		catch (Exception ex)
		{
			if(trans != null)
				trans.rollback();
			
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	// IDs of the batch's count-content rows that have no sterilization run, or null on a handled
	// failure.
	public List<Long> getCleanroomBatchCountContentWithoutSterilizationRun(long cleanroomBatchID) throws ServerArchipelException
	{
		Transaction trans = null;
		List<Long> result = null;
		
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			result = this.pdCleanroomBatchCountContent.getCleanroomBatchCountContentWithoutSterilizationRun(trans, cleanroomBatchID);
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}

		return result;
	}
	
	// IDs of the batch's content rows that have no sterilization run.
	public List<Long> getCleanroomBatchContentWithoutSterilizationRun(long cleanroomBatchID) throws ServerArchipelException
	{
		Transaction trans = null;
		List<Long> result = null;
		
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			result = this.pdCleanroomBatchContent.getCleanroomBatchContentWithoutSterilizationRun(trans, cleanroomBatchID);
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}

		return result;
	}
	
	// Same clean-count write and BATCHSTATUS 8 update as the autocomplete method, without adding
	// sterilization data.
	public void updateCleanCountDeliveryForAutocomplete(long cleanroomBatchID, List<DTOCleanroomBatchDetails> dtoList) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			
			this.pdCleanroomBatchContent.updateCleanCountsForCleanroomBatch(trans, cleanroomBatchID, dtoList, true);
			this.pdCleanroomBatch.updateColumn(trans, "CLEANROOMBATCH", "CLEANROOMBATCH_ID", 
										cleanroomBatchID, "BATCHSTATUS", 8, 1);			
			trans.commit();
		}
		catch (Exception ex)
		{
			if(trans != null)
				trans.rollback();
			
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	// The single ID is wrapped in a list because the status update works on a list of batches.
	public void updateBatchStatusToCompleted(long cleanroomBatchID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			
			List<Long> cleanroomBatchIDList = new ArrayList<Long>();
			cleanroomBatchIDList.add(Long.valueOf(cleanroomBatchID));
			
			this.pdCleanroomBatch.updateCleanroomBatchStatusToCompleted(trans, cleanroomBatchIDList);
			trans.commit();
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	// orsService closes the batch with the given status and the change is committed. No catch
	// block here, so failures reach the caller after the transaction is released.
	public void closeCleanroomBatch(CleanroomBatch cleanroomBatch, int status) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			this.orsService.closeCleanroomBatch(trans, cleanroomBatch, status);
			trans.commit();
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
}
