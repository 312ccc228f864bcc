/*
 * Checks that BuildLoochaDroidVersion.main, given seven arguments (manifest path, app config path,
 * update description path, output JSON path, version name, version code, channel), rewrites the
 * manifest's version attributes and UMENG_CHANNEL meta-data, stamps release_date in the app
 * config, and writes a five-key JSON file. Each test builds fresh fixture files through args() and
 * then reads the results back. The tests also cover a short argument list, a non-integer version
 * code and a blank major version.
 */
package com.d2m.loochapackager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BuildLoochaDroidVersionTest {

	/**
	 * JUnit creates a new folder before each test and deletes it afterwards, so the fixture file
	 * names never collide across tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * TemporaryFolder.newFile throws if the name already exists, so args() can run only once per
	 * test.
	 */
	private String write(String name, String text) throws Exception {
		File file = tmp.newFile(name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file.getPath();
	}

	private String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}

	private String[] args(String majorVersion, String versionCode) throws Exception {
		String manifest = write("AndroidManifest.xml", "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
				+ " android:versionCode=\"1\" android:versionName=\"1.0\"><application>"
				+ "<meta-data android:name=\"OTHER\" android:value=\"keep\"/>"
				+ "<meta-data android:name=\"UMENG_CHANNEL\" android:value=\"old\"/></application></manifest>");
		// The apk_name value is padded with spaces and the major_version value is spliced in, so
		// the tests can check trimming and the blank case.
		String appConfig = write("appconfig.xml", "<resources><string name=\"release_date\">0</string>"
				+ "<string name=\"apk_name\"> App.apk </string><string name=\"major_version\">" + majorVersion
				+ "</string><string name=\"other\">x</string></resources>");
		String description = write("updateDescription.xml", "<items><item>Fix crash</item><item> New look </item></items>");
		// The output JSON path points at a file that is never created here, which lets the tests
		// check whether main wrote it.
		return new String[] { manifest, appConfig, description, new File(tmp.getRoot(), "version.json").getPath(), "5.1",
				versionCode, "official" };
	}

	/**
	 * Jackson reads whole-number JSON values as Integer, so the assertions compare against int
	 * literals that box to Integer.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> json(String path) throws Exception {
		return new ObjectMapper().readValue(new File(path), Map.class);
	}

	@Test
	public void stampsVersionChannelAndDateAndWritesJson() throws Exception {
		String[] args = args("5", "22");
		// The release date must fall between these two millisecond readings taken around the call.
		long before = System.currentTimeMillis();
		BuildLoochaDroidVersion.main(args);
		long after = System.currentTimeMillis();

		String manifest = read(args[0]);
		assertTrue(manifest.contains("android:versionCode=\"22\""));
		assertTrue(manifest.contains("android:versionName=\"5.1\""));
		assertTrue(manifest.contains("android:name=\"UMENG_CHANNEL\" android:value=\"official\""));
		assertTrue(manifest.contains("android:name=\"OTHER\" android:value=\"keep\""));

		String appConfig = read(args[1]);
		int start = appConfig.indexOf("\"release_date\">") + "\"release_date\">".length();
		long date = Long.parseLong(appConfig.substring(start, appConfig.indexOf('<', start)));
		assertTrue(date >= before && date <= after);

		Map<String, Object> version = json(args[3]);
		assertEquals(5, version.size());
		// The items are numbered from 1, trimmed and each ends with a newline.
		assertEquals("1: Fix crash\n2: New look\n", version.get("updateDescription"));
		assertEquals("App.apk", version.get("apkName"));
		assertEquals("5.1", version.get("verName"));
		assertEquals(22, version.get("verCode"));
		assertEquals(5, version.get("majorVerCode"));
	}

	@Test
	public void fewerThanSevenArgumentsWritesNothing() throws Exception {
		String[] args = args("5", "22");
		// Dropping the seventh argument (the channel) must stop main before any JSON output is
		// written.
		BuildLoochaDroidVersion.main(Arrays.copyOf(args, 6));
		assertFalse(new File(args[3]).exists());
	}

	@Test
	public void nonIntegerVersionCodeThrowsBeforeXmlChanges() throws Exception {
		String[] args = args("5", "x22");
		String manifest = read(args[0]);
		String appConfig = read(args[1]);
		try {
			BuildLoochaDroidVersion.main(args);
			fail();
		} catch (NumberFormatException expected) {
		}
		// Both XML files are still byte-for-byte equal after the exception, so the version code is
		// parsed before either file is rewritten.
		assertEquals(manifest, read(args[0]));
		assertEquals(appConfig, read(args[1]));
		assertFalse(new File(args[3]).exists());
	}

	@Test
	public void blankMajorVersionLeavesZero() throws Exception {
		String[] args = args("  ", "22");
		BuildLoochaDroidVersion.main(args);
		assertEquals(0, json(args[3]).get("majorVerCode"));
	}
}
