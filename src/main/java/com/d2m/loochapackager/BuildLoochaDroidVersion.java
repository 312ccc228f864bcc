/*
 * Stamps an Android build with version data and records that data as JSON. main loads the app
 * config and manifest as DOM trees and fills one VersionBean while editing them. The config gives
 * the APK name and major version and gets a fresh release time; the manifest gets the given
 * version name, code and channel. A numbered list from the description file is added last. Both
 * XML files are overwritten and the JSON written only after all reads and edits succeed.
 */
package com.d2m.loochapackager;

import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.codehaus.jackson.map.ObjectMapper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BuildLoochaDroidVersion {

	/**
	 * Values of the name attribute that pick which string elements of the app config are read or
	 * rewritten.
	 */
	private static final String RELEASE_DATE = "release_date";
	private static final String APK_NAME = "apk_name";
	private static final String MAJOR_VER_CODE = "major_version";
	

	public static void main(String[] args) throws Exception {
		// Seven positional arguments are required; with fewer, the usage text is printed and no
		// file is touched.
		if (args.length < 7) {
			String usage = "usage: \n"
					+ "java -jar WdPackager.jar AndroidManifest.xml "
					+ "appconfig.xml updateDescription.xml MsptWeiDao.json 5.1 22 official";
			System.err.println(usage);
			return;

		}
		String manifestXml = args[0];
		String appConfigXml = args[1];
		String updateDescriptionPath = args[2];
		String outputJsonPath = args[3];
		String versionName = args[4];
		// A non-numeric code throws NumberFormatException before any file is opened.
		int versionCode = Integer.parseInt(args[5]);
		String releaseChannel = args[6];
		Document docAppConfigXml = getDocument(appConfigXml);
		Document docManifestXml = getDocument(manifestXml);

		VersionBean versionBean = new VersionBean();

		updateAppConfig(docAppConfigXml, versionBean);
		updateManifest(versionName, versionCode, releaseChannel,
				docManifestXml, versionBean);
		String description = getDescription(updateDescriptionPath);
		versionBean.setUpdateDescription(description);
		// The inputs are overwritten in place, so this runs only after the description file has
		// been read without error.
		writeToXml(docAppConfigXml, appConfigXml);
		writeToXml(docManifestXml, manifestXml);
		writeJson(versionBean, outputJsonPath);
	}

	private static void writeJson(VersionBean version, String outputJsonPath)
			throws Exception {
		ObjectMapper mapper = new ObjectMapper();

		OutputStream os = new FileOutputStream(outputJsonPath);
		// Jackson serializes the bean through its public getters, giving the keys apkName,
		// verName, verCode, majorVerCode and updateDescription.
		mapper.writeValue(os, version);
		os.close();

	}

	/**
	 * Every manifest element gets both version attributes, and the bean gets the same name and
	 * code. Only meta-data elements named UMENG_CHANNEL get their value changed.
	 */
	private static void updateManifest(String versionName, int versionCode, String releaseChannel, Document doc, VersionBean versionBean) {
		
		NodeList nodeList = doc.getElementsByTagName("manifest");
		for (int i = 0; i < nodeList.getLength(); i++) {
			Element child = (Element) nodeList.item(i);

			child.setAttribute("android:versionName", versionName);
			versionBean.setVerName(versionName);
			child.setAttribute("android:versionCode", versionCode+"");
			versionBean.setVerCode(versionCode);
		}

		NodeList metaDataList = doc.getElementsByTagName("meta-data");
		for (int i = 0; i < metaDataList.getLength(); i++) {
			Element child = (Element) metaDataList.item(i);

			if(child.getAttribute("android:name").equals("UMENG_CHANNEL")){
				child.setAttribute("android:value", releaseChannel);
			}
		}

	}

	/**
	 * Each matched string element must hold a text node as its first child. release_date gets the
	 * current epoch milliseconds and apk_name is trimmed into the bean. A blank major_version
	 * leaves the bean's value at 0.
	 */
	private static void updateAppConfig(Document doc, VersionBean versionBean) {
		NodeList nodeList = doc.getElementsByTagName("string");
		for (int i = 0; i < nodeList.getLength(); i++) {
			Element child = (Element) nodeList.item(i);

			if (child.getAttribute("name").equals(RELEASE_DATE)) {
				long time = System.currentTimeMillis();
				child.getFirstChild().setNodeValue(time+"");
			} else if (child.getAttribute("name").equals(APK_NAME)) {
				String apkName = child.getFirstChild().getNodeValue().trim();
				versionBean.setApkName(apkName);
			} else if (child.getAttribute("name").equals(MAJOR_VER_CODE)) {
				String majVer = child.getFirstChild().getNodeValue().trim();
				if (majVer.length() > 0) {
					versionBean.setMajorVerCode(majVer);
				}
			}

		}
	}

	private static Document getDocument(String inputPath) throws Exception {
		DocumentBuilderFactory docFactory = DocumentBuilderFactory
				.newInstance();
		// do not resolve external entities or DTDs
		docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder docBuilder;

		docBuilder = docFactory.newDocumentBuilder();
		Document doc = docBuilder.parse(inputPath);
		return doc;
	}

	private static void writeToXml(Document doc, String outputPath)
			throws Exception {
		OutputStream fileoutputStream = new FileOutputStream(outputPath);

		TransformerFactory tFactory = TransformerFactory.newInstance();
		Transformer transformer = tFactory.newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		DOMSource source = new DOMSource(doc);

		StreamResult result = new StreamResult(fileoutputStream);

		try {
			transformer.transform(source, result);
		} finally {
			// Closing in finally releases the file even when the transform fails, though the
			// target was already truncated when the stream was opened.
			fileoutputStream.close();
		}
	}

	private static String getDescription(String fileName) throws Exception {
		Document doc = getDocument(fileName);
		doc.getDocumentElement().normalize();

		StringBuilder updateDescription = new StringBuilder();

		NodeList itemList = doc.getElementsByTagName("item");

		// Numbers follow each item's position, so items " Fix crash " and "New UI" give "1: Fix
		// crash\n2: New UI\n".
		for (int s = 0; s < itemList.getLength(); s++) {
			Node itemNode = itemList.item(s);
			if (itemNode.getNodeType() == Node.ELEMENT_NODE) {

				Element itemElement = (Element) itemNode;
				String description = (s + 1) + ": "
						+ itemElement.getFirstChild().getNodeValue().trim()
						+ "\n";
				updateDescription.append(description);

			}

		}
		return updateDescription.toString();
	}


}
