/*
 * Handler that only stores the Context it was given.
 */
package com.telnorix.perdateenhance.util;

import android.content.Context;
import android.os.Handler;

public class ContextHandler extends Handler {

	Context context;

	public ContextHandler(Context context) {
		this.context = context;
	}

}
