/*
 * Runs a two-table picker in its own frame: the left table lists options still available, the
 * right table lists the chosen ones, and arrow buttons, Enter and double-click move rows between
 * them. Subclasses supply the starting available and selected collections, turn each chosen row
 * into the object the parent table panel stores, and may add header controls. The constructor
 * builds tables, actions, toolbars and layout; actionOpen must then be called to fill both tables
 * through initialSettings and show the frame. The somethingChanged flag and accessLevel together
 * decide which buttons are enabled. While the frame is open the parent panel is disabled, and
 * closing or saving re-enables it.
 */
package obvatia.swing;

import obvatia.bl.IPOCodeMLDescription;
import obvatia.bl.IPOSequence;
import obvatia.bl.PersistentObject;
import obvatia.models.POSequenceTableModel;
import obvatia.swing.button.JABSButton;
import obvatia.swing.button.JABSCancelButton;
import obvatia.swing.button.JABSMoveAllButton;
import obvatia.swing.button.JABSMoveOneButton;
import obvatia.swing.button.JABSRemoveAllButton;
import obvatia.swing.button.JABSRemoveOneButton;
import obvatia.swing.button.JABSSaveAndExitButton;
import obvatia.swing.table.ABSPOChildTableModel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.swing.table.TableModelConstraintException;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.IndexIterator;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The frame is both its own table model listener, for both models, and the sorting listener of the
 * available table, so any data or sort change refreshes the arrow buttons.
 */
public abstract class JABSAvailableOptions extends JFrame implements DataEntryFormIC, TableModelListener, SortingChangeListener{
    /**
     * Supplies the Cancel/Exit captions and the texts of the unsaved-changes confirmation shown by
     * canChangeRecord.
     */
    ABSResourceBundle res1 = ABSResourceBundle.getBundle("Buttons_Res");
    /**
     * Declared as the base button type; getBtnSave casts it back to the save-and-exit class it is
     * created with.
     */
    private JABSButton btnSave = new JABSSaveAndExitButton(true);
    private JABSCancelButton btnCancel = new JABSCancelButton(true);
    protected JABSMoveAllButton btnSelectAll = new JABSMoveAllButton(true);
    protected JABSMoveOneButton btnSelectOne = new JABSMoveOneButton(true);
    protected JABSRemoveAllButton btnDeselectAll = new JABSRemoveAllButton(true);
    protected JABSRemoveOneButton btnDeselectOne = new JABSRemoveOneButton(true);
    
    protected AbstractAction saveAction = null;
    protected AbstractAction cancelAction = null;
    protected AbstractAction selectAllAction = null;
    protected AbstractAction selectOneAction = null;
    protected AbstractAction deselectAllAction = null;
    protected AbstractAction deselectOneAction = null;
    
    /**
     * Model, column model, table and scroll pane of the left "available" side; the fields with
     * suffix 1 below are the same set for the right "selected" side.
     */
    protected IABSTableModel model = null;
    protected TableColumnModel tcm = null;
    protected JABSTable table = null;    
    private JABSScrollTablePane scrollPane = null;
    private String titleAvailable = "Available";
    
    protected IABSTableModel model1 = null;
    protected TableColumnModel tcm1 = null;
    protected JABSTable table1 = null;   
    private JABSScrollTablePane scrollPane1 = null;
    private String titleSelected = "Selected";
        
    protected JABSScrollableToolBar toolBar;
    /**
     * Four rows, one column: select all, select one, deselect all, deselect one, in the order
     * createArrowToolbar adds them.
     */
    protected JPanel arrowToolBar = new JPanel(new GridLayout(4,1,3,2));
    private ABSGridBagPanel wholePanel = new ABSGridBagPanel();
    /**
     * When true and the parent counts as being in modify mode, saveSelectedItems writes the
     * parent's lines at once through saveAllLines instead of only firing a property change.
     */
    protected boolean dbAccessEnabled = false;
    /**
     * When true, saveSelectedItems treats the parent as in modify mode whatever getMode returns,
     * and does not restore the parent's changed flag after saving.
     */
    protected boolean skipCheckModifyModeParent = false;
    private JPanel arrowPanel = null;
    protected JPanel headerPanel;
    private String titleForm = "Title";
    protected Font titleFont;
    protected JABSFaddingLabel titleLabel;
    protected JLabel lblSelected;
    protected JLabel lblAvailable;
    protected JABSPresentationObjectGeneric parentPresentationObject = null;
    protected PersistentObject parentObject = null;
    protected JABSTablePanel parentTablePanel;
    /**
     * Mode copied from the parent presentation object in actionOpen; saveSelectedItems treats the
     * value 2 as modify mode.
     */
    private int parentMode;
    /**
     * Zero enables editing: Save follows the changed flag and the arrow buttons follow the row
     * counts. Any other value disables Save and every arrow button, and the value 1 also lets
     * canChangeRecord skip the unsaved-changes prompt.
     */
    private int accessLevel = 0;
    private boolean isStandalone = false;
    private boolean somethingChanged = false;
    /**
     * Snapshot taken once per opening in initialSettings; getCollectionAvailable subtracts the
     * current selection from it instead of asking the subclass again.
     */
    protected ArrayList initialCollectionAvailable;
         
    /**
     * Shorter constructors default to no direct database save, no forced modify mode and
     * single-interval row selection.
     */
    public JABSAvailableOptions(int level, JABSTablePanel parentTablePanel) {
        this(level, parentTablePanel, false);
    }
    public JABSAvailableOptions(int level, JABSTablePanel parentTablePanel, boolean dbAccessEnabled) {
        this(level, parentTablePanel, dbAccessEnabled, false);
    }
    public JABSAvailableOptions(int level, JABSTablePanel parentTablePanel, boolean dbAccessEnabled, boolean skipCheckModifyModeParent) {
        this(level, parentTablePanel, dbAccessEnabled, skipCheckModifyModeParent, ListSelectionModel.SINGLE_INTERVAL_SELECTION);
    }    
    /**
     * Order matters: the grids must exist before createActionsAndButtons binds actions to them,
     * the toolbar before refreshToolbar can do anything, and all parts before jbInit lays them
     * out.
     */
    public JABSAvailableOptions(int level, JABSTablePanel parentTablePanel, boolean dbAccessEnabled, boolean skipCheckModifyModeParent, int tableSelectionMode) {
        this.dbAccessEnabled = dbAccessEnabled;
        this.skipCheckModifyModeParent = skipCheckModifyModeParent;
        // The overridden setVisible skips its focus request here because the tables do not exist
        // yet.
        this.setVisible(false);
        // Window events are enabled and the default close is disabled so the close button reaches
        // processWindowEvent and goes through actionClose instead of hiding the frame directly.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        this.setTitleFont(UIManager.getFont("ABSTitleLabel.font"));
        if (parentTablePanel != null) {
            this.setParentObject(parentTablePanel.getParentObject());
            this.setParentPresentationObject(parentTablePanel.getParentPresentationObjectGeneric());
        }
        this.setParentTablePanel(parentTablePanel);
        // Runs before the grids exist: with level 0 nothing changes and nothing refreshes, and
        // with any other level refreshArrowToolbar takes its disabling branch, which touches only
        // the buttons and not the still-null models.
        this.setAccessLevel(level);
        createGrids();
        createActionsAndButtons();
        createHeaderPanel();
        createToolbar();
        createArrowToolbar();
        refreshToolbar();
        if (parentTablePanel != null) parentTablePanel.dialogOpened();
        jbInit();
        this.setIconImage(ABSIconProvider.getInstance().getImage("/obvatia/icons/abslogo.png"));
        // Both tables get the same selection mode; actionSelectOne and actionDelectOne work on
        // whatever rows that mode lets the user select.
        table.setSelectionMode(tableSelectionMode);
        table1.setSelectionMode(tableSelectionMode);
        
        // Both registrations are removed in actionDestroy; settingChanged closes and destroys the
        // frame on setting type 6.
        ABSSettings.getInstance().addABSSettingsListener(toolBar);
        ABSSettings.getInstance().addABSSettingsListener(this);
        
        this.addComponentListener(new MyComponentListener());
        // Pressing the mouse changes the row selection, which decides whether the select-one and
        // deselect-one buttons are enabled.
        table.addMouseListener(new MouseListener() {
            public void mouseClicked(MouseEvent e) {
            }
            public void mousePressed(MouseEvent e) {
                refreshArrowToolbar();
            }
            public void mouseEntered(MouseEvent e) {
            }
            public void mouseExited(MouseEvent e) {
            }
            public void mouseReleased(MouseEvent e) {
            }
        });
        table1.addMouseListener(new MouseListener() {
            public void mouseClicked(MouseEvent e) {
            }
            public void mousePressed(MouseEvent e) {
                refreshArrowToolbar();
            }
            public void mouseEntered(MouseEvent e) {
            }
            public void mouseExited(MouseEvent e) {
            }
            public void mouseReleased(MouseEvent e) {
            }
        });
        
        // Sorting is switched off only for the selected table; the available table keeps the sort
        // criteria set in createGrids.
        table1.setSortingAllowed(false);
        refreshArrowToolbar();
        // pack gives the frame its size first, because centerDialog computes the position from
        // getSize.
        this.pack();
        this.centerDialog();
    }
    
    /**
     * Called by actionOpen on every opening, so both tables are refilled from the subclass each
     * time the frame is shown.
     */
    public void initialSettings(){
        fillHeaderPanelControls();
        headerPanel.validate();
        wholePanel.revalidate();
        getContentPane().validate();
        this.refreshToolbar();
        
        // The snapshot must be taken before populateAvailable, because getCollectionAvailable
        // filters this snapshot against the selected collection and returns null without it.
        this.initialCollectionAvailable = this.getInitialCollectionAvailable();
        populateSelected();
        populateAvailable();
        table.setRowSelectionInterval(0, 0);
        table.requestFocus();
        this.refreshArrowToolbar();
    }
    /**
     * Places the frame in the middle of the screen, clamping the size to the screen first.
     * Example: a 1920x1080 screen and a 600x400 frame give the location (660, 340); a frame taller
     * than the screen is placed at y = 0.
     */
    public void centerDialog() {
        //Center the window
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension frameSize = this.getSize();
        if (frameSize.height > screenSize.height) {
            frameSize.height = screenSize.height;
        }
        if (frameSize.width > screenSize.width) {
            frameSize.width = screenSize.width;
        }
        this.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
    }    
    /**
     * Returns true at once when the frame is already hidden, so repeated calls such as
     * settingChanged followed by actionDestroy are harmless. A false result from canChangeRecord,
     * meaning the user chose to save and the save failed, leaves the frame open. On success the
     * parent table gets focus and row 0, is told the dialog closed, and is enabled again. Any
     * exception is reported and yields false.
     */
    public boolean actionClose() {
        try {
            if (!isVisible()) return true;
            if (!canChangeRecord()) return false;           
            
            parentTablePanel = getParentTablePanel();
            if (parentTablePanel != null) {
                parentTablePanel.getTable().requestFocus();
                parentTablePanel.getTable().repaint();
                parentTablePanel.getTable().setRowSelectionInterval(0, 0);
                this.setVisible(false);
                parentTablePanel.dialogClosed();
                parentTablePanel.refreshToolbar();
                parentTablePanel.setEnabled(true);

            } else {
                this.setVisible(false);
            }            
            return true;
        } catch (Exception e) {
            ExceptionHandler.handle(e);
            return false;
        }
    }
    
    public void actionCancel() {
        actionClose();
    }        
    /**
     * Unlike actionClose, this skips the unsaved-changes prompt and hides the frame only after
     * saveSelectedItems succeeds; a failed save keeps the frame open with its changes.
     */
    public boolean actionSave() {
        if (saveSelectedItems()) {
            if (parentTablePanel != null) {
                parentTablePanel.getTable().requestFocus();
                parentTablePanel.getTable().repaint();
                parentTablePanel.getTable().setRowSelectionInterval(0, 0);
                this.setVisible(false);
                parentTablePanel.dialogClosed();
                parentTablePanel.refreshToolbar();
                parentTablePanel.setEnabled(true);

            } else {
                this.setVisible(false);
            }            
            return true;
        }
        return false;
    }    
    public boolean actionOpen(int recordMode, JABSTablePanel tablePanel) {
        return actionOpen(recordMode, tablePanel, null);
    }  

    public abstract void fillHeaderPanelControls();
    
    /**
     * The parent's toolbar, table and panel are disabled for as long as the frame is open;
     * actionClose and actionSave enable the panel again. setState brings the frame back if it was
     * iconified.
     */
    public boolean actionOpen(int recordMode, JABSTablePanel tablePanel, JABSPresentationObjectGeneric parentPresentationObject) {
        parentTablePanel = tablePanel;
        if (parentTablePanel != null) {
            parentTablePanel.dialogOpened();
            parentTablePanel.toolBar.setEnableAllButtons(false);
            parentTablePanel.table.setEnabled(false);
            parentTablePanel.setEnabled(false);
        }
        setState(Frame.NORMAL);        
        // The parent presentation object supplies the object whose options are edited and the mode
        // that saveSelectedItems later checks.
        if (parentPresentationObject != null) {
            setParentObject(parentPresentationObject.getCurrentObject());
            setMode(parentPresentationObject.getMode());
        }
        initialSettings();
        // Cleared after the tables are filled, so the frame opens with Save disabled and the
        // Cancel button labelled Exit.
        this.setSomethingChanged(false);
        this.setVisible(true);
        return true;
    }  
    /**
     * Does nothing and returns false when actionClose is refused. Otherwise it unregisters the
     * settings listeners, empties both models, removes the select-one and deselect-one mouse
     * listeners added in createActionsAndButtons, tears down the component trees and disposes the
     * frame.
     */
    public boolean actionDestroy() {
        if (actionClose()) {
            ABSSettings.getInstance().removeABSSettingsListener(toolBar);
            ABSSettings.getInstance().removeABSSettingsListener(this);
            parentPresentationObject = null;
            parentTablePanel = null;
            if (model1 != null) model1.removeAllRows();
            if (model != null) model.removeAllRows();
            if (table != null) {
                table.removeMouseListener((MouseListener)selectOneAction);
                table.removeSortingChangeListener(this);
                table.actionDestroy();
            }
            if (table1 != null) {
                table1.removeMouseListener((MouseListener)deselectOneAction);
                table1.actionDestroy();
            }
            
            JABSPresentationObject.destroyComponents(headerPanel);
            headerPanel = null;
            JABSPresentationObject.destroyComponents(arrowToolBar);
            arrowToolBar = null;
            JABSPresentationObject.destroyComponents(wholePanel);
            wholePanel = null;
            this.dispose();
            return true;
        }
        return false;
    }
    
    /**
     * Answering anything other than Yes discards the changes and still allows the close; answering
     * Yes saves, and the save result decides. With access level 1 the prompt is never shown.
     */
    protected synchronized boolean canChangeRecord() {
        if (getAccessLevel() == 1)
            return true;
        if (somethingChanged) {
            if (JOptionPane.YES_OPTION != 
             JOptionPane.showConfirmDialog(this, res1.getString("msgYou_made_some_changes"),
             res1.getString("msgConfirmation"), JOptionPane.YES_NO_OPTION)) {
                return true;
            } else {
                return saveSelectedItems();
            }
        }
        return true;
    }
    
    /**
     * Converts one row object of the selected table into the object the parent panel's table model
     * holds; saveSelectedItems calls it once per selected row, in model order.
     */
    public abstract PersistentObject selectedObject2TableObject(PersistentObject obj);
    
    /**
     * Hook for subclasses; a false result makes saveSelectedItems return false with the changed
     * flag still set.
     */
    public boolean validateSelectedValues(){
        return true;
    }
    
    /**
     * The flag is cleared only after the parent's table model took the selected rows. A refusal
     * there returns false with the flag still set, so a later save or close applies them again.
     */
    protected boolean saveSelectedItems() {
        if (!somethingChanged) return true;
        if (!validateSelectedValues()) {
            return false;
        }
        // The parent's changed flag is captured before saving so that, in direct database mode, it
        // can be put back after saveAllLines.
        boolean oldSomethingChangedParent = false;
        if (parentTablePanel != null && parentTablePanel.getParentPresentationObjectGeneric() != null ) {
           oldSomethingChangedParent = parentTablePanel.getParentPresentationObjectGeneric().isSomethingChanged();
        }
        
        ArrayList selectedItems = new ArrayList();
        // Numbers start at 1 and follow the order of the selected model's data array: three
        // selected rows get 1, 2 and 3. They are set only when the parent model is a sequence
        // model and the converted object implements IPOSequence.
        int currentSequence = 1;
        try {
            Iterator itSelected = model1.getDataArray().iterator();
            while (itSelected.hasNext()) {
                PersistentObject selectedObject = (PersistentObject)itSelected.next();
                //try to cast to seq object and set its sequence
                PersistentObject tableObject = selectedObject2TableObject(selectedObject);
                if (parentTablePanel != null && (parentTablePanel.getTableModel() instanceof POSequenceTableModel)) {
                    if (tableObject instanceof IPOSequence) {
                        IPOSequence seqObject = ((IPOSequence)tableObject);
                        seqObject.setSequenceNumber((short)currentSequence++);
                    }
                }
                selectedItems.add(tableObject);
            }
            // Hands the whole converted list to the parent's child table model, which is cast to
            // ABSPOChildTableModel; a constraint violation there is reported and the save returns
            // false.
            if (parentTablePanel != null)
                ((ABSPOChildTableModel)parentTablePanel.getTableModel()).synchroniseWithModel(selectedItems);
            
        } catch (TableModelConstraintException ediex) {
            ExceptionHandler.handle(ediex);
            return false;
        }
        setSomethingChanged(false);
        // Mode 2 counts as modify mode; skipCheckModifyModeParent forces that outcome.
        boolean parentInModifyMode = (getMode() == 2);
        if (skipCheckModifyModeParent)
            parentInModifyMode = true;
        if (parentTablePanel != null) {
            // In direct database mode the parent's lines are saved now; otherwise the parent is
            // only notified through a tableModel property change.
            if (parentInModifyMode && dbAccessEnabled) {
                parentTablePanel.saveAllLines();
                if (!skipCheckModifyModeParent)
                    parentTablePanel.getParentPresentationObjectGeneric().setSomethingChanged(oldSomethingChangedParent);
            } else {
                parentTablePanel.firePropertyChange("tableModel", true, false);
            }
        }
        return true;
    }
    /**
     * Returns the initial snapshot minus every object contained in the current selected
     * collection, keeping the snapshot's order. Example: snapshot A, B, C with B selected gives A,
     * C. Membership uses the objects' equals through contains.
     */
    public ArrayList getCollectionAvailable(){
        ArrayList actualCollectionAvailable = new ArrayList();
        ArrayList collectionSelected = getCollectionSelected();
        if (initialCollectionAvailable == null)
            return null;
        for (Iterator iter = initialCollectionAvailable.iterator(); iter.hasNext();) {
            PersistentObject po = (PersistentObject) iter.next();
            if (!collectionSelected.contains(po))
                actualCollectionAvailable.add(po);
        }
        return actualCollectionAvailable;
    }
    public abstract ArrayList getCollectionSelected();
    public abstract ArrayList getInitialCollectionAvailable();    
    
    /**
     * The available table is sorted after each fill, and the first row is selected only when there
     * is at least one row.
     */
    public void populateAvailable() {    
        Collection col = getCollectionAvailable();
        model.populate(col);
        table.sort();
        
        if (model.getRowCount() > 0) {
            table.setRowSelectionInterval(0, 0);
            refreshArrowToolbar();
        }
    }           
    public void clearSelected() {
        model1.removeAllRows();
    }    
    public void populateSelected() {
        Collection col = getCollectionSelected();
        model1.populate(col);
    }
    public void setParentTablePanel(JABSTablePanel panel) {
        parentTablePanel = panel;
    }
    public JABSTablePanel getParentTablePanel() {
        return parentTablePanel;
    }
    
    /**
     * Called twice in createGrids so each table gets its own column model: model column 0 at width
     * 120 and model column 1 at width 180.
     */
    protected TableColumnModel initTableColumnModel() {
        TableColumnModel tcm = new DefaultTableColumnModel();
        tcm.addColumn(new TableColumn(0, 120));
        tcm.addColumn(new TableColumn(1, 180));
        return tcm;
    }
    
    /**
     * Called twice in createGrids, so each table gets its own model instance; subclasses override
     * it to show other columns.
     */
    protected IABSTableModel initTableModel() {
        return new DefaultTableModel();
    }
    /**
     * Every row object must implement IPOCodeMLDescription, or getValueAt fails with a
     * ClassCastException. Column 0 shows the code, column 1 the description in the current
     * language, or an empty string when none exists in that language.
     */
    protected class DefaultTableModel extends ABSPOTableModel {
        private ABSResourceBundle res = ABSResourceBundle.getBundle("CodeMLDescription_Res");
        public DefaultTableModel() {
            //constructor
        }
        public int getColumnCount() {
            return 2;
        }
        public Object getValueAt(int row, int col) {
            IPOCodeMLDescription sc = (IPOCodeMLDescription)getObjectAt(row);
            switch(col) {
                case 0:
                    return sc.getCode();
                case 1:
                    if (sc.getDescription(ABSSettings.getCurrentLanguage()) == null)
                        return "";
                    else
                        return sc.getDescription(ABSSettings.getCurrentLanguage()).getDescription();
                default:
                    return null;
            }
        }
        public String getColumnName(int col) {
            switch(col) {
                    case 0:
                        return res.getString("lblCode");
                    case 1:
                        return res.getString("lblDescription");
                    default:
                        return null;
            }
        }
        public Class getColumnClass(int col) {
            return String.class;
        }
    }
    
    /**
     * Fired by both models, since createGrids registers the frame on each.
     */
    public void tableChanged(TableModelEvent e) {
        refreshArrowToolbar();
    }
    
    public boolean isSomethingChanged() {
        return somethingChanged;
    }
    
    /**
     * Every change of the flag refreshes Save's enabled state and switches the Cancel caption
     * between Cancel and Exit.
     */
    public void setSomethingChanged(boolean somethingChanged) {
        this.somethingChanged = somethingChanged;
        refreshToolbar();
    }
    /**
     * Refreshes only when the level actually changes; the constructor relies on this while the
     * grids do not yet exist.
     */
    public void setAccessLevel(int level) {
        if (accessLevel != level) {
            accessLevel = level;
            refreshToolbar();
            refreshArrowToolbar();
        }
    }
    public int getAccessLevel() {
        return accessLevel;
    }
    
    /**
     * The null check covers the call in the constructor, which happens before the tables are
     * created.
     */
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible && table != null) {
            table.requestFocus();
        }
        
    }

    public String getTitleForm() {
        return titleForm;
    }
    
    /**
     * titleLabel is null until jbInit runs; jbInit reads titleForm, so a title set before then
     * still appears.
     */
    public void setTitleForm(String title) {
        this.titleForm = title;
        setTitle(title);
        if (titleLabel != null)
            titleLabel.setText(title);
    }
/**
 * The constructor calls this before titleLabel exists; jbInit later applies the stored font to the
 * label.
 */
public void setTitleFont(Font font) {
        if (titleFont != font) {
            this.titleFont = font;
            if (titleLabel != null)
                titleLabel.setFont(font);
        }
    }
public Font getTitleFont() {
        return titleFont;
    }    
    
    public IABSTableModel getTableModelAvailable() {
        return model;
    }
    public JABSTable getTableAvailable(){
        return table;
    }
    public IABSTableModel getTableModelSelected() {
        return model1;
    }
    
    public void setParentPresentationObject(JABSPresentationObjectGeneric po) {
        parentPresentationObject = po;
    }
    /**
     * Casts the stored generic object, so it fails with a ClassCastException when that object is
     * not a JABSPresentationObject.
     */
    public JABSPresentationObject getParentPresentationObject() {
        return (JABSPresentationObject)parentPresentationObject;
    }
    
    public JABSPresentationObjectGeneric getParentPresentationObjectGeneric() {
        return parentPresentationObject;
    }
    
    /**
     * The parent presentation object's current object takes precedence over the object stored with
     * setParentObject.
     */
    public PersistentObject getParentObject() {
        if (parentPresentationObject != null)
            return parentPresentationObject.getCurrentObject();
        return parentObject;
    }
    
    public void setParentObject(PersistentObject po) {
        parentObject = po;
    }

    /**
     * Besides enabling the frame, this turns editing on or off for the available table only.
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        table.setEditingAllowed(enabled);
    }
    
    public JABSTablePanel getTableToExport(){
        return null;
    }
    
    public void setFocusFields() {
    }
    
    public void displayCounter() {
    }    
    
    /**
     * The action's class name is the key in both the action map and the input map. Binding with
     * WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes the key work while the table or a component inside
     * it has focus.
     */
    protected final void linkActionToTable(Action a, JABSTable t, KeyStroke ks) {
		String s = a.getClass().getName();
		t.getActionMap().put(s, a);
		t.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ks, s);
    }
    
    /**
     * A non-null keystroke is bound with WHEN_IN_FOCUSED_WINDOW, so it fires wherever focus is
     * inside the frame; a click always runs the action through the added listener.
     */
    protected final void linkActionToButton(Action a, JButton b, KeyStroke ks) {
        String s = a.getClass().getName();
        if (ks != null)
            b.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks, s);
        b.getActionMap().put(s, a);
        b.addActionListener(a);
    }
       
    /**
     * Requires both tables, which createGrids creates earlier in the constructor. Enter on the
     * available table selects rows and Enter on the selected table deselects them; the same
     * actions are mouse listeners, so a double-click does the same.
     */
    protected void createActionsAndButtons() {
        selectAllAction = new SelectAllAction();
        linkActionToButton(selectAllAction, btnSelectAll, null);
        selectOneAction = new SelectOneAction();
        linkActionToButton(selectOneAction, btnSelectOne, null);
        linkActionToTable(selectOneAction, table, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
        table.addMouseListener((MouseListener)selectOneAction);
        deselectAllAction = new DeselectAllAction();
        linkActionToButton(deselectAllAction, btnDeselectAll, null);
        deselectOneAction  = new DeselectOneAction();
        linkActionToButton(deselectOneAction, btnDeselectOne, null);
        linkActionToTable(deselectOneAction, table1, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
        table1.addMouseListener((MouseListener)deselectOneAction);
        saveAction = new AbstractAction("save") {
            public void actionPerformed(ActionEvent e) {
                actionSave();
            }
        };
        cancelAction = new AbstractAction("cancel") {
            public void actionPerformed(ActionEvent e) {
                actionCancel();
            }
        };
        // F10 saves and Escape cancels, both on key release, from anywhere in the frame.
        linkActionToButton(saveAction, btnSave, KeyStroke.getKeyStroke(KeyEvent.VK_F10, 0, true));
        linkActionToButton(cancelAction, btnCancel, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, true));
    }
    
    /**
     * The default has no header, so jbInit leaves out the header row; subclasses may build a panel
     * here and fill it in fillHeaderPanelControls.
     */
    protected void createHeaderPanel() {
        headerPanel = null;
    }
    
    protected void createToolbar(){
        ArrayList tbList = new ArrayList();
        tbList.add(btnSave);
        tbList.add(btnCancel);
        toolBar = new JABSScrollableToolBar(tbList);
    }
    
    protected void createArrowToolbar(){
        arrowToolBar.add(btnSelectAll);        
        arrowToolBar.add(btnSelectOne);
        arrowToolBar.add(btnDeselectAll);
        arrowToolBar.add(btnDeselectOne);
    }
    
    /**
     * Returns early until createToolbar has run. Save is enabled only at access level 0 with
     * unsaved changes; Cancel is always enabled, captioned Cancel when there are changes and Exit
     * otherwise.
     */
    private void refreshToolbar(){
        if (toolBar == null)
            return;
        if (accessLevel == 0) {
            btnSave.setEnabled(somethingChanged);
            btnCancel.setEnabled(true);
        } else {
            btnSave.setEnabled(false);
            btnCancel.setEnabled(true);
        }
        if (somethingChanged) {
            btnCancel.setText(res1.getString("btn_Cancel"));
        } else {
            btnCancel.setText(res1.getString("btnExit"));
        }
        btnCancel.setABSText();
    }
    /**
     * Stops working once actionDestroy has nulled the arrow panel. At level 0, the "all" buttons
     * need rows in their source table and the "one" buttons also need a selected row there.
     */
    public void refreshArrowToolbar(){
        if (arrowToolBar == null)
            return;
        if (accessLevel == 0) {
                btnSelectAll.setEnabled(model.getRowCount() > 0);    
                btnSelectOne.setEnabled((model.getRowCount() > 0) && (table.getSelectedRow() >= 0));
                btnDeselectAll.setEnabled(model1.getRowCount() > 0);
                btnDeselectOne.setEnabled((model1.getRowCount() > 0) && (table1.getSelectedRow() >= 0));
        } else {        
                btnSelectAll.setEnabled(false);    
                btnSelectOne.setEnabled(false);
                btnDeselectAll.setEnabled(false);
                btnDeselectOne.setEnabled(false);
        }
    }    
    /**
     * The first pass asks isOkToSelect about every row, so one refusal moves nothing. The second
     * pass copies rows in view order, so the selected list receives them in the available table's
     * sort order, before the available model is emptied.
     */
    protected void actionSelectAll() {        
        try {
            if (!isValidToSelect()) return;
            if (!isOkToSelectAll()) return;
            int noOfRowsLeft = this.model.getDataArray().size();

            for (int loop = 0;loop < noOfRowsLeft; loop++){
                int modelRow = table.convertViewRowToModelRow(loop);
                PersistentObject pom = (PersistentObject) model.getObjectAt(modelRow);
                if (!isOkToSelect(pom)) return;
            }
            for (int loop = 0;loop < noOfRowsLeft; loop++){
                int modelRow = table.convertViewRowToModelRow(loop);
                PersistentObject pom = (PersistentObject) model.getObjectAt(modelRow);
                model1.addObject(pom);
            }
            model.removeAllRows();
            table.sort();
            if (model1.getRowCount() > 0) {
                table1.requestFocus();
                table1.setRowSelectionInterval(0,0);
            }
            setSomethingChanged(true);
            refreshArrowToolbar();
        } catch (Exception ex) {
            ExceptionHandler.handleWithDialog(ex, ex.toString());
        }
        
    }

    public JABSSaveAndExitButton getBtnSave() {
        return (JABSSaveAndExitButton)btnSave;
    }
    
    protected class SelectAllAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            actionSelectAll();
        }
    }
    protected boolean isOkToSelectAll(){
        return true;
    }
    protected boolean isOkToSelect(PersistentObject po){
        return true;
    }
    protected boolean isValidToSelect(){
        return true;
    }
    /**
     * All selected view rows are checked with isOkToSelect before any row moves; a refusal stops
     * the move before anything is copied.
     */
    protected void actionSelectOne() {
        try {
            if (!isValidToSelect()) return;
            int[] selectedRows = table.getSelectedRows(); 
            int k = table.getSelectedRowCount();
            if (k <= 0) return;
            setSomethingChanged(true);
            
            for (int i = 0; i < k; i++) {
                int modelRow = table.convertViewRowToModelRow(selectedRows[i]);
                if (modelRow >= 0 && model.getRowCount() > 0) {
                    PersistentObject po = (PersistentObject)model.getObjectAt(modelRow);
                    if (!isOkToSelect(po)) return;
                }
            }
            for (int i = 0; i < k; i++) {
                int modelRow = table.convertViewRowToModelRow(selectedRows[i]);
                if (modelRow >= 0 && model.getRowCount() > 0) {
                    model1.addObject(model.getObjectAt(modelRow));
                }
            } 
            // keep only the rows that were not selected
            ArrayList newArray = new ArrayList();
            for (int i = 0; i < model.getRowCount(); i++) {
                if (!isRowSelected(i, selectedRows)) {
                    newArray.add(model.getObjectAt(table.convertViewRowToModelRow(i)));
                }
                
            }
            model.setDataArray(newArray);
            table.sort();
            
            // Points at the row that followed the moved block. Example: rows 1 and 2 moved (k = 2)
            // give 2 - 2 + 1 = 1. When the block was at the end, such as rows 3 and 4 out of five,
            // the result 3 equals the new row count and is pulled back to 2.
            int nextFocusedAvailableRow = (selectedRows[k-1] - k) + 1;
            if (nextFocusedAvailableRow == model.getRowCount() && model.getRowCount() >= 1) {
                nextFocusedAvailableRow = model.getRowCount() - 1;
            }            
            
            table.setRowSelectionInterval(nextFocusedAvailableRow, nextFocusedAvailableRow);
            // When the available table is now empty, focus moves to the selected table and its
            // first row.
            if (model.getRowCount() > 0) {
                table.requestFocus();
            } else {
                table1.requestFocus();
                table1.setRowSelectionInterval(0,0);                
            }
            refreshArrowToolbar();            
        } catch (Exception ex) {
            ExceptionHandler.handleWithDialog(ex, ex.toString());
        }
    }
    /**
     * Doubles as a mouse listener on the available table: a double-click runs the move, and a
     * press refreshes the arrow buttons.
     */
    protected class SelectOneAction extends AbstractAction implements MouseListener {
        public void actionPerformed(ActionEvent e) {
            actionSelectOne();
        }
        public void mouseClicked(MouseEvent e) {
            if (e.getClickCount() == 2) {
                this.actionPerformed(null);
            }     
        }
        public void mouseEntered(MouseEvent e) {
        }
        public void mouseExited(MouseEvent e) {
        }
        public void mousePressed(MouseEvent e) {
            refreshArrowToolbar();
        }
        public void mouseReleased(MouseEvent e) {
        }
        
    }
    
    /**
     * Builds the list of every view index, for example 0, 1, 2 for three rows, and reuses the
     * row-wise deselect logic, so actionsBeforeDeselect applies to each row.
     */
    protected void actionDelectAll() {
        if (table1.getRowCount() <= 0) return;
        int[] rows = new int[table1.getRowCount()];
        for (int i = 0; i < rows.length; i++) rows[i] = i;
        actionDelectRows(rows);
    }    
    protected class DeselectAllAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            actionDelectAll();
        }
    }
    /**
     * Linear search; a null array counts as no selection.
     */
    private boolean isRowSelected(int rowNo, int[] allSelectedRows){
        if (allSelectedRows == null) return false;
        for (int i0 : allSelectedRows) {
            if (i0 == rowNo) return true;
        }
        return false;
    }
    
    /**
     * Moves the given view rows of the selected table back to the available table.
    */
    private void actionDelectRows(int[] selectedRows) {
        try {
            // Rebuilds the selected model from every view row, in view order, while gathering the
            // rows that leave, so the rows that stay keep their displayed order.
            int rowCount = table1.getRowCount();
            ArrayList<PersistentObject> newSelectedModel = new ArrayList<PersistentObject>();
            ArrayList<PersistentObject> objectsToMove = new ArrayList<PersistentObject>();
            boolean conditionPassed = true;
            long poIdConditionFailed = -1;
            for (int viewRowNo = 0; viewRowNo < rowCount; viewRowNo++) {
                int modelRowNo = table1.convertViewRowToModelRow(viewRowNo);
                if (modelRowNo >= 0) {
                    PersistentObject po = (PersistentObject)model1.getObjectAt(modelRowNo);
                    if (isRowSelected(viewRowNo, selectedRows)) {
                        // once a row fails the check, the remaining selected rows stay selected too
                        if (!conditionPassed || !actionsBeforeDeselect(po)) {
                            conditionPassed = false;
                            poIdConditionFailed = po.getID();
                        }
                        if (conditionPassed) {
                            objectsToMove.add(po);
                        } else {
                            newSelectedModel.add(po);
                        }
                    } else {
                        newSelectedModel.add(po);
                    }            
                }                 
            }
            // When nothing moves, the changed flag stays as it was; the finally block still
            // refreshes the buttons.
            if (objectsToMove.size() == 0) return;
            setSomethingChanged(true);                
            for (PersistentObject po : objectsToMove) {
                model.addObject(po);                
            }
            table.sort();
            model1.setDataArray(newSelectedModel);
            table1.sort();
            // Only a positive recorded ID triggers re-selecting that row after the sort; otherwise
            // the selection follows the same block arithmetic as actionSelectOne.
            if (poIdConditionFailed > 0) {
                for (int viewRow = 0; viewRow < table1.getRowCount(); viewRow++) {
                    PersistentObject po = (PersistentObject)model1.getObjectAt(table1.convertViewRowToModelRow(viewRow));
                    if (po.getID() == poIdConditionFailed) {
                        System.out.println("sel viewRow " + viewRow);
                        table1.setRowSelectionInterval(viewRow, viewRow);
                        break;
                    }
                }
            } else {
                // Example: view rows 2 and 3 moved out of six give 3 - 2 + 1 = 2, the row that
                // followed them; a result equal to the new row count is pulled back to the last
                // row.
                int nextFocusedAvailableRow = (selectedRows[selectedRows.length-1] - objectsToMove.size()) + 1;
                if (nextFocusedAvailableRow == model1.getRowCount() && model1.getRowCount() >= 1) {
                    nextFocusedAvailableRow = model1.getRowCount() - 1;
                }            
                table1.setRowSelectionInterval(nextFocusedAvailableRow, nextFocusedAvailableRow);
            }            
            // An emptied selected table passes focus and the first-row selection to the available
            // table.
            if (model1.getRowCount() > 0) {
                table1.requestFocus();
            } else {
                table.requestFocus();
                table.setRowSelectionInterval(0, 0);
            }            
        } catch (TableModelConstraintException ediex) {
            ExceptionHandler.handleWithDialog(ediex, ediex.toString());
            return;
        } finally {
            refreshArrowToolbar();                        
        }        
    }
    
    /**
     * Moves the rows currently selected in the selected table, passed as view indices.
     */
    protected void actionDelectOne() {
        int[] selectedRows = table1.getSelectedRows(); 
        actionDelectRows(selectedRows);
    }
    /**
     * Doubles as a mouse listener on the selected table: a double-click moves the rows back, and a
     * press refreshes the arrow buttons.
     */
    protected class DeselectOneAction extends AbstractAction implements MouseListener {
        public void actionPerformed(ActionEvent e) {
            actionDelectOne();
        }
        public void mouseClicked(MouseEvent e) {
            if (e.getClickCount() == 2) {
                this.actionPerformed(null);
            }     
        }
        public void mouseEntered(MouseEvent e) {
        }
        public void mouseExited(MouseEvent e) {
        }
        public void mousePressed(MouseEvent e) {
            refreshArrowToolbar();
        }
        public void mouseReleased(MouseEvent e) {
        }
    }
    
    /**
     * Only the available table gets initial sort criteria on column 0 and a sorting listener; both
     * models report their changes to this frame.
     */
    protected void createGrids() {
        tcm = initTableColumnModel();
        tcm1 = initTableColumnModel();
        model = initTableModel();
        model.addTableModelListener(this);
        table = new JABSTable(model, tcm);
        table.setUsedByAvailableOptions(true);
        table.updateSortCriterias(0, true);
        table.addSortingChangeListener(this);
        
        model1 = initTableModel();
        model1.addTableModelListener(this);       
        table1 = new JABSTable(model1, tcm1);
        
    }
    
    /**
     * lblAvailable exists only after jbInit, so this is usable once the constructor has finished;
     * the same holds for the selected title and both grid sizes.
     */
    public void setTitleAvailable(String title) {
        this.titleAvailable =  title;
        lblAvailable.setText(title);
    }
    
    public void setTitleSelected(String title) {
        this.titleSelected =  title;
        lblSelected.setText(title);
    }
    
    public void setGridSizeAvailable(Dimension prefSize) {
        scrollPane.setPreferredSize(prefSize);
    }
    
    public void setGridSizeSelected(Dimension prefSize) {
        scrollPane1.setPreferredSize(prefSize);
    }
    
    /**
     * Compares each position in the column model with the given column's model index and removes
     * the column at the matching position. Example: a column with model index 1 removes whatever
     * column sits at position 1. It affects only the available table.
     */
    public void removeColumnTableModelAvailable(TableColumn column) {
        for (int i = 0; i < tcm.getColumnCount(); i++) {
            if (i == column.getModelIndex()) {
                tcm.removeColumn(tcm.getColumn(i));
            }
        }
    }
    public void setStandalone(boolean isStandalone) {
        this.isStandalone = isStandalone;
    }
    public boolean isStandalone() {
        return isStandalone;
    }
    
    /**
     * actionDestroy calls actionClose again, which returns true at once because the frame is
     * already hidden; if the user refused the first close, nothing is destroyed.
     */
    public void settingChanged(ABSSettingsEvent ev) {
        if (ev.getType() == 6) {
            //zatvori se
            actionClose();
            actionDestroy();
        }
    }
    protected boolean actionsBeforeDeselect(PersistentObject po){
        return true;
    } 
    /**
     * Each resize hands focus back to the available table.
     */
    private class MyComponentListener extends ComponentAdapter {
        public void componentResized(ComponentEvent e) {
            table.requestFocus();
        }
        
    }
    protected void processWindowEvent(WindowEvent e) {
        // The window close button goes through actionClose, so the unsaved-changes prompt applies
        // to it as well; the window hides only when actionClose hides it.
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            actionClose();
        }
        if (e.getID() == WindowEvent.WINDOW_ACTIVATED) {
        }
        // The superclass still delivers the event to registered window listeners; with the close
        // operation set to do nothing, it does not hide the frame itself.
        super.processWindowEvent(e);
    }  

    /**
     * Sorting the available table changes which row sits at each view index, so the arrow buttons
     * are re-evaluated.
     */
    public void sortingChanged(ChangeEvent ce) {
        refreshArrowToolbar();
    }
    /**
     * Grid rows: 1 title, 2 toolbar, 3 optional header, 4 the two labels, 5 the available grid,
     * arrow panel and selected grid. Both grids get weight 0.5, so they share extra space equally.
     * Replaces the ABSGridBagPanel created by the field initializer.
     */
    private void jbInit() {
        this.setTitle(titleForm);
        this.setResizable(true);
        getContentPane().setLayout(new java.awt.BorderLayout());
        wholePanel = new ABSGridBagPanel();
        getContentPane().add(wholePanel);
        titleLabel = new JABSFaddingLabel(titleForm, titleFont); 
        titleLabel.setText(titleForm);
        titleLabel.setFont(getTitleFont());
        
        wholePanel.addFilledComponent(titleLabel, 1, 1, 3, 1, GridBagConstraints.HORIZONTAL);
            
        JPanel toolBarPanel = new JPanel();
            toolBarPanel.setLayout(new java.awt.BorderLayout());
            toolBarPanel.add(toolBar,java.awt.BorderLayout.CENTER);     
        wholePanel.addFilledComponent(toolBarPanel, 2, 1, 3, 1, GridBagConstraints.HORIZONTAL);
        if (headerPanel != null) {
            JPanel headerP = new JPanel(new BorderLayout());
            headerP.add(headerPanel, BorderLayout.WEST);            
            wholePanel.addComponent(headerP, 3, 1, 3, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
            
        }
        lblSelected = new JLabel();
        lblSelected.setText(titleSelected);
        lblAvailable = new JLabel();
        lblAvailable.setText(titleAvailable);
        JPanel gridPanel = new JPanel(new BorderLayout());
        scrollPane = new JABSScrollTablePane(table);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        gridPanel.add(scrollPane);
        
        // Default size of each grid, which setGridSizeAvailable and setGridSizeSelected can change
        // after construction.
        scrollPane.setPreferredSize(new Dimension(250, 100));

        JPanel gridPanel1 = new JPanel(new BorderLayout());
        scrollPane1 = new JABSScrollTablePane(table1);
        scrollPane1.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        gridPanel1.add(scrollPane1);
        
        scrollPane1.setPreferredSize(new Dimension(250, 100));
        wholePanel.addComponent(lblAvailable, 4, 1);
        wholePanel.addComponent(lblSelected, 4, 3);
        wholePanel.addComponent(gridPanel, 5, 1, 1, 2, GridBagConstraints.WEST, GridBagConstraints.BOTH, 0.5, 0.5);
        wholePanel.addComponent(arrowToolBar, 5, 2, 1, 2, GridBagConstraints.CENTER, GridBagConstraints.NONE);
        wholePanel.addComponent(gridPanel1, 5, 3, 1, 2, GridBagConstraints.EAST, GridBagConstraints.BOTH, 0.5, 0.5);
    }
    /**
     * The record navigation and iterator methods of the form interface are no-ops here; the
     * navigation actions report success without moving anywhere.
     */
    public void updateIterator(IndexIterator iter) {

    }
    public boolean actionAdd() {
        //does nothing
        return true;
    }
    public boolean actionDuplicate() {
        //does nothing
        return true;
    }
    public boolean actionFirst() {
        //does nothing
        return true;
    }
    public boolean actionNext() {
        //does nothing
        return true;
    }
    public boolean actionPrevious() {
        //does nothing
        return true;
    }
    public boolean actionLast() {
        //does nothing
        return true;
    }
    /**
     * Stored here and later compared with 2 in saveSelectedItems.
     */
    public void setMode(int mode) {
        parentMode = mode;
    }
    public int getMode() {
        return parentMode;
    }
    /**
     * Only the Save button changes; the next refreshToolbar, run on any change of the flag or the
     * access level, sets it again from those values.
     */
    public void enableSaveExitButtons(boolean enable) {
        btnSave.setEnabled(enable);
    }
    
    /**
     * The tab, port and cleanup methods of the form interface do nothing here;
     * cleanUpAllComponents always reports false.
     */
    public void setParentTabbedPane(JTabbedPane parentTabbedPane, int index){
        
    }
    
    public void selectParentTab(){
        
    }
    
    public void parentTabSelected(){
        
    }

    public void openComports() throws Exception {
    }

    public void closeComports() {
    }
      
     public boolean cleanUpAllComponents()
     {
        return false;
     }
}
