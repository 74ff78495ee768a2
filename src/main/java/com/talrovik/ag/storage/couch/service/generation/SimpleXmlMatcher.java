/*
 * Supplies Simple XML with a Transform for enum types that have a public static fromValue(String)
 * returning the enum and a public value() returning String. match checks these signatures by
 * reflection and returns null for any type that does not fit. The returned EnumTransform calls
 * fromValue when reading and value() when writing.
 */
package com.talrovik.ag.storage.couch.service.generation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.simpleframework.xml.transform.Matcher;
import org.simpleframework.xml.transform.Transform;

/**
 * Matchers are used by the transformer to resolve a transform given a meta data type. This one
 * resolves enums that provide a static {@code fromValue(String)} and a {@code value()} method.
 */
public class SimpleXmlMatcher implements Matcher {

    /*
	 * (non-Javadoc)
	 *
	 * @see org.simpleframework.xml.transform.Matcher#match(java.lang.Class)
     */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Transform match(Class reflectType) {

        // Non-enum types are left to other matchers or to the default handling.
        if (!reflectType.isEnum()) {
            return null;
        }
        try {
            Method read = reflectType.getMethod("fromValue", String.class);
            // fromValue must return exactly this enum type, not a supertype.
            if (!reflectType.equals(read.getReturnType())) {
                return null;
            }

            Method write = reflectType.getMethod("value");
            if (!String.class.equals(write.getReturnType())) {
                return null;
            }

            // Both reflected Methods are kept so each conversion only calls invoke, without a
            // lookup.
            return new EnumTransform(reflectType, read, write);

        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    static class EnumTransform implements Transform<Enum> {

        private Class type;
        private Method readMethod;
        private Method writeMethod;

        public EnumTransform(Class type, Method readMethod, Method writeMethod) {
            this.type = type;
            this.readMethod = readMethod;
            this.writeMethod = writeMethod;
        }

        /*
         * (non-Javadoc)
         *
         * @see org.simpleframework.xml.transform.Transform#read(java.lang.String)
         */
        @Override
        @SuppressWarnings("unchecked")
        public Enum read(String input) throws IllegalAccessException, InvocationTargetException {

            // fromValue is static, so the receiver is ignored; an exception thrown inside it
            // arrives wrapped in InvocationTargetException.
            return (Enum) readMethod.invoke(type, input);
        }

        /*
         * (non-Javadoc)
         *
         * @see org.simpleframework.xml.transform.Transform#write(java.lang.Object)
         */
        @Override
        public String write(Enum value) throws IllegalAccessException, InvocationTargetException {

            // value() is called on the constant itself, and its String result is what gets written
            // to the XML.
            return (String) writeMethod.invoke(value);
        }
    }
}
