/*
 * Creates and changes special orders by driving InvoiceManualMaintenance against the invoice
 * header reached through the delivery note's shortcut. Every public method refreshes the
 * manual-invoice data for the note's customer and writes through the pd* persistence fields. The
 * line methods then run updateDependentLines before committing, so the header totals follow each
 * line change. The caller of createSpecialOrderAndCommitChanges supplies the transaction. Every
 * other method gets its own transaction and releases it in finally, and commit is reached only
 * when every step before it succeeded.
 */
package obvatia.bl.billing;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import obvatia.bl.MethodObject;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Status;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.billing.IPDCustomerSpecialCharge;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Special orders: a delivery note (invoice status 2) invoiced directly by a manual invoice whose
 * header the note carries as its shortcut. Lines added, changed or removed update the special
 * charge, minimum amount and tax lines and the header totals, like manual invoices do.
 */
public class SpecialOrderMaintenance extends MethodObject {
    /**
     * Supplies the transaction owner, the business unit and the locale, and every
     * InvoiceManualMaintenance here is built from it.
     */
    private final Session session;

    /**
     * Persistence objects for notes, note lines, headers, lines and customer special charges;
     * being transient, they are not part of the serialized state.
     */
    private transient IPDPackingNote pdPackingNote;
    private transient IPDPackingNoteLine pdPackingNoteLine;
    private transient IPDInvoiceHeader pdInvoiceHeader;
    private transient IPDInvoiceLine pdInvoiceLine;
    private transient IPDCustomerSpecialCharge pdCustomerSpecialCharge;

    public SpecialOrderMaintenance(Session session) {
        super();
        this.session = session;
    }

    /**
     * Stores the special order: the manual invoice header, the delivery note pointing at it and the
     * invoice lines the header carries, then the dependent lines and totals; commits.
     */
    public PackingNote createSpecialOrderAndCommitChanges(Transaction trans, PackingNote packingNote,
            boolean updateForMinimumInvoiceAmount, boolean updateSpecialCharges) throws Exception {
        // The caller owns trans: this method commits it but never releases it.
        InvoiceManualMaintenance imm = new InvoiceManualMaintenance(session);
        imm.refreshDBInfoForManualIH(trans, packingNote.getCustomer().getID());
        InvoiceHeader ih = packingNote.getInvoiceHeaderShortCut();
        // The lines are taken off the header and its list is emptied, so the header is written
        // with no lines. Each line is then stored by addLine and put back on the list, which
        // leaves only stored lines on it.
        ArrayList lines = ih.getInvoiceLines();
        ih.setInvoiceLines(new ArrayList());
        imm.fillManualInvoiceHeaderInfo(trans, ih, session.getCurrentBusinessUnit());
        ih.setSpecial(true);
        // An ID of 0 or less marks a header that is not yet stored, so it is created; otherwise
        // the existing one is updated. The header is written before the lines so they can point at
        // it.
        if (ih.getID() <= 0) {
            pdInvoiceHeader.create(trans, ih);
        } else {
            pdInvoiceHeader.store(trans, ih);
        }
        // Invoice status 2 marks the note as a special order; getSpecialOrderID searches on this
        // value.
        packingNote.setInvoiceStatus(2);
        if (packingNote.getID() <= 0) {
            pdPackingNote.create(trans, packingNote);
        } else {
            pdPackingNote.store(trans, packingNote);
        }
        if (lines != null) {
            for (Object o : lines) {
                InvoiceLine line = (InvoiceLine) o;
                line.setInvoiceHeader(ih);
                addLine(trans, imm, line, updateForMinimumInvoiceAmount);
                ih.getInvoiceLines().add(line);
                // Each invoice line gets a matching delivery note line on the same note and
                // header. The note line has a product only when the invoice line is a product line
                // whose PLPC is set.
                PackingNoteLine pnl = new PackingNoteLine();
                pnl.setPackingNote(packingNote);
                pnl.setInvoiceHeader(ih);
                if (line instanceof InvoiceLineProduct && ((InvoiceLineProduct) line).getPLPC() != null) {
                    pnl.setProduct(((InvoiceLineProduct) line).getPLPC().getProduct());
                }
                // The cast drops the fraction: a billed quantity of 2.7 gives a delivered amount
                // of 2.
                pnl.setDeliveredAmount((int) line.getBilledQty());
                pdPackingNoteLine.create(trans, pnl);
            }
        }
        // With no changed line, only the invoice-wide special charge lines, the minimum amount
        // line and the totals are updated; per-line special charges and tax lines are skipped.
        updateDependentLines(trans, imm, ih, null, updateForMinimumInvoiceAmount, updateSpecialCharges);
        trans.commit();
        packingNote.setInvoiceHeaderShortCut(ih);
        return packingNote;
    }

    /** Stores the delivery note and its invoice header. */
    public void updateSpecialOrder(PackingNote packingNote) throws ServerArchipelException {
        Transaction trans = null;
        try {
            // Only the note and, when present, its header are stored; lines and totals are left as
            // they are.
            trans = TransactionManager.getInstance().getTransaction(session);
            pdPackingNote.store(trans, packingNote);
            if (packingNote.getInvoiceHeaderShortCut() != null) {
                pdInvoiceHeader.store(trans, packingNote.getInvoiceHeaderShortCut());
            }
            trans.commit();
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    /** Adds the line to the special order's invoice and returns it stored. */
    public InvoiceLine createSpecialOrderLine(PackingNote packingNote, InvoiceLine invoiceLine, boolean updateForMinimumInvoiceAmount,
            boolean updateSpecialCharges) throws Exception {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(session);
            InvoiceManualMaintenance imm = new InvoiceManualMaintenance(session);
            imm.refreshDBInfoForManualIH(trans, packingNote.getCustomer().getID());
            // Binding the line to the note's header before addLine makes it part of that invoice;
            // the header's in-memory line list is not changed here.
            InvoiceHeader ih = packingNote.getInvoiceHeaderShortCut();
            invoiceLine.setInvoiceHeader(ih);
            addLine(trans, imm, invoiceLine, updateForMinimumInvoiceAmount);
            updateDependentLines(trans, imm, ih, invoiceLine, updateForMinimumInvoiceAmount, updateSpecialCharges);
            trans.commit();
            return invoiceLine;
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    /** Stores the changed line, then its dependent lines and the header totals. */
    public void updateSpecialOrderLine(PackingNote packingNote, InvoiceLine invoiceLine, boolean updateForMinimumInvoiceAmount,
            boolean updateSpecialCharges) throws Exception {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(session);
            InvoiceManualMaintenance imm = new InvoiceManualMaintenance(session);
            imm.refreshDBInfoForManualIH(trans, packingNote.getCustomer().getID());
            // The line is stored as given. Because it is then passed as the changed line, its own
            // special charges and tax lines are recomputed.
            pdInvoiceLine.store(trans, invoiceLine);
            updateDependentLines(trans, imm, packingNote.getInvoiceHeaderShortCut(), invoiceLine, updateForMinimumInvoiceAmount,
                    updateSpecialCharges);
            trans.commit();
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    /** Removes the line, then updates the dependent lines and the header totals. */
    public void deleteSpecialOrderLine(PackingNote packingNote, InvoiceLine invoiceLine, boolean updateSpecialCharges) throws Exception {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(session);
            InvoiceManualMaintenance imm = new InvoiceManualMaintenance(session);
            imm.refreshDBInfoForManualIH(trans, packingNote.getCustomer().getID());
            // The line is removed from storage first and then from the header's in-memory list by
            // ID; the iterator goes on to the end, so every entry with that ID is dropped.
            pdInvoiceLine.remove(trans, invoiceLine.getID());
            InvoiceHeader ih = packingNote.getInvoiceHeaderShortCut();
            if (ih.getInvoiceLines() != null) {
                Iterator it = ih.getInvoiceLines().iterator();
                while (it.hasNext()) {
                    if (((InvoiceLine) it.next()).getID() == invoiceLine.getID()) {
                        it.remove();
                    }
                }
            }
            // Always asks for the minimum amount update, as this method takes no flag for it. The
            // removed line is still passed as the changed line, so its special charge and tax
            // lines are recomputed too.
            updateDependentLines(trans, imm, ih, invoiceLine, true, updateSpecialCharges);
            trans.commit();
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    /** Gives the delivery note and its invoice the status of the code (status type PN). */
    public void updateSpecialOrderStatus(PackingNote packingNote, String statusCode) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(session);
            Status status = new Status(AppServer.getInstance().getStatusID("PN", statusCode, session.getLocale()));
            // The note is reloaded before the status is set, so the store writes what was loaded
            // plus the new status.
            pdPackingNote.load(trans, packingNote);
            packingNote.setStatus(status);
            pdPackingNote.store(trans, packingNote);
            trans.commit();
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    /** The ID of the customer's special order with the delivery date and reference; 0 when there is none. */
    public long getSpecialOrderID(long customerID, Date deliveryDate, String referenceNumber) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(session);
            SelectionCriteria sc = new SelectionCriteria();
            // All four conditions must match, and invoice status 2 limits the search to special
            // orders.
            sc.addCondition("customer_link_id", 1, Long.valueOf(customerID), 9);
            sc.addCondition("deliverydate", 1, deliveryDate, 9);
            sc.addCondition("referencenumber", 1, referenceNumber, 9);
            sc.addCondition("invoicestatus", 1, Integer.valueOf(2), 9);
            ArrayList notes = pdPackingNote.getCollection(trans, sc);
            // A null or empty result gives 0; when several notes match, the first one's ID is
            // returned.
            return (notes == null || notes.isEmpty()) ? 0L : ((PackingNote) notes.get(0)).getID();
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    private void addLine(Transaction trans, InvoiceManualMaintenance imm, InvoiceLine line, boolean updateForMinimumInvoiceAmount)
            throws Exception {
        // Any line that is not an InvoiceLineProduct is cast to InvoiceLineVarious, and any other
        // subclass makes that cast throw ClassCastException.
        if (line instanceof InvoiceLineProduct) {
            imm.addManualInvoiceLineProduct(trans, (InvoiceLineProduct) line, updateForMinimumInvoiceAmount, false);
        } else {
            imm.addManualInvoiceLineVarious(trans, (InvoiceLineVarious) line, updateForMinimumInvoiceAmount, false);
        }
    }

    /**
     * The special charge lines (for the changed line, those charged on special charges and those
     * depending on the invoice amount), the minimum amount line, the tax lines, then the header totals.
     */
    private void updateDependentLines(Transaction trans, InvoiceManualMaintenance imm, InvoiceHeader ih, InvoiceLine changedLine,
            boolean updateForMinimumInvoiceAmount, boolean updateSpecialCharges) throws ServerArchipelException {
        // The customer's special charges are reloaded first so the computations read the current
        // set. The steps run in a fixed order: special charges, minimum amount, tax, and the
        // header totals last, so the totals take in every line the earlier steps changed.
        if (updateSpecialCharges && imm.isSpecialChargeInvoiceLineTypeDefinedForPlant(trans)) {
            ih.getCustomer().setAllSpecialCharges(pdCustomerSpecialCharge.loadAll(trans, ih.getCustomer().getID()));
            ArrayList priceLists = new PricesPDHelper().getAllActivePriceLists(trans, ih.getCustomer(), 10, ih.getEndDate(), true);
            // Only a changed line gets its own special charges recalculated; the invoice-wide
            // special charge lines follow on every call.
            if (changedLine != null) {
                changedLine.setAllSpecialCharges(imm.getSpecialChargeCollection(trans, changedLine));
                imm.updateSpecialChargesForInvoiceLine(trans, changedLine, true, true, priceLists);
            }
            imm.updateSpChargeAppliedToSpecialChargeInvLine(trans, ih, true, true, priceLists);
            imm.updateSpecialChargeInvoiceLineInvAmtDependent(trans, ih, true, true, priceLists);
        }
        if (updateForMinimumInvoiceAmount && imm.isMinInvAmountInvoiceLineTypeDefinedForPlant(trans)) {
            imm.updateMinimumInvoiceAmountLines(trans, ih, true, true);
        }
        // Tax lines are updated only for a changed line with a tax group, and only when the plant
        // defines a tax line type.
        if (changedLine != null && changedLine.getTaxGroup() != null && imm.isTaxInvoiceLineTypeDefinedForPlant(trans)) {
            imm.updateTaxGroupLines(trans, changedLine, true, true);
        }
        // Runs on every call, even when the flags skip all the line updates.
        pdInvoiceHeader.updateInvoiceHeaderAmounts(trans, ih, true, true, true, false);
    }
}
