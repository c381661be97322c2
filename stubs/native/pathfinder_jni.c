/*
 * Stand-in for the vendor's native library Pathfinder_jni (not available).
 * It holds only the JNI functions the editor calls: setNativeInstallDir keeps
 * the install folder that MerlinApp hands over; nothing else is native here.
 */
#include <jni.h>
#include <string.h>

static char s_installDir[4096];

JNIEXPORT void JNICALL Java_merlin_MerlinApp_setNativeInstallDir(JNIEnv *env, jclass cls, jstring dir)
{
    const char *chars;
    if (dir == NULL) {
        s_installDir[0] = '\0';
        return;
    }
    chars = (*env)->GetStringUTFChars(env, dir, NULL);
    if (chars == NULL) return;
    strncpy(s_installDir, chars, sizeof(s_installDir) - 1);
    (*env)->ReleaseStringUTFChars(env, dir, chars);
}
