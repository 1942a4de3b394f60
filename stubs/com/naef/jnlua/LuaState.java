// Stand-in for JNLua's LuaState (JNLua is served by no registry here). It keeps JNLua's stack API,
// only the members that this project calls, and hands the Lua work to LuaJ. Each call of a
// JavaFunction gets its own stack frame, where index 1 is its first argument and -1 the top value;
// a Java exception that the function throws becomes a Lua error carrying its message.
package com.naef.jnlua;

import java.util.ArrayList;
import java.util.List;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

public class LuaState {
	public static final int REGISTRYINDEX = -10000;

	private final Globals globals = JsePlatform.standardGlobals();
	private final LuaTable registry = new LuaTable();
	private final List<LuaValue> stack = new ArrayList<>();
	/** Stack position of the current frame's index 1. */
	private int base = 0;

	private LuaValue get(int index) {
		if (index == REGISTRYINDEX) {
			return registry;
		}
		int position = index > 0 ? base + index - 1 : stack.size() + index;
		return position >= base && position < stack.size() ? stack.get(position) : LuaValue.NIL;
	}

	private void push(LuaValue value) {
		stack.add(value);
	}

	private LuaValue function(final JavaFunction function) {
		return new VarArgFunction() {
			@Override
			public Varargs invoke(Varargs args) {
				int callerBase = base;
				base = stack.size();
				try {
					for (int i = 1; i <= args.narg(); i++) {
						push(args.arg(i));
					}
					int results = function.invoke(LuaState.this);
					return varargsOf(stack.subList(stack.size() - results, stack.size()).toArray(new LuaValue[0]));
				} catch (LuaError e) {
					throw e;
				} catch (RuntimeException e) {
					throw new LuaError(valueOf(String.valueOf(e.getMessage())));
				} finally {
					stack.subList(base, stack.size()).clear();
					base = callerBase;
				}
			}
		};
	}

	/** Pushes the compiled chunk as a function. */
	public void load(String chunk, String chunkName) {
		push(globals.load(chunk, chunkName));
	}

	/** Calls the function below the nargs arguments on top, and leaves nresults results. */
	public void call(int nargs, int nresults) {
		int position = stack.size() - nargs - 1;
		LuaValue callee = stack.get(position);
		LuaValue[] args = stack.subList(position + 1, stack.size()).toArray(new LuaValue[0]);
		stack.subList(position, stack.size()).clear();
		Varargs results = callee.invoke(args);
		for (int i = 1; i <= nresults; i++) {
			push(results.arg(i));
		}
	}

	/** As Lua 5.1's luaL_register: fills package.loaded[name] and leaves that table on the stack. */
	public void register(String name, NamedJavaFunction[] functions) {
		LuaValue loaded = globals.get("package").get("loaded");
		LuaValue table = loaded.get(name);
		if (!table.istable()) {
			table = new LuaTable();
			loaded.set(name, table);
		}
		for (NamedJavaFunction function : functions) {
			table.set(function.getName(), function(function));
		}
		push(table);
	}

	/** Pops the top value, stores it in the table at index under a new integer key, and returns the key. */
	public int ref(int index) {
		LuaValue table = get(index);
		int key = table.rawlen() + 1;
		table.rawset(key, stack.remove(stack.size() - 1));
		return key;
	}

	public void getGlobal(String name) {
		push(globals.get(name));
	}

	public void getField(int index, String key) {
		push(get(index).get(key));
	}

	public void setField(int index, String key) {
		LuaValue table = get(index);
		table.set(key, stack.remove(stack.size() - 1));
	}

	public void rawGet(int index, int key) {
		push(get(index).rawget(key));
	}

	public void newTable() {
		push(new LuaTable());
	}

	public void pushJavaFunction(JavaFunction function) {
		push(function(function));
	}

	public void pushString(String value) {
		push(LuaValue.valueOf(value));
	}

	public void pushValue(int index) {
		push(get(index));
	}

	public void pop(int count) {
		stack.subList(stack.size() - count, stack.size()).clear();
	}

	public int length(int index) {
		return get(index).rawlen();
	}

	/** Counts every entry of the table, in its array part and its hash part. */
	public int tableSize(int index) {
		return ((LuaTable) get(index)).keyCount();
	}

	public LuaType type(int index) {
		return LuaType.values()[get(index).type()];
	}

	public boolean isNil(int index) {
		return get(index).isnil();
	}

	public boolean isBoolean(int index) {
		return get(index).isboolean();
	}

	/** True for strings and numbers, as in Lua 5.1. */
	public boolean isString(int index) {
		return get(index).isstring();
	}

	/** True for numbers and numeric strings, as in Lua 5.1. */
	public boolean isNumber(int index) {
		return get(index).isnumber();
	}

	public boolean isTable(int index) {
		return get(index).istable();
	}

	public boolean toBoolean(int index) {
		return get(index).toboolean();
	}

	public double toNumber(int index) {
		return get(index).todouble();
	}

	public int toInteger(int index) {
		return get(index).toint();
	}

	/** The string, or the number as a string; null for any other value. */
	public String toString(int index) {
		return isString(index) ? get(index).tojstring() : null;
	}
}
