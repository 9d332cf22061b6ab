/*
 * Stand-in for the recognizer SDK's ClassFilter (com.microblink.blinkid, not served): decides
 * which recognized document classes are accepted.
 */
package com.microblink.blinkid.entities.recognizers.blinkid.generic;

import android.os.Parcelable;

import com.microblink.blinkid.entities.recognizers.blinkid.generic.classinfo.ClassInfo;

public interface ClassFilter extends Parcelable {
    boolean classFilter(ClassInfo classInfo);
}
