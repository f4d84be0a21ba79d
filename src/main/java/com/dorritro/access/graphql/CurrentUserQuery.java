/*
 * Defines the GraphQL query that requests the currentUser field with its roles, assigned access
 * keys and favorite access points, and turns the JSON response into immutable Java objects and
 * back again. parse hands the response source to Apollo's SimpleOperationResponseParser, which
 * starts at Data.Mapper; each nested Mapper reads its fields in the order of its own
 * $responseFields array and builds the level below before calling the value class constructor, and
 * those constructors reject null for required fields. Each value class also has a marshaller that
 * writes the same fields in the same order. Each class also has equals, hashCode and toString
 * methods whose results are cached after first use. The query takes no variables, so an instance
 * holds no per-call state and any two instances behave the same.
 */
package com.dorritro.access.graphql;

import com.apollographql.apollo.api.FragmentResponseFieldMapper;
import com.apollographql.apollo.api.Operation;
import com.apollographql.apollo.api.OperationName;
import com.apollographql.apollo.api.Query;
import com.apollographql.apollo.api.Response;
import com.apollographql.apollo.api.ResponseField;
import com.apollographql.apollo.api.ResponseFieldMapper;
import com.apollographql.apollo.api.ResponseFieldMarshaller;
import com.apollographql.apollo.api.ResponseReader;
import com.apollographql.apollo.api.ResponseWriter;
import com.apollographql.apollo.api.internal.SimpleOperationResponseParser;
import com.apollographql.apollo.api.internal.Utils;
import com.apollographql.apollo.internal.QueryDocumentMinifier;
import com.apollographql.apollo.response.ScalarTypeAdapters;
import com.dorritro.access.graphql.fragment.AccessKeyFragment;
import com.dorritro.access.graphql.type.CustomType;
import com.dorritro.access.graphql.type.TimetableRuleState;
import com.dorritro.access.graphql.type.TimetableRuleType;
import com.dorritro.access.graphql.type.UserRoleType;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okio.BufferedSource;

/**
 * Data serves as both the raw and the wrapped result type, which is why wrapData can return its
 * argument unchanged. The variables type is the plain Operation.Variables because the document
 * declares no arguments.
 */
public final class CurrentUserQuery implements Query<CurrentUserQuery.Data, CurrentUserQuery.Data, Operation.Variables> {
  /**
   * operationId() returns this fixed value as it stands; nothing derives it from QUERY_DOCUMENT,
   * so changing the document text does not change this id.
   */
  public static final String OPERATION_ID = "fa968410aec9b5231a3c134147f0523e28feb0b902b55b53f9f6b31dc494b1c4";

  /**
   * Minified once at class load and then shared by every instance. The AccessKeyFragment
   * definition follows the operation because the operation spreads ...AccessKeyFragment, and
   * GraphQL requires every spread fragment to be defined in the same document. Each selection set
   * here must match the $responseFields array of the class that reads it, and __typename is
   * requested at every level because each mapper reads it first as a required string.
   */
  public static final String QUERY_DOCUMENT = QueryDocumentMinifier.minify(
    "query currentUser {\n"
        + "  currentUser {\n"
        + "    __typename\n"
        + "    userId\n"
        + "    isMockUser\n"
        + "    userRoles {\n"
        + "      __typename\n"
        + "      userRoleId\n"
        + "      userId\n"
        + "      type\n"
        + "      scopedClientId\n"
        + "      scopedPropertyId\n"
        + "    }\n"
        + "    assignedAccessKeys {\n"
        + "      __typename\n"
        + "      ...AccessKeyFragment\n"
        + "    }\n"
        + "    favoritesByUserId {\n"
        + "      __typename\n"
        + "      accessPointSettingsId\n"
        + "      accessPointId\n"
        + "      position\n"
        + "      accessPoint {\n"
        + "        __typename\n"
        + "        accessPointId\n"
        + "        friendlyName\n"
        + "        accessTimeout\n"
        + "        timezone\n"
        + "        imageId\n"
        + "        staffAccessOnly\n"
        + "        reservationOnly\n"
        + "        proximityRestriction\n"
        + "        image {\n"
        + "          __typename\n"
        + "          imageId\n"
        + "          cloudId\n"
        + "        }\n"
        + "        timetable {\n"
        + "          __typename\n"
        + "          days\n"
        + "          start\n"
        + "          end\n"
        + "          type\n"
        + "          state\n"
        + "          startDate\n"
        + "          endDate\n"
        + "        }\n"
        + "        property {\n"
        + "          __typename\n"
        + "          name\n"
        + "          propertyId\n"
        + "        }\n"
        + "      }\n"
        + "    }\n"
        + "  }\n"
        + "}\n"
        + "fragment AccessKeyFragment on AccessKey {\n"
        + "  __typename\n"
        + "  accessKeyId\n"
        + "  accessFrequency\n"
        + "  activatesAt\n"
        + "  activationStatus\n"
        + "  expiresAt\n"
        + "  revokedAt\n"
        + "  propertyId\n"
        + "  type\n"
        + "  property {\n"
        + "    __typename\n"
        + "    featureFlags\n"
        + "  }\n"
        + "  timetable {\n"
        + "    __typename\n"
        + "    days\n"
        + "    start\n"
        + "    end\n"
        + "    type\n"
        + "  }\n"
        + "  accessPointEventsByAccessKeyId {\n"
        + "    __typename\n"
        + "    accessPointEventId\n"
        + "    accessPointId\n"
        + "    endsAt\n"
        + "    startsAt\n"
        + "    state\n"
        + "  }\n"
        + "}"
  );

  /**
   * A single shared anonymous instance; the name it returns matches the name written after the
   * query keyword in QUERY_DOCUMENT.
   */
  public static final OperationName OPERATION_NAME = new OperationName() {
    @Override
    public String name() {
      // Keep this in step with the operation name in the document if either is renamed.
      return "currentUser";
    }
  };

  /**
   * The shared empty variables object, because the query has no arguments; nothing in this class
   * ever replaces it.
   */
  private final Operation.Variables variables = Operation.EMPTY_VARIABLES;

  @Override
  public String operationId() {
    return OPERATION_ID;
  }

  @Override
  public String queryDocument() {
    return QUERY_DOCUMENT;
  }

  @Override
  public Operation.Variables variables() {
    return variables;
  }

  @Override
  public ResponseFieldMapper<Data> responseFieldMapper() {
    // A fresh Data.Mapper is returned on each call. The nested mappers inside it are built once
    // per Data.Mapper and reused for every object and list element read during that parse.
    return new Data.Mapper();
  }

  @Override
  public CurrentUserQuery.Data wrapData(CurrentUserQuery.Data data) {
    // The identity suffices because the raw and wrapped types are both Data; no conversion is
    // needed.
    return data;
  }

  @Override
  public OperationName name() {
    return OPERATION_NAME;
  }

  @Override
  public Response<CurrentUserQuery.Data> parse(BufferedSource source)
      throws IOException {
    // Uses ScalarTypeAdapters.DEFAULT, so the ID custom scalars are decoded with the default
    // adapters. Callers that register their own adapters must use the two-argument overload
    // instead.
    return parse(source, ScalarTypeAdapters.DEFAULT);
  }

  @Override
  public Response<CurrentUserQuery.Data> parse(BufferedSource source, ScalarTypeAdapters scalarTypeAdapters)
      throws IOException {
    // Passes this operation to the parser so that the parser can reach the query's
    // responseFieldMapper(). The adapters argument decides how the fields declared with
    // CustomType.ID are turned into values.
    return SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters);
  }

  /**
   * Entry point for building the query. The Builder has no setters because there are no variables
   * to set.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Holds no state; it exists only to give a build() call in the same shape as queries that do
   * take variables.
   */
  public static final class Builder {
    Builder() {
    }

    /**
     * Returns a new instance on every call; the instances are interchangeable because all their
     * data is static or the shared empty variables.
     */
    public CurrentUserQuery build() {
      return new CurrentUserQuery();
    }
  }

  /**
   * Root of the parsed result. It wraps exactly one required currentUser object and is the type
   * that Response carries back to the caller.
   */
  public static class Data implements Operation.Data {
    /**
     * One entry, declared as not optional. Its index 0 is the position used by both the marshaller
     * and the Mapper, so the two must stay aligned with this array.
     */
    static final ResponseField[] $responseFields = {
      ResponseField.forObject("currentUser", "currentUser", null, false, Collections.<ResponseField.Condition>emptyList())
    };

    final CurrentUser currentUser;

    /**
     * Cache for toString(). It is volatile so that a string built by one thread is visible to
     * other threads, and transient so it is left out of any Java serialization of the object.
     */
    private transient volatile String $toString;

    /**
     * Cached hash value. It is only meaningful once $hashCodeMemoized is true, because 0 is also a
     * valid hash.
     */
    private transient volatile int $hashCode;

    private transient volatile boolean $hashCodeMemoized;

    public Data(CurrentUser currentUser) {
      // checkNotNull throws a NullPointerException with the given message when currentUser is
      // null, so a Data never holds a missing user and the methods below can dereference it
      // freely.
      this.currentUser = Utils.checkNotNull(currentUser, "currentUser == null");
    }

    public CurrentUser currentUser() {
      return this.currentUser;
    }

    @Override
    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          // Writes currentUser as a nested object under the key from $responseFields[0]. The
          // user's own marshaller then writes the fields inside that object.
          writer.writeObject($responseFields[0], currentUser.marshaller());
        }
      };
    }

    @Override
    public String toString() {
      // Built on first call only. Two threads racing here may each build the string, but both
      // results come from the same final fields, so either one may win.
      if ($toString == null) {
        $toString = "Data{"
          + "currentUser=" + currentUser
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
        // No null guard is needed because the constructor has already rejected a null currentUser.
        return this.currentUser.equals(that.currentUser);
      }
      return false;
    }

    @Override
    public int hashCode() {
      // Starts at 1, multiplies by 1000003 and XORs in the field hash; for example, a currentUser
      // hash of 7 gives 1000003 ^ 7 = 1000004.
      if (!$hashCodeMemoized) {
        int h = 1;
        h *= 1000003;
        h ^= currentUser.hashCode();
        // The hash is stored before the flag is set. A thread that sees the volatile flag as true
        // therefore also sees the stored hash; reversing the two writes could let a reader return
        // the default 0.
        $hashCode = h;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    public static final class Mapper implements ResponseFieldMapper<Data> {
      /**
       * Created once per Data.Mapper and reused, so parsing does not allocate a new CurrentUser
       * mapper for each read.
       */
      final CurrentUser.Mapper currentUserFieldMapper = new CurrentUser.Mapper();

      @Override
      public Data map(ResponseReader reader) {
        // readObject calls the ObjectReader with a reader scoped to the nested currentUser JSON
        // object, and the delegate maps the fields found there.
        final CurrentUser currentUser = reader.readObject($responseFields[0], new ResponseReader.ObjectReader<CurrentUser>() {
          @Override
          public CurrentUser read(ResponseReader reader) {
            return currentUserFieldMapper.map(reader);
          }
        });
        // If the reader yields null for the object, this constructor throws, so a response without
        // currentUser fails here rather than producing a partial Data.
        return new Data(currentUser);
      }
    }
  }

  /**
   * Holds the user scalars plus three lists. Each list is read and written element by element
   * through the matching nested class's Mapper and marshaller.
   */
  public static class CurrentUser {
    /**
     * All six entries are declared as not optional, and their order fixes the indexes 0 to 5 used
     * by the marshaller and the Mapper. userId is declared with the ID custom type but is held as
     * a String.
     */
    static final ResponseField[] $responseFields = {
      ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forCustomType("userId", "userId", null, false, CustomType.ID, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forBoolean("isMockUser", "isMockUser", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forList("userRoles", "userRoles", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forList("assignedAccessKeys", "assignedAccessKeys", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forList("favoritesByUserId", "favoritesByUserId", null, false, Collections.<ResponseField.Condition>emptyList())
    };

    final String __typename;

    final String userId;

    /**
     * A primitive, so it has no null state; the matching entry is declared as not optional.
     */
    final boolean isMockUser;

    /**
     * The list is stored as passed in. The cached toString and hashCode reflect its contents at
     * the first call, so the list should not be changed afterwards.
     */
    final List<UserRole> userRoles;

    final List<AssignedAccessKey> assignedAccessKeys;

    final List<FavoritesByUserId> favoritesByUserId;

    private transient volatile String $toString;

    private transient volatile int $hashCode;

    private transient volatile boolean $hashCodeMemoized;

    public CurrentUser(String __typename, String userId, boolean isMockUser, List<UserRole> userRoles,
        List<AssignedAccessKey> assignedAccessKeys, List<FavoritesByUserId> favoritesByUserId) {
      // Every reference field must be non-null, while an empty list is accepted. isMockUser needs
      // no check because a primitive can't be null.
      this.__typename = Utils.checkNotNull(__typename, "__typename == null");
      this.userId = Utils.checkNotNull(userId, "userId == null");
      this.isMockUser = isMockUser;
      this.userRoles = Utils.checkNotNull(userRoles, "userRoles == null");
      this.assignedAccessKeys = Utils.checkNotNull(assignedAccessKeys, "assignedAccessKeys == null");
      this.favoritesByUserId = Utils.checkNotNull(favoritesByUserId, "favoritesByUserId == null");
    }

    public String __typename() {
      return this.__typename;
    }

    public String userId() {
      return this.userId;
    }

    public boolean isMockUser() {
      return this.isMockUser;
    }

    public List<UserRole> userRoles() {
      return this.userRoles;
    }

    public List<AssignedAccessKey> assignedAccessKeys() {
      return this.assignedAccessKeys;
    }

    public List<FavoritesByUserId> favoritesByUserId() {
      return this.favoritesByUserId;
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          writer.writeString($responseFields[0], __typename);
          // The cast to CustomTypeField holds because entry 1 was built with forCustomType.
          // writeCustom needs that type so it can choose the scalar adapter for ID.
          writer.writeCustom((ResponseField.CustomTypeField) $responseFields[1], userId);
          writer.writeBoolean($responseFields[2], isMockUser);
          // Each role is written as an object through its own marshaller. The raw List parameter
          // is the same userRoles list passed as the second argument, which is why the unchecked
          // cast holds.
          writer.writeList($responseFields[3], userRoles, new ResponseWriter.ListWriter() {
            @Override
            public void write(List items, ResponseWriter.ListItemWriter listItemWriter) {
              for (UserRole item : (List<UserRole>) items) {
                listItemWriter.writeObject(item.marshaller());
              }
            }
          });
          // Access keys are written the same way. Each element's marshaller writes __typename
          // followed by the flattened fragment fields.
          writer.writeList($responseFields[4], assignedAccessKeys, new ResponseWriter.ListWriter() {
            @Override
            public void write(List items, ResponseWriter.ListItemWriter listItemWriter) {
              for (AssignedAccessKey item : (List<AssignedAccessKey>) items) {
                listItemWriter.writeObject(item.marshaller());
              }
            }
          });
          // Favorites are written in list order, and each carries its nested access point object.
          writer.writeList($responseFields[5], favoritesByUserId, new ResponseWriter.ListWriter() {
            @Override
            public void write(List items, ResponseWriter.ListItemWriter listItemWriter) {
              for (FavoritesByUserId item : (List<FavoritesByUserId>) items) {
                listItemWriter.writeObject(item.marshaller());
              }
            }
          });
        }
      };
    }

    @Override
    public String toString() {
      if ($toString == null) {
        // Includes each list's toString, so the cached string embeds every nested element's own
        // cached string.
        $toString = "CurrentUser{"
          + "__typename=" + __typename + ", "
          + "userId=" + userId + ", "
          + "isMockUser=" + isMockUser + ", "
          + "userRoles=" + userRoles + ", "
          + "assignedAccessKeys=" + assignedAccessKeys + ", "
          + "favoritesByUserId=" + favoritesByUserId
          + "}";
      }
      return $toString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof CurrentUser) {
        CurrentUser that = (CurrentUser) o;
        // Lists are compared with List.equals, so two users with the same roles in a different
        // order are not equal.
        return this.__typename.equals(that.__typename)
         && this.userId.equals(that.userId)
         && this.isMockUser == that.isMockUser
         && this.userRoles.equals(that.userRoles)
         && this.assignedAccessKeys.equals(that.assignedAccessKeys)
         && this.favoritesByUserId.equals(that.favoritesByUserId);
      }
      return false;
    }

    @Override
    public int hashCode() {
      if (!$hashCodeMemoized) {
        // Each step multiplies by 1000003 and then XORs in the next field; int overflow simply
        // wraps. isMockUser contributes Boolean.hashCode, which is 1231 for true and 1237 for
        // false.
        int h = 1;
        h *= 1000003;
        h ^= __typename.hashCode();
        h *= 1000003;
        h ^= userId.hashCode();
        h *= 1000003;
        h ^= Boolean.valueOf(isMockUser).hashCode();
        h *= 1000003;
        h ^= userRoles.hashCode();
        h *= 1000003;
        h ^= assignedAccessKeys.hashCode();
        h *= 1000003;
        h ^= favoritesByUserId.hashCode();
        $hashCode = h;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    public static final class Mapper implements ResponseFieldMapper<CurrentUser> {
      /**
       * These three mappers are shared across every element of their lists within one
       * CurrentUser.Mapper. They work only with the reader passed into each call.
       */
      final UserRole.Mapper userRoleFieldMapper = new UserRole.Mapper();

      final AssignedAccessKey.Mapper assignedAccessKeyFieldMapper = new AssignedAccessKey.Mapper();

      final FavoritesByUserId.Mapper favoritesByUserIdFieldMapper = new FavoritesByUserId.Mapper();

      @Override
      public CurrentUser map(ResponseReader reader) {
        // Fields are read in array order from index 0 to 5. Each read uses the same entry that the
        // marshaller writes with.
        final String __typename = reader.readString($responseFields[0]);
        // Uses the cast to CustomTypeField so the ID value is decoded through the scalar adapters
        // into a String.
        final String userId = reader.readCustomType((ResponseField.CustomTypeField) $responseFields[1]);
        final boolean isMockUser = reader.readBoolean($responseFields[2]);
        // readList calls this ListReader once per array element; each element is read as an object
        // and mapped by the shared role mapper.
        final List<UserRole> userRoles = reader.readList($responseFields[3], new ResponseReader.ListReader<UserRole>() {
          @Override
          public UserRole read(ResponseReader.ListItemReader listItemReader) {
            return listItemReader.readObject(new ResponseReader.ObjectReader<UserRole>() {
              @Override
              public UserRole read(ResponseReader reader) {
                return userRoleFieldMapper.map(reader);
              }
            });
          }
        });
        // Each access key element is read the same way; the conditional fragment handling happens
        // inside AssignedAccessKey.Mapper.
        final List<AssignedAccessKey> assignedAccessKeys = reader.readList($responseFields[4], new ResponseReader.ListReader<AssignedAccessKey>() {
          @Override
          public AssignedAccessKey read(ResponseReader.ListItemReader listItemReader) {
            return listItemReader.readObject(new ResponseReader.ObjectReader<AssignedAccessKey>() {
              @Override
              public AssignedAccessKey read(ResponseReader reader) {
                return assignedAccessKeyFieldMapper.map(reader);
              }
            });
          }
        });
        final List<FavoritesByUserId> favoritesByUserId = reader.readList($responseFields[5], new ResponseReader.ListReader<FavoritesByUserId>() {
          @Override
          public FavoritesByUserId read(ResponseReader.ListItemReader listItemReader) {
            return listItemReader.readObject(new ResponseReader.ObjectReader<FavoritesByUserId>() {
              @Override
              public FavoritesByUserId read(ResponseReader reader) {
                return favoritesByUserIdFieldMapper.map(reader);
              }
            });
          }
        });
        // The constructor repeats the null checks, so a null list or id from the reader surfaces
        // here as a NullPointerException naming the field.
        return new CurrentUser(__typename, userId, isMockUser, userRoles, assignedAccessKeys, favoritesByUserId);
      }
    }
  }

  /**
   * One role of the user. Only __typename and userRoleId are required; the other four values may
   * be null.
   */
  public static class UserRole {
    /**
     * Entries 2 to 5 are declared as optional, which matches the unchecked constructor parameters.
     * The type entry is read as a plain string and converted to UserRoleType in the Mapper.
     */
    static final ResponseField[] $responseFields = {
      ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forCustomType("userRoleId", "userRoleId", null, false, CustomType.ID, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forCustomType("userId", "userId", null, true, CustomType.ID, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("type", "type", null, true, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forCustomType("scopedClientId", "scopedClientId", null, true, CustomType.ID, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forCustomType("scopedPropertyId", "scopedPropertyId", null, true, CustomType.ID, Collections.<ResponseField.Condition>emptyList())
    };

    final String __typename;

    final String userRoleId;

    /**
     * Marked deprecated but still read, written, compared and hashed like every other field.
     */
    @java.lang.Deprecated
    final String userId;

    @java.lang.Deprecated
    final UserRoleType type;

    @java.lang.Deprecated
    final String scopedClientId;

    final String scopedPropertyId;

    private transient volatile String $toString;

    private transient volatile int $hashCode;

    private transient volatile boolean $hashCodeMemoized;

    public UserRole(String __typename, String userRoleId, @Deprecated String userId, @Deprecated UserRoleType type,
        @Deprecated String scopedClientId, String scopedPropertyId) {
      this.__typename = Utils.checkNotNull(__typename, "__typename == null");
      this.userRoleId = Utils.checkNotNull(userRoleId, "userRoleId == null");
      // Optional fields are stored without a null check, so equals, hashCode and the marshaller
      // all handle null for them.
      this.userId = userId;
      this.type = type;
      this.scopedClientId = scopedClientId;
      this.scopedPropertyId = scopedPropertyId;
    }

    public String __typename() {
      return this.__typename;
    }

    public String userRoleId() {
      return this.userRoleId;
    }

    @java.lang.Deprecated
    public String userId() {
      return this.userId;
    }

    @java.lang.Deprecated
    public UserRoleType type() {
      return this.type;
    }

    @java.lang.Deprecated
    public String scopedClientId() {
      return this.scopedClientId;
    }

    public String scopedPropertyId() {
      return this.scopedPropertyId;
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          writer.writeString($responseFields[0], __typename);
          writer.writeCustom((ResponseField.CustomTypeField) $responseFields[1], userRoleId);
          writer.writeCustom((ResponseField.CustomTypeField) $responseFields[2], userId);
          // The enum is written as its raw string value, and a null type is written as null
          // instead of being dereferenced.
          writer.writeString($responseFields[3], type != null ? type.rawValue() : null);
          writer.writeCustom((ResponseField.CustomTypeField) $responseFields[4], scopedClientId);
          writer.writeCustom((ResponseField.CustomTypeField) $responseFields[5], scopedPropertyId);
        }
      };
    }

    @Override
    public String toString() {
      if ($toString == null) {
        $toString = "UserRole{"
          + "__typename=" + __typename + ", "
          + "userRoleId=" + userRoleId + ", "
          + "userId=" + userId + ", "
          + "type=" + type + ", "
          + "scopedClientId=" + scopedClientId + ", "
          + "scopedPropertyId=" + scopedPropertyId
          + "}";
      }
      return $toString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof UserRole) {
        UserRole that = (UserRole) o;
        // The required fields are compared directly, while every optional field uses a null-safe
        // comparison in which two nulls count as equal.
        return this.__typename.equals(that.__typename)
         && this.userRoleId.equals(that.userRoleId)
         && (this.userId == null ? that.userId == null : this.userId.equals(that.userId))
         && (this.type == null ? that.type == null : this.type.equals(that.type))
         && (this.scopedClientId == null ? that.scopedClientId == null : this.scopedClientId.equals(that.scopedClientId))
         && (this.scopedPropertyId == null ? that.scopedPropertyId == null : this.scopedPropertyId.equals(that.scopedPropertyId));
      }
      return false;
    }

    @Override
    public int hashCode() {
      if (!$hashCodeMemoized) {
        int h = 1;
        h *= 1000003;
        h ^= __typename.hashCode();
        h *= 1000003;
        h ^= userRoleId.hashCode();
        h *= 1000003;
        // A null optional field contributes 0 to the hash, which keeps hashCode consistent with
        // the null-equals-null rule in equals.
        h ^= (userId == null) ? 0 : userId.hashCode();
        h *= 1000003;
        h ^= (type == null) ? 0 : type.hashCode();
        h *= 1000003;
        h ^= (scopedClientId == null) ? 0 : scopedClientId.hashCode();
        h *= 1000003;
        h ^= (scopedPropertyId == null) ? 0 : scopedPropertyId.hashCode();
        $hashCode = h;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    public static final class Mapper implements ResponseFieldMapper<UserRole> {
      @Override
      public UserRole map(ResponseReader reader) {
        final String __typename = reader.readString($responseFields[0]);
        final String userRoleId = reader.readCustomType((ResponseField.CustomTypeField) $responseFields[1]);
        final String userId = reader.readCustomType((ResponseField.CustomTypeField) $responseFields[2]);
        final UserRoleType type;
        final String typeStr = reader.readString($responseFields[3]);
        // A null string gives a null type without calling safeValueOf. Any non-null string,
        // including an unexpected one, is passed to UserRoleType.safeValueOf.
        type = typeStr != null ? UserRoleType.safeValueOf(typeStr) : null;
        final String scopedClientId = reader.readCustomType((ResponseField.CustomTypeField) $responseFields[4]);
        final String scopedPropertyId = reader.readCustomType((ResponseField.CustomTypeField) $responseFields[5]);
        return new UserRole(__typename, userRoleId, userId, type, scopedClientId, scopedPropertyId);
      }
    }
  }

  /**
   * Wraps one assigned access key. Its fields come entirely from the AccessKeyFragment spread, so
   * apart from __typename it holds only the Fragments group.
   */
  public static class AssignedAccessKey {
    /**
     * Both entries use the response name __typename. The first reads the type name as a string,
     * and the second is the fragment entry conditioned on the type AccessKey, which
     * readConditional uses.
     */
    static final ResponseField[] $responseFields = {
      ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forFragment("__typename", "__typename", Arrays.asList("AccessKey"))
    };

    final String __typename;

    /**
     * Private and reached through fragments(); it holds the parsed AccessKeyFragment for this key.
     */
    private final Fragments fragments;

    private transient volatile String $toString;

    private transient volatile int $hashCode;

    private transient volatile boolean $hashCodeMemoized;

    public AssignedAccessKey(String __typename, Fragments fragments) {
      this.__typename = Utils.checkNotNull(__typename, "__typename == null");
      this.fragments = Utils.checkNotNull(fragments, "fragments == null");
    }

    public String __typename() {
      return this.__typename;
    }

    public Fragments fragments() {
      return this.fragments;
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          writer.writeString($responseFields[0], __typename);
          // The fragment writes into the same writer, so its fields land beside __typename in one
          // flat object. This mirrors the spread in the query rather than nesting a child object.
          fragments.marshaller().marshal(writer);
        }
      };
    }

    @Override
    public String toString() {
      if ($toString == null) {
        $toString = "AssignedAccessKey{"
          + "__typename=" + __typename + ", "
          + "fragments=" + fragments
          + "}";
      }
      return $toString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof AssignedAccessKey) {
        AssignedAccessKey that = (AssignedAccessKey) o;
        return this.__typename.equals(that.__typename)
         && this.fragments.equals(that.fragments);
      }
      return false;
    }

    @Override
    public int hashCode() {
      if (!$hashCodeMemoized) {
        int h = 1;
        h *= 1000003;
        h ^= __typename.hashCode();
        h *= 1000003;
        h ^= fragments.hashCode();
        $hashCode = h;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    public static final class Mapper implements ResponseFieldMapper<AssignedAccessKey> {
      final Fragments.Mapper fragmentsFieldMapper = new Fragments.Mapper();

      @Override
      public AssignedAccessKey map(ResponseReader reader) {
        final String __typename = reader.readString($responseFields[0]);
        // readConditional passes the object's type name as conditionalType together with a reader
        // over the same object, so the fragment fields are read at this level.
        final Fragments fragments = reader.readConditional($responseFields[1], new ResponseReader.ConditionalTypeReader<Fragments>() {
          @Override
          public Fragments read(String conditionalType, ResponseReader reader) {
            return fragmentsFieldMapper.map(reader, conditionalType);
          }
        });
        return new AssignedAccessKey(__typename, fragments);
      }
    }

    /**
     * Groups the fragments spread into the access key selection; here that is the single
     * AccessKeyFragment.
     */
    public static class Fragments {
      final AccessKeyFragment accessKeyFragment;

      private transient volatile String $toString;

      private transient volatile int $hashCode;

      private transient volatile boolean $hashCodeMemoized;

      /**
       * The fragment is required, so every AssignedAccessKey carries a full AccessKeyFragment.
       */
      public Fragments(AccessKeyFragment accessKeyFragment) {
        this.accessKeyFragment = Utils.checkNotNull(accessKeyFragment, "accessKeyFragment == null");
      }

      public AccessKeyFragment accessKeyFragment() {
        return this.accessKeyFragment;
      }

      public ResponseFieldMarshaller marshaller() {
        return new ResponseFieldMarshaller() {
          @Override
          public void marshal(ResponseWriter writer) {
            final AccessKeyFragment $accessKeyFragment = accessKeyFragment;
            if ($accessKeyFragment != null) {
              // Delegates to the fragment's own marshaller, which writes the fragment's fields
              // through the shared writer.
              $accessKeyFragment.marshaller().marshal(writer);
            }
          }
        };
      }

      @Override
      public String toString() {
        if ($toString == null) {
          $toString = "Fragments{"
            + "accessKeyFragment=" + accessKeyFragment
            + "}";
        }
        return $toString;
      }

      @Override
      public boolean equals(Object o) {
        if (o == this) {
          return true;
        }
        if (o instanceof Fragments) {
          Fragments that = (Fragments) o;
          // Equality of the group rests entirely on AccessKeyFragment.equals.
          return this.accessKeyFragment.equals(that.accessKeyFragment);
        }
        return false;
      }

      @Override
      public int hashCode() {
        if (!$hashCodeMemoized) {
          int h = 1;
          h *= 1000003;
          h ^= accessKeyFragment.hashCode();
          $hashCode = h;
          $hashCodeMemoized = true;
        }
        return $hashCode;
      }

      public static final class Mapper implements FragmentResponseFieldMapper<Fragments> {
        /**
         * Parses the fields selected in the fragment definition. That selection differs from the
         * timetable selection under favorites, so these fields are handled by the fragment's own
         * classes, not by Timetable here.
         */
        final AccessKeyFragment.Mapper accessKeyFragmentFieldMapper = new AccessKeyFragment.Mapper();

        @Override
        public Fragments map(ResponseReader reader, String conditionalType) {
          // conditionalType is not consulted, so the AccessKeyFragment mapping runs whatever type
          // name arrived. A null result fails the explicit check with a named message before the
          // Fragments constructor is reached.
          AccessKeyFragment accessKeyFragment = accessKeyFragmentFieldMapper.map(reader);
          return new Fragments(Utils.checkNotNull(accessKeyFragment, "accessKeyFragment == null"));
        }
      }
    }
  }

  /**
   * One favorite entry. It links a settings id and an access point id to the full nested access
   * point object and an optional position.
   */
  public static class FavoritesByUserId {
    /**
     * Only position is declared as optional. The accessPoint entry is a required nested object
     * whose fields are listed in AccessPoint.$responseFields.
     */
    static final ResponseField[] $responseFields = {
      ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forCustomType("accessPointSettingsId", "accessPointSettingsId", null, false, CustomType.ID, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forCustomType("accessPointId", "accessPointId", null, false, CustomType.ID, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forInt("position", "position", null, true, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forObject("accessPoint", "accessPoint", null, false, Collections.<ResponseField.Condition>emptyList())
    };

    final String __typename;

    final String accessPointSettingsId;

    final String accessPointId;

    /**
     * Held as a boxed Integer so that a missing position stays null instead of turning into 0.
     */
    final Integer position;

    final AccessPoint accessPoint;

    private transient volatile String $toString;

    private transient volatile int $hashCode;

    private transient volatile boolean $hashCodeMemoized;

    public FavoritesByUserId(String __typename, String accessPointSettingsId, String accessPointId,
        Integer position, AccessPoint accessPoint) {
      this.__typename = Utils.checkNotNull(__typename, "__typename == null");
      this.accessPointSettingsId = Utils.checkNotNull(accessPointSettingsId, "accessPointSettingsId == null");
      this.accessPointId = Utils.checkNotNull(accessPointId, "accessPointId == null");
      this.position = position;
      // accessPoint is required while position is not, so a favorite without a position is valid
      // but one without its access point throws.
      this.accessPoint = Utils.checkNotNull(accessPoint, "accessPoint == null");
    }

    public String __typename() {
      return this.__typename;
    }

    public String accessPointSettingsId() {
      return this.accessPointSettingsId;
    }

    public String accessPointId() {
      return this.accessPointId;
    }

    public Integer position() {
      return this.position;
    }

    public AccessPoint accessPoint() {
      return this.accessPoint;
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          writer.writeString($responseFields[0], __typename);
          writer.writeCustom((ResponseField.CustomTypeField) $responseFields[1], accessPointSettingsId);
          writer.writeCustom((ResponseField.CustomTypeField) $responseFields[2], accessPointId);
          // The nullable Integer is passed through as it is, so a null position is written as
          // null.
          writer.writeInt($responseFields[3], position);
          writer.writeObject($responseFields[4], accessPoint.marshaller());
        }
      };
    }

    @Override
    public String toString() {
      if ($toString == null) {
        $toString = "FavoritesByUserId{"
          + "__typename=" + __typename + ", "
          + "accessPointSettingsId=" + accessPointSettingsId + ", "
          + "accessPointId=" + accessPointId + ", "
          + "position=" + position + ", "
          + "accessPoint=" + accessPoint
          + "}";
      }
      return $toString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof FavoritesByUserId) {
        FavoritesByUserId that = (FavoritesByUserId) o;
        return this.__typename.equals(that.__typename)
         && this.accessPointSettingsId.equals(that.accessPointSettingsId)
         && this.accessPointId.equals(that.accessPointId)
         && (this.position == null ? that.position == null : this.position.equals(that.position))
         && this.accessPoint.equals(that.accessPoint);
      }
      return false;
    }

    @Override
    public int hashCode() {
      if (!$hashCodeMemoized) {
        int h = 1;
        h *= 1000003;
        h ^= __typename.hashCode();
        h *= 1000003;
        h ^= accessPointSettingsId.hashCode();
        h *= 1000003;
        h ^= accessPointId.hashCode();
        h *= 1000003;
        // A null position contributes 0, so a null position and a position of 0 can produce the
        // same hash, while equals still tells them apart.
        h ^= (position == null) ? 0 : position.hashCode();
        h *= 1000003;
        h ^= accessPoint.hashCode();
        $hashCode = h;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    public static final class Mapper implements ResponseFieldMapper<FavoritesByUserId> {
      final AccessPoint.Mapper accessPointFieldMapper = new AccessPoint.Mapper();

      @Override
      public FavoritesByUserId map(ResponseReader reader) {
        final String __typename = reader.readString($responseFields[0]);
        final String accessPointSettingsId = reader.readCustomType((ResponseField.CustomTypeField) $responseFields[1]);
        final String accessPointId = reader.readCustomType((ResponseField.CustomTypeField) $responseFields[2]);
        // Read into an Integer, which keeps null intact when the value is absent.
        final Integer position = reader.readInt($responseFields[3]);
        // The nested access point is mapped by a mapper created once per FavoritesByUserId.Mapper
        // and shared by every favorite in the list.
        final AccessPoint accessPoint = reader.readObject($responseFields[4], new ResponseReader.ObjectReader<AccessPoint>() {
          @Override
          public AccessPoint read(ResponseReader reader) {
            return accessPointFieldMapper.map(reader);
          }
        });
        return new FavoritesByUserId(__typename, accessPointSettingsId, accessPointId, position, accessPoint);
      }
    }
  }

  /**
   * One access point together with its optional image, optional timetable list and required
   * property. This class holds the most fields of any here, so its indexes are the easiest to get
   * out of step.
   */
  public static class AccessPoint {
    /**
     * Twelve entries at indexes 0 to 11. Only imageId, image and timetable are declared as
     * optional, which matches the unchecked constructor parameters.
     */
    static final ResponseField[] $responseFields = {
      ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forCustomType("accessPointId", "accessPointId", null, false, CustomType.ID, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("friendlyName", "friendlyName", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forInt("accessTimeout", "accessTimeout", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("timezone", "timezone", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forCustomType("imageId", "imageId", null, true, CustomType.ID, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forBoolean("staffAccessOnly", "staffAccessOnly", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forBoolean("reservationOnly", "reservationOnly", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forBoolean("proximityRestriction", "proximityRestriction", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forObject("image", "image", null, true, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forList("timetable", "timetable", null, true, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forObject("property", "property", null, false, Collections.<ResponseField.Condition>emptyList())
    };

    final String __typename;

    final String accessPointId;

    @java.lang.Deprecated
    final String friendlyName;

    /**
     * A primitive int: the value is required and can never be null once the object is built.
     */
    final int accessTimeout;

    final String timezone;

    final String imageId;

    @java.lang.Deprecated
    final boolean staffAccessOnly;

    @java.lang.Deprecated
    final boolean reservationOnly;

    final boolean proximityRestriction;

    /**
     * Optional; null when the response has no image. imageId is a separate optional scalar and is
     * not checked against image.imageId.
     */
    final Image image;

    /**
     * Optional; unlike the lists in CurrentUser this may be null, so equals and hashCode guard it.
     */
    final List<Timetable> timetable;

    final Property property;

    private transient volatile String $toString;

    private transient volatile int $hashCode;

    private transient volatile boolean $hashCodeMemoized;

    public AccessPoint(String __typename, String accessPointId, @Deprecated String friendlyName,
        int accessTimeout, String timezone, String imageId, @Deprecated boolean staffAccessOnly,
        @Deprecated boolean reservationOnly, boolean proximityRestriction, Image image,
        List<Timetable> timetable, Property property) {
      this.__typename = Utils.checkNotNull(__typename, "__typename == null");
      this.accessPointId = Utils.checkNotNull(accessPointId, "accessPointId == null");
      // friendlyName is required even though it is deprecated, so a missing name still fails
      // construction.
      this.friendlyName = Utils.checkNotNull(friendlyName, "friendlyName == null");
      this.accessTimeout = accessTimeout;
      this.timezone = Utils.checkNotNull(timezone, "timezone == null");
      this.imageId = imageId;
      this.staffAccessOnly = staffAccessOnly;
      this.reservationOnly = reservationOnly;
      this.proximityRestriction = proximityRestriction;
      // image and timetable are stored without checks, because both may be absent.
      this.image = image;
      this.timetable = timetable;
      this.property = Utils.checkNotNull(property, "property == null");
    }

    public String __typename() {
      return this.__typename;
    }

    public String accessPointId() {
      return this.accessPointId;
    }

    @java.lang.Deprecated
    public String friendlyName() {
      return this.friendlyName;
    }

    public int accessTimeout() {
      return this.accessTimeout;
    }

    public String timezone() {
      return this.timezone;
    }

    public String imageId() {
      return this.imageId;
    }

    @java.lang.Deprecated
    public boolean staffAccessOnly() {
      return this.staffAccessOnly;
    }

    @java.lang.Deprecated
    public boolean reservationOnly() {
      return this.reservationOnly;
    }

    public boolean proximityRestriction() {
      return this.proximityRestriction;
    }

    public Image image() {
      return this.image;
    }

    public List<Timetable> timetable() {
      return this.timetable;
    }

    public Property property() {
      return this.property;
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          writer.writeString($responseFields[0], __typename);
          writer.writeCustom((ResponseField.CustomTypeField) $responseFields[1], accessPointId);
          writer.writeString($responseFields[2], friendlyName);
          writer.writeInt($responseFields[3], accessTimeout);
          writer.writeString($responseFields[4], timezone);
          writer.writeCustom((ResponseField.CustomTypeField) $responseFields[5], imageId);
          writer.writeBoolean($responseFields[6], staffAccessOnly);
          writer.writeBoolean($responseFields[7], reservationOnly);
          writer.writeBoolean($responseFields[8], proximityRestriction);
          // A null image is written as a null object value instead of calling a marshaller on it.
          writer.writeObject($responseFields[9], image != null ? image.marshaller() : null);
          writer.writeList($responseFields[10], timetable, new ResponseWriter.ListWriter() {
            @Override
            public void write(List items, ResponseWriter.ListItemWriter listItemWriter) {
              for (Timetable item : (List<Timetable>) items) {
                // Each timetable rule writes itself as an object through its own marshaller.
                listItemWriter.writeObject(item.marshaller());
              }
            }
          });
          // property is never null here because the constructor rejected null, so its marshaller
          // can be called directly.
          writer.writeObject($responseFields[11], property.marshaller());
        }
      };
    }

    @Override
    public String toString() {
      if ($toString == null) {
        $toString = "AccessPoint{"
          + "__typename=" + __typename + ", "
          + "accessPointId=" + accessPointId + ", "
          + "friendlyName=" + friendlyName + ", "
          + "accessTimeout=" + accessTimeout + ", "
          + "timezone=" + timezone + ", "
          + "imageId=" + imageId + ", "
          + "staffAccessOnly=" + staffAccessOnly + ", "
          + "reservationOnly=" + reservationOnly + ", "
          + "proximityRestriction=" + proximityRestriction + ", "
          + "image=" + image + ", "
          + "timetable=" + timetable + ", "
          + "property=" + property
          + "}";
      }
      return $toString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof AccessPoint) {
        AccessPoint that = (AccessPoint) o;
        // Compares all twelve fields; imageId, image and timetable use null-safe comparisons, and
        // the primitives use ==.
        return this.__typename.equals(that.__typename)
         && this.accessPointId.equals(that.accessPointId)
         && this.friendlyName.equals(that.friendlyName)
         && this.accessTimeout == that.accessTimeout
         && this.timezone.equals(that.timezone)
         && (this.imageId == null ? that.imageId == null : this.imageId.equals(that.imageId))
         && this.staffAccessOnly == that.staffAccessOnly
         && this.reservationOnly == that.reservationOnly
         && this.proximityRestriction == that.proximityRestriction
         && (this.image == null ? that.image == null : this.image.equals(that.image))
         && (this.timetable == null ? that.timetable == null : this.timetable.equals(that.timetable))
         && this.property.equals(that.property);
      }
      return false;
    }

    @Override
    public int hashCode() {
      if (!$hashCodeMemoized) {
        int h = 1;
        h *= 1000003;
        h ^= __typename.hashCode();
        h *= 1000003;
        h ^= accessPointId.hashCode();
        h *= 1000003;
        h ^= friendlyName.hashCode();
        h *= 1000003;
        // The int is XORed in directly with no hashCode call, since Integer.hashCode of an int is
        // the value itself; for example, a timeout of 30 flips the low bits 11110 of h.
        h ^= accessTimeout;
        h *= 1000003;
        h ^= timezone.hashCode();
        h *= 1000003;
        h ^= (imageId == null) ? 0 : imageId.hashCode();
        h *= 1000003;
        h ^= Boolean.valueOf(staffAccessOnly).hashCode();
        h *= 1000003;
        h ^= Boolean.valueOf(reservationOnly).hashCode();
        h *= 1000003;
        h ^= Boolean.valueOf(proximityRestriction).hashCode();
        h *= 1000003;
        h ^= (image == null) ? 0 : image.hashCode();
        h *= 1000003;
        h ^= (timetable == null) ? 0 : timetable.hashCode();
        h *= 1000003;
        h ^= property.hashCode();
        $hashCode = h;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    public static final class Mapper implements ResponseFieldMapper<AccessPoint> {
      final Image.Mapper imageFieldMapper = new Image.Mapper();

      final Timetable.Mapper timetableFieldMapper = new Timetable.Mapper();

      final Property.Mapper propertyFieldMapper = new Property.Mapper();

      @Override
      public AccessPoint map(ResponseReader reader) {
        final String __typename = reader.readString($responseFields[0]);
        final String accessPointId = reader.readCustomType((ResponseField.CustomTypeField) $responseFields[1]);
        final String friendlyName = reader.readString($responseFields[2]);
        // The result is assigned to a primitive int, so if the reader yields null for this
        // required field, unboxing throws before the constructor runs.
        final int accessTimeout = reader.readInt($responseFields[3]);
        final String timezone = reader.readString($responseFields[4]);
        final String imageId = reader.readCustomType((ResponseField.CustomTypeField) $responseFields[5]);
        // Each of these three booleans is assigned to a primitive in the same way, so they are
        // subject to the same unboxing rule as accessTimeout.
        final boolean staffAccessOnly = reader.readBoolean($responseFields[6]);
        final boolean reservationOnly = reader.readBoolean($responseFields[7]);
        final boolean proximityRestriction = reader.readBoolean($responseFields[8]);
        // For the optional image, the reader yields null when the field is absent or null, and the
        // ObjectReader is used only when an object is present.
        final Image image = reader.readObject($responseFields[9], new ResponseReader.ObjectReader<Image>() {
          @Override
          public Image read(ResponseReader reader) {
            return imageFieldMapper.map(reader);
          }
        });
        // Each rule in the optional timetable array is mapped by the shared timetable mapper.
        final List<Timetable> timetable = reader.readList($responseFields[10], new ResponseReader.ListReader<Timetable>() {
          @Override
          public Timetable read(ResponseReader.ListItemReader listItemReader) {
            return listItemReader.readObject(new ResponseReader.ObjectReader<Timetable>() {
              @Override
              public Timetable read(ResponseReader reader) {
                return timetableFieldMapper.map(reader);
              }
            });
          }
        });
        final Property property = reader.readObject($responseFields[11], new ResponseReader.ObjectReader<Property>() {
          @Override
          public Property read(ResponseReader reader) {
            return propertyFieldMapper.map(reader);
          }
        });
        // The constructor receives the arguments in the same order as the fields are declared;
        // changing that order would put values into the wrong fields without any compile error
        // when the types match.
        return new AccessPoint(__typename, accessPointId, friendlyName, accessTimeout, timezone, imageId, staffAccessOnly, reservationOnly, proximityRestriction, image, timetable, property);
      }
    }
  }

  /**
   * An image reference with its type name, image id and cloud id, all of them required.
   */
  public static class Image {
    /**
     * All three entries are declared as not optional, and the two id entries use the ID custom
     * type.
     */
    static final ResponseField[] $responseFields = {
      ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forCustomType("imageId", "imageId", null, false, CustomType.ID, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forCustomType("cloudId", "cloudId", null, false, CustomType.ID, Collections.<ResponseField.Condition>emptyList())
    };

    final String __typename;

    final String imageId;

    final String cloudId;

    private transient volatile String $toString;

    private transient volatile int $hashCode;

    private transient volatile boolean $hashCodeMemoized;

    public Image(String __typename, String imageId, String cloudId) {
      this.__typename = Utils.checkNotNull(__typename, "__typename == null");
      // Both ids are required, so an image object that lacks either one fails construction, even
      // though the image as a whole is optional on AccessPoint.
      this.imageId = Utils.checkNotNull(imageId, "imageId == null");
      this.cloudId = Utils.checkNotNull(cloudId, "cloudId == null");
    }

    public String __typename() {
      return this.__typename;
    }

    public String imageId() {
      return this.imageId;
    }

    public String cloudId() {
      return this.cloudId;
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          writer.writeString($responseFields[0], __typename);
          writer.writeCustom((ResponseField.CustomTypeField) $responseFields[1], imageId);
          writer.writeCustom((ResponseField.CustomTypeField) $responseFields[2], cloudId);
        }
      };
    }

    @Override
    public String toString() {
      if ($toString == null) {
        $toString = "Image{"
          + "__typename=" + __typename + ", "
          + "imageId=" + imageId + ", "
          + "cloudId=" + cloudId
          + "}";
      }
      return $toString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof Image) {
        Image that = (Image) o;
        // There are no optional fields, so every comparison can dereference directly.
        return this.__typename.equals(that.__typename)
         && this.imageId.equals(that.imageId)
         && this.cloudId.equals(that.cloudId);
      }
      return false;
    }

    @Override
    public int hashCode() {
      if (!$hashCodeMemoized) {
        int h = 1;
        h *= 1000003;
        h ^= __typename.hashCode();
        h *= 1000003;
        h ^= imageId.hashCode();
        h *= 1000003;
        h ^= cloudId.hashCode();
        $hashCode = h;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    public static final class Mapper implements ResponseFieldMapper<Image> {
      @Override
      public Image map(ResponseReader reader) {
        final String __typename = reader.readString($responseFields[0]);
        // Both ids are decoded through the ID scalar adapter, in array order.
        final String imageId = reader.readCustomType((ResponseField.CustomTypeField) $responseFields[1]);
        final String cloudId = reader.readCustomType((ResponseField.CustomTypeField) $responseFields[2]);
        return new Image(__typename, imageId, cloudId);
      }
    }
  }

  /**
   * One timetable rule on an access point: the days it applies to, start and end strings, a rule
   * type and an optional state and date range.
   */
  public static class Timetable {
    /**
     * days, start, end and type are required, while state, startDate and endDate are optional.
     * type and state are sent as strings and turned into enums by the Mapper.
     */
    static final ResponseField[] $responseFields = {
      ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forList("days", "days", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("start", "start", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("end", "end", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("type", "type", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("state", "state", null, true, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("startDate", "startDate", null, true, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("endDate", "endDate", null, true, Collections.<ResponseField.Condition>emptyList())
    };

    final String __typename;

    /**
     * The days are integers exactly as sent; no range or ordering is checked here.
     */
    final List<Integer> days;

    /**
     * start and end, like the date fields below, are kept as the raw strings from the response and
     * are not parsed.
     */
    final String start;

    final String end;

    final TimetableRuleType type;

    final TimetableRuleState state;

    final String startDate;

    final String endDate;

    private transient volatile String $toString;

    private transient volatile int $hashCode;

    private transient volatile boolean $hashCodeMemoized;

    public Timetable(String __typename, List<Integer> days, String start, String end,
        TimetableRuleType type, TimetableRuleState state, String startDate, String endDate) {
      this.__typename = Utils.checkNotNull(__typename, "__typename == null");
      this.days = Utils.checkNotNull(days, "days == null");
      this.start = Utils.checkNotNull(start, "start == null");
      this.end = Utils.checkNotNull(end, "end == null");
      // type is required, so a rule whose type string was missing fails here with "type == null".
      this.type = Utils.checkNotNull(type, "type == null");
      // state and the two dates may be null, and the methods below treat null as a distinct value.
      this.state = state;
      this.startDate = startDate;
      this.endDate = endDate;
    }

    public String __typename() {
      return this.__typename;
    }

    public List<Integer> days() {
      return this.days;
    }

    public String start() {
      return this.start;
    }

    public String end() {
      return this.end;
    }

    public TimetableRuleType type() {
      return this.type;
    }

    public TimetableRuleState state() {
      return this.state;
    }

    public String startDate() {
      return this.startDate;
    }

    public String endDate() {
      return this.endDate;
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          writer.writeString($responseFields[0], __typename);
          writer.writeList($responseFields[1], days, new ResponseWriter.ListWriter() {
            @Override
            public void write(List items, ResponseWriter.ListItemWriter listItemWriter) {
              for (Integer item : (List<Integer>) items) {
                // Each day is written as an int list item in the list's order.
                listItemWriter.writeInt(item);
              }
            }
          });
          writer.writeString($responseFields[2], start);
          writer.writeString($responseFields[3], end);
          // type can be dereferenced directly because the constructor rejects null, whereas state
          // needs the null guard on the next line.
          writer.writeString($responseFields[4], type.rawValue());
          writer.writeString($responseFields[5], state != null ? state.rawValue() : null);
          writer.writeString($responseFields[6], startDate);
          writer.writeString($responseFields[7], endDate);
        }
      };
    }

    @Override
    public String toString() {
      if ($toString == null) {
        $toString = "Timetable{"
          + "__typename=" + __typename + ", "
          + "days=" + days + ", "
          + "start=" + start + ", "
          + "end=" + end + ", "
          + "type=" + type + ", "
          + "state=" + state + ", "
          + "startDate=" + startDate + ", "
          + "endDate=" + endDate
          + "}";
      }
      return $toString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof Timetable) {
        Timetable that = (Timetable) o;
        // days is compared with List.equals, so the same days in a different order make two rules
        // unequal.
        return this.__typename.equals(that.__typename)
         && this.days.equals(that.days)
         && this.start.equals(that.start)
         && this.end.equals(that.end)
         && this.type.equals(that.type)
         && (this.state == null ? that.state == null : this.state.equals(that.state))
         && (this.startDate == null ? that.startDate == null : this.startDate.equals(that.startDate))
         && (this.endDate == null ? that.endDate == null : this.endDate.equals(that.endDate));
      }
      return false;
    }

    @Override
    public int hashCode() {
      if (!$hashCodeMemoized) {
        int h = 1;
        h *= 1000003;
        h ^= __typename.hashCode();
        h *= 1000003;
        h ^= days.hashCode();
        h *= 1000003;
        h ^= start.hashCode();
        h *= 1000003;
        h ^= end.hashCode();
        h *= 1000003;
        h ^= type.hashCode();
        h *= 1000003;
        h ^= (state == null) ? 0 : state.hashCode();
        h *= 1000003;
        h ^= (startDate == null) ? 0 : startDate.hashCode();
        h *= 1000003;
        h ^= (endDate == null) ? 0 : endDate.hashCode();
        $hashCode = h;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    public static final class Mapper implements ResponseFieldMapper<Timetable> {
      @Override
      public Timetable map(ResponseReader reader) {
        final String __typename = reader.readString($responseFields[0]);
        // readList calls the reader once per element, and each element is read as a plain int
        // instead of an object.
        final List<Integer> days = reader.readList($responseFields[1], new ResponseReader.ListReader<Integer>() {
          @Override
          public Integer read(ResponseReader.ListItemReader listItemReader) {
            return listItemReader.readInt();
          }
        });
        final String start = reader.readString($responseFields[2]);
        final String end = reader.readString($responseFields[3]);
        final TimetableRuleType type;
        final String typeStr = reader.readString($responseFields[4]);
        // A null string gives a null type, which the constructor then rejects. A non-null string
        // goes through TimetableRuleType.safeValueOf.
        type = typeStr != null ? TimetableRuleType.safeValueOf(typeStr) : null;
        final TimetableRuleState state;
        final String stateStr = reader.readString($responseFields[5]);
        // state follows the same conversion, but because it is optional a null string simply
        // leaves state null.
        state = stateStr != null ? TimetableRuleState.safeValueOf(stateStr) : null;
        final String startDate = reader.readString($responseFields[6]);
        final String endDate = reader.readString($responseFields[7]);
        return new Timetable(__typename, days, start, end, type, state, startDate, endDate);
      }
    }
  }

  /**
   * The property an access point belongs to, given by its display name and id; all three values
   * are required.
   */
  public static class Property {
    /**
     * name is read as a plain string, while propertyId uses the ID custom type.
     */
    static final ResponseField[] $responseFields = {
      ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("name", "name", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forCustomType("propertyId", "propertyId", null, false, CustomType.ID, Collections.<ResponseField.Condition>emptyList())
    };

    final String __typename;

    final String name;

    final String propertyId;

    private transient volatile String $toString;

    private transient volatile int $hashCode;

    private transient volatile boolean $hashCodeMemoized;

    public Property(String __typename, String name, String propertyId) {
      // Every field is checked, so a partial property object in the response fails construction of
      // the enclosing AccessPoint as well.
      this.__typename = Utils.checkNotNull(__typename, "__typename == null");
      this.name = Utils.checkNotNull(name, "name == null");
      this.propertyId = Utils.checkNotNull(propertyId, "propertyId == null");
    }

    public String __typename() {
      return this.__typename;
    }

    public String name() {
      return this.name;
    }

    public String propertyId() {
      return this.propertyId;
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          writer.writeString($responseFields[0], __typename);
          writer.writeString($responseFields[1], name);
          writer.writeCustom((ResponseField.CustomTypeField) $responseFields[2], propertyId);
        }
      };
    }

    @Override
    public String toString() {
      if ($toString == null) {
        $toString = "Property{"
          + "__typename=" + __typename + ", "
          + "name=" + name + ", "
          + "propertyId=" + propertyId
          + "}";
      }
      return $toString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof Property) {
        Property that = (Property) o;
        // There are no optional fields, so every comparison can dereference directly.
        return this.__typename.equals(that.__typename)
         && this.name.equals(that.name)
         && this.propertyId.equals(that.propertyId);
      }
      return false;
    }

    @Override
    public int hashCode() {
      if (!$hashCodeMemoized) {
        int h = 1;
        h *= 1000003;
        h ^= __typename.hashCode();
        h *= 1000003;
        h ^= name.hashCode();
        h *= 1000003;
        h ^= propertyId.hashCode();
        $hashCode = h;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    public static final class Mapper implements ResponseFieldMapper<Property> {
      @Override
      public Property map(ResponseReader reader) {
        final String __typename = reader.readString($responseFields[0]);
        final String name = reader.readString($responseFields[1]);
        // The id is read last, matching index 2 in the array above.
        final String propertyId = reader.readCustomType((ResponseField.CustomTypeField) $responseFields[2]);
        return new Property(__typename, name, propertyId);
      }
    }
  }
}
