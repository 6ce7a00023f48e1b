/*
 * Runtime-retained annotation with nine Class elements, none of them required: type choices
 * default to Void, and converter and deserializer choices default to a None class.
 */
package app.annotations;

import app.json.Deserializer;
import app.json.KeyDeserializer;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import app.conversion.Converter;

@Retention(RetentionPolicy.RUNTIME)
public @interface DeserializeOptions {
    /**
     * Annotation elements cannot default to null, so a value equal to its marker cannot be told
     * apart from one left unset.
     */
    Class as() default Void.class;

    Class contentAs() default Void.class;

    Class contentConverter() default Converter.None.class;

    Class contentUsing() default Deserializer.None.class;

    Class converter() default Converter.None.class;

    Class keyAs() default Void.class;

    Class keyUsing() default KeyDeserializer.None.class;

    Class using() default Deserializer.None.class;

    Class builder() default Void.class;
}
