package com.mm.neopanicguard.neopg.objects;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class OneGroupResponseXML implements Serializable {
    @Element(required = false)
    public String id;
    @Element(required = false)
    public String customer_id;
    @Element(required = false)
    public String name;
    @Element(required = false)
    public String status;
    @Element(required = false)
    public String created;
    @Element(required = false)
    public String is_default;

    public boolean isDefailtGroup(){
        return is_default.equalsIgnoreCase("1");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        OneGroupResponseXML that = (OneGroupResponseXML) o;

        if (created != null ? !created.equals(that.created) : that.created != null) return false;
        if (customer_id != null ? !customer_id.equals(that.customer_id) : that.customer_id != null)
            return false;
        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (is_default != null ? !is_default.equals(that.is_default) : that.is_default != null)
            return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        return status != null ? status.equals(that.status) : that.status == null;
    }

    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (customer_id != null ? customer_id.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (status != null ? status.hashCode() : 0);
        result = 31 * result + (created != null ? created.hashCode() : 0);
        result = 31 * result + (is_default != null ? is_default.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "OneGroupResponseXML{" +
                "id='" + id + '\'' +
                ", customer_id='" + customer_id + '\'' +
                ", name='" + name + '\'' +
                ", status='" + status + '\'' +
                ", created='" + created + '\'' +
                ", is_default=" + is_default +
                '}';
    }
}
//    <group>
//    <id></id>
//    <customer_id></customer_id>
//    <name></name>
//    <status></status>
//    <created></created>
//    <is_default></is_default>
//    </group>

// is_default = 1 or 0
