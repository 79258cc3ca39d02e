/*
 * Turns multi-line "label: value" text into a ControlData by matching labels against annotated
 * fields. A static block, run once at class load, reflects over those fields and maps each label
 * to a setter that either parses an int or stores the string. parseControlData then sends each
 * matching line through that map and finally sets segmentId and role from its arguments. Jackson
 * builds instances through the Lombok builder instead.
 */
package io.arenadata.adbm.common.utils;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@JsonDeserialize(builder = ControlData.ControlDataBuilder.class)
public class ControlData {

    /**
     * Runtime retention is needed so the static block can read the label through reflection.
     */
    @Target(ElementType.FIELD)
    @Retention(RetentionPolicy.RUNTIME)
    private @interface ControlDataField {
        String value();
    }

    /**
     * Keys must equal the text before the colon exactly, including case and inner spacing.
     */
    private static final Map<String, BiConsumer<ControlData, String>> clzFields = new HashMap<>();

    static {
        //Get all fields with annotation and create a mapping of control data labels to setters
        Stream.of(ControlData.class.getDeclaredFields())
                .filter(field -> field.isAnnotationPresent(ControlDataField.class))
                .forEach(field -> {
                    ControlDataField controlDataField = field.getAnnotation(ControlDataField.class);
                    // Lets the setter lambdas write the private fields through Field.set.
                    field.setAccessible(true);
                    // Only primitive int fields are parsed; every other annotated field stores the
                    // trimmed text unchanged.
                    if (int.class.isAssignableFrom(field.getType())) {
                        clzFields.put(controlDataField.value(), (instance, val) -> setIntField(instance, field, val));
                    } else {
                        clzFields.put(controlDataField.value(), (instance, val) -> setStringField(instance, field, val));
                    }
                });
    }

    @ControlDataField("pg_control version number")
    private int controlVersion;
    @ControlDataField("Catalog version number")
    private int catalogVersion;
    @ControlDataField("Database cluster state")
    private String databaseState;
    @ControlDataField("Latest checkpoint location")
    private String latestCheckpointLSN;
    @ControlDataField("Latest checkpoint's PrevTimeLineID")
    private int latestCheckpointPrevTimelineId;
    @ControlDataField("Latest checkpoint's TimeLineID")
    private int latestCheckpointTimelineId;
    @ControlDataField("Minimum recovery ending location")
    private String minRecoveryEndingLSN;
    @ControlDataField("Bytes per WAL segment")
    private int bytesPerWALSegment;
    private int segmentId;
    private String role;

    public static ControlData parseControlData(String data, int segmentId, String role) {
        ControlData controlData = new ControlData();
        Arrays.stream(StringUtils.split(data, "\n"))
                .forEach(line -> {
                    String[] lineSplit = StringUtils.split(line, ":");
                    // StringUtils.split drops empty tokens, so a line with several colons, such as
                    // a time "12:30:00", or with nothing after the colon is skipped.
                    if (lineSplit.length != 2) {
                        return;
                    }
                    if (clzFields.containsKey(lineSplit[0])) {
                        // Only the value is trimmed, so a label with surrounding spaces finds no
                        // match; a non-numeric value for an int field throws
                        // NumberFormatException.
                        clzFields.get(lineSplit[0]).accept(controlData, StringUtils.trimToEmpty(lineSplit[1]));
                    }
                });
        controlData.segmentId = segmentId;
        controlData.role = role;
        return controlData;
    }

    /**
     * Lets the checked IllegalAccessException from Field.set propagate without a throws clause.
     */
    @SneakyThrows
    private static void setStringField(ControlData instance, Field f, String val) {
        f.set(instance, val);
    }

    @SneakyThrows
    private static void setIntField(ControlData instance, Field f, String val) {
        f.set(instance, Integer.parseInt(val));
    }

    /**
     * The empty prefix makes Jackson call builder methods named exactly like the JSON properties,
     * e.g. "controlVersion".
     */
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class ControlDataBuilder {
    }
}
