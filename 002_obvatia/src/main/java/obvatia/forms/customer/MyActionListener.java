/*
 * Forwards every action event to actionEnterPressed of the form given at construction, whatever
 * the event's source or command; the object the form was opened for is only stored alongside.
 */
package obvatia.forms.customer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Loads the customer chosen in the key field of the customer form: an action of the field is
 * taken as Enter pressed in it.
 */
class MyActionListener implements ActionListener {

    private CustomerForm form;

    /** The object the form is opened for; null when it is opened from the menu. */
    private Object parentObject;

    MyActionListener(CustomerForm form, Object parentObject) {
        this.form = form;
        this.parentObject = parentObject;
    }

    public void actionPerformed(ActionEvent e) {
        form.actionEnterPressed();
    }
}
