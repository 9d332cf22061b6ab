/*
 * Stand-in for the dsl4xml library (not served by Maven Central): a DocumentReader that walks the
 * document with the JDK's SAX parser and builds the objects of its TagHandler mapping. Elements
 * the mapping does not name are skipped with all they hold. Text goes to String properties as it
 * stands and is trimmed for numbers and booleans; empty text leaves such a property unset.
 */
package com.sjl.dsl4xml;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.Reader;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.parsers.SAXParserFactory;

public class SAXDocumentReader<T> implements DocumentReader<T> {

    private static final String[] MUTATORS = {"set", "add", "insert", "put"};

    private final TagHandler root;

    private SAXDocumentReader(TagHandler root) {
        this.root = root;
    }

    public static <T> SAXDocumentReader<T> mappingOf(String rootName, Class<T> type) {
        return new SAXDocumentReader<>(new TagHandler(rootName, type));
    }

    public static TagHandler tag(String name) {
        return new TagHandler(name, null);
    }

    public static TagHandler tag(String name, Class<?> type) {
        return new TagHandler(name, type);
    }

    public SAXDocumentReader<T> to(TagHandler... tags) {
        root.to(tags);
        return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T read(Reader reader) {
        Handler handler = new Handler();
        try {
            SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(reader), handler);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read document: " + e.getMessage(), e);
        }
        if (handler.result == null) {
            throw new IllegalArgumentException("Document has no " + root.name + " element");
        }
        return (T) handler.result;
    }

    /** One open element: its mapping (null when skipped), its object and its text. */
    private static class Frame {
        final TagHandler tag;
        final Object target;
        final StringBuilder text = new StringBuilder();

        Frame(TagHandler tag, Object target) {
            this.tag = tag;
            this.target = target;
        }
    }

    private class Handler extends DefaultHandler {
        private final Deque<Frame> open = new ArrayDeque<>();
        Object result;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            TagHandler tag;
            if (open.isEmpty()) {
                if (!root.name.equals(qName)) {
                    throw new IllegalArgumentException("Expected " + root.name + " but found " + qName);
                }
                tag = root;
            } else {
                Frame parent = open.peek();
                tag = parent.tag == null ? null : parent.tag.children.get(qName);
            }
            open.push(new Frame(tag, tag != null && tag.type != null ? newInstance(tag.type) : null));
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            open.peek().text.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            Frame frame = open.pop();
            if (frame.tag == null) {
                return;
            }
            if (open.isEmpty()) {
                result = frame.target;
                return;
            }
            Object parent = open.peek().target;
            if (frame.target != null) {
                if (frame.tag.pcDataProperty != null) {
                    assignText(frame.target, frame.tag.pcDataProperty, frame.text.toString());
                }
                assignObject(parent, frame.tag.name, frame.target);
            } else {
                assignText(parent, frame.tag.name, frame.text.toString());
            }
        }
    }

    private static Object newInstance(Class<?> type) {
        try {
            return type.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + type.getName(), e);
        }
    }

    private static void assignObject(Object parent, String name, Object value) {
        Method method = findMutator(parent.getClass(), name, value.getClass());
        if (method == null) {
            throw new IllegalArgumentException("No mutator for " + name + " on " + parent.getClass().getName());
        }
        invoke(method, parent, value);
    }

    private static void assignText(Object target, String name, String text) {
        Method method = findMutator(target.getClass(), name, null);
        if (method == null) {
            throw new IllegalArgumentException("No mutator for " + name + " on " + target.getClass().getName());
        }
        Class<?> type = method.getParameterTypes()[0];
        if (type == String.class || type == Object.class || type == CharSequence.class) {
            invoke(method, target, text);
            return;
        }
        String value = text.trim();
        if (value.isEmpty()) {
            return;
        }
        invoke(method, target, convert(value, type));
    }

    private static Object convert(String value, Class<?> type) {
        if (type == int.class || type == Integer.class) return Integer.valueOf(value);
        if (type == long.class || type == Long.class) return Long.valueOf(value);
        if (type == boolean.class || type == Boolean.class) return Boolean.valueOf(value);
        if (type == double.class || type == Double.class) return Double.valueOf(value);
        if (type == float.class || type == Float.class) return Float.valueOf(value);
        if (type == BigDecimal.class) return new BigDecimal(value);
        throw new IllegalArgumentException("Cannot convert text to " + type.getName());
    }

    /**
     * Named mutators first (setName, addName, ...), then bare ones; with a value class, only
     * methods that accept it.
     */
    private static Method findMutator(Class<?> type, String name, Class<?> valueClass) {
        for (String prefix : MUTATORS) {
            Method method = findMethod(type, prefix + name, valueClass);
            if (method != null) {
                return method;
            }
        }
        for (String prefix : MUTATORS) {
            Method method = findMethod(type, prefix, valueClass);
            if (method != null) {
                return method;
            }
        }
        return null;
    }

    private static Method findMethod(Class<?> type, String name, Class<?> valueClass) {
        for (Method method : type.getMethods()) {
            if (method.getParameterCount() == 1 && method.getName().equalsIgnoreCase(name)
                    && (valueClass == null || method.getParameterTypes()[0].isAssignableFrom(valueClass))) {
                return method;
            }
        }
        return null;
    }

    private static void invoke(Method method, Object target, Object value) {
        try {
            method.invoke(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot call " + method.getName(), e);
        }
    }
}
