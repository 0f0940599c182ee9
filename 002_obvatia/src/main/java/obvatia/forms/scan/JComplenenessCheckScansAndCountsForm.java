/*
 * Shows scan-and-count tables for routes per date, for a single route and for a customer, filtered
 * by a processing business unit and plant department and, when the internal-calculation module is
 * present, by an internal business unit and plant department too. jbInit first reads the server
 * settings and the module, and those values decide which controls initialize creates and whether
 * the layout is one customer panel or a tabbed pane with up to three tabs. The tabs share a
 * default route and route date: tabChanged copies the selection of the tab being left into these
 * fields, then pushes them into the controls of the tab being entered and repopulates its grid. On
 * the customer tab a scanned ID code is looked up on the server and fills customer, delivery
 * point, date and route, and the top panel is tinted until a timer restores its background. Header
 * selections, the selected tab and the split divider position are saved to and loaded from a
 * properties file in the user config folder.
 */
package obvatia.forms.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.scan.ScanAndCount;
import obvatia.dto.customer.DTORouteDeliveryDateInfo;
import obvatia.dto.customer.DTORouteInfo;
import obvatia.dto.scan.DTOScansAndCountsPerRouteDate;
import obvatia.dto.scan.DTOUniqueItemInfoForScansAndCounts;
import obvatia.forms.MainFrame;
import obvatia.forms.customer.DeliveryPointComboBox;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.forms.customer.JABSDateFieldDelivery;
import obvatia.forms.delivery.RouteComboBox;
import obvatia.forms.plant.BusinessUnitComboBox;
import obvatia.forms.plant.IAbsComponentEnable;
import obvatia.forms.plant.PlantDepartmentComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.ABSScanSettings;
import obvatia.scan.IScanListener;
import obvatia.scan.JIDCodeField;
import obvatia.scan.JIDCodeLabel;
import obvatia.scan.ScanEvent;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayDate;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStyleProperties;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;

/**
 * The form edits no object; it is a read-only view whose grids are driven by the header combos,
 * the per-tab date and route fields and the scanner input.
 */
public class JComplenenessCheckScansAndCountsForm extends JABSPresentationObject {
	
	/**
	 * Logical tab kinds; getTabIndex maps each to its real position, which shifts with the
	 * settings, or to -1 when that tab is not built.
	 */
	public static final int TABLE_TYPE_DATE = 1;
	public static final int TABLE_TYPE_ROUTE = 2;
	public static final int TABLE_TYPE_CUSTOMER = 3;
	
	/**
	 * Index of the tab last entered through tabChanged. It starts at 0, so the first tab change
	 * treats position 0 as the tab being left.
	 */
	private int previousSelectedTabIndex;
	
	/** property name for the last selected/saved business unit value */
	private static final String PROP_NAME_BUSINESSUNIT = "cmbBusinessUnitSavedValue";
	/**
	 * Written and read only when internal calculation is active, together with the internal plant
	 * department key below.
	 */
	private static final String PROP_NAME_BUSINESSUNIT_INTERNAL = "cmbBusinessUnitInternalSavedValue";
	/** property name for the last selected/saved packing department value*/
	private static final String PROP_NAME_PACKING_DEPARTMENT = "cmbPlantDepartmentSavedIndexValue";
	/**
	 * Stores -999 when ALL departments are selected, -1 when nothing is selected, otherwise the
	 * department id.
	 */
	private static final String PROP_NAME_PACKING_DEPARTMENT_INTERNAL = "cmbPlantDepartmentInternalSavedIndexValue";
	/** property name for saved main tab index */
	private static final String PROP_NAME_TAB_INDEX = "mainTabbedPanelSelectedIndex";
	/** property name for split location from the tab "Customer" */
	private static final String PROP_NAME_SPLITPANE_DIVIDER_LOCATION = "splitPaneInCustomerTabInitialDividerLocation";
	/** the minimum size for the table and products grid */
	private static final int MIN_SPLIT_SIZE = 100;
	/** the initial divider location */
	private static final int INIT_SPLIT_SIZE = 180;
	
	/**
	 * The default route
	 */
	private Route defaultRoute;
	/**
	 * The default route date
	 */
	private Date defaultRouteDate;
	
	/**
	 * Loaded first in initialize, because every init method reads its label texts from this
	 * bundle.
	 */
	private transient ABSResourceBundle res;
	
	private JLabel lblBusinessUnit;
	private JLabel lblProcessing;
	private BusinessUnitComboBox cmbBusinessUnit;
	private JLabel lblPackingDepartment;
	private PlantDepartmentComboBox cmbPlantDepartment;
	private JLabel lblInternal;          // show for systems with internal calculation
	private BusinessUnitComboBox cmbBusinessUnitInternal;
	private JLabel lblPlantDepartmentInternal;// show for systems with internal calculation
	/**
	 * Like the other internal controls, created only when hasInternalCalc is true and null
	 * otherwise, so each use sits behind that flag.
	 */
	private PlantDepartmentComboBox cmbPlantDepartmentInternal;
	
	/*start tab Routes Per Date*/
	private JLabel lblDate;
	/**
	 * Date of the routes-per-date tab; its change listener writes the shared default route date
	 * and repopulates that grid.
	 */
	private JABSDateField dfDate;
	private JLabel lblDateRedisplay;
	private JABSRedisplayDate txtDateRedisplay;
	/**
	 * Created only when the extended setting equals 1, so it is null otherwise and code that
	 * reaches it checks for null first.
	 */
	private RouteDateScansAndCountsTable scansAndCountsTable_RouteDate;
	/*end tab Routes Per Date*/
	
	private JLabel lblRouteDate;
	/**
	 * This field, the route combo and the route table below exist only when route scanning is
	 * enabled.
	 */
	private JABSDateField dfRouteDate;
	private JLabel lblRoute;
	private RouteComboBox cmbRoute;
	private RouteScansAndCountsTable scansAndCountsTable_Route;
	
	/** holds the unique id configurations. Key - business unit processing id; Value - list of unique id configurations */
	private HashMap<Long, ArrayList> uniqueIdConfigurationsPerProcessingBusinessUnitId = new HashMap<>();
	/** the listener for scan events */
	private transient MyScanListener myScanListener;
	/**
	 * Started after each scan result; its listener stops it on the first tick and restores the top
	 * panel background.
	 */
	private Timer timer;
	/**
	 * Background of the top panel captured in jbInit before any tinting, used to undo the OK,
	 * error and red route colors.
	 */
	private Color savColor;
	private JSplitPane splitPane;
	
	private ABSGridBagPanel topPanel;
	private JIDCodeLabel lblPrimaryID;
	/**
	 * Scanner input of the customer tab; its comm ports are opened when that tab is entered and
	 * closed when another tab is entered or the form is destroyed.
	 */
	private JIDCodeField txtPrimaryID;
	
	private JLabel lblCustomer;
	private JABSCustomerSearchField srfCustomer;
	
	private CustomerScansAndCountsTable scansAndCountsTable_Cust;
	private ProductScansAndCountsTable productScansAndCountsTable;
	private JLabel lblDeliveryPoint;
	private DeliveryPointComboBox cmbDeliveryPoint;
	/**
	 * When checked, the delivery point combo is disabled and emptied so the customer grid covers
	 * every delivery point.
	 */
	private JABSCheckBox cbShowAllDeliveryPoints;
	
	private JLabel lblCustRoute;
	private JABSRedisplayField txtCustRoute;
	private JLabel lblCustDate;
	/**
	 * Delivery date of the customer tab; changes reach customerDateChanged through propertyChange
	 * unless doNotPopulate is set.
	 */
	private JABSDateFieldDelivery dfCustDate;
	/** if we have active route for srfCustomer */
	private boolean hasValidRouteSetOnCustomerTab = false;
	/** indicates if dfCustDate was focused */
	private boolean dfCustDateIsFocussed = false;
	
	private int printIndex = 1;
	
	/** holds the previous customer id*/
	private long prevCustomerID = -1;
	
	private JTabbedPane mainPanel;
	
	/**
	 * Taken once when the form is constructed; clearAllFields and the orange route coloring
	 * compare against this value.
	 */
	private Date today = new Date(System.currentTimeMillis());
	
	/** the last selected criteria */
	private SelectionCriteria lastConditionsToPopulate = null;
	
	/**
	 * Criteria of the last route grid populate, stored by the route table's populate override.
	 */
	private SelectionCriteria lastConditionsToPopulate_Route = null;
	
	/**
	 * These settings are read by readModulesAndSystemSettings before initialize, since they decide
	 * which controls and tabs are built; a failed read leaves false or 0.
	 */
	private boolean sysSettingsRead;
	private boolean isScanByRoute;
	private boolean hasInternalCalc;
	private int scansAndCountsExtendedSysSetting;
	private int scanMessageTimeSysSetting;
	
	private static final String complenenessCheckScansAndCountsFileName ="complenenessCheckScansAndCounts.properties";
	
	/** holds the previous customer id*/
	private long prevCustomerId = -1;
	/** holds the previous delivery point id*/
	private long prevDelievryPointd = -1;
	/** key delivery point id; value - dto */
	HashMap<Long, DTORouteDeliveryDateInfo> nextDeliveryDatePerDeliveryPoint = new HashMap<>();
	
	/** boolean flag for avoiding other methods when inside propertyChange from bound components */
	private boolean doNotPopulate;
	/** counts how often the comm ports were opened */
	private int idxOpen = 1;
	
	/**
	 * Only the current object is set here; the controls are built later in jbInit.
	 */
	public JComplenenessCheckScansAndCountsForm() {
		super();
		setCurrentObject(new ScanAndCount());	
	}

	/**
	 * Nothing to map, because the screen edits no persistent object.
	 */
	protected void mapObjectToScreen(PersistentObject po) {
	  // do nothing	
	}

	protected void mapScreenToObject(PersistentObject po) {
		// do nothing
	}

	/**
	 * Moves focus to the first input of the visible tab: the date field of the routes-per-date or
	 * route tab only while its table is empty, and the primary ID field on the customer tab.
	 */
	public void firstKeyFieldGetFocus() {
		if(mainPanel == null) {
			return;
		}
		int idx  = mainPanel.getSelectedIndex();
		// Absent tabs give -1, which also equals getSelectedIndex() when the tabbed pane holds no
		// tabs, so the date field null checks below keep such a match harmless.
		int tab0 = getTabIndex(TABLE_TYPE_DATE);
		int tab1 = getTabIndex(TABLE_TYPE_ROUTE);
		int tab2 = getTabIndex(TABLE_TYPE_CUSTOMER);
		
		if(idx == tab0 && dfDate != null && scansAndCountsTable_RouteDate != null &&  scansAndCountsTable_RouteDate.getTableModel() != null && scansAndCountsTable_RouteDate.getTableModel().getRowCount() == 0) {
			dfDate.requestFocus();
			dfDate.selectAll();
			return;
		}
		if(idx == tab1 && dfRouteDate != null && scansAndCountsTable_Route != null &&  scansAndCountsTable_Route.getTableModel() != null && scansAndCountsTable_Route.getTableModel().getRowCount() == 0) {
			dfRouteDate.requestFocus();
			dfRouteDate.selectAll();
			return;
		}
		if(idx == tab2) {
			txtPrimaryID.requestFocus();
			return;
		} 
	}

	public void enableKeyFields() {
		// do nothing
		
	}

	/**
	 * Returns the date field of the routes-per-date or route tab while its table is empty and
	 * gives focus to the tabbed pane; returns null for any other case, including the customer tab.
	 */
	public JComponent getFocusedComponent(int mode) {
		int idx = mainPanel.getSelectedIndex();
		int tab0 = getTabIndex(TABLE_TYPE_DATE);
		int tab1 = getTabIndex(TABLE_TYPE_ROUTE);
		
		if(idx == tab0 && scansAndCountsTable_RouteDate != null &&  scansAndCountsTable_RouteDate.getTableModel() != null && scansAndCountsTable_RouteDate.getTableModel().getRowCount() == 0) {
			mainPanel.requestFocusInWindow();
			return dfDate;
		}
		if(idx == tab1 && scansAndCountsTable_Route != null &&  scansAndCountsTable_Route.getTableModel() != null && scansAndCountsTable_Route.getTableModel().getRowCount() == 0) {
			mainPanel.requestFocusInWindow();
			return dfRouteDate;
		}
		return null;
	}

	/**
	 * Loading, storing, creating and removing are no-ops, and isSomethingChanged always returns
	 * false, so the form never holds unsaved edits.
	 */
	@Override
	public PersistentObject load(long oID) {
		//do nothing.
		return null;
	}

	@Override
	public void store() {
		//do nothing.
	}

	@Override
	public void create() {
		//do nothing.
	}
	
	public void remove() {
		//do nothing.
	}

	@Override
	public boolean isSomethingChanged() {
		return false;
	}
	
	/**
	 * Populate the selected tab.
	 */
	private void populateSelectedTab(java.awt.event.ActionEvent evt) {
		
		// The indices are recomputed on each call because they depend on the settings. An index of
		// -1, as in the layout without tabs, skips the first three checks and falls through to
		// populating the customer grid without moving focus.
		int tab0 = getTabIndex(TABLE_TYPE_DATE);
		int tab1 = getTabIndex(TABLE_TYPE_ROUTE);
		int tab2 = getTabIndex(TABLE_TYPE_CUSTOMER);
		
		int index = mainPanel.getSelectedIndex();
		if(index >= 0 && index == tab0) {
			populateRoutePerDateGrid(true);
			return;
		}
		if(index >= 0 && index == tab1) {
			populateRouteGrid();
			return;
		}
		// Any other non-negative index matches no built tab and is treated as unexpected.
		if(index >= 0 && index != tab2) {
			assert false;
			return;
		}
		populateCustomerGrid();
		if(index == tab2) {
			txtPrimaryID.requestFocus();
		}
	}
	
	/**
	 * Apply the selected processing business unit to the customer filter, the routes and the unique id configurations.
	 */
	private void processingBusinessUnitChanged() {
		// Stays -1 when no processing unit is selected; getUniqueIdConfigurations then falls back
		// to the current business unit.
		long id = -1;
		if(cmbBusinessUnit.getSelectedItem() != null) {
			id = ((BusinessUnit) cmbBusinessUnit.getSelectedItem()).getID();
		}
		// The filter kind follows the same internal-calculation choice as the way the processing
		// combo is populated.
		if(!hasInternalCalc) {
			srfCustomer.setFilterDefaultBUOrCustActivitiesProcessingBU(id);
		}
		else {
			srfCustomer.setFilterCustActivitiesProcessingBU(id);
		}
		// Returns early when the route controls were not built, so this is safe to call without
		// route scanning.
		refreshRouteComob();
		// Scans are checked against the configurations of the new unit, which are fetched once per
		// unit and then cached.
		txtPrimaryID.setUniqueIdConfigurations(getUniqueIdConfigurations(id));
	}
	
	
	/**
	 * Apply the selected internal business unit to the customer filter and the internal plant departments.
	 */
	private void internalBusinessUnitChanged() {
		// Only reached when internal calculation is active, since only then does the internal
		// combo exist and carry this listener.
		long id = -1;
		if(cmbBusinessUnitInternal.getSelectedItem() != null) {
			id = ((BusinessUnit) cmbBusinessUnitInternal.getSelectedItem()).getID();
		}
		srfCustomer.setFilterCustActivitiesInternalProcessBU(id);
		refreshInternalPlantDepartment();
	}
	
	private void initialize_General() {
		lblBusinessUnit = new JLabel();
		lblBusinessUnit.setText(res.getString("lblBusinessUnit_Text"));
		// One listener shared by the plant department combos, which only repopulate the visible
		// tab.
		ActionListener populateSelectedTabAction = new ActionListener() {
			public void actionPerformed(final ActionEvent evt) {
				populateSelectedTab(evt);
			}
		};
		lblProcessing = new JLabel();
		lblProcessing.setText(res.getString("lblProcessing_Text"));
		// populateCombobox is overridden so the list source follows hasInternalCalc, which
		// readModulesAndSystemSettings must set before this runs.
		cmbBusinessUnit = new BusinessUnitComboBox() {
			protected void populateCombobox() {
				if(!hasInternalCalc) {
					populateWithDefaultBUOrCustActivitiesProcessingBU(null);
				}
				else {
					populateWithCustActivitiesProcessingBU(null);
				}
			}	
		};
		cmbBusinessUnit.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		// Filters, routes and unique id configurations are updated before the repopulate, so the
		// grid reads the new unit.
		cmbBusinessUnit.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent evt) {
				processingBusinessUnitChanged();
				populateSelectedTab(evt);
			}
		});
		lblPackingDepartment = new JLabel();
		lblPackingDepartment.setText(res.getString("lblPackingDepartment_Text"));
		
		// The plant department combo is enabled only while a processing unit is selected.
		IAbsComponentEnable componentEnableCmbPlantDepartment = new IAbsComponentEnable() {
			public boolean isEnable() {
				return cmbBusinessUnit.getSelectedItem() != null;
			}
		};
		cmbPlantDepartment = PlantDepartmentComboBox.createComboBoxEnableDependent(componentEnableCmbPlantDepartment);
		//can be set to null in case the "Base" department should be displayed
		cmbPlantDepartment.setNotNull(false);
		cmbPlantDepartment.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		cmbPlantDepartment.addActionListener(populateSelectedTabAction);
		lblPackingDepartment.setLabelFor(cmbPlantDepartment);
		
		// The internal controls are created only here, so with internal calculation off they stay
		// null and jbInit leaves their grid row empty.
		if(hasInternalCalc){
			lblInternal = new JLabel();
			lblInternal.setText(res.getString("lblInternal_Text"));
			cmbBusinessUnitInternal = new BusinessUnitComboBox();
			cmbBusinessUnitInternal.setNotNull(true);
			cmbBusinessUnitInternal.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
			cmbBusinessUnitInternal.addActionListener(new ActionListener() {
				public void actionPerformed(final ActionEvent evt) {
					internalBusinessUnitChanged();
					populateSelectedTab(evt);
				}
			});
			lblInternal.setLabelFor(cmbBusinessUnitInternal);
				
			lblPlantDepartmentInternal = new JLabel();
			lblPlantDepartmentInternal.setText(res.getString("lblPlantDepartmentInternal_Text"));
			
			IAbsComponentEnable componentEnableCmbPlantDepartmentInternal = new IAbsComponentEnable() {
				public boolean isEnable() {
					return cmbBusinessUnitInternal.getSelectedItem() != null;
				}
			};
			// Like the processing department, this combo follows the enabled state of its business
			// unit combo through the enable callback.
			cmbPlantDepartmentInternal = PlantDepartmentComboBox.createComboBoxEnableDependent(componentEnableCmbPlantDepartmentInternal);
			cmbPlantDepartmentInternal.setNotNull(true);
			cmbPlantDepartmentInternal.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
			cmbPlantDepartmentInternal.addActionListener(populateSelectedTabAction);
			lblPlantDepartmentInternal.setLabelFor(cmbPlantDepartmentInternal);
		}
		
	}

	/**
	 * Initialize the UI elements for the tab Routes Per Date
	 */
	private void initialize_RouteDate() {
		lblDate = new JLabel();
		lblDate.setText(res.getString("lblDate_Text"));
		dfDate = new JABSDateField();
		// Starts at the current date; each date change updates the shared default route date and
		// repopulates this tab's grid.
		dfDate.setDate(new Date(System.currentTimeMillis()));
		dfDate.addDateChangeListener(e -> {
			setDefaultRouteDate(dfDate.getSQLDate());
			populateRoutePerDateGrid(true);
		});
		
		lblDateRedisplay = new JLabel();
		lblDateRedisplay.setText(res.getString("lblDateRedisplay_Text"));
		txtDateRedisplay = new JABSRedisplayDate();
		txtDateRedisplay.setRedisplayFor(dfDate);
		
		scansAndCountsTable_RouteDate = new RouteDateScansAndCountsTable(this) {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				super.valueChanged(e);
				// The field is null when events arrive before the constructor has returned and the
				// field is assigned, so those events are ignored along with adjusting ones.
				if(e.getValueIsAdjusting() || scansAndCountsTable_RouteDate == null) {
					return;
				}
				// Each settled selection copies the row's route and the tab's date into the shared
				// defaults used by the other tabs.
				setDefaultsFromRouteDateGrid(true, true);
			}
		};
		scansAndCountsTable_RouteDate.setTitle(res.getString("titleScansPerRouteDate"));
	}
	
	protected void initialize() {
		// The bundle is needed before any control is built, because every label text comes from
		// it.
		res = ABSResourceBundle.getBundle("ComplenenessCheckScansAndCounts_Res");
		// The general and customer controls are always built; the route and routes-per-date
		// controls only when their settings allow those tabs.
		initialize_General(); //Business and Plant Departments
		//initialize Customer tab
		initialize_Customer();
		
		if(isScanByRoute) {
			initialize_Route();
		}
		if(scansAndCountsExtendedSysSetting == 1) {
			initialize_RouteDate();
		}
	}
	
	protected void initialize_Route() {
		lblRouteDate = new JLabel();
		lblRouteDate.setText(res.getString("dfRouteDate"));
		dfRouteDate = new JABSDateField();
		lblRouteDate.setLabelFor(dfRouteDate);
		// Selecting all text on focus lets a new date be typed straight over the old one.
		dfRouteDate.addFocusListener(new FocusListener() {
			
			@Override
			public void focusLost(FocusEvent e) {
				
			}
			
			@Override
			public void focusGained(FocusEvent e) {
				dfRouteDate.selectAll();
			}
		});
		
		lblRoute = new JLabel();
		lblRoute.setText(res.getString("cmbRoute_Text1"));
		cmbRoute = RouteComboBox.createComboBox();
		cmbRoute.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
		
		// A route change stores the route as the shared default route and repopulates the route
		// grid.
		RouteActionListener routeActionListener = new RouteActionListener();
		cmbRoute.addActionListener(routeActionListener);
		lblRoute.setLabelFor(cmbRoute);
		
		// populate is overridden: with no route selected the grid is emptied; otherwise it reads
		// the shared defaults, which propertyChange and the route listener keep in step with the
		// date field and the combo.
		scansAndCountsTable_Route = new RouteScansAndCountsTable(this) {
			@Override
			public void populate() {
				if(cmbRoute.getSelectedItem() == null) {
					scansAndCountsTable_Route.getTableModel().removeAllRows();
					return;
				}
				scansAndCountsTable_Route.setRouteInfo(defaultRouteDate, defaultRoute);
				scansAndCountsTable_Route.populate(null);
				// Kept so the route grid's last criteria can be read after this refresh.
				lastConditionsToPopulate_Route = scansAndCountsTable_Route.getPrevSelCriteria();
			}
		};
		scansAndCountsTable_Route.setTitle(res.getString("titleScansPerRoute"));	
	}
	
	/**
	 * 
	 * Set  the  default route date, and default route from the route grid  where  we have active rows.
	 * @param setDate  (true - set  the route date, false - do  nothing)
	 * @param setRoute (true - set  the route , false - do  nothing)
	 */
	private void setDefaultsFromRouteGrid(boolean setDate, boolean setRoute) {
		// Anything other than a two-element list means the date or the route was missing, and then
		// neither default is changed.
		ArrayList defaultsData = getDefaultsFromRouteGrid();
		if(defaultsData == null ||defaultsData.size() != 2) {
			return;
		}
		Route route = (Route) defaultsData.get(0);
		Date date = (Date) defaultsData.get(1);
		if(setDate) {
			setDefaultRouteDate(date);
		}
		if(setRoute) {
			setDefaultRoute(route);
		}
	}
	/**
	 * Get the route date and  route from the Route grid, if any.
	 * @return a list with the route and the date, or an empty list
	 */
	private ArrayList getDefaultsFromRouteGrid() {
		// Returns an empty list when the date or the route is unset, which
		// setDefaultsFromRouteGrid treats as no change.
		ArrayList defaultsData = new ArrayList(2);
		
		Date newDate = dfRouteDate.getSQLDate();
		Route newRoute = (Route) cmbRoute.getSelectedItem();
		
		if(newDate == null || newRoute == null) {
			return defaultsData;
		}
		// A new Route carrying only id, number and description becomes the shared default, not the
		// combo's own item.
		Route r = new Route(newRoute.getID());
		r.setRouteNumber(newRoute.getRouteNumber());
		r.setDescription(newRoute.getDescription());
		 
		defaultsData.add(r);
		defaultsData.add(newDate);
		return defaultsData;
	}
	
	
	/**
	 * Set the default route date and default route from the routes per date grid.
	 * @param setDate (true - set  the route date, false - do  nothing)
	 * @param setRoute (true - set  the route , false - do  nothing)
	 */
	private void setDefaultsFromRouteDateGrid(boolean setDate, boolean setRoute) {
		// Same pattern as the route grid version, but the data comes from the routes-per-date
		// table and its date field.
		ArrayList defaultsData = getDefaultsFromRouteDateGrid();
		if(defaultsData == null ||defaultsData.size() != 2) {
			return;
		}
		Route route = (Route) defaultsData.get(0);
		Date date = (Date) defaultsData.get(1);
		if(setDate) {
			setDefaultRouteDate(date);
		}
		if(setRoute) {
			setDefaultRoute(route);
		}
	}
	
	/**
	 * Get the route and date from the selected (or first) row of the routes per date grid.
	 * @return a list with the route and the date, or an empty list
	 */
	private ArrayList getDefaultsFromRouteDateGrid() {
		ArrayList defaultsData = new ArrayList(2);
		if(scansAndCountsTable_RouteDate == null) {
			return defaultsData;
		}
		// With no selection the model row is negative; the first row is then used, and an empty
		// table yields no defaults. Example: no selection and three rows give model row 0.
		int viewRow = scansAndCountsTable_RouteDate.getTable().getSelectedRow();
		int modelRow = scansAndCountsTable_RouteDate.getTable().convertViewRowToModelRow(viewRow);
		if(modelRow < 0) {
			if(scansAndCountsTable_RouteDate.getTable().getRowCount() <= 0) {
				return defaultsData;
			}
			modelRow = 0;
		}
		// The date comes from the tab's date field, not from the row, since every row of this grid
		// belongs to that date.
		Date date = dfDate.getSQLDate();
		if(date == null) {
			return defaultsData;
		}
		DTOScansAndCountsPerRouteDate dto = (DTOScansAndCountsPerRouteDate)scansAndCountsTable_RouteDate.getTableModel().getObjectAt(modelRow);
		
		// Rows without a positive route id give no defaults, so the current defaults stay.
		if(dto == null || dto.getRouteId() <= 0) {
			return defaultsData;	
		}
		// The DTO's route number is cast to int to fit Route; only id, number and description are
		// copied.
		Route r = new Route(dto.getRouteId());
		r.setRouteNumber((int) dto.getRouteNumber());
		r.setDescription(dto.getRouteDescription());
				
		defaultsData.add(r);
		defaultsData.add(date);
		return defaultsData;
	}
	
	/**
	 * Put the default values (if any) for routes per date grid.
	 */
	private void putDefaultsOnRoutesPerDateTab() {
		// The default date is written first so the grid populates for it; the default route is
		// then used only to choose which row to select.
		dfDate.setDate(defaultRouteDate);
		if(scansAndCountsTable_RouteDate == null) {
			return;
		}
		populateRoutePerDateGrid(true);
		
		if(defaultRoute == null) {
			return;
		}
		DTOScansAndCountsPerRouteDate dto = null;
		int noOfRows = scansAndCountsTable_RouteDate.getTableModel().getRowCount();
		if(noOfRows > 0) {
			// Rows are scanned in model order and the first one whose route id equals the default
			// route's id is selected; if none matches, the selection is left as populate made it.
			for (int row = 0; row < noOfRows; row++) {
				dto = (DTOScansAndCountsPerRouteDate)scansAndCountsTable_RouteDate.getTableModel().getObjectAt(row);
				if (dto == null || !(dto.getRouteId() > 0)) {
					continue;
				}
				
				if (defaultRoute.getID() == dto.getRouteId()) {
					// The model row is converted to a view row because view and model order can
					// differ.
					int vRow = scansAndCountsTable_RouteDate.getTable().convertModelRowToViewRow(row);
					scansAndCountsTable_RouteDate.getTable().setRowSelectionInterval(vRow, vRow);
					return;
				}
			}
		}
		
	}
	
	/**
	 * Put the default values (if any) for routes grid.
	 */
	private void putDefaultsOnRouteTab(boolean requestFocus) {
		// The finally block makes sure focus moves to the route table even if populating throws.
		try {
			dfRouteDate.setDate(defaultRouteDate);
			cmbRoute.setSelectedItem(defaultRoute);
			populateRouteGrid();
			// After the grid is refilled, the stop of the customer currently shown on the customer
			// tab is selected, if any.
			selectDefaultStop();
		}
		finally {
			if(requestFocus) {
				requestFocusForTable(scansAndCountsTable_Route);
			}
		}
		
	}
	
	/**
	 * Select the the item from routes grid for selected customer and delivery point.
	 * If no active row in route grid select the firt item for cusomer.
	 */
	private void selectDefaultStop() {
		// Prefers the stop of the selected customer at the selected delivery point; falls back to
		// that customer's first stop; does nothing without rows or a customer.
		ScanAndCount sac = null;
		long delPointId = -1;
		
		int noOfRows = scansAndCountsTable_Route.getTableModel().getRowCount();
		if(noOfRows <= 0) {//no rows
			return;
		}
		Customer cust = srfCustomer.getSelectedCustomer(); 
		if(cust == null) {// no customer selected
			return;
		}

		// Stays -1 when All is checked or no delivery point is chosen, which matches only stops
		// without a delivery point. Example: customer stops in rows 2 and 5, row 5 at the selected
		// point, gives row 5; if no stop matches, row 2.
		long selectedDeliveryPointId = -1;
		if(!cbShowAllDeliveryPoints.isSelected() && cmbDeliveryPoint.getSelectedItem() != null) {
			selectedDeliveryPointId = ((DeliveryPoint) cmbDeliveryPoint.getSelectedItem()).getID();
		}
		/*try to select the item from routes grid for selected customer and delivery point*/
		int firstCustomerStopRow = -1;
		for (int row = 0 ; row < noOfRows; row++) {
			sac = (ScanAndCount)scansAndCountsTable_Route.getTableModel().getObjectAt(row);
			if(sac == null || sac.getStop().getCustomer().getID() != cust.getID()) {
				continue;
			}
			if(firstCustomerStopRow < 0) {
				firstCustomerStopRow = row;
			}
			
			delPointId = -1;
			if(sac.getStop().getRouteStop() != null && sac.getStop().getRouteStop().getDeliveryPoint() != null) {
				delPointId = sac.getStop().getRouteStop().getDeliveryPoint().getID();
			}
			if(delPointId ==  selectedDeliveryPointId) {
				int vRow = scansAndCountsTable_Route.getTable().convertModelRowToViewRow(row);
				scansAndCountsTable_Route.getTable().setRowSelectionInterval(vRow, vRow);
				return;
			}
		}
		//select the first customer stop from the  routes table
		if(firstCustomerStopRow >= 0) {
			int vRow = scansAndCountsTable_Route.getTable().convertModelRowToViewRow(firstCustomerStopRow);
			scansAndCountsTable_Route.getTable().setRowSelectionInterval(vRow, vRow);
			return;
		}
	}

	
	/**
	 * Request focus for the given table if not empty
	 */
	private void requestFocusForTable(JABSTablePanel  tablePanel) {
		// The table gets focus only when it has rows; otherwise focus stays where the caller put
		// it.
		if(tablePanel.getTableModel().getRowCount() > 0) {
			tablePanel.getTable().requestFocus();
		}
	}
	
	/**
	 * Request focus on scansAndCountsTable_Cust if not empty
	 */
	private void requestFocusForCustomerTab() {
		requestFocusForTable(scansAndCountsTable_Cust);
	}
	
	/**
	 * 
	 * @param requestFocus true - request focus on the customer table, false - do nothing
	 */
	private void selectDefaultCustomerOnCustomerTab(boolean requestFocus) {
		// Moves the route grid's selected stop, or its first row when none is selected, to the
		// customer tab: customer, delivery point or All, then a fresh customer grid with an empty
		// product grid.
		if(scansAndCountsTable_Route == null) {
			return;
		}
		int row = scansAndCountsTable_Route.getTable().convertViewRowToModelRow(scansAndCountsTable_Route.getTable().getSelectedRow());
		ScanAndCount scanAndCount = null;
		try {
			if(row < 0) {
				if(scansAndCountsTable_Route.getTable().getRowCount() <= 0) {
					return;
				}
				row = 0;
			}
			scanAndCount = (ScanAndCount)scansAndCountsTable_Route.getTableModel().getObjectAt(row);
			if(scanAndCount == null) {
				return;
			}
			if(scanAndCount.getStop() == null) {
				return;
			}
			srfCustomer.setPersistentObject(scanAndCount.getStop().getCustomer());
			// The date field is told the new customer so its delivery dates follow the customer
			// shown.
			refreshCustomerOnDeliveryDateField();
			//select the delivery point
			if(scanAndCount.getStop().getRouteStop() != null && scanAndCount.getStop().getRouteStop().getDeliveryPoint() != null) {
				cbShowAllDeliveryPoints.setSelected(false);
				// Enabling the selection refreshes the combo for the customer and picks its first
				// entry; the stop's own delivery point is selected right after.
				setDeliveryPointSelectionEnabled(true);
				cmbDeliveryPoint.setSelectedItem(scanAndCount.getStop().getRouteStop().getDeliveryPoint());
				
				if(!cmbDeliveryPoint.isEnabled()) {
					cmbDeliveryPoint.setEnabled(true);
				}
				cbShowAllDeliveryPoints.setSelected(false);
			}
			else {
				// A stop without a delivery point shows all of the customer's delivery points.
				cbShowAllDeliveryPoints.setSelected(true);
				setDeliveryPointSelectionEnabled(false);
			}
			
			/* make sure that on customer/delivery tab the table is populated*/
			prevCustomerID = -1;
			scansAndCountsTable_Cust.getTableModel().removeAllRows();
			scansAndCountsTable_Cust.populate();
			
			/*clear the  products*/
			productScansAndCountsTable.getTableModel().removeAllRows();
			productScansAndCountsTable.removeFooter();
			
			// Loading products needs exactly one selected customer row; zero or several rows
			// disable the button.
			int selected[] = scansAndCountsTable_Cust.getTable().getSelectedRows();
			boolean oneRowSelected = selected != null && selected.length == 1;
			productScansAndCountsTable.setLoadButtonEnabled(oneRowSelected);
		}
		finally {
			if(requestFocus) {
				requestFocusForCustomerTab();
			}
		}
	}
	
	
	/**
	 * Clears the previous selection criteria of the route grid.
	 */
	public void updateLastScansAndCountsRowForRouteGrid() {
		// Clearing the criteria means the next refresh of the route grid does not reuse the
		// previous criteria.
		if(scansAndCountsTable_Route != null) {
			scansAndCountsTable_Route.clearPrevSelectionCriteria();
		}
	}
	
	/**
	 * Reloads the selected record in the table populated.
	 */
	public void updateLastScansAndCountsRow() {
		// Re-fetches the customer grid with the last criteria and replaces each row that equals a
		// fetched object in place; fetched objects without a matching row are not added, and rows
		// not returned stay as they are.
		if(lastConditionsToPopulate == null) {
			// A missing criteria set is replaced by an empty one, so the fetch still runs before
			// the first populate.
			lastConditionsToPopulate = new SelectionCriteria();
		}
		ScanAndCount scanAndCount = null;
		if(scansAndCountsTable_Cust == null) {
			return;
		}
		ScanAndCount modelObj = null;
		Collection dataToUpdate = null;
		try {
			scansAndCountsTable_Cust.clearPrevSelectionCriteria();
			dataToUpdate = scansAndCountsTable_Cust.getCollection(lastConditionsToPopulate);
			if(dataToUpdate == null) {
				return;
			}
			Iterator ri = dataToUpdate.iterator();
			while(ri.hasNext()){
				scanAndCount = (ScanAndCount)ri.next();
				if(scanAndCount == null){
					continue;
				}
				boolean found = false;
				// The inner loop stops at the first equal row, so only one row per fetched object
				// is replaced; each fetched object scans the whole model, giving rows times
				// results comparisons.
				for(int row = 0; !found && row < scansAndCountsTable_Cust.getTableModel().getRowCount(); row ++){
					modelObj = (ScanAndCount)scansAndCountsTable_Cust.getTableModel().getObjectAt(row);
					if(modelObj != null && modelObj.equals(scanAndCount)){
						found = true;
						scansAndCountsTable_Cust.getTableModel().updateObject(row, scanAndCount);
					}
				}
			}
		}
		catch(Exception e) {
			// Any failure is only logged; the rows already shown stay unchanged.
			ExceptionHandler.handleWithLogOnly(e, "");
		}
	}

	
	/**
	 * Returns a list of unique id configurations for the given processing business unit.
	 * @param processingBusinessUnitId
	 * @return
	 */
	private ArrayList  getUniqueIdConfigurations(long processingBusinessUnitId) {
		// A non-positive id falls back to the current business unit. Results are cached per unit,
		// including a null result after a failed fetch, so such a unit is not fetched again in
		// this form's life.
		long buID = processingBusinessUnitId > 0 ? processingBusinessUnitId : ABSSettings.getCurrentBusinessUnit().getID();
		Long key = buID;
		if(uniqueIdConfigurationsPerProcessingBusinessUnitId.containsKey(key)) {
			return uniqueIdConfigurationsPerProcessingBusinessUnitId.get(key);
		}
		
		/** the selection citeria */
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("packageType", 1, Integer.valueOf(1), 9);
		sc.addCondition("businessUnit", 1, key, 9);
		
		ArrayList confs = null;
		try {
			confs = ProxyAppServer.getInstance().getConfigurationMgr().getAllUniqueIdConfigurations(sc);
		} catch (Exception e) {
			ExceptionHandler.handleWithDialog(e, res.getString("msgFailed_to_retrieve"));
		}
		uniqueIdConfigurationsPerProcessingBusinessUnitId.put(key, confs);	
		
		return confs;
		
	}
	
	/**
	 * Shows the next delivery date and its route on the customer tab and makes them the shared
	 * defaults passed to the customer table.
	 */
	private void fillNextDeliveryDate(Date nextDelivDate, DTORouteInfo routeInfo, long customerId, long deliveryPointId) {
		// The date is set with doNotPopulate on so the date change does not repopulate the grid;
		// the earlier flag value is restored, so an outer suppression stays in force.
		boolean prevDontPopulate = doNotPopulate;
		doNotPopulate = true;
		dfCustDate.setDate(nextDelivDate);
		doNotPopulate = prevDontPopulate;
		Date existingRouteDate = getDefaultRouteDate();
		// Without route info and with the same date as the current default, the existing default
		// route is kept. Example: default date and next delivery date are the same day and
		// routeInfo is null, so only the table's route info is refreshed.
		if (routeInfo == null && existingRouteDate != null
				&& 0 == ABSUtil.compareSQLDates(existingRouteDate, nextDelivDate)) {
			//keep the route when no route info is given and the date did not change
			setDefaultRouteDate(dfCustDate.getSQLDate());
			scansAndCountsTable_Cust.setRouteInfo(defaultRouteDate, defaultRoute);
			return;
		}
		
		
		
		Route r = null;
		// Only a positive route id builds a route; otherwise the route field is cleared in red and
		// the default route becomes null.
		if (routeInfo != null && routeInfo.getID() > 0) {
			r = new Route(routeInfo.getID());
			r.setRouteNumber((int) routeInfo.getRoutenumber());
			r.setDescription(routeInfo.getRouteDescription());
			r.setActive(routeInfo.isRouteActive());
			boolean activeStop = false;
			try {
				long routeId = r.getID();
				Date date = dfCustDate.getSQLDate();
				if (routeId > 0 && date != null) {
					// The server is asked whether an active stop exists for this route, date,
					// customer and delivery point; that answer picks the route color.
					activeStop = ProxyAppServer.getInstance().getScanMgr().existsActiveStopInRsc(routeId,
							ABSUtil.fromDateToLong(date), customerId, deliveryPointId);
				}
			} catch (Exception e1) {
				// On failure the error is only logged and activeStop stays false, so the route is
				// shown as cleared in red.
				ExceptionHandler.handleWithLogOnly(e1, "");
			}

			redisplayRouteOnCustomerTab(r.getRouteNumber(), r.getDescription(), activeStop);
		} else {
			clearRouteOnCustomerTab();
		}
		// The default route and date are updated in both branches, so a null route here also
		// clears the default route.
		setDefaultRoute(r);
		setDefaultRouteDate(dfCustDate.getSQLDate());
		
		scansAndCountsTable_Cust.setRouteInfo(defaultRouteDate, defaultRoute);
	}
	
	/**
	 * Returns the reference date (the current date).
	 */
	private Date getReferenceDate() {
		// A new date on each call, so the reference always follows the clock rather than the value
		// captured in the today field.
		return new Date(System.currentTimeMillis());
	}
	
	/**
	 * Set next delivery date
	 */
	private void setNextDeliveryDate() {
		// Needs both a selected customer and a selected delivery point; with All checked the combo
		// is empty and nothing happens.
		long customerId = -1;
		long deliveryPointId  = -1;
		try {
			if(srfCustomer.getSelectedCustomer() == null) {
				return;
			}
			customerId = srfCustomer.getSelectedCustomer().getID();
			if(cmbDeliveryPoint.getSelectedItem() == null) {
				return;
			}
			deliveryPointId = ((DeliveryPoint)cmbDeliveryPoint.getSelectedItem()).getID();
			
			// -1 is sent as plant id when no processing unit is selected.
			long plantId = cmbBusinessUnit.getSelectedItem()  != null ? ((BusinessUnit)cmbBusinessUnit.getSelectedItem()).getPlant().getID() : -1;
			Date refDate = getReferenceDate(); 
			
			// Answers are cached per delivery point until the customer tab is entered again. A
			// null answer is stored too, but get then returns null, so it is asked again next
			// time.
			DTORouteDeliveryDateInfo dto = nextDeliveryDatePerDeliveryPoint.get(deliveryPointId);
			if(dto == null) {
				dto = ProxyAppServer.getInstance().getContractMgr().getNextDeliveryDateAndRouteStop(
							ABSUtil.fromDateToLong(refDate),
							plantId,
							customerId,
							2,
							true,
							deliveryPointId);
				
				nextDeliveryDatePerDeliveryPoint.put(deliveryPointId, dto);
			}
			
			// A null answer clears the date and the route on the customer tab.
			if(dto == null) {
				fillNextDeliveryDate(null, null,-1,-1);
			}
			else {
				fillNextDeliveryDate(dto.getDeliveryDate(), dto, customerId, deliveryPointId);
			}
		}
		catch(Exception ex) {
			// avoid showing the same exception
			if(prevCustomerId != customerId || prevDelievryPointd != deliveryPointId) {
				prevCustomerId = customerId;
				prevDelievryPointd = deliveryPointId;
				ExceptionHandler.handleWithDialog(ex, res.getString("Next_garment_delivery"));
			}
		}
	}
	
	/**
	 * Fill the next delivery date and route from the selected row of the customer table.
	 */
	private void fillRouteBasedOnSelectedRow() {
		// Uses the selected row's own next delivery date and route info; nothing happens while no
		// row is selected.
		int viewRow = scansAndCountsTable_Cust.getTable().getSelectedRow();
		if(viewRow >= 0) {
			int modelRow = scansAndCountsTable_Cust.getTable().convertViewRowToModelRow(viewRow);
			ScanAndCount scanAndCount = (ScanAndCount)scansAndCountsTable_Cust.getTableModel().getObjectAt(modelRow);
			if(scanAndCount != null) {
				fillNextDeliveryDate(scanAndCount.getNextDeliveryDate(), scanAndCount.getRouteInfo(),
						scanAndCount.getDistributionPoint().getDepartment().getCustomer().getID(),
						scanAndCount.getDistributionPoint().getDeliveryPoint().getID());
			}
			else {
				fillNextDeliveryDate(null, null,-1,-1);	
			}
		}
	}
	
	protected void initialize_Customer() {
		lblPrimaryID = new JIDCodeLabel();
		lblPrimaryID.setText(res.getString("lblPrimaryID_Text"));
		// The field is built for TCP/IP or comm port input according to JIDCodeField's own
		// setting.
		txtPrimaryID = new JIDCodeField(JIDCodeField.isTCPIPCommunication());
		lblPrimaryID.setLabelFor(txtPrimaryID);
		myScanListener = new MyScanListener();
		txtPrimaryID.addScanListener(myScanListener);
		txtPrimaryID.setShowErrorMsg(false);
		// The delay comes from the scan message time setting, 800 ms when it could not be read.
		timer = new Timer(scanMessageTimeSysSetting, new MyTimerActionListener());
		
		// Enter handling on option panes is turned off while this form exists and turned back on
		// in actionDestroy.
		ABSSettings.enableEnterOnOptionPane(false);
		
		lblCustomer = new JLabel();
		lblCustomer.setText(res.getString("srfCustomer"));
		
		lblCustDate = new JLabel();
		lblCustDate.setText(res.getString("dfRouteDate"));
		dfCustDate = new JABSDateFieldDelivery();
		lblCustDate.setLabelFor(dfCustDate);
		
		CustomerActionListener customerActionListener = new CustomerActionListener();
		srfCustomer = new JABSCustomerSearchField();
		srfCustomer.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
		srfCustomer.setFilterForActive(false);
		
		// Filters start at -1 and get real ids once a business unit selection is applied.
		if(hasInternalCalc) {
			srfCustomer.setFilterCustActivitiesProcessingBU(-1);
			srfCustomer.setFilterCustActivitiesInternalProcessBU(-1);
		}
		else {
			srfCustomer.setFilterDefaultBUOrCustActivitiesProcessingBU(-1);
		}
		// The customer listener does the main customer-tab work: validation, delivery point setup,
		// next delivery date, route and grid reload.
		srfCustomer.addActionListener(customerActionListener);
		srfCustomer.setEnabled(true);
		
		
		lblDeliveryPoint = new JLabel();
		lblDeliveryPoint.setText(res.getString("lblDeliveryPoint"));
		cmbDeliveryPoint = DeliveryPointComboBox.createComboBox();
		cmbDeliveryPoint.setNotNull(false);
		cmbDeliveryPoint.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		lblDeliveryPoint.setLabelFor(cmbDeliveryPoint);

		cmbDeliveryPoint.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// Programmatic changes set doNotPopulate so they do not trigger another next
				// delivery date lookup.
				if(doNotPopulate) {
      				return;
				}
				setNextDeliveryDate();
			}
		});
		
		cbShowAllDeliveryPoints = new JABSCheckBox();
		cbShowAllDeliveryPoints.setText(res.getString("lblAll"));
		cbShowAllDeliveryPoints.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// Checking All clears the delivery point; unchecking enables the combo and selects
				// its first entry.
				setDeliveryPointSelectionEnabled(!cbShowAllDeliveryPoints.isSelected());
				if(cbShowAllDeliveryPoints.isSelected()) {
					cmbDeliveryPoint.clearField();
				}
				else {
					cmbDeliveryPoint.setSelectedIndex(0);
				}
			}
		});
		/*add route controls*/
		if(isScanByRoute) {
			lblCustRoute = new JLabel();
			lblCustRoute.setText(res.getString("lblRoute2_Text"));
			txtCustRoute = new JABSRedisplayField();
			txtCustRoute.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		}

		scansAndCountsTable_Cust = new CustomerScansAndCountsTable(this) {
			
			@Override
			public void valueChanged(ListSelectionEvent e) {
				super.valueChanged(e);
				// Only settled selections are handled.
				if(e.getValueIsAdjusting()) {
					return;
				}
				
				int selected[] = scansAndCountsTable_Cust.getTable().getSelectedRows();
				boolean oneRowSelected = selected != null && selected.length == 1;
				
				int row= scansAndCountsTable_Cust.getTable().getSelectedRow();
				if(row >= 0) {
					ScanAndCount sc = (ScanAndCount)scansAndCountsTable_Cust.getSelectedObject();
					boolean sameRow = productScansAndCountsTable.isSameSelection(sc);
					// The product grid is emptied only when the selected row differs from the one
					// it shows, so reselecting the same row keeps the loaded products.
					if(!sameRow) {
						productScansAndCountsTable.loadProductsGrid(null);
					}   
					productScansAndCountsTable.setLoadButtonEnabled(oneRowSelected);
					// While the date field has focus, the date typed there is not overwritten by
					// the row's next delivery date.
					if(!dfCustDateIsFocussed) {// do not refresh when the focus is on the date
						fillRouteBasedOnSelectedRow();
					}
					
					// Moving to another row disables the outscan pool button until something
					// enables it again.
					if(getLastSelectedRow() != row) {
						productScansAndCountsTable.getBtnOutscanPool().setEnabled(false);
					}
					setLastSelectedRow(row);
				}
			}
			
			/** Refresh the toolbar.*/
			protected void refreshToolbar(){
				super.refreshToolbar();
				// This can only disable the delivery notes button, never enable it; with route
				// scanning it needs a valid route shown on the customer tab.
				if(btnGenerateDeliveryNotes != null && btnGenerateDeliveryNotes.isEnabled()) {
					btnGenerateDeliveryNotes.setEnabled(isRouteSet());
				}
			}

			public void populate() {
				// Needs a customer and every header selection; otherwise the grid is emptied and
				// the outscan pool button disabled.
				Customer cust = srfCustomer.getSelectedCustomer();
				if(cust != null && hasHeadersControlsFilled()) {
					Date nextDeliveryDate = null;
					// With route scanning and no customer date, the route tab's date is used
					// instead.
					if(isScanByRoute && dfCustDate.getSQLDate() == null) {
						nextDeliveryDate = dfRouteDate.getSQLDate();
					}
					else {
						nextDeliveryDate = dfCustDate.getSQLDate();
					}
					setGridParameters(scansAndCountsTable_Cust);
					
	              
					// A null delivery point here stands for all of the customer's delivery points.
					scansAndCountsTable_Cust.setCustomerInfo(nextDeliveryDate, cust, (DeliveryPoint)cmbDeliveryPoint.getSelectedItem());
					scansAndCountsTable_Cust.actionsBeforeRefresh();
					// The order matters: parameters and customer info first, then the refresh
					// steps, and only afterwards the route fill and the stored criteria, which
					// read the refreshed rows.
					scansAndCountsTable_Cust.populate(null);
					
					scansAndCountsTable_Cust.displayCounterInFaddingLabel();
					
	                scansAndCountsTable_Cust.actionsAfterRefresh();		
	                
	                fillRouteBasedOnSelectedRow();
	                lastConditionsToPopulate = scansAndCountsTable_Cust.getPrevSelCriteria();
					
					productScansAndCountsTable.setCustomer(srfCustomer.getSelectedCustomer());
				}
				else {
					scansAndCountsTable_Cust.getTableModel().removeAllRows();
					productScansAndCountsTable.getBtnOutscanPool().setEnabled(false);
				}
				
			}
			
			public void createActionsAndButtons() {
				super.createActionsAndButtons();
			}
			
			public void actionsAfterRefresh(){
				super.actionsAfterRefresh();
				// After each refresh the product grid is reloaded for whatever row is now
				// selected.
				productScansAndCountsTable.loadProductsGrid();
			}
		};
		
		scansAndCountsTable_Cust.getTable().addFocusListener(new FocusListener() {
			
			@Override
			public void focusLost(FocusEvent e) {
				
			}
			
			@Override
			public void focusGained(FocusEvent e) {
				boolean preserve = scansAndCountsTable_Cust.isSelectFirstLineAfterPopulate();
				boolean preserve2 = scansAndCountsTable_Cust.isExecuteActionsAfterRefresh();
				scansAndCountsTable_Cust.setSelectFirstLineAfterPopulate(false);
				scansAndCountsTable_Cust.setExecuteActionsAfterRefresh(false);
				
				scansAndCountsTable_Cust.setExecuteActionsAfterRefresh(preserve2);
				scansAndCountsTable_Cust.setSelectFirstLineAfterPopulate(preserve);
			}
		});
		
		scansAndCountsTable_Cust.setTitle(res.getString("titleScansPerCust"));
		scansAndCountsTable_Cust.setPreferredSize(new Dimension(100, 100));
		
		productScansAndCountsTable = new ProductScansAndCountsTable(this) {
			
			// Loads products for the selected customer row, or with null when no row is selected;
			// errors go to the exception handler.
			public void loadProductsGrid() {
				try {
					ScanAndCount scanAndCount = null;
					int selRow= scansAndCountsTable_Cust.getTable().getSelectedRow();
					int mRow = scansAndCountsTable_Cust.getTable().convertViewRowToModelRow(selRow);
					if(mRow >= 0) {
						scanAndCount = (ScanAndCount)scansAndCountsTable_Cust.getTableModel().getObjectAt(mRow);
					}
					setGridParameters(productScansAndCountsTable);
					loadProductsGrid(scanAndCount);
				}
				catch(Exception ex) {
					ExceptionHandler.handle(ex);
				}
			}
			
			// Called when a customer record changes: refreshes matching customer rows and clears
			// the route grid's last criteria.
			protected void reLoadCustomerRecord(){
				updateLastScansAndCountsRow();
				updateLastScansAndCountsRowForRouteGrid();
			}
			
		};
		
		productScansAndCountsTable.setTitle(res.getString("titleProducts"));
		productScansAndCountsTable.setPreferredSize(new Dimension(100, 250));
	}
	
	/** 
	 * Read the default system settings.
	 */
	private void readModulesAndSystemSettings() {
		// Each value is read in its own try block, so one failure does not stop the others; failed
		// reads leave false or 0, except the message time, which falls back to 800 ms.
		try {
			isScanByRoute = ProxyAppServer.getInstance().getBooleanSettingValue("SCANBYROUTE");
		} catch (Exception e) {
			ExceptionHandler.handleWithDialog(e, "Cannot get system setting SCANBYROUTE");
		}
		
		try {
			hasInternalCalc = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "INTERNALCALC");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		
		try {
			scansAndCountsExtendedSysSetting = ProxyAppServer.getInstance().getIntegerSettingValue("SCANSANDCOUNTSEXTENDED");
		} catch (Exception e) {
			ExceptionHandler.handleWithDialog(e, "Cannot get system setting SCANSANDCOUNTSEXTENDED");
		}
		
		try {
			scanMessageTimeSysSetting = ProxyAppServer.getInstance().getIntegerSettingValue("SCANMESSAGETIME");
		}
		catch(Exception ex) {
			scanMessageTimeSysSetting = 800;
			ExceptionHandler.handleWithLogOnly(ex, "Cannot get system setting SCANMESSAGETIME");
		}

		// Set even when some reads failed, since those values then keep their fallbacks.
		sysSettingsRead = true;
	}
	
	protected void jbInit() {
		// Settings must be read before initialize, because they decide which controls are created.
		readModulesAndSystemSettings();
		initialize();
		
		ABSGridBagPanel northPanel = new ABSGridBagPanel();
		
		// Header grid: processing unit and plant department on the first row, internal unit and
		// department on the second only with internal calculation.
		int row = 1;
		northPanel.addComponent(lblBusinessUnit, row, 1, 1, 1);
		northPanel.addComponent(lblProcessing, row, 2, 1, 1);
		northPanel.addFilledComponent(cmbBusinessUnit, row, 3, 3, 1, 2);
		northPanel.addComponent(new JLabel(" "), row, 6, 1, 1);
		northPanel.addComponent(lblPackingDepartment, row, 7, 1, 1);
		northPanel.addFilledComponent(cmbPlantDepartment, row, 8, 3, 1, 2);
		
		row++;
		if(hasInternalCalc) { /* second row with the internal business unit and plant department*/
			northPanel.addComponent(lblInternal, row, 2, 1, 1);
			northPanel.addFilledComponent(cmbBusinessUnitInternal, row, 3, 3, 1, 2);
			northPanel.addComponent(new JLabel(" "), row, 6, 1, 1);
			northPanel.addComponent(lblPlantDepartmentInternal, row, 7, 1, 1);
			northPanel.addFilledComponent(cmbPlantDepartmentInternal, row, 8, 3, 1, 2);
		}
		
		JPanel customerPanel = new JPanel(new BorderLayout());
		/** top panel holds primary id, customer and date controls*/
		topPanel = new ABSGridBagPanel();
		topPanel.setOpaque(true);
		// Captured before any scan tint so the timer and actionDestroy can restore it.
		savColor = topPanel.getBackground();
		row = 1;
		topPanel.addComponent(lblPrimaryID, row, 1, 1, 1);
		topPanel.addComponent(txtPrimaryID, row, 2, 4, 1);
		if(isScanByRoute) {
			topPanel.addComponent(lblCustRoute, row, 6, 1, 1);
			topPanel.addFilledComponent(txtCustRoute, row, 7, 1, 1, 2);
		}
		row++;
		topPanel.addComponent(lblCustomer, row, 1, 1, 1);
		topPanel.addComponent(srfCustomer, row, 2, 1, 1);
		topPanel.addComponent(lblDeliveryPoint, row, 3, 1, 1);
		topPanel.addComponent(cmbDeliveryPoint, row, 4, 1, 1);
		topPanel.addComponent(cbShowAllDeliveryPoints, row, 5, 1, 1);
		topPanel.addComponent(lblCustDate, row, 6, 1, 1);
		topPanel.addComponent(dfCustDate, row, 7, 1, 1);
		
		row++;

		JPanel upperCustomerPanel = new JPanel(new BorderLayout()); //this is used to have top component strightly aligned on the left; 
		upperCustomerPanel.add(topPanel, BorderLayout.WEST);
		
		customerPanel.add(upperCustomerPanel, BorderLayout.NORTH);
		
		// Customer rows on top, products below; the minimum sizes keep each side at least 100
		// pixels when the divider moves.
		splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, scansAndCountsTable_Cust, productScansAndCountsTable);
		splitPane.setOneTouchExpandable(false);
 
		splitPane.setDividerLocation(INIT_SPLIT_SIZE);
		Dimension minimumSize = new Dimension(MIN_SPLIT_SIZE, MIN_SPLIT_SIZE);
		scansAndCountsTable_Cust.setMinimumSize(minimumSize);
		productScansAndCountsTable.setMinimumSize(minimumSize);
		customerPanel.add(splitPane, BorderLayout.CENTER);
        
		mainPanel = new JTabbedPane();
		
		// Without the extended setting and without route scanning there are no tabs: the customer
		// panel is shown directly and the tabbed pane stays empty, so its selected index is -1.
		if(scansAndCountsExtendedSysSetting != 1 && !isScanByRoute) { //this is old version with only two list/table (products/customer)
			scansAndCountsTable_Cust.setPreferredSize(new Dimension(100, 200));
			setLayout(new BorderLayout());
			add(northPanel, BorderLayout.NORTH);
			add(customerPanel, BorderLayout.CENTER);
		}
		else { /* this is the new screan with extended features*/
			
			if(scansAndCountsExtendedSysSetting == 1) {
				JPanel routesPerDatePanel = new JPanel(new BorderLayout());
				JPanel northRoutePerDatePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
				northRoutePerDatePanel.add(lblDate);
				northRoutePerDatePanel.add(dfDate);
				northRoutePerDatePanel.add(lblDateRedisplay);
				northRoutePerDatePanel.add(txtDateRedisplay);
				routesPerDatePanel.add(northRoutePerDatePanel, BorderLayout.NORTH);
				routesPerDatePanel.add(scansAndCountsTable_RouteDate, BorderLayout.CENTER);
																
				// Tab titles are prefixed with their shortcut key, which addKeyListeners binds.
				mainPanel.addTab("F12 " + res.getString("titleRoutesPerDate"), routesPerDatePanel);
			}
			
			if(isScanByRoute) {//add the route controls
				JPanel routePanel = new JPanel(new BorderLayout());
				JPanel upperRoutePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
				upperRoutePanel.add(lblRouteDate);
				upperRoutePanel.add(dfRouteDate);
				upperRoutePanel.add(lblRoute);
				upperRoutePanel.add(cmbRoute);
				routePanel.add(upperRoutePanel, BorderLayout.NORTH);
				routePanel.add(scansAndCountsTable_Route, BorderLayout.CENTER);
				
				mainPanel.addTab("F2 " + res.getString("titleRoute"), routePanel);
			}
			mainPanel.addTab("F3 " + res.getString("titleCustomer"), customerPanel);
			
			ChangeListener changeListener = new ChangeListener() {
			      public void stateChanged(ChangeEvent e) {
			        // Focus goes to the tabbed pane before tabChanged, so tabChanged can move it
			        // on to the right field.
			        int index = ((JTabbedPane)e.getSource()).getSelectedIndex();
			        ((JTabbedPane)e.getSource()).requestFocusInWindow();
			        tabChanged(index);
			      }
			};
			mainPanel.addChangeListener(changeListener);
			
			setLayout(new BorderLayout());
			add(northPanel, BorderLayout.NORTH);
			add(mainPanel, BorderLayout.CENTER);
		}
	}

	/**
	 * @param newTabIndex
	 */
	private void tabChanged(int newTabIndex) {
		if(newTabIndex < 0) {// no tab selected, e.g. while the screen is closed and its tabs removed
			return;
		}
		int tab0 = getTabIndex(TABLE_TYPE_DATE);
		int tab1 = getTabIndex(TABLE_TYPE_ROUTE);
		int tab2 = getTabIndex(TABLE_TYPE_CUSTOMER);
		
		// The tab being left writes its selection into the shared defaults before the new tab
		// reads them.
		if(previousSelectedTabIndex == tab0) {
			setDefaultsFromRouteDateGrid(true, true);
		}
		if(previousSelectedTabIndex == tab1) {
			setDefaultsFromRouteGrid(true, true);
		}
		if(newTabIndex == tab0) {//route/date
			// Comm ports are closed on the grid tabs, so scans only arrive while the customer tab
			// is shown.
			closeCommPorts();
			putDefaultsOnRoutesPerDateTab();
			actionShowTab(TABLE_TYPE_DATE);
			previousSelectedTabIndex = tab0;
			return;
		}
		// The primary ID is cleared on entering the route or customer tab.
		txtPrimaryID.setText(null);
		if(newTabIndex == tab1) {
			closeCommPorts();
			scansAndCountsTable_Route.displayCounter();
			putDefaultsOnRouteTab(true);
			// An empty route grid sends focus to the route date field, after putDefaultsOnRouteTab
			// focused the table only when it had rows.
			if(scansAndCountsTable_Route.getTableModel().getRowCount() == 0) {
				dfRouteDate.requestFocus();
			}
			scansAndCountsTable_Route.setRouteInfo(defaultRouteDate, defaultRoute);
			actionShowTab(TABLE_TYPE_ROUTE);
			previousSelectedTabIndex = tab1;
			return;
		}
		if(newTabIndex == tab2) {
			 /*refresh the next delivery date*/
			nextDeliveryDatePerDeliveryPoint.clear();
			prevDelievryPointd = -1;
			// The default date is saved because the customer and delivery point changes below can
			// replace it; it is written back afterwards.
			Date preserveCustDate = defaultRouteDate;
			dfCustDate.setDate(defaultRouteDate);
			if(isScanByRoute) {

				Route r = (Route) cmbRoute.getSelectedItem();
				if(r != null) {
					// The route taken from the route tab is shown as having an active stop without
					// asking the server.
					redisplayRouteOnCustomerTab(r.getRouteNumber(), r.getDescription(), true);
				}
				else {
					clearRouteOnCustomerTab();
				}
			}
			scansAndCountsTable_Cust.setRouteInfo(defaultRouteDate, defaultRoute);
			scansAndCountsTable_Cust.displayCounter();
			selectDefaultCustomerOnCustomerTab(true);
			/*replace the date set by the above actions*/
			dfCustDate.setDate(preserveCustDate);
			setDefaultRouteDate(preserveCustDate);
			// With no rows, focus goes to the customer search editor so a customer can be typed.
			if(scansAndCountsTable_Cust.getTableModel().getRowCount() == 0 && srfCustomer != null && srfCustomer.isVisible()) {
				srfCustomer.getEditor().getEditorComponent().requestFocus();
			}
			openCommPorts();
			actionShowTab(TABLE_TYPE_CUSTOMER);
			previousSelectedTabIndex = tab2;
			return;
		}
		assert false;
		return;
	}
		
	/**
	 * The customer search field stays enabled whatever the requested state.
	 */
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		srfCustomer.setEnabled(true);
		dfCustDate.setEnabled(enabled);
		dfCustDate.setEditable(enabled);
	}
	
		
	/**
	 * Set the grid parameters to the use selected business unit and plant department.
	 */
	private void setGridParameters(IScansAndCountsTable inst) {
	  // The internal unit and department are passed only with internal calculation; otherwise the
	  // table keeps whatever it had.
	  inst.setBusinessUnitProcessing((BusinessUnit)cmbBusinessUnit.getSelectedItem());
	  inst.setPlantDepartmentProcessing((PlantDepartment)cmbPlantDepartment.getSelectedItem());
	  if(hasInternalCalc) {
		  inst.setBusinessUnitInternal((BusinessUnit)cmbBusinessUnitInternal.getSelectedItem());
		  inst.setPlantDepartmentInternal((PlantDepartment)cmbPlantDepartmentInternal.getSelectedItem());
	  }
	}
	
	/**
	 * Populate the route grid with data
	 */
	private void populateRouteGrid() {
		// Each populate method first passes the header selections, then refreshes and shows the
		// row counter.
		setGridParameters(scansAndCountsTable_Route);
		scansAndCountsTable_Route.actionRefreshGrid(false);
		scansAndCountsTable_Route.displayCounterInFaddingLabel();
	}
	
	/**
	 * Populate the customer grid with data.
	 */
	private void populateCustomerGrid() {
		setGridParameters(scansAndCountsTable_Cust);
		setGridParameters(productScansAndCountsTable);
		scansAndCountsTable_Cust.actionRefreshGrid(false);
		scansAndCountsTable_Cust.displayCounterInFaddingLabel();
	}
	
	/**
	 * Populate the ROute Per Date grid with data.
	 */
	private void populateRoutePerDateGrid(boolean reqFocus) {
		setGridParameters(scansAndCountsTable_RouteDate);
		// reqFocus decides whether the refresh may move focus into the table.
		scansAndCountsTable_RouteDate.actionRefreshGrid(false, reqFocus);
		scansAndCountsTable_RouteDate.displayCounterInFaddingLabel();
	}
	/**
	 * Refresh the route combobox for the route date and the plant of the processing business unit.
	 */
	private void refreshRouteComob() {
		// Does nothing without route controls; with no processing unit selected, -1 is passed as
		// plant id.
		if(cmbRoute == null || dfRouteDate == null) {
			return;
		}
		Date date = dfRouteDate.getSQLDate();
		long plantId = cmbBusinessUnit.getSelectedItem()  != null ? ((BusinessUnit)cmbBusinessUnit.getSelectedItem()).getPlant().getID() : -1;
		cmbRoute.refreshForRouteControls(date, plantId);
	}
	
	private void customerDateChanged() {
		// Skipped while doNotPopulate is set, and also without a customer or plant department,
		// when the grid cannot be filled.
		if(dfCustDate == null || doNotPopulate) {
			return;
		}
		if(srfCustomer.getSelectedCustomer() == null || cmbPlantDepartment.getSelectedItem() == null) {
			return;
		}
		scansAndCountsTable_Cust.populate();
		scansAndCountsTable_Cust.displayCounterInFaddingLabel();
	}

	
	public void propertyChange(PropertyChangeEvent evt) {
		super.propertyChange(evt);
		
		// A route date change updates the shared date, re-reads the date from the route tab's
		// controls and reloads the route list for the new date.
		if(dfRouteDate != null && evt.getSource().equals(dfRouteDate) && evt.getPropertyName().equals("selectedItem")) {
			setDefaultRouteDate(dfRouteDate.getSQLDate());
			setDefaultsFromRouteGrid(true, false);
			refreshRouteComob();
		}
		if(dfCustDate != null && evt.getSource().equals(dfCustDate) && evt.getPropertyName().equals("selectedItem")) {
			customerDateChanged();
		}
	}
	
	/**
	 * Get the true tab index for the given table type.
	 * @param tableType one of TABLE_TYPE_DATE, TABLE_TYPE_ROUTE, TABLE_TYPE_CUSTOMER
	 * @return the appropriate tab index
	 */
	private int getTabIndex(int tableType) {
		// Positions follow the built tabs. Example: both settings on gives 0, 1, 2; route scanning
		// only gives -1, 0, 1; extended only gives 0, -1, 1; neither gives -1, -1, 0.
		switch (tableType) {
		case TABLE_TYPE_DATE:
			if(scansAndCountsExtendedSysSetting == 1) {
				return 0;
			}
			return -1;
		case TABLE_TYPE_ROUTE:
			if(isScanByRoute) {
				if(scansAndCountsExtendedSysSetting == 1) {
					return 1;
				}
				return 0;
			}
			return -1;
		case TABLE_TYPE_CUSTOMER:
			if(scansAndCountsExtendedSysSetting == 1) {
				if(isScanByRoute) {
					return 2;
				}
				return 1;
			}
			if(isScanByRoute) {
				return 1;
			}
			return 0;
			
		default:
			assert false;
			return 0;
		}
	}

	protected void actionShowTab(int tableType) {
		// Selecting a different tab fires the tabbed pane's change listener and so runs
		// tabChanged; when tabChanged calls this for the tab already shown, no further change
		// fires.
		mainPanel.setSelectedIndex(getTabIndex(tableType));
		switch (tableType) {
		
		// The shortcut of the shown tab is removed and the others are bound, so pressing the
		// current tab's key does nothing; keys act on release.
		case TABLE_TYPE_DATE: {//route/date
			//remove F12
			getInputMap(WHEN_IN_FOCUSED_WINDOW).remove(KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0, true));
			getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0, true), "showRouteTab");
			getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0, true), "showCustomerTab");
			break;
		}
		case TABLE_TYPE_ROUTE:{//route
			getInputMap(WHEN_IN_FOCUSED_WINDOW).remove(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0, true));
			getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0, true), "showCustomerTab");
			getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0, true), "showRouteByDateTab");
			break;
		}
		case TABLE_TYPE_CUSTOMER:{//customer
			getInputMap(WHEN_IN_FOCUSED_WINDOW).remove(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0, true));
			getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0, true), "showRouteTab");
			getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0, true), "showRouteByDateTab");
			break;
		}
		default:
			assert false;
		}
	}

	

	/**
	 * resets all fields, tables and user-information
	 */
	public void clearAllFieldsCustomer() {	
		// Empties the customer tab; the route field is cleared with its normal background, not
		// red.
		txtPrimaryID.setText(null);
		srfCustomer.setPersistentObject(null);
		refreshCustomerOnDeliveryDateField();
		cmbDeliveryPoint.removeAllItems();
		clearRouteOnCustomerTab(false);//do not put red at this moment
		scansAndCountsTable_Cust.getTableModel().removeAllRows();
		productScansAndCountsTable.getTableModel().removeAllRows();
		txtPrimaryID.setText(null);
		productScansAndCountsTable.getBtnOutscanPool().setEnabled(false);
	}
		
	/**
	 * reset the route field. The background is set to red.
	 */
	private void clearRouteOnCustomerTab() {
		// The no-argument form always marks the cleared route in red.
		clearRouteOnCustomerTab(true);
	}
	
	/**
	 * 
	 * reset the route field.
	 * @param useRedColor true - the background is set to RED; 
	 *                    false - it keeps the default background
	 */
	private void clearRouteOnCustomerTab(boolean useRedColor) {
		// The background only changes with route scanning, but the valid-route flag and the
		// toolbar are updated in every case.
		if(isScanByRoute) {
			txtCustRoute.clearField();
			txtCustRoute.setBackground(useRedColor ? ABSStyleProperties.NEW_RED_COLOR : savColor);
		}
		hasValidRouteSetOnCustomerTab = false;
		scansAndCountsTable_Cust.refreshToolbar();
	}

	/**
	 * Redisplay the route from customer tab.
	 * @param routeNumber The selected route number.
	 * @param routeDescription The selected route description.
	 * @param hasActiveStopInRsc true - there is an active route stop in a Route Scheduling Card, false - otherwise
	 */
	private void redisplayRouteOnCustomerTab(long routeNumber, String routeDescription, boolean hasActiveStopInRsc) {
		// Without an active stop the route is cleared in red. Otherwise it is shown in green, or
		// orange when the customer tab date is today, and delivery notes become possible.
		if(!hasActiveStopInRsc) {
			clearRouteOnCustomerTab(true);
			return;
		}
		
		Color color = ABSStyleProperties.NEW_GREEN_COLOR;
		if (ABSUtil.compareSQLDates(today, getDateFromCustomerTab()) == 0) {
			color = Color.ORANGE;
		}
		if(isScanByRoute) {
			txtCustRoute.setText("" + routeNumber, routeDescription);
			txtCustRoute.setBackground(color);
		}
		hasValidRouteSetOnCustomerTab = true;
		scansAndCountsTable_Cust.refreshToolbar();
	}
	
	/**
	 * Header defaults first, then saved selections may override them; finally every date field
	 * that exists is set to today, so the shared default date ends at today.
	 */
	public void clearAllFields() {
		super.clearAllFields();
		headerControlDefaults();
		
		if(!loadSelections()) {
    	}
		if(dfDate != null) {
			dfDate.setDate(today);
			setDefaultRouteDate(today);
		}
		if(dfRouteDate != null) {
			dfRouteDate.setDate(today);
			setDefaultRouteDate(today);
		}
		if(dfCustDate != null) {
			dfCustDate.setDate(today);
			setDefaultRouteDate(today);
		}
	}
	
	/**
	 * Enabled or disablede the delivery point selector
     * @param enabled true - enable, false - disable
	 */
	private void setDeliveryPointSelectionEnabled(boolean enabled) {
		// The checkbox always ends up as the inverse of the enabled state, and disabling also
		// clears the selection.
		cmbDeliveryPoint.setEnabled(enabled);
		cbShowAllDeliveryPoints.setSelected(!enabled);
		if(!enabled) {
			cmbDeliveryPoint.setSelectedItem(null);
		}
		// if enabled - reset the delivery points from combobox
		if(enabled) {
			// do not reset value when the customer has no selected item
			if(srfCustomer.getSelectedCustomer() == null) {
                return;
            }else if(srfCustomer.getSelectedCustomer()== null) {
			    return;
            }else if(cmbDeliveryPoint.getCustomerID() != srfCustomer.getSelectedCustomer().getID()) {
			    cmbDeliveryPoint.refresh(srfCustomer.getSelectedCustomer().getID());
			    //if the customer has only one delivery point select that one
			    if(cmbDeliveryPoint.getItemCount() == 1) {
			    	cbShowAllDeliveryPoints.setSelected(true);
			    	cmbDeliveryPoint.setEnabled(false);
			    }
			    else {
			    	//select the first
					cmbDeliveryPoint.setSelectedIndex(0);
			    }
			}
			else {
			    //just select the first one
				cmbDeliveryPoint.setSelectedIndex(0);
			}
		}
	}

	private String  getSaveSelFileName(){
		// The config folder path and the fixed file name are joined as they are.
		return MainFrame.getFolders().getUserConfigFolder() + complenenessCheckScansAndCountsFileName;
	}
	/**
	 * Restores the default selections from the file
	 * 
	 **/
	public void restoreDefaultSelections() {
		loadSelections();
	}
	

	/**
	 * Saves the default selections to the file
	 **/
	public void saveDefaultSelections() {
		saveSelections();
	}

	/**
	 * Returns false when the file is missing or unreadable, leaving the header defaults in place;
	 * otherwise restores units, departments, tab and divider, and returns true.
	 */
	private boolean loadSelections() {
		File f = new File(getSaveSelFileName());
		boolean exists = f.isFile() && f.exists();
		if(!exists) {
			return false;
		}
		
		Properties props = new Properties();
		FileInputStream fio = null;
		try {
			fio = new FileInputStream(getSaveSelFileName());
			props.load(fio);
		} catch (Exception e) {
			return false;
		}
		finally {
			try{
				if(fio != null) {
					fio.close();
				}
				fio = null;
			}
			catch (IOException e) {
			}
		}
		
		long id  = -1;
		id = cmbBusinessUnit.getSelectedItem() != null ? ((BusinessUnit)cmbBusinessUnit.getSelectedItem()).getID() : -1;
			
		// The processing unit is restored only with internal calculation; otherwise the combo
		// stays on the current unit.
		if(hasInternalCalc) {
			cmbBusinessUnit.setSelectedItem(new BusinessUnit(readLongProperty(props, PROP_NAME_BUSINESSUNIT, id)));
		}
		
		// Called unconditionally, so the customer filter, routes and unique id configurations
		// follow the processing unit even when it was not restored.
		processingBusinessUnitChanged();
		
		
		id = cmbPlantDepartment.getSelectedItem() != null ? ((PlantDepartment) cmbPlantDepartment.getSelectedItem()).getID() : -1;
		
		id = readLongProperty(props, PROP_NAME_PACKING_DEPARTMENT, id);
		
		// -999 is the stored marker for ALL departments, as written by saveSelections.
		if (id == -999L) {
			cmbPlantDepartment.selectALLPlantDepartment();
		}
		else {
			cmbPlantDepartment.setSelectedItem(new PlantDepartment(id));
		}	

		// Without internal calculation the workstation settings replace what was just read from
		// the file.
		if(!hasInternalCalc) {
			// for systems without internal calculation,
			// the settings from the workstation overrule the selections
			if(ABSSettings.getWorkstationSettings().getDelNoteAllPlantDepartments() == 1){
				cmbPlantDepartment.selectALLPlantDepartment();
				cmbPlantDepartment.setEnabled(true);
			}
			else {
				cmbPlantDepartment.setSelectedItem(ABSSettings.getWorkstationSettings().getPlantDepartment());
				cmbPlantDepartment.setEnabled(false);
			}
		}
		
		if(hasInternalCalc) {
			id = cmbBusinessUnitInternal.getSelectedItem() != null ? ((BusinessUnit)cmbBusinessUnitInternal.getSelectedItem()).getID() : -1;
			cmbBusinessUnitInternal.setSelectedItem(new BusinessUnit(readLongProperty(props, PROP_NAME_BUSINESSUNIT_INTERNAL, id)));
			internalBusinessUnitChanged();
			
			
			id = cmbPlantDepartmentInternal.getSelectedItem() != null ? ((PlantDepartment)cmbPlantDepartmentInternal.getSelectedItem()).getID() : -1;
			// A missing internal department falls back to ALL, and ALL is applied only while the
			// combo is enabled.
			id = readLongProperty(props, PROP_NAME_PACKING_DEPARTMENT_INTERNAL, -999L);
			if(id == -999L) {
				if(cmbPlantDepartmentInternal.isEnabled()) {
					cmbPlantDepartmentInternal.selectALLPlantDepartment();
				}
			}
			else {
				cmbPlantDepartmentInternal.setSelectedItem(new PlantDepartment(id));
			}
		}
			
		int savedTabIndex = readIntProperty(props, PROP_NAME_TAB_INDEX, getDefaultTabIndex(scansAndCountsExtendedSysSetting, isScanByRoute));
		// The saved tab is applied only when it exists among the built tabs; selecting it fires
		// tabChanged.
		if(savedTabIndex >= 0 && mainPanel.getTabCount() > savedTabIndex) {
			mainPanel.setSelectedIndex(savedTabIndex);
		}
		splitPane.setDividerLocation(readIntProperty(props, PROP_NAME_SPLITPANE_DIVIDER_LOCATION, INIT_SPLIT_SIZE));

		return true;
	}

	/**
	 * Example: extended setting on gives 0, the routes-per-date tab; route scanning only gives 0,
	 * the route tab; neither gives 1, beyond the empty tabbed pane, so no tab is selected.
	 */
	private int getDefaultTabIndex(int scansAndCountsExtendedSysSetting, boolean scanByRouteSysSetting) {
		if(scansAndCountsExtendedSysSetting == 1) {
			return 0;
		}
		return scanByRouteSysSetting ? 0 : 1;
	}

	/**
	 * Blank or unparsable values give the default; the value is not trimmed before parsing.
	 * Example: " 12 " passes the blank check but fails parsing and returns the default.
	 */
	private long readLongProperty(Properties props, String propertyName, long defaultValue) {
		String val = props.getProperty(propertyName);
		if(val == null || "".equalsIgnoreCase(val.trim())) {
			return defaultValue;
		}
		long lVal = defaultValue;
		try {
			lVal = Long.parseLong(val);
		}
		catch(Exception e) {
			lVal = defaultValue;
		}
		return lVal;
	}
	
	/**
	 * Same rules as readLongProperty but for int values.
	 */
	private int readIntProperty(Properties props, String propertyName, int defaultValue) {
		String val = props.getProperty(propertyName);
		if(val == null || "".equalsIgnoreCase(val.trim())) {
			return defaultValue;
		}
		int lVal = defaultValue;
		try {
			lVal = Integer.parseInt(val);
		}
		catch(Exception e) {
			lVal = defaultValue;
		}
		return lVal;
	}
	/**
	 * Saves the default selection to the file
	 *
	 **/

	private void saveSelections(){
		// Unselected combos are stored as -1 and ALL departments as -999, matching what
		// loadSelections expects.
		java.util.Properties props = new java.util.Properties();
		long id = -1;

		id = cmbBusinessUnit.getSelectedItem() == null ? -1 : ((BusinessUnit)cmbBusinessUnit.getSelectedItem()).getID();
		props.setProperty(PROP_NAME_BUSINESSUNIT, String.valueOf(id));
		if(cmbPlantDepartment.isALLSelected()) {
			id = -999L;
		}
		else {
			id = cmbPlantDepartment.getSelectedItem() == null ? -1 : ((PlantDepartment)cmbPlantDepartment.getSelectedItem()).getID();
		}
		props.setProperty(PROP_NAME_PACKING_DEPARTMENT, String.valueOf(id));
		if(hasInternalCalc) {
			id = cmbBusinessUnitInternal.getSelectedItem() == null ? -1 : ((BusinessUnit)cmbBusinessUnitInternal.getSelectedItem()).getID();
			props.setProperty(PROP_NAME_BUSINESSUNIT_INTERNAL, String.valueOf(id));
			
			if(cmbPlantDepartmentInternal.isALLSelected()) {
				id = -999L;
			}
			else {
				id = cmbPlantDepartmentInternal.getSelectedItem() == null ? -1 : ((PlantDepartment)cmbPlantDepartmentInternal.getSelectedItem()).getID();
			}
			props.setProperty(PROP_NAME_PACKING_DEPARTMENT_INTERNAL, String.valueOf(id));
		}
		props.setProperty(PROP_NAME_TAB_INDEX, String.valueOf(mainPanel.getSelectedIndex()));
		props.setProperty(PROP_NAME_SPLITPANE_DIVIDER_LOCATION, String.valueOf(splitPane.getDividerLocation()));
		
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(getSaveSelFileName());
			// The file comment carries the save time; write failures are only printed.
			props.store(fos, "" + new Timestamp(System.currentTimeMillis()));
		} catch (Exception e){
			e.printStackTrace();
		}
		finally {
			try {
				if(fos != null) {
					fos.close();
				}
				fos = null;
			}
			catch (IOException e) {
			}
		}
		
	}
	
	/**
	 * Validate the mandatory requirements for the header controls.
	 */
	private boolean hasHeadersControlsFilled() {
		// Both processing selections are required, and with internal calculation both internal
		// ones too.
		if(cmbBusinessUnit.getSelectedItem() == null || cmbPlantDepartment.getSelectedItem() == null) {
			return false;
		}
		if(hasInternalCalc && (cmbBusinessUnitInternal.getSelectedItem() == null || cmbPlantDepartmentInternal.getSelectedItem() == null)) {
			return false;
		}
		return true;
	}
	/**
	 * Set the default values for the business unit and plant department controls.
	 */
	private void headerControlDefaults() {
		// With internal calculation the processing unit can be chosen and its department is fixed
		// to ALL and disabled; otherwise the unit is fixed to the current one and the department
		// comes from the workstation settings.
		if(hasInternalCalc) {
			cmbBusinessUnit.setEnabled(true);
			cmbBusinessUnit.refresh();
			cmbBusinessUnit.setSelectedItem(ABSSettings.getCurrentBusinessUnit());
		}
		else {
			cmbBusinessUnit.refreshExtraObjectAndSelect(ABSSettings.getCurrentBusinessUnit());
			cmbBusinessUnit.setEnabled(false);
		}
		
		// Filters, routes and unique id configurations follow the processing unit chosen above.
		processingBusinessUnitChanged();
		
		
		cmbPlantDepartment.refreshForPlant(ABSSettings.getCurrentBusinessUnit().getPlant().getID(), true);
		if(hasInternalCalc) {
			cmbPlantDepartment.selectALLPlantDepartment();
			cmbPlantDepartment.setEnabled(false);
		}
		else {
			// if there is no internal calculation it means that the settings from WS have higher priority that the .properties file
			if(ABSSettings.getWorkstationSettings().getDelNoteAllPlantDepartments() == 1){
				cmbPlantDepartment.selectALLPlantDepartment();
				cmbPlantDepartment.setEnabled(true);
			}
			else {
				cmbPlantDepartment.setSelectedItem(ABSSettings.getWorkstationSettings().getPlantDepartment());
				cmbPlantDepartment.setEnabled(false);
			}
		}
		
		if(hasInternalCalc) {
			// The internal unit list comes from the units of the system user; the current unit is
			// preselected.
			cmbBusinessUnitInternal.populateWithBusinessUnitsPerSystemUser();
			cmbBusinessUnitInternal.setSelectedItem(ABSSettings.getCurrentBusinessUnit());
			internalBusinessUnitChanged();
			long buId = cmbBusinessUnitInternal.getSelectedItem() == null ? -1 : ((BusinessUnit)cmbBusinessUnitInternal.getSelectedItem()).getID();
			// The local department is fixed only when the internal unit is the workstation's unit
			// and the workstation does not use all departments; otherwise ALL is selected and the
			// combo stays open.
			if(buId == ABSSettings.getWorkstationSettings().getBusinessUnit().getID() && ABSSettings.getWorkstationSettings().getDelNoteAllPlantDepartments() == 0){//select local department
				cmbPlantDepartmentInternal.setSelectedItem(ABSSettings.getWorkstationSettings().getPlantDepartment());
				cmbPlantDepartmentInternal.setEnabled(false);
			}
			else {
				cmbPlantDepartmentInternal.selectALLPlantDepartment();
				cmbPlantDepartmentInternal.setEnabled(true);
			}
		}
	}
	
	/**
	 * Refresh the internal plant department
	 */
	private void refreshInternalPlantDepartment() {
		// Refills the internal departments for the internal unit's plant; -1 is used as plant id
		// when no unit is selected.
		if(cmbPlantDepartmentInternal == null) {
			return;
		}
		// Read before the refill, so an ALL selection survives the refresh.
		boolean wasAll =  cmbPlantDepartmentInternal.isALLSelected();
		long plantId = cmbBusinessUnitInternal.getSelectedItem() == null ? -1 : ((BusinessUnit)cmbBusinessUnitInternal.getSelectedItem()).getPlant().getID();
		cmbPlantDepartmentInternal.refreshForPlant(plantId, true);
		long buId = cmbBusinessUnitInternal.getSelectedItem() == null ? -1 : ((BusinessUnit)cmbBusinessUnitInternal.getSelectedItem()).getID();
		if(buId == ABSSettings.getWorkstationSettings().getBusinessUnit().getID() && ABSSettings.getWorkstationSettings().getDelNoteAllPlantDepartments() == 0) {//select local department
			cmbPlantDepartmentInternal.setSelectedItem(ABSSettings.getWorkstationSettings().getPlantDepartment());
			cmbPlantDepartmentInternal.setEnabled(false);	
		}
		else {
			// ALL is chosen again when it was selected before or when the combo had been locked to
			// the local department.
			if(wasAll || !cmbPlantDepartmentInternal.isEnabled()) {
				cmbPlantDepartmentInternal.selectALLPlantDepartment();
			}
			cmbPlantDepartmentInternal.setEnabled(true);
		}
	}
	
	/**
	 * Return the distribution point selected in the table panel from the customer tab.
	 * @return The appropriate data or null.
	 */
	public DistributionPoint getSelectedDistributionPoint() {
		// Null when the customer table was not built.
		return scansAndCountsTable_Cust == null ? null : scansAndCountsTable_Cust.getSelectedDistributionPoint();
	}
	
	/**
	 * Returns the currently selected and accepted customer
	 */
	public Customer getSelectedCustomer() {
		return srfCustomer == null ? null : srfCustomer.getSelectedCustomer();
	}

	/**
	 * Add all key listeners for all controls.
	 */
	public void addKeyListeners() {
		// Shortcuts are bound only when there are tabs: F12 for routes per date, F2 for route, F3
		// for customer, each acting on key release.
		if(scansAndCountsExtendedSysSetting == 1  || isScanByRoute) {
			///Tab: Routes Per Date
			if(scansAndCountsExtendedSysSetting == 1) {
				
				getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0, true),	"showRouteByDateTab");
				getActionMap().put("showRouteByDateTab", new AbstractAction() {

					public void actionPerformed(ActionEvent ae) {
						actionShowTab(TABLE_TYPE_DATE);
					}
				});
			}
			//Tab: Route
			if(isScanByRoute) {
				getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0, true),	"showRouteTab");
				getActionMap().put("showRouteTab", new AbstractAction() {

					public void actionPerformed(ActionEvent ae) {
						actionShowTab(TABLE_TYPE_ROUTE);
					}
				});
			}
			//Tab: Customer
			getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0, true),	"showCustomerTab");
			getActionMap().put("showCustomerTab", new AbstractAction() {
				public void actionPerformed(ActionEvent ae) {
					actionShowTab(TABLE_TYPE_CUSTOMER);
				}
			});
		}
	}
	
	/**
	 * Show the error message and mark the top panel with the error color.
	 * @param errorMessage
	 */
	private void displayErrorMessage(String errorMessage) {
		// The timer starts before the modal dialog, so the error color is removed after the delay
		// even while the dialog is still open.
		timer.start();
		topPanel.setBackground(ABSScanSettings.COLOR_ERROR);
		JOptionPane.showMessageDialog(this, errorMessage,
				res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
	}
	
	public JPanel getCOMDevicesPanel(){
		return txtPrimaryID.getCOMDevicesPanel();
	}
	
	public void showCOMDevicesPanel(boolean visible){
		txtPrimaryID.showCOMDevicesPanel(visible);
	}
	/**
	 * Set all the fields with data returned from server or reset them.
	 * @param po the DTOUniqueItemInfoForScansAndCounts or null
	 */
	private void setUniqueItemInfo(PersistentObject po) {
		
		// Null clears the date and, with route scanning, the route without red; otherwise the
		// screen is filled from the scanned item's DTO.
		if(po == null) {
			dfCustDate.clearField();
			if(isScanByRoute) {
				clearRouteOnCustomerTab(false);//do not put red at this mpoment
			}
		}
		else {
			DTOUniqueItemInfoForScansAndCounts dto = (DTOUniqueItemInfoForScansAndCounts)po;
			if(isScanByRoute) {
				// A positive route id becomes the default route; otherwise the default route is
				// cleared and the route field marked red.
				if(dto.getRouteId() > 0) {
					Route r = new Route(dto.getRouteId());
					r.setRouteNumber((int) dto.getRouteNumber());
					r.setDescription(dto.getRouteDescription());
					setDefaultRoute(r);
					redisplayRouteOnCustomerTab(dto.getRouteNumber(), dto.getRouteDescription(), dto.isExistsActiveStopInRsc());
				}
				else {
					setDefaultRoute(null);
					clearRouteOnCustomerTab();
				}
			}
			Customer cust = null;
			if(dto.getCustomerId() > 0) {
				cust = new Customer(dto.getCustomerId());
				cust.setNumber(dto.getCustomerNumber());
				cust.setName(dto.getCustomerName());
				// Set before the customer is shown, so if the search field then fires its action,
				// CustomerActionListener sees no customer change and skips its reload.
				prevCustomerID = dto.getCustomerId();
			}
			srfCustomer.setPersistentObject(cust);
			refreshCustomerOnDeliveryDateField();
			
			if(dto.getDeliveryPointId() > 0) {
				cbShowAllDeliveryPoints.setSelected(false);
			}
			else {
				cbShowAllDeliveryPoints.setSelected(true);
			}
			boolean prevDontPopulate = doNotPopulate;
			// Suppression keeps the delivery point and date changes from triggering lookups or
			// repopulates; the grid is then filled once explicitly.
			doNotPopulate = true;
			cbShowAllDeliveryPoints.setSelected(false);
			setDeliveryPointSelectionEnabled(!cbShowAllDeliveryPoints.isSelected());
			cmbDeliveryPoint.setSelectedItem(new DeliveryPoint(dto.getDeliveryPointId()));
			cbShowAllDeliveryPoints.setSelected(false);
			cmbDeliveryPoint.setEnabled(true);
			setDefaultRouteDate(dto.getRouteDate());
			dfCustDate.setDate(defaultRouteDate);
			doNotPopulate = prevDontPopulate;
			populateCustomerGrid();
			// Selection happens after the populate, since it searches the freshly loaded rows.
			selectDistributionPoint(dto.getDistributionPointId());
		}
	}
	
	/**
	 * Select the row of the given distribution point in the customer table.
	 * @param dipId
	 */
	private void selectDistributionPoint(long dipId) {
		// A non-positive id or an empty table leaves the selection unchanged; otherwise the first
		// row with that distribution point is selected.
		if(dipId <= 0) {
			return;
		}
		IABSTableModel tableModel = scansAndCountsTable_Cust.getTableModel();
		if(tableModel.getRowCount() == 0) {
			return;
		}
	
		ScanAndCount scanAndCount = null;
		for(int modelRow = 0; modelRow < tableModel.getRowCount(); modelRow++) {
			scanAndCount = (ScanAndCount)tableModel.getObjectAt(modelRow);
			if(scanAndCount == null || scanAndCount.getDistributionPoint() == null) {
				continue;
			}
			if(dipId == scanAndCount.getDistributionPoint().getID()) {
				int viewRow = scansAndCountsTable_Cust.getTable().convertModelRowToViewRow(modelRow);
				scansAndCountsTable_Cust.getTable().setRowSelectionInterval(viewRow, viewRow);
				return;
			}
		}
		
	}
	/**
	 * An inner class for creating listens for scan software.
	 *
	 */

	private class MyScanListener implements IScanListener
	{
		/** 
		 * @see obvatia.scan.IScanListener#scanPerformed(obvatia.scan.ScanEvent)
		 */
		public void scanPerformed(ScanEvent event) {		
			// Every scan goes through actionScanPerformed, which moves the work to the event
			// dispatch thread.
			actionScanPerformed(event);
		}
	}

	
	private void actionScanPerformed(final ScanEvent event) {
		// Scans may arrive on another thread; then the event values are copied into finals and
		// invokeAndWait blocks that thread until the screen has handled the scan.
		if(SwingUtilities.isEventDispatchThread()){
			actionScanPerformed(event.isScanOk(), event.getIDCode(), event.getErrorMessage());
		}
		else {
			final boolean isScanOk = event.isScanOk(); final String idCode = event.getIDCode(); final String errorMessage = event.getErrorMessage();
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						actionScanPerformed(isScanOk, idCode, errorMessage);
					}
				});
			}
			catch (InterruptedException e2) {}
			catch (InvocationTargetException e3) {}
		}
	}
	
	/**
	 * Actions when scan was performed. 
	 * The IDCode is used to retrieve data from the server
	 * 
	 * @param isScanOk
	 * @param IDCode
	 * @param errorMessage
	 */
	private void actionScanPerformed(boolean isScanOk, String IDCode, String errorMessage) 
	{
		try {
			// The field is locked while the server is asked; the finally block unlocks it, selects
			// its text and takes focus back for the next scan.
			txtPrimaryID.setEditable(false);
   			if(isScanOk)
   			{
   				String idCode = IDCode;
   				try
   				{
   					long procBuId = -1;
   					if(cmbBusinessUnit.getSelectedItem() != null) {
   						procBuId = ((BusinessUnit)cmbBusinessUnit.getSelectedItem()).getID();
   					}
   					long internalBuId = -1;
   					if(hasInternalCalc && cmbBusinessUnitInternal.getSelectedItem() != null) {
   						internalBuId = ((BusinessUnit)cmbBusinessUnitInternal.getSelectedItem()).getID();
   					}
   					// -1 is sent for a unit that is not selected, or for the internal unit without
   					// internal calculation.
   					PersistentObject po = ProxyAppServer.getInstance().getScanMgr().getUniqueItemInforForScansAndCounts(idCode, procBuId, internalBuId);
   					if(po == null)
   					{
   						displayErrorMessage(res.getString("lblPrimaryID_Text") + " " + idCode + " " + res.getString("msgnot_found"));
   						setUniqueItemInfo(null);
   					}
   					else {
   						// A non-empty message from the server is shown as a warning, but the scan
   						// is still handled as found.
   						if ((((DTOUniqueItemInfoForScansAndCounts)po).getMessage() != null) && !((DTOUniqueItemInfoForScansAndCounts)po).getMessage().isEmpty()) {
   							JOptionPane.showMessageDialog(this, ((DTOUniqueItemInfoForScansAndCounts)po).getMessage(), res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
   	               		}
   						
   						timer.start();
   						// The OK color stays until the timer fires.
   						topPanel.setBackground(ABSScanSettings.COLOR_OK);
   						setUniqueItemInfo(po);
 	               }
   				}
   				catch(Exception e)
   				{
   					// After a failure the fields are reset, the message is shown, and the whole
   					// customer area is cleared.
   					setUniqueItemInfo(null);
   					ExceptionHandler.handleWithLogOnly(e, "");
   					displayErrorMessage(e.getMessage());
   					clearAllFieldsCustomer();
   				}
   			}
   			else
   			{//scan failed
   				displayErrorMessage(errorMessage);
   				setUniqueItemInfo(null);
   			}
		}
		finally {
			txtPrimaryID.setEditable(true);
			txtPrimaryID.selectAll();
			txtPrimaryID.requestFocus();
		}
	}


	/**
	 * Close communication ports.
	 */
	public void closeCommPorts() {
    	// Called when leaving the customer tab and from actionDestroy.
    	txtPrimaryID.closeComPorts();
    }
	
	/**
	 * Open comm ports only if currently selected for is the one for customer.
	 */
	public void openCommPortsIfCustomerTab() {
		// Also opens the ports when no tab is selected, as in the layout without tabs, where the
		// customer panel is the only one.
		int idx = mainPanel.getSelectedIndex();
		int  tab2 = getTabIndex(TABLE_TYPE_CUSTOMER);
		if(tab2 == idx || idx < 0) {
			openCommPorts();
		}
	}
	
	/**
	 * Open com ports
	 */
	private void openCommPorts() {
		idxOpen++;
      	try {
      		txtPrimaryID.openComPorts();
      	}
      	catch (Exception e) {
   			// Failing to open the ports shows a dialog; the screen stays usable without scanning.
   			ExceptionHandler.handleWithDialog(e, res.getString("msgCannot_open_comports_"));
      	}
    }
	
	
	/**
	 * Undoes what initialize_Customer set up, destroys each table that was built, and calls the
	 * superclass last.
	 */
	public void actionDestroy(){
		closeCommPorts();
		if(timer.isRunning()) {
			timer.stop();
		}
		topPanel.setBackground(savColor);
		txtPrimaryID.removeScanListener(myScanListener);
		ABSSettings.enableEnterOnOptionPane(true);
		
		if(scansAndCountsTable_RouteDate != null) {
			scansAndCountsTable_RouteDate.actionDestroy();
		}
		if(scansAndCountsTable_Route != null) {
			scansAndCountsTable_Route.actionDestroy();
		}
		if(scansAndCountsTable_Cust != null) {
			scansAndCountsTable_Cust.actionDestroy();
		}
		if(productScansAndCountsTable != null) {
			productScansAndCountsTable.actionDestroy();  
		}
		super.actionDestroy();
	}
	
	/**
	 * Returns the date from the 'Customer' tab.
	 * @return
	 */
	public Date getDateFromCustomerTab() {
		// Null when the customer date field is empty.
		return dfCustDate.getSQLDate();
	}
	
	
	/**
	 * The default route and route date are shared by all tabs; null is allowed and means none is
	 * set.
	 */
	public void setDefaultRoute(Route defaultRoute) {
		this.defaultRoute = defaultRoute;
	}

	public Route getDefaultRoute() {
		return defaultRoute;
	}

	public void setDefaultRouteDate(Date defaultRouteDate) {
		this.defaultRouteDate = defaultRouteDate;
	}

	public Date getDefaultRouteDate() {
		return defaultRouteDate;
	}
	
	/** 
	 * Check the requirments regarding the route(date and route) 
	 */
	private boolean isRouteSet() {
		// Without route scanning a route is never needed; otherwise only a route shown as active
		// on the customer tab counts.
		if(!isScanByRoute) {
			return true;
		}
		return hasValidRouteSetOnCustomerTab;
	}
	
	/**
	 * Listener for the route combobox.
	 */
	private class RouteActionListener implements ActionListener {
		/**
		 * Only the route part of the defaults changes here; the date part is updated by
		 * propertyChange.
		 */
		public void actionPerformed(ActionEvent e) {
			setDefaultsFromRouteGrid(false, true);
			populateRouteGrid();
		}
	}
	/**
	 * Listener for the customer search field.
	 */
	private class CustomerActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			
			Customer cust = srfCustomer == null && srfCustomer.getSelectedCustomer() == null 
				    ? null : srfCustomer.getSelectedCustomer();
			
			
			// With internal calculation, the customer must have activities for both the processing
			// and the internal unit; otherwise an error is shown and the customer tab is cleared.
			// If that check throws, the error is ignored and processing goes on.
			if(hasInternalCalc && cust != null) {
			      long businessUnitID =((BusinessUnit)cmbBusinessUnit.getSelectedItem()).getID();
			      long businessUnitInternalID = ((BusinessUnit)cmbBusinessUnitInternal.getSelectedItem()).getID();
			      
			      try {
			    	  boolean hasAcct = ProxyAppServer.getInstance().getCustomerMgr().hasCustomerActivitiesProcessedAndInternal(cust.getID(),businessUnitID,businessUnitInternalID);
			    	  if(!hasAcct) {
			    		  ABSResourceBundle resSrv = ABSResourceBundle.getBundle("ServerMessages_Res");
						  JOptionPane.showMessageDialog( JComplenenessCheckScansAndCountsForm.this.getParent(),
						    									resSrv.getString("msgNoCustomerActivities"),
				                         		                resSrv.getString("msgError"),
						                         		        JOptionPane.ERROR_MESSAGE);
						  clearAllFieldsCustomer();
	         			  prevCustomerID = -1;
						  return;
					    }	
			      }
			      catch (Exception ex) {
		    	  }
				  
			}
			
			// The heavy work runs only when the customer differs from the last one handled.
			if(cust != null && prevCustomerID != cust.getID()) {
				setDeliveryPointSelectionEnabled(prevCustomerID == -1 || prevCustomerID != cust.getID());
          	  
               	// With several delivery points, All is checked; with one or none, the first entry
               	// is selected.
               	if(cmbDeliveryPoint.getItemCount() > 1) {
              		cbShowAllDeliveryPoints.setSelected(true);
              		cmbDeliveryPoint.clearField();
              		cmbDeliveryPoint.setEnabled(false);
              	}
              	else {
              		cbShowAllDeliveryPoints.setSelected(false);
              		cmbDeliveryPoint.setEnabled(true);
              		cmbDeliveryPoint.setSelectedIndex(0);
              		
              	}
            	txtPrimaryID.setText(null);
                clearRouteOnCustomerTab(false);//do not put red at this mpoment
                
            	Date nextDelivDate = null;
            	long customerId = -1;
				long deliveryPointId  = -1;
            	 try {
            		customerId = cust.getID();
            		 // With internal calculation the next delivery date is looked up per delivery
            		 // point, using the same per-point cache as setNextDeliveryDate.
            		 if(hasInternalCalc) {
           					deliveryPointId = cmbDeliveryPoint.getSelectedItem() == null ? -1 : ((DeliveryPoint)cmbDeliveryPoint.getSelectedItem()).getID();
           					
           					DTORouteDeliveryDateInfo dto =  null;
           					if(deliveryPointId > 0) {
           						long plantId = cmbBusinessUnit.getSelectedItem()  != null ? ((BusinessUnit)cmbBusinessUnit.getSelectedItem()).getPlant().getID() : -1;
           						dto = nextDeliveryDatePerDeliveryPoint.get(deliveryPointId);
           						if(dto == null) {
           						
           							Date refDate = getReferenceDate(); 
           							dto  = ProxyAppServer.getInstance().getContractMgr().getNextDeliveryDateAndRouteStop(
           									ABSUtil.fromDateToLong(refDate),
           									plantId,
           									customerId,
           									2,
           									true,
           									deliveryPointId);
           							nextDeliveryDatePerDeliveryPoint.put(deliveryPointId, dto);
           						}
           					}
           					if(dto == null) {
           						fillNextDeliveryDate(null, null, -1, -1);
           					}
           					else {
           						fillNextDeliveryDate(dto.getDeliveryDate(), dto, customerId, deliveryPointId);
           					}
            		 }
            		 else { 
            			 // Without route scanning the next delivery date is fetched for all
            			 // delivery points and written straight into the date field.
            			 if(!isScanByRoute) {
            				 	deliveryPointId  = -1;//all delivery points
            					nextDelivDate = ABSUtil.fromLongToDate(ProxyAppServer.getInstance().getContractMgr().getNextDeliveryDate(
                  					ABSUtil.fromDateToLong(new Date(System.currentTimeMillis())),
                  					customerId,
                  					 -1,
                  					2,
                  					true,
                  					true,
                  					0));
                  
            					dfCustDate.setDate(nextDelivDate);
            				 }
            				 ArrayList<Route> routeInfo = null;
            				 // Routes for pending deliveries are looked up only with the extended
            				 // setting, for the routes-per-date tab's date; the first route
            				 // returned is shown.
            				 if(scansAndCountsExtendedSysSetting == 1) {
            					 routeInfo = ProxyAppServer.getInstance().getBillingMgr().getRoutesForPendingDeliveries(
            							 ABSUtil.fromDateToLong(dfDate.getSQLDate()), customerId, deliveryPointId);
            				 }
           					if(routeInfo == null || routeInfo.size() <= 0) {
           						clearRouteOnCustomerTab();
           					 }
           					 else {
           						Route r = routeInfo.get(0);
           						boolean activeStop = false;
           						 try {
           							long routeId = r == null ? -1 : r.getID();
           							Date date =dfCustDate.getSQLDate();
           							 if(routeId > 0 && date != null) {
           								 activeStop = ProxyAppServer.getInstance().getScanMgr().existsActiveStopInRsc(routeId, ABSUtil.fromDateToLong(date), customerId, deliveryPointId);
           							 }
           						 }
           						 catch (Exception e1) {
           							 ExceptionHandler.handleWithLogOnly(e1, "");
           						 }
				                 redisplayRouteOnCustomerTab(r.getRouteNumber(), r.getDescription(), activeStop);
           					 }
           					// The shared default date follows the customer date field after this
           					// lookup.
           					setDefaultRouteDate(dfCustDate.getSQLDate());
            		 }
            		 
            	 }
            	 catch (Exception ex) {
            		// avoid showing the same exception
        			if(prevCustomerId != customerId || prevDelievryPointd != deliveryPointId) {
        				prevCustomerId = customerId;
        				prevDelievryPointd = deliveryPointId;
        				ExceptionHandler.handleWithDialog(ex, res.getString("Next_garment_delivery"));
        			}
            	 }	
              	// The grid is repopulated after a customer change even when the lookups above
              	// failed.
              	populateCustomerGrid();
            }
            if(cust == null) {
            	clearAllFieldsCustomer();
            }
            refreshCustomerOnDeliveryDateField();
            // Remembered so the next event for the same customer skips the reload.
            prevCustomerID = cust == null ? -1 : cust.getID();
		}
	}
	
	/** 
	 * Pass the selected customer to the delivery date field on the customer tab.
	 */
	private void refreshCustomerOnDeliveryDateField() {
		// The date field gets -1 when no customer is selected.
		Customer cust = srfCustomer.getSelectedCustomer(); 
		if(cust == null) {
			dfCustDate.setCustomerID(-1);
		}
		else {
			dfCustDate.setCustomerID(cust.getID());
		}
		
	}
	
	/**
	 * 
	 * Timer action listener: restores the background of the top panel.
	 *
	 */
	private class MyTimerActionListener implements ActionListener {
		/**
		 * The timer is stopped on its first tick, so each start restores the background exactly
		 * once.
		 */
		public void actionPerformed(ActionEvent e) {
	        if (e.getSource() == timer) {
	        	if(timer.isRunning()) {
	        		timer.stop();
  	            }
	        	topPanel.setBackground(savColor);
	        }
	    }
	}

}
