/*
 * Edits one load limit of a machine compartment: the weight it starts from and a color that is
 * chosen with a button and shown as a swatch. mapObjectToScreen fills the widgets, and
 * mapScreenToObject copies them back, links the limit to the parent compartment and, in edit mode,
 * replaces it in the compartment's limit list. create and store persist the limit only when the
 * parent compartment's ID is not -1.
 */
package obvatia.forms.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.MachineCompartment;
import obvatia.bl.product.MachineCompartmentLimit;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.button.JABSColorChooserButton;
import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;

import javax.swing.JLabel;

/**
 * Presentation object that represents a load limit of a machine compartment
 * 
 *
 */
@SuppressWarnings("serial")
public class JMachineCompartmentLimit extends JABSPresentationObject{

	private ABSResourceBundle res;
	
	
	private JLabel lblFromWeight;
	private JLabel lblColor;

	private JABSStringTextField txtFromWeight;
	protected JABSStringTextField txtColor;
	protected JABSColorChooserButton btnColorChooser;
	
	
	/**
	 * Default Constructor
	 */
	public JMachineCompartmentLimit() {
		setCurrentObject(new MachineCompartmentLimit());
	}
	
	@Override
	public PersistentObject load(long oID) throws Exception {
		return ProxyAppServer.getInstance().getHelperMgr().genericLoad(oID,MachineCompartmentLimit.class);
	}
	
	
	@Override
	public void create() throws Exception {
		// When the parent ID is -1 this call does nothing, so no limit is persisted for that
		// parent.
		if(getParentObject().getID() != -1)
			super.create();
	}
	
	@Override
	public void store() throws Exception {
		if(getParentObject().getID() != -1)
			super.store();
	}
	
	@Override
	protected void mapScreenToObject(PersistentObject po) {
		MachineCompartmentLimit limit = (MachineCompartmentLimit) po;
		
		limit.setCompartment((MachineCompartment) getParentObject());
		limit.setColor(btnColorChooser.getHexadecimalColor());
		// There is no number check here, so non-numeric input makes parseInt throw
		// NumberFormatException out of the mapping.
		limit.setLowerWeightLimit(Integer.parseInt(txtFromWeight.getText()));
		
		ArrayList<MachineCompartmentLimit> list = ((MachineCompartment) getParentObject()).getAllMachineCompartmentLimit();
		
		if(list == null)
			list = new ArrayList<MachineCompartmentLimit>();
		
		// mode 1: edit
		if((getMode() == 1)|| (getParentPresObjGeneric().getMode() == 1) || (getParentPresObjGeneric().getParentPresObjGeneric().getMode() == 1)){				
			list.remove(limit);
			list.add(limit);
		}
		((MachineCompartment) getParentObject()).setAllMachineCompartmentLimit(list);
	}
	
	@Override
	protected void mapObjectToScreen(PersistentObject po) {
		MachineCompartmentLimit limit = ((MachineCompartmentLimit) po);
		
		txtFromWeight.setText(String.valueOf(limit.getLowerWeightLimit()));
		// A limit without a color is shown as FFFFFF, which is white.
		btnColorChooser.setHexadecimalColor(limit.getColor() != null ? limit.getColor() : "FFFFFF");
		// enabled unless in mode 3 (read) and only with access level 0
		btnColorChooser.setEnabled(getMode() != 3 && getAccessLevel() == 0);

		// The text field only shows the chosen color as its background and cannot be typed into.
		txtColor.setBackground(btnColorChooser.getColor());
		txtColor.setEditable(false);
		
	
	}
	
	@Override
	protected void initialize() {
		res = ABSResourceBundle.getBundle("Machine_Res");
		
		lblFromWeight = new JLabel();
		lblFromWeight.setText(res.getString("lblFromWeight"));
		txtFromWeight = new JABSStringTextField();
		txtFromWeight.setName("MachineCode");
		txtFromWeight.setNotNull(true);
		txtFromWeight.setNoOfChars(6);
		txtFromWeight.setUppercase(true);
		txtFromWeight.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		lblFromWeight.setLabelFor(txtFromWeight);
		
		lblColor = new JLabel();
		lblColor.setText(res.getString("lblColor"));
		txtColor = new JABSStringTextField();
		txtColor.setNoOfChars(6);
		txtColor.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		txtColor.setText("");
		lblColor.setLabelFor(txtColor);
		
		btnColorChooser = new JABSColorChooserButton(false,this);
		// The button stays disabled until mapObjectToScreen enables it based on the mode and the
		// access level.
		btnColorChooser.setEnabled(false);
		btnColorChooser.setPreferredSize(new Dimension(19,19));
		// Picking a color marks the form as changed and refreshes the swatch.
		btnColorChooser.addChangeColorListener(()-> {
			setSomethingChanged(true);
			txtColor.setBackground(btnColorChooser.getColor());
		});
	}
	
	@Override
	protected void jbInit() {
		initialize();
		
		ABSGridBagPanel gridBagPanel = new ABSGridBagPanel();
		int index = 1;
		
		// column 1: label, column 2: input field, column 3: button
		gridBagPanel.addComponent(lblFromWeight, index, 1);
		gridBagPanel.addComponent(txtFromWeight, index++, 2);
		
		gridBagPanel.addComponent(lblColor, index, 1);
		gridBagPanel.addComponent(txtColor	, index, 2);
		// The color field and the button share row 2, and only the button advances the row.
		gridBagPanel.addComponent(btnColorChooser, index++, 3);		
		
		setLayout(new BorderLayout());
		add(gridBagPanel,BorderLayout.NORTH);
	}
	
}
