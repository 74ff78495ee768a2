package com.obrolio.layout;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import logging.Logger;
import logging.Logger.LogCategory;
import logging.ToastHelper;

import app.resources.ResourceManager;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.GnDrawable;
import com.obrolio.entities.GnStyle;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.widgets.GnAutoCompleteTextView;
import com.obrolio.widgets.GnBankDetails;
import com.obrolio.widgets.GnCaptureSignatureEmbedded;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.GnListView;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import app.diagnostics.BitmapUtils;
import app.diagnostics.TagUtils;
import app.diagnostics.DialogHelper;
import app.diagnostics.DialogHelper.DialogType;
import app.diagnostics.LayoutUtils;
import app.diagnostics.PrefsHelper;

import app.action.ActionHandler;
import app.action.ExpressionEvaluator;

import files.AppStorage;
import files.FileExporter;

/**
 * One instance holds the state of the parse in progress (parser, parentStack, id tables,
 * hasError), so an instance works through one layout at a time and the next inflate call resets
 * that state.
 */
public class LayoutXmlInflater {
	
	/**
	 * Created once in the constructor and re-pointed at new input with setInput on each inflate
	 * call; it stays null if the factory failed there.
	 */
	XmlPullParser parser;
    /**
     * Holds the ViewGroups whose tags are still open. The top entry is the parent for the next
     * child element. parseLayout pushes only the views it treats as containers and pops one when
     * an END_TAG arrives at the depth where that container was pushed.
     */
    Stack parentStack;
    /**
     * android:id string of the screen's root element. It is set by setRootId or by createView, and
     * it is passed to AttributeApplier and to style collection.
     */
    private String rootId;
    /**
     * Set to 0 in the constructor. createElement passes it as the int argument of (Context, int)
     * widget constructors, and createView passes it to applyStyleAttributes.
     */
    private int inflateFlag;
    
	//Maps primitive type names (and CharSequence) to the class used to cast converted values
	static Map wrapperTypes;
	
	static double defaultValue = 0;
	
	/**
	 * Maps a view class name to the name fragment of the nested LayoutParams class to use for it
	 */
	static Map wrapperLayouts;

	/**
	 * Maps an attribute name to the name of the field or setter it targets
	 */
	static Map attributeSetters;

	/**
	 * Contains all attributes handled by a given setter
	 */
	static Map methodAttributes;
	
	
	//Cache here android reflection field mappings for faster parsing
	private static HashMap fieldCache = new HashMap<Object, Object>();

    private static final String logTag = LayoutXmlInflater.class.getName();
	
	static {
        // Each value array starts with a field or setter name. In this class only that first
        // element is read, by shouldSetField, which lets a public field be chosen even when the
        // attribute name does not contain it. For example, "android:layout_marginLeft" selects the
        // LayoutParams field leftMargin.
        attributeSetters = new HashMap();
        attributeSetters.put("android:layout_marginLeft", new String[] { "leftMargin" });
        attributeSetters.put("android:layout_marginRight", new String[] { "rightMargin" });
        attributeSetters.put("android:layout_marginTop", new String[] { "topMargin" });
        attributeSetters.put("android:layout_marginBottom", new String[] { "bottomMargin" });
        attributeSetters.put("android:background", new String[] { "setBackgroundColor" });

        // Both entries target setTypeface(Typeface, int); the second element gives the argument
        // slot, 0 for the typeface and 1 for the style.
        attributeSetters.put("android:typeface", new String[] { "setTypeface", "0" });
        attributeSetters.put("android:textStyle", new String[] { "setTypeface", "1" });

        // The slots 0 to 3 follow the argument order of setPadding(left, top, right, bottom).
        attributeSetters.put("android:paddingLeft", new String[] { "setPadding", "0" });
        attributeSetters.put("android:paddingTop", new String[] { "setPadding", "1" });
        attributeSetters.put("android:paddingRight", new String[] { "setPadding", "2" });
        attributeSetters.put("android:paddingBottom", new String[] { "setPadding", "3" });

        attributeSetters.put("android:checkedButton", new String[] { "check" });
        attributeSetters.put("android:layout_toRightOf", new String[] { "addRule" });

        attributeSetters.put("android:src", new String[] { "setImageDrawable" });
        attributeSetters.put("android:shrinkColumns", new String[] { "setShrinkAllColumns", "0" });
        attributeSetters.put("android:stretchColumns", new String[] { "setStretchAllColumns", "0" });
        attributeSetters.put("android:autoLink", new String[] { "setAutoLinkMask", "0" });
        attributeSetters.put("android:textColorLink", new String[] { "setLinkTextColor", "0" });
        attributeSetters.put("android:textColorHighlight", new String[] { "setHighlightColor", "0" });
        attributeSetters.put("android:isScrollContainer", new String[] { "setScrollContainer" });

        // convertValue looks these keys up with Class.toString(), which for a primitive class such
        // as int.class yields "int". An int target is therefore cast through Integer.class.
        wrapperTypes = new HashMap();
        wrapperTypes.put("int", Integer.class);
        wrapperTypes.put("long", Long.class);
        wrapperTypes.put("double", Double.class);
        wrapperTypes.put("float", Float.class);
        wrapperTypes.put("bool", Boolean.class);
        wrapperTypes.put("char", Character.class);
        wrapperTypes.put("byte", Byte.class);
        wrapperTypes.put("void", Void.class);
        wrapperTypes.put("short", Short.class);
        wrapperTypes.put(CharSequence.class.getName(), String.class);

        // Lists the three XML attributes that all feed setTypeface.
        methodAttributes = new HashMap();
        methodAttributes.put("setTypeface", new String[] { "android:textStyle", "android:typeface", "android:fontFamily" });

        // Starts empty. The constructor fills it, so createLayoutParams sees no wrapper entries
        // until the first instance exists.
        wrapperLayouts = new HashMap();
    }
    
    /**
     * Static accessor that the anonymous error Runnables use to read the current layout name for
     * their dialogs.
     */
    static String getLayoutName(LayoutXmlInflater inflater){
		return inflater.layoutName;
	}
    
    /**
     * Prefix match against skippedAttrPrefixes. "android:layout_width" matches "android:layout_",
     * so applyAttribute counts it as applied, and it reaches the view only through the
     * LayoutParams that generateLayoutParams builds.
     */
    private synchronized boolean isSkippedAttribute(String attrName) {
        for (String v : skippedAttrPrefixes) {
            if (attrName.startsWith(v)) {
                // Attributes with these prefixes are not applied to the view
                return true;
            }
        }
        return false;
    }

    /**
     * parentTagType receives the attribute name and fieldName a public field name from
     * setAttributeValue's scan. Other attribute names return mustSet unchanged.
     */
    private boolean applyBackgroundRule(Object attrib, boolean mustSet, String parentTagType, String fieldName){
        if (parentTagType.equals("android:background")){
            //GnEditText only accepts the exact "setBackground" field, other views any field containing it
            if ((attrib instanceof GnEditText) && fieldName.equals("setBackground")) return true;
            else if (!(attrib instanceof GnEditText) && fieldName.contains("setBackground")) return true;
        }
        return mustSet;
    }

    public static String stripComments(String content){
        if (content != null) {
            return content.replaceAll("\\/\\*(?:.|[\\r\\n])*?\\*\\/", "").replaceAll("\\s\\/\\/.*", "").replaceAll("<!--\\X+?-->", "");
        }
        return content;
    }
	
	/**
	 * Nulls the per-parse collections that publishToActivity hands to the activity. localIds,
	 * parentStack, rootId and hasError are not touched here.
	 */
	private void clearState(){
        // Reset all state variables to avoid retention of information from previous parsing
        if (viewPager != null) viewPager = null;
        if (idNames != null) idNames = null;
        if (rootIds != null) rootIds = null;
        if (viewsById != null) viewsById = null;
	}
	
	/**
	 * The first pass expands gn:style into style attributes. The second pass sets the global
	 * handler and then binds a listener for each attribute listed in
	 * ActionHandler.actionToListenerMap. For a GnBankDetails view it binds every attribute.
	 * parentId is not read.
	 */
	private void applyStyleAttributes(HashMap att, View finalView, int parentId) {

        HashMap styleAtts = null;
        Iterator it = att.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry tag = (Map.Entry) it.next(); // Current tag to parse
            if (((String) tag.getKey()).equals("gn:style")) {
                Object value = convertValue(finalView, (String) tag.getKey(), (String) tag.getValue(), null);
                if (value != null && value instanceof GnStyle) {
                    // The map is created lazily, so a view without gn:style skips the merge below.
                    if (styleAtts == null) {
                        styleAtts = new HashMap();
                    }
                    AttributeApplier.collectStyleAttributes(rootId, finalView, appId, styleAtts, att, (GnStyle) value, false);
                }
            }
        }
        // The merge waits until the loop has finished, because putting into att while iterating
        // its entry set would throw ConcurrentModificationException. Collected style entries
        // replace any keys that att already has.
        if (styleAtts != null && styleAtts.size() > 0) {
            att.putAll(styleAtts);
        }

        // register the view's event handlers
        ActionHandler ah = ActionHandler.getInstance();
        ah.setGlobalEventHandler(finalView);
        it = att.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry tag = (Map.Entry) it.next(); // Current tag to parse
            // The check is made per attribute key, so only keys known as event actions are bound,
            // with the GnBankDetails exception.
            if ((ActionHandler.actionToListenerMap.containsKey((String) tag.getKey()))
                    || (finalView instanceof GnBankDetails)) {
                ActionHandler.getInstance().bindEventListener(finalView, (String) tag.getKey(), (String) tag.getValue());
            }
        }

        // Auto-complete fields always adjust their height
        if (finalView instanceof GnAutoCompleteTextView) {
            ActionHandler.getInstance().bindEventListener(finalView, "gn:autoAdjustHeight", "true");
        }
    }
	
	/**
	 * Counterpart of getNextId. On a LayoutActivity the counter lives in pendingCount, so
	 * inflaters sharing that activity draw ids from one sequence. Otherwise the counter lives in
	 * this instance's nextGeneratedId.
	 */
	private void setNextId(int count){
		if (activity instanceof LayoutActivity){
			((LayoutActivity)activity).pendingCount = count;
		} else {
			nextGeneratedId = count;
		}
	}

    /**
     * Turns a tag's XML attributes into field values on a fresh LayoutParams object. parent is
     * that LayoutParams, not a view. It is returned after every key containing "layout_" has been
     * set through setAttributeValue and, for RelativeLayout params, addLayoutRule.
     */
    private Object applyLayoutParams(Object parent, AttributeSet attrs, View v) {
        //Put rawattrs in a normal hashmap
        HashMap rawAttrs = new HashMap();
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            rawAttrs.put(attrs.getAttributeName(i), attrs.getAttributeValue(i));
        }
        //clone hashmap
        HashMap attributes = new HashMap();
        // The copy can receive entries from the style while rawAttrs keeps exactly what the XML
        // tag declared.
        attributes.putAll(rawAttrs);

        //Apply style attributes
        if (rawAttrs.containsKey("gn:style")) {
            // Converted against the LayoutParams object. A style reference that resolves to a
            // plain String rather than a GnStyle adds nothing.
            Object value = convertValue(parent, "gn:style", (String) rawAttrs.get("gn:style"), null);
            if (value != null && value instanceof GnStyle) {
                GnStyle style = (GnStyle) value;
                AttributeApplier.collectStyleAttributes(rootId, v, appId, attributes, rawAttrs, style, false);
            }
        }

        Iterator it = attributes.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry tag = (Map.Entry) it.next(); // Current tag to parse
            // Substring test: "android:layout_width", "android:layout_marginTop" and
            // "android:layout_toRightOf" all qualify.
            if (((String) tag.getKey()).contains("layout_")) {
                parent = setAttributeValue(parent, (String) tag.getKey(), (String) tag.getValue(), v);
                addLayoutRule(parent, (String) tag.getKey(), (String) tag.getValue());
            }
        }
        return parent;
    }

    /**
     * Maps an attribute to a RelativeLayout rule constant by name. "android:layout_toRightOf"
     * becomes "TORIGHTOF", and findStaticField matches it against RelativeLayout's declared fields
     * with "_" removed, so TO_RIGHT_OF matches. -10 marks "no rule found". The attribute value is
     * resolved with parseId, so "true" becomes -1, which equals RelativeLayout.TRUE.
     */
    private void addLayoutRule(Object parent, String tag, String value) {
        if (parent instanceof RelativeLayout.LayoutParams) {
            int rule = -10;
            if (findStaticField(RelativeLayout.class, tag.replace("android:layout_", "").toUpperCase(), "_") != null) {
                rule = (Integer) findStaticField(RelativeLayout.class, tag.replace("android:layout_", "").toUpperCase(), "_");
            }
            if (rule > -10) {
                ((RelativeLayout.LayoutParams) parent).addRule(rule, parseId(value));
            }
        }
    }

    /**
     * Publish to Activity if we can
     */
    private void publishToActivity(boolean isSubView) {
        // Nothing is published unless the activity is a LayoutActivity.
        LayoutActivity thisActivity = null;
        if (activity instanceof LayoutActivity) {
            thisActivity = (LayoutActivity) activity;
        }
        if (thisActivity != null) {
            // An existing pager on the activity is kept, so the first published pager stays.
            if (thisActivity.pager == null) {
                thisActivity.pager = viewPager;
            }
            // This parse's id names are merged into the activity's map. If the activity has no map
            // yet, this instance's table is handed over by reference.
            if (thisActivity.previousScreenIds != null) {
                if (idNames != null) {
                    thisActivity.previousScreenIds.putAll(idNames);
                }
            } else {
                thisActivity.previousScreenIds = idNames;
            }

            // Root ids are appended only for a top-level inflate. A subview's root ids are dropped
            // when the activity already holds a list, but become the list when it holds none.
            if (rootIds != null) {
                if (thisActivity.rootIds != null) {
                    if (!isSubView) {
                        thisActivity.rootIds.addAll(rootIds);
                    }
                } else {
                    thisActivity.rootIds = rootIds;
                }
            }

            // Views are registered in ViewRegistry whether or not this is a subview.
            if (viewsById != null) {
                ViewRegistry.putAllViews(viewsById);
            }
        }
    }

    /**
     * Sets the value of a given attribute to a target UI component that is the
     * field value of a java Class instance. If the field is not found, a
     * notification dialog will be shown to the developers with useful debug
     * information
     *
     * @param attrib
     * @param name
     * @param value
     * @param attSet
     */
    private Object setAttributeValue(Object attrib, String name, String value, final View attSet) {

        // The cache is keyed by class and attribute name, so a field name found on one class is
        // reused only for that class.
        String cacheKey = attrib.getClass().getName() + "|" + name;
        // Fast path: it reuses the field name stored by an earlier slow lookup for the same class
        // and attribute. The value is converted with no expected class, so its runtime type must
        // already fit the field.
        if (fieldCache.containsKey(cacheKey) || name.contains("gn:")) {
            try {
                Field field = attrib.getClass().getField((String) fieldCache.get(cacheKey));
                Object fieldValue = convertValue(attrib, name, value, null);
                field.set(attrib, fieldValue);
                Logger.log(LogCategory.PARSING, logTag, "Reflected field fast : " + field.getName());
                return attrib;
            } catch (IllegalArgumentException ex) {
                // Thrown when the converted value does not fit the field's type. The dialog is
                // posted to the main looper so it can be raised from any thread. hasError stops
                // parseLayout's loop at the next event, and onError is an overridable hook.
                ex.printStackTrace();

                new Handler(activity.getMainLooper()).post(new Runnable() {
                    public void run() {
                        DialogHelper.Notifier.showAlert(DialogType.ERROR, ResourceManager.getInstance().getString("@string/$msgBoxParserErrorParsingAttTitle"), "Class:\n" + attSet.getClass().getName() + "\n\n" + ResourceManager.getInstance().getString("@string/$msgBoxParserErrorParsingAtt") + "\n" + name
                                + "=" + value + "\n\n" + ResourceManager.getInstance().getString("@string/$msgBoxParserErrorParsingAttFile") + getLayoutName(LayoutXmlInflater.this) + "\n\n" + " XmlElement attributes: \n" + attSet.getTag().toString());
                    }

                });
                hasError = true;
                onError();
            } catch (IllegalAccessException ex) {
                ex.printStackTrace();
            } catch (NoSuchFieldException ex) {
                // Raised when the cached name is not a public field of this object's class.
                ex.printStackTrace();
                new Handler(activity.getMainLooper()).post(new Runnable() {
                    public void run() {
                        DialogHelper.Notifier.showAlert(DialogType.ERROR, ResourceManager.getInstance().getString("@string/$msgBoxParserErrorParsingAttTitle"), "Class:\n" + attSet.getClass().getName() + "\n\n" + ResourceManager.getInstance().getString("@string/$msgBoxParserErrorParsingNoAtt") + "\n" + name
                                + "=" + value + "\n\n" + ResourceManager.getInstance().getString("@string/$msgBoxParserErrorParsingAttFile") + getLayoutName(LayoutXmlInflater.this) + "\n\n" + " XmlElement attributes: \n" + attSet.getTag().toString());
                    }

                });
                hasError = true;
                onError();
            }
        } else {
            // Slow path: it scans every public field. A field is set when the upper-cased
            // attribute name contains its upper-cased name, as "ANDROID:LAYOUT_WIDTH" contains
            // "WIDTH", or when shouldSetField selects it. The loop does not stop at a match, so
            // several fields can be set and the cache keeps the last one set without error.
            Logger.log(LogCategory.PARSING, logTag, "Checked field : " + name);
            // Use very slow method for dealing with unknown tags
            final Field fieldList[] = attrib.getClass().getFields();
            int fieldIndex;
            for (fieldIndex = 0; fieldIndex < fieldList.length; fieldIndex++) {
                boolean mustSet = name.toUpperCase().contains(fieldList[fieldIndex].getName().toUpperCase());
                mustSet = shouldSetField(attrib, mustSet, name, fieldList[fieldIndex].getName());

                if (mustSet) {
                    try {
                        fieldList[fieldIndex].set(attrib, convertValue(attrib, name, value, null));
                        // Storing the field name lets later attributes with the same class and
                        // name take the fast path above.
                        fieldCache.put(cacheKey, fieldList[fieldIndex].getName());
                        Logger.log(LogCategory.PARSING, logTag, "SLOW INVOKE : " + fieldList[fieldIndex].getName());
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        new Handler(activity.getMainLooper()).post(new Runnable() {
                            public void run() {
                                DialogHelper.Notifier.showAlert(DialogType.ERROR, ResourceManager.getInstance().getString("@string/$msgBoxParserErrorAttributeParseFailedTitle"), String.format(ResourceManager.getInstance().getString("@string/$msgBoxParserErrorAttributeParseFailed"), attSet.getClass().getName(), name, value, getLayoutName(LayoutXmlInflater.this), attSet.getTag().toString()));
                            }
                        });
                        hasError = true;
                        onError();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

        }
        return attrib;
    }

    /**
     * Runs after applyXmlAttributes has copied the XML attributes into the view tag, so the check
     * reads gn:s_sourceType from the tag. A GnEditText without that attribute ends the parse.
     */
    private void checkEditTextSource(final View parsedView){
        if ((parsedView instanceof GnEditText)
                && (TagUtils.getTagValue("gn:s_sourceType", parsedView.getTag()) == null)){
            String id = TagUtils.getTagValue("android:id",parsedView.getTag());
            // Thrown unchecked so the parse loop reports it and stops parsing
            throw sneakyThrow(new Exception(ResourceManager.getInstance().getString("@string/$msgBoxParserErrorParsingNoAtt")+" "+id+":gn:s_sourceType"));
        }
    }

    /**
     * The cast to T is erased at runtime, so a checked Exception leaves the method without a
     * throws clause. The RuntimeException return type lets callers write "throw sneakyThrow(...)",
     * although the method never returns normally.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private boolean hasDuplicateIds(String filename, String content){

        ArrayList<String> list = new ArrayList();
        Pattern p = Pattern.compile("android:id=\"@\\+id\\/\\w+\"");
        Matcher m = p.matcher(content);
        while (m.find()){
            if (list.contains(m.group())){
                String msg = String.format(ResourceManager.getInstance().getString("@string/$msgBoxParserErrorDuplicateIds"), filename, m.group());
                DialogHelper.Notifier.showAlert(DialogType.ERROR, null, msg);
                return true;
            } else {
                list.add(m.group());
            }
        }
        return false;
    }

    /**
     * Combines the background rule with an exact match on attributeSetters' first element. With
     * "android:layout_marginTop" and field topMargin it returns true; otherwise the result of the
     * substring test stands.
     */
    private boolean shouldSetField(Object attrib, boolean mustSet, String name, String fieldName) {
        mustSet = applyBackgroundRule(attrib, mustSet, name, fieldName);
        if (attributeSetters.get(name) != null && fieldName.equals(((String[]) attributeSetters.get(name))[0])) {
            return true;
        }
        return mustSet;
    }

    /**
     * Copies the AttributeSet into a map while the parser still sits on the tag. A repeated
     * attribute name keeps its last value.
     */
    private HashMap attributesToMap(AttributeSet attrs){
        HashMap<String, String> att = new HashMap<>();
        for (int i = 0; i < attrs.getAttributeCount(); i++){
            att.put(attrs.getAttributeName(i),attrs.getAttributeValue(i));
        }
        return att;
    }

    /**
     * Create an empty component of the proper type by using Java
     * reflection.
     */
    private Object createElement(XmlPullParser parser, AttributeSet attrs, ViewGroup parent) {
        // The tag name picks the class. Names containing "ViewPager", "obrolio" or a dot are
        // loaded as written, and any other name gets the "android.widget." prefix, so "TextView"
        // loads android.widget.TextView.
        Object attrib = null;
        String tagName = parser.getName();
        Class theClass;
        try {
            //If tag has a dot in it's name, it means that it's external fullpath
            if (tagName.contains("ViewPager")) theClass = Class.forName(tagName);
			else if (tagName.contains("obrolio")){
				theClass = Class.forName(tagName);
			}
            else if (tagName.contains(".")) theClass = Class.forName(tagName);                    // This is an external widget definition
            else theClass = Class.forName("android.widget." + tagName); // This is a standard control: assume android.widget
        } catch (ClassNotFoundException ex) {
            // Copies made final so the posted Runnable can read them; the dialog lists the
            // element's attributes through TagUtils.
            final String elementName = tagName;
            final AttributeSet catchedAttrs = attrs;
            ex.printStackTrace();
            Logger.log(LogCategory.PARSING, logTag, "Element class does not exist");
            new Handler(activity.getMainLooper()).post(new Runnable() {
                public void run() {
                    DialogHelper.Notifier.showAlert(DialogType.ERROR, ResourceManager.getInstance().getString("@string/$msgBoxParserNoElementTitle"), "\"" + elementName + "\"" + ResourceManager.getInstance().getString("@string/$msgBoxParserErrorNoElement")
                            + "\n" + ResourceManager.getInstance().getString("@string/$msgBoxParserErrorParsingAttFile") + getLayoutName(LayoutXmlInflater.this) + ResourceManager.getInstance().getString("@string/$msgBoxParserErrorNoElementFix") + TagUtils.describeAttributes(catchedAttrs));
                }

            });
            hasError = true;
            onError();
            return null;
        }

        // A SecurityException leaves constr null and the error is only printed.
        Constructor[] constr = null;
        try {
            constr = theClass.getConstructors();
        } catch (java.lang.SecurityException ex) {
            ex.printStackTrace();
        }
        // Takes the first public constructor in getConstructors order that is either (Context,
        // int), called with the activity and inflateFlag, or (Context), called with the activity.
        // Other signatures, such as (Context, AttributeSet), are passed over, and if none fits,
        // attrib stays null.
        try {
            int index = 0;
            while (index < constr.length) {
                if (constr[index].getParameterTypes().length == 2) {
                    if (constr[index].getParameterTypes()[0] == Context.class
                            && constr[index].getParameterTypes()[1] == int.class) {
                        attrib = constr[index].newInstance(new Object[]{activity, inflateFlag});
                        break;
                    }
                } else if (constr[index].getParameterTypes().length == 1) {
                    if (constr[index].getParameterTypes()[0] == Context.class) {
                        attrib = constr[index].newInstance(new Object[]{activity});
                        break;
                    }

                }
                index++;
            }

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (java.lang.reflect.InvocationTargetException e) {
            // Reflection failures are printed and leave attrib null.
            Logger.log(LogCategory.PARSING, logTag, "INVOCATION EXCEPTION ON CLASS : " + theClass.getClass().getName());
            e.printStackTrace();
        }
        try {
            // A null result shows a toast naming the tag and is returned to createView without
            // setting hasError. The parse goes on, and the element's children attach to the
            // enclosing container.
            if ((attrib == null) && (activity != null) && (activity != null) && (!activity.isDestroyed())) {
                ToastHelper.showToast(activity, "()", "Unhandled tag:" + tagName, Toast.LENGTH_SHORT);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return attrib;
    }

	/**
	 * Generates proper layout params for android compiled layout.xml inflation
	 * 
	 * @param tagType the parent view group
	 * @return
	 */
	private Object createLayoutParams(ViewGroup tagType) {

		// Use java reflection to invoke any possible own LayoutParams setter for easily injectable widget layout definition
		Class theClass = tagType.getClass();
		// Look for classes with same name for direct injection of LayoutParams class
		Class subLdrs[] = tagType.getClass().getClasses();
		// Both width and height start at 0 when the (int, int) constructor is used.
		Integer h = 0;
		// getClasses returns public member classes, inherited ones included. A candidate is chosen
		// when its name contains the container's class name, as
		// android.widget.LinearLayout$LayoutParams does for android.widget.LinearLayout. It is
		// also chosen when wrapperLayouts maps the container to a fragment found in the name, as
		// "FrameLayout" for a ScrollView. The first candidate with a usable constructor wins.
		for (Class classA : subLdrs){
			boolean sameParents = false;
			// Look for special layouts for special views (frames for scrollview, etc)
			if (wrapperLayouts.containsKey(theClass.getName())){
				if (classA.getName().contains( (String)wrapperLayouts.get(theClass.getName()))){
					sameParents = true;
				}
			}

			if ((classA.getName().contains(theClass.getName()))||sameParents){
				Constructor[] constr = null;
				constr = classA.getConstructors();
				// (int, int) before (), whatever order reflection gives: a framework class has no public (), but
				// Robolectric adds one that skips the field initializers (RelativeLayout's rule arrays stay null)
				Arrays.sort(constr, (a, b) -> b.getParameterTypes().length - a.getParameterTypes().length);
				try {
					for (Constructor constr2 : constr) {
						if (constr2.getParameterTypes().length == 0) {
							return classA.newInstance();
						}
						// (int, int) with 0, 0 gives zero width and height until layout_width and
						// layout_height are applied.
						if (constr2.getParameterTypes().length == 2 && constr2.getParameterTypes()[0].getName().equals("int") && constr2.getParameterTypes()[1].getName().equals("int")) {
							return constr2.newInstance(new Object[] { h, h });
						}
					}
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached when no nested class qualifies. A subclass of LinearLayout with no
		// wrapperLayouts entry ends here, because the inherited LayoutParams name does not contain
		// the subclass's name.
		return null;
	}

    /**
     * Keep a reference to each ID defined in the XML and it's corresponding id name
     * attribute for later querying if needed.
     *
     * @param newViewId
     * @param attSet
     */
    private void registerViewId(int newViewId, View attSet) {
        // Maps the int id to the raw android:id string from the view tag, such as "@+id/title".
        // The table is created lazily and is reset to null by clearState, so each parse fills a
        // new one.
        String gn_s_id = TagUtils.getTagValue("android:id", attSet.getTag());
        if (idNames == null) {
            idNames = new Hashtable<Integer, String>();
        }
        idNames.put(newViewId, gn_s_id);
    }

    private void applyTags(View finalView, Map att, boolean stripLifeCycle) {

        // The tag must be null or a HashMap. Existing tag entries are kept and XML values
        // overwrite them, so a key already in the tag raises one dialog after the loop while the
        // new values still apply.
        Map tagHash = (HashMap<String, String>) finalView.getTag();

        if (tagHash == null) {
            tagHash = new HashMap<String, String>();
            finalView.setTag(tagHash);
        }

        boolean duplicateTags = false;
        Set attrib = att.entrySet();
        Iterator it = attrib.iterator();
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry) it.next(); // Current tag to parse
            if (!((String) pairs.getKey()).startsWith("xmlns:")) { // Namespace declarations are not stored
                if (tagHash.containsKey(((String) pairs.getKey())))
                    duplicateTags = true;

                tagHash.put(((String) pairs.getKey()), ((String) pairs.getValue()));
            }
        }
        if (duplicateTags) {
            DialogHelper.Notifier.showAlert(DialogType.ERROR, null, String.format(ResourceManager.getInstance().getString("@string/$msgBoxParserDuplicateAttribute"), layoutName, finalView.getTag().toString()));
        }
        // A view without a content description gets its class name.
        if (finalView.getContentDescription() == null) {
            finalView.setContentDescription(finalView.getClass().getName());
        }

        // stripLifeCycle suppresses only this callback; applyAttributesToView still calls
        // onAllMethodsInvoked.
        if (!stripLifeCycle && finalView instanceof GnWidgetLifeCycle) {
            ((GnWidgetLifeCycle) finalView).onSetTagComplete(finalView.getTag());
        }
    }

    public LayoutXmlInflater(Activity a, String appID) {
        // The delegate sets the default app id first; a non-null argument then replaces it.
        this(a);

        if (appID != null) {
            appId = appID;
        } else {
            appId = ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId();
        }
    }
	
	/**
	 * For a LayoutActivity the id table is the activity's screenIds, shared by every inflater
	 * using it. Otherwise localIds is used and created on first need.
	 */
	private Hashtable getIdTable(){
		if (activity instanceof LayoutActivity){
			LayoutActivity l = (LayoutActivity)activity;
			return l.screenIds;
		} else {
			if (localIds == null) {
				localIds = new Hashtable();
			}
			return localIds;
		}
	}

    /**
     * Matches when the value contains the field name, which is the reverse of findPublicField.
     * getDeclaredFields includes private fields, and reading an inaccessible one throws
     * IllegalAccessException, which is printed before the loop goes on. Field.get ignores its
     * argument for a static field.
     */
    private Object findStaticField(Class classRef, String value, String toBeRemoved) {
        for (Field f : classRef.getDeclaredFields()) {

            String fieldName = f.getName().toUpperCase();
            value = value.toUpperCase();
            if (toBeRemoved != null)
                fieldName = f.getName().replace(toBeRemoved, "");

            if (value.contains(fieldName)) {
                try {
                    return f.get(classRef.getClass());
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    private Object findPublicField(Class classRef, String value, String toBeRemoved) {
        // Works in the opposite direction to findStaticField: the field name must contain the
        // value. With ImageView.ScaleType, "fitCenter" and "_" removed, FIT_CENTER -> "FITCENTER"
        // matches. A short value can match several fields; an exact match wins, otherwise the
        // first one getFields returns.
        Object partial = null;
        for (Field f : classRef.getFields()) {
            // Without toBeRemoved the name stays upper-cased, so findConstant(View.class, "gone")
            // matches GONE exactly. Instance fields reached here make f.get throw
            // IllegalArgumentException, which is printed and skipped.
            String fieldName = f.getName().toUpperCase();
            if (toBeRemoved != null)
                fieldName = f.getName().replace(toBeRemoved, "");
            value = value.toUpperCase();
            if (fieldName.contains(value)) {
                try {
                    if (fieldName.equals(value)) {
                        return f.get(classRef.getClass());
                    }
                    if (partial == null) {
                        partial = f.get(classRef.getClass());
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        return partial;
    }
	
	
	/**
	 * Reads the same counter that setNextId writes, from the activity or from this instance.
	 */
	private int getNextId(){
		if (activity instanceof LayoutActivity){
			return ((LayoutActivity)activity).pendingCount;
		} else {
			return nextGeneratedId;
		}
	}

    /**
     * Applies a single attribute to the view; skipped attributes count as applied
     */
    private boolean applyAttribute(View view, String attrName, String value, HashMap attribs) throws FileNotFoundException {
        // Skipped attributes return true, so applyAttributesToView does not report them. android:
        // attributes go to AttributeApplier.applyAttribute and all others to its life-cycle
        // variant, which also gets rootId and the full attribute map. A false result is reported
        // as METHOD NOT FOUND.
        if (isSkippedAttribute(attrName)) {
            Logger.log(LogCategory.PARSING, logTag, "ATTRIBUTE SKIPPED: " + view.getClass().getName() + "." + attrName);
            return true;
        }
        if (attrName.startsWith("android:")) {
            return AttributeApplier.applyAttribute(appId, view, attrName, value, this, activity);
        }
        return AttributeApplier.applyAttributeWithLifeCycle(rootId, appId, view, attrName, value, this, attribs);
    }

    protected ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs, ViewGroup parent, View view) {
        // Builds empty params for the parent container and then fills them from the layout_
        // attributes of the child's tag.
        return (ViewGroup.LayoutParams) applyLayoutParams((ViewGroup.LayoutParams) createLayoutParams(parent), attrs, view);
    }
	
	public int parseId(final String idName){
		// Values other than "@+id/..." and "true" raise a dialog but are still resolved, so
		// "@id/title" finds an existing "title". "true" has no "/" and resolves to -1, which
		// equals RelativeLayout.TRUE for boolean rules such as layout_alignParentTop.
		if ((!idName.startsWith("@+id/"))&&(!idName.equals("true"))) {
			Activity a = activity;
			new Handler(a.getMainLooper()).post(new Runnable() {
				public void run() {
					DialogHelper.Notifier.showAlert(DialogType.ERROR, ResourceManager.getInstance().getString("@string/$msgBoxErrorParserTitle"), ResourceManager.getInstance().getString("@string/$msgBoxParserErrorInvalidId")+"\n"+idName);
				}
			});
		}
		return resolveId(idName, true);
	}
	
	private String layoutName;
	
	/**
	 * Resolves an string android ID (codename), to an int id assigned by the Android system
	 * @param codeName
	 * @param isId
	 * @return
	 */
	public int resolveId(String codeName, boolean isId){
		// Takes the text after the first "/", so "@+id/title" gives "title". localIds is checked
		// first and then the id table. A name found in neither, under "@+" with isId true, takes
		// the counter value, and the counter advances; at counter 5, "title" gets 5 and the
		// counter becomes 6. Input with no "/" or no id yields -1.
		int index = codeName.indexOf("/");
		if (index != -1){
			String idName = codeName.substring(index+1);
			
			Integer id = localIds != null ? (Integer)localIds.get(idName) : null;
			if (id == null) id = (Integer)getIdTable().get(idName);
			
			if (id == null && codeName.startsWith("@+") && isId) {
				int iid = getNextId();
		    	// A new id goes to the id table when localIds is null and to localIds otherwise.
		    	if (localIds == null){
		    		id = new Integer(iid);
		    		setNextId(iid+1);
		    		getIdTable().put(idName,id);
		    	} else {
		    		id = new Integer(iid);
		    		setNextId(iid + 1);
			    	localIds.put(idName, id);
			    }
		    } 
			
			if (id!=null){
				return id;
			}
		} 
		return -1;
	}
	
	/**
	 * Null until inflateLayout creates a fresh table. While it is set, resolveId adds new ids here
	 * instead of to the activity's table.
	 */
	public Hashtable localIds;

	private String appId;

	private Activity activity;
	
	/**
	 * Root views keyed by their int id. Filled at the end of parseLayout and registered by
	 * publishToActivity.
	 */
	public HashMap viewsById;

    /**
     * Id counter used when the activity is not a LayoutActivity. It starts at 0, so the first
     * generated id here is 0.
     */
    public int nextGeneratedId;

    /**
     * Last FragmentViewPager created by createView in this parse; publishToActivity offers it to
     * the activity.
     */
    public FragmentViewPager	viewPager;
    /**
     * Int ids of top-level elements that have an id; created lazily in createView.
     */
    public ArrayList<Integer> rootIds;
    /**
	 * Parses the given layout XML into a view hierarchy and publishes the
	 * collected ids and views to the activity
	 * 
	 * @param name
	 * @param xml
	 * @param isSubView
	 */
    public View inflateHierarchy(final String name, String xml, boolean isSubView) {

        // Wall-clock timing for the speed log.
        long timeS = System.currentTimeMillis();
        Logger.log(LogCategory.SPEED, logTag, "START inflateHierarchy " + name + ": " + (double) timeS / 1000);
		try {
			if (xml != null){

                xml = stripComments(xml);

                // Duplicate ids end the call before any state is reset or the parser is touched.
                // inflateLayout does not make this check.
                if (hasDuplicateIds(name, xml)){
                    return null;
                }

                clearState();

                // hasError is reset only on this path. If setInput throws, hasError stays true,
                // parseLayout's loop never runs, and the missing-root message is shown before null
                // is returned.
                hasError = false;
                layoutName = name;
                parentStack = new Stack();
                parser.setInput(new StringReader(xml));
			} else {
				Logger.log(LogCategory.EXCEPTION, logTag, "File "+name+" doesn't exist!!!");
				return null;
			}
		} catch (XmlPullParserException ex) {
			ex.printStackTrace();
			
			new Handler(activity.getMainLooper()).post(new Runnable() {
				public void run() {
					DialogHelper.Notifier.showMessage(DialogType.ERROR, ResourceManager.getInstance().getString("@string/$msgBoxErrorParserTitle"), ResourceManager.getInstance().getString("@string/$msgBoxParserErrorInput")+name);
				}
			});
			
			hasError= true;
			onError();
		}

        clearState();

        // Clearing the screen name lets the first element with an id in this file become the
        // screen name in parseLayout.
        ViewIdStore.screenName = null;  // Reset the screen name of the previous file

		View finalView = parseLayout(parser);
        Logger.log(LogCategory.SPEED, logTag, "END inflateHierarchy " + name + ": " + (double) (System.currentTimeMillis() - timeS)/ 1000);
        // Runs whether or not the parse succeeded, with whatever state was collected.
        publishToActivity(isSubView);
		return finalView;
	}
	
	/**
	 * Parses the given layout XML into a view hierarchy using a local id table
	 * 
	 * @param name
	 * @param content
	 */
	public View inflateLayout(final String name, String content) {
		// Unlike inflateHierarchy, this makes a fresh localIds, so new ids stay local. Names
		// missing from it are still looked up in the activity's table. It skips the duplicate-id
		// check and does not publish to the activity.
		try {
			if (content != null){
				content = stripComments(content);
				localIds = new Hashtable();

                clearState();

				hasError = false;
				layoutName = name;
				parentStack = new Stack();
				parser.setInput(new StringReader(content));
			} else {
				Logger.log(LogCategory.EXCEPTION, logTag, "File "+name+" doesn't exist!!!");
				return null;
			}
		} catch (final XmlPullParserException ex) {
			ex.printStackTrace();
			
			final Activity a = activity;
			new Handler(a.getMainLooper()).post(new Runnable() {
				public void run() {
					DialogHelper.Notifier.showMessage(DialogType.ERROR, ResourceManager.getInstance().getString("@string/$msgBoxErrorParserTitle"), ResourceManager.getInstance().getString("@string/$msgBoxParserErrorInput")+name+"\n"+ex.getMessage());
				}
				
			});
			hasError = true;
			onError();
		}

        clearState();

		return parseLayout(parser);
	}

	/**
	 * Empty hook called after hasError is set and by clearViews; a subclass can override it.
	 */
	public void onError(){
		
	}
	
	public void setRootId(String rootId){
		this.rootId = rootId;
	}
	
	/**
	 * Converts a string value of an attribute into the expected definition for
	 * that attribute
	 * 
	 * @param tag
	 * @param value
	 * @return
	 */
	public Object convertValue(Object attrib, String tag, String value, Class expectedClass) {
		// Each branch turns an attribute's string into the object its setter or field expects. The
		// order matters because several tests use contains; "android:textColorLink", for instance,
		// lands in the ":textColor" branch. Branches that do not return earlier end at return
		// attrib, as after a ClassCastException.
		try {
			// The expected type is swapped for its wrapper class. An unknown type becomes null,
			// and the unconverted result is then returned.
			if (expectedClass != null) {
				expectedClass = (Class) wrapperTypes.get(expectedClass.toString());
			}

			// Besides resolving the id, the raw id string becomes the content description, and for
			// GnEditText that of its inner EditText too.
			if (tag.equals("android:id")) {

				Integer id = parseId(value);
				if (attrib instanceof View) {
					((View) attrib).setContentDescription(value);
					if (attrib instanceof GnEditText) {
						((GnEditText) attrib).getEditText().setContentDescription(value);
					}
				}
				Logger.log(LogCategory.PARSING, logTag, "ID : " + id.toString());
				if (expectedClass != null) {
					return expectedClass.cast(id);
				} else {
					return id;
				}
			} else if (tag.equals("android:shrinkColumns") || tag.equals("android:stretchColumns")) {

				// "*" gives true and any other value false.
				Boolean result = true;
				result = value.equals("*");
				if (expectedClass != null) {
					return expectedClass.cast(result);
				} else {
					return result;
				}
			} else if (tag.equals("android:visibility")) {

				// Resolved against View constants, so "gone" yields View.GONE.
				return findConstant(View.class, value);
			} else if (tag.equals("gn:imeOptions") || tag.equals("gn:nfcStartSequence") || tag.equals("gn:nfcSequence")) {

				return value;
			} else if (tag.equals("android:text") || tag.equals("android:textOn") || tag.equals("android:textOff")) {
				CharSequence text = null;

				// The value is first used as a key for a localized string; when none is found, the
				// value itself is HTML-parsed. Both paths produce a Spanned.
				String uiA = ResourceManager.getInstance().getLocalizedString(new ObrolioApp(appId), value);
				if (uiA != null)
					text = Html.fromHtml(uiA);

				if (text == null) {
					text = Html.fromHtml(value);
				}
				if (expectedClass != null) {
					return expectedClass.cast(text);
				} else {
					return text;
				}
			} else if (tag.equals("gn:style")) {
				// A value without "@style/" raises a dialog and yields null. An unresolved style
				// yields its bare name as a String, which callers testing for GnStyle ignore.
				if (value.startsWith("@style/")) {
					Object res = ResourceManager.getInstance().getStyle(new ObrolioApp(appId), value);
					if (res == null) {
						res = value.replace("@style/", "");
					}
					if (expectedClass != null) {
						return expectedClass.cast(res);
					} else {
						return res;
					}
				} else {
					final String finalValue = value;
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							DialogHelper.Notifier.showAlert(DialogType.ERROR, null, String.format(ResourceManager.getInstance().getString("@string/$msgBoxIncorrectStyleDefinition"), getLayoutName(LayoutXmlInflater.this), finalValue));
						}

					});

					return null;
				}
			} else if ((tag.contains("gn:s_")) || tag.contains("android:hint")) {
				CharSequence text = null;

				String uiA = ResourceManager.getInstance().getLocalizedString(new ObrolioApp(appId), value);
				if (uiA != null)
					text = Html.fromHtml(uiA);

				if (text == null) {
					text = Html.fromHtml(value);
				}

				if (expectedClass != null) {
					return expectedClass.cast(text);
				} else {
					return text;
				}

			} else if (tag.equals("gn:inputType")) {
				Object result = null;
				String[] values = null;

				// Special case "|" this way Android:inputType="number|numberDecimal|numberPassword"
				if (value.contains("|")) {
					values = value.split("\\|");
					result = values;
				}

				if (result != null) {
					int finalInputValue = 0;
					for (String v : values) {
						String inputType = findConstant(InputType.class, v).toString();
						finalInputValue |= Integer.valueOf(inputType);
					}
					Logger.log(LogCategory.PARSING, logTag, "DONE INPUTTYPE : " + finalInputValue);
					return finalInputValue;
				} else {
					return findConstant(InputType.class, value);
				}
			} else if (tag.contains(":textSize")) {
				// With an expected class, "14sp" becomes 14.0f through parseDimension. Without
				// one, the branch returns -1.0F.
				if (expectedClass != null) {
					return expectedClass.cast((float) ((Integer) parseDimension(value)) / 1);
				} else {
					return -1.0F;
				}
			} else if ((tag.contains(":background")) || (tag.contains(":textColor"))) {
				// The value is first evaluated as an expression and then tried as a color string
				// such as "#FF0000". If that parse fails, it is looked up as a drawable resource.
				// newDrawable gives a separate instance sharing the resource's constant state.
				// When neither matches, null is returned.
				String colorCode = ExpressionEvaluator.evaluate(null, null, value).getValue(DtText.class).getText();
				// Try if color
				Object res = null;
				try {
					Color.parseColor(colorCode);
					res = Color.parseColor(colorCode);
				} catch (Exception ex) {// No color code
				}

				if (res == null) {// Not a color, look for a drawable resource
					try {
						GnDrawable d = ResourceManager.getInstance().getDrawable(new ObrolioApp(appId), colorCode);
						if (d != null) {
							if (d.getNinePatchDrawable() == null) {
								return d.getDrawable().getConstantState().newDrawable();
							}
							return (NinePatchDrawable) d.getNinePatchDrawable().getConstantState().newDrawable();
						} 
					} catch (ClassCastException ex) {
						ex.printStackTrace();
						return attrib;
					}

				}
				if (expectedClass != null) {
					return expectedClass.cast(res);
				} else {
					return res;
				}

			} else if (tag.contains("android:src") || tag.contains("gn:src")) {
				
				// A missing drawable resource yields null; a nine-patch is preferred when the
				// resource has one.
				String fileName = ExpressionEvaluator.evaluate(null, null, value).getValue(DtText.class).getText();

					GnDrawable d = ResourceManager.getInstance().getDrawable(new ObrolioApp(appId), fileName);
					if (d == null) {//INCORRECT RESOURCE REFERENCE
						return null;
					} else if ((d.getNinePatchDrawable() == null)) {
						return d.getDrawable().getConstantState().newDrawable();
					} else {
						return (NinePatchDrawable) d.getNinePatchDrawable().getConstantState().newDrawable();
					}
			} else if (tag.contains("android:scaleType")) {
					return findPublicField(ImageView.ScaleType.class, value, "_");
			} else if (tag.equals("android:layout_width") || tag.equals("android:layout_height") || tag.equals("android:minHeight")) {
				// Constants on the target class are tried first, so "match_parent" on a
				// LayoutParams resolves to MATCH_PARENT. Otherwise the value is read as a
				// dimension such as "16dp".
				Object definition = findConstant(attrib.getClass(), value);
				if (definition == null) {
					if (expectedClass != null) {
						return expectedClass.cast(parseDimension(value));
					}
					return parseDimension(value);
				}
				if (expectedClass != null) {
					return expectedClass.cast(definition);
				}
				return definition;

			} else if (tag.equals("android:layout_toRightOf")) {
				return findConstant(attrib.getClass(), tag);
			} else if (tag.equals("android:orientation")) {
				
				// Resolved against the target's class, so "vertical" on a LinearLayout gives
				// LinearLayout.VERTICAL.
				return findConstant(attrib.getClass(), value);
			} else if (tag.contains("typeface")) {
					// Typeface constants come first, and a partial name such as "sans" can match
					// SANS_SERIF. Without a match, a font file named by the value plus a suffix
					// found by FileExporter is loaded from the app storage base directory. A
					// missing file returns attrib unchanged.
					Object traduction = findConstant(Typeface.class, value);
					if (tag.contains("typeface") && (traduction == null)) {
						//Look for a font file in the app storage
						FileExporter fileExporter = FileExporter.INSTANCE;
						AppStorage storage = AppStorage.INSTANCE;
						final String suffix = fileExporter.findSuffix(storage.getBaseDir().getAbsolutePath(), value);
						final File file = storage.getBaseDir().resolveFile(value + suffix);
						if (file.exists()) {
							return Typeface.createFromFile(file);
						}
					} else {
						return traduction;
					}
					return attrib;
			} else if (tag.contains("textStyle")) {
					// "bold" becomes Typeface.BOLD; any other value is parsed as an integer.
					if (value.equals("bold")) {
						value = Typeface.BOLD + "";
					}
					return Integer.parseInt(value);
			} else if (tag.equals("android:layout_gravity") || tag.equals("android:gravity")) {
				// Exactly two piped parts that both resolve are ORed, as in
				// "center_vertical|right". Other values are looked up whole.
				if (value.contains("|")) {
					String[] values = value.split("\\|");
					if (values.length == 2) {
                    	Object first = findConstant(Gravity.class, values[0]);
                    	Object second = findConstant(Gravity.class, values[1]);
                    	if ((first!=null) && (second!=null)) {
							return (Integer)findConstant(Gravity.class, values[0]) | (Integer)findConstant(Gravity.class, values[1]);
                    	}
					}
				}
				return findConstant(Gravity.class, value);
			} else { // check for special suffixes
				// Fallback order: dimension, int, float, boolean. Boolean.parseBoolean does not
				// throw, so any other value returns as a Boolean, false unless it reads "true" in
				// any case.
				if (value.contains("dp") || (value.contains("sp"))) {
					return parseDimension(value);
				}
				try { // Try if it's a number
					return Integer.parseInt(value);
				} catch (NumberFormatException ex) {
					try {
						return Float.parseFloat(value);
					} catch (NumberFormatException ex2) {
					}
				}

				try {
					return Boolean.parseBoolean(value);
				} catch (Exception e) {

				}
			}
		} catch (ClassCastException ex) {
			ex.printStackTrace();
		}
		return attrib;
	}

    /**
     * Apply the correct attribute (LayoutParams) to the android element
     * depending on the target element
     *
     * @param finalView
     * @throws FileNotFoundException
     */
    public View applyXmlAttributes(View finalView, HashMap attribs) throws FileNotFoundException {
        // Life-cycle callbacks are not skipped on this path.
        return applyAttributesToView(finalView, attribs, false);
    }

    public View applyAttributesToView(final View finalView, HashMap attribs, boolean skipLifeCycle) throws FileNotFoundException {
        long startTime = System.currentTimeMillis();
        // Tags are written before any attribute is applied, so the view's tag already holds every
        // XML attribute while the handlers run.
        applyTags(finalView, attribs, skipLifeCycle);
        long endTime = System.currentTimeMillis();
        Logger.log(LogCategory.SPEED, logTag, "gatherXmlAttributesIntoTag: " + ((double) endTime - (double) (startTime)) / 1000);

        // The following section parses the rest of attributes that are
        // identified as method invocation on the target view
        Set attrib = attribs.entrySet();
        Iterator it = attrib.iterator();

        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry) it.next();
            String tagName = (String) pairs.getKey();
            String tagValue = (String) pairs.getValue();
            // An unapplied attribute does not stop the parse. It is logged, appended to the
            // "unknownMethods" file, which is created if missing, and shown in a dialog posted to
            // the main looper.
            if (!applyAttribute(finalView, tagName, tagValue, attribs)) {
                Logger.log(LogCategory.PARSING, logTag, "METHOD NOT FOUND: " + finalView.getClass().getName() + "." + tagName + ": " + tagValue);
                //Record the unknown attribute in the unknownMethods file
                final File unknownMethodsFile = AppStorage.INSTANCE.getLocator().getFile("unknownMethods");
                if (unknownMethodsFile != null) {
                    if (!unknownMethodsFile.exists()) {
                        try {
                            unknownMethodsFile.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    FileExporter.INSTANCE.appendText(unknownMethodsFile, finalView.getClass().getName() + "." + tagName + ": " + tagValue, true);
                }

                new Handler(Looper.getMainLooper()).post(() -> {
                    DialogHelper.Notifier.showAlert(DialogType.ERROR, null, "METHOD NOT FOUND: " + finalView.getClass().getName() + "." + tagName + ": " + tagValue);
                });
            }
        }

        long endTime2 = new Date().getTime();
        Logger.log(LogCategory.SPEED, logTag, "applyXmlAttributesWidgets: " + ((double) endTime2 - (double) (startTime)) / 1000);

        // Called even when skipLifeCycle is true.
        if (finalView instanceof GnWidgetLifeCycle){
            ((GnWidgetLifeCycle) finalView).onAllMethodsInvoked(finalView);
        }

        return finalView;
    }
	
	
	/**
	 * Once the layout is no longer used, it is safe to call this method to free
	 * resources and clear references for the underlying widgets
	 */
	public void clearViews(){
		// Every registered view is cast to ViewGroup; its backgrounds are cleared and its children
		// removed. The map itself keeps its entries.
		if(viewsById!=null){
			Iterator it = viewsById.keySet().iterator();
			while(it.hasNext()){
				int layId = ((Integer)it.next()).intValue();
				ViewGroup vg = (ViewGroup)viewsById.get(layId);
                BitmapUtils.clearBackgrounds(vg);
				vg.removeAllViews();
			}
		}

		this.onError();
		// fieldCache is static, so clearing it sends every inflater back to the slow field scan.
		fieldCache.clear();
	}

	/**
	 * Scan a parser and build useful information if not present. Can be ovewrriden if needed
	 *
	 * @param parser
	 * @return
	 */
	protected View createView(XmlPullParser parser) throws FileNotFoundException {
        long startTime = System.currentTimeMillis();
        String tagName = parser.getName();
        final View finalView;
        Logger.log(LogCategory.PARSING, logTag, "** createView - name: " + tagName + " **");

        // The NFC emulator element is left out unless the inputs-automation preference is on;
        // returning null makes parseLayout skip it.
        if (!PrefsHelper.getDefaultBoolean("PREF_KEY_INPUTS_AUTOMATION", Boolean.FALSE) && tagName.equals("com.obrolio.widgets.GnNfcEmulator")){
            return null;
        }

        // The AttributeSet reads live from the parser, so it is used only before the parser moves
        // past this tag.
        AttributeSet catchedAttrs = Xml.asAttributeSet(parser);
        long timeAttrs = System.currentTimeMillis();
        Logger.log(LogCategory.SPEED, logTag, "Xml.asAttributeSet: " + ((double) timeAttrs - (double) (startTime)) / 1000);

        Object inst = createElement(parser, catchedAttrs, this.parentStack.isEmpty() ? null : (ViewGroup) this.parentStack.peek());
        long timeElement = System.currentTimeMillis();
        Logger.log(LogCategory.SPEED, logTag, "after createAndroidElement: " + ((double) timeElement - (double) (startTime)) / 1000);
        if (inst == null) {
            return null;
        }

        //Process atts into a new map to allow post-processing
        HashMap attributes = attributesToMap(catchedAttrs);

        finalView = (View) inst;
        // Before any screen is current, the first element's id becomes rootId. Once a screen is
        // current, a top-level element whose id differs from it takes over.
        if (rootId == null && LayoutActivity.instance != null && LayoutActivity.instance.currentScreen == null) {
            rootId = (String)attributes.get("android:id");
        }
        String id = (String)attributes.get("android:id");
        if (rootId == null && LayoutActivity.instance != null && LayoutActivity.instance.currentScreen != null
                && id != null && !LayoutActivity.instance.currentScreen.equals(id) && this.parentStack.isEmpty()){
            rootId = (String)attributes.get("android:id");
        }
        // Attributes are applied before the source check and before LayoutParams, so both see the
        // filled-in tag.
        applyXmlAttributes(finalView, attributes);
        long endTime2 = System.currentTimeMillis();
        Logger.log(LogCategory.SPEED, logTag, "after applyXmlAttributesWidgets: " + ((double) endTime2 - (double) (startTime)) / 1000);

        checkEditTextSource(finalView);

        // Apply layoutParams based on the parent container
        if (this.parentStack.size() > 0) {
            finalView.setLayoutParams(generateLayoutParams(catchedAttrs, (ViewGroup) this.parentStack.peek(), finalView));
        }

        // A top-level element with an id becomes the current screen: its id string goes to rootId
        // and LayoutActivity.currentScreen, and its int id goes to rootIds and idNames. An element
        // without an id keeps -1 and is not recorded.
        if (this.parentStack.isEmpty()) {
            if (rootIds == null) {
                rootIds = new ArrayList<>();
            }
            if (finalView.getId() != -1) {
                rootIds.add(finalView.getId());
                rootId = TagUtils.getTagValue("android:id", finalView.getTag());
				if (LayoutActivity.instance != null) {
					LayoutActivity.instance.currentScreen = rootId;
				}
                registerViewId(finalView.getId(), finalView);
            }
        }

        if (finalView instanceof FragmentViewPager){
            viewPager = (FragmentViewPager)finalView;
        }

        // Styles and listeners run last, after attributes and LayoutParams are in place.
        applyStyleAttributes(attributes, finalView, inflateFlag);

        return finalView;
	}
	
	/**
	 * "16dp" is scaled by the screen density and truncated, so at density 2.0 it gives 32. A value
	 * with neither unit yields null.
	 */
	public Object parseDimension(String value) {
		if (value.contains("dp")) {
			return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Float.valueOf(value.replace("dp", "")), activity.getResources().getDisplayMetrics());
		} else if (value.contains("sp")) { // Used for font sizes; the value is kept unscaled
			return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, Float.valueOf(value.replace("sp", "")), activity.getResources().getDisplayMetrics());
		}
		return null;
	}
	

	
	public Hashtable getIds(){
		// Null unless inflateLayout ran or getIdTable created the table.
		return localIds;
	}
	
	public Object findConstant(Class classRef, String value) {
		// Exact match first, otherwise the first field whose upper-cased name contains the
		// upper-cased value.
		return findPublicField(classRef, value, null);
	}
	
	/**
	 * Parse of the XML source file till the end of file using the previously
	 * defined parser. Can be overriden to gain more richen functionality on top.
	 * 
	 * @param parser
	 * @return
	 */
	protected View parseLayout(XmlPullParser parser) {
		try {
            // The loop runs until the end of the document or until hasError is set by a failure.
            parentStack.clear();
			int eventType;
			View rootTree = null;
			// Stack used for recursive management of CDATA
			// elements(AsyncRequests)
			Stack<StringBuffer> stack = new Stack<StringBuffer>();
			Stack<Integer> containerDepths = new Stack<Integer>();
			eventType = parser.getEventType();
			while ((eventType != XmlPullParser.END_DOCUMENT) && (!this.hasError)) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					stack.clear();
					break;
				case XmlPullParser.START_TAG: // All android elements start,
					// A buffer is pushed on every START_TAG, even when no view is made, so the pop
					// on END_TAG stays balanced.
					stack.push(new StringBuffer());
					long startTime = System.currentTimeMillis();
					View finalView = createView(parser);
					if(finalView!=null){
						//Register views with an id under the current screen
						String screenId = TagUtils.getTagValue("android:id", finalView.getTag());
						if(screenId != null){
							// The first element with an id in this parse names the screen, and
							// every view with an id is stored under that name.
							if(ViewIdStore.screenName == null){
								ViewIdStore.screenName = screenId;
							}

                            ViewIdStore.putView(ViewIdStore.screenName, screenId, finalView);
						}
					}
					
                    if (finalView == null) {
                        break;
                    }
                    long endTime2 = System.currentTimeMillis();
                    Logger.log(LogCategory.SPEED, logTag, "createView " + finalView.getClass().getName() + ": " + (endTime2 - startTime) / 1000.0);

                    // Generate default LayoutParams for component placement based
                    // on it's parent, for the first element, use layout params
                    // based on it's content.
                    if (rootTree == null) {
                        // The root's LayoutParams are built as if the root were its own parent,
                        // from the attributes of its own tag.
                        finalView.setLayoutParams(generateLayoutParams(Xml.asAttributeSet(parser), (ViewGroup) finalView, finalView));
                        rootTree = finalView;
                    } else {
                        ((ViewGroup) this.parentStack.peek()).addView(finalView);
                    }

                    // If is a container, push it as a container for added
                    // items
                    if ((finalView instanceof ViewGroup)
                            && (!finalView.getClass().getName().contains("com.obrolio") || finalView instanceof RadioGroup || finalView.getClass().getName().equals("com.obrolio.widgets.GnScrollView"))) {
                        this.parentStack.push((ViewGroup) finalView);
                        // The depth pairs the container with its END_TAG. A root at depth 1 is
                        // pushed with 1, and a child's END_TAG at depth 2 leaves it in place.
                        containerDepths.push(parser.getDepth());
                    }
                    break;
                case XmlPullParser.END_TAG:
                    stack.pop();
					// Pop the container
					if (!containerDepths.isEmpty() && containerDepths.peek() == parser.getDepth()) {
						containerDepths.pop();
						this.parentStack.pop();
					}
					break;
				case XmlPullParser.TEXT:
					// Element text is gathered into the current buffer.
					stack.peek().append(parser.getText());
					break;
				}
				eventType = parser.next();
			}

            // The map is created even when parsing failed, so callers can read it without a null
            // check.
            if (viewsById == null) {
                viewsById = new HashMap();
            }
            if (rootTree == null){
                DialogHelper.Notifier.showMessage(DialogType.ERROR, null, this.layoutName+ResourceManager.getInstance().getString("@string/$msgBoxParserErrorParsingFileError"));
            }
            if (rootTree != null && rootTree.getId() != -1) {
                // Layouts marked keep-in-memory also have their root id registered in
                // ViewRegistry.
                if (LayoutUtils.isKeepInMemory(this.layoutName)){
                    ViewRegistry.registerId(rootTree.getId());
                }
                viewsById.put(rootTree.getId(), rootTree);
            }
            return rootTree;
		} catch (final XmlPullParserException ex) {
			ex.printStackTrace();
			final Activity a = activity;
			final LayoutXmlInflater self = this;
			
			new Handler(a.getMainLooper()).post(new Runnable() {
				public void run() {
					DialogHelper.Notifier.showAlert(DialogType.ERROR, "Parser XML file error", getLayoutName(self)+ResourceManager.getInstance().getString("@string/$msgBoxParserErrorParsing")+ex.getMessage());
				}
			});
			hasError = true;
			onError();
		} catch (final IOException e) {
			e.printStackTrace();
			final Activity a = activity;
			final LayoutXmlInflater self = this;
			new Handler(a.getMainLooper()).post(new Runnable() {
				public void run() {
					DialogHelper.Notifier.showAlert(DialogType.ERROR, "Parser XML file error", getLayoutName(self)+ResourceManager.getInstance().getString("@string/$msgBoxParserErrorFile")+e.getMessage());
				}

			});
			hasError = true;
			onError();
		} catch (final Exception e) {
			e.printStackTrace();
			final Activity a = activity;
			final LayoutXmlInflater self = this;
			new Handler(a.getMainLooper()).post(new Runnable() {
				public void run() {
					DialogHelper.Notifier.showAlert(DialogType.ERROR, "Parser XML file error", getLayoutName(self)+" "+e.getMessage());
				}

			});
			hasError = true;
			onError();
		}
		return null;
	}

	/**
	 * Returns TRUE if the tag represents a container or ViewGroup
	 * 
	 * @param tag
	 * @return
	 */
	protected boolean isContainerTag(String tag) {
		// Name test: "LinearLayout" ends with "Layout" and qualifies, while a fully qualified name
		// qualifies only through those suffixes or the GnScrollView entry.
		if (tag.endsWith("Layout")
				|| tag.endsWith("RadioGroup")
				|| tag.equals("TableRow")
				|| tag.equals("ScrollView")
				|| tag.equals("DatePicker")
				|| tag.equals("TimePicker")
				|| tag.equals("Spinner")
				|| tag.equals("ViewPager")
				|| tag.equals("ListView")
				|| tag.equals("com.obrolio.widgets.GnScrollView")){ 
			return true;
		}
		return false;
	}

	/**
	 * Int id to id string for top-level elements; published to LayoutActivity.previousScreenIds.
	 */
	Hashtable idNames;
	/**
	 * Set by any reported failure and read by parseLayout's loop; reset at the start of each
	 * inflate call with input.
	 */
	boolean hasError;

	public boolean hasErrorFlag() {
		return hasError;
	}
	
	/**
	 * Static and filled by the first constructor, so every instance shares the same prefixes.
	 */
	static ArrayList<String> skippedAttrPrefixes = new ArrayList<String>();

	public LayoutXmlInflater(Activity activity2) {

		// The size check fills the list once, so later constructors leave it as it is.
		if (skippedAttrPrefixes.size() == 0) {
			skippedAttrPrefixes.add("gn:data_");
			skippedAttrPrefixes.add("gn:act_");
			skippedAttrPrefixes.add("gn:alias");
			skippedAttrPrefixes.add("gn:event_");
			skippedAttrPrefixes.add("gn:dataType");
			skippedAttrPrefixes.add("android:layout_");
			skippedAttrPrefixes.add("xmlns:");
			skippedAttrPrefixes.add("gn:disableSwipe");
			skippedAttrPrefixes.add("gn:imeActionSend");
			skippedAttrPrefixes.add("gn:imeActionNext");
			skippedAttrPrefixes.add("gn:imeActionDone");
			skippedAttrPrefixes.add("gn:imeActionGo");
			skippedAttrPrefixes.add("gn:setBackgroundPressed");
			skippedAttrPrefixes.add("gn:serverTableGenerator");
			skippedAttrPrefixes.add("gn:keepInMemory");
			//GnListView attributes that are not applied while parsing
			skippedAttrPrefixes.add(GnListView.ATTRIB_CUSTOM_XML);
			skippedAttrPrefixes.add(GnListView.ATTRIB_CUSTOM_HEADER_XML);
			skippedAttrPrefixes.add(GnListView.ATTRIB_CUSTOM_ROW_XML);
			skippedAttrPrefixes.add(GnListView.ATTRIB_CUSTOM_ROW_XML_ODD);
            skippedAttrPrefixes.add(GnListView.ATTRIB_CUSTOM_ROW_XML_EVEN);
            skippedAttrPrefixes.add(GnListView.ATTRIB_COMPLEX_CELL_LAYOUT);
            skippedAttrPrefixes.add(GnCaptureSignatureEmbedded.ATTRIB_MERGE_WITH_BACKGROUND);
		}

		// Views whose LayoutParams come from another container class
		wrapperLayouts.put("android.widget.ScrollView", "FrameLayout");
		wrapperLayouts.put("com.obrolio.widgets.GnScrollView", "FrameLayout");
		wrapperLayouts.put("com.obrolio.widgets.GnEditText", "LinearLayout");
		wrapperLayouts.put("com.obrolio.widgets.GnPhoneNumber", "LinearLayout");
		wrapperLayouts.put("com.obrolio.widgets.GnEmail", "LinearLayout");
		wrapperLayouts.put("com.obrolio.widgets.GnRadioGroup", "RadioGroup");
		wrapperLayouts.put("com.obrolio.widgets.GnRadioButton", "RadioGroup");

		parser = null;
		viewsById = null;
		nextGeneratedId = 0;
		appId = ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId();
		activity = activity2;
		LayoutXmlInflater.this.inflateFlag = 0;

		try {
			// If the factory fails, parser stays null and hasError is set before any inflate call.
			parser = XmlPullParserFactory.newInstance().newPullParser();
		} catch (XmlPullParserException e) {
			e.printStackTrace();

			new Handler(activity2.getMainLooper()).post(new Runnable() {
				public void run() {
					DialogHelper.Notifier.showMessage(DialogType.ERROR, ResourceManager.getInstance().getString("@string/$msgBoxErrorParserTitle"), ResourceManager.getInstance().getString("@string/$msgBoxParserError"));
				}
			});
			hasError = true;
			onError();
		}
	}

}
