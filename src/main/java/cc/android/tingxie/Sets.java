/*
 * Reads the four settings from setting.xml in the app's files directory. It returns them as a
 * Boolean array in a fixed order: distinguish, auto, compose, down. getSet opens the file and
 * hands the stream to parseXml, which collects element text into a map. getSet then converts each
 * value. If the file is missing or cannot be parsed, the result is the defaults true, false,
 * false, true.
 */
package cc.android.tingxie;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
 * 取得配置文件的内容
 */
public class Sets {
	HashMap<String, String> mHashMap;
	private Context mContext;

	public Sets(Context context) {
		mContext = context;
	}

	/*
	 * 取得配置文件的内容
	 */
	public Boolean[] getSet() {
		Boolean sets[] = new Boolean[4];
		File file = new File(mContext.getFilesDir(), "setting.xml");
		HashMap<String, String> mHashMap = null;

		InputStream in = null;
		try {
			in = new FileInputStream(file);
		
			mHashMap = parseXml(in);
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// If the map exists but lacks a key, Boolean.parseBoolean(null) gives false, not the
		// default. Only text equal to "true", ignoring case, gives true.
		if (mHashMap != null) {
			try {
				sets[0] = Boolean.parseBoolean(mHashMap.get("distinguish"));
				sets[1] = Boolean.parseBoolean(mHashMap.get("auto"));
				sets[2] = Boolean.parseBoolean(mHashMap.get("compose"));
				sets[3] = Boolean.parseBoolean(mHashMap.get("down"));
			} catch (Exception e) {
				e.printStackTrace();
				sets[0] = true;
				sets[1] = false;
				sets[2] = false;
				sets[3] = true;
			}
		} else {
			sets[0] = true;
			sets[1] = false;
			sets[2] = false;
			sets[3] = true;
		}

		return sets;
	}

	/*
	 * 解析配置文件
	 */
	private HashMap<String, String> parseXml(InputStream inStream)
			throws Exception {
		HashMap<String, String> hashMap = new HashMap<String, String>();

		// 得到DOM解析器的工厂实例
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		// 不展开实体引用
		dbFactory.setExpandEntityReferences(false);
		// 从DOM工厂中获得DOM解析器
		DocumentBuilder dbBuilder = dbFactory.newDocumentBuilder();
		// 解析输入流 得到Document实例
		Document doc = dbBuilder.parse(inStream);

		Element rootElement = doc.getDocumentElement();
		NodeList items = rootElement.getChildNodes();
		for (int j = 0; j < items.getLength(); j++) {
			Node item = items.item(j);
			if (item.getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element) item;
				if ("distinguish".equals(element.getNodeName())) {
					hashMap.put("distinguish",
							element.getFirstChild().getNodeValue());
				} else if ("auto".equals(element.getNodeName())) {
					hashMap.put("auto", element.getFirstChild().getNodeValue());
				} else if ("compose".equals(element.getNodeName())) {
					hashMap.put("compose",
							element.getFirstChild().getNodeValue());
				} else if ("down".equals(element.getNodeName())) {
					hashMap.put("down", element.getFirstChild().getNodeValue());
				}
			}
		}

		return hashMap;
	}

}
