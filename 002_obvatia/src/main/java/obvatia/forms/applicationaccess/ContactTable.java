/*
 * Shows contact records in a paged, multi-select table, either on its own (built with a Frame) or
 * as a child of a customer form (built with a parent presentation object). In child mode,
 * checkFilters limits rows to the parent customer. It then adds either an "open only" status
 * condition or a from-date condition, chosen by the radio group and date field in the extra tool
 * panel. getCollection assembles the selection criteria, including a user condition for users
 * without full contact-manager rights, and fetches the details from the app server. Selection
 * changes enable or disable the email buttons and, for limited users, Modify and Delete. Before an
 * add, the next call number is read from a sequence for the current business unit and handed to
 * the dialog.
 */
package obvatia.forms.applicationaccess;

import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.forms.EmailHelper;
import obvatia.models.applicationaccess.ContactTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.ABSSettings;
import obvatia.swing.ABSSettingsEvent;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.button.JABSButton;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Listens to its own table's selection so that the bulk email button follows the selected rows.
 */
public class ContactTable extends JABSTablePanel implements ListSelectionListener
{
    ABSResourceBundle res = ABSResourceBundle.getBundle("ContactManager_Res");
    ABSRBBtnGroup rbShowFilter;
    JABSDateField dfFromDate;
    /**
     * True only when built with a parent presentation object. It switches on the customer filters
     * and locks Add and load when there is no parent object.
     */
    boolean isChild;
    /**
     * Reloaded by checkCurrentUser. refreshToolbar treats null as full rights, while
     * actionSelectionChanged and getCollection load it when it is null.
     */
    SysUserProfile currentUser;
    /**
     * Last value read from the business unit's contact sequence. It is reset to 0 when the read
     * fails and is copied into each new ContactDialog.
     */
    long nextCallNumber = 0;
	ContactDialog contactDialog = null;


	/**
	 * Written only by isAtLeastOneOfExtraColSelected.
	 */
	private boolean showExtraColumns;

	protected JABSButton btnEMail;
	private JABSButton btnLaunchEmailForContactPerson;

	public ContactTable(Frame parent)
	{
		super(true, 119, false, true, true, true);
		setNoRemoteDataContainer(true);

        setTitle(res.getString("titleContacts"));
        isChild = false;
        checkCurrentUser();
        // The filter panel is hidden in standalone mode because checkFilters uses the radio group
        // and date field only when isChild is true.
        addToolPanel.setVisible(false);
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // This listener drives refreshButtons; checkCurrentUser above has already added a second
        // listener that drives actionSelectionChanged.
        table.getSelectionModel().addListSelectionListener(this);

		addEventsOnComponents();
		setLoadingIntervalOnGrid();

		showExtraColumns = false;
	}

	public void valueChanged(ListSelectionEvent e)
    {
		refreshButtons();
	}

    // Questo metodo setta lo stato del pulsante Avvisa Cliente.
    // Il pulsante dovra' essere abilitato quando I record selezionati hanno un follow up

	// se il follow-up è vuoto dobbiamo disabilitare il tasto
    public void refreshButtons()
    {
    	// Starts permissive and is cleared by the first selected row whose follow-up (model column
    	// 14) is null or empty. For example, rows with follow-ups "call back" and "" leave the
    	// button disabled, and a row with no data also counts as empty.
    	boolean mayEnable = true;
    	
    	int[] selectedRows = table.getSelectedRows();
    	if ((selectedRows != null) && (selectedRows.length != 0))
        {
            for (int i=0; i<selectedRows.length; i++)
            {
                // View rows are converted to model rows so that a sorted table still reads the
                // record the user selected.
                ArrayList contactList = ((ArrayList) tableModel.getObjectAt(table.convertViewRowToModelRow(selectedRows[i])));
                String followUp = contactList != null ? (String) contactList.get(14) : null;
                
                if (followUp == null || followUp.isEmpty())
                {
                	mayEnable = false;
                	break;
                }
            }

            btnEMail.setEnabled(mayEnable);
        }
        else
        {
        	// With no selection there is nothing to notify, so the button is off.
        	btnEMail.setEnabled(false);
        }
		
    }

    public void settingChanged(ABSSettingsEvent ev)
    {
        // il cambio del tipo 8 viene ignorato
        if (ev.getType() == 8)
        {
        }
        else super.settingChanged(ev);
    }

	public ContactTable(JABSPresentationObject parentDataEntryForm)
	{
		super(false, 115, false, true, true, true);
		setNoRemoteDataContainer(true);

		setTitle(res.getString("titleContacts"));
        // A child table takes its access level from the form that hosts it.
        setAccessLevel(parentDataEntryForm.getAccessLevel());
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		// permetto la cancellazione proprio perchè posso cancellare un record in una finestra figlia del table cioè
        // posso cancellare un contact da una maschera di cliente
        setDelFromDatabase(true);
        
		// The parent must be a JABSPresentationObjectGeneric, or this cast throws
		// ClassCastException.
		setParentPresentationObject((JABSPresentationObjectGeneric) parentDataEntryForm);
        isChild = true;
		if (currentUser == null)
        {
            checkCurrentUser();
		}
        table.getSelectionModel().addListSelectionListener(this);

		addEventsOnComponents();
		setLoadingIntervalOnGrid();

		showExtraColumns = false;
	}

	public void setLoadingIntervalOnGrid()
	{
		// Loads 100 records per page, then updates the load-all button to match.
		setNumberOfRecordsPerPage(100);
		refreshLoadAllBtn();
	}


	/**
	 * Returns false, after showing an error that names the business unit code, when the sequence
	 * cannot be read. The sequence name is SEQ_CONTACTMGR_ plus the unit code, so unit code X
	 * reads SEQ_CONTACTMGR_X.
	 */
	protected boolean actionsBeforeAdd() throws Exception
	{
        try
        {
			// prendo il prossimo valore della sequenza SEQ_CONTACTMGR_<codice business unit>
            nextCallNumber = ProxyAppServer.getInstance().getAppServerMgr().getSequenceNextVal("SEQ_CONTACTMGR_"+ ABSSettings.getCurrentBusinessUnit().getCode());
			// No dialog may exist yet; in that case createDataEntryDialog passes the stored number
			// when it builds one.
			if (contactDialog != null)
				contactDialog.setNextCallNumber(nextCallNumber);
            return true;
        }
        catch (Exception e)
        {
            ExceptionHandler.handleWithDialog(e, res.getString("msgContact_Manager_note_numbers")+" "+ ABSSettings.getCurrentBusinessUnit().getCode() + " "+res.getString("msgAre_not_defined"), getParentFrame());
            // Clears the number so that a failed read is not carried into the next dialog.
            nextCallNumber = 0;
            return false;
        }
	}

    public boolean actionDestroy()
    {
        return actionDestroy(false);
    }
    public boolean actionDestroy(boolean poolJPO)
    {
        return super.actionDestroy(poolJPO);
    }

	/**
	 * Appends the bulk email button and the single-contact email button to the superclass toolbar
	 * list, starting a new list when the superclass returns null.
	 */
	public ArrayList getButtonsToolBarLoad()
	{
		btnEMail = new JABSButton(true);
		if(res == null)
			res = ABSResourceBundle.getBundle("ContactManager_Res");
		btnEMail.setText(res.getString("btnEmailContact"));
		btnEMail.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/emailinvoice.gif"));
		btnEMail.addActionListener(new EmailButtonListener(this));
		
		btnLaunchEmailForContactPerson = new JABSButton(true);
		btnLaunchEmailForContactPerson.setText(res.getString("btnEmailContactPerson"));
		btnLaunchEmailForContactPerson.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/mailtoolbar.png"));
		btnLaunchEmailForContactPerson.setToolTipText(res.getString("btnEmailContactPerson"));
		// Stays disabled until actionSelectionChanged finds exactly one selected row whose contact
		// person has an email.
		btnLaunchEmailForContactPerson.setEnabled(false);

		ArrayList tbList = super.getButtonsToolBarLoad();
		if (tbList == null)
			tbList = new ArrayList();
		tbList.add(btnEMail);	
		tbList.add(btnLaunchEmailForContactPerson);	
		
		return tbList;
	}

	private class EmailButtonListener implements ActionListener
	{
		private ContactTable parentForm;

		public EmailButtonListener(ContactTable form)
		{
			super();
			parentForm = form;
		}

		public void actionPerformed(ActionEvent e)
		{
			parentForm.actionEmail();
		}
	}


	/**
	 * Collects model column 0 of every selected row and sends them all in one server call. The
	 * server returns the contacts it could not mail, and these are listed in a warning.
	 */
	private void actionEmail()
	{
		try
		{
			int []selectedRows = table.getSelectedRows();
			
			ArrayList contactIDs = new ArrayList();
			for(int i = 0 ; i<selectedRows.length ; i++)
			{
				ArrayList contactList = ((ArrayList) tableModel.getObjectAt(table.convertViewRowToModelRow(selectedRows[i])));
				contactIDs.add(contactList.get(0));
			}
			
			ArrayList withoutEmail = ProxyAppServer.getInstance().getContractMgr().sendEmail(contactIDs);
			
			if (withoutEmail.size()>0)
				 JOptionPane.showMessageDialog(contactDialog, res.getString("msgContactsNoMail")+withoutEmail.toString(), res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);	
		}
		catch (Exception e)
		{
			// Any failure, including a selected row with no data, ends in a generic error dialog.
			ExceptionHandler.handleWithDialog(e, "Error");
		}
	}
	
	/**
	 * A null or full-rights user gets the standard refresh, while other users get the per-row
	 * rules of actionSelectionChanged. A child table with no parent object then disables Add, Load
	 * More and Load All because there is no customer to filter on.
	 */
	public void refreshToolbar()
    {
		  if((currentUser == null) || ((currentUser != null) && (currentUser.isContactManagerFullRights())))
            super.refreshToolbar();
        else
            actionSelectionChanged();

        if(isChild)
        {
            if(getParentObject() == null)
            {
                btnAdd.setEnabled(false);
				btnLoadMore.setEnabled(false);
				btnLoadAll.setEnabled(false);
            }
        }
	}

    // controllo il sysuserProfile ogni volta che viene richiesta la maschera perchè magari sono subentrate modifiche dopo la login
    public void checkCurrentUser()
    {
        // Starts from the session profile and reloads it by ID. If the reload fails the session
        // profile is kept and the error is handled, not rethrown.
        currentUser = ProxyAppServer.getInstance().getSysUserProfile();
        try
        {
            currentUser = (SysUserProfile) ProxyAppServer.getInstance().getApplicationAccessMgr().genericLoad(currentUser.getID(), SysUserProfile.class);
        }
        catch (Exception e)
        {
            ExceptionHandler.handle(e);
        }

        // Every call registers one more ContactSelectionListener on the table.
        getTable().getSelectionModel().addListSelectionListener(new ContactSelectionListener(this));
    }

    private class ContactSelectionListener implements ListSelectionListener
     {
         private ContactTable parentForm;

         public ContactSelectionListener(ContactTable form)
         {
             super();
             parentForm = form;
         }

         public void valueChanged(ListSelectionEvent e)
         {
        	 parentForm.actionSelectionChanged();
         }

     }

    /**
     * Uses the lead selected row. For users without full rights, Add is enabled, and Modify and
     * Delete are disabled unless the user's name equals model column 8. When the names match, the
     * standard toolbar refresh runs instead.
     */
    public void actionSelectionChanged()
    {
        int row = getTable().convertViewRowToModelRow(getTable().getSelectedRow());
        ArrayList contactList = ((ArrayList) getTableModel().getObjectAt(row));
        boolean singleRowSelected = getTable().getSelectedRows().length == 1;

        // A row with no data disables the single-contact button and skips the rights checks.
        if (contactList == null)
        {
        	btnLaunchEmailForContactPerson.setEnabled(false);
        	return;
        }
        
        ContactPerson contactPerson = (ContactPerson) contactList.get(7);
        // The email button needs exactly one selected row and a non-empty email on the
        // ContactPerson in model column 7.
        boolean isEmailFilled = singleRowSelected && contactPerson != null && contactPerson.getEMail() != null && contactPerson.getEMail().length() > 0;
        btnLaunchEmailForContactPerson.setEnabled(isEmailFilled);
        
        if (currentUser == null)
            checkCurrentUser();

        if(currentUser.isContactManagerFullRights())
            return;

        btnAdd.setEnabled(true); // enable btn Add
        if (!currentUser.getName().equals(contactList.get(8)))
        {
            btnModify.setEnabled(false);		// Disable btn modify
            if(btnDelete != null)
                btnDelete.setEnabled(false);
        }
        else
            super.refreshToolbar();
    }




    protected void createAddToolPanel()
    {
		addToolPanel = new JPanel();
		
		// Option 1 means "open only" and option 2 means "all from date"; checkFilters and both
		// listeners test these values.
		rbShowFilter = (new ShowFilterRBBtnGroup()).createABSRBBtnGroup();
		rbShowFilter.addPropertyChangeListener(new ShowFilterChangeListener());
		
		dfFromDate = new JABSDateField();
		dfFromDate.addPropertyChangeListener(new FromDateListener(this));

		// dfFromDate is created first because the filter listener registered above uses the date
		// field if this selection fires it.
		rbShowFilter.setSelectedValue(1);

		addToolPanel.add(rbShowFilter.getRBButton(1));
		addToolPanel.add(rbShowFilter.getRBButton(2));
		addToolPanel.add(dfFromDate);
	}

	/**
	 * Reloads the grid on a date change only while option 2 is selected; in "open only" mode the
	 * date is ignored.
	 */
	private class FromDateListener implements PropertyChangeListener
	{
		private ContactTable parentForm;

		public FromDateListener(ContactTable form)
		{
			super();
			parentForm = form;
		}

		public void propertyChange(PropertyChangeEvent evt)
		{
			// la data conta solo con il filtro "mostra tutti da"
			if (parentForm.rbShowFilter != null && parentForm.rbShowFilter.getSelectedValue() == 2)
				parentForm.populate();
		}
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception
	{
		// Keeps a reference so that later actionsBeforeAdd calls can push new call numbers into
		// the open dialog.
		contactDialog = new ContactDialog(getAccessLevel(), tableModel);
		contactDialog.setNextCallNumber(nextCallNumber);
		return contactDialog;
	}

    public void deleteRecord(long id) throws Exception
    {
        ProxyAppServer.getInstance().getApplicationAccessMgr().deleteContact(id);
    }

	protected IABSTableModel initTableModel()
	{
		return new ContactTableModel();
	}

	/**
	 * List of columns
	 * 0	idContact
	 * 1	ContactNumber
	 * 2	IdCustomer
	 * 3	N/A
	 * 4	type
	 * 5	IdContactPerson
	 * 6	reference number
	 * 7	Contact Person Object
	 * 8	systemUserId Object
	 * 9	status
	 * 10	New Date
	 * 11	fromTime (first name saw if new)
	 * 12	Follow up by Name
	 * 13	Global Description
	 * 14   follow up
	 * 15   contact source
	 * 16   speakTo
	 * 17   follow up Picture
	 * 18   Follow UP By ID
	 * 19   Comment
	 * 20   Business Unit (solo in "modalita' ricerca dettagliata")
	 * 21   Customer Country (solo in "modalita' ricerca dettagliata")
	 * 22   Customer Area (solo in "modalita' ricerca dettagliata")
	 * 23   Customer Branch (solo in "modalita' ricerca dettagliata")
	 * 24   Main Account Manager (solo in "modalita' ricerca dettagliata")
	 * 25   Main Account Manager ID (solo in "modalita' ricerca dettagliata")
	 * 26   Building (solo in "modalita' ricerca dettagliata")
	 * 27   Action to do (solo in "modalita' ricerca dettagliata")
	 * 28   Created by System user (solo in "modalita' ricerca dettagliata")
	 */
	protected TableColumnModel initTableColumnModel()
	{
		// Each TableColumn binds a model index at width 75, giving 14 visible columns. Model
		// indices 3, 8, 14, 16, 17 and 19 to 28 are left out, although refreshButtons and
		// actionSelectionChanged still read some of them from the model.
		TableColumnModel tcm = new DefaultTableColumnModel();
		tcm.addColumn(new TableColumn(0,75));
		tcm.addColumn(new TableColumn(1,75));
		tcm.addColumn(new TableColumn(2,75));
		tcm.addColumn(new TableColumn(4,75));
		tcm.addColumn(new TableColumn(5,75));
		tcm.addColumn(new TableColumn(6,75));
		tcm.addColumn(new TableColumn(7,75));
		tcm.addColumn(new TableColumn(9,75));
		tcm.addColumn(new TableColumn(10,75));
		tcm.addColumn(new TableColumn(11,75));
		tcm.addColumn(new TableColumn(12,75));
		tcm.addColumn(new TableColumn(13,75));
		tcm.addColumn(new TableColumn(15,75));
		tcm.addColumn(new TableColumn(18,75));
		return tcm;
	}

	/**
	 * Changes the criteria only in child mode. Each field's old conditions are removed before the
	 * new one is added, so repeated calls leave one condition per field. Option 1 adds a status
	 * condition with value 4 and drops any newDate condition. Option 2 adds a newDate condition
	 * from the date field and drops any status condition.
	 */
	public void checkFilters(SelectionCriteria sc)
    {
        if(sc==null)
        {
            sc = new SelectionCriteria();
        }
        
        if(isChild)
        {
            SelectionCriteria.ConditionObject co = null;
            Customer cust = (Customer) getParentObject();
		    // With no parent customer, the criteria are returned unchanged.
		    if (cust == null)
		    	return;
			while ((co = sc.getConditionForField("customerLink")) != null)
				sc.removeCondition(co);
			sc.addCondition("customerLink", 1, Long.valueOf(cust.getID()), 9);

			if (rbShowFilter.getSelectedValue() == 1)
			{
				while ((co = sc.getConditionForField("status")) != null)
					sc.removeCondition(co);
				sc.addCondition("status", 2, Integer.valueOf(4), 9);
				while ((co = sc.getConditionForField("newDate")) != null)
					sc.removeCondition(co);
			}
			else
			{
				while ((co = sc.getConditionForField("newDate")) != null)
					sc.removeCondition(co);
				sc.addCondition("newDate", 4, dfFromDate.getSQLDate(), 9);
				while ((co = sc.getConditionForField("status")) != null)
					sc.removeCondition(co);
			}
        }
	}

    /**
     * Builds fresh criteria on every call. Only child mode reloads the grid here, while the email
     * button state is refreshed in both modes.
     */
    public void populate() 
    {
    	SelectionCriteria sc = new SelectionCriteria();

		checkFilters(sc);

    	if (isChild)
    	{
    		populate(sc);
    	}

		refreshButtons();
    	
    }

    // verifica se almeno una delle colonne extra (20-28) e' visualizzata
    private boolean isAtLeastOneOfExtraColSelected()
    {
		// Scans the model index of every displayed column for 20 to 28 and stores the result in
		// showExtraColumns; for example, showing model column 24 sets it to true.
		TableColumnModel tcm = tableColumnModel;

		int[] extraColumns = new int[]{20, 21, 22, 23, 24, 25, 26, 27, 28};

		boolean extraColInTableModel = false;
		for(int i=0; i < tableColumnModel.getColumnCount(); i++)
		{
			for(int j=0; j < extraColumns.length; j++)
			{
				if (tcm.getColumn(i).getModelIndex() == extraColumns[j])
				{
					extraColInTableModel = true;
					break;
				}
			}
		}

		if (!extraColInTableModel)
		{
			showExtraColumns = false;
		}
		else
			showExtraColumns = true;
		
		return showExtraColumns;
    }

    public void actionsAfterShowColumns()
    {
    	// After the column set changes, reloads the grid using criteria read back through
    	// getSelectionCriteriaFromDB.
    	populate(getSelectionCriteriaFromDB());
    }
    
    protected void configureTable()
    {
        // Model column 5 holds the contact person and gets its own renderer.
        table.setCellRenderer(5, new MyContactPersonCellRenderer(this, null));
    }
    
	public Collection getCollection(SelectionCriteria conditions) throws Exception
	{
		if(currentUser == null)
            checkCurrentUser();

        // A limited user's query always carries exactly one USERID_OR_CONDITION, for that user's
        // own ID, replacing any earlier ones.
        if(!currentUser.isContactManagerFullRights() )
        {
            if(conditions == null)
            {
                conditions = new SelectionCriteria();
            }
            else
            {
                SelectionCriteria.ConditionObject co = null;
                while((co = conditions.getConditionForField("USERID_OR_CONDITION")) != null)
                    conditions.removeCondition(co);
        	}
            conditions.addCondition("USERID_OR_CONDITION", 1, Long.valueOf(currentUser.getID()), 9);
        }
		if(!isChild)
		{
	        // se non sono in modalità figlio di Customer leggo tutti i contatti
	        if(conditions == null)
			{
				conditions = new SelectionCriteria();
	        }
		}
        else
        {
            Customer cust = (Customer) getParentObject();

            // A child table with no customer returns null and does not query the server.
            if (cust == null)
                return null;
            if (conditions == null)
            {
                conditions = new SelectionCriteria();
            }
        }

        checkFilters(conditions);

		isAtLeastOneOfExtraColSelected();

		if (conditions == null)
		{
			conditions = new SelectionCriteria();
		}
		else
		{
			SelectionCriteria.ConditionObject co = null;
			// Strips every SHOW_EXTRACOL condition; none is added back here.
			while((co = conditions.getConditionForField("SHOW_EXTRACOL")) != null)
				conditions.removeCondition(co);
		}

        // Runs last, so the visible-column list sent to the server always includes 5 and 12.
        addContactPersonAndFollowUpBy(conditions);
        
		return ProxyAppServer.getInstance().getApplicationAccessMgr().getDetailsContacts(conditions);
	}

    /**
     * Adds model columns 5 (contact person) and 12 (follow-up by name) to the visible columns,
     * each only when absent. For example, visible columns 0, 1 and 13 become 0, 1, 13, 5 and 12,
     * and a list that already has 5 gains only 12.
     */
    private void addContactPersonAndFollowUpBy(SelectionCriteria conditions)
    {
        boolean existsContactPerson = false;
        boolean existsFollowUpBy = false;

        // verifico se le colonne sono visualizzate
        // SelectionCriteria.getVisibleColumns() ritorna un collection di Integer e non il nome della colonna
        for (Integer column : conditions.getVisibleColumns())
        {
        	if(column.intValue() == 5)
        		existsContactPerson = true;

        	if(column.intValue() == 12)
        		existsFollowUpBy = true;
        }
        
        // se mancano, aggiungo le colonne contact person e follow up by all'elenco inviato al server
        if(existsContactPerson == false)
        	conditions.getVisibleColumns().add(5);

        if(existsFollowUpBy == false)
        	conditions.getVisibleColumns().add(12);
    }

	private class ShowFilterRBBtnGroup extends ABSRBBtnGroupModel
	{
		/**
		 * Value 1 carries the "Show_Open_Only" text and value 2 carries the "Show_All_From" text.
		 */
		ShowFilterRBBtnGroup()
		{
			if (res == null)
				res = ABSResourceBundle.getBundle("ContactManager_Res");
	        optionValues = new int[2];
			optionText = new String[optionValues.length];

	        optionValues[0] = 1;
			optionText[0] = res.getString("Show_Open_Only");

	        optionValues[1] = 2;
			optionText[1] = res.getString("Show_All_From");
		}
	}

	private void addEventsOnComponents()
	{
		// Requires btnLaunchEmailForContactPerson to exist already, that is, getButtonsToolBarLoad
		// must have run before the constructor gets here.
		btnLaunchEmailForContactPerson.addActionListener(ev -> 
		{
			actionLaunchEmail();
		});
	}

	/**
	 * Reads the ContactPerson in model column 7 of the lead selected row and opens the default
	 * mail client addressed to that person's email.
	 */
	private void actionLaunchEmail()
    {
        int row = getTable().convertViewRowToModelRow(getTable().getSelectedRow());
        ArrayList contactList = ((ArrayList) getTableModel().getObjectAt(row));
        ContactPerson contactPerson = (ContactPerson) contactList.get(7);
        
		String to = contactPerson.getEMail();
        EmailHelper.launchDefaultMail(to);
    }
	
	private class ShowFilterChangeListener implements PropertyChangeListener
	{
		public void propertyChange(PropertyChangeEvent evt)
		{
			if (evt.getSource() == rbShowFilter)
			{
            	switch (rbShowFilter.getSelectedValue())
            	{
            		case 1:
						// "Open only" ignores the date, so the field is disabled before the
						// reload.
						dfFromDate.setEnabled(false);
						populate();
            			break;
            		
            		case 2:
						dfFromDate.setEnabled(true);
            				// setto la data a 7 giorni fa
						Calendar cal = Calendar.getInstance();
						// Sets the start date to seven days before the current time, then reloads
						// the grid.
						dfFromDate.setDate(ABSUtil.getDatePlusDays(new Date(cal.getTime().getTime()), -7));
						populate();
            			break;
            	}
			}
		}
	}

    /**
     * A 1024x768 dialog centred on this table. It holds the JContact made in
     * createPresentationObject.
     */
    protected class ContactDialog extends JDataEntryDialog
	{
    	JContact thisContact;
    	long nextCallNumber;

    	public ContactDialog(int accessLevel, IABSTableModel myModel) throws Exception
		{
			super(accessLevel, myModel);
			setTitleForm(res.getString("titleContact"));
			setSize(1024,768);
			setLocationRelativeTo(ContactTable.this);
		}
		protected JABSPresentationObject createPresentationObject()
		{
			thisContact = new JContact(this);
			return thisContact;
		}
		protected void setNextCallNumber(long callNumber)
		{
			// thisContact exists only after createPresentationObject has run; until then this call
			// throws NullPointerException.
			thisContact.setNextCallNumber(callNumber);
		}
	}
    
}
