/*
 * Lets the user pick the washing processes a machine can run, with the machine as the parent
 * object. Every washing process from the product manager is available. The selected list comes
 * from the parent table's MachineWashingProcess rows that are not flagged 'D'. Saving wraps each
 * selected process in a new MachineWashingProcess for the machine, flagged 'I'. It then replaces
 * all rows of the parent MachineWashingProcessTableModel with these links. The header shows the
 * machine's code and description once createHeaderPanel has built the field.
 */
package obvatia.forms.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.Machine;
import obvatia.bl.product.MachineWashingProcess;
import obvatia.bl.product.WashingProcess;
import obvatia.models.product.MachineWashingProcessTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSAvailableOptions;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.AbstractABSTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

import javax.swing.JLabel;

public class AvailableMachineWashingProcess extends JABSAvailableOptions {   
//    bundle
    ABSResourceBundle res = ABSResourceBundle.getBundle("Machine_Res"); //NOI18N
    
//    components
    private JLabel lblCode;
    private JABSRedisplayField txtCode;

    public AvailableMachineWashingProcess(int accessLevel, JABSTablePanel tablePanel) {
        super(accessLevel,tablePanel,true);
        
        setTitleForm(res.getString("Wash_Processes"));
        setTitleAvailable(res.getString("titleAvailable_Wash_Processes"));
        setTitleSelected(res.getString("titleSelected_Wash_Processes"));
            
        }
       
    @Override
    protected IABSTableModel initTableModel(){
        return new AbstractABSTableModel() {
        };
    }
           
    @Override
    public void fillHeaderPanelControls() {
        Machine machine = (Machine) getParentObject();
        if (machine != null) {
            // Unlike the washing process form, the machine description is a plain value, not one
            // looked up per language.
            txtCode.setText(machine.getCode(), machine.getDescription());
        } else {
            txtCode.setText("");
        }
    }
        
    @Override
    public PersistentObject selectedObject2TableObject(PersistentObject po) {
        WashingProcess wp = (WashingProcess) po;
        MachineWashingProcess mwp = new MachineWashingProcess();
        
        mwp.setMachine((Machine)getParentObject());
        mwp.setWashingProcess(wp);
        // Every link built here is flagged 'I', whether or not the machine already had that
        // process, because saving replaces the whole table.
        mwp.setDbFlag('I');
            
        return mwp;
    }
    
    @Override    
    public ArrayList<WashingProcess> getCollectionSelected() {
        ArrayList<WashingProcess> selectedArray = new ArrayList<>();
        ArrayList<MachineWashingProcess> mwpList = parentTablePanel.getTableModel().getDataArray();
        
        // Rows flagged 'D' are left out, so processes marked for removal show up as available
        // again.
        for(MachineWashingProcess mwp: mwpList){
            if(mwp.getDbFlag()!='D')
                selectedArray.add(mwp.getWashingProcess());
        }
     
        return selectedArray;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public ArrayList<WashingProcess> getInitialCollectionAvailable(){
        ArrayList<WashingProcess> allData = new ArrayList<>();
        try {
            // The machine itself is not a washing process, so nothing needs to be removed from the
            // list; on failure the empty list is returned.
            allData = ProxyAppServer.getInstance().getProductMgr().genericGetAll(new SelectionCriteria(),WashingProcess.class);
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }        
        
        return allData;
    }
    
    /**
     * Creates, initializes and fills the content of the header panel. The concrete class will override this and will add the controls
     * it needs to the headerPanel
     */
    @Override
    protected void createHeaderPanel() {
        // Resources
        res = ABSResourceBundle.getBundle("WashingProcess_Res");

        //Header
        headerPanel = new ABSGridBagPanel();
        lblCode = new JLabel();
        // The label text comes from WashingProcess_Res, which createHeaderPanel assigns to res,
        // not from the Machine_Res the field starts with.
        lblCode.setText(res.getString("lblCode"));//NOI18N
        txtCode = new JABSRedisplayField();
        txtCode.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        lblCode.setLabelFor(txtCode);      

        // Fill panel controls with data
        fillHeaderPanelControls();

        // Add header controls to header panel
        ((ABSGridBagPanel) headerPanel).addComponent(lblCode, 1, 1);
        ((ABSGridBagPanel) headerPanel).addComponent(txtCode, 1, 2);
    }

    @Override
    protected boolean saveSelectedItems() {
        // Marks the form as changed, the opposite of the alternative-process form, which clears
        // its flag on save.
        setSomethingChanged(true);
                
        ArrayList<WashingProcess> items = model1.getDataArray();
                
        ArrayList<MachineWashingProcess> model2 = new ArrayList<>();

        items.stream().forEach(x->{
            PersistentObject tablePo = selectedObject2TableObject(x);
            model2.add((MachineWashingProcess)tablePo);});
        // Both calls cast the parent table's model to MachineWashingProcessTableModel; the old
        // rows are removed before the new links are loaded.
        try {
            ((MachineWashingProcessTableModel)parentTablePanel.getTableModel()).removeAllRows();
            ((MachineWashingProcessTableModel)parentTablePanel.getTableModel()).populate(model2);
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
        // Returns true even if the table update threw, once the exception has been handled.
        return true;
         
    }
}
