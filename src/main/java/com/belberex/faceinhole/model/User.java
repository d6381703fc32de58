/*
 * Serializable user holding only an id and a name.
 */
package com.belberex.faceinhole.model;

import java.io.Serializable;

public class User implements Serializable {
	public String id;
	public String name;
}
