/*
 * Checks each plug-in call after init by uploading what it logged and comparing the events the
 * mock server received. Each test gets its own Lua state and repeats init, but the SDK client is
 * static and already exists, so that init only adds to it. Each upload drains what the SDK held,
 * so a test sees only its own events.
 */
package plugin.amplitude;

import static org.junit.Assert.assertEquals;
import static plugin.amplitude.ExampleHost.run;
import static plugin.amplitude.ExampleHost.start;
import static plugin.amplitude.ExampleHost.upload;

import com.naef.jnlua.LuaState;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The jobs after init. The client outlives each test in this JVM, so only the first test's init
 * creates it; the server drops what each upload held.
 */
@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
	/**
	 * A fresh Lua state for each test, so the `amplitude` global set in initPlugin never carries
	 * over between tests.
	 */
	private LuaState L;

	@Before
	public void initPlugin() throws Exception {
		L = start(true);
		// A global rather than a local, so that later chunks run in this same state can still
		// reach the module.
		run(L, "amplitude = require 'plugin.amplitude'\namplitude.init{ apiKey = 'k' }");
	}

	/** Runs the Lua code, then returns one line per uploaded event: its type and the given part. */
	private String uploaded(String lua, String part) throws Exception {
		// The chunk runs and the main looper idles before the upload, so calls whose work is
		// posted to that looper have already taken effect.
		run(L, lua);
		JSONArray events = upload();
		StringBuilder lines = new StringBuilder();
		for (int i = 0; i < events.length(); i++) {
			JSONObject event = events.getJSONObject(i);
			// Session events come and go with the SDK's timing, so they are left out and the
			// expected text stays fixed.
			if (!event.getString("event_type").startsWith("session_")) {
				// JSONObject.get throws if an event lacks that part; every line ends in '\n', so a
				// filtered-out upload gives "".
				lines.append(event.get("event_type")).append(' ').append(event.get(part)).append('\n');
			}
		}
		return lines.toString();
	}

	@Test
	public void optOutStopsAndResumesLogging() throws Exception {
		// Only "shown" reaches the server: the event logged while opted out is dropped, and an
		// event with no properties carries {}.
		assertEquals("shown {}\n", uploaded("amplitude.optOut(true)\namplitude.logEvent{ name = 'hidden' }\n"
				+ "amplitude.optOut(false)\namplitude.logEvent{ name = 'shown' }", "event_properties"));
	}

	@Test
	public void logEventSendsTheNameAndProperties() throws Exception {
		// Event properties arrive as strings even when the Lua value is a number, as with stars =
		// 2 becoming "2".
		assertEquals("level_complete {\"level\":\"3\",\"stars\":\"2\"}\nplain {}\n", uploaded(
				"amplitude.logEvent{ name = 'level_complete', properties = { { key = 'level', value = '3' }, { key = 'stars', value = 2 } } }\n"
						+ "amplitude.logEvent{ name = 'plain' }", "event_properties"));
	}

	@Test
	public void logPurchaseSendsOneRevenueEvent() throws Exception {
		// The helper returns "revenue_amount {...}\n"; cutting off the type and its space leaves
		// the api_properties JSON. This assumes the purchase logged exactly one event.
		JSONObject api = new JSONObject(uploaded("amplitude.logPurchase{ productName = 'coins', amount = 0.99, quantity = 3.7, receipt = 'r' }",
				"api_properties").substring("revenue_amount ".length()));
		// quantity 3.7 arrives as 3, cut down to a whole number rather than rounded, and amount
		// becomes the price.
		assertEquals("coins 3 0.99", api.get("productId") + " " + api.get("quantity") + " " + api.get("price"));
	}

	@Test
	public void setUserPropertiesSetsAllPairs() throws Exception {
		// Both pairs go into a single $identify event, and user property numbers stay numbers: age
		// is 31, not "31".
		assertEquals("$identify {\"$set\":{\"class\":\"mage\",\"age\":31}}\n", uploaded(
				"amplitude.setUserProperties{ { key = 'class', value = 'mage' }, { key = 'age', value = 31 } }", "user_properties"));
	}

	@Test
	public void setUserPropertySetsOneProperty() throws Exception {
		// Each setUserProperty call makes its own $identify event, in call order.
		assertEquals("$identify {\"$set\":{\"level\":3}}\n$identify {\"$set\":{\"class\":\"mage\"}}\n", uploaded(
				"amplitude.setUserProperty{ key = 'level', value = 3 }\namplitude.setUserProperty{ key = 'class', value = 'mage' }",
				"user_properties"));
	}

	@Test
	public void setUserPropertyOnceSetsOnce() throws Exception {
		assertEquals("$identify {\"$setOnce\":{\"best\":5}}\n", uploaded(
				"amplitude.setUserPropertyOnce{ key = 'best', value = 5 }", "user_properties"));
	}

	@Test
	public void unsetUserPropertyUnsetsEachKey() throws Exception {
		// Each key of the list is unset in an $identify event of its own, with "-" as the value.
		assertEquals("$identify {\"$unset\":{\"a\":\"-\"}}\n$identify {\"$unset\":{\"b\":\"-\"}}\n", uploaded(
				"amplitude.unsetUserProperty{ 'a', 'b' }", "user_properties"));
	}

	@Test
	public void addUserPropertyAdds() throws Exception {
		assertEquals("$identify {\"$add\":{\"gold\":-25}}\n", uploaded(
				"amplitude.addUserProperty{ key = 'gold', value = -25 }", "user_properties"));
	}

	@Test
	public void argumentChecksRaiseTheirMessages() throws Exception {
		// Each bad call's error message is captured by pcall; select(2, ...) keeps only the
		// message. Each message is compared as written, and in setUserProperties the valid first
		// pair doesn't hide the bad second one.
		assertEquals("amplitudePlugin::optOut(shouldOptOut): shouldOptOut must be a boolean value.\n"
				+ "amplitude.logEvent(params): params.properties[1] must be a table.\n"
				+ "aplitude.logEvent(params): params.properties[1].value must be a string value.\n"
				+ "aplitude.setUserProperties(params): params.properties[2].value must be a string value.\n"
				+ "aplitude.setUserProperty(params): params.key must be a string value.\n"
				+ "aplitude.setUserProperty(params): params.value must be either a string or number value.\n"
				+ "amplitude.unsetUserProperty(params): params[1] must be a string value.\n"
				+ "amplitude.addUserProperty(params): params.value must be a number value.",
				run(L, "local function message(f, params) return select(2, pcall(f, params)) end\n"
						+ "return table.concat({\n"
						+ "  message(amplitude.optOut, 'yes'),\n"
						+ "  message(amplitude.logEvent, { name = 'x', properties = { 'oops' } }),\n"
						+ "  message(amplitude.logEvent, { name = 'x', properties = { { key = 'k', value = {} } } }),\n"
						+ "  message(amplitude.setUserProperties, { { key = 'k', value = 1 }, { key = 'j', value = true } }),\n"
						+ "  message(amplitude.setUserProperty, { value = 'x' }),\n"
						+ "  message(amplitude.setUserProperty, { key = 'k', value = true }),\n"
						+ "  message(amplitude.unsetUserProperty, { {}, 'a' }),\n"
						+ "  message(amplitude.addUserProperty, { key = 'gold', value = 'lots' }),\n"
						+ "}, '\\n')"));
	}
}
