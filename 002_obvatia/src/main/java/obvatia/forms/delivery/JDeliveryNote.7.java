package obvatia.forms.delivery;
import obvatia.forms.customer.DeliveryPointComboBox;
import obvatia.forms.customer.DepartmentComboBox;
import obvatia.forms.customer.DistributionPointComboBox;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.forms.customer.TransportArticleComboBox;
import obvatia.forms.garment.ReasonCodeComboBox;
import obvatia.forms.plant.BusinessUnitComboBox;
import obvatia.forms.plant.JABSEmployeeSearchField;
import obvatia.scan.IScanListener;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSExternalField;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.button.JABSButton;
import obvatia.util.ABSProcessListener;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.event.ActionListener;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class JDeliveryNote  extends JABSPresentationObject 
                    implements ActionListener, 
                               IScanListener,
                               ABSProcessListener {

    private ABSGridBagPanel firstScreen;
    
    JPanel    noteNrPanel;
    private JLabel lblNoteNumber;
    public JABSCustomerSearchField srfCustomer;
    JLabel lblRoute;

    private RouteComboBox cmbRoute ;
    private JLabel lblDepartment;
    private DepartmentComboBox cmbDepartment;
    private JLabel lblOccupation;
    private JABSRedisplayField txtOccupation;

    private JLabel lblDistributionPoint ;
    public DistributionPointComboBox cmbDistributionPoint;
    private JLabel lblDeliveryPoint;
    private DeliveryPointComboBox cmbDeliveryPoint;
    public TransportArticleComboBox cmbTransportArticle;

    JLabel lblDeliveryDate;
   
    JPanel    datePanel;

    JLabel       lblRemark;
    protected JABSStringTextField txtRemark;
    private JABSExternalField   efRemark;

    JLabel lblPNRemark;
    protected JABSStringTextField txtPNRemark;
    private JABSExternalField efPNRemark;

    
    JABSFaddingLabel  titleContainerCompl;
    
    private JLabel lblScannedIn;
    private JLabel lblScannedOut;
    private JLabel lblDifference;
    private  MyJABSRedisplayField   txtScannedIn;
    private  MyJABSRedisplayField   txtScannedOut;
    private  MyJABSRedisplayField   txtDifference;

    JLabel lblEmployee;
    private JABSEmployeeSearchField srfEmployee;
    
    public JABSButton btnNextNote;
    public JABSButton btnShowContainers;

    JABSFaddingLabel  titleShipTo;
    
    private JLabel lblCustomer;
    
 
    private JLabel lblParcelNumber;
    private JABSStringTextField txtParcelNumber;

    
    protected DeliveryNoteOutstandingVariationsTable deliveryVarNoteLinesTable;
    
    private boolean recordWeight;
    private boolean recordEmployee;
    
    boolean containerRecording ;
    
    
   
    public PackingNoteContainerTable weightsTable;
    
    
    private JLabel lblFreeOfChargeReason;
    private ReasonCodeComboBox cmbFreeOfChargeReason;
    
    boolean containerCompletnessModule;

   
    int isExtendedRemark;
    
    JPanel signedPanel;
    private JABSCheckBox cbSigned;


    private boolean showDelVar;

    private boolean hasInternalCalc;
    
    JABSFaddingLabel  titleDelivery;
    JLabel lblDeliveryIn  ;

    protected JABSFaddingLabel  lblBUSelection;
    protected JABSFaddingLabel  lblNote;
    private JLabel      lblInternal;   
    private BusinessUnitComboBox cmbBusinessUnitInternal;
    private JLabel        lblProcessing;
    private BusinessUnitComboBox cmbBusinessUnit;


	private boolean signed;

	private boolean donotInitializeFirstScreen ;

	private boolean hasTradeModule;
       
 

    /**
    * Lays out the components of the first screen.
    */                
    private void jbInitFirstScreen() {

       int idx = 1;

       if (hasInternalCalc ) {
           firstScreen.addFilledComponent(lblBUSelection, idx++, 1, 10, 1, 
                   GridBagConstraints.HORIZONTAL);

           firstScreen.addComponent(lblProcessing,idx,1);
           firstScreen.addFilledComponent(cmbBusinessUnit,idx,2, 1, 1, 
                         GridBagConstraints.HORIZONTAL);

           firstScreen.addAnchoredComponent(lblInternal,idx,3,1,1,GridBagConstraints.EAST);
           firstScreen.addFilledComponent(cmbBusinessUnitInternal,idx,4, 1, 1, 
                   GridBagConstraints.HORIZONTAL);
           
       }
       // Advanced whether or not the business-unit row was added, so that row index stays reserved
       // and every later row sits at the same grid position in both modes.
       idx++;
       firstScreen.addFilledComponent(lblNote, idx++, 1, 10, 1, GridBagConstraints.HORIZONTAL);
 

       firstScreen.addComponent(lblNoteNumber,idx,1);

       firstScreen.addComponent(noteNrPanel,idx,2);
       
       firstScreen.addComponent(btnNextNote,idx,4);
     
       idx++;
 
       firstScreen.addFilledComponent(titleShipTo, idx++, 1, 10, 1, GridBagConstraints.HORIZONTAL);
 
       firstScreen.addComponent(lblCustomer,idx,1);
       firstScreen.addFilledComponent(srfCustomer,idx,2,1,1,GridBagConstraints.HORIZONTAL);
  
       // Department and distribution point go one and two rows below the customer without
       // advancing idx, so they share rows with the delivery point, occupation and free-of-charge
       // reason placed in column 3/4 below.
       firstScreen.addComponent(lblDepartment  ,idx + 1 ,1);
       firstScreen.addFilledComponent(cmbDepartment,idx + 1,2,1,1,GridBagConstraints.HORIZONTAL);
    
       firstScreen.addComponent(lblDistributionPoint  ,idx + 2 ,1);
       firstScreen.addFilledComponent(cmbDistributionPoint,idx + 2,2,1,1,GridBagConstraints.HORIZONTAL);

       firstScreen.addAnchoredComponent(lblDeliveryPoint ,idx ,3,1,1,GridBagConstraints.EAST);
       firstScreen.addFilledComponent(cmbDeliveryPoint,idx,4,1,1,GridBagConstraints.HORIZONTAL);
    
       
      
       // Placed four rows below the customer row, in the slot the later title and signed-panel
       // rows skip over; for example with the customer on row 5 this lands on row 9.
       firstScreen.addComponent(lblDeliveryIn,idx+4,1);
       firstScreen.addComponent(cmbTransportArticle,idx+4,2);
       
       // The next two increments move the column 3/4 items onto the department row and then the
       // distribution point row.
       idx++;    

       firstScreen.addAnchoredComponent(lblOccupation,idx,3,1,1,GridBagConstraints.EAST);
       firstScreen.addComponent(txtOccupation,idx,4);
       idx++;   
       firstScreen.addComponent(lblFreeOfChargeReason,idx,3);
       firstScreen.addComponent(cmbFreeOfChargeReason,idx,4);
       
       idx++;
       
  // dates
      firstScreen.addFilledComponent(titleDelivery, idx++, 1, 10, 1, GridBagConstraints.HORIZONTAL);
      
	  // The signed panel shares its row with the delivery title, which spans columns 1 to 10, so
	  // the two overlap in column 4.
	  firstScreen.addAnchoredComponent(signedPanel, idx, 4, 1, 1, GridBagConstraints.WEST);

      idx++;    
      
       firstScreen.addComponent(lblDeliveryDate,idx,1);
       firstScreen.addComponent(datePanel,idx,2);
       
       firstScreen.addAnchoredComponent(lblRoute,idx,3,1,1,GridBagConstraints.EAST);
       firstScreen.addComponent(cmbRoute,idx,4);
       
       idx++;
       // The parcel-number row only exists with the trade module; without it the remark row moves
       // up one.
       if (hasTradeModule){
           
           firstScreen.addAnchoredComponent(lblParcelNumber,idx,3,1,1,GridBagConstraints.EAST);
           firstScreen.addComponent(txtParcelNumber,idx, 4);
           idx++;
       }
       
       firstScreen.addComponent(lblRemark,idx,1);
       // A value of zero selects the plain text field; any other value selects the external field,
       // and the same rule applies to the PN remark below.
       if (isExtendedRemark == 0) firstScreen.addFilledComponent(txtRemark, idx, 2, 9, 1, GridBagConstraints.HORIZONTAL);
       else                       firstScreen.addFilledComponent(efRemark, idx, 2, 9, 1, GridBagConstraints.HORIZONTAL);
       idx++;
    
           firstScreen.addComponent(lblPNRemark,idx,1);
           if (isExtendedRemark == 0) firstScreen.addFilledComponent(txtPNRemark, idx, 2, 9, 1, GridBagConstraints.HORIZONTAL);
           else firstScreen.addFilledComponent(efPNRemark, idx, 2, 9, 1, GridBagConstraints.HORIZONTAL);
           idx++;

       
       if (recordEmployee) {

           firstScreen.addComponent(lblEmployee,idx,1);
           firstScreen.addFilledComponent(srfEmployee,idx++,2, 9, 1, GridBagConstraints.HORIZONTAL);
       }
       
       if (showDelVar) { 

           // The variations table takes precedence: when it is shown, the weights table is never
           // added, even if container or weight recording is on.
           firstScreen.addFilledComponent(deliveryVarNoteLinesTable,idx++,1, 10, 3, 1);
       }
       else if (!showDelVar && (containerRecording || recordWeight) && !donotInitializeFirstScreen)   
            firstScreen.addFilledComponent(weightsTable,idx++,1,10,2,1);
       
        
       // Two spare rows are left after the table area, and a third is added before the
       // completeness block.
       idx++;
       idx++;
       // The completeness block appears only when both the module and container recording are
       // enabled.
       if (containerCompletnessModule && containerRecording) {
           idx++ ;  
           
           // The scanned-in, scanned-out and difference fields share one flow panel, so they stay
           // on one line instead of taking grid columns.
           JPanel containerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
           
           firstScreen.addFilledComponent(titleContainerCompl,idx++, 1, 10, 1, GridBagConstraints.HORIZONTAL);
           
           containerPanel.add(lblScannedIn);
           containerPanel.add(txtScannedIn);           
           containerPanel.add(lblScannedOut);
           containerPanel.add(txtScannedOut);           
           containerPanel.add(lblDifference);
           containerPanel.add(txtDifference);           
           
           containerPanel.add(btnShowContainers);
           
           firstScreen.addFilledComponent(containerPanel,idx++,1,10,1,GridBagConstraints.HORIZONTAL);
       }

        
    }
    
    /**
    * Handles a change of the signed check box.
    */      
    private void actionSigned() {
    	// The signed-action flag is set before the check box state is read into signed.
    	setSignedAction(true);
    	signed = cbSigned.isSelected();
    	// Inside a DeliveryNoteForm the save button is shown and enabled directly; in any other
    	// parent, or with no parent, only the changed flag is raised.
    	if (getParentDataEntryForm() != null && 
    		getParentDataEntryForm() instanceof DeliveryNoteForm) {
    		// De knop Opslaan moet worden geactiveerd!!!!
    		 ((DeliveryNoteForm)getParentDataEntryForm()).btnSave.setVisible(true);
   		     ((DeliveryNoteForm)getParentDataEntryForm()).btnSave.setEnabled(true);
    	} else {
    		setSomethingChanged(true);
    	}
    }

    
    /**
    * Handles a change of the parcel number.
    */    
    private void actionParcelModified() {
    	// This follows the same pattern as the signed handler. The flag is set first, then either
    	// the parent form's save button is enabled or the changed flag is raised.
    	setParcelChangedAction(true);
    	if (getParentDataEntryForm() != null && 
        		getParentDataEntryForm() instanceof DeliveryNoteForm) {
        	// De knop Opslaan moet worden geactiveerd!!!!
        	 ((DeliveryNoteForm)getParentDataEntryForm()).btnSave.setVisible(true);
       		 ((DeliveryNoteForm)getParentDataEntryForm()).btnSave.setEnabled(true);
        } else {
        	setSomethingChanged(true);
        }
    }

}
