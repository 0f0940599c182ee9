package obvatia.forms;

import obvatia.bl.garment.Flag;
import obvatia.bl.scan.UniqueItem;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSComboBox;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSSearchField;
import obvatia.swing.button.JABSCancelButton;
import obvatia.swing.button.JABSOKButton;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * Dialog in which the user chooses the selections of a report or an action: a title, the fields
 * (initializeMainPanel fills mainPanel), and OK and Cancel. OK runs actionOk().
 */
public class ABSSelectionDialog extends JDialog {

	protected JABSFaddingLabel titleFaddingLabel;

	protected ABSGridBagPanel mainPanel;

	protected JPanel southPanel;

	protected JPanel buttonPanel;

	protected JABSOKButton btnOk;

	protected JABSCancelButton btnCancel;

	protected boolean formOpenedFromMenu = false;

	protected boolean formOpenedFromWorkflowMenu = false;

	// the size and place of the dialog as built, until it first shows
	private Dimension builtSize;

	private Point builtLocation;

	public ABSSelectionDialog() {
		this(MainFrame.getInstance());
	}

	public ABSSelectionDialog(boolean modal) {
		this(MainFrame.getInstance(), false, modal, "");
	}

	public ABSSelectionDialog(Frame frame) {
		this(frame, false, false, "");
	}

	public ABSSelectionDialog(Frame frame, boolean showImmediately) {
		this(frame, showImmediately, false, "");
	}

	/** As the four-argument constructor; resizable tells whether the user may resize the dialog. */
	public ABSSelectionDialog(Frame frame, boolean showImmediately, boolean modal, String title, boolean resizable) {
		this(frame, false, modal, title);
		this.setResizable(resizable);
		if (showImmediately) {
			this.openDialog();
		}
	}

	public ABSSelectionDialog(Frame frame, boolean showImmediately, boolean modal, String title) {
		super(frame, title, modal);
		this.buildDialog();
		if (showImmediately) {
			this.openDialog();
		}
	}

	private void buildDialog() {
		this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				ABSSelectionDialog.this.actionCancel();
			}
		});
		this.titleFaddingLabel = new JABSFaddingLabel(this.getTitle());
		this.mainPanel = new ABSGridBagPanel();
		this.southPanel = new ABSGridBagPanel();
		this.buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		this.btnOk = new JABSOKButton();
		this.btnCancel = new JABSCancelButton();
		this.btnOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ABSSelectionDialog.this.actionOkPressed();
			}
		});
		this.btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ABSSelectionDialog.this.actionCancel();
			}
		});
		this.buttonPanel.add(this.btnOk);
		this.buttonPanel.add(this.btnCancel);
		// The panels are placed after initializeMainPanel, which may put new ones in their place.
		try {
			this.paintSouthPanel();
			this.initializeMainPanel();
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		JPanel south = new JPanel(new BorderLayout());
		south.add(this.southPanel, BorderLayout.CENTER);
		south.add(this.buttonPanel, BorderLayout.SOUTH);
		this.getContentPane().setLayout(new BorderLayout());
		this.getContentPane().add(this.titleFaddingLabel, BorderLayout.NORTH);
		this.getContentPane().add(this.mainPanel, BorderLayout.CENTER);
		this.getContentPane().add(south, BorderLayout.SOUTH);
		this.getRootPane().setDefaultButton(this.btnOk);
		this.pack();
		// over the owner also when a screen shows it with setVisible (JPurchasing's approval)
		this.setLocationRelativeTo(this.getOwner());
		this.builtSize = this.getSize();
		this.builtLocation = this.getLocation();
	}

	/**
	 * Shown for the first time with the size and place it was built with, the dialog fits what its
	 * subclass's constructor set after the build (fonts, button sizes: ChangeDeliveryDateDialog).
	 */
	@Override
	public void setVisible(boolean visible) {
		if (visible && this.builtSize != null && !this.isVisible() && this.getSize().equals(this.builtSize)) {
			boolean placed = !this.getLocation().equals(this.builtLocation);
			this.pack();
			if (!placed) {
				this.setLocationRelativeTo(this.getOwner());
			}
		}
		if (visible) {
			this.builtSize = null;
		}
		super.setVisible(visible);
	}

	/**
	 * Puts the fields of the south of the dialog into southPanel (before initializeMainPanel).
	 */
	protected void paintSouthPanel() {
	}

	/**
	 * Puts the fields of the dialog into mainPanel.
	 */
	public void initializeMainPanel() throws Exception {
	}

	@Override
	public void setTitle(String title) {
		super.setTitle(title);
		if (this.titleFaddingLabel != null) {
			this.titleFaddingLabel.setText(title);
		}
	}

	/**
	 * Shows the dialog over its owner.
	 */
	public void openDialog() {
		this.pack();
		this.setLocationRelativeTo(this.getOwner());
		this.onFormReady();
		this.setVisible(true);
	}

	/**
	 * Called when the dialog is built, just before it shows.
	 */
	public void onFormReady() {
	}

	/**
	 * Runs the action of the dialog; true when it is done (the dialog closes).
	 */
	public boolean actionOk() {
		return true;
	}

	public void actionOkPressed() {
		if (this.actionOk() && this.isDisplayable()) {
			this.closeSearchDialogs();
			this.dispose();
		}
	}

	/**
	 * The OK and Cancel buttons; the dialogs that listen to their own fields pass the other events on
	 * to here.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == this.btnOk) {
			this.actionOkPressed();
		} else if (e.getSource() == this.btnCancel) {
			this.actionCancel();
		}
	}

	public void actionCancel() {
		this.closeSearchDialogs();
		this.dispose();
	}

	/**
	 * Closes the search dialogs that the search fields of the dialog opened.
	 */
	protected void closeSearchDialogs() {
		closeSearchDialogs(this.getContentPane());
	}

	private static void closeSearchDialogs(java.awt.Container container) {
		for (java.awt.Component c : container.getComponents()) {
			if (c instanceof obvatia.swing.JABSSearchField) {
				((obvatia.swing.JABSSearchField) c).closeDialog();
			} else if (c instanceof java.awt.Container) {
				closeSearchDialogs((java.awt.Container) c);
			}
		}
	}

	/**
	 * When the "from" selection changes, the "to" selection takes the same value.
	 */
	public void linkFromToField(final JABSComboBox fromField, final JABSComboBox toField) {
		fromField.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					toField.setSelectedItem(fromField.getSelectedItem());
				}
			}
		});
	}

	/**
	 * When an object is chosen in the "from" search field, the "to" field takes the same object.
	 */
	public void linkFromToField(final JABSSearchField fromField, final JABSSearchField toField) {
		fromField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				toField.setPersistentObject(fromField.getPersistentObject());
			}
		});
	}

	public JPanel getButtonPanel() {
		return this.buttonPanel;
	}

	/**
	 * The dialog code of the dialog: the class name without a trailing "Form" or "Dialog".
	 */
	public String getDialogName() {
		String name = this.getClass().getSimpleName();
		if (name.length() == 0) {
			name = this.getClass().getSuperclass().getSimpleName();
		}
		if (name.endsWith("Form")) {
			return name.substring(0, name.length() - 4);
		}
		if (name.endsWith("Dialog")) {
			return name.substring(0, name.length() - 6);
		}
		return name;
	}

	public boolean isFormOpenedFromMenu() {
		return this.formOpenedFromMenu;
	}

	public void setFormOpenedFromMenu(boolean formOpenedFromMenu) {
		this.formOpenedFromMenu = formOpenedFromMenu;
	}

	public boolean isFormOpenedFromWorkflowMenu() {
		return this.formOpenedFromWorkflowMenu;
	}

	/**
	 * The dialog was opened as a step of a workflow (from the wizard side bar).
	 */
	public void setFormOpenedFromWorkflowMenu(boolean formOpenedFromWorkflowMenu) {
		this.formOpenedFromWorkflowMenu = formOpenedFromWorkflowMenu;
	}

	/**
	 * Checks the flags attached to the garments of the action, as the server lists them per
	 * garment: Boolean.FALSE followed by the garments carrying an automatic flag that may not be
	 * transferred, or Boolean.TRUE followed by the garments with their flags. A garment whose
	 * flag may not be transferred refuses the action; flags that are not transferred (transfer 0)
	 * are left behind once the user agrees.
	 *
	 * @param res the bundle of the dialog (msgFlagNotTransferable, msgFlagsNotTransferred, Error,
	 *        msgQuestion)
	 */
	protected boolean validateFlagAttached(ArrayList items, ABSResourceBundle res) {
		StringBuilder refused = new StringBuilder();
		StringBuilder notTransferred = new StringBuilder();
		boolean transferable = true;
		for (Iterator it = items.iterator(); it.hasNext();) {
			Object o = it.next();
			if (o instanceof Boolean) {
				transferable = ((Boolean) o).booleanValue();
				continue;
			}
			UniqueItem ui = (UniqueItem) o;
			if (!transferable) {
				refused.append(ui.getPrimaryID()).append('\n');
				continue;
			}
			ArrayList flags = ui.getAllUniqueItemFlags();
			for (int i = 0; flags != null && i < flags.size(); i++) {
				if (((Flag) flags.get(i)).getTransfer() == 0) {
					notTransferred.append(ui.getPrimaryID()).append('\n');
					break;
				}
			}
		}
		if (refused.length() > 0) {
			JOptionPane.showMessageDialog(this, res.getString("msgFlagNotTransferable") + "\n" + refused, res.getString("Error"),
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
		if (notTransferred.length() > 0) {
			return JOptionPane.showConfirmDialog(this, res.getString("msgFlagsNotTransferred") + "\n" + notTransferred,
					res.getString("msgQuestion"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
		}
		return true;
	}
}
