/*
 * Sends every back-button press to handleBack, which subclasses implement.
 */
package com.telnorix.perdateenhance.activity;

public abstract class BaseBackActivity extends BaseActivity{

    public abstract void handleBack();
    
    @Override
    public void onBackPressed() {
        handleBack();
    }
}
