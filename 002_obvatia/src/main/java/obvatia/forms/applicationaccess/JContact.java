/*
 * Data-entry panel for a single customer contact record: it builds the Swing fields, copies a
 * Contact into them and back, and loads or saves the record through the application server proxy.
 * The base class drives the cycle, calling jbInit to build and lay out the fields,
 * mapObjectToScreen to show a contact, mapScreenToObject and validateObject before saving, and
 * create or store to persist. The status radio group moves the contact through four numbered
 * states, and a listener keeps the four matching date fields in step with it. Who may edit depends
 * on the reloaded current user's rights, the contact's creator and the access level. A second pass
 * in mapObjectToScreen disables some fields again.
 */
package obvatia.forms.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.applicationaccess.ContactCategory;
import obvatia.bl.applicationaccess.ContactCause;
import obvatia.bl.applicationaccess.ContactResolution;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.garment.Sound;
import obvatia.forms.EmailHelper;
import obvatia.forms.customer.ContactPersonComboBox;
import obvatia.forms.customer.DepartmentComboBox;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSFileChooserButton;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.JABSTextArea;
import obvatia.swing.JABSTimeField;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.button.JABSButton;
import obvatia.swing.button.JABSOpenButton;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SoundPlayer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.sql.Date;
import java.sql.Time;
import java.util.Calendar;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Form for one Contact; getMode and getAccessLevel from the base class choose which fields are
 * filled with defaults, enabled or locked.
 */
public class JContact extends JABSPresentationObject
{
	/**
	 * Resource bundle for every label and message text; it is loaded at the start of initialize,
	 * so it must be set before any text lookup.
	 */
	ABSResourceBundle	res;

	private JABSFaddingLabel				titleStatus;
	private JABSFaddingLabel				titleContactNotes;
	private JABSFaddingLabel				titleFollowUpNotes;
	private JLabel							lblCallNumber;
	private JABSRedisplayField				txtCallNumber;
	private JLabel							lblCustomer;
	private JABSCustomerSearchField			srfCustomer;
	private JLabel							lblPhone;
	private JABSRedisplayField				txtPhone;
	private ABSRBBtnGroup					rbStatus;
	private JABSDateField					dfNewDate;
	private SystemUserComboBox				cmbCreatedByUser;
	private JABSDateField					dfFollowUpdate;
	private SystemUserComboBox				cmbFollowUpByUser;
	private JLabel							lblBy1;
	private JLabel							lblBy2;
	private JABSDateField					dfInprogressDate;
	private JABSDateField					dfCloseDate;
	private JLabel 							lblContactPerson;
	private ContactPersonComboBox			cmbContactPerson;
	private JABSButton						btnLaunchEmailForContactPerson;
	private JLabel 							lblCategory;
	private ContactCategoryComboBox 		cmbContactCategory;
	private JLabel							lblContactNotes;
	private JABSTextArea					txtContactNotes;
	private JLabel 							lblDepartment;
	private DepartmentComboBox 				cmbDepartment;
	private JLabel 							lblAttachment;
	private JABSStringTextField 			txtAttachment;
	private ABSFileChooserButton 			btnChooseReport;
	private JABSOpenButton 					btnOpenReport;
	
	private JLabel							lblFollowUpNotes;
	private JABSTextArea					txtFollowUpNotes;
	private JABSCheckBox					cbShowOnRouteList;

	/**
	 * Customer last shown or selected. It is set from the loaded contact and on each customer
	 * selection, and replaced by the fully loaded customer info when that load succeeds.
	 */
	Customer								prevCustomer;
	
	/**
	 * Call number that putDefaultValues writes into a new contact in mode 1; subclasses or callers
	 * set it through setNextCallNumber.
	 */
	private long							nextCallNumber;
	
	private JButton							btnPlayVoiceMessageContactNotes;
	private JButton							btnPlayVoiceMessageFollowUpNotes;
	/**
	 * Set in initialize from the plant's modules; jbInit adds the two play-voice buttons to the
	 * layout only when this flag or the EU flag is true.
	 */
	boolean									hasRouteAssistant;
	boolean									hasRouteAssistantEU;
	private JLabel							lblPriority;
	protected JABSOptionsComboBox			cmbPriority;
	protected JABSTimeField					txtFollowUpTime;
	/**
	 * Profile of the logged-in user, reloaded in the constructor; null is treated by
	 * mapObjectToScreen as "no restriction".
	 */
	SysUserProfile							currentUser;
	
	/**
	 * True when mapObjectToScreen locked the creation fields for a user who is neither the creator
	 * nor has full rights; the status listener reads it to keep the new-date field disabled.
	 */
	private boolean							bDisableFields;
	
	private JLabel							lblContactCause;
	private ContactCauseComboBox			cmbContactCause;
	private JLabel							lblContactResolution;
	private ContactResolutionComboBox		cmbContactResolution;

	public JContact() {this(null); }
	
	public JContact(DataEntryFormIC parentFrame)
	{
		super(parentFrame);
		setCurrentObject(new Contact());

		if (parentFrame != null && parentFrame instanceof JDataEntryDialog)
			this.srfCustomer.setShowInstructions(true,
				(JDataEntryDialog)parentFrame,
				true, "Contact");
		else
			this.srfCustomer.setShowInstructions(true,
				getParentFrame(), true, "Contact");

		currentUser = ProxyAppServer.getInstance().getSysUserProfile();
		try
		{
			// Reloads the session profile by its ID so the rights flags used later come from the
			// loaded record; if the load fails, the session's own profile object stays in use.
			currentUser = (SysUserProfile)ProxyAppServer.getInstance().getApplicationAccessMgr().genericLoad(currentUser.getID(), SysUserProfile.class);
		}
		catch (Exception e)
		{
			ExceptionHandler.handle(e);
		}
		
	}

	protected void setNextCallNumber(long callNumber)
	{
		this.nextCallNumber = callNumber;
	}

	protected void putDefaultValues(Contact contact)
	{
		// Defaults apply only in mode 1, even though mapObjectToScreen also calls this method in
		// mode 4. Status and priority start at 1, and the new date is taken from the current
		// clock.
		if (getMode() == 1)
		{
			contact.setCallNumber(nextCallNumber);
			contact.setBusinessUnit(ABSSettings.getCurrentBusinessUnit());
			contact.setStatus(1);
			contact.setNewDate(new java.sql.Date(Calendar.getInstance().getTime().getTime()));
			contact.setCreatedByUser(ProxyAppServer.getInstance().getSysUserProfile());
			contact.setPriority(1);
			// The follow-up timestamp starts as the application's maximum date at time 0, the same
			// value mapScreenToObject writes for a disabled follow-up date.
			contact.setFollowUpdate(ABSUtil.getSQLTimestamp(ABSUtil.getABSMaxDate(), ABSUtil.fromLongToTime(0)));
		}
	}

	protected void mapObjectToScreen(PersistentObject po)
	{
		Contact contact = (Contact)po;

		// Editable when there is no current user, the user has full rights or created the contact
		if ((currentUser == null ||
				currentUser.isContactManagerFullRights() ||
				contact.getCreatedByUser() == null ||
				currentUser.getID() == contact.getCreatedByUser().getID()) &&
				getAccessLevel() == 0)
			setEnabled(true);

		// In modes 1 and 4 the customer comes from the parent object when there is one; otherwise
		// the search field picks its default value.
		if (getMode() == 1 || getMode() == 4)
		{
			putDefaultValues(contact);
			if (getParentObject() != null)
				srfCustomer.setPersistentObject(getParentObject());
			else
				srfCustomer.selectDefaultValue();
		}
		// A contact with no customer link leaves the customer field, phone and combo lists as they
		// were before this call.
		this.txtCallNumber.setText(String.valueOf(contact.getCallNumber()));
		
		if (contact.getCustomerLink() != null)
		{
			// Starts from a Customer holding only the link's ID; if the info load fails, that bare
			// object is still shown, so the phone text may be empty.
			Customer customer = new Customer(contact.getCustomerLink().getID());
			try
			{
				customer = ProxyAppServer.getInstance().getCustomerMgr().getCustomerInfo(customer.getID());
			}
			catch (Exception e)
			{
				ExceptionHandler.handle(e);
			}

			srfCustomer.setPersistentObject(customer);
			txtPhone.setText(customer.getPhoneNo());
			// Both dependent combos are refilled for this customer before the contact's own person
			// and department are selected further down.
			this.cmbContactPerson.refresh(customer.getID(), true);
			this.cmbDepartment.refresh(customer.getID());
			prevCustomer = customer;
		}

        // With a parent object the customer is fixed
        if (getParentObject() != null)
        {	
        	srfCustomer.setEnabled(false);
        	actionCustomerSelected();
        }
        
        rbStatus.setSelectedValue(contact.getStatus());

		dfNewDate.setDate(contact.getNewDate());
		cmbCreatedByUser.refreshExtraObjectAndSelect(contact.getCreatedByUser());
		
		// The follow-up timestamp is split into a date part and a time part built from the same
		// milliseconds. With a null timestamp both fields keep their current values.
		if(contact.getFollowUpdate() != null)
		{	
			Date followupdate = new Date(contact.getFollowUpdate().getTime());
			dfFollowUpdate.setDate(followupdate);
			
			Time followupTime = new Time(contact.getFollowUpdate().getTime());
			txtFollowUpTime.setTime(followupTime);
		}
		cmbFollowUpByUser.refreshExtraObjectAndSelect(contact.getFollowUpByUser());	
		
		dfInprogressDate.setDate(contact.getInprogressDate());
		dfCloseDate.setDate(contact.getCloseDate());
		cbShowOnRouteList.setSelected(contact.isShowOnRouteList());

		// In modes 1 and 2 the person combo is enabled first. It is disabled again below if the
		// customer has no contact persons, or if the user-rights check locks it.
		if (getMode() == 1 ||
				getMode() == 2)
			cmbContactPerson.setEnabled(true);
		if (contact.getContactPerson() != null)
			cmbContactPerson.refreshExtraObjectAndSelect(contact.getContactPerson());
		else
			cmbContactPerson.setSelectedItem(null);
		if (cmbContactPerson.getItemCount() == 0)
			cmbContactPerson.setEnabled(false);

		this.cmbContactCategory.refresh();
		cmbContactCategory.setSelectedItem(contact.getContactCategory());
		txtContactNotes.setText(contact.getContactNotes());
		if (contact.getDepartmentLink() != null)
			this.cmbDepartment.setSelectedItem(new Department(contact.getDepartmentLink().getID()));
		txtAttachment.setText(contact.getAttachment());
		// The file chooser opens at the stored attachment path only when one is set; otherwise it
		// keeps the file separator root set in initialize.
		if (contact.getAttachment() != null && !contact.getAttachment().equals(""))
			this.btnChooseReport.setStartedLocation(contact.getAttachment());
		txtFollowUpNotes.setText(contact.getFollowUpNotes());
		
		// Runs after the contact's own category was selected, so in mode 1 the default category
		// replaces it.
		if (getMode() == 1)
			this.cmbContactCategory.setDefaultContactCategory();

		// Only Open items should be editable for showOnRouteList
		if (rbStatus.getSelectedValue() > 2)
			cbShowOnRouteList.setEnabled(false);
		else
			cbShowOnRouteList.setEnabled(getAccessLevel() == 0);
		
		// A play button is enabled only outside mode 1 and only when the matching recording exists
		// with at least one byte, which is the same check actionPlayVoiceMessage relies on.
		if (getMode() != 1 && contact.getContactWav() != null
				&& contact.getContactWav().getContactWav() != null 
				&& contact.getContactWav().getContactWav().length != 0)
			btnPlayVoiceMessageContactNotes.setEnabled(true);
		else
			btnPlayVoiceMessageContactNotes.setEnabled(false);
		
		if (getMode() != 1 && contact.getContactWav() != null
				&& contact.getContactWav().getFollowUpWav() != null
				&& contact.getContactWav().getFollowUpWav().length != 0)
			btnPlayVoiceMessageFollowUpNotes.setEnabled(true);
		else
			btnPlayVoiceMessageFollowUpNotes.setEnabled(false);
				
		cmbPriority.setSelectedOption(contact.getPriority());

		bDisableFields = false;
		// Mirrors the editability test at the top. With a current user, access level 0, no full
		// rights and a creator who is someone else, the creation-side fields are disabled even
		// though the panel was enabled.
		if (currentUser != null &&
				getAccessLevel() == 0 &&
				!currentUser.isContactManagerFullRights() &&
				contact.getCreatedByUser() != null &&
				currentUser.getID() != contact.getCreatedByUser().getID())
		{
			dfNewDate.setEnabled(false);
			cmbCreatedByUser.setEnabled(false);
			cmbContactPerson.setEnabled(false);
			cmbContactCategory.setEnabled(false);
			txtContactNotes.setEnabled(false);
			bDisableFields = true;
		}
		
		this.cmbContactCause.refresh();
		this.cmbContactResolution.refresh();
		// The cause and resolution row is shown when either list has entries. For example, 0
		// causes and 2 resolutions still show both combos, with cause not required and resolution
		// enabled.
		lblContactCause.setVisible(cmbContactCause.getItemCount() > 0 || cmbContactResolution.getItemCount() > 0);
		cmbContactCause.setVisible(cmbContactCause.getItemCount() > 0 || cmbContactResolution.getItemCount() > 0);
		lblContactResolution.setVisible(lblContactCause.isVisible());
		cmbContactResolution.setVisible(cmbContactCause.isVisible());
		cmbContactCause.setNotNull(cmbContactCause.getItemCount() > 0);
		cmbContactResolution.setEnabled(cmbContactResolution.getItemCount() > 0);
		// For new entries a single available cause is preselected and locked.
		// setDefaultContactCause then runs in all cases. Saved contacts instead get their stored
		// cause and resolution.
		if (getMode() == 1 || getMode() == 4)
		{
			if (cmbContactCause.getItemCount() == 1)
			{
				cmbContactCause.setSelectedItem(cmbContactCause.getFirstContactCause());
				cmbContactCause.setEnabled(false);
			}
			cmbContactCause.setDefaultContactCause();
		}	
		else
		{
			cmbContactCause.setSelectedItem(contact.getContactCause());
			cmbContactResolution.setSelectedItem(contact.getContactResolution());
		}
	
	}

	protected void mapScreenToObject(PersistentObject po)
	{
		Contact contact = (Contact)po;

		// In mode 1, a date field the status listener left disabled is set to the application's
		// maximum date before reading, so unreached states are saved with that value rather than
		// empty.
		if (getMode() == 1)
		{
			if (!dfFollowUpdate.isEnabled())
			{
				dfFollowUpdate.setDate(ABSUtil.getABSMaxDate());
				txtFollowUpTime.setTime(ABSUtil.fromLongToTime(0));
			}
			if (!dfInprogressDate.isEnabled())
			{
				dfInprogressDate.setDate(ABSUtil.getABSMaxDate());
			}
			if (!dfCloseDate.isEnabled())
			{
				dfCloseDate.setDate(ABSUtil.getABSMaxDate());
			}
		}

		// The customer link carries number and name as well as the ID, so lists can show them
		// without loading the customer. With no customer selected, the existing link is kept.
		if (srfCustomer.getPersistentObject() != null)
		{
			CustomerLink cl = new CustomerLink(srfCustomer.getPersistentObject().getID());
			cl.setCustomerNumber(((Customer)srfCustomer.getPersistentObject()).getNumber());
			cl.setName(((Customer)srfCustomer.getPersistentObject()).getName());
			contact.setCustomerLink(cl);
		}
		
		contact.setStatus(rbStatus.getSelectedValue());
		contact.setNewDate(dfNewDate.getSQLDate());
		// Date and time fields are combined into one follow-up timestamp, the reverse of the split
		// in mapObjectToScreen.
		Date date = dfFollowUpdate.getSQLDate();
		Time time = txtFollowUpTime.getTime();
		
		contact.setFollowUpdate(ABSUtil.getSQLTimestamp(date, time));
		contact.setInprogressDate(dfInprogressDate.getSQLDate());
		contact.setCloseDate(dfCloseDate.getSQLDate());

		contact.setCreatedByUser((SysUserProfile)cmbCreatedByUser.getSelectedItem());
		contact.setFollowUpByUser((SysUserProfile)cmbFollowUpByUser.getSelectedItem());
		contact.setContactPerson((ContactPerson)cmbContactPerson.getSelectedItem());
		
		// Each save in status 3 or 4 stamps the current session user as the in-progress or closing
		// user, replacing any earlier value.
		if (rbStatus.getSelectedValue() == 3)
			contact.setInProgressByUser(ProxyAppServer.getInstance().getSysUserProfile());
		if (rbStatus.getSelectedValue() == 4)
			contact.setClosedByUser(ProxyAppServer.getInstance().getSysUserProfile());
		
		contact.setPriority(cmbPriority.getSelectedOption());
		
		// The display names are copied only for non-null selections; a cleared combo leaves the
		// previously stored name in place.
		if(cmbContactPerson.getSelectedItem() != null)
			contact.setContactPersonName(((ContactPerson)cmbContactPerson.getSelectedItem()).getName());
		if(cmbCreatedByUser.getSelectedItem() != null)
			contact.setCreatedByUserName(((SysUserProfile)cmbCreatedByUser.getSelectedItem()).getName());
		if(cmbFollowUpByUser.getSelectedItem() != null)
			contact.setFollowUpByUserName(((SysUserProfile)cmbFollowUpByUser.getSelectedItem()).getName());  
		 
		contact.setShowOnRouteList(cbShowOnRouteList.isSelected());

		contact.setContactCategory((ContactCategory)cmbContactCategory.getSelectedItem());
		contact.setContactNotes(txtContactNotes.getText());
		// With no department selected the contact keeps whatever department link it already had.
		if (cmbDepartment.getSelectedItem() != null)
		{
			DepartmentLink dl = new DepartmentLink(((Department)cmbDepartment.getSelectedItem()).getID());
			dl.setDepartmentNumber(((Department)cmbDepartment.getSelectedItem()).getNumber());
			dl.setDescription(((Department)cmbDepartment.getSelectedItem()).getDescription());
			contact.setDepartmentLink(dl);
		}
		contact.setAttachment(txtAttachment.getText());
		contact.setFollowUpNotes(txtFollowUpNotes.getText());
		contact.setContactCause((ContactCause) cmbContactCause.getSelectedItem());
		contact.setContactResolution((ContactResolution) cmbContactResolution.getSelectedItem());
	}

	public PersistentObject load(long oID) throws Exception
	{
		// After the generic load, the customer link is filled with number and name, and the
		// category is replaced by a fully loaded copy. A failed customer lookup is only reported,
		// but a failed category load is thrown to the caller.
		PersistentObject obj = ProxyAppServer.getInstance().getApplicationAccessMgr().genericLoad(oID, Contact.class);
		Contact c = (Contact)obj;
		if (c.getCustomerLink() != null)
		{
			try
			{
				Customer cc = ProxyAppServer.getInstance().getCustomerMgr().getCustomerInfo(c.getCustomerLink().getID());
				c.getCustomerLink().setCustomerNumber(cc.getNumber());
				c.getCustomerLink().setName(cc.getName());
			}
			catch (Exception e)
			{
				ExceptionHandler.handle(e);
			}
		}
		if (c.getContactCategory() != null)
		{
			ContactCategory categ = (ContactCategory)ProxyAppServer.getInstance().getApplicationAccessMgr().genericLoad(c.getContactCategory().getID(), ContactCategory.class);
			c.setContactCategory(categ);
		}
		
		return obj;
	}

	public void store() throws Exception
	{
		// Saves the current object as an update; it assumes mapScreenToObject has already filled
		// it.
		ProxyAppServer.getInstance().getApplicationAccessMgr().updateContact((Contact)getCurrentObject());
	}

	public void create() throws Exception
	{
		PersistentObject po = getCurrentObject();
		// The ID returned by addContact is written back, so later saves of the same object can go
		// through store.
		po.setID(ProxyAppServer.getInstance().getApplicationAccessMgr().addContact((Contact)po));
	}

	public void remove() 
	{
	}

	protected void actionCustomerSelected()
	{
		// Expects the search field to hold a customer, since its ID is read right away. The
		// department and person lists are refilled for that customer.
		prevCustomer = (Customer)srfCustomer.getPersistentObject();
		this.cmbDepartment.refresh(srfCustomer.getPersistentObject().getID());
		this.cmbContactPerson.refresh(srfCustomer.getPersistentObject().getID(), true);
		// Persons become selectable only when the list has entries, the access level is not 1 and
		// the mode is not 3.
		if (cmbContactPerson.getItemCount() != 0)
			cmbContactPerson.setEnabled(getAccessLevel() != 1 &&
			getMode() != 3);
		else
			cmbContactPerson.setEnabled(false);
		try
		{
			// The phone number is taken from the freshly loaded customer info; if that load fails,
			// the object from the search field supplies it.
			prevCustomer = ProxyAppServer.getInstance().getCustomerMgr().getCustomerInfo(prevCustomer.getID());
		}
		catch (Exception e)
		{
			ExceptionHandler.handle(e);
		}
		txtPhone.setText(prevCustomer.getPhoneNo());
	}

	protected void initialize()
	{
		res = ABSResourceBundle.getBundle("ContactManager_Res");

		titleStatus = new JABSFaddingLabel();
		titleStatus.setText(res.getString("titleStatus_Text"));
		titleContactNotes = new JABSFaddingLabel();
		titleContactNotes.setText(res.getString("titleContactNotes_Text"));
		titleFollowUpNotes = new JABSFaddingLabel();
		titleFollowUpNotes.setText(res.getString("titleFollowUpNotes_Text"));
		lblCallNumber = new JLabel();
		lblCallNumber.setText(res.getString("lblCallNumber_Text"));
		txtCallNumber = new JABSRedisplayField();
		txtCallNumber.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		lblCallNumber.setLabelFor(txtCallNumber);
		lblCustomer = new JLabel();
		lblCustomer.setText(res.getString("lblCustomer_Text"));
		srfCustomer = new JABSCustomerSearchField();
		srfCustomer.setNotNull(true);
		srfCustomer.getAccessibleContext().setAccessibleName(res.getString("lblCustomer_Text"));
		srfCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		srfCustomer.setFilterForBusinessUnit(true);
		srfCustomer.setFilterForActive(false);
		srfCustomer.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				actionCustomerSelected();
			}
		});
		lblCustomer.setLabelFor(srfCustomer);
		lblPhone = new JLabel();
		lblPhone.setText(res.getString("lblPhone_Text"));
		txtPhone = new JABSRedisplayField();
		txtPhone.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		lblPhone.setLabelFor(txtPhone);

		// Status changes fire StatusChangeListener, which enables, fills or clears the four date
		// fields.
		rbStatus = new StatusRBBtnGroup(this).createABSRBBtnGroup();
		rbStatus.addPropertyChangeListener(new StatusChangeListener());

		dfNewDate = new JABSDateField();

		// Stays 0 when the SYSTEMUSERSEARCH setting cannot be read, and both user combos are then
		// created with 0.
		int systemUserSearch = 0;
		try
		{
			systemUserSearch = ProxyAppServer.getInstance().getIntegerSettingValue("SYSTEMUSERSEARCH");
		}
		catch (Exception e)
		{
			ExceptionHandler.handle(e);
		}

		cmbCreatedByUser = SystemUserComboBox.createComboBox(true, true, true, systemUserSearch);
		cmbCreatedByUser.setPreferredSize(ABSGridBagPanel.MEDIUM_3_FIELD);
		cmbCreatedByUser.setHighlightUnavailableObject(true, false);

		dfFollowUpdate = new JABSDateField();
		dfFollowUpdate.getAccessibleContext().setAccessibleName(res.getString("Follow_up_Needed_at"));

		cmbFollowUpByUser = SystemUserComboBox.createComboBox(true, true, true, systemUserSearch);
		cmbFollowUpByUser.setPreferredSize(ABSGridBagPanel.MEDIUM_3_FIELD);
		cmbFollowUpByUser.setHighlightUnavailableObject(true, false);

		cmbFollowUpByUser.getAccessibleContext().setAccessibleName(res.getString("lblBy1_Text"));

		lblBy1 = new JLabel();
		lblBy1.setText(res.getString("lblBy1_Text"));
		lblBy2 = new JLabel();
		lblBy2.setText(res.getString("lblBy1_Text"));

		dfInprogressDate = new JABSDateField();
		dfInprogressDate.getAccessibleContext().setAccessibleName(res.getString("In_Progress_at"));
		dfCloseDate = new JABSDateField();
		dfCloseDate.getAccessibleContext().setAccessibleName(res.getString("Closed_at"));
		lblContactPerson = new JLabel();
		lblContactPerson.setText(res.getString("lblContactPerson_Text"));
		cmbContactPerson = ContactPersonComboBox.createComboBox(true);
		cmbContactPerson.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		cmbContactPerson.setOptimiseCombo(false);
		cmbContactPerson.setHighlightUnavailableObject(true);
		lblContactPerson.setLabelFor(cmbContactPerson);
		
		btnLaunchEmailForContactPerson = new JABSButton();
		btnLaunchEmailForContactPerson.setPreferredSize(ABSGridBagPanel.TINY_3_FIELD);
		btnLaunchEmailForContactPerson.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/mail.png"));
		btnLaunchEmailForContactPerson.setToolTipText(res.getString("btnLaunchEmailApp"));
		btnLaunchEmailForContactPerson.addActionListener(ev -> actionOpenMailForContactPerson());
		
		lblCategory = new JLabel();
		lblCategory.setText(res.getString("lblCategory_Text"));
		cmbContactCategory = ContactCategoryComboBox.createComboBox();
		cmbContactCategory.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		cmbContactCategory.setNotNull(true);
		lblCategory.setLabelFor(cmbContactCategory);
		lblContactNotes = new JLabel();
		lblContactNotes.setText(res.getString("titleContactNotes_Text"));
		txtContactNotes = new JABSTextArea()
		{
			protected void validateText()
			{
				// When the elisional-character setting is on and the text fails the check, the
				// user is warned and the invalid characters are stripped before the base
				// validation runs on the cleaned text.
				if (ABSSettings.isUseElisionalCharacters() &&
					txtContactNotes.getText() != null &&
					!txtContactNotes.getText().equals("") &&
					!ABSUtil.isValidElisionalCharacters(txtContactNotes.getText()))
				{
					JOptionPane.showMessageDialog(JContact.this, res.getString("msgElisionalCharactersNotValid"), res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);

					String noneElisionalChars = ABSUtil.removeNonElisionalChar(txtContactNotes.getText()); 
					txtContactNotes.setText(noneElisionalChars);
				}
			  super.validateText();				
			}
		};
		// Contact notes allow 500 characters over up to 200 lines and are required; the follow-up
		// notes below allow 500 characters but only 10 lines.
		txtContactNotes.setPreferredSize(new Dimension(500, 120));
		txtContactNotes.setNoOfChars(500);
		txtContactNotes.setNotNull(true);
		txtContactNotes.setMaxLines(200);
		lblContactNotes.setLabelFor(txtContactNotes);
		lblDepartment = new JLabel();
		lblDepartment.setText(res.getString("lblDepartment_Text"));
		cmbDepartment = DepartmentComboBox.createComboBox();
		cmbDepartment.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblDepartment.setLabelFor(cmbDepartment);

		lblAttachment = new JLabel();
		lblAttachment.setText(res.getString("lblAttachment_Text"));
		txtAttachment = new JABSStringTextField();
		txtAttachment.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		txtAttachment.setNoOfChars(255);
		lblAttachment.setLabelFor(txtAttachment);

		btnChooseReport = new ABSFileChooserButton(true);
		btnChooseReport.setTitle(res.getString("btnChooseReport_Title"));
		btnChooseReport.setNoFilter();
		btnChooseReport.setStartedLocation("" + File.separatorChar);
		// The chooser writes the chosen path into txtAttachment, and the open button reads its
		// file from the same field.
		btnChooseReport.setSyncronizeTextField(txtAttachment);
		btnChooseReport.setPreferredSize(new Dimension(20, 20));

		btnOpenReport = new JABSOpenButton();
		btnOpenReport.setTextFieldForFile(txtAttachment);
		btnOpenReport.setPreferredSize(new Dimension(20, 20));
		
		lblFollowUpNotes = new JLabel();
		lblFollowUpNotes.setText(res.getString("titleFollowUpNotes_Text"));
		txtFollowUpNotes = new JABSTextArea();
		
		txtFollowUpNotes.setPreferredSize(new Dimension(500, 120));
		txtFollowUpNotes.setNoOfChars(500);
		txtFollowUpNotes.setMaxLines(10);
		lblFollowUpNotes.setLabelFor(txtFollowUpNotes);
		cbShowOnRouteList = new JABSCheckBox();
		cbShowOnRouteList.setText(res.getString("lblShowOnRouteList"));
		txtFollowUpTime = new JABSTimeField();
		txtFollowUpTime.setNotNull(false);
		txtFollowUpTime.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		// The follow-up time is not required and moves in 15-minute steps.
		txtFollowUpTime.setStepMinute(15);
		
		lblPriority = new JLabel();
		lblPriority.setText(res.getString("lblPriority"));
		cmbPriority = new PriorityOptionsRBGroup(this).createComboBox();
		cmbPriority.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		lblPriority.setLabelFor(cmbPriority);
	
		btnPlayVoiceMessageContactNotes = new JButton();
		btnPlayVoiceMessageContactNotes.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/next.gif"));
		btnPlayVoiceMessageContactNotes.setText(res.getString("btnPlayVoiceMessage"));
		btnPlayVoiceMessageContactNotes.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				actionPlayVoiceMessage("contact");
			}
		});
		
		btnPlayVoiceMessageFollowUpNotes = new JButton();
		btnPlayVoiceMessageFollowUpNotes.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/next.gif"));
		btnPlayVoiceMessageFollowUpNotes.setText(res.getString("btnPlayVoiceMessage"));
		btnPlayVoiceMessageFollowUpNotes.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				actionPlayVoiceMessage("followUp");
			}
		});
		
		lblContactCause = new JLabel();
		lblContactCause.setText(res.getString("lblContactCause"));
		cmbContactCause = ContactCauseComboBox.createComboBox();
		cmbContactCause.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		cmbContactCause.setNotNull(true);
		lblContactCause.setLabelFor(cmbContactCause);

		lblContactResolution = new JLabel();
		lblContactResolution.setText(res.getString("lblContactResolution"));
		cmbContactResolution = ContactResolutionComboBox.createComboBox();
		cmbContactResolution.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		// Unlike the cause combo, resolution starts with no row selected, which lets
		// validateObject detect a missing resolution on close.
		cmbContactResolution.setAutoSelectFirstRow(false);
		lblContactResolution.setLabelFor(cmbContactResolution);
		
		try
		{

			// True when the plant has either route assistant module. A failed lookup leaves the
			// flag false, and the voice buttons are then not added.
			hasRouteAssistant = (ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
					"ROUTEASSISTANT") || ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
							"ROUTEASSISTANTANDROID"));
		}
		catch (Exception e)
		{
			ExceptionHandler.handle(e);
		}
		
		try
		{
			hasRouteAssistantEU = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
					"ROUTEASSISTANTEU");
		}
		catch (Exception e)
		{
			ExceptionHandler.handle(e);
		}
		
	}

	protected void jbInit()
	{
		// All components must exist before they are placed, so initialize runs first.
		initialize();
		ABSGridBagPanel gridBagPanel = new ABSGridBagPanel();

		gridBagPanel.addComponent(lblCallNumber, 1, 1);
		gridBagPanel.addComponent(txtCallNumber, 1, 2, 1, 1);
		gridBagPanel.addComponent(lblCustomer, 2, 1);
		gridBagPanel.addComponent(srfCustomer, 2, 2, 4, 1);
		gridBagPanel.addComponent(lblPhone, 2, 6, 1, 1);
		gridBagPanel.addComponent(txtPhone, 2, 7, 2, 1);
		gridBagPanel.addFilledComponent(titleStatus, 3, 1, 9, 1, 2);
		// Status buttons 1 and 2 sit beside the new and follow-up dates, and buttons 3 and 4
		// beside the in-progress and close dates, matching the order the status listener uses.
		gridBagPanel.addComponent(rbStatus.getRBButton(1), 4, 1, 1, 1);
		gridBagPanel.addComponent(dfNewDate, 4, 2, 1, 1);
		gridBagPanel.addComponent(lblBy1, 4, 4, 1, 1);
		gridBagPanel.addComponent(cmbCreatedByUser, 4, 5, 1, 1);
		gridBagPanel.addComponent(rbStatus.getRBButton(2), 5, 1, 1, 1);
		gridBagPanel.addComponent(dfFollowUpdate, 5, 2, 1, 1);
		gridBagPanel.addComponent(txtFollowUpTime, 5, 3, 1, 1);
		gridBagPanel.addComponent(lblBy2,5,4, 1, 1);
		gridBagPanel.addComponent(cmbFollowUpByUser, 5, 5, 1, 1);
		gridBagPanel.addComponent(rbStatus.getRBButton(3), 4, 6, 1, 1);
		gridBagPanel.addComponent(dfInprogressDate, 4, 7, 2, 1);
		gridBagPanel.addComponent(rbStatus.getRBButton(4), 5, 6, 1, 1);
		gridBagPanel.addComponent(dfCloseDate, 5, 7, 2, 1);
		gridBagPanel.addComponent(cbShowOnRouteList, 6, 2, 3, 1);
		gridBagPanel.addComponent(lblPriority, 6, 6, 1, 1);
		gridBagPanel.addComponent(cmbPriority, 6, 7, 1, 1);
		
		gridBagPanel.addComponent(lblContactCause, 7, 1, 1, 1);
		gridBagPanel.addFilledComponent(cmbContactCause, 7, 2, 2, 1, 2);		
		gridBagPanel.addComponent(lblContactResolution, 7, 6, 1, 1);
		gridBagPanel.addFilledComponent(cmbContactResolution, 7, 7, 2, 1, 2);
		
		gridBagPanel.addFilledComponent(titleContactNotes, 8, 1, 9, 1, 2);
		gridBagPanel.addComponent(lblContactPerson, 9, 1);
		FlowLayout panelLayout = new FlowLayout(FlowLayout.LEFT);
		panelLayout.setHgap(0);
		JPanel textfieldAndButtonPanel = new JPanel(panelLayout);
		textfieldAndButtonPanel.add(cmbContactPerson);
		// Each change of contact person re-evaluates whether the mail button can be used.
		cmbContactPerson.addItemListener(ev -> enableOrDisableEmailBtn());
		textfieldAndButtonPanel.add(btnLaunchEmailForContactPerson);
		gridBagPanel.addFilledComponent(textfieldAndButtonPanel, 9, 2, 1, 1, 2);
		gridBagPanel.addComponent(lblCategory, 9, 6);
		gridBagPanel.addComponent(cmbContactCategory, 9, 7, 3, 1, 17, 2, 1.0, 0.0);
		gridBagPanel.addComponent(lblContactNotes, 10, 1);

		if(hasRouteAssistant || hasRouteAssistantEU)
			gridBagPanel.addComponent(btnPlayVoiceMessageContactNotes, 12, 1);
		
		JScrollPane scrollPane = new JScrollPane(txtContactNotes);
		scrollPane.setPreferredSize(new Dimension(500, 100));
		gridBagPanel.addFilledComponent(scrollPane, 10, 2, 8, 3, 2);
		gridBagPanel.addComponent(lblDepartment, 13, 1);
		gridBagPanel.addComponent(cmbDepartment, 13, 2, 4, 1);
		gridBagPanel.addComponent(lblAttachment, 13, 6);
		gridBagPanel.addComponent(txtAttachment, 13, 7, 1, 1, 17, 2, 1.0, 0.0);
		gridBagPanel.addAnchoredComponent(btnChooseReport, 13, 8, 1, 1, 17);
		// The open-file button is left out of the layout on Linux; the chooser button is always
		// added.
		if (!ABSUtil.isLinuxOS())
			gridBagPanel.addAnchoredComponent(btnOpenReport, 13, 9, 1, 1, 17);
		
		gridBagPanel.addFilledComponent(titleFollowUpNotes, 14, 1, 9, 1, 2);
		gridBagPanel.addComponent(lblFollowUpNotes, 15, 1);
		
		if(hasRouteAssistant || hasRouteAssistantEU)
			gridBagPanel.addComponent(btnPlayVoiceMessageFollowUpNotes, 17, 1);
		
		gridBagPanel.addFilledComponent(txtFollowUpNotes, 15, 2, 8, 3, 2);
		
		setLayout(new BorderLayout());
		add(gridBagPanel, BorderLayout.NORTH);
	}

	protected boolean validateObject()
	{
		// Closing (status 4) requires a resolution whenever resolutions exist, and this check runs
		// before the base validation.
		if (rbStatus.getSelectedValue() == 4 && cmbContactResolution.getItemCount() > 0 && cmbContactResolution.getSelectedItem() == null)
		{
			JOptionPane.showMessageDialog(this,
					res.getString("titleContactResolution") + " " + res.getString("msgShouldBeFilled"),
					res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
			return false;
		}
		boolean ret = super.validateObject();
		if (!ret)
			return false;
		ContactPerson cp = (ContactPerson)cmbContactPerson.getSelectedItem();
		// An inactive contact person only triggers a warning; validation still returns true and
		// the save goes ahead.
		if (cp != null && cp.isActive() == false)
		{
			JOptionPane.showMessageDialog(this,
				res.getString("msgPersonInactive"),
				res.getString("msgWarning"),
				JOptionPane.WARNING_MESSAGE);
		}
		return true;
	}

	protected void actionPlayVoiceMessage(String notesType)
	{
		Contact contact = (Contact)getCurrentObject();

		try
		{
			//1. load sound
			Sound sound = new Sound();

			// When no SOUND row can be found, id stays 0 and a fixed format is built instead:
			// 22050 Hz, 16-bit, 2 channels, 4 bytes per frame (2 channels × 2 bytes),
			// little-endian.
			long id = 0;
			try
			{
				id = ProxyAppServer.getInstance().getHelperMgr().getFirstID("SOUND", "SOUND_ID");
			}
			catch (Exception e)
			{
			}

			if (id > 0)
				sound = (Sound)ProxyAppServer.getInstance().getGarmentMgr().genericLoad(id, Sound.class);
			else
			{
				sound.setEncoding(3);

				sound.setSampleRate(22050);
				sound.setSampleSizeInBits(16);
				sound.setChannels(2);
				sound.setFrameSize(4);
				sound.setFrameRate(22050);
				sound.setBigEndian(false);
			}

			if (notesType.equals("contact"))
			{
				// Frame length is taken as half the byte count, so a 44100-byte recording gives
				// 22050 frames. The button enabling in mapObjectToScreen ensures the array exists
				// before this runs.
				sound.setFrameLength(contact.getContactWav().getContactWav().length / 2);
				sound.setSound(contact.getContactWav().getContactWav());
			}
			else if (notesType.equals("followUp"))
			{
				sound.setFrameLength(contact.getContactWav().getFollowUpWav().length / 2);
				sound.setSound(contact.getContactWav().getFollowUpWav());
			}
			SoundPlayer.playSound(sound);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}


	/* (non-Javadoc)
	 * @see obvatia.swing.JABSPresentationObject#setFocusOnFirstField()
	 */
	public void setFocusOnFirstField()
	{
		// With a parent object the customer field is disabled, so focus is requested only when
		// there is none.
		if (getParentObject() == null)
			srfCustomer.getEditor().getEditorComponent().requestFocus();
	}

	public void reinitialize()
	{
		super.reinitialize();
		// Clears the search field's remembered customer after the base reset.
		srfCustomer.resetPreviousCustomer();
	}
	
	private void actionOpenMailForContactPerson()
	{
		ContactPerson currentContactPerson = (ContactPerson)cmbContactPerson.getSelectedItem();
		
		// Falls back to the selected customer's address when no person is chosen or the person has
		// no address; otherwise it also passes the call number and follow-up notes text.
		if (currentContactPerson == null || currentContactPerson.getEMail() == null)
			EmailHelper.launchDefaultMail(srfCustomer.getSelectedCustomer().getEMail());
		else
			EmailHelper.launchDefaultMail(currentContactPerson.getEMail(), txtCallNumber.getText(), txtFollowUpNotes.getText());
	}
	
	private void enableOrDisableEmailBtn()
	{
		ContactPerson currentContactPerson = (ContactPerson)cmbContactPerson.getSelectedItem();
		// The button stays disabled until the selected person has a non-null e-mail address.
		btnLaunchEmailForContactPerson.setEnabled(currentContactPerson != null && currentContactPerson.getEMail() != null);
	}

	/**
	 * A new status was chosen: the date of that status is set to today when it is empty, the
	 * dates of the later statuses are cleared, and the route list flag may be changed only while
	 * the contact is open (status 1 or 2).
	 */
	private class StatusChangeListener implements java.beans.PropertyChangeListener
	{
		public void propertyChange(java.beans.PropertyChangeEvent evt)
		{
			int status = rbStatus.getSelectedValue();
			JABSDateField[] dates = {dfNewDate, dfFollowUpdate, dfInprogressDate, dfCloseDate};
			for (int i = 0; i < dates.length; i++)
			{
				// Date index i belongs to status i+1. For example, status 3 enables new, follow-up
				// and in-progress dates, sets today on the in-progress date if it is empty, and
				// clears the close date.
				boolean reached = i + 1 <= status;
				// Reached dates are editable only at access level 0, and the new date stays locked
				// while bDisableFields is set.
				dates[i].setEnabled(reached && getAccessLevel() == 0 && !(i == 0 && bDisableFields));
				if (i + 1 == status && dates[i].getDate() == null)
					dates[i].setDate(new java.util.Date());
				else if (!reached)
					dates[i].clearField();
			}
			cbShowOnRouteList.setEnabled(status <= 2 && getAccessLevel() == 0);
		}
	}
}
