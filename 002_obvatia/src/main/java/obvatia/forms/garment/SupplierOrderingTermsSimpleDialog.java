/*
 * Read-only modal dialog for one set of supplier ordering terms. The shared terms panel first
 * shows the supplier, model, product and size, and five more fields follow it for start date,
 * level, delivery days, minimum order quantity and package quantity. The terms are mapped into the
 * fields before packing, so the dialog gets its size from the filled fields. By default it is
 * shown at once and blocks until closed.
 */
package obvatia.forms.garment;

import obvatia.bl.product.AggSupplierOrderingTerms;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.button.JABSButton;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Shows (only) the ordering terms of a supplier a purchase requisition is made up with: the
 * supplier, model, product and size they are for, their start date, level, delivery days,
 * minimum order quantity and package quantity. The dialog opens at once (modal).
 */
public class SupplierOrderingTermsSimpleDialog extends JDialog {

	/**
	 * Holds the labels, the resource bundle and the subject fields; the fields below are added to
	 * it as further rows.
	 */
	private final SupplierTermsPanel presentation = new SupplierTermsPanel();
	private final JABSRedisplayField txtStartDate;
	private final JABSRedisplayField txtLevel;
	private final JABSRedisplayField txtDeliveryDays;
	private final JABSRedisplayField txtMinOrderQuantity;
	private final JABSRedisplayField txtPackageQuantity;

	public SupplierOrderingTermsSimpleDialog(Frame owner, AggSupplierOrderingTerms orderingTerm) {
		// Shows the dialog at once.
		this(owner, orderingTerm, true);
	}

	public SupplierOrderingTermsSimpleDialog(Frame owner, AggSupplierOrderingTerms orderingTerm, boolean show) {
		super(owner, true);
		setTitle(presentation.res.getString("titleOrderingTerms"));
		// These rows come after the four subject rows the panel adds for itself.
		txtStartDate = presentation.addField("lblStartDate");
		txtLevel = presentation.addField("lblTermsLevel");
		txtDeliveryDays = presentation.addField("lblSupplierDeliveryDays");
		txtMinOrderQuantity = presentation.addField("lblMinOrderQuantity");
		txtPackageQuantity = presentation.addField("lblPackageQuantity");
		JABSButton btnClose = new JABSButton();
		btnClose.setText(presentation.res.getString("btnClose"));
		btnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
				dispose();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(btnClose);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(presentation, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// Filled before pack so the size fits the texts shown.
		mapObjectToScreen(orderingTerm);
		pack();
		setLocationRelativeTo(owner);
		// With show false the caller gets the dialog unseen; showing it later blocks, since the
		// dialog is modal.
		if (show) {
			setVisible(true);
		}
	}

	public SupplierTermsPanel getPresentation() {
		return presentation;
	}

	public void mapObjectToScreen(AggSupplierOrderingTerms ot) {
		// A null terms object leaves all fields empty.
		if (ot == null) {
			return;
		}
		presentation.showSubject(ot.getSupplierModel(), ot.getAggSupplierProduct(), ot.getAggSupplierProductSize());
		txtStartDate.setText(ot.getStartDate() != null ? ot.getStartDate().toString() : "");
		txtLevel.setText(String.valueOf(ot.getOrderTermsLevel()));
		txtDeliveryDays.setText(String.valueOf(ot.getDeliveryDays()));
		txtMinOrderQuantity.setText(String.valueOf(ot.getMinOrderQuantity()));
		txtPackageQuantity.setText(String.valueOf(ot.getPackageQuantity()));
	}
}
