/*
 * Lets the user step a customer's and department's delivery date back and forth between the days a
 * JABSDateFieldDelivery accepts as delivery, visit or move-in days, and returns the chosen date.
 * init relies on the labels, fields and resource bundle created in initializeMainPanel, so those
 * must exist before the constructor calls init. init then loads the weekday names and picks a
 * starting date. The earlier and later buttons move the hidden date field and redraw the date
 * text, its background colour and the weekday name, and earlier stays disabled once the date
 * reaches today. Cancelling drops the date field, so showDeliveryDateDialog returns null.
 */
package obvatia.forms.delivery;

import obvatia.bl.customer.Day;
import obvatia.dto.DTOCode;
import obvatia.forms.ABSSelectionDialog;
import obvatia.forms.customer.DateChangeListener;
import obvatia.forms.customer.JABSDateFieldDelivery;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSRedisplayField;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.sql.Date;
import java.text.DateFormat;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class ChangeDeliveryDateDialog extends ABSSelectionDialog{

  private DTOCode customer;
  private DTOCode department;

  ABSResourceBundle res;
  JLabel lblCustomer;
  JLabel lblDepartment;
  JLabel lblDeliveryDate;
  JABSRedisplayField txtCustomer;
  JABSRedisplayField txtDepartment;
  JABSRedisplayField txtDeliveryDate;
  JABSRedisplayField txtDay;
  JButton btnEarlier;
  JButton btnLater;

  private Date currentDate;
  private ArrayList days;
  private JABSDateFieldDelivery dfDeliveryDate;

  public ChangeDeliveryDateDialog(){
    this(null);
  }

  public ChangeDeliveryDateDialog(Frame f) {
    // Without a customer or department, the date field later gets IDs of -1, and the start date is
    // the application's maximum date.
    this(f, null,null,ABSUtil.getABSMaxDate());
  }

  public ChangeDeliveryDateDialog(Frame f,DTOCode customer,DTOCode department,Date deliveryDate){
    super(f,false,true,null);
    this.customer=customer;
    this.department=department;

    dfDeliveryDate=new JABSDateFieldDelivery();
    // The date is set before init, which replaces it only when it is null.
    dfDeliveryDate.setDate(deliveryDate);

    init();
  }

  private void init(){
    setTitle(res.getString("lblChangeDV"));

    // Ok and Cancel take the bold 18-point font set on lblDeliveryDate in initializeMainPanel.
    btnOk.setFont(lblDeliveryDate.getFont());
    btnOk.setPreferredSize(new Dimension(140, 50));

    btnCancel.setFont(lblDeliveryDate.getFont());
    btnCancel.setPreferredSize(new Dimension(140, 50));

    if (customer!=null)
      txtCustomer.setText(customer.getCode(),customer.getDescription());
    if (department!=null)
      txtDepartment.setText(department.getCode(),department.getDescription());

    days = new ArrayList();
    try{
      // Day rows are later indexed by ABS day of week minus one, so the lookup assumes this list
      // is ordered by that day number, e.g. day 1 at index 0.
      days=ProxyAppServer.getInstance().getCustomerMgr().genericGetAll(null,Day.class);
    }catch (Exception e)
    {
      ExceptionHandler.handle(e);
    }

    boolean isRouteObligated = false;
    try {
      // A failure reading ROUTEOBLIGATED is only logged, and stop checks are then turned off.
      isRouteObligated = ProxyAppServer.getInstance().getBooleanSettingValue("ROUTEOBLIGATED");
    }
    catch (Exception e) {
      ExceptionHandler.handleWithLogOnly(e, e.getMessage());
      isRouteObligated = false;
    }

    // A missing customer or department is passed as ID -1.
    dfDeliveryDate.setCustomerID(customer!=null?customer.getID():-1);
    dfDeliveryDate.setDepartmentID(department!=null?department.getID():-1);
    // These flags govern which dates the field treats as valid; notNull also switches on the check
    // in wasDeliveryDateSelected.
    dfDeliveryDate.setCheckStopsWithoutDistributionPoint(true);
    dfDeliveryDate.setCheckStops(isRouteObligated);
    dfDeliveryDate.setNotNull(true);
    // Every callback is empty because the dialog redraws its own fields after each step instead of
    // reacting to field events.
    dfDeliveryDate.addDateChangeListener(new DateChangeListener(){
      public void ItemStateChanged(ItemEvent n) {
        //do nothing
      }
      public void customerIdChanged(long customerID){
        //do nothing
      }
      public void departmentIdChanged(long departmentID){
        //do nothing
      }
      public void skipsChanged(String[] skips){
        //do nothing
      }
      public void dateConstraintChanged(boolean newCheckStopsWithoutDistributionPoint,boolean newCheckStops,boolean newNotNull,boolean newRestrictToDeliveryAndVisitDays,boolean newCheckMoveInDays){
        //do nothing
      }
      public void dateFormatChanged(){
        //do nothing
      }
      public void deliveryAndVisitDaysChanged(){
        //do nothing
      }

    });
    currentDate=new Date(System.currentTimeMillis());
    DateFormat df= DateFormat.getDateInstance();

    // With no date given, start at the next delivery or move-in date counted from today.
    if (dfDeliveryDate.getSQLDate() == null)
      dfDeliveryDate.setDate(dfDeliveryDate.getNextDeliveryOrMovedInDate(currentDate));
    txtDeliveryDate.setText(df.format(dfDeliveryDate.getSQLDate()));
    txtDeliveryDate.setBackground(dfDeliveryDate.getBackgroundColorForDay(dfDeliveryDate.getSQLDate()));
    // Weekday lookup by position, e.g. ABS day 3 reads index 2.
    Day day=(Day)days.get(ABSUtil.getABSDayOfWeek(dfDeliveryDate.getSQLDate())-1);

    // A day without a description in the current language shows as blank.
    if (day.getDescription(ABSSettings.getCurrentLanguage())!=null)
      txtDay.setText(day.getDescription(ABSSettings.getCurrentLanguage()).getDescription());
    else
      txtDay.setText("");

    // A start on today itself leaves nothing earlier to step to.
    if (ABSUtil.compareSQLDates(dfDeliveryDate.getSQLDate(),currentDate) == 0)
      btnEarlier.setEnabled(false);
  }

  public boolean actionOk(){
    if (!wasDeliveryDateSelected())
        return false;
       return true;
  }

  private boolean wasDeliveryDateSelected() {
    // Rejects a date only when it is neither a delivery or visit day nor a move-in day, and only
    // while the not-null rule is on.
    if (dfDeliveryDate.isNotNull() &&
        !dfDeliveryDate.isDeliveryAndVisitDay(dfDeliveryDate.getSQLDate()) &&
        !dfDeliveryDate.isDayWithMoveIn(dfDeliveryDate.getSQLDate()))
    {
      JOptionPane.showMessageDialog(this,
                                    res.getString("msgNotDeliveryDate")+"\n"+res.getString("msgPleaseSelect"),
                                    res.getString("msgWarning"),JOptionPane.WARNING_MESSAGE);

      // This runs after the warning closes and the current event finishes; the date then jumps to
      // the next valid day so the user sees a valid suggestion, while false is passed back through
      // actionOk.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
         actionLater();
        }
      });
      return false;
    }
   return true;
  }

  public void actionCancel(){
    super.actionCancel();
    // Clearing the field marks a cancel, which showDeliveryDateDialog detects as null.
    dfDeliveryDate=null;
  }

  public Date showDeliveryDateDialog(){
    // The date is read only after setVisible returns and the dialog is disposed; it is null after
    // a cancel.
    setVisible(true);
    dispose();
    return dfDeliveryDate!=null?dfDeliveryDate.getSQLDate():null;
  }

  public void initializeMainPanel() {
    // The labels come from the OutscanForm_Res bundle, which init also uses for the title and
    // messages.
    res = ABSResourceBundle.getBundle("OutscanForm_Res");
    lblCustomer = new JLabel();
    lblCustomer.setText(res.getString("lblCustomer_Text"));
    txtCustomer = new JABSRedisplayField();
    txtCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    lblCustomer.setLabelFor(txtCustomer);
    lblDepartment = new JLabel();
    lblDepartment.setText(res.getString("lblDepartment_Text"));
    txtDepartment = new JABSRedisplayField();
    txtDepartment.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    lblDepartment.setLabelFor(txtDepartment);
    lblDeliveryDate = new JLabel();
    // This bold 18-point font is reused by the step buttons, the date and day fields and, in init,
    // by Ok and Cancel.
    lblDeliveryDate.setFont(lblDeliveryDate.getFont().deriveFont(Font.BOLD, 18f));
    lblDeliveryDate.setText(res.getString("lblDeliveryDate_Text"));

    btnEarlier = new JButton();
    btnEarlier.setFont(lblDeliveryDate.getFont());
    btnEarlier.setText(res.getString("btnEarlier_Text"));
    btnEarlier.setPreferredSize(new Dimension(100, 65));
    btnEarlier.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        actionEarlier();
      }
    });
    btnEarlier.setFocusPainted(false);
    // Clicking a step button does not take focus away from where it was.
    btnEarlier.setRequestFocusEnabled(false);

    txtDeliveryDate = new JABSRedisplayField();
    txtDeliveryDate.setPreferredSize(new Dimension(140, 30));
    txtDeliveryDate.setFont(lblDeliveryDate.getFont());
    txtDay = new JABSRedisplayField();
    txtDay.setPreferredSize(new Dimension(140, 30));
    txtDay.setFont(lblDeliveryDate.getFont());
    btnLater = new JButton();
    btnLater.setFont(lblDeliveryDate.getFont());
    btnLater.setText(res.getString("btnLater_Text"));
    btnLater.setPreferredSize(new Dimension(100, 65));
    btnLater.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        actionLater();
      }
    });
    btnLater.setFocusPainted(false);
    btnLater.setRequestFocusEnabled(false);

    mainPanel = new ABSGridBagPanel();
    mainPanel.addComponent(lblCustomer, 1, 1);
    mainPanel.addFilledComponent(txtCustomer, 1, 2, 4, 1,GridBagConstraints.HORIZONTAL);
    mainPanel.addComponent(lblDepartment, 2, 1);
    mainPanel.addFilledComponent(txtDepartment, 2, 2, 4, 1,GridBagConstraints.HORIZONTAL);
    mainPanel.addComponent(lblDeliveryDate, 4, 1);
    mainPanel.addComponent(btnEarlier, 3, 2, 1, 4);
    mainPanel.addComponent(txtDeliveryDate, 3, 3, 2, 2);
    mainPanel.addComponent(txtDay, 5, 3, 2, 2);
    mainPanel.addComponent(btnLater, 3, 5, 1, 4);

    mainPanel.addComponent(Box.createVerticalStrut(2),8,5,4,1);

  }

  private void actionEarlier() {
    // When the date is already on or before today, nothing is moved and the button just turns off.
    if (ABSUtil.compareSQLDates(dfDeliveryDate.getSQLDate(),currentDate) <= 0) {
      btnEarlier.setEnabled(false);
      return;
    }
    // Move to the previous date the field accepts as a delivery or move-in day.
    Date newDate=dfDeliveryDate.getPreviousDeliveryOrMovedInDate(dfDeliveryDate.getSQLDate());
    dfDeliveryDate.setDate(newDate);

    DateFormat df= DateFormat.getDateInstance();

    txtDeliveryDate.setText(df.format(dfDeliveryDate.getSQLDate()));
    txtDeliveryDate.setBackground(dfDeliveryDate.getBackgroundColorForDay(dfDeliveryDate.getSQLDate()));

    // If the weekday or its description cannot be found, the failure is logged and txtDay keeps
    // its previous text.
    try{
      txtDay.setText(((Day)days.get(ABSUtil.getABSDayOfWeek(dfDeliveryDate.getSQLDate())-1)).
                     getDescription(ABSSettings.getCurrentLanguage()).getDescription());
    }catch (Exception ex) {ExceptionHandler.addToLog(" day of week desc not found for language "+ABSSettings.getCurrentLanguage());
    }
    // Enabled only while the new date is after today, e.g. stepping from Wednesday back to today's
    // Monday disables it.
    btnEarlier.setEnabled(ABSUtil.compareSQLDates(dfDeliveryDate.getSQLDate(),currentDate) > 0);
  }

  private void actionLater() {

      // No upper bound is checked; each press moves to the next delivery or move-in date after the
      // current one.
      Date newDate=dfDeliveryDate.getNextDeliveryOrMovedInDate(dfDeliveryDate.getSQLDate());

      DateFormat df = DateFormat.getDateInstance();

      dfDeliveryDate.setDate(newDate);
      txtDeliveryDate.setText(df.format(dfDeliveryDate.getSQLDate()));


      txtDeliveryDate.setBackground(dfDeliveryDate.getBackgroundColorForDay(dfDeliveryDate.getSQLDate()));
      // As in actionEarlier, a missing weekday description is logged and txtDay keeps its previous
      // text.
      try {
        txtDay.setText( (
            (Day) days.get(ABSUtil.getABSDayOfWeek(dfDeliveryDate.getSQLDate()) - 1)).
                       getDescription(ABSSettings.getCurrentLanguage()).getDescription());
      }
      catch (Exception ex) {
        ExceptionHandler.addToLog(" day of week desc not found for language " + ABSSettings.getCurrentLanguage());
      }
      // Moving later re-enables the earlier button whenever the new date lies after today.
      btnEarlier.setEnabled(ABSUtil.compareSQLDates(dfDeliveryDate.getSQLDate(), currentDate) > 0);
    }

}
