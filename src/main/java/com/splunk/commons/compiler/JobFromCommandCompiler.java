/*
 * Compiles a job dataset reference either into a loadjob on the job's sid or into its stored v1
 * SPL, filtered to the job's resolved time range. The stored v1 SPL is used when the job's delete
 * time has passed. It is also used when extractAllFields is not true and the stored v2 query is
 * absent or does not compile to a reporting command. Otherwise the job's results are loaded by
 * sid, and all inputs come from dataset properties, read through one helper that can require a
 * property to be present.
 */
package com.splunk.commons.compiler;

import com.google.common.base.Strings;
import com.splunk.commons.CompatibilityLevel;
import com.splunk.commons.SplParseContext;
import com.splunk.commons.ast.antlr.SplV2Parser;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.Expression;
import com.splunk.commons.ast.nodes.commands.FromCommand;
import com.splunk.commons.ast.nodes.commands.LoadJobCommand;
import com.splunk.commons.ast.nodes.commands.NullCommand;
import com.splunk.commons.ast.nodes.commands.SplV1Fragment;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.datasets.IDatasetInfo;
import com.splunk.commons.datasets.IDatasetReference;
import com.splunk.commons.datasets.Properties;
import com.splunk.commons.datasets.PropertyValue;
import com.splunk.commons.functions.FunctionCatalog;
import com.splunk.commons.visitors.FunctionBinder;
import com.splunk.commons.visitors.MetadataBinder;

import java.time.Clock;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Translation strategy for compiling an identifier for a kind of "job" dataset as another search as either an
 * V1 SPL statement in the case that the job has expired, or a loadjob command.
 */
public class JobFromCommandCompiler extends AbstractFromCommandCompiler {

    public static final String PROPERTY_SID = "sid";
    public static final String PROPERTY_SPL = "spl";
    public static final String PROPERTY_QUERY = "query";
    public static final String PROPERTY_DELETE_TIME = "deleteTime";
    public static final String PROPERTY_EXTRACT_ALL_FIELDS = "extractAllFields";
    public static final String PROPERTY_RESOLVED_EARLIEST = "resolvedEarliest";
    public static final String PROPERTY_RESOLVED_LATEST = "resolvedLatest";

    /**
     * Accepts an ISO date-time with an offset, optionally followed by a zone id.
     */
    public static final DateTimeFormatter DELETE_TIME_TIMESTAMP_FORMATTER = DateTimeFormatter.ISO_DATE_TIME;

    /**
     * Shared _time reference used for both time bounds.
     */
    private static final FieldNode TIME_FIELD = Expression.field("_time");

    private final Clock clock;

    public JobFromCommandCompiler(CompatibilityLevel compatibilityLevel) {
        super(compatibilityLevel);
        // Expiry is judged against the current UTC time.
        clock = Clock.systemUTC();
    }

    @Override
    public FromCommand compile(FromCommand fromCommand) {
        IDatasetReference datasetReference = (IDatasetReference)fromCommand.getDataset();
        IDatasetInfo datasetInfo = datasetReference.getDatasetInfo();
        return fromCommand.with(fromCommand.getDataset().toTransient(this.compile(datasetInfo)));
    }

    /**
     * Determine whether to either use the {@link com.splunk.commons.ast.nodes.commands.LoadJobCommand} or 'inline' the
     * original v1 SPL at the source.
     */
    private CommandNode compile(IDatasetInfo datasetInfo) {
        // Optional; absent or empty means the job is treated as not expired.
        String deleteTime = getString(datasetInfo, PROPERTY_DELETE_TIME, false);
        if (!Strings.isNullOrEmpty(deleteTime)) {
            // If we have a delete time, ensure the job hasn't expired. If it has, use the fallback SPL.
            ZonedDateTime zonedDateTime = ZonedDateTime.parse(deleteTime, DELETE_TIME_TIMESTAMP_FORMATTER);
            // A delete time strictly before now counts as expired; one equal to now still allows
            // loadjob.
            if (zonedDateTime.isBefore(ZonedDateTime.now(clock))) {
                return inlineV1Spl(datasetInfo);
            }
        }
        CommandNode v1Query = null;
        // Absent counts as false, so the query check runs.
        Boolean extractAllFields = getBoolean(datasetInfo, PROPERTY_EXTRACT_ALL_FIELDS);
        if (extractAllFields == null || !extractAllFields) {
            String v2Spl = getString(datasetInfo, PROPERTY_QUERY, false);
            if (!Strings.isNullOrEmpty(v2Spl)) {
                // The v2 query is parsed, bound to the dataset's metadata catalog and to
                // functions, then compiled, only to learn whether it is reporting.
                v1Query = (CommandNode)new SplV2Parser().parse(v2Spl, this.getCompatibilityLevel())
                        .accept(new MetadataBinder(datasetInfo.getMetadataCatalog()))
                        .accept(new FunctionBinder(new FunctionCatalog()))
                        .accept(new SplunkdCompiler(new SplParseContext(
                                v2Spl,
                                datasetInfo.getMetadataCatalog(),
                                this.getCompatibilityLevel())));
            }
            // True when there is no query or it is not reporting; in both cases the stored v1 SPL
            // is inlined.
            if ((v1Query != null && !v1Query.isReporting()) || v1Query == null) {
                return inlineV1Spl(datasetInfo);
            }
        }

        // Reached when extractAllFields is true or the query is reporting; the sid is required.
        String sid = getString(datasetInfo, PROPERTY_SID, true);
        return new LoadJobCommand(sid);
    }

    /**
     * Inline the stored v1 spl, with implicit where conditions on the time range (`resolvedEarliest` and `resolvedLatest`) parameters.
     *
     * These values will be represented as ISO timestamps in the dataset properties.
     */
    private static CommandNode inlineV1Spl(IDatasetInfo datasetInfo) {
        // All three are required; a missing one throws IllegalStateException naming the property
        // and the dataset.
        String v1Spl = getString(datasetInfo, PROPERTY_SPL, true);
        String resolvedEarliest = getString(datasetInfo, PROPERTY_RESOLVED_EARLIEST, true);
        String resolvedLatest = getString(datasetInfo, PROPERTY_RESOLVED_LATEST, true);

        // The fragment has no source, and the filter is half-open: bounds of 1000 and 2000 seconds
        // keep events with 1000 <= _time < 2000.
        return new SplV1Fragment(NullCommand.INSTANCE, v1Spl)
                .where(Expression.and(
                        Expression.greaterThanOrEqual(TIME_FIELD, Expression.number(convertIsoDateToEpoch(resolvedEarliest))),
                        Expression.lessThan(TIME_FIELD, Expression.number(convertIsoDateToEpoch(resolvedLatest)))));
    }

    private static long convertIsoDateToEpoch(CharSequence isoDate) {
        // Instant.parse uses the ISO instant format, and getEpochSecond drops any fraction of a
        // second.
        return Instant.parse(isoDate).getEpochSecond();
    }

    private static String getString(IDatasetInfo datasetInfo, String propertyName, boolean throwIfAbsent) {
        String value = null;
        PropertyValue propertyValue = getProperty(datasetInfo, propertyName, throwIfAbsent);
        // Returns null when the property is absent and not required.
        if(propertyValue != null)
            value = propertyValue.getString();
        return value;
    }

    private static Boolean getBoolean(IDatasetInfo datasetInfo, String propertyName) {

        Boolean value = null;
        PropertyValue propertyValue = getProperty(datasetInfo, propertyName, false);
        // Absent gives null, which compile treats as false.
        if(propertyValue != null)
            value = propertyValue.getBoolean();
        return value;
    }

    private static PropertyValue getProperty(IDatasetInfo datasetInfo, String propertyName, boolean throwIfAbsent) {
        PropertyValue propertyValue = null;
        Properties properties = datasetInfo.getProperties();
        if (properties.containsKey(propertyName)) {
            propertyValue = properties.get(propertyName);
        }
        // A required property fails both when missing and when present with a null value.
        if (throwIfAbsent && (propertyValue == null || propertyValue.getValue() == null)) {
            throw new IllegalStateException(String.format("Property '%s' is missing for dataset '%s'",
                    propertyName, datasetInfo.getLogicalName()));
        }
        return propertyValue;
    }
}
