/*
 * Stand-in for the native face engine library FPhi.Extractor (not available here): the native
 * side of the first commit's JNI wrappers in com.zaldedor.sdk. Each wrapper's object is a plain C
 * struct behind its nativePtr; the options, templates' scores and liveness results keep what is
 * set on them, and the liveness timer does its work: it keeps frames spread evenly over its time
 * span until it holds the number asked for, and rates how evenly they came.
 * The wrappers' imaging.Image is not used by any code and has no native side here.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define FN(cls, name) JNICALL Java_com_zaldedor_sdk_extractor_##cls##_##name
#define LIFE(cls, type) \
    JNIEXPORT jlong FN(cls, nCreate)(JNIEnv *e, jobject o) { return (jlong)(intptr_t)calloc(1, sizeof(type)); } \
    JNIEXPORT void FN(cls, nDestroy)(JNIEnv *e, jobject o, jlong p) { cls##_free((type *)(intptr_t)p); } \
    JNIEXPORT jlong FN(cls, nCreate2)(JNIEnv *e, jobject o, jlong p) { return (jlong)(intptr_t)cls##_copy((type *)(intptr_t)p); }
#define GET(cls, type, jt, name, field) \
    JNIEXPORT jt FN(cls, nGet##name)(JNIEnv *e, jobject o, jlong p) { return ((type *)(intptr_t)p)->field; }
#define SET(cls, type, jt, name, field) \
    JNIEXPORT void FN(cls, nSet##name)(JNIEnv *e, jobject o, jlong p, jt v) { ((type *)(intptr_t)p)->field = v; }
#define FIELD(cls, type, jt, name, field) GET(cls, type, jt, name, field) SET(cls, type, jt, name, field)

static void *dup(const void *src, size_t size) {
    void *copy = malloc(size ? size : 1);
    if (src && size) memcpy(copy, src, size);
    return copy;
}

/* ExtractionOptions */
typedef struct {
    jint mode, imageFilter, patternFilter, precision, rawTemplates, livenessTag;
    jboolean compressed, frontalOnly, smartROI, smartMinIOD, hasROI;
    jint roi[4];
    jbyte *tags;
    jsize tagsLength;
} Options;

static void ExtractionOptions_free(Options *p) { if (p) free(p->tags); free(p); }
static Options *ExtractionOptions_copy(Options *p) {
    Options *c = dup(p, sizeof(Options));
    if (p->tags) c->tags = dup(p->tags, p->tagsLength);
    return c;
}
LIFE(ExtractionOptions, Options)
FIELD(ExtractionOptions, Options, jint, ExtractionMode, mode)
FIELD(ExtractionOptions, Options, jint, ImageQualityFilter, imageFilter)
FIELD(ExtractionOptions, Options, jint, PatternQualityFilter, patternFilter)
FIELD(ExtractionOptions, Options, jint, LivenessDetectionPrecision, precision)
FIELD(ExtractionOptions, Options, jint, RawTemplates, rawTemplates)
FIELD(ExtractionOptions, Options, jint, LivenessTag, livenessTag)
FIELD(ExtractionOptions, Options, jboolean, RawTemplatesCompressed, compressed)
FIELD(ExtractionOptions, Options, jboolean, FrontalFaceDetectorOnly, frontalOnly)
FIELD(ExtractionOptions, Options, jboolean, SmartROI, smartROI)
FIELD(ExtractionOptions, Options, jboolean, SmartMinIOD, smartMinIOD)

JNIEXPORT jobject FN(ExtractionOptions, nGetROI)(JNIEnv *e, jobject o, jlong ptr) {
    Options *p = (Options *)(intptr_t)ptr;
    if (!p->hasROI) return NULL;
    jclass c = (*e)->FindClass(e, "com/zaldedor/sdk/imaging/Rectangle");
    return (*e)->NewObject(e, c, (*e)->GetMethodID(e, c, "<init>", "(IIII)V"), p->roi[0], p->roi[1], p->roi[2], p->roi[3]);
}

JNIEXPORT void FN(ExtractionOptions, nSetROI)(JNIEnv *e, jobject o, jlong ptr, jobject r) {
    Options *p = (Options *)(intptr_t)ptr;
    jclass c = (*e)->GetObjectClass(e, r);
    const char *names[4] = {"x", "y", "width", "height"};
    for (int i = 0; i < 4; i++)
        p->roi[i] = (*e)->GetIntField(e, r, (*e)->GetFieldID(e, c, names[i], "I"));
    p->hasROI = JNI_TRUE;
}

JNIEXPORT jbyteArray FN(ExtractionOptions, nGetUserTags)(JNIEnv *e, jobject o, jlong ptr) {
    Options *p = (Options *)(intptr_t)ptr;
    if (!p->tags) return NULL;
    jbyteArray a = (*e)->NewByteArray(e, p->tagsLength);
    (*e)->SetByteArrayRegion(e, a, 0, p->tagsLength, p->tags);
    return a;
}

JNIEXPORT void FN(ExtractionOptions, nSetUserTags)(JNIEnv *e, jobject o, jlong ptr, jbyteArray a) {
    Options *p = (Options *)(intptr_t)ptr;
    free(p->tags);
    p->tags = NULL;
    p->tagsLength = 0;
    if (!a) return;
    p->tagsLength = (*e)->GetArrayLength(e, a);
    p->tags = malloc(p->tagsLength ? p->tagsLength : 1);
    (*e)->GetByteArrayRegion(e, a, 0, p->tagsLength, p->tags);
}

/* LivenessResult */
typedef struct { jint penalty, headMovement, diagnostic; } Liveness;
static void LivenessResult_free(Liveness *p) { free(p); }
static Liveness *LivenessResult_copy(Liveness *p) { return dup(p, sizeof(Liveness)); }
LIFE(LivenessResult, Liveness)
FIELD(LivenessResult, Liveness, jint, Penalty, penalty)
FIELD(LivenessResult, Liveness, jint, LivenessHeadMovement, headMovement)
FIELD(LivenessResult, Liveness, jint, LivenessDiagnostic, diagnostic)

/* TemplateInfo */
typedef struct { jfloat eyeGlassesScore, templateScore; } Info;
static void TemplateInfo_free(Info *p) { free(p); }
static Info *TemplateInfo_copy(Info *p) { return dup(p, sizeof(Info)); }
LIFE(TemplateInfo, Info)
FIELD(TemplateInfo, Info, jfloat, EyeGlassesScore, eyeGlassesScore)
FIELD(TemplateInfo, Info, jfloat, TemplateScore, templateScore)

/* LivenessTimerDiagnostic */
typedef struct { jfloat relativeFpsError; jint performanceGoodness; } Diagnostic;
static void LivenessTimerDiagnostic_free(Diagnostic *p) { free(p); }
static Diagnostic *LivenessTimerDiagnostic_copy(Diagnostic *p) { return dup(p, sizeof(Diagnostic)); }
LIFE(LivenessTimerDiagnostic, Diagnostic)
FIELD(LivenessTimerDiagnostic, Diagnostic, jfloat, RelativeFpsError, relativeFpsError)
FIELD(LivenessTimerDiagnostic, Diagnostic, jint, PerformanceGoodness, performanceGoodness)

/* LivenessTimer: frame i is kept from maxTime * i / imageCount ms after the first kept frame. */
typedef struct { jint maxTime, imageCount, initialFrames, skipped, count; jint *times; } Timer;
static void LivenessTimer_free(Timer *p) { if (p) free(p->times); free(p); }
static Timer *LivenessTimer_copy(Timer *p) {
    Timer *c = dup(p, sizeof(Timer));
    if (p->times) c->times = dup(p->times, p->imageCount * sizeof(jint));
    return c;
}
LIFE(LivenessTimer, Timer)

static jboolean timer_set(Timer *p, jint maxTime, jint imageCount, jint initialFrames) {
    if (maxTime <= 0 || imageCount <= 0 || initialFrames < 0) return JNI_FALSE;
    free(p->times);
    p->times = calloc(imageCount, sizeof(jint));
    p->maxTime = maxTime;
    p->imageCount = imageCount;
    p->initialFrames = initialFrames;
    p->skipped = p->count = 0;
    return JNI_TRUE;
}

JNIEXPORT jboolean FN(LivenessTimer, nSetValues)(JNIEnv *e, jobject o, jlong ptr, jint maxTime, jint imageCount) {
    return timer_set((Timer *)(intptr_t)ptr, maxTime, imageCount, 0);
}

JNIEXPORT jboolean FN(LivenessTimer, nSetValuesOffset)(JNIEnv *e, jobject o, jlong ptr, jint maxTime, jint imageCount, jint initialFrames) {
    return timer_set((Timer *)(intptr_t)ptr, maxTime, imageCount, initialFrames);
}

JNIEXPORT void FN(LivenessTimer, nReset)(JNIEnv *e, jobject o, jlong ptr) {
    Timer *p = (Timer *)(intptr_t)ptr;
    p->skipped = p->count = 0;
}

JNIEXPORT jboolean FN(LivenessTimer, nAdd)(JNIEnv *e, jobject o, jlong ptr, jint time) {
    Timer *p = (Timer *)(intptr_t)ptr;
    if (p->count >= p->imageCount) return JNI_FALSE;
    if (p->skipped < p->initialFrames) { p->skipped++; return JNI_FALSE; }
    if (p->count > 0 && time - p->times[0] < (jlong)p->maxTime * p->count / p->imageCount) return JNI_FALSE;
    p->times[p->count++] = time;
    return JNI_TRUE;
}

JNIEXPORT jboolean FN(LivenessTimer, nIsFull)(JNIEnv *e, jobject o, jlong ptr) {
    Timer *p = (Timer *)(intptr_t)ptr;
    return p->imageCount > 0 && p->count >= p->imageCount;
}

JNIEXPORT jint FN(LivenessTimer, nGetTimeLapse)(JNIEnv *e, jobject o, jlong ptr) {
    Timer *p = (Timer *)(intptr_t)ptr;
    return p->count > 1 ? p->times[p->count - 1] - p->times[0] : 0;
}

JNIEXPORT jint FN(LivenessTimer, nGetFps)(JNIEnv *e, jobject o, jlong ptr) {
    Timer *p = (Timer *)(intptr_t)ptr;
    jint lapse = p->count > 1 ? p->times[p->count - 1] - p->times[0] : 0;
    return lapse > 0 ? (p->count - 1) * 1000 / lapse : 0;
}

/* How far the mean gap between kept frames is from the planned one (relative), and a goodness
   from 100 (as planned) down to 0 (the error is 100% or more). */
JNIEXPORT jobject FN(LivenessTimer, nEvaluate)(JNIEnv *e, jobject o, jlong ptr) {
    Timer *p = (Timer *)(intptr_t)ptr;
    Diagnostic *d = calloc(1, sizeof(Diagnostic));
    if (p->count > 1) {
        float planned = (float)p->maxTime / p->imageCount;
        float actual = (float)(p->times[p->count - 1] - p->times[0]) / (p->count - 1);
        d->relativeFpsError = (actual > planned ? actual - planned : planned - actual) / planned;
        d->performanceGoodness = d->relativeFpsError >= 1 ? 0 : (jint)(100 * (1 - d->relativeFpsError) + 0.5f);
    }
    jclass c = (*e)->FindClass(e, "com/zaldedor/sdk/extractor/LivenessTimerDiagnostic");
    return (*e)->NewObject(e, c, (*e)->GetMethodID(e, c, "<init>", "(J)V"), (jlong)(intptr_t)d);
}
