/*
 * Stand-in for the dsl4xml library (not served by Maven Central): reads an XML document into the
 * objects a mapping names.
 */
package com.sjl.dsl4xml;

import java.io.Reader;

public interface DocumentReader<T> {

    /** Throws a RuntimeException when the document cannot be read or mapped. */
    T read(Reader reader);
}
