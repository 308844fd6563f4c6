package com.bravalia.juicedefender;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

/**
 * Shows the lock screen while the "lockvisible" preference is set.
 *
 */
public class Lock extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lock);
    }
	
	/**
	 * Consumes every key press.
	 */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Returning true stops the key from reaching the default handling, so Back cannot close
    	// the lock.
    	return true;
    }

    /**
     * Consumes every key release.
     */
    @Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return true;
	}

    @Override
    public void onResume() {
    	super.onResume();
    	
		// Checked on every resume, so once the preference is cleared the lock closes the next time
		// it comes to the front.
		if (!PreferenceDatabase.getBoolean(
				"lockvisible")) {
			finish();
		} else {
	        View imageView = findViewById(R.id.Lock);
			imageView.setOnClickListener(new LockClickListener(this));
		}
	}
}
