package plugin.amplitude;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.amplitude.api.Amplitude;
import com.ansca.corona.CoronaActivity;
import com.naef.jnlua.LuaState;

import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the Corona host for a Lua app under Robolectric: creates the CoronaActivity, points the SDK
 * at a MockWebServer on loopback (the analytics server's stand-in), lets require "plugin.amplitude"
 * reach LuaLoader, runs the script named by -Dscript= (example/main.lua by default) and prints the
 * events the server receives. The normal test run leaves it out; the tests use its helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
	private static MockWebServer server;

	/** Starts the server unless it runs, and opens a Lua state whose require reaches LuaLoader. */
	static LuaState start(boolean withActivity) throws Exception {
		if (withActivity) {
			Robolectric.buildActivity(CoronaActivity.class).create();
		}
		if (server == null) {
			server = new MockWebServer();
			server.setDispatcher(new Dispatcher() {
				@Override
				public MockResponse dispatch(RecordedRequest request) {
					return new MockResponse().setBody("success");
				}
			});
			Amplitude.getInstance().setServerUrl(server.url("/").toString());
		}
		LuaState L = new LuaState();
		L.getGlobal("package");
		L.getField(-1, "preload");
		L.pushJavaFunction(new LuaLoader());
		L.setField(-2, "plugin.amplitude");
		L.pop(2);
		return L;
	}

	/** Runs a Lua chunk, then the main looper's queue, and returns the chunk's result as a string. */
	static String run(LuaState L, String chunk) {
		L.load(chunk, "=main");
		L.call(0, 1);
		String result = L.toString(-1);
		L.pop(1);
		shadowOf(Looper.getMainLooper()).idle();
		return result;
	}

	/** Has the SDK upload what it holds and returns the events the server received. */
	static JSONArray upload() throws Exception {
		Amplitude.getInstance().uploadEvents();
		RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
		if (request == null) {
			throw new AssertionError("the SDK uploaded nothing");
		}
		// Robolectric clears every looper's queue after a test: let the SDK's threads finish
		// with the answer first (its HTTP thread, then its log thread), so the next test finds it idle.
		for (int pass = 0; pass < 2; pass++) {
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				shadowOf(looper).idle();
			}
		}
		for (String field : request.getBody().readUtf8().split("&")) {
			if (field.startsWith("e=")) {
				return new JSONArray(URLDecoder.decode(field.substring(2), "UTF-8"));
			}
		}
		throw new AssertionError("the upload held no events");
	}

	@Test
	public void main() throws Exception {
		String script = System.getProperty("script", "example/main.lua");
		run(start(true), new String(Files.readAllBytes(Paths.get(script)), "UTF-8"));
		JSONArray events = upload();
		for (int i = 0; i < events.length(); i++) {
			JSONObject event = events.getJSONObject(i);
			System.out.println(event.get("event_type") + " user_id=" + event.opt("user_id")
					+ " event_properties=" + event.opt("event_properties")
					+ " user_properties=" + event.opt("user_properties")
					+ " api_properties=" + event.opt("api_properties"));
		}
	}
}
