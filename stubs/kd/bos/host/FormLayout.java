// Stand-in for the host platform: a form's layout, read from layout/<formId>.xml on the class path:
// the plug-in class, the report list's columns, and each entry grid's fields in order.
package kd.bos.host;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;

public class FormLayout {
    private static final Map<String, FormLayout> LAYOUTS = new HashMap<>();

    private final Element reportList;
    private final String pluginClass;
    private final Map<String, List<FieldProp>> entries = new LinkedHashMap<>();
    private final Map<String, String> entryOfField = new HashMap<>();
    private final MainEntityType entityType;

    public static synchronized FormLayout get(String formId) {
        return LAYOUTS.computeIfAbsent(formId, FormLayout::read);
    }

    private static FormLayout read(String formId) {
        String resource = "/layout/" + formId + ".xml";
        try (InputStream in = FormLayout.class.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalArgumentException("no layout " + resource);
            }
            return new FormLayout(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement());
        } catch (Exception e) {
            throw new IllegalStateException("cannot read layout " + resource, e);
        }
    }

    private FormLayout(Element form) {
        pluginClass = form.getAttribute("plugin");
        reportList = children(form, "reportlist").get(0);
        Map<String, IDataEntityProperty> properties = new HashMap<>();
        for (Element entry : children(form, "entry")) {
            List<FieldProp> fields = new ArrayList<>();
            for (Element field : children(entry, "field")) {
                FieldProp property = property(field);
                fields.add(property);
                properties.put(property.getName(), property);
                entryOfField.put(property.getName(), entry.getAttribute("key"));
            }
            entries.put(entry.getAttribute("key"), fields);
        }
        entityType = new MainEntityType(properties);
    }

    private static FieldProp property(Element field) {
        String key = field.getAttribute("key");
        String kind = field.getAttribute("kind");
        if ("amount".equals(kind)) {
            return new AmountProp(key);
        }
        if ("combo".equals(kind)) {
            Map<String, String> itemNames = new HashMap<>();
            children(field, "item").forEach(item -> itemNames.put(item.getAttribute("value"), item.getAttribute("name")));
            return new ComboProp(key, itemNames);
        }
        return new FieldProp(key, kind);
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> children = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && tag.equals(node.getNodeName())) {
                children.add((Element) node);
            }
        }
        return children;
    }

    public String getPluginClass() {
        return pluginClass;
    }

    public String getReportListKey() {
        return reportList.getAttribute("key");
    }

    /** A new list of the report list's columns, for one open form. */
    public List<AbstractReportColumn> newColumns() {
        List<AbstractReportColumn> columns = new ArrayList<>();
        children(reportList, "column").forEach(column -> columns.add(new ReportColumn(column.getAttribute("key"), column.getAttribute("caption"))));
        return columns;
    }

    public Map<String, List<FieldProp>> getEntries() {
        return entries;
    }

    public String entryOf(String fieldName) {
        return entryOfField.get(fieldName);
    }

    public MainEntityType getEntityType() {
        return entityType;
    }
}
