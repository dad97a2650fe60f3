/*
 * Stand-in for Nuxeo's class of the same name, which no registry reachable here serves.
 */
package org.nuxeo.ecm.platform.ec.placeful;

import java.io.Serializable;

/**
 * Base class of placeful annotations.
 */
public abstract class Annotation implements Serializable {
}
