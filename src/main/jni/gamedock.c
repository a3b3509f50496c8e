/* Native side of FunctionNativeInterface: the screen frame layout, the display and script state,
 * and the copy of screen pixels into a Bitmap. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_prirara_gameassistant_sdk_base_FunctionNativeInterface__1##name

static JavaVM *g_vm;
static JNIEnv *g_env;
static jbyteArray g_frame;                      /* global ref to ScreenCapManager's frame buffer */
static int g_width, g_height, g_pixel_stride, g_row_stride, g_size;
static int g_disp_width, g_disp_height, g_disp_direction;
static double g_ratio_x = 1, g_ratio_y = 1;
static int g_ratio_direction;
static int g_offset_x, g_offset_y, g_screen_width, g_screen_height;
static char *g_script_id;

JNI(void, updateJNIEnv)(JNIEnv *env, jclass clazz) {
    (*env)->GetJavaVM(env, &g_vm);
    g_env = env;
}

JNI(void, releaseJNIImageRef)(JNIEnv *env, jclass clazz) {
    if (g_frame != NULL) {
        (*env)->DeleteGlobalRef(env, g_frame);
        g_frame = NULL;
    }
}

JNI(void, setImageInfo)(JNIEnv *env, jclass clazz, jint width, jint height, jint pixel_stride,
                        jint row_stride, jint size) {
    g_width = width;
    g_height = height;
    g_pixel_stride = pixel_stride;
    g_row_stride = row_stride;
    g_size = size;
}

JNI(void, fillBitmapWithScreenBuffer)(JNIEnv *env, jclass clazz, jint left, jint top, jobject bitmap) {
    jclass mgr = (*env)->FindClass(env, "com/prirara/gameassistant/screenshot/ScreenCapManager");
    jobject inst = (*env)->CallStaticObjectMethod(env, mgr, (*env)->GetStaticMethodID(env, mgr, "getInstance",
            "()Lcom/prirara/gameassistant/screenshot/ScreenCapManager;"));
    jobject frame = (*env)->CallObjectMethod(env, inst, (*env)->GetMethodID(env, mgr, "getFrameBuffer", "()[B"));
    if (frame == NULL) return;
    if (g_frame == NULL || !(*env)->IsSameObject(env, g_frame, frame)) {
        if (g_frame != NULL) (*env)->DeleteGlobalRef(env, g_frame);
        g_frame = (*env)->NewGlobalRef(env, frame);
    }
    if ((*env)->GetArrayLength(env, g_frame) < g_size) return;

    jclass bmp = (*env)->GetObjectClass(env, bitmap);
    int w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bmp, "getWidth", "()I"));
    int h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bmp, "getHeight", "()I"));
    /* (sx, sy): the frame pixel under the bitmap's (0, 0). Only the part inside the frame is copied. */
    int sx = left + g_offset_x, sy = top + g_offset_y;
    int x0 = sx < 0 ? -sx : 0, y0 = sy < 0 ? -sy : 0;
    int x1 = g_width - sx < w ? g_width - sx : w, y1 = g_height - sy < h ? g_height - sy : h;
    if (x1 <= x0 || y1 <= y0) return;

    int cw = x1 - x0, ch = y1 - y0;
    jintArray out = (*env)->NewIntArray(env, cw * ch);
    jint *pixels = (*env)->GetIntArrayElements(env, out, NULL);
    jbyte *src = (*env)->GetByteArrayElements(env, g_frame, NULL);
    for (int y = 0; y < ch; y++) {
        unsigned char *row = (unsigned char *) src + (sy + y0 + y) * g_row_stride + (sx + x0) * g_pixel_stride;
        for (int x = 0; x < cw; x++, row += g_pixel_stride)
            pixels[y * cw + x] = (jint) (0xFF000000u | row[0] << 16 | row[1] << 8 | row[2]);
    }
    (*env)->ReleaseByteArrayElements(env, g_frame, src, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, out, pixels, 0);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bmp, "setPixels", "([IIIIIII)V"),
                           out, 0, cw, x0, y0, cw, ch);
}

JNI(void, setDisplayInfo)(JNIEnv *env, jclass clazz, jint width, jint height, jint direction) {
    g_disp_width = width;
    g_disp_height = height;
    g_disp_direction = direction;
}

JNI(void, setScriptId)(JNIEnv *env, jclass clazz, jstring id) {
    free(g_script_id);
    g_script_id = NULL;
    if (id != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, id, NULL);
        g_script_id = strdup(chars);
        (*env)->ReleaseStringUTFChars(env, id, chars);
    }
}

JNI(jstring, getScriptId)(JNIEnv *env, jclass clazz) {
    return g_script_id == NULL ? NULL : (*env)->NewStringUTF(env, g_script_id);
}

JNI(void, setScreenScaleRatio)(JNIEnv *env, jclass clazz, jdouble ratio_x, jdouble ratio_y, jint direction) {
    g_ratio_x = ratio_x;
    g_ratio_y = ratio_y;
    g_ratio_direction = direction;
}

JNI(void, resetScreenScale)(JNIEnv *env, jclass clazz) {
    g_ratio_x = 1;
    g_ratio_y = 1;
}

JNI(void, setScreenOffset)(JNIEnv *env, jclass clazz, jint offset_x, jint offset_y, jint screen_width,
                           jint screen_height) {
    g_offset_x = offset_x;
    g_offset_y = offset_y;
    g_screen_width = screen_width;
    g_screen_height = screen_height;
}
