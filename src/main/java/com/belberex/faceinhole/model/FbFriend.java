/*
 * Friend entry with a name, an id and a key used for sorting.
 */
package com.belberex.faceinhole.model;

public class FbFriend implements Comparable<FbFriend> {
	public String name;
	public String key;
	public String id;
	
	@Override  
    public int compareTo(FbFriend f) {  
            // Ordering uses key alone, ignoring case, so "alice" comes before "Bob"; any non-zero
            // result is squeezed to -1 or 1, and a null key throws NullPointerException.
            int i = key.compareToIgnoreCase(f.key);
            
            if (i < 0)
                i = -1; 
            else if (i > 0)
                i = 1;
            else
            	i = 0;
            return i;
    }  
}
