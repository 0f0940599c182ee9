/*
 * Edits a machine of a plant: code, description, type, active flag, a read-only maximum load, and
 * two tabs holding compartment and washing-process tables. jbInit first runs initialize, which
 * builds the fields and loads machine types once, and then lays them out. mapObjectToScreen fills
 * the fields and tables from a Machine, and mapScreenToObject writes them back, attaching the
 * parent plant. Compartments are read from the current Machine's own list, which removeCompartment
 * edits, while washing processes are diffed against the server's stored links before saving.
 */
package obvatia.forms.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Machine;
import obvatia.bl.product.MachineCompartment;
import obvatia.bl.product.MachineType;
import obvatia.bl.product.MachineWashingProcess;
import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDescriptionField;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSStringTextField;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class JMachine extends JABSPresentationObject 
{
	/**
	 * Resource bundle Machine_Res, loaded in initialize, used for labels, tab titles and error
	 * messages.
	 */
	ABSResourceBundle res;
	
	
	private JLabel lblCode;
	private JLabel lblDescription;
	private JLabel lblType;
	private MachineTypeComboBox cmbType;
	private JLabel lblMaxLoad;
	private JABSStringTextField txtCode;
	private JABSStringTextField txtDescription;
	private JABSStringTextField txtMaxLoad;
	/**
	 * Machine types fetched once in initialize for the type combo; null if that fetch failed.
	 */
	private ArrayList<MachineType> machineTypeListForCombo;
	private JABSCheckBox cbActive;
	
	
	private JTabbedPane tabbedPane;
	private MachineCompartmentsTable compartmentsTable;
	private MachineWashingProcessTable washingProcessTable;
	
	
	public JMachine()
	{
		// Starts with an empty Machine so there is a current object before any load.
		this.setCurrentObject(new Machine());
	}

	/**
	 * Load the object from the database
	 * @return the Machine object loaded
	 */
	public PersistentObject load(long oID) throws Exception
	{
		return ProxyAppServer.getInstance().getHelperMgr().genericLoad(oID,Machine.class);
	}
	
	/**
	 * Removes c from the current machine's compartment list by equals and stores the list back;
	 * the list must be an ArrayList for the cast.
	 */
	public void removeCompartment(MachineCompartment c) {
		ArrayList<MachineCompartment> compartments = null;
		compartments = (ArrayList)((Machine)currentObject).getAllMachineCompartment();
		compartments.remove(c);
		((Machine)currentObject).setAllMachineCompartment(compartments);
	}
	
	
	protected void mapScreenToObject(PersistentObject po)
	{
		Machine machine = (Machine)po;
		
		MachineType machineType = null;
		
		// The owning plant is taken from the form's parent object.
		machine.setPlant((Plant)getParentObject());
		machine.setCode(txtCode.getText());
		machine.setDescription(txtDescription.getText());
		// No selection is saved as a MachineType with id 0 rather than null.
		if (cmbType.getSelectedItem()==null) {
			machineType = new MachineType(0);
		} else {
			machineType = (MachineType)cmbType.getSelectedItem();
		}
		
		machine.setMachinetype(machineType);
		machine.setActive(cbActive.isSelected());
		// Compartments come from the current object's list, not from the table model; washing
		// processes are a change set built below.
		machine.setAllMachineCompartment(getCompartmentsFromGrid());
		machine.setAllMachineWashingProcess(getWashProcessesFromGrid(machine));
	}
	
	/**
	 * Builds the washing-process rows to save: grid rows not yet linked on the server, plus linked
	 * rows that left the grid, marked with flag 'D'. Rows match when both machine id and
	 * washing-process id agree. E.g. linked {A, B} and grid {B, C} give {C, A} with A flagged. If
	 * the server call fails, the error is reported and the plain grid copy is returned.
	 */
	private ArrayList<MachineWashingProcess> getWashProcessesFromGrid(Machine machine) {
		ArrayList<MachineWashingProcess> dataArray = washingProcessTable.getTableModel().getDataArray();
		ArrayList<MachineWashingProcess> dataArrayLinked = null;
		try {
			dataArrayLinked = ProxyAppServer.getInstance().getPlantMgr().getAllMachineWashingProcesses(machine.getID());
		} catch (ServerArchipelException e) {
			ExceptionHandler.handle(e);
		}
		ArrayList<MachineWashingProcess> tempArray = new ArrayList<MachineWashingProcess>();
		tempArray.addAll(dataArray);
		if (dataArray!=null && dataArrayLinked!=null){
			for (MachineWashingProcess mwp2 : dataArrayLinked) {
				boolean exist=false;
				for (MachineWashingProcess mwp : dataArray) {
					if (mwp2.getMachine().getID()==mwp.getMachine().getID() &&
					   mwp2.getWashingProcess().getID() == mwp.getWashingProcess().getID()){
						exist=true;
						break;
					}
				}
				if (!exist){
					mwp2.setDbFlag('D');
					tempArray.add(mwp2);
				}
			}
			for (MachineWashingProcess mwp : dataArray) {
				for (MachineWashingProcess mwp2 : dataArrayLinked) {
					if (mwp2.getMachine().getID()==mwp.getMachine().getID() &&
					   mwp2.getWashingProcess().getID() == mwp.getWashingProcess().getID()){
						// Drops grid rows that already exist on the server, leaving them out of
						// the save set.
						tempArray.remove(mwp);
					}
				}
			}
		}
		return tempArray;
	}

	private List<MachineCompartment> getCompartmentsFromGrid() {
		return ((Machine)currentObject).getAllMachineCompartment();
	}

	protected void mapObjectToScreen(PersistentObject po)
	{
		Machine machine = (Machine)po;
		// the code is editable only in modes 1, 6 and 4
		if (getMode() == 1 || getMode() == 6 || getMode() == 4)
		{
			txtCode.setEnabled(true);
		}
		else
		{
			txtCode.setEnabled(false);
		}
		
		txtCode.setText(machine.getCode());
		txtDescription.setText(machine.getDescription());
		cbActive.setSelected(machine.isActive());
		cmbType.setSelectedItem(machine.getMachinetype());
		
		// Tables are repopulated before the sum below, since getMaxLoadSum reads the compartments
		// table model.
		compartmentsTable.populate();
		washingProcessTable.populate();
		
		txtMaxLoad.setText(String.valueOf(getMaxLoadSum()));
		// Max load is derived from the compartments, so the field stays read-only.
		txtMaxLoad.setEnabled(false);
	}
	
	/**
	 * Rejects a machine that has washing processes but no compartments, with a message from the
	 * bundle; otherwise defers to the base validation.
	 */
	protected boolean validateObject() {
		if (washingProcessTable.getTableModel().getDataArray().size()>0 && 
				((ArrayList<MachineCompartment>)(compartmentsTable.getTableModel().getDataArray())).isEmpty()){
			JOptionPane.showMessageDialog(this,res.getString("msgCompartments"),res.getString("msgError"),JOptionPane.ERROR_MESSAGE);
			return false;
		}
		else
			return super.validateObject();
	}

	/**
	 * Recomputes the displayed total from the compartments table and repaints the field.
	 */
	public void updateMaxLoad() {
		txtMaxLoad.setText(String.valueOf(getMaxLoadSum()));
		txtMaxLoad.updateUI();
	}
	
	/**
	 * Sum of compartment max loads, e.g. 30 and 50 give 80; an empty table gives 0.
	 */
	private int getMaxLoadSum() {
		ArrayList<MachineCompartment> compartments = (ArrayList<MachineCompartment>)compartmentsTable.getTableModel().getDataArray();
		if (compartments.isEmpty()) { return 0; }
		else {
			return compartments.stream().mapToInt(x -> x.getMaxLoad()).sum();
		}
	}
	
	
	protected void initialize()
	{
		res = ABSResourceBundle.getBundle("Machine_Res");
		
		try {
			// One fetch of all machine types; a failure is only logged and the combo gets null.
			machineTypeListForCombo = (ArrayList<MachineType>)ProxyAppServer.getInstance().getProductMgr().genericGetAll(new SelectionCriteria(),MachineType.class);
		} catch (ServerArchipelException e) {
			ExceptionHandler.handleWithLogOnly(e, e.getMessage());
			machineTypeListForCombo = null;
		}
		
		lblCode = new JLabel();
		lblCode.setText(res.getString("lblCode"));
		txtCode = new JABSStringTextField();
		txtCode.setName("MachineCode");
		txtCode.setNotNull(true);
		txtCode.setNoOfChars(6);
		txtCode.setUppercase(true);
		txtCode.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		lblCode.setLabelFor(txtCode);

		cbActive = new JABSCheckBox();
		cbActive.setText(res.getString("lblActive"));
		cbActive.setName("isMachineActive");

		lblDescription = new JLabel();
		lblDescription.setText(res.getString("lblDescription"));
		txtDescription = new JABSDescriptionField();
		txtDescription.setName("MachineDescription");
		txtDescription.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblDescription.setLabelFor(txtDescription);

		lblType = new JLabel();
		lblType.setText(res.getString("lblType"));
		cmbType = MachineTypeComboBox.createComboBox(machineTypeListForCombo);
		cmbType.setName("MachineType");
		cmbType.setNotNull(true);
		cmbType.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD); 
		cmbType.setABSToolTipText(res.getString("lblType"));
		lblType.setLabelFor(cmbType);
		cmbType.addActionListener(ev -> System.out.println("Handled by Lambda listener"));
		// Starts with no type selected, so a new machine saves type 0 unless one is chosen.
		cmbType.setSelectedIndex(-1);
		
		lblMaxLoad = new JLabel();
		lblMaxLoad.setText(res.getString("lblMaxLoad"));
		txtMaxLoad = new JABSDescriptionField();
		txtMaxLoad.setName("MachineMaxLoad");
		txtMaxLoad.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblMaxLoad.setLabelFor(txtMaxLoad);
		
		compartmentsTable = new MachineCompartmentsTable(this);
		compartmentsTable.setPreferredSize(new Dimension(400,300));
		
		washingProcessTable = new MachineWashingProcessTable(this);
		washingProcessTable.setPreferredSize(new Dimension(400,300));
	}
	
	protected void jbInit() {
		initialize();
		
		ABSGridBagPanel gridBagPanel = new ABSGridBagPanel();
		// Row counter: the post-increment on the last component of each row moves to the next one,
		// giving code and active on row 1, then description, type and max load on rows 2 to 4;
		// column 1 holds labels.
		int index = 1;
		gridBagPanel.addComponent(lblCode,index   ,1);
		gridBagPanel.addComponent(txtCode,index   ,2);
		gridBagPanel.addComponent(cbActive,index++,3);
		gridBagPanel.addComponent(lblDescription,index   ,1);
		gridBagPanel.addComponent(txtDescription,index++   ,2);	
		gridBagPanel.addComponent(lblType,index   ,1);
		gridBagPanel.addComponent(cmbType,index++   ,2);
		gridBagPanel.addComponent(lblMaxLoad,index   ,1);
		gridBagPanel.addComponent(txtMaxLoad,index++   ,2);
		
		
		
		// The tabs sit under the field grid and take the remaining space in the centre.
		tabbedPane = new JTabbedPane();
		
		JPanel panelCompartments = new JPanel(new BorderLayout());
		panelCompartments.add(compartmentsTable, BorderLayout.CENTER);
		tabbedPane.addTab(res.getString("tabCompartments"), panelCompartments);
		
		JPanel panelWashingProcess = new JPanel(new BorderLayout());
		panelWashingProcess.add(washingProcessTable, BorderLayout.CENTER);
		tabbedPane.addTab(res.getString("tabWashingProcess"), panelWashingProcess);
		
		setLayout(new BorderLayout());
		add(gridBagPanel,BorderLayout.NORTH);
		add(tabbedPane,BorderLayout.CENTER);
				
	}
}
