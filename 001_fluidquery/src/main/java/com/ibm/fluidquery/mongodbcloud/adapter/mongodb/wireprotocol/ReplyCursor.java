package com.ibm.fluidquery.mongodbcloud.adapter.mongodb.wireprotocol;

import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.MongoColumn;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.MongoDBReader;
import com.ibm.fluidquery.mongodbcloud.sql.SqlException;

import java.io.UnsupportedEncodingException;

/**
 * Provides a pointer to the next record to read from the MongoDB server.
 * <p>
 * There are first selected by using the <code>namespace</code> of the result
 * set. For most result sets, this should be for a regular data collection.
 * <ol>
 * <li>Execute a query on a target database and collection retrieve a record for
 * a buffer.</li>
 * <li>Order the specific path columns into a list.</li>
 * <li>Add the <code>ReplyCursor</code> objects to match each column in the
 * path.</li>
 * <li>Associate each <code>ReplyCursor</code> with the correct path for its
 * matching column</li>
 * </ol>
 * </p>
 */
public class ReplyCursor {
  /**
   * Revision marker string; it is not read anywhere in this class.
   */
  public static String revision = "$Revision: #4 $";
  private byte[] buffer;
  private int cursor;
  /**
   * Layout as used here: [0] is the position of the current element's type byte, [1] the start of
   * its value, and [2] the value length.
   */
  private int limit; // non-inclusive offset to stop scanning
  private int offsets[] = new int[3];
  private boolean exhausted;
  public DocumentReader decoder;
  private String keyPrefix;
  private String key; // path relative to the parent column
  /**
   * Starts at -1 so that the first advance() yields index 0.
   */
  private int index; // +- index of slice in array
  private ByteSlice keyBuffer;
  private ByteSlice hashBuffer;
  private String pathKey;
  private boolean pendingRefresh;
  private ReplyCursor child = null;
  private MongoDBReader connection;
  MongoColumn namespace;

  public ReplyCursor(MongoDBReader connection) {
    this.connection = connection;
  }

  /**
   * Resets the reply cursor to default.
   */
  public void reset() {
    this.buffer = null;
    this.limit = 0;
    this.cursor = 0;
    this.exhausted = true;
    this.index = -1;
    if (null != child) {
      child.reset();
    }
  }

  public MongoColumn getNamespace() {
    return this.namespace;
  }

  /**
   * Set up a <code>ReplyCursor</code> to iterate through the documents in a
   * <code>OpReply</code> of a root table using shared <code>DocumentReader</code>
   * and <code>ReplyCursor</code> objects.
   * 
   * @param buffer
   *          BSON record to read
   * @param source
   *          offsets for the next object to resolve or null if no more relevant
   *          objects
   * @param sourceCol
   *          current column for target
   * @param parent
   *          parent cursor
   */
  public void setupWithDatabase(byte[] buffer, final int[] source,
      MongoColumn sourceCol, ReplyCursor parent) {
    this.namespace = sourceCol;
    // The key is the column path after the parent path and its separating dot. For example, parent
    // "a.b" and column "a.b.c" give "c".
    key = sourceCol.getFullPath().substring(
        1 + sourceCol.getParentColumn().getFullPath().length());
    // For example, parent prefix "orders" at index 2 with key "items" gives "orders.2.items".
    keyPrefix = parent.getKeyPrefix() + '.' + parent.getIndex() + '.' + key;
    if (null == source) {
      this.buffer = null;
      this.limit = 0;
      this.cursor = 0;
      this.exhausted = true;
    } else {
      this.buffer = buffer;
      // The value starts with an int32 length that counts itself. The limit is the value start
      // plus that length, and the cursor skips the 4 length bytes to reach the first element. For
      // example, source[1]=100 and source[2]=30 give limit 130 and cursor 104.
      this.cursor = source[1];
      this.limit = this.cursor + source[2];
      this.cursor += 4;
    }
    // Each setup restarts numbering, so the first advance() gives index 0.
    this.index = -1;
  }

  /**
   * Set up a <code>ReplyCursor</code> to iterate through the documents in a
   * <code>OpReply</code> for a data collection (namespace column) using a
   * shared <code>DocumentReader</code> and <code>ReplyCursor</code> objects.
   * 
   * @param buffer
   *          BSON record to them on
   * @param offsets
   *          offsets for the next object to resolve or null if no more relevant
   *          objects
   * @param parent
   *          column for target
   */
  public void setupWithNamespace(byte[] buffer, final int[] offsets,
      MongoColumn parent) {
    this.namespace = parent;
    keyPrefix = parent.getFullPath();
    if (null == offsets) {
      this.buffer = null;
      this.limit = 0;
      this.cursor = 0;
      this.exhausted = true;
    } else {
      this.buffer = buffer;
      this.cursor = offsets[1];
      this.limit = this.cursor + offsets[2];
      this.cursor += 4;
    }
    this.index = -1;
  }

  /**
   * Set up a <code>ReplyCursor</code> on a buffer without a namespace column
   * and with an empty key prefix.
   * 
   * @param buffer
   *          next row from the database
   * @param source
   *          associated object pointer for this row
   */
  public void setBuffer(byte[] buffer, final int[] source) {
    this.namespace = null;
    this.keyPrefix = "";
    if (null == source) {
      this.buffer = null;
      this.limit = 0;
      this.cursor = 0;
      this.exhausted = true;
    } else {
      this.buffer = buffer;
      this.cursor = source[1];
      this.limit = this.cursor + source[2];
      this.cursor += 4;
    }
    this.index = -1;
  }

  /**
   * Reset the reply cursor with the buffer and another cursor from the calling
   * object used as a "parent" of this one in context. This is used when
   * descending the columns in a complex SQL query.
   * 
   * @param buffer
   *          BSON record to read
   * @param parent
   *          parent cursor
   * @throws SqlException
   */
  public void advanceWith(byte[] buffer, ReplyCursor parent)
      throws SqlException {
    // This is the parent's current element path, for example "orders.2".
    String pathPrefix = parent.getKeyPrefix() + '.' + parent.getIndex();
    ByteSlice replySlice = new ByteSlice();
    replySlice.setString(pathPrefix);

    if (null != this.decoder) {
      // The decoder must hold this buffer before resolveField() runs against it.
      this.decoder.load(buffer);
      MongoColumn parentColumn = namespace.getParentColumn();

      // Simple array: use the parent's offsets directly
      if (null != parentColumn && parentColumn.isNormalArray()) {
        final int[] offsets = parent.getOffsets();
        this.setupWithDatabase(buffer, offsets, namespace, parent);
      } else {
        // The parent namespace path is dropped and then the first remaining segment is dropped.
        // For example, "a.b.c" under "a" gives fullPath "b.c" and leafPath "c". With no dot left,
        // indexOf() is -1 and the whole string is kept.
        String fullPath = namespace.getFullPath().substring(
            parent.getNamespace().getFullPath().length() + 1);
        String leafPath = fullPath.substring(fullPath.indexOf('.') + 1);
        final int[] offsets = decoder.resolveField(parent.getOffsets(),
            replySlice, pathPrefix, leafPath);
        this.setupWithDatabase(buffer, offsets, namespace, parent);
      }
    } else {
      // With no decoder yet, the parent resolves the column from its own current element.
      final int[] offsets = parent.findOffsets(namespace);
      this.setupWithDatabase(buffer, offsets, namespace, parent);
    }
  }

  /**
   * Is there another object in the buffer?
   * 
   * @return true if another element remains to be read
   */
  public boolean hasMore() {
    // A child with elements left keeps this level alive. Once the child is drained and the
    // connection has a parent, this level reports nothing more.
    if (null != child) {
      if (child.hasMore())
        return true;
      if (connection.parent != null) {
        return false;
      }
    }
    // A BSON document ends with a 0 byte, so one remaining byte means no elements are left.
    return null != buffer && limit-cursor > 1;
  }

  /**
   * Advance to the next record in the reply buffer.
   * 
   * @return false if no more relevant object states; true otherwise.
   * @throws SqlException
   */
  public boolean advance() throws SqlException {
    // The child is drained before this level moves, so the innermost level varies fastest.
    if (null != child && child.hasMore()) {
      if (child.advance())
        return true;
    }

    boolean exit = false;
    while (!exit) {
      if (this.hasMore()) {
        // Records the element start, skips the type byte and the NUL-terminated key, stores the
        // value start, then skips over the value.
        this.offsets[0] = this.cursor;
        byte elemType = this.buffer[this.cursor++];
        while (0 != this.buffer[this.cursor++])
          // skip to key end
          ;
        this.offsets[1] = this.cursor;
        this.cursor += DocumentReader.skipValue(elemType, buffer, offsets,
            this.cursor);
        this.exhausted = false;
        this.index++;
        this.pendingRefresh = true;
        if (null == this.decoder) {
          this.decoder = new DocumentReader();
        }
        // The decoder is re-indexed for every element; findOffsets() repeats this lazily through
        // pendingRefresh.
        this.decoder.indexDocument(buffer, offsets);
        if (null != child) {
          // The child is re-pointed into the new element. If it yields nothing, the loop moves on,
          // so an element with an empty child produces no row.
          child.advanceWith(buffer, this);
          if (child.advance())
            return true;
        } else {
          return true;
        }
      } else {
        exit = true;
      }
    }

    // The index moves one past the last element even at the end.
    this.exhausted = true;
    this.index++;
    this.pendingRefresh = true;
    return false;
  }

  /**
   * Find the offsets in the BSON buffer for a column path from the
   * <code>MongoColumn</code> parameter with respect to the position in the the
   * MongoDB BSON document pointed to by this <code>ReplyCursor</code> by using
   * the <code>DocumentReader</code> populated with the BSON document. If the path
   * starts with the key prefix and this
   * <code>ReplyCursor<code> has a child cursor, the
   * child cursor is called for the result. Otherwise, the decoder is populated
   * if necessary (the document is indexed) and the path is looked up directly.
   * 
   * @param col
   *          containing the path with respect to the
   *          <code>ReplyCursor<code>'s current record offsets
   * @return offsets for the column path requested
   * @throws SqlException
   */
  public int[] findOffsets(MongoColumn col) throws SqlException {
    int[] result = null;

    // Once exhausted, every column resolves to null.
    if (this.exhausted == true) {
      result = null;
    } else if (col.isNormalArray()) {
      if (null != this.child) {
        result = this.child.findOffsets(col);
      } else {
        result = this.offsets;
      }
    } else {
      // The type byte sits at the element start.
      byte offsetType = this.buffer[this.offsets[0]];
      // only BSON embedded documents (3) and arrays (4) can be descended into
      if (3 != offsetType && 4 != offsetType) {
        result = null;
      } else {
        // Strips the key prefix and dot, then splits off the first segment. For example, prefix
        // "a" and path "a.0.b.c" give ["0", "b.c"].
        String[] splitPath = col.getFullPath().substring(
            this.keyPrefix.length() + 1).split("\\.", 2);
        // The path goes to the child when, rebuilt with this cursor's index, it falls under the
        // child's prefix.
        if (null != this.child
            && (this.keyPrefix + "." + this.index + "." + splitPath[1])
                .startsWith(this.child.getKeyPrefix())) {
          result = this.child.findOffsets(col);
        } else {
          if (null == this.decoder) {
            this.decoder = new DocumentReader();
          }
          // Indexing happens once per element and is reused by later column lookups until
          // advance() sets the flag again.
          if (this.pendingRefresh) {
            this.decoder.indexDocument(this.buffer, this.offsets);
            if (null == this.keyBuffer) {
              this.keyBuffer = new ByteSlice();
            }
            if (col.isNormalArray()) {
              this.pathKey = this.keyPrefix + '.' + this.index;
            } else {
              this.pathKey = this.keyPrefix;
            }
            byte bytes[] = null;
            try {
              bytes = this.pathKey.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
            keyBuffer.setRange(bytes, 0, bytes.length);
            this.decoder.indexSlice(keyBuffer, this.offsets);
            if (null == this.hashBuffer) {
              this.hashBuffer = new ByteSlice();
            }
            this.pendingRefresh = false;
          }
          result = this.decoder.resolveField(this.offsets, this.keyBuffer,
              this.pathKey, splitPath[1]);
        }

      }
    }
    return result;
  }

  /**
   * Like findOffsets(), but the path is relative to this element and the child is never consulted.
   */
  public int[] findOffsetsByKey(String path) throws SqlException {
    int[] result = null;

    if (this.exhausted == true) {
      result = null;
    } else {
      byte offsetType = this.buffer[this.offsets[0]];
      // only BSON embedded documents (3) and arrays (4) can be descended into
      if (3 != offsetType && 4 != offsetType) {
        result = null;
      } else {
        if (null == this.decoder) {
          this.decoder = new DocumentReader();
        }
        if (this.pendingRefresh) {
          this.decoder.indexDocument(this.buffer, this.offsets);
          if (null == this.keyBuffer) {
            this.keyBuffer = new ByteSlice();
          }
          this.pathKey = this.keyPrefix;
          byte bytes[] = null;
          try {
            bytes = this.pathKey.getBytes("UTF-8");
          } catch (UnsupportedEncodingException e) {
          }
          keyBuffer.setRange(bytes, 0, bytes.length);
          this.decoder.indexSlice(keyBuffer, this.offsets);
          if (null == this.hashBuffer) {
            this.hashBuffer = new ByteSlice();
          }
          this.pendingRefresh = false;
        }
        result = this.decoder.resolveField(this.offsets, this.keyBuffer,
            this.pathKey, path);

      }
    }
    return result;
  }

  public int[] getOffsets() {
    return this.offsets;
  }

  /**
   * Returns the deepest cursor in the chain.
   */
  public ReplyCursor getLast() {
    ReplyCursor result;
    if (null == this.child) {
      result = this;
    } else {
      result = this.child.getLast();
    }
    return result;
  }

  public int getIndex() {
    return this.index;
  }

  /**
   * One index per level, outermost first, for example "2,0,5".
   */
  public String getIndexPath() {
    String result;
    if (null != this.child) {
      result = this.index + "," + this.child.getIndexPath();
    } else {
      result = Integer.toString(this.index);
    }
    return result;
  }

  /**
   * Recursively prepend array indexes without leading zeros
   * 
   * @return index string or empty if only top cursor is set
   */
  public String getIndexPathTail() {
    String result;
    if (null == this.child) {
      result = "";
    } else if (this.child.hasChild()) {
      result = this.index + "," + this.child.getIndexPathTail();
    } else {
      result = Integer.toString(this.index);
    }
    return result;
  }

  public boolean hasChild() {
    return null != this.child;
  }

  public String getKeyPrefix() {
    return this.keyPrefix;
  }

  public int getDepth() {
    int result;
    if (null == this.child) {
      result = 1;
    } else {
      result = 1 + this.child.getDepth();
    }
    return result;
  }

  /**
   * Always appends at the end of the chain, so call order fixes nesting depth.
   */
  public void appendChild(ReplyCursor child) {
    if (null == this.child) {
      this.child = child;
    } else {
      this.child.appendChild(child);
    }
  }

  /**
   * subscripts needs room for level plus getDepth() entries.
   */
  public void fillIndexes(int[] subscripts, int level) {
    subscripts[level] = this.index;
    if (null != this.child) {
      child.fillIndexes(subscripts, level + 1);
    }
  }

  /**
   * k counts levels below this one. Returns null when the chain is shorter than k.
   */
  public int[] getOffsetsAt(int k) {
    int[] result;
    if (0 == k) {
      result = this.getOffsets();
    } else if (null != child) {
      result = child.getOffsetsAt(k - 1);
    } else {
      result = null;
    }

    return result;
  }
}
