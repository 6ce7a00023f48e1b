/*
 * Runtime-retained annotation naming a builder's final method and its setter prefix, which default
 * to "build" and "with".
 */
package app.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface BuilderConfig {
    String buildMethodName() default "build";

    String withPrefix() default "with";

    public class BuilderNames {
        public final String buildName;
        public final String prefix;

        /**
         * Reads both elements from an annotation instance; the two-string constructor takes the
         * names directly, with no defaults applied.
         */
        public BuilderNames(BuilderConfig builderConfig) {
            this(builderConfig.buildMethodName(), builderConfig.withPrefix());
        }

        public BuilderNames(String buildName, String prefix) {
            this.buildName = buildName;
            this.prefix = prefix;
        }
    }
}
