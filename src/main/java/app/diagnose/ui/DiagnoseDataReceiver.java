/*
 * Relays the outcome of a data request to the diagnose activity's result handler as a bare message
 * code, so the handler, not this callback, reacts to it.
 */
package app.diagnose.ui;

import com.torrozo.user.DiagnoseActivity;

import app.media.DataCallback;

import java.nio.charset.Charset;

/**
 * Turns a data response into message 10006 for an error or not-found response, else 10005.
 */
public class DiagnoseDataReceiver
		implements DataCallback
{
	public final DiagnoseActivity activity;
	public DiagnoseDataReceiver(DiagnoseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onData(boolean error, boolean notFound, byte[] data)
	{
		// Either flag alone counts as failure, and the payload is only decoded when both are
		// false.
		if(error || notFound)
		{
			activity.resultHandler.sendEmptyMessage(10006);
		}
		else
		{
			activity.resultHandler.sendEmptyMessage(10005);
			String json = new String(data,Charset.forName("UTF-8"));
		}
	}

}
