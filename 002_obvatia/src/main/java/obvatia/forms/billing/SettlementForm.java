/*
 * Shows a route control's invoices in a JRouteControl and offers a button that completes its
 * settlement on the server. The button is enabled only at access level 0, and pressing it sends
 * the current route control's ID to the billing manager. What happens next depends on
 * setIndependentForm. Embedded in the route status control, the form refreshes that table and
 * closes its owning frame. On its own, it reloads the same route control. Completion does nothing
 * while the JRouteControl has no current object.
 */
package obvatia.forms.billing;

import obvatia.bl.billing.RouteControl;
import obvatia.callback.CallbackObject;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * The settlement of a route control: its invoices with the amounts collected (a JRouteControl), and
 * the completion of the settlement on the server. Opened from the route status control it closes
 * its window after the completion; as an independent form it stays open.
 */
public class SettlementForm extends JPanel {

  private JRouteControl routeControlForm;
  private RouteStatusControlTable routeStatusControlTable;
  private JFrame frame;
  /**
   * Defaults to true, so a form never told otherwise reloads after completion instead of closing a
   * window.
   */
  private boolean independentForm = true;
  private JButton btnCompleteSettlement;

  public SettlementForm(RouteStatusControlTable routeStatusControlTable, int accessLevel, JFrame frame) {
    this.routeStatusControlTable = routeStatusControlTable;
    this.frame = frame;
    routeControlForm = new JRouteControl();
    routeControlForm.setAccessLevel(accessLevel);
    ABSResourceBundle res = ABSResourceBundle.getBundle("RouteStatusControl_Res");
    btnCompleteSettlement = new JButton(res.getString("btnCompleteSettlement"));
    // Only access level 0 may complete a settlement; any other level sees the button disabled.
    btnCompleteSettlement.setEnabled(accessLevel == 0);
    btnCompleteSettlement.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        actionCompleteSettlement();
      }
    });
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(btnCompleteSettlement);
    setLayout(new BorderLayout());
    add(routeControlForm, BorderLayout.CENTER);
    add(buttons, BorderLayout.SOUTH);
  }

  /** False when the form runs inside the route status control, whose window it closes when done. */
  public void setIndependentForm(boolean independentForm) {
    this.independentForm = independentForm;
  }

  /** Shows the route control (as stored now) to be settled. */
  public void fillRouteControl(RouteControl rc) {
    try {
      // Loads again by ID instead of displaying rc itself, so the screen never shows a caller's
      // possibly outdated copy.
      routeControlForm.displayObject(routeControlForm.load(rc.getID()));
    } catch (Exception e) {
      ExceptionHandler.handle(e);
    }
  }

  /** Completes the settlement of the route control on the server. */
  private void actionCompleteSettlement() {
    RouteControl rc = (RouteControl) routeControlForm.getCurrentObject();
    if (rc == null) {
      return;
    }
    try {
      // The callback object is named by this panel's hash code as a decimal string.
      ProxyAppServer.getInstance().getBillingMgr().completeSettlement(new CallbackObject(String.valueOf(hashCode())), rc.getID(),
          ABSSettings.getCurrentOpenedForm());
      if (!independentForm) {
        // Refreshed before the window closes, so the route status control already shows the
        // completed settlement when it gets its controls back.
        routeStatusControlTable.refreshAll();
        if (frame != null) {
          // closed as by the user, so the route status control takes its controls back
          frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
        }
      } else {
        // Reloads by ID so the form shows the route control as the server keeps it after
        // completion.
        fillRouteControl(rc);
      }
    } catch (Exception e) {
      ExceptionHandler.handle(e);
    }
  }

  /** Releases the form; it never refuses to close. */
  public boolean actionDestroy() {
    routeControlForm.actionDestroy();
    return true;
  }
}
