/*
 * Lets the user pick which other washing processes serve as alternatives for the washing process
 * being edited, which is the parent object. The available list holds every washing process loaded
 * from the product manager except the parent. The selected list is read from the parent table's
 * rows, leaving out rows flagged 'D'. On save, each selected process is wrapped in a
 * WashingProcessAlternative linking it to the parent, and the parent table is emptied and
 * repopulated with those links. createHeaderPanel builds the code field that
 * fillHeaderPanelControls fills, so it must run first.
 */
package obvatia.forms.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.product.WashingProcessAlternative;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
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

public class AvailableAltWashingProcess extends JABSAvailableOptions {   
//    bundle
    ABSResourceBundle res = ABSResourceBundle.getBundle("WashingProcess_Res"); //NOI18N
  
//    components
    private JLabel lblCode;
    private JABSRedisplayField txtCode;
    
    public AvailableAltWashingProcess(int accessLevel, JABSTablePanel tablePanel) {
        super(accessLevel,tablePanel);
        
        // Each title is looked up in the WashingProcess_Res bundle held in res.
        setTitleForm(res.getString("titleAlternative_Wash_Processes"));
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
        WashingProcess wp = (WashingProcess) getParentObject();
        if (wp != null) {
            // The description is looked up twice for the current language, and an empty string is
            // shown when the parent has none in that language.
            txtCode.setText(wp.getCode(), wp.getDescription(ABSSettings.getCurrentLanguage()) != null
                    ? wp.getDescription(ABSSettings.getCurrentLanguage()).getDescription() : "");
        } else {
            txtCode.setText("");
        }
    }
        
    @Override
    public PersistentObject selectedObject2TableObject(PersistentObject po) {
        WashingProcess wp = (WashingProcess) po;
        // The link gets the parent as owning process and the picked one as its alternative; unlike
        // the machine form, no database flag is set here.
        WashingProcessAlternative wpa = new WashingProcessAlternative();

        wpa.setWashingProcess((WashingProcess)getParentObject());
        wpa.setAlternativeWashingProcess(wp);
        
        return wpa;
    }
    
    @Override    
    @SuppressWarnings("unchecked")
    public ArrayList<WashingProcess> getCollectionSelected() {
        ArrayList<WashingProcess> selectedArray = new ArrayList<>();
        // The table rows are treated as WashingProcessAlternative through an unchecked cast, and
        // the alternative side of each row becomes the selected process.
        ArrayList<WashingProcessAlternative> wpaList = parentTablePanel.getTableModel().getDataArray();
        
        wpaList.stream()
                .filter(x -> x.getDbFlag()!='D')
                .forEach(wpa->selectedArray.add(wpa.getAlternativeWashingProcess()));
     
        return selectedArray;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public ArrayList<WashingProcess> getInitialCollectionAvailable(){
        ArrayList<WashingProcess> allData = new ArrayList<>();
        try {
            allData = ProxyAppServer.getInstance().getProductMgr().genericGetAll(new SelectionCriteria(),WashingProcess.class);
            // The parent is removed by equals, so a process is never offered as its own
            // alternative; if the server call throws, the empty list created above is returned.
            allData.remove((WashingProcess)getParentObject());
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
        // Clears the changed flag before rebuilding, so the form reports no pending changes
        // afterwards.
        setSomethingChanged(false);
                
        ArrayList<WashingProcess> items = model1.getDataArray();
                
        ArrayList<WashingProcessAlternative> model2 = new ArrayList<>();
        
        items.forEach(x->{
            PersistentObject tablePo = selectedObject2TableObject(x);
            model2.add((WashingProcessAlternative)tablePo);});
                
        try {
            // The table is cleared and then fully repopulated, so links for processes dropped from
            // the selection disappear rather than being flagged.
            parentTablePanel.getTableModel().removeAllRows();
            ((AlternativeProgramTable.AlternativeWashingProgramModel)parentTablePanel.getTableModel()).populate(model2);
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
        // Returns true even when repopulating throws, after ExceptionHandler has handled it.
        return true; 
    }
}
