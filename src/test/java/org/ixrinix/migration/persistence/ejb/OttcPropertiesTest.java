/*
 * Checks that an OttcProperties stored through the placeful service comes back by id with its
 * version, both through the service's read and through plain SQL on the same in-memory H2
 * database, and that its text form prints missing values as none.
 */
package org.ixrinix.migration.persistence.ejb;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Test;
import org.nuxeo.ecm.platform.ec.placeful.PlacefulServiceExample;

public class OttcPropertiesTest {

    /** Stored through the registered annotations, read back by id in a new session */
    @Test
    public void storesAndReadsBackCurrentVersion() throws Exception {
        PlacefulServiceExample service = new PlacefulServiceExample();
        service.store(new OttcProperties("ottc", "4.4"));
        OttcProperties read = service.read(OttcProperties.class, "ottc");
        assertEquals("4.4", read.getCurrentVersion());
        assertEquals("OttcpropertiesBean (ottc|4.4)", read.toString());
        // This connection sees the service's rows only because the service's URL sets
        // DB_CLOSE_DELAY=-1, keeping the named in-memory database alive after its sessions close.
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:placeful");
                ResultSet row = connection.createStatement()
                        .executeQuery("SELECT CURRENT_VERSION FROM OttcProperties WHERE id = 'ottc'")) {
            row.next();
            assertEquals("4.4", row.getString(1));
        }
    }

    /** Missing values print as none */
    @Test
    public void printsNoneForMissingValues() {
        assertEquals("OttcpropertiesBean (none|none)", new OttcProperties().toString());
    }
}
