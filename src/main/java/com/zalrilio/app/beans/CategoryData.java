package com.zalrilio.app.beans;

/** One creative category. */
public class CategoryData {
	/**
	 * The names must match the JSON keys id and name.
	 */
	public int id;
	public String name;
}
