package ly.img.sdk.android.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/*
 * Stand-in for the photo-editor SDK's @StateEvents annotation (its annotation processor is not
 * served): marks a state model's Event enum.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface StateEvents {
}
