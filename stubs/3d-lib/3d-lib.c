/*
 * Stand-in for 3d-lib, the app's native renderer and house exporter (far bigger than its callers).
 * It draws nothing: it keeps the state that the Java side sets, answers from it and logs each call.
 * Rotation and position answers come only in mode 1 (walking through the house). The exports derive
 * their text from the house's "x"/"y" points.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define LOG(...) (fprintf(stderr, "3d-lib: " __VA_ARGS__), fputc('\n', stderr), fflush(stderr))

static struct {
    int mode, width, height, showOutWall, positionChanged;
    float camX, camY, camHeight, zoom, panX, panY, yaw, pitch, moveX, moveY;
    int fov, houseLength;
} st = {.showOutWall = 1, .camHeight = 1500, .zoom = 1, .fov = 60};

static struct {
    int doorOpen, frames, width, height, render, transparent, unRender, models, dataLength;
} cab;

static const char *chars(JNIEnv *env, jstring s) {
    return s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
}

static void release(JNIEnv *env, jstring s, const char *c) {
    if (s) (*env)->ReleaseStringUTFChars(env, s, c);
}

static jfloatArray pair(JNIEnv *env, float a, float b) {
    jfloatArray array = (*env)->NewFloatArray(env, 2);
    float values[2] = {a, b};
    (*env)->SetFloatArrayRegion(env, array, 0, 2, values);
    return array;
}

/* The house's points: each "x": value with the "y": value after it. Returns how many. */
static int housePoints(const char *house, float **points) {
    int count = 0, capacity = 16;
    *points = malloc(sizeof(float) * 2 * capacity);
    const char *p = house;
    while (p && (p = strstr(p, "\"x\"")) != NULL) {
        const char *colon = strchr(p, ':');
        const char *y = strstr(p, "\"y\"");
        if (!colon || !y || !strchr(y, ':')) break;
        if (count == capacity) *points = realloc(*points, sizeof(float) * 2 * (capacity *= 2));
        (*points)[2 * count] = strtof(colon + 1, NULL);
        (*points)[2 * count + 1] = strtof(strchr(y, ':') + 1, NULL);
        count++;
        p = y + 3;
    }
    return count;
}

typedef enum { OUT_POINTS, DAE, OBJ } Format;

static char *houseText(const char *house, Format format, int exportDoor, int exportWindow) {
    float *points;
    int n = housePoints(house, &points);
    size_t size = 512 + 64 * (size_t) n, used = 0;
    char *text = malloc(size);
    if (format == OUT_POINTS) {
        used += snprintf(text + used, size - used, "[");
        for (int i = 0; i < n; i++)
            used += snprintf(text + used, size - used, "%s{\"x\":%g,\"y\":%g}", i ? "," : "", points[2 * i], points[2 * i + 1]);
        snprintf(text + used, size - used, "]");
    } else if (format == DAE) {
        used += snprintf(text + used, size - used,
                         "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                         "<COLLADA xmlns=\"http://www.collada.org/2005/11/COLLADASchema\" version=\"1.4.1\">\n"
                         "<!-- doors: %d, windows: %d -->\n"
                         "<library_geometries><geometry id=\"house\"><mesh><source id=\"house-positions\">"
                         "<float_array id=\"house-positions-array\" count=\"%d\">",
                         exportDoor, exportWindow, 3 * n);
        for (int i = 0; i < n; i++)
            used += snprintf(text + used, size - used, "%s%g %g 0", i ? " " : "", points[2 * i], points[2 * i + 1]);
        snprintf(text + used, size - used, "</float_array></source></mesh></geometry></library_geometries>\n</COLLADA>\n");
    } else {
        used += snprintf(text + used, size - used, "# house, doors: %d, windows: %d\n", exportDoor, exportWindow);
        for (int i = 0; i < n; i++)
            used += snprintf(text + used, size - used, "v %g %g 0\n", points[2 * i], points[2 * i + 1]);
        used += snprintf(text + used, size - used, "f");
        for (int i = 0; i < n; i++) used += snprintf(text + used, size - used, " %d", i + 1);
        snprintf(text + used, size - used, "\n");
    }
    free(points);
    return text;
}

static jstring answer(JNIEnv *env, jstring house, Format format) {
    const char *h = chars(env, house);
    char *text = houseText(h, format, 0, 0);
    release(env, house, h);
    jstring result = (*env)->NewStringUTF(env, text);
    free(text);
    return result;
}

static jboolean save(JNIEnv *env, jstring house, jstring filePath, jboolean door, jboolean window, Format format) {
    const char *h = chars(env, house), *path = chars(env, filePath);
    FILE *file = path ? fopen(path, "w") : NULL;
    LOG("save %s -> %s", format == DAE ? "DAE" : "3DMax", file ? path : "(can't be written)");
    if (file) {
        char *text = houseText(h, format, door, window);
        fputs(text, file);
        free(text);
        fclose(file);
    }
    release(env, house, h);
    release(env, filePath, path);
    return file != NULL;
}

/* NativeLibPlugin: the house exports and the cabinet models. */

JNIEXPORT jstring JNICALL Java_com_calsalin_nativelib_NativeLibPlugin_getDAEData(JNIEnv *env, jobject self, jstring house) {
    LOG("getDAEData");
    return answer(env, house, DAE);
}

JNIEXPORT jstring JNICALL Java_com_calsalin_nativelib_NativeLibPlugin_getOutPoints(JNIEnv *env, jobject self, jstring house) {
    LOG("getOutPoints");
    return answer(env, house, OUT_POINTS);
}

JNIEXPORT jboolean JNICALL Java_com_calsalin_nativelib_NativeLibPlugin_saveDAE2File(JNIEnv *env, jobject self,
        jstring house, jstring filePath, jboolean exportDoor, jboolean exportWindow, jobject assets, jstring internalPath) {
    return save(env, house, filePath, exportDoor, exportWindow, DAE);
}

JNIEXPORT jboolean JNICALL Java_com_calsalin_nativelib_NativeLibPlugin_save3DMax2File(JNIEnv *env, jobject self,
        jstring house, jstring filePath, jboolean exportDoor, jboolean exportWindow, jobject assets, jstring internalPath) {
    return save(env, house, filePath, exportDoor, exportWindow, OBJ);
}

JNIEXPORT void JNICALL Java_com_calsalin_nativelib_NativeLibPlugin_loadCabinetModel(JNIEnv *env, jobject self, jstring modelPath, jstring id) {
    const char *path = chars(env, modelPath), *model = chars(env, id);
    LOG("loadCabinetModel %s from %s: %d loaded", model, path, ++cab.models);
    release(env, modelPath, path);
    release(env, id, model);
}

/* OpenglView: the camera. */

JNIEXPORT void JNICALL Java_com_calsalin_nativelib_OpenglView_glesReset(JNIEnv *env, jobject self) {
    LOG("glesReset");
    st.yaw = st.pitch = st.panX = st.panY = st.moveX = st.moveY = 0;
    st.zoom = 1;
    cab.doorOpen = cab.render = cab.transparent = cab.unRender = 0;
}

JNIEXPORT jfloatArray JNICALL Java_com_calsalin_nativelib_OpenglView_glesRotate(JNIEnv *env, jobject self, jfloat dx, jfloat dy) {
    st.pitch += dx;
    st.yaw += dy;
    LOG("glesRotate %g %g: yaw %g, pitch %g", dx, dy, st.yaw, st.pitch);
    /* In mode 1 the answer is the direction the camera looks in, on the plan. */
    return st.mode == 1 ? pair(env, cosf(st.yaw), sinf(st.yaw)) : NULL;
}

JNIEXPORT void JNICALL Java_com_calsalin_nativelib_OpenglView_zoom(JNIEnv *env, jobject self, jfloat rate) {
    st.zoom *= rate;
    LOG("zoom %g: %g", rate, st.zoom);
}

JNIEXPORT void JNICALL Java_com_calsalin_nativelib_OpenglView_move(JNIEnv *env, jobject self, jfloat dx, jfloat dy) {
    st.panX += dx;
    st.panY += dy;
    LOG("move %g %g: %g %g", dx, dy, st.panX, st.panY);
}

JNIEXPORT void JNICALL Java_com_calsalin_nativelib_OpenglView_setCameraHeight(JNIEnv *env, jobject self, jfloat height) {
    st.camHeight = height;
    LOG("setCameraHeight %g", height);
}

JNIEXPORT void JNICALL Java_com_calsalin_nativelib_OpenglView_setCameraPos(JNIEnv *env, jobject self, jfloat x, jfloat y) {
    st.camX = x;
    st.camY = y;
    st.positionChanged = 1;
    LOG("setCameraPos %g %g", x, y);
}

JNIEXPORT void JNICALL Java_com_calsalin_nativelib_OpenglView_setCameraFov(JNIEnv *env, jobject self, jint fov) {
    st.fov = fov;
    LOG("setCameraFov %d", fov);
}

/* RendererJNI: the house. */

JNIEXPORT void JNICALL Java_com_calsalin_nativelib_RendererJNI_nativeInit(JNIEnv *env, jobject self, jstring house,
        jstring layout, jstring shuidian, jstring tile, jstring design, jstring layoutPath) {
    st.houseLength = house ? (*env)->GetStringUTFLength(env, house) : 0;
    LOG("init house of %d bytes", st.houseLength);
}

JNIEXPORT void JNICALL Java_com_calsalin_nativelib_RendererJNI_nativeResize(JNIEnv *env, jobject self, jint width, jint height) {
    st.width = width;
    st.height = height;
    LOG("resize %dx%d", width, height);
}

/* Draws a frame; in mode 1 the camera walks by the pad's move, and a new position is the answer. */
JNIEXPORT jfloatArray JNICALL Java_com_calsalin_nativelib_RendererJNI_nativeDraw(JNIEnv *env, jobject self) {
    if (st.mode != 1) return NULL;
    if (st.moveX != 0 || st.moveY != 0) {
        st.camX += 2 * (st.moveX * sinf(st.yaw) + st.moveY * cosf(st.yaw));
        st.camY += 2 * (st.moveY * sinf(st.yaw) - st.moveX * cosf(st.yaw));
        st.positionChanged = 1;
    }
    if (!st.positionChanged) return NULL;
    st.positionChanged = 0;
    return pair(env, st.camX, st.camY);
}

JNIEXPORT void JNICALL Java_com_calsalin_nativelib_RendererJNI_setMode(JNIEnv *env, jobject self, jint mode) {
    st.mode = mode;
    LOG("setMode %d", mode);
}

JNIEXPORT void JNICALL Java_com_calsalin_nativelib_RendererJNI_setMove(JNIEnv *env, jobject self, jfloat x, jfloat y) {
    st.moveX = x;
    st.moveY = y;
    LOG("setMove %g %g", x, y);
}

JNIEXPORT void JNICALL Java_com_calsalin_nativelib_RendererJNI_resetMove(JNIEnv *env, jobject self) {
    st.moveX = st.moveY = 0;
    LOG("resetMove");
}

JNIEXPORT void JNICALL Java_com_calsalin_nativelib_RendererJNI_showOutWall(JNIEnv *env, jobject self, jboolean show) {
    st.showOutWall = show;
    LOG("showOutWall %d", show);
}

/* RendererCabinetJNI: the cabinet. */

JNIEXPORT void JNICALL Java_com_calsalin_nativelib_RendererCabinetJNI_nativeInit(JNIEnv *env, jobject self, jstring data, jstring modelPath) {
    const char *path = chars(env, modelPath);
    cab.dataLength = data ? (*env)->GetStringUTFLength(env, data) : 0;
    cab.frames = 0;
    LOG("cabinet init, %d bytes, models in %s", cab.dataLength, path);
    release(env, modelPath, path);
}

JNIEXPORT void JNICALL Java_com_calsalin_nativelib_RendererCabinetJNI_nativeResize(JNIEnv *env, jobject self, jint width, jint height) {
    cab.width = width;
    cab.height = height;
    LOG("cabinet resize %dx%d", width, height);
}

JNIEXPORT void JNICALL Java_com_calsalin_nativelib_RendererCabinetJNI_nativeDraw(JNIEnv *env, jobject self) {
    cab.frames++;
}

JNIEXPORT void JNICALL Java_com_calsalin_nativelib_RendererCabinetJNI_setNewData(JNIEnv *env, jobject self, jstring data) {
    cab.dataLength = data ? (*env)->GetStringUTFLength(env, data) : 0;
    LOG("cabinet data, %d bytes", cab.dataLength);
}

JNIEXPORT void JNICALL Java_com_calsalin_nativelib_RendererCabinetJNI_doorAnimate(JNIEnv *env, jobject self) {
    cab.doorOpen = !cab.doorOpen;
    LOG("doorAnimate: doors %s", cab.doorOpen ? "opening" : "closing");
}

JNIEXPORT void JNICALL Java_com_calsalin_nativelib_RendererCabinetJNI_nativeChangeGZStatus(JNIEnv *env, jobject self,
        jobjectArray render, jobjectArray transparent, jobjectArray unRender) {
    cab.render = (*env)->GetArrayLength(env, render);
    cab.transparent = (*env)->GetArrayLength(env, transparent);
    cab.unRender = (*env)->GetArrayLength(env, unRender);
    LOG("changeGZStatus render %d, transparent %d, unRender %d", cab.render, cab.transparent, cab.unRender);
}

/* For the tests (class NativeState there): the state that the Java side has set, as text. */
JNIEXPORT jstring JNICALL Java_com_calsalin_nativelib_NativeState_state(JNIEnv *env, jclass cls) {
    char text[512];
    snprintf(text, sizeof text,
             "mode=%d showOutWall=%d zoom=%g pan=%g,%g yaw=%g camera=%g,%g height=%g fov=%d move=%g,%g house=%d size=%dx%d "
             "door=%d render=%d transparent=%d unRender=%d models=%d cabinet=%d cabinetFrames=%d",
             st.mode, st.showOutWall, st.zoom, st.panX, st.panY, st.yaw, st.camX, st.camY, st.camHeight, st.fov,
             st.moveX, st.moveY, st.houseLength, st.width, st.height, cab.doorOpen, cab.render, cab.transparent,
             cab.unRender, cab.models, cab.dataLength, cab.frames);
    return (*env)->NewStringUTF(env, text);
}
