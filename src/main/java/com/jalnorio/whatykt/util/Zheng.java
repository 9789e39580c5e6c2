/*
 * Looks up certificate information for an entity and either returns a short description or expands
 * the certificates into ZhengItem rows for display. Both public methods send the same request
 * through SendData, choosing the site code from Whatyurls when Urls.login is set and from
 * Urls.siteCode otherwise. getZheng reports to the constructor's Handler with what 0 on success
 * and what 1 with text on failure. getZhengDes returns its text and uses the Handler only for
 * errors. cloneItem and getUrl support the expansion.
 */
package com.jalnorio.whatykt.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.jalnorio.whatykt.items.Urls;
import com.jalnorio.whatykt.items.ZhengItem;

import fz.autrack.com.item.Whatyurls;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class Zheng {
	private Context context;
	private Handler handler;
	
	public Zheng(Context context,Handler handler) {
		this.context = context;
		this.handler = handler;
	}
	
	/**
	 * Copies each certificate field, so every photo row can change url and note without touching
	 * the template or its other copies.
	 */
	private ZhengItem cloneItem(ZhengItem item1) {

		ZhengItem item2 = new ZhengItem();
		item2.id = item1.id;
		item2.name = item1.name;
		item2.e_template = item1.e_template;
		item2.d_template = item1.d_template;
		item2.note = item1.note;
		item2.cost = item1.cost;
		item2.add_cost = item1.add_cost;
		item2.detail = item1.detail;
		item2.url = item1.url;

		return item2;
	}
	
	private String getUrl(String url) {
		// No "/learning" segment is added here: "cert/x.png" and "/cert/x.png" both become prefix
		// + "/cert/x.png".
		return url.isEmpty() ? "" : (url.startsWith("/") ? Urls.prefix + url : Urls.prefix + "/" + url);
	}
	
	public String getZhengDes(String entityId) {
		String des = "";
		try {
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("serviceName", "wtktCertificate"));
			pairs.add(new BasicNameValuePair("method", "getTraineeCertificateInfo"));
			if (Urls.login) {
				pairs.add(new BasicNameValuePair("siteCode",Whatyurls.info.getJGID(0)));
			} else {
				pairs.add(new BasicNameValuePair("siteCode",Urls.siteCode));
			}
			pairs.add(new BasicNameValuePair("entityId", entityId));

			String response = SendData.sendData(Urls.zheng, pairs, context, false);

			JSONObject object = new JSONObject(response);

			JSONArray array = object.getJSONArray("certificates");

			// Takes the first certificate whose detail is non-empty; if none has one, the
			// placeholder below is returned instead.
			for (int i = 0; i < array.length(); i++) {
				JSONObject object1 = array.getJSONObject(i);
				String content = object1.getString("detail");
				if (!content.isEmpty()) {
					des = content;
					break;
				}
			}

			if (des == null || des.isEmpty()) {
				des = "暂无证书";
			}

		} catch (Exception e) {
			Message msg = new Message();
			msg.what = 1;
			msg.obj = "请求错误\n" + e.getMessage();
			handler.sendMessage(msg);
		}

		return des;

	}
	
	// 获取证书列表
		public void getZheng(String entityId, List<ZhengItem> items) {
			try {
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				pairs.add(new BasicNameValuePair("serviceName", "wtktCertificate"));
				pairs.add(new BasicNameValuePair("method", "getTraineeCertificateInfo"));
				if (Urls.login) {
					pairs.add(new BasicNameValuePair("siteCode",Whatyurls.info.getJGID(0)));
				} else {
					pairs.add(new BasicNameValuePair("siteCode",Urls.siteCode));
				}
				pairs.add(new BasicNameValuePair("entityId", entityId));

				String response = SendData.sendData(Urls.zheng, pairs, context,false);

				// Clearing only after the response arrives keeps the previous list when the
				// request itself throws; a later parse error leaves the list empty or partly
				// filled.
				items.clear();

				JSONObject object = new JSONObject(response);

				JSONArray array = object.getJSONArray("certificates");

				for (int i = 0; i < array.length(); i++) {
					JSONObject object1 = array.getJSONObject(i);
					ZhengItem zhengItem = new ZhengItem();
					zhengItem.id = object1.getString("id");
					zhengItem.name = object1.getString("name");
					zhengItem.e_template = object1.getString("entitytemplate");
					zhengItem.d_template = object1.getString("digitaltemplate");
					zhengItem.note = object1.getString("note");
					zhengItem.cost = object1.getString("certificateCosts");
					zhengItem.add_cost = object1.getString("additionalCosts");
					zhengItem.detail = object1.getString("detail");
					zhengItem.url = "";
					
					JSONArray array1 = object1.getJSONArray("digitalphotos");

					JSONArray array2 = object1.getJSONArray("entityphotos");

					// Each photo gets its own row, digital photos first, carrying that photo's url
					// and note; for example, two digital photos and one entity photo give three
					// rows. A certificate with no photos is added once, with url "" and its own
					// note.
					if (array1.length() > 0 || array2.length() > 0) {
						for (int k = 0; k < array1.length(); k++) {
							ZhengItem zhengItem1 = cloneItem(zhengItem);
							JSONObject photo = array1.getJSONObject(k);
							zhengItem1.url = getUrl(photo.getString("url"));
							zhengItem1.note = photo.getString("note");
							items.add(zhengItem1);

						}

						for (int k = 0; k < array2.length(); k++) {
							ZhengItem item2 = cloneItem(zhengItem);
							JSONObject photo = array2.getJSONObject(k);
							item2.url = getUrl(photo.getString("url"));
							item2.note = photo.getString("note");
							items.add(item2);
						}
					} else {
						
						items.add(zhengItem);
					}

				}

				handler.sendEmptyMessage(0);

			} catch (ConnectTimeoutException e) {
				Message msg = new Message();
				msg.what = 1;
				msg.obj = "请求超时，请稍后重试";
				handler.sendMessage(msg);
			} catch (SocketTimeoutException e) {
				Message msg = new Message();
				msg.what = 1;
				msg.obj = "请求超时，请稍后重试";
				handler.sendMessage(msg);
			} catch (Exception e) {
				Message msg = new Message();
				msg.what = 1;
				msg.obj = "请求错误\n" + e.getMessage();
				handler.sendMessage(msg);
			}

		}
}
