package com.elvovel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import apiserver.ApiServer;

/** Test support: a fresh install's session, and the API stand-in on the port of the app's base-URL setting, fresh for each test. */
public class StandIn extends ExternalResource {
	public ApiServer server;

	@Override
	protected void before() throws IllegalAccessException {
		// The session is a singleton that outlives a test: each test starts from a fresh install's.
		Session fresh = new Session();
		for (Field field : Session.class.getDeclaredFields()) {
			if (!Modifier.isStatic(field.getModifiers())) {
				field.setAccessible(true);
				field.set(Session.getInstance(), field.get(fresh));
			}
		}
		String base = RuntimeEnvironment.getApplication().getString(R.string.config_api_base_url);
		server = ApiServer.start(Uri.parse(base).getPort());
	}

	@Override
	protected void after() {
		server.stop();
	}

	/** Runs the main looper, letting the app's background requests finish, until the condition holds. */
	public static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("condition not met in time", System.currentTimeMillis() < end);
			idle(20);
		}
	}

	/** Lets the main looper run for the given time, posted and delayed messages included. */
	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
