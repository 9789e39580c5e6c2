/*
 * Checks whether any network is connected and posts user feedback to the server. sendData puts the
 * account fields read from Whatyurls.info, the prefixed title, the content and a fixed app type
 * into a parameter list. It hands that list to SendData.sendData through getData, passing on its
 * result and any exception.
 */
package fz.autrack.com.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jalnorio.whatykt.items.Urls;
import com.jalnorio.whatykt.util.SendData;

import fz.autrack.com.item.Whatyurls;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FeedBack {
	private Context context;

	public FeedBack(Context context) {
		this.context = context;
	}

	// 检测网络连接
	public boolean checkNetwork() {
		// 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
		boolean state = false;
		ConnectivityManager conMan = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// An empty array leaves state false; the loop stops at the first connected entry.
		NetworkInfo[] netinfo_arry = conMan.getAllNetworkInfo();

		for (int i = 0; i < netinfo_arry.length; i++) {
			if (netinfo_arry[i].getState() == NetworkInfo.State.CONNECTED) {
				state = true;
				break;
			}
		}
		return state;
	}

	private String getData(String url, List<NameValuePair> data)
			throws Exception {
		// Always passes true as the last argument.
		return SendData.sendData(url, data, context, true);
	}

	/**
	 * 发送意见至服务器
	 * 
	 * @param title
	 *            意见标题
	 * @param data
	 *            具体意见
	 * @return 服务器返回的结果
	 */
	public String sendData(String title, String data) throws Exception {
		String url = Urls.yu + "/fzxxzx/getFeedback.action";
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new BasicNameValuePair("studentID", Whatyurls.info.studentId));
		// The site code is the value getJGID returns for index 0.
		param.add(new BasicNameValuePair("siteCode", Whatyurls.info.getJGID(0)));
		param.add(new BasicNameValuePair("passwdMD5", Whatyurls.info.password));
		param.add(new BasicNameValuePair("loginToken", Whatyurls.info.loginToken));
		// The fixed prefix is placed before the user's title text.
		param.add(new BasicNameValuePair("fbTitle", "来自安卓网梯课堂的意见:" + title));
		param.add(new BasicNameValuePair("fbContent", data));
		param.add(new BasicNameValuePair("apptype", "2"));
		return getData(url, param);
	}
}
