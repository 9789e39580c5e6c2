package fz.autrack.com.util;

import android.content.Context;
import android.util.Log;

import fz.autrack.com.item.Whatyurls;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Asks the server whether the login token is still valid, i.e. whether the account has not
 * logged in on another device since. Runs on the caller's thread.
 */
public class CheckToken {
	private Context context;

	public CheckToken(Context context) {
		this.context = context;
	}

	/**
	 * False only when the server says the token is no longer valid; a network error or an
	 * unreadable reply counts as valid.
	 */
	public boolean checkToken() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// These lines are outside the try, so a missing Whatyurls.info throws to the caller
		// instead of counting as valid.
		params.add(new BasicNameValuePair("studentID", Whatyurls.info.studentId));
		params.add(new BasicNameValuePair("passwdMD5", Whatyurls.info.password));
		params.add(new BasicNameValuePair("loginToken", Whatyurls.info.loginToken));
		try {
			return new Login(context).checkToken(params);
		} catch (Exception e) {
			Log.e("tag", e.toString());
			// Only an explicit answer from the server can give false.
			return true;
		}
	}
}
