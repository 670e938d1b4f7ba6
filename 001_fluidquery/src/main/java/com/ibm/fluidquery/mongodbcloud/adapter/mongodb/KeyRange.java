package com.ibm.fluidquery.mongodbcloud.adapter.mongodb;

import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.wireprotocol.BsonExpression;

/**
 * Holds start and end keys, as single expressions or arrays, plus row keys and an index range.
 * Arrays are kept by reference.
 */
public class KeyRange {

	private BsonExpression startKey;

	private BsonExpression[] startKeys;

	private BsonExpression[] endKeys;

	private BsonExpression endKey;

	private BsonExpression[] rowKeys;

	private int endIndex = -1;

	private int startIndex = -1;

	public BsonExpression getStartKey() {
		return this.startKey;
	}

	public void setStartKey(BsonExpression key) {
		this.startKey = key;
	}

	public BsonExpression getEndKey() {
		return this.endKey;
	}

	public void setEndKey(BsonExpression key) {
		this.endKey = key;
	}

	public BsonExpression[] getStartKeys() {
		return this.startKeys;
	}

	public void setStartKeys(BsonExpression[] keys) {
		this.startKeys = keys;
	}

	public BsonExpression[] getEndKeys() {
		return this.endKeys;
	}

	public void setEndKeys(BsonExpression[] keys) {
		this.endKeys = keys;
	}

	public void setRowKeys(BsonExpression[] keys) {
		this.rowKeys = keys;
	}

	public BsonExpression[] getRowKeys() {
		return this.rowKeys;
	}

	/**
	 * The second argument is stored as the end index exactly as given. Both indexes stay -1 until
	 * this is called.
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
