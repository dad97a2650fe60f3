/*
 * Finds documents whose ttc:webid is empty or null and gives each a generated webid, one batch at
 * a time. setParams sets the options, then setInputs loads a batch and run processes it. setInputs
 * loads proxies first and falls back to live documents only when no proxy needs a webid; the
 * treatLives flag records which kind was loaded. For a proxy, the webid goes on its source version
 * and on that version's working copy; a live document gets it directly. Each pass runs in its own
 * transaction, and the nbCollisions and inherited counters accumulate across batches.
 */
package org.ixrinix.migration.runners;

import fr.toutatice.ecm.platform.automation.SetWebID;
import fr.toutatice.ecm.platform.service.webid.TTCUIDGeneratorService;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nuxeo.ecm.core.api.ClientException;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentException;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentModelList;
import org.nuxeo.ecm.core.api.PathRef;
import org.nuxeo.ecm.platform.uidgen.UIDGenerator;
import org.nuxeo.runtime.api.Framework;
import org.ixrinix.migration.transaction.LauncherTransactionHelper;

/**
 * Holds per-runner state that persists between batches: the option flags, the space path and the
 * collision count are never reset.
 */
public class IdsRunnerOld extends AbstractRunner {

    /** Log */
    private final static Log log = LogFactory.getLog(IdsRunnerOld.class);

    /** Clause excluding system documents; WebId queries */
    private final static String NO_TTC_CLAUSE = " and not(ecm:mixinType in ('SystemDocument','DocumentRoute','Routable','RouteStep','StepFolder','Task','HiddenInNavigation') or ecm:primaryType = 'AdministrativeStatus')";
    /**
     * Selects non-proxy, non-version documents without a webid; the uws and space clauses are
     * appended by plain concatenation, so this query and the proxy query must end with a space.
     */
    private static final String NOT_DEFINED_WEBID_LIVE_QUERY = "select * from Document where (ttc:webid = '' or ttc:webid is NULL) and ecm:isProxy = 0 AND ecm:isVersion = 0 ";
    private static final String NOT_DEFINED_WEBID_PROXY_QUERY = "select * from Document where (ttc:webid = '' or ttc:webid is NULL) and ecm:isProxy = 1 AND ecm:isVersion = 0 ";
    /**
     * Exactly one of these two clauses is appended: by default everything outside /home, or with
     * the uws option only documents under /home.
     */
    private final static String NOT_UWS_CLAUSE = " and not(ecm:path startswith '/home') ";
    private final static String UWS_CLAUSE = " and ecm:path startswith '/home' ";

    /** Clause restricting to a parent space */
    private static final String PARENT_SPACE_CLAUSE = "and ecm:path startswith '%s' ";

    /** Last version query */
    private final static String LAST_VERSION_QUERY = "select * from Document where ecm:name = '%s' and ecm:isVersion = 1 order by dc:modified desc";

    /** Param values */
    private final static String INCLUDE_UWS = "uws";

    /** Number of webid collisions */
    private int nbCollisions = 0;

    /** Live docs treatment or not */
    private boolean treatLives = false;

    /** In personnal space or not */
    private boolean excludesUws = true;

    /** Will be set if space is given as a parameter */
    private String spacePath = "";

    /** WebId generator */
    private static UIDGenerator webIdGenerator;

    /**
     * Fetches the generator from the runtime component once and caches it in a static field, so
     * every instance of this runner shares it.
     */
    private static UIDGenerator getUIDGenerator() {
        if (webIdGenerator == null) {
            TTCUIDGeneratorService service = (TTCUIDGeneratorService) Framework.getRuntime().getComponent(
                    "fr.toutatice.ecm.platform.service.webid.TTCUIDGeneratorService");
            webIdGenerator = service.getDefaultUIDGenerator();
        }
        return webIdGenerator;
    }

    /**
     * Escapes a value to be used inside a quoted NXQL string literal.
     * @param value value
     * @return escaped value
     */
    private static String escapeNxqlString(String value) {
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again; for example a'b becomes a\'b.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Constructor
     * @param session Nuxeo session
     */
    public IdsRunnerOld(final CoreSession session) {
        super(session);
    }

    @Override
    public int setInputs(int limit) {
        int size = 0;
        // For spacePath /ws/a this yields "and ecm:path startswith '/ws/a' "; the preceding clause
        // ends with a space, so the pieces join correctly.
        String spaceParentClause = StringUtils.isNotEmpty(spacePath) ? String.format(PARENT_SPACE_CLAUSE, escapeNxqlString(spacePath)) : "";
        String uwsClause = excludesUws ? NOT_UWS_CLAUSE : UWS_CLAUSE;
        long bp = System.currentTimeMillis();
        // Proxies are always queried first, capped at limit results.
        inputs = session.query(NOT_DEFINED_WEBID_PROXY_QUERY + uwsClause + spaceParentClause, limit);
        if (log.isDebugEnabled()) {
            long e = System.currentTimeMillis();
            log.debug("[Proxies query] " + String.valueOf(e - bp) + " ms");
        }

        // When a space is given, the space document itself is appended to this batch if its own
        // webid is blank.
        if (StringUtils.isNotEmpty(spaceParentClause)) {
            DocumentModel parentSpace = session.getDocument(new PathRef(spacePath));
            String parentSpaceWebId = (String) parentSpace.getPropertyValue("ttc:webid");
            if (StringUtils.isBlank(parentSpaceWebId)) {
                inputs.add(parentSpace);
            }
        }

        // Live documents are queried only when the proxy batch, including any appended space, is
        // empty. If both queries return nothing, treatLives keeps its previous value, and both
        // passes do no work on an empty inputs.
        if (inputs.size() > 0) {
            size = inputs.size();
            treatLives = false;
        } else {
            long bl = System.currentTimeMillis();
            inputs = session.query(NOT_DEFINED_WEBID_LIVE_QUERY + uwsClause + spaceParentClause, limit);
            if (log.isDebugEnabled()) {
                long e = System.currentTimeMillis();
                log.debug("[Lives query] " + String.valueOf(e - bl) + " ms");
            }
            size = inputs.size();
            if (size > 0) {
                treatLives = true;
            }
        }
        // totalInputs accumulates over every batch loaded by this runner.
        totalInputs += size;
        return size;
    }

    @Override
    public void setParams(String reqParams) {
        // Takes comma-separated options: "uws" and "_SPACE_" followed by a path. For example,
        // "uws,_SPACE_/ws/a" selects /home documents and sets spacePath to /ws/a. A null or empty
        // string leaves every setting unchanged, and a later _SPACE_ entry overrides an earlier
        // one.
        String[] params = StringUtils.split(reqParams, ",");
        if (params != null) {
            for (int ind = 0; ind < params.length; ind++) {
                if (StringUtils.equals(params[ind], INCLUDE_UWS)) {
                    excludesUws = false;
                }
                if (StringUtils.startsWith(params[ind], "_SPACE_")) {
                    spacePath = StringUtils.substringAfter(params[ind], "_SPACE_");
                }
            }
        }
    }

    @Override
    public void run() throws ClientException {
        // Relies on the flag set by the latest setInputs call, so setInputs must run before run
        // for each batch.
        if (!treatLives) {
            setWebIdsOnProxies();
        } else {
            setWebIdsOnLives();
        }
        if (log.isDebugEnabled()) {
            log.debug("[----- Collisions number: " + String.valueOf(nbCollisions) + " -----]");
        }
    }

    private void setWebIdsOnProxies() {
        long begin = System.currentTimeMillis();
        // The catch marks the transaction rollback-only, so any exception discards the whole
        // batch's writes. The finally block still commits or rolls back even after the early
        // return.
        LauncherTransactionHelper.checkNStartTransaction();
        try {
            if (inputs.size() > 0) {
                if (log.isDebugEnabled()) {
                    log.debug("[----- Migrating proxies (: versions & lives) -----]");
                }
                for (DocumentModel proxy : inputs) {
                    if (log.isDebugEnabled()) {
                        log.debug("Treating proxy: " + proxy.getPathAsString());
                    }
                    // Documents without the toutatice schema are skipped and are not counted as
                    // treated.
                    if (proxy.hasSchema("toutatice")) {
                        // generate webid
                        String webId = generateWebId(session, proxy);
                        if (log.isDebugEnabled()) {
                            log.debug("[Generated webid: " + webId + "]");
                        }

                        // versions
                        DocumentModel version = session.getSourceDocument(proxy.getRef());
                        setIdOnVersion(version, webId);

                        // lives
                        if (version != null) {
                            DocumentModel live = session.getWorkingCopy(version.getRef());
                            setId(live, webId);
                        }
                    }
                }
                // A single save follows all saveDocument calls in the batch.
                session.save();
            }
            if (log.isDebugEnabled()) {
                long end = System.currentTimeMillis();
                log.debug("[----- Proxies migrated: " + String.valueOf(end - begin) + " ms -----]");
            }
        } catch (Exception e) {
            LauncherTransactionHelper.setTransactionRollbackOnly();
            log.error("[---- Batch ABORTED ---]", e);
            return;
        } finally {
            LauncherTransactionHelper.commitOrRollbackTransaction();
        }
    }

    private void setWebIdsOnLives() {
        long begin = System.currentTimeMillis();
        LauncherTransactionHelper.checkNStartTransaction();
        try {
            if (inputs.size() > 0) {
                if (log.isDebugEnabled()) {
                    log.debug("[----- Migrating lives -----]");
                }
                if (log.isDebugEnabled()) {
                    long e = System.currentTimeMillis();
                    log.debug("[Live query] " + String.valueOf(e - begin) + " ms");
                }
                // Each live document is assigned its own freshly generated webid.
                for (DocumentModel live : inputs) {
                    if (live.hasSchema("toutatice")) {
                        String webId = generateWebId(session, live);
                        setId(live, webId);
                    }
                }
                session.save();
            }
            if (log.isDebugEnabled()) {
                long end = System.currentTimeMillis();
                log.debug("[----- Lives migrated: " + String.valueOf(end - begin) + " ms -----]");
            }
        } catch (Exception e) {
            LauncherTransactionHelper.setTransactionRollbackOnly();
            log.error("[---- Batch ABORTED ---]", e);
            return;
        } finally {
            LauncherTransactionHelper.commitOrRollbackTransaction();
        }
    }

    /**
     * Set WebId on a version of a document.
     * @param version version of document.
     * @param webid webid
     */
    private void setIdOnVersion(DocumentModel version, String webid) {
        if (version != null) {
            long begin = System.currentTimeMillis();
            if (log.isDebugEnabled()) {
                log.debug("Treating version: " + version.getPathAsString());
            }
            // Versions are read-only in Nuxeo unless this context flag is set, and without it the
            // property write would be refused.
            version.putContextData("allowVersionWrite", true);
            version.setPropertyValue("ttc:webid", webid);
            session.saveDocument(version);
            // A proxy can increment treatedInputs twice, once for its version and once for its
            // live document.
            treatedInputs++;
            if (log.isDebugEnabled()) {
                long end = System.currentTimeMillis();
                log.debug("SetId [" + webid + "] on version: " + String.valueOf(end - begin) + " ms");
            }
        }
    }

    /**
     * Set WebId on a document.
     * @param doc document.
     * @param webid webid
     */
    private void setId(DocumentModel doc, String webid) {
        if (doc != null) {
            long begin = System.currentTimeMillis();
            if (log.isDebugEnabled()) {
                log.debug("Treating live: " + doc.getPathAsString());
            }
            doc.setPropertyValue("ttc:webid", webid);
            session.saveDocument(doc);
            treatedInputs++;
            if (log.isDebugEnabled()) {
                long end = System.currentTimeMillis();
                log.debug("SetId [" + webid + "] on live: " + String.valueOf(end - begin) + " ms");
            }
        }
    }

    /**
     * Generate a WebId for document
     * @param session
     * @param doc document
     * @return webid
     * @throws DocumentException
     */
    private String generateWebId(CoreSession session, DocumentModel doc) throws DocumentException {
        // Keeps generating until the uniqueness check passes, adding one to nbCollisions per
        // retry; if the first id is taken and the second is free, nbCollisions rises by one.
        String webId = getUIDGenerator().createUID(doc);
        while (SetWebID.UnrestrictedSilentSetWebIdRunner.isNotUnique(session, doc, webId)) {
            webId = getUIDGenerator().createUID(doc);
            nbCollisions++;
        }
        return webId;
    }

    /**
     * @deprecated
     * @param live
     */
    @Deprecated
    private void setIdOnLiveNVersion(DocumentModel live) {
        // Writes a name-plus-time webid on the live document and then copies it to the latest
        // version with the same name. Failures are only logged, so they do not abort a batch.
        if (live.hasSchema("toutatice")) {
            long begin = System.currentTimeMillis();
            try {
                DocumentModel modLive = setId(live);
                treatedInputs++;
                String id = (String) modLive.getPropertyValue("ttc:webid");
                if (log.isDebugEnabled()) {
                    log.debug("Id ".concat(id).concat(" set on live: ").concat(live.getPathAsString()));
                }
                setIdOnLastVersion(live, id);
                if (log.isDebugEnabled()) {
                    long end = System.currentTimeMillis();
                    log.debug("[#setIdOnLiveNVersion] " + String.valueOf(end - begin) + " ms");
                }
            } catch (Exception e) {
                if (live != null && live.getPathAsString() != null) {
                    log.error("Id on document ".concat(live.getPathAsString()).concat(" can not have be set: ").concat(e.getMessage()));
                }
            }
        }
    }

    /**
     * Set WebId on last version of a document. It queries the last version of the document with the same name as live and set the webid on the last
     * version.
     * @deprecated
     * @param live live of document.
     * @param id webid
     * @throws DocumentException
     * @throws ClientException
     */
    @Deprecated
    private void setIdOnLastVersion(DocumentModel live, String id) throws ClientException, DocumentException {
        long begin = System.currentTimeMillis();
        // Versions are matched by the live document's last path segment, and the most recently
        // modified match is taken because of the descending dc:modified order and the limit of 1.
        String name = live.getPath().lastSegment();
        DocumentModelList lastVersions = session.query(String.format(LAST_VERSION_QUERY, escapeNxqlString(name)), 1);
        if (lastVersions.size() == 1) {
            DocumentModel lastVersion = lastVersions.get(0);
            if (lastVersion != null) {
                lastVersion.putContextData("allowVersionWrite", Boolean.TRUE);
                lastVersion.setPropertyValue("ttc:webid", id);
                session.saveDocument(lastVersion);
                // totalInputs is also incremented here because this version was not part of any
                // counted batch.
                totalInputs++;
                treatedInputs++;
                if (log.isDebugEnabled()) {
                    long end = System.currentTimeMillis();
                    log.debug("SetId last version: " + String.valueOf(end - begin) + " ms");
                }
            }
        }
    }

    /**
     * Set WebId on a document.
     * @param doc document.
     * @return saved document
     * @deprecated
     */
    @Deprecated
    private DocumentModel setId(DocumentModel doc) {
        long begin = System.currentTimeMillis();
        try {
            // The webid is the document name followed by the current milliseconds, for example a
            // name "doc" at 1700000000000 gives "doc1700000000000".
            doc.setPropertyValue("ttc:webid", doc.getName() + System.currentTimeMillis());
            if (log.isDebugEnabled()) {
                long end = System.currentTimeMillis();
                log.debug("SetId: " + String.valueOf(end - begin) + " ms");
            }
            return session.saveDocument(doc);
        } catch (Exception e) {
            // Any failure is wrapped as a ClientException, which setIdOnLiveNVersion catches and
            // logs.
            throw new ClientException(e);
        }
    }

}
