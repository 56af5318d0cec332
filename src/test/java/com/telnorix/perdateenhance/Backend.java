package com.telnorix.perdateenhance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.telnorix.perdateenhance.util.ChatService;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.Server;

/**
 * Starts a fresh replacement server for each test, points the app's one server setting at it and
 * puts the app's shared static state back to how it was when first loaded.
 */
public final class Backend {

	public static Server server;
	private static Map<Field, Object> initial;

	public static Server start() throws Exception {
		// The last test's socket is closed first, with isLoadingMore set so that no reconnect
		// follows, and only then its server goes.
		Contants.isLoadingMore = true;
		ChatService.client.a();
		waitFor(() -> !Contants.isRequesting);
		if (server != null) {
			server.stop();
		}
		server = Server.start(0);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		if (initial == null) {
			initial = new HashMap<Field, Object>();
			for (Field field : Contants.class.getFields()) {
				if (!Modifier.isFinal(field.getModifiers())) {
					initial.put(field, field.get(null));
				}
			}
		}
		for (Map.Entry<Field, Object> entry : initial.entrySet()) {
			Object value = entry.getValue();
			entry.getKey().set(null, value instanceof List ? new ArrayList<Object>()
					: value instanceof Map ? new HashMap<String, String>() : value);
		}
		Contants.registInfo = Contants.pendingPrefs; // one map under two names, as Contants declares it
		Contants.baseUrl = Contants.actionUrl = Contants.serverUrl = server.url();
		Contants.payCheckUrl = server.url() + "pay/check";
		Contants.androidUpdateUrl = server.url() + "pay";
		Contants.uploadImageUrl = server.url() + "upload/note";
		return server;
	}

	/** Lets worker threads and the main looper run until the condition holds (at most 10 s). */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(condition.getAsBoolean());
	}

	/** Waits for the screen that the given one starts, checks its class and opens it. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from, Class<T> expected) throws InterruptedException {
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		String name = intent.getComponent().getClassName();
		if (expected != Activity.class) {
			assertEquals(expected.getName(), name);
		}
		try {
			return (T) Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
