/*
 * A table panel lists WEBUser records and deletes them through the customer manager. getCollection
 * rewrites the selection criteria before the server load. It replaces any existing newwebapp
 * condition, turns a string budget-transaction flag into 1 or 0, and adds the NEWWEBAPPLICATION
 * setting and the show-all-plants checkbox state. A toolbar button opens the default mail
 * application for the selected user's address. A selection listener enables that button only when
 * the setting is on and the selected user has a non-empty email address. The constructor wires
 * these listeners right after super returns, so the button and table must already exist by then.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.WEBUser;
import obvatia.forms.EmailHelper;
import obvatia.models.customer.WebUserTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.button.JABSButton;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JPanel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class WebUserTable extends JABSTablePanel
{

    ABSResourceBundle res = ABSResourceBundle.getBundle("WebUser_Res"); // NOI18N

    //flag indicating whether the new web application is used
    private boolean ssNewWebApp;

    /**
     * These fields have no initializer, so values assigned during the superclass constructor are
     * not overwritten afterwards.
     */
    private JABSCheckBox showWebUsersForAllPlants;
    private JABSButton btnLaunchEmail;

    public WebUserTable(Frame parent)
    {
        super(true, 127);
        setTitle(res.getString("Title"));

        ssNewWebApp = ProxyAppServer.getInstance().getBooleanSettingValue("NEWWEBAPPLICATION");
        addEventsOnComponents();
    }

    protected DataEntryFormIC createDataEntryDialog() throws Exception
    {
        return new WebUserDialog(this, getAccessLevel(), tableModel);
    }

    public void deleteRecord(long id) throws Exception
    {
        ProxyAppServer.getInstance().getCustomerMgr().genericDelete(id, WEBUser.class);
    }

    protected IABSTableModel initTableModel()
    {
        return new WebUserTableModel();
    }

    protected TableColumnModel initTableColumnModel()
    {
        TableColumnModel tcm = new DefaultTableColumnModel();
        // Each TableColumn takes a model index and a preferred width in pixels.
        tcm.addColumn(new TableColumn(0, 150));
        tcm.addColumn(new TableColumn(1, 100));
        tcm.addColumn(new TableColumn(2,75));
        tcm.addColumn(new TableColumn(3,75));
        tcm.addColumn(new TableColumn(4,75));
         tcm.addColumn(new TableColumn(5,75));
        return tcm;
    }

    protected void createAddToolPanel()
    {
        // If this runs during the superclass constructor, field initializers have not run yet and
        // res is null, so the bundle is loaded here.
        if (res == null)
        {
            res = ABSResourceBundle.getBundle("WebUser_Res"); // NOI18N
        }
        addToolPanel = new JPanel();
        showWebUsersForAllPlants = new JABSCheckBox(res.getString("showAllPlants"));
        showWebUsersForAllPlants.addItemListener(new MyItemListener());
        addToolPanel.add(showWebUsersForAllPlants);
    }

    protected void doAfterUpdateGrid() {
        // Unchecks the box after each grid update, so the next query reads false until the user
        // checks it again.
        if(showWebUsersForAllPlants.isSelected()){
            showWebUsersForAllPlants.setSelected(false);
        }
    }

    public Collection getCollection(SelectionCriteria sc) throws Exception
    {
        if (sc == null) sc = new SelectionCriteria();
        // Drops any earlier newwebapp condition so the one added below is not duplicated.
        SelectionCriteria.ConditionObject co = sc.getConditionForField("newwebapp");
        if (co != null) sc.removeCondition(co);

        co = sc.getConditionForField("ALLOWCREATEBUDGETTRANSACTIONS");
        // A string value of "Y" becomes 1, and any other string (such as "N") becomes 0.
        // Non-string values are left unchanged.
        if (co != null && co.value instanceof String) {
            if (co.value.equals("Y")) {
                co.value = 1;
            } else {
                co.value = 0;
            }
        } 
            
        sc.addCondition("newwebapp", 1, ssNewWebApp, 9);
        sc.addCondition("showAllPlants", 1, showWebUsersForAllPlants.isSelected(), 9);

        return ProxyAppServer.getInstance().getCustomerMgr().genericGetAll(sc, WEBUser.class);
    }

    /* LAUNCH DEFAULT mail application - action and stuff*/

    @Override
    protected ArrayList<JABSButton> getButtonsToolBarOthers() {
        // Same null guard as createAddToolPanel, for calls made before field initializers have
        // run.
        if(res == null)
            res = ABSResourceBundle.getBundle("WebUser_Res");
        
        btnLaunchEmail = new JABSButton(true);
        btnLaunchEmail.setText(res.getString("btnEmail"));
        btnLaunchEmail.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/mailtoolbar.png"));
        btnLaunchEmail.setToolTipText(res.getString("btnEmail"));
        // Starts disabled. onTableItemSelected enables it on a later selection.
        btnLaunchEmail.setEnabled(false);

        // Appends to the superclass's buttons instead of replacing them.
        ArrayList<JABSButton> tbList = super.getButtonsToolBarOthers();
        tbList.add(btnLaunchEmail);

        return tbList;
    }

    /**
     * Assigns actions on listening for comonents.
     */
    private void addEventsOnComponents() {
        //action for 'Launch default mail application' button
        btnLaunchEmail.addActionListener(ev -> EmailHelper.launchDefaultMail(((WEBUser)getSelectedObject()).getEmailAddress()));

        // Every selection change re-evaluates whether the email button is enabled.
        table.getSelectionModel().addListSelectionListener(ev -> onTableItemSelected());
    }

    /**
     * Launch when row item in table is selected - manage the enabled state of the btnLaunchEmail button.
     * This button is enabled only in the new web application.
     */
    private void onTableItemSelected() {
        //Note: btnLaunchEmail button is enabled only for the new web application
        WEBUser webUser = (WEBUser)getSelectedObject();
        // The button is enabled only for the new web application and a non-empty email address.
        boolean isEmailFilled = ssNewWebApp && webUser != null && webUser.getEmailAddress() != null &&  webUser.getEmailAddress().length() > 0;

        //Manage button
        btnLaunchEmail.setEnabled(isEmailFilled);
    }

   
}
