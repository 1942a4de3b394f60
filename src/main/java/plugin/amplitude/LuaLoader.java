/*
 * Exposes the Amplitude analytics SDK to Lua as a library of nine functions that invoke registers
 * under the name passed in. init must succeed first: it creates the shared static AmplitudeClient,
 * and every other function throws while that field is still null. Each function reads one argument
 * from the Lua stack, checks types, builds a JSONObject or an Identify from Lua tables and hands
 * it to the client. init also keeps a registry reference to an optional Lua listener. It queues a
 * LuaCallBackListenerTask so that listener later gets an "amplitude" event with phase "success"
 * and type "init".
 */
package plugin.amplitude;

import android.app.Application;

import com.amplitude.api.Amplitude;
import com.amplitude.api.AmplitudeClient;
import com.amplitude.api.Identify;
import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
	/**
	 * Used both to check that params.listener is a listener for this event name and as the name of
	 * the event table sent to it.
	 */
	private static final String kEvent = "amplitude";
	/**
	 * Passed to every Util.debugPrintf call; while false, none of the diagnostic output is
	 * printed.
	 */
	private Boolean kIsDebug = false;

	/**
	 * Static, so it is shared by all function objects and loader instances; it stays null until
	 * init runs with a CoronaActivity available.
	 */
	private static AmplitudeClient amplitude;
	/**
	 * -1 means no listener is registered; LuaCallBackListenerTask skips dispatch when it sees this
	 * value.
	 */
	private static int listenerRef = -1;

	/**
	 * Registers for runtime lifecycle callbacks; all five are empty.
	 */
	public LuaLoader() {
		CoronaEnvironment.addRuntimeListener(this);
	}

	@SuppressWarnings({"ConstantConditions", "InnerClassMayBeStatic"})
	@Override
	public int invoke(LuaState luaState) {
		// The function objects are inner classes so they can read kIsDebug from this loader.
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
				new init(),
				new optOut(),
				new logEvent(),
				new logPurchase(),
				new setUserProperties(),
				new setUserProperty(),
				new setUserPropertyOnce(),
				new unsetUserProperty(),
				new addUserProperty()
		};

		// Argument 1 is the library name given to require; register creates a table under that
		// name holding these functions and leaves it on the stack.
		String libName = luaState.toString(1);
		luaState.register(libName, luaFunctions);

		// Returns that library table to the Lua caller.
		return 1;
	}

	/**
	 * None of the lifecycle callbacks touch the client or listenerRef, so both keep the values
	 * init gave them.
	 */
	@Override
	public void onLoaded(CoronaRuntime coronaRuntime) {

	}

	@Override
	public void onStarted(CoronaRuntime coronaRuntime) {

	}

	@Override
	public void onSuspended(CoronaRuntime coronaRuntime) {

	}

	@Override
	public void onResumed(CoronaRuntime coronaRuntime) {

	}

	@Override
	public void onExiting(CoronaRuntime coronaRuntime) {

	}


	@SuppressWarnings("unused")
	private class init implements NamedJavaFunction {
		@Override
		public String getName() { return "init"; }

		@SuppressWarnings({"ConstantConditions", "UnusedAssignment"})
		@Override
		public int invoke(LuaState luaState) {
			// A second call returns at once: params are not read, no new listener is stored and no
			// init event fires.
			if (amplitude != null) {
				return 0;
			}

			if (!luaState.isTable(1)) {
				throw new IllegalArgumentException("amplitude.init(params): params must be a table.");
			}

			// Pushes params.listener; a missing or non-listener value is ignored and listenerRef
			// keeps its old value.
			luaState.getField(1, "listener");
			if (CoronaLua.isListener(luaState, -1, kEvent)) {
				// The registry reference keeps the listener reachable after its stack copy is
				// popped below.
				listenerRef = CoronaLua.newRef(luaState, -1);
			}
			luaState.pop(1);

			// apiKey is required; a nil or non-string value throws before any SDK call.
			String apiKey = null;
			luaState.getField(1, "apiKey");
			if (luaState.isString(-1)) {
				apiKey = luaState.toString(-1);
			}
			else {
				throw new IllegalArgumentException("amplitude.init(params): params.apiKey must be a string value.");
			}
			Util.debugPrintf(kIsDebug, "apiKey is %s\n", apiKey);
			luaState.pop(1);

			// userId is optional: nil skips it, and any non-string value throws.
			String userId = null;
			luaState.getField(1, "userId");
			if (!luaState.isNil(-1)) {
				if (luaState.isString(-1)) {
					userId = luaState.toString(-1);
				}
				else {
					throw new IllegalArgumentException("amplitude.init(params): params.userId must be a string value.");
				}
			}
			// Pops the userId value and the params table at index 1.
			luaState.pop(2);

			// Without an activity the method returns normally, amplitude stays null and later
			// calls throw; a listener may already be referenced but gets no event.
			final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if (activity != null) {
				amplitude = Amplitude.getInstance();
				// These options are set before initialize so they apply to the client it sets up.
				amplitude.trackSessionEvents(true);
				amplitude.useAdvertisingIdForDeviceId();

				// initialize with apiKey and track foreground events
				amplitude.initialize(activity, apiKey).enableForegroundTracking((Application) CoronaEnvironment.getApplicationContext());

				// The SDK ignores setUserId until initialize has run.
				if (userId != null) {
					amplitude.setUserId(userId);
				}

				// The dispatcher is bound to this Lua state's runtime, so tasks it sends run on
				// that runtime's thread.
				final CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher(luaState);

				// The event is queued rather than dispatched here, so the listener runs after init
				// has returned to Lua.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// listenerRef is read when this runs; if no listener was stored it is -1
						// and the task does nothing.
						LuaCallBackListenerTask callBackHandler = new LuaCallBackListenerTask(listenerRef, kEvent, "success", "init");
						dispatcher.send(callBackHandler);
					}
				});
			}

			return 0;
		}
	}

	@SuppressWarnings("unused")
	private class optOut implements NamedJavaFunction {
		@Override
		public String getName() { return "optOut"; }

		@Override
		public int invoke(LuaState luaState) {
			if (amplitude == null) {
				throw new IllegalArgumentException("amplitude.optOut(shouldOptOut): You must call amplitude.init(params) once, before making calls to any other amplitude function.");
			}

			// Only a real boolean is accepted; nil or a number such as 0 throws instead of being
			// read as false.
			if (!luaState.isBoolean(1)) {
				throw new IllegalArgumentException("amplitudePlugin::optOut(shouldOptOut): shouldOptOut must be a boolean value.");
			}
			boolean shouldOptOut = luaState.toBoolean(1);

			amplitude.setOptOut(shouldOptOut);

			return 0;
		}
	}

	@SuppressWarnings("unused")
	private class logEvent implements NamedJavaFunction {
		@Override
		public String getName() { return "logEvent"; }

		@SuppressWarnings("ConstantConditions")
		@Override
		public int invoke(LuaState luaState) {
			if (amplitude == null) {
				throw new IllegalArgumentException("amplitude.logEvent(params): You must call amplitude.init(params) once, before making calls to any other amplitude function.");
			}

			// Collects params.properties; stays empty when properties is nil or an empty array.
			JSONObject eventProperties = new JSONObject();

			if (!luaState.isTable(1)) {
				throw new IllegalArgumentException("amplitude.logEvent(params): params must be a table.");
			}

			luaState.getField(1, "name");
			if (!luaState.isString(-1)) {
				throw new IllegalArgumentException("aplitude.logEvent(params): params.name must be a string value.");
			} else {
				String eventName = luaState.toString(-1);

				Util.debugPrintf(kIsDebug, "Event name is: %s\n", eventName);

				luaState.pop(1);

				// properties is optional but, when present, must be an array of {key = string,
				// value = string} tables, e.g. {{key="level", value="3"}} becomes {"level":"3"}.
				luaState.getField(1, "properties");
				if (!luaState.isNil(-1)) {
					if (luaState.isTable(-1)) {
						// length(-1) is re-read on each pass; by then the element pushed in the
						// previous pass has been popped, so index -1 is the properties table
						// again.
						for (int i = 1; i <= luaState.length(-1); i++) {
							// Pushes element i without metamethods; the key and value lookups
							// below are relative to it.
							luaState.rawGet(-1, i);

							if (luaState.isTable(-1)) {
								String propertyKey;
								String propertyValue;

								luaState.getField(-1, "key");
								if (!luaState.isString(-1)) {
									throw new IllegalArgumentException(String.format("aplitude.logEvent(params): params.properties[%d].key must be a string value.", i));
								}
								propertyKey = luaState.toString(-1);
								luaState.pop(1);

								luaState.getField(-1, "value");
								if (!luaState.isString(-1)) {
									throw new IllegalArgumentException(String.format("aplitude.logEvent(params): params.properties[%d].value must be a string value.", i));
								}
								propertyValue = luaState.toString(-1);
								luaState.pop(1);

								Util.debugPrintf(kIsDebug, "params.properties[%d] key is: %s\n", i, propertyKey);
								Util.debugPrintf(kIsDebug, "params.properties[%d] value is: %s\n", i, propertyValue);

								// Add each property to the object.
								try {
									// A repeated key overwrites the earlier value, so the last
									// occurrence wins.
									eventProperties.put(propertyKey, propertyValue);
								} catch (JSONException e) {
									Util.debugPrintf(kIsDebug, e.toString());
								}

								// Pops element i so the properties table is back on top for the
								// next rawGet.
								luaState.pop(1);
							}
							else {
								throw new IllegalArgumentException(String.format("amplitude.logEvent(params): params.properties[%d] must be a table.", i));
							}
						}

						// Removes the properties table and the params table.
						luaState.pop(2);
					}
					else {
						throw new IllegalArgumentException("amplitude.logEvent(params): params.properties must be a table.");
					}
				}

				// An empty JSONObject is never sent; the event is then logged by name alone.
				if (eventProperties.length() != 0) {
					amplitude.logEvent(eventName, eventProperties);
				}
				else {
					amplitude.logEvent(eventName);
				}
			}

			return 0;
		}
	}

	@SuppressWarnings("unused")
	private class logPurchase implements NamedJavaFunction {
		@Override
		public String getName() { return "logPurchase"; }

		@SuppressWarnings({"ConstantConditions", "UnusedAssignment"})
		@Override
		public int invoke(LuaState luaState) {
			if (amplitude == null) {
				throw new IllegalArgumentException("amplitude.logPurchase(params): You must call amplitude.init(params) once, before making calls to any other amplitude function.");
			}

			String productName = null;
			int quantity = 0;
			Double amount = 0D;
			String receipt = null;

			if (!luaState.isTable(1)) {
				throw new IllegalArgumentException("amplitude.logPurchase(params): params must be a table.");
			}

			// Fields are read from the top of the stack, which is the params table when it is the
			// only argument.
			luaState.getField(-1, "productName");
			if (luaState.isString(-1)) {
				productName = luaState.toString(-1);
				Util.debugPrintf(kIsDebug, "product name is: %s\n", productName);
			}
			else {
				throw new IllegalArgumentException("amplitude.logPurchase(params): params.productName must be a string value.");
			}
			luaState.pop(1);

			luaState.getField(-1, "amount");
			if (luaState.isNumber(-1)) {
				amount = luaState.toNumber(-1);
				Util.debugPrintf(kIsDebug, "amount is: %f\n", amount);
			} else {
				throw new IllegalArgumentException("amplitude.logPurchase(params): params.amount must be a number value.");
			}
			luaState.pop(1);

			luaState.getField(-1, "quantity");
			if (luaState.isNumber(-1)) {
				// The number is read as an int for the quantity argument of logRevenue.
				quantity = luaState.toInteger(-1);
				Util.debugPrintf(kIsDebug, "quantity is: %d\n", quantity);
			} else {
				throw new IllegalArgumentException("amplitude.logPurchase(params): params.quantity must be a number value.");
			}
			luaState.pop(1);

			luaState.getField(-1, "receipt");
			if (!luaState.isNil(-1)) {
				if (luaState.isString(-1)) {
					receipt = luaState.toString(-1);
					Util.debugPrintf(kIsDebug, "receipt is: %s\n", receipt);
				}
				else {
					throw new IllegalArgumentException("amplitude.logPurchase(params): params.receipt must be a string value.");
				}
			}
			// Pops the receipt value and the params table.
			luaState.pop(2);

			// Example: productName "gems", quantity 2, amount 0.99 is sent as one revenue call
			// with those three values.
			amplitude.logRevenue(productName, quantity, amount);

			return 0;
		}
	}

	@SuppressWarnings("unused")
	private class setUserProperties implements NamedJavaFunction {
		@Override
		public String getName() { return "setUserProperties"; }

		@SuppressWarnings({"UnusedAssignment", "ConstantConditions"})
		@Override
		public int invoke(LuaState luaState) {
			if (amplitude == null) {
				throw new IllegalArgumentException("amplitude.setUserProperties(params): You must call amplitude.init(params) once, before making calls to any other amplitude function.");
			}

			JSONObject userProperties = new JSONObject();

			// Reads the top of the stack; if it is not a table, nothing is validated or sent and
			// the call returns normally.
			if (luaState.isTable(-1)) {
				for (int i = 1; i <= luaState.length(-1); i++) {
					luaState.rawGet(-1, i);
					if (luaState.isTable(-1)) {
						String propertyKey = null;
						String propertyValue = null;

						// Holds a numeric value; used only when the value was not a string, since
						// propertyValue then stays null.
						float propertyValueNum = 0F;

						luaState.getField(-1, "key");
						if (!luaState.isString(-1)) {
							throw new IllegalArgumentException(String.format("aplitude.setUserProperties(params): params.properties[%d].key must be a string value.", i));
						} else {
							propertyKey = luaState.toString(-1);
							luaState.pop(1);

							// A string value is kept as is, a number is narrowed to float, and any
							// other type throws.
							luaState.getField(-1, "value");
							if (luaState.type(-1) == LuaType.STRING) {
								propertyValue = luaState.toString(-1);
							}
							else {
								if (luaState.type(-1) == LuaType.NUMBER)
									propertyValueNum = (float)luaState.toNumber(-1);
								else {
									throw new IllegalArgumentException(String.format("aplitude.setUserProperties(params): params.properties[%d].value must be a string value.", i));
								}
							}
							luaState.pop(1);

							Util.debugPrintf(kIsDebug, String.format("params.properties[%d] key is: %s\n", i, propertyKey));
							Util.debugPrintf(kIsDebug, String.format("params.properties[%d] value (string) is: %s\n", i, propertyValue));
							Util.debugPrintf(kIsDebug, String.format("params.properties[%d] value (number) is: %f\n", i, propertyValueNum));

							try {
								if (propertyValue != null) {
									userProperties.put(propertyKey, propertyValue);
								} else {
									// The float widens to double in the JSON, so a Lua 0.1 is
									// stored as 0.10000000149011612.
									userProperties.put(propertyKey, propertyValueNum);
								}
							} catch (JSONException e) {
								Util.debugPrintf(kIsDebug, e.toString());
							}

							// Pops element i so the params array is back on top for the next pass.
							luaState.pop(1);
						}
					}
					else {
						throw new IllegalArgumentException(String.format("amplitude.setUserProperties(params): params.properties[%d] must be a table.", i));
					}
				}

				// Pops the params table.
				luaState.pop(1);
			}

			// If no element was supplied, setUserProperties is not called at all.
			if (userProperties.length() != 0) {
				amplitude.setUserProperties(userProperties);
			}

			return 0;
		}
	}

	@SuppressWarnings("unused")
	private class setUserProperty implements NamedJavaFunction {
		@Override
		public String getName() { return "setUserProperty"; }

		@SuppressWarnings({"ConstantConditions", "UnusedAssignment"})
		@Override
		public int invoke(LuaState luaState) {
			if (amplitude == null) {
				throw new IllegalArgumentException("amplitude.setUserProperty(params): You must call amplitude.init(params) once, before making calls to any other amplitude function.");
			}

			String propertyKey = null;
			String propertyValue = null;

			float propertyValueNum = 0F;

			// A non-table argument is skipped silently: no identify call and no error.
			if (luaState.isTable(-1)) {
				luaState.getField(-1, "key");
				if (luaState.isString(-1)) {
					propertyKey = luaState.toString(-1);
				}
				else {
					throw new IllegalArgumentException("aplitude.setUserProperty(params): params.key must be a string value.");
				}
				luaState.pop(1);

				luaState.getField(-1, "value");
				if (luaState.type(-1) == LuaType.STRING) {
					propertyValue = luaState.toString(-1);
				}
				else {
					if (luaState.type(-1) == LuaType.NUMBER)
						propertyValueNum = (float)luaState.toNumber(-1);
					else {
						throw new IllegalArgumentException("aplitude.setUserProperty(params): params.value must be either a string or number value.");
					}
				}
				luaState.pop(1);

				Util.debugPrintf(kIsDebug, "params.key is: %s\n", propertyKey);
				Util.debugPrintf(kIsDebug, "params.value (string) is: %s\n", propertyValue);
				Util.debugPrintf(kIsDebug, "params.value (number) is: %f\n", propertyValueNum);

				Identify userProperties;
				if (propertyValue != null) {
					userProperties = new Identify().set(propertyKey, propertyValue);
				} else {
					// The number is narrowed to float, so 0.1 is stored as about 0.100000001.
					userProperties = new Identify().set(propertyKey, propertyValueNum);
				}
				// Each call sends a separate Identify holding this one property.
				amplitude.identify(userProperties);

				// Pops the params table.
				luaState.pop(1);
			}

			return 0;
		}
	}

	@SuppressWarnings("unused")
	private class setUserPropertyOnce implements NamedJavaFunction {
		@Override
		public String getName() { return "setUserPropertyOnce"; }

		@SuppressWarnings({"ConstantConditions", "UnusedAssignment"})
		@Override
		public int invoke(LuaState luaState) {
			if (amplitude == null) {
				throw new IllegalArgumentException("amplitude.setUserPropertyOnce(params): You must call amplitude.init(params) once, before making calls to any other amplitude function.");
			}

			String propertyKey = null;
			String propertyValue = null;

			float propertyValueNum = 0F;

			// Same argument rules as setUserProperty: a string key, and a string or number value.
			if (luaState.isTable(-1)) {
				luaState.getField(-1, "key");
				if (luaState.isString(-1)) {
					propertyKey = luaState.toString(-1);
				}
				else {
					throw new IllegalArgumentException("amplitude.setUserPropertyOnce(params): params.key must be a string value.");
				}
				luaState.pop(1);

				luaState.getField(-1, "value");
				if (luaState.type(-1) == LuaType.STRING) {
					propertyValue = luaState.toString(-1);
				}
				else {
					if (luaState.type(-1) == LuaType.NUMBER)
						propertyValueNum = (float)luaState.toNumber(-1);
					else {
						throw new IllegalArgumentException("amplitude.setUserPropertyOnce(params): params.value must be either a string or number value.");
					}
				}
				luaState.pop(1);

				Util.debugPrintf(kIsDebug, "params.key is: %s\n", propertyKey);
				Util.debugPrintf(kIsDebug, "params.value (string) is: %s\n", propertyValue);
				Util.debugPrintf(kIsDebug, "params.value (number) is: %f\n", propertyValueNum);

				Identify userProperties;
				if (propertyValue != null) {
					// setOnce is used for string values as well as numbers.
					userProperties = new Identify().setOnce(propertyKey, propertyValue);
				} else {
					// setOnce leaves a property that already has a value unchanged; set, as in
					// setUserProperty, overwrites it.
					userProperties = new Identify().setOnce(propertyKey, propertyValueNum);
				}
				amplitude.identify(userProperties);

				luaState.pop(1);
			}

			return 0;
		}
	}

	@SuppressWarnings("unused")
	private class unsetUserProperty implements NamedJavaFunction {
		@Override
		public String getName() { return "unsetUserProperty"; }

		@SuppressWarnings({"ConstantConditions", "UnusedAssignment"})
		@Override
		public int invoke(LuaState luaState) {
			if (amplitude == null) {
				throw new IllegalArgumentException("amplitude.unsetUserProperty(params): You must call amplitude.init(params) once, before making calls to any other amplitude function.");
			}

			String propertyKey = null;

			// params is an array of key strings, e.g. {"level", "score"}, which leads to two
			// identify calls, each unsetting one key.
			if (luaState.isTable(-1)) {
				// Every index from 1 to tableSize(-1) must hold a string; a nil or other value at
				// any of them throws.
				for (int i = 1; i <= luaState.tableSize(-1); i++) {
					luaState.rawGet(-1, i);

					if (luaState.isString(-1)) {
						propertyKey = luaState.toString(-1);
					}
					else {
						throw new IllegalArgumentException(String.format("amplitude.unsetUserProperty(params): params[%d] must be a string value.", i));
					}

					Util.debugPrintf(kIsDebug, "key is: %s\n", propertyKey);

					Identify userProperties;
					userProperties = new Identify().unset(propertyKey);

					// Keys are unset one identify call at a time, so keys before a failing element
					// have already been sent when it throws.
					amplitude.identify(userProperties);

					luaState.pop(1);
				}

				luaState.pop(1);
			}

			return 0;
		}
	}

	@SuppressWarnings("unused")
	private class addUserProperty implements NamedJavaFunction {
		@Override
		public String getName() { return "addUserProperty"; }

		@SuppressWarnings({"ConstantConditions", "UnusedAssignment"})
		@Override
		public int invoke(LuaState luaState) {
			if (amplitude == null) {
				throw new IllegalArgumentException("amplitude.addUserProperty(params): You must call amplitude.init(params) once, before making calls to any other amplitude function.");
			}

			String propertyKey = null;
			float propertyValueFloat = 0;

			// A non-table argument is skipped silently, like in setUserProperty.
			if (luaState.isTable(-1)) {
				luaState.getField(-1, "key");
				if (luaState.isString(-1)) {
					propertyKey = luaState.toString(-1);
				}
				else {
					throw new IllegalArgumentException("amplitude.addUserProperty(params): params.key must be a string value.");
				}
				luaState.pop(1);

				// value must be a number; unlike setUserProperty, a string throws.
				luaState.getField(-1, "value");
				if (luaState.type(-1) == LuaType.NUMBER)
					propertyValueFloat = (float)luaState.toNumber(-1);
				else {
					throw new IllegalArgumentException("amplitude.addUserProperty(params): params.value must be a number value.");
				}

				luaState.pop(1);

				Util.debugPrintf(kIsDebug, "params.key is: %s\n", propertyKey);
				Util.debugPrintf(kIsDebug, "params.value is: %f\n", propertyValueFloat);

				Identify userProperties;
				// add changes the stored numeric property by this amount, e.g. 5 then -2 gives a
				// net change of 3.
				userProperties = new Identify().add(propertyKey, propertyValueFloat);

				amplitude.identify(userProperties);

				// Pops the params table.
				luaState.pop(1);
			}

			return 0;
		}
	}

	/**
	 * Carries the listener reference and event fields from the calling thread to the Corona
	 * runtime thread, where executeUsing builds and dispatches the event.
	 */
	public static class LuaCallBackListenerTask implements CoronaRuntimeTask {
		/**
		 * Registry reference from CoronaLua.newRef, or -1 for no listener.
		 */
		private int fLuaListenerRegistryId;
		private String fEvent = null;
		private String fPhase = null;
		private String fType = null;

		public LuaCallBackListenerTask(int listenerRegistryId, String eventName, String eventPhase, String eventType) {
			this.fLuaListenerRegistryId = listenerRegistryId;

			this.fEvent = eventName;
			this.fPhase = eventPhase;
			this.fType = eventType;
		}

		/**
		 * Executes the callback of the listener using CoronaLua API to return a value back to Lua.
		 * <p>
		 * Note that this code is executed within the Corona Runtime thread so it is important not to
		 * run any time consuming or synchronous code in this method. It should only be used to return
		 * callback values back to Lua. Instead you should use the <code>CoronaRuntimeTaskDispatcher</code>
		 * to run any additional code or time consuming code that you need.
		 *
		 * @param	runtime	The currently running Corona runtime object.
		 */
		@Override
		public void executeUsing(CoronaRuntime runtime) {
			try {
				// Uses the Lua state of the runtime that runs the task.
				LuaState L = runtime.getLuaState();

				// -1 means no listener was registered
				if (-1 != this.fLuaListenerRegistryId) {
					// Create a new lua table
					CoronaLua.newEvent(L, this.fEvent);

					// add event variables (phase, ...)
					L.pushString(this.fPhase);
					// Index -2 is the event table under the pushed string; setField pops the
					// string, so init's listener receives name "amplitude", phase "success", type
					// "init".
					L.setField( -2,  "phase" );
					L.pushString(this.fType);
					L.setField( -2,  "type" );

					// Dispatch the event to the listener
					CoronaLua.dispatchEvent(L, this.fLuaListenerRegistryId, 0);
				}
			} catch (Exception ex) {
				// Failures are only printed; they never reach Lua or the caller of send.
				ex.printStackTrace();
			}
		}
	}
}
