/*
 * Builds and decodes the GraphQL mutation that asks the server to unlock one access point and
 * reads back the typename and ID of the unlocked point. The caller supplies an
 * UnlockAccessPointInput, and Variables writes it under the name "input". The client sends it with
 * QUERY_DOCUMENT or OPERATION_ID. parse passes the response to SimpleOperationResponseParser,
 * which maps it through Data.Mapper and then UnlockAccessPoint.Mapper into typed objects. Data and
 * UnlockAccessPoint hold final fields, reject nulls in their constructors, and compute toString
 * and hashCode lazily, once per instance.
 */
package com.dorritro.access.graphql;

import com.apollographql.apollo.api.InputFieldMarshaller;
import com.apollographql.apollo.api.InputFieldWriter;
import com.apollographql.apollo.api.Mutation;
import com.apollographql.apollo.api.Operation;
import com.apollographql.apollo.api.OperationName;
import com.apollographql.apollo.api.Response;
import com.apollographql.apollo.api.ResponseField;
import com.apollographql.apollo.api.ResponseFieldMapper;
import com.apollographql.apollo.api.ResponseFieldMarshaller;
import com.apollographql.apollo.api.ResponseReader;
import com.apollographql.apollo.api.ResponseWriter;
import com.apollographql.apollo.api.internal.SimpleOperationResponseParser;
import com.apollographql.apollo.api.internal.UnmodifiableMapBuilder;
import com.apollographql.apollo.api.internal.Utils;
import com.apollographql.apollo.internal.QueryDocumentMinifier;
import com.apollographql.apollo.response.ScalarTypeAdapters;
import com.dorritro.access.graphql.type.CustomType;
import com.dorritro.access.graphql.type.UnlockAccessPointInput;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import okio.BufferedSource;

@SuppressWarnings({"unchecked", "WeakerAccess"})
public final class UnlockAccessPointMutation implements Mutation<UnlockAccessPointMutation.Data, UnlockAccessPointMutation.Data, UnlockAccessPointMutation.Variables> {
  // Returned by operationId() as an identifier for this operation that is separate from its
  // document text.
  public static final String OPERATION_ID = "675b84f486331e5880dbbe287af94f4b8c4612ec3a76283c18adcd1d20ab8bc0";

  // Minified once when the class loads. The fields selected here must match those declared in
  // Data.$responseFields and UnlockAccessPoint.$responseFields, because the mappers read the
  // response by those declarations.
  public static final String QUERY_DOCUMENT = QueryDocumentMinifier.minify(
    "mutation unlockAccessPoint($input: UnlockAccessPointInput!) {\n"
        + "  unlockAccessPoint(input: $input) {\n"
        + "    __typename\n"
        + "    accessPointId\n"
        + "  }\n"
        + "}"
  );

  public static final OperationName OPERATION_NAME = new OperationName() {
    @Override
    public String name() {
      return "unlockAccessPoint";
    }
  };

  private final UnlockAccessPointMutation.Variables variables;

  // Fails with a NullPointerException before any Variables object exists, so a built mutation
  // always carries an input.
  public UnlockAccessPointMutation(UnlockAccessPointInput input) {
    Utils.checkNotNull(input, "input == null");
    variables = new UnlockAccessPointMutation.Variables(input);
  }

  @Override
  public String queryDocument() {
    return QUERY_DOCUMENT;
  }

  @Override
  public UnlockAccessPointMutation.Variables variables() {
    return variables;
  }

  @Override
  public ResponseFieldMapper<UnlockAccessPointMutation.Data> responseFieldMapper() {
    // Returns a fresh mapper on each call; that mapper holds its own nested
    // UnlockAccessPoint.Mapper.
    return new UnlockAccessPointMutation.Data.Mapper();
  }

  public static UnlockAccessPointMutation.Builder builder() {
    return new UnlockAccessPointMutation.Builder();
  }

  @Override
  public OperationName name() {
    return OPERATION_NAME;
  }

  @Override
  public Response<UnlockAccessPointMutation.Data> parse(BufferedSource source,
      ScalarTypeAdapters scalarTypeAdapters) throws IOException {
    // The adapters convert custom scalars such as the ID field; the single-argument overload below
    // uses ScalarTypeAdapters.DEFAULT.
    return SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters);
  }

  @Override
  public Response<UnlockAccessPointMutation.Data> parse(BufferedSource source) throws IOException {
    return parse(source, ScalarTypeAdapters.DEFAULT);
  }

  @Override
  public String operationId() {
    return OPERATION_ID;
  }

  @Override
  public UnlockAccessPointMutation.Data wrapData(UnlockAccessPointMutation.Data data) {
    return data;
  }

  public static final class Builder {
    private UnlockAccessPointInput input;

    Builder() {
    }

    public Builder input(UnlockAccessPointInput input) {
      this.input = input;
      return this;
    }

    /**
     * Throws if input() was never called or was given null; nothing is validated before this
     * point.
     */
    public UnlockAccessPointMutation build() {
      Utils.checkNotNull(input, "input == null");
      return new UnlockAccessPointMutation(input);
    }
  }

  public static final class Variables extends Operation.Variables {
    /**
     * Kept in insertion order and exposed only through the read-only view from valueMap(); marked
     * transient, so it is excluded from Java serialization.
     */
    private final transient Map<String, Object> valueMap = new LinkedHashMap<>();

    private final UnlockAccessPointInput input;

    Variables(UnlockAccessPointInput input) {
      this.input = input;
      // The key must equal the $input variable name declared in QUERY_DOCUMENT.
      this.valueMap.put("input", input);
    }

    public UnlockAccessPointInput input() {
      return input;
    }

    @Override
    public Map<String, Object> valueMap() {
      return Collections.unmodifiableMap(valueMap);
    }

    @Override
    public InputFieldMarshaller marshaller() {
      return new InputFieldMarshaller() {
        @Override
        public void marshal(InputFieldWriter writer) throws IOException {
          // Writes the input as a nested object by delegating to the input's own marshaller, which
          // emits accessPointId and unlockMethod.
          writer.writeObject("input", input.marshaller());
        }
      };
    }
  }

  public static class Data implements Operation.Data {
    /**
     * The argument map makes the field's input argument refer to the operation variable "input"
     * rather than a literal; the false flag marks the field as non-nullable.
     */
    static final ResponseField[] $responseFields = {
      ResponseField.forObject("unlockAccessPoint", "unlockAccessPoint", new UnmodifiableMapBuilder<String, Object>(1)
        .put("input", new UnmodifiableMapBuilder<String, Object>(2)
          .put("kind", "Variable")
          .put("variableName", "input")
          .build())
        .build(), false, Collections.<ResponseField.Condition>emptyList())
    };

    final UnlockAccessPoint unlockAccessPoint;

    /**
     * These three cache fields are volatile, so two threads may both compute a value, but they
     * always compute the same one.
     */
    private transient volatile String $toString;

    private transient volatile int $hashCode;

    private transient volatile boolean $hashCodeMemoized;

    public Data(UnlockAccessPoint unlockAccessPoint) {
      this.unlockAccessPoint = Utils.checkNotNull(unlockAccessPoint, "unlockAccessPoint == null");
    }

    public UnlockAccessPoint unlockAccessPoint() {
      return this.unlockAccessPoint;
    }

    @Override
    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          writer.writeObject($responseFields[0], unlockAccessPoint.marshaller());
        }
      };
    }

    @Override
    public String toString() {
      if ($toString == null) {
        $toString = "Data{"
          + "unlockAccessPoint=" + unlockAccessPoint
          + "}";
      }
      return $toString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof Data) {
        Data that = (Data) o;
        // Equality depends only on the nested result, which in turn compares __typename and
        // accessPointId.
        return this.unlockAccessPoint.equals(that.unlockAccessPoint);
      }
      return false;
    }

    @Override
    public int hashCode() {
      if (!$hashCodeMemoized) {
        int h = 1;
        // For example, if unlockAccessPoint.hashCode() is 5, h becomes 1 * 1000003 = 1000003, and
        // 1000003 ^ 5 gives 1000006.
        h *= 1000003;
        h ^= unlockAccessPoint.hashCode();
        // The value is stored before the flag is set, so a thread that sees the flag as true also
        // sees the stored hash.
        $hashCode = h;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    public static final class Mapper implements ResponseFieldMapper<Data> {
      final UnlockAccessPoint.Mapper unlockAccessPointFieldMapper = new UnlockAccessPoint.Mapper();

      @Override
      public Data map(ResponseReader reader) {
        // readObject passes the nested part of the response to the ObjectReader. A null result
        // there makes the Data constructor throw.
        final UnlockAccessPoint unlockAccessPoint = reader.readObject($responseFields[0], new ResponseReader.ObjectReader<UnlockAccessPoint>() {
          @Override
          public UnlockAccessPoint read(ResponseReader reader) {
            return unlockAccessPointFieldMapper.map(reader);
          }
        });
        return new Data(unlockAccessPoint);
      }
    }
  }

  public static class UnlockAccessPoint {
    /**
     * __typename is read as a plain string. accessPointId is declared as a CustomType.ID scalar,
     * so the scalar adapters convert it, and forCustomType produces the CustomTypeField that the
     * casts below depend on.
     */
    static final ResponseField[] $responseFields = {
      ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forCustomType("accessPointId", "accessPointId", null, false, CustomType.ID, Collections.<ResponseField.Condition>emptyList())
    };

    final String __typename;

    final String accessPointId;

    private transient volatile String $toString;

    private transient volatile int $hashCode;

    private transient volatile boolean $hashCodeMemoized;

    public UnlockAccessPoint(String __typename, String accessPointId) {
      this.__typename = Utils.checkNotNull(__typename, "__typename == null");
      this.accessPointId = Utils.checkNotNull(accessPointId, "accessPointId == null");
    }

    public String __typename() {
      return this.__typename;
    }

    public String accessPointId() {
      return this.accessPointId;
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          writer.writeString($responseFields[0], __typename);
          // The cast is valid only while index 1 stays a forCustomType declaration; reordering the
          // array breaks both this line and the mapper.
          writer.writeCustom((ResponseField.CustomTypeField) $responseFields[1], accessPointId);
        }
      };
    }

    @Override
    public String toString() {
      if ($toString == null) {
        $toString = "UnlockAccessPoint{"
          + "__typename=" + __typename + ", "
          + "accessPointId=" + accessPointId
          + "}";
      }
      return $toString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof UnlockAccessPoint) {
        UnlockAccessPoint that = (UnlockAccessPoint) o;
        return this.__typename.equals(that.__typename)
         && this.accessPointId.equals(that.accessPointId);
      }
      return false;
    }

    @Override
    public int hashCode() {
      if (!$hashCodeMemoized) {
        int h = 1;
        // Each field is folded in by a multiply and then an XOR, so swapping the two values
        // usually changes the result.
        h *= 1000003;
        h ^= __typename.hashCode();
        h *= 1000003;
        h ^= accessPointId.hashCode();
        $hashCode = h;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    public static final class Mapper implements ResponseFieldMapper<UnlockAccessPoint> {
      @Override
      public UnlockAccessPoint map(ResponseReader reader) {
        final String __typename = reader.readString($responseFields[0]);
        // The ID adapter turns the raw value into the String declared by CustomType.ID.javaType().
        final String accessPointId = reader.readCustomType((ResponseField.CustomTypeField) $responseFields[1]);
        return new UnlockAccessPoint(__typename, accessPointId);
      }
    }
  }
}
