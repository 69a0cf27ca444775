/*
 * Holds the state of one paged collection: its id, the record count, the last page reached and the
 * JSON items.
 */
package com.elvovel;

import org.json.JSONArray;

public class CollectionInfo {

	private String		collectionId		= null;

	private int			records				= 0;
	private int			currentLastPage		= 0;

	private JSONArray	collection;

	public String getCollectionId() {
		return collectionId;
	}

	public void setCollectionId(String collectionId) {
		this.collectionId = collectionId;
	}

	public int getRecords() {
		return records;
	}

	public void setRecords(int records) {
		// Negative counts are stored as 0; setCurrentLastPage applies the same floor to the page.
		this.records = records < 0 ? 0 : records;
	}

	public int getCurrentLastPage() {
		return currentLastPage;
	}

	public void setCurrentLastPage(int currentLastPage) {
		this.currentLastPage = currentLastPage < 0 ? 0 : currentLastPage;
	}

	public JSONArray getCollection() {
		return collection;
	}

	public void setCollection(JSONArray collection) {
		this.collection = collection;
	}

}
