package obvatia.forms.scan;

import obvatia.bl.PersistentObject;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;

import javax.swing.JTabbedPane;

/**
 * This form handles rag reason and customer rag reason maintenance.
 * The form itself is only a TabbedPanel that displays the real maintenance masks. 
 */
public class JRagReasons extends JABSPresentationObject {

	/**
	 * Tab container for rag reason maintenance; it holds no persistent object of its own.
	 */
	private JTabbedPane tab;
	private ABSResourceBundle res;
	private RagReasonTable tabRagReasonTable;

	private CustomersForRagReasonTable tabCustomerRagReasonTable;

	/**
	 * Construct the panel.
	 * The customer rag reason tab is only added if the plant has the customer rag reason module.
	 */
	protected void initialize() {
		res = ABSResourceBundle.getBundle("RagReason_Res");
		tab = new JTabbedPane();

		// The rag reason tab is created on every call; the customer tab exists only when the
		// module check succeeds.
		tabRagReasonTable = new RagReasonTable(this);
		boolean hasCustomerRagReason = false;
		try {
			// If the module check fails, the exception is handled and the customer tab is left
			// out.
			hasCustomerRagReason = ProxyAppServer.getInstance().hasModule(
					ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
					"CUSTOMERRAGREASON");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}

		tab.add(res.getString("titleRag_Reason"), tabRagReasonTable);

		if (hasCustomerRagReason) {
			tabCustomerRagReasonTable = new CustomersForRagReasonTable(this);
			tab.add(res.getString("titleCustomerRag_Reasons"), tabCustomerRagReasonTable);
		}

		setLayout(new BorderLayout());
		add(tab, BorderLayout.CENTER);
	}

	protected void jbInit() {
		initialize();
	}

	protected void mapObjectToScreen(PersistentObject po) {
		// must be implemented
	}

	protected void mapScreenToObject(PersistentObject po) {
		// must be implemented
	}

	@Override
	public PersistentObject load(long oID) throws Exception {
		// Always returns null; this form loads nothing by ID.
		return null;
		// must be implemented
	}

	@Override
	public void store() throws Exception {
		// must be implemented
	}

	@Override
	public void create() throws Exception {
		// must be implemented
	}

	public void remove() throws Exception {
		// must be implemented
	}

	/**
	 * Calls the parent constructor with null, so this instance has no parent form.
	 */
	public JRagReasons() {
		super(null);
	}

	/**
	 * Create the tabbed panel
	 * 
	 * @param dataEntryFormIC Parent
	 */
	public JRagReasons(DataEntryFormIC dataEntryFormIC) {
		super(dataEntryFormIC);
		// The parent is also set as the parent presentation object, which the no-argument
		// constructor does not do.
		setParentPresentationObject(dataEntryFormIC);
	}

	/**
	 * @return real rag table
	 */
	public RagReasonTable getTabRagReasonTable() {
		return tabRagReasonTable;
	}

	/**
	 * Set rag table
	 * 
	 * @param tabRagReasonTable rag table
	 */
	public void setTabRagReasonTable(RagReasonTable tabRagReasonTable) {
		this.tabRagReasonTable = tabRagReasonTable;
	}

	/**
	 * @return real customer rag table
	 */
	public CustomersForRagReasonTable getTabCustomerRagReasonTable() {
		// This is null when the customer rag reason module is absent or the check failed.
		return tabCustomerRagReasonTable;
	}

	/**
	 * Set customer rag table
	 * 
	 * @param tabCustomerRagReasonTable customer rag table
	 */
	public void setTabCustomerRagReasonTable(CustomersForRagReasonTable tabCustomerRagReasonTable) {
		this.tabCustomerRagReasonTable = tabCustomerRagReasonTable;
	}

}
