package app.serialization;

import com.fasterxml.jackson.databind.introspect.AnnotatedMember;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;

public class ExceptionIgnoreIntrospector extends JacksonAnnotationIntrospector {

    @Override
    public boolean hasIgnoreMarker(AnnotatedMember member) {
        // Members of Exception and Throwable are dropped; for everything else this returns false
        // without consulting the parent introspector.
        return member.getDeclaringClass() == java.lang.Exception.class || member.getDeclaringClass() == Throwable.class;
    }

}
