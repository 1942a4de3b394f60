/*
 * Checks the plug-in before a client exists: require returns the registered module, every call but
 * init is refused, and init's argument checks raise their own messages. Here start(false) creates
 * no CoronaActivity.
 */
package plugin.amplitude;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static plugin.amplitude.ExampleHost.run;
import static plugin.amplitude.ExampleHost.start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What holds before any init has created the client; no CoronaActivity is ever created here. */
@RunWith(RobolectricTestRunner.class)
public class NoClientTest {
	/**
	 * The eight module functions other than init, each expected to refuse to run before init.
	 */
	private static final String[] FUNCTIONS = { "optOut", "logEvent", "logPurchase", "setUserProperties",
			"setUserProperty", "setUserPropertyOnce", "unsetUserProperty", "addUserProperty" };

	@Test
	public void requireRegistersTheNineFunctions() throws Exception {
		// Require must put the same table in package.loaded, holding init among its nine function
		// entries.
		assertEquals("true 9", run(start(false), "local amplitude = require 'plugin.amplitude'\n"
				+ "local count = 0\n"
				+ "for _, f in pairs(amplitude) do if type(f) == 'function' then count = count + 1 end end\n"
				+ "return tostring(package.loaded['plugin.amplitude'] == amplitude and amplitude.init ~= nil) .. ' ' .. count"));
	}

	@Test
	public void callsBeforeInitAreRefused() throws Exception {
		// The chunk returns the name of the first function that fails to raise the init message;
		// returning nothing makes run give null, so null means every function refused.
		assertNull(run(start(false), "local amplitude = require 'plugin.amplitude'\n"
				+ "for _, name in ipairs{ '" + String.join("', '", FUNCTIONS) + "' } do\n"
				+ "  local ok, message = pcall(amplitude[name], {})\n"
				+ "  if ok or not message:find('You must call amplitude.init(params) once', 1, true) then return name end\n"
				+ "end"));
	}

	@Test
	public void failedInitLeavesNoClient() throws Exception {
		// The first three params fail in turn on the table, apiKey and userId checks; { apiKey =
		// 'k' } raises nothing, yet logEvent is still refused afterwards.
		assertEquals("amplitude.init(params): params must be a table.\n"
				+ "amplitude.init(params): params.apiKey must be a string value.\n"
				+ "amplitude.init(params): params.userId must be a string value.\n"
				+ "no error\n"
				+ "amplitude.logEvent(params): You must call amplitude.init(params) once, before making calls to any other amplitude function.",
				run(start(false), "local amplitude = require 'plugin.amplitude'\n"
						+ "local messages = {}\n"
						+ "for _, params in ipairs{ 5, { userId = 'u' }, { apiKey = 'k', userId = true }, { apiKey = 'k' } } do\n"
						+ "  messages[#messages + 1] = select(2, pcall(amplitude.init, params)) or 'no error'\n"
						+ "end\n"
						+ "messages[#messages + 1] = select(2, pcall(amplitude.logEvent, { name = 'x' }))\n"
						+ "return table.concat(messages, '\\n')"));
	}
}
