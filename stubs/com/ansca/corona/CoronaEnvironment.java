// Stand-in for the Corona runtime's environment (the host engine, served by no registry): it holds
// the created CoronaActivity.
package com.ansca.corona;

import android.content.Context;

public class CoronaEnvironment {
	static CoronaActivity coronaActivity;

	public static CoronaActivity getCoronaActivity() {
		return coronaActivity;
	}

	/** The activity's Application. */
	public static Context getApplicationContext() {
		return coronaActivity.getApplication();
	}

	/** This stand-in never loads, suspends or ends a runtime, so it has nothing to tell a listener. */
	public static void addRuntimeListener(CoronaRuntimeListener listener) {
	}
}
