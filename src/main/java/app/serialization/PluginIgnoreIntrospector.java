/*
 * Makes Jackson skip every member declared by DataRecord, leaving all other members to the
 * standard annotation rules.
 */
package app.serialization;

import com.talrovik.inviu.ag.plugin.service.DataRecord;
import com.fasterxml.jackson.databind.introspect.AnnotatedMember;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;

public class PluginIgnoreIntrospector extends JacksonAnnotationIntrospector {
    @Override
    public boolean hasIgnoreMarker(final AnnotatedMember member) {
    	// Only members declared in DataRecord itself match; members declared in its subclasses do
    	// not.
    	if (member.getDeclaringClass() == DataRecord.class) {
    		return true;
    	}
        return super.hasIgnoreMarker(member);
    }
}
