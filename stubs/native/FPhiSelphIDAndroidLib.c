/*
 * Stand-in for the native library FPhiSelphIDAndroidLib (the maker's, not available), behind the
 * JNI class com.zaldedor.fphiselphidandroidlib.FPBSelphIDDocumentRawData.
 *
 * Each handle keeps the document data, extra data (key/value text) and image data (key/bytes)
 * added to it. formatRawData packs them into one record and getFormattedRawBase64 gives it as
 * Base64; deFormatRawData reads such a record back into the handle. The record: "FPRD" and a
 * version byte 1, then per entry a kind byte ('D', 'E' or 'I'), the key's length (4 bytes, big
 * endian) and bytes, the value's length and bytes.
 *
 * Licence: there is no valid licence here. setLicense refuses every key (LICENSE_REFUSED) and the
 * status stays refused.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define LICENSE_REFUSED 1
#define FORMAT_ERROR -1

typedef struct {
    char kind;
    char *key;
    unsigned char *value;
    size_t length;
} Entry;

typedef struct {
    Entry *entries;
    size_t count;
    size_t capacity;
    int licenseStatus;
    unsigned char *formatted;
    size_t formattedLength;
} RawData;

static RawData *handle(jlong h) {
    return (RawData *) (intptr_t) h;
}

static void addEntry(RawData *data, char kind, const char *key, const void *value, size_t length) {
    if (data->count == data->capacity) {
        data->capacity = data->capacity ? data->capacity * 2 : 16;
        data->entries = realloc(data->entries, data->capacity * sizeof(Entry));
    }
    Entry *e = &data->entries[data->count++];
    e->kind = kind;
    e->key = strdup(key);
    e->value = malloc(length + 1);
    memcpy(e->value, value, length);
    e->value[length] = 0;
    e->length = length;
}

static void freeEntry(Entry *e) {
    free(e->key);
    free(e->value);
}

static void clearEntries(RawData *data) {
    for (size_t i = 0; i < data->count; i++) {
        freeEntry(&data->entries[i]);
    }
    data->count = 0;
}

/* Adds each key, value pair of an interleaved string array; a pair with a null key is skipped. */
static void addPairs(JNIEnv *env, RawData *data, char kind, jobjectArray pairs) {
    jsize n = (*env)->GetArrayLength(env, pairs);
    for (jsize i = 0; i + 1 < n; i += 2) {
        jstring key = (jstring) (*env)->GetObjectArrayElement(env, pairs, i);
        jstring value = (jstring) (*env)->GetObjectArrayElement(env, pairs, i + 1);
        if (key != NULL) {
            const char *k = (*env)->GetStringUTFChars(env, key, NULL);
            const char *v = value != NULL ? (*env)->GetStringUTFChars(env, value, NULL) : "";
            addEntry(data, kind, k, v, strlen(v));
            (*env)->ReleaseStringUTFChars(env, key, k);
            if (value != NULL) {
                (*env)->ReleaseStringUTFChars(env, value, v);
            }
        }
        (*env)->DeleteLocalRef(env, key);
        (*env)->DeleteLocalRef(env, value);
    }
}

static const char B64[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

static char *base64Encode(const unsigned char *in, size_t length) {
    char *out = malloc((length + 2) / 3 * 4 + 1);
    size_t o = 0;
    for (size_t i = 0; i < length; i += 3) {
        unsigned int v = in[i] << 16;
        if (i + 1 < length) v |= in[i + 1] << 8;
        if (i + 2 < length) v |= in[i + 2];
        out[o++] = B64[(v >> 18) & 63];
        out[o++] = B64[(v >> 12) & 63];
        out[o++] = i + 1 < length ? B64[(v >> 6) & 63] : '=';
        out[o++] = i + 2 < length ? B64[v & 63] : '=';
    }
    out[o] = 0;
    return out;
}

/* Returns the decoded bytes, or NULL when the text is not Base64. */
static unsigned char *base64Decode(const char *in, size_t *length) {
    size_t n = strlen(in);
    if (n % 4 != 0) return NULL;
    unsigned char *out = malloc(n / 4 * 3 + 1);
    size_t o = 0;
    for (size_t i = 0; i < n; i += 4) {
        unsigned int v = 0;
        int pad = 0;
        for (int j = 0; j < 4; j++) {
            char c = in[i + j];
            const char *p = strchr(B64, c);
            if (c == '=' && i + 4 == n && j >= 2) {
                pad++;
                v <<= 6;
            } else if (c != 0 && p != NULL && pad == 0) {
                v = (v << 6) | (unsigned int) (p - B64);
            } else {
                free(out);
                return NULL;
            }
        }
        out[o++] = (v >> 16) & 255;
        if (pad < 2) out[o++] = (v >> 8) & 255;
        if (pad < 1) out[o++] = v & 255;
    }
    *length = o;
    return out;
}

static void putLength(unsigned char *p, size_t v) {
    p[0] = (v >> 24) & 255;
    p[1] = (v >> 16) & 255;
    p[2] = (v >> 8) & 255;
    p[3] = v & 255;
}

static size_t getLength(const unsigned char *p) {
    return ((size_t) p[0] << 24) | ((size_t) p[1] << 16) | ((size_t) p[2] << 8) | p[3];
}

JNIEXPORT jlong JNICALL Java_com_zaldedor_fphiselphidandroidlib_FPBSelphIDDocumentRawData_nCreate(JNIEnv *env, jobject self) {
    RawData *data = calloc(1, sizeof(RawData));
    data->licenseStatus = LICENSE_REFUSED;
    return (jlong) (intptr_t) data;
}

JNIEXPORT void JNICALL Java_com_zaldedor_fphiselphidandroidlib_FPBSelphIDDocumentRawData_nDestroy(JNIEnv *env, jobject self, jlong h) {
    RawData *data = handle(h);
    if (data == NULL) return;
    clearEntries(data);
    free(data->entries);
    free(data->formatted);
    free(data);
}

JNIEXPORT jint JNICALL Java_com_zaldedor_fphiselphidandroidlib_FPBSelphIDDocumentRawData_nSetLicense(JNIEnv *env, jobject self, jlong h, jstring license, jobject context) {
    handle(h)->licenseStatus = LICENSE_REFUSED;
    return LICENSE_REFUSED;
}

JNIEXPORT jint JNICALL Java_com_zaldedor_fphiselphidandroidlib_FPBSelphIDDocumentRawData_nGetLicenseStatus(JNIEnv *env, jobject self, jlong h) {
    return handle(h)->licenseStatus;
}

/* A refused licence has no licence document. */
JNIEXPORT jstring JNICALL Java_com_zaldedor_fphiselphidandroidlib_FPBSelphIDDocumentRawData_nGetLicenseDocument(JNIEnv *env, jobject self, jlong h) {
    return NULL;
}

JNIEXPORT void JNICALL Java_com_zaldedor_fphiselphidandroidlib_FPBSelphIDDocumentRawData_nAddDocumentData(JNIEnv *env, jobject self, jlong h, jobjectArray pairs) {
    addPairs(env, handle(h), 'D', pairs);
}

JNIEXPORT void JNICALL Java_com_zaldedor_fphiselphidandroidlib_FPBSelphIDDocumentRawData_nAddExtraData(JNIEnv *env, jobject self, jlong h, jobjectArray pairs) {
    addPairs(env, handle(h), 'E', pairs);
}

JNIEXPORT void JNICALL Java_com_zaldedor_fphiselphidandroidlib_FPBSelphIDDocumentRawData_nAddImageData(JNIEnv *env, jobject self, jlong h, jstring key, jbyteArray bytes) {
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    jsize n = (*env)->GetArrayLength(env, bytes);
    jbyte *b = (*env)->GetByteArrayElements(env, bytes, NULL);
    addEntry(handle(h), 'I', k, b, (size_t) n);
    (*env)->ReleaseByteArrayElements(env, bytes, b, JNI_ABORT);
    (*env)->ReleaseStringUTFChars(env, key, k);
}

/* The document data as key, value, key, value. */
JNIEXPORT jobjectArray JNICALL Java_com_zaldedor_fphiselphidandroidlib_FPBSelphIDDocumentRawData_nGetDocumentData(JNIEnv *env, jobject self, jlong h) {
    RawData *data = handle(h);
    jsize n = 0;
    for (size_t i = 0; i < data->count; i++) {
        if (data->entries[i].kind == 'D') n += 2;
    }
    jobjectArray out = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
    jsize o = 0;
    for (size_t i = 0; i < data->count; i++) {
        Entry *e = &data->entries[i];
        if (e->kind != 'D') continue;
        (*env)->SetObjectArrayElement(env, out, o++, (*env)->NewStringUTF(env, e->key));
        (*env)->SetObjectArrayElement(env, out, o++, (*env)->NewStringUTF(env, (const char *) e->value));
    }
    return out;
}

/* Removes the document data whose key starts with the given one; returns how many. */
JNIEXPORT jint JNICALL Java_com_zaldedor_fphiselphidandroidlib_FPBSelphIDDocumentRawData_nRemoveDocumentDataWithKeyStartedByKey(JNIEnv *env, jobject self, jlong h, jstring key) {
    RawData *data = handle(h);
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    size_t prefix = strlen(k);
    size_t kept = 0;
    jint removed = 0;
    for (size_t i = 0; i < data->count; i++) {
        Entry *e = &data->entries[i];
        if (e->kind == 'D' && strncmp(e->key, k, prefix) == 0) {
            freeEntry(e);
            removed++;
        } else {
            data->entries[kept++] = *e;
        }
    }
    data->count = kept;
    (*env)->ReleaseStringUTFChars(env, key, k);
    return removed;
}

JNIEXPORT jboolean JNICALL Java_com_zaldedor_fphiselphidandroidlib_FPBSelphIDDocumentRawData_nFormatRawData(JNIEnv *env, jobject self, jlong h) {
    RawData *data = handle(h);
    size_t length = 5;
    for (size_t i = 0; i < data->count; i++) {
        length += 9 + strlen(data->entries[i].key) + data->entries[i].length;
    }
    unsigned char *out = malloc(length);
    memcpy(out, "FPRD\1", 5);
    size_t o = 5;
    for (size_t i = 0; i < data->count; i++) {
        Entry *e = &data->entries[i];
        size_t keyLength = strlen(e->key);
        out[o++] = (unsigned char) e->kind;
        putLength(out + o, keyLength);
        memcpy(out + o + 4, e->key, keyLength);
        o += 4 + keyLength;
        putLength(out + o, e->length);
        memcpy(out + o + 4, e->value, e->length);
        o += 4 + e->length;
    }
    free(data->formatted);
    data->formatted = out;
    data->formattedLength = length;
    return JNI_TRUE;
}

/* Null until formatRawData has run. */
JNIEXPORT jstring JNICALL Java_com_zaldedor_fphiselphidandroidlib_FPBSelphIDDocumentRawData_nGetFormattedRawBase64(JNIEnv *env, jobject self, jlong h) {
    RawData *data = handle(h);
    if (data->formatted == NULL) return NULL;
    char *text = base64Encode(data->formatted, data->formattedLength);
    jstring out = (*env)->NewStringUTF(env, text);
    free(text);
    return out;
}

/* Reads a Base64 record back in place of the handle's data: 0 on success, FORMAT_ERROR on a
 * record that is not one (the data is then left as it was). */
JNIEXPORT jint JNICALL Java_com_zaldedor_fphiselphidandroidlib_FPBSelphIDDocumentRawData_nDeFormatRawDataBase64(JNIEnv *env, jobject self, jlong h, jstring file) {
    RawData *data = handle(h);
    const char *text = (*env)->GetStringUTFChars(env, file, NULL);
    size_t length = 0;
    unsigned char *in = base64Decode(text, &length);
    (*env)->ReleaseStringUTFChars(env, file, text);
    if (in == NULL || length < 5 || memcmp(in, "FPRD\1", 5) != 0) {
        free(in);
        return FORMAT_ERROR;
    }
    RawData read = {0};
    size_t p = 5;
    int ok = 1;
    while (ok && p < length) {
        char kind = (char) in[p++];
        size_t keyLength, valueLength;
        ok = (kind == 'D' || kind == 'E' || kind == 'I') && p + 4 <= length;
        if (!ok) break;
        keyLength = getLength(in + p);
        p += 4;
        ok = keyLength <= length - p && length - p - keyLength >= 4;
        if (!ok) break;
        char *key = malloc(keyLength + 1);
        memcpy(key, in + p, keyLength);
        key[keyLength] = 0;
        p += keyLength;
        valueLength = getLength(in + p);
        p += 4;
        ok = valueLength <= length - p;
        if (ok) {
            addEntry(&read, kind, key, in + p, valueLength);
            p += valueLength;
        }
        free(key);
    }
    free(in);
    if (!ok) {
        clearEntries(&read);
        free(read.entries);
        return FORMAT_ERROR;
    }
    clearEntries(data);
    free(data->entries);
    data->entries = read.entries;
    data->count = read.count;
    data->capacity = read.capacity;
    return 0;
}
