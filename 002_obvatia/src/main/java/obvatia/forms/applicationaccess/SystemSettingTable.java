/*
 * Lists the system settings of one plant, optionally narrowed to one setting group, in a sortable
 * table panel whose header holds a plant box and a setting group box. Choosing in either box runs
 * refresh, which reloads through populate only when the chosen plant or group object differs from
 * the one last loaded. getCollection then asks for the group's password if it has one and fetches
 * the rows from the configuration manager. lastPlant and lastSettingGroup link the two: a
 * successful load stores the current choice, and any failure or cancel resets them to fresh
 * placeholder objects so the next refresh reloads. Header buttons open copy and export dialogs for
 * the chosen plant, and a toolbar button sends a test mail while the mail settings group is shown.
 */
package obvatia.forms.applicationaccess;

import obvatia.bl.applicationaccess.SettingGroup;
import obvatia.bl.applicationaccess.SystemSetting;
import obvatia.bl.plant.Plant;
import obvatia.forms.plant.PlantComboBox;
import obvatia.models.applicationaccess.SystemSettingTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSPrintGridHeaderRow;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.button.JABSButton;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public final class SystemSettingTable extends JABSTablePanel {

    /**
     * Has no initializer, so the bundle that createHeaderPanel assigns is not cleared when this
     * class's field initializers run after the superclass constructor returns; the constructor
     * reads it right after super(...).
     */
    private transient ABSResourceBundle res;
    // ComboBox fields, labels and buttons
    private PlantComboBox cmbPlant;
    private SettingGroupComboBox cmbSettingGroup;
    /**
     * Current choice, read from the two boxes by refresh; the constructor's call to refresh
     * replaces these starting values before any load.
     */
    private Plant plant = new Plant(0L);
    private SettingGroup settingGroup = new SettingGroup(" ");
    /**
     * Last plant and group actually loaded, compared by reference in refresh. These placeholders,
     * and the ones set after a failed or cancelled load, are new objects that no box holds, so
     * they always differ from the next choice and force a reload.
     */
    private Plant lastPlant = new Plant(-1L);
    private SettingGroup lastSettingGroup = new SettingGroup("");
    private JABSButton btnTestEmail;
    private JABSButton btnCopyFromPlant;
    private JABSButton btnExportForPlant;
    /**
     * Kept so that actionDestroy can dispose the copy dialog; the export dialog below is kept for
     * the same reason.
     */
    private CopySystemSettingsForm dlgDefinePeriod;
    private ExportSystemSettingsForm dlgExportSystemSettings;


    /**
     * Creates new form SystemSettingTable
     */
    public SystemSettingTable(Frame parent)
    {
        // The superclass constructor must already have run createHeaderPanel and
        // getButtonsToolBarSpecial, because res and the buttons used below are assigned only
        // there.
        super(true, 98);  //table is sortable
        setTitle(res.getString("titleSystem_Settings"));
        setParentObject(null);
        // The mail button stays hidden until getCollection loads the mail settings group; copy and
        // export stay disabled until refresh finds a chosen plant.
        btnTestEmail.setVisible(false);
        btnCopyFromPlant.setEnabled(false);
        btnExportForPlant.setEnabled(false);
        // the rows of the plant and group the boxes show as chosen
        refresh();
    }

    @Override
    public boolean actionDestroy()
    {
        return actionDestroy(false);
    }

    @Override
    public boolean actionDestroy(boolean poolJPO)
    {
        // first dispose table panel
        if (!super.actionDestroy(poolJPO))
        {
            // If the superclass refuses to close, the copy and export dialogs are left open as
            // well.
            return false;
        }
        // Null when the dialog was never opened.
        if(dlgDefinePeriod != null)
        {
            dlgDefinePeriod.dispose();
        }
        if(dlgExportSystemSettings != null)
        {
            dlgExportSystemSettings.dispose();
        }
        return true;
    }
        
    public void deleteRecord(long id) throws Exception
    {
        // no delete menu item
    }
  
    /**
     * Supplies the extra toolbar button; btnTestEmail is created only here, so the constructor and
     * getCollection depend on this having run.
     */
    protected ArrayList getButtonsToolBarSpecial()
    {
        btnTestEmail = new JABSButton(true);
        btnTestEmail.setText(res.getString("btnTestEmail_Text1"));
        btnTestEmail.addActionListener(new TestEmailActionListener());
        btnTestEmail.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/email.gif"));
        ArrayList<JABSButton> al = new ArrayList<>();
        al.add(btnTestEmail);
        return al;
    }

    private boolean hasPasswordAnySettingGroup()
    {
        // Scans every group in the group box's model; a group whose password is null or empty
        // counts as unprotected.
        ArrayList<SettingGroup> allSettingGroups = ((IABSTableModel) cmbSettingGroup.getModel()).getDataArray();
        for(SettingGroup sg: allSettingGroups)
        {
            if(sg.getPassword() != null && !sg.getPassword().equals(""))
            {
                return true;
            }
        }
        return false;
    }

    public Collection getCollection(SelectionCriteria sc)
    {
        // No plant chosen: nothing is loaded and the markers are left as they are.
        if(plant == null)
        {
            return null;
        }
        
        // With no group chosen, all groups are loaded and the password check below is skipped, so
        // the group box becomes mandatory whenever any group has a password.
        if(settingGroup == null)
        {
            cmbSettingGroup.setNotNull(hasPasswordAnySettingGroup());
        }
        
        // A non-empty password must be typed into a confirm dialog before any rows are read.
        if(settingGroup != null && settingGroup.getPassword() != null 
                && !settingGroup.getPassword().equals(""))
        {
            // ask for password first
            table.requestFocus();
            JPasswordField txtPassword = new JPasswordField();
            Object[] options = new Object[] {res.getString("itemPassword"), txtPassword};
            if(JOptionPane.OK_OPTION != 
                    JOptionPane.showConfirmDialog(SystemSettingTable.this.getParent(),
                    options, res.getString("msgEnter_setting_group"), 
                        JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE))
            {
                // Cancel: focus goes back to the group box and the markers are reset, so choosing
                // the same plant and group again reloads and asks again.
                cmbSettingGroup.requestFocus();
                lastPlant = new Plant(-1L);
                lastSettingGroup = new SettingGroup("");
                return null;
            }
            
            // Compared as plain text with the group's stored password; a mismatch is handled like
            // a cancel.
            String p = new String(txtPassword.getPassword());
            if(!settingGroup.getPassword().equals(p))
            {
                JOptionPane.showMessageDialog(SystemSettingTable.this,
                    res.getString("msgWrong_password_"));
                cmbSettingGroup.requestFocus();
                lastPlant = new Plant(-1L);
                lastSettingGroup = new SettingGroup("");
                return null;
            }
            table.requestFocus();
        }
        
        try
        {
            
            // The test mail button shows only for the group whose name matches this text, ignoring
            // case.
            btnTestEmail.setVisible(settingGroup != null && 
                    settingGroup.getGroupName().equalsIgnoreCase("E-Mail settings"));
            // groupName stays null when no group or the "all" entry is chosen, which asks for
            // every group of the plant; in that case the box is set to an "all" entry built from
            // the same resource label.
            String groupName = null;
            if(settingGroup != null && !settingGroup.getGroupName().equals(
                    res.getString("lblSettingAll")))
            {
                groupName = settingGroup.getGroupName();
            }
            else
            {
                SettingGroup allGroup = new SettingGroup();
                allGroup.setGroupName(res.getString("lblSettingAll"));
                cmbSettingGroup.setSelectedItem(allGroup);
            }
            long plantID = plant.getID();
            
            // and call getAllSystemSettings on the server
            ArrayList<SystemSetting> data = ProxyAppServer.getInstance().getConfigurationMgr().
                    getAllSystemSettings(plantID, groupName, 
                    null, //no search for certain settings
                    false);  //not server
            // Recording the loaded choice lets refresh skip reloading while the boxes keep these
            // same objects.
            lastPlant = plant;
            lastSettingGroup = settingGroup;
            return data; 
        }
        catch (Exception ex)
        {
            // A failed fetch shows the error, resets the markers so that the next refresh retries,
            // and returns null.
            ExceptionHandler.handle(ex);
            lastPlant = new Plant(-1L);
            lastSettingGroup = new SettingGroup("");
            return null;
        }
    }

   
    protected DataEntryFormIC createDataEntryDialog() throws Exception
    {        
        return new SystemSettingDialog(this, getAccessLevel(), tableModel);
    }

    protected IABSTableModel initTableModel()
    {
        return new SystemSettingTableModel();
    }

    protected TableColumnModel initTableColumnModel()
    {
        // Four columns bound to model columns 0 to 3 in order, with preferred widths 200, 100, 120
        // and 250; in TableColumn(index, width) the first number is the model index.
        TableColumnModel tcm = new DefaultTableColumnModel();
        // 0
        tcm.addColumn(new TableColumn(0, 200));
        // 1
        tcm.addColumn(new TableColumn(1, 100));
        // 2
        tcm.addColumn(new TableColumn(2, 120));
        // 3
        tcm.addColumn(new TableColumn(3, 250));
        return tcm;
    }

    public ArrayList getHeaderForPrint()
    {
        // No print header until both a plant and a group are chosen; otherwise two rows: plant
        // code and name, then the group name.
        if(plant == null || settingGroup == null)
        {
            return null;
        }
        ArrayList<ABSPrintGridHeaderRow> header = new ArrayList<ABSPrintGridHeaderRow>();
        header.add(new ABSPrintGridHeaderRow(res.getString("Plant_"), plant.getCode(), 
                plant.getName()));
        header.add(new ABSPrintGridHeaderRow(res.getString("Setting_group_"), settingGroup.getGroupName()));
        return header;
    }

	
    @Override
    protected void createHeaderPanel()
    {
        res = ABSResourceBundle.getBundle ("SystemSetting_Res");        
        headerPanel = new JPanel(new BorderLayout());
        
        ABSGridBagPanel myPanel = new ABSGridBagPanel();
              
        // parent plant
        JLabel lblPlant = new JLabel();
        lblPlant.setText(res.getString("lblPlant_Text"));
        cmbPlant =  PlantComboBox.createComboBox(false);   
        cmbPlant.setNotNull(true);
        cmbPlant.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);   
        lblPlant.setLabelFor(cmbPlant);
        cmbPlant.addActionListener(new ComboActionListener());
        // Leaves the plant box with no selection, so refresh sees a null plant and shows an empty
        // table until a plant is picked.
        cmbPlant.setSelectedIndex(-1);
        
        // setting group
        JLabel lblSettingGroup = new JLabel();
        lblSettingGroup.setText(res.getString("lblSettingGroup_Text"));
        cmbSettingGroup =  SettingGroupComboBox.createComboBox();   
        // Starts optional; getCollection may make it mandatory when any group has a password.
        cmbSettingGroup.setNotNull(false);
        cmbSettingGroup.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);   
        lblSettingGroup.setLabelFor(cmbSettingGroup);
        cmbSettingGroup.addActionListener(new ComboActionListener());
        
        btnCopyFromPlant = new JABSButton(false);
        btnCopyFromPlant.setText(res.getString("btnCopyAllSS"));
        btnCopyFromPlant.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/AddWizard.gif"));
        btnCopyFromPlant.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                openCopyDialog();
            }
        });
        // Copy and export stay hidden when the plant box holds one entry or none.
        btnCopyFromPlant.setVisible(cmbPlant.getModel().getSize() > 1);
        
        btnExportForPlant = new JABSButton(false);
        btnExportForPlant.setText(res.getString("btnExportForPlant"));
        btnExportForPlant.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Export.gif"));
        btnExportForPlant.addActionListener(e -> actionExportSystemSettings());
        btnExportForPlant.setVisible(cmbPlant.getModel().getSize() > 1);
        
        // The plant label, plant box and both buttons share the first line of the grid, and the
        // group label and box go on the next.
        myPanel.addComponent(lblPlant, 1, 1);
        myPanel.addComponent(cmbPlant, 1, 2);
        myPanel.addAnchoredComponent(btnCopyFromPlant, 1, 3, 1, 2, 
            GridBagConstraints.NORTHEAST);
        myPanel.addAnchoredComponent(btnExportForPlant, 1, 4, 1, 2,
            GridBagConstraints.NORTHEAST);
        
        myPanel.addComponent(lblSettingGroup, 2, 1);
        myPanel.addComponent(cmbSettingGroup, 2, 2);
        
        headerPanel.add(myPanel, BorderLayout.WEST);
    }
    
    
   
    
    private void refresh()
    {
        // Either box may return null when nothing is selected.
        plant = (Plant) cmbPlant.getSelectedItem();
        settingGroup = (SettingGroup) cmbSettingGroup.getSelectedItem();
        
        // populate
        boolean shouldRefresh = settingGroup != lastSettingGroup || plant != lastPlant;
        if(shouldRefresh && 
               (settingGroup == null || settingGroup.getGroupName() != null))
        {
            setParentObject(plant);
            // Copy and export are enabled only while a plant is chosen.
            btnCopyFromPlant.setEnabled(plant != null);
            btnExportForPlant.setEnabled(plant != null);
            if(plant != null)
            {
                populate(null);
            }
            else
            {
                // With no plant the table is emptied instead of loaded, and the mail button is
                // hidden.
                tableModel.removeAllRows();
                btnTestEmail.setVisible(false);
            }
        }
    }
    
    private void openCopyDialog()
    {
        // dialogOpened runs before the form is built; the field keeps the newest form so that
        // actionDestroy can dispose it.
        dialogOpened();
        dlgDefinePeriod = new CopySystemSettingsForm(getParentFrame(), SystemSettingTable.this, plant);
    }
    
    private void actionExportSystemSettings()
    {
        dialogOpened();
        dlgExportSystemSettings = new ExportSystemSettingsForm(getParentFrame(), SystemSettingTable.this, plant);
    }


    /**
     * A plant or setting group was chosen: the settings are read again.
     */
    private class ComboActionListener implements java.awt.event.ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            refresh();
        }
    }

    /**
     * Sends a test mail, with the mail settings of the plant shown, to the address the user gives.
     */
    private class TestEmailActionListener implements java.awt.event.ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            // Needs a chosen plant, whose id the server uses for the mail settings.
            if (plant == null)
                return;
            String address = JOptionPane.showInputDialog(SystemSettingTable.this, res.getString("msgTestEmailAddress"));
            // Cancel returns null and blank input is ignored; the address is trimmed before it is
            // sent.
            if (address == null || address.trim().equals(""))
                return;
            try
            {
                ProxyAppServer.getInstance().getConfigurationMgr().sendTestEmail(plant.getID(), address.trim());
                JOptionPane.showMessageDialog(SystemSettingTable.this, res.getString("msgTestEmailSent"));
            }
            catch (Exception ex)
            {
                ExceptionHandler.handle(ex);
            }
        }
    }
}
