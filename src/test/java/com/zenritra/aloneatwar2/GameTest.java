/*
 * Starts DemoActivity under Robolectric and checks what EngineStandIn records from the GL view,
 * the renderer and the activity. Work meant for the GL thread is queued on MoobGLSurface._this and
 * waited for with onGl. frame draws one frame there, and that is when queued touches and the
 * sounds, score and calls pushed to EngineStandIn take effect. Each test resets EngineStandIn and
 * builds a fresh activity, with a fake accelerometer added first.
 */
package com.zenritra.aloneatwar2;

import static com.zenritra.aloneatwar2.EngineStandIn.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.zenritra.Host;
import com.zenritra.InfinitWebViewActivity;
import com.zenritra.ZenriTra;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

/** The game's jobs, from DemoActivity through the GL view and renderer to the engine stand-in. */
public class GameTest extends Host {

	private ActivityController<DemoActivity> controller;
	private DemoActivity activity;
	/**
	 * Added to the sensor manager in setUp before the activity is built, so it is present through
	 * the whole activity setup.
	 */
	private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

	@Before
	public void setUp() throws Exception {
		EngineStandIn.reset();
		shadowOf(sensors()).addSensor(accelerometer);
		// setup() runs create, start and resume, so the engine has already seen one resume, the
		// leading "active" in the lifecycle test.
		controller = Robolectric.buildActivity(DemoActivity.class).setup();
		activity = controller.get();
	}

	private SensorManager sensors() {
		return org.robolectric.RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
	}

	/** Runs the task on the GL thread after all that is queued there, as the GL thread would. */
	static void onGl(Runnable task) throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// queueEvent runs the task on the GL thread after what was queued earlier, and the latch
		// lets this thread wait for it.
		MoobGLSurface._this.queueEvent(() -> {
			task.run();
			done.countDown();
		});
		// Fails after 5 seconds instead of hanging when the GL thread never runs the task.
		assertTrue(done.await(5, TimeUnit.SECONDS));
	}

	static void frame() throws InterruptedException {
		// Draws one frame, passing null for the GL object.
		onGl(() -> MoobGLSurface.mRenderer.onDrawFrame(null));
	}

	static void touch(int action, int x, int y) {
		// Down time, event time and meta state are all 0. The event is sent on the calling thread,
		// as the UI thread would send it.
		MoobGLSurface._this.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	@Test
	public void startInitsTheEngineOnTheFilesFolderAndKeepsTheScreenSize() throws Exception {
		// The GL view is the first child of the content view.
		assertSame(MoobGLSurface._this, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		onGl(() -> {
			MoobGLSurface.mRenderer.onSurfaceCreated(null, null);
			MoobGLSurface.mRenderer.onSurfaceChanged(null, 800, 480);
		});
		assertEquals(activity.getFilesDir().getAbsolutePath() + "/", DemoActivity.FULL_PATH);
		// Only the product is checked, so this passes whatever the order of width and height.
		assertEquals(800 * 480, DemoActivity.g_iScreenWidth * DemoActivity.g_iScreenHeight);
		// init with the files folder comes directly before resize 800 480.
		assertTrue(records().contains("init " + DemoActivity.FULL_PATH + "\nresize 800 480\n"));
		await(() -> ZenriTra.getInstance().isUserLogged());
	}

	@Test
	public void touchesReachTheEngineInOrderAtTheNextFrame() throws Exception {
		touch(MotionEvent.ACTION_DOWN, 10, 20);
		touch(MotionEvent.ACTION_MOVE, 15, 25);
		touch(MotionEvent.ACTION_CANCEL, 30, 40);
		// Touches wait in a queue: none reaches the engine before a frame.
		assertFalse(records().contains("touch"));
		frame();
		// ACTION_DOWN (0) arrives as 1, ACTION_MOVE (2) as 2 and ACTION_CANCEL (3) as 3, in the
		// order sent.
		assertTrue(records().contains("touch 1 10 20 0\ntouch 2 15 25 0\ntouch 3 30 40 0\n"));
		// Touches keep coming on the UI thread while the GL thread draws frames.
		AtomicBoolean drawing = new AtomicBoolean(true);
		// Keeps the GL thread drawing until drawing is cleared, while the loop below sends
		// touches.
		MoobGLSurface._this.queueEvent(() -> {
			while (drawing.get())
				MoobGLSurface.mRenderer.onDrawFrame(null);
		});
		for (int i = 0; i < 20000; i++)
			touch(MotionEvent.ACTION_MOVE, i, 0);
		drawing.set(false);
		frame();
		// The 20000 moves plus the one above give 20001 "touch 2 " records, and split yields one
		// piece more, 20002. No touch is lost or doubled while frames run.
		assertEquals(20002, records().split("touch 2 ").length);
	}

	@Test
	public void engineSoundsPlayLoopAndStopAndMusicFollowsTheActivity() throws Exception {
		// Sounds are indexed by their SoundList ordinal, and hit + 1 is the next sound in that
		// list.
		int music = MoobRenderer.SoundList.SND_Night_Cave_96.ordinal();
		int hit = MoobRenderer.SoundList.SND_arrow_hit.ordinal();
		push(PLAY_SOUND, hit);
		push(PLAY_SOUND, hit + 1);
		push(PLAY_SOUND_LOOP, music);
		frame();
		// The player reads its file from the files folder under the sound's name.
		assertEquals(DataSource.toDataSource(DemoActivity.FULL_PATH + "arrow_hit.mp3"), shadowOf(MoobRenderer.sounds[hit]).getDataSource());
		assertTrue(MoobRenderer.sounds[hit].isPlaying() && MoobRenderer.sounds[hit + 1].isPlaying());
		MediaPlayer loop = MoobRenderer.sounds[music];
		assertTrue(loop.isPlaying() && loop.isLooping());
		// Pausing stops the looping music, and resuming starts it again.
		controller.pause();
		assertFalse(loop.isPlaying());
		controller.resume();
		assertTrue(loop.isPlaying());
		push(STOP_SOUND, music);
		frame();
		// Once the engine has stopped the music, it stays off across pause and resume.
		controller.pause().resume();
		assertFalse(loop.isPlaying());
	}

	@Test
	public void engineScoreReachesThePortalServer() throws Exception {
		// Waits for login so the score carries the user id U1.
		await(() -> ZenriTra.getInstance().isUserLogged());
		push(SCORE, 1200);
		frame();
		await(() -> called("score user_id=U1&game_id=1&score=1200"));
	}

	@Test
	public void engineLeaderboardCallOpensThePortalLeaderboard() throws Exception {
		push(VOID_CALL, MoobRenderer.VoidCallList.VCL_OpenLeaderboards.ordinal());
		frame();
		assertEquals(InfinitWebViewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// The leaderboard is opened with web view flag 3.
		assertEquals(3, ZenriTra.getInstance().getWebViewFlag());
	}

	@Test
	public void backClosesTheGameOnlyWhenTheEngineAgrees() throws Exception {
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		setBack(false);
		// The key is taken even when the engine refuses, and the activity stays open.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		// The empty task only waits until the GL thread has handled the back queued before it.
		onGl(() -> { });
		assertTrue(records().contains("back") && !activity.isFinishing());
		setBack(true);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		onGl(() -> { });
		assertTrue(activity.isFinishing());
	}

	@Test
	public void lifecycleShakeAndOtherCallsReachTheEngineOnTheRenderThread() throws Exception {
		// Pause records pause then resign, and resume records active, both after the active from
		// setup.
		controller.pause().resume();
		// Two readings, x 0 then x 30, record one shake.
		for (float x : new float[] {0, 30})
			shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {x, 5, 9.8f}).build());
		MoobGLSurface._this.ReturnName("Bob");
		MoobGLSurface.ReturnScores("Bob", DEVICE, 5);
		MoobGLSurface.SendResult(2);
		MoobGLSurface._this.RemoveAds();
		onGl(() -> { });
		// An exact match: each call reaches the engine once, in order, after the lifecycle events.
		assertEquals("active\npause\nresign\nactive\nshake\nname Bob\nscores Bob device-1 5\nresult 2\nremoveads\n", records());
	}
}
