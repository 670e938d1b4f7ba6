/*
 * Holds a source's full native metadata: packages indexed by position and by name, named option
 * sets, and a root package whose root table gets one column definition for each field the subclass
 * reports. It round-trips through a Native XML document. write emits format version 11 plus the
 * source's native version, and isCompatible reads such a document back only when both versions
 * match. After packages are loaded, initialize runs the onLoad hook and then lets every package
 * finish loading.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.metadata;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import com.ibm.fluidquery.mongodbcloud.adapter.AdapterErrors;
import com.ibm.fluidquery.mongodbcloud.adapter.BaseSession;
import com.ibm.fluidquery.mongodbcloud.adapter.schematool.MappedSchema;
import com.ibm.fluidquery.mongodbcloud.sql.SqlException;
import com.ibm.fluidquery.mongodbcloud.sql.error.ErrorCodes;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The full metadata for a source, not just the mapped portion of the metadata
 */

abstract public class NativeMetadata extends MetaDatabaseBase {
	static String revision="$Revision: #2 $";
	final MetaDatabase catalog;
	private MetaDataRecord[] packages;
	private final HashMap<String,MetaDataRecord> packagesByName= new HashMap<String,MetaDataRecord>();
	private final int formatVersion=11;
	private final HashMap<String,OptionSet> optionSets=new HashMap<String,OptionSet>();
	MetaDataRecord rootPackage;
	DatabaseSchema rootTable;
	HashMap<String,ColumnDef> columnDefs;

	private boolean dirty;
	
	/**
	 * The constructor calls createRootPackage, getFieldCount and getFieldName, so the subclass
	 * implementations run before the subclass's own field initializers and constructor body and
	 * must not depend on them.
	 */
	protected NativeMetadata(MetaDatabase catalog){
		this.catalog=catalog;
		rootPackage=createRootPackage();
		rootTable=rootPackage.getRootTable();
		columnDefs=new HashMap<String,ColumnDef>();
		int n=getFieldCount();
		for(int i=0;i<n;i++) {
			String name=getFieldName(i);
			// Column definitions take the field's position, so field 2 named "price" maps to a
			// column created with index 2.
			ColumnDef def=rootTable.createColumn(name,i);
			columnDefs.put(name,def);
		}
	}
	
	/**
	 * Unknown field names are created on demand with index 0 and cached, so a second lookup
	 * returns the same definition.
	 */
	final ColumnDef columnDef(String fieldName) {
		ColumnDef def=columnDefs.get(fieldName);
		if(def==null) {
			def=rootTable.createColumn(fieldName,0);
			columnDefs.put(fieldName,def);
		}
		return def;
	}

	abstract protected MetaDataRecord createRootPackage();

	public OptionSet getOptionSet(String name) {
		return optionSets.get(name);
	}

	public void addOptionSet(OptionSet optionSet) {
		optionSets.put(optionSet.getName(),optionSet);
	}

	public MetaDataRecord getPackage(String name) {
		return packagesByName.get(name);
	}
	
	public boolean isCompatible(String schemaName,InputStream in, String source) throws SqlException {
		XMLInputFactory factory=BaseSession.newXmlInputFactory();
		try {
			XMLStreamReader reader=factory.createXMLStreamReader(in,"UTF-8");
			int event=reader.next();
			while(event!=XMLStreamReader.END_DOCUMENT) {
				if(event==XMLStreamReader.START_ELEMENT) {
					expectStart(reader,"Native");
					int formatVer=readIntAttribute(reader,null,"version",0);
					int sourceVer=readIntAttribute(reader,null,"nativeVersion",0);
					// A missing nativeVersion attribute reads as 0 and raises an adapter error
					// naming the source, before the format check runs.
					if(sourceVer==0) {
						throw AdapterErrors.error(9547,new Object[]{source,source});
					}
					// A stale format or native version returns false without reading any packages.
					// On a match the Native body is read, and any Packages in the stream replace
					// the current package array.
					if(formatVer!=formatVersion) {
						return false;
					}
					if(getNativeVersion()!=sourceVer) {
						return false;
					}
					readNative(reader);
				}
				event=reader.next();
			}
			reader.close();
		} 
		catch(XMLStreamException e) {
			throw AdapterErrors.wrap(e);
		}
		return true;
	}
	/**
	 * Packages must already be set, by readNative or setPackages, before this runs; onLoad sees
	 * the display list before any package's finishLoad.
	 */
	public void initialize(BaseSession session, ArrayList<MappedSchema> displayList) {
		onLoad(displayList);
		int n=packages.length;
		for(int i=0;i<n;i++) {
			MetaDataRecord pkg=packages[i];
			pkg.finishLoad();
		}
	}
	
	public void readNative(XMLStreamReader in) throws XMLStreamException {
		int event=in.next();
		// The loop ends at the Native end tag. Every child other than Options must be Packages, or
		// expectStart rejects it.
		while(event!=XMLStreamReader.END_ELEMENT) {
			if(event==XMLStreamReader.START_ELEMENT) {
				if("Options".equals(in.getLocalName())) {
					readOptions(in);
				}
				else {
					expectStart(in,"Packages");
					readPackages(in);
				}
			}
			event=in.next();
		}
	}

	protected void readOptions(XMLStreamReader in) throws XMLStreamException {
		int event=in.next();
		while(event!=XMLStreamReader.END_ELEMENT) {
			if(event==XMLStreamReader.START_ELEMENT) {
				expectStart(in,"OptionSet");
				OptionSet option=new OptionSet();
				option.readFrom(in);
				optionSets.put(option.name,option);
			}
			event=in.next();
		}
	}

	protected void readPackages(XMLStreamReader in) throws XMLStreamException {
		ArrayList<MetaDataRecord> packages=new ArrayList<MetaDataRecord>();
		int event=in.next();
		while(event!=XMLStreamReader.END_ELEMENT) {
			if(event==XMLStreamReader.START_ELEMENT) {
				expectStart(in,"Package");
				// Each Package gets a fresh record from createRootPackage, which then fills itself
				// from the stream.
				MetaDataRecord pkg=createRootPackage();
				pkg.readFrom(in);
				packages.add(pkg);					
			}				
			event=in.next();
		}
		this.setPackages(packages);
	}
	
	public void setPackages(ArrayList<MetaDataRecord> input) {
		packages=new MetaDataRecord[input.size()];
		input.toArray(packages);
		for(int i=0;i<packages.length;i++) {
			MetaDataRecord pkg=packages[i];
			// Names are mapped to packages with put, so when two packages share a name, lookup by
			// name finds the later one while both stay in the array.
			packagesByName.put(pkg.getName(),pkg);
		}
	}

	public void write(OutputStream out) {
		try {
			XMLStreamWriter writer=BaseSession.newXmlOutputFactory().createXMLStreamWriter(out,"UTF-8");
			writer=new XmlStreamWrapper(writer);
			writer.writeStartDocument();
			writeNative(writer);
			writer.writeEndDocument();
			writer.flush();
			writer.close();
		} catch(XMLStreamException e) {
			throw AdapterErrors.wrap(e);
		}
	}
	
	final void writeNative(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartElement("Native"); 
		writer.writeNamespace(null, "http://xmlns.example/cloud/native");
		writer.writeAttribute("version", Integer.toString(formatVersion));
		writer.writeAttribute("nativeVersion", Integer.toString(this.getNativeVersion()));
		// writeExtras runs right after the version attributes, so a subclass can add content
		// inside Native ahead of Options.
		writeExtras(writer);
		// Options appear only when option sets exist, and they are written in HashMap iteration
		// order rather than insertion order. Packages is always written and needs the packages to
		// have been set.
		if(!optionSets.isEmpty()) {
			writer.writeStartElement("Options");
			for(Iterator<OptionSet> iterator=optionSets.values().iterator();iterator.hasNext();) {
				OptionSet optionSet=iterator.next();
				optionSet.writeTo(writer);
			}
			writer.writeEndElement();
		}
		writer.writeStartElement("Packages");
		for(int i=0;i<packages.length;i++) {
			MetaDataRecord pkg=packages[i];
			pkg.writeTo(writer);
		}
		writer.writeEndElement();
		writer.writeEndElement(); //Native
	}
	
	protected void writeExtras(XMLStreamWriter writer) throws XMLStreamException {
	}
	
	public MetaDataRecord getPackage(int i) {
		return packages[i];
	}
	
	public int getPackageCount() {
		return packages.length;
	}

	public MetaDataRecord findPackage(String name) {
		return packagesByName.get(name);
	}
	
	/**
	 * onLoad is a hook that does nothing here. SqlException is unchecked, since initialize calls
	 * onLoad without declaring it.
	 */
	protected void onLoad(ArrayList<MappedSchema> displayList) throws SqlException {
	}

	public abstract int getFieldCount();
	
	public abstract String getFieldName(int i);

	public boolean isSupported() {
		return true;
	}
	
	public abstract int getTableCount();
	public abstract int getFieldLength(int i);
	public abstract String getFieldDescription(int i);
	public abstract int getFieldScale(int i);
	public abstract Integer getFieldPrecision(int i);
	public abstract Integer getFieldTypeCode(int i);
	public abstract String getFieldTypeName(int i);
	public abstract Boolean isFieldNullable(int i);
	public abstract Boolean isFieldSearchable(int i);
	public abstract Boolean isFieldUnsigned(int i);
	public abstract Boolean isFieldAutoIncrement(int i);
	public abstract String getFieldRemarks(int i);
	public abstract Integer getFieldDisplaySize(int i);
	public abstract Integer getFieldRadix(int i);
	public abstract Integer getFieldOrdinal(int i);
	public abstract Integer getFieldMaxLength(int i);

	public int getLevel() {
		return 0;
	}

	abstract public int getNativeVersion();
	
	public void validateRefreshMode(int refreshMode) throws SqlException {
		// Modes 0 through 4 pass; any other value, such as 5 or -1, raises an error naming
		// REFRESH_MODE.
		switch(refreshMode) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
			break;
		default:
			throw ErrorCodes.error(9087,new Object[]{"REFRESH_MODE"});
		}
	}
	
	public boolean includeTable(ColumnRef table) throws SqlException {
		return true;
	}

	public boolean isCachable() {
		return true;
	}
	
	public boolean isDirty() {
		return true;
	}
	
	public boolean isLocal() {
		return false;
	}
	
	abstract public Integer getColumnSqlType(ColumnDef column);
	abstract public Integer getColumnSize(ColumnDef column);

	abstract public String getDriverName();
	abstract protected void initializeSession(BaseSession session);
	
	abstract public String getSchemaName();
	abstract public String getUrlPrefix();
}
