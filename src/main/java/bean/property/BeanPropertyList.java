/*
 * Collects bean properties and either replays buffered JSON into each of them or derives a renamed
 * copy of the list. deserializeAndSetAll walks the properties in insertion order, handing each one
 * a JsonParser taken from the same TokenBuffer, and returns the bean it was given.
 * resolveProperties leaves this list untouched; it builds replacement properties and wraps them in
 * a new instance through the protected constructor.
 */
package bean.property;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.deser.SettableBeanProperty;
import com.fasterxml.jackson.databind.util.NameTransformer;
import com.fasterxml.jackson.databind.util.TokenBuffer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BeanPropertyList {
    /**
     * Raw list; every element must be a SettableBeanProperty, because both loops cast each element
     * without checking.
     */
    protected final List properties;

    public BeanPropertyList()
    { properties = new ArrayList(); }

    public void addProperty(SettableBeanProperty prop) { properties.add(prop); }

    public Object deserializeAndSetAll(JsonParser jp,
                                       DeserializationContext ctxt, Object bean, TokenBuffer tb)
    {
        int len = properties.size();
        for (int i = 0; i < len; i++) {
            SettableBeanProperty prop = (SettableBeanProperty) properties.get(i);
            // A new parser is requested from tb for each property, not once for the whole loop.
            JsonParser jp2 = tb.v0();
            jp2.X();
            prop.l(jp2, ctxt, bean);
        }
        return bean;
    }

    public BeanPropertyList resolveProperties(NameTransformer translator)
    {
        ArrayList newProps = new ArrayList(properties.size());
        Iterator it = properties.iterator();
        while (it.hasNext()) {
            SettableBeanProperty prop = (SettableBeanProperty) it.next();
            SettableBeanProperty newProp =
                prop.I(translator.c(prop.getName()));

            // also update possible nested property renaming unwrapping
            JsonDeserializer deser = newProp.t();

            if (deser != null) {
                JsonDeserializer newDes = deser.unwrappingDeserializer(translator);
                // The comparison is by identity, so the property is rebuilt only when
                // unwrappingDeserializer returns a different instance.
                if (newDes != deser) {
                    newProp = newProp.withValueDeserializer(newDes);
                }
            }

            newProps.add(newProp);
        }
        return new BeanPropertyList(newProps);
    }


    protected BeanPropertyList(List props) {
        // The given list is stored by reference, not copied.
        properties = props;
    }
}
