/*
 * A stand-in for libmbui, the app's native UI core, which is not part of this tree.
 *
 * It exports every native method the Java side declares and does no core's work: it draws
 * nothing and answers the plainest value. Its alone core is a plain state: startAlone starts one
 * when none runs (true) and answers false while one runs; running tells it; stopAlone ends it.
 * Each call appends one readable line to the file named by MBUI_STANDIN_LOG (stderr when unset),
 * so a run shows what the app told the core. AdbCore.send answers each message's id with an
 * error through AdbCore.says, so the callers' error paths run.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* Appends to out what a Java string or byte array holds, escaped so the line stays one line;
   bytes that are not text are written as hex. */
static void put_text(FILE *out, const unsigned char *s, size_t n) {
	int text = 1;
	for (size_t i = 0; i < n; i++) if (s[i] < 0x20 && s[i] != '\n' && s[i] != '\t' && s[i] != '\r') text = 0;
	if (!text) {
		fputs("hex:", out);
		for (size_t i = 0; i < n; i++) fprintf(out, "%02x", s[i]);
		return;
	}
	for (size_t i = 0; i < n; i++) {
		if (s[i] == '\n') fputs("\\n", out);
		else if (s[i] == '\r') fputs("\\r", out);
		else if (s[i] == '\t') fputs("\\t", out);
		else fputc(s[i], out);
	}
}

/* One line: the call's name, then each argument as fmt says: i int, l long, f double, z boolean,
   s String, b byte[]. */
static void say(JNIEnv *env, const char *name, const char *fmt, ...) {
	va_list args;
	va_start(args, fmt);
	pthread_mutex_lock(&lock);
	const char *path = getenv("MBUI_STANDIN_LOG");
	FILE *out = path && *path ? fopen(path, "a") : stderr;
	if (!out) out = stderr;
	fputs(name, out);
	for (const char *f = fmt; *f; f++) {
		fputc(' ', out);
		switch (*f) {
		case 'i': fprintf(out, "%d", va_arg(args, int)); break;
		case 'l': fprintf(out, "%lld", (long long) va_arg(args, jlong)); break;
		case 'f': fprintf(out, "%g", va_arg(args, double)); break;
		case 'z': fputs(va_arg(args, int) ? "true" : "false", out); break;
		case 's': {
			jstring s = va_arg(args, jstring);
			if (!s) { fputs("null", out); break; }
			const char *c = (*env)->GetStringUTFChars(env, s, NULL);
			put_text(out, (const unsigned char *) c, strlen(c));
			(*env)->ReleaseStringUTFChars(env, s, c);
			break;
		}
		case 'b': {
			jbyteArray b = va_arg(args, jbyteArray);
			if (!b) { fputs("null", out); break; }
			jsize n = (*env)->GetArrayLength(env, b);
			jbyte *c = (*env)->GetByteArrayElements(env, b, NULL);
			put_text(out, (const unsigned char *) c, n);
			(*env)->ReleaseByteArrayElements(env, b, c, JNI_ABORT);
			break;
		}
		}
	}
	fputc('\n', out);
	if (out != stderr) fclose(out); else fflush(out);
	pthread_mutex_unlock(&lock);
	va_end(args);
}

#define FN(cls, name) Java_dev_gallanor_##cls##_##name

/* Native */
JNIEXPORT void JNICALL FN(Native, start)(JNIEnv *e, jclass c) { say(e, "start", ""); }
JNIEXPORT void JNICALL FN(Native, twoThreads)(JNIEnv *e, jclass c) { say(e, "twoThreads", ""); }
JNIEXPORT void JNICALL FN(Native, draw)(JNIEnv *e, jclass c) { say(e, "draw", ""); }
JNIEXPORT void JNICALL FN(Native, glSync)(JNIEnv *e, jclass c) { say(e, "glSync", ""); }
JNIEXPORT void JNICALL FN(Native, pointer)(JNIEnv *e, jclass c, jint id, jfloat x, jfloat y, jdouble t) {
	say(e, "pointer", "ifff", id, (double) x, (double) y, t);
}
/* The times of the touches since the last frame built, which latencyTimes hands on. */
static jlong touched[64];
static int touches;
static jlong frames;

JNIEXPORT void JNICALL FN(Native, touch)(JNIEnv *e, jclass c, jint kind, jint id, jfloat x, jfloat y, jdouble t) {
	say(e, "touch", "iifff", kind, id, (double) x, (double) y, t);
	pthread_mutex_lock(&lock);
	if (touches < 64) touched[touches++] = (jlong) t;
	pthread_mutex_unlock(&lock);
}
JNIEXPORT void JNICALL FN(Native, resize)(JNIEnv *e, jclass c, jint w, jint h) { say(e, "resize", "ii", w, h); }
JNIEXPORT jboolean JNICALL FN(Native, frame)(JNIEnv *e, jclass c, jfloat w, jfloat h, jfloat density, jdouble now, jdouble late) {
	say(e, "frame", "fffff", (double) w, (double) h, (double) density, now, late);
	return JNI_FALSE;
}
/* A frame answers the touches that came before it: 0 when none did. */
JNIEXPORT jlong JNICALL FN(Native, latencyFrame)(JNIEnv *e, jclass c) {
	pthread_mutex_lock(&lock);
	jlong frame = touches ? ++frames : 0;
	pthread_mutex_unlock(&lock);
	return frame;
}
JNIEXPORT jint JNICALL FN(Native, latencyTimes)(JNIEnv *e, jclass c, jlong frame, jlongArray times) {
	pthread_mutex_lock(&lock);
	jint n = touches < (*e)->GetArrayLength(e, times) ? touches : (*e)->GetArrayLength(e, times);
	(*e)->SetLongArrayRegion(e, times, 0, n, touched);
	touches = 0;
	pthread_mutex_unlock(&lock);
	say(e, "latencyTimes", "li", frame, n);
	return n;
}
JNIEXPORT void JNICALL FN(Native, key)(JNIEnv *e, jclass c, jint key, jint mods) { say(e, "key", "ii", key, mods); }
JNIEXPORT void JNICALL FN(Native, text)(JNIEnv *e, jclass c, jint kind, jstring s, jint a, jint b) {
	say(e, "text", "isii", kind, s, a, b);
}
JNIEXPORT jboolean JNICALL FN(Native, snapshot)(JNIEnv *e, jclass c, jstring path) {
	say(e, "snapshot", "s", path);
	return JNI_FALSE;
}
JNIEXPORT void JNICALL FN(Native, postBytes)(JNIEnv *e, jclass c, jstring name, jbyteArray bytes) {
	say(e, "post", "sb", name, bytes);
}
JNIEXPORT void JNICALL FN(Native, posted)(JNIEnv *e, jclass c) { say(e, "posted", ""); }
/* A surface after the first is a new GL context: what the core had uploaded must come again. */
static int surfaces;
JNIEXPORT jboolean JNICALL FN(Native, surfaceCreated)(JNIEnv *e, jclass c) {
	say(e, "surfaceCreated", "");
	return surfaces++ > 0;
}
/* Each frame built, empty as it is, is published and taken. */
JNIEXPORT jboolean JNICALL FN(Native, publish)(JNIEnv *e, jclass c) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL FN(Native, take)(JNIEnv *e, jclass c, jboolean more) { return JNI_TRUE; }
JNIEXPORT void JNICALL FN(Native, imageTold)(JNIEnv *e, jclass c, jint page, jboolean more, jint left, jint width, jint row, jint y) {
	say(e, "imageTold", "iziiii", page, more, left, width, row, y);
}
JNIEXPORT void JNICALL FN(Native, imagesUntold)(JNIEnv *e, jclass c) { say(e, "imagesUntold", ""); }
JNIEXPORT void JNICALL FN(Native, imageGone)(JNIEnv *e, jclass c, jint page) { say(e, "imageGone", "i", page); }
JNIEXPORT jboolean JNICALL FN(Native, imageDone)(JNIEnv *e, jclass c, jint page, jint width) {
	say(e, "imageDone", "ii", page, width);
	return JNI_TRUE;
}
JNIEXPORT void JNICALL FN(Native, redraw)(JNIEnv *e, jclass c) {}
JNIEXPORT void JNICALL FN(Native, ownClock)(JNIEnv *e, jclass c) { say(e, "ownClock", ""); }
JNIEXPORT void JNICALL FN(Native, back)(JNIEnv *e, jclass c, jint phase, jfloat x, jfloat y, jint edge) {
	say(e, "back", "iffi", phase, (double) x, (double) y, edge);
}
JNIEXPORT jint JNICALL FN(Native, colourAtlasTexture)(JNIEnv *e, jclass c) { return 0; }
JNIEXPORT void JNICALL FN(Native, appState)(JNIEnv *e, jclass c, jint state) { say(e, "appState", "i", state); }
JNIEXPORT void JNICALL FN(Native, dropPending)(JNIEnv *e, jclass c) {}
JNIEXPORT void JNICALL FN(Native, overOther)(JNIEnv *e, jclass c, jboolean over) { say(e, "overOther", "z", over); }
JNIEXPORT void JNICALL FN(Native, thermal)(JNIEnv *e, jclass c, jboolean hot) { say(e, "thermal", "z", hot); }
JNIEXPORT void JNICALL FN(Native, webAuthBack)(JNIEnv *e, jclass c, jstring start, jstring end) {
	say(e, "webAuthBack", "ss", start, end);
}
JNIEXPORT void JNICALL FN(Native, outside)(JNIEnv *e, jclass c, jint kind, jint ticket, jint token) {
	say(e, "outside", "iii", kind, ticket, token);
}
JNIEXPORT jint JNICALL FN(Native, atlasTexture)(JNIEnv *e, jclass c) { return 0; }
JNIEXPORT jint JNICALL FN(Native, awaiting)(JNIEnv *e, jclass c) { return 0; }

/* CoreHost: the alone core is only a flag; its messages get AdbCore.send's error answers */
static int alone;

JNIEXPORT void JNICALL FN(CoreHost, complete)(JNIEnv *e, jclass c, jlong handle, jlong call, jstring json, jstring text, jbyteArray body) {
	say(e, "complete", "llssb", handle, call, json, text, body);
}
JNIEXPORT jboolean JNICALL FN(CoreHost, running)(JNIEnv *e, jclass c) {
	pthread_mutex_lock(&lock);
	int up = alone;
	pthread_mutex_unlock(&lock);
	return up ? JNI_TRUE : JNI_FALSE;
}
JNIEXPORT jboolean JNICALL FN(CoreHost, startAlone)(JNIEnv *e, jclass c, jstring cloud, jboolean beta) {
	say(e, "startAlone", "sz", cloud, beta);
	pthread_mutex_lock(&lock);
	int started = !alone;
	alone = 1;
	pthread_mutex_unlock(&lock);
	return started ? JNI_TRUE : JNI_FALSE;
}
JNIEXPORT void JNICALL FN(CoreHost, stopAlone)(JNIEnv *e, jclass c) {
	say(e, "stopAlone", "");
	pthread_mutex_lock(&lock);
	alone = 0;
	pthread_mutex_unlock(&lock);
}

/* AdbCore: no relay; each message's id is answered with an error */
JNIEXPORT void JNICALL FN(AdbCore, send)(JNIEnv *e, jclass c, jstring text) {
	say(e, "send", "s", text);
	if (!text) return;
	const char *t = (*e)->GetStringUTFChars(e, text, NULL);
	const char *id = strstr(t, "\"id\":");
	long long n = id ? atoll(id + 5) : -1;
	(*e)->ReleaseStringUTFChars(e, text, t);
	if (!id) return;
	char head[200];
	int len = snprintf(head, sizeof head,
		"{\"id\":%lld,\"error\":{\"message\":\"no relay: the core is a stand-in\",\"code\":\"unavailable\"}}", n);
	jbyteArray bytes = (*e)->NewByteArray(e, len);
	(*e)->SetByteArrayRegion(e, bytes, 0, len, (const jbyte *) head);
	jmethodID says = (*e)->GetStaticMethodID(e, c, "says", "([B[B)V");
	if (says) (*e)->CallStaticVoidMethod(e, c, says, bytes, NULL);
}

/* NativeViews, StreamLayer, MBView */
JNIEXPORT void JNICALL FN(NativeViews, part)(JNIEnv *e, jclass c, jint id, jfloat top, jfloat height) {
	say(e, "part", "iff", id, (double) top, (double) height);
}
JNIEXPORT void JNICALL FN(NativeViews, texture)(JNIEnv *e, jclass c, jint id, jint texture) {
	say(e, "texture", "ii", id, texture);
}
JNIEXPORT void JNICALL FN(StreamLayer, under)(JNIEnv *e, jclass c, jint id, jboolean under) {
	say(e, "under", "iz", id, under);
}
JNIEXPORT void JNICALL FN(MBView, glDrawn)(JNIEnv *e, jclass c, jdouble ms, jint dropped) {}

/* CoreProfile: no core to sample; the profile is empty, in the shape of a .cpuprofile */
JNIEXPORT void JNICALL FN(CoreProfile, sample)(JNIEnv *e, jclass c, jint seconds, jstring path) {
	say(e, "sample", "is", seconds, path);
	const char *p = (*e)->GetStringUTFChars(e, path, NULL);
	FILE *out = fopen(p, "w");
	(*e)->ReleaseStringUTFChars(e, path, p);
	if (!out) return;
	fputs("{\"stackFrames\":{},\"samples\":[]}", out);
	fclose(out);
}
JNIEXPORT jstring JNICALL FN(CoreProfile, shellStats)(JNIEnv *e, jclass c) {
	return (*e)->NewStringUTF(e, "{\"calls\":{}}");
}
