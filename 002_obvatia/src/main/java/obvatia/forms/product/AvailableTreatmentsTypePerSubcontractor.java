/*
 * Lets the user choose treatment types for the subcontractor that is the parent object, while the
 * header shows the current business unit's plant. The available list merges the server's external
 * treatments, minus those already in the parent table, with server-linked treatments no longer in
 * the table. Saving turns each selected type into a TreatmentsPerSubcontractor. A type that
 * already has a server link reuses that link's ID; a new type is flagged 'I'. Server links missing
 * from the new selection are re-added flagged 'D', and the merged list is stored on the
 * subcontractor. The parent presentation object is then marked changed.
 */
package obvatia.forms.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Subcontractor;
import obvatia.bl.product.TreatmentType;
import obvatia.bl.product.TreatmentsPerSubcontractor;
import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSAvailableOptions;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSTablePanel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JLabel;

public class AvailableTreatmentsTypePerSubcontractor extends JABSAvailableOptions{
    
    /* RESOURCES */
    private ABSResourceBundle res;
    
    /* COMPONENTS */
    private JLabel lblPlant;
    private JABSRedisplayField txtPlant;
    
    /**
     * Treatment types taken from the parent table's rows; rebuilt on every call to
     * getInitialCollectionAvailable.
     */
    private ArrayList<TreatmentType> alreadyLinkedTreatments;
    
    
    public AvailableTreatmentsTypePerSubcontractor(int accessLevel, JABSTablePanel tablePanel)
    {
        super(accessLevel, tablePanel);
        
        // The titles are read from res, which is assigned only in createHeaderPanel, so that
        // method must already have run when these lines execute.
        setTitleForm(res.getString("titleTreatmentsPerSubcontractor"));
        setTitleAvailable(res.getString("titleAvailableTreatments"));
        setTitleSelected(res.getString("titleSelectedTreatments"));
        
        table.setSortingAllowed(false);
    }
       
    @SuppressWarnings("unchecked")
    @Override
    public ArrayList<TreatmentType> getInitialCollectionAvailable(){ 
        ArrayList<TreatmentType> allData = new ArrayList<>();
        // The parent must be a non-null Subcontractor, since its ID is read outside the try block.
        long subcontractorID = ((Subcontractor)getParentObject()).getID();
            
        try {
            allData = getAllExternalAvailableTreatments(subcontractorID);
            alreadyLinkedTreatments = new ArrayList<>();
            ArrayList<TreatmentType> data = new ArrayList<>();
            ArrayList<TreatmentsPerSubcontractor> alreadyLinkedTreatmentsPerSubcontractor = parentTablePanel.getTableModel().getDataArray();
            /*Prendo i trattamenti associati a quel subcontractor ma che non sono stati memorizzati sul db .*/
            for(TreatmentsPerSubcontractor linkedTreatmentPerSubcontractor: alreadyLinkedTreatmentsPerSubcontractor)
                alreadyLinkedTreatments.add(linkedTreatmentPerSubcontractor.getTreatmentType());           
            // For example, if the server offers A and B and the table holds B, only A passes this
            // loop.
            for(TreatmentType treatmentTypeAvailable : allData ){
                boolean alreadyLinked = false;
                for(TreatmentType treatmentTypeLinked : alreadyLinkedTreatments ){
                    if(treatmentTypeAvailable.equals(treatmentTypeLinked)){
                        alreadyLinked = true;
                        break;
                    }
                }
            
                if(!alreadyLinked){
                    data.add(treatmentTypeAvailable);
                }
            }
            /*Prendo i trattamenti già associati a quel subcontractor che rientrano dal popup.*/
            ArrayList<TreatmentsPerSubcontractor> initiatllyLinkedTreatmentsPerSubcontractor = getLinkedTreatmentsPerSubcontractor(((Subcontractor)getParentObject()).getID());
            ArrayList<TreatmentType> initiallyLinkedTreatmentType = new ArrayList<>();
            
            initiallyLinkedTreatmentType = initiatllyLinkedTreatmentsPerSubcontractor
                    .stream()
                    .map(tt->tt.getTreatmentType())
                    .collect(Collectors.toCollection(ArrayList::new));
            // Continuing the example, if the server links B and C, C is added back because it is
            // no longer in the table, giving A and C.
            for(TreatmentType treatment : initiallyLinkedTreatmentType ){
                if(!alreadyLinkedTreatments.contains(treatment))
                    data.add(treatment);
            }
                // Only reached when every step succeeded; after an exception the method returns
                // whatever allData held at that point.
                allData = data;
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }        
        
        return allData;
    }
    
    @Override
    public ArrayList<TreatmentType> getCollectionSelected() {
        List<TreatmentsPerSubcontractor> allTreatmentsType = parentTablePanel.getTableModel().getDataArray();
         // A missing data array yields an empty selection rather than an exception.
         if (allTreatmentsType == null) {
            return new ArrayList<>();
        }
        return allTreatmentsType
                .stream()
                .filter(e -> e.getDbFlag() != 'D')
                .map(e -> e.getTreatmentType())
                .collect(Collectors.toCollection(ArrayList::new));
        
    }
   
    @Override
    protected boolean saveSelectedItems() {
        // Skipping when nothing changed leaves the table and the subcontractor untouched.
        if (!isSomethingChanged()) {
            return true;
        }
        if(!validateSelectedValues()){
            return false;
        }
        ArrayList<TreatmentsPerSubcontractor> model2 = new ArrayList<>();
       try{
            // Each conversion calls selectedObject2TableObject, which queries the server once per
            // selected type.
            for (Iterator it = model1.getDataArray().iterator(); it.hasNext();) {
                PersistentObject tablePo = selectedObject2TableObject((PersistentObject)it.next());
                model2.add((TreatmentsPerSubcontractor)tablePo);
            }
            // The server's current links are fetched again here to find out which ones the new
            // selection drops.
            ArrayList<TreatmentsPerSubcontractor> alreadyLinkedTreatmentsPerSubcontractor = getLinkedTreatmentsPerSubcontractor(((Subcontractor)getParentObject()).getID());
            /*Sostituisco dei data gia presenti con quelli caricati dal popup salvandoli in data*/
            parentTablePanel.getTableModel().setDataArray(model2);
            /*cerco se sulla colonna al db sono stati eliminati e setto il flag a D*/
            ArrayList<TreatmentsPerSubcontractor> model3 = new ArrayList<>();
            // model3 starts as a copy of the new rows so the deletions can be appended without
            // touching the table's list.
            for(TreatmentsPerSubcontractor treatment : model2)
                model3.add(treatment);
            for(TreatmentsPerSubcontractor treatment : alreadyLinkedTreatmentsPerSubcontractor ){
                // Membership is checked with equals on TreatmentsPerSubcontractor; a server link
                // not found gets 'D' and is kept, so the subcontractor carries the deletion.
                if(!model3.contains(treatment)){
                    treatment.setDbFlag('D');
                    model3.add(treatment);
                }
            }
            ((Subcontractor)getParentObject()).setAllTreatmentsType(model3);
            // The parent presentation object is flagged as changed so that its own save persists
            // the list stored on the subcontractor.
            parentTablePanel.getParentPresentationObjectGeneric().setSomethingChanged(true);
            setSomethingChanged(false);
            return true;
        }catch(Exception tmce){
            ExceptionHandler.handle(tmce);
        } 
        // Reached only when building or storing the links threw; false tells the caller the save
        // did not complete.
        return false;   
    }

    @Override
    public PersistentObject selectedObject2TableObject(PersistentObject po) {
     TreatmentType treatmentType = (TreatmentType)po;
     TreatmentsPerSubcontractor treatmentPerSubcontractor = new TreatmentsPerSubcontractor();
     // The plant always comes from the current business unit, not from the subcontractor.
     treatmentPerSubcontractor.setPlant(ABSSettings.getCurrentBusinessUnit().getPlant());
     treatmentPerSubcontractor.setSubcontractor((Subcontractor)parentObject);
     treatmentPerSubcontractor.setTreatmentType(treatmentType);
     boolean exists = false;
     // The existing links are fetched from the server again for every converted item.
     ArrayList<TreatmentsPerSubcontractor> alreadyLinkedTreatmentsPerSubcontractor = getLinkedTreatmentsPerSubcontractor(treatmentPerSubcontractor.getSubcontractor().getID());
     for(TreatmentsPerSubcontractor treatment : alreadyLinkedTreatmentsPerSubcontractor ){
         // Matching is by treatment type; copying the found ID makes the new object stand for the
         // stored link, so it keeps no 'I' flag.
         if(treatment.getTreatmentType().equals(treatmentType)){
             exists = true;
             treatmentPerSubcontractor.setID(treatment.getID());
             break;
         }
     }
     // Only types without a server link are flagged 'I'.
     if(!exists)
            treatmentPerSubcontractor.setDbFlag('I');
     return treatmentPerSubcontractor;
    }

    @Override
    public void fillHeaderPanelControls() {
        Plant plant = ABSSettings.getCurrentBusinessUnit().getPlant(); 
        if(plant != null){
            // The per-language description decides only whether the name is shown; when it is
            // missing, an empty string appears next to the code.
            if(plant.getDescription(ABSSettings.getCurrentLanguage()) == null){
                txtPlant.setText(plant.getCode(),"");
            }else{
                txtPlant.setText(plant.getCode(),plant.getName());
            }
        }else{
            txtPlant.setText("");
        }       
    }

    /**
     * Creates, initializes and fills the content of the header panel. 
     * The concrete class will override this and will add the controls
     * it needs to the headerPanel
     */
    @Override
    protected void createHeaderPanel() {
        // Resources
         res = ABSResourceBundle.getBundle("Subcontractor_Res"); //NOI18N
        //Header
        headerPanel = new ABSGridBagPanel();
        
        lblPlant = new JLabel();
        lblPlant.setText(res.getString("lblPlant"));//NOI18N
        txtPlant = new JABSRedisplayField();
        txtPlant.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);
        lblPlant.setLabelFor(txtPlant);
        // Fill panel controls with data
        fillHeaderPanelControls();

        // Add header controls to header panel
        ((ABSGridBagPanel) headerPanel).addComponent(lblPlant, 1, 1);
        ((ABSGridBagPanel) headerPanel).addComponent(txtPlant, 1, 2);
    }
    
    /**
     * Returns null when the server throws ServerArchipelException, which is logged only; callers
     * iterate the result directly.
     */
    private ArrayList<TreatmentsPerSubcontractor> getLinkedTreatmentsPerSubcontractor(long subcontractorID)
    {
        ArrayList<TreatmentsPerSubcontractor> alreadyLinkedTreatmentsPerSubcontractor = null;
        try {
            List<TreatmentsPerSubcontractor> alreadyLinkedTreatmentsList = ProxyAppServer.getInstance().getProductMgr().getAllTreatmentsTypePerSubcontractor(subcontractorID);
            alreadyLinkedTreatmentsPerSubcontractor = alreadyLinkedTreatmentsList.stream().collect(Collectors.toCollection(ArrayList::new));
        } catch (ServerArchipelException e) {
            ExceptionHandler.handleWithLogOnly(e, "");
        }
        
        return alreadyLinkedTreatmentsPerSubcontractor;
    }
    
    /**
     * Same pattern: null on ServerArchipelException after logging, otherwise a list copy of what
     * the server returned.
     */
    private ArrayList<TreatmentType> getAllExternalAvailableTreatments(long subcontractorID)
    {
        ArrayList<TreatmentType> allData = null;
        
        try {
            List<TreatmentType> list = ProxyAppServer.getInstance().getProductMgr().getAllExternalAvailableTreatmentsType(subcontractorID);
            allData = list.stream().collect(Collectors.toCollection(ArrayList::new));
        } catch (ServerArchipelException e) {
            ExceptionHandler.handleWithLogOnly(e, "");
        }
        
        return allData;
    }
}
