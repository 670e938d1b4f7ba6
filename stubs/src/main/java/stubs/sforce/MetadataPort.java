// Stand-in for Salesforce's metadata SOAP API (the MetadataPortType port of metadata.wsdl): describeMetadata,
// listMetadata (profiles, custom objects), createMetadata and deleteMetadata of custom objects and fields, and
// readMetadata and updateMetadata of profiles (their field permissions). A custom object or field made here is an object or field of the Store at once: describe shows it
// and writes take it.
package stubs.sforce;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import javax.jws.WebService;
import javax.xml.namespace.QName;

import org.apache.cxf.binding.soap.SoapFault;

import stubs.sforce.metadata.*;
import stubs.sforce.metadata.Error;

/** The metadata port. Every call needs a live session id in its SessionHeader. */
@WebService(endpointInterface = "stubs.sforce.metadata.MetadataPortType",
    targetNamespace = "http://soap.sforce.com/2006/04/metadata", serviceName = "MetadataService", portName = "Metadata")
final class MetadataPort implements MetadataPortType
{
    private final SforceStandIn standIn;
    private final Store store;
    /** The profiles by full name, with their user and field permissions. */
    private final LinkedHashMap<String, Profile> profiles = new LinkedHashMap<>();

    MetadataPort(SforceStandIn standIn)
    {
        this.standIn = standIn;
        this.store = standIn.store;
        profile("Admin", true);
        profile("Standard", false);
    }

    private void profile(String name, boolean admin)
    {
        Profile profile = new Profile();
        profile.setFullName(name);
        // Only three user permissions are set on each profile here, whereas real profiles carry
        // many more.
        for (String permission : new String[] { "ApiEnabled", "ViewAllData", "ModifyAllData" })
        {
            ProfileUserPermission user = new ProfileUserPermission();
            user.setName(permission);
            user.setEnabled(admin || permission.equals("ApiEnabled"));
            profile.getUserPermissions().add(user);
        }
        profiles.put(name, profile);
    }

    private void session(SessionHeader header)
    {
        if (header == null || !standIn.isSession(header.getSessionId()))
            throw new SoapFault("INVALID_SESSION_ID: Invalid Session ID found in SessionHeader: Illegal Session",
                new QName("urn:fault.partner.soap.sforce.com", "INVALID_SESSION_ID"));
    }

    private static Error error(Store.Failure failure)
    {
        Error error = new Error();
        error.setStatusCode(StatusCode.fromValue(failure.code));
        error.setMessage(failure.getMessage());
        if (failure.field != null)
            error.getFields().add(failure.field);
        return error;
    }

    @Override
    public DescribeMetadataResult describeMetadata(double version, SessionHeader header, CallOptions options)
    {
        session(header);
        // The result here carries only an empty organization namespace and no metadata types,
        // whereas the real describeMetadata lists every metadata type the org supports, with its
        // directory name and file suffix.
        DescribeMetadataResult result = new DescribeMetadataResult();
        result.setOrganizationNamespace("");
        return result;
    }

    @Override
    public List<FileProperties> listMetadata(List<ListMetadataQuery> queries, double version, SessionHeader header,
        CallOptions options)
    {
        session(header);
        ArrayList<FileProperties> results = new ArrayList<>();
        synchronized (store)
        {
            for (ListMetadataQuery query : queries)
            {
                ArrayList<String> names = new ArrayList<>();
                if (query.getType().equals("Profile"))
                    names.addAll(profiles.keySet());
                for (Store.Type type : store.types.values())
                    if (type.custom && query.getType().equals("CustomObject"))
                        names.add(type.name);
                for (String name : names)
                {
                    // Each entry gets only its full name and type here, whereas the real
                    // listMetadata also fills the id, the file name, and the creation and change
                    // dates and users.
                    FileProperties properties = new FileProperties();
                    properties.setFullName(name);
                    properties.setType(query.getType());
                    results.add(properties);
                }
            }
        }
        return results;
    }

    @Override
    public List<SaveResult> createMetadata(List<Metadata> components, SessionHeader header, CallOptions options)
    {
        session(header);
        ArrayList<SaveResult> results = new ArrayList<>();
        synchronized (store)
        {
            // Any number of components is taken here, and only custom objects and custom fields
            // can be created; the real createMetadata accepts at most ten components per call and
            // many more metadata types.
            for (Metadata component : components)
            {
                SaveResult result = new SaveResult();
                result.setFullName(component.getFullName());
                try
                {
                    if (component instanceof CustomObject object)
                        createObject(object);
                    else if (component instanceof CustomField field)
                        createField(field);
                    else
                        throw new Store.Failure("INVALID_TYPE", "cannot create a " + component.getClass().getSimpleName(),
                            null);
                    result.setSuccess(true);
                }
                catch (Store.Failure e)
                {
                    result.getErrors().add(error(e));
                }
                results.add(result);
            }
        }
        return results;
    }

    private void createObject(CustomObject object) throws Store.Failure
    {
        String name = object.getFullName();
        if (name == null || !name.endsWith("__c") || name.length() < 4)
            throw new Store.Failure("FIELD_INTEGRITY_EXCEPTION", "a custom object name must end in __c: " + name,
                "fullName");
        if (store.type(name) != null)
            throw new Store.Failure("DUPLICATE_DEVELOPER_NAME", "There is already an object named " + name, "fullName");
        CustomField nameField = object.getNameField();
        if (nameField == null || nameField.getType() == null)
            throw new Store.Failure("REQUIRED_FIELD_MISSING", "the object needs a name field", "nameField");
        Store.Type type = store.type(name, store.customPrefix(), true);
        if (object.getLabel() != null)
            type.label = object.getLabel();
        Store.head(type);
        Store.Field field;
        if (nameField.getType() == FieldType.AUTO_NUMBER)
        {
            field = Store.readOnly(Store.add(type, "Name", "string", 30, 0, 0));
            field.autoNumber = true;
            field.nextNumber = nameField.getStartingNumber() == null ? 0 : nameField.getStartingNumber();
        }
        else
            field = Store.add(type, "Name", "string", 80, 0, 0);
        field.nillable = false;
        field.label = nameField.getLabel() == null ? "Name" : nameField.getLabel();
        Store.tail(type, true);
    }

    private void createField(CustomField source) throws Store.Failure
    {
        String fullName = source.getFullName() == null ? "" : source.getFullName();
        int dot = fullName.indexOf('.');
        Store.Type type = dot < 0 ? null : store.type(fullName.substring(0, dot));
        if (type == null)
            throw new Store.Failure("INVALID_CROSS_REFERENCE_KEY", "no such object for the field " + fullName, "fullName");
        String name = fullName.substring(dot + 1);
        if (!name.endsWith("__c") || name.length() < 4)
            throw new Store.Failure("FIELD_INTEGRITY_EXCEPTION", "a custom field name must end in __c: " + name,
                "fullName");
        if (type.field(name) != null)
            throw new Store.Failure("DUPLICATE_DEVELOPER_NAME", "There is already a field named " + name + " on "
                + type.name, "fullName");
        if (source.getType() == null)
            throw new Store.Failure("REQUIRED_FIELD_MISSING", "the field needs a type", "type");
        int length = source.getLength() == null ? 0 : source.getLength();
        int precision = source.getPrecision() == null ? 18 : source.getPrecision();
        int scale = source.getScale() == null ? 0 : source.getScale();
        String describeType = switch (source.getType())
        {
            case AUTO_NUMBER, TEXT -> "string";
            case LOOKUP, MASTER_DETAIL -> "reference";
            case CHECKBOX -> "boolean";
            case NUMBER -> "double";
            case DATE_TIME -> "datetime";
            case ENCRYPTED_TEXT -> "encryptedstring";
            case MULTISELECT_PICKLIST -> "multipicklist";
            case TEXT_AREA, LONG_TEXT_AREA, HTML -> "textarea";
            default -> source.getType().value().toLowerCase(Locale.ROOT);
        };
        int size = switch (source.getType())
        {
            case AUTO_NUMBER -> 30;
            case LOOKUP, MASTER_DETAIL -> 18;
            case EMAIL -> 80;
            case PHONE -> 40;
            case URL, PICKLIST, TEXT_AREA -> 255;
            case MULTISELECT_PICKLIST -> 4099;
            case TEXT -> length == 0 ? 255 : length;
            case ENCRYPTED_TEXT -> length == 0 ? 175 : length;
            case LONG_TEXT_AREA, HTML -> length == 0 ? 32768 : length;
            default -> 0;
        };
        boolean numeric = List.of("double", "currency", "percent").contains(describeType);
        Store.Field field = new Store.Field(name, describeType, size, numeric ? precision : 0, numeric ? scale : 0);
        field.filterable = source.getType() != FieldType.LONG_TEXT_AREA && source.getType() != FieldType.HTML;
        field.html = source.getType() == FieldType.HTML;
        if (source.getType() == FieldType.AUTO_NUMBER)
        {
            Store.readOnly(field).autoNumber = true;
            field.nextNumber = source.getStartingNumber() == null ? 0 : source.getStartingNumber();
        }
        if (describeType.equals("boolean"))
        {
            field.nillable = false;
            field.defaultValue = Boolean.valueOf("true".equalsIgnoreCase(source.getDefaultValue()));
        }
        if (describeType.equals("reference"))
        {
            if (store.type(source.getReferenceTo()) == null)
                throw new Store.Failure("INVALID_CROSS_REFERENCE_KEY", "no such object to refer to: "
                    + source.getReferenceTo(), "referenceTo");
            field.referenceTo = store.type(source.getReferenceTo()).name;
            field.relationshipName = (source.getRelationshipName() == null ? name.substring(0, name.length() - 3)
                : source.getRelationshipName()) + "__r";
            field.nillable = source.getType() == FieldType.LOOKUP;
            field.cascadeDelete = !field.nillable;
        }
        field.custom = true;
        field.label = source.getLabel() == null ? name : source.getLabel();
        field.externalId = Boolean.TRUE.equals(source.isExternalId());
        field.unique = Boolean.TRUE.equals(source.isUnique());
        if (Boolean.TRUE.equals(source.isRequired()) && field.nillable)
            field.nillable = false;
        String value = source.getDefaultValue();
        if (value != null && !field.type.equals("boolean"))
        {
            field.defaultFormula = value;
            if (value.length() > 1 && (value.startsWith("\"") || value.startsWith("'")))
                value = value.substring(1, value.length() - 1);
            if (!value.endsWith("()"))
                field.defaultValue = store.parse(field, value, false);
        }
        type.add(field);
    }

    @Override
    public ReadResult readMetadata(String type, List<String> fullNames, SessionHeader header, CallOptions options)
    {
        session(header);
        ReadResult result = new ReadResult();
        synchronized (store)
        {
            for (String name : fullNames)
                if (type.equals("Profile") && profiles.containsKey(name))
                    result.getRecords().add(profiles.get(name));
        }
        return result;
    }

    /** Updates profiles: their field permissions and user permissions, each replacing the one of its name. */
    @Override
    public List<SaveResult> updateMetadata(List<Metadata> components, SessionHeader header, CallOptions options)
    {
        session(header);
        ArrayList<SaveResult> results = new ArrayList<>();
        synchronized (store)
        {
            for (Metadata component : components)
            {
                SaveResult result = new SaveResult();
                result.setFullName(component.getFullName());
                // Only profiles can be updated here, and any other component fails with
                // INVALID_CROSS_REFERENCE_KEY, whereas the real updateMetadata updates many
                // metadata types.
                Profile profile = profiles.get(component.getFullName());
                if (component instanceof Profile update && profile != null)
                {
                    for (ProfileFieldLevelSecurity access : update.getFieldPermissions())
                    {
                        profile.getFieldPermissions().removeIf(old -> old.getField().equals(access.getField()));
                        profile.getFieldPermissions().add(access);
                    }
                    for (ProfileUserPermission permission : update.getUserPermissions())
                    {
                        profile.getUserPermissions().removeIf(old -> old.getName().equals(permission.getName()));
                        profile.getUserPermissions().add(permission);
                    }
                    result.setSuccess(true);
                }
                else
                    result.getErrors().add(error(new Store.Failure("INVALID_CROSS_REFERENCE_KEY", "no such profile: "
                        + component.getFullName(), "fullName")));
                results.add(result);
            }
        }
        return results;
    }

    @Override
    public List<DeleteResult> deleteMetadata(String type, List<String> fullNames, SessionHeader header,
        CallOptions options)
    {
        session(header);
        ArrayList<DeleteResult> results = new ArrayList<>();
        synchronized (store)
        {
            for (String name : fullNames)
            {
                DeleteResult result = new DeleteResult();
                result.setFullName(name);
                try
                {
                    if (type.equals("CustomObject"))
                        deleteObject(name);
                    else if (type.equals("CustomField"))
                        deleteField(name);
                    else
                        throw new Store.Failure("INVALID_TYPE", "cannot delete a " + type, null);
                    result.setSuccess(true);
                }
                catch (Store.Failure e)
                {
                    result.getErrors().add(error(e));
                }
                results.add(result);
            }
        }
        return results;
    }

    private void deleteObject(String name) throws Store.Failure
    {
        Store.Type object = store.type(name);
        if (object == null || !object.custom)
            throw new Store.Failure("INVALID_CROSS_REFERENCE_KEY", "no such custom object: " + name, "fullName");
        for (Store.Type other : store.types.values())
            for (Store.Field field : other.fields.values())
                if (other != object && object.name.equals(field.referenceTo))
                    throw new Store.Failure("FIELD_INTEGRITY_EXCEPTION", name + " is referenced by " + other.name + "."
                        + field.name, "fullName");
        // The object and its records are removed at once here, whereas the real API keeps a
        // deleted custom object recoverable for a time before erasing it.
        store.types.remove(object.name.toLowerCase());
        store.records.values().removeIf(rec -> rec.type == object);
    }

    private void deleteField(String name) throws Store.Failure
    {
        int dot = name.indexOf('.');
        Store.Type object = dot < 0 ? null : store.type(name.substring(0, dot));
        Store.Field field = object == null ? null : object.field(name.substring(dot + 1));
        if (field == null || !field.custom)
            throw new Store.Failure("INVALID_CROSS_REFERENCE_KEY", "no such custom field: " + name, "fullName");
        object.fields.remove(field.name.toLowerCase());
        for (Store.Rec rec : store.records.values())
            if (rec.type == object)
                rec.values.remove(field.name);
    }
}
