/*
 * Collects the report's fields into an ordered map once, in the constructor, and toXML turns every
 * non-null field into a child element of a new document, in the order the fields were put. A null
 * field, whether a missing licence value, an absent name or a missing stack trace, leaves no
 * element at all.
 */
package se.pelrabex.mt.support;

import galvovan.Application;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.pelrabex.extensions.activation.Activation;

/**
 * What an error report tells the support: who reports (from the licence: name, company,
 * department, country, e-mail, phone, user name, reference), the licence (key, activation and
 * expiry dates, version), the program's version, the user's description of what happened and the
 * stack trace of the error, if there was one. {@link #toXML()} writes it for the support package.
 */
public class ErrorReportDetails {

    /**
     * Insertion order is kept, so the XML elements come out in the order the constructor puts
     * them; values may be null.
     */
    private final Map<String, String> fields = new LinkedHashMap<>();

    /**
     * @param activation the licence the reporter is known by, or null when there is none
     * @param throwable the error reported, or null for a report without one
     * @param description what the user tells about the problem
     */
    public ErrorReportDetails(Activation activation, Throwable throwable, String description) {
        if (activation != null) {
            fields.put("name", join(activation.getFirstName(), activation.getLastName()));
            fields.put("company", activation.getCompany());
            fields.put("license-key", activation.getLicenseKey());
            fields.put("activation-date", toText(activation.getActivated()));
            fields.put("expiration-date", toText(activation.getExpires()));
            fields.put("license-version", activation.getVersion());
            fields.put("user-name", activation.getUsername());
            fields.put("department", activation.getDepartment());
            fields.put("country", activation.getCountry());
            fields.put("email", activation.getEmail());
            fields.put("phone", activation.getPhone());
            fields.put("reference", activation.getReference());
        }
        fields.put("version", Application.getVersionName());
        // Stored as given; an empty description is not null and still gives an empty element.
        fields.put("description", description);
        fields.put("stacktrace", throwable == null ? null : stackTrace(throwable));
    }

    /**
     * @return the report as a document with the root element "error-report" and one element per
     *         field that has a value
     */
    public Document toXML() throws ParserConfigurationException {
        // Each call builds a fresh document, so changing it afterwards does not touch the fields.
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElement("error-report");
        doc.appendChild(root);
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (field.getValue() != null) {
                Element element = doc.createElement(field.getKey());
                element.setTextContent(field.getValue());
                root.appendChild(element);
            }
        }
        return doc;
    }

    private static String join(String first, String last) {
        // Missing parts count as empty and the result is trimmed, so a first name alone leaves no
        // trailing space, and two missing parts give null, which leaves the name out of the
        // report.
        String name = ((first == null ? "" : first) + " " + (last == null ? "" : last)).trim();
        return name.isEmpty() ? null : name;
    }

    private static String toText(Date date) {
        // Date.toString formats in the default time zone.
        return date == null ? null : date.toString();
    }

    private static String stackTrace(Throwable throwable) {
        StringWriter out = new StringWriter();
        // printStackTrace also writes the causes, so the whole chain reaches the report.
        throwable.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
