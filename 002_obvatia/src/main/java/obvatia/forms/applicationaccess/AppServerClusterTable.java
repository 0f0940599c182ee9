/*
 * Lists application server clusters of one type in a grid and lets the user add, modify or delete
 * them, or send a shutdown message. The type combo in the header sets clusterType. That value
 * filters the query in getCollection, decides which toolbar buttons refreshToolbar enables and
 * controls whether the shutdown button shows. At construction the scheduling-mechanism check picks
 * the starting type and hides option 0 when the new mechanism is off. The isFromShutdownMsgBtn
 * flag is set only while actionShutdownMessage runs, and it switches createDataEntryDialog between
 * the shutdown-message dialog and the cluster dialog.
 */
package obvatia.forms.applicationaccess;

import obvatia.bl.applicationaccess.AppServerCluster;
import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.models.applicationaccess.AppServerClusterTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.button.JABSButton;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class AppServerClusterTable extends JABSTablePanel
{
    /**
     * This initializer runs only after the super constructor returns, so it replaces the bundle
     * that createHeaderPanel already loaded for itself.
     */
    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("AppServerCluster_Res");

    /**
     * Stays -1 until setDefaults picks 0 or 1. Type 0 allows Add and Delete, while type 1 shows
     * the shutdown button instead.
     */
    private int clusterType = -1;

    private JLabel lblClusterType;
    private JABSOptionsComboBox cmbClusterType;
    private JABSButton btnShutdownMessage;

    private boolean isFromShutdownMsgBtn;

    public AppServerClusterTable(Frame parent)
    {
        super(true, 103);
        setAccessLevel(1);
        setTitle(res.getString("titleAppServerClusters"));
        setDefaults();
    }
    private void setDefaults()
    {
        // The type is chosen before populate, so the first query already filters on a real type
        // rather than -1.
        if(! ProxyAppServer.getInstance().getAppServerMgr().isNewSchedulingMechanism())
        {
            cmbClusterType.setOptionVisible(0, false);
            clusterType = 1;
        }
        else
        {
            cmbClusterType.setOptionVisible(0, true);
            clusterType = 0;
        }

        cmbClusterType.setSelectedOption(clusterType);
        populate();
    }

    @Override
    protected void createHeaderPanel()
    {
        // called from the super constructor, before the field initializer has run
        if(res == null)
            res = ABSResourceBundle.getBundle("AppServerCluster_Res");

        headerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));

        lblClusterType = new JLabel();
        lblClusterType.setText(res.getString("lblClusterType_Text"));

        cmbClusterType = new ClusterTypeBBtnGroup(this).createComboBox();
        cmbClusterType.setNotNull(true);
        cmbClusterType.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

        cmbClusterType.addItemListener(new ItemListener()
        {
            @Override
            public void itemStateChanged(ItemEvent arg0)
            {
                // The listener sets the type before populate, because getCollection reads
                // clusterType when it builds its filter.
                setClusterType(((Integer)cmbClusterType.getSelectedOption()).intValue());
                populate();
            }
        });

        btnShutdownMessage = new JABSButton("Shutdown Message");
        btnShutdownMessage.addActionListener(e -> actionShutdownMessage());

        headerPanel.add(lblClusterType);
        headerPanel.add(cmbClusterType);
        headerPanel.add(btnShutdownMessage);
    }
    public Collection getCollection(SelectionCriteria sc) throws Exception
    {
        if(sc == null)
            sc = new SelectionCriteria();

        // Only clusters whose TYPE matches the combo's current selection are loaded.
        sc.addCondition("TYPE", 1, Integer.valueOf(clusterType), 9);
        ArrayList<AppServerCluster> clusters = ProxyAppServer.getInstance().getApplicationAccessMgr().genericGetAll(sc, AppServerCluster.class);
        // the clusters read carry their master's ID only: the grid shows the master server as the server list has it
        ArrayList<ApplicationServer> servers = ProxyAppServer.getInstance().getApplicationAccessMgr().genericGetAll(new SelectionCriteria(), ApplicationServer.class);
        for (AppServerCluster cluster : clusters)
        {
            // indexOf relies on equals between the cluster's master and the listed servers; a
            // master with no match keeps the object it was read with.
            int index = servers.indexOf(cluster.getMasterApplicationServer());
            if (index >= 0)
                cluster.setMasterApplicationServer(servers.get(index));
        }
        return clusters;
    }
    public void setClusterType(int type)
    {
        clusterType = type;
    }
    @Override
    protected void refreshToolbar()
    {
        // Full access means access level 0; the constructor sets level 1, so the buttons below
        // stay disabled until the level is changed.
        boolean fullAccess = (getAccessLevel() == 0);
        boolean gridFilled = (tableModel.getRowCount() != 0);

        // Each bit of currentConfig says whether that button exists: 1 is Add, 2 is Modify, 4 is
        // Delete.
        if((currentConfig & 1) != 0)
            btnAdd.setEnabled(fullAccess && clusterType == 0);

        if((currentConfig & 2) != 0)
            btnModify.setEnabled(fullAccess && gridFilled);

        if((currentConfig & 4) != 0)
            btnDelete.setEnabled(fullAccess && gridFilled && clusterType == 0);

        // The null check keeps a toolbar refresh from failing before the header panel has built
        // the button.
        if(btnShutdownMessage != null)
        {
            btnShutdownMessage.setVisible(clusterType == 1);
            btnShutdownMessage.setEnabled(fullAccess);
        }
    }
    public void deleteRecord(long id) throws Exception
    {
        ProxyAppServer.getInstance().getApplicationAccessMgr().genericDelete(id, AppServerCluster.class);
    }
    protected DataEntryFormIC createDataEntryDialog() throws Exception
    {
        // The flag is true only inside actionShutdownMessage, so Add and Modify opened from the
        // toolbar get the cluster dialog.
        return (isFromShutdownMsgBtn) ? new ShutdownAppServerClMsgDialog(this, getAccessLevel(), tableModel) :
                new AppServerClusterDialog(this, getAccessLevel(), tableModel);
    }
    protected IABSTableModel initTableModel()
    {
        return new AppServerClusterTableModel();
    }
    protected TableColumnModel initTableColumnModel()
    {
        TableColumnModel tcm = new DefaultTableColumnModel();
        // There are four columns, model indexes 0 to 3, with preferred widths of 90, 200, 100 and
        // 150 pixels.
        tcm.addColumn(new TableColumn(0, 90));
        tcm.addColumn(new TableColumn(1, 200));
        tcm.addColumn(new TableColumn(2, 100));
        tcm.addColumn(new TableColumn(3, 150));

        return tcm;
    }

    @Override
    protected void openDialog(int mode) throws Exception
    {
        if(dataEntryDialog != null)
        {
            // If the open dialog refuses to close, for example with unsaved input, the new one is
            // not opened and the old one stays.
            if(!dataEntryDialog.actionDestroy())
                return;
            else
                dataEntryDialog = null;
        }

        super.openDialog(mode);
    }
    @Override
    public void dialogClosed()
    {
        super.dialogClosed();
        // This restores button states, including Modify, which actionShutdownMessage disabled.
        refreshToolbar();
    }
    private void actionShutdownMessage()
    {
        // The flag must be set before openDialog so that the dialog created while opening is the
        // shutdown one.
        isFromShutdownMsgBtn = true;

        try
        {
            btnModify.setEnabled(false);
            openDialog(2);
        }
        catch (Exception e)
        {
            ExceptionHandler.handleWithLogOnly(e, "");
        }
        finally
        {
            // It is cleared in finally so that even a failed open does not leave later dialogs in
            // shutdown mode.
            isFromShutdownMsgBtn = false;
        }
    }
}
