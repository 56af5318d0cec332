package com.telnorix.perdateenhance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.brilazo.common.image.ImageLoader;
import com.telnorix.perdateenhance.util.ChatService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.enums.ReadyState;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedMessageQueue;

import stubserver.Server;

/**
 * Starts a fresh replacement server for each test, points the app's one server setting at it and
 * puts the app's shared static state back to how it was when first loaded.
 */
public final class Backend {

	public static Server server;
	private static Map<Field, Object> initial;

	public static Server start() throws Exception {
		endSession(server);
		server = Server.start(0);
		resetApp();
		return server;
	}

	/**
	 * Within one test, a fresh launch of the app on the same server (for another user's login):
	 * ends the session and puts the app's static state back as start() does.
	 */
	public static void restart() throws Exception {
		endSession(null);
		resetApp();
	}

	/**
	 * Ends the last session, its server still running at first. The chat service's connect threads are let
	 * finish and its keep-alive and reconnect timers cancelled (each would close the next test's
	 * socket at its tick); then the socket is closed, once it is no longer connecting (a close
	 * does nothing before that), with isLoadingMore set so that no reconnect follows. A server
	 * that ends with the session is stopped, which also closes a socket the app no longer holds
	 * (one replaced while it was connecting). Each socket's thread is given 2 s to finish its close; the
	 * main looper is not run meanwhile, and what the ended session's threads posted to its
	 * screens is dropped.
	 */
	private static void endSession(Server ending) throws Exception {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getName().startsWith(ChatService.class.getName() + "$")) {
				thread.join(10000);
			}
		}
		Contants.isLoadingMore = true;
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getName().equals("java.util.TimerThread")) {
				cancelTimer(thread);
			}
		}
		Field socketField = ChatService.client.getClass().getDeclaredField("socket");
		socketField.setAccessible(true);
		WebSocketClient socket = (WebSocketClient) socketField.get(ChatService.client);
		for (int i = 0; i < 1000 && socket != null && socket.getReadyState() == ReadyState.NOT_YET_CONNECTED; i++) {
			Thread.sleep(10);
		}
		ChatService.client.disconnect();
		if (ending != null) {
			ending.stop();
		}
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().startsWith("WebSocketConnectReadThread")) {
				thread.join(2000);
			}
		}
		((ShadowPausedMessageQueue) shadowOf(Looper.getMainLooper().getQueue())).reset();
	}

	/**
	 * Does what Timer.cancel() does, from the timer's thread (the app keeps no reference to its
	 * timers; the pom opens java.util for this), and waits for a task that is running to end.
	 */
	private static void cancelTimer(Thread thread) throws Exception {
		Field queueField = thread.getClass().getDeclaredField("queue");
		Field newTasks = thread.getClass().getDeclaredField("newTasksMayBeScheduled");
		queueField.setAccessible(true);
		newTasks.setAccessible(true);
		Object queue = queueField.get(thread);
		Method clear = queue.getClass().getDeclaredMethod("clear");
		clear.setAccessible(true);
		synchronized (queue) {
			newTasks.setBoolean(thread, false);
			clear.invoke(queue);
			queue.notify();
		}
		thread.join(10000);
	}

	/**
	 * Puts the app's shared static state back to how it was when first loaded and points it at
	 * the server. The image loader is made again, so its memory and file caches start empty in
	 * this test's cache folder (a later server may hand out the same image URLs).
	 */
	private static void resetApp() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo()); // the ring sound plays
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
		Field loader = ImageLoader.class.getDeclaredField("mImageWorker");
		loader.setAccessible(true);
		loader.set(null, null);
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
