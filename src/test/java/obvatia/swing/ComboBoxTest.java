package obvatia.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import obvatia.bl.customer.Language;
import obvatia.bl.garment.QualityGrade;
import obvatia.forms.garment.QualityGradeComboBox;
import obvatia.models.POCodeMLDescriptionTableModel;

/** The client's combo boxes of coded entities: a selected grade shows "code | description". */
class ComboBoxTest {

	@Test
	void aGradeBoxShowsTheCodeAndTheDescriptionInTheUsersLanguageOfItsEntities() {
		ABSSettings.getInstance();
		Language english = new Language(1);
		ABSSettings.setCurrentLanguage(english);
		QualityGrade used = new QualityGrade(2);
		used.setCode("USED");
		used.setAllDescriptions(english, "Used");
		QualityGrade fresh = new QualityGrade(1);
		fresh.setCode("NEW");
		fresh.setAllDescriptions(new Language(2), "Neu");
		ArrayList grades = new ArrayList();
		grades.add(used);
		grades.add(fresh);

		POCodeMLDescriptionTableModel model = new POCodeMLDescriptionTableModel(false);
		model.setDataArray(grades);
		assertEquals("USED", model.getValueAt(0, 0));
		assertEquals("Used", model.getValueAt(0, 1));
		// no description in the user's language: the grade's own (none here)
		assertEquals("NEW", model.getValueAt(1, 0));
		assertEquals(null, model.getValueAt(1, 1));

		QualityGradeComboBox box = QualityGradeComboBox.createComboBox(false, false);
		((POCodeMLDescriptionTableModel) box.getModel()).setDataArray(grades);
		box.setSelectedItem(used);
		assertEquals("USED | Used", ((javax.swing.JLabel) box.getRenderer().getListCellRendererComponent(new javax.swing.JList(), used, -1, false, false)).getText());
	}

	@Test
	void aDeliveryTermBoxShowsTheCodeAndTheDescriptionInTheUsersLanguage() {
		ABSSettings.getInstance();
		Language english = new Language(1);
		ABSSettings.setCurrentLanguage(english);
		// a sales order's delivery term as its load gives it: code and description in the user's language
		obvatia.bl.delivery.DeliveryTerm term = new obvatia.bl.delivery.DeliveryTerm(1);
		term.setCode("FREE");
		term.setDescription(english, "Free delivery");

		obvatia.forms.garment.DeliveryTermComboBox box = obvatia.forms.garment.DeliveryTermComboBox.createEmptyComboBox(true);
		box.refreshExtraObjectAndSelect(term);
		assertEquals("FREE | Free delivery", ((javax.swing.JLabel) box.getRenderer().getListCellRendererComponent(new javax.swing.JList(), term, -1, false, false)).getText());
	}

	/**
	 * The Sales order screen's Add looks up the default delivery term in the delivery term box's rows as it reads the
	 * shipment type box, a code and description model (JSalesOrder.getDefaultDeliveryTerm): the term flagged default is
	 * found (before, the box's rows were of another model and the look-up stopped Add with a ClassCastException before
	 * the screen filled Ordered items, so the lines of the order viewed before stayed).
	 */
	@Test
	void theSalesOrderFindsTheDefaultDeliveryTermInTheRowsOfTheBox() {
		ABSSettings.getInstance();
		obvatia.bl.delivery.DeliveryTerm free = new obvatia.bl.delivery.DeliveryTerm(1);
		free.setCode("FREE");
		free.setDefaultDeliveryTerm(true);
		obvatia.forms.garment.DeliveryTermComboBox box = obvatia.forms.garment.DeliveryTermComboBox.createEmptyComboBox(true);
		box.refreshExtraObjectAndSelect(free);

		ArrayList rows = ((obvatia.swing.table.ABSCodeDescriptionTableModel) box.getModel()).getDataArray();
		assertEquals(true, rows.contains(free));
	}

	@Test
	void anOptionsBoxKeepsTheOrderOfItsOptionsSoAPositionPicksTheOptionAtIt() {
		ABSSettings.getInstance();
		// the customer dashboard's search field: position 0 is the customer number, not the first text
		JABSOptionsComboBox box = new obvatia.models.customer.CustomerTableModel.SearchCustomerCmbModel().createComboBox();
		assertEquals(0, box.getSelectedOption());
		box.setSelectedIndex(3);
		assertEquals(3, box.getSelectedOption());
		box.setSelectedIndex(9);
		assertEquals(12, box.getSelectedOption());
		assertEquals(9, box.getSelectedIndex());
		box.setSelectedOption(17);
		assertEquals(12, box.getSelectedIndex());
	}

	@Test
	void thePopupsGridHasNoHeaderLineAndStandsTheResizeOfItsScrollPane() {
		ABSSettings.getInstance();
		obvatia.swing.plaf.basic.ABSBasicComboPopup popup = new obvatia.swing.plaf.basic.ABSBasicComboPopup(new javax.swing.JComboBox());
		JABSTable table = popup.getTable();
		// as when the popup shows: the grid joins its scroll pane, whose resizes it follows
		table.configureEnclosingScrollPane();
		java.awt.Component viewport = table.getParent();
		for (java.awt.event.ComponentListener l : viewport.getComponentListeners())
			l.componentResized(new java.awt.event.ComponentEvent(viewport, java.awt.event.ComponentEvent.COMPONENT_RESIZED));
		assertEquals(0, table.getTableHeader().getPreferredSize().height);
	}

	/**
	 * A box selects only its own entries: the delivery note line (JDeliveryNoteLines) clears its size and finishing
	 * method boxes with setSelectedItem(0) before it refreshes them, and adds a stored entry that its box does not
	 * list (an inactive product) when the box selects nothing for it.
	 */
	@Test
	void anEntryThatIsNotInTheBoxSelectsNothing() {
		ABSSettings.getInstance();
		QualityGrade fresh = new QualityGrade(1);
		fresh.setCode("NEW");
		ArrayList grades = new ArrayList();
		grades.add(fresh);
		QualityGradeComboBox box = QualityGradeComboBox.createComboBox(false, false);
		((POCodeMLDescriptionTableModel) box.getModel()).setDataArray(grades);
		box.setSelectedItem(new QualityGrade(1));
		assertEquals(fresh, box.getSelectedItem());

		box.setSelectedItem(0);
		assertEquals(null, box.getSelectedItem());
		box.setSelectedItem(new QualityGrade(2));
		assertEquals(null, box.getSelectedItem());
	}

	/**
	 * A box given an entry by its key selects its own row: the delivery note (JDeliveryNote) selects the delivery
	 * point of the distribution point chosen, which holds only its key, and shows the code and description of the
	 * box's selection on its second screen.
	 */
	@Test
	void anEntryGivenByItsKeySelectsTheRowOfTheBox() {
		ABSSettings.getInstance();
		obvatia.bl.customer.DeliveryPoint back = new obvatia.bl.customer.DeliveryPoint(99502);
		back.setCode("BACK");
		back.setDescription("Back yard");
		ArrayList points = new ArrayList();
		points.add(new obvatia.bl.customer.DeliveryPoint(99501));
		points.add(back);
		obvatia.forms.customer.DeliveryPointComboBox box = obvatia.forms.customer.DeliveryPointComboBox.createComboBox();
		((obvatia.models.customer.DeliveryPointComboModel) box.getModel()).setDataArray(points);
		box.setSelectedItem(new obvatia.bl.customer.DeliveryPoint(99502));
		assertEquals("BACK", ((obvatia.bl.customer.DeliveryPoint) box.getSelectedItem()).getCode());
	}

	/**
	 * A box whose only row is selected as its rows are loaded shows it as a box without focus does, "code |
	 * description": the wearer inventory line window's finishing methods, loaded for the size chosen.
	 */
	@Test
	void theOnlyRowSelectedAsTheRowsAreLoadedShowsItsCodeAndDescription() throws Exception {
		ABSSettings.getInstance();
		Language english = new Language(1);
		ABSSettings.setCurrentLanguage(english);
		obvatia.bl.product.FinishingMethod fold = new obvatia.bl.product.FinishingMethod(1);
		fold.setCode("FOLD");
		fold.setAllDescriptions(english, "Folded");
		ArrayList methods = new ArrayList();
		methods.add(fold);
		obvatia.forms.product.FinishingMethodComboBox box = obvatia.forms.product.FinishingMethodComboBox.createComboBox();
		box.setNotNull(true);
		box.setSize(320, 20);
		// loaded on the event thread, as the window's size box loads them, after the resize that box.setSize queued there
		javax.swing.SwingUtilities.invokeAndWait(() -> ((POCodeMLDescriptionTableModel) box.getModel()).setDataArray(methods));
		assertEquals(fold, box.getSelectedItem());
		String shown = ((javax.swing.text.JTextComponent) box.getEditor().getEditorComponent()).getText();
		assertEquals("FOLD | Folded", shown.replaceAll(" +", " "));
	}

	/**
	 * A box made without a model (the wearer's web settings window makes its "allow ordering via web" box so) is an
	 * empty box that takes rows.
	 */
	@Test
	void aBoxMadeWithoutAModelTakesRows() {
		ABSSettings.getInstance();
		JABSComboBox box = new JABSComboBox();
		assertEquals(0, box.getItemCount());
		ArrayList texts = new ArrayList();
		texts.add("Not allowed");
		texts.add("Allowed");
		box.setModelData(texts);
		box.setSelectedItem("Allowed");
		assertEquals("Allowed", box.getSelectedItem());
	}
}
