/*
 * Holds string constants that name storage tables, their columns and the translation keys for each
 * table's resource, and has no behaviour of its own. Each nested class covers one table with a
 * TABLE_RESOURCE_KEY, a TABLE_NAME and its column names, so callers write, for example,
 * DevicesTableConfig.STATUS to get "devices_status". The interface-level DSN, tDSN and RCT values
 * are each reused by several tables, so those column names repeat across tables while most other
 * columns carry a table prefix. Every value is a compile-time constant, so code that uses one
 * inlines the text and must be recompiled after a value changes.
 */
package com.talrovik.inviu.ag.service.iiot;

/**
 * Persistence constants defines table and column names for IIoT table.
 *
 */
public interface IoTDevicesMngToolTables
{

	/**
	 * Column name representing gateway serial number.
	 */
	public static final String GSN = "GSN";

	/**
	 * Column name representing device serial number.
	 */
	public static final String DSN = "DSN";

	/**
	 * Column name representing device record creation timestamp.
	 */
	public static final String RCT = "RCT";

	/**
	 * Prefixed column name representing device serial number.
	 */
	public static final String tDSN = "t" + DSN;

	/**
	 * Prefixed column name representing gateway serial number.
	 */
	public static final String tGSN = "t" + GSN;

	/**
	 * Devices table configuration class. Contains column, table names and resource translation keys.
	 *
	 */
	public static class DevicesTableConfig
	{
		/**
		 * Every TABLE_RESOURCE_KEY in this interface starts with "system_table_resource_", but
		 * what follows does not always match TABLE_NAME, so neither value can be built from the
		 * other. Always read the constant.
		 */
		public static final String TABLE_RESOURCE_KEY = "system_table_resource_iiotDevices";
		/**
		 * Table identifier used together with the column constants below. It differs from the
		 * resource key, which here ends in "iiotDevices" instead of "devices".
		 */
		public static final String TABLE_NAME = "devices";

		/**
		 * Resolves to "tDSN" because tDSN is "t" + DSN, folded at compile time. This is the
		 * serial-number column shared by the metaData, technicalData and errorEvents tables, and
		 * it differs from the plain "DSN" used by deviceInsights and command.
		 */
		public static final String OBROLIO_SERIALNUMBER = tDSN;
		/**
		 * The remaining columns use the "devices_" prefix, which keeps them distinct from the
		 * prefixed columns of the other tables here.
		 */
		public static final String STATUS = "devices_status";
		public static final String SOLUTION_PENDING_DATE = "devices_solutionPendingDate";
		public static final String FW_VERSION = "devices_fwVersion";
		public static final String COMPANY = "devices_company";
		public static final String COMMENTS = "devices_comments";
		public static final String AES_128_KEY = "devices_aes128Key";
		/**
		 * The same "configSolutionPending" and "configSolutionInstalled" suffixes recur in
		 * DevicesConfigUpdateTableConfig under the "deviceConfigUpdate_" prefix. The two pairs are
		 * different strings and are not interchangeable.
		 */
		public static final String SOLUTION_PENDING = "devices_configSolutionPending";
		public static final String SOLUTION_INSTALLED = "devices_configSolutionInstalled";
		public static final String CONFIG_UPDATE_STATUS = "devices_configUpdateStatus";
		public static final String PROCESSOR_ID = "devices_processorId";
		/**
		 * Pairs with SOLUTION_PENDING_DATE. Each of the two solution columns has its own date
		 * column in this table.
		 */
		public static final String SOLUTION_INSTALLED_DATE = "devices_solutionInstalledDate";
	}

	/**
	 * Table with AllMainUsers devices configuration.
	 *
	 */
	public static class AllMainUsersTableConfig
	{
		/**
		 * The class name, the resource key ending in "iiotCustomers" and the table name
		 * "customers" all differ. Lookups must use these constants, not a name derived from the
		 * class.
		 */
		public static final String TABLE_RESOURCE_KEY = "system_table_resource_iiotCustomers";
		public static final String TABLE_NAME = "customers";

		/**
		 * Every column of this table shares the "customers_mainUser" prefix, so a new column added
		 * here keeps the same pattern to stay consistent.
		 */
		public static final String ACTIVE = "customers_mainUserActive";
		public static final String COMPANY = "customers_mainUserCompany";
		public static final String DESCRIPTION = "customers_mainUserDescription";
		public static final String EMAIL = "customers_mainUserEmail";
		public static final String FIRST_NAME = "customers_mainUserFirstName";
		public static final String LAST_NAME = "customers_mainUserLastName";
		public static final String NFC = "customers_mainUserNfc";
		/**
		 * USER_ID is declared last, but field order has no effect on the values. Callers refer to
		 * each column by name.
		 */
		public static final String USER_ID = "customers_mainUserId";

	}

	/**
	 * Devices in-sights table configuration class. Contains column, table names and resource translation keys.
	 *
	 */
	public static class DevicesInsightsTableConfig
	{
		/**
		 * The resource key ends in "iiotDeviceInsights", while the table name is the shorter
		 * "deviceInsights".
		 */
		public static final String TABLE_RESOURCE_KEY = "system_table_resource_iiotDeviceInsights";
		public static final String TABLE_NAME = "deviceInsights";

		/**
		 * Resolves to the plain "DSN", not "tDSN" as in DevicesTableConfig. A query joining these
		 * two tables therefore names the serial-number column differently on each side.
		 */
		public static final String OBROLIO_SERIALNUMBER = DSN;
		/**
		 * Plain "GSN". Only this table uses the unprefixed gateway name, while technicalData uses
		 * tGSN, which resolves to "tGSN".
		 */
		public static final String OBROLIO_GATEWAY_SERIALNUMBER = GSN;
		public static final String LAST_STILLALIVE = "deviceInsights_lastStillAlive";
		public static final String ERROR = "deviceInsights_error";
		public static final String LAST_STILLALIVE_BATTERY = "deviceInsights_lastStillAliveBattery";
		public static final String PROTOCOL_VERSION_INBOUND = "deviceInsights_protocolVersionInbound";
		public static final String PROTOCOL_VERSION_OUTBOUND = "deviceInsights_protocolVersionOutbound";
		public static final String BLOCK_INFORMATION = "deviceInsights_blockInformation";
		public static final String ANCILLARY = "deviceInsights_ancillary";
		public static final String COMMENTS = "deviceInsights_comments";
		public static final String COMPANY = "deviceInsights_company";
		/**
		 * Resolves to "deviceInsights_TNO" with an upper-case suffix, while CommandTableConfig.TNO
		 * is "command_tno" in lower case. Reference the constant rather than retyping the text.
		 */
		public static final String TNO = "deviceInsights_TNO";
	}

	/**
	 * Devices firmware table configuration class. Contains column, table names and resource translation keys.
	 *
	 */
	public static class FirmwareTableConfig
	{
		public static final String TABLE_RESOURCE_KEY = "system_table_resource_iiotFirmware";
		public static final String TABLE_NAME = "firmware";

		/**
		 * Columns use the "firmware_" prefix with underscores inside the suffix, such as
		 * "firmware_time_of_release", unlike the camel-case suffixes of most other tables.
		 */
		public static final String CODENAME = "firmware_codename";
		public static final String TIME_OF_RELEASE = "firmware_time_of_release";
		/**
		 * "firmware_type" is a different string from FirmwareTypesTableConfig.TYPE
		 * ("firmwareTypes_firmware_type"), even though both field names are TYPE.
		 */
		public static final String TYPE = "firmware_type";
		public static final String RELEASE_NOTE = "firmware_release_note";
		public static final String CFG_FILE_SCHEMA = "firmware_cfg_file_schema";
		public static final String BINARY = "firmware_binary";
		public static final String COMMENTS = "firmware_comments";
	}

	/**
	 * Devices firmware types table configuration class. Contains column, table names and resource translation keys.
	 *
	 */
	public static class FirmwareTypesTableConfig
	{
		public static final String TABLE_RESOURCE_KEY = "system_table_resource_iiotFirmwareTypes";
		/**
		 * The "firmwareTypes_" prefix differs from "firmware_" because of the extra "Types", so
		 * columns of the two tables never share a name.
		 */
		public static final String TABLE_NAME = "firmwareTypes";

		public static final String DESCRIPTION = "firmwareTypes_description";
		public static final String TYPE = "firmwareTypes_firmware_type";
		public static final String COMMENTS = "firmwareTypes_comments";
	}

	/**
	 * Devices configuration schema table configuration class. Contains column, table names and resource translation
	 * keys.
	 *
	 */
	public static class ConfigurationSchemaTableConfig
	{
		/**
		 * Has the same RESOURCES_SCHEMA, TRANSLATION_KEYS, EXCEL_DOCUMENT and EXCEL_DOCUMENT_NAME
		 * members as JSRuleBookSchemaTableConfig. Here VERSION fills the place that RULE_BOOK has
		 * there.
		 */
		public static final String TABLE_RESOURCE_KEY = "system_table_resource_iiotDevice_configurationSchema";
		public static final String TABLE_NAME = "configurationSchema";

		/**
		 * This column keys the schema by version.
		 * ConfigurationSchemaPropertyGroupTableConfig.VERSION is a separate column,
		 * "configurationSchemaPropertyGroup_version".
		 */
		public static final String VERSION = "configurationSchema_version";
		public static final String RESOURCES_SCHEMA = "configurationSchema_resourcesSchema";
		public static final String UPLOAD_TIME = "configurationSchema_uploadTime";
		public static final String TRANSLATION_KEYS = "configurationSchema_translationKeys";
		public static final String EXCEL_DOCUMENT = "configurationSchema_excelDocument";
		/**
		 * Pairs with EXCEL_DOCUMENT. One column holds the document and this one holds its name.
		 */
		public static final String EXCEL_DOCUMENT_NAME = "configurationSchema_excelDocumentName";
	}

	/**
	 * Devices configuration schema property groups table configuration class. Contains column, table names and resource
	 * translation keys.
	 *
	 */
	public static class ConfigurationSchemaPropertyGroupTableConfig
	{
		/**
		 * Mirrors JSRuleBookSchemaPropertyGroupTableConfig member for member, except that VERSION
		 * here stands where RULE_BOOK stands there. Every value uses its own table prefix.
		 */
		public static final String TABLE_RESOURCE_KEY = "system_table_resource_iiotDevice_configurationSchemaPropertyGroup";
		public static final String TABLE_NAME = "configurationSchemaPropertyGroup";

		public static final String JSON_SCHEMA = "configurationSchemaPropertyGroup_jsonSchema";
		public static final String JSON_RESOURCE_DOCUMENT = "configurationSchemaPropertyGroup_jsonResourceDocument";
		public static final String GROUP_NAME = "configurationSchemaPropertyGroup_groupName";
		public static final String TYPE = "configurationSchemaPropertyGroup_type";
		public static final String VERSION = "configurationSchemaPropertyGroup_version";
		/**
		 * The field name DEFAULT_CONFIGURATION maps to a column ending in "defaultJsonConfig", so
		 * the field name and the column text differ.
		 */
		public static final String DEFAULT_CONFIGURATION = "configurationSchemaPropertyGroup_defaultJsonConfig";
		/**
		 * Permissions are stored per property group, in a column of this table.
		 */
		public static final String PERMISSIONS = "configurationSchemaPropertyGroup_permissions";
	}

	/**
	 * Deprecated use case table configuration class. Contains column, table names and resource translation keys.
	 */
	@Deprecated
	public static class UseCaseTableConfig
	{
		public static final String TABLE_RESOURCE_KEY = "system_table_resource_iiotUseCase";
		public static final String TABLE_NAME = "useCase";

		/**
		 * Resolves to "useCase_useCase", the table prefix followed by a suffix of the same word.
		 */
		public static final String USECASE = "useCase_useCase";
		public static final String COMMENTS = "useCase_comments";
	}

	/**
	 * Deprecated configuration files table configuration class.
	 */
	@Deprecated
	public static class ConfigurationFilesTableConfig
	{
		/**
		 * Deprecated like UseCaseTableConfig. Its USE_CASE column, "configurationFiles_useCase",
		 * is a plain string and is not tied to that table by anything in this code.
		 */
		public static final String TABLE_RESOURCE_KEY = "system_table_resource_iiotConfigurationFiles";
		public static final String TABLE_NAME = "configurationFiles";

		public static final String TARGET_HARDWARE = "configurationFiles_targetHardware";
		public static final String CUSTOMER = "configurationFiles_customer";
		public static final String HASH = "configurationFiles_hash";
		public static final String CONFIGURATION_FILE = "configurationFiles_configurationFile";
		public static final String USE_CASE = "configurationFiles_useCase";
		public static final String COMMENTS = "configurationFiles_comments";
		/**
		 * Pairs with CONFIGURATION_FILE, so the file and its name are stored in separate columns.
		 */
		public static final String CONFIGURATION_FILENAME = "configurationFiles_configurationFileName";
	}

	/**
	 * Names the commandType table. Its field names carry a COMMAND_ prefix, while the column
	 * values use the "commandType_" table prefix.
	 */
	public static class CommandTypeTableConfig
	{
		public static final String TABLE_RESOURCE_KEY = "system_table_resource_iiotCommandType";
		public static final String TABLE_NAME = "commandType";

		/**
		 * Resolves to "commandType_index". Only the column name says what the column holds.
		 */
		public static final String COMMAND_INDEX = "commandType_index";
		public static final String COMMAND_NAME = "commandType_name";
		public static final String COMMAND_DESCRIPTION = "commandType_description";
		public static final String COMMAND_DATA_TYPE = "commandType_dataType";
		/**
		 * The column name itself carries the unit, "defaultTimeoutSeconds", while the field name
		 * omits it. CommandTableConfig.TIMEOUT is a separate column.
		 */
		public static final String COMMAND_DEFAULT_TIMEOUT = "commandType_defaultTimeoutSeconds";
		public static final String COMMAND_STATUS = "commandType_status";
	}

	/**
	 * Names the command table. Its serial-number column is the shared plain DSN, and every other
	 * column uses the "command_" prefix.
	 */
	public static class CommandTableConfig
	{
		public static final String TABLE_RESOURCE_KEY = "system_table_resource_iiotCommand";
		public static final String TABLE_NAME = "command";

		/**
		 * Plain "DSN", the same text as the deviceInsights, testResults, mimeData,
		 * hardwareInformation and deviceConfigUpdate serial-number columns.
		 */
		public static final String OBROLIO_SERIALNUMBER = DSN;
		/**
		 * "command_type" is a different string from any column of the commandType table; the two
		 * are linked only by whatever code reads both.
		 */
		public static final String COMMAND_TYPE = "command_type";
		public static final String COMMAND_EXTERNAL_ID = "command_externalId";
		public static final String COMMAND_SOURCE = "command_source";
		public static final String COMMAND = "command_command";
		/**
		 * Two timestamp columns: this one and STATUS_CHANGE_TIMESTAMP ("command_status_change").
		 * The field names end in TIMESTAMP but the column texts do not.
		 */
		public static final String CREATION_TIMESTAMP = "command_creation";
		public static final String STATUS = "command_status";
		public static final String ERROR_CODE = "command_error_code";
		public static final String STATUS_CHANGE_TIMESTAMP = "command_status_change";
		/**
		 * The field name and the column text differ in wording ("HexEncodedBites"). Copy the
		 * constant, never the field name, when building a query.
		 */
		public static final String OUTBOUND_COMMAND_MESSAGE_HEX_BYTES = "command_outboundCommandMessageHexEncodedBites";
		public static final String TNO = "command_tno";
		public static final String RESPONSE = "command_response";
		public static final String COMMENTS = "command_comments";
		public static final String TIMEOUT = "command_timeout";
	}

	/**
	 * Devices error data meta-data table configuration class. Contains column, table names and resource translation
	 * keys.
	 *
	 */
	public static class DevicesErrorDataConfig
	{
		/**
		 * Despite the class name, this names the "metaData" table, and its key ends in
		 * "iiotDevice_metaData". The similarly named DevicesMetadataConfig names a different
		 * table.
		 */
		public static final String TABLE_RESOURCE_KEY = "system_table_resource_iiotDevice_metaData";
		public static final String TABLE_NAME = "metaData";

		/**
		 * Resolves to "tDSN", like DevicesTableConfig, not the plain DSN.
		 */
		public static final String OBROLIO_SERIALNUMBER = tDSN;
		/**
		 * Two times per row: "metaData_insertTs" and "metaData_deviceTs". This matches the
		 * insertTs/deviceTs pair in DevicesMetadataConfig, but under a different prefix.
		 */
		public static final String TIMESTAMP = "metaData_insertTs";
		public static final String DEVICE_TIMESTAMP = "metaData_deviceTs";
		/**
		 * A key column and a value column, so each row stores one named entry for a serial number.
		 */
		public static final String DATA_KEY = "metaData_key";
		public static final String DATA_VALUE = "metaData_value";
	}

	/**
	 * Names the "technicalData" table. Its key, "system_table_resource_device_technicalData",
	 * lacks the "iiot" segment that most keys here carry.
	 */
	public static class DevicesMetadataConfig
	{
		public static final String TABLE_RESOURCE_KEY = "system_table_resource_device_technicalData";
		public static final String TABLE_NAME = "technicalData";


		/**
		 * Both serial numbers use the "t" forms: "tDSN" and "tGSN". This is the only table that
		 * uses tGSN.
		 */
		public static final String OBROLIO_SERIALNUMBER = tDSN;
		public static final String OBROLIO_GATEWAY_SERIALNUMBER = tGSN;
		public static final String PAYLOAD_INSERT_TS = "technicalData_insertTs";
		public static final String DEVICE_DATA_TIMESTAMP = "technicalData_deviceTs";
		/**
		 * Resolves to "RCT", the unprefixed shared name. MimeDataConfig.TECH_DATA_RCT,
		 * HardwareInformationTableConfig.RECORD_CREATION_TIMESTAMP and
		 * ErrorEventsTableConfig.TIMESTAMP hold the same text.
		 */
		public static final String DATA_RTC = RCT;
		/**
		 * Three clocks sit side by side in this table: the server insert time, the device time and
		 * this gateway time, plus RCT and DELTA_INSERT_TS.
		 */
		public static final String GATEWAY_DATA_TIMESTAMP = "technicalData_gatewayTs";
		public static final String GNSS_GPS = "technicalData_gnssGps";
		/**
		 * PAYLOAD and PAYLOAD_EXPANDED are separate columns. The second value ends in "_expanded",
		 * without "payload".
		 */
		public static final String PAYLOAD = "technicalData_payload";
		public static final String PAYLOAD_EXPANDED = "technicalData_expanded";
		/**
		 * "technicalData_binaryRecordId" has the same suffix as
		 * MimeDataConfig.TECH_DATA_RECORD_BINARY_ID ("mimeData_binaryRecordId"), but the two are
		 * distinct column names.
		 */
		public static final String BINARY_RECORD_ID = "technicalData_binaryRecordId";
		public static final String DELTA_INSERT_TS = "technicalData_deltaInsertTs";
		public static final String HEX_BYTES = "technicalData_hexEncodedBytes";
		public static final String INVALID_DATA = "technicalData_invalidData";
	}

	/**
	 * Devices manufacturer table configuration class. Contains column, table names and resource translation keys.
	 *
	 */

	public static class ManufacturerTableConfig
	{
		public static final String TABLE_RESOURCE_KEY = "system_table_resource_iiotDeviceManufacturer";
		/**
		 * The "manufacturer_" prefix repeats in MANUFACTURER, giving "manufacturer_manufacturer".
		 */
		public static final String TABLE_NAME = "manufacturer";

		public static final String COUNTRY = "manufacturer_country";
		public static final String MANUFACTURER = "manufacturer_manufacturer";
		public static final String CONTACT_DETAILS = "manufacturer_contactDetails";
		public static final String COMMENTS = "manufacturer_comments";
	}

	/**
	 * Devices model table configuration class. Contains column, table names and resource translation keys.
	 *
	 */
	public static class ModelTableConfig
	{
		public static final String TABLE_RESOURCE_KEY = "system_table_resource_iiotModel";
		public static final String TABLE_NAME = "model";

		public static final String PCB_DESCRIPTION = "model_pcbDescription";
		/**
		 * "model_typeAndRev" shares the "typeAndRev" suffix with the PCB_TYPE_AND_REV columns of
		 * ordersOfCustomers and massProductionTemplates. Each table prefix keeps them distinct.
		 */
		public static final String TYPE_AND_REV = "model_typeAndRev";
		/**
		 * Each model row carries its own compatible-firmware column.
		 */
		public static final String COMPATIBLE_FIRMWARE = "model_compatibleFirmware";
		public static final String COMMENTS = "model_comments";

	}

	/**
	 * Devices order table configuration class. Contains column, table names and resource translation keys.
	 *
	 */
	public static class OrdersOfCustomersConfig
	{
		public static final String TABLE_RESOURCE_KEY = "system_table_resource_iiotOrdersOfCustomers";
		/**
		 * Columns use the "ordersOfCustomers_" prefix. Both the ones above and below the blank
		 * line follow it.
		 */
		public static final String TABLE_NAME = "ordersOfCustomers";

		public static final String ORDER_NUMBER = "ordersOfCustomers_orderNumber";
		public static final String PCB_TYPE_AND_REV = "ordersOfCustomers_pcbTypeAndRev";
		/**
		 * BOARD_QUANTITY and PeripheralsTableConfig.QUANTITY are unrelated columns whose names
		 * share a word.
		 */
		public static final String BOARD_QUANTITY = "ordersOfCustomers_boardQuantity";
		public static final String CUSTOMER_NAME = "ordersOfCustomers_customerName";
		public static final String TESTER = "ordersOfCustomers_tester";
		public static final String DOCUMENTS = "ordersOfCustomers_documents";
		public static final String COMMENTS = "ordersOfCustomers_comments";
		public static final String IIOT_TICKET_NO = "ordersOfCustomers_iiotTicketNo";

		public static final String REQUIRED_PERIPHERALS = "ordersOfCustomers_requiredPeripherals";
		public static final String SALES_REP = "ordersOfCustomers_salesRep";
		/**
		 * The same "crmCustomerNo" suffix appears in
		 * LifeCycleOfAllDevicesDeliveredToCustomersTableConfig.CRM_CUSTOMER_NO under that table's
		 * prefix.
		 */
		public static final String CRM_CUSTOMER_NO = "ordersOfCustomers_crmCustomerNo";
	}

	/**
	 * Devices peripherals table configuration class. Contains column, table names and resource translation keys.
	 *
	 */
	public static class PeripheralsTableConfig
	{
		public static final String TABLE_RESOURCE_KEY = "system_table_resource_iiotDevicePeripherals";
		public static final String TABLE_NAME = "peripherals";

		/**
		 * Both ID and description columns carry "peripheral" twice, once in the prefix and once in
		 * the suffix, such as "peripherals_peripheralId".
		 */
		public static final String PERIPHERAL_ID = "peripherals_peripheralId";
		public static final String PERIPHERAL_DESCRIPTION = "peripherals_peripheralDescription";
		public static final String QUANTITY = "peripherals_quantity";
		public static final String COMMENTS = "peripherals_comments";
	}

	/**
	 * Devices hardware information table configuration class. Contains column, table names and resource translation
	 * keys.
	 */
	@Deprecated
	public static class HardwareInformationTableConfig
	{
		/**
		 * Deprecated, so uses outside the class trigger compiler warnings. Both of its columns
		 * come from interface-level constants, not table-prefixed text.
		 */
		public static final String TABLE_RESOURCE_KEY = "system_table_resource_iiotHardwareInformation";
		public static final String TABLE_NAME = "hardwareInformation";

		public static final String OBROLIO_SERIALNUMBER = DSN;
		/**
		 * Resolves to "RCT", the same text as DevicesMetadataConfig.DATA_RTC.
		 */
		public static final String RECORD_CREATION_TIMESTAMP = RCT;
	}

	/**
	 * Device test results table configuration class. Contains column, table names and resource translation keys.
	 *
	 */
	public static class DeviceTestResultsTableConfig
	{
		public static final String TABLE_RESOURCE_KEY = "system_table_resource_iiotTestResults";
		public static final String TABLE_NAME = "testResults";

		/**
		 * Plain "DSN". The remaining columns use the "testResults_" prefix.
		 */
		public static final String OBROLIO_SERIALNUMBER = DSN;
		public static final String IMEI = "testResults_imei";
		public static final String ICCID = "testResults_iccid";
		public static final String EID = "testResults_eid";
		public static final String SIM_PROVIDER_NAME = "testResults_simProviderName";
		public static final String DEVICE_ID = "testResults_deviceId";
		/**
		 * Two timestamps, "serverTimeStamp" and "jigTimeStamp", spelled with a capital S, unlike
		 * the "Ts" suffix used in other tables.
		 */
		public static final String SERVER_TIME_STAMP = "testResults_serverTimeStamp";
		public static final String JIG_TIME_STAMP = "testResults_jigTimeStamp";
		public static final String PCB_TYPE = "testResults_pcbType";
		/**
		 * "testResults_massProdBatch" is a column of this table only. It is not the
		 * massProductionBatches column text.
		 */
		public static final String MASS_PROD_BATCH = "testResults_massProdBatch";
		public static final String SOURCE = "testResults_source";
		public static final String BINARY = "testResults_binary";
	}

	/**
	 * Device mime data table configuration class. Contains column, table names and resource translation keys.
	 *
	 */
	public static class MimeDataConfig
	{
		public static final String TABLE_RESOURCE_KEY = "system_table_resource_iiotDevice_mimeData";
		public static final String TABLE_NAME = "mimeData";

		/**
		 * Plain "DSN". The next constant is written as the literal "RCT", not as a reference to
		 * the interface constant.
		 */
		public static final String OBROLIO_SERIALNUMBER = DSN;
		/**
		 * Holds the same text as RCT but is a separate literal, so changing RCT would leave this
		 * value at "RCT" and the two would no longer match.
		 */
		public static final String TECH_DATA_RCT = "RCT";
		/**
		 * The field name says TECH_DATA, but the column is "mimeData_binaryRecordId", a column of
		 * this table.
		 */
		public static final String TECH_DATA_RECORD_BINARY_ID = "mimeData_binaryRecordId";
		public static final String MIME_RESERVED = "mimeData_mimeReserved";
		public static final String MIME_DATA_TYPE = "mimeData_mimeDataType";
		/**
		 * The column name records the unit, bytes, that the size is given in.
		 */
		public static final String MIME_DATA_SIZE_BYTES = "mimeData_mimeDataSizeBytes";
		public static final String MIME_DATA = "mimeData_mimeData";
	}

	/**
	 * Devices error codes table configuration class. Contains column, table names and resource translation keys.
	 */
	@Deprecated
	public static class ErrorCodesTableConfig
	{
		/**
		 * The key ends in "error_codes", without the "iiot" segment, while the table is
		 * "errorCodes".
		 */
		public static final String TABLE_RESOURCE_KEY = "system_table_resource_error_codes";
		public static final String TABLE_NAME = "errorCodes";

		public static final String CODE = "errorCodes_code";
		public static final String DESCRIPTION = "errorCodes_errorDescription";
		public static final String LED_BLINKING_PATTERN = "errorCodes_ledBlinkingPattern";
		public static final String DETAILS_TEMPLATE = "errorCodes_detailsTemplate";
		public static final String HINTS_FOR_ERROR_HANDLING = "errorCodes_hintsForErrorHandling";
		/**
		 * Resolves to "errorCodes_group". The group names live in ErrorCodeGroupTableConfig, as
		 * "errorCodeGroup_group".
		 */
		public static final String GROUP = "errorCodes_group";
		public static final String COMMENTS = "errorCodes_comments";
	}

	/**
	 * Devices error group table configuration class. Contains column, table names and resource translation keys.
	 *
	 */
	@Deprecated
	public static class ErrorCodeGroupTableConfig
	{
		public static final String TABLE_RESOURCE_KEY = "system_table_resource_iiotErrorCodeGroup";
		public static final String TABLE_NAME = "errorCodeGroup";

		/**
		 * "errorCodeGroup_group" repeats "group" in both the prefix and the suffix.
		 */
		public static final String ERROR_CODE_GROUP = "errorCodeGroup_group";
		public static final String COMMENTS = "errorCodeGroup_comments";
	}

	/**
	 * Devices error events table configuration class. Contains column, table names and resource translation keys.
	 */
	@Deprecated
	public static class ErrorEventsTableConfig
	{
		public static final String TABLE_RESOURCE_KEY = "system_table_resource_error_events";
		/**
		 * The key ends in "error_events", without "iiot", while the table is "errorEvents".
		 */
		public static final String TABLE_NAME = "errorEvents";

		/**
		 * Resolves to "tDSN". TIMESTAMP on the next line resolves to "RCT".
		 */
		public static final String OBROLIO_SERIALNUMBER = tDSN;
		public static final String TIMESTAMP = RCT;
		/**
		 * Columns here use the short "ev_" prefix, not the table name. Values such as "ev_cf" and
		 * "ev_cfc" are the literal column names.
		 */
		public static final String ERROR_GROUP = "ev_group";
		public static final String ERROR_CODE = "ev_code";
		public static final String ERROR_DESCRIPTION = "ev_desc";
		public static final String CONFIGURATION_FILE_VERSION = "ev_cfv";
		public static final String CONFIGURATION_FILE = "ev_cf";
		/**
		 * "ev_cfc" differs from CONFIGURATION_FILE's "ev_cf" by one trailing letter. Use the
		 * constants to avoid mixing them up.
		 */
		public static final String CONFIGURATION_FILE_CRC32 = "ev_cfc";
		public static final String ERROR_FILLED_ERROR_DETAILS_TEMPLATE = "ev_FEDT";
		public static final String ERROR_DETAILS = "ev_dt";
		public static final String COMMENTS = "ev_com";
	}

	/**
	 * Names the jsRule table. Its RULE_BOOK column, "jsRule_ruleBook", is separate from the
	 * RULE_BOOK columns of the two jsRuleBook tables.
	 */
	public static class JSRuleTableConfig
	{
		public static final String TABLE_RESOURCE_KEY = "system_table_resource_iiotDevice_jsRule";
		public static final String TABLE_NAME = "jsRule";

		public static final String RULE_BOOK = "jsRule_ruleBook";
		public static final String RULE_NAME = "jsRule_ruleName";
		public static final String DESCRIPTION = "jsRule_description";
		public static final String STATUS = "jsRule_status";
	}

	/**
	 * Matches ConfigurationSchemaPropertyGroupTableConfig member for member, with RULE_BOOK
	 * standing where VERSION stands there.
	 */
	public static class JSRuleBookSchemaPropertyGroupTableConfig
	{
		public static final String TABLE_RESOURCE_KEY = "system_table_resource_iiotDevice_jsRuleBookSchemaPropertyGroup";
		public static final String TABLE_NAME = "jsRuleBookSchemaPropertyGroup";

		public static final String JSON_SCHEMA = "jsRuleBookSchemaPropertyGroup_jsonSchema";
		public static final String JSON_RESOURCE_DOCUMENT = "jsRuleBookSchemaPropertyGroup_jsonResourceDocument";
		public static final String GROUP_NAME = "jsRuleBookSchemaPropertyGroup_groupName";
		public static final String TYPE = "jsRuleBookSchemaPropertyGroup_type";
		public static final String RULE_BOOK = "jsRuleBookSchemaPropertyGroup_ruleBook";
		public static final String DEFAULT_CONFIGURATION = "jsRuleBookSchemaPropertyGroup_defaultJsonConfig";
		public static final String PERMISSIONS = "jsRuleBookSchemaPropertyGroup_permissions";
	}

	/**
	 * Matches ConfigurationSchemaTableConfig, with RULE_BOOK standing where VERSION stands there.
	 */
	public static class JSRuleBookSchemaTableConfig
	{
		public static final String TABLE_RESOURCE_KEY = "system_table_resource_iiotDevice_jsRuleBookSchema";
		public static final String TABLE_NAME = "jsRuleBookSchema";

		public static final String RESOURCES_SCHEMA = "jsRuleBookSchema_resourcesSchema";
		public static final String RULE_BOOK = "jsRuleBookSchema_ruleBook";
		public static final String TRANSLATION_KEYS = "jsRuleBookSchema_translationKeys";
		public static final String EXCEL_DOCUMENT = "jsRuleBookSchema_excelDocument";
		public static final String EXCEL_DOCUMENT_NAME = "jsRuleBookSchema_excelDocumentName";
	}

	/**
	 * The key ends in "jsRulePropertyGroup", but the table is "jsRuleSchemaPropertyGroup", with
	 * "Schema" in it.
	 */
	public static class JSRulePropertyGroupTableConfig
	{
		public static final String TABLE_RESOURCE_KEY = "system_table_resource_iiotDevice_jsRulePropertyGroup";
		public static final String TABLE_NAME = "jsRuleSchemaPropertyGroup";

		/**
		 * The MODEL_VERSION_* field names resolve to short suffixes: "_schema", "_group" and
		 * "_inclusion". SolutionPropertyGroupTableConfig uses the same field names under its own
		 * prefix.
		 */
		public static final String MODEL_VERSION_CONFIGURATION_SCHEMA = "jsRuleSchemaPropertyGroup_schema";
		public static final String MODEL_VERSION_CONFIGURATION_SCHEMA_PROPERTY_GROUP = "jsRuleSchemaPropertyGroup_group";
		public static final String MODEL_VERSION_PROPERTY_GROUP_INCLUSION = "jsRuleSchemaPropertyGroup_inclusion";
		public static final String JSON_CONFIG = "jsRuleSchemaPropertyGroup_jsonConfig";
	}

	/**
	 * The key ends in "solutionPropertyGroup", while the table is "solutionSchemaPropertyGroup",
	 * as in JSRulePropertyGroupTableConfig.
	 */
	public static class SolutionPropertyGroupTableConfig
	{
		public static final String TABLE_RESOURCE_KEY = "system_table_resource_iiotDevice_solutionPropertyGroup";
		public static final String TABLE_NAME = "solutionSchemaPropertyGroup";

		/**
		 * Same field names and suffixes as JSRulePropertyGroupTableConfig. Only the
		 * "solutionSchemaPropertyGroup_" prefix differs.
		 */
		public static final String MODEL_VERSION_CONFIGURATION_SCHEMA = "solutionSchemaPropertyGroup_schema";
		public static final String MODEL_VERSION_CONFIGURATION_SCHEMA_PROPERTY_GROUP = "solutionSchemaPropertyGroup_group";
		public static final String MODEL_VERSION_PROPERTY_GROUP_INCLUSION = "solutionSchemaPropertyGroup_inclusion";
		public static final String JSON_CONFIG = "solutionSchemaPropertyGroup_jsonConfig";
	}

	/**
	 * Names the solution table. Several of its field names differ from the column text they hold,
	 * such as SCHEMA_VERSION and PUBLICATION_DATE.
	 */
	public static class SolutionTableConfig
	{
		public static final String TABLE_RESOURCE_KEY = "system_table_resource_iiotDevice_solution";
		public static final String TABLE_NAME = "solution";

		public static final String SOLUTION_NAME = "solution_solutionName";
		public static final String DESCRIPTION = "solution_description";
		public static final String SOLUTION_TYPE = "solution_solutionType";
		/**
		 * "solution_jsRule" is a column of this table. The jsRule table's own columns use the
		 * "jsRule_" prefix.
		 */
		public static final String JS_RULE = "solution_jsRule";
		public static final String MB_PCB_TYPE = "solution_mbPcbType";
		public static final String MB_FIRMWARE = "solution_mbFirmware";
		public static final String ORDER_NUMBER = "solution_orderNumber";
		public static final String CONFIGURATION = "solution_configuration";
		public static final String PERIPHERALS = "solution_peripherals";
		public static final String REPLACED_BY = "solution_replacedBy";
		public static final String PUBLISHED_BY = "solution_publishedBy";
		public static final String LAST_AUTHOR = "solution_lastAuthor";
		public static final String COMMENTS = "solution_comments";
		public static final String SOLUTION_STATUS = "solution_solutionStatus";
		public static final String PUBLICATION_STATUS = "solution_publicationStatus";
		public static final String SOLUTION_ID = "solution_solutionId";
		/**
		 * SCHEMA_VERSION resolves to "solution_version", without the word "schema".
		 */
		public static final String SCHEMA_VERSION = "solution_version";
		/**
		 * PUBLICATION_DATE resolves to "solution_publicationTs". The column name ends in Ts, while
		 * the field name says DATE.
		 */
		public static final String PUBLICATION_DATE = "solution_publicationTs";
	}

	/**
	 * One row per publication links the solution to its configuration and to the main-board and
	 * ext1 firmware.
	 */
	public static class SolutionPublicationTableConfig
	{
		public static final String TABLE_RESOURCE_KEY = "system_table_resource_iiotDevice_solutionPublication";
		public static final String TABLE_NAME = "solutionPublication";

		public static final String SOLUTION = "solutionPublication_solution";
		public static final String CONFIGURATION = "solutionPublication_configuration";
		public static final String MB_FIRMWARE = "solutionPublication_mbFirmware";
		/**
		 * Columns for two firmware images sit side by side: "mbFirmware" and "ext1Firmware".
		 */
		public static final String EXT1_FIRMWARE = "solutionPublication_ext1Firmware";
		public static final String METADATA = "solutionPublication_metadata";
	}

	public static class SolutionTypesTableConfig
	{
		public static final String TABLE_RESOURCE_KEY = "system_table_resource_iiotSolutionTypes";
		/**
		 * SOLUTION_TYPE here is "solutionTypes_solutionType", distinct from
		 * SolutionTableConfig.SOLUTION_TYPE ("solution_solutionType").
		 */
		public static final String TABLE_NAME = "solutionTypes";

		public static final String SOLUTION_TYPE = "solutionTypes_solutionType";
		public static final String SOLUTION_TYPE_DESCRIPTION = "solutionTypes_solutionTypeDescription";
		public static final String COMMENTS = "solutionTypes_comments";
	}

	public static class MassProductionTemplatesConfig
	{
		public static final String TABLE_RESOURCE_KEY = "system_table_resource_iiotMassProductionTemplates";
		/**
		 * Columns use the "massProductionTemplates_" prefix.
		 */
		public static final String TABLE_NAME = "massProductionTemplates";

		public static final String PCB_TYPE_AND_REV = "massProductionTemplates_pcbTypeAndRev";
		public static final String PRODUCTION_FILES = "massProductionTemplates_productionFiles";
		public static final String FACTORY_DEFAULT_FIRMWARE_FOR_QA = "massProductionTemplates_factoryDefaultFirmwareForQa";
		public static final String BOM_FILE = "massProductionTemplates_bomFile";
		public static final String PIC_AND_PLACE_FILE = "massProductionTemplates_picAndPlaceFile";
		public static final String PCB_DESCRIPTION_TEXT_FILE = "massProductionTemplates_pcbDescriptionTextFile";
		public static final String TEST_JIG_TYPE = "massProductionTemplates_testJigType";
		public static final String OTA_UPDATE_FIRMWARE = "massProductionTemplates_otaUpdateFirmware";
		public static final String INSTRUCTIONS_FOR_PRODUCER = "massProductionTemplates_instructionsForProducer";
		public static final String COMMENTS = "massProductionTemplates_comments";

		/**
		 * Declared after a blank line. Its value,
		 * "massProductionTemplates_massProductionTemplate", is distinct from
		 * MassProductionBatchesConfig.MASS_PRODUCTION_TEMPLATE.
		 */
		public static final String MASS_PRODUCTION_TEMPLATE = "massProductionTemplates_massProductionTemplate";
	}

	public static class TestJigTypesConfig
	{
		/**
		 * TEST_JIG_TYPE here is "testJigTypes_testJigType". The templates and batches tables hold
		 * their own test-jig-type columns with different prefixes.
		 */
		public static final String TABLE_RESOURCE_KEY = "system_table_resource_iiotTestJigTypes";
		public static final String TABLE_NAME = "testJigTypes";

		public static final String TEST_JIG_TYPE = "testJigTypes_testJigType";
		/**
		 * LATEST_FIRMWARE_URL resolves to "testJigTypes_latestFirmwareImageFileUrl", which is
		 * longer than the field name.
		 */
		public static final String LATEST_FIRMWARE_URL = "testJigTypes_latestFirmwareImageFileUrl";
		public static final String COMMENTS = "testJigTypes_comments";
	}

	public static class MassProductionBatchesConfig
	{
		public static final String TABLE_RESOURCE_KEY = "system_table_resource_iiotMassProductionBatches";
		public static final String TABLE_NAME = "massProductionBatches";

		/**
		 * The field name is spelled MASS_PRODUCTION_BATCHE, and its value is
		 * "massProductionBatches_massProductionBatch".
		 */
		public static final String MASS_PRODUCTION_BATCHE = "massProductionBatches_massProductionBatch";
		public static final String MASS_PRODUCTION_TEMPLATE = "massProductionBatches_massProductionTemplate";
		public static final String ORDER_DATE = "massProductionBatches_orderDate";
		public static final String MANUFACTURED_PRODUCTS_DELIVERY_DATE = "massProductionBatches_manufacturedProductsDeliveryDate";
		public static final String QUANTITY = "massProductionBatches_quantity";
		public static final String MANUFACTURER = "massProductionBatches_manufacturer";
		public static final String TEST_JIG_DELIVERY_DATE = "massProductionBatches_testJigDeliveryDate";
		public static final String TEST_JIG_FIRMWARE_IMAGE_FILE = "massProductionBatches_testJigFirmwareImageFile";
		/**
		 * A count column, "noOfFailedPcbs", in the batch row.
		 */
		public static final String NO_OF_FAILED_PCBS = "massProductionBatches_noOfFailedPcbs";
		public static final String TEST_JIG_TYPE = "massProductionBatches_testJigType";
		public static final String COMMENTS = "massProductionBatches_comments";
	}

	/**
	 * Names the longest table, "lifeCycleOfAllDevicesDeliveredToCustomers". Its key is the shorter
	 * "iiotDevicesLifeCycle".
	 */
	public static class LifeCycleOfAllDevicesDeliveredToCustomersTableConfig
	{
		public static final String TABLE_RESOURCE_KEY = "system_table_resource_iiotDevicesLifeCycle";
		public static final String TABLE_NAME = "lifeCycleOfAllDevicesDeliveredToCustomers";

		public static final String REPAIR_MEASURES = "lifeCycleOfAllDevicesDeliveredToCustomers_repairMeasures";
		public static final String HARDWARE_TEST_REQUIRED = "lifeCycleOfAllDevicesDeliveredToCustomers_hardwareTestRequired";
		public static final String SOFTWARE_TEST_REQUIRED = "lifeCycleOfAllDevicesDeliveredToCustomers_softwareTestRequired";
		public static final String FORENSIC_FILES = "lifeCycleOfAllDevicesDeliveredToCustomers_forensicFiles";
		/**
		 * "lifeCycleOfAllDevicesDeliveredToCustomers_solutionId" shares the "solutionId" suffix
		 * with SolutionTableConfig.SOLUTION_ID.
		 */
		public static final String SOLUTION_ID = "lifeCycleOfAllDevicesDeliveredToCustomers_solutionId";
		public static final String DELIVERY_DATE = "lifeCycleOfAllDevicesDeliveredToCustomers_deliveryDate";
		public static final String EVENT = "lifeCycleOfAllDevicesDeliveredToCustomers_event";
		public static final String TALROVIK_USER_ACC = "lifeCycleOfAllDevicesDeliveredToCustomers_talrovikUserAcc";
		public static final String WHERE_IS_IT = "lifeCycleOfAllDevicesDeliveredToCustomers_whereIsIt";
		public static final String DATE_OF_EVENT = "lifeCycleOfAllDevicesDeliveredToCustomers_dateOfEvent";
		public static final String CRM_SALES_PROJECT = "lifeCycleOfAllDevicesDeliveredToCustomers_crmSalesProject";
		public static final String USER_ASSIGNMENT_DONE = "lifeCycleOfAllDevicesDeliveredToCustomers_userAssignmentDone";
		public static final String COMMENTS = "lifeCycleOfAllDevicesDeliveredToCustomers_comments";
		public static final String CRM_CUSTOMER_NO = "lifeCycleOfAllDevicesDeliveredToCustomers_crmCustomerNo";
		public static final String USER_ASSIGNMENT_CONFIRMED = "lifeCycleOfAllDevicesDeliveredToCustomers_userAssignmentConfirmed";
		public static final String REDMINE_TICKET_NO = "lifeCycleOfAllDevicesDeliveredToCustomers_redmineTicketNo";
		public static final String OBROLIO_USER_ACC = "lifeCycleOfAllDevicesDeliveredToCustomers_obrolioUserAcc";
		/**
		 * Plural "serialNumbers" under the table prefix, so it is not the shared DSN or tDSN
		 * column the device tables use.
		 */
		public static final String OBROLIO_SERIALNUMBERS = "lifeCycleOfAllDevicesDeliveredToCustomers_serialNumbers";
		/**
		 * Three forensic columns appear in this table: files, results and comments.
		 */
		public static final String FORENSIC_RESULTS = "lifeCycleOfAllDevicesDeliveredToCustomers_forensicResults";
		public static final String FORENSIC_COMMENTS = "lifeCycleOfAllDevicesDeliveredToCustomers_forensicComments";
	}

	/**
	 * The field name TYPE resolves to "lifeCycleEventTypes_event_type", with an underscore inside
	 * the suffix.
	 */
	public static class LifeCycleEventTypesTableConfig
	{
		public static final String TABLE_RESOURCE_KEY = "system_table_resource_iiotLifeCycleEventTypes";
		public static final String TABLE_NAME = "lifeCycleEventTypes";

		public static final String TYPE = "lifeCycleEventTypes_event_type";
		public static final String COMMENTS = "lifeCycleEventTypes_comments";
	}

	/**
	 * The field name TYPE resolves to "lifeCycleEventForensicsResults_forensics_result", not to a
	 * value containing "type".
	 */
	public static class LifeCycleEventForensicsResultsTableConfig
	{
		public static final String TABLE_RESOURCE_KEY = "system_table_resource_iiotLifeCycleEventForensicsResults";
		public static final String TABLE_NAME = "lifeCycleEventForensicsResults";

		public static final String TYPE = "lifeCycleEventForensicsResults_forensics_result";
		public static final String DESCRIPTION = "lifeCycleEventForensicsResults_description";
		public static final String COMMENTS = "lifeCycleEventForensicsResults_comments";
	}

	public static class DevicesConfigUpdateTableConfig
	{
		public static final String TABLE_RESOURCE_KEY = "system_table_resource_iiotDeviceConfigUpdate";
		public static final String TABLE_NAME = "deviceConfigUpdate";

		/**
		 * Plain "DSN". The other columns use the "deviceConfigUpdate_" prefix.
		 */
		public static final String OBROLIO_SERIALNUMBER = DSN;
		/**
		 * Carries the same "configSolutionPending" and "configSolutionInstalled" suffixes as
		 * DevicesTableConfig. These are separate columns of this table.
		 */
		public static final String SOLUTION_PENDING = "deviceConfigUpdate_configSolutionPending";
		public static final String SOLUTION_INSTALLED = "deviceConfigUpdate_configSolutionInstalled";
		/**
		 * Two times: the insert time and RESULT_TIMESTAMP ("deviceConfigUpdate_resultTs"), paired
		 * with RESULT.
		 */
		public static final String INSERT_TIMESTAMP = "deviceConfigUpdate_insertTs";
		public static final String RESULT = "deviceConfigUpdate_result";
		public static final String RESULT_TIMESTAMP = "deviceConfigUpdate_resultTs";
		/**
		 * Resolves to "deviceConfigUpdate_TNO" in upper case, like deviceInsights and unlike
		 * "command_tno".
		 */
		public static final String TNO = "deviceConfigUpdate_TNO";
	}
}
