/*
 * The native library jsb (JavaSystemBridge): what its three source files share.
 */
#ifndef JSB_H
#define JSB_H

#include <jni.h>

/* Numbers of de.dalrefen.common.system.VersionEnum and de.dalrefen.jni.callback.ContextEnum. */
#define JSB_VERSION_1_0 1
#define JSB_CONTEXT_CTAPI 2

/*
 * Hands an error of a native method to the callback handlers of de.dalrefen.jni.callback
 * (CallbackHandlerFactoryImpl.evaluate), which throw the exception the code stands for; on return
 * that exception is pending.
 */
void jsb_report(JNIEnv *env, int context, int method, int step, int code, const char *message);

/* Throws a new exception of the named class. */
void jsb_throw(JNIEnv *env, const char *className, const char *message);

#endif
