/*
 * Pulls pieces out of markup by plain string searches, with no parsing: findTag cuts out a tag
 * span, and getTagText and getAttribute read its text or a double-quoted attribute value. A
 * missing marker yields null.
 */
package com.calvelia.activities.support;

public final class MarkupUtil {

	public static String findTag(final String markup, final String tagName) {
		if(markup == null || tagName == null) return null;

		// This is a prefix match, so searching for "a" also finds "<abbr".
		int idx = markup.indexOf("<" + tagName);
		if(idx == -1) return null;

		// The span ends at the first '>' after the first '/', so "<b>hi</b>" comes back whole.
		int sIdx = markup.indexOf('/', idx);
		if(sIdx == -1) return null;

		int eIdx = markup.indexOf('>', sIdx);
		if(eIdx == -1) return null;

		return markup.substring(idx, eIdx + 1);
	}
	
	public static String getTagText(final String markupTag) {
		if(markupTag == null) return null;
		
		int idx = markupTag.indexOf('>');
		if(idx == -1) return null;
		
		int eIdx = markupTag.indexOf('<', idx);
		if(eIdx == -1) return null;
		
		return markupTag.substring(idx + 1, eIdx);
	}
	
	public static String getAttribute(final String markupTag, final String attrName) {
		if(markupTag == null || attrName == null) return null;
		
		int idx = markupTag.indexOf(" " + attrName);
		if(idx == -1) return null;

		int vIdx = markupTag.indexOf('"', idx);
		if(vIdx == -1) return null;
		
		int eIdx = markupTag.indexOf('"', vIdx + 1);
		if(eIdx == -1) return null;
		
		return markupTag.substring(vIdx + 1, eIdx);
	}
	
}
