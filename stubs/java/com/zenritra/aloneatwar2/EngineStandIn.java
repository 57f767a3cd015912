package com.zenritra.aloneatwar2;

/**
 * Control of the engine stand-in (stubs/engine/moob.c), for the start and the tests: fills the
 * queues that the renderer polls each frame and reads what the Java layer handed on.
 */
public class EngineStandIn {
	static {
		System.loadLibrary("moob");
	}

	public static final int STOP_SOUND = 0;
	public static final int PLAY_SOUND = 1;
	public static final int PLAY_SOUND_LOOP = 2;
	public static final int SCORE = 3;
	public static final int ACHIEVEMENT = 4;
	public static final int VOID_CALL = 5;

	public static native void push(int queue, int value);

	public static native void setBack(boolean answer);

	/** Every recorded call, a line each. */
	public static native String records();

	/** Empties queues and records; nativeBack answers true. */
	public static native void reset();
}
