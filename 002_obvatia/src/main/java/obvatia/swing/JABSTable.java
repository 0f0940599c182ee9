package obvatia.swing;

import obvatia.models.billing.RouteStatusControlTableModel;
import obvatia.models.customer.ContractCompliancyDetailsTableModel;
import obvatia.models.customer.ContractInUseByTableModel;
import obvatia.models.garment.ProductsInLocationTableModel;
import obvatia.models.garment.PurchaseOrderLineTableModel;
import obvatia.models.garment.QuantitiesPerGradeTableModel;
import obvatia.models.garment.SizesInStockPerGradeTableModel;
import obvatia.models.garment.StockQuantityTableModel;
import obvatia.models.garment.UniqueItemsOnStockLocationTableModel;
import obvatia.swing.button.JABSButton;
import obvatia.swing.table.ABSTableSorter;
import obvatia.swing.table.AmountCellRenderer;
import obvatia.swing.table.IABSActiveRowTableModel;
import obvatia.swing.table.IABSBackColoredRowTableModel;
import obvatia.swing.table.IABSBackColourCellTableModel;
import obvatia.swing.table.IABSColoredRowTableModel;
import obvatia.swing.table.IABSColourCellRenderer;
import obvatia.swing.table.IABSDynTableModel;
import obvatia.swing.table.NumberCellEditor;
import obvatia.swing.table.SortColumnIcon;
import obvatia.util.ABSDouble;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStyleProperties;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.IndexIterator;
import obvatia.util.IndexValidator;
import obvatia.util.StringAsNumber;

import org.oxbow.swingbits.table.filter.ITableFilter;
import org.oxbow.swingbits.table.filter.TableRowFilterSupport;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.MissingResourceException;

import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.plaf.ColorUIResource;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class JABSTable extends JTable implements PropertyChangeListener {
  ABSResourceBundle res = ABSResourceBundle.getBundle("Dialog_Res"); 
  public static final int SIMPLE_SEARCH = 0;
  public static final int MULTIPLE_SEARCH = 1;

  private String prevCharacterSimpleSearch;
  private int prevIndexSimpleSearch = -1;
  /**
   * Runs after super() returns. isUsedByComboBox() is always false here, so this value is
   * lightGray until the constructor replaces it.
   */
  protected Color backgroundAlt = !isUsedByComboBox() ? Color.lightGray : ABSStyleProperties.NEW_RED_COLOR;
  // for remebering the columns in the model(also the ones
  // that are not visible in the view)
  protected TableColumn[] dataModelColumns = null;
  protected int searchMode = MULTIPLE_SEARCH;
  protected TableModel initialModel = null;
  protected boolean alwaysGrabFocus = true;
  protected boolean sortingAllowed = true;
  protected boolean editingAllowed = true;
  protected boolean nextRowOnEnter = true;
  protected boolean nextRowWhenStopEdit = true;
  private IMasterTable masterTable; // for master/detail tables

  private ArrayList sortingChangeListeners = null;
  private IndexValidator indexValidator;
  private JComponent requestFocusOnEditStop;
  private boolean canChangeColumnOnEditing = false;
  private boolean barrierNoListener;
  
  private boolean isUsedByComboBox;
  
  
  private boolean isUsedByAvailableOptions;
  private JABSTablePanel parentPanel;
  
  // Constructors
  public JABSTable() {
    this(null, null);
  }

  public JABSTable(TableModel dm) {
    this(dm, null);
  }

  public JABSTable(TableModel dm, TableColumnModel cm) {
    super(dm, cm);
    
    // Ctrl+F2 fires on key release and works anywhere in the window, not only when the table has
    // focus.
    getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F2,InputEvent.CTRL_MASK, true),"searchSideField");
    
    getActionMap().put("searchSideField", new AbstractAction() {
    
     public void actionPerformed(ActionEvent e) {
      // Moves focus to the side list field of the window's content pane. Nothing happens if the
      // table is not in a RootPaneContainer or no such field exists.
      Container tl = getTopLevelAncestor();
      if(tl instanceof RootPaneContainer) {
        Container co = ((RootPaneContainer)tl).getContentPane();
        if(co != null) {
          Component c = ABSUtil.findSideListField(co, true, null);
          if(c != null) {
            c.requestFocusInWindow();
          }
        }
      }
     
     }
    
    });
    
    // At this point isUsedByComboBox still has its default false, because setUsedByComboBox can
    // only be called after construction. The constructor therefore always takes the
    // tableAlternateColor branch.
    if (!isUsedByComboBox) {
      backgroundAlt = ABSStyleProperties.tableAlternateColor;
    } else {
      Color color=UIManager.getColor("ABSTable.alternateBackground");
      
      if (color != null) {
        backgroundAlt = color;
      }
    }

    // Field initializers run only after super(dm, cm) returns, so they reset initialModel and
    // dataModelColumns to null even though the overridden setModel already filled them during the
    // JTable constructor. Both are set again here and in initTable().
    initialModel = dm;
    initTable();
  }

  /**
   * The row selection model, a DefaultListSelectionModel (JTable's own), so its listeners can be read.
   */
  @Override
  public javax.swing.DefaultListSelectionModel getSelectionModel() {
    return (javax.swing.DefaultListSelectionModel) super.getSelectionModel();
  }

  public String getVisibleColumnsSpecification() {
    StringBuffer result = new StringBuffer("");
    TableColumnModel tcm = getColumnModel();
    for (int i = 0; i < getColumnCount(); i++) {
      result.append(",").append(tcm.getColumn(i).getModelIndex());
    }
    // Produces the model indexes of the visible columns in view order, for example "2,0,5".
    return result.toString().substring(1);
  }

  public String getSortedColumnsSpecification() {
    ABSTableSorter tableSorter = (ABSTableSorter)getModel();
    return tableSorter.getSortedColumnsSpecification();
  }

  public TableColumn[] getDataModelColumns() {
    return dataModelColumns;
  }

  /**
   * Linear search by model index. Returns null when no such column exists.
   */
  public TableColumn getDataModelColumn(int modelColumn) {
    for (int i = 0; i < dataModelColumns.length; i++) {
      if (dataModelColumns[i].getModelIndex() == modelColumn) {
        return dataModelColumns[i];
      }
    }
    return null;
  }

  public void setMasterTable(IMasterTable masterTable) {
    this.masterTable = masterTable;
  }

  public void setColumnHeaderText(int modelColumn, String text) {
    TableColumn tc = getDataModelColumn(modelColumn);
    if (tc != null) {
      // The header value is always an ABSHeaderValue set in initDataModelColumns. The header
      // repaint shows the new name.
      ABSHeaderValue hv = (ABSHeaderValue)tc.getHeaderValue();
      hv.setColumnName(text);
    }
  }

  /**
   * Returns the suffix used to construct the name of the LookAndFeel class used to render this component.
   * 
   * @return the string "ABSTableUI"
   * @see JComponent#getUIClassID
   * @see UIDefaults#getUI
   */
  @Override
  public String getUIClassID() {
    return "ABSTableUI";
  }

  public void setNextRowWhenStopEdit(boolean b) {
    nextRowWhenStopEdit = b;
  }

  public boolean getNextRowWhenStopEdit() {
    return nextRowWhenStopEdit;
  }

  public void setCanChangeColumnOnEditing(boolean canChangeColumnOnEditing) {
    this.canChangeColumnOnEditing = canChangeColumnOnEditing;
  }

  @Override
  public void editingStopped(ChangeEvent e) {
    TableCellEditor editor = getCellEditor();
    if (editor != null) {
      // Reads the editor value before removeEditor() discards the editor.
      Object value = editor.getCellEditorValue();
      Object oldValue = getValueAt(editingRow, editingColumn);
      setValueAt(value, editingRow, editingColumn);
      if (nextRowOnEnter) {
        // Moves to the next row only if the edited cell is still the selected cell and it is not
        // the last model row. Otherwise the selection stays where it is.
        if (editingRow == getSelectedRow() && editingColumn == getSelectedColumn()
            && editingRow + 1 < initialModel.getRowCount()) {
          if (nextRowWhenStopEdit) {
            setRowSelectionInterval(editingRow + 1, editingRow + 1);
          } else {
            setRowSelectionInterval(editingRow, editingRow);
          }
        }
      }
      removeEditor();
      // Committing "" into a cell that was null is not a change. It returns before firing "text"
      // and before the focus request.
      if (value != null && oldValue == null && value.toString().equals("")) {
        return;
      }

      // A "text" property change with old false and new true tells listeners the cell content
      // changed.
      if (valueChanged(oldValue, value)) {
        firePropertyChange("text", false, true);
      }
      if (requestFocusOnEditStop != null) {
        requestFocusOnEditStop.requestFocus();
      }
    }
  }

  private boolean valueChanged(Object oldValue, Object value) {
    // Dates are compared with ABSUtil.compareSQLDates, not equals. Clearing a non-null value to
    // null also counts as a change.
    return ((value != null) && !(value instanceof Date) && !value.equals(oldValue))
        || ((value != null) && (value instanceof Date) && (ABSUtil.compareSQLDates((Date)value,
            (Date)oldValue) != 0)) || (oldValue != null) && (value == null);

  }

  public void setCompFocusWhenEditStop(JComponent requestFocusComp) {
    requestFocusOnEditStop = requestFocusComp;
  }

  /**
   * Uses the default Calendar time zone. A date that falls on 31 December 2099 there is shown and
   * edited as empty.
   */
  @Override
  public Object getValueAt(int row, int column) {
    // if the date is 31.12.2099, null is returned
    if (java.util.Date.class.isAssignableFrom(getColumnClass(column))) {
      java.util.Date date = (java.util.Date)super.getValueAt(row, column);
      if (date == null) {
        return null;
      }
      Calendar cal = Calendar.getInstance();
      cal.setTime(date);
      if (cal.get(Calendar.YEAR) == 2099 && cal.get(Calendar.MONTH) == 11 && cal.get(Calendar.DAY_OF_MONTH) == 31) {
        return null;
      }
      return date;
    }
    return super.getValueAt(row, column);
  }

  public void setNextRowOnEnter(boolean nextRowOnEnter) {
    this.nextRowOnEnter = nextRowOnEnter;
  }

  public boolean isSortingAllowed() {
    return sortingAllowed;
  }

  public void setEditingAllowed(boolean editingAllowed) {
    this.editingAllowed = editingAllowed;
  }

  @Override
  public void setEnabled(boolean enabled) {
    // The component itself stays enabled, so scrolling, selection and sorting keep working. Only
    // cell editing follows the flag. Use setEnabledCompletely to disable the whole table.
    setEditingAllowed(enabled);
    super.setEnabled(true);
  }

  public void setEnabledCompletely(boolean enabled) {
    setEditingAllowed(enabled);
    super.setEnabled(enabled);
  }

  public void setSortingAllowed(boolean sortingAllowed) {
    // Turning sorting off also drops every active criterion, both from the header values and from
    // the sorter.
    this.sortingAllowed = sortingAllowed;
    if (!sortingAllowed) {
      // remove all sorting crietrias
      ABSTableSorter tableSorter = (ABSTableSorter)getModel();
      for (int i = 0; i < dataModelColumns.length; i++) {
        if (dataModelColumns[i] != null) {
          ABSHeaderValue hv = (ABSHeaderValue)dataModelColumns[i].getHeaderValue();
          if (hv.getSortIndex() != -1) {
            hv.setSortIndex(-1);
            // i is passed as the model column because the array index equals the model index.
            tableSorter.removeSortingColumn(i);
          }
        }
      }
    }
  }

  public void clearSortColumn(int column) {
    ABSTableSorter tableSorter = (ABSTableSorter)getModel();
    TableColumn tableCol = getDataModelColumn(column);
    if (tableCol != null) {
      ABSHeaderValue hv = (ABSHeaderValue)tableCol.getHeaderValue();
      if (hv.getSortIndex() != -1) {
        hv.setSortIndex(-1);
        // column is a model column index, not a view index.
        tableSorter.removeSortingColumn(column);
      }
    }
  }

  public void clearSortColumns(boolean clearSortingColumns) {
    if (clearSortingColumns) {
      // remove all sorting crietrias
      ABSTableSorter tableSorter = (ABSTableSorter)getModel();
      for (int i = 0; i < dataModelColumns.length; i++) {
        if (dataModelColumns[i] != null) {
          ABSHeaderValue hv = (ABSHeaderValue)dataModelColumns[i].getHeaderValue();
          if (hv.getSortIndex() != -1) {
            hv.setSortIndex(-1);
            tableSorter.removeSortingColumn(i);
          }
        }
      }
    }
  }

  public int getSearchMode() {
    return searchMode;
  }

  public void setSearchMode(int searchMode) {
    // Any value other than the two constants is ignored and the current mode is kept.
    if (searchMode == SIMPLE_SEARCH || searchMode == MULTIPLE_SEARCH) {
      this.searchMode = searchMode;
    } else {
      return;
    }
  }

  public Color getBackgroundAlt() {
    return backgroundAlt;
  }

  public void setBackgroundAlt(Color backgroundAlt) {
    // Wrapping the color as a ColorUIResource marks it as set by the look and feel, so a UI update
    // may replace it.
    this.backgroundAlt = new ColorUIResource(backgroundAlt);
  }

  @Override
  public void setCellEditor(TableCellEditor anEditor) {
    super.setCellEditor(anEditor);
    // hack to temp fix issue with custom editors. They do not fire change events. Instead they fire PropertyChange
    // events when the
    // text in the custom field changed which is why I have to listen for the property change events.
    if (anEditor != null && anEditor instanceof DefaultCellEditor) {
      // get the component.
      DefaultCellEditor dce = (DefaultCellEditor)anEditor;
      // DefaultCellEditor components report typed text through property changes. This table
      // listens to them so propertyChange can fire "text" while typing, before editing stops.
      dce.getComponent().addPropertyChangeListener(this);
    }
  }

  @Override
  public void removeEditor() {
    // stop listening to the editor component registered in setCellEditor
    TableCellEditor anEditor = getCellEditor();
    if (anEditor != null && anEditor instanceof DefaultCellEditor) {
      // get the component.
      DefaultCellEditor dce = (DefaultCellEditor)anEditor;
      // Detaches the listener added in setCellEditor before super clears the editor. Otherwise the
      // editor component keeps notifying this table after editing ends.
      dce.getComponent().removePropertyChangeListener(this);
    }
    super.removeEditor();
  }

  /**
   * For the initial model it is always saved the original model
   */
  @Override
  public void setModel(TableModel dataModel) {
    if (dataModel == null) {
      throw new IllegalArgumentException("Cannot set a null TableModel");
    }
    initialModel = dataModel;
    // Must run before super.setModel: the superclass rebuilds columns through
    // createDefaultColumnsFromModel, which reads dataModelColumns.
    initDataModelColumns();
    // getModel() always returns this ABSTableSorter wrapper. initialModel keeps the unwrapped
    // model, whose row and column indexes are model indexes.
    super.setModel(new ABSTableSorter(dataModel));
  }

  @Override
  public void setColumnModel(TableColumnModel columnModel) {
    if (columnModel == null) {
      throw new IllegalArgumentException("Cannot set a null ColumnModel");
    }
    // Sets the field briefly so that convertColumnIndexToView inside initDataModelColumns looks at
    // the incoming model. Columns already present there are then reused, not recreated.
    this.columnModel = columnModel;
    initDataModelColumns();
    /*
     * reset so that the superclass treats the column model as a new one
     */
    this.columnModel = null;
    super.setColumnModel(columnModel);
  }

  @Override
  public void addColumn(TableColumn aColumn) {
    int modelColumn = aColumn.getModelIndex();
    // Ignores the passed column object and adds the cached column with the same model index.
    // Renderers, editors, widths and header values set on it survive every column rebuild.
    getColumnModel().addColumn(dataModelColumns[modelColumn]);
  }

  @Override
  public void createDefaultColumnsFromModel() {
    TableModel m = getModel();
    if (m != null) {
      // Remove any current columns
      TableColumnModel cm = getColumnModel();
      while (cm.getColumnCount() > 0) {
        cm.removeColumn(cm.getColumn(0));
      }
      // Create new columns from the data model info
      for (int i = 0; i < dataModelColumns.length; i++) {
        // The index of dataModelColumns equals the model column index, so columns are added in
        // model order.
        TableColumn newColumn = dataModelColumns[i];
        addColumn(newColumn);
      }
    }
  }

  /**
   * Returns the appropriate editor for the cell specified by row and column. If a previously set editor has been set through a call to setCellEditor, this editor is returned. Otherwise the editor and
   * renderer for the column are returned. If a specific editor or renderer can not be found in the columns element, the value of the appropriate editor or renderer in the JABSTable is returned.
   * 
   * @param row
   *          the row of the cell to render, where 0 is the first row
   * @param column
   *          the column of the cell to render, where 0 is the first column
   * @return the editor for this cell; if nil return the default editor for this type of cell
   */
  @Override
  public TableCellEditor getCellEditor(int row, int column) {
    // Need to recompute index because of sorting and filtering
    if (initialModel instanceof IABSDynTableModel) {
      // We can have dynamic number formats
      // So, if the dynamic cell class is not the same as the declared cell class
      // we need to use the default editor for the dynamic cell class
      // TODO - we loose here the original editor ...
      IABSDynTableModel dynTableModel = (IABSDynTableModel)initialModel;
      // Modify the row and column to model index
      int modelRow = convertViewRowToModelRow(row);
      int modelColumn = convertColumnIndexToModel(column);
      if (!dynTableModel.getCellClass(modelRow, modelColumn).equals(initialModel.getColumnClass(modelColumn))) {
        return getDefaultEditor(dynTableModel.getCellClass(modelRow, modelColumn));
      }
    }
    return super.getCellEditor(row, column);
  }

  @Override
  public TableCellRenderer getCellRenderer(int row, int column) {
    // Need to recompute index because of sorting and filtering
    int modelRow = convertViewRowToModelRow(row);
    int modelColumn = convertColumnIndexToModel(column);
    boolean activeRow = true;
    final JComponent tcr;
    // The sorter can report more rows than the model holds; see viewportResized. Those extra rows
    // have no model row and are drawn with the column or String renderer only.
    if (row >= initialModel.getRowCount()) { // dummy row for filtering ...
      TableColumn tableColumn = getColumnModel().getColumn(column);
      TableCellRenderer renderer = tableColumn.getCellRenderer();
      if (renderer == null) {
        renderer = getDefaultRenderer(String.class);
      }
      tcr = (JComponent)renderer;
    } else { // normal row
      if (initialModel instanceof IABSDynTableModel) {
        // We can have dynamic number formats
        // So, if the dynamic cell class is not the same as the declared cell class
        // we need to use the default renderer for the dynamic cell class
        // TODO - we loose here the original renderer ...
        IABSDynTableModel dynTableModel = (IABSDynTableModel)initialModel;
        if (dynTableModel.getCellClass(modelRow, modelColumn).equals(initialModel.getColumnClass(modelColumn))) {
          tcr = (JComponent)super.getCellRenderer(row, column);
        } else {
          tcr = (JComponent)getDefaultRenderer(dynTableModel.getCellClass(modelRow, modelColumn));
        }
      } else {
        tcr = (JComponent)super.getCellRenderer(row, column);
      }
    }
    // Auto-zebra background coloring or specific colored rows/columns/cells
    final boolean colorSet = (tcr instanceof IABSColourCellRenderer || initialModel instanceof IABSBackColoredRowTableModel || initialModel instanceof IABSBackColourCellTableModel)
        && row < initialModel.getRowCount();
    if (!colorSet) {
      // alternate the row background colors
      if (row % 2 == 0) {
        tcr.setBackground(getBackgroundAlt());
      } else {
        tcr.setBackground(getBackground());
      }
    }
    // Fix background color per row
    if (initialModel instanceof IABSBackColoredRowTableModel && modelRow != -1) {
      Color c1 = ((IABSBackColoredRowTableModel)initialModel).getBackgroundColorForRow(modelRow);
      if (c1 != null) {
        tcr.setBackground(c1);
      } else {
        tcr.setBackground(getBackground());
      }
    }
    // Fix background color per cell
    if (initialModel instanceof IABSBackColourCellTableModel && modelRow != -1) {
      Color c1 = ((IABSBackColourCellTableModel)initialModel).getBackgroundColorForRowColumn(modelRow, modelColumn);
      if (c1 != null) {
        tcr.setBackground(c1);
      } else {
        tcr.setBackground(getBackground());
      }
    }
    if (initialModel instanceof IABSActiveRowTableModel) {
      if (modelRow != -1) {
        activeRow = ((IABSActiveRowTableModel)initialModel).isRowActive(modelRow);
      }
      if (!activeRow) {
        // Inactive rows are painted in gray. Active rows get the table foreground back, since the
        // shared renderer may still hold the gray from an earlier row.
        tcr.setForeground(Color.gray);
      } else {
        tcr.setForeground(getForeground()); // in case it was not done
      }
    }
    // Fix foreground color only if it is != null
    if (initialModel instanceof IABSColoredRowTableModel) {
      Color c = ((IABSColoredRowTableModel)initialModel).getForegroundColorForRow(modelRow);
      if (c != null) {
        tcr.setForeground(c);
      } else {
        tcr.setForeground(getForeground()); // in case it was not done
      }
    }
    return (TableCellRenderer)tcr;
  }

  protected boolean shouldRowUseBoldFont(int row) {
    return false;
  }

  @Override
  public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
    Object value = getValueAt(row, column);
    boolean isSelected = isCellSelected(row, column);

    boolean rowIsAnchor = (selectionModel.getAnchorSelectionIndex() == row);
    boolean colIsAnchor = (columnModel.getSelectionModel().getAnchorSelectionIndex() == column);
    boolean hasFocus = (rowIsAnchor && colIsAnchor) && hasFocus();
    Component c = renderer.getTableCellRendererComponent(this, value, isSelected, hasFocus, row, column);
    // Subclasses choose rows to show in bold by overriding shouldRowUseBoldFont. The font is
    // derived on each call, so non-bold rows keep the renderer's normal font.
    if (c.getFont() != null && shouldRowUseBoldFont(row)) {
      c.setFont(c.getFont().deriveFont(Font.BOLD));
    }
    // Auto-zebra background coloring or specific colored rows/columns/cells
    final boolean colorSet = (c instanceof IABSColourCellRenderer || initialModel instanceof IABSBackColoredRowTableModel
        || initialModel instanceof IABSBackColourCellTableModel || initialModel instanceof StockQuantityTableModel
        || initialModel instanceof QuantitiesPerGradeTableModel || initialModel instanceof SizesInStockPerGradeTableModel
        || initialModel instanceof UniqueItemsOnStockLocationTableModel || initialModel instanceof ProductsInLocationTableModel
        || initialModel instanceof RouteStatusControlTableModel
        || initialModel instanceof PurchaseOrderLineTableModel
        || initialModel instanceof ContractInUseByTableModel
        || initialModel instanceof ContractCompliancyDetailsTableModel)
        && row < initialModel.getRowCount();
    // Only Boolean and null cells are striped here. Other values get their background from
    // getCellRenderer.
    if (!isSelected && (value instanceof Boolean || value == null) && !colorSet) {
      // alternate the row background colors
      if (row % 2 == 0) {
        c.setBackground(getBackgroundAlt());
      } else {
        c.setBackground(getBackground());
      }
    }
    if (isSelected) {
      // comps that do not recive the color gets the selection background
      if (c.getBackground().equals(Color.WHITE) || c.getBackground().equals(ABSStyleProperties.tableAlternateColor)
          || c.getBackground().equals(getSelectionBackground())) {
        c.setBackground(getSelectionBackground());
      } else {
        c.setBackground(c.getBackground().darker());
      }
    }
    return c;
  }

  @Override
  public Component prepareEditor(TableCellEditor editor, int row, int column) {
    Object value = getValueAt(row, column);
    boolean isSelected = isCellSelected(row, column);
    Component comp = editor.getTableCellEditorComponent(this, value, isSelected, row, column);
    // The ABSDateField is not affected by a bold font of text fields.
    if (!(comp instanceof JABSDateField) && comp.getFont() != null) {
      if (shouldRowUseBoldFont(row)) {
        comp.setFont(comp.getFont().deriveFont(Font.BOLD));
      } else {
        comp.setFont(comp.getFont().deriveFont(Font.PLAIN));
      }
    }
    if (comp instanceof JComponent) {
      JComponent jComp = (JComponent)comp;
      // If the next focusable component is null
      // set this table as next focusable component
      // this is done to make sure that if the focus is lost the
      // focus is not transfered anywhere else and in the mean time the editor started from within this table
      // is not terminated.
      if (jComp.getNextFocusableComponent() == null) {
        // Keeps focus transfer inside the table, so the editor is not ended by focus moving to
        // another component.
        jComp.setNextFocusableComponent(this);
      }
    }

    if (comp instanceof JTextField) {
      ((JTextField)comp).selectAll();
    }
    
    comp.requestFocusInWindow();
    return comp;
  }

  /**
   * Converts the row index in the view to the row index in the model. This is necessary to allow sorting without actually moving the data in the model.
   */
  public int convertViewRowToModelRow(int viewRow) {
    // Rows at or beyond the model row count are extra rows without data. Both conversions return
    // -1 for them and for negative indexes.
    if (viewRow < 0 || viewRow >= initialModel.getRowCount()) {
      return -1;
    }
    return ((ABSTableSorter)getModel()).getModelRow(viewRow);
  }

  /**
   * Converts the row index in the model to the row index in the view. This is necessary to allow sorting without actually moving the data in the model.
   */
  public int convertModelRowToViewRow(int modelRow) {
    if (modelRow < 0 || modelRow >= initialModel.getRowCount()) {
      return -1;
    }
    return ((ABSTableSorter)getModel()).getViewRow(modelRow);
  }

  /**
   * Gets the index iterator of rows in the model Why is this taken over from the model? the model shows the rows in the original order (unsorted) this is working... but it would be consistent to return the
   * rows in the order of the view, how is displayed
   */
  public IndexIterator getModelIndexIterator() {
    // hack to avoid getting an empty iterator if there is no row selected
    if (getSelectedRow() == -1) {
      // With no selection the iterator starts at row 0, not at an empty position.
      return ((ABSTableSorter)getModel()).getIterator(0);
    }
    return ((ABSTableSorter)getModel()).getIterator(getSelectedRow());
  }

  // ********** Private methods **********
  protected void initTable() {
    setAutoscrolls(true);
    // With auto-resize off, column widths stay as set and a horizontal scrollbar appears instead.
    setAutoResizeMode(AUTO_RESIZE_OFF);
    // Single selection is the default. selectAll() does nothing in this mode.
    setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // some specific renderers and editors
    setDefaultRenderer(Timestamp.class, new TimestampRenderer());
    setDefaultRenderer(Double.class, new AmountCellRenderer());
    setDefaultRenderer(Float.class, new AmountCellRenderer());
    setDefaultRenderer(Boolean.class, new MyBooleanRenderer());
    setDefaultRenderer(Time.class, new TimeRenderer());
    setDefaultRenderer(ABSDouble.class, new AmountCellRenderer());
    setIntercellSpacing(new Dimension(1, 1));
    // Typing into a cell hands focus to the editor component, so keystrokes go to the editor and
    // not to the table.
    setSurrendersFocusOnKeystroke(true);
    
    if (!isUsedByComboBox) {
      setBorder(null);
      setGridColor(ABSStyleProperties.tableGridColor);
      setRowHeight(23);
      setFont(getFont().deriveFont(getFont().getStyle(), 12f));
      // revalidate byt calling setfot if font is not same as a previous set will not get revalidated
      //  so I am calling revalidate manualy
      revalidate();
    }
    
    getTableHeader().addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        mouseClickedOnHeader(e);
      }
    });

    addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        // Skips presses already handled elsewhere, such as by an editor or another listener.
        if (e.isConsumed()) {
          return;
        }
        adjustFocusAndSelection(e);
      }
    });
    getTableHeader().setDefaultRenderer(new ABSTableHeaderRenderer());
    requestFocusOnEditStop = null;
    configureEditors();
    initDataModelColumns();
    // Terminate editing when the table loses focus
    putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
  }

  /** apply the RowFilter support (advanced) */
  protected void applyHeaderFilter() {
    // Installs the swingbits column filter with search enabled in the filter popup.
    final TableRowFilterSupport s = TableRowFilterSupport.forTable(this);
    s.searchable(true).apply();
  }

  /** to be overridden by subclasses */
  public void adjustFocusAndSelection(MouseEvent e) {

  }

  public void setCellRenderer(int modelColumn, TableCellRenderer tcr) {
    TableColumn tc = getDataModelColumn(modelColumn);
    tc.setCellRenderer(tcr);
  }

  public void setCellEditor(int modelColumn, TableCellEditor tce) {
    TableColumn tc = getDataModelColumn(modelColumn);
    tc.setCellEditor(tce);
  }

  private void configureEditors() {
  }

  private void configureTextField(JTextField textField) {
    textField.setToolTipText(res.getString("txtPress_enter_to_start_editing"));
  }

  protected void initDataModelColumns() {
    if (initialModel == null) {
      return;
    }
    TableModel tableModel = initialModel;
    // One entry per model column, including columns hidden from the view. The array index equals
    // the model index, which the sort-clearing loops rely on when they pass i as the model column.
    dataModelColumns = new TableColumn[tableModel.getColumnCount()];
    for (int i = 0; i < tableModel.getColumnCount(); i++) {
      // -1 means the column is not in the current column model, so a fresh TableColumn is made for
      // it. Otherwise the visible column is kept, along with its width and renderer.
      int viewIndex = convertColumnIndexToView(i);
      TableColumn tc;
      if (viewIndex == -1) { // columns not part of the view
        // Create new column
        tc = new TableColumn(i);
        if (tableModel.getColumnClass(i).equals(Timestamp.class)) {
          // A Timestamp shows date and time, so new columns of that class start 150 pixels wide.
          tc.setPreferredWidth(150);
        }
      } else {
        // Keep available column
        tc = getColumnModel().getColumn(viewIndex);
      }
      /*
       * check if the column is a ABSRBBtnGroupModel and then assign a cell renderer based on the proxy class. it is a factory
       */
      Class columnClass = tableModel.getColumnClass(i);
      // The column class works as a factory: a throwaway instance made with its no-argument
      // constructor supplies the renderer. If that fails, the renderer is cleared and the table
      // default for the class is used.
      if (ABSRBBtnGroupModel.class.isAssignableFrom(columnClass)) {
        try {
          ABSRBBtnGroupModel rbBtnGroupModel = (ABSRBBtnGroupModel)columnClass.newInstance();
          tc.setCellRenderer(rbBtnGroupModel.createTableCellRenderer());
        } catch (Exception ex) {
          ex.printStackTrace();
          tc.setCellRenderer(null);
        }
      }
      // Every column gets a fresh ABSHeaderValue, so any sort state shown in the header is reset
      // whenever the columns are rebuilt.
      tc.setHeaderValue(new ABSHeaderValue(tableModel.getColumnName(i)));
      dataModelColumns[i] = tc;
    }
  }

  @Override
  protected void configureEnclosingScrollPane() {
    super.configureEnclosingScrollPane();
    Container p = getParent();
    if (p instanceof JViewport) {
      // The listener is added each time the table is put into a scroll pane viewport, and it
      // updates the visible row count on every resize.
      p.addComponentListener(new ComponentAdapter() {
        @Override
        public void componentResized(ComponentEvent e) {
          viewportResized(e);
          // The header is repainted because the sort and filter state drawn in it can change
          // together with the row count.
          getTableHeader().repaint();
        }
      });
    }
  }

  // required for proper blocking
  @Override
  public void changeSelection(int rowIndex, int columnIndex, boolean toggle, boolean extend) {
    int currentRowIndex = getSelectedRow();
    // Clicks on extra rows beyond the model keep the current row and change only the column.
    if (rowIndex >= initialModel.getRowCount()) {
      super.changeSelection(currentRowIndex, columnIndex, toggle, extend);
    } else {
      super.changeSelection(rowIndex, columnIndex, toggle, extend);
    }
  }

  /*******************************************************************************************************************************************************************************************
   * Ensure the row is always visible if resulted from a selection change.
   ******************************************************************************************************************************************************************************************/
  @Override
  public void valueChanged(ListSelectionEvent e) {
    super.valueChanged(e);
    if ((getRowCount() <= 0) || (getColumnCount() <= 0)) {
      return;
    }
    // Waits for the final event of a drag or adjustment before scrolling.
    if (e.getValueIsAdjusting()) {
      return;
    }
    /* Ignore extra messages. */
    // Obtain the selection model on the table.
    ListSelectionModel lsm = (ListSelectionModel)e.getSource();
    // Nothing to scroll to if nothing is selected.
    if (lsm.isSelectionEmpty()) {
      return;
    }
    int selectedRow = lsm.getLeadSelectionIndex();
    // Uses column 0 when no column is selected, so the rectangle is still valid and the row
    // scrolls into view.
    int selectedCol = Math.max(getSelectedColumn(), 0);
    Rectangle rowRect = getCellRect(selectedRow, selectedCol, false);
    if (rowRect != null) {
      scrollRectToVisible(rowRect);
    }
  }

  public void addSortCriteria(int modelColumn, boolean ascending, boolean append) {
    ABSTableSorter tableSorter = (ABSTableSorter)getModel();
    ABSHeaderValue hv = (ABSHeaderValue)dataModelColumns[modelColumn].getHeaderValue();
    // A new single criterion clears the sort positions of all columns and becomes position 0. An
    // appended one takes the next position: with two active criteria it gets 2, shown as "3" in
    // the header.
    if (!append) {
      // set the distinctions back
      for (int i = 0; i < dataModelColumns.length; i++) {
        if (dataModelColumns[i] != null) {
          ABSHeaderValue hv1 = (ABSHeaderValue)dataModelColumns[i].getHeaderValue();
          hv1.setSortIndex(-1);
        }
      }
      hv.setSortIndex(0);
    } else {
      hv.setSortIndex(tableSorter.getSortingColCount());
    }
    hv.setAscending(ascending);
    tableSorter.addSortingColumn(modelColumn, ascending, append);
  }

  // Returns true if the sort criteria has been changed
  public boolean updateSortCriterias(int viewColumn, boolean append) {
    return updateSortCriterias(viewColumn, append, true);
  }

  public boolean updateSortCriterias(int viewColumn, boolean append, boolean ascending) {
    TableColumn column = null;
    try {
      column = getColumnModel().getColumn(viewColumn);
    } catch (ArrayIndexOutOfBoundsException e) {
      column = null;
      // An out-of-range view column is only logged, and no criterion is changed.
      ExceptionHandler.handleWithLogOnly(e, "Column not found for index " + viewColumn);
    }
    if (column == null) {
      return false;
    }
    ABSHeaderValue hv = (ABSHeaderValue)column.getHeaderValue();
    // Find out the model column the view column is bound to
    int dataColumn = convertColumnIndexToModel(viewColumn); // Check in case of re-ordered
    // columns
    return updateSortCriteriasForModelColumn(hv, dataColumn, append, ascending);
  }

  // Returns true if the sort criteria has been changed
  public boolean updateSortCriteriasForModelColumn(int dataModelColumn, boolean append, boolean ascending) {
    // The placeholder header has position -1, so the column is always added as a new criterion and
    // never toggled or removed. The real header value is not updated.
    ABSHeaderValue hv = new ABSHeaderValue("_");
    hv.setSortIndex(-1);
    return updateSortCriteriasForModelColumn(hv, dataModelColumn, append, ascending);
  }

  private boolean updateSortCriteriasForModelColumn(ABSHeaderValue hv, int dataColumn, boolean append, boolean ascending) {

    ABSTableSorter tableSorter = (ABSTableSorter)getModel();
    // Each header click steps a column through the cycle unsorted, ascending, descending,
    // unsorted. This branch handles descending to unsorted.
    if (hv.getSortIndex() != -1 && !hv.isAscending()) // Only in this case remove the sorting criteria
    {
      // Change the sort index of the other columns following this one in the sorting list to make up for this column's sort
      // index
      for (int i = 0; i < dataModelColumns.length; i++) {
        if (dataModelColumns[i] != null) {
          ABSHeaderValue hv1 = (ABSHeaderValue)dataModelColumns[i].getHeaderValue();
          if (hv1.getSortIndex() > hv.getSortIndex()) {
            hv1.setSortIndex(hv1.getSortIndex() - 1);
          }
        }
      }
      hv.setSortIndex(-1);
      tableSorter.removeSortingColumn(dataColumn);
      // Returns false because a criterion was removed, not added or changed.
      return false;
    } // end if sort index is != -1
    // Ascending becomes descending and keeps its position in the criteria list.
    if (hv.getSortIndex() != -1 && hv.isAscending()) {
      hv.setAscending(false);
      tableSorter.changeSortingDirection(dataColumn);
      return true; // sorting criterias has been changed
    }

    // first order -> need to undo second, third oder

    if (!append) {
      // set the distinctions back
      for (int i = 0; i < dataModelColumns.length; i++) {
        if (dataModelColumns[i] != null) {
          ABSHeaderValue hv1 = (ABSHeaderValue)dataModelColumns[i].getHeaderValue();
          hv1.setSortIndex(-1);
        }
      }
      hv.setSortIndex(0);
    } else {
      hv.setSortIndex(tableSorter.getSortingColCount());
    }
    hv.setAscending(ascending);
    tableSorter.addSortingColumn(dataColumn, ascending, append);

    return true;// sorting criteria has been changed
  }

  public void sort() {
    ABSTableSorter tableSorter = (ABSTableSorter)getModel();
    int viewRow = getSelectedRow();
    // The selection is remembered by model row, because sorting moves rows in the view.
    int modelRow = convertViewRowToModelRow(viewRow);
    int viewColumn = getSelectedColumn();
    boolean editing = isEditing();
    if (editing) {
      // The edit is committed before the rows move, so the value is written to the row being
      // edited.
      editingStopped(new ChangeEvent(this));
    }
    tableSorter.sort();
    // try to get the selections acc to the selections before the sort
    viewRow = convertModelRowToViewRow(modelRow); // get the new row
    if (viewRow != -1) {
      setRowSelectionInterval(viewRow, viewRow);
    }
    if (viewColumn != -1) {
      setColumnSelectionInterval(viewColumn, viewColumn);
    }
    // Editing resumes on the same model row at its new view position.
    if (editing && viewRow != -1 && viewColumn != -1) {
      editCellAt(viewRow, viewColumn);
    }
    fireSortingChangeListeners();
  }

  public void mouseClickedOnHeader(MouseEvent e) {
    if (e.getClickCount() != 1) {
      return; // not single click (or no event passed)
    }
    if (!isSortingAllowed()) {
      return; // sorting is not allowed for this table
    }
    int viewColumn = getColumnModel().getColumnIndexAtX(e.getX());
    if (viewColumn == -1) {
      return; // column not found
    }
    // Ctrl+click adds the column as a further criterion. A plain click replaces all criteria.
    boolean append = (e.getModifiers() & InputEvent.CTRL_MASK) != 0;
    // Stores the model row so the same record can be selected again after sorting.
    int selRow = convertViewRowToModelRow(getSelectedRow());
    boolean bOk = updateSortCriterias(viewColumn, append); // append if ctrl pressed

    getTableHeader().repaint();
    if (masterTable != null && bOk) {
      // Lets a master table act before its rows move, but only when a criterion was added or
      // changed and not removed.
      masterTable.actionBeforeSort();
    }
    sort();
    int viewRow = convertModelRowToViewRow(selRow);
    if (viewRow != -1) {
      setRowSelectionInterval(viewRow, viewRow);
    }
    if (alwaysGrabFocus) {
      requestFocus();
    }
  }

  public void addSortingChangeListener(SortingChangeListener scl) {
    if (sortingChangeListeners == null) {
      sortingChangeListeners = new ArrayList();
    }
    sortingChangeListeners.add(scl);
  }

  public void removeSortingChangeListener(SortingChangeListener scl) {
    if (sortingChangeListeners == null) {
      // Creating the list here keeps removal null-safe when no listener was ever added.
      sortingChangeListeners = new ArrayList();
    }
    sortingChangeListeners.remove(scl);
  }

  protected void fireSortingChangeListeners() {
    if (sortingChangeListeners == null) {
      return;
    }

    Iterator it = sortingChangeListeners.iterator();
    while (it.hasNext()) {
      SortingChangeListener scl = (SortingChangeListener)it.next();
      // Each listener gets a new ChangeEvent whose source is this table.
      scl.sortingChanged(new ChangeEvent(this));
    }
  }

  public int simpleSearch(String searchMask) {
    ABSTableSorter tableSorter = (ABSTableSorter)getModel();
    // The simple search looks only in the first sort column. With no active sorting it finds
    // nothing and returns -1.
    int searchColumn = tableSorter.getFirstSortingCol();
    if (searchColumn == -1) {
      return -1;
    }
    // no search enabled on dates,boolean
    Class type = tableSorter.getColumnClass(searchColumn);
    if (java.util.Date.class.isAssignableFrom(type)) {
      return -1;
    }
    if (Boolean.class.isAssignableFrom(type)) {
      return -1;
    }
    // if it is the first search index=0
    // else increase the index;
    if (searchMask != null && searchMask.equalsIgnoreCase(prevCharacterSimpleSearch)) {
      prevIndexSimpleSearch++;
    } else {
      prevIndexSimpleSearch = 0;
    }
    prevCharacterSimpleSearch = searchMask;

    int index = tableSorter.findRow(searchMask, prevIndexSimpleSearch);
    if (index != -1) {
      // the new position of the cursor
      prevIndexSimpleSearch = index;
      setRowSelectionInterval(index, index);
    }
    else if (getSearchMode() == MULTIPLE_SEARCH) {
      JOptionPane.showMessageDialog(getParent(), tableSorter.getColumnName(searchColumn) + " " + searchMask + " " + res.getString("msgNot_found"), res.getString("msgError"),
          JOptionPane.ERROR_MESSAGE);
    }
    return index;
  }

  public int multipleSearch() {
    // not for linked dialogs
    if (parentPanel != null && parentPanel.tableModel.getObjectAt(getSelectedRow()) == null) {
      return -1;
    }
    ABSTableSorter tableSorter = (ABSTableSorter)getModel();
    // Search based on sort columns
    int firstSortedColumn = tableSorter.getFirstSortingCol();
    int selectedViewColumn = getSelectedColumn();
    int lineStart = 0;
    int lineFound1 = 0;
    int lineFound2 = 0;
    if (selectedViewColumn == -1) {
      JOptionPane.showMessageDialog(getParent(), res.getString("msgThere_is_no_column_selected"), res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
      return -1;
    }
    int searchColumn = convertColumnIndexToModel(selectedViewColumn);
    // search possible only for numbers, strings, dates
    Class type = tableSorter.getColumnClass(searchColumn);
    // Only numeric, text, StringAsNumber and date columns can be searched. A date column gets a
    // date field and the others get a text field.
    if (!((Number.class.isAssignableFrom(type)) || (String.class.isAssignableFrom(type)) || (StringAsNumber.class.isAssignableFrom(type)) || (java.util.Date.class.isAssignableFrom(type)))) {
      JOptionPane.showMessageDialog(getParent(), res.getString("msgYou_can_search_only"), res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
      return -1;
    }
    Object searchField = null;
    if (java.util.Date.class.isAssignableFrom(type)) {
      searchField = new JABSDateField();
    } else {
      searchField = new JTextField();
    }
    Object optionsYesNo[] = createListOfButtonsForSearchPanel();

    // not a thing really pretty but I must have the search column name also in the panel
    // because of the masterTable which can change the search column after I press the button for the search panel
    Object options[] = createListOfOptionsFOrSearchPanel(tableSorter, searchColumn, type, optionsYesNo, searchField);

    int nRet = JOptionPane.showOptionDialog(getParent(), options, res.getString("msgQuick_search"), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE, null, optionsYesNo, optionsYesNo[0]);
    // Only the first button, find next, starts the search. Any other button or closing the dialog
    // cancels it.
    if (nRet != 0) {
      return -1;
    }
    Object searchMask = null;
    searchMask = getMask(searchField);
    if (searchMask == null) {
      return -1;
    }
    // Searching a column that is not the first sort key sorts by that column first, when sorting
    // is allowed, so the sorter's row search works on it.
    if (searchColumn != firstSortedColumn) {
      if (isSortingAllowed()) {
        updateSortCriterias(selectedViewColumn, false);
        getTableHeader().repaint();
        sort();
      }
    }
    // The search starts just below the current selection and wraps to the top for a second pass.
    lineStart = getSelectedRow() + 1;
    boolean searchInGrid = true;
    
    lineFound1 = -1;
    lineFound2 = -1;
    while (searchInGrid) {
      // getFoundIndex returns -1 when cancelled, -2 when at least one match was shown, 0 when none
      // was found, and a positive row to restart from after the user changed the search value.
      lineFound1 = getFoundIndex(lineStart, getModel().getRowCount(), searchColumn, searchField, type);
      if (lineFound1 == -1) {
        return -1;
      }
      if (lineFound1 > 0) {
        lineStart = lineFound1;
        continue;
      }
      // The second pass covers rows 0 to lineStart - 1, so together the passes cover the whole
      // table once.
      lineFound2 = getFoundIndex(0, lineStart - 1, searchColumn, searchField, type);
      if (lineFound2 == -1) {
        return -1;
      }
      if (lineFound2 > 0) {
        lineStart = lineFound2;
        continue;
      }
      searchInGrid = false;
    }
    if (getSearchMode() == MULTIPLE_SEARCH) {
      // -2 means the matches ran out after at least one was shown, so the user is told the search
      // finished.
      if (lineFound1 == -2 || lineFound2 == -2) {
        JOptionPane.showMessageDialog(getParent(), res.getString("msgSearchFinish"), res.getString("msgError"), JOptionPane.WARNING_MESSAGE);
      }
      if (lineFound1 == 0 && lineFound2 == 0) {
        searchMask = getMask(searchField);
        if (searchMask == null) {
          return -1;
        }
        String searchText = "";
        // Customer numbers are searched as numbers but shown without decimals: typing 123 parses
        // as 123.0 and is reported as "123".
        if (tableSorter.getColumnName(searchColumn).equalsIgnoreCase("Customer Number")) {
          try {
            searchText = (int)Double.parseDouble(searchMask.toString()) + "";
          } catch (NumberFormatException e) {
            searchText = getMaskString(searchMask);
          }
        } else {
          searchText = getMaskString(searchMask);
        }
        
        JOptionPane.showMessageDialog(getParent(), tableSorter.getColumnName(searchColumn) + " " + searchText + " " + res.getString("msgNot_found"), res.getString("msgError"),
            JOptionPane.ERROR_MESSAGE);
      }
    }
    if (lineFound1 == -2 || lineFound2 == -2) {
      // After a completed search, the row of the last match shown is returned as the selected row.
      return getSelectedRow();
    }
    return -1;
  }

  private Object[] createListOfOptionsFOrSearchPanel(ABSTableSorter tableSorter, int searchColumn, Class type, Object optionsYesNo[], Object searchField) {
    Object options[] = new Object[3];
    options[0] = "Enter " + tableSorter.getColumnName(searchColumn);
    options[1] = searchField;
    // The message area holds the prompt, the input field and, when a parent panel provides a
    // modify button, that button.
    if (optionsYesNo.length == 3) {
      options[2] = optionsYesNo[1];
    }
    return options;
  }

  private Object[] createListOfButtonsForSearchPanel() {
    Object optionsYesNo[] = null;
    String hlpYes = res.getString("btnFindNext");
    try {
      // A missing or empty label is reported through ExceptionHandler, but the dialog is still
      // built with that value.
      if (hlpYes == null || hlpYes.equals("")) {
        throw new MissingResourceException("btnFindNext", "btnFindNext", "btnFindNext");
      }
    } catch (MissingResourceException iae) {
      ExceptionHandler.handle(iae, "btnFindNext");
    }
    String hlpNo = res.getString("btnNo");
    try {
      if (hlpNo == null || hlpNo.equals("")) {
        throw new MissingResourceException("btnNo", "btnNo", "btnNo");
      }
    } catch (MissingResourceException iae) {
      ExceptionHandler.handle(iae, "btnNo");
    }
    JABSButton btnOpenSubdialog = null;
    if ((parentPanel != null) && (parentPanel.btnModify != null)) {
      btnOpenSubdialog = new JABSButton();
      btnOpenSubdialog.setText(parentPanel.btnModify.getABSText());
      btnOpenSubdialog.setIcon(parentPanel.btnModify.getIcon());
      btnOpenSubdialog.setEnabled(parentPanel.btnModify.isEnabled());
      // The extra button repeats the panel's modify button, with its text, icon, enabled state and
      // action, so the current match can be opened from the search dialog.
      btnOpenSubdialog.addActionListener(parentPanel.new ModifyOrInquiryAction());
    }
    if (btnOpenSubdialog != null) {
      optionsYesNo = new Object[] { hlpYes, btnOpenSubdialog, hlpNo };
    } else {
      optionsYesNo = new Object[] { hlpYes, hlpNo };
    }
    return optionsYesNo;
  }

  private Object getMask(Object searchField) {
    ABSTableSorter tableSorter = (ABSTableSorter)getModel();
    // The column is read from the current selection each time, so it follows any re-sort done by
    // multipleSearch.
    int selectedViewColumn = getSelectedColumn();
    int searchColumn = convertColumnIndexToModel(selectedViewColumn);
    // search possible only for numbers, strings,dates
    Class type = tableSorter.getColumnClass(searchColumn);
    Object searchMask = null;
    if (java.util.Date.class.isAssignableFrom(type)) {
      searchMask = ((JABSDateField)searchField).getSQLDate();
    }
    else if (Number.class.isAssignableFrom(type)) {
      try {
        // Numeric input is compared as a Double. Invalid text shows an error and returns null,
        // which ends the search.
        searchMask = new Double(((JTextField)searchField).getText());
      } catch (NumberFormatException ex) {
        JOptionPane.showMessageDialog(getParent(), res.getString("msgThe_number_you_typed_is_invalid"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
        return null;
      }
    } else if (StringAsNumber.class.isAssignableFrom(type)) {
      searchMask = new StringAsNumber(((JTextField)searchField).getText());
    } else {
      searchMask = ((JTextField)searchField).getText();
    }
    return searchMask;
  }

  private String getMaskString(Object searchMask) {
    ABSTableSorter tableSorter = (ABSTableSorter)getModel();
    int selectedViewColumn = getSelectedColumn();
    int searchColumn = convertColumnIndexToModel(selectedViewColumn);
    // search possible only for numbers, strings,dates
    Class type = tableSorter.getColumnClass(searchColumn);
    String searchText = "";
    if (java.util.Date.class.isAssignableFrom(type)) {
      searchText = java.text.DateFormat.getDateInstance().format(searchMask);
    } else if (Number.class.isAssignableFrom(type)) {
      // whole numbers are formatted without decimals
      if (((long)(((java.lang.Number)searchMask).doubleValue()) + "").equals(((java.lang.Number)searchMask).longValue() + ""))
      {
        searchText = NumberFormat.getIntegerInstance().format(searchMask);
      } else {
        searchText = NumberFormat.getInstance().format(searchMask);
      }
    } else {
      searchText = searchMask.toString();
    }
    return searchText;
  }

  private int getFoundIndex(int lineStart, int lineEnd, int searchColumn, Object searchField, Class type) {
    int index = 0;
    ABSTableSorter tableSorter = (ABSTableSorter)getModel();
    boolean lineFound = false;
    Object searchMask = null;
    searchMask = getMask(searchField);
    Object saveSearchMask = searchMask;
    // Each match is selected and the dialog is shown again. The loop ends at lineEnd, when no
    // further match is found, or when the user cancels.
    while (lineStart <= lineEnd && index != -1 && index <= lineEnd) {
      if (isSortingAllowed()) {
        index = tableSorter.findRowFromLine(searchMask, lineStart);
      } else {
        // Without sorting the sorter is told the column explicitly. With sorting it searches its
        // own sort column, which multipleSearch made the searched column.
        index = tableSorter.findRowFromLine(searchMask, lineStart, searchColumn);
      }
      if (index != -1 && index <= lineEnd) {
        if (!lineFound) {
          lineFound = true;
        }
        lineStart = index + 1;
        
        setRowSelectionInterval(index, index);
        Object optionsYesNo[] = createListOfButtonsForSearchPanel();
        Object options[] = createListOfOptionsFOrSearchPanel(tableSorter, searchColumn, type, optionsYesNo, searchField);

        int nRet = JOptionPane.showOptionDialog(getParent(), options, res.getString("msgQuick_search"), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE, null, optionsYesNo, optionsYesNo[0]);
        if (nRet != 0) {
          return -1;
        }
        searchMask = getMask(searchField);
        if (searchMask == null) {
          return -1;
        }
        // If the user edited the value in the dialog, the caller restarts from the row after the
        // current match using the new value.
        if (!searchMask.equals(saveSearchMask)) {
          return lineStart;
        }
      }
    }
    if (lineFound) {
      return -2;
    }
    return 0;
  }

  public void keyTypedForSearch(KeyEvent e) {
    // if ctrl key pressed, nothing is done
    if (e.isControlDown()) {
      return;
    }
    char ch = e.getKeyChar();
    // Only letters and digits start a simple search. Other keys, and any key with Ctrl down, are
    // ignored.
    if (!Character.isLetterOrDigit(ch)) {
      return;
    }

    simpleSearch("" + ch);

    if (alwaysGrabFocus) {
      requestFocus();
    }
  }

  public void viewportResized(ComponentEvent e) {
    // Number of whole rows that fit in the viewport. For example, 230 pixels at row height 23
    // gives 10. The sorter may pad up to that count with extra rows.
    int maxNoOfVisibleRows = e.getComponent().getHeight() / getRowHeight();
    ABSTableSorter tableSorter = (ABSTableSorter)getModel();
    tableSorter.setNoOfDisplayedRows(maxNoOfVisibleRows);
    revalidate();
  }

  public void setAlwaysGrabFocus(boolean alwaysGrabFocus) {
    this.alwaysGrabFocus = alwaysGrabFocus;
  }

  public boolean isAlwaysGrabFocus() {
    return this.alwaysGrabFocus;
  }

  public boolean isDummyRow(int row) {
    return row >= initialModel.getRowCount();
  }

  @Override
  public boolean isCellEditable(int row, int col) {
    // When editing is turned off, no cell is editable whatever the model allows.
    if (!editingAllowed) {
      return false;
    }
    return super.isCellEditable(row, col);
  }

  public int getFirstEditableColumn(int row) {
    for (int column = 0; column < initialModel.getColumnCount(); column++) {
      if (initialModel.isCellEditable(row, column)) {
        return column;
      }
    }
    return -1;
  }

  /**
   * Ignores intervals outside the rows of the model
   */
  @Override
  public void setRowSelectionInterval(int min, int max) {
    if (initialModel == null) {
      return;
    }
    // Ranges outside the model rows are ignored, so extra rows can never be selected this way.
    if (min < 0 || min >= initialModel.getRowCount()) {
      return;
    }
    if (max < 0 || max >= initialModel.getRowCount()) {
      return;
    }
    super.setRowSelectionInterval(min, max);
    int viewColumn = getSelectedColumn();
    // With canChangeColumnOnEditing, the selection jumps to the first editable column of the row
    // when the current column is not editable. If none is editable, or it is hidden, column 0 is
    // used.
    if (canChangeColumnOnEditing) {
      int modelColum = convertColumnIndexToModel(viewColumn);
      int modelRow = convertViewRowToModelRow(min);
      if (!initialModel.isCellEditable(modelRow, modelColum)) {
        modelColum = getFirstEditableColumn(modelRow);
      }
      viewColumn = convertColumnIndexToView(modelColum);
      if (viewColumn == -1) {
        viewColumn = 0;
      }
      setColumnSelectionInterval(viewColumn, viewColumn);
    } else {
      // Makes sure a selected row always has a selected column, falling back to column 0.
      if (viewColumn == -1 && getColumnCount() > 0) {
        setColumnSelectionInterval(0, 0);
      }
    }
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    // Fires "text" on each edit from a DefaultCellEditor component, so listeners see changes while
    // typing. An empty text over a null cell does not count.
    if (evt.getPropertyName() == "text") {
      int row = getEditingRow();
      int col = getEditingColumn();
      if (row == -1 || col == -1) {
        return;
      }

      Object newValue = evt.getNewValue();
      Object oldValue = getValueAt(row, col);
      if (newValue.toString().equals("") && oldValue == null) {
        return;
      }
      if (!(newValue.equals(oldValue))) {
        firePropertyChange("text", false, true);
      }

    }
  }

  @Override
  protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
    // First give a chance to the usual process
    boolean retValue = super.processKeyBinding(ks, e, condition, pressed);
    // If not consumed, the table has the focus and the key is released
    if ((retValue == false) && (condition == WHEN_ANCESTOR_OF_FOCUSED_COMPONENT) && hasFocus() && !pressed) {
      Component editorComponent = getEditorComponent();
      // If we are not editing
      if ((editorComponent == null) && !e.isAltDown() && !e.isControlDown() && e.getID() == KeyEvent.KEY_RELEASED) {
        keyTypedForSearch(e); // We search (if the first letter is pressed)
      }
    }
    return retValue;
  }

  public void setIndexValidator(IndexValidator indexValidator) {
    // The validator is also passed to the sorter, which is where it takes effect.
    this.indexValidator = indexValidator;
    ((ABSTableSorter)getModel()).setIndexValidator(indexValidator);
  }

  public void actionDestroy() {
    // for calling destructor of editors used by columns
    for (int i = 0; i < dataModelColumns.length; i++) {
      // Only columns with an editor are cleaned up. Their editor and renderer are cleared so the
      // columns no longer refer to them.
      if (dataModelColumns[i].getCellEditor() != null) {
        if (dataModelColumns[i].getCellEditor() instanceof ABSDataEntryField) {
          ((ABSDataEntryField)dataModelColumns[i].getCellEditor()).actionDestroy();
        }
        dataModelColumns[i].setCellEditor(null);
        dataModelColumns[i].setCellRenderer(null);
      }

    }
    setDefaultRenderer(Timestamp.class, null);
    setDefaultRenderer(Double.class, null);
    setDefaultRenderer(Float.class, null);
    setDefaultRenderer(Boolean.class, null);
    setDefaultRenderer(Time.class, null);
    setDefaultRenderer(ABSDouble.class, null);
    // Detaches the sorter from the wrapped model, so the model no longer updates this table.
    initialModel.removeTableModelListener((ABSTableSorter)dataModel);

  }

  /**
   * This adapted 'startEditing' method can be used to initiate editing of a certain column
   */
  public void startEditing(int columnIndex) {
    // NOTE: does not verify whether this jtable is 'editable'
    requestFocus();
    int selectedRow = getSelectedRow();
    int column = convertColumnIndexToView(columnIndex);
    // A column at view index 0 or a hidden column is not edited. Selecting the previous column
    // first forces a real column change before the target column is selected.
    if (column > 0) {
      setColumnSelectionInterval(column - 1, column - 1);
      setColumnSelectionInterval(column, column);
      editCellAt(selectedRow, column);
      // Assumes the column uses a NumberCellEditor. Setting the click count to 1 lets a single
      // click start editing.
      NumberCellEditor rce = (NumberCellEditor)getCellEditor(selectedRow, column);
      rce.setClickCountToStart(1);
    }
  }

  public javax.swing.table.TableModel getInitialModel() {
    return initialModel;
  }

  @Override
  public void setSelectionBackground(Color selectionBackground) {
    if (!isUsedByComboBox) {
      Color old = this.selectionBackground;
      // Outside combo boxes the selection color is always freshBlue, whatever color is passed in.
      this.selectionBackground = ABSStyleProperties.freshBlue;
      firePropertyChange("selectionBackground", old, selectionBackground);
      repaint();
    } else {
      super.setSelectionBackground(selectionBackground);
    }
  }

  public class ABSTableHeaderRenderer extends JPanel implements TableCellRenderer {
    protected JLabel labelTitle = new JLabel();
    protected JLabel labelSortInfo = new JLabel();
    protected Icon iconUp = new SortColumnIcon(true);
    protected Icon iconDown = new SortColumnIcon(false);
    protected JLabel labelFilter = new JLabel();
    private ITableFilter tableFilter;

    ABSTableHeaderRenderer() {
      try {
        labelTitle.setHorizontalAlignment(!isUsedByComboBox ? SwingConstants.CENTER : SwingConstants.LEFT);
        labelTitle.setHorizontalTextPosition(SwingConstants.LEFT);
        labelTitle.setVerticalAlignment(!isUsedByComboBox ? SwingConstants.CENTER : SwingConstants.BOTTOM);
        labelTitle.setVerticalTextPosition(SwingConstants.BOTTOM);

        labelSortInfo.setAlignmentY(0.0F);
        labelSortInfo.setHorizontalAlignment(SwingConstants.RIGHT);
        labelSortInfo.setHorizontalTextPosition(SwingConstants.RIGHT);
        labelSortInfo.setIconTextGap(0);
        labelSortInfo.setVerticalAlignment(SwingConstants.TOP);
        labelSortInfo.setVerticalTextPosition(SwingConstants.TOP);

        labelFilter.setAlignmentY(0.0F);
        labelFilter.setHorizontalAlignment(SwingConstants.LEFT);
        labelFilter.setHorizontalTextPosition(SwingConstants.LEFT);
        labelFilter.setIconTextGap(0);
        labelFilter.setText(" ");
        labelFilter.setVerticalAlignment(SwingConstants.TOP);
        labelFilter.setVerticalTextPosition(SwingConstants.TOP);

        setLayout(new BorderLayout());
        add(labelTitle, BorderLayout.CENTER);

        add(labelSortInfo, BorderLayout.EAST);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    public JLabel getLabelFilter() {
      return labelFilter;
    }

    public void setFilter(ITableFilter newFilter) {
      tableFilter = newFilter;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      if (table != null) {
        JTableHeader header = table.getTableHeader();
        if (header != null) {
          if (!isUsedByComboBox) {
            header.setBorder(null);
            labelTitle.setFont(labelTitle.getFont().deriveFont(Font.BOLD, 12f));
          } else {
            setBackground(header.getBackground());
            labelTitle.setForeground(header.getForeground());
            labelTitle.setFont(header.getFont());            
          }
        }
      }

      try {
        ABSHeaderValue headerValue = (ABSHeaderValue)value;
        labelTitle.setText(headerValue.getColumnName());
        if (headerValue.getSortIndex() != -1) {
          // Sort positions are stored from 0 and shown from 1, followed by an up or down arrow for
          // the direction.
          labelSortInfo.setText("" + (headerValue.getSortIndex() + 1));
          if (headerValue.isAscending()) {
            labelSortInfo.setIcon(iconUp);
          } else {
            labelSortInfo.setIcon(iconDown);
          }
        } else {
          labelSortInfo.setText("");
          labelSortInfo.setIcon(null);
        }
        setToolTipText(headerValue.getColumnName());
      } catch (Exception ex) {
        labelSortInfo.setText("");
        labelTitle.setText(value == null ? null : value.toString());
      }

      setBorder(UIManager.getBorder("TableHeader.cellBorder"));
      return this;
    }
  } // end inner class ABSTableHeaderRenderer

  /**
   * Header value of a column, holding its name and its sorting state
   */
  public static class ABSHeaderValue {
    private String columnName;
    private transient int sortIndex = -1;
    private transient boolean ascending = true;

    public ABSHeaderValue(String columnName) {
      this.columnName = columnName;
    }

    public String getColumnName() {
      return columnName;
    }

    public void setColumnName(String columnName) {
      this.columnName = columnName;
    }

    public void setSortIndex(int sortIndex) {
      this.sortIndex = sortIndex;
    }

    public int getSortIndex() {
      return sortIndex;
    }

    public void setAscending(boolean ascending) {
      this.ascending = ascending;
    }

    public boolean isAscending() {
      return ascending;
    }

    @Override
    public String toString() {
      return columnName;
    }
  } // end inner class ABSHeaderValue

  protected class TimestampRenderer extends DefaultTableCellRenderer {
    public TimestampRenderer() {
      super();
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      String str = null;
      try {
        // Shows a medium date with a short time. Null or any value that cannot be formatted is
        // shown as empty text.
        str = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(value);
      } catch (Exception ex) {
        str = "";
      }
      return super.getTableCellRendererComponent(table, str, isSelected, hasFocus, row, column);
    }
  }

  protected class TimeRenderer extends DefaultTableCellRenderer {
    public TimeRenderer() {
      super();
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      String str = null;
      try {
        // Values that cannot be formatted with the default time format are shown as empty text.
        str = ABSUtil.getDefaultTimeFormat().format(value);
      } catch (Exception ex) {
        str = "";
      }
      return super.getTableCellRendererComponent(table, str, isSelected, hasFocus, row, column);
    }
  }

  @Override
  public void selectAll() {
    // Does nothing in single-selection mode, the default set in initTable. Otherwise it selects
    // every model row and no extra rows.
    if (getSelectionModel().getSelectionMode() == ListSelectionModel.SINGLE_SELECTION) {
      return;
    }
    if (initialModel.getRowCount() != 0) {
      setRowSelectionInterval(0, initialModel.getRowCount() - 1);
    }
  }
  
  /**
   * @param isUsedByComboBox the isUsedByComboBox to set
   */
  public void setUsedByComboBox(boolean isUsedByComboBox) {
    this.isUsedByComboBox = isUsedByComboBox;
  }

  /**
   * @return the isUsedByComboBox
   */
  public boolean isUsedByComboBox() {
    return isUsedByComboBox;
  }

  public boolean isUsedByAvailableOptions() {
    return this.isUsedByAvailableOptions;
  }

  public void setUsedByAvailableOptions(boolean isUsedByAvailableOptions) {
    this.isUsedByAvailableOptions = isUsedByAvailableOptions;
  }

  public boolean isBarrierNoListener() {
    return barrierNoListener;
  }

  public void setBarrierNoListener(boolean barrierNoListener) {
    this.barrierNoListener = barrierNoListener;
  }

  public void setParentPanel(JABSTablePanel jabsTablePanel) {
    this.parentPanel = jabsTablePanel;
  }

}
