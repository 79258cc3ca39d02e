/*
 * Converts protobuf messages to compact JSON and back; parsing skips unknown fields and merges
 * into the given builder, and @SneakyThrows lets checked parse and print exceptions escape
 * undeclared.
 */
package io.arenadata.adbm.common.utils;

import com.google.protobuf.Message;
import com.google.protobuf.util.JsonFormat;
import lombok.SneakyThrows;

public class ProtoUtil {

  private ProtoUtil() {
  }

  @SneakyThrows
  public static String protobufToJson(Message message) {
    return JsonFormat.printer().omittingInsignificantWhitespace().print(message);
  }

  @SneakyThrows
  public static <T extends Message> T jsonToProtobuf(String jsonString, Message.Builder builder) {
    JsonFormat.parser().ignoringUnknownFields().merge(jsonString, builder);
    return (T) builder.build();
  }

}
