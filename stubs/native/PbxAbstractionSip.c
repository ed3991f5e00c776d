/*
 * Stand-in for the device's native VoIP engine library "PbxAbstractionSip" (a SIP user agent with
 * its audio/video media), which SelbeBex.voip.PjsipLib loads with System.loadLibrary.
 *
 * It holds no logic: each of PjsipLib's five native methods is handed to the static method of the
 * same name in the Java class stubs.voip.Engine (stubs/servers), which answers and raises the
 * events. No media.
 *
 * Built by the pom: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux.
 */
#include <jni.h>

#define ENGINE "stubs/voip/Engine"

/* the Engine's static method, found through the class loader of PjsipLib (the caller) */
static jmethodID engine_method(JNIEnv *env, jclass *cls, const char *name, const char *sig)
{
	*cls = (*env)->FindClass(env, ENGINE);
	if (*cls == NULL) return NULL; /* NoClassDefFoundError is pending */
	return (*env)->GetStaticMethodID(env, *cls, name, sig);
}

JNIEXPORT jint JNICALL
Java_SelbeBex_voip_PjsipLib_configureLoggingWithPath(JNIEnv *env, jobject self, jstring path)
{
	jclass cls;
	jmethodID m = engine_method(env, &cls, "configureLoggingWithPath", "(Ljava/lang/String;)I");
	if (m == NULL) return -38;
	return (*env)->CallStaticIntMethod(env, cls, m, path);
}

JNIEXPORT jstring JNICALL
Java_SelbeBex_voip_PjsipLib_libstrerror(JNIEnv *env, jobject self, jint err)
{
	jclass cls;
	jmethodID m = engine_method(env, &cls, "libstrerror", "(I)Ljava/lang/String;");
	if (m == NULL) return NULL;
	return (jstring) (*env)->CallStaticObjectMethod(env, cls, m, err);
}

JNIEXPORT jint JNICALL
Java_SelbeBex_voip_PjsipLib_libinit(JNIEnv *env, jobject self, jstring xml, jobject lib)
{
	jclass cls;
	jmethodID m = engine_method(env, &cls, "libinit", "(Ljava/lang/String;Ljava/lang/Object;)I");
	if (m == NULL) return -38;
	return (*env)->CallStaticIntMethod(env, cls, m, xml, lib);
}

JNIEXPORT jint JNICALL
Java_SelbeBex_voip_PjsipLib_libinvoke(JNIEnv *env, jobject self, jobject assoc, jobject trans,
		jint id, jstring xml)
{
	jclass cls;
	jmethodID m = engine_method(env, &cls, "libinvoke",
			"(Ljava/lang/Object;Ljava/lang/Object;ILjava/lang/String;)I");
	if (m == NULL) return -38;
	return (*env)->CallStaticIntMethod(env, cls, m, assoc, trans, id, xml);
}

JNIEXPORT jint JNICALL
Java_SelbeBex_voip_PjsipLib_libcleanup(JNIEnv *env, jobject self, jstring xml)
{
	jclass cls;
	jmethodID m = engine_method(env, &cls, "libcleanup", "(Ljava/lang/String;)I");
	if (m == NULL) return -38;
	return (*env)->CallStaticIntMethod(env, cls, m, xml);
}
