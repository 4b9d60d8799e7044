package com.fenbemex.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenbemex.activities.BrowseActivity;
import com.fenbemex.activities.ContentViewerActivity;
import com.fenbemex.adapter.GridBase;
import com.fenbemex.test.FreshProcess;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * An .apk in storage: the app chooser's head tells its package, version and SDKs, "Manifest" shows
 * its decoded manifest, and the browse screen lists its resource table's strings.
 */
@RunWith(RobolectricTestRunner.class)
public class ApkJobsTest {
	private BrowseActivity activity;
	private File apk;

	@Before
	public void start() throws Exception {
		FreshProcess.start();
		File dir = Files.createTempDirectory("apk").toFile();
		new File(dir, "res/values").mkdirs();
		Files.write(new File(dir, "AndroidManifest.xml").toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
				+ " package=\"org.example.tiny\" android:versionCode=\"3\" android:versionName=\"1.2\"><uses-sdk android:minSdkVersion=\"21\""
				+ " android:targetSdkVersion=\"33\" /><application android:label=\"@string/app_name\" /></manifest>").getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "res/values/strings.xml").toPath(),
				"<resources><string name=\"app_name\">Tiny App</string></resources>".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "res/values/attrs.xml").toPath(), ("<resources><attr name=\"side\"><enum name=\"left\" value=\"0\" />"
				+ "<enum name=\"right\" value=\"1\" /></attr></resources>").getBytes(StandardCharsets.UTF_8));
		apk = new File(Storages.getExternalStoragePath(), "tiny.apk");
		Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", dir + "/AndroidManifest.xml", "-S", dir + "/res",
				"-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
		assertEquals(0, aapt.waitFor());
		// Two apps take the package: the system's installer and another one, so the chooser shows.
		for (String name : new String[] { "com.android.packageinstaller/.InstallStart", "org.example.other/.Main" }) {
			ComponentName app = ComponentName.unflattenFromString(name);
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
			IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			filter.addDataType("*/*");
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
		}
		activity = Robolectric.buildActivity(BrowseActivity.class).setup().get();
		FreshProcess.settle(15);
	}

	private List<String> names() {
		GridBase adapter = activity.getActiveGrid().getIAdapter();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			names.add(adapter.getItem(i).getName());
		}
		return names;
	}

	private static TextView textStarting(View view, String start) {
		if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(start)) {
			return (TextView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			TextView found = textStarting(((ViewGroup) view).getChildAt(i), start);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void chooserTellsThePackageAndManifestShowsItsXml() throws Exception {
		FreshProcess.tap(activity.getActiveGrid().getChildAt(names().indexOf("tiny.apk")), false);
		FreshProcess.settle(15);
		TextView head = textStarting(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "org.example.tiny");
		assertNotNull(head);
		String text = head.getText().toString();
		assertTrue(text, text.contains("Version: 1.2") && text.contains("Target SDK: 33") && text.contains("Min SDK: 21"));

		Spanned spanned = (Spanned) head.getText();
		for (ClickableSpan span : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
			if ("Manifest".contentEquals(spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)))) {
				span.onClick(head);
			}
		}
		FreshProcess.settle(15);
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		while (viewer != null && !ContentViewerActivity.class.getName().equals(viewer.getComponent().getClassName())) {
			viewer = shadowOf(activity).getNextStartedActivity();
		}
		assertNotNull(viewer);
		assertEquals("text/xml", viewer.getType());
		String xml = new String(Files.readAllBytes(new File(viewer.getStringExtra("real_path")).toPath()), StandardCharsets.UTF_8);
		assertTrue(xml, xml.contains("package=\"org.example.tiny\"") && xml.contains("android:label=\"Tiny App\""));
	}

	@Test
	public void theScreenOpensTheApkAndListsItsStrings() throws Exception {
		// As Open as → Archives → this app sends it: a tab of its own for the package.
		activity.navigationHub.openLocation(true, apk.getPath());
		FreshProcess.settle(15);
		assertEquals(List.of("AndroidManifest.xml", "resources.arsc"), names());
		activity.navigationHub.load(activity.getActiveGrid(), apk + "/resources.arsc/values");
		FreshProcess.settle(15);
		assertEquals(List.of("attrs.xml", "ids.xml", "strings.xml"), names());
		String xml = new String(activity.getActiveGrid().getIAdapter().getItem(2).openStream(0).readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(xml, xml.contains("<string name=\"app_name\">Tiny App</string>"));
		// an attribute's enum values keep their names
		xml = new String(activity.getActiveGrid().getIAdapter().getItem(0).openStream(0).readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(xml, xml.contains("<enum name=\"left\" value=\"0\" />") && xml.contains("<enum name=\"right\" value=\"1\" />"));
	}
}
