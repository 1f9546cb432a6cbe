/*
 * Asks the user to log in or register, building an AlertDialog the first time show is called and
 * reusing it afterwards. When a side menu was given, the login button opens that menu; without
 * one, it goes to the home screen.
 */
package it.jalritix.navigli.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import it.jalritix.navigli.R;
import it.jalritix.navigli.utils.ShowActivityAction;
import it.jalritix.navigli.utils.Utils;

public class NeedLoginDialog {

		private Dialog dialog;
		private Context context;
		private ISideMenu menu;

		public NeedLoginDialog(Context context) {
			this(context, null);
		}
		
		public NeedLoginDialog(Context context, ISideMenu menu) {
			this.context = context;
			this.menu = menu;
		}
		
		private void createDialog() {
			AlertDialog.Builder builder = Utils.newAlertDialogBuilderInstance(context);
			builder.setTitle(R.string.need_login_dialog_title);
			builder.setMessage(R.string.need_login_dialog_message);
			builder.setPositiveButton(R.string.need_login_dialog_login_button, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					if (menu != null) {
						menu.open();
						dismiss();
					}
					else {
						new ShowActivityAction(context).beginShowHome(true);
					}
				}
			});
			builder.setNegativeButton(R.string.need_login_dialog_register_button, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					// The register button opens the registration page.
					new ShowActivityAction(context).beginShowRegisterPage();
				}
			});
			dialog = builder.create();
		}

		public void show() {
			if (dialog == null)
				createDialog();
			
			dialog.show();
		}
		
		/**
		 * Requires a prior show call, because the dialog is only created there and is null before
		 * that.
		 */
		public void dismiss() {
			dialog.dismiss();
		}

}
