package obvatia.reportserver.callback;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * What one callback carries to the console: new log lines and the server state (0 = none).
 */
public interface ICallbackObjectReportServerElements extends Serializable
{
	void setLogs(ArrayList logs);

	ArrayList getLogs();

	void setReportServerState(int reportServerState);

	int getReportServerState();
}
