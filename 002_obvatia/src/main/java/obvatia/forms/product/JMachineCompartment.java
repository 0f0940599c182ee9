/*
 * Edits one machine compartment: its code, description and maximum load in a form, plus a tab with
 * a table of its load limits. jbInit builds the widgets through initialize, so it must run before
 * the mapping and validation methods, which read those fields. mapObjectToScreen fills the fields
 * and the table from the compartment, and mapScreenToObject copies them back, links the
 * compartment to the parent machine and, in edit mode, replaces it in the machine's compartment
 * list. validateObject checks that the max load is numeric, then asks the user to confirm when no
 * limit starts at 0 or when a limit starts above the max load.
 */
package obvatia.forms.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.Machine;
import obvatia.bl.product.MachineCompartment;
import obvatia.bl.product.MachineCompartmentLimit;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSDescriptionField;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSStringTextField;
import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Presentation object that represents a compartment of a machine
 * 
 *
 */

@SuppressWarnings("serial")
public class JMachineCompartment extends JABSPresentationObject{
	private ABSResourceBundle res;
	
	private JLabel lblCode;
	private JLabel lblDescription;
	private JLabel lblMaxLoad;
	
	private JABSStringTextField txtCode;
	private JABSStringTextField txtDescription;
	private JABSStringTextField txtMaxLoad;
	
	private JTabbedPane tabbedPane;
	
	
	/**
	 * Tab Limits
	 */
	private MachineCompartmentLimitTable limitsTable;
	
	public JMachineCompartment() {
		// A new, empty compartment is the current object until another one is set.
		setCurrentObject(new MachineCompartment());
		
	}
	
	@Override
	public PersistentObject load(long oID) throws Exception {
		return ProxyAppServer.getInstance().getHelperMgr().genericLoad(oID,MachineCompartment.class);
	}
	
	@Override
	protected void mapScreenToObject(PersistentObject po) {
		MachineCompartment compartment = (MachineCompartment) po;
		
		// The link is set even when the parent is null, in which case it is null and the list step
		// below is skipped.
		compartment.setMachine((Machine) getParentObject());
		compartment.setCode(txtCode.getText());
		compartment.setDescription(txtDescription.getText());
		// An empty or non-numeric max load is not taken; validateObject, which runs after the
		// mapping, rejects it.
		try {
			compartment.setMaxLoad(Integer.parseInt(txtMaxLoad.getText()));
		} catch (NumberFormatException e) {
		}
		
		if(getParentObject() != null){
			//adding object to Machine
			ArrayList<MachineCompartment> list = (ArrayList<MachineCompartment>) ((Machine) getParentObject()).getAllMachineCompartment();
			
			// A machine with no list yet gets a fresh one, which is set back on the machine below
			// even when nothing is added to it.
			if(list == null)
				list = new ArrayList<MachineCompartment>();
			
			// mode 1: edit
			if((getMode() == 1) || (getParentPresObjGeneric().getMode() == 1)){				
				list.remove(compartment);
				list.add(compartment);
			}
			((Machine) getParentObject()).setAllMachineCompartment(list);
		}
	}
	
	/**
	 * Removes a compartment limit from Compartment
	 * @param l compartment limit to be removed
	 */
	public void removeCompartmentLimit(MachineCompartmentLimit l){
		ArrayList<MachineCompartmentLimit> limits = null;
		limits = ((MachineCompartment) currentObject ).getAllMachineCompartmentLimit();
		limits.remove(l);
		((MachineCompartment) currentObject ).setAllMachineCompartmentLimit(limits);
	}
	
	@Override
	protected boolean validateObject() {
		try {
			Integer.parseInt(txtMaxLoad.getText());
		} catch (NumberFormatException e) {
			// The max load label text is shown as the warning, and focus goes back to the field so
			// the user can correct it.
			JOptionPane.showMessageDialog(this,res.getString("lblMaxLoad"),res.getString("msgWarning"),JOptionPane.WARNING_MESSAGE);
			txtMaxLoad.requestFocus();
			return false;
		}
		
		//check load intervals
		if(!isFromZeroLimitSet()){
			// Only Cancel stops the save, while OK or closing the dialog lets validation go on. An
			// empty limits table also gets this warning.
			int result = JOptionPane.showConfirmDialog(this,res.getString("msgNoLimits"),res.getString("msgWarning"),JOptionPane.OK_CANCEL_OPTION);
			if(result == JOptionPane.CANCEL_OPTION)
				return false;
		}
		
		// Example: with a max load of 500 and limits starting at 0 and 600, the user is asked to
		// confirm, and Cancel stops the save.
		if(isLimitMaxLoadGreaterThanCompartmentMaxLoad()){
			int result = JOptionPane.showConfirmDialog(this,res.getString("msgGreaterLimit"),res.getString("msgWarning"),JOptionPane.OK_CANCEL_OPTION);
			if(result == JOptionPane.CANCEL_OPTION)
				return false;
		}
		return super.validateObject();
	}

	/**
	 * Checks if exists a limit with starts value greater than the max capacity of the compartment
	 * @return true if it exists a lower limit greater than the compartment max capacity
	 * 		   otherwise returns false
	 */
	private boolean isLimitMaxLoadGreaterThanCompartmentMaxLoad() {
		// Limits are read from the table model rather than from the compartment, so rows shown in
		// the table are checked even if they have not been mapped back yet.
		ArrayList<MachineCompartmentLimit> limits = limitsTable.getTableModel().getDataArray();
		
		if(limits.isEmpty())
			return false;
		
		// This parse does not fail here, because validateObject calls this method only after the
		// same parse has succeeded.
		int maxLoad =  Integer.parseInt(txtMaxLoad.getText());
		// The largest lower limit is compared: for limits starting at 0, 200 and 600 with a max
		// load of 500, 600 > 500 gives true. getAsInt has a value because the list is not empty.
		int limitMaxLoad = limits.stream().mapToInt(x -> x.getLowerWeightLimit()).max().getAsInt();
		
		return limitMaxLoad > maxLoad;
	}

	/**
	 * Checks if it exists a limit with start value 0
	 * @return true if contains 
	 * 		   otherwise returns false
	 */
	private boolean isFromZeroLimitSet() {
		ArrayList<MachineCompartmentLimit> limits = limitsTable.getTableModel().getDataArray();
		
		if(limits.isEmpty())
			return false;
		
		return limits.stream().anyMatch(x -> x.getLowerWeightLimit() == 0);
	}

	/**
	 * Gets the compartment limits    
	 * @return limits from compartment
	 */
	private ArrayList<MachineCompartmentLimit> getLimits() {
		ArrayList<MachineCompartmentLimit> limits = null;
		limits = ((MachineCompartment) currentObject ).getAllMachineCompartmentLimit();
		return limits;
	}

	@Override
	protected void mapObjectToScreen(PersistentObject po) {
		MachineCompartment compartment = ((MachineCompartment) po);
		
		txtCode.setText(compartment.getCode());
		txtDescription.setText(compartment.getDescription());
		txtMaxLoad.setText(String.valueOf(compartment.getMaxLoad()));
		
		// The table shows the compartment's own limit list.
		limitsTable.populate(compartment.getAllMachineCompartmentLimit());		
	}
	
	@Override
	protected void initialize() {
		// resources bundle
		res = ABSResourceBundle.getBundle("Machine_Res");
		
		lblCode = new JLabel();
		lblCode.setText(res.getString("lblCode"));
		txtCode = new JABSStringTextField();
		txtCode.setName("MachineCode");
		txtCode.setNotNull(true);
		// Codes are capped at 6 characters, forced to upper case and marked not null.
		txtCode.setNoOfChars(6);
		txtCode.setUppercase(true);
		txtCode.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		lblCode.setLabelFor(txtCode);
		
		
		lblDescription = new JLabel();
		lblDescription.setText(res.getString("lblDescription"));
		txtDescription = new JABSDescriptionField();
		txtDescription.setName("MachineDescription");
		txtDescription.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblDescription.setLabelFor(txtDescription);
		
		
		lblMaxLoad = new JLabel();
		lblMaxLoad.setText(res.getString("lblMaxLoad"));
		// Max load is a text field, and the parses in mapScreenToObject and validateObject are
		// what turn it into a number.
		txtMaxLoad = new JABSDescriptionField();
		txtMaxLoad.setName("MachineMaxLoad");
		txtMaxLoad.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblMaxLoad.setLabelFor(txtMaxLoad);
		
		limitsTable = new MachineCompartmentLimitTable(this);
		limitsTable.setPreferredSize(new Dimension(400, 300));
	}
	
	@Override
	protected void jbInit() {
		initialize();
		
		ABSGridBagPanel gridBagPanel = new ABSGridBagPanel();
		int index = 1;
		
		// column 1: label, column 2: input field
		gridBagPanel.addComponent(lblCode, index, 1);
		// The post-increment keeps each label and its field on the same row and moves to the next
		// row afterwards, which gives rows 1, 2 and 3.
		gridBagPanel.addComponent(txtCode, index++, 2);
		
		gridBagPanel.addComponent(lblDescription, index, 1);
		gridBagPanel.addComponent(txtDescription, index++, 2);
		
		gridBagPanel.addComponent(lblMaxLoad, index, 1);
		gridBagPanel.addComponent(txtMaxLoad, index++, 2);
		
		tabbedPane = new JTabbedPane();
		
		//Limits--------------------------------------------
		JPanel panelLimits = new JPanel(new BorderLayout());

		panelLimits.add(limitsTable,BorderLayout.CENTER);
		
		tabbedPane.addTab(res.getString("tabLoadLimits"), panelLimits);
		//--------------------------------------------------
		
		setLayout(new BorderLayout());
		// The fields sit at the top, and the limits tab takes the remaining space.
		add(gridBagPanel,BorderLayout.NORTH);
		add(tabbedPane,BorderLayout.CENTER);

	}
}
