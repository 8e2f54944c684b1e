/* Stand-in for gomobile's generated JNI glue: each native method of the Java proxies in
 * com.talsatec.rgvpn.core.mobile and go.Seq, passed on to the Go half in main.go. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include "_cgo_export.h"

#define FN(cls, name) JNIEXPORT JNICALL Java_com_talsatec_rgvpn_core_mobile_##cls##_##name

static char *cs(JNIEnv *env, jstring s) {
    if (s == NULL) return strdup("");
    const char *utf = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(utf);
    (*env)->ReleaseStringUTFChars(env, s, utf);
    return copy;
}

static jstring js(JNIEnv *env, char *s) {
    if (s == NULL) return NULL;
    jstring r = (*env)->NewStringUTF(env, s);
    free(s);
    return r;
}

static int refOf(JNIEnv *env, jobject o) {
    return (*env)->GetIntField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), "refnum", "I"));
}

/* Throws err as java.lang.Exception when set; returns whether it did. */
static int thrown(JNIEnv *env, char *err) {
    if (err == NULL) return 0;
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/Exception"), err);
    free(err);
    return 1;
}

static jobject wrap(JNIEnv *env, const char *name, int ref) {
    jclass c = (*env)->FindClass(env, name);
    return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(I)V"), ref);
}

static char *call(JNIEnv *env, int op, jstring a, jstring b, jstring c, jstring d, jstring e, int *ref, char **err) {
    char *s[5] = {cs(env, a), cs(env, b), cs(env, c), cs(env, d), cs(env, e)};
    char *r = rgCall(op, s[0], s[1], s[2], s[3], s[4], ref, err);
    for (int i = 0; i < 5; i++) free(s[i]);
    return r;
}

int rg_protect(uintptr_t envp, uintptr_t obj, int fd) {
    JNIEnv *env = (JNIEnv *) envp;
    jobject o = (jobject) obj;
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), "protect", "(I)Z");
    jboolean ok = (*env)->CallBooleanMethod(env, o, m, fd);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return 0; }
    return ok;
}

JNIEXPORT void JNICALL Java_go_Seq_incRef(JNIEnv *env, jclass c, jint ref) { rgInc(ref); }
JNIEXPORT void JNICALL Java_go_Seq_destroyRef(JNIEnv *env, jclass c, jint ref) { rgDrop(ref); }

void FN(Mobile, _1init)(JNIEnv *env, jclass c) {}

jobject FN(Mobile, describe)(JNIEnv *env, jclass c, jstring config) {
    int ref = 0; char *err = NULL;
    free(call(env, 0, config, NULL, NULL, NULL, NULL, &ref, &err));
    return thrown(env, err) ? NULL : wrap(env, "com/talsatec/rgvpn/core/mobile/ConfigInfo", ref);
}

jobject FN(Mobile, parseShare)(JNIEnv *env, jclass c, jstring share) {
    int ref = 0; char *err = NULL;
    free(call(env, 3, share, NULL, NULL, NULL, NULL, &ref, &err));
    return thrown(env, err) ? NULL : wrap(env, "com/talsatec/rgvpn/core/mobile/ShareInfo", ref);
}

jstring FN(Mobile, buildShare)(JNIEnv *env, jclass c, jstring a, jstring b, jstring d, jstring e, jstring f) {
    int ref = 0; char *err = NULL;
    char *r = call(env, 1, a, b, d, e, f, &ref, &err);
    if (thrown(env, err)) { free(r); return NULL; }
    return js(env, r);
}

jstring FN(Mobile, importShare)(JNIEnv *env, jclass c, jstring a) {
    int ref = 0; char *err = NULL;
    char *r = call(env, 2, a, NULL, NULL, NULL, NULL, &ref, &err);
    if (thrown(env, err)) { free(r); return NULL; }
    return js(env, r);
}

jstring FN(Mobile, lastLogs)(JNIEnv *env, jclass c) {
    int ref = 0; char *err = NULL;
    return js(env, call(env, 4, NULL, NULL, NULL, NULL, NULL, &ref, &err));
}

jstring FN(Mobile, version)(JNIEnv *env, jclass c) {
    int ref = 0; char *err = NULL;
    return js(env, call(env, 6, NULL, NULL, NULL, NULL, NULL, &ref, &err));
}

void FN(Mobile, clearLogs)(JNIEnv *env, jclass c) {
    int ref = 0; char *err = NULL;
    free(call(env, 5, NULL, NULL, NULL, NULL, NULL, &ref, &err));
}

void FN(Mobile, validate)(JNIEnv *env, jclass c, jstring config) {
    int ref = 0; char *err = NULL;
    free(call(env, 7, config, NULL, NULL, NULL, NULL, &ref, &err));
    thrown(env, err);
}

jobject FN(Mobile, start)(JNIEnv *env, jclass c, jint fd, jstring config, jobject protector) {
    char *err = NULL, *text = cs(env, config);
    int ref = rgStart(fd, text, (uintptr_t) env, (uintptr_t) protector, &err);
    free(text);
    return thrown(env, err) ? NULL : wrap(env, "com/talsatec/rgvpn/core/mobile/Tunnel", ref);
}

jboolean FN(Mobile_00024proxyProtector, protect)(JNIEnv *env, jobject o, jint fd) { return rgProtect(refOf(env, o), fd); }

jint FN(ConfigInfo, _1_1New)(JNIEnv *env, jclass c) { return rgNew(0); }
jint FN(ShareInfo, _1_1New)(JNIEnv *env, jclass c) { return rgNew(1); }
jint FN(Tunnel, _1_1New)(JNIEnv *env, jclass c) { return rgNew(2); }

void FN(Tunnel, stop)(JNIEnv *env, jobject o) { rgTunnel(refOf(env, o), 0); }
jstring FN(Tunnel, status)(JNIEnv *env, jobject o) { return js(env, rgTunnel(refOf(env, o), 1)); }

#define FIELD(cls, name) \
jstring FN(cls, get##name)(JNIEnv *env, jobject o) { return js(env, rgGet(refOf(env, o), #name)); } \
void FN(cls, set##name)(JNIEnv *env, jobject o, jstring v) { char *s = cs(env, v); rgSet(refOf(env, o), #name, s); free(s); }
FIELD(ConfigInfo, Addresses)
FIELD(ConfigInfo, DNS)
FIELD(ConfigInfo, Routes)
FIELD(ConfigInfo, Profile)
FIELD(ConfigInfo, Endpoint)
FIELD(ShareInfo, Name)
FIELD(ShareInfo, Config)
FIELD(ShareInfo, AdminURL)
FIELD(ShareInfo, AdminToken)
FIELD(ShareInfo, Role)

jint FN(ConfigInfo, getMTU)(JNIEnv *env, jobject o) { return rgGetInt(refOf(env, o), "MTU"); }
void FN(ConfigInfo, setMTU)(JNIEnv *env, jobject o, jint v) { rgSetInt(refOf(env, o), "MTU", v); }
