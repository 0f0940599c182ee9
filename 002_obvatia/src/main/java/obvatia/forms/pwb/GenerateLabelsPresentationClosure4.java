/*
 * Reacts to a change of the client field in a GenerateLabelsPresentation. It reloads the chosen
 * client and its customer from the application server, then updates the customer field, the client
 * filter and the product controls to match. The handler does nothing when _access$600 returns
 * true. Both branches end with the same three presentation calls, and these still run after a
 * failure in the try block, because ExceptionHandler.handle absorbs the exception there.
 */
package obvatia.forms.pwb;

import obvatia.bl.customer.Customer;
import obvatia.bl.pwb.Client;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ExceptionHandler;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class GenerateLabelsPresentationClosure4 implements ActionListener {
  final GenerateLabelsPresentation presentation;

  GenerateLabelsPresentationClosure4(GenerateLabelsPresentation presentation) {
    this.presentation = presentation;
  }

  @Override
  public void actionPerformed(ActionEvent event) {
    if (GenerateLabelsPresentation._access$600(presentation))
      return;

    Client client = (Client)presentation.srfClient.getPersistentObject();
    if (null == client) {
      GenerateLabelsPresentation._access$900(presentation).setSelectedItem(null);
    } else {
      try {
        // Reloads by id so that the later client.getCustomer() reads the server's state.
        client = (Client)ProxyAppServer.getInstance().getPWBMgr().getClient(client.getID());
        // Reload the customer, so that its latest state is the one shown in the fields of the mask:
        Customer customerSelected = presentation.srfCustomer.getSelectedCustomer();
        Customer cc = null;
        if (null != customerSelected)
          cc = (Customer)ProxyAppServer.getInstance().getCustomerMgr().genericLoad(customerSelected.getID(), Customer.class);
        else
          cc = (Customer)ProxyAppServer.getInstance().getCustomerMgr().genericLoad(client.getCustomer().getID(), Customer.class);
        // _access$502 is set to true before the two field updates and back to false after them,
        // bracketing them.
        GenerateLabelsPresentation._access$502(presentation, true);
        if (null == customerSelected)
          presentation.srfCustomer.setPersistentObject(cc);
        presentation.srfClient.setCustomerToFilterFor(cc);
        GenerateLabelsPresentation._access$502(presentation, false);
        GenerateLabelsPresentation._access$900(presentation).setSelectedItem(null); // invalidate a potentially invalid item (as a new client is selected)
        // Product controls are enabled and cmbProduct refreshed only when btnGroupWhen's value is
        // 2. The customer used is then either the one the user picked or the one just filled in
        // above.
        if (presentation.btnGroupWhen.getSelectedValue() == 2) {
          presentation.setProductsRelatedControlsEnabled(true);
          Customer customer = presentation.srfCustomer.getSelectedCustomer();
          if (customer != null)
            presentation.cmbProduct.refreshForUniqueResidentialItem(customer.getID());
        }
      } catch (Exception e) {
        ExceptionHandler.handle(e);
      }
    }
    GenerateLabelsPresentation._access$800(presentation);
    GenerateLabelsPresentation._access$1000(presentation);
    presentation.enableDisablePatchingPrice();
  } // actionPerformed
}
