// Stand-in for the social SDK's user record: the fields the sign-in reads. Part of stubs/.
package com.facebook.model;

import java.util.HashMap;
import java.util.Map;

public class GraphUser {
	private final Map<String, Object> properties = new HashMap<String, Object>();

	/** The birthday is written "MM/dd/yyyy"; the gender "male" or "female". */
	public GraphUser(String id, String firstName, String lastName, String email, String gender, String birthday) {
		properties.put("id", id);
		properties.put("first_name", firstName);
		properties.put("last_name", lastName);
		properties.put("email", email);
		properties.put("gender", gender);
		properties.put("birthday", birthday);
	}

	public String getId() {
		return (String) properties.get("id");
	}

	public String getFirstName() {
		return (String) properties.get("first_name");
	}

	public String getLastName() {
		return (String) properties.get("last_name");
	}

	public String getBirthday() {
		return (String) properties.get("birthday");
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}
}
