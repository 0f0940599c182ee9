/*
 * The constructor loads the emblems for the mode, builds one checkbox per emblem and shows itself.
 * So when the dialog is modal, construction returns only after it closes. In the issue modes,
 * emblems matching the template or work order line by product and size start unchecked, and all
 * others start checked. actionOK collects the checked emblems, deletes them on the server in the
 * unique modes and, in the return modes, calls the JReturnToStock parent to continue. The detached
 * emblems are passed along only in the non-unique modes. isOkPressed tells the caller whether OK
 * completed.
 */
package obvatia.forms.scan;

import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemEmblem;
import obvatia.forms.ABSSimpleDialog;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.button.JABSOKButton;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JLabel;

/**
 * The emblems to take off garments, confirmed one by one.
 * <ul>
 * <li>modes 1 (return to stock) and 3 (rag) of a unique garment: the emblems it carries; the
 * return or rag of the return-to-stock screen goes on after OK;</li>
 * <li>modes 2 (return to stock) and 4 (rag) of non-unique garments: the emblems of the emblem
 * template, for the quantity of garments; the emblems taken off go with the return or rag;</li>
 * <li>modes 5 (issue to a wearer) and 6 (issue of a work order) of a unique garment: the emblems
 * it carries that the emblem template or the work order line does not hold are preselected.</li>
 * </ul>
 * The emblems taken off a unique garment are removed from it.
 */
public class DetachEmblemDialog extends ABSSimpleDialog {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("DetachEmblem_Res");

	private JABSPresentationObject parentPresentationObject;
	private UniqueItem uniqueItem;
	private EmblemTemplate emblemTemplate;
	/**
	 * Used only in the non-unique modes, to scale the quantities, and in the title.
	 */
	private int qty;
	private int mode;
	private WorkOrderLine workOrderLine;

	/**
	 * Indexes match cbEmblems, so checkbox i stands for emblem i.
	 */
	private ArrayList emblems = new ArrayList();
	private JABSCheckBox[] cbEmblems;

	private boolean okPressed = false;
	/** the emblems taken off */
	private ArrayList detachedEmblems = new ArrayList();

	public DetachEmblemDialog(Frame owner, JABSPresentationObject parentPresentationObject, UniqueItem uniqueItem,
			EmblemTemplate emblemTemplate, int qty, int mode) {
		// Both short constructors create a modal dialog.
		this(owner, true, parentPresentationObject, uniqueItem, emblemTemplate, qty, mode, null);
	}

	public DetachEmblemDialog(Frame owner, JABSPresentationObject parentPresentationObject, UniqueItem uniqueItem,
			EmblemTemplate emblemTemplate, int qty, int mode, WorkOrderLine workOrderLine) {
		this(owner, true, parentPresentationObject, uniqueItem, emblemTemplate, qty, mode, workOrderLine);
	}

	/**
	 * @param qty the number of non-unique garments (modes 2 and 4)
	 * @param mode see the class comment
	 * @param workOrderLine the work order line issued (mode 6), may be null
	 */
	public DetachEmblemDialog(Frame owner, boolean modal, JABSPresentationObject parentPresentationObject,
			UniqueItem uniqueItem, EmblemTemplate emblemTemplate, int qty, int mode, WorkOrderLine workOrderLine) {
		super(owner);
		setModal(modal);
		this.parentPresentationObject = parentPresentationObject;
		this.uniqueItem = uniqueItem;
		this.emblemTemplate = emblemTemplate;
		this.qty = qty;
		this.mode = mode;
		this.workOrderLine = workOrderLine;
		// A unique mode with an item shows its primary ID in the title. Otherwise the quantity is
		// shown, so mode 2 with qty 5 gives the title plus " (5)".
		setTitle(res.getString("titleDetachEmblems") + (isUniqueMode() && uniqueItem != null ? " " + uniqueItem.getPrimaryID()
				: " (" + qty + ")"));
		try {
			loadEmblems();
		} catch (Exception e) {
			// A failed load is rethrown unchecked, so the dialog is never shown.
			throw new RuntimeException(e);
		}

		ABSGridBagPanel panel = new ABSGridBagPanel();
		panel.addComponent(new JLabel(res.getString("lblSelectEmblems")), 1, 1);
		// Outside the issue modes the keep list is empty, so every emblem starts checked.
		ArrayList keep = isIssueMode() ? getEmblemsToKeep() : new ArrayList();
		cbEmblems = new JABSCheckBox[emblems.size()];
		for (int i = 0; i < cbEmblems.length; i++) {
			UniqueItemEmblem uie = (UniqueItemEmblem) emblems.get(i);
			// For example, a template emblem requested 2 per garment across 5 garments is shown as
			// x 10.
			long quantity = isUniqueMode() ? uie.getQuantity() : uie.getRequestedQty() * qty;
			String text = (uie.getProduct() != null ? uie.getProduct().getCode() : "")
					+ (uie.getSizeDefinition() != null ? " " + uie.getSizeDefinition().getCode() : "")
					+ (uie.getPlacement() != null ? " - " + uie.getPlacement() : "") + " x " + quantity;
			cbEmblems[i] = new JABSCheckBox(text);
			cbEmblems[i].setSelected(!containsSameEmblem(keep, uie));
			// Rows start at 2 because the label takes row 1.
			panel.addComponent(cbEmblems[i], i + 2, 1);
		}

		JABSOKButton btnOK = new JABSOKButton();
		btnOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionOK();
			}
		});
		buttonPanel.add(btnOK, 0);
		getContentPane().add(panel, BorderLayout.CENTER);
		pack();
		setLocationRelativeTo(owner);
		// Shown from the constructor, so everything it needs is set before this call.
		setVisible(true);
	}

	/**
	 * Every mode other than 2 and 4 counts as unique, including the issue modes 5 and 6.
	 */
	private boolean isUniqueMode() {
		return mode != 2 && mode != 4;
	}

	private boolean isIssueMode() {
		return mode == 5 || mode == 6;
	}

	/** Unique garment: the emblems it carries; non-unique: the emblems of the template. */
	private void loadEmblems() throws Exception {
		if (isUniqueMode()) {
			// Without an item, or with an ID of 0 or less, no emblems are loaded and only the
			// label is shown.
			if (uniqueItem == null || uniqueItem.getID() <= 0) {
				return;
			}
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("UNIQUEITEM_LINK_ID", 1, Long.valueOf(uniqueItem.getID()), 9);
			ArrayList all = ProxyAppServer.getInstance().getScanMgr().genericGetAll(sc, UniqueItemEmblem.class);
			if (all != null) {
				emblems.addAll(all);
			}
		} else if (emblemTemplate != null) {
			// -1L is passed where there is no unique item.
			ArrayList lines = ProxyAppServer.getInstance().getScanMgr().getUniqueIemEmblemsToAttachET(emblemTemplate.getID(), -1L, false);
			if (lines != null) {
				emblems.addAll(lines);
			}
		}
	}

	/** Issue: the emblems that the template or the work order line puts on the garment stay on it. */
	private ArrayList getEmblemsToKeep() {
		try {
			// The template takes precedence over the work order line. If neither is set, or the
			// read fails after reporting the error, nothing is kept.
			if (emblemTemplate != null) {
				return ProxyAppServer.getInstance().getScanMgr().getUniqueIemEmblemsToAttachET(emblemTemplate.getID(),
						uniqueItem != null ? uniqueItem.getID() : -1L, false);
			}
			if (workOrderLine != null) {
				return ProxyAppServer.getInstance().getScanMgr().getUniqueIemEmblemsToAttachWOL(workOrderLine.getID(),
						uniqueItem != null ? uniqueItem.getID() : -1L);
			}
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		return new ArrayList();
	}

	private static boolean containsSameEmblem(ArrayList list, UniqueItemEmblem uie) {
		if (list == null) {
			return false;
		}
		for (Iterator it = list.iterator(); it.hasNext();) {
			UniqueItemEmblem other = (UniqueItemEmblem) it.next();
			// Emblems match on product ID, which must be present on both, and on size, where both
			// missing counts as the same. Placement and quantity are ignored.
			boolean sameProduct = other.getProduct() != null && uie.getProduct() != null
					&& other.getProduct().getID() == uie.getProduct().getID();
			boolean sameSize = (other.getSizeDefinition() == null && uie.getSizeDefinition() == null)
					|| (other.getSizeDefinition() != null && uie.getSizeDefinition() != null
							&& other.getSizeDefinition().getID() == uie.getSizeDefinition().getID());
			if (sameProduct && sameSize) {
				return true;
			}
		}
		return false;
	}

	private void actionOK() {
		// Rebuilt on every OK, so a retry after a failed delete starts from the current
		// checkboxes.
		detachedEmblems = new ArrayList();
		for (int i = 0; i < cbEmblems.length; i++) {
			if (cbEmblems[i].isSelected()) {
				detachedEmblems.add(emblems.get(i));
			}
		}
		try {
			if (isUniqueMode()) {
				for (Iterator it = detachedEmblems.iterator(); it.hasNext();) {
					UniqueItemEmblem uie = (UniqueItemEmblem) it.next();
					// Deletes run one by one. On a failure the error is shown and the dialog stays
					// open, but the deletes sent before it have already run.
					ProxyAppServer.getInstance().getScanMgr().genericDelete(uie.getID(), UniqueItemEmblem.class);
				}
			}
		} catch (Exception e) {
			ExceptionHandler.handleWithDialog(e, res.getString("msgCannotDetach"));
			return;
		}
		okPressed = true;
		// Disposed before the return-to-stock action continues.
		dispose();
		// the return to stock or rag goes on
		if (parentPresentationObject instanceof JReturnToStock) {
			JReturnToStock returnToStock = (JReturnToStock) parentPresentationObject;
			// In modes 5 and 6 there is no continuation, and the caller reads isOkPressed.
			if (mode == 1 || mode == 3) {
				returnToStock.actionReturnToStockOrRagReason();
			} else if (mode == 2 || mode == 4) {
				returnToStock.actionReturnToStockOrRagReasonNU(detachedEmblems);
			}
		}
	}

	public void actionClose() {
		// Closing without OK clears the flag, so a caller checking isOkPressed does not go on.
		okPressed = false;
		dispose();
	}

	public boolean isOkPressed() {
		return okPressed;
	}
}
