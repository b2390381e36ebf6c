package com.galtaren.spaces.notification;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Filter definition for an interest.
 *
 */
public class Filter {

    /**
     *
     * Metaspace.
     */
    private final Pattern metaspace;
    /**
     *
     * Namespace.
     */
    private final Pattern namespace;
    /**
     *
     * Space.
     */
    private final Pattern space;
    /**
     *
     * Event.
     */
    private final Pattern event;

    /**
     *
     * Object id.
     */
    private final Pattern objectId;
    /**
     *
     * Version id.
     */
    private final Pattern versionId;

    /**
     * Filter construction.
     */
    public Filter() {
        // Each "*" becomes ".*", so this default filter matches everything, including null fields.
        this("*", "*", "*", "*", "*", "*");
    }

    /**
     * Filter construction.
     *
     * @param metaspace  the metaspace
     * @param namespace  the namespace
     * @param space the space
     * @param event     the event
     * @param objectId  the objectid
     * @param versionId the version id
     */
    public Filter(final String metaspace, final String namespace, final String space, final String event, final String objectId,
                  final String versionId) {
        this.metaspace = Pattern.compile(translate(metaspace));
        this.namespace = Pattern.compile(translate(namespace));
        this.space = Pattern.compile(translate(space));
        this.event = Pattern.compile(translate(event));
        this.objectId = Pattern.compile(translate(objectId));
        this.versionId = Pattern.compile(translate(versionId));
    }

    /**
     * @return the metaspace
     */
    public Pattern getMetaspace() {
        return metaspace;
    }

    /**
     * @return the namespace
     */
    public Pattern getNamespace() {
        return namespace;
    }

    /**
     * @return the space
     */
    public Pattern getSpace() {
        return space;
    }

    /**
     * @return the event
     */
    public Pattern getEvent() {
        return event;
    }

    /**
     * @return the object id
     */
    public Pattern getObjectId() {
        return objectId;
    }

    /**
     * @return the version id
     */
    public Pattern getVersionId() {
        return versionId;
    }

    /**
     * String form of all patterns.
     */
    @Override
    public String toString() {
        return "Filter{" + metaspace + " " + namespace + " " + space + " " + event + " " + objectId + " " + versionId + "}";
    }

    /**
     * Equality of an object *
     *
     * @param o the object to test against
     * @return true if it is equal
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Filter)) {
            return false;
        }

        Filter filter = (Filter) o;

        // Equality compares the pattern text of all six fields, in the same order as hashCode
        // uses.
        return this.toString().equals(filter.toString());
    }

    /**
     * Hash code
     */
    @Override
    public int hashCode() {
        // Built from the pattern text, as equals is, so equal filters hash alike.
        int result = (metaspace != null ? metaspace.pattern().hashCode() : 0);
        result = 31 * result + (namespace != null ? namespace.pattern().hashCode() : 0);
        result = 31 * result + (space != null ? space.pattern().hashCode() : 0);
        result = 31 * result + (event != null ? event.pattern().hashCode() : 0);
        result = 31 * result + (objectId != null ? objectId.pattern().hashCode() : 0);
        result = 31 * result + (versionId != null ? versionId.pattern().hashCode() : 0);
        return result;
    }

    /**
     * Translates wildcard matching into regular expression equivalent.
     *
     * @param str the unpatterned string
     * @return the now patterned string
     */
    public String translate(final String str) {
        if (str == null) {
            // A null part becomes ".+", which needs a non-empty value and so never matches a null
            // field.
            return ".+";
        }

        // Only * and ? are wildcards; other regex characters pass through unescaped. For example
        // "a.b*" becomes "a.b.*", where the dot matches any character.
        String newStr = str.replace("*", ".*");
        newStr = newStr.replace("?", ".");
        return newStr;
    }

    /**
     * Match generation.
     *
     * @param notification the event to test against
     * @return true if it matches
     */
    public boolean match(final Notification notification) {
        if (patternMatch(metaspace, notification.getMetaspace()) && patternMatch(namespace, notification.getNamespace())
            && patternMatch(space, notification.getSpace())
            && patternMatch(event, notification.getEvent())
            && patternMatch(objectId, notification.getObjectId())
            && patternMatch(versionId, notification.getObjectVersion() + "")) {
            return true;
        }
        return false;
    }

    /**
     * Pattern match generation.
     *
     * @param p   the pattern
     * @param str the string to test against
     * @return true if the pattern matches
     */
    public boolean patternMatch(final Pattern p, final String str) {

        // A null field matches only the exact pattern ".*", which comes from a plain "*" wildcard.
        if (str == null && p.toString().equals(".*")) {
            return true;
        }

        if (str == null) {
            return false;
        }

        Matcher m = p.matcher(str);
        // matches() needs the whole value to fit, not just a part of it.
        return m.matches();
    }

}
