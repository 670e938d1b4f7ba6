/*
 * Supplies the MongoDB adapter's native metadata on top of NativeMetadata. The per-type accessors
 * take a 1-based column number, look up the MongoDataType constant at that number minus one and
 * return one of its fields, while getFieldName indexes MongoDBColumnType from zero.
 * initializeSession gathers the session's mapped schemas and skips schemas whose table list is
 * refused for authentication reasons. It also removes tables with no columns, stores the remaining
 * schemas in the shared schemas list and calls initializeTables to turn them into packages. onLoad
 * later applies configured rules to the packages that match schema definitions by name.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.mongodb;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import com.ibm.fluidquery.mongodbcloud.adapter.BaseSession;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.ColumnDef;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.MetaDataRecord;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.MetaDatabase;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.NativeMetadata;
import com.ibm.fluidquery.mongodbcloud.adapter.schematool.ColumnSchema;
import com.ibm.fluidquery.mongodbcloud.adapter.schematool.IndexSchema;
import com.ibm.fluidquery.mongodbcloud.adapter.schematool.MappedSchema;
import com.ibm.fluidquery.mongodbcloud.sql.SqlException;
import com.ibm.fluidquery.mongodbcloud.sql.map.ValueMapper;
import com.ibm.fluidquery.mongodbcloud.sql.types.ColumnType;
import com.ibm.fluidquery.mongodbcloud.sql.types.TypeCategory;

import java.sql.Types;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class populates the metadata for MongoDB.
 */
public class MongoMetaData extends NativeMetadata
{
	private static String REVISION = "$Revision: #5 $";

	public static final int NATIVE_VERSION = 2; // Current Native MetaData
												// Version

	public static final String NAMESPACE_URI = "http://vendor.example/cloud/native/mongodb"; // META-DATA
																						// NATIVE
																						// NAMESPACE

	public static final String NAMESPACE_PREFIX = "m"; // META-DATA NATIVE
													// NAMESPACE PREFIX

	public static final String DATABASE_TAG = "database";

	public static final String CAN_RETRIEVE_TAG = "canRetrieve";

	public static final String NAME_TAG = "name";

	public static final String PARENT_FIELD_TAG = "parentField";

	MongoDBAdapter rules; // MongoDB Filter Rules

	private ConnectionOptions nativeConfig;

	/**
	 * Created once, then cleared and refilled on each initializeSession call before being handed
	 * to initializeTables.
	 */
	ArrayList<MappedSchema> schemas;

	/**
	 * These values match the typeGroup values of MongoDataType constants and drive the switch in
	 * getColumnSqlType.
	 */
	static final int KIND_ONE = 1;

	static final int KIND_TWO = 2;

	static final int KIND_THREE = 3;

	/**
	 * Read by MongoDataType's constructor: varcharType serves the VARCHAR and LONGVARCHAR ids, and
	 * textType, which is fixed length, serves the CHAR id.
	 */
	static final TypeCategory varcharType = TypeCategory.create();
	static
	{
		varcharType.setFixedLength(false);
	}

	static final TypeCategory textType = TypeCategory.create();
	static
	{
		textType.setFixedLength(true);
	}

	/**
	 * Null until setNativeName is called; getSchemaName returns it as is.
	 */
	private String nativeName = null;

	public static final String ID_FIELD_NAME = "_id";

	public MongoMetaData(MetaDatabase database, MongoDBAdapter rules,
			ConnectionOptions nativeConfig)
	{
		super(database);
		this.rules = rules;
		this.nativeConfig = nativeConfig;
	}

	public ConnectionOptions getNativeConfig()
	{
		return nativeConfig;
	}

	@Override
	protected void writeExtras(XMLStreamWriter writer) throws XMLStreamException
	{
		writer.writeNamespace(NAMESPACE_PREFIX, NAMESPACE_URI);
	}

	@Override
	protected MetaDataRecord createRootPackage()
	{
		return new MongoDBMetaPackage(this); // default metadata record
	}

	@Override
	public int getFieldCount()
	{
		return MongoDBColumnType.values().length;
	}

	@Override
	public String getFieldName(int columnNum)
	{
		// Indexed from zero, unlike the MongoDataType accessors below; an index outside the enum's
		// range throws ArrayIndexOutOfBoundsException.
		MongoDBColumnType recordType = MongoDBColumnType.values()[columnNum];

		return recordType.getNativeName();
	}

	@Override
	public int getTableCount()
	{
		// Counts the MongoDataType constants, twelve.
		return MongoDataType.values().length;
	}

	@Override
	public int getFieldLength(int columnNumber)
	{
		return columnNumber + 1;
	}

	@Override
	public String getFieldDescription(int columnNumber)
	{
		// Column numbers run 1 to 12; 0 or anything past 12 throws ArrayIndexOutOfBoundsException.
		MongoDataType recordType = MongoDataType
				.values()[columnNumber - 1];

		return recordType.typeName;
	}

	@Override
	public int getFieldScale(int columnNumber)
	{

		MongoDataType recordType = MongoDataType
				.values()[columnNumber - 1];

		// Returns the constant's SQL type code, e.g. java.sql.Types.INTEGER for column 7.
		return recordType.sqlType;
	}

	@Override
	public Integer getFieldPrecision(int columnNumber)
	{
		MongoDataType recordType = MongoDataType
				.values()[columnNumber - 1];

		return recordType.columnSize;
	}

	@Override
	public Integer getFieldTypeCode(int columnNumber)
	{
		MongoDataType recordType = MongoDataType
				.values()[columnNumber - 1];

		return recordType.decimalDigits;
	}

	@Override
	public String getFieldTypeName(int columnNumber)
	{
		return null;
	}

	@Override
	public Boolean isFieldNullable(int columnNumber)
	{
		MongoDataType recordType = MongoDataType
				.values()[columnNumber - 1];

		// Returns the searchable flag: true for the string-typed ids 1 to 6, false for the rest.
		return recordType.searchable;
	}

	@Override
	public Boolean isFieldSearchable(int columnNumber)
	{
		MongoDataType recordType = MongoDataType
				.values()[columnNumber - 1];

		// Returns the unsigned field: false for INTEGER, BIGINT and DOUBLE, and null for the
		// others, which the constructor leaves unset.
		return recordType.unsigned;
	}

	@Override
	public Boolean isFieldUnsigned(int columnNumber)
	{
		return Boolean.FALSE;
	}

	@Override
	public Boolean isFieldAutoIncrement(int columnNumber)
	{
		MongoDataType recordType = MongoDataType
				.values()[columnNumber - 1];

		// The MongoDataType constructor never assigns fixedPrecision.
		return recordType.fixedPrecision;
	}

	@Override
	public String getFieldRemarks(int columnNumber)
	{
		MongoDataType recordType = MongoDataType
				.values()[columnNumber - 1];

		return recordType.typeName;
	}

	@Override
	public Integer getFieldDisplaySize(int columnNumber)
	{
		MongoDataType recordType = MongoDataType
				.values()[columnNumber - 1];

		// Returns maxScale: 3 for DATE (column 12), 0 for the three numeric types, null otherwise.
		return recordType.maxScale;
	}

	@Override
	public Integer getFieldRadix(int columnNumber)
	{
		MongoDataType recordType = MongoDataType
				.values()[columnNumber - 1];

		// Returns minScale, which equals maxScale for every constant.
		return recordType.minScale;
	}

	@Override
	public Integer getFieldOrdinal(int columnNumber)
	{
		MongoDataType recordType = MongoDataType
				.values()[columnNumber - 1];

		// Returns radix: 10 for columns 7 to 9, null for the rest.
		return recordType.radix;
	}

	@Override
	public Integer getFieldMaxLength(int columnNumber)
	{
		MongoDataType recordType = MongoDataType
				.values()[columnNumber - 1];

		// Returns fixedSize, e.g. 1 for STRING_CHAR and 3 for ARRAY.
		return recordType.fixedSize;
	}

	@Override
	public Integer getColumnSqlType(ColumnDef column)
	{

		int size = 0;
		// The column's type id is 1-based like the enum ids, so recordType - 1 is the ordinal; an
		// id outside 1 to 12 throws ArrayIndexOutOfBoundsException.
		int recordType = column.getTypeId();

		// Example: a STRING_VARCHAR column (id 2, group 2) reports its own length, while an
		// INTEGER column (id 7, group 3) reports the enum's columnSize of 10 whatever the column
		// holds. A group with no case leaves size at 0.
		switch (MongoDataType.values()[recordType - 1].typeGroup)
		{
			case KIND_ONE:
				size = column.getPrecision();
				break;

			case KIND_TWO:
				size = column.getLength();
				break;

			case KIND_THREE:
				return MongoDataType.values()[recordType - 1]
						.columnSize;

			default:
				break;
		}

		return ValueMapper.toInteger(size);
	}

	@Override
	public Integer getColumnSize(ColumnDef column)
	{

		// Only these numeric and timestamp codes report the column's scale; string, binary and
		// boolean codes get null.
		switch (column.getSqlType())
		{
			case Types.DECIMAL:
				return ValueMapper.toInteger(column.getScale());

			case Types.INTEGER:
				return ValueMapper.toInteger(column.getScale());

			case Types.DOUBLE:
				return ValueMapper.toInteger(column.getScale());

			case ColumnType.SQL_BIGINT:
				return ValueMapper.toInteger(column.getScale());

			case Types.TIMESTAMP:
				return ValueMapper.toInteger(column.getScale());

			default:
				return null;
		}
	}

	@Override
	public int getNativeVersion()
	{
		return NATIVE_VERSION;
	}

	@Override
	public String getDriverName()
	{
		return ID_FIELD_NAME;
	}

	public void setNativeName(String nativeName)
	{
		this.nativeName = nativeName;
	}

	@Override
	public String getSchemaName()
	{
		return nativeName;
	}

	@Override
	protected void initializeSession(BaseSession ses)
	{
		// The cast requires a MongoDBSession; any other BaseSession throws ClassCastException.
		MongoDBSession session = (MongoDBSession) ses;
		Logger logger = session.getLogger();

		if (logger.isLoggable(Level.FINER))
		{
			logger.logp(Level.FINER, logger.getName(),
					"MongoDBMetaData.initializeNativeMetaData",
					"DISC: native file not found; building one.");
		}

		ArrayList<MappedSchema> databaseList = session.getMappedSchemas();
		// The existing list is cleared rather than replaced, so the field keeps one list object
		// across repeated initializations.
		if (null == schemas)
		{
			schemas = new ArrayList<MappedSchema>();
		}
		else
		{
			schemas.clear();
		}

		ArrayList<ColumnSchema> tableList;
		ArrayList<IndexSchema> columnList;

		// Reusable list of empty tables to be removed
		ArrayList<ColumnSchema> emptyTables = new ArrayList<ColumnSchema>();

		// Build native metadata
		if (null != databaseList)
		{
			// A schema joins schemas only after getTables returns. A schema whose table listing
			// fails with an authentication error is skipped, while any other SqlException is
			// rethrown and ends initialization with the list partly filled.
			for (MappedSchema dbDef : databaseList)
			{
				tableList = null;
				try
				{
					// Try to retrieve tables for this entry. If we can't, we
					// won't add it.
					tableList = dbDef.getTables();
					schemas.add(dbDef);
					if (logger.isLoggable(Level.FINER))
					{
						logger.logp(
								Level.FINER,
								logger.getName(),
								"MongoDBMetaData.initializeNativeMetaData",
								"DISC: retrieved table list for schema: "
										+ dbDef.getName());
					}
				}
				catch (SqlException e)
				{
					// The failure is classified from the exception's toString text, not from its
					// type.
					if (!MongoDbErrorFactory.isAuthenticationFailure(e
							.toString()))
					{
						if (logger.isLoggable(Level.FINER))
						{
							logger.logp(
									Level.FINER,
									logger.getName(),
									"MongoDBMetaData.initializeNativeMetaData",
									"DISC: error getting table list for schema: "
											+ dbDef.getName(), e);
						}
						throw e;
					}
					else if (logger.isLoggable(Level.FINER))
					{
						logger.logp(
								Level.FINER,
								logger.getName(),
								"MongoDBMetaData.initializeNativeMetaData",
								"DISC: not authorized to retrieve table list for schema: "
										+ dbDef.getName());
					}
				}

				// tableList stays null only when an authentication failure was swallowed, so such
				// a schema contributes no tables.
				if (null != tableList)
				{
					for (ColumnSchema tableDef : tableList)
					{
						// Reset per table, so an authentication failure leaves it null; such a
						// table is kept, since only a non-null empty list marks a table for
						// removal.
						columnList = null;
						try
						{
							columnList = tableDef.getColumns();
							if (logger.isLoggable(Level.FINER))
							{
								logger.logp(
										Level.FINER,
										logger.getName(),
										"MongoDBMetaData.initializeNativeMetaData",
										"DISC: retrieved column list for table: "
												+ dbDef.getName() + "."
												+ tableDef.getName());
							}
						}
						catch (SqlException e)
						{
							if (!MongoDbErrorFactory
									.isAuthenticationFailure(e.toString()))
							{
								if (logger.isLoggable(Level.FINER))
								{
									logger.logp(
											Level.FINER,
											logger.getName(),
											"MongoDBMetaData.initializeNativeMetaData",
											"DISC: error retrieving column list for table: "
													+ dbDef.getName()
													+ "."
													+ tableDef.getName(), e);
								}
								throw e;
							}
							else if (logger.isLoggable(Level.FINER))
							{
								logger.logp(
										Level.FINER,
										logger.getName(),
										"MongoDBMetaData.initializeNativeMetaData",
										"DISC: not authorized to retrieve column list for table: "
												+ dbDef.getName()
												+ "."
												+ tableDef.getName());
							}
						}

						if (null != columnList
								&& columnList.isEmpty())
						{
							if (logger.isLoggable(Level.FINER))
							{
								logger.logp(
										Level.FINER,
										logger.getName(),
										"MongoDBMetaData.initializeNativeMetaData",
										"DISC: empty table found; removing from native table list: "
												+ dbDef.getName()
												+ "."
												+ tableDef.getName());
							}
							// Collected here rather than removed, because removing from tableList
							// while iterating it would throw ConcurrentModificationException.
							emptyTables.add(tableDef);
						}
					}
					// Drops every empty table found for this schema in one call after the loop.
					tableList.removeAll(emptyTables);
				}
				// Cleared after each schema so that one schema's empty tables are not removed from
				// the next schema's list.
				emptyTables.clear();
			}

		}
		// Runs even when databaseList is null; schemas is then empty and setPackages receives an
		// empty list.
		initializeTables(session, schemas);
	}

	public void initializeTables(MongoDBSession session,
			ArrayList<MappedSchema> schemas)
	{
		MappedSchema dbDef;
		MongoDBMetaPackage nativePackage;
		// Packages are built only for schemas whose getTables returns non-null. setPackages then
		// receives this list, in schema order.
		int cnt = schemas.size();
		ArrayList packageList = new ArrayList(
				cnt);
		for (int i = 0; i < cnt; i++)
		{
			dbDef = schemas.get(i);

			if (dbDef.getTables() != null)
			{

				nativePackage = new MongoDBMetaPackage(this);
				nativePackage.loadTables(dbDef);
				packageList.add(nativePackage);
			}

		}
		setPackages(packageList);
	}

	@Override
	public String getUrlPrefix()
	{
		return MongoDBAdapter.BUILD_ID;
	}

	@Override
	protected void onLoad(ArrayList<MappedSchema> schemaDefs)
			throws SqlException
	{
		MongoDBMetaPackage mmPackage;
		// Uses a fixed named logger instead of a session logger, and checks FINEST once before the
		// loop.
		Logger logger = Logger.getLogger("datadirect.cloud.adapter.MongoDB");
		boolean canFine = logger.isLoggable(Level.FINEST);

		if (null == schemaDefs)
		{
			return;
		}

		for (MappedSchema dbDef : schemaDefs)
		{
			// Matching is by schema name against the packages set by initializeTables; a
			// definition with no package is only logged.
			mmPackage = (MongoDBMetaPackage) getPackage(dbDef
					.getName());

			if (mmPackage != null)
			{
				if (canFine)
				{
					logger.logp(Level.FINEST, logger.getName(),
							"MongoDBMetaData.applyConfigRules",
							"SCHEMADEF: Applying additional rules for "
									+ dbDef.getName());
				}
				mmPackage.applyConfigRules(dbDef, logger);
			}
			else
			{
				if (canFine)
				{
					logger.logp(Level.FINEST, logger.getName(),
							"MongoDBMetaData.applyConfigRules",
							"SCHEMADEF: Skipping rules for "
									+ dbDef.getName()
									+ ": no matching schema");
				}
			}
		}

	}
}
