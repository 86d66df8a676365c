/*
 * Stand-in for the engine's native library libRTMPStream, which this project does not have.
 * It defines only the native members that the Java classes call.
 *
 * RTMPStream and RTMPSource: Create is where the engine checks the licence key. This stand-in
 * holds no key and refuses every licence with N_LICENSE_INVALID (100), so no native instance
 * ever exists and every other call answers N_NOT_INITIALIZED (1) and does nothing else.
 *
 * BandwidthCheckNative needs no licence and does the real work through librtmp: it publishes
 * filler FLV video tags to <url>/<stream id>, at most at the maximum bitrate, and measures the
 * bitrate actually sent once a second.
 */
#include <jni.h>
#include <librtmp/rtmp.h>
#include <librtmp/log.h>
#include <netdb.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define N_NOT_INITIALIZED 1
#define N_SENDING_DATA_FAILED 6
#define N_INVALID_ARGUMENT 7
#define N_LICENSE_INVALID 100
#define N_TCP_CONNECT_FAILED 201
#define N_RTMP_CONNECT_FAILED 203

#define FILLER_SIZE 1024        /* body bytes of one filler video tag */
#define FLV_TAG_HEADER 11
#define FLV_TAG_TRAILER 4       /* previous tag size */
#define MAX_SAMPLES 3600

/* ---- RTMPStream ---- */

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPStream_Create(JNIEnv *env, jobject self,
    jstring license, jstring logPath, jint logLevel, jint logEnabled, jint sendRtmp, jint recordMp4)
{
  return N_LICENSE_INVALID;
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPStream_nInitRtmp(JNIEnv *env, jobject self,
    jstring uri, jstring streamname, jboolean haveVideo, jint width, jint height, jint framerate,
    jint bitrate, jboolean haveAudio, jint audioSampleRate, jint audioBitrate, jint audioChannels,
    jstring authUser, jstring authPass)
{
  return N_NOT_INITIALIZED;
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPStream_nInitMp4(JNIEnv *env, jobject self,
    jstring path, jboolean haveVideo, jint width, jint height, jint framerate, jint bitrate,
    jboolean haveAudio, jint audioSampleRate, jint audioBitrate, jint audioChannels)
{
  return N_NOT_INITIALIZED;
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPStream_Close(JNIEnv *env, jobject self)
{
  return N_NOT_INITIALIZED;
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPStream_Release(JNIEnv *env, jobject self)
{
  return N_NOT_INITIALIZED;
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPStream_PutVideo(JNIEnv *env, jobject self,
    jbyteArray data, jint length, jlong pts, jint type, jint keyDetected)
{
  return N_NOT_INITIALIZED;
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPStream_PutAudio(JNIEnv *env, jobject self,
    jbyteArray data, jint length, jlong pts, jint type, jint aacHeaderDetected)
{
  return N_NOT_INITIALIZED;
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPStream_FlushBuffer(JNIEnv *env, jobject self)
{
  return N_NOT_INITIALIZED;
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPStream_SetLogLevel(JNIEnv *env, jobject self,
    jint logLevel)
{
  return N_NOT_INITIALIZED;
}

/* ---- RTMPSource ---- */

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPSource_Create(JNIEnv *env, jobject self,
    jstring license, jstring logPath, jint logLevel, jint logEnabled)
{
  return N_LICENSE_INVALID;
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPSource_nInit(JNIEnv *env, jobject self,
    jstring url, jstring streamname, jboolean haveVideo, jboolean haveAudio, jstring authUser,
    jstring authPass)
{
  return N_NOT_INITIALIZED;
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPSource_GetTrackFormat(JNIEnv *env,
    jobject self, jint track, jobject format, jobject mdata)
{
  return N_NOT_INITIALIZED;
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPSource_GetData(JNIEnv *env, jobject self,
    jint track, jobject mdata)
{
  return N_NOT_INITIALIZED;
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPSource_Close(JNIEnv *env, jobject self)
{
  return N_NOT_INITIALIZED;
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPSource_Release(JNIEnv *env, jobject self)
{
  return N_NOT_INITIALIZED;
}

/* ---- BandwidthCheckNative ---- */

static volatile int forceStopRequested = 0;
static volatile int abortRequested = 0;

static int64_t nowMs(void)
{
  struct timespec ts;
  clock_gettime(CLOCK_MONOTONIC, &ts);
  return (int64_t) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static int compareInt(const void *a, const void *b)
{
  int x = *(const int *) a, y = *(const int *) b;
  return (x > y) - (x < y);
}

static jobject newResult(JNIEnv *env, int avg, int median, int max, int min, int runTimeMs,
    int errorCode)
{
  jclass cls = (*env)->FindClass(env, "net/dortavo/rtmp/jni/BandwidthCheckResult");
  jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(IIIIII)V");
  return (*env)->NewObject(env, cls, ctor, avg, median, max, min, runTimeMs, errorCode);
}

/* TCP connect (RTMP_Connect0) and RTMP handshake and connect (RTMP_Connect1) apart, so that
 * their failures give their own codes. */
static int connectAndPublish(RTMP *r)
{
  char host[256];
  char port[16];
  struct addrinfo hints, *addr = NULL;
  int ok;

  if (r->Link.hostname.av_len <= 0 || r->Link.hostname.av_len >= (int) sizeof(host))
    return N_INVALID_ARGUMENT;
  memcpy(host, r->Link.hostname.av_val, r->Link.hostname.av_len);
  host[r->Link.hostname.av_len] = '\0';
  snprintf(port, sizeof(port), "%d", r->Link.port ? r->Link.port : 1935);

  memset(&hints, 0, sizeof(hints));
  hints.ai_family = AF_INET;
  hints.ai_socktype = SOCK_STREAM;
  if (getaddrinfo(host, port, &hints, &addr) != 0 || addr == NULL)
    return N_TCP_CONNECT_FAILED;
  ok = RTMP_Connect0(r, addr->ai_addr);
  freeaddrinfo(addr);
  if (!ok)
    return N_TCP_CONNECT_FAILED;
  if (!RTMP_Connect1(r, NULL) || !RTMP_ConnectStream(r, 0))
    return N_RTMP_CONNECT_FAILED;
  return 0;
}

static int writeFillerTag(RTMP *r, char *tag, uint32_t timestamp)
{
  int size = FLV_TAG_HEADER + FILLER_SIZE + FLV_TAG_TRAILER;
  int tagSize = FLV_TAG_HEADER + FILLER_SIZE;

  tag[0] = 9; /* video */
  tag[1] = (FILLER_SIZE >> 16) & 0xff;
  tag[2] = (FILLER_SIZE >> 8) & 0xff;
  tag[3] = FILLER_SIZE & 0xff;
  tag[4] = (timestamp >> 16) & 0xff;
  tag[5] = (timestamp >> 8) & 0xff;
  tag[6] = timestamp & 0xff;
  tag[7] = (timestamp >> 24) & 0xff;
  tag[8] = tag[9] = tag[10] = 0; /* stream id */
  tag[FLV_TAG_HEADER] = 0x12;    /* key frame, Sorenson H.263: never decoded, only counted */
  tag[size - 4] = (tagSize >> 24) & 0xff;
  tag[size - 3] = (tagSize >> 16) & 0xff;
  tag[size - 2] = (tagSize >> 8) & 0xff;
  tag[size - 1] = tagSize & 0xff;
  return RTMP_Write(r, tag, size) > 0 ? size : -1;
}

/* Called by BandwidthCheck as (preroll seconds, run time seconds, maximum bitrate, RTMP URL,
 * stream id). */
JNIEXPORT jobject JNICALL Java_net_dortavo_rtmp_jni_BandwidthCheckNative_RunBandwidthCheck(
    JNIEnv *env, jobject self, jint prerollSeconds, jint runTimeSeconds, jint maxBitrate,
    jstring rtmpUrl, jstring streamId)
{
  int samples[MAX_SAMPLES];
  char tag[FLV_TAG_HEADER + FILLER_SIZE + FLV_TAG_TRAILER];
  const char *url = rtmpUrl ? (*env)->GetStringUTFChars(env, rtmpUrl, NULL) : NULL;
  const char *id = streamId ? (*env)->GetStringUTFChars(env, streamId, NULL) : NULL;
  char *fullUrl;
  RTMP *r;
  int error = 0, sampleCount = 0, currentSecond = 0;
  int64_t start, elapsed = 0, sentBytes = 0, secondBytes = 0;
  int64_t runMs = (int64_t) runTimeSeconds * 1000;
  int avg = 0, median = 0, max = 0, min = 0;

  forceStopRequested = 0;
  abortRequested = 0;

  fullUrl = malloc(strlen(url ? url : "") + strlen(id ? id : "") + 2);
  sprintf(fullUrl, "%s/%s", url ? url : "", id ? id : "");
  if (url) (*env)->ReleaseStringUTFChars(env, rtmpUrl, url);
  if (id) (*env)->ReleaseStringUTFChars(env, streamId, id);

  RTMP_LogSetLevel(RTMP_LOGCRIT);
  r = RTMP_Alloc();
  RTMP_Init(r);
  if (!RTMP_SetupURL(r, fullUrl)) {
    error = N_INVALID_ARGUMENT;
  } else {
    RTMP_EnableWrite(r);
    error = connectAndPublish(r);
  }

  if (error == 0) {
    memset(tag, 0, sizeof(tag));
    start = nowMs();
    while (!forceStopRequested && !abortRequested) {
      elapsed = nowMs() - start;
      /* close every whole second that has passed; the preroll seconds are left out */
      while (currentSecond < elapsed / 1000 && currentSecond < runTimeSeconds) {
        if (currentSecond >= prerollSeconds && sampleCount < MAX_SAMPLES)
          samples[sampleCount++] = (int) (secondBytes * 8);
        secondBytes = 0;
        currentSecond++;
      }
      if (elapsed >= runMs)
        break;
      if (sentBytes * 8000 >= (int64_t) maxBitrate * elapsed) {
        usleep(1000);
        continue;
      }
      int written = writeFillerTag(r, tag, (uint32_t) elapsed);
      if (written < 0) {
        error = N_SENDING_DATA_FAILED;
        break;
      }
      sentBytes += written;
      secondBytes += written;
    }
    elapsed = nowMs() - start;
  }
  RTMP_Close(r);
  RTMP_Free(r);
  free(fullUrl);

  if (abortRequested)
    return NULL;

  if (sampleCount > 0) {
    int64_t sum = 0;
    qsort(samples, sampleCount, sizeof(int), compareInt);
    for (int i = 0; i < sampleCount; i++)
      sum += samples[i];
    avg = (int) (sum / sampleCount);
    min = samples[0];
    max = samples[sampleCount - 1];
    median = sampleCount % 2 ? samples[sampleCount / 2]
        : (int) (((int64_t) samples[sampleCount / 2 - 1] + samples[sampleCount / 2]) / 2);
  }
  return newResult(env, avg, median, max, min, (int) elapsed, error);
}

JNIEXPORT void JNICALL Java_net_dortavo_rtmp_jni_BandwidthCheckNative_ForceStop(JNIEnv *env,
    jobject self)
{
  forceStopRequested = 1;
}

JNIEXPORT void JNICALL Java_net_dortavo_rtmp_jni_BandwidthCheckNative_Abort(JNIEnv *env,
    jobject self)
{
  abortRequested = 1;
}
