/*
 * Decides which Salesforce objects and fields pass the metadata filter and which names they are
 * shown under. Connection mode and name mode are read once in the constructor, and the flavor is
 * set later through setFlavor. acceptEntity checks names that contain a "__" marker against the
 * flavor lists, and acceptField admits some fields ahead of the base filter depending on mode.
 * When name mode is 0, entityName and fieldName strip a custom suffix from custom names, but they
 * drop the stripped name again if it clashes with an existing entity or field. Every result except
 * a mapped field name then goes through applyNameMode.
 */
package com.ibm.fluidquery.sforcecloud.adapter.sforce;

import com.ibm.fluidquery.sforcecloud.adapter.AdapterFlavor;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.ColumnInfo;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.MetadataEntity;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.MetadataFilter;

import java.util.Arrays;
import java.util.List;

public class SforceNameFilter extends MetadataFilter {
   /** Revision of this file. */
   private static String revision = "$Revision: #5 $";

   // Suffixes reserved for system use

   // tables
   private static String customSuffix = "c";

   /**
    * These are compared case-insensitively. A name whose part after its last "__" is one of these
    * is checked further in acceptEntity only if its base holds another "__".
    */
   private static List<String> reservedObjectSuffixes =
      Arrays.asList( new String[] { "Feed", "History", "Share",
				    "DataCategorySelection", "ViewStat",
				    "VoteStat", "ka", "kav" } );

   private static List<String> serviceMaxNames =
      Arrays.asList( new String[] { "" } );

   private static List<String> veevaNames =
      Arrays.asList( new String[] { ""} );

   private static List<String> financialForceNames =
      Arrays.asList( new String[] { ""} );

   private int nameMode;

   private int mode;
   /**
    * Null until setFlavor is called, and while it is null isIncludedByFlavor admits every name.
    */
   private AdapterFlavor flavor;

   SforceNameFilter(ConnectionProperties connectionProperties, ErrorFactory errorFactory) {
      super(connectionProperties, errorFactory);
      this.mode = connectionProperties.getMode();
      this.nameMode = connectionProperties.getNameMode();
   }

   public void setFlavor(int flavor) {
      this.flavor = AdapterFlavor.fromCode(flavor);
   }

   private final boolean containsIgnoreCase(final String name, final List<String> names) {
      boolean found = false;
      int n = names.size();
      // Stops at the first case-insensitive match.
      for (int i = 0; !found && i < n; i++) {
	 found =  name.equalsIgnoreCase(names.get(i));	
      }
      return found;
   }

   private final boolean isIncludedByFlavor(String entityName) {
      boolean included = true;
      if (flavor != null) {
	 switch (flavor) {
	    case SERVICEMAX:
	       included =  containsIgnoreCase(entityName, serviceMaxNames);
	       break;
	    case VEEVACRM:
	       included = containsIgnoreCase(entityName, veevaNames);
	       break;
	    case FINANCIALFORCE:
	       included = containsIgnoreCase(entityName, financialForceNames);
	       break;
	    case SALESFORCE:
	       included = true;
	       break;
	    // Any flavor other than the four listed excludes every name.
	    default:
	       included = false;
	       break;
	 }
      }
      return included;
   }

   private static String stripSuffix(final String name) {
      // look for the final __ (double underbar) as the suffix indicator
      String strippedName = name;

      // Only the last "__" counts: "Invoice__c" becomes "Invoice", "ns__Invoice__c" becomes
      // "ns__Invoice", "Invoice__c_x" becomes "Invoice__x", and "Invoice__r" is left unchanged.
      int suffixStart = name.lastIndexOf("__");
      // hasNoSuffix is true when the name has no "__"; only names that contain one are altered.
      boolean hasNoSuffix = suffixStart == -1;
      if (!hasNoSuffix) { 
	 String baseName = name.substring(0, suffixStart);
	 String suffix = name.substring(suffixStart + 2);

	 // The custom suffix is matched case-sensitively, unlike the reserved suffixes.
	 boolean isCustomSuffix = suffix.equals(customSuffix);
	 boolean isCustomFamily = suffix.startsWith(customSuffix+"_");

	 /* a __c name, possibly with added information */
	 if ( isCustomSuffix || isCustomFamily ) {
	    strippedName = baseName;

	    if (isCustomFamily) {
	       // a suffix with added information
	       String familySuffix = suffix.substring(2);  // c_x -> x
	       strippedName = strippedName + "__" + familySuffix;
	    }
	 }
      }
      return strippedName;
   }

   @Override
   protected boolean acceptEntity(MetadataEntity entity) {
      boolean suppressed = false;

      // Entities whose names are not checked are always accepted.
      if (!entity.isNameChecked()) return true;

      String name = entity.getName();

      // special non-custom names
      int suffixStart = name.lastIndexOf("__");
      boolean hasNoSuffix = suffixStart == -1;
      if (!hasNoSuffix) { 
	 String baseName = name.substring(0, suffixStart);
	 String suffix = name.substring(suffixStart + 2);

	 boolean isSpecialSuffix =  containsIgnoreCase(suffix, reservedObjectSuffixes);
	 boolean isCustomSuffix = suffix.equals(customSuffix);
	 boolean isCustomFamily = suffix.startsWith(customSuffix+"_");

	 // isSpecial starts out true only for a suffix that is neither reserved nor custom; for
	 // example, "Foo__x" sends "Foo" to the flavor check.
	 boolean isSpecial = !(isSpecialSuffix || isCustomSuffix || isCustomFamily);

	 if (!isSpecial) {
	    // the base name must itself carry a __ part, which is cut off
	    suffixStart = baseName.lastIndexOf("__");
	    // A reserved or custom suffix makes the name special only when another "__" comes before
	    // it, and then only the part before that marker is kept. So "ns__Foo__c" sends "ns" to the
	    // flavor check, while "Foo__Feed" is not checked at all.
	    isSpecial = suffixStart >= 0;
	    if (isSpecial) baseName = baseName.substring(0, suffixStart);
	 }

	 // to provide restrictions on objects by flavor
	 if (isSpecial) {
	    suppressed = !isIncludedByFlavor(baseName);
	 }
      }

      return suppressed || super.acceptEntity(entity);
   }

   @Override
   protected boolean acceptField(ColumnInfo column) {
      SforceColumnInfo field = (SforceColumnInfo) column;
      boolean accepted;

      // The branches are tried in order and the first match wins, so an audited field in mode 0 or
      // 3 is admitted before any other check runs.
      if (((mode == 0) || (mode == 3)) && field.isAudited()) {
	 accepted = true;
      } else if (((mode == 0) || (mode == 2))
		 && field.getName().compareTo("MasterRecordId") == 0) {
	 accepted = true;
      } else if ((field.getSqlType() == 0)
		 || (field.getSqlType() == 26)) {
	 // Fields with these SQL type codes are admitted in every mode.
	 accepted = true;
      } else {
	 // All remaining fields fall back to the base filter's decision.
	 accepted = super.acceptField(column);
      }
      return accepted;
   }

   @Override
   protected String entityName(MetadataEntity table) {

      String tableName = table.getName();
      String customizedName = tableName;

      boolean requiresEnhancement = (nameMode == 0);
      // Renaming happens only in name mode 0 and only for custom objects; every other table keeps
      // its name, apart from applyNameMode.
      if (requiresEnhancement) requiresEnhancement = ((SforceObjectMetadata) table).isCustom();

      // strip the __c suffix from custom names
      if (requiresEnhancement) customizedName = stripSuffix(tableName);

      // back off if we got a clash
      if (!customizedName.equals(tableName)) {
	 // If the stripped name already belongs to another entity, for example "Invoice" next to
	 // "Invoice__c", the original name is kept.
	 if (table.getFactory().findEntity(customizedName) != null) customizedName = tableName;
      }

      return applyNameMode(customizedName);
   }

   @Override
   protected String fieldName(ColumnInfo column) {
      SforceMetadataAdapter factory = (SforceMetadataAdapter) column.getTable().getFactory();

      String columnName = column.getName();
      String customizedName = columnName;

      if (factory.isMappedField(columnName)) {

	 // A mapped field name is returned as mapped, skipping both suffix stripping and
	 // applyNameMode.
	 return factory.mapFieldName(columnName);

      } else {

	 boolean requiresEnhancement = (nameMode == 0);
	 if (requiresEnhancement) requiresEnhancement = ((SforceColumnInfo) column).isCustom();

	 if (requiresEnhancement) customizedName = stripSuffix(columnName);

	 if (!customizedName.equals(columnName)) {

	    MetadataEntity table = column.getTable();
	    // Only the stripped candidate is normalized; a clash found below restores the raw column
	    // name.
	    customizedName = normalize(customizedName);

	    int count = table.getColumnCount();
	    ColumnInfo other;
	    for (int i = 0; i < count; i++) {
	       other = table.getColumn(i);
	       if (other == column) continue;
	       // Fields that acceptField admits are skipped here, and custom fields are skipped below,
	       // so the candidate is compared only with the remaining non-custom fields.
	       if (acceptField(other)) continue;

	       SforceColumnInfo otherField = (SforceColumnInfo) other;
	       String otherName = otherField.getName();

	       String stripped;
	       boolean isCustom = otherField.isCustom();
	       if (!isCustom) {
		  // Each compared field is matched under its mapped name if it has one, and otherwise
		  // under its normalized name.
		  if (factory.isMappedField(otherName))
		     stripped = factory.mapFieldName(otherName);
		  else stripped = normalize(otherName);
	       } else continue; 

	       // back off if we got a clash
	       if (customizedName.equals(stripped)) {
		  customizedName = columnName;
		  break;
	       }
	    }
	 }

	 return applyNameMode(customizedName);
      }
   }

}
