/*
 * Translates a query expression tree into a MongoDB BSON predicate, group or projection element by
 * visiting each node and leaving its result in the shared expression field, which a parent visit
 * reads right after calling accept on a child. A null result means the node cannot be expressed;
 * most such paths also clear valid, but an object or array column and an unknown aggregate code
 * leave valid untouched. Callers set the mode with setMode, then call generate with a depth, then
 * read getExpression and isValid. Mode decides how comparison values are evaluated, while depth
 * decides which nodes are allowed and how field names are prefixed.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.mongodb;

import com.ibm.fluidquery.jdbc.mongodbbase.ObjectTypes;
import com.ibm.fluidquery.jdbc.mongodbbase.TypeCodes;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.wireprotocol.ArrayElement;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.wireprotocol.BsonDocument2;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.wireprotocol.BsonDoubleField;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.wireprotocol.BsonElement;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.wireprotocol.BsonNullField;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.wireprotocol.BsonObjectIdField;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.wireprotocol.BsonStringField;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.wireprotocol.Message;
import com.ibm.fluidquery.mongodbcloud.adapter.query.ColumnDef;
import com.ibm.fluidquery.mongodbcloud.adapter.query.ColumnExpression;
import com.ibm.fluidquery.mongodbcloud.adapter.query.ColumnRef;
import com.ibm.fluidquery.mongodbcloud.adapter.query.CompositeExpression;
import com.ibm.fluidquery.mongodbcloud.adapter.query.EmptyExpression;
import com.ibm.fluidquery.mongodbcloud.adapter.query.Expression;
import com.ibm.fluidquery.mongodbcloud.adapter.query.ExpressionList;
import com.ibm.fluidquery.mongodbcloud.adapter.query.ExpressionVisitor;
import com.ibm.fluidquery.mongodbcloud.adapter.query.FilterExpression;
import com.ibm.fluidquery.mongodbcloud.adapter.query.ProxyExpression;
import com.ibm.fluidquery.mongodbcloud.adapter.query.RowSource;
import com.ibm.fluidquery.mongodbcloud.adapter.query.TableExpression;
import com.ibm.fluidquery.mongodbcloud.adapter.query.ValueExpression;
import com.ibm.fluidquery.mongodbcloud.sql.SqlException;
import com.ibm.fluidquery.mongodbcloud.sql.types.ColumnType;

import java.sql.Types;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Generate a MongoDB JSON Predicate from an expression tree.
 * The <code>generate</code> operation determines whether an
 * Expression is representable as a MongoDB predicate. If it is,
 * then the predicate is built and returned by <code>getExpression</code>;
 * <code>isValid</code> reports whether every part could be represented.
 * 
 * In column comparisons and IN lists every exception turns into an
 * "invalid expression".
 */
public class MongoExpressionGenerator 
				extends ExpressionVisitor {
	// Source Revision
	private static String revision = "$Revision: #17 $";

	/**
	 * Session used to evaluate operand values, read the server version and log generation
	 * failures.
	 */
	private MongoDBSession statement;
	/**
	 * Set only by setMode and not reset by generate, so it carries over between generate calls.
	 */
	private int 			mode; 
	/**
	 * Result slot shared by all visits; each visit overwrites it, so a parent must read it before
	 * visiting the next child.
	 */
	private BsonElement	expression = null;
	
	// rendering modes
	public static final int MODE_ROOT = 0;
	/**
	 * The same constants serve as mode values for setMode and as depth values for generate.
	 */
	public static final int MODE_FILTER = 1;
	public static final int MODE_GROUP = 2;
	public static final int MODE_ID = 3;
	public static final int MODE_NESTED = 4;
	
	/**
	 * Set by generate: FILTER and GROUP reject column comparisons, ID prefixes field names with
	 * "_id.", and NESTED rejects $ne on array members.
	 */
	private int	depth;
	/**
	 * Starts true in generate and is only ever cleared, so one failing node marks the whole tree
	 * invalid.
	 */
	private boolean valid;
	StringBuilder buffer;

	/*
	 * CONSTRUCTOR & COMPONENT SUPPORT
	 */
	
	public MongoExpressionGenerator(MongoDBSession statement) {
		this.statement = statement;
	}



	/**
	 * Must be called before generate for the mode to apply, because generate resets only
	 * expression, valid and depth.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}
	
	/*
	 * OPERATION VISITORS
	 */
	
	@Override
	public void visitList(ExpressionList operand) throws SqlException {
		
		// Builds {$and: [...]} from the children; a child that yields null is dropped rather than
		// failing the list.
		ArrayElement and = null;
		int count = operand.size();
		int index = 0;
		
		for (int i = 0; i < count; i++) {
			Expression expr = operand.get(i);
			expr.accept(this);
			
			// Children that set valid to false are still skipped here, so the $and may cover fewer
			// conditions than the list holds.
			if(expression != null) {
				if(and == null)
					and = new ArrayElement("$and");
				
				// Array entries are keyed by their position among the kept children, so if the
				// middle of three children is null the keys are "0" and "1".
				BsonDocument2 arrayElement = new BsonDocument2(Integer.toString(index));
				arrayElement.addElement(expression);	
				
				and.addElement(arrayElement);
				index++;
			}
		}
		
		// When no child produced an element, and is still null and the list itself yields null.
		expression = and;
	}



	/**
	 * Builds {$or: [...]}; unlike the $and list, one unrepresentable branch fails the whole
	 * disjunction.
	 */
	@Override
	public void visitComposite(CompositeExpression operand) throws SqlException {

		ArrayElement or = null;
		int count = operand.size();
		int index = 0;
		
		for (int i = 0; i < count; i++) {
			Expression expr = operand.get(i);
			expr.accept(this);
			
			// Dropping a branch would widen the match, so the method returns with the null
			// expression and valid cleared.
			if(expression == null) {
				valid = false;
				return; 
			}
			
			if(or == null)
				or = new ArrayElement("$or");
			
			BsonDocument2 arrayElement = new BsonDocument2(Integer.toString(index));
			arrayElement.addElement(expression);	
			
			or.addElement(arrayElement);
			index++;
		}
		
		expression = or;
	}


	@Override
	public void visitColumnExpression(ColumnExpression operand) throws SqlException {
		try {
			// Column comparisons are not representable at filter or group depth.
			if(depth == MODE_FILTER
			|| depth == MODE_GROUP) {
				expression = null;
				valid = false;
				return;
			}
			
			Expression columnRef = operand.getOperand();
			columnRef.accept(this);
			if(expression == null) {
				valid = false;
				return;
			}
			
			// grab type and name
			String name = expression.getName();
			ColumnType type = null;	// for field creation
			String jsonName = null;
			
			// A column definition supplies its own type; any other operand is resolved to the
			// MongoColumn behind its source.
			if(columnRef.getKind() == 35) {	// column definition
				ColumnDef columnDef = (ColumnDef) columnRef;
				
				type = columnDef.getColumnType();
				jsonName = columnDef.getName();
			} else {
				MongoColumn mongoColumn = (MongoColumn) columnRef.getSource().getColumn();
				
				type = mongoColumn.getColumnType();
				jsonName = mongoColumn.getName();
				// At ID depth the field lives inside the grouped _id document, so "price" becomes
				// "_id.price".
				if (depth == MODE_ID) {
					name = "_id." + name;
				}
			}
			
			// get operands
			int operator = operand.getOperator();
			BsonElement result;
			switch(operator) {

			// Operator 21 yields a field named after the column whose value is the operand,
			// evaluated by column type in filter mode and by the row source's own type in group
			// mode.
			case 21:
				if(mode == MODE_FILTER) {
					Object value = operand.evaluateValue(statement, type);
					result = Message.createFieldForValue(statement, name, type.typeCode, value);
					break;
				} else if(mode == MODE_GROUP) {
					RowSource rowSource = operand.getRowSource();
					ColumnType sourceType = rowSource.getContext();
					Object value = rowSource.evaluate(statement, sourceType);	
					result = Message.createFieldForValue(statement, name, sourceType.typeCode, value);
					break;
				} else {
					RowSource rowSource = operand.getRowSource();
					// A decimal operand may be stored as a number or a string, so the value is
					// matched through $in against both forms.
					if(rowSource.getContext().isDecimal()) {
						// A decimal value is matched either as a double or as its string form
						// through $in. Like the other branches it keys on name, so the
						// "_id." prefix is applied at ID depth.
						BsonDocument2 arrayElement = new BsonDocument2(name);
						ArrayElement inField = new ArrayElement("$in");
						Object value = rowSource.evaluate(statement, ColumnType.DOUBLE);	
						inField.addElement(new BsonDoubleField("0",((Double)value).doubleValue()));
						value = rowSource.evaluate(statement, ColumnType.STRING);
						
						// strip a trailing ".0" from the string form of the value
						if((type == ColumnType.DOUBLE || type == ColumnType.NUMERIC) && value != null) {
							String inFieldStr = (String)value;
							int len = inFieldStr.length();
							// For example "5.0" (length 3) becomes "5", while "10" and the bare
							// ".0" (length 2) are left as they are.
							if((len > 2) && (inFieldStr.charAt(len -1) == '0') && (inFieldStr.charAt(len - 2) == '.')) {
								value = inFieldStr.substring(0, len - 2);
							}							
						}

						inField.addElement(Message.createFieldForValue(statement, "1", Types.VARCHAR, value));
						arrayElement.addElement(inField);
						result = arrayElement;			
						break;
					} else {
						Object value = operand.evaluateValue(statement, type);
						result = Message.createFieldForValue(statement, name, type.typeCode, value);
						break;
					}			
				}
			// Operators 22 to 26 map to $gte, $gt, $lt, $lte and $ne and share one building path.
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
				BsonDocument2 arrayElement = new BsonDocument2(name);
				String op = null;
				Object value = null;
				switch(operator) {
				case 22: op = "$gte"; break;
				case 23: op = "$gt";	break;
				case 24: op = "$lt";	break;
				case 25: op = "$lte";	break;
				case 26: 	
					// For a nested member of an array, $ne would be evaluated per element, so it
					// is rejected here.
					if(depth == MODE_NESTED) {
						MongoColumn arrayField = (MongoColumn) operand.getSource().getColumn();
						if(arrayField.isArrayMember()) {
							expression = null;
							valid = false;
							return; 
						}					
					}
					op = "$ne"; break;
				}
				// In group mode the value's type comes from the row source context and replaces
				// the column type for field creation.
				if(mode == MODE_GROUP) {
					RowSource rowSource = operand.getRowSource();
					type = rowSource.getContext();
					value = rowSource.evaluate(statement, type);	
				}
				else {
					value = operand.evaluateValue(statement, type);	
				}
				
				// handle logic around NULL values for comparisons
				BsonElement resultField = Message.createFieldForValue(statement, op, type.typeCode, value);
				// For $ne, and for $lt or $gt against null, the result becomes {$and: [{name: {op:
				// value}}, {name: {$ne: null}}]} so documents where the field is null are
				// excluded.
				if((operator == 26) ||
				   ((operator == 24 || operator == 23) & (value == null))) {
					// also require the field itself to be non-null
					ArrayElement outerAndField = new ArrayElement("$and");
					BsonDocument2 and0ArrayElement = new BsonDocument2("0");
					// The resultField corresponds to the condition that we have been processing.
					BsonDocument2 and01ArrayElement = new BsonDocument2(name);
					and01ArrayElement.addElement(resultField);
					and0ArrayElement.addElement(and01ArrayElement);
					outerAndField.addElement(and0ArrayElement);

					BsonDocument2 and1ArrayElement = new BsonDocument2("1");
					BsonDocument2 and1NameField = new BsonDocument2(name);
					BsonElement and1resultField = Message.createFieldForValue(statement, "$ne", type.typeCode, null);
					and1NameField.addElement(and1resultField);
					and1ArrayElement.addElement(and1NameField);
					outerAndField.addElement(and1ArrayElement);
					
					result = outerAndField;					
				}
				else {
					// other comparisons apply directly to the field
					arrayElement.addElement(resultField);
					result = arrayElement; 
				}				

				break;
			// Any other operator cannot be translated.
			default:
				expression = null;
				valid = false;
				return; 
			}

			// assign expression
			expression = result;
		} catch(Exception error) {
			// Any failure during evaluation or field creation marks the node unrepresentable
			// instead of propagating.
			expression = null;
			valid = false;
		}
	}

	@Override
	public void visitValue(ValueExpression operand) throws SqlException {
		try {
			Expression operand1 = operand.getOperand();
			operand1.accept(this);
			
			// object and array columns are not used in "IN" lists
			MongoColumn mongoColumn = ((MongoColumn)operand1.getSource().getColumn());
			// Object and array columns yield null without clearing valid, so an enclosing $and
			// list simply drops the IN condition.
			if((mongoColumn.getKind() == MongoDBColumnType.OBJECT) ||
			   (mongoColumn.getKind() == MongoDBColumnType.ARRAY)) {
				expression = null;
				return; 
			}
			
			int value = 0;
			Object message = null;
			
			// In group mode each value's type is derived from its Java object type, so one $in
			// list may mix field types.
			if(mode == MODE_GROUP) {
				Object[] rhsObjArray = operand.getValues(statement);
				BsonDocument2 arrayElement = new BsonDocument2(mongoColumn.getName());
				ArrayElement inField = new ArrayElement("$in");
				
				for(int i = 0; i < rhsObjArray.length; i++) {
					value = ColumnType.indexOf(TypeCodes.sqlTypeOf(ObjectTypes.typeOf(rhsObjArray[i])));
					inField.addElement(Message.createFieldForValue(statement, Integer.toString(i), value, rhsObjArray[i]));
				}
				arrayElement.addElement(inField);
				message = arrayElement;							
			}
			else {
				ColumnType colType = mongoColumn.getColumnType();
				value = colType.typeCode;

				Object[] rhsObjArray = operand.getValues(statement, colType);
				BsonDocument2 arrayElement = new BsonDocument2(mongoColumn.getName());
				ArrayElement inField = new ArrayElement("$in");
				// For _id, null values become explicit null fields and other values are converted
				// with the column type code.
				if(mongoColumn.getName().equals("_id")) {
					for(int i = 0; i < rhsObjArray.length; i++) {
						BsonElement bsonExpression; 
						if (null == rhsObjArray[i]) {
							bsonExpression = new BsonNullField(Integer.toString(i));
						}
						else {
							String valueStr = rhsObjArray[i].toString();							
							// When the type code is 12 and the string is 24 alphanumeric
							// characters, an ObjectId field is added before the ordinary value
							// field, both under the same index key.
							if ((12 == value) &&
								(valueStr.length() == 24) &&
								(valueStr.matches("^[0-9a-zA-Z]+$"))) {
								// a 24-character '_id' string is also matched as an ObjectId
								bsonExpression = new BsonObjectIdField(Integer.toString(i), rhsObjArray[i].toString());
								inField.addElement(bsonExpression);									
							}
							bsonExpression = Message.createFieldForValue(statement, Integer.toString(i), value, rhsObjArray[i]);
						}
						inField.addElement(bsonExpression);									
					}						
				}
				
				else {
					for(int i = 0; i < rhsObjArray.length; i++) {
						BsonElement bsonExpression = Message.createFieldForValue(statement, Integer.toString(i), value, rhsObjArray[i]);
						inField.addElement(bsonExpression);									
					}
				}
				
				arrayElement.addElement(inField);
				message = arrayElement;							
			}
			
			this.expression = (BsonElement)message;

		} catch(Exception error) {			
			// The failure is logged at CONFIG level with the message builder's contents before the
			// node is marked invalid.
			if(statement.messageBuilder.isLoggable()) {
				Logger logger = statement.messageBuilder.logger;
				statement.messageBuilder.log("Query Expression Generation Failed");
				logger.logp(Level.CONFIG, logger.getName(), "MongoDBExpressionGenerator.visitInClause", statement.messageBuilder.toString() , error);
			}

			this.expression = null;
			valid = false;
		}
	}

	@Override
	public void visitProxy(ProxyExpression operand) throws SqlException {
		Expression wrapped = operand.getOperand();
		wrapped.accept(this);
		if(expression == null) {
			valid = false;
			return;
		}
		
		// Only an element of type 10 can be turned into a non-null test; any other type
		// invalidates the node.
		if(expression.getType() != 10) {
			expression = null;
			valid = false;
			return;			
		}
		
			// Produces {name: {$ne: null}} from the wrapped operand's field name.
			BsonDocument2 arrayElement = new BsonDocument2(expression.getName());
			arrayElement.addElement(new BsonNullField("$ne"));
		expression = arrayElement;
	}

	@Override
	public void visitTable(TableExpression wrapper) throws SqlException {
		wrapper.getOperand().accept(this);
		if(expression == null) {
			valid = false;
			return;
		}
		
		String name = expression.getName();
		if (depth == MODE_ID) {
			name = "_id." + name;
		}
		// Keeps only the field name, prefixed at ID depth, as a field with a null value.
		this.expression = new BsonNullField(name);
	}

	@Override
	public void visitFilter(FilterExpression wrapper) throws SqlException {
		// Filter and empty expressions are never representable.
		this.expression = null;
		valid = false;
	}

	@Override
	public void visitEmpty(EmptyExpression wrapper) throws SqlException {
		this.expression = null;
		valid = false;
	}
	
	/**
	 * Builds aggregate group entries, or at ID depth wraps the inner operand's element in a
	 * document named after the column definition.
	 */
	@Override
	public void visitColumnDef(ColumnDef columnDef) throws SqlException {
		//  check for excluded columns
		if(columnDef.isExcluded()) {
			expression = null;
			valid = false;
			return;			
		}

		String name = columnDef.getName();

		Expression operand = columnDef.getOperand();
		// At ID depth no function code is read; the result is the inner element nested under the
		// definition's name.
		if (depth == MODE_ID) {
			if (null != operand) {
				operand.accept(this);
			}
			BsonDocument2 arrayElement = new BsonDocument2(name);
			arrayElement.addElement(expression);
			expression = arrayElement;
			return;
		}

		// recurse into inner operand
		if(columnDef.getArgument() != null) {
			// The inner operand supplies the field the aggregate reads; its element's name is used
			// below.
			operand.accept(this);
			if(expression == null) {
				valid = false;
				return;
			}
		}
	
		String function = null;
		int code = columnDef.getFunctionCode();
		switch(code) {
		
		// aggregate functions
		case 71: 		function = "$sum";	break;
		case 72:	function = "$sum";	break;
		case 73:			
			// $min is used only when the server version number is at least 20302; older servers
			// make the node invalid.
			if (statement.getServerState().getVersionNumber() >= 20302L) {	// 2.3.2
				function = "$min";
			} else {
				expression = null;
				valid = false;
				return;
			}
			break;
		case 74:			function = "$max";	break;
		case 75:			function = "$avg";	break;
		}

		// An unknown function code yields null but leaves valid as it was.
		if(function == null) {
			expression = null;
			return;
		}
		
		BsonDocument2 arrayElement = new BsonDocument2(name);
		BsonElement bsonExpression;
		// Code 71 adds 1 per document, giving {name: {$sum: 1.0}}; the other codes read the inner
		// field, as in {name: {$max: "$price"}}.
		if(code == 71) {
			bsonExpression = new BsonDoubleField(function, 1d);
		} else {
			String valueName = expression.getName();
			bsonExpression = new BsonStringField(function, "$" + valueName);
		}
		arrayElement.addElement(bsonExpression);
		expression = arrayElement;
	}
	
	@Override
	public void visitColumnRef(ColumnRef columnRef) throws SqlException {
		MongoColumn mongoCol = (MongoColumn)columnRef.getSource().getColumn();
		// Excluded columns are unrepresentable; object and array columns only yield null.
		if(mongoCol.isExcluded()) {
			expression = null;
			valid = false;
			return;			
		}
		if((mongoCol.getKind() == MongoDBColumnType.OBJECT) ||
		   (mongoCol.getKind() == MongoDBColumnType.ARRAY)) {
			expression = null;
			return; 
		}		
		String name = mongoCol.getQualifiedName();
		// At filter or ID depth the result projects the field path, for example {city:
		// "$address.city"}; elsewhere only the qualified name is carried, for parents to read
		// through getName.
		if((depth == MODE_FILTER) || (depth == MODE_ID)) {
			expression = new BsonStringField(mongoCol.getFieldName(), "$" + name);
		} else {
			expression = new BsonStringField(name, null);	
		}
	}

	
	/*
	 * OPERATOR ACCESS METHODS
	 */

	public void generate(Expression expr, int depth) throws SqlException {
		// Resets the result and validity so nothing from an earlier call leaks into this tree.
		expression = null;
		valid = true;
		this.depth = depth;
		expr.accept(this);
	}

	/**
	 * Returns null when the root node could not be represented.
	 */
	public BsonElement getExpression() {
		return expression;
	}

	/**
	 * Can be true with a null expression, for example when only object or array columns were
	 * visited.
	 */
	public boolean isValid() {
		return valid;
	}

}
