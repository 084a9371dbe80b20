// Stand-in for the Parse Android SDK's ParseClassName (the real SDK needs a Parse server and
// unserved packages; see Parse.java). Names the stored class of a ParseObject subclass.
package com.parse;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ParseClassName {
    String value();
}
