/*
 * myopus: the natives of com.jalnebex.app.qasidah.audio.OpusFile. One Opus file is open at a
 * time; libopusfile decodes it to 48 kHz stereo 16-bit PCM. A mutex keeps the player's worker
 * thread and the UI thread (seek, close) from using the stream at once.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <opusfile.h>

static OggOpusFile *of;
static opus_int16 *pcm;
static int pcm_bytes;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

#define NATIVE(ret, name) JNIEXPORT ret JNICALL Java_com_jalnebex_app_qasidah_audio_OpusFile_##name

static void close_stream(void)
{
	if (of)
		op_free(of);
	of = NULL;
	free(pcm);
	pcm = NULL;
}

/* Opens the file with a read buffer of bufferSize bytes; returns its size in bytes, or a
 * negative libopusfile error when it cannot be opened. */
NATIVE(jint, OpenStream)(JNIEnv *env, jobject obj, jstring filename, jint bufferSize)
{
	const char *path = (*env)->GetStringUTFChars(env, filename, NULL);
	int err = 0;
	jint size;

	pthread_mutex_lock(&lock);
	close_stream();
	of = op_open_file(path, &err);
	(*env)->ReleaseStringUTFChars(env, filename, path);
	if (of) {
		pcm_bytes = bufferSize & ~3;
		pcm = malloc(pcm_bytes);
		size = (jint)op_raw_total(of, -1);
	}
	else
		size = err;
	pthread_mutex_unlock(&lock);
	return size;
}

/* Fills buffer with PCM (at most the open buffer size); returns the bytes written, 0 at the end
 * of the file, on a decoding error or with no open stream. */
NATIVE(jint, ReadStream)(JNIEnv *env, jobject obj, jbyteArray buffer)
{
	int want, got = 0, n;

	pthread_mutex_lock(&lock);
	if (of) {
		want = (*env)->GetArrayLength(env, buffer);
		if (want > pcm_bytes)
			want = pcm_bytes;
		want /= 4;
		while (got < want) {
			n = op_read_stereo(of, pcm + got * 2, (want - got) * 2);
			if (n == OP_HOLE)
				continue;
			if (n <= 0)
				break;
			got += n;
		}
		(*env)->SetByteArrayRegion(env, buffer, 0, got * 4, (jbyte *)pcm);
	}
	pthread_mutex_unlock(&lock);
	return got * 4;
}

NATIVE(void, CloseStream)(JNIEnv *env, jobject obj)
{
	pthread_mutex_lock(&lock);
	close_stream();
	pthread_mutex_unlock(&lock);
}

/* Total length in samples (per channel, at 48 kHz). */
NATIVE(jint, SizePcm)(JNIEnv *env, jobject obj)
{
	jint r = 0;

	pthread_mutex_lock(&lock);
	if (of)
		r = (jint)op_pcm_total(of, -1);
	pthread_mutex_unlock(&lock);
	return r;
}

NATIVE(jint, TellPcm)(JNIEnv *env, jobject obj)
{
	jint r = 0;

	pthread_mutex_lock(&lock);
	if (of)
		r = (jint)op_pcm_tell(of);
	pthread_mutex_unlock(&lock);
	return r;
}

NATIVE(jint, TellRaw)(JNIEnv *env, jobject obj)
{
	jint r = 0;

	pthread_mutex_lock(&lock);
	if (of)
		r = (jint)op_raw_tell(of);
	pthread_mutex_unlock(&lock);
	return r;
}

NATIVE(void, SeekPcm)(JNIEnv *env, jobject obj, jint position)
{
	pthread_mutex_lock(&lock);
	if (of)
		op_pcm_seek(of, position);
	pthread_mutex_unlock(&lock);
}

NATIVE(void, SeekRaw)(JNIEnv *env, jobject obj, jint position)
{
	pthread_mutex_lock(&lock);
	if (of)
		op_raw_seek(of, position);
	pthread_mutex_unlock(&lock);
}
