/*
 * Declares an empty Activity subclass that adds no behavior of its own.
 */
package com.telnorix.perdateenhance.activity;

import android.app.Activity;

public class VKLoginActivity extends Activity
{
}
