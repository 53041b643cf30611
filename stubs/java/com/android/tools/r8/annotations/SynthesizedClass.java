// Stand-in for r8's SynthesizedClass annotation, the marker that desugaring puts on the
// *$-CC companion classes of interfaces with default/static methods (not in any served jar).
package com.android.tools.r8.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface SynthesizedClass {
    String kind();
}
