/*
 * A modal dialog that puts the ordered and scanned codes side by side and lets the user choose
 * what to do with a mismatching scan. The constructor builds a grid with an ordered column and a
 * scanned column. The product and size rows appear only when they differ, and the grade row always
 * appears. Three buttons each store an answer and dispose the dialog. The constructor blocks on
 * setVisible until the dialog closes, so the caller reads getAnswer right after construction.
 */
package obvatia.forms.scan;

import obvatia.bl.garment.QualityGrade;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.button.JABSButton;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The scanned item differs from the ordered one (product, size or grade): the user decides to issue
 * it as a substitute, to change the item to the ordered product, size and grade, or to scan another
 * code. The dialog is modal: the constructor returns when it is closed, and the choice is then read
 * with getAnswer().
 */
@SuppressWarnings("serial")
public class IssueSubstituteDecisionDlg extends JDialog {

	/** Closed without a choice. */
	private static final int ANSWER_CANCEL = 0;
	/** Issue the item as a substitute. */
	private static final int ANSWER_SUBSTITUTE = 1;
	/** Change the item to the ordered product, size and grade. */
	private static final int ANSWER_UPDATE_ITEM = 2;
	/** Scan another code. */
	private static final int ANSWER_CHANGE_CODE = 3;

	/**
	 * Labels, the title and button texts all come from this bundle.
	 */
	private ABSResourceBundle res = ABSResourceBundle.getBundle("IssueNonPoolItem_Res");

	private ABSGridBagPanel mainPanel;

	private JABSButton btnSubstitute;
	private JABSButton btnUpdateItem;
	private JABSButton btnChangeCode;

	/**
	 * Starts as cancel, so closing the window without pressing a button leaves 0 as the answer.
	 */
	private int answer = ANSWER_CANCEL;

	/**
	 * @param parent - owner of the dialog
	 * @param allowSubstitute - substitutes are allowed for the ordered product
	 * @param substituteProduct - product of the scanned item
	 * @param substituteSize - size of the scanned item
	 * @param orderedProduct - product ordered
	 * @param orderedSize - size ordered
	 * @param scannedGrade - grade of the scanned item
	 * @param requestedGrade - grade ordered
	 * @param enableChangeBtn - the item may be changed to the ordered product, size and grade
	 * @param sameProductSize - only the grade differs
	 * @param enableSubstitute - the item may be issued as a substitute
	 */
	public IssueSubstituteDecisionDlg(Frame parent, boolean allowSubstitute, Product substituteProduct,
			SizeDefinition substituteSize, Product orderedProduct, SizeDefinition orderedSize, QualityGrade scannedGrade,
			QualityGrade requestedGrade, boolean enableChangeBtn, boolean sameProductSize, boolean enableSubstitute) {
		super(parent);
		setTitle(res.getString("titleIssueSubstitute"));
		ImageIcon iconlogo = ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/abslogo.png");
		setIconImage(iconlogo.getImage());

		mainPanel = new ABSGridBagPanel();
		// Row 1 holds the column headers. With sameProductSize the grade sits on row 2; otherwise
		// product is row 2, size row 3 and grade row 4. The post-increment on each last cell moves
		// to the next row.
		int row = 1;
		mainPanel.addComponent(new JLabel(res.getString("lblOrdered")), row, 2);
		mainPanel.addComponent(new JLabel(res.getString("lblScanned")), row++, 3);
		if (!sameProductSize) {
			mainPanel.addComponent(new JLabel(res.getString("lblProduct")), row, 1);
			// A missing product, size or grade is passed on as null text instead of failing on
			// getCode.
			mainPanel.addComponent(redisplay(orderedProduct == null ? null : orderedProduct.getCode()), row, 2);
			mainPanel.addComponent(redisplay(substituteProduct == null ? null : substituteProduct.getCode()), row++, 3);
			mainPanel.addComponent(new JLabel(res.getString("lblSize")), row, 1);
			mainPanel.addComponent(redisplay(orderedSize == null ? null : orderedSize.getCode()), row, 2);
			mainPanel.addComponent(redisplay(substituteSize == null ? null : substituteSize.getCode()), row++, 3);
		}
		mainPanel.addComponent(new JLabel(res.getString("lblGrade")), row, 1);
		mainPanel.addComponent(redisplay(requestedGrade == null ? null : requestedGrade.getCode()), row, 2);
		mainPanel.addComponent(redisplay(scannedGrade == null ? null : scannedGrade.getCode()), row++, 3);

		btnSubstitute = new JABSButton(res.getString("btnIssueAsSubstitute"));
		// Substituting needs both flags; if either is false the button is shown but disabled.
		btnSubstitute.setEnabled(allowSubstitute && enableSubstitute);
		btnSubstitute.addActionListener(ev -> close(ANSWER_SUBSTITUTE));
		btnUpdateItem = new JABSButton(res.getString("btnUpdateItem"));
		btnUpdateItem.setEnabled(enableChangeBtn);
		btnUpdateItem.addActionListener(ev -> close(ANSWER_UPDATE_ITEM));
		// Scanning another code is always possible, so the user is never left with only disabled
		// choices.
		btnChangeCode = new JABSButton(res.getString("btnChangeCode"));
		btnChangeCode.addActionListener(ev -> close(ANSWER_CHANGE_CODE));

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		buttonPanel.add(btnSubstitute);
		buttonPanel.add(btnUpdateItem);
		buttonPanel.add(btnChangeCode);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(mainPanel, BorderLayout.CENTER);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		// The dialog is packed before it is centred, so centring uses its final size.
		pack();

		setLocationRelativeTo(parent);
		setResizable(false);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		// Modality is set before setVisible(true), so that call blocks until close() or the window
		// close disposes the dialog.
		setModal(true);
		setVisible(true);
	}

	private JABSRedisplayField redisplay(String text) {
		JABSRedisplayField field = new JABSRedisplayField();
		field.setText(text);
		field.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		return field;
	}

	/**
	 * The answer is stored before dispose, so it is already set when the blocking setVisible
	 * returns in the constructor.
	 */
	private void close(int answer) {
		this.answer = answer;
		dispose();
	}

	/**
	 * 1 issue as substitute, 2 change the item, 3 scan another code, 0 closed without a choice.
	 */
	public int getAnswer() {
		return answer;
	}
}
