/*
 * Stand-in for libmain, the game's native engine, which is not rebuilt here.
 * It implements every native method that MainActivity declares and does no game work: each call
 * logs its name and arguments through android.util.Log.i under the tag "engine", so that runs and
 * tests see what reached the engine. getLanguageSetting answers the index of the device language
 * in the order of MainActivity.strAppExitWhich.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

#define FN(name) JNICALL Java_com_miveza_kof2012a_MainActivity_##name

typedef struct { char text[8192]; size_t len; } Line;

static void add(Line *l, const char *fmt, ...) {
    va_list ap;
    int n;
    if (l->len >= sizeof l->text) return;
    va_start(ap, fmt);
    n = vsnprintf(l->text + l->len, sizeof l->text - l->len, fmt, ap);
    va_end(ap);
    if (n > 0) l->len += (size_t)n;
}

static void addString(JNIEnv *env, Line *l, jstring s) {
    const char *c;
    if (s == NULL) { add(l, "null"); return; }
    c = (*env)->GetStringUTFChars(env, s, NULL);
    add(l, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static void addStrings(JNIEnv *env, Line *l, jobjectArray a) {
    jsize i, n;
    if (a == NULL) { add(l, "null"); return; }
    n = (*env)->GetArrayLength(env, a);
    add(l, "[");
    for (i = 0; i < n; i++) {
        jstring s = (jstring)(*env)->GetObjectArrayElement(env, a, i);
        add(l, i ? ", " : "");
        addString(env, l, s);
        (*env)->DeleteLocalRef(env, s);
    }
    add(l, "]");
}

static void addInts(JNIEnv *env, Line *l, jintArray a) {
    jsize i, n;
    jint *v;
    if (a == NULL) { add(l, "null"); return; }
    n = (*env)->GetArrayLength(env, a);
    v = (*env)->GetIntArrayElements(env, a, NULL);
    add(l, "[");
    for (i = 0; i < n; i++) add(l, i ? ", %d" : "%d", (int)v[i]);
    add(l, "]");
    (*env)->ReleaseIntArrayElements(env, a, v, JNI_ABORT);
}

static void addFloats(JNIEnv *env, Line *l, jfloatArray a) {
    jsize i, n;
    jfloat *v;
    if (a == NULL) { add(l, "null"); return; }
    n = (*env)->GetArrayLength(env, a);
    v = (*env)->GetFloatArrayElements(env, a, NULL);
    add(l, "[");
    for (i = 0; i < n; i++) add(l, i ? ", %.2f" : "%.2f", (double)v[i]);
    add(l, "]");
    (*env)->ReleaseFloatArrayElements(env, a, v, JNI_ABORT);
}

/* A byte array is written as its length and its first 16 bytes in hex. */
static void addBytes(JNIEnv *env, Line *l, jbyteArray a) {
    jsize i, n;
    jbyte head[16];
    if (a == NULL) { add(l, "null"); return; }
    n = (*env)->GetArrayLength(env, a);
    (*env)->GetByteArrayRegion(env, a, 0, n < 16 ? n : 16, head);
    add(l, "%d bytes ", (int)n);
    for (i = 0; i < n && i < 16; i++) add(l, "%02x", (unsigned char)head[i]);
}

static void emit(JNIEnv *env, Line *l) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "engine");
    jstring msg = (*env)->NewStringUTF(env, l->text);
    (*env)->CallStaticIntMethod(env, log, info, tag, msg);
    (*env)->DeleteLocalRef(env, msg);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

/* Logs a call that has no arguments, or only numbers. */
static void logCall(JNIEnv *env, const char *fmt, ...) {
    Line l = { "", 0 };
    va_list ap;
    va_start(ap, fmt);
    l.len = (size_t)vsnprintf(l.text, sizeof l.text, fmt, ap);
    va_end(ap);
    emit(env, &l);
}

JNIEXPORT void FN(ApplicationInit)(JNIEnv *env, jclass c, jobject assets, jstring gameID, jstring obbDirPath, jstring obbFileName) {
    Line l = { "", 0 };
    add(&l, "ApplicationInit(%s, ", assets == NULL ? "null" : "assets");
    addString(env, &l, gameID);
    add(&l, ", ");
    addString(env, &l, obbDirPath);
    add(&l, ", ");
    addString(env, &l, obbFileName);
    add(&l, ")");
    emit(env, &l);
}

JNIEXPORT void FN(ApplicationDestroy)(JNIEnv *env, jclass c) { logCall(env, "ApplicationDestroy()"); }

JNIEXPORT void FN(init)(JNIEnv *env, jclass c, jint x, jint y, jint w, jint h, jfloat scaleX, jfloat scaleY) {
    logCall(env, "init(%d, %d, %d, %d, %.2f, %.2f)", (int)x, (int)y, (int)w, (int)h, (double)scaleX, (double)scaleY);
}

JNIEXPORT void FN(step)(JNIEnv *env, jclass c) { logCall(env, "step()"); }
JNIEXPORT void FN(sound)(JNIEnv *env, jclass c) { logCall(env, "sound()"); }

JNIEXPORT void FN(onTouchEvent)(JNIEnv *env, jclass c, jintArray id, jfloatArray xy) {
    Line l = { "", 0 };
    add(&l, "onTouchEvent(");
    addInts(env, &l, id);
    add(&l, ", ");
    addFloats(env, &l, xy);
    add(&l, ")");
    emit(env, &l);
}

JNIEXPORT void FN(onGestureEvent)(JNIEnv *env, jclass c, jint gesture, jfloatArray xy) {
    Line l = { "", 0 };
    add(&l, "onGestureEvent(%d, ", (int)gesture);
    addFloats(env, &l, xy);
    add(&l, ")");
    emit(env, &l);
}

JNIEXPORT void FN(CallBackkey)(JNIEnv *env, jclass c) { logCall(env, "CallBackkey()"); }

JNIEXPORT void FN(session)(JNIEnv *env, jclass c, jint type, jint code) {
    logCall(env, "session(%d, %d)", (int)type, (int)code);
}

JNIEXPORT void FN(searchData)(JNIEnv *env, jclass c, jobjectArray name, jobjectArray addr) {
    Line l = { "", 0 };
    add(&l, "searchData(");
    addStrings(env, &l, name);
    add(&l, ", ");
    addStrings(env, &l, addr);
    add(&l, ")");
    emit(env, &l);
}

JNIEXPORT void FN(receiveData)(JNIEnv *env, jclass c, jbyteArray val) {
    Line l = { "", 0 };
    add(&l, "receiveData(");
    addBytes(env, &l, val);
    add(&l, ")");
    emit(env, &l);
}

JNIEXPORT void FN(setConnectionState)(JNIEnv *env, jclass c, jint state) { logCall(env, "setConnectionState(%d)", (int)state); }
JNIEXPORT void FN(resume)(JNIEnv *env, jclass c) { logCall(env, "resume()"); }
JNIEXPORT void FN(suspend)(JNIEnv *env, jclass c) { logCall(env, "suspend()"); }
JNIEXPORT void FN(started)(JNIEnv *env, jclass c) { logCall(env, "started()"); }
JNIEXPORT void FN(stoped)(JNIEnv *env, jclass c) { logCall(env, "stoped()"); }
JNIEXPORT void FN(restart)(JNIEnv *env, jclass c) { logCall(env, "restart()"); }

/* The index of Locale.getDefault() in strAppExitWhich's order; English, 0, for any other. */
JNIEXPORT jint FN(getLanguageSetting)(JNIEnv *env, jclass c) {
    static const char *order[] = { "en", "ja", "zh", "zh", "fr", "it", "de", "es", "ko" };
    jclass locale = (*env)->FindClass(env, "java/util/Locale");
    jobject current = (*env)->CallStaticObjectMethod(env, locale,
            (*env)->GetStaticMethodID(env, locale, "getDefault", "()Ljava/util/Locale;"));
    jstring language = (jstring)(*env)->CallObjectMethod(env, current,
            (*env)->GetMethodID(env, locale, "getLanguage", "()Ljava/lang/String;"));
    jstring country = (jstring)(*env)->CallObjectMethod(env, current,
            (*env)->GetMethodID(env, locale, "getCountry", "()Ljava/lang/String;"));
    const char *lang = (*env)->GetStringUTFChars(env, language, NULL);
    const char *land = (*env)->GetStringUTFChars(env, country, NULL);
    int index = 0, i;
    for (i = 0; i < 9; i++) {
        if (strcmp(lang, order[i]) == 0) { index = i; break; }
    }
    if (index == 2 && (strcmp(land, "TW") == 0 || strcmp(land, "HK") == 0)) index = 3;
    (*env)->ReleaseStringUTFChars(env, country, land);
    (*env)->ReleaseStringUTFChars(env, language, lang);
    logCall(env, "getLanguageSetting() = %d", index);
    return index;
}

JNIEXPORT void FN(setDownloadState)(JNIEnv *env, jclass c, jint state) { logCall(env, "setDownloadState(%d)", (int)state); }

JNIEXPORT void FN(setDownloadParam)(JNIEnv *env, jclass c, jlong total, jlong progress, jlong remain, jfloat speed) {
    logCall(env, "setDownloadParam(%lld, %lld, %lld, %.2f)", (long long)total, (long long)progress, (long long)remain, (double)speed);
}

JNIEXPORT void FN(setDownloadCheckFlg)(JNIEnv *env, jclass c, jint flg) { logCall(env, "setDownloadCheckFlg(%d)", (int)flg); }
