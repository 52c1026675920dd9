/*
 * Stand-in for the native media editor behind com.hikvision.mediaedit.HikMediaEditor (the real
 * library is not available). StartEdit writes dest from src (a plain copy: nothing is re-encoded)
 * and reports the result through MediaEditFinishCB(src, ret): 0 on success, -1 when a file fails.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_com_hikvision_mediaedit_HikMediaEditor_StartEdit(JNIEnv *env, jobject self,
        jstring src, jstring dest, jstring config, jint length, jint screenWidth) {
    const char *in = (*env)->GetStringUTFChars(env, src, NULL);
    const char *out = (*env)->GetStringUTFChars(env, dest, NULL);
    int ret = -1;
    FILE *fi = fopen(in, "rb");
    FILE *fo = fi ? fopen(out, "wb") : NULL;
    if (fi && fo) {
        char buf[65536];
        size_t n;
        ret = 0;
        while ((n = fread(buf, 1, sizeof buf, fi)) > 0) {
            if (fwrite(buf, 1, n, fo) != n) { ret = -1; break; }
        }
    }
    if (fo) fclose(fo);
    if (fi) fclose(fi);
    (*env)->ReleaseStringUTFChars(env, dest, out);
    (*env)->ReleaseStringUTFChars(env, src, in);
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID cb = (*env)->GetMethodID(env, cls, "MediaEditFinishCB", "(Ljava/lang/String;I)V");
    if (cb) (*env)->CallVoidMethod(env, self, cb, src, ret);
}
