package obvatia.forms.scan;

import obvatia.bl.DescriptionObject;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.product.TreatmentType;
import obvatia.forms.MainFrame;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.button.JABSAddButton;
import obvatia.swing.button.JABSCancelButton;
import obvatia.swing.button.JABSDownButton;
import obvatia.swing.button.JABSUpButton;
import obvatia.ts.TSSettings;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * A dialog for selection and/or creation of treatment batch job, ie "cleanroom batch", a terminology used in service scan application.
 * These treatment batch jobs has .Status = 0 (open).
 * Up to 5 batches can be displayed in the dialog, with using 'up' and 'down' buttons to scroll the list and for each batch that is to be displayed,a button should be created.
 * Buttons that have no batch to be displayed should be hidden.
 */
public class SelectTreatmentBatchJobDialog extends JDialog {

    /**
     * The dialog shows one page of this many batches, with one button per visible batch. Paging
     * moves by this many entries.
     */
    private static final int NUMBER_OF_BATCHES_SHOWN = 5;
    private ABSResourceBundle res;
    private ABSTreatmentBatchButton[] btnDataObject;

    private JABSUpButton btnUp;
    private JABSDownButton btnDown;
    private JABSCancelButton btnCancel;
    private JABSAddButton btnAdd;

    //Position of object on top of the screen
    private int startIndex;
    //Currently selected object (null if none is)
    private CleanroomBatch selectedObject;
    //Objects that need to be shown in panel, 5 at the same time, buttons need to be first enabled...
    private ArrayList<CleanroomBatch> dataObjects;

	/**
	 * Dialog to add a new treatment batch.
	 */
	private AddTreatmentBatchJobDialog addTreatmentTypeBatchDialog;
    /**
     * Constructor with default mainframe = MainFrame.getInstance()
     */
    public SelectTreatmentBatchJobDialog() {
        this(MainFrame.getInstance(), false);
    }
    
    /**
     * Constructor that accepts the parent container and whether the dialog is shown immediately
     * If showImediately is off, then dialog will not be shown
     * @param parent
     * @param showImediately 
     */
    public SelectTreatmentBatchJobDialog(Container parent, boolean showImediately) {
    	// The X button is handled by the window listener, which clears the shared last batch,
    	// so that no Register Treatment window follows, and then disposes the dialog.
    	setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        initialize(parent);
        setDataObjects();
        addListenersOnDialog(); 
        if (showImediately == true) {
        	setVisible(true);
        }
    }

    /**
     * Adds listener on dialog window 
     */
    private void addListenersOnDialog() {
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we) {
				// on X press, set the batch to null -> this will not start Register Treatment Window 
				LastTreatmentBatchContainer.getInstance().setBatch(null);
				dispose();
			}
		});
		
	}

	/**
     * Get all dataObjects, lower displaying ones, and enables/disables buttons up/down
     */
    private void setDataObjects() {
        //Get list of open (status = 0) cleanroom batchs of the current plant department
        SelectionCriteria sc = new SelectionCriteria();
        // Only open batches (status 0) of the current plant department are loaded. If loading
        // fails, dataObjects stays null and every batch button is hidden.
        sc.addCondition("plantDepartment", 1, ABSSettings.getCurrentPlantDepartment().getID(), 9);
        sc.addCondition("status", 1, 0, 9);        
        try {
            dataObjects = ProxyAppServer.getInstance().getScanMgr().getAllCleanroomBatches(sc);
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
        
        //below have to set on 5 for the below to work (this is hardcoded)
        startIndex = NUMBER_OF_BATCHES_SHOWN; 
        //Display First 5 dataObjects, and perform all logic regarding enabling/disabling buttons    
        navigateUpDown(true);
     }
        
    /**
     * Refreshes toolbar buttons uo and down, sets them enabled or not depending on data needed to be displayed
     */
    private void refreshToolbar() {
        // Worked example with 12 batches: index 0 enables Down because 0+5<12. Index 10 enables
        // only Up because 15 is not below 12.
        btnUp.setEnabled(startIndex > 0);
        btnDown.setEnabled((startIndex + NUMBER_OF_BATCHES_SHOWN) < dataObjects.size());
    }
    
	private void initialize(Container parent) {
		//get resources
		res = ABSResourceBundle.getBundle("Inscan_Res");
        setTitle(res.getString("titleSelectOrCreateBatch"));

		//Set abs logo
		ImageIcon iconlogo = ABSIconProvider.getInstance().getImageIcon(
				"/obvatia/icons/abslogo.png");
		setIconImage(iconlogo.getImage());
		
		dataObjects = null;
		startIndex = 0;
		
                //Create butons
                btnDataObject = new ABSTreatmentBatchButton[NUMBER_OF_BATCHES_SHOWN];
                for (int i=0; i < NUMBER_OF_BATCHES_SHOWN; i++) {
                    btnDataObject[i] = new ABSTreatmentBatchButton(this,null);
                    btnDataObject[i].setFont(TSSettings.BUTTON_BIG_FONT);
                    btnDataObject[i].setFocusPainted(false);
                    btnDataObject[i].setPreferredSize(new Dimension(300, 45));
                    btnDataObject[i].addActionListener ((ev) -> {
		                                // The chosen batch is published through
		                                // LastTreatmentBatchContainer before the dialog closes, so
		                                // other classes can pick it up.
		                                selectedObject = ((ABSTreatmentBatchButton)ev.getSource()).getDataObject();
		                              //set selected object in LastTreatmentBatch container to later reuse it from other classes 
		                                LastTreatmentBatchContainer.getInstance().setBatch(selectedObject);
		                        		dispose();
								});
                }
                
                //Other buttons
                btnUp = new JABSUpButton();
                btnUp.addActionListener ( ev -> navigateUpDown(true) );
                btnDown = new JABSDownButton();
                btnDown.addActionListener ( ev -> navigateUpDown(false) );
                btnCancel = new JABSCancelButton();
                // Cancel clears both the local selection and the shared batch, so no batch is
                // carried forward.
                btnCancel.addActionListener( ev -> {
                            selectedObject = null; 
                            LastTreatmentBatchContainer.getInstance().setBatch(null);
                            
                            dispose();
                			} ); 
                btnAdd = new JABSAddButton();
                // This dialog is disposed before the add dialog is opened.
                btnAdd.addActionListener( ev -> {dispose(); 
                									openAddTreatmentTypeBatchDialog(); } );
                
                //Panel which buttons panel, and icon panel added on
                JPanel panelData = new JPanel(new GridLayout(NUMBER_OF_BATCHES_SHOWN,1));
                for (int i=0; i < NUMBER_OF_BATCHES_SHOWN; i++) {
                    panelData.add(btnDataObject[i]);
                }

                JPanel panelButtons = new JPanel(new GridLayout(6,1));
                panelButtons.add(btnUp);
                panelButtons.add(Box.createVerticalBox());
                panelButtons.add(btnCancel);
                panelButtons.add(btnAdd);
                panelButtons.add(Box.createVerticalBox());
                panelButtons.add(btnDown);

                //Align them
		getContentPane().setLayout(new BorderLayout());
                getContentPane().add(panelData, BorderLayout.CENTER);
                getContentPane().add(panelButtons, BorderLayout.EAST);
                
                //Set window on TopFrame, on center 
                setModal(true);
                setSize(800, 600);
                setLocationRelativeTo(parent);
	}

      /**
       * Moves startIndex up/down
       * @param up 
       */
        protected void navigateUpDown(boolean up) {
            
            // With no batches, all batch buttons are hidden and both paging buttons are disabled.
            if (dataObjects==null || dataObjects.isEmpty()){
                //If no data objects (there none of treatment types active and none of batches)
                for (int i=0; i < NUMBER_OF_BATCHES_SHOWN; i++) {
                    btnDataObject[i].setVisible(false);
                }
                btnUp.setEnabled(false);
                btnDown.setEnabled(false);
                return;
            }
            
            //if no change in startIndex can be done (because of up) then return
            if (up){
                startIndex -= NUMBER_OF_BATCHES_SHOWN;
            }else{
                startIndex += NUMBER_OF_BATCHES_SHOWN;
            }
            // When the new start is past the end of the list, the buttons keep their previous
            // page. startIndex still holds the moved value.
            if (dataObjects.size() <= startIndex){
                return;
            }
            
            //for each object to be displayed into buttons of panel
            SimpleDateFormat sm = new SimpleDateFormat("dd-MM-yyyy");
            // Slots past the end of the list are hidden. For example, 7 batches on the page
            // starting at 5 show 2 buttons and hide 3.
            for (int i=0; i < NUMBER_OF_BATCHES_SHOWN; i++) {
                if (dataObjects.size() > (startIndex + i)){
                	CleanroomBatch obj = dataObjects.get(startIndex+i);

                    // The button text is HTML so the <br /> tags split the number, the creation
                    // date and the description onto separate lines.
                    String text = String.valueOf(obj.getCleanRoomBatchNumber()) + " <br /> " + sm.format(obj.getCreationDate());
                    //add more text if treatment type exists
                    TreatmentType tt = obj.getTreatmentType();
                    if (tt != null){
                    	String description = null; 
                    	
            			// The description in the current language is preferred. The treatment
            			// type's own description is used when none exists for that language.
            			DescriptionObject descriptionObject = tt.getDescription(ABSSettings.getCurrentLanguage());
            			
            			if (descriptionObject != null && descriptionObject.getDescription() != null)
            				description = descriptionObject.getDescription();
            			
            			//if description for given class is null, then get it from containing object 
            			if (description == null)
            				description = tt.getDescription();                  	
                    	
                    	if (description != null) {
                            text = text + " <br /> "+ description;
                    	}
                    }
                    text = "<html><center>" + text + "</center></html>";
                    
                    //set text on button, and button data object
                    btnDataObject[i].setText(text);
                    btnDataObject[i].setDataObject(obj);
                    btnDataObject[i].setVisible(true);
                }
                else{
                    //for last panel, maybe objects are less then number of buttons
                    btnDataObject[i].setVisible(false);
                }
            }
            
            //refresh toolbar (maybe another went to full/empty and buttons needs to be disabled/enabled)
            refreshToolbar();
        }
        
        /**
         * Opens dialog for addition of new batch
         */
        private void openAddTreatmentTypeBatchDialog() {
    		// dispose an earlier instance of addTreatmentBatchDialog
    		if (addTreatmentTypeBatchDialog != null) {
    			addTreatmentTypeBatchDialog.dispose();
    			addTreatmentTypeBatchDialog = null;
    		}

    		// instantiate and display addTreatmentBatchDialog
    		addTreatmentTypeBatchDialog = new AddTreatmentBatchJobDialog(this);

        }
        
        /**
         * Returns -999 when no batch has been selected, for example after Cancel.
         */
        public long currentSelectedBatchNumber(){
            if (selectedObject!=null){
                return selectedObject.getCleanRoomBatchNumber();
            }
            return -999; 
        }
	}
