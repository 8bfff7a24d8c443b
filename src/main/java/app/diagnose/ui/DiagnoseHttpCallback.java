/*
 * Forwards a network check's boolean outcome to the diagnose screen by posting an empty message on
 * the screen's resultHandler.
 */
package app.diagnose.ui;

import app.util.NetworkChecker;

import com.torrozo.user.DiagnoseActivity;

/**
 * Same as the status callback, but reports through messages 10003 and 10004.
 */
public class DiagnoseHttpCallback
		implements NetworkChecker.CheckCallback
{
	public final DiagnoseActivity activity;
	
	public DiagnoseHttpCallback(DiagnoseActivity activity) {
		this.activity = activity; 
	}
	@Override
	public void onResult(boolean success)
	{
		// Only the message id differs between the two outcomes, and no data travels with it.
		if(success)
		{
			activity.resultHandler.sendEmptyMessage(
					10003);
		}
		else
		{
			activity.resultHandler.sendEmptyMessage(
					10004);
		}
	}

}
