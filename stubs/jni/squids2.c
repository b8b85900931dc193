/*
 * Stand-in for the game's native library (libsquids2): the game itself is not rebuilt here. It keeps the
 * save and media paths and whether the sound is paused, and decodes blocks of the asset archives.
 */
#include <jni.h>
#include <string.h>

static char savePath[4096];
static char mediaPath[4096];
static int soundPaused;
/* the same placeholder key as SquidsActivity.decrypter() */
static const char key[] = "YOUR_KEY";

static void keepPath(JNIEnv *env, jstring path, char *dest)
{
	const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
	strncpy(dest, chars, 4095);
	(*env)->ReleaseStringUTFChars(env, path, chars);
}

JNIEXPORT void JNICALL Java_com_dorsafen_squids_SquidsActivity_nativeSetSavePath(JNIEnv *env, jclass cls, jstring path)
{
	keepPath(env, path, savePath);
}

JNIEXPORT void JNICALL Java_com_dorsafen_squids_SquidsActivity_nativeSetMediaPath(JNIEnv *env, jclass cls, jstring path)
{
	keepPath(env, path, mediaPath);
}

JNIEXPORT void JNICALL Java_com_dorsafen_squids_SquidsActivity_nativePauseSound(JNIEnv *env, jclass cls)
{
	soundPaused = 1;
}

JNIEXPORT void JNICALL Java_com_dorsafen_squids_SquidsActivity_nativeResumeSound(JNIEnv *env, jclass cls)
{
	soundPaused = 0;
}

/*
 * Decodes one block of an archive, the block counterpart of the head loop in decrypter(): input[0] is the
 * still-encoded byte before the block, output gets the blocksize - 1 decoded bytes, each decoded with the
 * encoded byte before it and the key byte at its position, from currentPos down.
 */
JNIEXPORT void JNICALL Java_com_dorsafen_squids_SquidsActivity_nativeUncrypt(JNIEnv *env, jclass cls,
		jbyteArray input, jbyteArray output, jint blocksize, jint currentPos)
{
	jbyte *in = (*env)->GetByteArrayElements(env, input, NULL);
	jbyte *out = (*env)->GetByteArrayElements(env, output, NULL);
	for (int i = blocksize - 1; i > 0; i--, currentPos--) {
		out[i - 1] = in[i] ^ in[i - 1] ^ key[currentPos & 7];
	}
	(*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, output, out, 0);
}
