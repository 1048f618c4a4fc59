/*
 * Drives the message detail screen under Robolectric. Each test logs in, opens one message by name
 * from the list, and checks what the screen shows. It also covers how attachments are downloaded,
 * and how forced audio plays through the bound AudioService while forced video plays in the Player
 * activity. Finally it checks that marking the message read reaches the server. The @Before hooks
 * give every media file a fixed length and keep the most recently created MediaPlayer. All helpers
 * except the hooks read the detail field, so they must run after open.
 */
package com.accenture.securemessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.accenture.securemessenger.audioservice.AudioService;
import com.accenture.securemessenger.audioservice.Player;
import com.accenture.securemessenger.audioservice.TappableSurfaceView;
import com.accenture.securemessenger.datamodel.Message;
import com.accenture.securemessenger.datamodel.Session;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class MessageDetailTest extends AppTestBase {

	/**
	 * The list screen returned by login, kept so a test can refresh it after the message is marked
	 * read.
	 */
	private MessageActivity list;
	/**
	 * Kept as a controller, not just the activity, so the video test can pause and resume the
	 * detail screen around the Player.
	 */
	private ActivityController<MessageDetailActivity> detailScreen;
	private MessageDetailActivity detail;
	/**
	 * Overwritten by the create listener each time the shadow player builds a MediaPlayer, so it
	 * only ever holds the latest one.
	 */
	private MediaPlayer lastPlayer;

	@Before
	public void playEveryFileForThreeSeconds() {
		// Every data source reports 3000 ms and no preparation delay. That is why the total time
		// shows "00:03" and a seek to half the bar lands at 1500.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(3000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = player);
	}

	/** Logs in and taps the message with the given name in the list. */
	private void open(String name) throws Exception {
		list = loginToMessages();
		ListView rows = list.getListView();
		for (int i = 0; i < list.getListAdapter().getCount(); i++) {
			if (((Message) list.getListAdapter().getItem(i)).getMessageName().equals(name)) {
				// The list view position is one ahead of the adapter index, as in MessageListTest
				// where position 1 opens adapter item 0. Every row whose name matches is clicked.
				rows.performItemClick(null, i + 1, i + 1);
			}
		}
		// The click only records the started intent. The detail screen is built here from that
		// intent and taken through create, start and resume.
		detailScreen = Robolectric.buildActivity(MessageDetailActivity.class, nextStarted(list)).setup();
		detail = detailScreen.get();
	}

	private View view(int id) {
		return detail.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/** Taps an attachment button whose file is not stored yet, and waits for the download. */
	private void download(int button) throws Exception {
		// Reads the view's downloading flag directly. It must be true right after the click, so
		// this helper only suits a file that is not stored yet.
		final DownloadView downloads = (DownloadView) view(R.id.downloadView);
		view(button).performClick();
		assertTrue(downloads.downloading);
		waitFor(() -> !downloads.downloading);
		assertEquals("Download finished", ShadowToast.getTextOfLatestToast());
	}

	private boolean readPanelShown() {
		// Runs one second of the main looper first, so delayed posts that change the panel have
		// run before its visibility is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return view(R.id.linearLayout2).getVisibility() == View.VISIBLE;
	}

	@Test
	public void textMessageShowsAndIsMarkedRead() throws Exception {
		open("Welcome to Secure Messenger");
		assertEquals("Welcome to Secure Messenger", ((TextView) detail.findViewById(R.id.titletext)).getText().toString());
		assertTrue(text(R.id.messagedetail_sent).startsWith("Sent: "));
		assertEquals("Sent by IT Support", text(R.id.messagedetail_by));
		assertTrue(text(R.id.messagedetail_respondby).startsWith("Respond "));
		// A message without forced media keeps the forced-media note hidden.
		assertEquals(View.GONE, view(R.id.messagedetail_forceMedia).getVisibility());
		// With no attachments, the read panel is shown at once.
		assertTrue(readPanelShown());

		view(R.id.submitbutton).performClick();
		// Both the server's record and the session's flag are awaited, because the mark-read call
		// runs off the main thread.
		waitFor(() -> server.hasRead(ANNA, 101));
		waitFor(() -> Session.getInstance().getCurrentMessage().isHasRead());
		// The list only shows the new read state after it is refreshed.
		list.refresh();
		ListView rows = list.getListView();
		assertEquals("Already Responded", ((TextView) rows.getAdapter().getView(4, null, rows)
				.findViewById(R.id.respondBy)).getText().toString());
	}

	@Test
	public void failedMarkReadIsShown() throws Exception {
		open("Welcome to Secure Messenger");
		// With the server stopped, the mark-read call fails, and the screen reports this in an
		// alert rather than crashing.
		server.stop();
		view(R.id.submitbutton).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Could not mark the message read", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void outsidePlayersOpenUnforcedMediaAndTheReadPanelWaitsForBoth() throws Exception {
		open("Town hall recording");
		// A message with attachments starts with the read panel hidden.
		assertEquals(View.GONE, view(R.id.linearLayout2).getVisibility());
		download(R.id.audioButton);
		assertTrue(AppUtilities.fileExists(AppUtilities.SESSION_STORE, "townhall.mp3"));
		view(R.id.audioButton).performClick();
		// Unforced media is handed to any outside player through an intent typed by MIME type, not
		// played in the app.
		assertEquals("audio/*", nextStarted(detail).getType());
		// After only one of the two attachments is opened, the panel stays hidden.
		assertFalse(readPanelShown());

		download(R.id.videoButton);
		view(R.id.videoButton).performClick();
		assertEquals("video/*", nextStarted(detail).getType());
		// Opening the second attachment is what reveals the panel.
		assertTrue(readPanelShown());
		view(R.id.submitbutton).performClick();
		waitFor(() -> server.hasRead(ANNA, 104));
	}

	@Test
	public void forcedAudioPlaysInTheBoundService() throws Exception {
		open("Safety briefing");
		assertEquals(View.VISIBLE, view(R.id.messagedetail_forceMedia).getVisibility());
		download(R.id.audioButton);
		// The binder must be registered before the click, so the screen's bind call connects to
		// this service instance.
		ServiceController<AudioService> system = bindAudioService();
		AudioService service = system.get();
		view(R.id.audioButton).performClick();
		// Idling delivers the posted toast and the service connection.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Starting audio", ShadowToast.getTextOfLatestToast());
		waitFor(() -> service.getMediaPlayer() != null && service.getMediaPlayer().isPlaying());
		waitFor(() -> text(R.id.totaltext).equals("00:03"));

		SeekBar seekbar = (SeekBar) view(R.id.seekbar);
		SeekBar.OnSeekBarChangeListener seek = shadowOf(seekbar).getOnSeekBarChangeListener();
		// Progress 50 with fromUser true, then stop tracking: the assertion below shows 50 maps to
		// 1500 ms, half of the 3000 ms file.
		seek.onProgressChanged(seekbar, 50, true);
		seek.onStopTrackingTouch(seekbar);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1500, service.getMediaPlayer().getCurrentPosition());

		// Play/pause toggles, so the second click below resumes playback.
		view(R.id.playpause).performClick();
		assertFalse(service.getMediaPlayer().isPlaying());
		view(R.id.playpause).performClick();
		view(R.id.stop).performClick();
		// The stop button asks first; the negative answer keeps playback running.
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(service.getMediaPlayer().isPlaying());

		// From 1500 ms, two more seconds reach the 3000 ms end. Playback completes, and the screen
		// unbinds, with the detail activity itself as the ServiceConnection.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(detail));
		// The document is not opened yet.
		assertFalse(readPanelShown());
		// Stopped and unbound, the service goes, and other audio may play again.
		system.destroy();
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		// The service registered itself as the audio focus listener, and on destroy it abandons
		// focus with that same listener.
		assertSame(service, shadowOf(audio).getLastAbandonedAudioFocusListener());
	}

	@Test
	public void forcedAudioThePlayerCannotTakeLeavesTheScreenWorking() throws Exception {
		open("Safety briefing");
		download(R.id.audioButton);
		// Registering an IOException for the briefing path makes the shadow player's setDataSource
		// throw for that file.
		ShadowMediaPlayer.addException(DataSource.toDataSource(
				AppUtilities.getFile(AppUtilities.SESSION_STORE, "briefing.mp3").getPath()), new IOException("Unsupported"));
		AudioService service = bindAudioService().get();
		view(R.id.audioButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Play/pause must still respond after the failed start and must leave the player not
		// playing.
		view(R.id.playpause).performClick();
		assertFalse(service.getMediaPlayer().isPlaying());
	}

	/** The system's part: creates the service and hands its binder to the screen's bind call. */
	private ServiceController<AudioService> bindAudioService() {
		// The url extra always points at briefing.mp3, so this helper only fits the "Safety
		// briefing" message.
		Intent bind = new Intent(detail, AudioService.class).putExtra("url",
				AppUtilities.getFile(AppUtilities.SESSION_STORE, "briefing.mp3").getPath());
		ServiceController<AudioService> system = Robolectric.buildService(AudioService.class, bind).create();
		// Maps the service's component name to its binder, so a later bindService for AudioService
		// connects to this instance.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(detail, AudioService.class), system.get().onBind(bind));
		return system;
	}

	@Test
	public void pdfOpensInAViewerOrTellsThereIsNone() throws Exception {
		open("Safety briefing");
		download(R.id.documentButton);
		view(R.id.documentButton).performClick();
		// With no activity resolving the view intent, the screen shows an alert and starts
		// nothing.
		assertEquals("No PDF Viewer present", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(nextStarted(detail));

		Intent viewPdf = new Intent(Intent.ACTION_VIEW);
		viewPdf.setDataAndType(Uri.parse("file:///" + AppUtilities.getFile(AppUtilities.SESSION_STORE, "policy.pdf").getPath()), "application/pdf");
		ResolveInfo viewer = new ResolveInfo();
		viewer.activityInfo = new ActivityInfo();
		viewer.activityInfo.packageName = "org.example.pdf";
		viewer.activityInfo.name = "Viewer";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(viewPdf, viewer);
		view(R.id.documentButton).performClick();
		assertEquals("application/pdf", nextStarted(detail).getType());
	}

	@Test
	public void forcedVideoPlaysInThePlayerWithoutLogoutAndCountsWhenFinished() throws Exception {
		open("Site tour");
		download(R.id.videoButton);
		view(R.id.videoButton).performClick();
		Intent play = nextStarted(detail);
		// Forced video goes to the in-app Player rather than an outside app.
		assertEquals(Player.class.getName(), play.getComponent().getClassName());

		// The detail screen is paused, as it would be while the Player covers it.
		detailScreen.pause();
		final List<Throwable> crashes = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.UncaughtExceptionHandler recorder = (thread, e) -> crashes.add(e);
		// The recorder lets the test check that the Player leaves crashes on other threads
		// reaching the default handler.
		Thread.setDefaultUncaughtExceptionHandler(recorder);
		ActivityController<Player> controller = Robolectric.buildActivity(Player.class, play).setup();
		Player player = controller.get();
		TappableSurfaceView surface = (TappableSurfaceView) player.findViewById(R.id.surface);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
		// Calling surfaceCreated on every registered callback does what the system would do when
		// the surface appears.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		shadowOf(Looper.getMainLooper()).idle();
		View panel = player.findViewById(R.id.bottom_panel);
		// A down and an up 10 ms apart at the same point form a tap, which leaves the bottom panel
		// invisible.
		surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		surface.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
		assertEquals(View.INVISIBLE, panel.getVisibility());
		assertTrue(lastPlayer.isPlaying());
		// Back from the background, the surface is made again and the video goes on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(lastPlayer.isPlaying());
		// One second passed while playing, so the position must be at least 1000 ms.
		assertTrue(lastPlayer.getCurrentPosition() >= 1000);
		// A crash on another thread still goes on as a crash.
		Thread worker = new Thread(() -> { throw new IllegalStateException("worker"); });
		worker.start();
		worker.join();
		// Exactly one recorded crash shows the worker's exception still reached the recorder while
		// the Player was open.
		assertEquals(1, crashes.size());
		// The background task logs out when the app is left, as SessionTest shows, but it must not
		// while the Player is showing.
		runTimerTask(AppUtilities.class, "backgroundTask");
		assertTrue(Session.getInstance().isAuthenticated());
		player.findViewById(R.id.pause).performClick();
		assertFalse(lastPlayer.isPlaying());
		player.findViewById(R.id.pause).performClick();
		assertTrue(lastPlayer.isPlaying());

		player.findViewById(R.id.stop).performClick();
		assertEquals("The video has not finished. Stop it anyway?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Declining the stop keeps the video going, so the message is not yet counted and the
		// panel stays hidden.
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(readPanelShown());

		// From at least 1000 ms, four more seconds pass the 3000 ms end, so the video completes
		// and the Player finishes itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertTrue(player.isFinishing());
		controller.pause().stop().destroy();
		// After the Player is destroyed, the default handler is still the recorder. It is then put
		// back so later tests see the original.
		assertSame(recorder, Thread.getDefaultUncaughtExceptionHandler());
		Thread.setDefaultUncaughtExceptionHandler(before);
		detailScreen.resume();
		// Resuming the detail screen after a finished video shows the read panel.
		assertTrue(readPanelShown());
		view(R.id.submitbutton).performClick();
		waitFor(() -> server.hasRead(ANNA, 103));
	}

	@Test
	public void backStopsADownloadAndLeavesNoFile() throws Exception {
		open("Safety briefing");
		final List<Runnable> queued = new ArrayList<Runnable>();
		// The download task is queued instead of run, so the back press happens before it starts.
		ShadowPausedAsyncTask.overrideExecutor(queued::add);
		try {
			view(R.id.audioButton).performClick();
			detail.onBackPressed();
			// Running the queued task only now shows that the back press cancelled it.
			queued.get(0).run();
		} finally {
			// Resetting in finally puts the normal executor back even if a step above fails.
			ShadowPausedAsyncTask.reset();
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
		// A cancelled download reports failure and leaves no file behind.
		assertFalse(AppUtilities.fileExists(AppUtilities.SESSION_STORE, "briefing.mp3"));
	}
}
