/*
 * Stand-in for the Compose tooling Preview annotation (ui-tooling-preview is not served on Maven
 * Central for this build). It only marks the preview functions in SettingsScreen.kt for a reader;
 * nothing reads it, and it is dropped at compile time.
 */
package androidx.compose.ui.tooling.preview;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface Preview {
    boolean showBackground() default false;

    int heightDp() default -1;
}
