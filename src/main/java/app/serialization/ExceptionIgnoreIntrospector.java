package app.serialization;

import com.fasterxml.jackson.databind.introspect.AnnotatedMember;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;

public class ExceptionIgnoreIntrospector extends JacksonAnnotationIntrospector {

    @Override
    public boolean hasIgnoreMarker(AnnotatedMember member) {
        // Members of Exception and Throwable are dropped; for everything else the parent
        // introspector decides.
        return member.getDeclaringClass() == java.lang.Exception.class || member.getDeclaringClass() == Throwable.class
                || super.hasIgnoreMarker(member);
    }

}
