// Stand-in for the host application: a value of a bug tracker field (e.g. an allowed option).
package org.bravibex.tm.bugtracker.advanceddomain;

public class FieldValue {
    private String id;
    private String typename;
    private String scalar;
    private String name;
    private FieldValue[] composite;

    /** For Jackson, which reads back the custom fields stored in a plug-in configuration. */
    FieldValue() {
    }

    public FieldValue(String id, String typename, String scalar) {
        this.id = id;
        this.typename = typename;
        this.scalar = scalar;
    }

    public String getId() { return id; }
    public String getTypename() { return typename; }
    public String getScalar() { return scalar; }
    public String getName() { return name; }
    public FieldValue[] getComposite() { return composite; }
    public void setName(String name) { this.name = name; }
    public void setComposite(FieldValue[] composite) { this.composite = composite; }
}
