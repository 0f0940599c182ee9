package obvatia.forms.customer;
import obvatia.bl.customer.Day;
import obvatia.forms.GenericAddressPanel;
import obvatia.forms.delivery.DeliverySchemesPerStopTable;
import obvatia.forms.garment.DeliveryTermComboBox;
import obvatia.forms.plant.FormLayoutComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSSpinField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.button.JABSButton;
import obvatia.util.ExceptionHandler;
import java.awt.Dimension;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.HashMap;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.event.TableModelEvent;

public class JCustomer extends JCustomerAction implements ICustomerComponentNames {
   
    /**
     * Builds every component of the delivery tab. Several later steps rely on earlier ones: the
     * day list must be loaded before the day labels are set, and settingDeliveryDays must be read
     * before the per-day fields are built.
     */
    protected void initializeTabDelivery() {		
        lblOwnedContainer = new javax.swing.JLabel();
        lblOwnedContainer.setText(res.getString("lblOwnedContainer_Text"));
        btnContainerRecording = new JABSButton();
        btnContainerRecording.setText(res.getString("btnContainerRecording"));
        btnContainerRecording.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                actionOpenDialogContainerRecording();
            }
        });
        
        // The flag is reset to false before the lookup, so a failed module query leaves it off
        // rather than holding a value from an earlier call.
        useModuleKnt = false;
            try {
                useModuleKnt = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "KNT");
            } catch (Exception e) {
                ExceptionHandler.handle(e);
            }
        
        useKntCompletness = false;
            try {
                useKntCompletness = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "KNTCOMPLETENESS");
            } catch (Exception e) {
                ExceptionHandler.handle(e);
            }
        
        // Entry 8 of comboFixedInfo holds the layout lists keyed by note type ("DN" for delivery
        // notes, "CN" for consignment notes). When it is null, both layout combos get null model
        // data.
        HashMap map = (HashMap)comboFixedInfo.get(8);
        //Delivery note layout
        lblDeliveryNoteLayout = new JLabel();
        lblDeliveryNoteLayout.setText(res.getString("lblLayout"));
        cmbDeliveryNoteLayout = FormLayoutComboBox.createComboBox();
        cmbDeliveryNoteLayout.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        lblDeliveryNoteLayout.setLabelFor(cmbDeliveryNoteLayout);
        cmbDeliveryNoteLayout.setModelData(map==null?null:(ArrayList)map.get("DN"));
        //+++ <usePWB>
		boolean hasBKLBASIS = false;
		// A failed query for BKLBASIS or WISBASIS is only logged, and the flag stays false. That
		// makes hasOnlyPWB more likely to be true, which hides the delivery note layout.
		try{
			hasBKLBASIS = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),"BKLBASIS");
		}catch(Exception e){
			ExceptionHandler.handleWithLogOnly(e, "");
		}
		boolean hasWISBASIS = false;
		try{
			hasWISBASIS = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),"WISBASIS");
		}catch(Exception e){
			ExceptionHandler.handleWithLogOnly(e, "");
		}	
		// A failure here goes through the full handler, and usePWB keeps whatever value it held
		// before this method ran.
		try {
			usePWB = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "PWBBASIS");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		// the delivery note layout is hidden when PWB is the only one of these modules
		boolean hasOnlyPWB = usePWB && !hasBKLBASIS && !hasWISBASIS;
		cmbDeliveryNoteLayout.setVisible(!hasOnlyPWB);
		// The layout is required only while it is visible. A hidden combo must not block saving
		// with a not-null check.
		cmbDeliveryNoteLayout.setNotNull(!hasOnlyPWB);
		lblDeliveryNoteLayout.setVisible(!hasOnlyPWB);
		//--- </usePWB>
         
        cbSuppressPrintingDelNotes = new JABSCheckBox();
        cbSuppressPrintingDelNotes.setText(res.getString("cbSuppressPrintingDelNote"));
        
        cbSuppressColDelNoteLinen = new JABSCheckBox();
        cbSuppressColDelNoteLinen.setText(res.getString("cbSuppressColDelNoteLinen"));
        
        //Consignment note layout
        lblConsignmentNoteLayout = new JLabel();
        lblConsignmentNoteLayout.setText(res.getString("lblLayout"));
        cmbConsignmentNoteLayout = FormLayoutComboBox.createComboBox();
        cmbConsignmentNoteLayout.setNotNull(false);
        cmbConsignmentNoteLayout.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        lblConsignmentNoteLayout.setLabelFor(cmbConsignmentNoteLayout);
        cmbConsignmentNoteLayout.setModelData(map==null?null:(ArrayList)map.get("CN"));
		
        cbConsignmentNote = new JABSCheckBox();
        cbConsignmentNote.setText(res.getString("cbPrintOn"));
        cbConsignmentNote.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                actionConsignmentNote();
            }
        });
        
        // When the level moves away from 1, the contact person is cleared and e-mailing is
        // switched off. Clearing the contact person also fires that combo's own listener, which
        // disables the e-mail box again.
        cmbConsignmentNoteLevel = (new JCustomerInner.ConsignmentNoteLevelRBBtnGroup()).createComboBox();
        cmbConsignmentNoteLevel.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        cmbConsignmentNoteLevel.getAccessibleContext().setAccessibleName(cbConsignmentNote.getText());
        cmbConsignmentNoteLevel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // the contact person is only selectable on level 1
                cmbConsignmentContactPerson.setEnabled(cmbConsignmentNoteLevel.getSelectedOption()==1);
                if (cmbConsignmentNoteLevel.getSelectedOption()!=1) {
                    // cmbConsignmentContactPerson and cbConsignmentNoteToEmail are created further
                    // down in this method. The listener is only safe because it runs after the
                    // method has finished.
                    cmbConsignmentContactPerson.setSelectedNullItem();
                    cmbConsignmentContactPerson.setEnabled(false);
                    cbConsignmentNoteToEmail.setSelected(false);
                    cbConsignmentNoteToEmail.setEnabled(false);
                }
            }
        });
        
        titleConsignmentNote = new JABSFaddingLabel();
        titleConsignmentNote.setText(res.getString("titleConsignmentNote"));
                
        lblLevel = new JLabel();
        lblLevel.setText(res.getString("lblLevel"));
        
        btnNonBusinessDays = new JButton();
        btnNonBusinessDays.setText(res.getString("btnNonBusinessDays_Text"));
        btnNonBusinessDays.addActionListener(
            new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    actionNonBusinessDays();
                }
            }
        );
        
        btnDeliveryPoints = new JABSButton();
        btnDeliveryPoints.setText(res.getString("btnDeliveryPoints_Text"));
        btnDeliveryPoints.addActionListener(
            new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    actionDeliveryPoints();
                }
            }
        );
        btnDeliveryEfficiencyCheck = new JABSButton();
        btnDeliveryEfficiencyCheck.setText(res.getString("btnDeliveryEfficiencyCheck_Text"));
        btnDeliveryEfficiencyCheck.addActionListener(
            new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    actionDeliveryEfficiencyCheck();
                }
            }
        );
        
        // delivery address
        deliveryAddressPanel = new GenericAddressPanel(ABSSettings.getCurrentBusinessUnit().getPlant().getCountry());
            // The zip code is saved when the field gains focus, so fillDefaultPostalInfo can
            // compare it with the new value when focus is lost.
            deliveryAddressPanel.txtZipCode.addFocusListener(new FocusAdapter(){
                public void focusGained(FocusEvent e) {
                    saveLastZipcode=deliveryAddressPanel.txtZipCode.getText();
                }
                public void focusLost(FocusEvent e) {
                    fillDefaultPostalInfo(deliveryAddressPanel, saveLastZipcode);
                }
            });
        
        titleDeliveryAt = new JABSFaddingLabel();
        titleDeliveryAt.setText(res.getString("titleDeliveryAt_Text"));
        
        titleDeliveryDocuments = new JABSFaddingLabel();
        titleDeliveryDocuments.setText(res.getString("titleDeliveryDocuments_Text"));
        
        titleDeliveryOn = new JABSFaddingLabel();
        titleDeliveryOn.setText(res.getString("titleDeliveryOn_Text"));        
        
        titleDeliveryDeviations = new JABSFaddingLabel();
        titleDeliveryDeviations.setText(res.getString("titleDeliverySettings_Text"));   
        
        lblCorrection = new JLabel();
        lblCorrection.setText(res.getString("lblCorrection_Text"));
        
        cbShortages = new JABSCheckBox();
        cbShortages.setText(res.getString("cbShortages_Text"));
        
        cbOverDeliveries = new JABSCheckBox();
        cbOverDeliveries.setText(res.getString("cbOverDeliveries_Text"));
        
	cbPasserByCustomer = new JABSCheckBox();
	cbPasserByCustomer.setText(res.getString("cbPasserByCustomer"));
        
        cbSignatureRequired = new JABSCheckBox();
        cbSignatureRequired.setText(res.getString("cbSignatureRequired"));
        
        cbOnSiteSoilScan = new JABSCheckBox();
        cbOnSiteSoilScan.setText(res.getString("cbOnSiteSoilScan"));
        
        // Starts as an empty list. If the server call fails, days stays empty, and the day lookups
        // below fall back to the resource texts.
        days = new ArrayList();
        try {
            days = ProxyAppServer.getInstance().getCustomerMgr().genericGetAll(null, Day.class);
        	// settingDeliveryDays is read in the same try block as days. If genericGetAll throws,
        	// this setting is not read at all, so the per-day field arrays below are not built.
        	settingDeliveryDays  = ProxyAppServer.getInstance().getBooleanSettingValue ("DELIVERYDAYS_US");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
              
        // Every change to the scheme table recalculates the visit frequency and refreshes the
        // per-stop table from customer. The per-stop table is assigned after this one, so a change
        // event fired before that assignment would hit a null field.
        deliverySchemesTable = new CustomerDeliverySchemeTable(this) {
            public void tableChanged(TableModelEvent e) {
                super.tableChanged(e);
                calculateVisitFrequency();
                deliverySchemesPerStopTable.setDeliverySchemesChange(true);
                deliverySchemesPerStopTable.populate(customer);
            }
            
            // The table uses the same day list that was loaded above.
            protected ArrayList getAllDays() {
                return days;
            }
        };
        deliverySchemesTable.setPreferredSize(new Dimension(300, 200));
        
        deliverySchemesPerStopTable = new DeliverySchemesPerStopTable(this, true, true);
        lblVisitOn = new javax.swing.JLabel();
        lblVisitOn.setText(res.getString("lblVisitOn_Text"));
        cbDeliveryDays = new JABSCheckBox[7];
        // Seven checkboxes, indexed 0 to 6 in the order of the day list. The fallback resource
        // keys run lblDay1 to lblDay7.
        for(int i=0; i<7; i++){
            cbDeliveryDays[i] = new JABSCheckBox();
            try {            		
            	// Only a NullPointerException falls back to the resource text, for example a day
            	// with no code in the current language. A day list with fewer than seven entries
            	// throws IndexOutOfBoundsException instead, and that exception is not caught here.
            	cbDeliveryDays[i].setText(((Day)days.get(i)).getCode(ABSSettings.getCurrentLanguage()).getDescription());
   			} catch (NullPointerException e) {
   				cbDeliveryDays[i].setText(res.getString("lblDay"+(i+1)));
   			}
        }
        
        lblPriority = new javax.swing.JLabel();
        lblPriority.setText(res.getString("lblPriority_Text"));
        
        txtPriority = new JABSRedisplayField();
        txtPriority.setPreferredSize(ABSGridBagPanel.TINY_2_FIELD);
            
        // lblDeliveryDay, lblDeliveryDayEvery, txtDeliveryDay and groupDeliveryDay are created
        // only when the DELIVERYDAYS_US setting is on. Otherwise they are left unassigned by this
        // method, so any code using them must check the same setting.
        if(settingDeliveryDays){
        
        lblDeliveryDay = new JLabel[7];
         
        for(int i =0; i < 7; i++){
        	lblDeliveryDay[i] = new JLabel();
         	lblDeliveryDay[i].setPreferredSize(new java.awt.Dimension(20, 19));
        }
        
        for(int i =0; i < 7; i++){
        	try {	 
           		lblDeliveryDay[i].setText(((Day)days.get(i)).getCode(ABSSettings.getCurrentLanguage()).getDescription());	
      		} catch (NullPointerException e) {
      			lblDeliveryDay[i].setText(res.getString("lblDay"+(i+1)));
        	}
        }
        
        lblDeliveryDayEvery = new JLabel[7];
        
        for(int i =0; i < 7; i++){
        	lblDeliveryDayEvery[i] = new JLabel();
        	lblDeliveryDayEvery[i].setPreferredSize(new java.awt.Dimension(20, 19));
        }
        for(int i =0; i < 7; i++){
        	try {	            		
        		lblDeliveryDayEvery[i].setText(((Day)days.get(i)).getCode(ABSSettings.getCurrentLanguage()).getDescription());	            		
    			} catch (NullPointerException e) {
    				lblDeliveryDayEvery[i].setText(res.getString("lblDay"+(i+1)));
        		}
        	}
        
        txtDeliveryDay = new JABSStringTextField[7];
            
        for(int i =0; i < 7; i++){
        	txtDeliveryDay[i] = initDeliveryTextField();
        }
        
        // The group is built from all seven delivery day fields, so the fields must already exist
        // at this point.
        groupDeliveryDay = new JCustomerInner.GroupComponents(this, txtDeliveryDay);
      }
        
        lblVisitEvery1 = new JLabel();
        lblVisitEvery1.setText(res.getString("lblVisitEvery1_Text"));
        
        // One visit frequency field for each weekday.
        txtVisitFreq = new JABSRedisplayField[7];
        for (int i = 0; i < 7; i++) {
        	txtVisitFreq[i] = new JABSRedisplayField();
        	txtVisitFreq[i].setPreferredSize(ABSGridBagPanel.TINY_2_FIELD);
        }
        
        lblVisitEvery2 = new JLabel();
        // This deliberately uses the same resource key as lblVisitEvery1, so both labels show the
        // same text. lblWeeks2 shares its key with lblWeeks1 in the same way.
        lblVisitEvery2.setText(res.getString("lblVisitEvery1_Text"));
                
        txtVisitEvery = new JABSRedisplayField();
        txtVisitEvery.setPreferredSize(ABSGridBagPanel.TINY_2_FIELD);
        
        lblWeeks1 = new JLabel();
        lblWeeks1.setText(res.getString("lblWeeks1_Text"));
        
        lblWeeks2 = new JLabel();
        lblWeeks2.setText(res.getString("lblWeeks1_Text"));
        
        lblVisitMask = new javax.swing.JLabel();
        lblVisitMask.setText(res.getString("lblVisitMask_Text"));
        
        // The visit mask is shown as four separate fields.
        txtVisitMask = new JABSRedisplayField[4];
        for (int i=0; i<4; i++) {
            txtVisitMask[i] = new JABSRedisplayField();
            txtVisitMask[i].setPreferredSize(ABSGridBagPanel.TINY_3_FIELD);
        }
        
        lblPhasedDeliverySN = new JLabel(res.getString("lblPhasedDeliverySN"));
        
        cmbPhasedDeliverySN  = (new PhasedDeliverySNComboBoxModel()).createComboBox();
        
        lblPhasedDeliverySN.setLabelFor(cmbPhasedDeliverySN);
        
        titleDeliveryPoints = new JABSFaddingLabel();
        titleDeliveryPoints.setText(res.getString("titleDeliveryPoints_Text"));
                
        btnRouteDescription = new JABSButton();
        btnRouteDescription.setText(res.getString("btnRouteDescription_Text"));
        btnRouteDescription.addActionListener (
            new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    actionRouteDescription();
                }
            }
        );
        
        lblBundles = new javax.swing.JLabel();
        lblBundles.setText(res.getString("lblBundles"));
        
        cbUsesBundles = new JABSCheckBox();
        cbUsesBundles.setText(res.getString("cbUsesBundles_Text"));
        
        cbBulkDelivery = new JABSCheckBox();
        cbBulkDelivery.setText(res.getString("cbBulkDelivery"));
        cbBulkDelivery.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // The bulk delivery change action runs only when the box is unchecked. Checking
                // the box triggers no action.
                if (!cbBulkDelivery.isSelected())
                	actionBulkDeliveryChange();
            }
        });
        
        // cbAllocationMethod exists only when hasBudgetControlReallocate is set. Code that uses it
        // must apply the same check.
        if (hasBudgetControlReallocate) {
        	cbAllocationMethod = new JABSCheckBox();
        	cbAllocationMethod.setText(res.getString("cbAllocationMethod_Text"));
        }
        
        cbPrintPackingNoteForBulk = new JABSCheckBox();
        cbPrintPackingNoteForBulk.setText(res.getString("cbDelNoteForBulkPutupItems"));
        cbPrintPackingNoteForBulk.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				actionDelNoteForBulkPutUpItems();
			}
		});
        
        lblCopies = new JLabel();
        lblCopies.setText(res.getString("lblCopies"));
        
        sfCopies = new JABSSpinField();
        // The number of copies is limited to 0 through 9 and cannot be left empty.
        sfCopies.setMinMaxValues(0, 9);
        sfCopies.setNotNull(true);
        sfCopies.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
        sfCopies.getAccessibleContext().setAccessibleName(lblCopies.getText());
        
        cbDeliveryNotePrices = new JABSCheckBox();
        cbDeliveryNotePrices.setText(res.getString("cbDeliveryNotePrices"));
        lblConsignmentContactPerson = new JLabel();
        lblConsignmentContactPerson.setText(res.getString("lblConsignmentContactPerson"));
        cmbConsignmentContactPerson = ContactPersonComboBox.createComboBox();
        cmbConsignmentContactPerson.setOptimiseCombo(false);        
        cmbConsignmentContactPerson.setHighlightUnavailableObject(true);
        cmbConsignmentContactPerson.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        cmbConsignmentContactPerson.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // E-mailing the consignment note is possible only when a contact person is
                // selected. Clearing the contact person also unticks the e-mail box.
                cbConsignmentNoteToEmail.setEnabled(cmbConsignmentContactPerson.getSelectedItem()!=null);
                if (cmbConsignmentContactPerson.getSelectedItem()==null) {
                    cbConsignmentNoteToEmail.setSelected(false);
                    cbConsignmentNoteToEmail.setEnabled(false);
                }
            }
        });
        
        lblConsignmentContactPerson.setLabelFor(cmbConsignmentContactPerson);
        cbConsignmentNoteToEmail = new JABSCheckBox();
        cbConsignmentNoteToEmail.setText(res.getString("cbConsignmentNoteToEmail"));
        
        // The delivery term combo and its label are created only for TRADE. Without TRADE they are
        // not assigned by this method.
        if (useTRADE) {
            cmbDeliveryTerm = DeliveryTermComboBox.createEmptyComboBox(true);
        	cmbDeliveryTerm.setHighlightUnavailableObject(true);
        	cmbDeliveryTerm.setAutoSelectFirstRow(false);
        	
        	lblDeliveryTerm = new JLabel();
        	lblDeliveryTerm.setText(res.getString("lblDeliveryTerm"));
        	lblDeliveryTerm.setLabelFor(cmbDeliveryTerm);
        }
    }
    
    /**
     * When the first value is zero, the first-day grade is disabled and cleared. Any other value
     * enables the grade, following sfFirst's enabled state, and sets qualityGradePriority1 if no
     * grade is selected yet. A NullPointerException, for example from components that are not
     * built yet, is swallowed, leaving the grade as it was.
     */
    void sfFirstValueChanged(int newValue) {
 	   try {
 		   if (newValue==0) {
 			   cmbFirstDayGrade.setEnabled(false);
 			   cmbFirstDayGrade.setSelectedItem(null);
 		   }
 		   else {
 			   cmbFirstDayGrade.setEnabled(sfFirst.isEnabled());
 			   if(cmbFirstDayGrade.getSelectedItem() == null) 
 				   
 			   cmbFirstDayGrade.setSelectedItem(qualityGradePriority1); 
 		   }
 		   
 	   }
 	   catch (NullPointerException npe) {}
    }
}
