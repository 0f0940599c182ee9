/*
 * Modal administration dialog that gives buttons for database work: running chosen SQL scripts or
 * the conversion set, compiling objects, viewing logs, maintenance, consistency checks, open
 * transactions and database logging settings. The buttons shown depend on the server type and, for
 * Open Transactions, on the debug working mode. Script runs happen on a background thread that
 * hands the ordered list in the shared scripts field to UpdateDBTool.executeScripts with a modal
 * progress bar. The outcome comes back through the static fields written by setValues:
 * thisErrorCode is set to the SCRIPT_IN_PROGRESS sentinel before each run and read again
 * afterwards to decide whether a failure is reported.
 */
package obvatia.forms;

import obvatia.bl.IServerMgr;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.DTODBDatabaseConsistencyCheck;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.DatabaseSettingsLoggingInfo;
import obvatia.bl.session.UpdateDBTool;
import obvatia.dal.session.DBTool;
import obvatia.exceptions.DBToolException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.ABSFolders;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.JABSProgressBar;

import com.borland.jbcl.layout.VerticalFlowLayout;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import javax.naming.NamingException;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;

/**
 * Extends JDialog and is created modal, so the constructor blocks in setVisible until the user
 * closes the dialog.
 */
public class DlgAdminTool extends JDialog
{
    /**
     * Resource bundle for every localized title, button text and error message; the Open
     * Transactions and Enable Logging buttons use fixed English text instead.
     */
    ABSResourceBundle res = 
        ABSResourceBundle.getBundle ("FrameServer_Res");

    private Container contentPane;
    private JPanel panelButtons;
    private JButton btnRun = new JButton();
    private JButton btnCompile = new JButton();
    private JButton btnViewLog = new JButton();
    private JButton btnDBMaintenance = new JButton();
    private JButton btnDBCheck = new JButton();
    private JButton btnOpenTransactions = new JButton();
    private JButton btnEnableLogging = new JButton();

    private FileFilter filterSql;
    private FileFilter filterLog;
    private File sqlScriptsDir;

    /**
     * Both myInstance and thisObj are set to this in the constructor; anonymous classes and the
     * worker threads use them to reach the dialog.
     */
    private JDialog myInstance;
    private String dbSID;
    private String dbUser;
    private String dbPassword;
    private String dbServerName;
    private JFrame parent;
    private DlgAdminTool thisObj;

    private boolean printed = false;

    private List<File> scripts = null;

    /**
     * These are static, so the values stored by setValues are shared by every instance and every
     * worker thread; the last call wins.
     */
    private static String thisScriptName;
    private static int    thisErrorCode;
    private static String thisLogName;

    private static boolean noPlSqlLog;
    private static String  oracleHomeDir;
    /**
     * Sentinel stored in thisErrorCode before a run starts; after executeScripts returns, this
     * value or 0 both mean that no failure was reported.
     */
    private final static int SCRIPT_IN_PROGRESS = -999999;

    /**
     * Either the remote manager from MainUI or the local ServerMgr singleton, chosen once in the
     * constructor; every server call in the dialog goes through it.
     */
    IServerMgr serverManager;
    /**
     * Last logging choice confirmed in the logging dialog; it is passed back in as the starting
     * value the next time that dialog opens.
     */
    boolean enableLog;

    /**
     * Created on first use by openChooser and then only hidden and shown again, so its combo box
     * is filled only once per admin dialog.
     */
    JDialog dbConsistencycheckCooser = null;

    private JButton btnRunConversion = new JButton();

    /**
     * dbUser, dbPassword and dbServerName must be non-null because they are trimmed here; dbSID is
     * stored exactly as given.
     */
    public DlgAdminTool(JFrame parent, String dbSID, String dbUser, String dbPassword, String dbServerName) throws RemoteException, NamingException
    {
        super (parent, true);

        // A remote server uses the manager held by MainUI, otherwise the in-process singleton, so
        // the same calls work in both modes.
        if (FrameServer.isRemoteServer())
        {
            this.serverManager = MainUI.getServerManager();
        }
        else
        {
            this.serverManager = ServerMgr.getInstance();
        }

        myInstance = this;
        thisObj = this;

        this.parent = parent;

        this.dbSID = dbSID;
        this.dbUser = dbUser.trim();
        this.dbPassword = dbPassword.trim();
        this.dbServerName = dbServerName.trim();
        // Both file choosers open in this folder, and UpdateDBTool receives it as its scripts
        // directory.
        String sqlScriptsDirString = ABSFolders.getInstance ().getSQLScriptsFolder ();
        sqlScriptsDir = new File(sqlScriptsDirString);

        // The suffix test is case-sensitive and runs on the absolute path, so "run.log" is
        // accepted while "RUN.LOG" is not.
        this.filterLog = new FileFilter(){
            public boolean accept(File f)
            {
                String path = f.getAbsolutePath();
                return (path.endsWith(".txt") ||
                        path.endsWith(".log"));
            };

            public String getDescription()
            {
                return "*.txt, *.log";
            }
        };

        // Accepts only paths ending in the lower-case ".sql"; a file named "update.SQL" is
        // rejected.
        this.filterSql = new FileFilter(){
            public boolean accept(File f)
            {
                String path = f.getAbsolutePath();
                return path.endsWith(".sql");
            };

            public String getDescription()
            {
                return "*.sql";
            }
        };

        // Because the dialog is modal, setVisible(true) returns only after the dialog is closed; a
        // failure while building the UI is shown to the user and passed to the server manager's
        // handler.
        try {
            jbInit ();
            setVisible (true);
        }
        catch (Exception ex) {
            try
            {
                JOptionPane.showMessageDialog (this, res.getString("msgFailCreateAdminTool") + ".", "Error", JOptionPane.ERROR_MESSAGE);
                serverManager.handle (ex);
            }
            catch (Exception x)
            {
                x.printStackTrace ();
            }
        }

        addWindowListener(
            new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    close();
                }
            }
        );
    }

    /**
     * Builds every button and its listener first, then adds a subset to the panel according to the
     * server type; a type other than 0 or 1 gives a dialog with no buttons.
     */
    private void jbInit() throws Exception
    {
        this.setTitle(res.getString("titleAdminTool"));

        contentPane = this.getContentPane ();
        // The later pack() call resizes the dialog to the preferred size of the added buttons,
        // replacing this size.
        this.setSize(new Dimension(300, 400));

        panelButtons = new JPanel (new VerticalFlowLayout (1, 5, 5, true, false));
        contentPane.add (panelButtons);

        btnRun.setText (res.getString("btnRun"));
        btnRun.addActionListener (new ActionListener()
          {
              public void actionPerformed(ActionEvent e)
              {
                  runScripts();
              }
          }
        );
        btnRun.setPreferredSize(new Dimension(180, 30));

        btnRunConversion.setText(res.getString("btnRunConversion"));
        btnRunConversion.addActionListener(new ActionListener()
           {
               public void actionPerformed(ActionEvent e)
               {
                   runConversionScripts ();
               }
           }
        );
        btnRunConversion.setPreferredSize(new Dimension(180, 30));

        btnCompile.setText (res.getString("btnCompile"));
        btnCompile.addActionListener (new ActionListener()
          {
              public void actionPerformed(ActionEvent e)
              {
                  compileObjects();
              }
          }
        );
        btnCompile.setPreferredSize(new Dimension(180, 30));
        try
        {
            // Compile is enabled only when the server state is 0; if the state cannot be read, the
            // button stays disabled instead of aborting the dialog.
            btnCompile.setEnabled(serverManager.getServerState() == 0);
        }
        catch (Exception ex)
        {
            btnCompile.setEnabled(false);
        }

        btnViewLog.setText (res.getString("btnViewLog"));
        btnViewLog.addActionListener (new ActionListener()
          {
              public void actionPerformed(ActionEvent e)
              {
                  viewLog();
              }
          }
        );
        btnViewLog.setPreferredSize(new Dimension(180, 30));

        btnDBMaintenance.setText (res.getString("btnDBMaintenance"));
        btnDBMaintenance.addActionListener (new ActionListener()
          {
              public void actionPerformed(ActionEvent e)
              {
                  openMaintenanceDBTool();
              }
          }
        );
        btnDBMaintenance.setPreferredSize(new Dimension(180, 30));

        btnDBCheck.setText (res.getString("btnDBCheck"));
        btnDBCheck.addActionListener (new ActionListener()
          {
              public void actionPerformed(ActionEvent e)
              {
                  openChooser();
              }
          }
        );
        btnDBCheck.setPreferredSize(new Dimension(180, 30));

        btnOpenTransactions.setText ("Open Transactions");
        btnOpenTransactions.addActionListener (new ActionListener()
          {
              public void actionPerformed(ActionEvent e)
              {
                  showOpenTransactions();
              }
          }
        );
        btnOpenTransactions.setPreferredSize(new Dimension(180, 30));

        btnEnableLogging.setText ("Enable Logging");
        try
        {
            btnEnableLogging.setEnabled(serverManager.getServerState() == 0);
        }
        catch (Exception ex)
        {
            btnEnableLogging.setEnabled(false);
        }

        btnEnableLogging.addActionListener (new ActionListener()
          {
              public void actionPerformed(ActionEvent e)
              {
                  openDBLoggingDBTool();
              }
          }
        );
        btnEnableLogging.setPreferredSize(new Dimension(180, 30));

        // Server type 0 gets the full set of buttons, and Open Transactions is added only in debug
        // working mode.
        if (serverManager.getServerType() == 0)
        {
            panelButtons.add (btnRun);
            panelButtons.add (btnCompile);
            panelButtons.add (btnViewLog);
            panelButtons.add (btnDBMaintenance);
            panelButtons.add (btnDBCheck);
            if (serverManager.isDebugWorkingMode())
            {
                panelButtons.add (btnOpenTransactions);
            }
            panelButtons.add (btnEnableLogging);
            panelButtons.add (btnRunConversion);
        }

        // Server type 1 gets only running scripts, viewing logs, the consistency check and the
        // conversion scripts.
        if (serverManager.getServerType() == 1)
        {
            panelButtons.add (btnRun);
            panelButtons.add (btnViewLog);
            panelButtons.add (btnDBCheck);
            panelButtons.add(btnRunConversion);
        }

        // Packing after the buttons are added sizes the dialog to fit them; the dialog is then
        // centered on the parent frame.
        this.pack ();
        this.setResizable (false);
        this.toFront ();
        this.setLocationRelativeTo (parent);
    }

    private void close()
    {
        this.dispose ();
    }

    /**
     * Lets the user pick several .sql files, reorders them, then runs them on a new thread so the
     * event thread stays free for the modal progress bar. Failures during setup are shown here;
     * failures during the run are handled inside the thread.
     */
    private void runScripts()
    {
        String err = res.getString("msgFailRunScripts");
        ArrayList al = null;
        try
        {
            MyFileChooser fc = new MyFileChooser(sqlScriptsDir, true, false);
            fc.setDialogTitle(res.getString("titleRunScripts"));
            fc.setPreferredSize(new Dimension(500, 400));
            fc.setFileSelectionMode (JFileChooser.FILES_AND_DIRECTORIES);
            fc.addChoosableFileFilter(filterSql);
            fc.setAcceptAllFileFilterUsed(false);
            fc.setMultiSelectionEnabled(true);

            // Any result other than approval, such as cancel or closing the chooser, ends the
            // method without touching scripts or thisErrorCode.
            int retValue = fc.showDialog (this, res.getString("titleRun"));
            if (retValue != JFileChooser.APPROVE_OPTION)
            {
                return;
            }

            // Rebuilds the shared scripts field in selection order; the worker thread reads this
            // same list.
            File[] files = fc.getSelectedFiles();
            scripts = new ArrayList<>(files.length);
            for (int i=0; i<files.length; ++i)
            {
                scripts.add(files[i]);
            }

            // update scripts are run in sorted order, placed where the first of them was selected
            List<File> updateScripts = scripts.stream().filter(line -> line.getName().startsWith("Script_")).collect(Collectors.toList());
            if (updateScripts != null && updateScripts.size() > 0)
            {
                // remove them from main list
                int fromIndex = scripts.indexOf(updateScripts.get(0));
                // fromIndex was taken before removal; every entry ahead of the first "Script_"
                // file is a non-"Script_" file, so that index still points at the same place after
                // the removal.
                scripts.removeIf(line -> line.getName().startsWith("Script_"));
                Collections.sort(updateScripts, new DBTool.FileComparator());
                // Example: a selection of [a.sql, Script_2.sql, b.sql, Script_1.sql] gives
                // fromIndex 1 and the list [a.sql, b.sql] after removal; the "Script_" files
                // sorted by DBTool.FileComparator are then inserted at index 1, between a.sql and
                // b.sql.
                scripts.addAll(fromIndex, updateScripts);
            }

            // Reset before the thread starts, so an error code left over from an earlier run
            // cannot be mistaken for a failure of this run.
            thisErrorCode = SCRIPT_IN_PROGRESS;

            // The bar has one unit per script; it is modal and owned by this dialog.
            final JABSProgressBar progressBar = new JABSProgressBar(thisObj);
            progressBar.setModal (true);
            progressBar.setSize(new Dimension(300, 50));
            progressBar.validate ();
            progressBar.setTitle ("Run script...");
            progressBar.setNoOfUnitsBar(scripts.size());

            Thread th = 
                new Thread()
                {
                    public void run()
                    {
                        // If AppServer.getInstance() throws NullPointerException, the call is
                        // treated as remote and no nested session is opened; otherwise a nested
                        // session is started here and ended in the finally block.
                        boolean isRemoteCall = true;
                        try
                        {
                            AppServer.getInstance();

                            isRemoteCall = false;
                        }
                        catch (NullPointerException ex)
                        {

                        }

                        try
                        {
                            if (!isRemoteCall)
                            {
                                AppServer.startNestedSession(AppServer.getInstance().createDummySession(null));
                            }

                            // A fresh UpdateDBTool is built with the stored connection values and
                            // the server's update type; thisObj, the ordered scripts and the
                            // progress bar are handed to it.
                            new UpdateDBTool(dbSID, dbUser, dbPassword, dbServerName, sqlScriptsDir, serverManager.getDBUpdateType()).executeScripts(thisObj, scripts, progressBar, true);

                            // A code other than 0 or the sentinel means a failure was reported
                            // through setValues. The admin dialog is then closed and the named log
                            // is opened, with spaces in its name turned into underscores, for
                            // example "run log.txt" becomes "run_log.txt".
                            if (thisErrorCode != 0 && thisErrorCode != SCRIPT_IN_PROGRESS)
                            {
                                // Thread has no setVisible or dispose methods, so these calls act
                                // on the enclosing DlgAdminTool.
                                setVisible(false);
                                dispose();

                                new LogViewer(FrameServer.getInstance(), thisLogName.replace(' ', '_'));
                                ExceptionHandlerServer.addToLog("!!! fail to run " + thisScriptName);
                                ExceptionHandlerServer.addToLog("");
                                JOptionPane.showMessageDialog(FrameServer.getInstance(), "Unexpected exception.\nFail to run " + thisScriptName + ".","Error", JOptionPane.ERROR_MESSAGE);
                            }
                        }
                        catch (DBToolException e)
                        {
                            // A DBToolException closes the admin dialog and shows its message; the
                            // return still passes through finally, which ends the nested session.
                            setVisible(false);
                            dispose();

                            ExceptionHandlerServer.addToLog(e.getMessage());
                            JOptionPane.showMessageDialog(FrameServer.getInstance(), e.getMessage(),"Error", JOptionPane.ERROR_MESSAGE);
                            return;
                        }
                        catch (Exception e)
                        {
                            // Any other failure is only logged and shows no message box, unlike
                            // the DBToolException path.
                            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
                            return;
                        }
                        finally
                        {
                            if (!isRemoteCall)
                            {
                                AppServer.endNestedSession();
                            }
                        }
                    }
                };
            th.start();

        }
        catch (Exception ex)
        {
            try
            {
                JOptionPane.showMessageDialog (this, err + ".\n" + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                serverManager.handle (ex);
            }
            catch (Exception x)
            {
                x.printStackTrace ();
            }
        }
    }

    /**
     * Runs the compile on the calling thread, showing a wait cursor meanwhile; the finally block
     * restores the default cursor whether the compile succeeds or throws.
     */
    private void compileObjects()
    {
        try
        {
            this.setCursor (Cursor.getPredefinedCursor (Cursor.WAIT_CURSOR));
            serverManager.compileObjects ();
        }
        catch (Exception ex)
        {
            try
            {
                JOptionPane.showMessageDialog (this, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                serverManager.handle (ex);
            }
            catch (Exception x)
            {
                x.printStackTrace ();
            }
        }
        finally
        {
            this.setCursor (Cursor.getDefaultCursor ());
        }
    }

    private void viewLog()
    {
        String err = res.getString("msgFailOpenLog");
        try
        {
            MyFileChooser fc = new MyFileChooser(sqlScriptsDir, true, false);
            fc.setDialogTitle(res.getString("titleViewLog"));
            fc.setPreferredSize(new Dimension(500, 400));
            fc.setFileSelectionMode (JFileChooser.FILES_AND_DIRECTORIES);
            // Both filters are offered, so script files as well as .txt and .log files can be
            // opened in the viewer.
            fc.addChoosableFileFilter(filterSql);
            fc.addChoosableFileFilter(filterLog);
            fc.setAcceptAllFileFilterUsed(false);
            fc.setMultiSelectionEnabled(false);

            int retValue = fc.showDialog (this, res.getString("titleView"));
            if (retValue != JFileChooser.APPROVE_OPTION)
            {
                return;
            }

            // Only one file can be selected; its path is handed to LogViewer with this dialog as
            // the owner.
            new LogViewer (this, fc.getSelectedFile().getPath());
        }
        catch (Exception ex)
        {
            try
            {
                JOptionPane.showMessageDialog (this, err + ".\n" + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                serverManager.handle (ex);
            }
            catch (Exception x)
            {
                x.printStackTrace ();
            }
        }
    }

    /**
     * Nothing is displayed when the server returns null; otherwise the returned text itself is
     * handed to LogViewer with a third argument of true, rather than a file path.
     */
    private void showOpenTransactions()
    {
        try
        {
            String openTrans = serverManager.getOpenTransactions();
            if (openTrans != null)
            {
                new LogViewer(this, openTrans, true);
            }
        }
        catch (Exception ex)
        {
            try
            {
                JOptionPane.showMessageDialog (this, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                serverManager.handle (ex);
            }
            catch (Exception x)
            {
                x.printStackTrace ();
            }
        }
    }

    private void openMaintenanceDBTool()
    {

        try
        {
            new DlgDBATool (myInstance);
        }
        catch (Exception e)
        {
            // A failure here is only written to the server log; no message box is shown.
            ExceptionHandlerServer.addToLog(e.getMessage ());
        }
    }


    /**
     * Opens a dialog for setting up the database logging.
     */
    private void openDBLoggingDBTool()
    {
        DlgDBLoggingTool dlg = null;
        try
        {
            DatabaseSettingsLoggingInfo dsli = null;
            // The current settings are fetched before the dialog opens, so a failure here means no
            // dialog is shown and the error is only logged.
            dsli = serverManager.retrieveDatabaseLoggingSettings();
            // The anonymous subclass applies the general logging flag and the edited settings
            // through this dialog before the base OK handling runs.
            dlg = new DlgDBLoggingTool(this, enableLog, dsli)
            {
                public void actionOkPressed()
                {
                    DlgAdminTool.this.enableLogging(isGeneralLogEnabled());
                    DlgAdminTool.this.updateDatabaseSettingsLoggingInfo(getDatabaseSettingsLoggingInfo());
                    super.actionOkPressed();
                }
            };
             // The logging dialog is disposed as soon as its constructor returns, and dlg is
             // cleared so the finally block does not dispose it again.
             if (dlg != null)
             {
                 dlg.dispose();
             }
             dlg = null;
         }
        catch (Exception e)
        {
            ExceptionHandlerServer.addToLog(e.getMessage ());
        }
        finally
        {
            if (dlg != null)
                dlg.dispose();
        }
    }

    /**
     * Has no catch of its own, so any exception from the server update reaches the OK handler that
     * calls it.
     */
    private void updateDatabaseSettingsLoggingInfo(DatabaseSettingsLoggingInfo dsli)
    {
        serverManager.updateDatabaseLoggingSettings(dsli);
    }

    /**
     * Static, so a call changes the values read by every admin dialog instance and running thread.
     * The script threads compare the error code stored here with 0 and SCRIPT_IN_PROGRESS after
     * the run.
     */
    public static void setValues (String scriptName, int errorCode, String logName)
    {
        thisScriptName = scriptName;
        thisErrorCode = errorCode;
        thisLogName = logName;
    }

    private void openChooser()
    {
        // The chooser is built and filled only once; later calls show the same instance again with
        // the same list.
        if (dbConsistencycheckCooser == null)
        {
            dbConsistencycheckCooser = new DBConsistencyCheckCooser(this);
            dbConsistencycheckCooser.setModal(true);
            dbConsistencycheckCooser.setVisible(true);
        }
        else
        {
            dbConsistencycheckCooser.setVisible(true);
        }

    }

    /**
     * Starts the selected consistency check on a ConsistencyCheckThread. A null selection from an
     * empty combo box, or an item of another type, throws here and is reported through the error
     * message and the server manager's handler.
     */
    protected void runConsistencyCheck(Object selected)
    {
        String err = res.getString("msgFailRunConsistencyCheck");
        try
        {
            long id = ((DTODBDatabaseConsistencyCheck)selected).getID();
            new ConsistencyCheckThread(this, id).start();
        }
        catch (Exception ex)
        {
            try
            {
                JOptionPane.showMessageDialog (this, err + ".\n" + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                serverManager.handle (ex);
            }
            catch (Exception x)
            {
                x.printStackTrace ();
            }
        }

    }


    /**
     * Modal chooser that lists the consistency checks from the server in a combo box; OK hands the
     * selection to the enclosing dialog's runConsistencyCheck, and both buttons only hide the
     * chooser so it can be shown again.
     */
    private class DBConsistencyCheckCooser extends JDialog {

        private JLabel lblChoosecheck;
        private JComboBox cbChooser;

        private JButton btnOK;
        private JButton btnCancel;

        private ABSResourceBundle res = ABSResourceBundle.getBundle ("FrameServer_Res");
        private JDialog parent;

        public DBConsistencyCheckCooser(JDialog parent) {
            // The owner is the frame above the admin dialog, so the parent's own parent must be a
            // JFrame or this cast throws ClassCastException.
            super((JFrame) parent.getParent(), true);
            this.parent = parent;
            jbInit();
            setTitle(res.getString("msgDBChooserTitle"));
            pack();
            // Centers on the screen: on a 1920 by 1080 screen a dialog 400 wide and 120 high is
            // placed at (760, 480).
            Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
            int max_width = d.width;
            int max_height = d.height;
            setLocation( (max_width - getWidth()) / 2, (max_height - getHeight()) / 2);
        }

        private void jbInit()
        {
            // initialize() must run first because it creates the label, combo box and buttons that
            // the panels add below.
            initialize();
            JPanel panelGeneral = new JPanel();
            panelGeneral.add(lblChoosecheck);
            panelGeneral.add(cbChooser);

            JPanel panelOK = new JPanel();
            panelOK.add(btnOK);
            panelOK.add(btnCancel);

            this.getContentPane().setLayout(new BorderLayout());
            this.getContentPane().add(panelGeneral, BorderLayout.NORTH);
            this.getContentPane().add(panelOK, BorderLayout.CENTER);
        }

        /**
         * Hides without disposing, which lets openChooser reuse the same chooser.
         */
        private void actionClose()
        {
            setVisible(false);
        }
        private void initialize()
        {
            cbChooser = new JComboBox();
            initializeComboBox();

            lblChoosecheck = new JLabel();
            lblChoosecheck.setText(res.getString("msgChooser"));

            btnOK = new JButton();
            btnOK.setPreferredSize(new Dimension(100, 30));
            btnOK.setMaximumSize(new Dimension(100, 30));
            btnOK.setText(res.getString("btnOK"));
            btnOK.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Ok.gif"));
            btnOK.addActionListener(new ActionListener(){
                  // The check is started before the chooser hides; this parent field is the admin
                  // dialog passed to the constructor, not the outer class's frame field.
                  public void actionPerformed(ActionEvent e)
                  {
                      ((DlgAdminTool)parent).runConsistencyCheck(cbChooser.getSelectedItem());
                      actionClose();
                  }
              });

            btnCancel = new JButton();
            btnCancel.setPreferredSize(new Dimension(100, 30));
            btnCancel.setMaximumSize(new Dimension(100, 30));
            btnCancel.setText(res.getString("btnCancel"));
            btnCancel.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Cancel.gif"));
            btnCancel.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e)
                {
                      actionClose();
                }
            });
        }

        /**
         * Loads the checks through the enclosing dialog's server manager. Any failure is ignored
         * and leaves the combo box empty, so OK then passes null to runConsistencyCheck.
         */
        private void initializeComboBox()
        {
            try {
                ArrayList<DTODBDatabaseConsistencyCheck> ar = serverManager.getDBConsistencyCheck();
                if (ar != null && ar.size() > 0)
                {
                    Iterator<DTODBDatabaseConsistencyCheck> it = ar.iterator();
                    while (it.hasNext())
                    {
                        DTODBDatabaseConsistencyCheck check = it.next();
                        ((DefaultComboBoxModel)cbChooser.getModel()).addElement(check);
                    }
                }
            }
            catch (Exception e)
            {
            }
        }
    }


    public void enableLogging(boolean enableLog)
    {
        try
        {
            // The field is updated before the server call, so it keeps the new value even when
            // enableLogging on the server throws.
            thisObj.enableLog = enableLog;
            serverManager.enableLogging(enableLog);
        }
        catch (Exception ex)
        {
            try
            {
                JOptionPane.showMessageDialog (this, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                serverManager.handle (ex);
            }
            catch (Exception x)
            {
                x.printStackTrace ();
            }
        }
    }

    /**
     * Asks UpdateDBTool for the conversion scripts and, when at least three are returned, runs
     * them on a background thread with a progress bar, reporting failures the same way as
     * runScripts.
     */
    private void runConversionScripts()
    {
        String err = res.getString("msgFailRunScripts");
        try
        {
            scripts = new ArrayList<>();
            UpdateDBTool util = new UpdateDBTool(dbSID, dbUser, dbPassword, dbServerName, sqlScriptsDir, serverManager.getDBUpdateType());
            scripts = util.getConversionScriptsToRun();

            // A null or empty list shows a warning and runs nothing.
            if (scripts == null || scripts.size() <= 0)
            {
                JOptionPane.showMessageDialog(FrameServer.getInstance(), "Conversion scripts not run. No conversion scripts provided.","Conversion warning", JOptionPane.ERROR_MESSAGE);
                return;
            }

            // Fewer than three scripts also stop the run, so two returned scripts are not
            // executed.
            if (scripts.size() < 3)
            {
                JOptionPane.showMessageDialog(FrameServer.getInstance(), "Conversion scripts not run. Not all scripts provided. See server log for details.","Conversion warning", JOptionPane.ERROR_MESSAGE);
                return;
            }

            // The sentinel is set before the run, as in runScripts; unlike runScripts, this thread
            // opens no nested AppServer session.
            thisErrorCode = SCRIPT_IN_PROGRESS;
            final JABSProgressBar progressBar = new JABSProgressBar(thisObj);
            progressBar.setModal (true);
            progressBar.setSize(new Dimension(300, 50));
            progressBar.validate ();
            progressBar.setTitle ("Run script...");
            progressBar.setNoOfUnitsBar(scripts.size());

            Thread th =
                new Thread()
                {
                    public void run()
                    {
                        try
                        {
                            // The thread builds its own UpdateDBTool instead of reusing the one
                            // that produced the list.
                            UpdateDBTool util = new UpdateDBTool(dbSID, dbUser, dbPassword,dbServerName, sqlScriptsDir, serverManager.getDBUpdateType());
                            util.executeScripts(thisObj, scripts, progressBar, true);
                        }
                        catch (DBToolException e)
                        {
                            setVisible(false);
                            dispose();
                            // Setting the code to 0 keeps the check after the catch from also
                            // reporting a failure for the run that threw.
                            thisErrorCode = 0;
                            ExceptionHandlerServer.addToLog(e.getMessage());
                            JOptionPane.showMessageDialog(FrameServer.getInstance(), e.getMessage(),"Error", JOptionPane.ERROR_MESSAGE);
                        }
                        catch (Exception e)
                        {
                            // Unlike runScripts, other failures are shown to the user as well as
                            // logged, and the return skips the error-code check.
                            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
                            JOptionPane.showMessageDialog(FrameServer.getInstance(), err + ".\n" + e.getMessage(),"Error", JOptionPane.ERROR_MESSAGE);
                            return;
                        }

                        // Same failure report as in runScripts: the admin dialog closes, the log
                        // file opens with spaces in its name replaced by underscores, and the
                        // failing script name is logged and shown.
                        if (thisErrorCode != 0 && thisErrorCode != SCRIPT_IN_PROGRESS)
                        {
                            setVisible(false);
                            dispose();

                            new LogViewer(FrameServer.getInstance(),thisLogName.replace(' ', '_'));
                            ExceptionHandlerServer.addToLog("!!! fail to run " + thisScriptName);
                            ExceptionHandlerServer.addToLog("");
                            JOptionPane.showMessageDialog(FrameServer.getInstance(), "Unexpected exception.\nFail to run " + thisScriptName + ".","Error", JOptionPane.ERROR_MESSAGE);
                        }
                    }
                };
            th.start();
        }
        catch (Exception ex)
        {
            try
            {
                JOptionPane.showMessageDialog (this, err + ".\n" + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                serverManager.handle (ex);
            }
            catch (Exception x)
            {
                x.printStackTrace ();
            }
        }
    }
}
