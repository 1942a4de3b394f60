// Stand-in for the Corona runtime's task interface (the host engine, served by no registry): work
// that a CoronaRuntimeTaskDispatcher runs with the runtime.
package com.ansca.corona;

public interface CoronaRuntimeTask {
	void executeUsing(CoronaRuntime runtime);
}
