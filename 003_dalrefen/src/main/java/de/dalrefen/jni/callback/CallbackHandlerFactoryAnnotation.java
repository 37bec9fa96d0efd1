package de.dalrefen.jni.callback;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the callback handlers a factory creates, in the order they are asked.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CallbackHandlerFactoryAnnotation {

	Class<? extends CallbackHandler>[] value();
}
