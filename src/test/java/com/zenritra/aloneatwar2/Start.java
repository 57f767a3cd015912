package com.zenritra.aloneatwar2;

import static com.zenritra.aloneatwar2.EngineStandIn.*;

import android.media.MediaPlayer;
import android.view.MotionEvent;

import com.zenritra.Host;
import com.zenritra.ZenriTra;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the game in Robolectric (mvn -B test -Dtest=Start): the portal server stand-in, the
 * launcher activity, the GL thread's part (surface, a few frames with a touch and the engine's
 * sound and score requests), then prints what the engine received and what the program did.
 */
public class Start extends Host {

	@Test
	public void run() throws Exception {
		EngineStandIn.reset();
		ActivityController<DemoActivity> controller = Robolectric.buildActivity(DemoActivity.class).setup();
		MoobRenderer renderer = MoobGLSurface.mRenderer;
		GameTest.onGl(() -> {
			renderer.onSurfaceCreated(null, null);
			renderer.onSurfaceChanged(null, 1280, 720);
		});
		push(PLAY_SOUND_LOOP, MoobRenderer.SoundList.SND_Night_Cave_96.ordinal());
		push(PLAY_SOUND, MoobRenderer.SoundList.SND_player_shoot.ordinal());
		push(SCORE, 4200);
		GameTest.touch(MotionEvent.ACTION_DOWN, 640, 360);
		GameTest.touch(MotionEvent.ACTION_UP, 640, 360);
		for (int i = 0; i < 3; i++)
			GameTest.frame();
		await(() -> ZenriTra.getInstance().isUserLogged() && called("score"));

		System.out.println("== Engine stand-in received:\n" + records() + "== Screen " + DemoActivity.g_iScreenWidth + "x" + DemoActivity.g_iScreenHeight);
		for (MediaPlayer sound : MoobRenderer.sounds)
			if (sound != null)
				System.out.println("== Sound playing: " + sound.isPlaying() + ", looping: " + sound.isLooping());
		System.out.println("== Logged in as " + ZenriTra.getInstance().getUserName() + "\n== Portal server received:\n" + String.join("\n", server.calls));
		controller.pause().stop().destroy();
	}
}
