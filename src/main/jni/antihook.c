/*
 * libantihook: go() starts one thread that reads this process's memory map every
 * SCAN_INTERVAL_SECONDS and calls IjmStart.MSend(path, type) once a round for each
 * hook framework with a file mapped there; onExit() stops it.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <time.h>

#define SCAN_INTERVAL_SECONDS 3
#define MAPS_PATH "/proc/self/maps"

struct hook_framework {
    const char *marker;   /* text that a mapped file's path holds */
    const char *type;     /* the attack type handed to MSend */
};

static const struct hook_framework FRAMEWORKS[] = {
    {"XposedBridge", "Xposed"},
    {"substrate", "Substrate"},
    {"frida", "Frida"},
};
#define FRAMEWORK_COUNT (sizeof(FRAMEWORKS) / sizeof(FRAMEWORKS[0]))

static JavaVM *g_vm;
static jclass g_class;          /* global reference: FindClass can't see IjmStart on our thread */
static jmethodID g_msend;
static pthread_t g_thread;
static int g_running;
static int g_stop;
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t g_wake = PTHREAD_COND_INITIALIZER;

static void report(JNIEnv *env, const char *path, const char *type) {
    jstring jpath = (*env)->NewStringUTF(env, path);
    jstring jtype = (*env)->NewStringUTF(env, type);
    if (jpath != NULL && jtype != NULL) {
        (*env)->CallStaticVoidMethod(env, g_class, g_msend, jpath, jtype);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    if (jpath != NULL) (*env)->DeleteLocalRef(env, jpath);
    if (jtype != NULL) (*env)->DeleteLocalRef(env, jtype);
}

/* One round: the first mapped file of each framework is reported. */
static void scan(JNIEnv *env) {
    int seen[FRAMEWORK_COUNT] = {0};
    char line[4352];
    FILE *maps = fopen(MAPS_PATH, "r");
    if (maps == NULL) {
        return;
    }
    while (fgets(line, sizeof(line), maps) != NULL) {
        /* address perms offset dev inode path: a file's path starts at the first '/'. */
        char *path = strchr(line, '/');
        if (path == NULL) {
            continue;
        }
        path[strcspn(path, "\n")] = '\0';
        for (size_t i = 0; i < FRAMEWORK_COUNT; i++) {
            if (!seen[i] && strstr(path, FRAMEWORKS[i].marker) != NULL) {
                seen[i] = 1;
                report(env, path, FRAMEWORKS[i].type);
            }
        }
    }
    fclose(maps);
}

static void *detect(void *unused) {
    JNIEnv *env = NULL;
    (void) unused;
    if ((*g_vm)->AttachCurrentThread(g_vm, (void **) &env, NULL) != JNI_OK) {
        return NULL;
    }
    pthread_mutex_lock(&g_lock);
    while (!g_stop) {
        pthread_mutex_unlock(&g_lock);
        scan(env);
        pthread_mutex_lock(&g_lock);
        struct timespec until;
        clock_gettime(CLOCK_REALTIME, &until);
        until.tv_sec += SCAN_INTERVAL_SECONDS;
        while (!g_stop && pthread_cond_timedwait(&g_wake, &g_lock, &until) == 0) {
        }
    }
    pthread_mutex_unlock(&g_lock);
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

JNIEXPORT jboolean JNICALL Java_com_bridalix_antihook_IjmStart_go(JNIEnv *env, jclass clazz) {
    jboolean started = JNI_TRUE;
    pthread_mutex_lock(&g_lock);
    if (!g_running) {
        (*env)->GetJavaVM(env, &g_vm);
        g_class = (*env)->NewGlobalRef(env, clazz);
        g_msend = (*env)->GetStaticMethodID(env, clazz, "MSend",
                                            "(Ljava/lang/String;Ljava/lang/String;)V");
        g_stop = 0;
        if (g_class != NULL && g_msend != NULL
                && pthread_create(&g_thread, NULL, detect, NULL) == 0) {
            g_running = 1;
        } else {
            if (g_class != NULL) (*env)->DeleteGlobalRef(env, g_class);
            g_class = NULL;
            started = JNI_FALSE;
        }
    }
    pthread_mutex_unlock(&g_lock);
    return started;
}

JNIEXPORT void JNICALL Java_com_bridalix_antihook_IjmStart_onExit(JNIEnv *env, jclass clazz) {
    (void) clazz;
    pthread_mutex_lock(&g_lock);
    if (!g_running) {
        pthread_mutex_unlock(&g_lock);
        return;
    }
    g_stop = 1;
    pthread_cond_broadcast(&g_wake);
    pthread_mutex_unlock(&g_lock);
    pthread_join(g_thread, NULL);
    pthread_mutex_lock(&g_lock);
    g_running = 0;
    (*env)->DeleteGlobalRef(env, g_class);
    g_class = NULL;
    pthread_mutex_unlock(&g_lock);
}
