/*
 * Checks that the first init sets up the client for the whole JVM: a second init changes neither
 * the listener nor the user id, so the upload still carries the first one's values.
 */
package plugin.amplitude;

import static org.junit.Assert.assertEquals;
import static plugin.amplitude.ExampleHost.run;
import static plugin.amplitude.ExampleHost.start;
import static plugin.amplitude.ExampleHost.upload;

import com.naef.jnlua.LuaState;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The first init of this JVM: the client, its user id and the listener's event. */
@RunWith(RobolectricTestRunner.class)
public class InitTest {
	@Test
	public void initSetsUpTheClientOnceAndTellsTheListener() throws Exception {
		LuaState L = start(true);
		// Both inits run in one chunk, so the second one finds the client already made by the
		// first.
		run(L, "local amplitude = require 'plugin.amplitude'\n"
				+ "got = {}\n"
				+ "amplitude.init{ apiKey = 'k', userId = 'player-7', listener = function(event)\n"
				+ "  got[#got + 1] = event.name .. ' ' .. event.phase .. ' ' .. event.type end }\n"
				+ "amplitude.init{ apiKey = 'other', userId = 'other', listener = function() got[#got + 1] = 'second' end }\n"
				+ "amplitude.logEvent{ name = 'start' }");
		// The listener's event gives name, phase and type, so "amplitude success init" is the
		// first listener's only call; "second" never appears.
		assertEquals("amplitude success init", run(L, "return table.concat(got, ', ')"));
		JSONArray events = upload();
		// The chunk's last call is logEvent, so this test reads the upload's last event.
		JSONObject event = events.getJSONObject(events.length() - 1);
		assertEquals("start", event.get("event_type"));
		assertEquals("player-7", event.get("user_id"));
	}
}
