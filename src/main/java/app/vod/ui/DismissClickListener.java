/*
 * Closes the promotion dialogs held in a shared state object when the view is clicked.
 */
package app.vod.ui;

import android.view.View;

import app.dialog.ContentDialog;

public class DismissClickListener implements View.OnClickListener {

	public final PromoState state;

	public DismissClickListener(PromoState state) {
		this.state = state;
	}

	@Override
	public void onClick(final View v) {
		// dismiss the dialogs and release the held references
		ContentDialog primaryDialog = state.primaryDialog;
		if (primaryDialog != null) {
			primaryDialog.dismissDialog();

			if (state.secondaryDialog != null) {
				state.secondaryDialog.hideDialog();
			}
			// The references are cleared and dismissed is set only when a primary dialog is
			// present; primaryDialog itself is kept, so a second click dismisses it again.
			state.context = null;
			state.callback = null;
			state.app = null;
			state.dismissed = true;
		}
	}
}
