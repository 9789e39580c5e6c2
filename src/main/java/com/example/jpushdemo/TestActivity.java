/*
 * Reads the static Whatyurls.run flag and closes itself straight away, so the activity finishes as
 * soon as it is created.
 */
package com.example.jpushdemo;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import fz.autrack.com.item.Whatyurls;

public class TestActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		openNotification(this);
	}

	private void openNotification(Context context){
		boolean tag = Whatyurls.run;
		finish();
	}
}
