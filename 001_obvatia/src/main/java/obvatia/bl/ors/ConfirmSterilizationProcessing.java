/*
 * Records the outcome of a sterilization for a list of scanned carts. Every public action first
 * makes a new run with the given status and connects the carts to it. It then gathers the packs on
 * those carts and gives each pack a sterile record tied to the run. A confirmation moves the packs
 * to the sterilized stay with a scan, and the three rejections either cancel the packs, scan them
 * for resterilizing, or scan and unload them.
 */
package obvatia.bl.ors;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;

import obvatia.bl.MethodObject;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.TreatmentType;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.ors.IPDCart;
import obvatia.dal.ors.IPDSterilizationRun;
import obvatia.dal.ors.IPDUniqueORPack;
import obvatia.dal.ors.IPDUniqueORPackCart;
import obvatia.dal.ors.IPDUniqueORPackSterile;
import obvatia.dal.scan.IPDScan;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.apache.log4j.Logger;

/**
 * The confirmation of a sterilization run at the sterilizer: the scanned carts make a new run
 * (with the charge number) and the packs on them are confirmed as sterilized, or the run is
 * rejected and its packs are cancelled, resterilized or unloaded. Each action commits the
 * transaction of the caller.
 */
public class ConfirmSterilizationProcessing extends MethodObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger(ConfirmSterilizationProcessing.class);

	/** Statuses of a sterilization run. */
	private static final int SR_CONFIRMED = 1;
	/**
	 * Passed to makeRun, so a rejected run is stored with this status first, and the rejection
	 * reason and employee are added to it later by a separate update.
	 */
	private static final int SR_REJECTED = 5;

	private transient Session session;

	private transient IPDCart pdCart;
	private transient IPDSterilizationRun pdSterilizationRun;
	private transient IPDUniqueORPack pdUniqueORPack;
	private transient IPDUniqueORPackCart pdUniqueORPackCart;
	private transient IPDUniqueORPackSterile pdUniqueORPackSterile;
	private transient IPDScan pdScan;

	public ConfirmSterilizationProcessing(Session session) {
		super();
		this.session = session;
	}

	/**
	 * A new run of the sterilizer with the carts: every pack on them is put in the run and on the
	 * sterilized stay, with a scan (630).
	 * @return the ID of the run
	 */
	public long confirmSterilization(Transaction trans, ArrayList carts, ArrayList processCharacteristicValues, long sterilizerID, String chargeNumber,
			long treatmentTypeID, long employeeID) throws ServerArchipelException {
		// The run is created and the carts are connected before any pack is touched, because
		// packsOnCarts ties every sterile record to this run.
		SterilizationRun sr = makeRun(trans, carts, sterilizerID, chargeNumber, treatmentTypeID, employeeID, SR_CONFIRMED);
		// Looked up once, before the loop, so every pack in this confirmation gets the same stay
		// and the same transaction type.
		long stay = AppServer.getInstance().getStayID(3, 40, session.getLocale());
		long transactionTypeID = AppServer.getInstance().getTransactionTypeID("630", session.getLocale());
		for (UniqueORPackSterile uorps : packsOnCarts(trans, carts, sr)) {
			pdSterilizationRun.updatePackForSterilizationRun(trans, uorps, stay, chargeNumber);
			// Passes -1 as the reason code, so the scan gets no reason: createScan only adds one
			// for a positive ID.
			createScan(trans, uorps, transactionTypeID, stay, -1, chargeNumber, sr.getTreatmentType());
		}
		logger.debug("Sterilization run " + sr.getID() + " confirmed with charge " + chargeNumber);
		trans.commit();
		return sr.getID();
	}

	/**
	 * A rejected run of the carts: its packs are cancelled (status 2) and the carts are free
	 * again.
	 */
	public long rejectSterilizationCancelPacks(Transaction trans, ArrayList carts, long sterilizerID, String chargeNumber, long treatmentTypeID,
			long employeeID, long rejectReasonCodeID) throws ServerArchipelException {
		SterilizationRun sr = makeRun(trans, carts, sterilizerID, chargeNumber, treatmentTypeID, employeeID, SR_REJECTED);
		// The packs still get sterile records tied to the rejected run, and only then are they
		// cancelled with status 2 and the run's charge number.
		for (UniqueORPackSterile uorps : packsOnCarts(trans, carts, sr))
			pdUniqueORPack.cancelPack(trans, uorps.getUniqueItem().getID(), rejectReasonCodeID, employeeID, chargeNumber, 2);
		// Keyed by the run ID, so it frees exactly the carts that makeRun connected; it has to run
		// after makeRun.
		pdCart.updateCartToAvailable(trans, sr.getID());
		pdSterilizationRun.updateRejectionStatusReasonCodeAndEmployee(trans, sr.getID(), rejectReasonCodeID, employeeID);
		trans.commit();
		return sr.getID();
	}

	/**
	 * A rejected run of the carts whose packs go back to be sterilized again (scan 631); the carts
	 * stay connected to the run.
	 */
	public long rejectSterilizationResterilize(Transaction trans, ArrayList carts, long sterilizerID, String chargeNumber, long treatmentTypeID,
			long employeeID, long rejectReasonCodeID) throws ServerArchipelException {
		SterilizationRun sr = makeRun(trans, carts, sterilizerID, chargeNumber, treatmentTypeID, employeeID, SR_REJECTED);
		// Unlike the other two rejections, the carts are not freed here, so they keep the link to
		// this run made in makeRun.
		rejectPacks(trans, carts, sr, chargeNumber, rejectReasonCodeID, "631");
		pdSterilizationRun.updateRejectionStatusReasonCodeAndEmployee(trans, sr.getID(), rejectReasonCodeID, employeeID);
		trans.commit();
		return sr.getID();
	}

	/**
	 * A rejected run of the carts whose packs are unloaded (scan 633) and whose carts are free
	 * again.
	 */
	public long rejectSterilizationUnloadCart(Transaction trans, ArrayList carts, long sterilizerID, String chargeNumber, long treatmentTypeID,
			long employeeID, long rejectReasonCodeID) throws ServerArchipelException {
		SterilizationRun sr = makeRun(trans, carts, sterilizerID, chargeNumber, treatmentTypeID, employeeID, SR_REJECTED);
		ArrayList<UniqueORPackSterile> packs = rejectPacks(trans, carts, sr, chargeNumber, rejectReasonCodeID, "633");
		for (UniqueORPackSterile uorps : packs)
			pdUniqueORPack.unloadFromCart(trans, uorps.getUniqueItem().getID(), employeeID);
		pdCart.updateCartToAvailable(trans, sr.getID());
		pdSterilizationRun.updateRejectionStatusReasonCodeAndEmployee(trans, sr.getID(), rejectReasonCodeID, employeeID);
		trans.commit();
		return sr.getID();
	}

	/** The packs of the run back on the stay before sterilization, with a scan of the type. */
	private ArrayList<UniqueORPackSterile> rejectPacks(Transaction trans, ArrayList carts, SterilizationRun sr, String chargeNumber, long reasonCodeID,
			String transactionTypeCode) throws ServerArchipelException {
		// Uses the same stay lookup (3, 40) as confirmSterilization, so rejected packs land on the
		// same stay as confirmed ones. Only the transaction type code and the reason code on the
		// scan differ.
		long stay = AppServer.getInstance().getStayID(3, 40, session.getLocale());
		long transactionTypeID = AppServer.getInstance().getTransactionTypeID(transactionTypeCode, session.getLocale());
		ArrayList<UniqueORPackSterile> packs = packsOnCarts(trans, carts, sr);
		for (UniqueORPackSterile uorps : packs) {
			pdSterilizationRun.updatePackForSterilizationRun(trans, uorps, stay, chargeNumber);
			createScan(trans, uorps, transactionTypeID, stay, reasonCodeID, chargeNumber, sr.getTreatmentType());
		}
		return packs;
	}

	/** A new run of the sterilizer, connected to the carts. */
	private SterilizationRun makeRun(Transaction trans, ArrayList carts, long sterilizerID, String chargeNumber, long treatmentTypeID, long employeeID,
			int status) throws ServerArchipelException {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		SterilizationRun sr = new SterilizationRun();
		sr.setSterilizer(new Sterilizer(sterilizerID));
		// A non-positive ID leaves the treatment type null: 0 gives a run without one, and the
		// scans later copy that null.
		sr.setTreatmentType(treatmentTypeID > 0 ? new TreatmentType(treatmentTypeID) : null);
		sr.setChargeNumber(chargeNumber);
		// The same employee is both the run's employee and its confirmer, and a non-positive ID
		// leaves both null.
		sr.setEmployee(employeeID > 0 ? new Employee(employeeID) : null);
		sr.setConfirmationEmployee(employeeID > 0 ? new Employee(employeeID) : null);
		sr.setSterilizationTimestamp(now);
		sr.setTimestamp(now);
		sr.setBusinessUnit(session.getCurrentBusinessUnit());
		sr.setStatus(status);
		// The run needs its generated ID before the carts can be connected and before any pack
		// points to it.
		sr.setID(pdSterilizationRun.create(trans, sr));

		ArrayList cartIDs = new ArrayList();
		for (Object cart : carts)
			cartIDs.add(Long.valueOf(((CartInfo) cart).getID()));
		pdCart.connectCartToSterilizationRun(trans, sr.getID(), cartIDs);
		return sr;
	}

	/** The packs on the carts, each in the run (its sterile record made or updated). */
	private ArrayList<UniqueORPackSterile> packsOnCarts(Transaction trans, ArrayList carts, SterilizationRun sr) throws ServerArchipelException {
		ArrayList<UniqueORPackSterile> packs = new ArrayList<UniqueORPackSterile>();
		for (Object o : carts) {
			CartInfo cartInfo = (CartInfo) o;
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("CART_ID", 1, Long.valueOf(cartInfo.getID()), 9);
			ArrayList onCart = pdUniqueORPackCart.getCollection(trans, sc);
			// A null result is handled as a cart without packs and skipped.
			if (onCart == null)
				continue;
			for (Object p : onCart) {
				UniqueORPackCart uopc = (UniqueORPackCart) p;
				long packID = uopc.getUniqueItem().getID();
				UniqueORPackSterile uorps = new UniqueORPackSterile(packID);
				// Checked before the record is built, so an existing sterile record is loaded and
				// updated instead of a second one being created for the same pack.
				boolean exists = pdUniqueORPackSterile.existUniqueORPackSterileForUniqueItem(trans, packID);
				if (exists)
					pdUniqueORPackSterile.load(trans, uorps);
				// Set after the load, so these values replace whatever the loaded record held for
				// run, time, employee and cart.
				uorps.setSterilizationRun(sr);
				uorps.setSterilizationTimestamp(sr.getSterilizationTimestamp());
				uorps.setSterilizationEmployee(sr.getEmployee());
				uorps.setCart(new Cart(cartInfo.getID()));
				uorps.setUniqueItem(new UniqueORPackSterile(packID));
				if (exists)
					pdUniqueORPackSterile.store(trans, uorps);
				else
					pdUniqueORPackSterile.create(trans, uorps);
				packs.add(uorps);
			}
		}
		return packs;
	}

	/**
	 * Builds one scan for the pack with the given type, stay, charge number and treatment type,
	 * stamps it with the session's business unit and workstation code, and stores it in the same
	 * transaction.
	 */
	private void createScan(Transaction trans, UniqueORPackSterile uorps, long transactionTypeID, long stay, long reasonCodeID, String chargeNumber,
			TreatmentType treatmentType) throws ServerArchipelException {
		Scan scan = new Scan();
		scan.setTransactionType(new TransactionType(transactionTypeID));
		if (reasonCodeID > 0)
			scan.setReasonCode(new ReasonCode(reasonCodeID));
		scan.setStay(new Stay(stay));
		// The previous stay comes from the pack's sterile record and is set only when that record
		// carries a stay.
		if (uorps.getStay() != null)
			scan.setPrevStay(new Stay(uorps.getStay().getID()));
		scan.setUniqueItemLink(new UniqueItemLink(uorps.getUniqueItem().getID()));
		scan.setBusinessUnit(session.getCurrentBusinessUnit());
		scan.setScanStation(session.getWorkstationCode());
		scan.setTimestamp(new Timestamp(System.currentTimeMillis()));
		scan.setScanTimestamp(new Timestamp(System.currentTimeMillis()));
		scan.setBatchnumber(chargeNumber);
		scan.setTreatmentType(treatmentType);
		pdScan.create(trans, scan);
	}
}
