/*
 * Declares a strategy contract as bare signatures: single-letter methods taking attribute targets,
 * classes, a map, or constructor and method arrays, plus an Order enum with HEAVY_FIRST and
 * LIGHT_FIRST values passed to g and i.
 */
package uk.co.jemos.podam.api;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Map;

import attributes.AttributeTarget;

import classinfo.ClassInfo;

public interface DataProviderStrategy {
    enum Order {
        HEAVY_FIRST,
        LIGHT_FIRST;
    }

    Object a(AttributeTarget attributeTarget);

    Object b(AttributeTarget attributeTarget, Map map, Class cls);

    int c(Class cls);

    Class d(Class cls);

    Class e(Class cls);

    ClassInfo f(Class pojoClass);

    void g(Constructor[] constructors, Order order);

    int h(Class cls);

    void i(Method[] methods, Order order);

    void j(AttributeTarget attributeTarget, Object value);
}
