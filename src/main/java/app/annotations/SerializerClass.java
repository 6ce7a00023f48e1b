/*
 * Runtime-retained annotation carrying one Class, which is DecimalUtils when omitted.
 */
package app.annotations;

import app.util.MoneyMath;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface SerializerClass {
    Class value() default DecimalUtils.class;
}
