/*
 * Wraps the application object as an update listener and declares no methods of its own.
 */
package app.vod.ui;

import app.update.UpdateManager;

import com.torrozo.BonatvApplication;

public class AppComponent implements UpdateManager.UpdateListener {

	public final BonatvApplication app;

	public AppComponent(BonatvApplication app) {
		this.app = app;
	}
}
