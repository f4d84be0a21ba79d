/*
 * Defines a GraphQL mutation for the Apollo client that sends one required string variable,
 * chirpRefreshToken, and reads back a session object holding tokens, an optional expiry timestamp
 * and a nested user. A caller creates it through the constructor or the Builder, and the client
 * sends queryDocument or operationId together with Variables. To read a reply, parse hands the
 * response to SimpleOperationResponseParser, which calls Data.Mapper, which calls
 * RenewSession.Mapper, which in turn calls ChirpUser.Mapper. Each response class keeps a static
 * $responseFields array, and the index order of that array is shared by its Mapper and its
 * marshaller.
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

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import okio.BufferedSource;

import org.joda.time.DateTime;

public final class RenewSessionMutation implements Mutation<RenewSessionMutation.Data, RenewSessionMutation.Data, RenewSessionMutation.Variables> {
  /**
   * Opaque identifier returned unchanged by operationId, so every instance reports the same value.
   */
  public static final String OPERATION_ID = "c4d56fe5c69b0a7d1eceb6f64d1e90e9587ad25f85b32fe211927908ae225b42";

  /**
   * Minified once at class load. Every selected field must have a matching ResponseField in the
   * classes below, because the mappers read values by those response names. The alias turns the
   * augustSubUserId field into the response key augustUserId, and __typename is selected at both
   * levels because both mappers read it as a required value.
   */
  public static final String QUERY_DOCUMENT = QueryDocumentMinifier.minify(
    "mutation renewSession($chirpRefreshToken: String!) {\n"
        + "  renewSession(chirpRefreshToken: $chirpRefreshToken) {\n"
        + "    __typename\n"
        + "    augustAccessToken\n"
        + "    chirpAccessToken\n"
        + "    chirpRefreshToken\n"
        + "    expiresAt\n"
        + "    chirpUser {\n"
        + "      __typename\n"
        + "      userId\n"
        + "      augustUserId: augustSubUserId\n"
        + "    }\n"
        + "  }\n"
        + "}"
  );

  /**
   * A single shared instance whose name matches the mutation name declared in QUERY_DOCUMENT.
   */
  public static final OperationName OPERATION_NAME = new OperationName() {
    @Override
    public String name() {
      return "renewSession";
    }
  };

  private final RenewSessionMutation.Variables variables;

  /**
   * A null token fails here at once rather than during marshalling. An empty string passes the
   * check.
   */
  public RenewSessionMutation(String chirpRefreshToken) {
    Utils.checkNotNull(chirpRefreshToken, "chirpRefreshToken == null");
    variables = new RenewSessionMutation.Variables(chirpRefreshToken);
  }

  @Override
  public String operationId() {
    return OPERATION_ID;
  }

  @Override
  public String queryDocument() {
    return QUERY_DOCUMENT;
  }

  /**
   * Identity, because Data is used both as the raw data type and as the wrapped result type.
   */
  @Override
  public RenewSessionMutation.Data wrapData(RenewSessionMutation.Data data) {
    return data;
  }

  @Override
  public RenewSessionMutation.Variables variables() {
    return variables;
  }

  /**
   * A fresh mapper is built on each call; it holds only child mapper instances and no per-response
   * state.
   */
  @Override
  public ResponseFieldMapper<RenewSessionMutation.Data> responseFieldMapper() {
    return new RenewSessionMutation.Data.Mapper();
  }

  @Override
  public Response<RenewSessionMutation.Data> parse(BufferedSource source) throws IOException {
    // Uses the default scalar adapters; use the two-argument overload to supply adapters for the
    // custom types.
    return parse(source, ScalarTypeAdapters.DEFAULT);
  }

  @Override
  public Response<RenewSessionMutation.Data> parse(BufferedSource source,
      ScalarTypeAdapters scalarTypeAdapters) throws IOException {
    return SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters);
  }

  @Override
  public OperationName name() {
    return OPERATION_NAME;
  }

  public static RenewSessionMutation.Builder builder() {
    return new RenewSessionMutation.Builder();
  }

  /**
   * Mutable builder that only collects the token; nothing is validated until build.
   */
  public static final class Builder {
    private String chirpRefreshToken;

    Builder() {
    }

    public RenewSessionMutation.Builder chirpRefreshToken(String chirpRefreshToken) {
      this.chirpRefreshToken = chirpRefreshToken;
      return this;
    }

    public RenewSessionMutation build() {
      // This repeats the constructor's check so that a forgotten setter is reported from build.
      Utils.checkNotNull(chirpRefreshToken, "chirpRefreshToken == null");
      return new RenewSessionMutation(chirpRefreshToken);
    }
  }

  /**
   * Stores the token twice: once in a field, for the accessor and the marshaller, and once in an
   * insertion-ordered map, for valueMap.
   */
  public static final class Variables extends Operation.Variables {
    private final String chirpRefreshToken;

    private final transient Map<String, Object> valueMap = new LinkedHashMap<>();

    Variables(String chirpRefreshToken) {
      this.chirpRefreshToken = chirpRefreshToken;
      this.valueMap.put("chirpRefreshToken", chirpRefreshToken);
    }

    public String chirpRefreshToken() {
      return chirpRefreshToken;
    }

    @Override
    public Map<String, Object> valueMap() {
      // Wrapped so that callers cannot add or remove variables through the returned map.
      return Collections.unmodifiableMap(valueMap);
    }

    @Override
    public InputFieldMarshaller marshaller() {
      return new InputFieldMarshaller() {
        @Override
        public void marshal(InputFieldWriter writer) throws IOException {
          // Written under the same key as the $chirpRefreshToken variable declared in the
          // document, so the server binds it to that argument.
          writer.writeString("chirpRefreshToken", chirpRefreshToken);
        }
      };
    }
  }

  public static class Data implements Operation.Data {
    /**
     * One required object field. Its argument map records that chirpRefreshToken comes from the
     * variable of the same name, so the reader can resolve the argument from Variables instead of
     * from a literal.
     */
    static final ResponseField[] $responseFields = {
      ResponseField.forObject("renewSession", "renewSession", new UnmodifiableMapBuilder<String, Object>(1)
      .put("chirpRefreshToken", new UnmodifiableMapBuilder<String, Object>(2)
        .put("kind", "Variable")
        .put("variableName", "chirpRefreshToken")
      .build())
    .build(), false, Collections.<ResponseField.Condition>emptyList())
    };

    final RenewSession renewSession;

    /**
     * The three cached values rely on every other field being final. If two threads race, both
     * compute the same value, so the race is harmless.
     */
    private transient volatile String $toString;

    private transient volatile int $hashCode;

    /**
     * A separate flag is needed because zero is a valid hash and cannot itself mean "not yet
     * computed".
     */
    private transient volatile boolean $hashCodeMemoized;

    public Data(RenewSession renewSession) {
      // A null here means the response held no renewSession, which the mapper cannot turn into a
      // Data object.
      this.renewSession = Utils.checkNotNull(renewSession, "renewSession == null");
    }

    public RenewSession renewSession() {
      return this.renewSession;
    }

    @Override
    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          writer.writeObject($responseFields[0], renewSession.marshaller());
        }
      };
    }

    @Override
    public String toString() {
      if ($toString == null) {
        $toString = "Data{"
          + "renewSession=" + renewSession
          + "}";
      }
      return $toString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof RenewSessionMutation.Data) {
        RenewSessionMutation.Data that = (RenewSessionMutation.Data) o;
        return this.renewSession.equals(that.renewSession);
      }
      return false;
    }

    @Override
    public int hashCode() {
      if (!$hashCodeMemoized) {
        int h = 1;
        // Example: if renewSession.hashCode() is 5, h becomes 1 * 1000003 = 1000003, then 1000003
        // ^ 5 = 1000006.
        h *= 1000003;
        h ^= renewSession.hashCode();
        $hashCode = h;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    public static final class Mapper implements ResponseFieldMapper<RenewSessionMutation.Data> {
      final RenewSession.Mapper renewSessionFieldMapper = new RenewSession.Mapper();

      @Override
      public RenewSessionMutation.Data map(ResponseReader reader) {
        // readObject hands a nested reader positioned on the renewSession object to the child
        // mapper. If the value is null, the Data constructor rejects it.
        final RenewSession renewSession = reader.readObject($responseFields[0], new ResponseReader.ObjectReader<RenewSession>() {
          @Override
          public RenewSession read(ResponseReader reader) {
            return renewSessionFieldMapper.map(reader);
          }
        });
        return new RenewSessionMutation.Data(renewSession);
      }
    }
  }

  public static class RenewSession {
    /**
     * Indices 0 to 5 are used in this order by both the marshaller and the Mapper. The boolean
     * marks a field as optional: augustAccessToken, chirpRefreshToken and expiresAt may be null,
     * and the other three are required.
     */
    static final ResponseField[] $responseFields = {
      ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("augustAccessToken", "augustAccessToken", null, true, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("chirpAccessToken", "chirpAccessToken", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("chirpRefreshToken", "chirpRefreshToken", null, true, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forCustomType("expiresAt", "expiresAt", null, true, CustomType.DATETIME, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forObject("chirpUser", "chirpUser", null, false, Collections.<ResponseField.Condition>emptyList())
    };

    final String __typename;

    final String augustAccessToken;

    final String chirpAccessToken;

    final String chirpRefreshToken;

    final DateTime expiresAt;

    final ChirpUser chirpUser;

    private transient volatile String $toString;

    private transient volatile int $hashCode;

    private transient volatile boolean $hashCodeMemoized;

    /**
     * Null checks apply only to the required fields, matching the optional flags in
     * $responseFields. The optional fields are stored as given, null included.
     */
    public RenewSession(String __typename, String augustAccessToken,
        String chirpAccessToken, String chirpRefreshToken,
        DateTime expiresAt, ChirpUser chirpUser) {
      this.__typename = Utils.checkNotNull(__typename, "__typename == null");
      this.augustAccessToken = augustAccessToken;
      this.chirpAccessToken = Utils.checkNotNull(chirpAccessToken, "chirpAccessToken == null");
      this.chirpRefreshToken = chirpRefreshToken;
      this.expiresAt = expiresAt;
      this.chirpUser = Utils.checkNotNull(chirpUser, "chirpUser == null");
    }

    public String __typename() {
      return this.__typename;
    }

    public String augustAccessToken() {
      return this.augustAccessToken;
    }

    public String chirpAccessToken() {
      return this.chirpAccessToken;
    }

    public String chirpRefreshToken() {
      return this.chirpRefreshToken;
    }

    public DateTime expiresAt() {
      return this.expiresAt;
    }

    public ChirpUser chirpUser() {
      return this.chirpUser;
    }

    /**
     * Writes the fields back in $responseFields order, and nests chirpUser through its own
     * marshaller.
     */
    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          writer.writeString($responseFields[0], __typename);
          writer.writeString($responseFields[1], augustAccessToken);
          writer.writeString($responseFields[2], chirpAccessToken);
          writer.writeString($responseFields[3], chirpRefreshToken);
          // The cast is needed because writeCustom takes a CustomTypeField, which is the subclass
          // that forCustomType built at index 4.
          writer.writeCustom((ResponseField.CustomTypeField) $responseFields[4], expiresAt);
          writer.writeObject($responseFields[5], chirpUser.marshaller());
        }
      };
    }

    @Override
    public String toString() {
      if ($toString == null) {
        $toString = "RenewSession{"
          + "__typename=" + __typename + ", "
          + "augustAccessToken=" + augustAccessToken + ", "
          + "chirpAccessToken=" + chirpAccessToken + ", "
          + "chirpRefreshToken=" + chirpRefreshToken + ", "
          + "expiresAt=" + expiresAt + ", "
          + "chirpUser=" + chirpUser
          + "}";
      }
      return $toString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof RenewSessionMutation.RenewSession) {
        RenewSessionMutation.RenewSession that = (RenewSessionMutation.RenewSession) o;
        // The required fields are compared directly. The three optional fields use a null-safe
        // comparison, so two nulls count as equal.
        return this.__typename.equals(that.__typename)
         && ((this.augustAccessToken == null) ? (that.augustAccessToken == null) : this.augustAccessToken.equals(that.augustAccessToken))
         && this.chirpAccessToken.equals(that.chirpAccessToken)
         && ((this.chirpRefreshToken == null) ? (that.chirpRefreshToken == null) : this.chirpRefreshToken.equals(that.chirpRefreshToken))
         && ((this.expiresAt == null) ? (that.expiresAt == null) : this.expiresAt.equals(that.expiresAt))
         && this.chirpUser.equals(that.chirpUser);
      }
      return false;
    }

    @Override
    public int hashCode() {
      if (!$hashCodeMemoized) {
        // Each step multiplies by 1000003 and then XORs in the next field, so the field order
        // changes the result. A null optional field contributes 0, and int overflow simply wraps
        // around.
        int h = 1;
        h *= 1000003;
        h ^= this.__typename.hashCode();
        h *= 1000003;
        h ^= (augustAccessToken == null) ? 0 : augustAccessToken.hashCode();
        h *= 1000003;
        h ^= this.chirpAccessToken.hashCode();
        h *= 1000003;
        h ^= (chirpRefreshToken == null) ? 0 : chirpRefreshToken.hashCode();
        h *= 1000003;
        h ^= (expiresAt == null) ? 0 : expiresAt.hashCode();
        h *= 1000003;
        h ^= this.chirpUser.hashCode();
        $hashCode = h;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    public static final class Mapper implements ResponseFieldMapper<RenewSessionMutation.RenewSession> {
      final ChirpUser.Mapper chirpUserFieldMapper = new ChirpUser.Mapper();

      @Override
      public RenewSessionMutation.RenewSession map(ResponseReader reader) {
        final String __typename = reader.readString($responseFields[0]);
        final String augustAccessToken = reader.readString($responseFields[1]);
        final String chirpAccessToken = reader.readString($responseFields[2]);
        final String chirpRefreshToken = reader.readString($responseFields[3]);
        // readCustomType returns whatever the adapter registered for CustomType.DATETIME produces.
        // That adapter must yield a DateTime, or this cast throws ClassCastException.
        final DateTime expiresAt = (DateTime) reader.readCustomType((ResponseField.CustomTypeField) $responseFields[4]);
        // The nested reader is scoped to the chirpUser object, so ChirpUser.Mapper resolves its
        // own $responseFields relative to that object.
        final ChirpUser chirpUser = reader.readObject($responseFields[5], new ResponseReader.ObjectReader<ChirpUser>() {
          @Override
          public ChirpUser read(ResponseReader reader) {
            return chirpUserFieldMapper.map(reader);
          }
        });
        return new RenewSessionMutation.RenewSession(__typename, augustAccessToken, chirpAccessToken, chirpRefreshToken, expiresAt, chirpUser);
      }
    }
  }

  public static class ChirpUser {
    /**
     * The third entry uses response name augustUserId and field name augustSubUserId, which
     * mirrors the alias in the query. Both ID fields are custom types that are held as String.
     */
    static final ResponseField[] $responseFields = {
      ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forCustomType("userId", "userId", null, false, CustomType.ID, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forCustomType("augustUserId", "augustSubUserId", null, true, CustomType.ID, Collections.<ResponseField.Condition>emptyList())
    };

    final String __typename;

    final String userId;

    final String augustUserId;

    private transient volatile String $toString;

    private transient volatile int $hashCode;

    private transient volatile boolean $hashCodeMemoized;

    public ChirpUser(String __typename, String userId,
        String augustUserId) {
      // userId is required and augustUserId is optional, matching the flags in $responseFields.
      this.__typename = Utils.checkNotNull(__typename, "__typename == null");
      this.userId = Utils.checkNotNull(userId, "userId == null");
      this.augustUserId = augustUserId;
    }

    public String __typename() {
      return this.__typename;
    }

    public String userId() {
      return this.userId;
    }

    public String augustUserId() {
      return this.augustUserId;
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          writer.writeString($responseFields[0], __typename);
          // ID values go through writeCustom so that the adapter registered for CustomType.ID
          // serialises them.
          writer.writeCustom((ResponseField.CustomTypeField) $responseFields[1], userId);
          writer.writeCustom((ResponseField.CustomTypeField) $responseFields[2], augustUserId);
        }
      };
    }

    @Override
    public String toString() {
      if ($toString == null) {
        $toString = "ChirpUser{"
          + "__typename=" + __typename + ", "
          + "userId=" + userId + ", "
          + "augustUserId=" + augustUserId
          + "}";
      }
      return $toString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof RenewSessionMutation.ChirpUser) {
        RenewSessionMutation.ChirpUser that = (RenewSessionMutation.ChirpUser) o;
        // The optional augustUserId is compared null-safely, so two users that both lack it count
        // as equal.
        return this.__typename.equals(that.__typename)
         && this.userId.equals(that.userId)
         && ((this.augustUserId == null) ? (that.augustUserId == null) : this.augustUserId.equals(that.augustUserId));
      }
      return false;
    }

    @Override
    public int hashCode() {
      // Uses the same multiply-then-XOR scheme as RenewSession; a null augustUserId contributes 0.
      if (!$hashCodeMemoized) {
        int h = 1;
        h *= 1000003;
        h ^= this.__typename.hashCode();
        h *= 1000003;
        h ^= this.userId.hashCode();
        h *= 1000003;
        h ^= (augustUserId == null) ? 0 : augustUserId.hashCode();
        $hashCode = h;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    public static final class Mapper implements ResponseFieldMapper<RenewSessionMutation.ChirpUser> {
      @Override
      public RenewSessionMutation.ChirpUser map(ResponseReader reader) {
        final String __typename = reader.readString($responseFields[0]);
        // The cast assumes the adapter for CustomType.ID yields a String. A null userId then fails
        // in the constructor, while a null augustUserId is accepted.
        final String userId = (String) reader.readCustomType((ResponseField.CustomTypeField) $responseFields[1]);
        final String augustUserId = (String) reader.readCustomType((ResponseField.CustomTypeField) $responseFields[2]);
        return new RenewSessionMutation.ChirpUser(__typename, userId, augustUserId);
      }
    }
  }
}
