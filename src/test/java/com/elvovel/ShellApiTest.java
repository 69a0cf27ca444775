/*
 * Tests of the request classes and ResponseParser, run against the JDK's HttpServer bound to the
 * port of config_api_base_url so that requests reach it. The listener records both the reply and
 * the thread it runs on; call() clears the old reply, starts the task and waits for a new one. The
 * handler decodes each form body into a map and records its method and path in the order requests
 * arrive. The other tests check the status 666 a failed connection gives and ResponseParser's
 * branches, using hand-written replies.
 */
package com.elvovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.api.auth.Logout;
import com.elvovel.api.news.GetDetailFanscup;
import com.elvovel.api.news.GetListFanscup;
import com.elvovel.util.AsyncTaskHelper;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Issue 2: the request plumbing (Method, TokenMethod, ResponseParser) against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class ShellApiTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the server handler in arrival order, so index 0 is the first request and index 1
	 * the second.
	 */
	private final List<String> paths = new ArrayList<>();
	private final List<Map<String, String>> bodies = new ArrayList<>();
	private JSONObject response;
	private Thread listenerThread;

	private final Method.OnMethodResponseListener listener = (method, reply) -> {
		// The thread is recorded so the test can check that the reply is delivered on the main
		// looper.
		listenerThread = Thread.currentThread();
		response = reply;
	};

	private int port() {
		// The port is read from the configured base URL, so the local server listens where the app
		// sends its requests.
		return Uri.parse(context.getString(R.string.config_api_base_url)).getPort();
	}

	private JSONObject call(Method method) {
		// Clearing the field makes the wait below end on this call's reply, not on one left from
		// an earlier call.
		response = null;
		AsyncTaskHelper.startMyTask(method);
		StandIn.await(() -> response != null);
		return response;
	}

	@Test
	public void paramsReachTheServerAndTheReplyReachesTheListenerOnTheMainThread() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port()), 0);
		server.createContext("/", exchange -> {
			Map<String, String> params = new HashMap<>();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String pair : body.split("&")) {
				// The split limit of 2 keeps any "=" inside a value as part of that value.
				String[] kv = pair.split("=", 2);
				params.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
			}
			paths.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
			bodies.add(params);
			// The non-ASCII title checks that the reply is decoded as UTF-8 on its way back to the
			// app.
			byte[] reply = "{\"status\":{\"code\":200,\"message\":\"ok\"},\"data\":{\"news_title\":\"Gol ñ\"}}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		server.start();
		try {
			// The space in the token checks that the form encoding of the body survives the round
			// trip.
			JSONObject reply = call(new GetDetailFanscup(listener, "tok en", "7", "42"));
			assertEquals("POST /news/getDetailFanscup", paths.get(0));
			Map<String, String> expected = new HashMap<>();
			expected.put("news_id", "7");
			expected.put("token", "tok en");
			expected.put("page_fanscup_id", "42");
			expected.put("api_key", "YOUR_API_KEY");
			assertEquals(expected, bodies.get(0));
			// The listener must run on the main looper's thread, even though the request ran in a
			// task.
			assertSame(Looper.getMainLooper().getThread(), listenerThread);
			assertEquals("Gol ñ", ResponseParser.getJSONObjectDataOrToastError(context, reply).getString("news_title"));

			// Without a page id the session's current team is sent; a null token is left out.
			call(new GetListFanscup(listener, null, 2));
			assertEquals("POST /news/getListFanscup", paths.get(1));
			assertEquals(Session.getInstance().getCurrentSiteId(), bodies.get(1).get("page_fanscup_id"));
			assertEquals("2", bodies.get(1).get("pag"));
			assertFalse(bodies.get(1).containsKey("token"));
		} finally {
			// Stopping the server in finally frees the port for later tests even when an assertion
			// fails.
			server.stop(0);
		}
	}

	@Test
	public void anUnreachableServerGivesStatus666WithoutThrowing() {
		// No server is started, so the connection fails and the request must report status 666
		// instead of throwing.
		JSONObject reply = call(new Logout(listener, "tok"));
		assertEquals("666", reply.optJSONObject("status").optString("code"));
		assertEquals(666, ResponseParser.getStatusCode(reply));
	}

	@Test
	public void responseParserSuccessErrorAndMissingDataBranches() throws Exception {
		// The status code is the string "200", and follows.TEAM must become the profile's list of
		// favourite teams.
		JSONObject ok = new JSONObject("{\"status\":{\"code\":\"200\"},\"data\":{\"user_name\":\"ana\",\"follows\":{\"TEAM\":[{\"page_fanscup_id\":\"5\",\"nombre\":\"Club\"}]}}}");
		assertEquals("ana", ResponseParser.getUserProfileOrToastError(context, ok).userName);
		assertEquals("5", ResponseParser.getUserProfileOrToastError(context, ok).favoriteTeams.get(0).item_id);
		// The data is an object, so the array getter returns null.
		assertNull(ResponseParser.getJSONArrayDataOrToastError(context, ok));
		// 200 without data: null and no toast
		assertNull(ResponseParser.getJSONObjectDataOrToastError(context, new JSONObject("{\"status\":{\"code\":200}}")));
		assertEquals(0, ShadowToast.shownToastCount());

		// An invalid token shows its own text; a profile is still returned, empty.
		JSONObject invalidToken = new JSONObject("{\"status\":{\"code\":1003,\"message\":\"server text\"}}");
		assertNull(ResponseParser.getJSONObjectDataOrToastError(context, invalidToken));
		assertEquals(context.getString(R.string.api_status_code_1003), ShadowToast.getTextOfLatestToast());
		assertNotNull(ResponseParser.getUserProfileOrToastError(context, invalidToken));
		assertNull(ResponseParser.getUserProfileOrToastError(context, invalidToken).userName);

		// A code without its own text, or a reply without status, falls back to the internal text.
		assertNull(ResponseParser.getTeamListOrToastError(context, new JSONObject("{\"status\":{\"code\":500}}")));
		assertEquals(context.getString(R.string.api_status_code_internal), ShadowToast.getTextOfLatestToast());
		// A reply with no status, or no reply at all, gives 666.
		assertEquals(666, ResponseParser.getStatusCode(new JSONObject("{\"data\":{}}")));
		assertEquals(666, ResponseParser.getStatusCode(null));
		// Four toasts: one from the object getter and two from the profile getter on the
		// invalid-token reply, plus one from the team list on status 500; getStatusCode adds none.
		assertEquals(4, ShadowToast.shownToastCount());
	}
}
