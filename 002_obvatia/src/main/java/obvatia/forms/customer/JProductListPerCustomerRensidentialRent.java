/*
 * Edits one residential rent record (a ResidentialRent) for the customer that the form gets as its
 * parent object. The base form calls load, create, store and remove, which pass the record to the
 * contract manager on ProxyAppServer. It also calls mapObjectToScreen to fill the widgets,
 * mapScreenToObject to copy them back, and validateObject to check the dates. Property listeners
 * on the product search field, the size and finishing combos and the auto-add checkbox refill the
 * dependent combos and call updatePrices. updatePrices writes the current selection into the rent
 * held by the price field and looks up a price of type 106. The listeners share cust, which
 * mapObjectToScreen sets, and the cached product, size definition and finishing method.
 */
package obvatia.forms.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerResidentialRentPrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.pwb.ResidentialRent;
import obvatia.forms.plant.BusinessUnitComboBox;
import obvatia.forms.product.FinishingMethodComboBox;
import obvatia.forms.product.JABSProductSearchField;
import obvatia.forms.product.SizeDefinitionComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSSpinField;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.Date;
import java.text.NumberFormat;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Residential rent of a product per customer, with its start and end date.
 */
public class JProductListPerCustomerRensidentialRent extends JABSPresentationObject
{
  /**
   * Loaded in jbInit before any widget is built; every label and message text comes from it.
   */
  ABSResourceBundle res;
  /**
   * Set from the parent object on each mapObjectToScreen and then read by updatePrices and the
   * product listener.
   */
  private Customer cust = null;
  /**
   * These three cache the last complete product, size and finishing combination priced by
   * MySizeFinishingMethodListener; they stay null until the first full selection.
   */
  private Product product = null;
  private SizeDefinition sizeDefinition = null;
  private FinishingMethod finishingMethod = null;

  private JLabel lblCustomer;
  private JABSRedisplayField txtCustomer;
  private JLabel lblProduct;
  private JABSProductSearchField srfProduct;
  private JLabel lblSizeDefinition;
  private SizeDefinitionComboBox cmbSizeDefinition;
  private JLabel lblFinishingMethod;
  private FinishingMethodComboBox cmbFinishingMethod;
  private JLabel lblStartDate;
  private JABSDateField dfStartDate;
  private JLabel lblEndDate;
  private JABSDateField dfEndDate;
  private JABSFaddingLabel titleGeneral;
  private JABSCheckBox cbAutoAdd;
  private JLabel lblRentPrice;
  private JGenericPriceField rentPrice;
  private JLabel lblPerWeek;
  private JLabel lblQuantity;
  private JABSSpinField quantityField;
  /**
   * Set to today each time the screen is filled; it is the default start date and the reference
   * day for price list validity.
   */
  private Date currentDate;

  private JLabel lblBusinessUnit;
  private BusinessUnitComboBox cmbBusinessUnit;

  /**
   * Constructor representing an instance of JProductListPerCustomerRensidentialRent object
   */
  public JProductListPerCustomerRensidentialRent()
  {
    // The form starts on an empty rent; the components used below must already exist, so jbInit
    // has to have built them before this body runs.
    setCurrentObject(new ResidentialRent());

    srfProduct.addPropertyChangeListener(new MyProductListener()); //Add a propertylistener to the productsearch field

    // One instance serves both combos, so its cached combination covers a change in either of
    // them.
    MySizeFinishingMethodListener mySizeFinishingMethodListener = new MySizeFinishingMethodListener(); //Add a propertylistener to the sizedefinition and finishing method combobox
    cmbSizeDefinition.addPropertyChangeListener(mySizeFinishingMethodListener);
    cmbFinishingMethod.addPropertyChangeListener(mySizeFinishingMethodListener);

    cbAutoAdd.addPropertyChangeListener(new MyAutoAddComboboxListener());

  }

  /**
   * @see obvatia.swing.JABSPresentationObject#load(long)
   */
  public PersistentObject load(long id) throws Exception
  {
    // Fetches the rent by id through the contract manager's generic load and casts it to
    // ResidentialRent.
    return
      (ResidentialRent)ProxyAppServer.getInstance().
      getContractMgr().genericLoad(id, ResidentialRent.class);
  }

  /**
   * @see obvatia.swing.JABSPresentationObject#store()
   */
  public void store() throws Exception
  {
    ResidentialRent rent = (ResidentialRent)getCurrentObject();
    ProxyAppServer.getInstance().getContractMgr().genericUpdate(rent);
  }

  /**
   * @see obvatia.swing.JABSPresentationObject#create()
   */
  public void create() throws Exception
  {
    ResidentialRent rent = (ResidentialRent)getCurrentObject();
    // Creates the row, then writes the returned id into the record so that later store and remove
    // calls address the new row.
    long id = ProxyAppServer.getInstance().getContractMgr().genericCreate(rent);
    rent.setID(id);
  }

  /**
   * @see obvatia.swing.JABSPresentationObject#remove()
   */
  public void remove() throws Exception
  {
    ResidentialRent rent = (ResidentialRent)getCurrentObject();
    // Deletion needs only the id and the class, not the field values.
    ProxyAppServer.getInstance().getContractMgr().genericDelete(rent.getID(),
      ResidentialRent.class);
  }

  /**
   * @see obvatia.swing.JABSPresentationObject#mapObjectToScreen(PersistentObject)
   */
  protected void mapObjectToScreen(PersistentObject po)
  {
    ResidentialRent rent = (ResidentialRent)po;
    currentDate = new Date(System.currentTimeMillis());
    // The rent is always tied to the parent customer, so a record opened under a customer cannot
    // keep a different customer; with no parent the customer becomes null.
    cust = (Customer)getParentObject(); //Get the related customer
    rent.setCustomer(cust);

    if (cust != null)
      txtCustomer.setText(String.valueOf(cust.getNumber()), cust.getName(), cust.isDisplayInactive());
    srfProduct.setPersistentObject(rent.getProduct());
    // Limits product search results to this customer's products.
    if (cust != null)
      srfProduct.setFilterForCustomer(cust.getID());

    if (rent.getProduct() != null) { //If a product is set then fill size definition and finishing method combobox
      rent.getSizedefinition();
      rent.getFinishingMethod();
      // The combos are filled with the product's options first, so that the stored values can be
      // selected in them below.
      cmbSizeDefinition.refresh(rent.getProduct().getID());
      cmbFinishingMethod.refresh(rent.getProduct().getID(), false, false);
    } else {
      cmbSizeDefinition.removeAllItems();
      cmbFinishingMethod.removeAllItems();
    }
    // Selects the stored size definition and finishing method once the lists are in place.
    cmbSizeDefinition.refreshExtraObjectAndSelect(rent.getSizedefinition());
    cmbFinishingMethod.refreshExtraObjectAndSelect(rent.getFinishingMethod());
    // A new rent with no start date defaults to today.
    dfStartDate.setDate(rent.getStartDate() == null ? currentDate : rent.getStartDate());
    dfEndDate.setDate(rent.getEndDate());

    // In mode 2 the product, size and finishing fields are locked; in other modes they are
    // editable only at access level 0.
    if (getMode() == 2) {
      srfProduct.setEnabled(false);
      cmbSizeDefinition.setEnabled(false);
      cmbFinishingMethod.setEnabled(false);
    } else {
      srfProduct.setEnabled(getAccessLevel() == 0);
      cmbSizeDefinition.setEnabled(getAccessLevel() == 0);
      cmbFinishingMethod.setEnabled(getAccessLevel() == 0);
    }
    // A stored auto-add quantity above zero means the checkbox is on: 3 gives a checked box and an
    // enabled spinner showing 3, while 0 gives an unchecked box and a disabled spinner.
    cbAutoAdd.setSelected(rent.getAutoAddQuantity() > 0);
    quantityField.setValue(rent.getAutoAddQuantity());
    quantityField.setEnabled(rent.getAutoAddQuantity() > 0);

    if (cust != null) {
      if (rent.getProduct() != null) {
        // With a product set, the list holds the business units valid for this customer and
        // product.
        cmbBusinessUnit.refreshForResidentialRentBU(cust.getID(), rent.getProduct().getID());
        cmbBusinessUnit.setSelectedItem(rent.getBusinessUnit());
      }
      int items = cmbBusinessUnit.getItemCount();
      // Exactly one unit is picked automatically. With zero or several, or with no product, the
      // list is reloaded with the customer's rent business units and the stored unit is selected;
      // for example, three product units are replaced by the customer list.
      if (items == 1) {
        cmbBusinessUnit.setSelectedIndex(0);
      } else {
        cmbBusinessUnit.refreshForRentBU(cust.getID());
        cmbBusinessUnit.setSelectedItem(rent.getBusinessUnit());
      }
    }

    // The price field works only for customers whose residential settings return 1 from
    // getRentForClients; for every other customer it stays disabled.
    if (cust == null || cust.getCustomerResidentialSettings() == null || cust.getCustomerResidentialSettings().getRentForClients() != 1) {
      rentPrice.setEnabled(false);
    } else {
      try {
        // The parent must be set before updatePrices runs, because updatePrices does nothing
        // without it.
        rentPrice.setParentPO(rent);
        rentPrice.setAccessLevel(getAccessLevel());
        updatePrices();
        // The field stays disabled unless the price list loop below finds a qualifying list.
        rentPrice.setEnabled(false);

        // The currency is reloaded in full so that its decimal count can be read; it is written
        // back onto the customer further down.
        Currency currency = (Currency)ProxyAppServer.getInstance().getCustomerMgr().genericLoad(cust.getCurrency().getID(), Currency.class);
        SelectionCriteria sc = new SelectionCriteria(); //selection criteria for the price lists of the customer
        // Selects the price lists whose customer_id equals this customer; the codes 1 and 9 are
        // passed through unchanged.
        sc.addCondition("customer_id", 1,
            Long.valueOf(cust.getID()), 9);
        ArrayList pricelists = ProxyAppServer.getInstance().getCustomerMgr().genericGetAll(sc,
                PriceListPerCustomer.class);

        if (pricelists != null && pricelists.size() > 0) {
          for (int i = 0; i < pricelists.size(); i++) {
            PriceListPerCustomer list = (PriceListPerCustomer)pricelists.get(i);
            // A list qualifies when it has price type 2, no general price list, became active on
            // or before today and becomes inactive after today. A list active since yesterday and
            // inactive from tomorrow qualifies, but one inactive from today gives 0, not above 0,
            // and is skipped. The loop stops at the first match.
            if (list.getPriceType() == 2 && list.getGeneralPriceList() == null && ABSUtil.compareSQLDates(list.getDateActive(), currentDate) <= 0 && ABSUtil.compareSQLDates(list.getDateInactive(), currentDate) > 0) {
              rentPrice.setEnabled(true);
              break;
            }
          }
        }
        cust.setCurrency(currency);
        // This replaces the priority that updatePrices fetched from the server just above.
        rentPrice.setSpecificPriority(1);

        NumberFormat numberFormat = NumberFormat.getInstance();
        // The price shows exactly the currency's number of decimals; with 2, a price of 12.5
        // displays as 12.50.
        numberFormat.setMinimumFractionDigits(currency.getDecimals());
        numberFormat.setMaximumFractionDigits(currency.getDecimals());
        rentPrice.setNumberFormat(numberFormat);

      } catch (Exception e) {
        // Any failure skips the remaining steps and is handled without a dialog.
        ExceptionHandler.handle(e);
      }
    }
  }

  /**
   * @see obvatia.swing.JABSPresentationObject#mapScreenToObject(PersistentObject)
   */
  protected void mapScreenToObject(PersistentObject po)
  {
    ResidentialRent rent = (ResidentialRent)po;
    // Quantity and dates are written in every mode.
    rent.setAutoAddQuantity(quantityField.getIntValue());
    rent.setStartDate(dfStartDate.getSQLDate());
    rent.setEndDate(dfEndDate.getSQLDate());

    // Product, size, finishing method and customer are copied back only in modes 1 and 4; in other
    // modes the record keeps its loaded values.
    if (getMode() == 1 || getMode() == 4) {
      rent.setProduct(srfProduct.getSelectedProduct());
      rent.setSizedefinition((SizeDefinition)cmbSizeDefinition.getSelectedItem());
      rent.setFinishingMethod((FinishingMethod)cmbFinishingMethod.getSelectedItem());
      rent.setCustomer(cust);

      if (rentPrice.getParentPO() != null) {
	  // Each type-106 price held by the price field's parent gets the rent's current product,
	  // finishing method and size definition, so stored prices match the combination being saved.
	  ArrayList rentPrices = rentPrice.getParentPO().getAllPrices(106);
	  if (rentPrices != null && rentPrices.size() > 0) {
	    for (int i = 0; i < rentPrices.size(); i++) {
	      CustomerResidentialRentPrice price = (CustomerResidentialRentPrice)rentPrices.get(i);
	      price.setProduct(rent.getProduct());
	      price.setFinishingMethod(rent.getFinishingMethod());
	      price.setSizeDefinition(rent.getSizedefinition());
	    }
	  }
	  // The list is written back even when it is null or empty.
	  rent.setAllPrices(106, rentPrices);
       }
    }

    // The business unit is written in every mode.
    rent.setBusinessUnit((BusinessUnit)cmbBusinessUnit.getSelectedItem());
  }

  /**
  * Updates the price and the dialog fields based on any changes
  */
  private void updatePrices()
  {
    try
    {
      // updatePrices does nothing unless mapObjectToScreen has attached a parent, which happens
      // only for rent-for-clients customers, and unless product, size and finishing method are all
      // chosen.
      ResidentialRent rentParent = (ResidentialRent)rentPrice.getParentPO();
      if (rentParent == null)
      {
        return;
      }

      if (srfProduct.getSelectedProduct() == null)
      {
        return;
      }
      if (cmbSizeDefinition.getSelectedItem() == null)
      {
        return;
      }
      if (cmbFinishingMethod.getSelectedItem() == null)
      {
        return;
      }

      // The server calls take today's date in ABSUtil's long form.
      long currentDate = ABSUtil.fromDateToLong(new java.sql.Date(System.
          currentTimeMillis()));
      Product prod = srfProduct.getSelectedProduct();
      SizeDefinition sizeDef = (SizeDefinition)cmbSizeDefinition.
          getSelectedItem();
      FinishingMethod finMeth = (FinishingMethod)cmbFinishingMethod.
          getSelectedItem();

      // Copying the selection into the parent before the lookup lets findPrice see the current
      // combination before mapScreenToObject runs.
      rentParent.setProduct(prod);
      rentParent.setSizedefinition(sizeDef);
      rentParent.setFinishingMethod(finMeth);

      rentPrice.setParentPO(rentParent);

      if (cust != null) {
          // The specific price list priority is fetched for price type 2 as of today.
          int specificPriceListPriority = ProxyAppServer.getInstance().getContractMgr().getSpecificPriceListPriority(cust.getID(), 2, currentDate);
          rentPrice.setSpecificPriority(specificPriceListPriority);

          if (cust.getCustomerResidentialSettings() != null && cust.getCustomerResidentialSettings().getRentForClients() == 1) {
            // A price is looked up only for rent-for-clients customers; otherwise the field keeps
            // its previous price.
            GenericPrice price = ProxyAppServer.getInstance().getContractMgr().findPrice(106, rentParent, currentDate);
            rentPrice.setGenericPrice(price);
          }
      }

    }
    catch (Exception ex)
    {
      // Unlike the other handlers in this form, failures here are shown in a dialog with the
      // retrieve message.
      ExceptionHandler.handleWithDialog(ex, res.getString("msgCannot_retrieve"));
    }
  }

  /**
   * @see obvatia.swing.JABSPresentationObject#validateObject()
   */
  protected boolean validateObject()
  {
    // The base checks run first; a failure there returns before the date comparison.
    if (!super.validateObject()) {
      return false;
    }

    java.sql.Date date1 = dfStartDate.getSQLDate();
    java.sql.Date date2 = dfEndDate.getSQLDate();
    // An end date before the start date is rejected, for example a start on the 10th and an end on
    // the 9th, while the same day passes because compareTo returns 0.
    if (date1.compareTo(date2) > 0) {
      JOptionPane.showMessageDialog(this, res.getString("msgEnd_Date_should_be"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
      return false;
    }
    return true;
  }

  protected void jbInit()
  {
    // The bundle must exist before createHeaderPanel, which reads every label text from it.
    res = ABSResourceBundle.getBundle("ProductListPerCustomer_Res");
    createHeaderPanel();

    // Rows are numbered by the first argument, matching the row comments below.
    ABSGridBagPanel headerPanel = new ABSGridBagPanel();

    //Row 1
    headerPanel.addComponent(lblCustomer, 1, 1);
    headerPanel.addFilledComponent(txtCustomer, 1, 2, 4, 1, GridBagConstraints.HORIZONTAL);

    headerPanel.addComponent(lblFinishingMethod, 1, 6, 2, 1);
    //Row 2
    headerPanel.addComponent(lblProduct, 2, 1);
    headerPanel.addFilledComponent(srfProduct, 2, 2, 4, 1, GridBagConstraints.HORIZONTAL);
    headerPanel.addComponent(cmbFinishingMethod, 2, 6, 2, 1);
    //Row 3
    headerPanel.addComponent(lblSizeDefinition, 3, 1);
    headerPanel.addFilledComponent(cmbSizeDefinition, 3, 2, 2, 1, GridBagConstraints.HORIZONTAL);
    headerPanel.addAnchoredComponent(lblStartDate, 3, 4, GridBagConstraints.EAST);
    headerPanel.addAnchoredComponent(dfStartDate, 3, 5, GridBagConstraints.EAST);
    headerPanel.addComponent(lblEndDate, 3, 6);
    headerPanel.addAnchoredComponent(dfEndDate, 3, 7, GridBagConstraints.EAST);
    //Row 4 and below
    headerPanel.addFilledComponent(titleGeneral, 4, 1, 7, 1, GridBagConstraints.HORIZONTAL);
    headerPanel.addComponent(lblRentPrice, 5, 1, 1, 1);
    headerPanel.addComponent(rentPrice, 5, 2, 1, 1);
    headerPanel.addComponent(lblPerWeek, 5, 3, 1, 1);
    headerPanel.addComponent(cbAutoAdd, 6, 2, 2, 1);
    headerPanel.addComponent(lblQuantity, 7, 2, 1, 1);
    headerPanel.addComponent(quantityField, 7, 3, 1, 1);

    headerPanel.addComponent(lblBusinessUnit, 8, 1, 1, 1);
    headerPanel.addFilledComponent(cmbBusinessUnit, 8, 2, 3, 1, GridBagConstraints.HORIZONTAL);

    // Placed at NORTH, the grid keeps its preferred height at the top of the form.
    this.setLayout(new BorderLayout());
    this.add(headerPanel, BorderLayout.NORTH);
  }

  private void createHeaderPanel()
  {
    lblCustomer = new JLabel();
    lblCustomer.setText(res.getString("lblCustomer_Text"));
    txtCustomer = new JABSRedisplayField();
    txtCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    lblCustomer.setLabelFor(txtCustomer);

    lblProduct = new JLabel();
    lblProduct.setText(res.getString("lblProduct_Text"));
    srfProduct = new JABSProductSearchField();
    srfProduct.setType('B');
    srfProduct.setAllowedTypesOfMerchandize(1);
    // Product, size, finishing method and both dates are flagged not-null; validateObject compares
    // the two dates directly.
    srfProduct.setNotNull(true);
    srfProduct.setDisplayOneColumn(false);
    srfProduct.setFilterForBusinessUnit(false);
    srfProduct.setFilterForActive(true);
    srfProduct.setSearchWithoutProductGroups(true);
    srfProduct.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    srfProduct.setChangeBackgroundColorOnInactive(true, false);
    lblProduct.setLabelFor(srfProduct);
    srfProduct.getAccessibleContext().setAccessibleName(res.getString("lblProduct_Text"));

    lblSizeDefinition = new JLabel();
    lblSizeDefinition.setText(res.getString("lblSizeDefinition_Text"));
    cmbSizeDefinition = SizeDefinitionComboBox.createComboBox();
    cmbSizeDefinition.setHighlightUnavailableObject(true, false);
    cmbSizeDefinition.setNotNull(true);
    cmbSizeDefinition.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
    lblSizeDefinition.setLabelFor(cmbSizeDefinition);

    lblFinishingMethod = new JLabel();
    lblFinishingMethod.setText(res.getString("lblFinishingMethod_Text"));
    cmbFinishingMethod = FinishingMethodComboBox.createComboBox();
    cmbFinishingMethod.setHighlightUnavailableObject(true, false);
    cmbFinishingMethod.setNotNull(true);
    cmbFinishingMethod.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
    lblFinishingMethod.setLabelFor(cmbFinishingMethod);

    lblStartDate = new JLabel();
    lblStartDate.setText(res.getString("lblStartDate_Text"));
    dfStartDate = new JABSDateField();
    dfStartDate.setNotNull(true);
    lblStartDate.setLabelFor(dfStartDate);

    lblEndDate = new JLabel();
    lblEndDate.setText(res.getString("lblEndDate_Text"));
    dfEndDate = new JABSDateField();
    dfEndDate.setNotNull(true);
    dfEndDate.setEndDateField();
    lblEndDate.setLabelFor(dfEndDate);

    titleGeneral = new JABSFaddingLabel();
    titleGeneral.setText(res.getString("titleGeneral"));

    cbAutoAdd = new JABSCheckBox();
    cbAutoAdd.setText(res.getString("cbAutoAddText"));

    lblPerWeek = new JLabel();
    lblPerWeek.setText(res.getString("lblPerWeek"));

    lblRentPrice = new JLabel();
    lblRentPrice.setText(res.getString("lblRentPrice"));
    // After saving prices through the field, the form is marked as changed, so the edit counts as
    // a change of the rent.
    rentPrice = new JGenericPriceField(106) {
      public void saveChanges(ArrayList pricesToSave) throws Exception {
        super.saveChanges(pricesToSave);
        JProductListPerCustomerRensidentialRent.this.setSomethingChanged(true);
      }
    };
    // This default format is replaced in mapObjectToScreen by one with the customer's currency
    // decimals.
    rentPrice.setNumberFormat(NumberFormat.getInstance());
    rentPrice.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);

    lblQuantity = new JLabel();
    lblQuantity.setText(res.getString("lblQuantity"));
    quantityField = new JABSSpinField();
    // The spinner stays disabled until auto-add is checked and accepts values from 0 to
    // Integer.MAX_VALUE.
    quantityField.setEnabled(false);
    quantityField.setMinMaxValues(0, Integer.MAX_VALUE);

    lblBusinessUnit = new JLabel();
    lblBusinessUnit.setText(res.getString("lblRentBU"));
    cmbBusinessUnit = new BusinessUnitComboBox();
    cmbBusinessUnit.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    lblBusinessUnit.setLabelFor(cmbBusinessUnit);
  }

  /*
  * Listens to changes in the product search field and reloads the size definition
  * and finishing method combos accordingly
  */
  private class MyProductListener implements PropertyChangeListener
  {
    public void propertyChange(java.beans.PropertyChangeEvent evt)
    {
      // Events other than selectedItem are ignored.
      if (!evt.getPropertyName().equals("selectedItem"))
      {
        return;
      }

      Product prod = (Product)srfProduct.getPersistentObject();
      if (prod == null)
      { //If it is set to null, remove all items from the combos
        cmbSizeDefinition.removeAllItems();
        cmbFinishingMethod.removeAllItems();
        return;
      }

      try
      {
        // A product with models needs the user's confirmation; if they decline, the field and both
        // combos are cleared and nothing else happens.
        if (ProxyAppServer.getInstance().getProductMgr().hasModels(prod.getID()))
        {
          if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(srfProduct,
              res.getString("msgThis_Product_Has"), res.getString("Warning"),
              JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE))
          {
            //Product has models and the user did not confirm, so the product search field is cleared
            srfProduct.setPersistentObject(null);
            cmbSizeDefinition.removeAllItems();
            cmbFinishingMethod.removeAllItems();
            return;
          }
        }
      }
      catch (Exception ex)
      {
        // A failure in the models check is handled and the refresh still goes ahead.
        ExceptionHandler.handle(ex);
      }

      //Refresh the size definition and finishing method comboboxes
      cmbSizeDefinition.refresh(prod.getID());
      // The combos are refilled for the new product before updatePrices reads their selections.
      cmbFinishingMethod.refresh(prod.getID(), false, false);
      updatePrices();
          try {
              // The selected product is replaced by its full info from the product manager and put
              // back into the field.
              prod = (Product)ProxyAppServer.getInstance().getProductMgr().getProductInfo(prod.getID());
              srfProduct.setPersistentObject(prod);
       } catch (Exception ex) {
             ExceptionHandler.handle(ex);
      }

        if (prod != null) {
            // Unlike mapObjectToScreen, a product change picks the first business unit valid for
            // the customer and product rather than keeping the stored one.
            cmbBusinessUnit.refreshForResidentialRentBU(cust.getID(), prod.getID());
            int items = cmbBusinessUnit.getItemCount();
            if (items > 0) {
                cmbBusinessUnit.setSelectedIndex(0);
            }
        }

    }
  }

  /**
  * Listens to changes on the size definition and finishing method comboboxes
  * in order to retrieve the new price
  */
  private class MySizeFinishingMethodListener implements PropertyChangeListener
  {
    public void propertyChange(java.beans.PropertyChangeEvent evt)
    {
      if (!evt.getPropertyName().equals("selectedItem"))
        return;

      Product prod = (Product)srfProduct.getPersistentObject();
      SizeDefinition sizeDef = (SizeDefinition)cmbSizeDefinition.getSelectedItem();
      FinishingMethod finMeth = (FinishingMethod)cmbFinishingMethod.getSelectedItem();

      // The listener waits until product, size and finishing method are all chosen.
      if (prod == null || sizeDef == null || finMeth == null)
        return;

      // A server lookup happens only when the combination differs from the cached one, so
      // selecting the same combination again makes no call.
      if (product == null || !product.equals(prod) || sizeDefinition == null ||
          !sizeDefinition.equals(sizeDef) || finishingMethod == null || !finishingMethod.equals(finMeth))
      {
        product = prod;
        sizeDefinition = sizeDef;
        finishingMethod = finMeth;

        //The new parameters are different, so the price needs to be updated
        updatePrices();
      }
    }
  }

  /**
  * Listens to changes in the autoadd checkbox
  * in order to set up the quantity field
  */
  private class MyAutoAddComboboxListener implements PropertyChangeListener
  {
    public void propertyChange(java.beans.PropertyChangeEvent evt)
    {
      // JABSCheckBox signals a change through the selectedItem property, so other property names
      // are ignored.
      if (!evt.getPropertyName().equals("selectedItem"))
        return;

      // Unchecking clears the quantity; checking again starts at 0 rather than restoring the
      // earlier value, so 5, then uncheck, then check gives 0.
      quantityField.setEnabled(cbAutoAdd.isSelected()); //Set the quantity enabled only if the autoadd is selected
      if (!quantityField.isEnabled())
        quantityField.clearField(); //Reset the quantity to empty string
      else
      {
        quantityField.setValue(0);
      }
    }
  }
}
