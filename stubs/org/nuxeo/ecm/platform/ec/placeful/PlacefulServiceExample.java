/*
 * Example that plays Nuxeo's placeful service, which can't run here: it maps the annotation classes
 * that OSGI-INF/placeful-contrib.xml registers on an in-memory H2 database, stores and reads them back.
 */
package org.nuxeo.ecm.platform.ec.placeful;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.ixrinix.migration.persistence.ejb.OttcProperties;
import org.w3c.dom.NodeList;

public class PlacefulServiceExample {

    /** Component file of the plug-in */
    private static final String CONTRIBUTION = "OSGI-INF/placeful-contrib.xml";

    private final SessionFactory sessionFactory;

    /**
     * Maps the registered annotation classes.
     * @throws Exception if the contribution can't be read or a class loaded
     */
    public PlacefulServiceExample() throws Exception {
        Configuration configuration = new Configuration()
                .setProperty("hibernate.connection.url", "jdbc:h2:mem:placeful;DB_CLOSE_DELAY=-1")
                .setProperty("hibernate.hbm2ddl.auto", "create");
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(CONTRIBUTION)) {
            NodeList classes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getElementsByTagName("class");
            for (int ind = 0; ind < classes.getLength(); ind++) {
                configuration.addAnnotatedClass(Class.forName(classes.item(ind).getTextContent().trim()));
            }
        }
        sessionFactory = configuration.buildSessionFactory();
    }

    /**
     * Stores an annotation.
     * @param annotation annotation
     */
    public void store(Annotation annotation) {
        try (Session session = sessionFactory.openSession()) {
            session.beginTransaction();
            session.save(annotation);
            session.getTransaction().commit();
        }
    }

    /**
     * Reads an annotation back by id, in a new session.
     * @param type annotation class
     * @param id id
     * @return annotation, or null
     */
    public <T extends Annotation> T read(Class<T> type, String id) {
        try (Session session = sessionFactory.openSession()) {
            return session.get(type, id);
        }
    }

    /**
     * Stores the platform's current version under an id, reads it back and prints it.
     * @param args id, then version
     * @throws Exception if the service can't start
     */
    public static void main(String[] args) throws Exception {
        PlacefulServiceExample service = new PlacefulServiceExample();
        service.store(new OttcProperties(args[0], args.length > 1 ? args[1] : null));
        System.out.println(service.read(OttcProperties.class, args[0]));
    }
}
