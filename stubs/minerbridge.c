/*
 * Stand-in for the native JNI bridge "minerbridge" that MinerBridge loads. The real bridge runs
 * the outside miner; this one does no mining: startWithCmdline blocks until requestStop is
 * called, then returns 0 (the miner's exit code for a clean stop).
 */
#include <jni.h>
#include <pthread.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t stopped = PTHREAD_COND_INITIALIZER;
static int stop_requested = 0;

JNIEXPORT jint JNICALL
Java_net_velvebex_hoodroid_MinerBridge_startWithCmdline(JNIEnv *env, jclass cls, jstring cmdline)
{
    pthread_mutex_lock(&lock);
    while (!stop_requested)
        pthread_cond_wait(&stopped, &lock);
    stop_requested = 0;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT void JNICALL
Java_net_velvebex_hoodroid_MinerBridge_requestStop(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    stop_requested = 1;
    pthread_cond_broadcast(&stopped);
    pthread_mutex_unlock(&lock);
}
