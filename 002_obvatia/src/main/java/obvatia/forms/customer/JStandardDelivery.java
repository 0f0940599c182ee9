/*
 * Shows and edits one StandardDelivery record for a consumption point of a customer. The form has
 * a header of customer, department and address details and a tabbed pane holding the line, minimum
 * stock, rental quantity and visit tables, plus optional pending-delivery and containers-per-stop
 * tabs. jbInit builds everything through initialize and the createPanel methods. setCustomer must
 * run before a record is mapped, because load, mapObjectToScreen and the tab titles all read the
 * customer field. mapObjectToScreen fills the screen, populateOnFocus refreshes whichever tab
 * becomes visible, mapScreenToObject copies the widgets back, and store or create send the record
 * to the contract manager through ProxyAppServer. Settings, modules and the database code decide
 * which widgets and tabs exist, and the prev*_id fields let server lookups repeat only when the
 * shown customer, department or point changes.
 */
package obvatia.forms.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.ContractsPerCustomer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.WeighingCategory;
import obvatia.forms.plant.PlantDepartmentComboBox;
import obvatia.forms.product.WeighingCategoryComboBox;
import obvatia.models.POCodeMLDescriptionTableModel;
import obvatia.models.customer.StandardDeliveryHistoryTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayDate;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSSelectDeliveryDateField;
import obvatia.swing.JABSSpinField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.calendar.DateChangeEvent;
import obvatia.swing.calendar.DateChangeListener;
import obvatia.swing.table.ABSTableMap;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStyleProperties;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class JStandardDelivery extends JABSPresentationObject {

	// Localization stuff
	ABSResourceBundle res;

	private javax.swing.JLabel lblCustomer;
	/**
	 * Read-only display of customer number and name; the third setText argument is the customer's
	 * display-inactive flag.
	 */
	private JABSRedisplayField txtCustomer;

	private javax.swing.JLabel lblDepartment;
	private JABSRedisplayField txtDepartment;

	private javax.swing.JLabel lblLastPackingDate;
	/**
	 * Filled from the record's last packing date in mapObjectToScreen and never copied back in
	 * mapScreenToObject, so it is display only.
	 */
	private JABSRedisplayDate dfLastPackingDate;

	private javax.swing.JLabel lblDistributionPoint;
	private JABSRedisplayField txtDistributionPoint;

	// Member panel
	private javax.swing.JLabel lblMasterAccount;
	/**
	 * This and the other header fields up to dfNextVisitDate are created in initialize only when
	 * hasBDE is true and stay null otherwise, so every use of them sits inside a hasBDE check.
	 */
	private JABSRedisplayField txtMasterAccount;

	private javax.swing.JLabel lblAccountMgr;
	private JABSRedisplayField txtAccountMgr;

	private javax.swing.JLabel lblServiceEmployee;
	private JABSRedisplayField txtServiceEmployee;

	private javax.swing.JLabel lblDeliveryPoint;
	private JABSRedisplayField txtDeliveryPoint;

	private javax.swing.JLabel lblAddress;
	private JABSRedisplayField txtAddress;

	private javax.swing.JLabel lblZipCodeCity;
	private JABSRedisplayField txtZipCode;
	private JABSRedisplayField txtCity;

	private javax.swing.JLabel lblRentPeriod;
	private JABSRedisplayField txtRentPeriod;

	private javax.swing.JLabel lblInvoiceFrequency;
	private JABSRedisplayField txtInvoiceFrequency;

	private javax.swing.JLabel lblNextVisitDate;
	/**
	 * Shows the first delivery, visit or moved-in date computed by dfDate; checkStopStatus colours
	 * its background by the stop status for that date.
	 */
	private JABSRedisplayDate dfNextVisitDate;

	private javax.swing.JLabel lblTransportArticle;
	/**
	 * Reloaded for the current customer in setCustomer; in add mode for an allocation department
	 * it preselects the customer's default transport article.
	 */
	private TransportArticleComboBox cmbTransportArticle;

	private javax.swing.JLabel lblPlantDepartment;
	/**
	 * Either lists the current plant's departments and is editable, or holds only the record's
	 * department of another plant and is disabled, as decided at the end of mapObjectToScreen.
	 */
	private PlantDepartmentComboBox cmbPlantDepartment;

	/**
	 * Taken from the combo right after it is refreshed for the current plant in initialize;
	 * preselected when adding a record for an allocation department.
	 */
	private PlantDepartment defaultPlantDepartment;

	private javax.swing.JLabel lblNumberOfTransportArticles;
	/**
	 * Limited to 1..99 in initialize, which fits the byte cast applied in mapScreenToObject.
	 */
	private JABSSpinField spNumberOfTransportArticles;

	private javax.swing.JLabel lblTruckLoadPosition;
	/**
	 * Accepts at most six characters, as set in initialize.
	 */
	private JABSStringTextField txtTruckLoadPosition;

	private JABSCheckBox cbDeliverSterile;
	private JABSCheckBox cbCleanReturn;
	private JABSCheckBox cbPlannedData;
	/**
	 * Set by the checkbox listener and reset to false at each mapObjectToScreen, so store only
	 * reacts to clicks made after the record was shown.
	 */
	private boolean cbPlannedDataWasChanged;

	private javax.swing.JLabel lblRecalculate;
	private JABSCheckBox cbRecalculateMinStockQty;
	private JABSCheckBox cbRecalculateStdDeliveryQty;
	private javax.swing.JLabel lblConsumptionDays;
	/**
	 * Limited to 5..7; mapScreenToObject stores 5 when the field has no value.
	 */
	private JABSSpinField spConsumptionDays;

	private JABSCheckBox cbWeighingCategory;
	/**
	 * Only placed on the panel when isSHL or isANG; its enabled and not-null state follow
	 * cbWeighingCategory.
	 */
	private WeighingCategoryComboBox cmbWeighingCategory;

	private JABSCheckBox cbGeneratingZeroLines;
	private JLabel lblCorrectNextDelivery;
	private JABSCheckBox cbCorrectShortages;
	private JABSCheckBox cbCorrectOverDeliveries;
	private JABSCheckBox cbLinenReduction;

	// Date when planned delivery
	protected javax.swing.JLabel lblDate;
	/**
	 * dfPanel and dfDate are built in initialize when cplPendingDeliveries is set, otherwise
	 * lazily in mapObjectToScreen under hasBDE; dfDate supplies the first possible delivery date
	 * used across the form.
	 */
	protected JABSSelectDeliveryDateField dfPanel;
	protected JABSDateFieldDelivery dfDate;
	/**
	 * Redisplays dfDate's value next to it on the pending deliveries tab.
	 */
	protected JABSRedisplayDate txtDate;

	// Create the tabbed pane panel.
	private JTabbedPane tabbedPane;

	/**
	 * Set through setCustomer; load and most mapping steps dereference it without a null check.
	 */
	private Customer customer;

	/**
	 * Built in createPanelDeliveryStandards as a MyStandardDeliveryLineTable; its model is a
	 * StandardDeliveryHistoryTableModel wrapped in an ABSTableMap, and the code reaches it through
	 * getActualModel.
	 */
	private StandardDeliveryLineTable sdlTable;

	private MinStockLevelsTable mslTable;

	private RentalQuantitiesTable rqTable;

	private VisitsTable visitsTable;

	/**
	 * Created only when cplPendingDeliveries is set; other code checks that flag or null before
	 * touching it.
	 */
	private PendingDeliveriesTable pendingDeliveriesTable;

	/**
	 * Created only when isBDE or isBNL, and explicitly nulled otherwise, so every use checks for
	 * null.
	 */
	private ContainersPerStopTable containersPerStopTable;

	/**
	 * deliverSterile and cleanReturn hold the setting values that new records (mode 1) and
	 * allocation-department adds start from.
	 */
	private boolean deliverSterile = false; // value from settings
	private boolean cleanReturn = false; // value from settings

	/**
	 * When false the matching checkbox is disabled in mapObjectToScreen, whatever the access
	 * level.
	 */
	private boolean defDeliverSterile = false; // is setting used as default
												// value
	private boolean defCleanReturn = false; // is setting used as default value

	/**
	 * The customer's contract active on the current date, loaded in setCustomer under hasBDE; only
	 * its account manager is shown.
	 */
	private ContractsPerCustomer contractsPerCustomer = null;

	/**
	 * hasBDE comes from getDatabaseCode in initialize and isSHL and isANG from the same call in
	 * createPanelDeliveryStandards, while isBDE and isBNL below are compared against the company
	 * short name instead.
	 */
	private boolean hasBDE;
	private boolean isSHL;
	private boolean isANG;

	/**
	 * Static and overwritten by every new form, so getInstance returns the most recently
	 * constructed one.
	 */
	static JStandardDelivery instance;

	/**
	 * Boolean setting read in initialize; it gates the pending deliveries tab, the delivery date
	 * field and the route, stop and plant department fields.
	 */
	private boolean cplPendingDeliveries;

	private JLabel lblPlantDepartmentForPendingDeliveries;

	private JABSRedisplayField txtPlantDepartment;

	private JLabel lblRoute;

	private JABSRedisplayField txtRoute;

	private JLabel lblStop;

	private JABSRedisplayField txtStop;

	private boolean isBDE;

	private boolean isBNL;

	/**
	 * customerInactive and accessLevel are kept so MyStandardDeliveryLineTable can reapply them to
	 * its toolbar every time it populates.
	 */
	private boolean customerInactive = false;

	private int accessLevel;

	/**
	 * The three prev ids start at -1 so the first mapping always performs the lookups they guard;
	 * they are updated at the end of mapObjectToScreen.
	 */
	private long prevCustomer_id = -1;

	private long prevDepartemnt_id = -1;

	/**
	 * Holds the distribution point id, compared with getDistributionPoint().getID() when deciding
	 * whether to recheck the stop status.
	 */
	private long prevDeliveryPoint_id = -1;

	/**
	 * Starts true to match the freshly built layout, where all standard components are visible;
	 * showHideComponents returns early while the requested state equals it.
	 */
	private boolean lastVisible = true;

	/**
	 * Set from the record in mapObjectToScreen and read by isAllocationDepartment, which therefore
	 * reflects the last mapped record.
	 */
	private Department department = null;

	/**
	 * Set by callers through setCalldeFromDepartmentDashBoard; when true, store copies the line
	 * table data into the record before saving.
	 */
	private boolean calldeFromDepartmentDashBoard;

	private boolean hasWebPlannedData;

	private boolean hasAverageBasedStandards;

	private boolean hasAverageBasedNormStock;

	private boolean hasLinenSmoothener;

	/**
	 * These two flags are set by the recalculate checkbox listeners and combined with the
	 * unchecked state in store.
	 */
	protected boolean cbRecalcStdDelQtyWasChanged;

	protected boolean cbRecalcMinStockQtyWasChanged;

	/**
	 * Integer setting read in the constructor; only the value 1 shows and fills the combined
	 * transportation number.
	 */
	private int cplCombinedTransport;

	private JLabel lblCombinedTransportationNr;

	/**
	 * Number field created with arguments (2, 2) in initialize; an empty field maps to -999 in the
	 * record.
	 */
	private JABSNumberTextField txtCombinedTransportationNr;

	/**
	 * Reads the sterile, clean-return and combined transport settings, registers the tables as
	 * drag and drop children and publishes itself as the static instance.
	 */
	public JStandardDelivery() {
		try {
			// Any failure in these server calls is handed to ExceptionHandler and the fields keep
			// their false or 0 defaults.
			deliverSterile = ProxyAppServer.getInstance().getBooleanSettingValue("DEFAULTDELIVERSTERILE");
			defDeliverSterile = ProxyAppServer.getInstance().isSettingUsedAsDefault("DEFAULTDELIVERSTERILE");
			cleanReturn = ProxyAppServer.getInstance().getBooleanSettingValue("DEFAULTCLEANRETURN");
			defCleanReturn = ProxyAppServer.getInstance().isSettingUsedAsDefault("DEFAULTCLEANRETURN");
			cplCombinedTransport = ProxyAppServer.getInstance().getIntegerSettingValue("CPLCOMBINEDTRANSPORT");
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}

		// Cached here and replaced by setCustomerInactive; MyStandardDeliveryLineTable reads this
		// copy.
		this.accessLevel = this.getAccessLevel();
		// drag and drop (link to current object)
		super.addChildObject(sdlTable);
		// drag and drop (link to current object)
		super.addChildObject(mslTable);
		// drag and drop (link to current object)
		super.addChildObject(rqTable);
		// drag and drop (link to current object)
		super.addChildObject(visitsTable);
		// The pending deliveries table only exists when this setting is on, so it is linked only
		// then.
		if (cplPendingDeliveries) {
			super.addChildObject(pendingDeliveriesTable);
		}
		// Null unless the database is isBDE or isBNL, see jbInit.
		if (containersPerStopTable != null) {
			super.addChildObject(containersPerStopTable);
		}

		instance = this;
	}

	/**
	 * Stores the inactive flag and access level, applies the level to the form and pushes both to
	 * each table that exists so its toolbar buttons match.
	 */
	public void setCustomerInactive(boolean inactive, int accessLevel) {
		this.customerInactive = inactive;
		this.accessLevel = accessLevel;
		this.setAccessLevel(accessLevel);
		if (sdlTable != null) {
			sdlTable.adjustToolbarButtons(inactive, accessLevel);
		}
		if (mslTable != null) {
			mslTable.adjustToolbarButtons(inactive, accessLevel);
		}
		if (rqTable != null) {
			rqTable.adjustToolbarButtons(inactive, accessLevel);
		}
		if (visitsTable != null) {
			visitsTable.adjustToolbarButtons(inactive, accessLevel);
		}

		if (pendingDeliveriesTable != null) {
			pendingDeliveriesTable.adjustToolbarButtons(inactive, accessLevel);
		}
		if (containersPerStopTable != null) {
			containersPerStopTable.adjustToolbarButtons(inactive, accessLevel);
		}
	}

	/**
	 * Only the pending deliveries table holds delivery variations that need releasing when the
	 * form closes.
	 */
	public void destroyChild() {
		if (pendingDeliveriesTable != null) {
			pendingDeliveriesTable.disposeDeliveryVariations();
		}
	}

	/**
	 * Returns the form built last, or null before any was constructed.
	 */
	public static JStandardDelivery getInstance() {
		return instance;
	}

	/**
	 * Used in StandardDelivery table model
	 * @return true, if form is called from switch, otherwise false
	 */
	protected boolean isFromSwitch() { // overridden in switched
		// The false here makes StandardDeliveryHistoryTableModel use the non-switch shared model
		// instance for this form.
		return false;
	}

	/**
	 * Stores the customer, completes its master account, contract, service employee and plant
	 * department from the server, then retitles the first tab and hands the customer to the line
	 * table.
	 */
	public void setCustomer(Customer customer) {
		this.customer = customer;

		if (customer != null) {
			try {
				if (hasBDE) {
					// Any value other than 1 keeps a master account and fills its number and name;
					// a customer that is its own master account copies its own data without a
					// server call.
					if (this.customer.getUseMasterAccount() != 1) {
						if (this.customer.getID() == this.customer.getMasterAccount().getID()) {
							this.customer.getMasterAccount().setNumber(this.customer.getNumber());
							this.customer.getMasterAccount().setName(this.customer.getName());
						} else {
							// Otherwise only minimal info for the master account is fetched, just
							// enough for number and name.
							Customer macc = (Customer) ProxyAppServer.getInstance().getCustomerMgr()
									.getCustomerMinimalInfo(this.customer.getMasterAccount().getID());
							this.customer.getMasterAccount().setNumber(macc.getNumber());
							this.customer.getMasterAccount().setName(macc.getName());
						}
					} else {
						// Clearing it makes mapObjectToScreen show an empty master account field.
						this.customer.setMasterAccount(null);
					}
					// Contract active today, with the current time converted by fromDateToLong; it
					// may be null, which every later use checks.
					contractsPerCustomer = (ContractsPerCustomer) ProxyAppServer.getInstance().getContractMgr()
							.getActiveContract(this.customer.getID(),
									ABSUtil.fromDateToLong(new java.sql.Date(System.currentTimeMillis())));

					if (contractsPerCustomer != null && contractsPerCustomer.getAccountManager() != null) {
						// The contract's account manager reference is replaced by a fully loaded
						// Employee so that number, name and inactive flag can be displayed.
						contractsPerCustomer.setAccountManager((Employee) ProxyAppServer.getInstance().getPlantMgr()
								.genericLoad(contractsPerCustomer.getAccountManager().getID(), Employee.class));
					}

					if (this.customer.getServiceEmployee() != null) {
						this.customer.setServiceEmployee((Employee) ProxyAppServer.getInstance().getPlantMgr()
								.genericLoad(this.customer.getServiceEmployee().getID(), Employee.class));
					}
				}

				// Reloaded for every customer, not only under hasBDE, because the pending
				// deliveries tab shows the customer's plant department code and description.
				if (this.customer.getPlantDepartment() != null) {
					this.customer.setPlantDepartment((PlantDepartment) ProxyAppServer.getInstance().getPlantMgr()
							.genericLoad(this.customer.getPlantDepartment().getID(), PlantDepartment.class));
				}

			} catch (Exception ex) {
				// A failure is reported but the method continues, so the titles and tables are
				// still updated with whatever was loaded.
				ex.printStackTrace();
				ExceptionHandler.handle(ex);
			}

			String title = "";
			// isAllocationDepartment reads the department of the last mapped record, which is null
			// before the first mapping, so the first title comes from the quantity definition: 1
			// gives delivery standards, any other value usage standards.
			if (isAllocationDepartment()) {
				title = res.getString("Par_Levels");
			} else if (this.customer.getStandardQtyDefinition() == 1) {
				title = res.getString("Delivery_Standards");
			} else {
				title = res.getString("Usage_Standards");
			}
			cmbTransportArticle.refreshTransportArticle(customer.getID()); // must load
																			// transport
			// article related
			// to selected
			// customer
			cbLinenReduction.setVisible(customer.getLinenReduceFactor() != 0);

			tabbedPane.setTitleAt(0, title);
			sdlTable.setReportTitle(title);

			sdlTable.setCustomer(this.customer);

		}
	}

	/*
	 * (non-Javadoc)
	 * @see obvatia.swing.JABSPresentationObject#mapObjectToScreen
	 * (obvatia.bl.PersistentObject)
	 */
	protected void mapObjectToScreen(PersistentObject po) {
		// Fills the header and the delivery standards tab from a StandardDelivery, using the
		// customer set earlier; when adding for an allocation department most fields get fixed
		// defaults instead of record values.
		if (po == null) {
			return;
		}

		StandardDelivery standarddelivery = (StandardDelivery) po;

		// Captured first because isAllocationDepartment, used on the next line, depends on it.
		department = standarddelivery.getDistributionPoint().getDepartment();
		// Example: in add mode for an allocation department this is true, and the fields below get
		// plant department default, the customer's default transport article, clean return from
		// settings, one transport article and all other flags off.
		boolean addingForAllocDep = isAddMode() && isAllocationDepartment();

		if (customer != null) {

			txtCustomer.setText(String.valueOf(customer.getNumber()), customer.getName(), customer.isDisplayInactive());

			// set customer
			if (cplPendingDeliveries) {
				// The date field needs the customer id to compute first possible delivery dates
				// and check stops.
				this.dfDate.setCustomerID(customer.getID());
			}

			if (hasBDE) {
				if (customer.getMasterAccount() != null) {
					txtMasterAccount.setText(String.valueOf(customer.getMasterAccount().getNumber()),
							customer.getMasterAccount().getName(), customer.getMasterAccount().isActive());
				} else {
					txtMasterAccount.setText(null);
				}
				if (contractsPerCustomer != null && contractsPerCustomer.getAccountManager() != null) {
					txtAccountMgr.setText(String.valueOf(contractsPerCustomer.getAccountManager().getEmployeeNumber()),
							contractsPerCustomer.getAccountManager().getName(),
							contractsPerCustomer.getAccountManager().isDisplayInactive());
				} else {
					txtAccountMgr.setText(null);
				}

				if (customer.getServiceEmployee() != null) {
					txtServiceEmployee.setText(String.valueOf(customer.getServiceEmployee().getEmployeeNumber()),
							customer.getServiceEmployee().getName(),
							customer.getServiceEmployee().isDisplayInactive());
				} else {
					txtServiceEmployee.setText(null);
				}

				// A rent period of 0 shows the in-arrear text; every other value shows the
				// in-advance text.
				if (customer.getRentPeriod() == 0) {
					txtRentPeriod.setText(res.getString("Rent_Period_In_Arrear"));
				} else {
					txtRentPeriod.setText(res.getString("Rent_Period_In_Advance"));
				}

				// The default invoice frequency is fetched only when the customer changed since
				// the last mapping; otherwise the field keeps its previous text.
				if (prevCustomer_id != customer.getID()) {
					InvoiceFrequency customerFrequency = null;
					try {
						customerFrequency = ProxyAppServer.getInstance().getCustomerMgr()
								.getCustomerDefaultFrequency(customer.getID());
					} catch (Exception ex) {
						ExceptionHandler.handle(ex);
					}
					if (customerFrequency != null) {
						// The description in the current language is preferred; when it is null
						// the factory description is shown.
						String invFreqDescLang = customerFrequency.getDescription(ABSSettings.getCurrentLanguage())
								.getDescription();
						String invFreqFactoryDesc = String.valueOf(customerFrequency.getFactoryDescription());
						txtInvoiceFrequency.setText(String.valueOf(customerFrequency.getInvoiceFrequencyNumber()),
								invFreqDescLang != null ? invFreqDescLang : invFreqFactoryDesc);
					}
				}
			}
		}

		if (standarddelivery.getDistributionPoint() != null) {
			// Linking the department back to the customer lets the planned data visibility check
			// further down read the customer through the department.
			standarddelivery.getDistributionPoint().getDepartment().setCustomer(customer);
			if (cplPendingDeliveries) {
				this.dfDate.setDepartmentID(standarddelivery.getDistributionPoint().getDepartment().getID());
				this.dfDate.setDistributionPointID(standarddelivery.getDistributionPoint().getID());
			}
			txtDepartment.setText(String.valueOf(standarddelivery.getDistributionPoint().getDepartment().getNumber()),
					standarddelivery.getDistributionPoint().getDepartment().getDescription(),
					!standarddelivery.getDistributionPoint().getDepartment().isActive());
			txtDistributionPoint
					.setText(String.valueOf(standarddelivery.getDistributionPoint().getDistributionPointNumber()),
							standarddelivery.getDistributionPoint().getDescription(),
							!standarddelivery.getDistributionPoint().isActive());

			if (hasBDE) {
				if (standarddelivery.getDistributionPoint().getDeliveryPoint() != null) {
					txtDeliveryPoint.setText(standarddelivery.getDistributionPoint().getDeliveryPoint().getCode(),
							standarddelivery.getDistributionPoint().getDeliveryPoint().getDescription(),
							!standarddelivery.getDistributionPoint().getDeliveryPoint().isActive());

					if (standarddelivery.getDistributionPoint().getDeliveryPoint().getDeliveryAddress() != null) {

						txtAddress.setText(
								standarddelivery.getDistributionPoint().getDeliveryPoint().getDeliveryAddress()
										.getStreet());

						txtZipCode.setText(
								standarddelivery.getDistributionPoint().getDeliveryPoint().getDeliveryAddress()
										.getZipCode());

						txtCity.setText(
								standarddelivery.getDistributionPoint().getDeliveryPoint().getDeliveryAddress()
										.getCity());
					} else {
						txtAddress.setText(null);
						txtZipCode.setText(null);
						txtCity.setText(null);
					}
				} else {
					txtDeliveryPoint.setText(null);
					txtAddress.setText(null);
					txtZipCode.setText(null);
					txtCity.setText(null);

				}

				// Date when planned delivery
				if (dfDate == null) {
					dfPanel = new JABSSelectDeliveryDateField(4, this);
					dfDate = dfPanel.getDateField();
					dfDate.setCheckStops(true);
					if (customer != null) {
						dfDate.setCustomerID(customer.getID());
					}
					dfDate.setDepartmentID(standarddelivery.getDistributionPoint().getDepartment().getID());
					dfDate.setDistributionPointID(standarddelivery.getDistributionPoint().getID());
				}
				// The next visit date is recomputed on every mapping from the ids given to dfDate.
				java.sql.Date nextVisitDate = dfDate.getFirstDeliveryAndVisitOrMovedInDate();
				dfNextVisitDate.setDate(nextVisitDate);

				// The stop status query runs only when customer or distribution point changed, to
				// avoid a server call per redisplay of the same point.
				if (prevCustomer_id != customer.getID()
						|| prevDeliveryPoint_id != standarddelivery.getDistributionPoint().getID()) {
					checkStopStatus(dfNextVisitDate);
				}
			}
			// Both tables get the point and record so their rows and toolbar actions refer to the
			// same objects as this form.
			sdlTable.setDistributionPointAndStandardDelivery(standarddelivery.getDistributionPoint(), standarddelivery);
			sdlTable.setParentPresentationObject(this);

			mslTable.setDistributionPointAndStandardDelivery(standarddelivery.getDistributionPoint(), standarddelivery);
			rqTable.setDistributionPoint(standarddelivery.getDistributionPoint());

			// Counting days are fetched only when the department changed; otherwise the
			// four-argument setEnabledDays passes null and false. The first argument is true only
			// for standard quantity definition 2.
			if (prevDepartemnt_id != standarddelivery.getDistributionPoint().getDepartment().getID()) {
				ArrayList countDays = null;
				try {
					countDays = ProxyAppServer.getInstance().getStockCountingMgr()
							.getCountingDaysForDistribPoint(standarddelivery.getDistributionPoint().getID());
				} catch (Exception ex) {
					ExceptionHandler.handle(ex);
				}
				((StandardDeliveryHistoryTableModel) ((ABSTableMap) sdlTable.getTableModel()).getActualModel())
						.setEnabledDays(customer.getStandardQtyDefinition() == 2,
								standarddelivery.getDistributionPoint().getDepartment().getAllDeliveryDays(), countDays);
			} else {
				((StandardDeliveryHistoryTableModel) ((ABSTableMap) sdlTable.getTableModel()).getActualModel())
						.setEnabledDays(customer.getStandardQtyDefinition() == 2,
								standarddelivery.getDistributionPoint().getDepartment().getAllDeliveryDays(), null,
								false);
			}
		}

		// Set here and again after the plant department list is rebuilt below, because refreshing
		// or replacing the list changes its contents.
		cmbPlantDepartment
				.setSelectedItem(addingForAllocDep ? defaultPlantDepartment : standarddelivery.getPlantDepartment());

		cmbTransportArticle
				.setSelectedItem(addingForAllocDep ? cmbTransportArticle.getDefaultCustomerTransportArticle(customer.getID())
						: standarddelivery.getTransportArticle());

		cbDeliverSterile.setSelected(addingForAllocDep ? false : standarddelivery.isDeliverSterile());
		cbCleanReturn.setSelected(addingForAllocDep ? cleanReturn : standarddelivery.isCleanReturn());
		cbGeneratingZeroLines.setSelected(addingForAllocDep ? false : standarddelivery.isGeneratingZeroLines());

		// Record values are cast to int for the spin field; allocation-department adds always
		// start at 1.
		spNumberOfTransportArticles.setIntValue(addingForAllocDep ? 1 : (int) standarddelivery.getNumberOfTransportArticles());
		dfLastPackingDate.setDate(standarddelivery.getLastPackingDate());

		cbCorrectShortages.setSelected(addingForAllocDep ? false : standarddelivery.isCorrectShortages());
		cbCorrectOverDeliveries.setSelected(addingForAllocDep ? false : standarddelivery.isCorrectOverDeliveries());
		if (hasLinenSmoothener) {
			cbLinenReduction.setSelected(standarddelivery.getLinenReduction() == 1);
		}
		txtTruckLoadPosition.setText(addingForAllocDep ? null : standarddelivery.getTruckLoadPosition());

		// In mode 1 the record's sterile and clean-return values are overridden by the settings,
		// except for allocation-department adds, which keep the values set above.
		if (getMode() == 1 && !addingForAllocDep) {
			cbDeliverSterile.setSelected(deliverSterile);
			cbCleanReturn.setSelected(cleanReturn);
		}
		// Both checkboxes can be edited only when the setting is used as a default and the access
		// level is 0.
		cbDeliverSterile.setEnabled(defDeliverSterile && getAccessLevel() == 0);
		cbCleanReturn.setEnabled(defCleanReturn && getAccessLevel() == 0);
		cbPlannedData.setSelected(standarddelivery.getAllowRecalcPlannedData() == 1);
		// The planned data option is shown only with the WEBPLANNEDDATA module and when the
		// customer allows recalculation (value 1).
		cbPlannedData.setVisible(hasWebPlannedData && standarddelivery.getDistributionPoint().getDepartment()
				.getCustomer().getAllowRecalcPlannedData() == 1);
		// Reset after mapping so a later store only reacts to clicks made on this record.
		cbPlannedDataWasChanged = false;

		if (hasAverageBasedNormStock) {
			cbRecalculateMinStockQty.setSelected(standarddelivery.isRecalculateMinStockQty());
		}
		if (hasAverageBasedStandards) {
			cbRecalculateStdDeliveryQty.setSelected(standarddelivery.isRecalculateStdDeliveryQty());
			spConsumptionDays.setValue(standarddelivery.getConsumptionDays());
		}
		// The weighing category list is cleared and, when the record has a category, reloaded for
		// the customer's products and the category selected.
		if (isSHL || isANG) {
			cmbWeighingCategory.removeAllItems();
			if (standarddelivery.getWeighingCategory() != null && !addingForAllocDep) {
				cmbWeighingCategory.refresh(true, customer.getID(), true); // refresh
																			// only
																			// for
				// customer
				// product
				cmbWeighingCategory.refreshExtraObjectAndSelect(standarddelivery.getWeighingCategory());
				cbWeighingCategory.setSelected(true);
				cmbWeighingCategory.setEnabled(true);
			} else {
				cmbWeighingCategory.setSelectedItem(null);
				cbWeighingCategory.setSelected(false);
				cmbWeighingCategory.setEnabled(false);
			}
			// The combo is required only while its checkbox is ticked, so an unticked box lets
			// validation pass with no category.
			cmbWeighingCategory.setNotNull(cbWeighingCategory.isSelected());
		}
		// This overrides the hasLinenSmoothener step above: the box is ticked only when visible
		// and the value is 1, and editable only while visible and the customer's reduce factor is
		// not 4.
		cbLinenReduction.setSelected((cbLinenReduction.isVisible() && standarddelivery.getLinenReduction() == 1));
		cbLinenReduction.setEnabled((cbLinenReduction.isVisible() && customer.getLinenReduceFactor() != 4));

		// Loads the record's histories into the line model and registers it as the current tab
		// instance used later by mapScreenToObject.
		refreshTableModel(standarddelivery);

		// fill the data of the tab that is currently visible
		populateOnFocus(po);

		// The prev ids are updated only after every comparison above, so each lookup in this call
		// sees the previous record's ids.
		prevCustomer_id = customer.getID();
		prevDepartemnt_id = standarddelivery.getDistributionPoint().getDepartment().getID();
		prevDeliveryPoint_id = standarddelivery.getDistributionPoint().getID();

		// Hides the standard delivery fields for allocation departments and shows them otherwise.
		showHideComponents(!isAllocationDepartment());

		// Example: with no plant department, or one of the current business unit's plant, the
		// combo lists the current plant's departments and stays editable; a department of another
		// plant becomes the only entry, disabled, with a yellow background and plant id -1.
		if (cmbPlantDepartment.isVisible()) {
			// set plant or 'other' plant only visible, with deactivate option
			if (standarddelivery.getPlantDepartment() == null
					|| (standarddelivery.getPlantDepartment() != null
							&& standarddelivery.getPlantDepartment().getPlant() != null
							&& ABSSettings.getCurrentBusinessUnit().getPlant()
									.getID() == standarddelivery.getPlantDepartment().getPlant().getID())) {
				cmbPlantDepartment.setEnabled(true);
				cmbPlantDepartment.getEditor().getEditorComponent().setBackground(Color.WHITE);
				cmbPlantDepartment.refresh(ABSSettings.getCurrentBusinessUnit().getPlant().getID());
				cmbPlantDepartment
						.setSelectedItem(addingForAllocDep ? defaultPlantDepartment : standarddelivery.getPlantDepartment());
			} else if (standarddelivery.getPlantDepartment() != null
					&& (standarddelivery.getPlantDepartment().getPlant() != null && ABSSettings
							.getCurrentBusinessUnit().getPlant().getID() != standarddelivery.getPlantDepartment()
							.getPlant().getID())) {
				cmbPlantDepartment.setEnabled(false);
				ArrayList plantDepartments = new ArrayList();
				plantDepartments.add(standarddelivery.getPlantDepartment());
				cmbPlantDepartment.setModelData(plantDepartments);
				cmbPlantDepartment.setSelectedItem(standarddelivery.getPlantDepartment());
				cmbPlantDepartment.getEditor().getEditorComponent().setBackground(ABSStyleProperties.NEW_YELLOW_COLOR);
				cmbPlantDepartment.setPlantID(-1L);
			}
		}

		this.lblCombinedTransportationNr.setVisible(cplCombinedTransport == 1);
		this.txtCombinedTransportationNr.setVisible(cplCombinedTransport == 1);
		// -999 in the record is shown as an empty field, matching how mapScreenToObject stores an
		// empty field.
		this.txtCombinedTransportationNr.setText(cplCombinedTransport == 1
				&& standarddelivery.getCombinedTransportationNr() != -999
						? standarddelivery.getCombinedTransportationNr() + "" : null);
	}

	/**
	 * Toggles the fields that do not apply to allocation departments, retitles tabs 0 and 1 and
	 * repacks the frame; an unchanged request returns at once so the frame is not repacked on
	 * every mapping.
	 */
	private void showHideComponents(boolean visible) {
		if (visible == lastVisible) {
			return;
		}

		lastVisible = visible;

		lblTransportArticle.setVisible(visible);
		cmbTransportArticle.setVisible(visible);
		lblNumberOfTransportArticles.setVisible(visible);
		spNumberOfTransportArticles.setVisible(visible);
		cbGeneratingZeroLines.setVisible(visible);
		lblPlantDepartment.setVisible(visible);
		cmbPlantDepartment.setVisible(visible);
		lblTruckLoadPosition.setVisible(visible);
		txtTruckLoadPosition.setVisible(visible);
		lblCorrectNextDelivery.setVisible(visible);
		cbCorrectShortages.setVisible(visible);
		cbDeliverSterile.setVisible(visible);
		cbCleanReturn.setVisible(visible);
		cbCorrectOverDeliveries.setVisible(visible);

		if (isSHL || isANG) {
			cbWeighingCategory.setVisible(visible);
			cmbWeighingCategory.setVisible(visible);
		}

		// Hidden fields mean an allocation department, titled as par levels; otherwise the
		// customer's quantity definition picks delivery (1) or usage standards.
		String title = null;
		if (!visible) {
			title = res.getString("Par_Levels");
		} else if (customer.getStandardQtyDefinition() == 1) {
			title = res.getString("Delivery_Standards");
		} else {
			title = res.getString("Usage_Standards");
		}
		tabbedPane.setTitleAt(0, title);
		sdlTable.setReportTitle(title);
		tabbedPane.setTitleAt(1, res.getString(visible ? "Minimum_Stock_Levels1" : "Allocation_Seq"));

		// Repacking resizes the window to the components now visible.
		this.getParentFrame().pack();
	}

	/**
	 * Example: with allocation method 2, a department that has neither bulk deliveries nor the
	 * exclusion flag gives true; a null customer, a null department, allocation method 0 or either
	 * department flag gives false.
	 */
	public boolean isAllocationDepartment() {
		return customer != null && department != null && customer.getAllocationMethod() != 0
				&& !department.isBulkDeliveries() && !department.isExcludeFromBulkDelivery();
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * obvatia.swing.JABSPresentationObject#populateOnFocus(obvatia.bl.PersistentObject
	 * )
	 */
	protected void populateOnFocus(PersistentObject po) {
		// Called at the end of mapObjectToScreen and from the setVisible override of each tab
		// table, so only the visible tab loads its data.
		if (po == null) {
			return;
		}

		StandardDelivery standarddelivery = (StandardDelivery) po;
		// Line histories are reloaded unless the visits tab or the pending deliveries tab is
		// showing, which avoids reloading them while those tabs are in use.
		if (!visitsTable.isVisible() && !(cplPendingDeliveries && pendingDeliveriesTable.isVisible())) {
			refreshTableModel(standarddelivery);
		}
		// The first line is selected whenever lines exist, so the table always has a current row
		// after a refresh.
		if (sdlTable.getTable().getRowCount() > 0) {
			sdlTable.getTable().setRowSelectionInterval(0, 0);
		}

		if (rqTable.isVisible()) {
			rqTable.setDistributionPoint(standarddelivery.getDistributionPoint());
			rqTable.populate();
		}
		if (visitsTable.isVisible()) {
			visitsTable.setDistributionPointAndStandardDelivery(standarddelivery, customer);
		}

		// For the pending deliveries tab the date starts at the first possible delivery date, and
		// the customer's next visit date is only initialised when the table has none yet.
		if (cplPendingDeliveries && pendingDeliveriesTable.isVisible()) {
			pendingDeliveriesTable.setStandardDeliveryAndCustomer(standarddelivery, customer);
			dfDate.setDate(dfDate.getFirstDeliveryAndVisitOrMovedInDate());

			if (pendingDeliveriesTable.getCustomerNextVisitDate() == null) {
				pendingDeliveriesTable.setCustomerNextVisitDate(dfDate.getFirstDeliveryAndVisitOrMovedInDate());
			}

			// The customer's plant department takes priority over the department's; when neither
			// exists the field keeps its previous text.
			if (customer.getPlantDepartment() != null) {
				txtPlantDepartment.setText(customer.getPlantDepartment().getCode(),
						customer.getPlantDepartment().getDescription());
			} else if (standarddelivery.getDistributionPoint().getDepartment()
					.getPlantDepartment() != null) {
				txtPlantDepartment
						.setText(standarddelivery.getDistributionPoint().getDepartment().getPlantDepartment().getCode(),
								standarddelivery.getDistributionPoint().getDepartment()
										.getPlantDepartment().getDescription());
			}
		}
		if (containersPerStopTable != null && containersPerStopTable.isVisible()) {
			containersPerStopTable.setDistributionPoint(standarddelivery.getDistributionPoint());
		}
	}

	/**
	 * Registers the line model as the current instance for the switch flag, so
	 * StandardDeliveryHistoryTableModel.getInstance(isFromSwitch()) in mapScreenToObject returns
	 * it, then loads the record's histories and the planned data flag into it.
	 */
	private void refreshTableModel(StandardDelivery standarddelivery) {
		StandardDeliveryHistoryTableModel originalTableModel =
			(StandardDeliveryHistoryTableModel) ((ABSTableMap) sdlTable.getTableModel()).getActualModel();
		StandardDeliveryHistoryTableModel.setCurrentTabInstance(isFromSwitch(), originalTableModel);

		originalTableModel.setDataArray(standarddelivery.getAllStandardDeliveryHistories());
		originalTableModel.setParentSDPlannedData(cbPlannedData.isSelected());
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * obvatia.swing.JABSPresentationObject#mapScreenToObject(obvatia.bl.PersistentObject
	 * )
	 */
	protected void mapScreenToObject(PersistentObject po) {
		// Copies the widgets back into the record; a null record is ignored.
		StandardDelivery standarddelivery = (StandardDelivery) po;

		if (po != null) {
			standarddelivery.setPlantDepartment((PlantDepartment) cmbPlantDepartment.getSelectedItem());
			standarddelivery.setTransportArticle((TransportArticle) cmbTransportArticle.getSelectedItem());
			standarddelivery.setDeliverSterile(cbDeliverSterile.isSelected());
			standarddelivery.setCleanReturn(cbCleanReturn.isSelected());
			standarddelivery.setAllowRecalcPlannedData(cbPlannedData.isSelected() ? 1 : 0);
			standarddelivery.setGeneratingZeroLines(cbGeneratingZeroLines.isSelected());
			// The spin field is limited to 1..99, so the byte cast keeps the value.
			standarddelivery.setNumberOfTransportArticles((byte) spNumberOfTransportArticles.getIntValue());
			standarddelivery.setCorrectShortages(cbCorrectShortages.isSelected());
			standarddelivery.setCorrectOverDeliveries(cbCorrectOverDeliveries.isSelected());
			// Hidden linen reduction stores 0, a ticked box 1 and an unticked visible box 2.
			standarddelivery.setLinenReduction(!cbLinenReduction.isVisible() ? 0 : (cbLinenReduction.isSelected() ? 1 : 2));
			standarddelivery.setTruckLoadPosition(txtTruckLoadPosition.getText());

			if (hasAverageBasedNormStock) {
				standarddelivery.setRecalculateMinStockQty(cbRecalculateMinStockQty.isSelected());
			}
			if (hasAverageBasedStandards) {
				standarddelivery.setRecalculateStdDeliveryQty(cbRecalculateStdDeliveryQty.isSelected());
				standarddelivery.setConsumptionDays(spConsumptionDays.getValue() == null ? 5
						: ((Integer) spConsumptionDays.getValue()).intValue());
			}
			// Lines come from the model registered in refreshTableModel, so that call must have
			// run for this form before saving.
			standarddelivery.setAllStandardDeliveryHistories(
					StandardDeliveryHistoryTableModel.getInstance(isFromSwitch()).getDataArray());
			// Cleared first so an unticked box, or a database other than SHL and ANG, always
			// stores no category.
			standarddelivery.setWeighingCategory(null);
			if ((isSHL || isANG) && cbWeighingCategory.isSelected()) {
				standarddelivery.setWeighingCategory((WeighingCategory) cmbWeighingCategory.getSelectedItem());
			}

			// An empty field is stored as -999, which mapObjectToScreen
			// turns back into an empty field. Any other text is narrowed to int; the field takes at
			// most two digits.
			standarddelivery.setCombinedTransportationNr(txtCombinedTransportationNr.getText().equals("")
					? -999 : (int) txtCombinedTransportationNr.getValue());
		}
	}

	/*
	 * (non-Javadoc)
	 * @see obvatia.swing.JABSPresentationObject#load(long)
	 */
	@Override
    public PersistentObject load(long oID) throws Exception {
		// Needs setCustomer to have been called, because the customer id is part of the query.
		return ProxyAppServer.getInstance().getContractMgr().getStandardDeliveryForConsumptionPoint(oID,
				customer.getID());
	}

	@Override
    public void store() throws Exception {
		// Saves the current record; the three flags ask the server for extra updates only when a
		// feature was switched off on this screen.
		StandardDelivery sd = (StandardDelivery) getCurrentObject();
		if (isCalledFromDepartmentDashBoard()) {
			// From the department dashboard the record's lines are replaced by the line table's
			// data before saving.
			ArrayList sdls = (ArrayList) sdlTable.getTableModel().getDataArray();
			sd.setAllStandardDeliveryHistories(sdls);
		}
		// Example: with the module present, a user who unticks planned data after the record was
		// shown makes this true; ticking it again before saving makes it false, since the box is
		// selected.
		boolean updatePLPDforPlannedData = hasWebPlannedData && this.cbPlannedDataWasChanged
				&& !cbPlannedData.isSelected();
		boolean updateSDLforRecalcMinStockQty = hasAverageBasedNormStock && this.cbRecalcMinStockQtyWasChanged
				&& !cbRecalculateMinStockQty.isSelected();
		boolean updateSDLforRecalcStdDelQty = hasAverageBasedStandards && this.cbRecalcStdDelQtyWasChanged
				&& !cbRecalculateStdDeliveryQty.isSelected();

		ProxyAppServer.getInstance().getContractMgr().updateStandardDelivery(sd, updatePLPDforPlannedData,
				updateSDLforRecalcMinStockQty, updateSDLforRecalcStdDelQty);
	}

	/*
	 * (non-Javadoc)
	 * @see obvatia.swing.JABSPresentationObject#create()
	 */
	@Override
    public void create() throws Exception {
		// The server returns the new id, which is written onto the current object so later loads
		// and stores use it.
		StandardDelivery po = (StandardDelivery) getCurrentObject();
		po.setID(ProxyAppServer.getInstance().getContractMgr().addStandardDelivery(po));

	}

	/**
	 * Reloads the record from the server but only refreshes the line model; header widgets keep
	 * their current values.
	 */
	public void refreshLines() throws Exception {
		StandardDelivery sd = (StandardDelivery) load(getCurrentObject().getID());
		refreshTableModel(sd);
	}

	/*
	 * (non-Javadoc)
	 * @see obvatia.swing.JABSPresentationObject#remove()
	 */
	public void remove() {
		// No deletion
	}

	/**
	 * Example: with a first possible date of the 10th and an entered date of the 8th, the date is
	 * reset to the 10th and an error dialog names it; no check is made when either date is null or
	 * the first date equals the ABS maximum date.
	 */
	public void checkDeliveryDate() {

		java.sql.Date firstDate = dfDate.getFirstDeliveryAndVisitOrMovedInDate();
		// if the entered date is before the first possible date,
		// reset it to that date and notify the user

		if (firstDate != null && dfDate.getDate() != null
				&& ABSUtil.compareSQLDates(firstDate, ABSUtil.getABSMaxDate()) != 0
				&& ABSUtil.compareSQLDates(dfDate.getDate(), firstDate) < 0) {

			dfDate.setDate(firstDate);
			JOptionPane.showMessageDialog(this, res.getString("msgDateEarlier") + dfDate.getText(),
					res.getString("Warning"), JOptionPane.ERROR_MESSAGE);

		}
	}

	// initialize
	protected void initialize() {
		// Reads feature flags and modules, then creates and configures all widgets; jbInit runs it
		// before laying anything out.
		String dbName = "";
		try {
			dbName = ProxyAppServer.getInstance().getCompanyShortName();
		} catch (Exception ex) {
			ExceptionHandler.handleWithLogOnly(ex, "");
			dbName = "";
		}
		// An empty name replaces null or a failed lookup, so the equalsIgnoreCase calls below just
		// give false.
		if (dbName == null) {
			dbName = "";
		}
		isBNL = CustomerCode.BNL.getCode().equalsIgnoreCase(dbName);
		isBDE = CustomerCode.BDE.getCode().equalsIgnoreCase(dbName);
		try {
			// A failing settings call is only logged and disables pending deliveries.
			cplPendingDeliveries = ProxyAppServer.getInstance().getBooleanSettingValue("CPLPENDINGDELIVERIES");
		} catch (Exception ex) {
			ExceptionHandler.handleWithLogOnly(ex, "");
			cplPendingDeliveries = false;
		}

		// Each module flag is checked for the current business unit's plant code and stays false
		// when the call fails.
		hasWebPlannedData = false;
		try {
			hasWebPlannedData = ProxyAppServer.getInstance()
					.hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "WEBPLANNEDDATA");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}

		hasAverageBasedNormStock = false;
		try {
			hasAverageBasedNormStock = ProxyAppServer.getInstance()
					.hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "AVERAGEBASEDNORMSTOCK");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}

		hasLinenSmoothener = false;
		try {
			hasLinenSmoothener = ProxyAppServer.getInstance()
					.hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "LINENSMOOTHENER");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}

		hasAverageBasedStandards = false;
		try {
			hasAverageBasedStandards = ProxyAppServer.getInstance()
					.hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "AVERAGEBASEDSTANDARDS");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		// The bundle must be loaded before any setText below.
		res = ABSResourceBundle.getBundle("StandardDelivery_Res");

		lblCustomer = new javax.swing.JLabel();
		lblCustomer.setText(res.getString("lblCustomer_Text"));
		txtCustomer = new JABSRedisplayField();
		txtCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblCustomer.setLabelFor(txtCustomer);

		lblDepartment = new javax.swing.JLabel();
		lblDepartment.setText(res.getString("lblDepartment_Text1"));
		txtDepartment = new JABSRedisplayField();
		txtDepartment.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblDepartment.setLabelFor(txtDepartment);

		lblDistributionPoint = new javax.swing.JLabel();
		lblDistributionPoint.setText(res.getString("lblConsumption_Point"));
		txtDistributionPoint = new JABSRedisplayField();
		txtDistributionPoint.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblDistributionPoint.setLabelFor(txtDistributionPoint);

		lblLastPackingDate = new javax.swing.JLabel();
		lblLastPackingDate.setText(res.getString("lblLastPackingDate_Text1"));
		dfLastPackingDate = new JABSRedisplayDate(4);
		dfLastPackingDate.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		lblLastPackingDate.setLabelFor(dfLastPackingDate);

		try {
			// hasBDE uses the database code rather than the company short name used for isBDE
			// above.
			hasBDE = CustomerCode.BDE.getCode().equalsIgnoreCase(ProxyAppServer.getInstance().getDatabaseCode());
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}

		if (hasBDE) {
			lblMasterAccount = new javax.swing.JLabel();
			lblMasterAccount.setText(res.getString("lblBelongs_to"));
			txtMasterAccount = new JABSRedisplayField();
			txtMasterAccount.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
			lblMasterAccount.setLabelFor(txtMasterAccount);

			lblAccountMgr = new javax.swing.JLabel();
			lblAccountMgr.setText(res.getString("lblAccount_Mgr"));
			txtAccountMgr = new JABSRedisplayField();
			txtAccountMgr.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
			lblAccountMgr.setLabelFor(txtAccountMgr);

			lblServiceEmployee = new javax.swing.JLabel();
			lblServiceEmployee.setText(res.getString("lblService_Employee"));
			txtServiceEmployee = new JABSRedisplayField();
			txtServiceEmployee.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
			lblServiceEmployee.setLabelFor(txtServiceEmployee);

			lblDeliveryPoint = new javax.swing.JLabel();
			lblDeliveryPoint.setText(res.getString("lblDelivery_Point"));
			txtDeliveryPoint = new JABSRedisplayField();
			txtDeliveryPoint.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
			lblDeliveryPoint.setLabelFor(txtDeliveryPoint);

			lblAddress = new javax.swing.JLabel();
			lblAddress.setText(res.getString("lblAddress"));
			txtAddress = new JABSRedisplayField();
			txtAddress.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
			lblAddress.setLabelFor(txtAddress);

			lblZipCodeCity = new javax.swing.JLabel();
			lblZipCodeCity.setText(res.getString("lblZIP_Code_City"));
			txtZipCode = new JABSRedisplayField();
			txtZipCode.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
			lblZipCodeCity.setLabelFor(txtZipCode);

			txtCity = new JABSRedisplayField();
			txtCity.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);

			lblRentPeriod = new javax.swing.JLabel();
			lblRentPeriod.setText(res.getString("lblRent_Period"));
			txtRentPeriod = new JABSRedisplayField();
			txtRentPeriod.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
			lblRentPeriod.setLabelFor(txtRentPeriod);

			lblInvoiceFrequency = new javax.swing.JLabel();
			lblInvoiceFrequency.setText(res.getString("lblInvoice_Frequency"));
			txtInvoiceFrequency = new JABSRedisplayField();
			txtInvoiceFrequency.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
			lblInvoiceFrequency.setLabelFor(txtInvoiceFrequency);

			lblNextVisitDate = new javax.swing.JLabel();
			lblNextVisitDate.setText(res.getString("lblNext_Visit_Date"));

			// setEnabled is overridden to do nothing so enabling or disabling the form never
			// changes this field's state.
			dfNextVisitDate = new JABSRedisplayDate(4) {
				@Override
                public void setEnabled(boolean enabled) {
				}
			};
			dfNextVisitDate.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
			lblNextVisitDate.setLabelFor(dfNextVisitDate);
		}

		lblPlantDepartment = new javax.swing.JLabel();
		lblPlantDepartment.setText(res.getString("lblPlantDepartment_Text"));
		cmbPlantDepartment = PlantDepartmentComboBox.createComboBox();
		cmbPlantDepartment.setNotNull(false);
		cmbPlantDepartment.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		// The list is filled for the current plant before the default department is read from it.
		cmbPlantDepartment.refresh(ABSSettings.getCurrentBusinessUnit().getPlant().getID());
		defaultPlantDepartment = cmbPlantDepartment.getDefaultPlantDep();
		lblPlantDepartment.setLabelFor(cmbPlantDepartment);

		lblTransportArticle = new javax.swing.JLabel();
		lblTransportArticle.setText(res.getString("lblTransportArticle_Text"));
		cmbTransportArticle = new TransportArticleComboBox(new POCodeMLDescriptionTableModel());
		// A transport article is required for the record to validate.
		cmbTransportArticle.setNotNull(true);
		cmbTransportArticle.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		lblTransportArticle.setLabelFor(cmbTransportArticle);

		cbDeliverSterile = new JABSCheckBox();
		cbDeliverSterile.setText(res.getString("cbDeliverSterile_Text1"));

		cbCleanReturn = new JABSCheckBox();
		cbCleanReturn.setText(res.getString("cbCleanReturn_Text"));

		cbPlannedData = new JABSCheckBox();
		cbPlannedData.setText(res.getString("lblAllowRecalcPlannedData"));
		// Unticking refreshes the grid for planned data, ticking reloads the lines from the
		// server; in both cases the model's planned data flag is updated afterwards.
		cbPlannedData.addActionListener(new java.awt.event.ActionListener() {
			@Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
				cbPlannedDataWasChanged = true;
				if (!cbPlannedData.isSelected()) {
					sdlTable.refreshGridForPlannedData();
				} else {
					if (cbPlannedDataWasChanged) {
						try {
							refreshLines();
						} catch (Exception f) {
							ExceptionHandler.handleWithLogOnly(f, "Error in cbPlannedData actionPerformed");
						}
					}
				}

				StandardDeliveryHistoryTableModel originalTableModel =
					(StandardDeliveryHistoryTableModel) ((ABSTableMap) sdlTable.getTableModel()).getActualModel();
				originalTableModel.setParentSDPlannedData(cbPlannedData.isSelected());

			}

		});

		lblRecalculate = new JLabel();
		lblRecalculate.setText(res.getString("lblRecalculate"));

		cbRecalculateMinStockQty = new JABSCheckBox();
		cbRecalculateMinStockQty.setText(res.getString("cbRecalculateMinStockQty"));
		// Each recalculate box marks itself changed, writes its state into the current object and
		// passes the object to the line table again so the table reflects the new setting.
		cbRecalculateMinStockQty.addActionListener(new java.awt.event.ActionListener() {
			@Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
				cbRecalcMinStockQtyWasChanged = true;
				StandardDelivery sd = (StandardDelivery) getObject();
				sd.setRecalculateMinStockQty(cbRecalculateMinStockQty.isSelected());
				sdlTable.setDistributionPointAndStandardDelivery(sd.getDistributionPoint(), sd);
			}
		});

		cbRecalculateStdDeliveryQty = new JABSCheckBox();
		cbRecalculateStdDeliveryQty.setText(res.getString("cbRecalculateStdDeliveryQty"));
		cbRecalculateStdDeliveryQty.addActionListener(new java.awt.event.ActionListener() {
			@Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
				cbRecalcStdDelQtyWasChanged = true;
				StandardDelivery sd = (StandardDelivery) getObject();
				sd.setRecalculateStdDeliveryQty(cbRecalculateStdDeliveryQty.isSelected());
				sdlTable.setDistributionPointAndStandardDelivery(sd.getDistributionPoint(), sd);
			}
		});

		lblConsumptionDays = new JLabel();
		lblConsumptionDays.setText(res.getString("lblConsumptionDays"));

		spConsumptionDays = new JABSSpinField();
		spConsumptionDays.setMinMaxValues(5, 7);

		cbWeighingCategory = new JABSCheckBox();
		cbWeighingCategory.setText(res.getString("cbWeighingCategory"));
		// Ticking enables the combo, reloads it with the customer's products and makes it
		// required; unticking also selects the empty entry.
		cbWeighingCategory.addActionListener(new java.awt.event.ActionListener() {
			@Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
				cmbWeighingCategory.setEnabled(cbWeighingCategory.isSelected());
				cmbWeighingCategory.refresh(true, customer.getID(), true); // refresh
																			// only
																			// for
																			// customer's
																			// product
				cmbWeighingCategory.setNotNull(cbWeighingCategory.isSelected());
				if (!cbWeighingCategory.isSelected()) {
					cmbWeighingCategory.setSelectedNullItem();
				}
			}
		});

		// Starts empty and is filled on demand by the checkbox listener or mapObjectToScreen.
		cmbWeighingCategory = WeighingCategoryComboBox.createEmptyComboBox(true);
		cmbWeighingCategory.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		cmbWeighingCategory.getAccessibleContext().setAccessibleName(res.getString("lblWeighingCategory"));

		lblNumberOfTransportArticles = new javax.swing.JLabel();
		lblNumberOfTransportArticles.setText(res.getString("lblNumberOfTransportArticles_Text"));
		spNumberOfTransportArticles = new JABSSpinField();
		spNumberOfTransportArticles.setMinMaxValues(1, 99);
		lblNumberOfTransportArticles.setLabelFor(spNumberOfTransportArticles);

		lblTruckLoadPosition = new javax.swing.JLabel();
		lblTruckLoadPosition.setText(res.getString("lblTruckLoadPosition_Text1"));
		txtTruckLoadPosition = new JABSStringTextField();
		txtTruckLoadPosition.setNoOfChars(6);
		txtTruckLoadPosition.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		lblTruckLoadPosition.setLabelFor(txtTruckLoadPosition);

		cbGeneratingZeroLines = new JABSCheckBox();
		cbGeneratingZeroLines.setText(res.getString("cbGeneratingZeroLines_Text"));

		lblCorrectNextDelivery = new JLabel();
		lblCorrectNextDelivery.setText(res.getString("lblCorrectNextDelivery_Text"));
		cbCorrectShortages = new JABSCheckBox();
		cbCorrectShortages.setText(res.getString("cbCorrectShortages_Text"));

		cbCorrectOverDeliveries = new JABSCheckBox();
		cbCorrectOverDeliveries.setText(res.getString("cbCorrectOverDeliveries_Text"));

		cbLinenReduction = new JABSCheckBox();
		cbLinenReduction.setText(res.getString("cbLinenReduction_Text"));

		// Date when planned delivery
		lblDate = new javax.swing.JLabel();
		lblDate.setText(res.getString("lblDate_Text"));
		if (cplPendingDeliveries) {
			txtDate = new JABSRedisplayDate(0);
			dfPanel = new JABSSelectDeliveryDateField(4, this);
			dfDate = dfPanel.getDateField();
			dfDate.setCheckStops(true);
			lblDate.setLabelFor(dfDate);
			txtDate.setRedisplayFor(dfDate);
			// On each date change the date is first checked against the first possible date, then
			// passed to the pending deliveries table, then route and stop are refreshed.
			dfDate.addDateChangeListener(new DateChangeListener() {
				@Override
                public void dateChanged(DateChangeEvent e) {
					checkDeliveryDate();
					pendingDeliveriesTable.setDeliveryDate(dfDate.getSQLDate());
					updateRouteAndStopInfoOnPendingDeliveriesTab();
				}
			});

			lblPlantDepartmentForPendingDeliveries = new javax.swing.JLabel();
			lblPlantDepartmentForPendingDeliveries.setText(res.getString("lblPlantDepartmentForPendingDeliveries"));
			txtPlantDepartment = new JABSRedisplayField();
			txtPlantDepartment.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

			lblRoute = new JLabel();
			lblRoute.setText(res.getString("Route"));
			txtRoute = new JABSRedisplayField();
			txtRoute.setPreferredSize(ABSGridBagPanel.MEDIUM_3_FIELD);
			lblStop = new JLabel();
			lblStop.setText(res.getString("lblStop_Text"));
			txtStop = new JABSRedisplayField();
			txtStop.setPreferredSize(ABSGridBagPanel.MEDIUM_3_FIELD);
		}

		lblCombinedTransportationNr = new javax.swing.JLabel();
		// Number field built with arguments (2, 2); its label text and size are set below.
		txtCombinedTransportationNr = new JABSNumberTextField(2, 2);

		this.lblCombinedTransportationNr.setText(res.getString("lblCombinedTransportationNr"));
		txtCombinedTransportationNr.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		lblCombinedTransportationNr.setLabelFor(txtCombinedTransportationNr);

	}

	/**
	 * Fills the route and stop fields on the pending deliveries tab from the record's stop route
	 * info, which must hold exactly two entries: the stop text and then either a Route or a
	 * String.
	 */
	private void updateRouteAndStopInfoOnPendingDeliveriesTab() {
		StandardDelivery sd = (StandardDelivery) getObject();

		if (this.dfDate.getSQLDate() != null) {

			try {
				if (sd.getStopRouteInfo() != null && sd.getStopRouteInfo().size() == 2) {

					String stopInfo = (String) sd.getStopRouteInfo().get(0);

					// An empty stop text clears the field instead of showing an empty value.
					if ("".equals(stopInfo)) {
						this.txtStop.clearField();
					} else {
						txtStop.setText(stopInfo);
					}

					// expect: "String" (no specific route) or an object of class
					// "Route" - with information on the route
					Object routeInfo = sd.getStopRouteInfo().get(1);

					// A Route shows number, description and inactive marking; a non-empty String
					// is shown as both code and description, an empty one clears the field.
					if (routeInfo instanceof Route) {
						Route r = (Route) routeInfo;
						txtRoute.setText(String.valueOf(r.getRouteNumber()), r.getDescription(), !r.isActive());
					} else if (routeInfo instanceof String) {
						String r = String.valueOf(routeInfo);
						if ("".equals(r)) {
							txtRoute.clearField();
						} else {
							txtRoute.setText(r, r);
						}
					}
				}

			} catch (Exception ex) {
				// Errors are only printed, leaving the fields with their previous values.
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Creates the shared line model for this tab before initialize, then lays out the header and
	 * adds the tabs in a fixed order: standards, minimum stock, rental quantities, visits, and
	 * optionally pending deliveries and containers per stop.
	 */
	protected void jbInit() {

		// Standard Delivery table related model
		StandardDeliveryHistoryTableModel.createInstanceForNewTab(isFromSwitch());

		initialize();

		ABSGridBagPanel panelHeader = new ABSGridBagPanel();

		// The two numbers are grid row and column, and the blank labels in column 3 separate the
		// left and right header columns.
		panelHeader.addComponent(lblCustomer, 1, 1);
		panelHeader.addComponent(txtCustomer, 1, 2);
		// filler to emphasize difference and associations between fields (e.g.
		// customer/ member panel)
		panelHeader.addFilledComponent(new JLabel(" "), 1, 3, 1, 1, GridBagConstraints.HORIZONTAL);
		panelHeader.addComponent(lblLastPackingDate, 1, 4);
		panelHeader.addComponent(dfLastPackingDate, 1, 5, 1, 1);

		panelHeader.addComponent(lblDepartment, 2, 1);
		panelHeader.addComponent(txtDepartment, 2, 2);
		panelHeader.addFilledComponent(new JLabel(" "), 2, 3, 1, 1, GridBagConstraints.HORIZONTAL);

		panelHeader.addComponent(lblDistributionPoint, 2, 4);
		panelHeader.addComponent(txtDistributionPoint, 2, 5, 2, 1);

		// Member Panel

		if (hasBDE) {

			panelHeader.addComponent(lblMasterAccount, 3, 1);
			panelHeader.addComponent(txtMasterAccount, 3, 2);
			panelHeader.addFilledComponent(new JLabel(" "), 3, 3, 1, 1, GridBagConstraints.HORIZONTAL);

			// Address Information

			panelHeader.addComponent(lblDeliveryPoint, 3, 4);
			panelHeader.addComponent(txtDeliveryPoint, 3, 5, 2, 1);

			panelHeader.addComponent(lblAccountMgr, 4, 1); // account panel
			panelHeader.addComponent(txtAccountMgr, 4, 2);
			panelHeader.addFilledComponent(new JLabel(" "), 4, 3, 1, 1, GridBagConstraints.HORIZONTAL);

			// Address Information

			panelHeader.addComponent(lblAddress, 4, 4);
			panelHeader.addComponent(txtAddress, 4, 5, 2, 1);

			panelHeader.addComponent(lblServiceEmployee, 5, 1);
			panelHeader.addComponent(txtServiceEmployee, 5, 2);
			panelHeader.addFilledComponent(new JLabel(" "), 5, 3, 1, 1, GridBagConstraints.HORIZONTAL);

			// Address Information
			panelHeader.addComponent(lblZipCodeCity, 5, 4);
			panelHeader.addComponent(txtZipCode, 5, 5, 1, 1);
			panelHeader.addComponent(txtCity, 5, 6, 1, 1);

			panelHeader.addComponent(lblRentPeriod, 6, 1);
			panelHeader.addComponent(txtRentPeriod, 6, 2);
			panelHeader.addFilledComponent(new JLabel(" "), 6, 3, 1, 1, GridBagConstraints.HORIZONTAL);

			panelHeader.addComponent(lblInvoiceFrequency, 7, 1);
			panelHeader.addComponent(txtInvoiceFrequency, 7, 2);
			panelHeader.addFilledComponent(new JLabel(" "), 7, 3, 1, 1, GridBagConstraints.HORIZONTAL);

			panelHeader.addComponent(lblNextVisitDate, 6, 4);
			panelHeader.addComponent(dfNextVisitDate, 6, 5);
			panelHeader.addFilledComponent(new JLabel(" "), 6, 6, 1, 1, GridBagConstraints.HORIZONTAL);
		}

		tabbedPane = new javax.swing.JTabbedPane();

		tabbedPane.addTab(res.getString("Delivery_Standards"), createPanelDeliveryStandards());

		mslTable = new MinStockLevelsTable() {
		};

		tabbedPane.addTab(res.getString("Minimum_Stock_Levels1"), mslTable);

		// Showing the rental or visits tab triggers populateOnFocus, so those tables load only
		// when selected.
		rqTable = new RentalQuantitiesTable() {
			@Override
			public void setVisible(boolean aFlag) {
				super.setVisible(aFlag);
				if (aFlag) { // becomes visible
					populateOnFocus(getCurrentObject());
				}
			}
		};

		tabbedPane.addTab(res.getString("Rental_Quantities1"), rqTable);

		visitsTable = new VisitsTable() {
			@Override
			public void setVisible(boolean aFlag) {
				super.setVisible(aFlag);
				if (aFlag) { // becomes visible
					populateOnFocus(getCurrentObject());
				}
			}
		};

		tabbedPane.addTab(res.getString("Visits"), visitsTable);

		if (cplPendingDeliveries) {
			tabbedPane.addTab(res.getString("PendingDeliveries"), createPanelPendingDeliveries());
		}
		// Only these two database codes get the containers-per-stop tab; for all others the field
		// is set to null explicitly.
		if (isBDE || isBNL) {
			tabbedPane.addTab(res.getString("titleContainersPerStops"), createPanelContainersPerStop());
		} else {
			containersPerStopTable = null;
		}

		setLayout(new java.awt.BorderLayout());
		add(panelHeader, java.awt.BorderLayout.NORTH);
		add(tabbedPane, java.awt.BorderLayout.CENTER);

	}

	/**
	 * Sets isSHL and isANG, lays out the standard delivery fields above the line table and returns
	 * a panel whose visibility passes on to the table.
	 */
	private JPanel createPanelDeliveryStandards() {

		ABSGridBagPanel panelHeader = new ABSGridBagPanel();

		isSHL = false;

		try {
			isSHL = CustomerCode.SHL.getCode().equalsIgnoreCase(ProxyAppServer.getInstance().getDatabaseCode());
		} catch (Exception e) {
			isSHL = false;
		}

		isANG = false;
		try {
			isANG = CustomerCode.ANG.getCode().equalsIgnoreCase(ProxyAppServer.getInstance().getDatabaseCode());
		} catch (Exception e) {
			isANG = false;
		}

		int row = 1;
		panelHeader.addComponent(lblTransportArticle, row, 1);
		panelHeader.addFilledComponent(cmbTransportArticle, row, 2, 1, 1, GridBagConstraints.HORIZONTAL);

		panelHeader.addComponent(lblNumberOfTransportArticles, row, 3);
		panelHeader.addComponent(spNumberOfTransportArticles, row, 4);
		// The row++ on the last call of each row moves following components to the next grid row.
		panelHeader.addComponent(cbGeneratingZeroLines, row++, 5, 2, 1);

		panelHeader.addComponent(lblPlantDepartment, row, 1);
		panelHeader.addFilledComponent(cmbPlantDepartment, row, 2, 1, 1, GridBagConstraints.HORIZONTAL);
		panelHeader.addComponent(lblTruckLoadPosition, row, 3);
		panelHeader.addComponent(txtTruckLoadPosition, row, 4);

		panelHeader.addComponent(lblCorrectNextDelivery, row, 5);
		panelHeader.addComponent(cbCorrectShortages, row++, 6);

		panelHeader.addComponent(cbDeliverSterile, row, 2);
		panelHeader.addComponent(lblCombinedTransportationNr, row, 3);
		panelHeader.addComponent(txtCombinedTransportationNr, row, 4);

		panelHeader.addComponent(cbCorrectOverDeliveries, row++, 6);

		panelHeader.addComponent(cbCleanReturn, row, 2);

		panelHeader.addComponent(cbPlannedData, row, 4);
		panelHeader.addComponent(cbLinenReduction, row++, 5);

		if (hasAverageBasedNormStock || hasAverageBasedStandards) {

			panelHeader.addComponent(lblRecalculate, row, 1);

			// Recalculate checkboxes take consecutive columns starting at 2, while consumption
			// days always sit in columns 4 and 5.
			int col = 2;
			if (hasAverageBasedNormStock) {
				panelHeader.addComponent(cbRecalculateMinStockQty, row, col++);
			}
			if (hasAverageBasedStandards) {
				panelHeader.addComponent(cbRecalculateStdDeliveryQty, row, col++);
				panelHeader.addComponent(lblConsumptionDays, row, 4);
				panelHeader.addComponent(spConsumptionDays, row, 5);
			}
		}
		if (isSHL || isANG) {
			row++;
			panelHeader.addComponent(cbWeighingCategory, row, 2);
			panelHeader.addComponent(cmbWeighingCategory, row, 3, 2, 1);
		}

		// The switched form needs a line table that also reports isFromSwitch as true, so both use
		// the same shared model instance.
		if (isFromSwitch()) {
			sdlTable = new MyStandardDeliveryLineTable() {
                protected boolean isFromSwitch() {
					return true;
				}
			};
		} else {
			sdlTable = new MyStandardDeliveryLineTable() {
			};
		}

		// Selecting a tab changes this panel's visibility, which is passed on so the line table
		// knows when it is shown.
		JPanel panel = new JPanel() {
			@Override
			public void setVisible(boolean aFlag) {
				super.setVisible(aFlag);
				sdlTable.setVisible(aFlag);
			}
		};

		panel.setLayout(new java.awt.BorderLayout());

		panel.add(panelHeader, java.awt.BorderLayout.NORTH);
		panel.add(sdlTable, java.awt.BorderLayout.CENTER);

		return panel;
	}

	private JPanel createPanelPendingDeliveries() {

		// Passes tab selection on to the pending deliveries table, whose own override then calls
		// populateOnFocus.
		JPanel panel = new JPanel() {
			@Override
			public void setVisible(boolean aFlag) {
				super.setVisible(aFlag);
				pendingDeliveriesTable.setVisible(aFlag);
			}
		};

		ABSGridBagPanel panelHeader = new ABSGridBagPanel();

		pendingDeliveriesTable = new PendingDeliveriesTable() {
			@Override
			public void setVisible(boolean aFlag) {
				super.setVisible(aFlag);
				if (aFlag) { // becomes visible
					populateOnFocus(getCurrentObject());
				}
			}
		};

		panelHeader.addComponent(lblPlantDepartmentForPendingDeliveries, 1, 1);
		panelHeader.addComponent(txtPlantDepartment, 1, 3, 2, 1);
		panelHeader.addComponent(lblRoute, 1, 5);
		panelHeader.addFilledComponent(txtRoute, 1, 6, 1, 1, GridBagConstraints.HORIZONTAL);
		panelHeader.addComponent(lblStop, 2, 5);
		panelHeader.addFilledComponent(txtStop, 2, 6, 1, 1, GridBagConstraints.HORIZONTAL);
		panelHeader.addComponent(lblDate, 2, 1);
		panelHeader.addFilledComponent(dfPanel, 2, 3, 1, 1, GridBagConstraints.HORIZONTAL);
		panelHeader.addComponent(txtDate, 2, 4, 1, 1);

		// The wide empty labels take up spare width so the fields stay packed on the left.
		panelHeader.addFilledComponent(new JLabel(), 1, 7, 10, 1, GridBagConstraints.HORIZONTAL);
		panelHeader.addFilledComponent(new JLabel(), 2, 7, 10, 1, GridBagConstraints.HORIZONTAL);

		panel.setLayout(new java.awt.BorderLayout());

		panel.add(panelHeader, java.awt.BorderLayout.NORTH);
		panel.add(pendingDeliveriesTable, java.awt.BorderLayout.CENTER);

		return panel;
	}

	private JPanel createPanelContainersPerStop() {

		// As with the other tabs, visibility is passed on so the table's override triggers
		// populateOnFocus when shown.
		JPanel panel = new JPanel() {
			@Override
			public void setVisible(boolean aFlag) {
				super.setVisible(aFlag);
				containersPerStopTable.setVisible(aFlag);
			}
		};

		ABSGridBagPanel panelHeader = new ABSGridBagPanel();

		containersPerStopTable = new ContainersPerStopTable() {
			@Override
			public void setVisible(boolean aFlag) {
				super.setVisible(aFlag);
				if (aFlag) { // becomes visible
					populateOnFocus(getCurrentObject());
				}
			}
		};

		panel.setLayout(new java.awt.BorderLayout());

		panel.add(panelHeader, java.awt.BorderLayout.NORTH);
		panel.add(containersPerStopTable, java.awt.BorderLayout.CENTER);

		return panel;
	}

	/**
	 * Colours dfNextVisitDate by the stops found for the given date, the customer and the record's
	 * delivery point (-1 when any of them is missing) and makes it non-editable.
	 */
	public void checkStopStatus(JABSRedisplayDate nextVisitDate) {

		StandardDelivery sd = (StandardDelivery) this.getObject();

		if (nextVisitDate.getDate() != null) {
			long customer_ID = customer != null ? customer.getID() : -1;
			long deliveryPoint_ID = -1L;

			if (sd != null && sd.getDistributionPoint() != null && sd.getDistributionPoint().getDeliveryPoint() != null) {
				deliveryPoint_ID = sd.getDistributionPoint().getDeliveryPoint().getID();
			} else {
				deliveryPoint_ID = -1;
			}

			this.dfNextVisitDate.setEditable(false);

			try {

				ArrayList stopInfo = ProxyAppServer.getInstance().getBillingMgr()
						.getStopsForPendingDeliveries(
								ABSUtil.fromDateToLong((java.sql.Date) nextVisitDate.getDate()), customer_ID,
								deliveryPoint_ID);

				if (stopInfo != null && stopInfo.size() > 0) {
					boolean hasHigherPriorityGreen = false;
					boolean hasHigherPriorityYellow = false;
					Iterator stopIt = stopInfo.iterator();

					// Status 0 wins and ends the scan; otherwise any status 3 gives yellow.
					// Example: statuses 3, 5, 0 give green, statuses 5, 3 give yellow, and
					// statuses 5, 6 or no stops give white.
					while (stopIt.hasNext()) {
						Stop s = (Stop) stopIt.next();
						if (s.getStatus() == 0) {
							hasHigherPriorityGreen = true;
							break;
						} else if (s.getStatus() == 3) {
							hasHigherPriorityYellow = true;
						}
					}

					if (hasHigherPriorityGreen) {
						this.dfNextVisitDate.setBackground(ABSStyleProperties.NEW_GREEN_COLOR);
						return;
					} else if (hasHigherPriorityYellow) {
						this.dfNextVisitDate.setBackground(ABSStyleProperties.NEW_YELLOW_COLOR);
						return;
					} else {
						this.dfNextVisitDate.setBackground(Color.WHITE);
						return;
					}
				} else {
					this.dfNextVisitDate.setBackground(Color.WHITE);
				}

			} catch (Exception ex) {
				// A failing server call is only printed and the background keeps its previous
				// colour.
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Returns false as soon as the base form, the line table or, when present, the pending
	 * deliveries table refuses to close its child dialogs.
	 */
	@Override
    public boolean canCloseChildDialogs() {
		boolean retValue = super.canCloseChildDialogs();
		if (!retValue) {
			return false;
		}
		if (!this.sdlTable.closeChildDialogs()) {
			return false;
		}
		if (cplPendingDeliveries) {
			if (!this.pendingDeliveriesTable.closeChildDialogs()) {
				return false;
			}
		}
		return true;
	}

	protected void setCalldeFromDepartmentDashBoard(boolean calldeFromDepartmentDashBoard) {
		this.calldeFromDepartmentDashBoard = calldeFromDepartmentDashBoard;

	}

	protected boolean isCalledFromDepartmentDashBoard() {
		return calldeFromDepartmentDashBoard;
	}

	/**
	 * Lines are loaded by refreshTableModel, so populate only reapplies the toolbar state kept in
	 * customerInactive and accessLevel, and so does the show-only-active toggle.
	 */
	private class MyStandardDeliveryLineTable extends StandardDeliveryLineTable {

		@Override
        public void populate(SelectionCriteria sc) {
			adjustToolbarButtons(customerInactive, accessLevel);
		}

		@Override
        protected void adjustShowOnlyActive() {
			super.adjustShowOnlyActive();
			adjustToolbarButtons(customerInactive, accessLevel);
		}
	}

	/**
	 * Adds a server check to the base validation: the combined transportation number may be shared
	 * by at most two other consumption points of the same customer.
	 */
	@Override
    protected boolean validateObject() {
		boolean bOk = super.validateObject();

		// check for combinedTransportationNr that is already set for 3 or more
		// other standard deliveries of the same customer
		StandardDelivery sd = (StandardDelivery) getCurrentObject();

		try {
			// Example: if three other consumption points of this customer, not counting this
			// record's id, already use number 12, the count is 3, an error dialog appears and
			// validation fails; an empty field skips the check.
			if (this.txtCombinedTransportationNr.getText() != null
					&& !this.txtCombinedTransportationNr.getText().isEmpty()
					&& ProxyAppServer.getInstance().getContractMgr().noOfCPSameCombinedTransportationNr(
							customer.getID(), (int) this.txtCombinedTransportationNr.getValue(), sd.getID()) >= 3) {

				JOptionPane.showMessageDialog(this, res.getString("msgMaxCombinedTransportationNr"),
						res.getString("Error"), JOptionPane.ERROR_MESSAGE);

				return false;

			}
		} catch (Exception ex) {
			// A failing server call is only logged, and the base validation result decides.
			ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
		}

		return bOk;
	}

}
