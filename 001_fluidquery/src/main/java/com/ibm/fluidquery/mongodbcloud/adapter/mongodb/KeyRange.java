/*
 * Holds a key range for a lookup: single start and end keys, arrays of start, end and row keys,
 * and a start and end index. It is a plain holder with getters and setters; nothing is checked or
 * derived.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.mongodb;

import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.wireprotocol.BsonElement;

public class KeyRange {

	private BsonElement startKey;

	private BsonElement[] startKeys;

	private BsonElement[] endKeys;

	private BsonElement endKey;

	private BsonElement[] rowKeys;

	/**
	 * Both indices stay -1 until setRange is called.
	 */
	private int endIndex = -1;

	private int startIndex = -1;

	public BsonElement getStartKey() {
		return this.startKey;
	}

	public void setStartKey(BsonElement key) {
		this.startKey = key;
	}

	public BsonElement getEndKey() {
		return this.endKey;
	}

	public void setEndKey(BsonElement key) {
		this.endKey = key;
	}

	public BsonElement[] getStartKeys() {
		return this.startKeys;
	}

	public void setStartKeys(BsonElement[] keys) {
		this.startKeys = keys;
	}

	public BsonElement[] getEndKeys() {
		return this.endKeys;
	}

	public void setEndKeys(BsonElement[] keys) {
		this.endKeys = keys;
	}

	public void setRowKeys(BsonElement[] keys) {
		this.rowKeys = keys;
	}

	public BsonElement[] getRowKeys() {
		return this.rowKeys;
	}

	/**
	 * The second argument is stored as the end index as given, not added to the start; setRange(5,
	 * 10) gives start 5 and end 10.
	 */
	public void setRange(int iStart, int iLength) {
		this.endIndex = iLength;
		this.startIndex = iStart;
	}

	public int getStartIndex() {
		return this.startIndex;
	}

	public int getEndIndex() {
		return this.endIndex;
	}
}
