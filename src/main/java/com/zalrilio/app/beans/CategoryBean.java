package com.zalrilio.app.beans;

import java.util.List;

/** The server's getType answer: a state code (0 is success) and the categories. */
public class CategoryBean {
	/**
	 * The names must match the JSON keys stateCode and data.
	 */
	public int stateCode;
	public List<CategoryData> data;
}
