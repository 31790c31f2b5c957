/*
 * Stand-in for the game's native library kgame: the native side of JniNativeHelper.
 * setPackageName keeps the name; getHostAddr answers JniNativeHelper.jniGetServer();
 * every call the game hears is reported through android.util.Log under the tag "kgame".
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static jstring g_packageName = NULL;

/* Logs "name(arg, arg, ...)"; each argument is a jstring, or NULL for the next const char * */
static void report(JNIEnv *env, const char *name, int count, ...)
{
	const char *args[8];
	jstring strs[8];
	size_t len = 0;
	va_list ap;
	va_start(ap, count);
	for (int i = 0; i < count; i++) {
		strs[i] = va_arg(ap, jstring);
		const char *plain = va_arg(ap, const char *);
		args[i] = strs[i] != NULL ? (*env)->GetStringUTFChars(env, strs[i], NULL) : plain;
		len += strlen(args[i]) + 2;
	}
	va_end(ap);
	char *msg = malloc(len + strlen(name) + 3);
	char *p = msg + sprintf(msg, "%s(", name);
	for (int i = 0; i < count; i++) {
		p += sprintf(p, i > 0 ? ", %s" : "%s", args[i]);
		if (strs[i] != NULL) {
			(*env)->ReleaseStringUTFChars(env, strs[i], args[i]);
		}
	}
	strcpy(p, ")");
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "kgame"), (*env)->NewStringUTF(env, msg));
	free(msg);
}

#define BOOL_TEXT(b) ((b) ? "true" : "false")

JNIEXPORT void JNICALL Java_com_dorderia_kgame_JniNativeHelper_showPopupBox(JNIEnv *env, jclass cls, jstring info, jboolean mask)
{
	report(env, "showPopupBox", 2, info, "", NULL, BOOL_TEXT(mask));
}

JNIEXPORT jstring JNICALL Java_com_dorderia_kgame_JniNativeHelper_getHostAddr(JNIEnv *env, jclass cls)
{
	jmethodID server = (*env)->GetStaticMethodID(env, cls, "jniGetServer", "()Ljava/lang/String;");
	return (jstring)(*env)->CallStaticObjectMethod(env, cls, server);
}

JNIEXPORT void JNICALL Java_com_dorderia_kgame_JniNativeHelper_setPackageName(JNIEnv *env, jclass cls, jstring name)
{
	if (g_packageName != NULL) {
		(*env)->DeleteGlobalRef(env, g_packageName);
	}
	g_packageName = (*env)->NewGlobalRef(env, name);
	report(env, "setPackageName", 1, name, "");
}

JNIEXPORT void JNICALL Java_com_dorderia_kgame_JniNativeHelper_onFaceCaptured(JNIEnv *env, jclass cls, jstring image, jboolean success, jstring savePath)
{
	report(env, "onFaceCaptured", 3, image, "", NULL, BOOL_TEXT(success), savePath, "");
}

JNIEXPORT void JNICALL Java_com_dorderia_kgame_JniNativeHelper_onPayResult(JNIEnv *env, jclass cls, jstring pid, jboolean success, jstring msg)
{
	report(env, "onPayResult", 3, pid, "", NULL, BOOL_TEXT(success), msg, "");
}
