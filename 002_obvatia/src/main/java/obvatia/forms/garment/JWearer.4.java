package obvatia.forms.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInvPrice;
import obvatia.bl.garment.WearerInventory;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSPresentationObject;
import obvatia.util.ABSCripto;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStyleProperties;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;
import java.awt.Color;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import javax.swing.JOptionPane;

public class JWearer extends JABSPresentationObject implements ABSProcessListener
{
    ABSResourceBundle res;
    public JABSDateField dfDateInactive;
    private Customer customer;
    protected Wearer wearer = null;
    public Date currentDate;
    protected ArrayList employmentList;
    private boolean mapso = false;

    WebSettingsDialog dialogWebSettings;
    String prevName;
    String prevCardNumber;
    String prevWearerFunction;
    String prevFirstName;
    int prevDispenseCredit;

    EmploymentPanel garmentDispenserPanel;
    long prevDeptNumber;
    char prevWearerSex;
    Date prevDateInactive;

    boolean cancelWorkOrders;
    
    public void store() throws Exception
    {
        // The mapso flag is set only while getCurrentObject runs and is cleared straight after, so
        // it covers that single call.
        mapso = true;
        this.getCurrentObject();
        mapso = false;
        String wf = "";
        if ((garmentDispenserPanel != null) && (garmentDispenserPanel.cmbWearerFunction.getSelectedItem() != null))
        {
            wf = ((WearerFunction)(garmentDispenserPanel.cmbWearerFunction.getSelectedItem())).getCode();
        }

        // Flags a change the garment dispenser needs to know about when any field it uses differs
        // from the value saved when the record was loaded. A null saved value counts as a change
        // only when the new value is not empty; a saved department of 0 or a saved credit of -1
        // means there is no saved value to compare against.
        if ((garmentDispenserPanel != null) && 
            (!wearer.getFullName().equals(prevName) || 
             (prevFirstName == null && !wearer.getFirstName().equals("")) ||
             (prevFirstName != null && !wearer.getFirstName().equals(prevFirstName)) ||
             ABSUtil.compareSQLDates(prevDateInactive, wearer.getDateInactive()) != 0 ||
             (prevCardNumber == null && !garmentDispenserPanel.txtCardNumber.getText().equals("")) ||
             (prevCardNumber != null && !prevCardNumber.equals(garmentDispenserPanel.txtCardNumber.getText())) ||
             (prevDeptNumber != 0 && prevDeptNumber !=  ((Department)garmentDispenserPanel.cmbDepartment.getSelectedItem()).getNumber()) || 
             (prevWearerFunction != null && !prevWearerFunction.equals(wf)) ||
             (prevDispenseCredit != -1)&& prevDispenseCredit != garmentDispenserPanel.txtDispenseCredit.getIntValue()||
             (wearer.getPrevCustomerEmployeeNumber() == null && !wearer.getCustomerEmployeeNumber().equals("")) ||
             (wearer.getPrevCustomerEmployeeNumber() != null && !wearer.getPrevCustomerEmployeeNumber().equals(wearer.getCustomerEmployeeNumber())) ||
             (prevWearerSex != wearer.getSex())))
        {
            wearer.setChangeWearerGD(true);
        }
        else
        {
            wearer.setChangeWearerGD(false);
        }

        boolean releaseLockers = false;
        // The max date stands for "never inactive", so moving from it to a real date means the
        // wearer quits, and moving back to it means the wearer is reactivated. Moving from one
        // real date to another counts as neither.
        if (ABSUtil.compareSQLDates(prevDateInactive, wearer.getDateInactive())!=0)
        {
            wearer.setChangeDateInactive(true);
            if (ABSUtil.compareSQLDates(prevDateInactive, ABSUtil.getABSMaxDate())==0 &&
                ABSUtil.compareSQLDates(wearer.getDateInactive(), ABSUtil.getABSMaxDate())!=0)
            {
                wearer.setActivateAction(Wearer.ActivateAction.QUIT);
            }
            else if (ABSUtil.compareSQLDates(prevDateInactive, ABSUtil.getABSMaxDate())!=0 &&
                     ABSUtil.compareSQLDates(wearer.getDateInactive(), ABSUtil.getABSMaxDate())==0)
            {
                wearer.setActivateAction(Wearer.ActivateAction.REACTIVATE);
            }
            else
            {
                wearer.setActivateAction(Wearer.ActivateAction.NONE);
            }

            // Set when the saved inactive date was already past and the new one is today or later.
            if (ABSUtil.compareSQLDates(prevDateInactive, currentDate) < 0 && 
                ABSUtil.compareSQLDates(wearer.getDateInactive(), currentDate) >= 0)
            {
                wearer.setRemoveResValueFromUI(true);
            }
            else
            {
                wearer.setRemoveResValueFromUI(false);
            }

            // Lockers are released only if the wearer gets a real inactive date, holds lockers
            // (external lockers count only for customer type 3) and the user confirms.
            if (ABSUtil.compareSQLDates(wearer.getDateInactive(), ABSUtil.getABSMaxDate()) != 0
                && (areLockersAttached() || ((customer.getMainCustomerType() == 3) && areExternalLockersAttached())))
            {
                if (JOptionPane.showConfirmDialog(
                                                  this, 
                                                  res.getString("msgReleaseLockers"), 
                                                  res.getString("msgQuestion"), 
                                                  JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
                {
                    releaseLockers = true;
                }
            }
        }

        // Lockers that are kept keep the employment; any employment that has both a locker and a
        // delivery point loses its delivery point, so the locker is used.
        if (!releaseLockers)
        {
            ArrayList wearerEmployments = wearer.getWearerEmployments();
            if ( null != wearerEmployments && wearerEmployments.size() > 0)
            {
                Iterator it = wearerEmployments.iterator();
                while (it.hasNext())
                {
                    WearerEmployment we = (WearerEmployment)it.next();
                    if (we.getDeliveryPoint() != null && we.getLocker() != null)
                    {
                        we.setDeliveryPoint(null);
                    }
                }
            }
        }
                
        // Web settings must be copied into the wearer before it is sent to the server.
        updateWearerWebSettings();
        ProxyAppServer.getInstance().getGarmentMgr().updateWearerAndLocker(wearer, cancelWorkOrders, releaseLockers);
        this.setMyObject();
    }

    public void create() throws Exception
    {
        mapso = true;
        PersistentObject po = this.getCurrentObject();
        mapso = false;
        // In mode 4 the wearer's employment tree is sent as a new record: every employment,
        // inventory and default price is flagged 'I', and each employment id is reset to -1.
        if (this.getMode() == 4)
        {
            ArrayList ae = wearer.getWearerEmployments();
            ArrayList ai = null;
            ArrayList pr = null;
            Iterator itae = ae.iterator();
            WearerEmployment we1 = null;
            while (itae.hasNext())
            {
                we1 = (WearerEmployment) itae.next();
                we1.setDbFlag('I');
                // The id is reset only after getWearerInventories above has been read from this
                // object, but before the server fallback below, which therefore looks up an
                // employment by -1.
                we1.setID(-1L);
                ai = we1.getWearerInventories();
                if (null != ai && ai.size() > 0)
                {
                    Iterator iti = ai.iterator();
                    WearerInventory wii = null;
                    while (iti.hasNext())
                    {
                        wii = (WearerInventory) iti.next();
                        wii.setDbFlag('I');
                        pr = wii.getDefaultPrices();
                        if (null != pr && pr.size() > 0)
                        {
                            Iterator itp = pr.iterator();
                            WearerInvPrice wip = null;
                            while (itp.hasNext())
                            {
                                wip = (WearerInvPrice) itp.next();
                                wip.setDbFlag('I');
                            }
                        }
                    }
                }
                else
                {
                    // inventories not loaded: fetch them from the server
                    try
                    {
                        WearerEmployment wempl = (WearerEmployment) ProxyAppServer.getInstance().getGarmentMgr().getWearerEmployment(we1.getID());
                        ArrayList a = wempl.getWearerInventories();
                        if (null != a && a.size() > 0)
                        {
                            WearerInventory wi = null;
                            Iterator it1 = a.iterator();
                            while (it1.hasNext())
                            {
                                wi = (WearerInventory) it1.next();
                                wi.setDbFlag('I');
                                // Inventories fetched from the server point at the server's
                                // employment object, not at the one being inserted, until the link
                                // is set here.
                                wi.setWearerEmployment(wempl);
                                pr = wi.getDefaultPrices();
                                if (null != pr && pr.size() > 0)
                                {
                                    Iterator itp = pr.iterator();
                                    WearerInvPrice wip = null;
                                    while (itp.hasNext())
                                    {
                                        wip = (WearerInvPrice) itp.next();
                                        wip.setDbFlag('I');
                                    }
                                }
                            }
                            we1.setWearerInventories(a);
                        }
                    }
                    catch (Exception e) {}
                }
            }
        }

        // Same rule as in store: when an employment has a locker, its delivery point is dropped.
        ArrayList a = wearer.getWearerEmployments();
        if (null != a && a.size() > 0)
        {
            Iterator it = a.iterator();
            while (it.hasNext())
            {
                WearerEmployment we = (WearerEmployment)it.next();
                if (we.getDeliveryPoint() != null && we.getLocker() != null)
                {
                    we.setDeliveryPoint(null);
                }
            }
        }
                
        updateWearerWebSettings();
        long id = ProxyAppServer.getInstance().getGarmentMgr().addWearerAndLocker(wearer);
        wearer.setID(id);

        //synchronize the employment list
        SelectionCriteria sc = new SelectionCriteria();
        // Loads the employments the server now holds for the new id, so the editor keeps working
        // with stored rows rather than the local copies just sent.
        sc.addCondition("wearer_id", 1, Long.valueOf(id), 9);
        employmentList = ProxyAppServer.getInstance().getGarmentMgr().getAllWearerEmployments(sc);

        if (null != employmentList && employmentList.size() > 0)
        {
            Iterator it = employmentList.iterator();
            WearerEmployment we = new WearerEmployment();
            while (it.hasNext())
            {
                we = (WearerEmployment) it.next();
                we.setWearer(wearer);
                we.setDbFlag('U');
                // Each pass overwrites the current object's id, so it ends up with the id of the
                // last employment in the list; an empty list leaves it unchanged.
                po.setID(we.getID());
            }
            wearer.setWearerEmployments(employmentList);
        }
        ((WearerEmployment) po).setWearer(wearer);
    }

    public void remove() throws Exception
    {
        ProxyAppServer.getInstance().getGarmentMgr().genericDelete(wearer.getID(), Wearer.class);
        this.setMyObject();
    }

    /**
     * Copies the web-portal dialog values into the wearer. Nothing is changed if the dialog was
     * never created.
     */
    private void updateWearerWebSettings()
    {
        if ((dialogWebSettings != null) && (dialogWebSettings.cbWearerWebPortal != null))
        {
             if (dialogWebSettings.cbWearerWebPortal.isSelected())
            {
                wearer.setEmailStatus(1L);
            }
            else
            {
                wearer.setEmailStatus(0L);
            }
            wearer.setEmailAddress(dialogWebSettings.emailAddressPanel.getEmailAddress().trim());
            try
            {
                // If encryption throws, the error is dropped and the stored password stays as it
                // was.
                wearer.setPassword(ABSCripto.encryptPassword(dialogWebSettings.txtPassword.getText()));
            }
            catch (Exception ex) {}
            wearer.setWebWearer(dialogWebSettings.cbWearerWebPortal.isSelected());           
            if ((Language)dialogWebSettings.cmbLanguage.getSelectedItem() != null)
            {
                wearer.setLanguageID(((Language)dialogWebSettings.cmbLanguage.getSelectedItem()).getID());
            }
            else
            {
                // 0 means no language is selected.
                wearer.setLanguageID(0L);
            }
            wearer.setAllowOrderingViaWeb(dialogWebSettings.getAllowOrderingViaWebValue((String)dialogWebSettings.cmbAllowOrderingViaWeb.getSelectedItem()));
            // Credentials are emailed only for portal wearers whose login-credentials box is not
            // ticked, and only after the user answers yes; a send failure is shown in a dialog and
            // does not stop the save.
            if ((dialogWebSettings.cbWearerWebPortal.isSelected()) && (!dialogWebSettings.cbLoginCredentials.isSelected()))
            {
                if (0 == JOptionPane.showConfirmDialog(this, 
                                                       res.getString("msgSendCredentialsEmail"), 
                                                       res.getString("msgQuestion"), 
                                                       JOptionPane.YES_NO_OPTION,
                                                       JOptionPane.QUESTION_MESSAGE))
                {
                    ArrayList wearers = new ArrayList();
                    wearers.add(wearer);
                    try
                    {
                        ProxyAppServer.getInstance().getGarmentMgr().sendEmailWearerCredentials(wearers);
                    }
                    catch (Exception ex)
                    {
                        ExceptionHandler.handleWithDialog(ex, res.getString("Error"));
                    }
                }
            }
        }
    }
    
    /**
     * Marks the inactive-date field red when that date is already past; a null date or today's
     * date leaves it white.
     */
    public void checkDateInactive()
    {
        if ((wearer.getDateInactive() != null) && 
            (ABSUtil.compareSQLDates(new Date(System.currentTimeMillis()), wearer.getDateInactive()) > 0))
        {
            dfDateInactive.setBackground(ABSStyleProperties.NEW_RED_COLOR);
        }
        else
        {
            dfDateInactive.setBackground(Color.white);
        }
    }
}
