package obvatia.bl.applicationaccess;

public interface IScheduledProcessLogFile {

	public void addMessageLinePlusNewLine(String message);
	public void end();

}
