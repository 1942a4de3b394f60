// Stand-in for the Corona runtime's activity (the host engine, served by no registry): a plain
// Activity that, once created, is what CoronaEnvironment.getCoronaActivity returns.
package com.ansca.corona;

import android.app.Activity;
import android.os.Bundle;

public class CoronaActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CoronaEnvironment.coronaActivity = this;
	}
}
