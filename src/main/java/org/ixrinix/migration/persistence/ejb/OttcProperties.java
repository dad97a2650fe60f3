/*
 * JPA entity, a subtype of the placeful Annotation, that records one current version string per
 * string id; annotations sit on getters, so the persistence provider reads and writes state
 * through the accessors rather than the fields.
 */
package org.ixrinix.migration.persistence.ejb;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

import org.nuxeo.ecm.platform.ec.placeful.Annotation;

@Entity
public class OttcProperties extends Annotation {

    private static final long serialVersionUID = 6387378990246880877L;

    public static final String NAME = "OttcProperties";




    private String id;

    protected String currentVersion;

    /**
     * JPA needs a no-argument constructor to instantiate rows read from the database.
     */
    public OttcProperties() {
        super();
    }
    
    public OttcProperties(final String id, final String currentVersion) {
        super();
        this.id = id;
        this.currentVersion = currentVersion;
    }

    /**
     * The id is the primary key.
     */
    @Id
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Column(name = "CURRENT_VERSION")
    public String getCurrentVersion() {
        return currentVersion;
    }

    public void setCurrentVersion(String currentVersion) {
        this.currentVersion = currentVersion;
    }

    /**
     * String representation of this object instance, valorized with some important fields value
     */
    @Override
    public String toString() {
        // A null field prints as "none", so a new empty instance reads "OttcpropertiesBean
        // (none|none)".
        return "OttcpropertiesBean (" + (id == null ? "none" : id) + "|" + 
                (currentVersion == null ? "none" : currentVersion) + ")";
    }
}
