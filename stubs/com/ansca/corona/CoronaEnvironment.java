// Stand-in for the Corona runtime's environment (the host engine, served by no registry): it holds
// the created CoronaActivity and the registered runtime listeners.
package com.ansca.corona;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class CoronaEnvironment {
	static CoronaActivity coronaActivity;
	private static final List<CoronaRuntimeListener> runtimeListeners = new ArrayList<>();

	public static CoronaActivity getCoronaActivity() {
		return coronaActivity;
	}

	/** The activity's Application. */
	public static Context getApplicationContext() {
		return coronaActivity.getApplication();
	}

	public static void addRuntimeListener(CoronaRuntimeListener listener) {
		runtimeListeners.add(listener);
	}
}
