/*
 * Robolectric tests drive the Soundboard activity through launch, sound playback, long-press
 * saving and its options menu, checking the results through shadows of dialogs, toasts, broadcasts
 * and content-resolver inserts. Setup builds a fresh activity before each test and waits for its
 * loading box to close, so later taps find wired buttons. Teardown deletes the files the save
 * tests write under /sdcard. Tests read the activity's mp field directly. One test swaps the
 * AsyncTask executor so it can decide when background work runs.
 */
package com.bridanix.jeffgoldblumsoundboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SoundboardTest {
	/**
	 * Ordered like the first three save options, so clicking item n writes into FOLDERS[n].
	 */
	private static final String[] FOLDERS = {"ringtones", "notifications", "alarms"};
	private static final String FILE_NAME = "Sound 7 - Jeff Goldblum Soundboard.ogg";

	private Soundboard activity;
	private Dialog loading;

	@Before
	public void startAndWaitForWiring() throws InterruptedException {
		// Every data source gets a 300 ms duration and zero preparation delay, so shadow players
		// can be created from raw resources without registering each one.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		activity = Robolectric.buildActivity(Soundboard.class).setup().get();
		// Index 0 of the shown dialogs is taken to be the loading box opened during launch.
		loading = ShadowDialog.getShownDialogs().get(0);
		// Polls up to 400 times at 25 ms, about 10 seconds, idling the main looper so the
		// background task's completion can run on it and dismiss the box. If the box never closes,
		// the loop simply ends and tests see an unwired activity.
		for (int tries = 0; loading.isShowing() && tries < 400; tries++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@After
	public void removeSavedFiles() {
		// File.delete returns false instead of throwing when a file is missing or a folder is not
		// empty, so tests that saved nothing clean up without errors.
		for (String folder : FOLDERS) {
			File dir = new File("/sdcard/media/audio/" + folder);
			new File(dir, FILE_NAME).delete();
			dir.delete();
		}
		// Listed innermost first because delete removes only empty directories.
		for (String dir : new String[] {"/sdcard/media/audio", "/sdcard/media", "/sdcard"}) {
			new File(dir).delete();
		}
	}

	/**
	 * Looks resource ids up by name so loops can reach sound1 to sound151 without naming each R
	 * field.
	 */
	private int id(String name, String type) {
		return activity.getResources().getIdentifier(name, type, activity.getPackageName());
	}

	@Test
	public void launchShowsLoadingBoxAndWiresEverySoundButton() {
		assertEquals("Loading....", shadowOf((ProgressDialog) loading).getMessage());
		assertFalse(loading.isShowing());
		for (int n = 1; n <= 151; n++) {
			Button button = activity.findViewById(id("sound" + n, "id"));
			assertEquals("Sound " + n, button.getText().toString());
			// The tag is the raw resource id written as a decimal string, compared against the id
			// found for the same number.
			assertEquals(String.valueOf(id("sound" + n, "raw")), button.getTag());
			assertTrue(button.hasOnClickListeners());
			assertSame(activity, shadowOf(button).getOnCreateContextMenuListener());
		}
	}

	@Test
	public void buttonsAreWiredOnTheMainThreadAsTheLoadingBoxCloses() throws InterruptedException {
		List<Runnable> background = new ArrayList<>();
		// Background tasks are queued rather than run, so the test controls when they run.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		Soundboard started = Robolectric.buildActivity(Soundboard.class).setup().get();
		Dialog box = ShadowDialog.getLatestDialog();
		// The queued work runs on a real thread, but its completion is posted to the main looper.
		// Until that looper idles, the box stays open and no listeners exist.
		Thread worker = new Thread(background.get(0));
		worker.start();
		worker.join();
		assertTrue(box.isShowing());
		assertFalse(started.findViewById(R.id.sound1).hasOnClickListeners());
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(box.isShowing());
		assertTrue(started.findViewById(R.id.sound1).hasOnClickListeners());
	}

	@Test
	public void tapPlaysSoundAndNextTapReleasesPreviousPlayer() {
		activity.findViewById(R.id.sound5).performClick();
		ShadowMediaPlayer first = shadowOf(activity.mp);
		assertEquals(R.raw.sound5, first.getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, first.getState());

		activity.findViewById(R.id.sound6).performClick();
		// END means the first player was released when the second tap created a new one.
		assertEquals(ShadowMediaPlayer.State.END, first.getState());
		assertEquals(R.raw.sound6, shadowOf(activity.mp).getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(activity.mp).getState());
	}

	@Test
	public void backgroundTapStopsSoundAndIsHarmlessBeforeAnyPlay() {
		// Before any sound has played, mp is null, and tapping the background must not throw.
		activity.findViewById(R.id.mainImage).performClick();
		assertNull(activity.mp);

		activity.findViewById(R.id.sound1).performClick();
		activity.findViewById(R.id.mainImage).performClick();
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(activity.mp).getState());
	}

	private ListView holdSound7() {
		assertTrue(activity.findViewById(R.id.sound7).performLongClick());
		return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
	}

	@Test
	public void holdSavesSoundToEachFolderOrCancels() throws Exception {
		ListView options = holdSound7();
		assertEquals("Save sound as...", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
		String[] titles = {"Save as Ringtone", "Save as Notification", "Save as Alarm", "Cancel"};
		for (int n = 0; n < titles.length; n++) {
			assertEquals(titles[n], options.getAdapter().getItem(n).toString());
		}
		// Item 3 is Cancel, which saves nothing and shows no toast.
		shadowOf(options).performItemClick(3);
		assertEquals(0, ShadowToast.shownToastCount());

		byte[] sound;
		try (InputStream in = activity.getResources().openRawResource(R.raw.sound7)) {
			sound = in.readAllBytes();
		}
		ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
		// Each pass adds exactly one broadcast and one insert, so get(n) checks the ones from this
		// save.
		for (int n = 0; n < FOLDERS.length; n++) {
			shadowOf(holdSound7()).performItemClick(n);
			String path = "/sdcard/media/audio/" + FOLDERS[n] + "/" + FILE_NAME;
			assertArrayEquals(sound, Files.readAllBytes(new File(path).toPath()));
			Intent scan = shadowOf(activity).getBroadcastIntents().get(n);
			assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
			assertEquals("file://" + path, scan.getDataString());
			ContentValues row = resolver.getInsertStatements().get(n).getContentValues();
			assertEquals(path, row.getAsString(MediaStore.MediaColumns.DATA));
			assertEquals("Sound saved.", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void saveToUnwritablePathReportsFailure() {
		// A directory made at the target file's own path makes the write fail, which brings up the
		// failure toast.
		File blocker = new File("/sdcard/media/audio/alarms/" + FILE_NAME);
		assertTrue(blocker.mkdirs());
		shadowOf(holdSound7()).performItemClick(2);
		assertEquals("Sound could not be saved.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void helpOpensPopupThatItsButtonCloses() {
		// clickMenuItem takes a menu item id; id 0 opens help.
		assertTrue(shadowOf(activity).clickMenuItem(0));
		Dialog popup = ShadowDialog.getLatestDialog();
		assertTrue(popup.isShowing());
		assertEquals(activity.getString(R.string.helpText),
				((TextView) popup.findViewById(R.id.helpText)).getText().toString());
		popup.findViewById(R.id.cancelButton).performClick();
		assertFalse(popup.isShowing());
	}

	/**
	 * Clicks the item with the given id and expects a VIEW intent carrying exactly the given URI.
	 */
	private void assertStoreOpened(int menuItem, String url) {
		assertTrue(shadowOf(activity).clickMenuItem(menuItem));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(url, intent.getDataString());
	}

	@Test
	public void moreAppsOpensStoreSearch() {
		assertStoreOpened(1, "market://search?q=pub:\"Sample Devs\"");
	}

	@Test
	public void postReviewOpensOwnStorePage() {
		assertStoreOpened(4, "market://details?id=com.bridanix.jeffgoldblumsoundboard");
	}

	@Test
	public void quitFinishesActivity() {
		// Item id 2 quits by finishing the activity.
		assertTrue(shadowOf(activity).clickMenuItem(2));
		assertTrue(activity.isFinishing());
	}
}
