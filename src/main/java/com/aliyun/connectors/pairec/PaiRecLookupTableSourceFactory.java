/*
 * Builds the lookup table source registered as traffic-ctrl-lookup from a catalog table's options
 * and resolved schema. createDynamicTableSource copies all table options into a Configuration and
 * keeps only the physical columns. It rejects any column whose top-level type is not in
 * SUPPORTED_ROOT_TYPES and reads one or more expression options for each column. The expression
 * arrays, the schema and the options then go to PaiRecLookupTableSource. requiredOptions and
 * optionalOptions report the option keys the factory declares.
 */
package com.aliyun.connectors.pairec;

import com.aliyun.utils.Options;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ConfigOptions;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.table.api.ValidationException;
import org.apache.flink.table.catalog.Column;
import org.apache.flink.table.catalog.ResolvedSchema;
import org.apache.flink.table.connector.source.DynamicTableSource;
import org.apache.flink.table.factories.DynamicTableFactory;
import org.apache.flink.table.factories.DynamicTableSourceFactory;
import org.apache.flink.table.types.DataType;
import org.apache.flink.table.types.logical.LogicalTypeRoot;
import org.apache.flink.table.types.logical.RowType;

public class PaiRecLookupTableSourceFactory implements DynamicTableSourceFactory {

    /**
     * Value that a table's connector option must carry for this factory to be selected.
     */
    public static final String IDENTIFIER = "traffic-ctrl-lookup";
    /**
     * Prefix of the per-column option keys built in readAndValidateFieldExpression, as in
     * fields.<column>.expression.
     */
    public static final String FIELDS = "fields";
    /**
     * A table that leaves this key unset reads the default Valid.
     */
    public static final ConfigOption<String> ControlTargetFilter =
            ConfigOptions.key("ControlTargetFilter").stringType().defaultValue("Valid").withDescription("ControlTargetFilter");
    /**
     * Declared without a default, unlike the other three options in this group.
     */
    public static final ConfigOption<String> Status =
            ConfigOptions.key("Status").stringType().noDefaultValue().withDescription("Status");
    public static final ConfigOption<String> Version =
            ConfigOptions.key("Version").stringType().defaultValue("Released").withDescription("Version");
    public static final ConfigOption<Boolean> All =
            ConfigOptions.key("All").booleanType().defaultValue(true).withDescription("All");

    /** Temporary variable expression. */
    public static final String TEMP_FIELD = "temporary.expression";
    public static final ConfigOption<String> TempExpression =
            ConfigOptions.key(TEMP_FIELD).stringType().noDefaultValue().withDescription("temporary variable expression");
    /**
     * Last segment of every per-column expression key.
     */
    public static final String EXPRESSION = "expression";

    /**
     * Only a column's top-level type root is checked against this list, so the element, key, value
     * and field types inside ARRAY, MAP, ROW or MULTISET columns are not checked. Roots absent
     * here, such as BINARY, VARBINARY or the interval types, fail validation.
     */
    public static final List<LogicalTypeRoot> SUPPORTED_ROOT_TYPES =
            Arrays.asList(
                    LogicalTypeRoot.DOUBLE,
                    LogicalTypeRoot.FLOAT,
                    LogicalTypeRoot.DECIMAL,
                    LogicalTypeRoot.TINYINT,
                    LogicalTypeRoot.SMALLINT,
                    LogicalTypeRoot.INTEGER,
                    LogicalTypeRoot.BIGINT,

                    LogicalTypeRoot.CHAR,
                    LogicalTypeRoot.VARCHAR,

                    LogicalTypeRoot.BOOLEAN,

                    LogicalTypeRoot.ARRAY,
                    LogicalTypeRoot.MAP,
                    LogicalTypeRoot.ROW,
                    LogicalTypeRoot.MULTISET,

                    LogicalTypeRoot.DATE,
                    LogicalTypeRoot.TIME_WITHOUT_TIME_ZONE,

                    LogicalTypeRoot.TIMESTAMP_WITHOUT_TIME_ZONE,
                    LogicalTypeRoot.TIMESTAMP_WITH_LOCAL_TIME_ZONE,
                    LogicalTypeRoot.TIMESTAMP_WITH_TIME_ZONE);


    @Override
    public DynamicTableSource createDynamicTableSource(DynamicTableFactory.Context context) {
        Configuration options = new Configuration();
        // Every option is stored as a string; typed reads later parse these strings through the
        // ConfigOption's declared type.
        context.getCatalogTable().getOptions().forEach(options::setString);
        ResolvedSchema schema = context.getCatalogTable().getResolvedSchema();

        // Computed and metadata columns are dropped, so index i of fieldExpressions refers to the
        // i-th physical column, not the i-th column of the schema.
        List<Column> physicalColumns =
                schema.getColumns().stream()
                        .filter(Column::isPhysical)
                        .collect(Collectors.toList());
        int fieldCount = physicalColumns.size();
        String[][] fieldExpressions = new String[fieldCount][];
        for (int i = 0; i < fieldExpressions.length; i++) {
            String fieldName = physicalColumns.get(i).getName();
            DataType dataType = physicalColumns.get(i).getDataType();

            // Columns are checked in order, so the first unsupported or unconfigured column stops
            // the build with a ValidationException.
            validateDataType(fieldName, dataType);

            fieldExpressions[i] = readAndValidateFieldExpression(options, fieldName, dataType);
        }

        return new PaiRecLookupTableSource(fieldExpressions, schema, options);
    }

    private void validateDataType(String fieldName, DataType dataType) {
        // Compares only the type root, so VARCHAR(10) and VARCHAR(100) both pass, as does an ARRAY
        // of any element type.
        if (!SUPPORTED_ROOT_TYPES.contains(dataType.getLogicalType().getTypeRoot())) {
            throw new ValidationException(
                    "Only " + SUPPORTED_ROOT_TYPES + " columns are supported by Faker TableSource. "
                            + fieldName + " is " + dataType.getLogicalType().getTypeRoot() + ".");
        }
    }

    /**
     * Returns the expressions for one column: two for a MAP (key, then value), one per nested
     * field for a ROW, and one for every other type. Example: a MAP column tags needs
     * fields.tags.key.expression and fields.tags.value.expression. A ROW column user with fields
     * id and name needs fields.user.id.expression and fields.user.name.expression.
     */
    private String[] readAndValidateFieldExpression(Configuration options, String fieldName, DataType dataType) {
        String[] fieldExpression;
        if (dataType.getLogicalType().getTypeRoot() == LogicalTypeRoot.MAP) {
            ConfigOption<String> keyExpression =
                    ConfigOptions.key(
                                    FIELDS
                                            + "."
                                            + fieldName
                                            + "."
                                            + "key."
                                            + EXPRESSION)
                            .stringType()
                            .noDefaultValue();
            ConfigOption<String> valueExpression =
                    ConfigOptions.key(
                                    FIELDS
                                            + "."
                                            + fieldName
                                            + "."
                                            + "value."
                                            + EXPRESSION)
                            .stringType()
                            .noDefaultValue();

            fieldExpression =
                    new String[] {
                            options.get(keyExpression), options.get(valueExpression),
                    };
        } else if (dataType.getLogicalType().getTypeRoot() == LogicalTypeRoot.ROW) {
            List<RowType.RowField> rowFields =
                    ((RowType) (dataType.getLogicalType())).getFields();

            // The array size follows the ROW's field count, and slot i holds the expression for
            // nested field i, keeping the type's field order.
            fieldExpression = new String[rowFields.size()];

            for (int i = 0; i < rowFields.size(); i++) {
                ConfigOption<String> rowExpression =
                        ConfigOptions.key(
                                        FIELDS
                                                + "."
                                                + fieldName
                                                + "."
                                                + rowFields.get(i).getName()
                                                + "."
                                                + EXPRESSION)
                                .stringType()
                                .noDefaultValue();
                fieldExpression[i] = options.get(rowExpression);
            }
        } else {
            ConfigOption<String> expression =
                    ConfigOptions.key(
                                    FIELDS + "." + fieldName + "." + EXPRESSION)
                            .stringType()
                            .noDefaultValue();
            fieldExpression =
                    new String[] {
                            options.get(expression),
                    };
        }

        // Each key was declared without a default, so an unset key reads as null. One missing
        // expression, even for a single nested ROW field, rejects the whole column.
        if (Arrays.asList(fieldExpression).contains(null)) {
            throw new ValidationException(
                    "Every column needs "
                            + fieldName
                            + ":"
                            + dataType.getLogicalType().getTypeRoot()
                            + LogicalTypeRoot.ROW
                            + LogicalTypeRoot.MAP
                            + ":");
        }
        return fieldExpression;
    }

    @Override
    public String factoryIdentifier() {
        return IDENTIFIER;
    }

    /**
     * Mixes shared keys from Options with the four keys declared in this class.
     */
    @Override
    public Set<ConfigOption<?>> requiredOptions() {
        Set<ConfigOption<?>> options = new HashSet<>();
        options.add(Options.AccessKeyId);
        options.add(Options.AccessKeySecret);
        options.add(Options.Endpoint);
        options.add(Options.InstanceId);
        options.add(Options.Environment);
        options.add(Options.LookupCacheMaxRows);
        options.add(Options.LookupCacheTtl);

        options.add(ControlTargetFilter);
        options.add(Status);
        options.add(All);
        options.add(Version);
        return options;
    }

    /**
     * No optional keys are declared, so per-column expression keys such as fields.x.expression
     * appear in neither set.
     */
    @Override
    public Set<ConfigOption<?>> optionalOptions() {
        return new HashSet<>();
    }
}
