// Stands in for the settings holder of the ATOL fiscal register driver (com.atol.drivers.fptr),
// which no Maven registry serves. Only the members this app calls are present.
package com.atol.drivers.fptr.settings;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Named driver settings and their XML form:
 * {@code <settings><value name="Model">67</value>...</settings>}. Text that is not such XML,
 * e.g. a JSON object, is refused with IllegalArgumentException and leaves the settings unchanged.
 */
public class DeviceSettings {

    private final Map<String, String> values = new LinkedHashMap<>();

    public void set(String name, Object value) {
        values.put(name, value == null ? null : String.valueOf(value));
    }

    /**
     * Null for a setting that was never given.
     */
    public String get(String name) {
        return values.get(name);
    }

    public void fromXML(String xml) {
        if (xml == null || !xml.trim().startsWith("<")) {
            throw new IllegalArgumentException("Настройки драйвера не в формате XML");
        }
        Map<String, String> parsed = new LinkedHashMap<>();
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.trim().getBytes(StandardCharsets.UTF_8)));
            NodeList nodes = document.getElementsByTagName("value");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element element = (Element) nodes.item(i);
                parsed.put(element.getAttribute("name"), element.getTextContent());
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Настройки драйвера не в формате XML", e);
        }
        values.clear();
        values.putAll(parsed);
    }

    public String toXML() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<settings>\n");
        for (Map.Entry<String, String> entry : values.entrySet()) {
            xml.append("    <value name=\"").append(escape(entry.getKey())).append("\">")
                    .append(entry.getValue() == null ? "" : escape(entry.getValue()))
                    .append("</value>\n");
        }
        return xml.append("</settings>\n").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
