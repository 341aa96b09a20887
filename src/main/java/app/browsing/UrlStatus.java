/*
 * Lists URL classification outcomes with integer codes and maps a code back to its constant
 * through a static table. IgnoreEntry stores these codes, and UrlClassifier returns them as plain
 * ints, using 0 and -1 outside this set.
 */
package app.browsing;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum UrlStatus {
	KnownBadPage(1),
	KnownBadDomain(2),
	Suspicious(3),
	Clean(5),
	Phishing(6),
	InIgnoreList(8),
	Unknown(4),
	InBlockList(9);
	
	private int code;
	private static final Map<Integer,UrlStatus> lookup = new HashMap<Integer,UrlStatus>();
	
	static
    {
        for (UrlStatus status : EnumSet.allOf(UrlStatus.class))
            lookup.put(status.getCode(), status);
    }
	
	private UrlStatus(int code) {
		this.code = code;
	}
	
	protected int getCode() {
		return code;
	}
	
	public static UrlStatus fromCode(int code)
    {
        return lookup.get(code);
    }

}
