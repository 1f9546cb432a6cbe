package it.jalritix.navigli;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import it.jalritix.navigli.utils.Utils;

public class BackListeningFragmentActivity extends FragmentActivity {

	/**
	 * quando viene premuto il tasto back Android chiamo finishActivityWithTransition
	 * per avere una corretta chiusura tra le transazioni della pagina
	 */
	@Override
	public void onBackPressed() {
		Utils.finishActivityWithTransition(this);
	}
	
	/**
	 * questo metodo viene chiamato dai bottoni con onclick=backButton
	 * per avere una corretta chiusura tra le transazioni della pagina
	 * @param v la view cliccata
	 */
	public void backButton(View v) {
		Utils.finishActivityWithTransition(this);
	}
	
}
