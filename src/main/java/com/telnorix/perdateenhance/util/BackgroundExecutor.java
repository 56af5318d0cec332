/*
 * Runs submitted tasks off the caller's thread on one process-wide fixed pool sized to the
 * processor count, created when the class loads and reached through getInstance.
 */
package com.telnorix.perdateenhance.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackgroundExecutor {

	private ExecutorService executor = null;

	private BackgroundExecutor() {
		executor = Executors.newFixedThreadPool(Runtime.getRuntime()
				.availableProcessors());
	}

	private static final BackgroundExecutor instance = new BackgroundExecutor();

	public static BackgroundExecutor getInstance() {
		return instance;
	}

	public void execute(Runnable task) {
		executor.execute(task);
	}

}
