/*
 * Drives the singleton FlagUpdateManager through its update check against the StubServers update
 * service. The manager compares the version given to it with the server's version, shows a confirm
 * dialog, downloads to the file that apk() names, verifies it, and raises an install intent.
 * Results arrive on other threads, through Response callbacks and posted UI work. For that reason
 * answers is a synchronized list, and every wait goes through await, which keeps idling the main
 * looper. The manager instance and the download directory are shared by all tests, so each test
 * sets up or deletes the files it relies on.
 */
package com.velririx.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stub.StubServers;

@RunWith(RobolectricTestRunner.class)
public class FlagUpdateManagerTest {

	private static final String APP = "com.hd.kangaroo.thememarket";

	/** Idles the main looper until the condition holds. */
	interface Condition { boolean holds(); }

	/**
	 * Polls the condition every 50 ms and idles the main looper each time, so that posted dialogs,
	 * toasts and callbacks get to run. It fails after 20 seconds.
	 */
	static void await(Condition condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	/** What the update check reported through its Response. */
	private final List<String> answers = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Records only the name of each callback, so the order of results can be compared as a string.
	 */
	private final FlagUpdateManager.Response response = new FlagUpdateManager.Response() {
		public void error(String msg) { answers.add("error"); }
		public void downloadSuccess() { answers.add("downloadSuccess"); }
	};

	@Before
	public void setUp() throws Exception {
		// The update server setting is read when FlagUpdateManager is loaded.
		StubServers.get();
	}

	@Test
	public void newerVersionIsAskedDownloadedCheckedAndInstalled() throws Exception {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final Application app = RuntimeEnvironment.getApplication();
		final FlagUpdateManager manager = FlagUpdateManager.getInstance();
		// Through the update server setting, which points at the stub.
		manager.checkUpadatePackageUnSilent(activity, APP, "1.0.0", response);
		manager.showDownloadDialog(activity);

		await(new Condition() { public boolean holds() { return ShadowDialog.getLatestDialog() != null; } });
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("检测到新版本", shadowOf(dialog).getTitle().toString());
		// Agreeing starts the download, which ends in downloadSuccess once the file is in place.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		await(new Condition() { public boolean holds() { return answers.contains("downloadSuccess"); } });
		assertTrue(manager.getLastCheckStatus() && apk().exists());
		manager.showUpdateDialog(app);
		await(new Condition() { public boolean holds() { return shadowOf(app).peekNextStartedActivity() != null; } });
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("file://" + apk().getAbsolutePath(), install.getDataString());
		assertTrue(manager.isInstallStart());
	}

	@Test
	public void sameVersionDownloadsNothingAndDropsOldDownloads() throws Exception {
		// A stale 1.5.0.apk is created in the download directory, so the test can see that a
		// no-update result removes the whole directory.
		apk().getParentFile().mkdirs();
		assertTrue(new File(apk().getParentFile(), "1.5.0.apk").createNewFile());
		FlagUpdateManager manager = FlagUpdateManager.getInstance();
		// The version 2.0.0 matches the server's, so only the "already latest" toast appears. No
		// dialog or Response callback follows.
		manager.checkUpadatePackageUnSilent(RuntimeEnvironment.getApplication(), APP, "2.0.0", response);
		await(new Condition() { public boolean holds() { return "已经是最新版本！".equals(ShadowToast.getTextOfLatestToast()); } });
		assertFalse(apk().getParentFile().exists());
		assertFalse(manager.getLastCheckStatus());
		assertEquals("2.0.0", manager.getLastCheckSyssoftInfo().getVersionId());
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals("[]", answers.toString());
	}

	@Test
	public void nothingIsDownloadedUnaskedNorInstalledBrokenOrFromAnotherApp() throws Exception {
		FlagUpdateManager manager = FlagUpdateManager.getInstance();
		apk().delete();
		// The first ask, from a finishing activity, has no dialog yet: the user is not asked, so nothing downloads.
		Field dialog = FlagUpdateManager.class.getDeclaredField("downloadDialog");
		dialog.setAccessible(true);
		// Setting the field to null, with the activity finishing, means no download dialog can be
		// shown, and the check reports an error without downloading.
		dialog.set(manager, null);
		Activity finishing = Robolectric.buildActivity(Activity.class).setup().get();
		finishing.finish();
		checkAgreeingFrom(finishing);
		assertEquals("[error]", answers.toString());
		assertFalse(apk().exists());

		// Other bytes before the resumed download: the checksum fails, the file goes and the check ends.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		apk().getParentFile().mkdirs();
		// The partial file is 100 zero bytes, so a resumed download appends to the wrong prefix
		// and the checksum cannot match.
		Files.write(apk().toPath(), new byte[100]);
		checkAgreeingFrom(activity);
		assertEquals("[error]", answers.toString());
		assertFalse(apk().exists());

		// The server offers another app's package: it is downloaded, then not installed.
		File table = new File(StubServers.data(), "update.tsv");
		String kept = new String(Files.readAllBytes(table.toPath()), "UTF-8");
		// Only the file name served for the package changes. The finally block writes the original
		// table back, so later checks read it unchanged.
		Files.write(table.toPath(), kept.replace("thememarket-2.0.0.apk", "forest.apk").getBytes("UTF-8"));
		try {
			checkAgreeingFrom(activity);
		} finally {
			Files.write(table.toPath(), kept.getBytes("UTF-8"));
		}
		// The download itself succeeds, then installing is refused with an error, and no activity
		// is started.
		assertEquals("[downloadSuccess, error]", answers.toString());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(apk().exists());
	}

	/** Checks as version 1.0.0, agreeing to download and install, until the check reports an error. */
	private void checkAgreeingFrom(Activity activity) throws InterruptedException {
		answers.clear();
		FlagUpdateManager manager = FlagUpdateManager.getInstance();
		manager.checkUpadatePackageUnSilent(activity, APP, "1.0.0", response);
		manager.showDownloadDialog(activity);
		manager.showUpdateDialog(activity);
		await(new Condition() { public boolean holds() {
			Dialog asked = ShadowDialog.getLatestDialog();
			if (asked != null && asked.isShowing()) ((AlertDialog) asked).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			return answers.contains("error");
		} });
	}

	/**
	 * The path is external storage, then /data/flag/, then the package, then the server's version.
	 * Every test uses it to see whether a download was kept.
	 */
	static File apk() {
		return new File(Environment.getExternalStorageDirectory() + "/data/flag/" + APP + "/2.0.0.apk");
	}
}
