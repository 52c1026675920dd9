/*
 * Stand-in for the native media editor behind com.hikvision.mediaedit.HikMediaEditor (the real
 * library is not available). StartEdit(src, dest, tmp, startSecond, endSecond) writes dest as the
 * clip of that window: the bytes of src (nothing is re-encoded or dropped) with the duration of
 * its MP4 'mvhd' box (in moov, version 0 or 1) set to endSecond - startSecond seconds in the
 * file's own time scale. tmp is not used. It reports the result through
 * MediaEditFinishCB(src, ret): 0 on success, -1 when the window is empty (end <= start), src has
 * no mvhd or a file fails.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static unsigned long long get(const unsigned char *p, int n) {
    unsigned long long v = 0;
    while (n-- > 0) v = (v << 8) | *p++;
    return v;
}

static void put(unsigned char *p, int n, unsigned long long v) {
    while (n-- > 0) { p[n] = v & 0xFF; v >>= 8; }
}

/* Walks the boxes of b[pos..end) to moov/mvhd and sets its duration; -1 when there is none. */
static int set_duration(unsigned char *b, long pos, long end, long seconds) {
    while (pos + 8 <= end) {
        long long size = get(b + pos, 4);
        int header = 8;
        if (size == 1 && pos + 16 <= end) {
            size = get(b + pos + 8, 8);
            header = 16;
        } else if (size == 0) {
            size = end - pos;
        }
        if (size < header || size > end - pos) break;
        unsigned char *body = b + pos + header;
        if (!memcmp(b + pos + 4, "moov", 4)) {
            end = pos + size;
            pos += header;
        } else if (memcmp(b + pos + 4, "mvhd", 4)) {
            pos += size;
        } else if (size - header >= 20 && body[0] == 0) {
            put(body + 16, 4, get(body + 12, 4) * seconds);
            return 0;
        } else if (size - header >= 32 && body[0] == 1) {
            put(body + 24, 8, get(body + 20, 4) * seconds);
            return 0;
        } else {
            break;
        }
    }
    return -1;
}

JNIEXPORT void JNICALL Java_com_hikvision_mediaedit_HikMediaEditor_StartEdit(JNIEnv *env, jobject self,
        jstring src, jstring dest, jstring tmp, jint startSecond, jint endSecond) {
    const char *in = (*env)->GetStringUTFChars(env, src, NULL);
    const char *out = (*env)->GetStringUTFChars(env, dest, NULL);
    int ret = -1;
    long size = -1;
    unsigned char *buf = NULL;
    FILE *fi = endSecond > startSecond ? fopen(in, "rb") : NULL;
    if (fi && fseek(fi, 0, SEEK_END) == 0 && (size = ftell(fi)) >= 0 && (buf = malloc(size + 1))) {
        rewind(fi);
        if (fread(buf, 1, size, fi) == (size_t) size && set_duration(buf, 0, size, endSecond - startSecond) == 0) {
            FILE *fo = fopen(out, "wb");
            if (fo) {
                ret = fwrite(buf, 1, size, fo) == (size_t) size ? 0 : -1;
                fclose(fo);
            }
        }
    }
    free(buf);
    if (fi) fclose(fi);
    (*env)->ReleaseStringUTFChars(env, dest, out);
    (*env)->ReleaseStringUTFChars(env, src, in);
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID cb = (*env)->GetMethodID(env, cls, "MediaEditFinishCB", "(Ljava/lang/String;I)V");
    if (cb) (*env)->CallVoidMethod(env, self, cb, src, ret);
}
