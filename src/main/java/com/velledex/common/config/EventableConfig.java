package com.velledex.common.config;

import com.velledex.utilities.exceptions.NotFoundException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

/**
 * Configures an eventable: the element selector or xpath, the events to fire, and the compare
 * rules. validate() fills the transient textMatcher and compareParsed caches.
 */
public class EventableConfig extends SubPathConfigAbstract {
    /**
     * Compare types to determine whether two UI states have changed.
     *
     * @see #DOCURL
     */
    public enum CompareTypes {
        /**
         * The constructor flag marks default compares. All types except DOCURL are defaults.
         */
        INFO(true),

        BROWSERURL(true),

        DOCURL(false),

        XPATH(true),

        TAG(true),

        FRAME(true);

        private static final String INTERNAL_PREFIX = "_Mobo_";
        /**
         * Filled in the static block after every constant is built, so it contains the internal
         * "_Mobo_"-prefixed names.
         */
        private static final List<String> DEFAULT_COMPARES = new LinkedList<>();
        static {
            for (CompareTypes compare : CompareTypes.values()) {
                if (compare.isDefault) {
                    DEFAULT_COMPARES.add(compare.toString());
                }
            }
        }

        /**
         * A lowercased, prefixed name, for example XPATH becomes "_Mobo_xpath". This is what
         * toString() returns.
         */
        private final String name = INTERNAL_PREFIX + name().toLowerCase();
        private final boolean isDefault;

        private CompareTypes(boolean isDefault) {
            this.isDefault = isDefault;
        }

        /**
         * Returns true if the compare string is valid
         * @param compare The compare string to validate
         * @return true if valid, false if not
         */
        public static boolean isValid(final String compare)  {
            try {
                lookup(compare);
                return true;
            } catch (NotFoundException e) {
                return false;
            }
        }

        /**
         * Returns the CompareType given a string name
         * @param compare The name of the compare to look up
         * @return the matching compare type
         * @throws NotFoundException
         */
        public static CompareTypes lookup(final String compare) throws NotFoundException {
            // Throws NullPointerException for a null compare.
            final String lower = compare.toLowerCase();
            for (CompareTypes t : CompareTypes.values()) {
                // isMatch is a prefix test, so the first constant in declaration order wins. An
                // empty string matches INFO, and "b" matches BROWSERURL.
                if (t.isMatch(lower)) {
                    return t;
                }
            }
            throw new NotFoundException("No match");
        }

        /**
         * Parse and update compares array to allow compare types to be specified in short and/or legacy form
         * @param compare The array of compares to parse
         * @return The parsed compares
         */
        public static List<String> parse(final String[] compare) {
            List<String> parsedCompares = new LinkedList<>();
            for (String s : compare) {
                try {
                    CompareTypes t = lookup(s);
                    parsedCompares.add(t.toString()); // add compare standard name
                } catch (NotFoundException e) {
                    parsedCompares.add(s); // add custom compare
                }
            }
            return parsedCompares;
        }

        /**
         * Returns true if the compare type is match for the string
         * @param compare The compare type to check for matches
         * @return true is a match is found, false if not
         */
        public boolean isMatch(final String compare) {
            // Compare the part of the name after the internal prefix
            return name.regionMatches(true, INTERNAL_PREFIX.length(), compare, 0, compare.length());
        }

        public String toString() {
            return name;
        }
    }

    /**
     * The default enum compares (as internal names) plus the attribute compares class, id and
     * onclick. The list is unmodifiable.
     */
    public static final List<String> DEFAULT_COMPARES;
    static {
        //List the same compareTypes but as strings
        List<String> defaultCompares = new LinkedList<>(CompareTypes.DEFAULT_COMPARES);
        //Add compares that are not included in compareTypes
        defaultCompares.addAll(Arrays.asList(
            "class",
            "id",
            "onclick"));
        DEFAULT_COMPARES = Collections.unmodifiableList(defaultCompares);
    }

    private static final long serialVersionUID = 7519599388811788329L;

    private String[] events = new String[]{};
    private String selector;
    private String xpath;
    private transient XPathExpression xpathParsed;

    private Integer depthCount;
    private int weight = 1;
    /**
     * MIN_VALUE is the marker for "unset". getTimeout() throws while the field holds it.
     */
    private int timeout = Integer.MIN_VALUE;
    private boolean async = false;
    private boolean waitQuiesced = false;
    private boolean waitBrowserReady = true;
    private boolean infoUnique = true;
    private boolean fireOnRestore = true;
    private boolean ignoreAfterFire = false;

    private String name;// Optional. Informal name for the eventable
    private String textMatch = null;
    private transient Pattern textMatcher;
    private String[] compare = null;
    /**
     * Filled in only by validate(), and only when compare is non-null. It stays null until then
     * and goes stale if setCompare is called later.
     */
    private transient List<String> compareParsed = null; // use null pointer to mean null, length 0 means 0-length parse
    private String restoreMode;
    private String frame;
    private String excludeSubselector;

    private boolean ignoreBeforeNav = false;
    private boolean isRestartOnError = false;

    private Boolean isNav; // null if unset

    private boolean isCompareByAttrs = true;
    private boolean restoreToBrowserUrl = false;
    private boolean forceReloadAfterFire = false;

    private boolean domChanged = false;

    public EventableConfig() {}

    /**
     * Null arguments keep the field defaults, and a null subPath becomes ".*". Ends by calling
     * validate(), so an invalid combination throws from the constructor.
     */
    public EventableConfig(
                String subPath,
                String selector,
                String[] events,
                String textMatch,
                String[] compare,
                Integer depth,
                Integer timeout,
                Integer weight,
                Boolean async,
                Boolean waitQuie,
                Boolean waitBro,
                Boolean fireOnRestore,
                Boolean infoUniq,
                Boolean ignoreAfterFire
            ) {
        super();

        if (subPath == null) {
            this.setSubPath(".*");
        } else {
            this.setSubPath(subPath);
        }

        if (selector != null) {
            this.selector = selector;
        }
        if (events != null) {
            this.events = events;
        }
        if (textMatch != null) {
            this.textMatch = textMatch;
        }
        if (compare != null) {
            this.compare = compare;
        }
        if (depth != null) {
            this.depthCount = depth;
        }
        if (timeout != null) {
            this.timeout = timeout;
        }
        if (weight != null) {
            this.weight = weight;
        }
        if (async != null) {
            this.async = async;
        }
        if (waitBro != null) {
            this.waitBrowserReady = waitBro;
        }
        if (waitQuie != null) {
            this.waitQuiesced = waitQuie;
        }
        if (fireOnRestore != null) {
            this.fireOnRestore = fireOnRestore;
        }
        if (infoUniq != null) {
            this.infoUnique = infoUniq;
        }
        if (ignoreAfterFire != null) {
            this.ignoreAfterFire = ignoreAfterFire;
        }

        this.validate();
    }

    /**
     * Returns the eventables whose sub path matches the given path
     */
    public static List<EventableConfig> getEventablesHelper(EventableConfig[] configs, String path, boolean exactMatch) {
        if (configs == null) {
            return Collections.emptyList();
        }
        List<EventableConfig> matching = new LinkedList<>();
        for (EventableConfig config : configs) {
            if (config.isMatch(path, exactMatch)) {
                matching.add(config);
            }
        }
        return matching;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
    }

    public String[] getCompare() {
        return compare;
    }

    /**
     * Synchronized, but validate(), which writes compareParsed, is not.
     */
    public synchronized List<String> getCompareParsed() {
        return compareParsed;
    }

    /**
     * Gets the depth count for the eventable.
     * @return the depth count
     * @throws NotFoundException if no depth count is set
     */
    public int getDepthCount() throws NotFoundException {
         if (depthCount == null) {
             throw new NotFoundException("Depth count unset");
         }
         return depthCount;
    }

    /**
     * The event(s) to fire on elements matching the selector. <br>
     * Example: click<br>
     * Example: mouseovercapture,longclick
     *
     * @return the events field
     */
    public String[] getEvents() {
        return events;
    }

    /**
     * Gets the sub-selector which is used to exclude elements matching it from being clickable
     */
    public String getExcludeSubselector() {
        return excludeSubselector;
    }

    /**
     * Gets the name of the frame which the Eventable lives in
     *
     * @return The frame name
     */
    public String getFrame() {
        return frame;
    }

    /**
     * Gets whether the Eventeable is a navigation element (i.e. a link)
     *
     * @throws NotFoundException if value is unset
     */
    public boolean getIsNav() throws NotFoundException {
        if (isNav == null) {
            throw new NotFoundException();
        }
        return isNav;
    }

    /**
     * Gets the name for the eventable.
     * @return the name
     * @throws NotFoundException if no name is specified
     */
    public String getName() throws NotFoundException {
        if (name == null) {
            throw new NotFoundException("No name is specified");
        }
        return name;
    }

    /**
     * Gets the restore mode
     *
     * @throws NotFoundException if the mode is not set
     */
    public String getRestoreMode() throws NotFoundException {
        if (restoreMode == null) {
            throw new NotFoundException("Restore mode not set");
        }
        return restoreMode;
    }

    /**
     * Gets xpath or selector for this eventable; if not set, "" is returned
     *
     * @return the requested xpath
     */
    public String getSearcher() {
        try {
            return getSelector();
        } catch (NotFoundException e) {
            try {
                return getXpath();
            } catch (NotFoundException f) {
                return "";
            }
        }
    }

    /**
     * Gets the css selector which governs which element matches this eventable.
     *
     * @throws NotFoundException if value is unset
     */
    public String getSelector() throws NotFoundException {
        if (selector == null) {
            throw new NotFoundException("Selector not set");
        }
        return selector;
    }

    public String getTextMatch() {
        return textMatch;
    }

    /**
     * This is null until validate() compiles textMatch. It is transient, so it is null again after
     * deserialization until validate() is rerun.
     */
    public Pattern getTextMatcher() {
        return textMatcher;
    }

    /**
     * Gets the configured timeout.
     *
     * @throws NotFoundException if no timeout is set
     */
    public int getTimeout() throws NotFoundException {
        if (timeout == Integer.MIN_VALUE) {
            throw new NotFoundException();
        } else {
            return timeout;
        }
    }

    public int getWeight() {
        return weight;
    }

    /**
     * Gets the xpath
     * @return the requested xpath
     * @throws NotFoundException if no xpath is set
     */
    public String getXpath() throws NotFoundException {
        if (xpath == null) {
            throw new NotFoundException("Xpath not set");
        }
        return xpath;
    }

    /**
     * Gets the xpath, lazy parsing and caching on first access. Threadsafe.
     * @return the requested xpath
     * @throws NotFoundException if no xpath is set
     * @throws XPathExpressionException if parsing fails
     */
    public synchronized XPathExpression getXpathParsed() throws XPathExpressionException, NotFoundException {
        if (xpathParsed == null && xpath != null) {
            xpathParsed = XPathFactory.newInstance().newXPath().compile(xpath);
        }
        if (xpathParsed == null) {
            throw new NotFoundException("No xpath set");
        }
        return xpathParsed;
    }

    public boolean isAsync() {
        return async;
    }

    public boolean isCompareByAttrs() {
        return this.isCompareByAttrs;
    }

    /**
     * Gets domChanged
     * @return the domChanged
     */
    public boolean isDomChanged() {
        return domChanged;
    }

    /**
     * Gets fireOnRestore
     * @return the fireOnRestore
     */
    public boolean isFireOnRestore() {
        return fireOnRestore;
    }

    /**
     * Gets forceReloadAfterFire
     * @return the forceReloadAfterFire
     */
    public boolean isForceReloadAfterFire() {
        return forceReloadAfterFire;
    }

    /**
     * Gets ignoreAfterFire
     * @return the ignoreAfterFire
     */
    public boolean isIgnoreAfterFire() {
        return ignoreAfterFire;
    }

    /**
     * Gets ignoreBeforeNav
     * @return the ignoreBeforeNav
     */
    public boolean isIgnoreBeforeNav() {
        return ignoreBeforeNav;
    }

    public boolean isInfoUnique() {
        return infoUnique;
    }

    public boolean isRestartOnError() {
        return isRestartOnError;
    }

    public boolean isRestoreToBrowserUrl() {
        return restoreToBrowserUrl;
    }

    /**
     * Gets waitBrowserReady
     * @return the waitBrowserReady
     */
    public boolean isWaitBrowserReady() {
        return waitBrowserReady;
    }

    /**
     * When true, this eventable runs asynchronously.
     *
     * @param async the async value to set
     */
    public void setAsync(boolean async) {
        this.async = async;
    }

    /**
     * Sets whether elements are compared by their attributes.
     * @param isCompareByAttrs the isCompareByAttrs to set
     */
    public void setCompareByAttrs(boolean isCompareByAttrs) {
        this.isCompareByAttrs = isCompareByAttrs;
    }

    /**
     * Sets compare types used to determine whether two UI snapshots are different.
     *
     * @see EventableConfig.CompareTypes
     */
    public void setCompare(String[] compare) {
        this.compare = compare;
    }

    /**
     * Sets the depth count for the eventable.
     */
    public void setDepthCount(int depth) {
        depthCount = depth;
    }

    /**
     * Sets domChanged
     * @param domChanged the domChanged value to set
     */
    public void setDomChanged(boolean domChanged) {
        this.domChanged = domChanged;
    }

    /**
     * The event(s) to fire on elements matching the selector. <br>
     * Example: click<br>
     * Example: mouseovercapture,longclick
     * @param events The events to set
     */
    public void setEvents(String[] events) {
        this.events = events;
    }

    /**
     * Sets the sub-selector which is used to exclude elements matching it from being clickable
     */
    public void setExcludeSubselector(String excludeSubselctor) {
        this.excludeSubselector = excludeSubselctor;
    }

    /**
     * Default: true.<br>
     * Should we fire the eventable event when the state is restored?
     * @param fireOnRestore the fireOnRestore to set
     */

    public void setFireOnRestore(boolean fireOnRestore) {
        this.fireOnRestore = fireOnRestore;
    }

    /**
     * Sets forceReloadAfterFire
     * @param forceReloadAfterFire the forceReloadAfterFire value to set
     */
    public void setForceReloadAfterFire(boolean forceReloadAfterFire) {
        this.forceReloadAfterFire = forceReloadAfterFire;
    }

    /**
     * Framename if it lives in a frame.
     * @param frame The frame name
     */
    public void setFrame(String frame) {
        this.frame = frame;
    }

    /**
     * Sets ignoreAfterFire
     * @param ignoreAfterFire the ignoreAfterFire value to set
     */
    public void setIgnoreAfterFire(boolean ignoreAfterFire) {
        this.ignoreAfterFire = ignoreAfterFire;
    }

    /**
     * Sets ignoreBeforeNav
     * @param ignoreBeforeNav the ignoreBeforeNav value to set
     */
    public void setIgnoreBeforeNav(boolean ignoreBeforeNav) {
        this.ignoreBeforeNav = ignoreBeforeNav;
    }

    public void setInfoUnique(boolean infoUnique) {
        this.infoUnique = infoUnique;
    }

    /**
     * Sets whether the Eventeable is a navigation element (i.e. a link)
     *
     * @param isNav the value
     */
    public void setIsNav(boolean isNav) {
        this.isNav = isNav;
    }

    /**
     * Sets the name for the eventable
     * @param name the name
     */
    public void setName(String name) {
        this.name = name;
    }

    public void setRestartOnError(boolean isRestartOnException) {
        this.isRestartOnError = isRestartOnException;
    }

    /**
     * Sets the restore mode
     */
    public void setRestoreMode(String mode) {
        restoreMode = mode;
    }

    public void setRestoreToBrowserUrl(boolean restoreToBrowserUrl) {
        this.restoreToBrowserUrl = restoreToBrowserUrl;
    }

    /**
     * CSS selector (without/instead of xpath) to use to find target element of eventable.
     * <br>
     * Example: button
     * @param selector The css selector to use with the eventeal
     */
    public void setSelector(String selector) {
        this.selector = selector;
    }

    public void setTextMatch(String textMatch) {
        this.textMatch = textMatch;
    }

    /**
     * The value is stored as given. Passing Integer.MIN_VALUE makes the timeout read as unset.
     */
    public void setTimeout(int timeoutSec) {
        this.timeout = timeoutSec;
    }

    public void setWaitBrowserReady(boolean waitBrowserReady) {
        this.waitBrowserReady = waitBrowserReady;
    }

    /**
     * Sets whether the Eventable waits until quiesced
     * @param waitQuiesced the waitQuiesced to set
     */
    public void setWaitQuiesced(boolean waitQuiesced) {
        this.waitQuiesced = waitQuiesced;
    }

    public void setWeight(int weight) {
        if (weight < 0) {
            throw new IllegalArgumentException("Weight cannot be negative");
        }
        this.weight = weight;
    }

    /**
     * Specifies an xpath expression that targets an element or group of elements.
     *
     * @param xpath The xpath to set
     */
    public void setXpath(String xpath) {
        this.xpath = xpath;
        this.xpathParsed = null;
    }

    @Override
    public String toString() {
        StringBuilder build = new StringBuilder();
        if (name != null) {
            build.append(name);
        }
        build.append('(');
        // getSearcher() is used so that toString never throws when neither selector nor xpath is
        // set.
        build.append(getSearcher());
        build.append(')');
        build.append(Arrays.toString(events));
        return build.toString();
    }

    @Override
    public void validate() {
        super.validate();

        // Exactly one of selector and xpath must be set. The second error message is worded oddly,
        // but it fires when both are set.
        if (selector == null){
            if (xpath == null){
                throw new IllegalArgumentException("Selector/Xpath not set");
            }
        } else {
            if (xpath != null){
                throw new IllegalArgumentException("Both selector and Xpath not set");
            }
        }
        if (events == null) {
            throw new IllegalArgumentException("Event(s) not set");
        }
        if (weight < 0) {
            throw new IllegalArgumentException("Weight cannot be negative");
        }
        // The regex is compiled once here so that later uses never throw PatternSyntaxException.
        // The result is cached in textMatcher.
        if (this.textMatch != null) {
            try {
                //Check that regex is valid here, so that subsequent use(s)
                //won't throw PatternSyntaxException.
                this.textMatcher = Pattern.compile(this.textMatch);
            } catch (PatternSyntaxException e) {
                throw new IllegalArgumentException("Invalid regex for textMatch", e);
            }
        } else {
            this.textMatcher = null;
        }
        if (this.compare != null) {
            this.compareParsed = CompareTypes.parse(this.compare);
        } else {
            this.compareParsed = null;
        }
    }

    /**
     * Gets whether Eventable should wait until quiesced
     * @return the waitQuiesced
     */
    public boolean waitQuiesced() {
        return waitQuiesced;
    }

}
