/*
 * Reports a network check to the diagnose activity's result handler as message 10001 on success or
 * 10002 on failure.
 */
package app.diagnose.ui;

import app.util.NetworkChecker;

import com.torrozo.user.DiagnoseActivity;

public class DiagnoseStatusCallback
		implements NetworkChecker.CheckCallback
{
	public final DiagnoseActivity activity;

	public DiagnoseStatusCallback(DiagnoseActivity activity) {
		this.activity = activity;
		
	}
	@Override
	public void onResult(boolean success)
	{
		if(success)
		{
			activity.resultHandler.sendEmptyMessage(
					10001);
		}
		else
		{
			activity.resultHandler.sendEmptyMessage(
					10002);
		}
	}

}
