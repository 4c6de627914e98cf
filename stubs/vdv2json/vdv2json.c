/*
 * Stand-in for the native parser library vdv2json-lib, which is not served here and is not rebuilt.
 * It walks its input as BER-TLV and answers in the JSON shape that JsonTransformer reads into
 * Cppparseresult; it checks no signatures and replaces no texts. Built by the pom with gcc.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    char *data;
    size_t len, cap;
} buf;

static void put(buf *b, const char *s, size_t n) {
    if (b->len + n > b->cap) {
        b->cap = (b->len + n) * 2 + 64;
        b->data = realloc(b->data, b->cap);
    }
    memcpy(b->data + b->len, s, n);
    b->len += n;
}

static void puts_(buf *b, const char *s) { put(b, s, strlen(s)); }

static void put_hex(buf *b, const unsigned char *p, size_t n) {
    static const char digits[] = "0123456789ABCDEF";
    for (size_t i = 0; i < n; i++) {
        char pair[2] = {digits[p[i] >> 4], digits[p[i] & 0x0F]};
        put(b, pair, 2);
    }
}

static void put_quoted_hex(buf *b, const unsigned char *p, size_t n) {
    puts_(b, "\"");
    put_hex(b, p, n);
    puts_(b, "\"");
}

/* A value as text where every byte is printable ASCII, else as hex. */
static void put_value(buf *b, const unsigned char *p, size_t n) {
    size_t i = 0;
    while (i < n && p[i] >= 0x20 && p[i] < 0x7F) i++;
    if (n == 0 || i < n) {
        put_quoted_hex(b, p, n);
        return;
    }
    puts_(b, "\"");
    for (i = 0; i < n; i++) {
        if (p[i] == '"' || p[i] == '\\') puts_(b, "\\");
        put(b, (const char *) p + i, 1);
    }
    puts_(b, "\"");
}

/* Writes the TLVs of p[0..n) as tree nodes, comma separated; returns 0 where they are not well-formed. */
static int tlv_list(buf *b, const unsigned char *p, size_t n) {
    size_t i = 0;
    while (i < n) {
        size_t tag = i;
        if ((p[i++] & 0x1F) == 0x1F) {
            do {
                if (i >= n) return 0;
            } while (p[i++] & 0x80);
        }
        size_t tag_len = i - tag;
        if (i >= n) return 0;
        size_t len = p[i++];
        if (len & 0x80) {
            size_t count = len & 0x7F;
            if (count == 0 || count > 4 || n - i < count) return 0;
            for (len = 0; count > 0; count--) len = (len << 8) | p[i++];
        }
        if (len > n - i) return 0;
        if (tag > 0) puts_(b, ",");
        puts_(b, "{\"name\":\"Tag ");
        put_hex(b, p + tag, tag_len);
        if (p[tag] & 0x20) {
            puts_(b, "\",\"typ\":\"konstruiert\",\"items\":[");
            if (!tlv_list(b, p + i, len)) return 0;
            puts_(b, "]}");
        } else {
            puts_(b, "\",\"typ\":\"primitiv\",\"value\":");
            put_value(b, p + i, len);
            puts_(b, ",\"hex\":");
            put_quoted_hex(b, p + i, len);
            puts_(b, ",\"text\":null}");
        }
        i += len;
    }
    return 1;
}

/* Writes the whole answer with one expert view item; returns whether the data was well-formed TLV. */
static int item(buf *out, const char *type, const unsigned char *p, size_t n, const char *apdus, int e8,
                const char *error) {
    buf tree = {0};
    int ok = error == NULL && n > 0 && tlv_list(&tree, p, n);
    puts_(out, "{\"expertview\":[{\"type\":\"");
    puts_(out, type);
    puts_(out, "\",\"base16\":");
    put_quoted_hex(out, p, n);
    puts_(out, ",\"error\":");
    if (ok) {
        puts_(out, "null,\"parsed\":{\"name\":null,\"typ\":\"BER-TLV\",\"items\":[");
        put(out, tree.data, tree.len);
        puts_(out, "]}");
    } else {
        puts_(out, "\"");
        puts_(out, error ? error : "ung\xc3\xbcltiges BER-TLV");
        puts_(out, "\",\"parsed\":null");
    }
    puts_(out, ",\"apdus\":[");
    puts_(out, apdus);
    puts_(out, "],\"e8\":");
    if (e8)
        put_quoted_hex(out, p, n);
    else
        puts_(out, "null");
    puts_(out, "}],\"passengerview\":[],\"version\":2115,\"valid\":true}");
    free(tree.data);
    return ok;
}

static jbyteArray answer(JNIEnv *env, buf *b) {
    jbyteArray result = (*env)->NewByteArray(env, (jsize) b->len);
    (*env)->SetByteArrayRegion(env, result, 0, (jsize) b->len, (const jbyte *) b->data);
    free(b->data);
    return result;
}

static unsigned char *bytes_of(JNIEnv *env, jbyteArray array, jsize *n) {
    *n = array ? (*env)->GetArrayLength(env, array) : 0;
    unsigned char *p = malloc(*n + 1);
    if (*n > 0) (*env)->GetByteArrayRegion(env, array, 0, *n, (jbyte *) p);
    return p;
}

static void apdu_leaf(buf *b, const char *name, const unsigned char *p, size_t n) {
    puts_(b, "{\"name\":\"");
    puts_(b, name);
    puts_(b, "\",\"typ\":\"APDU\",\"value\":");
    put_quoted_hex(b, p, n);
    puts_(b, ",\"hex\":");
    put_quoted_hex(b, p, n);
    puts_(b, ",\"text\":null}");
}

/* Reads the card with one READ BINARY through CPPHandler.nfccall and parses the answer's data. */
JNIEXPORT jbyteArray JNICALL Java_de_quavatra_eticketinfo_CPPHandler_cppProcessNM(JNIEnv *env, jobject thiz) {
    static const unsigned char read_binary[] = {0x00, 0xB0, 0x00, 0x00, 0x00};
    jmethodID nfccall = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "nfccall", "([B)[B");
    jbyteArray command = (*env)->NewByteArray(env, sizeof read_binary);
    (*env)->SetByteArrayRegion(env, command, 0, sizeof read_binary, (const jbyte *) read_binary);
    jbyteArray response = (*env)->CallObjectMethod(env, thiz, nfccall, command);
    if ((*env)->ExceptionCheck(env)) return NULL;

    jsize n;
    unsigned char *r = bytes_of(env, response, &n);
    buf out = {0};
    if (n > 0) {
        buf apdus = {0};
        apdu_leaf(&apdus, "Kommando", read_binary, sizeof read_binary);
        puts_(&apdus, ",");
        apdu_leaf(&apdus, "Antwort", r, n);
        put(&apdus, "", 1);
        if (n >= 2 && r[n - 2] == 0x90 && r[n - 1] == 0x00) {
            item(&out, "NM", r, n - 2, apdus.data, 0, NULL);
        } else {
            char error[40];
            if (n >= 2)
                snprintf(error, sizeof error, "Statuswort %02X%02X", r[n - 2], r[n - 1]);
            else
                snprintf(error, sizeof error, "Antwort ohne Statuswort");
            item(&out, "NM", r, n, apdus.data, 0, error);
        }
        free(apdus.data);
    }
    free(r);
    return answer(env, &out);
}

/* An E8 block is one item that carries its hex for the export and its error; a barcode that is not
 * well-formed gives an empty answer. */
static jbyteArray decode(JNIEnv *env, jbyteArray data, const char *type, int e8) {
    jsize n;
    unsigned char *p = bytes_of(env, data, &n);
    buf out = {0};
    if (!item(&out, type, p, n, "", e8, NULL) && !e8) out.len = 0;
    free(p);
    return answer(env, &out);
}

JNIEXPORT jbyteArray JNICALL Java_de_quavatra_eticketinfo_CPPHandler_cppDecodeBarcode(JNIEnv *env, jobject thiz,
                                                                                      jbyteArray data) {
    return decode(env, data, "STB", 0);
}

JNIEXPORT jbyteArray JNICALL Java_de_quavatra_eticketinfo_CPPHandler_cppDecodeE8(JNIEnv *env, jobject thiz,
                                                                                jbyteArray data) {
    return decode(env, data, "BER (1)", 1);
}

JNIEXPORT jboolean JNICALL Java_de_quavatra_eticketinfo_CPPHandler_cppLoadCertificates(JNIEnv *env, jobject thiz,
                                                                                       jobject assets) {
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_de_quavatra_eticketinfo_CPPHandler_cppLoadTextReplacements(JNIEnv *env, jobject thiz,
                                                                                           jobject assets) {
    return JNI_TRUE;
}
