/*
 * Shows and edits a customer's rent prices for a ProductListPerCustomer parent, building on
 * JGenericPriceField. Almost every step branches on the parent's rent type, or on 10 when the loan
 * flag is set. Rent types 1, 5, 6, 7 and 10 (and 8 in getGenericPrice and setParentPO) show one
 * current price. Other rent types show a "multiple" text with an HTML tooltip listing the
 * changes-per-week prices. setParentPO or setParentPOForLoan binds the parent, may copy general
 * prices into customer-specific ones for a parent not yet stored, and then displays the result.
 * saveChanges writes prices back, and the inner table hides or shows columns for the rent type.
 */
package obvatia.forms.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.GeneralRentPrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.GenericRentPrice;
import obvatia.bl.customer.IPriceParent;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.models.customer.GenericRentPriceTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSComboBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.AmountCellRenderer;
import obvatia.swing.table.DateCellEditor;
import obvatia.swing.table.IABSTableModel;
import obvatia.swing.table.MyComboBoxCellEditor;
import obvatia.swing.table.NumberCellEditor;
import obvatia.swing.table.NumberOrStarCellEditor;
import obvatia.swing.table.RealCellEditor;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.awt.Component;
import java.awt.Cursor;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * A Component for handling product list per customer rent prices.
 * The rent prices are either simple rent prices, or rent prices based on changes per week.
 */

public class JGenericRentPriceField extends JGenericPriceField {
    /**
     * Supplies every label, tooltip header and warning text used by the field; the inner table
     * keeps its own instance of the same bundle.
     */
    ABSResourceBundle res = ABSResourceBundle.getBundle("Prices_Res");
    /**
     * Only read by isApplicable, and only when the parent's rent type is 2; there the values 1, 2
     * and 4 make the price applicable. It must be set before setParentPO to have any effect.
     */
    private int grSpec;
    /**
     * Read once in the constructor. For rent type 8 it decides whether the table shows the
     * invoice-frequency combo column (model column 10) or model column 9.
     */
    private boolean hasInvoicePerActivity;
    /**
     * Comes from the boolean server setting SETPRICEPERCHANGE. When false, prices whose changes
     * per week is -1 are left out of the multiple-price tooltip. It stays false if the lookup
     * fails.
     */
    private boolean setPricePerChange;
    /**
     * When true, the rent type is taken as 10 and price type 104 is used for deleting, refreshing
     * and creating prices instead of the inherited type.
     */
    private boolean isLoanRentPrice = false;
    /**
     * customer invoice frequency
     */
    private long invoiceFreq = -1;

    /**
     * Passes 2 to the base field, then reads a module flag and a setting from the application
     * server; both lookups catch their exceptions so the field is always built.
     */
    public JGenericRentPriceField() {
        super(2);

        // The module is checked for the plant of the current business unit. On any exception the
        // error is only logged and the flag falls back to false, so rent type 8 then uses the
        // column-9 layout.
        try {
            hasInvoicePerActivity = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "INVOICEPERACTIVITY");
        } catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, "Cannot check module INVOICEPERACTIVITY");
            hasInvoicePerActivity = false;
        }

        // Unlike the module check, a failing lookup here is passed to ExceptionHandler.handle, and
        // setPricePerChange keeps its default of false.
        try {
            setPricePerChange = ProxyAppServer.getInstance().getBooleanSettingValue("SETPRICEPERCHANGE");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
    }

    /**
     * Factory hook for the base class. initDialogs and setParentPO later cast the table back to
     * GenericRentPriceTable to call setRentType.
     */
    protected GenericPriceTable createPriceTable(JDialog dialog) {
        return new GenericRentPriceTable(dialog, this);
    }

    /**
     * This method is used when we change customer invoice frequency 
     * 
     * @param invoiceFreq
     */
    public void changeRentPriceFrequency(long invoiceFreq) {

        // Only stored; the display is not refreshed. setGenericPrice reads it for rent type 8 to
        // pick the tooltip price whose invoice frequency number matches. The initial -1 or a 0
        // disables that choice because the check needs a value above 0.
        this.invoiceFreq = invoiceFreq;

    }

    // return price according to rent type
    public GenericPrice getGenericPrice() {
        // Rent types 1, 5, 6, 7, 8 and 10 have one current price, so the base result is returned.
        // Any other type, for example 4, returns null because its display comes from the parent's
        // changes-per-week list.
        int rentType = isLoanRentPrice ? 10 : ((ProductListPerCustomer) parentPO).getRentType(hasUnderUse);
        // only if there are single prices
        if (rentType != 1 &&
                rentType != 5 &&
                rentType != 6 &&
                rentType != 7 &&
                rentType != 8 &&
                rentType != 10) {
            return null;
        }
        return super.getGenericPrice();
    }

    /**
     * When a newly inserted price is deleted and no prices remain, the changes per week prices
     * are cleared and the displayed price is reset
     *
     * @param price
     * @throws Exception
     */
    public void deletePrice(GenericPrice price) throws Exception {
        // Loan prices live under price type 104, so the base deletion needs that type; otherwise
        // the field's own type is used.
        int priceType = isLoanRentPrice ? 104 : type;
        super.deletePrice(price, priceType);

        // Cleanup happens only for a price inserted in this session (flag 'I'). If the base
        // deletion left dataArray empty, the parent's changes-per-week list is cleared in place
        // and the display is reset through setGenericPrice(null).
        if (price.getDbFlag() == 'I') {
            ArrayList allChangePerWeekPrices = ((ProductListPerCustomer) parentPO).getAllChangePerWeekCurrentPrices();
            if (dataArray == null || dataArray.size() == 0) {
                if (allChangePerWeekPrices != null) {
                    allChangePerWeekPrices.clear();
                }
                setGenericPrice(null);
            }
        }
    }

    /**
     * For single price rent types the given price is displayed.
     * <P>
     * For the other rent types the changes per week prices of the parent are displayed;
     * when there are several of them, they are listed in the tooltip.
     *
     * @param genericPrice
     */
    public void setGenericPrice(GenericPrice genericPrice) {
        // Nothing is shown before a parent is bound, because the rent type below is read from it.
        if (parentPO == null) {
            return;
        }
        // in case of changesPerWeek price genericPrice will be null in order to display the correct tooltip
        int rentType = isLoanRentPrice ? 10 : ((ProductListPerCustomer) parentPO).getRentType(hasUnderUse);
        // Type 8 is not in this list, so rent type 8 takes the multiple-price path, where
        // invoiceFreq can still select one price.
        if (rentType != 1 &&
                rentType != 5 &&
                rentType != 6 &&
                rentType != 7 &&
                rentType != 10) {
            //we have changesPerWeek prices
            ArrayList allChangePerWeekPrices = null;
            allChangePerWeekPrices = ((ProductListPerCustomer) parentPO).getAllChangePerWeekCurrentPrices();
            // An empty or missing list blanks the display. Exactly one price is shown directly,
            // with no tooltip table.
            if (allChangePerWeekPrices == null || allChangePerWeekPrices.size() == 0) {
                super.setGenericPrice(null);
                return;
            }
            // The single entry is cast to GenericRentPrice, as are all entries in the loop below.
            if (allChangePerWeekPrices.size() == 1) {
                super.setGenericPrice((GenericRentPrice) allChangePerWeekPrices.get(0));
                return;
            }
            //sort
            Collections.sort(allChangePerWeekPrices, new MyChangesPerWeekComparator());
            genericPrice = null;
            // The display is cleared before the loop; for rent type 8 the loop may set a matching
            // price again.
            super.setGenericPrice(null);

            String priceList = res.getString("Price_List");
            // The middle column header depends on the rent type: 2 gives No_of_Changes, 4 gives
            // Frequency, and any other type, such as 8, gives Invoice_Frequency.
            String noOfChanges = (rentType == 2) ? res.getString("No_of_Changes") : ((rentType == 4) ? res.getString("Frequency") : res.getString("Invoice_Frequency"));
            String price = res.getString("Price1");
            // The header row opens an HTML table. Each listed price appends one row, and the table
            // is closed after the loop.
            String tooltipText = "<HTML><head><title></title><style type=\"text/css\"><!-- td { font-size : 10pt;font-family : Arial;}//--></style></head><body>   <table border=\"0\" width=\"100%\"><tr>\t" +
                    "<td>" + priceList + "</td>" + "<td align=\"right\">" + noOfChanges + "</td>" + "<td align=\"right\">" + price + "</td></tr>";

            String priceListDesc;
            for (Iterator it = allChangePerWeekPrices.iterator(); it.hasNext();) {
                GenericRentPrice grp = (GenericRentPrice) it.next();
                priceListDesc = "";
                // A price without a general price list is customer specific; otherwise the row
                // shows the list's code and description.
                if (grp.getGeneralPriceList() == null) {
                    priceListDesc = res.getString("Customer_specific");
                } else {
                    priceListDesc = grp.getGeneralPriceList().getCode() + " " + grp.getGeneralPriceList().getDescription();
                }
                //no_of_changes -1 means * - not specified by the user;
                //such prices are only shown when a price per change can be set
                if (grp.getChangesPerWeek() == -1 && !setPricePerChange) {
                    continue;
                }
                // For rent type 8 the middle cell shows the option text of the invoice frequency
                // number from the model's frequency options. For type 2 a -1 shows as "*"; for
                // other types the number is printed as it is. The price uses numberFormat, and the
                // row is closed with the "_td_tr_" resource string.
                tooltipText = tooltipText + "<tr>" +
                        "\t<td>" + priceListDesc + "</td>" + "<td align=\"right\">" + (rentType == 8 ? GenericRentPriceTableModel.createRBPriceFrequencyNumber().getOptionText(grp.getInvoiceFrequencyNumber()) : (grp.getChangesPerWeek() == -1 && rentType == 2 ? "*" : grp.getChangesPerWeek() + "")) +
                        "</td>" + "<td align=\"right\">" + (numberFormat.format(grp.getPrice())) + res.getString("_td_tr_");
                // select the price matching the customer invoice frequency
                if (rentType == 8 && invoiceFreq > 0 && invoiceFreq == grp.getInvoiceFrequencyNumber()) {
                    // If several prices match the frequency, the last one in sorted order stays
                    // displayed, because each match overwrites the previous one.
                    super.setGenericPrice(grp);
                }
            }
            tooltipText = tooltipText + "</table></body></html>";
            setToolTipText(tooltipText);
            // The BK_MULTIPLE background and the "_multiple_1" text show that several prices
            // apply; the values themselves appear only in the tooltip.
            setBackground(BK_MULTIPLE);
            setText(res.getString("_multiple_1"));
        } else {
            // Single-price types show the given price unchanged; null blanks the field.
            super.setGenericPrice(genericPrice);
        }
    }

    /**
     * For each invoice frequency number, keeps the price with the latest start date that is not
     * after today. The input list is sorted in place. Null or empty input is returned as the same
     * reference. The result follows HashMap iteration order, not the sorted order.
     */
    public ArrayList getRENTActivePriceListPerInvFreq(ArrayList prices, Date today) {

        if (prices == null || prices.size() < 1) {
            return prices;
        }
        //sort by invoiceFrequencyNumber
        Collections.sort(prices, new MyPricePerInvFreqComparator());
        ArrayList activePrices = new ArrayList();
        GenericRentPrice source = null;
        GenericRentPrice dest = null;
        HashMap hm = new HashMap();
        for (Iterator it = prices.iterator(); it.hasNext();) {
            source = (GenericRentPrice) it.next();
            dest = (GenericRentPrice) hm.get(new Integer(source.getInvoiceFrequencyNumber()));
            // The first price seen for a frequency is kept only if it has already started; prices
            // starting after today are skipped.
            if (dest == null && ABSUtil.compareSQLDates(source.getStartDate(), today) <= 0) {
                hm.put(new Integer(source.getInvoiceFrequencyNumber()), source);
            }
            // A later started price replaces the kept one when its start date is not earlier.
            // Because the list is sorted by frequency and then start date, the last started price
            // wins. Example: starts d1 < d2 < d3 with today between d2 and d3 keep d1, then d2,
            // and skip d3.
            if (dest != null && ABSUtil.compareSQLDates(source.getStartDate(), today) <= 0 && ABSUtil.compareSQLDates(dest.getStartDate(), source.getStartDate()) <= 0) {
                hm.put(new Integer(source.getInvoiceFrequencyNumber()), source);
            }
        }
        // Frequencies whose prices all start in the future get no entry, so the result can be
        // empty.
        if (hm.values() != null) {
            for (Iterator it = hm.values().iterator(); it.hasNext();) {
                source = (GenericRentPrice) it.next();
                activePrices.add(source);
            }
        }
        return activePrices;
    }

    /**
     * For rent type 8 only one price per invoiceFrequencyNumber is kept: the one
     * with the latest StartDate <= today.
     * In other cases the super functionality is used.
     *
     * @param prices
     * @param today
     * @return
     */
    public ArrayList getRENTActivePriceList(ArrayList prices, Date today) {
        // Without a parent the rent type is -1, and the base selection is used.
        int rentType = ((parentPO != null) ? ((ProductListPerCustomer) parentPO).getRentType(hasUnderUse) : -1);
        if (rentType == 8) {
            return getRENTActivePriceListPerInvFreq(prices, today);
        } else {
            return super.getRENTActivePriceList(prices, today);
        }
    }

    public void setGRSpec(int grSpec) {
        // Takes effect at the next applicability check, in setParentPO or setParentPOForLoan.
        this.grSpec = grSpec;
    }

    /**
     * Checks if price1 and price2 are overlapping
     * @param price1
     * @param price2
     * @return  false  if the prices are equal with respect to startDate,changesPerWeek and InvoiceFrequencyNumber.
     * 			true   otherwise
     */
    public boolean checkOverlap(GenericPrice price1, GenericPrice price2) {

        // When neither price is a GenericRentPrice, the result is false.
        if (!((price1 instanceof GenericRentPrice) || (price2 instanceof GenericRentPrice))) {
            return false;
        }

        GenericRentPrice grp1 = (GenericRentPrice) price1;
        GenericRentPrice grp2 = (GenericRentPrice) price2;

        // check startDate,changesPerWeek or InvoiceFrequencyNumber
        if ((ABSUtil.compareSQLDates(price1.getStartDate(), price2.getStartDate()) == 0.0)
                && (grp1.getChangesPerWeek() == grp2.getChangesPerWeek())
                && (grp1.getInvoiceFrequencyNumber() == grp2.getInvoiceFrequencyNumber())) {
            return false;
        }

        return true;
    }

    /**
     * This method determines if a price is applicable to a certain type of rent types.
     *
     * @return true if the price is applicable to the passed rent type
     */
    private boolean isApplicable(ProductListPerCustomer plpc, boolean forLoan) {
        // A null parent is treated as not applicable.
        if (plpc == null) {
            return false;
        }

        // The loan check uses price type 104 with both flags false, so hasUnderUse, cogEnabled and
        // grSpec play no part.
        if (forLoan) {
            return plpc.isPriceApplicable(104, false, false);
        }

        // Regular rent prices are checked as price type 2, using the base field's hasUnderUse and
        // cogEnabled flags.
        if (!plpc.isPriceApplicable(2, hasUnderUse, cogEnabled)) {
            return false;
        }

        // rent type 2 is applicable only for some rent specifications
        if (plpc.getRentType(hasUnderUse) == 2) {
            return (grSpec == 1 || grSpec == 2 || grSpec == 4);
        } else {
            return true;
        }
    }

    protected void initDialogs() {
        // The base builds the dialogs first; the current rent type is then pushed to the new table
        // so its columns match. This is skipped while no parent is bound.
        super.initDialogs();

        if (parentPO != null) {
            int rentType = isLoanRentPrice ? 10 : ((ProductListPerCustomer) parentPO).getRentType(hasUnderUse);
            ((GenericRentPriceTable) priceTable).setRentType(rentType);
        }
    }

    /**
     * Saves the prices right away when the parent dialog is in mode 4.
     */
    public void openDialog() {
        // After the dialog opens, the table rows are saved at once if the parent
        // ProductListPerCustomerDialog is in mode 4. This relies on getParentFrame returning that
        // dialog. Any exception, from the cast or the save, is only written to the log.
        super.openDialog();
        try {
            if (((ProductListPerCustomersTable.ProductListPerCustomerDialog) getParentFrame()).getMode() == 4) {
                saveChanges(priceTable.getTableModel().getDataArray());
            }
        } catch (Exception exception) {
            ExceptionHandler.addToLog("An exception has occurred: " + exception.getMessage());
        }
    }

    /**
     * Sets the parent PO as LOAN
     */
    public void setParentPOForLoan(IPriceParent parentPO) throws Exception {
        // The dialog is closed first so an open price table is not left editing the previous
        // parent's prices.
        closeDialog();

        this.parentPO = parentPO;

        if (priceTable != null) {
            priceTable.setParentPO(parentPO);
        }
        // When not applicable, the field shows the not-applicable state, holds no data, is
        // disabled, and has shouldRefresh set to false so it does not reload.
        if (!isApplicable((ProductListPerCustomer) parentPO, true)) {
            setNotApplicable();
            setDataArray(null);
            setEnabled(false);
            shouldRefresh = false;
        } else {
            int typeLoan = 104;

            // If the table already exists, rent type 10 gives it the loan column layout.
            if (priceTable != null) // when upper form (ProductList) is initilized
            {
                ((GenericRentPriceTable) priceTable).setRentType(10);
            }

            GenericPrice gp = parentPO.getCurrentPrice(typeLoan);

            // A copy is made only when copying is on, the current loan price comes from a general
            // price list, and the parent is not stored yet (ID -1). It also needs specificPriority
            // 1; otherwise the warning is shown once per field, because showCopyMsg is then turned
            // off.
            if ((copyPrices) && (gp != null) && (gp.getGeneralPriceList() != null) && (parentPO.getID() == -1)) {
                if (specificPriority != 1) {
                    if (showCopyMsg) {
                        JOptionPane.showMessageDialog(this, res.getString("Cannot_copy1") + getPriceText() + res.getString("price_n_There_is_no1"), res.getString("Warning"), JOptionPane.WARNING_MESSAGE);
                        showCopyMsg = false;
                    }
                } else {
                    if (priceTable == null) {
                        // The dialogs and price table are built here if they do not exist yet,
                        // before the copy is created.
                        initDialogs();
                    }

                    // The copy takes only the price and the start date. A start date before the
                    // parent's active date is moved forward to that date. The copy then becomes
                    // the current 104 price and the only entry of the parent's 104 price list.
                    GenericPrice gp1 = super.createPriceObject();
                    gp1.setPrice(gp.getPrice());
                    gp1.setStartDate(gp.getStartDate());

                    if (ABSUtil.compareSQLDates(gp.getStartDate(), parentPO.getDateActive()) < 0) {
                        gp1.setStartDate(parentPO.getDateActive());
                    }

                    parentPO.setCurrentPrice(typeLoan, gp1);

                    ArrayList allPrices = new ArrayList();
                    allPrices.add(gp1);

                    parentPO.setAllPrices(typeLoan, allPrices);

                    gp = gp1;
                }
            }

            // Shows whatever current loan price the parent now holds, either the copy or the
            // original.
            this.setGenericPrice(parentPO.getCurrentPrice(typeLoan));
            shouldRefresh = true;
        }
    }

    /**
     * Same flow as setParentPOForLoan, but the rent type comes from the parent, or is 10 when the
     * loan flag is set, and changes-per-week types copy their whole list.
     */
    public void setParentPO(IPriceParent parentPO) throws Exception {
        closeDialog();

        this.parentPO = parentPO;

        if (priceTable != null) {
            priceTable.setParentPO(parentPO);
        }
        if (!isApplicable((ProductListPerCustomer) parentPO, false)) {
            setNotApplicable();
            setDataArray(null);
            setEnabled(false);
            shouldRefresh = false;
        } else {
            int rentType = isLoanRentPrice ? 10 : ((ProductListPerCustomer) parentPO).getRentType(hasUnderUse);

            if (priceTable != null) // when upper form (ProductList) is initilized
            {
                ((GenericRentPriceTable) priceTable).setRentType(rentType);
            }

            // only if there are single prices
            if (rentType != 1 &&
                    rentType != 5 &&
                    rentType != 6 &&
                    rentType != 7 &&
                    rentType != 8 &&
                    rentType != 10) {
                // For changes-per-week types, each current price is copied with its price, start
                // date (moved to the active date if earlier) and changes per week. The copies
                // replace both the parent's current list and its all-prices list under the field's
                // type.
                ArrayList allChangePerWeekPrices = ((ProductListPerCustomer) parentPO).getAllChangePerWeekCurrentPrices();
                if ((copyPrices) && (allChangePerWeekPrices != null) && (allChangePerWeekPrices.size() != 0) && (parentPO.getID() == -1)) {
                    if (specificPriority != 1) {
                        if (showCopyMsg) {
                            JOptionPane.showMessageDialog(this, res.getString("Cannot_copy1") + getPriceText() + " price.\n There is no customer specific price list with priority 1 !", res.getString("Warning"), JOptionPane.WARNING_MESSAGE);
                            showCopyMsg = false;
                        }
                    } else {
                        GenericRentPrice gp1;
                        ArrayList allChangePerWeekPrices1 = new ArrayList(allChangePerWeekPrices.size());

                        for (Iterator it = allChangePerWeekPrices.iterator(); it.hasNext();) {
                            GenericRentPrice gp = (GenericRentPrice) it.next();
                            gp1 = (GenericRentPrice) super.createPriceObject();
                            gp1.setPrice(gp.getPrice());
                            gp1.setStartDate(gp.getStartDate());

                            if (ABSUtil.compareSQLDates(gp.getStartDate(), parentPO.getDateActive()) < 0) {
                                gp1.setStartDate(parentPO.getDateActive());
                            }

                            gp1.setChangesPerWeek(gp.getChangesPerWeek());
                            allChangePerWeekPrices1.add(gp1);
                        }
                        ((ProductListPerCustomer) parentPO).setAllChangePerWeekCurrentPrices(allChangePerWeekPrices1);
                        parentPO.setAllPrices(type, allChangePerWeekPrices1);
                    }
                }
                // Passing null makes setGenericPrice take the list-based path for these rent
                // types.
                setGenericPrice(null);
            } else {
                // loan rent prices use their own price type
                int priceListType = type;
                // Loan rent type 10 reads and writes price type 104; the other single-price types
                // use the field's type.
                if (rentType == 10) {
                    priceListType = 104;
                }

                GenericPrice gp = parentPO.getCurrentPrice(priceListType);

                // Same copy rules as for loans, but applied to priceListType.
                if ((copyPrices) && (gp != null) && (gp.getGeneralPriceList() != null) && (parentPO.getID() == -1)) {
                    if (specificPriority != 1) {
                        if (showCopyMsg) {
                            JOptionPane.showMessageDialog(this, res.getString("Cannot_copy1") + getPriceText() + res.getString("price_n_There_is_no1"), res.getString("Warning"), JOptionPane.WARNING_MESSAGE);
                            showCopyMsg = false;
                        }
                    } else {
                        if (priceTable == null) {
                            initDialogs();
                        }

                        GenericPrice gp1 = super.createPriceObject();
                        gp1.setPrice(gp.getPrice());
                        gp1.setStartDate(gp.getStartDate());

                        if (ABSUtil.compareSQLDates(gp.getStartDate(), parentPO.getDateActive()) < 0) {
                            gp1.setStartDate(parentPO.getDateActive());
                        }

                        parentPO.setCurrentPrice(priceListType, gp1);

                        ArrayList allPrices = new ArrayList();
                        allPrices.add(gp1);

                        parentPO.setAllPrices(priceListType, allPrices);

                        gp = gp1;
                    }
                }

                // Shows the parent's current price for that type after any copy.
                setGenericPrice(parentPO.getCurrentPrice(priceListType));
            }
            shouldRefresh = true;
        }
    }

    /**
     * Saves the given prices. Missing contract coefficients are taken from the customer;
     * for changes per week rent types the current prices of the parent are rebuilt.
     */
    public void saveChanges(ArrayList pricesToSave) throws Exception {
        // prices that belong to a contract use the default save
        if (parentPriceContainer != null && parentPriceContainer.getContract() != null) {
            // Prices that belong to a contract go straight to the base save, with no coefficient
            // filling and no changes-per-week rebuild.
            super.saveChanges(pricesToSave);
            return;
        }

        // customer contract coefficient
        ArrayList<CustomerRentPrice> prices = pricesToSave;

        // Every element is treated as a CustomerRentPrice. A coefficient of exactly 0 counts as
        // unset and is replaced, on the passed objects, by the customer's contract coefficient.
        ProductListPerCustomer plpc = (ProductListPerCustomer) parentPO;
        for (CustomerRentPrice crp : prices) {
            if (crp.getCoefficient() == 0.) {
                crp.setCoefficient(plpc.getCustomer().getContractCoefficient());
            }
        }
        int rentType = isLoanRentPrice ? 10 : ((ProductListPerCustomer) parentPO).getRentType(hasUnderUse);

        // The base save runs for stored parents of any rent type, but for a new parent (ID -1)
        // only for single-price types. New changes-per-week prices are kept on the parent below
        // instead.
        if ((((PersistentObject) parentPO).getID() != -1)
                || (rentType == 1)
                || (rentType == 5)
                || (rentType == 6)
                || (rentType == 7)
                || (rentType == 10)) {
            super.saveChanges(pricesToSave);
        }

        //for changes per week rent types the current prices have to be refreshed
        if (((PersistentObject) parentPO).getID() != -1 && (rentType == 2 || rentType == 4
                || rentType == 8)) {
            // For a stored parent, the current changes-per-week prices are read again from the
            // contract manager using a copy of the parent, and the display is redrawn.
            ProductListPerCustomer plpcCopy = (ProductListPerCustomer) ((ProductListPerCustomer) parentPO).makeCopy();
            plpc.setAllChangePerWeekCurrentPrices(ProxyAppServer.getInstance().getContractMgr().getCurrentCWRentPrices(plpcCopy, false));
            setGenericPrice(null);
        } else if (rentType == 2 || rentType == 4 || rentType == 8) {
            // For a new parent, the prices become its all-prices list under the field type. A
            // non-empty list is merged into the current changes-per-week list; an empty one leaves
            // that list as it was.
            parentPO.setAllPrices(type, pricesToSave);
            if (pricesToSave != null && pricesToSave.size() > 0) {
                ArrayList actualCWPrices = plpc.getAllChangePerWeekCurrentPrices();
                plpc.setAllChangePerWeekCurrentPrices(buildActualCWPricesList(actualCWPrices, pricesToSave));
                setGenericPrice(null);
            }
        }

        // For rent types 2, 4 and 8, stored or not, the parent is then sent to the contract
        // manager to update its container.
        if (rentType == 2 || rentType == 4 || rentType == 8) {
            //send them to contractManager to update them on the container too
            ProxyAppServer.getInstance().getContractMgr().updatePLPCContainer(plpc);
        }
    }

    /**
     * merge actualCWPrices and pricesToSave
     * @param actualCWPrices
     * @param pricesToSave
     * @return
     */
    private ArrayList buildActualCWPricesList(ArrayList actualCWPrices, ArrayList pricesToSave) {
        // For each existing current price, started prices to save with the same changes per week
        // get specificPriority, and the one with the lowest priority number replaces it. Saved
        // started prices with a new changes per week are then appended. Example: current prices
        // for 2 and 3 changes with priority 2, specificPriority 1, and started saves for 3 and 5
        // give: original 2, saved 3, saved 5.
        ArrayList result = new ArrayList();
        // Today is used to decide which prices to save are already active.
        Date currDate = new Date(System.currentTimeMillis());
        // With no current list, only the second loop fills the result.
        if (actualCWPrices == null) {
            actualCWPrices = new ArrayList();
        }

        for (Iterator it = actualCWPrices.iterator(); it.hasNext();) {
            GenericRentPrice grp = (GenericRentPrice) it.next();
            GenericRentPrice custRentPrice;
            for (Iterator itInner = pricesToSave.iterator(); itInner.hasNext();) {
                custRentPrice = (GenericRentPrice) itInner.next();
                //if price is active
                if (ABSUtil.compareSQLDates(custRentPrice.getStartDate(), currDate) < 1) {
                    //if it has the same changesPerWeek
                    if (custRentPrice.getChangesPerWeek() == grp.getChangesPerWeek()) {
                        //and custRentPrice has higher priority than the grp
                        custRentPrice.setPriority(specificPriority);
                        // After a replacement, grp is the saved price, so later candidates are
                        // compared with its priority.
                        if (custRentPrice.getPriority() < grp.getPriority()) {
                            grp = custRentPrice;
                        }
                    }
                }
            }
            // Each existing changes-per-week value keeps exactly one entry, original or replaced.
            result.add(grp);
        }
        for (Iterator it = pricesToSave.iterator(); it.hasNext();) {
            GenericRentPrice custRentPrice = (GenericRentPrice) it.next();
            boolean found = false;
            GenericRentPrice grp;
            // The loop stops at the first entry with the same changes per week, so a saved price
            // is appended only when its value is new.
            for (Iterator itInner = result.iterator(); itInner.hasNext() && !found;) {
                grp = (GenericRentPrice) itInner.next();
                found = grp.getChangesPerWeek() == custRentPrice.getChangesPerWeek();
            }
            if (!found) {
                //if price is active
                if (ABSUtil.compareSQLDates(custRentPrice.getStartDate(), currDate) < 1) {
                    result.add(custRentPrice);
                }
            }
        }
        return result;
    }

    public void setLoanRentPrice(boolean isLoanRentPrice) {
        this.isLoanRentPrice = isLoanRentPrice;
    }

    public boolean isLoanRentPrice() {
        return isLoanRentPrice;
    }

    /**
     * Wraps the base factory, which is expected to return a CustomerRentPrice; for loans the type
     * of rent is set to 10.
     */
    public GenericPrice createPriceObject() {
        CustomerRentPrice rentPrice = (CustomerRentPrice) super.createPriceObject();

        if (isLoanRentPrice) {
            rentPrice.setTypeOfRent(10);
        }

        return rentPrice;
    }

    /**
     *
     * @return price of the rent type
     */
    public GenericPrice createGeneralPriceObject() {
        // Uses the same base factory, cast here to GeneralRentPrice, and marks loan prices with
        // type of rent 10.
        GeneralRentPrice rentPrice = (GeneralRentPrice) super.createPriceObject();

        if (isLoanRentPrice) {
            rentPrice.setTypeOfRent(10);
        }

        return rentPrice;
    }

    public void refresh() {
        // Regular prices use the base refresh. Loan prices reload type 104: a specificPriority of
        // -1 clears the data, a stored parent is queried through the contract manager, and a new
        // parent supplies its own list.
        if (!isLoanRentPrice) {
            super.refresh();
        } else {
            try {
                // The cursor is restored in the finally block even when loading fails; errors are
                // shown in a dialog with the Cannot_retrieve text.
                getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                if (specificPriority == -1) {
                    setDataArray(null);
                } else {
                    if (((PersistentObject) parentPO).getID() != -1) {
                        allCustomerPrices = ProxyAppServer.getInstance().getContractMgr().getAllCustomerPrices(104, (PersistentObject) parentPO);
                    } else {
                        allCustomerPrices = parentPO.getAllPrices(104);
                    }

                    setDataArray(allCustomerPrices);
                }
            } catch (Exception ex) {
                ExceptionHandler.handleWithDialog(ex, res.getString("Cannot_retrieve"));
            } finally {
                getRootPane().setCursor(Cursor.getDefaultCursor());
            }
        }
    }

    ////////////////////////////////// inner classes ///////////////////////////////

    /**
     * Price table for rent prices; the visible columns depend on the rent type.
     */
    protected class GenericRentPriceTable extends GenericPriceTable {
        ABSResourceBundle res = ABSResourceBundle.getBundle("Prices_Res");

        GenericRentPriceTable(JDialog f, JGenericPriceField field) {
            super(f, field);
        }

        protected boolean validateRows() {
            // Adds no checks of its own, so rows are valid exactly when the base validation
            // passes.
            if (!super.validateRows()) {
                return false;
            }
            return true;
        }

        /**
         * Customizes the displayed columns of the price table according to the rent type:
         * 1. rent type 8 with the invoice per activity module shows the invoice frequency combo box column
         * 2. the other changes per week types show the invoice frequency number column
         * 3. the single price types show neither of them
         *
         * @param rentType
         *
         */
        public void setRentType(int rentType) {
            // This is the view position where a re-added column 10 ends up, since addColumn
            // appends. With columns 9, 11 and 12 hidden, six columns (0 to 5) remain, or nine with
            // ratification, so the new column lands at 6 or 9 and is moved to position 1, just
            // after the start date.
            int invFreqColumnIndex = hasPriceRatification ? 9 : 6;
            //first check if rentType is listed above - int this case we have NO ADDITIONAL columns.
            if (rentType == 1 ||
                    rentType == 5 ||
                    rentType == 6 ||
                    rentType == 7 ||
                    rentType == 10) {
                // Single-price types hide columns 9 and 10; only loan type 10 is passed on to the
                // model.
                if (table.convertColumnIndexToView(9) != -1) {
                    table.getColumnModel().removeColumn(table.getDataModelColumn(9));
                }
                if (table.convertColumnIndexToView(10) != -1) {
                    table.getColumnModel().removeColumn(table.getDataModelColumn(10));
                }
                if (rentType == 10) {
                    ((GenericRentPriceTableModel) tableModel).setRentType(rentType);
                }
            } else if (rentType == 8 && hasInvoicePerActivity) {
                ((GenericRentPriceTableModel) tableModel).setRentType(rentType);
                // Column 10 is added and moved only when hidden, so repeated calls do not
                // duplicate it. The header text is refreshed every time.
                if (table.convertColumnIndexToView(10) == -1) {
                    table.getColumnModel().addColumn(table.getDataModelColumn(10));
                    table.getColumnModel().moveColumn(invFreqColumnIndex, 1);
                }
                table.setColumnHeaderText(10, tableModel.getColumnName(10));
                if (table.convertColumnIndexToView(9) != -1) {
                    table.getColumnModel().removeColumn(table.getDataModelColumn(9));
                }
            } else {
                ((GenericRentPriceTableModel) tableModel).setRentType(rentType);
                // Here the actual view index of the newly appended column 9 is looked up before it
                // is moved to position 1.
                if (table.convertColumnIndexToView(9) == -1) {
                    table.getColumnModel().addColumn(table.getDataModelColumn(9));
                    table.getColumnModel().moveColumn(table.convertColumnIndexToView(9), 1);
                }
                table.setColumnHeaderText(9, tableModel.getColumnName(9));
                if (table.convertColumnIndexToView(10) != -1) {
                    table.getColumnModel().removeColumn(table.getDataModelColumn(10));
                }
            }

            // columns 11 and 12 are shown only for customers that use the contract coefficient
            // and have invoice frequency 112
            if (parentPO instanceof ProductListPerCustomer) {
                ProductListPerCustomer plpc = (ProductListPerCustomer) parentPO;
                // When shown, columns 11 and 12 are appended at the end of the view and not moved;
                // each is added or removed only if its state differs.
                if (plpc.getCustomer().isUseContractCoefficient() && plpc.getCustomer().getInvoiceFrequency().getID() == 112) {
                    if (table.convertColumnIndexToView(11) == -1) {
                        table.getColumnModel().addColumn(table.getDataModelColumn(11));
                    }
                    if (table.convertColumnIndexToView(12) == -1) {
                        table.getColumnModel().addColumn(table.getDataModelColumn(12));
                    }
                } else {
                    if (table.convertColumnIndexToView(11) != -1) {
                        table.getColumnModel().removeColumn(table.getDataModelColumn(11));
                    }
                    if (table.convertColumnIndexToView(12) != -1) {
                        table.getColumnModel().removeColumn(table.getDataModelColumn(12));
                    }
                }
            }
        }

        protected TableColumnModel initTableColumnModel() {
            TableColumnModel tcm = new DefaultTableColumnModel();

            // Columns 9 to 12 are placed right after the start date so setRentType can remove them
            // and add them back. Columns 6 to 8 exist only with price ratification.
            tcm.addColumn(new TableColumn(0, 130)); // Start date
            tcm.addColumn(new TableColumn(9, 75));
            tcm.addColumn(new TableColumn(10, 75));
            tcm.addColumn(new TableColumn(11, 75));
            tcm.addColumn(new TableColumn(12, 75));

            tcm.addColumn(new TableColumn(1, 115));

            tcm.addColumn(new TableColumn(2, 135));

            tcm.addColumn(new TableColumn(3, 210));

            tcm.addColumn(new TableColumn(4, 135));

            tcm.addColumn(new TableColumn(5, 210));

            if (hasPriceRatification) {
                tcm.addColumn(new TableColumn(6, 130));
                tcm.addColumn(new TableColumn(7, 135));
                tcm.addColumn(new TableColumn(8, 210));
            }

            return tcm;
        }

        protected IABSTableModel initTableModel() {
            return new GenericRentPriceTableModel();
        }

        protected void configureTable() {
            // With this JTable property set to false, editing is not stopped when the table loses
            // focus.
            table.putClientProperty("terminateEditOnFocusLost", false);
            DateCellEditor dateEditor = new DateCellEditor(new JABSDateField());
            table.setCellEditor(0, dateEditor);

            RealCellEditor.createRealCellEditor(10, 2);

            AmountCellRenderer renderer = new AmountCellRenderer(7, false);
            renderer.setFractionDigits(3);

            // Editors are chosen by column class: NumberOrStar values, which allow "*", Integer
            // values and Double values. Model column 11 is rendered with three fraction digits.
            table.setDefaultEditor(GenericRentPriceTableModel.NumberOrStar.class, NumberOrStarCellEditor.createStringCellEditor(3));
            table.setDefaultEditor(Integer.class, NumberCellEditor.createNumberCellEditor(4));
            table.setDefaultEditor(Double.class, RealCellEditor.createRealCellEditor(7, 3));
            table.setCellRenderer(11, renderer);

            JABSComboBox rentComboBox = createRentPriceComboBox();
            TableColumn tc;
            // Model column 10 is edited with the 10/40/110 combo box and rendered as the matching
            // description.
            tc = table.getDataModelColumn(10);
            if (tc != null) {
                MyComboBoxCellEditor editor = new MyComboBoxCellEditor(rentComboBox);
                tc.setCellEditor(editor);
                tc.setCellRenderer(createRentPriceRenderer());

            }

            if (hasPriceRatification) {
                DateCellEditor ratificationDateEditor = new DateCellEditor(new JABSDateField());
                table.setCellEditor(6, ratificationDateEditor);
            }
        }
    }

    /**
     * Builds the three combo rows with empty descriptions, then fills each description from the
     * InvoiceFrequency_Res bundle.
     */
    private static ArrayList getDataForRentPriceComboBox() {
        ArrayList list = new ArrayList();
        list.add(new RentPriceSelection(10, "")); //$NON-NLS-1$
        list.add(new RentPriceSelection(40, "")); //$NON-NLS-1$
        list.add(new RentPriceSelection(110, "")); //$NON-NLS-1$
        for (Iterator it = list.iterator(); it.hasNext();) {
            RentPriceSelection rps = (RentPriceSelection) it.next();
            rps.setDescription(getRentPriceDescription(rps.getCode()));
        }
        return list;
    }

    /**
     * Maps 10, 40 and 110 to the Weekly, 4Weekly and Monthly texts; any other code gives an empty
     * string.
     */
    private static String getRentPriceDescription(int type) {
        ABSResourceBundle res = ABSResourceBundle.getBundle("InvoiceFrequency_Res"); //$NON-NLS-1$
        switch (type) {
            case 10:
                return res.getString("Weekly"); //$NON-NLS-1$
            case 40:
                return res.getString("4Weekly"); //$NON-NLS-1$
            case 110:
                return res.getString("Monthly"); //$NON-NLS-1$
            default:
                return ""; //$NON-NLS-1$
        }
    }

    public static RentPriceRenderer createRentPriceRenderer() {
        return new RentPriceRenderer();
    }

    public static JABSComboBox createRentPriceComboBox() {
        // The combo's model holds RentPriceSelection rows and displays their descriptions.
        RentPriceComboBoxModel cmbModel = new RentPriceComboBoxModel();
        cmbModel.setDataArray(getDataForRentPriceComboBox());
        return new JABSComboBox(cmbModel);
    }

    /**
     * One combo row: a numeric code and its display description.
     */
    public static class RentPriceSelection {

        /** indicates the rent type - weekly; 4weekly; monthly */
        private int code;
        /** for display */
        private String description;

        public RentPriceSelection() {
        }

        public RentPriceSelection(int code, String desc) {
            this.code = code;
            this.description = desc;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * A single-column model with an empty header; each row shows the description of its
     * RentPriceSelection.
     */
    public final static class RentPriceComboBoxModel extends ABSPOTableModel {

        public RentPriceComboBoxModel() {
            super();
        }

        public int getColumnCount() {
            return 1;
        }

        public String getColumnName(int col) {
            switch (col) {
                case 0: {
                    return "";
                }
                default:
                    return null;
            }
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            // A missing row, or any column other than 0, yields null.
            RentPriceSelection obj = (RentPriceSelection) getObjectAt(rowIndex);
            if (obj == null) {
                return null;
            }
            switch (columnIndex) {
                case 0: {
                    return obj.getDescription();
                }
            }
            return null;
        }
    }

    /**
     * Expects the cell value to be an Integer code and renders its description; null renders as an
     * empty cell.
     */
    private final static class RentPriceRenderer extends DefaultTableCellRenderer {

        boolean hasPackers = false;

        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int col) {
            if (value != null) {
                int type = ((Integer) value).intValue();
                return super.getTableCellRendererComponent(table, getRentPriceDescription(type), isSelected, hasFocus, row, col);
            } else {
                return super.getTableCellRendererComponent(table, null, isSelected, hasFocus, row, col);
            }
        }
    }

    /**
     * Orders by invoice frequency number, then by start date. The per-frequency selection in
     * getRENTActivePriceListPerInvFreq depends on this order.
     */
    private class MyPricePerInvFreqComparator implements Comparator {

        public int compare(Object o1, Object o2) {
            GenericRentPrice grp1 = (GenericRentPrice) o1;
            GenericRentPrice grp2 = (GenericRentPrice) o2;
            if (grp1.getInvoiceFrequencyNumber() != grp2.getInvoiceFrequencyNumber()) {
                return Integer.compare(grp1.getInvoiceFrequencyNumber(), grp2.getInvoiceFrequencyNumber());
            } else {
                return grp1.getStartDate().compareTo(grp2.getStartDate());
            }
        }
    }

    /**
     * Orders by changes per week, then by start date, which sets the row order of the
     * multiple-price tooltip.
     */
    private static class MyChangesPerWeekComparator implements Comparator {
        // should be used only when changesPerWeek are about to be displayed as tooltip.

        public int compare(Object o1, Object o2) {
            GenericRentPrice grp1 = (GenericRentPrice) o1;
            GenericRentPrice grp2 = (GenericRentPrice) o2;
            if (grp1.getChangesPerWeek() != grp2.getChangesPerWeek()) {
                return Integer.compare(grp1.getChangesPerWeek(), grp2.getChangesPerWeek());
            } else {
                return grp1.getStartDate().compareTo(grp2.getStartDate());
            }
        }
    }
}
