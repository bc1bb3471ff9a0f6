/*
 * Opens the CoverTabsPager activity and finishes at once, so this launcher screen never stays in
 * the back stack.
 */
package com.alvorio.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.alvorio.app.template.CoverTabsPager;

public class AlvoRioActivity extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent i = new Intent(this, CoverTabsPager.class);
		startActivity(i);
		
		finish();
	}
}
