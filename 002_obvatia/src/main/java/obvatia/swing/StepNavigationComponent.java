/*
 * Step navigator whose arrow clicks change stepNumber and record the move in lastMove, but do not
 * update the label or the arrows. One of the notify methods then settles the pending move and
 * calls updateButtons, so a handler that calls neither leaves the display showing the old step.
 * setNumberOfSteps resets to step 1, and the refresh button calls both abstract refresh handlers
 * in turn.
 */
package obvatia.swing;

import obvatia.util.ABSIconProvider;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Arrows that step through the steps (1..n) of a workflow, and a button that restarts it. A click on
 * an arrow changes the step number first and then calls the handler; the handler confirms with the
 * notify call of the same direction, or takes the step back with the opposite one.
 */
public abstract class StepNavigationComponent extends JPanel {

	/**
	 * With 0 steps isLastStep is true, so the right arrow starts disabled.
	 */
	protected int numberOfSteps = 0;

	protected int stepNumber = 1;

	/** +1 after a click on the right arrow, -1 after the left one */
	protected int lastMove = 0;

	protected JButton btnLeft = new JButton();
	protected JButton btnRight = new JButton();
	protected JButton btnRefresh = new JButton();
	protected JLabel lblStep = new JLabel();

	public StepNavigationComponent() {
		super(new FlowLayout(FlowLayout.CENTER, 2, 2));
		this.btnLeft.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Left.gif"));
		this.btnRight.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Right.gif"));
		this.btnRefresh.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Refresh.gif"));
		this.btnLeft.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The left arrow does nothing on step 1.
				if (StepNavigationComponent.this.stepNumber > 1) {
					StepNavigationComponent.this.stepNumber--;
					StepNavigationComponent.this.lastMove = -1;
					StepNavigationComponent.this.onButtonLeftSteps();
				}
			}
		});
		this.btnRight.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Shared with actionNext so code can advance a step the same way a click does.
				StepNavigationComponent.this.actionNext(e);
			}
		});
		this.btnRefresh.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				StepNavigationComponent.this.onButtonRefresh();
				StepNavigationComponent.this.onButtonReferesh();
			}
		});
		this.add(this.btnLeft);
		this.add(this.lblStep);
		this.add(this.btnRight);
		this.add(this.btnRefresh);
		this.updateButtons();
	}

	/**
	 * Goes to the next step (as the right arrow does).
	 */
	public void actionNext(ActionEvent e) {
		if (!this.isLastStep()) {
			this.stepNumber++;
			this.lastMove = 1;
			this.onButtonRightSteps();
		}
	}

	public abstract void onButtonRightSteps();

	public abstract void onButtonLeftSteps();

	public abstract void onButtonRefresh();

	public abstract void onButtonReferesh();

	public void setNumberOfSteps(int numberOfSteps) {
		// Example: setNumberOfSteps(3) shows "1 / 3" with the left arrow off and the right one on.
		this.numberOfSteps = numberOfSteps;
		this.stepNumber = 1;
		this.lastMove = 0;
		this.updateButtons();
	}

	public int getStepNumber() {
		return this.stepNumber;
	}

	public boolean isLastStep() {
		return this.stepNumber >= this.numberOfSteps;
	}

	/**
	 * The step to the right stands; after a left click it takes that step back.
	 */
	public void notifyOnRightStep() {
		// Example: at step 3 a left click makes it 2 with lastMove -1; notifyOnRightStep then
		// restores 3 and clears the pending move.
		if (this.lastMove == -1) {
			this.stepNumber++;
		}
		this.lastMove = 0;
		this.updateButtons();
	}

	/**
	 * The step to the left stands; after a right click it takes that step back.
	 */
	public void notifyOnLeftStep() {
		// Example: at step 1 a right click makes it 2 with lastMove 1; notifyOnLeftStep then
		// returns to 1.
		if (this.lastMove == 1) {
			this.stepNumber--;
		}
		this.lastMove = 0;
		this.updateButtons();
	}

	protected void updateButtons() {
		this.lblStep.setText(this.stepNumber + " / " + this.numberOfSteps);
		this.btnLeft.setEnabled(this.stepNumber > 1);
		this.btnRight.setEnabled(!this.isLastStep());
	}
}
