/*
 * Stand-in for Unity's native library libil2cpp.so, which HWUtils loads in its static block. It
 * holds only the JNI function HWUtils declares: the address of a direct ByteBuffer.
 */
#include <jni.h>
#include <stdint.h>

JNIEXPORT jlong JNICALL Java_com_valtavik_utils_HWUtils_getDirectBufferAddress(JNIEnv *env, jclass cls, jobject buffer)
{
    return (jlong) (intptr_t) (*env)->GetDirectBufferAddress(env, buffer);
}
