/*
 * A package-private holder for one auto-push entry: ids, a hex encrypted share key, an account map
 * and two lists of field maps. Each collection is created empty with the object, so none starts
 * out null.
 */
package com.dranenix;

import java.util.ArrayList;
import java.util.HashMap;

public final class LPShareeAutoPush {
	String id;  
	String sharekeyhexenc;
	
	String aid;
	HashMap<String,String> account = new HashMap<String,String>(); 
	ArrayList<HashMap<String,String>> fields = new ArrayList<HashMap<String,String>>();
	ArrayList<HashMap<String,String>> otherfields = new ArrayList<HashMap<String,String>>();
}
