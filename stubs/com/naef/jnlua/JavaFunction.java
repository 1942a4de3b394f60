// Stand-in for JNLua's JavaFunction (JNLua is served by no registry here): a Java function that Lua
// can call. It reads its arguments from the LuaState's stack and returns how many values it left on
// top as its results.
package com.naef.jnlua;

public interface JavaFunction {
	int invoke(LuaState luaState);
}
