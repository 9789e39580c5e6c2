/*
 * Builds a map from course-type codes to TypeInfo flags that say which of score, answer, forum and
 * homework a type offers. The constructor reads type.xml under SPATH and parses it with
 * TypeSAXHandler into the map. If the file is missing or empty, or parsing throws, a built-in
 * table is used instead. Either way, a DownloadThread targeting the same file is then started.
 * getType returns null for unknown codes.
 */
package fz.autrack.com.item;

import android.util.Log;

import fz.autrack.com.util.DownloadThread;
import fz.autrack.com.util.TypeSAXHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class Type {
	private HashMap<String, TypeInfo> map = new HashMap<String, TypeInfo>();

	public Type() {
		init();
	}

	/**
	 * Code 1 gives score only, 2 gives answer only, 3 gives all four flags; any other value leaves
	 * all of them false.
	 */
	private TypeInfo getInfo(int type) {
		TypeInfo info = new TypeInfo();
		switch (type) {
		case 1:
			info.score = true;
			break;
		case 2:
			info.answer = true;
			break;
		case 3:
			info.answer = true;
			info.forum = true;
			info.hw = true;
			info.score = true;
			break;
		default:
			break;
		}
		return info;
	}

	/**
	 * Adds the built-in table without clearing the map, so entries a failed parse had already put
	 * stay unless the same code overwrites them.
	 */
	private void setDefault() {
		map.put("code62", getInfo(1));
		map.put("code114", getInfo(2));
		map.put("code128", getInfo(2));
		map.put("code131", getInfo(3));
		map.put("code137", getInfo(3));
		map.put("code138", getInfo(3));
		map.put("code139", getInfo(3));
		map.put("code121", getInfo(3));
		map.put("code145", getInfo(3));
		map.put("code172", getInfo(3));
		map.put("code134", getInfo(3));
		map.put("code181", getInfo(3));
		map.put("code176", getInfo(3));
		map.put("code177", getInfo(3));
		map.put("code182", getInfo(3));
		map.put("code173", getInfo(3));
		map.put("code174", getInfo(3));
	}

	/**
	 * Reads the whole file into a string in 512-byte chunks.
	 */
	private String readFile(File file) throws Exception {
		FileInputStream in = new FileInputStream(file);
		byte buf[] = new byte[512];
		StringBuffer sb = new StringBuffer();
		int len = -1;
		while ((len = in.read(buf)) != -1) {
			sb.append(new String(buf, 0, len));
		}
		in.close();
		return sb.toString();
	}

	/**
	 * SPATH must be set (Whatyurls.setPath) before construction, or the file path starts with
	 * "null".
	 */
	private void init() {
		File file = new File(Whatyurls.SPATH+ "type.xml");
		DownloadThread downloadTask = new DownloadThread(
				"http://config.example/wat/fzxxconfig/fzxxconfig.xml",
				null, file);
		try {
			if (file.exists() && file.isFile()) {
				String content = readFile(file);
				if (!content.isEmpty()) {
					SAXParserFactory saxFactory = SAXParserFactory.newInstance();
					SAXParser mSAXParser = saxFactory.newSAXParser();
					XMLReader xmlReader = mSAXParser.getXMLReader();
					// the file comes from the network, so external entities are not resolved
					xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					TypeSAXHandler mhandler = new TypeSAXHandler(map);
					xmlReader.setContentHandler(mhandler);
					xmlReader.parse(new InputSource(new ByteArrayInputStream(
							content.getBytes())));
					mhandler.getResult();
					// After a successful parse the download starts and the method returns, so the
					// built-in table is skipped.
					downloadTask.start();
					return;
				}
			}
		} catch (Exception e) {
			Log.e("tag", e.toString());
		}
		// Reached when the file is absent or empty, or parsing threw.
		setDefault();
		downloadTask.start();
	}

	public TypeInfo getType(String typename) {
		if (map.containsKey(typename))
			return map.get(typename);
		return null;
	}
}
