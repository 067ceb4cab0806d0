/*
 * Serializable carrier for one console callback: a log list and an integer server state, each
 * overwritten by its setter.
 */
package obvatia.reportserver.callback;

import java.util.ArrayList;

public class CallbackObjectReportServerElements implements ICallbackObjectReportServerElements
{
	private static final long serialVersionUID = 1L;

	/**
	 * setLogs keeps the caller's list itself, and getLogs returns that same list.
	 */
	private ArrayList logs = new ArrayList();
	private int reportServerState = 0;

	public void setLogs(ArrayList logs)
	{
		this.logs = logs;
	}

	public ArrayList getLogs()
	{
		return logs;
	}

	public void setReportServerState(int reportServerState)
	{
		this.reportServerState = reportServerState;
	}

	public int getReportServerState()
	{
		return reportServerState;
	}
}
