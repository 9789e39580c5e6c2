/*
 * Downloads an XML mouse track, parses it into the shared list through MouseSAXHandler, and
 * schedules the first relevant point on the handler. loadMouse is the entry point because it sets
 * path before getMouseList reads it. Both methods work on the list passed in, which is cleared on
 * each load.
 */
package fz.autrack.com.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import fz.autrack.com.item.MouseItem;

import java.io.ByteArrayInputStream;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class Mouse {
	private List<MouseItem> list;
	private String path;
	private Handler handler;
	
	public Mouse(List<MouseItem> list, Handler handler) {
		this.list = list;
		this.handler = handler;
	}
	
	public void getMouseList(){
		// A null download leaves the list empty, and parse failures are only logged.
		String tmp = NetUtil.getHtml_data(path);
		if (tmp != null) {
			byte[] buf = tmp.getBytes();
			try {
				SAXParserFactory saxFactory = SAXParserFactory.newInstance();
				SAXParser parser = saxFactory.newSAXParser();
				XMLReader reader = parser.getXMLReader();
				// 不解析外部实体
				disableFeature(reader, "http://xml.org/sax/features/external-general-entities");
				disableFeature(reader, "http://xml.org/sax/features/external-parameter-entities");
				MouseSAXHandler mhandler = new MouseSAXHandler(list);
				reader.setContentHandler(mhandler);
				reader.parse(new InputSource(new ByteArrayInputStream(buf)));
				mhandler.getResult();
			} catch (Exception e) {
				Log.e("tag", e.toString());
			}
		}
	}
	
	private static void disableFeature(XMLReader reader, String feature){
		try {
			reader.setFeature(feature, false);
		} catch (Exception e) {
			Log.e("tag", e.toString());
		}
	}
	
	/**
	 * Skips leading items earlier than video - page*1000, then posts the first remaining one as
	 * what 40, delayed by its own time in ms. Example: page 2 and video 5000 give 3000, so items
	 * at 1000 and 2500 are dropped and one at 3200 is sent after 3200 ms.
	 */
	public void loadMouse(String pth, long page, long video){
		list.clear();
		path = pth;
		getMouseList();
		long tmp = video-page*1000;
		
		while (!list.isEmpty()) {
			try{
				MouseItem item = list.get(0);
				if(item.time < tmp)
					list.remove(0);
				else
					break;
			}catch (Exception e) {
				list.remove(0);
			}
		}
		if (!list.isEmpty()) {
			MouseItem item = list.get(0);
			list.remove(0);
			Message msg = new Message();
			msg.what = 40;
			msg.obj = item;
			handler.sendMessageDelayed(msg, (long)item.time);
		}
	}

}
