/*
 * Stand-in for the game's native engine (libmoob), which is not part of this project: it draws
 * nothing and plays no game. It implements the natives that MoobRenderer and MoobGLSurface call:
 * each poll of the renderer answers from a first-in-first-out queue (0 when empty), nativeBack
 * answers what was set (true by default), and every other call is recorded as a line of text.
 * EngineStandIn (stubs/java) fills the queues and reads the records.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define QUEUES 6
#define QUEUE_SIZE 256

static int queue[QUEUES][QUEUE_SIZE];
static int head[QUEUES], tail[QUEUES];
static char *records;
static size_t records_len;
static jboolean back_answer = JNI_TRUE;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void record(const char *format, ...)
{
	char line[1024];
	va_list args;
	va_start(args, format);
	int n = vsnprintf(line, sizeof line - 1, format, args);
	va_end(args);
	if (n > (int) sizeof line - 2) n = sizeof line - 2;
	line[n++] = '\n';
	pthread_mutex_lock(&lock);
	records = realloc(records, records_len + n + 1);
	memcpy(records + records_len, line, n);
	records_len += n;
	records[records_len] = 0;
	pthread_mutex_unlock(&lock);
}

static jint poll_queue(int q)
{
	jint value = 0;
	pthread_mutex_lock(&lock);
	if (head[q] != tail[q]) {
		value = queue[q][head[q]];
		head[q] = (head[q] + 1) % QUEUE_SIZE;
	}
	pthread_mutex_unlock(&lock);
	return value;
}

static void record_string(JNIEnv *env, const char *name, jstring text)
{
	const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
	record("%s %s", name, chars);
	(*env)->ReleaseStringUTFChars(env, text, chars);
}

#define RENDERER(name) Java_com_zenritra_aloneatwar2_MoobRenderer_##name
#define SURFACE(name) Java_com_zenritra_aloneatwar2_MoobGLSurface_##name
#define CONTROL(name) Java_com_zenritra_aloneatwar2_EngineStandIn_##name
#define POLL(name, q) JNIEXPORT jint JNICALL RENDERER(name)(JNIEnv *env, jclass c) { return poll_queue(q); }
#define RECORD(name, text) JNIEXPORT void JNICALL SURFACE(name)(JNIEnv *env, jclass c) { record(text); }

POLL(nativeStopSound, 0)
POLL(nativePlaySound, 1)
POLL(nativePlaySoundLoop, 2)
POLL(nativeScoreL1, 3)
POLL(nativeAchivments, 4)
POLL(nativeVoidCall, 5)
RECORD(nativePause, "pause")
RECORD(nativeWillResignActive, "resign")
RECORD(nativeDidBecomeActive, "active")
RECORD(nativeShake, "shake")
RECORD(nativeRemoveAds, "removeads")

JNIEXPORT void JNICALL RENDERER(nativeInit)(JNIEnv *env, jclass c, jstring path) { record_string(env, "init", path); }
JNIEXPORT void JNICALL RENDERER(nativeResize)(JNIEnv *env, jclass c, jint w, jint h) { record("resize %d %d", w, h); }
JNIEXPORT void JNICALL RENDERER(nativeRender)(JNIEnv *env, jclass c) { }
JNIEXPORT void JNICALL RENDERER(nativeTouch)(JNIEnv *env, jclass c, jint action, jint x, jint y, jint id) { record("touch %d %d %d %d", action, x, y, id); }
JNIEXPORT jboolean JNICALL SURFACE(nativeBack)(JNIEnv *env, jclass c) { record("back"); return back_answer; }
JNIEXPORT void JNICALL SURFACE(nativeReturnName)(JNIEnv *env, jclass c, jstring name) { record_string(env, "name", name); }
JNIEXPORT void JNICALL SURFACE(nativeSendResult)(JNIEnv *env, jclass c, jint result) { record("result %d", result); }
JNIEXPORT void JNICALL SURFACE(nativeReturnScores)(JNIEnv *env, jclass c, jstring name, jstring device, jint score)
{
	const char *n = (*env)->GetStringUTFChars(env, name, NULL), *d = (*env)->GetStringUTFChars(env, device, NULL);
	record("scores %s %s %d", n, d, score);
	(*env)->ReleaseStringUTFChars(env, name, n);
	(*env)->ReleaseStringUTFChars(env, device, d);
}

JNIEXPORT void JNICALL CONTROL(push)(JNIEnv *env, jclass c, jint q, jint value)
{
	pthread_mutex_lock(&lock);
	queue[q][tail[q]] = value;
	tail[q] = (tail[q] + 1) % QUEUE_SIZE;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL CONTROL(setBack)(JNIEnv *env, jclass c, jboolean answer) { back_answer = answer; }

JNIEXPORT jstring JNICALL CONTROL(records)(JNIEnv *env, jclass c)
{
	pthread_mutex_lock(&lock);
	jstring text = (*env)->NewStringUTF(env, records ? records : "");
	pthread_mutex_unlock(&lock);
	return text;
}

JNIEXPORT void JNICALL CONTROL(reset)(JNIEnv *env, jclass c)
{
	pthread_mutex_lock(&lock);
	memset(head, 0, sizeof head);
	memset(tail, 0, sizeof tail);
	records_len = 0;
	if (records) records[0] = 0;
	back_answer = JNI_TRUE;
	pthread_mutex_unlock(&lock);
}
