/*
 * Builds a non-resizable dialog that shows read-only details about the server connection, the
 * workstation, the signed-in user and the client, server and database versions. The constructor
 * runs jbInit and then pack. jbInit reads every value once from ProxyAppServer, ABSSettings,
 * MainFrame and Version, and fills four sections, each a fading header label above its own grid.
 * All eleven text fields go through createControl, which makes them non-editable. A report server
 * table is appended only when no report server is configured, a small button opens or raises the
 * shared response times window, and OK hides and disposes the dialog.
 */
package obvatia.forms;

import obvatia.bl.Version;
import obvatia.forms.applicationaccess.ReportServerTable;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSComboBox;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.button.JABSOKButton;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;

import com.borland.jbcl.layout.VerticalFlowLayout;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Point;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Field values are copied into the text fields only while jbInit runs, so an open dialog does not
 * follow later changes to the user, station or server; a new instance is needed to show fresh
 * values.
 */
public class SystemInformation extends JDialog {

    /**
     * Initialized with the field, before the constructor body runs, so jbInit can read every
     * label, title and tooltip from it.
     */
    private ABSResourceBundle res = ABSResourceBundle.getBundle("SystemInformation_Res");
    /**
     * Holds the stacked sections in CENTER and the OK and credit strip in SOUTH; it is the only
     * component put into the content pane.
     */
    JPanel panelCenter = new JPanel();
    JABSOKButton btnOK = new JABSOKButton();
    //panel license
    private JButton btnResponse = new JButton(
            ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/ResponseTimes.gif"));
    /**
     * Each of the four sections is a BorderLayout panel whose fading label goes NORTH and whose
     * grid goes CENTER, or WEST for the version section.
     */
    private JPanel panelLicense = new JPanel();
    private JABSFaddingLabel lblLicense = new JABSFaddingLabel();
    /**
     * The labels and text fields below are created in jbInit rather than at declaration, so they
     * stay null until it has run.
     */
    private JABSStringTextField txtApplicationServer;
    private JABSStringTextField txtDatabaseSID;
    private JLabel lblApplicationServer;
    private JLabel lblDatabaseSID;
    //panel station
    private JPanel panelStation = new JPanel();
    private JABSFaddingLabel lblStation = new JABSFaddingLabel();
    private JLabel lblID;
    private JLabel lblStationName;
    private JLabel lblUserDir;
    private JABSStringTextField txtID;
    private JABSStringTextField txtStationName;
    private JABSStringTextField txtUserDir;
    //panel user
    private JPanel panelUser = new JPanel();
    private JABSFaddingLabel lblUser = new JABSFaddingLabel();
    private JLabel lblUserName;
    private JLabel lblUserType;
    private JLabel lblGroupUser;
    private JABSStringTextField txtUserName;
    private JABSStringTextField txtUsers;
    private JABSStringTextField txtGroupUser;
    //panel version
    private JPanel panelVersion = new JPanel();
    private JABSFaddingLabel lblVersion = new JABSFaddingLabel();
    private JLabel lblEnterprise = new JLabel();
    private JLabel lblClientVer;
    private JLabel lblServerVer;
    private JLabel lblDBVer;
    private JABSStringTextField txtClientVer;
    private JABSStringTextField txtServerVer;
    private JABSStringTextField txtDBVer;

    private JLabel lblReportServer;
    private JABSCheckBox cbAll;
    private JABSComboBox reportServerCombo;

    /**
     * Default constructor
     *
     * @param parent the parent
     */
    public SystemInformation(Frame parent) {
        super(parent);
        // enable window events
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        // If jbInit throws, for example from one of the server lookups, the stack trace is printed
        // and pack is skipped, leaving only the part of the dialog that was already built.
        try {
            jbInit();
            pack();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private JComponent createPanelReportServer() {
        // Anonymous subclass that overrides enableDisableActions with an empty body, because this
        // dialog gives the table no actions to toggle.
        ReportServerTable table = new ReportServerTable() {
            @Override
            protected void enableDisableActions() {
                // no actions to enable or disable here
            }
        };

        // A fixed 500 by 200 preferred size lets the vertical layout reserve room for the table
        // whatever its contents.
        table.setPreferredSize(new Dimension(500, 200));

        return table;
    }

    /**
     * Brings up the response times form. If this form is already created it is just brought on top of the other windows. If it is minimized,
     * it is first restored.
     */
    private void actionResponseSelected() {
        // The response times window is kept on the MainFrame singleton, so every SystemInformation
        // dialog shares one instance; the first click creates it and registers it there.
        ResponseTimes dlg = (ResponseTimes) MainFrame.getInstance().getResponseTimeFrame();
        if (dlg == null) {
            dlg = new ResponseTimes();
            MainFrame.getInstance().setResponseTimeFrame(dlg);
        } else {
            // In case if the form is minimized
            if (dlg.getState() == Frame.ICONIFIED) {
                // An iconified window would not show even after toFront, so it is restored to the
                // normal state first.
                dlg.setState(Frame.NORMAL);
            }
            // Move the dialog to the front
            dlg.toFront();
        }

        // Centers the response window over this dialog. For a 600 by 400 dialog at (100, 50) and a
        // 400 by 300 response window, x = (600 - 400) / 2 + 100 = 200 and y = (400 - 300) / 2 + 50
        // = 100. A larger response window gives negative offsets, so it sits above and to the left
        // of this dialog.
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = getSize();
        Point loc = getLocation();
        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x,
                (frmSize.height - dlgSize.height) / 2 + loc.y);
        // Reached on both branches, so a newly created window is shown and an existing one is
        // moved and shown again.
        dlg.setVisible(true);
    }

    /**
     * Adding the components on panel
     */
    private void jbInit() throws Exception {
        this.setTitle(res.getString("titleSystemInformation"));
        // Because resizing is off, the size that pack computes from the preferred sizes is the
        // final size.
        this.setResizable(false);
        panelCenter.setLayout(new BorderLayout());
        ABSGridBagPanel gridBagPanel = new ABSGridBagPanel();
        // <editor-fold defaultstate="collapsed" desc=" panel license ">
        btnResponse.setMargin(new Insets(0, 0, 0, 0));
        btnResponse.addActionListener(
                new java.awt.event.ActionListener() {
                    @Override
                    public void actionPerformed(java.awt.event.ActionEvent e) {
                        actionResponseSelected();
                    }
                });
        lblLicense.setText(res.getString("lblServerInf"));
        // This local is reassigned to a fresh grid for each section; earlier grids stay in place
        // because they were already added to their section panels.
        ABSGridBagPanel gridBagPanelGroup = new ABSGridBagPanel();
        panelLicense.setLayout(new BorderLayout());
        panelLicense.add(lblLicense, BorderLayout.NORTH);
        panelLicense.add(gridBagPanelGroup, BorderLayout.CENTER);
        //add lblApplicationServer.
        lblApplicationServer = new JLabel();
        txtApplicationServer = new JABSStringTextField();
        // Shows the application server as host and port joined by a colon; host "appsrv" and port
        // 1099 give "appsrv:1099". The seven-argument overload sets a 30-character limit.
        createControl(lblApplicationServer,
                res.getString("lblAppServer"),
                txtApplicationServer,
                ProxyAppServer.getInstance().getApplicationAccessMgr().getApplicationServerHostName()
                        + ":"
                        + ProxyAppServer.getInstance().getApplicationAccessMgr().
                        getApplicationServerPortNumber(),
                "",
                ABSGridBagPanel.LONG_FIELD, 30);
        // add lblDatabase

        lblDatabaseSID = new JLabel();
        txtDatabaseSID = new JABSStringTextField();
        // Uses the six-argument overload, so the database SID field gets the default 12-character
        // limit.
        createControl(lblDatabaseSID,
                res.getString("lblDatabaseSID"),
                txtDatabaseSID,
                ProxyAppServer.getInstance().getConfigurationMgr().getDBSid(),
                "",
                ABSGridBagPanel.LONG_FIELD);
        // add these components to the panelLicense

        gridBagPanelGroup.addComponent(lblApplicationServer, 1, 1);
        // The address spans three columns, 2 to 4, leaving column 5 for the response times button.
        // The SID field below spans four columns, 2 to 5, so its right edge lines up with the
        // button.
        gridBagPanelGroup.addFilledComponent(
                txtApplicationServer,
                1,
                2,
                3,
                1,
                GridBagConstraints.HORIZONTAL);

        gridBagPanelGroup.addComponent(btnResponse, 1, 5);

        gridBagPanelGroup.addComponent(lblDatabaseSID, 2, 1);
        gridBagPanelGroup.addFilledComponent(
                txtDatabaseSID,
                2,
                2,
                4,
                1,
                GridBagConstraints.HORIZONTAL);
        // </editor-fold>

        // <editor-fold defaultstate="collapsed" desc=" panel station ">
        lblStation.setText(res.getString("lblStation_Text"));
        gridBagPanelGroup = new ABSGridBagPanel();
        panelStation.setLayout(new BorderLayout());
        panelStation.add(lblStation, BorderLayout.NORTH);
        panelStation.add(gridBagPanelGroup, BorderLayout.CENTER);

        // add the components
        // add lblID
        lblID = new JLabel();
        txtID = new JABSStringTextField();
        // The workstation code and description come from the local workstation settings, not from
        // the server.
        String idStation = ABSSettings.getWorkstationSettings().getCode();
        createControl(lblID,
                res.getString("lblID"),
                txtID,
                idStation,
                "",
                ABSGridBagPanel.MEDIUM_FIELD,
                12);
        // add  lblStationName
        lblStationName = new JLabel();
        txtStationName = new JABSStringTextField();
        String nameStation = ABSSettings.getWorkstationSettings().getDescription();
        createControl(lblStationName,
                res.getString("lblStationName"),
                txtStationName,
                nameStation,
                "",
                ABSGridBagPanel.LONG_FIELD,
                30);

        // add  lblUserDirName
        lblUserDir = new JLabel();
        txtUserDir = new JABSStringTextField();

        // get user folder name location
        String userDir = MainFrame.getFolders().getUserFolder();
        // The user folder path is allowed 255 characters, far more than the other fields, because
        // paths can be long.
        createControl(lblUserDir,
                res.getString("lblUserDir"),
                txtUserDir,
                userDir,
                "",
                ABSGridBagPanel.LONG_FIELD,
                255);

        // add these 3 components to the panelStation
        gridBagPanelGroup.addComponent(lblID, 1, 1);
        // Added without a fill, unlike its neighbours, so the ID field keeps its MEDIUM_FIELD
        // width.
        gridBagPanelGroup.addComponent(txtID, 1, 2);

        gridBagPanelGroup.addComponent(lblStationName, 2, 1);
        gridBagPanelGroup.addFilledComponent(
                txtStationName,
                2,
                2,
                4,
                1,
                GridBagConstraints.HORIZONTAL);

        gridBagPanelGroup.addComponent(lblUserDir, 3, 1);
        gridBagPanelGroup.addFilledComponent(
                txtUserDir,
                3,
                2,
                4,
                1,
                GridBagConstraints.HORIZONTAL);

        //</editor-fold>

        // <editor-fold defaultstate="collapsed" desc=" panel user ">
        // add the panelUser - contain the current user
        lblUser.setText(res.getString("lblUser_Text"));
        gridBagPanelGroup = new ABSGridBagPanel();
        panelUser.setLayout(new BorderLayout());
        panelUser.add(lblUser, BorderLayout.NORTH);
        panelUser.add(gridBagPanelGroup, BorderLayout.CENTER);

        // add lblUserName
        lblUserName = new JLabel();
        txtUserName = new JABSStringTextField();

        createControl(lblUserName,
                res.getString("lblUserName"),
                txtUserName,
                ProxyAppServer.getInstance().getUserName(),
                res.getString("User_Name_ToolTipText"),
                ABSGridBagPanel.LONG_FIELD,
                20);

        // add   lblGroupUser
        lblGroupUser = new JLabel();
        txtGroupUser = new JABSStringTextField();
        // Walks the profile from the user group to its name; each step of this chain must return a
        // value for the dialog to build.
        createControl(lblGroupUser,
                res.getString("lblGroupUser"),
                txtGroupUser,
                ProxyAppServer.getInstance().getSysUserProfile().getUserGroup().getGroupName(),
                res.getString("UserGroup_Name_ToolTipText"),
                ABSGridBagPanel.MEDIUM_FIELD,
                20);

        // add   lblUsers
        lblUserType = new JLabel();
        txtUsers = new JABSStringTextField();
        // The flag only picks which of the two localized texts is shown: the single-task text when
        // it is true, the full-task text otherwise.
        boolean isSingleTaskUser =
                ProxyAppServer.getInstance().getSysUserProfile().getSingleTaskSysUser();

        String userType = "";
        if (isSingleTaskUser) {
            userType = res.getString("lblSingleTaskUser2");
        } else {
            userType = res.getString("lblFullTaskUser2");
        }

        // Passes an empty label text, so the user type has no caption of its own and is shown
        // beside the group name on row 2.
        createControl(lblUserType, "", txtUsers, userType, "", ABSGridBagPanel.MEDIUM_FIELD, 20);

        // add the components to the panel
        gridBagPanelGroup.addComponent(lblUserName, 1, 1);
        gridBagPanelGroup.addFilledComponent(
                txtUserName,
                1,
                2,
                4,
                1,
                GridBagConstraints.HORIZONTAL);

        gridBagPanelGroup.addComponent(lblGroupUser, 2, 1);
        gridBagPanelGroup.addComponent(txtGroupUser, 2, 2);
        // Placed at column 3 of the group row, to the right of the unfilled group field, and
        // stretched horizontally across the remaining columns.
        gridBagPanelGroup.addFilledComponent(
                txtUsers,
                2,
                3,
                4,
                1,
                GridBagConstraints.HORIZONTAL);
        // </editor-fold>

        // <editor-fold defaultstate="collapsed" desc=" panel versions ">
        // add panelVersion
        lblVersion.setText(res.getString("lblVersion_Text"));
        // The text, white color and bold font are always set, but the label is attached to the
        // header's east panel only in enterprise mode.
        lblEnterprise.setText("Enterprise Edition");
        lblEnterprise.setForeground(Color.white);
        lblEnterprise.setFont(lblEnterprise.getFont().deriveFont(Font.BOLD));
        if (ABSSettings.isEnterpriseMode()) {
            lblVersion.getEastPanel().add(lblEnterprise, BorderLayout.EAST);
        }
        gridBagPanelGroup = new ABSGridBagPanel();
        panelVersion.setLayout(new BorderLayout());
        panelVersion.add(lblVersion, BorderLayout.NORTH);
        // Placed WEST rather than CENTER, so the version grid keeps its preferred width instead of
        // stretching across the section.
        panelVersion.add(gridBagPanelGroup, BorderLayout.WEST);
        // add lblClientVer
        lblClientVer = new JLabel();
        txtClientVer = new JABSStringTextField();

        // The client and server versions each get up to 70 characters, while the database version
        // below gets up to 50.
        createControl(lblClientVer,
                res.getString("lblClientVer"),
                txtClientVer,
                Version.getInstance().getClientVersion(true, true, false),
                "",
                ABSGridBagPanel.LONG_3_FIELD,
                70);
        // add   lblAppServerVer

        lblServerVer = new JLabel();
        txtServerVer = new JABSStringTextField();

        createControl(lblServerVer,
                res.getString("lblServerVer"),
                txtServerVer,
                ProxyAppServer.getInstance().getAppServerMgr().getServerVersion(true, true,
                        false),
                "",
                ABSGridBagPanel.LONG_3_FIELD,
                70);

        // add   lblDBVer

        lblDBVer = new JLabel();
        txtDBVer = new JABSStringTextField();

        createControl(lblDBVer,
                res.getString("lblDBVer"),
                txtDBVer,
                ProxyAppServer.getInstance().getAppServerMgr().getDatabaseVersion(),
                "",
                ABSGridBagPanel.SHORT_5_FIELD,
                50);

        // add these 3 components to the panel

        gridBagPanelGroup.addComponent(lblClientVer, 1, 1);
        gridBagPanelGroup.addFilledComponent(
                txtClientVer,
                1,
                2,
                2);

        gridBagPanelGroup.addComponent(lblServerVer, 2, 1);
        gridBagPanelGroup.addFilledComponent(
                txtServerVer,
                2,
                2,
                2);

        gridBagPanelGroup.addComponent(lblDBVer, 3, 1);
        gridBagPanelGroup.addFilledComponent(
                txtDBVer,
                3,
                2,
                2);
        // </editor-fold>

        // add panelLicense,panelStation,panelUser,panelVersion
        VerticalFlowLayout verticalLayout = new VerticalFlowLayout();
        // VerticalFlowLayout stacks the sections top to bottom in the order they are added:
        // connection, station, user, versions, then the optional table.
        JPanel panel1 = new JPanel();
        panel1.setLayout(verticalLayout);
        panel1.add(panelLicense);
        panel1.add(panelStation);
        panel1.add(panelUser);
        panel1.add(panelVersion);

        // The report server table is added only when the printing engine finds no report server in
        // its configuration.
        if (PrintingEngineManager.getInstance().getReportServerFromConfig() == null) {
            panel1.add(createPanelReportServer());
        }
        // The stacked panel fills its grid cell in both directions, so it takes up all of the
        // space in the center area.
        gridBagPanel.addFilledComponent(panel1, 1, 1, 2, 7, GridBagConstraints.BOTH);
        btnOK.setSelected(true);

        btnOK.setText(res.getString("btnOk"));
        // A fixed 70 by 30 size with zero margins and left alignment keeps the icon and text
        // inside the small button.
        btnOK.setPreferredSize(new Dimension(70, 30));
        btnOK.setHorizontalAlignment(SwingConstants.LEFT);
        btnOK.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Ok.gif"));
        btnOK.setMargin(new Insets(0, 0, 0, 0));
        btnOK.addActionListener(
                new java.awt.event.ActionListener() {
                    @Override
                    public void actionPerformed(java.awt.event.ActionEvent e) {
                        btnOK_actionPerformed();
                    }
                });
        JLabel lblPoweredBy2 = new JLabel();
        // add the powered by http://Serialio.com
        lblPoweredBy2.setText("powered by http://Serialio.com");
        lblPoweredBy2.setForeground(Color.BLACK);
        // add components
        panelCenter.add(gridBagPanel, java.awt.BorderLayout.CENTER);
        // pp1 holds only a blank label and acts as a spacer above the credit line, which pp2
        // right-aligns through its EAST slot.
        JPanel pp1 = new JPanel(new BorderLayout());
        pp1.add(new JLabel(" "), BorderLayout.EAST);
        JPanel pp2 = new JPanel(new BorderLayout());
        pp2.add(lblPoweredBy2, BorderLayout.EAST);

        ABSGridBagPanel sp = new ABSGridBagPanel();
        // The OK button is centered in its cell, while the spacer and the credit line are stacked
        // in the second column and anchored east.
        sp.addComponent(btnOK, 1, 1, 2, 2, GridBagConstraints.CENTER, 0, 1.0, 1.0);
        sp.addComponent(pp1, 1, 2, 1, 1, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL);
        sp.addComponent(pp2, 2, 2, 1, 1, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL);

        panelCenter.add(sp, BorderLayout.SOUTH);

        // Passing null adds the panel with no constraint object, so the content pane's layout uses
        // its default placement.
        this.getContentPane().add(panelCenter, null);
    }

    /**
     * OK Button clicked The dialog is no more visible and also is eliminated from memory
     */
    private void btnOK_actionPerformed() {
        // Hides the dialog first and then disposes it, releasing its window resources; the dialog
        // is not meant to be shown again after this.
        this.setVisible(false);
        dispose();
    }

    /**
     * create a control(a label and a textBox) with the number of characters = 12
     */
    private void createControl(
            JLabel lblControl,
            String lblText,
            JABSStringTextField txtControl,
            String txtText,
            String txtTextToolTip,
            Dimension fieldType) {
        // Delegates to the seven-argument form with a limit of 12 characters, the value used for
        // short identifiers such as the database SID.
        createControl(lblControl, lblText, txtControl, txtText, txtTextToolTip, fieldType, 12);
    }

    /**
     * create a control(a label and a textBox) with the number of characters = noOfChars
     */
    private void createControl(
            JLabel lblControl,
            String lblText,
            JABSStringTextField txtControl,
            String txtText,
            String txtTextToolTip,
            Dimension fieldType,
            int noOfChars) {
        // Sets every field to not-null, non-editable and limited to noOfChars characters before
        // placing the text. setLabelFor ties the caption to its field, so the pair acts as a
        // single control for assistive tools.
        lblControl.setText(lblText);
        txtControl.setNotNull(true);
        txtControl.setNoOfChars(noOfChars);
        txtControl.setEditable(false);
        txtControl.setPreferredSize(fieldType);
        txtControl.setText(txtText);
        lblControl.setLabelFor(txtControl);
    }
}
