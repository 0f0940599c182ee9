package obvatia.bl.ors;

import java.io.Serializable;

public class RecallPacksExecutor implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean isRecallSterilizationRun;
	private SterilizationRun sterilizationRun;

	public boolean isIsRecallSterilizationRun() {
		return isRecallSterilizationRun;
	}

	public void setIsRecallSterilizationRun(boolean isRecallSterilizationRun) {
		this.isRecallSterilizationRun = isRecallSterilizationRun;
	}

	public void setSterilizationRun(SterilizationRun sterilizationRun) {
		this.sterilizationRun = sterilizationRun;
	}

}
