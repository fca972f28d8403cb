// Stands in for the maker's commons library, which cannot be had: fills beans from XML.
package com.garnolor.dqc.commons.util.reflect;

import com.garnolor.dqc.commons.util.xml.XmlDomUtil;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Fills a bean from an XML document. The root element stands for the bean; each child element
 * names a property, set through its public one-parameter setter set&lt;Name&gt;:
 * <ul>
 * <li>String, int, long, boolean and their wrappers: the element's trimmed text (CDATA
 * included);</li>
 * <li>an array: one item per child element, whatever its tag;</li>
 * <li>any other type: a new instance through its public no-arg constructor, filled from the
 * element's children the same way.</li>
 * </ul>
 */
public class BeanUtil {

    public static void setUpBean(Object bean, InputStream xml) throws ReflectionException, SAXException, IOException {
        fill(bean, XmlDomUtil.createRootElementFromStream(xml));
    }

    private static void fill(Object bean, Element element) throws ReflectionException {
        for (Element child : childElements(element)) {
            String property = child.getTagName();
            Method setter = findSetter(bean.getClass(), property);
            Object value = convert(child, setter.getParameterTypes()[0], property);
            try {
                setter.invoke(bean, value);
            } catch (IllegalAccessException e) {
                throw new ReflectionException("Cannot call " + setter, e);
            } catch (InvocationTargetException e) {
                throw new ReflectionException("Setting property '" + property + "' failed", e.getCause());
            }
        }
    }

    private static Method findSetter(Class<?> type, String property) throws ReflectionException {
        if (!property.isEmpty()) {
            String name = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
            for (Method m : type.getMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == 1) {
                    return m;
                }
            }
        }
        throw new ReflectionException("Unknown property '" + property + "' of " + type.getName());
    }

    private static Object convert(Element element, Class<?> type, String property) throws ReflectionException {
        if (type.isArray()) {
            Class<?> itemType = type.getComponentType();
            List<Element> items = childElements(element);
            Object array = Array.newInstance(itemType, items.size());
            for (int i = 0; i < items.size(); i++) {
                Array.set(array, i, convert(items.get(i), itemType, property));
            }
            return array;
        }
        Class<?> wrapper = TypeUtils.getCorrespondingObjectType(type);
        String text = element.getTextContent().trim();
        try {
            if (wrapper == String.class) {
                return text;
            } else if (wrapper == Integer.class) {
                return Integer.valueOf(text);
            } else if (wrapper == Long.class) {
                return Long.valueOf(text);
            }
        } catch (NumberFormatException e) {
            throw new ReflectionException("Property '" + property + "': '" + text + "' is not a number", e);
        }
        if (wrapper == Boolean.class) {
            if (!text.equalsIgnoreCase("true") && !text.equalsIgnoreCase("false")) {
                throw new ReflectionException("Property '" + property + "': '" + text + "' is not a boolean");
            }
            return Boolean.valueOf(text);
        }
        if (type.isPrimitive() || type.isInterface()) {
            throw new ReflectionException("Property '" + property + "': unsupported type " + type.getName());
        }
        Object bean;
        try {
            bean = type.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new ReflectionException("Property '" + property + "': cannot create " + type.getName(), e);
        }
        fill(bean, element);
        return bean;
    }

    private static List<Element> childElements(Element element) {
        List<Element> kids = new ArrayList<Element>();
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                kids.add((Element) n);
            }
        }
        return kids;
    }
}
