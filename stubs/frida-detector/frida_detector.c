/*
 * Stand-in for the app's native instrumentation detector, libfrida-detector (README "Stand-ins"): the
 * library is not in the repository. Like the detector AndroidDevicePosture expects, it starts a thread
 * that looks, every interval seconds, for an instrumentation toolkit mapped into the process or
 * running in one of its threads, and reports each finding to
 * AndroidDevicePosture.instrumentationDetected(String cause).
 */
#include <jni.h>
#include <dirent.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

static JavaVM *vm;
static jclass posture;
static volatile int interval = 60;
static int started;

static int mapped(char *cause, size_t n) {
    FILE *f = fopen("/proc/self/maps", "r");
    char line[512];
    int found = 0;
    if (!f) return 0;
    while (!found && fgets(line, sizeof line, f)) {
        if (strstr(line, "frida") || strstr(line, "gum-js")) {
            snprintf(cause, n, "mapped: %s", strrchr(line, ' ') ? strrchr(line, ' ') + 1 : line);
            cause[strcspn(cause, "\n")] = 0;
            found = 1;
        }
    }
    fclose(f);
    return found;
}

static int threads(char *cause, size_t n) {
    DIR *d = opendir("/proc/self/task");
    struct dirent *e;
    int found = 0;
    if (!d) return 0;
    while (!found && (e = readdir(d))) {
        char path[300], name[64] = {0};
        FILE *f;
        snprintf(path, sizeof path, "/proc/self/task/%s/comm", e->d_name);
        if (!(f = fopen(path, "r"))) continue;
        if (fgets(name, sizeof name, f) && (strstr(name, "gum-js-loop") || strstr(name, "gmain") || strstr(name, "frida"))) {
            name[strcspn(name, "\n")] = 0;
            snprintf(cause, n, "thread: %s", name);
            found = 1;
        }
        fclose(f);
    }
    closedir(d);
    return found;
}

static void report(const char *cause) {
    JNIEnv *env;
    if ((*vm)->AttachCurrentThread(vm, (void **) &env, NULL) != JNI_OK) return;
    jmethodID m = (*env)->GetStaticMethodID(env, posture, "instrumentationDetected", "(Ljava/lang/String;)V");
    if (m) (*env)->CallStaticVoidMethod(env, posture, m, (*env)->NewStringUTF(env, cause));
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    (*vm)->DetachCurrentThread(vm);
}

static void *run(void *arg) {
    (void) arg;
    for (;;) {
        char cause[256];
        if (mapped(cause, sizeof cause) || threads(cause, sizeof cause)) report(cause);
        sleep(interval > 0 ? interval : 1);
    }
    return NULL;
}

JNIEXPORT void JNICALL Java_com_velledex_cacheengine_AndroidDevicePosture_startFridaDetector(JNIEnv *env, jclass cls, jint seconds, jint sdk) {
    pthread_t t;
    (void) sdk;
    interval = seconds;
    if (started) return;
    started = 1;
    (*env)->GetJavaVM(env, &vm);
    posture = (*env)->NewGlobalRef(env, cls);
    pthread_create(&t, NULL, run, NULL);
    pthread_detach(t);
}

JNIEXPORT void JNICALL Java_com_velledex_cacheengine_AndroidDevicePosture_setFridaDetectorInterval(JNIEnv *env, jclass cls, jint seconds) {
    (void) env; (void) cls;
    interval = seconds;
}
