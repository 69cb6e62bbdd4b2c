/*
 * Stand-in for libmibeno_stream_engine, the maker's native stream engine, which can't be had here.
 * It holds only what MibenoBinderImpl calls: create() starts one thread that enumerates the
 * runtime's tracker through the binder's handle_client_* methods and keeps its descriptor;
 * destroy() stops that thread and releases the descriptor.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

/* One create()'s state: its binder, its thread and the descriptor that the thread got. */
typedef struct engine {
    jobject binder;
    pthread_t thread;
    volatile int stopping;
    int fd;
    struct engine *next;
} engine;

static JavaVM *vm;
static engine *engines;
static pthread_mutex_t engines_lock = PTHREAD_MUTEX_INITIALIZER;

/* Asks for the tracker's URL every 10 ms until one is named, then for its descriptor by serial. */
static void *enumerate(void *arg) {
    engine *e = arg;
    JNIEnv *env;
    (*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL);
    jclass cls = (*env)->GetObjectClass(env, e->binder);
    jmethodID getTrackerURL = (*env)->GetMethodID(env, cls, "handle_client_getTrackerURL", "()Ljava/lang/String;");
    jmethodID getFd = (*env)->GetMethodID(env, cls, "handle_client_getFd", "(Ljava/lang/String;)I");
    struct timespec pause = {0, 10 * 1000 * 1000};

    while (!e->stopping && e->fd == -1) {
        jstring url = (*env)->CallObjectMethod(env, e->binder, getTrackerURL);
        const char *chars = url ? (*env)->GetStringUTFChars(env, url, NULL) : NULL;
        const char *serial = chars ? strstr(chars, "://") : NULL;
        if (serial && serial[3]) {
            jstring name = (*env)->NewStringUTF(env, serial + 3);
            e->fd = (*env)->CallIntMethod(env, e->binder, getFd, name);
            (*env)->DeleteLocalRef(env, name);
        }
        if (chars) {
            (*env)->ReleaseStringUTFChars(env, url, chars);
        }
        (*env)->DeleteLocalRef(env, url);
        (*env)->ExceptionClear(env);
        if (e->fd == -1) {
            nanosleep(&pause, NULL);
        }
    }
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

JNIEXPORT void JNICALL Java_com_mibeno_binder_MibenoBinderImpl_create(JNIEnv *env, jobject binder) {
    engine *e = calloc(1, sizeof(engine));
    (*env)->GetJavaVM(env, &vm);
    e->binder = (*env)->NewGlobalRef(env, binder);
    e->fd = -1;
    pthread_mutex_lock(&engines_lock);
    e->next = engines;
    engines = e;
    pthread_mutex_unlock(&engines_lock);
    pthread_create(&e->thread, NULL, enumerate, e);
}

JNIEXPORT void JNICALL Java_com_mibeno_binder_MibenoBinderImpl_destroy(JNIEnv *env, jobject binder) {
    engine *e = NULL;
    pthread_mutex_lock(&engines_lock);
    for (engine **p = &engines; *p; p = &(*p)->next) {
        if ((*env)->IsSameObject(env, (*p)->binder, binder)) {
            e = *p;
            *p = e->next;
            break;
        }
    }
    pthread_mutex_unlock(&engines_lock);
    if (e == NULL) {
        return;
    }
    e->stopping = 1;
    pthread_join(e->thread, NULL);
    if (e->fd != -1) {
        jmethodID releaseFd = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, binder), "handle_client_releaseFd", "(I)V");
        (*env)->CallVoidMethod(env, binder, releaseFd, e->fd);
    }
    (*env)->DeleteGlobalRef(env, e->binder);
    free(e);
}
