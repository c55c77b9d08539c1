package ly.img.sdk.android.annotations.gl;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/*
 * Stand-in for the photo-editor SDK's @GlProgramCreate annotation (its annotation processor is not
 * served): names the generated base class of a GL program and its shader files. The present
 * programs use baseClassName or className for the base class.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface GlProgramCreate {
    String baseClassName() default "";

    String className() default "";

    String vertexShader();

    String fragmentShader();
}
