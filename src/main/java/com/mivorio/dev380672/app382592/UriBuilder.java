/*
 * withFlags cuts the link's text into scheme, body, query and fragment, applies each set bit to
 * its part and joins the parts again. The order of the steps matters: slashes are stripped before
 * decoding, and spaces are removed after it. toExternal relies on Uri's own parsing instead.
 */
package com.mivorio.dev380672.app382592;

import android.net.Uri;

import java.util.Locale;

/**
 * Rewrites the links that the web pages hand to other apps.
 */
final class UriBuilder {
    /*
     * The flags of withFlags, added up at the call sites:
     * 5432 (tel, sms, market) = LOWER_SCHEME + TRIM + DROP_FRAGMENT + DECODE + NO_SPACES + KEEP_QUERY,
     * 5418 (mailto, geo)      = LOWER_SCHEME + TRIM + DROP_FRAGMENT + DECODE + KEEP_QUERY + NO_SLASHES,
     * 5383 (vnd.youtube)      = LOWER_SCHEME + TRIM + DROP_FRAGMENT + NO_SLASHES + 5.
     * Bits not named here change nothing.
     */
    /** The scheme in lower case, as intent filters match schemes exactly. */
    static final int LOWER_SCHEME = 0x1000;
    /** No white space around the link. */
    static final int TRIM = 0x400;
    /** No "#anchor": it means something only to the page itself. */
    static final int DROP_FRAGMENT = 0x100;
    /** The part before the query with its escapes decoded, e.g. tel:%2B1 becomes tel:+1. */
    static final int DECODE = 0x20;
    /** No white space inside the part before the query (numbers, package ids). */
    static final int NO_SPACES = 0x10;
    /** The query ("?subject=...", "?id=...") stays; without this bit it is dropped. */
    static final int KEEP_QUERY = 0x8;
    /** "scheme://body" is written "scheme:body". */
    static final int NO_SLASHES = 0x2;

    private UriBuilder() {
    }

    static Uri withFlags(Uri uri, int flags) {
        String link = uri.toString();
        if ((flags & TRIM) != 0) {
            link = link.trim();
        }
        // The scheme runs through the first colon; with no colon indexOf gives -1, so the scheme
        // is empty and the whole link is body.
        String scheme = link.substring(0, link.indexOf(':') + 1);
        String body = link.substring(scheme.length());
        String fragment = "";
        // The fragment is cut before the query, so a '?' after '#' stays part of the fragment.
        int hash = body.indexOf('#');
        if (hash >= 0) {
            fragment = body.substring(hash);
            body = body.substring(0, hash);
        }
        String query = "";
        int question = body.indexOf('?');
        if (question >= 0) {
            query = body.substring(question);
            body = body.substring(0, question);
        }
        if ((flags & LOWER_SCHEME) != 0) {
            scheme = scheme.toLowerCase(Locale.US);
        }
        if ((flags & NO_SLASHES) != 0 && body.startsWith("//")) {
            body = body.substring(2);
        }
        if ((flags & DECODE) != 0) {
            body = Uri.decode(body);
        }
        if ((flags & NO_SPACES) != 0) {
            body = body.replaceAll("\\s", "");
        }
        if ((flags & KEEP_QUERY) == 0) {
            query = "";
        }
        if ((flags & DROP_FRAGMENT) != 0) {
            fragment = "";
        }
        // e.g. " TEL:%2B1 555#x " with 5432: trimmed, scheme lowered to "tel:", body "%2B1 555"
        // decoded to "+1 555" and its spaces removed, and the fragment dropped, giving tel:+1555.
        return Uri.parse(scheme + body + query + fragment);
    }

    /**
     * The link an outside app opens: its scheme in lower case, and a link with no scheme taken
     * as a web address.
     */
    static Uri toExternal(Uri uri) {
        if (uri.getScheme() == null) {
            return Uri.parse("http://" + uri);
        }
        return uri.normalizeScheme();
    }
}
