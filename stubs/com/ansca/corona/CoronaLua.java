// Stand-in for the Corona runtime's CoronaLua helpers (the host engine, served by no registry),
// keeping Corona's listener convention: a listener is a function, or a table whose field named
// after the event is a function, called with the table and the event.
package com.ansca.corona;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;

public class CoronaLua {
	public static boolean isListener(LuaState L, int index, String eventName) {
		if (L.type(index) == LuaType.FUNCTION) {
			return true;
		}
		if (!L.isTable(index)) {
			return false;
		}
		L.getField(index, eventName);
		boolean isListener = L.type(-1) == LuaType.FUNCTION;
		L.pop(1);
		return isListener;
	}

	/** Keeps the value at index in the registry and returns its reference. */
	public static int newRef(LuaState L, int index) {
		L.pushValue(index);
		return L.ref(LuaState.REGISTRYINDEX);
	}

	/** Pushes a new event table whose name field is the given name. */
	public static void newEvent(LuaState L, String eventName) {
		L.newTable();
		L.pushString(eventName);
		L.setField(-2, "name");
	}

	/** Pops the event table on top and calls the referenced listener with it; the plug-in asks for no results. */
	public static void dispatchEvent(LuaState L, int listenerRef, int nresults) {
		L.rawGet(LuaState.REGISTRYINDEX, listenerRef);
		if (L.isTable(-1)) {
			L.getField(-2, "name");
			L.getField(-2, L.toString(-1));
			L.pushValue(-3);
			L.pushValue(-5);
			L.call(2, nresults);
			L.pop(3);
		}
		else {
			L.pushValue(-2);
			L.call(1, nresults);
			L.pop(1);
		}
	}
}
