/*
 * Checks that the forgot-password link on the login screen opens a page with the expected title,
 * and that the back button on that page finishes it.
 */
package com.jalnorio.whatykt.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;

import com.jalnorio.whatykt.JobTest;
import com.jalnorio.whatykt.R;

public class GetPassActivityTest extends JobTest {

	@Test
	public void getPassOpensAndBackCloses() {
		LoginActivity login = launch(LoginActivity.class);
		login.findViewById(R.id.getPass).performClick();
		// The click comes first because follow opens the activity that the login screen asked to
		// start.
		GetPassActivity page = follow(login, GetPassActivity.class);
		assertEquals("忘记密码", ((TextView) page.findViewById(R.id.title)).getText().toString());
		page.findViewById(R.id.back).performClick();
		assertTrue(page.isFinishing());
	}
}
